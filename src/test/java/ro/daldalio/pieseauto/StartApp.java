package ro.daldalio.pieseauto;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import partsserver.PartsServer;

import ro.daldalio.pieseauto.activities.SplashActivity;

/**
 * The start command (README): starts the replacement server, launches the app as the launcher
 * would, lets it run until it settles, prints the screen in front with its texts and writes its
 * picture to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PartsServer.ensureStarted();
        Host host = new Host();
        host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("Screen in front: " + host.front().getClass().getSimpleName());
        for (String text : host.texts()) System.out.println("  " + text);
        File png = new File("target/start.png");
        host.screenshot(png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
