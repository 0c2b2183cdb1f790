package obvatia.dal.delivery;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

	/**
	 * Fills in the referenced objects of a line already read; the product group is swapped for the
	 * copy in cache 0 when one is there, so lines share one instance.
	 */
	@Override
	public void loadDetails(PackingNoteLine packingNoteLine) throws ServerArchipelException {

		genericLoadInfo(packingNoteLine.getProduct());
		
		// Loading the product first ensures its product group reference is present before the
		// cache lookup.
		if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(packingNoteLine.getProduct().getProductGroup())) {
			ProductGroup prg = (ProductGroup) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).get(packingNoteLine.getProduct().getProductGroup());
			packingNoteLine.getProduct().setProductGroup(prg);
		}

		// Refresh the cached product so it holds the loaded product group
		if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(packingNoteLine.getProduct())) {
			ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).removeFromCache(packingNoteLine.getProduct());
			ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(packingNoteLine.getProduct());
		}
		// Size definition and finishing method are loaded unconditionally, so a line must always
		// carry both.
		genericLoadInfo(packingNoteLine.getSizeDefinition());
		genericLoadInfo(packingNoteLine.getFinishingMethod());
		// Both delivery-scheme lists are loaded by this line's id, so the id must already be set.
		packingNoteLine.setAllDeliverySchemes(genericLoadAll(packingNoteLine.getID(), PackingNoteLinePerDelScheme.class));
		packingNoteLine.setAllDeliverySchemesNonSee(genericLoadAll(packingNoteLine.getID(), PnLinePerDelSchemeNonSee.class));
		if (packingNoteLine.getFreeOfChargeReason() != null) {
			genericLoadInfo(packingNoteLine.getFreeOfChargeReason());
		}

		if (packingNoteLine.getInvoiceHeader() != null) {
			// Only a minimal invoice header is loaded, replacing the reference object held by the
			// line.
			packingNoteLine.setInvoiceHeader(getMinInvoiceHeaderInfo(packingNoteLine.getInvoiceHeader().getID()));

		}
		if (packingNoteLine.getCorrectionReasonCode() != null) {
			genericLoadInfo(packingNoteLine.getCorrectionReasonCode());

		}
	}
	
	
	
	@Override
	public long create(PreparedStatement stmt, long parentID, PackingNoteLine po, long sysUserID) throws SQLException {
		PackingNoteLine packingNoteLine = po;
		long id = 0;
		try {
			// The new key is taken before any binding so the same id can be written to the first
			// column, stored on the line and returned to the caller.
			id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINE");
		} catch (Exception ex) {

			// Any failure to obtain the key surfaces as an SQLException with a localized message,
			// so the caller sees one exception type for the whole insert.
			throw new SQLException(getResourceBundle("DeliveryNote_Res").getString("msgFail_to_get_nextID"), ex);
		}
		// Parameters bind strictly by position, so every setter below must stay in the column
		// order of the insert statement behind stmt; adding, removing or reordering one shifts
		// every later column.
		int idx = 1;
		stmt.setLong(idx++, id);
		// The id is set on the line before execute, so the line keeps it even if the insert later
		// fails.
		po.setID(id);

		stmt.setInt(idx++, packingNoteLine.getPackingSequence());
		stmt.setInt(idx++, packingNoteLine.getStandardAmount());
		stmt.setInt(idx++, packingNoteLine.getVariationAmount());
		stmt.setInt(idx++, packingNoteLine.getDeliveredAmount());

		// A null price is written as SQL NULL, not 0, keeping "no price" distinct from a zero
		// price; the COG price below follows the same rule.
		if (packingNoteLine.getPrice() != null) {
			stmt.setDouble(idx++, packingNoteLine.getPrice());

		} else {
			stmt.setNull(idx++, Types.NUMERIC);

		}

		stmt.setByte(idx++, packingNoteLine.getDiscount());
		stmt.setLong(idx++, parentID);

		stmt.setLong(idx++, packingNoteLine.getProduct().getID());
		stmt.setLong(idx++, packingNoteLine.getSizeDefinition().getID());
		stmt.setLong(idx++, packingNoteLine.getFinishingMethod().getID());
		stmt.setString(idx++, packingNoteLine.getLocation());
		stmt.setString(idx++, packingNoteLine.getRemarkForPackingInstructions());
		stmt.setLong(idx++, sysUserID);
		// The creation time and the modification time below are each read from the clock
		// separately, so the two stored stamps may differ slightly.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setInt(idx++, packingNoteLine.getToBeDeliveredAmount());
		stmt.setInt(idx++, packingNoteLine.getReplacementQty());
		stmt.setInt(idx++, packingNoteLine.getAutoReplacementQty());
		stmt.setInt(idx++, packingNoteLine.getUpdateRentQty());
		// The optional references (adjustment reason, free-of-charge reason, invoice header,
		// correction reason) are stored by id, or as NULL when absent.
		if (packingNoteLine.getAdjustmentReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);

		} else {
			stmt.setLong(idx++, packingNoteLine.getAdjustmentReason().getID());

		}
		stmt.setInt(idx++, packingNoteLine.getOrigin());
		stmt.setInt(idx++, packingNoteLine.getPutUpType());

		if (packingNoteLine.getFreeOfChargeReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);

		} else {
			stmt.setLong(idx++, packingNoteLine.getFreeOfChargeReason().getID());
		}

		stmt.setInt(idx++, packingNoteLine.getNoChargeFirstIssue());
		stmt.setInt(idx++, packingNoteLine.getNoChargeActiveSeason());
		stmt.setInt(idx++, packingNoteLine.getDeliveredCogQty());
		// Custom code and description are bound as CHAR nulls when missing.
		if (packingNoteLine.getCustomCode() == null) {
			stmt.setNull(idx++, Types.CHAR);
		} else {
			stmt.setString(idx++, packingNoteLine.getCustomCode());
		}

		if (packingNoteLine.getCustomDesc() == null) {
			stmt.setNull(idx++, Types.CHAR);
		} else {
			stmt.setString(idx++, packingNoteLine.getCustomDesc());
		}
		stmt.setDouble(idx++, packingNoteLine.getAmount());
		stmt.setString(idx++, packingNoteLine.getTaxGroupCode());
		stmt.setInt(idx++, packingNoteLine.getBundleQty());
		stmt.setInt(idx++, packingNoteLine.getNoChargeFirstIssueCog());
		stmt.setLong(idx++, packingNoteLine.getScannedBundles());
		if (packingNoteLine.getPriceCOG() != null) {
			stmt.setDouble(idx++, packingNoteLine.getPriceCOG());

		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		// -999 marks an unset auxiliary status
		if (packingNoteLine.getAuxiliaryStatus() != -999) {
			stmt.setDouble(idx++, packingNoteLine.getAuxiliaryStatus());
		}else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (packingNoteLine.getInvoiceHeader() != null) {
			stmt.setLong(idx++, packingNoteLine.getInvoiceHeader().getID());

		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, packingNoteLine.getNoDeliveryAmount());
		stmt.setInt(idx++, packingNoteLine.getNoChargePrevRejected());
		stmt.setInt(idx++, packingNoteLine.getNoChargePrevShortage());
		
		stmt.setInt(idx++, packingNoteLine.getDeliveredAmountNoPickup());
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(idx++, sysUserID);
		stmt.setInt(idx++	,packingNoteLine.getStockCountQty());
		stmt.setInt(idx++	,packingNoteLine.getNormStockLevel());
		stmt.setInt(idx++,packingNoteLine.getPrevDeliveredQty());
		stmt.setInt(idx++,packingNoteLine.getPrevStandardQty());
		
		stmt.setInt(idx++,packingNoteLine.getDeliveredExclExcessQty());
		stmt.setInt(idx++,packingNoteLine.getHeavySoilQty());
		stmt.setInt(idx++,packingNoteLine.getQtySold());
		
		stmt.setInt(idx++,packingNoteLine.getReplacementLossQty());
		stmt.setInt(idx++,packingNoteLine.getAssembledQuantity());
		
		stmt.setInt(idx++,packingNoteLine.getQtyFreeCleanChange());
		stmt.setInt(idx++,packingNoteLine.getChargeReturnFromCirc());
		// The next-to-last quantity falls back to the delivered amount when the to-be-delivered
		// amount is 0, so 0 planned and 12 delivered stores 12 here.
		stmt.setInt(idx++,packingNoteLine.getToBeDeliveredAmount()==0?packingNoteLine.getDeliveredAmount():packingNoteLine.getToBeDeliveredAmount());
		
		stmt.setInt(idx++,packingNoteLine.getReduceQuantity());
        stmt.setInt(idx++,packingNoteLine.getScannedQty());
        
        stmt.setInt(idx++,packingNoteLine.getChargeReturnFromCircCOG());
        stmt.setInt(idx++,packingNoteLine.getNoDeliveryAmountCOG());
        stmt.setInt(idx++,packingNoteLine.getNoChargeGDDeliveryForPool());
        stmt.setInt(idx++,packingNoteLine.getNoChargeGDDeliveryForPoolCOG());
        
        if (packingNoteLine.getCorrectionReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);

		} else {
			stmt.setLong(idx++, packingNoteLine.getCorrectionReasonCode().getID());
		}
        
        stmt.setInt(idx++,packingNoteLine.getCleanLoadQty());
        stmt.setInt(idx++,packingNoteLine.getShortPickingQty());

		stmt.execute();
		return id;
	}

}
