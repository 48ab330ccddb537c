/*
 * Shows a web page inside a toolbar-wrapped fragment. newInstance stores the URL and title as
 * arguments, and onCreateView sets the title and configures the WebView with JavaScript enabled.
 * onActivityCreated then loads the URL, after the view exists.
 */
package com.dalvefen.companion.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;

public class WebViewFragment extends BaseFragment {
    private WebView webView;

    static WebViewFragment newInstance(String url, String pageTitle) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();

        args.putString("URL", url);
        args.putString("NAME", pageTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // Loading happens here because webView is assigned in onCreateView, which runs first.
            webView.loadUrl(args.getString("URL"));
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        view = wrapWithToolbar(view, container);

        final Toolbar toolbar = findToolbar(view);
        toolbar.setTitle(requireArguments().getString("NAME"));

        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        return view;
    }
}
