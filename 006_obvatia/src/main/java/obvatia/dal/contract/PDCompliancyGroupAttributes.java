/*
 * Maps the link rows in COMPLIANCYGROUPATTRIBUTES that tie a contract to contract attributes, as a
 * child persistence delegate whose parent key is the contract ID. The constructor passes the
 * insert, update and delete SQL to PDPOChild, and create and remove bind the parameters of the
 * statements handed to them. The loaders join the link table with CONTRACTATTRIBUTE to add each
 * attribute's factory name. Every method takes its connection from Transaction and closes only its
 * own statements and result sets. A row is identified by the pair of contract ID and attribute ID,
 * so create generates no new ID.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.CompliancyGroupAttributes;
import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDCompliancyGroupAttributes extends PDPOChild<CompliancyGroupAttributes> {

	public PDCompliancyGroupAttributes() {
		// The SQL strings come from static methods because they must be passed to the superclass
		// constructor, before any instance method can be called.
		super(getSQLInsert(),getSQLUpdate(), getSQLDelete());
	}

	@Override
	public ArrayList<CompliancyGroupAttributes> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<CompliancyGroupAttributes> al = null;
		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<CompliancyGroupAttributes>();
			while (rs.next()) {
				int index = 1;
				// Column 1 is the attribute ID, which becomes the object's ID; column 2 is the
				// factory name taken from CONTRACTATTRIBUTE.
				CompliancyGroupAttributes compliancygroupattributes = new CompliancyGroupAttributes(rs.getLong(index++));
				compliancygroupattributes.setFactoryName(rs.getString(2));
				// Only a Contract carrying the given ID is attached, not a loaded contract, which
				// is all getParentID reads.
				compliancygroupattributes.setContract(new Contract(parentID));
				al.add(compliancygroupattributes);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	public ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long parentID, int groupNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<CompliancyGroupAttributes> al = null;
		try {
			// The extra filter is appended after the base WHERE clause, so its placeholder becomes
			// parameter 2, after the contract ID.
			String loadAll = getSQLSelectAll() + " and CA.GROUPNUMBER = ?";
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			stmtLoadAll.setInt(2, groupNumber);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<CompliancyGroupAttributes>();
			while (rs.next()) {
				CompliancyGroupAttributes compliancygroupattributes = new CompliancyGroupAttributes(rs.getLong(1));
				compliancygroupattributes.setFactoryName(rs.getString(2));
				compliancygroupattributes.setContract(new Contract(parentID));
				al.add(compliancygroupattributes);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	public HashMap<Integer,DTOCompliancyProductAttributes> loadCompliancyAttributesForContract(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		HashMap<Integer,DTOCompliancyProductAttributes> al = new HashMap<Integer,DTOCompliancyProductAttributes>();
		try {
			// CATTR holds the contract's linked attributes with their group numbers. UNION ALL
			// adds each dependent attribute from CONTRACTATTRIBUTEDEPEND under its parent
			// attribute's group number. LISTAGG then joins all internal names of a group into one
			// ';'-separated string ordered by attribute ID, giving one row per group.
			String loadAll = " with CATTR as\n"
					+ " (select CA.CONTRACTATTRIBUTE_ID CONTRACTATTRIBUTE_ID, CA.INTERNALNAME, CA.GROUPNUMBER\n"
					+ "    from CONTRACTATTRIBUTE CA, COMPLIANCYGROUPATTRIBUTES CGA\n"
					+ "   where CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID\n"
					+ "     and CGA.CONTRACT_ID = ?)\n"
					+ "select LISTAGG(INTERNALNAME.INTERNALNAME, ';') WITHIN group(order by INTERNALNAME.CONTRACTATTRIBUTE_ID) CALIST, INTERNALNAME.GROUPNUMBER\n"
					+ "  from (select *\n"
					+ "          from CATTR\n"
					+ "        union all\n"
					+ "        select CAD.CONTRACTATTRIBUTE_ID CONTRACTATTRIBUTE_ID,\n"
					+ "               CAD.INTERNALNAME,\n"
					+ "               CATTR.GROUPNUMBER\n"
					+ "          from CONTRACTATTRIBUTEDEPEND CAD, CATTR\n"
					+ "         where CAD.CONTRACTATTRIBUTE_ID = CATTR.CONTRACTATTRIBUTE_ID) INTERNALNAME\n"
					+ "\r\n group by INTERNALNAME.GROUPNUMBER";
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, contractID);
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {
				DTOCompliancyProductAttributes compliancygroupattributes = new DTOCompliancyProductAttributes();
				// Example: the row ("A;B", 3) becomes the array {"A", "B"} stored under key 3;
				// because the names are split on ';', a name that itself contains ';' comes back
				// as two entries.
				compliancygroupattributes.setCompliancyAttributes(rs.getString(1).split(";"));
				// GROUP BY makes the group numbers unique, so put never overwrites an earlier
				// entry; the map stays empty when the contract has no linked attributes.
				al.put(rs.getInt(2), compliancygroupattributes);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	@Override
	public void load(CompliancyGroupAttributes compliancygroupattributes) throws ServerArchipelException {

	}

	@Override
	public long create(PreparedStatement stmt, 
			long parentID, CompliancyGroupAttributes compliancygroupattributes, long sysUserID) throws SQLException {
		int index = 1;
		// The binding order matches the insert column list: contract ID, attribute ID, user ID,
		// and then the current time as the timestamp.
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, compliancygroupattributes.getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// The attribute ID is returned as the row's identity, since the link row has no key of its
		// own.
		return compliancygroupattributes.getID();
	}

	@Override
	public void store(PreparedStatement stmt, 
			long parentID, CompliancyGroupAttributes compliancygroupattributes,
			long sysUserID) throws SQLException {
		//DO NOTHING
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, 
			CompliancyGroupAttributes compliancygroupattributes) throws SQLException {
		// Both IDs are bound because the delete matches exactly one contract and attribute pair.
		stmt.setLong(1, parentID);
		stmt.setLong(2, compliancygroupattributes.getID());
		int result = stmt.executeUpdate();
		// No deleted row means the link did not exist; this is reported as an SQLException with
		// vendor code 1403 and an empty message and state.
		if (result < 1) {
			throw new SQLException("", "", 1403);
		}
	}		
	/*****************************
	 * Gathers the parent ID from the persistent object.
	 *
	 */
	@Override
	public long getParentID(PersistentObject po) {
		CompliancyGroupAttributes compliancygroupattributes = (CompliancyGroupAttributes) po;
		// Requires the object's contract to be set; the loaders here always set it, and a null
		// contract would throw a NullPointerException.
		return compliancygroupattributes.getContract().getID();
	}	

	@Override
	public String getErrorMessage(PersistentObject po) {
		CompliancyGroupAttributes compliancygroupattributes = (CompliancyGroupAttributes) po;
		return compliancygroupattributes.toString();
	}	

	private static String getSQLSelectAll() {
		// Callers bind the contract ID as parameter 1 and may append further AND conditions, as
		// loadAllForAttributeGroup does.
		return " select CGA.CONTRACTATTRIBUTE_ID, CA.FACTORYNAME "
				+ " from COMPLIANCYGROUPATTRIBUTES CGA, CONTRACTATTRIBUTE CA " 
				+ " where " + " CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID " 
				+ " and CONTRACT_ID = ? ";
	}

	private static String getSQLInsert() {
		// getParams(4) comes from the superclass and supplies the value list for the four
		// parameters that create binds.
		return " insert into COMPLIANCYGROUPATTRIBUTES " 
				+ " (CONTRACT_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values " + "( " + getParams(4) + " )";
	}

	private static String getSQLUpdate() {

		return "update COMPLIANCYGROUPATTRIBUTES set CONTRACT_ID = ?";
	}

	private static String getSQLDelete() {
		return " delete from COMPLIANCYGROUPATTRIBUTES where CONTRACT_ID = ? and CONTRACTATTRIBUTE_ID = ? ";
	}
}
