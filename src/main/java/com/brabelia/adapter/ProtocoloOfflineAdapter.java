/*
 * Binds saved protocols to list rows showing the protocol number, delivery and creation dates and
 * the doctor or patient name. Rows are reused through convertView, and a ViewHolder tag is created
 * only on first inflation. Which names appear depends on the user type stored in each
 * DtoProtocolo, defaulting to patient when it is null.
 */
package com.brabelia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabelia.R;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.fragments.ListaProtocolosOfflineFragment;

public class ProtocoloOfflineAdapter extends ArrayAdapter<DtoProtocolo>{
    static class ViewHolder {
        protected TextView nroProtocolo;
        protected TextView fechaEntrega;
        protected TextView fechaCreacion;
        protected TextView medico;
        protected TextView paciente;
        protected TextView botonVer;
        protected TextView botonEnviar;
        protected TextView botonBorrar;
    }
    private static int VER_PDF=1;
    private static int ENVIAR_PDF=2;
    private static int BORRAR_PDF=3;
    
	private ListaProtocolosOfflineFragment fragmento;
    private DtoProtocolo[] protocolos = null;

    /**
     * The fragment supplies the activity for the adapter and inflater, and the strings used as row
     * labels.
     */
    public ProtocoloOfflineAdapter(ListaProtocolosOfflineFragment fragmento, DtoProtocolo[] protocolos) {
		super(fragmento.getActivity(), R.layout.listview_protocolo_offline_row, protocolos);
		this.fragmento=fragmento;
        this.protocolos=protocolos;
		
	}
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A recycled row already carries its ViewHolder tag, so the lookups below run only when a
    	// new row is inflated.
    	View rowView=convertView;
    	
    	final DtoProtocolo protocolo = protocolos[position];
    	if (rowView==null){
    		rowView= fragmento.getActivity().getLayoutInflater().inflate(R.layout.listview_protocolo_offline_row, null);
            // configura el e agrega al ViewHolder
            ViewHolder viewHolder = new ViewHolder(); 
            viewHolder.nroProtocolo = (TextView) rowView.findViewById(R.id.nroProtocolo);
            viewHolder.medico = (TextView) rowView.findViewById(R.id.medico);
            viewHolder.paciente = (TextView) rowView.findViewById(R.id.paciente);
            viewHolder.fechaEntrega = (TextView) rowView.findViewById(R.id.fechaEntrega);
            viewHolder.fechaCreacion = (TextView) rowView.findViewById(R.id.fechaCreacion);
            viewHolder.botonVer = (TextView) rowView.findViewById(R.id.ver);
            viewHolder.botonEnviar = (TextView) rowView.findViewById(R.id.enviar);
            
            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // The default is written into the DtoProtocolo itself, so later binds of the same item,
        // and any other code holding it, see "P".
        if (protocolo.getTipoUsuario()==null)
        	protocolo.setTipoUsuario("P");// Por si se me olvida ponerlo en otro lado
        	if (protocolo.getTipoUsuario().equalsIgnoreCase("P")){
	    		holder.medico.setText(fragmento.getString(R.string.medico)+": "+protocolo.getMedico());
	    		holder.paciente.setText(fragmento.getString(R.string.paciente)+": "+protocolo.getPaciente());
		        } else if (protocolo.getTipoUsuario().equalsIgnoreCase("M") || protocolo.getTipoUsuario().equalsIgnoreCase("MO")){
		    		// For a doctor ("M" or "MO") the first line shows the patient and the second
		    		// line is hidden; any other type leaves both lines as they were.
		    		holder.medico.setText(fragmento.getString(R.string.paciente)+": "+protocolo.getPaciente());
		    		holder.paciente.setVisibility(View.GONE);
		        }
    		
    		// The label is the protocolo string followed by the formatted origin and number joined
    		// by a dash.
    		holder.nroProtocolo.setText(fragmento.getString(R.string.protocolo)+": "+protocolo.getOrigenFormateado()+"-"+protocolo.getProtocoloFormateado());
    		holder.fechaEntrega.setText(fragmento.getString(R.string.fecha_entrega)+": "+protocolo.getFechaEntrega());
    		holder.fechaCreacion.setText(fragmento.getString(R.string.fecha_creacion)+": "+protocolo.getFechaProtocolo());
				
        return rowView;
    } 
}
