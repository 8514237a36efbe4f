/*
 * Lists the existing reservations that overlap a chosen start time and duration, and lets the
 * member send a new suggestion or change or withdraw one already made. Fragment arguments set the
 * starting window, while the reservation lists and duration options are read from static state on
 * VirtualGymCheckPtAvailability, which configDataSet merges. Each change of time or duration runs
 * updateTime to relabel the window and then filterReserves to rebuild the overlapping subset that
 * CustomAdapter shows. Reserve, edit and cancel post JSON through RestClient with a progress
 * dialog shown while waiting, and on success either close the fragment or show the server's
 * message.
 */
package com.belvidex.village.ptavailability;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on an existing suggestion when the arguments carry a nonzero idReservation, and on a new
 * one otherwise; that choice decides which of the reserve, cancel and edit buttons are visible.
 */
public class VirtualGymListOfSugestionsActivity extends Fragment {
    TextView textViewDataSugestoes, textViewDuration, textViewTime, textViewTime2, textViewClientesEmEspera;
    ImageView imageViewChangePeriod;
    RelativeLayout relativeLayoutTime;
    LinearLayout linearLayoutHeader;
    ListView listViewPTReservations;
    Button buttonReserve, buttonCancelReserve, buttonEditReserve;

    /**
     * dataInicio holds the selected start in the database pattern yyyy-MM-dd HH:mm:ss and is
     * changed by the time picker; dataInicioOriginal keeps the start as received so updateTime can
     * tell whether the user has changed it.
     */
    String dataInicio, dataInicioOriginal, tiposHorario;
    int duracao, idDuration, fk_idTipoTarefa, fk_idGinasio, fk_numSocio, fk_numFuncionario, freq;
    /**
     * idReservation stays 0 for a new suggestion; fk_idStatusSugestaoTarefa stays null unless an
     * idReservation argument was given, and updateState does nothing while either is unset.
     */
    Integer idReservation = 0, fk_idTarefas = null, fk_idStatusSugestaoTarefa = null;
    boolean canReserve = true;

    SharedPreferences prefs;
    SimpleDateFormat simpleDateFormatDisplay, simpleDateFormatDisplayHour, simpleDateFormatDisplayHour2, simpleDateFormatDisplayDay, simpleDateFormatDisplayDay2,
            simpleDateFormatDataBase, simpleDateFormatDisplayRegist;

    /**
     * reservations is the merged list of all three groups; reservationsFiltered is the overlapping
     * subset that backs the adapter and is cleared and refilled in place, so the adapter keeps the
     * same list object.
     */
    List<Reservation> reservations, reservationsFiltered;
    CustomAdapter customAdapter;
    /**
     * Positions in VirtualGymCheckPtAvailability.durations; the original index is kept so
     * updateTime can detect a changed duration.
     */
    int currentDurationIndex = 0, durationIndexOriginal = 0;
    private LayoutUtilities.CustomProgressDialog customProgres;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and prefs must be set up by importAssets before the arguments and prefs are read
        // below, and configDataSet must fill reservations before configLayout filters them.
        View rootView = inflater.inflate(R.layout.list_pt_reservations, container, false);

        importAssets(rootView);

        Bundle args = getArguments();
        if (args != null) {
            dataInicio = args.getString("dataInicio");
            dataInicioOriginal = args.getString("dataInicio");
            // fk_numFuncionario and freq arrive as strings and must be numeric, since
            // Integer.parseInt throws NumberFormatException otherwise.
            fk_numFuncionario = Integer.parseInt(args.getString("fk_numFuncionario"));
            duracao = args.getInt("duracao");
            idDuration = args.getInt("idDuration");
            fk_idTipoTarefa = args.getInt("fk_idTipoTarefa");
            fk_idGinasio = args.getInt("fk_idGinasio");
            tiposHorario = args.getString("tiposHorario");
            freq = Integer.parseInt(args.getString("freq"));
            // The status is read only when a reservation id is present, so a new suggestion leaves
            // fk_idStatusSugestaoTarefa null.
            if (args.containsKey("idReservation")) {
                idReservation = args.getInt("idReservation");
                fk_idStatusSugestaoTarefa = args.getInt("fk_idStatusSugestaoTarefa");
            }
            if (args.containsKey("fk_idTarefas"))
                fk_idTarefas = args.getInt("fk_idTarefas");
        }

        // A missing numSocio preference gives member number 0.
        fk_numSocio = Integer.parseInt(prefs.getString("numSocio", "0"));
        configDataSet();
        configLayout();
        configButtons();

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        return rootView;
    }

    private void importAssets(View rootView) {
        textViewDataSugestoes = rootView.findViewById(R.id.textViewDataSugestoes);
        textViewDuration = rootView.findViewById(R.id.textViewDuration);
        textViewTime = rootView.findViewById(R.id.textViewTime);
        textViewTime2 = rootView.findViewById(R.id.textViewTime2);
        textViewClientesEmEspera = rootView.findViewById(R.id.textViewClientesEmEspera);
        imageViewChangePeriod = rootView.findViewById(R.id.imageViewChangePeriod);
        relativeLayoutTime = rootView.findViewById(R.id.relativeLayoutTime);
        linearLayoutHeader = rootView.findViewById(R.id.linearLayoutHeader);
        listViewPTReservations = rootView.findViewById(R.id.listViewPTReservations);
        buttonReserve = rootView.findViewById(R.id.buttonReserve);
        buttonCancelReserve = rootView.findViewById(R.id.buttonCancelReserve);
        buttonEditReserve = rootView.findViewById(R.id.buttonEditReserve);

        // The same preferences file supplies the language, member number and access token used
        // elsewhere in this fragment.
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // Locale from the chosen language, e.g. "pt_PT"
        Locale locale;
        String[] langSelected = prefs.getString("choosenLang", "pt_PT").split("_");
        if (langSelected.length == 2)
            locale = new Locale(langSelected[0], langSelected[1]);
        else
            locale = new Locale(langSelected[0]);

        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm", locale);
        simpleDateFormatDisplayHour = new SimpleDateFormat("HH:mm", locale);
        simpleDateFormatDisplayHour2 = new SimpleDateFormat("HH'h'mm", locale);
        simpleDateFormatDisplayDay = new SimpleDateFormat("EEEE dd-MM-yyyy", locale);
        simpleDateFormatDisplayDay2 = new SimpleDateFormat("EEEE, dd/MM", locale);
        // The only pattern used to parse and write dataInicio; reserve, updateState and
        // showDateTimePicker split its output on the space, the dashes and the colons.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        simpleDateFormatDisplayRegist = new SimpleDateFormat("dd-MM-yyyy 'às' HH:mm", locale);

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
    }

    private void configDataSet() {
        reservations = new ArrayList<>();
        // Collections.sort reorders the shared static lists in place; the merged list keeps
        // accepted, then pending, then rejected reservations, each group ordered by
        // Reservation.orderByRegist.
        Collections.sort(VirtualGymCheckPtAvailability.acceptedReservations, Reservation.orderByRegist);
        reservations.addAll(VirtualGymCheckPtAvailability.acceptedReservations);
        Collections.sort(VirtualGymCheckPtAvailability.pendingReservations, Reservation.orderByRegist);
        reservations.addAll(VirtualGymCheckPtAvailability.pendingReservations);
        Collections.sort(VirtualGymCheckPtAvailability.rejectedReservations, Reservation.orderByRegist);
        reservations.addAll(VirtualGymCheckPtAvailability.rejectedReservations);

        // Finds the position of the filter whose idFiltro matches idDuration; if none matches,
        // both indices stay 0 and the duration label is left unset.
        int count = 0;
        for (VirtualGymCheckPtAvailability.Filter f : VirtualGymCheckPtAvailability.durations)
            if (f.idFiltro == idDuration) {
                textViewDuration.setText(f.descInt + "'");
                currentDurationIndex = count;
                durationIndexOriginal = count;
                break;
            } else
                count++;
    }

    private void configLayout() {
        try {
            // A start that does not fit the database pattern makes updateTime throw, and the
            // labels are then left as they were.
            updateTime();
        } catch (ParseException e) {
        }

        // An existing suggestion starts with cancel shown and reserve hidden; updateTime may
        // already have swapped cancel for edit.
        if (idReservation != 0) {
            buttonReserve.setVisibility(View.GONE);
            buttonCancelReserve.setVisibility(View.VISIBLE);
        } else {
            buttonReserve.setVisibility(View.VISIBLE);
            buttonCancelReserve.setVisibility(View.GONE);
        }

        filterReserves();
    }

    private void filterReserves() {
        // On the first call the list and adapter are created; later calls refill the same list and
        // only notify the adapter.
        boolean instantiate = false;
        if (reservationsFiltered == null) {
            reservationsFiltered = new ArrayList<>();
            instantiate = true;
        } else
            reservationsFiltered.clear();

        Date dateStart = null;
        try {
            dateStart = simpleDateFormatDataBase.parse(dataInicio);
        } catch (ParseException e) {
        }

        Calendar calStart = Calendar.getInstance();
        calStart.setTime(dateStart);
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(dateStart);
        // The window ends duracao minutes after the start, e.g. 10:00 with 45 minutes ends at
        // 10:45.
        calEnd.add(Calendar.MINUTE, duracao);

        canReserve = true;
        for (Reservation r : reservations) {
            Calendar calStart2 = r.start;
            Calendar calEnd2 = r.end;

            // An existing reservation conflicts when its start or its end falls strictly inside
            // the selected window, or when its start or its end coincides exactly with the
            // window's, or when it fully encloses the window. With a start at 10:00 and 60
            // minutes, one running 09:30–10:30 is listed through its end, and one running
            // 09:00–11:00 is listed because it encloses the window.
            boolean resA = calStart2.getTime().after(calStart.getTime()) && calStart2.getTime().before(calEnd.getTime());
            // Touching does not count: with a window of 10:00 to 11:00, a reservation of 11:00 to
            // 12:00 fails every test below because its start is not before the window's end.
            boolean resB = calEnd2.getTime().after(calStart.getTime()) && calEnd2.getTime().before(calEnd.getTime());
            boolean resC = calStart2.getTime().equals(calStart.getTime());
            boolean resD = calEnd2.getTime().equals(calEnd.getTime());
            boolean resE = calStart2.getTime().before(calStart.getTime()) && calEnd2.getTime().after(calEnd.getTime());

            if (resA || resB || resC || resD || resE) {
                reservationsFiltered.add(r);
                // Any overlapping reservation in state 1 clears canReserve for this window.
                if (r.state == 1)
                    canReserve = false;
            }
        }

        // Counts overlapping reservations in state 2 and shows that count through the
        // pt_pre_reserves_4 format string.
        int plsWait = 0;
        for (Reservation r : reservationsFiltered) {
            if (r.state == 2)
                plsWait++;
        }
        textViewClientesEmEspera.setText(String.format(getString(R.string.pt_pre_reserves_4), plsWait));

        if (instantiate) {
            customAdapter = new CustomAdapter();
            listViewPTReservations.setAdapter(customAdapter);
        } else
            customAdapter.notifyDataSetChanged();
    }

    private void configButtons() {
        imageViewChangePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the next duration and wraps to the first after the last, e.g. with
                // three entries index 2 goes to 0.
                currentDurationIndex++;
                if (currentDurationIndex > VirtualGymCheckPtAvailability.durations.size() - 1)
                    currentDurationIndex = 0;
                textViewDuration.setText(VirtualGymCheckPtAvailability.durations.get(currentDurationIndex).descInt + getString(R.string.pt_pre_reserves_7));
                // duracao and idDuration must both follow the new index, since reserve and
                // updateState send them.
                duracao = VirtualGymCheckPtAvailability.durations.get(currentDurationIndex).descInt;
                idDuration = VirtualGymCheckPtAvailability.durations.get(currentDurationIndex).idFiltro;

                // The window is relabelled before filtering so the shown times and the listed
                // overlaps match the new duration.
                try {
                    updateTime();
                } catch (ParseException e) {
                }

                filterReserves();
            }
        });
        relativeLayoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        buttonReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog shown here is hidden by toggleButton(true) in reserve's
                // success or failure handler.
                toggleButton(false);
                reserve();
            }
        });

        buttonCancelReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = getString(R.string.delete_sugestion_label);
                // The confirmation text is built from the start and end times now shown in the two
                // time labels.
                String content = String.format(getString(R.string.check_pt_avail_12), textViewTime.getText().toString(), textViewTime2.getText().toString());
                String label1 = getString(R.string.delete_sugestion_label);

                LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(getActivity(), title, content);
                ArrayList<String> positiveLabels = new ArrayList<>();
                ArrayList<Integer> positiveColor = new ArrayList<>();
                ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();

                // Primeiro Botão
                positiveLabels.add(label1);
                positiveColor.add(R.drawable.solid_button_background_black);
                onClickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing false asks updateState to send only the switched status, not new
                        // date or duration values.
                        toggleButton(false);
                        updateState(false);
                        dialog.hideDialog();
                    }
                });

                // Segundo Botão
                positiveLabels.add(getString(R.string.cancel));
                positiveColor.add(R.drawable.solid_button_background_red);
                onClickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                });

                // The first dialog button confirms the withdrawal and the second only closes the
                // dialog; both lists are matched by position.
                dialog._construct(getActivity(),
                        title,
                        content,
                        null,
                        null,
                        null,
                        null,
                        0, positiveLabels, positiveColor, onClickListeners);

                dialog.showDialog();
            }
        });

        buttonEditReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButton(false);
                // Passing true sends the current status together with the edited date, time and
                // duration.
                updateState(true);
            }
        });
    }

    public void reserve() {
        // Form parameter
        JSONObject jsonParams = new JSONObject();
        try {
            // The date goes out as the part before the space and the time as the part after it,
            // still with seconds.
            jsonParams.put("data_tarefa", dataInicio.split(" ")[0]);
            jsonParams.put("hora_tarefa", dataInicio.split(" ")[1]);
            jsonParams.put("duracao", duracao);
            jsonParams.put("fk_idRelacaoTipoTarefaDuracao", idDuration);
            jsonParams.put("fk_numFuncionario", fk_numFuncionario);
            jsonParams.put("fk_numSocio", fk_numSocio);
            jsonParams.put("fk_idTipoTarefa", fk_idTipoTarefa);
            jsonParams.put("fk_idGinasio", fk_idGinasio);
            jsonParams.put("tiposHorario", tiposHorario);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringEntity entityParams = new StringEntity(jsonParams.toString(), "UTF-8");

        // Authorization param
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The token is read fresh on each request; when none is stored the literal default string
        // is used.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=addClientTaskSugestion", entityParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A success flag of 1 with an empty message closes the fragment at once; with
                    // a message it shows a dialog that closes the fragment when dismissed; any
                    // other flag shows the message and stays open.
                    if (Integer.parseInt(jsonObject.getString("successAddClientTaskSugestion")) == 1) {
                        if (jsonObject.getString("message").equals(""))
                            ((MainActivity) getActivity()).closeCurrentFragment("{}", null);
                        else
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"), true);
                    } else
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"), false);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                }

                // Runs after every success path, including the one that has already closed the
                // fragment, so the progress dialog is always hidden.
                toggleButton(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                toggleButton(true);
            }
        });
    }

    private void updateState(Boolean updateFields) {
        // Without an existing suggestion and its status there is nothing to change, so no request
        // is sent.
        if (idReservation == 0 || fk_idStatusSugestaoTarefa == null) {
            return;
        }

        // Form parameter
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("idSugestion", idReservation);

            // For an edit the current status is resent unchanged with the new date, time and
            // duration.
            if (updateFields) {
                jsonParams.put("fk_idStatusSugestaoTarefa", fk_idStatusSugestaoTarefa);
                jsonParams.put("data_tarefa", dataInicio.split(" ")[0]);
                jsonParams.put("hora_tarefa", dataInicio.split(" ")[1]);
                jsonParams.put("duracao", duracao);
            } else {
                // Toggle the state between 2 and 4
                if (fk_idStatusSugestaoTarefa == 2)
                    jsonParams.put("fk_idStatusSugestaoTarefa", 4);
                else if (fk_idStatusSugestaoTarefa == 4)
                    jsonParams.put("fk_idStatusSugestaoTarefa", 2);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entityParams = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=changeSugestionState", entityParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Same response handling as reserve, keyed on successChangeSugestionState
                    // instead.
                    if (Integer.parseInt(jsonObject.getString("successChangeSugestionState")) == 1) {
                        if (jsonObject.getString("message").equals(""))
                            ((MainActivity) getActivity()).closeCurrentFragment("{}", null);
                        else
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"), true);
                    } else
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"), false);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                }

                toggleButton(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                toggleButton(true);
            }
        });
    }

    public void showDateTimePicker() {
        final View dialogView = View.inflate(getActivity(), R.layout.time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        // Year, month and day come from the date part of dataInicio; the month there is 1 to 12.
        final int year = Integer.parseInt(dataInicio.split(" ")[0].split("-")[0]);
        final int month = Integer.parseInt(dataInicio.split(" ")[0].split("-")[1]);
        final int day = Integer.parseInt(dataInicio.split(" ")[0].split("-")[2]);

        final TimePicker tpiker = dialogView.findViewById(R.id.time_picker);

        // setHour and setMinute exist only from API 23, so on older devices the picker opens at
        // its own default time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tpiker.setHour(Integer.parseInt(dataInicio.split(" ")[1].split(":")[0]));
            tpiker.setMinute(Integer.parseInt(dataInicio.split(" ")[1].split(":")[1]));
        }
        tpiker.setIs24HourView(true);

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePicker tpk = dialogView.findViewById(R.id.time_picker);

                // The month is shifted to the zero-based value GregorianCalendar expects, and this
                // constructor sets seconds to 0, so picking 14:30 yields a start ending in
                // 14:30:00.
                Calendar calendar = new GregorianCalendar(year, month - 1, day,
                        tpk.getCurrentHour(), tpk.getCurrentMinute());
                // Formatting in the calendar's own time zone writes back the same wall-clock time
                // that was picked.
                simpleDateFormatDataBase.setTimeZone(calendar.getTimeZone());
                dataInicio = simpleDateFormatDataBase.format(calendar.getTime());

                try {
                    updateTime();
                } catch (ParseException e) {
                }

                // The date never changes here, only the hour and minute, and the overlap list is
                // rebuilt for the new window.
                filterReserves();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    private void showAlertDialogMessage(String title, String message, Boolean closeActivity) {
        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(getActivity(), title, message);
        // The dialog has one button; it closes the fragment first when closeActivity is true, then
        // hides itself.
        dialog.setNegativeLabel(getString(R.string.settings_fragment_4), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeActivity)
                    ((MainActivity) getActivity()).closeCurrentFragment("{}", null);
                dialog.hideDialog();
            }
        });

        dialog.showDialog();
    }

    private void updateTime() throws ParseException {
        // Throws ParseException when dataInicio does not match the database pattern; every caller
        // catches it and does nothing.
        Date dateStart = simpleDateFormatDataBase.parse(dataInicio);
        textViewDataSugestoes.setText(simpleDateFormatDisplayDay2.format(dateStart));

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(dateStart);
        // The end label is the start plus duracao minutes, e.g. 09:15 with 60 minutes shows 10:15.
        calEnd.add(Calendar.MINUTE, duracao);

        textViewTime.setText(simpleDateFormatDisplayHour.format(dateStart));
        textViewTime2.setText(simpleDateFormatDisplayHour.format(calEnd.getTime()));

        if (idReservation != 0) {
            // Cancel is offered only while both the start and the duration match what was
            // received; any change swaps it for the edit button.
            if (dataInicio.equals(dataInicioOriginal) && currentDurationIndex == durationIndexOriginal) {
                buttonCancelReserve.setVisibility(View.VISIBLE);
                buttonEditReserve.setVisibility(View.GONE);
            } else {
                buttonCancelReserve.setVisibility(View.GONE);
                buttonEditReserve.setVisibility(View.VISIBLE);
            }
        }
    }

    public void toggleButton(boolean enable) {
        // true hides the shared progress dialog and false shows it with the waiting message.
        if (enable)
            customProgres.hideProgress();
        else
            customProgres.showProgress(getContext(), getString(R.string.wait_progress_dialog_message), true);
    }

    /**
     * Renders reservationsFiltered; getItem and getItemId are not used by this list and return
     * fixed values.
     */
    class CustomAdapter extends BaseAdapter {
        LayoutInflater layoutinflater;

        CustomAdapter() {
            layoutinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return reservationsFiltered.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and then reused, with their views cached in a ViewHolder
            // stored as the row's tag.
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.list_pt_reservations_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            Reservation reservation = reservationsFiltered.get(position);
            String regist = simpleDateFormatDisplay.format(reservation.regist.getTime());

            // Rows are numbered from 1 in list order, so the numbers restart after each refilter.
            viewHolder.textViewNumber.setText(String.valueOf(position + 1));

            String date = simpleDateFormatDisplayHour2.format(reservation.start.getTime());
            viewHolder.textViewDate.setText(date + "");

            viewHolder.textViewDuration.setText(String.valueOf(reservation.duration) + " min.");

            Typeface interBold = ResourcesCompat.getFont(getContext(), R.font.inter_bold);
            Typeface interReg = ResourcesCompat.getFont(getContext(), R.font.inter_regular);
            try {
                // The member's own reservations are bold, in #DC5041 when in state 3 and #418CD2
                // otherwise; other members' rows are regular black text.
                if (reservation.fk_numSocio == Integer.parseInt(prefs.getString("numSocio", ""))) {
                    if (reservation.state == 3) {
                        setTextViewStyle(viewHolder.textViewNumber, "#DC5041", interBold);
                        setTextViewStyle(viewHolder.textViewDate, "#DC5041", interBold);
                        setTextViewStyle(viewHolder.textViewDuration, "#DC5041", interBold);
                    } else {
                        setTextViewStyle(viewHolder.textViewNumber, "#418CD2", interBold);
                        setTextViewStyle(viewHolder.textViewDate, "#418CD2", interBold);
                        setTextViewStyle(viewHolder.textViewDuration, "#418CD2", interBold);
                    }
                } else {
                    setTextViewStyle(viewHolder.textViewNumber, "#000000", interReg);
                    setTextViewStyle(viewHolder.textViewDate, "#000000", interReg);
                    setTextViewStyle(viewHolder.textViewDuration, "#000000", interReg);
                }
            } catch (Exception e) {
                setTextViewStyle(viewHolder.textViewNumber, "#000000", interReg);
                setTextViewStyle(viewHolder.textViewDate, "#000000", interReg);
                setTextViewStyle(viewHolder.textViewDuration, "#000000", interReg);
            }

            // The row for the suggestion being edited gets a grey background; reused rows are
            // reset to white so the highlight does not carry over.
            if (reservation.idReservation == VirtualGymListOfSugestionsActivity.this.idReservation)
                convertView.setBackgroundColor(Color.parseColor("#F5F5F5"));
            else
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

            return convertView;
        }

        void setTextViewStyle(TextView textView, String colorText, Typeface typeface) {
            textView.setTextColor(Color.parseColor(colorText));
            textView.setTypeface(typeface);
        }
    }

    /**
     * Holds the three text views of one row so getView does not look them up again on reuse.
     */
    class ViewHolder {
        TextView textViewNumber, textViewDate, textViewDuration;

        ViewHolder(View v) {
            textViewNumber = v.findViewById(R.id.textViewNumber);
            textViewDate = v.findViewById(R.id.textViewDate);
            textViewDuration = v.findViewById(R.id.textViewDuration);
        }
    }
}
