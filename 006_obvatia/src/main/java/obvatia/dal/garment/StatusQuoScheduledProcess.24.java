package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDARTransactionCommission;
import obvatia.dal.billing.PDCommissionDetail;
import obvatia.dal.billing.PDEmployeeTurnoverGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {

	ABSResourceBundle res;
	private Session session;
	private PDCommissionDetail pdCommissionDetail;
	private PDARTransactionCommission pdARTransactionCommission;
	// parameters
	private boolean checkInvoicedBU = true;
	private PDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns the first match for the employee and turnover group, or null when none is found.
	 */
	private EmployeeTurnoverGroup getEmployeeTurnoverGrup(long employeeID,	long turnoverGroupID) throws ServerArchipelException {

		ArrayList emplTG = pdEmployeeTurnoverGroup.getEmployeeForTurnoverGroup(employeeID,turnoverGroupID); 
		EmployeeTurnoverGroup empTG = null;
		if(emplTG!=null&&!emplTG.isEmpty()){
			empTG = (EmployeeTurnoverGroup)emplTG.get(0);
		}
		return empTG;
	}
	
	/**
	 * A detail is identified by invoice line, employee and commission role.
	 */
	private boolean existsCommissionDetail(CommissionDetail cd)throws ServerArchipelException{
		boolean exists = false;
		exists = pdCommissionDetail.existsCommissionDetail(
				cd.getInvoiceLine().getID(),
				cd.getEmployee().getID(),
				cd.getCommissionRole());
		return exists;
		
	}

	private boolean createARCommissions(ARTransaction arTrans,TurnoverGroup tgr,Employee driver,Employee sales,Employee manager,double plantCommission,double driverCommission, double salesCommission,double managerCommission) throws ServerArchipelException {
		
		ARTransactionCommission arCommDrv = null;
		ARTransactionCommission arCommSls = null;
		ARTransactionCommission arCommMng = null;
		if (driver !=null ){
			arCommDrv = new ARTransactionCommission();
			arCommDrv.setArtransaction(arTrans);
			arCommDrv.setTurnoverGroup(tgr);
			arCommDrv.setEmployee(driver);
			// Each role's percentage is the plant share plus that role's own share, e.g. 2.0 plant
			// + 1.5 driver gives 3.5.
			arCommDrv.setCommissionPercentage(plantCommission+driverCommission);
			arCommDrv.setDriver(true);
		}
		if (sales!=null ){
			arCommSls = new ARTransactionCommission();
			arCommSls.setArtransaction(arTrans);
			arCommSls.setTurnoverGroup(tgr);
			arCommSls.setEmployee(sales);
			arCommSls.setCommissionPercentage(plantCommission+salesCommission);
			arCommSls.setSalesPerson(true);
		}
		if (manager!=null ){
			arCommMng = new ARTransactionCommission();
			arCommMng.setArtransaction(arTrans);
			arCommMng.setTurnoverGroup(tgr);
			arCommMng.setEmployee(manager);
			arCommMng.setCommissionPercentage(plantCommission+managerCommission);
			arCommMng.setAccountManager(true);
		}
		// When the same employee is both driver and sales person, one commission row carries both
		// flags at the driver's percentage (plant plus driver share), and the sales share is
		// dropped.
		if (arCommDrv!=null && arCommSls!=null && arCommDrv.getEmployee().getID()== arCommSls.getEmployee().getID()){
			arCommDrv.setSalesPerson(true);
			arCommSls = null;
		}
		// A driver who is also account manager keeps one row at the driver percentage; the manager
		// share is not added.
		if (arCommDrv!=null && arCommMng!=null && arCommDrv.getEmployee().getID()== arCommMng.getEmployee().getID()){
			arCommDrv.setAccountManager(true);
			arCommMng = null;
		}
		// Checked after the driver merges, so a sales row still present here belongs to a
		// different employee than the driver; the manager role folds into it at the sales
		// percentage.
		if (arCommSls!=null && arCommMng!=null && arCommSls.getEmployee().getID()== arCommMng.getEmployee().getID()){
			arCommSls.setAccountManager(true);
			arCommMng = null;
		}
		
		try {
			if(arCommDrv!=null){
				pdARTransactionCommission.create(arCommDrv);
			}
			if(arCommSls!=null){
				pdARTransactionCommission.create(arCommSls);
			}
			if(arCommMng!=null){
				pdARTransactionCommission.create(arCommMng);
			}
			
			return true; //no Error
			
		} catch (Exception ex1) {
			ExceptionHandlerServer.handleWithLogOnly(ex1,"Error when create record ARTransactionCommission  : TransGrpID = "+tgr.getID()+" ARTransactionID = "+arTrans.getID());
			try {
				if(arCommDrv!=null){
					pdARTransactionCommission.remove(arCommDrv);
				}
				if(arCommSls!=null){
					pdARTransactionCommission.remove(arCommSls);
				}
				if(arCommMng!=null){
					pdARTransactionCommission.remove(arCommMng);
				}
				return false;
			} catch (Exception e) {	
				return true;
			}
		}
		
	}

	/**
	 * Calls the stored procedure that builds the max-items-in-circulation rows for one status quo
	 * header and stores the new header ID from out parameter 1. Returns false after logging to
	 * both logs when the call fails.
	 */
	private boolean createSQMaxItemsInCirculation(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn  = Transaction.getConnection();
		Date now = Date.valueOf(LocalDate.now());
		CallableStatement stmt = null;
		boolean returnValue = true;//no error

		try {
			stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createSQMaxItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?)}");
			stmt.registerOutParameter(1, Types.INTEGER);
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			// With the invoice business unit check off, the process unit is passed in both unit
			// slots; flag 8 tells the procedure which mode was used.
			if (!checkInvoicedBU)
				stmt.setLong(3, sqHeader.getProcessBusinessUnit().getID());
			else 
				stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(4, sqHeader.getStatusQuoDate());
			stmt.setInt(5, sqHeader.getYear());
			stmt.setInt(6, sqHeader.getWeek());
			// getSysUserID is called but not defined in this class.
			stmt.setLong(7, getSysUserID());
			stmt.setInt(8, (checkInvoicedBU) ? 1 : 0);
			stmt.execute();
			sqHeader.setID(stmt.getLong(1));			
						
		} catch (Exception ex) {
			returnValue = false; //error
			logOk.addMessageLinePlusNewLine(ex.getMessage(),3);
			logFailed.addMessageLinePlusNewLine(ex.getMessage(),3);
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
			
		return returnValue;
		
	}

	
	/**
	 * Writes the rented and adjusted totals for a plant, status quo type and date to the success
	 * log.
	 */
	private void writeLogSQMaxItemsInCirculation(long plantID, int sqType,Date sqDate, ScheduledProcessLogFile logOk) throws ServerArchipelException {
			Connection conn  = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs  = null;
			
			try {

				stmt = conn.prepareStatement(
						"select sum(qtyrentedperpiece), sum(qtyplusadjust)" +
						" from statusquoheader a, sqmaxitemincirculation b, businessunit c " +
						" where a.statusquoheader_id = b.statusquoheader_id and " +
						" a.processbusinessunit_id = c.businessunit_id and " +
						" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
				stmt.setLong(1, plantID);				
				stmt.setInt(2, sqType);				
				stmt.setDate(3, sqDate);		
				rs = stmt.executeQuery();
				// An aggregate query without GROUP BY always returns one row; with no matching
				// rows the sums are SQL null and getLong reads them as 0.
				rs.next();

				logOk.addLineSQ(res.getString("msgSQ_5"), String.valueOf(rs.getLong(1)), "");
				logOk.addLineSQ(res.getString("msgSQ_52"), String.valueOf(rs.getLong(2)), "");
				
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
			finally {
				try {
					DbUtils.close(rs, stmt);
				} catch (Exception e) {
				}
			}
	}
	
	/**
	 * Reads the plant setting into checkInvoicedBU, which later calls to
	 * createSQMaxItemsInCirculation use. If it cannot be read, the error is reported and the check
	 * defaults to on.
	 */
	private boolean checkInvoiceBu(Plant pl) throws ServerArchipelException {
		try {
			checkInvoicedBU = systemSettingsAndModulesMgr.getBooleanSettingValue(pl, "CHECKINVOICEBUSINESSUNIT");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "", res.getString("Error_getting")+ " CHECKINVOICEBUSINESSUNIT "+res.getString("systemsetting_"), false, true);
			checkInvoicedBU = true;
		}
		return checkInvoicedBU;
	}

	
	/**
	 * Runs the residual value history procedure for the plant of the session's current business
	 * unit under the given processed job ID. Returns false after logging to both logs when it
	 * fails.
	 */
	private boolean runSQResidualValueHistory(ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, long absLogProcessedJobID) throws ServerArchipelException {
		Connection conn  = Transaction.getConnection();
		Date now = Date.valueOf(LocalDate.now());
		CallableStatement stmt = null;
		boolean returnValue = true;//no error

		try {
			stmt = conn.prepareCall("{call PACK_RESIDUALVALUEHISTORY.createsqresidualvaluehistory(?, ?, ?)}");
			stmt.setLong(1, session.getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, absLogProcessedJobID);
			stmt.setLong(3, getSysUserID());
			stmt.execute();
						
		} catch (Exception ex) {
			returnValue = false; //error
			logOk.addMessageLinePlusNewLine(ex.getMessage(),3);
			logFailed.addMessageLinePlusNewLine(ex.getMessage(),3);
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
		return returnValue;
	}

}
