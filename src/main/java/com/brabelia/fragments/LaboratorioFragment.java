/*
 * Shows one centre's name, address, photo and, when a location is known, its distance. newInstance
 * puts the centre in the arguments and the location holder in a field. onCreateView reads both
 * back, asks CurrentLocation for the metres, and takes the photo either from a bundled drawable or
 * from the server through Picasso.
 */
package com.brabelia.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelia.R;
import com.brabelia.dto.DtoCentro;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.CurrentLocation;
import com.squareup.picasso.Picasso;

/**
 * Detalle de un centro: nombre, dirección, foto y, si se conoce la ubicación, la distancia.
 */
public class LaboratorioFragment extends BaseFragment {

    private static final String LOG_TAG = LaboratorioFragment.class.getSimpleName();
    private static final String ARG_CENTRO = "centro";

    private CurrentLocation gps;

    public static LaboratorioFragment newInstance(DtoCentro centro, CurrentLocation gps) {
        LaboratorioFragment fragment = new LaboratorioFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CENTRO, centro);
        fragment.setArguments(args);
        // CurrentLocation no es Serializable, así que no va en el Bundle
        fragment.gps = gps;
        return fragment;
    }

    public LaboratorioFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_laboratorio, container, false);
        DtoCentro centro = (DtoCentro) getArguments().getSerializable(ARG_CENTRO);

        ((TextView) view.findViewById(R.id.nombre_centro)).setText(centro.getCentro());
        ((TextView) view.findViewById(R.id.direccion_centro)).setText(centro.getDireccion());
        if (gps != null && gps.getLocation() != null) {
            // The metres are truncated to int. Above 1000, integer division gives whole
            // kilometres, so 2500 shows "a 2 kms" and exactly 1000 shows "a 1000 mts".
            int metros = (int) gps.distanciaACentro(centro);
            ((TextView) view.findViewById(R.id.distancia_centro))
                    .setText(metros > 1000 ? "a " + metros / 1000 + " kms" : "a " + metros + " mts");
        }

        // Igual que en CentroAdapter: la imagen "centro_<codigo>" incluida, o si no la del servidor
        ImageView foto = (ImageView) view.findViewById(R.id.foto);
        int resID = getResources().getIdentifier("centro_" + centro.getCodigo(), "drawable", getActivity().getPackageName());
        // getIdentifier returns 0 when no drawable named centro_<codigo> exists, and that sends
        // the photo to the server URL.
        if (resID != 0) {
            foto.setImageResource(resID);
        } else {
            String urlImagen = new Conexion(getActivity()).getUrlImagenCentro() + "?imagen=centro_" + centro.getCodigo() + "_144x108";
            Log.i(LOG_TAG, "Cargando: " + urlImagen);
            // centro_1 shows while the image loads, and centro_nd shows if the download fails.
            Picasso.with(getActivity()).load(urlImagen).placeholder(R.drawable.centro_1).error(R.drawable.centro_nd).into(foto);
        }
        return view;
    }
}
