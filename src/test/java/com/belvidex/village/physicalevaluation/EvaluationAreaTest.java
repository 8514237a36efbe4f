package com.belvidex.village.physicalevaluation;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;

/**
 * What the tests of the evaluation, content, inquiries and supplementation screens share: the survey
 * pages at this test's server, the server's tables and the pages the web views load.
 */
public abstract class EvaluationAreaTest extends AppTestBase {

    /** The survey pages' addresses are settings built from Constants.BASE_URL when ConstantsNew loads: point them at this test's server too. */
    @Before
    public void pointTheSurveyPagesAtTheServer() {
        // JUnit 4 runs AppTestBase's @Before methods before this one, so BASE_URL is read after
        // the base setup.
        ConstantsNew.URL_INQUIRY = Constants.BASE_URL + "ClientSurveyNew/";
        ConstantsNew.URL_CHECK_INQUIRY_RESPONSES = Constants.BASE_URL + "AnswersSurvey/";
    }

    /** A table the server holds (waitFor conditions throw no checked exceptions). */
    protected JSONArray table(String name) {
        try {
            return server.table(name);
        } catch (JSONException e) {
            // Turns the checked JSONException into a failure that a lambda may throw.
            throw new AssertionError(e);
        }
    }

    protected String loaded(WebView webView) {
        // Idle first, so that a load posted to the main looper has been made.
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
