/*
 * Shows a web page, whose address comes from Conexion.getUrlPreparacion, in a WebView with caching
 * off and zoom controls on. A WebChromeClient copies load progress onto a plain ProgressBar, a
 * rounded icon progress bar and the activity's own progress, and hides both bars once loading
 * reaches 100. onKeyDown and onActivityResult dismiss any showing dialog and move back. onAttach
 * requires the host activity to implement OnFragmentInteractionListener.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class DocumentacionFragment extends BaseFragment {

    private static String LOG_TAG = DocumentacionFragment.class.getSimpleName();

    private WebView mWebView;
    private ProgressDialog mDialog;
    private OnFragmentInteractionListener mListener;

    private ProgressBar progressBar;
    private IconRoundCornerProgressBar progressOne;

    /**
     * Stores the section number under ARG_SECTION_NUMBER, a key inherited from BaseFragment.
     */
    public static DocumentacionFragment newInstance(int sectionNumber) {
        DocumentacionFragment fragment = new DocumentacionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public DocumentacionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_documentacion, container, false);
    	
        mWebView = (WebView) view.findViewById(R.id.webViewDocumentacion);
        // Desactiva el cache del webview
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        progressOne = (IconRoundCornerProgressBar) view.findViewById(R.id.progress_one);
        progressOne.setProgressColor(getResources().getColor(R.color.hidalgo_barra));
        progressOne.setBackgroundColor(getResources().getColor(R.color.casi_blanco));
        progressOne.setIconBackgroundColor(getResources().getColor(R.color.hidalgo_barra));
        progressOne.setIconImageResource(R.drawable.icon_action_bar);

        Conexion c = new Conexion(getActivity());


        // Configuración del WebView
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        
        // Barras de scroll superpuestas en el borde de la vista
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Para evitar que se ocultan las barras
        mWebView.setScrollbarFadingEnabled( false );

        // Page navigation is handled by WebViewUrl, which receives the activity and the mDialog
        // reference as it stands at this point.
        mWebView.setWebViewClient(new WebViewUrl(getActivity(), mDialog));

        mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Cargando la URL de preparacion
        mWebView.loadUrl(c.getUrlPreparacion());


        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressOne.setProgress(0);

        mWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Resetting to 0 and then incrementing by progress leaves the bar at exactly
                // progress, for example 40 on a 40 percent report.
                progressBar.setProgress(0);
                // The activity progress scale runs from 0 to 10000, so the WebView's 0 to 100
                // value is multiplied by 100. The null check covers reports that arrive after the
                // fragment is detached.
                if(getActivity() != null)
                    getActivity().setProgress(progress * 100);

                progressBar.incrementProgressBy(progress);
                progressOne.setProgress(progress);

                if(progress == 100){
                    progressBar.setVisibility(View.GONE);
                    progressOne.setVisibility(View.GONE);
                }
            }
        });
        
        return view;
    }

    
    /**
     * Fragment has no such callback, so this runs only when called explicitly. It goes back one
     * page in the WebView history when it can, and in every case still forwards the key to the
     * activity, so one back press can both go back in the page and reach the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
        }
        return getActivity().onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every request code and result code is handled the same way: the dialog is closed and the
        // activity is sent back.
        Log.v(LOG_TAG, "Volvio del Mensaje de Error");
        if (mDialog != null && mDialog.isShowing()) {
            Log.v(LOG_TAG, "Ocultando el Dialogo");
            mDialog.dismiss();
        }
        getActivity().onBackPressed();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding on to the activity after detach.
        mListener = null;
    }
}
