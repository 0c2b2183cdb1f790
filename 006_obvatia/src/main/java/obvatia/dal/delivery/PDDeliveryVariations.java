package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DTOLockNotProcessedDeliveryVariations;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for delivery variations.
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDBusinessUnit pdBusinessUnit;
	private PDProductSize pdProductSize;
	private PDCustomerActivities pdCustomerActivities;
	private PDDistributionPoint pdDistributionPoint;
	private PDSizeDefinition pdSizeDefinition;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDDeliveryVariations() {
		super();
		String CREATE_FIELDS = getFields("", false);
		// The insert binds the ID first and then the same field list that STORE uses, so
		// getParams(37) must equal one placeholder for the ID plus one per field returned by
		// getFields.
		CREATE = "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, " + CREATE_FIELDS + ") values (" + getParams(37) + ")";
		// The ID is the last placeholder here, which is why store() binds it after all the field
		// values.
		STORE = "update DELIVERYVARIATIONS set " + getFields("", true) + "   where DELIVERYVARIATIONS_ID = ?";
		REMOVE = "delete from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?";
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	
	/*----------------------------------------------------+
	 | STORE SINGLE ENTITY
	 +----------------------------------------------------*/

	@Override
	public void store(PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception {
		DeliveryVariations dv = (DeliveryVariations) obj;
		// This binds the field values in the same order as the "set" list from getFields("",
		// true), and returns the next free index for the ID.
		int idx = bindVariablesForDVCreateOrStore(stmt, dv, 1, true);
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// If no row matched the ID, an SQLException with vendor code 1403 is raised, so a missing
		// row is reported as an error rather than silently ignored.
		if (rows == 0) {
			SQLException e = new SQLException("", "", 1403);
			throw e;
		}
	}

	/**
	 * Selects and row-locks this distribution point's delivery variations that are unprocessed,
	 * have no packing note or clean room batch, and are due on or before the given date. Only
	 * lines that pass the scrutiny filter at the end are returned, but every selected row stays
	 * locked until the transaction ends.
	 */
	public ArrayList<DeliveryVariations> lockNotProcessedDeliveryVariations(
			DTOLockNotProcessedDeliveryVariations dtoLockNotProcessedDeliveryVariations, boolean isContainLinesForCabinetProducts)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryVariations> al = null;
		Language lang = null;
		if (getSession().getCurrentLanguage() != null) {
			lang = (Language) getSession().getCurrentLanguage();
		}
		long currentBUId = getSession().getCurrentBusinessUnit().getID();
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		// If the setting cannot be read, it defaults to true, which leaves out the rental quantity
		// adjustment subselect.
		boolean isAllowDelvarWithoutRQA = true;
		try {
			isAllowDelvarWithoutRQA = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			isAllowDelvarWithoutRQA = true;
		}
		// Without scrutiny every line is returned. With scrutiny, the customer setting must equal
		// 1 to exclude this distribution point from the check.
		boolean excludeDVFromScrutiny = !hasScrutiny();
		try {
			if (hasScrutiny())
				excludeDVFromScrutiny = getCustomerScrutinyExcludeCheckDV(dtoLockNotProcessedDeliveryVariations.getDistributionPointID()) == 1;
			// The processing plant ID and the product description language are concatenated into
			// the SQL text. Only the product group description subselect adds a placeholder, which
			// is why the language is bound before the distribution point.
			String sqlStatement = "select DV.DELIVERYVARIATIONS_ID, DV.CAUSENOTE_ID, DV.DELIVERYDATE, DV.ORIGIN, DV.AMOUNT, "
					+ "DV.FIXEDAMOUNT, DV.REFERENCE, DV.SYSTEMUSER_ID, DV.TIMESTAMP, DV.PRODUCT_ID, " + "PROD.PACKINGSEQUENCE, PROD.PACKINGAMOUNT, "
					+ "PROD.OCCUPANCYRELATED, DV.SIZEDEFINITION_ID, (SELECT SD.CODE from SIZEDEFINITION SD "
					+ "where SD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID), DV.FINISHINGMETHOD_ID, (SELECT FM.CODE from FINISHINGMETHOD FM "
					+ "where FM.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID), DV.UPDATERENTQTY, DV.ADJUSTMENTREASON_ID, "
					+ "PROD.PACK, PROD.PACKTYPE, PROD.UNIQUEPOOLITEM, PROD.PRODUCTGROUP_ID, "
					+ "PROD.CODE, (select PLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION where PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and PLANT_ID = "
					+ dtoLockNotProcessedDeliveryVariations.getProcessingPlantID() + " ) PLANTDEP, "
					+ " PROD.PUTUPTYPE, PROD.maxcartqty, DV.enddate, PROD.TYPEOFMERCHANDISE, DV.SOILCOUNTSUBTYPE, "
					+ " PG.CODE " + (lang != null ? "," + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") : "")
					+ ", " + " DV.DELIVERYSCHEME_ID, DV.STOCKCOUNTQTY, DV.NORMSTOCKLEVEL, DV.STOCKCOUNTDATE, DV.PLANTDEPARTMENT_ID, "
					+ "PROD.PACKINGGROUP, PROD.PACKINGPRODUCTTYPE, PROD.MAXCARTQTY, DV.OLDPLANTDEPARTMENT_ID, " + " DV.REASONCODE_ID, "
					+ "DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.WEBORDERLINE_ID, DV.SCRUTINYSTATUS, DV.ADDTOEXISTINGPN, DV.PRODUCTCONVERSIONCPL_ID "
					+ (!isAllowDelvarWithoutRQA ? " ,(select nvl(sum(QUANTITY), 0 ) from RENTALQTYADJUSTMENT RQA , PRODUCTLISTPERDISTRIBPOINT PLDP\n"
							+ " where  \n" + " RQA.PRODUCTLISTPERDISTRIBPOINT_ID=PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
							+ " and PLDP.DISTRIBUTIONPOINT_ID=DV.DISTRIBUTIONPOINT_ID \n" + " and PLDP.PRODUCT_ID=DV.PRODUCT_ID\n"
							+ " and PLDP.SIZEDEFINITION_ID=DV.SIZEDEFINITION_ID\n" + " and PLDP.FINISHINGMETHOD_ID=DV.FINISHINGMETHOD_ID\n"
							+ " and RQA.ADJUSTMENTDATE <= DV.DELIVERYDATE\n" + " ) " : ", 0 ") + " , "
					+ "PROD.SUPPLIER_ID, "
					+ " PUIS.TYPE, " + getCFsDescriptionSubSelect("PROD.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ " " + "\r\n" + "  " + ", DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID  " + "from DELIVERYVARIATIONS DV, "
					+ " PRODUCT PROD LEFT OUTER JOIN PRODUCTUNIQUEITEMSERVICE PUIS ON PROD.PRODUCT_ID = PUIS.PRODUCT_ID" + ", "
					+ " PRODUCTGROUP PG " + " where DV.DISTRIBUTIONPOINT_ID = ? and "
					+ "DV.PRODUCT_ID = PROD.PRODUCT_ID and "
					+ (isContainLinesForCabinetProducts ? " PUIS.TYPE in (1,2) and " : " PUIS.TYPE is null and ") + "DV.CLEANROOMBATCH_ID is null and "
					+ "nvl(DV.PACKINGNOTE_ID, 0) = 0 and DV.PROCESSED = 'N' and " + "PG.PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and ";

			/*
			 * For this customer, negative rental adjustments should not be considered.
			 */
			if (CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
				// For this company, a line is skipped only when all three hold: negative amount,
				// an adjustment reason, and a rent quantity update.
				sqlStatement += "  (DV.AMOUNT >= 0 or nvl(DV.ADJUSTMENTREASON_ID, 0) = 0 or DV.UPDATERENTQTY = 'N') and ";
			}

			// The reference is compared without regard to case. A null or empty reference adds no
			// filter, and the binding below uses the same condition so the placeholders stay
			// aligned.
			if (dtoLockNotProcessedDeliveryVariations.getReference() != null && dtoLockNotProcessedDeliveryVariations.getReference().length() > 0)
				sqlStatement += " UPPER(DV.REFERENCE) = UPPER(?) and ";
			sqlStatement += " DELIVERYDATE <= ? and DV.ADDTOEXISTINGPN = 'N' ";
			// The closing parenthesis is always emitted. The second business unit placeholder is
			// present exactly when the binding condition below is true, since !a && !b is the
			// negation of a || b.
			sqlStatement += " and ( DV.PROCESSBUSINESSUNIT_ID = ? "
					+ (!dtoLockNotProcessedDeliveryVariations.isFilterForInternalBU() && !hasInternalCalc ? ")" : " or DV.INTERNALPROCESSINGBU_ID = ? ) ");
			// The soil count filter takes precedence. The inscan origin filter applies only when
			// the soil count filter is off, and the bindings below follow the same if/else.
			if (dtoLockNotProcessedDeliveryVariations.isNoSoilCountDV())
				sqlStatement += " and (nvl(DV.PLANTDEPARTMENT_ID, 0) = 0 or DV.ORIGIN not in (?, ?, ?) or DV.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT "
						+ " where PLANT_ID = ?)) ";
			else if (dtoLockNotProcessedDeliveryVariations.isForInscan()) {
				sqlStatement += " and  DV.ORIGIN = ? ";
			}
			// The ordering groups lines by product, size and finishing method, with fixed amounts
			// first and the latest delivery date first within each group. "for update" locks the
			// selected rows for the current transaction.
			sqlStatement += " order by DV.PRODUCT_ID asc, DV.SIZEDEFINITION_ID asc, DV.FINISHINGMETHOD_ID asc, DV.FIXEDAMOUNT desc, DV.DELIVERYDATE desc "
					+ " for update of DV.TIMESTAMP";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (lang != null) {
				stmt.setLong(idx++, lang.getID());
			}
			stmt.setLong(idx++, dtoLockNotProcessedDeliveryVariations.getDistributionPointID());
			if (dtoLockNotProcessedDeliveryVariations.getReference() != null && dtoLockNotProcessedDeliveryVariations.getReference().length() > 0)
				stmt.setString(idx++, dtoLockNotProcessedDeliveryVariations.getReference());
			stmt.setDate(idx++, dtoLockNotProcessedDeliveryVariations.getDeliveryDate());
			stmt.setLong(idx++, dtoLockNotProcessedDeliveryVariations.getProcessingBusinessUnitID());
			// This must mirror the condition that added the second business unit placeholder, or
			// every later index shifts by one.
			if (dtoLockNotProcessedDeliveryVariations.isFilterForInternalBU() || hasInternalCalc)
				stmt.setLong(idx++, currentBUId);
			if (dtoLockNotProcessedDeliveryVariations.isNoSoilCountDV()) {
				// These three origin values fill the "not in (?, ?, ?)" list, followed by the
				// plant ID for the department subselect.
				stmt.setInt(idx++, 1);
				stmt.setInt(idx++, 5);
				stmt.setInt(idx++, 7);
				stmt.setLong(idx++, dtoLockNotProcessedDeliveryVariations.getProcessingPlantID());
			} else if (dtoLockNotProcessedDeliveryVariations.isForInscan()) {
				// This is the single origin value used by the inscan filter.
				stmt.setInt(idx++, 1);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list still grows to hold every
			// row.
			al = new ArrayList<DeliveryVariations>(rs.getFetchSize());
			// One DistributionPoint instance is shared by all returned lines.
			DistributionPoint dip = new DistributionPoint(dtoLockNotProcessedDeliveryVariations.getDistributionPointID());
			while (rs.next()) {
				idx = 1;
				DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
				// getLong returns 0 for SQL NULL, so wasNull() decides whether a reference object
				// is created.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setCauseNote(new PackingNote(id));
				}
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				dv.setFixedAmount("Y".equals(rs.getString(idx++)));
				dv.setReference(rs.getString(idx++));
				dv.setSystemUserID(rs.getLong(idx++));
				dv.setTimestamp(rs.getTimestamp(idx++));
				dv.setProduct(new Product(rs.getLong(idx++)));
				dv.getProduct().setPackingSequence(rs.getInt(idx++));
				dv.getProduct().setPackingAmount(rs.getShort(idx++));
				dv.getProduct().setOccupancyRelated("Y".equals(rs.getString(idx++)));
				dv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				dv.getSizeDefinition().setCode(rs.getString(idx++));
				dv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				dv.getFinishingMethod().setCode(rs.getString(idx++));
				dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
				// The adjustment reason and the reason code further down are loaded fully, because
				// the scrutiny filter reads isExcludeScrutinyCheck from the reason code.
				long id15 = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setAdjustmentReason(new ReasonCode(id15));
					genericLoadInfo(dv.getAdjustmentReason());
				}
				dv.getProduct().setPack("Y".equals(rs.getString(idx++)));
				dv.getProduct().setPackType(rs.getInt(idx++));
				dv.getProduct().setUniquePoolItem("Y".equals(rs.getString(idx++)));
				dv.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				dv.getProduct().setCode(rs.getString(idx++));
				long pdID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.getProduct().getProductGroup().setPlantDepartment(new PlantDepartment(pdID));
				}
				dv.setDistributionPoint(dip);
				dv.getProduct().setPutUpType(rs.getInt(idx++));
				dv.getProduct().setMaxCartQty(rs.getInt(idx++));
				dv.setEndDate(rs.getDate(idx++));
				dv.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				dv.setSoilCountSubType(rs.getInt(idx++));
				dv.getProduct().getProductGroup().setCode(rs.getString(idx++));
				if (lang != null) {
					dv.getProduct().getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
				} else {
					idx++;
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setDeliveryScheme(new DeliveryScheme(id));
				}
				dv.setStockCountQty(rs.getInt(idx++));
				dv.setNormStockLevel(rs.getInt(idx++));
				dv.setStockCountDate(rs.getDate(idx++));

				long idPlantDepartment = rs.getLong(idx++);
				if (!rs.wasNull())
					dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
				dv.getProduct().setPackingGroup(rs.getInt(idx++));
				dv.getProduct().setPackingProductType(rs.getInt(idx++));
				// MAXCARTQTY is selected twice. This second read overwrites the value set earlier
				// with the same column.
				dv.getProduct().setMaxCartQty(rs.getInt(idx++));
				long idOldPlantDepartment = rs.getLong(idx++);
				if (!rs.wasNull())
					dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));

				long reasonCodeId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setReasonCode(new ReasonCode(reasonCodeId));
					genericLoadInfo(dv.getReasonCode());
				}

				dv.setChargeStartDate(rs.getDate(idx++));
				dv.setSoilCountDate(rs.getDate(idx++));

				long webOrderlineID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setWebOrderLine(new WebOrderLine(webOrderlineID));
				}
				dv.setScrutinyStatus(rs.getInt(idx++));
				dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setProductConversionCPL(new ProductConversionCPL(id));
				}

				dv.setBillingMethod(rs.getInt(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.getProduct().setSupplier(new Supplier(id));
				}
				// A service object is always attached, even when the outer join found no row. In
				// that case getInt gives 0, but the cabinet filter in the query excludes those
				// rows anyway.
				dv.getProduct().setUniqueItemService(new ProductUniqueItemService(dv.getProduct().getID()));
				dv.getProduct().getUniqueItemService().setType(rs.getInt(idx++));
				dv.getProduct().setDescription(rs.getString(idx++));

				dv.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				// This is the last column, so the index is not advanced.
				long internalBUID = rs.getLong(idx);
				if (!rs.wasNull()) {
					dv.setInternalBusinessUnit(new BusinessUnit(internalBUID));
				}
				// Only lines that passed or need no scrutiny check are returned
				if (excludeDVFromScrutiny || dv.getScrutinyStatus() == 30 || dv.getScrutinyStatus() == 10
						|| dv.getScrutinyStatus() == 0 || dv.getReasonCode() != null && dv.getReasonCode().isExcludeScrutinyCheck()) {
					al.add(dv);
				}

			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, true, true, true);
	}

	
}
