package obvatia.dal.delivery;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DTODistributionPointProduct;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {
	
    /**
     * Returns unprocessed delivery variations dated on or after deliveryDate for one distribution
     * point, product, size and finishing method; the list is empty when nothing matches or when
     * the query fails and the handler does not throw.
     */
    public ArrayList<DeliveryVariations> getNotProcessedDeliveryVariationsForConversion(long distributionPointID, long productID,
	long sizeDefinitionID, long finishingMethodID, Date deliveryDate) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet res = null;
	String sqlStatement = null;
	ArrayList<DeliveryVariations> result = new ArrayList<>();
	int idx = 1;
	try {
	    sqlStatement = " select dv.deliveryvariations_id, dv.origin, dv.deliverydate, dv.amount, dv.reference, dv.updaterentqty, dv.adjustmentreason_id, dv.reasoncode_id, dv.addtoexistingpn,\n "
		    + "\t\t\t dv.productconversioncpl_id, dv.causenote_id, dv.chargestartdate, dv.enddate, dv.fixedamount, dv.weborderline_id \n"
		    + "   from deliveryvariations dv\n"
		    + "  where dv.processed = ?\n"
		    + "    and (dv.updaterentqty <> ? or dv.amount > ?)\n"
		    + "    and dv.deliverydate >= ?\n"
		    + "    and dv.distributionpoint_id = ?\n"
		    + "     and dv.product_id = ?\n"
	            + "    and dv.sizedefinition_id = ?\n"
	            + "    and dv.finishingmethod_id = ?\n";
	    stmt = con.prepareStatement(sqlStatement);
	    idx = 1;
	    // Placeholders are unprocessed flag, update-rent flag and zero amount, so a row qualifies
	    // when it does not update rent quantity or when it has a positive amount.
	    stmt.setString(idx++, "N");
	    stmt.setString(idx++, "Y");
	    stmt.setInt(idx++, 0);
	    stmt.setDate(idx++, deliveryDate);
	    stmt.setLong(idx++, distributionPointID);
	    stmt.setLong(idx++, productID);
	    stmt.setLong(idx++, sizeDefinitionID);
	    stmt.setLong(idx++, finishingMethodID);

	    res = stmt.executeQuery();
	    while (res.next()) {
		idx = 1;
		DeliveryVariations dv = new DeliveryVariations(res.getLong(idx++));
		dv.setOrigin(res.getInt(idx++));
		dv.setDeliveryDate(res.getDate(idx++));
		dv.setAmount(res.getInt(idx++));
		dv.setReference(res.getString(idx++));
		dv.setUpdateRentQty("Y".equals(res.getString(idx++)));
		// Nullable foreign keys are read with getLong, which gives 0 for SQL NULL, so wasNull
		// decides whether a reference object is attached.
		long id = res.getLong(idx++);
		if (!res.wasNull())
		    dv.setAdjustmentReason(new ReasonCode(id));
		id = res.getLong(idx++);
		if (!res.wasNull())
		    dv.setReasonCode(new ReasonCode(id));
		dv.setAddToExistingPN("Y".equals(res.getString(idx++)));
		id = res.getLong(idx++);
		if (!res.wasNull())
		    dv.setProductConversionCPL(new ProductConversionCPL(id));
		id = res.getLong(idx++);
		if (!res.wasNull())
		    dv.setCauseNote(new PackingNote(id));
		dv.setChargeStartDate(res.getDate(idx++));
		dv.setEndDate(res.getDate(idx++));
		dv.setFixedAmount("Y".equals(res.getString(idx++)));
		id = res.getLong(idx++);
		if (!res.wasNull())
		    dv.setWebOrderLine(new WebOrderLine(id));
		result.add(dv);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(res, stmt);
	}
	return result;
	}
	
	public void deleteDeliveryVariations(long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = " DELETE FROM DELIVERYVARIATIONS DV "
					+ " where DV.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * Returns the earliest unprocessed negative variation strictly before deliveryDate, or null
	 * when none exists, since min over no rows yields a single NULL row.
	 */
	public Date getOldestNegativeDeliveryVariationDate(long distributionPointID, long productID,
		long sizeDefinitionID, long finishingMethodID, Date deliveryDate) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet res = null;
	    String sqlStatement = null;
	    Date oldestNegativeDVDate = null;
	    try {
		sqlStatement = " select min(DV.DELIVERYDATE) \n"
			+ "  from DELIVERYVARIATIONS DV \n"
			+ " where DV.PROCESSED = ? \n"
			+ "   and DV.DELIVERYDATE < ? \n"
			+ "   and DV.DISTRIBUTIONPOINT_ID = ? \n"
			+ "   and DV.PRODUCT_ID = ? \n"
			+ "   and DV.SIZEDEFINITION_ID = ? \n"
			+ "   and DV.FINISHINGMETHOD_ID = ? \n"
			+ "   and DV.AMOUNT < 0";
	    stmt = con.prepareStatement(sqlStatement);
	    int index = 1;
	    stmt.setString(index++, "N");
	    stmt.setDate(index++, deliveryDate);
	    stmt.setLong(index++, distributionPointID);
	    stmt.setLong(index++, productID);
	    stmt.setLong(index++, sizeDefinitionID);
	    stmt.setLong(index++, finishingMethodID);
	    res = stmt.executeQuery();
	    if (res.next())
		oldestNegativeDVDate = res.getDate(1);
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(res, stmt);
	}
	return oldestNegativeDVDate;
    }

    /**
     * Sums unprocessed amounts in the half-open interval from fromDate inclusive to toDate
     * exclusive; an empty set sums to NULL, which getLong reads as 0.
     */
    public long getAllDVAmountInInterval(long distributionPointID, long productID,
	long sizeDefinitionID, long finishingMethodID, Date fromDate, Date toDate) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet res = null;
	String sqlStatement = null;
	long amount = 0;
	try {
	    sqlStatement = " select sum(DV.AMOUNT) \n"
		    + "   from DELIVERYVARIATIONS DV \n"
		    + "  where DV.DELIVERYDATE < ? \n"
		    + "    and DV.DELIVERYDATE >= ? \n"
		    + "    and DV.PROCESSED = ? \n"
		    + "    and DV.PRODUCT_ID = ? \n"
		    + "    and DV.SIZEDEFINITION_ID = ? \n"
		    + "    and DV.FINISHINGMETHOD_ID = ? \n"
		    + "    and DV.DISTRIBUTIONPOINT_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    int index = 1;
		// Binding order follows the SQL text, so toDate comes first even though it is the later
		// parameter in the signature.
		stmt.setDate(index++, toDate);
		stmt.setDate(index++, fromDate);
		stmt.setString(index++, "N");
		stmt.setLong(index++, productID);
		stmt.setLong(index++, sizeDefinitionID);
		stmt.setLong(index++, finishingMethodID);
		stmt.setLong(index++, distributionPointID);
		res = stmt.executeQuery();
		if (res.next())
			amount = res.getLong(1);
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(res, stmt);
	}
	return amount;
    }

    /**
     * Only variations dated exactly on deliveryDate are summed; no matching rows returns 0.
     */
    public int getAllOutstandingDeliveryVariationsForDeliveryDate(long distributionPointID,
    	long productID, long sizeDefinitionID, long finishingMethodID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet res = null;
		String sqlStatement = null;
		int amount = 0;
		try {
		    sqlStatement = " select sum(DV.AMOUNT) " 
			    + "   from DELIVERYVARIATIONS DV "
			    + "  where DV.DISTRIBUTIONPOINT_ID = ? "
			    + "\t\t and DV.DELIVERYDATE = ? "
			    + "\t\t and DV.PROCESSED = ? "
			    + "    and DV.PRODUCT_ID = ? "
			    + "    and DV.SIZEDEFINITION_ID = ? "
			    + "    and DV.FINISHINGMETHOD_ID = ? ";
		    stmt = con.prepareStatement(sqlStatement);
		    int index = 1;
			stmt.setLong(index++, distributionPointID);
			stmt.setDate(index++, deliveryDate);
			stmt.setString(index++, "N");
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			res = stmt.executeQuery();
			if (res.next()) 
				amount = res.getInt(1);
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(res, stmt);
		}
		return amount;
    }

    /**
     * Returns false at once for an empty list so no IN clause with zero placeholders is built.
     */
    public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException {
	if (pnIDs.isEmpty())
	    return false;
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet res = null;
	boolean result = true;
	try {
	    String sql = "select 1 from DELIVERYVARIATIONS DV \r\n"
	    	+ " where " + prepareConditionsForSqlInSplitted("DV.PACKINGNOTE_ID", pnIDs.size());
	    stmt = con.prepareStatement(sql);
	    int idx = 1;
	    // One placeholder is bound per ID in list order, matching the count passed to
	    // prepareConditionsForSqlInSplitted.
	    for (Long pnID : pnIDs) {
		stmt.setLong(idx++, pnID);
	    }
	    res = stmt.executeQuery();
	    if (res.next()) {
		return true;
	    } else {
		return false;
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(res, stmt);
	}
	return result;
    }

	/**
	 * The subquery joins the product list entry to its customer's departments and their
	 * distribution points, so only variations of that customer's matching product, size and
	 * finishing method are marked.
	 */
	public void updateDeliveryVariationsAsProcessed(Date dateInactive, long plpcID) throws ServerArchipelException {
		// Marks the unprocessed delivery variations of the product list entry from the given date on as processed
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		sqlStatement = " update DELIVERYVARIATIONS DV1 set DV1.PROCESSED      = 'Y',"
				+ "      DV1.SYSTEMUSER_ID = ?,"
				+ "      DV1.TIMESTAMP \t\t = ?"
				+ "  where DV1.DELIVERYVARIATIONS_ID in"
				+ "     (select DV.DELIVERYVARIATIONS_ID"
				+ "       from DELIVERYVARIATIONS     DV,"
				+ "           DEPARTMENT             D,"
				+ "           DISTRIBUTIONPOINT      DP,"
				+ "           PRODUCTLISTPERCUSTOMER PLPC"
				+ "    where PLPC.CUSTOMER_ID = D.CUSTOMER_ID"
				+ "     and DP.DEPARTMENT_ID = D.DEPARTMENT_ID"
				+ "     and DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID"
				+ "     and DV.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ "     and DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
				+ "     and DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID"
				+ "     and DV.DELIVERYDATE >= ?"
				+ "     and DV.PROCESSED = 'N'"
				+ "     and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Records the session user and the current time as the last change on every marked
			// row.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(index++, dateInactive);
			stmt.setLong(index++, plpcID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * Returns the unprocessed total up to and including the delivery date modulo bundleQty, e.g. a
     * total of 23 with a bundle quantity of 10 gives 3; a bundleQty of 0 makes mod return the sum
     * itself, and no rows gives 0.
     */
    public int getBundleQtyRemainderForDeliverVariation(DTODistributionPointProduct dtoDistributionPointProduct, int bundleQty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet res = null;
		int rest = 0;
		try {
			String sql = "select mod(sum(DV.AMOUNT), ?) RESTBUNDLE\n"
				+ "  from DELIVERYVARIATIONS DV\n"
				+ " where DV.DISTRIBUTIONPOINT_ID = ?\n"
				+ "   and DV.PRODUCT_ID = ?\n"
				+ "   and DV.SIZEDEFINITION_ID = ?\n"
				+ "   and DV.FINISHINGMETHOD_ID = ?\n"
				+ "   and DV.DELIVERYDATE <= ?\n"
				+ "   and DV.PROCESSED = ?";
			stmt = con.prepareStatement(sql);
			int idx = 1;
			stmt.setInt(idx++, bundleQty);
			stmt.setLong(idx++, dtoDistributionPointProduct.getDistributionPointID());
			stmt.setLong(idx++, dtoDistributionPointProduct.getProductID());
			stmt.setLong(idx++, dtoDistributionPointProduct.getSizeID());
			stmt.setLong(idx++, dtoDistributionPointProduct.getFinshingMethodID());
			stmt.setDate(idx++, dtoDistributionPointProduct.getDeliveryDate());
			// Last placeholder, so idx is not incremented.
			stmt.setString(idx, "N");
			res = stmt.executeQuery();
			if (res.next())
				rest = res.getInt(1);
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(res, stmt);
		}
		return rest;
	}

	public boolean existsProcessedDVsForWebOrderLines(long webOrderID) throws ServerArchipelException  {
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			Connection con = Transaction.getConnection();
			// Variations on packing notes in this status are ignored, so only those on notes in
			// any other status count.
			long pnCancelledStatus = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			String sqlStatement = "select 1\r\n" + 
					"  from DELIVERYVARIATIONS DV\r\n" + 
					"  join PACKINGNOTE PN\r\n" + 
					"    on DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
					" where DV.WEBORDERLINE_ID in\r\n" + 
					"       (select WOL.WEBORDERLINE_ID\r\n" + 
					"          from WEBORDERLINE WOL\r\n" + 
					"         where WOL.WEBORDER_ID = ?)\r\n" + 
					"   and PN.STATUS_ID != ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webOrderID);
			stmt.setLong(2, pnCancelledStatus);
			res = stmt.executeQuery();
			return res.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(res, stmt);
		}
		return false;
	}

	/**
	 * Removes every variation linked to any line of the web order, processed or not.
	 */
	public void deleteDeliveryVariationsLinkedToWebOrder(long webOrderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "delete from DELIVERYVARIATIONS DV\r\n" + 
					" where DV.WEBORDERLINE_ID in\r\n" + 
					"       (select WOL.WEBORDERLINE_ID\r\n" + 
					"          from WEBORDERLINE WOL\r\n" + 
					"         where WOL.WEBORDER_ID = ?)\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webOrderID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(res, stmt);
		}
	}

	public void createOrStoreDV(DeliveryVariations dv, boolean allowNegativeAmount) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet res = null;
		// Runs before the statement is built so the adjustment reason, scrutiny status and
		// business units are already set on dv when its values are bound.
		actionsBeforeCreateOrStore(dv);
		try {
			String sqlStatement = 
				 "merge into DELIVERYVARIATIONS DV\r\n"
				+"using (select " + getFields("? ",false) + " from DUAL) DV_NEW\r\n"
				+"on " + getDVUniqueIndex(true)
				+" when matched then\r\n"
				+"  update\r\n"
				+"     set DV.AMOUNT                  = " + (allowNegativeAmount ? "DV.AMOUNT + DV_NEW.AMOUNT" : "max(DV.AMOUNT + DV_NEW.AMOUNT, 0) ") + ",\r\n"
				+"         DV.SYSTEMUSER_ID           = DV_NEW.SYSTEMUSER_ID,\r\n"
				+"         DV.TIMESTAMP               = DV_NEW.TIMESTAMP, \r\n"
				+"         DV.SOILCOUNTDATE           = (case when DV_NEW.SOILCOUNTDATE < DV.SOILCOUNTDATE then DV_NEW.SOILCOUNTDATE else DV.SOILCOUNTDATE end) \r\n"
				+"when not matched then\r\n"
				+"  insert\r\n"
				+"    (DV.DELIVERYVARIATIONS_ID,\r\n"
				+ getFields("DV.",false) 
				+ ")  values\r\n"
				+"    (?,\r\n"
				+ getFields("DV_NEW.",false)
				+")";
			stmt = conn.prepareStatement(sqlStatement); 
			int idx = bindVariablesForDVCreateOrStore(stmt, dv, 1);
			long nextID = getTableNextID(Transaction.getConnection(), "DELIVERYVARIATIONS");
			// The generated ID is bound last because the insert branch's ID placeholder comes
			// after every DV_NEW placeholder in the merge text; an ID is drawn even when the row
			// is matched and updated, so that value is then left unused.
			stmt.setLong(idx, nextID);
			stmt.executeUpdate();
			// The ID is looked up again by the unique key because the merge does not say whether
			// it inserted or updated an existing row.
			dv.setID(getUnique(dv));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(res, stmt);
		}
	}

	private void actionsBeforeCreateOrStore(DeliveryVariations dv) throws ServerArchipelException {
		// A rent quantity update needs an adjustment reason; when none is set the reason code is
		// copied, which may itself be null.
		if(dv.isUpdateRentQty() && dv.getAdjustmentReason() == null) {
			// Fall back to the reason code as adjustment reason
			dv.setAdjustmentReason(dv.getReasonCode());
		}
		int scrutinyStatus = getScrutinyStatus(dv);
		// A status of -1 leaves the value already on dv unchanged.
		if (scrutinyStatus != -1) {
			dv.setScrutinyStatus(scrutinyStatus);
		}
		setBusinessUnitsOnDV(dv);
	}

	private int bindVariablesForDVCreateOrStore(PreparedStatement stmt, DeliveryVariations dv, int idx) throws ServerArchipelException {
		return bindVariablesForDVCreateOrStore(stmt, dv, idx, false);
	}
}
