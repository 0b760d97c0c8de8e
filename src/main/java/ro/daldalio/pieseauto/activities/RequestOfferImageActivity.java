/*
 * Shows a full-screen, horizontally swiped gallery of images whose list arrives as a JSON array
 * string in the "images" intent extra, each entry an object whose "original" field is handed to
 * ImageLoader. onCreate parses the extra and attaches the inner adapter to the ViewPager2. Only
 * when there is more than one image does it wire the circle indicator and a page-change callback
 * that turns a drag past either end into a jump to the opposite end. onDestroy unregisters that
 * callback.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import me.relex.circleindicator.CircleIndicator3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;

public class RequestOfferImageActivity extends BaseActivity {
    private static String TAGM = "galerie";
    private ImageLoader imageLoader;
    private JSONArray images;
    ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is assigned before super.onCreate, so any use of it inside BaseActivity's onCreate
        // already sees this screen's value; onResume repeats this for the same reason.
        TAG = TAGM;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_offer_image);

        setActivityBorders();

        imageLoader = new ImageLoader(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // If the extra is malformed, parsing throws and images stays this empty array, so the
            // length check below skips the whole gallery setup.
            images = new JSONArray();
            try {
                images = new JSONArray(extras.getString("images"));
            } catch (JSONException ignore) {
            }


            if (images != null && images.length() > 0) {
                viewPager = findViewById(R.id.viewpager);
                viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

                OfferImageGalleryAdapter offerImageGalleryAdapter = new OfferImageGalleryAdapter(this, images);
                viewPager.setAdapter(offerImageGalleryAdapter);


                // With a single image there is nothing to page between, so neither the dots nor
                // the wrap-around callback are attached.
                if (images.length() > 1) {
                    CircleIndicator3 page_indicator = findViewById(R.id.page_indicator);
                    page_indicator.setViewPager(viewPager);
                    // The indicator observes the adapter so its dot count follows the item count.
                    offerImageGalleryAdapter.registerAdapterDataObserver(page_indicator.getAdapterDataObserver());

                    viewPager.registerOnPageChangeCallback(viewPagerPageChangeCallback);
                }
            }
        }

        mustBeLoggedUser();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request_offer_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler; closing uses the same exit animations as
     * the back navigation elsewhere.
     */
    public void closeSlider(View view) {
        finish();
        this.overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
    }


    /**
     * Each page is one inflated item layout whose image view is filled by the activity's shared
     * ImageLoader.
     */
    public class OfferImageGalleryAdapter extends RecyclerView.Adapter {
        private final LayoutInflater mInflater;
        private final JSONArray images;

        OfferImageGalleryAdapter(Context context, JSONArray images) {
                mInflater = LayoutInflater.from(context);
                this.images = images;
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.listview_request_offer_images, parent, false);
            return new ImageHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Position is the index into the JSON array; optString yields an empty string when
            // "original" is missing.
            String image = images.optJSONObject(position).optString("original");
            imageLoader.DisplayImage(image, ((ImageHolder) holder).layout.findViewById(R.id.image));
        }


        @Override
        public int getItemCount() {
            return images.length();
        }

        class ImageHolder extends RecyclerView.ViewHolder {
            public View layout;

            ImageHolder(View layout) {
                super(layout);

                this.layout = layout;
            }
        }
    }

    // Dragging past the first or last page wraps around to the other end
    ViewPager2.OnPageChangeCallback viewPagerPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        // Last state reported by onPageScrollStateChanged, so onPageScrolled can tell a user drag
        // from a settling scroll.
        private int scrollState = ViewPager2.SCROLL_STATE_IDLE;
        // -1 means the user dragged against the first page, 1 against the last, 0 means no wrap is
        // pending.
        private int pageScrollToEnd = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (scrollState == ViewPager2.SCROLL_STATE_DRAGGING) {
                // Zero offset while dragging means the page did not move, i.e. the drag pushes
                // past an edge. With 3 images, dragging on index 2 gives position + 1 == 3, so the
                // value becomes 1; dragging on index 0 gives -1.
                if (positionOffsetPixels == 0 && (position == 0 || (position + 1) == images.length())) {
                    pageScrollToEnd = (position == 0) ? -1 : 1;
                } else {
                    pageScrollToEnd = 0;
                }
            } else {
                pageScrollToEnd = 0;
            }
        }


        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            // The jump waits until the pager is idle again, so it never fights the drag in
            // progress.
            if (scrollState == ViewPager2.SCROLL_STATE_IDLE && pageScrollToEnd != 0) {

                ViewPager2 pager = findViewById(R.id.viewpager);
                RecyclerView.Adapter pagerAdapter = pager.getAdapter();
                if (pagerAdapter != null && pagerAdapter.getItemCount() > 1) {
                    if (pageScrollToEnd == -1) {
                        // From the first page the wrap goes to the last one; with 3 items that is
                        // index 2.
                        pager.setCurrentItem(pagerAdapter.getItemCount() - 1, true);
                    } else if (pageScrollToEnd == 1) {
                        pager.setCurrentItem(0, true);
                    }
                }
            }

        }
    };

    @Override
    public void responseFromServer(JSONObject response, String command) {

    }

    @Override
    protected void onResume() {
        TAG = TAGM;

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // viewPager is only assigned when images were found, so the null check covers a missing or
        // empty extra.
        if (viewPager != null) {
            viewPager.unregisterOnPageChangeCallback(viewPagerPageChangeCallback);
        }
    }
}
