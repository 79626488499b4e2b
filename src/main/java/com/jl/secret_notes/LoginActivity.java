/*
 * Shows a lock screen in one of three modes (pattern, PIN or password), chosen by the "type"
 * extra, and checks the input against the "code" extra. onCreate shows one layout and calls the
 * matching init method, which finds that mode's views and attaches listeners. Each mode turns its
 * input into a string and compares it with lock_code. A match calls accessGranted, which returns
 * RESULT_OK. Leaving any other way returns the RESULT_CANCELED preset at the end of onCreate.
 */
package com.jl.secret_notes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity {

    private ImageButton btn_delete_input;
    private Button btn_number_0;
    private Button btn_number_1;
    private Button btn_number_2;
    private Button btn_number_3;
    private Button btn_number_4;
    private Button btn_number_5;
    private Button btn_number_6;
    private Button btn_number_7;
    private Button btn_number_8;
    private Button btn_number_9;
    private TextView tv_msg_pin;
    private EditText pin_input;
    private ImageButton btn_pin_finish;
    /**
     * Digits entered on the keypad, in order; this list, not the text in pin_input, is what gets
     * compared. It is created only in init_pin, so it stays null in pattern and password modes.
     */
    List<Integer> pin_code;
    private PatternLockView mPatternLockView;
    private TextView tv_msg_pattern;
    private ScrollView scrollviewPattern;
    private PatternLockViewListener mPatternLockViewListener;
    private TextView tv_msg_password;
    private Button btn_password_finish;
    private EditText password_input;
    /**
     * Expected secret taken from the "code" extra; it stays empty when the extra is absent. All
     * three modes compare their input string with it using equals.
     */
    private String lock_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        LinearLayout layout_pattern = findViewById(R.id.layout_pattern);
        LinearLayout layout_pin = findViewById(R.id.layout_pin);
        LinearLayout layout_password = findViewById(R.id.layout_password);

        // Selects the mode: 0 is pattern, 1 is PIN and 2 is password, with pattern as the default
        // when the extra is missing. Any other value matches none of the branches below, so no
        // init method runs and no input is wired.
        int type = getIntent().getIntExtra("type", 0);

        String code = getIntent().getStringExtra("code");

        if(code != null)
        {
            lock_code = code;
        }

        // The timeout flag only changes which title string the three layouts show; checking the
        // code works the same either way.
        boolean timeout = getIntent().getBooleanExtra("timeout", false);

        TextView loginTitlePassword = findViewById(R.id.loginTitlePassword);
        TextView loginTitlePIN = findViewById(R.id.loginTitlePIN);
        TextView loginTitlePattern = findViewById(R.id.loginTitlePattern);

        if(timeout)
        {
            loginTitlePassword.setText(R.string.login_activity_2);
            loginTitlePIN.setText(R.string.login_activity_2);
            loginTitlePattern.setText(R.string.login_activity_2);
        }
        else
        {
            loginTitlePassword.setText(R.string.login_activity_1);
            loginTitlePIN.setText(R.string.login_activity_1);
            loginTitlePattern.setText(R.string.login_activity_1);
        }

        // Each branch hides the other two layouts and initializes only its own, so the view fields
        // of the other modes stay null.
        if(type == 0)
        {
            layout_pin.setVisibility(View.GONE);
            layout_password.setVisibility(View.GONE);
            layout_pattern.setVisibility(View.VISIBLE);
            init_pattern();
        }
        else if(type == 1)
        {
            layout_pattern.setVisibility(View.GONE);
            layout_password.setVisibility(View.GONE);
            layout_pin.setVisibility(View.VISIBLE);
            init_pin();
        }
        else if(type == 2)
        {
            layout_pattern.setVisibility(View.GONE);
            layout_pin.setVisibility(View.GONE);
            layout_password.setVisibility(View.VISIBLE);
            init_password();
            password_input.requestFocus();
            password_input.requestFocus();
            // Opens the soft keyboard straight away so the focused password field can be typed
            // into without a tap.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }

        // Preset result: unless accessGranted replaces it, the caller receives RESULT_CANCELED,
        // which NotepadActivity treats as a reason to close.
        setResult(Activity.RESULT_CANCELED, new Intent());
    }

    /**
     * Replaces the preset canceled result with RESULT_OK and closes the screen. All three modes
     * call it on a match.
     */
    public void accessGranted()
    {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    public void init_pattern()
    {
        mPatternLockView = findViewById(R.id.pattern_lock_view);
        tv_msg_pattern = findViewById(R.id.tv_msg_pattern);
        scrollviewPattern = findViewById(R.id.scrollViewPattern);
        // Posted so the scroll runs after layout, once the scroll view knows its content height;
        // it then scrolls to the end of the content.
        scrollviewPattern.post(new Runnable() {
            @Override
            public void run() {
                scrollviewPattern.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        // Builds the listener first, because init_pattern_listener only assigns the field that the
        // next line registers.
        init_pattern_listener();
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
        // A grid of three dots per side; onComplete joins the ids of the dots drawn on this grid.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int)ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int)ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int)ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.design_default_color_primary));
        mPatternLockView.setNormalStateColor(ResourceUtils.getColor(this, R.color.colorPrimaryDark));
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.colorAccent));
        mPatternLockView.setWrongStateColor(Color.parseColor("#ff3344"));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
        tv_msg_pattern.setText(R.string.login_activity_4);
    }

    public void init_pattern_listener()
    {
        // Work happens only when the finger lifts. onStarted only blocks scrolling, and onProgress
        // and onCleared are empty.
        mPatternLockViewListener = new PatternLockViewListener() {
            @Override
            public void onStarted() {
                // Keeps the surrounding scroll view from taking the drag as a scroll while a
                // pattern is drawn; onComplete releases it again.
                scrollviewPattern.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {

                scrollviewPattern.requestDisallowInterceptTouchEvent(false);

                // Joins the dot ids in drawing order; for example, dots with ids 0, 4 and 8 give
                // "048", which must equal lock_code exactly.
                String pattern_to_string = "";

                for(int i = 0; i < pattern.size() ; i++)
                {
                    pattern_to_string = pattern_to_string + pattern.get(i).getId();
                }

                if(lock_code.equals(pattern_to_string))
                {
                    // accessGranted sets the result and finishes the activity; the call after it
                    // only sets the view mode.
                    accessGranted();
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                }
                else
                {
                    // On a mismatch only the message, its colour and the wrong-state drawing
                    // change, and the user can draw again.
                    tv_msg_pattern.setText(R.string.login_activity_5);
                    tv_msg_pattern.setTextColor(Color.parseColor("#ff0000"));
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                }
            }

            @Override
            public void onCleared() {

            }
        };
    }

    /**
     * Binds one keypad button to one digit. The parameter is final so the anonymous listener can
     * capture it.
     */
    public void setNumberListeners(Button btn_number, final int number)
    {
        btn_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(number);
            }
        });
    }

    /**
     * Records the digit in pin_code and mirrors it into pin_input by dispatching a key press and
     * release. number must be 0 to 9 because it indexes keys; for example, number 3 sends
     * KEYCODE_3.
     */
    public void addNumber(int number)
    {
        pin_code.add(number);
        int keys[] = {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9};
        pin_input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keys[number], 0));
        pin_input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keys[number], 0));
    }

    public void init_pin()
    {
        btn_number_0 = findViewById(R.id.btn_0);
        btn_number_1 = findViewById(R.id.btn_1);
        btn_number_2 = findViewById(R.id.btn_2);
        btn_number_3 = findViewById(R.id.btn_3);
        btn_number_4 = findViewById(R.id.btn_4);
        btn_number_5 = findViewById(R.id.btn_5);
        btn_number_6 = findViewById(R.id.btn_6);
        btn_number_7 = findViewById(R.id.btn_7);
        btn_number_8 = findViewById(R.id.btn_8);
        btn_number_9 = findViewById(R.id.btn_9);
        btn_delete_input = findViewById(R.id.btn_delete_input);
        btn_pin_finish = findViewById(R.id.btn_pin_finish);
        tv_msg_pin = findViewById(R.id.tv_msg_pin);
        pin_input = findViewById(R.id.pin_input);

        setNumberListeners(btn_number_0, 0);
        setNumberListeners(btn_number_1, 1);
        setNumberListeners(btn_number_2, 2);
        setNumberListeners(btn_number_3, 3);
        setNumberListeners(btn_number_4, 4);
        setNumberListeners(btn_number_5, 5);
        setNumberListeners(btn_number_6, 6);
        setNumberListeners(btn_number_7, 7);
        setNumberListeners(btn_number_8, 8);
        setNumberListeners(btn_number_9, 9);

        // Removes one character from the display and the last digit from pin_code, so the two stay
        // in step. On an empty list only the key events are sent.
        btn_delete_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin_input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                pin_input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
                int size = pin_code.size();
                if(size > 0)
                {
                    pin_code.remove(size - 1);
                }
            }
        });

        btn_pin_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the PIN string from the digits; for example, [0, 2, 1] becomes "021".
                // Leading zeros are kept because the digits are concatenated, not added up.
                String pin_to_string = "";

                for(int i = 0; i < pin_code.size() ; i++)
                {
                    pin_to_string = pin_to_string + pin_code.get(i).toString();
                }

                if(lock_code.equals(pin_to_string))
                {
                    accessGranted();
                }
                else
                {
                    // A wrong PIN clears both the display and the digit list, so the next attempt
                    // starts empty.
                    tv_msg_pin.setText(R.string.login_activity_7);
                    pin_input.setText("");
                    pin_code.clear();
                    tv_msg_pin.setTextColor(Color.parseColor("#ff0000"));
                }
            }
        });

        ImageButtonTouchListener imbListener = new ImageButtonTouchListener(true);
        btn_pin_finish.setOnTouchListener(imbListener);

        // Created after the listeners are attached; that works because they read it only when
        // clicked, which happens after this method returns.
        pin_code = new ArrayList<>();
        pin_input.setText("");
        pin_input.setEnabled(true);
        // The field cannot take focus, so the system keyboard does not open for it and digits come
        // from the on-screen buttons.
        pin_input.setFocusable(false);
        pin_input.setFocusableInTouchMode(false);
        tv_msg_pin.setText(R.string.login_activity_6);
    }

    public void init_password()
    {
        tv_msg_password = findViewById(R.id.tv_msg_password);
        password_input = findViewById(R.id.password_input);
        btn_password_finish = findViewById(R.id.btn_password_finish);

        btn_password_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Compares the whole typed text exactly: case-sensitive and without trimming
                // spaces.
                if(lock_code.equals(password_input.getText().toString()))
                {
                    accessGranted();
                }
                else
                {
                    tv_msg_password.setText(R.string.login_activity_9);
                    tv_msg_password.setTextColor(Color.parseColor("#ff0000"));
                    // A wrong password empties the field so it can be typed again.
                    password_input.setText("");
                }
            }
        });

        tv_msg_password.setText(R.string.login_activity_8);
    }

    /**
     * Only delegates to the superclass; no views are rebuilt or reinitialized here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
