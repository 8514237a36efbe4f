/*
 * Shows a web page whose address comes from the "url" argument in a WebView with JavaScript and
 * zoom enabled. When no url is given, the WebView is hidden and a warning dialog is shown instead.
 */
package com.belvidex.village;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.belvidex.village.library.LayoutUtilities;

public class VirtualGymGenericWebViewFragment extends Fragment {
    private String url;
    private WebView webView;
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.supplementation_new, container, false);
        // getArguments() must be non-null here. A missing "url" key yields null, which
        // importAssents handles.
        url = getArguments().getString("url");
        importAssents();
        return rootView;
    }

    public void importAssents() {
        webView = (WebView) rootView.findViewById(R.id.webView);
        if (url == null) {
            webView.setVisibility(View.GONE);
            showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.loja_indes));
        } else {
            webView.setVisibility(View.VISIBLE);
            configStore();
        }
    }
    public void configStore() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // Posting defers the load to the view's message queue, so it runs after the current layout
        // pass.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });

    }
    private void showAlertDialogMessageOk(String title, String message) {
        new LayoutUtilities.CustomDialog(getActivity(), title, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
    }
}
