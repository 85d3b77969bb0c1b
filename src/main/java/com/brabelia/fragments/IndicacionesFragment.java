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
import android.widget.ProgressBar;

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.brabelia.R;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.WebViewUrl;

/**
 * Sub Clase del drawer que muestra la Pagina Web de Indicaciones.
 * <p/>
 * Activities que contengan este fragmento debe implementar la opción de Interacción del Fragmento {@link BaseFragment.OnFragmentInteractionListener}
 * para poder usar la logica necesaria ene le comportamiento de los fragmentos.
 * Usa el parametro {@link #newInstance} para crear una nueva instancia de este Framento.
 */
public class IndicacionesFragment extends BaseFragment {

    private static String LOG_TAG = IndicacionesFragment.class.getSimpleName();

    private ProgressDialog mDialog;
    private WebView mWebView;
    private BaseFragment.OnFragmentInteractionListener mListener;
    private ProgressBar progressBar;
    private IconRoundCornerProgressBar progressOne;

    /**
     * Usar este factory method para construir un nuevo fragmento.
     *
     * @param sectionNumber Numero con el fragmento a mostrar.
     * @return Una nueva instancia del IndicacionesFragment.
     */
    public static IndicacionesFragment newInstance(int sectionNumber) {
        IndicacionesFragment fragment = new IndicacionesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_indicaciones, container,
                false);
        mWebView = (WebView) view.findViewById(R.id.webViewIndicaciones);
        // para que la web no se cachee
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        progressOne = (IconRoundCornerProgressBar) view.findViewById(R.id.progress_one);
        progressOne.setProgressColor(getResources().getColor(R.color.hidalgo_barra));
        progressOne.setBackgroundColor(getResources().getColor(R.color.casi_blanco));
        progressOne.setIconBackgroundColor(getResources().getColor(R.color.hidalgo_barra));
        progressOne.setIconImageResource(R.drawable.icon_action_bar);

        Conexion c = new Conexion(getActivity());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setWebViewClient(new WebViewUrl(getActivity(), mDialog));

        mWebView.loadUrl(c.getUrlIndicaciones());

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        progressOne.setProgress(0);
        // WebView progress runs from 0 to 100. Both bars are hidden once it reaches 100.
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Resetting to 0 and then incrementing by the progress leaves the bar at exactly
                // that progress.
                progressBar.setProgress(0);
                // The callback can arrive after the fragment is detached, when getActivity()
                // returns null.
                if (getActivity() != null) {
                    getActivity().setProgress(progress * 100);
                }

                progressBar.incrementProgressBy(progress);
                progressOne.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressOne.setVisibility(View.GONE);
                }
            }
        });
        return view;

    }

    /**
     * This is not a Fragment callback, so the host activity has to call it. BACK steps back
     * through the web history when possible, and the key is still passed on to the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Estas 3 lineas son para que no se vuelva a traer el dialogo de progreso de la web
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
        }
        return getActivity().onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "Volvio del Mensaje de Error");
        //Estas 3 lineas son para que no se vuelva a traer el dialogo de progreso de la web
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                Log.i(LOG_TAG, "Ocultando el Dialogo");
                mDialog.dismiss();
            }
        }
        //Hay que hacer esta llamada asi retorna al fragment anterior
        getActivity().onBackPressed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
            // fails with a ClassCastException that names the activity.
            mListener = (BaseFragment.OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to a detached activity.
        mListener = null;
    }

}
