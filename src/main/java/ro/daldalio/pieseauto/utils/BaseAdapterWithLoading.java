/*
 * Base for ListView adapters that show the rows of a JSONArray followed by one footer row that
 * holds a progress spinner. getCount adds that footer to the array length, and getItemViewType
 * marks any position past the array as the footer. getView sends footer positions to
 * getLoadingElement and data positions to the subclass's getDataRow. The spinner gives way to a
 * blank view once setTotalElements supplies a total that the footer position has reached.
 */
package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;

import ro.daldalio.pieseauto.R;

public abstract class BaseAdapterWithLoading extends BaseAdapter {

    protected LayoutInflater mInflater;
    protected Context myContext;
    protected JSONArray filterValues;
    /**
     * -1 means the total is unknown, which keeps the footer spinner visible.
     */
    private int totalElements = -1;
    private final static int VIEW_TYPE_LOADING =0;
    private final static int VIEW_TYPE_ACTIVITY =1;


    public BaseAdapterWithLoading(Context context, JSONArray values) {
        this.myContext = context;
        mInflater = LayoutInflater.from(myContext);
        filterValues = values;

    }

    @Override
    public int getCount() {

        // Starts at 1 for the footer row, so a null or empty array still yields one loading row.
        int count = 1;
        if (filterValues != null){
            count += filterValues.length();
        }


        return count;
    }

    @Override
    public Object getItem(int position) {
        // The footer position returns a null item and an id of -1.
        Object item = null;
        if (getItemViewType(position) == VIEW_TYPE_ACTIVITY) {
            item = filterValues.opt(position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        long id = -1;
        if (getItemViewType(position) == VIEW_TYPE_ACTIVITY) {
            id = position;
        }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v ;
        if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            v = getLoadingElement(position, convertView, parent);
        }else{

            v = getDataRow(position, convertView, parent);
        }

        return v;
    }

    private View getLoadingElement(int position, View convertView, ViewGroup parent){
        View v = convertView;

        // Example: with 20 values and a total of 20, footer position 20 is not below the total, so
        // a blank View tagged "empty" is returned. With a total of 50, the spinner stays.
        if (position >= totalElements && totalElements >= 0){
            v = new View(myContext);
            v.setTag("empty");
            return v;
        }else if (v == null || (v.getTag() != null && v.getTag().equals("empty"))) {
            v = mInflater.inflate(R.layout.listview_progress, parent, false);
        }


        if (position >= totalElements && totalElements >= 0){
            v.findViewById(R.id.progressbar).setVisibility(View.GONE);
            v.setVisibility(View.GONE);
            v.setMinimumHeight(0);
            v.setPadding(0,0,0,0);
        }else {
            v.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        }
        return v;
    }
    public void setElements(JSONArray filterValues) {
        this.filterValues = filterValues;
    }

    public void setTotalElements(int total) {
        totalElements = total;
    }


    public abstract View getDataRow(int position, View convertView, ViewGroup parent);

    @Override
    public boolean isEnabled(int position) {
        // Disabling the footer keeps it from being clicked or selected.
        if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            return false;
        }else{
            return true;
        }

    }

    @Override
    public int getItemViewType(int position) {

        int type = VIEW_TYPE_LOADING;
        if (filterValues != null && filterValues.length() > 0 && position < filterValues.length()) {
            type = VIEW_TYPE_ACTIVITY;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // The two types are VIEW_TYPE_LOADING (0) and VIEW_TYPE_ACTIVITY (1). getItemViewType must
        // return values from 0 up to this count minus one.
        return 2;
    }


}
