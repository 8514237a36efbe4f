/*
 * Binds one goal type's goals into list rows and runs the cancel, delete and edit actions offered
 * on those rows. filter picks which goals from the full list are shown, preferring current goals,
 * then scheduled ones, then any goal with a value, and reports the chosen group label to the
 * owning goals screen. getView reads the row state from the item's value, status and day-count
 * strings. It also attaches tap and action handlers only to rows that can still be changed.
 * cancelGoal and deleteGoals post JSON to the goals API, show a progress dialog while waiting, and
 * ask the goals screen to reload on success.
 */
package com.belvidex.village.goals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewGoalsAdapter extends BaseAdapter {
    /**
     * Full list handed in by the caller; nothing here adds to or removes from it, and filter
     * rebuilds its view from it each time.
     */
    List<VirtualGymGoalsActivity.ListViewItem> items;
    /**
     * Subset actually shown: getCount and getView read only this list, so it must be rebuilt by
     * filter whenever the goal type changes.
     */
    List<VirtualGymGoalsActivity.ListViewItem> itemsFiltered;
    private RelativeLayout ViewItem2;
    private TextView textviewNameOfGoal, textviewValueOfGoal, textviewValueOfGoalNow, textviewEndDate, textviewStartDate,
            textviewCriator, textviewInfoDias, textviewAbv, textviewAbvNow, textviewStatus, textViewCancel, textViewDelete, textViewEdit;
    private ImageView imageViewStatus;
    LayoutInflater inflater;
    private LinearLayout linearLayoutStatus;
    private RelativeLayout linearLayoutDatas;
    Context context;
    /**
     * Goal type currently shown; filter overwrites it and getView uses it for row background,
     * collapse state and whether actions are enabled.
     */
    int fk_idTipoMetas;
    VirtualGymGoalsActivity virtualGymGoalsActivity;
    String getClientGoalsMobile;
    private RelativeLayout relativeLayoutSecondContent;

    /**
     * The Activity is both the inflater source and the stored context, which is what lets the
     * failure handlers cast context back to Activity.
     */
    public CustomListViewGoalsAdapter(Activity _context, List<VirtualGymGoalsActivity.ListViewItem> items, int fk_idTipoMetas, VirtualGymGoalsActivity virtualGymGoalsActivity, String getClientGoalsMobile) {
        this.items = items;
        this.inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = _context;
        this.fk_idTipoMetas = fk_idTipoMetas;
        this.virtualGymGoalsActivity = virtualGymGoalsActivity;
        this.getClientGoalsMobile = getClientGoalsMobile;

        // Builds itemsFiltered before the first getCount call; no notify is needed because nothing
        // can be observing an adapter that is still being constructed.
        filter(fk_idTipoMetas, false);
    }

    /**
     * Fills itemsFiltered in up to three passes and stops widening once one pass finds anything.
     * For example, with type-2 goals whose statuses are "1", "4" and "4", the status-3 pass finds
     * nothing, the status-4 pass keeps both "4" items, and the label becomes the scheduled-goals
     * label. Pass notify as true when the adapter is already attached so the list redraws.
     */
    public void filter(int fk_idTipoMetas, boolean notify) {
        this.fk_idTipoMetas = fk_idTipoMetas;
        itemsFiltered = new ArrayList<>();

        //First, look for current goals (status 3)
        for (VirtualGymGoalsActivity.ListViewItem item : items) {
            // A value of the literal string "null" is treated as no value, so such goals never
            // appear through any of the three passes.
            if (item.fk_idTipoMetas == fk_idTipoMetas && item.fk_idStatusMetas.equals("3") && !item.valor.equals("null")) {
                itemsFiltered.add(item);
            }
        }

        // Stays empty until a pass succeeds; each later label check relies on that to know which
        // pass produced the items.
        String listShower = "";

        if (itemsFiltered.size() == 0) { //Then, look for scheduled goals (status 4)
            for (VirtualGymGoalsActivity.ListViewItem item : items) {
                if (item.fk_idTipoMetas == fk_idTipoMetas && item.fk_idStatusMetas.equals("4") && !item.valor.equals("null")) {
                    itemsFiltered.add(item);
                }
            }
        } else {
            listShower = virtualGymGoalsActivity.getString(R.string.current_goals_label);
        }


        if (itemsFiltered.size() == 0) {//Finally, take any goal of this type that has a value
            for (VirtualGymGoalsActivity.ListViewItem item : items) {
                if (item.fk_idTipoMetas == fk_idTipoMetas && !item.valor.equals("null")) {
                    itemsFiltered.add(item);
                }
            }
        } else if (listShower.equals("")) {
            // Reached only when the status-4 pass found items, because listShower is still empty
            // only if the status-3 pass found none.
            listShower = virtualGymGoalsActivity.getString(R.string.schedule_goals_label);
        }

        // Only the last pass can leave listShower empty with items present, so this labels that
        // fallback group; if nothing matched at all, the label stays empty.
        if (itemsFiltered.size() != 0 && listShower.equals("")) {
            listShower = virtualGymGoalsActivity.getString(R.string.last_goals_label);
        }

        // The label is always pushed to the goals screen, including the empty string when no goal
        // of this type has a value.
        virtualGymGoalsActivity.setTextViewGoalsStatus(listShower);

        // Constructor callers pass false; later callers pass true so attached list views rebind
        // with the new itemsFiltered.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return itemsFiltered.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // position indexes itemsFiltered, not items, so it must stay within getCount.
        final VirtualGymGoalsActivity.ListViewItem item = itemsFiltered.get(position);
        // Rows are recycled, so everything below resets each view's text, visibility and listeners
        // rather than assuming a fresh layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_goals, null);
        }

        RelativeLayout relativeLayoutBackground = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutBackground);

        // Only types 1 and 2 set a background; any other type keeps whatever background the
        // inflated or recycled row already has.
        if (fk_idTipoMetas == 1)
            relativeLayoutBackground.setBackgroundResource(R.drawable.white_rounded);
        else if (fk_idTipoMetas == 2)
            relativeLayoutBackground.setBackgroundResource(R.drawable.grey_rounded_3);

        SimpleDateFormat simpleDateFormatOther = new SimpleDateFormat("dd-MM-yyyy");

        try {
            Date dataCriacao_ = simpleDateFormatOther.parse(item.dataCriacao);

            String dataCriacao = simpleDateFormatOther.format(dataCriacao_);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        imageViewStatus = (ImageView) convertView.findViewById(R.id.imageViewStatus);

        textviewNameOfGoal = (TextView) convertView.findViewById(R.id.textviewNameOfGoal);
        textviewValueOfGoal = (TextView) convertView.findViewById(R.id.textviewValueOfGoal);
        textviewValueOfGoalNow = (TextView) convertView.findViewById(R.id.textviewValueOfGoalNow);
        textviewStatus = (TextView) convertView.findViewById(R.id.textviewStatus);
        textviewStartDate = (TextView) convertView.findViewById(R.id.textviewStartDate);
        textviewEndDate = (TextView) convertView.findViewById(R.id.textviewEndDate);
        textviewCriator = (TextView) convertView.findViewById(R.id.textviewCriator);
        textviewInfoDias = (TextView) convertView.findViewById(R.id.textviewInfoDias);
        ViewItem2 = (RelativeLayout) convertView.findViewById(R.id.ViewItem2);
        textviewAbv = (TextView) convertView.findViewById(R.id.textviewAbv);
        textviewAbvNow = (TextView) convertView.findViewById(R.id.textviewAbvNow);
        linearLayoutStatus = (LinearLayout) convertView.findViewById(R.id.linearLayoutStatus);
        linearLayoutDatas = (RelativeLayout) convertView.findViewById(R.id.linearLayoutDatas);
        relativeLayoutSecondContent = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutSecondContent);

        // The info text is re-anchored to the end of the end-date view on every bind, so recycled
        // rows always get the same placement.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textviewInfoDias.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_START);
        layoutParams.removeRule(RelativeLayout.BELOW);
        layoutParams.addRule(RelativeLayout.END_OF, R.id.textviewEndDate);

        // Restores the parts the no-value branch hides, since a recycled view may have last shown
        // a goal without a value.
        ViewItem2.setVisibility(View.VISIBLE);
        linearLayoutStatus.setVisibility(View.VISIBLE);
        linearLayoutDatas.setVisibility(View.VISIBLE);
        textviewCriator.setGravity(Gravity.CENTER_VERTICAL);

        // A goal with a value shows target, current value, status and dates. One without a value
        // shows only its name and a fixed message.
        if(!item.valor.equals("null")) {
            // With the abbreviation "unid" the unit labels are hidden and numbers appear bare; any
            // other abbreviation is shown next to both target and current values.
            if (item.abreviatura.equals("unid")) {
                textviewValueOfGoal.setText(item.valor);
                textviewAbv.setVisibility(View.GONE);

                // A missing current value, again the string "null", is shown as "-".
                if (!item.valorAtualCliente.equals("null"))
                    textviewValueOfGoalNow.setText(item.valorAtualCliente);
                else
                    textviewValueOfGoalNow.setText("-");

                textviewAbvNow.setVisibility(View.GONE);
            } else {
                textviewValueOfGoal.setText(item.valor);

                textviewAbv.setVisibility(View.VISIBLE);
                textviewAbv.setText(item.abreviatura);

                if (!item.valorAtualCliente.equals("null"))
                    textviewValueOfGoalNow.setText(item.valorAtualCliente);
                else
                    textviewValueOfGoalNow.setText("-");

                textviewAbvNow.setVisibility(View.VISIBLE);
                textviewAbvNow.setText(item.abreviatura);
            }

            textviewNameOfGoal.setText(item.nomeMeta);
            textviewStatus.setText(item.status);
            textviewStartDate.setText(item.dataInicio);
            textviewEndDate.setText(item.dataLimite);
        } else {
            textviewNameOfGoal.setText(item.nomeMeta);
            ViewItem2.setVisibility(View.GONE);
            linearLayoutStatus.setVisibility(View.GONE);
            linearLayoutDatas.setVisibility(View.GONE);

            textviewCriator.setGravity(Gravity.BOTTOM);
            textviewCriator.setVisibility(View.VISIBLE);
            textviewCriator.setText(R.string.goals_1);
        }

        // Clears text left by the previous item in a recycled view; the status branches below may
        // or may not set new text.
        textviewInfoDias.setText("");

        // fk_idStatusMetas must be "null" or a decimal integer string; any other text makes
        // Integer.parseInt throw out of getView.
        if (!item.fk_idStatusMetas.equals("null")) {
            imageViewStatus.setVisibility(View.VISIBLE);

            //Goal Finished
            if (Integer.parseInt(item.fk_idStatusMetas) == 1) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_green);
                // Absolute value of the days count, so both "-3" and "3" display as 3, formatted
                // together with the completion date.
                int valorDisplay = Integer.parseInt(item.diffDaysFinishGoal) < 0 ? Integer.parseInt(item.diffDaysFinishGoal) * -1 : Integer.parseInt(item.diffDaysFinishGoal);

                textviewCriator.setText(String.format(context.getString(R.string.goals_2), valorDisplay, item.dataConclusao));
                textviewCriator.setVisibility(View.VISIBLE);
            }
            //Goal Failed
            else if (Integer.parseInt(item.fk_idStatusMetas) == 2) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_red);
                textviewInfoDias.setText(context.getString(R.string.goals_3));

                textviewCriator.setVisibility(View.GONE);
            }
            //Goal Current
            else if (Integer.parseInt(item.fk_idStatusMetas) == 3) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_yellow);

                textviewCriator.setVisibility(View.VISIBLE);

                if (item.criterioComparacaoSimbolo.equals(">="))
                    textviewCriator.setText(R.string.goals_4);
                else if (item.criterioComparacaoSimbolo.equals("<="))
                    textviewCriator.setText(R.string.goals_5);
                else
                    textviewCriator.setText(R.string.goals_5);

                // A "null" day count leaves the info text empty for a current goal.
                if (!item.diffDays.equals("null")) {

                    int diffDays = Integer.parseInt(item.diffDays);

                    // The five branches cover every integer. For example, diffDays of -5 falls
                    // into the less-than-minus-one case, is shown as 5 through goals_9, and hides
                    // the criterion text.
                    if (diffDays == 0) {
                        textviewInfoDias.setText(R.string.goals_6);

                        textviewCriator.setVisibility(View.VISIBLE);
                    }
                    else if (diffDays == -1) {
                        textviewInfoDias.setText(R.string.goals_7);

                        textviewCriator.setVisibility(View.VISIBLE);
                    }
                    else if (diffDays == 1) {
                        textviewInfoDias.setText(R.string.goals_8);

                        textviewCriator.setVisibility(View.VISIBLE);
                    }
                    else if (diffDays < -1) {
                        textviewInfoDias.setText(String.format(context.getString(R.string.goals_9), diffDays * -1));

                        textviewCriator.setVisibility(View.GONE);
                    }
                    else if (diffDays > 1) {
                        textviewInfoDias.setText(String.format(context.getString(R.string.goals_10), diffDays));

                        textviewCriator.setVisibility(View.VISIBLE);
                    }
                }


            }
            //Goal Scheduled
            else if (Integer.parseInt(item.fk_idStatusMetas) == 4) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_blue);
                textviewCriator.setVisibility(View.GONE);

                // Only counts of 1 or more produce text; 0, negative or "null" values leave the
                // scheduled row's info text empty.
                if (!item.diffDaysInitGoal.equals("null")) {

                    int diffDaysInitGoal = Integer.parseInt(item.diffDaysInitGoal);

                    if (diffDaysInitGoal == 1) {
                        textviewInfoDias.setText(R.string.goals_11);
                    }else if(diffDaysInitGoal > 1){
                        textviewInfoDias.setText(String.format(context.getString(R.string.goals_12), diffDaysInitGoal));
                    }
                }
            }
            else if(Integer.parseInt(item.fk_idStatusMetas) == 5){
                // Status 5 uses the same grey icon and message as a goal whose status is "null".
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_gray);
                textviewCriator.setVisibility(View.GONE);
                textviewInfoDias.setText(R.string.goals_13);
            }
            else {
                // INVISIBLE rather than GONE, so the icon keeps its space and the row layout does
                // not shift for unknown status numbers.
                imageViewStatus.setVisibility(View.INVISIBLE);
            }

        } else {
            imageViewStatus.setBackgroundResource(R.drawable.circle_goal_gray);
            textviewCriator.setVisibility(View.GONE);
            textviewInfoDias.setText(R.string.goals_13);
        }

        // Wraps whatever the status branch produced, for example X becomes (X); because of the
        // reset above this happens once per bind.
        if (!textviewInfoDias.getText().toString().equals("")) {
            textviewInfoDias.setText("(" + textviewInfoDias.getText().toString() + ")");
        }

        textviewCriator.setVisibility(View.GONE);

        // Type-1 rows, rows without a value and rows the user has marked colapsed are kept folded;
        // all others are kept open.
        if (fk_idTipoMetas == 1 || item.valor.equals("null") || item.colapsed == true) {
            // Collapse or expand is called only when the current visibility differs from the
            // wanted one, so rebinding a row already in the right state leaves it alone.
            if (relativeLayoutSecondContent.getVisibility() == View.VISIBLE) {
                LayoutUtilities.collapse(relativeLayoutSecondContent);
            }
        } else {
            if (relativeLayoutSecondContent.getVisibility() == View.GONE) {
                LayoutUtilities.expand(relativeLayoutSecondContent);
            }
        }

        textViewCancel = (TextView) convertView.findViewById(R.id.textViewCancel);
        textViewDelete = (TextView) convertView.findViewById(R.id.textViewDelete);
        textViewEdit = (TextView) convertView.findViewById(R.id.textViewEdit);

        // Only type-2 rows with a value and status "3" or "4" get tap and action handlers. Other
        // rows clear the row click listener and the cancel, delete and edit listeners, so a
        // recycled view keeps no handlers from the item it showed before.
        if (fk_idTipoMetas != 2 || item.valor.equals("null") || (!item.fk_idStatusMetas.equals("3") && !item.fk_idStatusMetas.equals("4"))) {
            convertView.setOnClickListener(null);
            textViewCancel.setOnClickListener(null);
            textViewDelete.setOnClickListener(null);
            textViewEdit.setOnClickListener(null);

        } else {
            // Tapping flips the item's own colapsed flag. notifyDataSetChanged then rebinds, and
            // the check above folds or opens the second content area to match.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.colapsed = !item.colapsed;
                    notifyDataSetChanged();
                }
            });

            textViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = context.getString(R.string.cancel_goal_label);
                    String message = context.getString(R.string.cancel_goal_message);
                    String confirm = virtualGymGoalsActivity.getString(R.string.reservation_fragment_7);

                    // Built with the fragment's activity; the same dialog instance is captured by
                    // both button listeners so each can hide it.
                    final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message);

                    // Three parallel lists where index 0 is the confirm button and index 1 the
                    // dismiss button; labels, backgrounds and listeners must stay the same length
                    // and in the same order.
                    ArrayList<String> arrayList = new ArrayList<>();
                    ArrayList<Integer> colors = new ArrayList<>();
                    ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                    arrayList.add(confirm);
                    colors.add(R.drawable.solid_button_background_black);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The goal is cancelled by its idMetasClientes before the dialog is
                            // hidden; the result is reported later by cancelGoal's own dialogs.
                            cancelGoal(item.idMetasClientes);
                            dialog.hideDialog();
                        }
                    });

                    arrayList.add(virtualGymGoalsActivity.getString(R.string.cancel));
                    colors.add(R.drawable.solid_button_background_red);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.hideDialog();
                        }
                    });

                    dialog._construct(
                            virtualGymGoalsActivity.getActivity(),
                            title,
                            message,
                            null,
                            null,
                            null,
                            null,
                            0,
                            arrayList,
                            colors,
                            listeners
                    );

                    dialog.showDialog();
                }
            });

            // Built once per bind and captured by the delete listener, so a tap deletes exactly
            // this row's goal even though deleteGoals accepts several ids.
            final ArrayList<Integer> ids = new ArrayList<>();
            ids.add(item.idMetasClientes);

            textViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = context.getString(R.string.delete_goal_label);
                    String message = context.getString(R.string.delete_goal_message);
                    String confirm = virtualGymGoalsActivity.getString(R.string.reservation_fragment_7);

                    final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message);

                    ArrayList<String> arrayList = new ArrayList<>();
                    ArrayList<Integer> colors = new ArrayList<>();
                    ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                    arrayList.add(confirm);
                    colors.add(R.drawable.solid_button_background_black);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends the single-id list built during this bind; success or failure
                            // is reported by deleteGoals itself.
                            deleteGoals(ids);
                            dialog.hideDialog();
                        }
                    });

                    arrayList.add(virtualGymGoalsActivity.getString(R.string.cancel));
                    colors.add(R.drawable.solid_button_background_red);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.hideDialog();
                        }
                    });

                    dialog._construct(
                            virtualGymGoalsActivity.getActivity(),
                            title,
                            message,
                            null,
                            null,
                            null,
                            null,
                            0,
                            arrayList,
                            colors,
                            listeners
                    );

                    dialog.showDialog();
                }
            });

            textViewEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the insert-goal screen in edit mode, passing the goal's current fields
                    // as arguments so the form can be pre-filled.
                    Fragment fragment = new VirtualGymInsertGoalActivity();

                    Bundle bundle = new Bundle();

                    bundle.putString("getClientGoalsMobile", getClientGoalsMobile);
                    bundle.putString("dataInicio", item.dataInicio);
                    bundle.putString("dataLimite", item.dataLimite);
                    bundle.putInt("fk_idCriterioComparacao", item.fk_idCriterioComparacao);
                    // idMeta is held as a string and parsed here, so it must be numeric or the tap
                    // throws.
                    bundle.putInt("fk_idMetas", Integer.parseInt(item.idMeta));
                    bundle.putInt("fk_idPeriodicidade", item.fk_idPeriodicidade);
                    bundle.putInt("fk_idUnidadeMetas", item.fk_idUnidadeMetas);
                    bundle.putString("valorMeta", item.valor);
                    bundle.putInt("idMetasClientes", item.idMetasClientes);
                    bundle.putBoolean("edit", true);

                    fragment.setArguments(bundle);

                    ((MainActivity) virtualGymGoalsActivity.getActivity()).changeFragment(
                            context.getString(R.string.insert_goal_2),
                            false,
                            fragment
                    );
                }
            });
        }

        return convertView;
    }

    /**
     * Posts {"idMetasClientes": id} to the cancel endpoint. A JSON build error returns before any
     * progress dialog is shown, so nothing is left to hide. On a reply with success 1 the goals
     * screen reloads its goals; every outcome ends in a dialog and a hidden progress dialog.
     */
    public void cancelGoal(int idMetasClientes) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("idMetasClientes", idMetasClientes);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Shown before the request starts; both the success handler and the failure handler hide
        // it, so every reply closes it.
        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);

        // The JSON text is sent as the request entity encoded in UTF-8.
        StringEntity entity = new StringEntity(jsonBody.toString(), "UTF-8");

        RestClient.postJson(context, Constants.BASE_URL, "apiGoals.php?method=cancelGoalByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String strResponse = "";

                try {
                    // Decodes the reply as UTF-8; if decoding fails the string stays empty, and
                    // parsing it below throws into the generic no-communication dialog.
                    strResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(strResponse);

                    // successCancelGoal must be present and numeric; a missing key or non-numeric
                    // text throws, which shows the no-communication dialog instead of the server
                    // message.
                    int success = Integer.parseInt(json.getString("successCancelGoal"));
                    // The title defaults to an empty string when the reply has none.
                    String title = json.has("title") ? json.getString("title") : "";
                    String message = "";

                    // On success the goals screen reloads before the dialog is built. In both
                    // cases the server message is used if present, otherwise a local success or
                    // failure string.
                    if (success == 1) {
                        customProgres.hideProgress();

                        virtualGymGoalsActivity.loadLastGoals();

                        message = json.has("message") ? json.getString("message") : context.getString(R.string.goals_activity_15);
                    } else {
                        message = json.has("message") ? json.getString("message") : context.getString(R.string.goals_activity_16);
                    }

                    new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message)
                            .setNegativeLabel(
                                    context.getString(R.string.settings_fragment_4),
                                    null
                            )
                            .showDialog();

                } catch (Exception e) {
                    // Any parse or lookup error lands here, including a missing success key, and
                    // still shows a dialog so the user sees an outcome.
                    e.printStackTrace();

                    new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), "", context.getString(R.string.no_comunication_message))
                            .setNegativeLabel(
                                    context.getString(R.string.settings_fragment_4),
                                    null
                            )
                            .showDialog();
                }

                // Runs after either the success or the error dialog, so the progress dialog closes
                // on every parsed or unparsed reply.
                customProgres.hideProgress();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The cast holds because the constructor only accepts an Activity for context.
                new LayoutUtilities.CustomDialog((Activity) context, "", context.getString(R.string.no_comunication_message))
                        .setNegativeLabel(
                                context.getString(R.string.settings_fragment_4),
                                null
                        )
                        .showDialog();

                customProgres.hideProgress();
            }
        });
    }

    /**
     * Same request flow as cancelGoal, but sends every id as a JSON array under
     * idMetasClientesToCancel; an empty list sends an empty array.
     */
    public void deleteGoals(ArrayList<Integer> idMetasClientesToCancel) {
        JSONObject jsonBody = new JSONObject();

        try {
            JSONArray idsMetasClientes = new JSONArray();

            // Ids are copied into the array in list order.
            for (int id : idMetasClientesToCancel)
                idsMetasClientes.put(id);

            jsonBody.put("idMetasClientesToCancel", idsMetasClientes);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // Shown before the request starts and hidden in both response handlers below, matching
        // cancelGoal.
        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);

        StringEntity entity = new StringEntity(jsonBody.toString(), "UTF-8");

        // Posts the id array to the delete endpoint; the reply is handled the same way as in
        // cancelGoal.
        RestClient.postJson(context, Constants.BASE_URL, "apiGoals.php?method=deleteGoalByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String strResponse = "";

                try {
                    strResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(strResponse);

                    // successDeleteGoals must be present and numeric; otherwise the catch below
                    // shows the no-communication dialog.
                    int success = Integer.parseInt(json.getString("successDeleteGoals"));
                    String title = json.has("title") ? json.getString("title") : "";
                    String message = "";

                    // Only success 1 reloads the goals screen; any other number shows the server
                    // message or the local failure string.
                    if (success == 1) {
                        customProgres.hideProgress();

                        virtualGymGoalsActivity.loadLastGoals();

                        message = json.has("message") ? json.getString("message") : context.getString(R.string.goals_activity_15);
                    } else {
                        message = json.has("message") ? json.getString("message") : context.getString(R.string.goals_activity_16);
                    }

                    new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message)
                            .setNegativeLabel(
                                    context.getString(R.string.settings_fragment_4),
                                    null
                            )
                            .showDialog();

                } catch (Exception e) {
                    // Any exception from parsing the reply shows the generic no-communication
                    // dialog, and the progress dialog is still hidden afterwards.
                    e.printStackTrace();

                    new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), "", context.getString(R.string.no_comunication_message))
                            .setNegativeLabel(
                                    context.getString(R.string.settings_fragment_4),
                                    null
                            )
                            .showDialog();
                }

                customProgres.hideProgress();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The transport failure shows the same no-communication dialog as a bad reply and
                // then hides the progress dialog, so the user always gets a result.
                new LayoutUtilities.CustomDialog((Activity) context, "", context.getString(R.string.no_comunication_message))
                        .setNegativeLabel(
                                context.getString(R.string.settings_fragment_4),
                                null
                        )
                        .showDialog();

                customProgres.hideProgress();
            }
        });
    }
}
