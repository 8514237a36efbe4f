/*
 * Drives the settings screens end to end under Robolectric against the test server that the menu
 * test base provides. Each test logs in, opens Settings and taps rows by their visible text. It
 * then checks what the server stored in its tables, which calls it received, or which activity or
 * intent came next. Some tests expire the server's tokens first, to show that a screen renews its
 * token and repeats its request. Others point the base URL at port 1 of the loopback address to
 * force a failed request. The language test swaps in a security manager so that the app's exit
 * becomes a catchable exception.
 */
package com.belvidex.village.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.navigationdrawer.MenuTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.List;

/** A tall screen, so that the settings lists show all their rows. */
@Config(qualifiers = "h1600dp")
public class SettingsTest extends MenuTestBase {

    /**
     * Finds the row's label, takes its grandparent as the row, and reads that row's check box.
     * This only works while the row layout keeps the label two levels below the view that holds
     * the check box.
     */
    private static boolean checked(View screen, String row) {
        return ((CheckBox) ((View) withText(screen, row).getParent().getParent()).findViewById(R.id.checkBox)).isChecked();
    }

    @Test
    public void memberChoosesTheNotificationsTheyReceive() {
        Activity main = logIn();
        tap(openSettings(main), "Notifications");
        assertTrue(shown(main) instanceof NotificationSettingsActivity);
        View screen = shown(main).getView();
        // Waits for the last notification type's label, so that every row has been bound before
        // any check box is read.
        waitFor("the notification types", () -> withText(screen, "Avisos do clube") != null);
        // In the seeded data this member starts with one type checked and the other unchecked, so
        // the two taps below flip both of them.
        assertTrue(checked(screen, "Mensagens"));
        assertTrue(!checked(screen, "Avisos do clube"));

        tap(screen, "Mensagens");
        tap(screen, "Avisos do clube");
        // The check compares the JSON text, so the stored rows must match in row order and field
        // order as well as in content.
        waitFor("both changes stored", () -> rows("clientNotificationTypes", "numSocio", "1001").toString().equals(
                "[{\"numSocio\":\"1001\",\"fk_idTipoNotificacoes\":2},{\"numSocio\":\"1001\",\"fk_idTipoNotificacoes\":3},"
                        + "{\"numSocio\":\"1001\",\"fk_idTipoNotificacoes\":4}]"));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheNotificationTypesLoadedOrTheChangeSentAgain() throws Exception {
        Activity main = logIn();
        View settings = openSettings(main);
        // Expiring the tokens before the tap makes the notification screen's first request fail on
        // its token. The check on the token call below shows that the screen renewed its token
        // before the list loaded.
        server.expireTokens();
        tap(settings, "Notifications");
        View screen = shown(main).getView();
        waitFor("the notification types", () -> withText(screen, "Avisos do clube") != null);
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));

        // A second expiry covers the other path, where the change itself is renewed and sent
        // again. Exactly one row for type 4 shows that the change was stored once and not twice.
        server.expireTokens();
        tap(screen, "Avisos do clube");
        waitForReplies();
        assertEquals(1, rows("clientNotificationTypes", "fk_idTipoNotificacoes", 4).length());
    }

    @Test
    public void aNotificationChangeThatFailsAfterTheMemberLeftIsNoCrash() {
        Activity main = logIn();
        tap(openSettings(main), "Notifications");
        View screen = shown(main).getView();
        waitFor("the notification types", () -> withText(screen, "Avisos do clube") != null);
        // Pointing the base URL at port 1 of the loopback address makes the request that the click
        // sends fail.
        Constants.BASE_URL = "http://127.0.0.1:1/";
        ((View) withText(screen, "Avisos do clube").getParent().getParent()).findViewById(R.id.checkBox).performClick();
        main.onBackPressed(); // before the answer: the screen is gone when it comes
        ((FragmentActivity) main).getSupportFragmentManager().executePendingTransactions();
        waitForReplies();
        idle();
        // The settings list is still the shown screen, which shows that the late failure neither
        // crashed nor moved the app elsewhere.
        assertTrue(shown(main) instanceof SettingsFragment);
    }

    @Test
    public void aScreenLeftBeforeItsTokenWasRenewedIsNotCalledOnTheNextRenewal() throws Exception {
        Activity main = logIn();
        View settings = openSettings(main);
        server.expireTokens();
        // The member goes back as soon as the screen opens, before its list arrives.
        tapAndLeaveAtOnce(main, settings, "Notifications");
        // The quick exit leaves Settings on top. The second visit below must still load its list
        // after the renewal that the first visit started.
        assertTrue(shown(main) instanceof SettingsFragment);
        tap(shown(main).getView(), "Notifications");
        View screen = shown(main).getView();
        waitFor("the notification types", () -> withText(screen, "Avisos do clube") != null);
    }

    /**
     * The menu favourites expected after swapAFavourite, compared as JSON text: three entries for
     * member 1001, with orders 1 to 3.
     */
    private static final String NEW_FAVOURITES = "[{\"numSocio\":\"1001\",\"idTituloOpcoesMenuMobile\":1,\"order\":1},"
            + "{\"numSocio\":\"1001\",\"idTituloOpcoesMenuMobile\":4,\"order\":2},"
            + "{\"numSocio\":\"1001\",\"idTituloOpcoesMenuMobile\":16,\"order\":3}]";

    /** Settings -> Menu: the classes map leaves the bottom bar, the settings join it; Apply. */
    private void swapAFavourite(Activity main) {
        tap(openSettings(main), "Menu");
        assertTrue(shown(main) instanceof NotificationMenuSettingsActivity);
        View screen = shown(main).getView();
        tap(screen, "Mapa de Aulas");
        tap(screen, "Definições");
        main.findViewById(R.id.buttonApply).performClick();
    }

    @Test
    public void memberChoosesTheBottomBarFavourites() {
        Activity main = logIn();
        swapAFavourite(main);
        // Waits for the server first, then for the bottom bar to rebuild with the settings item in
        // it.
        waitFor("the favourites stored", () -> rows("menuFavourites", "numSocio", "1001").toString().equals(NEW_FAVOURITES));
        // The tab helper throws an AssertionError while the tab is missing. The poll counts that
        // as not ready yet instead of failing the test.
        waitFor("the new bottom bar", () -> {
            try {
                return tab(main, "Definições") != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        // After another tab is opened and back is pressed twice, the screen shown must list the
        // item that was taken off the bar.
        tab(main, "Mensagens");
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertNotNull(withText(shown(main).getView(), "Mapa de Aulas"));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheFavouritesSentAgain() throws Exception {
        Activity main = logIn();
        // The tokens expire before the swap, so Apply must renew its token and send again. The
        // same stored JSON as in the plain test proves that it did.
        server.expireTokens();
        swapAFavourite(main);
        waitFor("the favourites stored", () -> rows("menuFavourites", "numSocio", "1001").toString().equals(NEW_FAVOURITES));
    }

    @Test
    public void aFavouriteThatCannotBeSavedIsReported() throws Exception {
        Activity main = logIn();
        // With an unreachable base URL, Apply fails and the connection dialog is shown. The stored
        // favourites stay as they were: still three rows, with item 2 still at order 2.
        Constants.BASE_URL = "http://127.0.0.1:1/";
        swapAFavourite(main);
        waitFor("the failure", () -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No connection") != null);
        assertEquals(3, rows("menuFavourites", "numSocio", "1001").length());
        assertEquals(2, rows("menuFavourites", "idTituloOpcoesMenuMobile", 2).getJSONObject(0).getInt("order"));
    }

    @Test
    public void aFourthFavouriteIsRefused() {
        Activity main = logIn();
        tap(openSettings(main), "Menu");
        tap(shown(main).getView(), "Definições");
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You can choose at most 3 favourite menu items."));
        assertTrue(!main.findViewById(R.id.buttonApply).isEnabled());
    }

    @Test
    public void memberTurnsAutomaticLogInOffAndOn() {
        Activity main = logIn();
        View settings = openSettings(main);
        // The first tap turns automatic log-in off. A fresh launcher then shows its log-in button,
        // and the server has seen only the one log-in that logIn made.
        tap(settings, "Automatic login");
        Activity launcher = startLauncher();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(1, server.calls().stream().filter(c -> c.endsWith("loginUserClient")).count());

        // The second tap turns it back on, so the next launcher starts the next activity by
        // itself, and that activity must be the main activity.
        tap(settings, "Automatic login");
        Activity again = startLauncher();
        waitFor("the automatic log-in", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("com.belvidex.village.navigationdrawer.MainActivity", follow(again).getClass().getName());
    }

    @Test
    public void memberChangesTheLanguageAndTheAppRestartsInIt() {
        Activity main = logIn();
        openSettings(main).findViewById(R.id.imageViewES).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Keeps the current security manager so that the finally block can restore it whatever the
        // tap does.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything so that the test can go on. checkExit turns the app's
        // call to end the process into a SecurityException that the catch below swallows.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            tap(dialog, "Change");
            // Reached only if Change returned without trying to end the app.
            fail("the app did not end");
        } catch (SecurityException ended) {
        } finally {
            System.setSecurityManager(before);
        }
        // After the exit the launcher is started again; it is followed and must log in by itself
        // in Spanish.
        Activity launcher = follow(main);
        waitFor("the automatic log-in", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Activity restarted = follow(launcher);
        assertEquals("es", restarted.getResources().getConfiguration().locale.getLanguage());
        List<String> calls = server.calls();
        // The server's language list is indexed like its call list, so the entry at the position
        // of the last log-in call is the locale sent with that call.
        assertEquals("es_ES", server.languages().get(calls.lastIndexOf("apiUsers.php?method=loginUserClient")));

        // The app's texts come from values-es: the launcher, Home, the log-out, the log-in screen, Home again
        assertNotNull(withText(launcher.getWindow().getDecorView(), "¡Hola, te damos la bienvenida!"));
        assertEquals("Iniciar sesión", ((TextView) launcher.findViewById(R.id.buttonLogin)).getText().toString());
        assertEquals("Registrarse", ((TextView) launcher.findViewById(R.id.buttonRegist)).getText().toString());
        assertNotNull(withText(restarted.getWindow().getDecorView(), "Número de socio: "));
        tab(restarted, "Inicio");
        tap(restarted.getWindow().getDecorView(), "Sair"); // the menu titles are the server's
        View logOut = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(logOut, "¿Quieres cerrar sesión?"));
        // Confirming the log-out leads back to the launcher and then to the log-in screen. Their
        // labels and hints are checked in Spanish before the member logs in again and Home must
        // show.
        tap(logOut, "Sí");
        Activity again = follow(restarted);
        assertNotNull(withText(again.getWindow().getDecorView(), "Registrarse"));
        tap(again.getWindow().getDecorView(), "Iniciar sesión");
        Activity login = follow(again);
        assertNotNull(withText(login.getWindow().getDecorView(), "¿Has olvidado tu contraseña?"));
        EditText username = login.findViewById(R.id.editTextUsername), password = login.findViewById(R.id.editTextPassword);
        assertEquals("Nombre de usuario", username.getHint().toString());
        assertEquals("Contraseña", password.getHint().toString());
        username.setText(USERNAME);
        password.setText(PASSWORD);
        login.findViewById(R.id.bt_connect).performClick();
        waitFor("Home", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity home = follow(login);
        assertNotNull(withText(home.getWindow().getDecorView(), "Número de socio: "));
    }

    @Test
    public void settingsRateSupportPrivacySocialAndVersion() {
        Activity main = logIn();
        View settings = openSettings(main);
        tap(settings, "Rate us");
        // Each tap fires an intent. getNextStartedActivity removes the intent it returns, so each
        // check reads the intent from the tap just before it.
        assertEquals("market://details?id=com.belvidex.village", shadowOf(main).getNextStartedActivity().getDataString());
        tap(settings, "Contact support");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(settings, "Privacy policy");
        assertEquals("https://vendor.example/en/privacy-policy/", shadowOf(main).getNextStartedActivity().getDataString());
        tap(settings, "Follow us on Facebook");
        assertEquals("https://village.gymcloud.example/facebook", shadowOf(main).getNextStartedActivity().getDataString());
        // The version shown at the foot of the settings list.
        assertNotNull(withText(settings, "1.0"));
    }
}
