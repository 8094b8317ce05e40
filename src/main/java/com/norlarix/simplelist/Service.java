/*
 * Runs one screen that shows one of several panels, chosen by the "call" string extra: "terms"
 * shows a bundled page in the web view, and "settings" shows the settings panel, whose theme,
 * username, remember-store and tooltip choices live in the "localPreferences" shared preferences.
 * From settings, the three maintain handlers fill the list panel from DB. Tapping a row opens edit
 * and delete dialogs, and the add handler opens an add dialog. Each change updates itemsList and
 * its adapter first, then goes through addItem, editItem or deleteItem, which pick the DB call by
 * currentList. Backup and restore start a document picker and record which one in fileIntentCode,
 * so onActivityResult can either copy the database file out or check a picked file's tables and
 * copy it over the database. A successful restore sets restartMain, and onStop then relaunches
 * Main.
 */
package com.norlarix.simplelist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Views and per-screen state are kept in fields because dialog callbacks, onActivityResult and
 * onStop run later than the code that sets them and read them then.
 */
public class Service extends AppCompatActivity {

    WebView webView;
    /**
     * Built once in onCreate. The maintain, add, edit and delete paths all call it, so none of
     * them may run before onCreate finishes.
     */
    DBOps DB;
    ToggleButton rememberStoreToggleButton;
    ToggleButton tooltipsToggleButton;
    ConstraintLayout settingsLayout;
    ScrollView scrollView;
    ConstraintLayout listLayout;
    ArrayAdapter itemsAdapter;
    ListView listView;
    /**
     * Text of the row last tapped. The save and delete buttons read it when they fire and pass it
     * to editItem or deleteItem as the value already stored.
     */
    String itemClicked;
    /**
     * Holds "items", "stores" or "units", set only by the three maintain methods. The click
     * handler, addItem, editItem and deleteItem branch on it and call equals on it, so it must be
     * set before any of them run.
     */
    String currentList;
    /**
     * Backing list of itemsAdapter. Edits change it in place and then call notifyDataSetChanged,
     * so the row positions the click handler receives index straight into it.
     */
    ArrayList<String> itemsList;
    FloatingActionButton addButton;
    /**
     * Label such as the localized "add item" text for the current list. It is used as the hint and
     * title of the add dialog and as the first argument of the add confirmation.
     */
    String addButtonText;
    TextView maintainUserLabel;
    TextView themeLabel;
    String username;
    SharedPreferences defaultSettings;
    /**
     * Set to 1 just before the backup picker starts and to 2 just before the restore picker
     * starts. onActivityResult compares requestCode with it and branches on it to tell the two
     * results apart.
     */
    int fileIntentCode;
    String currentDate;
    String currentTime;
    /**
     * Built in backupDB as DB_NAME_yyyyMMdd_HHmmss.backup. It is the suggested title for the
     * picker and the file name used by exportFileAutoLocation.
     */
    String backupFilename;
    /**
     * Name passed to getDatabasePath for both the backup source and the restore target, and the
     * prefix of backup file names.
     */
    String DB_NAME = "lists";
    /**
     * Set to "Y" only after a restore has overwritten the database file. onStop reads it, resets
     * it and launches Main.
     */
    String restartMain = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);

        webView = findViewById(R.id.webview);
        scrollView = findViewById(R.id.scrollView);
        settingsLayout = findViewById(R.id.settingsLayout);
        listLayout = findViewById(R.id.listLayout);
        listView = findViewById(R.id.listView);
        addButton = findViewById(R.id.addButton);
        rememberStoreToggleButton = findViewById(R.id.rememberStoreButton);
        tooltipsToggleButton = findViewById(R.id.tooltipsToggleButton);
        maintainUserLabel = findViewById(R.id.maintainUserLabel);
        // Same preference file that rememberStore and toggleTooltips open again on their own.
        defaultSettings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        themeLabel = findViewById(R.id.themeLabel);

        // All four panels start hidden, so a "call" value other than "terms" or "settings" leaves
        // the screen empty apart from the labels set below.
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Read as a required extra. equals is called on it directly, so starting this screen
        // without "call" fails here.
        String callerText = intent.getStringExtra("call");
        if (callerText.equals("terms")) {
            setTitle(getResources().getString(R.string.terms));
            webView.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            // Loads a page bundled in the app's assets folder, so no network access is needed.
            webView.loadUrl("file:///android_asset/eula.html");
        }
        if (callerText.equals("settings")) {
            setTitle(getResources().getString(R.string.settings));
            webView.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            username = defaultSettings.getString("username", "");
            // Apostrophes are stripped before display, as maintainUser also does before saving. A
            // stored value made only of apostrophes, for example "'", becomes "" and is then shown
            // as "anon".
            username = username.replace("'", "");
            if (username == null || username.equals("")) {
                username = "anon";
            }
            maintainUserLabel.setText(String.format(getResources().getString(R.string.username), username));
        }

        // Theme label
        String appTheme = defaultSettings.getString("theme", "");
        if (appTheme == null || appTheme.equals("")) {
            themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
        }
        else {
            switch (appTheme) {
                case "light":
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeLight)));
                    break;
                case "dark":
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDark)));
                    break;
                default:
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
                    break;
            }
        }

        // Remember Store
        String defaultStore = defaultSettings.getString("rememberStore", "");
        // Unset, empty or "ON" all count as on, so the toggle defaults to checked. Only a stored
        // value other than those, in practice "OFF" written by rememberStore, unchecks it.
        if (defaultStore == null || defaultStore.equals("") || (defaultStore.equals("ON"))) {
            rememberStoreToggleButton.setChecked(true);
        }
        else {
            rememberStoreToggleButton.setChecked(false);
        }

        // Tooltips
        String tooltips = defaultSettings.getString("tooltips", "");
        // Same rule as the remember-store setting: the toggle is unchecked only when something
        // other than "" or "ON" is stored.
        if (tooltips == null || tooltips.equals("") || (tooltips.equals("ON"))) {
            tooltipsToggleButton.setChecked(true);
        }
        else {
            tooltipsToggleButton.setChecked(false);
        }

        DB = new DBOps(this);

        // do stuff with item when clicked in list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position comes from the adapter built on itemsList, so it indexes the same list
                // the adapter shows.
                itemClicked = itemsList.get(position);

                // this is what the user will type in the alert box for edit/add
                final EditText edittext = new EditText(Service.this);
                edittext.setText(itemClicked);

                // parameters to be updated depended on "type" being edited
                String type = ""; // "item", "store" or "UoM"
                String deleteAlertMessage;
                String deleteAlertTitle;
                String editConfirmation;
                String deleteConfirmation;

                // set parameters based on type being updated
                if (currentList.equals("items")) {
                    type = getResources().getString(R.string.item);
                    // Length caps are 50 characters for items, 15 for stores and 10 for units.
                    // Items and stores also get sentence capitalization, and units keep the
                    // default input type.
                    edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
                    edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
                if (currentList.equals("stores")) {
                    type = getResources().getString(R.string.store);
                    edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
                    edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
                if (currentList.equals("units")) {
                    type = getResources().getString(R.string.unit);
                    edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
                }

                // All four texts are formatted now with the tapped text. The confirmations
                // therefore show the value the row had before any edit.
                deleteAlertMessage = String.format(getResources().getString(R.string.deleteConfirmationSettings), type, itemClicked);
                deleteAlertTitle = String.format(getResources().getString(R.string.deleteItem), type);
                editConfirmation = String.format(getResources().getString(R.string.editItemConfirmation), type, itemClicked);
                deleteConfirmation = String.format(getResources().getString(R.string.deleteItemConfirmation), type, itemClicked);

                // alert box
                AlertDialog.Builder alert = new AlertDialog.Builder(Service.this);
                alert.setTitle(type);
                alert.setMessage(itemClicked);
                alert.setView(edittext);
                alert.setIcon(android.R.drawable.ic_menu_edit);
                alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String itemEntered = edittext.getText().toString();
                        // Text that is unchanged or empty is ignored. For example, tapping "Milk"
                        // and saving "Milk" or "" does nothing, while saving "Oat milk" replaces
                        // row position in place and then passes ("Milk", "Oat milk") to editItem.
                        if (itemEntered.equals(itemClicked) || itemEntered.length() == 0) {}
                        else {
                            // The on-screen list changes before the stored copy. If editItem
                            // throws, the row already shows the new text.
                            itemsList.set(position, itemEntered);
                            itemsAdapter.notifyDataSetChanged();
                            editItem(itemClicked, itemEntered);
                            Snackbar.make(listLayout, editConfirmation, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                        }
                    }
                });
                alert.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Deleting needs two taps: this button only opens the confirmation, and the row is
                // removed from its positive button.
                alert.setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // alertbox for delete confirmation
                        AlertDialog.Builder deleteAlert = new AlertDialog.Builder(Service.this);
                        deleteAlert.setTitle(deleteAlertTitle);
                        deleteAlert.setMessage(deleteAlertMessage);
                        deleteAlert.setIcon(android.R.drawable.ic_delete);
                        deleteAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        deleteAlert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the tapped position, then passes the tapped text to
                                // deleteItem so the stored copy matches.
                                itemsList.remove(position);
                                itemsAdapter.notifyDataSetChanged();
                                deleteItem(itemClicked);
                                Snackbar.make(listLayout, deleteConfirmation, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                            }
                        });
                        deleteAlert.show();
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * restartMain is checked when the screen stops, so Main is relaunched after a restore only
     * when the user leaves this screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (restartMain.equals("Y")) {
            restartMain = "";
            Intent intent = new Intent(getApplicationContext(), Main.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing Main instance to the front and clears the
            // activities above it in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Shows three choices whose order fixes the indices handled below. Each choice saves the
     * preference, updates the label, sets the app-wide night mode and recreates this screen so the
     * new theme takes effect.
     */
    public void changeTheme(View v) {
        AlertDialog.Builder themeAlert = new AlertDialog.Builder(this);
        themeAlert.setTitle(getResources().getString(R.string.changeTheme));
        themeAlert.setItems(new CharSequence[]{getResources().getString(R.string.themeLight), getResources().getString(R.string.themeDark), getResources().getString(R.string.themeDef)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0: //Light
                                defaultSettings.edit().putString("theme", "light").apply();
                                themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeLight)));
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                recreate();
                                break;
                            case 1: //Dark
                                defaultSettings.edit().putString("theme", "dark").apply();
                                themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDark)));
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                recreate();
                                break;
                            case 2: //Default
                                // Removing the key, rather than storing a value, sends onCreate
                                // down its empty-value branch, which shows the default label.
                                defaultSettings.edit().remove("theme").apply();
                                themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                recreate();
                                break;
                        }
                    }
                });
        themeAlert.show();
    }

    /**
     * Prefills the current username and caps input at 10 characters. Saving strips apostrophes,
     * and an entry that is empty after stripping, such as "''", leaves the stored name unchanged.
     */
    public void maintainUser(View v) { //alert box to set username

        final EditText edittext = new EditText(Service.this);
        edittext.setHint(getResources().getString(R.string.usernameTitle));
        edittext.setText(username);
        edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});

        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.usernameTitle));
        builder.setView(edittext);
        builder.setMessage(getResources().getString(R.string.usernameMessage));
        builder.setIcon(android.R.drawable.ic_menu_myplaces);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String entered = edittext.getText().toString();
                entered = entered.replace("'", "");
                if (entered != null && entered.length() > 0) {
                    // Only the preference and the label change here; the username field keeps the
                    // value onCreate read.
                    defaultSettings.edit().putString("username", entered).apply();
                    maintainUserLabel.setText(String.format(getResources().getString(R.string.username), entered));
                }
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Writes "ON" or "OFF" from the toggle's new checked state. onCreate reads these back, so any
     * other spelling would be shown as unchecked.
     */
    public void rememberStore(View v) { // default remember store settings
        SharedPreferences defaultSettings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        boolean on = ((ToggleButton) v).isChecked();
        if (on) {
            defaultSettings.edit().putString("rememberStore", "ON").apply();
        }
        else {
            defaultSettings.edit().putString("rememberStore", "OFF").apply();
        }
    }

    /**
     * Same pattern as rememberStore, under the "tooltips" key.
     */
    public void toggleTooltips(View v) {
        SharedPreferences defaultSettings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        boolean on = ((ToggleButton) v).isChecked();
        if (on) {
            defaultSettings.edit().putString("tooltips", "ON").apply();
        }
        else {
            defaultSettings.edit().putString("tooltips", "OFF").apply();
        }
    }

    /**
     * Switches to the list panel for items. It sets currentList before building the adapter
     * because the click, add, edit and delete handlers all branch on it.
     */
    public void maintainItems(View v) { //maintain items button
        listLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);

        currentList = "items";
        setTitle(R.string.maintainItems);
        addButtonText = String.format(getResources().getString(R.string.addItem), getResources().getString(R.string.item));
        // A new empty list is passed to DB.fetchItems and its return value is kept. The adapter is
        // built on that list, so later set, add and remove calls on itemsList show after
        // notifyDataSetChanged.
        itemsList = new ArrayList<>();
        itemsList = DB.fetchItems(itemsList);
        itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, itemsList);
        listView.setAdapter(itemsAdapter);
    }

    /**
     * Same as maintainItems but for stores, with the store label in addButtonText.
     */
    public void maintainStores(View v) { //maintain stores button
        listLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);

        currentList = "stores";
        setTitle(R.string.maintainStores);
        addButtonText = String.format(getResources().getString(R.string.addItem), getResources().getString(R.string.store));
        itemsList = new ArrayList<>();
        itemsList = DB.fetchStores(itemsList);
        itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, itemsList);
        listView.setAdapter(itemsAdapter);
    }

    /**
     * Same as maintainItems but for units, with the unit label in addButtonText.
     */
    public void maintainUnits(View v) { //maintain units button
        listLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);

        currentList = "units";
        setTitle(R.string.maintainUnits);
        addButtonText = String.format(getResources().getString(R.string.addItem), getResources().getString(R.string.unit));
        itemsList = new ArrayList<>();
        itemsList = DB.fetchUnitCodes(itemsList);
        itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, itemsList);
        listView.setAdapter(itemsAdapter);
    }

    /**
     * Opens an add dialog with the same per-type length caps as the edit dialog: 50 for items, 15
     * for stores and 10 for units.
     */
    public void addItem(View v) { // add item to current list
        final EditText edittext = new EditText(Service.this);
        edittext.setHint(addButtonText);

        if (currentList.equals("items")) {
            edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        if (currentList.equals("stores")) {
            edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        if (currentList.equals("units")) {
            edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(addButtonText);
        alert.setView(edittext);
        alert.setIcon(android.R.drawable.ic_menu_add);

        alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String itemEntered = edittext.getText().toString();
                // Only empty text is rejected here. Any other text is appended to the end of
                // itemsList and then stored through the String overload of addItem.
                if (itemEntered.equals("")) {
                } else {
                    itemsList.add(itemEntered);
                    itemsAdapter.notifyDataSetChanged();
                    // The String argument selects the addItem(String) overload, not this View
                    // handler.
                    addItem(itemEntered);
                    Snackbar.make(listLayout, String.format(getResources().getString(R.string.addItemConfirmation), addButtonText, itemEntered), Snackbar.LENGTH_SHORT).setAction(null, null).show();
                }
            }
        });
        alert.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * The three checks are independent ifs. With currentList outside the three known values,
     * nothing is called and the row added to itemsList has no stored copy.
     */
    public void addItem(String itemEntered) { //calls the DB class to add items, stores or uom
        if (currentList.equals("items")) {
            DB.addItem(itemEntered);
        }
        if (currentList.equals("stores")) {
            DB.addStore(itemEntered);
        }
        if (currentList.equals("units")) {
            DB.addUnitCode(itemEntered);
        }
    }

    /**
     * oldValue is the existing text, newValue the replacement.
     */
    public void editItem(String oldValue, String newValue) {//calls the DB class to edit items, stores or uom
        // Called after itemsList has already been changed. The store, item or unit variant is
        // chosen by currentList in the same way as addItem.
        if (currentList.equals("items")) {
            DB.editItem(oldValue, newValue);
        }
        if (currentList.equals("stores")) {
            DB.editStore(oldValue, newValue);
        }
        if (currentList.equals("units")) {
            DB.editUnitCode(oldValue, newValue);
        }
    }

    /**
     * Removes by text, not by position, so the value passed must be the one that was stored.
     */
    public void deleteItem(String value) {//calls the DB class to delete items, stores or uom
        if (currentList.equals("items")) {
            DB.deleteItem(value);
        }
        if (currentList.equals("stores")) {
            DB.deleteStore(value);
        }
        if (currentList.equals("units")) {
            DB.deleteUnitCode(value);
        }
    }

    /**
     * Back from the list panel returns to the settings panel and restores its title. From the
     * terms or settings panel it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (listLayout.getVisibility() == View.VISIBLE) {
            listLayout.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            setTitle(getResources().getString(R.string.settings));
        }
        else {
            finish();
        }
    }

    /**
     * Asks for confirmation, then builds a timestamped file name and either opens the system
     * create-document picker or, below API 19, writes to external storage directly.
     */
    public void backupDB(View v) {
        AlertDialog.Builder backupAlert = new AlertDialog.Builder(this);
        backupAlert.setTitle(getResources().getString(R.string.backupDB));
        backupAlert.setMessage(getResources().getString(R.string.backupConfirmation));
        backupAlert.setPositiveButton(getResources().getString(R.string.backup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String currentYearString = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
                // Calendar.MONTH counts from 0, hence the +1. Each part is left-padded to two
                // digits, so month index 2 becomes "3" and then "03", and hour 9 becomes "09".
                String currentMonthString = Integer.toString(Calendar.getInstance().get(Calendar.MONTH)+1);
                if (currentMonthString.length() == 1) { currentMonthString = "0" + currentMonthString; }
                String currentDayString = Integer.toString(Calendar.getInstance().get(Calendar.DATE));
                if (currentDayString.length() == 1) { currentDayString = "0" + currentDayString; }
                currentDate = currentYearString + currentMonthString + currentDayString;
                String currentHourString = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                if (currentHourString.length() == 1) { currentHourString = "0" + currentHourString; }
                String currentMinString = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
                if (currentMinString.length() == 1) { currentMinString = "0" + currentMinString; }
                String currentSecString = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
                if (currentSecString.length() == 1) { currentSecString = "0" + currentSecString; }
                currentTime = currentHourString + currentMinString + currentSecString;

                // Gives names of the form lists_yyyyMMdd_HHmmss.backup, which sort by time.
                backupFilename = DB_NAME + "_" + currentDate + "_" + currentTime + ".backup";

                // Must be set before the picker starts, because onActivityResult both matches
                // requestCode against it and uses it to choose the backup branch.
                fileIntentCode = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // A generic binary type lets the picker create any file name, and EXTRA_TITLE
                    // only suggests the name, which the user may change.
                    intent.setType("application/octet-stream");
                    intent.putExtra(Intent.EXTRA_TITLE, backupFilename);
                    startActivityForResult(intent, fileIntentCode);
                }
                else {
                    exportFileAutoLocation();
                }
            }
        });

        backupAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        backupAlert.show();

    }

    /**
     * The restore picker also needs API 19 or newer. Older versions only get an info dialog, and
     * nothing is read.
     */
    public void restoreDB(View v) {
        AlertDialog.Builder restoreAlert = new AlertDialog.Builder(this);
        restoreAlert.setTitle(getResources().getString(R.string.restoreDB));
        restoreAlert.setMessage(getResources().getString(R.string.restoreConfirmation));
        restoreAlert.setPositiveButton(getResources().getString(R.string.restore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Value 2 routes the picked document to the restore branch of onActivityResult.
                fileIntentCode = 2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/octet-stream");
                    startActivityForResult(intent, fileIntentCode);
                }
                else {
                    infoAlert(getResources().getString(R.string.restoreNotSupportted));
                }
            }
        });

        restoreAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        restoreAlert.show();
    }

    /**
     * Acts only on a result that matches the pending request and was not cancelled. A cancelled or
     * mismatched result, or one with no data, does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == fileIntentCode
                && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                if (fileIntentCode == 1) { // this is backup
                    Uri uri = resultData.getData();
                    try {
                        // The backup copies the raw database file as stored on disk in 1024-byte
                        // chunks. read returns -1 at the end, which ends the loop.
                        String inFileName = getDatabasePath(DB_NAME).getPath();
                        FileInputStream fis = new FileInputStream(inFileName);
                        // The outer catch handles failure to open the database file. This inner
                        // block handles the chosen document, and FileNotFoundException must be
                        // caught before IOException because it is a subclass.
                        try {
                            ParcelFileDescriptor pfd = getContentResolver().
                                    openFileDescriptor(uri, "w");
                            FileOutputStream fos =
                                    new FileOutputStream(pfd.getFileDescriptor());
                            byte[] buff = new byte[1024];
                            int read = 0;
                            while ((read = fis.read(buff)) > 0) {
                                fos.write(buff, 0, read);
                            }
                            fos.close();
                            pfd.close();
                            fis.close();
                            Snackbar.make(settingsLayout, getResources().getString(R.string.backupComplete), Snackbar.LENGTH_LONG).setAction(null, null).show();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            errorAlert(getResources().getString(R.string.backupFailedNoOutputFile));
                        } catch (IOException eio) {
                            eio.printStackTrace();
                            errorAlert(getResources().getString(R.string.backupFailedOther));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.backupFailedNoInputFile));
                    }
                }
                // The picked file is first copied to a private cache file so SQLite can open it by
                // path and check its tables before anything is overwritten.
                if (fileIntentCode == 2) { //this is restore
                    Uri uri = resultData.getData();
                    try {
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                        File tempFile = new File(getCacheDir(), "restore_lists");
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                            byte[] buff = new byte[1024];
                            int read = 0;
                            while ((read = fileInputStream.read(buff)) > 0) {
                                fileOutputStream.write(buff, 0, read);
                            }
                            fileOutputStream.close();
                            fileInputStream.close();
                            parcelFileDescriptor.close();
                            String restoreInputDbName = tempFile.getPath();
                            boolean allThere = true;
                            Cursor restoreDatabaseCursor;
                            SQLiteDatabase restoreInputDb = null;
                            try {
                                // A file that is not an SQLite database makes opening or querying
                                // throw SQLiteException, which the catch below reports as a wrong
                                // input file.
                                restoreInputDb = SQLiteDatabase.openDatabase(restoreInputDbName, null, SQLiteDatabase.OPEN_READWRITE);
                                restoreDatabaseCursor = restoreInputDb.rawQuery("PRAGMA table_info(lists)", null);
                                if (restoreDatabaseCursor != null) {
                                    if (restoreDatabaseCursor.moveToFirst()) {
                                        allThere = true;
                                    } else {
                                        allThere = false;
                                    }
                                    restoreDatabaseCursor.close();
                                }
                                restoreDatabaseCursor = restoreInputDb.rawQuery("PRAGMA table_info(entries)", null);
                                if (restoreDatabaseCursor != null && (allThere)) {
                                    if (restoreDatabaseCursor.moveToFirst()) {
                                        allThere = true;
                                    } else {
                                        allThere = false;
                                    }
                                }
                                if (restoreDatabaseCursor != null) {
                                    restoreDatabaseCursor.close();
                                }
                                restoreDatabaseCursor = restoreInputDb.rawQuery("PRAGMA table_info(items)", null);
                                if (restoreDatabaseCursor != null && (allThere)) {
                                    if (restoreDatabaseCursor.moveToFirst()) {
                                        allThere = true;
                                    } else {
                                        allThere = false;
                                    }
                                }
                                if (restoreDatabaseCursor != null) {
                                    restoreDatabaseCursor.close();
                                }
                                restoreDatabaseCursor = restoreInputDb.rawQuery("PRAGMA table_info(stores)", null);
                                if (restoreDatabaseCursor != null && (allThere)) {
                                    if (restoreDatabaseCursor.moveToFirst()) {
                                        allThere = true;
                                    } else {
                                        allThere = false;
                                    }
                                }
                                if (restoreDatabaseCursor != null) {
                                    restoreDatabaseCursor.close();
                                }
                                restoreDatabaseCursor = restoreInputDb.rawQuery("PRAGMA table_info(units)", null);
                                if (restoreDatabaseCursor != null && (allThere)) {
                                    if (restoreDatabaseCursor.moveToFirst()) {
                                        allThere = true;
                                    } else {
                                        allThere = false;
                                    }
                                }
                                if (restoreDatabaseCursor != null) {
                                    restoreDatabaseCursor.close();
                                }
                                // Closed before the live database file is replaced.
                                restoreInputDb.close();
                                if (allThere) {
                                    // The bytes written over the database come from reopening the
                                    // picked document, not from the checked cache copy.
                                    File dbFile = getDatabasePath(DB_NAME);
                                    FileOutputStream fos = new FileOutputStream(dbFile);
                                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                                    fileDescriptor = pfd.getFileDescriptor();
                                    fileInputStream = new FileInputStream(fileDescriptor);
                                    buff = new byte[1024];
                                    int length;
                                    while ((length = fileInputStream.read(buff)) > 0) {
                                        fos.write(buff, 0, length);
                                    }
                                    fileInputStream.close();
                                    fos.close();
                                    pfd.close();
                                    Snackbar.make(settingsLayout, getResources().getString(R.string.restoreComplete), Snackbar.LENGTH_LONG).setAction(null, null).show();
                                    // The restored file is on disk but the screens still hold the
                                    // old state, so Main is relaunched from onStop.
                                    restartMain = "Y";
                                } else {
                                    errorAlert(getResources().getString(R.string.restoreFailedIncorrectInputFile));
                                }
                            } catch (SQLiteException sqe) {
                                if (restoreInputDb != null) {
                                    restoreInputDb.close();
                                }
                                errorAlert(getResources().getString(R.string.restoreFailedIncorrectInputFile));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            errorAlert(getResources().getString(R.string.restoreFailedNoOutputFile));
                        } catch (IOException eio) {
                            eio.printStackTrace();
                            errorAlert(getResources().getString(R.string.restoreFailedOther));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.restoreFailedNoInputFile));
                    }
                }
            }
        }
    }

    /**
     * Used below API 19 by backupDB. Without write permission it only requests it, with request
     * code 0, and this call writes no backup.
     */
    public void exportFileAutoLocation() { // custom function for API below 19
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Need to get permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        else {
            try {
                String inFileName = getDatabasePath(DB_NAME).getPath();
                FileInputStream fis = new FileInputStream(inFileName);
                String fileName = backupFilename;

                //Check writeable
                String state = Environment.getExternalStorageState();
                // Writes only when external storage is mounted read-write. Otherwise it shows the
                // card error.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    File root = Environment.getExternalStorageDirectory();
                    // Creates the SimpleListBackup folder under the external storage root if
                    // needed. The copy uses the name prepared in backupFilename.
                    File dir = new File (root + File.separator + "SimpleListBackup");
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buff = new byte[1024];
                        int length = 0;
                        while ((length = fis.read(buff))>0){
                            fos.write(buff, 0, length);
                        }
                        fos.close();
                        fis.close();
                        // The message shows the full path of the written file.
                        Snackbar.make(listLayout, "Backup File exported - " + file.toString(), Snackbar.LENGTH_LONG).setAction(null, null).show();
                    } catch (FileNotFoundException efn) {
                        efn.printStackTrace();
                        errorAlert(getResources().getString(R.string.backupFailedNoOutputFile));
                    } catch (IOException eio) {
                        eio.printStackTrace();
                        errorAlert(getResources().getString(R.string.backupFailedOther));
                    }
                }
                else {
                    errorAlert(getResources().getString(R.string.fileExportFailureCardError));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                errorAlert(getResources().getString(R.string.backupFailedNoInputFile));
            }
        }
    }

    /**
     * Shows the given message in a dialog with an error icon and a single done button that closes
     * it.
     */
    public void errorAlert(String error) { //error alert box
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.error));
        alert.setMessage(error);
        alert.setIcon(android.R.drawable.stat_notify_error);
        alert.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Same as errorAlert but with the info title and icon, used when restore is not available.
     */
    public void infoAlert(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.info));
        alert.setMessage(text);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

}
