package com.brabelia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabelia.tareas.DownloadIndicacionesTask;

/**
 * Mantiene la navegación dentro del WebView. Un link a un PDF se descarga y se abre con
 * DownloadIndicacionesTask. El diálogo recibido (puede ser null) se cierra al terminar de cargar.
 */
public class WebViewUrl extends WebViewClient {

    private static final String LOG_TAG = WebViewUrl.class.getSimpleName();

    private Activity activity;
    private ProgressDialog mDialog;

    public WebViewUrl(Activity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.mDialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.toLowerCase().endsWith(".pdf")) {
            Log.i(LOG_TAG, "Descargando PDF: " + url);
            new DownloadIndicacionesTask(activity).execute(url);
        } else {
            view.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
