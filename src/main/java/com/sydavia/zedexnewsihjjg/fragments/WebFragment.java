package com.sydavia.zedexnewsihjjg.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydavia.zedexnewsihjjg.MMAWebView;
import com.sydavia.zedexnewsihjjg.R;

/**
 * Shows one web page in an MMAWebView, with its title. The view is kept once made, so the page and
 * the loaded site menu stay when the fragment comes back from the back stack.
 */
public class WebFragment extends Fragment {
    public static final String TAG = "WebFragment";
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    public MMAWebView webView;
    private View mRoot;
    private String mUrl;
    private String mTitle;

    public static WebFragment newInstance(String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mUrl == null && getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
            mTitle = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_web, container, false);
            webView = mRoot.findViewById(R.id.webView);
            webView.setProgressbar(mRoot.findViewById(R.id.progressBar));
            navigateToPage(mUrl, mTitle);
        }
        getActivity().setTitle(mTitle);
        return mRoot;
    }

    public boolean isMenuLoaded() {
        return webView != null && webView.isMenuLoaded;
    }

    /**
     * Shows the page now if the web view exists, else once the view is made.
     */
    public void navigateToPage(String url, String title) {
        mUrl = url;
        mTitle = title;
        if (webView != null) {
            getActivity().setTitle(title);
            webView.loadUrl(url, true);
        }
    }
}
