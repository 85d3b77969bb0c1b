/*
 * Fills a list of centres, one row per DtoCentro with its name, address, a distance label and a
 * photo. getView takes the photo from a bundled drawable named after the centre code. When no such
 * drawable exists, it downloads the photo with Picasso from the URL Conexion supplies, sized by
 * the screen density through getImageSize. getDistancia turns the centre's distance into the row's
 * label.
 */
package com.brabelia.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelia.R;
import com.brabelia.dto.DtoCentro;
import com.brabelia.utils.Conexion;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CentroAdapter extends ArrayAdapter<DtoCentro>{
	private static final String LOG_TAG = CentroAdapter.class.getSimpleName();
	
	/**
	 * Kept as an Activity because getView needs its layout inflater.
	 */
	private Activity context;
    private DtoCentro[] centros = null;
    private List<DtoCentro> centrosSinFoto;
    
    static class ViewHolder {
        protected TextView nombre;
        protected TextView direccion;
        protected TextView distancia;
        protected ImageView foto;
    }

    public CentroAdapter(Activity context, DtoCentro[] centros) {
		super(context, R.layout.fragment_lista_laboratorios, centros);
		this.context=context;
        this.centros=centros;
        this.centrosSinFoto=new ArrayList<DtoCentro>();
	}
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	DtoCentro centro = centros[position];
      	ViewHolder viewHolder = new ViewHolder();

    	// A new row and holder are built on every call; convertView is not reused, so each row is
    	// inflated from scratch.
    	View rowView = context.getLayoutInflater().inflate(R.layout.listview_laboratorio_row, null);
        // configura el e agrega al ViewHolder
        viewHolder.nombre = (TextView) rowView.findViewById(R.id.nombre_centro); 
        viewHolder.direccion = (TextView) rowView.findViewById(R.id.direccion_centro);
        viewHolder.distancia = (TextView) rowView.findViewById(R.id.distancia_centro);
        viewHolder.foto = (ImageView) rowView.findViewById(R.id.foto);
        rowView.setTag(viewHolder);
        
        viewHolder.nombre.setText(centro.getCentro());
        viewHolder.direccion.setText(centro.getDireccion());
        viewHolder.distancia.setText(getDistancia(centro.getDistancia()));
        
        try{
			// For a code of 7 this looks up the drawable "centro_7". getIdentifier returns 0 when
			// it is absent, getDrawable then throws, and the catch block loads the image from the
			// server instead.
			int resID = getContext().getResources().getIdentifier("centro_"+centro.getCodigo().toString() , "drawable", getContext().getPackageName());
	        viewHolder.foto.setImageDrawable(getContext().getResources().getDrawable(resID));
	        Log.i(LOG_TAG,"Centro:"+centro.getCodigo().toString()+" - "+viewHolder.foto.getDrawable().getIntrinsicWidth()+" "+viewHolder.foto.getDrawable().getIntrinsicHeight());
			
      	} catch (Exception e){
      		//Busco la imagen en el server
      		Conexion conexion=new Conexion(getContext());
      		String urlImagen=conexion.getUrlImagenCentro();
      		viewHolder.foto.setImageDrawable(null);
      		Log.i(LOG_TAG,"Cargando: "+urlImagen+"?imagen=centro_"+centro.getCodigo().toString()+"_"+getImageSize());
      		
      		//Imagen provisoria, define el tamaño de la descarga
      		int resID2 = getContext().getResources().getIdentifier("centro_1", "drawable", getContext().getPackageName());
      		viewHolder.foto.setImageDrawable(getContext().getResources().getDrawable(resID2));
        	
      		// For code 7 on a medium-density screen the request is urlImagen plus
      		// "?imagen=centro_7_144x108". The download is resized to the placeholder's intrinsic
      		// size, and centro_nd is shown if it fails.
      		Picasso.with(context).load(urlImagen+"?imagen=centro_"+centro.getCodigo().toString()+"_"+getImageSize()).error(R.drawable.centro_nd).
      		resize(viewHolder.foto.getDrawable().getIntrinsicWidth(), viewHolder.foto.getDrawable().getIntrinsicHeight()).
      		into(viewHolder.foto);
	    }
        
        return rowView;
    } 
    
    /**
     * Treats the value as metres and truncates it to an integer: 0.6 gives an empty label, 350.7
     * gives " a 350 mts", 1000 stays " a 1000 mts" and 2500 gives " a 2 kms", because the
     * kilometre count uses integer division.
     */
    private String getDistancia(double distancia){
    	String resultado="";
    	Integer entero =(int)distancia;
    	if (entero==0)
    		resultado = ""; // TODO verificar idioma 
    	else if (entero>1000) {
    		resultado = " a "+entero/1000+ " kms";   
    	}
    	else
    		resultado = " a "+entero+ " mts"; 	
    	return resultado;
    }
    /**
     * Picks the size suffix for the image request from the screen density; medium, high and any
     * density not listed all use "144x108".
     */
    private String getImageSize(){
    	DisplayMetrics metrics =getContext().getResources().getDisplayMetrics();
    	String densidad="";
        switch (metrics.densityDpi)
    	{
        case DisplayMetrics.DENSITY_LOW: //TODO ver estos valores, puede que esten mal
            densidad = "72x54";
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            densidad = "144x108";
            break;
        case DisplayMetrics.DENSITY_HIGH:
            densidad = "144x108";
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            densidad = "192x144";
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
        	densidad = "256x192";
            break;
        case DisplayMetrics.DENSITY_TV:
        	densidad = "128x96";
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            densidad = "256x192";
	            break;
        default: 
        	densidad = "144x108";
	            break;
    	} 
    	return densidad;
    } 
}
