/*
 * A settings screen that loads its values from the private "sharedPrefs" file, shows them on
 * preferences inflated from XML, and writes each user change back with a commit. Changing the
 * password takes two screens in order: LoginActivity first confirms the current credential, and
 * only after it returns OK does LockActivity open; its result is then stored. Backup and restore
 * both go through a storage-permission check; if the check has to ask for permission, the `make`
 * flag tells onRequestPermissionsResult which chooser to reopen. A backup zips the files dir
 * together with a checksum file named after its MD5. A restore unpacks the zip into the cache dir,
 * checks that MD5, and after the user confirms it replaces the files dir and reports refresh=true
 * to the host activity.
 */
package com.jl.secret_notes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsFragment extends PreferenceFragment {

    /**
     * These keys are used both by the reads in onCreate and by the writes in the listeners and in
     * onActivityResult, so renaming one leaves values already stored under the old key unread.
     */
    public static String LOCK_TYPE = "lock_type";
    public static String LOCK_CODE = "lock_code";
    public static String USE_FINGERPRINT = "use_fingerprint";
    public static String LOCK_AFTER = "lock_after";
    public static String FONT_SIZE = "font_size";



    /**
     * Holds nine values, the same count as the lock-after entries, whose stored indices run from 0
     * to 8; nothing in this class reads the array.
     */
    public static int[] timerValues = {30000, 60000, 120000, 180000, 300000, 600000, 900000, 1200000, 1800000};

    /**
     * Request codes that onActivityResult dispatches on; each startActivityForResult call below
     * passes one of them.
     */
    private int LAUNCH_LOCK_ACTIVITY = 1;
    private int LAUNCH_LOGIN_ACTIVITY_TO_CONFIRM_PASSWORD = 3;

    /**
     * The editor is recreated with edit() before every write and shared by all listeners, so each
     * write starts from a fresh editor.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * These cached copies are what the password click passes to LoginActivity, so onActivityResult
     * updates lock_type and lock_code together with the stored values.
     */
    private int lock_type;
    private String lock_code;
    private boolean use_fingerprint;
    private int lock_after;
    private int font_size;

    private Preference password;
    private CheckBoxPreference useFingerprint;
    private ListPreference lockAfterPreference;
    private Preference editorSizePreference;
    private Preference storeBackup;
    private Preference loadBackup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // The widgets come from XML and persist through the fragment's own PreferenceManager, so
        // every listener below copies its change into this separate file itself.
        sharedPreferences = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        // With these defaults, lock type -1 matches none of the summary branches, lock-after index
        // 2 selects the third entry, and font size 30 lies inside the 10–50 range the dialog
        // accepts.
        lock_type = sharedPreferences.getInt(LOCK_TYPE, -1);
        lock_code = sharedPreferences.getString(LOCK_CODE, "0123");
        use_fingerprint = sharedPreferences.getBoolean(USE_FINGERPRINT, false);
        lock_after = sharedPreferences.getInt(LOCK_AFTER, 2);
        font_size = sharedPreferences.getInt(FONT_SIZE, 30);

        password = findPreference("updatePassword");
        // This click is only the first step: the result comes back under
        // LAUNCH_LOGIN_ACTIVITY_TO_CONFIRM_PASSWORD, and onActivityResult then opens LockActivity.
        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                // The current type and code travel as extras so LoginActivity can check the user
                // against them without reading the preferences file.
                intent.putExtra("type", lock_type);
                intent.putExtra("code", lock_code);
                intent.putExtra("updateLogin", true);
                startActivityForResult(intent, LAUNCH_LOGIN_ACTIVITY_TO_CONFIRM_PASSWORD);
                return false;
            }
        });
        // Only lock types 0, 1 and 2 set a summary; any other value leaves the XML summary.
        // onActivityResult repeats this chain, so the two must be kept in step.
        if (lock_type == 0) {
            password.setSummary(R.string.settings_activity_26);
        }
        else if (lock_type == 1) {
            password.setSummary(R.string.settings_activity_27);
        }
        else if (lock_type == 2) {
            password.setSummary(R.string.settings_activity_28);
        }

        useFingerprint = (CheckBoxPreference) findPreference("useFingerprint");
        // A CheckBoxPreference passes a Boolean, so its text form is compared with "true".
        // Returning true lets the checkbox take the new state.
        useFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String response = newValue.toString();
                boolean use = response.equals("true");
                editor = sharedPreferences.edit();
                editor.putBoolean(USE_FINGERPRINT, use);
                editor.commit();
                return true;
            }
        });
        useFingerprint.setDefaultValue(use_fingerprint);
        useFingerprint.setChecked(use_fingerprint);
        // Disabled, so the checkbox only shows the stored value and the change listener above
        // cannot fire from user input.
        useFingerprint.setEnabled(false);

        lockAfterPreference = (ListPreference) findPreference("lockAfter");

        // Entries are built here from resources rather than in XML, so their order must match the
        // index values below one for one.
        final CharSequence[] entries = {getResources().getString(R.string.settings_activity_12),
                                        getResources().getString(R.string.settings_activity_13),
                                        getResources().getString(R.string.settings_activity_14),
                                        getResources().getString(R.string.settings_activity_15),
                                        getResources().getString(R.string.settings_activity_16),
                                        getResources().getString(R.string.settings_activity_17),
                                        getResources().getString(R.string.settings_activity_18),
                                        getResources().getString(R.string.settings_activity_19),
                                        getResources().getString(R.string.settings_activity_20)};
        // Each value is its own index as text, so the listener parses the chosen value directly
        // into an index into entries. For example, picking the fourth entry yields "3", which
        // becomes summary entries[3] and LOCK_AFTER=3.
        final CharSequence[] values = {"0","1","2","3","4","5","6","7","8"};
        lockAfterPreference.setEntries(entries);
        lockAfterPreference.setEntryValues(values);

        lockAfterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = Integer.parseInt(newValue.toString());
                lockAfterPreference.setSummary(entries[index]);

                editor = sharedPreferences.edit();
                editor.putInt(LOCK_AFTER, index);
                editor.commit();

                return true;
            }
        });

        // The stored index picks both the selected value and the summary, so it must stay within
        // 0–8.
        lockAfterPreference.setValueIndex(lock_after);
        lockAfterPreference.setSummary(entries[lock_after]);



        editorSizePreference = findPreference("editorSizePreference");
        editorSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.settings_activity_21);
                alert.setMessage(R.string.settings_activity_22);

                // LengthFilter(2) and the digit-only key listener together allow at most two
                // digits, so parseInt below only ever sees non-empty text of digits.
                final EditText input = new EditText(getActivity());
                input.setSingleLine(true);
                input.setText(font_size + "");
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                alert.setView(input);

                alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String value = input.getText().toString();
                        // OK with an empty field closes the dialog and saves nothing.
                        if (value.isEmpty()) {
                            return;
                        }
                        int fontSize = Integer.parseInt(value);

                        // Values outside 10–50 are dropped silently. For example, "8" or "05"
                        // (which parses to 5) change nothing, while "12" is stored and shown as
                        // the summary text.
                        if (fontSize >= 10 && fontSize <= 50) {
                            editor = sharedPreferences.edit();
                            editor.putInt(FONT_SIZE, fontSize);
                            editor.commit();
                            font_size = fontSize;
                            editorSizePreference.setSummary(value);
                        }
                    }
                });

                alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled.
                    }
                });
                alert.show();

                // Focus and select-all are set after show so that typing replaces the prefilled
                // size.
                input.setSelectAllOnFocus(true);
                input.requestFocus();
                return false;
            }
        });
        editorSizePreference.setSummary(font_size + "");



        // Both backup clicks hand off to methods that first check storage permission.
        storeBackup = findPreference("storeBackup");
        storeBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                makeBackup();
                return false;
            }
        });

        loadBackup = findPreference("loadBackup");
        loadBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                readBackup();
                return false;
            }
        });


        // Default result: no refresh needed
        Intent returnIntent = new Intent();
        returnIntent.putExtra("refresh", false);
        // The result is set during onCreate so the host receives RESULT_OK with refresh=false even
        // if nothing changes; a successful restore later overwrites it with refresh=true.
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
    }



    // BACKUP RESTORE

    private boolean make = true;

    public void readBackup() {
        // Records that a restore was requested, so that if permission must be asked for,
        // onRequestPermissionsResult reopens the file chooser and not the folder chooser.
        make = false;
        if (isStoragePermissionGranted()) {
            fileChooser();
        }
    }

    public void fileChooser() {
        // The picker starts at the external storage root and is limited to zip files; the listener
        // is attached after showDialog and runs once the user picks a file.
        FolderPicker folderPicker = new FolderPicker(1, Environment.getExternalStorageDirectory().getAbsolutePath(), getActivity());
        folderPicker.setFileType("zip");
        folderPicker.showDialog();
        folderPicker.setOnFileSelectedListener(new FolderPicker.OnFileSelectedListener() {
            @Override
            public void onFileSelected(String filePath) {
                // Clean and remake cache dir
                clearCacheDir();
                // Extract zip file to cache dir
                ZipUtils zipUtils = new ZipUtils();
                // The cache is wiped just before extraction so that the hash below covers only
                // this archive's contents.
                zipUtils.extractZip(filePath, getActivity().getCacheDir().getAbsolutePath());
                // Get current MD5 and remove file
                String md5 = "";
                // The checksum is expected as the single file in CHECKSUM, whose name before the
                // first dot is the MD5 (for example "abc.txt" gives "abc"). That file is deleted
                // before hashing because the backup's hash was computed before the file existed.
                // If the folder holds anything other than exactly one file, nothing is deleted and
                // md5 keeps its initial value.
                File checksumDir = new File(getActivity().getCacheDir().getAbsolutePath() + File.separator + "CHECKSUM");
                File[] files = checksumDir.listFiles();
                if (files != null && files.length == 1) {
                    md5 = files[0].getName();
                    if (md5.contains(".")) {
                        md5 = md5.split("\\.")[0];
                    }
                    files[0].delete();
                }
                // Compare MD5
                String md5_recursive = FolderUtils.md5_recursive(getActivity().getCacheDir().getAbsolutePath());
                String current_md5 = MD5.calculateMD5(md5_recursive);
                boolean md5_match = current_md5.equals(md5);
                // Fail toast and return
                if (!md5_match) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.settings_activity_25, Toast.LENGTH_LONG).show();
                    clearCacheDir();
                    return;
                }
                // Valid package
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.settings_activity_23);
                alert.setMessage(R.string.settings_activity_24);
                alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        applyBackupFromCache();
                    }
                });
                alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        clearCacheDir();
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * The steps run in a fixed order: wipe the files dir, copy the verified cache into it, clear
     * the cache, then report refresh=true so the host knows the notes changed.
     */
    public void applyBackupFromCache() {
        clearDataDir();
        FolderUtils.copyRecursive(getActivity().getCacheDir().getAbsolutePath(), getActivity().getFilesDir().getAbsolutePath());
        clearCacheDir();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("refresh", true);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
    }

    public void clearDataDir() {
        FolderUtils.delete_recursive(getActivity().getFilesDir().getAbsolutePath());
    }

    public void clearCacheDir() {
        FolderUtils.delete_recursive(getActivity().getCacheDir().getAbsolutePath());
    }

    public void makeBackup() {
        // This mirrors readBackup, with the flag set so that a granted permission resumes with the
        // folder chooser.
        make = true;
        if (isStoragePermissionGranted()) {
            folderChooser();
        }
    }

    public void folderChooser() {
        // The user picks a target folder here; createBackup runs only from the selection callback.
        final FolderPicker folderPicker = new FolderPicker(0, Environment.getExternalStorageDirectory().getAbsolutePath(), getActivity());
        folderPicker.showDialog();
        folderPicker.setOnFolderSelectedListener(new FolderPicker.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(String folderPath) {
                createBackup(folderPath);
            }
        });
    }

    public void createBackup(String folderPath) {
        // Compute MD5
        String md5_recursive = FolderUtils.md5_recursive(getActivity().getFilesDir().getAbsolutePath());
        String current_md5 = MD5.calculateMD5(md5_recursive);
        // Create MD5 file
        String checksum_file = getActivity().getFilesDir().getAbsolutePath() + File.separator + "CHECKSUM" + File.separator + current_md5 + ".txt";
        File destFile = new File(checksum_file);
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        try {
            // A failure to create the checksum file is only printed, and the zip is still written.
            destFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Zip dir
        ZipUtils zipUtils = new ZipUtils();
        // The archive name is "backup_notes_" plus a local timestamp in
        // year-month-day_hour-minute-second form, so backups made in different seconds get
        // distinct names.
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = df.format(new Date(System.currentTimeMillis()));
        String filename = "backup_notes_" + date + ".zip";
        String outputFile = folderPath + File.separator + filename;
        // A failed zip shows a toast; in both cases the checksum file is then removed, leaving the
        // files dir as it was.
        if (!zipUtils.zipRecursive(getActivity().getFilesDir().getAbsolutePath(), outputFile)) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.settings_activity_29, Toast.LENGTH_LONG).show();
        }
        // Delete checksum
        destFile.delete();
    }





    // ACTIVITY RESULT

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // LockActivity returns the new type and code; they are committed, cached and shown as the
        // summary. A cancelled lock screen changes nothing.
        if (requestCode == LAUNCH_LOCK_ACTIVITY) {
            if(resultCode == Activity.RESULT_OK){
                int type = returnIntent.getIntExtra("type", -1);
                String code = returnIntent.getStringExtra("code");

                editor = sharedPreferences.edit();
                editor.putInt(LOCK_TYPE, type);
                editor.putString(LOCK_CODE, code);
                editor.commit();

                lock_type = type;
                lock_code = code;

                if (lock_type == 0) {
                    password.setSummary(R.string.settings_activity_26);
                }
                else if (lock_type == 1) {
                    password.setSummary(R.string.settings_activity_27);
                }
                else if (lock_type == 2) {
                    password.setSummary(R.string.settings_activity_28);
                }
            }
        }
        // The second step of the password flow: LockActivity opens only after LoginActivity
        // returns OK.
        if (requestCode == LAUNCH_LOGIN_ACTIVITY_TO_CONFIRM_PASSWORD) {
            if(resultCode == Activity.RESULT_OK){
                Intent intentLock = new Intent(getActivity().getApplicationContext(), LockActivity.class);
                startActivityForResult(intentLock, LAUNCH_LOCK_ACTIVITY);
            }
        }
    }

    // PERMISSIONS

    public boolean isStoragePermissionGranted() {
        // On API 23 and above a missing permission triggers a request and returns false, so the
        // caller opens no chooser and the flow continues in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; on a grant it resumes the operation recorded in
        // `make`, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (make) {
                    folderChooser();
                }
                else {
                    fileChooser();
                }
            }
        }
    }


}
