/*
 * Shows the offers received for one parts request, split into an All tab and a Preferred tab that
 * share one list view and one adapter. The first page can arrive in the intent. Later pages come
 * through the "list_offers" service and are appended to the current tab's array (allElems or
 * prefElems) in responseFromServer. jsonToRequestOffers parses each payload: it fills in the
 * request, the totals and the page limits. setElementsStyle then redraws the list for whichever
 * tab requestType names. Tapping a row fetches the full offer through "get_offer" unless that row
 * already holds it, then opens the offer details screen. The result from that screen updates the
 * row, the preferred count and the unread counters.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Brands;
import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Cities;
import ro.daldalio.pieseauto.data.Counties;
import ro.daldalio.pieseauto.data.Currencies;
import ro.daldalio.pieseauto.data.Models;
import ro.daldalio.pieseauto.utils.BaseAdapterWithLoading;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.PageScrollListener;
import ro.daldalio.pieseauto.utils.Utils;

/**
 * Acts as both the row click listener and the pull-to-refresh listener for the list and for the
 * empty-state view, and receives the server replies through the inherited responseFromServer.
 */
public class RequestOffersActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned to the inherited TAG before each super call in onCreate and onResume, so TAG
     * already holds this value while the superclass method runs.
     */
    private static String TAGM = "oferte";
    private RequestOffersAdapter adapter;
    private JSONObject request;
    private JSONArray allElems, prefElems;
    private LinearLayout prefBt;
    private ListView list;
    private TextView textNoData;
    private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshEmpty;
    /**
     * The page counters (all_pag, pref_pag) count the pages appended to each tab. The *_max_pag
     * values stay -1 until a page limit is known from total_count or from a short page. The
     * total_* values are the server's offer counts shown on the tab buttons.
     */
    private int requestType = 0, all_max_pag = -1, pref_max_pag = -1, all_pag = 0, pref_pag = 0, total_all = 0, total_pref = 0;
    private static final int REQUEST_TYPE_ALL = 0;
    private static final int REQUEST_TYPE_PREF = 1;
    private boolean changeType = false;
    /**
     * Index of the last tapped row, or -1 before any tap. The get_offer reply and both result
     * callbacks use it to find the row to update, so it must be set before the get_offer request
     * goes out.
     */
    private int clickOfferPosition = -1;
    /**
     * Base query handed to PageScrollListener. It keeps cerere_id, prefered_only and per_page=20,
     * and offersAll/offersPref switch its prefered_only value when the tab changes.
     */
    private String commandRequestParams = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tag is set before super.onCreate and before the layout and views exist.
        // designElements needs list, textNoData and both refresh layouts, so it must run after the
        // findViewById calls below.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_offers);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true); //activare buton back
            actionBar.setTitle(getResources().getString(R.string.activity_request_offers_title)); //setare titlu in actiune bar
        }

        //verificare cu ce activity a fost deschis
        String deschis = "";
        // The "from" extra decides where the back indicator and the request_details click lead.
        // Only the value "request" makes tapping the request header close this screen; any other
        // value, or no extras, only relabels the up button.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deschis = extras.getString("from");
        }
        if (deschis != null && deschis.equals("request")) {
            if (actionBar != null) //butonul de sus back cu sageata catre stanga va fi inlocuit cu o sageata spre stanga cu textul Inapoi
                actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
            findViewById(R.id.request_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RequestOffersActivity.this.finish(); //inchide activitatea in care ne aflam si ne intoarcem la activitatea apelanta
                    RequestOffersActivity.this.overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left); //tranzitii pentru miscari inchidere
                }
            });
        } else {
            if (actionBar != null) //butonul de sus back cu sageata catre stanga va fi inlocuit cu o sageata spre stanga cu textul Acasa
                actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.activity_request_offers_home));
        }

        prefBt = findViewById(R.id.offers_preferred);
        list = findViewById(R.id.lists);
        textNoData = findViewById(R.id.no_data);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshEmpty = findViewById(R.id.swipe_refresh_empty);
        list.setOnItemClickListener(this);

        designElements();
        mustBeLoggedUser(); //verifica daca utilizatorul este logat
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshEmpty.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();

        // This app-wide flag forces a full reload. Both tabs' arrays and counters are cleared, and
        // the current tab is fetched again from page 1. Because the flag is still set at this
        // point, offersAll/offersPref ask for cerere_details=1, so the reply also carries the
        // request. The flag is cleared when that list_offers reply arrives.
        if (myApp.getMustUpdateRequestOffers()) {
            all_pag = 0;
            all_max_pag = -1;
            pref_pag = 0;
            pref_max_pag = -1;
            allElems = new JSONArray();
            prefElems = new JSONArray();

            if (requestType == REQUEST_TYPE_ALL) {
                offersAll(null);
            } else if (requestType == REQUEST_TYPE_PREF) {
                offersPref(null);
            }
        }
    }

    /**
     * Builds the initial state from the intent. It reads the tab ("request_type"), a starting page
     * ("pag", default 1), an optional first page of offers ("data") and the request JSON
     * ("request"). It then fills the header, creates the adapter for the chosen tab and sets the
     * tab labels. A request that fails to parse leaves an empty JSONObject, so later optLong("id")
     * yields 0.
     */
    protected void designElements() {
        String sData = null, sRequest = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the selected tab's page counter is taken from the intent. The other tab keeps 0
            // and -1, so it loads from scratch when first opened.
            requestType = extras.getInt("request_type", 0);
            if (requestType == REQUEST_TYPE_ALL) {
                all_pag = extras.getInt("pag", 1);
                all_max_pag = -1;
            } else if (requestType == REQUEST_TYPE_PREF) {
                pref_pag = extras.getInt("pag", 1);
                pref_max_pag = -1;
            }

            sData = extras.getString("data");
            sRequest = extras.getString("request");
        }

        request = new JSONObject();
        JSONArray offers = new JSONArray();
        if (sRequest != null) {
            try {
                request = new JSONObject(sRequest);
            } catch (JSONException e) {
            }
        }

        //oferte din datele primite prin intent
        if (sData != null && !sData.replace("{", "").replace("}", "").isEmpty()) {
            // The test above skips both a missing extra and a brace-only string such as "{}".
            // After parsing, jsonToRequestOffers may replace request with the "cerere" object from
            // the data and set total_all/total_pref before they are shown below.
            JSONObject jObject = new JSONObject();
            try {
                jObject = new JSONObject(sData);
            } catch (JSONException e) {
            }
            if (jObject.length() > 0)
                offers = jsonToRequestOffers(jObject);
        }


        //Atasam parametrii primiti in url serviciului care returneaza JSON-ul
        commandRequestParams = "";
        // A request without an "id" sends cerere_id=0. prefered_only reuses the tab number, 0 for
        // All and 1 for Preferred, and per_page 20 matches the page size used in the paging
        // checks.
        commandRequestParams = Communications.addParamLong(commandRequestParams, "cerere_id", request.optLong("id"));
        commandRequestParams = Communications.addParamInt(commandRequestParams, "prefered_only", requestType);
        commandRequestParams = Communications.addParamInt(commandRequestParams, "cerere_details", 0);
        commandRequestParams = Communications.addParamInt(commandRequestParams, "per_page", 20);

        //Se seteaza detaliile requestului primit
        ((TextView) findViewById(R.id.text)).setText(request.optString("title"));
        // The db_brand and db_model values exist only after jsonToRequestOffers has looked up the
        // names in the local tables. Without them this line shows just the spaces and the year.
        String car = request.optString("db_brand") + " " + request.optString("db_model") + " " + request.optString("talon_an_fabricatie");
        ((TextView) findViewById(R.id.car)).setText(car);

        //aducerea pozei requestului
        JSONArray images = request.optJSONArray("images");
        // Only the first image's thumbnail ("tb") is shown; with no images the header image is
        // hidden.
        if (images != null && images.length() > 0) {
            findViewById(R.id.image).setVisibility(View.VISIBLE);
            ImageLoader imgLoader = new ImageLoader(this);
            imgLoader.DisplayImage(images.optJSONObject(0).optString("tb"), findViewById(R.id.image));
        } else {
            findViewById(R.id.image).setVisibility(View.GONE);
        }

        // The adapter wraps the same JSONArray object as the tab's field. Later merges create new
        // arrays, which is why setElementsStyle hands the current array to the adapter each time.
        if (requestType == REQUEST_TYPE_ALL) {
            allElems = offers;
            adapter = new RequestOffersAdapter(this, allElems);
            adapter.setTotalElements(total_all);
        } else if (requestType == REQUEST_TYPE_PREF) {
            prefElems = offers;
            adapter = new RequestOffersAdapter(this, prefElems);
            adapter.setTotalElements(total_pref);
        }
        list.setAdapter(adapter);

        // With no offers, the tab's page limit becomes 1 and the empty-state views replace the
        // list. offers can be null when the data carried no "items" array.
        if (offers != null && offers.length() > 0) {
            textNoData.setVisibility(View.GONE);
            swipeRefreshEmpty.setVisibility(View.GONE);
        } else {
            if (requestType == REQUEST_TYPE_ALL) {
                all_max_pag = 1;
            } else if (requestType == REQUEST_TYPE_PREF) {
                pref_max_pag = 1;
            }

            list.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            textNoData.setVisibility(View.VISIBLE);
            swipeRefreshEmpty.setVisibility(View.VISIBLE);
        }

        //Se seteaza numarul total de oferte atat pentru butonul Toate cat si pentru butonul Preferate
        String text = getResources().getString(R.string.all) + " (" + total_all + ")";
        ((TextView) findViewById(R.id.offers_all_text)).setText(text);
        text = getResources().getString(R.string.offers_preferred) + " (" + total_pref + ")";
        ((Button) findViewById(R.id.offers_preferred_text)).setText(text);
        // changeType=true makes setElementsStyle install a scroll listener for this tab and set
        // the tab buttons' enabled states.
        changeType = true;
        setElementsStyle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request_offers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The up button closes the screen with the same exit animation as the request header click
        // in onCreate.
        if (id == android.R.id.home) {
            finish(); //inchide activitatea in care ne aflam si ne intoarcem la activitatea apelanta
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left); //tranzitii pentru miscari inchidere
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject jResponse, String serviceName) {
        // Handles a page of offers. A non-empty page advances the current tab's page counter and
        // is appended to its array. A page shorter than 20 marks the end: for example, a third
        // page of 7 offers sets all_max_pag to 3. An empty or null reply appends nothing, but the
        // flag is still cleared and the list redrawn.
        if (serviceName.equals("list_offers")) {
            if (jResponse != null) {
                // jsonToRequestOffers also updates the totals and, when total_count is present,
                // sets the page limit. For example, total_count 45 gives ceil(45 / 20.0) = 3 pages
                // before the short-page check runs.
                JSONArray offers = jsonToRequestOffers(jResponse);
                if (offers != null && offers.length() > 0) {
                    if (requestType == REQUEST_TYPE_ALL) {
                        all_pag++;
                        if (offers.length() < 20)
                            all_max_pag = all_pag;
                        allElems = Utils.concatenateJSONArray(allElems, offers); //se face merge intre elementul existent si ce s-a primit ca parametru
                    } else if (requestType == REQUEST_TYPE_PREF) {
                        pref_pag++;
                        if (offers.length() < 20)
                            pref_max_pag = pref_pag;
                        prefElems = Utils.concatenateJSONArray(prefElems, offers); //se face merge intre elementul existent si ce s-a primit ca parametru
                    }
                }
            }
            myApp.setMustUpdateRequestOffers(false);
            setElementsStyle();
            hideProgressDialog(pd);
        } else if (serviceName.equals("get_offer")) {
            //se traduc id care provin de la server cu denumiri din tabele
            JSONArray items = jResponse.optJSONArray("items");
            // Offer lines carry only a currency_id. The name is looked up in the local Currencies
            // table once per line, and an unknown id stores an empty name.
            if (items != null) {
                Currencies.CurrenciesTable currenciesTable = new Currencies.CurrenciesTable(this);
                currenciesTable.open();
                for (int i = 0; i < items.length(); i++) {
                    if (!((JSONObject) items.opt(i)).has("currency_name")) {
                        Currencies.Currency currency = currenciesTable.get(((JSONObject) items.opt(i)).optLong("currency_id"));
                        try {
                            ((JSONObject) items.opt(i)).put("currency_name", currency != null ? currency.getName() : "");
                        } catch (JSONException e) {
                        }
                    }
                }
                currenciesTable.close();
            }

            // The marker tells onItemClick that this row now holds the full offer, so a later tap
            // opens the details directly without calling get_offer again.
            try {
                jResponse.put("get_from_server", true);
            } catch (JSONException e) {
            }
            JSONObject jOffer = null;
            if (requestType == REQUEST_TYPE_ALL) {
                try {
                    // JSONArray.put at an index replaces the summary row at the tapped position
                    // with the full offer. The adapter is then pointed at the array again so the
                    // row is redrawn.
                    allElems.put(clickOfferPosition, jResponse);
                    jOffer = (JSONObject) allElems.get(clickOfferPosition);
                } catch (JSONException e) {
                }
                adapter.setElements(allElems);
            } else if (requestType == REQUEST_TYPE_PREF) {
                try {
                    prefElems.put(clickOfferPosition, jResponse);
                    jOffer = (JSONObject) prefElems.get(clickOfferPosition);
                } catch (JSONException e) {
                }
                adapter.setElements(prefElems);
            }

            Intent intent = new Intent(this, RequestOfferDetailsActivity.class);
            if (request != null)
                intent.putExtra("request", request.toString());
            if (jOffer != null)
                intent.putExtra("offer", jOffer.toString());
            mStartPrefForResult.launch(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

            hideProgressDialog(pd);

            //cand ofera viewed, decrementam notificarile necitite din shared (doar pentru lista Toate)
            if (requestType == REQUEST_TYPE_ALL) {
                // Only the All tab decrements the stored unread count, and only when the offer was
                // still unviewed. The count is read with a default of 1, so a missing value
                // becomes 0. A value already at 0 would become -1 and is clamped back to 0.
                if (allElems.optJSONObject(clickOfferPosition).optInt("is_viewed") == 0) {
                    SharedPreferences settings = myApp.getSharedPreferences("sharePrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    long totalOffers = settings.getLong("unread_offers_count", 1) - 1;
                    if (totalOffers < 0) totalOffers = 0;
                    editor.putLong("unread_offers_count", totalOffers);
                    editor.apply();
                }
            }
        }
    }

    // listener pe rezultat care se intoarce cuo isntanta de la ofertadetail, pentru a reseta oferta in lista de oferte
    ActivityResultLauncher<Intent> mStartPrefForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Runs when the offer details screen returns. With RESULT_OK and a tapped row, it
                // applies the returned is_prefered and comments_unread_count values and handles
                // the get_from_server extra. In the All tab it marks an unviewed row as viewed in
                // every case. It redraws only when something shown in the list changed.
                @Override
                public void onActivityResult(ActivityResult result) {
                    boolean mustResetPosition = false;
                    if (result.getResultCode() == RESULT_OK && clickOfferPosition != -1) {
                        // Obtinem datele care au fost trimise de RequestOfferDetailsActivity
                        Intent intent = result.getData();

                        if (intent != null) {
                            // Each returned extra defaults to the row's current value, so a
                            // missing extra counts as no change.
                            if (adapter != null && adapter.getItem(clickOfferPosition) != null) {
                                // Actualizam vizibilitatea butonului favorite din lista de oferte
                                int preferred = intent.getIntExtra("is_prefered",
                                        ((JSONObject) adapter.getItem(clickOfferPosition)).optInt("is_prefered"));

                                // A preferred toggle moves total_pref by one. In the All tab the
                                // row is updated in place. In the Preferred tab the All array is
                                // emptied instead, so switching tabs fetches it again. The
                                // Preferred array is always emptied because its contents no longer
                                // match.
                                if (preferred != ((JSONObject) adapter.getItem(clickOfferPosition)).optInt("is_prefered")) {
                                    if (preferred == 1) {
                                        total_pref++;
                                    } else {
                                        total_pref--;
                                    }

                                    if (requestType == REQUEST_TYPE_ALL) {
                                        try {
                                            allElems.optJSONObject(clickOfferPosition).put("is_prefered", preferred);
                                        } catch (JSONException e) {
                                        }
                                    } else {
                                        all_pag = 0;
                                        allElems = new JSONArray();
                                    }

                                    pref_pag = 0;
                                    prefElems = new JSONArray();

                                    // In the Preferred tab the list is reloaded at once;
                                    // offersPref(null) requests page 1 because prefElems was just
                                    // emptied. In the All tab only a redraw is needed.
                                    if (requestType == REQUEST_TYPE_PREF) {
                                        offersPref(null);
                                        String text = getResources().getString(R.string.offers_preferred) + " (" + total_pref + ")";
                                        ((Button) findViewById(R.id.offers_preferred_text)).setText(text);
                                    } else {
                                        mustResetPosition = true;
                                    }
                                }

                                // Actualizam vizibilitatea cifrei de notificari ofertant din lista de oferte
                                int unread_count = intent.getIntExtra("comments_unread_count", ((JSONObject) adapter.getItem(clickOfferPosition)).optInt("comments_unread_count"));

                                // A changed unread comment count is written into the current tab's
                                // row so its badge matches the details screen.
                                if (unread_count != ((JSONObject) adapter.getItem(clickOfferPosition)).optInt("comments_unread_count")) {
                                    mustResetPosition = true;
                                    if (requestType == REQUEST_TYPE_ALL) {
                                        try {
                                            allElems.optJSONObject(clickOfferPosition).put("comments_unread_count", unread_count);
                                        } catch (JSONException e) {
                                        }
                                    } else if (requestType == REQUEST_TYPE_PREF) {
                                        try {
                                            prefElems.optJSONObject(clickOfferPosition).put("comments_unread_count", unread_count);
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            }

                            // Removing the marker makes the next tap on this row fetch the offer
                            // again through get_offer. The current tab's array holds the row.
                            if (intent.getBooleanExtra("get_from_server", false)) {
                                // Stergem marcajul, astfel oferta se va aduce din nou de la server
                                JSONArray elems = requestType == REQUEST_TYPE_ALL ? allElems : prefElems;
                                // The row is looked up in the current tab's array and may be gone
                                // if that array was emptied above, hence the null checks.
                                if (elems != null && elems.optJSONObject(clickOfferPosition) != null) {
                                    elems.optJSONObject(clickOfferPosition).remove("get_from_server");
                                }
                            }
                        }
                    }

                    // setam mustResetPosition pe true daca este oferta necitita
                    if (requestType == REQUEST_TYPE_ALL) {
                        // Opening an unviewed offer in the All tab marks it viewed locally. It
                        // also sets myApp's two must-update flags for requests and forces the
                        // redraw below, which removes the bold style and blue dot.
                        if (allElems != null
                                && allElems.optJSONObject(clickOfferPosition) != null
                                && allElems.optJSONObject(clickOfferPosition).optInt("is_viewed") == 0) {
                            mustResetPosition = true;
                            myApp.setMustUpdateRequests(true);
                            myApp.setMustUpdateRequest(true);
                            try {
                                allElems.optJSONObject(clickOfferPosition).put("is_viewed", 1);
                            } catch (JSONException e) {
                            }
                        }
                    }

                    // Redraws the current tab and refreshes the Preferred button label, since
                    // total_pref may have changed.
                    if (mustResetPosition) {
                        setElementsStyle();
                        String text = getResources().getString(R.string.offers_preferred) + " (" + total_pref + ")";
                        ((Button) findViewById(R.id.offers_preferred_text)).setText(text);
                    }
                }
            });

    /**
     * Parses one server or intent payload into the offers array it returns ("items", possibly
     * null). When "cerere" is present, it replaces the request field, adds local names for brand,
     * model, county and city, and saves the car in the CarRequests table for the logged-in user.
     * It also updates total_all, total_pref and the current tab's page limit.
     */
    public JSONArray jsonToRequestOffers(JSONObject rOffers) {
        // When "cerere" is present but is not an object, request becomes null.
        if (rOffers.has("cerere")) {
            request = rOffers.optJSONObject("cerere");
            if (request != null) {
                // Each id is looked up in its own local table. A name is added only when the
                // lookup finds a row, so the db_* keys may be absent.
                if (request.has("marca_id")) {
                    Brands.BrandsTable brandsTable = new Brands.BrandsTable(this);
                    brandsTable.open();
                    Brands.Brand brand = brandsTable.get(request.optLong("marca_id"));
                    brandsTable.close();
                    if (brand != null) {
                        try {
                            request.put("db_brand", brand.getName());
                        } catch (JSONException e) {
                        }
                    }
                }
                if (request.has("model_id")) {
                    Models.ModelsTable modelsTable = new Models.ModelsTable(this);
                    modelsTable.open();
                    Models.Model model = modelsTable.get(request.optLong("model_id"));
                    modelsTable.close();
                    if (model != null) {
                        try {
                            request.put("db_model", model.getName());
                        } catch (JSONException e) {
                        }
                    }
                }
                if (request.has("judet_id")) {
                    Counties.CountiesTable countiesTable = new Counties.CountiesTable(this);
                    countiesTable.open();
                    Counties.County county = countiesTable.get(request.optLong("judet_id"));
                    countiesTable.close();
                    if (county != null) {
                        try {
                            request.put("db_county", county.getName());
                        } catch (JSONException e) {
                        }
                    }
                }
                if (request.has("localitate_id")) {
                    Cities.CitiesTable citiesTable = new Cities.CitiesTable(this);
                    citiesTable.open();
                    Cities.City city = citiesTable.get(request.optLong("localitate_id"));
                    citiesTable.close();
                    if (city != null) {
                        try {
                            request.put("db_city", city.getName());
                        } catch (JSONException e) {
                        }
                    }
                }

                //salvare tabela masini din anunt
                CarRequests.CarRequest carRequest = new CarRequests.CarRequest();
                // The saved car takes its name from brand, model and year. Missing values give "0"
                // for ids and the year and empty strings for names.
                carRequest.setBrandId(request.optLong("marca_id"));
                carRequest.setBrandName(request.optString("db_brand"));
                carRequest.setModelId(request.optLong("model_id"));
                carRequest.setModelName(request.optString("db_model"));
                carRequest.setYear(request.optInt("talon_an_fabricatie"));
                carRequest.setVariant(request.optString("talon_tip_varianta"));
                carRequest.setEngine(request.optString("motorizare"));
                carRequest.setSerie(request.optString("talon_nr_identificare"));
                carRequest.setUserId(myApp.getLoggedUser().getId());
                carRequest.setName(carRequest.getBrandName() + " " + carRequest.getModelName() + " " + carRequest.getYear());
                CarRequests.CarRequestsTable carRequestsTable = new CarRequests.CarRequestsTable(this);
                carRequestsTable.open();
                carRequestsTable.insertCar(carRequest);
                carRequestsTable.close();
            }
        }

        // count_all and count_prefered_only set both tab totals. When total_count is also present,
        // it overrides only the current tab's total and sets its page limit, for example 41 offers
        // give 3 pages.
        if (rOffers.has("count_all"))
            total_all = rOffers.optInt("count_all");
        if (rOffers.has("count_prefered_only"))
            total_pref = rOffers.optInt("count_prefered_only");
        if (rOffers.has("total_count")) {
            if (requestType == REQUEST_TYPE_ALL) {
                total_all = rOffers.optInt("total_count");
                all_max_pag = (int) Math.ceil(total_all / 20.0);
            } else if (requestType == REQUEST_TYPE_PREF) {
                total_pref = rOffers.optInt("total_count");
                pref_max_pag = (int) Math.ceil(total_pref / 20.0);
            }
        }
        return rOffers.optJSONArray("items");
    }

    /**
     * Switches to the All tab; v is null when called from code, which skips the analytics hit.
     * Cached All offers are simply redrawn. Otherwise page 1 is requested, and the reply is
     * handled in responseFromServer.
     */
    public void offersAll(View v) {
        if (v != null)
            sendEventsHitTracker("oferte_toate");
        list.setSelection(0);
        list.smoothScrollToPosition(0);
        changeType = true;
        requestType = REQUEST_TYPE_ALL;
        // The shared paging query is switched to All so the scroll listener installed by
        // setElementsStyle loads the right list.
        commandRequestParams = Communications.addParamInt(commandRequestParams, "prefered_only", 0);

        if (allElems != null && allElems.length() > 0) {
            setElementsStyle();
        } else {
            // This one-off query starts from null rather than commandRequestParams and always asks
            // for page 1. It includes the request details only while the app's update flag is set.
            String commandParams = null;
            commandParams = Communications.addParamLong(commandParams, "cerere_id", request.optLong("id"));
            commandParams = Communications.addParamInt(commandParams, "prefered_only", requestType);
            if (myApp.getMustUpdateRequestOffers())
                commandParams = Communications.addParamInt(commandParams, "cerere_details", 1);
            else
                commandParams = Communications.addParamInt(commandParams, "cerere_details", 0);
            commandParams = Communications.addParamInt(commandParams, "page", 1);
            commandParams = Communications.addParamInt(commandParams, "per_page", 20);
            requestDataFromServer("list_offers", commandParams, null, true, true);
        }
    }

    /**
     * Same flow as offersAll for the Preferred tab, using prefElems, pref_pag and prefered_only=1.
     */
    public void offersPref(View v) {
        if (v != null)
            sendEventsHitTracker("oferte_preferate");
        list.setSelection(0);
        list.smoothScrollToPosition(0);
        changeType = true;
        requestType = REQUEST_TYPE_PREF;
        commandRequestParams = Communications.addParamInt(commandRequestParams, "prefered_only", 1);

        if (prefElems != null && prefElems.length() > 0) {
            setElementsStyle();
        } else {
            String commandParams = null;
            // requestType was set to REQUEST_TYPE_PREF just above, so this value is always true
            // here.
            boolean pd = (requestType == REQUEST_TYPE_PREF);
            commandParams = Communications.addParamLong(commandParams, "cerere_id", request.optLong("id"));
            commandParams = Communications.addParamInt(commandParams, "prefered_only", requestType);
            if (myApp.getMustUpdateRequestOffers())
                commandParams = Communications.addParamInt(commandParams, "cerere_details", 1);
            else
                commandParams = Communications.addParamInt(commandParams, "cerere_details", 0);
            commandParams = Communications.addParamInt(commandParams, "page", 1);
            commandParams = Communications.addParamInt(commandParams, "per_page", 20);
            requestDataFromServer("list_offers", commandParams, null, pd, true);
        }
    }

    /**
     * Redraws the list for the current tab. It shows either the list or the empty-state text and
     * swaps the adapter to the tab's array. When changeType is set, it also resets the adapter
     * total, installs a scroll listener with that tab's paging state, and enables only the other
     * tab's button.
     */
    private void setElementsStyle() {
        if (requestType == REQUEST_TYPE_ALL) {
            textNoData.setText(getResources().getString(R.string.request_offers_not_found));
            if (allElems != null && allElems.length() > 0) {
                textNoData.setVisibility(View.GONE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                textNoData.setVisibility(View.VISIBLE);
                swipeRefreshEmpty.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
            }

            adapter.setElements(allElems);
            if (changeType) {
                adapter.setTotalElements(total_all);

                // The listener gets the tab's loaded page count, its page limit and the list
                // length plus one. For example, one full page of 20 offers passes page 1 and 21.
                list.setOnScrollListener(new PageScrollListener("list_offers", commandRequestParams, all_pag, all_max_pag, (allElems != null ? allElems.length() + 1 : 1), this));
                // The active tab's button is disabled and the other enabled, so tapping the
                // current tab again does nothing.
                changeChildEnable((LinearLayout) findViewById(R.id.offers_all), false);
                changeChildEnable(prefBt, true);
                ((LinearLayout) prefBt.getParent()).setEnabled(true);
            }
            adapter.notifyDataSetChanged();
        } else if (requestType == REQUEST_TYPE_PREF) {
            // The Preferred tab's empty text depends on whether the request has any offers at all,
            // as total_all tells.
            if (total_all > 0) {
                textNoData.setText(getResources().getString(R.string.request_offers_pref_not_found));
            } else {
                textNoData.setText(getResources().getString(R.string.request_offers_not_found));
            }
            if (prefElems != null && prefElems.length() > 0) {
                textNoData.setVisibility(View.GONE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                textNoData.setVisibility(View.VISIBLE);
                swipeRefreshEmpty.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
            }

            adapter.setElements(prefElems);
            if (changeType) {
                adapter.setTotalElements(total_pref);

                // Same paging setup as the All branch, built from the Preferred counters and
                // array.
                list.setOnScrollListener(new PageScrollListener("list_offers", commandRequestParams, pref_pag, pref_max_pag, (prefElems != null ? prefElems.length() + 1 : 1), this));
                changeChildEnable((LinearLayout) findViewById(R.id.offers_all), true);
                changeChildEnable(prefBt, false);
                ((LinearLayout) prefBt.getParent()).setEnabled(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A row marked get_from_server already holds the full offer and opens the details screen
     * directly. Any other row first requests get_offer using its "messageid", and the details
     * screen is opened from responseFromServer.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) { //click pe o oferta
        clickOfferPosition = position;
        // The row is read from the adapter view, so it comes from whichever array the adapter
        // currently shows.
        if (((JSONObject) adapterView.getItemAtPosition(position)).has("get_from_server")) {
            Intent intent = new Intent(this, RequestOfferDetailsActivity.class);
            intent.putExtra("request", request.toString());
            intent.putExtra("offer", adapterView.getItemAtPosition(position).toString());
            mStartPrefForResult.launch(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        } else {
            requestDataFromServer("get_offer", Communications.addParamLong(null, "offer_id", ((JSONObject) adapterView.getItemAtPosition(position)).optLong("messageid")), null, true, true);
        }
    }

    /**
     * Opens the request details; the result is handled by mStartRequestForResult.
     */
    public void requestDetails(View v) {
        Intent intent = new Intent(this, RequestDetailsActivity.class);
        // For a request with a winner, the first offer of the All list is sent along as the
        // winning offer, once that list is loaded.
        if (request.optLong("winner_id") > 0 && allElems != null && allElems.length() > 0) {
            try {
                request.put("offer", allElems.optJSONObject(0)); //pentru ca in Detaliile Requestului sa apara ofera castigatoare, o trimitem in Request
            } catch (JSONException e) {
            }
        }

        // The request is passed as a JSON string, including db_* names and, for a won request, the
        // attached offer.
        intent.putExtra("request", request.toString());
        mStartRequestForResult.launch(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    // listener pe rezultat care se intoarce de la request details
    ActivityResultLauncher<Intent> mStartRequestForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // On RESULT_OK, replaces the request with the JSON returned by the details screen.
                // The offer lists and totals are not reloaded here. A string that fails to parse
                // leaves the previous request in place.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        // Obtinem datele care au fost trimise de RequestDetailsActivity
                        Intent intent = result.getData();

                        if (intent != null) {
                            try {
                                if (intent.hasExtra("request")) {
                                    String sRequest = intent.getStringExtra("request");
                                    if (sRequest != null)
                                        request = new JSONObject(sRequest); // actualizam requestul
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            });

    @Override
    public void onRefresh() {
        // Both spinners are stopped at once because the progress shown by requestDataFromServer
        // takes over while reloading.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
        if (swipeRefreshEmpty.isRefreshing())
            swipeRefreshEmpty.setRefreshing(false);

        // Only the current tab is cleared. Emptying its array makes offersAll/offersPref request
        // page 1 instead of redrawing the cache, and the other tab's data is kept.
        if (requestType == REQUEST_TYPE_ALL) {
            all_pag = 0;
            allElems = new JSONArray();
            offersAll(null);
        } else {
            pref_pag = 0;
            prefElems = new JSONArray();
            offersPref(null);
        }
    }

    /**
     * Adapter for both tabs; getDataRow builds one offer row from filterValues, which the base
     * class holds.
     */
    public class RequestOffersAdapter extends BaseAdapterWithLoading {

        public ImageLoader imageLoader;
        RequestOffersAdapter(Context context, JSONArray arrayRequests) {
            super(context, arrayRequests);
            imageLoader = new ImageLoader(context);
        }

        /**
         * Recycled rows keep their ViewHolder in the view tag, so views are looked up only when a
         * row is first inflated. Because rows are reused, every field set below is also reset for
         * the other cases.
         */
        @Override
        public View getDataRow(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final ViewHolder holder;

            if (row == null) {
                row = mInflater.inflate(R.layout.listview_request_offers, parent, false);
                holder = new ViewHolder();
                holder.winner = row.findViewById(R.id.winner);
                holder.image =  row.findViewById(R.id.image);
                holder.text = row.findViewById(R.id.text);
                holder.image_type = row.findViewById(R.id.image_type);
                holder.text_price = row.findViewById(R.id.text_price);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // The row's title is the first line item's description, and the image is the thumbnail
            // of the offer's first image.
            JSONObject offer = (JSONObject) filterValues.opt(position);

            JSONArray items = offer.optJSONArray("items");
            if (items != null) {
                holder.text.setText(((JSONObject) items.opt(0)).optString("description"));
            }

            JSONArray images = offer.optJSONArray("images");
            if (images != null && images.length() > 0) {
                holder.image.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(images.optJSONObject(0).optString("tb"), holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            // The winner badge, bold title and yellow background are cleared first because a
            // recycled row may have shown a winning offer. The status icon then follows a fixed
            // order: winner first, then unviewed, then preferred, else none.
            holder.winner.setVisibility(View.GONE);
            holder.text.setTypeface(null, Typeface.NORMAL);
            row.findViewById(R.id.content).setBackgroundColor(getResources().getColor(android.R.color.white));
            //se verifica statusul ofertei primita de la server si se afiseaza imaginea corespunzatoare
            if (offer.optInt("winner") > 0) { //ofera a fost castigatoare
                holder.winner.setVisibility(View.VISIBLE);
                holder.image_type.setVisibility(View.VISIBLE);
                holder.image_type.setBackgroundResource(R.mipmap.ic_cup_green_varysmall);
                row.findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.light_yellow));
            } else if (offer.optInt("is_viewed") == 0) { //ofera nu a fost urmarita de utiliator
                holder.image_type.setVisibility(View.VISIBLE);
                holder.image_type.setBackgroundResource(R.mipmap.ic_dot_blue_verysmall);
                holder.text.setTypeface(null, Typeface.BOLD);
            } else if (offer.optInt("is_prefered") == 1) { //ofera are status-ul preferat
                holder.image_type.setVisibility(View.VISIBLE);
                holder.image_type.setBackgroundResource(R.mipmap.ic_heart_lightgrey_verysmall);
            } else { //daca nu se incadreaza in niciuna din categoriile de mai sus nu se va afisa niciun icon
                holder.image_type.setVisibility(View.GONE);
            }

            // The label starts with the new or used resource string chosen by "new_sh" (1 means
            // new), followed by a colon. Every price line reuses this same label.
            String text_price = "";
            String price_unit = "";
            String price_nou_uzat = "";
            String product_desc = "";
            CharSequence sequence = null;
            text_price = offer.optInt("new_sh") == 1 ? text_price + myContext.getResources().getString(R.string.part_new) : text_price + myContext.getResources().getString(R.string.part_used);
            text_price += ":";

            //in items pot fi una sau mai multe elemente in functie de nr de piese din oferta
            if (items != null && items.length() > 0) {
                // The first item gives one line: label, bold price with currency name, "/ " and
                // unit, such as label + " 150 <currency> / <um>". Each further item adds a blue
                // description line and a price line in the same form. Its description is also bold
                // while the offer is neither won nor viewed. Price is read with optLong, so
                // decimals are dropped.
                for (int i = 0; i < items.length(); i++) {
                    if (i == 0) { //primul element din lista de produse: doar pretul si unitatea de masura
                        price_unit = "/ " + ((JSONObject) items.opt(i)).optString("um");
                        price_nou_uzat = ((JSONObject) items.opt(i)).optLong("price") + " " + ((JSONObject) items.opt(i)).optString("currency_name");
                        SpannableString spanText = new SpannableString(price_nou_uzat);
                        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, price_nou_uzat.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sequence = TextUtils.concat(text_price, " ", spanText, " ", price_unit);
                    } else { //pentru urmatoarele elemente din lista de produse afisam informatiile complete despre acesta
                        // The sequence built for the first item is the prefix that each further
                        // item's text is appended to.
                        JSONObject product = (JSONObject) items.opt(i);
                        product_desc = product.optString("description");
                        SpannableString spanProductDesc = new SpannableString(product_desc);
                        spanProductDesc.setSpan(new ForegroundColorSpan(myContext.getResources().getColor(R.color.blue)), 0, product_desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        //daca oferta nu este castigatoare si nu a fost deschisa de utilizator textul descrierii produsului va avea stilul bold
                        if (offer.optInt("winner") == 0 && offer.optInt("is_viewed") == 0) {
                            spanProductDesc.setSpan(new StyleSpan(Typeface.BOLD), 0, product_desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        price_unit = "/ " + product.optString("um");
                        price_nou_uzat = product.optLong("price") + " " + product.optString("currency_name");
                        SpannableString spanPrice = new SpannableString(price_nou_uzat);
                        spanPrice.setSpan(new StyleSpan(Typeface.BOLD), 0, price_nou_uzat.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // System.lineSeparator puts each extra item's description and price on
                        // their own lines under the previous text.
                        sequence = TextUtils.concat(sequence, System.lineSeparator(), spanProductDesc, System.lineSeparator(), text_price, " ", spanPrice, " ", price_unit);
                    }
                }
            }

            holder.text_price.setText(sequence);

            return row;
        }

        /**
         * Holds the views of one inflated row so that getDataRow can reuse them.
         */
        class ViewHolder {
            TextView winner, text, text_price;
            ImageView image, image_type;
        }
    }

}
