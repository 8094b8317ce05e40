/*
 * Drives the settings and terms screen (Service), one test per job: the terms page, saved
 * preferences and their effect on Main and Entries, maintaining items and units, and backup and
 * restore through document pickers. Each test opens Service from Main's menu and keeps its
 * controller, so it can re-read the activity or move it through pause and stop. Buttons are found
 * by their label text, and preferences are read back from the "localPreferences" file the app
 * writes.
 */
package com.norlarix.simplelist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Controller of the Service opened last; tests get the current activity from it and drive its
     * lifecycle.
     */
    private ActivityController<Service> controller;

    /**
     * Picks a menu item on Main and starts the Service activity that item launches.
     */
    private Service open(Main main, int menuItem) {
        AppDriver.menu(main, menuItem);
        controller = AppDriver.follow(Service.class, AppDriver.nextStarted(main));
        return controller.get();
    }

    /**
     * Finds the view showing the label's text anywhere in the window, clicks it, then runs pending
     * main-thread work so dialogs and results are in place.
     */
    private void click(Service service, int label) {
        AppDriver.withText(service.getWindow().getDecorView(), service.getString(label)).performClick();
        AppDriver.idle();
    }

    /** Job 16: the terms page loads the bundled eula. */
    @Test
    public void termsPageShowsEula() {
        Service service = open(AppDriver.startMain(), R.id.terms);
        assertEquals(View.VISIBLE, service.webView.getVisibility());
        // The page comes from the app's bundled asset folder.
        assertEquals("file:///android_asset/eula.html", shadowOf(service.webView).getLastLoadedUrl());
    }

    /** Job 17: theme, username, remember store and tooltips are saved and take effect. */
    @Test
    public void settingsAreSavedAndTakeEffect() throws Exception {
        Main main = AppDriver.startMain();
        Service service = open(main, R.id.settings);
        // With no username saved, the label shows "anon".
        assertEquals(service.getString(R.string.username, "anon"), service.maintainUserLabel.getText().toString());
        click(service, R.string.changeTheme);
        // Theme option 1 saves "dark" and switches the app to night mode.
        AppDriver.pickItem(1);
        assertEquals("dark", prefs().getString("theme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The activity is read again from the controller after the theme change instead of keeping
        // the old reference.
        service = controller.get();
        click(service, R.string.changeTheme);
        // Option 2 removes the theme key rather than saving a value.
        AppDriver.pickItem(2);
        assertFalse(prefs().contains("theme"));
        service = controller.get();
        click(service, R.string.maintainUser);
        AppDriver.answer("Zoe", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Zoe", prefs().getString("username", ""));
        ToggleButton store = service.rememberStoreToggleButton;
        // Remember store starts on; turning it off saves "OFF".
        assertTrue(store.isChecked());
        store.performClick();
        assertEquals("OFF", prefs().getString("rememberStore", ""));
        service.tooltipsToggleButton.performClick();
        assertEquals("OFF", prefs().getString("tooltips", ""));

        // A new Main reads the saved preferences: with tooltips off, its tooltip view is gone.
        Main again = AppDriver.launch(null).get();
        assertEquals(View.GONE, again.modeTT.getVisibility());
        again.addButton.performClick();
        AppDriver.answer("Week", AlertDialog.BUTTON_POSITIVE);
        Entries entries = AppDriver.follow(Entries.class, AppDriver.nextStarted(again)).get();
        entries.entItemText.setText("Tea");
        entries.entStoreText.setText("Corner");
        assertEquals(View.GONE, entries.newTT.getVisibility());
        entries.saveEntButton.performClick();
        // With remember store off, the store field empties after saving.
        assertEquals("", entries.entStoreText.getText().toString());
        AppDriver.menu(entries, R.id.shareFile);
        Intent send = AppDriver.nextStarted(entries).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared file carries the username saved above.
        assertTrue(MainTest.read(entries, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).contains("<username>Zoe</username>"));
    }

    /** Job 18: items are listed, added, edited and deleted; back returns to settings. */
    @Test
    public void maintainItemsAddEditDelete() {
        // One stored item, so the list starts with one row.
        new DBOps(AppDriver.context()).addItem("Milk");
        Service service = open(AppDriver.startMain(), R.id.settings);
        click(service, R.string.maintainItems);
        assertEquals(View.VISIBLE, service.listLayout.getVisibility());
        assertEquals(1, service.listView.getCount());
        service.addButton.performClick();
        AppDriver.answer("Bob's tea", AlertDialog.BUTTON_POSITIVE);
        AppDriver.tap(service.listView, 0);
        // Tapping row 0 opens an edit dialog; its answer renames that item.
        AppDriver.answer("Oat milk", AlertDialog.BUTTON_POSITIVE);
        DBOps db = new DBOps(service);
        assertEquals(2, db.fetchItems(new ArrayList<>()).size());
        assertTrue(db.fetchItems(new ArrayList<>()).contains("Oat milk"));
        AppDriver.tap(service.listView, 1);
        // On row 1's dialog, negative then positive is expected to delete that item.
        AppDriver.button(AlertDialog.BUTTON_NEGATIVE);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Oat milk]", db.fetchItems(new ArrayList<>()).toString());
        // Back from the list returns to the settings layout instead of leaving the activity.
        service.onBackPressed();
        assertEquals(View.VISIBLE, service.settingsLayout.getVisibility());
        assertEquals(View.GONE, service.listLayout.getVisibility());
        click(service, R.string.maintainUnits);
        service.addButton.performClick();
        AppDriver.answer("kg", AlertDialog.BUTTON_POSITIVE);

        Main main = AppDriver.launch(null).get();
        main.addButton.performClick();
        AppDriver.answer("Week", AlertDialog.BUTTON_POSITIVE);
        Entries entries = AppDriver.follow(Entries.class, AppDriver.nextStarted(main)).get();
        // Entries loads the stored items and units for its inputs.
        assertEquals("[Oat milk]", entries.itemsList.toString());
        assertEquals("[kg]", entries.unitCodesList.toString());
    }

    /** Job 19: back up to a picked file, delete a list, restore it; Main restarts on the restored data. */
    @Test
    public void backupAndRestoreBringsListBack() throws Exception {
        Main main = MainTest.withLists("Keep");
        Service service = open(main, R.id.settings);
        File backup = new File(service.getCacheDir(), "picked.backup");
        // Backup asks first; the positive button opens a create-document picker.
        click(service, R.string.backupDB);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(service).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(service).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The backup is a byte-for-byte copy of the "lists" database file.
        assertArrayEquals(Files.readAllBytes(service.getDatabasePath("lists").toPath()), Files.readAllBytes(backup.toPath()));

        new DBOps(service).deleteList("0");
        click(service, R.string.restoreDB);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        picker = shadowOf(service).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(service).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // After pause and stop, the next activity started is Main, opened on the restored data.
        controller.pause().stop();
        Intent restart = AppDriver.nextStarted(service);
        Main restarted = AppDriver.follow(Main.class, restart).get();
        assertEquals("Keep", restarted.listList.get(0).get("title"));
        // The deleted list and its single row are back.
        assertEquals(1, MainTest.entryCount(restarted, "0"));
    }

    /** Job 19: a picked file that is not such a database is refused and changes nothing. */
    @Test
    public void restoreRefusesOtherFile() throws Exception {
        Main main = MainTest.withLists("Keep");
        Service service = open(main, R.id.settings);
        File other = new File(service.getCacheDir(), "notes.txt");
        // A text file, not SQLite, is offered as the backup.
        Files.write(other.toPath(), "just some notes, not a database".getBytes());
        click(service, R.string.restoreDB);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(service).getNextStartedActivityForResult().intent;
        shadowOf(service).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(service.getString(R.string.restoreFailedIncorrectInputFile), shadowOf(AppDriver.dialog()).getMessage().toString());
        // The existing row is untouched.
        assertEquals(1, MainTest.entryCount(service, "0"));
    }

    /**
     * The app's own preferences file, read back to check what settings saved.
     */
    private static SharedPreferences prefs() {
        return AppDriver.context().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    }
}
