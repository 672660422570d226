/*
 * Drives one app activity under Robolectric from system properties and reports what ends up on
 * screen. Before opening, it fills preferences and the intent, and attaches the named module
 * classes to PtyPair lines routed at the device paths. Activities sit on a deque that mirrors the
 * back stack: open pushes an app start recorded earlier, and back destroys the top and resumes the
 * one below, handing over a result when the start had a request code. After each step, settle
 * drains main-looper posts and paused AsyncTask work, collect records newly started intents, and
 * any snackbar or dialog text is printed.
 */
package com.drabevex.binscan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ellevio.emu.ATX00S1Emulator;
import com.ellevio.emu.Module900MAEmulator;
import com.ellevio.emu.PtyPair;
import com.ellevio.emu.SsiScanner;
import com.google.android.gms.location.LocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens one activity (system property launch.activity, default MainActivity) the way the launcher
 * does, prints its views and writes target/screens/launch-NAME.png. -Dpref.KEY=VALUE goes into the
 * default shared preferences ("true"/"false" as booleans), -Dextra.KEY=VALUE into the intent (whole
 * numbers as longs). -Dsteps=STEP,... then acts on the screen (keys, broadcasts, menu items, clicks, typing,
 * waits, opening an activity and going back, a location; see the README). Opened activities stack up as
 * Android's back stack does. Not a *Test, so surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // The name is resolved inside com.drabevex.binscan.ui, so an unknown name throws
        // ClassNotFoundException before anything opens.
        String name = System.getProperty("launch.activity", "MainActivity");
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName("com.drabevex.binscan.ui." + name));
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            if (key.startsWith("pref.")) {
                // Only the exact lowercase words become booleans: pref.KEY=true stores true, while
                // TRUE or yes stay strings.
                if (value.equals("true") || value.equals("false")) {
                    // substring(5) drops the pref. prefix, so pref.binscan_device_name=Van7 stores
                    // Van7 under binscan_device_name.
                    prefs.putBoolean(key.substring(5), Boolean.parseBoolean(value));
                } else {
                    prefs.putString(key.substring(5), value);
                }
            } else if (key.startsWith("extra.")) {
                // Matches an optional minus and digits only: extra.count=-3 becomes the long -3,
                // while 2.5 or W240 stay strings; a number too large for a long throws
                // NumberFormatException.
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key.substring(6), Long.parseLong(value));
                } else {
                    intent.putExtra(key.substring(6), value);
                }
            }
        }
        // Written with commit before the activity is built, so its creation already reads these
        // values.
        prefs.commit();
        // -Demulate.rfid=900ma|atx00s1 and -Demulate.scanner=se955|se4710 put the ATID modules' stand-ins on their ports
        String rfid = System.getProperty("emulate.rfid", "");
        String scanner = System.getProperty("emulate.scanner", "");
        // A line is made only when its property is non-empty, and stays null for the cleanup at
        // the end.
        PtyPair rfidLine = rfid.isEmpty() ? null : new PtyPair();
        PtyPair scannerLine = scanner.isEmpty() ? null : new PtyPair();
        if (rfidLine != null) {
            rfidLine.route("/dev/ttyS1");
            // Any value other than 900ma, not only atx00s1, attaches ATX00S1Emulator.
            rfidLine.attach(rfid.equals("900ma") ? new Module900MAEmulator() : new ATX00S1Emulator());
        }
        if (scannerLine != null) {
            scannerLine.route("/dev/ttySAC1");
            // Likewise only se4710 picks SE4710; every other value gets SE955.
            scannerLine.attach(new SsiScanner(scanner.equals("se4710") ? SsiScanner.SE4710 : SsiScanner.SE955));
        }
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue their background work on this executor, which runs it only when
        // settle calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the shown activity is on top; each entry holds its controller and the start that opened it
        Deque<Object[]> stack = new ArrayDeque<>();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // The first entry carries request code -1, so going back from it never delivers a result.
        stack.push(new Object[] { open(intent), new ShadowActivity.IntentForResult(intent, -1) });
        Activity activity = shown(stack);
        settle(background);
        // Starts made while the first activity was created are recorded before any step runs.
        collect(activity, started);
        String steps = System.getProperty("steps", "");
        // a comma before a bare number belongs to the step before it (gps:LAT,LON)
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",(?!-?[\\d.]+(,|$))")) {
            System.out.println("-- " + step);
            // A step without a colon gets the whole step here; fun, open and back ignore it.
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("key:")) {
                // A settle separates down and up, so work posted while the press is handled runs
                // before the release.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(arg)));
                settle(background);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(arg)));
            } else if (step.equals("fun")) {
                activity.sendBroadcast(new Intent("android.rfid.FUN_KEY").putExtra("keydown", true));
            } else if (step.startsWith("menu:")) {
                // The item id is looked up by name in the app's package; getIdentifier gives 0 for
                // an unknown name.
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(arg, "id", activity.getPackageName()));
            } else if (step.startsWith("click:")) {
                click(screen(activity), arg);
            } else if (step.startsWith("wait:")) {
                // what the devices' threads post meanwhile runs as it comes, as on the main thread
                for (long left = Long.parseLong(arg); left > 0; left -= 50) {
                    Thread.sleep(Math.min(50, left));
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (step.startsWith("type:")) {
                ((EditText) byId(screen(activity), arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
            } else if (step.startsWith("gps:")) {
                // stands in for the fused location provider, which hands its fixes to the listener
                String[] at = arg.split(",");
                Location location = new Location("fused");
                location.setLatitude(Double.parseDouble(at[0]));
                location.setLongitude(Double.parseDouble(at[1]));
                ((LocationListener) activity).onLocationChanged(location);
            } else if (step.equals("open")) {
                ShadowActivity.IntentForResult next;
                // An empty stack means back has closed the root.
                if (stack.isEmpty()) {
                    // the app was closed by back: it starts again as its launcher icon does
                    started.clear();
                    next = new ShadowActivity.IntentForResult(intent, -1);
                } else if (started.isEmpty()) {
                    throw new IllegalStateException("no activity of the app was started");
                } else {
                    ((ActivityController<?>) stack.peek()[0]).pause().stop();
                    // The most recent start of an app activity is the one opened.
                    next = started.remove(started.size() - 1);
                }
                stack.push(new Object[] { open(next.intent), next });
            } else if (step.equals("back")) {
                // An activity that has already called finish is not finished again.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                Object[] top = stack.pop();
                ((ActivityController<?>) top[0]).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    ActivityController<?> previous = (ActivityController<?>) stack.peek()[0];
                    previous.restart();
                    // A negative code, as on the root's -1 entry, means no result is delivered.
                    int requestCode = ((ShadowActivity.IntentForResult) top[1]).requestCode;
                    if (requestCode >= 0) {
                        // The result code and intent come from the activity being closed and reach
                        // the one below before it resumes.
                        shadowOf(previous.get()).callOnActivityResult(requestCode,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    previous.resume().visible();
                }
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            settle(background);
            // Once the stack is empty, activity still points at the last one closed, so the final
            // print and screenshot show it.
            activity = stack.isEmpty() ? activity : shown(stack);
            collect(activity, started);
            TextView snackbar = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView message = shown != null && shown.isShowing() ? (TextView) shown.findViewById(android.R.id.message) : null;
            // A showing dialog with an empty message counts as none, so only message dialogs are
            // reported.
            message = message != null && message.getText().length() > 0 ? message : null;
            // Prints a line after every step, which is blank when there is neither a snackbar nor
            // a message.
            System.out.println((snackbar != null ? "   snackbar \"" + snackbar.getText() + "\"" : "")
                    + (message != null ? "   dialog \"" + message.getText() + "\"" : ""));
        }

        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Sized from the decor's laid-out size; at w360dp and xhdpi, two pixels per dp, a
        // full-width decor is 720 pixels wide.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // Named after the shown activity's class, so a later run that ends on the same activity
        // overwrites the file.
        File png = new File(dir, "launch-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getPath());
        for (PtyPair line : new PtyPair[] { rfidLine, scannerLine }) {
            if (line != null) {
                line.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Intent intent) throws ClassNotFoundException {
        // setup takes the activity through create, start and resume and makes it visible; the
        // class comes from the intent's component.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    private static Activity shown(Deque<Object[]> stack) {
        return ((ActivityController<?>) stack.peek()[0]).get();
    }

    /**
     * Keeps the activity starts that the app's activities take, for "open", and prints the others:
     * what the system would hand to another app.
     */
    private static void collect(Activity activity, List<ShadowActivity.IntentForResult> started) {
        List<ShadowActivity.IntentForResult> latest = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Draining the shadow clears its record, so each start is collected once; adding each at
        // the front reverses the order in which the shadow hands them out.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            latest.add(0, next);
        }
        for (ShadowActivity.IntentForResult start : latest) {
            // Resolved through the package manager; a start that resolves to nothing, or to
            // another package, is only printed.
            ComponentName taker = start.intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            if (taker != null && taker.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                started.add(start);
            } else {
                System.out.println("   intent for another app: " + start.intent.getAction() + " " + start.intent.getDataString());
            }
        }
    }

    /** Runs the main looper's posts and the AsyncTasks' background work until none is left. */
    private static void settle(PausedExecutorService background) {
        do {
            // Repeats because background results post back to the main looper and main-looper work
            // may queue new tasks; it stops once runAll runs nothing.
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** The shown dialog's views, else the activity's. */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one but is no longer showing, so the activity's
        // views are used again.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Clicks the view with this id name (app's, then Android's) or text; a list row by item click. */
    private static void click(View root, String name) {
        View view = byId(root, name);
        View target = view != null ? view : find(root, name);
        if (target == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        View row = target;
        // Climbs to the direct child of an AdapterView, so a text inside a list row resolves to
        // the row itself.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            // An item click reaches the list's item listener, which a plain performClick on the
            // row would not.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
    }

    /** The view with this id name, the app's first, then Android's. */
    private static View byId(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        // The android fallback lets names such as button1, a dialog's positive button, be clicked.
        if (view == null && root.getResources().getIdentifier(name, "id", "android") != 0) {
            view = root.findViewById(root.getResources().getIdentifier(name, "id", "android"));
        }
        return view;
    }

    private static View find(View view, String text) {
        // Searches depth-first with parents before children; the first exact, case-sensitive text
        // match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids above 0x7f000000 get their entry name; ids at or below it, such as generated
        // ones, print without a name.
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String checked = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
        // A view with neither id nor text is not printed, but its children still are, one level
        // deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text + checked);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
