/*
 * Tests the screen that holds one list's entries, reaching it as a user does. A list row on Main
 * is tapped, and the Entries intent Main starts is followed. MainTest.withLists stores each list
 * with one Milk entry of quantity 2 at price 1.5, so totals start at 3. Results are read from
 * Entries' fields, including the static entList and cbCounter, and from the database through
 * DBOps. They are also read from the localPreferences file. The saved controller is paused and
 * stopped before stored rows are counted, because the tests check the database only after leaving
 * the screen.
 */
package com.norlarix.simplelist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
    /**
     * Kept by open so a test can later pause, stop or destroy the Entries screen.
     */
    private ActivityController<Entries> controller;

    /** Opens the first list of Main by tapping its row, as a user does. */
    private Entries open(Main main) {
        // Tapping row 0 on Main starts Entries, and follow builds that screen with the intent.
        AppDriver.tap(main.listView, 0);
        controller = AppDriver.follow(Entries.class, AppDriver.nextStarted(main));
        return controller.get();
    }

    private Entries openWithUser(String... titles) {
        // A stored username keeps the username dialog from showing, which
        // openListAsksUsernameAndShowsRows otherwise answers.
        prefs().edit().putString("username", "Ann").apply();
        return open(MainTest.withLists(titles));
    }

    /** Job 10: the first open asks a username; S rows show quantity, unit, price and store; total. */
    @Test
    public void openListAsksUsernameAndShowsRows() {
        // No username is stored, so opening the list asks for one. The answer is written under
        // "username".
        Entries entries = open(MainTest.withLists("Groceries"));
        AppDriver.answer("Ann", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann", prefs().getString("username", ""));
        // A new list opens in mode "I" with the input area visible.
        assertEquals("I", entries.entriesMode);
        assertEquals(View.VISIBLE, entries.clEntDef.getVisibility());
        // The total is 2 × 1.5 = 3, from the Milk entry withLists stored. The row shows the same
        // value as "= 3".
        assertEquals("3", entries.totalBalanceTV.getText().toString());
        View row = entries.entListView.getChildAt(0);
        assertEquals("Milk", text(row, R.id.entListItemTV));
        assertEquals(View.VISIBLE, row.findViewById(R.id.entListPriceTV).getVisibility());
        assertEquals("= 3", text(row, R.id.entListValueTV));
        assertEquals(View.VISIBLE, row.findViewById(R.id.entListStoreTV).getVisibility());
    }

    /** Job 10: a checklist keeps item and narration only; its mode is kept per list. */
    @Test
    public void checklistShowsItemAndNarrationOnly() {
        // userMode "C" shows checklists. The key "0entriesMode" is the list id followed by
        // "entriesMode", which stores the mode per list, so list 0 opens in "D".
        prefs().edit().putString("username", "Ann").putString("userMode", "C").putString("0entriesMode", "D").apply();
        // The list is stored by hand because withLists only makes lists of type "S".
        DBOps db = new DBOps(AppDriver.context());
        HashMap<String, String> list = new HashMap<>();
        list.put("listId", "0");
        list.put("listType", "C");
        list.put("title", "Trip");
        list.put("date", "20261218");
        db.addList(list);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(MainTest.entry("0", "20261218100000", "Passport", "2", "1", "P"));
        db.upSertDel(rows, null);
        // With no titles, withLists stores nothing more and only launches Main on the checklist
        // added here.
        Entries entries = open(MainTest.withLists());
        assertEquals("D", entries.entriesMode);
        assertEquals(View.GONE, entries.clEntDef.getVisibility());
        assertEquals(View.GONE, entries.rlQty.getVisibility());
        View row = entries.entListView.getChildAt(0);
        assertEquals("Passport", text(row, R.id.entListItemTV));
        assertEquals(View.GONE, row.findViewById(R.id.entListQtyTV).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.entListStoreTV).getVisibility());
    }

    /** Job 11: add an entry with plus/minus, value and clear buttons; new item and store are kept. */
    @Test
    public void addEntryUpdatesTotalAndSuggestions() {
        Entries entries = openWithUser("Groceries");
        entries.entItemText.setText("Bread");
        // From the starting quantity, two plus clicks and one minus click leave "2".
        entries.entPlusButton.performClick();
        entries.entPlusButton.performClick();
        entries.entMinusButton.performClick();
        assertEquals("2", entries.entQtyText.getText().toString());
        // The value label follows quantity × price: 2 × 2.5 = 5, shown as "= 5".
        entries.entPriceText.setText("2.5");
        assertEquals("= 5", entries.entValueLabel.getText().toString());
        entries.entStoreText.setText("Bakery");
        entries.entNarrationText.setText("oops");
        // The narration cancel button empties only the narration field.
        entries.narrationTextCancel.performClick();
        assertEquals("", entries.entNarrationText.getText().toString());
        entries.saveEntButton.performClick();
        // Milk plus Bread gives two rows, and the total is 3 + 5 = 8.
        assertEquals(2, Entries.entList.size());
        // Row 1 is built through the adapter, not taken from the laid-out children.
        assertEquals("Bread", text(entries.entListView.getAdapter().getView(1, null, entries.entListView), R.id.entListItemTV));
        assertEquals("8", entries.totalBalanceTV.getText().toString());
        // The new item joins the suggestions on screen, and both the store and the item are added
        // to the stored catalogues.
        assertTrue(entries.itemsList.contains("Bread"));
        assertTrue(new DBOps(entries).fetchStores(new ArrayList<>()).contains("Bakery"));
        assertTrue(new DBOps(entries).fetchItems(new ArrayList<>()).contains("Bread"));
    }

    /** Job 11: a blank item, a quantity or a price that is not a number are refused. */
    @Test
    public void invalidEntryShowsMessageAndSavesNothing() {
        Entries entries = openWithUser("Groceries");
        // Each case gives the item, quantity and price, then the name of the message string. The
        // name is turned into a resource id below.
        String[][] cases = {{"", "1", "", "itemNotBlank"}, {"Tea", "lots", "", "qtyNotNumeric"}, {"Tea", "1", "cheap", "priceNotNumeric"}};
        for (String[] c : cases) {
            entries.entItemText.setText(c[0]);
            entries.entQtyText.setText(c[1]);
            entries.entPriceText.setText(c[2]);
            entries.saveEntButton.performClick();
            int id = entries.getResources().getIdentifier(c[3], "string", entries.getPackageName());
            assertSnackbar(entries, entries.getString(id));
            // After each refusal the list still holds only the Milk row.
            assertEquals(1, Entries.entList.size());
        }
    }

    /** Job 12: tap a row to edit it, save; mark it through P, C, N; delete it after confirming. */
    @Test
    public void editMarkAndDeleteEntry() {
        Entries entries = openWithUser("Groceries");
        // In input mode a tap loads the row into the form for editing.
        AppDriver.tap(entries.entListView, 0);
        assertEquals("Milk", entries.entItemText.getText().toString());
        entries.entPriceText.setText("3");
        entries.saveEntButton.performClick();
        // Saving the edit gives 2 × 3 = 6, and the row is flagged "update" rather than inserted
        // again.
        assertEquals("6", entries.totalBalanceTV.getText().toString());
        assertEquals("update", Entries.entList.get(0).get("action"));
        // Milk starts at "P". Each long press and mark moves it one step, P to C to N and back to
        // P.
        String[] cycle = {"C", "N", "P"};
        for (String status : cycle) {
            // The long press checks the row, which makes the mark button act on it.
            AppDriver.longPress(entries.entListView, 0);
            entries.markEntButton.performClick();
            assertEquals(status, Entries.entList.get(0).get("status"));
        }
        AppDriver.longPress(entries.entListView, 0);
        entries.cancelEntButton.performClick();
        // Cancel unchecks every row, so the counter returns to 0.
        assertEquals(0, Entries.cbCounter);
        AppDriver.longPress(entries.entListView, 0);
        entries.deleteEntButton.performClick();
        // The delete asks first. Its positive button confirms, and the message counts 1 deleted
        // row.
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertSnackbar(entries, entries.getString(R.string.deleteConfirmed, 1));
        assertEquals(0, Entries.entList.size());
        assertEquals("0", entries.totalBalanceTV.getText().toString());
        // Pausing and stopping leaves the screen, after which list 0 has no stored rows.
        controller.pause().stop();
        assertEquals(0, MainTest.entryCount(entries, "0"));
    }

    /** Job 13: the FAB switches to display mode, where a tap marks; items come from the catalogue. */
    @Test
    public void toggleDisplayModeAndImportItems() {
        // Eggs is put in the item catalogue before the list opens, so the import dialog can offer
        // it.
        new DBOps(AppDriver.context()).addItem("Eggs");
        Entries entries = openWithUser("Groceries");
        entries.fab.performClick();
        // The FAB switches the list to "D" and stores it under the key for list 0.
        assertEquals("D", prefs().getString("0entriesMode", ""));
        assertEquals(View.GONE, entries.clEntDef.getVisibility());
        AppDriver.tap(entries.entListView, 0);
        // In display mode a tap marks the row from P to C and shows the cMark message.
        assertEquals("C", Entries.entList.get(0).get("status"));
        assertSnackbar(entries, entries.getString(R.string.cMark));
        entries.fab.performClick();
        assertEquals(View.VISIBLE, entries.clEntDef.getVisibility());
        entries.fabImportItems.performClick();
        // The import dialog holds a multi-choice ListView. Checking position 0 picks Eggs, which
        // the positive button adds as a second row.
        ListView choices = AppDriver.findOf(AppDriver.dialog().getWindow().getDecorView(), ListView.class);
        choices.setItemChecked(0, true);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, Entries.entList.size());
        assertEquals("Eggs", Entries.entList.get(1).get("item"));
    }

    /** Job 14: select by status, add a row by a tap, deselect; move the checked rows to a new list, and Main restarts. */
    @Test
    public void selectAndMoveRowsToNewList() {
        // Bread (status C) and Jam (status P) are stored under list id "0" before the list exists.
        // withLists then gives Groceries id "0" and adds Milk, for three rows.
        new DBOps(AppDriver.context()).upSertDel(new ArrayList<>(java.util.Arrays.asList(
                MainTest.entry("0", "1", "Bread", "1", "1", "C"), MainTest.entry("0", "2", "Jam", "1", "1", "P"))), null);
        Entries entries = openWithUser("Groceries");
        // No row has status N, so this selection finds nothing and names "notavailable" in its
        // message.
        AppDriver.menu(entries, R.id.selectNotAvailable);
        assertSnackbar(entries, entries.getString(R.string.noItemsFound, "notavailable"));
        // Only Bread is completed, so one row is checked. The tap on row 1 while rows are checked
        // adds a second.
        AppDriver.menu(entries, R.id.selectCompleted);
        assertEquals(1, Entries.cbCounter);
        AppDriver.tap(entries.entListView, 1);
        assertEquals(2, Entries.cbCounter);
        AppDriver.menu(entries, R.id.deselectAll);
        assertEquals(0, Entries.cbCounter);
        // Deselect all sets every row's checkBox back to "OFF".
        for (HashMap<String, String> row : Entries.entList) assertEquals("OFF", row.get("checkBox"));
        AppDriver.menu(entries, R.id.selectAll);
        AppDriver.menu(entries, R.id.moveSelected);
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        // All three rows move to a new list titled after the source with " (moved)".
        assertSnackbar(entries, entries.getString(R.string.moveConfirmed, 3, "Groceries (moved)"));
        assertEquals(0, Entries.entList.size());
        // The intent that restarts Main is read only after the screen is paused and stopped.
        controller.pause().stop();
        Intent restart = AppDriver.nextStarted(entries);
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        Main main = AppDriver.follow(Main.class, restart).get();
        // The new list comes first on Main and holds the three rows. List 0 keeps none.
        assertEquals("Groceries (moved)", main.listList.get(0).get("title"));
        assertEquals(3, MainTest.entryCount(main, main.listList.get(0).get("listId")));
        assertEquals(0, MainTest.entryCount(main, "0"));
    }

    /** Job 14: copy the checked rows to a new list; they stay here too, and Main restarts on the copy. */
    @Test
    public void copyRowsToNewList() {
        Entries entries = openWithUser("Groceries");
        // With no row checked, copy only shows the selectItems message.
        AppDriver.menu(entries, R.id.copySelected);
        assertSnackbar(entries, entries.getString(R.string.selectItems));
        AppDriver.longPress(entries.entListView, 0);
        AppDriver.menu(entries, R.id.copySelected);
        // The copy is named "Party". The source keeps its single row.
        AppDriver.answer("Party", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Entries.entList.size());
        controller.pause().stop();
        Main main = AppDriver.follow(Main.class, AppDriver.nextStarted(entries)).get();
        assertEquals("Party", main.listList.get(0).get("title"));
        assertEquals(1, MainTest.entryCount(main, main.listList.get(0).get("listId")));
        // Each list holds one row: the copy and the original.
        assertEquals(1, MainTest.entryCount(main, "0"));
    }

    /** Job 14: sort by item, then by entry. */
    @Test
    public void sortRowsByItemAndEntry() {
        Entries entries = openWithUser("Groceries");
        // Apples is saved with only an item name, giving two rows.
        entries.entItemText.setText("Apples");
        entries.saveEntButton.performClick();
        AppDriver.menu(entries, R.id.sortList);
        // Choice 2 sorts by item, which puts Apples first. Choice 0 sorts by entry, which puts the
        // older Milk row first.
        AppDriver.pickItem(2);
        assertEquals("Apples", Entries.entList.get(0).get("item"));
        AppDriver.menu(entries, R.id.sortList);
        AppDriver.pickItem(0);
        assertEquals("Milk", Entries.entList.get(0).get("item"));
    }

    /** Job 15: leaving the screen saves, and Main shows the new state. */
    @Test
    public void leavingSavesForMain() {
        Entries entries = openWithUser("Groceries");
        entries.entItemText.setText("Tea");
        entries.saveEntButton.performClick();
        // The added Tea row is stored on leaving, and the stored mode for list 0 then reads "D".
        controller.pause().stop().destroy();
        assertEquals(2, MainTest.entryCount(entries, "0"));
        assertEquals("D", prefs().getString("0entriesMode", ""));
        // A fresh launch reads the stored lists. Both rows are still open, so the list status is
        // "P".
        Main main = AppDriver.launch(null).get();
        assertEquals("P", main.listList.get(0).get("listStatus"));
    }

    /**
     * snackbar() returns the last text seen, so a mismatch shows the text actually on screen.
     */
    private static void assertSnackbar(android.app.Activity activity, String expected) {
        assertEquals(expected, AppDriver.snackbar(activity, expected));
    }

    /**
     * Unlike MainTest.text, this reads a view even when it is hidden.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The preference file the app's stored keys are checked in, such as "username" and the
     * per-list mode.
     */
    private static android.content.SharedPreferences prefs() {
        return AppDriver.context().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    }
}
