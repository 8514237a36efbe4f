/*
 * Binds shopping-list items to ListView rows, keeps unchecked items ahead of checked ones, and
 * sends each checkbox toggle to the server. The constructor reorders the caller's list in place.
 * getView fills a row and attaches a listener that flips the item's selected flag at once,
 * re-sorts, refreshes and then issues an asynchronous GET. If the request fails, the reply cannot
 * be parsed, or the reply does not confirm the change, the flag is flipped back and the list is
 * sorted again. The adapter mutates the same list object it was given, so the caller sees every
 * reorder.
 */
package com.belvidex.village.foodplan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewShoppingListNewAdapter extends BaseAdapter {

    List<VirtualGymShoppingList.ListViewItem> items;
    LayoutInflater inflater;
    Context context;
    int idPlanoAlimentar = 0;
    SharedPreferences prefs;

    public CustomListViewShoppingListNewAdapter(Activity context, List<VirtualGymShoppingList.ListViewItem> items, int idPlanoAlimentar) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.idPlanoAlimentar = idPlanoAlimentar;
        // This preference file supplies "numSocio", which is read again on every toggle.
        this.prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Sorts the caller's list before the first row is drawn.
        parseItems();
    }

    // Reorders the list so that unchecked items come first and checked items last
    private void parseItems() {
        // The partition is stable: each group keeps its order, so [A checked, B, C checked, D]
        // becomes [B, D, A, C].
        List<VirtualGymShoppingList.ListViewItem> LViLeft = new ArrayList<>();
        List<VirtualGymShoppingList.ListViewItem> LViChecked = new ArrayList<>();

        for (VirtualGymShoppingList.ListViewItem item: items) {
            if (item.selected) {
                LViChecked.add(item);
            } else {
                LViLeft.add(item);
            }
        }
        // Refills the same list object rather than assigning a new one, so the caller's reference
        // stays in step with the adapter.
        items.clear();
        items.addAll(LViLeft);
        items.addAll(LViChecked);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final VirtualGymShoppingList.ListViewItem item = items.get(i);

        // Rows are recycled, so every text, colour, padding and listener below has to be set again
        // for the current item.
        if(view == null){
            view  = inflater.inflate(R.layout.item_shopping_list_new,null);
        }

        // Only the first row gets a 40 px top gap; the others are reset to 0 because a recycled
        // view may still carry the gap.
        int top = (i==0)?40:0;

        view.setPadding(0, top, 0, 0);

        final TextView nomeAlimento = (TextView) view.findViewById(R.id.itemTextViewName);
        final TextView quantidade = (TextView) view.findViewById(R.id.itemTextViewQuantity);
        final TextView local = (TextView) view.findViewById(R.id.itemTextViewLocal);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);


        nomeAlimento.setText(item.nomeAlimento);
        quantidade.setText(item.quantidade+item.abreviatura);
        local.setText(item.local);

        // Forwarding the row click to the checkbox lets a tap anywhere on the row toggle the item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.performClick();
            }
        });

        // The listener is detached before setChecked, so the previous item's listener on a
        // recycled view does not fire and send a request for the wrong item.
        checkBox.setOnCheckedChangeListener (null);
        checkBox.setChecked(item.selected);


        // Checked items are drawn grey; unchecked ones use black, with a mid-grey location.
        if(item.selected){
            nomeAlimento.setTextColor(Color.rgb(180, 180, 180));
            quantidade.setTextColor(Color.rgb(180, 180, 180));
            local.setTextColor(Color.rgb(180, 180, 180));
        }
        else{
            nomeAlimento.setTextColor(Color.rgb(0, 0, 0));
            quantidade.setTextColor(Color.rgb(0, 0, 0));
            local.setTextColor(Color.rgb(110, 110, 110));
        }

        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                VirtualGymShoppingList.update = true;

                // Optimistic update: the model changes before the server answers.
                item.selected = isChecked;

                RequestParams params = new RequestParams();
                // numSocio is stored as a string and must hold an integer, because parseInt throws
                // NumberFormatException on the empty default.
                params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
                params.put("comprado", item.selected ?  1 : 0);
                params.put("fk_idAlimentos", item.fk_idAlimentos);
                params.put("fk_idPlanoAlimentar", idPlanoAlimentar);

                RestClient.get("apiNutritionMonthlyPlan.php?method=updateBuyStatusShoppingList", params,  new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // If decoding fails, result stays empty, JSON parsing then fails, and the
                        // toggle is reverted.
                        String result = "";
                        try {
                            result = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        JSONObject object = null;
                        Integer success = 0;

                        // Revert the local state if the server did not confirm the update
                        try {
                            object = new JSONObject(result);
                            success = object.getInt("successUpdateBuyStatusShoppingList");

                            // Any value other than 1 reverts the change; a missing key makes
                            // getInt throw, and that also reverts.
                            if(success!=1){
                                item.selected = !item.selected;
                            }

                        } catch (JSONException e) {
                            item.selected = !item.selected;
                        }
                        // The item is moved back to its group after a revert.
                        parseItems();
                        notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A network or HTTP error undoes the optimistic flip.
                        item.selected = !item.selected;
                        parseItems();
                        notifyDataSetChanged();
                    }
                });
                // Runs before the response arrives, so a checked item moves to the bottom
                // immediately.
                parseItems();
                notifyDataSetChanged();
            }
        });

        return  view;
    }
}
