/*
 * Drives the app under Robolectric the way a user would, so tests can check what each screen
 * shows. launch checks that the launcher intent resolves to Main and clears library state kept per
 * process. It then builds Main and keeps its controller in lastMain. The click helpers act on the
 * latest dialog, on menus or on list rows, then idle the main looper so posted work runs before a
 * test asserts. Screens an activity starts are taken from its shadow and built with follow. View
 * lookups search the tree depth-first.
 */
package com.norlarix.simplelist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.snackbar.Snackbar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Drives the app the way a user does: launcher start, taps, menus, dialogs and the screens started. */
final class AppDriver {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppDriver() {
    }

    /**
     * The Robolectric application context, used by the tests for the database helper, preferences
     * and the cache folder.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the launcher starts, as the launcher resolves it from the manifest. */
    static ActivityController<Main> lastMain;

    /**
     * A null extra starts Main with the launcher intent itself. A non-null one, such as a VIEW
     * intent carrying a file, replaces it. The controller is also kept in lastMain so a test can
     * drive Main's lifecycle later.
     */
    static ActivityController<Main> launch(Intent extra) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one activity must answer the launcher intent, and it must be Main. No match, or
        // two matches, fails the test.
        if (found.size() != 1 || !found.get(0).activityInfo.name.equals(Main.class.getName())) {
            throw new AssertionError("the launcher does not start Main: " + found);
        }
        // The reset runs before Main is built, so state left by an earlier test cannot reach this
        // onCreate.
        resetProcessState();
        Intent intent = extra != null ? extra : launcher;
        // setup() takes the activity through create, start, resume and visible, so its first
        // screen and first dialog already exist on return.
        lastMain = Robolectric.buildActivity(Main.class, intent).setup();
        return lastMain;
    }

    /**
     * Robolectric runs every test in one process, but the app's libraries keep state per process: the
     * snackbar queue (a snackbar left by an earlier test blocks this one's), FileProvider's roots (each
     * test has its own data folder) and AppCompat's live activities (a night-mode change recreates them all).
     */
    private static void resetProcessState() {
        // The state is reached by reflection. A renamed library field surfaces as
        // ReflectiveOperationException and is rethrown below.
        try {
            Object snackbars = staticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
            // A null manager means there is no snackbar to drop.
            if (snackbars != null) {
                // Clearing both the current and the waiting slot drops a snackbar on screen and
                // one queued behind it.
                for (String name : new String[]{"currentSnackbar", "nextSnackbar"}) {
                    java.lang.reflect.Field field = snackbars.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(snackbars, null);
                }
            }
            SnackbarKeeper.kept.clear();
            ((java.util.Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache")).clear();
            ((java.util.Collection<?>) staticField(androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates")).clear();
        } catch (ReflectiveOperationException e) {
            // Turns the checked exception into a test failure so a missing field stops the run at
            // once.
            throw new AssertionError(e);
        }
        // A night mode set by an earlier test would otherwise carry over to this one.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /**
     * Reads a private static field. Passing null as the instance works only because the field is
     * static.
     */
    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Starts Main past the first-run dialog. */
    static Main startMain() {
        // launch(null) shows the first-run dialog, and its negative button dismisses it. Tests
        // that preset isFirstRun to false call launch directly instead.
        Main main = launch(null).get();
        button(AlertDialog.BUTTON_NEGATIVE);
        return main;
    }

    /**
     * The latest dialog of any test in this process. The cast fails if it is not an
     * android.app.AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * which is one of AlertDialog's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. idle()
     * then runs whatever the click posted.
     */
    static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Types into the dialog's own EditText view and presses the given button. */
    static void answer(String text, int which) {
        // Takes the first EditText found depth-first in the dialog's window, so it fits dialogs
        // with a single text field.
        android.widget.EditText field = findOf(dialog().getWindow().getDecorView(), android.widget.EditText.class);
        field.setText(text);
        button(which);
    }

    static void pickItem(int index) {
        // For dialogs that show a plain item list, such as the multi-action and sort choices.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static void tap(ListView list, int position) {
        // position serves as both position and id. getChildAt counts laid-out children only, so a
        // row that is not laid out yields a null view.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly instead of simulating a press. A list with no long-click
        // listener fails with a NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    static Intent nextStarted(Activity activity) {
        // Each call takes the next started intent off the shadow's queue, so a second call returns
        // a later intent, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> follow(Class<T> type, Intent intent) {
        // Builds the started screen with the intent that started it. The caller must pass a
        // non-null intent.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Lets queued snackbars show in turn until one with the expected text does; returns the text shown. */
    static String snackbar(Activity activity, String expected) {
        // Runs at most 100 rounds of 100 ms of looper time, 10 seconds in all. It returns the last
        // text seen, possibly null, so a failing equality check shows what was on screen.
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        String shown = null;
        for (int i = 0; i < 100; i++) {
            TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            shown = text == null ? null : text.getText().toString();
            if (expected.equals(shown)) break;
            looper.idleFor(java.time.Duration.ofMillis(100));
        }
        return shown;
    }

    static <V extends View> V findOf(View root, Class<V> type) {
        // A null result casts to null, so callers get null when nothing matches.
        return type.cast(find(root, type::isInstance));
    }

    static View withText(View root, String text) {
        // Matches the whole text exactly, not a part of it.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Pre-order search: the root is tested before its children, and the first match wins.
     */
    private static View find(View root, java.util.function.Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        // Runs the main-looper tasks that are due now. Unlike snackbar() it does not advance the
        // clock.
        ShadowLooper.idleMainLooper();
    }
}
