package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	// on store the soil count date is bound twice (see getFields); on create the creation user and timestamp are appended
	private int bindVariablesForDVCreateOrStore(final PreparedStatement stmt, final DeliveryVariations dv, int idx,
                                                final boolean fromStore)
			throws ServerArchipelException {
		try {

			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setDate(idx++, dv.getDeliveryDate());

			stmt.setInt(idx++, dv.getOrigin());
			stmt.setInt(idx++, dv.getAmount());

			stmt.setLong(idx++, dv.getFinishingMethod().getID());

			stmt.setString(idx++, dv.isFixedAmount() ? "Y" : "N");

			stmt.setLong(idx++, dv.getDistributionPoint().getID());

			if (dv.getPackingNote() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getPackingNote().getID());

			stmt.setLong(idx++, dv.getSizeDefinition().getID());

			stmt.setString(idx++, dv.getReference());
			stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
			if (dv.getCauseNote() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getCauseNote().getID());
			stmt.setString(idx++, dv.isUpdateRentQty() ? "Y" : "N");
			if (dv.getAdjustmentReason() != null)
				stmt.setLong(idx++, dv.getAdjustmentReason().getID());
			else
				stmt.setNull(idx++, Types.NUMERIC);

			// SYSTEMUSER_ID and TIMESTAMP are set on both create and store, so every write records
			// the current user and time.
			stmt.setLong(idx++, getSysUserID());

			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

			stmt.setDate(idx++, dv.getEndDate());

			stmt.setInt(idx++, dv.getSoilCountSubType());
			if (dv.getDeliveryScheme() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getDeliveryScheme().getID());
			if (dv.getWebOrderLine() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getWebOrderLine().getID());
			stmt.setInt(idx++, dv.getStockCountQty());
			stmt.setInt(idx++, dv.getNormStockLevel());
			stmt.setDate(idx++, dv.getStockCountDate());
			if (dv.getPlantDepartment() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getPlantDepartment().getID());
			if (dv.getOldPlantDepartment() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getOldPlantDepartment().getID());
			if (dv.getReasonCode() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getReasonCode().getID());
			stmt.setDate(idx++, dv.getChargeStartDate());
			// Bound once on create; on store this and the next value feed the case expression in
			// getFields, so the stored soil count date only moves earlier, never later.
			stmt.setDate(idx++, dv.getSoilCountDate());
			
			// Store binds the soil count date a second time for the "then ?" branch; dropping this
			// shifts every later placeholder by one.
			if (fromStore) {
				stmt.setDate(idx++, dv.getSoilCountDate());
			}
			
			stmt.setInt(idx++, dv.getScrutinyStatus());
			stmt.setString(idx++, dv.isAddToExistingPN() ? "Y" : "N");
			if (dv.getProductConversionCPL() == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, dv.getProductConversionCPL().getID());

			if (dv.getCleanroomBatch() == null) {
				stmt.setNull(idx++, Types.NUMERIC);
			} else {
				stmt.setLong(idx++, dv.getCleanroomBatch().getID());
			}

			if (dv.getProcessingBusinessUnit() != null) {
				stmt.setLong(idx++, dv.getProcessingBusinessUnit().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}

			if (dv.getInternalBusinessUnit() != null) {
				stmt.setLong(idx++, dv.getInternalBusinessUnit().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			
			// Only create has the CREATIONSYSTEMUSER_ID and CREATIONTIMESTAMP columns (see
			// getFields), so store must not bind them or the placeholder count would not match.
			if (!fromStore) {
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return idx;
	}

	/**
	 * Join condition that treats two variations as the same row. Nullable ids compare through
	 * NVL(..., 0), so two nulls match. With INTERNALCALC the business units must match exactly;
	 * otherwise a null unit on DV matches any unit on DV_NEW. The delivery date is compared only
	 * when checkDeliveryDate is true.
	 */
	private String getDVUniqueIndex(final boolean checkDeliveryDate) {
		return " (DV_NEW.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID and\n" + 
				"DV_NEW.PRODUCT_ID = DV.PRODUCT_ID and\n" + 
				"DV_NEW.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID and\n" + 
				"DV_NEW.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID and\n" + 
				"NVL(DV_NEW.PACKINGNOTE_ID, 0) = NVL(DV.PACKINGNOTE_ID, 0) and\n" + 
				"DV_NEW.PROCESSED = DV.PROCESSED and\r\n" 
				+ (checkDeliveryDate ? "DV_NEW.DELIVERYDATE = DV.DELIVERYDATE and\n" : "")
				+ "DV_NEW.ORIGIN = DV.ORIGIN and\n" + 
				"NVL(DV_NEW.CAUSENOTE_ID, 0) = NVL(DV.CAUSENOTE_ID, 0) and\n" + 
				"DV_NEW.UPDATERENTQTY = DV.UPDATERENTQTY and\n" +
				"DV_NEW.SOILCOUNTSUBTYPE = DV.SOILCOUNTSUBTYPE and\n" +
				"NVL(DV_NEW.WEBORDERLINE_ID, 0) = NVL(DV.WEBORDERLINE_ID, 0) and\n" +
				"NVL(DV_NEW.REFERENCE, 0) = NVL(DV.REFERENCE, 0) and\n" +
				"NVL(DV_NEW.ADJUSTMENTREASON_ID, 0) = NVL(DV.ADJUSTMENTREASON_ID, 0) and\n" + 
				"NVL(DV_NEW.REASONCODE_ID, 0) = NVL(DV.REASONCODE_ID, 0) and\n" + 
                (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                        ? "NVL(DV_NEW.PROCESSBUSINESSUNIT_ID, 0) = NVL(DV.PROCESSBUSINESSUNIT_ID, 0) and\n"
                        + "NVL(DV_NEW.INTERNALPROCESSINGBU_ID, 0) = NVL(DV.INTERNALPROCESSINGBU_ID, 0))\n"
                        : "(DV_NEW.PROCESSBUSINESSUNIT_ID = DV.PROCESSBUSINESSUNIT_ID or DV.PROCESSBUSINESSUNIT_ID is null) and\n" + 
	                      "(DV_NEW.INTERNALPROCESSINGBU_ID = DV.INTERNALPROCESSINGBU_ID or DV.INTERNALPROCESSINGBU_ID is null))");
	}

	/**
	 * Builds the column list for this table. With forStore false it yields plain names plus the
	 * two creation columns, for an insert list; with forStore true it yields "col = ?" pairs for
	 * an update set clause without the creation columns.
	 */
	private String getFields(final String alias, final boolean forStore) {
		final String updateSql = forStore ? " = ?" : "";
		return " " + alias + "PRODUCT_ID" + updateSql + ",\r\n" + alias + "DELIVERYDATE" + updateSql + ",\r\n" + alias
				+ "ORIGIN" + updateSql + ",\r\n" + alias + "AMOUNT" + updateSql + ",\r\n" + alias
				+ "FINISHINGMETHOD_ID" + updateSql + ",\r\n" + alias + "FIXEDAMOUNT" + updateSql + ",\r\n" + alias
				+ "DISTRIBUTIONPOINT_ID" + updateSql + ",\r\n" + alias + "PACKINGNOTE_ID" + updateSql + ",\r\n" + alias
				+ "SIZEDEFINITION_ID" + updateSql + ",\r\n" + alias + "REFERENCE" + updateSql + ",\r\n" + alias
				+ "PROCESSED" + updateSql + ",\r\n" + alias + "CAUSENOTE_ID" + updateSql + ",\r\n" + alias
				+ "UPDATERENTQTY" + updateSql + ",\r\n" + alias + "ADJUSTMENTREASON_ID" + updateSql + ",\r\n" + alias
				+ "SYSTEMUSER_ID" + updateSql + ",\r\n" + alias + "TIMESTAMP" + updateSql + ",\r\n" + alias
				+ "ENDDATE" + updateSql + ",\r\n" + alias + "SOILCOUNTSUBTYPE" + updateSql + ",\r\n" + alias
				+ "DELIVERYSCHEME_ID" + updateSql + ",\r\n" + alias + "WEBORDERLINE_ID" + updateSql + ",\r\n" + alias
				+ "STOCKCOUNTQTY" + updateSql + ",\r\n" + alias + "NORMSTOCKLEVEL" + updateSql + ",\r\n" + alias
				+ "STOCKCOUNTDATE" + updateSql + ",\r\n" + alias + "PLANTDEPARTMENT_ID" + updateSql + ",\r\n" + alias
				+ "OLDPLANTDEPARTMENT_ID" + updateSql + ",\r\n" + alias + "REASONCODE_ID" + updateSql + ",\r\n" + alias
				+ "CHARGESTARTDATE" + updateSql + ",\r\n" + alias + "SOILCOUNTDATE" + (forStore 
						? " = (case when ? < SOILCOUNTDATE then ? else SOILCOUNTDATE end)" : "")
				+ ",\r\n" + alias + "SCRUTINYSTATUS" + updateSql + ",\r\n" + alias + "ADDTOEXISTINGPN" + updateSql
				+ ",\r\n" + alias + "PRODUCTCONVERSIONCPL_ID" + updateSql + ",\r\n" + alias + "CLEANROOMBATCH_ID"
				+ updateSql + ",\r\n" + alias + "PROCESSBUSINESSUNIT_ID" + updateSql + ",\r\n" + alias + "INTERNALPROCESSINGBU_ID"
				+ updateSql + (forStore ? ""
				: (",\r\n" + alias + "CREATIONSYSTEMUSER_ID,\r\n" + alias + "CREATIONTIMESTAMP\r\n"));
	}
	
	/**
	 * Merges dv into any other variation with the same key. Its amount is first added to every
	 * matching row; if at least one row absorbed it, dv itself is removed, otherwise dv is stored.
	 * The key here must stay in step with getDVUniqueIndex.
	 */
	public void updateOtherDVAmountAndDeleteDVORStoreDV(final DeliveryVariations dv, final boolean allowNegativeAmount) 
			throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		actionsBeforeCreateOrStore(dv);
		
		try {
			final String sqlUpdateAmountDifferentDV = 
					"update DELIVERYVARIATIONS DV set DV.AMOUNT =\n" + // update the amount
					(allowNegativeAmount ? "DV.AMOUNT + ?\n" : "max(DV.AMOUNT + ?, 0)\n") + 
					"where DV.DELIVERYVARIATIONS_ID <> ?\n" + // where the delivery variations id is not the current DV id
					"and DV.DISTRIBUTIONPOINT_ID = ?\n" +
					"and DV.PRODUCT_ID = ?\n" +
					"and DV.SIZEDEFINITION_ID = ?\n" +
					"and DV.FINISHINGMETHOD_ID = ?\n" +
					"and NVL(DV.PACKINGNOTE_ID, 0) = NVL(?, 0)\n" +
					"and DV.PROCESSED = ?\n" +
					"and DV.DELIVERYDATE = ?\n" +
					"and DV.ORIGIN = ?\n" +
					"and NVL(DV.CAUSENOTE_ID, 0) = NVL(?, 0)\n" +
					"and DV.UPDATERENTQTY = ?\n" +
					"and DV.SOILCOUNTSUBTYPE = ?\n" +
					"and NVL(DV.WEBORDERLINE_ID, 0) = NVL(?, 0)\n" +
					(dv.getReference() != null && !dv.getReference().isEmpty() ? 
							"and DV.REFERENCE = ?\n" : "and DV.REFERENCE is null\n") +
					"and NVL(DV.ADJUSTMENTREASON_ID, 0) = NVL(?, 0)\n" +
                    "and NVL(DV.REASONCODE_ID, 0) = NVL(?, 0 )\n" +
                    (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                    		? "and NVL(DV.PROCESSBUSINESSUNIT_ID, 0) = NVL(?, 0)\n"
                            + "and NVL(DV.INTERNALPROCESSINGBU_ID, 0) = NVL(?, 0) "
                            : "and (DV.PROCESSBUSINESSUNIT_ID = ? or DV.PROCESSBUSINESSUNIT_ID is null)\n" +
                    	      "and (DV.INTERNALPROCESSINGBU_ID = ? or DV.INTERNALPROCESSINGBU_ID is null)"); 

			stmt = conn.prepareStatement(sqlUpdateAmountDifferentDV);
			int idx = 1;
			stmt.setInt(idx++, dv.getAmount());
			stmt.setLong(idx++, dv.getID());
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());

			if (dv.getPackingNote() != null) {
				stmt.setLong(idx++, dv.getPackingNote().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}

			stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
			stmt.setDate(idx++, dv.getDeliveryDate());
			stmt.setInt(idx++, dv.getOrigin());
			if (dv.getCauseNote() != null) {
				stmt.setLong(idx++, dv.getCauseNote().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setString(idx++, dv.isUpdateRentQty() ? "Y" : "N");
			stmt.setInt(idx++, dv.getSoilCountSubType());

			if (dv.getWebOrderLine() != null) {
				stmt.setLong(idx++, dv.getWebOrderLine().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			// Must use the same test as the SQL above, or every following parameter index is off
			// by one.
			if (dv.getReference() != null && !dv.getReference().isEmpty()) {
				stmt.setString(idx++, dv.getReference());
			}
			if (dv.getAdjustmentReason() != null) {
				stmt.setLong(idx++, dv.getAdjustmentReason().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			if (dv.getReasonCode() != null) {
				stmt.setLong(idx++, dv.getReasonCode().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			if (dv.getProcessingBusinessUnit() != null) {
				stmt.setLong(idx++, dv.getProcessingBusinessUnit().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			if (dv.getInternalBusinessUnit() != null) {
				// Last placeholder, so idx is not advanced.
				stmt.setLong(idx, dv.getInternalBusinessUnit().getID());
			} else {
				stmt.setNull(idx, Types.NUMERIC);
			}

			final int noDifferentDVUpdated = stmt.executeUpdate();

			// An unsaved dv (id 0 or less) has no row to delete or store; the update above has
			// still already merged its amount into any matching rows.
			if (dv.getID() <= 0)
				return;

			// delete the DV if another has been updated to prevent a uniqueness violation
			if (noDifferentDVUpdated > 0) {
				// Removing dv prevents a uniqueness conflict with the row that now holds its
				// amount.
				remove(dv.getID());
			} else {
				// else store
				storeInfo(dv);
			}
		} catch (Exception cause) {
			ExceptionHandlerServer.handle(cause);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Loads the variations for one packing note and distribution point, skipping rows whose amount
	 * is 0. Each reason code, adjustment reason and product conversion comes back only with the
	 * joined fields read here.
	 */
	public ArrayList<DeliveryVariations> getDeliveryVariationsForDNProcessing(final long dipID, final long packingNoteID) 
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList<DeliveryVariations> ret = new ArrayList<DeliveryVariations>();
		try {
			final String sqlStatement = 
					"select DV.DELIVERYVARIATIONS_ID, \r\n" + 
					"       DV.PRODUCT_ID,\r\n" + 
					"       DV.SIZEDEFINITION_ID,\r\n" + 
					"       DV.FINISHINGMETHOD_ID,\r\n" + 
					"       DV.AMOUNT,\r\n" + 
					"       DV.ORIGIN,\r\n" + 
					"       DV.REFERENCE,\r\n" + 
					"       DV.UPDATERENTQTY,\r\n" + 
					"       DV.DELIVERYDATE,\r\n" + 
					"       DV.CHARGESTARTDATE,\r\n" + 
					"       DV.ENDDATE,\r\n" + 
					"       DV.SOILCOUNTSUBTYPE,\r\n" + 
					"       DV.REASONCODE_ID,\r\n" + 
					"       RC.INVENTORYTRIGGER,\r\n" + 
					"       DV.ADJUSTMENTREASON_ID,\r\n" + 
					"       ARC.CODE,\r\n" + 
					"       ARC.INVENTORYTRIGGER,\r\n" + 
					"       ARC.SAMPLEISSUE,\r\n" + 
					"       DV.PRODUCTCONVERSIONCPL_ID,\r\n" + 
					"       PC.REMARK    \r\n" + 
					"  from DELIVERYVARIATIONS DV\r\n" + 
					"  left outer join REASONCODE RC on RC.REASONCODE_ID = DV.REASONCODE_ID\r\n" + 
					"  left outer join REASONCODE ARC on ARC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID\r\n" + 
					"  left outer join PRODUCTCONVERSIONCPL PC on PC.PRODUCTCONVERSIONCPL_ID = DV.PRODUCTCONVERSIONCPL_ID\r\n" + 
					" where DV.PACKINGNOTE_ID = ?\r\n" + 
					"   and DV.DISTRIBUTIONPOINT_ID = ?\r\n" + 
					"   and DV.AMOUNT <> 0";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			stmt.setLong(2, dipID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				final DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
				dv.setProduct(new Product(rs.getLong(idx++)));
				dv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				dv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				dv.setAmount(rs.getInt(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setReference(rs.getString(idx++));
				dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setChargeStartDate(rs.getDate(idx++));
				dv.setEndDate(rs.getDate(idx++));
				dv.setSoilCountSubType(rs.getInt(idx++));
				
				// When the reason code id is null the joined trigger column is skipped, keeping
				// idx in line with the select list.
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setReasonCode(null);
					idx++;
				} else {
					dv.setReasonCode(new ReasonCode(id));
					dv.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
				}
				
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setAdjustmentReason(null);
					// Skips the code, trigger and sample issue columns of the adjustment reason
					// join.
					idx += 3;
				} else {
					dv.setAdjustmentReason(new ReasonCode(id));
					dv.getAdjustmentReason().setCode(rs.getString(idx++));
					dv.getAdjustmentReason().setInventoryTrigger(rs.getInt(idx++));
					dv.getAdjustmentReason().setSampleIssue("Y".equals(rs.getString(idx++)));
				}
				
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setProductConversionCPL(null);
				} else {
					dv.setProductConversionCPL(new ProductConversionCPL(id));
					// Remark is the last column, so idx is not advanced.
					dv.getProductConversionCPL().setRemark(rs.getString(idx));
				}
				
				ret.add(dv);
			}
		} catch (Exception cause) {
			ExceptionHandlerServer.handle(cause);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
}
