/*
 * Reads and deletes rows of PLANTDEPTPERCUSTACT, which ties plant departments to customers,
 * activities and business units. It implements only the basic delegate interface, so it has no
 * create, store or load of its own. Each method opens a statement on the transaction's connection,
 * closes it in finally and passes failures to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantDeptPerCustAct implements IPersistenceDelegateBasic {


	/**
	 * The internal plant departments configured for the customer, processing business unit and internal processing business unit.
	 */
	public List<Long> getInternalPlantDepartmentIDs(CollectionForPlantDeptValidation ids) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Unlike the other two methods, this filter uses the internal processing business unit
			// and ignores the activity. Departments of every activity of the customer can
			// therefore appear, possibly more than once.
			stmt = con.prepareStatement("select PLANTDEPARTMENT_ID from PLANTDEPTPERCUSTACT where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ? and INTERNALPROCESSINGBU_ID = ?");
			stmt.setLong(1, ids.getCustomerID());
			stmt.setLong(2, ids.getProcessingBuID());
			stmt.setLong(3, ids.getInternalBuID());
			rs = stmt.executeQuery();
			// The list is built inside try, so a failure discards rows already read and the
			// fallback at the end returns a fresh empty list.
			List<Long> result = new ArrayList<>();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();
	}

	/**
	 * Removes the plant department configuration of the customer activity and processing business unit.
	 */
	public void removePlantDeptsPerCustActConfig(CollectionForPlantDeptValidation ids) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Deletes rows of every plant department and internal business unit of that customer,
			// activity and processing business unit. Matching no rows is not treated as an error.
			stmt = con.prepareStatement("delete from PLANTDEPTPERCUSTACT where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?");
			stmt.setLong(1, ids.getCustomerID());
			stmt.setLong(2, ids.getActivityID());
			stmt.setLong(3, ids.getProcessingBuID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The plant departments configured for the customer activity.
	 */
	public List<PlantDepartment> getPlantDepartmentsPerCustAct(CustomerActivities custAct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// distinct merges a department configured under several business units of the activity
			// into one entry, and the order by sorts the result by department ID.
			stmt = con.prepareStatement("select distinct PLANTDEPARTMENT_ID from PLANTDEPTPERCUSTACT where CUSTOMER_ID = ? and ACTIVITY_ID = ? order by PLANTDEPARTMENT_ID");
			stmt.setLong(1, custAct.getCustomer().getID());
			stmt.setLong(2, custAct.getActivity().getID());
			rs = stmt.executeQuery();
			List<PlantDepartment> result = new ArrayList<>();
			while (rs.next()) {
				// Each department is a stub that holds only its ID.
				result.add(new PlantDepartment(rs.getLong(1)));
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();
	}
}
