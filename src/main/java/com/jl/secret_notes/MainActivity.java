/*
 * Shows the notes and folders stored under the app's internal files directory, lets the user
 * browse, create, rename, delete, copy and move them, and locks the app behind a code screen.
 * Folders are directories named by their creation time in milliseconds, holding name.txt and
 * edited.txt; notes are files named "created,edited" with an optional extension, whose first line
 * is the title. readFileDirectory rebuilds the shared notes list for currentPath, and ListAdapter
 * draws it, so every change ends with updateListView. A CountDownTimer is restarted on user
 * interaction and on touches or typing in dialogs; when it finishes, or when the app comes back
 * after being away longer than the lock interval, LoginActivity is launched unless loginOpen says
 * one is already showing. Results from the lock, login, editor and settings screens all return
 * through onActivityResult, matched by the LAUNCH_ request codes.
 */
package com.jl.secret_notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file that holds firstStart, sort_by and the lock and display
     * settings read through SettingsFragment keys.
     */
    static final String SHARED_PREFS = "sharedPrefs";

    private SharedPreferences sharedPreferences;
    /**
     * Reassigned from sharedPreferences.edit() before each write; commit() writes synchronously
     * before the next step runs.
     */
    private SharedPreferences.Editor editor;

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
     * which screen returned.
     */
    static final int LAUNCH_NOTEPAD_EDITOR = 1;
    static final int LAUNCH_LOGIN_ACTIVITY = 2;
    static final int LAUNCH_SETTINGS_ACTIVITY = 3;
    static final int LAUNCH_LOCK_ACTIVITY = 4;

    private ListView listView;

    /**
     * The adapter is built over this same list object, so readFileDirectory clears and refills it
     * in place instead of assigning a new list; otherwise notifyDataSetChanged would redraw stale
     * data.
     */
    private List<NoteObject> notes;

    private ListAdapter customAdapter;

    private Button btn_paste;
    private Button btn_paste_cancel;
    private ImageButton btn_go_back;
    private TextView pathLabel;
    /**
     * Display names of the folders entered below the root, one per level. Item clicks push and the
     * back button pops, so its size stays equal to the depth of currentPath; it feeds only the
     * path label.
     */
    private List<String> folderStructure;

    private Button btn_new_note;

    // MENU SETUP
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(0,0,0,R.string.main_activity_6);
        menu.add(0,1,0,R.string.main_activity_7);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
                Intent i = new Intent(getApplicationContext(), SettingsFragmentActivity.class);
                startActivityForResult(i, LAUNCH_SETTINGS_ACTIVITY);
                activityStarted = true; //- prevent error in onResume() of MainActivity
                break;
            case 1:
                // Last case, so no break is needed; finish() closes the main screen.
                finish();
        }
        return true;
    }

    // THIS IS CALLED WHEN BACK BUTTON IS PRESSED-------------------------------------------------------------
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        // A second back press while the flag is still set exits normally.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        // The first press only arms the flag and shows a hint; the delayed runnable clears it
        // after 2000 ms, so the exit press must come within two seconds.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.main_activity_15 , Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    private boolean activityStarted = false; //skips the timeout check in onResume() after returning from a started activity
    /**
     * Starts at Long.MAX_VALUE so that before any onPause the difference currentTime - pauseTime
     * is negative and can never exceed the lock interval.
     */
    private long pauseTime = Long.MAX_VALUE;
    /**
     * The onResume that follows onCreate has no pause to measure from, so it is skipped once.
     */
    private boolean firstResume = true;

    /**
     * Created by setupTimer; cancelled in onPause, started again in onResume and restarted from
     * full length by restartTimer.
     */
    private CountDownTimer timer;

    //--------------------------------------------------------------------------------------------------------------

    private String currentPath = "";
    /**
     * Absolute path of the item chosen for copy or cut; paste uses it as the source and
     * readFileDirectory greys out the matching row.
     */
    private String copyPath = "";
    /**
     * True for a move, false for a copy; only paste reads it.
     */
    private boolean cut = false;
    /**
     * True while a copy or cut is waiting to be pasted. While it is set, notes cannot be opened
     * and the details dialog does not open; paste and paste_cancel clear it.
     */
    private boolean copy = false;

    private int sort_by = 0; // 0-name, 1-reverse name, 2-date created, 3-reverse date created, 4-date edited, 5-reverse date edited
    /**
     * True while a lock or login screen is expected on top; timerFinish checks it so a second
     * login screen is not stacked, and onActivityResult clears it.
     */
    private boolean loginOpen = true;

    // ON CREATE -------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Starts the ads SDK; the completion callback does nothing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE); //declares sharedPrefs
        boolean firstStart = sharedPreferences.getBoolean("firstStart", false);
        //- false until a lock code has been stored after LockActivity returns.

        //- set title in ActionBar when in MainActivity
        getSupportActionBar().setTitle(R.string.main_activity_5);

        // Restores the saved sort order; 0 sorts by name when nothing was stored.
        sort_by = sharedPreferences.getInt("sort_by",0);
        loginOpen = true;

        // Until a code has been stored, LockActivity is shown to set one; afterwards LoginActivity
        // is shown with the stored type and code. Either screen is started before the layout is
        // set, and its answer arrives later in onActivityResult.
        if (!firstStart) {
            Intent i = new Intent(getApplicationContext(), LockActivity.class);
            startActivityForResult(i, LAUNCH_LOCK_ACTIVITY);
            activityStarted = true; //- prevent error in onResume() of MainActivity
        } else {
            // Stored lock type and code travel as the extras type and code; the defaults are used
            // only when the keys are missing.
            int type = sharedPreferences.getInt(SettingsFragment.LOCK_TYPE,-1);
            String code = sharedPreferences.getString(SettingsFragment.LOCK_CODE,"0123");
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.putExtra("type",type);
            i.putExtra("code",code);

            startActivityForResult(i, LAUNCH_LOGIN_ACTIVITY);
            activityStarted = true;//- prevent error in onResume() of MainActivity
        }

        //---
        setContentView(R.layout.activity_main);

        // Empty at start, so the label shows " / " for the root.
        folderStructure = new ArrayList<>();
        pathLabel = findViewById(R.id.pathLabel);
        // The files directory is the root that the back button and updateDatesOnCurrentPath stop
        // at.
        currentPath = getFilesDir().getAbsolutePath();
        updatePathLabel();

        // READING NOTES FROM INTERNAL MEMORY --------------------------------------------------------
        notes = new ArrayList<>();

        // Needs notes created and currentPath set before it runs, since it lists currentPath into
        // notes.
        readFileDirectory();

        listView = findViewById(R.id.listView);
        customAdapter = new ListAdapter(this, R.layout.list_row, notes);
        listView.setAdapter(customAdapter);

        //ONCLICK TO OPEN EXISTING NOTE
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                boolean isFolder = notes.get(position).folder;

                // The row of the item waiting to be pasted ignores clicks.
                if(notes.get(position).disabled) return;

                //- only folders can be opened while an item is waiting to be pasted
                if(!isFolder && copy) return;

                // Entering a folder pushes its display name, moves currentPath to its directory
                // and reloads the list.
                if(isFolder) {

                    //IF IS FOLDER
                    folderStructure.add(notes.get(position).name);
                    updatePathLabel();

                    currentPath = notes.get(position).path;
                    updateListView();

                    // Below the root there is now a parent to go back to.
                    btn_go_back.setEnabled(true);
                } else {

                    // Lock time and font size are read fresh on each open and passed to the editor
                    // as extras.
                    int lock_time = sharedPreferences.getInt(SettingsFragment.LOCK_AFTER,2);
                    int textSize = sharedPreferences.getInt(SettingsFragment.FONT_SIZE, 30);

                    Intent i = new Intent(getApplicationContext(), NotepadActivity.class);
                    // path is the note file itself; "new" false tells the editor it is opening an
                    // existing note.
                    i.putExtra("path", notes.get(position).path);
                    i.putExtra("currentPath", currentPath);
                    i.putExtra("rootDir", getFilesDir().getAbsolutePath());
                    i.putExtra("created", notes.get(position).created);
                    i.putExtra("lock_after",lock_time);
                    i.putExtra("font_size",textSize);
                    i.putExtra("new", false);

                    startActivityForResult(i, LAUNCH_NOTEPAD_EDITOR);
                    // Set so the onResume after the editor closes skips the away-time check.
                    activityStarted = true;
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // A long press opens the same details dialog as the row's details button;
                // returning true consumes the event so no click follows.
                btn_details(position);
                return true;
            }
        });

        btn_new_note = findViewById(R.id.btn_new_note);
        // CLICK TO ADD A NEW NOTE --------------------------------------------------------------------------
        btn_new_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int lock_time = sharedPreferences.getInt(SettingsFragment.LOCK_AFTER,2);
                int textSize = sharedPreferences.getInt(SettingsFragment.FONT_SIZE, 30);

                Intent i = new Intent(getApplicationContext(), NotepadActivity.class);
                // A new note gets position -1 and the current directory as its path instead of a
                // file path.
                i.putExtra("position",-1);
                i.putExtra("path",currentPath);
                i.putExtra("currentPath", currentPath);
                i.putExtra("rootDir", getFilesDir().getAbsolutePath());
                i.putExtra("lock_after",lock_time);
                i.putExtra("font_size",textSize);
                i.putExtra("new", true);
                startActivityForResult(i, LAUNCH_NOTEPAD_EDITOR);
                activityStarted = true;
            }
        });

        final Button btn_new_folder = findViewById(R.id.btn_new_folder);
        btn_new_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewFolder();
            }
        });

        //BACK BUTTON
        btn_go_back = findViewById(R.id.btn_back);
        // Starts disabled because the list opens at the root.
        btn_go_back.setEnabled(false);
        btn_go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String root = getFilesDir().getAbsolutePath();
                // Parent of the current folder; for root/A the parent equals root, so the button
                // is disabled again, while for root/A/B it stays enabled.
                String parent = new File(currentPath).getParentFile().getAbsolutePath();
                if(parent.equals(root)) {
                    btn_go_back.setEnabled(false);
                }

                currentPath = parent;

                // Drops the last folder name so the label matches the new currentPath.
                folderStructure.remove(folderStructure.size() - 1);
                updatePathLabel();

                updateListView();
            }
        });
        btn_go_back.setOnTouchListener(new ImageButtonTouchListener());

        //SORT BUTTON
        final ImageButton btn_sort = findViewById(R.id.btn_sort);
        btn_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortDialog();
            }
        });
        btn_sort.setOnTouchListener(new ImageButtonTouchListener());

        //SEARCH BUTTON
        final ImageButton btn_search = findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btn_search.setOnTouchListener(new ImageButtonTouchListener());
        // The search button is hidden and its click does nothing.
        btn_search.setVisibility(View.GONE);

        //SETTINGS BUTTON
        final ImageButton btn_settings = findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), SettingsFragmentActivity.class);
                startActivityForResult(i, LAUNCH_SETTINGS_ACTIVITY);
                activityStarted = true; //- prevent error in onResume() of MainActivity
            }
        });
        btn_settings.setOnTouchListener(new ImageButtonTouchListener());

        //PASTE BUTTON
        btn_paste = findViewById(R.id.btn_paste);
        // Paste and cancel stay hidden until a copy or cut is chosen in the details dialog; the
        // new-note button is swapped out while they show.
        btn_paste.setVisibility(View.GONE);

        btn_new_note.setVisibility(View.VISIBLE);

        btn_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paste();
            }
        });

        //PASTE CANCEL BUTTON
        btn_paste_cancel = findViewById(R.id.btn_paste_cancel);
        btn_paste_cancel.setVisibility(View.GONE);
        btn_paste_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paste_cancel();
            }
        });

        //-initiate the timer that locks the app when the user isn't interacting with it.
        setupTimer();
    }

    //----------------------------------------------------------------------
    //- timer methods for auto locking the app.
    public void setupTimer() {

        int position = sharedPreferences.getInt(SettingsFragment.LOCK_AFTER,2); //- finds the value for "Lock App After"
        int interval = getInterval(position); //- turn value of pref into accordance with position

        // Both the total length and the tick step are interval, so onTick does no work and
        // onFinish runs once interval milliseconds after start.
        this.timer = new CountDownTimer(interval, interval) {
            //- (total length, "interval length that onTick executes")

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                timerFinish(); //- execute when timer finishes
            }
        }.start();
    }

    /**
     * Maps a settings position to a length in milliseconds, since the value feeds CountDownTimer
     * and a millisecond difference. timerValues holds a length for each of the nine lock-after
     * entries; a position past its end gives 0, which ends the timer at once. lockAfter must not
     * be negative.
     */
    public int getInterval(int lockAfter) {

        if (lockAfter < SettingsFragment.timerValues.length) {
            return SettingsFragment.timerValues[lockAfter];
        } else {
            return 0;
        }
    }

    @Override
    public void onPause() {
        // Stops the lock countdown while the screen is away and records when it left, for the
        // check in onResume.
        timer.cancel();
        pauseTime = System.currentTimeMillis();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Each resume restarts the countdown from its full length.
        timer.start();

        // Three cases: the first resume after onCreate, a return from a screen this activity
        // started, and a return from elsewhere. Only the last compares time away with the
        // interval; for an interval of 60000 ms and a pause of 90 s, 90000 > 60000 and the app
        // locks.
        if(firstResume) {
            firstResume = false;
        }
        else if(activityStarted){
            activityStarted = false;
        }
        else {
            long currentTime = System.currentTimeMillis();
            int lockAfter = sharedPreferences.getInt(SettingsFragment.LOCK_AFTER, 2);
            int timeInterval = getInterval(lockAfter);
            if ((currentTime - pauseTime) > timeInterval) {
                // Cancels the countdown first so it does not finish later and call timerFinish
                // again.
                timer.cancel();
                timerFinish();
            }
        }

        super.onResume();
    }

    /**
     * cancel then start resets the countdown to its full length; called on every user interaction,
     * dialog touch and text change.
     */
    public void restartTimer() {
        timer.cancel();
        timer.start();
    }

    public void timerFinish() {

        // Does nothing while a login screen is already up; otherwise opens LoginActivity with the
        // timeout extra set and marks it open so later finishes do not stack more.
        if(!loginOpen) {
            int type = sharedPreferences.getInt(SettingsFragment.LOCK_TYPE,-1);
            String code = sharedPreferences.getString(SettingsFragment.LOCK_CODE,"0123");
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.putExtra("type",type);
            i.putExtra("code",code);
            i.putExtra("timeout",true);
            startActivityForResult(i, LAUNCH_LOGIN_ACTIVITY);

            activityStarted = true;
            loginOpen = true;
        }
    }

    @Override
    public void onUserInteraction() {
        // Called by the activity for touches and keys on its own window; dialog windows need the
        // separate DialogCallback wiring below.
        restartTimer();
    }

    // SORT DIALOG -----------------------------------------------------------------------------------------------------
    public void sortDialog(){

        // The checked entry is the current sort_by, and the chosen position is stored as the new
        // sort_by, so the six entries must stay in the order the comparator in readFileDirectory
        // uses.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setTitle(R.string.main_activity_23);

        //LIST OF ITEM
        final CharSequence[] items = {
                getResources().getString(R.string.main_activity_8),
                getResources().getString(R.string.main_activity_9),
                getResources().getString(R.string.main_activity_10),
                getResources().getString(R.string.main_activity_11),
                getResources().getString(R.string.main_activity_12),
                getResources().getString(R.string.main_activity_13)
        };

        //set radiogroup
        dialogBuilder.setSingleChoiceItems(items, sort_by, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int position) {

                // Saves the choice and reloads, so the comparator sorts with the new value at
                // once.
                sort_by = position;
                editor = sharedPreferences.edit();
                editor.putInt("sort_by", position);

                editor.commit();
                dialog.dismiss();

                updateListView();
            }
        });
        //cancel button
        dialogBuilder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; sort_by is unchanged.
                    public void onClick(DialogInterface dialog, int which) {
                        //pass
                    }
                }
        );

        AlertDialog alert = dialogBuilder.create();

        //------------------------------------------------------------------------------
        //- detect touch event while alert dialog is open, this is implemented
        // so that the timer resets when touching the dialog. (DialogCallback.java)
        Window window = alert.getWindow();

        // The window's existing callback is handed to DialogCallback and the wrapper is installed
        // in its place; its touch listener restarts the lock countdown.
        Window.Callback callback = window.getCallback();
        DialogCallback newCallback = new DialogCallback(callback);
        newCallback.setOnTouchDialogListener(new DialogCallback.OnDialogTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent motionEvent) {
                restartTimer();
            }
        });

        window.setCallback(newCallback);
        //------------------------------------------------------------------------------

        alert.show();

    }

    //-Traverses up the current path and updates the timestamp of the "edited.txt" file in every
    //-directory up to the root, so that folders can be sorted by date edited.
    public void updateDatesOnCurrentPath() {

        String root = getFilesDir().getAbsolutePath(); //the path that doesn't move back up anymore

        // Starts at the current folder and climbs one parent per pass; at the root the loop body
        // never runs, so the root gets no edited.txt.
        File directory = new File(currentPath);
        // One timestamp is written to every level, so all ancestors share the same edit time.
        long timeStamp = System.currentTimeMillis();

        while(!directory.getAbsolutePath().equals(root)) { //condition for the while loop is being in the root directory.

            String date_edited = ""+timeStamp;
            String path = directory.getAbsolutePath() + File.separator + "edited.txt";

            File edited = new File(path);

            try {
                // FileOutputStream creates edited.txt if missing and replaces any earlier content
                // with the new timestamp text.
                FileOutputStream edited_stream = new FileOutputStream(edited);
                byte[] dates_array = date_edited.getBytes();
                edited_stream.write(dates_array);
                edited_stream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // For root/A/B the loop writes B/edited.txt, then A/edited.txt, and stops on reaching
            // root; this relies on currentPath lying under the root.
            directory = directory.getParentFile();
        }
    }

    // data returned after closing notepad activity ----------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The lock screen is gone whatever it returned, so loginOpen is cleared here.
        if(requestCode==LAUNCH_LOCK_ACTIVITY){
            loginOpen = false;
            // data returned after user presses button on LockActivity
            if(resultCode == RESULT_OK){

                // get button result
                int type = data.getIntExtra("type",-1);
                // Stores the chosen type and code and sets firstStart, so later launches show
                // LoginActivity instead.
                String code = data.getStringExtra("code");

                //set first start to true, store button type and string code to sharedPrefs
                editor = sharedPreferences.edit();
                editor.putInt(SettingsFragment.LOCK_TYPE, type);
                editor.putString(SettingsFragment.LOCK_CODE, code);
                editor.putBoolean("firstStart",true);
                editor.commit();
                // The countdown starts fresh once the code is set.
                restartTimer();
            }

            // Backing out of setting a code stops the timer and closes the main screen.
            if(resultCode == RESULT_CANCELED) {
                timer.cancel();
                finish();
            }

        } else if(requestCode == LAUNCH_NOTEPAD_EDITOR){

            // data returned after note save activity finishes
            if(resultCode== RESULT_OK){
                // The editor can ask to close the app; the timer is stopped, the activity finished
                // and the process ended so nothing stays open.
                boolean close_app = data.getBooleanExtra("close_app", false);
                if(close_app){
                    timer.cancel();
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

                //UPDATE LIST WHEN FINISHED
                updateListView();

            }

            // data returned after user exits login activity
        } else if(requestCode==LAUNCH_LOGIN_ACTIVITY) {
            // Clearing loginOpen lets the next timeout lock again, and the countdown restarts from
            // its full length.
            loginOpen = false;
            restartTimer();
            //- login was cancelled
            if(resultCode == RESULT_CANCELED) {
                // Backing out of login ends the whole process rather than leaving the list
                // reachable.
                timer.cancel();
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else if(requestCode==LAUNCH_SETTINGS_ACTIVITY){
            // When the settings screen asks for a refresh the list is reloaded; setupTimer builds
            // a new countdown so a changed lock-after value applies.
            boolean refresh = data.getBooleanExtra("refresh",false);
            if(refresh){
                updateListView();
            }
            setupTimer();
        }
    }

    // READING ALL THE FILES OF THE CURRENT DIRECTORY INTO notes, SORTED BY sort_by --------------------------------------
    // Note files are named createdDate,editedDate(.extension)

    public void readFileDirectory() {

        // The list is rebuilt from disk on every call.
        notes.clear();

        // Lists every entry in the current directory, files and folders alike.
        File[] folder = new File(currentPath).listFiles();

        for (int i = 0; i < folder.length; i++) {

            String name = folder[i].getName();
            boolean isFolder = folder[i].isDirectory();

            // skip the metadata files
            if(name.equals("name.txt") || name.equals("edited.txt") || name.equals("CHECKSUM")) continue;

            // Each remaining entry becomes one row; the zero dates and the "null" text are
            // placeholders replaced below.
            NoteObject note = new NoteObject();

            note.path = folder[i].getAbsolutePath();
            note.folder = isFolder;
            note.created = 0;
            note.edited = 0;
            note.dates_string = "null";

            // Only the entry chosen for copy or cut is disabled, and only while a paste is
            // pending.
            note.disabled = note.path.equals(copyPath) && copy;

            // A folder's title is the first line of its name.txt, or empty when that file is
            // missing or empty.
            if(isFolder) {
                String nameFilePath = note.path + File.separator + "name.txt";
                File nameFile = new File(nameFilePath);
                String title = null;

                try {
                    BufferedReader br = new BufferedReader(new FileReader(nameFile));
                    title = br.readLine();
                    br.close();
                } catch (IOException e) {
                }

                if(title == null) {
                    title = "";
                }

                note.name = title;

                // The directory name must be a decimal number of milliseconds, as createNewFolder
                // names it; parseLong throws NumberFormatException otherwise.
                note.created = Long.parseLong(name);

                String datesFilePath = note.path + File.separator + "edited.txt";
                File datesFile = new File(datesFilePath);
                String dates_string = null;

                try {
                    BufferedReader br1 = new BufferedReader(new FileReader(datesFile));
                    dates_string = br1.readLine();
                    br1.close();
                } catch (IOException e) {
                }

                // A folder without edited.txt gets edit time 0.
                if(dates_string == null) {
                    dates_string = "0";
                }

                note.edited = Long.parseLong(dates_string);

            } else {

                //THE FIRST LINE OF THE NOTE IS ITS NAME
                String nameLine1 = null;
                // A note's title is the first line of its file, or empty for an empty or
                // unreadable file.
                try {
                    BufferedReader br = new BufferedReader(new FileReader(folder[i]));
                    nameLine1 = br.readLine();
                    br.close();
                } catch (IOException e) {
                }

                if (nameLine1 == null) {
                    nameLine1 = "";
                }

                note.name = nameLine1;

                String date_name = name;
                String sub_filename[];

                // The dot is escaped because split takes a regular expression; "1000,2000.txt"
                // becomes "1000,2000".
                if(date_name.contains(".")){
                    sub_filename = date_name.split("\\.");

                    date_name = sub_filename[0];
                }

                // Only a name with exactly two comma-separated parts sets the dates: "1000,2000"
                // gives created 1000 and edited 2000; other names keep 0 for both.
                String dates[] = date_name.split(",");

                if (dates.length==2) {
                    long timestampCreated = Long.parseLong(dates[0]);
                    long timestampEdited = Long.parseLong(dates[1]);

                    note.created = timestampCreated;
                    note.edited = timestampEdited;
                }
            }

            // Formats with the default locale and time zone; a date of 0 prints as the start of
            // the epoch in local time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
            String formattedDateCreated = sdf.format(new Date(note.created));
            String formattedDateEdited = sdf.format(new Date(note.edited));

            // The adapter passes this text through Html.fromHtml before display.
            note.dates_string = formattedDateCreated + ", " + " " + formattedDateEdited;

            notes.add(note);
        }

        // Folders always sort before notes; within each group sort_by picks the order. Any other
        // sort_by returns 0, and since Collections.sort is stable the directory listing order is
        // kept.
        Collections.sort(notes, new Comparator<NoteObject>() {
            @Override
            public int compare(NoteObject o1, NoteObject o2) {
                boolean isFolder1 = o1.folder;
                boolean isFolder2 = o2.folder;
                long created1 = o1.created;
                long created2 = o2.created;
                long edited1 = o1.edited;
                long edited2 = o2.edited;
                String name1 = o1.name;
                String name2 = o2.name;

                if(isFolder1 && !isFolder2) return -1;
                if(!isFolder1 && isFolder2) return 1;

                if(sort_by==0) {
                    return name1.compareToIgnoreCase(name2);
                } else if (sort_by == 1) {
                    // Negating the case-insensitive comparison gives reverse name order.
                    return name1.compareToIgnoreCase(name2) * -1;
                } else if (sort_by == 2) {
                    // Long.compare is used for the timestamps instead of subtraction cast to int,
                    // which could overflow.
                    return Long.compare(created1, created2);
                } else if (sort_by == 3) {
                    return Long.compare(created2, created1);
                } else if (sort_by == 4) {
                    return Long.compare(edited1, edited2);
                } else if (sort_by == 5) {
                    return Long.compare(edited2, edited1);
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Every change ends here: reread the directory into notes, then let the adapter redraw.
     */
    public void updateListView() {
        readFileDirectory();
        customAdapter.notifyDataSetChanged(); //update the listview
    }

    // CREATE NEW FOLDER --------------------------------------------------------------------------------------
    public void createNewFolder() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                MainActivity.this);
        dialogBuilder.setTitle(R.string.main_activity_21);

        dialogBuilder.setMessage(R.string.main_activity_22);

        // Single-line input; an empty name is accepted and shows as an empty title.
        final EditText input = new EditText(this);
        input.setSingleLine(true);

        //- detect key events on text editors and use them with restartTimer() to
        // make the timer to auto lock the application not go off
        input.addTextChangedListener(new TextWatcher() {
            // Each text change restarts the lock countdown, since typing in a dialog does not
            // reach onUserInteraction.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                restartTimer();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                restartTimer();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                restartTimer();
            }
        });

        dialogBuilder.setView(input);

        dialogBuilder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String folder_name = input.getText().toString();

                        // The new directory is named by the current milliseconds, which
                        // readFileDirectory later reads back as the creation date.
                        long currentTime = System.currentTimeMillis();
                        String timeStamp = ""+currentTime;

                        //make the folder
                        String path = currentPath+File.separator+timeStamp;
                        File folder = new File(path);
                        folder.mkdirs();

                        //add the folder name to "name.txt" file
                        path += File.separator + "name.txt";
                        File edited = new File(path);

                        // name.txt holds the display name as bytes in the platform default
                        // charset.
                        try {edited.createNewFile();} catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            FileOutputStream edited_stream = new FileOutputStream(edited);
                            byte[] dates_array = folder_name.getBytes();
                            edited_stream.write(dates_array);
                            edited_stream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // edited.txt starts with the creation time, so a new folder's edit date
                        // equals its creation date.
                        String date_edited = timeStamp;
                        String date_path = currentPath + File.separator + timeStamp + File.separator + "edited.txt";

                        File date_file = new File(date_path);

                        try {date_file.createNewFile();} catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            FileOutputStream edited_stream = new FileOutputStream(date_file);
                            byte[] dates_array = date_edited.getBytes();
                            edited_stream.write(dates_array);
                            edited_stream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Marks the folders above as edited, then shows the new folder.
                        updateDatesOnCurrentPath();
                        updateListView();
                    }
                });

        dialogBuilder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //pass
                    }
                }
        );

        AlertDialog alert = dialogBuilder.create();

        //------------------------------------------------------------------------------
        //- detect touch event while alert dialog is open, this is implemented
        // so that the timer resets when touching the dialog. (DialogCallback.java)
        Window window = alert.getWindow();

        Window.Callback callback = window.getCallback();
        DialogCallback newCallback = new DialogCallback(callback);
        newCallback.setOnTouchDialogListener(new DialogCallback.OnDialogTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent motionEvent) {
                restartTimer();
            }
        });

        window.setCallback(newCallback);
        //------------------------------------------------------------------------------

        alert.show();
    }

    public void btn_details(final int position) {

        // No details dialog opens while a paste is pending.
        if(copy) return;

        // MAKE A DIALOG
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                MainActivity.this);

        String title = "";
        if(notes.get(position).folder) {
            title = getResources().getString( R.string.main_activity_16 );
        }
        else {
            title = getResources().getString( R.string.main_activity_17 );
        }

        final boolean isFolder = notes.get(position).folder;

        dialogBuilder.setTitle(title);

        LayoutInflater layoutInflater = getLayoutInflater();
        // One details layout serves both notes and folders; rename is hidden for notes below.
        final View customLayout = layoutInflater.inflate(R.layout.folder_details, null);

        dialogBuilder.setView(customLayout);

        dialogBuilder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // pass
                    }
                }
        );

        final AlertDialog alert = dialogBuilder.create();

        //------------------------------------------------------------------------------
        //- detect touch event while alert dialog is open, this is implemented
        // so that the timer resets when touching the dialog. (DialogCallback.java)
        Window window = alert.getWindow();

        Window.Callback callback = window.getCallback();
        DialogCallback newCallback = new DialogCallback(callback);
        newCallback.setOnTouchDialogListener(new DialogCallback.OnDialogTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent motionEvent) {
                restartTimer();
            }
        });

        window.setCallback(newCallback);
        //------------------------------------------------------------------------------

        //CUT AND COPY BUTTONS
        Button btn_move = customLayout.findViewById(R.id.btn_cut);
        Button btn_copy = customLayout.findViewById(R.id.btn_copy);

        TextView name_view = customLayout.findViewById(R.id.name);
        TextView size_view = customLayout.findViewById(R.id.size);

        TextView created_view = customLayout.findViewById(R.id.created);
        TextView edited_view = customLayout.findViewById(R.id.edited);

        name_view.setText(notes.get(position).name);
        if(isFolder) {
            // FolderUtils.count_recursive returns two counts, shown as sizes[0] and sizes[1] with
            // their own labels.
            int[] sizes = FolderUtils.count_recursive(notes.get(position).path);
            size_view.setText(sizes[0]+" "+getResources().getString(R.string.main_activity_18)+", "+sizes[1]+" "+getResources().getString(R.string.main_activity_19));
        }
        else {
            // File.length gives the note's size in bytes, or 0 if the file is gone.
            long size = new File(notes.get(position).path).length();
            size_view.setText(size+" "+getResources().getString(R.string.main_activity_20));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
        String formattedDateCreated = sdf.format(new Date(notes.get(position).created));
        String formattedDateEdited = sdf.format(new Date(notes.get(position).edited));

        created_view.setText(formattedDateCreated);
        edited_view.setText(formattedDateEdited);

        // delete button
        final Button btn_delete = customLayout.findViewById(R.id.btn_delete);
        // Folders are removed with everything in them, notes as a single file; then the folders
        // above get a new edit time, the list reloads and the dialog closes.
        btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isFolder) {
                    FolderUtils.delete_recursive(notes.get(position).path);
                }
                else {
                    new File(notes.get(position).path).delete();
                }

                //UPDATE FOLDER CREATED AND DATES

                updateDatesOnCurrentPath();
                updateListView();
                alert.cancel();
            }
        });

        //rename button and related field
        final LinearLayout nameLayout = customLayout.findViewById(R.id.nameLayout);
        final LinearLayout editLayout = customLayout.findViewById(R.id.editLayout);
        final ImageButton img_btn_rename = customLayout.findViewById(R.id.img_btn_rename);
        final ImageButton img_btn_ok = customLayout.findViewById(R.id.img_btn_ok);
        final ImageButton img_btn_cancel = customLayout.findViewById(R.id.img_btn_cancel);
        final EditText editTextName = customLayout.findViewById(R.id.editTextName);

        //- detect key events on text editors and use them with restartTimer() to
        // make the timer to auto lock the application not go off
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                restartTimer();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                restartTimer();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                restartTimer();
            }
        });

        // Notes take their name from their first line, so only folders offer rename.
        if(!isFolder) {
            img_btn_rename.setVisibility(View.GONE);
        } else {
            img_btn_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameLayout.setVisibility(View.GONE);
                    editLayout.setVisibility(View.VISIBLE);
                    // Pre-fills the editor with the current folder name.
                    editTextName.setText(notes.get(position).name);
                    editTextName.requestFocus();
                }
            });
            img_btn_rename.setOnTouchListener(new ImageButtonTouchListener());
        }
        // Swaps back to the plain name, shows the new name right away and writes it to the
        // folder's name.txt.
        img_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);

                String newName = editTextName.getText().toString();
                name_view.setText(newName);
                renameFolder(newName, notes.get(position).path);
            }
        });
        img_btn_ok.setOnTouchListener(new ImageButtonTouchListener());

        img_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
            }
        });
        img_btn_cancel.setOnTouchListener(new ImageButtonTouchListener());

        // Copy remembers the source, swaps new note for paste and cancel, and reloads so the
        // source row is greyed out and ignores clicks.
        btn_copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                copyPath = notes.get(position).path;
                btn_paste.setVisibility(View.VISIBLE);
                btn_new_note.setVisibility(View.GONE);
                btn_paste_cancel.setVisibility(View.VISIBLE);
                cut = false;
                copy = true;

                alert.cancel();
                updateListView();
            }
        });

        // Same as copy, but cut true makes paste move the item instead.
        btn_move.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                copyPath = notes.get(position).path;
                btn_paste.setVisibility(View.VISIBLE);
                btn_new_note.setVisibility(View.GONE);
                btn_paste_cancel.setVisibility(View.VISIBLE);
                cut = true;
                copy = true;

                alert.cancel();
                updateListView();
            }
        });

        // show alert
        alert.show();
    }

    public void paste() {

        File original = new File(copyPath);
        // The target keeps the source's file or directory name, so a note keeps its created,edited
        // name and a folder its timestamp name, now under the current folder.
        String newPath = currentPath + File.separator + original.getName();

        File new_file = new File(newPath);

        // For a folder the target directory is created first when missing, then the contents are
        // copied or moved into it.
        if(original.isDirectory()) {

            if(!new_file.exists()) {
                new_file.mkdirs();
            }

            if(cut) {
                FolderUtils.cutRecursive(copyPath, newPath);
            } else {
                FolderUtils.copyRecursive(copyPath, newPath);
            }
        }
        else {

            if(cut) {
                FolderUtils.cut(copyPath, newPath);
            } else {
                FolderUtils.copy(copyPath, newPath);
            }

        }

        // Restores the normal buttons and ends paste mode; copyPath is left set but greys nothing
        // once copy is false.
        btn_paste.setVisibility(View.GONE);
        btn_new_note.setVisibility(View.VISIBLE);
        btn_paste_cancel.setVisibility(View.GONE);
        copy = false;

        // Marks the destination's folders as edited, then reloads.
        updateDatesOnCurrentPath();
        updateListView();
    }

    /**
     * Leaves the files untouched and restores the normal buttons; clearing copy also re-enables
     * the greyed row on reload.
     */
    public void paste_cancel() {

        btn_paste.setVisibility(View.GONE);
        btn_new_note.setVisibility(View.VISIBLE);
        btn_paste_cancel.setVisibility(View.GONE);
        copy = false;

        updateListView();
    }

    /**
     * Rewrites name.txt and edited.txt of the folder at path, then updates the folders above the
     * current view and reloads.
     */
    public void renameFolder(String newName, String path) {
        String nameFilePath = path + File.separator + "name.txt";
        File nameFile = new File(nameFilePath);

        try {
            FileOutputStream name_stream = new FileOutputStream(nameFile);
            byte[] dates_array = newName.getBytes();
            name_stream.write(dates_array);
            name_stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //UPDATE EDIT DATE
        String date_edited = "" + System.currentTimeMillis();
        String date_path = path + File.separator + "edited.txt";
        File edited = new File(date_path);

        try {
            FileOutputStream edited_stream = new FileOutputStream(edited);
            byte[] dates_array = date_edited.getBytes();
            edited_stream.write(dates_array);
            edited_stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateDatesOnCurrentPath();
        updateListView();
    }

    /**
     * For folder names Work and Ideas the label reads " / Work / Ideas / "; at the root it is " /
     * ".
     */
    public void updatePathLabel() {
        String path = " / ";
        for(int i=0;i<folderStructure.size();i++) {
            path += folderStructure.get(i)+" / ";
        }

        pathLabel.setText(path);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * One list row, filled by readFileDirectory and drawn by ListAdapter.
     */
    public class NoteObject {
        /**
         * Absolute path of the note file or folder directory.
         */
        String path;
        /**
         * Creation and edit times in milliseconds, 0 when unknown.
         */
        long created;
        long edited;
        /**
         * Formatted "created, edited" text shown under the title.
         */
        String dates_string;
        boolean folder;
        String name;
        /**
         * True only for the item waiting to be pasted.
         */
        boolean disabled;
    }

    // CUSTOM ADAPTER ----------------------------------------------------------------------

    public class ListAdapter extends ArrayAdapter<NoteObject> {
        private Context mContext;
        private int resourceLayout;

        public ListAdapter(Context context, int resource, List<NoteObject> items) {
            super(context, resource, items);
            resourceLayout = resource;
            mContext = context;
        }

        /**
         * Rows reuse convertView when given one; every field and listener is set again on each
         * call, so a recycled row does not keep another item's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            View v = convertView;

            // Check if an existing view is being reused, otherwise inflate the view
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(mContext);
                v = vi.inflate(resourceLayout, null);
            }

            NoteObject note = getItem(position);

            if (note != null) {

                String title = note.name;
                String dates_string = note.dates_string;

                boolean isFolder = note.folder;

                ImageView objectIcon = v.findViewById(R.id.objectIcon);
                if(isFolder) {
                    objectIcon.setBackgroundResource(R.drawable.folder);
                }
                else {
                    objectIcon.setBackgroundResource(R.drawable.file);
                }

                TextView disabledTextView = v.findViewById(R.id.noteCopy);
                LinearLayout frameLayout = v.findViewById(R.id.frame);

                // The disabled row gets a grey background and a label; the else branch clears
                // both, since a recycled row may have been disabled before.
                if(note.disabled) {
                    frameLayout.setBackgroundColor(Color.parseColor("#e2e2e2"));
                    disabledTextView.setText(R.string.main_activity_14);
                }
                else {
                    frameLayout.setBackground(null);
                    disabledTextView.setText("");
                }

                TextView tt = v.findViewById(R.id.noteName);
                TextView bt = v.findViewById(R.id.noteDate);

                // Lookups are null-checked in case the row layout lacks these views.
                if (tt != null) {
                    tt.setText(title);
                }

                if (bt != null) {
                    bt.setText(Html.fromHtml(dates_string));
                }

                //DETAILS BUTTON
                final ImageButton ib_details = v.findViewById(R.id.btn_details);
                // The listener captures this call's position, so after recycling it opens the
                // details of the item now shown.
                ib_details.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btn_details(position);
                    }
                });
                ib_details.setOnTouchListener(new ImageButtonTouchListener());
            }
            return v;
        }
    }
}
