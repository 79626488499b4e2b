/*
 * Base class for Robolectric tests that drive the app across its activities. Robolectric does not
 * open an activity that another one starts, so the tests do each hop by hand. nextStarted takes
 * the intent from the starter, launch builds the target from it, and returnTo delivers the
 * target's result back to the starter. The main looper only runs when idle is called, and every
 * helper that acts calls idle(0) so posted work is done before the next assertion. Longer idle
 * calls advance the clock for the timeout tests. Shared preferences and the files directory are
 * the app's real storage, so a test seeds them before startMain and reads them back afterwards.
 */
package com.jl.secret_notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Drives the app's activities as Android joins them: by the intents they start and their results. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Application context for this test; it holds the preferences and files directory that
     * MainActivity uses.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Top of the notes tree: folder() and write() seed it, and NotesTest reads the saved notes
     * back from it.
     */
    final File root = app.getFilesDir();
    /**
     * Set by startMain; calling loggedIn again replaces both fields, and later helpers then act
     * only on the newer activity.
     */
    ActivityController<MainActivity> mainController;
    MainActivity main;

    SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Tests use 0 for a pattern, 1 for a PIN and 2 for a password. firstStart true marks setup as
     * done, so MainActivity opens LoginActivity instead of LockActivity. commit writes the values
     * synchronously, so they are stored before MainActivity reads them.
     */
    void storeLock(int type, String code) {
        prefs().edit().putInt("lock_type", type).putString("lock_code", code).putBoolean("firstStart", true).commit();
    }

    /** Starts MainActivity with a stored PIN and passes its login screen. */
    MainActivity loggedIn() {
        storeLock(1, "1234");
        startMain();
        // LoginActivity is never built; only its request and an OK result are handed back, which
        // is enough to get past the login.
        returnTo(mainController, nextStarted(main), Activity.RESULT_OK, new Intent());
        return main;
    }

    void startMain() {
        // setup runs the activity through create, start and resume; idle(0) then runs whatever
        // those steps posted.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle(0);
    }

    static Intent nextStarted(Activity activity) {
        // Each call takes the intent off the queue, so a second call returns null unless another
        // activity was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // A test fails here when the starter opened a different activity than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return controller;
    }

    /** Hands the result of a started activity back, with the stop and restart around it. */
    static void returnTo(ActivityController<? extends Activity> parent, Intent request, int code, Intent data) {
        // This follows Android's order: the parent is stopped while the child is shown, restarted
        // before the result arrives and resumed after it.
        parent.pause().stop().restart();
        // The request must be the intent that the parent started for a result, or Robolectric
        // cannot match the result to it.
        shadowOf(parent.get()).receiveResult(request, code, data);
        parent.resume();
        idle(0);
    }

    static void returnTo(ActivityController<? extends Activity> parent, Intent request, Activity child) {
        // Reads the code and data that the child set before finishing; a child that set nothing
        // yields the default result.
        returnTo(parent, request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void idle(long millis) {
        // Advances Robolectric's clock by millis and runs every task due by then, which is how
        // inactivity timers are made to fire.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    static AlertDialog dialog() {
        // Returns only the most recently shown dialog, so each dialog must be read before another
        // one opens.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Draws the dots in order on a 3 x 3 pattern view. */
    static void draw(Activity activity, int... dots) {
        PatternLockView view = activity.findViewById(R.id.pattern_lock_view);
        for (int i = 0; i < dots.length; i++) {
            // Dots are numbered row by row from 0 to 8. For dot 5 the column is 5 % 3 = 2 and the
            // row is 5 / 3 = 1, giving x = 2.5 * width / 3 and y = 1.5 * height / 3, the centre of
            // that cell.
            float x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3;
            float y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3;
            // The first dot is a down, the later dots are moves, and an up is added at the last
            // dot; a single dot gets a down and an up at the same place.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == dots.length - 1) {
                touch(view, MotionEvent.ACTION_UP, x, y);
            }
        }
        idle(0);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        // Creates any missing parent folders, so a note can be written straight into a folder that
        // does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    ListView list() {
        return main.findViewById(R.id.listView);
    }

    /** The list's rows as MainActivity's adapter shows them. */
    View row(int position) {
        // A null convertView makes the adapter build a new row on each call, so the returned view
        // is not the one on screen, but it has the same texts and buttons.
        return list().getAdapter().getView(position, null, list());
    }

    /** The names of the list's rows, in order. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.noteName)).getText().toString());
        }
        return names;
    }

    void tap(int position) {
        // The position is also passed as the row id.
        list().performItemClick(row(position), position, position);
        idle(0);
    }

    void longPress(int position) {
        // Calls the long-click listener directly, so this throws if MainActivity has not set one.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
        idle(0);
    }

    /** Makes a folder as MainActivity does: named by its creation time, with name.txt and edited.txt. */
    static File folder(File parent, long created, String name) throws Exception {
        // The directory name is the creation time in decimal, and edited.txt starts with that same
        // time.
        File folder = new File(parent, "" + created);
        write(new File(folder, "name.txt"), name);
        write(new File(folder, "edited.txt"), "" + created);
        return folder;
    }

    /**
     * Set by openSettings and used by closeSettings, so the two must be called in that order.
     */
    ActivityController<SettingsFragmentActivity> settings;
    Intent settingsRequest;

    /** Opens settings by MainActivity's settings button and returns the fragment shown. */
    SettingsFragment openSettings() {
        click(main, R.id.btn_settings);
        settingsRequest = nextStarted(main);
        settings = launch(SettingsFragmentActivity.class, settingsRequest);
        // Uses the platform FragmentManager, because SettingsFragmentActivity adds the fragment
        // through it.
        return (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Closes settings and hands their result to MainActivity. */
    void closeSettings() {
        // Back finishes settings first, so the fragment's result is set before closeSettings hands
        // it to MainActivity.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        returnTo(mainController, settingsRequest, settings.get());
    }

    /** Taps a preference's row in the fragment's list. */
    static void clickPreference(SettingsFragment fragment, String key) {
        // android.R.id.list is the ListView in which the preference fragment shows its rows.
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                rows.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        // Fails the test when no row has this key, for example when the key has been renamed.
        throw new AssertionError("no preference " + key);
    }
}
