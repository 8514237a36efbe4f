/*
 * Queues surveys and shows one as a full-screen rating dialog. Callers add OVGSurvey entries with
 * addSurvey, then call checkForSurveys with an opening id. The matching survey is taken off the
 * queue and passed to showSurvey, which fetches its title and questions from the server and opens
 * the dialog. Choosing a star sets the rank and enables the submit button, whose click posts the
 * rank and the free-text answer. The dialog and its view fields are built once, on first use, and
 * reused for every later survey, so each showing resets them.
 */
package com.belvidex.village.library.ovgSurveysUtilities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OVGSurveyDialog {

    /**
     * The activity used for the dialog, preferences, strings and the REST calls; fixed when the
     * instance is created.
     */
    private MainActivity mainActivity;
    /**
     * Pending surveys, kept unique by idQuestionariosOVG through addSurvey.
     */
    private final ArrayList<OVGSurvey> allSurveys = new ArrayList<>();
    private static OVGSurveyDialog singletonInstance = null;

    Dialog dialog;
    TextView textViewtitulo;
    TextView textViewRankQuestion;
    ImageView imageView1Star, imageView2Star, imageView3Star, imageView4Star, imageView5Star;
    EditText editTextObs;
    Button buttonApply;
    TextView textViewFechar;

    /**
     * Stars currently chosen, 0 to 5. Submit only becomes clickable after a star click, so the
     * value it sends is 1 to 5.
     */
    int rank = 0;

    //--------------------------------------------------------------------------------------------//
    public static OVGSurveyDialog getSingletonInstance(MainActivity mainActivity) {
        // Only the first call creates the instance; later calls return it and ignore their
        // mainActivity argument until removeSingletonInstance clears it.
        if(singletonInstance == null) {
            singletonInstance = new OVGSurveyDialog(mainActivity);
        }
        return singletonInstance;
    }

    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    public OVGSurveyDialog(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    //--------------------------------------------------------------------------------------------//
    public ArrayList<OVGSurvey> getAllSurveys() {
        // Returns the live queue itself, so callers that change it change what checkForSurveys can
        // find.
        return allSurveys;
    }

    public void addSurvey(OVGSurvey survey) {
        boolean adicionar = true;
        // Linear scan for an entry with the same survey id; the opening id is not compared.
        // Example: with survey 7 queued, adding (7, 99) is skipped even though its opening id
        // differs.
        for(OVGSurvey item : allSurveys) {
            if(item.idQuestionariosOVG == survey.idQuestionariosOVG) {
                adicionar = false;
                break;
            }
        }

        if(adicionar) {
            allSurveys.add(survey);
        }
    }

    public void checkForSurveys(int fk_idAberturaQuestionarioOVG) {
        OVGSurvey curSealWrap = null;
        // Takes the first queued survey whose opening id matches; any later matches stay queued
        // for further calls.
        for(OVGSurvey sl : allSurveys) {
            if (sl.fk_idAberturaQuestionarioOVG == fk_idAberturaQuestionarioOVG) {
                curSealWrap = sl;
                break;
            }
        }

        // The entry leaves the queue before the fetch starts, so a survey found here is handed to
        // showSurvey at most once through this method, even if its fetch fails or the dialog is
        // closed. When nothing matches, nothing is shown.
        allSurveys.remove(curSealWrap);
        if(curSealWrap != null) {
            showSurvey(curSealWrap.idQuestionariosOVG);
        }
    }

    //--------------------------------------------------------------------------------------------//
    public void showSurvey(int idQuestionariosOVG) {

        // The dialog is created lazily on the first showing and kept, so the resets below are what
        // clear the previous survey's answers.
        if(this.dialog == null) {
            setUpDialog();
        }

        // Submit starts inert (style 3, no listener) until a star click in setMainButtons enables
        // it.
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
        buttonApply.setOnClickListener(null);
        editTextObs.setText("");
        imageView1Star.setImageResource(R.drawable.aval_quest_empty);
        imageView2Star.setImageResource(R.drawable.aval_quest_empty);
        imageView3Star.setImageResource(R.drawable.aval_quest_empty);
        imageView4Star.setImageResource(R.drawable.aval_quest_empty);
        imageView5Star.setImageResource(R.drawable.aval_quest_empty);

        // Rank must go back to 0 together with the star images so the stored value and the display
        // agree.
        rank = 0;

        SharedPreferences credentials = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("idQuestionariosOVG", idQuestionariosOVG);
        RestClient.currentToken = credentials.getString("accessToken", "accessToken");
        // Asynchronous fetch: the rest of this method returns at once, and the dialog opens only
        // in onSuccess.
        RestClient.get("apiInquiriesOVG.php?method=getOVGInquiryById", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String content = "";
                        try {
                            // If decoding fails, content stays empty, new JSONObject throws
                            // JSONException below, and no dialog appears.
                            content = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject object = new JSONObject(content);
                            // Any flag other than 1 leaves the dialog hidden without notice.
                            if(object.getInt("successGetOVGInquiryById") == 1) {

                                JSONObject info = object.getJSONObject("info");
                                textViewtitulo.setText(info.getString("titulo"));
                                // The survey id is stored as the title's tag so the submit handler
                                // can read it back at click time.
                                textViewtitulo.setTag(idQuestionariosOVG);

                                JSONArray questions = object.getJSONArray("perguntas");
                                // Questions with type 1 fill the rating prompt and type 3 the text
                                // box's hint; their question ids go into tags for the answer
                                // payload. Other types are ignored. If two questions share a type,
                                // the later one wins.
                                for(int x = 0; x < questions.length(); x++) {
                                    JSONObject question = questions.getJSONObject(x);
                                    if(question.getInt("fk_idTipoPergunta") == 1) {
                                        textViewRankQuestion.setText(question.getString("pergunta"));
                                        textViewRankQuestion.setTag(question.getInt("idQuestionariosPerguntasOVG"));
                                    } else if(question.getInt("fk_idTipoPergunta") == 3) {
                                        editTextObs.setHint(question.getString("pergunta"));
                                        editTextObs.setTag(question.getInt("idQuestionariosPerguntasOVG"));
                                    }
                                }
                                // Shown only after every field has been filled, so the user never
                                // sees a half-loaded survey.
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    }
                }
        );
    }

    //--------------------------------------------------------------------------------------------//
    private void setUpDialog() {

        // Content view must be set before importaAssets, because findViewById searches it.
        dialog = new Dialog(this.mainActivity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.ovg_survey_layout);

        importaAssets(dialog);
        // Must follow importaAssets: setMainButtons attaches listeners to the fields that
        // importaAssets fills.
        setMainButtons();
    }

    //--------------------------------------------------------------------------------------------//
    private void importaAssets(Dialog dialog) {

        textViewtitulo = (TextView) dialog.findViewById(R.id.textViewtitulo);
        textViewRankQuestion = (TextView) dialog.findViewById(R.id.textViewRankQuestion);
        imageView1Star = (ImageView) dialog.findViewById(R.id.imageView1Star);
        imageView2Star = (ImageView) dialog.findViewById(R.id.imageView2Star);
        imageView3Star = (ImageView) dialog.findViewById(R.id.imageView3Star);
        imageView4Star = (ImageView) dialog.findViewById(R.id.imageView4Star);
        imageView5Star = (ImageView) dialog.findViewById(R.id.imageView5Star);
        editTextObs = (EditText) dialog.findViewById(R.id.editTextObs);
        buttonApply = (Button) dialog.findViewById(R.id.buttonApply);
        textViewFechar = (TextView) dialog.findViewById(R.id.textViewFechar);

    }

    private void setMainButtons() {

        // A single listener serves all five stars and tells them apart by view id.
        View.OnClickListener starActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Star n fills stars 1 to n and empties the rest, then sets rank to n. Example:
                // tapping the third star fills stars 1 to 3, empties 4 and 5 and sets rank 3.
                if(v.getId() == R.id.imageView1Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 1;
                } else if(v.getId() == R.id.imageView2Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 2;
                } else if(v.getId() == R.id.imageView3Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 3;
                } else if(v.getId() == R.id.imageView4Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 4;
                } else if(v.getId() == R.id.imageView5Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest);
                    rank = 5;
                }

                // Each star tap enables submit and installs a fresh listener that replaces the
                // previous one. The listener reads rank only when clicked, so the last star chosen
                // is what gets sent.
                buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_2);
                buttonApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
                        // The progress dialog must be hidden on every exit path: the catch below,
                        // and both response callbacks.
                        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

                        // Builds e.g.
                        // {"typeOS":6,"idQuestionariosOVG":12,"respostas":[{"idQuestionariosPerguntasOVG":40,"resposta":3},{"idQuestionariosPerguntasOVG":41,"resposta":"text"}]},
                        // pairing the tags set in showSurvey with the chosen rank and the typed
                        // text.
                        JSONObject params = new JSONObject();
                        try {

                            params.put("typeOS", 6);
                            // Unboxing a null tag throws here; the catch below then drops the
                            // submit and hides the progress dialog.
                            params.put("idQuestionariosOVG", (int) textViewtitulo.getTag());

                            JSONArray resposta = new JSONArray();

                            JSONObject pr1 = new JSONObject();
                            // Each answer carries its question id from the tag set in showSurvey,
                            // so the rating and the text stay matched to their questions.
                            pr1.put("idQuestionariosPerguntasOVG", (int) textViewRankQuestion.getTag());
                            pr1.put("resposta", rank);

                            JSONObject pr2 = new JSONObject();
                            pr2.put("idQuestionariosPerguntasOVG", (int) editTextObs.getTag());
                            pr2.put("resposta", editTextObs.getText().toString());

                            resposta.put(pr1);
                            resposta.put(pr2);

                            params.put("respostas", resposta);

                        } catch(Exception e) {
                            e.printStackTrace();
                            customProgres.hideProgress();
                            return;
                        }

                        // Sends the JSON as a UTF-8 string body, which keeps non-ASCII text in the
                        // free-text answer intact.
                        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
                        // The static token is shared: showSurvey set it from preferences, and it
                        // is emptied here before this POST.
                        RestClient.currentToken = "";
                        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiInquiriesOVG.php?method=saveOVGInquiry",
                                entity,
                                new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers,
                                                          byte[] responseBody) {

                                        String content = "";
                                        try {
                                            content = new String(responseBody, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            JSONObject object = new JSONObject(content);
                                            // Only a success flag of 1 closes the dialog.
                                            // Otherwise it stays open with the answers intact, so
                                            // the user can submit again.
                                            if (Integer.valueOf(object.getInt("successSaveOVGInquiry")) == 1) {

                                                if(dialog != null) {
                                                    dialog.dismiss();
                                                }

                                            } else {
                                                // A rejection without a "message" key shows nothing
                                                // beyond hiding the progress dialog.
                                                if (object.has("message")) {
                                                    new LayoutUtilities.CustomDialog(mainActivity, "", object.getString("message"))
                                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                                            .showDialog();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A missing flag or an unparsable body is reported as
                                            // a communication error.
                                            new LayoutUtilities.CustomDialog(mainActivity,
                                                    mainActivity.getSafeString(R.string.no_comunication),
                                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                                    .showDialog();
                                        }
                                        // Runs after the try/catch, so the progress dialog closes
                                        // whichever branch ran.
                                        customProgres.hideProgress();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        // Transport failure: the survey dialog stays open for a
                                        // retry while the error dialog is shown.
                                        customProgres.hideProgress();
                                        new LayoutUtilities.CustomDialog(mainActivity,
                                                mainActivity.getSafeString(R.string.no_comunication),
                                                mainActivity.getSafeString(R.string.no_comunication_message))
                                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                                .showDialog();
                                    }
                                });
                    }
                });
            }
        };

        // All five stars share the one listener defined above.
        imageView1Star.setOnClickListener(starActionListener);
        imageView2Star.setOnClickListener(starActionListener);
        imageView3Star.setOnClickListener(starActionListener);
        imageView4Star.setOnClickListener(starActionListener);
        imageView5Star.setOnClickListener(starActionListener);

        textViewFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses the dialog and sends nothing. Because checkForSurveys
                // already dequeued the survey, it will not come back through that path.
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });

    }
}
