/*
 * Keeps its own stack of ActivityControllers and moves each through the lifecycle as the system
 * would. start and follow both go through launch, which pauses the old top, creates and shows the
 * new activity, then stops the old one. settle repeats rounds that idle the main looper, follow
 * started and finished activities and check for request threads, until three quiet rounds in a
 * row. Finished entries are destroyed from the top down, and one started for a result hands its
 * result to the entry just below.
 */
package ro.daldalio.pieseauto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part in tests and in the start command: launches activities as the system would,
 * follows the activities they start (results, CLEAR_TOP, finish), and waits for the app's server
 * threads. Intents for other apps (browser, dialer, camera) are kept in {@link #external}.
 */
public class Host {

    /**
     * Per-entry state flags so pause, stop and restart are called only in the matching state.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        /**
         * -1 when not started for a result; follow delivers a result only for 0 or more.
         */
        int requestCode;
        boolean resumed;
        boolean stopped;
    }

    private final List<Entry> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        Intent i = intent == null ? new Intent() : intent;
        i.setClass(RuntimeEnvironment.getApplication(), cls);
        launch(i, -1);
        // Taken before settling, so the caller gets this activity even if it starts another during
        // settle.
        T started = cls.cast(front());
        settle();
        return started;
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The activities on the stack, the first at the bottom. */
    public List<Activity> activities() {
        List<Activity> out = new ArrayList<>();
        for (Entry e : stack) out.add(e.controller.get());
        return out;
    }

    /** A system window over the front activity, as the permission prompt: it pauses until the next settle. */
    public void cover() {
        Entry top = stack.get(stack.size() - 1);
        // Pauses only a resumed top; the next settle resumes it, as after a system prompt.
        if (top.resumed) top.controller.pause();
        top.resumed = false;
    }

    /** Clicks the view with this id on the front activity (or its shown dialog) and settles. */
    public Activity click(int id) {
        View v = find(id);
        if (v == null) throw new AssertionError("no view " + id + " in " + front());
        v.performClick();
        return settle();
    }

    public View find(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        return v != null ? v : front().findViewById(id);
    }

    /** Runs the main looper and waits for the app's request threads until nothing moves. */
    public Activity settle() {
        // Ends after three quiet rounds in a row or 1500 rounds; each round moves the looper clock
        // 100 ms, so the cap is 150 s of simulated time plus the sleeps.
        for (int quiet = 0, i = 0; quiet < 3 && i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The non-short-circuit operator makes follow run even when a thread is busy.
            boolean busy = follow() | busy();
            quiet = busy ? 0 : quiet + 1;
            if (busy) sleep(20);
        }
        return front();
    }

    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().matches("Thread-\\d+")) return true;
        return false;
    }

    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult r;
        // Reads only the front activity's started intents; one without a component or for another
        // package goes to external and is not launched.
        while (!stack.isEmpty() && (r = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent() == null
                    || !r.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                external.add(r.intent);
                continue;
            }
            launch(r.intent, r.requestCode);
            changed = true;
        }
        // Scans top down so removing index i leaves lower indices in place; the result goes to the
        // entry now at i - 1.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.controller.get().isFinishing()) continue;
            if (e.resumed) e.controller.pause();
            if (!e.stopped) e.controller.stop();
            e.controller.destroy();
            stack.remove(i);
            if (e.requestCode >= 0 && i > 0) {
                ShadowActivity s = shadowOf(e.controller.get());
                shadowOf(stack.get(i - 1).controller.get()).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
            }
            changed = true;
        }
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The top left after removals, or one paused by cover, is resumed again, restarted first
        // if launch had stopped it.
        if (top != null && !top.resumed) {
            if (top.stopped) top.controller.restart();
            top.controller.resume();
            top.resumed = true;
            top.stopped = false;
        }
        return changed;
    }

    private void launch(Intent intent, int requestCode) {
        // CLEAR_TOP finishes the first entry of that class and all above it; follow removes them
        // later, and the new instance is still created on top.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++)
                if (stack.get(i).controller.get().getClass().getName().equals(intent.getComponent().getClassName()))
                    for (int j = i; j < stack.size(); j++) stack.get(j).controller.get().finish();
        }
        Entry prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Old top paused, new one created and shown, then old top stopped: the order the system
        // uses when one screen covers another.
        if (prev != null && prev.resumed) {
            prev.controller.pause();
            prev.resumed = false;
        }
        Entry e = new Entry();
        try {
            e.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
        e.requestCode = requestCode;
        e.controller.setup().visible();
        e.resumed = true;
        if (prev != null && !prev.stopped) {
            prev.controller.stop();
            prev.stopped = true;
        }
        stack.add(e);
    }

    /** The texts shown on the front activity and its open dialog. */
    public List<String> texts() {
        return texts(front());
    }

    public List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden views and their children are skipped, so texts lists only what a user could see.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    public void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared.
            Thread.currentThread().interrupt();
        }
    }
}
