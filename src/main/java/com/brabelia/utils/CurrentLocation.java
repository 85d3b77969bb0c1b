package com.brabelia.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.brabelia.dto.DtoCentro;

import java.util.List;

/**
 * Ubicación actual del dispositivo (única para la aplicación), tomada de los proveedores GPS y de
 * red. Sin el permiso ACCESS_FINE_LOCATION no pide nada y getLocation() queda en null.
 */
public class CurrentLocation implements LocationListener {

    private static final String LOG_TAG = CurrentLocation.class.getSimpleName();
    private static final long TIEMPO_MINIMO_MS = 60000;
    private static final float DISTANCIA_MINIMA_METROS = 100;

    private static CurrentLocation instance;

    private Context mContext;
    private LocationManager locationManager;
    private Location location;

    private CurrentLocation(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized CurrentLocation getInstance(Context context) {
        // Se crea de nuevo sólo si cambió la aplicación (un proceso nuevo)
        if (instance == null || instance.mContext != context.getApplicationContext()) {
            instance = new CurrentLocation(context.getApplicationContext());
        }
        // Vuelve a pedir las actualizaciones, por si el permiso se dio después o se desacopló
        instance.acoplarGps();
        return instance;
    }

    private void acoplarGps() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, "Sin permiso de ubicacion");
            return;
        }
        List<String> proveedores = locationManager.getAllProviders();
        for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (proveedores.contains(proveedor)) {
                locationManager.requestLocationUpdates(proveedor, TIEMPO_MINIMO_MS, DISTANCIA_MINIMA_METROS, this);
                Location ultima = locationManager.getLastKnownLocation(proveedor);
                if (ultima != null && (location == null || ultima.getTime() > location.getTime())) {
                    location = ultima;
                }
            }
        }
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Distancia en metros desde la ubicación actual hasta el centro; 0 si no hay ubicación.
     */
    public double distanciaACentro(DtoCentro centro) {
        if (location == null) {
            return 0;
        }
        float[] resultado = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                centro.getLatitud(), centro.getLongitud(), resultado);
        return resultado[0];
    }

    public void desacoplarGps() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location nuevaUbicacion) {
        location = nuevaUbicacion;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
