/*
 * Binds each row of the entries list. SimpleAdapter first copies the row's map values into the row
 * views; getView then reads those texts back to compute a quantity-times-price value, shows or
 * hides fields by the stored user mode, and colours the row from the checkBox, status and
 * position. The constructor reads the user mode and the night-mode flag once from the
 * "localPreferences" preferences and picks the three row colours, which getView only reads
 * afterwards. Checkbox, status and listId values come from Entries.entList at the same position,
 * so that list must line up with the adapter's items.
 */
package com.norlarix.simplelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class EntriesListAdapter extends SimpleAdapter {

    private Context myContext;
    SharedPreferences defaultSettings;
    Configuration config;
    int currentNightMode;
    String userMode;
    SimpleDateFormat userDateFormat;

    String userDatePattern = "";
    /**
     * Row background colours, set once in the constructor: lightCol for odd positions, darkCol for
     * even ones and rowSelectCol for checked rows.
     */
    int lightCol, darkCol, rowSelectCol;
    public EntriesListAdapter(Context context, List<HashMap<String, String>> items,
                              int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);

        myContext = context;
        defaultSettings = myContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        currentNightMode = myContext.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        config = myContext.getResources().getConfiguration();
        userMode = defaultSettings.getString("userMode","");
        // A missing or empty stored mode falls back to "S", so an unset preference gets the "S"
        // colours and field layout.
        if (userMode == null || userMode.equals("")) userMode ="S";

        if (userMode.equals("S")) {
            lightCol = myContext.getResources().getColor(R.color.lSL);
            darkCol = myContext.getResources().getColor(R.color.dSL);
            rowSelectCol = myContext.getResources().getColor(R.color.lightGrey);
        }

        if (userMode.equals("C")) {
            lightCol = myContext.getResources().getColor(R.color.lCL);
            darkCol = myContext.getResources().getColor(R.color.dCL);
            rowSelectCol = myContext.getResources().getColor(R.color.lightGrey);
        }

        // Night mode is checked last so its colours replace whichever mode colours were picked
        // above; because it is read only here, a later theme change shows only once a new adapter
        // is built.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            lightCol = myContext.getResources().getColor(R.color.lightG);
            darkCol = myContext.getResources().getColor(R.color.darkG);
            rowSelectCol = myContext.getResources().getColor(android.R.color.black);
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The superclass binds the mapped texts first, and everything below reads those bound
        // texts back, so it must follow this call.
        View view = super.getView(position, convertView, parent);

        HashMap<String, String> hashMap = Entries.entList.get(position);

        ImageView checkBoxIV = view.findViewById(R.id.entListCheckboxIV);
        ImageView statusIV = view.findViewById(R.id.entListStatusIV);
        TextView itemTV = view.findViewById(R.id.entListItemTV);
        TextView qtyTV = view.findViewById(R.id.entListQtyTV);
        TextView unitTV= view.findViewById(R.id.entListUnitTV);
        TextView priceSymbolTV= view.findViewById(R.id.entListPriceSymbolTV);
        TextView priceTV = view.findViewById(R.id.entListPriceTV);
        TextView storeTV = view.findViewById(R.id.entListStoreTV);
        TextView narrationTV = view.findViewById(R.id.entListNarrationTV);
        TextView valueTV= view.findViewById(R.id.entListValueTV);

        float q = 0, p, v;

        String qty, price, store;

        // In "S" mode the value is parsed from the displayed texts, with a comma replaced by a dot
        // so "2,5" parses as 2.5.
        if (userMode.equals("S") ) {
            qty = qtyTV.getText().toString();
            price = priceTV.getText().toString();

            store = storeTV.getText().toString();


            if (qty != null && qty.length() > 0) {
                qty = qty.replace(",", ".");
                q = Float.parseFloat(qty);
            } else {
                qty = "";
            }

            if (price != null && price.length() > 0) {
                price = price.replace(",", ".");
                p = Float.parseFloat(price);
            } else {
                p = 0;
                price = "";
            }

            // With qty "2,5" and price "3" this gives 7.5, shown as "= 7.5"; an empty quantity
            // leaves q at 0, so v is 0.
            v = q * p;

            // The pattern keeps at most two decimals and drops trailing zeros, so 7.50 prints as
            // 7.5 and 4.0 as 4.
            DecimalFormat df = new DecimalFormat("0.##");
            String amount = df.format(v);
            valueTV.setText("= " + amount);

            // Visibility is set in both branches because a recycled row view keeps whatever an
            // earlier row left. Without a quantity the price and value are hidden too, and with a
            // quantity but no price only the quantity and unit stay.
            if (qty.length() == 0) {
                qtyTV.setVisibility(View.GONE);
                unitTV.setVisibility(View.GONE);
                priceSymbolTV.setVisibility(View.GONE);
                priceTV.setVisibility(View.GONE);
                valueTV.setVisibility(View.GONE);
            } else {
                qtyTV.setVisibility(View.VISIBLE);
                unitTV.setVisibility(View.VISIBLE);
                if (price.length() == 0) {
                    priceSymbolTV.setVisibility(View.GONE);
                    priceTV.setVisibility(View.GONE);
                    valueTV.setVisibility(View.GONE);
                } else {
                    priceSymbolTV.setVisibility(View.VISIBLE);
                    priceTV.setVisibility(View.VISIBLE);
                    valueTV.setVisibility(View.VISIBLE);
                }
            }

            if (store.length() == 0) {
                storeTV.setVisibility(View.GONE);
            } else {
                storeTV.setVisibility(View.VISIBLE);
            }
        }
 
         // In "C" mode the quantity, unit, price, value and store fields are all hidden.
         if (userMode.equals("C")) {
             qtyTV.setVisibility(View.GONE);
             unitTV.setVisibility(View.GONE);
             priceSymbolTV.setVisibility(View.GONE);
             priceTV.setVisibility(View.GONE);
             valueTV.setVisibility(View.GONE);
             storeTV.setVisibility(View.GONE);
         }

         // A checked row takes rowSelectCol; otherwise rows alternate, with even positions (0, 2,
         // ...) on darkCol and odd ones on lightCol.
         if(hashMap.get("checkBox").equals("ON")) {
            checkBoxIV.setImageResource(android.R.drawable.checkbox_on_background);
            view.setBackgroundColor(rowSelectCol);
        } else {
            checkBoxIV.setImageResource(android.R.drawable.checkbox_off_background);
            view.setBackgroundColor(lightCol);
            if (position % 2 == 0) {
               view.setBackgroundColor(darkCol);
            }
        }

        // Codes P, C and N choose the pending, completed and not-available icons; any other code
        // leaves the image the view already had.
        String status = hashMap.get("status");
        if (status.equals("P")) statusIV.setImageResource(R.drawable.pending);
        if (status.equals("C")) statusIV.setImageResource(R.drawable.completed);
        if (status.equals("N")) statusIV.setImageResource(R.drawable.notavailable);



        // The checkbox setting is stored per list under the key listId + "entriesMode": "I" shows
        // the checkbox, "D" hides it but keeps its space, and any other value changes nothing.
        String listId = hashMap.get("listId");
        String entriesMode = defaultSettings.getString(listId + "entriesMode","");

        if (entriesMode.equals("I")) checkBoxIV.setVisibility(View.VISIBLE);
        if (entriesMode.equals("D")) checkBoxIV.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) itemTV.getLayoutParams();

        // With no store and no narration text the item text is centred vertically, otherwise
        // pinned to the top. Passing 0 to addRule removes a rule, and each branch clears the
        // other's rule because the params object belongs to a possibly recycled view.
        if (storeTV.getText().length() == 0 && narrationTV.getText().length() == 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            itemTV.setLayoutParams(layoutParams);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            itemTV.setLayoutParams(layoutParams);
        }

        return view;
    }


}
