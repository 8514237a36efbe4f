/*
 * Shows a media link in one of three viewers, chosen once in onCreate from the type extra. Images
 * load straight into the ImageView behind a progress dialog. A pdf comes from its cache file, or
 * from a download into that file, and renderPdf turns each page into a bitmap in a scrolling
 * column. Every other type loads in the WebView. A missing link, a failed download or an
 * unreadable pdf ends in a dialog whose button closes the screen, and the lifecycle callbacks
 * pause, resume and destroy the WebView.
 */
package com.belvidex.village;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Shows one media item full screen. The extras are "webViewDirectLink" (the address of the media)
 * and "webViewDirectLinkType", numbered as MultimediaItem.getIdTiposMedia(): 1 image, 2 video,
 * 3 pdf, 4 audio. Images are drawn with Picasso, video and audio play in a WebView, and a pdf is
 * downloaded to the cache folder and its pages drawn one under the other.
 */
public class MediaFullScreen extends AppCompatActivity {

    /**
     * Only 1 and 3 get their own viewer in onCreate, so 2, 4 and any unknown code all load in the
     * WebView.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_PDF = 3;
    public static final int TYPE_AUDIO = 4;

    /**
     * Filled from the extras in onCreate; when the intent has no extras the link stays null and
     * the no-link dialog is shown.
     */
    private String webViewDirectLink;
    private int webViewDirectLinkType;

    private WebView webView;
    private ImageView imageView;
    private ScrollView scrollViewPdf;
    private LinearLayout linearLayoutPdfPages;
    /**
     * Taken from getInstance rather than created here; onDestroy hides it too, so a dialog left up
     * by a load still in progress does not outlive the screen.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_full_screen);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        // Must run before the branches below, since each of them uses the views it looks up.
        importarAssets();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            webViewDirectLink = b.getString("webViewDirectLink");
            // Without a type the link is played in the WebView, as the exercise video is.
            webViewDirectLinkType = b.getInt("webViewDirectLinkType", TYPE_VIDEO);
        }

        // Null and empty links both end here; the return keeps any viewer from starting while the
        // dialog waits for its button.
        if (webViewDirectLink == null || webViewDirectLink.equals("")) {
            showAlertDialogMessageAndFinish(getString(R.string.warning), getString(R.string.media_full_screen_no_link));
            return;
        }

        if (webViewDirectLinkType == TYPE_IMAGE)
            showImage();
        else if (webViewDirectLinkType == TYPE_PDF)
            showPdf();
        else
            showWebView();
    }

    private void importarAssets() {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        webView = findViewById(R.id.webView);
        imageView = findViewById(R.id.imageView);
        scrollViewPdf = findViewById(R.id.scrollViewPdf);
        linearLayoutPdfPages = findViewById(R.id.linearLayoutPdfPages);

        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showImage() {
        imageView.setVisibility(View.VISIBLE);
        customProgres.showProgress(this, getString(R.string.wait_progress_dialog_message), true);
        // On a failed load Picasso shows the placeholder drawable and onError still hides the
        // dialog, so the screen stays open with the placeholder.
        Picasso.get().load(webViewDirectLink)
                .error(R.drawable.no_image_conteudos)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        customProgres.hideProgress();
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        customProgres.hideProgress();
                    }
                });
    }

    /**
     * Video and audio: the WebView plays a direct media file with its own controls, and also shows
     * the player pages that the server's video links point to.
     */
    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets a page that asks for autoplay start its media without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Together with the wide viewport, a page laid out wider than the screen is zoomed out to
        // fit its width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, links followed inside the page open in this WebView instead of
        // being handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(webViewDirectLink);
    }

    /**
     * The pdf is kept in the cache folder under a name taken from its address, so opening the same
     * document again draws it without downloading it.
     */
    private void showPdf() {
        scrollViewPdf.setVisibility(View.VISIBLE);
        File folder = new File(getCacheDir(), ConstantsNew.MEDIA_FOLDER);
        if (!folder.exists())
            folder.mkdirs();
        // Integer.toHexString reads the hash as unsigned, so a link whose hashCode is -1 is stored
        // as "ffffffff.pdf".
        final File file = new File(folder, Integer.toHexString(webViewDirectLink.hashCode()) + ".pdf");
        // A zero-length file counts as not cached and is downloaded again.
        if (file.exists() && file.length() > 0) {
            renderPdf(file);
            return;
        }

        customProgres.showProgress(this, getString(R.string.wait_progress_dialog_message), true);
        // The handler writes the response body into file, and onSuccess receives that same file to
        // draw.
        RestClient.getInstance().get(this, webViewDirectLink, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                customProgres.hideProgress();
                renderPdf(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                customProgres.hideProgress();
                // Drops whatever part of the file was written, so the next opening does not take
                // it for a cached copy.
                file.delete();
                showAlertDialogMessageAndFinish(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void renderPdf(File file) {
        linearLayoutPdfPages.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels;
        try {
            // PdfRenderer needs a seekable descriptor, so the file is opened directly rather than
            // streamed.
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
                PdfRenderer.Page page = pdfRenderer.openPage(i);
                // Each page fills the screen width and keeps its proportions.
                int height = Math.max(1, (int) ((float) width / page.getWidth() * page.getHeight()));
                // With the height above, a 1080 px screen and a 612 by 792 page give a 1080 by
                // 1397 bitmap; the Math.max floor of 1 keeps createBitmap from receiving a zero
                // height for a very flat page.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // render draws only the page content onto the bitmap, so the white fill is what
                // gives the page its background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();

                ImageView pageView = new ImageView(this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Leaves a 4 dp gap between pages in the column.
                layoutParams.bottomMargin = LayoutUtilities.dp2px(this, 4);
                linearLayoutPdfPages.addView(pageView, layoutParams);
            }
            // Closed only after every page has been drawn into its own bitmap, since the page
            // views keep the bitmaps and not the renderer.
            pdfRenderer.close();
            parcelFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A file that cannot be read is dropped, so the next opening downloads it again.
            file.delete();
            showAlertDialogMessageAndFinish(getString(R.string.warning), getString(R.string.media_full_screen_error));
        }
    }

    /**
     * The dialog's only button closes the screen, so each error path leaves the activity through
     * it.
     */
    private void showAlertDialogMessageAndFinish(String title, String message) {
        new LayoutUtilities.CustomDialog(this, title, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).showDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sound of a video or audio when the screen is left.
        if (webView != null)
            webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Hidden here as well, since a download or image load can still hold the dialog open when
        // the screen is closed.
        customProgres.hideProgress();
        if (webView != null) {
            // Loading is stopped before destroy so the WebView is torn down with no page still
            // arriving.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
