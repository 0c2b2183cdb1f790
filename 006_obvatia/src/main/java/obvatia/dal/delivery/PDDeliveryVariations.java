/*
 * Reads and writes delivery variation rows in DELIVERYVARIATIONS through the connection from
 * Transaction.getConnection, turning result-set rows into DeliveryVariations objects and back.
 * Most reads build their SQL by concatenation. Optional clauses depend on the arguments, on the
 * session (language, business unit, workstation) and on the INTERNALCALC and SCRUTINY modules, so
 * every method must bind its placeholders in exactly the order those clauses were appended. Many
 * selects end in "for update" so the rows stay locked for the caller's transaction. Inserts,
 * updates and the MERGE share one column list (getFields) and one binder
 * (bindVariablesForDVCreateOrStore). Caught exceptions go to ExceptionHandlerServer; if handling
 * returns, methods fall back to null, 0, false or a partly filled list.
 */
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
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WebOrder;
import java.sql.Date;
import java.time.LocalDate;
import obvatia.dto.plant.DTOBusinessUnit;
import java.util.List;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.customer.CostCenter;
import java.util.HashMap;
import java.util.Iterator;
import obvatia.util.ABSNumberUtils;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import obvatia.util.ABSStringUtils;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DTODistributionPointProduct;

/**
 * Persistence delegate for delivery variations.
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {
	/**
	 * Supplies customer product list IDs, the two-element price lists, the charge-washes flag and
	 * billing methods used to price lines in the collection loaders and in loadPrice.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Supplies a business unit's code, description and status bar colour for fillBusinessUnitInfo,
	 * and the plant of a business unit for the scan and info queries.
	 */
	private PDBusinessUnit pdBusinessUnit;
	/**
	 * Used only by loadDetails to replace the bare size with the product-specific ProductSize row
	 * for the variation's product.
	 */
	private PDProductSize pdProductSize;
	/**
	 * Gives the processing and internal business unit IDs of a customer for a product;
	 * setBusinessUnitsOnDV reads index 0 and index 1 of that list.
	 */
	private PDCustomerActivities pdCustomerActivities;
	/**
	 * Maps a distribution point to its customer, both for defaulting business units and for the
	 * size-star price fallback in getCollection.
	 */
	private PDDistributionPoint pdDistributionPoint;
	/**
	 * Supplies the size-star ID that getCollection uses as the fallback size when no active price
	 * entry exists for the line's own size.
	 */
	private PDSizeDefinition pdSizeDefinition;
	/**
	 * Its company short name switches on the extra filter on negative rental adjustments in
	 * lockNotProcessedDeliveryVariations.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Source of module flags (INTERNALCALC, SCRUTINY) and of the system settings read throughout;
	 * many statements change their column list and placeholders depending on these answers.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDDeliveryVariations() {
		super();
		// The insert column list is what getFields produces when not storing: 34 data columns
		// followed by CREATIONSYSTEMUSER_ID and CREATIONTIMESTAMP, 36 in all.
		String CREATE_FIELDS = getFields("", false);
		// 37 placeholders, the ID first and then the 36 listed columns; create binds the ID at
		// index 1 and lets the binder continue from 2, so both sides must keep this order.
		CREATE = "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, " + CREATE_FIELDS + ") values (" + getParams(37) + ")";
		// Store form: every column becomes "= ?" except SOILCOUNTDATE, which takes two
		// placeholders in a CASE so that a stored soil count date only ever moves earlier. The row
		// ID is the last placeholder, after the 35 SET values.
		STORE = "update DELIVERYVARIATIONS set " + getFields("", true) + "   where DELIVERYVARIATIONS_ID = ?";
		REMOVE = "delete from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?";
		// Locks one row by ID and reads its last user and timestamp; it is built once here and
		// kept for the lifetime of the delegate.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	
	/*----------------------------------------------------+
	 | STORE SINGLE ENTITY
	 +----------------------------------------------------*/

	@Override
	public void store(PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception {
		DeliveryVariations dv = obj;
		// Binds the 35 SET placeholders (soil count date twice, no creation columns) from index 1
		// and returns the next free index, which is the WHERE placeholder for the row ID.
		int idx = bindVariablesForDVCreateOrStore(stmt, dv, 1, true);
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No updated row means no row with this ID exists. The SQLException carries vendor code
		// 1403, the same code that loadInfo(DeliveryVariations, boolean) treats as no data found.
		if (rows == 0) {
			SQLException e = new SQLException("", "", 1403);
			throw e;
		}
	}

	/**
	 * Selects and locks (for update of DV.TIMESTAMP) the open lines of one distribution point that
	 * are not yet on a packing note or a cleanroom batch and are due on or before the DTO date,
	 * and then keeps only those cleared for scrutiny. isContainLinesForCabinetProducts switches
	 * between products with a unique item service type of 1 or 2 and products with no such
	 * service. Rows come sorted by product, size and finishing method, fixed amounts first and the
	 * newest date first.
	 */
	public ArrayList<DeliveryVariations> lockNotProcessedDeliveryVariations(
			DTOLockNotProcessedDeliveryVariations dtoLockNotProcessedDeliveryVariations, boolean isContainLinesForCabinetProducts)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryVariations> al = null;
		// The language stays null when the session has none. That decides whether the product
		// group description sub-select is added to the select list and whether its language ID is
		// bound as the first placeholder.
		Language lang = null;
		if (getSession().getCurrentLanguage() != null) {
			lang = getSession().getCurrentLanguage();
		}
		// Bound as the internal processing BU alternative whenever internal BU filtering is
		// requested or the INTERNALCALC module is present.
		long currentBUId = getSession().getCurrentBusinessUnit().getID();
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		// Defaults to true, also after a failed setting read. True puts a literal 0 in the select
		// list instead of the rental quantity adjustment sub-select.
		boolean isAllowDelvarWithoutRQA = true;
		try {
			isAllowDelvarWithoutRQA = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			isAllowDelvarWithoutRQA = true;
		}
		// Without the scrutiny module every line counts as exempt. With it, a customer
		// SCRUTINYEXCLUDECHECKDV value of exactly 1 makes all lines of this distribution point
		// exempt.
		boolean excludeDVFromScrutiny = !hasScrutiny();
		try {
			if (hasScrutiny())
				excludeDVFromScrutiny = getCustomerScrutinyExcludeCheckDV(dtoLockNotProcessedDeliveryVariations.getDistributionPointID()) == 1;
			// The column order here drives the positional reads in the loop; inserting or moving a
			// column means shifting every later index. The processing plant ID is concatenated
			// into the PACKINGDEPARTMENTDEFINITION sub-select as a literal rather than bound.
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
				// For the BDE company only: a line stays in when its amount is not negative, it
				// has no adjustment reason, or it does not update the rental quantity. Negative
				// rent-updating adjustments with a reason are left out.
				sqlStatement += "  (DV.AMOUNT >= 0 or nvl(DV.ADJUSTMENTREASON_ID, 0) = 0 or DV.UPDATERENTQTY = 'N') and ";
			}

			// The reference filter is case-insensitive and only added for a non-empty reference;
			// the bind further down uses the same test so that the indices stay aligned.
			if (dtoLockNotProcessedDeliveryVariations.getReference() != null && dtoLockNotProcessedDeliveryVariations.getReference().length() > 0)
				sqlStatement += " UPPER(DV.REFERENCE) = UPPER(?) and ";
			// Lines flagged to be added to an existing packing note are left out here.
			sqlStatement += " DELIVERYDATE <= ? and DV.ADDTOEXISTINGPN = 'N' ";
			// Without internal BU filtering and without INTERNALCALC the parenthesis closes after
			// the processing BU test. Otherwise a second placeholder also accepts lines whose
			// internal processing BU matches. The bind of currentBUId uses the inverse of this
			// condition.
			sqlStatement += " and ( DV.PROCESSBUSINESSUNIT_ID = ? "
					+ (!dtoLockNotProcessedDeliveryVariations.isFilterForInternalBU() && !hasInternalCalc ? ")" : " or DV.INTERNALPROCESSINGBU_ID = ? ) ");
			// Soil-count exclusion: a line passes when it has no plant department, when its origin
			// is not one of the three bound values (1, 5, 7), or when its plant department belongs
			// to the processing plant.
			if (dtoLockNotProcessedDeliveryVariations.isNoSoilCountDV())
				sqlStatement += " and (nvl(DV.PLANTDEPARTMENT_ID, 0) = 0 or DV.ORIGIN not in (?, ?, ?) or DV.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT "
						+ " where PLANT_ID = ?)) ";
			else if (dtoLockNotProcessedDeliveryVariations.isForInscan()) {
				// In-scan mode instead restricts the lines to the single origin bound further
				// down, which is 1.
				sqlStatement += " and  DV.ORIGIN = ? ";
			}
			// Only the DELIVERYVARIATIONS rows are locked, through their TIMESTAMP column; the
			// joined product and group rows are not.
			sqlStatement += " order by DV.PRODUCT_ID asc, DV.SIZEDEFINITION_ID asc, DV.FINISHINGMETHOD_ID asc, DV.FIXEDAMOUNT desc, DV.DELIVERYDATE desc "
					+ " for update of DV.TIMESTAMP";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Bind order mirrors the concatenation: language (its sub-select sits in the select
			// list, before every WHERE placeholder), distribution point, reference, delivery date,
			// processing BU, internal BU, then the origin or plant filters.
			if (lang != null) {
				stmt.setLong(idx++, lang.getID());
			}
			stmt.setLong(idx++, dtoLockNotProcessedDeliveryVariations.getDistributionPointID());
			if (dtoLockNotProcessedDeliveryVariations.getReference() != null && dtoLockNotProcessedDeliveryVariations.getReference().length() > 0)
				stmt.setString(idx++, dtoLockNotProcessedDeliveryVariations.getReference());
			stmt.setDate(idx++, dtoLockNotProcessedDeliveryVariations.getDeliveryDate());
			stmt.setLong(idx++, dtoLockNotProcessedDeliveryVariations.getProcessingBusinessUnitID());
			if (dtoLockNotProcessedDeliveryVariations.isFilterForInternalBU() || hasInternalCalc)
				stmt.setLong(idx++, currentBUId);
			if (dtoLockNotProcessedDeliveryVariations.isNoSoilCountDV()) {
				// Values for the three origins in the NOT IN list, followed by the plant used by
				// the plant department sub-select.
				stmt.setInt(idx++, 1);
				stmt.setInt(idx++, 5);
				stmt.setInt(idx++, 7);
				stmt.setLong(idx++, dtoLockNotProcessedDeliveryVariations.getProcessingPlantID());
			} else if (dtoLockNotProcessedDeliveryVariations.isForInscan()) {
				stmt.setInt(idx++, 1);
			}
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint used as the initial capacity; the list still
			// grows to hold every row.
			al = new ArrayList<DeliveryVariations>(rs.getFetchSize());
			// One DistributionPoint instance is shared by all returned lines, so changing it on
			// one line changes it on all of them.
			DistributionPoint dip = new DistributionPoint(dtoLockNotProcessedDeliveryVariations.getDistributionPointID());
			while (rs.next()) {
				// Columns are read strictly in select order, with idx reset to 1 for each row.
				idx = 1;
				DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
				// wasNull after getLong tells a null cause note apart from an ID of 0, which
				// getLong returns for null.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setCauseNote(new PackingNote(id));
				}
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				// Y/N columns become booleans; any value other than "Y", including null, gives
				// false.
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
				// A non-null adjustment reason is completed through genericLoadInfo, one extra
				// lookup per row.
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
				// Result of the PACKINGDEPARTMENTDEFINITION sub-select for the product group and
				// the processing plant; null leaves the product group without a plant department.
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
				// With a session language the product group description is added under that
				// language, marked with 'X'.
				if (lang != null) {
					dv.getProduct().getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
				} else {
					idx++;
				}

				// The delivery scheme stays unset when its column is null.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setDeliveryScheme(new DeliveryScheme(id));
				}
				dv.setStockCountQty(rs.getInt(idx++));
				dv.setNormStockLevel(rs.getInt(idx++));
				dv.setStockCountDate(rs.getDate(idx++));

				// Plant department, old plant department and reason code are each set only for a
				// non-null ID. The reason code is also completed so that its exclude-scrutiny flag
				// is known to the filter at the end of the row.
				long idPlantDepartment = rs.getLong(idx++);
				if (!rs.wasNull())
					dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
				dv.getProduct().setPackingGroup(rs.getInt(idx++));
				dv.getProduct().setPackingProductType(rs.getInt(idx++));
				// MAXCARTQTY appears twice in the select list; this second read sets the same
				// value again.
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

				// The column built from the ALLOWDELVARWITHOUTRQA choice (the rental adjustment
				// sum, or the literal 0) is stored as the billing method.
				dv.setBillingMethod(rs.getInt(idx++));
				// PROD.SUPPLIER_ID; a null column leaves the product without a supplier.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.getProduct().setSupplier(new Supplier(id));
				}
				// A unique item service is attached even when the left join found none; getInt
				// then reads the null type as 0.
				dv.getProduct().setUniqueItemService(new ProductUniqueItemService(dv.getProduct().getID()));
				dv.getProduct().getUniqueItemService().setType(rs.getInt(idx++));
				dv.getProduct().setDescription(rs.getString(idx++));

				// The last column is read with idx unchanged, because nothing follows it.
				dv.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				long internalBUID = rs.getLong(idx);
				if (!rs.wasNull()) {
					dv.setInternalBusinessUnit(new BusinessUnit(internalBUID));
				}
				// Only lines that passed or need no scrutiny check are returned
				if (excludeDVFromScrutiny || dv.getScrutinyStatus() == 30 || dv.getScrutinyStatus() == 10
						|| dv.getScrutinyStatus() == 0 || dv.getReasonCode() != null && dv.getReasonCode().isExcludeScrutinyCheck()) {
					// Example: with scrutiny in force, a line with status 11 and no reason code
					// that excludes the check never reaches this add, while status 30, 10 or 0
					// always does.
					al.add(dv);
				}

			}

		} catch (SQLException e) {
			// If the handler returns, al is null when the failure came before the query ran, or
			// holds the rows mapped so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed; the connection is not closed here.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Default form: average quantity columns, the no-packing-note filter and the unprocessed
		// filter are all on.
		return getCollection(sc, true, true, true);
	}

    /**
     * Loads the lines matching sc with codes, descriptions, plant departments, price and optional
     * statistics, one object per row. The conditions coloredPlantDepartment, CalcDelOnPN,
     * fromDeliveryVariations, OutstandingAmount and isCalledFromDashboard are taken out of sc and
     * turned into extra columns, filters or flags before getSQLWhere renders the rest, so the
     * caller's sc is changed by this call.
     */
    public ArrayList getCollection(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ArrayList al = null;

        long pnid = 0;
        long cnid = 0;

        // A current language is required; its ID is written as text into the three description
        // sub-selects.
        long languageID = getSession().getCurrentLanguage().getID();
        boolean calculateAvgQty = false;
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        // SHOWAVGDELQTY is read only outside conversion sessions and only with a current business
        // unit; a failed read is logged and leaves the averages off.
        if (!getSession().isConversion()) {
            try {
                if (getSession().getCurrentBusinessUnit() != null) {
                    calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        try {
            String sqlStatement = "";
            // Prepared once and reused per row to find the customer of a line when the billing
            // method setting is on.
            String sqlStatement1 = "select d.customer_id\n" +
                    "  from deliveryvariations dv, distributionpoint dp, department d\n" +
                    " where dp.distributionpoint_id = dv.distributionpoint_id\n" +
                    "   and dp.department_id = d.department_id\n" +
                    "   and dv.deliveryvariations_id = ?";
            stmt1 = con.prepareStatement(sqlStatement1);
            // Status ID of packing note code 30, bound into the scrutiny delivered-amount
            // sub-select.
            long statusPNProcessed = appServerCache.getStatusID("PN",
                    "30", getSession().getLocale());
            long workstationId = getSession().getWorkstationID();
            SelectionCriteria.ConditionObject co = null;
            // coloredPlantDepartment is only a flag. It is removed from sc and, when the session
            // has a workstation, the plant of that workstation's plant department is looked up; -1
            // means no plant comparison is made later.
            co = sc.getConditionForField("coloredPlantDepartment");
            long plantIdOfWorkstationPlantDepartment = -1;
            if (co != null) {
                sc.removeCondition(co);
                if (workstationId > 0) {
                    sqlStatement = "SELECT pd.plant_id \n" +
                            "FROM workstation w, plantdepartment pd \n" +
                            "WHERE w.workstation_id = ? \n" +
                            "      AND w.plantdepartment_id = pd.plantdepartment_id ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, workstationId);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        plantIdOfWorkstationPlantDepartment = rs.getLong(1);
                        if (rs.wasNull()) {
                            plantIdOfWorkstationPlantDepartment = -1;
                        }
                    }
                    rs.close();
                    stmt.close();
                }
            }
            // Fixed start of the select. Columns 1 to 27 are read by number in the loop and column
            // 28 onward by a running index, so nothing may be inserted before column 28 without
            // renumbering both.
            sqlStatement =
                "SELECT DV.DELIVERYVARIATIONS_ID, " +
                "DV.PACKINGNOTE_ID, " +
                "DV.DISTRIBUTIONPOINT_ID, " +
                "DV.PRODUCT_ID, " +
                "DV.SIZEDEFINITION_ID, " +
                "DV.FINISHINGMETHOD_ID, " +
                "DV.DELIVERYDATE, " +
                "DV.ORIGIN, " +
                "DV.AMOUNT, " +
                "DV.FIXEDAMOUNT, " +
                "DV.REFERENCE, " +
                "DV.PROCESSED, " +
                "DV.CAUSENOTE_ID, " +
                "DV.UPDATERENTQTY, " +
                "DV.ADJUSTMENTREASON_ID, " +
                "DV.SYSTEMUSER_ID, " +
                "DV.TIMESTAMP, " +
                " DV.ENDDATE, " +
                "DV.SOILCOUNTSUBTYPE, " +
                " P.CODE, " +
                getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
                " SD.CODE, " +
                getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ", " +
                " FM.CODE, " +
                getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) +
                ", " +
                " P.PACKINGSEQUENCE, " +
                " PS.SEQUENCENUMBER, DV.weborderline_id, " +
                " (select wo.webordernumber from weborder wo where wo.weborder_id = (select wol.weborder_id from weborderline wol where wol.weborderline_id=DV.WEBORDERLINE_ID))\n" +
                " ,dv.plantdepartment_id, pd.code, pd.description,  \n" +
                " dv.oldplantdepartment_id, opd.code, opd.description,  " +
                "dv.reasonCode_id, dv.chargeStartDate, dv.soilCountDate, dv.addtoexistingpn, " +
                "dv.cleanroombatch_id, dv.processbusinessunit_id, dv.internalprocessingbu_id, dv.productconversioncpl_id, " +
                " (select pc.status\r\n" +
                "    from productconversion pc, \r\n" +
                "         productconversioncpl pccpl\r\n" +
                "   where pccpl.productconversion_id = pc.productconversion_id\r\n" +
                "     and pccpl.productconversioncpl_id = dv.productconversioncpl_id) ";

            // DELQTY and NODELIVERIES are added only when both the caller and the SHOWAVGDELQTY
            // setting ask for them. The window is the 168 days (24 * 7) before the delivery date,
            // inclusive.
            if (bIntcalculateAvgQty && calculateAvgQty) {
                sqlStatement += getSqlSubSelectDelQty() +
                        "       (select count(distinct b.deliverydate)" +
                        "           from deliveryhistory b" +
                        "          where b.distributionpoint_link_id =" +
                        "                DV.Distributionpoint_Id" +
                        "            and b.deliverydate >= DV.Deliverydate - 24 * 7" +
                        "            and b.deliverydate <= DV.Deliverydate) noDeliveries ";
            }
            boolean calcDelOnPN = false;
            Object calcDelOnPNPackingNote = null;
            if (sc != null) {
                // CalcDelOnPN carries a packing note ID. The added sub-select sums that note's
                // to-be-delivered amount for the same product, size and finishing method; its
                // placeholder is the first one in the statement, so it is bound first.
                co = sc.getConditionForField("CalcDelOnPN");
                if (co != null) {
                    calcDelOnPN = true;
                    calcDelOnPNPackingNote = co.getValue();
                    sqlStatement += " , " +
                            "(select sum (pnl.tobedeliveredAmount) " +
                            " from packingnoteline pnl where ";
                    sqlStatement += " pnl.packingnote_id = ? and ";
                    sqlStatement += " pnl.product_id = dv.product_id and " +
                            " pnl.sizedefinition_id = dv.sizedefinition_id and " +
                            " pnl.finishingmethod_id = dv.finishingmethod_id) ";
                    sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));
                }
            }
            // Count sequence from the distribution point's product list, then "<plpc id>
            // <chargewashesonlyforcog>" for the customer product list entry active on the two
            // bound dates, both today.
            sqlStatement += ", (select PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD " +
                    "  where PLPD.PRODUCT_ID = DV.PRODUCT_ID " +
                    "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                    "\t\t AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID   " +
                    "\t AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID )," +
                    "     (select PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG " +
                    "      from deliveryvariations dv2, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                    "      where dv2.PRODUCT_ID = PLPC.PRODUCT_ID AND dv2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND dv2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE " +
                    "AND PLPC.DATEINACTIVE > ? AND dv2.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID and dv2.deliveryvariations_id = dv.deliveryvariations_id) ";
            // Plant of the line's plant department, later compared with the workstation plant.
            sqlStatement +=
                    " , " +
                            "pd.plant_id";
            // Scrutiny columns: the status; the rental adjustment total up to the delivery date,
            // excluding origin 2; and the delivered amount on packing notes with the bound status,
            // on the same weekday, in a window of the bound day count ending at the date
            // getdateforweekyear returns.
            if (hasScrutiny()) {
                sqlStatement +=
                        ",  DV.scrutinystatus " +
                                ",         (select sum(rqa.quantity)" +
                                "           from rentalqtyadjustment rqa, productlistperdistribpoint plpd" +
                                "          where rqa.adjustmentdate <= DV.deliverydate" +
                                "            and rqa.origin <> 2" +
                                "            and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id" +
                                "            and plpd.distributionpoint_id = DV.distributionpoint_id" +
                                "            and plpd.product_id = DV.product_id" +
                                "            and plpd.sizedefinition_id =DV.sizedefinition_id" +
                                "            and plpd.finishingmethod_id=DV.finishingmethod_id)" +
                                ",         (SELECT  /*+ index( PN XSPEEDPACKINGNOTE)*/ " +
                                "            SUM(PNL.DELIVEREDAMOUNT) " +
                                "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " +
                                "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                                "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                                "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                                "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                                "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                                "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                                "            AND PN.STATUS_ID = ?" +
                                "            and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?)" +
                                "                                        and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate))" +
                                "            and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
            }

            boolean fromDeliveryVariations = false;
            if (sc != null) {
                // fromDeliveryVariations adds the total rental quantity adjustment up to the
                // delivery date, which becomes rqaDTO.
                co = sc.getConditionForField("fromDeliveryVariations");
                if (co != null) {
                    fromDeliveryVariations = true;
                    sqlStatement += ", (SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                            "            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" +
                            "                  AND PLPD.DISTRIBUTIONPOINT_ID = dv.distributionpoint_id   \n" +
                            "                  AND PLPD.PRODUCT_ID = DV.PRODUCT_ID AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID   \n" +
                            "                  AND R.ADJUSTMENTDATE <= DV.DELIVERYDATE) ";
                    sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));
                }
            }
            // Plant-specific packing sequence for the current business unit's plant; a positive
            // value replaces the product's own sequence.
            sqlStatement = sqlStatement +
                    " ,(SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = DV.PRODUCT_ID AND PPS.PLANT_ID = ?) PACKINGPRODUCTSEQUENCE ";
            // specificPutupYype is 2 when the active customer product list entry's put-up type is
            // 2, or is 0 while the product's own put-up type is 2; otherwise it is 0.
            sqlStatement = sqlStatement +
                    " , PUIS.TYPE " +
                    " , (SELECT CASE\r\n" +
                    "                 WHEN PLPC.SPECIFICPUTUPTYPE = 2 or\r\n" +
                    "                      (PLPC.SPECIFICPUTUPTYPE = 0 and P.PUTUPTYPE = 2) THEN\r\n" +
                    "                  2\r\n" +
                    "                 else\r\n" +
                    "                  0\r\n" +
                    "               END\r\n" +
                    "          FROM DELIVERYVARIATIONS DV3\r\n" +
                    "          JOIN PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "            ON dv3.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" +
                    "           AND dv3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\r\n" +
                    "           AND dv3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" +
                    "           AND SYSDATE  >= PLPC.DATEACTIVE\r\n" +
                    "           AND PLPC.DATEINACTIVE > SYSDATE\r\n" +
                    "          JOIN DISTRIBUTIONPOINT DP\r\n" +
                    "            ON dv3.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" +
                    "          JOIN DEPARTMENT DEP\r\n" +
                    "            ON DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" +
                    "           AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" +
                    "         WHERE DV3.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID) AS specificPutupYype" +
                    " FROM DELIVERYVARIATIONS DV " +
                    " left outer join plantdepartment pd on dv.plantdepartment_id=pd.plantdepartment_id " +
                    " left outer join plantdepartment opd on dv.oldplantdepartment_id=opd.plantdepartment_id " +
                    ", PRODUCT P LEFT OUTER JOIN PRODUCTUNIQUEITEMSERVICE PUIS ON P.PRODUCT_ID = PUIS.PRODUCT_ID, PRODUCTSIZE PS, " +
                    "SIZEDEFINITION SD, FINISHINGMETHOD FM " +
                    " WHERE " +
                    (filterPNnull ? " nvl(DV.PACKINGNOTE_ID, 0) = 0 AND " : "") + (filterProcessed ? " DV.PROCESSED = 'N' AND " : "") +
                    "       DV.PRODUCT_ID = P.PRODUCT_ID AND DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND " +
                    "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                    " AND " +
                    "       PS.PRODUCT_ID = P.PRODUCT_ID AND PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID  ";

            // OutstandingAmount keeps positive lines, and negative lines that the given packing
            // note's to-be-delivered amount still covers. Example: amount -5 against 8 to be
            // delivered gives 3 and is kept; against 3 it gives -2 and is dropped.
            boolean outstandingAmount = false;
            Object outstandingAmountPackingNote = null;
            if (sc != null) {
                co = sc.getConditionForField("OutstandingAmount");
                if (co != null) {
                    outstandingAmount = true;
                    outstandingAmountPackingNote = co.getValue();
                    sqlStatement += " and (DV.AMOUNT > 0 OR " +
                            " (DV.AMOUNT < 0 AND " +
                            " (select (sum(pnl.tobedeliveredAmount) )" +
                            "   from packingnoteline pnl where " +
                            " pnl.packingnote_id = ? and pnl.product_id = dv.product_id and " +
                            " pnl.sizedefinition_id = dv.sizedefinition_id and " +
                            " pnl.finishingmethod_id = dv.finishingmethod_id)" +
                            "+ dv.amount >= 0) ) ";
                    sc.removeCondition(sc.getConditionForField("OutstandingAmount"));
                }
            }
            // Dashboard callers skip the business unit filter below.
            boolean isCalledFromDashboard = false;
            if (sc != null) {
                co = sc.getConditionForField("isCalledFromDashboard");
                if (co != null) {
                    isCalledFromDashboard = (Boolean) co.getValue();
                    sc.removeCondition(sc.getConditionForField("isCalledFromDashboard"));
                }
            }
            // With INTERNALCALC, only lines whose processing or internal BU is the session's
            // current BU are returned.
            if (hasInternalCalc && !isCalledFromDashboard) {
                sqlStatement += " and (DV.PROCESSBUSINESSUNIT_ID = ? or DV.INTERNALPROCESSINGBU_ID = ?) ";
            }

            // getSQLWhere renders the conditions still left in sc; doBindVariables binds them
            // after all the fixed placeholders.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, SD.CODE, FM.CODE");
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholder order in the final text: CalcDelOnPN packing
            // note, the two price dates, the scrutiny status and day window, the plant, the
            // OutstandingAmount packing note, the BU twice, then the sc conditions.
            int bindIndex = 1;
            if (calcDelOnPN) {
                stmt.setObject(bindIndex++, calcDelOnPNPackingNote);
            }
            stmt.setDate(bindIndex++, Date.valueOf(LocalDate.now()));
            stmt.setDate(bindIndex++, Date.valueOf(LocalDate.now()));
            if (hasScrutiny()) {
                stmt.setLong(bindIndex++, statusPNProcessed);
                // Window length in days is 7 × WEEKAVGCALCPER, for example 28 for a setting of 4.
                stmt.setLong(bindIndex++, 7L * getWeekAvgQtyPerDaySystemSetting());
            }
            stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            if (outstandingAmount) {
                stmt.setObject(bindIndex++, outstandingAmountPackingNote);
            }
            if (hasInternalCalc && !isCalledFromDashboard) {
                stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
            }
            if (sqlWhere != null) {
                doBindVariables(bindIndex, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // Price date for getPrices, fixed once for the whole loop.
            Date today = Date.valueOf(LocalDate.now());
            // Cached for the row loop; it matches the hasScrutiny answer that shaped the select.
            boolean hasScrutiny = hasScrutiny();
            while (rs.next()) {
                long id = rs.getLong(1);
                DeliveryVariations dv = new DeliveryVariations();
                dv.setID(id);
                pnid = rs.getLong(2);
                // A packing note ID of 0 is treated like null.
                if (!rs.wasNull() && pnid > 0) {
                    dv.setPackingNote(new PackingNote(pnid));
                }
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                Product product = new Product(rs.getLong(4));
                product.setCode(rs.getString(20));
                // Descriptions are added under the session language with the marker ' '.
                product.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(21)));
                int productPackingSequence = rs.getInt(26);
                product.setPackingSequence(productPackingSequence);
                dv.setProduct(product);
                ProductSize size = new ProductSize(rs.getLong(5));
                size.setCode(rs.getString(22));
                size.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(23)));
                size.setSequenceNumber(rs.getShort(27));
                dv.setSizeDefinition(size);
                FinishingMethod fin = new FinishingMethod(rs.getLong(6));
                fin.setCode(rs.getString(24));
                fin.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(25)));
                dv.setFinishingMethod(fin);
                dv.setDeliveryDate(rs.getDate(7));
                dv.setOrigin(rs.getInt(8));
                dv.setAmount(rs.getInt(9));
                dv.setFixedAmount("Y".equals(rs.getString(10)));
                dv.setReference(rs.getString(11));
                dv.setProcessed("Y".equals(rs.getString(12)));
                cnid = rs.getLong(13);
                // A cause note that genericLoadInfo cannot complete is dropped from the line
                // instead of failing the whole list.
                if (!rs.wasNull() && cnid > 0) {
                    dv.setCauseNote(new PackingNote(cnid));
                    try {
                        genericLoadInfo(dv.getCauseNote());
                    } catch (Exception ex) {
                        dv.setCauseNote(null);
                    }
                }
                dv.setUpdateRentQty("Y".equals(rs.getString(14)));

                long id15 = rs.getLong(15);
                if (!rs.wasNull()) {
                    dv.setAdjustmentReason(new ReasonCode(id15));
                    genericLoadInfo(dv.getAdjustmentReason());
                }

                dv.setSystemUserID(rs.getLong(16));
                dv.setTimestamp(rs.getTimestamp(17));
                dv.setEndDate(rs.getDate(18));
                dv.setSoilCountSubType(rs.getInt(19));
                // From column 28 the layout depends on which optional columns were added, so a
                // running index takes over.
                int idx = 28;

                // The web order number column follows the web order line; when the line is null,
                // its number column is stepped over to keep the alignment.
                long weborderLineID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    long webOrderNumber = rs.getLong(idx++);
                    dv.setWebOrderLine(new WebOrderLine(weborderLineID));
                    dv.getWebOrderLine().setWebOrder(new WebOrder(-1));
                    dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
                } else {
                    idx++;
                }

                // Each plant department ID is followed by its code and description; a null ID
                // steps over both.
                long idPlantDepartment = rs.getLong(idx++);
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                    dv.getPlantDepartment().setCode(rs.getString(idx++));
                    dv.getPlantDepartment().setDescription(rs.getString(idx++));
                }

                long idOldPlantDepartment = rs.getLong(idx++);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                    dv.getOldPlantDepartment().setCode(rs.getString(idx++));
                    dv.getOldPlantDepartment().setDescription(rs.getString(idx++));
                }

                long reasonCodeId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                    genericLoadInfo(dv.getReasonCode());
                }
                dv.setChargeStartDate(rs.getDate(idx++));
                dv.setSoilCountDate(rs.getDate(idx++));
                dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));

                // Cleanroom batch, processing BU and internal BU follow. The BUs are filled with
                // code, description and colour, one lookup each.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setCleanroomBatch( new CleanroomBatch(id));
                } else {
                    dv.setCleanroomBatch( null);
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setProcessingBusinessUnit(fillBusinessUnitInfo(id));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setInternalBusinessUnit(fillBusinessUnitInfo(id));
                }

                // With a conversion line, its remark is fetched by a separate query and the
                // conversion status column sets the status of a new ProductConversion. Without
                // one, the status column is stepped over.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setProductConversionCPL(new ProductConversionCPL(id));
                    String remark=(String)selectOneColumnGeneric("select PCCPL.REMARK\r\n" + 
                    		"  from PRODUCTCONVERSIONCPL PCCPL\r\n" + 
                    		" where PCCPL.PRODUCTCONVERSIONCPL_ID = " + id );
                    dv.getProductConversionCPL().setRemark(remark);
                    int status=rs.getInt(idx++);
                    if (!rs.wasNull()) {
                    	dv.getProductConversionCPL().setProductConversion(new ProductConversion());
                    	dv.getProductConversionCPL().getProductConversion().setStatus(status);
                    }
                } else {
                    idx++;
                }

                // The average uses integer division: 100 delivered over 6 delivery days gives 16.
                // Zero delivery days leave the average unset.
                if (bIntcalculateAvgQty && calculateAvgQty) {
                    int delQty = rs.getInt(idx++);
                    int nrDeliv = rs.getInt(idx++);
                    if (nrDeliv > 0) {
                        dv.setAvgDeliveredQty(delQty / nrDeliv);
                    }
                }
                // Net quantity is what the packing note line delivers plus this variation, e.g. 10
                // + (-3) = 7.
                if (calcDelOnPN) {
                    dv.setDelOnPNL(rs.getInt(idx++));
                    dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());
                }
                dv.setCountSequence(rs.getShort(idx++));

                // holds "<productlistpercustomer id> <charge washes only for cog>"
                String commonField = rs.getString(idx++);
                // The text is split at the first space. Example: "4711 3" gives entry 4711 and
                // charge-washes flag 3, and setDeliveryVariationPrice then picks the first price
                // element.
                if (commonField != null && commonField.trim().length() > 0) {
                    long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
                    int chargeWashes = Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1, commonField.length()).toString());
                    ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);
                    setDeliveryVariationPrice(dv, chargeWashes, prices);
                } else if ((dv.getPrice() == null || dv.getPrice() <= 0) && dv.getDistributionPoint().getID() > 0 && dv.getProduct().getID() > 0 && dv.getFinishingMethod().getID() > 0) {
                    long customerId = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                    long sizeStarID = pdSizeDefinition.getSizeStarID();
                    long plpcId = customerId > 0 ? pdProductListPerCustomer.getActiveProductListPerCustomerID(customerId, dv.getProduct().getID(),
                            sizeStarID, dv.getFinishingMethod().getID()) : -1;
                    if (plpcId > 0) {
                        int chargeWashesSizeStar = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpcId);
                        ArrayList prices = pdProductListPerCustomer.getPrices(plpcId, dv.getProduct().getID(),
                                sizeStarID, dv.getFinishingMethod().getID(), today);
                        setDeliveryVariationPrice(dv, chargeWashesSizeStar, prices);
                    }
                }
                // A line counts as same-plant when no workstation plant is known or the line has
                // no plant; otherwise the two plants must be equal.
                long plantId = rs.getLong(idx++);
                if (!rs.wasNull() && plantIdOfWorkstationPlantDepartment >= 0) {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
                } else {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
                }
                // Same scrutiny columns as in the select. A WEEKAVGCALCPER of 0 steps over the sum
                // so that later columns stay aligned. Example: a sum of 45 with a setting of 4
                // gives round(11.25) = 11.
                if (hasScrutiny) {
                    dv.setScrutinyStatus(rs.getInt(idx++));
                    dv.setPermanentCircInv(rs.getInt(idx++));
                    int weekAvgQtyPerDay = getWeekAvgQtyPerDaySystemSetting();
                    if (weekAvgQtyPerDay != 0) {
                        dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(idx++) / weekAvgQtyPerDay));
                    } else {
                        idx++;
                    }
                }
                if (fromDeliveryVariations) {
                    dv.setRqaDTO(rs.getInt(idx++));
                }
                // A null or non-positive plant sequence keeps the product's own sequence.
                int plantSpecificProductSequence = rs.getInt(idx++);
                boolean existsPlantSpecificProductSequence = !rs.wasNull();
                if (existsPlantSpecificProductSequence && plantSpecificProductSequence > 0) {
                    dv.getProduct().setPackingSequence(plantSpecificProductSequence);
                }
                dv.getProduct().setUniqueItemService(new ProductUniqueItemService(dv.getProduct().getID()));
                dv.getProduct().getUniqueItemService().setType(rs.getInt(idx++));
                // The last column, read with idx unchanged.
                dv.setProductPutupTypeBulk(rs.getInt(idx) == 2);
                // Billing method costs two queries per row: the customer of the line, then the
                // customer product list billing method for the delivery date.
                if (isShowDelVarBillingMethodSystemSetting()) {
                    long customerID = -1;
                    stmt1.setLong(1, dv.getID());
                    rs1 = stmt1.executeQuery();
                    if (rs1.next()) {
                        customerID = rs1.getLong(1);
                    }
                    if (dv.getProduct() != null && dv.getSizeDefinition() != null && dv.getFinishingMethod() != null
                            && dv.getDeliveryDate() != null && customerID != -1) {
                        try {
                            int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID, dv.getProduct().getID(),
                                    dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDeliveryDate());
                            dv.setBillingMethod(billingMethod);
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handle(ex);
                        }
                        // rs1 is closed only inside this branch; the finally block closes whatever
                        // is still open.
                        DbUtils.close(rs1);
                    }
                }
                al.add(dv);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs1, stmt1);
        }
        return al;
    }
	
	/**
	 * Chooses the price from the two-element list from getPrices, where -1 means no price. Both -1
	 * gives null. Flag 1: both present gives -1.0, otherwise whichever one exists. Flag 3: the
	 * first element. Any other flag: the second element. Example: (2.5, -1) with flag 1 gives 2.5,
	 * with flag 0 gives -1.0.
	 */
	private void setDeliveryVariationPrice(DeliveryVariations dv, int chargeWashes, ArrayList prices) {
		if (((Double)prices.get(0)).doubleValue()== -1 
				&& ((Double)prices.get(1)).doubleValue() == -1){
			dv.setPrice(null);
			return;
		}
		
		if (chargeWashes == 1){
			if (((Double)prices.get(0)).doubleValue() != -1
					&& ((Double)prices.get(1)).doubleValue() != -1){
				dv.setPrice(-1.0);
			}
			else if (((Double)prices.get(0)).doubleValue() != -1){
				dv.setPrice((Double)prices.get(0));
			}
			else {
				dv.setPrice((Double)prices.get(1));
			}
		}
		else if (chargeWashes == 3){
			dv.setPrice((Double)prices.get(0));
		}
		else {
			dv.setPrice((Double)prices.get(1));
		}
	}
	
	/**
	 * Builds a new BusinessUnit carrying the code, description and status bar colour from
	 * pdBusinessUnit; one query per call.
	 */
	private BusinessUnit fillBusinessUnitInfo(long businessUnitID) throws ServerArchipelException {
		DTOBusinessUnit buDTO = pdBusinessUnit.getBuCodeDescAndColor(businessUnitID);
		BusinessUnit bu = new BusinessUnit(businessUnitID);
		bu.setCode(buDTO.getCode());
		bu.setDescription(buDTO.getDescription());
		bu.setStatusBarColor(buDTO.getStatusBarColor());
		return bu;
		
	}
	
	/**
	 * True only when SHOWDELVARBILLINGMETHOD equals 1; a failed read is logged and gives false.
	 */
	private boolean isShowDelVarBillingMethodSystemSetting(){
		boolean isShowDelVarBillingMethod = false;
		try {
			isShowDelVarBillingMethod = (systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD") == 1);
		} catch (Exception e) {
			isShowDelVarBillingMethod = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return isShowDelVarBillingMethod;
	}
	
	/**
	 * WEEKAVGCALCPER, or 0 when the read fails; callers treat 0 as "step over the average column".
	 */
	private int getWeekAvgQtyPerDaySystemSetting(){
		int weekAvgQtyPerDay = 0;
		try {
			weekAvgQtyPerDay = systemSettingsAndModulesMgr.getIntSettingValue("WEEKAVGCALCPER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return weekAvgQtyPerDay;
	}
	
	/**
	 * Asked again on every call, so one query build can ask several times.
	 */
	private boolean hasScrutiny(){
		return systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
	}

	/**
	* Gets all DeliveryVariations whose PackingNote is in the "packingNoteList" condition
	* and that match the remaining Selection Criteria passed (if any), locking the rows for update.
	* 
	* @param sc SelectionCriteria object
	* @return an ArrayList of DeliveryVariations objects
	* 
	*/
    public ArrayList<DeliveryVariations> getAllWithPackingNote(SelectionCriteria sc) throws ServerArchipelException{
		// The select below names no table alias, so the conditions rendered from sc must use
		// unqualified columns.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryVariations> al = new ArrayList<>();
	    // Stays null when sc has no packingNoteList condition; then no IN clause and no ID binds
	    // are added.
	    ArrayList<Long> packingNoteIdList = null;
	    
		try{
			String sqlStatement = "select" + 
				" DELIVERYVARIATIONS_ID," + 
				" PACKINGNOTE_ID," + 
				" DISTRIBUTIONPOINT_ID," + 
				" PRODUCT_ID," + 
				" SIZEDEFINITION_ID," + 
				" FINISHINGMETHOD_ID," + 
				" DELIVERYDATE," + 
				" ORIGIN," + 
				" AMOUNT,"+
				" FIXEDAMOUNT,"+
				" REFERENCE,"+
				" PROCESSED,"+
				" CAUSENOTE_ID,"+
				" UPDATERENTQTY,"+
				" ADJUSTMENTREASON_ID,"+
				" SYSTEMUSER_ID,"+
                " TIMESTAMP," +
                " SOILCOUNTSUBTYPE," +
                " DELIVERYSCHEME_ID," +
                " PLANTDEPARTMENT_ID," +
                " OLDPLANTDEPARTMENT_ID," +
                " ENDDATE," +
                " REASONCODE_ID," +
                " CHARGESTARTDATE," +
                " SOILCOUNTDATE, " + 
					" SCRUTINYSTATUS," +
                " ADDTOEXISTINGPN," +
                " WEBORDERLINE_ID," +
                " PROCESSBUSINESSUNIT_ID," +
                " INTERNALPROCESSINGBU_ID " +
				" from DELIVERYVARIATIONS " + 
				" where 1 = 1 ";
	    	
		// The packingNoteList condition is removed before getSQLWhere, so it is rendered only as
		// this IN list of marks.
		if (sc != null) {
		    SelectionCriteria.ConditionObject co = sc.getConditionForField("packingNoteList");
                    
		    if (co != null && co.getValue() != null) {
			packingNoteIdList = (ArrayList) co.getValue();
			sqlStatement += " and PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIdList.size());
		    }
		    
		    sc.removeCondition(co);
		}

		// Apply conditions coming from SelectionCriteria object (when present)
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null){
			sqlStatement = sqlStatement.concat(" and " + sqlWhere);
		}

		// Locks every selected row.
		sqlStatement = sqlStatement + " for update " ;
		stmt = con.prepareStatement(sqlStatement);
		// Packing note IDs are bound first; the sc conditions continue from the next index.
		int idx = 1;
		

		  if (packingNoteIdList != null) {
		    for (int i = 0; i < packingNoteIdList.size(); i++) {
		      stmt.setLong(idx++, packingNoteIdList.get(i));
		    }
		  }
		  
		if ( sqlWhere != null ){
			doBindVariables(idx, stmt, sc);
		}
		rs = stmt.executeQuery();
		long id;
		DeliveryVariations dv;
		long pnid;
		
		while (rs.next()) {
			idx = 1;
			id = rs.getLong(idx++);
			dv = new DeliveryVariations();
			dv.setID(id);
			pnid = rs.getLong(idx++);
			if (!rs.wasNull()){
				dv.setPackingNote(new PackingNote(pnid));
			}
			dv.setDistributionPoint(
					new DistributionPoint(rs.getLong(idx++)));
			Product product = new Product(rs.getLong(idx++));
			// Product, size and finishing method are each completed with genericLoadInfo, three
			// lookups per row.
			genericLoadInfo(product);
			dv.setProduct(product);
			SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
			genericLoadInfo(size);
			dv.setSizeDefinition(size);
			FinishingMethod fin = new FinishingMethod(rs.getLong(idx++));
			genericLoadInfo(fin);
			dv.setFinishingMethod(fin);
			dv.setDeliveryDate(rs.getDate(idx++));
			dv.setOrigin(rs.getInt(idx++));
			dv.setAmount(rs.getInt(idx++));
			dv.setFixedAmount("Y".equals(rs.getString(idx++)));
			dv.setReference(rs.getString(idx++));
			dv.setProcessed("Y".equals(rs.getString(idx++)));
			pnid = rs.getLong(idx++);
			if (!rs.wasNull()){
				dv.setCauseNote(new PackingNote(pnid));
			}
			dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
			long adjustmentReasonId = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setAdjustmentReason(new ReasonCode(adjustmentReasonId));
			}
			dv.setSystemUserID(rs.getLong(idx++));
			dv.setTimestamp(rs.getTimestamp(idx++));
                        dv.setSoilCountSubType(rs.getInt(idx++));
                        long idScheme = rs.getLong(idx++);
                        if (!rs.wasNull()){
                            dv.setDeliveryScheme(new DeliveryScheme(idScheme));
                        }
                        long idPlantDepartment = rs.getLong(idx++);
                        if (!rs.wasNull()){
                        	dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                        }
                        long idOldPlantDepartment = rs.getLong(idx++);
                        if (!rs.wasNull()){
                        	dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                        }
                        dv.setEndDate(rs.getDate(idx++));
                        long reasonCodeId = rs.getLong(idx++);
                        if (!rs.wasNull())
                        {
                            dv.setReasonCode(new ReasonCode(reasonCodeId));
                        }
                        dv.setChargeStartDate(rs.getDate(idx++));
                        dv.setSoilCountDate(rs.getDate(idx++));
						dv.setScrutinyStatus(rs.getInt(idx++));
                        dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            dv.setWebOrderLine(new WebOrderLine(id));
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            dv.setProcessingBusinessUnit(new BusinessUnit(id));
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            dv.setInternalBusinessUnit(new BusinessUnit(id));
                        }
			
			al.add(dv);
		}
		} catch (Exception e) {
			// Catches every Exception, so a failed cast of the packingNoteList value also ends
			// here.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	* Gets all DeliveryVariations whose packing note belongs to the given bulk packing note,
	* locking the rows for update.
	* 
	* @param bulkPackingNoteID the bulk PackingNote ID
	* @return a List of DeliveryVariations objects
	* 
	*/
        public List<DeliveryVariations> getAllWithBulkPackingNote(long bulkPackingNoteID) throws ServerArchipelException{
		// Locks the lines of the packing notes that belong to one bulk packing note.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryVariations> al = null;
		long pnid=0, cnid = 0;
		try{
			String sqlStatement = "select" + 
				" DV.DELIVERYVARIATIONS_ID," + 
				" DV.PACKINGNOTE_ID," + 
				" DV.DISTRIBUTIONPOINT_ID," + 
				" DV.PRODUCT_ID, " + 
				" DV.SIZEDEFINITION_ID," + 
				" DV.FINISHINGMETHOD_ID," + 
				" DV.DELIVERYDATE," + 
				" DV.ORIGIN," + 
				" DV.AMOUNT,"+
				" DV.FIXEDAMOUNT, "+
				" DV.REFERENCE,"+
				" DV.PROCESSED,"+
				" DV.CAUSENOTE_ID,"+
				" DV.UPDATERENTQTY,"+
				" DV.ADJUSTMENTREASON_ID,"+
				" DV.SYSTEMUSER_ID,"+
                " DV.TIMESTAMP," +
                " DV.SOILCOUNTSUBTYPE," + 
                " DV.DELIVERYSCHEME_ID, " +
                " DV.REASONCODE_ID," +
                " DV.CHARGESTARTDATE," +
                " DV.SOILCOUNTDATE," +
					" DV.SCRUTINYSTATUS," +
                " DV.ADDTOEXISTINGPN," +
                " DV.WEBORDERLINE_ID," +
                " DV.PROCESSBUSINESSUNIT_ID," +
                " DV.INTERNALPROCESSINGBU_ID  " +
				" from DELIVERYVARIATIONS DV , PACKINGNOTE PN " + 
				" where DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and " +  
				" \t  \t\tPN.ORIGIN in (?, ?) and " +
				"       PN.STATUS_ID = ? and " +
				"\t\t  \tPN.BULKPACKINGNOTE_ID = ? " +
				" for updatE";
			// Origins 0 and 22 and the status of packing note code 40 decide which notes of the
			// bulk note qualify; their lines are locked.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, 0); 
			stmt.setInt(idx++, 22);
			stmt.setLong(idx++, appServerCache.getStatusID("PN","40",getSession().getLocale()));
			stmt.setLong(idx++, bulkPackingNoteID); 
	
			rs = stmt.executeQuery();
			long id;
			DeliveryVariations dv;
			
			// Stays null if preparing or running the query fails and the handler returns.
			al = new ArrayList<>();
	
			while (rs.next()) {
			    idx = 1;
				id = rs.getLong(idx++);
				dv = new DeliveryVariations();
				dv.setID(id);
				
				pnid = rs.getLong(idx++); // can be 0
				// A packing note ID of 0 is treated like null.
				if (!rs.wasNull() && pnid != 0)
				{
					dv.setPackingNote(new PackingNote(pnid));
				}
				else 
				{
					dv.setPackingNote(null);
				}
				dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				Product product = new Product(rs.getLong(idx++));
				genericLoadInfo(product);
				dv.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				genericLoadInfo(size);
				dv.setSizeDefinition(size);
				FinishingMethod fin = new FinishingMethod(rs.getLong(idx++));
				genericLoadInfo(fin);
				dv.setFinishingMethod(fin);
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				dv.setFixedAmount("Y".equals(rs.getString(idx++)));
				dv.setReference(rs.getString(idx++));
				dv.setProcessed("Y".equals(rs.getString(idx++)));
				
				cnid = rs.getLong(idx++); 
				if (!rs.wasNull() && cnid != 0){
					dv.setCauseNote(new PackingNote(cnid));
				}
				else 
				{
					dv.setCauseNote(null);
                }
				
				dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
				long adjustmentReasonId = rs.getLong(idx++);
				if (rs.wasNull())
				{
					dv.setAdjustmentReason(null);
				}
				else
				{ 
					dv.setAdjustmentReason(
							new ReasonCode(adjustmentReasonId));
				}
				dv.setSystemUserID(rs.getLong(idx++));
				dv.setTimestamp(rs.getTimestamp(idx++));
				dv.setSoilCountSubType(rs.getInt(idx++));
				long idScheme = rs.getLong(idx++);
				if (!rs.wasNull()){
					dv.setDeliveryScheme(new DeliveryScheme(idScheme));
				}
                                long reasonCodeId = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                                }
                                dv.setChargeStartDate(rs.getDate(idx++));
                                dv.setSoilCountDate(rs.getDate(idx++));
								dv.setScrutinyStatus(rs.getInt(idx++));
                                dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setWebOrderLine(new WebOrderLine(id));
                                }
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setProcessingBusinessUnit(new BusinessUnit(id));
                                }
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setInternalBusinessUnit(new BusinessUnit(id));
                                }
			
			
				al.add(dv);
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Delegates to loadInfo(PreparedStatement stmt, DeliveryVariations dv, boolean calculateAvgQty)
	 * with calculateAvgQty set to true.
	 */
	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, DeliveryVariations dv) throws Exception {
		loadInfo(stmt, dv, true);
	}

	/**
	 * Fills dv from a statement prepared by loadInfo(DeliveryVariations, boolean). With scrutiny,
	 * the status of code 30 and the day window come first because their sub-select sits in the
	 * select list, then the ID. Columns 1 to 19 are fixed; from 20 on a running index follows the
	 * optional average and scrutiny columns, so calculateAvgQty must match the SQL that was built.
	 */
	public void loadInfo(PreparedStatement stmt, DeliveryVariations dv, boolean calculateAvgQty) throws Exception
	{
		ResultSet rs = null;
		try
		{
			int index = 1;
			if (hasScrutiny())
			{
				long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

				stmt.setLong(index++, statusPNProcessed);
				stmt.setLong(index++, 7L * getWeekAvgQtyPerDaySystemSetting());
			}
			// The variation ID is the last placeholder.
			stmt.setLong(index++, dv.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				// No row found: retry through reload
				rs = reload(stmt, dv);
			}

			// Column 1, the ID, is not read; dv keeps its own.
			long idProduct = rs.getLong(2);
			if (rs.wasNull())
				dv.setProduct(null);
			else
				dv.setProduct(new Product(idProduct));
			dv.setDeliveryDate(rs.getDate(3));
			dv.setOrigin(rs.getInt(4));
			dv.setAmount(rs.getInt(5));
			long idFinishingMethod = rs.getLong(6);
			if (rs.wasNull())
				dv.setFinishingMethod(null);
			else
				dv.setFinishingMethod(new FinishingMethod(idFinishingMethod));
			dv.setFixedAmount("Y".equals(rs.getString(7)));
			long idDistributionPoint = rs.getLong(8);
			if (rs.wasNull())
				dv.setDistributionPoint(null);
			else
				dv.setDistributionPoint(new DistributionPoint(idDistributionPoint));
			long idPackingNote = rs.getLong(9);
			if (rs.wasNull())
				dv.setPackingNote(null);
			else
				dv.setPackingNote(new PackingNote(idPackingNote));
			// The size is wrapped as a ProductSize rather than a plain SizeDefinition.
			long idSizeDefinition = rs.getLong(10);
			if (rs.wasNull())
				dv.setSizeDefinition(null);
			else
				dv.setSizeDefinition(new ProductSize(idSizeDefinition));
			dv.setReference(rs.getString(11));
			dv.setProcessed("Y".equals(rs.getString(12)));
			long id = rs.getLong(13);
			if (rs.wasNull())
				dv.setCauseNote(null);
			else
				dv.setCauseNote(new PackingNote(id));
			dv.setUpdateRentQty("Y".equals(rs.getString(14)));
			long id15 = rs.getLong(15);
			if (rs.wasNull())
				dv.setAdjustmentReason(null);
			else
				dv.setAdjustmentReason(new ReasonCode(id15));
			dv.setSystemUserID(rs.getLong(16));
			dv.setTimestamp(rs.getTimestamp(17));
			dv.setEndDate(rs.getDate(18));
			dv.setSoilCountSubType(rs.getInt(19));
			int idx = 20;
			long idDelivScheme = rs.getLong(idx++);
			if (rs.wasNull())
			{
				dv.setDeliveryScheme(null);
			}
			else
			{
				dv.setDeliveryScheme(new DeliveryScheme(idDelivScheme));
			}
			dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
			long idWebOrderLine = rs.getLong(idx++);
			if (rs.wasNull())
			{
				dv.setWebOrderLine(null);
			}
			else
			{
				dv.setWebOrderLine(new WebOrderLine(idWebOrderLine));
			}

			// Integer division of delivered quantity by delivery days, skipped for zero days; e.g.
			// 50 over 4 gives 12.
			if (calculateAvgQty)
			{
				int delQty = rs.getInt(idx++);
				int nrDeliv = rs.getInt(idx++);
				if (nrDeliv > 0)
					dv.setAvgDeliveredQty(delQty / nrDeliv);
			}

			if (hasScrutiny())
			{
				dv.setScrutinyStatus(rs.getInt(idx++));
				dv.setPermanentCircInv(rs.getInt(idx++));

				// A setting of 0 steps over the column instead of dividing by zero.
				int weekAvgQtyPerDay = getWeekAvgQtyPerDaySystemSetting();
				if (weekAvgQtyPerDay != 0)
				{
					dv.setAverageLastXWeeks((int) Math.round((rs.getDouble(idx++) / weekAvgQtyPerDay)));
				}
				else
				{
					// The column is always selected, so skip it
					idx++;
				}
			}
			// Count sequence and stock count fields follow the optional columns.
			dv.setCountSequence(rs.getShort(idx++));
			dv.setStockCountQty(rs.getInt(idx++));
			dv.setNormStockLevel(rs.getInt(idx++));
			dv.setStockCountDate(rs.getDate(idx++));

			long idPlantDepartment = rs.getLong(idx++);
			if (rs.wasNull())
				dv.setPlantDepartment(null);
			else
				dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));

			long idOldPlantDepartment = rs.getLong(idx++);
			if (rs.wasNull())
				dv.setOldPlantDepartment(null);
			else
				dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));

			// The reason code is only set, never cleared, for a null column.
			long reasonCodeId = rs.getLong(idx++);
			if (!rs.wasNull())
				dv.setReasonCode(new ReasonCode(reasonCodeId));

			dv.setChargeStartDate(rs.getDate(idx++));
			dv.setSoilCountDate(rs.getDate(idx++));

			long productConversionCPLId = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setProductConversionCPL(new ProductConversionCPL(productConversionCPLId));
			}

			long cleanroomBatchId = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
			}

			long idBusinessUnit;
			idBusinessUnit = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setProcessingBusinessUnit(new BusinessUnit(idBusinessUnit));
			}

			// The last column, read without advancing the index.
			idBusinessUnit = rs.getLong(idx);
			if (!rs.wasNull())
			{
				dv.setInternalBusinessUnit(new BusinessUnit(idBusinessUnit));
			}

		}
		finally
		{
			// Only the result set is closed; the statement belongs to the caller.
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Builds the single-row select for obj's ID, with the average and scrutiny columns when
	 * enabled, and leaves the mapping to the three-argument loadInfo. A SQLException with code
	 * 1403 is either handed to the handler (logNoDataFoundException true) or rethrown as
	 * NoDataFoundException; any other failure goes to the handler.
	 */
	@Override
	public void loadInfo(DeliveryVariations obj, boolean logNoDataFoundException) throws ServerArchipelException
	{
		boolean calculateAvgQty = false;
		if (!getSession().isConversion())
		{
			try
			{
				calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		// Column order must match the reads in loadInfo(PreparedStatement, ...): 19 fixed columns,
		// then delivery scheme, add-to-existing flag and web order line.
		String sql = "select deliveryvariations_id, dv.product_id, dv.deliverydate, dv.origin, dv.amount, dv.finishingmethod_id" + "  , dv.fixedamount, dv.distributionpoint_id, dv.packingnote_id, dv.sizedefinition_id, dv.reference, dv.processed" + "  , dv.causenote_id, dv.updaterentqty, dv.adjustmentreason_id, dv.systemuser_id, dv.timestamp, dv.enddate, dv.soilcountsubtype, dv.deliveryscheme_id, dv.addtoexistingpn, dv.weborderline_id ";
		// The average columns come before the scrutiny ones, which is the order the reader
		// expects.
		if (calculateAvgQty)
			sql += getSqlSubSelectDelQty() + "       (select /*+index (b XSPEEDDELIVERYHISTORY)*/ count(distinct b.deliverydate) "
					+ "          from deliveryhistory b " + "         where b.distributionpoint_link_id = " + "               dv.Distributionpoint_Id " + "           and b.deliverydate >= dv.Deliverydate - 24 * 7 " + "           and b.deliverydate <= dv.Deliverydate) noDeliveries ";
		// Add extra fields when scrutiny is available
		if (hasScrutiny())
		{
			sql += " , dv.scrutinystatus, " + "       (select sum(rqa.quantity) "
					+ "          from rentalqtyadjustment rqa, productlistperdistribpoint plpd " + "         where rqa.adjustmentdate <= dv.deliverydate " + "           and rqa.origin <> 2 " + "           and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " + "           and plpd.distributionpoint_id = dv.distributionpoint_id " + "           and plpd.product_id = dv.product_id " + "           and plpd.sizedefinition_id =dv.sizedefinition_id " + "           and plpd.finishingmethod_id=dv.finishingmethod_id), " + "        (SELECT /*+ index( PN XSPEEDPACKINGNOTE)*/ SUM(PNL.DELIVEREDAMOUNT) "
					+ "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " + "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " + "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " + "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " + "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " + "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " + "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " + "            AND PN.STATUS_ID = ? " + "           and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) " // PN between deliverydate of current week - averagesystemsetting and deliverydate of current week
					+ "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) " + "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
		}

		// Trailing columns: count sequence, the stock count fields, both plant departments, reason
		// code, the two dates, conversion, cleanroom batch and the two BUs. The ID placeholder
		// comes last.
		sql += ", (select /*+index (PLPD XAK2PRODUCTLISTPERDISTRIBPOINT)*/ PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD" + "     where PLPD.PRODUCT_ID = DV.PRODUCT_ID" + "     AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID" + "     AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " + "     AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID " + ")" + ",  dv.stockCountQty, dv.normStockLevel, dv.stockCountDate, dv.plantdepartment_id, dv.oldplantdepartment_id, dv.reasonCode_id, dv.chargeStartDate" + ",  dv.soilCountDate, dv.productConversionCPL_id, dv.cleanroombatch_id, processbusinessunit_id, internalprocessingbu_id " + " from DELIVERYVARIATIONS dv " + " where dv.deliveryvariations_id = ? ";

		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql);
			this.loadInfo(stmt, obj, calculateAvgQty);

		}
		catch (SQLException ndfex)
		{
			// Code 1403 comes from store or from the database.
			if (ndfex.getErrorCode() == 1403)
			{ // NO_DATA_FOUND
				if (logNoDataFoundException)
				{
					ExceptionHandlerServer.handle(ndfex);
				} else
				{
					throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
				}
			} else
			{
				ExceptionHandlerServer.handle(ndfex);
			}
			return;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return;
		}
		finally
		{
			// The statement is closed here because the inner loadInfo closes only its result set.
			DbUtils.close(stmt);
		}
	}

	/**
	 * Finds the customer product list entry active today for the line's product, size and
	 * finishing method and sets the price with the same rules as setDeliveryVariationPrice. When
	 * no entry is active the price is left unchanged.
	 */
	private void loadPrice(DeliveryVariations dv) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The same date is bound twice: dateactive <= today < dateinactive.
			String sql = "select plpc.productlistpercustomer_id, plpc.chargewashesonlyforcog from deliveryvariations dv , productlistpercustomer plpc, distributionpoint dp, department dep where dv.deliveryvariations_id = ? and dv.product_id = plpc.product_id and dv.sizedefinition_id = plpc.sizedefinition_id and dv.finishingmethod_id = plpc.finishingmethod_id and plpc.dateactive <= ? and ? < plpc.dateinactive and dv.distributionpoint_id = dp.distributionpoint_id and dp.department_id = dep.department_id and dep.customer_id = plpc.customer_id";
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, dv.getID());
			Date today = java.sql.Date.valueOf(LocalDate.now());
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			rs = stmt.executeQuery();
			// Only the first matching entry is used.
			if (rs.next())
			{
				int idx = 1;
				long plpcID = rs.getLong(idx++);
				int chargeWashes = rs.getInt(idx++);
				ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);

				// Example: prices (-1, 3.0) with flag 1 give 3.0; with both prices set the price
				// becomes -1.0.
				if ((((Double) prices.get(0)).doubleValue() == -1.0) && (((Double) prices.get(1)).doubleValue() == -1.0))
				{
					dv.setPrice(null);
				}
				else
				{
					if (chargeWashes == 1)
					{
						if ((((Double) prices.get(0)).doubleValue() != -1.0) && (((Double) prices.get(1)).doubleValue() != -1.0))
						{
							dv.setPrice(-1.0);
						}
						else
						{
							if (((Double) prices.get(0)).doubleValue() != -1.0)
							{
								dv.setPrice((Double) prices.get(0));
							}
							else
							{
								dv.setPrice((Double) prices.get(1));
							}
						}
					}
					else
					{
						if (chargeWashes == 3)
						{
							dv.setPrice((Double) prices.get(0));
						}
						else
						{
							dv.setPrice((Double) prices.get(1));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Draws the next table ID, binds it first and stores it on obj before binding the 36 columns;
	 * the returned ID is the key of the new row.
	 */
	@Override
	public long create(PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception
	{
		DeliveryVariations dv = obj;

		long id = getTableNextID(Transaction.getConnection(), "DELIVERYVARIATIONS");
		int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);
		// Binding continues at 2, after the ID; the create form appends the creation user and
		// timestamp.
		bindVariablesForDVCreateOrStore(stmt, dv, idx);
		stmt.execute();
		return id;
	}

	/**
	 * True when the scrutiny check applies: the customer's SCRUTINYEXCLUDECHECKDV is 0 and, for a
	 * positive reason code ID, that code's EXCLUDESCRUTINYCHECK is "N". A missing customer or
	 * reason code row keeps the current result; any failure gives false.
	 */
	private boolean checkForScrutiny(long distributionPointID, long reasonCodeID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = true;
		try
		{
			String sqlStatement = "SELECT C.SCRUTINYEXCLUDECHECKDV " + "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C " + " WHERE DT.DEPARTMENT_ID = DP.DEPARTMENT_ID " + "   AND DT.CUSTOMER_ID = C.CUSTOMER_ID " + "   AND DP.DISTRIBUTIONPOINT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Example: a customer flag of 1 gives false, and the reason code query is then
				// skipped.
				result = rs.getInt(1) == 0;
			}

			if (result && reasonCodeID > 0)
			{
				// The first statement is closed before the second is prepared into the same
				// variables.
				DbUtils.close(rs, stmt);
				sqlStatement = "SELECT RC.EXCLUDESCRUTINYCHECK " + "  FROM REASONCODE RC " + " WHERE RC.REASONCODE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, reasonCodeID);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					result = "N".equals(rs.getString(1));
				}
			}
			return result;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when the department has at least one INTERNETORDER with status 3 on the date, through
	 * any of its distribution points; failures give false.
	 */
	public boolean isStockCountFoundFoundForDepartment(long departmentID, java.sql.Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String additionalWhere = "";
		try
		{
			String sqlStatement = "select " + "COUNT(1) " + "from INTERNETORDER, DISTRIBUTIONPOINT " + "where INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " + "and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? " + "and INTERNETORDER.ORDERDATE = ? " + "and INTERNETORDER.STATUS = 3";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getLong(1) > 0;
			}
			return false;

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the IDs, as Long, of lines in the delivery and creation date ranges, locked for
	 * update and filtered by state, sign, fixed flag, number ranges and chosen origins. status 1
	 * means unprocessed, 2 processed, other values both; quantity 1 positive, 2 negative; type 1
	 * fixed, 2 not fixed; -1 disables a number bound.
	 */
	public ArrayList getCleanUpCollection(java.sql.Date fromDeliveryDate, java.sql.Date toDeliveryDate, java.sql.Date fromCreationDate, java.sql.Date toCreationDate,
			long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6,
			boolean origin7, boolean origin8, boolean origin9, boolean origin10, boolean origin14, boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// Optional joins limit the lines to product groups whose activity belongs to the
			// current BU, and to customers whose default BU is current or who have an activity
			// processed by it.
			String sqlStatement = "select A.DELIVERYVARIATIONS_ID, A.DISTRIBUTIONPOINT_ID, C.DEPARTMENTNUMBER " + "\n from DELIVERYVARIATIONS A, DISTRIBUTIONPOINT B, DEPARTMENT C, CUSTOMER D " + "\n"
					+ (onlyCurrentBUForDataHistory
							? ", PRODUCT P, PRODUCTGROUP PG, BUSINESSUNITACTIVITIES BUA "
									+ "\n"
							: "") + " where A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID "
					+ "\n\t\tand B.DEPARTMENT_ID = C.DEPARTMENT_ID " + "\n\t\tand C.CUSTOMER_ID = D.CUSTOMER_ID " + "\n"
					+ (onlyCurrentBUForDataHistory
							? " \tand A.PRODUCT_ID = P.PRODUCT_ID " + "\n\tand P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " + "\n\tand PG.ACTIVITY_ID = BUA.ACTIVITY_ID "
									+ "\n\tand BUA.BUSINESSUNIT_ID = ? "
							: "")
					+ (onlyCurrentBUForCustomer
							? "\t\tand (D.DEFAULTBUSINESSUNIT_ID = ? or exists " + "\n        (select CA.CUSTOMER_ID " + "\n           from CUSTOMERACTIVITIES CA "
									+ "\n          where D.CUSTOMER_ID = CA.CUSTOMER_ID " + "\n            and CA.PROCESSBUSINESSUNIT_ID = ?)) " + "\n"
							: "")
					+ "\t\tand TRUNC(A.DELIVERYDATE) >= ? " + "\n\t\tand TRUNC(A.DELIVERYDATE) <= ? " + "\n\t\tand TO_DATE(A.TIMESTAMP) >= ? "
					+ "\n\t\tand TO_DATE(A.TIMESTAMP) <= ? " + "\n";
			// TRUNC and TO_DATE drop the time part, so the date bounds include whole days.
			StringBuilder sqlWhere = new StringBuilder("");
			if (status == 1)
			{
				sqlWhere.append("\t\tand PROCESSED = 'N' ");

			}
			else if (status == 2)
			{
				sqlWhere.append(" \tand PROCESSED = 'Y' ");
			}

			if (quantity == 1)
				sqlWhere.append("\t\tand AMOUNT > 0 ");
			else if (quantity == 2)
				sqlWhere.append("\t\tand AMOUNT < 0 ");

			if (type == 1)
				sqlWhere.append("\t\tand FIXEDAMOUNT = 'Y' ");
			else if (type == 2)
				sqlWhere.append("\t\tand FIXEDAMOUNT = 'N' ");

			// The distribution point and customer number bounds are written into the SQL as
			// literals, not bound.
			if (minDistributionPointNo != -1)
				sqlWhere.append("\t\tand B.DISTRIBUTIONPOINTNUMBER >= " + minDistributionPointNo);

			if (maxDistributionPointNo != -1)
				sqlWhere.append("\t\tand B.DISTRIBUTIONPOINTNUMBER <= " + maxDistributionPointNo);

			if (minCustomerNo != -1)
				sqlWhere.append("\t\tand D.CUSTOMERNUMBER >= " + minCustomerNo);

			if (maxCustomerNo != -1)
				sqlWhere.append("\t\tand D.CUSTOMERNUMBER <= " + maxCustomerNo);

			// Chosen origins are OR-ed inside one parenthesis. Flags 1, 9, 10 and 14 mean origin 1
			// with soil count subtype 1, 2, 3 and 7. Example: origin2 with origin9 gives (ORIGIN =
			// 2 or (ORIGIN = 1 and SOILCOUNTSUBTYPE = 2)).
			if (origin1 || origin2 || origin3 || origin4 || origin5 || origin6 || origin7 || origin8 || origin9 || origin10
					|| origin14)
			{
				sqlWhere.append(" and (");
				StringBuilder additWhere = new StringBuilder("");

				if (origin1)
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 1) ");
				if (origin2)
				{
					// "or" is added only when an earlier term exists.
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 2");
				}
				if (origin3)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 3");
				}
				if (origin4)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 4");
				}
				if (origin5)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 5");
				}
				if (origin6)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 6");
				}
				if (origin7)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 7");
				}
				if (origin8)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 8");
				}
				if (origin9)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 2)");
				}
				if (origin10)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 3)");
				}
				if (origin14)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 7)");
				}
				sqlWhere.append(additWhere + ")");
			}
			sqlStatement += sqlWhere;
			// Locks the selected variation rows.
			sqlStatement += " for update of A.DELIVERYVARIATIONS_ID ";
			stmt = con.prepareStatement(sqlStatement);

			// Binds in clause order: the BU for the data history join, the BU twice for the
			// customer test, then the four dates.
			int idx = 1;
			if (onlyCurrentBUForDataHistory)
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if (onlyCurrentBUForCustomer)
			{
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			}
			stmt.setDate(idx++, fromDeliveryDate);
			stmt.setDate(idx++, toDeliveryDate);
			stmt.setDate(idx++, fromCreationDate);
			stmt.setDate(idx++, toCreationDate);
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next())
			{
				long id = rs.getLong(1);
				// The department number from column 3 is compared inclusively; bounds 10 to 20
				// keep 10 and 20 and skip 21.
				long departmentNr = rs.getLong(3);
				// the department range is filtered here rather than in the query
				if (minDepartmentCode <= departmentNr && maxDepartmentCode >= departmentNr)
					al.add(Long.valueOf(id));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Sums AMOUNT over the lines with the same distribution point, product, size, finishing
	 * method, packing note (or none) and processed flag, delivered on or before dv's date.
	 * Failures give 0.
	 */
	public int getExistenDeliveryVariationsTotalAmount(PersistentObject po) throws ServerArchipelException
	{
		DeliveryVariations dv = (DeliveryVariations) po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try
		{
			String sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP, AMOUNT  from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and "
					+ "PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and ";
			// A null packing note matches rows whose packing note is null or 0.
			if (dv.getPackingNote() == null)
				sqlStatement += "nvl(PACKINGNOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "PACKINGNOTE_ID = ? and ";
			sqlStatement += "PROCESSED = ? and DELIVERYDATE <= ? ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if (dv.getPackingNote() != null)
				stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
			stmt.setDate(idx++, dv.getDeliveryDate());
			rs = stmt.executeQuery();

			// Summed in Java over all rows; no rows give 0.
			int amount = 0;
			while (rs.next())
			{
				amount += rs.getInt(4);
			}
			return amount;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Finds the ID of the row matching dv's full key, or -1. setBusinessUnitsOnDV runs first and
	 * may set dv's BUs from customer activities or the session. Null links match null or zero
	 * columns; the reference is compared trimmed and case-insensitive.
	 */
	@Override
	public long getUnique(DeliveryVariations dv) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			// Fills both BUs when either is missing, since both are bound below.
			setBusinessUnitsOnDV(dv);

			String sqlStatement = "select DELIVERYVARIATIONS_ID\n" + "from DELIVERYVARIATIONS\n"
					+ "where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and\n";
			sqlStatement += (dv.getPackingNote() == null) ? "nvl(PACKINGNOTE_ID, 0) = 0 and\n" : "PACKINGNOTE_ID = ? and\n";
			sqlStatement += "PROCESSED = ? and DELIVERYDATE = ? and ORIGIN = ? and\n";
			sqlStatement += (dv.getCauseNote() == null) ? "nvl(CAUSENOTE_ID, 0) = 0 and\n" : "CAUSENOTE_ID = ? and\n";
			sqlStatement += (dv.getReasonCode() == null) ? "nvl(REASONCODE_ID, 0) = 0 and\n" : "REASONCODE_ID = ? and\n";
			sqlStatement += (dv.getAdjustmentReason() == null) ? "ADJUSTMENTREASON_ID is null and\n" : "ADJUSTMENTREASON_ID = ? and\n";
			sqlStatement += (dv.getWebOrderLine() == null) ? "WEBORDERLINE_ID is null and\n" : "WEBORDERLINE_ID = ? and\n";
			// A null reference matches only a null REFERENCE.
			sqlStatement += (dv.getReference() == null) ? "REFERENCE is null and\n" : "lower(trim(REFERENCE)) = lower(trim(?)) and\n";
			sqlStatement += "UPDATERENTQTY = ? and SOILCOUNTSUBTYPE = ?\n";

			// With INTERNALCALC the BUs must match exactly; without it a stored null BU also
			// matches.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC))
				sqlStatement += "and PROCESSBUSINESSUNIT_ID = ? and INTERNALPROCESSINGBU_ID = ?\n";
			else
			{
				sqlStatement += "and (PROCESSBUSINESSUNIT_ID = ? or PROCESSBUSINESSUNIT_ID is null)\n";
				sqlStatement += "and (INTERNALPROCESSINGBU_ID = ? or INTERNALPROCESSINGBU_ID is null)\n";
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if (dv.getPackingNote() != null)
				stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
			stmt.setDate(idx++, dv.getDeliveryDate());
			stmt.setInt(idx++, dv.getOrigin());
			if (dv.getCauseNote() != null)
				stmt.setLong(idx++, dv.getCauseNote().getID());
			if (dv.getReasonCode() != null)
				stmt.setLong(idx++, dv.getReasonCode().getID());
			if (dv.getAdjustmentReason() != null)
				stmt.setLong(idx++, dv.getAdjustmentReason().getID());
			if (dv.getWebOrderLine() != null)
				stmt.setLong(idx++, dv.getWebOrderLine().getID());
			if (dv.getReference() != null)
				stmt.setString(idx++, dv.getReference());
			stmt.setString(idx++, dv.isUpdateRentQty() ? "Y" : "N");
			stmt.setInt(idx++, dv.getSoilCountSubType());
			// Both BUs are dereferenced; setBusinessUnitsOnDV filled them when either was missing.
			stmt.setLong(idx++, dv.getProcessingBusinessUnit().getID());
			stmt.setLong(idx, dv.getInternalBusinessUnit().getID());
			rs = stmt.executeQuery();
			// -1 means no row matched.
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Shorthand with origin -1, which binds origin 2 and leaves the soil count subtype out of the
	 * match.
	 */
	public long getDeliveryVariationID(PersistentObject po) throws ServerArchipelException
	{
		return getDeliveryVariationID(po, -1);
	}

	/**
	 * Looks up the unprocessed line of dv's key and delivery date that is on no packing note, and
	 * copies its ID, user and timestamp into dv. The origin argument acts as a switch: -1 binds
	 * origin 2 and skips the subtype test, any other value binds dv's own origin and compares
	 * subtypes. Returns 0 when nothing matches or on failure.
	 */
	public long getDeliveryVariationID(PersistentObject po, long origin) throws ServerArchipelException
	{
		DeliveryVariations dv = (DeliveryVariations) po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0;
		try
		{
			setBusinessUnitsOnDV(dv);

			String sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP "
					+ " from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and "
					+ " FINISHINGMETHOD_ID = ? and nvl(PACKINGNOTE_ID, 0) = 0 and PROCESSED = 'N' and DELIVERYDATE = ?"
					+ " and ORIGIN = ? and " + ((dv.getCauseNote() != null) ? "CAUSENOTE_ID = ? and " : "nvl(CAUSENOTE_ID, 0) = 0 and ") + "UPDATERENTQTY = ? "
					+ " \n" + ((origin != -1) ? " and nvl(SOILCOUNTSUBTYPE, 0) = nvl(?, 0) " : " ") + ((dv.getProcessingBusinessUnit() == null)
							? " and nvl(PROCESSBUSINESSUNIT_ID, 0) = 0 " : " and PROCESSBUSINESSUNIT_ID = ? ")
					+ ((dv.getInternalBusinessUnit() == null) ? " and nvl(INTERNALPROCESSINGBU_ID, 0) = 0 "
							: " and INTERNALPROCESSINGBU_ID = ? ");

			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, dv.getDistributionPoint().getID());
			stmt.setLong(index++, dv.getProduct().getID());
			stmt.setLong(index++, dv.getSizeDefinition().getID());
			stmt.setLong(index++, dv.getFinishingMethod().getID());
			stmt.setDate(index++, dv.getDeliveryDate());
			// Example: passing origin 5 binds dv.getOrigin(), not 5.
			stmt.setInt(index++, (origin != -1) ? dv.getOrigin() : 2);
			if (dv.getCauseNote() != null)
				stmt.setLong(index++, dv.getCauseNote().getID());
			stmt.setString(index++, dv.isUpdateRentQty() ? "Y" : "N");
			if (origin != -1)
				stmt.setLong(index++, dv.getSoilCountSubType());
			if (dv.getProcessingBusinessUnit() != null)
				stmt.setLong(index++, dv.getProcessingBusinessUnit().getID());
			// The last placeholder is set without advancing index.
			if (dv.getInternalBusinessUnit() != null)
				stmt.setLong(index, dv.getInternalBusinessUnit().getID());

			rs = stmt.executeQuery();
			if (rs.next())
			{
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				id = dv.getID();
			}
			return id;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds a processed origin 2 line of dv's key and date with no packing note and no cause note.
	 * If one exists, its ID, user and timestamp are copied into dv, dv is marked processed and
	 * stored over that row.
	 */
	public void updateProcessedStockCountDeliveryVariation(PersistentObject po) throws ServerArchipelException
	{
		DeliveryVariations dv = (DeliveryVariations) po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP "
					+ " from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and "
					+ " FINISHINGMETHOD_ID = ? and nvl(PACKINGNOTE_ID, 0) = 0 and PROCESSED = 'Y' and DELIVERYDATE = ?"
					+ " and ORIGIN = 2 and nvl(CAUSENOTE_ID, 0) = 0 and UPDATERENTQTY = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, dv.getDistributionPoint().getID());
			stmt.setLong(2, dv.getProduct().getID());
			stmt.setLong(3, dv.getSizeDefinition().getID());
			stmt.setLong(4, dv.getFinishingMethod().getID());
			stmt.setDate(5, dv.getDeliveryDate());
			stmt.setString(6, dv.isUpdateRentQty() ? "Y" : "N");

			rs = stmt.executeQuery();
			// Only the first matching row is used.
			if (rs.next())
			{
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				dv.setProcessed(true);
				store(dv);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * Takes the unprocessed origin 2 line of dv's key and date, passes a processed copy of it
     * (dvu) to updateProcessedStockCountDeliveryVariation, and then stores dv under the ID that
     * getDeliveryVariationID returns for dv, keeping dv's amount.
     */
    public void updateNotProcessedStockCountDeliveryVariation(PersistentObject po) throws ServerArchipelException {

        DeliveryVariations dv = (DeliveryVariations) po;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                    "select DELIVERYVARIATIONS_ID, PRODUCT_ID, DELIVERYDATE, FINISHINGMETHOD_ID, " +
                            "FIXEDAMOUNT,  DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID,  " +
                            "REFERENCE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP, UPDATERENTQTY, " +
                            "ADJUSTMENTREASON_ID, PLANTDEPARTMENT_ID, OLDPLANTDEPARTMENT_ID " +
                            "from DELIVERYVARIATIONS " +
                            "where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
                            " FINISHINGMETHOD_ID = ? and nvl(PACKINGNOTE_ID, 0) = 0 and PROCESSED = 'N' and " +
                            "DELIVERYDATE = ? and ORIGIN = 2 and nvl(CAUSENOTE_ID, 0) = 0 and UPDATERENTQTY = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setLong(2, dv.getProduct().getID());
            stmt.setLong(3, dv.getSizeDefinition().getID());
            stmt.setLong(4, dv.getFinishingMethod().getID());
            stmt.setDate(5, dv.getDeliveryDate());
            stmt.setString(6, dv.isUpdateRentQty() ? "Y" : "N");

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            if (rs.next()) {

                // dvu rebuilds the found row with packing note and cause note cleared and origin
                // 2.
                DeliveryVariations dvu = new DeliveryVariations(rs.getLong(1));
                dvu.setProduct(new Product(rs.getLong(2)));
                dvu.setPackingNote(null);
                dvu.setCauseNote(null);
                dvu.setDeliveryDate(rs.getDate(3));
                dvu.setOrigin(2);
                dvu.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                dvu.setFixedAmount(("Y".equals(rs.getString(5))));
                dvu.setDistributionPoint(new DistributionPoint(rs.getLong(6)));
                dvu.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                dvu.setReference(rs.getString(8));
                dvu.setAmount(rs.getInt(9));
                dvu.setSystemUserID(rs.getLong(10));
                dvu.setTimestamp(rs.getTimestamp(11));
                dv.setUpdateRentQty("Y".equals(rs.getString(12)));

                long id13 = rs.getLong(13);
                if(rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id13));
                }

                long idPlantDepartment = rs.getLong(14);
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                }

                long idOldPlantDepartment = rs.getLong(15);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                }

                dvu.setProcessed(true);
                updateProcessedStockCountDeliveryVariation(dvu);

                // The amount is saved before the lookup and written back after it.
                int amnt = dv.getAmount();

                // Uses the origin -1 form, which binds origin 2.
                long id = getDeliveryVariationID(dv);
                dv.setID(id);
                dv.setAmount(amnt);
                store(dv);
            }
        } catch(Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        } finally{
        	DbUtils.close(rs, stmt);
        }
    }

    /**
     * Get the list of non-processed delivery variations not part of a packing note (and, when settlement
     * is not active, those on open packing notes with a positive amount).
     *
     * @param populateShowOption 0 - All, 1 - except Inventory count, 2 - only sales, 3 - Inventory count only
     * @return list of delivery variations
     */
    public ArrayList getFutureAdjustments(long distributionPointID,
                                          long productID,
                                          long sizeDefinitionID,
                                          long finishingMethodID,
                                          int populateShowOption) throws ServerArchipelException {


        // Returns an empty list when the setting read or the query fails and the handler returns.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        String additionalWhere = "";

        ArrayList all = new ArrayList();

        try {
            // Keeps the lines of the key that update rent quantity and are not meant for an
            // existing packing note: unprocessed lines on no packing note and, when
            // SETTLEMENTACTIVE is off, positive lines on packing notes whose status code is
            // neither 30 nor 40.
            String sqlStatement =
                            "select DV.DELIVERYVARIATIONS_ID, DV.DELIVERYDATE, DV.ADJUSTMENTREASON_ID, " +
                                "DV.AMOUNT, DV.REFERENCE, DV.ORIGIN," +
                                "DV.PACKINGNOTE_ID, PN.NOTENUMBER, DV.SYSTEMUSER_ID, DV.TIMESTAMP, " +
                                "DV.CHARGESTARTDATE, RCS.SAMPLEISSUE " +
                            "FROM DELIVERYVARIATIONS DV " +
                                "LEFT OUTER JOIN REASONCODE RCS ON RCS.REASONCODE_ID = DV.REASONCODE_ID "  +
                                " left outer join (PACKINGNOTE PN" +
                                " left outer join STATUS on PN.STATUS_ID = STATUS.STATUS_ID)" +
                                " on DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" +
                                ((populateShowOption == 2) ? ", REASONCODE RC " : "") +
                            " WHERE DV.DISTRIBUTIONPOINT_ID = ? AND DV.PRODUCT_ID = ? AND DV.SIZEDEFINITION_ID = ? AND " +
                                "DV.FINISHINGMETHOD_ID = ? AND DV.UPDATERENTQTY = 'Y' AND DV.ADDTOEXISTINGPN = 'N' AND " +
                                        "((nvl(DV.PACKINGNOTE_ID, 0) = 0 AND DV.PROCESSED = 'N') ";

            // A failed setting read lands in the catch and leaves the list empty.
            if (!systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE")){
                sqlStatement += " OR (DV.PACKINGNOTE_ID IS NOT NULL AND STATUS.CODE <> '30' AND STATUS.CODE <> '40' AND DV.AMOUNT > 0)";
            }

            sqlStatement +=  ")";

            // 1 leaves out adjustment reasons with INVENTORYTRIGGER 3, 3 keeps only those, and 2
            // keeps lines without an end date whose adjustment reason is not a sample issue; 0 and
            // other values add no filter.
            switch (populateShowOption){
                case 1:
                    sqlStatement += " AND NOT EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3)";
                    break;
                case 2:
                    sqlStatement += " AND DV.ENDDATE IS NULL AND DV.ADJUSTMENTREASON_ID = RC.REASONCODE_ID AND RC.SAMPLEISSUE = 'N' ";
                    break;
                case 3:
                    sqlStatement += " AND EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3) ";
                    break;
            }

            sqlStatement += " ORDER BY DV.DELIVERYDATE";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);

            rs = stmt.executeQuery();

            while(rs.next()){

                DeliveryVariations dv = new DeliveryVariations(rs.getLong(1));
                dv.setDeliveryDate(rs.getDate(2));
                // An adjustment reason is always created; a null column gives ID 0 before
                // genericLoadInfo runs.
                dv.setAdjustmentReason(new ReasonCode(rs.getLong(3)));
                dv.setAmount(rs.getInt(4));
                dv.setReference(rs.getString(5));
                dv.setOrigin(rs.getInt(6));

                long id6 = rs.getLong(7);
                if(rs.wasNull()) {
                    dv.setPackingNote(null);
                }
                else {
                    dv.setPackingNote(new PackingNote(id6));
                    dv.getPackingNote().setNoteNumber(rs.getLong(8));
                }

                dv.setSystemUserID(rs.getLong(9));
                dv.setTimestamp(rs.getTimestamp(10));
                dv.setChargeStartDate(rs.getDate(11));
                genericLoadInfo(dv.getAdjustmentReason());

                // SAMPLEISSUE from the left-joined reason code; the new empty ReasonCode only
                // carries that flag.
                String sampleItem = rs.getString(12);
                if(!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode());
                    dv.getReasonCode().setSampleIssue("Y".equals(sampleItem));
                }

                all.add(dv);

            }

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;

    }



    /**
     * This is used for complete settlement using stock count - returns the first delivery variation
     * found meeting these criteria. If nothing found then it returns an empty arraylist,
     * otherwise, an arraylist with two objects. First one is the delivery variations id (Long)
     * and second the amount (Integer)
     *
     */
    public ArrayList getDeliveryVariationsQtyForCompleteSettlement(long dipID,
                                                                   long productID,
                                                                   long sizeID,
                                                                   long finishingID,
                                                                   Date deliveryDate,
                                                                   int origin,
                                                                   boolean updRentQty) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int qty = 0;
        long id = 0;

        ArrayList al = new ArrayList(2);

        try{

            // All key columns must match exactly, and the line must be unprocessed with no packing
            // note and no cause note.
            String sqlStatement =
                    "select x.deliveryvariations_id, x.amount " +
                            " from deliveryvariations x " +
                            " where x.distributionpoint_id = ? " +
                            "   and x.product_id = ? " +
                            "   and x.sizedefinition_id = ? " +
                            "   and x.finishingmethod_id = ? " +
                            "   and x.deliverydate = ? " +
                            "   and x.origin = ? " +
                            "   and x.updaterentqty = ? " +
                            "   and x.processed = 'N' "+
                            "and nvl(x.packingnote_id, 0) = 0 "+
                            "and nvl(x.causenote_id, 0) = 0" ;

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++ , dipID);
            stmt.setLong(idx++ , productID);
            stmt.setLong(idx++ , sizeID);
            stmt.setLong(idx++ , finishingID);
            stmt.setDate(idx++ , deliveryDate);
            stmt.setInt(idx++ , origin);
            stmt.setString(idx , updRentQty ? "Y" : "N");

            rs = stmt.executeQuery();

            // An empty list means no match; when several rows match, only the first is used.
            if (!rs.next()) return al;

            al = new ArrayList(2);

            id = rs.getLong(1);
            qty = rs.getInt(2);

            // Autoboxed: a Long at index 0, an Integer at index 1.
            al.add(id);
            al.add(qty);

        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;

    }

    /**
     * Maps a property name, compared in lower case, to the column used in generated where and
     * order clauses. Some names come back qualified with "DV." and some bare; bare names only
     * resolve in queries where no joined table has the same column. Unknown names throw
     * IllegalArgumentException.
     */
    @Override
	public String getDBColumnByProperty(String property) {
		property = property.toLowerCase();

		// CriteriaTypes
		if ("distributionpoint_id".equals(property)) {
			return "DV.DISTRIBUTIONPOINT_ID";
		}
		if ("origin".equals(property)) {
			return "ORIGIN";
		}
		if ("packingnote_id".equals(property)) {
			return "PACKINGNOTE_ID";
		}
		if ("causenote_id".equals(property)) {
			return "CAUSENOTE_ID";
		}
		if ("processed".equals(property)) {
			return "PROCESSED";
		}
		if ("dv.processed".equals(property)) {
			return "DV.PROCESSED";
		}

		// SortCriteria
		if ("deliverydate".equals(property)) {
			return "DELIVERYDATE";
		}
		if ("amount".equals(property)) {
			return "AMOUNT";
		}

		// The literals are lowered before comparing, matching the lowered property.
		if (property.equals("updateRentQty".toLowerCase())) return "DV.UPDATERENTQTY";

		if (property.equals("product".toLowerCase())) return "DV.PRODUCT_ID";

		if (property.equals("finishingMethod".toLowerCase())) return "DV.FINISHINGMETHOD_ID";

		if (property.equals("sizeDefinition".toLowerCase())) return "DV.SIZEDEFINITION_ID";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

    public int getQuantityOutstandingDeliveryVariations(long customerID,
                                                     long productID,
                                                     long sizeID,
                                                     long finishingID,
                                                     Date startDate,
                                                     Date endDate,
                                                     long excludingID) throws ServerArchipelException {

        // Delegates with origin -1, which adds no origin filter.
        return getQuantityOutstandingDeliveryVariations(customerID, productID, sizeID, finishingID, startDate, endDate, excludingID, -1);

    }

    /**
     * Get the outstanding delivery variations for the given customer ID and product etc.
     *
     * @param excludingID Any delivery variations ID to be excluded. If not needed, -1.
     * @param origin origin to filter on; ignored if not positive
     * @return the summed amount of the outstanding delivery variations
     */
    public int getQuantityOutstandingDeliveryVariations(long customerID,
                                                        long productID,
                                                        long sizeID,
                                                        long finishingID,
                                                        Date startDate,
                                                        Date endDate,
                                                        long excludingID,
                                                        int origin) throws ServerArchipelException{

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            // Sums over all distribution points of the customer: unprocessed lines on no packing
            // note within the inclusive date range.
            String sqlStatement =
                    "select sum(dv.amount)  " +
                    "from deliveryvariations dv,distributionpoint b ,department c " +
                    " where dv.distributionpoint_id = b.distributionpoint_id " +
                    " and b.department_id = c.department_id " +
                    " and c.customer_id = ? " +
                    " and dv.product_id = ? " +
                    " and dv.sizedefinition_id = ? " +
                    " and dv.finishingmethod_id = ? " +
                    " and dv.deliverydate >= ? " +
                    " and dv.deliverydate <= ? " +
                    " and dv.processed = 'N' " +
                    "and nvl(dv.packingnote_id, 0) = 0 ";

            // excludingID and origin add clauses only when positive; the binds use the same tests.
            if (excludingID > 0) sqlStatement += " and dv.deliveryvariations_id <> ? ";

            if (origin > 0) sqlStatement += " and dv.origin = ? ";

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(i++ , customerID);
            stmt.setLong(i++ , productID);
            stmt.setLong(i++ , sizeID);
            stmt.setLong(i++ , finishingID);
            stmt.setDate(i++ , startDate);
            stmt.setDate(i++ , endDate);
            if (excludingID > 0) stmt.setLong(i++ , excludingID);

            if (origin > 0) stmt.setLong(i++ , origin);

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            // SUM over no rows is null, which getInt reads as 0.
            if (rs.next()) {
                return rs.getInt(1);
            }
            else{
                return 0;
            }
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return 0;
    }


    /**
     * Returns true if there are outstanding delivery variations
     */
    public boolean existsOutstandingDeliveryVariations(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            // Counts unprocessed lines of the customer whether or not they are on a packing note.
            String sqlStatement =
                    "select count(*) " +
                            "from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                            "where DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                            "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                            "and DEP.CUSTOMER_ID = ? " +
                            "and DV.PROCESSED = 'N' ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            if (rs.next()){
                return rs.getInt(1) != 0;
            }
            else{
                // When the handler returns after this exception, the method gives false.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);

        }

		return false;
    }

    /**
     * Locks one row by ID and returns its last user and timestamp; built once in the constructor.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select systemuser_id, timestamp from DELIVERYVARIATIONS where deliveryvariations_id = ? for update";
    }

    // Change the finishing method for delivery variations; returns the counts of updated and not updated rows
    public ArrayList changeFinishingMethod(long dipID,
                                           long productID,
                                           long sizeID,
                                           long sourceFinMethID,
                                           long destinationFinMethID,
                                           long sizeStarID) throws ServerArchipelException{

        // Returns [updated count, not updated count], or null when the outer catch ran.
        Connection conn = Transaction.getConnection();

        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;

        ResultSet rs = null;

        int countUpdated = 0;
        int countNotUpdated = 0;
        ArrayList result = null;

        try{

            //get the delivery variations not on a packing note
            stmt =  conn.prepareStatement(
                    "select d.deliveryvariations_id " +
                    "	from deliveryvariations d " +
                    "	where d.distributionpoint_id = ? and " +
                    "				d.product_id = ? and " +
                    ((sizeID != sizeStarID) ? "				d.sizedefinition_id = ? and " : "") +
                    "				d.finishingmethod_id = ? and " +
                    "       nvl(d.packingnote_id, 0) = 0");

           // One update per row, stamping the session user and the current time.
           stmtUpd = conn.prepareStatement(
                    "update deliveryvariations " +
                    "	set finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
                    "	where deliveryvariations_id = ?");

            // The size bind is skipped together with the size clause when sizeID equals
            // sizeStarID; in that case every size of the product moves to the destination method.
            int i = 1;
            stmt.setLong(i++, dipID);
            stmt.setLong(i++, productID);
            if (sizeID != sizeStarID) stmt.setLong(i++, sizeID);
            stmt.setLong(i++, sourceFinMethID);

            rs = stmt.executeQuery();

            //to each delivery variations do the upd
            while(rs.next()){

            	// Each row is updated on its own. Error code 1 counts the row as not updated and
            	// the loop continues; any other error closes the statements and is rethrown to the
            	// outer catch.
            	try {

            		stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                    stmtUpd.setLong(4, rs.getLong(1));

                    stmtUpd.executeUpdate();
                    countUpdated++;

                }catch (Exception ex) {

                    // error code 1: unique constraint violated, the row is counted as not updated
                    if (ex instanceof java.sql.SQLException && ((SQLException)ex).getErrorCode() == 1) {
                        countNotUpdated++;
                    }else{
                        DbUtils.close(rs, stmt);
                        if(stmtUpd != null) stmtUpd.close();
                        throw ex;
                    }

                }
            }

            // Counts are autoboxed as Integer.
            result = new ArrayList(2);
            result.add(countUpdated); result.add(countNotUpdated);

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }

		return result;
    }

    /**
     * Number of distinct delivery dates in DELIVERYHISTORY for the distribution point in the 168
     * days (24 × 7) up to the delivery date, inclusive; failures give 0.
     */
    public int getNumberOfDeliveries(DeliveryVariations dv) throws ServerArchipelException{

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            //to determine the number of distinct delivery days for the given dip in the period up to the delivery date
            String sqlStatement =
                    "select count(distinct a.deliverydate) from deliveryhistory a " +
                            "where a.distributionpoint_link_id = ? " +
                            "and a.deliverydate >= ? - 24*7 and a.deliverydate <= ?";

            // The delivery date is bound twice: as the base of the lower bound and as the upper
            // bound.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            if (rs.next()){
                return rs.getInt(1);
            }

        } catch (Exception ex){
        	ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);

        }

        return 0;
    }

    /**
     * Sum of AMOUNTDELIVERED for the same 168-day window and the line's product, size and
     * finishing method; no rows give 0.
     */
    public int getDeliveredQty(DeliveryVariations dv) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                    "select sum(a.amountdelivered) from deliveryhistory a " +
                            "where a.distributionpoint_link_id = ? " +
                            "and a.deliverydate >= ? - 24*7 and a.deliverydate <= ? " +
                            "and a.product_link_id = ? " +
                            "and a.sizedefinition_link_id = ? and a.finishingmethod_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());
            stmt.setLong(4, dv.getProduct().getID());
            stmt.setLong(5, dv.getSizeDefinition().getID());
            stmt.setLong(6, dv.getFinishingMethod().getID());

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong


            if (rs.next()){
                return rs.getInt(1);
            }

        } catch (Exception ex){
        	ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);

        }

        return 0;

    }

	/**
	 * Completes a loaded line: product, product-specific size (then completed as a
	 * SizeDefinition), finishing method, cause note, price when DVSHOWPRICEINFO is on, both reason
	 * codes and both BUs with display data. Product, size and finishing method must already be
	 * set.
	 */
	@Override
	public void loadDetails(DeliveryVariations obj) throws ServerArchipelException {
		DeliveryVariations dv = obj;
		genericLoadInfo(dv.getProduct());
		dv.setSizeDefinition(pdProductSize.getProductSize(dv.getProduct().getID(), dv.getSizeDefinition().getID()));
		genericLoadInfo(dv.getSizeDefinition(), SizeDefinition.class);
		genericLoadInfo(dv.getFinishingMethod());
		if (dv.getCauseNote() != null) {
			genericLoadInfo(dv.getCauseNote());
		}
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
		if (dv.getProcessingBusinessUnit() != null) {
			dv.setProcessingBusinessUnit(fillBusinessUnitInfo(dv.getProcessingBusinessUnit().getID()));
		}
		if (dv.getInternalBusinessUnit() != null) {
			dv.setInternalBusinessUnit(fillBusinessUnitInfo(dv.getInternalBusinessUnit().getID()));
		}
	}

	/**
	 * Selects and locks the unprocessed lines with no packing note for one distribution point,
	 * product, size and finishing method. It keeps either soil counts (origin 1) or scan origins,
	 * by cleanroom batch or by delivery date. Called from the scans-and-counts dialog, it also
	 * limits by plant department or plant and by customer activities processed by the given BUs.
	 */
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
			// Plant IDs are only needed for the dialog filters; -1 otherwise.
			long internalPlantId = -1;
			long processingPlantID = -1;
			if (calledFromScansAndCountsDialog) {
				processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
				internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId)
						: -1;
			}

			// The column order must match loadDeliveryVariationInfo exactly.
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
			// Soil counts alone skip the origin and stock filters below.
			if (onlySoilCounts) {
				sqlStatement += "      and A.ORIGIN = 1 \n";
			} else {
				// Origins 5 and 7 for the dialog or when not showing everything, otherwise origins
				// 2 to 8.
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
			// Product, size and finishing method are always bound right after the distribution
			// point.
			sqlStatement += "      and A.PRODUCT_ID = ? \n" + //
					"      and A.SIZEDEFINITION_ID = ? \n" + //
					"      and A.FINISHINGMETHOD_ID = ? \n";
			// With a batch the delivery date is not compared; with a batch customer the line must
			// also be in that customer's count content.
			if (cleanroomBatchID > 0) {
				sqlStatement += "      and A.CLEANROOMBATCH_ID = ? \n";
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
					// With INTERNALCALC the plant department must equal the internal one, or
					// belong to the internal plant; here lines without a plant department are not
					// kept.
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
					// Without INTERNALCALC, lines without a plant department are also kept.
					if (processingPlantDepartmentID > 0) {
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
				// The internal BU must match as well when INTERNALCALC is on.
				if (hasInternalCalc) {
					sqlStatement += " and CA.INTERNALPROCESSINGBU_ID = ? \n";
				}
				sqlStatement += " ) \n";
			}
			// Locks every selected row.
			sqlStatement += " for update";

			// Binds follow the clause order: point, product, size, finishing, then batch (and
			// batch customer) or date, then plant department or plant, then the BUs.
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
				// Each row is mapped by loadDeliveryVariationInfo, whose column order matches this
				// select.
				listDeliveryVariations.add(loadDeliveryVariationInfo(rs));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return listDeliveryVariations;
	}

	/**
	 * Maps one row of the getDeliveryVariationsInfo select in its exact column order; every
	 * nullable ID becomes null or a new object holding only the ID.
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
		dv.setProcessed("Y".equals(rs.getString(idx++)));
		dv.setDeliveryDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			dv.setCauseNote(null);
		} else {
			dv.setCauseNote(new PackingNote(id));
		}
		dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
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
		// Rows of the four-part key are stamped with the session user ID and the current time.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Origins listed here are left untouched.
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
		// Stamps with the system user profile ID of the session.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Allocation method 1 gives (4, 5, 8); any other value gives (2, 4, 5, 8).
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
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// The web order ID is bound twice: once for its distribution points and once for the
			// matching product lines.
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
		// Returns the first row matching every given key field (the null or zero form when an ID
		// is not positive), excluding dvID when positive, completed by loadInfo; null when none. A
		// soilCountSubtype below 0 leaves the subtype out of the match, and the reference is
		// compared exactly.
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
			// Subtype 0 is still compared; only negative values skip it.
			if (soilCountSubtype >= 0) {
				// Nieuw subtype speciaal voor Voorraad Telling!
				sqlStatement += " and dv.soilcountsubtype = ? ";
			}
			// A null reference matches only a null REFERENCE.
			if (reference != null) {
				sqlStatement += " and dv.reference = ?";
			} else {
				sqlStatement += " and dv.reference is null ";
			}
			if (webOrderLineID > 0) {
				sqlStatement += " and dv.weborderline_id = ? ";
			} else {
				sqlStatement += " and nvl(dv.weborderline_id, 0) = 0 ";
			}
			// Excluding dvID lets a caller look for another row with the same key.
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
			// Bind order mirrors the order in which the clauses were appended.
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
			// Only the first match is loaded.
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

    // for WebService: get DeliveryVariations
    public DeliveryVariations getDeliveryVariationsForWS(long dipID, long productID,
                                                         long sizeID, long finishingID,
                                                         java.sql.Date deliveryDate, String transactionType)
                                                                throws ServerArchipelException {

        // Finds an origin 6 line of the key and date. For "New" the first ID is returned unloaded.
        // For "Update" or "Remove" on a processed line, an unprocessed line of the same key and
        // date is preferred when one exists.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        DeliveryVariations dv = null;

        try {
            String sqlStatement = " select dv.deliveryvariations_id, dv.processed  \n" +
                                           "  from deliveryvariations dv \n" +
                                           "  where dv.distributionpoint_id = ? \n" +
                                           "       and dv.product_id = ? \n" +
                                           "       and dv.sizedefinition_id = ? \n" +
                                           "       and dv.finishingmethod_id = ? \n" +
                                           "       and dv.deliverydate = ? \n" +
                                           "       and dv.origin = ? \n ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, dipID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingID);
            stmt.setDate(idx++, deliveryDate);

            // Origin 6 is fixed for this lookup.
            stmt.setInt(idx++, 6);

            rs = stmt.executeQuery();

            if (rs.next()) {
                dv = new DeliveryVariations(rs.getLong(1));

                // transactionType must not be null; equals is called on it.
                if (transactionType.equals("New")) {
                    // special case for adding new (find first DV)
                    return dv;
                }

                loadInfo(dv);
            }

            // Anything other than a processed line under Update or Remove returns what was found,
            // possibly null.
            if (dv == null || !dv.isProcessed() ||
                             !(transactionType.equals("Update") || transactionType.equals("Remove"))) {
                return dv;
            }

            // check if there is also an unprocessed DV for the same date
            sqlStatement = sqlStatement + " and processed = ? ";

            stmt.close();
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setLong(idx++, dipID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingID);
            stmt.setDate(idx++, deliveryDate);

            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "N");

            DbUtils.close(rs);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // there is an unprocessed DV for the same date: it is the one to update or remove
                dv = new DeliveryVariations(rs.getLong(1));
                loadInfo(dv);

                return dv;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close(rs, stmt);
        }

        return dv;
    }

    public int getAmountForAddToDelNote(long distributionPointID, java.sql.Date deliverydate, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // A non-zero fixed-amount line wins and its amount is returned as is; otherwise the result
        // is the sum of all unprocessed lines on no packing note up to the date. Example: a fixed
        // 5 among +2 and -1 gives 5; without a fixed line, +2 and -1 give 1.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int amount = 0;

        try {
            String sqlStatement = "select a.amount from deliveryvariations a " +
                                          " where a.distributionpoint_id = ? and nvl(a.packingnote_id, 0) = 0 and a.deliverydate <= ? and a.product_id = ? " +
                                          "and a.sizedefinition_id = ? and a.finishingmethod_id = ? and a.processed = 'N' and a.fixedamount = 'Y' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            stmt.setDate(2, deliverydate);
            stmt.setLong(3, productID);
            stmt.setLong(4, sizeDefinitionID);
            stmt.setLong(5, finishingMethodID);

            rs = stmt.executeQuery();
            // A fixed line with amount 0 falls through to the sum.
            if (rs.next()) {
                amount = rs.getInt(1);
                if (amount != 0) {
                    return amount;
                }
            }

            // The second query includes fixed and non-fixed lines alike.
            sqlStatement = "select sum(a.amount) from deliveryvariations a " +
                                   " where a.distributionpoint_id = ? and nvl(a.packingnote_id, 0) = 0 and a.deliverydate <= ? and a.product_id = ? " +
                                   "and a.sizedefinition_id = ? and a.finishingmethod_id = ? and a.processed = 'N' ";
            stmt.close();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            stmt.setDate(2, deliverydate);
            stmt.setLong(3, productID);
            stmt.setLong(4, sizeDefinitionID);
            stmt.setLong(5, finishingMethodID);

            DbUtils.close(rs);
            rs = stmt.executeQuery();
            if (rs.next()) {
                amount = rs.getInt(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
        	try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
        }

        return amount;
    }

    /**
     * Sums unprocessed lines on no packing note up to the date for origins 1 to 8 except 7,
     * leaving out negative lines that update rental quantity. It optionally filters by product,
     * and by customer, else department, else the customers of a route; the first of these that is
     * not -1 wins.
     */
    public int getAllDeliveryVariationsProductSum(java.sql.Date deliverydate, long customer_id,
            long department_id, long route_id, long product_id)
        throws ServerArchipelException {

        String sqlSelect = "select sum(DV.Amount) ";
        String fromSql = "from deliveryvariations DV, DISTRIBUTIONPOINT ";
        String sqlWhere = "where DV.Origin  between 1 and 8 and DV.Processed = 'N' and DV.Origin != 7 " +
        		"and nvl(DV.PackingNote_ID, 0) = 0 and DV.DeliveryDate <= ? " +
        		"and not ( DV.Amount < 0 AND DV.UpdateRentQty='Y' ) " +
        		"and DV.Distributionpoint_Id = DISTRIBUTIONPOINT.distributionpoint_id ";

        if (product_id > 0) {
            sqlWhere = sqlWhere + "and DV.Product_Id = ? ";
        }

        // The binds use the same if/else chain so the index stays aligned.
        if (customer_id != -1) {
            fromSql = fromSql + ",DEPARTMENT ";
            sqlWhere = sqlWhere + "and  DISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id  and  DEPARTMENT.customer_id = ? ";
        }else if (department_id != -1) {
	    	sqlWhere = sqlWhere + "and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? ";
        }else if (route_id != -1) {
        	fromSql = fromSql + ", DEPARTMENT ";
        	sqlWhere = sqlWhere + " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
	    	 				" AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ? ) ";
        }

        sqlSelect = sqlSelect + fromSql + sqlWhere;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int amount = 0;

        try {
            stmt = con.prepareStatement(sqlSelect);
            int index = 1;
            stmt.setDate(index++, deliverydate);

            if (product_id > 0) {
                stmt.setLong(index++, product_id);
            }

            if (customer_id != -1) {
                stmt.setLong(index++, customer_id);
            } else if (department_id != -1) {
            	stmt.setLong(index++, department_id);
            } else if (route_id != -1) {
            	stmt.setLong(index++, route_id);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                amount = rs.getInt(1);
                // The early return and the fall-through both give the same value.
                if (amount != 0) {
                    return amount;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
        	try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
        }

        return amount;
    }

    /**
     * @return DeliveryScan items built from the open delivery variations that have no matching delivery scan yet
     * @throws ServerArchipelException
     */
    public List<DeliveryScan> getAllDeliveryVariationScansForOutscanSort(java.sql.Date deliverydate,
                                                                         long customerID, long departmentID,
                                                                         boolean calledFromScansAndCountsDialog,
                                                                         long processingBusinessUnitId,
                                                                         long processingPlantDepartmentId,
                                                                         long internalBusinessUnitId,
                                                                         long internalPlantDepartmentId,
                                                                         boolean fromOSB)
                                                                                throws ServerArchipelException {

        // Decides both the plant department filters and the extra internal BU binds.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

        long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitId);
        long internalPlantId = (hasInternalCalc) ?
                              pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId) : -1;

        // Builds one DeliveryScan per open scan-origin (2 to 8) line up to the date, leaving out
        // negative rent lines. Filters are plant department or plant, BU activities, customer and
        // department, and no unlinked delivery scan of a unique item with the same product, size
        // and finishing for that point and BU may exist.
        String sqlStatement =
        " select d1.customer_id, a1.distributionpoint_id, a1.deliverydate, b1.deliverypoint_id, a1.product_id, \n" +
        "        a1.sizedefinition_id, a1.finishingmethod_id, dpy.code, p1.packingsequence, b1.distributionpointnumber, \n" +
        "        b1.remarkondeliverynote, b1.remarkonpackingnote, c1.departmentnumber, d1.customernumber, r1.inventorytrigger, a1.deliveryvariations_id \n" +
        " from deliveryvariations a1 left outer join reasoncode r1 on r1.reasoncode_id = a1.adjustmentreason_id \n" +
        "      , distributionpoint b1, department c1, customer d1, product p1 \n" +
        "      , deliverypoint dpy \n" +
        " where (a1.origin between 2 and 8) \n" +
        "       and nvl(a1.packingnote_id, 0) = 0 \n" +
        "       and a1.Processed = 'N' \n" +
        "       and a1.deliverydate <= ? \n" +
        "       and not ( a1.Amount < 0 AND a1.UpdateRentQty = 'Y') \n" +
        "       and a1.distributionpoint_id = b1.distributionpoint_id \n" +
        "       and dpy.deliverypoint_id = b1.deliverypoint_id \n" +
        "       and b1.department_id = c1.department_id \n" +
        "       and c1.customer_id = d1.customer_id \n" +
        "       and a1.product_id = p1.product_id \n";

        // With a plant department ID the line must be on it; otherwise, for dialog calls, its
        // plant department must belong to the plant.
        if (hasInternalCalc) {
            if (internalPlantDepartmentId > 0) { sqlStatement += "                            and a1.plantdepartment_id = ? \n"; }
            else if (calledFromScansAndCountsDialog) {
                sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
            }
        }
        else { // no internalCalc
            if (processingPlantDepartmentId > 0) { sqlStatement += "                            and a1.plantdepartment_id = ? \n"; }
            else if (calledFromScansAndCountsDialog) {
                sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
            }
        }

        // only products whose activity is processed by the given business unit for the customer
        if (calledFromScansAndCountsDialog || fromOSB) {
	        // Lines are kept only when the customer has an activity for the product group
	        // processed by the given BU.
	        sqlStatement += " \n      and EXISTS (SELECT 1 \n" +
	                        "                  FROM customeractivities ca, productgroup pg \n" +
	                        "                  WHERE ca.customer_id = d1.customer_id \n" +
	                        "                        AND ca.activity_id = pg.activity_id \n" +
	                        "                        AND pg.productgroup_id = p1.productgroup_id \n" +
	                        "                        AND ca.processbusinessunit_id = ?";

	        if (hasInternalCalc) {
	            // The internal-calc filter text is followed by two binds of
	            // internalBusinessUnitId, so it holds two placeholders.
	            sqlStatement += " AND " + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
	        }
	        sqlStatement += "                 ) \n";
        }

        if (customerID > 0) {
        	sqlStatement += "       and d1.customer_id = ? \n";
        }
        if (departmentID > 0) {
        	sqlStatement += "       and c1.department_id = ? \n";
        }

        sqlStatement +=
        "       AND NOT EXISTS (select 1 from deliveryscan ds, uniqueitem ui where \n" +
        "                       ds.distributionpoint_link_id = a1.distributionpoint_id \n" +
        "                       and nvl(ds.packingnote_id, 0) = 0 \n";

         // The delivery scan plant department test uses the processing plant department, also with
         // INTERNALCALC.
         if (processingPlantDepartmentId > 0) { sqlStatement += "                       and ds.plantdepartment_id = ? \n"; }
         else if (calledFromScansAndCountsDialog) {
             sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
         }

	    // The scan must belong to the processing BU.
	    sqlStatement += "and ds.businessunit_id = ?\n";

	    if ( (calledFromScansAndCountsDialog || fromOSB) && hasInternalCalc) {
	        sqlStatement += " and ds.internalprocessingbu_id = ? \n";
	    }

	    // The scan's unique item must be of the same product, size and finishing method as the
	    // line.
	    sqlStatement += "                       and ds.uniqueitem_link_id = ui.uniqueitem_id \n" +
	        "                       and ui.product_id = a1.product_id \n" +
	        "                       and ui.sizedefinition_id = a1.sizedefinition_id \n" +
	        "                       and ui.finishingmethod_id = a1.finishingmethod_id) \n";

        List<DeliveryScan> dsList = null;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sqlStatement);
            // Bind order repeats the clause order; each branch bound here must be the one taken
            // when building the SQL.
            int index = 1;
            stmt.setDate(index++, deliverydate);

            if (hasInternalCalc) {
                if (internalPlantDepartmentId > 0) { stmt.setLong(index++, internalPlantDepartmentId); }
                else if (calledFromScansAndCountsDialog) { stmt.setLong(index++, internalPlantId); }
            }
            else { // no internalCalc
                if (processingPlantDepartmentId > 0) { stmt.setLong(index++, processingPlantDepartmentId); }
                else if (calledFromScansAndCountsDialog) { stmt.setLong(index++, processingPlantID); }
            }

            if (calledFromScansAndCountsDialog || fromOSB) {
            	stmt.setLong(index++, processingBusinessUnitId);
                if (hasInternalCalc) { stmt.setLong(index++, internalBusinessUnitId);
                					   stmt.setLong(index++, internalBusinessUnitId);
                }
            }

            if (customerID > 0) { stmt.setLong(index++, customerID); }
            if (departmentID > 0) { stmt.setLong(index++, departmentID); }

            // Binds for the NOT EXISTS sub-select come last.
            if (processingPlantDepartmentId > 0) { stmt.setLong(index++, processingPlantDepartmentId); }
            else if (calledFromScansAndCountsDialog) { stmt.setLong(index++, processingPlantID); }
            stmt.setLong(index++, processingBusinessUnitId);
            if ((calledFromScansAndCountsDialog || fromOSB) && hasInternalCalc) {
            	stmt.setLong(index++, internalBusinessUnitId);
            }

            rs = stmt.executeQuery();
            // dsList stays null unless the driver reports a positive fetch size; only then are
            // rows read.
            int size = rs.getFetchSize();
            if (size > 0){
                dsList = new ArrayList<DeliveryScan>(rs.getFetchSize());
                while (rs.next()){
                    int idx = 1;
                    DeliveryScan ds = new DeliveryScan();
                    CustomerLink cl = new CustomerLink(rs.getLong(idx++));
                    ds.setUniqueItemLink(new UniqueItemLink(0));
                    ds.setCustomerLink(cl);
                    DistributionPointLink dpl = new DistributionPointLink(rs.getLong(idx++));
                    // The delivery date column becomes the scan timestamp.
                    ds.setScanTimeStamp(rs.getTimestamp(idx++));
                    long id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ds.setDeliveryPointLink(null);
                    } else {
                        ds.setDeliveryPointLink(new DeliveryPointLink(id));
                    }
                    ds.setProductLink(new ProductLink(rs.getLong(idx++)));
                    ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
                    ds.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                    final String code = rs.getString(idx++);
                    if(ds.getDeliveryPointLink() != null) {
                        ds.getDeliveryPointLink().setCode(code);
                    }
                    // The product packing sequence column is stored as the total number of pieces.
                    ds.setTotalNumberOfPieces(rs.getInt(idx++));
                    // Distribution point number, then the delivery note remark as description and
                    // the packing note remark as legacy number.
                    dpl.setDistributionPointNumber(rs.getLong(idx++));
                    dpl.setDescription(rs.getString(idx++));
                    dpl.setLegacyDistributionPointNumber(rs.getString(idx++));
                    DepartmentLink dl =  new DepartmentLink(-1);
                    dl.setDepartmentNumber(rs.getLong(idx++));
                    cl.setCustomerNumber(rs.getLong(idx++));
                    dl.setCustomerLink(cl);
                    dpl.setDepartmentLink(dl);
                    ds.setDistributionPointLink(dpl);
                    // Fixed defaults: washing charged, not from stock, not customer owned, no
                    // delivery note adjustment, no out-scan-without-delivery, origin 1.
                    ds.setChargeWashing(true);
                    ds.setFromStock(false);
                    ds.getUniqueItemLink().setCustomerOwned(false);
                    ds.setDelNotAdjustment(-1);
                    ds.setOutScanNoDelivery(0);
                    ds.setOrigin(1);
                    // Only an adjustment reason with INVENTORYTRIGGER 3 marks the scan as a loan
                    // and records the line ID; otherwise that column is stepped over.
                    final int inventoryTrigger = rs.getInt(idx++);
                    if (!rs.wasNull() && inventoryTrigger == 3) {
                        ds.setDeliveryvariationForLoan(true);
                        ds.setDeliveryVariationId(rs.getLong(idx++));
                    } else {
                        idx++;  // jump over deliveryvariations_id in select
                    }
                    // Every scan carries the processing BU passed in.
                    ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitId));
                    dsList.add(ds);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
        	try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
        }
        return dsList;
    }

	/**
	 * Sums origin 1 lines on no packing note up to the date for one distribution point, product
	 * and size that exactly match an unrelated loan of the customer on product, size, start date,
	 * quantity and expected return date.
	 */
	public int getDeliveryAmountFromUnrelatedLoan(java.sql.Date date, long product_id, long size_id, long customer_id, long distribution_Id) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// customer_id in the sub-select is unqualified and resolves to UNRELATEDLOAN.
		String sqlStatement = "select sum(dv.amount)" + " from deliveryvariations dv" + " where  dv.sizedefinition_id = ? and dv.product_id = ? and" + " dv.deliverydate <= ? and dv.origin = 1 and" + " nvl(dv.packingnote_id, 0) = 0 and dv.distributionpoint_id = ? and"
				+ " exists (" + "             select ul.unrelatedloan_id" + "             from UNRELATEDLOAN ul   " + "             where ul.product_id = dv.product_id" + "             and ul.sizedefinition_id = dv.sizedefinition_id" + "             and ul.startdate = dv.deliverydate" + "             and ul.deliveredqty = dv.amount"
				+ "             and ul.expectedreturndate = dv.enddate" + "             and customer_id = ?" + "             )";

		try {

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, size_id);
			stmt.setLong(2, product_id);
			stmt.setDate(3, date);
			stmt.setLong(4, distribution_Id);
			stmt.setLong(5, customer_id);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return 0;
	}

	/**
	 * Sums processed origin 1 lines of the given soil count subtype on one packing note for the
	 * customer, product and finishing method; size and cost center filter only when not -1.
	 */
	public int getAllDeliveryVariationsPLPCSum(int subtype, long product_id, long size_id, long customer_id, long finishing_id, long packingnote_id, long costcenter_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int amount = 0;

		// Binds follow the clause order, with size and cost center bound only when not -1.
		String sqlStatement = "select sum(DV.Amount)" + "from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " + "where DV.Origin  = 1 and  DV.Soilcountsubtype = ? " + "\nand DV.Processed = 'Y' " + "\nand DV.PRODUCT_ID = ? " + "\n" + (size_id != -1 ? "and DV.SIZEDEFINITION_ID = ? " + "\n" : "")
				+ "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " + "\nand DEP.CUSTOMER_ID = ? " + "\nand DV.FINISHINGMETHOD_ID = ? " + "\nand DV.PackingNote_ID = ? and DV.Distributionpoint_Id = DP.distributionpoint_id " + "\n" + (costcenter_id != -1 ? "and DP.COSTCENTER_ID = ? " : "");

		int index;

		try {

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setInt(index++, subtype);
			stmt.setLong(index++, product_id);
			if (size_id != -1) {
				stmt.setLong(index++, size_id);
			}
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, finishing_id);
			stmt.setLong(index++, packingnote_id);
			if (costcenter_id != -1) {
				stmt.setLong(index++, costcenter_id);
			}

			rs = stmt.executeQuery();

			if (rs.next()) {
				amount = rs.getInt(1);
				return amount;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return amount;

	}

	/**
	 * Same sum as the subtype version, but for subtypes 2 and 3 through the shared statement
	 * helper.
	 */
	public int getShortageAndRejectedDeliveryVariationsPLPCSum(long product_id, long size_id, long customer_id, long finishing_id, long packingnote_id, long costcenter_id) throws ServerArchipelException {
		int amount = 0;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC("select sum(DV.Amount)", product_id, size_id, customer_id, finishing_id, packingnote_id, costcenter_id, con);

			// These binds repeat the helper's binds with the same values in the same order.
			int index = 1;
			stmt.setLong(index++, product_id);
			if (size_id != -1) {
				stmt.setLong(index++, size_id);
			}
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, finishing_id);
			if (packingnote_id != -1) {
				stmt.setLong(index++, packingnote_id);
			}
			if (costcenter_id != -1) {
				stmt.setLong(index++, costcenter_id);
			}

			rs = stmt.executeQuery();

			if (rs.next()) {
				amount = rs.getInt(1);
				return amount;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return amount;

	}

	/**
	 * Returns a new line holding only a price and an amount, priced from the customer product list
	 * entry active today; null when no entry is active.
	 */
	public DeliveryVariations loadAdditionalInfoDeliveryVariations(long deliveryVariationsID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryVariations resultDV = null;

		// Today's date is bound twice, as active-from and inactive-after bounds.
		String sqlStatement = "    (select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CHARGEWASHESONLYFORCOG, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.AMOUNT " + "      from DELIVERYVARIATIONS DV, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP "
				+ "      where DV.PRODUCT_ID = PLPC.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND " + "             DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? AND "
				+ "             DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID " + "             and DV.DELIVERYVARIATIONS_ID = ?) ";

		try {

			stmt = con.prepareStatement(sqlStatement);
			int bindIndex = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(bindIndex++, currentDate);
			stmt.setDate(bindIndex++, currentDate);
			stmt.setLong(bindIndex++, deliveryVariationsID);
			rs = stmt.executeQuery();

			if (rs.next()) {

				resultDV = new DeliveryVariations();
				int idx = 1;
				long plpcID = rs.getLong(idx++);
				int chargeWashes = rs.getInt(idx++);
				long productID = rs.getLong(idx++);
				long sizeID = rs.getLong(idx++);
				long finMetID = rs.getLong(idx++);

				ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, productID, sizeID, finMetID, currentDate);
				if (((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1) {
					resultDV.setPrice(null);
				} else if (chargeWashes == 1) {
					// Same outcome as setDeliveryVariationPrice with the test inverted: one price
					// present gives that price, both present give -1.0.
					if (((Double) prices.get(0)).doubleValue() == -1 || ((Double) prices.get(1)).doubleValue() == -1) {
						if (((Double) prices.get(0)) != -1) {
							resultDV.setPrice((Double) prices.get(0));
						} else {
							resultDV.setPrice((Double) prices.get(1));
						}
					} else {
						resultDV.setPrice(-1.0);
					}
				} else if (chargeWashes == 3) {
					resultDV.setPrice((Double) prices.get(0));
				} else {
					resultDV.setPrice((Double) prices.get(1));
				}
				// The amount is read after the price regardless of the branch taken.
				resultDV.setAmount(rs.getInt(idx++));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return resultDV;
	}

	/**
	 * True when any processed origin 1 line with subtype 2 or 3 exists for the customer, product,
	 * finishing method and (unless -1) size, across all packing notes and cost centers.
	 */
	public boolean isShortageAndRejectedDeliveryVariationsPLPC(long product_id, long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC("select count(*)", product_id, size_id, customer_id, finishing_id, -1, -1, con);

			rs = stmt.executeQuery();

			// A count query returns one row; false only after a handled failure.
			boolean exists;
			if (rs.next()) {
				exists = rs.getInt(1) > 0;
				return exists;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return false;
	}

	/**
	 * Keys are the distinct packing note IDs as Long, values empty strings, so the map acts as a
	 * set.
	 */
	public HashMap getShortageAndRejectedPackingNotesFromDeliveryVariationsPLPC(long product_id, long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
		HashMap packingNotes = new HashMap();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC("select DISTINCT DV.PackingNote_ID", product_id, size_id, customer_id, finishing_id, -1, -1, con);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// A null packing note column is read as 0.
				packingNotes.put(rs.getLong(1), "");
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return packingNotes;
	}

	/**
	 * Builds and binds the shared select for processed origin 1 lines with soil count subtype 2 or
	 * 3. sqlPrefix is the select list, and -1 drops the size, packing note or cost center clause.
	 * The returned statement is already bound and the caller closes it.
	 */
	private PreparedStatement prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(String sqlPrefix, long productId, long sizeId, long customerId, long finishingId, long packingnoteId, long costcenterId, Connection con) throws SQLException {

		// Clause order here decides the bind order just below.
		String sqlStatement = sqlPrefix + " from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " + "where DV.Origin  = 1 and  DV.Soilcountsubtype in (2,3) " + "\nand DV.Processed = 'Y' " + "\nand DV.PRODUCT_ID = ? " + "\n"
				+ (sizeId != -1 ? "and DV.SIZEDEFINITION_ID = ? " + "\n" : "") + "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " + "\nand DEP.CUSTOMER_ID = ? " + "\nand DV.FINISHINGMETHOD_ID = ? " + "\n" + (packingnoteId != -1 ? "and DV.PackingNote_ID = ? " + "\n" : "")
				+ "and DV.Distributionpoint_Id = DP.distributionpoint_id " + "\n" + (costcenterId != -1 ? "and DP.COSTCENTER_ID = ? " : "");

		PreparedStatement stmt = con.prepareStatement(sqlStatement);

		int index = 1;
		stmt.setLong(index++, productId);
		if (sizeId != -1) {
			stmt.setLong(index++, sizeId);
		}
		stmt.setLong(index++, customerId);
		stmt.setLong(index++, finishingId);
		if (packingnoteId != -1) {
			stmt.setLong(index++, packingnoteId);
		}
		if (costcenterId != -1) {
			stmt.setLong(index++, costcenterId);
		}

		return stmt;
	}

	/**
	 * Groups the lines on the packing notes of the given lines that update rent quantity, have an
	 * end date and an adjustment reason that is not a sample issue, under the key
	 * "product*size*finishing". packingNoteLines must hold Long IDs; the IN list comes from
	 * prepareConditionsForSqlInSplitted.
	 */
	public HashMap<String, List<DeliveryVariations>> getAllForPackingNoteLine(ArrayList packingNoteLines) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap<String, List<DeliveryVariations>> deliveryVariations = new HashMap<String, List<DeliveryVariations>>();

		try {

			// Sorted by reference, delivery date and end date, so each group's list keeps that
			// order.
			String sqlStatement = "SELECT DV.DELIVERYVARIATIONS_ID, DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DP.COSTCENTER_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, " + "      DV.AMOUNT, DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE " 
			+ "FROM DELIVERYVARIATIONS DV, PACKINGNOTELINE PNL, REASONCODE RC, DISTRIBUTIONPOINT DP "
					+ "WHERE DV.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND DV.PRODUCT_ID = PNL.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID AND " + "DV.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND " + "DV.UPDATERENTQTY = ? AND " 
					+ "DV.ENDDATE IS NOT NULL AND DV.ADJUSTMENTREASON_ID IS NOT NULL AND " 
					+ "RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND " 
					+ "DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND "
					+ "RC.SAMPLEISSUE = ? AND " + "("
					+ prepareConditionsForSqlInSplitted("PNL.PACKINGNOTELINE_ID", packingNoteLines.size());

			sqlStatement += ") order by DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders 1 and 2 are the Y and N flags; the line IDs follow from 3.
			stmt.setString(1, "Y");
			stmt.setString(2, "N");
			int paramIndex = 3;
			for (Iterator iterator = packingNoteLines.iterator(); iterator.hasNext();) {
				stmt.setLong(paramIndex++, ((Long) iterator.next()).longValue());
			}

			rs = stmt.executeQuery();

			List<DeliveryVariations> deliveryVariationsList = new ArrayList<DeliveryVariations>();

			while (rs.next()) {

				int idx = 1;
				long id = rs.getLong(idx++);

				DeliveryVariations dv = new DeliveryVariations();
				dv.setID(id);
				dv.setPackingNote(new PackingNote(rs.getLong(idx++)));
				dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				dv.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
				long productID = rs.getLong(idx++);
				Product product = new Product(productID);
				dv.setProduct(product);
				long sizeID = rs.getLong(idx++);
				SizeDefinition size = new SizeDefinition(sizeID);
				dv.setSizeDefinition(size);
				long finID = rs.getLong(idx++);
				FinishingMethod fin = new FinishingMethod(finID);
				dv.setFinishingMethod(fin);
				dv.setAmount(rs.getInt(idx++));
				dv.setReference(rs.getString(idx++));
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setEndDate(rs.getDate(idx++));

				// Example: product 12, size 3, finishing 7 give the key "12*3*7".
				String key = productID + "*" + sizeID + "*" + finID;
				// A list is created for a key on first use; later rows append to it.
				if (deliveryVariations.containsKey(key)) {
					deliveryVariationsList = deliveryVariations.get(key);
				} else {
					deliveryVariationsList = new ArrayList<DeliveryVariations>();
				}

				deliveryVariationsList.add(dv);

				deliveryVariations.put(key, deliveryVariationsList);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryVariations;

	}
  
  /**
   * Loads all delivery variations matching the given selection criteria
   * @param sc selection criteria for the loading
   * @param bIntcalculateAvgQty flag, true to calculate average quantity, false to not
   * @param filterPNnull flag to keep only the lines without a packing note
   * @param filterProcessed flag to keep only the lines that are not processed
   * @return all delivery variations with their basic information
   * @throws ServerArchipelException in case of exceptions
   */
  public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull,
      boolean filterProcessed) throws ServerArchipelException{
    // Parses CIRCINVENTORY values such as "12*4*3" into three digit groups; a value holding a
    // minus sign does not match and leaves the three fields unset.
    Pattern splitFields = Pattern.compile("(\\d+)\\*(\\d+)\\*(\\d+)");
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt1 = null;
    ResultSet rs = null;
    ResultSet rs1 = null;
    
    ArrayList al = null;
    DeliveryVariations dv = null;
    Product product = null;
    ProductSize size = null;
    FinishingMethod fin = null;
    long pnid = 0, cnid = 0, languageID = getSession().getCurrentLanguage().getID();
    int i = 1, noDV = 0, bindIndex = 1;
    int deliveryQty, nrDelDates;
    long id;
    SelectionCriteria.ConditionObject co = null;
    String sqlStatement = "", sqlStatement1 = "", sqlWhere = null;
    boolean calculateAvgQty = false;
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

    boolean calcDelOnPN = false;
    boolean isCalledFromDashboard = false;
    Object calcDelOnPNValue = null, outstandingAmountValue = null;
    
    // sc must not be null: it is read here before any null check.
    co = sc.getConditionForField("isCalledFromDashboard");
    if (co != null) {
      isCalledFromDashboard = (Boolean) co.getValue();
      sc.removeCondition(sc.getConditionForField("isCalledFromDashboard"));
    }
    //gathers calculate avg quantity if is enabled
    if(!getSession().isConversion())
    { 
      try {
          calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
    }
    
    // Read once before the loop, where getCollection asks again per row.
    boolean isShowDelVarBillingMethod = false;
    try {
      isShowDelVarBillingMethod = (systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD")==1);
    } catch (Exception e) {
    	ExceptionHandlerServer.handleWithLogOnly(e,"");
    }
    
    try
    {
      // Reused per row to find the customer for the billing method.
      sqlStatement1 = "select d.CUSTOMER_ID\n" + 
          "  from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D\n" + 
          " where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\n" + 
          "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + 
          "   and DV.DELIVERYVARIATIONS_ID = ?";
      stmt1 = con.prepareStatement(sqlStatement1);
      
      // Status ID for packing note code 30, bound into the scrutiny sub-select.
      long statusPNProcessed = appServerCache.getStatusID("PN", "30", 
              getSession().getLocale());
      long workstationId = getSession().getWorkstationID();
      // Same workstation plant lookup as in getCollection; -1 means no comparison.
      co = sc.getConditionForField("coloredPlantDepartment");
      long plantIdOfWorkstationPlantDepartment = -1;
      if (co != null) {
        sc.removeCondition(co);
        if (workstationId > 0) {
          sqlStatement = "select PD.PLANT_ID\n" + "from WORKSTATION W, PLANTDEPARTMENT PD\n" +
            "where W.WORKSTATION_ID = ?\n" + " and W.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, workstationId);
          rs = stmt.executeQuery();
          if (rs.next()) {
            plantIdOfWorkstationPlantDepartment = rs.getLong(1);
            if (rs.wasNull()) {
              plantIdOfWorkstationPlantDepartment = -1;
            }
          }
          rs.close();
          stmt.close();
        }
      }
      
      // Rows are grouped on the key columns; the object gets the row count, the highest ID, the
      // summed amount and MAX values for cause note, user, timestamp, sequence numbers, web order
      // line and plant departments. Column positions must match the running index in the loop.
      sqlStatement = "select count(DV.DELIVERYVARIATIONS_ID), max(DV.DELIVERYVARIATIONS_ID), DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID," +
        " DV.DELIVERYDATE, DV.ORIGIN, SUM(DV.AMOUNT), DV.FIXEDAMOUNT, DV.REFERENCE, DV.PROCESSED, MAX(DV.CAUSENOTE_ID), DV.UPDATERENTQTY," +
        " DV.ADDTOEXISTINGPN, DV.ADJUSTMENTREASON_ID, MAX(DV.SYSTEMUSER_ID), MAX(DV.TIMESTAMP), " +
        " DV.ENDDATE, DV.SOILCOUNTSUBTYPE, DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID, " +
        " P.CODE, "+getCFsDescriptionSubSelect("DV.PRODUCT_ID","PRODUCT",String.valueOf(languageID)) + ", " +
        " SD.CODE, "+getCFsDescriptionSubSelect("DV.SIZEDEFINITION_ID","SIZEDEFINITION",String.valueOf(languageID)) + ", " +
        " FM.CODE, "+getCFsDescriptionSubSelect("DV.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID)) + ", " +
        " max(P.PACKINGSEQUENCE), max(PS.SEQUENCENUMBER), max(DV.WEBORDERLINE_ID), "+
        " (select WO.WEBORDERNUMBER"+
        "    from WEBORDER WO"+
        "   where WO.WEBORDER_ID = (select WOL.WEBORDER_ID"+
        "                             from WEBORDERLINE WOL"+
        "                            where WOL.WEBORDERLINE_ID = DV.WEBORDERLINE_ID)) " +
        " ,max(DV.PLANTDEPARTMENT_ID), PD.CODE, PD.DESCRIPTION, " +
        " max(DV.OLDPLANTDEPARTMENT_ID), OPD.CODE, OPD.DESCRIPTION, " +
        " DV.REASONCODE_ID, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID ";
    
      // Average columns come before the CalcDelOnPN column, which is also the read order.
      if(bIntcalculateAvgQty && calculateAvgQty)
        sqlStatement += getSqlSubSelectDelQty() +
                        "       (select count(distinct B.DELIVERYDATE)" +
                        "           from DELIVERYHISTORY B" +
                        "          where B.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID" +
                        "            and B.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7" +
                        "            and B.DELIVERYDATE <= DV.DELIVERYDATE) NODELIVERIES ";
      
      if (sc != null) {
        calcDelOnPN = false;
        //Check whether it's called from PN
        co =  sc.getConditionForField("CalcDelOnPN");
        
        // The packing note placeholder here is the first in the statement and is bound first.
        if (co != null)
        {
    	  calcDelOnPN = true;
          calcDelOnPNValue = co.getValue();
          sqlStatement += " , (select sum (PNL.TOBEDELIVEREDAMOUNT)  from PACKINGNOTELINE PNL where ";
          sqlStatement += " PNL.PACKINGNOTE_ID = ? and ";
          sqlStatement += " PNL.PRODUCT_ID = DV.PRODUCT_ID and "+
        		              " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID and "+
        		              " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID) ";    
          sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));
        } //Check whether it's called from PN
      } // sc null?
      
      // COUNTSEQUENCE is a literal 0 here; with fromDeliveryVariations the real value comes from
      // CIRCINVENTORY.
      sqlStatement += ", 0 COUNTSEQUENCE,  "+
                    "    (select PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG "+
                      "       from PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP "+
                      "       where DV.PRODUCT_ID = PLPC.PRODUCT_ID"+
                      "			 and DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"+
                      "			 and DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID"+
                      "			 and ? >= PLPC.DATEACTIVE and PLPC.DATEINACTIVE > ? "+
                      "       and DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID"+
                      "			 and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"+
                      "			 and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID)  , PD.PLANT_ID \r\n" + 
                      " , (select case\r\n" + 
                      "                 when PLPC.SPECIFICPUTUPTYPE = 2 or\r\n" + 
                      "                      (PLPC.SPECIFICPUTUPTYPE = 0 and P.PUTUPTYPE = 2) then\r\n" + 
                      "                  2\r\n" + 
                      "                 else\r\n" + 
                      "                  0\r\n" + 
                      "               end\r\n" + 
                      "          from DELIVERYVARIATIONS DV3\r\n" + 
                      "          join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
                      "            on DV3.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
                      "           and DV3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\r\n" + 
                      "           and DV3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" + 
                      "           and SYSDATE  >= PLPC.DATEACTIVE\r\n" + 
                      "           and PLPC.DATEINACTIVE > SYSDATE\r\n" + 
                      "          join DISTRIBUTIONPOINT DP\r\n" + 
                      "            on DV3.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
                      "          join DEPARTMENT DEP\r\n" + 
                      "            on DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" + 
                      "           and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
                      "         where DV3.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID) as SPECIFICPUTUPTYPE"; 
                    
      // The permanent circulation inventory is a literal 0 here; with fromDeliveryVariations it
      // comes from CIRCINVENTORY instead.
      if (hasScrutiny()) {
        sqlStatement += " , DV.SCRUTINYSTATUS, " +
                        " 0, " +
                        "        (select /*+ index( PN XSPEEDPACKINGNOTE)*/" +
                        "                sum(PNL.DELIVEREDAMOUNT)" +
                        "           from PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP" +
                        "          where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                        "            and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                        "            and DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                        "            and PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                        "            and PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                        "            and PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                        "            and PN.STATUS_ID = ?" +
                        "            and PN.DELIVERYDATE between " +
                        "(getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as NUMERIC), year(sysdate)) - ?)" +
                        "                                        and " +
                        "getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate))" +
                        "            and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
      }
      boolean fromDeliveryVariations = false;
      if (sc != null) {
        co =  sc.getConditionForField("fromDeliveryVariations");        
        if (co != null){
          // CIRCINVENTORY joins three numbers with "*": rental adjustments up to the delivery
          // date, the same without origin 2 when scrutiny is on (else 0), and the lowest count
          // sequence.
          sqlStatement += ", (select (coalesce(sum(R.QUANTITY), 0) "+
          " ) || '*' || "+((hasScrutiny())?" coalesce(sum ( \n" +
	                "   case when R.ORIGIN <> 2 then R.QUANTITY\n" +
	                "   			else 0\n" +
	                "   end\n" +
	                "  ), 0 ) ":"0") +
	      " || '*' || coalesce (min(PLPD.COUNTSEQUENCE), 0)\n" +
          "          from PRODUCTLISTPERDISTRIBPOINT PLPD left outer join RENTALQTYADJUSTMENT R on\n" +
          "               R.PRODUCTLISTPERDISTRIBPOINT_ID =  PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
          "           where  PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\n" +
          "           and PLPD.PRODUCT_ID = DV.PRODUCT_ID\n" + 
          "           and PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID\n" +
          "           and PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\n" +
          "           and R.ADJUSTMENTDATE <= DV.DELIVERYDATE) CIRCINVENTORY ";
          sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));
          fromDeliveryVariations = true;
        }
        else
	      sqlStatement += ", 0 || '*' || 0 || '*' " + " || (select coalesce(PLPD.COUNTSEQUENCE, 0) from PRODUCTLISTPERDISTRIBPOINT PLPD " +
          "  where PLPD.PRODUCT_ID = DV.PRODUCT_ID " +
          "    and PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
          "    and PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
          "     and PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID )"+
          " CIRCINVENTORY " ;        
      } //Check sc null?

      // Same optional packing note and processed filters as getCollection.
      sqlStatement += " from DELIVERYVARIATIONS DV  " +
          "left outer join PLANTDEPARTMENT PD on DV.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID  " +
          "Left outer join PLANTDEPARTMENT OPD on DV.OLDPLANTDEPARTMENT_ID = OPD.PLANTDEPARTMENT_ID"+
                           " , PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
                           " where "+ (filterPNnull ? " nvl(DV.PACKINGNOTE_ID, 0) = 0 and ":"") + //PN optional filter
                           (filterProcessed ? " DV.PROCESSED = 'N' and " : "") +
                             "       DV.PRODUCT_ID = P.PRODUCT_ID and DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and " +
                             "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
                             "       PS.PRODUCT_ID = P.PRODUCT_ID and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                             " ";
      
      if (sc != null) {
        // Same OutstandingAmount rule as getCollection: positive lines, or negative lines the
        // packing note's to-be-delivered amount still covers.
        co = sc.getConditionForField("OutstandingAmount");
        if (co != null) {
          outstandingAmountValue = co.getValue();
          sqlStatement += " and (DV.AMOUNT > 0 or " +
            " (DV.AMOUNT < 0 and " +
            " (select (sum(PNL.TOBEDELIVEREDAMOUNT) ) "+
                                                        "  from PACKINGNOTELINE PNL where " +
            " PNL.PACKINGNOTE_ID = ? and " +
            " PNL.PRODUCT_ID = DV.PRODUCT_ID and "+
            " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID and "+
            " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID)" +
            "+ DV.AMOUNT >= 0) ) ";
          sc.removeCondition(sc.getConditionForField("OutstandingAmount"));
        }
      }
      // co still holds the OutstandingAmount lookup, so the flag is true only if that condition
      // was present.
      boolean outstandingAmount = co != null && sc != null;
      // With INTERNALCALC and not from the dashboard, the line must belong to the current BU as
      // processing or internal BU.
      if (hasInternalCalc && !isCalledFromDashboard) {
        sqlStatement +=  " and (DV.PROCESSBUSINESSUNIT_ID = ? or DV.INTERNALPROCESSINGBU_ID = ?) ";
      }

      sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        //add where conditions
        sqlStatement = sqlStatement.concat(" and " + sqlWhere);
      }
      
      // Grouping columns include every non-aggregated column of the select list.
      sqlStatement = sqlStatement.concat(" group by DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.PACKINGNOTE_ID," +
          " DV.PROCESSED, DV.DELIVERYDATE, DV.ORIGIN, DV.UPDATERENTQTY, DV.ADDTOEXISTINGPN, DV.SOILCOUNTSUBTYPE," +
          " DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID, DV.WEBORDERLINE_ID, DV.REFERENCE, DV.REASONCODE_ID, DV.ADJUSTMENTREASON_ID," +
          " DV.ENDDATE, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID, P.CODE, PD.CODE, PD.DESCRIPTION, OPD.CODE, OPD.DESCRIPTION, " +
          " SD.CODE, FM.CODE, PD.PLANT_ID, P.PACKINGSEQUENCE" +
          ",PS.SEQUENCENUMBER, DV.FIXEDAMOUNT, DV.SCRUTINYSTATUS, P.PUTUPTYPE, DV.DELIVERYVARIATIONS_ID ");

      // Same order as getCollection: packing sequence, product code, size sequence, size code,
      // finishing code.
      sqlStatement = sqlStatement.concat(" order by P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, SD.CODE, FM.CODE");         

      stmt = con.prepareStatement(sqlStatement);
      
      // the packing note of the PN quantity sub-select comes first in the select list
      if (calcDelOnPN) {
        // A null condition value is bound as a NUMERIC null.
        if (calcDelOnPNValue == null)
          stmt.setNull(bindIndex++, Types.NUMERIC);
        else
          stmt.setObject(bindIndex++, calcDelOnPNValue);
      }
      // Today's date twice for the active customer product list entry.
      stmt.setDate(bindIndex++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setDate(bindIndex++, java.sql.Date.valueOf(LocalDate.now()));
      if (hasScrutiny()) {
        stmt.setLong(bindIndex++, statusPNProcessed);
        stmt.setLong(bindIndex++, 7L * getWeekAvgQtyPerDaySystemSetting());
      }
      
      // The OutstandingAmount packing note is bound after the scrutiny values, matching its place
      // in the WHERE clause.
      if (outstandingAmount) {
        if (outstandingAmountValue == null)
          stmt.setNull(bindIndex++, Types.NUMERIC);
        else
          stmt.setObject(bindIndex++, outstandingAmountValue);
      }
      
      if (hasInternalCalc && !isCalledFromDashboard) {
        stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
      }     
      
      if(sqlWhere != null)
        doBindVariables(bindIndex, stmt, sc);
      
      rs = stmt.executeQuery();
      // Initial capacity only; the list still grows to hold every row.
      al = new ArrayList<DeliveryVariations>(rs.getFetchSize());
      Date today = java.sql.Date.valueOf(LocalDate.now());
      while (rs.next()) {
        i = 1;
        // Count of lines in the group, then its highest ID.
        noDV = rs.getInt(i++);
        id = rs.getLong(i++);
        dv = new DeliveryVariations(id);
        // True when the group combines more than one line.
        dv.setMultipleDVLines(noDV > 1);
        pnid = rs.getLong(i++);
        if (!rs.wasNull())
          dv.setPackingNote(new PackingNote(pnid));        
        dv.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
        product = new Product(rs.getLong(i++));
        size = new ProductSize(rs.getLong(i++));
        fin = new FinishingMethod(rs.getLong(i++));
        dv.setDeliveryDate(rs.getDate(i++));
        dv.setOrigin(rs.getInt(i++));
        dv.setAmount(rs.getInt(i++));
        // The original amount starts equal to the loaded (summed) amount.
        dv.setOriginalAmount(dv.getAmount());
        dv.setFixedAmount("Y".equals(rs.getString(i++)));
        dv.setReference(rs.getString(i++));
        dv.setProcessed("Y".equals(rs.getString(i++)));
        cnid = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setCauseNote(new PackingNote(cnid));
          genericLoadInfo(dv.getCauseNote());
        }
        dv.setUpdateRentQty("Y".equals(rs.getString(i++)));
        dv.setAddToExistingPN("Y".equals(rs.getString(i++)));
        long id15 = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setAdjustmentReason(new ReasonCode(id15));
          genericLoadInfo(dv.getAdjustmentReason());
        }
        dv.setSystemUserID(rs.getLong(i++));
        dv.setTimestamp(rs.getTimestamp(i++));
        dv.setEndDate(rs.getDate(i++));
        dv.setSoilCountSubType(rs.getInt(i++));
        // BU columns come right after the soil count subtype here, before the codes.
        long processingBuID = rs.getLong(i++);
        if (!rs.wasNull())
          dv.setProcessingBusinessUnit(fillBusinessUnitInfo(processingBuID));
        long internalBuID = rs.getLong(i++);
        if (!rs.wasNull())
          dv.setInternalBusinessUnit(fillBusinessUnitInfo(internalBuID));
      
        // Code and description columns follow the two BU columns, not column 20 as in
        // getCollection.
        product.setCode(rs.getString(i++));
        product.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
        size.setCode(rs.getString(i++));
        size.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
        fin.setCode(rs.getString(i++));
        fin.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
        dv.setFinishingMethod(fin);

        product.setPackingSequence(rs.getInt(i++));
        dv.setProduct(product);
        size.setSequenceNumber(rs.getShort(i++));
        dv.setSizeDefinition(size);
        // When the web order line is null, its number column is stepped over.
        long weborderLineID = rs.getLong(i++);
        if (!rs.wasNull()) {
          long webOrderNumber = rs.getLong(i++);
          dv.setWebOrderLine(new WebOrderLine(weborderLineID));
          dv.getWebOrderLine().setWebOrder(new WebOrder(-1L));
          dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
        }
        else
          i++;
        
        // A null plant department steps over its code and description.
        long idPlantDepartment = rs.getLong(i++);
        if (rs.wasNull()) {
          i++;
          i++;
        } else {
          dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
          dv.getPlantDepartment().setCode(rs.getString(i++));
          dv.getPlantDepartment().setDescription(rs.getString(i++));
        }
        
        long idOldPlantDepartment = rs.getLong(i++);
        if (rs.wasNull()) {
          i++;
          i++;
        } else {
          dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
          dv.getOldPlantDepartment().setCode(rs.getString(i++));
          dv.getOldPlantDepartment().setDescription(rs.getString(i++));
        }
        
        long reasonCodeId = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setReasonCode(new ReasonCode(reasonCodeId));
          genericLoadInfo(dv.getReasonCode());
        }
        
        dv.setChargeStartDate(rs.getDate(i++));
        dv.setSoilCountDate(rs.getDate(i++));
        // Without a conversion line no status column exists here, unlike getCollection.
        id = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setProductConversionCPL(new ProductConversionCPL(id));
          String remark = (String) selectOneColumnGeneric("select PCCPL.REMARK " +
              "  from PRODUCTCONVERSIONCPL PCCPL " +
              " where PCCPL.PRODUCTCONVERSIONCPL_ID = " + id);
          dv.getProductConversionCPL().setRemark(remark);
        }
        // Integer division, e.g. 90 delivered over 4 dates gives 22; zero dates leave it unset.
        if (bIntcalculateAvgQty && calculateAvgQty) {
          deliveryQty = rs.getInt(i++);
          nrDelDates = rs.getInt(i++);
          if (nrDelDates > 0)
            dv.setAvgDeliveredQty(deliveryQty / nrDelDates);
        }
        
        // Net quantity is the packing note amount plus this group's amount.
        if(calcDelOnPN) {
        	dv.setDelOnPNL(rs.getInt(i++));
          dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());
        }
        
        // Reads the literal 0 count sequence; CIRCINVENTORY may replace it.
        dv.setCountSequence(rs.getShort(i++));
        
        // "<PRODUCTLISTPERCUSTOMER_ID> <CHARGEWASHESONLYFORCOG>"
        String commonField = rs.getString(i++);
        // Same pricing rules as setDeliveryVariationPrice, applied inline.
        if (commonField != null && commonField.trim().length() > 0) {
          long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
          int chargeWashes = Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1, commonField.length()).toString());
          ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, dv.getProduct().getID(),
                                                                dv.getSizeDefinition().getID(),
                                                                dv.getFinishingMethod().getID(), today);
          // Example: prices (1.8, -1) with flag 1 give 1.8; with flag 3 they give 1.8; with flag 0
          // they give -1.0.
          if (((Double) prices.get(0)).doubleValue() == -1.0 &&
              ((Double) prices.get(1)).doubleValue() == -1.0)
            dv.setPrice(null);
          else
            if (chargeWashes == 1)
              if (((Double) prices.get(0)).doubleValue() != -1.0 &&
                  ((Double) prices.get(1)).doubleValue() != -1.0)
                dv.setPrice(-1d);
              else
                if (((Double) prices.get(0)).doubleValue() != -1.0)
                  dv.setPrice((Double)prices.get(0));
                else
                  dv.setPrice((Double)prices.get(1));
            else
              if (chargeWashes == 3)
                dv.setPrice((Double)prices.get(0));
              else
                dv.setPrice((Double)prices.get(1));
        }
        // A line counts as same-plant when no plant or no workstation plant is known.
        long plantId = rs.getLong(i++);
        if (rs.wasNull() || plantIdOfWorkstationPlantDepartment < 0) {
          dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
        } else {
          dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
        }
        // Put-up type follows the plant directly in this select, before the scrutiny columns.
        dv.setProductPutupTypeBulk(rs.getInt(i++) == 2);
        if (hasScrutiny()) {
          dv.setScrutinyStatus(rs.getInt(i++));
          dv.setPermanentCircInv(rs.getInt(i++));
          // The summed delivered quantity covers 7 * setting days, so dividing by the setting
          // gives a weekly average; e.g. 70 over a setting of 2 gives 35. A zero setting skips the
          // column without reading it, so the columns after it stay aligned.
          int weekAvgQtyPerDay = getWeekAvgQtyPerDaySystemSetting();
          if (weekAvgQtyPerDay != 0)
            dv.setAverageLastXWeeks((int)Math.round(rs.getDouble(i++) / weekAvgQtyPerDay));
          else
            i++;
        }

        // CIRCINVENTORY: "<rental qty>*<permanent circ. inventory>*<count sequence>"
        if(fromDeliveryVariations)
        {
          // Example: "12*4*3" gives rqaDTO 12, permanent circulation inventory 4 and count
          // sequence 3.
          int j = i++;
          String s = rs.getString(j);
          Matcher m = splitFields.matcher(s);
          if (m.matches()) {
            dv.setRqaDTO(ABSNumberUtils.toInt(m.group(1), 0));
            dv.setPermanentCircInv(ABSNumberUtils.toInt(m.group(2), 0));
            dv.setCountSequence(Short.parseShort(m.group(3)));
          }
        }
        // Billing method costs two queries per row, as in getCollection.
        if(isShowDelVarBillingMethod)
        {
          long customerID = -1;
          stmt1.setLong(1, dv.getID());
          rs1 = stmt1.executeQuery();
          if (rs1.next()) {
            customerID = rs1.getLong(1);
          }
          if(dv.getProduct() != null &&
              dv.getSizeDefinition() != null && 
              dv.getFinishingMethod() != null && 
              dv.getDeliveryDate() != null && customerID != -1)
          {
            try {
              int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), 
              		dv.getFinishingMethod().getID(), dv.getDeliveryDate());
              dv.setBillingMethod(billingMethod);
            } catch (Exception ex) {
              ExceptionHandlerServer.handle(ex);
            }
            
            DbUtils.close(rs1);
          }
        }
        al.add(dv);
      }    
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(rs1, stmt1);
      }
    return al;
  }

	/**
	 * @return ", (select sum(A.AMOUNTDELIVERED)\r\n" +
	 * "          from DELIVERYHISTORY A\r\n" +
	 * "         where A.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID\r\n" +
	 * "           and A.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7\r\n" +
	 * "           and A.DELIVERYDATE <= DV.DELIVERYDATE\r\n" +
	 * "           and A.PRODUCT_LINK_ID = DV.PRODUCT_ID\r\n" +
	 * "           and A.SIZEDEFINITION_LINK_ID = DV.SIZEDEFINITION_ID\r\n" +
	 * "           and A.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\r\n" +
	 * "       ) DELQTY, "
	 */
	private String getSqlSubSelectDelQty() {
		// Starts and ends with a comma, so the NODELIVERIES sub-select must follow directly after
		// it.
		return ", (select sum(A.AMOUNTDELIVERED)\r\n" +
				"          from DELIVERYHISTORY A\r\n" +
				"         where A.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID\r\n" +
				"           and A.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7\r\n" +
				"           and A.DELIVERYDATE <= DV.DELIVERYDATE\r\n" +
				"           and A.PRODUCT_LINK_ID = DV.PRODUCT_ID\r\n" +
				"           and A.SIZEDEFINITION_LINK_ID = DV.SIZEDEFINITION_ID\r\n" +
				"           and A.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\r\n" +
				"       ) DELQTY, ";
	}

	/**
	 * Marks the deliveryvariations in the idArray as processed
	 * 
	 * @param idArray
	 *            delivery variation IDs to update
	 * @throws ServerArchipelException
	 */
	public void updateProcessedDVNotOnPN(ArrayList idArray)
			throws ServerArchipelException {
		// Marks the given lines processed and sets their REFERENCE to their own ID.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			// Builds ", ?" once per ID.
			StringBuilder result = new StringBuilder();

			Iterator it = idArray.iterator();

			// one placeholder per id
			while (it.hasNext()) {
				it.next();
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{", ", "?"});
			}

			// Example: three IDs give ", ?, ?, ?", which becomes "(?, ?, ?)". An empty list makes
			// substring(2) throw, and that exception goes to the handler.
			String idString = result.toString();
			//remove the first comma
			idString = "(" + idString.substring(2) + ")";

			// REFERENCE takes the row's own ID.
			String sqlStatement = " update deliveryvariations \n"
					+ "  set processed = 'Y', reference = deliveryvariations_id, systemuser_id = ?, timestamp = ? \n"
					+ "  where deliveryvariations_id in " + idString;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			int idx = 3;
			for (Object id : idArray) {
				// Each element is cast to String, so idArray must hold strings.
				stmt.setString(idx++, (String) id);
			}
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * update deliveryvariations approveScrutiny status and then if connected to
	 * the stop and routecontrol then update them
	 * 
	 * @param dp distribution point
	 * @param deliveryDate the date of delivery variation
	 * @param onlyWithReference process only with reference
	 * @param reference reference
	 * @throws ServerArchipelException if the above operation fails
	 */
	public void approveScrutiny(DistributionPoint dp, Date deliveryDate,
			boolean onlyWithReference, String reference)
			throws ServerArchipelException {
		// First collects the unprocessed lines of the point and date (optionally with the
		// reference). Then, per line, it sets status 30, finds the stops and route controls the
		// line belongs to, sets a stop to 30 when it has no more lines in status 11 or 21, and
		// sets a route control to 30 once none of its stops is in 11, 21 or 20. Each line has its
		// own try, so one failure does not stop the rest.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		PreparedStatement stmt4 = null;
		PreparedStatement stmt5 = null;
		PreparedStatement stmtAllDV = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ResultSet rsAllDV = null;

		ArrayList<DeliveryVariations> allDeliveryVariations = new ArrayList<>();
		// Only lines of exactly this date are collected.
		String sqlStatementAllDeliveryVariations = "SELECT DV.DELIVERYVARIATIONS_ID " +
				"  FROM DELIVERYVARIATIONS DV " +
				" WHERE DV.DISTRIBUTIONPOINT_ID = ? " + 
				"   AND DV.PROCESSED = 'N' AND DV.DELIVERYDATE = ? ";
		if(onlyWithReference) {
			sqlStatementAllDeliveryVariations += "   AND DV.REFERENCE = ? ";
		}
		
		try {
			stmtAllDV = con.prepareStatement(sqlStatementAllDeliveryVariations);
			stmtAllDV.setLong(1, dp.getID());
			stmtAllDV.setDate(2, deliveryDate);
			if(onlyWithReference) {
				stmtAllDV.setString(3, reference);
			}
			rsAllDV = stmtAllDV.executeQuery();
			while(rsAllDV.next()) {
				DeliveryVariations dv = new DeliveryVariations(rsAllDV.getLong(1));
				allDeliveryVariations.add(dv);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rsAllDV,stmtAllDV);
		}
		
		
		//***********************************************UPDATING DELIVERY_VARIATION***********************************************************
		String sqlStatementUpdateDV = " update deliveryvariations dv "
				+ " set dv.scrutinystatus =  30" // approved
				+ " where dv.deliveryvariations_id = ? ";

		//***********************************************CHECKING IF SOMETHING NEEDS TO BE UPDATED
		String sqlStatementSelectRCStopCount = "select rc1.routecontrol_id," +
				"       s1.stop_id," +
				"       (select count(distinct dv.deliveryvariations_id)" +
				"          from deliveryvariations dv," +
				"               distributionpoint  dp," +
				"               department         d," +
				"               stop               s," +
				"               routecontrol       rc" +
				"         where dv.distributionpoint_id = dp.distributionpoint_id" +
				"           and dp.department_id = d.department_id" +
				"           and d.customer_id = s.customer_link_id" +
				"           and (nvl(s.routestop_id, 0) = 0 or" +
				"               (select nvl(rs.deliverypoint_id, 0)" +
				"                   from routestop rs" +
				"                  where rs.routestop_id = s.routestop_id) = 0 or" +
				"               (select nvl(rs.deliverypoint_id, 0)" +
				"                   from routestop rs" +
				"                  where rs.routestop_id = s.routestop_id) =" +
				"               dp.deliverypoint_id)" +
				"           and dv.deliverydate = rc.drivingdate" +
				"           and dv.processed = 'N'" +
				"           and (dv.scrutinystatus = 11 or dv.scrutinystatus = 21)" +
				"           and s.routecontrol_id = rc.routecontrol_id" +
				"           and s.stop_id = s1.stop_id) noDvNotApproved" +
				"  from deliveryvariations dv1," +
				"       distributionpoint  dp1," +
				"       department         d1," +
				"       stop               s1," +
				"       routecontrol       rc1" +
				" where dv1.distributionpoint_id = dp1.distributionpoint_id" +
				"   and dp1.department_id = d1.department_id" +
				"   and d1.customer_id = s1.customer_link_id" +
				"   and (nvl(s1.routestop_id, 0) = 0 or" +
				"       (select nvl(rs.deliverypoint_id, 0)" +
				"           from routestop rs" +
				"          where rs.routestop_id = s1.routestop_id) = 0 or" +
				"       (select nvl(rs.deliverypoint_id, 0)" +
				"           from routestop rs" +
				"          where rs.routestop_id = s1.routestop_id) = dp1.deliverypoint_id)" +
				"   and dv1.deliverydate = rc1.drivingdate" +
				"   and dv1.processed = 'N'" +
				"   and s1.routecontrol_id = rc1.routecontrol_id" +
				"   and dv1.deliveryvariations_id = ?";

		// Used only for stops with no unapproved lines left.
		String sqlStatementUpdateStop = " update stop s " +
				" set s.scrutinystatus = 30" + 
				" where s.stop_id = ?";

		String sqlStatementCheckRouteControl = "select 1 " +
				"  from routecontrol rc " +
				" where rc.routecontrol_id = ? " +
				"   and not exists " +
				"         (select 1 " +
				"           from stop s " +
				"          where s.routecontrol_id = rc.routecontrol_id " +
				"            and (s.scrutinystatus = 11 or s.scrutinystatus = 21" +
				" or s.scrutinystatus = 20))";

		String sqlStatementUpdateRouteControl = " update routecontrol rc " +
				" set rc.scrutinystatus = 30" +
				" where rc.routecontrol_id = ?";
		int noDvNotApproved = -1;
		// Statements are prepared anew for each line and closed in that line's finally.
		for(DeliveryVariations dv :  allDeliveryVariations) {
			try {
				stmt = con.prepareStatement(sqlStatementUpdateDV);
				stmt.setLong(1, dv.getID());
				stmt.executeUpdate();
				//*****************************Checking RouteStopCount*****************************************
				stmt2 = con.prepareStatement(sqlStatementSelectRCStopCount);
				stmt3 = con.prepareStatement(sqlStatementUpdateStop);
				stmt4 = con.prepareStatement(sqlStatementCheckRouteControl);
				stmt5 = con.prepareStatement(sqlStatementUpdateRouteControl);
				stmt2.setLong(1, dv.getID());
				rs = stmt2.executeQuery();
				while (rs.next()) {
					// noDvNotApproved counts the stop's lines still in status 11 or 21 on the
					// route's driving date.
					noDvNotApproved = rs.getInt(3);
					if (noDvNotApproved == 0) // no Dv Pending any longer
					{
						long routeControlID = rs.getLong(1);
						long stopID = rs.getLong(2);
						stmt3.setLong(1, stopID);
						stmt3.executeUpdate();

						stmt4.setLong(1, routeControlID);
						rs2 = stmt4.executeQuery();
						// A returned row means the route control has no open stops left.
						while (rs2.next()) {
							stmt5.setLong(1, routeControlID);
							stmt5.executeUpdate();
						}
					}
				}


			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(rs, stmt2);
				DbUtils.close(rs2);
				DbUtils.close(stmt);
				DbUtils.close(stmt3);
				DbUtils.close(stmt4);
				DbUtils.close(stmt5);
			}
		}
	}

	/**
	 * check whether the customer's settings to exclude the new Delivery
	 * Variation checks is true
	 * 
	 * @param distributionPointID distribution point ID
	 * @return the customer's setting value, 0 if none is found
	 * @throws ServerArchipelException if the above operation fails
	 */
	private int getCustomerScrutinyExcludeCheckDV(long distributionPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {

			String sqlStatement = 
					"SELECT C.SCRUTINYEXCLUDECHECKDV FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C "
							+ "WHERE DP.DEPARTMENT_ID= DT.DEPARTMENT_ID AND DT.CUSTOMER_ID = C.CUSTOMER_ID AND DP.DISTRIBUTIONPOINT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();

			// A missing distribution point gives 0.
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	
	/**
	 * Checks if there are processed soil records available for the given distribution point on the given date
	 * 
	 * @param bagTagDistributionPointID
	 *            the id of the relevant distribution point
	 * @param bagTagPlannedDeliveryDate
	 *            the bag tag delivery date to use
	 * @return true if processed soil records are available, false otherwise
	 * @throws ServerArchipelException
	 *             if an SQL Exception occurs
	 */
	public boolean areProcessedSoilForBagTag(long bagTagDistributionPointID, 
			Date bagTagPlannedDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean processedDV = false;
		try {
			String sqlStatement = "SELECT COUNT(DV.DELIVERYVARIATIONS_ID) " + 
									"FROM DELIVERYVARIATIONS DV " + 
									"WHERE DV.PROCESSED = ? " + 
										"AND DV.ORIGIN = ? " + 
										"AND DV.DISTRIBUTIONPOINT_ID = ? " +
										"AND DV.DELIVERYDATE = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, "Y");
			stmt.setInt(2, 1);
			stmt.setLong(3, bagTagDistributionPointID);
			stmt.setDate(4, bagTagPlannedDeliveryDate);
			rs = stmt.executeQuery();
			// A count query returns one row, so next() is called without checking its result.
			rs.next();
			processedDV = (rs.getInt(1) > 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return processedDV;
	}
	
	/**
	 * Before insert: sets the scrutiny status unless getScrutinyStatus returns -1, copies the
	 * reason code into an empty adjustment reason for rent-updating lines, and fills missing BUs.
	 */
	@Override
	protected void actionsBeforeCreatePO(DeliveryVariations obj) throws ServerArchipelException {
		DeliveryVariations dv = obj;
		
		// -1 means keep the status already on dv.
		int scrutinyStatus = getScrutinyStatus(dv);
		if (scrutinyStatus != -1) {
			dv.setScrutinyStatus(scrutinyStatus);
		}

		// A rent-updating line without an adjustment reason takes its reason code, which may
		// itself be null.
		if (dv.isUpdateRentQty() && dv.getAdjustmentReason() == null) {
			dv.setAdjustmentReason(dv.getReasonCode());
		}

		setBusinessUnitsOnDV(obj);
	}

	/**
	 * Before update only the adjustment reason fallback runs; scrutiny status and BUs stay as they
	 * are.
	 */
	@Override
	protected void actionsBeforeStorePO(DeliveryVariations obj) throws ServerArchipelException {
		DeliveryVariations dv = obj;

		if (dv.isUpdateRentQty() && dv.getAdjustmentReason() == null) {
			dv.setAdjustmentReason(dv.getReasonCode());
		}
	}
	
	/**
	 * Returns 0 without the scrutiny module, 10 when the check does not apply (customer or reason
	 * code excluded), 11 for a line still at status 0, and -1 (keep) otherwise. Example: status 30
	 * with the check applying gives -1.
	 */
	private int getScrutinyStatus(DeliveryVariations dv) throws ServerArchipelException {
		boolean checkScrutiny = false;
		if (hasScrutiny()) {
			checkScrutiny = checkForScrutiny(
				dv.getDistributionPoint().getID(),
				dv.getReasonCode() != null ?
					dv.getReasonCode().getID() : -1
			);
		}
		// Module checks come first, so checkScrutiny is only consulted when scrutiny is present.
		if (!hasScrutiny()) {
			return 0;
		}
		else if (!checkScrutiny) {
			return 10;
		}
		else if (dv.getScrutinyStatus() == 0) { // initial
			return 11;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Acts only when either BU is missing, and then replaces both.
	 */
	private void setBusinessUnitsOnDV(DeliveryVariations dv)
		throws ServerArchipelException {
		
		// Distribution point and product must be set, since both are dereferenced.
		if (dv.getProcessingBusinessUnit() == null || dv.getInternalBusinessUnit() == null) {
			long customerID = pdDistributionPoint
					.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
	
			List<Long> businessUnitIds = pdCustomerActivities
					.getProcessBUAndInternalBUForCustomerAndProduct(customerID, dv.getProduct().getID());
	
			// Index 0 is the processing BU and index 1 the internal BU; a non-positive internal ID
			// falls back to the processing BU object.
			if (!businessUnitIds.isEmpty()) {
				dv.setProcessingBusinessUnit(
					new BusinessUnit(businessUnitIds.get(0))
				);
				// Example: IDs (7, 0) give processing 7 and internal 7.
				dv.setInternalBusinessUnit(
					businessUnitIds.get(1) > 0 ?
						new BusinessUnit(businessUnitIds.get(1)) : dv.getProcessingBusinessUnit()
				);
			} else {
				dv.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
				dv.setInternalBusinessUnit(getSession().getCurrentBusinessUnit());
			}
		}
	}

	/**
	 * Moves every unprocessed line on no packing note that equals the given one on all key, date
	 * and flag columns (nulls treated as equal) to the new date and scheme. The given line matches
	 * itself and moves too. A non-positive scheme ID stores null.
	 */
	public void updateDeliveryVariationsForLoadOptimizer(Date deliveryDate,
			long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The inner self-join finds the matching lines through dv2, the given line.
			String sqlStatement = " update deliveryvariations dv3\n"
					+ "          set dv3.deliverydate = ?, dv3.deliveryscheme_id = ?, dv3.systemuser_id = ?, dv3.timestamp = ?\n"
					+ "          where dv3.deliveryvariations_id in (\n"
					+ "                    select dv.deliveryvariations_id from deliveryvariations dv,deliveryvariations dv2\n"
					+ "                    where DV.PRODUCT_ID = dv2.product_id\n"
					+ "                    and DV.SIZEDEFINITION_ID = dv2.sizedefinition_id\n"
					+ "                    and DV.FINISHINGMETHOD_ID = dv2.finishingmethod_id\n"
					+ "                    and DV.Distributionpoint_Id = dv2.distributionpoint_id\n"
					+ "                    and NVL(DV.PACKINGNOTE_ID, 0) = 0\n"
					+ "                    and DV.PROCESSED = 'N'\n"
					+ "                    and dv2.deliverydate=DV.DELIVERYDATE\n"
					+ "                    and DV.ORIGIN=dv2.origin\n"
					+ "                    and DV.UPDATERENTQTY=dv2.updaterentqty\n"
					+ "                    and DV.SOILCOUNTSUBTYPE = dv2.soilcountsubtype\n"
					+ "                    and ( DV.WEBORDERLINE_ID=dv2.weborderline_id or ( nvl(dv2.weborderline_id,0)=0 and nvl(DV.WEBORDERLINE_ID,0)=0 ))\n"
					+ "                    and ( DV.REFERENCE=dv2.reference or ( dv.reference is null and dv2.reference is null ))\n"
					+ "                    and ( DV.REASONCODE_ID=dv2.reasoncode_id or ( nvl(dv2.reasoncode_id,0)=0 and nvl(dv.reasoncode_id,0)=0 ))\n"
					+ "                    and ( DV.ADJUSTMENTREASON_ID=dv2.adjustmentreason_id or ( nvl(dv2.adjustmentreason_id,0)=0 and nvl(dv.adjustmentreason_id,0)=0 ))\n"
					+ "                    and ( DV.ENDDATE=dv2.enddate or ( dv2.enddate is null and dv.enddate is null ))\n"
					+ "                    and ( DV.CHARGESTARTDATE=dv2.chargestartdate or ( dv2.chargestartdate is null and dv.chargestartdate is null ))\n"
					+ "                    and ( DV.SOILCOUNTDATE=dv2.soilcountdate or ( dv2.soilcountdate is null and dv.soilcountdate is null ))\n"
					+ "                    and DV.FIXEDAMOUNT=dv2.fixedamount\n"
					+ "                    and DV.scrutinystatus=dv2.scrutinystatus \n"
					+ "                    and dv2.deliveryvariations_id=? \n" + "           )";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, deliveryDate);
			// A scheme ID of 0 or less is stored as null.
			if (deliverySchemeID > 0) {
				stmt.setLong(idx++, deliverySchemeID);
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, deliveryVariationsID);
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Delivery date of the line's cause packing note; null when none or on failure.
	 */
	public Date getCauseNoteDeliveryDate(long deliveryVarID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "SELECT PN.DELIVERYDATE FROM PACKINGNOTE PN, DELIVERYVARIATIONS DV "
					+ "WHERE PN.PACKINGNOTE_ID = DV.CAUSENOTE_ID AND DV.DELIVERYVARIATIONS_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryVarID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}
			return rs.getDate(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	/**
	 * Sum of unprocessed lines on no packing note for one distribution point and key, either
	 * exactly on startDate (sales with frequency once, endDate unused) or in the inclusive range;
	 * origin filters only when positive.
	 */
	public int getQuantityOutstandingDeliveryVariationsPerDP(long distributionPointID,
			long productID, long sizeID, long finishingID, Date startDate, Date endDate, 
			int origin, boolean isSalesWithFrequencyOnce) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// The date clause and its binds both depend on isSalesWithFrequencyOnce.
			String sqlStatement = "select sum(dv.amount) " + 
					" from deliveryvariations dv " + 
					" where dv.distributionpoint_id = ? " + 
					" and dv.product_id = ? " + 
					" and dv.sizedefinition_id = ? " + 
					" and dv.finishingmethod_id = ? " + 
					(isSalesWithFrequencyOnce ? " and dv.deliverydate = ? " : " and dv.deliverydate >= ? and dv.deliverydate <= ? ") +
					" and dv.processed = 'N' and nvl(dv.packingnote_id, 0) = 0 ";
			
					if (origin > 0) {
						sqlStatement += " and dv.origin = ? ";
					}
					
					int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(i++, distributionPointID);
			stmt.setLong(i++, productID);
			stmt.setLong(i++, sizeID);
			stmt.setLong(i++, finishingID);
			// startDate is bound in both forms; endDate only for the range.
			stmt.setDate(i++, startDate);
			if (!isSalesWithFrequencyOnce) {
				stmt.setDate(i++, endDate);
			}
			if (origin > 0) {
				stmt.setLong(i++, origin);
			}
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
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
     * Sum of unprocessed origin 1 lines on no packing note for the clean count delivery's key: by
     * cleanroom batch when there is one, otherwise by its delivery date.
     */
    public int getAmountForAddToCCDPackingNoteLines(CleanCountDelivery ccd) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int amount = 0;
        try
        {
            String sqlStatement = "select sum(a.amount) from deliveryvariations a " +
            " where a.distributionpoint_id = ? " +
            " and nvl(a.packingnote_id, 0) = 0 " +
            " and a.product_id = ? " +
            " and a.sizedefinition_id = ? " +
            " and a.finishingmethod_id = ? " +
            " and a.processed = 'N' " +
            " and a.origin = ? ";
            // Batch and date are alternatives; the bind uses the same test.
            if (ccd.getCleanroomBatch() != null){
                sqlStatement += " and a.CLEANROOMBATCH_ID = ?";
            } else {
                sqlStatement += "and a.deliverydate = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, ccd.getDistributionPoint().getID());
            stmt.setLong(idx++, ccd.getProduct().getID());
            stmt.setLong(idx++, ccd.getSizeDefinition().getID());
            stmt.setLong(idx++, ccd.getFinishingMethod().getID());
            stmt.setLong(idx++, 1);
            if(ccd.getCleanroomBatch()!= null){
                stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
            } else {
                stmt.setDate(idx++, ccd.getDeliveryDate());
            }

            rs = stmt.executeQuery();
            if (rs.next())
            {
                amount = rs.getInt(1);
            }

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);

        }
        finally
        {
            DbUtils.close(rs, stmt);
        }


        return amount;
    }

    /**
     ** method to update DV that is linked to ccd to packingnoteid that it's added to
     */
    public void updateDVForCleanCountDeliveries(CleanCountDelivery ccd, long packingNoteID) throws ServerArchipelException {
        // Links the lines selected by the same filter as getAmountForAddToCCDPackingNoteLines to
        // the packing note and marks them processed, so the linked lines are the ones summed
        // there.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement = "update deliveryvariations a " +
            " set a.packingnote_id = ?, a.processed = 'Y',  " +
            " a.systemuser_id = ?, a.timestamp = ? " +
            " where a.distributionpoint_id = ? " +
            " and nvl(a.packingnote_id, 0) = 0 " +
            " and a.product_id = ? " +
            " and a.sizedefinition_id = ? " +
            " and a.finishingmethod_id = ? " +
            " and a.processed = 'N' " +
            " and a.origin = ? ";

            // Same batch-or-date choice as in the sum.
            if (ccd.getCleanroomBatch() != null){
                sqlStatement += " and a.cleanroombatch_id = ?";
            } else {
                sqlStatement += "and a.deliverydate = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, packingNoteID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now())); //Time stamp
            //where part;
            stmt.setLong(idx++, ccd.getDistributionPoint().getID());
            stmt.setLong(idx++, ccd.getProduct().getID());
            stmt.setLong(idx++, ccd.getSizeDefinition().getID());
            stmt.setLong(idx++, ccd.getFinishingMethod().getID());
            stmt.setLong(idx++, 1);
            if(ccd.getCleanroomBatch()!= null){
                stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
            } else {
                stmt.setDate(idx++, ccd.getDeliveryDate());
            }

            stmt.executeUpdate();

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);

        }
        finally
        {
            DbUtils.close(stmt);
        }

    }


    /**
     * Sets the entry's rent BU to the packing note's processing BU, but only when none is set and
     * more than one customer activity row exists for the product's activity.
     */
    public void updateRentBusinessUnitFromPLPC(ProductListPerCustomer plpc, long packingNoteProcessingBuID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int numberOfProcessBU = 0;
        try
        {
            // An entry that already has a rent BU returns at once.
            if (plpc.getRentBusinessUnit() != null){
                return;
            }
            // Counts the customer activity rows for the activity of the product's group.
            String sqlStatement = " select count(ca.processbusinessunit_id) " +
            " from customeractivities ca " +
            " where ca.customer_id = ? " +
            " and ca.activity_id = (select pg.activity_id " +
            "                    from product pro, " +
            "                        productgroup pg " +
            "                      where pro.product_id = ? " +
            "                      and pro.productgroup_id = pg.productgroup_id) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpc.getCustomer().getID());
            stmt.setLong(2, plpc.getProduct().getID());

            rs = stmt.executeQuery();
            if(rs.next()){
                numberOfProcessBU = rs.getInt(1);
            }

            if(rs != null){
                rs.close();
            }
            DbUtils.close(stmt);

            // A count of 0 or 1 leaves the entry unchanged.
            if (numberOfProcessBU > 1 && plpc.getRentBusinessUnit() == null){
                sqlStatement = " update productlistpercustomer plpc \n" +
                " set plpc.rentbusinessunit_id = ? \n" +
                " where plpc.productlistpercustomer_id = ? ";

                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, packingNoteProcessingBuID);
                stmt.setLong(2, plpc.getID());
                stmt.executeUpdate();
            }

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Find the PN for adding the delivery variations to an existing PN with status "10",
     * matching the order/deliver business unit link.
     *
     * @return the first matching packing note id, or 0 when none is found
     * @throws ServerArchipelException
     */
    public long getPNForAddToExisting(long distributionPointID, long buID, long internalBUID, Date deliveryDate)
    throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = 0;
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        try {
            // Joined with the deliver-to link: the note's processing BU is the deliver-to BU; with
            // INTERNALCALC its internal BU must equal the link's BU and internalBUID; a plant
            // department set on the link must match. Lowest ID first.
            String sqlStatement = " select pn.packingnote_id, pn.notenumber, pn.plantdepartment_id\n"
                + "  from packingnote pn, ordeliverbusinessunit orbu\n"
                + " where pn.processbusinessunit_id = orbu.delivertobusinessunit_id\n"
                + ((hasInternalCalc) ? ("   and pn.internalprocessingbu_id = orbu.orbusinessunit_id and pn.internalprocessingbu_id= ? \n") : (""))
                + "   and pn.processbusinessunit_id = ?\n"
                + "   and pn.distributionpoint_id = ?\n"
                + "   and pn.deliverydate = ?\n"
                + "   and pn.status_id = ?\n"
                + "   and pn.plantdepartment_id = nvl(orbu.orplantdepartment_id, pn.plantdepartment_id) order by pn.packingnote_id asc";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBUID);
            }

            stmt.setLong(idx++, buID);
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            // Only notes with the status of code 10 qualify.
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));

            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNoteID = rs.getLong(1);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            try {
                DbUtils.close(rs, stmt);
            }
            catch (Exception ex0) {
                ExceptionHandlerServer.handle(ex0);
            }
        }

        return packingNoteID;
    }

    /**
     * Moves a stop's processed lines to a new date. A MERGE first folds lines with the same key,
     * ignoring the date, into the one with the latest date, setting its amount to the group sum
     * and deleting the others; then every processed line on the stop's packing notes gets the new
     * date. Example: 3 on one day and 4 on a later day leave one line of 7.
     */
    public void updateProcessedDeliveryVariationsForMoveStop(long stopID, Date deliveryDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int idx = 1;
        try {

            // Sum the amounts of processed variations on the stop's packing notes and remove the duplicates
            String sqlUpdateAmountAndRemoveDuplicates = "merge into DELIVERYVARIATIONS DV\n" +
            "using (select DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID,\n" +
            "        DV.PACKINGNOTE_ID, DV.ORIGIN, DV.CAUSENOTE_ID, DV.UPDATERENTQTY, DV.SOILCOUNTSUBTYPE,\n" +
            "        DV.WEBORDERLINE_ID, DV.REFERENCE, DV.PROCESSED,\n" +
            "        DV.ADJUSTMENTREASON_ID, DV.REASONCODE_ID,\n" +
            "        DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID,\n" +
            "        sum(DV.AMOUNT) SUMAMOUNT,\n" +
            "        max(DV.DELIVERYDATE) DV_DELIVERYDATE\n" +
            "        from DELIVERYVARIATIONS DV\n" +
            "        where DV.PROCESSED = 'Y'\n" +
            "          and DV.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID\n" +
            "                                 from PACKINGNOTE PN\n" +
            "                                where PN.STOP_ID = ?)\n" +
            "        group by DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID,\n" +
            "        DV.PACKINGNOTE_ID, DV.ORIGIN, DV.CAUSENOTE_ID, DV.UPDATERENTQTY, DV.SOILCOUNTSUBTYPE,\n" +
            "        DV.WEBORDERLINE_ID, DV.REFERENCE, DV.PROCESSED,\n" +
            "        DV.ADJUSTMENTREASON_ID, DV.REASONCODE_ID,\n" +
            "        DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID) DV_NEW\n" +
            "on "+ getDVUniqueIndex(false) + "\n" +
            "when matched then\n" +
            " update set DV.AMOUNT = DV_NEW.SUMAMOUNT, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ?\n" +
            " delete where DV.DELIVERYDATE <> DV_NEW.DV_DELIVERYDATE";


            // The MERGE uses the key without delivery date, so lines on different dates match each
            // other.
            stmt = con.prepareStatement(sqlUpdateAmountAndRemoveDuplicates);
            idx = 1;

            // Binds: the stop ID in the source, then user and timestamp in the update.
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
            stmt.executeUpdate();

            stmt.close();

            // All processed lines on the stop's packing notes get the new date.
            String sqlStatementUpdateDeliveryDate = "update DELIVERYVARIATIONS DV\n" +
            "set DV.DELIVERYDATE = ?, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ? \n" +
            "  where DV.PROCESSED = 'Y'\n" +
            "    and DV.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID\n" +
            "\t\t\t\t\t\t\t                   from PACKINGNOTE PN\n" +
            "\t\t\t\t\t\t\t                  where PN.STOP_ID = ?) ";

            stmt = con.prepareStatement(sqlStatementUpdateDeliveryDate);
            idx = 1;

            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, stopID);

            stmt.executeUpdate();

        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    /**
     * Folds the stop's unprocessed lines (origin other than 3) on the old and new dates. Each
     * matched line on either date gets the other same-key line's amount added, lines on the old
     * date are then deleted, and the second statement moves any remaining old-date lines. Example:
     * 2 on the old date and 5 on the new date leave one line of 7 on the new date.
     */
    public void updateNotProcessedDeliveryVariationsForMoveStop(long stopID, Date newDeliveryDate, Date oldDeliveryDate)
    throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int idx = 1;
        try {

            // Distribution points come from the stop's delivery point, or from its customer when
            // the stop has no delivery point.
            String sqlUpdateAmountAndRemoveDuplicates = "merge into DELIVERYVARIATIONS DV\n" +
            "using (select *\n" +
            "         from DELIVERYVARIATIONS DV\n" +
            "        where DV.PROCESSED = 'N'\n" +
            "          and DV.ORIGIN <> 3\n" +
            "          and DV.DELIVERYDATE in (?, ?)\n" +
            "          and DV.DISTRIBUTIONPOINT_ID in\n" +
            "              (select DP.DISTRIBUTIONPOINT_ID\n" +
            "                 from DISTRIBUTIONPOINT DP, DEPARTMENT D, STOP S\n" +
            "                where S.STOP_ID = ?\n" +
            "                  and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
            "                  and ((S.DELIVERYPOINT_ID is null and\n" +
            "                      S.CUSTOMER_LINK_ID = D.CUSTOMER_ID) or\n" +
            "                      (S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID)))) DV_NEW\n" +
            "on "+ getDVUniqueIndex(false) + "\n" +
            "when matched then\n" +
            "  update set DV.AMOUNT = DV.AMOUNT + DV_NEW.AMOUNT, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ?\n" +
            "   where DV.DELIVERYDATE in (?, ?) and DV.DELIVERYVARIATIONS_ID <> DV_NEW.DELIVERYVARIATIONS_ID\n" +
            " delete where DV.DELIVERYDATE = ?";


            stmt = con.prepareStatement(sqlUpdateAmountAndRemoveDuplicates);
            idx = 1;


            // Binds in placeholder order: the two source dates, the stop, user, timestamp, the two
            // update dates, then the delete date.
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.executeUpdate();

            stmt.close();

            // Lines still on the old date, which had no counterpart to merge into, move to the new
            // date.
            String sqlUpdateDeliveryVariatonsDeliveryDate = "update DELIVERYVARIATIONS DV\n" +
            "set DV.DELIVERYDATE = ?, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ?\n" +
            "  where DV.PROCESSED = 'N'\n" +
            "    and DV.ORIGIN <> 3\n" +
            "    and DV.DELIVERYDATE = ?\n" +
            "    and DV.DISTRIBUTIONPOINT_ID in\n" +
            "       (select DP.DISTRIBUTIONPOINT_ID\n" +
            "          from DISTRIBUTIONPOINT DP, DEPARTMENT D, STOP S\n" +
            "         where S.STOP_ID = ?\n" +
            "           and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
            "           and ((S.DELIVERYPOINT_ID is null and S.CUSTOMER_LINK_ID = D.CUSTOMER_ID) \n" +
            "                or\n" +
            "                (S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID))) ";

            stmt = con.prepareStatement(sqlUpdateDeliveryVariatonsDeliveryDate);

            idx = 1;

            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setLong(idx++, stopID);

            stmt.executeUpdate();

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);

        }
        finally
        {
            DbUtils.close(stmt);
        }
    }


    /**
     * Moves the customer's unprocessed lines without a packing note from fromBuID to toBuID, sets
     * the internal BU (null when internalBUID is not positive) and clears the plant department.
     */
    public void updateNotProcessedDeliveryVariationsForTransferCustomer(long customerID, long fromBuID, long toBuID, long internalBUID)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int idx = 1;

        try {
            // DV_NEW yields only IDs, so each line matches itself once.
            sqlStatement = "merge into DELIVERYVARIATIONS DV\r\n" +
            "using (select DV.DELIVERYVARIATIONS_ID\r\n" +
            "         from DELIVERYVARIATIONS DV\r\n" +
            "         join DISTRIBUTIONPOINT DP\r\n" +
            "           on DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\r\n" +
            "         join DEPARTMENT D\r\n" +
            "           on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
            "          and D.CUSTOMER_ID = ?\r\n" +
            "        where DV.PROCESSED = 'N'\r\n" +
            "          and DV.PACKINGNOTE_ID is null\r\n" +
            "          and DV.PROCESSBUSINESSUNIT_ID = ?) DV_NEW\r\n" +
            "on (DV_NEW.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID)\r\n" +
            "when matched then\r\n" +
            "  update\r\n" +
            "     set DV.PROCESSBUSINESSUNIT_ID  = ?,\r\n" +
            "         DV.INTERNALPROCESSINGBU_ID = ?,\r\n" +
            "         DV.PLANTDEPARTMENT_ID      = ?,\r\n" +
            "         DV.SYSTEMUSER_ID           = ?,\r\n" +
            "         DV.TIMESTAMP               = ? ";
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, fromBuID);
            stmt.setLong(idx++, toBuID);
            if (internalBUID > 0) {
                stmt.setLong(idx++, internalBUID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            // The plant department is always set to null.
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

    }


    /**
     * Check if exist negative delivery variations that is already linked to PN
     *
     * @throws ServerArchipelException
     */
    public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select 1 from Deliveryvariations dv where dv.packingnote_id =  ? and dv.amount < ?";

            int i = 1;

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(i++, pnID);
            // Threshold 0: any line below zero counts.
            stmt.setLong(i++, 0);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
    /**
     * First unprocessed origin 6 line for the key and date, completed by loadInfo; null when none.
     */
    public DeliveryVariations getDeliveryVariationsForIssuePool(long dipID, long productID, long sizeID, long finishingID, Date deliveryDate)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryVariations dv = null;

        try
        {
            // The processed column is selected but not read.
            String sqlStatement = " select dv.deliveryvariations_id, dv.processed  \n" +
            "  from deliveryvariations dv \n" +
            "  where dv.distributionpoint_id = ? \n" +
            "       and dv.product_id = ? \n" +
            "       and dv.sizedefinition_id = ? \n" +
            "       and dv.finishingmethod_id = ? \n" +
            "       and dv.deliverydate = ? \n" +
            "       and dv.origin = ? \n" +
            "       and dv.processed = ? "; //IssuePool origin = 6


            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, dipID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "N");

            rs = stmt.executeQuery();
            if (rs.next())
            {
                dv = new DeliveryVariations(rs.getLong(1));
                loadInfo(dv);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return dv;
    }
	
    /**
     * Unprocessed lines of the key from the date on, leaving out rent-updating lines whose amount
     * is 0 or less.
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
	    // (updaterentqty <> 'Y' or amount > 0) keeps every non-rent line and only positive rent
	    // lines.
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
	
	/**
	 * Deletes every line of the cleanroom batch whatever its state.
	 */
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
	 * Earliest date of an unprocessed negative line of the key strictly before the date; null when
	 * none.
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
     * Unprocessed sum for fromDate <= date < toDate; toDate is bound first because its clause
     * comes first.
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
     * Unprocessed sum on exactly that date, with or without a packing note; no rows give 0.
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

    public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException {
	// An empty list returns false without running a query.
	if (pnIDs.isEmpty())
	    return false;
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet res = null;
	// Stays true only when the query fails and the handler returns.
	boolean result = true;
	try {
	    String sql = "select 1 from DELIVERYVARIATIONS DV \r\n"
	    	+ " where " + prepareConditionsForSqlInSplitted("DV.PACKINGNOTE_ID", pnIDs.size());
	    stmt = con.prepareStatement(sql);
	    int idx = 1;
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

	public void updateDeliveryVariationsAsProcessed(Date dateInactive, long plpcID) throws ServerArchipelException {
		// Marks the unprocessed delivery variations of the product list entry from the given date on as processed
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		// Matches lines through the entry's customer, product, size and finishing, with dates on
		// or after dateInactive.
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
     * Remainder of the summed unprocessed amount up to the date divided by bundleQty, e.g. 23 with
     * a bundle of 10 gives 3. Oracle MOD keeps the sign of the sum, so -23 gives -3, and a bundle
     * of 0 returns the sum itself.
     */
    public int getBundleQtyRemainderForDeliverVariation(DTODistributionPointProduct dtoDistributionPointProduct, int bundleQty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet res = null;
		int rest = 0;
		try {
			// Packing note links are not filtered here.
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

	/**
	 * True when any line of the web order's lines sits on a packing note whose status is not the
	 * status of code 40.
	 */
	public boolean existsProcessedDVsForWebOrderLines(long webOrderID) throws ServerArchipelException  {
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			Connection con = Transaction.getConnection();
			long pnCancelledStatus = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			// Looked up per call through the application server cache.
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
	 * Deletes all lines of the web order's lines, processed or not.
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

	/**
	 * In one MERGE, inserts dv or adds its amount to the existing row with the same key including
	 * the delivery date. Without allowNegativeAmount the SQL writes max(old + new, 0) instead of
	 * the plain sum, and the soil count date keeps the earlier value. dv's ID is then taken from
	 * getUnique, which gives -1 when no row matches.
	 */
	public void createOrStoreDV(DeliveryVariations dv, boolean allowNegativeAmount) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet res = null;
		actionsBeforeCreateOrStore(dv);
		try {
			// The source row is built from "? COLUMN" placeholders in getFields order, so the
			// binder fills it; the new ID is the one extra placeholder at the end.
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
			// Binds the 36 source columns from index 1; the returned index is where the insert's
			// ID goes.
			int idx = bindVariablesForDVCreateOrStore(stmt, dv, 1);
			// A table ID is drawn even when the MERGE ends up updating.
			long nextID = getTableNextID(Transaction.getConnection(), "DELIVERYVARIATIONS");
			stmt.setLong(idx, nextID);
			stmt.executeUpdate();
			// Re-reads the ID through the unique key, since the MERGE may have updated an existing
			// row.
			dv.setID(getUnique(dv));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(res, stmt);
		}
	}

	/**
	 * Create-time preparation shared by both merge paths: adjustment reason fallback, scrutiny
	 * status and business units.
	 */
	private void actionsBeforeCreateOrStore(DeliveryVariations dv) throws ServerArchipelException {
		if(dv.isUpdateRentQty() && dv.getAdjustmentReason() == null) {
			// Fall back to the reason code as adjustment reason
			dv.setAdjustmentReason(dv.getReasonCode());
		}
		int scrutinyStatus = getScrutinyStatus(dv);
		if (scrutinyStatus != -1) {
			dv.setScrutinyStatus(scrutinyStatus);
		}
		setBusinessUnitsOnDV(dv);
	}

	/**
	 * Create or merge form, without the doubled soil count date.
	 */
	private int bindVariablesForDVCreateOrStore(PreparedStatement stmt, DeliveryVariations dv, int idx) throws ServerArchipelException {
		return bindVariablesForDVCreateOrStore(stmt, dv, idx, false);
	}

	// on store the soil count date is bound twice (see getFields); on create the creation user and timestamp are appended
	private int bindVariablesForDVCreateOrStore(final PreparedStatement stmt, final DeliveryVariations dv, int idx,
                                                final boolean fromStore)
			throws ServerArchipelException {
		// Binds in exactly the order of getFields; adding a column means changing both together.
		// Returns the next free index.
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

			// User and timestamp are always the session user and the current time, not values
			// taken from dv.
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
			stmt.setDate(idx++, dv.getSoilCountDate());
			
			// Second bind for the CASE in the store SQL: a new soil count date earlier than the
			// stored one replaces it, and a later one is ignored.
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
			
			// Creation user and timestamp only when creating, matching the trailing columns of
			// getFields.
			if (!fromStore) {
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			}
		} catch (Exception e) {
			// After a binding failure is handled, the index reached so far is still returned.
			ExceptionHandlerServer.handle(e);
		}
		return idx;
	}

	/**
	 * ON condition identifying the same line: all key columns, nulls treated as 0, the delivery
	 * date only when asked. With INTERNALCALC the BUs must match with nulls as 0; without it, a
	 * target whose BU is null also matches.
	 */
	private String getDVUniqueIndex(final boolean checkDeliveryDate) {
		// NVL(REFERENCE, 0) makes a null reference equal to the text "0".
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
	 * Single source of the column order for CREATE, STORE and the MERGE. alias prefixes every name
	 * and forStore appends " = ?"; the stored SOILCOUNTDATE takes two placeholders, and the
	 * creation columns appear only when not storing. Example: alias "? " gives "? PRODUCT_ID", a
	 * placeholder named by its column.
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
	 * Adds dv's amount to the other lines with the same key and date. If any were updated, dv's
	 * own row is removed when it has an ID; otherwise dv is stored. An unsaved dv (ID 0 or less)
	 * only triggers the update.
	 */
	public void updateOtherDVAmountAndDeleteDVORStoreDV(final DeliveryVariations dv, final boolean allowNegativeAmount) 
			throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		actionsBeforeCreateOrStore(dv);
		
		try {
			// Without allowNegativeAmount the SQL writes max(old + new, 0); with it, the plain
			// sum.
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
			// Example: 4 added to a line of -6 gives -2 with negatives allowed.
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
			// The reference is bound only when non-empty; an empty string is matched as null.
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
				stmt.setLong(idx, dv.getInternalBusinessUnit().getID());
			} else {
				stmt.setNull(idx, Types.NUMERIC);
			}

			final int noDifferentDVUpdated = stmt.executeUpdate();

			// An unsaved dv stops here whether or not another line was updated.
			if (dv.getID() <= 0)
				return;

			// delete the DV if another has been updated to prevent a uniqueness violation
			if (noDifferentDVUpdated > 0) {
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
	 * Non-zero lines of the packing note and distribution point, with the inventory trigger of the
	 * reason code, the code, trigger and sample flag of the adjustment reason, and the conversion
	 * remark, all from left joins.
	 */
	public ArrayList<DeliveryVariations> getDeliveryVariationsForDNProcessing(final long dipID, final long packingNoteID) 
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList<DeliveryVariations> ret = new ArrayList<DeliveryVariations>();
		try {
			// Column order is fixed and read positionally below.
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
				
				// A null reason code steps over its trigger column.
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setReasonCode(null);
					idx++;
				} else {
					dv.setReasonCode(new ReasonCode(id));
					dv.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
				}
				
				// A null adjustment reason steps over its three columns.
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setAdjustmentReason(null);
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
					// The remark is the last column and is read without advancing.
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
