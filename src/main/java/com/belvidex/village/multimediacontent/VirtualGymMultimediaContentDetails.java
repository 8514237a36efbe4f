package com.belvidex.village.multimediacontent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.MediaFullScreen;
import com.belvidex.village.R;
import com.belvidex.village.library.DatesUtilities;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MultimediaItem;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymMultimediaContentDetails extends Fragment {
    TextView textViewDescricao;
    TextView textViewDescricaoLonga;
    TextView textViewData;
    TextView textViewCategoria;

    ImageView imageViewThumb;

    ImageView imageViewOpenView;
    ImageButton imageViewAddRemoveFavs;

    WebView webView;

    RelativeLayout relativeLayoutWebView;
    LinearLayout linearLayoutMoreOptions;

    MultimediaItem mediaItem;


    ProgressBar progressBar;

    /**
     * Set in onCreateView before importarAssets, which reads preferences and converts dp through
     * it.
     */
    MainActivity mainActivity;
    SharedPreferences prefs;

    String categoria;

    int position;
    /**
     * Reads preferences and binds all views. The web view container is hidden from the start; the
     * full-screen activity is where the link opens.
     */
    private void importarAssets(View rootView) {
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        imageViewThumb = rootView.findViewById(R.id.imageViewThumb);

        imageViewOpenView = rootView.findViewById(R.id.imageViewOpenView);

        textViewDescricao = rootView.findViewById(R.id.textViewDescricao);
        textViewDescricaoLonga = rootView.findViewById(R.id.textViewDescricaoLonga);
        imageViewAddRemoveFavs = rootView.findViewById(R.id.imageViewAddRemoveFavs);

        textViewData = rootView.findViewById(R.id.textViewData);
        LayoutUtilities.setLeftDrawable(mainActivity, textViewData, R.drawable.calendario_conteudos, LayoutUtilities.dp2px(mainActivity, 15));
        textViewCategoria = rootView.findViewById(R.id.textViewCategoria);
        linearLayoutMoreOptions = rootView.findViewById(R.id.linearLayoutMoreOptions);
        LayoutUtilities.setLeftDrawable(mainActivity, textViewData, R.drawable.calendario_conteudos, LayoutUtilities.dp2px(mainActivity, 15));
        webView = rootView.findViewById(R.id.webView);

        progressBar = rootView.findViewById(R.id.progressBar);

        relativeLayoutWebView = rootView.findViewById(R.id.relativeLayoutWebView);
        relativeLayoutWebView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.multimedia_content_details, container, false);
        // The cast throws ClassCastException if the host is not MainActivity.
        mainActivity = (MainActivity) getActivity();
        importarAssets(rootView);

        // Arguments are required: a null bundle, or a missing "mediaItem", fails with a
        // NullPointerException on the lines below.
        Bundle bundle = getArguments();

        position = bundle.getInt("position");

        categoria = bundle.getString("categoria");


        mediaItem = (MultimediaItem) bundle.getSerializable("mediaItem");

        // The trailing " - " separates the title from the category text that sits after it.
        textViewDescricao.setText(mediaItem.descricao + " - ");
        textViewCategoria.setText(categoria);

        try {
            // If the date conversion throws, the raw dataRegisto string is shown instead.
            textViewData.setText(DatesUtilities.convertDateToExt(mediaItem.dataRegisto));
        } catch (Exception e) {
            textViewData.setText(mediaItem.dataRegisto);
        }

        // extractUrls returns HTML, and the helper renders it. LinkMovementMethod on the next line
        // is what makes the generated anchors respond to taps.
        LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewDescricaoLonga, extractUrls(mediaItem.descricaoLonga));
        textViewDescricaoLonga.setMovementMethod(LinkMovementMethod.getInstance());
        int mycolor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
        textViewDescricaoLonga.setLinkTextColor(mycolor);

        // Both memory policies apply together, so Picasso neither reads nor writes its memory
        // cache for this thumbnail and loads it again on every visit.
        Picasso.get().load(mediaItem.getLinkThumbnail())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(imageViewThumb);

        // Each placeholder is replaced everywhere it occurs. Example:
        // "v.php?id=#idConteudosMedia#&t=#token#" with id 42 and token "abc" becomes
        // "v.php?id=42&t=abc". A missing preference is replaced with an empty string.
        final String finalLink = mediaItem.getLink()
                .replace("#idConteudosMedia#", String.valueOf(mediaItem.idConteudosMedia))
                .replace("#numSocio#", prefs.getString("numSocio", ""))
                .replace("#typeOS#", "6")
                .replace("#token#", prefs.getString("accessToken", ""));

        // The thumbnail and the open icon launch the same intent, carrying the finished link and
        // the media type id.
        imageViewThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, MediaFullScreen.class);

                intent.putExtra("webViewDirectLink", finalLink);
                intent.putExtra("webViewDirectLinkType", mediaItem.getIdTiposMedia());

                startActivity(intent);
            }
        });

        imageViewOpenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, MediaFullScreen.class);

                intent.putExtra("webViewDirectLink", finalLink);
                intent.putExtra("webViewDirectLinkType", mediaItem.getIdTiposMedia());

                startActivity(intent);
            }
        });

        // Only items not yet marked as seen send the access record; the request runs without
        // blocking the view being returned.
        if (mediaItem.visto == 0) {
            RequestParams params = new RequestParams();
            params.put("numSocio", prefs.getString("numSocio", ""));
            params.put("idConteudosMedia", mediaItem.idConteudosMedia);


            // Same preferences file as the field; if no token is stored, the string "accessToken"
            // is used as the default.
            SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            RestClient.currentToken = prefs.getString("accessToken", "accessToken");
            RestClient.get("apiMediaContent.php?method=addClientAcessToContent", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String resultString = "";
                    try {
                        resultString = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(resultString);
                        // The code is read only to check that the reply parses; a parse failure is
                        // silently dropped.
                        Integer idSociosAuth = jsonObject.getInt("successAddClientAcessToContent");
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });
        }

        // The icon only mirrors the item's current favourite flag; this fragment sets no click
        // handler on it.
        if (mediaItem.isFav()) {
            imageViewAddRemoveFavs.setImageResource(R.drawable.fav_black);
        } else {
            imageViewAddRemoveFavs.setImageResource(R.drawable.fav_grey);
        }

        return rootView;
    }

    public static String extractUrls(String extract) {
        List<String> containedUrls = new ArrayList<String>();
        // The bracket class stops at whitespace, so a match ends at the first space or newline.
        String urlRegex = "((www.)+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(extract);

        while (urlMatcher.find()) {

            containedUrls.add(extract.substring(urlMatcher.start(0), urlMatcher.end(0)));
        }

        // The set keeps a repeated address from being prefixed twice, since replace already
        // changes every occurrence.
        for (String url : new HashSet<>(containedUrls)) {
            if (!url.contains("https://")) {
                extract = extract.replace(url, "https://" + url);
            }
        }

        while (extract.contains("https://https://") || extract.contains("https://http://") || extract.contains("http://https://")) {
            extract = extract.replace("https://https://", "https://");
            extract = extract.replace("https://http://", "http://");
            extract = extract.replace("http://https://", "http://");
        }

        // The second pattern needs a scheme followed by slashes or backslashes, so only addresses
        // prefixed above, or already full, become links.
        String urlRegex2 = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern2 = Pattern.compile(urlRegex2, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher2 = pattern2.matcher(extract);
        containedUrls.clear();

        while (urlMatcher2.find()) {

            containedUrls.add(extract.substring(urlMatcher2.start(0), urlMatcher2.end(0)));
        }
        for (String url2 : new HashSet<>(containedUrls)) {

            // The href value is written without quotes around it.
            extract = extract.replace(url2, "<b><a href=" + url2 + ">" + url2 + "</a></b>");
        }

        // Newlines become <br/> because the result is rendered as HTML, where a plain newline
        // would not show as a line break.
        extract = extract.replace("\n", "<br/>");

        return extract;
    }

}
