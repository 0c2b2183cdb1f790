/*
 * Stores links between contract products and customer product lines in CONTRACTPRODUCTPLPC, one
 * row per pair of CONTRACTPRODUCT_ID and PRODUCTLISTPERCUSTOMER_ID. create, store, loadInfo and
 * readDataIntoObject handle one link at a time through the shared bind, while remove,
 * removeExpiredContractProduct and getPLPCNotLinkedToContract work on sets of links through their
 * own statements on Transaction.getConnection. Column order in TABLE_FIELDS is the order bind
 * writes and readDataIntoObject reads.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductPLPC;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProductPLPC extends PersistenceDelegate<ContractProductPLPC> {

	public PDContractProductPLPC() {
		TABLE_FIELDS = "CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";
		// A contract product can have several links; ordering by list ID makes the first row
		// returned the one with the lowest list ID.
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID = ? order by PRODUCTLISTPERCUSTOMER_ID";
		CREATE = "insert into CONTRACTPRODUCTPLPC (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		// The pair of contract product ID and list ID identifies the row.
		STORE = "update CONTRACTPRODUCTPLPC set PRODUCTLISTPERCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ?";
		// Deletes every link of the contract product, not a single pair.
		REMOVE = "delete from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID = ?";
			}

	@Override
	public long create(PreparedStatement stmt, ContractProductPLPC obj, long sysUserID) throws Exception {
		// The key is the contract product's ID taken from the object.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductPLPC obj, long sysUserID) throws Exception {
		// bind fills the list ID, writer and time as parameters 1 to 3 and returns 4; the contract
		// product ID goes to 4 and the list ID again to 5 for the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx++, obj.getID());
		// The where clause uses the object's current list ID, the same value as the set clause, so
		// the row matched is the existing link to that list; getPlpc must not be null here.
		stmt.setLong(idx, obj.getPlpc().getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractProductPLPC obj, long sysUserID, int idx) throws SQLException {
		// A missing list is written as NULL.
		if (obj.getPlpc() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlpc().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductPLPC obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			// A missing row raises error code 1403; only the first row is read.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractProductPLPC obj, int idx) throws SQLException {
		// getLong gives 0 for NULL; wasNull turns that back into a null list.
		long plpcID = rs.getLong(idx++);
		obj.setPlpc(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Removes the links of the customer's product lines to the products of the contract.
	 */
	public void remove(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Both conditions must hold: the product belongs to the contract and the list belongs
			// to the customer, so the contract's links to other customers' lists stay.
			stmt = con.prepareStatement("delete from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID in "
					+ " (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?) "
					+ " and PRODUCTLISTPERCUSTOMER_ID in "
					+ " (select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ?)");
			stmt.setLong(1, contractID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes the links of the customer product line to contract products that have ended.
	 */
	public void removeExpiredContractProduct(long plpcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only links whose product ended strictly before today are removed; a product ending
			// today keeps its link.
			stmt = con.prepareStatement("delete from CONTRACTPRODUCTPLPC where PRODUCTLISTPERCUSTOMER_ID = ? and CONTRACTPRODUCT_ID in "
					+ " (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.ENDDATE < ?)");
			stmt.setLong(1, plpcID);
			// Today is taken from the server clock as a java.sql.Date.
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The customer's product lines that are linked to none of the products of the contract.
	 */
	public ArrayList<DTOProductListPerCustomer> getPLPCNotLinkedToContract(long customerID, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOProductListPerCustomer> result = new ArrayList<>();
		try {
			// not exists keeps each list of the customer that has no link to any product of this
			// contract, even if it is linked to products of other contracts.
			stmt = con.prepareStatement("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID "
					+ " from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and not exists "
					+ " (select 1 from CONTRACTPRODUCTPLPC CPLPC join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID "
					+ " where CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and CP.CONTRACT_ID = ?)");
			stmt.setLong(1, customerID);
			stmt.setLong(2, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOProductListPerCustomer dto = new DTOProductListPerCustomer(rs.getLong(1));
				// The customer ID is the argument, not a selected column, since the where clause
				// already fixes it.
				dto.setCustomerID(customerID);
				dto.setProductID(rs.getLong(2));
				dto.setSizeDefinitionID(rs.getLong(3));
				dto.setFinishingMethodID(rs.getLong(4));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Empty when no list qualifies, or when handle returns after an exception.
		return result;
	}
}
