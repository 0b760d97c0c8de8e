/*
 * Collects the variant, engine and optional series code for the car in a part request and returns
 * them to the caller. The continue button is enabled only while variant and engine each have more
 * than two characters. Text watchers recheck this on every edit using the raw length, and losing
 * focus rechecks it using the trimmed length. finishCarSelect repeats the trimmed check, writes
 * the values and a full car name into the app's car request, makes that the current request, and
 * finishes with RESULT_OK and the three values as extras.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.ImageUtils;

public class MakeRequestCarInfoActivity extends BaseActivity implements View.OnFocusChangeListener{

    private static String TAGM = "descriere_masina";

    EditText varText, motoText;
    Button button;
    /**
     * Latest raw lengths of the two fields, kept by the watchers so that each watcher can judge
     * the button from both fields.
     */
    int varLength = 0;
    int motoLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_request_car_info);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_make_request_car_info_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.activity_make_request_car_info_home));
        }


        varText = findViewById(R.id.var_text);
        motoText = findViewById(R.id.moto_text);
        button = findViewById(R.id.continue_request);
        varText.setOnFocusChangeListener(this);
        motoText.setOnFocusChangeListener(this);

        varText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                varLength = s.length();
                // Both fields need at least three characters. For example, variant "1.6" (3) with
                // engine "TD" (2) leaves the button off. Spaces count toward the length here.
                button.setEnabled(varLength>2 && motoLength>2);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        motoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                motoLength = s.length();
                button.setEnabled(varLength>2 && motoLength>2);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Fields are prefilled only from non-empty values of the current request. setText fires
        // the watchers above, so the button state follows the prefilled text.
        if(myApp.getCurrentCarRequest() != null) {
            if(!myApp.getCurrentCarRequest().getVariant().isEmpty()) {
                varText.setText(myApp.getCurrentCarRequest().getVariant());
            }
            if(!myApp.getCurrentCarRequest().getEngine().isEmpty()) {
                motoText.setText(myApp.getCurrentCarRequest().getEngine());
            }
            if(!myApp.getCurrentCarRequest().getSerie().isEmpty()) {
                EditText seriesText = findViewById(R.id.code_text);
                seriesText.setText(myApp.getCurrentCarRequest().getSerie());
            }
        }


        needToCloseActionBar();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.make_request_car_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This screen sends no server requests, so there is nothing to handle.
     */
    @Override
    public void responseFromServer(JSONObject response, String methodName) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            // Uses trimmed text, so a variant of "  ab" enabled by its watcher (length 4) is
            // disabled here (length 2).
            button.setEnabled(varText.getText().toString().trim().length() > 2 && motoText.getText().toString().trim().length() > 2);
        }
    }

    public void finishCarSelect(View view){
        // Same trimmed rule as onFocusChange. The series code has no length rule and is saved even
        // when empty.
        if(varText.getText().toString().trim().length() > 2 && motoText.getText().toString().trim().length() > 2) {
            // Values are stored as typed, without trimming.
            myApp.getCarRequest().setVariant(varText.getText().toString());
            myApp.getCarRequest().setEngine(motoText.getText().toString());
            myApp.getCarRequest().setSerie(((EditText) findViewById(R.id.code_text)).getText().toString());

            // The name joins brand name, model name, year, variant and engine, separated by single
            // spaces.
            myApp.getCarRequest().setName(
                    myApp.getCarRequest().getBrandName() + " " + myApp.getCarRequest().getModelName() + " " + myApp.getCarRequest().getYear() + " "
                            + myApp.getCarRequest().getVariant() + " " + myApp.getCarRequest().getEngine());

            // The edited request becomes the current one, which this screen reads for prefilling
            // the next time it opens.
            myApp.setCurrentCarRequest(myApp.getCarRequest());

            Intent intent = new Intent();
            intent.putExtra("variant", myApp.getCarRequest().getVariant());
            intent.putExtra("engine", myApp.getCarRequest().getEngine());
            intent.putExtra("serie", myApp.getCarRequest().getSerie());
            setResult(RESULT_OK, intent);

            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        } else {
            // Only fields that are empty after trimming are named. When both are missing, the two
            // messages are joined by the system line separator.
            String message = "";
            if(varText.getText().toString().trim().isEmpty()){
                message = getResources().getString(R.string.required_field)+ ": "+getResources().getString(R.string.car_variant);
            }
            if(motoText.getText().toString().trim().isEmpty()){
                if(!message.isEmpty()){
                    message += System.lineSeparator();
                }
                message += getResources().getString(R.string.required_field)+ ": "+getResources().getString(R.string.car_engine);
            }
            createSnackBar(message, R.id.content);
        }
    }

    @Override
    protected void onResume() {
        // Set again on resume, so the tag is this screen's whenever it returns to the front.
        TAG = TAGM;
        super.onResume();
    }

}
