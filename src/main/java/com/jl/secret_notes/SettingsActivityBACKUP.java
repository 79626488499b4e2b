/*
 * Shows a preference screen for the lock, fingerprint, auto-lock delay, editor font size and
 * backup settings, and writes each change straight into the private "sharedPrefs" store. onCreate
 * reads the stored values, attaches one listener per preference and sets a default result that
 * tells the caller not to refresh. A lock change takes two activities in turn: LoginActivity first
 * confirms the current code, then LockActivity returns the new type and code, which
 * onActivityResult saves. A backup zips the files directory together with a CHECKSUM marker. A
 * restore unzips into the cache directory, checks that marker against a fresh digest and, once the
 * user confirms, replaces the files directory and sets a refresh result.
 */
package com.jl.secret_notes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivityBACKUP extends PreferenceActivity {
    
    /**
     * Request codes that let onActivityResult tell the login confirmation apart from the result of
     * setting up the new lock.
     */
    private int LAUNCH_LOCK_ACTIVITY = 1;
    private int LAUNCH_LOGIN_ACTIVITY_TO_CONFIRM_PASSWORD = 3;
    
    /**
     * Delays in milliseconds, from 30 seconds up to 20 minutes; this class does not read them
     * itself.
     */
    public static int[] timerValues = {30000, 60000, 120000, 180000, 300000, 600000, 900000, 1200000};
    
    /**
     * Keys in the sharedPrefs store; the same strings are used for the reads in onCreate and the
     * writes in the listeners and onActivityResult.
     */
    public static String LOCK_TYPE = "lock_type", LOCK_CODE = "lock_code", USE_FINGERPRINT = "use_fingerprint", LOCK_AFTER = "lock_after";
    public static String FONT_SIZE = "font_size";
    
    /**
     * Copies of the stored settings, read once in onCreate. Only font_size is updated later, when
     * its dialog saves, so lock_type and lock_code keep the values read at startup for the rest of
     * this activity's life.
     */
    private int lock_type;
    private String lock_code;
    private boolean use_fingerprint;
    private int lock_after;
    private int font_size;
    
    private SharedPreferences sharedPreferences;
	/**
	 * Each save takes a fresh editor from the shared store and commits it synchronously before the
	 * listener returns.
	 */
	private SharedPreferences.Editor editor;
    
    private Preference password;
    private CheckBoxPreference useFingerprint;
    private ListPreference lockAfterPreference;
    private Preference editorSizePreference;

    private Preference storeBackup;
    private Preference loadBackup;
    /**
     * True when the last storage action was storing a backup and false when it was loading one. It
     * is set before the permission check, so a grant that arrives later resumes the same action.
     */
    private boolean make = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    
        // Assumes the preference list sits three parents below a LinearLayout. The toolbar goes in
        // as that layout's first child, so it appears above the list.
        LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = new Toolbar(this);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 168));
        bar.setPopupTheme(R.style.AppTheme);
        bar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        bar.setTitle("This is the title");
        bar.setVisibility(View.VISIBLE);
        root.addView(bar, 0); // insert at top
    
        sharedPreferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        // The default -1 means no lock type has been stored yet, so none of the three summaries
        // below applies. The default delay index 2 selects "2 Minuten", and the default font size
        // is 20.
        lock_type = sharedPreferences.getInt(LOCK_TYPE, -1);
        lock_code = sharedPreferences.getString(LOCK_CODE, "0123");
        use_fingerprint = sharedPreferences.getBoolean(USE_FINGERPRINT, false);
        lock_after = sharedPreferences.getInt(LOCK_AFTER, 2);
        font_size = sharedPreferences.getInt(FONT_SIZE, 20);
        
        password = findPreference("updatePassword");
        // A click starts LoginActivity with the current type and code, so the user confirms the
        // existing lock before changing it; returning false keeps the default click handling.
        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("type", lock_type);
                intent.putExtra("code", lock_code);
                intent.putExtra("updateLogin", true);
                startActivityForResult(intent, LAUNCH_LOGIN_ACTIVITY_TO_CONFIRM_PASSWORD);
                return false;
            }
        });
        // Lock types are 0 for pattern, 1 for PIN and 2 for password; any other value, such as -1,
        // leaves the summary unset.
        if (lock_type == 0)
            password.setSummary("Muster");
        else if (lock_type == 1)
            password.setSummary("PIN");
        else if (lock_type == 2)
            password.setSummary("Passwort");
        
        useFingerprint = (CheckBoxPreference)findPreference("useFingerprint");
        useFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                // newValue is the checkbox's new state, compared through its string form;
                // returning true lets the checkbox accept the change.
                boolean fingerprintIsActive = newValue.toString().equals("true");
                
                editor = sharedPreferences.edit();
                editor.putBoolean(USE_FINGERPRINT, fingerprintIsActive);
                editor.commit();
                
                return true;
            }
        });
        // The checkbox is set from the value read out of sharedPrefs, which is the store the
        // listener writes to.
        useFingerprint.setDefaultValue(use_fingerprint);
        useFingerprint.setChecked(use_fingerprint);
        
        lockAfterPreference = (ListPreference)findPreference("lockAfter");
        final CharSequence[] entries = {"30 Sekunden", "1 Minute", "2 Minuten", "3 Minuten", "5 Minuten", "10 Minuten", "15 Minuten", "20 Minuten", "30 Minuten"};
        // Each entry value is its list index as a string, so the chosen value parses straight back
        // to an index into entries, and that index is what gets stored. For example, picking "5
        // Minuten" yields "4", stores 4 and shows entries[4] as the summary.
        final CharSequence[] entryValues = {"0", "1", "2", "3", "4", "5", "6", "7", "8"};
        lockAfterPreference.setEntries(entries);
        lockAfterPreference.setEntryValues(entryValues);
        lockAfterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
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
        // The stored index selects both the list item and its label; with the default 2 this shows
        // "2 Minuten".
        lockAfterPreference.setValueIndex(lock_after);
        lockAfterPreference.setSummary(entries[lock_after]);
        
        editorSizePreference = findPreference("editorSizePreference");
        editorSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivityBACKUP.this);
                alert.setTitle("Schriftgröße festlegen");
                alert.setMessage("Der Wert muss zwischen 5 und 50 liegen.");
                // The length filter allows two digits at most, so typed values range from 0 to 99
                // before the range check. An empty field fails to parse and is caught below.
                final EditText input = new EditText(SettingsActivityBACKUP.this);
                InputFilter[] inputlength = new InputFilter[1];
                input.setSingleLine(true);
                input.setText("" + font_size);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlength[0] = new InputFilter.LengthFilter(2);
                input.setFilters(inputlength);
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                alert.setView(input);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String value = input.getText().toString();
                        int fontsize;
                        try
                        {
                            fontsize = Integer.parseInt(value);
                        }
                        catch (NumberFormatException e)
                        {
                            // empty input counts as out of range
                            fontsize = -1;
                        }
                        
                        // Only 5 to 50 is saved. For example, "4" or "60" shows the range toast
                        // and keeps the old size. "12" is committed and copied into font_size, so
                        // the next dialog opens at 12, and it is shown as the summary.
                        if (fontsize >= 5 && fontsize <= 50)
                        {
                            editor = sharedPreferences.edit();
                            editor.putInt(FONT_SIZE, fontsize);
                            editor.commit();
                            font_size = fontsize;
                            
                            editorSizePreference.setSummary(value);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "WERTEBEREICH", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
                
                // Focus and select-all are applied after the dialog is shown, so typing replaces
                // the prefilled size.
                alert.show();
                input.setSelectAllOnFocus(true);
                input.requestFocus();
                
                return false;
            }
        });
        editorSizePreference.setSummary("" + font_size);

        storeBackup = findPreference("storeBackup");
        storeBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                folderChooser();
                return false;
            }
        });

        loadBackup = findPreference("loadBackup");
        loadBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                fileChooser();
                return false;
            }
        });

        // Default result for the caller: no refresh. applyBackupFromCache replaces this with
        // refresh set to true after a restore.
        Intent result = new Intent();
        result.putExtra("refresh", false);
        setResult(Activity.RESULT_OK, result);
        
    }
    
    public void fileChooser()
    {
        // make is cleared before the permission check, so a grant that arrives later reruns this
        // method rather than storing a backup.
        make = false;
        if (!isStoragePermissionGranted())
            return;

        // Mode 1 picks a single file, starting at the external storage root and filtered to zip
        // files.
        FolderPicker pickerDialog = new FolderPicker(1, Environment.getExternalStorageDirectory().getAbsolutePath(), this);
        pickerDialog.setFileType("zip");
        pickerDialog.showDialog();
        pickerDialog.setOnFileSelectedListener(new FolderPicker.OnFileSelectedListener()
        {
            @Override
            public void onFileSelected(final String filePath)
            {
                // The cache is emptied first, so the digest computed below covers only the
                // unzipped backup.
                clearCacheDir();
                ZipUtils zipUtils = new ZipUtils();
                zipUtils.extractZip(filePath, getCacheDir().getAbsolutePath());

                // The marker folder should hold exactly one file, whose name without its extension
                // is the stored digest. That file is deleted before hashing, matching
                // createBackup, which computes the digest before the marker exists.
                File metadata_folder = new File(getCacheDir().getAbsolutePath() + File.separator + "CHECKSUM");
                File[] files = metadata_folder.listFiles();
                String metadata_checksum = "";
                if (files != null && files.length == 1)
                {
                    metadata_checksum = files[0].getName();
                    if (metadata_checksum.contains("."))
                        metadata_checksum = metadata_checksum.split("\\.")[0];
                    files[0].delete();
                }

                // FolderUtils combines digests over the whole cache tree, and the result is hashed
                // again. A match means the unzipped content equals what was zipped.
                String filesCache = FolderUtils.md5_recursive(getCacheDir().getAbsolutePath());
                String total_md5 = MD5.calculateMD5(filesCache);
                // On a match the user must confirm the overwrite. Cancel only clears the cache, so
                // the unzipped data never reaches the files directory.
                if (total_md5.equals(metadata_checksum))
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivityBACKUP.this);
                    alert.setTitle("Achtung!");
                    alert.setMessage("Alle Dateien werden überschrieben.");
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            applyBackupFromCache();
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            clearCacheDir();
                        }
                    });
                    alert.show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Backup fehlerhaft", Toast.LENGTH_LONG).show();
                    clearCacheDir();
                }
            }
        });
    }

    public void applyBackupFromCache()
    {
        // The order matters: the files directory is emptied, the verified cache is copied in, and
        // then the cache is cleared. The result then asks the caller to refresh.
        clearDataDir();
        FolderUtils.copyRecursive(getCacheDir().getAbsolutePath(), getFilesDir().getAbsolutePath());
        clearCacheDir();
        Intent result = new Intent();
        result.putExtra("refresh", true);
        setResult(Activity.RESULT_OK, result);
    }

    public void clearDataDir()
    {
        FolderUtils.delete_recursive(getFilesDir().getAbsolutePath());
    }

    public void clearCacheDir()
    {
        FolderUtils.delete_recursive(getCacheDir().getAbsolutePath());
    }

    public void folderChooser()
    {
        // make is set before the permission check, so a grant that arrives later stores a backup
        // instead of loading one.
        make = true;
        if (!isStoragePermissionGranted())
            return;

        // Mode 0 picks a destination folder, starting at the external storage root.
        FolderPicker pickerDialog = new FolderPicker(0, Environment.getExternalStorageDirectory().getAbsolutePath(), this);
        pickerDialog.showDialog();
        pickerDialog.setOnFolderSelectedListener(new FolderPicker.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(String destinationFolder)
            {
                createBackup(destinationFolder);
            }
        });
    }

    public void createBackup(String destinationFolder)
    {
        // The digest of the files directory is computed before the marker file exists, and the
        // marker is named after that digest. The zip therefore carries its own checksum as a file
        // name, which fileChooser reads back.
        String filesLocal_data = FolderUtils.md5_recursive(getFilesDir().getAbsolutePath());
        String total_md5 = MD5.calculateMD5(filesLocal_data);
        String crc_file_path = getFilesDir().getAbsolutePath() + File.separator + "CHECKSUM" + File.separator + total_md5 + ".txt";
        File crc_file = new File(crc_file_path);
        if (!crc_file.getParentFile().exists())
            crc_file.getParentFile().mkdirs();

        try
        {
            crc_file.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        ZipUtils zipUtils = new ZipUtils();
        // The file name contains the current local time to the second, so backups made at
        // different seconds never share a name.
        String zip_file_name = "backup_notes_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + ".zip";
        String zip_file_path = destinationFolder + File.separator + zip_file_name;

        // A failed zip only shows a toast; nothing is retried.
        if (!zipUtils.zipRecursive(getFilesDir().getAbsolutePath(), zip_file_path))
            Toast.makeText(getApplicationContext(), "Backup fehlgeschlagen", Toast.LENGTH_LONG).show();
        // The marker file is deleted whether or not zipping succeeded, so it never stays among the
        // note files.
        crc_file.delete();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // After LockActivity succeeds, the new type and code are committed together and the
        // summary follows the same type mapping as in onCreate. A cancel only shows a toast.
        if (requestCode == LAUNCH_LOCK_ACTIVITY)
        {
            if (resultCode == RESULT_OK)
            {
                int type = data.getIntExtra("type", -1);
                String code = data.getStringExtra("code");
                
                editor = sharedPreferences.edit();
                editor.putInt(LOCK_TYPE, type);
                editor.putString(LOCK_CODE, code);
                editor.commit();
    
                if (type == 0)
                    password.setSummary("Muster");
                else if (type == 1)
                    password.setSummary("PIN");
                else if (type == 2)
                    password.setSummary("Passwort");
            }
            if (resultCode == RESULT_CANCELED)
                Toast.makeText(getApplicationContext(), "cancel password", Toast.LENGTH_LONG).show();
        }
        else if (requestCode == LAUNCH_LOGIN_ACTIVITY_TO_CONFIRM_PASSWORD)
        {
            // LockActivity opens only after the login confirms the current code, so a new lock
            // cannot be set without that confirmation.
            if (resultCode == RESULT_OK)
            {
                startActivityForResult(new Intent(getApplicationContext(), LockActivity.class), LAUNCH_LOCK_ACTIVITY);
            }
        }
    }

    /**
     * From API 23 on, the permission is checked at runtime. If it is missing, a request is started
     * and false is returned, so the caller stops and onRequestPermissionsResult resumes later.
     * Older versions need no runtime check.
     */
    public boolean isStoragePermissionGranted()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, the pending action resumes according to make. A store writes straight into
        // the public Downloads folder without showing the folder picker, while a load reopens the
        // file picker. A denial does nothing. The toast reports whether the first permission in
        // the result is the storage permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            boolean equals = permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Toast.makeText(getApplicationContext(), "permission equal: " + equals, Toast.LENGTH_LONG).show();
            if (make)
                createBackup(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            else
                fileChooser();
        }
    }

}
