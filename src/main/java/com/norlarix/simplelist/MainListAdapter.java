/*
 * Binds each row of the main list of lists: after SimpleAdapter copies the row texts, getView
 * reformats the stored date, swaps status codes for localized labels, and colours the row by its
 * checkbox text and position. The night-mode flag is read once in the constructor, while the user
 * mode and the three colours it chooses are reread from the "localPreferences" preferences on
 * every getView call. formatDate turns an eight-character date string into the device's short date
 * format.
 */
package com.norlarix.simplelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainListAdapter extends SimpleAdapter {
    private Context myContext;
    SharedPreferences defaultSettings;
    Configuration config;
    int currentNightMode;
    String userMode;
    /**
     * Row colours, chosen anew on each getView: lightCol for odd positions, darkCol for even ones
     * and rowSelectCol for checked rows.
     */
    int lightCol, darkCol, rowSelectCol;
    public MainListAdapter(Context context, List<HashMap<String, String>> items,
                           int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        myContext = context;
        defaultSettings = myContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        currentNightMode = myContext.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        config = myContext.getResources().getConfiguration();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        ImageView imageRightIV = view.findViewById(R.id.imageRight);
        TextView listTitleTV = view.findViewById(R.id.listTitleTV);
        TextView listDateTV = view.findViewById(R.id.listDateTV);
        TextView checkBoxTV = view.findViewById(R.id.checkBoxTV);
        TextView statusTV = view.findViewById(R.id.listStatusTV);

        // Read per row, so a change to the stored mode affects rows drawn afterwards without
        // building a new adapter; an unset or empty value behaves as "S".
        userMode = defaultSettings.getString("userMode","");
        if (userMode == null || userMode.equals("")) userMode ="S";

        if (userMode.equals("S")) {
            lightCol = myContext.getResources().getColor(R.color.lSL);
            darkCol = myContext.getResources().getColor(R.color.dSL);
            rowSelectCol = myContext.getResources().getColor(R.color.lightGrey);
        }

        if (userMode.equals("C")) {
            lightCol = myContext.getResources().getColor(R.color.lCL);
            darkCol = myContext.getResources().getColor(R.color.dCL);
            rowSelectCol = myContext.getResources().getColor(R.color.lightRed);
        }

        // Night mode, captured at construction, overrides whichever mode colours were chosen
        // above.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            lightCol = myContext.getResources().getColor(R.color.lightG);
            darkCol = myContext.getResources().getColor(R.color.darkG);
            rowSelectCol = myContext.getResources().getColor(android.R.color.black);
        }

        String date = listDateTV.getText().toString();

        // Only a date text of exactly eight characters is reformatted; anything else, including an
        // empty text, hides the date view.
        if (date == null || date.length() !=8) {
            listDateTV.setVisibility(View.GONE);
        } else {
            listDateTV.setText(formatDate(date));
            listDateTV.setVisibility(View.VISIBLE);
        }

        // A checked row takes rowSelectCol; otherwise even positions (0, 2, ...) get darkCol and
        // odd ones lightCol.
        if( checkBoxTV.getText().toString().equals("ON")) {
            imageRightIV.setImageResource(android.R.drawable.checkbox_on_background);
            view.setBackgroundColor(rowSelectCol);
        }else {
            imageRightIV.setImageResource(android.R.drawable.checkbox_off_background);
            view.setBackgroundColor(lightCol);
            if (position % 2 == 0) {
                view.setBackgroundColor(darkCol);
            }
        }

        // Both the one-letter code and its localized label map to that label, so a text already
        // holding the label keeps it; any other text is left unchanged.
        String status = statusTV.getText().toString();
        if (status.equals("P") || status.equals(myContext.getResources().getString(R.string.pending)))
            statusTV.setText(myContext.getResources().getString(R.string.pending));
        if (status.equals("C") || status.equals(myContext.getResources().getString(R.string.completed)))
            statusTV.setText(myContext.getResources().getString(R.string.completed));
        if (status.equals("E") || status.equals(myContext.getResources().getString(R.string.empty)))
            statusTV.setText(myContext.getResources().getString(R.string.empty));

        return view;
    }
    /**
     * Reads the date as yyyyMMdd digits: characters 6-8 give the day, 4-6 the month and 0-4 the
     * year. These are rearranged to dd/MM/yyyy, parsed, and formatted with the device's date
     * format for the application context.
     */
    public String formatDate(String date) {

        date = date.substring(6,8) + "/" + date.substring(4,6) + "/" + date.substring(0,4);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date fDate = null;

        try {
            fDate = dateFormat.parse(date);
        } catch (ParseException ex) {

        }

        return DateFormat.getDateFormat(myContext.getApplicationContext()).format(fDate);
    }
}
