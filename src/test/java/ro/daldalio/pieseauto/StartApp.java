package ro.daldalio.pieseauto;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import partsserver.PartsServer;
import ro.daldalio.pieseauto.activities.SplashActivity;

/**
 * The start command (README): starts the replacement server, launches the app as the launcher
 * would and lets it run until it settles; on the first run's language list it picks the default
 * language, as a user would. Prints each screen with its texts and writes its picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PartsServer.ensureStarted();
        Host host = new Host();
        SplashActivity splash = host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        show(host, splash, "splash");
        ListView languages = splash.findViewById(R.id.languages);
        int index = Arrays.asList(splash.getResources().getStringArray(R.array.language_code_array))
                .indexOf(splash.getString(R.string.default_language));
        languages.performItemClick(languages.getChildAt(index), index, index);
        host.settle();
        for (Activity activity : host.activities()) show(host, activity, "start");
    }

    private static void show(Host host, Activity activity, String name) throws Exception {
        File png = new File("target/" + name + "-" + activity.getClass().getSimpleName() + ".png");
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (picture: " + png + ")");
        for (String text : host.texts(activity)) System.out.println("  " + text);
        host.screenshot(activity, png);
    }
}
