/*
 * Tests notes and folders in MainActivity and NotepadActivity against real files under the app's
 * files directory. A note is a file named "created,edited" with the two times as numbers,
 * sometimes followed by ".txt". A folder is a directory named by its creation time, holding
 * name.txt and edited.txt. Tests build such trees with folder and write before loggedIn, so the
 * list shows them. They then tap, long-press and use dialogs and menus, and check both the shown
 * names and the files on disk. The editor's results reach MainActivity through returnTo.
 */
package com.jl.secret_notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class NotesTest extends AppTest {

    private Intent editorRequest;

    /** Opens the editor that the new-note button or a tap on a note starts. */
    private ActivityController<NotepadActivity> editor() {
        // Must follow the click or tap that opened the editor, because it takes the next started
        // intent.
        editorRequest = nextStarted(main);
        return launch(NotepadActivity.class, editorRequest);
    }

    /** Leaves the editor with back and hands its result to MainActivity. */
    private void leave(ActivityController<NotepadActivity> editor) {
        // Back comes before destroy, so the editor's result is set when returnTo delivers it.
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        returnTo(mainController, editorRequest, editor.get());
    }

    private static void type(ActivityController<NotepadActivity> editor, String text) {
        ((EditText) editor.get().findViewById(R.id.note)).setText(text);
    }

    private static String[] files(File folder) {
        // File.list has no fixed order, so the names are sorted to give stable indices.
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void newNoteIsSavedInTheFolderShownAndListed() throws Exception {
        loggedIn();
        click(main, R.id.btn_new_note);
        ActivityController<NotepadActivity> editor = editor();
        // The leading blank lines are dropped from the saved text, and the first line that is not
        // blank becomes the name in the list.
        type(editor, "\n \nShopping\nmilk");
        leave(editor);

        String[] saved = files(root);
        assertEquals(1, saved.length);
        String[] dates = saved[0].split(",");
        // A new note's file name has no ".txt" and carries the same time twice. For example,
        // "1700,1700" splits into two equal parts.
        assertEquals(dates[0], dates[1]);
        assertEquals("Shopping\nmilk", read(new File(root, saved[0])));
        assertEquals(Arrays.asList("Shopping"), names());
        String shownDates = ((TextView) row(0).findViewById(R.id.noteDate)).getText().toString();
        String date = new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(Long.parseLong(dates[0])));
        // The row shows the created and edited times, in this format, joined by a comma.
        assertEquals(date + ", " + date, shownDates);

        click(main, R.id.btn_new_note);
        leave(editor());
        // A new note left empty writes no file, so the folder still holds only the first note.
        assertEquals(1, root.list().length);
    }

    @Test
    public void editedNoteIsRenamedAndStampsEveryFolderUpToTheRoot() throws Exception {
        File outer = folder(root, 1000, "Outer");
        File inner = folder(outer, 2000, "Inner");
        write(new File(inner, "3000,3000"), "Old text");
        prefs().edit().putInt(SettingsFragment.FONT_SIZE, 25).commit();
        loggedIn();
        // The taps open the outer folder, then the inner folder, then the note, each of which is
        // row 0 at its level.
        tap(0);
        tap(0);
        tap(0);
        ActivityController<NotepadActivity> editor = editor();
        NoteEditText note = editor.get().findViewById(R.id.note);
        assertEquals("Old text", note.getText().toString());
        // The stored font size 25 is used in sp.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, main.getResources().getDisplayMetrics());
        assertEquals(size, note.getTextSize(), 0.01);
        long before = System.currentTimeMillis();
        type(editor, "New text");
        leave(editor);

        String[] saved = files(inner);
        assertEquals(3, saved.length);
        // Sorted names put the note first ('3' comes before 'e' and 'n'). The edited file keeps
        // its created time 3000, gets the save time and ".txt", and replaces the old file, so
        // there are exactly three files.
        assertTrue(saved[0], saved[0].matches("3000,\\d+\\.txt"));
        // substring(5, length - 4) removes "3000," and ".txt", leaving the save time.
        assertTrue(Long.parseLong(saved[0].substring(5, saved[0].length() - 4)) >= before);
        assertEquals("New text", read(new File(inner, saved[0])));
        assertTrue(Long.parseLong(read(new File(inner, "edited.txt"))) >= before);
        assertTrue(Long.parseLong(read(new File(outer, "edited.txt"))) >= before);
        // The edit time is written into each folder on the way up, but the root has no edited.txt.
        assertFalse(new File(root, "edited.txt").exists());
        assertEquals(Arrays.asList("New text"), names());
    }

    private File onlyNote(File folder) {
        for (File file : folder.listFiles()) {
            if (!file.getName().endsWith("edited.txt") && !file.getName().equals("name.txt")) {
                return file;
            }
        }
        // Null when the folder holds no note.
        return null;
    }

    /** Opens the first note, types the text and picks the menu item. */
    private void editAndPick(String text, int menuItem) {
        tap(0);
        ActivityController<NotepadActivity> editor = editor();
        type(editor, text);
        shadowOf(editor.get()).clickMenuItem(menuItem);
        editor.pause().stop().destroy();
        returnTo(mainController, editorRequest, editor.get());
    }

    @Test
    public void menuSavesDiscardsAndDeletes() throws Exception {
        File folder = folder(root, 1000, "Folder");
        write(new File(folder, "2000,2000"), "Before");
        loggedIn();
        tap(0);
        // Menu item 2 discards the edit, 1 saves it and 0 deletes the note, as the three checks
        // below show.
        editAndPick("Discarded", 2);
        assertEquals("Before", read(onlyNote(folder)));
        editAndPick("Saved", 1);
        assertEquals("Saved", read(onlyNote(folder)));
        long before = System.currentTimeMillis();
        editAndPick("Deleted", 0);
        assertEquals(null, onlyNote(folder));
        // Deleting a note also writes a new edit time into its folder.
        assertTrue(Long.parseLong(read(new File(folder, "edited.txt"))) >= before);
        assertTrue(names().isEmpty());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void newFolder(String name) {
        click(main, R.id.btn_new_folder);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void foldersAreMadeEnteredLeftRenamedAndDeleted() throws Exception {
        loggedIn();
        newFolder("Work");
        assertEquals(Arrays.asList("Work"), names());
        File work = root.listFiles()[0];
        tap(0);
        // The path label lists each folder name between " / " separators, starting at the root.
        assertEquals(" / Work / ", text(main.getWindow().getDecorView(), R.id.pathLabel));
        assertTrue(main.findViewById(R.id.btn_back).isEnabled());
        newFolder("Plans");
        tap(0);
        assertEquals(" / Work / Plans / ", text(main.getWindow().getDecorView(), R.id.pathLabel));
        // Plans now holds a note, so the later delete removes a folder tree that is not empty.
        write(new File(work.listFiles(File::isDirectory)[0], "3000,3000"), "Inside");
        click(main, R.id.btn_back);
        click(main, R.id.btn_back);
        assertEquals(" / ", text(main.getWindow().getDecorView(), R.id.pathLabel));
        assertFalse(main.findViewById(R.id.btn_back).isEnabled());

        longPress(0);
        View details = shadowOf(dialog()).getView();
        details.findViewById(R.id.img_btn_rename).performClick();
        ((EditText) details.findViewById(R.id.editTextName)).setText("Job");
        details.findViewById(R.id.img_btn_ok).performClick();
        // Renaming rewrites name.txt only; the directory keeps its time-based name, so work still
        // points to it.
        assertEquals("Job", read(new File(work, "name.txt")));
        assertEquals(Arrays.asList("Job"), names());

        longPress(0);
        shadowOf(dialog()).getView().findViewById(R.id.btn_delete).performClick();
        assertFalse(work.exists());
        assertTrue(names().isEmpty());
    }

    @Test
    public void detailsShowNameSizeAndDates() throws Exception {
        File trip = folder(root, 1000, "Trip");
        // edited.txt is replaced, so the edited date shown differs from the creation time 1000 in
        // the directory name.
        write(new File(trip, "edited.txt"), "90000000");
        File photos = folder(trip, 2000, "Photos");
        write(new File(trip, "3000,4000"), "a");
        write(new File(photos, "5000,6000.txt"), "b");
        write(new File(root, "7000,80000000.txt"), "Hello");
        loggedIn();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");

        longPress(0);
        View details = shadowOf(dialog()).getView();
        assertEquals("Trip", text(details, R.id.name));
        // Trip holds one folder (Photos) and two notes, one directly and one in Photos; name.txt
        // and edited.txt are not counted.
        assertEquals("1 folders, 2 notes", text(details, R.id.size));
        assertEquals(format.format(new Date(1000)), text(details, R.id.created));
        assertEquals(format.format(new Date(90000000)), text(details, R.id.edited));
        dialog().cancel();

        // Folders are listed first, so the note is row 1; its details button opens the same dialog
        // as a long press.
        row(1).findViewById(R.id.btn_details).performClick();
        details = shadowOf(dialog()).getView();
        assertEquals("Hello", text(details, R.id.name));
        // A note's size is the byte length of its file, and its name is its text.
        assertEquals("5 bytes", text(details, R.id.size));
        assertEquals(format.format(new Date(80000000)), text(details, R.id.edited));
    }

    private void sortBy(int order) {
        click(main, R.id.btn_sort);
        dialog().getListView().performItemClick(null, order, order);
        idle(0);
    }

    @Test
    public void sixSortOrdersKeepFoldersFirstAndTheChoiceIsKept() throws Exception {
        folder(root, 5000, "A folder");
        folder(root, 1000, "b folder");
        write(new File(root, "4000,5000.txt"), "Alpha");
        write(new File(root, "2000,9000.txt"), "beta");
        write(new File(root, "3000,4000.txt"), "gamma");
        loggedIn();
        // Folders come first in every order. Rows 0 and 1 sort by name, ascending then descending.
        // Rows 2 and 3 sort by created time (folders 1000 and 5000; notes beta 2000, gamma 3000,
        // Alpha 4000). Rows 4 and 5 sort by edited time (folders 1000 and 5000; notes gamma 4000,
        // Alpha 5000, beta 9000), ascending then descending.
        String[][] orders = {
                {"A folder", "b folder", "Alpha", "beta", "gamma"},
                {"b folder", "A folder", "gamma", "beta", "Alpha"},
                {"b folder", "A folder", "beta", "gamma", "Alpha"},
                {"A folder", "b folder", "Alpha", "gamma", "beta"},
                {"b folder", "A folder", "gamma", "Alpha", "beta"},
                {"A folder", "b folder", "beta", "Alpha", "gamma"}};
        for (int order = 0; order < 6; order++) {
            sortBy(order);
            assertEquals(Arrays.asList(orders[order]), names());
        }
        sortBy(3);
        // A new MainActivity still lists in order 3, so the chosen order is stored.
        loggedIn();
        assertEquals(Arrays.asList(orders[3]), names());
    }

    /** Picks cut or copy in the details dialog of a row. */
    private void pick(int position, int button) {
        longPress(position);
        shadowOf(dialog()).getView().findViewById(button).performClick();
        idle(0);
    }

    @Test
    public void copiedOrCutItemIsGreyedAndPastedIntoAnotherFolder() throws Exception {
        File target = folder(root, 1000, "Target");
        File trip = folder(root, 2000, "Trip");
        write(new File(trip, "3000,3000"), "Inside");
        write(new File(root, "4000,4000"), "Note");
        loggedIn();

        pick(2, R.id.btn_copy);
        // A copied row is marked, the new-note button is hidden, and tapping the marked note opens
        // no editor.
        assertEquals(main.getString(R.string.main_activity_14), text(row(2), R.id.noteCopy));
        assertEquals(View.GONE, main.findViewById(R.id.btn_new_note).getVisibility());
        tap(2);
        assertEquals(null, nextStarted(main));
        // Cancelling clears the mark and hides the paste button.
        click(main, R.id.btn_paste_cancel);
        assertEquals("", text(row(2), R.id.noteCopy));
        assertEquals(View.GONE, main.findViewById(R.id.btn_paste).getVisibility());

        pick(1, R.id.btn_cut);
        // Cutting and pasting into the same folder leaves the item where it is; cut returns early
        // when source and target are the same path.
        click(main, R.id.btn_paste);
        assertEquals("Inside", read(new File(trip, "3000,3000")));
        pick(2, R.id.btn_cut);
        click(main, R.id.btn_paste);
        assertEquals("Note", read(new File(root, "4000,4000")));

        pick(2, R.id.btn_copy);
        // Row 0 is Target, so the copied note is pasted into it.
        tap(0);
        click(main, R.id.btn_paste);
        click(main, R.id.btn_back);
        // Back at the root, Trip is cut and pasted into Target, which moves it into Target/2000
        // together with its name.txt.
        pick(1, R.id.btn_cut);
        tap(0);
        click(main, R.id.btn_paste);
        // Inside Target the moved folder comes before the note.
        assertEquals(Arrays.asList("Trip", "Note"), names());
        assertEquals("Inside", read(new File(target, "2000/3000,3000")));
        assertEquals("Trip", read(new File(target, "2000/name.txt")));
        assertFalse(trip.exists());
        assertEquals("Note", read(new File(target, "4000,4000")));
        assertEquals("Note", read(new File(root, "4000,4000")));

        // Trip, now row 0 inside Target, is copied back to the root, so both places hold the tree.
        pick(0, R.id.btn_copy);
        click(main, R.id.btn_back);
        click(main, R.id.btn_paste);
        assertEquals("Inside", read(new File(root, "2000/3000,3000")));
        assertEquals("Inside", read(new File(target, "2000/3000,3000")));
        tap(0);
        // Row 1 in Target is the note. Cutting it onto the root's note with the same name
        // overwrites that note (REPLACE_EXISTING) and then deletes the source.
        pick(1, R.id.btn_cut);
        click(main, R.id.btn_back);
        click(main, R.id.btn_paste);
        assertFalse(new File(target, "4000,4000").exists());
    }

    @Test
    public void backTwiceLeavesAndMenuOpensSettingsOrCloses() {
        loggedIn();
        main.onBackPressed();
        // The first back only shows a hint.
        assertEquals(main.getString(R.string.main_activity_15), ShadowToast.getTextOfLatestToast());
        idle(2100);
        // After 2.1 seconds the next back shows the hint again instead of closing, and only the
        // quick back after it finishes MainActivity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        loggedIn();
        // Menu item 0 opens settings, and item 1 finishes MainActivity.
        shadowOf(main).clickMenuItem(0);
        assertEquals(SettingsFragmentActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(1);
        assertTrue(main.isFinishing());
    }
}
