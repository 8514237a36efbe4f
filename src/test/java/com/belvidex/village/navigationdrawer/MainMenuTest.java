/*
 * Checks the main screen after log-in. It compares the unread badges on the home grid and the
 * bottom bar with the fake server's rows, and checks the usage reports sent on log-in and on
 * opening the messages. It also covers the member card shown as a QR code, a web-page entry the
 * gym defines, and the share screen. MenuTestBase supplies shown, title and the filtered rows;
 * AppTestBase supplies logIn, tap and the server. The expected badges are counted from the same
 * tables the app reads, so seeded rows change both sides alike.
 */
package com.belvidex.village.navigationdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.village.R;
import com.belvidex.village.VirtualGymGenericWebViewFragment;
import com.belvidex.village.notifications.VirtualGymListNotificationsFragment;
import com.belvidex.village.settings.SettingsFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainMenuTest extends MenuTestBase {

    /**
     * Returns the badge number only while its container is shown; a hidden badge reads as "".
     */
    static String badge(View item) {
        View badge = item.findViewById(R.id.linearLayoutNotifications);
        return badge.isShown() ? ((TextView) item.findViewById(R.id.labelNumberOfNotifications)).getText().toString() : "";
    }

    /** The member's unread rows of a table, as a badge shows them. */
    String unread(String table, String client, String flag) throws Exception {
        // Counts member 1001's rows whose flag is 0. A row without the flag defaults to 1 and
        // counts as read. The rows are fetched again on each pass, which matters little since the
        // server does not change during the loop.
        int n = 0;
        for (int i = 0; i < rows(table, client, "1001").length(); i++)
            n += rows(table, client, "1001").getJSONObject(i).optInt(flag, 1) == 0 ? 1 : 0;
        return String.valueOf(n);
    }

    @Test
    public void homeGridAndBottomBarOpenTheScreensWithTheUnreadBadges() throws Exception {
        // Unread rows are added before log-in so the first badge load already includes them.
        for (int i = 0; i < 2; i++)
            server.insert("messages", new JSONObject().put("numSocioDestino", "1001").put("statusLeitura", 0));
        server.insert("trainingPlans", new JSONObject().put("numSocio", "1001").put("lido", 0));
        server.insert("clientInquiries", new JSONObject().put("numSocio", "1001").put("statusLeituraCliente", 0));
        Activity main = logIn();
        View home = shown(main).getView();
        assertTrue(shown(main) instanceof MainMenuFragment);
        // In the home grid the badge sits two parents above the label's TextView.
        assertEquals(unread("clientInquiries", "numSocio", "statusLeituraCliente"), badge((View) withText(home, "Questionários").getParent().getParent()));
        assertEquals(unread("messages", "numSocioDestino", "statusLeitura"), badge(tab(main, "Mensagens")));
        assertEquals(unread("trainingPlans", "numSocio", "lido"), badge(tab(main, "Plano de Treino")));
        // After log-in the server must hold exactly one userOperations row of kind 21. Opening the
        // messages must add one row of kind 28.
        waitFor("the log-in usage report", () -> rows("userOperations", "fk_idOperacoesUtilizador", 21).length() == 1);

        tab(main, "Mensagens").performClick();
        idle();
        assertTrue(shown(main) instanceof VirtualGymListNotificationsFragment);
        assertEquals("Mensagens", title(main));
        // The main looper is moved three seconds ahead before waiting, so a report posted with a
        // delay gets the chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the messages usage report", () -> rows("userOperations", "fk_idOperacoesUtilizador", 28).length() == 1);

        // Going back to Home must bring the grid back before Settings is opened from it.
        tab(main, "Home").performClick();
        idle();
        assertTrue(shown(main) instanceof MainMenuFragment);
        tap(shown(main).getView(), "Definições");
        assertTrue(shown(main) instanceof SettingsFragment);
        assertEquals("Definições", title(main));
    }

    @Test
    public void memberShowsTheirCardAsAQrCode() throws Exception {
        Activity main = logIn();
        main.findViewById(R.id.imageViewQrCode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(withText(dialog.getWindow().getDecorView(), "Cartão de Sócio"));
        // The QR image is the first child of the dialog's content layout. Its pixels are decoded
        // with ZXing, so the test checks the encoded text rather than the image.
        Bitmap qr = ((BitmapDrawable) ((ImageView) ((ViewGroup) dialog.findViewById(R.id.linearLayoutDialogContent)).getChildAt(0)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))));
        assertEquals("VLG-1001-4821", read.getText());
    }

    @Test
    public void aGymDefinedEntryOpensItsWebPage() {
        Activity main = logIn();
        // Opening the gym's own entry shows the generic web-view fragment, titled with the entry's
        // label and loading its URL.
        tap(shown(main).getView(), "Horário do Clube");
        assertTrue(shown(main) instanceof VirtualGymGenericWebViewFragment);
        assertEquals("Horário do Clube", title(main));
        WebView page = shown(main).getView().findViewById(R.id.webView);
        assertEquals("https://village.gymcloud.example/horario", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void memberSharesTheAppWithTheLinkOfTheirLogIn() {
        Activity main = logIn();
        tap(shown(main).getView(), "Partilhar Aplicação");
        View screen = shown(main).getView();
        tap(screen, "More");
        // getNextStartedActivity takes the share intent, whose text carries an invite link with
        // member number 1001. "Copy link" then puts only that link on the clipboard.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Treina comigo no Village! https://village.gymcloud.example/app?convite=1001", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(screen, "Copy link");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://village.gymcloud.example/app?convite=1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

}
