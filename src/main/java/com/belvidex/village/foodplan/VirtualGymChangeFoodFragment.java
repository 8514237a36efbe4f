/*
 * Shows the foods that can replace one food and passes the user's choice back to the hosting
 * MainActivity. onCreateView wires the views, reads the equivalents-list id and the food's name
 * from the arguments, then calls getFoodChangeOptions. That GET fills allFoods, and on success
 * setLayout writes the header and attaches an adapter over the list. Tapping a row closes the
 * fragment with a JSON string holding the chosen food's id and name, while the close label closes
 * it with nulls.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChangeFoodFragment extends Fragment {


    /**
     * Set in onCreateView before importarAssets runs, because importarAssets and every later step
     * use it for preferences, strings and dialogs.
     */
    MainActivity mainActivity;
    SharedPreferences prefs;

    /**
     * These defaults stay when the fragment has no arguments, and the 0 is then sent as the
     * request parameter.
     */
    Integer fk_idListaEquivalentes=0;
    String nomeAlimento="";

    TextView label1,label2,label3,textViewClose;
    RecyclerView recyclerView;

    /**
     * Created on the first fetch and cleared on each one; the adapter keeps a reference to this
     * same list.
     */
    ArrayList<MealOptionItem> allFoods;

    private LayoutUtilities.CustomProgressDialog customProgres;


    public void importarAssets(View layout){


        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        label1 = (TextView)layout.findViewById(R.id.label1);
        label2 = (TextView)layout.findViewById(R.id.label2);
        label3 = (TextView)layout.findViewById(R.id.label3);


        textViewClose = (TextView)layout.findViewById(R.id.textViewClose);


        recyclerView = (RecyclerView)layout.findViewById(R.id.recyclerView);



        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Two nulls close the fragment with no selection, while a row tap passes the
                // chosen food as JSON.
                mainActivity.closeCurrentFragment(null,null);
            }
        });




    }






    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.change_food, container, false);

        mainActivity = (MainActivity)getActivity();

        importarAssets(layout);

        // Read after importarAssets and before the fetch, which sends fk_idListaEquivalentes;
        // setLayout later uses nomeAlimento.
        if(getArguments()!=null){
            fk_idListaEquivalentes = getArguments().getInt("fk_idListaEquivalentes", 0);
            nomeAlimento = getArguments().getString("descricao", "");
        }



        getFoodChangeOptions();

        return layout;
    }





    private void getFoodChangeOptions(){

    if(allFoods==null)
        allFoods = new ArrayList<>();

    allFoods.clear();

    customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

    RequestParams params = new RequestParams();
    params.put("fk_idListaEquivalentes",fk_idListaEquivalentes);

    // The token comes from the same preferences file as prefs and goes into RestClient's static
    // field before the GET; when none is saved, the literal default string is stored instead.
    RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

    RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodChangeOptions", params, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

            String result="";
            try {
                result = new String(response, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                JSONObject jsonObject = new JSONObject(result );


                // getInt accepts a number or a numeric string; a missing or non-numeric flag
                // throws JSONException and ends in the generic dialog below.
                Integer resultOfRequest = Integer.valueOf(jsonObject.getInt("successGetFoodChangeOptions"));

                if(resultOfRequest==1){

                    // A success reply without the array still calls setLayout, which then shows
                    // the header over an empty list.
                    if(jsonObject.has("getFoodChangeOptions")) {
                        JSONArray array = jsonObject.getJSONArray("getFoodChangeOptions");
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject jsonObj = (JSONObject) array.get(i);
                            // Each entry becomes a type-1 MealOptionItem built from idAlimentos
                            // and nome, with the three string arguments left empty.
                            allFoods.add(new MealOptionItem(jsonObj.getInt("idAlimentos"), jsonObj.getString("nome"), 1, "", "",""));
                        }
                    }


                    setLayout();

                    customProgres.hideProgress();
                }
                else{

                    // The server's text is shown only when both title and message are present;
                    // otherwise the generic no-communication strings are used.
                    if(jsonObject.has("title")&&jsonObject.has("message")){

                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,
                                jsonObject.getString("title"),
                                jsonObject.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                    }
                    else{

                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,
                                mainActivity.getSafeString(R.string.no_comunication),
                                mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();

                    }

                    customProgres.hideProgress();
                }


            } catch (JSONException e) {
                e.printStackTrace();

                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                customDialog.showDialog();

                customProgres.hideProgress();
            }




        }

        // setLayout is not called here, and allFoods stays empty because it was cleared before the
        // request.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,
                    mainActivity.getSafeString(R.string.no_comunication),
                    mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
            customDialog.showDialog();

            customProgres.hideProgress();
        }
    });
}






    /**
     * Builds the header as HTML so that nomeAlimento appears in bold between the two localized
     * strings, and hides the other two labels.
     */
    private void setLayout(){

            String textoInicio = mainActivity.getSafeString(R.string.alterar)+" <strong>"+nomeAlimento+"</strong> "+mainActivity.getSafeString(R.string.por);
            label1.setText(Html.fromHtml(textoInicio));
            label2.setVisibility(View.GONE);
            label3.setVisibility(View.GONE);


            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);

            // A new adapter is attached after each successful fetch, over the same allFoods list.
            CustomAdapterIngredients adapter = new CustomAdapterIngredients(linearLayoutManager, allFoods);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(linearLayoutManager);


    }






    class CustomAdapterIngredients extends RecyclerView.Adapter<ViewHolderIngredients> {

        LinearLayoutManager linearLayoutManager;
        List<String> items2;
        List<MealOptionItem> items;
        public CustomAdapterIngredients(LinearLayoutManager linearLayoutManager, List<MealOptionItem> items){
            this.linearLayoutManager=linearLayoutManager;
            this.items = items;
        }

        /**
         * Fills items2 and leaves items null; getItemCount then counts items2.
         */
        public CustomAdapterIngredients(LinearLayoutManager linearLayoutManager, List<String> items2, Boolean camadaDados){
            this.linearLayoutManager=linearLayoutManager;
            this.items2 = items2;
        }

        @Override
        public ViewHolderIngredients onCreateViewHolder(ViewGroup viewGroup, int i) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(mainActivity);

            View v = inflater.inflate(R.layout.food_plan_item_equivalents, viewGroup, false);
            return new ViewHolderIngredients(v);
        }



        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolderIngredients viewHolder, int position) {


            final MealOptionItem item = items.get(position);

            // Both branches must set the separator because holders are recycled; a holder first
            // bound at position 0 would otherwise keep it hidden at later positions.
            if(position==0){
                viewHolder.viewSeparator.setVisibility(View.GONE);
            }
            else{
                viewHolder.viewSeparator.setVisibility(View.VISIBLE);
            }


            viewHolder.textViewDesc.setText(item.descricao);

            viewHolder.imageViewSeeMore.setVisibility(View.VISIBLE);


            viewHolder.vi.setOnClickListener(new View.OnClickListener() {  // sets listener for onClick events
                @Override
                public void onClick(View v){

                    JSONObject json = new JSONObject();

                    try {

                        json.put("idAlimentos", item.id);
                        json.put("nome", item.descricao);

                        // The JSON string is the result handed back to MainActivity; if a put
                        // throws, closeCurrentFragment is skipped and the fragment stays open.
                        mainActivity.closeCurrentFragment(json.toString(), null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            });

        }


        @Override
        public int getItemCount() {
            if(items!=null) {
                return items.size();
            }
            else{
                return items2.size();
            }
        }


    }

    /**
     * Holds the row root, which is the click target, and the three child views looked up once per
     * holder.
     */
    class ViewHolderIngredients extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;
        View viewSeparator;
        ImageView imageViewSeeMore;

        public ViewHolderIngredients(View v) {
            super(v);

            vi=v;

            textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
            viewSeparator = (View)v.findViewById(R.id.viewSeparator);
            imageViewSeeMore = (ImageView)v.findViewById(R.id.imageViewSeeMore);

        }


    }


}
