/*
 * Drives the launcher's three registration paths: with a registration code, by asking for the code
 * by e-mail, and by signing up as a lead. Each test starts from a launcher and ends by checking
 * both the screen reached and the fake server's tables. Screens are brought up one at a time
 * through follow or waitForNext, so each step needs the click before it to have started the next
 * activity. The second test seeds its own client row, and the third checks that the code a lead
 * receives is carried back into the registration form.
 */
package com.belvidex.village.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.belvidex.village.R;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Registration from the launcher: with a registration code, asking for one by e-mail, signing up as a lead. */
public class RegistrationTest extends LoginTestSupport {

    /**
     * follow starts the activity that the click launched, so the caller gets the registration
     * screen rather than the launcher.
     */
    private Activity registrationScreen(Activity launcher) {
        launcher.findViewById(R.id.buttonRegist).performClick();
        return follow(launcher);
    }

    @Test
    public void memberRegistersWithACodeAfterAnotherLoggedOut() throws Exception {
        // A member logs out first ("Sair", confirmed with yes), and follow brings up the activity
        // that log-out starts. Registration therefore begins from the launcher shown after another
        // member's session has ended.
        Activity main = logIn();
        tap(main.getWindow().getDecorView(), "Sair");
        tap(dialogView(), text(R.string.yes));
        Activity regist = registrationScreen(follow(main));
        type(regist, R.id.editTextUsername, "bruno");
        type(regist, R.id.editTextPassword, "forca2024");
        type(regist, R.id.editTextRepeatPassword, "forca2024");
        // The code is typed in lower case, yet the preference checked at the end must hold
        // BRUNO1002, in upper case.
        type(regist, R.id.editTextCustomerRegistCode, "bruno1002");
        regist.findViewById(R.id.bt_registUser).performClick();
        // waitForNext gives the server round trip time to finish before the next activity is
        // taken.
        Activity home = waitForNext(regist);
        assertTrue(home instanceof MainActivity);
        List<String> texts = visibleTexts(home.getWindow().getDecorView());
        // Bruno has no bottom-bar favourites, so the training plan sits in his home grid.
        assertTrue(texts.toString(), texts.contains("Bruno Costa") && texts.contains("Plano de Treino"));
        // Client 1002 on the server must now carry the typed username and password, so
        // registration wrote to the server and not only to the device.
        JSONObject bruno = server.client("1002");
        assertEquals("bruno", bruno.getString("username"));
        assertEquals("forca2024", bruno.getString("password"));
        assertEquals("BRUNO1002", prefs().getString("codRegisto", ""));
    }

    @Test
    public void memberAsksForTheRegistrationCodeByEmail() throws Exception {
        // A member whose address has a top-level domain longer than four letters.
        server.insert("clients", new JSONObject().put("numSocio", "1006").put("nome", "Filipa Rocha").put("email", "filipa.rocha@village.example")
                .put("fk_idStatusClientes", "1").put("fk_idGinasio", 2).put("codRegisto", "FILIPA1006").put("username", "").put("password", ""));
        // Client 1006 is seeded with an empty username and password just above, so the test does
        // not depend on the fixture's clients.
        Activity regist = registrationScreen(startLauncher());
        View requestCode = regist.findViewById(R.id.textViewRequestCode);
        // The link is not visible as soon as the screen opens, so the test waits for it before
        // clicking.
        await("the request-code link", () -> requestCode.getVisibility() == View.VISIBLE);
        requestCode.performClick();
        Activity number = follow(regist);
        type(number, R.id.editTextCustomerNumber, "1006");
        number.findViewById(R.id.bt_sendRegistCode).performClick();
        Activity confirm = waitForNext(number);
        EditText email = confirm.findViewById(R.id.editTextEmail);
        // The hint masks the part before the @ except its first and last letters. filipa.rocha has
        // 12 characters, so it shows as f, ten stars, then a. The domain, with its long top-level
        // part, is kept whole.
        assertEquals("f**********a@village.example", email.getHint().toString());
        email.setText("filipa.rocha@village.example");
        confirm.findViewById(R.id.bt_sendEmailRequestCode).performClick();
        waitForDialog(text(R.string.regist_19, "filipa.rocha@village.example"));
        tap(dialogView(), "Ok");
        // Dismissing the dialog returns the member to a new registration screen, which follow has
        // to start.
        assertTrue(follow(confirm) instanceof VirtualGymRegistActivity);
        // The fake server records each e-mail it is asked to send, with the address and the
        // member's registration code.
        JSONObject sent = server.table("sentEmails").getJSONObject(0);
        assertEquals("filipa.rocha@village.example", sent.getString("to"));
        assertEquals("FILIPA1006", sent.getString("codRegisto"));
    }

    @Test
    public void someoneWhoIsNotAMemberSignsUpAsALead() throws Exception {
        Activity regist = registrationScreen(startLauncher());
        tap(regist.getWindow().getDecorView(), text(R.string.regist_not_client_label));
        Activity lead = follow(regist);
        type(lead, R.id.editTextFirstName, "Rita");
        type(lead, R.id.editTextLastName, "Lopes");
        type(lead, R.id.editTextTel, "915000111");
        type(lead, R.id.editTextEmail, "rita.lopes@example.com");
        lead.findViewById(R.id.buttonSend).performClick();
        // Waiting for exactly one row in leads waits for the request and also fails if the
        // submission created two rows.
        await("the lead", () -> rows("leads") == 1);
        JSONObject stored = server.table("leads").getJSONObject(0);
        String code = stored.getString("codRegisto");
        // The generated code is read back from the stored lead because the test cannot know it in
        // advance.
        waitForDialog("Obrigado, Rita Lopes. Use o código " + code + " para criar a sua conta.");
        tap(dialogView(), text(R.string.settings_fragment_4));
        // Confirming the dialog finishes the lead screen. The registration screen beneath it then
        // holds the new code, locked against editing.
        assertTrue(lead.isFinishing());
        EditText codeField = regist.findViewById(R.id.editTextCustomerRegistCode);
        assertEquals(code, codeField.getText().toString());
        assertFalse(codeField.isEnabled());
        assertEquals("915000111", stored.getString("numeroTelemovel"));
        // The lead's numSocio leads to a client row that carries the same code.
        assertEquals(code, server.client(stored.getString("numSocio")).getString("codRegisto"));
    }
}
