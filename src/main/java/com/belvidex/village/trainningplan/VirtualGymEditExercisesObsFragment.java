/*
 * Edits the notes for one exercise of a training plan. onCreateView binds the views, reads the
 * position, exercise name and current notes from the arguments, and setLayout then fills the views
 * and wires the two buttons. Apply returns the position and the edited text as JSON through
 * closeCurrentFragment, while clean puts back the notes the screen was opened with.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.R;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymEditExercisesObsFragment extends Fragment  {
    TextView textViewExercise;
    TextView textViewClean;
    TextView textViewApply;
    TextView textViewLabel;
    EditText editText;
    RecyclerView listViewNotes;
    String exercise;
    String obs;
    int position;
    SimpleDateFormat simpleDateFormatDataBase;
    SharedPreferences prefs;

    public void importarAssets(View view) {
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        listViewNotes = view.findViewById(R.id.listViewNotes);
        textViewExercise = view.findViewById(R.id.textViewExercise);
        textViewClean = view.findViewById(R.id.textViewClean);
        textViewApply = view.findViewById(R.id.textViewApply);
        textViewLabel = view.findViewById(R.id.textViewLabel);
        editText = view.findViewById(R.id.editText);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.add_exercise_notes_layout, container, false);

        importarAssets(view);

        // A missing key gives position 0 or an empty text.
        if (getArguments() != null) {
            position = getArguments().getInt("position",0);
            exercise = getArguments().getString("exercise","");
            obs = getArguments().getString("obs","");
        }

        setLayout();

        return view;
    }

    private void setLayout() {
        textViewExercise.setText(exercise);
        textViewLabel.setText(getString(R.string.observations));

        // Empty notes leave the field as inflated, so any hint in the layout stays visible.
        if(!obs.equals("")) {
            editText.setText(obs);
        }

        textViewApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position and text go back to the plan editor, which sets the exercise's notes.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("position", position);
                    // The result looks like {"position":2,"obsExercise":"slow tempo"}, matching
                    // the position received in the arguments.
                    jsonObject.put("obsExercise", editText.getText().toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((MainActivity) getActivity()).closeCurrentFragment(jsonObject.toString(), null);
            }
        });



        textViewClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the notes passed in when the screen opened, not an empty field; only
                // notes opened as "" end up empty here.
                editText.setText(obs);
            }
        });
    }

}
