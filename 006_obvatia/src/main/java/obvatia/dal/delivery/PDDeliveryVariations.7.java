package obvatia.dal.delivery;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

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

	private PDBusinessUnit pdBusinessUnit;
	private PDProductSize pdProductSize;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public void loadDetails(DeliveryVariations obj) throws ServerArchipelException {
		DeliveryVariations dv = obj;
		genericLoadInfo(dv.getProduct());
		// The size definition is replaced by the one looked up for this product, so the product
		// must already be loaded and both IDs must be present; a null product or size definition
		// fails here.
		dv.setSizeDefinition(pdProductSize.getProductSize(dv.getProduct().getID(), dv.getSizeDefinition().getID()));
		genericLoadInfo(dv.getSizeDefinition(), SizeDefinition.class);
		genericLoadInfo(dv.getFinishingMethod());
		if (dv.getCauseNote() != null) {
			genericLoadInfo(dv.getCauseNote());
		}
		// Price data is only loaded when the DVSHOWPRICEINFO setting is on.
		boolean isDvShowPriceInfo = systemSettingsAndModulesMgr.getBooleanSettingValue("DVSHOWPRICEINFO");
		if (isDvShowPriceInfo) {
			loadPrice(dv);
		}
		if (dv.getReasonCode() != null) {
			genericLoadInfo(dv.getReasonCode());
		}
		if (dv.getAdjustmentReason() != null) {
			genericLoadInfo(dv.getAdjustmentReason());
		}
		// Business units are replaced by fully loaded objects looked up by ID rather than loaded
		// in place.
		if (dv.getProcessingBusinessUnit() != null) {
			dv.setProcessingBusinessUnit(fillBusinessUnitInfo(dv.getProcessingBusinessUnit().getID()));
		}
		if (dv.getInternalBusinessUnit() != null) {
			dv.setInternalBusinessUnit(fillBusinessUnitInfo(dv.getInternalBusinessUnit().getID()));
		}
	}

	public List<DeliveryVariations> getDeliveryVariationsInfo(long distributionPointID, Date date,
			boolean onlySoilCounts, long processingBusinessUnitID, long internalBusinessUnitId,
			boolean hasInternalCalc, long processingPlantDepartmentID, long internalPlantDepartmentId,
			boolean calledFromScansAndCountsDialog, boolean showAllInOutscanSortBatch, long productID, long sizeID,
			long finishingMethodID, long cleanroomBatchID, long cleanroomBatchCustomerID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryVariations> listDeliveryVariations = new ArrayList<DeliveryVariations>();
		try {
			long internalPlantId = -1;
			long processingPlantID = -1;
			// The plant IDs are only looked up for the scans-and-counts path, the only place they
			// are bound; elsewhere they stay -1 and are never used.
			if (calledFromScansAndCountsDialog) {
				processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
				internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId)
						: -1;
			}

			String sqlStatement = "select A.DELIVERYVARIATIONS_ID,\n" + //
					"       A.AMOUNT,\n" + //
					"       A.ORIGIN,\n" + //
					"       A.ADJUSTMENTREASON_ID,\n" + //
					"       A.DISTRIBUTIONPOINT_ID,\n" + //
					"       A.PRODUCT_ID,\n" + //
					"       A.SIZEDEFINITION_ID,\n" + //
					"       A.FINISHINGMETHOD_ID,\n" + //
					"       A.PACKINGNOTE_ID,\n" + //
					"       A.PROCESSED,\n" + //
					"       A.DELIVERYDATE,\n" + //
					"       A.CAUSENOTE_ID,\n" + //
					"       A.UPDATERENTQTY,\n" + //
					"       A.SOILCOUNTSUBTYPE,\n" + //
					"       A.WEBORDERLINE_ID,\n" + //
					"       A.REFERENCE,\n" + //
					"       A.REASONCODE_ID,\n" + //
					"       A.PROCESSBUSINESSUNIT_ID,\n" + //
					"       A.INTERNALPROCESSINGBU_ID, \n" + //
					"       A.OLDPLANTDEPARTMENT_ID, \n" + //
					"       A.PLANTDEPARTMENT_ID \n" + //
					"  from DELIVERYVARIATIONS A " + ((cleanroomBatchCustomerID > 0) //
							? ", CLEANROOMBATCHCUSTOMER CBC, CLEANROOMBATCHCOUNTCONTENT CC, CLEANROOMBATCH C"
							: "") //
					+ "\n" + //
					"\t\t\t\twhere A.DISTRIBUTIONPOINT_ID = ? \n" + //
					"\t\t\t\tand NVL(A.PACKINGNOTE_ID, 0) = 0 \n" + //
					"\t\t\t\tand A.PROCESSED = 'N' \n";
			if (onlySoilCounts) {
				sqlStatement += "      and A.ORIGIN = 1 \n";
			} else {
				// onlySoilCounts wins over both dialog flags; origin 1 is used only in that mode,
				// and every other mode excludes it.
				sqlStatement += ((calledFromScansAndCountsDialog || !showAllInOutscanSortBatch) ?
					// If we're called from the Out-Scans & Production mgmt. panel, we want to show
					// only OutScans-kwartierprogramma & Out-scans outdoor here!
					" and A.ORIGIN in (5, 7) \n" : // Origin Uitscans Kwartierprogramma: 5, Uitscans Outdoor: 7
					// If we're called from the Processing Process, we want to show
					// items from all In/Out-Scans here!
					"     and A.ORIGIN between 2 and 8 \n");
				// Items pending stock increases (from out-scans) are not included.
				sqlStatement += "     and not ( A.AMOUNT < 0 and A.UPDATERENTQTY = 'Y') \n";
			}
			sqlStatement += "      and A.PRODUCT_ID = ? \n" + //
					"      and A.SIZEDEFINITION_ID = ? \n" + //
					"      and A.FINISHINGMETHOD_ID = ? \n";
			// With a cleanroom batch the delivery date is ignored and rows are picked by batch;
			// without one, only rows up to the given date that belong to no batch are returned.
			if (cleanroomBatchID > 0) {
				sqlStatement += "      and A.CLEANROOMBATCH_ID = ? \n";
				// The extra tables are only added to the FROM clause when cleanroomBatchCustomerID
				// > 0, so these join conditions must stay under the same check; a customer ID
				// given without a batch ID adds the tables with no join and multiplies the rows.
				if (cleanroomBatchCustomerID > 0) {
					sqlStatement += "      and A.CLEANROOMBATCH_ID = C.CLEANROOMBATCH_ID \n" + //
							"      and A.DELIVERYVARIATIONS_ID = CC.DELIVERYVARIATION_ID \n" + //
							"      and CC.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID \n" + //
							"      and CBC.CLEANROOMBATCH_ID = C.CLEANROOMBATCH_ID \n" + //
							"      and CBC.CLEANROOMBATCHCUSTOMER_ID = ? \n";
				}
			} else {
				sqlStatement += "      and A.DELIVERYDATE <= ? \n" + //
						"      and A.CLEANROOMBATCH_ID is null \n";
			}
			if (calledFromScansAndCountsDialog) {
				// If we're called from the Processing Process, we want to show
				// all deliveryvariations, of the customer that has been selected,
				// which should be allocated to the processing business unit (for the same
				// plantdepartmentID) which is being processed
				if (hasInternalCalc) {
					// A positive department ID narrows to that exact department; otherwise any
					// department of the internal plant matches. The two branches bind different
					// values in the same slot.
					if (internalPlantDepartmentId > 0) {
						// Deliveryvariations should have the same plantdepartment_id as the internal
						// plantdepartmentID
						sqlStatement += " and A.PLANTDEPARTMENT_ID = ? \n";
					} else {
						// Deliveryvariations should be linked to a plantdepartment of the internal
						// plant
						sqlStatement += "      and ? = (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) \n";
					}
				} else {
					if (processingPlantDepartmentID > 0) {
						// Rows without a plant department (null or 0) always pass here, unlike the
						// internal branch above, which requires a matching department.
						sqlStatement += "      and (NVL(a.plantdepartment_id, 0) = 0 OR a.plantdepartment_id = ?) \n";
					} else {
						sqlStatement += "      and (NVL(A.PLANTDEPARTMENT_ID, 0) = 0 or (? = (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID)) ) \n";
					}
				}
				// If we're called from the Processing Process, We don't want all deliveryvar.,
				// for a certain customer,
				// we want all deliveryvar., of all the customers that have been allocated,
				// to the processing business unit!
				sqlStatement += "      and exists (select CA.PROCESSBUSINESSUNIT_ID \n" + //
						"                  from CUSTOMERACTIVITIES CA, DISTRIBUTIONPOINT DP, DEPARTMENT D, PRODUCTGROUP PG, PRODUCT P \n"
						+ //
						"                  where A.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID \n" + //
						"                        and DP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" + //
						"                        and D.CUSTOMER_ID = CA.CUSTOMER_ID \n" + //
						"                        and A.PRODUCT_ID = P.PRODUCT_ID \n" + //
						"                        and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID \n" + //
						"                        and D.CUSTOMER_ID = CA.CUSTOMER_ID \n" + //
						"                        and PG.ACTIVITY_ID = CA.ACTIVITY_ID \n" + //
						"                        and CA.PROCESSBUSINESSUNIT_ID = ? \n";
				if (hasInternalCalc) {
					sqlStatement += " and CA.INTERNALPROCESSINGBU_ID = ? \n";
				}
				sqlStatement += " ) \n";
			}
			// The matching rows stay locked until the surrounding transaction ends, so the
			// caller's later updates to these variations cannot race with another session reading
			// the same unprocessed rows.
			sqlStatement += " for update";

			// The SQL text and the bind calls below must add their "?" placeholders in the same
			// order under the same conditions; a change to one branch needs the matching change in
			// the other, or values land in the wrong columns.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finishingMethodID);
			if (cleanroomBatchID > 0) {
				stmt.setLong(idx++, cleanroomBatchID);
				if (cleanroomBatchCustomerID > 0) {
					stmt.setLong(idx++, cleanroomBatchCustomerID);
				}
			} else {
				stmt.setDate(idx++, date);
			}
			if (calledFromScansAndCountsDialog) {
				// If we're called from the Processing Process, we want to show all
				// deliveryvariations, of the customer that has been selected, which should be
				// allocated to the processing business unit which is being processed
				if (hasInternalCalc) {
					if (internalPlantDepartmentId > 0) {
						stmt.setLong(idx++, internalPlantDepartmentId);
					} else {
						stmt.setLong(idx++, internalPlantId);
					}
				} else {
					if (processingPlantDepartmentID > 0) {
						stmt.setLong(idx++, processingPlantDepartmentID);
					} else {
						stmt.setLong(idx++, processingPlantID);
					}
				}
				stmt.setLong(idx++, processingBusinessUnitID);
				if (hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				listDeliveryVariations.add(loadDeliveryVariationInfo(rs));
			}
		} catch (Exception ex) {
			// Any failure is passed to the handler; if it returns, the rows read so far are
			// returned, possibly an empty list.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return listDeliveryVariations;
	}

	/**
	 * Reads columns by position, so the order here must match the select list in
	 * getDeliveryVariationsInfo exactly. For foreign keys, wasNull distinguishes SQL NULL from 0,
	 * so a stored 0 still becomes an object with ID 0.
	 */
	private DeliveryVariations loadDeliveryVariationInfo(ResultSet rs) throws SQLException {
		long id;
		int idx = 1;
		DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
		dv.setAmount(rs.getInt(idx++));
		dv.setOrigin(rs.getInt(idx++));
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setAdjustmentReason(null);
		} else {
			dv.setAdjustmentReason(new ReasonCode(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setDistributionPoint(null);
		} else {
			dv.setDistributionPoint(new DistributionPoint(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setProduct(null);
		} else {
			dv.setProduct(new Product(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setSizeDefinition(null);
		} else {
			dv.setSizeDefinition(new SizeDefinition(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setFinishingMethod(null);
		} else {
			dv.setFinishingMethod(new FinishingMethod(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setPackingNote(null);
		} else {
			dv.setPackingNote(new PackingNote(id));
		}
		dv.setProcessed(rs.getBoolean(idx++));
		dv.setDeliveryDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setCauseNote(null);
		} else {
			dv.setCauseNote(new PackingNote(id));
		}
		dv.setUpdateRentQty(rs.getBoolean(idx++));
		dv.setSoilCountSubType(rs.getInt(idx++));
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setWebOrderLine(null);
		} else {
			dv.setWebOrderLine(new WebOrderLine(id));
		}
		dv.setReference(rs.getString(idx++));
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setReasonCode(null);
		} else {
			dv.setReasonCode(new ReasonCode(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setProcessingBusinessUnit(null);
		} else {
			dv.setProcessingBusinessUnit(new BusinessUnit(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setInternalBusinessUnit(null);
		} else {
			dv.setInternalBusinessUnit(new BusinessUnit(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setOldPlantDepartment(null);
		} else {
			dv.setOldPlantDepartment(new PlantDepartment(id));
		}
		// Last column; idx is not incremented because nothing is read after it.
		id = rs.getLong(idx);
		if (rs.wasNull()) {
			dv.setPlantDepartment(null);
		} else {
			dv.setPlantDepartment(new PlantDepartment(id));
		}
		return dv;
	}

	/**
	 * Marks the unprocessed delivery variations of the given distribution point,
	 * product, size and finishing method as 'processed', except those with origin
	 * 1, 3, 6 or 7.
	 */
	public void updateForImportOrdersTVNO(long distribPointID, long productID, long sizeID, long finMethodID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Rows with these origins are never marked processed by this update.
			String strOrigins = " ( 1 , 3 , 6 , 7 ) ";
			String sqlStatement = " update deliveryvariations \n" + //
					"  set processed = 'Y', systemuser_id = ?, timestamp = ? \n" + //
					"  where distributionpoint_id = ? \n" + //
					"       and product_id = ? \n" + //
					"       and sizedefinition_id = ? \n" + //
					"       and finishingmethod_id = ? \n" + //
					"       and origin not in " + strOrigins + " \n" + //
					"       and processed = 'N' ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, distribPointID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finMethodID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Marks the unprocessed delivery variations for the distribution points and
	 * products of the given web order as 'processed'.
	 */
	public void updateDeliveryVariationsForWebOrder(long custAllocMethod, long webOrderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Example: custAllocMethod 1 gives origins (4, 5, 8); any other value gives (2, 4, 5,
			// 8).
			String strOrigins = " ( " + (custAllocMethod != 1 ? "2 , " : "") + "4 , 5 , 8 ) ";
			// customer allocation method 1: own items (2) doesnt exist
			String sqlStatement = " update deliveryvariations dv\n" + //
					"  set processed = 'Y', systemuser_id = ?, timestamp = ? \n" + //
					"  where dv.distributionpoint_id in\n" + //
					"       (select distinct wol.distributionpoint_link_id\n" + //
					"          from weborderline wol\n" + //
					"         where wol.weborder_id = ?) \n" + //
					"      and origin in " + strOrigins + " \n" + //
					"       and processed = 'N'" + //
					"       and exists (\n" + //
					"                    select 1\n" + //
					"                    from weborderline wol\n" + //
					"                    where wol.weborder_id = ?\n" + //
					"                     and dv.product_id = wol.product_link_id\n" + //
					"                     and dv.finishingmethod_id = wol.finishingmethod_id\n" + //
					"                     and dv.sizedefinition_id = wol.sizedefinition_link_id\n" + //
					"                )";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Unlike updateForImportOrdersTVNO, the user ID comes from the session profile.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// The web order ID is bound twice: once for the distribution point subquery and once
			// for the product, size and finishing method match.
			stmt.setLong(idx++, webOrderID);
			stmt.setLong(idx++, webOrderID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** dublicaten are allowed */
	public DeliveryVariations getDeliveryVariationsByUniqueIndex(long dipID, long productID, long sizeID,
			long finishingID, long packingNoteID, boolean processed, Date deliveryDate, int origin, long causeNoteID,
			boolean updRentQty, int soilCountSubtype, String reference, long webOrderLineID, long dvID, long reasonCodeID,
			long adjustmentReasonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryVariations dv = null;
		try {
			String sqlStatement = " select dv.deliveryvariations_id \n" + //
					"  from deliveryvariations dv \n" + //
					"  where dv.distributionpoint_id = ? \n" + //
					"       and dv.product_id = ? \n" + //
					"       and dv.sizedefinition_id = ? \n" + //
					"       and dv.finishingmethod_id = ? \n " + //
					(packingNoteID > 0 ? "      and dv.packingnote_id = ? " : "      and nvl(dv.packingnote_id, 0) = 0 ") + //
					" \n       and dv.processed = ? \n" + //
					"       and dv.deliverydate = ? \n" + //
					"       and dv.origin = ? \n " + //
					(causeNoteID > 0 ? "      and dv.causenote_id = ? "
							: "      and nvl(dv.causenote_id, 0) = 0 ") + //
					" \n       and dv.updaterentqty = ? ";
			// A negative subtype leaves the subtype out of the match, so rows of any subtype are
			// accepted.
			if (soilCountSubtype >= 0) {
				// Nieuw subtype speciaal voor Voorraad Telling!
				sqlStatement += " and dv.soilcountsubtype = ? ";
			}
			// A null reference matches only rows whose reference is null, not every reference.
			if (reference != null) {
				sqlStatement += " and dv.reference = ?";
			} else {
				sqlStatement += " and dv.reference is null ";
			}
			// For the optional IDs, a value of 0 or less matches rows where the column is null or
			// 0, not "any value".
			if (webOrderLineID > 0) {
				sqlStatement += " and dv.weborderline_id = ? ";
			} else {
				sqlStatement += " and nvl(dv.weborderline_id, 0) = 0 ";
			}
			// A positive dvID excludes that row itself, so the search finds another row with the
			// same key values.
			if (dvID > 0) {
				sqlStatement += " and dv.DELIVERYVARIATIONS_ID <> ? ";
			}
			if (reasonCodeID > 0) {
				sqlStatement += "and dv.reasoncode_id = ? ";
			} else {
				sqlStatement += " and nvl ( dv.reasoncode_id , 0) = 0 ";
			}
			if (adjustmentReasonID > 0) {
				sqlStatement += "and dv.adjustmentreason_id = ? ";
			} else {
				sqlStatement += " and nvl ( dv.adjustmentreason_id , 0) = 0 ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dipID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finishingID);
			if (packingNoteID > 0) {
				stmt.setLong(idx++, packingNoteID);
			}
			stmt.setString(idx++, processed ? "Y" : "N");
			stmt.setDate(idx++, deliveryDate);
			stmt.setInt(idx++, origin);
			if (causeNoteID > 0) {
				stmt.setLong(idx++, causeNoteID);
			}
			stmt.setString(idx++, updRentQty ? "Y" : "N");
			if (soilCountSubtype >= 0) {
				stmt.setInt(idx++, soilCountSubtype);
			}
			if (reference != null) {
				stmt.setString(idx++, reference);
			}
			if (webOrderLineID > 0) {
				stmt.setLong(idx++, webOrderLineID);
			}
			if (dvID > 0) {
				stmt.setLong(idx++, dvID);
			}
			if (reasonCodeID > 0) {
				stmt.setLong(idx++, reasonCodeID);
			}
			if (adjustmentReasonID > 0) {
				stmt.setLong(idx++, adjustmentReasonID);
			}
			rs = stmt.executeQuery();
			// Only the first match is returned, in no fixed order, when several rows share the
			// key; null when none match.
			if (rs.next()) {
				dv = new DeliveryVariations(rs.getLong(1));
				loadInfo(dv);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dv;
	}
}
