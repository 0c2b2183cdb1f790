package obvatia.dal.garment;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.stereotype.Repository;

/**
 * Persistence for work order lines. The insert, update, delete and single-row load statements are
 * passed to PDPOChild, and this class adds the statements for modifications, purchase requests and
 * issue loading.
 */
@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    /**
     * Returns every modification recorded for one work order line together with the executor and
     * code from MODIFICATION. There is no order by, so the caller must sort on SEQUENCENUMBER if
     * order matters.
     */
    private static final String LOAD_MODIFICATION =
            "select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, W.SYSTEMUSER_ID, W.TIMESTAMP, M.EXECUTEDBY, M.CODE from WORKORDERLINEMODIFICATION W, MODIFICATION M where W.WORKORDERLINE_ID = ? AND W.MODIFICATION_ID = M.MODIFICATION_ID";

    private static final String ADD_MODIFICATION =
            "insert into WORKORDERLINEMODIFICATION(" +
                    " WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER," +
                    " SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ") ";

    /**
     * Removes every modification of the line at once, so modifications can be rewritten as a whole
     * set with ADD_MODIFICATION.
     */
    private static final String DELETE_MODIFICATION =
            "delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?";

    /**
     * Seven placeholders, bound in the listed column order.
     */
    private static final String INSERT_WOLPR =
            "insert into WORKORDERLINEPURCHREQ (" +
                    "WORKORDERLINEPURCHREQ_ID, " +
                    "WORKORDERLINE_ID, PURCHASEREQUEST_ID, REQUESTEDSTOCK, " +
                    "REQUESTEDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP) " +
                    "values (" + getParams(7) + ") ";

    /**
     * Same shape as INSERT_WOLPR, but keyed on a work order line emblem instead of the line
     * itself.
     */
    private static final String INSERT_WOLEPR =
            "insert into WORKORDERLINEEMBPURCHREQ (" +
                    "WORKORDERLINEEMBPURCHREQ_ID, " +
                    "WORKORDERLINEEMBLEM_ID, PURCHASEREQUEST_ID, REQUESTEDSTOCK, " +
                    "REQUESTEDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP) " +
                    "values (" + getParams(7) + ") ";

    /**
     * Columns for loading all lines of one work order. Readers access them by position, so new
     * columns must be appended at the end. B.ORIGIN comes from the work order, and the P. columns
     * are null when the product row is missing, because of the outer join.
     */
    private final String loadAllColumns =
            "select A.WORKORDERLINE_ID, A.WORKORDER_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, "
                    + " A.FINISHINGMETHOD_ID, A.REQUESTEDGRADE_ID, A.REASONCODE_ID, A.QUANTITYORDERED, "
                    + "A.COMPLETIONDATE, A.CODEUNIQUELY, "
                    + " A.INSTRUCTIONS, A.QUANTITYFILLED, A.QUANTITYPENDINGORDER, A.QUANTITYCANCELLED, "
                    + " A.SYSTEMUSER_ID, A.TIMESTAMP, A.PURCHASEORDERLINE_ID, A.EMBLEMTEMPLATE_ID, "
                    + "A.QUANTITYPICKED, A.QUANTITYSUBSTITUTE, A.salesprice, A.quantitytobecredited, "
                    + "A.quantityreturned,  B.ORIGIN, P.TYPEOFMERCHANDISE, "
                    + "P.RECORDPASSIVESTOCK, a.sladeliverydate, a.expecteddate , a.wearergarmentsbudgetvalue, "
                    + "A.DiscountPercentage  ,A.SALESITEM,A.STARTSERVICE,A.TOBEMOUNTED,A.QUANTITYFIRSTDELIVERY,"
                    + "A.QUANTITYMOUNTED,A.RENTALQTYADJUSTMENT_ID, P.USEGRADECATEGORYDEFECT, "
                    + "P.DELIVERFROMONPICKLISTRSC,P.DELIVERFROMONPICKLISTRSC_MO, "
                    + "P.DELIVERFROMONPICKLISTRSC_SN,  P.SHOWONPICKLISTRSC, A.SALESEMPLOYEE1_ID, E1.EMPLOYEENUMBER, "
                    + "E1.NAME,  A.SALESEMPLOYEE2_ID , E2.EMPLOYEENUMBER, E2.NAME, A.AVAILABILITY, "
                    + "A.SALESPRICEORIGIN, A.MANUALPRICECHANGE , "
                    + "QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID, A.EXECUTEDBY, DEFAULTSUPPLIER_ID, "
                    + "A.INITIALISSUED, A.PREWASH, A.INTERNALSHIPPINGDATE, A.REPLENISHMENTSEQUENCENUMBER, "
                    + "A.POLSEQUENCENUMBER, A.OLDWEARERINVENTORY_ID,   A.STARTRENTDATE, A.APPROVALSTATUS, "
                    + "A.MAXINVENTORYINCREASE, A.AVAILABILITYTIMESTAMP, SALESWEARER_ID ";

    /**
     * Product and both sales employees are outer joined so a line is still returned without them.
     * WORKORDER is comma-joined and matched in loadAllWhere.
     */
    private final String loadAllFrom =
            " from WORKORDERLINE A left outer join PRODUCT P on A.PRODUCT_LINK_ID = P.PRODUCT_ID "
                    + " left outer join employee e1 on e1.employee_id = a.salesemployee1_id "
                    + " left  outer join employee e2 on e2.employee_id = a.salesemployee2_id, "
                    + "\tWORKORDER B ";

    /**
     * Binds a single parameter, the work order id.
     */
    private final String loadAllWhere =
            " where A.WORKORDER_ID= ? AND A.WORKORDER_ID = B.WORKORDER_ID ";

    private PDFinishingMethod pdFinishingMethod;
    private PDReasonCode pdReasonCode;
    private PDQualityGrade pdQualityGrade;
    private PDCustomer pdCustomer;
    private PDSizeDefinition pdSizeDefinition;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDProduct pdProduct;
    private GarmentService garmentService;
    private PDWorkOrderLineReservation pdWorkOrderLineReservation;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;

    public PDWorkOrderLine() {
        // The insert has 54 columns and the update sets 53 columns plus the id in its where
        // clause. Parameter binding must follow these exact column orders, and any column added to
        // one statement must be added to the other and to LOAD.
        super(
                "insert into WORKORDERLINE "
                        + "(WORKORDERLINE_ID, WORKORDER_ID,PRODUCT_LINK_ID,"
                        + "SIZEDEFINITION_LINK_ID,FINISHINGMETHOD_ID, REQUESTEDGRADE_ID,"
                        + "REASONCODE_ID,QUANTITYORDERED,COMPLETIONDATE,"
                        + "CODEUNIQUELY,INSTRUCTIONS, QUANTITYFILLED,"
                        + "QUANTITYPENDINGORDER,QUANTITYCANCELLED,SYSTEMUSER_ID,"
                        + "TIMESTAMP,PURCHASEORDERLINE_ID, EMBLEMTEMPLATE_ID, Quantitypicked, ExpectedDate, "
                        + "QUANTITYSUBSTITUTE, salesprice, quantitytobecredited,quantityreturned, sladeliverydate, "
                        + "WEARERGARMENTSBUDGETVALUE, "
                        + "DiscountPercentage,SALESITEM,STARTSERVICE,TOBEMOUNTED,QUANTITYFIRSTDELIVERY,QUANTITYMOUNTED,RENTALQTYADJUSTMENT_ID,"
                        + " SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, REPLACEOPTION, OLDWEARERINVENTORY_ID, AVAILABILITY, "
                        + "SALESPRICEORIGIN, MANUALPRICECHANGE, QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID, EXECUTEDBY, DEFAULTSUPPLIER_ID, INITIALISSUED, "
                        + "PREWASH, INTERNALSHIPPINGDATE, REPLENISHMENTSEQUENCENUMBER, POLSEQUENCENUMBER, STARTRENTDATE, APPROVALSTATUS, "
                        + "MAXINVENTORYINCREASE, AVAILABILITYTIMESTAMP, SALESWEARER_ID ) "
                        + "values (" + getParams(54) + ")",
                "update WORKORDERLINE set " + "WORKORDER_ID= ?," +
                        "PRODUCT_LINK_ID= ?, " +
                        "SIZEDEFINITION_LINK_ID= ?," +
                        "FINISHINGMETHOD_ID= ?," +
                        "REQUESTEDGRADE_ID= ?," +
                        "REASONCODE_ID= ?, " +
                        "QUANTITYORDERED= ?," +
                        "COMPLETIONDATE= ?," +
                        "CODEUNIQUELY= ?," +
                        "INSTRUCTIONS= ?," +
                        "QUANTITYFILLED= ?, " +
                        "QUANTITYPENDINGORDER= ?," +
                        "QUANTITYCANCELLED= ?," +
                        "SYSTEMUSER_ID= ?," +
                        "TIMESTAMP= ?, " +
                        "PURCHASEORDERLINE_ID= ?," +
                        "EMBLEMTEMPLATE_ID= ?," +
                        "QUANTITYPICKED= ?, " +
                        "EXPECTEDDATE = ? , " +
                        "QUANTITYSUBSTITUTE = ?, " +
                        "salesprice = ?, " +
                        "quantitytobecredited = ? , " +
                        "quantityreturned = ?, " +
                        "sladeliverydate = ?, " +
                        "WEARERGARMENTSBUDGETVALUE = ?, " +
                        "DISCOUNTPERCENTAGE = ? ," +
                        "SALESITEM = ?, " +
                        "STARTSERVICE = ? ," +
                        "TOBEMOUNTED = ?, " +
                        "QUANTITYFIRSTDELIVERY = ?, " +
                        "QUANTITYMOUNTED = ?, " +
                        "RENTALQTYADJUSTMENT_ID = ?,    " +
                        "SALESEMPLOYEE1_ID = ? , " +
                        "SALESEMPLOYEE2_ID = ?, " +
                        "REPLACEOPTION = ?, " +
                        "OLDWEARERINVENTORY_ID = ?, " +
                        "AVAILABILITY = ?, " +
                        "SALESPRICEORIGIN = ?, " +
                        "MANUALPRICECHANGE = ?  , " +
                        "QUANTITYPHASEIN = ? , " +
                        "PHASEINWEARERINVENTORY_ID = ?, " +
                        "EXECUTEDBY = ?, " +
                        "DEFAULTSUPPLIER_ID = ?, " +
                        "INITIALISSUED = ?, " +
                        "PREWASH = ?, " +
                        "INTERNALSHIPPINGDATE = ?, " +
                        "REPLENISHMENTSEQUENCENUMBER = ?  , " +
                        "POLSEQUENCENUMBER = ?, " +
                        "STARTRENTDATE = ?, " +
                        "APPROVALSTATUS = ?, " +
                        "MAXINVENTORYINCREASE = ?, " +
                        "AVAILABILITYTIMESTAMP = ?, " +
                        "SALESWEARER_ID = ?  " +
                        "where WORKORDERLINE_ID = ? ",
                "delete from WORKORDERLINE where WORKORDERLINE_ID=? "
        );
        // Loads one line by id. Here EXPECTEDDATE is read after SLADELIVERYDATE, while the insert
        // binds it before QUANTITYSUBSTITUTE, so read and write positions differ.
        LOAD =
                "select workorderline_id, workorder_id, product_link_id, sizedefinition_link_id, finishingmethod_id, requestedgrade_id "
                        + "\t, reasoncode_id, quantityordered, completiondate, codeuniquely, instructions, quantityfilled "
                        + "\t, quantitypendingorder, quantitycancelled, systemuser_id, timestamp, purchaseorderline_id, emblemtemplate_id "
                        + "\t, quantitypicked, QUANTITYSUBSTITUTE, salesprice, quantitytobecredited, quantityreturned, sladeliverydate, expecteddate, "
                        + "wearergarmentsbudgetvalue, DiscountPercentage  "
                        + ", SALESITEM,STARTSERVICE,TOBEMOUNTED,QUANTITYFIRSTDELIVERY,QUANTITYMOUNTED,RENTALQTYADJUSTMENT_ID "
                        + ", SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID "
                        + ", REPLACEOPTION, OLDWEARERINVENTORY_ID, AVAILABILITY, SALESPRICEORIGIN, MANUALPRICECHANGE, QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID, EXECUTEDBY, DEFAULTSUPPLIER_ID "
                        + ", INITIALISSUED, PREWASH, INTERNALSHIPPINGDATE, REPLENISHMENTSEQUENCENUMBER, POLSEQUENCENUMBER, STARTRENTDATE, APPROVALSTATUS, MAXINVENTORYINCREASE, AVAILABILITYTIMESTAMP, SALESWEARER_ID "
                        + " from WORKORDERLINE where workorderline_id = ? ";
        // Reads the last user and timestamp of one line, used before an update to compare against
        // the values the caller loaded.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINE where WORKORDERLINE_ID = ?";
    }

    /**
     * Builds the work order line query used for issuing, with product, size, finishing, grade and
     * reason codes and descriptions plus any purchase order line data. Bind order depends on the
     * flags. When the product-and-size match branch below is taken, the purchase order line id is
     * bound first, then the work order id, then the purchase order line id again. Otherwise the
     * work order id comes first, followed by one purchase order line id or header id if either
     * filter flag is set.
     */
    protected String getSelectAllForIssue(boolean filterForPurchaseOrderLine, boolean filterForPurchaseOrder,
                                          boolean linked, int poReceiveOption) {
        StringBuffer sqlStatement = new StringBuffer();
        sqlStatement.append("select WORKORDERLINE.WORKORDERLINE_ID, WORKORDER_ID, WORKORDERLINE.PRODUCT_LINK_ID, ");
        sqlStatement.append(" WORKORDERLINE.SIZEDEFINITION_LINK_ID, WORKORDERLINE.FINISHINGMETHOD_ID, ");
        sqlStatement.append(" WORKORDERLINE.REQUESTEDGRADE_ID, WORKORDERLINE.REASONCODE_ID, " +
                " WORKORDERLINE.QUANTITYORDERED, " +
                " WORKORDERLINE.COMPLETIONDATE, WORKORDERLINE.STARTRENTDATE, ");
        sqlStatement.append(" WORKORDERLINE.CODEUNIQUELY, " +
                " WORKORDERLINE.INSTRUCTIONS, " +
                " WORKORDERLINE.QUANTITYFILLED, " +
                " WORKORDERLINE.QUANTITYPENDINGORDER, " +
                " WORKORDERLINE.QUANTITYCANCELLED,");
        sqlStatement.append(" WORKORDERLINE.SYSTEMUSER_ID, WORKORDERLINE.TIMESTAMP, ");
        sqlStatement.append(" PRODUCT.CODE, " +
                "PRODUCT_DESC.DESCRIPTION, ");
        sqlStatement.append(" SDEF.CODE, " +
                "SIZEDEFINITION_DESC.DESCRIPTION, ");
        sqlStatement.append(" FINISHINGMETHOD.CODE, " +
                "FINISHINGMETHOD_DESC.DESCRIPTION, ");
        sqlStatement.append(" QUALITYGRADE.CODE, " +
                "QUALITYGRADE_DESC.DESCRIPTION, QUALITYGRADE.PRIORITY, ");
        sqlStatement.append(" REASONCODE.CODE, " +
                "REASONCODE_DESC.DESCRIPTION, ");
        sqlStatement.append(" REASONCODE.INVENTORYTRIGGER, ");
        sqlStatement.append(" WORKORDERLINE.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.CODE, EMBLEMTEMPLATE.PRINTNAMELABEL,");
        sqlStatement.append(" WORKORDERLINE.QUANTITYPICKED, WORKORDERLINE.PURCHASEORDERLINE_ID, ");
        // Exposes the purchase order line reached through WORKORDERLINEPURCHORDLINE under its own
        // alias, so callers can tell it apart from the line's direct purchase order line.
        sqlStatement.append(" pol_slow_mov.PURCHASEORDERLINE_ID  WOLPOLID, ");

        // The direct purchase order line wins over the one reached through
        // WORKORDERLINEPURCHORDLINE, and 'N' is the result when neither exists, so this column is
        // never null.
        sqlStatement.append(" case  when PURCHASEORDERLINE.Purchaseorderline_Id is not null then\n" +
                "          PURCHASEORDERLINE.UNIQUEITEM\n" +
                "         when pol_slow_mov.Purchaseorderline_Id is not null then\n" +
                "          pol_slow_mov.UNIQUEITEM\n" +
                "         else\n" +
                "          'N'\n" +
                "       end case, ");
        // USDEF is outer joined below, so USDEF.CODE is null when the size definition has no
        // unfinished size definition.
        sqlStatement.append("SDEF.LENGTH, SDEF.UNFINISHEDSIZEDEFINITION_ID, ");
        sqlStatement.append(" USDEF.CODE, PRODUCT.RECORDPASSIVESTOCK, WORKORDERLINE.QUANTITYSUBSTITUTE , WORKORDERLINE.WEARERGARMENTSBUDGETVALUE, ");
        sqlStatement.append(" WORKORDERLINE.SalesPrice, WORKORDERLINE.DiscountPercentage, PRODUCT.ALTERNATIVESIZERESERVATION, PRODUCT.ORPACKCONTENTSALLOWED, ");
        // Open quantity on the purchase order line, taking the direct line first, then the linked
        // one, else 0. For example, 10 ordered, 2 cancelled and 3 received gives 5.
        sqlStatement.append(" case when PURCHASEORDERLINE.Purchaseorderline_Id is not null then\n" +
                "          PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                "          PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                "          PURCHASEORDERLINE.QUANTITYRECEIVED\n" +
                "         when pol_slow_mov.Purchaseorderline_Id is not null then\n" +
                "          pol_slow_mov.QUANTITYORDERED - pol_slow_mov.QUANTITYCANCELLED -\n" +
                "          pol_slow_mov.QUANTITYRECEIVED\n" +
                "         else\n" +
                "          0\n" +
                "       end case,  ");
        sqlStatement.append(" WORKORDERLINE.SALESWEARER_ID  ");
        sqlStatement.append("from WORKORDERLINE ");
        // Each call adds the join for the description table of one referenced entity, which
        // supplies the _DESC.DESCRIPTION columns selected above.
        sqlStatement.append(getCFsDescription("WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.REASONCODE_ID", "REASONCODE"));
        sqlStatement.append(" left outer join EMBLEMTEMPLATE on WORKORDERLINE.EMBLEMTEMPLATE_ID = ");
        sqlStatement.append(" EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID ");
        // Linked lines (or receive option 1) join on the line's own purchase order line; otherwise
        // a given purchase order line may be matched by product and size.
	    if (poReceiveOption == 1 || linked) {
	        sqlStatement.append(" left outer join purchaseorderline on purchaseorderline.purchaseorderline_id = " +
	                "WORKORDERLINE.purchaseorderline_id \n");
	        // The inner join sits inside the outer join, so pol_slow_mov is filled only when both
	        // the link row and its purchase order line exist; otherwise both stay null.
	        sqlStatement.append("   left outer join WORKORDERLINEPURCHORDLINE WOLPOL join purchaseorderline pol_slow_mov on WOLPOL.Purchaseorderline_Id = pol_slow_mov.purchaseorderline_id \n   on WOLPOL.PURCHASEORDERLINE_ID = WORKORDERLINE.PURCHASEORDERLINE_ID ");
	    } else {
		    if (filterForPurchaseOrderLine) {
		        // Inner join, so only lines whose product and size equal those of the given
		        // purchase order line are returned. Lines already tied to that purchase order
		        // line, directly or through WORKORDERLINEPURCHORDLINE, are left out. nvl turns a
		        // missing link into 0 so the inequality does not drop lines that have no purchase
		        // order line.
		        sqlStatement.append("join PURCHASEORDERLINE\n" +
		                "    on (\n" +
		                "        PURCHASEORDERLINE.PURCHASEORDERLINE_Id = ? and\n" +
		                "        WorkOrderLine.Product_Link_Id = PurchaseOrderLine.Product_Link_Id and\n" +
		                "        WorkOrderLine.Sizedefinition_Link_Id =\n" +
		                "        PurchaseOrderLine.Sizedefinition_Link_Id and\n" +
		                "        nvl(WorkOrderLine.PurchaseOrderLine_ID, 0) <>\n" +
		                "        PurchaseOrderLine.PurchaseOrderLine_ID and Not exists\n" +
		                "        (select wlpl.WORKORDERLINE_ID\n" +
		                "           from WORKORDERLINEPURCHORDLINE wlpl\n" +
		                "          where WLPL.WorkOrderLine_ID = WorkOrderLine.WorkOrderLine_ID\n" +
		                "            and WLPL.PurchaseOrderLine_ID =\n" +
		                "                PurchaseOrderLine.PurchaseOrderLine_ID)\n" +
		                "       ) join PURCHASEORDERLINE pol_slow_mov on pol_slow_mov.PURCHASEORDERLINE_Id = PURCHASEORDERLINE.PURCHASEORDERLINE_id ");
		    } else {
		        sqlStatement.append(" left outer join purchaseorderline on purchaseorderline.purchaseorderline_id = " +
		                "WORKORDERLINE.purchaseorderline_id \n");
		        sqlStatement.append("   left outer join WORKORDERLINEPURCHORDLINE WOLPOL join purchaseorderline pol_slow_mov on WOLPOL.Purchaseorderline_Id = pol_slow_mov.purchaseorderline_id \n   on WOLPOL.PURCHASEORDERLINE_ID = WORKORDERLINE.PURCHASEORDERLINE_ID ");
 		    }
	    }
        // These comma-joined tables are matched by equality in the where clause, so a line whose
        // product, size definition, finishing method, requested grade or reason code has no
        // matching row is not returned.
        sqlStatement.append(", PRODUCT, SIZEDEFINITION SDEF left outer join SIZEDEFINITION USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) , " +
                "FINISHINGMETHOD, " +
                "QUALITYGRADE, " +
                "REASONCODE ");
        // WORKORDER_ID is left unqualified; it resolves only while no other table in the from
        // clause has a column of that name.
        sqlStatement.append("where WORKORDER_ID = ? AND ");
        sqlStatement.append(" PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND ");
        sqlStatement.append(" SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND ");
        sqlStatement.append(" FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID AND ");
        sqlStatement.append(" QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID AND ");
        sqlStatement.append(" REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID ");
        // This filter takes precedence over the header filter when both flags are set. In the
        // product-and-size match branch it repeats the id already bound in the join, so that id
        // must be bound twice.
        if (filterForPurchaseOrderLine)
            sqlStatement.append(" and PURCHASEORDERLINE.PURCHASEORDERLINE_ID = ? ");
        else if (filterForPurchaseOrder)
            sqlStatement.append(" and PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = ? ");
        // Sorting by product, size and finishing codes keeps the lines of one product and size
        // together in a fixed order.
        sqlStatement.append(" order by PRODUCT.CODE, SDEF.CODE, FINISHINGMETHOD.CODE ");
        return sqlStatement.toString();
    }
}
