package com.fennonex.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.fennonex.immobilizer.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The start: runs the app as a user of this phone would, under Robolectric (the host here). It
 * sets the phone up (Host), powers the simulated car central on, in range, gives the phone a
 * location, launches SplashActivity, lets time pass, follows the screens that the app opens as
 * Android would, and prints each screen's class and visible texts (dialogs, windows over other
 * apps and toasts too).
 *
 *   mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
 *       [-Dcentral=AM7000BLE] [-Dpassword=123456] [-Dstart.script=FILE]
 *
 * central: the central's advertised name (AM7000BLE is a type "00" central, any other name, e.g.
 * SN2800BLE, a type "01" one; several, comma-separated, power several on); password: its six hex
 * digits. start.script: a file of actions, one a line (# starts a comment; actions joined by ";"
 * run at once, e.g. "click Arm; range out"); after each line, time passes (half a second) and the
 * screen is printed again. Without a script the app is launched and printed. The actions:
 *
 *   click TEXT|ID        tap the view showing TEXT (exact, else a part of it) or of id name ID
 *   type ID TEXT         enter TEXT (may be empty; in "quotes" to keep spaces) in the text field of id name ID
 *   swipe TEXT|ID        slide that list row to the left
 *   back                 press back
 *   launch               tap the app's icon (after back has closed it: the launch again)
 *   wait SECONDS         let time pass (the app's clock and real time, for its timers)
 *   trigger HEX          the central reports an alarm trigger (e.g. trigger 01, a door)
 *   refuse on|off        the central answers every command with failure, or not
 *   range out|in         the central goes out of range, or comes back
 *   fix LAT LON          the phone gets a location fix
 *   bluetooth on|off     switch the phone's Bluetooth
 *   gps on|off           switch the phone's GPS
 *   overlay on|off       allow drawing over other apps, or not (screens opened later ask)
 *
 * A first launch asks for a four-digit app password twice (click 1, click 2, ...).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Activity> opened = new ArrayList<>();
    private final List<SimulatedCentral> centrals = new ArrayList<>();
    private int toasts;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.fix(19.4326, -99.1332);
        Host.setUp();
        String password = System.getProperty("password", "123456");
        String[] names = System.getProperty("central", "AM7000BLE").split(",");
        for (int i = 0; i < names.length; i++) {
            SimulatedCentral central = new SimulatedCentral(names[i].trim(), "C0:FF:EE:00:00:0" + (i + 1), password);
            central.comeInRange();
            centrals.add(central);
            System.out.println("central " + central.getName() + " at " + central.getAddress() + ", password " + password);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch != null ? launch : new Intent(app, SplashActivity.class));
        pass(2);
        print();
        String script = System.getProperty("start.script", "");
        if (script.isEmpty()) return;
        for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            for (String step : line.split("\\s*;\\s*")) {
                act(step.split("\\s+", 2)[0], step.contains(" ") ? step.substring(step.indexOf(' ') + 1).trim() : "");
            }
            pass(0.5);
            print();
        }
    }

    private void act(String action, String rest) throws Exception {
        switch (action) {
            case "click": click(rest); break;
            case "type": type(rest.split("\\s+", 2)[0], rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : ""); break;
            case "swipe": swipe(rest); break;
            case "back": back(); break;
            case "launch": open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fennonex.immobilizer")); break;
            case "wait": pass(Double.parseDouble(rest)); break;
            case "trigger": for (SimulatedCentral c : centrals) c.trigger(Integer.parseInt(rest, 16)); break;
            case "refuse": for (SimulatedCentral c : centrals) c.refuse(rest.equals("on")); break;
            case "range": for (SimulatedCentral c : centrals) if (rest.equals("in")) c.comeInRange(); else c.goOutOfRange(); break;
            case "fix": Host.fix(Double.parseDouble(rest.split("\\s+")[0]), Double.parseDouble(rest.split("\\s+")[1])); break;
            case "bluetooth": Host.setBluetooth(rest.equals("on")); break;
            case "gps": Host.setGps(rest.equals("on")); break;
            case "overlay": ShadowSettings.setCanDrawOverlays(rest.equals("on")); break;
            default: System.out.println("   unknown action: " + action);
        }
    }

    /** Time passes on the app's clock and in real time (its java.util.Timer tasks, AsyncTasks). */
    private void pass(double seconds) throws Exception {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(100);
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            Host.runServices();
            follow();
        }
    }

    /** Opens the screens that the app started and closes those that it finished, as Android does. */
    private void follow() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(intent);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) controller.pause();
            // The screen below is restarted without any result that the finished one set with
            // setResult. Android would deliver that result to the screen's onActivityResult before
            // it resumes.
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume().visible();
            controller.stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<?> type = null;
        try {
            type = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // another app's screen
        }
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            System.out.println("   (the system opens: " + intent.getAction() + ")");
        } else if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && !stack.isEmpty()) {
            System.out.println("   (the app comes to the front)");
        } else {
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) below.pause();
            // The screen is built from the intent's component alone. Its flags, such as
            // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP, and the manifest's launch modes
            // are ignored, so a new instance is always pushed. Android would honor them by
            // clearing or reusing screens already on the stack.
            stack.add(Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup());
            opened.add(top());
            if (below != null) below.stop();
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The windows that the user sees, the one in front last: the top screen's, then the others. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        Activity top = top();
        if (top != null) windows.add(top.getWindow().getDecorView());
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Activity owner = owner(root);
            if (root.isShown() && (owner == null || owner == top) && !windows.contains(root)) windows.add(root);
        }
        return windows;
    }

    /** The screen that a window belongs to, or null for one over other apps. */
    private Activity owner(View root) {
        for (Activity activity : opened) {
            if (activity.getWindow().peekDecorView() == root) return activity;
        }
        Context context = root.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void print() {
        Activity top = top();
        System.out.println("== " + (top == null ? "(the app is closed)" : top.getClass().getSimpleName()));
        for (View root : windows()) {
            if (top == null || root != top.getWindow().getDecorView()) System.out.println("  -- window over it:");
            dump(root);
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    /** One line for each visible text (or description), text field, and view with an id that reacts to a tap. */
    private void dump(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText().length() == 0 && textView.getHint() != null ? "hint \"" + textView.getHint() + "\"" : "\"" + textView.getText() + "\"";
            if (textView.getText().length() == 0 && textView.getHint() == null) text = null;
        } else if (view.getContentDescription() != null) {
            text = "\"" + view.getContentDescription() + "\"";
        }
        String id = idName(view);
        if (text != null || (id != null && (view.hasOnClickListeners() || view instanceof EditText))) {
            System.out.println("    " + view.getClass().getSimpleName().replace("AppCompat", "") + (id == null ? "" : " #" + id) + (text == null ? "" : " " + text)
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : "")
                    + (view.isEnabled() ? "" : " (disabled)") + (view.getGlobalVisibleRect(new Rect()) ? "" : " (off screen)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID || (view.getId() & 0xFF000000) == 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The view of that id name or text, in the window in front first. */
    private View find(String target) {
        List<View> windows = windows();
        Collections.reverse(windows);
        for (int pass = 0; pass < 6; pass++) {
            for (View root : windows) {
                View found = find(root, target, pass);
                if (found != null) return found;
            }
        }
        System.out.println("   nothing on the screen shows: " + target);
        return null;
    }

    private View find(View view, String target, int pass) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A text field shows what was typed, not a label: it is found by its id.
        String text = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText().toString().trim() : null;
        // Passes: the id, the whole text, a part of it; each on the screen first, then anywhere.
        boolean matches = pass / 2 == 0 ? target.equals(idName(view))
                : text != null && (pass / 2 == 1 ? text.equalsIgnoreCase(target) : text.toLowerCase().contains(target.toLowerCase()));
        if (matches && (pass % 2 == 1 || view.getGlobalVisibleRect(new Rect()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target, pass);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap: on the nearest tappable view, or on the list row that holds it. */
    private void click(String target) {
        for (View view = find(target); view != null; view = parent(view)) {
            if (view.isClickable() || view.hasOnClickListeners()) {
                if (view.isEnabled()) view.performClick();
                else System.out.println("   (it is greyed: nothing happens)");
                return;
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    private static View parent(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    private void type(String id, String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1);
        View view = find(id);
        if (view instanceof EditText) ((EditText) view).setText(text);
        else if (view != null) System.out.println("   not a text field: " + id);
    }

    /** A finger slides the list row that holds the view from right to left. */
    private void swipe(String target) {
        View row = find(target);
        while (row != null && !(row.getParent() instanceof AdapterView)) row = parent(row);
        if (row == null) return;
        View list = (View) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() * 0.9f, to = list.getWidth() * 0.1f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, from + (to - from) * step / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The back key, to the window in front that takes keys. */
    private void back() {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View front = windows.get(i);
            if ((((WindowManager.LayoutParams) front.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
    }
}
