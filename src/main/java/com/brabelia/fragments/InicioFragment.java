/*
 * Shows the start screen by inflating its layout. newInstance stores the section number in the
 * arguments under ARG_SECTION_NUMBER, a key the fragment takes from BaseFragment.
 */
package com.brabelia.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brabelia.R;

/**
 * Pantalla de inicio: el logo y el texto de bienvenida.
 */
public class InicioFragment extends BaseFragment {

    private static final String LOG_TAG = InicioFragment.class.getSimpleName();

    /**
     * The section number travels in the arguments Bundle so that it is still there when the system
     * recreates the fragment.
     */
    public static InicioFragment newInstance(int sectionNumber) {
        InicioFragment fragment = new InicioFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public InicioFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_inicio, container, false);
    }
}
