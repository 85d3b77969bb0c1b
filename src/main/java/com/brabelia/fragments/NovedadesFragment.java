/*
 * Shows the news page from Conexion in a WebView with zoom enabled and caching turned off. Tablets
 * ask for 10 news items; phones leave the count to Conexion. Two progress bars, plus the
 * activity's progress indicator, follow the page load and are hidden when it reaches 100.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.brabelia.R;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.WebViewUrl;

public class NovedadesFragment extends BaseFragment {

    private static String LOG_TAG = NovedadesFragment.class.getSimpleName();

    private ProgressDialog mDialog;
    private WebView mWebView;
    private ProgressBar progressBar;
    private IconRoundCornerProgressBar progressOne;

    private OnFragmentInteractionListener mListener;

    public static NovedadesFragment newInstance() {
        NovedadesFragment fragment = new NovedadesFragment();
        return fragment;
    }
    public NovedadesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novedades, container, false);

        mWebView = (WebView)view.findViewById(R.id.webViewNovedades);

        // LOAD_NO_CACHE makes every load fetch the page from the network instead of reusing a
        // cached copy.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        progressOne = (IconRoundCornerProgressBar) view.findViewById(R.id.progress_one);
        progressOne.setProgressColor(getResources().getColor(R.color.hidalgo_barra));
        progressOne.setBackgroundColor(getResources().getColor(R.color.casi_blanco));
        progressOne.setIconBackgroundColor(getResources().getColor(R.color.hidalgo_barra));
        progressOne.setIconImageResource(R.drawable.icon_action_bar);

        Conexion c = new Conexion(getActivity());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);

        //Soporte para Zoom
        webSettings.setSupportZoom(true);
        //Se muestran controles para hacer zoom en la web
        webSettings.setBuiltInZoomControls(true);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);

        // WebViewUrl takes over page navigation and receives the dialog reference that onKeyDown
        // and onActivityResult dismiss.
        mWebView.setWebViewClient(new WebViewUrl(getActivity(), mDialog));

        mWebView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Null tells getUrlNovedades to build the URL without an explicit count.
        Integer cantidadNovedades = null;
        if(isTablet()) {
            cantidadNovedades = 10;
        }
        mWebView.loadUrl(c.getUrlNovedades(cantidadNovedades));


        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressOne.setProgress(0);


        mWebView.setWebChromeClient(new WebChromeClient() {

            // progress runs from 0 to 100. The bar is reset and then incremented, which leaves it
            // at exactly progress. The activity indicator uses the window range of 0 to 10000, so
            // a progress of 40 becomes 4000.
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(0);
                if(getActivity() != null) {
                    getActivity().setProgress(progress * 100);
                }
                progressBar.incrementProgressBy(progress);
                progressOne.setProgress(progress);

                // Once hidden at 100, the bars stay hidden for later page loads in this view.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressOne.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    /**
     * Masks the size bits of screenLayout, so both LARGE and XLARGE screens count as tablets.
     */
    private boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Not a Fragment callback, so it runs only when the activity calls it. The activity's own
     * onKeyDown still runs even after the WebView has gone back one page.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
        }
        return getActivity().onKeyDown(keyCode, event);
    }

    /**
     * Any returning result dismisses a visible dialog and then navigates back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(LOG_TAG, "Volvio del Mensaje de Error");

        if(mDialog != null) {
            if (mDialog.isShowing()) {
                Log.i(LOG_TAG, "Ocultando el Dialogo");
                mDialog.dismiss();
            }
        }

        getActivity().onBackPressed();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails with a ClassCastException if the host activity does not implement
            // OnFragmentInteractionListener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
