/*
 * Drives the member's surveys against the test server: the history list, the star-rating dialog
 * and the NPS inquiry offered at log-in. Rows are inserted before the list is opened or the member
 * logs in, so the app finds them when it loads. inquiry(id) reads a row back to check its read or
 * ignored flag. surveyPage() reads the address given to the survey WebView, so it can be compared
 * with one built from the server base, the member number, the row's ids and the stored access
 * token. The closing tests expire the tokens before the NPS inquiry is put aside, and stop the
 * server before the list is opened.
 */
package com.belvidex.village.inquiries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.belvidex.village.R;
import com.belvidex.village.multimediacontent.VirtualGymMultimediaContent;
import com.belvidex.village.physicalevaluation.EvaluationAreaTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The member's surveys, the star-rating survey and the NPS inquiry. */
public class InquiriesTest extends EvaluationAreaTest {

    /**
     * A type-3 inquiry flagged nps and still unread. Both NPS tests insert it before logging in.
     */
    private static final String NPS = "{idQuestionarios: 9, numSocio: '1001', idTipoQuestionario: 3, descricao: 'Recomendaria o Village?', nps: 1, "
            + "statusLeituraCliente: 0, numFuncionario: 10, dataRegisto: '2026-12-10 09:00:00'}";

    /**
     * Returns null when no row has the id. optJSONObject and optInt keep a malformed row from
     * throwing.
     */
    private JSONObject inquiry(int id) {
        JSONArray rows = table("clientInquiries");
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i).optInt("idQuestionarios") == id)
                return rows.optJSONObject(i);
        return null;
    }

    /**
     * The token the app saved at log-in. Survey addresses end with it, so a renewed token changes
     * the expected address too.
     */
    private String token() {
        return main.getSharedPreferences("com.virtualgym", 0).getString("accessToken", "");
    }

    /** The address given to the survey web page now on screen. */
    private String surveyPage() {
        return loaded(screen(VirtualGymAnswerInquiryActivity.class).findViewById(R.id.webView));
    }

    @Test
    public void listAnswerAndSeeTheAnswers() throws Exception {
        server.insert("clientInquiries", new JSONObject("{idQuestionarios: 7, numSocio: '1001', idTipoQuestionario: 2, descricao: 'Satisfação com as aulas', "
                + "statusLeituraCliente: 0, numFuncionario: 10, dataRegisto: '2026-12-01 10:00:00'}"));
        server.insert("clientInquiries", new JSONObject("{idQuestionarios: 5, numSocio: '1001', idTipoQuestionario: 2, descricao: 'Avaliação do treinador', "
                + "statusLeituraCliente: 1, numFuncionario: 11, dataRegisto: '2026-10-01 09:30:00', dataResposta: '2026-10-02 18:15:00'}"));
        openFromHome("Questionários");
        View list = screen(VirtualGymInquiryHistory.class);
        waitFor("the surveys", () -> shows(list, "Satisfação com as aulas"));
        // The list joins date and time with three spaces, and the answered survey also shows the
        // time it was answered.
        assertTrue(texts(list).containsAll(List.of("Satisfação com as aulas", "Unread", "Avaliação do treinador", "2026-10-01   09:30", "2026-10-02   18:15")));

        tap(list, "Satisfação com as aulas");
        // An unread survey opens the answering page, whose address carries member 1001, type 2 and
        // survey 7 from the row.
        assertEquals(server.baseUrl() + "ClientSurveyNew/1001/c/2/7/6/0/" + token(), surveyPage());
        // Opening an unread survey sets its statusLeituraCliente to 1 on the server.
        waitFor("the survey marked read", () -> inquiry(7).optInt("statusLeituraCliente") == 1);

        main.findViewById(R.id.imageViewGoBack).performClick();
        tap(screen(VirtualGymInquiryHistory.class), "Avaliação do treinador");
        // A survey already answered, with statusLeituraCliente 1, opens the answers page instead,
        // built from its id 5.
        assertEquals(server.baseUrl() + "AnswersSurvey/5/6/" + token(), surveyPage());
    }

    @Test
    public void rateTheServiceInTheStarSurvey() throws Exception {
        server.insert("ovgInquiries", new JSONObject("{idQuestionariosOVG: 4, titulo: 'Como correu a sua visita?', fk_idAberturaQuestionarioOVG: 1, active: 1, "
                + "perguntas: [{idQuestionariosPerguntasOVG: 41, fk_idTipoPergunta: 1, pergunta: 'Dê uma nota ao clube'}, "
                + "{idQuestionariosPerguntasOVG: 42, fk_idTipoPergunta: 3, pergunta: 'Algum comentário?'}]}"));
        main = logIn();
        View survey = dialogView("Como correu a sua visita?");
        assertTrue(visibleTexts(survey).contains("Dê uma nota ao clube"));
        // The third star makes the first question's answer 3.
        survey.findViewById(R.id.imageView3Star).performClick();
        ((EditText) survey.findViewById(R.id.editTextObs)).setText("Faltam toalhas");
        tap(survey, "Send rating");

        waitFor("the answers stored", () -> table("ovgAnswers").length() == 1);
        JSONObject answers = table("ovgAnswers").getJSONObject(0);
        assertEquals("1001", answers.getString("numSocio"));
        // Answers are sent in question order: the rating as a number for question 41 and the
        // comment as text for question 42.
        assertEquals("[{\"idQuestionariosPerguntasOVG\":41,\"resposta\":3},{\"idQuestionariosPerguntasOVG\":42,\"resposta\":\"Faltam toalhas\"}]",
                answers.getJSONArray("respostas").toString());
        waitFor("the survey closed", () -> dialogWith("Como correu a sua visita?") == null);
    }

    @Test
    public void answerTheNpsInquiryShownAtLogIn() throws Exception {
        server.insert("clientInquiries", new JSONObject(NPS));
        main = logIn();
        // The NPS dialog appears by itself after log-in. Answering opens the same kind of page as
        // the list does, with type 3 and id 9.
        tapInDialog("Answer");
        assertEquals(server.baseUrl() + "ClientSurveyNew/1001/c/3/9/6/0/" + token(), surveyPage());
        waitFor("the inquiry marked read", () -> inquiry(9).optInt("statusLeituraCliente") == 1);
        // After answering, openNPSOnLogin is saved as 0; the -1 is only the default for a missing
        // key.
        assertEquals(0, main.getSharedPreferences("com.virtualgym", 0).getInt("openNPSOnLogin", -1));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void theNpsInquiryPutAsideIsNotAskedAgain() throws Exception {
        server.insert("clientInquiries", new JSONObject(NPS));
        main = logIn();
        // Expiring the tokens here makes the put-aside request go through a token renewal first.
        server.expireTokens();
        tapInDialog("Not now");
        waitFor("the inquiry put aside", () -> inquiry(9).optInt("ignorado") == 1);
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));

        tap(main.getWindow().getDecorView(), "Conteúdos");
        screen(VirtualGymMultimediaContent.class);
        // Once the inquiry is put aside, moving to another screen brings no survey dialog back and
        // does not mark the inquiry read.
        assertNull(dialogWith("Satisfaction survey"));
        assertFalse(server.calls().contains("apiInquiries.php?method=setInquiryAsReaded"));
    }

    @Test
    public void aSurveyThatCannotLoadIsReported() {
        main = logIn();
        // With the server down, the list load fails: a dialog with the Surveys text appears and
        // the empty-list text is not shown.
        server.stop();
        tap(main.getWindow().getDecorView(), "Questionários");
        waitForDialog("Surveys");
        assertFalse(shows(screen(VirtualGymInquiryHistory.class), "You have no surveys."));
    }
}
