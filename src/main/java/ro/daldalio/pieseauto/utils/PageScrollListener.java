/*
 * Loads further pages of a list as the user scrolls near its end. onScroll asks the hosting
 * BaseActivity for the next page, then waits with loading set until the list's item count grows
 * past previousTotal. The context must be a BaseActivity, and params has its page value rewritten
 * on each request.
 */
package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.widget.AbsListView;

import ro.daldalio.pieseauto.BaseActivity;

public class PageScrollListener implements AbsListView.OnScrollListener {
    // variables needed for paging
    private boolean loading = false;
    private final String command;
    private String params;
    private int page;
    private final int max_pages;
    private int previousTotal;
    private final Context context;

    public PageScrollListener(String command, String params, int page, int pages, int previousTotal, Context context) {
        super();
        this.command = command;
        this.params = params;
        this.page = page;
        max_pages = pages;
        this.previousTotal = previousTotal;
        this.context = context;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // A load counts as finished only when the adapter has more rows than it had at the last
        // load, so page advances then, not when the request is sent.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
                page = page + 1;
            }
        }

        // With 20 rows and 5 visible, this reads 15 <= first + 5, so a request goes out once the
        // first visible row is 10 or later, as long as page + 1 does not pass max_pages.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleItemCount)) {
            if (page + 1 <= max_pages) {
                loading = true;
                // get next page
                params = Communications.addParamInt(params, "page", page + 1);
                ((BaseActivity) context).requestDataFromServer(command, params, null, false, true);
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
