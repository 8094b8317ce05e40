/*
 * Checks the data rules under the app's screens: list status, ordering and new ids, copying,
 * moving and deleting lists and rows, totals and sort orders, quotes in stored text, restore
 * refusal and XML import. The helpers write lists and rows straight through DBOps and read them
 * back with fetchEntList, while the later tests drive Main, Entries and Service through AppDriver
 * and check dialogs, snackbars and shared files. Main.shopList, Main.checkList and
 * Entries.listTotal are static, so a test resets them or reads them right after the call that
 * fills them.
 */
package com.norlarix.simplelist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The rules the jobs rest on: DBOps, the XML import, and the entry rules of the Entries screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A new DBOps on the test context each time; rows written through one instance are read
     * through another, as the import test does with its own db().
     */
    private static DBOps db() {
        return new DBOps(AppDriver.context());
    }

    /**
     * Adds a list whose title comes from its id, so id "9" gives "List 9"; type "S" puts it in
     * shopList and "C" in checkList, and the eight-digit date takes part in ordering.
     */
    private static void list(DBOps db, String id, String type, String date) {
        HashMap<String, String> list = new HashMap<>();
        list.put("listId", id);
        list.put("listType", type);
        list.put("title", "List " + id);
        list.put("date", date);
        db.addList(list);
    }

    /**
     * Writes rows through upSertDel with no pending-delete list; a row with no action set is
     * inserted, and its "action" reads "" afterwards.
     */
    private static void rows(DBOps db, HashMap<String, String>... rows) {
        db.upSertDel(new ArrayList<>(Arrays.asList(rows)), null);
    }

    /**
     * Reads a list's rows sorted by the named column ("entryid" or "item"); the call also sets
     * Entries.listTotal, which the total assertions read after it.
     */
    private static ArrayList<HashMap<String, String>> entries(DBOps db, String listId, String order) {
        return db.fetchEntList(listId, order, new ArrayList<>());
    }

    @Test
    public void listStatusOrderAndNewId() {
        DBOps db = db();
        assertEquals("0", db.getNewListId());
        list(db, "9", "S", "20261201");
        list(db, "10", "S", "20261201");
        list(db, "11", "S", "20261130");
        list(db, "12", "C", "20261201");
        // List 10 has only a checked row, 11 has a checked and an N row, 9 has none, and 12 is a
        // check list whose row has no status.
        rows(db, MainTest.entry("10", "1", "a", "1", "1", "C"), MainTest.entry("11", "1", "a", "1", "1", "C"),
                MainTest.entry("11", "2", "b", "1", "1", "N"), MainTest.entry("12", "1", "a", "1", "1", null));
        Main.shopList = new ArrayList<>();
        Main.checkList = new ArrayList<>();
        // Fills the static lists reset just above instead of returning them.
        db.fetchListOfLists();
        assertEquals(3, Main.shopList.size());
        assertEquals(1, Main.checkList.size());
        // The highest id is 12, so the next is 13; on the empty database it was 0.
        assertEquals("13", db.getNewListId());
        // Lists dated 20261201 are expected before 20261130, and within the same date 10 before 9.
        assertEquals(Arrays.asList("10", "9", "11"), Arrays.asList(Main.shopList.get(0).get("listId"),
                Main.shopList.get(1).get("listId"), Main.shopList.get(2).get("listId")));
        // Status follows the rows: all checked gives C, no rows gives E, checked plus N gives P.
        assertEquals(Arrays.asList("C", "E", "P"), Arrays.asList(Main.shopList.get(0).get("listStatus"),
                Main.shopList.get(1).get("listStatus"), Main.shopList.get(2).get("listStatus")));
        assertEquals("12", Main.checkList.get(0).get("listId"));
    }

    @Test
    public void copyListTakesEntriesAsPendingAndDeleteClearsThem() {
        DBOps db = db();
        list(db, "0", "S", "20261201");
        rows(db, MainTest.entry("0", "1", "a", "1", "1", "C"));
        HashMap<String, String> copy = new HashMap<>();
        copy.put("listType", "S");
        copy.put("title", "Copy");
        copy.put("date", "20261218");
        // Copies list 0 to new id 1 with the given type, title and date; the copied C row comes
        // back as P.
        db.copyList("0", "1", copy);
        assertEquals("P", entries(db, "1", "entryid").get(0).get("status"));
        // A lookup by date 20261218, mode "copy" and source id 0 yields the copy's id.
        assertEquals("1", db.checkImportListId("", "20261218", "copy", "0"));
        // Deleting the source removes its rows but not the copy's.
        db.deleteList("0");
        assertEquals(0, entries(db, "0", "entryid").size());
        assertEquals(1, entries(db, "1", "entryid").size());
    }

    @Test
    public void upSertDelInsertsUpdatesAndDeletes() {
        DBOps db = db();
        // Quantity "2,5" uses a decimal comma; it is stored as 2.5.
        HashMap<String, String> keep = MainTest.entry("0", "1", "a", "2,5", "2", "P");
        HashMap<String, String> gone = MainTest.entry("0", "2", "b", "1", "1", "P");
        rows(db, keep, gone);
        // A finished insert clears the row's action.
        assertEquals("", keep.get("action"));
        keep.put("status", "C");
        keep.put("action", "update");
        gone.put("action", "delete");
        ArrayList<HashMap<String, String>> pending = new ArrayList<>(Arrays.asList(gone));
        // The update goes in the first list and the delete in the pending list, which upSertDel
        // empties once done.
        db.upSertDel(new ArrayList<>(Arrays.asList(keep)), pending);
        assertTrue(pending.isEmpty());
        ArrayList<HashMap<String, String>> stored = entries(db, "0", "entryid");
        assertEquals(1, stored.size());
        assertEquals("C", stored.get(0).get("status"));
        assertEquals("2.5", stored.get(0).get("quantity"));
        // Total is quantity times price: 2.5 × 2 = 5, shown without decimals.
        assertEquals("5", Entries.listTotal);
    }

    @Test
    public void copyItemsKeepsSourceAndMoveItemsTakesIt() {
        DBOps db = db();
        list(db, "0", "S", "20261201");
        rows(db, MainTest.entry("0", "1", "a", "1", "1", "C"), MainTest.entry("0", "2", "b", "1", "1", "N"));
        // copyItems makes list 1 from the rows and leaves list 0 untouched; the checked row is
        // copied as P.
        db.copyItems("1", "S", "Copied", "20261218", entries(db, "0", "entryid"));
        assertEquals(2, entries(db, "0", "entryid").size());
        assertEquals("P", entries(db, "1", "entryid").get(0).get("status"));
        ArrayList<HashMap<String, String>> moving = entries(db, "0", "entryid");
        // Drops row 2 (status N), so only row 1 and a never-saved row 3 are moved.
        moving.remove(1);
        HashMap<String, String> unsaved = MainTest.entry("0", "3", "c", "1", "1", "P");
        moving.add(unsaved);
        // Moving takes row 1 out of list 0 while row 2 stays there; list 2 gets both moved rows.
        db.moveItems("2", "S", "Moved", "20261218", moving);
        assertEquals(1, entries(db, "0", "entryid").size());
        // The second moved row reads N, unlike the copied rows above, which became P.
        assertEquals("N", entries(db, "2", "entryid").get(1).get("status"));
        assertEquals(2, entries(db, "2", "entryid").size());
        // The moveItems lookup for date 20261218 and source 0 finds list 2.
        assertEquals("2", db.checkImportListId("", "20261218", "moveItems", "0"));
    }

    @Test
    public void fetchEntListOrdersAndTotals() {
        DBOps db = db();
        // Row 9: 1.5 × 2.304 = 3.456; row 10 has quantity "x", which adds nothing to the total.
        rows(db, MainTest.entry("0", "9", "b", "1.5", "2.304", "P"), MainTest.entry("0", "10", "a", "x", "3", "P"));
        assertEquals("10", entries(db, "0", "entryid").get(0).get("entryId"));
        // 3.456 rounds to two decimals: 3.46.
        assertEquals("3.46", Entries.listTotal);
        assertEquals("a", entries(db, "0", "item").get(0).get("item"));
    }

    @Test
    public void itemsStoresAndUnitsKeepQuotes() {
        DBOps db = db();
        // Each value carries an apostrophe, which must pass through add, edit, fetch and delete
        // intact.
        db.addItem("Bob's tea");
        db.editItem("Bob's tea", "Ann's tea");
        db.addStore("O'Neil");
        db.addUnitCode("o'z");
        db.editUnitCode("o'z", "oz");
        assertEquals("[Ann's tea]", db.fetchItems(new ArrayList<>()).toString());
        assertEquals("[O'Neil]", db.fetchStores(new ArrayList<>()).toString());
        assertEquals("[oz]", db.fetchUnitCodes(new ArrayList<>()).toString());
        db.deleteItem("Ann's tea");
        db.deleteStore("O'Neil");
        db.deleteUnitCode("oz");
        assertTrue(db.fetchItems(new ArrayList<>()).isEmpty());
        assertTrue(db.fetchStores(new ArrayList<>()).isEmpty());
        assertTrue(db.fetchUnitCodes(new ArrayList<>()).isEmpty());
    }

    @Test
    public void restoreRefusesDatabaseWithoutAllTables() throws Exception {
        // Main starts with one list, "Keep", whose list 0 holds one row.
        Main main = MainTest.withLists("Keep");
        File partial = new File(main.getCacheDir(), "partial.backup");
        // A real SQLite file with only the lists and entries tables, so it opens as a database but
        // lacks the other tables restore requires.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(partial, null);
        other.execSQL("CREATE TABLE lists (listid TEXT)");
        other.execSQL("CREATE TABLE entries (entryid TEXT)");
        other.close();
        AppDriver.menu(main, R.id.settings);
        ActivityController<Service> service = AppDriver.follow(Service.class, AppDriver.nextStarted(main));
        // restoreDB is called directly; the positive button confirms the warning and opens the
        // file picker.
        service.get().restoreDB(null);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(service.get()).getNextStartedActivityForResult().intent;
        // Answers the picker with the partial file as if the user had chosen it.
        shadowOf(service.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(partial)));
        assertEquals(main.getString(R.string.restoreFailedIncorrectInputFile), shadowOf(AppDriver.dialog()).getMessage().toString());
        // The refused restore leaves list 0's single row in place.
        assertEquals(1, MainTest.entryCount(main, "0"));
    }

    @Test
    public void importKeepsQuotesAndRefusesTwoListIds() {
        Main main = MainTest.withLists();
        // The imported title gets " - " and the sender's name appended: "Bob's party - Bob".
        main.xmlDataImportCheck(MainTest.XML.replace("Party", "Bob's party"), "fromImportedFile");
        assertEquals("Bob's party - Bob", main.listList.get(0).get("title"));
        // Two lists in one import are refused with importFileError2.
        main.xmlDataImportCheck(MainTest.XML + MainTest.XML, "fromImportedFile");
        assertEquals(main.getString(R.string.importFileError2), shadowOf(AppDriver.dialog()).getMessage().toString());
        // A new list named with an apostrophe still saves after the failed import.
        main.addButton.performClick();
        AppDriver.answer("Mom's list", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Mom's list", main.listList.get(0).get("title"));
    }

    /** A list shared as a file from Entries and imported through Main gives the same rows. */
    @Test
    public void sharedFileImportsAsSameRows() throws Exception {
        // The stored username is what the shared file carries and what the import appends to the
        // title.
        AppDriver.context().getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit().putString("username", "Ann").apply();
        Main main = MainTest.withLists("Week & more");
        AppDriver.tap(main.listView, 0);
        Entries entries = AppDriver.follow(Entries.class, AppDriver.nextStarted(main)).get();
        // Text with & and < must be escaped when written into the XML.
        entries.entItemText.setText("Tea & <green>");
        // 1,5 × 2 = 3, which with the list's existing row brings the total to 6.
        entries.entQtyText.setText("1,5");
        entries.entPriceText.setText("2");
        entries.saveEntButton.performClick();
        assertEquals(2, Entries.entList.size());
        assertEquals("6", entries.totalBalanceTV.getText().toString());
        AppDriver.menu(entries, R.id.shareFile);
        // The started intent wraps the send intent in EXTRA_INTENT; the file's Uri sits in that
        // intent's EXTRA_STREAM.
        Intent send = AppDriver.nextStarted(entries).getParcelableExtra(Intent.EXTRA_INTENT);
        String xml = MainTest.read(main, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Parsing with the platform XML parser fails unless the file is well-formed despite the &
        // and < in the text.
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        main.xmlDataImportCheck(xml, "fromImportedFile");
        // Sorted by item, Milk comes before the new row.
        ArrayList<HashMap<String, String>> imported = entries(db(), main.listList.get(0).get("listId"), "item");
        assertEquals("Week & more - Ann", main.listList.get(0).get("title"));
        assertEquals(Arrays.asList("Milk", "Tea & <green>"), Arrays.asList(imported.get(0).get("item"), imported.get(1).get("item")));
        // The decimal comma typed above comes back as a dot after the round trip.
        assertEquals("1.5", imported.get(1).get("quantity"));
    }

    /** Deleting twice in one visit reports each deletion's own count; sorting by status puts P, N, C. */
    @Test
    public void deleteCountAndStatusSort() {
        AppDriver.context().getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit().putString("username", "Ann").apply();
        DBOps db = db();
        list(db, "0", "S", "20261201");
        // Two P rows, one N and one C, inserted in an order unlike the sorted one.
        rows(db, MainTest.entry("0", "1", "c", "1", "1", "C"), MainTest.entry("0", "2", "p", "1", "1", "P"),
                MainTest.entry("0", "3", "n", "1", "1", "N"), MainTest.entry("0", "4", "x", "1", "1", "P"));
        Main main = MainTest.withLists();
        AppDriver.tap(main.listView, 0);
        Entries entries = AppDriver.follow(Entries.class, AppDriver.nextStarted(main)).get();
        AppDriver.menu(entries, R.id.sortList);
        // Item 1 of the sort dialog sorts by status.
        AppDriver.pickItem(1);
        assertEquals("PPNC", status(0) + status(1) + status(2) + status(3));
        // Each round deletes the top row and expects a count of 1, not a running 2 on the second
        // round.
        for (int round = 0; round < 2; round++) {
            AppDriver.longPress(entries.entListView, 0);
            entries.deleteEntButton.performClick();
            AppDriver.button(AlertDialog.BUTTON_POSITIVE);
            assertEquals(entries.getString(R.string.deleteConfirmed, 1), AppDriver.snackbar(entries, entries.getString(R.string.deleteConfirmed, 1)));
        }
        // Two of the four rows remain.
        assertEquals(2, Entries.entList.size());
    }

    /**
     * Reads the status of the row at a position in Entries' static row list.
     */
    private static String status(int position) {
        return Entries.entList.get(position).get("status");
    }
}
