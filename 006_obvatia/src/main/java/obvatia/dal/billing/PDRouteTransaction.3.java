package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * This loads invoice adjustment route transactions for the check-in screen, with invoice
     * header, stop, customer, reason code, delivery point and invoice line details filled from one
     * query. Columns are read strictly by position, so the select list and the idx walk below must
     * change together.
     */
    public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions)
            throws ServerArchipelException {
        ArrayList<RouteTransaction> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The module flag adds one extra column (INVOICELINETYPE_REBILLADJUSTMENT) to the select
        // list, so the same flag must guard the matching read further down or every later column
        // index shifts by one.
        boolean hasUNFCUSTOM = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        String salesWearerName = " (select SW.NAME from GARMENTSALESHISTORY GSH, SALESWEARER SW "
                + "   where GSH.INVOICELINE_ID = IL.INVOICELINE_ID and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
                "     and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";
        try {
            // At least one selection condition is required so the query never runs over every
            // route transaction; an empty or null criteria object fails before any connection is
            // taken.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            con = Transaction.getConnection();
            // Only route transactions of category 1 are read, and type 707 is always left out.
            // When RT.INVOICELINE_ID is null the transaction adjusts no existing invoice line. The
            // invoice line columns then fall back to the transaction's own generic fields, for
            // example STRINGVALUE1 as the code, DOUBLEVALUE3 as the price and NUMBERVALUE10 as the
            // line type, and product, size and finishing method come from the linked wearer
            // inventory.
            String sqlStatement = "select RT.ROUTETRANSACTION_ID,\n" +
                    "       RTT.ROUTETRANSACTIONTYPE_ID,\n" +
                    "       RTT.FACTORYDESCRIPTION," +
                    "       RTT.APPROVEMANUALLY_YN,\n" +
                    "       RT.APPROVALSTATUS,\n" +
                    "       RT.MOBILEDEVICE_ID,\n" +
                    "       RT.INVOICEHEADER_ID,\n" +
                    "       (select IH.INVOICENUMBER\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_NUM,\n" +
                    "       (select IH.INVOICETYPE\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_TYPE,\n" +
                    "       (select IH.ADJUSTMENTREASON_ID\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ADJUSTMENTREASON_ID,\n" +
                    "\t\t\t\t(select IH.INVOICEDATE\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_DATE,\n" +
                    "\t\t\t\t(select IH.ROUTECONTROL_ID \n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ROUTECONTROL_ID,\n" +
                    "\t\t\t\t(select CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                    "          from INVOICEHEADER IH, CURRENCY \n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IH.CURRENCY_ID = CURRENCY.CURRENCY_ID) INV_AMT_DECIMALS,\n" +
                    "       RT.STRINGVALUE10,\n" +
                    "       NVL((select IHE.LOCKANDAUTOSETTLEONRA\n" +
                    "             from INVOICEHEADEREXTRAINFO IHE\n" +
                    "            where IHE.INVOICEHEADER_ID = RT.INVOICEHEADER_ID),\n" +
                    "           'N') LOCKANDAUTOSETTLEONRA,\n" +
                    " \t\t\tNVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID",
                    "ROUTETRANSACTIONTYPE", " ? ") + " , RTT.FACTORYDESCRIPTION) ROUTETRANSACTIONTYPE_DESC, \n" +
                    "       S.STOP_ID,\n" +
                    "       S.STOPNUMBER,\n" +
                    "       C.CUSTOMER_ID,\n" +
                    "       C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.MINIMUMINVOICEAMOUNT,\n" +
                    "       RCODE.REASONCODE_ID,\n" +
                    "       RCODE.CODE,\n" +
                    getCFsDescriptionSubSelect("rcode.REASONCODE_ID", "REASONCODE", " ? ") + " REASONCODE_DESC, \n" +
                    "       DP.DELIVERYPOINT_ID,\n" +
                    "       DP.CODE,\n" +
                    "       DP.DESCRIPTION,\n" +
                    "       RT.NUMBERVALUE1 ADJQTY,\n" +
                    "       RT.NUMBERVALUE2 ADJUSTMENTDELQTY,\n" +
                    "       RT.DOUBLEVALUE1 ADJAMT,\n" +
                    "       RT.DOUBLEVALUE11 as ORIGADJAMN,\n" +
                    "        RT.NUMBERVALUE11 as ORIGADJQTY,\n" +
                    "        RT.NUMBERVALUE12 as ORIGADJDELQTY,\n" +
                    "        case when RT.INVOICELINE_ID is null then -1 else ILP.INVOICELINE_ID end INVOICELINEPRODUCT_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then -1 else ILV.INVOICELINE_ID end INVOICELINEVARIOUS_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE1 else IL.CODE end INVOICELINE_CODE,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE2 else IL.DESCRIPTION end INVOICELINE_DESCRIPTION,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE3 else IL.PRICE end INVOICELINE_PRICE,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end INVOICELINE_TYPE_ID,\n" +
                    "       (select DESCRIPTION\n" +
                    "          from INVOICELINETYPE_DESC\n" +
                    "         where INVOICELINETYPE_DESC.INVOICELINETYPE_ID =\n" +
                    "               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)\n" +
                    "           and LANGUAGE_ID = ?) INVOICELINETYPE_DESC,\n" +
                    "       NVL((select ILS_D.DESCRIPTION\n" +
                    "             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS\n" +
                    "            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID\n" +
                    "              and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
                    "              and ILS.SUBTYPE = IL.INVOICELINESUBTYPE\n" +
                    "              and ILS_D.LANGUAGE_ID = ?),\n" +
                    "           (select ILS.FACTORYDESCRIPTION\n" +
                    "              from INVOICELINESUBTYPE ILS\n" +
                    "             where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
                    "               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) INVOICELINE_SUB_TYPE_DESC,\n" +
                    (hasUNFCUSTOM ? "(select REBILLADJUSTMENT\n" +
                            "          from INVOICELINETYPE ILT\n" +
                            "         where ILT.INVOICELINETYPE_ID =\n" +
                            "               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)) INVOICELINETYPE_REBILLADJUSTMENT,\n" : "") +
                    "       IL.LINENUMBER,\n" +
                    "       case when RT.INVOICELINE_ID is null then (select ILT.INCLUDEINMINIMUMCALC from INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10) else IL.SUBJECTTOMINIMUM end SUBJ_TO_MIN,\n" +
                    "       (select count(1) from INVOICELINE IL where IL.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = 17 ) MIN_INV_AMT_LINKED_TO_IH,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE1 else IL.BILLEDQTY end INVOICELINE_BILLED_QTY,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE1 else IL.AMOUNT end INVOICELINE_AMOUNT,\n" +
                    "       case when RT.INVOICELINE_ID is null then 'Y' else IL.EXTEND end INVOICELINE_EXTEND,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.PRODUCT_ID else ILP.PRODUCT_LINK_ID end INVOICELINE_PRODUCT_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end SIZEDEFINITION_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then SD.CODE else ILP.SIZECODE end SIZE_CODE,\n" +
                    "       (select DESCRIPTION\n" +
                    "          from SIZEDEFINITION_DESC\n" +
                    "         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID =\n" +
                    "               (case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end)\n" +
                    "           and LANGUAGE_ID = ?) SIZE_DESC,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end FINISHINGM_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then FM.CODE else ILP.FINISHINGMETHODCODE end FINISHINGM_CODE,\n" +
                    "       (select DESCRIPTION\n" +
                    "          from FINISHINGMETHOD_DESC\n" +
                    "         where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n" +
                    "               (case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end)\n" +
                    "           and LANGUAGE_ID = ?) FINISHINGM_DESC,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.WEAREREMPLOYMENT_ID else ILP.WEAREREMPLOYMENT_LINK_ID end WEAREREMPL_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.WEARER_ID else (select WE.WEARER_ID from WEAREREMPLOYMENT WE" +
                    "          where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) end WEARER_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE3 else nvl(ILP.WEARERNAME, " + salesWearerName + ") end WEARER_NAME,\n" +
                    "       case when RT.INVOICELINE_ID is null then W.WEARERNUMBER else ILP.WEARERNUMBER end WEARER_NUMBER,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE2 else ILP.DELIVEREDQTY end DELIVER_QTY,\n" +
                    "       case when RT.INVOICELINE_ID is null then NVL(" + getSQLForBillingMethod("SD.SIZEDEFINITION_ID") + ", " +
                    getSQLForBillingMethod("(select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')") +
                    ") else ILP.BILLINGMETHOD end BILLING_METHOD,\n" +
                    "       case when RT.INVOICELINE_ID is null then null else ILV.PERCENTAGE end INVOICE_LINE_PERCENTAGE,\n" +
                    "       RT.WEARERINVENTORY_ID,\n" +
                    "       RT.SYSTEMUSER_ID,\n" +
                    "       RT.TIMESTAMP,\n" +
                    "       RT.NUMBERVALUE6,\n" +
                    "       RT.NUMBERVALUE9,\n" +
                    "       RT.NUMBERVALUE10,\n" +
                    "       RT.PROCESSEDSTATUS,\n" +
                    "       RT.PROCESSERRORMESSAGE\n" +
                    "   from ROUTETRANSACTION RT\n" +
                    "  left outer join REASONCODE RCODE\n" +
                    "    on RT.REASONCODE_ID = RCODE.REASONCODE_ID\n" +
                    "  join ROUTETRANSACTIONTYPE RTT\n" +
                    "    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" +
                    "  join STOP S\n" +
                    "    on RT.STOP_ID = S.STOP_ID\n" +
                    "  join CUSTOMER C\n" +
                    "    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                    "  left outer join DELIVERYPOINT DP\n" +
                    "    on S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
                    "  left outer join INVOICELINE IL\n" +
                    "    on RT.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
                    "  left outer join INVOICELINEPRODUCT ILP\n" +
                    "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                    "  left outer join INVOICELINEVARIOUS ILV\n" +
                    "    on IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
                    "  left outer join WEARER W\n" +
                    "    on RT.WEARER_ID = W.WEARER_ID\n" +
                    "  left outer join WEARERINVENTORY WI\n" +
                    "    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
                    "  left outer join SIZEDEFINITION SD\n" +
                    "    on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                    "  left outer join FINISHINGMETHOD FM\n" +
                    "    on WI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                    " where RTT.ROUTETRANSACTIONCATEGORY_ID = 1 " +
                    " and RT.ROUTETRANSACTIONTYPE_ID != 707";

            // Each flag is taken out of the criteria with getAndRemoveCondition, so getSQLWhere
            // and doBindVariables never see it as a column filter. A present flag must hold a
            // Boolean, or the cast throws.
            SelectionCriteria.ConditionObject co = conditions.getAndRemoveCondition("showAdjustedSpecialChargeLines");
            // Special charge lines (type 16) are hidden unless the flag is true. Transactions
            // without an invoice line are always kept.
            if (co == null || !((Boolean) co.getValue())) {
                // unless requested, adjustments of special charge lines (type 16) are left out
                sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 16 or RT.INVOICELINE_ID is null) ");
            }
            co = conditions.getAndRemoveCondition("showAdjustedTaxLines");
            // Tax lines (type 18) are hidden unless the flag is true. An unlinked transaction
            // whose NUMBERVALUE6 is 18 is hidden as well.
            if (co == null || !((Boolean) co.getValue())) {
                // unless requested, adjustments of tax lines (type 18) are left out
                sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 18 or  RT.INVOICELINE_ID is null and " +
                        " (RT.NUMBERVALUE6 is null or RT.NUMBERVALUE6 <> 18))");
            }
            co = conditions.getAndRemoveCondition("showPendingAdjustmentsOnly");
            // This filter applies only when the flag is present and true. A missing or false flag
            // returns every approval status.
            if (co != null && ((Boolean) co.getValue())) {
                // only transactions with approval status 0 are returned
                sqlStatement = sqlStatement.concat(" and RT.APPROVALSTATUS = 0  ");
            }
            // Remaining criteria are ANDed after the fixed filters. Their placeholders follow the
            // six language binds.
            String sqlWhere = getSQLWhere(conditions);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Rows come out grouped by stop number, then invoice number, then device transaction
            // id, so a stop's adjustments stay together in the order the device made them.
            sqlStatement += " order by S.STOPNUMBER, INV_NUM, RT.DEVICETRANSACTION_ID ";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);

            // Exactly six language placeholders come before any WHERE binds, in select-list order:
            // route transaction type description, reason code description, invoice line type
            // description, invoice line subtype description, size description and finishing method
            // description. Adding or removing a translated sub-select means changing this count,
            // because doBindVariables continues from the index left here.
            for (int i = 0; i < 6; i++) {
                stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, conditions);
            }
            rs = stmt.executeQuery();
            int idx = 1;
            RouteTransaction rt = null;
            ret = new ArrayList<>();
            InvoiceLine invoiceline = null;
            InvoiceLineProduct invoicelineP = null;
            InvoiceLineVarious invoicelineV = null;
            while (rs.next()) {
                idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++));
                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                rt.getRouteTransactionType().setDescription(rs.getString(idx++));
                rt.getRouteTransactionType().setApproveManually_YN("Y".equals(rs.getString(idx++)));
                rt.setApprovalStatus(rs.getInt(idx++));
                // A copy of the approval status as loaded is kept separately from the editable
                // value.
                rt.setOldApprovalStatus(rt.getApprovalStatus());
                long mobileDeviceId = rs.getLong(idx++);
                // getLong returns 0 for SQL null, so wasNull decides whether a mobile device is
                // attached at all.
                if (!rs.wasNull()) {
                    rt.setMobileDevice(new MobileDevice(mobileDeviceId));
                }
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setInvoiceType(rs.getInt(idx++));
                long reasonCodeId = rs.getLong(idx++);
                // The adjustment reason is set only when the invoice header carries one.
                if (!rs.wasNull()) {
                    ih.setAdjustmentReason((new ReasonCode(reasonCodeId)));
                }
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setRouteControl(new RouteControl(rs.getLong(idx++)));
                // A null ROUTECONTROL_ID reads as 0 from getLong. In that case the placeholder
                // object is replaced with null, so an invoice without route control has no route
                // control object.
                if (rs.wasNull()) ih.setRouteControl(null);
                ih.setCurrency(new Currency());
                ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                rt.setInvoiceHeader(ih);
                rt.setStringValue10(rs.getString(idx++));
                rt.setLockAndAutoSettleOnRA(("Y".equals(rs.getString(idx++))));
                // The type description for the current session language is added as a description
                // entry. It is NVL-ed to the factory description in SQL, so it is not null when
                // the type has no translation.
                rt.getRouteTransactionType().addDescription(
                        new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                rt.setStop(new Stop(rs.getLong(idx++)));
                rt.getStop().setStopNumber(rs.getInt(idx++));
                rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
                rt.getStop().getCustomer().setName(rs.getString(idx++));
                rt.getStop().getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                // The invoice header shares the same Stop and Customer instances as the
                // transaction, so a change made through either one is seen by both.
                rt.getInvoiceHeader().setCustomer(rt.getStop().getCustomer());
                rt.getInvoiceHeader().setStop(rt.getStop());
                long reasonCodeID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setReasonCode(new ReasonCode(reasonCodeID));
                    rt.getReasonCode().setCode(rs.getString(idx++));
                    rt.getReasonCode().addDescription(
                            new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    // When the reason code is null, its code and description columns are skipped
                    // so the next read lands on DELIVERYPOINT_ID.
                    idx += 2;
                }
                long deliveryPointID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
                    rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
                } else {
                    // When the delivery point is null, its code and description columns are
                    // skipped so the next read lands on ADJQTY.
                    idx += 2;
                }
                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue11(rs.getDouble(idx++));
                rt.setNumberValue11(rs.getLong(idx++));
                rt.setNumberValue12(rs.getLong(idx++));
                // A transaction without an invoice line gets -1 in the product-line column, which
                // is not SQL null. So a product line object with id -1 is still built and holds
                // the fallback values read below.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    invoicelineP = new InvoiceLineProduct(id);
                    invoiceline = invoicelineP;
                }
                // The various-line column is also -1 for unlinked transactions. Only a real id of
                // zero or more replaces the product line chosen above.
                id = rs.getLong(idx++);
                if (!rs.wasNull() && id > -1) {
                    invoicelineV = new InvoiceLineVarious(id);
                    invoiceline = invoicelineV;
                }
                rt.setInvoiceLine(invoiceline);
                rt.getInvoiceLine().setCode(rs.getString(idx++));
                rt.getInvoiceLine().setDescription(rs.getString(idx++));
                // A null price is stored as -999.0 so later code can tell "no price" apart from a
                // real price of zero.
                double price = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    rt.getInvoiceLine().setPrice(-999.0);
                } else {
                    rt.getInvoiceLine().setPrice(price);
                }
                rt.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                String description = rs.getString(idx++);
                rt.getInvoiceLine().getInvoiceLineType()
                        .addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), description));
                // The same translated description is set both as a language entry and as the plain
                // description of the line type.
                invoiceline.getInvoiceLineType().setDescription(description);
                invoiceline.setInvoicelineSubTypeDescription(rs.getString(idx++));
                // This read exists only when the module added the rebill column to the select
                // list.
                if (hasUNFCUSTOM) {
                    invoiceline.getInvoiceLineType().setRebillAdjustment(("Y".equals(rs.getString(idx++))));
                }
                // LINENUMBER comes only from the joined invoice line, so it is null exactly when
                // the transaction is not tied to an existing line. The wasNull check on it sets
                // that flag.
                invoiceline.setLineNumber(rs.getInt(idx++));
                rt.setRouteTransactionLinkedToExistingInvoiceLine(!rs.wasNull());
                rt.getInvoiceLine().setSubjectToMinimum(("Y".equals(rs.getString(idx++))));
                // This counts invoice lines of type 17 on the same invoice header. Any count above
                // zero marks the invoice as having minimum-invoice-amount lines.
                rt.setInvoiceHasMinInvLinesLinked(rs.getInt(idx++) > 0);
                rt.getInvoiceLine().setBilledQty(rs.getInt(idx++));
                rt.getInvoiceLine().setAmount(rs.getDouble(idx++));
                rt.getInvoiceLine().setExtend(("Y".equals(rs.getString(idx++))));
                // This branch reads the thirteen columns from INVOICELINE_PRODUCT_ID through
                // BILLING_METHOD. The id -1 case goes here too, so unlinked transactions pick up
                // product data from wearer inventory.
                if (invoiceline instanceof InvoiceLineProduct || invoiceline.getID() == -1) {
                    long idProduct = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setProduct(null);
                    } else
                        ((InvoiceLineProduct) invoiceline).setProduct(new Product(idProduct));

                    // When there is no size, its code and description columns are skipped so idx
                    // stays aligned with the select list.
                    long idSizeDefinition = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setSizeDefinition(null);
                        idx += 2;
                    } else {
                        ((InvoiceLineProduct) invoiceline).setSizeDefinition((new SizeDefinition(idSizeDefinition)));
                        ((InvoiceLineProduct) invoiceline).getSizeDefinition().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getSizeDefinition().addDescription(
                                new DescriptionObject('X', this.getSession().getCurrentLanguage(),
                                        rs.getString(idx++)));
                    }

                    // When there is no finishing method, its code and description columns are
                    // skipped in the same way.
                    long idFinMeth = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setFinishingMethod(null);
                        idx += 2;
                    } else {
                        ((InvoiceLineProduct) invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
                        ((InvoiceLineProduct) invoiceline).getFinishingMethod().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getFinishingMethod().addDescription(
                                new DescriptionObject('X', this.getSession().getCurrentLanguage(),
                                        rs.getString(idx++)));
                    }

                    // With no wearer employment, the WEARER_ID column is skipped and WEARER_NAME
                    // is kept as the sales wearer name. For product lines that name comes from
                    // GARMENTSALESHISTORY through the NVL fallback. WEARER_NUMBER is then skipped.
                    long idWearerEmp = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setWearerEmployment(null);
                        idx += 1;
                        ((InvoiceLineProduct) invoiceline).setSalesWearerName(rs.getString(idx++));
                        idx += 1;
                    } else {
                        ((InvoiceLineProduct) invoiceline).setWearerEmployment((new WearerEmployment(idWearerEmp)));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                    }
                    ((InvoiceLineProduct) invoiceline).setDeliveredQty(rs.getDouble(idx++));
                    ((InvoiceLineProduct) invoiceline).setBillingMethod(rs.getInt(idx++));
                    // This skips INVOICE_LINE_PERCENTAGE, which only applies to various lines.
                    idx += 1;
                } else if (invoiceline instanceof InvoiceLineVarious) {
                    // This skips the thirteen product-only columns to reach the percentage column.
                    idx += 13;
                    ((InvoiceLineVarious) invoiceline).setPercentage(rs.getDouble(idx++));
                }
                long wearerInventoryId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    rt.setWearerInventory(null);
                } else {
                    rt.setWearerInventory((new WearerInventory(wearerInventoryId)));
                }
                rt.setSystemUserID(rs.getLong(idx++));
                rt.setTimestamp(rs.getTimestamp(idx++));
                rt.setNumberValue6(rs.getLong(idx++));
                rt.setNumberValue9(rs.getLong(idx++));
                rt.setNumberValue10(rs.getLong(idx++));
                rt.setProcessStatus(rs.getInt(idx++));
                // This is the last select-list column, so the index is not advanced.
                rt.setProcessErrorMessage(rs.getString(idx));
                ret.add(rt);
            }
        } catch (SQLException ex) {
            // On a SQL error the handler is called and whatever was built so far is returned. That
            // is null if the failure came before the list was created, or a partial list if it
            // came during iteration.
            ExceptionHandlerServer.handle(ex);
            return ret;
        } finally {
            // The result set and statement are closed on every path.
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

}
