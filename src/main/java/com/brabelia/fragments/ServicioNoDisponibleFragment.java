/*
 * Shows an error text passed through newInstance. MenuBusquedasFragment places it in
 * R.id.container when a request fails or returns no data.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabelia.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class ServicioNoDisponibleFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the error text.
     */
    private static final String ARG_MSG_ERROR = "mensaje_error";


    public static ServicioNoDisponibleFragment newInstance(String error) {
        ServicioNoDisponibleFragment fragment = new ServicioNoDisponibleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MSG_ERROR, error);

        fragment.setArguments(args);
        return fragment;
    }

    public ServicioNoDisponibleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_servicio_no_disponible, container, false);

        TextView mTextView = (TextView) rootView.findViewById(R.id.codigoError);

        // getArguments() is used without a null check, so the fragment must be built through
        // newInstance. A null error leaves the layout's default text in the TextView.
        if (getArguments().get(ARG_MSG_ERROR) != null) {
            String codigoError = (String) getArguments().get(ARG_MSG_ERROR);
            mTextView.setText(codigoError);
        }

        return rootView;

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

}
