/*
 * Tests app start-up against the replacement store through the host, store and helpers inherited
 * from AppTest. A fresh launch must ask for a language, then settle on the steps dialog with
 * English saved and brands, terms URL and update time stored. A logged-in relaunch must, after the
 * notification permission, reach the home screen, start the messaging service and count one new
 * offer.
 */
package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import partsserver.Store;
import ro.daldalio.pieseauto.activities.Dialog_3_Simple_StepsActivity;
import ro.daldalio.pieseauto.activities.SplashActivity;
import ro.daldalio.pieseauto.activities.StartActivity;
import ro.daldalio.pieseauto.data.Brands;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class StartTest extends AppTest {

    @Test
    public void firstRunChoosesLanguageSyncsListsAndOpensHome() {
        SplashActivity splash = host.start(SplashActivity.class, null);
        assertTrue(shows("English"));
        assertTrue(shows("Română"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.language_selector).getVisibility());

        ListView languages = splash.findViewById(R.id.languages);
        // The later check for "en" relies on item 0 being English.
        languages.performItemClick(languages.getChildAt(0), 0, 0);
        assertEquals(View.GONE, splash.findViewById(R.id.language_selector).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.special_display_1).getVisibility());

        Activity front = host.settle();
        assertTrue(front instanceof Dialog_3_Simple_StepsActivity);
        assertEquals("en", UtilsPreferences.getLang(front));
        // The brand table is opened before reading and closed after; rows here mean the lists were
        // synced.
        Brands.BrandsTable brands = new Brands.BrandsTable(front);
        brands.open();
        assertFalse(brands.getAllListElement().isEmpty());
        brands.close();
        assertTrue(UtilsPreferences.getUrlTerms(front).startsWith(Store.BASE));
        assertTrue(UtilsPreferences.getLastUpdate(front) > 0);
    }

    @Test
    public void loggedUserGetsCountsAndProfileAtStart() {
        Activity front = loginBuyer();
        // Taken before the new offer so the relaunch can be expected to add exactly one.
        long before = unreadOffers(front);
        assertTrue(before > 0);
        store.sellerOffer(110, 2, "Oglinda stanga", 250);
        // Clearing the record makes the next started service the one this relaunch starts, not one
        // from logging in.
        shadowOf(front.getApplication()).clearStartedServices();
        SplashActivity splash = host.start(SplashActivity.class, null);
        assertEquals(splash, host.front()); // notify 3: the splash waits for the notification permission
        answerPermission(splash, true);
        front = host.front();
        assertTrue(front instanceof StartActivity);
        assertEquals(PieseAutoGcmListenerService.class.getName(),
                shadowOf(front.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(before + 1, unreadOffers(front));
        assertEquals("andrei.pop", ((PieseAuto) front.getApplication()).getLoggedUser().getName());
    }

    private static long unreadOffers(Activity a) {
        // Read from the app's preferences; 0 when the key is absent.
        return a.getSharedPreferences("sharePrefsFile", Context.MODE_PRIVATE).getLong("unread_offers_count", 0);
    }
}
