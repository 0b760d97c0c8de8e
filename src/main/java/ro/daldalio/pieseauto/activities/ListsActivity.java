/*
 * Shows one selectable list picked by the "type" extra: car brands, models or years, counties or
 * cities (for a request or an address), or delivery and payment options passed in as JSON. The
 * choice goes back to the caller as result extras. Brands, models and years chain into nested
 * instances of this activity and then MakeRequestCarInfoActivity. Each level's result launcher
 * copies the child's extras, adds its own id and finishes with RESULT_OK, so the outcome climbs
 * back through every level. Car and request-city choices are also written into shared request
 * objects on myApp, and a search box narrows the rows through the adapter's ASCII-folding filter.
 */
package ro.daldalio.pieseauto.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Brands;
import ro.daldalio.pieseauto.data.Cities;
import ro.daldalio.pieseauto.data.Counties;
import ro.daldalio.pieseauto.data.Models;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.ListElement;
import ro.daldalio.pieseauto.utils.SimpleListElement;

/**
 * Acts as its own row-click listener; every branch of onItemClick switches on myType, which is
 * fixed in onCreate for the life of the activity.
 */
public class ListsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Copied into TAG; keeps this default when the type extra is missing or not one of the known
     * values.
     */
    private String TAGM = "ListsActivity";
    private ListView list;
    /**
     * The "type" extra; it selects the data source, title, row style, click handling and which
     * extras are returned.
     */
    private String myType;
    private ListsAdapter adapter;
    /**
     * Id of the row to show checked at start, from the "selected" extra; any negative value,
     * including this default, means no preselection.
     */
    private long selectedDefault = -1;
    /**
     * Result handler for the brand, model, year, car-info chain. For example, when the years level
     * gets OK it adds "year" to whatever the car-info screen returned and finishes. The models
     * level receives that, adds "model_id", and the brands level adds "brand_id", so the first
     * caller gets all three. Any other result code leaves this list open for another pick.
     */
    ActivityResultLauncher<Intent> mStartCarForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        Intent intent = new Intent();
                        if (data != null) {
                            intent.putExtras(data);
                        }
                        // The ids come from myApp.getCarRequest(), which onItemClick filled before
                        // launching the child, not from the child's extras.
                        switch (myType) {
                            case "brands":
                                intent.putExtra("brand_id", myApp.getCarRequest().getBrandId());
                                break;
                            case "models":
                                intent.putExtra("model_id", myApp.getCarRequest().getModelId());
                                break;
                            case "years":
                                intent.putExtra("year", myApp.getCarRequest().getYear());
                                break;
                        }

                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);

                    }
                }
            });
    /**
     * Used only by the counties level: the cities child already returns city and county extras, so
     * they are passed up unchanged.
     */
    ActivityResultLauncher<Intent> mStartCityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        Intent intent = new Intent();
                        if (data != null) {
                            intent.putExtras(data);
                        }

                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                    }
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Stays null for an unknown type or when items is absent, unparsable or empty; the adapter
        // then reports zero rows.
        List<ListElement> listElementList = null;
        // Extras are read in two passes. This one only picks the log tag, which has to be in TAG
        // before super.onCreate runs. The second pass comes after the layout is set and loads the
        // rows and configures the action bar.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            myType = bundle.getString("type");
            if (myType != null) {
                switch (myType) {
                    case "brands":
                        TAGM = "lista_marca";
                        break;
                    case "counties":
                    case "counties_address":
                        TAGM = "lista_judet";
                        break;
                    case "cities":
                    case "cities_address":
                        TAGM = "lista_oras";
                        break;
                    case "models":
                        TAGM = "lista_model";
                        break;
                    case "delivery_type":
                        TAGM = "lista_livrare";
                        break;
                    case "years":
                        TAGM = "lista_ani";
                        break;
                    case "pay_type":
                        TAGM = "lista_plata";
                        break;
                }
            }
        }

        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);

        // Show the Up button in the action bar.


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        if (bundle != null) {
            // Bundle.getLong gives 0 for a missing key, so the key is checked first to keep the -1
            // default meaning no preselection.
            if (bundle.containsKey("selected")) {
                selectedDefault = bundle.getLong("selected");
                Log.i("selected", bundle.getLong("selected") + "");
            }
            myType = bundle.getString("type");
            if (myType != null) {
                switch (myType) {
                    case "brands":
                        // Each table is opened only around its one read and closed before the
                        // adapter is built.
                        Brands.BrandsTable brandsTable = new Brands.BrandsTable(this);
                        brandsTable.open();
                        listElementList = brandsTable.getAllListElement();
                        brandsTable.close();

                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getResources().getString(R.string.activity_list_brand_title));
                            getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                    .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                            R.string.activity_list_brand_home));
                        }

                        break;
                    case "models":
                        // Id put in the intent by the brands level's onItemClick; a missing extra
                        // reads as 0.
                        long brandId = bundle.getLong("brand_id");
                        Models.ModelsTable modelsTable = new Models.ModelsTable(this);
                        modelsTable.open();
                        listElementList = modelsTable.getAllListElement(brandId);
                        modelsTable.close();
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getResources().getString(R.string.activity_list_model_title));
                            getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                    .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                            R.string.activity_list_brand_title));
                        }
                        break;
                    case "years":
                        // Year rows are loaded per model; onItemClick later treats each row's id
                        // as the year value itself.
                        long modelId = bundle.getLong("model_id");
                        modelsTable = new Models.ModelsTable(this);
                        modelsTable.open();
                        listElementList = modelsTable.getAllYearListElement(modelId);
                        modelsTable.close();
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getResources().getString(R.string.activity_list_year_title));
                            getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                    .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                            R.string.activity_list_year_home));
                        }
                        break;
                    case "counties":
                    case "counties_address":
                        Counties.CountiesTable countiesTable = new Counties.CountiesTable(this);
                        countiesTable.open();
                        listElementList = countiesTable.getAllListElement();
                        countiesTable.close();
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getResources().getString(R.string.activity_list_county_title));

                            // The address variant uses the generic back label on the Up arrow; the
                            // request variant uses its own label.
                            if (myType.equals("counties_address")) {
                                getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                        .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                                R.string.back));
                            } else {
                                getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                        .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                                R.string.activity_make_request_new_used_home));
                            }
                        }
                        break;
                    case "cities":

                    case "cities_address":
                        // The id the counties level put in the launching intent.
                        long countyId = bundle.getLong("county_id");
                        Cities.CitiesTable citiesTable = new Cities.CitiesTable(this);
                        citiesTable.open();
                        listElementList = citiesTable.getAllListElement(countyId);
                        citiesTable.close();
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getResources().getString(R.string.activity_list_city_title));
                            if (myType.equals("cities_address")) {
                                getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                        .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                                R.string.back));
                            } else {
                                getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                        .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                                R.string.activity_list_city_home));
                            }
                        }

                        break;
                    case "delivery_type":
                        // Expected to be a JSON array of objects with "id" and "name"; a parse
                        // error is swallowed and leaves the empty array, so no rows are built.
                        String items = bundle.getString("items");


                        if (items != null) {
                            JSONArray json = new JSONArray();
                            try {
                                json = new JSONArray(items);
                            } catch (JSONException e) {
                            }
                            // Only a non-empty array creates the list; "[]" leaves it null, the
                            // same as having no items.
                            if (json.length() > 0) {
                                listElementList = new ArrayList<>();

                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jsonObject = json.optJSONObject(i);
                                    // A missing id falls back to the row index:
                                    // [{"id":3,"name":"X"},{"name":"Y"}] gives ids 3 and 1.
                                    listElementList.add(new SimpleListElement(jsonObject.optLong("id", i), jsonObject.optString("name")));
                                }

                            }


                        }
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getResources().getString(R.string.delivery_type_price));
                            getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                    .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                            R.string.back));
                        }
                        break;

                    case "pay_type":

                        items = bundle.getString("items");
                        if (items != null) {
                            JSONArray json = new JSONArray();
                            try {
                                json = new JSONArray(items);
                            } catch (JSONException e) {
                            }

                            if (json.length() > 0) {
                                listElementList = new ArrayList<>();

                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jsonObject = json.optJSONObject(i);
                                    // Unlike delivery_type, a missing id becomes 0 here, so the
                                    // same input gives ids 3 and 0.
                                    listElementList.add(new SimpleListElement(jsonObject.optLong("id"), jsonObject.optString("name")));
                                }

                            }


                        }

                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getResources().getString(R.string.pay_type));
                            getSupportActionBar().setHomeAsUpIndicator(ImageUtils
                                    .drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,
                                            R.string.back));
                        }
                }
            }

        }
        // Row clicks go to onItemClick; getView makes radio-button taps reach it as well through
        // performItemClick.
        list = findViewById(R.id.lists);
        adapter = new ListsAdapter(this, listElementList);
        list.setAdapter(adapter);

        list.setOnItemClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lists, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // getActionView returns null when the item has no action view, so the search wiring below
        // is skipped in that case.
        SearchView searchView = (SearchView) item.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        if (searchView != null) {
            if (searchManager != null) {
                // Searchable info is linked only when the service exists; the text listeners below
                // are attached either way.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }

            // Filter.filter runs performFiltering on a worker thread and publishResults later on
            // the UI thread. The notifyDataSetChanged calls here therefore redraw with the old
            // rows, and the new ones appear from publishResults. Returning false leaves the
            // default handling to the SearchView.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    adapter.getFilter().filter(query);
                    adapter.notifyDataSetChanged();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    adapter.getFilter().filter(newText);
                    adapter.notifyDataSetChanged();
                    return false;
                }
            });
            // Closing the search filters with an empty string, which performFiltering maps back to
            // the full list.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    adapter.getFilter().filter("");
                    adapter.notifyDataSetChanged();
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up for the four types that return a plain choice records RESULT_CANCELED explicitly; for
        // the others none is set here. When the parent is another level of this activity, its
        // launcher ignores anything but RESULT_OK, so that level stays open for another pick.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.

            switch (myType) {
                case "delivery_type":
                case "pay_type":
                case "counties_address":
                case "cities_address":

                    setResult(RESULT_CANCELED);
                    break;
            }

            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Position i indexes the filtered rows and getItemAtPosition returns the adapter's row there,
     * so the element's own id is read from it. The l argument is only the position again, since
     * getItemId returns i, or -1 when the click comes from a radio button.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Intent intent;
        switch (myType) {
            case "brands":
                // Stores the brand in the shared car request, starts the car name with the brand
                // alone, and opens a models list for that brand.
                myApp.getCarRequest().setBrandId(((ListElement) adapterView.getItemAtPosition(i)).getId());
                myApp.getCarRequest().setBrandName(((ListElement) adapterView.getItemAtPosition(i)).getName());
                myApp.getCarRequest().setName(myApp.getCarRequest().getBrandName());
                intent = new Intent(this, ListsActivity.class);
                intent.putExtra("type", "models");
                intent.putExtra("brand_id", myApp.getCarRequest().getBrandId());
                mStartCarForResult.launch(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            case "models":
                myApp.getCarRequest().setModelId(((ListElement) adapterView.getItemAtPosition(i)).getId());
                myApp.getCarRequest().setModelName(((ListElement) adapterView.getItemAtPosition(i)).getName());
                // The name grows one part per level: brand A and model B give "A B", and picking
                // year 2010 next gives "A B 2010".
                myApp.getCarRequest().setName(myApp.getCarRequest().getBrandName() + " " + myApp.getCarRequest().getModelName());
                intent = new Intent(this, ListsActivity.class);
                intent.putExtra("type", "years");
                intent.putExtra("model_id", myApp.getCarRequest().getModelId());
                mStartCarForResult.launch(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            case "years":
                // Year rows use the year as their id, narrowed to int here.
                myApp.getCarRequest().setYear((int) ((ListElement) adapterView.getItemAtPosition(i)).getId());
                myApp.getCarRequest().setName(myApp.getCarRequest().getBrandName() + " " + myApp.getCarRequest().getModelName() + " " + myApp.getCarRequest().getYear());
                // The car-info screen's OK result is what unwinds the chain through
                // mStartCarForResult.
                intent = new Intent(this, MakeRequestCarInfoActivity.class);

                mStartCarForResult.launch(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            // Request-county click opens the cities of that county and waits; the county goes in
            // the extras so the cities level can report it back.
            case "counties":
                intent = new Intent(this, ListsActivity.class);
                intent.putExtra("type", "cities");
                intent.putExtra("county_id", ((ListElement) adapterView.getItemAtPosition(i)).getId());
                intent.putExtra("county_name", ((ListElement) adapterView.getItemAtPosition(i)).getName());
                mStartCityForResult.launch(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

                break;
            // Address-county click returns at once with only the county and leaves the shared
            // request state untouched.
            case "counties_address":
                intent = new Intent();
                intent.putExtra("county_id", ((ListElement) adapterView.getItemAtPosition(i)).getId());
                intent.putExtra("county_name", ((ListElement) adapterView.getItemAtPosition(i)).getName());
                setResult(RESULT_OK, intent);
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                finish();
                break;
            case "cities":
                // The county id and name come from the intent the counties level sent; without
                // extras they fall back to 0 and null.
                Bundle bundle = this.getIntent().getExtras();
                myApp.getCurrentRequest().setCityId(((ListElement) adapterView.getItemAtPosition(i)).getId());
                myApp.getCurrentRequest().setCityName(((ListElement) adapterView.getItemAtPosition(i)).getName());
                myApp.getCurrentRequest().setCountyId(bundle != null ? bundle.getLong("county_id") : 0);
                myApp.getCurrentRequest().setCountyName(bundle != null ? bundle.getString("county_name") : null);

                intent = new Intent();
                intent.putExtra("city_id", myApp.getCurrentRequest().getCityId());
                intent.putExtra("city_name", myApp.getCurrentRequest().getCityName());
                intent.putExtra("county_id", myApp.getCurrentRequest().getCountyId());
                intent.putExtra("county_name", myApp.getCurrentRequest().getCountyName());
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                break;
            // Address-city click returns only the city id and name and writes nothing to myApp.
            case "cities_address":
                intent = new Intent();
                intent.putExtra("city_id", ((ListElement) adapterView.getItemAtPosition(i)).getId());
                intent.putExtra("city_name", ((ListElement) adapterView.getItemAtPosition(i)).getName());
                setResult(RESULT_OK, intent);
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                finish();
                break;
            // Both option lists return the picked id and name under the generic keys "id" and
            // "name".
            case "delivery_type":

            case "pay_type":
                intent = new Intent();
                intent.putExtra("id", ((ListElement) adapterView.getItemAtPosition(i)).getId());
                intent.putExtra("name", ((ListElement) adapterView.getItemAtPosition(i)).getName());
                setResult(RESULT_OK, intent);
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                finish();
                break;
        }
    }

    /**
     * Sets TAG again each time this activity returns to the front, before the base onResume runs,
     * so it matches this list.
     */
    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    @Override
    public void responseFromServer(JSONObject response, String action) {

    }

    /**
     * Keeps the full row list in initialValues and the shown subset in filterValues. Both start as
     * the same list, and only the filter replaces filterValues. selectedPosition indexes
     * filterValues, with -1 meaning no checked row.
     */
    public class ListsAdapter extends BaseAdapter implements Filterable {
        private final LayoutInflater mInflater;
        private final List<ListElement> initialValues;
        private final ItemFilter myFilter = new ItemFilter();
        int selectedPosition = -1;
        private List<ListElement> filterValues;

        ListsAdapter(Context context, List<ListElement> list) {
            initialValues = list;
            filterValues = list;
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Null rows, as with an unknown type, show as an empty list.
            return (filterValues == null) ? 0 : filterValues.size();
        }

        public Object getItem(int i) {
            return filterValues.get(i);
        }

        /**
         * The position doubles as the item id; code that needs the element id reads it from
         * getItem.
         */
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Filter getFilter() {
            return myFilter;
        }


        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Rows are recycled. A new row is inflated only when none is offered, and its views
            // are cached in a ViewHolder tag so later binds skip findViewById.
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_lists, viewGroup, false);
                holder = new ViewHolder();

                holder.text = view.findViewById(R.id.text);
                holder.radio = view.findViewById(R.id.radio);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The preselection is resolved lazily: the first drawn row whose id equals
            // selectedDefault becomes selectedPosition. For example, selectedDefault 7 at filtered
            // index 2 sets selectedPosition to 2 when row 2 is drawn, so the check appears only
            // once that row is rendered.
            if (selectedPosition == -1 && selectedDefault >= 0 && filterValues.get(i).getId() == selectedDefault) {
                selectedPosition = i;

            }

            // Both views get the name because which one is visible depends on the type, set below.
            holder.text.setText(filterValues.get(i).getName());
            holder.radio.setText(filterValues.get(i).getName());

            // The radio carries its row position in its tag, which the click listener reads back.
            holder.radio.setTag(i);
            holder.radio.setChecked(i == selectedPosition);

            // A tap on the radio is consumed by the button rather than the row. So it updates the
            // checked row and then replays a row click at the same position with id -1, which
            // reaches onItemClick.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPosition = (Integer) view.getTag();
                    notifyDataSetChanged();
                    list.performItemClick(
                            (View) view.getParent(),
                            selectedPosition,
                            -1);
                }
            });

            // Single-choice types show the radio and hide the plain text; other types keep the
            // visibilities of the inflated layout. myType does not change, so recycled rows always
            // get the same treatment.
            switch (myType) {
                case "cities":
                case "delivery_type":
                case "cities_address":
                case "pay_type":

                    holder.text.setVisibility(View.GONE);
                    holder.radio.setVisibility(View.VISIBLE);
                    break;
            }

            return view;
        }

        class ViewHolder {
            TextView text;
            RadioButton radio;
        }

        private class ItemFilter extends Filter {

            /**
             * The query and each name are lowercased, decomposed with NFKD, encoded to US-ASCII
             * and stripped of "?" before a substring test. For example, "Iași" decomposes to
             * "ias", a combining comma and "i". The mark has no ASCII form, so it becomes "?" and
             * is removed, giving "iasi", which the query "IAS" (folded to "ias") matches. A "?"
             * already present in a name or query is dropped as well.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String accents = "[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+";
                accents = Pattern.quote(accents);
                String filterString = Normalizer.normalize(constraint.toString().toLowerCase(Locale.getDefault()), Normalizer.Form.NFKD);

                filterString = new String(filterString.replaceAll(accents, "").getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII).replace("?", "");
                FilterResults results = new FilterResults();

                // Always filters from the full list, so each query is independent of the one
                // before.
                final List<ListElement> allValues = initialValues;

                final int count = allValues.size();
                ArrayList<ListElement> matches = new ArrayList<>(count);
                String filterableString;

                // An empty folded query returns the original list object itself. This covers the
                // close action and also a query made only of characters with no ASCII form.
                if (filterString.isEmpty()) {
                    matches = (ArrayList<ListElement>) initialValues;
                } else {
                    for (int i = 0; i < count; i++) {
                        filterableString = Normalizer.normalize(allValues.get(i).getName().toLowerCase(Locale.getDefault()), Normalizer.Form.NFKD);

                        filterableString = new String(filterableString.replaceAll(accents, "").getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII).replace("?", "");

                        if (filterableString.toLowerCase(Locale.getDefault()).contains(filterString)) {
                            matches.add(allValues.get(i));
                        }
                    }
                }

                results.values = matches;
                results.count = matches.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; once filterValues is swapped, getCount and getView use
                // the new rows at the next redraw.
                filterValues = (ArrayList<ListElement>) results.values;
                // Positions change with the filter, so the preselection is found again by id.
                selectedPosition = -1;
                notifyDataSetChanged();
            }

        }
    }
}
