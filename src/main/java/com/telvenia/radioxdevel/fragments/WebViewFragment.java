/*
 * Shows a web page in a WebView, with the page URL and an optional menu title passed as arguments.
 * onCreate reads them, and onCreateView enables JavaScript and file access on the WebView and
 * loads the URL. onResume shows the shared back button and puts the title into the activity's
 * title view, and onPause hides the button again. Links followed inside the page load in the same
 * WebView.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainScreenHost;

public class WebViewFragment extends Fragment {
    public static final String logTag =
            WebViewFragment.class.getSimpleName();
    // argument keys: page url and menu title
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    WebView webView;
    View rootView;
    private String url = null;
    private String title = null;
    private MainScreenHost listener;
    public WebViewFragment() {
    }

    /**
     * The one-argument form leaves the title null, so onResume keeps whatever title the activity
     * already shows.
     */
    public static WebViewFragment newInstance(String param1) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public static WebViewFragment newInstance(String param1, String param2) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Focus moves to the WebView after the load starts, so key input goes to the page.
     */
    private void loadPage(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backBtn = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        // Hides the shared back button; onResume makes it visible again.
        backBtn.setVisibility(View.GONE);
    }
    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backBtn = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.VISIBLE);
        Log.d(logTag, "onResume mMenuTitle " + title);
        if (title != null) {
            AppCompatTextView mMenuTitle = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
            mMenuTitle.setText(title);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainScreenHost) {
            listener = (MainScreenHost) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_PARAM1);
            title = getArguments().getString(ARG_PARAM2);
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Loading the URL here and returning true keeps every followed link inside this WebView
        // rather than passing it to another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // url was read from the arguments in onCreate and stays null when none were given.
        loadPage(url);

        return rootView;
    }
}
