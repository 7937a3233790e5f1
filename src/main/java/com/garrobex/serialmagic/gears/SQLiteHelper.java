/*
 * Wraps one Android SQLiteDatabase connection kept in myDB and turns table names, column lists and
 * WHERE fragments passed as strings into SQL statements, logging each step through the app's
 * global logger. A constructor or createDB/openDB sets myDB and records the path in
 * m_DatabaseName, so reopenLastDB can open the same file again. Most other methods first check
 * that myDB is non-null and open, then run their statement, and report failure by logging and
 * returning false, null, 0 or -1 rather than throwing. Cursor-returning methods hand the cursor to
 * the caller; select, selectColumn and getHeader copy the rows into arrays and close the cursor
 * themselves.
 */
package com.garrobex.serialmagic.gears;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Map;


public class SQLiteHelper {

	/**
	 * Path passed to the latest create/open call. It is assigned before the open is attempted, so
	 * a failed open still replaces it, and reopenLastDB reuses it.
	 */
	private String m_DatabaseName = "";
	/**
	 * Null until a create/open succeeds. closeDB does not reset it, so after closing it is
	 * non-null but not open, which is why methods test both conditions.
	 */
	private SQLiteDatabase myDB = null;

	/**
	 * SQLiteHelper
	 *  
	 * @param   strDBName
	 * @param   bCreate
	 */
	SQLiteHelper( String strDBName, boolean bCreate ) {
		m_DatabaseName = strDBName;
		// Failures are only logged here, so a caller must check isOpened() before using a helper
		// built this way.
		if ( bCreate )
			createDB( strDBName );
		else
			openDB( strDBName );
		return;
	}

	/**
	 * SQLiteHelper
	 *
	 * @param   strDBName
	 * @param   bCreate
	 * @param   bSafeWrite - keep SQLite's synchronous writes (see openDB(String, boolean))
	 */
	public SQLiteHelper( String strDBName, boolean bCreate, boolean bSafeWrite ) {
		m_DatabaseName = strDBName;
		if ( bCreate )
			createDB( strDBName );
		else
			openDB( strDBName );
		// Runs after create/open because both of them set synchronous=OFF, and FULL must override
		// that. The isOpened guard avoids calling into a null connection when the open failed.
		if ( bSafeWrite && isOpened() )
			myDB.execSQL( "PRAGMA synchronous=FULL" );
	}

	/**
	 * isOpened
	 * 
	 * @return  boolean
	 *   true - if DB opened
	 */
	public boolean isOpened() {

		if ( (myDB != null) && (myDB.isOpen() == true) )
			return true;
		return false;
	}

	/**
	 * openDB
	 *  
	 * @param   strDBName
	 * 
	 * @return  boolean
	 *   true - DB opened successfully 
	 */
	public boolean openDB( String strDBName ) {

		m_DatabaseName = strDBName;
		boolean bOpened = true;
		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.openDB: %s\n", m_DatabaseName );
		try {
			myDB = SQLiteDatabase.openDatabase( m_DatabaseName, null, 0x00000010 );
			SerialMagicGearsApp.gLogger.putt( "DB opened\n" );
			// With synchronous writes off, SQLite does not wait for data to reach storage, which
			// makes writes faster. The bSafeWrite overloads switch this back to FULL afterwards.
			// count_changes=OFF stops change counts from being returned as result rows.
			myDB.execSQL( "PRAGMA synchronous=OFF" );
			myDB.execSQL( "PRAGMA count_changes=OFF" );
			SerialMagicGearsApp.gLogger.putt( "PRAGMA synchronous=OFF\n" );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't open DB: %s\n", e.toString() );
		}
		// The result depends on the state of myDB after the attempt, not on whether an exception
		// was caught.
		if ( (myDB == null) || (myDB.isOpen() == false) )
			bOpened = false;
		return bOpened;
	}

	/**
	 * openDB
	 *
	 * @param   strDBName
	 * @param   bSafeWrite - true keeps synchronous writes on, so the last changes survive a power
	 *                       loss; false is openDB(strDBName)
	 *
	 * @return  boolean
	 *   true - DB opened successfully
	 */
	public boolean openDB( String strDBName, boolean bSafeWrite ) {
		// Delegates first because the plain openDB always sets synchronous=OFF, and FULL has to be
		// applied after that.
		boolean bOpened = openDB( strDBName );
		if ( bOpened && bSafeWrite )
			myDB.execSQL( "PRAGMA synchronous=FULL" );
		return bOpened;
	}

	/**
	 * reopenLastDB
	 * 
	 * @return  boolean
	 *   true - DB opened successfully 
	 */
	public boolean reopenLastDB() {
		// Goes through the plain openDB, so synchronous writes are OFF again even if the last open
		// asked for safe writes.
		return openDB( m_DatabaseName );
	}

	/**
	 * createDB
	 *  
	 * @param   strDBName
	 */
	public boolean createDB( String strDBName ) {
		boolean bOpened = true;

		m_DatabaseName = strDBName;
		try {
			// Creates the file if it does not exist. Success is judged only by myDB being
			// non-null, not by isOpen().
			myDB = SQLiteDatabase.openOrCreateDatabase( strDBName, null );
			myDB.execSQL( "PRAGMA synchronous=OFF" );
			myDB.execSQL( "PRAGMA count_changes=OFF" );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't open DB: %s\n", e.toString() );
		}
		if ( myDB == null )
			bOpened = false;
		return bOpened;
	}

	/**
	 * createTable
	 *  
	 * @param   strTableName
	 * @param   fields
	 * @param   dataTypes
	 */
	public boolean createTable( String strTableName, ArrayList<String> fields, ArrayList<String> dataTypes ) {
		String strSQL;

		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.createTable\n" );
		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return false;
		}

        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return false;
    	}

		// Sanity check
		if ( (fields == null) || (dataTypes == null) )
			return false;
		// Each field is paired with the type at the same index, so lists of unequal length cannot
		// form a column list.
		if ( fields.size() != dataTypes.size() )
			return false;

		// Builds the column list. For example, fields [N, item-no] with types [INTEGER, TEXT] give
		// (N INTEGER, "item-no" TEXT).
		String strFields = new String( "(" );

		for ( int i = 0; i < fields.size(); i++ ) {
			if ( i != 0 )
				strFields += ", ";
			// A bare hyphen would be parsed as a minus sign, so such a name is wrapped in double
			// quotes unless it already contains one.
			if ( ( fields.get(i).contains("-")==true ) && ( fields.get(i).contains("\"")!=true) )
				strFields += "\"" + fields.get( i ) + "\"";
			else
				strFields += fields.get( i );
			strFields += " ";
			strFields += dataTypes.get( i );
		}
		strFields += ")";

		strSQL = "CREATE TABLE " + strTableName + " " + strFields;
		SerialMagicGearsApp.gLogger.putt( "SQL: %s\n", strSQL );
		try {
			myDB.execSQL( strSQL );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't create table: %s\n", e.toString() );
			return false;
		}
		return true;
	}

	/**
	 * createTableFTS
	 *
	 * @param  strTableName
	 */
	public void createTableFTS( String strTableName ) {
		String strSQL;

		if ( myDB != null ) {
		    // Always creates the same three FTS3 columns, whatever the table name. Exceptions from
		    // execSQL are not caught here and reach the caller.
		    strSQL = "CREATE VIRTUAL TABLE " + strTableName + " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";

			myDB.execSQL( strSQL );
		}
		return;
	}

	/**
	 * emptyTable
	 *  
	 * @param   strTableName
	 */
	public void emptyTable( String strTableName ) {

		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.emptyTable\n" );
		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return;
		}

        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return;
    	}

		try {
			// A null WHERE clause deletes every row but keeps the table and its schema.
			myDB.delete( strTableName, null, null );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't empty table: %s\n", e.toString() );
		}
	}

	/**
	 * insertBulkData
	 *  
	 * @param   strTableName
	 * @param   data
	 */
	public boolean insertBulkData( String strTableName, ContentValues[] data ) {

		SerialMagicGearsApp.gLogger.putt( "insertBulkData\n" );

		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return false;
		}

        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return false;
    	}

		// All inserts share one transaction. insert reports a rejected row by returning -1, and
		// that value is ignored here, so the remaining rows are still committed.
		myDB.beginTransaction();
		try {
			for ( int i = 0; i < data.length; i++ ) {
				myDB.insert( strTableName, null, data[i] );
			}
			// Reached only if the loop finishes. endTransaction in finally commits when the
			// transaction is marked successful and rolls back otherwise, including on the early
			// return false.
			myDB.setTransactionSuccessful();
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't insert bulk data: %s\n", e.toString() );
			return false;
		} finally {
			myDB.endTransaction();
		}
		return true;
	}

	/**
	 * insertData
	 *  
	 * @param   strTableName
	 * @param   data
	 */
	public void insertData( String strTableName, ContentValues data )
    {
        SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.insertData to table %s\n", strTableName );
        if( myDB == null )
        {
            SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
            return;
        }

        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return;
    	}

        try {
            // insertOrThrow turns a constraint failure into an exception, so the failure gets
            // logged. The method returns nothing, so callers cannot tell whether the insert
            // succeeded.
            long rowID = myDB.insertOrThrow( strTableName, null, data );
            SerialMagicGearsApp.gLogger.putt( "inserted rowID=%d\n", rowID );
        }
        catch( SQLiteException e )
        {
            SerialMagicGearsApp.gLogger.putt( "Can't insert data: %s\n", e.toString() );
        }
        return;
    }

	/**
	 * updateData
	 *  
	 * @param   strTableName
	 * @param   strField
	 * @param   strValue
	 * @param   condition
	 */
	public void updateData( String strTableName, String strField, String strValue, String condition ) {
		String strSQL;

		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.updateData\n" );
		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return;
		}

        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return;
    	}

		// quotes in the value are doubled so it stays a single SQL literal
		strSQL = "UPDATE " + strTableName + " SET " + strField + " = '" + String.valueOf( strValue ).replace( "'", "''" ) + "'";
		// Without a condition every row is updated. For example, value it's with condition N=3
		// gives UPDATE t SET name = 'it''s' WHERE N=3. A null value becomes the text 'null'
		// through String.valueOf.
		strSQL += ((condition != null) ? " WHERE " + condition : ";");

		SerialMagicGearsApp.gLogger.putt( "SQL: %s\n", strSQL );
		try {
			myDB.execSQL( strSQL );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't update data: %s\n", e.toString() );
		}
        SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.updateData[END]\n" );
		return;
	}

	/**
	 * deleteRow
	 *  
	 * @param   strTableName
	 * @param   strWhere
	 * 
	 * @return  true if at least one row was deleted
	 */
	public boolean deleteRow( String strTableName, String strWhere ) {
		boolean bRes = false;

		// Performs no open check. A null strWhere deletes all rows; delete returns the number of
		// rows removed.
		int iRes = myDB.delete( strTableName, strWhere, null );
		SerialMagicGearsApp.gLogger.putt( "Deletes %d rows\n", iRes );
		if ( iRes > 0 )
			bRes = true;
		return bRes;
	}

	/**
	 * deleteTable
	 *  
	 * @param   strTableName
	 */
	public void deleteTable( String strTableName ) {

		// IF EXISTS makes dropping a missing table a no-op rather than an error.
		if ( myDB != null )
			myDB.execSQL( "DROP TABLE IF EXISTS " + strTableName );
        return;
	}

	/**
	 * getHeader
	 * 
	 * @param   strTableName
	 * 
	 * @return  array of String
	 */
	public String[] getHeader( String strTableName ) {
		String strSQL;
		String[] lstFields = null;

		if ( myDB != null ) {
			// LIMIT 1 keeps the query small. Column names come from the cursor even when the table
			// is empty, and a missing table throws, which leaves the result null; isTablePresent
			// relies on this.
			strSQL = "SELECT * FROM " + strTableName + " LIMIT 1";
			Cursor crs;
			try {
				crs = myDB.rawQuery( strSQL, null );
				// The names are copied before the cursor is closed.
				lstFields = crs.getColumnNames().clone();
				crs.close();
			} catch ( SQLiteException e ) {
				SerialMagicGearsApp.gLogger.putt( "Can't get headers: %s\n", e.toString() );
			}
		}
		return lstFields;
	}

	/**
	 * getRowsNumber
	 * 
	 * @param   strTableName
	 * 
	 * @return  int
	 */
	public int getRowsNumber( String strTableName ) {
		Cursor crs;
		int iCount = 0;
		String strValue;
		String strSQL;

		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.getRowsNumber\n" );
		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return 0;
		}
		// Returns the largest value in column N, not a row count, so it matches the number of rows
		// only when N runs 1..n without gaps. For example, N values 1, 2, 5 give 5. An empty table
		// yields NULL, which leaves the result 0.
		strSQL = "SELECT max(N) from " + strTableName;

        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return 0;
    	}

		SerialMagicGearsApp.gLogger.putt( "SQL: %s\n", strSQL );
		try {
			crs = myDB.rawQuery( strSQL, null );

			if ( crs != null && crs.getCount() != 0 && crs.moveToPosition( 0 ) ) {
				strValue = crs.getString( 0 );
				if ( strValue != null ) {
					iCount = Integer.parseInt( strValue );
				}
			}
			crs.close();
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't do selection: %s\n", e.toString() );
		}
		SerialMagicGearsApp.gLogger.putt( "detected %d rows in DB\n", iCount );
		return iCount;
	}

	/**
	 * select
	 * 
	 * @param   strTableName
	 * @param   strWhat
	 * @param   strWhere
	 * @param   bSortDesc - sort descending
	 * 
	 * @return  ArrayList<String[]>
	 */
	public ArrayList<String[]> select( String strTableName, String strWhat, String strWhere, boolean bSortDesc ) {
		Cursor crs;
		ArrayList<String[]> lstValues = null;
		String strSQL;

		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return null;
		}

		// strWhat is inserted verbatim, so it can be * or a comma-separated column list.
		strSQL = "SELECT " + strWhat + " FROM " + strTableName;
		strSQL += ((strWhere != null) ? " WHERE " + strWhere : "");
        if( bSortDesc == true )
            strSQL += " ORDER BY 1 DESC";

        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return null;
    	}

		try {
			SerialMagicGearsApp.gLogger.putt( "SQL: %s\n", strSQL );
			crs = myDB.rawQuery( strSQL, null );

			int iRowNum = crs.getCount();
			// Returns null rather than an empty list when nothing matches or the query fails.
			if ( iRowNum > 0 ) {
				lstValues = new ArrayList<String[]>();
				for ( int i = 0; i < iRowNum; i++ ) {
					if ( crs.moveToPosition( i ) ) {
						String[] row = new String[crs.getColumnCount()];
						for ( int j = 0; j < crs.getColumnCount(); j++ ) {
							String strT = crs.getString( j );
							// A SQL NULL is stored as the text NULL, so callers cannot tell it
							// apart from a stored string NULL.
							if ( strT != null )
								row[j] = strT;
							else
								row[j] = "NULL";
						}
						lstValues.add( row );
					}
				}
			} else {
				SerialMagicGearsApp.gLogger.putt( "Didn't find any row\n" );
			}
			crs.close();
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't do selection: %s\n", e.toString() );
		}
		return lstValues;
	}

	/**
	 * selectColumnCursor
	 *
	 * @param   strTableName
	 * @param   strWhat
	 * @param   strWhere
	 *
	 * @return  Cursor
	 */
	public Cursor selectColumnCursor( String strTableName, String strWhat, String strWhere ) {
		Cursor crs = null;
		String strSQL;

		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.selectColumnCursor\n" );
		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return null;
		}

        strSQL = "SELECT " + strWhat + " FROM " + strTableName;
		strSQL += ((strWhere != null) ? " WHERE " + strWhere : "");
        
        if( myDB.isOpen() == false )
    	{
    		SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
    		return null;
    	}

		try {
			SerialMagicGearsApp.gLogger.putt( "SQL: %s\n", strSQL );
			// The caller owns the returned cursor and must close it. On failure this logs the SQL
			// text rather than the exception.
			crs = myDB.rawQuery( strSQL, null );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't do selection: %s\n", strSQL );
		}
		return crs;
	}

    /**
     * query
     *
     * @param strTableName
     * @param selection
     * @param selectionArgs
     * @param columns
     * @param columnMap
     * @return Cursor positioned on the first row, or null if nothing was found
     */
    public Cursor query( String strTableName, String selection, String[] selectionArgs, String[] columns, Map<String, String> columnMap )
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(strTableName);
        // The projection map translates the requested column names into the SQL expressions used
        // in the query.
        qb.setProjectionMap(columnMap);

        Cursor cursor = null;
        try {
            // Every exception is caught here, which leaves cursor null.
            cursor = qb.query(myDB, columns, selection, selectionArgs, null, null, null);
        } catch (Exception e) {
            SerialMagicGearsApp.gLogger.putt("query exception: %s\n", e.toString());
        }

        if (cursor == null)
            return null;
        else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Reads only the first column of each row into an array. The result is null when there are no
     * rows or the query failed; SQL NULLs stay null, unlike in select.
     */
    public String[] selectColumn( String strTableName, String strWhat, String strWhere )
    {
        SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.selectColumn\n" );

        Cursor crs;
        String strValues[] = null;

        crs = selectColumnCursor( strTableName, strWhat, strWhere );
        if ( crs != null ) {
            int iRowNum = crs.getCount();
            if ( iRowNum > 0 ) {
                strValues = new String[iRowNum];
                for ( int i = 0; i < iRowNum; i++ ) {
                    if ( crs.moveToPosition( i ) ) {
                        strValues[i] = crs.getString( 0 );
                    }
                }
            } else {
                SerialMagicGearsApp.gLogger.putt( "Didn't find any row\n" );
            }
            crs.close();
        }
        return strValues;
    }

	/**
	 * closeDB
	 */
	public void closeDB() {

		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.closeDB: %s\n", m_DatabaseName );
		// The connection is closed but myDB is kept, so reopenLastDB can reopen the same path.
		if ( myDB != null ) {
			if ( myDB.isOpen() )
				myDB.close();
		}
		return;
	}

	/**
	 * isTablePresent
	 *  
	 * @param   strTable
	 * 
	 * @return  boolean
	 */
	public boolean isTablePresent( String strTable ) {
		String[] strTmp;
		boolean bRes = false;

		if ( myDB != null ) {
			if ( myDB.isOpen() ) {
				// A table counts as present only if getHeader can query it, so any read error
				// reports it as absent.
				strTmp = getHeader( strTable );
				if ( strTmp != null )
					bRes = true;
			}
		}
		return bRes;
	}

	/**
	 * isColumnExist
	 *  
	 * @param   strTableName
	 * @param   strColumnName
	 * 
	 * @return  boolean
	 */
	public boolean isColumnExist( String strTableName, String strColumnName ) {
		Cursor res;
		boolean isExist = false;

		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return false;
		}
		if ( myDB.isOpen() ) {
			try {
				res = myDB.rawQuery( "PRAGMA table_info(" + strTableName + ")", null );
				int iRowNum = res.getCount();
				if ( iRowNum > 0 ) {
					for ( int i = 0; i < iRowNum; i++ ) {
						if ( res.moveToPosition( i ) ) {
							String value = res.getString( 1 );
							if ( value.equals( strColumnName ) ) {
								return true;
							}
						}
					}
				}
			} catch ( SQLiteException e ) {
				SerialMagicGearsApp.gLogger.putt( "Can't read is Column Exist: %s\n", e.toString() );
			}
		}
		return isExist;
	}

	/**
	 * setColumnValue
	 *  
	 * @param   strTableName
	 * @param   strColumnName
	 * @param   value
	 * @param   where
	 */
	public void setColumnValue( String strTableName, String strColumnName, int value, String where ) {
		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper. setColumnValue table =%s, column =%s where =%s value =%d\n",
				strTableName, strColumnName, where, value );
		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return;
		}
		if ( myDB.isOpen() ) {
			try {
				// The int is spliced in as a numeric literal. where is required and is inserted
				// verbatim after WHERE.
				myDB.execSQL( "UPDATE " + strTableName + " SET " + strColumnName + " = " + value + " WHERE " + where );
			} catch ( SQLiteException e ) {
				SerialMagicGearsApp.gLogger.putt( "Can't setColumnValue SQLiteException: %s\n", e.toString() );
			} catch ( Exception e ) {
				SerialMagicGearsApp.gLogger.putt( "Can't setColumnValue Exception: %s\n", e.toString() );
			}
		}
		return;
	}

	/**
	 * getColumnValue
	 *  
	 * @param   strTableName
	 * @param   strColumnName
	 * @param   whereColumn
	 * @param   where
	 * 
	 * @return  int
	 */
	public int getColumnValue( String strTableName, String strColumnName, String whereColumn, String where ) {
		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper. getColumnValue table =%s, column =%s where%s\n", strTableName,
				strColumnName, where );
		if ( myDB == null ) {
			SerialMagicGearsApp.gLogger.putt( "Opps! DB not opened!\n" );
			return -1;
		}
		if ( myDB.isOpen() ) {
			try {
				// The lookup value is bound to the ? parameter, so it needs no quoting; the table
				// and column names are still spliced in.
				String[] args = new String[] {where};
				Cursor cur = myDB.rawQuery( "SELECT " + strColumnName + " FROM " + strTableName + " WHERE " + whereColumn
						+ " = ?", args );
				if ( cur.moveToFirst() ) {
					if ( cur.isNull( 0 ) ) {
						// -1 stands for no row, a NULL value, an error or a closed database, so a
						// stored -1 looks the same as these cases.
						return -1;
					} else {
						int value = cur.getInt( 0 );
						SerialMagicGearsApp.gLogger.putt( "SQLiteHelper. getColumnValue value = %d\n", value );
						return value;
					}
				}
			} catch ( Exception e ) {
				SerialMagicGearsApp.gLogger.putt( "Can't read getColumnValue: %s\n", e.toString() );
				return -1;
			}
		}
		return -1;
	}

	/**
	 * addColumnWithDefaultValue
	 *  
	 * @param   strTable
	 * @param   strName
	 * @param   strType
	 * @param   defaultValue
	 * 
	 * @return  boolean
	 */
	public boolean addColumnWithDefaultValue( String strTable, String strName, String strType, String defaultValue ) {
		String strSQL;
		boolean bRes = false;

		SerialMagicGearsApp.gLogger.putt( "SQLiteHelper.addColumnWithDefaultValue\n" );
		// ALTER TABLE table_name ADD column_name datatype NOT NULL DEFAULT "H"
		strSQL = "ALTER TABLE " + strTable + " ADD " + strName + " " + strType + " NOT NULL DEFAULT '"
				+ String.valueOf( defaultValue ).replace( "'", "''" ) + "'";
		if ( myDB != null ) {
			if ( myDB.isOpen() ) {
				try {
					SerialMagicGearsApp.gLogger.putt( "SQL: %s\n", strSQL );
					myDB.execSQL( strSQL );
					bRes = true;
				} catch ( SQLiteException e ) {
					SerialMagicGearsApp.gLogger.putt( "Can't add column: %s\n", e.toString() );
				}
			}
		}
        return bRes;
	}

	/**
	 * createTableFromExecSQL
	 *
	 * @param   strSQL - a whole CREATE TABLE statement
	 */
	public boolean createTableFromExecSQL( String strSQL ) {
		if ( !isOpened() ) {
			SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
			return false;
		}
		try {
			// Runs whatever statement it is given; nothing checks that it is a CREATE TABLE.
			myDB.execSQL( strSQL );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't create table: %s\n", e.toString() );
			return false;
		}
		return true;
	}

	/**
	 * enableFK: foreign keys are enforced on this connection
	 */
	public void enableFK() {
		if ( isOpened() )
			myDB.execSQL( "PRAGMA foreign_keys=ON" );
	}

	/**
	 * selectCursorV2
	 *
	 * @param   strTableName
	 * @param   strWhat
	 * @param   strWhere
	 * @param   bSortDesc - sort descending by the first column
	 *
	 * @return  Cursor (the caller closes it), or null
	 */
	public Cursor selectCursorV2( String strTableName, String strWhat, String strWhere, boolean bSortDesc ) {
		if ( !isOpened() ) {
			SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
			return null;
		}
		String strSQL = "SELECT " + strWhat + " FROM " + strTableName;
		strSQL += ((strWhere != null) ? " WHERE " + strWhere : "");
		if ( bSortDesc )
			strSQL += " ORDER BY 1 DESC";
		try {
			// Unlike selectColumnCursor, this checks that the database is open first and logs the
			// exception itself.
			return myDB.rawQuery( strSQL, null );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't do selection: %s\n", e.toString() );
			return null;
		}
	}

	/**
	 * addRow
	 *
	 * @param   strTableName
	 * @param   values
	 *
	 * @return  the new row id, or -1
	 */
	public long addRow( String strTableName, ContentValues values ) {
		if ( !isOpened() ) {
			SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
			return -1;
		}
		try {
			// insertOrThrow surfaces constraint failures as exceptions, and these are mapped to -1
			// here.
			return myDB.insertOrThrow( strTableName, null, values );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't add row: %s\n", e.toString() );
			return -1;
		}
	}

	/**
	 * updateValues
	 *
	 * @param   strTableName
	 * @param   values
	 * @param   strWhere - with one '?'
	 * @param   strArg - the value for the '?'
	 *
	 * @return  number of rows changed
	 */
	public int updateValues( String strTableName, ContentValues values, String strWhere, String strArg ) {
		if ( !isOpened() ) {
			SerialMagicGearsApp.gLogger.putt( "database is not opened\n" );
			return 0;
		}
		try {
			// Exactly one argument is bound, so strWhere must contain exactly one placeholder. The
			// result is the number of rows changed, or 0 on failure.
			return myDB.update( strTableName, values, strWhere, new String[] {strArg} );
		} catch ( SQLiteException e ) {
			SerialMagicGearsApp.gLogger.putt( "Can't update values: %s\n", e.toString() );
			return 0;
		}
	}

}
