/*
 * Lets the user edit the numeric parameters of one exercise in four categories: tf, cardio, musc
 * and along. Each category is a group of input rows behind a tab image. onCreateView reads the
 * starting values from the fragment arguments, wires the tabs, one shared TextWatcher and the
 * buttons, and only then writes the values into the inputs. The watcher copies each edit into one
 * String field per input. Apply packs those fields with position and idGruposPlanoTreino into a
 * JSON string for MainActivity.closeCurrentFragment. With idGruposPlanoTreino 0 the user switches
 * categories by tap or swipe; otherwise the category is fixed and the tabs are hidden.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.belvidex.village.R;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymEditExercisesParams extends Fragment {

    /**
     * The four tab images. Their view ids are what idCurrentView and changeExerciseType compare
     * against to tell which category is showing.
     */
    private ImageView imageViewTf, imageViewCardio, imageViewMusc, imageViewAlong;
    /**
     * Row groups per category: tf has three, cardio and musc two each, and along one.
     * changeExerciseType hides every group and then shows only the selected category's rows.
     */
    private LinearLayout linearLayoutTf1, linearLayoutTf2, linearLayoutTf3, linearLayoutCardio1, linearLayoutCardio2, linearLayoutMusc1, linearLayoutMusc2, linearLayoutAlong;
    /**
     * One input per parameter. The shared TextWatcher in setEditText links each input to its
     * String field below.
     */
    private EditText editTextTfSeries, editTextTfCarga, editTextTfDuracao, editTextTfReps, editTextTfIntervalo, editTextcardioTempo, editTextcardioValocidade, editTextcardioInclinacao, editTextcardioFCT,
            editTextmuscCarga, editTextmuscSeries, editTextmuscReps, editTextmuscIntervalo, editTextalongTempo, editTextalongSeries;
    private Button buttonApply;
    private TextView textViewTabTitle, textViewClear, textViewExerciseName;
    private ImageView imageViewClose;
    /**
     * Exercise name from the arguments. It is shown in textViewExerciseName only when non-empty,
     * and Apply does not send it back.
     */
    String exercise = "";
    /**
     * position and idGruposPlanoTreino arrive in the arguments and come back unchanged in the
     * Apply JSON. idGruposPlanoTreino also picks the category: 0 or 1 is tf, 2 cardio, 3 musc and
     * 4 along. Only 0 allows switching tabs.
     */
    int position = 0;
    int idGruposPlanoTreino = 0;
    ArrayList<String> exercisesType = new ArrayList<>();
    /**
     * View id of the tab image currently selected; the swipe handler reads it to choose the
     * neighbouring tab. It keeps its default 0 when idGruposPlanoTreino is outside 0 to 4, and
     * then no tab is marked.
     */
    int idCurrentView;
    private SharedPreferences prefs;
    /**
     * Current text of each input; these are the values Apply sends. They start as "", so an
     * untouched input is sent as an empty string. They stay in step with the inputs only through
     * the TextWatcher.
     */
    String tfSeries = "", tfCarga = "", tfDuracao = "", tfReps = "", tfIntervalo = "",
            cardioTempo = "", cardioValocidade = "", cardioInclinacao = "", cardioFCT = "",
            muscCarga = "", muscSeries = "", muscReps = "", muscIntervalo = "",
            alongTempo = "", alongSeries = "";

    /**
     * Binds every view field from the inflated layout. It must run before the other setup methods,
     * because all of them dereference these fields. It also opens a private SharedPreferences file
     * into prefs.
     */
    public void importarAssets(@NonNull View view) {

        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewTabTitle = view.findViewById(R.id.textViewTabTitle);
        textViewClear = view.findViewById(R.id.textViewClear);
        textViewExerciseName = view.findViewById(R.id.textViewExerciseName);

        imageViewClose = view.findViewById(R.id.imageViewClose);

        imageViewTf = view.findViewById(R.id.imageViewTf);
        imageViewCardio = view.findViewById(R.id.imageViewCardio);
        imageViewMusc = view.findViewById(R.id.imageViewMusc);
        imageViewAlong = view.findViewById(R.id.imageViewAlong);

        linearLayoutTf1 = view.findViewById(R.id.linearLayoutTf1);
        linearLayoutTf2 = view.findViewById(R.id.linearLayoutTf2);
        linearLayoutTf3 = view.findViewById(R.id.linearLayoutTf3);
        linearLayoutCardio1 = view.findViewById(R.id.linearLayoutCardio1);
        linearLayoutCardio2 = view.findViewById(R.id.linearLayoutCardio2);
        linearLayoutMusc1 = view.findViewById(R.id.linearLayoutMusc1);
        linearLayoutMusc2 = view.findViewById(R.id.linearLayoutMusc2);
        linearLayoutAlong = view.findViewById(R.id.linearLayoutAlong);

        editTextTfSeries = view.findViewById(R.id.editTextTfSeries);
        editTextTfCarga = view.findViewById(R.id.editTextTfCarga);
        editTextTfDuracao = view.findViewById(R.id.editTextTfDuracao);
        editTextTfReps = view.findViewById(R.id.editTextTfReps);
        editTextTfIntervalo = view.findViewById(R.id.editTextTfIntervalo);
        editTextcardioTempo = view.findViewById(R.id.editTextcardioTempo);
        editTextcardioValocidade = view.findViewById(R.id.editTextcardioValocidade);
        editTextcardioInclinacao = view.findViewById(R.id.editTextcardioInclinacao);
        editTextcardioFCT = view.findViewById(R.id.editTextcardioFCT);
        editTextmuscCarga = view.findViewById(R.id.editTextmuscCarga);
        editTextmuscSeries = view.findViewById(R.id.editTextmuscSeries);
        editTextmuscReps = view.findViewById(R.id.editTextmuscReps);
        editTextmuscIntervalo = view.findViewById(R.id.editTextmuscIntervalo);
        editTextalongTempo = view.findViewById(R.id.editTextalongTempo);
        editTextalongSeries = view.findViewById(R.id.editTextalongSeries);

        buttonApply = view.findViewById(R.id.buttonApply);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot set to false, the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.edit_exercise_params, container, false);
        importarAssets(view);

        // A missing key falls back to "" for strings or 0 for ints. With no arguments at all the
        // field defaults stay, which means idGruposPlanoTreino is 0 and the form is switchable.
        Bundle bundle = getArguments();
        if (bundle != null) {
            tfSeries = bundle.containsKey("tfSeries") ? bundle.getString("tfSeries") : "";
            tfCarga = bundle.containsKey("tfCarga") ? bundle.getString("tfCarga") : "";
            tfDuracao = bundle.containsKey("tfDuracao") ? bundle.getString("tfDuracao") : "";
            tfReps = bundle.containsKey("tfReps") ? bundle.getString("tfReps") : "";
            tfIntervalo = bundle.containsKey("tfIntervalo") ? bundle.getString("tfIntervalo") : "";

            cardioTempo = bundle.containsKey("cardioTempo") ? bundle.getString("cardioTempo") : "";
            cardioValocidade = bundle.containsKey("cardioValocidade") ? bundle.getString("cardioValocidade") : "";
            cardioInclinacao = bundle.containsKey("cardioInclinacao") ? bundle.getString("cardioInclinacao") : "";
            cardioFCT = bundle.containsKey("cardioFCT") ? bundle.getString("cardioFCT") : "";

            muscCarga = bundle.containsKey("muscCarga") ? bundle.getString("muscCarga") : "";
            muscSeries = bundle.containsKey("muscSeries") ? bundle.getString("muscSeries") : "";
            muscReps = bundle.containsKey("muscReps") ? bundle.getString("muscReps") : "";
            muscIntervalo = bundle.containsKey("muscIntervalo") ? bundle.getString("muscIntervalo") : "";

            alongTempo = bundle.containsKey("alongTempo") ? bundle.getString("alongTempo") : "";
            alongSeries = bundle.containsKey("alongSeries") ? bundle.getString("alongSeries") : "";

            exercise = bundle.containsKey("exercise") ? bundle.getString("exercise") : "";
            position = bundle.containsKey("position") ? bundle.getInt("position") : 0;
            idGruposPlanoTreino = bundle.containsKey("idGruposPlanoTreino") ? bundle.getInt("idGruposPlanoTreino") : 0;
        }

        // Swiping is wired only when the category may change. The handlers cycle tf, cardio, musc
        // and along in a ring: from cardio a left swipe goes to musc and a right swipe goes back
        // to tf, and from along a left swipe wraps round to tf.
        if (idGruposPlanoTreino == 0)
            view.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                // A right swipe steps backwards round the ring; from tf it wraps to along.
                public void onSwipeRight() {
                    if (idCurrentView == imageViewAlong.getId())
                        changeExerciseType(imageViewMusc);
                    else if (idCurrentView == imageViewMusc.getId())
                        changeExerciseType(imageViewCardio);
                    else if (idCurrentView == imageViewCardio.getId())
                        changeExerciseType(imageViewTf);
                    else if (idCurrentView == imageViewTf.getId())
                        changeExerciseType(imageViewAlong);
                }

                // A left swipe steps forwards round the ring, the exact reverse of onSwipeRight.
                public void onSwipeLeft() {
                    if (idCurrentView == imageViewTf.getId())
                        changeExerciseType(imageViewCardio);
                    else if (idCurrentView == imageViewCardio.getId())
                        changeExerciseType(imageViewMusc);
                    else if (idCurrentView == imageViewMusc.getId())
                        changeExerciseType(imageViewAlong);
                    else if (idCurrentView == imageViewAlong.getId())
                        changeExerciseType(imageViewTf);
                }
            });

        // Order matters here. setButtons marks the starting tab, setEditText registers the
        // watcher, and only then does setEditTextViews fill the inputs, so each fill passes
        // through afterTextChanged. As a result an argument value of "0" is cleared and its field
        // becomes "".
        setButtons();
        setEditText();
        setEditTextViews();

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        return view;
    }

    /**
     * Installs one TextWatcher shared by all fifteen inputs. Only afterTextChanged does any work;
     * it normalises the text and stores it in the String field of whichever input changed.
     */
    private void setEditText() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A lone "0" is wiped. clear() edits s again, so this method re-enters with "" and
                // stores it; the outer call then stores the now-empty text too. Example: typing 0
                // in the tf series input leaves tfSeries as "". Values such as "05" or "10" are
                // kept.
                if(s.toString().equals("0"))
                    s.clear();

                // find which field this Editable belongs to
                int setCode = s.hashCode();

                // The chain is tried in this order. The first input whose current Editable has the
                // same hash code as s receives the text; if none matches, no field changes.
                if (editTextTfSeries.getText().hashCode() == setCode)
                    tfSeries = s.toString();
                else if (editTextTfCarga.getText().hashCode() == setCode)
                    tfCarga = s.toString();
                else if (editTextTfDuracao.getText().hashCode() == setCode)
                    tfDuracao = s.toString();
                else if (editTextTfReps.getText().hashCode() == setCode)
                    tfReps = s.toString();
                else if (editTextTfIntervalo.getText().hashCode() == setCode)
                    tfIntervalo = s.toString();
                else if (editTextcardioTempo.getText().hashCode() == setCode)
                    cardioTempo = s.toString();
                else if (editTextcardioValocidade.getText().hashCode() == setCode)
                    cardioValocidade = s.toString();
                else if (editTextcardioInclinacao.getText().hashCode() == setCode)
                    cardioInclinacao = s.toString();
                else if (editTextcardioFCT.getText().hashCode() == setCode)
                    cardioFCT = s.toString();
                else if (editTextmuscCarga.getText().hashCode() == setCode)
                    muscCarga = s.toString();
                else if (editTextmuscSeries.getText().hashCode() == setCode)
                    muscSeries = s.toString();
                else if (editTextmuscReps.getText().hashCode() == setCode)
                    muscReps = s.toString();
                else if (editTextmuscIntervalo.getText().hashCode() == setCode)
                    muscIntervalo = s.toString();
                else if (editTextalongTempo.getText().hashCode() == setCode)
                    alongTempo = s.toString();
                else if (editTextalongSeries.getText().hashCode() == setCode)
                    alongSeries = s.toString();

                // Any non-empty value turns the clear label grey, rgb 110, 110, 110. Nothing in
                // this code restores that colour when the inputs become empty again.
                if (!s.toString().equals(""))
                    textViewClear.setTextColor(Color.rgb(110, 110, 110));
            }
        };
        // The same watcher instance is added to every input, which is why afterTextChanged has to
        // work out the source from s.
        editTextTfSeries.addTextChangedListener(textWatcher);
        editTextTfCarga.addTextChangedListener(textWatcher);
        editTextTfDuracao.addTextChangedListener(textWatcher);
        editTextTfReps.addTextChangedListener(textWatcher);
        editTextTfIntervalo.addTextChangedListener(textWatcher);
        editTextcardioTempo.addTextChangedListener(textWatcher);
        editTextcardioValocidade.addTextChangedListener(textWatcher);
        editTextcardioInclinacao.addTextChangedListener(textWatcher);
        editTextcardioFCT.addTextChangedListener(textWatcher);
        editTextmuscCarga.addTextChangedListener(textWatcher);
        editTextmuscSeries.addTextChangedListener(textWatcher);
        editTextmuscReps.addTextChangedListener(textWatcher);
        editTextmuscIntervalo.addTextChangedListener(textWatcher);
        editTextalongTempo.addTextChangedListener(textWatcher);
        editTextalongSeries.addTextChangedListener(textWatcher);
    }

    /**
     * Sets the starting tab from idGruposPlanoTreino and decides whether the tabs are shown and
     * clickable. It also attaches the Apply, close and clear handlers.
     */
    private void setButtons() {

        // Cases 0 and 1 both open tf. Negative values or values above 4 match no case, so no tab
        // is marked and no group is made visible here.
        switch (idGruposPlanoTreino) {
            case 0:
            case 1: {
                imageViewTf.setImageResource(R.drawable.bar_selected);
                linearLayoutTf1.setVisibility(View.VISIBLE);
                linearLayoutTf2.setVisibility(View.VISIBLE);
                linearLayoutTf3.setVisibility(View.VISIBLE);
                textViewTabTitle.setText(R.string.tf);
                idCurrentView = imageViewTf.getId();
                break;
            }
            case 2: {
                imageViewCardio.setImageResource(R.drawable.bar_selected);
                linearLayoutCardio1.setVisibility(View.VISIBLE);
                linearLayoutCardio2.setVisibility(View.VISIBLE);
                textViewTabTitle.setText(R.string.cardio);
                idCurrentView = imageViewCardio.getId();
                break;
            }
            case 3: {
                imageViewMusc.setImageResource(R.drawable.bar_selected);
                linearLayoutMusc1.setVisibility(View.VISIBLE);
                linearLayoutMusc2.setVisibility(View.VISIBLE);
                textViewTabTitle.setText(R.string.musc);
                idCurrentView = imageViewMusc.getId();
                break;
            }
            case 4: {
                imageViewAlong.setImageResource(R.drawable.bar_selected);
                linearLayoutAlong.setVisibility(View.VISIBLE);
                textViewTabTitle.setText(R.string.along);
                idCurrentView = imageViewAlong.getId();
                break;
            }
        }

        // For a fixed category all four tab images are removed from the layout, leaving only the
        // chosen group's rows and no way to switch.
        if (idGruposPlanoTreino != 0) {
            imageViewTf.setVisibility(View.GONE);
            imageViewCardio.setVisibility(View.GONE);
            imageViewMusc.setVisibility(View.GONE);
            imageViewAlong.setVisibility(View.GONE);
        }

        if (idGruposPlanoTreino == 0) {

            // Tapping a tab passes the tapped image to changeExerciseType, the same method the
            // swipe handler uses.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeExerciseType(view);
                }
            };

            imageViewTf.setOnClickListener(onClickListener);
            imageViewCardio.setOnClickListener(onClickListener);
            imageViewMusc.setOnClickListener(onClickListener);
            imageViewAlong.setOnClickListener(onClickListener);
        }

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The JSON carries all fifteen values, not only those of the visible category,
                // plus position and idGruposPlanoTreino. Values typed in other tabs therefore go
                // back as well.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("tfSeries", tfSeries);
                    jsonObject.put("tfCarga", tfCarga);
                    jsonObject.put("tfDuracao", tfDuracao);
                    jsonObject.put("tfReps", tfReps);
                    jsonObject.put("tfIntervalo", tfIntervalo);
                    jsonObject.put("cardioTempo", cardioTempo);
                    jsonObject.put("cardioValocidade", cardioValocidade);
                    jsonObject.put("cardioInclinacao", cardioInclinacao);
                    jsonObject.put("cardioFCT", cardioFCT);
                    jsonObject.put("muscCarga", muscCarga);
                    jsonObject.put("muscSeries", muscSeries);
                    jsonObject.put("muscReps", muscReps);
                    jsonObject.put("muscIntervalo", muscIntervalo);
                    jsonObject.put("alongTempo", alongTempo);
                    jsonObject.put("alongSeries", alongSeries);
                    jsonObject.put("position", position);
                    jsonObject.put("idGruposPlanoTreino", idGruposPlanoTreino);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((MainActivity) getActivity()).closeCurrentFragment(jsonObject.toString(), null);
            }
        });

        // Unlike Apply, close passes null as the result, so no values are handed back.
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).closeCurrentFragment(null, null);
            }
        });

        // Each setText("") fires the shared watcher, which sets the matching String field to "".
        // Clearing therefore resets both the inputs and the values Apply would send; the selected
        // tab stays as it is.
        textViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextTfSeries.setText("");
                editTextTfCarga.setText("");
                editTextTfDuracao.setText("");
                editTextTfReps.setText("");
                editTextTfIntervalo.setText("");
                editTextcardioTempo.setText("");
                editTextcardioValocidade.setText("");
                editTextcardioInclinacao.setText("");
                editTextcardioFCT.setText("");
                editTextmuscCarga.setText("");
                editTextmuscSeries.setText("");
                editTextmuscReps.setText("");
                editTextmuscIntervalo.setText("");
                editTextalongTempo.setText("");
                editTextalongSeries.setText("");
            }
        });
    }

    /**
     * Selects the tapped or swiped-to tab. It first resets every tab image to unselected and hides
     * every row group, then turns on only the matching tab's image and rows and sets the title.
     * idCurrentView is updated first, even for a view whose id matches no tab.
     */
    private void changeExerciseType(View view) {

        idCurrentView = view.getId();

        imageViewTf.setImageResource(R.drawable.bar_unselected);
        imageViewCardio.setImageResource(R.drawable.bar_unselected);
        imageViewMusc.setImageResource(R.drawable.bar_unselected);
        imageViewAlong.setImageResource(R.drawable.bar_unselected);

        linearLayoutTf1.setVisibility(View.GONE);
        linearLayoutTf2.setVisibility(View.GONE);
        linearLayoutTf3.setVisibility(View.GONE);
        linearLayoutCardio1.setVisibility(View.GONE);
        linearLayoutCardio2.setVisibility(View.GONE);
        linearLayoutMusc1.setVisibility(View.GONE);
        linearLayoutMusc2.setVisibility(View.GONE);
        linearLayoutAlong.setVisibility(View.GONE);

        // Comparing against the R.id constants works because callers pass the tab image fields
        // bound from those same ids.
        int id = view.getId();
        if (id == R.id.imageViewTf) {
            imageViewTf.setImageResource(R.drawable.bar_selected);
            linearLayoutTf1.setVisibility(View.VISIBLE);
            linearLayoutTf2.setVisibility(View.VISIBLE);
            linearLayoutTf3.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.tf);
        } else if (id == R.id.imageViewCardio) {
            imageViewCardio.setImageResource(R.drawable.bar_selected);
            linearLayoutCardio1.setVisibility(View.VISIBLE);
            linearLayoutCardio2.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.cardio);
        } else if (id == R.id.imageViewMusc) {
            imageViewMusc.setImageResource(R.drawable.bar_selected);
            linearLayoutMusc1.setVisibility(View.VISIBLE);
            linearLayoutMusc2.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.musc);
        } else if (id == R.id.imageViewAlong) {
            imageViewAlong.setImageResource(R.drawable.bar_selected);
            linearLayoutAlong.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.along);
        }
    }

    /**
     * Copies the String fields into the inputs. The watcher is already attached, so each setText
     * at once writes the same text back into its field; the one exception is a lone "0", which is
     * cleared.
     */
    private void setEditTextViews() {
        editTextTfSeries.setText(tfSeries);
        editTextTfCarga.setText(tfCarga);
        editTextTfDuracao.setText(tfDuracao);
        editTextTfReps.setText(tfReps);
        editTextTfIntervalo.setText(tfIntervalo);
        editTextcardioTempo.setText(cardioTempo);
        editTextcardioValocidade.setText(cardioValocidade);
        editTextcardioInclinacao.setText(cardioInclinacao);
        editTextcardioFCT.setText(cardioFCT);
        editTextmuscCarga.setText(muscCarga);
        editTextmuscSeries.setText(muscSeries);
        editTextmuscReps.setText(muscReps);
        editTextmuscIntervalo.setText(muscIntervalo);
        editTextalongTempo.setText(alongTempo);
        editTextalongSeries.setText(alongSeries);

        // An empty name leaves the label with whatever text the layout gives it.
        if(!exercise.equals(""))
            textViewExerciseName.setText(exercise);
    }
}
