/*
 * Acts as a small activity manager around the app under Robolectric, driven by launch.* system
 * properties. launch opens the first activity, then calls run, which advances the main looper in
 * 50 ms steps for a wall-clock span. On each step run opens newly started activities, answers
 * permission and picker requests, and unwinds finished activities, returning their results. Each
 * tap entry is turned into a user action on the top dialog or activity, followed by another run.
 * Finally print writes the visible texts and saved files, and screenshot writes a PNG, but only in
 * the Native subclass.
 */
package com.velmetec.videotrans.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import standin.device.DeviceOnWifi;

/**
 * The host's part of a start: launches the manifest's launcher activity (or -Dlaunch.activity),
 * runs the main looper in step with the clock for -Dlaunch.seconds, opens the activities the app
 * starts and goes back when one finishes (handing its result to the one that asked), taps the
 * views named in -Dlaunch.taps (resource names, comma separated, on the top dialog or activity),
 * then prints the texts on screen and writes a PNG of it to -Dlaunch.png (drawn in native
 * graphics, where Robolectric has them for the machine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchRun {
    /**
     * Open activities, most recent on top. top() and every action work on the head, which is the
     * only one resumed.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Network info saved by wifi-off for wifi-on to restore. It is null until the first wifi-off,
     * so a wifi-on before any wifi-off sets no active network.
     */
    private NetworkInfo wifi;
    /**
     * Kept so the restart tap can open the app again with the same intent it first started with.
     */
    private Intent first;
    /** The request that started each activity opened for a result. */
    private final Map<Activity, Intent> forResult = new HashMap<>();

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceOnWifi.start(System.getProperty("launch.device", "127.0.0.2"));
        // the phone's AAC encoder, which recordings with sound use (Robolectric has none of its own)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        com.oblezo.bluelight.LightsHost.install(app);
        standin.slider.SliderStandin.install(app);
        String name = System.getProperty("launch.activity", "");
        // With no launch.activity the manifest's launcher intent is used. A name must be a full
        // class name inside the app's package.
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setComponent(new ComponentName(app, name));
        first = intent;
        open(intent);
        // Parsed with Long.parseLong, so a non-numeric value fails before any activity runs. The
        // same span follows the launch and each tap.
        long seconds = Long.parseLong(System.getProperty("launch.seconds", "3"));
        run(seconds);
        // Entries are trimmed and blank ones skipped, so "a,,b" and "a, b" both give two taps.
        for (String tap : System.getProperty("launch.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                run(seconds);
            }
        }
        print();
        // Defaults to target/screen.png. At the qualifiers above (360x640 dp at xhdpi, twice the
        // density) the decor is 720x1280 pixels.
        screenshot(System.getProperty("launch.png", "target/screen.png"));
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // Needs an intent with an explicit component whose class extends Activity. Otherwise
        // getComponent() is null or asSubclass throws.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started " + cls.getName());
        // setup() takes the activity through create, start and resume. visible() attaches its
        // window so views are laid out and drawable for taps, texts and the screenshot.
        stack.push(Robolectric.buildActivity(cls, intent).setup().visible());
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Runs the main looper for the given seconds of real time, acting as the activity manager. */
    private void run(long seconds) throws Exception {
        // A wall-clock deadline, not looper time. The loop also ends early once the stack is
        // empty.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            // idleFor advances the main looper's clock by 50 ms while sleep lets the same 50 ms
            // pass for real, so background threads and posted work stay roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // Taken in the same pass as the started intent below, so a for-result request is
            // paired with the activity it opens. Negative request codes are treated as no result
            // wanted.
            ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next == null) {
                // Activities started through the application context, not the activity, are queued
                // on the application's shadow.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Only intents with a component are opened in-process. The new activity becomes top
            // before its request is recorded against it.
            if (next != null && next.getComponent() != null) {
                open(next);
                if (request != null && request.requestCode >= 0) {
                    forResult.put(top(), request.intent);
                }
            } else if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                // Robolectric reports requestPermissions as a started intent with this action, so
                // it is answered here instead of opened.
                answer(next);
            } else if (next != null && request != null && request.requestCode >= 0 && !System.getProperty("launch.pick", "").isEmpty()) {
                // another app's picker (e.g. a file chooser): the user picks -Dlaunch.pick
                System.out.println("Picked " + System.getProperty("launch.pick") + " for " + next);
                // Needs a for-result request and launch.pick. The path is returned as a file Uri
                // with RESULT_OK straight to the requester, and nothing is opened.
                shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(System.getProperty("launch.pick")))));
            } else if (next != null) {
                System.out.println("Intent for another app (not opened): " + next);
            }
            // Loops because finishing one activity can leave the next one finishing too, so
            // several can unwind in one pass.
            while (!stack.isEmpty() && top().isFinishing()) {
                System.out.println("Finished " + top().getClass().getName());
                Activity done = top();
                // Teardown follows the lifecycle order: pause, then stop, then destroy.
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    // The activity below is restarted and started, then gets any pending result,
                    // and only then is resumed. This matches onActivityResult arriving before
                    // onResume.
                    stack.peek().restart().start();
                    if (forResult.containsKey(done)) { // hands the result back, as the activity manager does
                        // The result code and data are read from the finished activity. The stored
                        // request intent is removed so it is delivered once.
                        shadowOf(top()).receiveResult(forResult.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    stack.peek().resume();
                }
            }
        }
        if (stack.isEmpty()) {
            // Ends the launch as a failure as soon as nothing is left on screen, even before the
            // time span is over.
            throw new IllegalStateException("every activity finished");
        }
    }

    /** The user's answer to a permission request: all granted, or refused with -Dlaunch.permissions=deny. */
    private void answer(Intent request) {
        // A request with no names extra makes names null, and names.length below then fails.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        boolean grant = !"deny".equals(System.getProperty("launch.permissions"));
        if (grant) {
            // Permissions are granted on the application only when allowed. A denial leaves them
            // ungranted, so later checks still fail.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        int[] results = new int[names.length];
        // Each requested name gets the same answer, allowed or denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println((grant ? "Allowed " : "Denied ") + String.join(", ", names));
        // The callback reuses the request code of the top activity's last permission request, so
        // the answer reaches the request that asked.
        top().onRequestPermissionsResult(shadowOf(top()).getLastRequestedPermission().requestCode, names, results);
    }

    private View topView() {
        // A dialog that is still showing takes precedence, because it is what a user would be
        // touching.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private void tap(String idName) throws ClassNotFoundException {
        Activity activity = top();
        // Special names are checked first: back, restart, wifi-on/off and screen-on/off. Any other
        // name is taken as a view id with optional markers.
        if (idName.equals("back")) { // the phone's Back key
            System.out.println("Back");
            activity.onBackPressed();
            return;
        }
        if (idName.equals("restart")) { // the app is closed and started again; what it saved stays
            System.out.println("Restart");
            while (!stack.isEmpty()) {
                // Every open activity is torn down, not just the top one, before the first intent
                // opens a fresh one.
                stack.pop().pause().stop().destroy();
            }
            // LightsHost.dropPreferenceCaches is called between teardown and reopening. Files
            // written to storage are left in place.
            com.oblezo.bluelight.LightsHost.dropPreferenceCaches();
            open(first);
            return;
        }
        if (idName.startsWith("wifi-")) { // the phone loses its network (wifi-off) or gets it back (wifi-on)
            System.out.println("Wi-Fi " + idName.substring(5));
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (idName.equals("wifi-off")) {
                // Saved before it is cleared so wifi-on can put the same info back.
                wifi = connectivity.getActiveNetworkInfo();
            }
            shadowOf(connectivity).setActiveNetworkInfo(idName.equals("wifi-off") ? null : wifi);
            // Sends the connectivity broadcast so registered receivers see the change.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            return;
        }
        if (idName.startsWith("screen-")) { // the phone's screen goes off (the top activity stops) or on again
            System.out.println("Screen " + idName.substring(7));
            PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            shadowOf(power).setIsInteractive(idName.equals("screen-on"));
            // Only screen-off stops the top activity. Any other screen- name marks the device
            // interactive again and resumes the activity unless it is finishing.
            if (idName.equals("screen-off")) {
                stack.peek().pause().stop();
            } else if (!activity.isFinishing()) {
                stack.peek().restart().start().resume();
            }
            return;
        }
        if (idName.contains(":")) { // id:text types the text into a field
            // Split limit 2 keeps colons in the text. For example, "et_note:a:b" types "a:b" into
            // et_note. The ':' test runs before the gesture markers below.
            String[] typed = idName.split(":", 2);
            System.out.println("Type " + typed[1]);
            ((TextView) topView().findViewById(activity.getResources().getIdentifier(typed[0], "id", activity.getPackageName()))).setText(typed[1]);
            return;
        }
        // +id presses and holds a view, -id lets it go, ~id long-presses it, id=N swipes a pager to
        // page N, id@N taps row N of the list that holds the view (~id@N long-presses it), id>DX/DY drags the view by DX, DY
        // pixels, id* double-taps it
        String name = idName.replaceFirst("^[+~-]", "").replaceFirst("[=@>*].*", "");
        // getIdentifier returns 0 for an unknown name, and that is reported below as no view on
        // screen.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : topView().findViewById(id);
        if (view == null && id != 0) {
            // Falls back to the activity's own views when a showing dialog hides the searched
            // tree.
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on screen");
        }
        System.out.println("Tap " + idName);
        View row = view;
        // Climbs to the child directly under a RecyclerView or AdapterView. If there is no such
        // list it stops at the root, whose parent is not a View.
        while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView) && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (view instanceof ViewPager && idName.contains("=")) {
            ((ViewPager) view).setCurrentItem(Integer.parseInt(idName.substring(idName.indexOf('=') + 1)));
        } else if (idName.contains("@") && row.getParent() instanceof RecyclerView) { // row N of a list, ~ long-presses it
            RecyclerView list = (RecyclerView) row.getParent();
            // findViewHolderForAdapterPosition only finds rows that are laid out, so an off-screen
            // N leaves a null holder and fails.
            View item = list.findViewHolderForAdapterPosition(Integer.parseInt(idName.substring(idName.indexOf('@') + 1))).itemView;
            if (idName.startsWith("~")) {
                item.performLongClick();
            } else {
                item.performClick();
            }
        } else if (idName.startsWith("~")) {
            view.performLongClick();
        } else if (idName.startsWith("+") || idName.startsWith("-")) {
            // A single down or up with zero times and coordinates, so a press can be held across
            // later runs and released by a later tap.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, idName.startsWith("+") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
        } else if (idName.contains(">")) {
            String[] by = idName.substring(idName.indexOf('>') + 1).split("/");
            float dx = Float.parseFloat(by[0]);
            float dy = Float.parseFloat(by[1]);
            long t = SystemClock.uptimeMillis();
            // A drag starts at (10, 10) in the view's coordinates. For example, ">30/-20" moves
            // and lifts at (40, -10), 100 and 150 ms after the down.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
            System.out.println("Dragged " + name + " to x " + view.getX() + ", y " + view.getY());
        } else if (idName.endsWith("*")) {
            long t = SystemClock.uptimeMillis();
            // Two taps 100 ms apart, each lifted after 50 ms.
            for (int i = 0; i < 2; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            }
            // Lets the gesture's pending timeouts and any animation run before the scale is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("Double-tapped " + name + ": scale " + view.getScaleX());
        } else if (row.getParent() instanceof AdapterView && !view.hasOnClickListeners()) { // a tap on a list row
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        } else {
            view.performClick();
        }
    }

    private void print() {
        System.out.println("Last toast: " + com.oblezo.bluelight.LightsHost.lastToast());
        System.out.println("Screen: " + top().getClass().getName());
        printTexts(top().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Lists every regular file under external storage with its size. A missing storage
        // directory ends up in the catch branch.
        try (Stream<Path> saved = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            saved.filter(Files::isRegularFile).forEach(file -> System.out.println("Saved: " + file + " (" + file.toFile().length() + " bytes)"));
        } catch (IOException e) {
            System.out.println("No external storage: " + e);
        }
    }

    private void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT: " + ((TextView) view).getText());
        }
        // Only checked buttons with an id are printed, named by their resource entry name.
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked() && view.getId() != View.NO_ID) {
            System.out.println("CHECKED: " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private void screenshot(String path) throws Exception {
        // The plain class has no native graphics, so only the Native subclass can draw the screen.
        if (!(this instanceof Native)) {
            System.out.println("No screenshot: Robolectric's native graphics have no library for this machine");
            return;
        }
        View decor = top().getWindow().getDecorView();
        // Bitmap.createBitmap throws if the decor has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            // Centres the dialog by shifting half the size difference. For example, a 720-wide
            // decor and a 600-wide dialog shift x by 60.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + path);
    }

    /** The same start in native graphics, which draw the screenshot. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Native extends LaunchRun {
    }
}
