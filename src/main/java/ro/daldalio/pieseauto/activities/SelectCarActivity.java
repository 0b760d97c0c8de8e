/*
 * Lists the logged-in user's saved cars read from the local CarRequests table, followed by a
 * synthetic "new car" entry with id 0, and on a tap starts MakeRequestActivity. onCreate opens the
 * table, reads the rows for the user id, closes it, appends the entry and binds
 * SimpleArrayAdapter. onItemClick reopens the table only for ids above 0 to load that car;
 * otherwise an empty CarRequest goes into a new Request stored on myApp before the next screen
 * starts.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.ListElement;

public class SelectCarActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static String TAGM = "alege_masina";

    /**
     * Reads rows straight from the list it was built with and derives stable ids from element
     * names.
     */
    private class SimpleArrayAdapter extends ArrayAdapter<ListElement> {
        LayoutInflater myInflater;
        List<ListElement> initialValue;
        /**
         * Maps each name to its index; with duplicate names the later index wins, e.g. "A","B","A"
         * gives A→2, so rows 0 and 2 both report id 2.
         */
        HashMap<String, Integer> mIdMap = new HashMap<>();

        class ViewHolder {
            TextView text;
        }

        SimpleArrayAdapter(Context context, int textViewResourceId, List<ListElement> objects) {
            super(context, textViewResourceId, objects);
            initialValue = objects;
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i).getName(), i);
            }
            myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // The id is the index stored for the element's name, or -1 when the element is null or
            // its name is not in the map.
            ListElement element = getItem(position);
            Integer id = -1;
            try {
                if (element != null) {
                    id = mIdMap.get(element.getName());
                }
            } catch (NullPointerException ignored) {
            }
            if (id == null) {
                id = -1;
            }
            return id;
        }

        @Override
        public boolean hasStableIds() {
            // Declared true so the ListView can track rows by the name-derived ids from getItemId.
            return true;
        }

        @Override
        public ListElement getItem(int position) {
            return initialValue.get(position);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final ViewHolder holder;
            View rowView = convertView;
            // A recycled row already carries its ViewHolder in the tag, so findViewById runs only
            // when a row is first inflated.
            if (rowView == null) {
                rowView = myInflater.inflate(R.layout.listview_lists, parent, false);

                holder = new ViewHolder();
                holder.text = rowView.findViewById(R.id.text);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }


            ListElement item = getItem(position);
            if (item != null) {
                holder.text.setText(item.getName());
            }

            // The trailing "new car" entry is highlighted
            if (initialValue.get(position).getId() == 0 && position >= initialValue.size() - 1) {
                // With two saved cars plus the appended entry the size is 3, so only position 2
                // with id 0 passes the check.
                holder.text.setTextColor(getResources().getColor(R.color.blue));
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_right_blue_small, 0);
            } else {
                // The colour and arrow are reset explicitly because a recycled row may still carry
                // the highlighted style.
                holder.text.setTextColor(getResources().getColor(R.color.dark_grey));
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_right_medium_gray_small, 0);
            }
            return rowView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car);
        /*BEGIN SET SOME EYE CANDY*/
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_select_car_title));

            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }
        /*END SET SOME EYE CANDY*/
        CarRequests.CarRequestsTable mCarRequestsTable = new CarRequests.CarRequestsTable(this);
        mCarRequestsTable.open();
        List<ListElement> mLists = null;
        // Without a logged user mLists stays null and is replaced by an empty list below, leaving
        // only the new-car entry.
        if (myApp.getLoggedUser() != null) {
            mLists = mCarRequestsTable.getAllListElement(myApp.getLoggedUser().getId());

        }
        mCarRequestsTable.close();
        if (mLists == null) {
            mLists = new ArrayList<>();
        }
        // Appended last with id 0, matching both the highlight test in getView and the carId > 0
        // test in onItemClick.
        CarRequests.CarRequest newCar = new CarRequests.CarRequest();
        newCar.setId(0);
        newCar.setName(getResources().getString(R.string.select_car_new_car));
        mLists.add(newCar);

        ListView lv = findViewById(R.id.lists);
        SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, android.R.layout.simple_list_item_1, mLists);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        mustBeLoggedUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_car, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The Up button closes the screen with the exit animations instead of navigating to a
        // parent activity.
        if (id == android.R.id.home) {
            finish();
            this.overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

        ListElement item = (ListElement) adapter.getItemAtPosition(position);
        long carId = item.getId();
        CarRequests.CarRequest mCar = new CarRequests.CarRequest();
        // The new-car entry has id 0, so it skips the database and keeps the empty CarRequest.
        if (carId > 0) {
            CarRequests.CarRequestsTable mCarRequestsTable = new CarRequests.CarRequestsTable(this);
            mCarRequestsTable.open();
            mCar = mCarRequestsTable.getCar(carId);
            mCarRequestsTable.close();
            // A loaded car whose id is 0 is swapped for a fresh object, the same as choosing the
            // new-car entry.
            if (mCar != null && mCar.getId() == 0) {
                mCar = new CarRequests.CarRequest();
            }

        }
        Requests.Request mRequest = new Requests.Request();
        mRequest.setCar(mCar);

        // The request reaches MakeRequestActivity through myApp rather than through Intent extras.
        myApp.setCurrentRequest(mRequest);
        Intent startMakeRequest = new Intent(this, MakeRequestActivity.class);
        startActivity(startMakeRequest);
        this.overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    @Override
    public void responseFromServer(JSONObject response, String methodName) {

    }


    @Override
    protected void onResume() {
        TAG = TAGM;

        super.onResume();
    }

}
