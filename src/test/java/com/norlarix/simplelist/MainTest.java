/*
 * Tests Main, the screen of lists, through AppDriver, and holds fixtures EntriesTest uses too.
 * Those fixtures are the shared-list XML, file helpers, withLists, entry and entryCount. Each test
 * seeds the database through DBOps and the localPreferences file, launches Main, then acts through
 * taps, menus and dialogs. Results are read from Main's fields and from the database. The intents
 * Main starts are also checked. Main's rows run newest first, so a list added later is at position
 * 0.
 */
package com.norlarix.simplelist;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /** Job 1, and the README's start command: prints what Main's screen shows. */
    @Test
    public void startShowsFirstRunDialogAndLists() {
        // On a first launch the "lists" database file exists and the first-run dialog shows, with
        // Done on its negative button. The mode starts as "S", at spinner position 0.
        Main main = AppDriver.launch(null).get();
        assertTrue(new File(main.getDatabasePath("lists").getPath()).exists());
        AlertDialog about = AppDriver.dialog();
        assertTrue(about.isShowing());
        assertEquals(main.getString(R.string.done), about.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("S", main.userMode);
        assertEquals(0, main.modeSpinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, main.modeTT.getVisibility());
        AppDriver.button(AlertDialog.BUTTON_NEGATIVE);
        // Dismissing the first-run dialog stores isFirstRun as false.
        assertFalse(main.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
        // Prints the screen for a reader. text() blanks hidden fields, and only visible buttons
        // are listed.
        System.out.println("Main screen: mode " + main.modeSpinner.getSelectedItem() + ", " + main.listView.getCount() + " list(s)");
        for (int i = 0; i < main.listView.getChildCount(); i++) {
            View row = main.listView.getChildAt(i);
            System.out.println("  row: " + text(row, R.id.listTitleTV) + " | " + text(row, R.id.listDateTV) + " | " + text(row, R.id.listStatusTV));
        }
        for (Button b : new Button[]{main.addButton, main.editButton, main.copyButton, main.deleteButton, main.cancelButton}) {
            if (b.getVisibility() == View.VISIBLE) System.out.println("  button: " + b.getText());
        }
    }

    /** Job 2. */
    @Test
    public void spinnerSwitchesToChecklistsAndSavesMode() {
        Main main = AppDriver.startMain();
        // setSelection needs an idle before its listener runs. Position 1 is mode "C", and
        // listList is then the very object Main.checkList.
        main.modeSpinner.setSelection(1);
        AppDriver.idle();
        assertEquals("C", main.userMode);
        assertSame(Main.checkList, main.listList);
        assertEquals("C", prefs().getString("userMode", ""));
        // A fresh launch restores the spinner from the stored mode.
        Main again = AppDriver.launch(null).get();
        assertEquals(1, again.modeSpinner.getSelectedItemPosition());
    }

    /** Job 3. */
    @Test
    public void addListSavesAndOpensEntries() {
        Main main = AppDriver.startMain();
        main.addButton.performClick();
        // Adding a list stores it and starts Entries with the list's map in the "hashmap" extra.
        AppDriver.answer("Groceries", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, main.listList.size());
        assertEquals("Groceries", main.listList.get(0).get("title"));
        Intent opened = AppDriver.nextStarted(main);
        assertEquals(Entries.class.getName(), opened.getComponent().getClassName());
        HashMap<String, String> list = (HashMap<String, String>) opened.getSerializableExtra("hashmap");
        assertEquals("Groceries", list.get("title"));
        // The static list is emptied and refilled from the database, which shows the new list was
        // stored.
        Main.shopList.clear();
        new DBOps(main).fetchListOfLists();
        assertEquals("Groceries", Main.shopList.get(0).get("title"));
    }

    @Test
    public void addListWithEmptyTitleShowsErrorAndAddsNothing() {
        Main main = AppDriver.startMain();
        main.addButton.performClick();
        // An empty title shows titleNotBlank. The next free id is still "0", so nothing was
        // stored.
        AppDriver.answer("", AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.titleNotBlank), shadowOf(AppDriver.dialog()).getMessage().toString());
        assertEquals(0, main.listList.size());
        assertEquals("0", new DBOps(main).getNewListId());
    }

    /** Job 4: long press selects; rename; copy with entries, then display the copy. */
    @Test
    public void selectRenameAndCopyList() {
        Main main = withLists("Groceries");
        // One selected row shows the edit button. After the rename, the add button is back.
        AppDriver.longPress(main.listView, 0);
        assertEquals(View.VISIBLE, main.editButton.getVisibility());
        main.editButton.performClick();
        AppDriver.answer("Weekly", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Weekly", main.listList.get(0).get("title"));
        assertEquals(View.VISIBLE, main.addButton.getVisibility());

        AppDriver.longPress(main.listView, 0);
        main.copyButton.performClick();
        // The copy confirm adds "Copy of Weekly" at the top with its one entry. The neutral button
        // then opens that copy in Entries.
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, main.listList.size());
        assertEquals("Copy of Weekly", main.listList.get(0).get("title"));
        assertEquals(1, entryCount(main, main.listList.get(0).get("listId")));
        AppDriver.button(AlertDialog.BUTTON_NEUTRAL);
        HashMap<String, String> shown = (HashMap<String, String>) AppDriver.nextStarted(main).getSerializableExtra("hashmap");
        assertEquals(main.listList.get(0).get("listId"), shown.get("listId"));
    }

    /** Job 4: delete two selected lists after confirming; cancel leaves selection. */
    @Test
    public void deleteSelectedListsAndCancel() {
        Main main = withLists("One", "Two", "Three");
        AppDriver.longPress(main.listView, 0);
        // With two rows selected, edit is hidden. The delete message counts 2.
        AppDriver.longPress(main.listView, 2);
        assertEquals(View.GONE, main.editButton.getVisibility());
        main.deleteButton.performClick();
        assertEquals(main.getString(R.string.deleteListConfirmation, 2), shadowOf(AppDriver.dialog()).getMessage().toString());
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertSnackbar(main, main.getString(R.string.deleteListConfirmed, 2));
        assertEquals(1, main.listList.size());
        // Positions 0 and 2 hold Three and One, so Two is left. withLists gave One and Three the
        // ids 0 and 2, whose entries are gone.
        assertEquals("Two", main.listList.get(0).get("title"));
        assertEquals(0, entryCount(main, "0") + entryCount(main, "2"));

        AppDriver.longPress(main.listView, 0);
        main.cancelButton.performClick();
        // Cancel clears the selection, the counter and the delete button.
        assertEquals("OFF", main.listList.get(0).get("checkBox"));
        assertEquals(0, main.cbCounter);
        assertEquals(View.GONE, main.deleteButton.getVisibility());
    }

    /** Job 5: multi action picked from the menu, then applied by a tap. */
    @Test
    public void multiActionDeletesTappedList() {
        Main main = withLists("One", "Two");
        AppDriver.menu(main, R.id.multiAction);
        // Choice 2 of the multi-action dialog is delete. Position 1 is One, so One is deleted
        // after the confirm.
        AppDriver.pickItem(2);
        assertEquals("delete", main.multiActionChosen);
        AppDriver.tap(main.listView, 1);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, main.listList.size());
        assertEquals("Two", main.listList.get(0).get("title"));
    }

    /** Job 6: share as file, as message and print go through Entries with callMethod. */
    @Test
    public void shareFileMessageAndPrintThroughEntries() throws Exception {
        prefs().edit().putString("username", "Ann").apply();
        Main main = withLists("Groceries");
        // Each pair gives a menu id name and the callMethod value Main must pass to Entries.
        String[][] cases = {{"shareFile", "shareListFile"}, {"shareMessage", "shareListMessage"}, {"printList", "printList"}};
        for (String[] c : cases) {
            // The row is selected before the menu action. The selection is cleared again once
            // Entries is started.
            AppDriver.longPress(main.listView, 0);
            AppDriver.menu(main, main.getResources().getIdentifier(c[0], "id", main.getPackageName()));
            Intent toEntries = AppDriver.nextStarted(main);
            assertEquals(c[1], toEntries.getStringExtra("callMethod"));
            assertEquals(0, main.cbCounter);
            Entries entries = AppDriver.follow(Entries.class, toEntries).get();
            // Entries starts its outgoing intent as soon as it is created with callMethod.
            Intent sent = AppDriver.nextStarted(entries);
            if (c[0].equals("printList")) {
                assertEquals(Intent.ACTION_VIEW, sent.getAction());
                assertEquals("text/html", sent.getType());
                assertTrue(read(main, sent.getData()).contains("<td>Milk</td>"));
            } else {
                // Both share paths start an intent that carries the SEND intent in EXTRA_INTENT.
                Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                if (c[0].equals("shareFile")) {
                    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
                    assertEquals("content", stream.getScheme());
                    assertTrue(read(main, stream).contains("<item>Milk</item>"));
                } else {
                    assertEquals("text/plain", send.getType());
                    // The message line holds item, tab, quantity and unit, "@" price, tab, store,
                    // from entry()'s unit "l" and store "Corner".
                    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Milk\t2 l @ 1.5\tCorner"));
                }
            }
        }
    }

    /** Job 7: import a shared list through the document picker; again asks first. */
    @Test
    public void importFromPickerAndAgain() throws Exception {
        Main main = withLists();
        // A non-ASCII item name checks that the import reads the file as UTF-8.
        Uri file = xmlFile(main, XML.replace("Cake", "Käsekuchen"));
        for (int round = 0; round < 2; round++) {
            // The import asks first. Its positive button starts ACTION_OPEN_DOCUMENT for a result,
            // and receiveResult hands back the file's Uri.
            AppDriver.menu(main, R.id.importList);
            AppDriver.button(AlertDialog.BUTTON_POSITIVE);
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
            AppDriver.idle();
            // The second round finds the list already stored under "Party - Bob", the title and
            // username. The confirm replaces it, so one list remains.
            if (round == 1) {
                assertEquals(main.getString(R.string.importFileExists, "Party - Bob"), shadowOf(AppDriver.dialog()).getMessage().toString());
                AppDriver.button(AlertDialog.BUTTON_POSITIVE);
            }
            assertEquals(main.getString(R.string.importFileSuccess, "Party - Bob"), shadowOf(AppDriver.dialog()).getMessage().toString());
        }
        assertEquals(1, main.listList.size());
        String id = main.listList.get(0).get("listId");
        ArrayList<HashMap<String, String>> rows = new DBOps(main).fetchEntList(id, "entryid", new ArrayList<>());
        assertEquals(2, rows.size());
        assertEquals("Käsekuchen", rows.get(0).get("item"));
        // An imported list is stored with mode "D" under its new id.
        assertEquals("D", prefs().getString(id + "entriesMode", ""));
    }

    /** Job 7: a file opened with the app (VIEW, text/xml) is imported at start, and again after asking; a file without one listId is refused. */
    @Test
    public void importFromOpenedFileAndRefuseBadFile() throws Exception {
        // Skipping the first-run dialog makes the import message the latest dialog.
        prefs().edit().putBoolean("isFirstRun", false).apply();
        Uri file = xmlFile(AppDriver.context(), XML.replace("Party", "Fête"));
        // A VIEW intent of type text/xml imports its file while Main starts.
        Main main = AppDriver.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/xml")).get();
        assertEquals(main.getString(R.string.importFileSuccess, "Fête - Bob"), shadowOf(AppDriver.dialog()).getMessage().toString());
        assertEquals(1, main.listList.size());
        assertEquals("Fête - Bob", main.listList.get(0).get("title"));
        // Another list is added, so the second import should end with two lists.
        AppDriver.button(AlertDialog.BUTTON_NEGATIVE);
        main.addButton.performClick();
        AppDriver.answer("Other", AlertDialog.BUTTON_POSITIVE);

        main = AppDriver.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/xml")).get();
        assertEquals(main.getString(R.string.importFileExists, "Fête - Bob"), shadowOf(AppDriver.dialog()).getMessage().toString());
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.importFileSuccess, "Fête - Bob"), shadowOf(AppDriver.dialog()).getMessage().toString());
        assertEquals(2, main.listList.size());
        assertEquals("Fête - Bob", main.listList.get(0).get("title"));
        assertEquals(2, entryCount(main, main.listList.get(0).get("listId")));

        // A SEND intent of the same type with no listId is refused with importFileError2, and the
        // lists stay at two.
        Intent bad = new Intent(Intent.ACTION_SEND).setDataAndType(xmlFile(main, "<list><title>x</title></list>"), "text/xml");
        Main other = AppDriver.launch(bad).get();
        assertEquals(other.getString(R.string.importFileError2), shadowOf(AppDriver.dialog()).getMessage().toString());
        assertEquals(2, other.listList.size());
    }

    /** Job 8: a change in Entries shows the refresh button, which reloads the lists. */
    @Test
    public void refreshButtonReloadsAfterEntriesChange() {
        // A stored username keeps Entries from asking for one.
        prefs().edit().putString("username", "Ann").apply();
        Main main = withLists("Groceries");
        assertEquals("P", main.listList.get(0).get("listStatus"));
        // The controller of the launch made inside withLists.
        ActivityController<Main> controller = AppDriver.lastMain;
        AppDriver.tap(main.listView, 0);
        // The calls follow the order of a real switch. Main pauses, Entries is created, Main
        // stops; later Entries pauses, Main restarts and resumes, then Entries stops and is
        // destroyed.
        controller.pause();
        ActivityController<Entries> entries = AppDriver.follow(Entries.class, AppDriver.nextStarted(main));
        controller.stop();
        AppDriver.tap(entries.get().entListView, 0);
        // Marking Milk from P to C changes the list's status, which Main learns only on refresh.
        entries.get().markEntButton.performClick();
        entries.pause();
        controller.restart().resume();
        entries.stop().destroy();
        assertEquals(View.VISIBLE, main.refreshFAB.getVisibility());
        main.refreshFAB.performClick();
        AppDriver.idle();
        assertEquals("C", main.listList.get(0).get("listStatus"));
        // After the reload the row shows the completed string, built through the adapter.
        assertEquals(main.getString(R.string.completed), ((TextView) main.listView.getAdapter().getView(0, null, main.listView).findViewById(R.id.listStatusTV)).getText().toString());
    }

    /** Job 9: menu items about, terms, settings, contact, other apps, share app; review and banner. */
    @Test
    public void menuItemsStartTheirScreens() {
        Main main = withLists("One", "Two");
        // The first child of the banner layout is the ad view.
        assertTrue(main.rlAds.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        AppDriver.menu(main, R.id.aboutApp);
        // The about dialog's positive button opens the same "terms" screen as the terms menu item.
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("terms", AppDriver.nextStarted(main).getStringExtra("call"));
        AppDriver.menu(main, R.id.terms);
        assertEquals("terms", AppDriver.nextStarted(main).getStringExtra("call"));
        AppDriver.menu(main, R.id.settings);
        Intent settings = AppDriver.nextStarted(main);
        // Settings start the Service activity with call "settings".
        assertEquals(Service.class.getName(), settings.getComponent().getClassName());
        assertEquals("settings", settings.getStringExtra("call"));
        AppDriver.menu(main, R.id.contactDev);
        // Contact starts an intent whose inner intent has a subject ending with the app's name.
        Intent mail = AppDriver.nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(main.getString(R.string.app_name)));
        AppDriver.menu(main, R.id.otherApps);
        assertEquals("market", AppDriver.nextStarted(main).getData().getScheme());
        AppDriver.menu(main, R.id.shareApp);
        assertTrue(AppDriver.nextStarted(main).getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.messageText)));
        // A copied map is put straight into listList before add, and the test checks only that a
        // dialog then shows.
        main.listList.add(new HashMap<>(main.listList.get(0)));
        main.addButton.performClick();
        assertTrue(AppDriver.dialog().isShowing());
    }

    /**
     * One shared list, id 7, type S, titled Party by user Bob, with a C entry and a P entry. Tests
     * replace words in it to vary the title or an item.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><list><listId>7</listId><listType>S</listType>"
            + "<listTitle>Party</listTitle><listDate>20261201</listDate><username>Bob</username>"
            + "<entries><entryId>20261201090000</entryId><item>Juice</item><quantity>3</quantity><unit>l</unit><price>2</price>"
            + "<store>Mart</store><narration></narration><status>C</status><date>20261201</date><time>090000</time></entries>"
            + "<entries><entryId>20261201090100</entryId><item>Cake</item><quantity>1</quantity><unit>unit</unit><price>9</price>"
            + "<store>Mart</store><narration>big</narration><status>P</status><date>20261201</date><time>090100</time></entries></list>";

    static Uri xmlFile(Context context, String content) throws Exception {
        // A temporary file in the cache folder, written as UTF-8 and given as a file: Uri.
        File file = File.createTempFile("list", ".xml", context.getCacheDir());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    static String read(Context context, Uri uri) throws Exception {
        // Reading through the ContentResolver opens both file: and content: Uris.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lists named here are stored with one entry each, then Main starts on them. */
    static Main withLists(String... titles) {
        // Each id comes from getNewListId just before addList, so lists take ids "0", "1", "2" in
        // order of titles.
        DBOps db = new DBOps(AppDriver.context());
        for (String title : titles) {
            HashMap<String, String> list = new HashMap<>();
            String id = db.getNewListId();
            list.put("listId", id);
            list.put("listType", "S");
            list.put("title", title);
            list.put("date", "20261218");
            db.addList(list);
            ArrayList<HashMap<String, String>> entries = new ArrayList<>();
            // Appending the list id to a fixed prefix gives each list's Milk entry its own
            // entryId.
            entries.add(entry(id, "2026121810000" + id, "Milk", "2", "1.5", "P"));
            db.upSertDel(entries, null);
        }
        // Main must not show its first-run dialog, so the tests' dialogs are the latest.
        prefs().edit().putBoolean("isFirstRun", false).apply();
        Main main = AppDriver.launch(null).get();
        return main;
    }

    /**
     * Fills the fields not passed with fixed values: unit "l", store "Corner", an empty narration,
     * checkBox "OFF" and action "insert".
     */
    static HashMap<String, String> entry(String listId, String entryId, String item, String quantity, String price, String status) {
        HashMap<String, String> e = new HashMap<>();
        e.put("listId", listId);
        e.put("entryId", entryId);
        e.put("item", item);
        e.put("quantity", quantity);
        e.put("unit", "l");
        e.put("price", price);
        e.put("store", "Corner");
        e.put("narration", "");
        e.put("status", status);
        e.put("date", "20261218");
        e.put("time", "100000");
        e.put("checkBox", "OFF");
        e.put("action", "insert");
        return e;
    }

    static int entryCount(Context context, String listId) {
        // Counts a list's stored rows, read in entryid order.
        return new DBOps(context).fetchEntList(listId, "entryid", new ArrayList<>()).size();
    }

    private static SharedPreferences prefs() {
        return AppDriver.context().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    }

    private static void assertSnackbar(android.app.Activity activity, String expected) {
        assertEquals(expected, AppDriver.snackbar(activity, expected));
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden views read as empty, so printed rows show only what is visible.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
