/*
 * Runs a two-step setup for a pattern, PIN or password lock and hands the confirmed code back to
 * the calling activity. The chooser's three buttons each hide the chooser, show one entry layout
 * and call that mode's init method, which finds its views and wires their listeners. The three
 * modes share the fields first, firstCorrect and code1. The field first marks the initial entry
 * step, and code1 keeps that entry so the confirmation can be compared against it. The result is
 * RESULT_CANCELED from onCreate onward and becomes RESULT_OK, with "type" and "code" extras, only
 * through successfullySet.
 */
package com.jl.secret_notes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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

public class LockActivity extends Activity {

    private PatternLockView mPatternLockView;
    private PatternLockViewListener mPatternLockViewListener;
    private Button btn1, btn2;

    /**
     * True while the user makes the first entry and false while confirming it. Each init method
     * sets it back to true, so the mode chosen last owns it.
     */
    boolean first = true;
    /**
     * Only pattern mode writes this flag, setting it once a first pattern passes the length check.
     * The two pattern buttons read it together with first to tell "pattern accepted, not yet
     * confirmed" apart from the other states.
     */
    boolean firstCorrect = false;
    /**
     * Tracks the password field's current text through the text watcher, so the confirm button
     * reads it without querying the view.
     */
    String password;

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

    private Button buttonPin1;
    private Button buttonPin2;
    private TextView msg, msg_pin;
    private EditText pin_input;

    private EditText password_input;
    private Button buttonPassword1;
    private Button buttonPassword2;
    private TextView msg_password;

    /**
     * Digits from the on-screen keypad, in the order they were pressed. It is created in init_pin,
     * so addNumber and the delete handler rely on that method having run.
     */
    List<Integer> pin_code;
    private ScrollView scrollviewPattern;

    /**
     * Holds the first entry as a string, and the confirmation must equal it exactly. A pattern is
     * stored as its joined dot ids, a PIN as its joined digits, and a password as the raw text.
     * The same value is returned as the "code" extra.
     */
    String code1 = "";

    int lock_type = -1; // 0 - pattern, 1 - pin, 2 - password

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_layout);

        Button buttonPattern = findViewById(R.id.btn_pattern);
        Button buttonPin = findViewById(R.id.btn_pin);
        Button buttonPassword = findViewById(R.id.btn_password);
        final LinearLayout layout_select = findViewById(R.id.layout_select);
        final LinearLayout layout_password = findViewById(R.id.layout_password);
        final LinearLayout layout_pin = findViewById(R.id.layout_pin);
        final LinearLayout layout_pattern = findViewById(R.id.layout_pattern);


        // Each mode's init runs only when its button is pressed, so only one mode's views get
        // listeners.
        buttonPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_select.setVisibility(View.GONE);
                layout_pattern.setVisibility(View.VISIBLE);

                init_pattern();
            }
        });
        buttonPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_select.setVisibility(View.GONE);
                layout_pin.setVisibility(View.VISIBLE);

                init_pin();
            }
        });
        buttonPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_select.setVisibility(View.GONE);
                layout_password.setVisibility(View.VISIBLE);

                init_password();
            }
        });

        // With this default result, every finish() call that doesn't go through successfullySet
        // reports cancellation, including the back buttons in all three modes.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
    }

    /**
     * The three modes pass 0 for a pattern, 1 for a PIN and 2 for a password. Each calls this only
     * after the second entry has matched code1.
     */
    public void successfullySet(int type) {
        Intent intent = new Intent();
        intent.putExtra("type",type);
        intent.putExtra("code",code1);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void init_pattern_listener() {
        mPatternLockViewListener = new PatternLockViewListener() {
            @Override
            public void onStarted() {
                // Keep the scroll view from stealing the drawing gesture
                scrollviewPattern.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // Hands touch interception back to the scroll view now that drawing has ended.
                scrollviewPattern.requestDisallowInterceptTouchEvent(false);
                // The length check below counts characters of the joined ids, not list items. For
                // example, dots with ids 0, 1, 2 and 5 give "0125", which has length 4 and is
                // accepted.
                String pattern_to_string = "";
                for (int i=0; i < pattern.size(); i++){
                    pattern_to_string += pattern.get(i).getId();
                }
                // First step: a pattern that is too short is marked wrong, and input stays open so
                // the user can redraw. An accepted pattern is stored in code1, and input is
                // locked. The buttons are relabelled so that btn1 discards the pattern and btn2
                // moves on to confirmation.
                if (first){
                    if (pattern_to_string.length() < 4) {
                        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                        msg.setText(R.string.lock_activity_8);
                    } else {
                        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                        mPatternLockView.setInputEnabled(false);
                        msg.setText(R.string.lock_activity_9);
                        btn1.setText(R.string.lock_activity_10);
                        btn2.setText(R.string.lock_activity_11);
                        firstCorrect = true;
                        code1 = pattern_to_string;
                        btn2.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Confirm step: on a match, btn2 is enabled (it now calls successfullySet(0))
                    // and input is locked. On a mismatch, btn2 is disabled and input stays open
                    // for another try.
                    if (code1.equals(pattern_to_string)) {
                        btn2.setEnabled(true);
                        msg.setText(R.string.lock_activity_14);
                        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                        mPatternLockView.setInputEnabled(false);
                    } else {
                        btn2.setEnabled(false);
                        msg.setText(R.string.lock_activity_15);
                        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    }
                }
            }

            @Override
            public void onCleared() {
            }
        };
    }

    public void init_pattern() {
        // This must be assigned before drawing starts, because onStarted and onComplete both use
        // it.
        scrollviewPattern = findViewById(R.id.scrollViewPattern);
        init_pattern_listener();
        mPatternLockView = findViewById(R.id.pattern_lock_view);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
        // Sets a 3x3 grid of dots.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setNormalStateColor(ResourceUtils.getColor(this, R.color.colorPrimaryDark));
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.colorAccent));
        mPatternLockView.setWrongStateColor(Color.parseColor("#ff3344"));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
        // Restarts at the first step each time pattern mode is opened.
        first = true;
        btn1 = findViewById(R.id.button1);
        btn2 = findViewById(R.id.button2);
        msg = findViewById(R.id.tv_msg);
        btn1.setText(R.string.lock_activity_7);
        btn2.setVisibility(View.INVISIBLE);
        msg.setText(R.string.lock_activity_6);
        // After an accepted first pattern, btn1 clears it and returns to drawing, hiding btn2
        // again. In any other state it closes the activity with the canceled result.
        btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (first && firstCorrect) {
                        mPatternLockView.clearPattern();
                        msg.setText(R.string.lock_activity_6);
                        mPatternLockView.setInputEnabled(true);
                        btn1.setText(R.string.lock_activity_7);
                        firstCorrect = false;
                        btn2.setVisibility(View.INVISIBLE);
                    } else {
                        finish();
                    }
                }
            }
        );
        // After an accepted first pattern, btn2 switches to the confirm step and stays disabled
        // until onComplete sees a matching pattern. In the confirm step the next branch runs and
        // finishes with type 0.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (first && firstCorrect) {
                    first = false;
                    btn1.setText(R.string.lock_activity_7);
                    btn2.setText(R.string.lock_activity_12);
                    btn2.setEnabled(false);
                    msg.setText(R.string.lock_activity_13);

                    mPatternLockView.clearPattern();
                    mPatternLockView.setInputEnabled(true);
                } else {
                    successfullySet(0);
                }
            }
        });
    }

    /**
     * Passes the digit as a final parameter so each button's click handler captures its own value.
     */
    public void setNumberListeners(Button button, final int number) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(number);
            }
        });
    }

    /**
     * Records the digit and echoes it into pin_input as a simulated key press, because the field
     * is made non-focusable in init_pin. The continue button appears once four or more digits are
     * present, and the hint text changes only in the first step.
     */
    public void addNumber(int number) {
        pin_code.add(number);
        // The array index equals the digit, so number 7 selects KEYCODE_7. A value outside 0 to 9
        // would throw ArrayIndexOutOfBoundsException.
        int[] int_keys = new int[]{KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9};
        // A down and up pair is sent so the EditText handles a complete key press and inserts the
        // character.
        pin_input.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, int_keys[number], 0));
        pin_input.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, int_keys[number], 0));
        if (pin_code.size() >= 4) {
            buttonPin2.setVisibility(View.VISIBLE);
            if (first)
                msg_pin.setText(R.string.lock_activity_20);
        }
    }

    public void init_pin() {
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
        buttonPin1 = findViewById(R.id.buttonPin1);
        buttonPin2 = findViewById(R.id.buttonPin2);
        msg_pin = findViewById(R.id.tv_msg_pin);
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
        // Deletes one character from the field and then one digit from the list, keeping the two
        // in step.
        btn_delete_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin_input.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                pin_input.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));

                // The size is read before removal. With 4 digits, deleting leaves 3, which is
                // below the minimum, so the button is hidden. With 5, deleting leaves 4 and the
                // button stays visible. During confirmation the button is never hidden here.
                int pin_code_size = pin_code.size();
                if (pin_code_size <= 4) {
                    if (first) {
                        buttonPin2.setVisibility(View.INVISIBLE);
                        msg_pin.setText(R.string.lock_activity_17);
                    }
                }
                // Deleting with an empty list only sends the key events and removes nothing.
                if (pin_code_size > 0) {
                    pin_code.remove(pin_code_size - 1);
                }
            }
        });
        buttonPin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // First step: joins the digits, so [1, 2, 3, 4] becomes "1234", stores the result in
        // code1, then clears both the list and the field for confirmation. Confirm step: joins
        // again and compares with code1. On a mismatch, the digits stay so the user can delete
        // them and retry.
        buttonPin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (first) {
                    first = false;
                    msg_pin.setText(R.string.lock_activity_21);
                    String pin_to_string = "";
                    for (int i = 0; i < pin_code.size(); i++) {
                        pin_to_string = pin_to_string + pin_code.get(i).toString();
                    }
                    code1 = pin_to_string;
                    pin_code.clear();
                    buttonPin2.setText(R.string.lock_activity_22);
                    pin_input.setText("");
                } else {
                    String pin_to_string = "";
                    for (int i = 0; i < pin_code.size(); i++) {
                        pin_to_string = pin_to_string + pin_code.get(i).toString();
                    }
                    if (code1.equals(pin_to_string)) {
                        successfullySet(1);
                    } else {
                        msg_pin.setText(R.string.lock_activity_23);
                    }
                }
            }
        });

        // Created after the listeners are attached. That is safe because the listeners fire only
        // on later clicks, which see this list.
        pin_code = new ArrayList<>();
        first = true;
        buttonPin1.setText(R.string.lock_activity_18);
        buttonPin2.setText(R.string.lock_activity_19);
        buttonPin2.setVisibility(View.INVISIBLE);
        msg_pin.setText(R.string.lock_activity_17);
        pin_input.setText("");
        pin_input.setEnabled(true);
        // With focus disabled, no soft keyboard opens, and digits reach the field only through the
        // dispatched key events.
        pin_input.setFocusable(false);
        pin_input.setFocusableInTouchMode(false);
    }

    public void init_password() {
        msg_password = findViewById(R.id.tv_msg_password);
        password_input = findViewById(R.id.password_input);
        buttonPassword1 = findViewById(R.id.buttonPassword1);
        buttonPassword2 = findViewById(R.id.buttonPassword2);

        buttonPassword1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This button is shown only once the text reaches four characters, so the first entry
        // stored in code1 has at least four characters. Clearing the field afterwards fires the
        // watcher, which keeps password at "" as well.
        buttonPassword2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (first) {
                    first = false;
                    msg_password.setText(R.string.lock_activity_29);
                    code1 = password;
                    password = "";
                    buttonPassword2.setText(R.string.lock_activity_30);
                    password_input.setText("");
                }
                else {
                    // Compares the exact text, including case and spaces, with the first entry.
                    if (code1.equals(password)){
                        successfullySet(2);
                    } else {
                        msg_password.setText(R.string.lock_activity_31);
                    }
                }
            }
        });
        password_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updated on every change, including programmatic setText calls, so it always
                // mirrors the field.
                password = s.toString();
                // In the confirm step the button is never hidden here, so an entry shorter than
                // four characters can still be submitted and compared.
                if (s.length() >= 4) {
                    buttonPassword2.setVisibility(View.VISIBLE);
                    if (first)
                        msg_password.setText(R.string.lock_activity_28);
                } else {
                    if (first) {
                        buttonPassword2.setVisibility(View.INVISIBLE);
                        msg_password.setText(R.string.lock_activity_25);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // State is reset after the listeners are attached. The setText("") below therefore also
        // runs the watcher with first set to true, leaving the button hidden and the first-step
        // hint showing.
        first = true;
        password = "";
        buttonPassword1.setText(R.string.lock_activity_26);
        buttonPassword2.setText(R.string.lock_activity_27);
        buttonPassword2.setVisibility(View.INVISIBLE);
        msg_password.setText(R.string.lock_activity_25);
        password_input.setText("");
        password_input.setEnabled(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
