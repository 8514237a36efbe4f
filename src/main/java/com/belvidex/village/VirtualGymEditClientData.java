/*
 * Shows the member's profile, read from the shared preferences, and lets the member replace the
 * photo when LoginUtilities.canEditAccount is 1. onCreateView binds the views, fills the texts
 * through getPref and loads the current photo with Picasso, bypassing its memory cache. A picked
 * image goes from onActivityResult to readPhoto, which scales it down and encodes it as JPEG into
 * the photo field, and then to updateUserPhoto, which posts those bytes. When the JSON status in
 * the answer is outside 200..299, the fragment registers as a token observer, sets requestToReload
 * to 1 and asks for a new token. onTokenChange then sends the same bytes again, or logs the member
 * out when no token was generated.
 */
package com.belvidex.village;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.library.CircleTransform;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * The member's data, opened from the photo, name or number in the main screen's header. The data
 * is the profile stored at login; the photo can be changed (when the gym's canEditAccount allows
 * it) by picking an image, which is sent as a JPEG to Constants.UPDATE_USER_PHOTO_URL.
 */
public class VirtualGymEditClientData extends Fragment implements TokenObserver {

    /**
     * Request code given to startActivityForResult; onActivityResult ignores any result that does
     * not carry it.
     */
    private static final int PICK_PHOTO = 8200;
    // Longest side, in pixels, of the photo that is sent.
    private static final int PHOTO_MAX_SIZE = 800;

    /**
     * Set in onCreateView from getActivity and used by every dialog, string lookup and request, so
     * none of these can run before onCreateView.
     */
    MainActivity mainActivity;
    private SharedPreferences prefs;
    /**
     * Shared progress dialog: shown when an upload starts and hidden on each outcome except a
     * token refresh, where it is passed to the token generator instead.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Set only when a token refresh starts; the fragment registers itself on it as observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * 1 while a token refresh started by this screen is pending, so onTokenChange knows it must
     * resend the photo.
     */
    private Integer requestToReload = null;

    private ImageView imageViewUser;
    private TextView textViewName, textViewNumSocioLabel, textViewNumSocio, textViewEmail, textViewPhone,
            textViewBirthDate, textViewAge, textViewGender, textViewManager;
    private Button buttonChangePhoto;

    // The photo waiting to be sent; kept so the upload can be repeated after a new token.
    private byte[] photo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.edit_client_data, container, false);
        mainActivity = (MainActivity) getActivity();
        // Views and prefs must be bound before setLayout reads them.
        importarAssets(v);
        setLayout();
        return v;
    }

    private void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // Same preference file that holds the login profile, the member number and the access
        // token used below.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        imageViewUser = v.findViewById(R.id.imageViewUser);
        textViewName = v.findViewById(R.id.textViewName);
        textViewNumSocioLabel = v.findViewById(R.id.textViewNumSocioLabel);
        textViewNumSocio = v.findViewById(R.id.textViewNumSocio);
        textViewEmail = v.findViewById(R.id.textViewEmail);
        textViewPhone = v.findViewById(R.id.textViewPhone);
        textViewBirthDate = v.findViewById(R.id.textViewBirthDate);
        textViewAge = v.findViewById(R.id.textViewAge);
        textViewGender = v.findViewById(R.id.textViewGender);
        textViewManager = v.findViewById(R.id.textViewManager);
        buttonChangePhoto = v.findViewById(R.id.buttonChangePhoto);
    }

    private void setLayout() {
        // Each field goes through getPref, so a missing value is shown as "-" instead of an empty
        // line.
        textViewName.setText(getPref("nome"));
        // Status "6" uses the alternative member number label, as in the main screen's header.
        if (prefs.getString("fk_idStatusClientes", "1").equals("6"))
            textViewNumSocioLabel.setText(String.format(mainActivity.getSafeString(R.string.client_number_label_2), ""));
        else
            textViewNumSocioLabel.setText(String.format(mainActivity.getSafeString(R.string.client_number_label), ""));
        textViewNumSocio.setText(getPref("numSocio"));
        textViewEmail.setText(getPref("email"));
        textViewPhone.setText(getPref("numeroTelemovel"));
        textViewBirthDate.setText(getPref("dataNascimentoCompleta"));
        textViewAge.setText(getPref("idade"));
        textViewGender.setText(getPref("sexo"));
        textViewManager.setText(getPref("gestorClienteMenu"));

        // Picasso shows the userhome placeholder until the download ends, and the same drawable if
        // it fails.
        loadPhoto();

        // The gym decides at login whether members may change their account.
        if (LoginUtilities.canEditAccount != null && LoginUtilities.canEditAccount == 1) {
            // The button and the photo share one listener, so tapping either opens the chooser.
            View.OnClickListener choosePhoto = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Accepts any image MIME type; the chooser lets the member choose which app
                    // supplies it.
                    intent.setType("image/*");
                    // Started from the fragment, so the result returns to this fragment's
                    // onActivityResult with PICK_PHOTO.
                    startActivityForResult(Intent.createChooser(intent, mainActivity.getSafeString(R.string.edit_client_change_photo)), PICK_PHOTO);
                }
            };
            buttonChangePhoto.setVisibility(View.VISIBLE);
            buttonChangePhoto.setOnClickListener(choosePhoto);
            imageViewUser.setOnClickListener(choosePhoto);
        } else {
            // Without permission no listener is set either, so tapping the photo does nothing.
            buttonChangePhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Stored values that are missing or the text "null" are shown as "-".
     */
    private String getPref(String key) {
        // Reads with "" as default; for example a stored "null" or "" gives "-", while "Ana" is
        // returned unchanged.
        String value = prefs.getString(key, "");
        return (value == null || value.equals("") || value.equals("null")) ? "-" : value;
    }

    /**
     * The same address and options as the photo in the main screen's header.
     */
    private String getPhotoUrl() {
        // The file name is the member number plus ".jpg", with "0" when no number is stored;
        // loadPhoto and the invalidation after an upload build the same address from it.
        return "https://cdn.example/images/gym/users/" + prefs.getString("numSocio", "0") + ".jpg";
    }

    private void loadPhoto() {
        // Scaled to a 120 dp square and cut to a circle; the two memory policies make Picasso
        // neither read nor write its memory cache, so a replaced photo is fetched again.
        Picasso.get()
                .load(getPhotoUrl())
                .resize(LayoutUtilities.dp2px(mainActivity, 120), LayoutUtilities.dp2px(mainActivity, 120))
                .placeholder(R.drawable.userhome)
                .error(R.drawable.userhome)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .transform(new CircleTransform())
                .into(imageViewUser);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results with no content URI leave the screen as
        // it is.
        if (requestCode != PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            // Kept in the field before the upload so that a token refresh can resend exactly the
            // same bytes.
            photo = readPhoto(data.getData());
        } catch (Exception e) {
            e.printStackTrace();
            showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.edit_client_photo_not_read));
            return;
        }
        updateUserPhoto();
    }

    /**
     * Reads the chosen image, scales it down so its longest side is at most PHOTO_MAX_SIZE and
     * returns it as JPEG bytes.
     */
    private byte[] readPhoto(Uri uri) throws IOException {
        // openInputStream can return null for some providers; that case is turned into an
        // IOException.
        InputStream inputStream = mainActivity.getContentResolver().openInputStream(uri);
        if (inputStream == null)
            throw new IOException("No stream for " + uri);
        // decodeStream returns null when the data is not a decodable image; that is also turned
        // into an IOException so the caller shows the warning.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        if (bitmap == null)
            throw new IOException("Not an image: " + uri);

        // Example: a 3000x2000 image has max 3000, scale 800/3000 = 0.2667, and becomes 800x533;
        // an image whose sides are both 800 or less is sent at its own size.
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max > PHOTO_MAX_SIZE) {
            float scale = (float) PHOTO_MAX_SIZE / max;
            // Math.max(1, ...) keeps each side at least one pixel; a 4000x2 strip would round its
            // height to 0 and gets 1 instead.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG quality 85 of 100; the whole encoded image is held in memory as the request body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Sends the photo as the raw JPEG body; the member is named by numSocio in the query.
     */
    private void updateUserPhoto() {
        // Returns without a request when nothing is pending, for example when a token change
        // arrives after a successful upload cleared the photo.
        if (photo == null)
            return;
        // The progress stays up until one of the handler outcomes hides it or the token generator
        // takes it over.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        ByteArrayEntity entity = new ByteArrayEntity(photo);

        // The token is read from prefs on each call, so a retry after onTokenChange uses whatever
        // token is stored at that moment.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        // The body is the raw JPEG bytes; the member is identified only by numSocio in the query
        // string.
        RestClient.postImage(mainActivity, Constants.UPDATE_USER_PHOTO_URL + "?numSocio=" + prefs.getString("numSocio", ""), entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    // If decoding fails, response stays "" and new JSONObject throws, which lands
                    // in the catch below with the no-communication message.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A status outside 200..299 means the token was refused: a new one is asked
                    // for, and onTokenChange sends the photo again.
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditClientData.this);
                            // Must be set before generateAccessToken, since onTokenChange checks
                            // it to decide whether to resend.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            // The progress is not hidden here; it stays up while the token
                            // generator runs.
                            return;
                        }
                    }

                    customProgres.hideProgress();
                    // The flag is a string parsed as an int; a missing key or a non-numeric value
                    // throws and the catch shows the no-communication message.
                    if (Integer.parseInt(jsonObject.getString("successUpdateUserMobilePhoto")) == 1) {
                        // The uploaded bytes are shown right away, circled like the Picasso image,
                        // instead of downloading the photo again.
                        imageViewUser.setImageBitmap(new CircleTransform().transform(BitmapFactory.decodeByteArray(photo, 0, photo.length)));
                        // Cleared after success so that a later token change does not send it
                        // again.
                        photo = null;
                        // Drops Picasso's cached entry for this address so the next loadPhoto
                        // downloads the new file.
                        Picasso.get().invalidate(getPhotoUrl());
                        // The success message is optional; when it has no title, the dialog gets
                        // an empty title.
                        if (jsonObject.has("message") && !jsonObject.getString("message").equals(""))
                            showAlertDialogMessage(jsonObject.has("title") ? jsonObject.getString("title") : "", jsonObject.getString("message"));
                    } else {
                        // The server's own title and message are used only when both are present;
                        // otherwise the generic no-communication text is shown.
                        if (jsonObject.has("title") && jsonObject.has("message"))
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The HTTP client calls this for transport errors and for HTTP status codes
                // outside the 2xx range.
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * A dialog with a single negative button labelled by settings_fragment_4 and no listener of
     * its own.
     */
    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(mainActivity, title, message)
                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    @Override
    public void onTokenChange(Integer isGenerated) {
        // 1 means a new token was generated; the photo is resent only if this screen started the
        // refresh. Any other value logs the member out.
        if (isGenerated == 1) {
            if (requestToReload != null && requestToReload == 1)
                updateUserPhoto();
            // Reset even when nothing was resent, so a later token change from elsewhere does not
            // trigger an upload.
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }
}
