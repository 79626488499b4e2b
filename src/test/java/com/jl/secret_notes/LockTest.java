/*
 * Tests the lock set up on first start, the login with a stored lock, the inactivity timeouts and
 * changing the lock in settings. With empty preferences MainActivity starts LockActivity, where a
 * pattern, PIN or password has to be entered twice. The tests then check lock_type, lock_code and
 * firstStart in the preferences. With a stored lock MainActivity starts LoginActivity: a wrong
 * entry shows a red message, the right one returns RESULT_OK, and backing out closes the app. The
 * timeout tests advance the clock with idle and expect MainActivity or the editor to start a
 * login.
 */
package com.jl.secret_notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

public class LockTest extends AppTest {

    /**
     * The request of the activity most recently opened by firstStart or login; returnTo needs it
     * to deliver that activity's result.
     */
    private Intent request;

    /** Starts MainActivity on a fresh install and opens the LockActivity it starts. */
    private LockActivity firstStart() {
        // No lock is stored yet, so MainActivity starts LockActivity rather than LoginActivity.
        startMain();
        request = nextStarted(main);
        return launch(LockActivity.class, request).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void patternIsSetTwiceAndStored() {
        LockActivity lock = firstStart();
        click(lock, R.id.btn_pattern);
        // First drawing of 0, 4, 8, 5: the diagonal from the top left, then the middle of the
        // right column.
        draw(lock, 0, 4, 8, 5);
        assertEquals(lock.getString(R.string.lock_activity_9), text(lock, R.id.tv_msg));
        click(lock, R.id.button2);
        draw(lock, 0, 4, 8, 5);
        // The repeated drawing matches the first one, so the confirm button is enabled.
        assertTrue(lock.findViewById(R.id.button2).isEnabled());
        click(lock, R.id.button2);
        assertTrue(lock.isFinishing());

        returnTo(mainController, request, lock);
        assertEquals(0, prefs().getInt("lock_type", -1));
        // The code is the dot numbers as digits in the order drawn: 0, 4, 8, 5 gives "0485".
        assertEquals("0485", prefs().getString("lock_code", null));
        assertTrue(prefs().getBoolean("firstStart", false));
        assertFalse(main.isFinishing());
    }

    @Test
    public void shortOrDifferentPatternIsRefused() {
        LockActivity lock = firstStart();
        click(lock, R.id.btn_pattern);
        // Three dots are refused and the next button stays hidden; the four dots drawn next are
        // accepted.
        draw(lock, 0, 1, 2);
        assertEquals(lock.getString(R.string.lock_activity_8), text(lock, R.id.tv_msg));
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.button2).getVisibility());
        draw(lock, 0, 1, 2, 5);
        click(lock, R.id.button2);
        // This drawing differs from the first one only in its last dot (4 instead of 5), which is
        // enough to show the mismatch message and disable the button.
        draw(lock, 0, 1, 2, 4);
        assertEquals(lock.getString(R.string.lock_activity_15), text(lock, R.id.tv_msg));
        assertFalse(lock.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void pinIsSetTwiceAndStored() {
        LockActivity lock = firstStart();
        click(lock, R.id.btn_pin);
        int[] digits = {R.id.btn_1, R.id.btn_2, R.id.btn_3};
        for (int id : digits) {
            click(lock, id);
        }
        // With three digits entered the next button stays hidden; it appears only at the fourth
        // digit.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.buttonPin2).getVisibility());
        click(lock, R.id.btn_9);
        // Delete removes the 9, leaving 1, 2, 3, so the button is hidden again.
        click(lock, R.id.btn_delete_input);
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.buttonPin2).getVisibility());
        click(lock, R.id.btn_4);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.buttonPin2).getVisibility());
        click(lock, R.id.buttonPin2);
        // 1235 does not match 1234, and the mismatch message is shown.
        for (int id : new int[] {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_5}) {
            click(lock, id);
        }
        click(lock, R.id.buttonPin2);
        assertEquals(lock.getString(R.string.lock_activity_23), text(lock, R.id.tv_msg_pin));
        // The entry is kept after the mismatch: delete removes the 5 and the 4 turns it into the
        // matching 1234.
        click(lock, R.id.btn_delete_input);
        click(lock, R.id.btn_4);
        click(lock, R.id.buttonPin2);

        returnTo(mainController, request, lock);
        assertEquals(1, prefs().getInt("lock_type", -1));
        assertEquals("1234", prefs().getString("lock_code", null));
    }

    @Test
    public void passwordIsSetTwiceAndStored() {
        LockActivity lock = firstStart();
        click(lock, R.id.btn_password);
        EditText input = lock.findViewById(R.id.password_input);
        input.setText("abc");
        // Three characters keep the button hidden; four characters show it.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.buttonPassword2).getVisibility());
        input.setText("abcd");
        click(lock, R.id.buttonPassword2);
        // A second entry that differs is refused; only the repeated "abcd" is stored.
        input.setText("abce");
        click(lock, R.id.buttonPassword2);
        assertEquals(lock.getString(R.string.lock_activity_31), text(lock, R.id.tv_msg_password));
        input.setText("abcd");
        click(lock, R.id.buttonPassword2);

        returnTo(mainController, request, lock);
        assertEquals(2, prefs().getInt("lock_type", -1));
        assertEquals("abcd", prefs().getString("lock_code", null));
    }

    @Test
    public void cancellingTheLockClosesTheApp() {
        LockActivity lock = firstStart();
        click(lock, R.id.btn_pin);
        // Cancelling the setup finishes MainActivity and leaves firstStart false, so the next
        // start asks for a lock again.
        click(lock, R.id.buttonPin1);
        returnTo(mainController, request, lock);
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean("firstStart", false));
    }

    /** Starts MainActivity with a stored lock and opens the LoginActivity it starts. */
    private LoginActivity login(int type, String code) {
        storeLock(type, code);
        startMain();
        request = nextStarted(main);
        return launch(LoginActivity.class, request).get();
    }

    @Test
    public void rightPatternLetsInAndWrongOneShowsError() {
        LoginActivity login = login(0, "0485");
        // Three dots do not match the four stored ones, so the login stays open with a red
        // message.
        draw(login, 0, 4, 8);
        assertEquals(login.getString(R.string.login_activity_5), text(login, R.id.tv_msg_pattern));
        assertEquals(Color.RED, ((TextView) login.findViewById(R.id.tv_msg_pattern)).getCurrentTextColor());
        assertFalse(login.isFinishing());
        draw(login, 0, 4, 8, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        returnTo(mainController, request, login);
        assertFalse(main.isFinishing());
    }

    @Test
    public void rightPinLetsInAndWrongOneShowsError() {
        LoginActivity login = login(1, "2580");
        // 2581 is wrong; the retyped entry with the 1 deleted and a 0 added gives the stored 2580.
        for (int id : new int[] {R.id.btn_2, R.id.btn_5, R.id.btn_8, R.id.btn_1, R.id.btn_pin_finish}) {
            click(login, id);
        }
        assertEquals(login.getString(R.string.login_activity_7), text(login, R.id.tv_msg_pin));
        assertEquals(Color.RED, ((TextView) login.findViewById(R.id.tv_msg_pin)).getCurrentTextColor());
        for (int id : new int[] {R.id.btn_2, R.id.btn_5, R.id.btn_8, R.id.btn_1, R.id.btn_delete_input, R.id.btn_0, R.id.btn_pin_finish}) {
            click(login, id);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void rightPasswordLetsInAndWrongOneShowsError() {
        LoginActivity login = login(2, "secret");
        EditText input = login.findViewById(R.id.password_input);
        input.setText("secrets");
        click(login, R.id.btn_password_finish);
        assertEquals(login.getString(R.string.login_activity_9), text(login, R.id.tv_msg_password));
        // A wrong password also clears the input field.
        assertEquals("", input.getText().toString());
        input.setText("secret");
        click(login, R.id.btn_password_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void leavingTheLoginClosesTheApp() {
        LoginActivity login = login(2, "secret");
        login.onBackPressed();
        returnTo(mainController, request, login);
        assertTrue(main.isFinishing());
        // Backing out of the login kills the app's process as well as finishing MainActivity.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static void assertTimeoutLogin(Activity activity) {
        Intent intent = nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = launch(LoginActivity.class, intent).get();
        // A login after a timeout uses this title; loggedIn stored a PIN, so the PIN screen's
        // title is checked.
        assertEquals(login.getString(R.string.login_activity_2), text(login, R.id.loginTitlePIN));
    }

    @Test
    public void idleMainScreenLocksAndDialogTouchRestartsTimer() {
        loggedIn();
        // 100 seconds pass without a timeout; opening the sort dialog then shows a dialog whose
        // touches must count as use.
        idle(100_000);
        click(main, R.id.btn_sort);
        View dialogView = dialog().getWindow().getDecorView();
        touch(dialogView, MotionEvent.ACTION_DOWN, 1, 1);
        touch(dialogView, MotionEvent.ACTION_UP, 1, 1);
        // 100 seconds after the touch there is still no login, so the touch restarted the timer.
        idle(100_000);
        assertEquals(null, nextStarted(main));
        // 121 seconds after the touch a login has been started, so the timeout lies between 100
        // and 121 seconds.
        idle(21_000);
        assertTimeoutLogin(main);
    }

    /** Instrumenting the app's classes lets Robolectric's clock stand in for System.currentTimeMillis. */
    @Test
    @Config(instrumentedPackages = "com.jl.secret_notes")
    public void returnAfterLongerPauseLocks() {
        loggedIn();
        mainController.pause();
        // A pause of 60 seconds is short enough, and resuming starts nothing.
        idle(60_000);
        mainController.resume();
        assertEquals(null, nextStarted(main));
        mainController.pause();
        // After a pause of 121 seconds, resuming starts the timeout login.
        idle(121_000);
        mainController.resume();
        assertTimeoutLogin(main);
    }

    @Test
    public void idleEditorLocksAndLeavingItsLoginClosesTheApp() {
        loggedIn();
        click(main, R.id.btn_new_note);
        Intent editorRequest = nextStarted(main);
        ActivityController<NotepadActivity> editor = launch(NotepadActivity.class, editorRequest);
        // 121 seconds of idle time in the editor make the editor start a login marked with the
        // timeout extra.
        idle(121_000);
        Intent loginRequest = nextStarted(editor.get());
        assertTrue(loginRequest.getBooleanExtra("timeout", false));
        // A cancelled login finishes the editor, and the editor's result then finishes
        // MainActivity.
        returnTo(editor, loginRequest, Activity.RESULT_CANCELED, new Intent());
        assertTrue(editor.get().isFinishing());
        returnTo(mainController, editorRequest, editor.get());
        assertTrue(main.isFinishing());
    }

    @Test
    public void lastLockAfterChoiceLocksAfterThirtyMinutes() {
        // Value 8 is the last lock-after choice. 29 minutes pass without a lock, and 29 minutes
        // plus 61 seconds (just past 30 minutes) bring the login.
        prefs().edit().putInt(SettingsFragment.LOCK_AFTER, 8).commit();
        loggedIn();
        idle(29 * 60_000);
        assertEquals(null, nextStarted(main));
        idle(61_000);
        assertTimeoutLogin(main);
    }

    @Test
    public void settingsChangeTheLock() {
        loggedIn();
        SettingsFragment fragment = openSettings();
        // Changing the lock first asks for the current PIN 1234 in a LoginActivity, and only then
        // opens LockActivity for the new lock.
        clickPreference(fragment, "updatePassword");

        Intent confirmRequest = nextStarted(settings.get());
        LoginActivity confirm = launch(LoginActivity.class, confirmRequest).get();
        for (int id : new int[] {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_pin_finish}) {
            click(confirm, id);
        }
        returnTo(settings, confirmRequest, confirm);

        Intent lockRequest = nextStarted(settings.get());
        LockActivity lock = launch(LockActivity.class, lockRequest).get();
        click(lock, R.id.btn_password);
        EditText input = lock.findViewById(R.id.password_input);
        input.setText("open sesame");
        click(lock, R.id.buttonPassword2);
        input.setText("open sesame");
        click(lock, R.id.buttonPassword2);
        returnTo(settings, lockRequest, lock);
        // The preference summary changes once the new lock has been returned.
        assertEquals(lock.getString(R.string.settings_activity_28), fragment.findPreference("updatePassword").getSummary());

        closeSettings();
        // A newly built MainActivity starts a login whose extras carry the new lock type and code,
        // so the change was written to the preferences.
        Intent next = nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(2, next.getIntExtra("type", -1));
        assertEquals("open sesame", next.getStringExtra("code"));
    }
}
