/*
 * Reads and writes rows of the rentalqtyadjustment table, where each row is a signed quantity
 * change for one product-list-per-distribution-point entry on an adjustment date, and totals those
 * rows into rent amounts. Single-row persistence runs through the insert, update and delete
 * statements passed to the superclass, with createOrStore binding values in column order and
 * setRQAFromRS reading them back in LOAD order. Most other methods build aggregate SQL that sums
 * QUANTITY up to a cut-off date, scoped by distribution point, customer, cost center or year-week.
 * The lifecycle hooks share old values through session variables set before a store and read after
 * it, call a stored procedure for current-week changes, keep NonGarmentMBYO rows in step and
 * create service event charges. Every query takes its connection from Transaction.getConnection()
 * and closes only its own statement and result set, and caught exceptions mostly go to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.RentalQuantityAdjustmentDTO;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.serviceevent.SECRentalQtyAdjustment;
import obvatia.bl.customer.serviceevent.ServiceEventCharge;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDNonGarmentMBYO;
import obvatia.dto.DTODouble;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for RentalQuantityAdjustment children whose parent is the
 * product-list-per-distribution-point entry; getParentID supplies that id and createOrStore binds
 * it as the second insert column.
 */
@Repository
public class PDRentalQuantityAdjustment
extends PDPOChild<RentalQuantityAdjustment> {

	/**
	 * Supplies the quality grade that actionsBeforeCreate assigns when a new adjustment has none.
	 */
	private PDQualityGrade pdQualityGrade;
	/**
	 * Recalculates the auto-soil quantity of a distribution point entry after
	 * storeAllForProductListPerDistribPoint has created its adjustments, or straight away when the
	 * list is null.
	 */
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	/**
	 * Reads, stores, creates and removes the NonGarmentMBYO rows that follow negative adjustments;
	 * see updateNonGarmentMBYO and createNonGarmentMBYO.
	 */
	private PDNonGarmentMBYO pdNonGarmentMBYO;

	/**
	 * Select list without a FROM clause: the 30 LOAD columns followed by distribution point
	 * number, department number, customer number, product code and size code; automaticBilling
	 * appends its own FROM and WHERE and reads those five trailing columns after setRQAFromRS.
	 */
	private final String LOADFORMAKINGCOPY;
	
	/**
	 * Gives the company short name compared in hasDatabaseSettingsBDEorLST.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Answers the module checks in isBDE, hasRelatedLoanBilling and hasMerchandiseBuyoutCharge,
	 * and the CHECKINVOICEBUSINESSUNIT setting read before the stored-procedure call.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDRentalQuantityAdjustment() {
		// The insert lists 30 columns with 30 placeholders and the update sets 29 columns and
		// takes the id as its 30th parameter; createOrStore binds in exactly this order, so adding
		// or moving a column means changing both statements and the binding together.
		super(
			"insert into rentalqtyadjustment (rentalqtyadjustment_id, productlistperdistribpoint_id, remark, quantity, adjustmentdate, reasoncode_id"
			+ " \t, systemuser_id, timestamp, deliveryvariations_id, quitmatstobeflagged, quitmatsflagged, sampleitem, desiredmountingdate, actualmountingdate, "
			+" mountingorder_id, startrentdate, endrentdate,  salesitem, salesprice, qualitygrade_id,  quantityfirstdelivery,tobemounted, startservice, "
			+" expirationdate, autobillonexpirationdate, autoProcessed,  salesemployee_id, origin,  SALESEMPLOYEE2_ID, Recalcstatus ) "
			
			+" values ("+getParams(30)+")",
			
			" update rentalqtyadjustment set productlistperdistribpoint_id = ?, remark = ?, quantity = ?, adjustmentdate = ?, "
			+" reasoncode_id = ?, systemuser_id = ?, timestamp = ?, deliveryvariations_id = ?, quitmatstobeflagged = ?, "
			+" quitmatsflagged = ?, sampleitem = ?,  desiredmountingdate = ?,  actualmountingdate = ?,  mountingorder_id = ?, "
			+" startrentdate = ?,  endrentdate = ?,  salesitem = ?,  salesprice = ?,  qualitygrade_id = ?,  "
			+" quantityfirstdelivery = ?, tobemounted = ?,  startservice = ?,  expirationdate = ?, autobillonexpirationdate = ?, autoProcessed = ?, "
			+" salesemployee_id = ?, origin = ?,  SALESEMPLOYEE2_ID = ?, Recalcstatus = ?  where rentalqtyadjustment_id = ? ",
			
			" delete from rentalqtyadjustment where rentalqtyadjustment_id = ? ");

		// Column order must match setRQAFromRS, which skips column 1 because load already knows
		// the id and reads columns 2 to 30 by position.
		LOAD = " select rentalqtyadjustment_id, productlistperdistribpoint_id, remark, quantity, adjustmentdate, reasoncode_id "
			+" \t, systemuser_id, timestamp, deliveryvariations_id, quitmatstobeflagged, quitmatsflagged, sampleitem, "			
			+" desiredmountingdate, "
			+" actualmountingdate, "
			+" mountingorder_id, "
			+ " startrentdate, "
			+ " endrentdate, "
			+ " salesitem, "
			+ " salesprice, "
			+ " qualitygrade_id, "			
			+ " quantityfirstdelivery, tobemounted, "
			+ " startservice, expirationdate, autobillonexpirationdate, autoProcessed, "
			+ " salesemployee_id, origin, SALESEMPLOYEE2_ID, Recalcstatus "
			+ " from rentalqtyadjustment where rentalqtyadjustment_id = ? ";
		
		// The trailing space after sz.code lets automaticBilling append its FROM clause directly;
		// that FROM must define the rqa, dp, dep, cu, pr and sz aliases used here.
		LOADFORMAKINGCOPY =  "select rentalqtyadjustment_id, rqa.productlistperdistribpoint_id, rqa.remark, rqa.quantity, rqa.adjustmentdate, "
				+ "\t\t\t\t\t\t\t rqa.reasoncode_id, rqa.systemuser_id, rqa.timestamp, rqa.deliveryvariations_id, rqa.quitmatstobeflagged, rqa.quitmatsflagged, "			
				+ "\t\t\t\t\t\t rqa.sampleitem,  rqa.desiredmountingdate,  rqa.actualmountingdate, rqa.mountingorder_id,  rqa.startrentdate,  rqa.endrentdate,  "
				+ "\t\t\t\t\t\t rqa.salesitem,  rqa.salesprice,  rqa.qualitygrade_id, rqa.quantityfirstdelivery, rqa.tobemounted,  rqa.startservice,"
				+ "\t\t\t\t\t\t\t rqa.expirationdate, rqa.autobillonexpirationdate, rqa.autoProcessed, "
				+ "              rqa.salesemployee_id, origin, rqa.salesemployee2_id, rqa.recalcstatus,"
				
				+ "\t\t\t\t\t\t\t dp.distributionpointnumber, dep.departmentnumber, cu.customernumber, pr.code, sz.code ";
	}
	
	/**
	 * Returns lightweight adjustments for one delivery variation, each carrying only id,
	 * distribution point entry id, reason code id, adjustment date, cancellation timestamp and
	 * quantity. An empty list means no rows matched; after a handled exception the rows read so
	 * far are returned.
	 */
	public ArrayList getRQAForDelVar(long deliveryVariationID)
		throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList();
		Connection conn = null;
		try{
			String sqlStatement = "select rqa.rentalqtyadjustment_id ,rqa.productlistperdistribpoint_id, rqa.reasoncode_id, rqa.adjustmentdate, rqa.CANCELLATIONTIMESTAMP, rqa.quantity \n"
			+	"from rentalqtyadjustment rqa, deliveryvariations dv\n"
			+	"where rqa.deliveryvariations_id = dv.deliveryvariations_id\n"
			+	"and dv.deliveryvariations_id = ?";
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryVariationID);	
			rs = stmt.executeQuery();	
			int idx = 1;
			RentalQuantityAdjustment rqa = null;
			while(rs.next()) {
				// idx restarts at 1 for each row because columns are read by position.
				idx = 1;
				rqa = new RentalQuantityAdjustment(rs.getLong(idx++));
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(rs.getLong(idx++));
				rqa.setProductListPerDistributionPoint(plpdp);
				rqa.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				rqa.setAdjustmentDate(rs.getDate(idx++));
				rqa.setCancellationTimestamp(rs.getTimestamp(idx++));
				rqa.setQuantity(rs.getInt(idx++));
				data.add(rqa);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return data;
	}

	/**
	 * Adds qty to one adjustment's stored quantity and detaches it from its delivery variation,
	 * then mirrors both changes on the in-memory object so updateNonGarmentMBYO sees the new
	 * quantity. Example: a stored quantity of 3 and qty 5 give 8 in both the row and the object.
	 */
	private void updateQtyRQAForDelVar(int qty,RentalQuantityAdjustment rqa)
		throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		Connection conn = null;	
		try{		
			// Adding in SQL rather than writing the object's quantity keeps whatever the row
			// currently holds as the base of the sum.
			String sqlStatement = "UPDATE RENTALQTYADJUSTMENT \n"
				+ "SET DELIVERYVARIATIONS_ID = NULL, \n"
				+ "QUANTITY = QUANTITY + ? \n"
				+ "WHERE RENTALQTYADJUSTMENT_ID = ? ";
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, rqa.getID());
			int result = stmt.executeUpdate();
			if(result < 0){
				throw new SQLException("", "", 1403);
			}
			rqa.setDeliveryVariation(null);
			rqa.setQuantity(rqa.getQuantity() + qty);
			updateNonGarmentMBYO(rqa);
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);			
		} finally {
			try{
				DbUtils.close(stmt);
			}catch (Exception e1){
				ExceptionHandlerServer.handle(e1);
			}
		}	
	}
	
	/**
	 * Merges a same-key adjustment that has no delivery variation into rqa. It looks for a row
	 * with the same distribution point entry, reason code, adjustment date and cancellation
	 * timestamp but a null delivery variation; if one is found, that row is removed and its
	 * quantity added to rqa's row, whose delivery variation is cleared. Example: a free row of 5
	 * and rqa holding 3 leave one row, rqa's, with quantity 8 and no delivery variation. Only the
	 * first matching row is merged.
	 */
	public void updateRentalQtyAndSetNullDelVar(RentalQuantityAdjustment rqa)
		throws ServerArchipelException {

		Connection conn = null;
		int rentalQTY = 0;
		long rqaIDNullDV = -1L;

		// A null cancellation timestamp needs "is NULL" because "= ?" bound to null matches no row
		// in SQL; the timestamp is bound below only in the "= ?" case so the placeholder count
		// stays right.
		String sqlStatement = "select rentalqtyadjustment_id, quantity\n"
			+ "from rentalqtyadjustment\n"
			+ "where productlistperdistribpoint_id = ? \n"
			+ "and reasoncode_id = ?\n"
			+ "and adjustmentdate = ?\n"
			+ "and cancellationtimestamp " + (rqa.getCancellationTimestamp() != null ? "= ?\n" : "is NULL\n")
			+ "and DELIVERYVARIATIONS_ID is NULL";
		 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, rqa.getProductListPerDistributionPoint().getID());
			stmt.setLong(idx++, rqa.getReasonCode().getID());
			stmt.setDate(idx++, rqa.getAdjustmentDate());
			if(rqa.getCancellationTimestamp() != null){
				stmt.setTimestamp(idx++, rqa.getCancellationTimestamp());
			}
			
			rs = stmt.executeQuery();	
			if( rs.next() ){
				rqaIDNullDV= rs.getLong(1);
				if(!rs.wasNull()){
					rentalQTY = rs.getInt(2);
					// The free row is deleted before its quantity is added to rqa's row, so the
					// merged quantity is never counted twice.
					remove(rqaIDNullDV);
					updateQtyRQAForDelVar(rentalQTY, rqa);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Rent amount as of today for one distribution point entry.
	 */
	public int getRentAmountPerPLPDip(long plpdpID)
		throws ServerArchipelException {

		return getRentAmountPerPLPDip(plpdpID, Date.valueOf(LocalDate.now()));
	}

	/**
	 * Sums all quantities of one distribution point entry dated up to checkRQADate; with no
	 * matching rows SUM is null and getInt yields 0. With the related-loan-billing module, a row
	 * tied to a delivery variation is dated by DV.DELIVERYDATE instead of its own adjustment date:
	 * nvl turns a missing variation id into 0, and decode then picks RQA.ADJUSTMENTDATE. The outer
	 * join keeps rows that have no variation.
	 */
	public int getRentAmountPerPLPDip(long plpdpID, Date checkRQADate)
		throws ServerArchipelException {

		String sqlStatement = "select sum(QUANTITY) from RENTALQTYADJUSTMENT RQA "
			+ (hasRelatedLoanBilling() ? " left outer join DELIVERYVARIATIONS DV on DV.DELIVERYVARIATIONS_ID = RQA.DELIVERYVARIATIONS_ID "  : "")
			+ " where  RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
			+ " and " + (hasRelatedLoanBilling() ? "("+" decode( nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE , DV.DELIVERYDATE) <= ?" + " )" : " RQA.ADJUSTMENTDATE <= ? ");
				
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rentalAmount = 0;
		try {
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, plpdpID);
			// Both SQL variants have exactly two placeholders, entry id then date.
			stmt.setDate(2, checkRQADate);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rentalAmount = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return rentalAmount;
	}

	/**
	 * Sums quantities for one customer and product up to the input date, narrowed by each optional
	 * filter the DTO enables. An id filter is on only when its id is above 0; isCheckSampleItem
	 * keeps non-sample rows; isNoLoan drops rows with origin 2. The budget-protection table is
	 * joined only when at least one protection flag is set, and each set flag requires that
	 * protection to be 'Y' for the distribution point.
	 */
	public int getRentAmountPerPLPCustomer(DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput)
			throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rentalAmount = 0;
		try{
			conn = Transaction.getConnection();
			boolean checkDistributionPointBudgetProtection = dtoRentAmountPLPCCustomerInput.isCalculateMaterialMaintenance()
					|| dtoRentAmountPLPCCustomerInput.isCalculateMBYO()
					|| dtoRentAmountPLPCCustomerInput.isCalculateMaterialLoss();

			// Fragments are appended in the same order the binds below follow: size, sample item,
			// finishing method, distribution point, origin, then no-loan; the protection fragments
			// have no placeholders. Example: size 7 and distribution point 12 alone give
			// parameters date, customer, product, 7, 12.
			String sqlStatement = "select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP "
					+ (checkDistributionPointBudgetProtection ? ", DISTRIBPOINTBGPROTECTION DIPBP " : "")
					+ ", DEPARTMENT DEP where RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+ " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+ " and DEP.CUSTOMER_ID = ?"
					+ " and PLPDP.PRODUCT_ID = ? "
					+ ( dtoRentAmountPLPCCustomerInput.getSizeDefinitionID() > 0 ? "and PLPDP.SIZEDEFINITION_ID = ? " : "")
					+ ( dtoRentAmountPLPCCustomerInput.isCheckSampleItem() ? " and RQA.SAMPLEITEM = ? " : "")
					+ ( dtoRentAmountPLPCCustomerInput.getFinishingMethodID() > 0 ? "and PLPDP.FINISHINGMETHOD_ID = ? " : "")
					+ ( dtoRentAmountPLPCCustomerInput.getDistributionPointID() > 0 ? " and PLPDP.DISTRIBUTIONPOINT_ID = ? " : "")
					+ ( dtoRentAmountPLPCCustomerInput.getOrigin() > 0 ? " and RQA.ORIGIN = ? " : "")
					+ ( dtoRentAmountPLPCCustomerInput.isCalculateMaterialMaintenance() ? " and DIPBP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIPBP.MATERIALMAINTENANCE = 'Y' " : "")
					+ ( dtoRentAmountPLPCCustomerInput.isCalculateMBYO() ? " and DIPBP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIPBP.MBYOPROTECTION = 'Y' " : "")
					+ ( dtoRentAmountPLPCCustomerInput.isCalculateMaterialLoss() ? " and DIPBP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIPBP.MATERIALLOSS = 'Y' " : "")
					+ ( dtoRentAmountPLPCCustomerInput.isNoLoan() ? " and RQA.ORIGIN <> ?" : "");
			
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, dtoRentAmountPLPCCustomerInput.getDate());
			stmt.setLong(index++, dtoRentAmountPLPCCustomerInput.getCustomerID());
			stmt.setLong(index++, dtoRentAmountPLPCCustomerInput.getProductID());
			if(dtoRentAmountPLPCCustomerInput.getSizeDefinitionID() > 0)
				stmt.setLong(index++, dtoRentAmountPLPCCustomerInput.getSizeDefinitionID());
			if(dtoRentAmountPLPCCustomerInput.isCheckSampleItem())
				stmt.setString(index++, "N");
			if(dtoRentAmountPLPCCustomerInput.getFinishingMethodID() > 0)
				stmt.setLong(index++, dtoRentAmountPLPCCustomerInput.getFinishingMethodID());
			if(dtoRentAmountPLPCCustomerInput.getDistributionPointID() > 0)
				stmt.setLong(index++, dtoRentAmountPLPCCustomerInput.getDistributionPointID());
			if(dtoRentAmountPLPCCustomerInput.getOrigin() > 0)
				stmt.setInt(index++, dtoRentAmountPLPCCustomerInput.getOrigin());
			if(dtoRentAmountPLPCCustomerInput.isNoLoan())
				stmt.setInt(index++, 2);

			rs = stmt.executeQuery();
			if (rs.next()) {
				rentalAmount = rs.getInt(1);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rentalAmount;
	}

	/**
	 * Convenience overload with loan charge, company LLG handling, standard delivery line
	 * restriction and outstanding-loan trimming all off.
	 */
	public HashMap getRentAmountPerPLPCustomerPerYearWeek(
		long customerID,
		long productID,
		long sizeDefID,
		long finMethID,
		Date startDate,
		Date endDate,
		long distributionPointID,
		boolean underuseMethod4)
		throws ServerArchipelException {
			
		return getRentAmountPerPLPCustomerPerYearWeek(
				customerID,
				productID,
				sizeDefID,
				finMethID,
				startDate,
				endDate,
				distributionPointID,
				underuseMethod4,
				false, //boolean loanCharge
				false, //boolean forCompanyLLG
				null, //ArrayList sdl -> useful for underuseMethod4 = true
				false);
	}
	
	/**
	 * Builds a map from year-week key (year * 100 + week, as Long) to the running rental quantity
	 * in force during that week. The SQL sums adjustments per adjustment date up to endDate, so
	 * adjustments before startDate are included and still count toward later weeks; each sum is
	 * added to every week from its start week through the end week, and weeks before startDate's
	 * week are removed afterwards. Returns an empty map when nothing matched and null after a
	 * handled exception.
	 */
	public HashMap getRentAmountPerPLPCustomerPerYearWeek(
		long customerID,
		long productID,
		long sizeDefID,
		long finMethID,
		Date startDate,
		Date endDate,
		long distributionPointID,
		boolean underuseMethod4,
		boolean loanCharge,
		boolean forCompanyLLG,
		ArrayList sdl,
		boolean outstandigLoan)
		throws ServerArchipelException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rentalAmount = 0;
		HashMap qtyPerYearWeek = new HashMap();
		try {
			conn = Transaction.getConnection();
			// With underuseMethod4 and a standard delivery line list, the lines' active and
			// inactive dates are selected and grouped so each line's window bounds the weeks
			// filled, and the IN condition built for sdl.size() placeholders restricts to those
			// line ids, bound below in iteration order.
			String sqlStatement =
				"select SUM(RQA.QUANTITY), RQA.ADJUSTMENTDATE, CU.DATEACTIVE " 
				+ ((sdl != null && underuseMethod4) ? ", SDL.DATEINACTIVE, SDL.DATEACTIVE ": "")
				+ "from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, CUSTOMER CU " 
				+ ((sdl != null && underuseMethod4) ? ", STANDARDDELIVERYLINE SDL " : "")
				+ "where RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID" 
				+ " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
				+ " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
				+ " and DEP.CUSTOMER_ID = CU.CUSTOMER_ID"
				+ " and DEP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? " 
				+ " and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? "
				+ (distributionPointID > 0 ? " and PLPDP.DISTRIBUTIONPOINT_ID = ? " : " ")
				+ (loanCharge ? " and RQA.ORIGIN = ? and RQA.SAMPLEITEM = ? " : " ")
				+ ((sdl != null && underuseMethod4)
					? "and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and " + prepareConditionsForSqlInSplitted("STANDARDDELIVERYLINE_ID", sdl.size())
					: "")
				+ " group by RQA.ADJUSTMENTDATE, CU.DATEACTIVE " + ((sdl != null && underuseMethod4) ? ", SDL.DATEINACTIVE, SDL.DATEACTIVE ": "")+ "order by RQA.ADJUSTMENTDATE asc ";
			stmt = conn.prepareStatement(sqlStatement);
			
			int index = 1;
			// endDate is the SQL cut-off; startDate is applied only afterwards when trimming the
			// map.
			stmt.setDate(index++, endDate);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			stmt.setLong(index++, finMethID);
			if(distributionPointID > 0)
				stmt.setLong(index++, distributionPointID);
			if(loanCharge){
				// Loan charge restricts to origin 2 and non-sample rows.
				stmt.setInt(index++, 2);
				stmt.setString(index++, "N");
			}
			if(sdl != null && underuseMethod4){
				Iterator itVar = sdl.iterator(); 
				while (itVar.hasNext()){
					StandardDeliveryLine sdlVar = (StandardDeliveryLine) itVar.next();
					stmt.setLong(index++, sdlVar.getID());
				}
			}
			rs = stmt.executeQuery();
			int crtYear = 0;
			int crtWeek = 0;
			Date dateActive = null;
						
			while (rs.next()) {
				rentalAmount = rs.getInt(1);
				Date adjDate = rs.getDate(2);
				dateActive = rs.getDate(3);
				Date startDateToProcess;
				// The last week filled is the earlier of endDate and, for standard delivery lines,
				// the line's inactive date.
				Date endDateToProcess = ABSServerUtils.getMinDate((sdl != null && underuseMethod4) ? rs.getDate(4) : endDate, endDate);
				
				int endYear = ABSDateUtils.getYearNumberOfWeek(endDateToProcess);
				int endWeek = ABSDateUtils.getWeekNumber(endDateToProcess);
				
				// For company LLG loan charges an adjustment falling on a Sunday counts from the
				// following Monday, so it starts in the next week.
				if (forCompanyLLG && loanCharge
						&& ABSDateUtils.getABSDayOfWeek(adjDate) == ABSDateUtils.fromJavaToABSDayOfWeek(Calendar.SUNDAY)) {
					
					adjDate = ABSDateUtils.getDatePlusDays(adjDate, 1);
				}
				
				// The first week filled is the later of the adjustment date and, for standard
				// delivery lines, the line's active date; the Sunday shift is applied again in
				// case that later date is a Sunday.
				startDateToProcess = ABSDateUtils.getMaxDate((sdl != null && underuseMethod4) ? rs.getDate(5) : adjDate, adjDate);
				
				if (forCompanyLLG && loanCharge
					&& ABSDateUtils.getABSDayOfWeek(startDateToProcess) == ABSDateUtils.fromJavaToABSDayOfWeek(Calendar.SUNDAY)) {
					
					startDateToProcess = ABSDateUtils.getDatePlusDays(startDateToProcess, 1);
				}
				
				crtYear = ABSDateUtils.getYearNumberOfWeek(startDateToProcess);
				crtWeek = ABSDateUtils.getWeekNumber(startDateToProcess);

				// Example: a group of 10 starting in 2025 week 5 with end week 8 adds 10 to keys
				// 202505 through 202508; a later group of -3 starting in week 7 brings weeks 7 and
				// 8 down to 7.
				this.fillQtysBetweenWeeks(qtyPerYearWeek, crtYear, crtWeek, endYear, endWeek, rentalAmount);
			}
			
			if (qtyPerYearWeek == null  || qtyPerYearWeek.isEmpty())
				return qtyPerYearWeek;
					
			boolean isFirstDayOfWeek = false;
			// isFirstDayOfWeek is true when startDate opens its week or, for company LLG loan
			// charges, falls on a Sunday.
			Date firstDateOfWeekContainingStartDate = ABSDateUtils.getDateFirstDayOfWeek(startDate);
			
			if (ABSDateUtils.compareSQLDates(startDate, firstDateOfWeekContainingStartDate) == 0
				|| (forCompanyLLG && loanCharge && ABSDateUtils.getABSDayOfWeek(startDate) == ABSDateUtils.fromJavaToABSDayOfWeek(Calendar.SUNDAY))) {
				
				isFirstDayOfWeek = true;
			}
			
			if (forCompanyLLG && loanCharge && ABSDateUtils.getABSDayOfWeek(startDate) ==
				ABSDateUtils.fromJavaToABSDayOfWeek(Calendar.SUNDAY)) {
					
				// The same Sunday shift is applied to startDate before its year-week is taken.
				startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
			}
			
			int startYear = ABSDateUtils.getYearNumberOfWeek(startDate);
			int startWeek = ABSDateUtils.getWeekNumber(startDate);
			long startYearWeek = startYear * 100 + startWeek;
			
			Iterator it = qtyPerYearWeek.keySet().iterator();
			while(it.hasNext()){
				Long thisYearWeek = (Long) it.next();
				// Iterator.remove is used because entries are dropped while walking the key set.
				if(hasRelatedLoanBilling() && outstandigLoan) {
					// For outstanding related-loan billing, weeks before the start week are
					// dropped, and the start week itself is dropped too unless underuseMethod4 or
					// loanCharge is set.
					if(isFirstDayOfWeek && thisYearWeek < startYearWeek){
						it.remove();
					}else if (thisYearWeek < startYearWeek || (!underuseMethod4 && !loanCharge && thisYearWeek == startYearWeek)){
						it.remove();
					}
				} else {
					if(thisYearWeek < startYearWeek){
						it.remove();
					}else if (forCompanyLLG && loanCharge && !isFirstDayOfWeek){   
						if(!(ABSDateUtils.compareSQLDates(dateActive, startDate) == 0) && thisYearWeek == startYearWeek){
							it.remove();
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// null here tells callers the query failed, as opposed to an empty map for no data.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qtyPerYearWeek;
	}

	/**
	 * Adds amount to the entry for year * 100 + week, creating it when absent. Example: year 2025
	 * week 3 gives key 202503; adding 4 and then -1 leaves 3.
	 */
	protected void addQtyToHashmap(
		HashMap qtyPerYearWeek,
		int year,
		int week,
		long amount){
			
		Long thisYearWeek = new Long(year * 100 + week);
		if(qtyPerYearWeek.containsKey(thisYearWeek)){
			qtyPerYearWeek.put(thisYearWeek, new Long(((Long)qtyPerYearWeek.get(thisYearWeek)).longValue() + amount));
		}else{
			qtyPerYearWeek.put(thisYearWeek, new Long(amount));
		}
	}


	/**
	 * Adds rentalAmount to every year-week from the start week through the end week, both ends
	 * included, crossing year boundaries with ABSDateUtils.getWeeksInYear. Example: from 2024 week
	 * 51 to 2025 week 2, when getWeeksInYear(2024) is 52, fills 202451, 202452, 202501 and 202502.
	 * When the start lies after the end within one year, nothing is added.
	 */
	protected void fillQtysBetweenWeeks(
		HashMap qtyPerYearWeek,
		int crtYear,
		int crtWeek,
		int endYear,
		int endWeek,
		long rentalAmount){

		int fromYear, fromWeek, toYear, toWeek; 
		
		fromYear = crtYear;
		fromWeek = crtWeek;
		toYear = endYear;
		toWeek = endWeek;
		
		if(fromYear == toYear){
			for(int week = fromWeek; week <= toWeek; week++){
				addQtyToHashmap(qtyPerYearWeek, fromYear, week, rentalAmount);
			}
		}else{
			// First segment runs to the last week of the start year.
			for(int week = fromWeek; week <= ABSDateUtils.getWeeksInYear(fromYear); week++){
				addQtyToHashmap(qtyPerYearWeek, fromYear, week, rentalAmount);
			}
			// Whole years strictly between start and end are filled from week 1 to their last
			// week.
			for(int year = fromYear + 1; year < toYear; year++){
				for(int week = 1; week <= ABSDateUtils.getWeeksInYear(year); week++){
					addQtyToHashmap(qtyPerYearWeek, year, week, rentalAmount);
				}
			}
			for(int week = 1; week <= toWeek; week++){
				addQtyToHashmap(qtyPerYearWeek, toYear, week, rentalAmount);
			}
		}
	}
	
	 /**
	  * For each helper date, sums non-sample quantities dated up to that date per cost center of
	  * the customer's distribution points for one product, size and finishing method. Each result
	  * row becomes a CostCenterReport tagged with the date's year and week and with the date
	  * itself. Returns null when helperDates is null or empty and after a handled exception.
	  */
	 public ArrayList getRQAtoInvoicePerCostCenter(long customerID,
                                                long productID, long sizeDefID, long finMethID, List helperDates, long standarddeliverylineID, HashMap<String, Integer> minQuantityPerCCPerYearWeek)
        throws ServerArchipelException {
            
            if(helperDates == null || helperDates.isEmpty()) return null;
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
    
            try{
                conn = Transaction.getConnection();
                // The leading --+ comment is an Oracle optimizer hint naming an index and has to
                // stay directly after select. With a standard delivery line id, the line must be
                // active on the date or start on or after it, so the date is bound three more
                // times.
                String sqlStatement = "select --+index(rqa XAK1RENTALQTYADJUSTMENT) \n"+
                                " DIP.COSTCENTER_ID, SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
                        + (standarddeliverylineID > 0 ? ",  standarddeliveryline sdl " : "")
			+ "where RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID" +
                                " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" +
                                " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
                                " and DEP.CUSTOMER_ID = ?" +
                                " and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? and " +
                        (standarddeliverylineID > 0 ? "sdl.productlistperdistribpoint_id = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and sdl.standarddeliveryline_id = ? and ((SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ?) or (SDL.DATEACTIVE >= ? )) and ": " ")+
                                "RQA.SAMPLEITEM = ? group by DIP.COSTCENTER_ID ";
                
                stmt = conn.prepareStatement(sqlStatement);
                
                ArrayList result = new ArrayList();
                
                Iterator it = helperDates.iterator();
                while(it.hasNext()){
                    Date date = (Date)it.next();
                    int yearNo = ABSDateUtils.getYearNumberOfWeek(date); 
                    int weekNo = ABSDateUtils.getWeekNumber(date);
                    
                    // The statement is prepared once and re-bound per date; clearParameters drops
                    // the previous date's values first.
                    stmt.clearParameters();
                    stmt.setDate(1, date);
                    stmt.setLong(2, customerID);
                    stmt.setLong(3, productID);
                    stmt.setLong(4, sizeDefID);
                    stmt.setLong(5, finMethID);
                    int idx = 6;
                    if(standarddeliverylineID > 0){
                        stmt.setLong(idx++, standarddeliverylineID);
                        stmt.setDate(idx++, date);
                        stmt.setDate(idx++, date);
                        stmt.setDate(idx++, date);
                    }
                    stmt.setString(idx++, "N");
                    
                    rs = stmt.executeQuery();
                    while (rs.next()){
                        CostCenterReport cri = new CostCenterReport();
                        cri.setCostCenter( new CostCenter(rs.getLong(1)));
                        cri.setYear(yearNo);
                        cri.setWeek(weekNo);
                        cri.setQuantity(rs.getInt(2));
                        cri.setDummyDate(date);
                        
                        result.add(cri);
                        
                        // accumulate quantities per cost center per year week
                        if(minQuantityPerCCPerYearWeek != null){
                            // Key format is cost center id, year and week joined by "*"; example:
                            // cost center 4 in 2025 week 3 gives "4*2025*3". Helper dates in the
                            // same week add into one entry, and entries already in the map from
                            // earlier calls are added to, not replaced.
                            String key = cri.getCostCenter().getID()+ "*"+yearNo+ "*" + weekNo;
                            int qty = minQuantityPerCCPerYearWeek.get(key) != null ? minQuantityPerCCPerYearWeek.get(key) : 0;
                            minQuantityPerCCPerYearWeek.put(key, qty + (int)cri.getQuantity());
                        }
                    }
                    
                }
                return result;
                
            }catch (Exception e){
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
    
            return null;
    }
	 
	/**
	 * Lists adjustments matching the selection criteria, ordered by adjustment date, with sales
	 * employee names, work order number, status and status description in the session language.
	 * Two pseudo-conditions are consumed first and removed from sc so getSQLWhere does not turn
	 * them into SQL: "addOrderByQtyDesc" adds a descending quantity sort within each date, and
	 * "show" picks an origin filter.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		RentalQuantityAdjustment rentalquantityadjustment;
		boolean addOrderByQtyDesc = false;
		String populateShowFilter = null;
		int showOption = 4;

		SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField("addOrderByQtyDesc") : null;
		if(co != null){
			addOrderByQtyDesc = true;
			sc.removeCondition(co);
		}
		co = sc != null ? sc.getConditionForField("show") : null;
		if(co != null){
			showOption = (Integer) co.getValue(); 
			sc.removeCondition(co);
			// show 1 drops origin 2, show 2 also keeps only non-sample rows, show 3 keeps only
			// origin 2; any other value, including the default 4, adds no filter.
			switch(showOption){
				case 1:
					populateShowFilter = " RQA.origin <> ? ";
					break;
				case 2:
					populateShowFilter = " RQA.origin <> ? and RQA.sampleitem = ? ";
					break;
				case 3:
					populateShowFilter = " RQA.origin = ?";
					break;
			}
		}
		
		try {
			// The session language id is concatenated into the SQL rather than bound, so it adds
			// no placeholder.
			String sqlStatement = " select RQA.RENTALQTYADJUSTMENT_ID, RQA.PRODUCTLISTPERDISTRIBPOINT_ID, RQA.REMARK, "
				+ " RQA.QUANTITY, RQA.ADJUSTMENTDATE, RQA.REASONCODE_ID, RQA.SYSTEMUSER_ID, RQA.TIMESTAMP, "
				+ " RQA.DELIVERYVARIATIONS_ID, RQA.QUITMATSTOBEFLAGGED, RQA.QUITMATSFLAGGED, "
				+ " RQA.SAMPLEITEM, "
				+ " RQA.DESIREDMOUNTINGDATE, "
				+ " RQA.ACTUALMOUNTINGDATE, "
				+ " RQA.MOUNTINGORDER_ID, "
				+ " RQA.STARTRENTDATE, "
				+ " RQA.ENDRENTDATE, "
				+ " RQA.SALESITEM, "
				+ " RQA.SALESPRICE, "
				+ " RQA.QUALITYGRADE_ID, "
				+ " RQA.QUANTITYFIRSTDELIVERY, RQA.TOBEMOUNTED, "
				+ " RQA.STARTSERVICE, RQA.EXPIRATIONDATE, RQA.AUTOBILLONEXPIRATIONDATE, RQA.AUTOPROCESSED, "
				+ " WO.WORKORDERNUMBER, "
				+ " WO.STATUS_ID, "
			    + " (select DESCRIPTION from STATUS_DESC where STATUS_DESC.STATUS_ID = WO.STATUS_ID and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + "), "
				+ " RQA.SALESEMPLOYEE_ID, E.NAME, "
				+ " RQA.SALESEMPLOYEE2_ID, E2.NAME, RQA.ORIGIN, RQA.RECALCSTATUS "
				+ " FROM RENTALQTYADJUSTMENT RQA "
				+ " LEFT OUTER JOIN EMPLOYEE E ON E.EMPLOYEE_ID = RQA.SALESEMPLOYEE_ID "
				+ " LEFT OUTER JOIN EMPLOYEE E2 ON E2.EMPLOYEE_ID = RQA.SALESEMPLOYEE2_ID "
				+ " LEFT OUTER JOIN WORKORDER WO ON WO.WORKORDER_ID=RQA.MOUNTINGORDER_ID ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
				if(populateShowFilter != null){
					sqlStatement = sqlStatement.concat(" and " + populateShowFilter);
				}
			} else if(populateShowFilter != null){
				sqlStatement = sqlStatement.concat(" WHERE " + populateShowFilter);
			}
			sqlStatement = sqlStatement.concat(" ORDER BY ADJUSTMENTDATE "+(addOrderByQtyDesc ? ", QUANTITY DESC " : ""));
			
			stmt = con.prepareStatement(sqlStatement);
			// The show filter's placeholders come after those bound by doBindVariables, so their
			// numbering continues from the count of conditions sc used.
			int index = 0;
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
				index = sc.getNoOfConditionsUsedToBindVariables();
			}
			switch(showOption){
				case 1:
					index++;
					stmt.setInt(index, 2);
					break;
				case 2:
					index++;
					stmt.setInt(index, 2);
					index++;
					stmt.setString(index, "N");
					break;
				case 3:
					index++;
					stmt.setInt(index, 2);
					break;
			}
			
			rs = stmt.executeQuery();

			// rs.getFetchSize() only sets the list's starting capacity; it does not limit the rows
			// read.
			al = new ArrayList(rs.getFetchSize());	
				
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				rentalquantityadjustment = new RentalQuantityAdjustment(id);
				
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(rs.getLong(idx++));
				rentalquantityadjustment.setProductListPerDistributionPoint(plpdp);
				rentalquantityadjustment.setRemark(rs.getString(idx++));
				rentalquantityadjustment.setQuantity(rs.getInt(idx++));
				rentalquantityadjustment.setAdjustmentDate(rs.getDate(idx++));
				ReasonCode rc = new ReasonCode(rs.getLong(idx++));
				rentalquantityadjustment.setReasonCode(rc);
				rentalquantityadjustment.setSystemUserID(rs.getLong(idx++));
				rentalquantityadjustment.setTimestamp(rs.getTimestamp(idx++));				
				id = rs.getLong(idx++);
				if(!rs.wasNull()){
					rentalquantityadjustment.setDeliveryVariation(new DeliveryVariations(id));
					// The delivery variation and the reason code are each loaded fully with
					// genericLoadInfo, one extra lookup per row.
					genericLoadInfo(rentalquantityadjustment.getDeliveryVariation());
				}
				rentalquantityadjustment.setQuitMatsToBeFlagged(rs.getInt(idx++));
				rentalquantityadjustment.setQuitMatsFlagged(rs.getInt(idx++));
				genericLoadInfo(rentalquantityadjustment.getReasonCode());
				rentalquantityadjustment.setSampleItem("Y".equals(rs.getString(idx++)));
				rentalquantityadjustment.setDesiredMountingDate(rs.getDate(idx++));
				rentalquantityadjustment.setActualMountingDate(rs.getDate(idx++));				
				id = rs.getLong(idx++);
				if(rs.wasNull()){
					rentalquantityadjustment.setMountingOrder(null);
				}else{
					rentalquantityadjustment.setMountingOrder(new WorkOrder(id));
				}				
				rentalquantityadjustment.setStartRentDate(rs.getDate(idx++));
				rentalquantityadjustment.setEndRentDate(rs.getDate(idx++));
				rentalquantityadjustment.setSalesItem("Y".equals(rs.getString(idx++)));
				double d = rs.getDouble(idx++);
				if (rs.wasNull()){
					rentalquantityadjustment.setSalesPrice(null);
				}else{
					rentalquantityadjustment.setSalesPrice(d);
				}
				rentalquantityadjustment.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
				rentalquantityadjustment.setQuantityFirstDelivery(rs.getInt(idx++));
				rentalquantityadjustment.setToBeMounted("Y".equals(rs.getString(idx++)));
				rentalquantityadjustment.setStartService("Y".equals(rs.getString(idx++)));
				rentalquantityadjustment.setExpirationDate(rs.getDate(idx++));
				rentalquantityadjustment.setAutoBillOnExpirationDate("Y".equals(rs.getString(idx++)));
				rentalquantityadjustment.setAutoProcessed("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				// WO columns are non-null only when the outer join found the work order, which
				// needs a non-null MOUNTINGORDER_ID, so getMountingOrder() was set a few lines
				// above.
				if(!rs.wasNull()){
					rentalquantityadjustment.getMountingOrder().setWorkOrderNumber(id);
				}
				id = rs.getLong(idx++);
				if(!rs.wasNull()){
					rentalquantityadjustment.getMountingOrder().setStatus(new Status(id));
				}								
				String desc = rs.getString(idx++);
				if(!rs.wasNull()){
					// The description can be non-null only when the status id was, so the status
					// object exists here.
					rentalquantityadjustment.getMountingOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), desc);
				}
				// When an employee id is null its name column is skipped with idx++ so the columns
				// after it stay aligned.
				id = rs.getLong(idx++);
				if(!rs.wasNull()){
					rentalquantityadjustment.setSalesPerson(new Employee(id));
					rentalquantityadjustment.getSalesPerson().setName(rs.getString(idx++));
				}else
					idx++;
				
				id = rs.getLong(idx++);
				if(!rs.wasNull()){
					rentalquantityadjustment.setSalesEmployee2(new Employee(id));
					rentalquantityadjustment.getSalesEmployee2().setName(rs.getString(idx++));
				}else
					idx++;

				rentalquantityadjustment.setOrigin(rs.getInt(idx++));
				rentalquantityadjustment.setRecalcStatus(rs.getInt(idx++));
				al.add(rentalquantityadjustment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}	
	
	/**
	 * Fills obj from its row, looked up by obj's id. A missing row raises an SQLException with
	 * vendor code 1403, which goes to ExceptionHandlerServer.handle like any other failure here.
	 * Reason code and sales employees are loaded in full through setRQAFromRS.
	 */
	@Override
	public void load(RentalQuantityAdjustment obj) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			conn = Transaction.getConnection();

			stmt = conn.prepareStatement(LOAD);
			RentalQuantityAdjustment rentalquantityadjustment = obj;
			stmt.setLong(1, rentalquantityadjustment.getID());
			rs = stmt.executeQuery();	
			if(!rs.next()){
				throw new SQLException("", "", 1403);
			}
			setRQAFromRS(rs, rentalquantityadjustment, true);

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
				DbUtils.close(rs);
			}catch(Exception e1){
				ExceptionHandlerServer.handle(e1);
			}
		}		
	}

	/**
	 * Binds every column of the insert or update statement in declaration order and executes it.
	 * On create the next table id is fetched first, bound as column 1 and written to po; on store
	 * the id is bound last for the WHERE clause, so both paths bind 30 parameters. The timestamp
	 * comes from the clock and the user from sysUserID, whatever po holds. An update touching no
	 * row throws SQLException 1403; the return is the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int idx = 1;
		RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment) po;
		
		if (createOperation) {
			try{ 
				id = getTableNextID(Transaction.getConnection(), "RENTALQTYADJUSTMENT");
			} catch(Exception ex) { 
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			} 	
			stmt.setLong(idx++, id);
			po.setID(id);				
		}
		// parentID, not the object's own distribution point entry, fills
		// PRODUCTLISTPERDISTRIBPOINT_ID.
		stmt.setLong(idx++, parentID);
		stmt.setString(idx++, rentalquantityadjustment.getRemark());
		stmt.setInt(idx++, rentalquantityadjustment.getQuantity());
		stmt.setDate(idx++, rentalquantityadjustment.getAdjustmentDate());
		stmt.setLong(idx++, rentalquantityadjustment.getReasonCode().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if(rentalquantityadjustment.getDeliveryVariation() != null){
			stmt.setLong(idx++, rentalquantityadjustment.getDeliveryVariation().getID());
		}else{
			// Optional references such as delivery variation, mounting order, sales price, quality
			// grade and sales employees are written as SQL NULL when absent.
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(idx++, rentalquantityadjustment.getQuitMatsToBeFlagged());
		stmt.setInt(idx++, rentalquantityadjustment.getQuitMatsFlagged());
		// Booleans are stored as "Y" or "N"; the readers in this class treat anything other than
		// "Y" as false.
		stmt.setString(idx++, (rentalquantityadjustment.isSampleItem() ? "Y" : "N"));
		stmt.setDate(idx++, rentalquantityadjustment.getDesiredMountingDate());
		stmt.setDate(idx++, rentalquantityadjustment.getActualMountingDate());
		if(rentalquantityadjustment.getMountingOrder() != null){
			stmt.setLong(idx++, rentalquantityadjustment.getMountingOrder().getID());
		}else{
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		stmt.setDate(idx++, rentalquantityadjustment.getStartRentDate());
		stmt.setDate(idx++, rentalquantityadjustment.getEndRentDate());
		stmt.setString(idx++, rentalquantityadjustment.isSalesItem() ? "Y" : "N");
		if (rentalquantityadjustment.getSalesPrice() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, rentalquantityadjustment.getSalesPrice());
		}
		if(rentalquantityadjustment.getQualityGrade() != null){
			stmt.setLong(idx++, rentalquantityadjustment.getQualityGrade().getID());
		}else{
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(idx++, rentalquantityadjustment.getQuantityFirstDelivery());
		stmt.setString(idx++, rentalquantityadjustment.isToBeMounted() ? "Y" : "N");
		stmt.setString(idx++, rentalquantityadjustment.isStartService() ? "Y" : "N");
		if(rentalquantityadjustment.getExpirationDate() != null){
			stmt.setDate(idx++, rentalquantityadjustment.getExpirationDate());
		}else{
			// A missing expiration date is stored as ABSDateUtils.getABSMaxDate(), so a row
			// written here never has a null expiration date.
			stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		}
		
		stmt.setString(idx++, rentalquantityadjustment.isAutoBillOnExpirationDate() ? "Y" : "N");
		stmt.setString(idx++, rentalquantityadjustment.isAutoProcessed() ? "Y" : "N");
		
		if(rentalquantityadjustment.getSalesPerson() != null){
			stmt.setLong(idx++, rentalquantityadjustment.getSalesPerson().getID());
		}else{
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(idx++, rentalquantityadjustment.getOrigin());
		
		if(rentalquantityadjustment.getSalesEmployee2() != null){
			stmt.setLong(idx++, rentalquantityadjustment.getSalesEmployee2().getID());
		}else{
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(idx++,rentalquantityadjustment.getRecalcStatus());
		
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();
		
		if(!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, RentalQuantityAdjustment po, long sysUserID) throws SQLException {

		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	/**
	 * Unique-constraint logging is switched off only for this update and switched back on in
	 * finally, even when createOrStore throws.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, RentalQuantityAdjustment po, long sysUserID) throws SQLException {
		try{
			setLogUniqueConstrainedException(false);
			createOrStore(stmt, parentID, po, sysUserID, false);
		}finally{
			setLogUniqueConstrainedException(true);
		}

	}

	/**
	 * Loads all adjustments of one distribution point entry through getCollection, ordered by
	 * adjustment date.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistributionPoint", 1, Long.valueOf(parentID), 9);
				
		return getCollection(sc);
	}

	/**
	 * Example: quantity 5 gives the localized "Rental_quantity" text followed by " 5 / " and the
	 * adjustment date.
	 */
	@Override
	protected String getErrorMessage(PersistentObject po) {
		RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment) po;
		return getResourceBundle().getString("Rental_quantity")+" " + rentalquantityadjustment.getQuantity() + " / " + String.valueOf(rentalquantityadjustment.getAdjustmentDate());
	}

	/**
	 * -1 when no distribution point entry is attached.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment) po;
		if(rentalquantityadjustment.getProductListPerDistributionPoint() != null)	
			return rentalquantityadjustment.getProductListPerDistributionPoint().getID();
		return -1;
	}
	
	/**
	 * Creates each adjustment under plpdpID and then recalculates that entry's auto-soil quantity.
	 * A null list skips creation but still recalculates. A unique-constraint violation means the
	 * row already exists and is skipped; any other exception for one item is handed to
	 * ExceptionHandlerServer.handle.
	 */
	public void storeAllForProductListPerDistribPoint(List<RentalQuantityAdjustment> rentalQuantities, long plpdpID) throws ServerArchipelException {
		
		if (rentalQuantities == null) {
			this.pdAutoSoilQuantity.updateAutosoil(plpdpID);
			return;
		}
		
		for(RentalQuantityAdjustment rentalquantityadjustment : rentalQuantities){
			// Each adjustment is pointed at plpdpID here, overwriting any entry it carried.
			rentalquantityadjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
			try{
				create(rentalquantityadjustment, false);
			}catch(UniqueConstrainedException e){
				// already present, skip it
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

		this.pdAutoSoilQuantity.updateAutosoil(plpdpID);
	}

	/**
	 * Maps the selection-criteria property names used with this class to columns; only these five
	 * are known and any other throws IllegalArgumentException. The keys are compared
	 * case-sensitively, so "STARTRENTDATE" must be passed in upper case.
	 */
	@Override
	public String getDBColumnByProperty(String property) {		

		if (property.equals("productListPerDistributionPoint"))
			return "PRODUCTLISTPERDISTRIBPOINT_ID";
		if (property.equals("adjustmentDate"))
			return "ADJUSTMENTDATE";
		if (property.equals("STARTRENTDATE"))
			return "RQA.STARTRENTDATE";
		if(property.equals("deliveryVariations"))
			return "DELIVERYVARIATIONS_ID";
		if(property.equals("reasonCode"))
			return "RQA.REASONCODE_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * Deletes every adjustment tied to the delivery variation; matching no rows is not an error.
	 */
	public void deleteRelatedRentalQuantityAdjustments(long deliveryVariationID)
	throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try{
			con = Transaction.getConnection(); 
			String sqlStatement = "delete from rentalqtyadjustment where deliveryvariations_id = ? ";
			stmt= con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryVariationID );
			stmt.executeUpdate();
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}	
	}
	
	/**
	 * Returns the adjustment with the latest adjustment date not after today for the entry, fully
	 * loaded through load, or null when there is none or after a handled exception.
	 */
	public RentalQuantityAdjustment getRentalQuantityAdjustment(long plpdpID)
		throws ServerArchipelException {

		Connection conn = Transaction.getConnection();

		String sqlStatement = "select RENTALQTYADJUSTMENT_ID from RENTALQTYADJUSTMENT where "
			+ " PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ? ORDER BY ADJUSTMENTDATE DESC ";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, plpdpID);
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			RentalQuantityAdjustment adj = new RentalQuantityAdjustment(rs.getLong(1));
			load(adj);
			return adj;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	
	/**
	 * Finds an existing row with the same distribution point entry, adjustment date and reason
	 * code, and the same delivery variation when the object has one; without one, rows with any
	 * variation or none match. Returns the first id found, or -1 for none and after a handled
	 * exception.
	 */
	@Override
	public long getUnique(RentalQuantityAdjustment po) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		RentalQuantityAdjustment rqa = po;

		String sqlStatement = "select RENTALQTYADJUSTMENT_ID from RENTALQTYADJUSTMENT where "
						+ " PRODUCTLISTPERDISTRIBPOINT_ID = ? "
						+ " and "
						+ " ADJUSTMENTDATE = ? "
						+ " and REASONCODE_ID = ? "
						+ (rqa.getDeliveryVariation() != null ? "and DELIVERYVARIATIONS_ID = ? " :"");

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, rqa.getProductListPerDistributionPoint().getID());
			stmt.setDate(2, rqa.getAdjustmentDate());
			stmt.setLong(3, rqa.getReasonCode().getID());
			if(rqa.getDeliveryVariation() != null){
				stmt.setLong(4, rqa.getDeliveryVariation().getID());
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Runs before a store when isBDE holds: loads the stored version and keeps its adjustment date
	 * and quantity in session variables, since the store overwrites them and actionsAfterStore
	 * compares against them.
	 */
	@Override
	protected void actionsBeforeStore(RentalQuantityAdjustment obj) throws ServerArchipelException{
		if(isBDE()){
			RentalQuantityAdjustment rqaOld = new RentalQuantityAdjustment(obj.getID());
			loadInfo(rqaOld);
			setSessionVariable("adjustmentDateOld", rqaOld.getAdjustmentDate());
			setSessionVariable("quantityOld", rqaOld.getQuantity());
		}
	}
	
	/**
	 * Gives a new adjustment a quality grade when it has none; failures from the grade lookup are
	 * rethrown as ServerArchipelException with the original as cause.
	 */
	@Override
	protected void actionsBeforeCreate(RentalQuantityAdjustment obj) throws ServerArchipelException{
		
		RentalQuantityAdjustment rqa = obj;
		if(rqa.getQualityGrade() == null){
			QualityGrade grade = null;
			Product product = rqa.getProductListPerDistributionPoint().getProduct();
			if ( (product != null) && (product.getDefaultSalesGrade() != null) ){
				grade = product.getDefaultSalesGrade();
			}else if ( (product != null) && (product.getDefaultMountingGrade() != null) ){
				grade = product.getDefaultSalesGrade();
			}
			try{
				grade = pdQualityGrade.getQualityGradeForHighPriority(true, false);
			}catch(Exception e){
				throw new ServerArchipelException(e.getMessage(), e);
			}
			
			rqa.setQualityGrade(grade);
		}		
	}
	
	/**
	 * After a create: when isBDE holds, the adjustment falls in the current week and the database
	 * matches neither code checked by hasDatabaseSettingsBDEorLST, its full quantity is passed to
	 * the stored procedure. With the merchandise buyout module, a negative origin-0 adjustment
	 * that is not a period close gets a NonGarmentMBYO row if getPLPCForMBYO finds a qualifying
	 * PLPC and isCOG is false. A service event charge is considered last.
	 */
	@Override
	protected void actionsAfterCreate(RentalQuantityAdjustment rqa) throws ServerArchipelException{
		Date today = Date.valueOf(LocalDate.now());
		int currentWeek = ABSDateUtils.getWeekNumber(today);
		int currentYear = ABSDateUtils.getYearNumberOfWeek(today);

		// Week and year are compared together because week numbers repeat every year.
		if(isBDE() && ( ABSDateUtils.getWeekNumber(rqa.getAdjustmentDate()) == currentWeek && ABSDateUtils.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear ) && !hasDatabaseSettingsBDEorLST()){
			triggerAfterInsertOrUpdate(rqa.getProductListPerDistributionPoint().getID(), rqa.getQuantity());
		}		 
		
		if(hasMerchandiseBuyoutCharge() && rqa.getOrigin() == 0 && rqa.getQuantity() < 0){
			DTODouble plpcInfo = getPLPCForMBYO(rqa.getID());
			if(plpcInfo != null && !rqa.isClosePeriod()){
				createNonGarmentMBYO(rqa, plpcInfo);
			}
		}
		createServiceEventChargeForRQA(rqa);
	}
	
	/**
	 * For origin-0 adjustments that pass shouldCreateServiceEventCharge, creates a
	 * ServiceEventCharge with status 0 and type 1 and then a SECRentalQtyAdjustment linking it to
	 * rqa. The charge must be created first because the link is constructed with the charge's id.
	 */
	public void createServiceEventChargeForRQA(RentalQuantityAdjustment rqa) throws ServerArchipelException{
		if (rqa.getOrigin()==0){
			if(shouldCreateServiceEventCharge(rqa)){
				ServiceEventCharge serviceEventCharge = new ServiceEventCharge();
				serviceEventCharge.setStatus(0);
				serviceEventCharge.setType(1); 
				genericCreate(serviceEventCharge);
				
				SECRentalQtyAdjustment secRentalQtyAdjustment = new SECRentalQtyAdjustment(serviceEventCharge.getID());
				secRentalQtyAdjustment.setRentalQuantityAdjustment(rqa);
				
				genericCreate(secRentalQtyAdjustment);
			}
		}
	}
	
	/**
	 * With a delivery variation, a charge needs the variation's update-rent-qty flag, and the sign
	 * of the variation amount picks the reason-code flag; without one, the adjustment's own
	 * quantity decides. Example: quantity 4 checks isAllowPrepCharges, while quantity -4 or 0
	 * checks isChargeRestockingFee.
	 */
	private boolean shouldCreateServiceEventCharge(RentalQuantityAdjustment rqa) {
		if (rqa.getDeliveryVariation() != null) {
			return rqa.getDeliveryVariation().isUpdateRentQty()
					&& (rqa.getDeliveryVariation().getAmount() > 0 ? rqa.getReasonCode().isAllowPrepCharges()
							: rqa.getReasonCode().isChargeRestockingFee());
		}
		return rqa.getQuantity() > 0 ? rqa.getReasonCode().isAllowPrepCharges()
				: rqa.getReasonCode().isChargeRestockingFee();
	}
	
	/**
	 * Passes quantity changes that affect the current week to the stored procedure, comparing with
	 * the old date and quantity saved by actionsBeforeStore (null and 0 when missing), then brings
	 * the NonGarmentMBYO row in line. Each of the three blocks also requires isBDE and a database
	 * matching neither code checked by hasDatabaseSettingsBDEorLST.
	 */
	@Override
	protected void actionsAfterStore(RentalQuantityAdjustment rqa) throws ServerArchipelException{
		Date today = Date.valueOf(LocalDate.now());
		int currentWeek = ABSDateUtils.getWeekNumber(today);
		int currentYear = ABSDateUtils.getYearNumberOfWeek(today);
		Date adjustmentDateOld = (Date) getSessionVariable("adjustmentDateOld", null);
		int quantityOld = getSessionVariableIntegerType("quantityOld", 0);
		// Old and new dates both in the current week, with a positive old quantity dropping to
		// zero or below, or the quantity rising.
		if(isBDE() && ABSDateUtils.getWeekNumber(adjustmentDateOld) == currentWeek && ABSDateUtils.getYearNumberOfWeek(adjustmentDateOld) == currentYear
			&& ABSDateUtils.getWeekNumber(rqa.getAdjustmentDate()) == currentWeek && ABSDateUtils.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear
			&& ((quantityOld > 0 && rqa.getQuantity() <= 0) || (rqa.getQuantity() - quantityOld > 0)) && !hasDatabaseSettingsBDEorLST()){
			
			// Example: old 5, new 8 sends 3; old 5, new 0 sends -5; old -2, new 4 sends 4. The
			// first case cannot overlap the others, since a new quantity at or below zero cannot
			// exceed a positive old one.
			int qty = 0;
			if(quantityOld > 0 && rqa.getQuantity() <= 0)
				qty = -1 * quantityOld;
			if(rqa.getQuantity() - quantityOld > 0 && quantityOld > 0)
				qty = rqa.getQuantity() - quantityOld;
			if(rqa.getQuantity() - quantityOld > 0 && quantityOld <= 0)
				qty = rqa.getQuantity();
			
			triggerAfterInsertOrUpdate(rqa.getProductListPerDistributionPoint().getID(), qty);
		}
		// The date moved from a later week into the current week with a positive quantity: the
		// whole new quantity is sent.
		if(isBDE() && ((ABSDateUtils.getWeekNumber(adjustmentDateOld) > currentWeek && ABSDateUtils.getYearNumberOfWeek(adjustmentDateOld) == currentYear) || ABSDateUtils.getYearNumberOfWeek(adjustmentDateOld) > currentYear )
			&& ABSDateUtils.getWeekNumber(rqa.getAdjustmentDate()) == currentWeek && ABSDateUtils.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear && rqa.getQuantity() > 0 && !hasDatabaseSettingsBDEorLST()){
			triggerAfterInsertOrUpdate(rqa.getProductListPerDistributionPoint().getID(), rqa.getQuantity());
		}
		// The date moved out of the current week into a later one while the old quantity was
		// positive: the old quantity is sent negated.
		if(isBDE() && ((ABSDateUtils.getWeekNumber(rqa.getAdjustmentDate()) > currentWeek && ABSDateUtils.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear) || ABSDateUtils.getYearNumberOfWeek(rqa.getAdjustmentDate()) > currentYear )
			&& ABSDateUtils.getWeekNumber(adjustmentDateOld) == currentWeek && ABSDateUtils.getYearNumberOfWeek(adjustmentDateOld) == currentYear && quantityOld > 0 && !hasDatabaseSettingsBDEorLST()){
			
			triggerAfterInsertOrUpdate(rqa.getProductListPerDistributionPoint().getID(), -1 * quantityOld);
		}
		
		updateNonGarmentMBYO(rqa);
	}

	/**
	 * Keeps the NonGarmentMBYO row of an origin-0 adjustment in step with its quantity while the
	 * merchandise buyout module is on and getPLPCForMBYO finds a qualifying PLPC. A row without an
	 * invoice line is updated when the adjustment is negative and removed otherwise; a row with an
	 * invoice line is left as is. A missing row is created only for a negative quantity.
	 */
	private void updateNonGarmentMBYO(RentalQuantityAdjustment rqa) throws ServerArchipelException{
		if(hasMerchandiseBuyoutCharge() && rqa.getOrigin() == 0){
			DTODouble plpcInfo = getPLPCForMBYO(rqa.getID());
			if(plpcInfo != null){
				NonGarmentMBYO nonGarmentMBYO = pdNonGarmentMBYO.getNonGarmentMBYO(rqa.getID(), plpcInfo.getID());
				
				if(nonGarmentMBYO != null && nonGarmentMBYO.getInvoiceLine() == null){
					if(rqa.getQuantity() < 0){
						// Example: an adjustment of -6 stores quantity 6, chargeable after the
						// adjustment date; MBYO protection is set when the PLPC's percentage is
						// above 0.
						nonGarmentMBYO.setQuantity(-rqa.getQuantity());
						nonGarmentMBYO.setChargeAfterDate(rqa.getAdjustmentDate());
						nonGarmentMBYO.setMBYOProtection(plpcInfo.getNumber2() > 0);
						
						pdNonGarmentMBYO.store(nonGarmentMBYO);
					}else{
						pdNonGarmentMBYO.remove(nonGarmentMBYO.getID());
					}
				}else if(nonGarmentMBYO == null && rqa.getQuantity() < 0){
					createNonGarmentMBYO(rqa, plpcInfo);
				}
			}
		}
	}
	
	/**
	 * Creates a NonGarmentMBYO row for the negated quantity, unless isCOG is true for the PLPC.
	 */
	private void createNonGarmentMBYO(RentalQuantityAdjustment rqa, DTODouble plpcInfo) throws ServerArchipelException{
		if(!isCOG(plpcInfo.getID())){
			NonGarmentMBYO nonGarmentMBYO = new NonGarmentMBYO();
	
			nonGarmentMBYO.setPlpcID(plpcInfo.getID());
			nonGarmentMBYO.setRentalQtyAdjustmentID(rqa.getID());
			nonGarmentMBYO.setQuantity(-rqa.getQuantity());
			nonGarmentMBYO.setChargeAfterDate(rqa.getAdjustmentDate());
			nonGarmentMBYO.setMBYOProtection(plpcInfo.getNumber2() > 0);
	
			pdNonGarmentMBYO.create(nonGarmentMBYO);
		}
	}
	
	/**
	 * Calls the stored procedure with a fixed return-from-customer timestamp.
	 */
	private void triggerAfterInsertOrUpdate(long plpdipID, int qty)
	throws ServerArchipelException {
		this.triggerAfterInsertOrUpdate(plpdipID,qty,Timestamp.valueOf("1900-01-01 12:00:00"));
	}
	
	/**
	 * Calls PACK_SQMaxItemInCirculation.createOrStoreOnTrigger_RQA with the entry id, the quantity
	 * change and the timestamp. The CHECKINVOICEBUSINESSUNIT setting is passed as 1 for true and 2
	 * for false; if it cannot be read, that is only logged and true is used.
	 */
	private void triggerAfterInsertOrUpdate(long plpdipID, int qty, Timestamp returnFromCustomerDate)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		
		CallableStatement stmt = null;
		boolean checkInvoiceBU = true;
		try {
			checkInvoiceBU = systemSettingsAndModulesMgr.getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");	
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting checkInvoiceBU not found !");	
			checkInvoiceBU = true;
		}
		
		try {
			stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createOrStoreOnTrigger_RQA(?, ?, ?, ?)}");
			stmt.setLong(1, plpdipID);
			stmt.setInt(2, qty);
			stmt.setTimestamp(3, returnFromCustomerDate);
			stmt.setInt(4, checkInvoiceBU ? 1 : 2);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when either the ABSModules.BDE or the ABSModules.RENTBASEDONMAX module is present.
	 */
	private boolean isBDE() {
		boolean isBDEModule = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
		boolean hasRENTBASEDONMAX = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONMAX);
		return isBDEModule || hasRENTBASEDONMAX;
	}
	/**
	 * Sums quantities up to date for one distribution point, product, size and finishing method; a
	 * null SUM is caught with wasNull and leaves 0.
	 */
	public int getRentAmountForProduct(long dipID, long productID,
			long sizeDefID, long finMethID, Date date)
			throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		
		int rentalAmount = 0;
		
		try {
			conn = Transaction.getConnection();
			String sqlStatement ="SELECT SUM(R.QUANTITY)" +
					" FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD" +
					" WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID" + 
					"       AND PLPD.DISTRIBUTIONPOINT_ID = ?" +
					"       AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ?" +
					"       AND R.ADJUSTMENTDATE <= ? ";
			
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, dipID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefID);
			stmt.setLong(4, finMethID);
			stmt.setDate(5, date);
			rs = stmt.executeQuery();
			int k; 
			if ( rs.next() ) {
				k = rs.getInt(1);
			    if (!rs.wasNull())
			    	rentalAmount = k;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rentalAmount;
	}
	
	/**
	 * Moves every adjustment of the work order to ABSDateUtils.getABSMaxDate() and stamps
	 * cancellation time, user and timestamp. When newDate is given, the adjustments are also
	 * detached from the work order and get newDate as desired mounting date; without it they stay
	 * attached.
	 */
	public void updateAdjustmentDateForCancelMountingOrder(long workOrderID, Date newDate)
		throws ServerArchipelException{
						
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try{
			conn = Transaction.getConnection();
			String sqlStatement =
				"UPDATE RENTALQTYADJUSTMENT \n"
				+ "SET " + (newDate != null ? " MOUNTINGORDER_ID = NULL, DESIREDMOUNTINGDATE = ?, \n" : " ") 
				+ "    ADJUSTMENTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, CANCELLATIONTIMESTAMP = ? \n" 
				+ "WHERE MOUNTINGORDER_ID = ? ";		

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			
			// The optional placeholder comes first in the SET list, so it is bound first and every
			// later index shifts by one.
			if(newDate != null)
				stmt.setDate(idx++, newDate);
		
			stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, workOrderID);
			stmt.executeUpdate();
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			}catch (Exception e1){
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Moves the desired mounting date of every adjustment on the work order and stamps user and
	 * time; adjustment dates are left alone.
	 */
	public void updateAdjustmentDateForNotApprovedMountingOrder(long workOrderID, Date newExpectedMountingDate)
		throws ServerArchipelException{
						
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try{
			conn = Transaction.getConnection();
			String sqlStatement =
				"UPDATE RENTALQTYADJUSTMENT \n"
				+ "SET DESIREDMOUNTINGDATE = ?, \n"
				+ "    SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" 
				+ "WHERE MOUNTINGORDER_ID = ? ";		

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setDate(idx++, newExpectedMountingDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, workOrderID);
			stmt.executeUpdate();
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the work order's adjustments, each fully loaded, with product, size and finishing
	 * method ids attached to their distribution point entries, ordered by entry id.
	 */
	public ArrayList getRentalQuantitiesForConfirmMountingOrder(long workOrderID)
			throws ServerArchipelException {

			Connection conn = null;
			PreparedStatement stmt = null;	
			ResultSet rs = null;
			ArrayList data = new ArrayList();
			try{	
				conn = Transaction.getConnection();
				String sqlStatement =
						"select r.rentalqtyadjustment_id, "
						+ "       plpd.product_id, plpd.sizedefinition_id, plpd.finishingmethod_id \n"
						+ "from rentalqtyadjustment r, productlistperdistribpoint plpd \n" 
						+ "where r.mountingorder_id = ? \n" 
						+ "      and r.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n" 
						+ "order by r.productlistperdistribpoint_id ";
				 
				stmt = conn.prepareStatement(sqlStatement); 
				int idx = 1;
				stmt.setLong(idx++, workOrderID);
				rs = stmt.executeQuery();	
				RentalQuantityAdjustment rqa = null;
				while(rs.next()) {
					idx = 1;
					rqa = new RentalQuantityAdjustment(rs.getLong(idx++));					
					// load must run before the setters below, because setRQAFromRS replaces the
					// distribution point entry object and would drop them.
					load(rqa);					
					rqa.getProductListPerDistributionPoint().setProduct(new Product(rs.getLong(idx++)));
					rqa.getProductListPerDistributionPoint().setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					rqa.getProductListPerDistributionPoint().setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					data.add(rqa);
				}
			}catch (Exception e){
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}	
			return data;
		}

		/**
		 * Same sum as getRentAmountForProduct, but over all distribution points of the customer.
		 */
		public int getRentAmountForCustomerAndProduct(long customerID, long productID, long sizeDefID, long finMethID, Date date) 
			throws ServerArchipelException{

			Connection conn = null;
			PreparedStatement stmt = null;	
			ResultSet rs = null;
			
			int rentalAmount = 0;
			
			try {
				conn = Transaction.getConnection();
				String sqlStatement = "SELECT SUM(R.QUANTITY)"
						+ " FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DIP, DEPARTMENT D"
						+ " WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID"
						+ "       AND PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
						+ "       AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID"
						+ "       AND D.CUSTOMER_ID = ?"
						+ "       AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ?"
						+ "        AND R.ADJUSTMENTDATE <= ? ";

				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeDefID);
				stmt.setLong(4, finMethID);
				stmt.setDate(5, date);
				rs = stmt.executeQuery();
				int k; 
				if ( rs.next() ) {
					k = rs.getInt(1);
				    if (!rs.wasNull())
				    	rentalAmount = k;
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);			
			} finally {
				DbUtils.close(rs, stmt);
			}

			return rentalAmount;
		}
		
		/**
		 * Reads candidate adjustments for mounting or dismounting orders from the view chosen by
		 * mount, for the distribution points of the given StandardDelivery items, joined to their
		 * standard delivery for the plant department. Rows carry only the fields read here, not a
		 * full load; the method returns null after a handled exception.
		 */
		public ArrayList getRQAForMountDismountOrder(ArrayList consPoints, boolean mount)
			throws ServerArchipelException {
			
			Connection conn = null;
			PreparedStatement stmt = null;	
			ResultSet rs = null;
			ArrayList result= new ArrayList();
			
			try{	
	
				conn = Transaction.getConnection();

				// The distribution point ids are written into the SQL as a literal IN list; every
				// element of consPoints must be a StandardDelivery.
				StringBuilder builder = new StringBuilder("(");
				for(int i=0; i < consPoints.size(); i++ ) {
					ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{String.valueOf(((StandardDelivery) consPoints.get(i)).getDistributionPoint().getID()), ","});
				}
				String consPointsList = builder.toString();
				// Drops the trailing comma and closes the list. Example: ids 3 and 8 build "(3,8,"
				// and end as "(3,8)".
				consPointsList = consPointsList.substring(0, consPointsList.length()-1)+")";

				String sqlStatement =
					" SELECT DISTINCT RQA.RENTALQTYADJUSTMENT_ID, RQA.PRODUCTLISTPERDISTRIBPOINT_ID, RQA.QUANTITY, "
					+ " RQA.REASONCODE_ID, RQA.DESIREDMOUNTINGDATE, RQA.MOUNTINGORDER_ID, RQA.QUALITYGRADE_ID, "
					+ " RQA.DISTRIBUTIONPOINT_ID, RQA.PRODUCT_ID, RQA.SIZEDEFINITION_ID, RQA.FINISHINGMETHOD_ID,"
					+ " RQA.DISTRIBUTIONPOINTNUMBER, RQA.DESCRIPTION, "
					+ " RQA.QUALITYCODE, RQA.SIZECODE "
					+ " , RQA.DELIVERYPOINT_ID, RQA.SALESITEM, RQA.SALESPRICE, RQA.TOBEMOUNTED"
					+ ",RQA.STARTSERVICE, RQA.QUANTITYFIRSTDELIVERY, SD.PLANTDEPARTMENT_ID, RQA.DEPARTMENTNUMBER, RQA.DEPTDESC ";
				if(mount){
					sqlStatement += " FROM V_CREATEMOUNTINGORDER RQA ";
				}else{
					sqlStatement += " FROM V_CREATEDISMOUNTINGORDER RQA ";
				}
				sqlStatement += " , STANDARDDELIVERYLINE SDL,STANDARDDELIVERY SD ";
				sqlStatement += " WHERE RQA.DISTRIBUTIONPOINT_ID IN "+consPointsList;
				sqlStatement += " AND RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID " +
					" AND SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID " +
					" ORDER BY RQA.DISTRIBUTIONPOINT_ID, RQA.DESIREDMOUNTINGDATE";
				stmt = conn.prepareStatement(sqlStatement);
				
				rs = stmt.executeQuery();	
				RentalQuantityAdjustment rqa = null;
				ProductListPerDistributionPoint pldp;
				while(rs.next()) {
					rqa = new RentalQuantityAdjustment(rs.getLong(1));
					pldp = new ProductListPerDistributionPoint(rs.getLong(2));
					
					
					rqa.setProductListPerDistributionPoint(pldp );
					rqa.setQuantity(rs.getInt(3));
					rqa.setReasonCode(new ReasonCode(rs.getLong(4)));
					rqa.setDesiredMountingDate(rs.getDate(5));
					rqa.setMountingOrder(new WorkOrder(rs.getLong(6)));
					rqa.setQualityGrade(new QualityGrade(rs.getLong(7)));
					pldp.setDistributionPoint(new DistributionPoint(rs.getLong(8)));
					pldp.setProduct(new Product(rs.getLong(9)));
					pldp.setSizeDefinition(new SizeDefinition(rs.getLong(10)));
					pldp.setFinishingMethod(new FinishingMethod(rs.getLong(11)));
					pldp.getDistributionPoint().setDistributionPointNumber(rs.getLong(12));
					pldp.getDistributionPoint().setDescription(rs.getString(13));
					pldp.getDistributionPoint().setDepartment(new Department());
					// Columns 23 and 24 hold department number and description; they are read out
					// of column order.
					pldp.getDistributionPoint().getDepartment().setNumber(rs.getLong(23));
					pldp.getDistributionPoint().getDepartment().setDescription(rs.getString(24));
					rqa.getQualityGrade().setCode(rs.getString(14));
					pldp.getSizeDefinition().setCode(rs.getString(15));
					pldp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(16)));
					rqa.setSalesItem("Y".equals(rs.getString(17)));
					rqa.setSalesPrice(rs.getDouble(18));
					rqa.setToBeMounted("Y".equals(rs.getString(19)));
					rqa.setStartService("Y".equals(rs.getString(20)));
					rqa.setQuantityFirstDelivery(rs.getInt(21));
					long depId = rs.getLong(22);
					// The plant department comes from the standard delivery and is set only when
					// not null.
					if(!rs.wasNull()){
						pldp.setPlantDepartment(new PlantDepartment(depId));
					}					
										
					result.add(rqa);
				}
			}catch (Exception e){
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}	
			return result;
		}
		

		/**
		 * Points one adjustment at a work order and stamps the current user and time.
		 */
		public void updateMountingOrder(long rqaID, long woID) throws ServerArchipelException{
			Connection conn = null;
			PreparedStatement stmt = null;

			try{							
				conn = Transaction.getConnection();
				String sqlStatement =
					" UPDATE RENTALQTYADJUSTMENT RQA "
					+" SET RQA.MOUNTINGORDER_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+" WHERE RQA.RENTALQTYADJUSTMENT_ID = ? " ;
				stmt = conn.prepareStatement(sqlStatement);

				stmt.setLong(1, woID);
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(3, getSession().getSysUserProfile().getID());
				stmt.setLong(4, rqaID);
				stmt.executeUpdate();
			}catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			} finally {
				try{
					DbUtils.close(stmt);
				}catch (Exception e1){
					ExceptionHandlerServer.handle(e1);
				}
			}			

		}
		
		/**
		 * Copies columns 2 to 30 of a row, in LOAD column order, into the adjustment and returns
		 * 31, the index of the first column after them, so callers such as automaticBilling can
		 * read extra columns. Column 1, the id, is not read here. The reason code is loaded in
		 * full only when loadReasonCode is set; sales employees are loaded whenever present.
		 */
		public int setRQAFromRS(ResultSet rs, RentalQuantityAdjustment rentalquantityadjustment,  boolean loadReasonCode) 
		throws ServerArchipelException, SQLException{
			
			int index = 2;
			long id = -1;
			rentalquantityadjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
			rentalquantityadjustment.setRemark(rs.getString(index++));
			rentalquantityadjustment.setQuantity(rs.getInt(index++));
			rentalquantityadjustment.setAdjustmentDate(rs.getDate(index++));
			rentalquantityadjustment.setReasonCode(new ReasonCode(rs.getLong(index++)));					
			rentalquantityadjustment.setSystemUserID(rs.getLong(index++));
			rentalquantityadjustment.setTimestamp(rs.getTimestamp(index++));
			id = rs.getLong(index++);
			if(!rs.wasNull()){
				rentalquantityadjustment.setDeliveryVariation(new DeliveryVariations(id));
			}
			rentalquantityadjustment.setQuitMatsToBeFlagged(rs.getInt(index++));
			rentalquantityadjustment.setQuitMatsFlagged(rs.getInt(index++));
			
			if(loadReasonCode)
				genericLoadInfo(rentalquantityadjustment.getReasonCode());
			
			rentalquantityadjustment.setSampleItem("Y".equals(rs.getString(index++)));
			rentalquantityadjustment.setDesiredMountingDate(rs.getDate(index++));
			rentalquantityadjustment.setActualMountingDate(rs.getDate(index++));				
			id = rs.getLong(index++);
			if(rs.wasNull()){
				rentalquantityadjustment.setMountingOrder(null);
			}else{
				rentalquantityadjustment.setMountingOrder(new WorkOrder(id));
			}
			rentalquantityadjustment.setStartRentDate(rs.getDate(index++));
			rentalquantityadjustment.setEndRentDate(rs.getDate(index++));
			rentalquantityadjustment.setSalesItem("Y".equals(rs.getString(index++)));
			// getDouble returns 0 for NULL, so wasNull separates a missing sales price from a
			// price of 0.
			double d = rs.getDouble(index++);
			if (rs.wasNull()){
				rentalquantityadjustment.setSalesPrice(null);
			}else{
				rentalquantityadjustment.setSalesPrice(d);
			}
			rentalquantityadjustment.setQualityGrade(new QualityGrade(rs.getLong(index++)));
	
			rentalquantityadjustment.setQuantityFirstDelivery(rs.getInt(index++));
			rentalquantityadjustment.setToBeMounted("Y".equals(rs.getString(index++)));
			rentalquantityadjustment.setStartService("Y".equals(rs.getString(index++)));
			rentalquantityadjustment.setExpirationDate(rs.getDate(index++));
			rentalquantityadjustment.setAutoBillOnExpirationDate("Y".equals(rs.getString(index++)));
			rentalquantityadjustment.setAutoProcessed("Y".equals(rs.getString(index++)));
			id = rs.getLong(index++);
			if(rs.wasNull()){
				rentalquantityadjustment.setSalesPerson(null);
			}else{
				rentalquantityadjustment.setSalesPerson(new Employee(id));
				genericLoadInfo(rentalquantityadjustment.getSalesPerson());
			}
			rentalquantityadjustment.setOrigin(rs.getInt(index++));
			id = rs.getLong(index++);
			if(rs.wasNull()){
				rentalquantityadjustment.setSalesEmployee2(null);
			}else{
				rentalquantityadjustment.setSalesEmployee2(new Employee(id));
				genericLoadInfo(rentalquantityadjustment.getSalesEmployee2());
			}			
			rentalquantityadjustment.setRecalcStatus(rs.getInt(index++));	
			return index;
		}
		
		
		
		/**
		 * Bills expired sample items for one plant. Selected are positive, not yet auto-processed
		 * sample adjustments whose expiration date is today or earlier and that have no mounting
		 * order or one in MO status with code '30'. Each is marked auto-processed and stored; if
		 * it bills on expiration, a non-sample copy with the auto-billing reason code starts the
		 * day after expiration; then a negated sample copy on the expiration date ends the sample.
		 * One log line is written per row.
		 */
		public void automaticBilling(long plantID, long reasonCodeSamplePeriodID, 
				long reasonCodeForAutoBillingID,
				FileWriter logProcessing)
				throws ServerArchipelException {
			
			Connection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;		
			RentalQuantityAdjustment rqa = null;
			Date currentDate = Date.valueOf(LocalDate.now());
			String error = "";
			Date rqaExpirationDate = null;			
			int index = 1;

			try {
				con = Transaction.getConnection();
				String sqlStatement = LOADFORMAKINGCOPY
					+	"from rentalqtyadjustment rqa, productlistperdistribpoint plpd, distributionpoint dp, department dep, customer cu,\n" 
					+	"businessunit bu, plant p, product pr, sizedefinition sz \n"
					+	"where rqa.sampleitem='Y'\n"
					+	"and rqa.quantity>0 \n"
					+	"and rqa.expirationdate<= ? \n"
					+	"and rqa.autoProcessed= 'N' \n"
					+	"and rqa.productlistperdistribpoint_id=plpd.productlistperdistribpoint_id\n"
					+	"and plpd.product_id = pr.product_id \n"
					+ "and plpd.sizedefinition_id = sz.sizedefinition_id \n"
					+	"and plpd.distributionpoint_id=dp.distributionpoint_id\n" 
					+	"and dp.department_id=dep.department_id\n"
					+	"and dep.customer_id=cu.customer_id\n"
					+	"and cu.defaultbusinessunit_id=bu.businessunit_id\n"
					+	"and bu.plant_id=p.plant_id\n"
					+	"and p.plant_id= ? and ( (rqa.mountingorder_id   is null)\n" 
					+	"  OR exists\n"
					+	" (select wo.workordernumber from  workorder wo\n"
					+	"where rqa.mountingorder_id=wo.workorder_id\n"
					+	"and wo.status_id =( select s.status_id from status s where s.statustype='MO' and s.code='30') \n"
					+	"))\n";
				
				stmt = con.prepareStatement(sqlStatement);
				
				stmt.setDate(1, currentDate);
				stmt.setLong(2, plantID);
				rs = stmt.executeQuery();	
								
				// The loop ends when rows run out, writing a separator line and returning, or when
				// an SQLException for a row sets error, whose message is then logged.
				do {
					if ( !rs.next() ) {
						InterfaceAutomaticBilling.showMessage(logProcessing, "-------------------------------------------------------------------------------------------------------------------");
						return;
					}
					try{						
					
						rqa = new RentalQuantityAdjustment();
						// The returned index points at the five extra LOADFORMAKINGCOPY columns
						// read below.
						index = setRQAFromRS(rs, rqa, false);
						
						rqa.setAutoProcessed(true);
						// The id is set here because setRQAFromRS does not read column 1.
						rqa.setID( rs.getLong(1) );
						store(rqa);
						
						
						rqa.getProductListPerDistributionPoint().setDistributionPoint(new DistributionPoint());
						rqa.getProductListPerDistributionPoint().getDistributionPoint().setDistributionPointNumber( rs.getLong(index++) );
												
						rqa.getProductListPerDistributionPoint().getDistributionPoint().setDepartment(new Department());
						rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().setNumber( rs.getLong(index++) );
						
						rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().setCustomer(new Customer());
						rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getCustomer().setNumber( rs.getLong(index++) );

						rqa.getProductListPerDistributionPoint().setProduct(new Product());
						rqa.getProductListPerDistributionPoint().getProduct().setCode(rs.getString(index++));
						
						rqa.getProductListPerDistributionPoint().setSizeDefinition(new SizeDefinition());
						rqa.getProductListPerDistributionPoint().getSizeDefinition().setCode(rs.getString(index++));
						
						rqaExpirationDate = rqa.getExpirationDate();
						if (rqa.isAutoBillOnExpirationDate() ) {
							rqa.setReasonCode(new ReasonCode(reasonCodeForAutoBillingID));
							rqa.setSampleItem( false );
							rqa.setAutoProcessed(true);
							
							// Example: expiration day E gives the billed copy adjustment date E
							// plus one day and expiration date getABSMaxDate().
							rqa.setAdjustmentDate( ABSDateUtils.getDatePlusDays(rqaExpirationDate,1) );
							rqa.setExpirationDate( ABSDateUtils.getABSMaxDate());
							create(rqa);							
						}
						
						// Example: a sample of 5 is matched by a sample row of -5 with
						// first-delivery quantity -5 on the expiration date, and -5 is the
						// quantity logged.
						rqa.setQuantity( -rqa.getQuantity() );
						rqa.setQuantityFirstDelivery( rqa.getQuantity() );
						rqa.setExpirationDate( rqaExpirationDate );
						rqa.setAdjustmentDate( rqaExpirationDate );
						rqa.setReasonCode( new ReasonCode(reasonCodeSamplePeriodID) );
						rqa.setSampleItem( true );
						rqa.setAutoProcessed(true);
						create(rqa);						
				
					
					} catch(SQLException e) {
						error = e.getMessage();
					}
					InterfaceAutomaticBilling.createLogBody(logProcessing, 
							rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getCustomer().getNumber(),
							rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getNumber(),
							rqa.getProductListPerDistributionPoint().getDistributionPoint().getDistributionPointNumber(),
							rqa.getProductListPerDistributionPoint().getProduct().getCode(),
							rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(),
							rqa.getQuantity(),
							rqa.isAutoBillOnExpirationDate());
							
				}while (error == null || "".equals(error));

				InterfaceAutomaticBilling.showMessage(logProcessing, error + "\r\n-------------------------------------------------------------------------------------------------------------------");
			} catch(SQLException e) {
				ExceptionHandlerServer.handle(e);						
			} finally {
				DbUtils.close(rs, stmt);
			}
				
		}
		
		/**
		 * For each helper date, sums QUANTITYFIRSTDELIVERY of matching rows for one customer,
		 * product, size, finishing method and distribution point, and returns one Integer per date
		 * in helperDates order, 0 when nothing matched. The PLPC must be active on the date and
		 * the entry must have a standard delivery line active on it. Returns null for empty
		 * helperDates and after a handled exception.
		 */
		public ArrayList getRQAtoInvoicePerDip(long customerID, long productID, long sizeDefID, long finMethID, long dipID, 
											ArrayList helperDates, boolean sampleProduct, boolean isGAPCorrectionDate, long plpcID) 
		throws ServerArchipelException{
			
			if(helperDates == null || helperDates.isEmpty()) 
				return null;
	
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try{
				conn = Transaction.getConnection();
				// The CASE yields 0 only for the listed kinds and NULL otherwise, so "= 0" keeps
				// exactly those rows: origin 0 with no mounting order and a desired mounting date
				// equal to getABSMaxDate(), origin 1 unless isGAPCorrectionDate, and rows whose
				// work order is in MO status code '30'.
				String sqlStatement = "select SUM(RQA.QUANTITYFIRSTDELIVERY)"
					+" from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERCUSTOMER PLPC" 
					+" where RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID" 
					+" and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+" and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+" and DEP.CUSTOMER_ID = ?"
					+" and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ?" 
					+" and PLPDP.FINISHINGMETHOD_ID = ? and DIP.DISTRIBUTIONPOINT_ID = ?"
					+" and RQA.SAMPLEITEM = ? and  "
					+" (case\n"
					+"         when RQA.ORIGIN = 0 and (nvl(RQA.MOUNTINGORDER_ID, 0) = 0) and\n"
					+"             RQA.DesiredMountingDate = ? then 0\n"
					+ (isGAPCorrectionDate? "" : "         when RQA.ORIGIN = 1 then 0\n")
					+"         when (select count(1)\n" 
					+"                    from workorder wo, status st\n" 
					+"                   where RQA.MOUNTINGORDER_ID = WO.WORKORDER_ID\n" 
					+"                     and WO.STATUS_ID = ST.STATUS_ID\n" 
					+"                     and ST.STATUSTYPE = 'MO'\n" 
					+"                     AND ST.CODE = '30') > 0 then 0  \n" 
					+"       \n"
					+"       end) = 0\n"
					+" and PLPDP.PRODUCT_ID=PLPC.Product_Id and plpc.customer_id=dep.customer_id and "
							+ "PLPDP.Sizedefinition_Id=plpc.sizedefinition_id and PLPDP.Finishingmethod_Id=plpc.finishingmethod_id and plpc.dateinactive > ? and plpc.dateactive <= ? "
							+ " and plpc.productlistpercustomer_id = ?"
							+ " and  (select count(1)" 
							+ "    from STANDARDDELIVERYLINE SDL" 
							+ "   where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID" 
							+ "       and SDL.dateinactive >= ? "
							+ "    and SDL.dateactive <= ?) > 0"
					+" group by DIP.DISTRIBUTIONPOINT_ID ";
				
				stmt = conn.prepareStatement(sqlStatement);
				
				ArrayList result= new ArrayList();
						
				Iterator it = helperDates.iterator();
				while(it.hasNext()){
					Date date = (Date)it.next();
						
					stmt.setDate(1, date);
					stmt.setLong(2, customerID);
					stmt.setLong(3, productID);
					stmt.setLong(4, sizeDefID);
					stmt.setLong(5, finMethID);
					stmt.setLong(6, dipID);
					stmt.setString(7, sampleProduct ? "Y" : "N");
					// Placeholder 8 is the desired-mounting-date test in the CASE; the date then
					// fills placeholders 9, 10, 12 and 13.
					stmt.setDate(8, ABSDateUtils.getABSMaxDate());
					stmt.setDate(9, date);
					stmt.setDate(10, date);
					stmt.setLong(11, plpcID);
					stmt.setDate(12, date);
					stmt.setDate(13, date);
					
					rs = stmt.executeQuery();
					
					if (rs.next()){
						result.add(new Integer(rs.getInt(1)));
					}
					else
						result.add(new Integer(0));
					// Each date's result set is closed before the next query reuses the statement.
					DbUtils.close(rs);
				}
				return result;
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return null;
		}
		
		/**
		 * Sum of all quantities of the entry dated up to mountingDate; with no rows SUM is null
		 * and getInt gives 0.
		 */
		public int getRentalQuantitiesForDismounting(long plpdID, Date mountingDate)
		throws ServerArchipelException {

			Connection conn = null;
			PreparedStatement stmt = null;	
			ResultSet rs = null;
			
			try{	
				conn = Transaction.getConnection();
				String sqlStatement =
						"SELECT SUM(RQA.QUANTITY) "
						+ "FROM RENTALQTYADJUSTMENT RQA "
					+" WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? AND RQA.ADJUSTMENTDATE <= ? ";
				stmt = conn.prepareStatement(sqlStatement);
				
				stmt.setLong(1, plpdID);
				stmt.setDate(2, mountingDate);
				rs = stmt.executeQuery();
				// An aggregate without GROUP BY returns exactly one row, so next() finds it even
				// when nothing matched.
				rs.next();
				return rs.getInt(1);
			}catch (Exception e){
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			} 
			return 0;
		}
		
		/**
		 * Like the per-date sum in getRQAtoInvoicePerDip, but for one entry at one date given as a
		 * long, counting origin 1 rows unconditionally and only non-sample rows.
		 */
		public int getRentAmountForCancellationFee(long plpdpID, long date)
			throws ServerArchipelException {
		
			String sqlStatement = "select sum(R.QUANTITYFIRSTDELIVERY) "
			+ "from RENTALQTYADJUSTMENT R "
			+ "where ( ((R.ORIGIN = 0) "
			+ "   and (R.MOUNTINGORDER_ID is null) "
			+ "    and (R.DesiredMountingDate = ?))"
			+ " OR  (R.ORIGIN = 1) OR (R.MOUNTINGORDER_ID IS NOT NULL and  (exists( select 1 from WORKORDER W, STATUS S "
			+ "\t\t\t\t\t\twhere R.MOUNTINGORDER_ID = W.WORKORDER_ID "
			+ "\t\t\t\t\t\tand W.STATUS_ID = S.STATUS_ID "
			+ "\t\t\t\t\t\tand S.STATUSTYPE = 'MO' "
			+ "\t\t\t\t\t\tand S.CODE = '30' )))) " 
			+ "and R.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
			+ "and R.ADJUSTMENTDATE <= ? "
			+ "and R.SAMPLEITEM = 'N' ";
		
			Connection conn = null;
			PreparedStatement stmt = null;	
			ResultSet rs = null;
			
			int rentalAmount = 0;
			
			try {
				conn = Transaction.getConnection();
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setDate(1, ABSDateUtils.getABSMaxDate());
				stmt.setLong(2, plpdpID);
				stmt.setDate(3, ABSDateUtils.fromLongToDate(date));
				rs = stmt.executeQuery();
				if ( rs.next() ) { 
					rentalAmount = rs.getInt(1);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);	
			} finally {
				DbUtils.close(rs, stmt);
			}
			
			return rentalAmount;
		
		}
		
		/**
		 * True when the cached company short name equals, ignoring case, the code of
		 * CustomerCode.BDE or CustomerCode.LST; the stored-procedure calls in the after-create and
		 * after-store hooks are skipped then.
		 */
		public boolean hasDatabaseSettingsBDEorLST() {
			String companyShortName = databaseSettingsCache.getCompanyShortName();
			
			boolean isBDEDatabaseCode = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
			boolean isLSTDatabaseCode = CustomerCode.LST.getCode().equalsIgnoreCase(companyShortName);
	
			return isBDEDatabaseCode || isLSTDatabaseCode;
		}
		
		/**
		 * Moves adjustments dated after today from one distribution point entry to another;
		 * today's and earlier rows stay with the old entry.
		 */
		public void updateFutureRQA(long oldPlpdID, long newPlpdID)
				throws ServerArchipelException {
				Connection conn = null;
				PreparedStatement stmt = null;

				try{							
					conn = Transaction.getConnection();
					String sqlStatement =
						" UPDATE RENTALQTYADJUSTMENT RQA "
						+" SET RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
						+" WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? AND RQA.ADJUSTMENTDATE > ?" ;
					stmt = conn.prepareStatement(sqlStatement);

					stmt.setLong(1, newPlpdID);
					stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
					stmt.setLong(3, getSession().getSysUserProfile().getID());
					stmt.setLong(4, oldPlpdID);
					stmt.setDate(5, Date.valueOf(LocalDate.now()));
					stmt.executeUpdate();
				}catch (Exception ex){
					ExceptionHandlerServer.handle(ex);
				} finally {
					try{
						DbUtils.close(stmt);
					}catch (Exception e1){
						ExceptionHandlerServer.handle(e1);
					}
				}
		}
		

		/**
		 * Returns one entry per adjustment date between startDate and endDate inclusive, holding
		 * the summed quantity of non-sample, non-origin-2 rows for the customer's product, size
		 * and finishing method. Entries carry id -1 because each stands for a group of rows.
		 */
		public ArrayList getRQAPerPLPC(long customerID, long productID, long sizeDefID, long finMethID, Date startDate, Date endDate)
			throws ServerArchipelException {
			
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;			
			ArrayList result = new ArrayList();
			
			try {
				conn = Transaction.getConnection();
				String sqlStatement = "select sum(RQA.QUANTITY), RQA.ADJUSTMENTDATE " 
					+"from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+"where RQA.ADJUSTMENTDATE >= ? and RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID" 
					+" and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+" and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+" and DEP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ?" 
					+" and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? "
					+" and RQA.ORIGIN <> ? and RQA.SAMPLEITEM = ? "
				
					+" group by RQA.ADJUSTMENTDATE order by RQA.ADJUSTMENTDATE asc ";
				stmt = conn.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefID);
				stmt.setLong(index++, finMethID);
				stmt.setInt(index++, 2);
				stmt.setString(index++, "N");
			
				rs = stmt.executeQuery();
				while(rs.next()){
					RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1);
					rqa.setQuantity(rs.getInt(1));
					rqa.setAdjustmentDate(rs.getDate(2));
					result.add(rqa);
				}
				return result;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return result;
		
		}
		
		/**
		 * Deletes every row whose remark contains the pack note number as a whole number, not as
		 * part of a longer number.
		 */
		public void deleteRelatedRQAperPN(long packNoteNumber)
		throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try{
			con = Transaction.getConnection(); 
			String sqlStatement = "delete from RENTALQTYADJUSTMENT R where regexp_like(R.REMARK, ?)" ;
			stmt= con.prepareStatement(sqlStatement);
			// Example: pack note 123 matches remarks "123" and "PN 123, x" but not "1234" or
			// "5123".
			stmt.setString(1, "(^|[^0-9])"+packNoteNumber+"([^0-9]|$)");	
			stmt.executeUpdate();
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}	
		}
	      
	      /**
	       * Like getCollection, but groups rows by entry, adjustment date, reason code, sample
	       * flag, origin and delivery dates, returning one adjustment per group with the summed
	       * quantity. A group of one keeps its real id, otherwise -1; several distinct remarks
	       * show the localized "Multiple", and several users give system user -1. The
	       * "addOrderByQtyDesc" and "show" pseudo-conditions work as in getCollection.
	       */
	      public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {

	  		Connection con = Transaction.getConnection();
	  		PreparedStatement stmt = null;
	  		ResultSet rs = null;
	  		ArrayList al = null;
	  		RentalQuantityAdjustment rentalquantityadjustment;
	  		boolean addOrderByQtyDesc = false;
	  		String populateShowFilter = null;
	  		int showOption = 4;

	  		SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField("addOrderByQtyDesc") : null;
	  		if(co != null){
	  			addOrderByQtyDesc = true;
	  			sc.removeCondition(co);
	  		}
	  		co = sc != null ? sc.getConditionForField("show") : null;
	  		if(co != null){
	  			showOption = (Integer) co.getValue(); 
	  			sc.removeCondition(co);
	  			switch(showOption){
	  				case 1:
	  					populateShowFilter = " RQA.origin <> ? ";
	  					break;
	  				case 2:
	  					populateShowFilter = " RQA.origin <> ? and RQA.sampleitem = ? ";
	  					break;
	  				case 3:
	  					populateShowFilter = " RQA.origin = ?";
	  					break;
	  			}
	  		}
	  		
	  		try {
	  			String sqlStatement = " select COUNT(RQA.RENTALQTYADJUSTMENT_ID), MAX(RQA.RENTALQTYADJUSTMENT_ID), RQA.PRODUCTLISTPERDISTRIBPOINT_ID, COUNT(DISTINCT RQA.REMARK), MAX(RQA.REMARK), SUM( TO_NUMBER(SUBSTR('', INSTR(RQA.REMARK,';') + 1))), "
	  				+ " SUM(RQA.QUANTITY), RQA.ADJUSTMENTDATE, RQA.REASONCODE_ID, COUNT(DISTINCT RQA.SYSTEMUSER_ID), MAX(RQA.SYSTEMUSER_ID), MAX(RQA.TIMESTAMP), "
	  				+ " RQA.SAMPLEITEM, RQA.ORIGIN "  
	  				+ ", MAX(RQA.DELIVERYVARIATIONS_ID), DV.DELIVERYDATE, DV.ENDDATE, PN.DELIVERYDATE "
	  				+ " FROM RENTALQTYADJUSTMENT RQA LEFT OUTER JOIN " 
	  				+ " DELIVERYVARIATIONS DV JOIN PACKINGNOTE PN ON DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " 
	  				+ " ON RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID";

	  			String sqlWhere = getSQLWhere(sc);
	  			if (sqlWhere != null) {
	  				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
	  				if(populateShowFilter != null){
	  					sqlStatement = sqlStatement.concat(" and " + populateShowFilter);
	  				}
	  			} else if(populateShowFilter != null){
	  				sqlStatement = sqlStatement.concat(" WHERE " + populateShowFilter);
	  			}
	  			sqlStatement = sqlStatement.concat(" GROUP BY RQA.PRODUCTLISTPERDISTRIBPOINT_ID, RQA.ADJUSTMENTDATE, RQA.REASONCODE_ID, RQA.SAMPLEITEM, RQA.ORIGIN, DV.DELIVERYDATE, DV.ENDDATE, PN.DELIVERYDATE ");
	  			sqlStatement = sqlStatement.concat(" ORDER BY RQA.ADJUSTMENTDATE "+(addOrderByQtyDesc ? ", SUM(RQA.QUANTITY) DESC " : ""));
	  			
	  			stmt = con.prepareStatement(sqlStatement);
	  			int index = 0;
	  			if (sqlWhere != null) {
	  				doBindVariables(stmt, sc);
	  				index = sc.getNoOfConditionsUsedToBindVariables();
	  			}
	  			switch(showOption){
	  				case 1:
	  					index++;
	  					stmt.setInt(index, 2);
	  					break;
	  				case 2:
	  					index++;
	  					stmt.setInt(index, 2);
	  					index++;
	  					stmt.setString(index, "N");
	  					break;
	  				case 3:
	  					index++;
	  					stmt.setInt(index, 2);
	  					break;
	  			}
	  			
	  			rs = stmt.executeQuery();

	  			al = new ArrayList(rs.getFetchSize());	
	  				
	  			while (rs.next()) {
	  				int idx = 1;
	  				int noRQA = rs.getInt(idx++);
	  				long id = rs.getLong(idx++);
	  				rentalquantityadjustment = new RentalQuantityAdjustment(noRQA == 1 ? id : -1);
	  				
	  				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(rs.getLong(idx++));
	  				rentalquantityadjustment.setProductListPerDistributionPoint(plpdp);

	  				int noRemark = rs.getInt(idx++);
	  				String remark = rs.getString(idx++);
	  				rentalquantityadjustment.setRemark(noRemark <=1 ? remark : getResourceBundle().getString("Multiple"));
	  				
	  				String qty = rs.getString(idx++);
	  				if(qty != null && noRemark > 1)
	  					rentalquantityadjustment.setRemark(rentalquantityadjustment.getRemark() + ";" + qty);
	  				
	  				rentalquantityadjustment.setQuantity(rs.getInt(idx++));
	  				rentalquantityadjustment.setAdjustmentDate(rs.getDate(idx++));
	  				ReasonCode rc = new ReasonCode(rs.getLong(idx++));
	  				rentalquantityadjustment.setReasonCode(rc);
	  				int noSysUser = rs.getInt(idx++);
	  				long idSysUser = rs.getLong(idx++);
	  				rentalquantityadjustment.setSystemUserID(noSysUser == 1 ? idSysUser : -1);
	  				rentalquantityadjustment.setTimestamp(rs.getTimestamp(idx++));				
	  				genericLoadInfo(rentalquantityadjustment.getReasonCode());
	  				rentalquantityadjustment.setSampleItem("Y".equals(rs.getString(idx++)));
	  				rentalquantityadjustment.setOrigin(rs.getInt(idx++));
	  				id = rs.getLong(idx++);
	  				// The three delivery-date columns come last, so skipping them when no delivery
	  				// variation is present misaligns nothing.
	  				if(!rs.wasNull()){
	  					rentalquantityadjustment.setDeliveryVariation(new DeliveryVariations(id));
	  					// The packing note's delivery date becomes the charge start date.
	  					rentalquantityadjustment.getDeliveryVariation().setDeliveryDate(rs.getDate(idx++));
		  				rentalquantityadjustment.getDeliveryVariation().setEndDate(rs.getDate(idx++));
		  				rentalquantityadjustment.getDeliveryVariation().setChargeStartDate(rs.getDate(idx++));
	  				}		  				
	  				al.add(rentalquantityadjustment);
	  			}
	  		} catch (Exception e) {
	  			ExceptionHandlerServer.handle(e);
	  		} finally {
	  			DbUtils.close(rs, stmt);
	  		}
	  		
	  		return al;
	  	}	
	      
		/**
		 * Lists adjustments of one distribution point, product, size and finishing method by
		 * adjustment date. typeOfFieldChecked 3 keeps only origin 2, 1 excludes origin 2, and any
		 * other value adds no origin filter; a null date removes the date cut-off.
		 */
		public ArrayList getCircInventoryPerProductDip(long distributionPointID, long productID, long sizeID, 
				long fmID, Date date, int typeOfFieldChecked) 
			throws ServerArchipelException {
			
			ArrayList rqaList = new ArrayList();
			String sqlStatement = "SELECT RQA.RENTALQTYADJUSTMENT_ID, RQA.QUANTITY, RQA.ADJUSTMENTDATE, " 
									+"  RQA.SAMPLEITEM FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD "
									+"WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID ";
			if(typeOfFieldChecked == 3)
				sqlStatement += "AND RQA.ORIGIN = ? " ;
			else if(typeOfFieldChecked == 1)
				sqlStatement += "AND RQA.ORIGIN <> ? ";
			sqlStatement += "AND PLPD.DISTRIBUTIONPOINT_ID = ? AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? " +
					"AND PLPD.FINISHINGMETHOD_ID = ? ";
			if(date != null)
				sqlStatement+="AND RQA.ADJUSTMENTDATE <= ? " ;
			sqlStatement+="ORDER BY RQA.ADJUSTMENTDATE ";
			
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try{
				Connection conn = Transaction.getConnection();
				stmt = conn.prepareStatement(sqlStatement);
				int i=1;
				// The origin parameter is bound first because its clause comes before the other
				// placeholders.
				if(typeOfFieldChecked == 3 || typeOfFieldChecked == 1)
					stmt.setInt(i++, 2);
				stmt.setLong(i++, distributionPointID);
				stmt.setLong(i++, productID);
				stmt.setLong(i++, sizeID);
				stmt.setLong(i++, fmID);
				if(date != null)
					stmt.setDate(i++, date);
				rs = stmt.executeQuery();
				
				while (rs.next()) {	
					int idx = 1;
					RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(rs.getLong(idx++));
					rqa.setQuantity(rs.getInt(idx++));
					rqa.setAdjustmentDate(rs.getDate(idx++));
					rqa.setSampleItem("Y".equals(rs.getString(idx++)));
					rqaList.add(rqa);
				}
				
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}finally{
				DbUtils.close(rs, stmt);
			}
			return rqaList;
		}
		
		/**
		 * Sums non-sample origin-2 quantities up to date for the customer's product and size,
		 * narrowed by finishing method and distribution point when their ids are above 0. With the
		 * related-loan-billing module, rows tied to a delivery variation are dated by its delivery
		 * date, as in getRentAmountPerPLPDip.
		 */
		public int getOustandingLoanPerPLPCustomerForPLPC(long customerID, long productID, long sizeDefID, long finMethID, Date date, long distributionPointID)
				throws ServerArchipelException {

				Connection conn = null;
				PreparedStatement stmt = null;	
				ResultSet rs = null;
				int rentalAmount = 0;
				try{
					conn = Transaction.getConnection();
					String sqlStatement = "select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA "
						+ (hasRelatedLoanBilling() ? "left outer join DELIVERYVARIATIONS DV on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID " : "")
						+ ",PRODUCTLISTPERDISTRIBPOINT PLPDP,DISTRIBUTIONPOINT DIP,DEPARTMENT DEP where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
						+ "and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
						+ "and "+ (hasRelatedLoanBilling() ? "("+" decode( nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE , DV.DELIVERYDATE) <= ? )" : " RQA.ADJUSTMENTDATE <=? ")
						+ " and DEP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? "
						+ "and RQA.SAMPLEITEM = ? "
						+ (finMethID > 0 ? "and PLPDP.FINISHINGMETHOD_ID = ? " : "")
						+ (distributionPointID > 0 ? " and PLPDP.DISTRIBUTIONPOINT_ID = ? " : "")
						+ " and RQA.ORIGIN = ? ";
										
					stmt = conn.prepareStatement(sqlStatement);
					int index = 1;
					stmt.setDate(index++, date);
					stmt.setLong(index++, customerID);
					stmt.setLong(index++, productID);
					stmt.setLong(index++, sizeDefID);
					stmt.setString(index++, "N");
					if(finMethID > 0)
						stmt.setLong(index++, finMethID);
					if(distributionPointID > 0)
						stmt.setLong(index++, distributionPointID);
					stmt.setInt(index++, 2);
				
					rs = stmt.executeQuery();
					if (rs.next()) {
						rentalAmount = rs.getInt(1);
					}
				}catch (Exception e){
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
				return rentalAmount;
			}
		
		private boolean hasRelatedLoanBilling(){
			return systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
		}

		private boolean hasMerchandiseBuyoutCharge(){
			return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		}

		/**
		 * Counts adjustments of one distribution point entry; 0 after a handled exception.
		 */
		public int getLineCountPerPLPDP(long plpdpID)
		throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				String sqlStatement = "select count(1)\n"
					+ "                      from rentalqtyadjustment rqa\n"
					+ "                     where rqa.productlistperdistribpoint_id = ?";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpdpID);
				rs = stmt.executeQuery();

				if (!rs.next()) {
					throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}

				return rs.getInt(1);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return 0;
		}

		/**
		 * Counts adjustments over the entries matching distribution point, product, size and
		 * finishing method.
		 */
		public int getLineCountPerPLPDP(long distribPointID, long productID, long sizeDefinitionID,
				long finishingMethodID)
		throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				String sqlStatement = "select count(1)"
					+ "   from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD"
					+ "  where RQA.PRODUCTLISTPERDISTRIBPOINT_ID ="
					+ "        PLPD.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ "    and PLPD.DISTRIBUTIONPOINT_ID = ?"
					+ "    and PLPD.PRODUCT_ID = ?"
					+ "    and PLPD.SIZEDEFINITION_ID = ?"
					+ "    and PLPD.FINISHINGMETHOD_ID = ?";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, distribPointID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeDefinitionID);
				stmt.setLong(4, finishingMethodID);
				rs = stmt.executeQuery();

				if (!rs.next()) {
					throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}

				return rs.getInt(1);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return 0;
		}
		
		/**
		 * True when some row has this entry, adjustment date and exact quantity; false when none
		 * does and after a handled exception.
		 */
		public boolean isRentalQtyAdjustmentAlreadyUpdated(long plpdID, Date adjustmentDate, long quantity)
				throws ServerArchipelException {

				Connection conn = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;

				String sqlStatement = "select RQA.RENTALQTYADJUSTMENT_ID "
					+ "from RENTALQTYADJUSTMENT RQA "
					+ "where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
					+ "and RQA.ADJUSTMENTDATE = ? "
					+ "and RQA.QUANTITY = ?";

				try {
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setLong(1, plpdID);
					stmt.setDate(2, adjustmentDate);
					stmt.setLong(3, quantity);
					rs = stmt.executeQuery();
					if (!rs.next()) {
						return false;
					}

					return true;
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return false;
				} finally {
					DbUtils.close(rs, stmt);
				}
			}

			/**
			 * True when the entry's quantities sum to zero; with no rows SUM is null and getInt
			 * gives 0, so an entry without adjustments also counts as zero.
			 */
			public boolean isTotalRentalQtyAdjustmentsZero(long plpdID)
				throws ServerArchipelException {
				
				Connection conn = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;		
			
				String sqlStatement="select sum(RQA.QUANTITY)\r\n" + 
									"  from RENTALQTYADJUSTMENT RQA\r\n" + 
									" where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ?\r\n";
			
				try {
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setLong(1, plpdID);
					rs = stmt.executeQuery();
			
					if (!rs.next()) {
						return false;
					}			
					return rs.getInt(1) == 0;
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return false;
				} finally {
					DbUtils.close(rs, stmt);
				}
			}
			
			/**
			 * Creates a negative period-closing adjustment on the first distribution point entry
			 * found for the PLPC's customer, product and finishing method whose size is the PLPC's
			 * size or the size-star id. Returns null when no entry is found, when the row already
			 * exists (logged only), or after another handled exception.
			 */
			public RentalQuantityAdjustment createRentalQtyToClosePeriod(ProductListPerCustomer plpc, ReasonCode reasonCode, int qty)
				throws ServerArchipelException {
			
				Connection conn = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				RentalQuantityAdjustment rqa = null;
			
				PDSizeDefinition pdSizeDefinition = Main.getBean(PDSizeDefinition.class);
				
				long sizeStarid = pdSizeDefinition.getSizeStarID(); 
			
				String sqlStatement = "select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID \r\n" + 
									"from PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP, DEPARTMENT D\r\n" + 
									"where PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
									"and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + 
									"and D.CUSTOMER_ID = ?\r\n" + 
									"and PLPD.PRODUCT_ID = ?\r\n" + 
									"and PLPD.FINISHINGMETHOD_ID = ?\r\n" + 
									"and ( PLPD.SIZEDEFINITION_ID = ?  or  PLPD.SIZEDEFINITION_ID = ? )";

				try {
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setLong(1, plpc.getCustomerID());
					stmt.setLong(2, plpc.getProduct().getID());
					stmt.setLong(3, plpc.getFinishingMethod().getID());
					stmt.setLong(4, plpc.getSizeDefinition().getID());
					stmt.setLong(5, sizeStarid);
					rs = stmt.executeQuery();
					if (rs.next()) {							
						rqa = createRentalQtyToClosePeriodPerDistributionPoint(rs.getLong(1), qty, reasonCode);
					}
				}catch(UniqueConstrainedException ue){
					ExceptionHandlerServer.handleWithLogOnly(ue, "RQA Already created");
				} 
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
				return rqa;
			}
			
			/**
			 * Example: quantity 3 creates an adjustment of -3 marked as closing a period, which
			 * actionsAfterCreate excludes from NonGarmentMBYO creation.
			 */
			private RentalQuantityAdjustment createRentalQtyToClosePeriodPerDistributionPoint(long plpdID, int quantity, ReasonCode reasonCode)
				 throws ServerArchipelException {
			
				RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
				rqa.setReasonCode(reasonCode);
				rqa.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdID));
				rqa.setQuantity( - quantity);
				rqa.setClosePeriod();
			
				if(create(rqa) > 0){
					return rqa;
				}
			
				return null;
			}

			/**
			 * Finds the PLPC behind an adjustment through its entry's standard delivery line,
			 * requiring ALLOWRETURNTOSTOCK 4 and product TYPEOFMERCHANDISE 1. Returns the PLPC id
			 * with its MBYOPPERCENTAGE as number2, or null when nothing matches; only the first
			 * row is used.
			 */
			private DTODouble getPLPCForMBYO(long rqaID)
				throws ServerArchipelException {
	
				Connection conn = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				DTODouble result = null;
	
				String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, "
					+"				BP.MBYOPPERCENTAGE "
					+"  from RENTALQTYADJUSTMENT RQA  "
					+"  join PRODUCTLISTPERDISTRIBPOINT PLPD   "
					+"    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID  "
					+"  join STANDARDDELIVERYLINE SDL   "
					+"    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID  "
					+"  join PRODUCTLISTPERCUSTOMER PLPC   "
					+"    on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID  "
					+"  join PRODUCT P   "
					+"    on PLPD.PRODUCT_ID = P.PRODUCT_ID left outer join PLPCBUDGETPROTECTION BP   "
					+"    on BP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ " where RQA.RENTALQTYADJUSTMENT_ID = ?  "
					+ "   and PLPC.ALLOWRETURNTOSTOCK = ? "
					+"		and P.TYPEOFMERCHANDISE = ? ";
				try{
					stmt = conn.prepareStatement(sqlStatement);
					
					stmt.setLong(1, rqaID);
					stmt.setInt(2, 4);
					stmt.setInt(3, 1);
					rs = stmt.executeQuery();
					
					if (rs.next()){
						result = new DTODouble(rs.getLong(1));
						// The budget protection is outer-joined, so a missing percentage reads as
						// 0, which callers treat as no MBYO protection.
						result.setNumber2(rs.getDouble(2));
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
			return result;
		}
		
		/**
		 * Looks at the PLPC's positive adjustments across its standard delivery lines, newest
		 * adjustment date first, and returns whether the first one's reason code has
		 * INVENTORYTRIGGER 9. False when there is none and after a handled exception.
		 */
		public boolean isCOG(long plpcID)
			throws ServerArchipelException {

			Connection conn = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			boolean result = false;

			String sqlStatement = "select RC.INVENTORYTRIGGER "
				+ "  from RENTALQTYADJUSTMENT RQA   "
				+ "  join REASONCODE RC   "
				+ "    on RC.REASONCODE_ID = RQA.REASONCODE_ID "
				+ "  join PRODUCTLISTPERDISTRIBPOINT PLPD   "
				+ "    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "  join STANDARDDELIVERYLINE SDL     "
				+ "    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ " where SDL.PRODUCTLISTPERCUSTOMER_ID = ?   "
				+ "   and RQA.QUANTITY > ? "
				+ " order by RQA.ADJUSTMENTDATE desc";
			try {
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, plpcID);
				stmt.setLong(2, 0);
				rs = stmt.executeQuery();
				
				if (!rs.next()) {
					return result;
				}			
				return 9 == rs.getInt(1);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return result;
		}

		/**
		 * Balance over all adjustments of the entry, future-dated ones included.
		 */
		public int getBalancePerPLPDip(long plpdpID)
				throws ServerArchipelException {

			return getBalancePerPLPDip(plpdpID, false);
		}
		
		/**
		 * Sums the entry's quantities, limited to today and earlier only when currentBalance is
		 * set; without rows the result is 0.
		 */
		public int getBalancePerPLPDip(long plpdpID, boolean currentBalance)
			throws ServerArchipelException {
	
			Date checkRQADate = Date.valueOf(LocalDate.now());
	
			String sqlStatement = "select sum(QUANTITY) from RENTALQTYADJUSTMENT RQA  where  RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ (currentBalance ? " AND RQA.ADJUSTMENTDATE <= ? " : "");
					
			Connection conn = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			int rentalAmount = 0;
			try {
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, plpdpID);
				if(currentBalance){
					stmt.setDate(2, checkRQADate);
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					rentalAmount = rs.getInt(1);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);			
			} finally {
				DbUtils.close(rs, stmt);
			}
			
			return rentalAmount;
		}
		
		/**
		 * Subtracts quantity from the existing adjustment that getUnique finds for this entry and
		 * reason code, or creates a new one of -quantity, setting the quality grade either way.
		 * Example: an existing row of 10 and quantity 3 stores 7, with first-delivery quantity
		 * also lowered by 3; with no existing row, -3 is created.
		 */
		public RentalQuantityAdjustment createRQARecordPerDistributionPoints(long plpdID, int quantity, ReasonCode reasonCode, long qualityId)
			throws ServerArchipelException {

			RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
			rqa.setReasonCode(reasonCode);
			rqa.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdID));

			long rqaID = getUnique(rqa);

			if (rqaID > 0) {
				rqa.setID(rqaID);
				loadInfo(rqa);

				rqa.setQuantity(rqa.getQuantity() - quantity);
				rqa.setQuantityFirstDelivery(rqa.getQuantityFirstDelivery() - quantity);
				rqa.setQualityGrade(new QualityGrade(qualityId));
				storeInfo(rqa);
			} else {
				rqa.setQuantity(-quantity);
				rqa.setQuantityFirstDelivery(-quantity);
				rqa.setQualityGrade(new QualityGrade(qualityId));
				create(rqa);
			}

			return rqa;
		}
		
		/**
		 * Adds qty to an adjustment in SQL and appends remark unless the stored remark already
		 * contains it. Example: stored "A" and remark "B" give "A, B"; stored "AB" keeps "AB"; a
		 * null stored remark becomes "B". Any % or _ inside remark acts as a LIKE wildcard in the
		 * containment test.
		 */
		public void updateRQAForQMG(long rqaID, int qty,String remark)
			throws ServerArchipelException {

			PreparedStatement stmt = null;
			Connection conn = null;
			try {
				String sqlStatement = "update RENTALQTYADJUSTMENT RQA\n"
					+ "   set RQA.QUANTITY      = RQA.QUANTITY + ?,\n"
					+ "       RQA.REMARK = case\n"
					+ "                      when RQA.REMARK is null then ?\n"
					+ "                      when RQA.REMARK not like ? then RQA.REMARK || ', ' || ? \n"
					+ "                      else RQA.REMARK\n"
					+ "                    end,\n"	
					+ "       RQA.SYSTEMUSER_ID = ?,\n"
					+ "       RQA.TIMESTAMP     = ?\n"
					+ " where RQA.RENTALQTYADJUSTMENT_ID = ?";

				conn = Transaction.getConnection();
				stmt = conn.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setInt(idx++, qty);
				stmt.setString(idx++, remark);
				stmt.setString(idx++, "%" + remark + "%");
				stmt.setString(idx++, remark);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, rqaID);
				stmt.executeUpdate();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				try {
					DbUtils.close(stmt);
				} catch (Exception e1) {
					ExceptionHandlerServer.handle(e1);
				}
			}
		}
		
		/**
		 * Sums quantities over all entries of the customer for the PLPC's product, size and
		 * finishing method, leaving out rqaID. Positive quantities count whatever their date;
		 * others count only when dated up to date. Example: +5 dated later, -3 dated earlier and
		 * -2 dated later give 2.
		 */
		public int getSumRQAForQMGChecks(long rqaID, DTOProductListPerCustomer dtoPlpc, Date date)
				throws ServerArchipelException {
	
				Connection conn = Transaction.getConnection();
				int sum = 0;
				String sqlStatement = 
					"with PLPDS as\n"
						+ " (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
						+ "    from DISTRIBUTIONPOINT          DP,\n"
						+ "         DEPARTMENT                 DT,\n"
						+ "         PRODUCTLISTPERDISTRIBPOINT PLPD\n"
						+ "   where DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
						+ "     and PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
						+ "     and PLPD.PRODUCT_ID = ?\n"
						+ "     and PLPD.SIZEDEFINITION_ID = ?\n"
						+ "     and PLPD.FINISHINGMETHOD_ID = ?\n"
						+ "     and DT.CUSTOMER_ID = ?)\n"
						+ "select sum(case\n"
						+ "             when RQA.QUANTITY > ? or RQA.ADJUSTMENTDATE <= ? then RQA.QUANTITY\n"
						+ "             else 0\n"
						+ "           end)\n"
						+ "  from RENTALQTYADJUSTMENT RQA join PLPDS on RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDS.PRODUCTLISTPERDISTRIBPOINT_ID\n"
						+ " where RQA.RENTALQTYADJUSTMENT_ID <>?";
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					int idx = 1;
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setLong(idx++, dtoPlpc.getProductID());
					stmt.setLong(idx++, dtoPlpc.getSizeDefinitionID());
					stmt.setLong(idx++, dtoPlpc.getFinishingMethodID());
					stmt.setLong(idx++, dtoPlpc.getCustomerID());
					stmt.setInt(idx++, 0);
					stmt.setDate(idx++, date);
					stmt.setLong(idx++, rqaID);
		
					rs = stmt.executeQuery();
					// The aggregate returns exactly one row, so next() finds it; no matching rows
					// give 0.
					rs.next();
					sum = rs.getInt(1);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
				return sum;
		}
		
		/**
		 * Returns the net sum and the positive-only sum of the entry's quantities dated after
		 * today. Example: +4 and -1 give 3 and 4; no rows give 0 and 0. Returns null after a
		 * handled exception.
		 */
		public DTOTwoIntegers getFutureRentalQuantitiesForPLPD(long plpdID)
			throws ServerArchipelException {
	
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
		
				conn = Transaction.getConnection();
		
				String sqlStatement = "select sum(RQA.QUANTITY),\n"
					+ "       sum(case when RQA.QUANTITY > 0 then RQA.QUANTITY\n"
					+ "             else 0 end)\n"
					+ "  from RENTALQTYADJUSTMENT RQA\n"
					+ " where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ?\n"
					+ "   and RQA.ADJUSTMENTDATE > ? ";
				stmt = conn.prepareStatement(sqlStatement);
		
				stmt.setLong(1, plpdID);
				stmt.setDate(2, Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				rs.next();
		
				return new DTOTwoIntegers(rs.getInt(1), rs.getInt(2));
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return null;
		}
		
		/**
		 * Returns the first adjustment with this entry, date and reason code, carrying only id,
		 * quantity and entry, or null.
		 */
		public RentalQuantityAdjustment getRentalQuantityAdjustmentByDate(long plpdID, Date date, long reasonCodeID)
			throws ServerArchipelException {
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			RentalQuantityAdjustment rentalQuantityAdjustment = null;
			int index = 1;
			try {
				conn = Transaction.getConnection();
				String sqlStatement = "select RQA.RENTALQTYADJUSTMENT_ID, RQA.QUANTITY from RENTALQTYADJUSTMENT RQA where "
					+ " RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? and  "
					+ " RQA.ADJUSTMENTDATE = ? and RQA.REASONCODE_ID = ?";
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(index++, plpdID);
				stmt.setDate(index++, date);
				// index stays at 3 here, the last placeholder, and is reset to 1 before reading.
				stmt.setLong(index, reasonCodeID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					index = 1;
					rentalQuantityAdjustment = new RentalQuantityAdjustment(rs.getLong(index++));
					rentalQuantityAdjustment.setQuantity(rs.getInt(index));
					rentalQuantityAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdID));
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return rentalQuantityAdjustment;
		}
		
		/**
		 * Looks up an adjustment by the DTO's entry, date, reason code, cancellation timestamp and
		 * delivery variation, returning only id and quantity, or null. A delivery variation id of
		 * 0 or less is bound as SQL NULL.
		 */
		public RentalQuantityAdjustment getRentalQuantityAdjustmentByUniqueContraint(RentalQuantityAdjustmentDTO rentalQuantityAdjustmentDTO)
				throws ServerArchipelException {

				Connection conn = null;
				PreparedStatement stmt = null;
				ResultSet rs = null;
				int index = 1;
				try {
					conn = Transaction.getConnection();
					String sqlStatement = 
						"select RQA.RENTALQTYADJUSTMENT_ID, RQA.QUANTITY\r\n" 
						+ "  from RENTALQTYADJUSTMENT RQA\r\n" 
						+ " where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ?\r\n" 
						+ "   and RQA.ADJUSTMENTDATE = ?\r\n" 
						+ "   and RQA.REASONCODE_ID = ?\r\n" 
						+ "   and RQA.CANCELLATIONTIMESTAMP = ?\r\n" 
						+ "   and RQA.DELIVERYVARIATIONS_ID = ?\r\n";
					
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setLong(index++, rentalQuantityAdjustmentDTO.getProductListPerDistributionPointID());
					stmt.setDate(index++, rentalQuantityAdjustmentDTO.getAdjustmentDate());
					stmt.setLong(index++, rentalQuantityAdjustmentDTO.getReasonCodeID());
					stmt.setTimestamp(index++, rentalQuantityAdjustmentDTO.getCancellationTimestamp());
					if(rentalQuantityAdjustmentDTO.getDeliveryVariationID() > 0) {
						stmt.setLong(index, rentalQuantityAdjustmentDTO.getDeliveryVariationID());
					} else {
						stmt.setNull(index, java.sql.Types.NUMERIC);
					}
					rs = stmt.executeQuery();
					if (rs.next()) {
						index = 1;
						RentalQuantityAdjustment rentalQuantityAdjustment = new RentalQuantityAdjustment(rs.getLong(index++));
						rentalQuantityAdjustment.setQuantity(rs.getInt(index));
						return rentalQuantityAdjustment;
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
				return null;
			}
		
}
