/*
 * Main screen of a two-mode list app: it loads shopping lists and checklists into two static
 * record lists, shows the one matching the saved user mode through MainListAdapter, and lets the
 * user add, edit, copy, delete, share, print and import lists. Each list is a HashMap with listId,
 * listType, title, date, listStatus and checkBox keys, and selection lives in the checkBox values
 * together with the cbCounter count, which the buttons and the options menu read. A long press
 * toggles selection, while the menu's multi action arms multiActionChosen so that the next tap
 * selects one list and runs that action at once. XML files arrive either from a share or view
 * intent in onCreate or from the document picker via onActivityResult. Both go through
 * xmlDataImportCheck, which may ask before replacing a list imported earlier, and then
 * xmlDataImport, which writes the database and preferences. Single-list actions start the Entries
 * activity with the record and a callMethod extra naming what it should do.
 */
package com.norlarix.simplelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/**
 * Activity that holds all main-screen state. listList is never a separate copy once onCreate has
 * run: it always points at shopList or checkList, so changes made through it land directly in the
 * static list of the current mode.
 */
public class Main extends AppCompatActivity {
    /**
     * Records of shop lists (listType S); cleared and refilled around DB.fetchListOfLists and
     * shown when userMode is S.
     */
    public static ArrayList<HashMap<String, String>> shopList;
    /**
     * Records of checklists (listType C); handled the same way as shopList and shown when userMode
     * is C.
     */
    public static ArrayList<HashMap<String, String>> checkList;
    /**
     * Alias of the list currently shown; whenever it is pointed at the other list, rAdapter must
     * be rebuilt, because the adapter keeps the list it was created with.
     */
    ArrayList<HashMap<String, String>> listList;
    Spinner modeSpinner;
    ConstraintLayout clParent, clTop, clList, clBottom;
    RelativeLayout rlAds;
    Button addButton, editButton, copyButton, deleteButton, cancelButton;
    ListView listView;
    MainListAdapter rAdapter;
    ArrayAdapter modeAdapter;
    DBOps DB;
    ImageView modeTT, newTT, rowTT;
    SharedPreferences defaultSettings;
    InputMethodManager imm;
    ConnectivityManager cm;
    NetworkInfo ni;
    FloatingActionButton refreshFAB;
    /**
     * cbCounter counts records whose checkBox is ON and must stay equal to that count, because
     * menu items, the edit and copy buttons and several loop exits rely on it; listPosition is the
     * index read later by dialog callbacks and saveList; fileIntentCode is the request code the
     * import picker uses and onActivityResult checks.
     */
    int cbCounter, listPosition, fileIntentCode, originalViewWidth;
    /**
     * longClicked is "Y" while long-press selection mode is active; multiActionChosen names the
     * pending menu action or is empty; userMode is S or C; saveCaller tells saveList whether to
     * add or to edit.
     */
    String listType, saveCaller, currentDate, longClicked, multiActionChosen, userMode, installSource;
    /**
     * Kept as a field because xmlDataImport, which may run later from a dialog button, reads
     * xmlSegments[1] as set by the last xmlDataImportCheck call.
     */
    String[] xmlSegments;
    /**
     * Header values parsed from the last checked XML file; they are shared by the confirmation
     * dialogs and xmlDataImport, so a new check resets them first.
     */
    String xmlListId = "", xmlListType = "", xmlListTitle = "", xmlListDate = "", xmlUsername = "";
    AdView bannerAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        DB = new DBOps(this);
        // One preferences file holds theme, userMode, tooltips, isFirstRun and refreshMain, plus
        // one "<listId>entriesMode" key per list.
        defaultSettings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);

        // opening a shared or viewed XML file
        Intent fileIntent = getIntent();
        String action = fileIntent.getAction();
        String type = fileIntent.getType();

        // Only a send or view action with a text/xml MIME type is treated as a file to import; any
        // other launch skips this block.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) && type != null) {
            if (type.equals("text/xml")) {
                // Get the Uri of the file
                Uri fileUri = fileIntent.getData();
                if (fileUri != null) {
                    // The Uri is removed and the intent stored back, so later reads of getIntent()
                    // in this activity find no file to import again.
                    fileIntent.setData(null);
                    setIntent(fileIntent);
                    try {
                        // Opens the content Uri read-only through the content resolver, which also
                        // works for Uris that are not plain file paths.
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(fileUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        FileInputStream fis = new FileInputStream(fileDescriptor);
                        InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
                        String fData = "";
                        int nextChar;
                        // Reads the whole file one char at a time, decoded as the UTF-8 that
                        // Entries writes and the XML header names, appended to fData.
                        while ((nextChar = reader.read()) != -1) {
                            fData = fData + Character.toString((char) nextChar);
                        }
                        fis.close();
                        parcelFileDescriptor.close();

                        // An empty file is ignored without any message.
                        if (fData.length() > 0) {
                            // This runs before userMode is read and before the database fetch
                            // below, so an import that goes straight through writes its listType
                            // into the userMode preference and its list is included in this
                            // launch's fetch; with source fromOpenedFile the in-memory lists are
                            // not touched by the import itself.
                            xmlDataImportCheck(fData, "fromOpenedFile");
                        }
                    } catch (Exception e) {
                        // Any failure while opening or reading the file ends in the same error
                        // dialog; nothing is imported.
                        errorAlert(getResources().getString(R.string.importFileError1));
                    }
                }
            }
        }

        // theme settings
        String theme = defaultSettings.getString("theme", "");
        if (theme != null) {
            // An empty theme value leaves the night mode setting unchanged; light and dark force a
            // mode, and any other stored value follows the system.
            if (!theme.equals("")) {
                switch (theme) {
                    case "light":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case "dark":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    default:
                        AppCompatDelegate.setDefaultNightMode(
                                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                }
            }
        }

        // elements
        modeSpinner = findViewById(R.id.modeSpinner);
        clParent = findViewById(R.id.clParent);
        clTop = findViewById(R.id.clTop);
        clList = findViewById(R.id.clList);
        clBottom = findViewById(R.id.clBottom);
        rlAds = findViewById(R.id.rlAds);
        addButton = findViewById(R.id.addButton);
        editButton = findViewById(R.id.editButton);
        copyButton = findViewById(R.id.copyButton);
        deleteButton = findViewById(R.id.deleteButton);
        cancelButton = findViewById(R.id.cancelButton);
        listView = findViewById(R.id.listView);
        modeTT = findViewById(R.id.modeTT);
        newTT = findViewById(R.id.newTT);
        rowTT = findViewById(R.id.rowTT);
        refreshFAB = findViewById(R.id.refreshFAB);

        // getting current date
        String currentDay, currentMonth, currentYear;

        // Builds currentDate as yyyyMMdd; Calendar months start at 0, so month index 2 becomes
        // "3", padded to "03", and day 7 becomes "07".
        currentYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        currentMonth = Integer.toString(Calendar.getInstance().get(Calendar.MONTH) + 1);
        currentMonth = (currentMonth.length() == 1) ? "0" + currentMonth : currentMonth;
        currentDay = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        currentDay = (currentDay.length() == 1) ? "0" + currentDay : currentDay;
        // currentDate is stamped on lists added in saveList and on copies made in copyList.
        currentDate = currentYear + currentMonth + currentDay;

        // prepare list, and fetch list data based on listType
        listList = new ArrayList<>();
        shopList = new ArrayList<>();
        checkList = new ArrayList<>();
        // Fills shopList and checkList from the database; they must be created just above, before
        // this call, and refreshFABClick repeats the same clear-then-fetch order.
        DB.fetchListOfLists();

        // Spinner for lists
        modeAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,
                getResources().getStringArray(R.array.modeSpinner));
        modeSpinner.setAdapter(modeAdapter);

        // set userMode based on last selection
        userMode = defaultSettings.getString("userMode", "");
        // A missing or empty saved mode falls back to shop lists.
        if (userMode == null || userMode.equals("")) {
            userMode = "S";
        }
        // Any stored value other than S or C leaves listList as the empty placeholder and sets no
        // spinner selection.
        if (userMode.equals("S")) {
            modeSpinner.setSelection(0);
            listList = shopList;
            modeTT.setImageResource(R.drawable.shoplisttt);
            newTT.setImageResource(R.drawable.newshoplisttt);
        }
        if (userMode.equals("C")) {
            modeSpinner.setSelection(1);
            listList = checkList;
            modeTT.setImageResource(R.drawable.checklisttt);
            newTT.setImageResource(R.drawable.newchecklisttt);
        }

        // Lists
        rAdapter = new MainListAdapter(this, listList, R.layout.mainlist,
                new String[]{"title", "date", "checkBox", "listStatus"}, new int[]{R.id.listTitleTV,
                R.id.listDateTV, R.id.checkBoxTV, R.id.listStatusTV});
        listView.setAdapter(rAdapter);

        // single selection
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // show tooltips
        showToolTips();

        // visibilities
        clList.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // when a list is clicked
        final Context myContext = this;
        // A tap has three outcomes: in selection mode it toggles the row like a long press, with a
        // pending multi action it selects the row and runs that action, and otherwise it opens the
        // list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // check if item was long-clicked in the previous step
                // and perform relevant action based on that.
                if (longClicked != null && longClicked.equals("Y")) {
                    longClickAction(position);
                }
                else if (multiActionChosen != null && !multiActionChosen.equals("")) {
                    performMultiAction(position);
                }
                else {
                    // The row's own map is sent to Entries; callMethod is empty for a plain
                    // display, while the share and print paths pass a method name instead.
                    HashMap<String, String> clickList = listList.get(position);

                    // call second screen
                    Intent intent = new Intent(myContext, Entries.class);
                    intent.putExtra("hashmap", clickList);
                    intent.putExtra("callMethod", "");
                    startActivity(intent);

                    // hide tooltips
                    hideToolTips();
                }
            }
        });

        // when a list is long-clicked
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the pressed row's index before toggling; longClickAction itself does not
                // read this field.
                listPosition = position;
                longClickAction(position);
                // Returning true consumes the long press so the normal click listener does not
                // also run for it.
                return true;
            }
        });

        // switch between shop list and check list modes
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                String chosenMode = "";
                // Position 0 is the shop-list mode and position 1 the checklist mode, matching the
                // order of the modeSpinner string array and the selections made in onCreate.
                switch (position) {
                    case 0:
                        chosenMode = "S";
                        listList = shopList;
                        clParent.setBackgroundColor(getResources().getColor(R.color.dSL));
                        modeTT.setImageResource(R.drawable.shoplisttt);
                        newTT.setImageResource(R.drawable.newshoplisttt);
                        break;
                    case 1:
                        chosenMode = "C";
                        listList = checkList;
                        clParent.setBackgroundColor(getResources().getColor(R.color.dCL));
                        modeTT.setImageResource(R.drawable.checklisttt);
                        newTT.setImageResource(R.drawable.newchecklisttt);
                        break;
                    default:
                        break;
                }

                // in dark mode, use the dark background
                int currentNightMode = getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;

                // In night mode the dark background overrides the per-mode colour set just above.
                switch (currentNightMode) {
                    case Configuration.UI_MODE_NIGHT_NO:
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        clParent.setBackgroundColor(getResources().getColor(R.color.darkG));
                        break;
                    default:
                        break;
                }

                // apply selected mode if userMode has changed
                if (!chosenMode.equals(userMode)) {
                    hideToolTips();
                    userMode = chosenMode;

                    // A new adapter is needed because listList now points at the other static
                    // list, and the old adapter still holds the previous one.
                    rAdapter = new MainListAdapter(Main.this, listList, R.layout.mainlist,
                            new String[]{"title", "date", "checkBox", "listStatus"},
                            new int[]{R.id.listTitleTV, R.id.listDateTV, R.id.checkBoxTV,
                                    R.id.listStatusTV});
                    listView.setAdapter(rAdapter);

                    // The chosen mode is saved so that the next launch opens in it.
                    defaultSettings.edit().putString("userMode", userMode).apply();

                    // show tooltips
                    showToolTips();

                    // Menu visibility depends on listList's size, so the menu is prepared again
                    // for the new list.
                    invalidateOptionsMenu();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // input manager for form
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // connectivity manager for internet related checks
        cm = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));

        // app install source
        String pname = getApplicationInfo().packageName;
        PackageManager packageManager = getPackageManager();
        // Installer package name of this app; "not found" replaces null so that the later
        // contains() checks on installSource never see null.
        installSource = packageManager.getInstallerPackageName(pname);
        if (installSource == null) {
            installSource = "not found";
        }

        // first launch
        boolean isFirstRun = defaultSettings.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            alert2.setTitle(getResources().getString(R.string.aboutApp));
            alert2.setMessage(R.string.appInfo);
            alert2.setIcon(R.mipmap.ic_launcher);
            alert2.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    defaultSettings.edit().putBoolean("isFirstRun", false).apply();
                    dialog.cancel();
                }
            });
            alert2.setPositiveButton(getResources().getString(R.string.terms), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ni = cm.getActiveNetworkInfo();
                    termsOfUsage();
                }
            });
            alert2.show();
        }

        // get screen width
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        // Density is rounded to a whole multiplier, so a density of 2.75 counts as 3 when
        // converting dp to px.
        int pxMultiplier = Math.round(Resources.getSystem().getDisplayMetrics().density);

        ConstraintLayout.LayoutParams parameter = (ConstraintLayout.LayoutParams) listView.getLayoutParams();
        // The layout width is saved so that onConfigurationChanged can restore it when the device
        // returns to portrait.
        originalViewWidth = parameter.width;
        // adjust width only if oriented horizontally and screen size is large enough
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && screenWidthDp > 450) {
            int adjustedWidth = (screenWidthDp * 4 / 5) * pxMultiplier;
            int screenWidthPx = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels);
            adjustedWidth = (adjustedWidth > screenWidthPx) ? (screenWidthPx * 4 / 5) : adjustedWidth;
            parameter.width = adjustedWidth;
            listView.setLayoutParams(parameter);
        }

        // show ads
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        bannerAdView.loadAd(new AdRequest.Builder().build());
        bannerAdView.setVisibility(View.VISIBLE);
        rlAds.addView(bannerAdView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // close if list or adapter is missing
        if (listList == null || rAdapter == null) {
            finish();
        }

        // if refresh action is set, show the refresh button
        String refreshAction = defaultSettings.getString("refreshMain", "");
        if (refreshAction != null && !refreshAction.equals("")) {
            refreshFAB.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tooltips are hidden whenever the screen loses focus and are shown again only by
        // showToolTips calls in onCreate, on mode change and after saving.
        hideToolTips();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unset longClick status
        longClicked = "";
        defaultSettings.edit().remove("refreshMain").apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // get screen width
        int screenWidthDp = newConfig.screenWidthDp;
        int pxMultiplier = Math.round(Resources.getSystem().getDisplayMetrics().density);

        ConstraintLayout.LayoutParams parameter = (ConstraintLayout.LayoutParams) listView.getLayoutParams();

        // adjust width/height as per orientation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // code for horizontal orientation
            if (screenWidthDp > 450) {
                // Same sizing as in onCreate: 80 percent of the width in dp converted to px, or 80
                // percent of the pixel width if that is smaller.
                int adjustedWidth = (screenWidthDp * 4 / 5) * pxMultiplier;
                int screenWidthPx = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels);
                adjustedWidth = (adjustedWidth > screenWidthPx) ? (screenWidthPx * 4 / 5) : adjustedWidth;
                parameter.width = adjustedWidth;
            }
        } else {
            // Any orientation other than landscape restores the width captured in onCreate.
            parameter.width = originalViewWidth;
        }
        listView.setLayoutParams(parameter);
    }

    /**
     * Toggles the selection of one row, keeps cbCounter in step, and switches the bottom bar from
     * the add button to the edit, copy, delete and cancel buttons.
     */
    public void longClickAction(int position) {
        // check either list is clicked in the previous step
        // and perform relevant action based on that.
        if (multiActionChosen != null && !multiActionChosen.equals("")) {
            performMultiAction(position);
        }
        else {
            longClicked = "Y";

            addButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

            // increase or decrease cbCounter based on checkbox value
            HashMap<String, String> clickList = listList.get(position);

            // set status based on current checkbox status
            String status = clickList.get("checkBox");
            // Every record is expected to carry a checkBox value; OFF becomes ON and raises
            // cbCounter, and any other value becomes OFF and lowers it.
            if (status.equals("OFF")) {
                cbCounter += 1;
                status = "ON";
            } else {
                cbCounter -= 1;
                status = "OFF";
            }

            // update checkbox status in listList
            clickList.put("checkBox", status);
            listList.set(position, clickList);

            // set/unset visibility of edit/copy button
            if (cbCounter > 1) {
                editButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
            }
            else {
                editButton.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
            }

            // unselect all if all lists are unchecked
            if (cbCounter == 0) {
                cancelButton.performClick();
                longClicked = "";
            }

            // finally, refresh list adapter
            rAdapter.notifyDataSetChanged();

            // hide tooltips
            hideToolTips();

            // The share, print, multiAction and import items depend on cbCounter, so the menu must
            // be prepared again after each toggle.
            invalidateOptionsMenu();
        }
    }

    /**
     * Selects the tapped row and runs the action picked from the multiAction menu on it.
     */
    public void performMultiAction(int position) {
        listPosition = position;

        // mark selected list as checked
        HashMap<String, String> clickList = listList.get(listPosition);
        clickList.put("checkBox", "ON");
        listList.set(position, clickList);
        // The multiAction item is only offered when cbCounter is 0, so after this increment it is
        // 1, which is the count editList and copyList expect and which performShareFile,
        // performShareMessage and performPrintList require.
        cbCounter += 1;

        // perform requested action
        switch (multiActionChosen) {
            case "edit":
                editButton.performClick();
                break;
            case "copy":
                copyButton.performClick();
                break;
            case "delete":
                deleteButton.performClick();
                break;
            case "shareFile":
                performShareFile();
                break;
            case "shareMessage":
                performShareMessage();
                break;
            case "printList":
                performPrintList();
                break;
        }

        // unset multiActionChosen
        multiActionChosen = "";
    }

    /**
     * Asks for a new list title in a dialog; saving goes through saveList with saveCaller set to
     * addList.
     */
    public void addList(View v) {
        String addTitle = "";
        String hintText = "";

        if (userMode.equals("S")) {
            addTitle = getResources().getString(R.string.addShopList);
            hintText = getResources().getString(R.string.hintShopList);
        }
        else {
            addTitle = getResources().getString(R.string.addCheckList);
            hintText = getResources().getString(R.string.hintCheckList);
        }

        saveCaller = "addList";

        // hide tooltips
        hideToolTips();

        final EditText edittext = new EditText(this);
        edittext.setHint(hintText);
        edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edittext.requestFocus();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(addTitle);
        alert.setView(edittext);
        alert.setIcon(android.R.drawable.ic_menu_add);
        alert.setPositiveButton(getResources().getString(R.string.saveList), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // DBOps passes the title as an SQL parameter, so it is kept as typed; an empty title
                // only shows an error.
                String newTitle = edittext.getText().toString();
                if (!newTitle.equals("")) {
                    saveList("", newTitle);
                }
                else {
                    errorAlert(getResources().getString(R.string.titleNotBlank));
                }
            }
        });

        alert.setNeutralButton(getResources().getString(R.string.cancelList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            //cancel
            }
        });

        alert.show();

        // request review
        if (listList.size() >= 3) {
            inAppReview();
        }
    }

    /**
     * Opens a rename dialog for the first selected list and leaves listPosition pointing at it, so
     * that saveList can replace that record.
     */
    public void editList(View v) {
        // get selected list (only one)
        String editTitle = "";
        String hintText = "";

        if (userMode.equals("S")) {
            editTitle = getResources().getString(R.string.editShopList);
            hintText = getResources().getString(R.string.hintShopList);
        }
        else {
            editTitle = getResources().getString(R.string.editCheckList);
            hintText = getResources().getString(R.string.hintCheckList);
        }

        saveCaller = "editList";

        HashMap<String, String> editList;
        // Only the first record that is ON is used; setting i past numlists ends the loop after
        // it.
        for (int i = 0, numlists = listList.size(); i < numlists; i++) {
            editList = listList.get(i);
            String status = editList.get("checkBox");
            if (status.equals("ON")) {
                listPosition = i;
                status = "OFF";

                // reset checkbox status
                editList.put("checkBox", status);
                listList.set(i, editList);
                // The counter is lowered together with the checkBox reset, keeping cbCounter equal
                // to the number of selected rows.
                cbCounter -= 1;

                // get list title to prefill
                final String fillTitle = editList.get("title");

                // hide tooltips
                hideToolTips();

                final EditText edittext2 = new EditText(this);
                edittext2.setText(fillTitle);
                edittext2.setHint(hintText);
                edittext2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
                edittext2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
                alert2.setTitle(editTitle);
                alert2.setView(edittext2);
                alert2.setIcon(android.R.drawable.ic_menu_edit);
                alert2.setPositiveButton(getResources().getString(R.string.saveList), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newTitle = edittext2.getText().toString();
                        if (!newTitle.equals("")) {
                            // saveList gets the new title, kept as typed as in addList, and finds
                            // the record to replace through listPosition and saveCaller.
                            saveList(fillTitle, newTitle);
                        }
                        else {
                            errorAlert(getResources().getString(R.string.titleNotBlank));
                        }
                    }
                });

                alert2.setNeutralButton(getResources().getString(R.string.cancelList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    //cancel
                    }
                });

                alert2.show();

                // limit loop to one list only
                i = numlists + 1;
            }
        }
        // Runs as soon as the dialog is shown, not when it closes: the selection is cleared at
        // once, and the dialog's save path relies on listPosition instead of the checkBox values.
        rAdapter.notifyDataSetChanged();
        cancelButton.performClick();
    }

    /**
     * Offers a copy of the first selected list under an editable title; the copy gets a new
     * listId, today's date and status P, and its entries are copied in the database.
     */
    public void copyList(View v) {
        // get selected list (only one)
        HashMap<String, String> copyList;
        for (int i = 0, numlists = listList.size(); i < numlists; i++) {
            copyList = listList.get(i);
            String status = copyList.get("checkBox");
            if (status.equals("ON")) {
                listPosition = i;
                status = "OFF";

                // reset checkbox status
                copyList.put("checkBox", status);
                listList.set(i, copyList);
                cbCounter -= 1;

                // get list title to prefill
                Object sourceListTitle = copyList.get("title");
                // The copyListTitle resource is a format string that receives the source title,
                // giving the prefilled name of the copy.
                String fillTitle = String.format(getResources().getString(R.string.copyListTitle), sourceListTitle);

                String hintText = "";
                if (userMode.equals("S")) {
                    hintText = getResources().getString(R.string.hintShopList);
                }
                else {
                    hintText = getResources().getString(R.string.hintCheckList);
                }

                final EditText edittext2 = new EditText(this);
                edittext2.setText(fillTitle);
                edittext2.setHint(hintText);
                edittext2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
                edittext2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
                alert2.setTitle(getResources().getString(R.string.copyList));
                alert2.setView(edittext2);
                alert2.setMessage(getResources().getString(R.string.copyListMessage));
                alert2.setIcon(android.R.drawable.ic_popup_sync);
                alert2.setNegativeButton(getResources().getString(R.string.cancelList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    } // onClick
                });

                alert2.setPositiveButton(getResources().getString(R.string.copy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // get new listId
                        String newCopyListId = DB.getNewListId();

                        // get selected list data
                        HashMap<String, String> copyListMain = listList.get(listPosition);
                        String copyListId = copyListMain.get("listId");
                        Object sourceListTitle = copyListMain.get("title");
                        String newCopyListTitle = String.format(getResources().getString(R.string.copyListTitle), sourceListTitle);

                        // check if list name is edited
                        String fillTitle = edittext2.getText().toString();
                        // If the field is cleared, the default formatted title is used instead of
                        // an empty one.
                        if (fillTitle.length() > 0) {
                            newCopyListTitle = edittext2.getText().toString();
                        }

                        // copy data
                        HashMap<String, String> copyListDupe = new HashMap<String, String>(copyListMain);

                        // replace some data with new ones
                        copyListDupe.put("listId", newCopyListId);
                        copyListDupe.put("title", newCopyListTitle);
                        copyListDupe.put("date", currentDate);
                        copyListDupe.put("listStatus", "P");

                        // add to listList
                        listList.add(copyListDupe);
                        // The copy is appended and then moved into order by sortList, which places
                        // the highest listId first.
                        sortList();
                        rAdapter.notifyDataSetChanged();

                        // copy database records with new listId
                        DB.copyList(copyListId, newCopyListId, copyListDupe);

                        addButton.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.GONE);
                        copyButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);

                        // alert confirming list is copied with "display list" option
                        AlertDialog.Builder alert2 = new AlertDialog.Builder(Main.this);
                        alert2.setTitle(getResources().getString(R.string.info));
                        alert2.setMessage(String.format(getResources().getString(R.string.copyListConfirmed), sourceListTitle, newCopyListTitle));
                        alert2.setIcon(android.R.drawable.ic_dialog_info);
                        alert2.setNeutralButton(getResources().getString(R.string.displayList), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(Main.this, Entries.class);
                                // The displayed list is the copy, so Entries receives the copy's
                                // map with its new listId.
                                intent.putExtra("hashmap", copyListDupe);
                                intent.putExtra("callMethod", "");
                                startActivity(intent);
                            }
                        });
                        alert2.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //cancel
                                dialog.cancel();
                            }
                        });

                        alert2.show();
                    } // onClick
                });

                alert2.show();

                // refresh options menu items
                invalidateOptionsMenu();

                // limit loop to one list only
                i = numlists + 1;
            }
        }
        // As in editList, this runs right after the dialog is shown, so the source row is
        // deselected while the dialog is still open.
        rAdapter.notifyDataSetChanged();
        cancelButton.performClick();
    }

    /**
     * Asks to confirm deletion of every selected list; the message shows cbCounter as the number
     * of lists.
     */
    public void deleteList(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.deleteList));
        alert.setMessage(String.format(getResources().getString(R.string.deleteListConfirmation), cbCounter));
        alert.setIcon(android.R.drawable.ic_delete);
        alert.setNegativeButton(getResources().getString(R.string.cancelList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Cancelling also leaves selection mode through the cancel button, so every row is
                // deselected.
                cancelButton.performClick();
            } // onClick
        });
        alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // get selected list(s)
                int t = 0;
                HashMap<String, String> deleteList;
                // Removes each ON record from listList and the database; after a removal i and
                // numlists step back so the next record, which has moved into slot i, is checked
                // too. Example: four lists with rows 1 and 2 ON: row 1 is removed, i returns to 1
                // where the old row 2 now sits, that one is removed as well, cbCounter reaches 0
                // and the loop stops with t = 2.
                for (int i = 0, numlists = listList.size(); i < numlists; i++) {
                    deleteList = listList.get(i);
                    String status = deleteList.get("checkBox");
                    if (status.equals("ON")) {
                        String listId = deleteList.get("listId");

                        // delete data from listList and database also
                        listList.remove(i);
                        DB.deleteList(listId);

                        // delete entriesMode from shared preferences
                        defaultSettings.edit().remove(listId + "entriesMode").apply();

                        i--;
                        numlists--;
                        cbCounter -= 1;
                        t++;
                    }
                    // Once every selected list has been removed the loop stops early without
                    // looking at the remaining records.
                    if (cbCounter == 0) {
                        i = numlists + 1;
                    }
                }
                Snackbar snackbar = Snackbar.make(clList, String.format(getResources().getString(R.string.deleteListConfirmed), t), Snackbar.LENGTH_SHORT)
                        .setAction(null, null);
                snackbar.show();

                rAdapter.notifyDataSetChanged();
                longClicked = "";

                // refresh options menu items
                invalidateOptionsMenu();

                addButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } // onClick
        });

        alert.show();
    }

    /**
     * Saves a new or renamed list; saveCaller picks the path, and a missing value is treated as
     * addList.
     */
    public void saveList(String fillTitle, String newTitle) {
        Intent intent2;
        if (saveCaller == null || saveCaller.equals("")) {
            saveCaller = "addList";
        }

        // A new list always takes the type of the mode currently shown.
        listType = userMode;

        // if 'addList' was called earlier, generate new listId, just like copyList().
        // if 'editList' was called earlier, take existing listId.
        String listId = "0";
        if (saveCaller.equals("addList")) {
            listId = DB.getNewListId();
        }

        // initiate hashMap
        HashMap<String, String> saveList = new HashMap<String, String>();
        saveList.put("listId", listId);
        saveList.put("listType", listType);
        saveList.put("title", newTitle);
        saveList.put("date", currentDate);
        saveList.put("listStatus", "E");
        saveList.put("checkBox", "OFF");

        // New lists are written to the database, appended and sorted, so a new list appears at the
        // top when its listId is the highest.
        if (saveCaller.equals("addList")) {
            DB.addList(saveList);
            listList.add(saveList);
            sortList();
        }
        // Renaming keeps the old listId, date and status; DBOps receives both the old and the new
        // record, and the new map replaces the old one at listPosition.
        if (saveCaller.equals("editList")) {
            // get selected list (only one)
            HashMap<String, String> editList = listList.get(listPosition);
            String listId2 = editList.get("listId");
            String date = editList.get("date");
            String listStatus = editList.get("listStatus");
            saveList.put("listId", listId2);
            saveList.put("date", date);
            saveList.put("listStatus", listStatus);
            DB.editList(editList, saveList);

            // Replace selected list with a new one in listList
            listList.set(listPosition, saveList);
        }

        rAdapter.notifyDataSetChanged();

        // SnackBar to show new/updated list is saved.
        Snackbar snackbar = Snackbar.make(clList,
                String.format(getResources().getString(R.string.saveListConfirmed), newTitle),
                Snackbar.LENGTH_SHORT).setAction(null, null);
        snackbar.show();

        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // Both save paths clear every selection earlier, so the counter is reset to 0 directly
        // here.
        cbCounter = 0;
        longClicked = "";

        // show tooltips
        showToolTips();

        invalidateOptionsMenu();

        // After adding, the new list opens in Entries straight away; a rename stays on this
        // screen.
        if (saveCaller.equals("addList")) {
            // call second screen
            intent2 = new Intent(Main.this, Entries.class);
            intent2.putExtra("hashmap", saveList);
            intent2.putExtra("callMethod", "");
            startActivity(intent2);
        }
    }

    /**
     * Leaves selection and multi-action mode: the bottom bar returns to the add button only, and
     * every selected row is set back to OFF.
     */
    public void cancelList(View v) {
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // if any lists are checked, uncheck them.
        // if no lists are checked, do not enter the loop.
        if (cbCounter > 0) {
            HashMap<String, String> clickList;
            for (int i = 0, numlists = listList.size(); i < numlists; i++) {
                clickList = listList.get(i);
                String status = clickList.get("checkBox");
                if (status.equals("ON")) {
                    status = "OFF";
                    cbCounter -= 1;
                }
                clickList.put("checkBox", status);
                if (cbCounter == 0) {
                    i = numlists + 1;
                }
            }
            rAdapter.notifyDataSetChanged();
        }
        longClicked = "";
        multiActionChosen = "";

        invalidateOptionsMenu();
    }

    /**
     * Reloads both lists from the database and hides the refresh button.
     */
    public void refreshFABClick(View v) {
        refreshFAB.hide();
        defaultSettings.edit().remove("refreshMain").apply();

        // Clearing rather than replacing keeps the list objects rAdapter already holds, so
        // notifyDataSetChanged shows the reloaded records; listList is cleared too, but it points
        // at one of the two static lists anyway.
        listList.clear();
        shopList.clear();
        checkList.clear();
        DB.fetchListOfLists();

        if (userMode.equals("S")) {
            listList = shopList;
        }
        if (userMode.equals("C")) {
            listList = checkList;
        }

        rAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem prItem = menu.findItem(R.id.printList);
        MenuItem sfItem = menu.findItem(R.id.shareFile);
        MenuItem smItem = menu.findItem(R.id.shareMessage);
        MenuItem maItem = menu.findItem(R.id.multiAction);
        MenuItem ilItem = menu.findItem(R.id.importList);

        // share file, share message and print options are visible
        // only when exactly one list is selected
        if (cbCounter == 1) {
            sfItem.setVisible(true);
            smItem.setVisible(true);
            prItem.setVisible(true);
        }
        else {
            sfItem.setVisible(false);
            smItem.setVisible(false);
            prItem.setVisible(false);
        }

        // multiAction option is visible when there are lists
        // and no list is selected
        if (listList.size() > 0 && cbCounter == 0) {
            maItem.setVisible(true);
        }
        else {
            maItem.setVisible(false);
        }

        // importList option is visible only when nothing is selected
        if (cbCounter == 0) {
            ilItem.setVisible(true);
        }
        else {
            ilItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.aboutApp:
                AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
                alert2.setTitle(getResources().getString(R.string.aboutApp));
                alert2.setMessage(getResources().getString(R.string.appInfo));
                alert2.setIcon(R.mipmap.ic_launcher);
                alert2.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert2.setPositiveButton(getResources().getString(R.string.terms), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ni = cm.getActiveNetworkInfo();
                        termsOfUsage();
                    }
                });
                alert2.show();
                return true;
            case R.id.contactDev:
                // The mail subject carries a store-specific prefix when the installer package name
                // contains one of the store keywords checked below; otherwise the plain Android
                // prefix is kept.
                String subject = "Android - " + getResources().getString(R.string.app_name);

                // changes subject for Amazon, Nokia and Samsung users
                if (installSource.contains("amazon")) {
                    subject = "Android Amazon - " + getResources().getString(R.string.app_name);
                }
                if (installSource.contains("nokia") || installSource.contains("opera")) {
                    subject = "Android Nokia - " + getResources().getString(R.string.app_name);
                }
                if (installSource.contains("samsung")) {
                    subject = "Android Samsung - " + getResources().getString(R.string.app_name);
                }
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                return true;
            case R.id.importList:
                performImportList();
                return true;
            case R.id.multiAction:
                AlertDialog.Builder alert3 = new AlertDialog.Builder(this);
                alert3.setTitle(getResources().getString(R.string.multiActionAlertTitle));
                alert3.setIcon(android.R.drawable.ic_menu_more);
                // The item order must match the switch below: index 0 is edit, 1 copy, 2 delete, 3
                // share as file, 4 share as message and 5 print.
                CharSequence[] items = {getResources().getString(R.string.editList),
                        getResources().getString(R.string.copyList),
                        getResources().getString(R.string.deleteList),
                        getResources().getString(R.string.shareAsFile),
                        getResources().getString(R.string.shareAsMessage),
                        getResources().getString(R.string.printList)
                };
                alert3.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                multiActionChosen = "edit";
                                break;
                            case 1:
                                multiActionChosen = "copy";
                                break;
                            case 2:
                                multiActionChosen = "delete";
                                break;
                            case 3:
                                multiActionChosen = "shareFile";
                                break;
                            case 4:
                                multiActionChosen = "shareMessage";
                                break;
                            case 5:
                                multiActionChosen = "printList";
                                break;
                        }
                        // Only the cancel button stays visible while an action is pending; the
                        // next tap on a row goes through onItemClick to performMultiAction.
                        addButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.GONE);
                        copyButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);

                        Snackbar snackbar = Snackbar.make(clList, getResources().getString(R.string.multiActionAlertMessage),
                                Snackbar.LENGTH_LONG).setAction(null, null);
                        snackbar.show();
                    }
                });
                alert3.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling the picker runs cancelList, which also clears
                        // multiActionChosen.
                        cancelButton.performClick();
                    }
                });
                alert3.show();
                return true;
            case R.id.otherApps:
                // get market package name and set it as "not found", if null
                if (installSource == null) {
                    installSource = "not found";
                }

                // create url to open based on market
                String urlToOpen = "market://search?q=pub:SampleDeveloper";

                // especial rule for Amazon market
                if (installSource.contains("amazon")) {
                    urlToOpen = "http://www.amazon.com/gp/mas/dl/android?p=com.norlarix.simplelist&showAll=1";
                }

                // especial rule for Samsung market
                if (installSource.contains("samsung")) {
                    urlToOpen = "http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=YOUR_SELLER_ID";
                }

                // open market app/website
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                startActivity(intent);
                return true;
            case R.id.printList:
                performPrintList();
                return true;
            case R.id.settings:
                // Settings and terms both open the Service activity, with the "call" extra
                // choosing the page.
                intent = new Intent(this, Service.class);
                intent.putExtra("call", "settings");
                startActivity(intent);
                return true;
            case R.id.shareApp:
                String appPackage = getApplication().getPackageName();
                String playStoreText = "Google Play Store: https://play.google.com/store/apps/details?id=" + appPackage;
                String samsungStoreText = "Samsung Galaxy Store: http://apps.samsung.com/appquery/appDetail.as?appId=" + appPackage;
                String amazonAppStoreText = "Amazon Appstore: http://www.amazon.com/gp/mas/dl/android?p=" + appPackage;
                String iTunesText = "Apple App Store: https://apps.apple.com/app/id" + "YOUR_APPLE_APP_ID";
                String windowsText = "Microsoft Store: https://www.microsoft.com/store/apps/" + "YOUR_MICROSOFT_APP_ID";
                // The share text lists store links separated by blank lines; for the two installer
                // keywords below, the matching store's line is moved first.
                String shareText = "\n\n" + playStoreText + "\n\n" + samsungStoreText + "\n\n" + amazonAppStoreText + "\n\n" + iTunesText + "\n\n" + windowsText;

                // especial rule for Amazon market
                if (installSource.contains("amazon")) {
                    shareText = "\n\n" + amazonAppStoreText + "\n\n" + playStoreText + "\n\n" + samsungStoreText + "\n\n" + iTunesText + "\n\n" + windowsText;
                }

                // especial rule for Samsung market
                if (installSource.contains("samsung")) {
                    shareText = "\n\n" + samsungStoreText + "\n\n" + playStoreText + "\n\n" + amazonAppStoreText + "\n\n" + iTunesText + "\n\n" + windowsText;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.messageText) + " " + shareText);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;
            case R.id.shareFile:
                performShareFile();
                return true;
            case R.id.shareMessage:
                performShareMessage();
                return true;
            case R.id.terms:
                ni = cm.getActiveNetworkInfo();
                termsOfUsage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens Entries in print mode for the only selected list; with any count other than one
     * nothing happens.
     */
    public void performPrintList() {
        if (cbCounter == 1) {
            // get selected list (only one)
            HashMap<String, String> printList;
            for (int i = 0, numlists = listList.size(); i < numlists; i++) {
                printList = listList.get(i);
                String status = printList.get("checkBox");
                if (status.equals("ON")) {
                    // call second screen
                    Intent intent = new Intent(this, Entries.class);
                    intent.putExtra("hashmap", printList);
                    // The printList callMethod tells Entries what to do with the list it receives,
                    // instead of the plain display.
                    intent.putExtra("callMethod", "printList");
                    startActivity(intent);

                    // reset checkbox status
                    status = "OFF";
                    printList.put("checkBox", status);
                    listList.set(i, printList);
                    cbCounter -= 1;

                    // limit loop to one list only
                    i = numlists + 1;
                }
            }
            rAdapter.notifyDataSetChanged();
            // Leaves selection mode after handing the list over, so Main is back in its normal
            // state when the user returns.
            cancelButton.performClick();
        }
    }

    /**
     * Same flow as performPrintList, but Entries is asked to share the list as a file.
     */
    public void performShareFile() {
        if (cbCounter == 1) {
            // get selected list (only one)
            HashMap<String, String> shareFile;
            for (int i = 0, numlists = listList.size(); i < numlists; i++) {
                shareFile = listList.get(i);
                String status = shareFile.get("checkBox");
                if (status.equals("ON")) {
                    // call second screen
                    Intent intent = new Intent(this, Entries.class);
                    intent.putExtra("hashmap", shareFile);
                    intent.putExtra("callMethod", "shareListFile");
                    startActivity(intent);

                    // reset checkbox status
                    status = "OFF";
                    shareFile.put("checkBox", status);
                    listList.set(i, shareFile);
                    cbCounter -= 1;

                    // limit loop to one list only
                    i = numlists + 1;
                }
            }
            rAdapter.notifyDataSetChanged();
            cancelButton.performClick();
        }
    }

    /**
     * Same flow as performPrintList, but Entries is asked to share the list as a message.
     */
    public void performShareMessage() {
        if (cbCounter == 1) {
            // get selected list (only one)
            HashMap<String, String> shareMessage;
            for (int i = 0, numlists = listList.size(); i < numlists; i++) {
                shareMessage = listList.get(i);
                String status = shareMessage.get("checkBox");
                if (status.equals("ON")) {
                    // call second screen
                    Intent intent = new Intent(this, Entries.class);
                    intent.putExtra("hashmap", shareMessage);
                    intent.putExtra("callMethod", "shareListMessage");
                    startActivity(intent);

                    // reset checkbox status
                    status = "OFF";
                    shareMessage.put("checkBox", status);
                    listList.set(i, shareMessage);
                    cbCounter -= 1;

                    // limit loop to one list only
                    i = numlists + 1;
                }
            }
            rAdapter.notifyDataSetChanged();
            cancelButton.performClick();
        }
    }

    /**
     * Explains the XML import and, on confirmation, opens the system document picker for a
     * text/xml file.
     */
    public void performImportList() {
        AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
        alert2.setTitle(getResources().getString(R.string.importFile));
        alert2.setMessage(getResources().getString(R.string.importMessage));
        alert2.setPositiveButton(getResources().getString(R.string.importXML), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // set this to 1 to mean XML is opening
                fileIntentCode = 1;

                // ACTION_OPEN_DOCUMENT only exists from KitKat on; older systems get an info
                // message instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/xml");
                    startActivityForResult(intent, fileIntentCode);
                }
                else {
                    infoAlert(getResources().getString(R.string.importNotSupported));
                }
            } // onClick
        });
        alert2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //cancel
            } // onClick
        });
        alert2.show();
    }

    protected void termsOfUsage() {
        Intent intent = new Intent(this, Service.class);
        intent.putExtra("call","terms");
        startActivity(intent);
    }

    /**
     * Hides all three tooltips, then shows them depending on the list size if tooltips are on: an
     * empty or ON preference counts as on, 0 lists shows the mode and new-list tips, 1 list shows
     * the row tip, and more lists show none.
     */
    public void showToolTips() {
        modeTT.setVisibility(View.GONE);
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
        String tooltips = defaultSettings.getString("tooltips", "");
        if (tooltips == null || tooltips.equals("") || tooltips.equals("ON")) {
            if (listList.size() == 0) {
                modeTT.setVisibility(View.VISIBLE);
                newTT.setVisibility(View.VISIBLE);
            }
            if (listList.size() == 1) {
                rowTT.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideToolTips() {
        modeTT.setVisibility(View.GONE);
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
    }

    /**
     * Shows a one-button error dialog with the given message.
     */
    public void errorAlert(String errorMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.error));
        alert.setMessage(errorMessage);
        alert.setIcon(android.R.drawable.stat_notify_error);
        alert.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public void infoAlert(String infoMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.info));
        alert.setMessage(infoMessage);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Parses the header of an XML list and checks whether it was imported before; source tells
     * xmlDataImport whether the in-memory lists must be updated too.
     */
    public void xmlDataImportCheck(String fData, final String source) {
        // reset values
        xmlListId = "";
        xmlListType = "";
        xmlListTitle = "";
        xmlListDate = "";
        xmlUsername = "";

        // get details of entries (XML format)
        xmlSegments = fData.split("<listId>");

        if (xmlSegments.length == 2) {
            // get listId
            int indexTmp = xmlSegments[1].indexOf("</listId>");
            xmlListId = xmlSegments[1].substring(0, indexTmp);

            // get listType
            indexTmp = xmlSegments[1].indexOf("<listType>") + 10;
            int indexTmp2 = xmlSegments[1].indexOf("</listType>");
            if (indexTmp != -1 && indexTmp2 != -1) {
                xmlListType = xmlSegments[1].substring(indexTmp, indexTmp2);
            }

            // get list title
            indexTmp = xmlSegments[1].indexOf("<listTitle>") + 11;
            indexTmp2 = xmlSegments[1].indexOf("</listTitle>");
            if (indexTmp != -1 && indexTmp2 != -1) {
                xmlListTitle = xmlText(xmlSegments[1].substring(indexTmp, indexTmp2));
            }

            // get list date
            indexTmp = xmlSegments[1].indexOf("<listDate>") + 10;
            indexTmp2 = xmlSegments[1].indexOf("</listDate>");
            if (indexTmp != -1 && indexTmp2 != -1) {
                xmlListDate = xmlSegments[1].substring(indexTmp, indexTmp2);
            }

            // get username
            indexTmp = xmlSegments[1].indexOf("<username>") + 10;
            indexTmp2 = xmlSegments[1].indexOf("</username>");
            if (indexTmp != -1 && indexTmp2 != -1) {
                xmlUsername = xmlText(xmlSegments[1].substring(indexTmp, indexTmp2));
            }

            // rename xmlListTitle to include username
            xmlListTitle = xmlListTitle + " - " + xmlUsername;

            // check if list with same listId exists
            final String importListId = DB.checkImportListId(xmlListTitle, xmlListDate, xmlUsername, xmlListId);
            if (importListId != null && !importListId.equals("")) {

                // set user mode to the detected listType from xml
                defaultSettings.edit().putString("userMode", xmlListType).apply();

                AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
                alert2.setTitle(getResources().getString(R.string.info) + " - " + xmlListTitle);
                alert2.setMessage(String.format(getResources().getString(R.string.importFileExists), xmlListTitle));
                alert2.setIcon(android.R.drawable.ic_dialog_info);

                alert2.setPositiveButton(getResources().getString(R.string.importAgain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel
                        dialog.cancel();

                        // delete record
                        DB.deleteList(importListId);

                        // delete entriesMode from shared preferences
                        defaultSettings.edit().remove(importListId + "entriesMode").apply();

                        // delete entry from shopList or checkList; this answer comes after onCreate
                        // has fetched the lists, so this is done for an opened file as for a picked one
                        int i = 0;
                        int n = xmlListType.equals("C") ? checkList.size() : shopList.size();
                        while (i < n) {
                            HashMap<String, String> record = new HashMap<String, String>();
                            if (xmlListType.equals("S")) {
                                record = shopList.get(i);
                            }
                            if (xmlListType.equals("C")) {
                                record = checkList.get(i);
                            }
                            String listId = record.get("listId");
                            if (listId.equals(importListId)) {
                                if (xmlListType.equals("S")) {
                                    shopList.remove(i);
                                }
                                if (xmlListType.equals("C")) {
                                    checkList.remove(i);
                                }
                                break;
                            }
                            i += 1;
                        }
                        rAdapter.notifyDataSetChanged();

                        // Continues the import with the header fields and xmlSegments kept from
                        // this check, adding the new list to the fetched in-memory lists.
                        xmlDataImport("fromImportedFile");
                    } // onClick
                });
                alert2.setNeutralButton(getResources().getString(R.string.displayList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //cancel
                        dialog.cancel();

                        // initiate hashMap
                        HashMap<String, String> displayList = new HashMap<String, String>();
                        displayList.put("listId", importListId);
                        displayList.put("listType", xmlListType);
                        displayList.put("title", xmlListTitle);
                        displayList.put("date", xmlListDate);
                        // The existing list is shown with status P, the same status xmlDataImport
                        // gives imported lists.
                        displayList.put("listStatus", "P");
                        displayList.put("checkBox", "OFF");

                        Intent intent = new Intent(Main.this, Entries.class);
                        intent.putExtra("hashmap", displayList);
                        intent.putExtra("callMethod", "");
                        startActivity(intent);
                    }
                });
                alert2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //cancel
                        dialog.cancel();
                    } // onClick
                });
                alert2.show();
            } else {
                // No earlier import, so the list is imported without asking.
                xmlDataImport(source);
            }
        }
        else {
            errorAlert(getResources().getString(R.string.importFileError2));
        }
    }

    /**
     * Undoes the escaping that Entries.shareList gives text values, so "&amp;" reads as "&" again.
     */
    private String xmlText(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Imports the list found by xmlDataImportCheck under a new listId: every "<entries>" block
     * becomes one entry map, and the whole list goes to DBOps in one call.
     */
    public void xmlDataImport(String source) {
        // XML Import
        ArrayList<HashMap<String, String>> entryList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> entry;
        String listId = DB.getNewListId();

        // get details of entries (XML format)
        String[] segments = xmlSegments[1].split("<entries>");

        if (segments.length >= 2) {
            // extract data from each segment.
            for (int i = 1, numSegs = segments.length; i < numSegs; i++) {
                // get entryId
                String entryId = "";
                int indexTmp = segments[i].indexOf("<entryId>") + 9;
                int indexTmp2 = segments[i].indexOf("</entryId>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    entryId = segments[i].substring(indexTmp, indexTmp2);
                }

                // get item
                String item = "";
                indexTmp = segments[i].indexOf("<item>") + 6;
                indexTmp2 = segments[i].indexOf("</item>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    item = xmlText(segments[i].substring(indexTmp, indexTmp2));
                }

                // get quantity
                String quantity = "";
                indexTmp = segments[i].indexOf("<quantity>") + 10;
                indexTmp2 = segments[i].indexOf("</quantity>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    quantity = xmlText(segments[i].substring(indexTmp, indexTmp2));
                }

                // get unit
                String unit = "";
                indexTmp = segments[i].indexOf("<unit>") + 6;
                indexTmp2 = segments[i].indexOf("</unit>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    unit = xmlText(segments[i].substring(indexTmp, indexTmp2));
                }

                // get price
                String price = "";
                indexTmp = segments[i].indexOf("<price>") + 7;
                indexTmp2 = segments[i].indexOf("</price>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    price = xmlText(segments[i].substring(indexTmp, indexTmp2));
                }

                // get store
                String store = "";
                indexTmp = segments[i].indexOf("<store>") + 7;
                indexTmp2 = segments[i].indexOf("</store>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    store = xmlText(segments[i].substring(indexTmp, indexTmp2));
                }

                // get narration
                String narration = "";
                indexTmp = segments[i].indexOf("<narration>") + 11;
                indexTmp2 = segments[i].indexOf("</narration>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    narration = xmlText(segments[i].substring(indexTmp, indexTmp2));
                }

                // get status
                String status = "";
                indexTmp = segments[i].indexOf("<status>") + 8;
                indexTmp2 = segments[i].indexOf("</status>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    status = segments[i].substring(indexTmp, indexTmp2);
                }

                // get date
                String date = "";
                indexTmp = segments[i].indexOf("<date>") + 6;
                indexTmp2 = segments[i].indexOf("</date>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    date = segments[i].substring(indexTmp, indexTmp2);
                }

                // get time
                String timeStamp = "";
                indexTmp = segments[i].indexOf("<time>") + 6;
                indexTmp2 = segments[i].indexOf("</time>");
                if (indexTmp != -1 && indexTmp2 != -1) {
                    timeStamp = segments[i].substring(indexTmp, indexTmp2);
                }

                // replace null values with blanks
                store = (store == null) ? "" : store;
                narration = (narration == null) ? "" : narration;
                quantity = (quantity == null) ? "" : quantity;
                unit = (unit == null) ? "" : unit;
                price = (price == null) ? "" : price;
                date = (date == null) ? "" : date;
                timeStamp = (timeStamp == null) ? "" : timeStamp;

                // prepare hashmap for the database import
                entry = new HashMap<String, String>();
                entry.put("listId", listId);
                entry.put("entryId", entryId);
                entry.put("item", item);
                entry.put("quantity", quantity);
                entry.put("unit", unit);
                entry.put("price", price);
                entry.put("store", store);
                entry.put("narration", narration);
                entry.put("status", status);
                entry.put("date", date);
                entry.put("time", timeStamp);
                // Imported entries start unselected, with an empty action value.
                entry.put("checkBox", "OFF");
                entry.put("action", "");
                entryList.add(entry);
            }

            // Only picker imports and imports confirmed again update the in-memory lists; an import
            // straight from onCreate runs before the lists are fetched from the database.
            if (source.equals("fromImportedFile")) {
                // add imported list to shopList or checkList
                HashMap<String, String> importList = new HashMap<String, String>();
                importList.put("listId", listId);
                importList.put("listType", xmlListType);
                importList.put("title", xmlListTitle);
                importList.put("date", xmlListDate);
                importList.put("listStatus", "P");
                importList.put("checkBox", "OFF");

                if (xmlListType.equals("S")) {
                    shopList.add(importList);
                }
                if (xmlListType.equals("C")) {
                    checkList.add(importList);
                }

                // listList points at the list of the current mode, so sorting and redrawing is
                // needed only when the imported type is the one on screen.
                if (userMode.equals(xmlListType)) {
                    sortList();
                    rAdapter.notifyDataSetChanged();
                }
            }

            // import data into database
            DB.importListFromXML(listId, xmlListType, xmlListTitle, xmlListDate, xmlUsername, xmlListId, entryList);

            // set user mode to the detected listType from xml
            defaultSettings.edit().putString("userMode", xmlListType).apply();

            // put entriesMode to display list
            defaultSettings.edit().putString(listId + "entriesMode", "D").apply();

            // alert confirming list is imported with "display list" option
            AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            alert2.setTitle(getResources().getString(R.string.info) + " - " + xmlListTitle);
            alert2.setMessage(String.format(getResources().getString(R.string.importFileSuccess), xmlListTitle));
            alert2.setIcon(android.R.drawable.ic_dialog_info);
            alert2.setNeutralButton(getResources().getString(R.string.displayList), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //cancel
                    dialog.cancel();

                    // initiate hashMap
                    HashMap<String, String> displayList = new HashMap<String, String>();
                    // Entries is opened with the new local listId, not the id taken from the file.
                    displayList.put("listId", listId);
                    displayList.put("listType", xmlListType);
                    displayList.put("title", xmlListTitle);
                    displayList.put("date", xmlListDate);
                    displayList.put("listStatus", "P");
                    displayList.put("checkBox", "OFF");

                    Intent intent = new Intent(Main.this, Entries.class);
                    intent.putExtra("hashmap", displayList);
                    intent.putExtra("callMethod", "");
                    startActivity(intent);
                }
            });
            alert2.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //cancel
                    dialog.cancel();
                }
            });
            alert2.show();
        }
        else {
            errorAlert(getResources().getString(R.string.importFileError2));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if XML file is being opened
        if (requestCode == fileIntentCode) {
            if (resultCode == RESULT_OK) {
                if (data != null && fileIntentCode == 1) {
                    String fData = "";
                    Uri fileUri = data.getData();
                    if (fileUri != null) {
                        try {
                            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(fileUri, "r");
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            FileInputStream fis = new FileInputStream(fileDescriptor);
                            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
                            int nextChar;
                            // Reads the picked file char by char, decoded as UTF-8 in the same way
                            // as the shared-file path in onCreate.
                            while ((nextChar = reader.read()) != -1) {
                                fData = fData + Character.toString((char) nextChar);
                            }
                            fis.close();
                            parcelFileDescriptor.close();

                            if (fData.length() > 0) {
                                // Marked as a picker import so that xmlDataImport also adds the
                                // list to shopList or checkList.
                                xmlDataImportCheck(fData, "fromImportedFile");
                            }
                        } catch (Exception e) {
                            errorAlert(getResources().getString(R.string.importFileError1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reorders listList by numeric listId, highest first; every listId must parse as an int.
     * Example: ids 3, 7, 5 sort to 7, 5, 3, so record 3 goes to index 2, record 7 to index 0 and
     * record 5 to index 1.
     */
    public void sortList() {
        int listCount = listList.size();
        ArrayList<Integer> listIdNums = new ArrayList<Integer>();
        for (int i = 0; i < listCount; i++) {
            int listIdNum = Integer.parseInt(listList.get(i).get("listId"));
            listIdNums.add(listIdNum);
        }

        // newest listId first
        Collections.sort(listIdNums,Collections.reverseOrder());
        // Records are read from this snapshot because the loop below overwrites positions of
        // listList that may not have been read yet.
        ArrayList<HashMap<String, String>> dupeList = new ArrayList<HashMap<String, String>>(listList);
        for (int i = 0; i < listCount; i++) {
            HashMap<String, String> listRecord = dupeList.get(i);
            String listIdTmp = listRecord.get("listId");
            // The record's target index is the position of its id in the sorted id list.
            int idIndex = listIdNums.indexOf(Integer.parseInt(listIdTmp));
            listList.set(idIndex, listRecord);
        }
        rAdapter.notifyDataSetChanged();
    }

    /**
     * Asks Play Core for review info and, if that succeeds, starts the review flow over this
     * activity; a failed request is ignored.
     */
    public void inAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(Main.this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(Main.this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }
}
