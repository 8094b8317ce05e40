package com.norlarix.simplelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Started with an intent extra named hashmap that holds listId, listType, title and date. For
 * listType S the screen shows the quantity, unit, price, store and totals fields, while for C it
 * keeps only item and narration.
 */
public class Entries extends AppCompatActivity {

    // Global vars

    Intent listCall;
    /**
     * The localPreferences file. It holds the per-list mode under listId + "entriesMode", plus
     * username, rememberStore and tooltips, and the refreshMain flag that this class sets to X
     * after changing entries.
     */
    SharedPreferences defaultSettings;
    /**
     * Only the UI_MODE_NIGHT_MASK bits of the configuration are kept, so the value can be compared
     * directly with UI_MODE_NIGHT_YES to pick the dark colours.
     */
    int currentNightMode;
    /**
     * Database helper built in onCreate. It supplies entries and the item, unit and store lookups,
     * and it takes entList and deleteList back through upSertDel.
     */
    DBOps DB;

    /**
     * listDate is read as yyyyMMdd text by formatDate. listDateinFormat is the same date in the
     * device's short date format, used in titles, the print page and share subjects.
     */
    String listId, listType, listTitle, listDate, listDateinFormat;
    String entriesMode; //I = input, D = display
    /**
     * Map key that sortList orders by: entryid, status, item or store, chosen in the sort dialog.
     */
    String sortBy;
    /**
     * Today as eight digits yyyyMMdd, computed once in onCreate. It is the first half of every new
     * entryId and the date stored on saved, imported, copied and moved entries.
     */
    String currentDate;
    /**
     * newCol and editCol are the form background for adding and for editing, swapped for darker
     * colours in night mode. originalListViewWidth is the width from the layout, restored when the
     * device leaves landscape.
     */
    int newCol, editCol, originalListViewWidth;
    /**
     * Index in entList of the row being edited or marked. Taps and long presses set it, and
     * editEntry re-derives it during multi-select.
     */
    int listPosition;

    ConstraintLayout clEntParent, clEntTop, clEntDef, clEntList, clEntTotals, clEntBottom;
    RelativeLayout rlEntAds;
    ListView entListView;
    EntriesListAdapter rAdapter;
    /**
     * Autocomplete sources loaded from DBOps. saveEntry appends new item and store names to them
     * so the suggestions grow without a reload.
     */
    ArrayList<String> itemsList, storesList, unitCodesList;
    ArrayAdapter storesAdapter, itemsAdapter, unitCodesAdapter;
    Button editEntButton, deleteEntButton, markEntButton, saveEntButton, cancelEntButton;
    /**
     * One map per row, with keys such as entryId, item, quantity, unit, price, store, narration,
     * status (P, C or N), date, time, checkBox (ON or OFF) and action (insert, update or delete).
     * Because the field is static, onStart checks it for null.
     */
    public static ArrayList<HashMap<String,String>> entList;
    /**
     * Rows removed by deleteEntry that were not still tagged insert. Each carries action delete
     * and is passed with entList to DB.upSertDel.
     */
    public static ArrayList<HashMap<String,String>> deleteList;
    /**
     * copyList and moveList are rebuilt each time the copy or move dialog is confirmed. They hold
     * the selected row maps that are handed to DBOps.
     */
    public static ArrayList<HashMap<String,String>> copyList;
    public static ArrayList<HashMap<String,String>> moveList;
    TextView totalBalanceTV;
    /**
     * Running total of quantity times price, kept as text in 0.## form. onCreate parses it right
     * after fetchEntList, and recalculateTotal then adds or subtracts one row at a time.
     */
    public static String listTotal;
    EditText entQtyText, entPriceText, entNarrationText;
    AutoCompleteTextView entStoreText, entItemText, entUnitText;
    /**
     * saveEntCaller is addEnt or editEnt and decides whether saveEntry appends a row or replaces
     * the one at listPosition. longClicked is Y while a long press or a select menu has started
     * multi-row selection, and empty otherwise.
     */
    String saveEntCaller, longClicked;
    ImageView entStatusIV;
    TextView entMainTitle, entDefLabel, entValueLabel, entPriceLabel;
    TextView entFill1, entFill2;
    RelativeLayout rlQty;
    ImageButton entPlusButton, entMinusButton;
    FloatingActionButton fab, fabImportItems;
    InputMethodManager imm;
    Float fabY;
    ImageView itemTextCancel, unitTextCancel, priceTextCancel, storeTextCancel, narrationTextCancel;
    /**
     * Set to Y after a copy or move is confirmed, so that onStop restarts Main with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    String restartMain = "";
    /**
     * Number of rows whose checkBox is ON. Every path that flips a checkBox adjusts it by exactly
     * one, because several loops stop as soon as it reaches 0 and the edit button hides when it
     * exceeds 1. onStop and saveEntry reset it to 0.
     */
    public static int cbCounter;
    /**
     * Hint images that showToolTips picks from; they are hidden again on pause and on most form
     * actions.
     */
    ImageView newTT, rowTT, rowMarkTT;

    /**
     * Banner created in code in onCreate and added to the rlEntAds container.
     */
    AdView bannerAdView;

    /**
     * Reads the list identity from the intent, restores the stored mode, and loads entries and
     * lookup lists. It then sets visibility by mode and list type, wires listeners, sizes the list
     * for landscape and loads the banner. Last, it either runs a share or print action requested
     * by the caller or asks for a user name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entries);

        listCall = getIntent();
        // The hashmap extra must be present, since the get calls that follow would fail on a null
        // map.
        HashMap<String,String> currentHashMap = (HashMap<String, String>) listCall.getSerializableExtra("hashmap");
        listId = currentHashMap.get("listId");
        listType = currentHashMap.get("listType");
        listTitle = currentHashMap.get("title");
        listDate = currentHashMap.get("date");

        defaultSettings = getSharedPreferences("localPreferences", MODE_PRIVATE);

        currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        DB = new DBOps(this);

        // Bind components

        clEntParent = findViewById(R.id.clEntParent);
        clEntTop = findViewById(R.id.clEntTop);
        clEntDef = findViewById(R.id.clEntDef);
        clEntList = findViewById(R.id.clEntList);
        clEntTotals = findViewById(R.id.clEntTotals);
        clEntBottom = findViewById(R.id.clEntBottom);
        rlEntAds = findViewById(R.id.rlEntAds);
        entListView = findViewById(R.id.entListView);
        editEntButton = findViewById(R.id.editEntButton);
        deleteEntButton = findViewById(R.id.deleteEntButton);
        markEntButton = findViewById(R.id.markEntButton);
        saveEntButton = findViewById(R.id.saveEntButton);
        cancelEntButton = findViewById(R.id.cancelEntButton);
        totalBalanceTV = findViewById(R.id.totalBalanceTV);
        entQtyText = findViewById(R.id.entQtyText);
        entPriceText = findViewById(R.id.entPriceText);
        entNarrationText = findViewById(R.id.entNarrationText);
        entItemText = findViewById(R.id.entItemText);
        entUnitText = findViewById(R.id.entUnitText);
        entStoreText = findViewById(R.id.entStoreText);
        entMainTitle = findViewById(R.id.entMainTitle);
        entDefLabel = findViewById(R.id.entDefLabel);
        entValueLabel = findViewById(R.id.entValueLabel);
        itemTextCancel = findViewById(R.id.itemTextCancel);
        unitTextCancel = findViewById(R.id.unitTextCancel);
        priceTextCancel = findViewById(R.id.priceTextCancel);
        storeTextCancel = findViewById(R.id.storeTextCancel);
        narrationTextCancel = findViewById(R.id.narrationTextCancel);
        rlQty = findViewById(R.id.rlQty);
        entPlusButton = findViewById(R.id.entPlusButton);
        entMinusButton = findViewById(R.id.entMinusButton);
        entPriceLabel = findViewById(R.id.entPriceLabel);
        entFill1 = findViewById(R.id.entFill1);
        entFill2 = findViewById(R.id.entFill2);
        entStatusIV = findViewById(R.id.entStatusIV);
        fab = findViewById(R.id.fab);
        fabImportItems = findViewById(R.id.fabImportItems);
        newTT = findViewById(R.id.newTT);
        rowTT = findViewById(R.id.rowTT);
        rowMarkTT = findViewById(R.id.rowMarkTT);

        // Initialize display components

        listDateinFormat = formatDate(listDate);
        setTitle(listTitle);
        entMainTitle.setText(String.format(getResources().getString(R.string.entriesTitle), listTitle, listDateinFormat));

        // Because the mode is stored per list, each list reopens in the mode it was last left in.
        // onStop stores D the first time a list has entries and no stored mode yet.
        entriesMode = defaultSettings.getString(listId + "entriesMode", "");
        if (entriesMode == null || entriesMode.equals("")) { //New List
            entriesMode = "I";
        }

        // Input mode shows the form, the filler strips and the bottom buttons. The import button
        // is shown and then hidden again unless the list is type S.
        if (entriesMode.equals("I")) {
            fab.setImageResource(R.drawable.description);
            fabImportItems.show();
            if (!(listType.equals("S"))) {
                fabImportItems.hide();
            }
            clEntDef.setVisibility(View.VISIBLE);
            entFill1.setVisibility(View.VISIBLE);
            entFill2.setVisibility(View.VISIBLE);
            clEntBottom.setVisibility(View.VISIBLE);
            entMainTitle.setVisibility(View.VISIBLE);
        }

        // Display mode hides the whole form so the list takes the screen. In this mode taps and
        // long presses mark rows instead of editing them.
        if (entriesMode.equals("D")) {
            fab.setImageResource(android.R.drawable.ic_menu_edit);
            fabImportItems.hide();
            clEntDef.setVisibility(View.GONE);
            entFill1.setVisibility(View.GONE);
            entFill2.setVisibility(View.GONE);
            clEntBottom.setVisibility(View.GONE);
            entMainTitle.setVisibility(View.VISIBLE);
        }

        entList = new ArrayList<>();
        deleteList = new ArrayList<>();
        // fetchEntList fills the list ordered by entryid and returns it. The returned list
        // replaces the field, so the adapter has to be built after this call and on that same
        // instance.
        entList = DB.fetchEntList(listId, "entryid", entList);
        // The six map keys bind in order to the six row views. Every later change to entList is
        // followed by notifyDataSetChanged to refresh the rows.
        rAdapter = new EntriesListAdapter(this, entList, R.layout.entrieslist,
                new String[]{"item", "quantity", "unit", "price", "store", "narration"}, new int[]{R.id.entListItemTV, R.id.entListQtyTV, R.id.entListUnitTV, R.id.entListPriceTV, R.id.entListStoreTV, R.id.entListNarrationTV});
        entListView.setAdapter(rAdapter);

        totalBalanceTV.setText(listTotal);

        itemsList = new ArrayList<>();
        itemsList = DB.fetchItems(itemsList);
        itemsAdapter = new ArrayAdapter(this, R.layout.list_item, itemsList);
        unitCodesList = new ArrayList<>();
        unitCodesList = DB.fetchUnitCodes(unitCodesList);
        unitCodesAdapter = new ArrayAdapter(this, R.layout.list_item, unitCodesList);
        // Unit suggestions are attached for every list type, but item and store suggestions only
        // for S lists.
        entUnitText.setAdapter(unitCodesAdapter);
        storesList = new ArrayList<>();
        storesList = DB.fetchStores(storesList);
        storesAdapter = new ArrayAdapter(this, R.layout.list_item, storesList);
        if (listType.equals("S")) {
            entItemText.setAdapter(itemsAdapter);
            entStoreText.setAdapter(storesAdapter);
        }

        // The form starts in add state, with only save and cancel shown until a row is selected.
        editEntButton.setVisibility(View.GONE);
        deleteEntButton.setVisibility(View.GONE);
        markEntButton.setVisibility(View.GONE);
        saveEntButton.setVisibility(View.VISIBLE);
        cancelEntButton.setVisibility(View.VISIBLE);

        if (listType.equals("S")) {
            rlQty.setVisibility(View.VISIBLE);
            entQtyText.setVisibility(View.VISIBLE);
            entUnitText.setVisibility(View.VISIBLE);
            entPriceLabel.setVisibility(View.VISIBLE);
            entPriceText.setVisibility(View.VISIBLE);
            entValueLabel.setVisibility(View.VISIBLE);
            entStoreText.setVisibility(View.VISIBLE);
            clEntTotals.setVisibility(View.VISIBLE);
            clEntParent.setBackgroundColor(getResources().getColor(R.color.lSL));
        }

        if (listType.equals("C")) {
            rlQty.setVisibility(View.GONE);
            entQtyText.setVisibility(View.GONE);
            entUnitText.setVisibility(View.GONE);
            entPriceLabel.setVisibility(View.GONE);
            entPriceText.setVisibility(View.GONE);
            entValueLabel.setVisibility(View.GONE);
            entStoreText.setVisibility(View.GONE);
            clEntTotals.setVisibility(View.GONE);
            clEntParent.setBackgroundColor(getResources().getColor(R.color.lCL));
        }

        // This overrides both blocks above, so the totals bar follows the amount rather than the
        // list type: a total of 0 hides it even on an S list. Float.parseFloat throws if listTotal
        // is null or not numeric at this point.
        if (Float.parseFloat(listTotal) > 0) {
            clEntTotals.setVisibility(View.VISIBLE);
        }
        else {
            clEntTotals.setVisibility(View.GONE);
        }

        newCol = getResources().getColor(R.color.lightGreen);
        editCol = getResources().getColor(R.color.lightBlue);
        // Night mode replaces the list-type background and both form colours, so it must run after
        // the S and C blocks.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            clEntParent.setBackgroundColor(getResources().getColor(R.color.darkG));
            newCol = getResources().getColor(R.color.darkGreen);
            editCol = getResources().getColor(R.color.darkBlue);
        }
        clEntDef.setBackgroundColor(newCol);
        entFill1.setBackgroundColor(newCol);
        entFill2.setBackgroundColor(newCol);

        // Finalize some variables

        // Once an entry is saved, this date will be entryId 1st half
        String currYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        // Month and day are padded to two digits, so month 3 becomes 03 and the date is always
        // eight digits long. This keeps every entryId the same length, so that entryIds sort in
        // time order as plain text.
        String currMonth = Integer.toString(Calendar.getInstance().get(Calendar.MONTH) + 1); // +1 because Jan = 0;
        if (currMonth.length() == 1) currMonth = "0" + currMonth;
        String currDay = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        if (currDay.length() == 1) currDay = "0" + currDay;
        currentDate = currYear + currMonth + currDay;

        // The keyboard's Done key is labelled as save on every form field. Each listener below
        // turns Done into a click on the save button.
        entItemText.setImeActionLabel(getResources().getString(R.string.saveEntry), EditorInfo.IME_ACTION_DONE);
        entQtyText.setImeActionLabel(getResources().getString(R.string.saveEntry), EditorInfo.IME_ACTION_DONE);
        entUnitText.setImeActionLabel(getResources().getString(R.string.saveEntry), EditorInfo.IME_ACTION_DONE);
        entPriceText.setImeActionLabel(getResources().getString(R.string.saveEntry), EditorInfo.IME_ACTION_DONE);
        entStoreText.setImeActionLabel(getResources().getString(R.string.saveEntry), EditorInfo.IME_ACTION_DONE);
        entNarrationText.setImeActionLabel(getResources().getString(R.string.saveEntry), EditorInfo.IME_ACTION_DONE);

        // Listeners

        entItemText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Done action, so the keyboard does not also apply its
                // default handling; any other action falls through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveEntButton.performClick();
                    return true;
                }
                return false;
            }
        });

        entQtyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveEntButton.performClick();
                    return true;
                }
                return false;
            }
        });

        entUnitText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveEntButton.performClick();
                    return true;
                }
                return false;
            }
        });

        entPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveEntButton.performClick();
                    return true;
                }
                return false;
            }
        });

        entStoreText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveEntButton.performClick();
                    return true;
                }
                return false;
            }
        });

        entNarrationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveEntButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Recomputes the row value only when the text has really changed. A setText to the same
        // text, such as 0 staying 0, leaves before equal to after, and the recalculation is
        // skipped.
        entQtyText.addTextChangedListener(new TextWatcher() {
            String before = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                before = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String after = editable.toString();
                if (!before.equals(after)) {
                    calculateValue();
                }
            }
        });

        entPriceText.addTextChangedListener(new TextWatcher() {
            String before = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                before = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String after = editable.toString();
                if (!before.equals(after)) {
                    calculateValue();
                }
            }
        });

        entItemText.addTextChangedListener(new TextWatcher() { //to display or hide FABs
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. Typing hides both FABs so they
                // do not cover the form, while a deletion, with count 0, brings them back.
                if (count != 0) {
                    hideFAB();
                }
                else {
                    showFAB();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Focuses to show the applicable x button for clearing text
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // One listener serves all the fields: a field's clear button shows only while that
                // field has focus. The quantity field is not registered and has no clear button.
                switch (view.getId()) {
                    case R.id.entItemText:
                        if (hasFocus) {
                            itemTextCancel.setVisibility(View.VISIBLE);
                        }
                        else {
                            itemTextCancel.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.entUnitText:
                        if (hasFocus) {
                            unitTextCancel.setVisibility(View.VISIBLE);
                        }
                        else {
                            unitTextCancel.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.entPriceText:
                        if (hasFocus) {
                            priceTextCancel.setVisibility(View.VISIBLE);
                        }
                        else {
                            priceTextCancel.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.entStoreText:
                        if (hasFocus) {
                            storeTextCancel.setVisibility(View.VISIBLE);
                        }
                        else {
                            storeTextCancel.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.entNarrationText:
                        if (hasFocus) {
                            narrationTextCancel.setVisibility(View.VISIBLE);
                        }
                        else {
                            narrationTextCancel.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        entItemText.setOnFocusChangeListener(focusListener);
        entUnitText.setOnFocusChangeListener(focusListener);
        entPriceText.setOnFocusChangeListener(focusListener);
        entStoreText.setOnFocusChangeListener(focusListener);
        entNarrationText.setOnFocusChangeListener(focusListener);

        //Initialize input and tooltips

        showToolTips();

        // Used to hide the keyboard after actions and to show it when switching to input mode.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        entListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In input mode a tap acts as single selection for editing, unless a long press
                // has already started multi-select. With nothing checked, the tapped row is
                // checked and opened in the form. With one row checked, tapping another row moves
                // the check to it, and tapping the same row toggles it. When that leaves the row
                // unchecked, the form returns to a new entry.
                if (entriesMode.equals("I")) {
                    if (longClicked != null && longClicked.equals("Y")) {
                        longClickAction(position);
                    }
                    else {
                        // First tap: cbCounter goes from 0 to 1, and listPosition records the row
                        // that editEntry will load.
                        if (cbCounter == 0) {
                            HashMap<String, String> selectedMap = entList.get(position);
                            cbCounter++;
                            selectedMap.put("checkBox", "ON");
                            entList.set(position, selectedMap);
                            rAdapter.notifyDataSetChanged();
                            listPosition = position;
                            editEntButton.performClick();
                        } else {
                            String data = "ON";
                            // Moving the single check lowers the counter for the old row and
                            // raises it for the new one, so it stays at 1.
                            if (position != listPosition) { //Unchecking original and checking new one
                                HashMap<String, String> lastMap = entList.get(listPosition);
                                cbCounter--;
                                lastMap.put("checkBox", "OFF");
                                entList.set(listPosition, lastMap);

                                HashMap<String, String> selectedMap = entList.get(position);
                                cbCounter++;
                                selectedMap.put("checkBox", "ON");
                                entList.set(position, selectedMap);
                            } else { // Same position
                                HashMap<String, String> selectedMap = entList.get(listPosition);
                                data = selectedMap.get("checkBox");
                                // Same row tapped again: ON becomes OFF and the counter drops back
                                // to 0, or OFF becomes ON and it returns to 1.
                                switch (data) {
                                    case "OFF":
                                        cbCounter++;
                                        data = "ON";
                                        break;
                                    case "ON":
                                        cbCounter--;
                                        data = "OFF";
                                        break;
                                    default:
                                        break;
                                }
                                selectedMap.put("checkBox", data);
                                entList.set(listPosition, selectedMap);
                            }
                            rAdapter.notifyDataSetChanged();
                            // Depending on check or uncheck
                            if (data.equals("OFF")) {
                                newEntry();
                            } else {
                                listPosition = position;
                                editEntButton.performClick();
                            }
                        }
                    }
                }
                // In display mode a tap only cycles the row's status through markEntry; the
                // selection counters are left alone.
                if (entriesMode.equals("D")) {
                    listPosition = position;
                    markEntButton.performClick();
                }
            }
        });

        entListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // A long press in input mode always goes to multi-select toggling, and in display
                // mode it marks the row. Returning true consumes the long press, so the tap
                // listener does not also fire.
                if (entriesMode.equals("I")) {
                    listPosition = position;
                    longClickAction(listPosition);

                }
                if (entriesMode.equals("D")) {
                    listPosition = position;
                    markEntButton.performClick();
                }

                return true;
            }
        });

        // Landscape mode balance
        int sWidth, pxMultiplier, lvWidth;
        // In landscape the list width is screenWidthDp converted to pixels with the density
        // rounded to an int, then cut to four fifths. For 800 dp at density 2 this gives 800*4/5*2
        // = 1280 px. If that exceeds the physical widthPixels, four fifths of widthPixels is used
        // instead. At 450 dp or less the width is not changed.
        sWidth = getResources().getConfiguration().screenWidthDp;
        pxMultiplier = Math.round(Resources.getSystem().getDisplayMetrics().density);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)entListView.getLayoutParams();
        // Saved before any change, so onConfigurationChanged can restore it when the device turns
        // back to portrait.
        originalListViewWidth = layoutParams.width;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (sWidth > 450) {
                lvWidth = sWidth;
                lvWidth = lvWidth*4 / 5*pxMultiplier;
                if (lvWidth > Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)) {
                    lvWidth = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)*4/5;
                }
                layoutParams.width = lvWidth;
                entListView.setLayoutParams(layoutParams);
            }
        }

        // Load ad
        bannerAdView = new AdView(this);
        // The banner is sized and loaded in code; its visibility and container are set only after
        // loadAd has been called.
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        bannerAdView.setVisibility(View.VISIBLE);
        rlEntAds.addView(bannerAdView);

        // Launch by file or message share of list
        String userName = defaultSettings.getString("username", "").replace("'","");
        // Single quotes are stripped from the stored name. A share or print request from the
        // caller runs only once a name exists, because shareList writes the name into the XML.
        // Without a name, the name dialog is shown instead and the request is not carried out.
        if (userName != null && !userName.equals("")) {
            String callMethod = listCall.getStringExtra("callMethod");
            if (callMethod != null && !callMethod.equals("")) {
                // The extra is removed so that later reads of the same intent do not repeat the
                // action.
                listCall.removeExtra("callMethod");
                if (callMethod.equals("shareListMessage")) {
                    shareList("message");
                }
                if (callMethod.equals("shareListFile")) {
                    shareList("file");
                }
                if (callMethod.equals("printList")) {
                    printList();
                }
            }
        } else { //prompt for user name
            // The prompt accepts up to 10 characters. Quotes are removed and an empty answer is
            // saved as anon. Cancel saves nothing, so the prompt appears again the next time
            // onCreate runs.
            final EditText edittext = new EditText(this);
            edittext.setHint(getResources().getString(R.string.usernameTitle));
            edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.usernameTitle));
            alert.setView(edittext);
            alert.setMessage(getResources().getString(R.string.usernameMessage));
            alert.setIcon(android.R.drawable.ic_menu_myplaces);
            alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String entry = edittext.getText().toString();
                    entry = entry.replace("'","");
                    if (entry != null && entry.length() > 0) {
                        defaultSettings.edit().putString("username", entry).apply();
                    } else {
                        defaultSettings.edit().putString("username", "anon").apply();
                    }
                }
            });
            alert.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
        }
    }

    // Overridden methods


    @Override
    public void onStart() {
        super.onStart();
        // If the static list or the adapter is missing, the activity finishes instead of showing
        // an empty screen.
        if (entList == null || rAdapter == null) {
            finish();
        }
        // Input mode puts the cursor in the item field on every start, not only the first.
        if (entriesMode.equals("I")) {
            entItemText.requestFocus();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tooltips are hidden whenever the screen loses the foreground; showToolTips only runs
        // again from onCreate.
        hideToolTips();
    }

    @Override
    public void onStop() {
        // All pending inserts, updates and deletes are written through DB.upSertDel on every stop,
        // so changes survive leaving the screen. A list that has entries but no stored mode is
        // given D, so it opens in display mode next time. Long-press state and cbCounter are
        // reset, and a pending copy or move restarts Main.
        super.onStop();
        DB.upSertDel(entList, deleteList);
        String storedMode = defaultSettings.getString(listId + "entriesMode", "");
        if ((storedMode == null || storedMode.equals("")) && entList.size() > 0) {
            defaultSettings.edit().putString(listId + "entriesMode", "D").apply();
        }
        longClicked = "";
        cbCounter = 0;
        if (this.restartMain.equals("Y")) {
            Intent restartMainIntent = new Intent(getApplicationContext(), Main.class);
            restartMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(restartMainIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Ensure listview displays only about 80% in landscape mode
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the same width rule as onCreate, using the new configuration. Any orientation
        // other than landscape restores the width saved in onCreate. In landscape at 450 dp or
        // narrower, the current width is kept.
        super.onConfigurationChanged(newConfig);
        int sWidth, pxMultiplier, lvWidth;
        sWidth = newConfig.screenWidthDp;
        pxMultiplier = Math.round(Resources.getSystem().getDisplayMetrics().density);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)entListView.getLayoutParams();
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (sWidth > 450) {
                lvWidth = sWidth;
                lvWidth = lvWidth*4 / 5*pxMultiplier;
                if (lvWidth > Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)) {
                    lvWidth = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)*4/5;
                }
                layoutParams.width = lvWidth;
            }
        }
        else {
            layoutParams.width = originalListViewWidth;
        }
        entListView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A hardware Enter saves only while the input form is visible, and Escape cancels. Both
        // keys are consumed; all other keys go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (clEntDef.getVisibility()==View.VISIBLE) {
                    saveEntButton.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                cancelEntButton.performClick();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // Custom Methods

    public void longClickAction(int position) {
        // Long-press selection: toggles one row's check, updates cbCounter, and switches the
        // bottom bar to edit, delete, mark and cancel, with save hidden. Edit shows only while
        // exactly one row is checked. Example: long press row 2 gives count 1 and edit shows, row
        // 5 gives count 2 and edit hides, row 2 again gives count 1 and edit shows. When the last
        // check is removed, the mode ends and the form resets to a new entry.
        longClicked = "Y";
        // The keyboard is hidden so that the list and the action buttons stay in view while rows
        // are being picked.
        imm.hideSoftInputFromWindow(clEntDef.getWindowToken(), 0);
        hideFAB();
        editEntButton.setVisibility(View.VISIBLE);
        deleteEntButton.setVisibility(View.VISIBLE);
        markEntButton.setVisibility(View.VISIBLE);
        saveEntButton.setVisibility(View.GONE);
        cancelEntButton.setVisibility(View.VISIBLE);
        HashMap<String, String> selectedMap = entList.get(position);
        String checked = selectedMap.get("checkBox");
        if (checked.equals("OFF")) {
            cbCounter++;
            checked = "ON";
        }
        else {
            cbCounter--;
            checked = "OFF";
        }
        selectedMap.put("checkBox", checked);
        entList.set(position, selectedMap);
        rAdapter.notifyDataSetChanged();
        if (cbCounter > 1) {
            editEntButton.setVisibility(View.GONE);
        } else {
            editEntButton.setVisibility(View.VISIBLE);
        }
        if (cbCounter == 0) {
            longClicked = "";
            newEntry();
            showFAB();
        }
        hideToolTips();
    }

    /**
     * Take a View so that they can serve as button click handlers; both delegate to
     * plusMinusQuantity.
     */
    public void plusQuantity(View view) {
        plusMinusQuantity("plus");
    }

    public void minusQuantity(View view) {
        plusMinusQuantity("minus");
    }

    public void plusMinusQuantity(String type) {
        // Steps the quantity by one from the current text. A comma is read as a decimal point,
        // blank or unparsable text counts as 0, and the result never goes below 0. Example: 2,5
        // with plus gives 3.5, and 0.5 with minus gives -0.5, which is clamped to 0. The result is
        // shown with at most two decimals.
        String qtyStr = entQtyText.getText().toString();
        Float qtyFloat = Float.valueOf(0);
        try {
            if (qtyStr != null && qtyStr.length() > 0) {
                qtyStr = qtyStr.replace(",", ".");
                qtyFloat = Float.parseFloat(qtyStr);
            }
        } catch (NumberFormatException e) {
            qtyFloat = Float.valueOf(0);
        }
        if (type.equals("plus")) {
            qtyFloat = qtyFloat + 1;
        }
        else {
            qtyFloat = qtyFloat - 1;
        }
        if (qtyFloat < 0) {
            qtyFloat = Float.valueOf(0);
        }
        DecimalFormat format = new DecimalFormat("0.##");
        entQtyText.setText(format.format(qtyFloat));
        // setText fires the watcher only when the text really changes; minus on 0 leaves 0, for
        // example. The value is therefore recalculated here as well.
        calculateValue();
    }

    public void calculateValue() {
        // Shows quantity times price next to the price. Each field is read with a comma turned
        // into a dot, and blank or bad text is taken as 0. Example: quantity 3 and price 1,25 give
        // = 3.75, and a missing price gives = 0.
        String qtyStr = entQtyText.getText().toString();
        String priceStr = entPriceText.getText().toString();
        Float priceFloat = Float.valueOf(0);
        Float qtyFloat = Float.valueOf(0);
        try {
            if (qtyStr != null && qtyStr.length() > 0) {
                qtyStr = qtyStr.replace(",", ".");
                qtyFloat = Float.parseFloat(qtyStr);
            }
        } catch (NumberFormatException e) {
            qtyFloat = Float.valueOf(0);
        }
        try {
            if (priceStr != null && priceStr.length() > 0) {
                priceStr = priceStr.replace(",", ".");
                priceFloat = Float.parseFloat(priceStr);
            }
        } catch (NumberFormatException e) {
            priceFloat = Float.valueOf(0);
        }

        Float valueFloat = qtyFloat*priceFloat;
        DecimalFormat format = new DecimalFormat("0.##");
        entValueLabel.setText("= " + format.format(valueFloat));
    }

    public void recalculateTotal(String qtyStr, String priceStr, String addOrSubtract) {
        // Adjusts listTotal by one row's quantity times price, parsing both like calculateValue. A
        // stored total that cannot be parsed restarts from 0. Example: total 10, subtract 2 × 3
        // gives 4, then add 4 × 3 gives 16. The result is written back with at most two decimals,
        // and a total of 0 or below hides the totals bar.
        Float listTotalF = Float.valueOf(0);
        try {
            listTotalF = Float.parseFloat(listTotal);
        } catch (NumberFormatException e) {
            listTotalF = Float.valueOf(0);
        }
        Float qtyFloat = Float.valueOf(0);
        try {
            if (qtyStr != null && qtyStr.length() > 0) {
                qtyStr = qtyStr.replace(",", ".");
                qtyFloat = Float.parseFloat(qtyStr);
            }
        } catch (NumberFormatException e) {
            qtyFloat = Float.valueOf(0);
        }
        Float priceFloat = Float.valueOf(0);
        try {
            if (priceStr != null && priceStr.length() > 0) {
                priceStr = priceStr.replace(",", ".");
                priceFloat = Float.parseFloat(priceStr);
            }
        } catch (NumberFormatException e) {
            priceFloat = Float.valueOf(0);
        }
        if (addOrSubtract.equals("add")) {
            listTotalF = listTotalF + (qtyFloat * priceFloat);
        }
        else {
            listTotalF = listTotalF - (qtyFloat * priceFloat);
        }

        DecimalFormat format = new DecimalFormat("0.##");
        listTotal = format.format(listTotalF);
        totalBalanceTV.setText(listTotal);
        if (listTotalF > 0) {
            clEntTotals.setVisibility(View.VISIBLE);
        }
        else {
            clEntTotals.setVisibility(View.GONE);
        }

    }

    public void newEntry() {
        // Puts the form back into add mode: new-entry colour, saveEntCaller set to addEnt, only
        // save and cancel shown, and cleared fields with the quantity preset to 1 and a pending
        // status icon.
        entDefLabel.setText(getResources().getString(R.string.newEntry));
        saveEntCaller = "addEnt";
        clEntDef.setBackgroundColor(newCol);
        entFill1.setBackgroundColor(newCol);
        entFill2.setBackgroundColor(newCol);
        editEntButton.setVisibility(View.GONE);
        deleteEntButton.setVisibility(View.GONE);
        markEntButton.setVisibility(View.GONE);
        saveEntButton.setVisibility(View.VISIBLE);
        cancelEntButton.setVisibility(View.VISIBLE);

        String autoStore = defaultSettings.getString("rememberStore", "");
        entItemText.setText("");
        entQtyText.setText("1");
        entUnitText.setText("");
        entPriceText.setText("");
        entValueLabel.setText("");
        // The empty branch keeps the store text when rememberStore is empty or ON, so consecutive
        // entries default to the last store used. Any other setting clears it.
        if (autoStore == null || autoStore.equals("") || autoStore.equals("ON")) {
        }
        else {
            entStoreText.setText("");
        }
        entNarrationText.setText("");
        entStatusIV.setImageResource(R.drawable.pending);
        hideToolTips();
        entItemText.requestFocus();

    }

    public void editEntry(View view) {
        // Loads a row into the form in edit mode, with the edit colour and delete and mark
        // available. Fields are cleared and focus dropped first, then refilled. The quantity and
        // price watchers run calculateValue as the text changes, and it is called once more after
        // the fields are filled.
        entDefLabel.setText(getResources().getString(R.string.editEntry));
        saveEntCaller = "editEnt";
        clEntDef.setBackgroundColor(editCol);
        entFill1.setBackgroundColor(editCol);
        entFill2.setBackgroundColor(editCol);
        editEntButton.setVisibility(View.GONE);
        deleteEntButton.setVisibility(View.VISIBLE);
        markEntButton.setVisibility(View.VISIBLE);
        saveEntButton.setVisibility(View.VISIBLE);
        cancelEntButton.setVisibility(View.VISIBLE);

        entItemText.setText("");
        entQtyText.setText("");
        entUnitText.setText("");
        entPriceText.setText("");
        entValueLabel.setText("");
        entStoreText.setText("");
        entNarrationText.setText("");

        entItemText.clearFocus();
        entQtyText.clearFocus();
        entUnitText.clearFocus();
        entPriceText.clearFocus();
        entStoreText.clearFocus();
        entNarrationText.clearFocus();

        hideToolTips();

        HashMap<String, String> selectedMap = entList.get(listPosition);

        // During long-press selection listPosition may point at a row that was toggled off. The
        // first row with checkBox ON is used instead, and its map supplies the fields.
        if (longClicked != null && !longClicked.equals("")) { //find position of checked from list being edited
            for (int i = 0, size = entList.size(); i < size; i++) {
                selectedMap = entList.get(i);
                if (selectedMap.get("checkBox").equals("ON")) {
                    listPosition = i;
                    break;
                }
            }
        }
        String entryId = selectedMap.get("entryId");
        String item = selectedMap.get("item");
        String quantity = selectedMap.get("quantity");
        String unit = selectedMap.get("unit");
        String price = selectedMap.get("price");
        String store = selectedMap.get("store");
        String narration = selectedMap.get("narration");
        String status = selectedMap.get("status");
        String date = selectedMap.get("date");
        String time = selectedMap.get("time");
        String checkBox = selectedMap.get("checkBox");
        entItemText.setText(item);
        entQtyText.setText(quantity);
        entUnitText.setText(unit);
        entPriceText.setText(price);
        entStoreText.setText(store);
        entNarrationText.setText(narration);
        calculateValue();
        // The icon follows the status code: P pending, C completed, N not available. Any other
        // value leaves the icon as it was.
        if (status.equals("P")) {
            entStatusIV.setImageResource(R.drawable.pending);
        }
        if (status.equals("C")) {
            entStatusIV.setImageResource(R.drawable.completed);
        }
        if (status.equals("N")) {
            entStatusIV.setImageResource(R.drawable.notavailable);
        }
    }

    public void deleteEntry(View view) {
        // Asks for confirmation before removing every checked row; the message shows cbCounter as
        // the number of rows.
        AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);
        deleteAlert.setTitle(getResources().getString(R.string.deleteEntry));
        deleteAlert.setMessage(String.format(getResources().getString(R.string.deleteConfirmation), cbCounter));
        deleteAlert.setIcon(android.R.drawable.ic_delete);
        deleteAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        deleteAlert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                HashMap<String, String> selectedMap;
                String checkBox, quantity, price, action;
                int deleted = cbCounter;
                // Rows are removed while indexing forward, so after each removal both i and size
                // drop by one and the row that shifted into slot i is not skipped. Example: rows
                // A, B, C with A and B checked — A is removed at index 0, i returns to 0, and B,
                // now at 0, is removed next. Each removed row is subtracted from the total, and
                // the loop ends once cbCounter reaches 0.
                for (int i = 0, size = entList.size(); i < size; i++) {
                    selectedMap = entList.get(i);
                    checkBox = selectedMap.get("checkBox");
                    quantity = selectedMap.get("quantity");
                    price = selectedMap.get("price");
                    action = selectedMap.get("action");
                    if (checkBox.equals("ON")) {
                        entList.remove(i);
                        // A row still tagged insert is simply dropped from entList. Every other
                        // row goes into deleteList with action delete, for upSertDel to remove.
                        if (action.equals("insert")) {
                            //do not add to deleteList
                        }
                        else {
                            selectedMap.put("action", "delete");
                            deleteList.add(selectedMap);
                        }
                        i--;
                        size--;
                        cbCounter--;
                        recalculateTotal(quantity, price, "subtract");
                    }
                    if (cbCounter == 0) {
                        break;
                    }
                }
                Snackbar.make(clEntList, String.format(getResources().getString(R.string.deleteConfirmed), deleted), Snackbar.LENGTH_SHORT)
                        .setAction(null, null).show();
                rAdapter.notifyDataSetChanged();
                longClicked = "";
                newEntry();
                imm.hideSoftInputFromWindow(clEntDef.getWindowToken(), 0);
            }
        });
        deleteAlert.show();

    }

    public void markEntry(View view) {
        // Cycles status from P to C to N and back to P. With rows checked, every checked row
        // advances and is unchecked, and a message gives how many were marked. With nothing
        // checked, only the row at listPosition advances, and the message names its new status.
        // Rows not tagged insert become update, so upSertDel writes them; refreshMain is set to X
        // at the end.
        String status = "", action;
        if (cbCounter != 0) {
            HashMap<String, String> selectedMap;
            String checkBox;
            int marked = 0;
            for (int i = 0, size = entList.size(); i < size; i++) {
                selectedMap = entList.get(i);
                checkBox = selectedMap.get("checkBox");
                status = selectedMap.get("status");
                action = selectedMap.get("action");
                if (checkBox.equals("ON")) {
                    cbCounter--;
                    marked++;
                    switch (status) {
                        case "P":
                            status = "C";
                            break;
                        case "C":
                            status = "N";
                            break;
                        case "N":
                            status = "P";
                            break;
                        default:
                            break;
                    }
                    selectedMap.put("status", status);
                    selectedMap.put("checkBox", "OFF");
                    if (!action.equals("insert")) {
                        selectedMap.put("action", "update");
                    }
                    entList.set(i, selectedMap);
                }
                if (cbCounter == 0) {
                    break;
                }
            }
            Snackbar.make(clEntList, String.format(getResources().getString(R.string.marksConfirmed), marked), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
        }
        else {
            HashMap<String, String> selectedMap = entList.get(listPosition);
            status = selectedMap.get("status");
            action = selectedMap.get("action");
            switch (status) {
                case "P":
                    status = "C";
                    Snackbar.make(clEntList, getResources().getString(R.string.cMark), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                    break;
                case "C":
                    status = "N";
                    Snackbar.make(clEntList, getResources().getString(R.string.nMark), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                    break;
                case "N":
                    status = "P";
                    Snackbar.make(clEntList, getResources().getString(R.string.pMark), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                    break;
                default:
                    break;
            }
            selectedMap.put("status", status);
            if (!action.equals("insert")) {
                selectedMap.put("action", "update");
            }
            entList.set(listPosition, selectedMap);
        }
        rAdapter.notifyDataSetChanged();
        longClicked = "";
        // Only input mode has a form to reset; display mode just refreshes the rows.
        if (entriesMode.equals("I")) {
            newEntry();
        }
        imm.hideSoftInputFromWindow(clEntDef.getWindowToken(), 0);
        defaultSettings.edit().putString("refreshMain", "X").apply();
    }

    /**
     * Validates the form and saves it as a new row or over the row at listPosition. The total, the
     * adapter and the suggestion lists are kept in step with the change.
     */
    public void saveEntry(View view) {
        // A save before any newEntry call, with saveEntCaller still unset, counts as an add.
        if (saveEntCaller == null || saveEntCaller.equals("")) {
            saveEntCaller = "addEnt";
        }
        //Validate
        if (entItemText.length() == 0) {
            Snackbar.make(clEntDef, getResources().getString(R.string.itemNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            return;
        }
        // Quantity and price may be blank. When filled in, each must parse as a number with a
        // comma read as a decimal point, as everywhere else, so 1,5 is 1.5; the parsed value
        // itself is discarded.
        String qtyStr = entQtyText.getText().toString();
        if (qtyStr != null && !qtyStr.equals("")) {
            try {
                Float qtyFloat = Float.parseFloat(qtyStr.replace(",", "."));
            } catch (NumberFormatException e) {
                Snackbar.make(clEntDef, getResources().getString(R.string.qtyNotNumeric), Snackbar.LENGTH_SHORT)
                        .setAction(null, null).show();
                return;
            }
        }
        String priceStr = entPriceText.getText().toString();
        if (priceStr != null && !priceStr.equals("")) {
            try {
                Float priceFloat = Float.parseFloat(priceStr.replace(",", "."));
            } catch (NumberFormatException e) {
                Snackbar.make(clEntDef, getResources().getString(R.string.priceNotNumeric), Snackbar.LENGTH_SHORT)
                        .setAction(null, null).show();
                return;
            }
        }

        //Set Current time for save: 2nd half of entryId
        String currHour = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // Hour, minute and second are padded to two digits, so 9:05:07 becomes 090507 and entryId
        // = currentDate + currentTime is always 14 digits long.
        if (currHour.length() == 1) currHour = "0" + currHour;
        String currMinute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
        if (currMinute.length() == 1) currMinute = "0" + currMinute;
        String currSecond = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
        if (currSecond.length() == 1) currSecond = "0" + currSecond;
        String currentTime = currHour + currMinute + currSecond;

        //Actual save, copy from textboxes
        String item = entItemText.getText().toString();
        String quantity;
        String store = entStoreText.getText().toString();
        String narration = entNarrationText.getText().toString();
        String unit = entUnitText.getText().toString();
        String price = priceStr;

        // Blank optional fields are stored as empty strings, so later code can compare them
        // without null checks.
        if (store == null) {
            store = "";
        }
        if (narration == null) {
            narration = "";
        }
        if (qtyStr == null) {
            qtyStr = "";
        }
        if (unit == null) {
            unit = "";
        }
        if (price == null) {
            price = "";
        }

        quantity = qtyStr;
        // A quantity without a unit gets the word unit, so 3 with an empty unit field is stored as
        // 3 unit.
        if (quantity != null && !quantity.equals("")) {
            if (unit.equals("")) {
                unit = "unit";
            }
        }

        // This map is used for edits too, so an edited row also gets status P, today's date and
        // the current time. Only entryId and action are taken from the old row.
        String entryId = currentDate + currentTime;
        // A row added within the same second as another takes the next free id, since ids must
        // stay unique in the list and in the entries table.
        for (int i = 0; i < entList.size(); i++) {
            if (entryId.equals(entList.get(i).get("entryId"))) {
                entryId = Long.toString(Long.parseLong(entryId) + 1);
                i = -1;
            }
        }
        HashMap<String,String> saveEntryMap = new HashMap<>();
        saveEntryMap.put("listId", listId);
        saveEntryMap.put("entryId", entryId); //new
        saveEntryMap.put("item", item);
        saveEntryMap.put("quantity", quantity);
        saveEntryMap.put("unit", unit);
        saveEntryMap.put("price", price);
        saveEntryMap.put("store", store);
        saveEntryMap.put("narration", narration);
        saveEntryMap.put("status", "P"); //new
        saveEntryMap.put("date", currentDate);
        saveEntryMap.put("time", currentTime);
        saveEntryMap.put("checkBox", "OFF");

        // An add is appended with action insert, and its quantity times price is added to the
        // total.
        if (saveEntCaller.equals("addEnt")) {
            saveEntryMap.put("action", "insert");
            entList.add(saveEntryMap);
            recalculateTotal(quantity, price, "add");
        }
        // An edit keeps the old entryId and keeps action insert if the row was never written;
        // otherwise the action becomes update. The total drops the old row's value and adds the
        // new one.
        if (saveEntCaller.equals("editEnt")) {
            HashMap<String, String> oldMap = entList.get(listPosition);
            entryId = oldMap.get("entryId");
            String action = oldMap.get("action");
            if (action.equals("insert")) {
            }
            else {
                action = "update";
            }
            saveEntryMap.put("entryId", entryId);
            saveEntryMap.put("action", action);
            entList.set(listPosition, saveEntryMap);
            recalculateTotal(oldMap.get("quantity"), oldMap.get("price"), "subtract");
            recalculateTotal(quantity, price, "add");
        }

        Snackbar.make(clEntList, String.format(getResources().getString(R.string.saveEntryConfirmed), item), Snackbar.LENGTH_SHORT)
                .setAction(null, null).show();
        rAdapter.notifyDataSetChanged();

        // On S lists, a new item or a new non-blank store name becomes a suggestion straight away
        // and is stored through DBOps. The adapter is rebuilt with the platform's simple list row
        // layout.
        if (itemsList != null && listType.equals("S") && !itemsList.contains(item)) {
            itemsList.add(item);
            itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemsList);
            entItemText.setAdapter(itemsAdapter);
            DB.addItem(item);
        }
        if (storesList != null && listType.equals("S") && !store.equals("") && !storesList.contains(store)) {
            storesList.add(store);
            storesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, storesList);
            entStoreText.setAdapter(storesAdapter);
            DB.addStore(store);
        }
        //Scroll to newly added item
        if (saveEntCaller.equals("addEnt")) {
            int position = entList.size() - 1;
            if (position != -1) {
                entListView.smoothScrollToPosition(position);
            }
        }
        // The saved map carries checkBox OFF, so an edited row's check clears with the save. The
        // counter is zeroed and the form returns to add mode.
        cbCounter = 0;
        longClicked = "";
        newEntry();
        showFAB();
        defaultSettings.edit().putString("refreshMain", "X").apply();
    }

    public void cancelEntry(View view) {
        // Unchecks every row, stopping once cbCounter reaches 0, then drops focus, ends long-press
        // mode, resets the form and hides the keyboard.
        if (cbCounter > 0) {
            HashMap<String, String> selectedMap;
            String checkBox;
            for (int i = 0, size = entList.size(); i < size; i++) {
                selectedMap = entList.get(i);
                checkBox = selectedMap.get("checkBox");
                if (checkBox.equals("ON")) {
                    cbCounter--;
                    checkBox = "OFF";
                }

                selectedMap.put("checkBox", checkBox);
                entList.set(i, selectedMap);
                if (cbCounter == 0) {
                    break;
                }
            }
            rAdapter.notifyDataSetChanged();
        }
        entItemText.clearFocus();
        entQtyText.clearFocus();
        entUnitText.clearFocus();
        entPriceText.clearFocus();
        entStoreText.clearFocus();
        entNarrationText.clearFocus();
        longClicked = "";
        newEntry();
        showFAB();
        imm.hideSoftInputFromWindow(clEntDef.getWindowToken(), 0);
    }

    public void fabClick(View view) {
        // Toggles between input and display mode. Switching to display clears the form fields and
        // hides the keyboard, and switching to input focuses the item field and opens the
        // keyboard. The new mode is stored for this list, and invalidateOptionsMenu makes
        // onPrepareOptionsMenu show or hide the selection items.
        switch (entriesMode) {
            case "I":
                entriesMode = "D";
                break;
            case "D":
                entriesMode = "I";
                break;
            default:
                break;
        }
        if (entriesMode.equals("I")) {
            fab.setImageResource(R.drawable.description);
            clEntDef.setVisibility(View.VISIBLE);
            entFill1.setVisibility(View.VISIBLE);
            entFill2.setVisibility(View.VISIBLE);
            clEntBottom.setVisibility(View.VISIBLE);
            entMainTitle.setVisibility(View.VISIBLE);
            entItemText.requestFocus();
            imm.showSoftInput(entItemText, 0);
            fabImportItems.show();
            if (!(listType.equals("S"))) {
                fabImportItems.hide();
            }
        }
        if (entriesMode.equals("D")) {
            entQtyText.setText("");
            entPriceText.setText("");
            entNarrationText.setText("");
            entItemText.setText("");
            entUnitText.setText("");
            entStoreText.setText("");
            entValueLabel.setText("");
            fab.setImageResource(android.R.drawable.ic_menu_edit);
            clEntDef.setVisibility(View.GONE);
            entFill1.setVisibility(View.GONE);
            entFill2.setVisibility(View.GONE);
            clEntBottom.setVisibility(View.GONE);
            entMainTitle.setVisibility(View.VISIBLE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            fabImportItems.hide();
        }
        defaultSettings.edit().putString(listId + "entriesMode", entriesMode).apply();
        rAdapter.notifyDataSetChanged();
        this.invalidateOptionsMenu();
        fab.hide();
        fab.show();
    }

    public void fabImportItemsClick(View view) {
        // Shows every known item in a multi-choice list and appends each chosen one as a new
        // pending row.
        imm.hideSoftInputFromWindow(clEntDef.getWindowToken(), 0);

        final ListView importItemsList = new ListView(this);
        ArrayAdapter importItemsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, itemsList);
        importItemsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        importItemsList.setAdapter(importItemsAdapter);

        AlertDialog.Builder importItemsAlert = new AlertDialog.Builder(this);
        importItemsAlert.setTitle(getResources().getString(R.string.importItemsAlertTitle));
        importItemsAlert.setView(importItemsList);
        importItemsAlert.setIcon(android.R.drawable.arrow_up_float);
        importItemsAlert.setPositiveButton(getResources().getString(R.string.importStr), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SparseBooleanArray checked = importItemsList.getCheckedItemPositions();
                int checkedCount, key;
                String value, currHour, currMinute, currSecond, currTime, store, entryId;
                checkedCount = checked.size();
                if (checkedCount > 0) {
                    currHour = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                    if (currHour.length() == 1) currHour = "0" + currHour;
                    currMinute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
                    if (currMinute.length() == 1) currMinute = "0" + currMinute;
                    currSecond = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
                    if (currSecond.length() == 1) currSecond = "0" + currSecond;
                    currTime = currHour + currMinute + currSecond;
                    store = entStoreText.getText().toString();
                    if (store == null) {
                        store = "";
                    }
                    for (int i = 0; i < checkedCount; i++) {
                        // The checked-positions array can also hold positions that were checked
                        // and later unchecked, stored with value false, so each entry is tested
                        // before it is used.
                        if (checked.valueAt(i)) {
                            key = checked.keyAt(i);
                            value = itemsList.get(key); //Each item
                            // All imported rows share one timestamp, so the loop index is appended
                            // to keep entryIds distinct: index 0 adds 0, index 1 adds 1, and so
                            // on. The index counts entries of the sparse array, so unchecked
                            // positions leave gaps in the suffixes.
                            entryId = currentDate + currTime + i;
                            HashMap<String, String> saveEntryMap = new HashMap<>();
                            saveEntryMap.put("listId", listId);
                            saveEntryMap.put("entryId", entryId);
                            saveEntryMap.put("item", value);
                            // Imported rows have no quantity or price, so listTotal is unchanged.
                            // They take whatever store is currently typed in the form and action
                            // insert.
                            saveEntryMap.put("quantity", "");
                            saveEntryMap.put("unit", "");
                            saveEntryMap.put("price", "");
                            saveEntryMap.put("store", store);
                            saveEntryMap.put("narration", "");
                            saveEntryMap.put("status", "P");
                            saveEntryMap.put("date", currentDate);
                            saveEntryMap.put("time", currTime);
                            saveEntryMap.put("checkBox", "OFF");
                            saveEntryMap.put("action", "insert");
                            entList.add(saveEntryMap);
                        }
                    }
                    Snackbar.make(clEntList, String.format(getResources().getString(R.string.importItemsSuccess), importItemsList.getCheckedItemCount()), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                    rAdapter.notifyDataSetChanged();
                    defaultSettings.edit().putString("refreshMain", "X").apply();
                }

            }
        });
        importItemsAlert.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        importItemsAlert.show();
    }

    public void showToolTips() {
        // When the tooltips setting is empty or ON, shows the hint that fits the current state:
        // the new-entry hint on an empty list in input mode, or a row hint when the list has
        // exactly one row (edit in input mode, mark in display mode). All hints are hidden first,
        // so only one is ever visible.
        hideToolTips();
        String toolTips = defaultSettings.getString("tooltips", "");
        if (toolTips == null || toolTips.equals("") || toolTips.equals("ON")) {
            if (entList.size() == 0 && entriesMode.equals("I")) {
                newTT.setVisibility(View.VISIBLE);
            }
            if (entList.size() == 1) {
                if (entriesMode.equals("I")) {
                    rowTT.setVisibility(View.VISIBLE);
                }
                if (entriesMode.equals("D")) {
                    rowMarkTT.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void hideToolTips() {
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
        rowMarkTT.setVisibility(View.GONE);
    }

    public void showFAB() {
        // The main FAB always comes back, but the import FAB only in input mode on S lists.
        fab.show();
        if (entriesMode.equals("I")) {
            if (listType.equals("S")) {
                fabImportItems.show();
            }
        }
    }

    public void hideFAB() {
        fab.hide();
        fabImportItems.hide();
    }

    public String formatDate(String date) {
        // Turns yyyyMMdd text into the device's short date format. The parts are rearranged to
        // dd/MM/yyyy, parsed, and formatted with DateFormat.getDateFormat. The input needs at
        // least eight characters, or substring throws.
        String localeDate = date.substring(6,8) + "/" + date.substring(4,6) + "/" + date.substring(0,4);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date formatDate = null;
        try {
            formatDate = formatter.parse(localeDate);
        } catch (ParseException e) {

        }
        return DateFormat.getDateFormat(getApplicationContext()).format(formatDate);
    }

    public void clearText(View view) {
        // Click handler for the clear buttons. Clearing the price also blanks the value label,
        // because the price watcher only recalculates on a real change.
        switch (view.getId()) {
            case R.id.itemTextCancel:
                entItemText.setText("");
                break;
            case R.id.unitTextCancel:
                entUnitText.setText("");
                break;
            case R.id.priceTextCancel:
                entPriceText.setText("");
                entValueLabel.setText("");
                break;
            case R.id.storeTextCancel:
                entStoreText.setText("");
                break;
            case R.id.narrationTextCancel:
                entNarrationText.setText("");
                break;
            default:
                break;
        }
    }

    // App Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_entries, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // To hide or show menu items based on mode
        MenuItem printList  = menu.findItem(R.id.printList);
        // Called again after invalidateOptionsMenu in fabClick. Display mode keeps only print,
        // share and sort, since selecting, copying and moving all work on checked rows, which only
        // input mode builds.
        MenuItem shareFile  = menu.findItem(R.id.shareFile);
        MenuItem shareMessage  = menu.findItem(R.id.shareMessage);
        MenuItem sortList  = menu.findItem(R.id.sortList);
        MenuItem selectPending  = menu.findItem(R.id.selectPending);
        MenuItem selectCompleted  = menu.findItem(R.id.selectCompleted);
        MenuItem selectNotAvailable  = menu.findItem(R.id.selectNotAvailable);
        MenuItem selectAll  = menu.findItem(R.id.selectAll);
        MenuItem deselectAll  = menu.findItem(R.id.deselectAll);
        MenuItem moveSelected  = menu.findItem(R.id.moveSelected);
        MenuItem copySelected  = menu.findItem(R.id.copySelected);
        if (entriesMode.equals("I")) {
            printList.setVisible(true);
            shareFile.setVisible(true);
            shareMessage.setVisible(true);
            sortList.setVisible(true);
            selectPending.setVisible(true);
            selectCompleted.setVisible(true);
            selectNotAvailable.setVisible(true);
            selectAll.setVisible(true);
            deselectAll.setVisible(true);
            moveSelected.setVisible(true);
            copySelected.setVisible(true);
        }
        if (entriesMode.equals("D")) {
            printList.setVisible(true);
            shareFile.setVisible(true);
            shareMessage.setVisible(true);
            sortList.setVisible(true);
            selectPending.setVisible(false);
            selectCompleted.setVisible(false);
            selectNotAvailable.setVisible(false);
            selectAll.setVisible(false);
            deselectAll.setVisible(false);
            moveSelected.setVisible(false);
            copySelected.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Deselect reuses cancelEntry through the cancel button. The select options pass a
            // status name to selectItems, where an empty name selects every row.
            case R.id.deselectAll:
                Snackbar.make(clEntList, getResources().getString(R.string.itemsDeselected), Snackbar.LENGTH_SHORT)
                        .setAction(null, null).show();
                cancelEntButton.performClick();
                return true;
            case R.id.selectPending:
                selectItems("pending");
                return true;
            case R.id.selectCompleted:
                selectItems("completed");
                return true;
            case R.id.selectNotAvailable:
                selectItems("notavailable");
                return true;
            case R.id.selectAll:
                selectItems("");
                return true;
            case R.id.copySelected:
                // Copy needs at least one checked row. The dialog offers a default title built
                // from the current title and limits the title to 50 characters.
                if (cbCounter == 0) {
                    Snackbar.make(clEntList, getResources().getString(R.string.selectItems), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                }
                else {
                    String defaultTitle = String.format(getResources().getString(R.string.copiedItemsTitle), listTitle);
                    String hint;
                    if (listType.equals("S")) {
                        hint = getResources().getString(R.string.hintShopList);
                    } else {
                        hint = getResources().getString(R.string.hintCheckList);
                    }
                    final EditText edittext = new EditText(this);
                    edittext.setText(defaultTitle);
                    edittext.setHint(hint);
                    edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                    edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    AlertDialog.Builder copyAlert = new AlertDialog.Builder(this);
                    copyAlert.setTitle(getResources().getString(R.string.copySel));
                    copyAlert.setView(edittext);
                    copyAlert.setMessage(String.format(getResources().getString(R.string.copyConfirmation), cbCounter));
                    copyAlert.setIcon(android.R.drawable.ic_popup_sync);
                    copyAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    copyAlert.setPositiveButton(getResources().getString(R.string.copy), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Gathers the checked row maps into copyList, turning their checks
                            // off, and hands them to DBOps under a new list id; the rows also stay
                            // in this list. An emptied title falls back to the default.
                            // restartMain makes onStop restart Main.
                            copyList = new ArrayList<>();

                            HashMap<String, String> selectedMap;
                            String checkBox;
                            for (int i = 0, size = entList.size(); i < size; i++) {
                                selectedMap = entList.get(i);
                                checkBox = selectedMap.get("checkBox");
                                if (checkBox.equals("ON")) {
                                    selectedMap.put("checkBox", "OFF");
                                    copyList.add(selectedMap);
                                    cbCounter--;
                                }
                                if (cbCounter == 0) {
                                    break;
                                }
                            }
                            rAdapter.notifyDataSetChanged();
                            String defaultTitle = String.format(getResources().getString(R.string.copiedItemsTitle), listTitle);
                            String copiedTitle;
                            if (edittext.getText().toString().length() > 0) {
                                copiedTitle = edittext.getText().toString();
                            } else {
                                copiedTitle = defaultTitle;
                            }
                            Snackbar.make(clEntList, String.format(getResources().getString(R.string.copyConfirmed), copyList.size(), copiedTitle), Snackbar.LENGTH_SHORT)
                                    .setAction(null, null).show();
                            showFAB();
                            String copiedListId = DB.getNewListId();
                            DB.copyItems(copiedListId, listType, copiedTitle, currentDate, copyList);
                            restartMain = "Y";
                        }
                    });
                    copyAlert.show();
                }
                return true;
            case R.id.moveSelected:
                if (cbCounter == 0) {
                    Snackbar.make(clEntList, getResources().getString(R.string.selectItems), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                }
                else {
                    String defaultTitle = String.format(getResources().getString(R.string.movedItemsTitle), listTitle);
                    String hint;
                    if (listType.equals("S")) {
                        hint = getResources().getString(R.string.hintShopList);
                    } else {
                        hint = getResources().getString(R.string.hintCheckList);
                    }
                    final EditText edittext = new EditText(this);
                    edittext.setText(defaultTitle);
                    edittext.setHint(hint);
                    edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                    edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    AlertDialog.Builder moveAlert = new AlertDialog.Builder(this);
                    moveAlert.setTitle(getResources().getString(R.string.moveSel));
                    moveAlert.setView(edittext);
                    moveAlert.setMessage(String.format(getResources().getString(R.string.moveConfirmation), cbCounter));
                    moveAlert.setIcon(android.R.drawable.ic_popup_sync);
                    moveAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    moveAlert.setPositiveButton(getResources().getString(R.string.move), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Works like copy, but each checked row is removed from entList and
                            // its value subtracted from the total. It uses the same i-- and size--
                            // step as deleteEntry. Moved rows are not added to deleteList;
                            // DB.moveItems receives them instead.
                            moveList = new ArrayList<>();

                            HashMap<String, String> selectedMap;
                            String checkBox, quantity, price, action;
                            for (int i = 0, size = entList.size(); i < size; i++) {
                                selectedMap = entList.get(i);
                                checkBox = selectedMap.get("checkBox");
                                quantity = selectedMap.get("quantity");
                                price = selectedMap.get("price");
                                action = selectedMap.get("action");
                                if (checkBox.equals("ON")) {
                                    selectedMap.put("checkBox", "OFF");
                                    entList.remove(i);
                                    moveList.add(selectedMap);
                                    i--;
                                    size--;
                                    cbCounter--;
                                    recalculateTotal(quantity, price, "subtract");
                                }
                                if (cbCounter == 0) {
                                    break;
                                }
                            }
                            rAdapter.notifyDataSetChanged();
                            String defaultTitle = String.format(getResources().getString(R.string.movedItemsTitle), listTitle);
                            String movedTitle;
                            if (edittext.getText().toString().length() > 0) {
                                movedTitle = edittext.getText().toString();
                            } else {
                                movedTitle = defaultTitle;
                            }
                            Snackbar.make(clEntList, String.format(getResources().getString(R.string.moveConfirmed), moveList.size(), movedTitle), Snackbar.LENGTH_SHORT)
                                    .setAction(null, null).show();
                            showFAB();
                            String movedListId = DB.getNewListId();
                            DB.moveItems(movedListId, listType, movedTitle, currentDate, moveList);
                            restartMain = "Y";
                        }
                    });
                    moveAlert.show();
                }
                return true;
            case R.id.printList:
                printList();
                return true;
            case R.id.shareFile:
                shareList("file");
                return true;
            case R.id.shareMessage:
                shareList("message");
                return true;
            case R.id.sortList:
                // Build alert
                final AlertDialog.Builder sortAlert = new AlertDialog.Builder(this);
                sortAlert.setTitle(getResources().getString(R.string.sortMessage));
                sortAlert.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
                CharSequence[] options = new CharSequence[]
                        {getResources().getString(R.string.sortEntry), getResources().getString(R.string.sortStatus),
                        getResources().getString(R.string.sortItem), getResources().getString(R.string.sortStore)};
                sortAlert.setItems(options, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The option order matches the options array: entry, status, item, store.
                        // Each option sets sortBy before sortList runs.
                        switch(which){
                            case 0:
                                sortBy = "entryid";
                                sortList();
                                Snackbar.make(clEntList, String.format(getResources().getString(R.string.sortedMessage), getResources().getString(R.string.entry)), Snackbar.LENGTH_SHORT)
                                        .setAction(null, null).show();
                                break;
                            case 1:
                                sortBy = "status";
                                sortList();
                                Snackbar.make(clEntList, String.format(getResources().getString(R.string.sortedMessage), getResources().getString(R.string.status)), Snackbar.LENGTH_SHORT)
                                        .setAction(null, null).show();
                                break;
                            case 2:
                                sortBy = "item";
                                sortList();
                                Snackbar.make(clEntList, String.format(getResources().getString(R.string.sortedMessage), getResources().getString(R.string.item)), Snackbar.LENGTH_SHORT)
                                        .setAction(null, null).show();
                                break;
                            case 3:
                                sortBy = "store";
                                sortList();
                                Snackbar.make(clEntList, String.format(getResources().getString(R.string.sortedMessage), getResources().getString(R.string.store)), Snackbar.LENGTH_SHORT)
                                        .setAction(null, null).show();
                                break;
                            default:
                                break;
                        }

                    }
                });

                sortAlert.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                sortAlert.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Escapes text for use inside the printed HTML page
    private String htmlText(String text) {
        // Returns null for null, so callers can pass map values straight through.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    public void printList() {
        // Builds a printable HTML table of the list, with a button that calls window.print. The
        // page is written to htmlfiles under the cache directory and opened with an ACTION_VIEW
        // intent through FileProvider. Columns follow the list type: seven for S and three for C.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>" +
                "<title>" + htmlText(listTitle) + " - " + listDateinFormat + "</title>";
        html += "" +
                "<script type=\"text/javascript\"></script>";
        html += "</head>";
        html +=
                "<body>" +
                        "<form><input type=\"button\" value=\"Print this Page\" onclick=\"window.print()\"/></form>";
        html += "<p>" + htmlText(listTitle) + " - " + listDateinFormat + "</p>";
        html += "<table id=\"list\" border=\"1\">";
        html += "<tr>";
        switch (listType) {
            case "S":
                html += "<th>" + getResources().getString(R.string.item) + "</th>" +
                        "<th>" + getResources().getString(R.string.quantity) + "</th>" +
                        "<th>" + getResources().getString(R.string.unit) + "</th>" +
                        "<th>" + getResources().getString(R.string.perUnit) + "</th>" +
                        "<th>" + getResources().getString(R.string.store) + "</th>" +
                        "<th>" + getResources().getString(R.string.narration) + "</th>" +
                        "<th>" + getResources().getString(R.string.status) + "</th>";
                break;
            case "C":
                html += "<th>" + getResources().getString(R.string.item) + "</th>" +
                        "<th>" + getResources().getString(R.string.narration) + "</th>" +
                        "<th>" + getResources().getString(R.string.status) + "</th>";
                break;
            default:
                break;
        }
        html += "</tr>";

        HashMap<String, String> selectedMap;
        String item, quantity, unit, price, store, narration, status;
        for (int i = 0, size = entList.size(); i < size; i++) {
            selectedMap = entList.get(i);
            // User text goes through htmlText, so characters such as < and & show as text rather
            // than markup. The status code is replaced by its localized name.
            item = htmlText(selectedMap.get("item"));
            quantity = htmlText(selectedMap.get("quantity"));
            unit = htmlText(selectedMap.get("unit"));
            price = htmlText(selectedMap.get("price"));
            store = htmlText(selectedMap.get("store"));
            narration = htmlText(selectedMap.get("narration"));
            status = selectedMap.get("status");
            switch (status) {
                case "P":
                    status = getResources().getString(R.string.pending);
                    break;
                case "C":
                    status = getResources().getString(R.string.completed);
                    break;
                case "N":
                    status = getResources().getString(R.string.notAvailable);
                    break;
                default:
                    break;
            }
            html += "<tr>";
            switch (listType) {
                case "S":
                    html += "<td>" + item + "</td>" +
                            "<td align=\"right\">" + quantity + "</td>" +
                            "<td>" + unit + "</td>" +
                            "<td align=\"right\">" + price + "</td>" +
                            "<td>" + store + "</td>" +
                            "<td>" + narration + "</td>" +
                            "<td>" + status + "</td>";
                    break;
                case "C":
                    html += "<td>" + item + "</td>" +
                            "<td>" + narration + "</td>" +
                            "<td>" + status + "</td>";
                    break;
                default:
                    break;
            }
            html += "</tr>";
        }
        html += "</table>";
        html += "</body></html>";
        try {
            File htmlPath = new File(getCacheDir() + File.separator + "htmlfiles");
            htmlPath.mkdirs();
            // The file is named after the list title, with any slash replaced so that it stays in
            // htmlfiles, so printing the same list again overwrites the earlier file.
            File htmlFile = new File(htmlPath, listTitle.replace("/", "_") + ".html");
            FileOutputStream fout = new FileOutputStream(htmlFile);
            fout.write(html.getBytes());
            fout.close();
            File attachFile = new File(getCacheDir(), "htmlfiles");
            // FileProvider gives the viewer a content URI, and FLAG_GRANT_READ_URI_PERMISSION lets
            // it read the cache file. The authority string must match the provider registered for
            // the app.
            Uri fileUri = FileProvider.getUriForFile(this, "com.norlarix.simplelist.fileprovider",
                    new File(attachFile, listTitle.replace("/", "_") + ".html"));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "text/html");
            startActivity(intent);
        } catch (Exception e) {
            // Any failure in writing the page or launching a viewer, including having no app that
            // can open HTML, is shown in a snackbar with the exception message.
            e.printStackTrace();
            Snackbar.make(clEntList, e.getMessage(), Snackbar.LENGTH_LONG)
                    .setAction(null, null).show();
        }
    }

    public void shareList(String type) {

        // Builds two forms of the list in one pass: an XML document with a list header and one
        // entries element per row, and plain text with one tab-separated line per row. The XML is
        // always written to xmlfiles under the files directory. Type file sends the text with the
        // XML attached, and type message sends only the subject and the text.
        String userName = defaultSettings.getString("username", "").replace("'","");
        String shareSubject = listTitle + " - " + listDateinFormat;

        //File; text values are escaped as printList escapes them, so an & or < keeps the XML
        // well-formed, and Main's import reads them back
        String xmlDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xmlDoc += "<list>";
        xmlDoc += "<listId>" + listId + "</listId>";
        xmlDoc += "<listType>" + listType + "</listType>";
        xmlDoc += "<listTitle>" + htmlText(listTitle) + "</listTitle>";
        xmlDoc += "<listDate>" + listDate + "</listDate>";
        xmlDoc += "<username>" + htmlText(userName) + "</username>";

        //Message
        String textDoc = "";

        HashMap<String, String> selectedMap;
        String entryId, item, quantity, unit, price, store, narration, status, date, time, checkBox, action;
        for (int i = 0, size = entList.size(); i < size; i++) {
            selectedMap = entList.get(i);
            entryId = selectedMap.get("entryId");
            item = selectedMap.get("item");
            quantity = selectedMap.get("quantity");
            unit = selectedMap.get("unit");
            price = selectedMap.get("price");
            store = selectedMap.get("store");
            narration = selectedMap.get("narration");
            status = selectedMap.get("status");
            date = selectedMap.get("date");
            time = selectedMap.get("time");
            checkBox = selectedMap.get("checkBox");
            action = selectedMap.get("action");
            // Each text line holds the item, a tab, quantity and unit, then @ and the price only
            // when a price exists, then store and narration. Example: Milk, 2, l, 1.5, Shop gives
            // Milk, tab, 2 l @ 1.5, tab, Shop, tab, and the narration.
            textDoc += item + "\t" + quantity + " " + unit + (price.length()==0?"":" @ ") + price + "\t" + store
                    + "\t" + narration
                    + "\n";
            // Status keeps its one-letter code and date and time their digit forms, so the file
            // carries the stored values rather than display text.
            xmlDoc += "<entries>";
            xmlDoc += "<entryId>" + entryId + "</entryId>";
            xmlDoc += "<item>" + htmlText(item) + "</item>"; //Additional tags for Entries level
            xmlDoc += "<quantity>" + htmlText(quantity) + "</quantity>";
            xmlDoc += "<unit>" + htmlText(unit) + "</unit>";
            xmlDoc += "<price>" + htmlText(price) + "</price>";
            xmlDoc += "<store>" + htmlText(store) + "</store>";
            xmlDoc += "<narration>" + htmlText(narration) + "</narration>";
            xmlDoc += "<status>" + status + "</status>";
            xmlDoc += "<date>" + date + "</date>";
            xmlDoc += "<time>" + time + "</time>";
            xmlDoc += "</entries>";
        }
        xmlDoc += "</list>";

        // The file name defaults to listXML plus listId. For S and C lists it becomes the
        // localized list-type name, listId and listDate, and the subject gets the same prefix.
        String attachFileName = "listXML" + listId + ".xml";
        if (listType.equals("S")) {
            attachFileName = getResources().getString(R.string.shopList) + " - " + listId + " - " + listDate +".xml";
            shareSubject = getResources().getString(R.string.shopList) + " - " + shareSubject;
        }
        if (listType.equals("C")) {
            attachFileName = getResources().getString(R.string.checkList) + " - " + listId + " - " + listDate +".xml";
            shareSubject = getResources().getString(R.string.checkList) + " - " + shareSubject;
        }
        File xmlPath = new File(this.getFilesDir() + File.separator + "xmlfiles");
        xmlPath.mkdirs();
        File xmlFile = new File(xmlPath, attachFileName);
        try {
            FileOutputStream fout = new FileOutputStream(xmlFile);
            fout.write(xmlDoc.getBytes());
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
            Snackbar.make(clEntList, getResources().getString(R.string.attachmentFailure), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
        }

        File attachFile = new File(this.getFilesDir(), "xmlfiles");
        Uri fileUri = FileProvider.getUriForFile(this, "com.norlarix.simplelist.fileprovider", new File(attachFile, attachFileName));


        if (type.equals("file")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The file share appends fixed text about opening the attached XML after the list
            // lines, and it attaches the file as a stream of type text/xml.
            sendIntent.putExtra(Intent.EXTRA_TEXT, textDoc +
                    "\n\n\nThe attached XML file will open as a list in the app Simple List which can be downloaded from various app stores as per links below " +
                    "\nGoogle Play Store https://play.google.com/store/apps/details?id=com.norlarix.simplelist " +
                    "\nAmazon App Store http://www.amazon.com/gp/mas/dl/android?p=com.norlarix.simplelist " +
                    "\nSamsung Galaxy App store http://apps.samsung.com/appquery/appDetail.as?appId=com.norlarix.simplelist " +
                    "\nApple App Store https://itunes.apple.com/us/app/apple-store/id0000000000?mt=8 " +
                    "\nMicrosoft Store https://www.microsoft.com/store/apps/XXXXXXXXXXXX");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.setType("text/xml");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sendAsFile)));
        }
        if (type.equals("message")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject + "\n" + textDoc);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sendAsMessage)));
        }

    }

    /**
     * Reorders entList by sortBy without a comparator. Each row gets a key made of its sortBy
     * value followed by its entryId, the keys are sorted as strings, and each row is placed at the
     * index its key landed on. The entryId suffix keeps keys distinct, so rows with equal values
     * still get separate slots, in entry order.
     */
    public void sortList() {

        DB.upSertDel(entList, deleteList);  //save first and then sort

        int size = entList.size();

        ArrayList<String> tempList = new ArrayList<>();
        HashMap<String, String> selectedTempMap;
        for (int i = 0; i < size; i++) {
            selectedTempMap = entList.get(i);
            tempList.add(selectedTempMap.get(sortBy) + selectedTempMap.get("entryId"));
        }

        // String order is case-sensitive, so names starting in uppercase come before those
        // starting in lowercase.
        Collections.sort(tempList);

        // Status is sorted descending: P -> N -> C
        if (sortBy.equals("status")) {
            // Reversing the string order of the codes gives P, then N, then C. Example: keys
            // starting C, P and N sort to C, N, P and reverse to P, N, C. Within one status the
            // reverse also puts later entryIds first.
            Collections.sort(tempList, Collections.reverseOrder());
        }

        // The rows are read from this copy while entList is overwritten in place; reading entList
        // itself would see rows already moved.
        ArrayList<HashMap<String,String>> tempArrayList = new ArrayList<>(entList);

        for (int i = 0; i < size; i++) {
            selectedTempMap = tempArrayList.get(i);
            int position = tempList.indexOf(selectedTempMap.get(sortBy) + selectedTempMap.get("entryId"));
            entList.set(position, selectedTempMap);
        }

        rAdapter.notifyDataSetChanged();

    }

    public void selectItems(String status) {
        // Checks every unchecked row whose status matches pending (P), completed (C) or
        // notavailable (N), or every unchecked row when status is empty, adding one to cbCounter
        // per row. Rows already checked are skipped, so the counter stays equal to the number of
        // checked rows. The message reports the full count, including earlier selections.
        HashMap<String, String> selectedMap;
        String checkBox, curStatus;
        for (int i = 0, size = entList.size(); i < size; i++) {
            selectedMap = entList.get(i);
            checkBox = selectedMap.get("checkBox");
            curStatus = selectedMap.get("status");
            if (status.equals("pending") && curStatus.equals("P") && checkBox.equals("OFF")) {
                selectedMap.put("checkBox", "ON");
                cbCounter++;
                entList.set(i, selectedMap);
            }
            if (status.equals("completed") && curStatus.equals("C") && checkBox.equals("OFF")) {
                selectedMap.put("checkBox", "ON");
                cbCounter++;
                entList.set(i, selectedMap);
            }
            if (status.equals("notavailable") && curStatus.equals("N") && checkBox.equals("OFF")) {
                selectedMap.put("checkBox", "ON");
                cbCounter++;
                entList.set(i, selectedMap);
            }
            if (status.equals("") && checkBox.equals("OFF")) {
                selectedMap.put("checkBox", "ON");
                cbCounter++;
                entList.set(i, selectedMap);
            }
        }
        // With no row checked at all, only a message is shown and the buttons stay as they were.
        if (cbCounter == 0) {
            Snackbar.make(clEntList, String.format(getResources().getString(R.string.noItemsFound), status), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
        }
        else {
            Snackbar.make(clEntList, String.format(getResources().getString(R.string.itemsSelected), cbCounter), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            rAdapter.notifyDataSetChanged();
            // With rows checked, the bar switches to delete, mark and cancel, and the FABs are
            // hidden until the selection ends. As after a long press, a tap then toggles one row.
            longClicked = "Y";
            editEntButton.setVisibility(View.GONE);
            deleteEntButton.setVisibility(View.VISIBLE);
            markEntButton.setVisibility(View.VISIBLE);
            saveEntButton.setVisibility(View.GONE);
            cancelEntButton.setVisibility(View.VISIBLE);
            hideFAB();
        }

    }
}
