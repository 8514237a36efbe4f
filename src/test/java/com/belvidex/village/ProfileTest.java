/*
 * Drives the member's profile screen after logging in: it checks the e-mail and manager fields,
 * answers the photo chooser with a real JPEG, and reads back what the server stored. It also
 * covers token renewal during the upload and the gym setting that hides the photo button.
 * openProfile and choosePhoto are shared steps, and choosePhoto needs the profile already open,
 * since it clicks that screen's button and answers the chooser started from the same Activity.
 */
package com.belvidex.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.belvidex.village.navigationdrawer.MenuTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ProfileTest extends MenuTestBase {

    /** Home -> the member's name -> their data. */
    private View openProfile(Activity main) {
        main.findViewById(R.id.textViewName).performClick();
        idle();
        assertTrue(shown(main) instanceof VirtualGymEditClientData);
        return shown(main).getView();
    }

    /** Change photo -> the picker answers with a 1200x900 JPEG. */
    private void choosePhoto(Activity main, View screen) throws Exception {
        screen.findViewById(R.id.buttonChangePhoto).performClick();
        // The chooser must have been started for a result; answering that intent below hands the
        // file URI to the app's result handler as if the member had picked it.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File jpeg = File.createTempFile("photo", ".jpg");
        // A blank 1200x900 RGB image is enough, because the tests only look at how its size
        // changes once stored.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // Exactly one userPhotos row for member 1001 means the upload finished and was stored
        // once, not twice.
        waitFor("the photo to be stored", () -> rows("userPhotos", "numSocio", "1001").length() == 1);
    }

    @Test
    public void memberSeesTheirDataAndChangesThePhoto() throws Exception {
        Activity main = logIn();
        View screen = openProfile(main);
        assertEquals("ana.silva@example.com", ((TextView) screen.findViewById(R.id.textViewEmail)).getText().toString());
        assertEquals("Carla Gestora", ((TextView) screen.findViewById(R.id.textViewManager)).getText().toString());

        choosePhoto(main, screen);
        // The photo sits Base64-encoded in the row's foto field; decoded, it reads back 800 pixels
        // wide, so the 1200-pixel source was reduced before it was stored.
        byte[] stored = Base64.getDecoder().decode(rows("userPhotos", "numSocio", "1001").getJSONObject(0).getString("foto"));
        assertEquals(800, ImageIO.read(new ByteArrayInputStream(stored)).getWidth());
        waitForDialog("A sua fotografia foi atualizada.");
    }

    @Test
    public void anExpiredTokenIsRenewedAndThePhotoSentAgain() throws Exception {
        Activity main = logIn();
        View screen = openProfile(main);
        // With tokens expired the first upload is refused, yet choosePhoto still waits for the
        // stored row, so a new token must be fetched and the photo sent again.
        server.expireTokens();
        choosePhoto(main, screen);
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
    }

    @Test
    public void aGymThatKeepsAccountsClosedOffersNoPhotoChange() throws Exception {
        // Set before logIn, so the profile is opened with this setting already on the server.
        server.setConfig("canEditAccount", 0);
        View screen = openProfile(logIn());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonChangePhoto).getVisibility());
    }
}
