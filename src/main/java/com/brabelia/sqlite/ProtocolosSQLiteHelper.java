/*
 * Defines the schema of the single protocolos table in the movilabDB.sqlite file and creates it
 * through SQLiteOpenHelper. The column-name constants are shared with ProtocolosDataSource, which
 * builds all of its queries from them. At schema version 1, any version change drops the table and
 * recreates it empty.
 */
package com.brabelia.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ProtocolosSQLiteHelper extends SQLiteOpenHelper {
	public static final String TABLE_PROTOCOLOS = "protocolos";
	public static final String COLUMNA_ID = "id";
	public static final String COLUMNA_ORIGEN = "origen";
	public static final String COLUMNA_PROTOCOLO = "protocolo";
	public static final String COLUMNA_NROENTREGA = "nroEntrega";
	public static final String COLUMNA_FECHAPROTOCOLO = "fechaProtocolo";
	public static final String COLUMNA_FECHAENTREGA = "fechaEntrega";
	public static final String COLUMNA_PACIENTE = "paciente";
	public static final String COLUMNA_MEDICO = "medico";
	/**
	 * The column defaults to P only when an insert leaves it out; insertarProtocolo always
	 * supplies it, even when the value is null.
	 */
	public static final String COLUMNA_TIPOUSUARIO = "tipoUsuario";

	private static final String DATABASE_NAME = "movilabDB.sqlite";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which erases every stored
	 * protocol.
	 */
	private static final int DATABASE_VERSION = 1;


	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_PROTOCOLOS + "("+ 
			COLUMNA_ID + " integer primary key autoincrement NOT NULL UNIQUE,"+
			COLUMNA_ORIGEN + " INTEGER NOT NULL,"+
			COLUMNA_PROTOCOLO + " INTEGER NOT NULL,"+
			COLUMNA_NROENTREGA + " INTEGER NOT NULL,"+
			COLUMNA_FECHAPROTOCOLO + " DATETIME,"+
			COLUMNA_FECHAENTREGA + " DATETIME,"+
			COLUMNA_PACIENTE + " VARCHAR,"+
			COLUMNA_MEDICO + " VARCHAR,"+
			COLUMNA_TIPOUSUARIO + " CHAR DEFAULT P"+
			");";

	public ProtocolosSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ProtocolosSQLiteHelper.class.getName(),
				" Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping before onCreate is required, because the create statement has no IF NOT EXISTS
		// and would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROTOCOLOS);
		onCreate(db);
	}

}
