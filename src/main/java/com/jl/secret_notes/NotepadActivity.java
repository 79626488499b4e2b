/*
 * Edits one note stored as a text file, loading it in onCreate and saving it in onPause. Each save
 * renames the file to "created,modified.txt" and writes the current time into edited.txt in every
 * directory from currentPath up to, but not including, rootDir. A CountDownTimer is restarted on
 * edits and user interaction; when it runs out, or when the app comes back after a longer pause,
 * LoginActivity is launched. A canceled login finishes this activity with close_app set to true in
 * its result.
 */
package com.jl.secret_notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class NotepadActivity extends AppCompatActivity {

    private NoteEditText editText_note;
    /**
     * For a new note this names the directory the file is created in; after the first save it
     * names the note file itself.
     */
    private String path = "";
    private String currentPath = "";
    private String rootDir = "";
    private boolean new_file = false;
    private boolean was_new_file = false;
    /**
     * Text as loaded. saveFile uses it to skip unchanged saves, and the discard menu item rewrites
     * it.
     */
    private String text_before = "";
    /**
     * Creation timestamp kept as the first part of the file name across renames.
     */
    private long created = 0;
    private int font_size = 30;
    /**
     * Index into SettingsFragment.timerValues; getInterval turns it into the timer length in
     * milliseconds.
     */
    private int lock_after = 2;
    private CountDownTimer timer;
    static final int LAUNCH_LOGIN_ACTIVITY = 2;
    /**
     * Prevents a second login screen from being launched while one is already open.
     */
    private boolean loginOpen = false;
    private SharedPreferences sharedPreferences;
    /**
     * Set by the delete and discard menu items so onPause does not save the editor text over their
     * result.
     */
    private boolean dontSave = false;
    /**
     * Marks that this activity launched the login itself, so the next resume does not count that
     * pause as inactivity.
     */
    private boolean activityStarted = false;
    /**
     * Starts at the maximum value so an elapsed-time check made before any pause comes out
     * negative.
     */
    private long pauseTime = Long.MAX_VALUE;
    private boolean firstResume = true;
    private boolean close_app = false;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                break;
            // Item 0 deletes the note and still updates the directory dates; a note that was never
            // saved has no file to delete.
            case 0:
                dontSave = true;
                if(!new_file)
                {
                    File file = new File(path);
                    file.delete();
                    updateDatesOnCurrentPath();
                }
                finish();
                break;
            // Item 1 just closes; the text is saved by onPause.
            case 1:
                finish();
                break;
            // Item 2 discards edits by writing the loaded text back (under a new modified time)
            // and then blocking the save in onPause.
            case 2:
                if(!new_file)
                {
                    saveFile(text_before, false);
                }
                dontSave = true;
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.notepad_activity_2);
        menu.add(0, 2, 0, R.string.notepad_activity_3);
        menu.add(0, 0, 0, R.string.notepad_activity_4);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_notepad);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        getSupportActionBar().setTitle(R.string.notepad_activity_1);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        editText_note = findViewById(R.id.note);

        path = getIntent().getStringExtra("path");
        new_file = getIntent().getBooleanExtra("new", false);
        created = getIntent().getLongExtra("created", 0);
        rootDir = getIntent().getStringExtra("rootDir");
        currentPath = getIntent().getStringExtra("currentPath");
        was_new_file = new_file;
        font_size = getIntent().getIntExtra("font_size", 30);
        lock_after = getIntent().getIntExtra("lock_after", 2);

        if(path != null)
        {
            File file = new File(path);

            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                // Each line is prefixed with a newline and the first character is dropped
                // afterwards; for example, lines "a" and "b" give "\na\nb", then "a\nb". A
                // trailing newline in the file is not kept.
                while ((line = br.readLine()) != null) {
                    text.append('\n');
                    text.append(line);
                }
                br.close();
            }
            catch (IOException e) {
            }

            text_before = text.toString();

            if(text_before.length() > 0)
            {
                text_before = text_before.substring(1);
            }

            editText_note.setText(text_before);
            editText_note.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);

            // Every edit restarts the inactivity timer, so typing keeps the note unlocked.
            editText_note.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    restartTimer();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    restartTimer();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    restartTimer();
                }
            });

        }

        setupTimer();

    }

    public void setupTimer()
    {
        int interval = getInterval(lock_after);

        // The interval is used as both the total time and the tick interval, so only onFinish does
        // anything. An out-of-range index gives 0.
        timer = new CountDownTimer(interval, interval) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                timerFinish();
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        setResult();
        super.finish();
    }

    public void setResult()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("close_app", close_app);
        setResult(RESULT_OK, returnIntent);
    }

    public void updateDatesOnCurrentPath()
    {
        File file = new File(currentPath);

        long time = System.currentTimeMillis();

        // Walks up from currentPath until it reaches rootDir; for example, with rootDir /r and
        // currentPath /r/a/b it writes /r/a/b/edited.txt and /r/a/edited.txt.
        while (!file.getAbsolutePath().equals(rootDir)) {
            String content = "" + time;
            String str_path = file.getAbsolutePath() + File.separator + "edited.txt";
            File edited_file = new File(str_path);

            try {
                FileOutputStream fos = new FileOutputStream(edited_file);
                fos.write(content.getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            file = file.getParentFile();
        }
    }

    public void saveFile(String text, boolean removeEnter)
    {

        // Strips leading newlines and spaces; for example, "\n  hi" becomes "hi".
        if (removeEnter)
        {
            boolean finished = false;
            while (!finished)
            {
                if (text.length() > 0 && (text.charAt(0) == '\n' || text.charAt(0) == ' '))
                {
                    text = text.substring(1);
                } else
                {
                    finished = true;
                }
            }
        }

        File file;

        long now = System.currentTimeMillis();


        if(new_file)
        {
            // An empty new note is never written, so no file appears for it.
            if(text.length() == 0)
            {
                return;
            }

            long created = System.currentTimeMillis();

            String file_name = created + "," + created;
            String new_path = path + File.separator + file_name;
            file = new File(new_path);
            path = new_path;
            new_file = false;
            this.created = created;
        }
        else
        {
            // Skips the write when an existing note is unchanged. The check applies only on the
            // onPause path and not for a note created in this session.
            if(text_before.equals(text) && removeEnter && !was_new_file)
            {
                return;
            }

            File old_file = new File(path);

            // The new name keeps the creation time and uses the current time as the modified part;
            // for example, created 1000 and now 5000 give "1000,5000.txt". The rename happens
            // before the write, so the content lands under the new name.
            String file_name = this.created + "," + now + ".txt";
            String new_path = old_file.getParentFile().getAbsolutePath() + File.separator + file_name;
            file = new File(new_path);
            old_file.renameTo(file);
            path = new_path;
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(text.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateDatesOnCurrentPath();
    }

    @Override
    public void onPause() {
        // Stops the countdown while the screen is hidden and records when that started for the
        // check in onResume.
        timer.cancel();
        pauseTime = System.currentTimeMillis();
        super.onPause();
        if(!dontSave)
        {
            saveFile(editText_note.getText().toString(), true);
        }
    }

    public int getInterval(int lock_after)
    {
        int returnInt = 0;

        if(lock_after < SettingsFragment.timerValues.length)
        {
            returnInt = SettingsFragment.timerValues[lock_after];
        }

        return returnInt;
    }

    @Override
    public void onResume() {
        timer.start();

        if(firstResume)
        {
            firstResume = false;
        }
        else
        {
            if(!activityStarted)
            {
                // Locks at once when the time away exceeded the interval; for example, a 60000 ms
                // interval and a 90 s pause trigger the login.
                if((System.currentTimeMillis() - pauseTime) > getInterval(lock_after))
                {
                    timer.cancel();
                    timerFinish();
                }
            }
            else
            {
                // Returning from the login screen clears the flag without checking the elapsed
                // time.
                activityStarted = false;
            }
        }

        super.onResume();
    }

    public void restartTimer()
    {
        timer.cancel();
        timer.start();
    }

    public void timerFinish()
    {
        if(!loginOpen)
        {
            // Reads the lock type and code from shared preferences on each lock, so changed
            // settings apply to the next lock.
            int temp_lock_type = sharedPreferences.getInt(SettingsActivityBACKUP.LOCK_TYPE, -1);
            String temp_lock_code = sharedPreferences.getString(SettingsActivityBACKUP.LOCK_CODE, "0123");

            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            loginIntent.putExtra("type", temp_lock_type);
            loginIntent.putExtra("code", temp_lock_code);
            loginIntent.putExtra("timeout", true);
            startActivityForResult(loginIntent, LAUNCH_LOGIN_ACTIVITY);
            activityStarted = true;
            loginOpen = true;
        }
    }

    @Override
    public void onUserInteraction() {
        restartTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == LAUNCH_LOGIN_ACTIVITY)
        {
            loginOpen = false;
            restartTimer();

            // A canceled login finishes the editor, and the result asks the caller to close the
            // app; a successful one only restarts the timer.
            if(resultCode == Activity.RESULT_CANCELED)
            {
                timer.cancel();
                close_app = true;
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
