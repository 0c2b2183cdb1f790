/*
 * Persists the surcharge percentage that links a size billing group to a product group, as rows of
 * SIZEBILLGROUPPERPRODGROUP that are children of a product group. The constructor passes insert,
 * update and delete SQL to PDPOChild. create and store receive statements prepared from that SQL
 * along with the parent product group ID, and both bind by fixed position through createOrStore.
 * loadAll and load build their own statements on the transaction's connection, send errors to
 * ExceptionHandlerServer.handle, and close only the result set and statement.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDSizeBillGroupPerProdGroup  extends PDPOChild<SizeBillGroupPerProdGroup> 
{
	/**
	 * Default constructor
	 * Initialize default operational codes
	 */
	public PDSizeBillGroupPerProdGroup()
	{
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}


	/**
	 * Load into a collection all related SizeBillGroupPerProdGroup objects with a given Product Group number.
	 * @param parentID
	 * @return ArrayList<SizeBillGroupPerProdGroup> 
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<SizeBillGroupPerProdGroup> loadAll(long parentID) throws ServerArchipelException
	{
		// The single parameter is the parent PRODUCTGROUP_ID, and a query with no matching rows
		// yields an empty list.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;  
		ArrayList<SizeBillGroupPerProdGroup> al = null;
		
		try
		{
			String loadAll = getSQLSelectAll();

			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<SizeBillGroupPerProdGroup>();
            while (rs.next())
            {
				int index = 1;

				SizeBillGroupPerProdGroup sizebillgroupperprodgroup = new SizeBillGroupPerProdGroup(rs.getLong(index++));

				sizebillgroupperprodgroup.setSizeBillingGroup(new SizeBillingGroup(rs.getLong(index++)));
				// Each row's size billing group is created from its ID alone and then passed to
				// genericLoadInfo, so one extra load runs per row; the product group keeps only
				// its ID.
				genericLoadInfo(sizebillgroupperprodgroup.getSizeBillingGroup());
				sizebillgroupperprodgroup.setProductGroup(new ProductGroup(rs.getLong(index++)));
				sizebillgroupperprodgroup.setSurchargePercentage(rs.getInt(index++));
				sizebillgroupperprodgroup.setSystemUserID(rs.getLong(index++));
				sizebillgroupperprodgroup.setTimestamp(rs.getTimestamp(index++));

				al.add(sizebillgroupperprodgroup);
            }
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}

		return al;
	}

	/**
	 * Load detailed properties from DB to object.
	 * @param sizebillgroupperprodgroup
	 * @throws ServerArchipelException
	 */
	@Override
	public void load(SizeBillGroupPerProdGroup sizebillgroupperprodgroup) throws ServerArchipelException
	{
		// Reading starts at column 2 because column 1 is the record's own ID, and both related
		// groups are set with only their IDs. A missing row raises an SQLException with vendor
		// code 1403, which then goes to ExceptionHandlerServer.handle like any other error.
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;  

		try
		{
			String sqlStatement = getSQLSelectOneRecord();

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, sizebillgroupperprodgroup.getID());
			index = 2;

			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);

			index = 2;

			sizebillgroupperprodgroup.setSizeBillingGroup(new SizeBillingGroup(rs.getLong(index++)));
			sizebillgroupperprodgroup.setProductGroup(new ProductGroup(rs.getLong(index++)));
			sizebillgroupperprodgroup.setSurchargePercentage(rs.getInt(index++));
			sizebillgroupperprodgroup.setSystemUserID(rs.getLong(index++));
			sizebillgroupperprodgroup.setTimestamp(rs.getTimestamp(index++));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * On create, a new ID is taken from getTableNextID for this table, written back into the
	 * object and returned; if that fails, it is rethrown as an SQLException with a message from
	 * the resource bundle. Insert positions run: ID 1, size billing group 2, product group 3,
	 * surcharge 4, user 5, timestamp 6. On update the same data fills positions 1 to 5 and the ID
	 * goes to 6 for the where clause. Store returns 0.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, SizeBillGroupPerProdGroup sizebillgroupperprodgroup, long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		int index = 1;

		if (createOperation)
		{
			try { id = getTableNextID("SIZEBILLGROUPPERPRODGROUP"); }
			catch (Exception ex) { throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex); }
			sizebillgroupperprodgroup.setID(id);

			stmt.setLong(1, sizebillgroupperprodgroup.getID());
			index++;
		}
		
		stmt.setLong(index++, sizebillgroupperprodgroup.getSizeBillingGroup().getID());
		// The product group column takes parentID, not the product group held by the object.
		stmt.setLong(index++, parentID);
		stmt.setInt(index++, sizebillgroupperprodgroup.getSurchargePercentage());
		stmt.setLong(index++, sysUserID);
		// The user is sysUserID and the timestamp is the current time, whatever values the object
		// holds.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
			stmt.setLong(index++, sizebillgroupperprodgroup.getID());

		int rows = stmt.executeUpdate();

		// Only updates treat zero affected rows as a missing record, reported with vendor code
		// 1403.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, SizeBillGroupPerProdGroup sizebillgroupperprodgroup, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, sizebillgroupperprodgroup, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, SizeBillGroupPerProdGroup sizebillgroupperprodgroup, long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, sizebillgroupperprodgroup, sysUserID, false);
	}

	/**
	 * Reads the parent ID from the object's product group, so that group must be set or the call
	 * fails with a NullPointerException.
	 */
	@Override
	public long getParentID(PersistentObject po)
	{
		SizeBillGroupPerProdGroup sizebillgroupperprodgroup = (SizeBillGroupPerProdGroup)po;
		return sizebillgroupperprodgroup.getProductGroup().getID();
	}

	@Override
	public String getErrorMessage(PersistentObject po)
	{
		SizeBillGroupPerProdGroup sizebillgroupperprodgroup = (SizeBillGroupPerProdGroup)po;
		return sizebillgroupperprodgroup.toString();
	}

	
	private static String getSQLSelectAll()
	{
		// Loads all SizeBillGroupPerProdGroup rows related to a single Product Group
		return
	    " select SIZEBILLGROUPPERPRODGROUP_ID, SIZEBILLINGGROUP_ID, PRODUCTGROUP_ID, SURCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP " +
	    " from SIZEBILLGROUPPERPRODGROUP " +
	    " where PRODUCTGROUP_ID = ?"; 
	}

	private static String getSQLSelectOneRecord()
	{
		// Loads the details of a SizeBillGroupPerProdGroup
		return
	    " select SIZEBILLGROUPPERPRODGROUP_ID, SIZEBILLINGGROUP_ID, PRODUCTGROUP_ID, SURCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP " +
	    " from SIZEBILLGROUPPERPRODGROUP " +
	    " where SIZEBILLGROUPPERPRODGROUP_ID = ? ";
	}

	private static String getSQLInsert()
	{
		// Creates a SizeBillGroupPerProdGroup
		return
		" insert into SIZEBILLGROUPPERPRODGROUP " +
			" (SIZEBILLGROUPPERPRODGROUP_ID, SIZEBILLINGGROUP_ID, PRODUCTGROUP_ID, SURCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) " +
			" values ( " + getParams(6) + " )";
	}

	private static String getSQLUpdate()
	{
		// Stores a SizeBillGroupPerProdGroup
		return
		" update SIZEBILLGROUPPERPRODGROUP " +
			" set " +
			" SIZEBILLINGGROUP_ID = ?, PRODUCTGROUP_ID = ?, SURCHARGEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			" where SIZEBILLGROUPPERPRODGROUP_ID = ? ";
	}

	private static String getSQLDelete()
	{
		// Removes a SizeBillGroupPerProdGroup from the database
		return " delete from SIZEBILLGROUPPERPRODGROUP where SIZEBILLGROUPPERPRODGROUP_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo()
	{
		// Locks the SizeBillGroupPerProdGroup row and returns its user ID and timestamp
		return
		" select SYSTEMUSER_ID, TIMESTAMP from SIZEBILLGROUPPERPRODGROUP where SIZEBILLGROUPPERPRODGROUP_ID = ? for update ";
	}
}
