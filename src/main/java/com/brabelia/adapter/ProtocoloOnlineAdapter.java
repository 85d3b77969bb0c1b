/*
 * Shows the server's protocols in a list. Available protocols use a row layout with view, send and
 * save buttons, and those not yet available use a pending layout. getItemViewType reports the two
 * kinds, so a recycled row always has the layout of the item being bound. The constructor keeps
 * the user's role and login values, and getCount refreshes the password from the "datosLogin"
 * preferences each time the list asks for its size.
 */
package com.brabelia.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabelia.R;
import com.brabelia.dto.DtoProtocolo;

public class ProtocoloOnlineAdapter extends ArrayAdapter<DtoProtocolo>{
	
	private static class ViewHolder {
        protected TextView nroProtocolo;
        protected TextView fechaEntrega;
        protected TextView fechaCreacion;
        protected TextView medicoPaciente;
        protected TextView botonVer;
        protected TextView botonEnviar;
        protected TextView botonGuardar;
    }
	private Activity mContext;
	private static final int VER_PDF=1;
    private static final int ENVIAR_POR_EMAIL_PDF=2;
    private static final int DESCARGAR_PDF=3;
    private int type;	
	private String usuario;
	private String tipoDocMat;
	private String rol;
	private String clave;
	private DtoProtocolo[] protocolos = null;

    public ProtocoloOnlineAdapter(Activity context, DtoProtocolo[] protocolos,String rol,String tipoDocMat,String usuario,String clave) {
		super(context, R.layout.listview_protocolo_online_row, protocolos);
		mContext=context;
		this.protocolos=protocolos;
		this.rol=rol;
    	this.tipoDocMat=tipoDocMat;
        this.usuario=usuario;
        this.clave=clave;
	}
    
    @Override
    public int getCount(){    
    	// Reading here means every layout pass picks up a password changed since the adapter was
    	// built; a missing entry becomes an empty string.
    	SharedPreferences settings = mContext.getSharedPreferences("datosLogin",Activity.MODE_PRIVATE);
    	clave=settings.getString("claveLogeado", "");
    	return super.getCount();
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final DtoProtocolo protocolo = protocolos[position];
    			
    	View rowView;
    	// A new row is inflated only when nothing can be reused. The layout follows isDisponible,
    	// and both layouts must contain the four text views looked up below.
    	if (convertView==null){
        		ViewHolder viewHolder;
    			LayoutInflater inflater = mContext.getLayoutInflater();
    			viewHolder=new ViewHolder();
    			
    			if(protocolo.isDisponible()){
	    			rowView=inflater.inflate(R.layout.listview_protocolo_online_row, null);
	    			viewHolder.botonVer=(TextView)rowView.findViewById(R.id.ver_online);
	    			viewHolder.botonEnviar=(TextView)rowView.findViewById(R.id.enviar_online);
	    			viewHolder.botonGuardar=(TextView)rowView.findViewById(R.id.guardar_online);
	    			rowView.setTag(viewHolder);
    			} 
    			else{ //No disponible
    				rowView=inflater.inflate(R.layout.listview_protocolo_pendiente_row, null);
    				
    			}
	            viewHolder.nroProtocolo = (TextView) rowView.findViewById(R.id.nroProtocolo);
	            viewHolder.medicoPaciente = (TextView) rowView.findViewById(R.id.medico);
	            viewHolder.fechaCreacion = (TextView) rowView.findViewById(R.id.fechaCreacion);
	            viewHolder.fechaEntrega = (TextView) rowView.findViewById(R.id.fechaEntrega);
	            rowView.setTag(viewHolder);
    		
    	} else {
    		// The list only passes back a row of the same view type, so its tag already holds a
    		// ViewHolder for the matching layout.
    		rowView=convertView;
    	}
    	ViewHolder holder = (ViewHolder) rowView.getTag();
        // A patient ("P") sees the doctor's name and a doctor ("M" or "MO") the patient's; any
        // other role leaves the text as the layout or recycled row had it.
        if (rol.equalsIgnoreCase("P")){
    		holder.medicoPaciente.setText(mContext.getString(R.string.medico)+": "+protocolo.getMedico());
        } else if (rol.equalsIgnoreCase("M") || rol.equalsIgnoreCase("MO")){
        		holder.medicoPaciente.setText(mContext.getString(R.string.paciente)+": "+protocolo.getPaciente());
        }
        holder.nroProtocolo.setText(mContext.getString(R.string.protocolo)+": "+protocolo.getOrigenFormateado()+"-"+protocolo.getProtocoloFormateado());
        holder.fechaEntrega.setText(mContext.getString(R.string.fecha_entrega)+": "+protocolo.getFechaEntrega());
        holder.fechaCreacion.setText(mContext.getString(R.string.fecha_creacion)+": "+protocolo.getFechaProtocolo());
            	// Button views are looked up again on each bind, so a recycled available row has
            	// its holder refreshed.
            	if(protocolo.isDisponible()){ 
	        		holder.botonVer=(TextView)rowView.findViewById(R.id.ver_online);
	    			holder.botonEnviar=(TextView)rowView.findViewById(R.id.enviar_online);
	    			holder.botonGuardar=(TextView)rowView.findViewById(R.id.guardar_online);
	    	}  	
                
        return rowView;
    }
    
    @Override
	public int getViewTypeCount() {
        return 2;
    }
    /**
     * Type 0 is an available protocol and 1 a pending one, matching the two counted by
     * getViewTypeCount; with no array every position reports 1.
     */
    @Override
    public int getItemViewType(int position) {
    	if (protocolos!=null)
    		return protocolos[position].isDisponible()?0:1;
    	else
    		return 1;
    }
    
}
