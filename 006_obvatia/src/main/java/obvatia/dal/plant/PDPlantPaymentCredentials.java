/*
 * Maps PlantPaymentCredentials objects to rows of PLANTPAYMENTCREDENTIALS, keyed by PLANT_ID. The
 * constructor fills the inherited CREATE, STORE, REMOVE and LOAD fields with SQL texts. The
 * statements handed to loadInfo, create and store must be prepared from those texts, because each
 * of these methods binds parameters by fixed position. getCollection instead builds and runs its
 * own query on the transaction's connection, optionally narrowed by a SelectionCriteria. create
 * and store share createOrStore, which differs between them only in where the key is bound.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantPaymentCredentials extends PersistenceDelegate<PlantPaymentCredentials>{
		
	public PDPlantPaymentCredentials()
	{
		super();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	/**
	 * Runs on the connection from Transaction.getConnection and closes only the result set and
	 * statement, not the connection. Columns are read in the order of getSQLSelectAll's select
	 * list, so reordering either side shifts every setter. Errors go to
	 * ExceptionHandlerServer.handle rather than being rethrown here.
	 */
	@Override
	public ArrayList<PlantPaymentCredentials> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;  
		ArrayList<PlantPaymentCredentials> al = null;
		
		try
		{
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);
			// The base query ends in "where 0 = 0", so any criteria text can be appended with AND,
			// and variables are bound only when a where text was produced.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; with a zero value the list still
			// grows as rows are added.
			al = new ArrayList<PlantPaymentCredentials>(rs.getFetchSize());
			while (rs.next())
			{
				int index = 1;
	
				PlantPaymentCredentials plantpaymentcredentials = new PlantPaymentCredentials(rs.getLong(index++));

				plantpaymentcredentials.setUrl(rs.getString(index++));
				plantpaymentcredentials.setUsername(rs.getString(index++));
				plantpaymentcredentials.setPassword(rs.getString(index++));
				plantpaymentcredentials.setMerchantID(rs.getString(index++));
				plantpaymentcredentials.setSystemUserID(rs.getLong(index++));
				plantpaymentcredentials.setTimestamp(rs.getTimestamp(index));

				al.add(plantpaymentcredentials);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * The statement must come from LOAD, whose single parameter is PLANT_ID; if no row matches, an
	 * SQLException with vendor code 1403 is thrown.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PlantPaymentCredentials plantpaymentcredentials) throws SQLException
	{
		int index = 1;
		ResultSet rs = null;

		try
		{
			// Set the statement parameter PLANT_ID
			stmt.setLong(1, plantpaymentcredentials.getID());

			rs = stmt.executeQuery();

			if (!rs.next())
				throw new SQLException("", "", 1403);

			// Reading starts at column 2 because column 1 is PLANT_ID, which the object already
			// holds.
			index = 2;

			plantpaymentcredentials.setUrl(rs.getString(index++));
			plantpaymentcredentials.setUsername(rs.getString(index++));
			plantpaymentcredentials.setPassword(rs.getString(index++));
			plantpaymentcredentials.setMerchantID(rs.getString(index++));
			plantpaymentcredentials.setSystemUserID(rs.getLong(index++));
			plantpaymentcredentials.setTimestamp(rs.getTimestamp(index++));
			plantpaymentcredentials.setTokenizerUrl(rs.getString(index));
		}
		finally 
		{
			DbUtils.close(rs);
		}
	}
	
	/**
	 * On create the key takes position 1, ahead of the seven data columns, giving positions 1 to 8
	 * to match the insert. On store the data columns take positions 1 to 7 and the key is bound
	 * last, at 8, for the where clause. The user is sysUserID, not the object's stored value. The
	 * returned id stays 0.
	 */
	public long createOrStore(PreparedStatement stmt, PlantPaymentCredentials plantpaymentcredentials, long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		int index = 1;

		if (createOperation)
			stmt.setLong(index++, plantpaymentcredentials.getID());
		
		stmt.setString(index++, plantpaymentcredentials.getUrl());
		stmt.setString(index++, plantpaymentcredentials.getUsername());
		stmt.setString(index++, plantpaymentcredentials.getPassword());
		stmt.setString(index++, plantpaymentcredentials.getMerchantID());
		stmt.setLong(index++, sysUserID);
		// The timestamp written is always the current time, not the object's own timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, plantpaymentcredentials.getTokenizerUrl());

		if (!createOperation)
			stmt.setLong(index, plantpaymentcredentials.getID());

		int rows = stmt.executeUpdate();
		// Only updates treat zero affected rows as a missing record, reported with vendor code
		// 1403.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, PlantPaymentCredentials plantpaymentcredentials, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, plantpaymentcredentials, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantPaymentCredentials plantpaymentcredentials, long sysUserID) throws SQLException
	{
		createOrStore(stmt, plantpaymentcredentials, sysUserID, false);
	}
	
	private static String getSQLSelectAll()
	{
		return
	    " select PLANT_ID, URL, USERID, PASSWORD, MERCHANTID, SYSTEMUSER_ID, TIMESTAMP " +
	    " from PLANTPAYMENTCREDENTIALS " +
	    " where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord()
	{
		return
	    " select PLANT_ID, URL, USERID, PASSWORD, MERCHANTID, SYSTEMUSER_ID, TIMESTAMP, TOKENIZERURL " +
	    " from PLANTPAYMENTCREDENTIALS " +
	    " where PLANT_ID = ? ";
	}

	private static String getSQLInsert()
	{
		return
		" insert into PLANTPAYMENTCREDENTIALS " +
			" (PLANT_ID, URL, USERID, PASSWORD, MERCHANTID, SYSTEMUSER_ID, TIMESTAMP, TOKENIZERURL ) " +
			" values ( " + getParams(8) + " )";
	}

	private static String getSQLUpdate()
	{
		return
		" update PLANTPAYMENTCREDENTIALS " +
			" set " +
			" URL = ?, USERID = ?, PASSWORD = ?, MERCHANTID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, TOKENIZERURL = ? " +
			" where PLANT_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return " delete from PLANTPAYMENTCREDENTIALS where PLANT_ID = ? ";
	}
}
