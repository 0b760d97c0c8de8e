/*
 * Walks the buyer's request flow end to end on Robolectric against the in-memory parts server: the
 * home screen, the three-steps intro, choosing the car, new or used and the delivery place,
 * picking and ordering photos, posting, and the form's rules. Tests drive views through the host
 * harness, which records external intents in host.external and brings the next activity to front
 * on settle. The photo tests rely on DeviceImages, installed by photosAllowed together with media
 * and camera permissions and a camera app. tiles() polls because the grid loads on a background
 * thread. fillForm and car expect the form or the car list to be in front already.
 */
package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import partsserver.Store;

import java.time.Duration;
import java.util.List;

import ro.daldalio.pieseauto.activities.Dialog_3_Simple_StepsActivity;
import ro.daldalio.pieseauto.activities.ListsActivity;
import ro.daldalio.pieseauto.activities.LoginActivity;
import ro.daldalio.pieseauto.activities.MakeRequestActivity;
import ro.daldalio.pieseauto.activities.MakeRequestCarInfoActivity;
import ro.daldalio.pieseauto.activities.MakeRequestFinishActivity;
import ro.daldalio.pieseauto.activities.MakeRequestNewOrUsedActivity;
import ro.daldalio.pieseauto.activities.PictureAddActivity;
import ro.daldalio.pieseauto.activities.PictureAddListActivity;
import ro.daldalio.pieseauto.activities.PicturesGridActivity;
import ro.daldalio.pieseauto.activities.PicturesGridActivity29;
import ro.daldalio.pieseauto.activities.SelectCarActivity;
import ro.daldalio.pieseauto.activities.SplashActivity;
import ro.daldalio.pieseauto.activities.StartActivity;
import ro.daldalio.pieseauto.activities.UserInactiveActivity;
import ro.daldalio.pieseauto.activities.WebViewActivity;
import ro.daldalio.pieseauto.data.Images;
import ro.daldalio.pieseauto.utils.ListElement;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class RequestPostTest extends AppTest {

    // ---- home

    @Test
    public void homeShowsBadgeOpensSavedCarsAndLinks() {
        Activity home = loginBuyer();
        assertTrue(home instanceof StartActivity);
        // The badge must show the unread offer count kept in the shared preferences file; the
        // count has to be above 0 for the check to mean anything.
        long unread = home.getSharedPreferences("sharePrefsFile", 0).getLong("unread_offers_count", 0);
        assertTrue(unread > 0);
        assertEquals(String.valueOf(unread), text(R.id.requests_count));
        // Terms and privacy open outside the app, recorded in click order in host.external, as
        // pages of the server's web endpoint.
        host.click(R.id.TermsAndCond);
        host.click(R.id.PrivacyPolicy);
        assertEquals(Store.BASE + "web?page=site_terms", host.external.get(0).getDataString());
        assertEquals(Store.BASE + "web?page=privacy", host.external.get(1).getDataString());
        assertTrue(host.click(R.id.button_request) instanceof SelectCarActivity);
    }

    // ---- the "3 simple steps" intro

    @Test
    public void threeStepsIntroFindMoreAndDontShowAgain() {
        // Choosing the first language on the splash screen leads to the three-steps intro, which
        // starts with its show flag set.
        SplashActivity splash = host.start(SplashActivity.class, null);
        ListView languages = splash.findViewById(R.id.languages);
        languages.performItemClick(languages.getChildAt(0), 0, 0);
        Dialog_3_Simple_StepsActivity steps = (Dialog_3_Simple_StepsActivity) host.settle();
        assertTrue(UtilsPreferences.getShow3SimpleSteps(steps));
        assertTrue(shows(steps.getString(R.string.simple_steps_dont_show)));
        // Find more opens the tutorial inside the app's WebView, with lang=en in the URL.
        steps.findMore(null);
        Activity web = host.settle();
        assertTrue(web instanceof WebViewActivity);
        assertEquals(Store.BASE + "web?page=tutorial&lang=en", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.finish();
        host.settle();
        host.click(R.id.check_simple_steps); // "don't show again" off, then on again
        host.click(R.id.check_simple_steps);
        // Got it leads to the home screen, and with the box checked again the flag is stored as
        // false, so the intro is not shown again.
        steps.gotit(null);
        assertTrue(host.settle() instanceof StartActivity);
        assertFalse(UtilsPreferences.getShow3SimpleSteps(steps));
    }

    // ---- the car

    @Test
    public void savedCarThenBrandModelYearAndCarInfoShowOnForm() {
        loginBuyer();
        // The saved cars list has at least one car besides its last entry; picking row 0 puts that
        // car's name on the form's car line.
        ListView saved = host.click(R.id.button_request).findViewById(R.id.lists);
        assertTrue(saved.getCount() > 1);
        String first = ((ListElement) saved.getItemAtPosition(0)).getName();
        saved.performItemClick(null, 0, 0);
        assertTrue(host.settle() instanceof MakeRequestActivity);
        assertEquals(first, text(R.id.car_model));

        // The brand filter ignores case: "volks" leaves a single brand.
        assertTrue(host.click(R.id.carChooseButton) instanceof ListsActivity);
        filter("volks");
        assertEquals(1, ((ListView) host.find(R.id.lists)).getCount());
        // Brand, model and year are picked in turn by name, each pick settling before the next
        // list appears.
        pick("Volkswagen");
        pick("Golf");
        pick("2012");
        MakeRequestCarInfoActivity info = (MakeRequestCarInfoActivity) host.front();
        type(R.id.var_text, "GT");
        type(R.id.moto_text, "1.6 TDI");
        assertFalse(host.find(R.id.continue_request).isEnabled()); // more than 2 characters each
        // Spaces alone pass the length rule, but finishCarSelect still refuses the variant as a
        // required field.
        type(R.id.var_text, "   ");
        info.finishCarSelect(null);
        host.settle();
        assertTrue(shows(info.getString(R.string.required_field) + ": " + info.getString(R.string.car_variant)));
        type(R.id.var_text, "Variant");
        // "Variant" and "1.6 TDI" are both longer than 2 characters, so continue is enabled.
        assertTrue(host.find(R.id.continue_request).isEnabled());
        // The optional code goes last on the car line: brand, model, year, variant, motor and
        // code, joined by spaces.
        type(R.id.code_text, "WVW123");
        assertTrue(host.click(R.id.continue_request) instanceof MakeRequestActivity);
        assertEquals("Volkswagen Golf 2012 Variant 1.6 TDI WVW123", text(R.id.car_model));
    }

    // ---- new/used and the delivery place

    @Test
    public void newOrUsedAndPlaceShowOnFormPrefilledFromProfile() {
        loginBuyer();
        host.click(R.id.button_request);
        ListView cars = host.front().findViewById(R.id.lists);
        cars.performItemClick(null, cars.getCount() - 1, 0); // "new car"
        assertTrue(host.settle() instanceof MakeRequestActivity);
        // The delivery zone is prefilled from the buyer's profile as "city, county".
        assertEquals("Cluj-Napoca, Cluj", text(R.id.delivery_zone));

        assertTrue(host.click(R.id.newChooseButton) instanceof MakeRequestNewOrUsedActivity);
        host.click(R.id.check_used);
        // After checking used, the new/used line ends with the lowercased "used" label.
        assertTrue(text(R.id.new_or_used).endsWith(RuntimeEnvironment.getApplication().getString(R.string.new_or_used_used).toLowerCase()));

        // Choosing a county and then a city returns to the form, whose place line puts the city
        // first.
        host.click(R.id.deliveryChooseButton);
        pick("Timiș");
        pick("Lugoj");
        assertTrue(host.front() instanceof MakeRequestActivity);
        assertEquals("Lugoj, Timiș", text(R.id.delivery_zone));
    }

    // ---- photos

    @Test
    public void photosPickedNumberedLimitedTakenReviewedAndReordered() {
        // Five device images plus the camera tile at position 0 make 6 tiles; without a login the
        // request button opens the form directly, and its image button opens the SDK 29 grid.
        DeviceImages media = photosAllowed();
        for (int i = 0; i < 5; i++) media.add(320, 240);
        firstStart();
        host.click(R.id.button_request);
        PicturesGridActivity29 grid = (PicturesGridActivity29) host.click(R.id.request_image);
        assertEquals(1 + 5, tiles());

        // the camera tile: the camera writes into the row the app inserted
        gridTile(0).findViewById(R.id.add_picture).performClick();
        host.settle();
        // The capture intent names its output URI in EXTRA_OUTPUT; the test writes a 640x480 JPEG
        // there itself and returns RESULT_OK to the grid as a camera would.
        Intent camera = host.external.get(host.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        DeviceImages.write(media.file(out), 640, 480);
        shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the grid reloads after 500 ms
        // The new photo adds one tile, making 7.
        assertEquals(1 + 6, tiles());

        // Tiles 1 to 4 are chosen, and each tile's overlay shows its order, so tile 4 reads "4".
        for (int pos = 1; pos <= 4; pos++) tap(pos);
        assertEquals("4", ((TextView) gridTile(4).findViewById(R.id.text_overlay)).getText().toString());
        tap(5); // over cerere_max_images
        assertTrue(shows(String.format(grid.getString(R.string.picture_number_max_number), 4)));
        // The limit dialog is dismissed so the following taps reach the grid.
        ShadowDialog.getLatestDialog().dismiss();
        tap(2); // unselect: the later ones move up
        // Tile 2 had number 2, so tiles 3 and 4 are renumbered to 2 and 3.
        assertEquals("3", ((TextView) gridTile(4).findViewById(R.id.text_overlay)).getText().toString());
        finishAction();
        assertTrue(host.front() instanceof MakeRequestActivity);
        // The images are read from the application's current request, the same list the form and
        // the review screen use.
        List<Images.Image> images = ((PieseAuto) grid.getApplication()).getCurrentRequest().getImages();
        assertEquals(3, images.size());
        assertEquals(out.toString(), images.get(0).getPath()); // the new photo is the newest tile

        // The review list shows the 3 images; each row's button removes its image.
        PictureAddActivity review = (PictureAddActivity) host.click(R.id.request_image);
        ListView list = review.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        list.getChildAt(0).findViewById(R.id.button).performClick(); // remove the first
        host.settle();
        // A long press on a row opens a dialog listing positions; item 1 stands for place 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ListView places = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        places.performItemClick(places.getChildAt(1), 1, 1); // the first goes to place 2
        host.settle();
        finishAction(); // [1, 2, 3] less 1 gives [2, 3]; 2 moved to place 2 gives [3, 2]
        // images still holds the list read before the review, so index 2 is the old third image,
        // which must now come first.
        String third = images.get(2).getPath();
        images = ((PieseAuto) grid.getApplication()).getCurrentRequest().getImages();
        assertEquals(2, images.size());
        assertEquals(third, images.get(0).getPath());
        // After the move the positions are renumbered from 1.
        assertEquals(1, images.get(0).getPosition());
        assertEquals(2, images.get(1).getPosition());
    }

    // ---- post

    @Test
    public void postWithTwoPhotosStoresRequestAndImagesScaledToServerLimits() throws Exception {
        // A large landscape photo and a small portrait one show how each is scaled to the server
        // limits.
        DeviceImages media = photosAllowed();
        media.add(2048, 1536);
        media.add(600, 800);
        loginBuyer();
        host.click(R.id.button_request);
        MakeRequestActivity form = fillForm("Far stângă");
        host.click(R.id.request_image);
        tap(1);
        tap(2);
        finishAction();
        // The finish screen reports how many shops, parks and sellers were reached; the checks
        // only look for the digits.
        form.sendRequest(null);
        assertTrue(host.settle() instanceof MakeRequestFinishActivity);
        assertTrue(text(R.id.request_shop).contains("2"));
        assertTrue(text(R.id.request_park).contains("1"));
        assertTrue(text(R.id.request_seller).contains("1"));
        // The similar-prices link carries the new request's id as cerere_id, which is how the test
        // finds the stored request.
        host.click(R.id.price_sim);
        Uri similar = host.external.get(host.external.size() - 1).getData();
        long id = Long.parseLong(similar.getQueryParameter("cerere_id"));

        JSONObject request = store.request(id);
        // The request belongs to user 1, the logged buyer, and has the model id of the car chosen
        // by fillForm.
        assertEquals(1, request.optLong("user_id"));
        assertEquals(102, request.optLong("model_id"));
        assertEquals("Far stângă", request.optString("title")); // the multipart text goes as UTF-8
        JSONArray images = request.getJSONArray("images");
        assertEquals(2, images.length());
        // The 600x800 photo shrinks by 768/800 to 576x768 and the 2048x1536 one halves to
        // 1024x768, each keeping its aspect ratio.
        String[] sizes = {"576x768", "1024x768"}; // the newest first; within img_max_width x img_max_height
        for (int i = 0; i < 2; i++) {
            byte[] jpeg = store.image(images.getJSONObject(i).getLong("id"));
            Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(sizes[i], b.getWidth() + "x" + b.getHeight());
        }
    }

    @Test
    public void postWithoutLoginLogsInFirstThenSends() {
        // Without a login the form can still be filled and sent; the send asks the user to log in,
        // and button1, the dialog's positive button, takes that path.
        firstStart();
        assertTrue(host.click(R.id.button_request) instanceof MakeRequestActivity);
        MakeRequestActivity form = fillForm("Oglinda");
        form.sendRequest(null);
        host.settle();
        host.click(android.R.id.button1); // "log in"
        // The inactive-user screen leads on to the login form.
        UserInactiveActivity inactive = (UserInactiveActivity) host.front();
        inactive.login(null);
        LoginActivity login = (LoginActivity) host.settle();
        type(R.id.email, "maria@example.com");
        type(R.id.password, "secret2");
        login.login(null);
        // After login the pending request is sent with no further tap, landing on the finish
        // screen.
        MakeRequestFinishActivity finish = (MakeRequestFinishActivity) host.settle();
        // Clearing started services first means the next started service can only come from the
        // permission answer.
        shadowOf(finish.getApplication()).clearStartedServices();
        answerPermission(finish, true); // the push service starts once the permission is granted
        assertEquals(PieseAutoGcmListenerService.class.getName(),
                shadowOf(finish.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    // ---- rules

    @Test
    public void formRefusesMissingPartNameCarOrNewUsed() {
        firstStart();
        MakeRequestActivity form = (MakeRequestActivity) host.click(R.id.button_request);
        String required = form.getString(R.string.required_field) + ": ";
        // Missing fields are reported one at a time, in the order part name, car, new/used;
        // filling one brings up the next.
        form.sendRequest(null);
        host.settle();
        assertTrue(shows(required + form.getString(R.string.looking_for)));
        type(R.id.request_text, "Bara fata");
        form.sendRequest(null);
        host.settle();
        assertTrue(shows(required + form.getString(R.string.car)));
        car("Logan", "2010");
        form.sendRequest(null);
        host.settle();
        assertTrue(shows(required + form.getString(R.string.new_or_used)));
    }

    @Test
    public void pickerFilterIgnoresCaseAndRomanianAccents() {
        firstStart();
        host.click(R.id.button_request);
        host.click(R.id.deliveryChooseButton);
        // Uppercase text with a plain s still finds Brașov as the first row.
        filter("BRASOV");
        assertEquals("Brașov", ((ListElement) ((ListView) host.find(R.id.lists)).getItemAtPosition(0)).getName());
        filter("iași");
        assertEquals(1, ((ListView) host.find(R.id.lists)).getCount());
        // An empty filter brings back the full list of 5 places.
        filter("");
        assertEquals(5, ((ListView) host.find(R.id.lists)).getCount());
    }

    /** The pickers below SDK 29 (gaps.md 3.1): an uploaded image is matched by its thumb and keeps its id. */
    @Test
    public void olderPickersToggleAndKeepUploadedImages() throws Exception {
        firstStart();
        // DeviceImages is installed without photosAllowed, so no media permission or camera is set
        // up for these pickers.
        DeviceImages.install();
        JSONArray chosen = new JSONArray()
                .put(new JSONObject().put("path", "/sdcard/DCIM/a.jpg").put("thumb", "5").put("position", 1).put("local", true))
                .put(new JSONObject().put("path", Store.BASE + "img/9.jpg").put("thumb", Store.BASE + "img/9.jpg?tb=1")
                        .put("position", 2).put("local", false).put("external_id", "9"));
        // Both pickers are started with their own copy of the same extras: a local file at
        // position 1 and an uploaded image with external_id 9 at position 2.
        Intent extras = new Intent().putExtra("images", chosen.toString()).putExtra("parent_activity", "activities.MakeRequestActivity");

        // In the grid picker, tapping tile 1, the uploaded image, lets it go, so only the local
        // file is left.
        PicturesGridActivity grid = host.start(PicturesGridActivity.class, new Intent(extras));
        tap(1); // the uploaded image's tile
        finishAction();
        JSONArray left = new JSONArray(shadowOf(grid).getResultIntent().getStringExtra("images"));
        assertEquals(1, left.length());
        assertEquals("/sdcard/DCIM/a.jpg", left.getJSONObject(0).getString("path"));

        // In the list picker the same tap keeps the uploaded image, which is still second and
        // still has external_id 9.
        PictureAddListActivity list = host.start(PictureAddListActivity.class, new Intent(extras));
        tap(1); // an uploaded image's tile: a tap leaves it as it is
        finishAction();
        JSONArray kept = new JSONArray(shadowOf(list).getResultIntent().getStringExtra("images"));
        assertEquals("9", kept.getJSONObject(1).getString("external_id"));
    }

    @Test
    public void photoReviewWithoutPhotosShowsNoneAndFinishOff() {
        firstStart();
        // A bare start and an images extra that is not JSON both show no photos and disable the
        // finish action, without failing.
        host.start(PictureAddActivity.class, null); // bare: the current request has no photos
        assertEquals(View.VISIBLE, host.find(R.id.picture_none).getVisibility());
        assertFalse(host.find(R.id.menu_text).isEnabled());
        host.start(PictureAddActivity.class, new Intent().putExtra("images", "no list"));
        assertFalse(host.find(R.id.menu_text).isEnabled());
    }

    /** Ids that end alike (12 and 2) are told apart: with 12 among the 4 chosen, 2 is over the limit. */
    @Test
    public void newerPickerLimitHoldsForAnIdEndingLikeAChosenOne() {
        DeviceImages media = photosAllowed();
        for (int i = 0; i < 12; i++) media.add(32, 24);
        // Twelve images get ids 1 to 12, and deleting ids 3 to 9 leaves five.
        for (int id = 3; id <= 9; id++) media.delete(null, null, new String[]{"" + id}); // left: 12, 11, 10, 2, 1
        firstStart();
        host.click(R.id.button_request);
        PicturesGridActivity29 grid = (PicturesGridActivity29) host.click(R.id.request_image);
        // Tiles 1, 2, 3 and 5 are ids 12, 11, 10 and 1, so four are chosen; id 2 must then hit the
        // limit and must not be taken for the already chosen 12.
        for (int pos : new int[]{1, 2, 3, 5}) tap(pos);
        tap(4); // id 2
        assertTrue(shows(String.format(grid.getString(R.string.picture_number_max_number), 4)));
        // The refused tile gets no number overlay.
        assertEquals(View.GONE, gridTile(4).findViewById(R.id.text_overlay).getVisibility());
    }

    /** The newer picker (SDK 29+) shows an uploaded image as chosen, and a tap lets it go. */
    @Test
    public void newerPickerShowsAndTogglesUploadedImage() throws Exception {
        photosAllowed().add(32, 24);
        firstStart();
        JSONArray chosen = new JSONArray().put(new JSONObject().put("path", Store.BASE + "img/9.jpg")
                .put("thumb", Store.BASE + "img/9.jpg?tb=1").put("position", 1).put("local", false).put("external_id", "9"));
        PicturesGridActivity29 grid = host.start(PicturesGridActivity29.class, new Intent()
                .putExtra("images", chosen.toString()).putExtra("parent_activity", "activities.MakeRequestActivity"));
        // The uploaded image passed in shows as chosen at tile 1 with number 1, ahead of the
        // single device photo at tile 2.
        TextView overlay = gridTile(1).findViewById(R.id.text_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("1", overlay.getText().toString());
        // Tapping tile 1 lets the uploaded image go and tapping tile 2 chooses the device photo,
        // so the result holds one local image.
        tap(1);
        tap(2); // the device photo
        finishAction();
        JSONArray left = new JSONArray(shadowOf(grid).getResultIntent().getStringExtra("images"));
        assertEquals(1, left.length());
        assertTrue(left.getJSONObject(0).getBoolean("local"));
    }

    /** The list picker hands a chosen photo back as its content URI, which the form reads and sends. */
    @Test
    public void listPickerReturnsChosenPhotoAsContentUri() throws Exception {
        // add returns the content URI of the inserted photo; the list picker, started with an
        // empty JSON list, hands that URI back as the path.
        Uri photo = photosAllowed().add(32, 24);
        firstStart();
        PictureAddListActivity list = host.start(PictureAddListActivity.class, new Intent()
                .putExtra("images", "[]").putExtra("parent_activity", "activities.MakeRequestActivity"));
        tap(1);
        finishAction();
        JSONArray chosen = new JSONArray(shadowOf(list).getResultIntent().getStringExtra("images"));
        assertEquals(photo.toString(), chosen.getJSONObject(0).getString("path"));
    }

    // ---- helpers

    private MakeRequestActivity fillForm(String part) {
        // When the car list is in front, its last row, "new car", is chosen first to reach the
        // form.
        ListView cars = host.front().findViewById(R.id.lists);
        if (host.front() instanceof SelectCarActivity) {
            cars.performItemClick(null, cars.getCount() - 1, 0);
            host.settle();
        }
        MakeRequestActivity form = (MakeRequestActivity) host.front();
        type(R.id.request_text, part);
        car("Duster", "2015");
        host.click(R.id.newChooseButton);
        // Both new and used are accepted, which satisfies the new/used rule.
        host.click(R.id.check_both);
        if (!text(R.id.delivery_zone).contains(",")) { // not prefilled from a profile
            host.click(R.id.deliveryChooseButton);
            pick("Iași");
            pick("Pașcani");
        }
        return form;
    }

    private void car(String dacia, String year) {
        // Picks the Dacia brand, then the given model and year, and types a variant and motor
        // longer than 2 characters so continue is enabled.
        host.click(R.id.carChooseButton);
        pick("Dacia");
        pick(dacia);
        pick(year);
        type(R.id.var_text, "Laureate");
        type(R.id.moto_text, "1.5 dCi");
        host.click(R.id.continue_request);
    }

    /**
     * Grants media and camera permissions and registers a camera activity so the capture intent
     * can resolve; install then puts the device image store in place and returns it, so tests can
     * add photos.
     */
    private DeviceImages photosAllowed() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return DeviceImages.install();
    }

    private String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private void filter(String query) {
        ((Filterable) ((ListView) host.find(R.id.lists)).getAdapter()).getFilter().filter(query);
        host.settle();
    }

    /**
     * Clicks the first row whose name matches exactly, then settles; if none matches it fails and
     * names the front activity, so a wrong screen cannot pass unnoticed.
     */
    private void pick(String name) {
        ListView list = (ListView) host.find(R.id.lists);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ListElement) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + host.front());
    }

    /** Waits for the grid's loader (a background thread) and returns its tile count. */
    private int tiles() {
        AdapterView<?> grid = (AdapterView<?>) host.find(R.id.gridview);
        for (int i = 0; i < 50; i++) {
            host.settle();
            // Done once the adapter has items and each one has a laid-out child; after 50 rounds
            // of 50 ms, about 2.5 s, the current count is returned as it is.
            if (grid.getCount() > 0 && grid.getChildCount() == grid.getCount()) return grid.getCount();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return grid.getCount();
    }

    private View gridTile(int position) {
        // Waits for the tiles first, since getChildAt only covers laid-out views and returns null
        // before the loader finishes.
        tiles();
        return ((AdapterView<?>) host.find(R.id.gridview)).getChildAt(position);
    }

    private void tap(int position) {
        AdapterView<?> grid = (AdapterView<?>) host.find(R.id.gridview);
        // Clicks through the AdapterView with the tile's own view, so the item listener receives
        // that view along with its position.
        grid.performItemClick(gridTile(position), position, 0);
        host.settle();
    }

    /** The action bar's "finish" action view. */
    private void finishAction() {
        // The label is looked up first, so the test fails clearly when the front screen has no
        // finish action; the click goes to its parent container.
        View label = host.front().findViewById(R.id.menu_text);
        assertNotNull(label);
        ((View) label.getParent()).performClick();
        host.settle();
    }
}
