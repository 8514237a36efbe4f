/*
 * Drives log-in from the launcher screen against the test server and checks both what the screens
 * show and what the server stored: the tokens table, sent emails and the call list. logInScreen
 * opens the log-in activity from the launcher and types the credentials, but leaves the connect
 * tap to each test. That lets the failure cases stop the server or change the required app version
 * first. The last test relies on the server refusing an expired token, the app renewing it and
 * then repeating the request.
 */
package com.belvidex.village.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.belvidex.village.R;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Log-in with username and password, its answers, log-out, and the token renewal that rests on it. */
public class LogInTest extends LoginTestSupport {

    /** The launcher's log-in screen with the credentials typed in. */
    private Activity logInScreen(String username, String password) {
        // Each call starts a fresh launcher; follow() moves on to the activity that the click
        // started.
        Activity launcher = startLauncher();
        launcher.findViewById(R.id.buttonLogin).performClick();
        Activity login = follow(launcher);
        type(login, R.id.editTextUsername, username);
        type(login, R.id.editTextPassword, password);
        return login;
    }

    @Test
    public void memberLogsInAndReachesHome() throws Exception {
        Activity login = logInScreen(USERNAME, PASSWORD);
        EditText password = login.findViewById(R.id.editTextPassword);
        // The eye icon toggles the transformation: the first tap shows the password and the second
        // hides it again.
        login.findViewById(R.id.imageViewShowHidePass).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.imageViewShowHidePass).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.bt_connect).performClick();
        Activity main = waitForNext(login);
        assertTrue(main instanceof MainActivity);
        List<String> home = visibleTexts(main.getWindow().getDecorView());
        assertTrue(home.toString(), home.contains("Ana Silva") && home.contains("1001") && home.contains("Agenda"));
        JSONArray tokens = server.table("tokens");
        assertEquals("1001", tokens.getJSONObject(0).getString("numSocio"));
        // The token the server issued is the one saved in the preferences as accessToken.
        assertEquals(tokens.getJSONObject(0).getString("token"), prefs().getString("accessToken", ""));
    }

    @Test
    public void wrongPasswordShowsTheServersAnswer() throws Exception {
        Activity login = logInScreen(USERNAME, "treino999");
        login.findViewById(R.id.bt_connect).performClick();
        waitForDialog("Utilizador ou palavra-passe incorretos.");
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a refused log-in the connect button is enabled again and no token row exists.
        assertTrue(login.findViewById(R.id.bt_connect).isEnabled());
        assertEquals(0, server.table("tokens").length());
    }

    @Test
    public void noAnswerFromTheServerShowsNoConnection() {
        Activity login = logInScreen(USERNAME, PASSWORD);
        server.stop();
        login.findViewById(R.id.bt_connect).performClick();
        // With the server stopped, the no-communication message is shown instead of a server
        // answer.
        waitForDialog(text(R.string.no_comunication_message));
        assertTrue(login.findViewById(R.id.bt_connect).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void outdatedAppAsksForTheUpdateInTheStore() throws Exception {
        // A current version of 2 on the server is expected to trigger the update dialog for this
        // build.
        server.setCurrentAppVersion(2);
        Activity login = logInScreen(USERNAME, PASSWORD);
        login.findViewById(R.id.bt_connect).performClick();
        waitForDialog(text(R.string.update_utilities_1));
        tap(dialogView(), text(R.string.update));
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens the app's own store page with ACTION_VIEW, and nothing else is
        // started after it.
        assertEquals("market://details?id=com.belvidex.village", store.getDataString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsSentByEmail() throws Exception {
        Activity login = logInScreen("", "");
        View forgot = login.findViewById(R.id.bt_forgotpassword);
        // The forgot-password button gets its listener only once the screen has loaded, so the
        // test waits before clicking.
        waitFor("the forgot-password button", forgot::hasOnClickListeners);
        forgot.performClick();
        Activity recover = follow(login);
        assertTrue(recover instanceof VirtualGymForgotPasswordActivity);
        type(recover, R.id.editTextUsernameOrEmail, USERNAME);
        recover.findViewById(R.id.bt_recoverPassword).performClick();
        // The dialog shows the address masked, while the full address appears only in the stored
        // email.
        waitForDialog("Enviámos para a*******a@example.com as instruções para definir uma nova palavra-passe.");
        JSONObject email = server.table("sentEmails").getJSONObject(0);
        assertEquals("ana.silva@example.com", email.getString("to"));
        // The mail body carries the recovery token that the server stored.
        assertTrue(email.getString("body").contains(server.table("passwordRecoveries").getJSONObject(0).getString("token")));
    }

    @Test
    public void logOutGoesBackToTheLauncherWithoutThePassword() {
        Activity main = logIn();
        tap(main.getWindow().getDecorView(), "Sair");
        tap(dialogView(), text(R.string.yes));
        Activity launcher = follow(main);
        assertTrue(main.isFinishing());
        assertTrue(launcher instanceof VirtualGymMainLoginActivity);
        // Log-out removes the saved password, and the launcher shows the log-in button again.
        assertFalse(prefs().contains("password"));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestRepeated() throws Exception {
        Activity main = logIn();
        String oldToken = prefs().getString("accessToken", "");
        server.expireTokens();
        tap(main.getWindow().getDecorView(), "Questionários");
        waitFor("the inquiries", () -> visibleTexts(main.getWindow().getDecorView()).contains(text(R.string.inquiry_9)));
        List<String> calls = server.calls();
        int renewal = calls.indexOf("apiUsers.php?method=generateTokenByClient");
        // The renewal call comes after the first inquiries request, which the server refused
        // because of the expired token, and the list request is repeated last.
        assertTrue(calls.toString(), renewal > calls.indexOf("apiInquiries.php?method=getAllInquiryOfClientApp"));
        assertEquals("apiInquiries.php?method=getAllInquiryOfClientApp", calls.get(calls.size() - 1));
        String newToken = prefs().getString("accessToken", "");
        assertNotEquals(oldToken, newToken);
        JSONArray tokens = server.table("tokens");
        // The new token in the preferences matches the latest row the server issued.
        assertEquals(newToken, tokens.getJSONObject(tokens.length() - 1).getString("token"));
    }
}
