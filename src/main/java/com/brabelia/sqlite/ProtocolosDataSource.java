/*
 * Stores protocol records (DtoProtocolo) in the table that ProtocolosSQLiteHelper defines. open
 * must be called before any other method, because database is null until then, and close releases
 * the connection afterwards. A record is identified by the triple of origen, protocolo and
 * delivery number. insertarOActualizarProtocolo looks the triple up with getProtocolo and then
 * inserts or updates. Reads go through cursorToProtocolo, which depends on the column order in
 * allColumns, and getProtocolosGuardados returns every row sorted by delivery date, newest first.
 */
package com.brabelia.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brabelia.dto.DtoProtocolo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ProtocolosDataSource {

/**
 * Set only by open; every query method dereferences it.
 */
private SQLiteDatabase database;
	
	private ProtocolosSQLiteHelper dbHelper;
	/**
	 * cursorToProtocolo reads these by position, so reordering them shifts every field; position
	 * 0, the id, is never copied into the DTO.
	 */
	private String[] allColumns = { 
			ProtocolosSQLiteHelper.COLUMNA_ID,
			ProtocolosSQLiteHelper.COLUMNA_ORIGEN ,
			ProtocolosSQLiteHelper.COLUMNA_PROTOCOLO,
			ProtocolosSQLiteHelper.COLUMNA_NROENTREGA ,
			ProtocolosSQLiteHelper.COLUMNA_FECHAPROTOCOLO,
			ProtocolosSQLiteHelper.COLUMNA_FECHAENTREGA, 
			ProtocolosSQLiteHelper.COLUMNA_PACIENTE ,
			ProtocolosSQLiteHelper.COLUMNA_MEDICO,
			ProtocolosSQLiteHelper.COLUMNA_TIPOUSUARIO
	};
	

	public ProtocolosDataSource(Context context) {
		dbHelper = new ProtocolosSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Only the non-key columns are rewritten, in every row that matches the triple; the keys are
	 * bound as strings through the placeholders. If no row matches, nothing changes and the method
	 * gives no sign of it.
	 */
	public void actualizarProtocolo(DtoProtocolo dtoProtocolo) {
		ContentValues values = new ContentValues();
		values.put(ProtocolosSQLiteHelper.COLUMNA_FECHAPROTOCOLO, dtoProtocolo.getFechaProtocolo());
		values.put(ProtocolosSQLiteHelper.COLUMNA_FECHAENTREGA, dtoProtocolo.getFechaEntrega());
		values.put(ProtocolosSQLiteHelper.COLUMNA_PACIENTE, dtoProtocolo.getPaciente());
		values.put(ProtocolosSQLiteHelper.COLUMNA_MEDICO, dtoProtocolo.getMedico());
		values.put(ProtocolosSQLiteHelper.COLUMNA_TIPOUSUARIO, dtoProtocolo.getTipoUsuario());

		database.update(ProtocolosSQLiteHelper.TABLE_PROTOCOLOS, values,
				ProtocolosSQLiteHelper.COLUMNA_ORIGEN + " = ? "
				+ " AND " +  ProtocolosSQLiteHelper.COLUMNA_PROTOCOLO + " = ? "
				+ " AND " +  ProtocolosSQLiteHelper.COLUMNA_NROENTREGA + " = ? ",
				new String[] {String.valueOf(dtoProtocolo.getOrigen()),
							 String.valueOf(dtoProtocolo.getProtocolo()),
							 String.valueOf(dtoProtocolo.getNroEnvio())});
		
	}
	
	public void insertarProtocolo(DtoProtocolo dtoProtocolo) {
		ContentValues values = new ContentValues();
		values.put(ProtocolosSQLiteHelper.COLUMNA_ORIGEN, dtoProtocolo.getOrigen() );
		values.put(ProtocolosSQLiteHelper.COLUMNA_PROTOCOLO, dtoProtocolo.getProtocolo() );
		values.put(ProtocolosSQLiteHelper.COLUMNA_NROENTREGA, dtoProtocolo.getNroEnvio() );
		
		values.put(ProtocolosSQLiteHelper.COLUMNA_FECHAPROTOCOLO, dtoProtocolo.getFechaProtocolo());
		values.put(ProtocolosSQLiteHelper.COLUMNA_FECHAENTREGA, dtoProtocolo.getFechaEntrega());
		values.put(ProtocolosSQLiteHelper.COLUMNA_PACIENTE, dtoProtocolo.getPaciente());
		values.put(ProtocolosSQLiteHelper.COLUMNA_MEDICO, dtoProtocolo.getMedico());
		values.put(ProtocolosSQLiteHelper.COLUMNA_TIPOUSUARIO, dtoProtocolo.getTipoUsuario());


		// insert returns the new row id, or -1 when the insert fails.
		long insertId = database.insert(ProtocolosSQLiteHelper.TABLE_PROTOCOLOS, null,
				values);
		
		// Queries the new row back by id and closes the cursor without reading any value from it.
		Cursor cursor = database.query(ProtocolosSQLiteHelper.TABLE_PROTOCOLOS,
				allColumns, ProtocolosSQLiteHelper.COLUMNA_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		cursor.close();
		

	}

	public void borrarProtocolo(Integer origen, Integer protocolo,
			Integer nroenvio) {
		
		// Deletes every row matching the triple; the values are written straight into the where
		// clause instead of being bound.
		database.delete(ProtocolosSQLiteHelper.TABLE_PROTOCOLOS, 
				ProtocolosSQLiteHelper.COLUMNA_ORIGEN + " = " + origen + 
				" AND " + ProtocolosSQLiteHelper.COLUMNA_PROTOCOLO + " = " + protocolo + 
				" AND " + ProtocolosSQLiteHelper.COLUMNA_NROENTREGA + " = " + nroenvio, null);
		
	}

	public DtoProtocolo getProtocolo(Integer origen, Integer protocolo,
			Integer nroenvio) {
		Cursor cursor = 
				database.query(ProtocolosSQLiteHelper.TABLE_PROTOCOLOS,
						allColumns, 
						ProtocolosSQLiteHelper.COLUMNA_ORIGEN + " = ? "
						+ " AND " +  ProtocolosSQLiteHelper.COLUMNA_PROTOCOLO + " = ? "
						+ " AND " +  ProtocolosSQLiteHelper.COLUMNA_NROENTREGA + " = ? ",
						new String[]{String.valueOf(origen),
								     String.valueOf(protocolo),
								     String.valueOf(nroenvio)},
						null, null, null, null);
		DtoProtocolo protocoloGuardado = null;
		// If several rows share the triple, only the first one returned is used; with no match the
		// method returns null.
		if(cursor != null &&  cursor.getCount() >= 1){			
			cursor.moveToFirst();
			protocoloGuardado = cursorToProtocolo(cursor);
			
		}
		
		cursor.close();
		return protocoloGuardado;
	}

	public ArrayList<DtoProtocolo> getProtocolosGuardados() {
		ArrayList<DtoProtocolo> protocolos = new ArrayList<DtoProtocolo>();

		Cursor cursor = database.query(ProtocolosSQLiteHelper.TABLE_PROTOCOLOS,
				allColumns, null, null, null, null, null);
		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DtoProtocolo protocolo = cursorToProtocolo(cursor);
			protocolos.add(protocolo);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		// Most recent delivery date first
		Collections.sort(protocolos,new Comparator<DtoProtocolo>(){  
			@Override
			public int compare(DtoProtocolo lhs, DtoProtocolo rhs) {
				// Both dates default to the current time. If the first parse fails, both stay
				// equal and compare as 0; if only the second fails, the lhs date is compared
				// against now.
				Date fecha1 = new Date();
				Date fecha2 = new Date();
				// Delivery dates are expected as day/month/year, and a new formatter is built for
				// each comparison.
				SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy"); 
				try {
					fecha1 = formato.parse(lhs.getFechaEntrega());
					fecha2 = formato.parse(rhs.getFechaEntrega());
					
				} catch (ParseException e) {
				}
				// An earlier lhs returns 1 and is placed after rhs. For example, an lhs one day
				// older than rhs sorts below it, which gives descending order.
				return (fecha1.getTime() == fecha2.getTime()) ? 0 : fecha1.getTime() < fecha2.getTime() ? 1 : -1;
			}  
	    }); 
		return protocolos;
	}

	private DtoProtocolo cursorToProtocolo(Cursor cursor) {
		DtoProtocolo protocolo = new DtoProtocolo();
		// Indices 1 to 8 follow allColumns: origen, protocolo, delivery number, the two dates,
		// paciente, medico and tipoUsuario.
		protocolo.setOrigen(cursor.getInt(1));
		protocolo.setProtocolo(cursor.getInt(2));
		protocolo.setNroEnvio(cursor.getInt(3));
		protocolo.setFechaProtocolo(cursor.getString(4));
		
		protocolo.setFechaEntrega(cursor.getString(5));
		protocolo.setPaciente(cursor.getString(6));
		protocolo.setMedico(cursor.getString(7));
		protocolo.setTipoUsuario(cursor.getString(8));
		
		return protocolo;
	}

	public void insertarOActualizarProtocolo(DtoProtocolo dtoProtocolo) {
		// This costs one lookup query before the write, and the two steps do not run in a
		// transaction.
		if(getProtocolo(dtoProtocolo.getOrigen(),dtoProtocolo.getProtocolo(),dtoProtocolo.getNroEnvio())==null){
			insertarProtocolo(dtoProtocolo);
		}else{
			actualizarProtocolo(dtoProtocolo);
		}
		
	}
	

}
