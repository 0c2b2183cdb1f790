/*
 * Reads and writes purchase order lines in the PURCHASEORDERLINE table, and runs the extra queries
 * and quantity corrections that other code needs for them. The constructor hands the insert,
 * update and delete statements to PDPOChild and sets the lock and single-row select. create and
 * store both bind through createOrStore in the column order of those statements, while load runs
 * loadInfo and then loadDetails to fill the linked objects. getCollection builds a wide join whose
 * criteria columns come from getDBColumnByProperty and whose extra columns depend on the
 * FININTERFACEPOS and PSPOOS modules. The cancellation updates change a line's quantities and then
 * recompute ORDERAMOUNT on its header from all of that header's lines.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ExpectedDeliveryDateHelper;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.POLineConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Handles PurchaseOrderLine as a child of PurchaseOrderHeader. getParentID supplies the header id,
 * and the SQL built by the static helpers at the end of the class goes to PDPOChild in the
 * constructor.
 */
@Repository
public class PDPurchaseOrderLine extends PDPOChild<PurchaseOrderLine> {

	/**
	 * Used by loadDetails to load all modification groups of the line's product.
	 */
	private PDProduct pdProduct;

	/**
	 * Used by getExportInformation to load the sort address of the work order line's finishing
	 * method once its id is known.
	 */
	private PDFinishingMethod pdFinishingMethod;

	/**
	 * Used by updateQuantityCancelled to find the stock reservation row whose ordered counters are
	 * lowered.
	 */
	private PDStockReservationPerGrade pdStockReservationPerGrade;

	/**
	 * Answers the module and setting checks that decide which columns getCollection selects and
	 * which follow-up work actionsAfterStore and actionsAfterCreate do.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The three statements go to the superclass, and then the lock and load statements are set.
	 * LOAD is the statement that load prepares and loadInfo reads column by column.
	 */
	public PDPurchaseOrderLine() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		LOAD = getSQLSelectOneRecord();
	}

	/**
	 * Uses the default ordering: by product, then by the size sequence from PRODUCTSIZE.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}

	/**
	 * Builds one SELECT whose column list is fixed except for three module-dependent parts, binds
	 * the language and criteria values, and maps each row into a new PurchaseOrderLine. The linked
	 * objects are shallow, carrying only id, code and description. The pseudo-conditions
	 * justFirstRecord and filterForSupplierProducts are removed from sc before the WHERE clause is
	 * built, so the caller's sc is changed. With orderByLineID true, rows come back by line id;
	 * otherwise by product and size sequence.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean orderByLineID) throws ServerArchipelException {

		// A failing module check is only logged and leaves the flag false, so the two reserved-sum
		// columns are then read into the fin-exp quantities.
		boolean isModuleFinInterfacePos = false;
		try {
			isModuleFinInterfacePos = systemSettingsAndModulesMgr.hasModule(ABSModules.FININTERFACEPOS);
		} catch (Exception exception) {
			ExceptionHandlerServer.handleWithLogOnly(exception, "");
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean justFirstRecord = false;
		int settingSHOWWORESERVEDUPONRECEIPT = 0;

		// Decides whether the out-of-service sub-selects and their two bind values are part of the
		// statement. The select text and the bind block below must follow the same flag, or every
		// later placeholder shifts.
		boolean hasPSPOOS = systemSettingsAndModulesMgr.hasModule(ABSModules.PSPOOS);

		try {
			try {
				// The value read here is replaced by 1 just after, so a failed read has no effect
				// on the query.
				settingSHOWWORESERVEDUPONRECEIPT = systemSettingsAndModulesMgr
						.getIntSettingValue("SHOWWORESERVEDUPONRECEIPT");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

			// the reserved quantities are always selected, whatever the setting
			settingSHOWWORESERVEDUPONRECEIPT = 1;
			// justFirstRecord is not a column. Removing it keeps getSQLWhere from turning it into
			// SQL, and the flag stops the row loop after the first line is added.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("justFirstRecord");
			if (co != null) {
				sc.removeCondition(co);
				justFirstRecord = true;
			}
			// the supplier products filter is only taken out of the criteria
			co = sc.getConditionForField("filterForSupplierProducts");
			// The cast requires the condition's value to be a Long; any other type throws
			// ClassCastException from this method.
			if (co != null) {
				sc.removeCondition(co);
				((Long) co.getValue()).longValue();
			}

			// Bound to the six description sub-selects and to the market segment description join.
			long currentLanguageId = getSession().getCurrentLanguage().getID();

			// Built after the pseudo-conditions are removed. Null means no criteria remain. A text
			// containing PURCHASEORDERHEADER. comes from properties such as status or customer.
			String sqlWhere = getSQLWhere(sc);

			// Column positions matter because the row loop reads by index: 1 line id, 29 turnover
			// group id, 37 grade id, 42 market segment id, 46, 49 and 52 modification ids, 59
			// LINENUMBER, 60 and 61 the reserved sums for new and used grades, 62 out-of-service
			// status, 63 restriction text, and 64 pending ordered quantity. Constant placeholders
			// stand in for the module-dependent sub-selects so these positions do not move.
			String sqlStatement = "SELECT A.PURCHASEORDERLINE_ID, " + "A.PURCHASEORDERHEADER_ID ,"
					+ "A.PRODUCT_LINK_ID," + "A.SIZEDEFINITION_LINK_ID," + "A.LASTRECEIVEDDATE,"
					+ "A.QUANTITYORDERED," + "A.QUANTITYRECEIVED," + "A.QUANTITYCANCELLED," + "A.SYSTEMUSER_ID,"
					+ "A.TIMESTAMP, " + "PRODUCT.CODE, " + "SIZEDEFINITION.CODE,  "
					+ "A.SUPPLIERPRODUCTCODE, A.SUPPLIERSIZECODE, A.QUANTITYORDEREDSTOCK,"
					+ "A.QUANTITYORDEREDDIRECTISSUE, A.QUANTITYRECEIVEDDIRECTISSUE, A.QUANTITYCONFIRMED,"
					+ "A.PURCHASEPRICE, A.CONFIRMEDDATE, A.CONFIRMATIONUSER_ID, A.UNIQUEITEM, PRODUCT.VOLUMEUNITS,"
					+ "PRODUCT.RECORDPASSIVESTOCK, " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")
					+ ",PRODUCT.TYPEOFMERCHANDISE,  " + "A.REMARK , " + "A.TAXCODE, A.TURNOVERGROUP_ID, "
					+ "TG.CODE , " + getCFsDescriptionSubSelect("A.TURNOVERGROUP_ID", "TURNOVERGROUP")
					+ ", A.PACKING, A.FINEXPDATE, A.FINEXPQTYORDERED, A.FINEXPQTYCANCELLED,"
					+ "PRODUCT.USEGRADECATEGORYDEFECT , A.REQUESTEDGRADE_ID, QC.CODE, QC.PRIORITY, "
					+ getCFsDescriptionSubSelect("A.REQUESTEDGRADE_ID", "QUALITYGRADE")
					+ " , PRODUCT.LOTNUMBERREQUIRED "
					+ " , A.MARKETSEGMENT_ID, MS.CODE, MSD.DESCRIPTION, "
					+ "A.PREWASHBYSUPPLIER, A.MODIFICATION1_ID, M1.CODE, "
					+ getCFsDescriptionSubSelect("A.MODIFICATION1_ID", "MODIFICATION")
					+ ", A.MODIFICATION2_ID, M2.CODE, "
					+ getCFsDescriptionSubSelect("A.MODIFICATION2_ID", "MODIFICATION")
					+ ", A.MODIFICATION3_ID, M3.CODE, "
					+ getCFsDescriptionSubSelect("A.MODIFICATION3_ID", "MODIFICATION")
					+ ", A.AGGSUPPLIERPRODUCTSIZE_ID, " + "A.SUPPLIERORDERINGTERMS_ID, A.SUPPLIERPRICETERMS_ID, "
					+ "A.SUPPLIERDELIVERYDAYS, A.LINENUMBER "
					+
					// reserved quantities for new and used garments
					(settingSHOWWORESERVEDUPONRECEIPT == 1
							? "  , (select sum(srg.qtyuniquereserved + srg.qtynonuniquereserved + "
									+ "               srg.qtyuniquewiithmodifreserved) "
									+ "          from stockdefinitionperitem sdi, stockreservationpergrade srg, qualitygrade q "
									+ "         where " + "        q.qualitygrade_id=srg.qualitygrade_id "
									+ "        and q.newgarment='Y' and " + "          sdi.stockdefinitionperitem_id = "
									+ "          srg.stockdefinitionperitem_id "
									+ "      and PURCHASEORDERHEaDER.stockroom_id = sdi.stockroom_id "
									+ "      and sdi.product_id = a.product_link_id "
									+ "             and sdi.sizedefinition_id = a.sizedefinition_link_id "
									+ "      and ((sdi.customerowned = 'Y' and sdi.customer_id is not null and "
									+ "         sdi.customer_id = PURCHASEORDERHEaDER.customer_link_id) or "
									+ "         (sdi.customerowned = 'N' and sdi.customer_id is null and "
									+ "         PURCHASEORDERHEaDER.customer_link_id is null))" + "        ), "
									+ " (select sum(srg.qtyuniquereserved + srg.qtynonuniquereserved + "
									+ "               srg.qtyuniquewiithmodifreserved) "
									+ "          from stockdefinitionperitem sdi, stockreservationpergrade srg, qualitygrade q "
									+ "         where " + "        q.qualitygrade_id=srg.qualitygrade_id "
									+ "        and q.newgarment='N' and " + "          sdi.stockdefinitionperitem_id = "
									+ "          srg.stockdefinitionperitem_id "
									+ "      and PURCHASEORDERHEaDER.stockroom_id = sdi.stockroom_id "
									+ "      and sdi.product_id = a.product_link_id "
									+ "             and sdi.sizedefinition_id = a.sizedefinition_link_id "
									+ "      and ((sdi.customerowned = 'Y' and sdi.customer_id is not null and "
									+ "         sdi.customer_id = PURCHASEORDERHEaDER.customer_link_id) or "
									+ "         (sdi.customerowned = 'N' and sdi.customer_id is null and "
									+ "         PURCHASEORDERHEaDER.customer_link_id is null))" + "        ) "
							: " , 0, 0 ")
					+
					// out-of-service status
					(hasPSPOOS ? " ,(\n" + "select max( nvl(oosp.status, 0) )\n"
							+ "  from stockdefinitionperitem sdi, stockreservationpergrade srg\n"
							+ "  left outer join outofserviceproduct oosp\n"
							+ "    on srg.stockreservationpergrade_id = oosp.stockreservationpergrade_id,\n"
							+ " qualitygrade q\n" + " WHERE \n" + "    a.requestedgrade_id = q.qualitygrade_id\n"
							+ "   and q.qualitygrade_id = srg.qualitygrade_id\n"
							+ "   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n"
							+ "   and PURCHASEORDERHEADER.stockroom_id = sdi.stockroom_id\n"
							+ "   and sdi.product_id = a.product_link_id\n"
							+ "   and sdi.sizedefinition_id = a.sizedefinition_link_id\n"
							+ "   and ((sdi.customerowned = 'Y' and sdi.customer_id is not null and\n"
							+ "       sdi.customer_id = PURCHASEORDERHEADER.customer_link_id) or\n"
							+ "       (sdi.customerowned = 'N' and sdi.customer_id is null and\n"
							+ "       PURCHASEORDERHEADER.customer_link_id is null))\n"
							+ " and (oosp.sequencenumber is null or\n"
							+ "       oosp.sequencenumber =\n"
							+ "       (select max(oosp1.sequencenumber)\n"
							+ "           from outofserviceproduct oosp1\n"
							+ "          where oosp1.stockreservationpergrade_id =\n"
							+ "                srg.stockreservationpergrade_id))\n"
							+ ") " : " , 0 ")
					+ (hasPSPOOS
									? " ,(select oor_desc.description\n"
											+ "     from stockroomoosactions sooa, oosrestriction_desc oor_desc\n"
											+ "    where sooa.stockroom_id = PURCHASEORDERHEADER.stockroom_id\n"
											+ "      and sooa.oosaction_id = ?\n"
											+ "      and oor_desc.oosrestriction_id = sooa.oosrestriction_id\n"
											+ "      and oor_desc.language_id =?\n" + ") "
									: " , '' ")
					+ ", (SELECT SUM(srg.QtyNonUniqueOrdered + srg.QtyUniqueOrdered -\n"
					+ "                   srg.QtyNonUniqueOrderedDirectIssue -\n"
					+ "                   srg.QtyUniqueOrderedDirectIssue)\n" + "          from "
					+ "stockdefinitionperitem   sdi,\n" + "               stockreservationpergrade srg,\n"
					+ "               qualitygrade  q\n"
					+ "          where q.qualitygrade_id = srg.qualitygrade_id\n"
					+ "           and q.newgarment = 'Y'\n"
					+ "           and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n"
					+ "           and PURCHASEORDERHEADER.stockroom_id = sdi.stockroom_id\n"
					+ "           and sdi.product_id = A.product_link_id\n"
					+ "           and sdi.sizedefinition_id = A.sizedefinition_link_id\n"
					+ "\t\t\t\t\t\tand ((sdi.customerowned = 'Y' and sdi.customer_id is not null\n"
					+ "\t\t\t\t\t\tand sdi.customer_id = PURCHASEORDERHEADER.customer_link_id)\n"
					+ "\t\t\t\t\t\tor (sdi.customerowned = 'N' and sdi.customer_id is null\n"
					+ "\t\t\t\t\t\tand PURCHASEORDERHEADER.customer_link_id is null)))\n" + " FROM PURCHASEORDERLINE A "
					+ "LEFT OUTER JOIN " + "TURNOVERGROUP TG " + "ON TG.TURNOVERGROUP_ID = A.TURNOVERGROUP_ID "
					+ " LEFT OUTER JOIN (MARKETSEGMENT MS "
					+ "LEFT OUTER JOIN MARKETSEGMENT_DESC MSD ON MS.MARKETSEGMENT_ID = MSD.MARKETSEGMENT_ID AND MSD.LANGUAGE_ID = ?)"
					+ " ON A.MARKETSEGMENT_ID = MS.MARKETSEGMENT_ID "
					+ " LEFT OUTER JOIN PRODUCTSIZE PS ON A.PRODUCT_LINK_ID = PS.PRODUCT_ID AND A.SIZEDEFINITION_LINK_ID = PS.SIZEDEFINITION_ID "
					+ " left outer join MODIFICATION M1 on M1.MODIFICATION_ID = A.MODIFICATION1_ID "
					+ " left outer join MODIFICATION M2 on M2.MODIFICATION_ID = A.MODIFICATION2_ID "
					+ " left outer join MODIFICATION M3 on M3.MODIFICATION_ID = A.MODIFICATION3_ID, "
					+ " PRODUCT, SIZEDEFINITION, QUALITYGRADE QC ";

			// The correlated sub-selects refer to PURCHASEORDERHEADER, so the table must be in
			// FROM whenever they are. With the setting forced to 1 this test is true on every
			// call, and the join condition below is added under the same test.
			if (sqlWhere != null && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0
					|| settingSHOWWORESERVEDUPONRECEIPT == 1)
				sqlStatement += ", PURCHASEORDERHEADER ";

			// These inner joins drop lines without a matching product, size or requested grade. As
			// a result, product and size are non-null in the mapping, and the grade branch reads
			// its code, priority and description columns.
			sqlStatement += "WHERE A.PRODUCT_LINK_ID = PRODUCT.PRODUCT_ID "
					+ "AND A.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
					+ " AND A.REQUESTEDGRADE_ID = QC.QUALITYGRADE_ID " + " ";

			if (sqlWhere != null && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0
					|| settingSHOWWORESERVEDUPONRECEIPT == 1)
				sqlStatement += " AND A.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID ";

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// PS is a left join, so a size without a PRODUCTSIZE row has a null sequence number
			// and sorts by the database's null ordering.
			if (orderByLineID)
				sqlStatement = sqlStatement.concat(" ORDER BY A.PURCHASEORDERLINE_ID ");
			else
				sqlStatement = sqlStatement.concat(" ORDER BY A.PRODUCT_LINK_ID, PS.SEQUENCENUMBER ");

			stmt = con.prepareStatement(sqlStatement);

			// Bind order follows placeholder order in the text: first the six description
			// sub-selects in the select list, then the two out-of-service values, then the market
			// segment join in FROM, then the criteria in WHERE. Example: with PSPOOS on, criteria
			// binding starts at index 10; with it off, at 8.
			int idx = 1;

			// descriptions of product, turnover group, grade and the 3 modifications
			stmt.setLong(idx++, currentLanguageId);
			stmt.setLong(idx++, currentLanguageId);
			stmt.setLong(idx++, currentLanguageId);
			stmt.setLong(idx++, currentLanguageId);
			stmt.setLong(idx++, currentLanguageId);
			stmt.setLong(idx++, currentLanguageId);

			// OOS: these are only added when the oos module is on
			if (hasPSPOOS) {
				stmt.setLong(idx++, 2);
				stmt.setLong(idx++, currentLanguageId);
			}

			// market segment description
			stmt.setLong(idx++, currentLanguageId);

			if (sqlWhere != null) {
				// doBindVariables receives the first free index; the post-increment has no later
				// effect.
				doBindVariables(idx++, stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size only sets the list's starting capacity; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// The id is read directly from column 1, so index is moved to 2 before the header
				// column is read.
				long id = rs.getLong(1);
				int index = 1;
				index++;

				PurchaseOrderLine purchaseorderline = new PurchaseOrderLine(id);

				long linkID = rs.getLong(index++);
				// wasNull must be checked straight after getLong, because getLong returns 0 for
				// SQL NULL. The same pattern guards each nullable link below.
				if (rs.wasNull())
					purchaseorderline.setPurchaseOrderHeader(null);
				else
					purchaseorderline.setPurchaseOrderHeader(new PurchaseOrderHeader(linkID));

				linkID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setProduct(null);
				else
					purchaseorderline.setProduct(new Product(linkID));

				linkID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setSizeDefinition(null);
				else
					purchaseorderline.setSizeDefinition(new SizeDefinition(linkID));

				purchaseorderline.setLastReceiveDate(rs.getDate(index++));
				purchaseorderline.setQuantityOrdered(rs.getInt(index++));
				purchaseorderline.setQuantityReceived(rs.getInt(index++));
				purchaseorderline.setQuantityCancelled(rs.getInt(index++));
				purchaseorderline.setSystemUserID(rs.getLong(index++));
				purchaseorderline.setTimestamp(rs.getTimestamp(index++));
				// Product and size are non-null here because of the inner joins on PRODUCT and
				// SIZEDEFINITION.
				purchaseorderline.getProduct().setCode(rs.getString(index++));
				purchaseorderline.getSizeDefinition().setCode(rs.getString(index++));
				purchaseorderline.setSupplierProductCode(rs.getString(index++));
				purchaseorderline.setSupplierSizeCode(rs.getString(index++));
				purchaseorderline.setQuantityOrderedStock(rs.getInt(index++));
				purchaseorderline.setQuantityOrderedDirrectIssue(rs.getInt(index++));
				purchaseorderline.setQuantityReceivedDirectIssue(rs.getInt(index++));
				purchaseorderline.setQuantityConfirmed(rs.getInt(index++));
				purchaseorderline.setPurchasePrice(rs.getDouble(index++));
				purchaseorderline.setConfirmedDate(rs.getDate(index++));
				// A null confirmation user becomes -999. createOrStore writes NULL again for -999,
				// so the marker survives a load followed by a store.
				purchaseorderline.setConfirmationUser_id(rs.getLong(index++));
				if (rs.wasNull())
					purchaseorderline.setConfirmationUser_id(-999);
				purchaseorderline.setUniqueitem("Y".equals(rs.getString(index++)));
				purchaseorderline.getProduct().setVolumeUnits(rs.getFloat(index++));
				purchaseorderline.getProduct().setRecordPassiveStock("Y".equals(rs.getString(index++)));
				purchaseorderline.getProduct()
						.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				purchaseorderline.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				purchaseorderline.setRemark(rs.getString(index++));
				purchaseorderline.setTaxCode(rs.getString(index++));
				// TURNOVERGROUP_ID is column 29, and its code and description columns 30 and 31
				// exist even when the id is null, so index must pass them. With a null id, index
				// goes from 30 to 32 and PACKING is still read from column 32.
				long turnoverGroupID = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaseorderline.setTurnoverGroup(null);
					index++; // skip the code column
					index++; // skip the description column
				} else {
					purchaseorderline.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
					purchaseorderline.getTurnoverGroup().setCode(rs.getString(index++));
					purchaseorderline.getTurnoverGroup().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}
				purchaseorderline.setPacking(rs.getInt(index++));
				purchaseorderline.setFinExpDate(rs.getTimestamp(index++));
				purchaseorderline.setFinExpQtyOrdered(rs.getLong(index++));
				purchaseorderline.setFinExpQtyCancelled(rs.getLong(index++));
				purchaseorderline.getProduct().setUseGradeCategoryDefect("Y".equals(rs.getString(index++)));
				// Column 37 cannot be NULL in this result because of the inner join on QC. So the
				// else branch reads code, priority and description from columns 38 to 40, and
				// LOTNUMBERREQUIRED is read from column 41.
				linkID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setQualityGrade(null);
				else {
					QualityGrade qualityGrade = new QualityGrade(linkID);
					purchaseorderline.setQualityGrade(qualityGrade);
					purchaseorderline.getQualityGrade().setCode(rs.getString(index++));
					purchaseorderline.getQualityGrade().setPriority(rs.getInt(index++));
					purchaseorderline.getQualityGrade()
							.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}

				purchaseorderline.getProduct().setLotNumberRequired("Y".equals(rs.getString(index++)));
				// Same skip rule as for the turnover group: a null id in column 42 moves index
				// past 43 and 44, so PREWASHBYSUPPLIER is read from column 45.
				long marketSegmentID = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaseorderline.setMarketSegment(null);
					index++; // skip the code column
					index++; // skip the description column
				} else {
					purchaseorderline.setMarketSegment(new MarketSegment(marketSegmentID));
					purchaseorderline.getMarketSegment().setCode(rs.getString(index++));
					purchaseorderline.getMarketSegment().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}
				purchaseorderline.setPrewashBySupplier(rs.getInt(index++));
				// Each modification takes three columns (id, code, description), and a null id
				// skips two of them. Modification 2 therefore starts at column 49 and modification
				// 3 at column 52 in every case.
				long modificationId1 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaseorderline.setModification1(null);
					// skip the code and description columns
					index++;
					index++;
				} else {

					Modification modification1 = new Modification(modificationId1);
					purchaseorderline.setModification1(modification1);
					purchaseorderline.getModification1().setCode(rs.getString(index++));
					purchaseorderline.getModification1().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}

				long modificationId2 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaseorderline.setModification2(null);
					// skip the code and description columns
					index++;
					index++;
				} else {
					Modification modification2 = new Modification(modificationId2);
					purchaseorderline.setModification2(modification2);
					purchaseorderline.getModification2().setCode(rs.getString(index++));
					purchaseorderline.getModification2().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}

				long modificationId3 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaseorderline.setModification3(null);
					// skip the code and description columns
					index++;
					index++;
				} else {

					Modification modification3 = new Modification(modificationId3);
					purchaseorderline.setModification3(modification3);
					purchaseorderline.getModification3().setCode(rs.getString(index++));
					purchaseorderline.getModification3().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}

				// Only ids are set for these three links; their content is not loaded in this
				// method.
				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setAggSupplierProductSize(null);
				else
					purchaseorderline.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));

				long aggSupplierOrderingTermsID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setSupplierOrderingTerms(null);
				else
					purchaseorderline.setSupplierOrderingTerms(new AggSupplierOrderingTerms(aggSupplierOrderingTermsID));

				long aggSupplierPriceTermsID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setSupplierPriceTerms(null);
				else
					purchaseorderline.setSupplierPriceTerms(new AggSupplierPriceTerms(aggSupplierPriceTermsID));

				purchaseorderline.setSupplierDeliveryDays(rs.getInt(index++));
				purchaseorderline.setLineNumber(rs.getLong(index++));

				// Columns 60 and 61 are the reserved sums for new and used grades. Without
				// FININTERFACEPOS they go through setFinExpQtyOrdered and setFinExpQtyCancelled,
				// replacing the values read from columns 34 and 35. With the module on, they are
				// skipped. A NULL sum, when no reservation row matches, is read as 0.
				if (!isModuleFinInterfacePos) {

					purchaseorderline.setFinExpQtyOrdered(rs.getLong(index++));
					purchaseorderline.setFinExpQtyCancelled(rs.getLong(index++));
				} else {
					index += 2;
				}

				// OOS
				purchaseorderline.setOutOfService(1 == rs.getInt(index++));
				purchaseorderline.setOutOfServiceRestriction(rs.getString(index++));
				// Column 64 sums the unique and non-unique ordered quantities minus their
				// direct-issue parts, over new-garment grades in the header's stockroom for the
				// same product, size and customer ownership. Example: ordered 12 and 3 with direct
				// issue 5 and 0 give 10. index is not advanced because this is the last column.
				purchaseorderline.setTotalPendingOrdersQty(rs.getLong(index));

				al.add(purchaseorderline);
				// Stops after the first mapped line when justFirstRecord was passed, so the list
				// then holds at most one element.
				if (justFirstRecord)
					break;
			}
		} catch (SQLException e) {
			// Only SQLException is caught here. If the handler returns, al is still null when the
			// failure came before the query ran; otherwise a partly filled list is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Loads the purchase order line and its details.
	 */
	@Override
	public void load(PurchaseOrderLine po) throws ServerArchipelException {

		// Prepares LOAD on the transaction's connection and fills the line's own columns through
		// loadInfo, then its linked objects through loadDetails, which needs the ids loadInfo
		// sets. A missing row comes out of loadInfo as an SQLException and lands in the general
		// catch. The statement is closed in every case.
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();

			// statement for select one record
			stmt = conn.prepareStatement(LOAD);

			// load information
			loadInfo(stmt, po);
			// and details
			loadDetails(po);

		} catch (NoDataFoundException ndfex) {
			ExceptionHandlerServer.handle(ndfex);
			return;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Binds the primary key to the LOAD statement and copies one row into po, reading columns in
	 * the order of getSQLSelectOneRecord. That order differs from getCollection: there is no id
	 * column, and SYSTEMUSER_ID and TIMESTAMP follow UNIQUEITEM. Linked objects get only their
	 * ids. A missing row throws SQLException with error code 1403, the same code createOrStore
	 * raises when an update finds no row.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderLine po) throws Exception {
		PurchaseOrderLine purchaseorderline = po;

		// binding variable: primary key
		stmt.setLong(1, purchaseorderline.getID());

		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();

			// load information of object
			if (rs.next()) {
				// Column 1 is PURCHASEORDERHEADER_ID here, because the line id is already known
				// from po.
				int index = 1;
				long linkID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setPurchaseOrderHeader(null);
				else
					purchaseorderline.setPurchaseOrderHeader(new PurchaseOrderHeader(linkID));

				linkID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setProduct(null);
				else
					purchaseorderline.setProduct(new Product(linkID));

				linkID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setSizeDefinition(null);
				else
					purchaseorderline.setSizeDefinition(new SizeDefinition(linkID));

				purchaseorderline.setLastReceiveDate(rs.getDate(index++));
				purchaseorderline.setQuantityOrdered(rs.getInt(index++));
				purchaseorderline.setQuantityReceived(rs.getInt(index++));
				purchaseorderline.setQuantityCancelled(rs.getInt(index++));
				purchaseorderline.setSupplierProductCode(rs.getString(index++));
				purchaseorderline.setSupplierSizeCode(rs.getString(index++));
				purchaseorderline.setQuantityOrderedStock(rs.getInt(index++));
				purchaseorderline.setQuantityOrderedDirrectIssue(rs.getInt(index++));
				purchaseorderline.setQuantityReceivedDirectIssue(rs.getInt(index++));
				purchaseorderline.setQuantityConfirmed(rs.getInt(index++));
				purchaseorderline.setPurchasePrice(rs.getDouble(index++));
				purchaseorderline.setConfirmedDate(rs.getDate(index++));
				purchaseorderline.setConfirmationUser_id(rs.getLong(index++));
				if (rs.wasNull())
					purchaseorderline.setConfirmationUser_id(-999);
				purchaseorderline.setUniqueitem("Y".equals(rs.getString(index++)));
				purchaseorderline.setSystemUserID(rs.getLong(index++));
				purchaseorderline.setTimestamp(rs.getTimestamp(index++));
				purchaseorderline.setRemark(rs.getString(index++));
				purchaseorderline.setTaxCode(rs.getString(index++));
				// Unlike getCollection, this select has no code or description columns for linked
				// objects, so a null id needs no skipping.
				long turnoverGroupID = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaseorderline.setTurnoverGroup(null);
				} else
					purchaseorderline.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
				purchaseorderline.setPacking(rs.getInt(index++));
				purchaseorderline.setFinExpDate(rs.getTimestamp(index++));
				purchaseorderline.setFinExpQtyOrdered(rs.getInt(index++));
				purchaseorderline.setFinExpQtyCancelled(rs.getInt(index++));
				linkID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setQualityGrade(null);
				else
					purchaseorderline.setQualityGrade(new QualityGrade(linkID));

				long marketSegmentID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setMarketSegment(null);
				else
					purchaseorderline.setMarketSegment(new MarketSegment(marketSegmentID));

				purchaseorderline.setPrewashBySupplier(rs.getInt(index++));
				long modification1 = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setModification1(null);
				else {
					purchaseorderline.setModification1(new Modification(modification1));
				}
				long modification2 = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setModification2(null);
				else {
					purchaseorderline.setModification2(new Modification(modification2));
				}
				long modification3 = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setModification3(null);
				else {
					purchaseorderline.setModification3(new Modification(modification3));
				}

				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setAggSupplierProductSize(null);
				else
					purchaseorderline.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));

				long aggSupplierOrderingTermsID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setSupplierOrderingTerms(null);
				else
					purchaseorderline.setSupplierOrderingTerms(new AggSupplierOrderingTerms(aggSupplierOrderingTermsID));

				long aggSupplierPriceTermsID = rs.getLong(index++);
				if (rs.wasNull())
					purchaseorderline.setSupplierPriceTerms(null);
				else
					purchaseorderline.setSupplierPriceTerms(new AggSupplierPriceTerms(aggSupplierPriceTermsID));

				purchaseorderline.setSupplierDeliveryDays(rs.getInt(index++));
				// LINENUMBER is the 37th and last column, so index is not advanced.
				purchaseorderline.setLineNumber(rs.getLong(index));
			} else
				throw new SQLException("", "", 1403);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the linked objects and the details of the purchase order line.
	 */
	@Override
	public void loadDetails(PurchaseOrderLine po) throws ServerArchipelException {
		// Fills the linked objects through the generic loaders. Optional links are loaded only
		// when present, while product and size are loaded unconditionally, so they must be set.
		// The product also receives all of its modification groups from pdProduct. The supplier
		// product size is fully loaded with genericLoad so that its supplier product, and that
		// product's supplier model, can then be loaded when present.
		PurchaseOrderLine purchaseorderline = po;

		if (purchaseorderline.getModification1() != null) {
			genericLoadInfo(purchaseorderline.getModification1());
		}
		if (purchaseorderline.getModification2() != null) {
			genericLoadInfo(purchaseorderline.getModification2());
		}
		if (purchaseorderline.getModification3() != null) {
			genericLoadInfo(purchaseorderline.getModification3());
		}

		genericLoadInfo(purchaseorderline.getProduct());
		purchaseorderline.getProduct().setAllModificationGroups(
				pdProduct.loadAllModificationGroups(purchaseorderline.getProduct().getID()));
		genericLoadInfo(purchaseorderline.getSizeDefinition());

		if (purchaseorderline.getQualityGrade() != null)
			genericLoadInfo(purchaseorderline.getQualityGrade());

		if (purchaseorderline.getTurnoverGroup() != null)
			genericLoadInfo(purchaseorderline.getTurnoverGroup());

		if (purchaseorderline.getMarketSegment() != null)
			genericLoadInfo(purchaseorderline.getMarketSegment());

		if (purchaseorderline.getAggSupplierProductSize() != null) {
			genericLoad(purchaseorderline.getAggSupplierProductSize());

			if (purchaseorderline.getAggSupplierProductSize().getAggSupplierProduct() != null) {
				genericLoadInfo(purchaseorderline.getAggSupplierProductSize().getAggSupplierProduct());
				if (purchaseorderline.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel() != null) {
					genericLoadInfo(purchaseorderline.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel());
				}
			}
		}

		if (purchaseorderline.getSupplierOrderingTerms() != null) {
			genericLoadInfo(purchaseorderline.getSupplierOrderingTerms());
		}

		if (purchaseorderline.getSupplierPriceTerms() != null) {
			genericLoadInfo(purchaseorderline.getSupplierPriceTerms());
		}

		// The detail rows are requested by the line id only when the line already has a detail
		// list; a null list skips the call.
		if (purchaseorderline.getAllPurchaseOrderLineDetail() != null) {
			genericLoadAll(purchaseorderline.getID(), PurchaseOrderLineDetail.class);
		}

	}

	/**
	 * Shared binder for getSQLInsert and getSQLUpdate: values are bound in the same column order
	 * for both, with the id first on create and last, for the WHERE clause, on store. Example: on
	 * create the new id takes parameter 1 and LINENUMBER parameter 38; on store the same 37 values
	 * take parameters 1 to 37 and the id takes 38. Returns the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
			throws SQLException {

		long id = 0;

		Connection conn = stmt.getConnection();
		PurchaseOrderLine purchaseorderline = (PurchaseOrderLine) po;

		int index = 1;

		// preassign value for identity field
		if (createOperation) {
			// The id is drawn from SEQ_PURCHASEORDERLINE and set on the object before the insert
			// runs, so the caller's object carries it afterwards.
			id = getSequenceNextVal(conn, "SEQ_PURCHASEORDERLINE");
			purchaseorderline.setID(id);
			stmt.setLong(index++, purchaseorderline.getID());
		}

		// set values for master record
		stmt.setLong(index ++ , parentID);

		// Null links are written as SQL NULL of type NUMERIC rather than 0, so a line without a
		// product or size is stored with empty foreign keys.
		if (purchaseorderline.getProduct() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, purchaseorderline.getProduct().getID());
		index++;

		if (purchaseorderline.getSizeDefinition() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, purchaseorderline.getSizeDefinition().getID());
		index++;

		stmt.setDate(index++, purchaseorderline.getLastReceiveDate());
		stmt.setInt(index++, purchaseorderline.getQuantityOrdered());
		stmt.setInt(index++, purchaseorderline.getQuantityReceived());
		stmt.setInt(index++, purchaseorderline.getQuantityCancelled());
		stmt.setString(index++, purchaseorderline.getSupplierProductCode());
		stmt.setString(index++, purchaseorderline.getSupplierSizeCode());
		stmt.setInt(index++, purchaseorderline.getQuantityOrderedStock());
		stmt.setInt(index++, purchaseorderline.getQuantityOrderedDirrectIssue());
		stmt.setInt(index++, purchaseorderline.getQuantityReceivedDirectIssue());
		stmt.setInt(index++, purchaseorderline.getQuantityConfirmed());
		stmt.setDouble(index++, purchaseorderline.getPurchasePrice());
		stmt.setDate(index++, purchaseorderline.getConfirmedDate());
		// -999 marks "no confirmation user" in the object and is stored as NULL, matching the
		// mapping in getCollection and loadInfo.
		if (purchaseorderline.getConfirmationUser_id() != -999)
			stmt.setLong(index++, purchaseorderline.getConfirmationUser_id());
		else
			stmt.setNull(index++, Types.NUMERIC);

		stmt.setString(index++, purchaseorderline.isUniqueitem() ? "Y" : "N");

		// always the current user and time
		stmt.setLong(index++, sysUserID);
		// The user and time written here are not copied back to po, so the object keeps its
		// previous timestamp after the call.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setString(index++, purchaseorderline.getRemark());
		stmt.setString(index++, purchaseorderline.getTaxCode());
		if (purchaseorderline.getTurnoverGroup() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getTurnoverGroup().getID());
		stmt.setInt(index++, purchaseorderline.getPacking());
		stmt.setTimestamp(index++, purchaseorderline.getFinExpDate());
		stmt.setLong(index++, purchaseorderline.getFinExpQtyOrdered());
		stmt.setLong(index++, purchaseorderline.getFinExpQtyCancelled());
		if (purchaseorderline.getQualityGrade() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getQualityGrade().getID());

		if (purchaseorderline.getMarketSegment() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getMarketSegment().getID());

		stmt.setInt(index++, purchaseorderline.getPrewashBySupplier());

		if (purchaseorderline.getModification1() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getModification1().getID());
		if (purchaseorderline.getModification2() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getModification2().getID());
		if (purchaseorderline.getModification3() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getModification3().getID());

		if (purchaseorderline.getAggSupplierProductSize() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getAggSupplierProductSize().getID());

		if (purchaseorderline.getSupplierOrderingTerms() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getSupplierOrderingTerms().getID());

		if (purchaseorderline.getSupplierPriceTerms() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaseorderline.getSupplierPriceTerms().getID());

		stmt.setInt(index++, purchaseorderline.getSupplierDeliveryDays());
		stmt.setLong(index++, purchaseorderline.getLineNumber());

		// key of the record to update
		if (!createOperation) {
			stmt.setLong(index++, purchaseorderline.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update reports a missing row: zero affected rows raise SQLException with code
		// 1403. An insert's row count is not checked.
		if ((createOperation == false) && (rows == 0))
			throw new SQLException("", "", 1403);

		// return generated ID (if created) or 0
		return id;
	}

	/**
	 * Delegates with createOperation true, so the returned value is the new sequence id.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, PurchaseOrderLine po, long sysUserID) throws SQLException {

		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	/**
	 * Delegates with createOperation false. The line's own id goes into the WHERE clause, and a
	 * missing row throws.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, PurchaseOrderLine po, long sysUserID) throws SQLException {

		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * With ADVANCEDPURCHASING, the line's confirmations are stored under its id and
	 * ExpectedDeliveryDateHelper updates the expected date for the line. With TRANSFERSTOCK, the
	 * matching stock transfer line is fetched. Each of grade, shipped, accepted and rejected that
	 * disagrees with the order line is logged and copied from the order line onto that transfer
	 * line object. An exception in the transfer part is logged by message only, so it does not
	 * fail this method.
	 */
	@Override
	public void actionsAfterStore(PurchaseOrderLine po) throws ServerArchipelException {
		PurchaseOrderLine pol = po;
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			ArrayList<POLineConfirmation> poLineConfirmations = po.getPoLineConfirmations();
			this.genericStoreAll(po.getID(), poLineConfirmations);
			Main.getBean(ExpectedDeliveryDateHelper.class).updateExpectedDateForPOLConfirmationAdvancedPurchasing(pol);
		}
		boolean hasTransfer = systemSettingsAndModulesMgr.hasModule(ABSModules.TRANSFERSTOCK);
		try {
			if (hasTransfer) {
				StockTransferLine stl = getCollectionForStockTransferHeader_Product_Size(pol);
				if (stl != null) {
					// The grade check also sets shipped to the ordered quantity, so the next check
					// finds them equal and does not log again. Example: grade differs, shipped 8,
					// ordered 10; shipped becomes 10 here and the quantity block is skipped.
					if (pol.getQualityGrade().getID() != stl.getQualityGrade().getID()) {
						ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ", PurchaseOrderID : "
								+ pol.getPurchaseOrderHeader().getID() + " Pol.qualityGrade = " + pol.getQualityGrade().getID()
								+ " pol.user/timestamp : " + pol.getSystemUserID() + " / " + pol.getTimestamp()
								+ " StockTransferLine: " + stl.getID() + " StockLineTransfer.qualityGrade : "
								+ stl.getQualityGrade().getID());

						stl.setQtyShipped(pol.getQuantityOrdered());
					}

					if (pol.getQuantityOrdered() != stl.getQtyShipped()) {
						ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ", PurchaseOrderID : "
								+ pol.getPurchaseOrderHeader().getID() + " Pol.qtyReceived = " + pol.getQuantityOrdered()
								+ " pol.user/timestamp : " + pol.getSystemUserID() + " / " + pol.getTimestamp()
								+ " StockTransferLine: " + stl.getID() + " StockLineTransfer.qtyAccepted() : "
								+ stl.getQtyShipped());
						stl.setQtyShipped(pol.getQuantityOrdered());
					}

					// Received on the order line is compared with accepted on the transfer line,
					// and cancelled with rejected.
					if (pol.getQuantityReceived() != stl.getQtyAccepted()) {
						ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ", PurchaseOrderID : "
								+ pol.getPurchaseOrderHeader().getID() + " Pol.qtyReceived = " + pol.getQuantityReceived()
								+ " pol.user/timestamp : " + pol.getSystemUserID() + " / " + pol.getTimestamp()
								+ " StockTransferLine: " + stl.getID() + " StockLineTransfer.qtyAccepted() : "
								+ stl.getQtyAccepted());
						stl.setQtyAccepted(pol.getQuantityReceived());
					}

					if (pol.getQuantityCancelled() != stl.getQtyRejected()) {
						ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ", PurchaseOrderID : "
								+ pol.getPurchaseOrderHeader().getID() + " Pol.qtyReceived = " + pol.getQuantityCancelled()
								+ " pol.user/timestamp : " + pol.getSystemUserID() + " / " + pol.getTimestamp()
								+ " StockTransferLine: " + stl.getID() + " StockLineTransfer.qtyAccepted() : "
								+ stl.getQtyRejected());
						stl.setQtyRejected(pol.getQuantityCancelled());
					}

				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

	}

	/**
	 * The superclass step runs first. Then, with ADVANCEDPURCHASING, the confirmations are stored
	 * under the id that createOrStore assigned. Unlike actionsAfterStore, there is no
	 * expected-date update and no stock transfer check here.
	 */
	@Override
	protected void actionsAfterCreate(PurchaseOrderLine po) throws ServerArchipelException {

		super.actionsAfterCreate(po);

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			ArrayList<POLineConfirmation> poLineConfirmations = po.getPoLineConfirmations();
			this.genericStoreAll(po.getID(), poLineConfirmations);
		}
	}

	/**
	 * The line must have a header, or this throws NullPointerException.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		PurchaseOrderLine purchaseorderline = (PurchaseOrderLine) po;
		return purchaseorderline.getPurchaseOrderHeader().getID();
	}

	/**
	 * Uses the line's toString as the error text.
	 */
	@Override
	public String getErrorMessage(PersistentObject po) {
		PurchaseOrderLine purchaseorderline = (PurchaseOrderLine) po;
		return purchaseorderline.toString();
	}

	// sql statements for PurchaseOrderLine

	private static String getSQLSelectOneRecord() {
		// This column order is the read order of loadInfo. The id is the only placeholder, and
		// loadInfo binds it.
		return "select " + "PURCHASEORDERHEADER_ID, "
				+ "PRODUCT_LINK_ID, "
				+ "SIZEDEFINITION_LINK_ID, "
				+ "LASTRECEIVEDDATE, " + "QUANTITYORDERED, " + "QUANTITYRECEIVED, " + "QUANTITYCANCELLED, "
				+ "SUPPLIERPRODUCTCODE, " + "SUPPLIERSIZECODE, " + "QUANTITYORDEREDSTOCK, "
				+ "QUANTITYORDEREDDIRECTISSUE, " + "QUANTITYRECEIVEDDIRECTISSUE, " + "QUANTITYCONFIRMED, "
				+ "PURCHASEPRICE, " + "CONFIRMEDDATE, " + "CONFIRMATIONUSER_ID, " + "UNIQUEITEM, " + "SYSTEMUSER_ID, "
				+ "TIMESTAMP, " + "REMARK, "
				+ "TAXCODE, " + "TURNOVERGROUP_ID, " + "PACKING, "
				+ "FINEXPDATE, " + "FINEXPQTYORDERED, " + "FINEXPQTYCANCELLED, " + "REQUESTEDGRADE_ID, "
				+ "MARKETSEGMENT_ID, " + "PREWASHBYSUPPLIER, " + "MODIFICATION1_ID, " + "MODIFICATION2_ID, "
				+ "MODIFICATION3_ID, " + "AGGSUPPLIERPRODUCTSIZE_ID, " + "SUPPLIERORDERINGTERMS_ID, "
				+ "SUPPLIERPRICETERMS_ID, " + "SUPPLIERDELIVERYDAYS, " + "LINENUMBER "

				+ " from PURCHASEORDERLINE " + "where PURCHASEORDERLINE_ID = ? ";
	}

	/**
	 * The 38 columns match getParams(38) and the 38 values createOrStore binds on create. Adding a
	 * column means changing this, getSQLUpdate, createOrStore and both select mappings together.
	 */
	private static String getSQLInsert() {
		return "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, "
				+ "PURCHASEORDERHEADER_ID, " + "PRODUCT_LINK_ID, " + "SIZEDEFINITION_LINK_ID, " + "LASTRECEIVEDDATE, "
				+ "QUANTITYORDERED, " + "QUANTITYRECEIVED, " + "QUANTITYCANCELLED, " + "SUPPLIERPRODUCTCODE, "
				+ "SUPPLIERSIZECODE, " + "QUANTITYORDEREDSTOCK, " + "QUANTITYORDEREDDIRECTISSUE, "
				+ "QUANTITYRECEIVEDDIRECTISSUE, " + "QUANTITYCONFIRMED, " + "PURCHASEPRICE, " + "CONFIRMEDDATE, "
				+ "CONFIRMATIONUSER_ID, " + "UNIQUEITEM, " + "SYSTEMUSER_ID, " + "TIMESTAMP, " + "REMARK, "
				+ "TAXCODE, " + "TURNOVERGROUP_ID, " + "PACKING, "
				+ " FINEXPDATE, " + "FINEXPQTYORDERED, " + "FINEXPQTYCANCELLED, "
				+ "REQUESTEDGRADE_ID, "
				+ "MARKETSEGMENT_ID, " + "PREWASHBYSUPPLIER, " + "MODIFICATION1_ID, " + "MODIFICATION2_ID, "
				+ "MODIFICATION3_ID, " + "AGGSUPPLIERPRODUCTSIZE_ID, " + "SUPPLIERORDERINGTERMS_ID, "
				+ "SUPPLIERPRICETERMS_ID, " + "SUPPLIERDELIVERYDAYS, " + "LINENUMBER " + " ) values ( "
				+ getParams(38) + " )";
	}

	/**
	 * Same columns as the insert except the id, which is the last placeholder; createOrStore binds
	 * them in this order.
	 */
	private static String getSQLUpdate() {
		return "update PURCHASEORDERLINE set " + "PURCHASEORDERHEADER_ID = ?, " + "PRODUCT_LINK_ID = ?, "
				+ "SIZEDEFINITION_LINK_ID = ?, " + "LASTRECEIVEDDATE = ?, " + "QUANTITYORDERED = ?, "
				+ "QUANTITYRECEIVED = ?, " + "QUANTITYCANCELLED = ?, " + "SUPPLIERPRODUCTCODE = ?, "
				+ "SUPPLIERSIZECODE = ?, " + "QUANTITYORDEREDSTOCK = ?, " + "QUANTITYORDEREDDIRECTISSUE = ?, "
				+ "QUANTITYRECEIVEDDIRECTISSUE = ?, " + "QUANTITYCONFIRMED = ?, " + "PURCHASEPRICE = ?, "
				+ "CONFIRMEDDATE = ?, " + "CONFIRMATIONUSER_ID = ?, " + "UNIQUEITEM = ?, " + "SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ?, " + "REMARK = ?, " + " TAXCODE = ? " + ", TURNOVERGROUP_ID = ? "
				+ ", PACKING = ? " + ", FINEXPDATE = ? " + ", FINEXPQTYORDERED = ? " + ", FINEXPQTYCANCELLED = ? "
				+ ", REQUESTEDGRADE_ID = ? "
				+ ", MARKETSEGMENT_ID = ? " + ", PREWASHBYSUPPLIER = ?" + ", MODIFICATION1_ID = ?"
				+ ", MODIFICATION2_ID = ?" + ", MODIFICATION3_ID = ?" + ", AGGSUPPLIERPRODUCTSIZE_ID = ?"
				+ ", SUPPLIERORDERINGTERMS_ID = ?" + ", SUPPLIERPRICETERMS_ID = ?" + ", SUPPLIERDELIVERYDAYS = ?, "
				+ "LINENUMBER = ? "
				+ " where PURCHASEORDERLINE_ID = ? ";
	}

	/**
	 * Deletes a single line by its id.
	 */
	private static String getSQLDelete() {
		return "delete from PURCHASEORDERLINE "
				+ "where PURCHASEORDERLINE_ID = ? ";
	}

	/**
	 * Locks the row with FOR UPDATE and returns its last user and timestamp; the lock is held
	 * until the transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP " + "from PURCHASEORDERLINE "
				+ "where PURCHASEORDERLINE_ID = ? for update ";
	}

	// Attributes definition for collections
	@Override
	public String getDBColumnByProperty(String p) {
		// Maps a criteria property name to a column. Names are compared case-sensitively, and an
		// unknown name throws IllegalArgumentException. The status, customer, stockRoom and
		// priority properties map to PURCHASEORDERHEADER columns, and that prefix is what makes
		// getCollection and getSumOrderedNotDirect join the header.
		if (p.equals("purchaseOrderHeader"))
			return "A.PURCHASEORDERHEADER_ID";
		if (p.equals("product"))
			return "A.PRODUCT_LINK_ID";
		if (p.equals("sizeDefinition"))
			return "A.SIZEDEFINITION_LINK_ID";
		if (p.equals("status"))
			return "PURCHASEORDERHEADER.STATUS_ID";
		if (p.equals("customer"))
			return "PURCHASEORDERHEADER.CUSTOMER_LINK_ID";
		if (p.equals("stockRoom"))
			return "PURCHASEORDERHEADER.STOCKROOM_ID";
		if (p.equals("taxcode"))
			return "A.TAXCODE";
		if (p.equals("turnovergroup_id"))
			return "A.TURNOVERGROUP_ID";
		if (p.equals("packing"))
			return "A.PACKING";
		if (p.equals("finexpdate"))
			return "A.FINEXPDATE";
		if (p.equals("finexpqtyordered"))
			return "A.FINEXPQTYORDERED";
		if (p.equals("finexpqtycancelled"))
			return "A.FINEXPQTYCANCELLED";
		if (p.equals("priority"))
			return "PURCHASEORDERHEADER.PRIORITY";
		if (p.equals("requestedgrade_id"))
			return "A.REQUESTEDGRADE_ID";

		if (p.equals("uniqueitem"))
			return "A.UNIQUEITEM";
		if (p.equals("purchaseorderline_id"))
			return "A.PURCHASEORDERLINE_ID";
		if (p.equals("prewashbysupplier"))
			return "A.PREWASHBYSUPPLIER";
		if (p.equals("modification1"))
			return "A.MODIFICATION1_ID";
		if (p.equals("modification2"))
			return "A.MODIFICATION2_ID";
		if (p.equals("modification3"))
			return "A.MODIFICATION3_ID";

		throw new IllegalArgumentException("Wrong property : " + p);
	}

	/**
	 * Loads the lines of a header through getCollection. The lines therefore come back ordered by
	 * product and size sequence, with getCollection's extra columns filled.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purchaseOrderHeader", 1, Long.valueOf(parentID), 9);

		return getCollection(sc);
	}

	/**
	 * Builds a WorkOrderLine from one query keyed by the purchase order line id, together with its
	 * WorkOrder, customer, visit address, route, wearer, department, finishing method and grade.
	 * Only the first row is mapped, and no row returns null. Route, reason code, finishing method
	 * and visit address are new objects carrying only the fields read here.
	 */
	public WorkOrderLine getExportInformation(long purchaseOrderLineID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The WHERE condition on i.department_link_id requires a distribution point link even
			// though i is outer-joined, so a work order without one yields no row.
			stmt = con.prepareStatement("select c.workorder_id," + "c.workordernumber," + "b.workorderline_id,"
					+ "c.customer_link_id," + "c.requestdate," + "d.routenumber," + "e.code, " + "f.customernumber,"
					+ "f.searchname," + "f.name," + "f.customermarkinggarment, " + "g.street," + "g.city," + "g.zipcode, "
					+ "h.wearernumber," + "h.wearername, " + "j.departmentnumber," + "g.state," + "l.code,"
					+ "b.product_link_id, " + "b.sizedefinition_link_id, " + "b.finishingmethod_id,"
					+ "b.codeuniquely, " + "m.finishingcode_id," + "f.debtor_id, " + "d.route_id, "
					+ "d.drivingday_id, " + "f.dateactive , " + "qg.qualitygrade_id, " + "qg.code, " + "b.instructions, "
					+ "c.remark, " + "w.emblemname " + " from purchaseorderline a,"
					+ "workorderline b ," + "workorder c "
					+ "     left outer join route d on c.route_id = d.route_id " + "    left outer join "
					+ "             (weareremployment_link h left outer join distributionpoint_link i "
					+ "                      on h.distributionpoint_link_id = i.distributionpoint_link_id "
					+ "                          left outer join weareremployment k left outer join wearer w "
					+ "                                           on k.wearer_id = w.wearer_id "
					+ "            on h.weareremployment_id = k.weareremployment_id) "
					+ "          on c.weareremployment_link_id = h.weareremployment_link_id "
					+ " , reasoncode e," + "customer f, " + "address g , " + "department_link j, "
					+ "finishingmethod l, " + "product m, " + "qualitygrade qg "
					+ "where a.purchaseorderline_id = ? " + "and a.purchaseorderline_id = b.purchaseorderline_id "
					+ "and b.workorder_id = c.workorder_id " + "and b.reasoncode_id = e.reasoncode_id "
					+ "and c.customer_link_id = f.customer_id " + "and f.visitaddress_id = g.address_id "
					+ "and i.department_link_id = j.department_link_id " + "and b.finishingmethod_id = l.finishingmethod_id "
					+ "and b.product_link_id = m.product_id "
					+ "and b.requestedgrade_id = qg.qualitygrade_id ");
			// The only placeholder is the purchase order line id; every other table is reached
			// from the work order line that refers to it.
			stmt.setLong(1, purchaseOrderLineID);

			rs = stmt.executeQuery();

			if (rs.next() == false)
				return null;

			int idx = 1;
			WorkOrder wo = new WorkOrder(rs.getLong(idx++));
			wo.setWorkOrderNumber(rs.getLong(idx++));
			WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
			wo.setCustomer(new Customer(rs.getLong(idx++)));
			wo.setRequestDate(rs.getDate(idx++));
			wo.setRoute(new Route());
			// getInt returns 0 when the work order has no route, so the route number is then 0.
			// The route id below is set only when it is not null.
			wo.getRoute().setRouteNumber(rs.getInt(idx++));
			wol.setReasonCode(new ReasonCode());
			wol.getReasonCode().setCode(rs.getString(idx++));
			wo.getCustomer().setNumber(rs.getLong(idx++));
			wo.getCustomer().setSearchName(rs.getString(idx++));
			wo.getCustomer().setName(rs.getString(idx++));
			wo.getCustomer().setMarkingGarment(rs.getString(idx++));
			wo.getCustomer().setVisitAddress(new Address());
			wo.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
			wo.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
			wo.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
			wo.setWearerEmployment(new WearerEmployment());
			wo.getWearerEmployment().setWearer(new Wearer());
			wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
			// The wearer name column is stored as the first name.
			wo.getWearerEmployment().getWearer().setFirstName(rs.getString(idx++));
			wo.getWearerEmployment().setDistributionPoint(new DistributionPoint());
			wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department());
			wo.getWearerEmployment().getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
			wo.getCustomer().getVisitAddress().setState(rs.getString(idx++));
			wol.setFinishingMethod(new FinishingMethod());
			wol.getFinishingMethod().setCode(rs.getString(idx++));
			wol.setProduct(new Product(rs.getLong(idx++)));
			wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			// loadSortAddress runs only after the finishing method id is set from column 22, since
			// the object was created without one.
			wol.getFinishingMethod().setID(rs.getLong(idx++));
			pdFinishingMethod.loadSortAddress(wol.getFinishingMethod());
			wol.setCodeUniquely("Y".equals(rs.getString(idx++)));
			long finishingCodeID = rs.getLong(idx++);

			if (rs.wasNull())
				wol.getProduct().setFinishingCode(null);
			else
				wol.getProduct().setFinishingCode(new FinishingCode(finishingCodeID));
			// No wasNull check is made here, so a customer without a debtor gets a Debtor with id
			// 0.
			wo.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));

			long routeID = rs.getLong(idx++);
			if (rs.wasNull() == false) {
				wo.getRoute().setID(routeID);
			}

			long drivingDayID = rs.getLong(idx++);

			if (rs.wasNull() == false)
				wo.getRoute().setDrivingDay(new Day(drivingDayID));

			wo.getCustomer().setDateActive(rs.getDate(idx++));
			wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
			wol.getRequestedGrade().setCode(rs.getString(idx++));
			wol.setInstructions(rs.getString(idx++));
			// Null instructions and a null remark are replaced with empty strings.
			if (wol.getInstructions() == null)
				wol.setInstructions("");
			wol.setWorkOrder(wo);
			wol.getWorkOrder().setRemark(rs.getString(idx++));
			if (wol.getWorkOrder().getRemark() == null)
				wol.getWorkOrder().setRemark("");

			wol.getWorkOrder().getWearerEmployment().getWearer().setEmblemName(rs.getString(idx++));

			return wol;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Sums ordered minus direct issue minus received over the lines matching sc. Example: ordered
	 * 10, direct issue 2 and received 3 give 5 for that line. No matching line gives a NULL sum,
	 * which is read as 0. A failure also returns 0 if the handler returns.
	 */
	public long getSumOrderedNotDirect(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlWhere = getSQLWhere(sc);

			String sqlStatement = "SELECT SUM(A.QUANTITYORDERED - A.QUANTITYORDEREDDIRECTISSUE - A.QuantityReceived)"
					+ " FROM PURCHASEORDERLINE A ";

			// Unlike getCollection, the header is joined only when the criteria text mentions it.
			if (sqlWhere != null && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0)
				sqlStatement += ", PURCHASEORDERHEADER ";
			// WHERE 0=0 lets each following clause start with AND, whether or not the header join
			// is present.
			sqlStatement += " WHERE 0=0";
			if (sqlWhere != null && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0)
				sqlStatement += " AND A.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID ";

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				// Called without a start index, since the criteria values are the only
				// placeholders.
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when at least one line of the order still has ordered above received plus cancelled.
	 * Example: ordered 10, received 6, cancelled 4 is complete; with cancelled 3 the line is open.
	 * A handled failure returns true, so the order is then treated as not complete.
	 */
	public boolean existsLinesNotCompleted(long purchaseOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(
					"select count(*) from purchaseorderline where purchaseorderheader_id = ? and quantityordered > (quantityreceived + quantitycancelled)");
			stmt.setLong(1, purchaseOrderID);

			rs = stmt.executeQuery();

			if (rs.next())
				return rs.getInt(1) > 0;
			else
				return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Cancels qty more units of a line, lowers its direct-issue quantity by the amount actually
	 * applied, then recomputes the header's ORDERAMOUNT. The new cancelled total is the old one
	 * plus qty, kept between 0 and ordered minus received. Only the upper limit changes the
	 * applied amount, which is returned. Example: cancelled 2, ordered 10, received 5, qty 6: 8
	 * exceeds 5, so cancelled becomes 5, the applied amount is 3, and direct issue 4 becomes 1.
	 */
	public int updateQuantityOrderedDirectIssue(long purchaseOrderLineID, int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int quantityCancelled = 0;
		int qtyCancelledForUpdateOrdered = qty;
		long pohID = -1;
		try {
			String sqlStatement = "select QuantityCancelled, QuantityOrdered - QuantityReceived, PURCHASEORDERHEADER_ID "
					+ " from PurchaseOrderLine where purchaseorderline_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);

			rs = stmt.executeQuery();

			// With no row, cancelled stays 0 and pohID stays -1; the line update then finds no row
			// and the header update uses -1.
			if (rs.next()) {
				quantityCancelled = rs.getInt(1) + qty;
				int orderedMinusReceived = rs.getInt(2);
				// At the lower limit the applied amount stays qty. A negative qty therefore makes
				// the CASE below raise direct issue by its size; for example, qty -3 adds 3.
				if (quantityCancelled <= 0) {
					quantityCancelled = 0;
				} else if (quantityCancelled > orderedMinusReceived) {
					quantityCancelled = orderedMinusReceived;
					qtyCancelledForUpdateOrdered = orderedMinusReceived - rs.getInt(1);
				}
				pohID = rs.getLong(3);
			}

			// The CASE floors direct issue at 0. A NULL direct issue matches neither branch and
			// stays NULL.
			sqlStatement = " update purchaseorderline set quantityordereddirectissue = (case "
					+ "when (quantityordereddirectissue-?)<=0 then 0 " + "when (quantityordereddirectissue-?)>0 then quantityordereddirectissue-? end), "
					+ " quantitycancelled = ?, " + " timestamp = ?, " + "systemuser_id = ? " + " where purchaseorderline_id = ? ";

			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, qtyCancelledForUpdateOrdered);
			stmt.setInt(2, qtyCancelledForUpdateOrdered);
			stmt.setInt(3, qtyCancelledForUpdateOrdered);
			stmt.setInt(4, quantityCancelled);
			// TIMESTAMP receives a java.sql.Date for today, which carries no time of day.
			stmt.setDate(5, Date.valueOf(LocalDate.now()));
			stmt.setLong(6, getSession().getSysUserProfile().getID());
			stmt.setLong(7, purchaseOrderLineID);

			stmt.executeUpdate();

			// ORDERAMOUNT becomes the sum, over the header's lines, of ordered minus cancelled
			// times price. Example: (10 minus 2) at 5.0 plus (4 minus 0) at 2.5 gives 50.0. A
			// header without lines gets a NULL amount.
			sqlStatement = " UPDATE PURCHASEORDERHEADER POH_1 " + "SET POH_1.ORDERAMOUNT = "
					+ " ( SELECT SUM ( ( POL.QUANTITYORDERED - POL.QUANTITYCANCELLED ) * POL.PURCHASEPRICE ) "
					+ " FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
					+ "WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
					+ "AND POH.PURCHASEORDERHEADER_ID = POH_1.PURCHASEORDERHEADER_ID ) "
					+ "WHERE POH_1.PURCHASEORDERHEADER_ID = ? ";

			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pohID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qtyCancelledForUpdateOrdered;

	}

	/**
	 * Clears purchaseorderline_id on every work order line that refers to the line being removed,
	 * so none of them keeps the id of a deleted line.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();

			String sqlStatement = "update workorderline set purchaseorderline_id = null where purchaseorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			DbUtils.close(stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns one PurchaseOrderLine per supplier product and size code of the given order. Each
	 * carries only the header id and number, the codes, and the open quantity (ordered minus
	 * cancelled), with no line id set. Only suppliers with electronicdatatransfer 1 and the given
	 * file layout qualify, and lines with nothing left are excluded. Example: two lines with the
	 * same codes at 10-2 and 5-0 give one entry of 13.
	 */
	public ArrayList<PurchaseOrderLine> getLinesForRedKapVFastExport(long purchaseOrderID, byte fileLayout)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseOrderLine> lines = new ArrayList<PurchaseOrderLine>();
		try {
			// fileLayout is appended to the text as a number, while the order id is a bound
			// placeholder.
			String sqlStatement = 
					"select h.purchaseorderheader_id, h.purchaseordernumber, "
							+ "       sum(l.quantityordered - l.quantitycancelled) qty, l.supplierproductcode, "
							+ "        l.suppliersizecode from purchaseorderheader h, purchaseorderline l, supplier s "
							+ "where s.supplier_id = h.supplier_id " + "      and h.purchaseorderheader_id = l.purchaseorderheader_id "
							+ "      and s.electronicdatatransfer = 1 " + "      and s.filelayout = " + fileLayout
							+ "      and l.quantityordered > l.quantitycancelled "
							+ "      and h.purchaseorderheader_id = ? group by h.purchaseorderheader_id, h.purchaseordernumber, "
							+ "      l.supplierproductcode, "
							+ " l.suppliersizecode ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PurchaseOrderLine l = new PurchaseOrderLine();
				l.setPurchaseOrderHeader(new PurchaseOrderHeader(rs.getLong(1)));
				l.getPurchaseOrderHeader().setPurchaseOrderNumber(rs.getLong(2));
				l.setQuantityOrdered(rs.getInt(3));
				l.setSupplierProductCode(rs.getString(4));
				l.setSupplierSizeCode(rs.getString(5));
				lines.add(l);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lines;

	}

	/**
	 * Checks for a line whose product and size belong to the supplier product, linked through
	 * PRODUCTSIZEPERSUPPRODUCT, on a header whose status is none of the three ids looked up for PO
	 * codes 05, 40 and 50. No row, or a handled failure, gives false.
	 */
	public boolean existsActivePOLForSupplierProduct(long supplierProductID) throws ServerArchipelException {

		long statusWaiting = appServerCache.getStatusID("PO", "05", getSession().getLocale());
		long statusCompleted = appServerCache.getStatusID("PO", "40", getSession().getLocale());
		long statusCancelled = appServerCache.getStatusID("PO", "50", getSession().getLocale());

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "SELECT A.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE A, PRODUCTSIZEPERSUPPRODUCT pspsp, PURCHASEORDERHEADER poh "
					+ "WHERE A.PRODUCT_LINK_ID = pspsp.PRODUCT_ID AND A.SIZEDEFINITION_LINK_ID = pspsp.SIZEDEFINITION_ID "
					+ " AND pspsp.SUPPLIERPRODUCT_ID = ? and A.PURCHASEORDERHEADER_ID = poh.PURCHASEORDERHEADER_ID and "
					+ " poh.STATUS_ID <> ? and poh.STATUS_ID <> ? and poh.STATUS_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierProductID);
			stmt.setLong(2, statusWaiting);
			stmt.setLong(3, statusCompleted);
			stmt.setLong(4, statusCancelled);

			rs = stmt.executeQuery();

			// Only the first row is examined; a line id above 0 gives true.
			if (rs.next())
				if (rs.getLong(1) > 0)
					return true;
				else
					return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;

	}

	/**
	 * pol_taxes alternates a Long line id and a String tax code, and each pass reads two elements.
	 * An odd element count throws NoSuchElementException on the last pass, after the earlier pairs
	 * are written, and that exception goes to the handler. Each update also sets today's date and
	 * the session user.
	 */
	public void updateTaxeCodes(ArrayList pol_taxes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmtUptTaxNull = null;
		PreparedStatement stmtUpt = null;
		String taxCode = "";
		int idx = 1;

		try {

			stmtUptTaxNull = con.prepareStatement(
					" update purchaseorderline set taxcode = null, " + " timestamp = ?, " + "systemuser_id = ? "
							+ " where purchaseorderline_id = ? ");
			stmtUpt = con.prepareStatement(
					" update purchaseorderline set taxcode = ?, " + " timestamp = ?, " + "systemuser_id = ? "
							+ " where purchaseorderline_id = ? ");

			// the list holds pairs of line id and tax code
			Iterator itPOL = pol_taxes.iterator();
			while (itPOL.hasNext()) {
				idx = 1;
				long polID = ((Long) itPOL.next()).longValue();
				taxCode = (String) itPOL.next();
				// A null or empty code goes through the statement that sets the column to NULL;
				// any other code is bound into the second statement.
				if (taxCode == null || "".equals(taxCode)) {
					stmtUptTaxNull.setDate(idx++, Date.valueOf(LocalDate.now()));
					stmtUptTaxNull.setLong(idx++, getSession().getSysUserProfile().getID());
					stmtUptTaxNull.setLong(idx++, polID);
					stmtUptTaxNull.executeUpdate();
				} else {
					stmtUpt.setString(idx++, taxCode);
					stmtUpt.setDate(idx++, Date.valueOf(LocalDate.now()));
					stmtUpt.setLong(idx++, getSession().getSysUserProfile().getID());
					stmtUpt.setLong(idx++, polID);
					stmtUpt.executeUpdate();
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtUpt);
			DbUtils.close(stmtUptTaxNull);
		}
	}

	/**
	 * Writes the line's fin-exp date and quantities with the session user and the current time;
	 * other columns are left as they are.
	 */
	public void updatePOLForPosExport(PurchaseOrderLine pol) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
		try {

			String sqlStatement = "UPDATE PURCHASEORDERLINE " + " SET FINEXPDATE = ?, " + "FINEXPQTYORDERED = ? ,"
					+ " FINEXPQTYCANCELLED = ? ," + " SYSTEMUSER_ID = ?," + " TIMESTAMP = ? "
					+ " WHERE PURCHASEORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setTimestamp(index++, pol.getFinExpDate());

			stmt.setLong(index++, pol.getFinExpQtyOrdered());
			stmt.setLong(index++, pol.getFinExpQtyCancelled());

			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);

			stmt.setLong(index++, pol.getID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Returns new lines for the given order, one per line with an open quantity, for products that
	 * record passive stock, are active and have volume units above 0. The open quantity (ordered
	 * minus cancelled minus received) is put into quantityOrdered: 10, 2 and 3 give 5. Legacy
	 * product and size codes take precedence when present, and the product gets its description in
	 * the session language.
	 */
	public ArrayList getPurchaseOrderLinesForExportKardexShuttle(long poID) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Product pr = null;
		SizeDefinition sz = null;

		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "select coalesce(pr.legacyproductcode,pr.code), coalesce(sz.legacysizecode,sz.code),"
					+ "       	pol.quantityordered - pol.quantitycancelled - pol.quantityreceived , "
					+ "								(select prd.description "
					+ "                       from product_desc prd "
					+ "                       where prd.product_id=pr.product_id "
					+ "                       and prd.language_id = ? ) "
					+ " 							from purchaseorderline pol, purchaseorderheader po, product pr, sizedefinition sz "
					+ "							where pol.purchaseorderheader_id=po.purchaseorderheader_id "
					+ "							and po.purchaseorderheader_id = ? "
					+ "							and pr.product_id=pol.product_link_id " + "							and pr.recordpassivestock = 'Y' "
					+ "							and pr.active = 'Y' " + "							and pr.volumeunits > 0 "
					+ "							and pol.quantityordered - pol.quantitycancelled - pol.quantityreceived > 0"
					+ "							and pol.sizedefinition_link_id=sz.sizedefinition_id"
					+ "							order by po.purchaseordernumber, pr.code, sz.code";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, poID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				PurchaseOrderLine pol = new PurchaseOrderLine();
				pr = new Product();
				sz = new SizeDefinition();

				pr.setCode(rs.getString(idx++));
				sz.setCode(rs.getString(idx++));
				pol.setQuantityOrdered(rs.getInt(idx++));
				pr.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
				pol.setProduct(pr);
				pol.setSizeDefinition(sz);
				al.add(pol);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}

	/**
	 * Starting from a work order line, finds the purchase order line on the order whose number
	 * equals the work order's reference number (work orders with ORIGIN 8), matching product,
	 * size, requested grade and unique flag. Adds qty to that line's cancelled quantity, lowers
	 * the matching stock reservation's ordered counters, and recomputes the header's ORDERAMOUNT.
	 * Only the first matching row is used, and no row means no change.
	 */
	public void updateQuantityCancelled(long workOrderLineID, int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " SELECT " +

					"	POL.PURCHASEORDERLINE_ID, POL.QUANTITYCANCELLED, " +

					"				POH.STOCKROOM_ID, POL.PRODUCT_LINK_ID, " +
					"					POL.SIZEDEFINITION_LINK_ID, POH.CUSTOMER_LINK_ID, " +

					"					POL.REQUESTEDGRADE_ID, POL.UNIQUEITEM, " +
					"					POL.QUANTITYORDERED, POL.QUANTITYCANCELLED, " +
					"					POL.QUANTITYORDEREDDIRECTISSUE, POH.PURCHASEORDERHEADER_ID " +

					"	FROM WORKORDER WO, PURCHASEORDERHEADER POH, WORKORDERLINE WOL, PURCHASEORDERLINE POL " +

					" WHERE WO.ORIGIN = 8 " +
					"   AND TO_NUMBER(WO.REFERENCENUMBER) = POH.PURCHASEORDERNUMBER " +
					"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
					"  AND POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID " +
					"   AND WOL.PRODUCT_LINK_ID = POL.PRODUCT_LINK_ID " +
					"   AND WOL.SIZEDEFINITION_LINK_ID = POL.SIZEDEFINITION_LINK_ID " +
					"   AND WOL.REQUESTEDGRADE_ID = POL.REQUESTEDGRADE_ID " +
					"   AND WOL.CODEUNIQUELY = POL.UNIQUEITEM " +
					"   AND WOL.WORKORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();

			if (rs.next()) {

				long polID = rs.getLong(1);
				int qty1 = rs.getInt(2);
				// Cancelled is floored at 0 but, unlike updateQuantityOrderedDirectIssue, not
				// capped at ordered minus received. Example: cancelled 1 and qty 3 give 4;
				// cancelled 1 and qty -5 give 0.
				int qtyCanc = qty + qty1 > 0 ? qty + qty1 : 0;
				int m_cancelled = qty;

				// Column 11 is the line's ordered direct-issue quantity, and the direct-issue
				// counter drops by at most that amount. Example: qty 3 with direct issue 2 gives
				// 2; a negative qty gives 0.
				int m_cancelledDirectIssue = (m_cancelled >= 0) ? Math.min(m_cancelled, rs.getInt(11)) : 0;

				long stockRoomID = rs.getLong(3);
				long productID = rs.getLong(4);
				long sizeID = rs.getLong(5);
				long customerId = rs.getLong(6);
				// A null customer becomes -1, so the reservation is looked up as not
				// customer-owned.
				if (rs.wasNull())
					customerId = -1;
				long gradeID = rs.getLong(7);
				boolean isUnique = "Y".equals(rs.getString(8));
				long purchaseOrderHeaderID = rs.getLong(12);

				sqlStatement = "UPDATE PURCHASEORDERLINE POL " + "SET POL.QUANTITYCANCELLED = ? "
						+ "WHERE POL.PURCHASEORDERLINE_ID = ?";

				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);

				stmt.setInt(1, qtyCanc);
				stmt.setLong(2, polID);
				stmt.executeUpdate();

				// Either the unique or the non-unique counters are lowered, each floored at 0, and
				// the row is stored. Example: qty 3, unique ordered 7, unique direct issue 1 and a
				// decrement of 2 give 4 and 0. A negative qty raises the ordered counter.
				StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade
						.getStockReservationPerGrade(stockRoomID, productID, sizeID, (customerId != -1), customerId, gradeID);

				if (srg != null) {
					if (isUnique) {
						srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - m_cancelled, 0));
						srg.setQtyUniqueOrderedDirectIssue(
								Math.max(srg.getQtyUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0));

					} else {
						srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - m_cancelled, 0));
						srg.setQtyNonUniqueOrderedDirectIssue(
								Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0));
					}
					this.genericStore(srg);

				}
				// Same ORDERAMOUNT recomputation as in updateQuantityOrderedDirectIssue, for the
				// header id from column 12.
				sqlStatement = " UPDATE PURCHASEORDERHEADER POH_1 " + "SET POH_1.ORDERAMOUNT = "
						+ " ( SELECT SUM ( ( POL.QUANTITYORDERED - POL.QUANTITYCANCELLED ) * POL.PURCHASEPRICE ) "
						+ " FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
						+ "WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
						+ "AND POH.PURCHASEORDERHEADER_ID = POH_1.PURCHASEORDERHEADER_ID ) "
						+ "WHERE POH_1.PURCHASEORDERHEADER_ID = ? ";

				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, purchaseOrderHeaderID);
				stmt.executeUpdate();

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * Sums the ordered quantity of lines on priority 1 headers whose status is not PO code 40 or
	 * 50, matching the reservation row's stockroom, product, size and grade. No customer ownership
	 * condition is applied, unlike getCollection. The reservation id is not in the SQL text; it
	 * comes in through the SelectionCriteria handed to selectOneColumnGeneric.
	 */
	public long getQtyOrderedWithPriorityForSRPG(long srpgID) throws ServerArchipelException {
		String sqlString = " SELECT SUM(POL.QUANTITYORDERED) "
				+ "FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER PO, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
				+ " WHERE PO.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
				+ " AND PO.STATUS_ID NOT IN" + "	(SELECT T.STATUS_ID FROM STATUS T WHERE T.STATUSTYPE = 'PO' AND T.CODE IN ('40','50') ) "
				+ " AND PO.PRIORITY = 1 "
				+ "	AND SDI.STOCKROOM_ID = PO.STOCKROOM_ID " + "AND SDI.PRODUCT_ID = POL.PRODUCT_LINK_ID "
				+ "AND SDI.SIZEDEFINITION_ID = POL.SIZEDEFINITION_LINK_ID " + "AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
				+ "AND SRG.QUALITYGRADE_ID = POL.REQUESTEDGRADE_ID ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SRG.STOCKRESERVATIONPERGRADE_ID", 1, Long.valueOf(srpgID), 9);
		return ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);

	}

	/**
	 * Limits the new cancelled total and computes the returned amount the same way as
	 * updateQuantityOrderedDirectIssue, but writes only cancelled, timestamp and user; direct
	 * issue is untouched. The header's ORDERAMOUNT is then recomputed. Example: cancelled 2,
	 * ordered 10, received 5, qty 6 leave cancelled 5 and return 3.
	 */
	public int updateQuantityCancelledDeliverFromStock(long purchaseOrderLineID, int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtSelect = null;
		ResultSet rs = null;
		int quantityCancelled = 0;
		int qtyCancelledForUpdateOrdered = qty;
		long pohID = -1;
		try {
			String sqlString = "select QuantityCancelled, QuantityOrdered - QuantityReceived, PURCHASEORDERHEADER_ID "
					+ " from PurchaseOrderLine where purchaseorderline_id = ?";
			stmtSelect = con.prepareStatement(sqlString);
			stmtSelect.setLong(1, purchaseOrderLineID);
			rs = stmtSelect.executeQuery();
			if (rs.next()) {
				quantityCancelled = rs.getInt(1) + qty;
				int orderedMinusReceived = rs.getInt(2);
				if (quantityCancelled <= 0) {
					quantityCancelled = 0;
				} else if (quantityCancelled > orderedMinusReceived) {
					quantityCancelled = orderedMinusReceived;
					qtyCancelledForUpdateOrdered = orderedMinusReceived - rs.getInt(1);
				}
				pohID = rs.getLong(3);
			}

			String sqlStatement = " update purchaseorderline set "
					+ "quantitycancelled = ?, " + " timestamp = ?, " + "systemuser_id = ? "
					+ " where purchaseorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, quantityCancelled);
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, purchaseOrderLineID);

			stmt.executeUpdate();

			sqlStatement = " UPDATE PURCHASEORDERHEADER POH_1 " + "SET POH_1.ORDERAMOUNT = "
					+ " ( SELECT SUM ( ( POL.QUANTITYORDERED - POL.QUANTITYCANCELLED ) * POL.PURCHASEPRICE ) "
					+ " FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
					+ "WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
					+ "AND POH.PURCHASEORDERHEADER_ID = POH_1.PURCHASEORDERHEADER_ID ) "
					+ "WHERE POH_1.PURCHASEORDERHEADER_ID = ? ";
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pohID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				// The select has its own statement variable so it can be closed here; stmt holds
				// only the update statements.
				if (stmtSelect != null) {
					stmtSelect.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		}
		return qtyCancelledForUpdateOrdered;

	}

	// returns the purchase order number for the line id

	public long getPurchaseOrderNumber(long lineID) throws ServerArchipelException {
		// This start value is overwritten below on every path, so -1 is not returned.
		long pohNumber = -1;

		String sqlString = " SELECT POH.PURCHASEORDERNUMBER FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
				+ " WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID ";

		SelectionCriteria sc = new SelectionCriteria();
		// The line id arrives as a criteria condition rather than in the SQL text.
		sc.addCondition("pol.purchaseorderline_id", 1, Long.valueOf(lineID), 9);

		pohNumber = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);

		return pohNumber;
	}

	/**
	 * Adds qty to the named quantity column of one line, floored at 0, and sets the current time
	 * and user. Example: 3 plus -5 gives 0, and 3 plus 4 gives 7. A NULL column value matches
	 * neither CASE branch and stays NULL.
	 */
	public void updateQuantity(long purchaseOrderLineID, String column, int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// the column name is put into the statement, so it must be a plain identifier
			if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*"))
				throw new IllegalArgumentException("Invalid column : " + column);

			// The column name appears four times in the text, and the amount is bound three times,
			// once per use inside the CASE.
			sqlStatement = " update purchaseorderline set " + column + " =  "
					+ " (case when  " + column + " + ?  <= 0 then 0 " + " when  " + column + " + ?  > 0 then " + column
					+ " + ? end ) , "
					+ " timestamp = ?, systemuser_id = ? " + " where purchaseorderline_id = ? ";

			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, qty);
			stmt.setInt(2, qty);
			stmt.setInt(3, qty);
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(5, getSysUserID());
			stmt.setLong(6, purchaseOrderLineID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads the lines of the not-accepted stock transfer header with the highest id for this
	 * order, and only for orders of type 1. Transfer lines are matched on product and size against
	 * any line of the same order, not only pol. Returns the first transfer line whose shipped
	 * quantity equals pol's ordered quantity and whose grade equals pol's grade; otherwise the
	 * last line read, or null when none was read.
	 */
	public StockTransferLine getCollectionForStockTransferHeader_Product_Size(PurchaseOrderLine pol) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockTransferLine stl = null;

		try {
			String sqlStatement = " select s.STOCKTRANSFERLINE_ID,\n" + "       S.QTYACCEPTED, S.QTYREJECTED, S.QTYSHIPPED, s.QUALITYGRADE_ID \n"
					+ "       \n" + "  from STOCKTRANSFERLINE s, purchaseorderline pol, purchaseorderheader poh\n"
					+ " where s.STOCKTRANSFERHEADER_ID = (select max(STOCKTRANSFERHEADER_ID)\n"
					+ "                                  from STOCKTRANSFERHEADER STH\n"
					+ "                                 where STH.INTERNALPURCHASEORDERHEADER_ID =  poh.purchaseorderheader_id \n"
					+ "                                   and STH.ACCEPTED = 'N')\n"
					+ "   AND s.PRODUCT_LINK_ID = pol.product_link_id\n"
					+ "   AND s.SIZEDEFINITION_LINK_ID = pol.sizedefinition_link_id\n"
					+ "   AND pol.purchaseorderheader_id = poh.purchaseorderheader_id\n"
					+ "   AND  poh.purchaseorderheader_id = ? "
					+ "   and poh.purchaseordertype = 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pol.getPurchaseOrderHeader().getID());
			rs = stmt.executeQuery();
			// Counts the rows read, for the debug message only.
			int i = 0;
			while (rs.next()) {
				stl = new StockTransferLine(rs.getLong(1));
				stl.setQtyAccepted(rs.getLong(2));
				stl.setQtyRejected(rs.getLong(3));
				stl.setQtyShipped(rs.getLong(4));
				stl.setQualityGrade(new QualityGrade(rs.getLong(5)));
				if (stl.getQtyShipped() == pol.getQuantityOrdered()
						&& (pol.getQualityGrade().getID() == stl.getQualityGrade().getID())) {
					return stl;
				}

				i++;
			}

			pol.getPurchaseOrderHeader();
			// The message is written only when the header object in memory has type 1; this query
			// does not read that type.
			if (pol.getPurchaseOrderHeader() != null && pol.getPurchaseOrderHeader().getPurchaseorderType() == 1) {
				logger.debug(" Count =" + i
						+ ". No stocktransaction found to match  pol.getQuantityOrdered() &&  pol.getQualityGrade().getID()"
						+ pol.getID());
			}

			return stl;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return stl;

	}

	/**
	 * True only when the line exists and its uniqueitem column is Y. A missing line, or a handled
	 * failure, gives false.
	 */
	public boolean isPOlineUnique(long lineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "SELECT pol.uniqueitem " + "FROM purchaseorderline pol "
					+ "WHERE pol.purchaseorderline_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, lineID);

			rs = stmt.executeQuery();

			if (rs.next() && "Y".equals(rs.getString(1)))
				return true;
			else
				return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;

	}

	/**
	 * returns a List of the lines of a purchase order for checking in items.
	 * 
	 * @param purchaseOrderHeaderID
	 * @param showIncomplete
	 * @throws ServerArchipelException
	 */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long purchaseOrderHeaderID, boolean showIncomplete)
			throws ServerArchipelException {
		// Maps each line of the order into a DTOPurchaseOrderLine with id, code and description
		// for product, size, grade and the three modifications. A null modification gives a
		// DTOCode with id 0, because getLong returns 0 for NULL. A null confirmation user is read
		// as 0 here, not -999 as in the entity mapping. If the handler returns after a failure
		// before the query, the immutable empty list is returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOPurchaseOrderLine> result = Collections.emptyList();

		try {
			String sqlStatement = "select pol.purchaseorderline_id,\r\n" + "       p.product_id,\r\n" + "       p.code,\r\n"
					+ getCFsDescriptionSubSelect("p.product_id", "product") + ",\r\n" + "       sd.sizedefinition_id,\r\n"
					+ "       sd.code,\r\n" + getCFsDescriptionSubSelect("sd.sizedefinition_id", "sizedefinition") + ",\r\n"
					+ "       qg.qualitygrade_id,\r\n" + "       qg.code,\r\n"
					+ getCFsDescriptionSubSelect("qg.qualitygrade_id", "qualitygrade") + ",\r\n" + "       pol.uniqueitem,\r\n"
					+ "       pol.prewashbysupplier,\r\n" + "\t\t\t\tpol.modification1_id,\r\n"
					+ "       (select m.code\r\n" + "          from modification m\r\n"
					+ "         where m.modification_id = pol.modification1_id),\r\n"
					+ getCFsDescriptionSubSelect("pol.modification1_id", "modification") + ",\r\n"
					+ "\t\t\t\tpol.modification2_id,\r\n" + "       (select m.code\r\n" + "          from modification m\r\n"
					+ "         where m.modification_id = pol.modification2_id),\r\n"
					+ getCFsDescriptionSubSelect("pol.modification2_id", "modification") + ",\r\n"
					+ "\t\t\t\tpol.modification3_id,\r\n" + "       (select m.code\r\n" + "          from modification m\r\n"
					+ "         where m.modification_id = pol.modification3_id),\r\n"
					+ getCFsDescriptionSubSelect("pol.modification3_id", "modification") + ",\r\n"
					+ "       pol.quantityordered,\r\n" + "       pol.quantityreceived,\r\n"
					+ "       pol.quantitycancelled,\r\n" + "       pol.quantityconfirmed,\r\n"
					+ "       pol.confirmationuser_id,\r\n" + "       pol.confirmeddate,\r\n" + "       pol.remark,\r\n"
					+ "       pol.timestamp,\r\n" + "       pol.systemuser_id\r\n" + "  from purchaseorderline pol, \r\n"
					+ "       product p, \r\n" + "       sizedefinition sd, \r\n" + "       qualitygrade qg\r\n"
					+ " where pol.purchaseorderheader_id =?\r\n" + "   and pol.product_link_id = p.product_id\r\n"
					+ "   and pol.sizedefinition_link_id = sd.sizedefinition_id\r\n"
					+ "   and pol.requestedgrade_id = qg.qualitygrade_id\r\n";

			// Without showIncomplete, only lines with ordered above cancelled plus received are
			// returned.
			if (!showIncomplete)
				sqlStatement += " and pol.quantityordered > (pol.quantitycancelled + POL.quantityreceived) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID); // product
			stmt.setLong(index++, languageID); // size
			stmt.setLong(index++, languageID); // grade

			// modifications
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);

			// The header id placeholder comes last in the text, after the six description
			// sub-selects.
			stmt.setLong(index++, purchaseOrderHeaderID);

			rs = stmt.executeQuery();

			result = new ArrayList<DTOPurchaseOrderLine>();

			while (rs.next()) {
				index = 1;
				DTOPurchaseOrderLine line = new DTOPurchaseOrderLine();

				line.setID(rs.getLong(index++));

				line.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setSize(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setGrade(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setUniqueItem("Y".equals(rs.getString(index++)));

				line.setPrewashedBySupplier(1 == rs.getInt(index++));

				line.setModification1(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setModification2(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setModification3(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setQuantityOrdered(rs.getInt(index++));
				line.setQuantityReceived(rs.getInt(index++));
				line.setQuantityCancelled(rs.getInt(index++));
				line.setQuantityConfirmed(rs.getInt(index++));
				line.setConfirmationUserID(rs.getLong(index++));
				line.setConfirmedDate(rs.getDate(index++));
				line.setRemark(rs.getString(index++));
				line.setTimestamp(rs.getTimestamp(index++));
				line.setSystemUserID(rs.getLong(index++));

				result.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * returns a List of the lines of a internal purchase order for checking in
	 * items.
	 * 
	 * @param purchaseOrderHeaderID
	 * @param showIncomplete
	 * @throws ServerArchipelException
	 */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(long purchaseOrderHeaderID,
			boolean showIncomplete) throws ServerArchipelException {
		// Works like the check-in query for normal orders, but the grade comes from the stock
		// reservations of the work order stock transactions behind each line, so a line is split
		// into one row per grade. The ordered column holds the negated sum of those transaction
		// quantities: -4 and -2 give 6. The received column holds the received-in-stock history
		// for that line and grade.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOPurchaseOrderLine> result = Collections.emptyList();

		try {
			String sqlStatement = "SELECT POL.PURCHASEORDERLINE_ID,\r\n" + "      POL.PRODUCT_LINK_ID,\r\n"
					+ "       (SELECT P.CODE\r\n" + "          FROM PRODUCT P\r\n"
					+ "         WHERE P.PRODUCT_ID = POL.PRODUCT_LINK_ID),\r\n"
					+ getCFsDescriptionSubSelect("POL.PRODUCT_LINK_ID", "PRODUCT") + ",\r\n"
					+ "        POL.SIZEDEFINITION_LINK_ID,\r\n" + "       (SELECT SD.CODE\r\n"
					+ "          FROM SIZEDEFINITION SD\r\n"
					+ "         WHERE SD.SIZEDEFINITION_ID = POL.SIZEDEFINITION_LINK_ID),\r\n"
					+ getCFsDescriptionSubSelect("POL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ",\r\n"
					+ "      SRG.QUALITYGRADE_ID,\r\n" + "       (SELECT QG.CODE\r\n"
					+ "          FROM QUALITYGRADE QG\r\n"
					+ "         WHERE QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID),\r\n"
					+ getCFsDescriptionSubSelect("SRG.QUALITYGRADE_ID", "QUALITYGRADE") + ",\r\n"
					+ "       POL.UNIQUEITEM,\r\n" + "       POL.PREWASHBYSUPPLIER,\r\n"
					+ "       POL.MODIFICATION1_ID,\r\n" + "       (SELECT M.CODE\r\n" + "          FROM MODIFICATION M\r\n"
					+ "         WHERE M.MODIFICATION_ID = POL.MODIFICATION1_ID),\r\n"
					+ getCFsDescriptionSubSelect("POL.MODIFICATION1_ID", "MODIFICATION") + ",\r\n"
					+ "\t\t\t\tPOL.MODIFICATION2_ID,\r\n" + "       (SELECT M.CODE\r\n" + "          FROM MODIFICATION M\r\n"
					+ "         WHERE M.MODIFICATION_ID = POL.MODIFICATION2_ID),\r\n"
					+ getCFsDescriptionSubSelect("POL.MODIFICATION2_ID", "MODIFICATION") + ",\r\n"
					+ "\t\t\t\tPOL.MODIFICATION3_ID,\r\n" + "       (SELECT M.CODE\r\n" + "          FROM MODIFICATION M\r\n"
					+ "         WHERE M.MODIFICATION_ID = POL.MODIFICATION3_ID),\r\n"
					+ getCFsDescriptionSubSelect("POL.MODIFICATION3_ID", "MODIFICATION") + ",\r\n"
					+ "       -SUM(WOST.QUANTITY) SHIPQTY,\r\n" + "       (SELECT SUM(RSH.QUANTITY)\r\n"
					+ "  \t\t\t\t FROM RECEIVEINSTOCKHISTORY RSH, STOCKRESERVATIONPERGRADE SRGLOC\r\n"
					+ "         WHERE RSH.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n"
					+ "   \t\t\t\tAND RSH.STOCKRESERVATIONPERGRADE_ID = SRGLOC.STOCKRESERVATIONPERGRADE_ID\r\n"
					+ "   \t\t\t\tAND SRGLOC.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID),\r\n" + "       POL.QUANTITYCANCELLED,\r\n"
					+ "       POL.QUANTITYCONFIRMED,\r\n" + "       POL.CONFIRMATIONUSER_ID,\r\n"
					+ "       POL.CONFIRMEDDATE,\r\n" + "       POL.REMARK,\r\n" + "       POL.TIMESTAMP,\r\n"
					+ "       POL.SYSTEMUSER_ID\r\n" + "  FROM PURCHASEORDERHEADER       POH,\r\n"
					+ "       PURCHASEORDERLINE         POL,\r\n" + "       IPOLINESDOLINE            IPOL,\r\n"
					+ "       WORKORDERLINE             WOL,\r\n" + "       WORKORDERSTOCKTRANSACTION WOST,\r\n"
					+ "       STOCKTRANSACTION          ST,\r\n" + "       STOCKRESERVATIONPERGRADE  SRG\r\n"
					+ " WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID\r\n"
					+ "   AND IPOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n"
					+ "   AND IPOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n"
					+ "   AND WOST.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n"
					+ "   AND WOST.STOCKTRANSACTION_ID = ST.STOCKTRANSACTION_ID\r\n"
					+ "   AND ST.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID\r\n"
					+ "   AND POH.PURCHASEORDERTYPE = ?\r\n" + "   AND POH.PURCHASEORDERHEADER_ID = ?\r\n";

			// This filter is on line columns and applies before grouping, so it keeps or drops a
			// line for all of its grades at once.
			if (!showIncomplete)
				sqlStatement += " AND POL.QUANTITYORDERED > (POL.QUANTITYCANCELLED + POL.QUANTITYRECEIVED) ";

			sqlStatement += " GROUP BY POH.PURCHASEORDERHEADER_ID,\r\n" + "          POL.PURCHASEORDERLINE_ID,\r\n"
					+ "          POL.UNIQUEITEM,\r\n" + "          POL.PREWASHBYSUPPLIER,\r\n"
					+ "          SRG.QUALITYGRADE_ID,\r\n" + "          POL.PRODUCT_LINK_ID,\r\n"
					+ "          POL.SIZEDEFINITION_LINK_ID,\r\n" + "          POL.REQUESTEDGRADE_ID,\r\n"
					+ "          POL.UNIQUEITEM,\r\n" + "          POL.PREWASHBYSUPPLIER,\r\n"
					+ "          POL.MODIFICATION1_ID,\r\n" + "          POL.MODIFICATION2_ID,\r\n"
					+ "          POL.MODIFICATION3_ID,\r\n" + "          POL.QUANTITYRECEIVED,\r\n"
					+ "          POL.QUANTITYCANCELLED,\r\n" + "          POL.QUANTITYCONFIRMED,\r\n"
					+ "          POL.CONFIRMATIONUSER_ID,\r\n" + "          POL.CONFIRMEDDATE,\r\n"
					+ "          POL.REMARK,\r\n" + "          POL.TIMESTAMP,\r\n" + "          POL.SYSTEMUSER_ID\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID); // POL product
			stmt.setLong(index++, languageID); // POL size
			stmt.setLong(index++, languageID); // SRG QG
			stmt.setLong(index++, languageID); // POL modification 1
			stmt.setLong(index++, languageID); // POL modification 2
			stmt.setLong(index++, languageID); // POL modification 3
			// Only orders of type 1 are read, the same type the stock transfer lookup requires.
			stmt.setInt(index++, 1); // purchase order type
			stmt.setLong(index++, purchaseOrderHeaderID); // purchase order

			rs = stmt.executeQuery();

			result = new ArrayList<DTOPurchaseOrderLine>();

			while (rs.next()) {
				index = 1;
				DTOPurchaseOrderLine line = new DTOPurchaseOrderLine();

				line.setID(rs.getLong(index++));

				line.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setSize(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setGrade(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setUniqueItem("Y".equals(rs.getString(index++)));

				line.setPrewashedBySupplier(1 == rs.getInt(index++));

				line.setModification1(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setModification2(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setModification3(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

				line.setQuantityOrdered(rs.getInt(index++));
				line.setQuantityReceived(rs.getInt(index++));
				line.setQuantityCancelled(rs.getInt(index++));
				line.setQuantityConfirmed(rs.getInt(index++));
				line.setConfirmationUserID(rs.getLong(index++));
				line.setConfirmedDate(rs.getDate(index++));
				line.setRemark(rs.getString(index++));
				line.setTimestamp(rs.getTimestamp(index++));
				line.setSystemUserID(rs.getLong(index++));

				result.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns every line of the header with product, size and grade codes. Ordered minus cancelled
	 * is stored in quantityOrderedStock, not quantityOrdered; for example, 10 ordered and 3
	 * cancelled give 7. The grade object is created even for a null id, which then reads as 0,
	 * while each modification is created only when its id is not null.
	 */
	public ArrayList<PurchaseOrderLine> getPurchaseOrderLineForPOH(long pohID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseOrderLine> result = new ArrayList<PurchaseOrderLine>();

		try {
			String sqlStatement = "SELECT POL.PURCHASEORDERLINE_ID,\r\n" + "       POL.PRODUCT_LINK_ID,\r\n"
					+ "       (SELECT P.CODE\r\n" + "          FROM PRODUCT P\r\n"
					+ "         WHERE POL.PRODUCT_LINK_ID = P.PRODUCT_ID),\r\n" + "       POL.SIZEDEFINITION_LINK_ID,\r\n"
					+ "       (SELECT SD.CODE\r\n" + "          FROM SIZEDEFINITION SD\r\n"
					+ "         WHERE POL.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID),\r\n"
					+ "       POL.REQUESTEDGRADE_ID,\r\n" + "       (SELECT QG.CODE\r\n" + "          FROM QUALITYGRADE QG\r\n"
					+ "         WHERE POL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID), \r\n"
					+ "\t\t\t\tPOL.UNIQUEITEM,\r\n" + "       POL.QUANTITYORDERED - POL.QUANTITYCANCELLED,\r\n"
					+ "       POL.REMARK,\r\n" + "       POL.PREWASHBYSUPPLIER,\r\n" + "       POL.MODIFICATION1_ID,\r\n"
					+ "       POL.MODIFICATION2_ID,\r\n" + "       POL.MODIFICATION3_ID\r\n"
					+ "  FROM PURCHASEORDERLINE POL\r\n"
					+ " WHERE POL.PURCHASEORDERHEADER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pohID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;

				PurchaseOrderLine pol = new PurchaseOrderLine(rs.getLong(index++));
				pol.setProduct(new Product(rs.getLong(index++)));
				pol.getProduct().setCode(rs.getString(index++));
				pol.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				pol.getSizeDefinition().setCode(rs.getString(index++));
				pol.setQualityGrade(new QualityGrade(rs.getLong(index++)));
				pol.getQualityGrade().setCode(rs.getString(index++));

				pol.setUniqueitem("Y".equals(rs.getString(index++)));
				pol.setQuantityOrderedStock(rs.getInt(index++));
				pol.setRemark(rs.getString(index++));
				pol.setPrewashBySupplier(rs.getInt(index++));

				long modification1 = rs.getLong(index++);
				if (rs.wasNull())
					pol.setModification1(null);
				else {
					pol.setModification1(new Modification(modification1));
				}
				long modification2 = rs.getLong(index++);
				if (rs.wasNull())
					pol.setModification2(null);
				else {
					pol.setModification2(new Modification(modification2));
				}
				long modification3 = rs.getLong(index++);
				if (rs.wasNull())
					pol.setModification3(null);
				else {
					pol.setModification3(new Modification(modification3));
				}

				result.add(pol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Fills in the codes of the modifications already on pol. A missing modification is not
	 * created here, and a null code leaves the existing code in place.
	 */
	public void loadModificationsForPOL(PurchaseOrderLine pol) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select (select MD1.CODE \n" + "          from MODIFICATION MD1 \n"
					+ "         where MD1.MODIFICATION_ID = POL.MODIFICATION1_ID), \n"
					+ "       (select MD2.CODE \n" + "          from MODIFICATION MD2 \n"
					+ "         where MD2.MODIFICATION_ID = POL.MODIFICATION2_ID), \n"
					+ "       (select MD3.CODE \n" + "          from MODIFICATION MD3 \n"
					+ "         where MD3.MODIFICATION_ID = POL.MODIFICATION3_ID) \n"
					+ "  from PURCHASEORDERLINE POL \n" + " where POL.PURCHASEORDERLINE_ID = ? \n ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pol.getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;

				String modification_1 = rs.getString(index++);
				// wasNull refers to the getString just before it, so each check must directly
				// follow its own read.
				if (pol.getModification1() != null && !rs.wasNull()) {
					pol.getModification1().setCode(modification_1);
				}
				String modification_2 = rs.getString(index++);
				if (pol.getModification2() != null && !rs.wasNull()) {
					pol.getModification2().setCode(modification_2);
				}
				String modification_3 = rs.getString(index++);
				if (pol.getModification3() != null && !rs.wasNull()) {
					pol.getModification3().setCode(modification_3);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads the purchase price, the purchase order number and the currency for
	 * the given purchase order line id.
	 * 
	 * @param purchaseOrderLineID
	 * @throws ServerArchipelException
	 */
	public PurchaseOrderLine getPurchaseOrderLineInfoForAveragePOPrice(long purchaseOrderLineID) throws ServerArchipelException {
		// idx binds parameter 1 and is then reused to read columns 1 to 3: price, order number and
		// currency. The header is a new object without an id, carrying only the number and
		// currency. No matching line returns null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select POL.PURCHASEPRICE, PO.PURCHASEORDERNUMBER, PO.CURRENCY_ID\n"
					+ "  from PURCHASEORDERLINE POL join PURCHASEORDERHEADER PO on POL.PURCHASEORDERHEADER_ID = PO.PURCHASEORDERHEADER_ID\n"
					+ " where POL.PURCHASEORDERLINE_ID = ?";

			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx, purchaseOrderLineID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				PurchaseOrderLine pol = new PurchaseOrderLine(purchaseOrderLineID);
				pol.setPurchasePrice(rs.getDouble(idx++));
				pol.setPurchaseOrderHeader(new PurchaseOrderHeader());
				pol.getPurchaseOrderHeader().setPurchaseOrderNumber(rs.getLong(idx++));
				pol.getPurchaseOrderHeader().setCurrency(new Currency(rs.getLong(idx)));

				return pol;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
}
