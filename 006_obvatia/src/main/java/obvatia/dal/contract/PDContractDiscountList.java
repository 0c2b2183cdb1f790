/*
 * Queries and bulk-updates contract discount lists in CONTRACTDISCOUNTLIST and the customers'
 * per-customer copies in DISCOUNTLISTPERCUSTOMER. hasCustomerDiscountForPriceType checks each
 * given customer against the contract's lists of one price type. The two public update methods
 * both delegate to moveEndDates. It first updates the customer copies and then the contract rows,
 * with one statement each and the same user and timestamp.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractDiscountList implements IPersistenceDelegateBasic {


	/**
	 * Of the given customers, those that have every discount list of the type that the contract
	 * prescribes.
	 */
	public static List<Long> hasCustomerDiscountForPriceType(long contractID, List<Long> customerIDs, int priceType) throws ServerArchipelException {
		// Customers are kept in input order. A null or empty list returns an empty list without
		// any query.
		List<Long> result = new ArrayList<>();
		if (customerIDs == null || customerIDs.isEmpty()) {
			return result;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts the contract's lists of this price type that the customer lacks. A count of 0
			// means the customer has all of them, which also holds when the contract has no list
			// of that type.
			stmt = con.prepareStatement("select count(*) from CONTRACTDISCOUNTLIST CDL where CDL.CONTRACT_ID = ? and CDL.PRICETYPE = ? "
					+ " and not exists (select 1 from DISCOUNTLISTPERCUSTOMER DL where DL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID "
					+ " and DL.CUSTOMER_ID = ?)");
			for (Long customerID : customerIDs) {
				// One statement is reused for every customer, so all three parameters are set
				// again before each run.
				stmt.setLong(1, contractID);
				stmt.setInt(2, priceType);
				stmt.setLong(3, customerID);
				rs = stmt.executeQuery();
				if (rs.next() && rs.getInt(1) == 0) {
					result.add(customerID);
				}
				// Each result set is closed before the next executeQuery; only the last one is
				// still referenced when the finally runs.
				DbUtils.close(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Lets the discount lists of the contract that ran to the old end date, and the customers'
	 * copies of them, run to the new end date.
	 */
	public void updateContractDiscountListsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
		moveEndDates(contract.getID(), ABSDateUtils.fromLongToDate(contractEndDateLong), ABSDateUtils.fromLongToDate(newEndDateLong), true);
	}

	/**
	 * Ends the discount lists of the contract, and the customers' copies of them, that run beyond
	 * the termination date at that date (not before their start).
	 */
	public void updateContractDiscountListsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException {
		Date terminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
		moveEndDates(contract.getID(), terminationDate, terminationDate, false);
	}

	/**
	 * extend selects the row filter. With true, rows ending on or after oldEndDate move; with
	 * false, only rows ending strictly after it move. Termination passes the same date for both,
	 * so rows that already end exactly at termination are left unchanged.
	 */
	private void moveEndDates(long contractID, Date oldEndDate, Date newEndDate, boolean extend) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			long sysUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String endCondition = extend ? " >= ? " : " > ? ";
			// Only copies of lists attached to this contract are touched, and only for customers
			// linked to it through CONTRACTCUSTOMER.CUSTOMER_LINK_ID. The case keeps the end from
			// falling before the start: terminating at day 10, a copy active from day 15 to day 30
			// gets day 15 as its end.
			stmt = con.prepareStatement("update DISCOUNTLISTPERCUSTOMER DL set DL.DATEINACTIVE = case when DL.DATEACTIVE > ? then DL.DATEACTIVE else ? end, "
					+ " DL.SYSTEMUSER_ID = ?, DL.TIMESTAMP = ? where DL.DATEINACTIVE" + endCondition
					+ " and DL.GENERALDISCOUNTLIST_ID in (select CDL.GENERALDISCOUNTLIST_ID from CONTRACTDISCOUNTLIST CDL where CDL.CONTRACT_ID = ?) "
					+ " and DL.CUSTOMER_ID in (select CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = ?)");
			stmt.setDate(1, newEndDate);
			stmt.setDate(2, newEndDate);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, now);
			// Parameter positions differ between the two statements. Here the old end date is
			// parameter 5 and the contract id is 6 and 7; below, the contract id is 5 and the old
			// end date is 6.
			stmt.setDate(5, oldEndDate);
			stmt.setLong(6, contractID);
			stmt.setLong(7, contractID);
			stmt.executeUpdate();
			// The first statement is closed before stmt is reassigned, so the finally only has the
			// second one left to close.
			DbUtils.close(stmt);
			// The contract's own rows get the same treatment, with the end date never set before
			// STARTDATE.
			stmt = con.prepareStatement("update CONTRACTDISCOUNTLIST set ENDDATE = case when STARTDATE > ? then STARTDATE else ? end, "
					+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and ENDDATE" + endCondition);
			stmt.setDate(1, newEndDate);
			stmt.setDate(2, newEndDate);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, now);
			stmt.setLong(5, contractID);
			stmt.setDate(6, oldEndDate);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
