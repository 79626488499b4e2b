/*
 * Robolectric tests that drive the settings screen through its preferences and dialogs, then check
 * both the stored preferences and their effect on other screens: font size, lock timeout, storing
 * a backup, a failed backup, and loading a backup after its checksum is verified. The helpers
 * find, listed, pickRow and shownPath walk the view tree of the folder picker dialog to read its
 * rows, click them and read the shown path. Login, settings navigation, clock advancement through
 * idle, and the note folder under root all come from AppTest.
 */
package com.jl.secret_notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class SettingsTest extends AppTest {

    /**
     * Opens the size dialog and types into it, so the dialog's view itself must be the EditText.
     * It confirms with the positive button, and idle(0) then runs posted work so the summary and
     * preferences reflect the outcome before anyone reads them.
     */
    private void enterFontSize(SettingsFragment fragment, String size) {
        clickPreference(fragment, "editorSizePreference");
        ((EditText) shadowOf(dialog()).getView()).setText(size);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void fontSizeFromTenToFiftyIsStoredAndUsedByTheEditor() {
        loggedIn();
        SettingsFragment fragment = openSettings();
        // Empty, 9 and 51 fall outside the accepted 10 to 50 range. After each one the summary
        // stays at "30" and no FONT_SIZE key exists, so a refusal that follows another refusal is
        // checked as well.
        for (String refused : new String[] {"", "9", "51"}) {
            enterFontSize(fragment, refused);
            assertEquals("30", fragment.findPreference("editorSizePreference").getSummary());
            assertFalse(prefs().contains(SettingsFragment.FONT_SIZE));
        }
        enterFontSize(fragment, "42");
        assertEquals("42", fragment.findPreference("editorSizePreference").getSummary());
        closeSettings();

        click(main, R.id.btn_new_note);
        NotepadActivity editor = launch(NotepadActivity.class, nextStarted(main)).get();
        // The editor reports its text size in pixels, so 42 sp is converted with the same display
        // metrics first; the 0.01 delta absorbs float rounding.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 42, main.getResources().getDisplayMetrics());
        assertEquals(size, ((TextView) editor.findViewById(R.id.note)).getTextSize(), 0.01);
    }

    @Test
    public void lockAfterChoiceIsStoredAndUsedByBothScreens() {
        loggedIn();
        SettingsFragment fragment = openSettings();
        clickPreference(fragment, "lockAfter");
        // Choosing row 0 must store 0 under LOCK_AFTER and set the summary to the matching string
        // resource.
        dialog().getListView().performItemClick(null, 0, 0);
        idle(0);
        assertEquals(0, prefs().getInt(SettingsFragment.LOCK_AFTER, -1));
        assertEquals(main.getString(R.string.settings_activity_12), fragment.findPreference("lockAfter").getSummary());
        closeSettings();

        // The two idle calls bracket the lock: nothing has started after 29 s, but a timeout
        // intent has started by 31 s.
        idle(29_000);
        assertEquals(null, nextStarted(main));
        idle(2_000);
        assertTrue(nextStarted(main).getBooleanExtra("timeout", false));

        click(main, R.id.btn_new_note);
        NotepadActivity editor = launch(NotepadActivity.class, nextStarted(main)).get();
        // The editor honours the same limit, so 31 s of idle there also starts a timeout intent.
        idle(31_000);
        assertTrue(nextStarted(editor).getBooleanExtra("timeout", false));
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, including the root
     * itself, or null. Button extends TextView, so shownPath works only while the path label comes
     * before every button in this order.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The names that the FolderPicker dialog lists. */
    private static List<String> listed(AlertDialog picker) {
        // The cast means the picker's adapter must hold File items; the names come back in adapter
        // order.
        ListView files = find(shadowOf(picker).getView(), ListView.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) {
            names.add(((File) files.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static void pickRow(AlertDialog picker, String name) {
        ListView files = find(shadowOf(picker).getView(), ListView.class);
        // Rows are looked up by name, so the tests do not depend on where a row sits in the list.
        int position = listed(picker).indexOf(name);
        files.performItemClick(null, position, position);
        // Lets the picker handle the click before the next lookup of its rows.
        idle(0);
    }

    private static String shownPath(AlertDialog picker) {
        return find(shadowOf(picker).getView(), TextView.class).getText().toString();
    }

    private void makeNotes() throws Exception {
        // The backup assertions later expect these notes as /1000/2000,2000 and /3000,3000.txt.
        File trip = folder(root, 1000, "Trip");
        write(new File(trip, "2000,2000"), "Inside");
        write(new File(root, "3000,3000.txt"), "Note");
    }

    @Test
    public void backupIsStoredInAFolderPickedByWalking() throws Exception {
        makeNotes();
        File external = Environment.getExternalStorageDirectory();
        new File(external, "Docs/Old").mkdirs();
        loggedIn();
        SettingsFragment fragment = openSettings();
        clickPreference(fragment, "storeBackup");
        // Before storage permission is granted, the click must not show the picker; dialog() may
        // be null when no dialog has been shown.
        assertTrue(dialog() == null || !dialog().isShowing());
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is marked in the shadow application and then delivered by hand to the fragment
        // under request code 1.
        fragment.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        AlertDialog picker = dialog();
        pickRow(picker, "Docs");
        pickRow(picker, "Old");
        assertEquals(new File(external, "Docs/Old").getAbsolutePath(), shownPath(picker));
        // The ImageButton goes up one level, back to Docs, whose only entry is Old.
        find(shadowOf(picker).getView(), ImageButton.class).performClick();
        assertEquals(Arrays.asList("Old"), listed(picker));
        // The first Button in the tree opens the new-folder dialog. After it is confirmed with
        // "Backups", the picker lists the new folder beside Old.
        find(shadowOf(picker).getView(), Button.class).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Backups");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Arrays.asList("Backups", "Old"), listed(picker));
        pickRow(picker, "Backups");
        // Confirming the picker writes the zip into the folder picked last, Docs/Backups.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        File[] zips = new File(external, "Docs/Backups").listFiles();
        assertEquals(1, zips.length);
        // The name must be backup_notes_, then 8 digits, an underscore, 6 digits and .zip; the
        // name itself serves as the failure message.
        assertTrue(zips[0].getName(), zips[0].getName().matches("backup_notes_\\d{8}_\\d{6}\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        Collections.sort(entries);
        // Five entries are expected: four note files, given as paths under root with a leading
        // slash, and one checksum entry. After sorting, "/CHECKSUM" comes last because 'C' sorts
        // after the digits '1' and '3'.
        assertEquals(5, entries.size());
        assertEquals(Arrays.asList("/1000/2000,2000", "/1000/edited.txt", "/1000/name.txt", "/3000,3000.txt"), entries.subList(0, 4));
        assertTrue(entries.get(4), entries.get(4).matches("/CHECKSUM/[0-9a-f]{32}\\.txt"));
        // The CHECKSUM folder under root must still exist (list() on a missing folder gives null)
        // but be empty once the backup is written.
        assertEquals(0, new File(root, "CHECKSUM").list().length);
        closeSettings();
        assertEquals(Arrays.asList("Trip", "Note"), names());
    }

    @Test
    public void backupWithANoteThatCannotBeReadIsReportedAsFailed() throws Exception {
        makeNotes();
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loggedIn();
        SettingsFragment fragment = openSettings();
        // A symbolic link to a target that does not exist gives a note entry that cannot be read,
        // so the backup must end with the failure toast.
        Files.createSymbolicLink(new File(root, "5000,5000").toPath(), Paths.get("gone"));
        clickPreference(fragment, "storeBackup");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(main.getString(R.string.settings_activity_29), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupIsCheckedThenLoadedAndAChangedOneRefused() throws Exception {
        makeNotes();
        File external = Environment.getExternalStorageDirectory();
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loggedIn();
        SettingsFragment fragment = openSettings();
        clickPreference(fragment, "storeBackup");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The picker was confirmed at its starting folder, so the zip sits directly in external
        // storage.
        File backup = external.listFiles((dir, name) -> name.endsWith(".zip"))[0];

        // changed.zip copies every entry but replaces the content of /3000,3000.txt with "Forged",
        // so the stored checksum no longer matches.
        File changed = new File(external, "changed.zip");
        try (ZipFile zip = new ZipFile(backup);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                byte[] content = zip.getInputStream(entry).readAllBytes();
                out.write(entry.getName().equals("/3000,3000.txt") ? "Forged".getBytes() : content);
            }
        }
        // A plain .txt file and a Music folder test the load picker's filter. It must list folders
        // first, then .zip files, and leave notes.txt out.
        new File(external, "notes.txt").createNewFile();
        new File(external, "Music").mkdir();
        // The notes diverge from the backup: Trip is removed and a later note is added, so only a
        // real restore brings back the first and removes the second.
        FolderUtils.delete_recursive(new File(root, "1000").getAbsolutePath());
        write(new File(root, "4000,4000"), "Later");

        clickPreference(fragment, "loadBackup");
        assertEquals(Arrays.asList("Music", backup.getName(), "changed.zip"), listed(dialog()));
        pickRow(dialog(), "changed.zip");
        // The forged backup is refused with a toast, and the notes stay as they were; 4000,4000
        // still holds "Later".
        assertEquals(main.getString(R.string.settings_activity_25), ShadowToast.getTextOfLatestToast());
        assertEquals("Later", read(new File(root, "4000,4000")));

        clickPreference(fragment, "loadBackup");
        pickRow(dialog(), backup.getName());
        // A backup that passes the check first asks for confirmation; the restore runs only after
        // the positive button.
        assertEquals(main.getString(R.string.settings_activity_24), shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(new File(root, "4000,4000").exists());
        // Neither zip may stay open once the load has finished.
        assertFalse(isOpen(changed) || isOpen(backup));
        closeSettings();
        assertEquals(Arrays.asList("Trip", "Note"), names());
        // Tapping the first row opens the restored Trip folder, whose only note must be "Inside".
        tap(0);
        assertEquals(Arrays.asList("Inside"), names());
    }

    /** Whether this process still holds a file descriptor on the file. */
    private static boolean isOpen(File file) throws IOException {
        // On Linux each entry of /proc/self/fd is a symbolic link to the file that the descriptor
        // has open.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // toRealPath resolves links on both sides. If the file itself is gone it
                    // throws, the catch below swallows that, and the method gives false.
                    if (Files.readSymbolicLink(descriptor).equals(file.toPath().toRealPath())) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                    // closed between the listing and this read
                }
            }
        }
        return false;
    }

    @Test
    public void olderSettingsScreenAsksForTheBackupToLoadOnceStorageIsGranted() {
        // The older settings activity must do the same: once storage is granted, it opens the
        // picker for choosing a backup to load.
        SettingsActivityBACKUP old = Robolectric.buildActivity(SettingsActivityBACKUP.class).setup().get();
        Preference load = old.findPreference("loadBackup");
        load.getOnPreferenceClickListener().onPreferenceClick(load);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        old.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals(old.getString(R.string.folder_picker_2), shadowOf(dialog()).getTitle());
        // Asking for the backup must not create anything in the public Downloads folder, which may
        // also not exist (null).
        String[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
        assertTrue(downloads == null || downloads.length == 0);
    }
}
