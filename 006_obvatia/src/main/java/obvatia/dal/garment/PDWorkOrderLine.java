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
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.Modification;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Iterator;
import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.exceptions.ExhaustedResultSetException;
import java.time.LocalDate;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Types;
import obvatia.bl.garment.OrderPriority;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.customer.CustomerActivities;
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.util.ABSDateUtils;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.util.ABSStringUtils;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.HelperService;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ExceptionHandler;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.DTOWorkOrderLineApproval;
import obvatia.bl.garment.DTOWorkOrdersPerProduct;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.bl.garment.DTOStockroomForWO;
import obvatia.bl.garment.DTOWorkOrderForWOPerProduct;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOStockroomLocation;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.wof.response.WorkOrderFulfillmentDTO;
import obvatia.dto.wof.response.WorkOrderFulfillmentModificationDTO;
import obvatia.dto.wof.response.WorkOrderLineDTO;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import obvatia.dto.issueworkordersinbatch.DTOIssueWorkOrdersInBatch;
import obvatia.bl.issueworkordersinbatch.DTOWorkOrderLineSelectionFilter;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.dto.issueworkordersinbatch.DTOIssueWorkOrdersInBatchDetails;
import obvatia.bl.issueworkordersinbatch.DTOPurchaseInfo;
import obvatia.dto.contract.DTOProductListPerCustomer;
import java.util.HashMap;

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

    /**
     * Builds the query that loads the lines of one work order with their code and description
     * lookups, the customer columns of the header and, for a stock transfer header, the matching
     * transfer line quantities.
     */
    protected String getSelectAllForIssuePush(long stockTransferHeaderID) {
        String sqlStatement;

        sqlStatement = "select WORKORDERLINE_ID, " +
                "WORKORDER.WORKORDER_ID, " +
                "WORKORDERLINE.PRODUCT_LINK_ID, " +
                " WORKORDERLINE.SIZEDEFINITION_LINK_ID, " +
                "WORKORDERLINE.FINISHINGMETHOD_ID, " +
                " WORKORDERLINE.REQUESTEDGRADE_ID, " +
                "WORKORDERLINE.REASONCODE_ID, " +
                " WORKORDERLINE.QUANTITYORDERED, " +
                " WORKORDERLINE.COMPLETIONDATE, " +
                " WORKORDERLINE.CODEUNIQUELY, " +
                " WORKORDERLINE.INSTRUCTIONS, " +
                " WORKORDERLINE.QUANTITYFILLED, " +
                " WORKORDERLINE.QUANTITYPENDINGORDER, " +
                " WORKORDERLINE.QUANTITYCANCELLED," +
                " WORKORDERLINE.SYSTEMUSER_ID," +
                " WORKORDERLINE.TIMESTAMP, " +
                " PRODUCT.CODE," +
                " PRODUCT_DESC.DESCRIPTION, " +
                " SDEF.CODE," +
                " SIZEDEFINITION_DESC.DESCRIPTION, " +
                " FINISHINGMETHOD.CODE," +
                " FINISHINGMETHOD_DESC.DESCRIPTION, " +
                " QUALITYGRADE.CODE," +
                " QUALITYGRADE_DESC.DESCRIPTION, " +
                " REASONCODE.CODE," +
                " REASONCODE_DESC.DESCRIPTION, " +
                " QUALITYGRADE.PRIORITY," +
                " REASONCODE.INVENTORYTRIGGER " +
                " , PRODUCT.RECORDPASSIVESTOCK," +
                " PRODUCT.typeofmerchandise," +
                "(select sr.usegradecategorydefect from stockroom sr, workorder wo where sr.stockroom_id = wo.processingstockroom_id and wo.workorder_id=WORKORDERLINE.Workorder_Id)  " +
                " , product.usegradecategorydefect ";

        // A header ID of -1 or less means no stock transfer: no stock transfer join, no extra bind
        // parameter and no UNIQUELYCODED filter are added.
        if(stockTransferHeaderID > -1L) {
                sqlStatement = sqlStatement +
                        " ," +
                        "STL.QTYACCEPTED, " +
                        "STL.QTYSHIPPED-STL.QTYACCEPTED-STL.QTYREJECTED, " +
                        "STL.STOCKTRANSFERLINE_ID, " +
                        "STL.UNIQUELYCODED, " +
                        "STL.QUALITYGRADE_ID, " +
                        "STL.CODE ";
            } else {
                 // Six nulls stand in for the six stock transfer columns so the later customer
                 // columns stay at the same positions whether or not a transfer header is given.
                 sqlStatement = sqlStatement +
                        " , null, null, null, null, null, null ";
            }

        sqlStatement +=
                " ,CUSTOMER.CUSTOMER_ID," +
                        " CUSTOMER.MASTERACCOUNT_ID," +
                        " CUSTOMER.DEBTOR_ID," +
                        " CUSTOMER.COMMONCUSTOMER_ID," +
                        " CUSTOMER.OTHERCUSTOMER_ID " +
                " from WORKORDERLINE " +
                getCFsDescription("WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT") +
                getCFsDescription("WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
                getCFsDescription("WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                getCFsDescription("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                getCFsDescription("WORKORDERLINE.REASONCODE_ID", "REASONCODE") +
                (stockTransferHeaderID > -1L ? " LEFT OUTER JOIN (" +
                " SELECT STL_IN.QTYACCEPTED, " +
                "STL_IN.QTYSHIPPED, " +
                "STL_IN.QTYREJECTED, " +
                "STL_IN.STOCKTRANSFERLINE_ID, " +
                "STL_IN.UNIQUELYCODED, " +
                "STL_IN.QUALITYGRADE_ID, " +
                "QG_IN.CODE, " +
                "STL_IN.SIZEDEFINITION_LINK_ID, " +
                "STL_IN.PRODUCT_LINK_ID, " +
                "STL_IN.STOCKTRANSFERHEADER_ID " +
                " FROM STOCKTRANSFERLINE STL_IN, QUALITYGRADE QG_IN " +
                " WHERE STL_IN.QUALITYGRADE_ID = QG_IN.QUALITYGRADE_ID " +
                " )STL ON " +
                "  STL.STOCKTRANSFERHEADER_ID = ? " +
                " AND STL.PRODUCT_LINK_ID=WORKORDERLINE.PRODUCT_LINK_ID " +
                " AND STL.SIZEDEFINITION_LINK_ID=WORKORDERLINE.SIZEDEFINITION_LINK_ID " : " ") +
                ", " +
                "PRODUCT" + ", " +
                "SIZEDEFINITION" + " SDEF left outer join " + "SIZEDEFINITION" + " USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) " + ", " +
                "FINISHINGMETHOD" + ", " +
                "QUALITYGRADE" + ", " +
                "REASONCODE" + ", " +
                "WORKORDER" + ", " + "CUSTOMER " +
                " where WORKORDERLINE.WORKORDER_ID = ? AND " +
                " PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND " +
                " SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND " +
                " FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID AND " +
                " QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID AND " +
                " REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
                " AND WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID " +
                " AND WORKORDER.CUSTOMER_LINK_ID=CUSTOMER.CUSTOMER_ID" +
                (stockTransferHeaderID > -1L ?
                " AND STL.UNIQUELYCODED = DECODE (WORKORDERLINE.CODEUNIQUELY, 'Y', 2, 'N', 0) " :
                " ");

        // Callers read columns by position, so the select list must keep its order, with the six
        // stock transfer columns always at the same offsets.
        sqlStatement = sqlStatement + " order by PRODUCT.CODE, SDEF.CODE, FINISHINGMETHOD.CODE ";
        return sqlStatement;
    }

    /**
     * Builds the query for customer product list entries that are active today, are of merchandise
     * type 3 and have no line yet on the given work order; bind customer ID first, then work order
     * ID.
     */
    protected String getSelectForAddZeroLines() {
        String sqlStatement = "";
        sqlStatement = "select PLPC.PRODUCT_ID, PRD.CODE, \n" +
                getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") +
                ",        PLPC.SIZEDEFINITION_ID, \n" +
                "       (select CODE \n" +
                "          from SIZEDEFINITION SD \n" +
                "         where PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID), \n" +
                getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") +
                ",        PLPC.FINISHINGMETHOD_ID, \n" +
                "       (select CODE \n" +
                "          from FINISHINGMETHOD FM \n" +
                "         where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID), \n" +
                getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                ",        PRD.DEFAULTSALESGRADE_ID, \n" +
                "       (select CODE \n" +
                "          from QUALITYGRADE QG \n" +
                "         where PRD.DEFAULTSALESGRADE_ID = QG.QUALITYGRADE_ID), \n" +
                getCFsDescriptionSubSelect("PRD.DEFAULTSALESGRADE_ID", "QUALITYGRADE") +
                ",        PLPC.CODEUNIQUELY, \n" +
                "       PLPC.DEFAULTSUPPLIER_ID \n" +
                "  from PRODUCTLISTPERCUSTOMER PLPC \n" +
                "  join PRODUCT PRD on PLPC.PRODUCT_ID=PRD.PRODUCT_ID \n" +
                " where CUSTOMER_ID = ? \n" +
                "   and DATEACTIVE <= sysdate \n" +
                "   and DATEINACTIVE >= sysdate \n" +
                "   and PRD.ACTIVE = 'Y' \n" +
                "   and PRD.TYPEOFMERCHANDISE = 3 \n" +
                "   and (PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID) not in \n" +
                "       (select PRODUCT_LINK_ID, SIZEDEFINITION_ID \n" +
                "          from WORKORDERLINE WOL \n" +
                "          join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID \n" +
                "         where WO.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" +
                "           and WO.WORKORDER_ID = ?) \n" +
                "   and PLPC.FINISHINGMETHOD_ID = \n" +
                "                                 (select min(PLPCF.FINISHINGMETHOD_ID) \n" +
                "                                    from PRODUCTLISTPERCUSTOMER PLPCF \n" +
                "                                   where PLPCF.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                "                                     and PLPCF.PRODUCT_ID = plpc.PRODUCT_ID \n" +
                "                                     and PLPCF.SIZEDEFINITION_ID = plpc.SIZEDEFINITION_ID)";
        return sqlStatement;
    }

    /**
     * Runs after a line is created, and also after a store, so each step here runs again on every
     * save of a line.
     */
    @Override
    protected void actionsAfterCreate(WorkOrderLine po) throws ServerArchipelException {
        WorkOrderLine wo = po;

        storeAllModifications(wo.getID(), wo.getAllWorkOrderLineModification());
        updateWorkOrderLineExecutedBy(wo.getID());
        // A failure while updating the header's executed-by is ignored so it cannot abort saving
        // the line.
        try {
            garmentService.updateWorkOrderExecutedBy(wo.getWorkOrder().getID());
        }catch(Exception e){

        }

        genericStoreAll(wo.getID(), wo.getAllEmblems());

        // Only for origins 1 and 2 and only when the work order has exactly one line, i.e. the
        // line just saved is its first; later lines leave the header's internal business unit as
        // it is.
        if (hasInternalCalc() && wo.getWorkOrder() != null &&
                (wo.getWorkOrder().getOrigin() == 2 ||
                wo.getWorkOrder().getOrigin() == 1))
        {
            int noLines = getNoWOLines(wo.getWorkOrder().getID());
            if (noLines == 1)
            {
				// first line of the work order: set the header's internal business unit
				WorkOrder parentWO = getWorkOrderMinInfo(wo.getWorkOrder().getID());
				if (parentWO != null) {
					// Lookup order: customer and product within the header's business unit, then
					// customer and product for any business unit (-1), then the session's current
					// business unit. A null result or an ID of 0 counts as not found.
					BusinessUnit internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());
					if (internalBU == null || internalBU.getID() == 0L)
						internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), -1L);
					if(internalBU==null || internalBU.getID()==0L)
						internalBU = getSession().getCurrentBusinessUnit();

					updateWorkOrderInternalBU(wo.getWorkOrder().getID(), internalBU.getID());
				}
			}
		}

		// Only for origin 4 and only on the first line, the header's invoice business unit is set
		// once from the first line's product.
		if (hasTrade() && wo.getWorkOrder() != null &&
				 wo.getWorkOrder().getOrigin() == 4) {
			int noLines = getNoWOLines(wo.getWorkOrder().getID());
			if (noLines == 1) {
				// first line of the work order: set the header's invoice business unit
				WorkOrder parentWO = getWorkOrderMinInfo(wo.getWorkOrder().getID());
				if (parentWO != null) {
					long invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());
					// An ID of 0 or less counts as not found and moves on to the next fallback,
					// ending with the session's current business unit.
					if (invoiceBU <= 0L)
						invoiceBU = pdCustomerActivities.getInvoiceBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID());
					if(invoiceBU<=0L)
						invoiceBU = getSession().getCurrentBusinessUnit().getID();

					updateWorkOrderInvoiceBU(wo.getWorkOrder().getID(), invoiceBU);
				}
			}
		}
	}

	@Override
	protected void actionsAfterStore(WorkOrderLine po) throws ServerArchipelException {
		// A store repeats all create-time actions, including writing modifications and emblems
		// again.
		this.actionsAfterCreate(po);
	}

	/**
	 * The loadAll overloads default every omitted flag to false and pass on to the next longer
	 * overload.
	 */
	@Override
	public ArrayList loadAll(long parentID)
			throws ServerArchipelException {
		return loadAll(parentID, false, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo)
			throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo,
			boolean loadFulfillmentGroupInfo)
			throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, loadFulfillmentGroupInfo, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo, boolean loadFulfillmentGroupInfo,
			boolean forSales) throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo, boolean loadFulfillmentGroupInfo,
			boolean forSales, boolean loadEmblems) throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, loadEmblems, false);
	}

	/**
	 * load all method with custom where clause
	 * loadProductInfo == true -> call to genericLoadInfo (PreInitialise) for each dynamicloaded object
	 *                    false -> don't call genericLoadInfo (populating from the loadfullinfo call)
	 * @param parentID id of the parent record
	 * @return the loaded work order lines
	 * @throws ServerArchipelException
	 */
	public ArrayList loadAll( long parentID  , boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales, boolean loadEmblems, 
			boolean excludeApprovedLines)
			throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		ArrayList al = null;
		
		con = Transaction.getConnection( );

		String sql = "";
		
		// This stays 0 when the setting cannot be read, so the emblem column is then neither
		// selected nor read.
		int settingEmblemsOnSalesNote = 0;
		
		try
		{
			settingEmblemsOnSalesNote = systemSettingsAndModulesMgr.getIntSettingValue("EMBLEMSONSALESNOTE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// These two columns are read last in each row, so they must stay at the end of the select
		// list. The first column falls back to the product's own fulfillment group when the plant
		// has no setting, and the second counts the line's emblems.
		String loadAllColumnsFulfill = 
			", nvl( FULFILL.FULFILLMENTGROUP, P.FULFILLMENTGROUP ) " + 
			" , (SELECT COUNT(*) " + 
			" FROM WORKORDERLINEEMBLEM WOLE " + 
			" WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID )" +
			"";
	// The inline view holds the only bind parameter outside the where clause. It is bound before
	// the parent id because it comes earlier in the statement text.
	String loadAllFromFulfill =  
			"   from " +
			"WORKORDERLINE A   left outer join PRODUCT P " + 
			"on A.PRODUCT_LINK_ID = P.PRODUCT_ID " +
			"  left outer join employee e1 on e1.employee_id = a.salesemployee1_id " +
			"  left outer join employee e2 on e2.employee_id = a.salesemployee2_id " +
			"  left outer join " +
			"  ( SELECT BU.BUSINESSUNIT_ID, PPS_1.PRODUCT_ID, PPS_1.FULFILLMENTGROUP " +
			"    FROM BUSINESSUNIT         BU, " +
			"         PLANTPRODUCTSETTINGS PPS_1 " +
			"   WHERE PPS_1.PLANT_ID(+) = BU.PLANT_ID " +
			"   AND BU.BUSINESSUNIT_ID = ? " +
			")    FULFILL on a.PRODUCT_LINK_ID = FULFILL.PRODUCT_ID" + 
			"" +
			",   WORKORDER B " ;			// JOIN COLUMN
		/**
		 * Multi currency total amount calculation
		 */
	String loadAllColumnsForSales =   
			", (ROUND(A.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS) * (A.QUANTITYORDERED - A.QUANTITYCANCELLED))\n";
	// This column is added only when the emblem setting is 1. The reading loop checks the same
	// local value, so the column count and the reads stay aligned.
	String loadAllColumnsForSalesWithEmblems =
			", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS) * WOLE.QTYREQUESTED)\n" + 
			"          FROM WORKORDERLINEEMBLEM WOLE\n" + 
			"         WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID\n" + 
			"           AND WOLE.PRODUCT_ID IS NOT NULL\n" + 
			"           AND WOLE.SIZEDEFINITION_ID IS NOT NULL)";
	String loadAllFromSales =   
			" LEFT OUTER JOIN(CUSTOMER\n" + 
			"  JOIN CURRENCY CR\n" + 
			"    ON CR.CURRENCY_ID = CUSTOMER.CURRENCY_ID) ON B.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID" ;

		try
		{
				// The fulfillment variant takes precedence over the sales variant, so only one
				// extra column set is appended to loadAllColumns.
				if ( loadFulfillmentGroupInfo )
				{
					sql = loadAllColumns + loadAllColumnsFulfill + loadAllFromFulfill + loadAllWhere;
				}
				else if ( forSales )
				{
					sql = loadAllColumns + loadAllColumnsForSales;
					if (settingEmblemsOnSalesNote == 1)
					{
						sql += loadAllColumnsForSalesWithEmblems;
					}
					sql += loadAllFrom + loadAllFromSales + loadAllWhere;
				}
				else
				{
					sql = loadAllColumns + loadAllFrom + loadAllWhere;
				}

			// This is appended after loadAllWhere, so that clause must already contain a condition
			// that the AND can extend.
			if(excludeApprovedLines) sql += " AND A.APPROVALSTATUS = 0";
			
			stmtLoadAll = con.prepareStatement( sql );
			int index = 1;
			
			// Bind order follows the placeholder order in the built statement: the business unit
			// inside the fulfillment join comes first, then the parent id in the where clause.
			if ( loadFulfillmentGroupInfo )
			{
				stmtLoadAll.setLong( index++ , getSession().getCurrentBusinessUnit().getID() );
			}
			
			stmtLoadAll.setLong( index++ , parentID);

			rs = stmtLoadAll.executeQuery( );
			rs.setFetchSize( 100 );

			al = new ArrayList();

			WorkOrderLine workorderline;

			while (rs.next())
			{
				// Every read below moves idx forward by one column. The order of reads must match
				// the order of columns in loadAllColumns and the appended fragments exactly, or
				// all later values shift.
				int idx = 1;

				long id;

				id = rs.getLong(idx++);

				workorderline = new WorkOrderLine( id );
				
				long id2 = rs.getLong(idx++);
				// wasNull applies to the most recent getLong, so each null check must come
				// directly after its read.
				if (rs.wasNull())
				{
					workorderline.setWorkOrder( null );
				}
				else
				{
					workorderline.setWorkOrder( new WorkOrder(id2) );
				}
				// Product and size are always created, even when the column is null, because
				// getLong then returns 0.
				workorderline.setProduct(new Product(rs.getLong(idx++)));
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));

				long id5 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setFinishingMethod( null );
				}
				else
				{
					workorderline.setFinishingMethod( new FinishingMethod(id5) );
				}
				workorderline.setRequestedGrade( new QualityGrade(rs.getLong(idx++)) );

				long id7 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setReasonCode( null );
				}
				else
				{
					workorderline.setReasonCode( new ReasonCode(id7) );
				}

				workorderline.setQuantityOrdered(rs.getInt(idx++));

				workorderline.setCompletionDate(rs.getDate(idx++));

				workorderline.setCodeUniquely("Y".equals(rs.getString(idx++)));

				workorderline.setInstructions(rs.getString(idx++));

				workorderline.setQuantityFilled(rs.getInt(idx++));
				 workorderline.setQuantityPendingOrder(rs.getInt(idx++));
				workorderline.setQuantityCancelled(rs.getInt(idx++));

				workorderline.setSystemUserID(rs.getLong(idx++));
				workorderline.setTimestamp(rs.getTimestamp(idx++));

				long id17 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setPurchaseOrderLine(null);
				}
				else
				{
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id17));
				}
				long id18 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setEmblemTemplate(null);
				}
				else
				{
					workorderline.setEmblemTemplate(new EmblemTemplate(id18));
				}
				
				workorderline.setQuantityPicked( rs.getInt(idx++) );
				workorderline.setQuantitySubstitute( rs.getInt(idx++) );
				
				workorderline.setSalesPrice( rs.getDouble(idx++) );
				
				workorderline.setQuantityToBeCredited( rs.getInt(idx++) );
				workorderline.setQuantityReturned(rs.getInt(idx++));

				// This dereferences the work order set above.
				workorderline.getWorkOrder().setOrigin( rs.getInt( idx++ ) );
				workorderline.getProduct().setTypeOfMerchandise( rs.getInt( idx++ ) );
				workorderline.getProduct().setRecordPassiveStock( "Y".equals( rs.getString( idx++ ) ) );

				workorderline.setSLADeliveryDate( rs.getDate( idx++ ) );
				workorderline.setExpectedDate( rs.getDate( idx++ ) );
				
				/**
				 * Reporting wearer garment budget
				 */
				workorderline.setWearerGarmentBudgetValue( rs.getInt( idx++ ) );
				
				 workorderline.setDiscount( rs.getDouble( idx++ ) );
				 
				 workorderline.setSalesItem("Y".equals(rs.getString(idx++)));
				
				 /**
				  * Rental restructure
				  */
				 workorderline.setStartService( "Y".equals( rs.getString( idx++ ) ) );
				 workorderline.setToBeMounted( "Y".equals( rs.getString( idx++ ) ) );
				 workorderline.setQtyFirstDelivery( rs.getInt( idx++ ) );
				 workorderline.setQtyMounted( rs.getInt( idx++ ) );
				 
				 /**
				  * Rental quantity adjustment
				  */
				 long rentID = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentID));
					}
					
				 /**
				  * Load useDefect and DeliverFromOnPickListRSC with finishing method details.
				  */
				 if (loadProductInfo)
				    genericLoadInfo(workorderline.getProduct());
				 workorderline.getProduct().setUseGradeCategoryDefect( "Y".equals( rs.getString( idx++ ) ) );
				 workorderline.getProduct().setDeliverFromOnPickListRSC( rs.getInt( idx++ ) );
				 workorderline.getProduct().setDeliverFromOnPickListRSCMO( rs.getInt( idx++ ) );
				 workorderline.getProduct().setDeliverFromOnPickListRSCSN( rs.getInt( idx++ ) );
				 workorderline.getProduct().setShowOnPickListRsc( "Y".equalsIgnoreCase( rs.getString( idx++ ) ) );
			
				 /**
				  * Sales employees: id, number and name; columns are skipped when no employee is set
				  */
				 long salesEmplID = 0;
					salesEmplID = rs.getLong(idx++);
					if ( ! rs.wasNull() )
					{
						workorderline.setSalesEmployee1( new Employee( salesEmplID ) );
						workorderline.getSalesEmployee1().setEmployeeNumber( rs.getLong(idx++) );
						workorderline.getSalesEmployee1().setName( rs.getString( idx++ ) );
					}
					else
					{
						idx++;
						idx++;
					}
					salesEmplID = rs.getLong(idx++);
					if ( ! rs.wasNull() )
					{
						workorderline.setSalesEmployee2( new Employee( salesEmplID ) );
						workorderline.getSalesEmployee2().setEmployeeNumber( rs.getLong(idx++) );
						workorderline.getSalesEmployee2().setName( rs.getString( idx++ ) );
					}
					else
					{
						idx++;
						idx++;
					}

					// This runs a separate lookup for every row, as do the link, stock room and
					// emblem loads below.
					workorderline.setAllWorkOrderLineModification(this.loadAllModifications(workorderline.getID()));

				/**
				 * Special load for product and sizedefinition - get the code and AllDescriptions 
				 */
				ProductLink pl = new ProductLink(workorderline.getProduct().getID());
				genericLoadInfo(pl);
				workorderline.getProduct().setCode(pl.getCode());
				workorderline.getProduct().setAllDescriptions(pl.getAllDescriptions());
				
				SizeDefinitionLink sl = new SizeDefinitionLink(workorderline.getSizeDefinition().getID());
				genericLoadInfo(sl);
				workorderline.getSizeDefinition().setCode(sl.getCode());
				workorderline.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());
				
				genericLoadInfo(workorderline.getFinishingMethod());
				genericLoadInfo(workorderline.getRequestedGrade());
				genericLoadInfo(workorderline.getReasonCode());
				workorderline.setAllStockRooms(this.loadStockrooms(id));
				if (workorderline.getEmblemTemplate() != null) {
					genericLoadInfo(workorderline.getEmblemTemplate());
				}
				
				// These reads continue after the extra lookups above. Those lookups do not use
				// this result set, so the column position is unaffected.
				workorderline.setAvailability( rs.getInt( idx++ ) );
				workorderline.setSalesPriceOrigin( rs.getInt( idx++ ) );
				workorderline.setManualPriceChange( rs.getInt( idx++ ) ); 
				
				workorderline.setQuantityPhaseIn( rs.getInt( idx++ ) );
				long idPhaseInWearerInventory = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorderline.setPhaseInWearerInventory( new WearerInventory( idPhaseInWearerInventory ) );
				}
				workorderline.setExecutedBy( rs.getInt( idx++ ) );
				int supplier_id = rs.getInt( idx++ );
				if ( ! rs.wasNull() )
				{
					Supplier supplier = new Supplier( supplier_id );
					genericLoadInfo( supplier );
					workorderline.setDefaultSupplier( supplier );
				}
				workorderline.setInitialIssued( rs.getInt( idx++ ) );  
				workorderline.setPrewash( rs.getInt( idx++ ) );  
				workorderline.setInternalShippingDate( rs.getDate( idx++ ) );
				workorderline.setReplenishmentSequenceNumber( rs.getInt( idx++ ) );
				workorderline.setPolSequenceNumber(rs.getInt( idx++ ) );
				long oldWIID = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorderline.setOldWearerInventory( new WearerInventory( oldWIID ) );
				}
				
				Date startRentDate = rs.getDate( idx++ );
				if (!rs.wasNull() )
				{
					workorderline.setStartRentDate( startRentDate );
				}
				workorderline.setApprovalStatus( rs.getInt( idx++ ) );
				
				workorderline.setMaxInventoryIncrease( rs.getInt( idx++ ) );
				workorderline.setAvailabilityTimestamp( rs.getTimestamp( idx++ ) );
				
				long salesWearerID = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorderline.setSalesWearer( new SalesWearer( salesWearerID ) );
				}
				
				/**
				 * Multi currency total amount calculation
				 */
				if (forSales)
				{
					double totalAmount = rs.getDouble(idx++);
					double totalEmblemAmount = 0;
					if (settingEmblemsOnSalesNote == 1)
					{
						totalEmblemAmount = rs.getDouble(idx++);
					}
					// When the emblem column is absent, the net amount is just the line total.
					double totalNetAmount = totalAmount + totalEmblemAmount;
					workorderline.setTotalNetAmount(totalNetAmount );
				}
				if ( loadFulfillmentGroupInfo )
				{
					// A null group is stored as null rather than 0, so "no group" stays
					// distinguishable from group 0.
					int fulfill = rs.getInt( idx++ );
					if ( ! rs.wasNull() )
					{
						workorderline.setFulfillmentGroup( fulfill );
					}
					else
					{
						workorderline.setFulfillmentGroup( null );
					}
					// Direct embroidery is true when the line has at least one emblem row.
					workorderline.setDirectEmbroidery(
							rs.getInt( idx++ ) > 0 );
				}
				
				/**
				 * Attach all emblems
				 */
				if(loadEmblems)
					workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
				
				al.add(workorderline);
			}
		}
		catch (Exception e)
		{
			// On failure, the rows read so far are returned, or null if the list was not yet
			// created.
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally
		{
			// The connection belongs to the transaction and is not closed here; only the result
			// set and statement are.
			DbUtils.close( rs , stmtLoadAll );
		}

		return al;
	}



	/**
	 * load info
	 *
	 */
	@Override
	public void load( WorkOrderLine po )
	throws ServerArchipelException
	{
		// declare the variables
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// get the transaction-connection
			conn = Transaction.getConnection( );

			// prepare the statement
			stmt = conn.prepareStatement( LOAD );

			WorkOrderLine workorderline;

			workorderline = po;

			//Set the primary key
			stmt.setLong(1, workorderline.getID());

			// make the query
			rs = stmt.executeQuery();

			// no record found
			if ( ! rs.next() )
			{
				// Error code 1403 matches Oracle's "no data found" code, so callers can tell that
				// a record is missing from other SQL failures.
				throw new SQLException("", "", 1403);
			}

				// place the data in the object
				int index = 2;
				long id2 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setWorkOrder( null );
				}
				else
				{
					workorderline.setWorkOrder( new WorkOrder(id2) );
				}

				workorderline.setProduct(new Product(rs.getLong(index++)));
				// Unlike loadAll, the product info here is always loaded, and the finishing method
				// and grade are always created even for a null id.
				genericLoadInfo(workorderline.getProduct());
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				SizeDefinitionLink sl = new SizeDefinitionLink(workorderline.getSizeDefinition().getID());
				
				genericLoadInfo(sl);
				workorderline.getSizeDefinition().setCode(sl.getCode());
				workorderline.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());				
				workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				genericLoadInfo(workorderline.getFinishingMethod());
				workorderline.setRequestedGrade( new QualityGrade(rs.getLong(index++)) );
				genericLoadInfo(workorderline.getRequestedGrade());
				workorderline.setAllEmblems(genericLoadAll( workorderline.getID(),
						WorkOrderLineEmblem.class ));
				long id7 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setReasonCode( null );
				}
				else
				{
					workorderline.setReasonCode( new ReasonCode(id7) );
				}
				// This is called even when the reason code is null.
				genericLoadInfo( workorderline.getReasonCode( ) );

				workorderline.setQuantityOrdered(rs.getInt(index++));

				workorderline.setCompletionDate(rs.getDate(index++));

				workorderline.setCodeUniquely("Y".equals(rs.getString(index++)));

				workorderline.setInstructions(rs.getString(index++));

				workorderline.setQuantityFilled(rs.getInt(index++));
				 workorderline.setQuantityPendingOrder(rs.getInt(index++));
				workorderline.setQuantityCancelled(rs.getInt(index++));

				workorderline.setSystemUserID(rs.getLong(index++));
				workorderline.setTimestamp(rs.getTimestamp(index++));

				long id17 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setPurchaseOrderLine(null);
				}
				else
				{
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id17));
				}
				long id18 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setEmblemTemplate(null);
				}
				else
				{
					workorderline.setEmblemTemplate(new EmblemTemplate(id18));
				}
				
				workorderline.setQuantityPicked( rs.getInt(index++) );
				workorderline.setQuantitySubstitute( rs.getInt(index++) );

				workorderline.setSalesPrice( rs.getDouble(index++) );
				
				workorderline.setQuantityToBeCredited( rs.getInt(index++) );
				workorderline.setQuantityReturned(rs.getInt(index++));
				
					workorderline.setSLADeliveryDate( rs.getDate( index++ ) );
				workorderline.setExpectedDate( rs.getDate(index++ ) );

				/**
				 * Load all modifications
				 */
				workorderline.setAllWorkOrderLineModification(this.loadAllModifications(workorderline.getID()));
				// The emblems are loaded a second time here, and this list replaces the one set
				// above.
				workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
				
				workorderline.setFromPLPC(this.isWorkOrderLineFromPLPC(workorderline.getID()));
				//Reporting Wearer Garment Budget
				workorderline.setWearerGarmentBudgetValue( rs.getInt( index++ ) );
				
				workorderline.setDiscount( rs.getDouble( index++ ) );
				
				workorderline.setSalesItem("Y".equals(rs.getString(index++)));
				
				/**
				 * Rental restructure
				 */
				workorderline.setStartService( "Y".equals( rs.getString( index++ ) ) );
				workorderline.setToBeMounted( "Y".equals( rs.getString( index++ ) ) );
				workorderline.setQtyFirstDelivery( rs.getInt( index++ ) );
				workorderline.setQtyMounted( rs.getInt( index++ ) );
				
				/**
				 * Rental quantity adjustment
				 */
				long rentID = rs.getLong(index++);
				if(! rs.wasNull())
				{
					workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentID));
				}
					
				//Sales Employee
				long emplID = rs.getLong(index++);
				if(! rs.wasNull())
				{
					workorderline.setSalesEmployee1(new Employee(emplID));
					genericLoadInfo(workorderline.getSalesEmployee1());
				}
				emplID = rs.getLong(index++);
				if(! rs.wasNull())
				{
					workorderline.setSalesEmployee2(new Employee(emplID));
					genericLoadInfo(workorderline.getSalesEmployee2());
				}
				
				// The replace option is read only by this single-row load, so the column positions
				// here differ from loadAll after the employees.
				workorderline.setReplaceOption(rs.getInt(index++));
				long oldWearerInventoryID = rs.getLong(index++);
				if (!rs.wasNull())
				{
					workorderline.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
				}
				
				workorderline.setAvailability( rs.getInt( index++ ) );
				workorderline.setSalesPriceOrigin( rs.getInt( index++ ) );
				workorderline.setManualPriceChange( rs.getInt( index++ ) );
				workorderline.setQuantityPhaseIn( rs.getInt( index++ ) );
				long idPhaseInWearerInventory = rs.getLong(index++);
				if (!rs.wasNull())
				{
					workorderline.setPhaseInWearerInventory( new WearerInventory( idPhaseInWearerInventory ) );
				}
				workorderline.setExecutedBy( rs.getInt( index++ ) );
				int supplier_id = rs.getInt( index++ );
				if ( ! rs.wasNull() )
				{
					Supplier supplier = new Supplier( supplier_id );
					genericLoadInfo( supplier );
					workorderline.setDefaultSupplier( supplier );
				}
				
				workorderline.setInitialIssued( rs.getInt( index++ ) );
				workorderline.setPrewash( rs.getInt( index++ ) );
				workorderline.setInternalShippingDate( rs.getDate( index++ ) );
				workorderline.setReplenishmentSequenceNumber( rs.getInt( index++ ) );
				workorderline.setPolSequenceNumber( rs.getInt( index++ ) );
				Date startRentDate = rs.getDate( index++ );
				if ( ! rs.wasNull() )
				{
					workorderline.setStartRentDate( startRentDate );
				}
				workorderline.setApprovalStatus( rs.getInt( index++ ) );
				// The reserved quantity comes from the reservation table, not from this row, so it
				// does not advance the index.
				workorderline.setQtyReserved( pdWorkOrderLineReservation.getQuantityReservedPerWOL( workorderline.getID( ) ) );
				workorderline.setMaxInventoryIncrease( rs.getInt( index++ ) );
				workorderline.setAvailabilityTimestamp( rs.getTimestamp( index++ ) );
				
				// This is the last column, so the index is not advanced.
				long salesWearerID = rs.getLong(index);
				if (!rs.wasNull())
				{
					workorderline.setSalesWearer( new SalesWearer( salesWearerID ) );
				}
		}

		catch (SQLException ex)
		{
			// The no-record exception thrown above also ends up here, so the object keeps only the
			// fields set before the failure.
			ExceptionHandlerServer.handle(ex);
		}

		// release the database resources
		finally
		{
			try
			{
				DbUtils.close( rs, stmt );
			} catch ( Exception ex )
			{
				ExceptionHandlerServer.handle( ex );
			}
		}
	}

	
	/**
	 * Binds every column in one fixed order, so the SQL text this statement was prepared from must
	 * list its columns in exactly this order. On create the new ID is bound first. On store the ID
	 * is bound last, for the WHERE clause. Adding a column means adding one bind here at the same
	 * position as in both statements.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		WorkOrderLine workorderline = (WorkOrderLine)po;
		if (createOperation) {
			// The ID is taken before the insert runs and is written back into the object, so the
			// object carries its new ID even if the statement later fails.
			id = getNextWorkOrderLineID();
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, workorderline.getProduct().getID());
 		stmt.setLong(index++, workorderline.getSizeDefinition().getID());
 		stmt.setLong(index++, workorderline.getFinishingMethod().getID());
 		stmt.setLong(index++, workorderline.getRequestedGrade().getID());
 		stmt.setLong(index++, workorderline.getReasonCode().getID());
 		stmt.setInt(index++, workorderline.getQuantityOrdered());
 		stmt.setDate(index++, workorderline.getCompletionDate());
 		stmt.setString(index++, workorderline.isCodeUniquely() ? "Y" : "N");
 		stmt.setString(index++, workorderline.getInstructions());
 		stmt.setInt(index++, workorderline.getQuantityFilled());
 		stmt.setInt(index++, workorderline.getQuantityPendingOrder());
 		stmt.setInt(index++, workorderline.getQuantityCancelled());
 		stmt.setLong(index++, sysUserID);
 		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
 		if (workorderline.getPurchaseOrderLine() == null) {
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		} else {
 			stmt.setLong(index++, workorderline.getPurchaseOrderLine().getID());
 		}
 		if (workorderline.getEmblemTemplate() == null) {
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		} else {
 			stmt.setLong(index++, workorderline.getEmblemTemplate().getID());
 		}
 		stmt.setInt(index++, workorderline.getQuantityPicked());
 		stmt.setDate(index++, workorderline.getExpectedDate());
 		stmt.setInt(index++, workorderline.getQuantitySubstitute());
 		stmt.setDouble(index++, workorderline.getSalesPrice());
 		stmt.setInt(index++, workorderline.getQuantityToBeCredited());
 		stmt.setInt(index++, workorderline.getQuantityReturned());
 		stmt.setDate(index++, workorderline.getSLADeliveryDate());
 		stmt.setInt(index++, workorderline.getWearerGarmentBudgetValue());
 		stmt.setDouble(index++, workorderline.getDiscount());
 		stmt.setString(index++, workorderline.isSalesItem() ? "Y" : "N");
 		stmt.setString(index++, workorderline.isStartService() ? "Y" : "N");
 		stmt.setString(index++, workorderline.isToBeMounted() ? "Y" : "N");
 		stmt.setInt(   index++, workorderline.getQtyFirstDelivery());
 		stmt.setInt(   index++, workorderline.getQtyMounted());
 		if (workorderline.getRentalQuantityAdjustment() == null)
 			stmt.setNull(   index++, java.sql.Types.NUMERIC);
 		else
 			stmt.setLong(   index++, workorderline.getRentalQuantityAdjustment().getID());
 		if (workorderline.getSalesEmployee1() != null)
 			stmt.setLong(   index++, workorderline.getSalesEmployee1().getID());
 		else
 			stmt.setNull(   index++, java.sql.Types.NUMERIC);
 		if (workorderline.getSalesEmployee2() != null)
 			stmt.setLong(   index++, workorderline.getSalesEmployee2().getID());
 		else
 			stmt.setNull(   index++, java.sql.Types.NUMERIC);
 		stmt.setLong(		index++, workorderline.getReplaceOption());
		if(workorderline.getOldWearerInventory()!= null){
			stmt.setLong(	index++, workorderline.getOldWearerInventory().getID());
		}else{
			stmt.setNull(	index++, java.sql.Types.NUMERIC);
		}
		
		stmt.setInt( index++, workorderline.getAvailability());
		stmt.setInt( index++, workorderline.getSalesPriceOrigin());
		stmt.setInt( index++, workorderline.getManualPriceChange());
		stmt.setInt( index++, workorderline.getQuantityPhaseIn());
		if(workorderline.getPhaseInWearerInventory() != null){
			stmt.setLong(index++, workorderline.getPhaseInWearerInventory().getID());
		}else{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(index++, workorderline.getExecutedBy());
		if (workorderline.getDefaultSupplier() != null) {
			stmt.setLong(index++, workorderline.getDefaultSupplier().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(index++, workorderline.getInitialIssued());
		stmt.setInt(index++, workorderline.getPrewash());
 		stmt.setDate(index++, workorderline.getInternalShippingDate());
 		// A replenishment sequence number of zero or below is stored as NULL, not as 0.
 		if (workorderline.getReplenishmentSequenceNumber() > 0)
 			stmt.setInt(index++, workorderline.getReplenishmentSequenceNumber());
 		else
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		// A POL sequence number of zero or below is stored as NULL, the same way as the
 		// replenishment sequence number.
 		if (workorderline.getPolSequenceNumber() > 0)
 			stmt.setInt(index++, workorderline.getPolSequenceNumber());
 		else
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		stmt.setDate(index++, workorderline.getStartRentDate());
 		stmt.setInt(index++, workorderline.getApprovalStatus());
 		stmt.setInt(index++, workorderline.getMaxInventoryIncrease());
 		stmt.setTimestamp(index++, workorderline.getAvailabilityTimestamp());
 		if (workorderline.getSalesWearer() != null) {
 			stmt.setLong(index++, workorderline.getSalesWearer().getID());
 		} else {
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		}
		
		// On store, the object's own ID is bound after all data columns. It fills the last
		// placeholder, which must be the WHERE condition on the line ID.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
		// an update that touched no row is reported with vendor code 1403
		if (! createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Returns 0 on store, because an ID is only generated on create.
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		WorkOrderLine workorderline = (WorkOrderLine)po;
		return workorderline.getWorkOrder().getID();
	}
	
	@Override
	public String getErrorMessage(PersistentObject po) {
		WorkOrderLine workorderline = (WorkOrderLine)po;
		return workorderline.toString();
	}


	/**
	 * Loads every modification of one line, joined with MODIFICATION to get EXECUTEDBY and CODE. A
	 * modification whose MODIFICATION row is missing is left out by the join. The query has no
	 * ORDER BY, so rows come back in whatever order the database returns them.
	 */
	public ArrayList<WorkOrderLineModification> loadAllModifications(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs= null;
		ArrayList<WorkOrderLineModification> all = new ArrayList<WorkOrderLineModification>();
		try {
			stmtLoadAll = con.prepareStatement(
					"select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, W.SYSTEMUSER_ID, " +
					"W.TIMESTAMP, M.EXECUTEDBY, M.CODE " +
					"from WORKORDERLINEMODIFICATION W, MODIFICATION M " +
					"where W.WORKORDERLINE_ID = ? AND W.MODIFICATION_ID = M.MODIFICATION_ID");
			stmtLoadAll.setLong(1, workOrderLineID);
			rs = stmtLoadAll.executeQuery(); 
			WorkOrderLineModification pmg;
			while (rs.next()) {
				pmg = new WorkOrderLineModification(rs.getLong(2));
				// Fills the remaining fields from the Modification data for this ID. The fields
				// set below are then written over that data from the link row.
				genericLoadInfo(pmg, Modification.class);
				pmg.setSequenceNumber(rs.getShort(3));
				pmg.setSystemUserID(rs.getLong(4));
				pmg.setTimestamp(rs.getTimestamp(5));
				pmg.setExecutedBy(rs.getInt(6));
				pmg.setCode(rs.getString(7));
				all.add(pmg);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs,stmtLoadAll);
		}
		// Returns an empty list when the line has no modifications.
		return all;
	}

	/**
	 * Inserts one modification row at the given sequence number. The current user and the current
	 * time are recorded with it.
	 */
	public void createWorkOrderLineModification(long workOrderLineId, short sequenceNumber, long modificationId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = ADD_MODIFICATION;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++, workOrderLineId);
			stmt.setLong(  idx++, modificationId);
			stmt.setShort(  idx++, sequenceNumber);
			stmt.setLong(  idx++, getSysUserID());
			stmt.setTimestamp( idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Changes which modification sits at a given sequence number of a line. If no row has that
	 * sequence number, nothing is changed and no error is raised.
	 */
	public void updateWorkOrderLineModification(long workOrderLineId, short sequenceNumber, long modificationId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE workorderlinemodification wolm \n" + "SET wolm.modification_id = ?, wolm.systemuser_id = ?, wolm.timestamp = ?\n" + "WHERE wolm.workorderline_id = ? AND wolm.sequencenumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++, modificationId);
			stmt.setLong(  idx++, getSysUserID());
			stmt.setTimestamp(  idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(  idx++, workOrderLineId);
			stmt.setShort(  idx++, sequenceNumber);
			stmt.executeUpdate();
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	

	/**
	 * Looks up one modification by line ID and sequence number. Returns null when no row matches.
	 * If several rows match, only the first is used.
	 */
	public WorkOrderLineModification getUniqueWorkOrderLineModification(long workOrderLineId, short sequenceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLineModification workOrderLineModification = null;
		try {
			String sqlStatement = 	"SELECT wolm.modification_id, wolm.systemuser_id, wolm.timestamp \n" +
									"FROM Workorderlinemodification wolm \n" +
									"WHERE wolm.workorderline_id = ? \n" +
									"      AND wolm.sequencenumber = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++, workOrderLineId);
			stmt.setShort(  idx++, sequenceNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				workOrderLineModification = new WorkOrderLineModification(rs.getLong(idx++));
				workOrderLineModification.setSequenceNumber(sequenceNumber);
				workOrderLineModification.setSystemUserID(rs.getLong(idx++));
				workOrderLineModification.setTimestamp(rs.getTimestamp(idx++));
				// Marks the loaded object with DB flag 'X' so callers can tell it came from this
				// lookup.
				workOrderLineModification.setDbFlag('X');
			}
        } catch (Exception sqle) {
        	ExceptionHandlerServer.handle(sqle);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return workOrderLineModification;
	}

	
	/**
	 * Replaces the whole modification list of a line. All existing rows are deleted first, then
	 * every non-null entry is inserted again with one shared user and timestamp. An empty or null
	 * list therefore leaves the line with no modifications.
	 */
	public void storeAllModifications(long workOrderLineID, ArrayList allModifications) throws ServerArchipelException {
		Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		try {
			stmtCreate = con.prepareStatement(ADD_MODIFICATION);
			stmtRemove = con.prepareStatement("delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?");
			stmtRemove.setLong(1, workOrderLineID);
			stmtRemove.execute();
			// This return comes after the delete, so passing no modifications still clears the
			// existing ones.
			if (allModifications == null || allModifications.size() < 1) return;
			Iterator it = allModifications.iterator();
			WorkOrderLineModification pmg;
			while (it.hasNext()) {
				pmg = (WorkOrderLineModification)it.next();
				// Null entries in the list are skipped and do not stop the loop.
				if (pmg != null) {
					stmtCreate.setLong(1, workOrderLineID);
					stmtCreate.setLong(2, pmg.getID());
					stmtCreate.setShort(3, pmg.getSequenceNumber());
					stmtCreate.setLong(4, sysUserID);
					stmtCreate.setTimestamp(5, sysDate);
					stmtCreate.execute();
				}
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtRemove);
		}
	}
	
	
	/**
	 * Adds to the filled quantity instead of replacing it. For example, 3 filled plus quantity 2
	 * gives 5. A negative quantity lowers the count. Calling this twice adds the amount twice.
	 */
	public void updateQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        try {
        	String  sqlStatement =	" UPDATE WORKORDERLINE" +
        							" SET" +
        							" WORKORDERLINE.QUANTITYFILLED = WORKORDERLINE.QUANTITYFILLED + ?, " + 
									" WORKORDERLINE.TIMESTAMP = ?," +
									" WORKORDERLINE.SYSTEMUSER_ID = ? " +
									" WHERE" +
		         					" WORKORDERLINE.WORKORDERLINE_ID = ? ";
        	stmt = con.prepareStatement(sqlStatement );
            stmt.setInt(1, quantity);
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            // The user ID comes from the session profile here, while the other methods use
            // getSysUserID().
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong( 4, workOrderLineID);
            stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing errors are passed to the same handler, so they do not go past the finally
			// block as unhandled exceptions.
			try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }			
		}
	}

	
	/**
	 * A purchase order ID of -1 and the default false and 0 values are passed to the full
	 * overload.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID) throws ServerArchipelException {
		return loadAllForIssue(parentID, purchaseOrderLineID, -1l, false, 0);
	}

	/**
	 * Same as the shorter overload, but with the given purchase order ID.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID) throws ServerArchipelException {
		return loadAllForIssue(parentID, purchaseOrderLineID, purchaseOrderID, false, 0);
	}

	/**
	 * Loads work order lines for issue with their product, size, finishing, grade, reason, emblem,
	 * purchase order line and sales wearer data. A value of -1 for purchaseOrderLineID or
	 * purchaseOrderID means that filter is absent. The result is null if an SQLException is
	 * handled before the list is created.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID, boolean linked, int poReceiveOption) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = this.getSelectAllForIssue(purchaseOrderLineID != -1, purchaseOrderID != -1, linked, poReceiveOption);
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(2, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(3, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(4, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(5, this.getSession().getCurrentLanguage().getID());
			int idx = 6;
			if (poReceiveOption != 1 && !linked && purchaseOrderLineID != -1l) {
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			}
			// Placeholder numbering follows the SQL text from getSelectAllForIssue: positions 1 to
			// 5 take the session language, and the purchase order line ID comes before parentID
			// only when poReceiveOption is not 1, linked is false and a line ID is given, so these
			// conditions must stay in step with the ones that build that SQL.
			stmtLoadAll.setLong(idx++, parentID);
			if (purchaseOrderLineID != -1l) {
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			} else if (purchaseOrderID != -1) {
				// The purchase order ID is bound to fixed position 7 rather than idx; that matches
				// only while the earlier optional line-ID parameter is absent, which holds here
				// because this branch runs only when purchaseOrderLineID is -1.
				stmtLoadAll.setLong(7, purchaseOrderID);
			}
			
			rs = stmtLoadAll.executeQuery();				
			al = new ArrayList();
			while (rs.next()) {
				int i = 1;
				// Columns are read strictly by position through the running counter i, so every
				// read, including the skips below, must match the select list order exactly.
				long id = rs.getLong(i++);
				WorkOrderLine workorderline = new WorkOrderLine(id);
				
				// rs.wasNull() refers to the column just read, so each nullable ID is checked
				// right after its getLong, before any other column is fetched.
				long id2 = rs.getLong(i++);
				if (rs.wasNull()) {
					workorderline.setWorkOrder(null);
				} else {
					workorderline.setWorkOrder(new WorkOrder(id2));
				}
				
				workorderline.setProduct(new Product(rs.getLong(i++)));
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
				
				long id5 = rs.getLong(i++);
				if (rs.wasNull()) {
					workorderline.setFinishingMethod(null);
				} else {
					workorderline.setFinishingMethod(new FinishingMethod(id5));
				}
				
				workorderline.setRequestedGrade(new QualityGrade(rs.getLong(i++)));
				
				long id7 = rs.getLong(i++);
				if (rs.wasNull()) {
					workorderline.setReasonCode(null);
				} else {
					workorderline.setReasonCode(new ReasonCode(id7));
				}
				workorderline.setQuantityOrdered(rs.getInt(i++));
				
				workorderline.setCompletionDate(rs.getDate(i++));
				
				java.sql.Date startRentDate = rs.getDate(i++);
				if (!rs.wasNull()) {
					workorderline.setStartRentDate(startRentDate);
				}
				
				workorderline.setCodeUniquely("Y".equals(rs.getString(i++)));
				workorderline.setInstructions(rs.getString(i++));
				workorderline.setQuantityFilled(rs.getInt(i++));
				workorderline.setQuantityPendingOrder(rs.getInt(i++));
				workorderline.setQuantityCancelled(rs.getInt(i++));
				workorderline.setSystemUserID(rs.getLong(i++));
				workorderline.setTimestamp(rs.getTimestamp(i++));
				workorderline.getProduct().setCode(rs.getString(i++));
				workorderline.getProduct().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                workorderline.getSizeDefinition().setCode(rs.getString(i++));
				workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                // The finishing method and reason code are dereferenced here without a null check,
                // so these reads assume the IDs read earlier were not null for every row returned.
                workorderline.getFinishingMethod().setCode(rs.getString(i++));
				workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                workorderline.getRequestedGrade().setCode(rs.getString(i++));
				workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
				workorderline.getRequestedGrade().setPriority(rs.getInt(i++));
                workorderline.getReasonCode().setCode(rs.getString(i++));
				workorderline.getReasonCode().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
				workorderline.getReasonCode().setInventoryTrigger(rs.getInt(i++));

				// emblem template
				long emblemTemplateID = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));		
					workorderline.getEmblemTemplate().setCode(rs.getString(i++));		
					workorderline.getEmblemTemplate().setPrintNameLabel("Y".equals(rs.getString(i++)));
				} else {
					// Without an emblem template the code and print-name-label columns are still
					// present, so two columns are skipped to keep i aligned.
					i += 2;
				}
				workorderline.setQuantityPicked(rs.getInt(i++));
				// Modifications and emblems are loaded through separate queries for each row while
				// this result set is still open.
				workorderline.setAllWorkOrderLineModification(this.loadAllModifications(workorderline.getID()));
				workorderline.setAllEmblems(this.genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
				
				// purchase order line: own link first, otherwise the linked one
				long polID = rs.getLong(i++);
				long wolpolID = rs.getLong(i++);
				// The line's own purchase order line link wins. A value of 0 or less, which is
				// also what getLong returns for SQL NULL, falls back to the linked line's ID, and
				// if both are 0 or less no purchase order line is set.
				if (polID > 0) {
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(polID));
					this.genericLoad(workorderline.getPurchaseOrderLine());
				} else if (wolpolID > 0) {
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(wolpolID));
					this.genericLoad(workorderline.getPurchaseOrderLine());
				} else {
					workorderline.setPurchaseOrderLine(null);
				}
				String uniqueItem = rs.getString(i++);
				// The unique-item flag is applied only when a purchase order line was resolved;
				// otherwise the column is read but discarded.
				if (uniqueItem != null && workorderline.getPurchaseOrderLine() != null) {
					workorderline.getPurchaseOrderLine().setUniqueitem("Y".equals(uniqueItem));
				}
				workorderline.getSizeDefinition().setLength(rs.getString(i++));
				long unfinishedSizeDefID = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
					workorderline.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(i++));
				} else {
					// Skips the unfinished size code column when there is no unfinished size
					// definition.
					i++;
				}
				workorderline.getProduct().setRecordPassiveStock("Y".equals(rs.getString(i++)));
				
				// Substitute and budget value picked up here.
				workorderline.setQuantitySubstitute(rs.getInt(i++));
				workorderline.setWearerGarmentBudgetValue(rs.getInt(i++));
				workorderline.setSalesPrice(rs.getDouble(i++));
				workorderline.setDiscount(rs.getDouble(i++));
				
				workorderline.getProduct().setAlternativeSizeReservation("Y".equals(rs.getString(i++)));
				workorderline.getProduct().setOrPackContentsAllowed(rs.getInt(i++));
				
				if (workorderline.getPurchaseOrderLine() != null) {
					// A value of 0 or less marks the purchase order line as received; without a
					// purchase order line the column is skipped.
					workorderline.getPurchaseOrderLine().setReceived(rs.getInt(i++) <= 0);
				} else {
					i++;
				}
					
				long swID = rs.getLong(i++);
				// A sales wearer is attached only for a positive ID; otherwise the field is left
				// untouched.
				if (swID > 0) {
					workorderline.setSalesWearer(new SalesWearer(swID));
					this.genericLoad(workorderline.getSalesWearer());
				}
				
				al.add(workorderline);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try { DbUtils.close(rs); if (stmtLoadAll != null) stmtLoadAll.close(); } catch (Exception e1) { ExceptionHandlerServer.handle(e1); }
		}
		return al;
	}

	
	/**
	 * Returns the distinct stockroom names that hold reservations for the work order line, or null
	 * rather than an empty list when there are none or an exception is handled.
	 */
	public ArrayList loadStockrooms(long workOrderLineID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {			
			String sqlStatement = "select distinct d.name from workorderlinereservation a, stockreservationpergrade b, stockdefinitionperitem c, stockroom d "
			+ "where a.workorderline_id = ? and a.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and c.stockroom_id = d.stockroom_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (al == null) {
					al = new ArrayList();
				}
				al.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Returns one row list for each matching stock reservation, ordered by stockroom priority for
	 * the servicing business unit. Each row holds 14 values in a fixed order that callers rely on
	 * by index.
	 */
	public ArrayList getReservationsPerWorkOrderLine(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtPLPC = null;
		ResultSet rs = null;
		ResultSet rsPLPC = null;
		ArrayList al = new ArrayList();
		boolean plpcCustomerRelated = false;
		
		boolean hasPSPOOS = systemSettingsAndModulesMgr.hasModule(ABSModules.PSPOOS);
 
		try {			
			 
			// The star size is a fallback: the second half of the UNION matches the customer
			// product list on it when the line's exact size has no entry.
			long starSizeID =pdSizeDefinition.getSizeStarID();
			
			int indexPLPC = 1;
			boolean allowAlternativeSizes = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
			systemSettingsAndModulesMgr.getBooleanSettingValue("USESTOCKROOMPRIORITY"); 
			// prio_size 1 is an exact size match and 2 is a star-size match. Ordering by it means
			// only the first row is read, so an exact match takes precedence.
			String sqlStatementPLPC="select plpc.customerrelated, 1 as prio_size " + 
			"\tfrom productlistpercustomer plpc, workorderline wol  \n" + 
			"\twhere plpc.customer_id = ? and \n" + 
			"\t\t\t\tplpc.product_id = wol.product_link_id and \n" + 
			"\t\t\t\tplpc.sizedefinition_id = wol.sizedefinition_link_id and \n" + 
			"\t\t\t\tplpc.finishingmethod_id = wol.finishingmethod_id and \n" + 
			"\t\t\t\twol.workorderline_id = ? and \n" + 
			"\t\t\t\t? between plpc.dateactive and plpc.dateinactive " + 
			"UNION " + 
			"select plpc.customerrelated, 2 as prio_size " + 
			" from productlistpercustomer plpc, workorderline wol  \n" + 
			" where plpc.customer_id = ? and \n" + 
			"       plpc.product_id = wol.product_link_id and \n" + 
			"       plpc.sizedefinition_id = ? and \n" + 
			"       plpc.finishingmethod_id = wol.finishingmethod_id and \n" + 
			"       wol.workorderline_id = ? and \n" + 
			"       ? between plpc.dateactive and plpc.dateinactive ORDER BY prio_size";
			stmtPLPC = con.prepareStatement(sqlStatementPLPC);
			stmtPLPC.setLong(indexPLPC++,customerID);
			stmtPLPC.setLong(indexPLPC++, workOrderLineID);
			// Both date parameters use today, so only product list entries active on the current
			// date count.
			stmtPLPC.setDate(indexPLPC++, java.sql.Date.valueOf(LocalDate.now()));
			stmtPLPC.setLong(indexPLPC++,customerID);
			stmtPLPC.setLong(indexPLPC++, starSizeID);
			stmtPLPC.setLong(indexPLPC++, workOrderLineID);
			stmtPLPC.setDate(indexPLPC++, java.sql.Date.valueOf(LocalDate.now()));
			
			rsPLPC = stmtPLPC.executeQuery();
			if (rsPLPC.next()) {
				plpcCustomerRelated = "Y".equals(rsPLPC.getString(1));
			}
			String sqlStatement = "select g.code,"
			+"q2.code,(select sum(sq.qtyunique)+sum(sq.qtyuniquewithmodifications) "
			+ " from stockquantity sq,stockroomlocation sl, locationtype lt ";
			sqlStatement +=" where sq.stockreservationpergrade_id = b.stockreservationpergrade_id " 
			+ "and  sq.stockroomlocation_id = sl.stockroomlocation_id " 
			+ "and sl.stockroom_id = g.stockroom_id  " 
			+ "and sl.locationtype_id = lt.locationtype_id " 
			+ "and lt.pickinglocation ='Y' ";
			sqlStatement += "), b.qtynonunique, "
			+ "(select sum(quantity) from workorderlinereservation d where d.workorderline_id = a.workorderline_id and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype <> 1), "
			+ "(select sum(quantity) from workorderlinereservation d where d.workorderline_id = a.workorderline_id and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype = 1), size1.code, size1.unfinishedlength, c.customerowned ";
			sqlStatement += ", c.customer_id ";
			sqlStatement += ", DECODE ( C.SIZEDEFINITION_ID ,  "
			+ "(SELECT ASD.ALTERNATIVESIZEDEFINITION_ID "
			+ " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD  "
			+ "WHERE ASD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
			+ "AND  ASD.ALTERNATIVESIZEDEFINITION_ID = C.SIZEDEFINITION_ID "
			+ "AND  ASD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID ), "
			+ " 'Y',  'N' ) AS ALTERNATIVE_SIZE ";
			
			// When alternative sizes are not allowed, a constant 'N' stands in so that the column
			// count, and therefore the positional reads below, stay the same.
			if (allowAlternativeSizes) {
				sqlStatement += ", (select ps.standardlength from productsize ps where ps.product_id=c.product_id and ps.sizedefinition_id=c.sizedefinition_id ) ";
			} else {
				sqlStatement += ", 'N' ";
			}
			sqlStatement += ", (select sum(sq.qtynonunique) "
			+ " from stockquantity sq,stockroomlocation sl, locationtype lt "
			+ " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id "
			+ "and  sq.stockroomlocation_id = sl.stockroomlocation_id "
			+ "and sl.stockroom_id = g.stockroom_id  "
			+ "and sl.locationtype_id = lt.locationtype_id "
			+ "and lt.pickinglocation ='Y')";
			
			sqlStatement += " ,p.code, wolr.stocktype "; // productCode, stocktype
			
			sqlStatement += "from workorderline a, workorderlinereservation wolr, "
			+"stockreservationpergrade b, stockdefinitionperitem c, stockroom g, product p "
			+ ", workorder w left outer join customer on w.customer_link_id = customer.customer_id "
			+", qualitygrade q1, qualitygrade q2, stockroomsservicingbu f, sizedefinition size1 "
			+ "where a.workorderline_id = ? and "
			+"w.workorder_id = a.workorder_id and " 
			+ "a.workorderline_id = wolr.workorderline_id and wolr.stockreservationpergrade_id = b.stockreservationpergrade_id and "
			+ "b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and c.product_id = p.product_id  and " 
			+ "a.requestedgrade_id = q1.qualitygrade_id and b.qualitygrade_id = q2.qualitygrade_id and "
			+"((b.qualitygrade_id = a.requestedgrade_id) or (q1.priority > q2.priority)) and "
			+"f.businessunit_id = w.businessunit_id and f.stockroom_id = g.stockroom_id and c.stockroom_id = g.stockroom_id "
			+"and c.sizedefinition_id = size1.sizedefinition_id ";

			// If the product list entry is not customer-related, or none is found, only stock with
			// no customer and customerowned 'N' is eligible.
			if (!plpcCustomerRelated) {
				sqlStatement += " and nvl(c.customer_id, 0) = 0 and c.customerowned = 'N' "; // if PLPC is not customer related, customer-owned stock is not available
			} else {		
				int customerrelated=0;
				try {
					// If this lookup fails, the exception is handled and customerrelated stays 0,
					// which then behaves like the customer's own ID.
					customerrelated = pdCustomer.getCustomerRelatedValue(customerID);
				}catch(Exception e){
					ExceptionHandlerServer.handle(e);
				}
				 
				// the customer-owned stock must belong to the customer the related value points to
				switch(customerrelated) {
				case 0:
				case 1:
					sqlStatement +=" and ((c.customer_id =  customer.customer_id) "; 
					break;
				
				case 2:
					sqlStatement +=" and ((c.customer_id =  customer.debtor_id) "; 
					break;
					
				case 3:
					sqlStatement +=" and ((c.customer_id =  customer.masteraccount_id) "; 
					break;
				
				case 4:
					sqlStatement +=" and ((c.customer_id =  customer.commoncustomer_id) "; 
					break;
					
				case 5:
					sqlStatement +=" and ((c.customer_id =  customer.othercustomer_id) ";
					break;
				}
				// A negative value adds no customer condition at all.
				if (customerrelated>=0 ) {
					sqlStatement +=" or( nvl(c.customer_id, 0) = 0 and c.customerowned = 'N')) ";
				}
			}
			// Excludes reservations whose latest out-of-service record has the bound status only
			// where the stockroom has the bound action and restriction combination. The three
			// placeholders are bound after the work order line ID.
			if (hasPSPOOS) {				
	             sqlStatement +=" AND (NOT exists\n"
	                     + "        (SELECT osp.status\n"
	                     + "           FROM outofserviceproduct osp\n"
	                     + "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n"
	                     + "                b.stockreservationpergrade_id\n"
	                     + "            AND osp.sequencenumber =\n"
	                     + "                (SELECT max(osp.sequencenumber)\n"
	                     + "                   FROM outofserviceproduct osp\n"
	                     + "                  WHERE osp.stockreservationpergrade_id =\n"
	                     + "                        b.stockreservationpergrade_id)) OR not exists\n"
	                     + "        (SELECT sa.oosrestriction_id\n"
	                     + "           FROM stockroomoosactions sa\n"
	                     + "          WHERE sa.stockroom_id = c.stockroom_id\n"
	                     + "            AND sa.oosaction_id =  ?\n"
	                     + "            AND sa.oosrestriction_id = ?)) ";
			}
			
			sqlStatement += " group by g.code,\n" + 
					"         q2.code,\n" + 
					"         b.stockreservationpergrade_id,\n" + 
					"         wolr.stocktype,\n" + 
					"         b.qtynonunique,\n" + 
					"         size1.code,\n" + 
					"         size1.unfinishedlength,\n" + 
					"         c.customerowned,\n" + 
					"         c.customer_id,\n" + 
					"         C.SIZEDEFINITION_ID,\n" + 
					"         p.code,\n" + 
					"         f.priority,\n" + 
					"         g.stockroom_id,\n" + 
					"         a.workorderline_id,\n" + 
					"         A.SIZEDEFINITION_LINK_ID,\n" + 
					"         c.product_id";			
			
			sqlStatement +=" order by f.priority ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The work order line ID is always the first placeholder; the out-of-service values
			// follow only when the module is present, in the same order as they appear in the SQL.
			stmt.setLong(index++, workOrderLineID);
			if (hasPSPOOS) {
				// out-of-service status, action and restriction
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, 4L);
                stmt.setLong(index++, 2L);
	    	}
		   	rs = stmt.executeQuery();

			while (rs.next()) {				
				ArrayList record = new ArrayList();
				int idx = 1;
				record.add(rs.getString(idx++)); // stockroom code
				record.add(rs.getString(idx++)); // quality grade code
				record.add(Long.valueOf(rs.getLong(idx++)));	// unique quantity on picking locations
				record.add(Long.valueOf(rs.getLong(idx++)));	// non-unique quantity
				record.add(Long.valueOf(rs.getLong(idx++)));  // reserved, stock type other than 1
				record.add(Long.valueOf(rs.getLong(idx++)));  // reserved, stock type 1
				record.add(rs.getString(idx++)); //size code
				// unfinished length
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// customer owned
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// stock definition has a customer
				rs.getInt(idx++);
				// Only nullness matters here: the value read just before is discarded and only
				// whether the stock definition has a customer is recorded.
				record.add(Boolean.valueOf(!rs.wasNull()));
				// alternative size
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// standard length
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// non-unique quantity on picking locations
				record.add(Long.valueOf(rs.getLong(idx++)));
				record.add(rs.getString(idx++)); // product code
				// This is the last column, so idx is not advanced.
				record.add(Integer.valueOf(rs.getInt(idx)));	// stock type
						
				al.add(record);

			}

			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both statements are closed in finally; the product list statement is already
			// exhausted by the time the main query runs.
			DbUtils.close(rsPLPC,stmtPLPC);
			DbUtils.close(rs, stmt);
		}
		return al;

	} 
	
	/**
	 * Reports whether any reservation of the work order line is in a quality grade with the given
	 * priority. Returns false if an exception is handled, including the no-row case, which cannot
	 * occur for count(*).
	 */
	public boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {			
			String sqlStatement = "select count(*) from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG where WOLR.WORKORDERLINE_ID = ? and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and QG.PRIORITY = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			stmt.setInt(2, priorityID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return rs.getInt(1) != 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

    /**
     * Subtracts difference from QUANTITYORDERED on every work order line matching status, wearer
     * employment, product, size definition and finishing method, so a negative difference raises
     * the quantity. No rows matching is not an error. Errors go to ExceptionHandlerServer instead
     * of being rethrown here.
     */
    public void updateWorkOrders(long statusID, long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID, int difference) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The correlated exists subquery limits the update to lines whose parent work order
            // has the given status and wearer employment. The user and timestamp columns are
            // stamped on every row touched.
            String sqlStatement =
                    " update WORKORDERLINE set WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED - ?" +
                            ", WORKORDERLINE.SYSTEMUSER_ID = ?, WORKORDERLINE.TIMESTAMP = ? " +
                            " where exists (select WO.WORKORDERLINE_ID from WORKORDERLINE WO, WORKORDER W where WO.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID and WO.WORKORDER_ID = W.WORKORDER_ID" +
                            " and W.STATUS_ID = ? and W.WEAREREMPLOYMENT_LINK_ID = ? and WO.PRODUCT_LINK_ID = ? and WO.SIZEDEFINITION_LINK_ID = ? and WO.FINISHINGMETHOD_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholders: difference, user, timestamp, then the five
            // filter ids.
            int i = 1;
            stmt.setInt(i++, difference);
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(i++, statusID);
            stmt.setLong(i++, wearerEmploymentID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeDefinitionID);
            stmt.setLong(i++, finishingMethodID);

            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // A failure while closing is also routed through the handler, so it cannot hide an
            // exception from the update.
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Detaches every work order line from any purchase request that belongs to the given stock
     * room. The lines themselves are kept, and each one touched is stamped with the current user
     * and time.
     */
    public void clearPurchaseRequestInfo(long stockRoomID)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try {
            String sqlStatement =
                    "update workorderline wol\n" +
                            "      set    wol.purchaserequest_id = null, wol.systemuser_id = ?, wol.timestamp = ?\n" +
                            "      where  exists (select po.purchaserequest_id\n" +
                            "              from   purchaserequest po\n" +
                            "              where  po.stockroom_id = ?\n" +
                            "              and    wol.purchaserequest_id = po.purchaserequest_id)";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, stockRoomID);
            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Detaches every work order line from all purchase order lines of one purchase order header.
     * This covers only the direct PURCHASEORDERLINE_ID link.
     */
    public void clearPurchaseOrderLineInfo(long purchaseOrderHeaderID)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try {
            String sqlStatement =
                    "UPDATE WORKORDERLINE set PURCHASEORDERLINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                            .concat(" WHERE PURCHASEORDERLINE_ID IN (SELECT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE WHERE PURCHASEORDERHEADER_ID = ? ) ");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, purchaseOrderHeaderID);
            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * First half of the union. It returns lines linked to the purchase order line directly, or
     * through an emblem when getWorkOrderEmblem is set.
     */
    private String getPurchaseWorkOrderLinesLinkedSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {

        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber "
                + " , c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, "
                + "b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber "
                + ", a.neededdate, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id, "
                + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

            // Placeholder for the column that the second half fills with
            // wolpol.purchaseorderline_id. Both halves of the UNION need the same column count and
            // order, and the reader takes this column as wolpolId.
            sqlStatement += ", null ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname"
                + ", a.approvaltimestamp , B.PRODUCT_LINK_ID, PRD.CODE, "
                + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT")
                + ",  B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "
                + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
                + " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
                "left outer join customer c on a.customer_link_id = c.customer_id " +
                "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, " +
                "workorderline b " +
                " join product prd on b.product_link_id=prd.product_id " +
                " join SIZEDEFINITION SDEF "
                + "on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";


        // Nested join: the emblem's PO-line link is joined to the emblem first, and the trailing
        // ON then ties the emblem to the work order line. Keep the three appends in this order or
        // the SQL no longer parses.
        if (getWorkOrderEmblem) {
            sqlStatement += " left outer join  workorderlineemblem e ";
            sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }
        sqlStatement += " where (a.workorder_id = b.workorder_id) ";
        // The opening parenthesis is closed after the optional emblem condition, so the OR stays
        // grouped apart from the following ANDs.
        sqlStatement += "and ( (b.purchaseorderline_id = ?)";
        if (getWorkOrderEmblem) {
            sqlStatement += " or (e.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";
        // Adds one more placeholder, bound to 1 by the caller.
        if (onlyDirectIssue) {
            sqlStatement += " and (a.deliverfrom = ?) ";
        }
        return sqlStatement;
    }

    /**
     * Second half of the union. It returns lines linked only through the workorderlinepurchordline
     * table.
     */
    private String getPurchaseWorkOrderLinesLinkedSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {

        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber "
                + " , c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, "
                + "b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber "
                + ", a.neededdate, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id, "
                + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

        sqlStatement += ", wolpol.purchaseorderline_id ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname"
                + ", a.approvaltimestamp , B.PRODUCT_LINK_ID, PRD.CODE, "
                + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT")
                + ",  B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "
                + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
                + " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
                "left outer join customer c on a.customer_link_id = c.customer_id " +
                "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, " +
                "workorderline b " +
                " join product prd on b.product_link_id=prd.product_id " +
                " join SIZEDEFINITION SDEF "
                + "on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";

        sqlStatement += " inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";

        if (getWorkOrderEmblem) {
            sqlStatement += " left outer join  workorderlineemblem e ";
            sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }
        sqlStatement += " where (a.workorder_id = b.workorder_id) ";
        // Restricted to lines with no direct purchase order line (null or 0). A line with a direct
        // link is returned by the first half instead.
        sqlStatement += "and NVL(" + "b.PURCHASEORDERLINE_ID, 0) = 0 ";

        if (getWorkOrderEmblem) {
            sqlStatement += "and NVL(" + "e.PURCHASEORDERLINE_ID, 0) = 0 ";

        }
        sqlStatement += "and ( (wolpol.purchaseorderline_id = ?)";
        if (getWorkOrderEmblem) {
            sqlStatement += " or (wolepol.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";
        if (onlyDirectIssue) {
            sqlStatement += " and (a.deliverfrom = ?) ";
        }
        return sqlStatement;
    }

    /**
     * Merges both link paths with UNION, which also drops rows repeated across the halves. The
     * binds for both halves are set on the single statement in text order, so each half's sequence
     * must match its placeholders exactly.
     */
    private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesLinked(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
        try {

            String sqlStatement1 = getPurchaseWorkOrderLinesLinkedSelectUnion1(onlyDirectIssue, getWorkOrderEmblem);
            // The same selection criteria are appended to both halves so that the union filters
            // consistently.
            String sqlWhere1 = this.getSQLWhere(sc);
            if (sqlWhere1 != null) {
                sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
            }

            String sqlStatement2 = getPurchaseWorkOrderLinesLinkedSelectUnion2(onlyDirectIssue, getWorkOrderEmblem);
            String sqlWhere2 = this.getSQLWhere(sc);
            if (sqlWhere2 != null) {
                sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
            }
            stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);

            int i = 1;
            // One language id is bound for each of the three description subselects in the select
            // list, which come before the WHERE placeholders.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            // Purchase order line id for the direct-link condition. It is bound again below when
            // the emblem condition is included.
            stmt.setLong(i++, purchaseOrderLineID);
            if (getWorkOrderEmblem) {
                stmt.setLong(i++, purchaseOrderLineID);
            }
            if (onlyDirectIssue) {
                // Value for a.deliverfrom when only direct-issue lines are wanted.
                stmt.setLong(i++, 1l);
            }
            if (sqlWhere1 != null) {
                this.doBindVariables(i, stmt, sc);
            }

            // The second half repeats the same bind sequence as the first.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderLineID);
            if (getWorkOrderEmblem) {
                stmt.setLong(i++, purchaseOrderLineID);
            }
            if (onlyDirectIssue) {
                stmt.setLong(i++, 1l);
            }
            if (sqlWhere2 != null) {
                this.doBindVariables(i, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {

                // Columns are read by position. Any column added to either half of the select must
                // be added to both halves and to this reader, in the same place.
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));

                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));

                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));

                line.getWorkOrder().setOrigin(rs.getInt(index++));
                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));

                // getLong returns 0 for a SQL null, so 0 here means no direct link.
                long polId = rs.getLong(index++);

                line.setPurchaseOrderLine(new PurchaseOrderLine(polId));

                // Always null, read as 0, for rows from the first half.
                long wolpolId = rs.getLong(index++);

                // Fall back to the purchase order line linked through workorderlinepurchordline
                if ((polId == 0l) && (wolpolId > 0l)) {
                    line.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
                }

                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));

                line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

                // When there is no approval user, the username and fullname columns are skipped,
                // so that index still points at the approval timestamp.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    index += 2;
                }
                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                // Product and size definition use the same three-column layout: id, code, then
                // description in the session language.
                Product product = new Product(rs.getLong(index++));
                line.setProduct(product);
                product.setCode(rs.getString(index++));
                String description = rs.getString(index++);
                // When the subselect finds no description in the current language, it is looked up
                // separately, so the description set on the product is a direct lookup result when
                // the subselect is null.
                if (description == null) {
                    description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());
                }
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
                product.setABCCode(description);
                product.setDescription(description);
                SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
                line.setSizeDefinition(sizeDefinition);
                sizeDefinition.setCode(rs.getString(index++));
                description = rs.getString(index++);
                if (description == null) {
                    description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession().getCurrentLanguage().getID());
                }
                sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
                sizeDefinition.setDescription(description);

                al.add(line);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Returns lines tied to one purchase order line. A line qualifies when it has the same
     * product, size and processing stock room with the given deliverfrom value, or when it is
     * linked directly or through an emblem.
     */
    private String getPurchaseWorkOrderLinesAllSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {

        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber"
                + ",c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, "
                + "b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber "
                + ", a.neededdate, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id, "
                + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

            // Keeps the column layout identical to the linked-lines selects, so the same
            // positional reader can be used.
            sqlStatement += ", null ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname"
                + ", a.approvaltimestamp , B.PRODUCT_LINK_ID, PRD.CODE, "
                + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT")
                + ",  B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "
                + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
                + " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
                "left outer join customer c on a.customer_link_id = c.customer_id " +
                "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, " +
                "workorderline b " +
                " join product prd on b.product_link_id=prd.product_id " +
                " join SIZEDEFINITION SDEF "
                + "on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";
        // Same nested emblem join as in the linked select. It must come before the POL_LINK
        // derived table, which is added after a comma.
        if (getWorkOrderEmblem) {
            sqlStatement += " left outer join  workorderlineemblem e ";
            sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }

        // POL_LINK produces at most one row because it filters on a single purchase order line id.
        // If that line does not exist, it produces no rows and the whole select returns nothing.
        // Its placeholder comes before the WHERE placeholders in bind order.
        sqlStatement += " ,(select pol.purchaseorderheader_id"
                + "         ,pol.purchaseorderline_id"
                + "         , poh.stockroom_id"
                + "         , pol.product_link_id"
                + "         , pol.sizedefinition_link_id"
                + "    from purchaseorderline pol, purchaseorderheader poh"
                + "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id"
                + "     and pol.purchaseorderline_id = ? ) POL_LINK";
        sqlStatement += " where (a.workorder_id = b.workorder_id) ";
        // The placeholder order is the POL_LINK id, then deliverfrom for the product match, then
        // the direct-link id. Two more ids follow with emblems, and a final deliverfrom follows
        // when onlyDirectIssue is set.
        sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id " + "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id " + "   and a.deliverfrom = ? "
                + "   and a.processingstockroom_id = POL_LINK.stockroom_id " + " )" + " or" + "  (b.purchaseorderline_id = ?) ";
        if (getWorkOrderEmblem) {
            sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";
        if (onlyDirectIssue) {
            sqlStatement += " and (a.deliverfrom = ?) ";
        }
        return sqlStatement;
    }

	/**
	 * Builds the second half of the UNION used by getPurchaseWorkOrderLinesAll. It keeps only work
	 * order lines that have a row in workorderlinepurchordline. Placeholders, in order: three
	 * language IDs (status, product and size description sub-selects), the purchase order line for
	 * POL_LINK, deliverfrom, the linked purchase order line, two more purchase order line IDs when
	 * emblems are requested, and deliverfrom again when onlyDirectIssue is set.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber , a.neededdate, ";
		sqlStatement += getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
				+ " , a.origin, b.requestedgrade_id,(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id)  ,b.purchaseorderline_id ";
		// This extra column sits between b.purchaseorderline_id and a.deliverFrom, so the reader
		// in getPurchaseWorkOrderLinesAll reads one more column than
		// getPurchaseWorkOrderLinesNotLinked. The first half of the UNION must yield the same
		// column count and order.
		sqlStatement += ", wolpol.purchaseorderline_id ";
		sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp , "
				+ " B.PRODUCT_LINK_ID, PRD.CODE, " + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") + ", "
				+ " B.SIZEDEFINITION_LINK_ID, SDEF.CODE, " + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
				+ " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id left outer join customer c on a.customer_link_id = c.customer_id "
				+ "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, workorderline b join product prd  on b.product_link_id = prd.product_id "
				+ " join SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID "
				+ "inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";
		if (getWorkOrderEmblem) {
			// The two left joins share one ON clause, so workorderlineemblempoline is joined to
			// the emblem first, and that pair is then joined to the line. Lines without emblems
			// are kept.
			sqlStatement += " left outer join  workorderlineemblem e ";
			sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement += " on e.workorderline_id = b.workorderline_id ";
		}
		// POL_LINK yields at most one row, the requested purchase order line with its header
		// stockroom. The cross join therefore filters rather than multiplies rows.
		sqlStatement += " ,(select pol.purchaseorderheader_id, "
				+ "         pol.purchaseorderline_id, "
				+ "         poh.stockroom_id, "
				+ "         pol.product_link_id, "
				+ "         pol.sizedefinition_link_id"
				+ "    from purchaseorderline pol, purchaseorderheader poh"
				+ "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id"
				+ "     and pol.purchaseorderline_id = ? ) POL_LINK ";

		sqlStatement += " where (a.workorder_id = b.workorder_id) ";
		// A line matches if its product, size and processing stockroom equal those of the purchase
		// order line and it delivers from source 2, or if it is explicitly linked to that purchase
		// order line.
		sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id "
				+ "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id "
				+ "   and a.deliverfrom = ? "
				+ "   and a.processingstockroom_id = POL_LINK.stockroom_id "
				+ " ) "
				+ " or (wolpol.purchaseorderline_id = ?) ";
		if (getWorkOrderEmblem) {
			sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement += ")";

		// When set, this ANDs a.deliverfrom = 1. Together with the first branch's deliverfrom = 2,
		// only explicitly linked lines can pass.
		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}

	/**
	 * Returns both matching and linked work order lines, merged by UNION, which also removes
	 * duplicate rows across the two halves. It returns an empty list if nothing matches. SQL
	 * errors go to ExceptionHandlerServer, and whatever was collected is returned.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesAll(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem,
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement1 = getPurchaseWorkOrderLinesAllSelectUnion1(onlyDirectIssue, getWorkOrderEmblem);
			// The same selection criteria are applied to both halves, so their variables are bound
			// twice, once after each half's fixed parameters.
			String sqlWhere1 = getSQLWhere(sc);
			if (sqlWhere1 != null) {
				sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
			}
			String sqlStatement2 = getPurchaseWorkOrderLinesAllSelectUnion2(onlyDirectIssue, getWorkOrderEmblem);
			String sqlWhere2 = getSQLWhere(sc);
			if (sqlWhere2 != null) {
				sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
			}

			stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);

			// Binding order must follow placeholder order exactly: the first half's parameters,
			// then its criteria, then the second half's. The literal 2 and 1 are the deliverfrom
			// values in the SQL.
			int i = 1;
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2);
			stmt.setLong(i++, purchaseOrderLineID);
			if (getWorkOrderEmblem) {
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}

			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere1 != null) {
				doBindVariables(i, stmt, sc);
			}

			// Parameters of the second UNION half, in the same order as
			// getPurchaseWorkOrderLinesAllSelectUnion2 emits them.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2);
			stmt.setLong(i++, purchaseOrderLineID);
			if (getWorkOrderEmblem) {
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}

			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere2 != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Columns 1 and 2 are the work order ID and line ID. Reading from column 3 onward
				// must follow the select list order.
				WorkOrderLine workOrderLine = new WorkOrderLine(rs.getLong(2));
				workOrderLine.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				workOrderLine.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setCustomer(new Customer());
				workOrderLine.getWorkOrder().getCustomer().setName(rs.getString(index++));
				workOrderLine.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setWearerEmployment(new WearerEmployment());
				workOrderLine.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(index++));
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
				workOrderLine.setQuantityOrdered(rs.getInt(index++));
				workOrderLine.setQuantityCancelled(rs.getInt(index++));
				workOrderLine.setQuantityFilled(rs.getInt(index++));
				workOrderLine.setSystemUserID(rs.getLong(index++));
				workOrderLine.setTimestamp(rs.getTimestamp(index++));
				workOrderLine.getWorkOrder().setRequestDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setReferenceNumber(rs.getString(index++));
				workOrderLine.getWorkOrder().setNeededDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setStatus(new Status());
				workOrderLine.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				workOrderLine.getWorkOrder().setOrigin(rs.getInt(index++));
				workOrderLine.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				workOrderLine.getRequestedGrade().setCode(rs.getString(index++));
				long polId = rs.getLong(index++);
				workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(polId));
				long wolpolId = rs.getLong(index++);
				// Prefer the work order line's own purchase order line; the link table value is
				// used only when the direct column reads 0 (NULL or no link) and the link table
				// gives a positive ID.
				if (polId == 0 && wolpolId > 0) {
					workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
				}
				workOrderLine.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				// The PurchaseRequest is built from the purchase order line ID that was passed in,
				// not from a column.
				workOrderLine.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

				// When the approval user ID is NULL, its username and fullname columns are skipped
				// by advancing the index by two. This keeps the columns after them aligned.
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					workOrderLine.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					workOrderLine.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					workOrderLine.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
				} else {
					index += 2;
				}
				workOrderLine.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));
				Product product = new Product(rs.getLong(index++));
				workOrderLine.setProduct(product);
				product.setCode(rs.getString(index++));

				String description = rs.getString(index++);
				// The sub-select returns NULL when no description exists in the session language.
				// In that case the description is looked up separately.
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());
				}
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				// The product's ABC code is set to the description text here, not read from a
				// column.
				product.setABCCode(description);
				product.setDescription(description);

				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				workOrderLine.setSizeDefinition(sizeDefinition);
				sizeDefinition.setCode(rs.getString(index++));
				description = rs.getString(index++);
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession()
							.getCurrentLanguage().getID());
				}
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				sizeDefinition.setDescription(description);

				al.add(workOrderLine);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns work order lines that match the purchase order line by product, size, stockroom and
	 * deliverfrom 2, but are not yet tied to it, either directly or through
	 * workorderlinepurchordline.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesNotLinked(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem,
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber , a.neededdate, ";
			sqlStatement += getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
					+ " , a.origin, b.requestedgrade_id,(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id)  ,b.purchaseorderline_id ";
			sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp , "
					+ " B.PRODUCT_LINK_ID, PRD.CODE, " + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") + ", "
					+ " B.SIZEDEFINITION_LINK_ID, SDEF.CODE, " + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
					+ " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id left outer join customer c on a.customer_link_id = c.customer_id "
					+ "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, workorderline b "
					+ " join product prd  on b.product_link_id = prd.product_id "
					+ " join SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";
			if (getWorkOrderEmblem) {
				sqlStatement += " left outer join  workorderlineemblem e ";
				sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
				sqlStatement += " on e.workorderline_id = b.workorderline_id ";
			}
			sqlStatement += " ,(select pol.purchaseorderheader_id, "
					+ "         pol.purchaseorderline_id, "
					+ "         poh.stockroom_id, "
					+ "         pol.product_link_id, "
					+ "         pol.sizedefinition_link_id"
					+ "    from purchaseorderline pol, purchaseorderheader poh"
					+ "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id"
					+ "     and pol.purchaseorderline_id = ? ) POL_LINK ";

			sqlStatement += " where (a.workorder_id = b.workorder_id) ";
			sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id "
					+ "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id "
					+ "   and a.deliverfrom = ? "
					+ "   and a.processingstockroom_id = POL_LINK.stockroom_id "
					+ " ) "
					+ " 	and nvl ( b.purchaseorderline_id , 0 ) != ? "
					+ " 	and not exists (select 1 from workorderlinepurchordline wolpol where wolpol.workorderline_id = b.workorderline_id and wolpol.purchaseorderline_id = ?)";
			// These OR terms are appended inside the outer parentheses, after the not-linked
			// conditions.
			if (getWorkOrderEmblem) {
				sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
			}
			sqlStatement += ")";

			if (onlyDirectIssue) {
				sqlStatement += " and (a.deliverfrom = ?) ";
			}
			// Criteria are appended last, so their variables are bound after all fixed parameters.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// Order: three language IDs, POL_LINK, deliverfrom 2, the != check, the not-exists
			// check, two emblem IDs if requested, then deliverfrom 1 if onlyDirectIssue is set.
			int i = 1;
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2);
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, purchaseOrderLineID);
			if (getWorkOrderEmblem) {
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}

			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				WorkOrderLine workOrderLine = new WorkOrderLine(rs.getLong(2));
				workOrderLine.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				workOrderLine.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setCustomer(new Customer());
				workOrderLine.getWorkOrder().getCustomer().setName(rs.getString(index++));
				workOrderLine.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setWearerEmployment(new WearerEmployment());
				workOrderLine.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				// Only a single wearer name column is selected, so it fills both first name and
				// full name.
				String wearerName = rs.getString(index++);
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setFirstName(wearerName);
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setFullName(wearerName);
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
				workOrderLine.setQuantityOrdered(rs.getInt(index++));
				workOrderLine.setQuantityCancelled(rs.getInt(index++));
				workOrderLine.setQuantityFilled(rs.getInt(index++));
				workOrderLine.setSystemUserID(rs.getLong(index++));
				workOrderLine.setTimestamp(rs.getTimestamp(index++));
				workOrderLine.getWorkOrder().setRequestDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setReferenceNumber(rs.getString(index++));
				workOrderLine.getWorkOrder().setNeededDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setStatus(new Status());
				workOrderLine.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				workOrderLine.getWorkOrder().setOrigin(rs.getInt(index++));
				workOrderLine.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				workOrderLine.getRequestedGrade().setCode(rs.getString(index++));
				long polId = rs.getLong(index++);
				workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(polId));
				workOrderLine.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				workOrderLine.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					workOrderLine.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					workOrderLine.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					workOrderLine.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
				} else {
					index += 2;
				}
				workOrderLine.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));
				Product product = new Product(rs.getLong(index++));
				workOrderLine.setProduct(product);
				product.setCode(rs.getString(index++));

				String description = rs.getString(index++);
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());
				}
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				product.setABCCode(description);
				product.setDescription(description);

				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				workOrderLine.setSizeDefinition(sizeDefinition);
				sizeDefinition.setCode(rs.getString(index++));
				description = rs.getString(index++);
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession()
							.getCurrentLanguage().getID());
				}
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				sizeDefinition.setDescription(description);

				al.add(workOrderLine);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * showWorkorders selects the mode: 1 for linked lines, 2 for not-linked lines, 3 for all
	 * lines. Any other value returns null, not an empty list.
	 */
	public ArrayList<WorkOrderLine> getPurchaseWorkOrderLines(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem,
			int showWorkorders, SelectionCriteria sc) throws ServerArchipelException {
		if (showWorkorders == 1) {
			return getPurchaseWorkOrderLinesLinked(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
		} else if (showWorkorders == 2) {
			return getPurchaseWorkOrderLinesNotLinked(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
		} else if (showWorkorders == 3) {
			return getPurchaseWorkOrderLinesAll(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
		}
		return null;
	}

    /**
     * Loads the work order lines of one work order that belong to one purchase order header. A
     * line belongs either through its own purchase order line or through a
     * workorderlinepurchordline link. Returns a raw list of WorkOrderLine. It is empty when
     * nothing matches.
     */
    public ArrayList getPurchaseWorkOrderLines(long purchaseOrderHeaderID, long workOrderID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        
        try
        {
            // The OR join on pol can reach the same line along both paths, and distinct folds
            // those duplicate rows. The select list order must match the index reads below, since
            // the columns are read by position.
            String sqlStatement =
                "select distinct a.workorder_id, " +
                "b.workorderline_id, " +
                "a.workordernumber, " +
                "c.name, " +
                "c.customernumber," +
                "d.wearername," +
                "d.wearernumber," +
                "b.quantityordered, " +
                "b.quantitycancelled, " +
                "b.quantityfilled, " +
                "b.systemuser_id, " +
                "b.timestamp," +
                "a.requestdate, " +
                "a.referencenumber , " +
                "a.neededdate, " +
                getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , " +
                "a.origin, " +
                "b.requestedgrade_id, " +
                "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id)  ," +
                "b.purchaseorderline_id, " +
                "wolpol.purchaseorderline_id  , " +
                "a.deliverFrom, " +
                "a.approvaluser_id, " +
                "systemuser.username, " +
                "systemuser.fullname, " +
                "a.approvaltimestamp , " +
                "B.PRODUCT_LINK_ID, " +
                "PRD.CODE, " +
                getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") +
                ",  B.SIZEDEFINITION_LINK_ID, " +
                "SDEF.CODE, " +
                getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
                " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id left outer join customer c on a.customer_link_id = c.customer_id left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id," +
                "workorderline b " +
				" join product prd on b.product_link_id=prd.product_id "+
				"\t\t\t\t\t\t\t\t\tjoin SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID" +
                " left outer join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id  , " +
                "purchaseorderline pol  , " +
                "purchaseorderheader poh  " +
                "where a.workorder_id = b.workorder_id  " +
                "and poh.purchaseorderheader_id = pol.purchaseorderheader_id  " +
                "and (b.purchaseorderline_id = pol.purchaseorderline_id or wolpol.purchaseorderline_id = pol.purchaseorderline_id)  " +
                "and poh.purchaseorderheader_id = ?  " +
                "and a.workorder_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            
            // The first three placeholders come from the three description sub-selects, in
            // select-list order: status, product, size definition. They all take the current
            // language ID and must be bound before the two WHERE parameters.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderHeaderID);
            stmt.setLong(i++, workOrderID);
            rs = stmt.executeQuery();
            
            while (rs.next())
            {    
                // Columns 1 and 2 are read by fixed position. Sequential reading starts at column
                // 3.
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));
                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));
                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
                line.getWorkOrder().setOrigin(rs.getInt(index++));
                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));
                // The direct purchase order line column comes first and the wolpol link column
                // follows it.
                line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                
                // If the direct link is null, the linked purchase order line is used instead.
                // Otherwise its column is skipped so that index stays aligned with the select
                // list.
                if (rs.wasNull())
                    line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                else 
                    index++;
                
                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
                // The approval user ID, username and fullname come from a left outer join. All
                // three can be null together.
                long id = rs.getLong(index++);
                
                if(!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    // Skip username and fullname so the next read lands on approvaltimestamp.
                    index = index + 2;
                }
                
                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                Product product = new Product(rs.getLong(index++));
                line.setProduct(product);
                product.setCode(rs.getString(index++));
                // A null from the description sub-select falls back to one extra lookup per row.
                // With many rows this costs one round trip each.
                String description = rs.getString(index++);
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());

                product.addDescription(new DescriptionObject('X', null, description));
                product.setABCCode(description);
                SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
                line.setSizeDefinition(sizeDefinition);
                sizeDefinition.setCode(rs.getString(index++));
                description = rs.getString(index++);
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession().getCurrentLanguage().getID());

                sizeDefinition.addDescription(new DescriptionObject('X', null, description));
                al.add(line);
            }
        }
        catch(SQLException e)
        {
            // On SQL failure the rows collected so far are returned after the handler runs. The
            // caller may get a partial list unless the handler throws.
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally
        {
            // Only the result set and statement are closed. The connection comes from Transaction
            // and is left open for it.
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Sets the expected date on the open work order lines that hang off one purchase order line.
     * The lines are found either directly or through workorderlinepurchordline. It also stamps the
     * current time and session user on them.
     */
    public void updateExpectedDate(long purchaseOrderLineID, Date date, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Values 2 and 3 add a DELIVERFROM filter to both halves of the union. Value 2 binds 2 and
        // value 3 binds 1. Any other value leaves the filter out, and no placeholder is added for
        // it.
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;

        try {
            // A line is still open while ordered exceeds filled plus cancelled. For example, 10
            // ordered, 6 filled and 2 cancelled stays open, while 10, 8 and 2 does not. The second
            // half only takes lines without a direct purchase order line, so a line is not picked
            // by both halves.
            String sqlStatement =
                " UPDATE WORKORDERLINE " +
                "   SET EXPECTEDDATE                = ?, " +
                "       WORKORDERLINE.TIMESTAMP     = ?, " +
                "       WORKORDERLINE.SYSTEMUSER_ID = ? " +
                " WHERE WORKORDERLINE.WORKORDERLINE_ID IN (SELECT WOL.WORKORDERLINE_ID \n" +
                "  FROM WORKORDERLINE WOL \n" +
                "  JOIN WORKORDER WO \n" +
                "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                " WHERE WOL.PURCHASEORDERLINE_ID = ? \n" +
                "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                "   AND WO.ORIGIN NOT IN (?, ?, ?) \n" +
                "UNION ALL \n" +
                "SELECT WOL.WORKORDERLINE_ID \n" +
                "  FROM WORKORDERLINEPURCHORDLINE WOLPOL \n" +
                "  JOIN WORKORDERLINE WOL \n" +
                "    ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n" +
                "  JOIN WORKORDER WO \n" +
                "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                " WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n" +
                "   AND WOL.PURCHASEORDERLINE_ID IS NULL \n" +
                "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                "   AND WO.ORIGIN NOT IN (?, ?, ?))";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, date);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            // The binding order must follow the placeholders inside each half. That order is the
            // line ID, then the optional deliverFrom, two statuses and three origins. That is 15
            // parameters in total, or 17 with the deliverFrom filter.
            for (int i = 0; i < 2; i++) {     // once for each half of the UNION ALL
                stmt.setLong(index++, purchaseOrderLineID);
                if (checkWoDeliverFrom) {
                    if (ssUpdateEddOnConfirmPO == 2)
                        stmt.setLong(index++, 2L);
                    else if (ssUpdateEddOnConfirmPO == 3)
                        stmt.setLong(index++, 1L);
                }
                // Status codes are resolved through the cache for the session locale. Work orders
                // in status 40 or 30 are excluded.
                stmt.setLong(index++, appServerCache.getStatusID("WO", "40", getSession().getLocale()));
                stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
                // Work orders whose origin is 8, 9 or 12 are excluded in both halves.
                stmt.setInt(index++, 8);
                stmt.setInt(index++, 9);
                stmt.setInt(index++, 12);
            }

            stmt.execute();
        } catch (Exception e) {
            // Any failure, including the status lookup, goes to the handler and is not rethrown
            // here.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The close runs in its own try, so a failing close is reported through the
                // handler as well.
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Overwrites the expected date on every line of the work order, whatever the state of each
     * line.
     */
    public void updateExpectedDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                "UPDATE WORKORDERLINE " +
                "SET EXPECTEDDATE = ? " +
                "WHERE WORKORDERLINE.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, workOrderID);

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * With onlyIfNull, lines that already have a start rent date keep it, and only empty ones are
     * filled. The timestamp and user are written only on the rows that change.
     */
    public void updateStartRentDateForWorkOrder(long workOrderID, Date date, boolean onlyIfNull) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                " UPDATE WORKORDERLINE SET STARTRENTDATE = ?,  WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? " +
                " WHERE WORKORDERLINE.WORKORDER_ID = ? " + (onlyIfNull ? " AND STARTRENTDATE IS NULL" : "");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Overwrites the internal shipping date on every line of the given work order.
     */
    public void updateInternalShippingDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                " UPDATE WORKORDERLINE SET INTERNALSHIPPINGDATE = ? " +
                " WHERE WORKORDERLINE.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, workOrderID);

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    	/**
		 * Move all the not filled work order lines and emblem lines to a purchase request
		 * @param stockReservationPerGradeID
		 * @param purchaseRequestID
		 * @param priority
		 * @return number of updated work order lines and emblem lines
		 */
		public int updatePurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID, int priority) throws ServerArchipelException {
	    	// A line qualifies when it has no purchase order line yet, or its purchase order line
	    	// is closed without receipt or fully received/cancelled, and it is reserved against
	    	// the given stock reservation in a work order that is neither completed nor cancelled.
	    	long statusIDCompletedPO, statusIDCancelledPO, statusIDCompletedWO, statusIDCancelledWO;
	    	int i, rowsUpdWOL, rowsUpdWOLE;
	    	rowsUpdWOL = rowsUpdWOLE = 0;
	        String sqlStatement;
	        Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			
			try {

				// The status codes are resolved to ids once per call so both updates compare
				// against the same values; "40"/"50" are the completed and cancelled purchase
				// order statuses, "30"/"40" the completed and cancelled work order statuses.
				statusIDCompletedPO = appServerCache.getStatusID("PO", "40", getSession().getLocale());
				statusIDCancelledPO = appServerCache.getStatusID("PO", "50", getSession().getLocale());
				statusIDCompletedWO = appServerCache.getStatusID("WO", "30", getSession().getLocale());
				statusIDCancelledWO = appServerCache.getStatusID("WO", "40", getSession().getLocale());
				
	        	// update work order line
	    		sqlStatement =
				" UPDATE WORKORDERLINE" +
				" SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
				" WHERE (nvl(PURCHASEORDERLINE_ID, 0) = 0 OR PURCHASEORDERLINE_ID in " +
				"        (SELECT DISTINCT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER " +  
				"         WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND " + 
				"         WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " + 
				"             ( " +
				"               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) " +
 				"               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 " + 
                "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 " + 
                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
                "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0  " +
                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
                "             ) " +
				"         ) " + 
				"        ) AND " +
				"        WORKORDERLINE_ID IN " +
				" (SELECT WORKORDERLINERESERVATION.WORKORDERLINE_ID" +
				"         FROM WORKORDERLINERESERVATION join workorderline wol_progress on  wol_progress.workorderline_id=WORKORDERLINERESERVATION.Workorderline_Id" +
				" join workorder wo on wo.workorder_id=wol_progress.workorder_id" +
				"        WHERE STOCKRESERVATIONPERGRADE_ID = ? " + 
				" and WORKORDERLINERESERVATION.WORKORDERLINE_ID=WORKORDERLINE.WORKORDERLINE_ID" +
				" and wo.status_id not in (?,?)" +
				" ) ";
	    			
	    		// priority equals:
				// 1: only work order lines whose reason code has inventory trigger 6
				// 2: only work order lines whose reason code has another inventory trigger
				// other value: no filter on the reason code
				if (priority > 0 && priority <= 2) {
					// The inventory trigger value 6 is concatenated into the SQL rather than
					// bound; only the operator changes with priority, so the statement text has
					// two filtered variants plus the unfiltered one.
					sqlStatement += "   AND REASONCODE_ID IN " +
									"       (SELECT RC.REASONCODE_ID " +
				                    "          FROM REASONCODE RC " +
									"         WHERE RC.INVENTORYTRIGGER" + (priority == 1 ? " = " : " != ") + "6" + 
									"         ) ";
				}
				// Placeholder order must match the SQL text: 3 SET values, PO status pair, the
				// DELIVERFROM value, two more PO status pairs, the reservation id, then the WO
				// status pair. The priority filter adds no placeholders, so the count stays at 13
				// either way.
				stmt = con.prepareStatement(sqlStatement); i = 1;
	    		stmt.setLong(i++, purchaseRequestID);
	    		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
	    		stmt.setLong(i++, getSession().getSysUserProfile().getID());
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		// Binds WORKORDER.DELIVERFROM; a line under a completed or cancelled purchase
	    		// order is only taken back when it still has open quantity and its work order
	    		// delivers from 2.
	    		stmt.setLong(i++, 2L);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, stockReservationPerGradeID);
	    		stmt.setLong(i++, statusIDCompletedWO);
	    		stmt.setLong(i++, statusIDCancelledWO);
				rowsUpdWOL = stmt.executeUpdate();
				// Closed here before the statement variable is reused; the finally block only
				// closes the last one.
				stmt.close();

				// update work order line emblem
				sqlStatement =
					" UPDATE WORKORDERLINEEMBLEM" +
					" SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
					" WHERE (nvl(WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID, 0) = 0 OR WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID in " +
					" 		(SELECT DISTINCT PURCHASEORDERLINE.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER, WORKORDERLINE " +
					" 		 WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND " + 
					" 		 WORKORDERLINEEMBLEM.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID AND " + 
					" 		 WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID AND " +
					"               ( " +
					"               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) " +
	 				"               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 " + 
	                "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 " + 
	                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
	                "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0  " +
	                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
	                "               )) " +
					" 		) " +
					" 		AND WORKORDERLINEEMBLEM.WORKORDERLINEEMBLEM_ID IN " +
					" 		(SELECT WORKORDERLINEEMBLEM_ID FROM WORKORDERLINEEMBLEMRESERVATION " +
					" 		WHERE STOCKRESERVATIONPERGRADE_ID = ? ) ";
	    			
				// priority equals:
				// 1: only emblem lines of work order lines whose reason code has inventory trigger 6
				// 2: only emblem lines of work order lines whose reason code has another inventory trigger
				// other value: no filter on the reason code
				if (priority > 0 && priority <= 2) {
					sqlStatement += "   AND WORKORDERLINE_ID IN " +
									"       (SELECT WOL.WORKORDERLINE_ID " +
				                    "          FROM WORKORDERLINE WOL, REASONCODE RC " +
				                    "         WHERE WOL.REASONCODE_ID = RC.REASONCODE_ID AND RC.INVENTORYTRIGGER" + (priority == 1 ? " = " : " != ") + "6" + 
									"         ) ";
				}
				// Same order as the work order line update minus the trailing work order status
				// pair, which this statement does not have: 11 placeholders in all.
				stmt = con.prepareStatement(sqlStatement); i = 1;
	    		stmt.setLong(i++, purchaseRequestID);
	    		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
	    		stmt.setLong(i++, getSession().getSysUserProfile().getID());
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, 2L);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, stockReservationPerGradeID);
				rowsUpdWOLE = stmt.executeUpdate();

	    	} catch (Exception e) {
				// Every failure, including a cache lookup or SQL error, goes to the server
				// exception handler; whether the caller sees an exception depends on that handler.
				ExceptionHandlerServer.handle(e);			
			} finally  {
				try {
					DbUtils.close(stmt);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);			
				}
			}
			
			// When an exception is handled the counts already set are still returned, e.g. 4 work
			// order lines and 0 emblem lines gives 4 if the second update failed.
			return rowsUpdWOL + rowsUpdWOLE;
		}

		/**
		 * Link the work order lines and emblem lines of a purchase request to a purchase order line
		 * and clear their purchase request
		 * @param purchaseRequestID
		 * @param purchaseOrderLineID
		 */
		public void updatePurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
	        String sqlStatement;
	        Timestamp today;
	        // Uses the transaction's connection and does not commit, so both updates become
	        // visible together with the rest of the caller's transaction.
	        Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			
			try {
				// One timestamp is shared by both updates so the work order lines and their emblem
				// lines carry the same change time.
				today = Timestamp.valueOf(LocalDateTime.now());

	        	// update work order line
	    		sqlStatement =
				" UPDATE WORKORDERLINE" +
				" SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
				" WHERE PURCHASEREQUEST_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, purchaseOrderLineID);
	    		// Clearing the purchase request id means the rows no longer match this request
	    		// after the call, so a second call with the same request id updates nothing.
	    		stmt.setNull(2, Types.NUMERIC);
	    		stmt.setTimestamp(3, today);
	    		stmt.setLong(4, getSession().getSysUserProfile().getID());
	    		stmt.setLong(5, purchaseRequestID);
				// The row count is not checked; a request with no linked lines leaves both tables
				// unchanged without error.
				stmt.executeUpdate();
				// The first statement is closed before the variable is reassigned; the finally
				// block closes only the second.
				DbUtils.close(stmt);

				// update work order line emblem
				sqlStatement =
				" UPDATE WORKORDERLINEEMBLEM" +
				" SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
				" WHERE PURCHASEREQUEST_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, purchaseOrderLineID);
	    		stmt.setNull(2, Types.NUMERIC);
	    		stmt.setTimestamp(3, today);
	    		stmt.setLong(4, getSession().getSysUserProfile().getID());
	    		stmt.setLong(5, purchaseRequestID);
				stmt.executeUpdate();

	    	} catch (Exception e) {
				ExceptionHandlerServer.handle(e);			
			} finally  {
				try {
					DbUtils.close(stmt);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);			
				}
			}
		}

    /**
     * Loads work order lines together with their work order, customer, wearer, status
     * and priority details. An "includeEmblems" condition holding a purchase request id
     * restricts the lines to that purchase request and adds the matching emblem lines.
     *
     * @param sc the selection criteria, may be null
     * @return the work order lines found
     * @throws ServerArchipelException
     */
    public ArrayList<WorkOrderLine> getCollectionWithWOInfo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = null;
        try {
            boolean includeEmblems = false;
            long requestID = -1;
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("includeEmblems");
                if (co != null) {
                    // The condition value must be a Long holding the purchase request id; another
                    // type fails here with a ClassCastException.
                    requestID = ((Long) co.getValue()).longValue();
                    // The condition is removed before getSQLWhere is built so the custom
                    // "includeEmblems" field never reaches the generic where-clause or its bind
                    // variables; sc is changed for the caller as well.
                    sc.removeCondition(co);
                    includeEmblems = true;
                }
            }
            String sqlWhere = this.getSQLWhere(sc);
            // prepare the sql statement
            String sqlStatement =
                "SELECT WORKORDERLINE.WORKORDERLINE_ID, WORKORDERLINE.QUANTITYORDERED qty, " +
                "        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " +
                "        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " +
                "        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " +
                "        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED, ";
            // PRIORITY information
            sqlStatement +=
                "        ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
                "       ORDERPRIORITY.SEQUENCENUMBER,\n" +
                "       ORDERPRIORITY.PRIORITYCODE,\n" +
                "       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
                "       ORDERPRIORITY.PRIORITYCOLOR,\n";
            // other work order info
            sqlStatement +=
                "       WO.EXECUTEDBY,\n" +
                "       WO.ALLOWPHASEDELIVERY,\n" +
                "       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
                "       WO.BUSINESSUNIT_ID,\n" +
                "       (SELECT BU.CODE FROM BUSINESSUNIT BU " +
                "WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID) ";
            // The purchase request link table is joined only when emblems are requested, since the
            // PR table and its conditions are only added in that case.
            sqlStatement +=
                "FROM WORKORDERLINE   " +
                (includeEmblems ? " left outer join workorderlinepurchreq wolpr on wolpr.workorderline_id = WORKORDERLINE.WORKORDERLINE_ID " : "") +
                "     , WORKORDER WO " +
                "left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "                  left outer join (WEAREREMPLOYMENT WE " +
                "left outer join WEARER W " +
                "                                    on WE.WEARER_ID = W.WEARER_ID) " +
                "                        on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +
                "     STATUS " +
                this.getCFsDescription(
            		"STATUS.STATUS_ID", "STATUS", this.getSession().getCurrentLanguage().getID()) +
                "   , ORDERPRIORITY " + 
            	this.getCFsDescription(
            		"ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", this.getSession().getCurrentLanguage().getID()) + 
            	(includeEmblems ? "   , PURCHASEREQUEST PR " : "") +
            	"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND " +
                "       WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
                "      WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
                "      ORDERPRIORITY.ORDERTYPE = ? AND " +
                "      (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) ";
            if (includeEmblems)
            	sqlStatement += "      AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
            	"      AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
            	"      AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = PR.SIZEDEFINITION_ID " +
            	"      AND NVL(WORKORDERLINE.PURCHASEREQUEST_ID, WOLPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID " +
            	"      AND PR.PURCHASEREQUEST_ID = ? ";
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // regarde si il y a des emblèmes
            if (includeEmblems) {
            	// Emblem rows reuse the parent WORKORDERLINE_ID but take WOLE.QTYREQUESTED as qty,
            	// so one work order line can appear several times in the result. The column list
            	// must stay in the same order and count as the first SELECT, because the reading
            	// loop relies on positions only.
            	sqlStatement += "UNION ALL " +
                "SELECT WORKORDERLINE.WORKORDERLINE_ID, WOLE.QTYREQUESTED qty, " +
                "        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " +
                "        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " +
                "        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " +
                "        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED,\n" +
                "       ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
                "       ORDERPRIORITY.SEQUENCENUMBER,\n" +
                "       ORDERPRIORITY.PRIORITYCODE,\n" +
                "       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
                "       ORDERPRIORITY.PRIORITYCOLOR,\n" +
                "       WO.EXECUTEDBY,\n" +
                "       WO.ALLOWPHASEDELIVERY,\n" +
                "       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
                "       WO.BUSINESSUNIT_ID,\n" +
                "       (SELECT BU.CODE FROM BUSINESSUNIT BU " +
                "WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)  " +
                "FROM WORKORDERLINE " +
                "    LEFT OUTER JOIN EMBLEMTEMPLATE ET ON WORKORDERLINE.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
                "   JOIN EMBLEMTEMPLATELINE ETL ON ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID " +
                "    , WORKORDERLINEEMBLEM WOLE " +
                "left outer join workorderlineembpurchreq wolepr on wolepr.workorderlineemblem_id = WOLE.WORKORDERLINEEMBLEM_ID " +
                "    , WORKORDER WO " +
                "left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "                  left outer join (WEAREREMPLOYMENT WE " +
                "left outer join WEARER W " +
                "                                    on WE.WEARER_ID = W.WEARER_ID) " +
                "                        on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +
                "      STATUS " +
                this.getCFsDescription(
            		"STATUS.STATUS_ID", "STATUS", this.getSession().getCurrentLanguage().getID())+
                "   , ORDERPRIORITY " + 
            	this.getCFsDescription(
            		"ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", this.getSession().getCurrentLanguage().getID()) + 
            	"   , PURCHASEREQUEST PR " +
                "WHERE WO.STATUS_ID = STATUS.STATUS_ID AND " +
                "       WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
                "      WORKORDERLINE.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
                "      NVL(WOLE.PURCHASEREQUEST_ID, WOLEPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID AND " +
                "\t\t\t WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
                "      ORDERPRIORITY.ORDERTYPE = ? " +
                "   AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
                "   AND (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) " +
                "   AND NVL(ETL.PRODUCT_ID, WOLE.PRODUCT_ID) = PR.PRODUCT_ID " +
                "   AND NVL(ETL.SIZEDEFINITION_ID, WOLE.SIZEDEFINITION_ID) = PR.SIZEDEFINITION_ID " +
                "   AND (WOLE.EMBLEMTEMPLATELINE_ID IS NULL OR WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID) " +
                "   AND (ET.CUSTOMER_ID = C.CUSTOMER_ID OR WORKORDERLINE.EMBLEMTEMPLATE_ID IS NULL) " +
                "   AND PR.PURCHASEREQUEST_ID = ? ";
                // The same where-clause is appended to both branches of the UNION ALL, so its
                // conditions must refer only to aliases both branches share, such as WO,
                // WORKORDERLINE, C, W and STATUS.
                if (sqlWhere != null)
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // create the preparedStatement
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholder order in the text: ORDERTYPE, then the
            // request id when emblems are included, then the where-clause variables, and the same
            // again for the UNION ALL branch. With two where conditions and emblems the indexes
            // run 1, 2, 3-4, 5, 6, 7-8.
            int idx = 1;
            if (includeEmblems) {
                stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
                stmt.setLong(idx++, requestID);
                if (sqlWhere != null)
                    this.doBindVariables(idx, stmt, sc);
                // The where-clause placeholders of the first SELECT come before the second
                // ORDERTYPE and request id, so the index skips over them; this line runs even when
                // sqlWhere is null, so sc must be non-null here, which holds because
                // includeEmblems is only set when sc had the condition.
                idx += sc.getNoOfConditionsUsedToBindVariables();
                stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
                stmt.setLong(idx++, requestID);
                if (sqlWhere != null)
                    this.doBindVariables(idx, stmt, sc);
            }
            else {
                stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
                if (sqlWhere != null)
                    this.doBindVariables(idx, stmt, sc);
            }
            // execute the statement, and get the Result Set
            rs = stmt.executeQuery();
            // create a ArrayList of WorkOrderLine
            al = new ArrayList<WorkOrderLine>(rs.getFetchSize());
            // for all rows of the ResultSet
            while (rs.next()) {
                // Columns are read by position, so every branch must advance idx by exactly the
                // columns it covers; adding a selected column means changing both SELECTs and this
                // sequence.
                idx = 1;
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQuantityOrdered(rs.getInt(idx++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
                wol.getWorkOrder().setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                // wasNull checks the column just read, so the null check must come straight after
                // getLong; a null id replaces the placeholder object with null.
                if (rs.wasNull())
                    wol.getWorkOrder().setWearerEmployment(null);
                wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
                if (rs.wasNull())
                    wol.getWorkOrder().setCustomer(null);
                wol.getWorkOrder().setStatus(new Status(rs.getLong(idx++)));
                // set info of the customer
                if (wol.getWorkOrder().getCustomer() != null) {
                    wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));                    
                    wol.getWorkOrder().getCustomer().setName(rs.getString(idx++));
                }
                else {
                    // skip customer number and customer name
                    idx++;
                    idx++;
                }
                // set info of the wearer
                if (wol.getWorkOrder().getWearerEmployment() != null) {
                    wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                    wol.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                }
                else {
                    // skip wearer id, wearer number and full name
                    idx++;
                    idx++;
                    idx++;
                }
                // set the status code and description
                wol.getWorkOrder().getStatus().setCode(rs.getString(idx++));
                wol.getWorkOrder().getStatus().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(),
                        rs.getString(idx++)));
                wol.getWorkOrder().setOrigin(rs.getInt(idx++));
                wol.setQuantityCancelled(rs.getInt(idx++));
                // set the priority
                wol.getWorkOrder().setOrderPriority(new OrderPriority(rs.getLong(idx++)));
                wol.getWorkOrder().getOrderPriority().setSequenceNumber(rs.getShort(idx++));
                wol.getWorkOrder().getOrderPriority().setPriorityCode(rs.getString(idx++));
                wol.getWorkOrder().getOrderPriority().addDescription(new DescriptionObject('X', 
                        this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                wol.getWorkOrder().getOrderPriority().setPriorityColor(rs.getString(idx++));
                // misc
                wol.getWorkOrder().setExecutedBy(rs.getInt(idx++));
                // Only the exact value "Y" enables phased delivery; null or any other value reads
                // as false.
                wol.getWorkOrder().setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
                // default supplier
                int supplier_id = rs.getInt(idx++);
                // A null supplier column leaves the default supplier unset; a supplier id with no
                // matching record is likewise left unset, since NoDataFoundException is swallowed.
                if (!rs.wasNull()) {
                    Supplier supplier = new Supplier(supplier_id);
                    try {
                        this.genericLoadInfo(supplier);
                        wol.setDefaultSupplier(supplier);
                    } catch (NoDataFoundException ndfe) {}
                }
                // Both arguments are read left to right, so the business unit id comes before the
                // code returned by the subquery.
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++), rs.getString(idx++)));
                // add the object to the array
                al.add(wol);
            }
        } catch (SQLException e) {
            // On an SQLException the handler is called and al may still be null if the failure
            // happened before the list was created, so callers can receive null.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the connection belongs to the
            // Transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Collects the work order lines that still need purchase request generation. The special filter
     * conditions are taken out of the selection criteria and applied directly in the statement.
     */
    public ArrayList getWOLForPRGeneration(SelectionCriteria sc, boolean forPickedWorkOrders) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrderLine wol;
        PurchaseOrderLine pol;
        PurchaseOrderHeader poh;
        SelectionCriteria.ConditionObject co;
        ArrayList allowedStatuses;
        ArrayList al = null;
        String sqlWhere;
        long languageID, statusIDCompleted, statusIDCancelled;
        int idx;
        int i = 1;
        long stockRoomID = -1;
        long supplierID = -1;
        String productGroups;
        long productRankingID, productID, MRPCodeID, customerRankingID, customerID;
        String filterOrigin;
        String[] productGroupValues = null;
        String[] originValues = null;
        con = Transaction.getConnection();
        try {
            allowedStatuses = null;
            // Each special condition is taken out of the criteria before getSQLWhere is called, so
            // it is not rendered a second time in the generic WHERE clause.
            co = sc.getConditionForField("allowedStatuses");
            if (co != null) {
                allowedStatuses = (ArrayList) co.getValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("stockRoomID");
            if (co != null) {
                stockRoomID = (Long) co.getValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("filterOnSupplierID");
            if (co != null) {
                sc.removeCondition(co);
                supplierID = (Long) co.getValue();
            }
            productGroups = null;
            co = sc.getConditionForField("filterOnProductGroupMultiple");
            if (co != null) {
                sc.removeCondition(co);
                productGroups = (String) co.getValue();
            }
            productID = -1;
            co = sc.getConditionForField("filterProductID");
            if (co != null) {
                sc.removeCondition(co);
                productID = (Long) co.getValue();
            }
            productRankingID = -1;
            co = sc.getConditionForField("filterProductRankingID");
            if (co != null) {
                sc.removeCondition(co);
                productRankingID = (Long) co.getValue();
            }
            MRPCodeID = -1;
            co = sc.getConditionForField("filterMRPCodeID");
            if (co != null) {
                sc.removeCondition(co);
                MRPCodeID = (Long) co.getValue();
            }
            customerRankingID = -1;
            co = sc.getConditionForField("filterForCustomerRanking");
            if (co != null) {
                sc.removeCondition(co);
                customerRankingID = (Long) co.getValue();
            }
            filterOrigin = null;
            co = sc.getConditionForField("filterOrigin");
            if (co != null) {
                sc.removeCondition(co);
                filterOrigin = (String) co.getValue();
            }
            customerID = -1;
            co = sc.getConditionForField("customer_link_id");
            if (co != null) {
                sc.removeCondition(co);
                customerID = (Long) co.getValue();
            }
            // Status codes "40" and "50" of the "PO" status group are looked up per locale; each
            // ID is bound three times, once for every pair of placeholders in the purchase order
            // status tests.
            statusIDCompleted = appServerCache.getStatusID("PO", "40", getSession().getLocale());
            statusIDCancelled = appServerCache.getStatusID("PO", "50", getSession().getLocale());
            sqlWhere = getSQLWhere(sc);
            languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
            String sqlStatement = "SELECT WORKORDERLINE_ID,\n" +
                    "       WORKORDERLINE.QUANTITYORDERED,\n" +
                    "       WORKORDERLINE.QUANTITYCANCELLED,\n" +
                    "       WORKORDERLINE.QUANTITYFILLED,\n" +
                    "       WORKORDERLINE.PRODUCT_LINK_ID,\n" +
                    "       WORKORDERLINE.SIZEDEFINITION_LINK_ID,\n" +
                    "       PRODUCT.CODE,\n" +
                    "       SIZEDEFINITION.CODE,\n" +
                    "       WO.WORKORDER_ID,\n" +
                    "       WO.NEEDEDDATE,\n" +
                    "       WO.WORKORDERNUMBER,\n" +
                    "       WO.CUSTOMER_LINK_ID,\n" +
                    "       WO.CUSTOMEROWNED,\n" +
                    "       PRODUCT.SUPPLIER_ID,\n" +
                    "       QUANTITYPICKED,\n" +
                    "       WORKORDERLINE.REQUESTEDGRADE_ID,\n" +
                    "       QG.CODE,\n" +
                    getCFsDescriptionSubSelect("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                    ",        WORKORDERLINE.SYSTEMUSER_ID,\n" +
                    "       WORKORDERLINE.TIMESTAMP,\n" +
                    "       WORKORDERLINE.PURCHASEORDERLINE_ID,\n" +
                    "       POL.QUANTITYORDERED,\n" +
                    "       POL.QUANTITYRECEIVED,\n" +
                    "       POL.QUANTITYCANCELLED,\n" +
                    "       POH.PURCHASEORDERHEADER_ID,\n" +
                    "       POH.STATUS_ID   \n" +
                    "  FROM WORKORDERLINE\n" +
                    "  LEFT OUTER JOIN PURCHASEORDERLINE POL JOIN PURCHASEORDERHEADER POH ON POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ON WORKORDERLINE.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID,\n" +
                    "       WORKORDER WO,\n" +
                    "       PRODUCT,\n" +
                    "       SIZEDEFINITION,\n";
            if (stockRoomID > -1)
                sqlStatement += " STOCKROOMSSERVICINGBU, ";
            if (customerRankingID > 0)
                sqlStatement += " CUSTOMER, ";
            sqlStatement += "       QUALITYGRADE QG " +
                    " WHERE WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                    "   AND PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                    "   AND SIZEDEFINITION.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                    "   AND WORKORDERLINE.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                    "   AND (nvl(WORKORDERLINE.PURCHASEORDERLINE_ID, 0) = 0 OR " +
                    "       (WORKORDERLINE.PURCHASEORDERLINE_ID is not null " +
                    "            AND (" +
                    "                (POH.STATUS_ID IN (?, ?) AND " +
                    "WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED " + (forPickedWorkOrders ? " - WORKORDERLINE.QUANTITYPICKED " : "") + "- WORKORDERLINE.QUANTITYCANCELLED > 0 " +
                    "AND WO.DELIVERFROM = ? ) " +
                    "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED >= 0 AND POL.QUANTITYRECEIVED = 0 AND POL.QUANTITYCANCELLED > 0 " +
                    "                     AND POH.STATUS_ID NOT IN (?,?)) " +
                    "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED <= 0 " +
                    "                     AND POH.STATUS_ID NOT IN (?,?)) " +
                    "                 ))) ";
            if (stockRoomID > -1) {
                sqlStatement += " AND WO.PROCESSINGSTOCKROOM_ID = ? " +
                        " AND STOCKROOMSSERVICINGBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID " +
                        "AND  STOCKROOMSSERVICINGBU.STOCKROOM_ID =  " + stockRoomID;
            }
            // The supplier, product, ranking, MRP code and customer filters are applied only for
            // IDs above zero, whereas the stock room filter also accepts zero.
            if (supplierID > 0) {
                sqlStatement += "AND PRODUCT.PRODUCT_ID IN\n" +
                        " (SELECT PSPSP.PRODUCT_ID\n" +
                        "    FROM PRODUCTSIZEPERSUPPRODUCT PSPSP\n" +
                        "   WHERE PSPSP.SUPPLIERPRODUCT_ID IN\n" +
                        "        (SELECT SP.SUPPLIERPRODUCT_ID\n" +
                        "           FROM SUPPLIERPRODUCT SP\n" +
                        "          WHERE SP.SUPPLIER_ID = ?))";
            }
            if (productGroups != null) {
                productGroupValues = splitInList(productGroups);
                sqlStatement += " and PRODUCT.PRODUCTGROUP_ID in (" + inPlaceholders(productGroupValues.length) + ") ";
            }
            if (productID > 0) {
                sqlStatement += " and PRODUCT.PRODUCT_ID = ? ";
            }
            if (productRankingID > 0) {
                sqlStatement += " and PRODUCT.PRODUCTRANKING_ID = ? ";
            }
            if (MRPCodeID > 0) {
                sqlStatement += " and PRODUCT.MRPCODE_ID = ? ";
            }
            if (customerRankingID > 0) {
                sqlStatement += " and WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMERRANKING_ID = ? ";
            }
            if (customerID > 0) {
                sqlStatement += " and WO.CUSTOMER_LINK_ID = ? ";
            }
            // An empty origin string adds no filter at all, so it does not produce an empty IN
            // list.
            if (filterOrigin != null && filterOrigin.length() > 0) {
                originValues = splitInList(filterOrigin);
                sqlStatement += " and WO.ORIGIN in (" + inPlaceholders(originValues.length) + ") ";
            }
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // allowedStatuses is bound through getEquivalentINStatement rather than here, so no
            // bind index is used for it below.
            if (allowedStatuses != null)
                sqlStatement = sqlStatement.concat(" AND " +
                        getEquivalentINStatement("WO.STATUS_ID", allowedStatuses, false));
            stmt = con.prepareStatement(sqlStatement);
            // The first placeholder is the language of the QUALITYGRADE description sub-select,
            // which comes before the WHERE clause; every later bind index depends on this one
            // being first.
            stmt.setLong(i++, languageID);
            // Binds follow the order of the placeholders in the finished statement: the two status
            // pairs and DELIVERFROM of the fixed WHERE clause, then the optional filters in the
            // order they were appended, then the remaining selection criteria. Adding or moving a
            // filter in the SQL needs the same move here.
            stmt.setLong(i++, statusIDCompleted);
            stmt.setLong(i++, statusIDCancelled);
            // DELIVERFROM value: 2 for picked work orders, 1 otherwise
            if (forPickedWorkOrders) {
                stmt.setLong(i++, 2L);
            } else
                stmt.setLong(i++, 1L);
            stmt.setLong(i++, statusIDCompleted);
            stmt.setLong(i++, statusIDCancelled);
            stmt.setLong(i++, statusIDCompleted);
            stmt.setLong(i++, statusIDCancelled);
            // Only one placeholder is bound for the stock room; the
            // STOCKROOMSSERVICINGBU.STOCKROOM_ID comparison has the value written into the text,
            // so it takes no bind.
            if (stockRoomID > -1) {
                stmt.setLong(i++, stockRoomID);
            }
            if (supplierID > 0) {
                stmt.setLong(i++, supplierID);
            }
            if (productGroupValues != null) {
                for (String value : productGroupValues)
                    stmt.setString(i++, value);
            }
            if (productID > 0) {
                stmt.setLong(i++, productID);
            }
            if (productRankingID > 0) {
                stmt.setLong(i++, productRankingID);
            }
            if (MRPCodeID > 0) {
                stmt.setLong(i++, MRPCodeID);
            }
            if (customerRankingID > 0) {
                stmt.setLong(i++, customerRankingID);
            }
            if (customerID > 0) {
                stmt.setLong(i++, customerID);
            }
            if (originValues != null) {
                for (String value : originValues)
                    stmt.setString(i++, value);
            }
            // Remaining selection criteria are bound last, starting from the current index,
            // because their clause is appended after all the special filters.
            if (sqlWhere != null)
                doBindVariables(i, stmt, sc);
            idx = 1;
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                idx = 1;
                wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQuantityOrdered(rs.getInt(idx++));
                wol.setQuantityCancelled(rs.getInt(idx++));
                wol.setQuantityFilled(rs.getInt(idx++));
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.getProduct().setCode(rs.getString(idx++));
                wol.getSizeDefinition().setCode(rs.getString(idx++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
                // A null CUSTOMER_LINK_ID is read as 0 by getLong, so the placeholder customer is
                // replaced with null.
                if (rs.wasNull())
                    wol.getWorkOrder().setCustomer(null);
                wol.getWorkOrder().setCustomerOwned("Y".equals(rs.getString(idx++)));
                wol.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
                wol.setQuantityPicked(rs.getInt(idx++));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                wol.getRequestedGrade().setCode(rs.getString(idx++));
                wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                wol.setSystemUserID(rs.getLong(idx++));
                wol.setTimestamp(rs.getTimestamp(idx++));
                // The purchase order columns come from the outer join and are read only when a
                // purchase order line ID is present; with no link the index is left where it is
                // because no columns follow.
                long idPol = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pol = new PurchaseOrderLine(idPol);
                    pol.setQuantityOrdered(rs.getInt(idx++));
                    pol.setQuantityReceived(rs.getInt(idx++));
                    pol.setQuantityCancelled(rs.getInt(idx++));
                    poh = new PurchaseOrderHeader(rs.getLong(idx++));
                    poh.setStatus(new Status(rs.getLong(idx++)));
                    pol.setPurchaseOrderHeader(poh);
                    wol.setPurchaseOrderLine(pol);
                }
                al.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null when the query fails and the handler does not throw.
        return al;
    }

    /**
     * Splits a comma separated list and strips surrounding single quotes, turning doubled quotes
     * back into single ones, so that "'A','B''C'" becomes A and B'C. Commas inside quoted values
     * are split too. Each value is bound as a string parameter.
     */
    private static String[] splitInList(String list) {
        String[] values = list.split(",");
        for (int k = 0; k < values.length; k++) {
            String v = values[k].trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
                v = v.substring(1, v.length() - 1).replace("''", "'");
            values[k] = v;
        }
        return values;
    }

    /**
     * Builds count comma separated placeholders, for example "?, ?, ?" for 3. A count of zero
     * gives an empty string.
     */
    private static String inPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < count; k++)
            sb.append(k == 0 ? "?" : ", ?");
        return sb.toString();
    }

    public ArrayList<WorkOrderLine> getCollectionForWEB(long workOrderID, WebLanguagesDTO languages)
            throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ArrayList<WorkOrderLine> result;
        int idx;
        WorkOrderLine wol;
        String description;
        con = Transaction.getConnection();
        // Chooses between the long and the short product description for the description column.
        boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
        try {
            sqlStatement = "select " +
                    "WOL.WORKORDERLINE_ID, " +
                    "WOL.PRODUCT_LINK_ID, " +
                    "P.CODE, " +
                    pdProduct.getProductDescription(showLong, "WOL.PRODUCT_LINK_ID", "PRODUCT") + ", " +
                    "WOL.SIZEDEFINITION_LINK_ID, " +
                    "SDEF.CODE, " +
                    getCFsDescriptionSubSelectForWeb("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ", " +
                    "WOL.FINISHINGMETHOD_ID, " +
                    "FM.CODE, " +
                    getCFsDescriptionSubSelectForWeb("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
                    "WOL.REQUESTEDGRADE_ID, " +
                    "QG.CODE, " +
                    getCFsDescriptionSubSelectForWeb("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE") + ", " +
                    "WOL.QUANTITYORDERED, " +
                    "WOL.QUANTITYFILLED, " +
                    "WOL.QUANTITYCANCELLED " +
                    "from WORKORDERLINE WOL, PRODUCT P, SIZEDEFINITION SDEF, FINISHINGMETHOD FM, QUALITYGRADE QG " +
                    "where WOL.WORKORDER_ID = ? " +
                    "and WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
                    "and WOL.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID " +
                    "and WOL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                    "and WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID ";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // The four description columns each take a pair of bind values, user language then
            // plant language, in SELECT order: product, size definition, finishing method, quality
            // grade. The work order ID comes last because the WHERE clause follows the select
            // list.
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            result = new ArrayList<WorkOrderLine>();
            while (rs.next()) {
                wol = new WorkOrderLine(rs.getLong(1));
                wol.setProduct(new Product(rs.getLong(2)));
                wol.getProduct().setCode(rs.getString(3));
                description = rs.getString(4);
                // When no description exists in the user languages, the plant language description
                // is used instead.
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("PRODUCT", wol.getProduct().getID(), languages.getWebUserPlantLanguageID());
                wol.getProduct().addDescription(new DescriptionObject('X', null, description));
                // ABC code is set to the description, or to the product code when there is no
                // description in any language.
                wol.getProduct().setABCCode(description != null ? description : wol.getProduct().getCode());
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                wol.getSizeDefinition().setCode(rs.getString(6));
                description = rs.getString(7);
                wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                wol.getFinishingMethod().setCode(rs.getString(9));
                description = rs.getString(10);
                wol.getFinishingMethod().addDescription(new DescriptionObject('X', null, description));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(11)));
                wol.getRequestedGrade().setCode(rs.getString(12));
                wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(13)));
                wol.setQuantityOrdered(rs.getInt(14));
                wol.setQuantityFilled(rs.getInt(15));
                wol.setQuantityCancelled(rs.getInt(16));
                result.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // On failure the caller receives null, not an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

	@Override
	public String getDBColumnByProperty(String property) {

		if (property.equals("purchaseRequestID")) {

			return "PURCHASEREQUEST_ID";

		}

		else if (property.equals("customer_link_id")) {

			return "WO.CUSTOMER_LINK_ID";

		} else if (property.equals("customernumber")) {

			return "CUSTOMER.CUSTOMERNUMBER";

		} else if (property.equals("workOrderNumber")) {

			return "WO.WORKORDERNUMBER";

		} else if (property.equals("neededDate")) {

			return "WO.NEEDEDDATE";

		} else if (property.equals("referenceNumber")) {

			return "WO.REFERENCENUMBER";

		} else if (property.equals("deliverFrom")) {

			return "WO.DELIVERFROM";

		} else if (property.equals("status")) {

			return "WO.STATUS_ID";

		} else if (property.equals("origin")) {

			return "WO.ORIGIN";

		} else if (property.equals("WORKORDER")) {

			return "A.WORKORDER_ID";

		} else if (property.equals("product")) {

			return "PRODUCT_LINK_ID";

		} else if (property.equals("sizeDefinition")) {

			return "SIZEDEFINITION_LINK_ID";

		} else if (property.equals("qualityGrade")) {

			return "REQUESTEDGRADE_ID";

		} else if (property.equals("codeUniquely")) {

			return "CODEUNIQUELY";

		} else if (property.equals("processingstockroom_id")) {

			return "WO.PROCESSINGSTOCKROOM_ID";

		} else if (property.equals("APPROVALUSERNAME")) {

			return "SYSTEMUSER.USERNAME";

		} else if (property.equals("APPROVALFULLUSERNAME")) {

			return "SYSTEMUSER.FULLNAME";

		} else if (property.equals("purchaseOrder_id")) {

			return "POH.PURCHASEORDERHEADER_ID";

		} else if (property.equals("stockroom_id")) {

			return "POH.STOCKROOM_ID";

		} else if (property.equals("shipTo")) {

			return "POH.SHIPTO";

		} else if (property.equals("shipToStockRoom")) {

			return "POH.SHIPTOSTOCKROOM_ID";

		} else if (property.equals("PURCHASECATEGORY")) {

			return "POHOP.PURCHASECATEGORY";

		} else if (property.equals("product_id")) {

			return "WOL.PRODUCT_LINK_ID";

		} else if (property.equals("typeOfMerchandise")) {

			return "P.TYPEOFMERCHANDISE";

		} else if (property.equals("qualitygrade_id")) {

			return "WOL.REQUESTEDGRADE_ID";

		} else if (property.equals("prewash")) {

			return "PREWASH";

		}

		else if (property.equals("entryDate")) {

			return "WO.ENTRYDATE";

		} else if (property.equals("requestDate")) {

			return "WO.REQUESTDATE";

		} else if (property.equals("plantdeptcode")) {

			return "WO.PLANTDEPARTMENT_ID";

		}

		else if (property.equals("expectedCompleteDate")) {

			return "WO.EXPECTEDCOMPLETEDATE";

		} else if (property.equals("productCode")) {

			return "P.CODE";

		} else if (property.equals("quantityOrdered")) {

			return "WOL.QUANTITYORDERED";

		} else if (property.equals("quantityFilled")) {

			return "WOL.QUANTITYFILLED";

		} else if (property.equals("availability")) {

			return "WOL.AVAILABILITY";

		} else if (property.equals("managedByBU")) {
			
			return "SR.MANAGEDBYBU_ID";
	
		} else if (property.equals("businessUnit")) {

			return "WO.BUSINESSUNIT_ID";

		} else if (property.equals("wearerEmployment")) {

			return "WO.WEAREREMPLOYMENT_LINK_ID";

		} else if (property.equals("productGroupID")) {

			return "P.PRODUCTGROUP_ID";

		} else if (property.equals("sizeDefinition")) {

			return "WOL.SIZEDEFINITION_LINK_ID";

		} else if (property.equals("finishingMethod")) {

			return "WOL.FINISHINGMETHOD_ID";

		} else if (property.equals("processingstockroom_id")) {

			return "SR.STOCKROOM_ID";

		} else if (property.equals("deliveryPoint")) {

			return "DP.DELIVERYPOINT_LINK_ID";

		} else if (property.equals("department")) {

			return "D.DEPARTMENT_LINK_ID";

		} else if (property.equals("wearer_ID")) {

			return "W.WEARER_ID";
		} else if (property.equals("chainCode")) {

			return "(select CH.CODE\n" +
					"\tfrom CHAIN CH, CUSTOMER C\n" +
					"\t\twhere C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" +
					"\t\tand C.CHAIN_ID = CH.CHAIN_ID)" ;
		} else if (property.equals("routeDay")) {

			return "(select DD.DESCRIPTION\n" +
					" from DAY_DESC DD, ROUTE R\n" +
					"\t\twhere R.ROUTE_ID = WO.ROUTE_ID\n" +
					"\t\tand R.DRIVINGDAY_ID = DD.DAY_ID\n" +
					"\t\tand DD.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ")" ;
		} else if (property.equals("HAS_MODIFICATIONS")) {

			return "(case when (select distinct 1\n" +
				"  from WORKORDERLINEMODIFICATION WOLM\n" +
				" where WOL.WORKORDERLINE_ID = WOLM.WORKORDERLINE_ID) > 0 then 'Y'\n" +
				" else 'N' end)";

		} else if (property.equals("routeNumber")) {

			return "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = WO.ROUTE_ID)" ;
		} else if (property.equals("statusCodeFilter")) {

			return "S.CODE";

		} else if (property.equals("requestDate")) {

			return "WO.REQUESTDATE";
		} else if (property.equals("hasEmblemTemplate")) {
			return "nvl2(WOL.EMBLEMTEMPLATE_ID, 'Y', 'N')";
		}

		else {

			throw new IllegalArgumentException("Wrong property : " + property);

		}

	}

	public ArrayList changeFinishingMethod(long dipID, long customerID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID)throws ServerArchipelException{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet        rs    = null;
		int countUpdated = 0;
		int countNotUpdated = 0;
		ArrayList result = null;

		try {

			// The first branch picks lines whose order has a wearer employment at the given
			// distribution point; the second picks lines with no wearer employment (null or 0) for
			// the customer. When sizeID equals sizeStarID the size filter is left out, so lines of
			// every size are selected.
			stmt = conn.prepareStatement(
				"select wl.workorderline_id " +
				"\tfrom workorder w, workorderline wl, weareremployment we " +
				"\twhere w.workorder_id = wl.workorder_id and " +
				"\t\t\t\tw.weareremployment_link_id = we.weareremployment_id and " +
				"\t\t\t\twe.distributionpoint_id = ? and " +
				"\t\t\t\twl.product_link_id = ? and " + ( sizeID != sizeStarID ?
				"\t\t\t\twl.sizedefinition_link_id = ? and " : "" ) +
				"\t\t\t\twl.finishingmethod_id = ? and " +
				"\t\t\t\tw.status_id in (?, ?) " +
				"union all " +
				"select wl.workorderline_id " +
				"\tfrom workorder w, workorderline wl " +
				"\twhere w.workorder_id = wl.workorder_id and " +
				"\t\t\t\tnvl(w.weareremployment_link_id, 0) = 0 and " +
				"\t\t\t\tw.customer_link_id = ? and " +
				"\t\t\t\twl.product_link_id = ? and " + ( sizeID != sizeStarID ?
				"\t\t\t\twl.sizedefinition_link_id = ? and " : "" ) +
				"\t\t\t\twl.finishingmethod_id = ? and " +
				"\t\t\t\tw.status_id in (?, ?)");

            stmtUpd = conn.prepareStatement(
            	"update workorderline " +
				"\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
				"\twhere workorderline_id = ?");

            int index = 1;

            // Binding order follows the placeholders in the union query, first branch then second;
            // each branch binds its size filter only when sizeID differs from sizeStarID, so the
            // index must advance the same way as the SQL text was built.
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, productID);
            if(sizeID != sizeStarID)
            	stmt.setLong(index++, sizeID);

            stmt.setLong(index++, sourceFinMethID);
            // Only orders whose status code is "10" or "20" are selected; both branches bind the
            // same pair.
            stmt.setLong(index++, appServerCache.getStatusID("WO", "10", this.getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("WO", "20", this.getSession().getLocale()));
            
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            if(sizeID != sizeStarID)
            	stmt.setLong(index++, sizeID);
            
            
            stmt.setLong(index++, sourceFinMethID);
            stmt.setLong(index++, appServerCache.getStatusID("WO", "10", this.getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("WO", "20", this.getSession().getLocale()));

            rs = stmt.executeQuery();

			// Each selected line is updated on its own so that one failing row does not stop the
			// rest.
			while(rs.next()){
				try{
                    stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, this.getSession().getSysUserProfile().getID());
					stmtUpd.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                    stmtUpd.setLong(4, rs.getLong(1));
                    stmtUpd.executeUpdate();
                    countUpdated ++;            	
				}
				catch(Exception ex){
					// Any exception that is not an SQLException is thrown again unchanged.
					if(!(ex instanceof SQLException))
             			throw ex;
					
		            // If there is another WorkOrderLine with the same product, size, finishingmethod combination
		            // error code 1 will come back. 
					int exceptionCode = ((SQLException)ex).getErrorCode();
		            // Error code 1 is counted as not updated and the loop moves on; any other SQL
		            // error code is thrown again and ends the whole run.
		            if(exceptionCode == 1){
		            	countNotUpdated ++;
			            continue;
		            }
		            else{
           				throw ex;
		            }
				}
			}
			
			// The result holds two Integers: index 0 is the count of updated lines, index 1 is the
			// count skipped with error code 1.
			result = new ArrayList(2);
			result.add(countUpdated);
			result.add(countNotUpdated);
			
		} 
		catch (Exception e) {
	
	        // On failure the handler is called and the method returns null, because result is only
	        // set after the loop completes.
	        ExceptionHandlerServer.handle(e);
	        
		} finally {
			DbUtils.close(rs,stmt);
			DbUtils.close(stmtUpd);
		}

       	// Returns null if an exception was handled before the list was built.
       	return result;
        
	}
	
	public void updateSubstituteQuantity(long workOrderLineID, int quantity)throws ServerArchipelException{

        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		
        try{
            // The substitute quantity is reduced by the given quantity but never goes below 0; for
            // example 3 minus 5 gives 0, and 8 minus 5 gives 3.
            String sqlStatement = " UPDATE WORKORDERLINE SET" +
                    " WORKORDERLINE.QUANTITYSUBSTITUTE = " +
                                    "(case when WORKORDERLINE.QUANTITYSUBSTITUTE < ? " + 
                                    "then 0 " + 
                                    "else WORKORDERLINE.QUANTITYSUBSTITUTE - ? " + 
                                    "end), "+
                    "WORKORDERLINE.TIMESTAMP          = ?, " +
                    "WORKORDERLINE.SYSTEMUSER_ID      = ? " +
                    "WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, quantity);
            stmt.setInt(2, quantity);
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(4, this.getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);

            stmt.execute();
            
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            try{
            	DbUtils.close(stmt);
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }
	
	public WorkOrderLine getWorkOrderLineForReplacement(long workOrderID, long productID, long sizeID, long finishingMethodID, long reasonCodeID)throws ServerArchipelException{
		
        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		
        try{
            // A line is matched only when the order, product, size, finishing method and reason
            // code are all equal; only the first row returned is used.
            String sqlStatement = "select a.workorderline_id "
								+ "from workorderline a "
								+ "where a.workorder_id = ? "
								+ "and a.product_link_id = ? "
								+ "and a.sizedefinition_link_id = ? "
								+ "and a.finishingmethod_id = ? "
								+ "and a.reasoncode_id = ? "
								;
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, workOrderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, reasonCodeID);
            
            rs = stmt.executeQuery();
            
            // Returns null when no line matches, and also after an exception has been handled.
            if (!rs.next()) { // no record found
                return null;
            }

            WorkOrderLine pol = new WorkOrderLine(rs.getLong(1));
            load(pol);
            return pol;
            
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }finally{
        	DbUtils.close(rs,stmt );
        }		
		
	}
	
	
	public boolean isWorkOrderLineFromPLPC(long workOrderLineID) throws ServerArchipelException{
		
		long plpcId = getPlpcIdFromWorkOrderLineId(workOrderLineID);
		// getPlpcIdFromWorkOrderLineId returns -1 when no active entry is found or an error was
		// handled, so -1 means false here.
		if (plpcId > -1) {
			return true;
		}
		
		return false;
		
	}
	
	public long getPlpcIdFromWorkOrderLineId(long workOrderLineId) throws ServerArchipelException {
		return getPlpcIdFromWorkOrderLineId(workOrderLineId, false);
	}

	/**
	 * Priority 1 rows match the line's own size; priority 2 rows match the size bound from
	 * getSizeStarID. The final order by PRIORITY makes an exact size match win over the size-star
	 * entry.
	 */
	public long getPlpcIdFromWorkOrderLineId(long workOrderLineId, boolean checkForDebtor) throws ServerArchipelException {
		
        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		
        try{
            // Both branches keep only entries active today, meaning DATEACTIVE is on or before
            // today and DATEINACTIVE is on or after today.
            String sqlStatement = 
            	  "select PRODUCTLISTPERCUSTOMER_ID, PRIORITY\r\n" 
                + "  from (select PLPC.PRODUCTLISTPERCUSTOMER_ID, 1 PRIORITY\r\n"
                + "  from PRODUCTLISTPERCUSTOMER PLPC, WORKORDERLINE WOL, WORKORDER WO\r\n"
                + " where WOL.WORKORDERLINE_ID = ?\r\n"
                + "   and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
                + "   and PLPC.CUSTOMER_ID = " + getCustomerIDCondition(checkForDebtor) 
                + "   and WOL.PRODUCT_LINK_ID = PLPC.PRODUCT_ID\r\n"
                + "   and WOL.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID \r\n"
                + "   and WOL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n"
                + "   and PLPC.DATEACTIVE <= ?\r\n"
                + "   and PLPC.DATEINACTIVE >= ?\r\n"
                + "order by PLPC.DATEACTIVE desc)"
                + "union all\r\n"
                + "select PRODUCTLISTPERCUSTOMER_ID, PRIORITY \r\n"
                + "from (select PLPC.PRODUCTLISTPERCUSTOMER_ID, 2 PRIORITY\r\n"
                + "  from PRODUCTLISTPERCUSTOMER PLPC, WORKORDERLINE WOL, WORKORDER WO\r\n"
                + " where WOL.WORKORDERLINE_ID = ?\r\n"
                + "   and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
                + "   and PLPC.CUSTOMER_ID = " + getCustomerIDCondition(checkForDebtor)
                + "   and WOL.PRODUCT_LINK_ID = PLPC.PRODUCT_ID\r\n"
                + "   and PLPC.SIZEDEFINITION_ID = ?\r\n"
                + "   and WOL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n"
                + "   and PLPC.DATEACTIVE <= ?\r\n"
                + "   and PLPC.DATEINACTIVE >= ?\r\n"
                + "order by PLPC.DATEACTIVE desc)"
                + "order by PRIORITY";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;

            // Parameters are bound in placeholder order: line, today, today for the first branch,
            // then line, size-star ID, today, today for the second branch.
            stmt.setLong(index++, workOrderLineId);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, workOrderLineId);
            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            
            if (!rs.next()) { // no record found
                return result;
            }

            int resultIndex = 1;
            // Only the first row is read; when no row is found, or after an error, the result
            // stays -1.
            result = rs.getLong(resultIndex++);
            
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
        	DbUtils.close(rs,stmt);
        }
		
		return result;
	}

	/**
	 * With checkForDebtor, entries are matched against the debtor of the order's customer; without
	 * it, they are matched against the order's own customer. The returned text is inserted
	 * straight into the SQL.
	 */
	private String getCustomerIDCondition(boolean checkForDebtor) {
		return checkForDebtor 
				? 
				" (select CU.DEBTOR_ID\r\n" + 
				  "           from CUSTOMER CU\r\n" + 
				  "          where CU.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) "
					:
				" WO.CUSTOMER_LINK_ID\r\n";
	}
	
	public List getLinesToInvoiceForSalesCreditNotes(
			BusinessUnit invoiceBU,
			Customer customer,
			Date startDate,
			Date endDate,
			boolean tgForecastGen, 
			List customerActivities,
			boolean loadWOLE) throws ServerArchipelException {

		Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;

		// Filtering by activity is used only when a non-empty activity list is given; null and
		// empty lists both mean no activity filter.
		boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
		
		try {

			String sqlStatement = 
					"select WOL.WORKORDERLINE_ID, "
					+ "WOL.PRODUCT_LINK_ID, "
					+ "WOL.SIZEDEFINITION_LINK_ID, "
					+ "WOL.FINISHINGMETHOD_ID, "
					+ "WOL.QUANTITYFILLED, "
					+ "WOL.SALESPRICE, "
					+ " WO.WORKORDER_ID, "
					+ "WO.DISTRIBUTIONPOINT_LINK_ID, "
					+ "DIP.COSTCENTER_ID, "
					+ "WO.ORIGIN, "
					+ "WO.COMPLETIONDATE, "
					+ "WO.WORKORDERNUMBER, "
					+ "WOL.QUANTITYRETURNED, "
					+ "WO.REMARK, "
					+ "WOL.DISCOUNTPERCENTAGE, "
					+ "WO.BUSINESSUNIT_ID "
					+ (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "")  			        
			        + "," + this.getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", String.valueOf(this.getSession().getCurrentLanguage().getID()));

			sqlStatement += "from WORKORDER WO ";

			// With loadWOLE the left outer join keeps lines that have no emblem row; only emblem
			// rows with both a product and a size are joined.
			sqlStatement += ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL "
							+ ( loadWOLE ? 
								"left outer join WORKORDERLINEEMBLEM WOLE on " +  
								"(WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" 
								: "");

			sqlStatement += (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") 
							+ " where " 
							+ (isInvoicedPerActivity ? 
								" PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
								+ "and "
								+ " PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
								+ "and "
								+ " PG.ACTIVITY_ID in  " + addMarksInSQLStatement(customerActivities.size())
								+ " and " 
							 	: " ");

			// Orders flagged 0 must be completed on or after startDate; orders flagged 1 must be
			// needed on or before endDate. Both must be completed on or before endDate.
			sqlStatement +=
					((invoiceBU != null) ? " (WO.INVOICEBUSINESSUNIT_ID = ? or WO.BUSINESSUNIT_ID = ? or WO.INTERNALPROCESSINGBU_ID = ?) and " : "")
					+ (" WO.CUSTOMER_LINK_ID = ? and "
					+ " ((WO.SALESNOTEREADYFORINVOICING = ? and TRUNC(WO.COMPLETIONDATE) >= ?) or "
					+ "(WO.SALESNOTEREADYFORINVOICING = ? and WO.NEEDEDDATE <= ?)) and "
					+ " TRUNC(WO.COMPLETIONDATE) <= ? and ");

			// Already-invoiced orders are excluded, and the rows are locked with for update, only
			// when tgForecastGen is false.
			if (!tgForecastGen) {
				sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
			}

			// Lines from origin 6 are included only when their quantity filled is positive, and
			// lines from origin 7 only when their quantity returned is positive; AND binds tighter
			// than OR here.
			sqlStatement += "(WO.ORIGIN = ? "
							+ "AND WOL.QUANTITYFILLED > 0 "
							+ "OR WO.ORIGIN = ? "
							+ "AND WOL.QUANTITYRETURNED > 0) "
							+ "AND WO.STATUS_ID = ? "
							+ "AND WO.DIRECTINVOICE <> 'Y' "
							+ "AND WO.WORKORDER_ID = WOL.WORKORDER_ID "
							+ "AND WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
							+ "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";

			if (!tgForecastGen) {
				sqlStatement += "for update of WO.WORKORDER_ID ";
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Placeholders must be bound in the same order as they appear in the SQL: activity IDs
			// first, then the three business unit slots, then the customer, dates and codes.
			if(isInvoicedPerActivity){
				for(Iterator it = customerActivities.iterator(); it.hasNext(); ){
	                CustomerActivities ca = (CustomerActivities)it.next();
					stmt.setLong(index++, ca.getActivity().getID());
				}
			}
			
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}
			stmt.setLong(index++, customer.getID());
			// These values fill the flag, date, origin and status placeholders in order: flag 0
			// with startDate, flag 1 with endDate, completion limit endDate, origins 6 and 7, and
			// the status with code "30".
			stmt.setLong(index++, 0);
			stmt.setDate(index++, startDate);
	        stmt.setLong(index++, 1);           
	        stmt.setDate(index++, endDate);
	        stmt.setDate(index++, endDate);
	        stmt.setInt(index++, 6);
	        stmt.setInt(index++, 7);
	        stmt.setLong(index++, appServerCache.getStatusID("WO", "30", this.getSession().getLocale()));

	        rs = stmt.executeQuery();
	        
	        return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);

		} 
		catch (SQLException e) {

			// Only SQLException is caught here; it yields an empty list, and any other exception
			// is passed on to the caller.
			ExceptionHandlerServer.handle(e);
			return new ArrayList();

		} finally {
			DbUtils.close(rs,stmt);
		}
	}
	
	public List getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU, Customer customer, long routeID, boolean tgForecastGen, boolean loadWOLE) throws ServerArchipelException{
		return getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer, routeID, tgForecastGen, loadWOLE, true);
	}

    /**
     * Function that returns relevant workorderlines that need to be credited
     *
     * @return List containing the workorderlines
     */
    public List getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU, Customer customer, long routeID,
                                                     boolean tgForecastGen, boolean loadWOLE, boolean shouldCheckRoute)
        throws ServerArchipelException {
        // Rows come back ordered by origin, work order number, product, size and finishing method,
        // so lines of one work order arrive next to each other.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This select yields 16 fixed columns. getWOLinesFromRS reads discount at 15 and
            // business unit at 16, then the four emblem columns when loadWOLE is set, then the
            // size description last. Adding or reordering columns here means changing those
            // indexes too.
            String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, " +
                                "WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE,  " +
                                "WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, " +
                                "WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, " +
                                "WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
                                (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, " +
                                "WOLE.SALESPRICE " : "") + "," +
                                getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION",
                                                           String.valueOf(getSession().getCurrentLanguage().getID()))
                                + "from WORKORDER WO ";

            // The emblem left outer join keeps lines without emblems, but a line with several
            // emblems comes back once per emblem.
            sqlStatement +=
                    ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
                    (loadWOLE ?
                     "left outer join WORKORDERLINEEMBLEM WOLE    on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null) " :
                     "") + "where WO.INVOICEBUSINESSUNIT_ID = ? and WO.CUSTOMER_LINK_ID = ? and ";
            // This adds a placeholder, so the route ID binding below must stay conditional on the
            // same flag. A work order with no route (null or 0) matches any routeID.
            if (shouldCheckRoute) {
                sqlStatement += "(nvl(WO.ROUTE_ID, 0) = 0 OR ROUTE_ID = ?) and ";
            }
            // For forecast generation, work orders that already carry an invoice header are
            // included as well.
            if (!tgForecastGen) {
                sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
            }
            // The two origin placeholders are bound in this order. The first is paired with filled
            // quantity and the second with returned quantity. Lines already present in invoiced
            // sales history are excluded.
            sqlStatement += "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND WO.STATUS_ID = ? " +
                    "AND WO.DIRECTINVOICE <> 'Y' " +
                    "AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                    "AND WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
                    " and not exists ( select 1 from garmentsaleshistory gsh \r\n" +
                    "                    where gsh.workorderline_id = wol.workorderline_id\r\n" +
                    "                    and nvl(gsh.invoiceheader_id, 0) != 0)" +
                    "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";

            // Rows are locked only when lines are really being invoiced. Forecast generation reads
            // without locking.
            if (!tgForecastGen) {
                sqlStatement += "for update of WO.WORKORDER_ID ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Binding order must follow placeholder order: invoice BU, customer, optional route,
            // two origins, then status.
            stmt.setLong(index++, invoiceBU.getID());
            stmt.setLong(index++, customer.getID());
            if (shouldCheckRoute) {
                stmt.setLong(index++, routeID);
            }
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, appServerCache.getStatusID("WO", "30",
                                                             getSession().getLocale()));
            rs = stmt.executeQuery();

            // false means only the 16 base columns are read, matching this select.
            return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the exception handler returns without throwing, so callers can get
        // null.
        return null;

    }

    /**
     * Function that returns relevant workorderlines that need to be credited
     *
     * @return List containing the workorderlines
     */
    public List getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU, Customer customer, List workOrders,
                                                     boolean loadWOLE) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The extended select yields 26 fixed columns, so getWOLinesFromRS reads discount at
            // 25 and business unit at 26.
            String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, " +
                                "WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE,  " +
                                "WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, " +
                                "WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, " +
                                "WO.ROUTECONTROL_ID, WO.MOUNTINGORDER_ID, WO.PROCESSINGSTOCKROOM_ID, " +
                                "WOL.REQUESTEDGRADE_ID, WOL.CODEUNIQUELY, WOL.REASONCODE_ID, WO.NEEDEDDATE, " +
                                "WO.DRIVERSALES, WO.WORKORDERPICKED, P.DELIVERFROMONPICKLISTRSC_SN, " +
                                "WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
                                (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, " +
                                "WOLE.SALESPRICE " : "") + "," +
                                getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION",
                                                           String.valueOf(getSession().getCurrentLanguage().getID()))
                                + "from WORKORDER WO, DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL" +
                                (loadWOLE ?
                                 " left outer join WORKORDERLINEEMBLEM WOLE on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" :
                                 "") + ", PRODUCT P where WO.CUSTOMER_LINK_ID = ? and " +
                                getEquivalentINStatement("WO.WORKORDER_ID", workOrders, false) +
                                " AND (WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                                "AND WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
                                "AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
                                "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID " +
                                " for update of WO.WORKORDER_ID nowait ";


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, customer.getID());
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            rs = stmt.executeQuery();

            // true tells the reader to take the extra columns 15 to 24.
            return getWOLinesFromRS(rs, customer, invoiceBU, true, loadWOLE);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;

    }

    /**
     * Column positions here are tied to the two selects above: 14 shared leading columns, then 10
     * extended ones when loadExtended is set, then discount and business unit, then the optional
     * emblem columns, and finally the description. Each result row becomes its own WorkOrderLine,
     * even when rows repeat a line because of the emblem join.
     */
    private List getWOLinesFromRS(ResultSet rs, Customer customer, BusinessUnit invoiceBU, boolean loadExtended,
                                  boolean loadWOLE) throws SQLException {
        // The driver fetch size is used only as an initial capacity hint. The list still grows as
        // needed.
        List al = new ArrayList(rs.getFetchSize());
        List allEmblems = null;
        while (rs.next()) {
            WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
            wol.setProduct(new Product(rs.getLong(2)));
            wol.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
            wol.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
            wol.setQuantityFilled(rs.getInt(5));
            wol.setSalesPrice(rs.getDouble(6));
            wol.setWorkOrder(new WorkOrder(rs.getLong(7)));
            wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(8)));
            wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(9)));
            wol.getWorkOrder().setOrigin(rs.getInt(10));
            wol.getWorkOrder().setCompletionDate(rs.getDate(11));
            wol.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
            wol.getWorkOrder().setCustomer(customer);
            wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
            wol.getWorkOrder().setRemark(rs.getString(14));
            // Columns 13 and 14 are read out of order, which is harmless because they are accessed
            // by index.
            wol.setQuantityReturned(rs.getInt(13));
            // Without extended columns, discount sits at 15. With them, index is moved to 25.
            int index = 15;

            if (loadExtended) {
                // wasNull must be checked right after each getLong, because getLong returns 0 for
                // a SQL NULL. Absent references stay unset rather than pointing at ID 0.
                long routeControlID = rs.getLong(15);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setRouteControl(new RouteControl(routeControlID));
                }
                long mountingOrderID = rs.getLong(16);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setMountingOrder(new WorkOrder(mountingOrderID));
                }
                long stockRoomID = rs.getLong(17);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
                }
                // Grade and reason code are always set, with ID 0 when the column is null.
                wol.setRequestedGrade(new QualityGrade(rs.getLong(18)));
                wol.setCodeUniquely("Y".equalsIgnoreCase(rs.getString(19)));
                wol.setReasonCode(new ReasonCode(rs.getLong(20)));
                wol.getWorkOrder().setNeededDate(rs.getDate(21));
                wol.getWorkOrder().setDriverSales("Y".equalsIgnoreCase(rs.getString(22)));

                // A failure reading picked or the product pick-list value leaves them at their
                // defaults and does not abort the line.
                try {
                    wol.getWorkOrder().setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(23)));
                    wol.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(24));
                } catch (Exception e) {
                    // errors while reading these two values are ignored
                }
                index = 25;
            }
            wol.setDiscount(rs.getDouble(index++));
            wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

            if (loadWOLE) {
                // getAllEmblems is called on a freshly built line, so the list created here holds
                // this row's emblem only.
                allEmblems = wol.getAllEmblems();
                if (allEmblems == null) {
                    allEmblems = new ArrayList();
                }
                // Emblems from this query carry the placeholder ID -1. Product and size are set to
                // null when the outer join found no emblem.
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(-1l);
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setQtyIssued(rs.getInt(index++));
                wole.setSalesPrice(rs.getDouble(index++));
                allEmblems.add(wole);
                wol.setAllEmblems(allEmblems);
            }
            // The description sub-select is always the last column, read at whatever position
            // index has reached.
            String description = rs.getString(index);
            wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
            wol.getSizeDefinition().setDescription(description);
            al.add(wol);

        }

        return al;
    }

    /**
     * Calculate the highest priority reserved for the workorderline
     *
     * @param workOrderLineID The ID for the workorderline to request the priority for
     *
     * @return the priority
     */
    public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // min always returns exactly one row. When the line has no reservations the value is
            // NULL, and getInt turns it into 0.
            String sqlStatement =
                "select min(QG.PRIORITY) from " + "WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, " +
                "QUALITYGRADE QG where WOLR.WORKORDERLINE_ID = ? and " +
                "WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and " +
                "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1);
            } else {
                // Reached only if the driver returns no row for the aggregate.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Returned when the exception handler does not rethrow.
        return 0;
    }

    /**
     * Updates the SLA delivery date and expected date of workorderlines from Axapta.
     *
     * @param slaDeliveryDate
     * @param expectedCompletedDate
     */
    public int updateWorkOrderLineFromAxapta(long woNumber, String productCode, String sizeCode, String modifCode,
                                              String reasonCode, Date slaDeliveryDate, Date expectedCompletedDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";
        int rows = 0;

        try {
            // An empty string or "0" both mean "no modification". A null modifCode fails both
            // equals checks and so takes this branch, binding null as the modification code.
            if (!"".equals(modifCode) && !"0".equals(modifCode)) { //If modifCode is provided
                // Only lines whose modification at sequence number 3 has the given code are
                // updated.
                sqlStatement =
                    "update workorderline set workorderline.sladeliverydate = ?, " + (expectedCompletedDate != null?"workorderline.expecteddate = ?, ":"") +
                    "     systemuser_id = ?, timestamp = ? where workorderline_id in (select wol.workorderline_id " +
                    "                           from workorder wo, workorderline wol, workorderlinemodification wolm, " +
                    "                                 product p, sizedefinition s, modification m, reasoncode r " +
                    "                           where wo.workorder_id = wol.workorder_id and" +
                    "                            \t\t\twol.workorderline_id = wolm.workorderline_id and" +
                    "                            \t\t\twol.product_link_id = p.product_id and" +
                    "                            \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and" +
                    "                            \t\t\twolm.modification_id = m.modification_id and" +
                    "                            \t\t\twol.reasoncode_id = r.reasoncode_id and" +
                    "                            \t\t\two.workordernumber = ? and" +
                    "                            \t\t\tp.code = ? and" +
                    "                            \t\t\ts.code = ? and" +
                    "                            \t\t\tr.code = ? and" +
                    "                            \t\t\tm.code = ? and" +
                    "                            \t\t\twolm.sequencenumber = 3)";
            }

            if ("".equals(modifCode) || "0".equals(modifCode)) { //If modifCode is not provided
                // Matches lines with no modification at all, or with none at sequence number 3.
                sqlStatement = "update workorderline set workorderline.sladeliverydate = ?, " + (expectedCompletedDate != null?"workorderline.expecteddate = ?, ":"") +
                    "     systemuser_id = ?, timestamp = ? where workorderline_id in (select wol.workorderline_id " +
                    "                           from workorder wo, workorderline wol, " +
                    "                            \t\t\tproduct p, sizedefinition s, reasoncode r " +
                    "                           where wo.workorder_id = wol.workorder_id and" +
                    "                            \t\t\twol.product_link_id = p.product_id and" +
                    "                            \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and" +
                    "                            \t\t\twol.reasoncode_id = r.reasoncode_id and" +
                    "                            \t\t\two.workordernumber = ? and" +
                    "                            \t\t\tp.code = ? and" +
                    "                            \t\t\ts.code = ? and" +
                    "                            \t\t\tr.code = ? and" +
                    "                            \t\t\t(not exists (select wolm.workorderline_id from workorderlinemodification wolm" +
                    "                            \t\t\t              where wolm.workorderline_id = wol.workorderline_id) or" +
                    "                            \t\t\t not exists (select wolm.workorderline_id from workorderlinemodification wolm" +
                    "                            \t\t\t              where wolm.workorderline_id = wol.workorderline_id and" +
                    "                            \t\t\t                    wolm.sequencenumber = 3) ) )";
            }

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;

            // The placeholder positions shift with the optional expected date. With it, the work
            // order number is parameter 5; without it, parameter 4. The modification code is bound
            // last, only for the first statement.
            stmt.setDate(i++, slaDeliveryDate);
            if(expectedCompletedDate != null) {
                stmt.setDate(i++, expectedCompletedDate);
            }
            // The updating user and the current local time are written on every matched line.
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(i++, woNumber);
            stmt.setString(i++, productCode);
            stmt.setString(i++, sizeCode);
            stmt.setString(i++, reasonCode);
            if (!"".equals(modifCode) && !"0".equals(modifCode)) {
                stmt.setString(i++, modifCode);
            }
            rows = stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        // Number of updated lines. It is 0 when nothing matched or when the handler swallowed an
        // error.
        return rows;
    }

    /**
     * Only the first matching line is returned, and null when no line has this rental quantity
     * adjustment.
     */
    public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(long workOrderID, long rentalQuantityAdjustmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WorkOrderLine wol = null;
        try {
            String sqlStatement = "select wol.workorderline_id, wol.quantitymounted, wol.quantityordered, wol.quantityfirstdelivery, p.product_id, p.percentagefirstdelivery from workorderline wol, product p where wol.product_link_id=p.product_id and " +
                "\t\t\t wol.workorder_id = ?       and wol.rentalqtyadjustment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, rentalQuantityAdjustmentID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // idx is reused, so it is reset before reading columns.
                idx = 1;
                wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQtyMounted(rs.getInt(idx++));
                wol.setQuantityOrdered(rs.getInt(idx++));
                wol.setQtyFirstDelivery(rs.getInt(idx++));
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.getProduct().setPercentageFirstDelivery(rs.getInt(idx++));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wol;
    }

    /**
     * Checks whether a given work order line has to be considered a sale.
     * This depends on the reason code and possibly on the product list per customer.
     *
     * @param reasonCodeID
     * @param wolID
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean isSales(long reasonCodeID, long wolID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean resultOk = false;
        // The same date is bound to both ends of the active range, so only entries active today
        // count. The range is inclusive on both ends.
        Date today = Date.valueOf(LocalDate.now());
        try {
            // First check the productlistpercustomer entry
            sqlStatement = " select plpc.automaticsales " +
                           "  from productlistpercustomer plpc , workorderline wol   ,   workorder wo, sizedefinition sd " +
                           "  where plpc.product_id = wol.product_link_id and  (sd.sizedefinition_id = wol.sizedefinition_link_id or sd.code='*' ) and   plpc.finishingmethod_id = wol.finishingmethod_id and  plpc.sizedefinition_id=sd.sizedefinition_id and   wol.workorder_id = wo.workorder_id and wo.customer_link_id = plpc.customer_id and plpc.dateactive <= ? and plpc.dateinactive >= ? and   plpc.automaticsales = 'Y' and wol.workorderline_id = ? ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, today);
            stmt.setDate(2, today);
            stmt.setLong(3, wolID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                resultOk = "Y".equals(rs.getString(1));
            }

            // Falls back to the reason code when no product list entry marks the line as a sale.
            // The first statement and result set are closed before being replaced, so the finally
            // block closes only the second pair.
            if (!resultOk) {
                DbUtils.close(rs, stmt);
                stmt =
                        con.prepareStatement(" select rc.inventorytrigger from reasoncode rc where rc.reasoncode_id = ? ");
                stmt.setLong(1, reasonCodeID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // The line counts as a sale only when the reason code's inventory trigger
                    // equals 9. An unknown reason code leaves the result false.
                    resultOk = rs.getInt(1) == 9;
                }
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultOk;
    }


	
	public void updatePriceAndDiscount(WorkOrderLine wol) throws ServerArchipelException {

		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		String sqlStatement;
		
		try {
			
			sqlStatement = 	" UPDATE WORKORDERLINE SET " + 
							" SALESPRICE = ?," + 
							"  DISCOUNTPERCENTAGE= ?," + 
							"  WORKORDERLINE.TIMESTAMP = ?," +
							"  WORKORDERLINE.SYSTEMUSER_ID = ? " + 
							" WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setDouble(1, wol.getSalesPrice());
			stmt.setDouble(2, wol.getDiscount());
			// Each update stamps the current server time and the session user on the line.
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, getSession().getSysUserProfile().getID());
			stmt.setLong(5, wol.getID());

			stmt.execute();
			
		} catch (Exception e) {
			// Errors go to the central handler. If it does not rethrow, the method returns
			// normally without updating.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public int getParentOrigin(long wolID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		// Stays -1 when the line or its work order does not exist.
		int origin = -1;
		
		try {
			
			 sqlStatement = " select wo.origin " + 
						"  from workorderline wol, workorder wo " + 
						"  where wol.workorder_id = wo.workorder_id " + 
						"  and wol.workorderline_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				origin = rs.getInt(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return origin;
	}
	
	
	public ArrayList getWorkOrderLinesForMountingOrder(long pickListLineID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList result = new ArrayList();

		try {

			// Only origins 10 and 6 on pick lists of origin 2 are returned. The origin's
			// BASELINETYPE must equal the work order origin, so a line is not matched through an
			// origin of the other type.
			String sqlStatement = 	" SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYFIRSTDELIVERY, WOL.REASONCODE_ID, WO.WORKORDER_ID,  "
									+ "\t\t\t\tWO.ORIGIN, WOL.QUANTITYORDERED, WOL.QUANTITYCANCELLED "
									+ " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO , PICKLISTLINE PL, PICKLIST P "
									+ " WHERE PLO.PICKLISTLINE_ID = ?"
									+ "         AND PLO.BASELINETABLE = ?"
									+ "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID"
									+ "         AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID"
									+ "         AND PL.PICKLIST_ID = P.PICKLIST_ID"
									+ "         AND PLO.BASELINETYPE = WO.ORIGIN"
									+ "         AND WO.ORIGIN IN( 10, 6 )   "
									+ "\t\t\tAND P.ORIGIN =  2"
									+ "        AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
									+ " ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, pickListLineID);

			stmt.setString(idx++, "WORKORDERLINE");

			rs = stmt.executeQuery();

			WorkOrderLine wol = null;

			while (rs.next()) {
				wol = new WorkOrderLine();

				int index = 1;

				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
				wol.setWorkOrder(new WorkOrder(rs.getLong(index++)));
				wol.getWorkOrder().setOrigin(rs.getInt(index++));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));

				result.add(wol);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public ArrayList getWOLsForRegisterStockMovements(long woID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList result = new ArrayList();

		try {

			// The first column comes from the truck through an outer join and may be NULL when the
			// route control has no matching truck.
			String sqlStatement = "select t.stockroomlocation_id, "
									+ "       pl.stockreservationpergrade_id, "
									+ "       wol.workorderline_id, "
									+ "       wol.quantityfirstdelivery, "
									+ "       wol.reasoncode_id, "
									+ "       wol.codeuniquely, "
									+ "\t\t\t\twol.salesitem,"
									+ "\t\t\t\twol.quantitymounted "
									+ "  from workorder wo, workorderline wol, picklistlineorigin po, picklistline pl, route r, routecontrol rc "
									+ "  left outer join truck t on t.code = rc.truckcode "
									+ "                         and t.plant_id = rc.plant_id "
									+ " where wo.workorder_id = ? "
									+ "   and wol.workorder_id = wo.workorder_id "
									+ "   and rc.routecontrol_id = wo.routecontrol_id "
									+ "   and r.route_id = rc.route_id "
									+ "   and po.baselinetype = 10"
									+ "   and po.baselinetable_link_id=wol.workorderline_id "
									+ "   and po.baselinetable='WORKORDERLINE' "
									+ "   and pl.picklistline_id = po.picklistline_id ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;


			stmt.setLong(idx++, woID);

			rs = stmt.executeQuery();
			
			WorkOrderLine wol = null;

			while (rs.next()) {
				
				wol = new WorkOrderLine();

				int index = 1;

				long locID = rs.getLong(index++);
				// With no truck location the size definition stays unset, rather than being built
				// from 0.
				if (!rs.wasNull()){
					wol.setSizeDefinition(new SizeDefinition(locID));
				}
				// This object carries the stock reservation per grade ID selected in the second
				// column.
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				
				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
	
				// Any value other than Y or y, including NULL, gives false.
				wol.setCodeUniquely("Y".equalsIgnoreCase(rs.getString(index++)));
				wol.setSalesItem("Y".equalsIgnoreCase(rs.getString(index++)));
				wol.setQtyMounted(rs.getInt(index++));
				
				result.add(wol);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public boolean existsWOsForPurchaseOrderHeaders(List<Long> pohIDs) throws ServerArchipelException {
		
		// A null or empty list returns false without a query, since an empty IN list is not valid
		// SQL.
		if (pohIDs == null || pohIDs.isEmpty()) {
			return false;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sqlStatement =
					"   select count(1) " + 
					"    from workorderline wol, purchaseorderline pol, purchaseorderheader poh " +
					"   where wol.purchaseorderline_id = pol.purchaseorderline_id " +
					"     and pol.purchaseorderheader_id = poh.purchaseorderheader_id " +
					"     and poh.purchaseorderheader_id in (" + getParams(pohIDs.size()) + ") ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			Iterator it = pohIDs.iterator();
			while(it.hasNext()) {
				stmt.setLong(index++, (Long)it.next());
			}
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			
			// COUNT always returns one row, so any matching work order line gives true.
			return (rs.getInt(1) != 0);
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the query fails and the handler does not rethrow.
		return false;
	}
	
	public ArrayList getPurchaseWorkOrderLinesWebSrv(long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;
		ArrayList al = new ArrayList();

		try {

			String sqlStatement = "select w.workorderline_id"
									+ " from workorderline w" 
									+ " where w.purchaseorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, purchaseOrderLineID);
			
			rs = stmt.executeQuery();
			WorkOrderLine line;

			while (rs.next()) {
				line = new WorkOrderLine();
				line.setID(rs.getLong(1));
				al.add(line);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}
	
	public int updateIssuedQuantitiesForActiveStockPicking(long pickListID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		int noOfRecs = 0;

		try {
			
			// origin 10 takes the first delivery quantity, any other origin the ordered minus the cancelled quantity
			String sqlStatement = 	" UPDATE WORKORDERLINE WOL  " + 
									" SET  " + 
									" WOL.QUANTITYFILLED = DECODE(" +  
									"                       (SELECT WO.ORIGIN FROM WORKORDER WO WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID), 10," +
									"                         WOL.QUANTITYFIRSTDELIVERY, (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) " +
									") " + 
									" WHERE WOL.WORKORDERLINE_ID IN " + 
									" (SELECT WOL.WORKORDERLINE_ID "
									+ " FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO "
									+ "    WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID " 
									+ "  AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
									+ " AND PLLAS.PICKLIST_ID = ? "
									+ "   AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) "
									+ "   AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
									+ "   AND PLOAS.BASELINETYPE = WO.ORIGIN "
									+ ")  ";
													

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			
			stmt.setLong(idx++, pickListID);			
			stmt.setString(idx++, "WORKORDERLINE");
			
			// Returns the number of lines whose filled quantity was set. It stays 0 when the pick
			// list has no work order line origins.
			noOfRecs = stmt.executeUpdate();

			logger.debug(" UPDATE WOL FOR ACTIVE STOCK, rows updated = " + noOfRecs);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

		return noOfRecs;
	}
	
	public ArrayList getSRGForPickedSN(long woID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList result = new ArrayList();

		try {

			// Only origins of type 6 are read, and only the first matching row is kept. The
			// parameter is bound to the work order line ID.
			String sqlStatement = "select pl.stockreservationpergrade_id, po.qtypicked "
									+ "  from  workorderline wol, picklistlineorigin po, picklistline pl "
									+ " where  po.baselinetype = 6"
									+ "   and po.baselinetable_link_id=wol.workorderline_id "
									+ "   and po.baselinetable='WORKORDERLINE' "
									+ "   and pl.picklistline_id = po.picklistline_id "
									+ "   and wol.workorderline_id = ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;


			stmt.setLong(idx++, woID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Each entry is a two-element list: the SRG ID as Long, then the picked quantity
				// as Integer. An empty result means no type 6 origin exists.
				ArrayList result1 = new ArrayList(2);

				result1.add(Long.valueOf(rs.getLong(1)));
				result1.add(Integer.valueOf(rs.getInt(2)));
				result.add(result1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID, ArrayList possibleStatuses) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		boolean result = false;

		try {

			// With a null status list, links to pick lists of any status count. Otherwise the
			// STATUS join restricts the pick list status to the given codes of type PL.
			String sqlStatement = " SELECT COUNT(*) " + 
									" FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P " +
									(possibleStatuses != null ? ", STATUS S " : "") +
									" WHERE WOL.WORKORDERLINE_ID = ?" +
									"         AND PLO.BASELINETABLE = ?"
									+ "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID" 
									+ "         AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID" 
									+ "         AND PL.PICKLIST_ID = P.PICKLIST_ID " +
									(possibleStatuses != null ? " AND S.STATUS_ID = P.STATUS_ID AND S.STATUSTYPE='PL' AND " +  prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size())  : "");
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			
			// Binding order must follow the SQL: line ID, table name, then one code per status.
			stmt.setLong(idx++, workOrderLineID);
			stmt.setString(idx++, "WORKORDERLINE");

			if (possibleStatuses != null) {
				for (int i = 0; i < possibleStatuses.size(); i++) {
					stmt.setString(idx++, "" + possibleStatuses.get(i));	
				}
			}
			
			rs = stmt.executeQuery();

			rs.next();
			if (rs.getInt(1) > 0) {
				result = true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public WorkOrderLine getStockDeliveryLine(long workOrderID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		WorkOrderLine wol = null; 
		try {

			// The requested grade is loaded only for its priority. Lines qualify when their
			// requested grade has that priority or a higher one.
			QualityGrade qq = new QualityGrade(qualityGradeID);
			genericLoadInfo(qq);

			String sqlStatement = 	" SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, Q.PRIORITY " + 
									" FROM WORKORDERLINE WOL, QUALITYGRADE Q " + 
									" WHERE  WOL.WORKORDER_ID = ? " +
									" AND WOL.PRODUCT_LINK_ID = ? " + 
									" AND WOL.SIZEDEFINITION_LINK_ID = ? " + 
									" AND WOL.REQUESTEDGRADE_ID = Q.QUALITYGRADE_ID " + 
									" AND Q.PRIORITY >= ? " + 
									" ORDER BY Q.PRIORITY ASC";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setInt(idx++, qq.getPriority());
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;

				wol.setID(rs.getLong(index++));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null when no line of this work order, product and size has a qualifying grade.
		return wol;
	}

	/**
	 * Για κάθε WOL του πίνακα γίνεται refresh το QUANTITYFILLED
	 * 
	 * @param workOrderLineIDs ο πίνακας των WOL για τους οποίους κάνουμε refresh το QUANTITYFILLED
	 * @return ο αριθμός των WOL που υπέστησαν refresh
	 * @throws ServerArchipelException
	 */
	public int updateQtyFilledForActiveStock(ArrayList workOrderLineIDs) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		int noOfRecs = 0;

		try {
			
			String sqlStatement = 	" UPDATE WORKORDERLINE WOL" +
									" SET WOL.QUANTITYFILLED = " +
									" (SELECT NVL(SUM(PLLOAS.QTYTOPICK-PLLOAS.QTYPICKED), 0)" +
									" FROM PICKLISTLINEORIGINAS PLLOAS " +   
									"   WHERE " + prepareConditionsForOptimizedSqlIn("PLLOAS.BASELINETABLE_LINK_ID", workOrderLineIDs) +    
									"     AND PLLOAS.BASELINETABLE='WORKORDERLINE' " +
									"     AND PLLOAS.BASELINETYPE=6" +
									"  ) " +
									"WHERE " + prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineIDs);

			stmt = con.prepareStatement(sqlStatement);

			// Returns the number of work order lines updated, or 0 if the update fails and the
			// handler does not rethrow.
			noOfRecs = stmt.executeUpdate();

			logger.debug(" UPDATE WOL.QUANTITYFILLED FOR ACTIVE STOCK, rows updated = " + noOfRecs);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

		return noOfRecs;
	}
	
	public void removeWorkOrderlineReservationsForWOL(long workOrderLineID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		PreparedStatement stmtUpdate = null;

		ResultSet rs = null;

		try {
			// get the STOCKRESERVATIONPERGRADE_ID of workorderlinereservations for this workorderline-------------------------------
			String sqlSrg = 	  "SELECT WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, SUM(WOLR.QUANTITY) \n"
								+ "FROM WORKORDERLINERESERVATION WOLR \n"
								+ "WHERE WOLR.WORKORDERLINE_ID = ? \n"
								+ "GROUP BY WOLR.STOCKRESERVATIONPERGRADE_ID,WOLR.STOCKTYPE  ";

			stmt = con.prepareStatement(sqlSrg);

			stmt.setLong(1, workOrderLineID);		
			rs = stmt.executeQuery();
			
			// reset mark
			int previousType = 0;
			while (rs.next()) {
				
				// change in STOCKTYPE
				int type = rs.getInt(2);
				// The update statement is prepared again only when STOCKTYPE differs from the
				// previous row, because the type decides which SRG column is reduced. Rows of one
				// type reuse the same statement. previousType starts at 0, so a first row of type
				// 1 or 2 always prepares one.
				if (previousType != type) {
					String sqlQuantity = "UPDATE STOCKRESERVATIONPERGRADE SRG SET ";
					// Type 1 reduces the non-unique reserved quantity and type 2 the unique one.
					// Any other type reduces the unique-with-modification quantity.
					if (type == 1) {
						sqlQuantity += " SRG.QTYNONUNIQUERESERVED = SRG.QTYNONUNIQUERESERVED - ? \n";
					} else if (type == 2) {
						sqlQuantity += " SRG.QTYUNIQUERESERVED = SRG.QTYUNIQUERESERVED - ? \n";
					} else {
						sqlQuantity += " SRG.QTYUNIQUEWIITHMODIFRESERVED = SRG.QTYUNIQUEWIITHMODIFRESERVED - ? \n";
					}
					sqlQuantity +=	" WHERE SRG.STOCKRESERVATIONPERGRADE_ID = ?  ";
						
					// The statement built for the previous type is closed before it is replaced,
					// so only one update statement is open at a time.
					DbUtils.close(stmtUpdate); 
					stmtUpdate = con.prepareStatement(sqlQuantity);
						
					previousType = type;
				}
				
				// The quantity is the sum over all reservations of this line for one SRG and stock
				// type. Two reservations of 3 and 5 on the same SRG and type reduce it by 8 in one
				// update.
				stmtUpdate.setInt(1, rs.getInt(3));
				stmtUpdate.setLong(2, rs.getLong(1));
				stmtUpdate.executeUpdate();

			// END of get the STOCKRESERVATIONPERGRADE_ID of workorderlinereservations for this workorderline ========================
			} 
			
			// The SRG quantities must be reduced before the delete, because the delete removes the
			// rows they are read from. The result set and select statement are closed here so the
			// variable can hold the delete statement.
			DbUtils.close(rs, stmt);
			
			// remove the reservations of the workorderline
			String sqlStatement = 	"DELETE FROM WORKORDERLINERESERVATION WOLR WHERE WOLR.WORKORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderLineID);
			stmt.executeUpdate();
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUpdate);
		}
	}
	
	public long getParentWONumber(long wolID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		// -1 means no parent work order was found for the line.
		long woNumber = -1;
		
		try {
			
			 sqlStatement = " select wo.workordernumber " + 
						"  from workorderline wol, workorder wo " + 
						"  where wol.workorder_id = wo.workorder_id " + 
						"  and wol.workorderline_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				woNumber = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return woNumber;
	}
	
	public long getParentWOID(long wolID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		// -1 means no parent work order was found for the line.
		long woID = -1;
		
		try {
			
			 sqlStatement = " select wo.workorder_id " + 
						"  from workorderline wol, workorder wo " + 
						"  where wol.workorder_id = wo.workorder_id " + 
						"  and wol.workorderline_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				woID = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return woID;
	}

    /**
     * Find the sales employee, for a particular work order, and for a particular product (line). To be used for crediting.
     * @param p_woID
     * @param p_prodID
     * @param p_sizeID
     * @param p_fmID
     * @param p_RegGradeID
     * @param p_idx
     * @return The found Employee
     * @throws ServerArchipelException 
     */
    public Employee findSalesEmployeeForCredit(long p_woID, long p_prodID, long p_sizeID, long p_fmID, long p_RegGradeID, int p_idx) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        long salesEmplID = -1;

        //
        // Go
        //
        try
        {
            //
            // Do we have a workorder ?
            // If we where called for an order/product line that didn't come from
            // a workorder, we won't have a workorder line to seek the salesemployee.
            // The same applies to productID and/or sizeID.
            //
            if ((p_prodID == -1) || (p_sizeID == -1) || (p_fmID == -1) || (p_RegGradeID == -1) || (p_woID == -1))
            {
                // No data for searching; quit...
                return null;
            }

            //
            // Seek the workorder line that relates to this transaction
            //
            sqlStatement = " select wol.salesemployee" + p_idx + "_id " +
                    "         from workorderline wol " +
                    "        where wol.workorder_id = ? " +
                    "        and wol.product_link_id  = ? " +
                    "        and wol.sizedefinition_link_id = ? " +
                    "        and wol.finishingmethod_id = ?" +
                    "        and wol.requestedgrade_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, p_woID);
            stmt.setLong(2, p_prodID);
            stmt.setLong(3, p_sizeID);
            stmt.setLong(4, p_fmID);
            stmt.setLong(5, p_RegGradeID);

            rs = stmt.executeQuery();
            if (!rs.next())
            {
                // We return null, to indicate that we could not find any.
                return null;
            }

            salesEmplID = rs.getLong(1);
            if (salesEmplID <= 0)
            {
                // We return null, to indicate that we could not find any.
                return null;
            }

            //
            // Now, we have found the employee's id. Let's go on and get more employee information !
            //
            try
            {
                Employee emp = new Employee(salesEmplID);
                genericLoad(emp);
                return emp;
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
                return null;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            //
            // Clean up
            //
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Resolves the sales employee for a customer/product by falling back through sources in a
     * fixed order; the first source that yields an id wins and its rank is stored on the returned
     * employee through setPDANumber. Levels: 1 rental quantity adjustment, 2 product list per
     * customer, 3 customer activity, 4 customer, 5 postal code with activity, 6 postal code. Level
     * 0 means nothing was found and null is returned. Pass -1 for any id that is unknown.
     */
    public Employee findSalesEmployee(long p_RentQtyAdjID, long p_custID, long p_prodID, long p_sizeID,long p_fmID, int p_idx) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        long salesEmplID = -1;
        long custID = p_custID;
        long prodID = p_prodID;
        long sizeID = p_sizeID;
        long fmID = p_fmID;
        int level = 0;
        long activityID = -1;
        Date today = Date.valueOf(LocalDate.now());
        //
        // Go
        //
        try
        {
            if (p_RentQtyAdjID != -1) // starten uit rentalQtyAdjustment
            {
                // The column name depends on p_idx: 1 selects salesemployee_id and any other value
                // selects salesemployee2_id. This differs from the later queries, which append
                // p_idx directly.
                sqlStatement = " select rq.productlistperdistribpoint_id, rq.salesemployee" + ((p_idx == 1) ? "" : "2") + "_id" +
                               " from rentalqtyadjustment rq" +
                               " where rq.rentalqtyadjustment_id = ?   ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, p_RentQtyAdjID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(2);
                    // A NULL employee column reads back as 0 from getLong, so wasNull is the only
                    // way to tell "set" from "empty". If it is empty, the customer, product, size
                    // and finishing method are taken from the adjustment's distribution point
                    // instead.
                    if (!rs.wasNull())
                    {
                        level = 1;
                    }
                    else // ophalen customer, product, ... dan verder gaan
                    {
                        long rqaPLPDID = rs.getLong(1);
                        
                        // The first cursor has to be closed before stmt and rs are reused.
                        // Otherwise the earlier statement would be left open.
                        obvatia.dal.DbUtils.close(rs, stmt);
                        
                        sqlStatement = " select d.customer_id, plpd.product_id, plpd.sizedefinition_id, plpd.finishingmethod_id from productlistperdistribpoint plpd, distributionpoint dp, department d" +
                                       " where plpd.productlistperdistribpoint_id = ? and " +
                                       " plpd.distributionpoint_id = dp.distributionpoint_id and " +
                                       " d.department_id = dp.department_id   ";
                        
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, rqaPLPDID);

                        rs = stmt.executeQuery();
                        // If no distribution point row matches, the caller's ids stay in effect
                        // and the later levels use them.
                        if (rs.next())
                        {
                            custID = rs.getLong(1);
                            prodID = rs.getLong(2);
                            sizeID = rs.getLong(3);
                            fmID = rs.getLong(4);
                        } 
                    }
                }
            }
            
            // The product list is only consulted when all four keys are known. It is looked up for
            // today's date.
            if (level==0 && custID!=-1 && prodID!=-1 && sizeID!=-1 && fmID!=-1)  //eerst op productlistpercustomer      
            {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(today, custID,prodID,sizeID, fmID);
                // This resets salesEmplID, so a failed level 1 lookup cannot leak a 0 into the
                // later checks.
                salesEmplID = -1;
                if (plpc!=null)
                {
                    if (p_idx==1 && plpc.getSalesPerson()!=null)
                    {
                        salesEmplID = plpc.getSalesPerson().getID();
                        level = 2;
                    }
                    else if (p_idx==2 && plpc.getSalesEmployee2()!=null)
                    {
                        salesEmplID = plpc.getSalesEmployee2().getID();
                        level = 2;
                    }
                }
            }
                      
            // The activity id is kept even when the employee column is NULL, because level 5 needs
            // it.
            if (level==0 && prodID != -1 && custID != -1)      // ophalen activiteiten voor een verkooper indien geen rentalqtyadjustment_id
            {                               
                obvatia.dal.DbUtils.close(rs, stmt);
                
                sqlStatement = " select  ca.salesemployee" + p_idx + "_id, ca.activity_id \n" +
                               " from productgroup pg , product p, customeractivities ca \n" +
                               " where p.productgroup_id = pg.productgroup_id and \n" +
                               " p.product_id = ? and ca.customer_id = ? and ca.activity_id = pg.activity_id ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, prodID);
                stmt.setLong(2, custID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    // The activity is read before the employee column on purpose: wasNull applies
                    // to the last column read. Swapping these two reads would make the NULL check
                    // test the activity instead of the employee.
                    activityID = rs.getLong(2);
                    salesEmplID = rs.getLong(1);
                    
                    if (!rs.wasNull())
                    {
                        level = 3;
                    }
                    else
                    {
                        salesEmplID = -1; // set back to default
                    }
                }
            }
              
            // The IS NOT NULL filter means any row found carries a usable id, so no wasNull check
            // is needed here.
            if (level==0 && custID != -1) // ophalen vanuit customer
            {
                obvatia.dal.DbUtils.close(rs, stmt);
                
                sqlStatement = " SELECT C.SALESEMPLOYEE" + p_idx + "_id " +
                               " FROM CUSTOMER C" +
                               " WHERE C.CUSTOMER_ID = ? AND C.SALESEMPLOYEE" + p_idx + "_ID IS NOT NULL";
              
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, custID);
              
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(1);
                    level = 4;
                }
            }
            
            // The postal code is taken from the debtor's invoice address, not the customer's own,
            // and is matched on both zipcode and country.
            if (level==0 && activityID != -1 && custID != -1) // is er zipcode met activiteit
            {                                
                obvatia.dal.DbUtils.close(rs, stmt);

                sqlStatement = " select pca.salesemployee" + p_idx + "_id " +
                               " from customer c, customer d, address a, postalcode pc, postalcodeactivities pca " + 
                               " where  " +
                               " c.customer_id = ? and c.debtor_id = d.customer_id and " +
                               " a.address_id = d.invoiceaddress_id  and " +
                               " pca.activity_id = ? and " +
                               " pc.postalcode_id = pca.postalcode_id and " + 
                               " pc.postalcode = a.zipcode and pc.country_id = d.country_id  and pca.salesemployee" + p_idx + "_id is not null ";  

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, custID);
                stmt.setLong(2, activityID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(1);
                    level = 5;
                }
            }
            
            if (level==0 && custID != -1) // ophalen vanuit postalcode
            {
                obvatia.dal.DbUtils.close(rs, stmt);
              
                sqlStatement = " select pc.salesemployee" + p_idx + "_id " +
                               " from customer c , customer d, address a , postalcode pc \n" +  
                               " where c.customer_id = ? and c.debtor_id = d.customer_id and \n" +
                               " a.address_id = d.invoiceaddress_id  and \n" +
                               " pc.postalcode = a.zipcode and d.country_id = pc.country_id and  pc.salesemployee" + p_idx + "_id is not null";  
                                    
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, custID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(1);
                    level = 6;
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only logged. Whatever level was reached before the failure is still used
            // below.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            //
            // Clean up
            //
            obvatia.dal.DbUtils.close(rs, stmt);
        }

        // start: seek employee id...
        if (salesEmplID >= 0)
        {
            try
            {
                Employee emp = new Employee(salesEmplID);
                genericLoad(emp);
                emp.setPDANumber(level);
                return emp;
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
                return null;
            }
        }
        
        return null;
    }
    
    
    /**
     * Get the outstanding quantities for a canceled wol.
     * When a wol is canceled, the outstanding qty will be canceled too.
     * This leads to canceling the wearer budget as well.
     * If the QtyPicked > 0, the budget will still change. On the newly created wol of the substitute line.
     * The change will be +/- zero. 
     * But still the budget will be updated.
     * To do this, we need to find out how much is actually canceled.
     */
    public long getOutstandingQuantitiesForCancelWOL(long wolID) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;   
        long qtyOutstanding = 0;
        //
        // Go
        //
        try
        {
              // One row per pick list line linked to this work order line. The third column sums
              // the cancelled quantities over all origins of that pick list line, not only this
              // line's origin.
              sqlStatement = "         SELECT "
                           + "         PLL.QTYTOPICK "
                           + "         , PLL.QTYPICKED "
                           + "         , ( "
                           + "            SELECT SUM(PLO_SUM.QTYCANCELLED) "
                           + "            FROM PICKLISTLINEORIGIN PLO_SUM "
                           + "            WHERE PLO_SUM.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID "
                           + "          )"
                           + "          ,WOL.WORKORDERLINE_ID "
                           + "FROM PICKLISTLINE PLL"
                           + "          , PICKLISTLINEORIGIN PLO"
                           + "          , WORKORDERLINE WOL "
                           + " WHERE PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID "
                           + " AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE'"
                           + " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID "
                           + " AND WOL.WORKORDERLINE_ID=? ";

            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wolID);
        
            rs = stmt.executeQuery();
            // Only the first row is used. Example: QTYTOPICK 10, QTYPICKED 3, cancelled 2 gives 5
            // outstanding. With no pick list the result is 0.
            if (rs.next()) 
            {
               // A NULL cancelled sum reads as 0, so lines that were never cancelled subtract
               // nothing.
               qtyOutstanding = rs.getLong(1) - rs.getLong(2) - rs.getLong(3); 
            }
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
            return qtyOutstanding;
        } 
        finally 
        {
            //
            // Clean up
            //
           obvatia.dal.DbUtils.close(rs, stmt);
      }
      return qtyOutstanding;
    }
    
    
    /**
     * Searching work order IDs, related to this purchase order.
     */
    public java.util.List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException
    {
      //
      // Init
      //
      java.sql.Connection con = Transaction.getConnection();
      java.sql.PreparedStatement stmt = null;
      java.sql.ResultSet rs = null;
      String sqlStatement = null;

      // Ordered by work order number.
      java.util.List<Long> workOrderIDs = new java.util.ArrayList<Long>();

      //
      // Go
      //
      try 
      {
         //
         // Search work orders
         //
         sqlStatement = "  select distinct pol.workorder_id, pol.workordernumber " +
                        "     from V_PURCHASEORDERLINE pol " +
                        "    where pol.purchaseorderheader_id = ? " +
                        "  order by pol.workordernumber ";

         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, poID);

         rs = stmt.executeQuery();
         while (rs.next()) 
         {
            workOrderIDs.add(rs.getLong(1));
         }
      } 
      catch (Exception e) 
      {
         ExceptionHandlerServer.handle(e);
         return workOrderIDs;
      } 
      finally 
      {
         //
         // Clean up
         //
         obvatia.dal.DbUtils.close(rs, stmt);
      }
      return workOrderIDs;
    }

    
    /**
     * Searching work order IDs, for the picklist report.
     */
    public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        ArrayList wolIDs = new ArrayList();
        int idx;

        //
        // Go
        //
        try 
        {
           // Distinct work order ids of the given work order numbers, in picking order
           sqlStatement = "select distinct x.workorder_id, x.uniqueyn, x.pickingsequence, x.rowcode, x.locationcode, " +
				          "\t\t\t\t\t\tx.productcode,  x.sizedefinitioncode, x.routenumber, x.daycode,  x.wearernumber, x.workordernumber " +  
						  "  from (select v.workorder_id, " + 
						  "               v.uniqueyn, " + 
						  "               v.pickingsequence, " + 
						  "               v.rowcode, " + 
						  "               v.locationcode, " + 
						  "               v.productcode, " + 
						  "               v.sizedefinitioncode, " + 
						  "               v.routenumber, " + 
						  "               v.daycode, " + 
						  "               v.wearernumber, " + 
						  "               v.workordernumber " +  
						  "         from v_stockroompicklist_amm v, stockroom s " +
						  "         where v.stockroomcode = s.code " + 
						  "           and s.stockroom_id = ? " + 
						  "           and v.languagecode = ? " +  
						  "           and v.workordernumber in (" + getParams(worders.size()) + ") " +    
				          "           ) x " +
				          "  order by x.uniqueyn, " +
						  "           x.pickingsequence, " +
						  "           x.rowcode, " +
  						  "           x.locationcode, " +
  						  "           x.productcode, " +
  						  "           x.sizedefinitioncode desc, " +
  						  "           x.routenumber, " +
  						  "           x.daycode, " +
  						  "           x.wearernumber, " +
  						  "           x.workordernumber ";
              
           stmt = con.prepareStatement(sqlStatement);
           idx = 1;           
           
            // stockroom and language, then the parameters for the "in"
           stmt.setLong(idx++,stockRoomID); 
           stmt.setString(idx++, languageCode);
           WorkOrder workOrder;
           for (Iterator it = worders.iterator(); it.hasNext(); ) 
           {
                workOrder = (WorkOrder) it.next();
                stmt.setLong(idx++,workOrder.getWorkOrderNumber());
           }

           rs = stmt.executeQuery();
           Object obj = null;
           while (rs.next()) 
           {         
               obj = rs.getLong(1);
               // DISTINCT is applied to the whole sort key, so one work order shows up on many
               // rows. Keeping only its first appearance preserves its earliest picking position.
               // The contains check is linear, so the cost is quadratic in the row count.
               if (!wolIDs.contains(obj))
               {
                   wolIDs.add(obj);
               }
           }
        } 
        catch (Exception e) 
        {
           ExceptionHandlerServer.handle(e);
           return wolIDs;
        } 
        finally 
        {
           //
           // Clean up
           //
           obvatia.dal.DbUtils.close(rs, stmt);
        }
        return wolIDs;
    }

    
 
    @Override
    public ArrayList getCollection(obvatia.util.SelectionCriteria sc) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList al = null;
        
        //
        // Go
        //
        try 
        {
            //
            // Compute language id
            //
            Language language = getSession().getCurrentLanguage();
            long languageID = language.getID();
            
            //
            // Check for productCode
            //
            String productCode = null;
            // A productCode condition adds the PRODUCT join. The where clause built from sc is
            // expected to refer to P.
            if (sc != null) 
            {
               SelectionCriteria.ConditionObject condObject = sc.getConditionForField("productCode");
               if (condObject != null) 
               {
                  productCode = (String) condObject.getValue();
               }
            }                        
            //
            // Prepare SQL statement
            //
            String sqlStatement = "select WORKORDERLINE_ID, WORKORDER_ID, A.PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID " +
                        "  , A.REASONCODE_ID, QUANTITYORDERED, COMPLETIONDATE, CODEUNIQUELY, INSTRUCTIONS, A.SYSTEMUSER_ID, A.TIMESTAMP, QUANTITYFILLED " +
                        "  , QUANTITYPENDINGORDER, QUANTITYCANCELLED, PURCHASEORDERLINE_ID, EMBLEMTEMPLATE_ID " +
                        " , (select ET.CODE from EMBLEMTEMPLATE ET where ET.EMBLEMTEMPLATE_ID = A.EMBLEMTEMPLATE_ID)\t" +
                        ",\tPURCHASEREQUEST_ID, QUANTITYPICKED, EXPECTEDDATE, AUXILIARYSTATUS, QUANTITYSUBSTITUTE, SALESPRICE, QUANTITYTOBECREDITED, QUANTITYRETURNED " +
                        " , SLADELIVERYDATE, WEARERGARMENTSBUDGETVALUE, DISCOUNTPERCENTAGE, SALESITEM, STARTSERVICE, TOBEMOUNTED, QUANTITYFIRSTDELIVERY " +
                        " , QUANTITYMOUNTED, RENTALQTYADJUSTMENT_ID, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, REPLACEOPTION, OLDWEARERINVENTORY_ID, MAXINVENTORYINCREASE " +
                        " , RC.CODE,  " + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE") + ", A.INTERNALSHIPPINGDATE, A.PREWASH, A.AVAILABILITY, A.SALESWEARER_ID " +
                        " from WORKORDERLINE A " +
                        "   join REASONCODE RC on A.REASONCODE_ID = RC.REASONCODE_ID " +
                        (productCode != null ? " join PRODUCT P on P.PRODUCT_ID = A.PRODUCT_LINK_ID " : " ") + " " +
                        "  where 0=0 ";
             
            //
            // Parse sc
            //
            String sqlWhere = getSQLWhere(sc);
            // The "where 0=0" base lets each condition be appended uniformly with " and ".
            if (sqlWhere != null) 
            {
               sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            
            //
            // Prepare statement
            //
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            
            //
            // Bind variables
            //
            if (sqlWhere != null) 
            {
                doBindVariables(2, stmt, sc);
            }

            //
            // Execute query
            //
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint, not the row count.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) 
            {
                // Columns are read strictly in select order through i. Adding or removing a column
                // in the SQL means shifting every read after it.
                int i = 1;
                WorkOrderLine workorderline = new WorkOrderLine(rs.getLong(i++));
                workorderline.setWorkOrder(new WorkOrder(rs.getLong(i++)));
                workorderline.setProduct(new Product(rs.getLong(i++)));
                genericLoadInfo(workorderline.getProduct());
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                genericLoadInfo(workorderline.getSizeDefinition());
                workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                genericLoadInfo(workorderline.getFinishingMethod());
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(i++)));
                genericLoadInfo(workorderline.getRequestedGrade());
                workorderline.setReasonCode(new ReasonCode(rs.getLong(i++)));
                workorderline.setQuantityOrdered(rs.getInt(i++));
                workorderline.setCompletionDate(rs.getDate(i++));
                workorderline.setCodeUniquely("Y".equals(rs.getString(i++)));
                workorderline.setInstructions(rs.getString(i++));
                workorderline.setSystemUserID(rs.getLong(i++));
                workorderline.setTimestamp(rs.getTimestamp(i++));
                workorderline.setQuantityFilled(rs.getInt(i++));
                workorderline.setQuantityPendingOrder(rs.getInt(i++));
                workorderline.setQuantityCancelled(rs.getInt(i++));
                long id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id));
                }
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setEmblemTemplate(new EmblemTemplate(id));
                    // The template code column is read in place with i and then skipped by the i++
                    // below. This keeps the index aligned whether or not a template is set.
                    workorderline.getEmblemTemplate().setCode(rs.getString(i));
                }
                i++;
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setPurchaseRequestID(new PurchaseRequest(id));
                }
                workorderline.setQuantityPicked(rs.getInt(i++));
                workorderline.setExpectedDate(rs.getDate(i++));
                workorderline.setAuxiliaryStatus(rs.getInt(i++));
                workorderline.setQuantitySubstitute(rs.getInt(i++));
                workorderline.setSalesPrice(rs.getDouble(i++));
                workorderline.setQuantityToBeCredited(rs.getInt(i++));
                workorderline.setQuantityReturned(rs.getInt(i++));
                workorderline.setSLADeliveryDate(rs.getDate(i++));
                workorderline.setWearerGarmentBudgetValue(rs.getInt(i++));
                workorderline.setDiscount(rs.getDouble(i++));
                workorderline.setSalesItem("Y".equals(rs.getString(i++)));
                workorderline.setStartService("Y".equals(rs.getString(i++)));
                workorderline.setToBeMounted("Y".equals(rs.getString(i++)));
                workorderline.setQtyFirstDelivery(rs.getInt(i++));
                workorderline.setQtyMounted(rs.getInt(i++));
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
                }

                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setSalesEmployee1(new Employee(id));
                    genericLoadInfo(workorderline.getSalesEmployee1());
                }
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setSalesEmployee2(new Employee(id));
                    genericLoadInfo(workorderline.getSalesEmployee2());
                }               
                workorderline.setReplaceOption(rs.getInt(i++));
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setOldWearerInventory(new WearerInventory(id));
                }
                workorderline.setMaxInventoryIncrease(rs.getInt(i++));
                workorderline.getReasonCode().setCode(rs.getString(i++));
                // The description is tagged with the current session language, matching the
                // language bound to the first parameter.
                workorderline.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
                workorderline.setInternalShippingDate(rs.getDate(i++)); 
                workorderline.setPrewash(rs.getInt(i++)); 
                workorderline.setAvailability(rs.getInt(i++)); 
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setSalesWearer(new SalesWearer(id));
                    genericLoadInfo(workorderline.getSalesWearer());
                }               
                // There is one extra query per line here. Modifications are only set when at least
                // one exists.
                ArrayList<WorkOrderLineModification> allWolm = this.loadAllModifications(workorderline.getID());
                if (!allWolm.isEmpty())
                {
                    workorderline.setAllWorkOrderLineModification(allWolm);
                }
                al.add(workorderline);
            }
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
        } 
        finally 
        {
            //
            // Clean up
            //
            obvatia.dal.DbUtils.close(rs, stmt);
        }
        return al;
   }

    /**
     * @return IDs of the work order lines for the given wearer employment, product and size
     *         whose ordered quantity exceeds the filled plus cancelled quantity
     */
    public ArrayList<Long> getOtstandingWorkOrderLineIDs(
            long wearerEmploymentId, long productId, long sizeDefinitionId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> al = null;
        try {
            // Outstanding here means ordered is greater than filled plus cancelled. For example,
            // 10 ordered, 6 filled and 2 cancelled leaves 2 and is returned, while 10, 8 and 2 is
            // not.
            String sqlStatement = "SELECT wol.workorderline_id " +
                    "FROM workorderline wol, workorder w, status s " +
                    "WHERE wol.workorder_id = w.workorder_id " +
                    "      AND w.weareremployment_link_id = ? " +
                    "      AND w.status_id = s.status_id " +
                    "      AND s.statustype = ? " +
                    "      AND s.code IN (?, ?, ?, ?, ?) " +
                    "      AND wol.product_link_id = ? " +
                    "      AND wol.sizedefinition_link_id = ? " +
                    "      AND wol.quantityordered > wol.quantityfilled + wol.quantitycancelled " +
                    "";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, wearerEmploymentId);
            stmt.setString(idx++, "WO");
            stmt.setString(idx++, "05");
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "15");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeDefinitionId);
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity of the list and does not limit how
            // many rows are read.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                al.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is null when the query throws before the list is created, so callers can receive
        // null instead of an empty list.
        return al;
    }

    /**
     * Adds nrIssuedItems to both the ordered and filled quantities of the line that matches work
     * order, product, size, grade, the work order's reason code and codeUniquely, and creates that
     * line when none matches. Example: a line at 3 ordered and 3 filled with 2 issued ends at 5
     * and 5. The rental quantity adjustment is part of the match only when its ID is positive.
     */
    public WorkOrderLine createOrUpdateWOLForPushOrder(WorkOrder wo, int nrIssuedItems, long productID, long sizeID, long finMethID,
                                                       long gradeID, boolean codeUniquely, long rentalQtyAdjustmentId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        WorkOrderLine wol = null;
        int linesUpdated = 0;
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDERLINE WOL SET WOL.QUANTITYORDERED = WOL.QUANTITYORDERED + ?, " +
                            "WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, " +
                            "WOL.SYSTEMUSER_ID = ?, " +
                            "WOL.TIMESTAMP = ? " +
                            "WHERE WOL.WORKORDER_ID = ? " +
                            "AND WOL.PRODUCT_LINK_ID = ? " +
                            "AND WOL.SIZEDEFINITION_LINK_ID = ? " +
                            "AND WOL.REQUESTEDGRADE_ID = ? " +
                            " AND  WOL.REASONCODE_ID = ? " +
                            "\tAND WOL.CODEUNIQUELY = ? " +
                            (rentalQtyAdjustmentId > 0 ? "\tAND WOL.RENTALQTYADJUSTMENT_ID = ? " : " ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            stmt.setLong(idx++, wo.getID());
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, wo.getReasonCode().getID());
            stmt.setString(idx++, codeUniquely ? "Y" : "N");
            // This bind must stay in step with the conditional clause above: the placeholder
            // exists only when rentalQtyAdjustmentId is positive, so binding it unconditionally
            // would raise an invalid-index error, and dropping it would leave a parameter unset.
            if (rentalQtyAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQtyAdjustmentId);
            }
            linesUpdated = stmt.executeUpdate();
            // No existing line matched the full key, so a new line is built with ordered and
            // filled both set to the issued count; a push order therefore opens with nothing
            // outstanding on that line.
            if (linesUpdated < 1) {
                wol = new WorkOrderLine(-1);
                wol.setWorkOrder(wo);
                wol.setProduct(new Product(productID));
                wol.setSizeDefinition(new SizeDefinition(sizeID));
                // A finishing method of -1 means none was given, and the lowest finishing method
                // ID is used in its place.
                finMethID = finMethID == -1 ? pdFinishingMethod.getFinishingMethodMinID() : finMethID;
                wol.setFinishingMethod(new FinishingMethod(finMethID));
                wol.setRequestedGrade(new QualityGrade(gradeID));
                wol.setReasonCode(wo.getReasonCode());
                // The new line is always stored with codeUniquely true, while the update and the
                // lookup match on the codeUniquely argument; a call with false can therefore
                // create a row that later calls with false will not find.
                wol.setCodeUniquely(true);
                wol.setQuantityOrdered(nrIssuedItems);
                wol.setQuantityFilled(nrIssuedItems);
                // The completion date is set to the maximum date used by ABSDateUtils.
                wol.setCompletionDate(ABSDateUtils.getABSMaxDate());
                if (rentalQtyAdjustmentId > 0) {
                    wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentalQtyAdjustmentId));
                }
                wol.setExpectedDate(wo.getExpectedCompleteDate());
                // A failure in create is passed to the handler here, so the method still returns
                // the unsaved line, whose ID is -1.
                try {
                    create(wol);
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
            } else {
                // The update touched at least one row, so the line is read back with the same key
                // values that the update matched on; a null return means the reload found nothing.
                wol = getWorkOrderLineByUniqueIndex(wo.getID(), productID, sizeID, gradeID, wo.getReasonCode().getID(),
                        codeUniquely, rentalQtyAdjustmentId);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return wol;
    }

    /**
     * Returns the first line that matches the given key, fully loaded, or null when none matches
     * or the query fails.
     */
    public WorkOrderLine getWorkOrderLineByUniqueIndex(final long workOrderID, final long productID,
                                                       final long sizeID, final long gradeID, final long reasonCodeID,
                                                       final boolean codeUiquely, final long rentalQuantityAdjustmentId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID " +
                    " FROM WORKORDERLINE WOL " +
                    "     WHERE WOL.WORKORDER_ID = ? " +
                    "      AND WOL.PRODUCT_LINK_ID = ? " +
                    "       AND WOL.SIZEDEFINITION_LINK_ID = ? " +
                    "       AND WOL.REQUESTEDGRADE_ID = ? " +
                    "       AND  WOL.REASONCODE_ID = ? " +
                    "     AND WOL.CODEUNIQUELY = ? " +
                    (rentalQuantityAdjustmentId > 0 ? " AND WOL.RENTALQTYADJUSTMENT_ID = ? " : " ");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, reasonCodeID);
            stmt.setString(idx++, codeUiquely ? "Y" : "N");
            // Bound only when the rental quantity adjustment clause was appended; with an ID of 0
            // or less the lookup ignores that column and returns the first matching row.
            if (rentalQuantityAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQuantityAdjustmentId);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
                load(line);
                return line;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns the WorkOrderLines of a WorkOrder for an issue push, restricted to a
     * StockTransferHeader when one is given.
     *
     * @param parentID the ID of the parent
     * @param sthID    the StockTransferHeader ID, or -1 for none
     * @return the loaded PD entity objects
     * @throws ServerArchipelException whenever the PD encounters a PD error
     */
    public ArrayList<WorkOrderLine> getLinesForPushNU(long parentID, long sthID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = new ArrayList<>();
        try {
            int index = 1;
            String sqlStatement = getSelectAllForIssuePush(sthID);
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            // The StockTransferHeader parameter sits between the five language parameters and the
            // parent ID, so it is bound only when sthID is not -1 or lower; the SQL from
            // getSelectAllForIssuePush(sthID) must hold a matching placeholder in that same
            // position, or every later index shifts by one.
            if (sthID > -1) {
                stmtLoadAll.setLong(index++, sthID);
            }
            stmtLoadAll.setLong(index++, parentID);
            rs = stmtLoadAll.executeQuery();
            while (rs.next()) {
                // Columns are read strictly in SELECT order through idx, so any change to
                // getSelectAllForIssuePush has to keep this sequence exactly aligned.
                int idx = 1;
                long id = rs.getLong(idx++);
                WorkOrderLine workorderline = new WorkOrderLine(id);
                long id2 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setWorkOrder(null);
                } else {
                    workorderline.setWorkOrder(new WorkOrder(id2));
                }
                workorderline.setProduct(new Product(rs.getLong(idx++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                long id5 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setFinishingMethod(null);
                } else {
                    workorderline.setFinishingMethod(new FinishingMethod(id5));
                }
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                long id7 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setReasonCode(null);
                } else {
                    workorderline.setReasonCode(new ReasonCode(id7));
                }
                workorderline.setQuantityOrdered(rs.getInt(idx++));
                workorderline.setCompletionDate(rs.getDate(idx++));
                workorderline.setCodeUniquely("Y".equals(rs.getString(idx++)));
                workorderline.setInstructions(rs.getString(idx++));
                workorderline.setQuantityFilled(rs.getInt(idx++));
                // The value set here is replaced further down by the received column.
                workorderline.setQuantityPendingOrder(rs.getInt(idx++));
                workorderline.setQuantityCancelled(rs.getInt(idx++));
                workorderline.setSystemUserID(rs.getLong(idx++));
                workorderline.setTimestamp(rs.getTimestamp(idx++));
                workorderline.getProduct().setCode(rs.getString(idx++));
                workorderline.getProduct().addDescription(
                        new DescriptionObject(
                                ' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getSizeDefinition().setCode(rs.getString(idx++));
                workorderline.getSizeDefinition().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // The finishing method and reason code were set to null when their columns were
                // null, so these calls throw for such rows; the exception goes to the handler and
                // the lines read so far are returned.
                workorderline.getFinishingMethod().setCode(rs.getString(idx++));
                workorderline.getFinishingMethod().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getRequestedGrade().setCode(rs.getString(idx++));
                workorderline.getRequestedGrade().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getReasonCode().setCode(rs.getString(idx++));
                workorderline.getReasonCode().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getRequestedGrade().setPriority(rs.getInt(idx++));
                workorderline.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
                workorderline.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                workorderline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                String stockCategoryDefect = rs.getString(idx++);
                String prodCategoryDefect = rs.getString(idx++);
                // Grade category defects are used only when both the stock flag and the product
                // flag are Y.
                workorderline.getProduct().setUseGradeCategoryDefect("Y".equals(stockCategoryDefect) && "Y".equals(prodCategoryDefect));
                // -999 marks a quantity that is missing in the result
                int received = rs.getInt(idx++);
                workorderline.setQuantityPendingOrder(rs.wasNull() ? -999 : received);
                int toReceive = rs.getInt(idx++);
                workorderline.setQuantityReturned(rs.wasNull() ? -999 : toReceive);
                long stockTransferLineID = rs.getLong(idx++);
                // A null stock transfer line becomes a placeholder line with ID -1 instead of
                // null, so the calls that follow can dereference it.
                workorderline.setPurchaseOrderLine(rs.wasNull() ? new PurchaseOrderLine(-1) : new PurchaseOrderLine(stockTransferLineID));
                // The line counts as a unique item when this column is 0.
                workorderline.getPurchaseOrderLine().setUniqueitem(rs.getInt(idx++) == 0);
                workorderline.getPurchaseOrderLine().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                workorderline.getPurchaseOrderLine().getQualityGrade().setCode(rs.getString(idx++));
                workorderline.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
                long debtorID = rs.getLong(idx++);
                // A missing debtor, master account, common customer or other customer is stored as
                // an object with ID -1, never as null.
                workorderline.getWorkOrder().getCustomer().setDebtor(new Debtor(rs.wasNull() ? -1 : debtorID));
                long masterAccountID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setMasterAccount(new MasterAccount(rs.wasNull() ? -1 : masterAccountID));
                long commonCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setCommonCustomer(
                        new Customer(rs.wasNull() ? -1 : commonCustID));
                long otherCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setOtherCustomer(
                        new Customer(rs.wasNull() ? -1 : otherCustID));
                al.add(workorderline);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    private int getNoWOLines(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noLines = 0;
        try {
            String sqlStatement = ("select COUNT(A.WORKORDERLINE_ID) " +
                    " from WORKORDERLINE A " +
                    " where A.WORKORDER_ID = ? ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            // COUNT always returns exactly one row, so next() is not checked.
            rs.next();
            noLines = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noLines;
    }


    private WorkOrder getWorkOrderMinInfo(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = new WorkOrder(workOrderID);
        try {
            String sqlStatement = ("SELECT A.CUSTOMER_LINK_ID, A.BUSINESSUNIT_ID FROM WORKORDER A WHERE A.WORKORDER_ID = ? ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                wo.setCustomer(new Customer(rs.getLong(1)));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
            } else {
                // Returns null when no work order has this ID.
                wo = null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    private void updateWorkOrderInternalBU(long workOrderID, long internalBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDER WO SET WO.INTERNALPROCESSINGBU_ID = ? " +
                            " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, internalBUID);
            stmt.setLong(2, workOrderID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private void updateWorkOrderInvoiceBU(long workOrderID, long invoiceBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDER WO SET WO.INVOICEBUSINESSUNIT_ID  = ? " +
                            " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceBUID);
            stmt.setLong(2, workOrderID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Tells whether the INTERNALCALC module is active in the system settings.
     */
    public boolean hasInternalCalc() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    }

    /**
     * Tells whether the TRADE module is active in the system settings.
     */
    public boolean hasTrade() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
    }

    /**
     * Writes only the reason code of the line, stamping it with the current time and the session
     * user; the other columns are left unchanged.
     */
    public void updateReasonCode(WorkOrderLine wol) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDERLINE SET " +
                            " REASONCODE_ID = ?, " +
                            " WORKORDERLINE.TIMESTAMP = ?, " +
                            " WORKORDERLINE.SYSTEMUSER_ID = ? " +
                            " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wol.getReasonCode().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, wol.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }



  /**
   * Returns the WorkOrderLines of the customer's work orders that can be invoiced for a sales order:
   * first those of work orders that allow partial invoicing, then those of completed work orders
   * that do not.
   */
  public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer, long routeID, boolean loadWOLE, ArrayList<CustomerActivities> customerActivities, Date fromDate, Date toDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList arWol = new ArrayList();

    // A null or empty activity list turns off the product-group join and its IN list.
    boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();

    try {
      // The first query takes lines of work orders that allow partial invoicing and are in any of
      // three statuses. FOR UPDATE locks the matching sales history rows until the transaction
      // ends, so concurrent invoicing waits on them.
      String sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
              "       WOL.PRODUCT_LINK_ID,\n" +
              "       WOL.SIZEDEFINITION_LINK_ID,\n" +
              "       WOL.FINISHINGMETHOD_ID,\n" +
              "       WOL.DISCOUNTPERCENTAGE,\n" +
              "       WOL.SALESPRICE,\n" +
              "       WO.WORKORDER_ID,\n" +
              "       WO.COMPLETIONDATE,\n" +
              "       WO.ORIGIN,\n" +
              "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
              "       (SELECT DP.COSTCENTER_ID\n" +
              "          FROM DISTRIBUTIONPOINT DP\n" +
              "         WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
              "       WO.WORKORDERNUMBER,\n" +
              "       WO.BUSINESSUNIT_ID,\n" +
              "       WO.DISCOUNTPERCENTAGE,\n" +
              "       WO.DELIVERYTERM_ID,\n" +
              "       WO.REQUESTDATE,\n" +
              "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
              "       GSH.GARMENTSALESHISTORY_ID,\n" +
              "       GSH.QUANTITY, \n" +
              "       WO.DIRECTSALESHANDLINGCHARGEPERC \n" +
              "  FROM GARMENTSALESHISTORY GSH,\n" +
              "       WORKORDER           WO,\n" +
              "       PACKINGNOTELINE     PNL,\n" +
              "       PACKINGNOTE         PN,\n" +
              "       WORKORDERLINE       WOL\n" +
              (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
              " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
              "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
              "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
              "   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
              "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
              "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
              "   AND PN.STATUS_ID = ? \n" +
              "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
              "   AND WO.DIRECTINVOICE = 'N'\n" +
              "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
              "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
              "   AND WO.CUSTOMER_LINK_ID = ? \n" +
              ((invoiceBU != null) ?
                      "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n"
                              + "       WO.INTERNALPROCESSINGBU_ID = ?)\n"
                      :
                      "") +
              "   AND WO.STATUS_ID IN (?, ?, ?)\n" +
              "   AND WO.ALLOWPARTIALINVOICING = 'Y'\n" + (routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
              (isInvoicedPerActivity ?
                      "and PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and  PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  PG.ACTIVITY_ID in  " + addMarksInSQLStatement(customerActivities.size()) + " "
                      : " ") +
              " ORDER BY 1, 16\n" +
              "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

      stmt = con.prepareStatement(sqlStatement);


      // Bind order must follow the placeholders in the SQL text: origins, packing note status,
      // customer, then the three optional business unit IDs, work order statuses, optional route,
      // then one per activity.
      int index = 1;
      // The values 6 and 7 match the origin check in the loop: 6 requires a filled quantity and 7
      // requires a returned quantity.
      stmt.setInt(index++, 6);
      stmt.setInt(index++, 7);
      stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
      stmt.setLong(index++, customer.getID());

      // Three placeholders are bound to the same unit because a work order can match as invoicing
      // unit, owning unit or internal processing unit.
      if (invoiceBU != null) {
        stmt.setLong(index++, invoiceBU.getID());
        stmt.setLong(index++, invoiceBU.getID());
        stmt.setLong(index++, invoiceBU.getID());
      }

      stmt.setLong(index++, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
      stmt.setLong(index++, appServerCache.getStatusID("WO", "25", getSession().getLocale()));
      stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
      // A routeID of -1 means no route filter. Otherwise work orders with no route, or with this
      // route, are included.
      if (routeID != -1) {
        stmt.setLong(index++, routeID);
      }

      if (isInvoicedPerActivity) {
        Iterator cua = customerActivities.iterator();
        while (cua.hasNext()) {
          CustomerActivities ca = (CustomerActivities) cua.next();
          stmt.setLong(index++, ca.getActivity().getID());
        }
      }

      rs = stmt.executeQuery();

      int billedQty = 0;
      long prevWolID = -1;
      WorkOrderLine wol = null;
      // Rows arrive ordered by WORKORDERLINE_ID, so all history rows of one line are adjacent; a
      // new WorkOrderLine is built only when the ID changes, and later rows of the same line
      // overwrite its fields and add to its quantity.
      while (rs.next()) {
        int idx = 1;

        long wolID = rs.getLong(idx++);
        if (wolID != prevWolID) {
          wol = new WorkOrderLine(wolID);
        }
        wol.setProduct(new Product(rs.getLong(idx++)));
        wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        wol.setDiscount(rs.getDouble(idx++));
        wol.setSalesPrice(rs.getDouble(idx++));

        wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
        wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
        int origin = rs.getInt(idx++);
        wol.getWorkOrder().setOrigin(origin);
        wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
        wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
        wol.getWorkOrder().setCustomer(customer);
        // The invoice unit passed in is set on every work order, even when the row matched through
        // its own or its internal processing unit; it is null when no unit was given.
        wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
        wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
        wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
        wol.getWorkOrder().setRequestDate(rs.getDate(idx++));

        // getDouble returns 0 for SQL NULL, so wasNull is checked and -999 is stored for a missing
        // weight, keeping it apart from a real zero.
        double weight = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setTheoreticalWeight(weight);
        } else {
          wol.getWorkOrder().setTheoreticalWeight(-999);
        }

        // Same NULL handling as the weight: a missing transport cost becomes -999, not 0.
        double transportCost = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setTransportCosts(transportCost);
        } else {
          wol.getWorkOrder().setTransportCosts(-999);
        }

        long gshID = rs.getLong(idx++);
        wol.getGarmentSalesHistoryIDs().add(gshID);
        int gshQty = rs.getInt(idx++);
        // The quantity is the sum of GSH.QUANTITY over the line's uninvoiced history rows, e.g.
        // rows of 4 and 6 for one line give 10; it restarts at the first row of each new line.
        if (prevWolID == wolID) {
          billedQty += gshQty;
        } else {
          billedQty = gshQty;
        }

        // This is the last column of the first query only; idx is not incremented after it.
        wol.getWorkOrder().setDirectSalesHandlingChargePerc(rs.getDouble(idx));
        // Only origin 6 or 7 can be returned by the query; 6 stores the sum as the filled quantity
        // and every other origin stores it as the returned quantity.
        if (origin == 6) {
          wol.setQuantityFilled(billedQty);
        } else {
          wol.setQuantityReturned(billedQty);
        }

        // Emblems are cleared here and are loaded only by the follow-up call when loadWOLE is set.
        wol.setAllEmblems(null);

        prevWolID = wolID;
        // The same object is seen on every row of its line, so this check stops it from being
        // added more than once; it relies on WorkOrderLine.equals.
        if (!arWol.contains(wol)) {
          arWol.add(wol);
        }
      }
      rs.close();
      stmt.close();

      // The second query takes lines of work orders that do not allow partial invoicing. These
      // must be in status 30, may be limited to a packing note delivery date range, and, unless
      // invoiced per activity, must not have an invoice header on the work order.
      sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
              "       WOL.PRODUCT_LINK_ID,\n" +
              "       WOL.SIZEDEFINITION_LINK_ID,\n" +
              "       WOL.FINISHINGMETHOD_ID,\n" +
              "       WOL.DISCOUNTPERCENTAGE,\n" +
              "       WOL.SALESPRICE,\n" +
              "       WO.WORKORDER_ID,\n" +
              "       WO.COMPLETIONDATE,\n" +
              "       WO.ORIGIN,\n" +
              "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
              "       (SELECT DP.COSTCENTER_ID\n" +
              "          FROM DISTRIBUTIONPOINT DP\n" +
              "         WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
              "       WO.WORKORDERNUMBER,\n" +
              "       WO.BUSINESSUNIT_ID,\n" +
              "       WO.DISCOUNTPERCENTAGE,\n" +
              "       WO.DELIVERYTERM_ID,\n" +
              "       WO.REQUESTDATE,\n" +
              "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
              "       GSH.GARMENTSALESHISTORY_ID,\n" +
              "       GSH.QUANTITY\n" +
              "  FROM GARMENTSALESHISTORY GSH,\n" +
              "       WORKORDER           WO,\n" +
              "       PACKINGNOTELINE     PNL,\n" +
              "       PACKINGNOTE         PN,\n" +
              "       WORKORDERLINE       WOL\n" +
              (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
              " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
              "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
              "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
              "   AND PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STATUS_ID = ? " + (fromDate != null ? " AND PN.DELIVERYDATE >= ? AND PN.DELIVERYDATE <= ? " : "") +
              "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
              "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
              "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
              "   AND WO.DIRECTINVOICE = 'N'\n" +
              "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
              "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
              (!isInvoicedPerActivity ? "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" : "") +
              "   AND WO.CUSTOMER_LINK_ID = ? \n" +
              ((invoiceBU != null) ?
                      "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n"
                              + "       WO.INTERNALPROCESSINGBU_ID = ?)\n"
                      :
                      "") +
              "   AND WO.STATUS_ID = ? \n" +
              "   AND WO.ALLOWPARTIALINVOICING = 'N'\n" + (routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
              (isInvoicedPerActivity ?
                      "and PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and  PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  PG.ACTIVITY_ID in  " + addMarksInSQLStatement(customerActivities.size()) + " "
                      : " ") +
              " ORDER BY 1, 16\n" +
              "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID\n";

      stmt = con.prepareStatement(sqlStatement);
      int index1 = 1;

      // In this statement the packing note status and the optional date range come before the
      // origins, so the bind order differs from the first query.
      stmt.setLong(index1++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
      // The date range is bound only when fromDate is set, and toDate is then bound as the upper
      // limit, so toDate is expected whenever fromDate is given.
      if (fromDate != null) {
        stmt.setDate(index1++, fromDate);
        stmt.setDate(index1++, toDate);
      }

      stmt.setInt(index1++, 6);
      stmt.setInt(index1++, 7);
      stmt.setLong(index1++, customer.getID());

      if (invoiceBU != null) {
        stmt.setLong(index1++, invoiceBU.getID());
        stmt.setLong(index1++, invoiceBU.getID());
        stmt.setLong(index1++, invoiceBU.getID());
      }

      stmt.setLong(index1++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
      if (routeID != -1) {
        stmt.setLong(index1++, routeID);
      }

      if (isInvoicedPerActivity) {
        Iterator cua = customerActivities.iterator();
        while (cua.hasNext()) {
          CustomerActivities ca = (CustomerActivities) cua.next();
          stmt.setLong(index1++, ca.getActivity().getID());
        }
      }

      rs = stmt.executeQuery();

      int billedQty1 = 0;
      long prevWolID1 = -1;
      WorkOrderLine wol1 = null;
      // Same grouping as the first loop. prevWolID1 starts at -1, so a line from the first query
      // is built again here as a new object rather than continued.
      while (rs.next()) {
        int idx = 1;

        long wolID = rs.getLong(idx++);
        if (wolID != prevWolID1) {
          wol1 = new WorkOrderLine(wolID);
        }
        wol1.setProduct(new Product(rs.getLong(idx++)));
        wol1.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        wol1.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        wol1.setDiscount(rs.getDouble(idx++));
        wol1.setSalesPrice(rs.getDouble(idx++));

        wol1.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
        wol1.getWorkOrder().setCompletionDate(rs.getDate(idx++));
        int origin = rs.getInt(idx++);
        wol1.getWorkOrder().setOrigin(origin);
        wol1.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        wol1.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
        wol1.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
        wol1.getWorkOrder().setCustomer(customer);
        wol1.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
        wol1.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        wol1.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
        wol1.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
        wol1.getWorkOrder().setRequestDate(rs.getDate(idx++));

        double weight = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol1.getWorkOrder().setTheoreticalWeight(weight);
        } else {
          wol1.getWorkOrder().setTheoreticalWeight(-999);
        }

        double transportCost = rs.getDouble(idx++);
        if (!rs.wasNull()) {
          wol1.getWorkOrder().setTransportCosts(transportCost);
        } else {
          wol1.getWorkOrder().setTransportCosts(-999);
        }

        long gshID = rs.getLong(idx++);
        wol1.getGarmentSalesHistoryIDs().add(gshID);
        int gshQty = rs.getInt(idx++);
        if (prevWolID1 == wolID) {
          billedQty1 += gshQty;
        } else {
          billedQty1 = gshQty;
        }

        if (origin == 6) {
          wol1.setQuantityFilled(billedQty1);
        } else {
          wol1.setQuantityReturned(billedQty1);
        }

        wol1.setAllEmblems(null);

        prevWolID1 = wolID;
        if (!arWol.contains(wol1)) {
          arWol.add(wol1);
        }
      }
      // Results from both queries are in one list, partial-invoicing lines first, each group
      // ordered by line ID.
      if (!loadWOLE) {
        return arWol;
      }
      return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(invoiceBU, customer, arWol, routeID);
    } catch (Exception e) {
      // Any failure goes to the handler; if it does not throw, the method falls through and
      // returns null rather than a partial list.
      ExceptionHandlerServer.handle(e);
    } finally {
      // Also closes the second statement and result set. The first pair was closed explicitly
      // before it was replaced.
      DbUtils.close(rs, stmt);
    }

    return null;
  }

	/**
	 * Adds the emblems with not yet invoiced garment sales history of the given
	 * customer to the matching work order lines of the given list.
	 */
	public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(
			BusinessUnit invoiceBU, Customer customer, ArrayList arWorkOrderLines, long routeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"SELECT WOL.WORKORDERLINE_ID,\n" +
							"       WOLE.WORKORDERLINEEMBLEM_ID,\n" +
							"       WOLE.PRODUCT_ID,\n" +
							"       WOLE.SIZEDEFINITION_ID,\n" +
							"       WOLE.SALESPRICE, \n" +
							"       GSH.GARMENTSALESHISTORY_ID, \n" +
							"       GSH.QUANTITY \n" +
							"   FROM WORKORDERLINEEMBLEM WOLE,\n" +
							"       GARMENTSALESHISTORY GSH,\n" +
							"       WORKORDER           WO,\n" +
							"       PACKINGNOTELINE     PNL,\n" +
							"       PACKINGNOTE         PN,\n" +
							"       WORKORDERLINE       WOL\n" +
							" WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n" +
							"   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
							"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
							"   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
							"   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
							"   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
							"       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
							"   AND PN.STATUS_ID = ? \n" +
							"   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
							"   AND WO.DIRECTINVOICE = 'N'\n" +
							"   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND WO.CUSTOMER_LINK_ID = ? \n" +

							(invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? )\n" : "") +
							"   AND WO.STATUS_ID IN (?, ?, ?)\n" +
							"   AND WO.ALLOWPARTIALINVOICING = 'Y'\n" +
							(routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
							" ORDER BY 1, 2\n" +
							"   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 7);
			// Parameter order must match the '?' placeholders: two origin codes, packing note
			// status, customer, optionally three business unit IDs, three work order statuses,
			// then optionally the route. Adding or moving a conditional SQL fragment means moving
			// its binds the same way.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(index++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}

			stmt.setLong(index++, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("WO", "25", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			if (routeID != -1)
				stmt.setLong(index++, routeID);

			rs = stmt.executeQuery();
			// read results
			long prevWolID = -1;
			long prevWolEmbID = -1;
			WorkOrderLine wol = null;
			int billedQty = 0;
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				// A new WorkOrderLine is created only when the line ID changes, so the object is
				// reused for all emblems of the same line.
				if (wolID != prevWolID) {
					wol = new WorkOrderLine(wolID);
				}

				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
				long woleID = wole.getID();
				long id = rs.getLong(idx++);
				// wasNull distinguishes a NULL product from an ID of 0, and a NULL column leaves
				// the emblem without a product.
				if (!rs.wasNull())
					wole.setProduct(new Product(id));
				else wole.setProduct(null);

				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setSizeDefinition(new SizeDefinition(id));
				else wole.setSizeDefinition(null);

				wole.setSalesPrice(rs.getDouble(idx++));

				long gshID = rs.getLong(idx++);
				wole.getGarmentSalesHistoryIDs().add(gshID);
				int gshQty = rs.getInt(idx++);

				// Rows are ordered by line ID and then emblem ID, so consecutive rows of the same
				// emblem are summed into one issued quantity. For example, three history rows of
				// 2, 3 and 1 for one emblem give 6. The sum resets on a new emblem and relies on
				// the ORDER BY 1, 2.
				if (prevWolID == wolID && prevWolEmbID == woleID)
					billedQty += gshQty;
				else billedQty = gshQty;
				wole.setQtyIssued(billedQty);
				// Only lines already present in the given list are enriched, and rows for other
				// lines are dropped. contains and indexOf depend on WorkOrderLine equality,
				// because a fresh object built from the ID is compared with the list entries.
				if (arWorkOrderLines.contains(wol)) {
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
						List<WorkOrderLineEmblem> allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
						Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = it.next();
							// When the emblem is already attached, its earlier history IDs are
							// appended to the new emblem object, and that object then replaces it
							// in the list. The IDs gathered so far are kept together with the
							// latest summed quantity.
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
									wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
							}
						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
					} else ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
				}
				// The previous IDs are updated for every row, including rows whose line is not in
				// the list, so the quantity grouping stays correct across skipped rows.
				prevWolID = wolID;
				prevWolEmbID = woleID;
			}
			// emblems of work orders that do not allow partial invoicing
			rs.close();
			stmt.close();

			// The second query covers work orders that do not allow partial invoicing. It also
			// requires that the linked packing note has no status other than the bound status, and
			// it accepts only one work order status.
			sqlStatement =
					"SELECT WOL.WORKORDERLINE_ID,\n" +
							"       WOLE.WORKORDERLINEEMBLEM_ID,\n" +
							"       WOLE.PRODUCT_ID,\n" +
							"       WOLE.SIZEDEFINITION_ID,\n" +
							"       WOLE.SALESPRICE, \n" +
							"       GSH.GARMENTSALESHISTORY_ID, \n" +
							"       GSH.QUANTITY \n" +
							"   FROM GARMENTSALESHISTORY GSH,\n" +
							"       WORKORDER           WO,\n" +
							"       PACKINGNOTELINE     PNL,\n" +
							"       WORKORDERLINE       WOL,\n" +
							"       WORKORDERLINEEMBLEM WOLE\n" +
							" WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n" +
							"   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
							"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
							"   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
							"   AND NOT EXISTS\n" +
							" (SELECT PN.PACKINGNOTE_ID\n" +
							"          FROM PACKINGNOTE PN\n" +
							"         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
							"           AND PN.STATUS_ID <> ?)\n" +
							"   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
							"       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
							"   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
							"   AND WO.DIRECTINVOICE = 'N'\n" +
							"   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +
							"   AND WO.CUSTOMER_LINK_ID = ? \n" +
							(invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?)\n" : "") +
							"   AND WO.STATUS_ID = ? \n" +
							"   AND WO.ALLOWPARTIALINVOICING = 'N'\n" +
							(routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
							" ORDER BY 1, 2\n" +
							"   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int index1 = 1;
			// The bind order here differs from the first query: the packing note status comes
			// first because its placeholder sits in the NOT EXISTS subquery ahead of the origin
			// condition.
			stmt.setLong(index1++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			stmt.setInt(index1++, 6);
			stmt.setInt(index1++, 7);
			stmt.setLong(index1++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
			}
			stmt.setLong(index1++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			if (routeID != -1)
				stmt.setLong(index1++, routeID);

			rs = stmt.executeQuery();
			WorkOrderLine wol1 = null;
			long prevWolID1 = -1;
			long prevWolEmbID1 = -1;
			int billedQty1 = 0;
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				if (wolID != prevWolID1) {
					wol1 = new WorkOrderLine(wolID);
				}

				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
				long woleID = wole.getID();
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setProduct(new Product(id));
				else wole.setProduct(null);

				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setSizeDefinition(new SizeDefinition(id));
				else wole.setSizeDefinition(null);

				wole.setSalesPrice(rs.getDouble(idx++));
				long gshID = rs.getLong(idx++);
				wole.getGarmentSalesHistoryIDs().add(gshID);
				int gshQty = rs.getInt(idx++);

				// The same per-emblem summing as in the first loop, kept in separate counters so
				// that the first pass does not carry over into the second.
				if (prevWolID1 == wolID && prevWolEmbID1 == woleID)
					billedQty1 += gshQty;
				else billedQty1 = gshQty;
				wole.setQtyIssued(billedQty1);
				if (arWorkOrderLines.contains(wol1)) {
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().contains(wole)) {
						List<WorkOrderLineEmblem> allEmblems = new ArrayList<WorkOrderLineEmblem>();
						allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
						Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = it.next();
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
									wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().set(pos, wole);
							}
						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
					} else ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().add(wole);
				}
				prevWolID1 = wolID;
				prevWolEmbID1 = woleID;
			}
			// The given list is changed in place and also returned. On any exception the handler
			// is called and null is returned instead.
			return arWorkOrderLines;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Retrieves work order lines which are linked to the given delivery notes.
	 */
	public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, boolean loadWOLE, Date invoiceDate)
			throws ServerArchipelException {
		// The connection comes from the current transaction. Both queries lock the selected
		// GARMENTSALESHISTORY rows with FOR UPDATE, and the locks last until that transaction
		// ends.
		Connection con = Transaction.getConnection();

		ArrayList arWol = new ArrayList();
		// search for partial invoiced sales order
		createListWhenPartialInvoicingIsAllowed(invoiceBU, customer, arDeliveryNoteIDs, invoiceDate, con, arWol);
		// create a list with the work order lines with wole's PART OF DELIVERY NOTES THAT DO NOT BELONG TO A PARTIAL-INVOICED SALES ORDER
		createListWhenPartialInvoicingIsNotAllowed(invoiceBU, customer, arDeliveryNoteIDs, con, arWol, invoiceDate);
		// When emblems are wanted, the lines just collected are passed on to be enriched with
		// their not yet invoiced emblem history.
		if (loadWOLE)
			return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(invoiceBU, customer, arDeliveryNoteIDs, arWol, invoiceDate);
		else
			return arWol;
	}

	/**
	 * Collects lines of non-partial-invoicing work orders for the given delivery notes, appending
	 * to arWol, and locks their sales history rows. On an exception the handler is called and the
	 * list keeps whatever was added so far.
	 */
	private void createListWhenPartialInvoicingIsNotAllowed(BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, Connection con, ArrayList arWol, Date invoiceDate)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// set true if facilities services is supported
		boolean hasFacilityServices = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);
		// buildSqlIn appends an IN filter on the packing note IDs to the WHERE clause.
		String columnString = " AND PNL.PACKINGNOTE_ID IN (";
		String sqlIn = buildSqlIn(arDeliveryNoteIDs, columnString);

		try {
			String sqlStatement =
					"SELECT WOL.WORKORDERLINE_ID, \n" +
							"                     WOL.PRODUCT_LINK_ID, \n" +
							"                     WOL.SIZEDEFINITION_LINK_ID, \n" +
							"                     WOL.FINISHINGMETHOD_ID, \n" +
							"                     WOL.DISCOUNTPERCENTAGE, \n" +
							"                     WOL.SALESPRICE, \n" +
							"                     WO.WORKORDER_ID, \n" +
							"                     WO.COMPLETIONDATE, \n" +
							"                     WO.ORIGIN, \n" +
							"                     WO.DISTRIBUTIONPOINT_LINK_ID, \n" +
							"                     (SELECT DP.COSTCENTER_ID \n" +
							"                        FROM DISTRIBUTIONPOINT DP \n" +
							"                       WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID), \n" +
							"                     WO.WORKORDERNUMBER, \n" +
							"                     WO.BUSINESSUNIT_ID, \n" +
							"                     WO.DISCOUNTPERCENTAGE, \n" +
							"                     WO.DELIVERYTERM_ID,\n" +
							"                     WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, WO.SALESWEARERS," +
							"                      GSH.GARMENTSALESHISTORY_ID, \n" +
							"                     GSH.QUANTITY, \n" +
							"                     WO.DIRECTSALESHANDLINGCHARGEPERC, \n" +
							"                     WO.THEORETICALWEIGHT, WO.DIRECTINVOICE, PN1.ROUTECONTROL_ID, WOL.SALESWEARER_ID, SW.NAME " +
							"                FROM GARMENTSALESHISTORY GSH, \n" +
							"                     WORKORDER           WO, \n" +
							"                     PACKINGNOTELINE     PNL, \n" +
							"               \t\t\tPACKINGNOTE         PN1, \n" +
							"                     WORKORDERLINE       WOL \n" +
							"                left join SALESWEARER SW on SW.SALESWEARER_ID = WOL.SALESWEARER_ID" +
							"                WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" +
							"                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
							"                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n" +
							"           \t\t\tAND PN1.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
							"                 AND NOT EXISTS \n" +
							"               (SELECT PN.PACKINGNOTE_ID \n" +
							"                       FROM PACKINGNOTE PN \n" +
							"                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n" +
							(hasFacilityServices ? "                         AND (PN.STATUS_ID NOT IN (?, ?, ?) \n" : "                         AND (PN.STATUS_ID <> ? \n") +
							(invoiceDate != null ? " OR PN.DELIVERYDATE > ?) \n" : ")") +
							"\t\t\t\t ) \n" +
							"                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n" +
							"                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n" +
							"                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n" +
							"                 AND WO.CUSTOMER_LINK_ID = ? " +
							" \n" +
							(invoiceBU != null ? "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR \n" +
									"                     WO.INTERNALPROCESSINGBU_ID = ?) \n" : "") +
							(hasFacilityServices ? "                 AND WO.STATUS_ID IN (?, ?) \n" : "                 AND WO.STATUS_ID = ? " + " \n") +
							"                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" + sqlIn +
							"               ORDER BY 1, 16 \n" +
							"                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind order follows the SQL text: one or three packing note statuses inside NOT
			// EXISTS, the delivery date only when invoiceDate is set, the customer, three business
			// unit IDs when one is given, and then one or two work order statuses.
			if (hasFacilityServices) {
				stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
				stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
				stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			} else stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			if (invoiceDate != null)
				stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}
			if (hasFacilityServices) {
				stmt.setLong(index++, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
				// The last work order status is bound without incrementing the index because it is
				// the final placeholder. Any placeholder added after it would need index++ here.
				stmt.setLong(index, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			} else stmt.setLong(index, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			rs = stmt.executeQuery();
			// readWOLFromRS converts the rows into WorkOrderLines in arWol. The query sorts by
			// column 1 and then column 16, the work order discount, so rows of the same line
			// arrive together.
			readWOLFromRS(rs, invoiceBU, customer, arWol);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

    /*
     * Reads the work order lines of the customer that allow partial invoicing,
     * optionally restricted to the given packing note IDs.
     */
    private void createListWhenPartialInvoicingIsAllowed(BusinessUnit invoiceBU,
                                                         Customer customer,
                                                         ArrayList arDeliveryNoteIDs,
                                                         java.sql.Date invoiceDate,
                                                         Connection con,
                                                         ArrayList arWol) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasFacilityServices = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);

        String columnString = " AND PN.PACKINGNOTE_ID IN (";
        String sqlIn = buildSqlIn(arDeliveryNoteIDs, columnString);

        try {
            // The query takes only uninvoiced rows (invoice header NULL or 0) of work orders that
            // allow partial invoicing. FOR UPDATE locks the matching sales history rows for the
            // rest of the caller's transaction.
            String sqlStatement =
                "SELECT WOL.WORKORDERLINE_ID,\n" + "               WOL.PRODUCT_LINK_ID,\n" +
                "               WOL.SIZEDEFINITION_LINK_ID,\n" + "               WOL.FINISHINGMETHOD_ID,\n" +
                "               WOL.DISCOUNTPERCENTAGE,\n" + "               WOL.SALESPRICE,\n" +
                "               WO.WORKORDER_ID,\n" + "               WO.COMPLETIONDATE,\n" +
                "               WO.ORIGIN,\n" + "               WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
                "               (SELECT DP.COSTCENTER_ID\n" + "                  FROM DISTRIBUTIONPOINT DP\n" +
                "                 WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
                "               WO.WORKORDERNUMBER,\n" + "               WO.BUSINESSUNIT_ID,\n" +
                "               WO.DISCOUNTPERCENTAGE,\n" + "               WO.DELIVERYTERM_ID,\n" +
                "               WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, WO.SALESWEARERS, " +
                "               GSH.GARMENTSALESHISTORY_ID,\n" + "               GSH.QUANTITY, \n" +
                "               WO.DIRECTSALESHANDLINGCHARGEPERC, \n" + "               WO.THEORETICALWEIGHT, " +
                "WO.DIRECTINVOICE, " + "PN.ROUTECONTROL_ID, WOL.SALESWEARER_ID, SW.NAME " +
                "          FROM GARMENTSALESHISTORY GSH,\n" + "               WORKORDER           WO,\n" +
                "               PACKINGNOTELINE     PNL,\n" + "               PACKINGNOTE         PN,\n" +
                "               WORKORDERLINE       WOL\n" +
                "          left join SALESWEARER SW on SW.SALESWEARER_ID = WOL.SALESWEARER_ID \n" +
                "         WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + "           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                "           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +

                (hasFacilityServices ? "           AND PN.STATUS_ID in (?, ?, ?) \n" :
                 "           AND PN.STATUS_ID = ? \n") +
                (invoiceDate != null ? "           AND PN.DELIVERYDATE <= ? \n" : "") +

                "           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                "          AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" + "           AND WO.CUSTOMER_LINK_ID = ? \n" +
                (invoiceBU != null ?
                 "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n" +
                 "               WO.INTERNALPROCESSINGBU_ID = ?) \n" : "") +
                "           AND WO.ALLOWPARTIALINVOICING = 'Y'\n" + sqlIn + "         ORDER BY 1, 16\n" +
                "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);

            // Parameter order must follow the placeholders in the SQL text: the status IDs, then
            // the optional delivery date, then the customer, then the three optional business unit
            // IDs.
            int index = 1;
            // With the facility services module the statement has three status placeholders, and
            // without it only one. The bindings here must match the same flag used to build the
            // SQL.
            if (hasFacilityServices) {
                stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
                stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
                stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            } else
                stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            if (invoiceDate != null)
                stmt.setDate(index++, invoiceDate);
            // Called before the try block, so a null customer throws directly instead of going
            // through the exception handler.
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }

            rs = stmt.executeQuery();
            readWOLFromRS(rs, invoiceBU, customer, arWol);

        } catch (Exception e) {
            // All failures, including SQL errors, go to the server exception handler instead of
            // propagating as SQLException.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Always releases the result set and statement. The connection belongs to the caller
            // and stays open.
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * Builds an SQL IN clause from the given packing note IDs, or an empty
     * string if there are none.
     */

    private String buildSqlIn(ArrayList arDeliveryNoteIDs, String columnString) {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string for a null or empty list, which leaves the query unrestricted by
        // packing note. Each ID is cast to Long, so other element types throw ClassCastException.
        if (arDeliveryNoteIDs != null && !arDeliveryNoteIDs.isEmpty()) {
            ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] { columnString });

            // The separator is omitted after the last ID. For example, IDs 5 and 7 give " AND
            // PN.PACKINGNOTE_ID IN (5, 7) ".
            for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] { "" +
                                                                     (((Long)arDeliveryNoteIDs.get(i)).longValue() +
                                                                      (i == arDeliveryNoteIDs.size() -
                                                                       1 ? "" : ", ")) });
            }
            ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] { ") " });
        }
        return sb.toString();
    }

    private void readWOLFromRS(ResultSet rs, BusinessUnit invoiceBU, Customer customer,
                               ArrayList arWol) throws SQLException {
        int billedQty = 0;
        // Starts at -1 so the first row always opens a new line object, since a database ID is not
        // expected to be -1.
        long prevWolID = -1; // no previous line yet

        WorkOrderLine wol = null;
        while (rs.next()) {
            int idx = 1;
            long wolID = rs.getLong(idx++);
            // Rows arrive ordered by WORKORDERLINE_ID (ORDER BY 1), so all rows of one line are
            // adjacent. A line object is only created when the ID changes, and the following rows
            // of the same line overwrite its fields with the same work order data.
            if (wolID != prevWolID) {
                // new work order line
                wol = new WorkOrderLine(wolID);
            }

            wol.setProduct(new Product(rs.getLong(idx++)));
            wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
            wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            wol.setDiscount(rs.getDouble(idx++));
            wol.setSalesPrice(rs.getDouble(idx++));

            wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
            wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
            int origin = rs.getInt(idx++);
            wol.getWorkOrder().setOrigin(origin);
            wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
            wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
            wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
            wol.getWorkOrder().setCustomer(customer);
            wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
            wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
            wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
            wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
            // A NULL weight is stored as -999 rather than 0. It is overwritten below by the second
            // THEORETICALWEIGHT column, which has no NULL check.
            double weight = rs.getDouble(idx++);
            if (!rs.wasNull())
                wol.getWorkOrder().setTheoreticalWeight(weight);
            else
                wol.getWorkOrder().setTheoreticalWeight(-999);

            // A NULL transport cost is stored as -999 so it can be told apart from a real zero.
            double transportCost = rs.getDouble(idx++);
            if (!rs.wasNull())
                wol.getWorkOrder().setTransportCosts(transportCost);
            else
                wol.getWorkOrder().setTransportCosts(-999);

            wol.getWorkOrder().setSalesWearers("Y".equals(rs.getString(idx++)));

            // collect the garment sales history IDs and quantities of the same line
            long gshID = rs.getLong(idx++);
            // Every row adds its sales history ID, so a line collects one ID per packing note line
            // it was shipped on.
            wol.getGarmentSalesHistoryIDs().add(gshID);
            int gshQty = rs.getInt(idx++);
            // Sums the quantities of all sales history rows of the same line. For example, rows
            // with 3 and 2 for one line give 5, and the first row of the next line restarts the
            // sum at its own quantity.
            if (prevWolID == wolID)
                billedQty += gshQty;
            else
                billedQty = gshQty;

            wol.getWorkOrder().setDirectSalesHandlingChargePerc(rs.getDouble(idx++));
            // Reads the second THEORETICALWEIGHT column in the select list. Here NULL becomes 0.
            wol.getWorkOrder().setTheoreticalWeight(rs.getDouble(idx++));
            wol.getWorkOrder().setDirectInvoice("Y".equals(rs.getString(idx++)));
            long routecontrolID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                wol.getWorkOrder().setRouteControl(new RouteControl(routecontrolID));
            }

            // Origin 6 stores the summed quantity as filled, and every other origin stores it as
            // returned. The value is set on every row, so after the last row of a line it holds
            // the full sum.
            if (origin == 6)
                wol.setQuantityFilled(billedQty);
            else
                wol.setQuantityReturned(billedQty);

            long salesWearerId = rs.getLong(idx++);
            if (!rs.wasNull())
                wol.setSalesWearer(new SalesWearer(salesWearerId));
            // Reads the last column without advancing the index. The name is only set when a sales
            // wearer ID was present.
            String wearerName = rs.getString(idx);
            if (wol.getSalesWearer() != null)
                wol.getSalesWearer().setName(wearerName);

            wol.setAllEmblems(null);

            prevWolID = wolID;
            // Prevents adding the same line object again for its later rows. This relies on
            // WorkOrderLine equality, or on identity if equals is not overridden.
            if (!arWol.contains(wol)) {
                arWol.add(wol);
            }
        }
    }

    public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer,
                                                                       ArrayList arDeliveryNoteIDs, ArrayList arWorkOrderLines, Date invoiceDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Work orders that allow partial invoicing: emblems on delivered packing notes
            String columnString = " AND PN.PACKINGNOTE_ID IN (";
            // buildSqlIn adds the packing note filter as literal IDs rather than bound parameters,
            // so it does not move the placeholder positions bound below.
            String sqlIn = buildSqlIn(arDeliveryNoteIDs, columnString);
            // FOR UPDATE locks the selected sales history rows until the transaction ends, so the
            // rows being prepared for invoicing cannot be invoiced at the same time by another
            // transaction. The two NVL tests keep only history and packing note lines that are not
            // yet on an invoice.
            String sqlStatement = "SELECT WOL.WORKORDERLINE_ID, \n" + "               WOLE.WORKORDERLINEEMBLEM_ID, \n" + "               WOLE.PRODUCT_ID, \n" +
                    " \t\t\t\t\t\t\t(select P.CODE from PRODUCT P where P.PRODUCT_ID = WOLE.PRODUCT_ID), " +
                    "               WOLE.SIZEDEFINITION_ID, \n" + "               WOLE.SALESPRICE,  \n" + "               GSH.GARMENTSALESHISTORY_ID,  \n" + "               GSH.QUANTITY, \n" + "\t\t\t\t\t\t\t\tWOLE.EMBLEMTEMPLATELINE_ID \n" + "          FROM WORKORDERLINEEMBLEM WOLE, \n" + "               GARMENTSALESHISTORY GSH, \n" +
                    "               WORKORDER           WO, \n" + "               PACKINGNOTELINE     PNL, \n" + "               PACKINGNOTE         PN, \n" + "               WORKORDERLINE       WOL \n" + "         WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n" + "           AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" + "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n" + "           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n" + "           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n" + "           AND PN.STATUS_ID = ?  \n" + "           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n" + "           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n" + "           AND WO.CUSTOMER_LINK_ID = ?  \n" + (invoiceDate != null ? "           AND PN.DELIVERYDATE <= ? \n" : "") + (invoiceBU != null ? "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? ) \n" : "") + "           AND WO.ALLOWPARTIALINVOICING = 'Y' \n" + sqlIn + "         ORDER BY 1, 2 \n" + "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order must follow the placeholders in the SQL: packing note status, customer,
            // then the optional delivery date, then the business unit three times. The date and
            // business unit are bound only when the same null checks added their clauses.
            stmt.setLong(index++, this.appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceDate != null)
                stmt.setDate(index++, invoiceDate);
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            // Rows come back ordered by work order line then emblem, so all history rows of one
            // emblem are adjacent; the previous IDs let the loop add their quantities together
            // instead of restarting per row.
            long prevWolID = -1L;
            long prevWolEmbID = -1L;
            WorkOrderLine wol = null;
            int billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx);
                idx++;
                // A new WorkOrderLine is built only when the line ID changes, so consecutive rows
                // of the same line share one key object for the lookups in the caller's list.
                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                String prodCode = rs.getString(idx++);
                if (wole.getProduct() != null)
                    wole.getProduct().setCode(prodCode);
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                long embTempLineID = rs.getLong(idx);
                if (!rs.wasNull()) {
                    EmblemTemplateLine emblemTemplateLine = new EmblemTemplateLine(embTempLineID);
                    wole.setEmblemTemplateLine(emblemTemplateLine);
                    genericLoad(emblemTemplateLine);
                }
                // The running total only grows while both the line and the emblem repeat. For
                // example, three history rows of one emblem with quantities 4, 2 and 5 set the
                // issued quantity to 4, then 6, then 11; a new emblem resets it to its own first
                // quantity.
                if (prevWolID == wolID && prevWolEmbID == woleID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // Only lines the caller already placed in arWorkOrderLines are filled; rows for
                // any other line are read and then dropped. The lookups rely on WorkOrderLine and
                // WorkOrderLineEmblem equality, since fresh objects are compared with the listed
                // ones.
                if (arWorkOrderLines.contains(wol)) {
                    // When the emblem is already listed, its history IDs so far are copied onto
                    // the new emblem object, which then takes the old one's place, so the list
                    // ends up with one emblem carrying every history ID and the latest running
                    // quantity.
                    if (((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
                        List<WorkOrderLineEmblem> allEmblems = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                // set replaces an element without changing the list's size, so the
                                // iterator over the same list stays valid during the loop.
                                int pos = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
                    }
                }

                prevWolID = wolID;
                prevWolEmbID = woleID;
            }
            // The first cursor and statement are closed here because both variables are reused for
            // the second query; the finally block only closes the last pair.
            rs.close();
            stmt.close();
            // Work orders without partial invoicing: all packing notes of the line must be delivered
            String sqlIn1 = "";
            StringBuilder sb1 = new StringBuilder(sqlIn1);
            // With a null or empty list of delivery note IDs no filter is added, so every matching
            // packing note of the customer is included. The IDs must be Long, or the cast throws.
            if (arDeliveryNoteIDs != null && !arDeliveryNoteIDs.isEmpty()) {
                ABSStringUtils.concatenateStringsToStringBuilder(sb1, new String[] { " AND PNL.PACKINGNOTE_ID IN (" });
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++)
                    ABSStringUtils.concatenateStringsToStringBuilder(sb1, new String[] { ((Long)arDeliveryNoteIDs.get(i)).longValue() + ((i == arDeliveryNoteIDs.size() - 1) ? "" : ", ") });
                ABSStringUtils.concatenateStringsToStringBuilder(sb1, new String[] { ") " });
            }
            sqlIn1 = sb1.toString();
            // Unlike the first query, this one has no delivery date filter and no product code
            // column, so the column reading below skips the code.
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID, \n                     WOLE.WORKORDERLINEEMBLEM_ID, \n                     WOLE.PRODUCT_ID, \n                     WOLE.SIZEDEFINITION_ID, \n                     WOLE.SALESPRICE,  \n                     GSH.GARMENTSALESHISTORY_ID,  \n                     GSH.QUANTITY, \n\t\t\t\t\t\t\t\t      WOLE.EMBLEMTEMPLATELINE_ID \n                FROM GARMENTSALESHISTORY GSH, \n                     WORKORDER           WO, \n                     PACKINGNOTELINE     PNL, \n                     WORKORDERLINE       WOL, \n                     WORKORDERLINEEMBLEM WOLE \n               WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n                 AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n                 AND NOT EXISTS \n               (SELECT PN.PACKINGNOTE_ID \n                        FROM PACKINGNOTE PN \n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n                         AND PN.STATUS_ID <> ?)  \n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n                 AND WO.CUSTOMER_LINK_ID = ?  \n" + (
                    (invoiceBU != null) ? ("                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) \n") : "") + "                 AND WO.STATUS_ID = ?  \n" + "                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" + sqlIn1 + "               ORDER BY 1, 2 \n" + "                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            int index1 = 1;
            // The placeholder order here differs from the first query: packing note status,
            // customer, the optional business unit three times, then the work order status last.
            stmt.setLong(index1++, this.appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index1++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            stmt.setLong(index1++, this.appServerCache.getStatusID("WO", "30", getSession().getLocale()));
            rs = stmt.executeQuery();
            WorkOrderLine wol1 = null;
            long prevWolID1 = -1L;
            long prevWolEmbID1 = -1L;
            int billedQty1 = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx);
                idx++;
                if (wolID != prevWolID1)
                    wol1 = new WorkOrderLine(wolID);
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                long embTempLineID = rs.getLong(idx);
                if (!rs.wasNull()) {
                    EmblemTemplateLine emblemTemplateLine = new EmblemTemplateLine(embTempLineID);
                    wole.setEmblemTemplateLine(emblemTemplateLine);
                    genericLoad(emblemTemplateLine);
                }
                // This second pass merges into the same arWorkOrderLines as the first. Its running
                // total resets whenever the line or emblem changes and starts again at zero for
                // this query.
                if (prevWolID1 == wolID && prevWolEmbID1 == woleID) {
                    billedQty1 += gshQty;
                } else {
                    billedQty1 = gshQty;
                }
                wole.setQtyIssued(billedQty1);
                if (arWorkOrderLines.contains(wol1)) {
                    if (((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().contains(wole)) {
                        // arAllEmblemsTemp is never read.
                        ArrayList arAllEmblemsTemp = new ArrayList();
                        List<WorkOrderLineEmblem> allEmblems = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
                        Iterator<WorkOrderLineEmblem> it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                int pos = ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine)arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().add(wole);
                    }
                }
                prevWolID1 = wolID;
                prevWolEmbID1 = woleID;
            }
            // The returned list is the caller's own list, changed in place. When any exception is
            // handled, null is returned instead.
            return arWorkOrderLines;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean existsWorkOrderLineModification(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1 " + "from workorderlinemodification wom " + "  where wom.workorderline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();
            // The method only checks whether at least one modification row exists for the line;
            // the value of the row is ignored.
            if (!rs.next())
                return false;
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // After a handled exception this returns false, the same as when no modification
            // exists.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * This links a purchase request to each open work order line, and then to each emblem, that
     * holds reservations on the given stock reservation per grade, inserting the summed reserved
     * quantity. It returns how many link rows were inserted across both passes.
     */
    public int updateWOLPurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtSel = null;
        PreparedStatement stmtIns = null;
        ResultSet rs = null;
        int linesInserted = 0;
        try {
            long statusIDPOCompleted = this.appServerCache.getStatusID("PO", "40", getSession().getLocale());
            long statusIDPOCancelled = this.appServerCache.getStatusID("PO", "50", getSession().getLocale());
            long statusIDWONew = this.appServerCache.getStatusID("WO", "10", getSession().getLocale());
            long statusIDWOInProgress = this.appServerCache.getStatusID("WO", "20", getSession().getLocale());
            long statusIDWOInProgressPrio = this.appServerCache.getStatusID("WO", "25", getSession().getLocale());
            // A line qualifies only if it still has quantity left to fill, its work order has
            // deliverfrom 2 and is in one of the three open statuses, and it has either no linked
            // purchase order line, or one whose order is completed or cancelled, or one already
            // fully received. Rows are grouped per line, so each line gets one insert.
            String sqlStatement = "select wol.workorderline_id, sum(wolr.quantity) " +
                    "  from workorder wo, workorderline wol " +
                    "  left outer join purchaseorderline pol " +
                    "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
                    "       on pol.purchaseorderline_id in " +
                    "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
                    " workorderlinereservation wolr " +
                    " where wo.workorder_id = wol.workorder_id " +
                    "   and wol.workorderline_id = wolr.workorderline_id " +
                    "   and wolr.stockreservationpergrade_id = ? " +
                    "  and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
                    "   and wo.deliverfrom = 2 " +
                    "   and wo.status_id in (?, ?, ?) " +
                    "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
                    "       or po.status_id in (?, ?) " +
                    "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
                    "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
                    "   group by wol.workorderline_id";
            stmtSel = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);
            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);
            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLPR);
            while (rs.next()) {
                // Each insert draws a new key from the sequence and stamps the system user and the
                // current time. The value 0 is always written into the fifth column.
                stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, getSysUserID());
                stmtIns.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
                stmtIns.execute();
                linesInserted++;
            }
            // The first select and insert statements are closed here because both variables are
            // reused for the emblem pass.
            DbUtils.close(rs);
            if (stmtSel != null) {
                stmtSel.close();
            }
            if (stmtIns != null) {
                stmtIns.close();
            }

            // The emblem pass applies the same filters as the line pass, but sums the emblem
            // reservations and groups per emblem.
            sqlStatement = "select wole.workorderlineemblem_id, sum(woler.quantity) " +
                    "  from workorder wo, workorderline wol " +
                    "  left outer join purchaseorderline pol " +
                    "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
                    "       on pol.purchaseorderline_id in " +
                    "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
                    " workorderlineemblemreservation woler, workorderlineemblem wole " +
                    " where wo.workorder_id = wol.workorder_id " +
                    "   and wol.workorderline_id = wole.workorderline_id " +
                    "   and wole.workorderlineemblem_id = woler.workorderlineemblem_id " +
                    "   and woler.stockreservationpergrade_id = ? " +
                    "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
                    "   and wo.deliverfrom = 2 " +
                    "   and wo.status_id in (?, ?, ?) " +
                    "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
                    "       or po.status_id in (?, ?) " +
                    "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
                    "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
                    "   group by wole.workorderlineemblem_id";
            stmtSel = con.prepareStatement(sqlStatement);
            idx = 1;
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);
            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);
            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLEPR);
            while (rs.next()) {
                stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEEMBPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, getSysUserID());
                stmtIns.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
                stmtIns.execute();
                linesInserted++;
            }
        } catch (Exception e) {
            // An exception is handled without being rethrown, so the count returned may cover only
            // the inserts done before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtSel != null) {
                    stmtSel.close();
                }
                if (stmtIns != null) {
                    stmtIns.close();
                }
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return linesInserted;
    }
	public void updateWOLPurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// One timestamp is taken up front so both inserts record the same moment.
			Timestamp today = Timestamp.valueOf(LocalDateTime.now());
			// Every workorderlinepurchreq row of the request becomes one link to the purchase
			// order line, with the stock quantity copied from requestedstock. If the request has
			// no rows, nothing is inserted.
			String sqlStatement = "insert into workorderlinepurchordline(workorderlinepurchordline_id,"
					+ " workorderline_id,"
					+ " purchaseorderline_id,"
					+ " qtyorderedstock,"
					+ " qtyordereddirectissue,"
					+ " systemuser_id,"
					+ " timestamp) "
					+ "  (select seq_workorderlinepurchordline.nextval,"
					+ "           wolpr.workorderline_id,"
					+ "           ?,"
					+ "           wolpr.requestedstock,"
					+ "           0," // ordereddirectissue
					+ "           ?,"
					+ "           ?"
					+ "      from workorderlinepurchreq wolpr"
					+ "     where wolpr.purchaserequest_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, today);			
			stmt.setLong(4, purchaseRequestID);

			
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused; the finally block
			// closes only the second.
			DbUtils.close(stmt);

			sqlStatement = "insert into workorderlineemblempoline(workorderlineemblempoline_id,"
					+ " workorderlineemblem_id,"
					+ " purchaseorderline_id,"
					+ " qtyorderedstock,"
					+ " qtyordereddirectissue,"
					+ " systemuser_id,"
					+ " timestamp) "
					+ "  (select seq_workorderlineemblempoline.nextval,"
					+ "           wolepr.workorderlineemblem_id,"
					+ "           ?,"
					+ "           wolepr.requestedstock,"
					+ "           ?,"   //ordereddirectissue
					+ "           ?,"
					+ "           ?"
					+ "      from workorderlineembpurchreq wolepr"
					+ "     where wolepr.purchaserequest_id = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			// Direct-issue quantity is inserted as NULL for emblem lines, while the workorderline
			// insert above writes 0.
			stmt.setNull(2,Types.NUMERIC);				
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(4, today);			
			stmt.setLong(5, purchaseRequestID);						
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsUniqueWorkOrderLineForPR(long purchaseRequestID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select count(1)"
					+ " from workorderlinepurchreq wolpr, workorderline wol"
					+ " where wolpr.workorderline_id = wol.workorderline_id"
					+ " and wol.codeuniquely = 'Y'"
					+ " and wolpr.purchaserequest_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseRequestID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = rs.getInt(1);
				// Any count of 1 or more means at least one uniquely coded line is linked to the
				// request.
				if (i <= 0) {
					return false;
				}
				return true;				
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public int getDifferenceToPickForWorkOrderLine(long workOrderLineID, int stockType, long qgId, long srpgId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int toBePicked = 0;
		
		try {
			// The result is the view quantity minus what open pick list lines still hold: to pick
			// minus issued and both cancelled quantities. Pick lists with status codes 40 and 60
			// are not counted. For example, a quantity of 10 with 4 still open on pick lists gives
			// 6. The result can be negative if pick lists hold more than the view quantity.
			String sqlStatement = "select t.QUANTITY -"
					+ "        (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0)"
					+ "           from picklist pl, picklistline pll, picklistlineorigin plo"
					+ "          where pll.picklist_id = pl.picklist_id"
					+ "            and plo.picklistline_id = pll.picklistline_id"
					+ "            and plo.baselinetype = t.origin"
					+ "            and plo.baselinetable = ?" //Table workorderline
					+ "            and plo.baselinetable_link_id = t.workorderline_id"
					+ "            and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))"
					+ "            and pll.stocktype = t.STOCKTYPE"
					+ "            and pll.stockreservationpergrade_id = t.STOCKRESERVATIONPERGRADE_ID)"
					+ "   from v_createpicklist t"
					+ "  where t.workorderline_id = ?"
					+ "  and t.STOCKTYPE = ?"
					+ "  and t.QUALITYGRADE_ID = ?" 
					+ "  and t.STOCKRESERVATIONPERGRADE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "WORKORDERLINE");
			stmt.setString(index++, "PL");
			stmt.setString(index++, "40");
			stmt.setString(index++, "60");
			stmt.setLong(index++, workOrderLineID);
			stmt.setInt(index++, stockType);
			stmt.setLong(index++, qgId);
			stmt.setLong(index++, srpgId);
			rs = stmt.executeQuery();
			// If no view row matches, 0 is returned.
			if (rs.next()){
				toBePicked = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return toBePicked;
	}

	public ArrayList<Long> getWorkOrderLineIDs(SelectionCriteria sc) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = null;

		try {
			String sqlStatement = "SELECT WORKORDERLINE_ID\n" + 
					"  FROM WORKORDERLINE A\n" + 
					" WHERE 0 = 0 ";

			String sqlWhere = getSQLWhere(sc);
			// Bind variables are applied only when a WHERE fragment was added, keeping
			// placeholders and values in step. WHERE 0 = 0 lets the fragment be appended with AND.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			// The list is created only after the query has run, so a failure before this point
			// leaves the result null.
			result = new ArrayList<Long>();
			while (rs.next()) {
				result.add(rs.getLong(1));				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
						
		return result;
	}

	private void updateWorkOrderLineExecutedBy(long workOrderlineID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			//execution by modification if no modification then by size if zero then product execution by
			int execBy=1;
			//get execution by modification
			String sqlExec = "(select nvl(max(m.executedby), 1)" + 
					"    from workorderlinemodification wolm, modification m" + 
					"    where  wolm.workorderline_id =   " + workOrderlineID + 
					"   and m.modification_id = wolm.modification_id) " + 
					" union " + 
					"( " + 
					" select decode ( ps.executedby, 0 , greatest (sd.executedby, 1),  ps.executedby ) " + 
					" from workorderline wol, productsize ps, sizedefinition sd " + 
					" where wol.product_link_id=ps.product_id " + 
					" and ps.sizedefinition_id=wol.sizedefinition_link_id  " + 
					" and ps.sizedefinition_id=sd.sizedefinition_id " + 
					" and wol.workorderline_id =   " + workOrderlineID + " ) order by 1 desc ";
			// The union returns one row from the modifications and one from the size. Because
			// UNION removes duplicates and ORDER BY 1 DESC puts the larger value first, reading
			// the first row gives the higher of the two. For example, a modification maximum of 3
			// and a size value of 2 gives 3. A size executedby of 0 falls back to the size
			// definition's value, floored at 1. A missing or non-numeric result becomes 1.
			execBy = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlExec), 1);


			String sqlStatement = " update workorderline wolupd" + 
					"    set wolupd.executedby = ? " + 
					"  where wolupd.workorderline_id = ? " ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, execBy);
			stmt.setLong(2, workOrderlineID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	public boolean linkedToPurchReqOrPurchOrder(long woID, long wolID, boolean checkPRLink, boolean checkPOLink, boolean checkBoth) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			//first check whether the WOL has PO or PR links
			String sqlStatement = "select max(nvl(wol.purchaseorderline_id, 0)), "
					+ " max(nvl(wol.purchaserequest_id, 0)) "
					+ " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id "
					+ (woID >= 0 ? " and wo.workorder_id = ? " : "")
					+ (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			if (woID >= 0) {
				stmt.setLong(i++, woID);
			}

			if (wolID >= 0) {
				stmt.setLong(i++, wolID);				
			}
						
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Without checkBoth, either requested link type is enough. With checkBoth, this
				// first pass returns true only when both the PO and the PR columns are set;
				// otherwise the link tables are checked next.
				if (!checkBoth) {
					if ((checkPOLink && rs.getLong(1) != 0) || (checkPRLink && rs.getLong(2) != 0)) {
						return true;
					}
				} else {
					if (rs.getLong(1) != 0 && rs.getLong(2) != 0) {
						return true;
					}
				}
				
			}
			// These are closed by hand because rs and stmt are reassigned. The finally block only
			// closes the last pair.
			rs.close();
			stmt.close();
			
			//then check PO and PR values inside workorderlinepurchordline and workorderlinepurchreq
			sqlStatement = "select (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), "
					+ " (select count(1) from workorderlinepurchreq wolpr where wolpr.workorderline_id = wol.workorderline_id) "
					+ " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id "
					+ (woID >= 0 ? " and wo.workorder_id = ? " : "")
					+ (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			
			stmt = con.prepareStatement(sqlStatement);
			i = 1;

			if (woID >= 0) {
				stmt.setLong(i++, woID);
			}

			if (wolID >= 0) {
				stmt.setLong(i++, wolID);				
			}
						
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (!checkBoth) {
					if ((checkPOLink && rs.getLong(1) != 0) || (checkPRLink && rs.getLong(2) != 0)) {
						return true;
					}
				} else {
					// With checkBoth, the answer of this second pass is final and both link tables
					// must have rows.
					if (rs.getLong(1) == 0 || rs.getLong(2) == 0) {
						return false;
					}
					return true;
				}				
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public WorkOrderLine getWOLForCancelPO(long workOrderID, long productID, long sizeDefinitionID, boolean codeUniquely, long qualityGradeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		WorkOrderLine wol = null;
		try {
			// The line's reason code must equal the work order's reason code. Only the first
			// matching row is used; null means none matched.
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED "
					+ " FROM WORKORDERLINE WOL, WORKORDER WO "
					+ " WHERE "
					+ " WOL.WORKORDER_ID = ? "
					+ " AND WOL.PRODUCT_LINK_ID = ? "
					+ " AND WOL.SIZEDEFINITION_LINK_ID = ? "
					+ " AND WOL.REASONCODE_ID = WO.REASONCODE_ID "
					+" AND WOL.WORKORDER_ID=WO.WORKORDER_ID "
					+" AND WOL.CODEUNIQUELY =? "
					+" AND WOL.REQUESTEDGRADE_ID = ?\t";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setString(idx++,codeUniquely?"Y":"N");
			stmt.setLong(idx++, qualityGradeID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				wol = new WorkOrderLine();
				int index=1;
				wol.setID(rs.getLong(index++));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityFilled(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}
	
	public long getProcessingBusinessUnitForWOL(long workOrderLineID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The value is -1 when the line, customer or customer activity join finds no row. When a
		// row exists, the internal processing business unit wins over the process business unit if
		// set.
		long buID = -1;
		try {
			String sqlStatement = " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) "
					+ " FROM WORKORDERLINE WOL, WORKORDER WO, CUSTOMER C, PRODUCT P, " 
					+ "      PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA "
					+ " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "			
					+ " AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
					+ " AND C.CUSTOMER_ID = CA.CUSTOMER_ID "
					//joins product and activity based on customer sales business unit
					+ " AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID "
					+ " AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
					+ " AND PG.ACTIVITY_ID = A.ACTIVITY_ID "
					+ " AND A.ACTIVITY_ID = CA.ACTIVITY_ID "
					+ " AND WOL.WORKORDERLINE_ID = ? ";
							
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				buID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return buID;
	}

	public int calculateWOLPrewash(long woOrigin,Date wolExpectedDate, long customerID, long productID, long sizeDefinitionID
			,long finishingMethodID) throws ServerArchipelException {
	
		int wolPrewash = 0;
		int productPrewash = 0;
		// obtain the default preference permission for allowing the customer prewash 
		int prewashForGarments = systemSettingsAndModulesMgr.getIntSettingValue("PREWASHFORGARMENTS");
		boolean isPrewashForGarmentsDefault = systemSettingsAndModulesMgr.isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS"); 
		//check fot the customer id list per customer
		if (customerID > 0) {
			ProductListPerCustomer plpc = null;
			if(prewashForGarments != 0 || isPrewashForGarmentsDefault){
				try {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(wolExpectedDate, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
					
					//if found product list with customer
					if (plpc != null) {
						wolPrewash = plpc.getAllowPreWash();
					}
					// if notfound use the allowprewash field of table product if permitted 
					else {
						productPrewash = ABSNumberUtils.toInt(HelperService.getObjectByCode("PRODUCT",
								"ALLOWPREWASH", 1,
								new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
						return productPrewash;
					}
				}
				catch (ServerArchipelException e) {
					// A lookup failure is only logged, and the method falls through to return 0.
					ExceptionHandler.handleWithLogOnly(e, "");
				}	
			}
		}
		else {
			productPrewash = ABSNumberUtils.toInt(HelperService.getObjectByCode("PRODUCT",
							"ALLOWPREWASH", 1,
							new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
			return productPrewash;
		}
		return wolPrewash;
	}
	
	public long getBackOrderQtyForWOL(long wolID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long backOrderQty = 0;
		
		try {
			String sqlStatement = "SELECT SUM(bo.quantity) FROM backorderwol bo WHERE bo.workorderline_id = ?";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				// SUM over no rows is NULL, which getLong reads as 0.
				backOrderQty = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return backOrderQty;
	}

	public boolean isWOLLinkedToPurchaseRequisition(long workOrderLineID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean linked = false;
		
		try {
			String sqlStatement = " SELECT COUNT(1) \n" + 
					"  FROM BACKORDERWOL            BO, \n" + 
					"       BACKORDEREXECUTIONWOL   BOE, \n" + 
					"       BACKORDERREQUISITIONWOL BOR \n" + 
					" WHERE BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID \n" + 
					"   AND BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID \n" + 
					"   AND BO.WORKORDERLINE_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			
			rs = stmt.executeQuery();

			// The line counts as linked only when a back order has an execution that has a
			// requisition; a back order alone is not enough.
			if (rs.next() && rs.getInt(1) > 0) {
				linked = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return linked;
	}
	
	public WorkOrderLine createWOLReplenishmentForPurchaseRequisition(PurchaseRequisition pr, WorkOrder wo, int qtyAdjustment, long replenishmentFinMethodID) throws ServerArchipelException {
		WorkOrderLine wol = null;
		
		try {
			wol = new WorkOrderLine();
			wol.setProduct(pr.getProduct());
			wol.setSizeDefinition(pr.getSizeDefinition());
			wol.setRequestedGrade(pr.getRequestedGrade());
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
			// The adjustment becomes the ordered quantity as given; a zero or negative value is
			// not checked here.
			wol.setQuantityOrdered(qtyAdjustment);
			wol.setReasonCode(wo.getReasonCode());
			wol.setWorkOrder(wo);
			
			// The sequence is one above the highest on the work order. A work order with no
			// sequence yet gives MAX NULL, read as 0, so the first is 1. Two concurrent creates
			// can read the same maximum.
			int replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
					
			//create wo line (stock replenishment)
			wol.setID(create(wol));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}
	
	public WorkOrderLine createWOLForReplenishment(WorkOrderLine wol) throws ServerArchipelException {
		try {
			long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment();
			// This exception is caught by the catch below and passed to the handler. The line is
			// then returned without an id.
			if (reasonCodeID <= 0) {
				throw new Exception("Please define at least one reason code as stock replenishment reason.");
			}
			long replenishmentFinMethodID = pdFinishingMethod.getFinishingMethodIDForStockReplenishment();
			// Whatever grade the caller set is replaced by the high-priority grade, and the
			// finishing method and reason code are overridden too.
			QualityGrade gradeNew = pdQualityGrade.getQualityGradeForHighPriority(true, false);
			int replenishmentSeq = 0;
			
			replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
			wol.setRequestedGrade(gradeNew);
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
			wol.setReasonCode(new ReasonCode(reasonCodeID));
			
			//create wo line (stock replenishment)
			wol.setID(create(wol));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}
	
	public int getMaxReplenishmentSeq(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = " SELECT MAX(A.REPLENISHMENTSEQUENCENUMBER) "
				+ " FROM WORKORDERLINE A "
				+ " WHERE A.WORKORDER_ID = ? ";
		int replSeq = 0;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (rs.next()){
				replSeq = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return replSeq;
	}

   /**
    * Returns the highest POL sequence number of the work order lines matching
    * the given line, or 0 if there is none.
    * @param wol
    * @return
    * @throws ServerArchipelException
    */
   public int getMaxPolSeq(WorkOrderLine wol) throws ServerArchipelException {
      // MAX over no rows yields a single SQL NULL row, and getInt maps that to 0. So the next
      // sequence starts at 1 when no matching line exists yet.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int index = 1;
      String sqlStatement = " SELECT MAX(WOL.POLSEQUENCENUMBER)\r\n" + 
            "  FROM WORKORDERLINE WOL\r\n" + 
            " WHERE WOL.WORKORDER_ID = ?\r\n" + 
            "   AND WOL.PRODUCT_LINK_ID = ?\r\n" + 
            "   AND WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
            "   AND WOL.REQUESTEDGRADE_ID = ?\r\n" + 
            "   AND WOL.REASONCODE_ID = ?\r\n" + 
            "   AND WOL.CODEUNIQUELY = ? ";

      int replSeq = 0;

      try {
         stmt = con.prepareStatement(sqlStatement);

         // Every referenced object must be set on wol, including the reason code, or this throws
         // before the query runs. That exception is then passed to the handler, and replSeq stays
         // 0.
         stmt.setLong(index++, wol.getWorkOrder().getID());
         stmt.setLong(index++, wol.getProduct().getID());
         stmt.setLong(index++, wol.getSizeDefinition().getID());
         stmt.setLong(index++, wol.getRequestedGrade().getID());
         stmt.setLong(index++, wol.getReasonCode().getID());
         stmt.setString(index++, wol.isCodeUniquely() ? "Y" : "N");

         rs = stmt.executeQuery();
         if (rs.next()) {
            replSeq = rs.getInt(1);
         }

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);

      } finally {
         DbUtils.close(rs, stmt);
      }

      return replSeq;
   }

   /**
    * Loads the work order line for this work order, product and size that has not been used by any
    * back order requisition or back order purchase order. If several qualify, the one with the
    * highest replenishment sequence number is returned. Returns null when none qualify.
    */
   public WorkOrderLine loadWOLForReplenishment(long workOrderID, long productID, long sizeID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmtLoad = null;
      ResultSet rs = null;
      int i;
      WorkOrderLine workorderline = null;

      String sqlStatement = "SELECT A.WORKORDERLINE_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.REQUESTEDGRADE_ID, "
            + " A.QUANTITYORDERED, A.QUANTITYFILLED, A.QUANTITYCANCELLED, A.REPLENISHMENTSEQUENCENUMBER, "
            + " A.SYSTEMUSER_ID, A.TIMESTAMP "
            + " FROM WORKORDERLINE A "
            + " WHERE NOT EXISTS\n" +
            " (SELECT 1\n" +
            "          FROM BACKORDERREQUISITIONWOL BR,\n" +
            "               BACKORDEREXECUTIONWOL   BOE,\n" +
            "               BACKORDERWOL            BW\n" +
            "         WHERE BR.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n" +
            "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
            "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
            "   AND NOT EXISTS\n" +
            " (SELECT 1\n" +
            "          FROM BACKORDERPURCHASEORDERWOL BP,\n" +
            "               BACKORDEREXECUTIONWOL     BOE,\n" +
            "               BACKORDERWOL              BW\n" +
            "         WHERE BP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
            "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
            "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
            " AND A.PRODUCT_LINK_ID = ? "
            + " AND A.SIZEDEFINITION_LINK_ID = ? "
            + " AND A.WORKORDER_ID = ? "
            + "\tORDER BY A.REPLENISHMENTSEQUENCENUMBER DESC";

      try {
         stmtLoad = con.prepareStatement(sqlStatement);

         i = 1;
         stmtLoad.setLong(i++, productID);
         stmtLoad.setLong(i++, sizeID);
         stmtLoad.setLong(i++, workOrderID);

         rs = stmtLoad.executeQuery();

         // Only the first row is read. Because of the descending ORDER BY, this is the highest
         // REPLENISHMENTSEQUENCENUMBER.
         if (rs.next()) {
            int idx = 1;
            long workOrderLineID = rs.getLong(idx++);
            workorderline = new WorkOrderLine(workOrderLineID);

            workorderline.setProduct(new Product(rs.getLong(idx++)));
            workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
            workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));

            workorderline.setQuantityOrdered(rs.getInt(idx++));
            workorderline.setQuantityFilled(rs.getInt(idx++));
            workorderline.setQuantityCancelled(rs.getInt(idx++));

            workorderline.setReplenishmentSequenceNumber(rs.getInt(idx++));

            workorderline.setSystemUserID(rs.getLong(idx++));
            workorderline.setTimestamp(rs.getTimestamp(idx++));

         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(rs);
            if (stmtLoad != null) stmtLoad.close();
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }

      return workorderline;
   }

   /**
    * Adds the given quantity to the quantity ordered of the workOrderLine.
    *
    * @param workOrderLineID
    * @param quantity
    * @throws ServerArchipelException
    */
   public void updateQuantityOrdered(long workOrderLineID, int quantity) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;

      try {

         // Adds quantity to the current stored value in a single statement instead of overwriting
         // it, so a negative quantity reduces the amount ordered.
         String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED + ?, "
               + " WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? "
               + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

         stmt = con.prepareStatement(sqlStatement);
         stmt.setInt(1, quantity);
         // The audit timestamp comes from the application server clock, while the user ID comes
         // from the current session profile.
         stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
         stmt.setLong(3, getSession().getSysUserProfile().getID());
         stmt.setLong(4, workOrderLineID);
         stmt.execute();

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(stmt);
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }
   }

	/**
	 * Creates workOrder Line modifications for the given ID
	 *
	 * @param woID
	 * @param wolID
	 * @param modification1ID
	 * @param modification2ID
	 * @param modification3ID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean createWorkOrderLineModifications(long woID, long wolID, long modification1ID, long modification2ID, long modification3ID)
			throws ServerArchipelException {
		boolean result = true;

		try {
			// Modifications are collected in slot order 1, 2 and 3. An ID of zero or below leaves
			// that slot empty.
			ArrayList modifications = new ArrayList();
			if (modification1ID > 0) {
				Object modification = new WorkOrderLineModification(modification1ID);
				((WorkOrderLineModification) modification).setSequenceNumber((short) 1);
				modifications.add(modification);
			}
			if (modification2ID > 0) {
				Object modification = new WorkOrderLineModification(modification2ID);
				((WorkOrderLineModification) modification).setSequenceNumber((short) 2);
				// A later slot is skipped if contains() reports an equal modification is already
				// in the list. Whether a repeated ID counts as equal depends on
				// WorkOrderLineModification.equals. When it does, only the lowest slot for that ID
				// is kept.
				if (!modifications.contains(modification)) {
					modifications.add(modification);
				}
			}
			if (modification3ID > 0) {
				Object modification = new WorkOrderLineModification(modification3ID);
				((WorkOrderLineModification) modification).setSequenceNumber((short) 3);
				if (!modifications.contains(modification)) {
					modifications.add(modification);
				}
			}

			// Nothing is stored when all three IDs are zero or below. The method still returns
			// true in that case.
			if (!modifications.isEmpty()) {
				storeAllModifications(wolID, modifications);
			}

		} catch (Exception ex) {
			// Failures are reported through the return value after the handler has run, rather
			// than being propagated by this method.
			result = false;
			ExceptionHandlerServer.handle(ex, " ");
		}

		return result;
	}

/**
    * This method is used to create a work order line specifically for an
    * internal PO.
    *
    *
    * @param woID
    * @param prodID
    * @param sizeID
    * @param fmID
    * @param reqGradeID
    * @param reasonCodeID
    * @param uniqueItem
    * @param qrtOrdered
    * @return
    * @throws ServerArchipelException
    */
   public WorkOrderLine createWOLForInternalPO(long woID,
         long prodID, long sizeID, long fmID,
         long reqGradeID, long reasonCodeID, String uniqueItem,
         int qrtOrdered, String instructions, int prewash) throws ServerArchipelException {

      WorkOrderLine wol = new WorkOrderLine();
      wol.setWorkOrder(new WorkOrder(woID));
      wol.setProduct(new Product(prodID));
      wol.setSizeDefinition(new SizeDefinition(sizeID));
      wol.setFinishingMethod(new FinishingMethod(fmID));
      wol.setRequestedGrade(new QualityGrade(reqGradeID));
      // -1 means no reason code, and the field is left unset. Note that getMaxPolSeq then reads
      // getReasonCode() on this line.
      if (reasonCodeID != -1) {
         wol.setReasonCode(new ReasonCode(reasonCodeID));
      }

      wol.setCodeUniquely("Y".equals(uniqueItem));
      // Completion date starts at the maximum date. It is replaced when
      // updateQuantityFilledAndCompletionDate closes the line.
      wol.setCompletionDate(ABSDateUtils.getABSMaxDate());
      wol.setQuantityOrdered(qrtOrdered);
      wol.setInstructions(instructions);
      wol.setPrewash(prewash);
      
      // The new line gets the next POL sequence within its work order, product, size, grade,
      // reason code and unique flag group. Example: an existing maximum of 4 gives 5. This has to
      // run after all those fields are set, because getMaxPolSeq reads them from wol.
      int maxPolSeq = getMaxPolSeq(wol);
      wol.setPolSequenceNumber(maxPolSeq + 1);

      wol.setID(create(wol));

      return wol;
   }
   
/**
    * This method gets the workOrderLine with given workOrderID, finMethodID,
    * reasonCodeID and pol.
    *
    * @param workOrderID
    * @param finMethodID
    * @param reasonCodeID
    * @param pol
    * @return
    * @throws ServerArchipelException
    */
   public WorkOrderLine getWorkOrderLineForPOL(long workOrderID, long finMethodID, long reasonCodeID, PurchaseOrderLine pol)
         throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmtLoad = null;
      ResultSet rs = null;
      WorkOrderLine workorderline = null;

      StringBuffer sqlStatement = new StringBuffer("SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYORDERED "
            + "\n  FROM WORKORDERLINE WOL \n WHERE WOL.WORKORDER_ID = ? "
            + "\n   AND WOL.PRODUCT_LINK_ID = ? \n   AND WOL.SIZEDEFINITION_LINK_ID = ? "
            + "\n   AND WOL.FINISHINGMETHOD_ID = ? \n   AND WOL.REQUESTEDGRADE_ID = ? "
            + "\n   AND WOL.REASONCODE_ID = ? \n   AND WOL.CODEUNIQUELY = ? \n   "
            + "AND WOL.PREWASH = ? \n   AND WOL.RENTALQTYADJUSTMENT_ID IS NULL "
            + "\n   AND WOL.REPLENISHMENTSEQUENCENUMBER IS NULL \n");

      // With no modifications on the purchase order line, only work order lines that have no
      // modification rows at all match. Otherwise each non-null modification must exist at the
      // same slot (1, 2 or 3). Slots left null on the line are not checked, so a work order line
      // with extra modifications in those slots can still match.
      if (pol.getModification1() == null && pol.getModification2() == null
            && pol.getModification3() == null) {
         sqlStatement.append(" AND NOT EXISTS (SELECT 1 \n             FROM WORKORDERLINEMODIFICATION WOLM \n"
                   + "            WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) \n");
      } else {
         if (pol.getModification1() != null) {
            sqlStatement.append(" AND EXISTS (SELECT 1 \n           FROM WORKORDERLINEMODIFICATION WOLM \n"
                  + "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                  + "            AND WOLM.MODIFICATION_ID = ? \n            AND WOLM.SEQUENCENUMBER = 1) \n");
         }
         if (pol.getModification2() != null) {
            sqlStatement.append(" AND EXISTS (SELECT 1 \n           FROM WORKORDERLINEMODIFICATION WOLM \n"
                  + "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                  + "            AND WOLM.MODIFICATION_ID = ? \n            AND WOLM.SEQUENCENUMBER = 2) \n");
         }
         if (pol.getModification3() != null) {
            sqlStatement.append(" AND EXISTS (SELECT 1 \n           FROM WORKORDERLINEMODIFICATION WOLM \n"
                  + "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                  + "            AND WOLM.MODIFICATION_ID = ? \n            AND WOLM.SEQUENCENUMBER = 3) \n");
         }
      }

      try {
         stmtLoad = con.prepareStatement(sqlStatement.toString());

         int index = 1;
         stmtLoad.setLong(index++, workOrderID);
         stmtLoad.setLong(index++, pol.getProduct().getID());
         stmtLoad.setLong(index++, pol.getSizeDefinition().getID());
         stmtLoad.setLong(index++, finMethodID);
         stmtLoad.setLong(index++, pol.getQualityGrade().getID());
         stmtLoad.setLong(index++, reasonCodeID);
         // The flag is stored as "Y"/"N" text, matching how CODEUNIQUELY is written elsewhere in
         // this class.
         stmtLoad.setString(index++, pol.isUniqueitem() ? "Y" : "N");
         stmtLoad.setInt(index++, pol.getPrewashBySupplier());
         
         // The modification parameters are bound in the same order and under the same null checks
         // as the EXISTS clauses appended above. Any change to one must be mirrored in the other,
         // or the placeholders shift.
         if (pol.getModification1() != null) {
            stmtLoad.setLong(index++, pol.getModification1().getID());
         }
         if (pol.getModification2() != null) {
            stmtLoad.setLong(index++, pol.getModification2().getID());
         }
         if (pol.getModification3() != null) {
            stmtLoad.setLong(index++, pol.getModification3().getID());
         }

         rs = stmtLoad.executeQuery();

         // Only the first matching row is used, and there is no ORDER BY, so which line is picked
         // among several matches is up to the database. It returns null when nothing matches or
         // when the query fails after the error is handled.
         if (rs.next()) {
            int idx = 1;
            long workOrderLineID = rs.getLong(idx++);
            workorderline = new WorkOrderLine(workOrderLineID);

            // idx already points at column 2 after the post-increment on the ID, so this reads
            // QUANTITYORDERED.
            workorderline.setQuantityOrdered(rs.getInt(idx));
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmtLoad);
      }

      return workorderline;
   }

   /**
    * Adds the given quantity to the quantity filled and sets the completion
    * date once nothing remains open.
    *
    * @param workOrderLineID
    * @param quantity
    * @throws ServerArchipelException
    */
   public void updateQuantityFilledAndCompletionDate(long workOrderLineID, int quantity) throws ServerArchipelException {
      // Adds quantity to QUANTITYFILLED and stamps COMPLETIONDATE with the database SYSDATE once
      // ordered minus filled (including this quantity) minus cancelled reaches zero or below.
      // Example: ordered 10, filled 6, cancelled 1, quantity 3 gives 10 - 6 - 3 - 1 = 0, so the
      // line is completed. Otherwise the existing completion date is kept.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;

      try {

         String sqlStatement = "update workorderline wol\r\n" 
               + "   set wol.quantityfilled = wol.quantityfilled + ?,\r\n"
               + "       wol.completiondate = case\r\n"
               + "                              when wol.quantityordered - wol.quantityfilled - ? -\r\n"
               + "                                   wol.quantitycancelled <= 0 then\r\n"
               + "                               sysdate\r\n"
               + "                              else\r\n"
               + "                               wol.completiondate\r\n"
               + "                            end,\r\n"
               + "       wol.systemuser_id  = ?,\r\n"
               + "       wol.timestamp      = ? \r\n"
               + " where wol.workorderline_id = ? ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         stmt.setInt(index++, quantity);
         // The same quantity is bound twice: once for the increment and once for the CASE test.
         // The CASE reads the pre-update QUANTITYFILLED, so the new quantity has to be subtracted
         // again there. Both bindings must stay equal.
         stmt.setInt(index++, quantity);
         stmt.setLong(index++, getSession().getSysUserProfile().getID());
         stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
         stmt.setLong(index++, workOrderLineID);
         stmt.execute();

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(stmt);
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }
   }

   public void updateExpectedDateForAdvancedPurchasing(long workOrderLineID, Date expectedDeliveryDate) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;

      try {

         String sqlStatement = " UPDATE WORKORDERLINE WOL \n" + 
               "   SET WOL.EXPECTEDDATE = ?, WOL.TIMESTAMP = ?, WOL.SYSTEMUSER_ID = ? \n" + 
               " WHERE WOL.WORKORDERLINE_ID = ? ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         stmt.setDate(index++, expectedDeliveryDate);
         stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
         stmt.setLong(index++, getSession().getSysUserProfile().getID());
         stmt.setLong(index++, workOrderLineID);
         stmt.execute();

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(stmt);
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }
   }

	/* 
	 * Recover list of work order lines for a purchase order line for purchase order confirmation and
	 * purchase order returns
	 */
	public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing(long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		WorkOrderLine wol;
		
		// Only values 2 and 3 add the extra DELIVERFROM filter to the query; any other value
		// leaves that condition and its placeholder out entirely.
		boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO==2 ||  ssUpdateEddOnConfirmPO==3);
		
		try {

			// The customer is a LEFT JOIN, but WO.CUSTOMER_LINK_ID IS NOT NULL keeps only work
			// orders that carry a customer link. The wearer employment join may still yield NULLs,
			// which the row reader handles.
			String sqlStatement = 
				"SELECT WOL.WORKORDERLINE_ID,\n" + 
				"       WOL.PREWASH,\n" + 
				"       P.PRODUCT_ID,\n" + 
				"       P.TYPEOFMERCHANDISE,\n" + 
				"       WO.WORKORDER_ID,\n" + 
				"       C.CUSTOMER_ID,\n" + 
				"       WE.WEAREREMPLOYMENT_ID,\n" + 
				"       WE.WEARER_ID,\n" + 
				"       WE.DISTRIBUTIONPOINT_ID,\n" + 
				"       (SELECT DEP.DEPARTMENT_ID\n" + 
				"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" + 
				"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + 
				"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" + 
				"       S.STOCKROOM_ID,\n" + 
			    "       WO.BUSINESSUNIT_ID\n" + 
				"  FROM PURCHASEORDERLINEDETAIL   POLD,\n" + 
				"       BACKORDERPURCHASEORDERWOL BOPO,\n" + 
				"       BACKORDEREXECUTIONWOL     BOE,\n" + 
				"       BACKORDERWOL              BO,\n" + 
				"       WORKORDERLINE             WOL,\n" + 
				"       PRODUCT                   P,\n" + 
				"       WORKORDER                 WO\n" + 
				"  LEFT JOIN CUSTOMER C\n" + 
				"    ON WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				"  LEFT JOIN WEAREREMPLOYMENT WE\n" + 
				"    ON WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,\n" + 
				"       STOCKROOM S, STOCKROOMSSERVICINGBU SRBU\n" + 
				" WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n" + 
				"   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" + 
				"   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" + 
				"   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" + 
				"   AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + 
				"   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
				"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" + 
				"   AND WO.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID\n" + 
				"   AND WO.PROCESSINGSTOCKROOM_ID = SRBU.STOCKROOM_ID\n" + 
				"   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\n" + 
				"   AND WO.STATUS_ID <> ? "+
				"   AND WO.STATUS_ID <> ? "+
				"   AND WO.CUSTOMER_LINK_ID IS NOT NULL "+
				"   AND WO.ORIGIN <> ? "+ // customer service
				"   AND WO.ORIGIN <> ? "+ // intercompany
				"   AND WO.ORIGIN <> ? "+ // merchandise control
				(checkWoDeliverFrom?" AND WO.DELIVERFROM = ? ":"")+
				"   AND POLD.PURCHASEORDERLINE_ID = ? " ;

			// Placeholders are bound by position. The optional DELIVERFROM placeholder sits
			// between the origin filters and the purchase order line id, so the binds below must
			// follow that same order.
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "40", this.getSession().getLocale()));
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "30", this.getSession().getLocale()));
			stmt.setInt(idx++, 8); // customer service
			stmt.setInt(idx++, 9); // intercompany
			stmt.setInt(idx++, 12); // merchandise control
			
			// A value of 2 binds DELIVERFROM = 2 and a value of 3 binds DELIVERFROM = 1. The
			// purchase order line id then moves to the next index in both cases.
			if(checkWoDeliverFrom){
				if(ssUpdateEddOnConfirmPO == 2){
					stmt.setLong(idx++, 2l);
				}else if(ssUpdateEddOnConfirmPO==3){
					stmt.setLong(idx++, 1l);
				}
			}
			stmt.setLong(idx++, purchaseOrderLineID);


			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position in the same order as the SELECT list, so adding or
				// reordering columns there means changing these reads.
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setPrewash(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				
				long customerID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what decides whether a customer is
				// attached.
				if(!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				
				long wemID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					// Wearer, distribution point and department are read without a NULL check, so
					// a missing value becomes an object with id 0.
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					// Skips the wearer, distribution point and department columns so that the
					// stock room id is still read from the right position.
					idx += 3;
				}
				long stockRoomID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		}
		catch (SQLException e) {
			// Only SQLException is caught here. If the handler returns instead of throwing, the
			// rows collected so far, possibly none, are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService(long purchaseOrderLineID, long workorderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		WorkOrderLine wol;
		try {
			// Every table here is joined with an inner join, so only work orders that have a
			// customer, a wearer employment and a servicing stock room for their business unit
			// come back. Lines whose EXPECTEDDATE equals GETABSMAXDATE are excluded.
			String sqlStatement =
				" SELECT WOL.WORKORDERLINE_ID,\n" + 
				"       WO.WORKORDER_ID,\n" + 
				"       C.CUSTOMER_ID,\n" + 
				"       WE.WEAREREMPLOYMENT_ID,\n" + 
				"       WE.WEARER_ID,\n" + 
				"       WE.DISTRIBUTIONPOINT_ID,\n" + 
				"       (SELECT DEP.DEPARTMENT_ID\n" + 
				"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" + 
				"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + 
				"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" + 
				"       S.STOCKROOM_ID,\n" + 
				"       WO.BUSINESSUNIT_ID\n" + 
				"  FROM PURCHASEORDERLINE     POL,\n" + 
				"       WORKORDERLINE         WOL,\n" + 
				"       WORKORDER             WO,\n" + 
				"       CUSTOMER              C,\n" + 
				"       STOCKROOM             S,\n" + 
				"       STOCKROOMSSERVICINGBU SRBU,\n" + 
				"       WEAREREMPLOYMENT      WE\n" + 
				" WHERE POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" + 
				"   AND POL.PURCHASEORDERLINE_ID = ?\n" + 
				"   AND WO.WORKORDER_ID = ?\n" + 
				"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
				"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" + 
				"   AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				"   AND SRBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID\n" + 
				"   AND SRBU.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" + 
				"   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" + 
				"   AND WOL.EXPECTEDDATE <> GETABSMAXDATE\n" + 
				"   AND WO.STATUS_ID <> ?\n" + 
				"   AND WO.STATUS_ID <> ?\n" ;
						
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// The bind order is purchase order line, work order, then the two excluded statuses,
			// matching the placeholder order in the query.
			stmt.setLong(idx++, purchaseOrderLineID);
			stmt.setLong(idx++, workorderID);
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "40", this.getSession().getLocale()));
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "30", this.getSession().getLocale()));

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				long customerID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				// Kept in step with the first reader so both methods map columns the same way.
				long wemID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					idx += 3;
				}
				long stockRoomID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}
	
	

	/* 
	 * Update the internal shipping date and expected delivery date for a work order line
	 */
	public void updateInternalShippingDateAndExpectedDeliveryDate(long workOrderLineID, Date isd, Date edd) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = " UPDATE WORKORDERLINE    " +
					" SET INTERNALSHIPPINGDATE = ?, " + 
					"\t\t\t\t EXPECTEDDATE = ?, " + 
					"        TIMESTAMP = ?, " + 
					"        SYSTEMUSER_ID = ? " + 
					" WHERE WORKORDERLINE_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, isd);
            stmt.setDate(2, edd);
            // The timestamp comes from the application server clock, not the database clock.
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, this.getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);            
            stmt.execute();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Errors while closing the statement also go to the exception handler.
			try {
				DbUtils.close(stmt);
			}
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }         
		}
		
	}

	/*
	 * Update the cancelled quantity for a work order line
	 */
	public void updateCancelledQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		try {
			// The quantity is added to the stored cancelled quantity rather than replacing it. For
			// example, 2 already cancelled plus a quantity of 3 stores 5, and a negative quantity
			// lowers the total.
			String sqlStatement = 
				"UPDATE WORKORDERLINE \n" + 
				"   SET WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYCANCELLED + ?, \n" + 
				"       WORKORDERLINE.TIMESTAMP      = ?, \n" + 
				"       WORKORDERLINE.SYSTEMUSER_ID  = ? \n" + 
				" WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(index++, quantity);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(index++, workOrderLineID);

			stmt.execute();
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Only the statement is closed here; the connection comes from Transaction and is left
			// open.
			DbUtils.close(stmt);
		}		
	}

	/*
	 * Get the ordered quantity for a work order line
	 */
	public int getOrderedQuantity(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int orderedQty = 0;
		try {
			// Returns ordered minus cancelled. For example, 12 ordered with 4 cancelled gives 8.
			String sqlStatement = " select WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED \n" +
                                  "  from WORKORDERLINE WOL \n" + 
                                  " where WOL.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderLineID);

			rs = stmt.executeQuery();
			// If no line matches the id, the result stays 0. A NULL result is also read as 0 by
			// getInt.
			if (rs.next()) {
				orderedQty = rs.getInt(1);
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return orderedQty;
	}

	/*
	 *  Recover a list of work order lines for replenishement for a purchase order header when ordering
	 *  at the stockroom level (AdvancedInventoryOptions.LOCATION=STOCKROOM)
	 */
	public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom(long pohID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		WorkOrderLine wol;
		try {
			// Only merchandise control work orders are returned, and only those processed in the
			// same stock room as the purchase order header.
			String sqlStatement = "select WOL.WORKORDERLINE_ID \n" + 
					"  from PURCHASEORDERHEADER       POH, \n" + 
					"       PURCHASEORDERLINE         POL, \n" + 
					"       PURCHASEORDERLINEDETAIL   POLD, \n" + 
					"       BACKORDERPURCHASEORDERWOL BOPO, \n" + 
					"       BACKORDEREXECUTIONWOL     BOE, \n" + 
					"       BACKORDERWOL              BO, \n" + 
					"       WORKORDERLINE             WOL, \n" + 
					"       WORKORDER                 WO \n" + 
					" where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n" + 
					"   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID \n" + 
					"   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID \n" + 
					"   and BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID \n" + 
					"   and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID \n" + 
					"   and BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" + 
					"   and WOL.WORKORDER_ID = WO.WORKORDER_ID \n" + 
					"   and WO.PROCESSINGSTOCKROOM_ID = POH.STOCKROOM_ID \n" + 
					"   and WO.ORIGIN = ? \n" + 
					"   and POH.PURCHASEORDERHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 12); // merchandise control
			stmt.setLong(index++, pohID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				wol = new WorkOrderLine(rs.getLong(index++));
				// loadInfo runs once for each row, so each returned line is fully loaded while the
				// result set is still open.
				loadInfo(wol);
				woLines.add(wol);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	/*
	 * Get the work order line for a work order, product and size for stockroom shipping.
	 * If there are more than one line for the work order, product and size then the returned work
	 * order line depends on the currently scanned items for the workstation. Increment to the next
	 * work order line if the required number of items are already scanned.
	 */
	public WorkOrderLine getWorkOrderLineForStockroomShippingScan(long workOrderID, long productID, long sizeDefinitionID, long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A line qualifies while its ordered plus cancelled quantity is greater than the
			// number of scans already recorded for it on this workstation. For example, 5 ordered,
			// 0 cancelled and 5 scans means the line is full, so the next line is used.
			String sqlStatement =
				"select WOL.WORKORDERLINE_ID\r\n" + 
				"  from WORKORDERLINE WOL\r\n" + 
				" where WOL.WORKORDER_ID = ?\r\n" + 
				"   and WOL.PRODUCT_LINK_ID = ?\r\n" + 
				"   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
				"   and (WOL.QUANTITYORDERED + WOL.QUANTITYCANCELLED >\r\n" + 
				"       (select count(*)\r\n" + 
				"           from STOCKROOMSHIPPINGSCAN SSS\r\n" + 
				"          where SSS.WORKSTATION_ID = ?\r\n" + 
				"            and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID))\r\n" + 
				" order by WOL.WORKORDERLINE_ID";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, workstationID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return new WorkOrderLine(rs.getLong(1));
			}
			else {
				// Returns null when every matching line already has enough scans or no line
				// matches at all.
				return null;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of throwing.
		return null;
	}

	/*
	 *  Update the expected delivery date of a work order line
	 */
	public void updateExpectedDate(long workOrderLineID, Date defaultDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Only EXPECTEDDATE is written here; TIMESTAMP and SYSTEMUSER_ID keep their previous
			// values.
			String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.EXPECTEDDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1,defaultDeliveryDate);
            stmt.setLong(2, workOrderLineID);
                        
            stmt.execute();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }         
		}
	}

	/* 
	 * Update the expected delivery date for all of the work order lines for a work order
	 */
	public void updateExpectedDateForAll(long workOrderID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			// Every line of the work order is updated whatever its status or quantities, and each
			// one is stamped with the current user and time.
			String sqlStatement = "update WORKORDERLINE WOL\r\n" + 
									"   set WOL.EXPECTEDDATE = ?, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ?\r\n" + 
									" where WOL.WORKORDER_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, this.getSysUserID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			// This is the last placeholder, so the index is not incremented after it.
			stmt.setLong(i, workOrderID);
			stmt.execute();
			

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/*
	 * Update the internal shipping date of a work order line
	 */
	public void updateInternalShippingDate(long workOrderLineID, Date defaultDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only INTERNALSHIPPINGDATE is written here; the date passed in under the delivery
			// date parameter name goes to that column.
			String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.INTERNALSHIPPINGDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, defaultDeliveryDate);
			stmt.setLong(2, workOrderLineID);

			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Builds the approval list for work order lines, one DTO per line, and returns null when an
	 * SQLException occurs. The placeholders are bound purely by position, so every "?" added to
	 * the SQL text has to be matched by a bind at the same point in the sequence below.
	 */
	public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOWorkOrderLineApproval> result = new ArrayList<DTOWorkOrderLineApproval>();
		Language language = this.getSession().getCurrentLanguage();
		long languageID = language.getID();

		String sqlStatement = "";
		try {
			long woStatusWaitingForApproval = this.appServerCache.getStatusID("WO", "05", this.getSession().getLocale());
			// The special conditions are removed from the criteria so that getSQLWhere does not
			// render them a second time. A missing condition leaves the id at 0, which turns its
			// filter off.
			SelectionCriteria.ConditionObject co = conditions.getAndRemoveCondition("shipToCustomer");
			long shipToCustomerID = 0L;
			if (co != null) {
				shipToCustomerID = (Long) co.getValue();
			}

			co = conditions.getAndRemoveCondition("activity");
			long activityID = 0L;
			if (co != null) {
				activityID = (Long) co.getValue();
			}

			co = conditions.getAndRemoveCondition("modifications");
			boolean withModifications = false;

			// Without a "modifications" condition no filter is applied at all. True keeps only
			// lines that have modifications, and false keeps only lines that have none.
			boolean filterOnModifications = false;
			if (co != null) {
				filterOnModifications = true;
				withModifications = (Boolean) co.getValue();
			}

			sqlStatement = "select WOL.WORKORDERLINE_ID, \n"
					+ "       POH.PURCHASEORDERHEADER_ID, \n"
					+ "       POH.PURCHASEORDERNUMBER, \n"
					+ "       WO.WORKORDER_ID, \n"
					+ "       WO.WORKORDERNUMBER, \n"
					+ "       (select RC.CODE \n"
					+ "          from REASONCODE RC \n"
					+ "         where RC.REASONCODE_ID = WO.REASONCODE_ID), \n"
					+ this.getCFsDescriptionSubSelect("WO.REASONCODE_ID", "REASONCODE") + ", "
					+ "       WO.REQUESTDATE, \n"
					+ "       WO.NEEDEDDATE, \n"
					+ "       WO.ENTRYDATE, \n"
					+ "       WO.EXPECTEDCOMPLETEDATE, \n"
					+ "       WO.INTERNALSHIPPINGDATE, \n"
					+ "       (select S.CODE \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_CODE, \n"
					+ "       (select S.NAME \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_NAME, \n"
					+ "       POH.SHIPTO, \n"
					+ "       (select S.CODE \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_CODE, \n"
					+ "       (select S.NAME \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_NAME, \n"
					+ "       DP.CODE, \n"
					+ "       DP.DESCRIPTION, \n"
					+ "       (select C.CUSTOMERNUMBER \n"
					+ "          from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NUMBER, \n"
					+ "       (select C.NAME \n"
					+ "          from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NAME, \n"
					+ "       P.PRODUCT_ID, \n"
					+ "       P.CODE, \n"
					+ this.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", "
					+ "       P.TYPEOFMERCHANDISE, \n"
					+ "       SD.SIZEDEFINITION_ID, \n"
					+ "       SD.CODE, \n"
					+ this.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID","SIZEDEFINITION") + ", "
					+ "       QG.QUALITYGRADE_ID, \n"
					+ "       QG.CODE, \n"
					+ this.getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID","QUALITYGRADE") + ", "
					+ "       WOL.CODEUNIQUELY, \n"
					+ "       WOL.PREWASH, \n"
					+ "       WOL.QUANTITYORDERED, \n"
					+ "       WOL.QUANTITYCANCELLED, \n";

			// The available quantity is the stock in the processing stockroom minus its
			// reservations, counted once for stock that has no customer and once for stock owned
			// by the work order's customer. For example, 12 in stock with 3, 2 and 0 reserved
			// gives 7. Each part becomes 0 through NVL when there is no matching row, and the
			// customer part applies only when CUSTOMER_LINK_ID is above 0.
			if (loadAvailableQty) {
				sqlStatement = sqlStatement + "     nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n"
						+ "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n"
						+ "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n"
						+ "                              SQ.QTYNONUNIQUE) \n"
						+ "                     from STOCKROOMLOCATION SRL, \n"
						+ "                          LOCATIONTYPE      LT, \n"
						+ "                          STOCKQUANTITY     SQ \n"
						+ "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n"
						+ "                          SRG.STOCKRESERVATIONPERGRADE_ID \n"
						+ "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n"
						+ "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n"
						+ "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n"
						+ "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n"
						+ "                   0) \n"
						+ "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n"
						+ "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n"
						+ "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n"
						+ "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n"
						+ "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n"
						+ "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n"
						+ "           and NVL(SDI.CUSTOMER_ID, 0) = 0) , 0) +"
						+ "       nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n"
						+ "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n"
						+ "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n"
						+ "                              SQ.QTYNONUNIQUE) \n"
						+ "                     from STOCKROOMLOCATION SRL, \n"
						+ "                          LOCATIONTYPE      LT, \n"
						+ "                          STOCKQUANTITY     SQ \n"
						+ "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n"
						+ "                          SRG.STOCKRESERVATIONPERGRADE_ID \n"
						+ "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n"
						+ "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n"
						+ "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n"
						+ "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n"
						+ "                   0) \n"
						+ "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n"
						+ "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n"
						+ "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n"
						+ "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n"
						+ "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n"
						+ "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n"
						+ "           and NVL(WO.CUSTOMER_LINK_ID, 0) > 0 and NVL(SDI.CUSTOMER_ID, 0) = NVL(WO.CUSTOMER_LINK_ID, 0)) , 0) "
						+ "  qty_available_on_stock, \n";
			}

			sqlStatement = sqlStatement + "       POHOP.SEQUENCENUMBER, \n"
					+ "       POHOP.PRIORITYCODE, \n"
					+ this.getCFsDescriptionSubSelect("POHOP.ORDERPRIORITY_ID","ORDERPRIORITY") + ", "
					+ "       POHOP.PRIORITYCOLOR, \n"
					+ "       POHOP.PURCHASECATEGORY, \n"
					+ "       WOOP.SEQUENCENUMBER, \n"
					+ "       WOOP.PRIORITYCODE, \n"
					+ this.getCFsDescriptionSubSelect("WOOP.ORDERPRIORITY_ID","ORDERPRIORITY") + ", "
					+ "       WOOP.PRIORITYCOLOR, \n"
					+ "       (select SGC.CODE \n"
					+ "          from SIZEGROUPINGCODE SGC \n"
					+ "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n"
					+ "       (select SGC.DESCRIPTION \n"
					+ "          from SIZEGROUPINGCODE SGC \n"
					+ "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n"
					+ "       WOL.TIMESTAMP, \n"
					+ "       WOL.SYSTEMUSER_ID, \n"
					+ "       WO.CUSTOMER_LINK_ID, \n"
					+ "        QG.PRIORITY, \n"
					+ "        WO.CUSTOMEROWNED, \n"
					+ "       WOL.FINISHINGMETHOD_ID, \n"
					+ "       WO.ORIGIN, \n"
					+ "       WO.WEAREREMPLOYMENT_LINK_ID, \n"
					+ "       (select C.COMMONCUSTOMER_ID \n"
					+ "         from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID), \n"
					+ "        (select C.OTHERCUSTOMER_ID \n"
					+ "         from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID) \n"
					+ "  from WORKORDER           WO, \n"
					+ "       WORKORDERLINE       WOL, \n"
					+ "       PRODUCT             P ";

			// The ANSI left join has to come straight after PRODUCT in the comma list, because its
			// ON clause refers to P. It is added only when filtering on activity, so PG exists
			// only in that case.
			if (activityID > 0L) {
				sqlStatement = sqlStatement + "  left join PRODUCTGROUP PG \n"
						+ "    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID ";
			}

			sqlStatement = sqlStatement + ", \n"
					+ "       SIZEDEFINITION      SD, \n"
					+ "       QUALITYGRADE        QG, \n"
					+ "       IPOLINESDOLINE      IPSD, \n"
					+ "       PURCHASEORDERLINE   POL, \n"
					+ "       PURCHASEORDERHEADER POH left join DELIVERYPOINT DP \n"
					+ "    on POH.DELIVERYPOINT_LINK_ID = DP.DELIVERYPOINT_ID, \n"
					+ "       ORDERPRIORITY       POHOP, \n"
					+ "       ORDERPRIORITY       WOOP \n"
					+ " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
					+ "   and P.PRODUCT_ID = WOL.PRODUCT_LINK_ID \n"
					+ "   and SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID \n"
					+ "   and QG.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID \n"
					+ "   and WOL.WORKORDERLINE_ID = IPSD.WORKORDERLINE_ID \n"
					+ "   and IPSD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID \n"
					+ "   and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID \n"
					+ "   and POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID \n"
					+ "   and WO.ORDERPRIORITY_ID = WOOP.ORDERPRIORITY_ID \n"
					+ "   and WOL.QUANTITYORDERED > WOL.QUANTITYCANCELLED \n"
					+ "   and WO.ORIGIN = ? \n"
					+ "   and WO.STATUS_ID = ? \n"
					+ "   and WOL.APPROVALSTATUS = ? \n";

			// The generic where clause is built here but appended last. This way its bind
			// variables, set by doBindVariables, follow all of the fixed and optional binds.
			String sqlWhere = this.getSQLWhere(conditions);

			if (shipToCustomerID > 0L) {
				sqlStatement = sqlStatement + " AND DP.CUSTOMER_ID = ? \n";
			}

			if (activityID > 0L) {
				sqlStatement = sqlStatement + " AND PG.ACTIVITY_ID = ? \n";
			}

			if (filterOnModifications) {
				sqlStatement = sqlStatement + "  and " + (withModifications ? "" : " not ")
						+ "exists \n       (select 1 \n          from WORKORDERLINEMODIFICATION WOLM \n         where WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID)";
			}

			if (sqlWhere != null) {
				sqlStatement = sqlStatement + " AND " + sqlWhere;
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind order mirrors the "?" placeholders in the SQL text. Each
			// getCFsDescriptionSubSelect call takes one language bind, and the two ship-to
			// stockroom columns come before the two ship-to customer columns. Moving a column in
			// the SELECT without moving its bind here shifts every later value.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			// Both stockroom sub-selects return a value only when POH.SHIPTO is 1, and both
			// customer sub-selects only when it is 2. In all other cases those columns are null.
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 1L);

			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 2L);

			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);

			// These four values belong only to the two available-quantity sub-selects. They must
			// be left out when that block is not part of the SQL, or every later bind will land
			// one placeholder too late.
			if (loadAvailableQty == true) {
				stmt.setLong(index++, 11L);
				stmt.setLong(index++, 8L);
				stmt.setLong(index++, 11L);
				stmt.setLong(index++, 8L);
			}

			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);

			stmt.setInt(index++, 8);
			stmt.setLong(index++, woStatusWaitingForApproval);
			stmt.setInt(index++, 0);

			if (shipToCustomerID > 0L) {
				stmt.setLong(index++, shipToCustomerID);
			}

			if (activityID > 0L) {
				stmt.setLong(index++, activityID);
			}

			if (sqlWhere != null) {
				this.doBindVariables(index, stmt, conditions);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOWorkOrderLineApproval dto = new DTOWorkOrderLineApproval(rs.getLong(index++));
				dto.setPurchaseOrderID(rs.getLong(index++));
				dto.setPurchaseOrderNumber(rs.getLong(index++));
				dto.setWorkOrderID(rs.getLong(index++));
				dto.setWorkOrderNumber(rs.getLong(index++));
				dto.setReasonCode(rs.getString(index++));
				dto.setReasonCodeDescription(rs.getString(index++));
				dto.setWoRequestDate(rs.getDate(index++));
				dto.setWoNeededDate(rs.getDate(index++));
				dto.setWoEntryDate(rs.getDate(index++));
				dto.setWoExpectedCompleteDate(rs.getDate(index++));
				dto.setWoInternalShippingDate(rs.getDate(index++));
				dto.setOrderingStockroomCode(rs.getString(index++));
				dto.setOrderingStockroomName(rs.getString(index++));
				dto.setPohShipTo(rs.getInt(index++));
				// The ship-to columns are always present in the result set. The ones that do not
				// apply to this ship-to value are skipped by advancing the index, so the position
				// of later columns stays fixed.
				if (dto.getPohShipTo() == 1) {
					dto.setPohShipToStockroomCode(rs.getString(index++));
					dto.setPohShipToStockroomName(rs.getString(index++));
				} else {
					index += 2;
				}

				// The delivery point code and description are joined for every row but read only
				// when ship-to is 2.
				if (dto.getPohShipTo() == 2) {
					dto.setPohDeliveryPointCode(rs.getString(index++));
					dto.setPohDeliveryPointDescription(rs.getString(index++));
					dto.setPohShipToCustomerNumber(rs.getLong(index++));
					dto.setPohShipToCustomerName(rs.getString(index++));
				} else {
					index += 4;
				}

				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setTypeOfMerchandise(rs.getInt(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setQualityGradeID(rs.getLong(index++));
				dto.setQualityGradeCode(rs.getString(index++));
				dto.setQualityGradeDescription(rs.getString(index++));
				// The modifications are fetched with a separate query for each row while this
				// result set is still open. Reading of the remaining columns then continues from
				// the same index. Only sequence numbers 1 to 3 are mapped, and a missing
				// description in the current language becomes "".
				ArrayList<WorkOrderLineModification> modifications = this.loadAllModifications(dto.getWolID());
				if (modifications != null && !modifications.isEmpty()) {
					for (WorkOrderLineModification wolModif : modifications) {
						switch (wolModif.getSequenceNumber()) {
						case 1:
							dto.setModification1Code(wolModif.getCode());
							dto.setModification1Description(wolModif.getDescription(language) != null ? wolModif.getDescription(language).getDescription() : "");
							break;
						case 2:
							dto.setModification2Code(wolModif.getCode());
							dto.setModification2Description(wolModif.getDescription(language) != null ? wolModif.getDescription(language).getDescription() : "");
							break;
						case 3:
							dto.setModification3Code(wolModif.getCode());
							dto.setModification3Description(wolModif.getDescription(language) != null ? wolModif.getDescription(language).getDescription() : "");
						}
					}
				}

				// The code-uniquely flag is true only for the exact value "Y". Prewash is true
				// only for 1.
				dto.setWolCodeUniquely("Y".equals(rs.getString(index++)));
				dto.setWolPrewash(rs.getInt(index++) == 1);
				dto.setRequestedQty(rs.getInt(index++));
				dto.setCancelledQty(rs.getInt(index++));
				// This column exists only when the available-quantity block was added. Reading it
				// in any other case would shift every later column.
				if (loadAvailableQty == true) {
					dto.setAvailableQty(rs.getInt(index++));
				}

				dto.setIpoPrioritySequenceNumber(rs.getShort(index++));
				dto.setIpoPriorityCode(rs.getString(index++));
				dto.setIpoPriorityDescription(rs.getString(index++));
				dto.setIpoPriorityColor(rs.getString(index++));
				dto.setIpoPriorityCategory(rs.getInt(index++));
				dto.setSdoPrioritySequenceNumber(rs.getShort(index++));
				dto.setSdoPriorityCode(rs.getString(index++));
				dto.setSdoPriorityDescription(rs.getString(index++));
				dto.setSdoPriorityColor(rs.getString(index++));
				dto.setSizeGroupCode(rs.getString(index++));
				dto.setSizeGroupDescription(rs.getString(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setCustomerId(rs.getLong(index++));
				dto.setQualityGradePriority(rs.getInt(index++));
				dto.setCustomerOwned(rs.getString(index++));
				dto.setProductFinishingMethodId(rs.getLong(index++));
				dto.setOrigin(rs.getInt(index++));
				dto.setWearerEmploymentLinkId(rs.getInt(index++));
				dto.setCommonCustomerId(rs.getLong(index++));
				dto.setOtherCustomerId(rs.getLong(index++));
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns true when no line of the work order still has approval status 0, so a work order
	 * with no lines also counts as approved. If an exception is handled without being rethrown,
	 * the result stays false.
	 */
	public boolean areAllWorkOrderLinesApproved(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean allLinesApproved = false;

		try {
			String sqlStatement = " select 1 \n" + "  from WORKORDERLINE WOL \n" + " where WOL.APPROVALSTATUS = ? \n"
					+ "   and WOL.WORKORDER_ID = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 0);
			stmt.setLong(index, workOrderID);
			rs = stmt.executeQuery();
			// Finding any row at all means at least one line is still unapproved.
			allLinesApproved = !rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return allLinesApproved;
	}

	/**
	 * Returns the summed quantity of the line's stock transactions with type 1030 or 1031, or -1
	 * when there are none or on an error. A real sum of -1 therefore cannot be told apart from
	 * "none".
	 */
	public long getCorrectedQty(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;

		try {
			String sqlStatement = " select NVL(sum(WOST.QUANTITY),-1)\r\n"
					+ "  from WORKORDERLINE WOL\r\n"
					+ "  join WORKORDERSTOCKTRANSACTION WOST\r\n"
					+ "    on WOL.WORKORDERLINE_ID = WOST.WORKORDERLINE_ID\r\n"
					+ " where WOL.WORKORDERLINE_ID = ?\r\n"
					+ "   and exists\r\n"
					+ " (select 1\r\n"
					+ "          from STOCKTRANSACTION ST\r\n"
					+ "         where ST.STOCKTRANSACTION_ID = WOST.STOCKTRANSACTION_ID\r\n"
					+ "           and ST.TRANSACTIONTYPE_ID in (?, ?))\r\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderLineID);
			stmt.setLong(idx++, 1030L);
			stmt.setLong(idx++, 1031L);
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row. The -1 for "no
			// transactions" therefore comes from the NVL, and this branch is only a guard.
			if (!rs.next()) {
				return -1L;
			} else {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Lists the work order lines whose product differs from the product of the linked purchase request.
	public String getLinkedWOLForPurchaseRequest(long purchaseRequestID) throws ServerArchipelException {

		String wrongWOLLink = null;
		// LISTAGG returns a single row, and it is null when no line differs. Each entry has the
		// form "lineID-requestID  lineProduct-requestProduct", and entries are separated by "; ".
		String sqlString = " select LISTAGG(WOL.WORKORDERLINE_ID || '-' || WOL.PURCHASEREQUEST_ID || '  ' || WOL.PRODUCT_LINK_ID || '-' || PURCH.PRODUCT_ID, '; ') WITHIN group(order by PURCH.PURCHASEREQUEST_ID)\r\n" +
				"  from WORKORDERLINE WOL\r\n" + 
				"  join PURCHASEREQUEST PURCH\r\n" + 
				"    on PURCH.PURCHASEREQUEST_ID = WOL.PURCHASEREQUEST_ID\r\n" + 
				" where WOL.PRODUCT_LINK_ID <> PURCH.PRODUCT_ID ";

		SelectionCriteria sc = new SelectionCriteria();
		// The purchase request filter is passed through the selection criteria, so it is bound as
		// a variable instead of being joined into the SQL text.
		sc.addCondition( " PURCH.PURCHASEREQUEST_ID ", 1, Long.valueOf( purchaseRequestID ), 9 );

		wrongWOLLink = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);

		return wrongWOLLink;

	}

	/**
	 * Returns distinct work order IDs in picking order: rows are sorted by picking sequence,
	 * product and size, and each ID is kept only at its first appearance.
	 */
	public ArrayList getWorkOrderIDsForGarmentPickListReport(long businessUnitID, ArrayList worders) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList wolIDs = new ArrayList();
		try {
			// One placeholder per work order, created by getParams, so worders must hold only
			// WorkOrder objects. An empty list would yield "in ( )", which is invalid SQL.
			sqlStatement = "select distinct X.WORKORDER_ID,  X.PICKING_SEQ,\r\n" + 
							" X.PRODUCT_CODE, X.SIZE_CODE \r\n" + 
							"  from (select WO.WORKORDER_ID,\r\n" +
							"               V.PICKING_SEQ,\r\n" +
							"               V.PRODUCT_CODE, \r\n" +
							"               V.SIZE_CODE \r\n" + 
							"          from V_GARMENTPICKLISTWOPICKING_AUS V, WORKORDER WO\r\n" +
							"         where V.BUSINESSUNIT_ID = ? \r\n" +
							"           and v.WORK_ORDER_NUMBER in (" + getParams(worders.size()) + " )" + 
							" \r\n           and V.WORK_ORDER_NUMBER = WO.WORKORDERNUMBER) X\r\n" + 
							" order by X.PICKING_SEQ, X.PRODUCT_CODE, X.SIZE_CODE, X.WORKORDER_ID";
						
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, businessUnitID);
			{
				Iterator it = worders.iterator();
				while (it.hasNext()) {
					WorkOrder workOrder = (WorkOrder) it.next();
					stmt.setLong(idx++, workOrder.getWorkOrderNumber());
				}
			}
			rs = stmt.executeQuery();
			Object obj = null;
			while (rs.next()) {
				obj = rs.getLong(1);
				// The same work order spans many picking rows; contains keeps first occurrence and
				// preserves order but costs a linear scan per row.
				if (!wolIDs.contains(obj)) wolIDs.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wolIDs;
	}

	public List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria conditions, String routeCode, long plantID) throws ServerArchipelException {		
		List<WorkOrderLineRouteCheckInDTO> woLines = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatment = null;
		ResultSet rs = null;
		boolean showForAllRoutes = false;
		// The "showForAllRoutes" flag is taken out of the criteria so it is never treated as a
		// filter column; without criteria the single route control is used.
		if (conditions != null) {
			SelectionCriteria.ConditionObject co = conditions.getConditionForField("showForAllRoutes");
			showForAllRoutes = conditions.removeCondition(co);
		}
		try {
			sqlStatment = getSQLForWorkOrderLinesWebOrdersTab(showForAllRoutes);
			stmt = con.prepareStatement(sqlStatment);
			long languageID = getSession().getCurrentLanguage().getID();
			int index = 1;
			// Four language binds, one per description subselect: reason, product, size and
			// finishing method, in select order.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Must match the stop clause chosen by getSQLForWorkOrderLinesWebOrdersTab with the
			// same flag: route code and plant for all routes, otherwise the route control ID.
			if (showForAllRoutes) {
				stmt.setString(index++, routeCode);
				stmt.setLong(index, plantID);
			} else
				stmt.setLong(index, routeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				woLines.add(extractWorkOrderLineRouteCheckInDTOFromResultSet(rs));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return woLines;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	private WorkOrderLineRouteCheckInDTO extractWorkOrderLineRouteCheckInDTOFromResultSet(ResultSet rs) throws SQLException {
		int index = 1;
		WorkOrderLineRouteCheckInDTO dto = new WorkOrderLineRouteCheckInDTO();
		dto.setID(rs.getLong(index++));
		dto.setCustomerNumber(rs.getLong(index++));
		dto.setCustomerName(rs.getString(index++));
		dto.setCustomerPhone(rs.getString(index++));
		dto.setWorkOrderNumber(rs.getLong(index++));
		// Reason code is nullable in the select, so wasNull decides whether a ReasonCode is built.
		// The description column is consumed in both branches so later indexes stay aligned.
		long id = rs.getLong(index++);
		if (!rs.wasNull()) {
			ReasonCode rc = new ReasonCode(id);
			rc.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
			dto.setReasonCode(rc);
		} else {
			// skip the reason description column
			index++;
		}
		dto.setProductDesc(rs.getString(index++));
		dto.setProductSizeDesc(rs.getString(index++));
		dto.setFinishingMethodDesc(rs.getString(index++));
		dto.setReplacement("Y".equals(rs.getString(index++)));
		dto.setQtyOrdered(rs.getInt(index++));
		dto.setPrice(rs.getDouble(index++));
		// Amount is computed here rather than read, e.g. 3 ordered at 2.5 gives 7.5.
		dto.setAmount(dto.getQtyOrdered() * dto.getPrice());
		dto.setWearerName(rs.getString(index++));
		dto.setWebUser(rs.getString(index++));
		dto.setProductCode(rs.getString(index++));
		dto.setProductSizeCode(rs.getString(index++));
		dto.setFinishingMethodCode(rs.getString(index++));
		dto.setWearerNumber(rs.getLong(index++));
		dto.setWearerBank(rs.getString(index++));
		dto.setWearerLocker(rs.getString(index++));
		dto.setWorkOrderReferenceNumber(rs.getString(index++));
		dto.setWorkOrderRemark(rs.getString(index++));
		dto.setEmblemTemplateCode(rs.getString(index++));
		dto.setEmblemTemplateDesc(rs.getString(index));
		return dto;
	}

	/**
	 * Column order of this select is the read order in
	 * extractWorkOrderLineRouteCheckInDTOFromResultSet; the two must change together.
	 */
	private String getSQLForWorkOrderLinesWebOrdersTab(boolean showForAllRoutes) throws ServerArchipelException {

		// The status ID is concatenated into the SQL rather than bound, so the placeholders are
		// only the four languages plus the stop clause values.
		long statusWorkOrderWaitingForApproval = appServerCache.getStatusID("WO", "3", getSession().getLocale());
		String stopExistsForShowForAllRoutes = "and exists (select 1 from STOP S join ROUTECONTROL RC on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
								"          join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID\n" + 
								"         where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n " + 
								"\t\t\t\t\tand S.STATUS in (0,3)\n" + 
								"           and R.ROUTECODE = ?\n" + 
								"           and RC.SETTLEMENTSTATUS = 1\n" + 
								"           and R.PLANT_ID = ?)";
		
		String stopExistsForSelectedRC = "and exists (select 1 from STOP S\n" + 
										"         where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
										" \t\t\t\t\tand S.STATUS in (0,3)\n" + 
										"           and S.ROUTECONTROL_ID = ?\n" + 
										")";
		
		return "select WOL.WORKORDERLINE_ID, " + 
				"      C.CUSTOMERNUMBER, " + 
				"      C.NAME, " + 
				"      C.PHONENO, " + 
				"      WO.WORKORDERNUMBER, " + 
				"      WOL.REASONCODE_ID," + 
				getCFsDescriptionSubSelect("WOL.REASONCODE_ID", "REASONCODE") + 
				" as REASONDESCRIPTION," + 
				getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + 
				"  as PRODUCTDESCRIPTION," + 
				getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + 
				" as SIZEDESCRIPTION," + 
				getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + 
				" as FINMETHODDESCRIPTION, " + 
				"      WO.REPLACEMENT, " + 
				"      WOL.QUANTITYORDERED, " + 
				"      coalesce(nullif(PACK_PRICE.RENT_PRICE(C.CUSTOMER_ID, " + 
				"                                                P.PRODUCT_ID, " + 
				"                                                WOL.SIZEDEFINITION_LINK_ID, " + 
				"                                                WOL.FINISHINGMETHOD_ID, " + 
				"                                                sysdate, " + 
				"                                                0), 0), " + 
				"           PACK_PRICE.RENT_PRICE(C.CUSTOMER_ID, " + 
				"                                         P.PRODUCT_ID, " + 
				"                                         WOL.SIZEDEFINITION_LINK_ID, " + 
				"                                         WOL.FINISHINGMETHOD_ID, " + 
				"                                         sysdate, " + 
				"                                         1), " + 
				"\t\t\t\t\t\t\t0) as RENTPRICE, " + 
				"      W.FULLNAME, " + 
				"      WO.WEBUSER, " + 
				"      P.CODE, " + 
				"      (select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID),\n" + 
				"       (select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID),\n" + 
				"       W.WEARERNUMBER, " + 
				"      L.BANK, " + 
				"      L.LOCKER, " + 
				"      WO.REFERENCENUMBER, " + 
				"      WO.REMARK, " +
				"      ET.CODE, " +
				"      ET.DESCRIPTION as ETDESCRIPTION\n" + 
				"from WORKORDER WO\n" + 
				"  join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
				"  join CUSTOMER C on C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" + 
				"  join PRODUCT P on WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + 
				"  left outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n" + 
				"  left join WEARER W on W.WEARER_ID = WE.WEARER_ID\n" + 
				"  left outer join LOCKER L on L.LOCKER_ID = WE.LOCKER_ID\n" + 
				"  left outer join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = WOL.EMBLEMTEMPLATE_ID\n" + 
				"where WO.ORIGIN = 3\n" + 
				" and WO.STATUS_ID = " + statusWorkOrderWaitingForApproval + "\n" + 
				"\tand WOL.REASONCODE_ID is not null\n" + (showForAllRoutes ? stopExistsForShowForAllRoutes : stopExistsForSelectedRC) + "\n" + 
				"order by WO.WORKORDERNUMBER asc";
	}

	public void updateReasonCodeForWebX(WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Also stamps the update time and the current system user on the line.
			String sqlStatement = " update WORKORDERLINE " + " \t set REASONCODE_ID = ?, " + " \t\t\t TIMESTAMP = ?, " + " \t\t\t SYSTEMUSER_ID = ? " + " where WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wol.getReasonCode().getID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, getSysUserID());
			stmt.setLong(4, wol.getID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public List dynamicGetCollectionForWOSC(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = " from WORKORDER WO\n" + "\tjoin STATUS S on WO.STATUS_ID = S.STATUS_ID\n" + "\tleft outer join STOCKROOM SR on SR.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" + " join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + " join PRODUCT P on WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n";

			// The customer and chain joins are added only when visible columns 43 or 44 need them,
			// keeping the default query narrower.
			if (sc.getVisibleColumns().contains(43) || sc.getVisibleColumns().contains(44)) {
				sqlStatement = sqlStatement.concat(" left outer join CUSTOMER CUSTCH on CUSTCH.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" + "\t\tleft outer join CHAIN CH on CUSTCH.CHAIN_ID = CH.CHAIN_ID\n");
			}

			// Inner join on route, so showing columns 45, 36 or 37 also drops work orders without
			// a route.
			if (sc.getVisibleColumns().contains(45) || sc.getVisibleColumns().contains(36) || sc.getVisibleColumns().contains(37)) {
				sqlStatement = sqlStatement.concat(" join ROUTE R on R.ROUTE_ID = WO.ROUTE_ID ");
			}

			String sqlWhere = "where WO.ORIGIN not in " + addMarksInSQLStatement(6) + "\n";
			ArrayList<String> statusCodeList = new ArrayList<String>();
			SelectionCriteria.ConditionObject co = sc.getConditionForField("statusCode");

			// Status codes are consumed before getSQLWhere so they are bound as an "in" list
			// rather than a generic condition; the cast requires the value to be an ArrayList of
			// strings.
			if (co != null) {
				statusCodeList = (ArrayList) co.getValue();
				sqlWhere = sqlWhere.concat("and S.CODE in" + addMarksInSQLStatement(statusCodeList.size()));
				sc.removeCondition(co);
			}

			String workOrderCreatedByBU = "WO.BUSINESSUNIT_ID = ?\n";
			String workOrderProcessesByBU = "exists (select 1 FROM STOCKROOMSSERVICINGBU SRB, STOCKROOM STK\n" + "            where SRB.STOCKROOM_ID = STK.STOCKROOM_ID\n" + "            and STK.MANAGEDBYBU_ID = ?\n" + "            and SRB.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)\n" + "and ((WO.PROCESSINGSTOCKROOM_ID is not null and SR.MANAGEDBYBU_ID = ? ) or WO.PROCESSINGSTOCKROOM_ID is null)\n";

			// This condition is read without a null check, so the criteria must always carry
			// "filterByBusinessUnit"; it is removed so getSQLWhere does not emit it again as a
			// generic column filter.
			int filterWOCreatedOrProcessedByBU = (Integer) sc.getConditionForField("filterByBusinessUnit").getValue();
			sc.removeCondition(sc.getConditionForField("filterByBusinessUnit"));
			if (filterWOCreatedOrProcessedByBU == 2) {
				sqlWhere = sqlWhere.concat("and " + workOrderCreatedByBU);
			} else if (filterWOCreatedOrProcessedByBU == 1) {
				sqlWhere = sqlWhere.concat("and " + workOrderProcessesByBU);
			} else
				sqlWhere = sqlWhere.concat("and (").concat(workOrderCreatedByBU).concat(" or(").concat(workOrderProcessesByBU + "))");

			long stockRoomID = -1;
			co = sc.getConditionForField("stockroomsel");
			if (co != null) {
				stockRoomID = (Long) co.getValue();
				sqlWhere = sqlWhere.concat(" and ( A.PROCESSINGSTOCKROOM_ID = ?" + "        or" + "        (nvl(A.PROCESSINGSTOCKROOM_ID, 0) = 0 and" + "             exists (select 1 from WORKORDERLINERESERVATION WOLR," + "                           STOCKRESERVATIONPERGRADE SRG , STOCKDEFINITIONPERITEM SDI" + "              where WOLR.WORKORDERLINE_ID  = WO.WORKORDERLINE_ID" + "                     and WOLR.STOCKRESERVATIONPERGRADE_ID  = SRG.STOCKRESERVATIONPERGRADE_ID " + "                    and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID" + "                    and SDI.STOCKROOM_ID = ?)))\n");
				sc.removeCondition(co);
			}

			// Also required and consumed here. 0 keeps wearer-linked orders plus origin 6; any
			// other value keeps only orders with no wearer and a different origin.
			co = sc.getConditionForField("workOrderType");
			int workOrderType = (Integer) co.getValue();
			sc.removeCondition(co);
			if (workOrderType == 0) {
				sqlWhere = sqlWhere.concat(" and (WO.WEAREREMPLOYMENT_LINK_ID is not null or WO.ORIGIN = ?)\n");
			} else
				sqlWhere = sqlWhere.concat(" and WO.WEAREREMPLOYMENT_LINK_ID is null and WO.ORIGIN <> ?\n");

			long poNumber = 0;
			// A missing PONumber or a value of zero or less adds no PO filter.
			if (sc.getConditionForField("PONumber") != null) {
				poNumber = (Long) sc.getConditionForField("PONumber").getValue();
				sc.removeCondition(sc.getConditionForField("PONumber"));
			}

			if (poNumber > 0) {
				sqlWhere = sqlWhere.concat("and (case\n" + "\t         when exists\n" + "\t          (select 1\n" + "\t                 from PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n" + "\t                where POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n" + "\t                  and WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n" + "\t                  and POH.PURCHASEORDERNUMBER = ?) then 1\n" + "\t         when exists\n" + "\t          (select 1\n" + "\t                 from WORKORDERLINEPURCHORDLINE WOLPOL,\n" + "\t                      PURCHASEORDERLINE         POL,\n" + "\t                      PURCHASEORDERHEADER       POH\n" + "\t                where WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID\n" + "\t                  and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n" + "\t                  and WOLPOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n" + "\t                  and POH.PURCHASEORDERNUMBER = ?) then 1\n" + "\t         when exists\n" + "\t          (select 1\n" + "\t                 from WORKORDERLINEEMBLEM E\n" + "\t                 left outer join WORKORDERLINEEMBLEMPOLINE WOLEPOL\n" + "\t                   on WOLEPOL.WORKORDERLINEEMBLEM_ID = E.WORKORDERLINEEMBLEM_ID,\n" + "\t                 PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n" + "\t                where E.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" + "\t                  and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n" + "\t                  and POL.PURCHASEORDERLINE_ID = COALESCE(E.PURCHASEORDERLINE_ID, WOLEPOL.PURCHASEORDERLINE_ID)\n" + "\t                  and POH.PURCHASEORDERNUMBER = ?) then 1\n" + "\t         else 0\n" + "\t       end) > 0\n");
			}

			String sqlWhereSC = getSQLWhere(sc);
			if (sqlWhereSC != null) {
				sqlWhere = sqlWhere.concat(" and " + sqlWhereSC);
			}

			// The flags tell fillDTOWorkOrdersPerProduct which optional columns follow the fixed
			// ones.
			boolean[] columns = getVisibleColumns(sc, 128);
			String sqlFixedColumns = 
					"WO.WORKORDER_ID, WO.STATUS_ID, S.CODE, WO.ROUTE_ID, WO.DISTRIBUTIONPOINT_LINK_ID, WO.CUSTOMER_LINK_ID, WO.ORDERPRIORITY_ID,\n" + 
					"WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.REASONCODE_ID, WOL.REQUESTEDGRADE_ID, WO.STOP_ID,\n" + 
					"WO.WORKORDERNUMBER ,WO.BLOCKED, WO.SUBTYPE, WO.ORDERED, WO.PICKLISTPRINTED, WO.ALLOWPHASEDELIVERY, WO.WORKORDERPICKED, WO.DELIVERFROM, WO.WORKORDERPRINTED, WO.ORIGIN,\n" + 
					"WO.DRIVERSALES, WO.TIMESTAMP, WO.EMBLEMPICKLISTPRINTED, WO.ADDEDTOITEMPICKINGPOOL, WO.REASONCODE_ID WOREASONCODE,\n" + 
					"(select WORC.INVENTORYTRIGGER from REASONCODE WORC where WO.REASONCODE_ID = WORC.REASONCODE_ID),\n" + 
					"WO.PROCESSINGSTOCKROOM_ID, SR.REGISTERPICKINGFORWORKORDER, SR.REGISTERPICKINGFORSALESNOTE, SR.REGISTERPICKINGFORGENERALPOOL, SR.REGISTERPICKINGFORCUSTOMERPOOL, SR.REGISTERPICKINGFORSTOCKDELIVER,\n" + 
					"SR.MANAGEDBYBU_ID\n" ;
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement.concat(sqlWhere), sqlFixedColumns, "WOL.WORKORDERLINE_ID", this);

			stmt = con.prepareStatement(sqlToExecute);
			// Bind order must match the order the fragments were appended to the where clause:
			// origins, status codes, business unit, stockroom, origin 6, PO number, then the
			// caller's criteria and row-load variables. Adding a fragment means adding its binds
			// at the same position.
			int index = 1;
			// origins excluded by the "not in" clause
			stmt.setInt(index++, 7);
			stmt.setInt(index++, 8);
			stmt.setInt(index++, 9);
			stmt.setInt(index++, 10);
			stmt.setInt(index++, 11);
			stmt.setInt(index++, 12);
			for (String statusCode : statusCodeList) {
				stmt.setString(index++, statusCode);
			}

			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			// Placeholder counts follow the fragments chosen earlier: 1 uses the processing clause
			// with two business unit IDs, 2 uses the creator clause with one, and any other value
			// joins both with "or", needing three.
			switch (filterWOCreatedOrProcessedByBU) {
			case 1: {
				stmt.setLong(index++, bu.getID());
				stmt.setLong(index++, bu.getID());
			}
				break;
			case 2:
				stmt.setLong(index++, bu.getID());
				break;
			default:
				stmt.setLong(index++, bu.getID());
				stmt.setLong(index++, bu.getID());
				stmt.setLong(index++, bu.getID());
				break;
			}

			// The stockroom clause has two placeholders and is added only when a "stockroomsel"
			// condition exists; a condition with a value of zero or less still adds the SQL but
			// skips these binds, leaving the statement short of parameters.
			if (stockRoomID > 0) {
				stmt.setLong(index++, stockRoomID);
				stmt.setLong(index++, stockRoomID);
			}
			// Binds the ORIGIN placeholder of the workOrderType clause, which is always appended,
			// so this bind is unconditional unlike its neighbours.
			stmt.setInt(index++, 6);

			// One bind per exists branch of the PO case expression, all with the same PO number.
			if (poNumber > 0) {
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
			}

			if (sqlWhereSC != null) {
				doBindVariables(index, stmt, sc);
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// A count select returns a single row, so the list then holds one Long instead of
			// DTOs.
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(rs.getLong(1));
					return al;
				}
			}
			while (rs.next()) {
				DTOWorkOrdersPerProduct dtoWorkOrdersPerProduct = fillDTOWorkOrdersPerProduct(rs, columns);
				al.add(dtoWorkOrdersPerProduct);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Fills a work-orders-per-product DTO from the current result set row. The fixed
     * columns come first; the optional ones follow in order, read only where the
     * matching entry of {@code columns} is set.
     */
    private DTOWorkOrdersPerProduct fillDTOWorkOrdersPerProduct(ResultSet rs, boolean[] columns) throws SQLException {
        // JDBC column positions are 1-based; index advances once per read so each value stays
        // matched to its column.
        int index = 1;
        DTOWorkOrdersPerProduct dtoWorkOrdersPerProduct
                = new DTOWorkOrdersPerProduct(rs.getLong(index++));
        DTOWorkOrderForWOPerProduct dtoWorkOrder = dtoWorkOrdersPerProduct.getDtoWorkOrder();
        dtoWorkOrdersPerProduct.setStatus(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.getStatus().setCode(rs.getString(index++));
        long id;
        id = rs.getLong(index++);
        // wasNull applies to the getLong just made, so route, distribution point and customer stay
        // null when their id column is null instead of becoming a DTONumber with id 0.
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setRoute(new DTONumber(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setDistributionPoint(new DTONumber(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setCustomer(new DTONumber(id));
        }
        dtoWorkOrdersPerProduct.setOrderpriority(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setWorkOrderLineId(rs.getLong(index++));
        dtoWorkOrdersPerProduct.setProduct(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setSizeDefinition(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setFinishingMethod(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setWorkOrderLineReasonCode(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setRequestedQualityGrade(new DTOCodeDesc(rs.getLong(index++)));
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setStop(new DTONumber(id));
        }

        dtoWorkOrder.setWorkorderNumber(rs.getLong(index++));
        // Flag columns count as true only for an exact "Y"; any other value or null gives false.
        dtoWorkOrder.setWorkOrderBlocked("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderSubType(rs.getInt(index++));
        dtoWorkOrder.setWorkOrderOrdered("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderPickListPrinted("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkorderAllowPhaseDelivery("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderPicked("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderDeliverFrom(rs.getLong(index++));
        dtoWorkOrder.setWorkOrderPrinted("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkorderOrigin(rs.getInt(index++));
        dtoWorkOrder.setDriverSales("Y".equals(rs.getString(index++)));
        dtoWorkOrdersPerProduct.setTimestamp(rs.getTimestamp(index++));
        dtoWorkOrdersPerProduct.setEmblemPicklistPrinted("Y".equals(rs.getString(index++)));
        dtoWorkOrdersPerProduct.setAddedToItemPickingPool(rs.getInt(index++));
        dtoWorkOrder.setWorkOrderReasonCodeId(rs.getInt(index++));
        dtoWorkOrder.setWorkOrderReasonCodeInventoryTrigger(rs.getInt(index++));
        long processingStockRoomId = rs.getLong(index++);

        // The six columns after the processing stockroom id are read only when that id is
        // non-null; otherwise index still has to step past them so every later column lines up.
        if (!rs.wasNull()) {
            DTOStockroomForWO processingStockRoom = new DTOStockroomForWO(processingStockRoomId);
            processingStockRoom.setRegisterPickingForWorkorder("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForSalesNote("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForGeneralPool("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForCustomerPool("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForStockDeliver("Y".equals(rs.getString(index++)));
            processingStockRoom.setManagedByBUId(rs.getLong(index++));
            dtoWorkOrdersPerProduct.setProcessingStockroom(processingStockRoom);
        } else {
            // skip the stockroom picking flags and the managing business unit
            index += 6;
        }

        // Each optional column, when its flag is set, takes the next position in order; the select
        // list must add columns in exactly this flag order or every following read shifts onto the
        // wrong column.
        if (columns[0]) {
            dtoWorkOrdersPerProduct.getProduct().setCode(rs.getString(index++));
        }
        if (columns[1]) {
            dtoWorkOrdersPerProduct.getProduct().setDescription(rs.getString(index++));
        }
        if (columns[2]) {
            dtoWorkOrdersPerProduct.setQuantityOrdered(rs.getInt(index++));
        }
        // When set, this overwrites the work-order number already read from the fixed columns; the
        // later column wins.
        if (columns[3]) {
            dtoWorkOrder.setWorkorderNumber(rs.getLong(index++));
        }
        if (columns[4]) {
            dtoWorkOrder.setWorkorderOrigin(rs.getInt(index++));
        }
        // The customer number and name columns are consumed even when the customer id was null, so
        // the index advances either way and the values are simply dropped.
        if (columns[5]) {
            long number = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getCustomer() != null) {
                dtoWorkOrdersPerProduct.getCustomer().setNumber(number);
            }
        }
        if (columns[6]) {
            String name = rs.getString(index++);
            if (dtoWorkOrdersPerProduct.getCustomer() != null) {
                dtoWorkOrdersPerProduct.getCustomer().setName(name);
            }
        }
        if (columns[7]) {
            dtoWorkOrder.setWorkorderCreationTimestamp(rs.getTimestamp(index++));
        }
        if (columns[8]) {
            dtoWorkOrdersPerProduct.getSizeDefinition().setCode(rs.getString(index++));
        }
        if (columns[9]) {
            dtoWorkOrdersPerProduct.getSizeDefinition().setDescription(rs.getString(index++));
        }
        if (columns[10]) {
            dtoWorkOrdersPerProduct.getFinishingMethod().setCode(rs.getString(index++));
        }
        if (columns[11]) {
            dtoWorkOrdersPerProduct.getFinishingMethod().setDescription(rs.getString(index++));
        }
        // When set, this replaces the status code already read from the fixed columns.
        if (columns[12]) {
            dtoWorkOrdersPerProduct.getStatus().setCode(rs.getString(index++));
        }
        if (columns[13]) {
            dtoWorkOrdersPerProduct.getStatus().setDescription(rs.getString(index++));
        }
        if (columns[14]) {
            long depNumber = rs.getLong(index++);
            if (!rs.wasNull()) {
                // A department is created only from a non-null number; the description column can
                // also create it alone, so a row may carry a department with a name but no number.
                dtoWorkOrdersPerProduct.setDepartment(new DTONumber());
                dtoWorkOrdersPerProduct.getDepartment().setNumber(depNumber);
            }
        }
        if (columns[15]) {
            String depDesc = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getDepartment() == null) {
                    dtoWorkOrdersPerProduct.setDepartment(new DTONumber());
                }
                dtoWorkOrdersPerProduct.getDepartment().setName(depDesc);
            }
        }
        if (columns[16]) {
            long dipNumber = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getDistributionPoint() != null) {
                dtoWorkOrdersPerProduct.getDistributionPoint().setNumber(dipNumber);
            }
        }
        if (columns[17]) {
            String dipDesc = rs.getString(index++);
            if (dtoWorkOrdersPerProduct.getDistributionPoint() != null) {
                dtoWorkOrdersPerProduct.getDistributionPoint().setName(dipDesc);
            }
        }
        if (columns[18]) {
            long wearerNumber = rs.getLong(index++);
            if (!rs.wasNull()) {
                // The wearer is created on the first non-null wearer column with id -1 as a
                // placeholder, since the fixed columns give no wearer id; later wearer columns
                // fill the same object.
                if (dtoWorkOrdersPerProduct.getWearer() == null) {
                    dtoWorkOrdersPerProduct.setWearer(new DTOWearer(-1L));
                }
                dtoWorkOrdersPerProduct.getWearer().setNumber(wearerNumber);
            }
        }
        if (columns[19]) {
            String wearerName = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getWearer() == null) {
                    dtoWorkOrdersPerProduct.setWearer(new DTOWearer(-1L));
                }
                dtoWorkOrdersPerProduct.getWearer().setFullName(wearerName);
            }
        }
        if (columns[20]) {
            Date wearerDateInactive = rs.getDate(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getWearer() == null) {
                    dtoWorkOrdersPerProduct.setWearer(new DTOWearer(-1L));
                }
                dtoWorkOrdersPerProduct.getWearer().setDateInactive(wearerDateInactive);
            }
        }
        if (columns[21]) {
            dtoWorkOrdersPerProduct.setQuantityCancelled(rs.getInt(index++));
        }
        if (columns[22]) {
            dtoWorkOrdersPerProduct.setQuantityFilled(rs.getInt(index++));
        }
        // The product group has no id column here, so it is created with -1 and the code and
        // description are taken as they come, null included.
        if (columns[23]) {
            if (dtoWorkOrdersPerProduct.getProductGroup() == null) {
                dtoWorkOrdersPerProduct.setProductGroup(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getProductGroup().setCode(rs.getString(index++));
        }
        if (columns[24]) {
            if (dtoWorkOrdersPerProduct.getProductGroup() == null) {
                dtoWorkOrdersPerProduct.setProductGroup(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getProductGroup().setDescription(rs.getString(index++));
        }
        if (columns[25]) {
            dtoWorkOrdersPerProduct.getRequestedQualityGrade().setCode(rs.getString(index++));
        }
        if (columns[26]) {
            dtoWorkOrdersPerProduct.getRequestedQualityGrade().setDescription(rs.getString(index++));
        }
        if (columns[27]) {
            dtoWorkOrder.setWorkOrderNeededDate(rs.getDate(index++));
        }
        if (columns[28]) {
            dtoWorkOrder.setWorkOrderExpectedCompletionDate(rs.getDate(index++));
        }
        if (columns[29]) {
            dtoWorkOrder.setWorkorderCompletionDate(rs.getDate(index++));
        }
        if (columns[30]) {
            dtoWorkOrder.setWorkOrderReference(rs.getString(index++));
        }
        if (columns[31]) {
            dtoWorkOrdersPerProduct.getWorkOrderLineReasonCode().setCode(rs.getString(index++));
        }
        if (columns[32]) {
            dtoWorkOrdersPerProduct.getWorkOrderLineReasonCode().setDescription(rs.getString(index++));
        }
        // Row, location and area codes share one stockroom location with placeholder id -1; it is
        // created only when at least one of them is non-null.
        if (columns[33]) {
            String code = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getStockroomLocation() == null) {
                    dtoWorkOrdersPerProduct.setStockroomLocation(new DTOStockroomLocation(-1L));
                }
                dtoWorkOrdersPerProduct.getStockroomLocation().setRowCode(code);
            }
        }

        if (columns[34]) {
            String code = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getStockroomLocation() == null) {
                    dtoWorkOrdersPerProduct.setStockroomLocation(new DTOStockroomLocation(-1L));
                }
                dtoWorkOrdersPerProduct.getStockroomLocation().setLocationCode(code);
            }
        }

        if (columns[35]) {
            String code = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getStockroomLocation() == null) {
                    dtoWorkOrdersPerProduct.setStockroomLocation(new DTOStockroomLocation(-1L));
                }
                dtoWorkOrdersPerProduct.getStockroomLocation().setAreaCode(code);
            }
        }

        if (columns[36]) {
            long routeNumber = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getRoute() != null) {
                dtoWorkOrdersPerProduct.getRoute().setNumber(routeNumber);
            }
        }
        if (columns[37]) {
            String routeDescription = rs.getString(index++);
            if (dtoWorkOrdersPerProduct.getRoute() != null) {
                dtoWorkOrdersPerProduct.getRoute().setName(routeDescription);
            }
        }
        if (columns[38]) {
            long stopNumber = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getStop() != null) {
                dtoWorkOrdersPerProduct.getStop().setNumber(stopNumber);
            }
        }

        // This runs a separate lookup per row by the work-order id; any failure is only logged, so
        // the row is still returned and the existsPurchaseOrder flag keeps whatever value it had.
        try {
            PurchaseOrderHeader poh = pdPurchaseOrderHeader.getMinPurchaseOrderInfo(dtoWorkOrdersPerProduct.getID());
            dtoWorkOrder.setExistsPurchaseOrder(poh.getPurchaseOrderNumber() > 0L);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Counts above zero mean true; zero or a SQL null, which getInt returns as 0, mean false.
        if (columns[39]) {
            dtoWorkOrdersPerProduct.setHasModifications(rs.getInt(index++) > 0);
        }
        if (columns[40]) {
            dtoWorkOrdersPerProduct.setHasEmblemTemplate(rs.getInt(index++) > 0);
        }
        if (columns[41]) {
            dtoWorkOrdersPerProduct.setAvailability(rs.getInt(index++));
        }
        if (columns[42]) {
            dtoWorkOrdersPerProduct.setAvailabilityTimestamp(rs.getTimestamp(index++));
        }

        if (columns[43]) {

            // Chain and route day have no id column, so they are created on demand with -1 as the
            // id.
            if (dtoWorkOrdersPerProduct.getChain() == null) {
                dtoWorkOrdersPerProduct.setChain(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getChain().setCode(rs.getString(index++));
        }
        if (columns[44]) {
            if (dtoWorkOrdersPerProduct.getChain() == null) {
                dtoWorkOrdersPerProduct.setChain(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getChain().setDescription(rs.getString(index++));
        }
        if (columns[45]) {
            if (dtoWorkOrdersPerProduct.getRouteDay() == null) {
                dtoWorkOrdersPerProduct.setRouteDay(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getRouteDay().setDescription(rs.getString(index++));
        }
        if (columns[46]) {
            // The last optional column is read without advancing index, which is harmless only
            // while no column follows it.
            dtoWorkOrder.setWorkorderRequestDate(rs.getDate(index));
        }
        return dtoWorkOrdersPerProduct;
    }

 @Override
 public String getDBColumnNameByIndex(int aColumnIndex)
 {
  switch( aColumnIndex )
  {
   case 0:
    return "P.CODE";
   case 1:
    return getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", getSession().getCurrentLanguage().getID() +"");
   case 2:
    return "WOL.QUANTITYORDERED";
   case 3:
    return "WO.WORKORDERNUMBER";
   case 4:
    return "WO.ORIGIN";
   case 5:
    return "(select CUST.CUSTOMERNUMBER from CUSTOMER CUST where CUST.CUSTOMER_ID = WO.CUSTOMER_LINK_ID)";
   case 6:
    return "(select CUST.NAME from CUSTOMER CUST where CUST.CUSTOMER_ID = WO.CUSTOMER_LINK_ID)";
   case 7:
    return "WO.CREATIONTIMESTAMP";
   case 8:
    return "(select SZ.CODE from SIZEDEFINITION SZ where SZ.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID)";
   case 9:
    return getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", getSession().getCurrentLanguage().getID()+"");
   case 10:
    return "(select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID)";
   case 11:
    return getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD", getSession().getCurrentLanguage().getID()+"");
   case 12:
    return "S.CODE";
   case 13:
    return getCFsDescriptionSubSelect("WO.STATUS_ID", "STATUS", getSession().getCurrentLanguage().getID()+"");
    //Department is dependent on location
  case 14:
	  // Columns 14 and 15 share one subselect; only the selected department field differs.
	  return getSQLForDepartmentDetermination(14);
   case 15:
	  return getSQLForDepartmentDetermination(15);
   case 16:
    return "(select DP.DISTRIBUTIONPOINTNUMBER from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)";
   case 17:
    return "(select DP.DESCRIPTION from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)";
   case 18:
    return "(select W.WEARERNUMBER from WEAREREMPLOYMENT WEMP, WEARER W where W.WEARER_ID = WEMP.WEARER_ID and WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID)";
   case 19:
    return "(select W.FULLNAME from WEAREREMPLOYMENT WEMP, WEARER W  where W.WEARER_ID = WEMP.WEARER_ID and WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID)";
   case 20:
    return "(select W.DATEINACTIVE from WEAREREMPLOYMENT WEMP, WEARER W where W.WEARER_ID = WEMP.WEARER_ID and WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID)";
   case 21:
    return "WOL.QUANTITYCANCELLED";
   case 22:
    return "WOL.QUANTITYFILLED";
   case 23:
    return "(select PG.CODE from PRODUCTGROUP PG where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID)";
   case 24:
    return getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID ", "PRODUCTGROUP", getSession().getCurrentLanguage().getID()+"");
   case 25:
    return "(select Q.CODE from QUALITYGRADE Q where Q.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID)";
   case 26:
    return getCFsDescriptionSubSelect("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE", getSession().getCurrentLanguage().getID()+"");
   case 27:
    return "WO.NEEDEDDATE";
   case 28:
    return "WO.EXPECTEDCOMPLETEDATE";
   case 29:
    return "WO.COMPLETIONDATE";
   case 30:
    return "WO.REFERENCENUMBER";
   case 31:
    return "(select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = WOL.REASONCODE_ID)";
   case 32:
    return getCFsDescriptionSubSelect("WOL.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID()+"");
   case 33:
    // When the stockroom does not use work order picking, the row code comes from the line's own
    // reservations, and more than one distinct reservation row shows as 'multiple'. Otherwise it
    // falls back to the highest-priority standard location.
    return "(case "
                    + " when SR.USEWORKORDERPICKING = 'N' then"
                    + " (select case when count(1) > 1 then 'multiple' else min(WOLSRL.ROWCODE) end\n"
                    + "  from (select SRL.ROWCODE\n"
                    + "          from WORKORDERLINERESERVATION WOLR, STOCKQUANTITY SQ, STOCKROOMLOCATION SRL\n"
                    + "         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "           and WOLR.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n"
                    + "           and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID) WOLSRL)"
                    + " else "+ getFieldFromStandardLocation("ROWCODE") +" end)";
   case 34:
    // Same rule as column 33, but for the location code.
    return "(case when "
    				+ "SR.USEWORKORDERPICKING = 'N' then"
    				+ " (select case when count(1) > 1 then 'multiple' else min(WOLSRL.LOCATIONCODE) end\n"
    				+ "  from (select SRL.LOCATIONCODE\n" 
    				+ "          from WORKORDERLINERESERVATION WOLR, STOCKQUANTITY SQ, STOCKROOMLOCATION SRL\n"
    				+ "         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
    				+ "           and WOLR.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n"
    				+ "           and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID) WOLSRL)"
    				+ "  else "+ getFieldFromStandardLocation("LOCATIONCODE") +" end)";
   case 35:
    // Reads the area code only from reservations, with no standard-location fallback; more than
    // one reservation shows as 'multiple', and none gives null.
    return "(select case when count(1) > 1 then 'multiple' else min(WOLSRL.AREACODE) end\n"
                    + "  from (select SRL.AREACODE\n"
                    + "          from WORKORDERLINERESERVATION WOLR, STOCKQUANTITY SQ, STOCKROOMLOCATION SRL\n"
                    + "         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "           and WOLR.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n"
                    + "           and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID) WOLSRL)";
    case 36:
        return "R.ROUTENUMBER";
    case 37:
        return "R.DESCRIPTION";
     case 38: 
        return "(select ST.STOPNUMBER from STOP ST where ST.STOP_ID = WO.STOP_ID)";
     case 39:
        // Gives 1 when the line has any modification, and null rather than 0 when it has none.
        return "(select distinct 1 from WORKORDERLINEMODIFICATION WOLM where WOL.WORKORDERLINE_ID = WOLM.WORKORDERLINE_ID)\n";
      case 40:
        // nvl2 maps any linked emblem template to 1 and a missing one to 0.
        return "nvl2(WOL.EMBLEMTEMPLATE_ID, 1, 0)\n";
       case 41:
        return "WOL.AVAILABILITY";
     case 42:
        return "WOL.AVAILABILITYTIMESTAMP";
      case 43:
          return "CH.CODE";
      case 44:
          return "CH.NAME";
     case 45:
          return getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", getSession().getCurrentLanguage().getID()+"");
      case 46:
          return "WO.REQUESTDATE";
     // Unknown indexes give an empty column expression.
     default:
    return "";
   }
 }
 
    private String getSQLForDepartmentDetermination(int aColumn) {

    	// Any column other than 14 selects the description, so only 14 and 15 should reach here.
    	String childColumn = aColumn == 14? "DEPARTMENTNUMBER" : "DESCRIPTION";
    	// Tries distribution point first. Then the wearer's employment.
       String SQL = "COALESCE((select DT."+childColumn+"\n"
                        + "                  from DEPARTMENT DT\n"
                        + "                  join DISTRIBUTIONPOINT DP\n"
                        + "                    on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                        + "                 where DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n"
                        + "                (select DEP."+childColumn+"\n"
                        + "                   from DEPARTMENT DEP\n"
                        + "                   join DISTRIBUTIONPOINT DP\n"
                        + "                     on DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"
                        + "                   join WEAREREMPLOYMENT WE\n"
                        + "                     on WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                        + "                  where WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID))";
         return SQL;
 }
 
   /**
    * Gives field from the standard stock room location with the highest priority
    * @param fieldName - name of field from the table that should be returned
    * @return SQL sub select for the field
    */

   public String getFieldFromStandardLocation(String fieldName)
   {
       // RANK orders by ascending priority, then by the newest standard location id, so rank 1 is
       // the preferred location. Ties on both keys would return more than one row to a scalar
       // subselect.
       return  " (select WOLSRL."+ fieldName +"\n"
                   + "  from (select SL."+ fieldName +",\n"
                   + "               RANK() OVER(order by SDL.PRIORITY asc, SDL.STANDARDLOCATIONPERPRODUCT_ID desc) PRIO_RANK\n"
                   + "          from STOCKQUANTITY SQ\n"
                   + "         inner join STOCKROOMLOCATION SL\n"
                   + "            on SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\n"
                   + "         inner join STOCKRESERVATIONPERGRADE SRG\n"
                   + "            on SQ.STOCKRESERVATIONPERGRADE_ID =\n"
                   + "               SRG.STOCKRESERVATIONPERGRADE_ID\n"
                   + "         inner join STOCKDEFINITIONPERITEM SDI\n"
                   + "            on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID\n"
                   + "         inner join PRODUCTSIZE PS\n"
                   + "            on SDI.PRODUCT_ID = PS.PRODUCT_ID\n"
                   + "           and SDI.STOCKROOM_ID = SL.STOCKROOM_ID\n"
                   + "         inner join PRODUCT P\n"
                   + "            on PS.PRODUCT_ID = P.PRODUCT_ID\n"
                   + "         inner join SIZEDEFINITION SD\n"
                   + "            on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
                   + "           and SDI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID\n"
                   + "         inner join STANDARDLOCATIONPERPRODUCT SDL\n"
                   + "            on SQ.STOCKROOMLOCATION_ID = SDL.STOCKROOMLOCATION_ID\n"
                   + "           and SDL.PRODUCT_ID = P.PRODUCT_ID\n"
                   + "          left outer join STANDARDLOCATIONPERSIZE SPS\n"
                   + "            on SPS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
                   + "           and SPS.STANDARDLOCATIONPERPRODUCT_ID =\n"
                   + "               SDL.STANDARDLOCATIONPERPRODUCT_ID\n"
                   + "         where (SDL.DEFINEPERSIZE = 'N' or SPS.SIZEDEFINITION_ID is not null)\n"
                   + "           and SDI.CUSTOMEROWNED = 'N'\n"
                   + "           and SDI.CUSTOMER_ID is null\n"
                   + "           and SL.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n"
                   + "           and P.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n"
                   + "           and SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n"
                   + "           and SRG.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID) WOLSRL\n"
                   + " where WOLSRL.PRIO_RANK = 1)\n";
   }
    /**
     * Gives list of Workorder lines WOLReservations 
     * @param aWorkOrderLineID
     * @return list of Workorder lines WOLReservations
     * @throws ServerArchipelException
     */
    public List<WorkOrderFulfillmentDTO> getWOLReservationListOnPickListForWorkOrder(long aWorkOrderLineID)
                    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderFulfillmentDTO> workOrderFulfillmentList = new ArrayList<WorkOrderFulfillmentDTO>();
 
        try
        {
            // The WITH clause brings its own placeholders ahead of this query's; the binds below
            // must follow their order: language, baseline type, three picklist statuses, then the
            // work order line.
            String sqlStatement = "with PICKLLISTLINEINFO as\n"
                            + "(" + getStringForPickListLineInfo() + ")\n"
                            + "select PLLOI.QG_CODE_DESC,\n"
                            + "       PLLOI.QUANTITY,\r\n"
                            + "       LEAST(PLLOI.TOTAL_AVAILABLE, PLLOI.TOTAL_NEEDED),\n"
                            + "       PLLOI.STOCKRESERVATIONPERGRADE_ID,\n"
                            + "       PLLOI.STOCKTYPE,\n"
                            + "       PLLOI.SEQUENCENUMBER\n"
                            + "  from PICKLLISTLINEINFO PLLOI\n";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholder order is language, then work order line.
            int index = 1;
            // Binds the language of the quality grade description inside the picklist CTE.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // Binds PLO.BASELINETYPE to 1.
            stmt.setInt(index++, 1);
            // These three status codes fill the PL.STATUS_ID IN list; a picklist in any other
            // status is ignored.
            stmt.setLong(index++, appServerCache.getStatusID("PL", "20", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PL", "30", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PL", "50", getSession().getLocale()));
            stmt.setLong(index++, aWorkOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                index = 1;
                WorkOrderFulfillmentDTO workOrderFulfillmentReservation = new WorkOrderFulfillmentDTO();
                // Issue source 1 marks rows built from picklist reservations; 2 marks rows built
                // from preparations.
                workOrderFulfillmentReservation.setIssueFrom(1);
                workOrderFulfillmentReservation.setQualityGradeDescription(rs.getString(index++));
                int wolrQuantity = rs.getInt(index++);
                int toDoQuantity = rs.getInt(index++);
                
                // Need to correct quantity on reservation if more than one reservation on picklist
                if (!workOrderFulfillmentList.isEmpty())
                {
                	// Sums the to-do quantities already given to earlier rows, so later
                	// reservations on the same picklist only receive what is left of the row's
                	// LEAST(available, needed). Example: rows of 5 and 3 with a limit of 6 give 5,
                	// then 6 - 5 = 1.
                	int previousQuantity = workOrderFulfillmentList.stream().mapToInt(WorkOrderFulfillmentDTO::getToDoQuantity).sum();
                	
                	// Clamps at zero once earlier rows cover the limit, so the to-do quantity is
                	// never negative.
                	workOrderFulfillmentReservation.setToDoQuantity(previousQuantity >= toDoQuantity ? 0 :  toDoQuantity - previousQuantity);
                	
                }
                else
                	workOrderFulfillmentReservation.setToDoQuantity(Math.min(wolrQuantity,toDoQuantity));
                
                workOrderFulfillmentReservation.setStockReservationPerGradeID(rs.getLong(index++));
                workOrderFulfillmentReservation.setStockType(rs.getInt(index++));
                workOrderFulfillmentReservation.setSequenceNumber(rs.getInt(index++));
                workOrderFulfillmentList.add(workOrderFulfillmentReservation);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned after the handler runs, so a caller may
            // get a partial list.
            return workOrderFulfillmentList;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return workOrderFulfillmentList;
    }
    
    /**
     * Get all the prepared WOLS's
     * 
     * @param aWorkOrderLineID
     * @return List<WorkOrderFulfillmentDTO>
     * @throws ServerArchipelException
     */
    public List<WorkOrderFulfillmentDTO> getWOLPreparationListForWorkOrder(long aWorkOrderLineID)
                    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderFulfillmentDTO> workOrderFulfillmentList = new ArrayList<WorkOrderFulfillmentDTO>();
 
        try
        {
            String sqlStatement =
                            "select\t\t\t  (select QG.CODE || ' ' || QGD.DESCRIPTION\n"
                            + "            \t\t\tfrom QUALITYGRADE QG\n"
                            + "            \t\t\tleft outer join QUALITYGRADE_DESC QGD\n"
                            + "              \t\t\ton QGD.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n"
                            + "             \t\t\tand QGD.LANGUAGE_ID = ?\n"
                            + "           \t\t\twhere QG.QUALITYGRADE_ID = RIH.QUALITYGRADE_ID),\n"
                            + "       WOLP.QTYPREPARED - WOLP.QTYFILLED,\n"
                            + "       RIH.UNIQUEITEM_LINK_ID,\n"
                            + "       RIH.RECEIVEINSTOCKHISTORY_ID\n"
                            + "  from WORKORDERLINEPREPARATION WOLP\n"
                            + "  join RECEIVEINSTOCKHISTORY RIH on RIH.RECEIVEINSTOCKHISTORY_ID = WOLP.RECEIVEINSTOCKHISTORY_ID\n"
                            + "\t where WOLP.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, aWorkOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                index = 1;
                WorkOrderFulfillmentDTO workOrderFulfillmentPreparation = new WorkOrderFulfillmentDTO();
                workOrderFulfillmentPreparation.setIssueFrom(2);
                workOrderFulfillmentPreparation.setQualityGradeDescription(rs.getString(index++));
                // The to-do quantity is the prepared quantity minus the quantity already filled.
                workOrderFulfillmentPreparation.setToDoQuantity(rs.getInt(index++));
                long uniqueItemID = rs.getLong(index++);
                // A linked unique item gives stock type 2; a null link reads as 0 and gives stock
                // type 1.
                if(uniqueItemID > 0){
                	workOrderFulfillmentPreparation.setStockType(2);
                }
                else{
                	workOrderFulfillmentPreparation.setStockType(1);
                }
                // index is not advanced here because this is the last column read.
                workOrderFulfillmentPreparation.setReceiveInStockHistoryID(rs.getLong(index));
                workOrderFulfillmentList.add(workOrderFulfillmentPreparation);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // As above, a failure returns whatever rows were read before it.
            return workOrderFulfillmentList;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return workOrderFulfillmentList;
    }
 
    private String getStringForPickListLineInfo()
    {
        // QUANTITY is ended by \r\n and not \n; both are whitespace to the SQL, so the statement
        // still parses.
        return  " select WOL.WORKORDERLINE_ID,\n"
                        + "         WOLR.STOCKRESERVATIONPERGRADE_ID,\n"
                        + "         WOLR.QUANTITY,\r\n"
                        + "         WOLR.STOCKTYPE,\n"
                        + "         WOLR.SEQUENCENUMBER,\n"
                        + "      \t\t(select QG.CODE || ' ' || QGD.DESCRIPTION\n"
                        + "            \t\tfrom QUALITYGRADE QG\n"
                        + "            \t\tleft outer join QUALITYGRADE_DESC QGD\n"
                        + "              \t\ton QGD.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n"
                        + "             \t\tand QGD.LANGUAGE_ID = ?\n"
                        + "           \t\twhere QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID) QG_CODE_DESC,\n"
                        + getColumnsAvailableAndNeededQuantitiesForWorkOrderOnPicklist()
                        + getSQLFromAndWhereForPickListInfo();
    }
    
    private String getColumnsAvailableAndNeededQuantitiesForWorkOrderOnPicklist()
    {
        // For picklist type 1 or an origin with nothing picked yet, availability is what the line
        // picked minus everything already issued across all its origins. Otherwise it is this
        // origin's to-pick minus issued. Example: line picked 10 and origins issued 4 gives 6.
        return  "\t\t\tcase\n"
                        + "        \t\twhen PL.PICKLISTTYPE = 1 or PLO.QTYPICKED = 0 then\n"
                        + "          \t\tPLL.QTYPICKED -\n"
                        + "          \t\t(select sum(PLO1.QTYISSUED)\n"
                        + "             \tfrom PICKLISTLINEORIGIN PLO1\n"
                        + "            \t\twhere PLO1.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID)\n"
                        + "         \telse\n"
                        + "          \t\tPLO.QTYTOPICK - PLO.QTYISSUED\n"
                        + "       \tend TOTAL_AVAILABLE,\n"
                        + "       \tcase\n"
                        + "         \twhen PL.PICKLISTTYPE = 1 or PLO.QTYPICKED = 0 then\n"
                        + "          \t\tPLO.QTYTOPICK - PLO.QTYISSUED\n"
                        + "         \telse\n"
                        + "          \t\tPLO.QTYPICKED - PLO.QTYISSUED\n"
                        + "       \tend TOTAL_NEEDED";
    }
 
    private String getSQLFromAndWhereForPickListInfo()
    {
        // The joins tie each reservation to picklist lines of the same stock reservation and stock
        // type. A line with several reservations can therefore yield several rows, which the
        // caller spreads across them.
        return " from PICKLISTLINEORIGIN PLO\n"
                        + "    join WORKORDERLINERESERVATION WOLR\n"
                        + "      on PLO.BASELINETABLE_LINK_ID = WOLR.WORKORDERLINE_ID\n"
                        + "    join WORKORDERLINE WOL\n"
                        + "      on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID\n"
                        + "    join PICKLISTLINE PLL\n"
                        + "      on PLL.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n"
                        + "     and PLL.STOCKTYPE = WOLR.STOCKTYPE\n"
                        + "     and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID\n"
                        + "    join STOCKRESERVATIONPERGRADE SRG\n"
                        + "      on SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID\n"
                        + "    join PICKLIST PL\n"
                        + "      on PL.PICKLIST_ID = PLL.PICKLIST_ID\n"
                        + "   where PLO.BASELINETYPE = ?\n"
                        + "     and PL.STATUS_ID in (?, ?, ?)\n"	
                        + "\t\t\tand WOL.WORKORDERLINE_ID = ?";
    }
    
    public boolean shouldPrintNameLabel(long aWorkOrderLineID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = "select ET.PRINTNAMELABEL\n"
                            + "  from EMBLEMTEMPLATE ET\n"
                            + "  join WORKORDERLINE WOL\n"
                            + "    on WOL.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n"
                            + "   and WOL.WORKORDERLINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, aWorkOrderLineID);
            rs = stmt.executeQuery();
            // With no row, that is a line without an emblem template, the name label is printed.
            if(!rs.next())
            {
                return true;
            } else {
        	// index is still 1 here, so this reads PRINTNAMELABEL; any value other than "Y", null
        	// included, means no print.
        	return "Y".equals(rs.getString(index));
            }
            
        }
        catch (Exception sqle)
        {
            ExceptionHandlerServer.handle(sqle);
            // An error also means the name label is printed.
            return true;
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
    }

	public int getIssueAsForWorkOrderLineList(long workOrderLineID, Date deliveryDate) throws ServerArchipelException
	{
		// Returns the ISSUEAS value of the best matching customer product list entry
		// (exact size first, then the '*' size), or -1 when there is none.
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
		try
		{
			String sqlStatement = 
					"with PLPCINFO as\n" + 
		    		" ((select 1,\n" + 
		    		"          WOL.WORKORDERLINE_ID WOL_ID,\n" + 
		    		"          case\n" + 
		    		"            when (PLPC1.CUSTOMERRELATED = 'Y' and " +
		    		"\t\t\t\t\t\t\t\t\t(PLPC1.AUTOMATICSALES = 'Y' or RC.INVENTORYTRIGGER = 9)) then 1\n" +
		    		"            when PLPC1.CUSTOMERRELATED = 'Y' then 2\n" + 
		    		"            else 0\n" + 
		    		"          end ISSUEAS\n" + 
		    		"     from PRODUCTLISTPERCUSTOMER PLPC1\n" + 
		    		"     join WORKORDERLINE WOL\n" + 
		    		"       on WOL.PRODUCT_LINK_ID = PLPC1.PRODUCT_ID\n" + 
		    		"      and WOL.FINISHINGMETHOD_ID = PLPC1.FINISHINGMETHOD_ID\n" + 
		    		"      and WOL.SIZEDEFINITION_LINK_ID = PLPC1.SIZEDEFINITION_ID\n" + 
		    		"     join REASONCODE RC\n" + 
		    		"       on RC.REASONCODE_ID = WOL.REASONCODE_ID\n" + 
		    		"     join WORKORDER WO\n" + 
		    		"       on WO.CUSTOMER_LINK_ID = PLPC1.CUSTOMER_ID\n" + 
		    		"      and WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
		    		"    where PLPC1.DATEINACTIVE > ?\n" + 
		    		"      and PLPC1.DATEACTIVE <= ?\n" + 
		    		"      and WOL.WORKORDERLINE_ID = ?\n" + 
		    		"   union all\n" + 
		    		"   select 2,\n" + 
		    		"          WOL.WORKORDERLINE_ID WOL_ID,\n" + 
		    		"          case\n" + 
		    		"            when (PLPC1.CUSTOMERRELATED = 'Y' and " +
		    		"\t\t\t\t\t\t\t\t\t(PLPC1.AUTOMATICSALES = 'Y' or RC.INVENTORYTRIGGER = 9)) then 1\n" +
		    		"            when PLPC1.CUSTOMERRELATED = 'Y' then 2\n" + 
		    		"            else 0\n" + 
		    		"          end ISSUEAS\n" + 
		    		"     from PRODUCTLISTPERCUSTOMER PLPC1\n" + 
		    		"     join WORKORDERLINE WOL\n" + 
		    		"       on WOL.PRODUCT_LINK_ID = PLPC1.PRODUCT_ID\n" + 
		    		"      and WOL.FINISHINGMETHOD_ID = PLPC1.FINISHINGMETHOD_ID\n" + 
		    		"      and PLPC1.SIZEDEFINITION_ID =\n" + 
		    		"          (select SD.SIZEDEFINITION_ID\n" + 
		    		"             from SIZEDEFINITION SD\n" + 
		    		"            where SD.CODE = '*')\n" + 
		    		"     join REASONCODE RC\n" + 
		    		"       on RC.REASONCODE_ID = WOL.REASONCODE_ID\n" + 
		    		"     join WORKORDER WO\n" + 
		    		"       on WO.CUSTOMER_LINK_ID = PLPC1.CUSTOMER_ID\n" + 
		    		"      and WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
		    		"    where PLPC1.DATEINACTIVE > ?" +
		    		"      and PLPC1.DATEACTIVE <= ?\n" + 
		    		"      and WOL.WORKORDERLINE_ID = ?) order by 1)\n" + 
		    		"select PLPCINFO.ISSUEAS from PLPCINFO where ROWNUM = 1 ";

			// The first UNION branch matches the line's exact size and is tagged 1, the second
			// matches the '*' size and is tagged 2; "order by 1" puts exact-size rows first and
			// ROWNUM = 1 keeps only the first, so an exact match wins over the wildcard.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order follows the placeholders: DATEINACTIVE > date, DATEACTIVE <= date, line
			// ID, then the same three again for the '*' branch. With delivery date D, an entry
			// counts when its DATEACTIVE <= D < DATEINACTIVE.
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index++, workOrderLineID);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index, workOrderLineID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				// ISSUEAS is 1 when the entry is customer related and either sells automatically
				// or the reason code's inventory trigger is 9, 2 when it is only customer related,
				// and 0 otherwise.
				return rs.getInt(1);
			}
		}
		catch (Exception sqle) 
		{
			ExceptionHandlerServer.handle(sqle);
			// An error gives the same -1 as "no matching entry", so callers cannot tell a failed
			// query from a missing list entry.
			return -1;
		}

		finally 
		{
			DbUtils.close(rs, stmt);
		}

		return -1;
	}

	public boolean existsWorkOrderLineReservationToIssueForWorkOrder(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
					"select " + getColumnsAvailableAndNeededQuantitiesForWorkOrderOnPicklist() +
					"  from PICKLISTLINEORIGIN PLO\n" +
					"  join WORKORDERLINERESERVATION WOLR\n" + 
					"    on PLO.BASELINETABLE_LINK_ID = WOLR.WORKORDERLINE_ID\n" +
					"  join WORKORDERLINE WOL\n" + 
					"    on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID\n" + 
					"  join PICKLISTLINE PLL\n" + 
					"    on PLL.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" + 
					"   and PLL.STOCKTYPE = WOLR.STOCKTYPE\n" + 
					"   and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID\n" +
					"  join PICKLIST PL\n" + 
					"    on PL.PICKLIST_ID = PLL.PICKLIST_ID\n" + 
					" where PLO.BASELINETYPE = ?\n" + 
					"   and PL.STATUS_ID in (?, ?, ?)\n" +
					"   and WOL.WORKORDER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Baseline type 1 restricts the picklist origins to work order lines, because
			// BASELINETABLE_LINK_ID is joined to the line ID.
			stmt.setInt(index++, 1);
			// Only picklists in status codes 20, 30 or 50 count; each code is resolved to its
			// status ID through the cache for the session locale.
			stmt.setLong(index++, appServerCache.getStatusID("PL", "20", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PL", "30", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PL", "50", getSession().getLocale()));
			stmt.setLong(index, workOrderID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// The first two selected columns are available and needed quantities; one row with
				// both above zero is enough to return true.
				if (rs.getInt(index++) > 0 && rs.getInt(index) > 0)
					return true;
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public List<WorkOrderLineDTO> getWorkOrderLineList(long workOrderID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WorkOrderLineDTO> workOrderLineInfoList = new ArrayList<>();

		try 
		{
			String sqlStatement = 
					"select WOL.WORKORDERLINE_ID,\n" + 
					"         P.CODE PROD_CODE,\n" + 
					getCFsDescriptionSubSelect(	"WOL.PRODUCT_LINK_ID", 
												"PRODUCT") + 
					" PROD_DESC,\n" + 
					"          SD.CODE SD_CODE,\n" + 
					getCFsDescriptionSubSelect(	"WOL.FINISHINGMETHOD_ID", 
												"FINISHINGMETHOD") +
					" FM_DESC, " +
					"         WOL.INSTRUCTIONS,\n" + 
					"         WOL.PREWASH\n" + 
					"    from WORKORDER WO\n" + 
					"    join WORKORDERLINE WOL\n" + 
					"      on WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
					"    join PRODUCT P\n" + 
					"      on P.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" + 
					"    join SIZEDEFINITION SD\n" + 
					"      on SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" + 
					"    join FINISHINGMETHOD FM\n" + 
					"      on FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" + 
					"    where WO.WORKORDER_ID = ?\n" + 
					"    and (exists\n" + 
					"        (select 1\n" + 
					"           from WORKORDERLINERESERVATION WOLR\n" + 
					"          where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) or exists\n" + 
					"        (select 1\n" + 
					"           from WORKORDERLINEPREPARATION WOLP\n" + 
					"          where WOLP.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID))";

			
			// The two description subselects each take the current language ID, so the language is
			// bound twice before the work order ID, in the order the subselects appear in the
			// select list.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, workOrderID);

			rs = stmt.executeQuery();

			// Only lines that have at least one reservation or one preparation are returned; a
			// work order with neither gets an empty list, as does a failed query.
			while (rs.next()) 
			{
				index = 1;
				WorkOrderLineDTO workOrderLineInfo = new WorkOrderLineDTO(rs.getLong(index++));
				workOrderLineInfo.setProductCode(rs.getString(index++));
				workOrderLineInfo.setProductDescription(rs.getString(index++));
				workOrderLineInfo.setSizeDefinitionCode(rs.getString(index++));
				workOrderLineInfo.setFinishingMethodDescription(rs.getString(index++));
				workOrderLineInfo.setWorkOrderLineInstruction(rs.getString(index++));
				workOrderLineInfo.setPrewash(rs.getInt(index));
				workOrderLineInfoList.add(workOrderLineInfo);				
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
		return workOrderLineInfoList;
	}

	public Map<Long, List<WorkOrderFulfillmentModificationDTO>> getRequestedWorkOrderLineModifications(List<Long> workOrderLineIDs)
															throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Every requested ID gets an entry, even one with no modifications. distinct() is required
		// because toMap throws on duplicate keys.
		Map<Long, List<WorkOrderFulfillmentModificationDTO>> workOrderFulfillmentModificationMap = workOrderLineIDs.stream() // convert list to stream
                 .distinct().collect(Collectors.toMap(Function.identity(), p -> new ArrayList<>()));

				
		try 
		{
			String sqlStatement = 
					"select WOLM.WORKORDERLINE_ID,\n" + 
					"      \tM.MODIFICATION_ID,\n" + 
					"       NVL((" +
						getCFsDescriptionSubSelect("M.MODIFICATION_ID", "MODIFICATION") +
						"), M.CODE),\n" + 
					"       WOLM.SEQUENCENUMBER\n" + 
					"    from WORKORDERLINEMODIFICATION WOLM, MODIFICATION M\n"+
					" \twhere WOLM.MODIFICATION_ID = M.MODIFICATION_ID\n" + 
					"   \tand WOLM.WORKORDERLINE_ID in (" + getParams(workOrderLineIDs.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The description subselect comes before the IN list in the SQL, so the language ID
			// takes the first placeholder.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			for (int i = 0; i < workOrderLineIDs.size(); i++)
				stmt.setLong(index++, workOrderLineIDs.get(i));

			rs = stmt.executeQuery();

			while (rs.next()) 
			{
				index = 1;
				long workOrderLineID = rs.getLong(index++);

				WorkOrderFulfillmentModificationDTO requestedModification = new WorkOrderFulfillmentModificationDTO();
				requestedModification.setModificationID(rs.getLong(index++));
				// NVL falls back to the modification code when no description exists for the
				// current language.
				requestedModification.setModificationDescription(rs.getString(index++));
				requestedModification.setSequenceNumber(rs.getShort(index));

				// The row's line ID is always one of the bound IDs, so the map lookup finds the
				// list created above.
				workOrderFulfillmentModificationMap.get(workOrderLineID).add(requestedModification);
			}
		} 
		catch (Exception sqle) 
		{
			ExceptionHandlerServer.handle(sqle);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return workOrderFulfillmentModificationMap;
	}
	
	public void updateAvailabilityForWorkOrderLines(List<Long> workOrderLineIDs, int availability) throws ServerArchipelException	
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
        	String sql = "update WORKORDERLINE WOL\n"
                         + "   set WOL.AVAILABILITY = ?, WOL.AVAILABILITYTIMESTAMP = ?\n"
                         + " where WOL.WORKORDERLINE_ID in (" + getParams(workOrderLineIDs.size()) + " )";

            stmt = con.prepareStatement(sql);

            int index = 1;
            stmt.setInt(index++, availability);
            // The timestamp comes from the application server clock, not the database clock.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            for (Long wolID : workOrderLineIDs)
            	stmt.setLong(index++, wolID);
            
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}
	
	public long getTotalQuantityOrderedForWo(long woID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatment = null;
		ResultSet rs = null;

		try {
			sqlStatment = 
				"select sum(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)\r\n" +
				"  from WORKORDERLINE WOL\r\n" + 
				" where WOL.WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(1, woID);
			rs = stmt.executeQuery();
			if(rs.next())
				return rs.getLong(1);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public List<WorkOrderLine> loadWorkOrderLinesForAvailabilityCalculation(List<Long> workOrderLinesIDs) throws ServerArchipelException	
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	String sql = 
        			 "select WOL.WORKORDERLINE_ID,\r\n" + 
        		     "       WOL.QUANTITYORDERED,\r\n" + 
        		     "       WOL.QUANTITYFILLED,\r\n" + 
        		     "       WOL.QUANTITYCANCELLED,\r\n" + 
        		     "       WOL.FINISHINGMETHOD_ID,\r\n" + 
        		     "       WOL.CODEUNIQUELY,\r\n" + 
        		     "       P.PRODUCT_ID,\r\n" + 
        		     "       P.CODE,\r\n" + 
        		     "       P.RECORDPASSIVESTOCK,\r\n" + 
        		     "       P.SHOWONPICKLISTRSC,\r\n" + 
        		     "       P.DELIVERFROMONPICKLISTRSC_MO,\r\n" + 
        		     "       SD.SIZEDEFINITION_ID,\r\n" + 
        		     "       SD.CODE,\r\n" + 
        		     "       QG.QUALITYGRADE_ID,\r\n" + 
        		     "       QG.PRIORITY,\r\n" + 
        		     "       WO.WORKORDER_ID,\r\n" + 
        		     "       WO.WORKORDERNUMBER,\r\n" + 
        		     "       WO.ORIGIN,\r\n" + 
        		     "       WO.DELIVERFROM,\r\n" + 
        		     "       WO.DRIVERSALES,\r\n" + 
        		     "       WO.MOUNTINGORDERSALES,\r\n" + 
        		     "       WO.ALLOWPHASEDELIVERY,\r\n" + 
        		     "       WO.CUSTOMEROWNED,\r\n" + 
        		     "       WO.PROCESSINGSTOCKROOM_ID,\r\n" + 
        		     "       WO.NEEDEDDATE,\r\n" + 
        		     "       WO.STATUS_ID,\r\n" + 
        		     "       WO.CUSTOMER_LINK_ID,\r\n" + 
        		     "       CST.CUSTOMERRELATED\r\n" + 
        		     "  from WORKORDERLINE WOL\r\n" + 
        		     "  join WORKORDER WO\r\n" + 
        		     "    on WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" + 
        		     "  join PRODUCT P\r\n" + 
        		     "    on WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\r\n" + 
        		     "  join SIZEDEFINITION SD\r\n" + 
        		     "    on WOL.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID\r\n" + 
        		     "  join QUALITYGRADE QG\r\n" + 
        		     "    on WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID\r\n" + 
        		     "  left outer join CUSTOMER CST\r\n" + 
        		     "    on WO.CUSTOMER_LINK_ID = CST.CUSTOMER_ID\r\n" + 
        		     " where WOL.WORKORDERLINE_ID in (" + getParams(workOrderLinesIDs.size()) + ")\r\n";


            stmt = con.prepareStatement(sql);

            int index = 1;
            for (Long wolID : workOrderLinesIDs)
            	stmt.setLong(index++, wolID);

            rs = stmt.executeQuery();
            return mapResultSetToWOLList(rs);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return Collections.emptyList();
        } finally {
            DbUtils.close(rs, stmt);
        }
	}
	
	/**
	 * The column reads here follow the select list in loadWorkOrderLinesForAvailabilityCalculation
	 * one for one; adding or moving a column there means changing this order.
	 */
	private List<WorkOrderLine> mapResultSetToWOLList(ResultSet rs) throws SQLException, ServerArchipelException
	{
		int index;
		List<WorkOrderLine> workOrderLineList = new ArrayList<>();
		while (rs.next())
		{
			index = 1;
			WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
			
			wol.setQuantityOrdered(rs.getInt(index++));
			wol.setQuantityFilled(rs.getInt(index++));
			wol.setQuantityCancelled(rs.getInt(index++));

			wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			// Y/N flag columns become booleans; any value other than "Y", including NULL, reads as
			// false.
			wol.setCodeUniquely("Y".equals(rs.getString(index++)));

			wol.setProduct(new Product(rs.getLong(index++)));
			wol.getProduct().setCode(rs.getString(index++));
			wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(index++)));
			wol.getProduct().setShowOnPickListRsc("Y".equals(rs.getString(index++)));
			wol.getProduct().setDeliverFromOnPickListRSCMO(rs.getInt(index++));

			wol.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			wol.getSizeDefinition().setCode(rs.getString(index++));
			wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
			wol.getRequestedGrade().setPriority(rs.getInt(index++));
			
			WorkOrder wo = new WorkOrder(rs.getLong(index++));
			wo.setWorkOrderNumber(rs.getLong(index++));
			wo.setOrigin(rs.getInt(index++));
			wo.setDeliverFrom(rs.getLong(index++));
			wo.setDriverSales("Y".equals(rs.getString(index++)));
			wo.setMountingOrderSales("Y".equals(rs.getString(index++)));
			wo.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));
			wo.setCustomerOwned("Y".equals(rs.getString(index++)));
			wo.setProcessingStockRoom(new StockRoom(rs.getLong(index++)));
			wo.setNeededDate(rs.getDate(index++));
			wo.setStatus(new Status(rs.getLong(index++)));
			// Loads the rest of the status record, since only its ID comes from this query.
			genericLoadInfo(wo.getStatus());
			
			long customerID = rs.getLong(index++);
			// wasNull refers to CUSTOMER_LINK_ID, just read; CUSTOMERRELATED is read only when a
			// customer exists.
			if(!rs.wasNull())
			{
				wo.setCustomer(new Customer(customerID));
				// index is not advanced because CUSTOMERRELATED is the last column.
				wo.getCustomer().setCustomerRelated(rs.getInt(index));
			} 
			
			wol.setWorkOrder(wo);
			workOrderLineList.add(wol);
		}
		return workOrderLineList;
	}
	
	public WorkOrderLine getWorkOrderLineForFacilityServices(long workOrderID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException 
	{
		WorkOrderLine wol =null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatment = null;
		ResultSet rs = null;


		int index = 1;

		try {
			sqlStatment = 
					"select WOL.WORKORDERLINE_ID,\r\n" + 
					"       WOL.REQUESTEDGRADE_ID,\r\n" + 
					"       WOL.REASONCODE_ID,\r\n" + 
					"       WOL.SALESPRICE,\r\n" + 
					"       WOL.DISCOUNTPERCENTAGE,\r\n" + 
					"       (select SDPI.STOCKROOM_ID\r\n" + 
					"          from WORKORDERLINERESERVATION WOLR,\r\n" + 
					"               STOCKRESERVATIONPERGRADE SRPG,\r\n" + 
					"               STOCKDEFINITIONPERITEM   SDPI\r\n" + 
					"         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" + 
					"           and SRPG.STOCKRESERVATIONPERGRADE_ID =\r\n" + 
					"               WOLR.STOCKRESERVATIONPERGRADE_ID\r\n" + 
					"           and SDPI.STOCKDEFINITIONPERITEM_ID =\r\n" + 
					"               SRPG.STOCKDEFINITIONPERITEM_ID " +
					"        fetch first 1 row only) SRID\r\n" + 
					"  from WORKORDERLINE WOL\r\n" + 
					" where WOL.WORKORDER_ID = ?\r\n" + 
					"   and WOL.PRODUCT_LINK_ID = ?\r\n" + 
					"   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
					"   and WOL.FINISHINGMETHOD_ID = ?";

			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(index++, workOrderID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index, finishingMethodID);

			rs = stmt.executeQuery();

			// Only the first matching line is used if several share product, size and finishing
			// method; with no match, or on an SQL error, the result is null.
			if (rs.next()) 
			{
				index = 1;
				wol = new WorkOrderLine(rs.getLong(index++));
				
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
			
				wol.setSalesPrice(rs.getDouble(index++));
				wol.setDiscount(rs.getDouble(index++));
				
				// The work order carries only its ID; the stock room set on it comes from the
				// reservation, not from WORKORDER.PROCESSINGSTOCKROOM_ID.
				wol.setWorkOrder(new WorkOrder(workOrderID));
				
				long stockRoomID = rs.getLong(index);
				if(!rs.wasNull())
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}
	
	/**
	 * Adds the quantity to the quantity already filled rather than replacing it, so a repeated
	 * call counts twice. The completion date is overwritten each time.
	 */
	public void updateQuantityFilledAndCompletionDateForFacilityServices(final long workOrderLineID, final int quantity, final Date CompletionDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update WORKORDERLINE WOL\r\n" + 
					"   set WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?,\r\n" + 
					"       WOL.COMPLETIONDATE = ?,\r\n" + 
					"       WOL.SYSTEMUSER_ID  = ?,\r\n" + 
					"       WOL.TIMESTAMP      = ?\r\n" + 
					" where WOL.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, quantity);
			stmt.setDate(index++, CompletionDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, workOrderLineID);
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	// Used for allowing replacements
	public WorkOrderLine getMinimumInfoForReplacementPerWol(long wolID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {
			String sqlStatement = "select WOL.REASONCODE_ID,\n" + 
					"       WO.ACTIVATEREPLACEMENTFLAG,\n" + 
					"       WO.STARTRENTFROM,\n" + 
					"       RC.INVENTORYTRIGGER\n" + 
					"  from WORKORDERLINE WOL join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
					"  join REASONCODE RC on WOL.REASONCODE_ID = RC.REASONCODE_ID\n" + 
					" where WOL.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			// Columns are read in the order of the select list, so that order and idx must change
			// together.
			if (rs.next()){
				int idx = 1;
				wol = new WorkOrderLine();
				wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				WorkOrder wo = new WorkOrder();
				wo.setActivateReplacementFlag(rs.getInt(idx++));
				wo.setStartRentFrom(rs.getInt(idx++));
				wol.setWorkOrder(wo);
				wol.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}

	
	/**
	 * Inserts every line of the work order in one batch, then the modifications and emblems of
	 * those lines. Does nothing when the order has no line list.
	 */
	public void createAllLines(WorkOrder workOrder) throws ServerArchipelException {
		if (workOrder.getAllWorkOrderLines() == null) return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATE);
			for(WorkOrderLine workOrderLine : workOrder.getAllWorkOrderLines()){
				// Computed before the insert because the executed-by value is one of the columns
				// written.
				workOrderLine.setExecutedBy(calculateExecutedBy(workOrderLine));
				
				// Each line gets a fresh id here, before binding, because the modification rows
				// inserted afterwards refer to it.
				workOrderLine.setID(getNextWorkOrderLineID());

			    int index = 1;
				stmt.setLong(index++, workOrderLine.getID());
				stmt.setLong(index++, workOrder.getID());
				stmt.setLong(index++, workOrderLine.getProduct().getID());
				stmt.setLong(index++, workOrderLine.getSizeDefinition().getID());
				stmt.setLong(index++, workOrderLine.getFinishingMethod().getID());
				stmt.setLong(index++, workOrderLine.getRequestedGrade().getID());
				if (workOrderLine.getReasonCode() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getReasonCode().getID());
				}
				stmt.setInt(index++, workOrderLine.getQuantityOrdered());
				stmt.setDate(index++, workOrderLine.getCompletionDate());
				stmt.setString(index++, workOrderLine.isCodeUniquely() ? "Y" : "N");
				stmt.setString(index++, workOrderLine.getInstructions());
				stmt.setInt(index++, workOrderLine.getQuantityFilled());
				stmt.setInt(index++, workOrderLine.getQuantityPendingOrder());
				stmt.setInt(index++, workOrderLine.getQuantityCancelled());
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				if (workOrderLine.getPurchaseOrderLine() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getPurchaseOrderLine().getID());
				}
				if (workOrderLine.getEmblemTemplate() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getEmblemTemplate().getID());
				}
				stmt.setInt(index++, workOrderLine.getQuantityPicked());
				stmt.setDate(index++, workOrderLine.getExpectedDate());
				stmt.setInt(index++, workOrderLine.getQuantitySubstitute());
				stmt.setDouble(index++, workOrderLine.getSalesPrice());
				stmt.setInt(index++, workOrderLine.getQuantityToBeCredited());
				stmt.setInt(index++, workOrderLine.getQuantityReturned());
				stmt.setDate(index++, workOrderLine.getSLADeliveryDate());
				stmt.setInt(index++, workOrderLine.getWearerGarmentBudgetValue());
				stmt.setDouble(index++, workOrderLine.getDiscount());
				stmt.setString(index++, workOrderLine.isSalesItem() ? "Y" : "N");
				stmt.setString(index++, workOrderLine.isStartService() ? "Y" : "N");
				stmt.setString(index++, workOrderLine.isToBeMounted() ? "Y" : "N");
				stmt.setInt(index++, workOrderLine.getQtyFirstDelivery());
				stmt.setInt(index++, workOrderLine.getQtyMounted());
				if (workOrderLine.getRentalQuantityAdjustment() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getRentalQuantityAdjustment().getID());
				}
				if (workOrderLine.getSalesEmployee1() != null){
					stmt.setLong(index++, workOrderLine.getSalesEmployee1().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				if (workOrderLine.getSalesEmployee2() != null){
					stmt.setLong(index++, workOrderLine.getSalesEmployee2().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setLong(index++, workOrderLine.getReplaceOption());
				if (workOrderLine.getOldWearerInventory() != null) {
					stmt.setLong(index++, workOrderLine.getOldWearerInventory().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setInt(index++, workOrderLine.getAvailability());
				stmt.setInt(index++, workOrderLine.getSalesPriceOrigin());
				stmt.setInt(index++, workOrderLine.getManualPriceChange());
				stmt.setInt(index++, workOrderLine.getQuantityPhaseIn());
				if (workOrderLine.getPhaseInWearerInventory() != null){
					stmt.setLong(index++, workOrderLine.getPhaseInWearerInventory().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setInt(index++, workOrderLine.getExecutedBy());
				if (workOrderLine.getDefaultSupplier() != null) {
					stmt.setLong(index++, workOrderLine.getDefaultSupplier().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setInt(index++, workOrderLine.getInitialIssued());
				stmt.setInt(index++, workOrderLine.getPrewash());
				stmt.setDate(index++, workOrderLine.getInternalShippingDate());
				// A sequence number of zero or less is stored as NULL rather than as a number.
				if (workOrderLine.getReplenishmentSequenceNumber() > 0) {
					stmt.setInt(index++, workOrderLine.getReplenishmentSequenceNumber());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				if (workOrderLine.getPolSequenceNumber() > 0) {
					stmt.setInt(index++, workOrderLine.getPolSequenceNumber());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setDate(index++, workOrderLine.getStartRentDate());
				stmt.setInt(index++, workOrderLine.getApprovalStatus());
				stmt.setInt(index++, workOrderLine.getMaxInventoryIncrease());
				stmt.setTimestamp(index++, workOrderLine.getAvailabilityTimestamp());
				if (workOrderLine.getSalesWearer() != null) {
					stmt.setLong(index++, workOrderLine.getSalesWearer().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.addBatch();
			}
			stmt.executeBatch();
			// Runs only after the line batch so that the line ids the modification rows point to
			// already exist.
			actionsAfterCreateAllLines(workOrder);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

/**
* Gets the next id for a new WorkOrderLine object
*/
	private long getNextWorkOrderLineID() throws SQLException {
		// Any failure is turned into an SQLException so that the batch in createAllLines stops and
		// goes to its handler.
		try {
			return getTableNextID(Transaction.getConnection(), "WORKORDERLINE");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
	}

	/**
	 * Resolves the execution mode of a line; the result is always at least 1. If any of the first
	 * three modifications has EXECUTEDBY 2 the answer is 2, otherwise the product size value is
	 * used, falling back to the size definition value when the product size holds 0. Any value of
	 * 1 or less, no row, or a failure all give 1.
	 */
	private int calculateExecutedBy(WorkOrderLine workorderline) throws ServerArchipelException {
		PreparedStatement stmExecutedBy = null;
		ResultSet rs = null;
		String sqlExecutedByForProductSize = "select DECODE(PS.EXECUTEDBY, 0, GREATEST(SD.EXECUTEDBY, 1), PS.EXECUTEDBY)\n" +
											"from PRODUCTSIZE PS join SIZEDEFINITION SD on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
											"where PS.PRODUCT_ID = ?\n" +
											"and PS.SIZEDEFINITION_ID = ?\n";

		String sqlExecutedByWithModifications = "select case\n" +
												"         when (select max(M.EXECUTEDBY) from MODIFICATION M\n" +
												"                where M.MODIFICATION_ID in (?, ?, ?)) = 2 then 2\n" +
												"         else\n " +
												"         (" +
												sqlExecutedByForProductSize +
												")\n" +
												"       end\n" +
												"  from DUAL";
		try {
			Connection con = Transaction.getConnection();
			int idx = 1;
			if (workorderline.getAllWorkOrderLineModification() != null &&
			!workorderline.getAllWorkOrderLineModification().isEmpty()) {
				List<WorkOrderLineModification> modificationList = workorderline.getAllWorkOrderLineModification();
				stmExecutedBy = con.prepareStatement(sqlExecutedByWithModifications);
				// The modification query always has three slots; missing ones are bound to -1 so
				// the IN list stays valid. Modifications beyond the third are not considered.
				stmExecutedBy.setLong(idx++, modificationList.get(0).getID());
				stmExecutedBy.setLong(idx++, modificationList.size() > 1 ? modificationList.get(1).getID() : -1);
				stmExecutedBy.setLong(idx++, modificationList.size() > 2 ? modificationList.get(2).getID() : -1);
			} else {
				stmExecutedBy = con.prepareStatement(sqlExecutedByForProductSize);
			}
			// Product and size follow the modification ids in the combined query, or start at 1 in
			// the plain one, so idx continues from wherever the branch left it.
			stmExecutedBy.setLong(idx++ ,workorderline.getProduct().getID());
			stmExecutedBy.setLong(idx, workorderline.getSizeDefinition().getID());
			rs = stmExecutedBy.executeQuery();
			if (rs.next() && rs.getInt(1) > 1) {
				return rs.getInt(1);
			} else {
				return 1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 1;
		}
		finally {
			DbUtils.close(rs, stmExecutedBy);
		}
	}

	/**
	 * Writes one modification row per modification of each line, keeping its sequence number, then
	 * creates the emblem lines for all lines. Lines with a null modification list are skipped; an
	 * empty list adds nothing.
	 */
	private void actionsAfterCreateAllLines(WorkOrder workOrder) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCreateModification = null;
		try {
			List<WorkOrderLine> wolWithModifications = workOrder.getAllWorkOrderLines()
				.stream()
				.filter(wol -> wol.getAllWorkOrderLineModification() != null)
				.collect(Collectors.toList());

			if (!wolWithModifications.isEmpty()) {
				stmtCreateModification = con.prepareStatement(ADD_MODIFICATION);
				for (WorkOrderLine workorderline : wolWithModifications) {
					List<WorkOrderLineModification> wolModificationList = workorderline.getAllWorkOrderLineModification();
					for (WorkOrderLineModification wolModif : wolModificationList) {
						int i = 1;
						stmtCreateModification.setLong(i++, workorderline.getID());
						stmtCreateModification.setLong(i++, wolModif.getID());
						stmtCreateModification.setShort(i++, wolModif.getSequenceNumber());
						stmtCreateModification.setLong(i++, getSysUserID());
						stmtCreateModification.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
						stmtCreateModification.addBatch();
					}
				}
				stmtCreateModification.executeBatch();
			}
			pdWorkOrderLineEmblem.createAllLines(workOrder.getAllWorkOrderLines());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtCreateModification);
		}
	}

	/**
	 * Only the first matching row is used; when several lines refer to the same wearer inventory,
	 * which one is returned is not defined by the query.
	 */
	public WorkOrderLine getWorkOrderLineBasedOnOldWearerInventory(final long wearerInventoryID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.WORKORDER_ID\n" + 
					"          from WORKORDERLINE WOL\n" + 
					"         where WOL.OLDWEARERINVENTORY_ID = ?\n"; 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if(rs.next()){
				wol = new WorkOrderLine(rs.getLong(1));
				wol.setWorkOrder(new WorkOrder(rs.getLong(2)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}
	
	public List<DTOIssueWorkOrdersInBatch> getProductsForIssueWorkOrdersInBatch(final SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOIssueWorkOrdersInBatch> list = new ArrayList<>();
		java.sql.Date now = java.sql.Date.valueOf(LocalDate.now());;
		long languageID = getSession().getCurrentLanguage().getID();
		long stockroomID = -1;

		// Custom filtering required
		SelectionCriteria.ConditionObject co = sc.getConditionForField("processingstockroom_id");
		// Stockroom is read out of the criteria to drive the stock sub-select; a value of -1 or
		// less leaves that column and its parameter out.
		if (co != null) {
			stockroomID = (long) co.getValue();
		}

		try {
			String sqlWith = "with WORKORDERLINEINFO as (\n" + getSQLForIssueWorkOrdersInBatch(sc);
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlWith += " AND " + sqlWhere;
			sqlWith += ")\n";

			String sqlStatement = "select WORKORDERLINEINFO.PRODUCT_LINK_ID, WORKORDERLINEINFO.PRODCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.PRODUCT_LINK_ID", "PRODUCT") + ",WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID, WORKORDERLINEINFO.SDCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ",WORKORDERLINEINFO.FINISHINGMETHOD_ID, WORKORDERLINEINFO.FMCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ",WORKORDERLINEINFO.REQUESTEDGRADE_ID, WORKORDERLINEINFO.QGCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.REQUESTEDGRADE_ID", "QUALITYGRADE") + ",WORKORDERLINEINFO.PRODUCTGROUP_ID, WORKORDERLINEINFO.PGCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.PRODUCTGROUP_ID", "PRODUCTGROUP") + ",sum(WORKORDERLINEINFO.QUANTITYORDERED - WORKORDERLINEINFO.QUANTITYCANCELLED) as TOTAL\n" + 
					",sum(WORKORDERLINEINFO.QUANTITYFILLED) as FILLED\n" + 
					",WORKORDERLINEINFO.COG, WORKORDERLINEINFO.CUSTRELID\n" + 
					",(select CUST.CUSTOMERNUMBER from CUSTOMER CUST where CUST.CUSTOMER_ID = WORKORDERLINEINFO.CUSTRELID)\n" +
					",(select CUST.NAME from CUSTOMER CUST where CUST.CUSTOMER_ID = WORKORDERLINEINFO.CUSTRELID)\n" +
					(stockroomID > 0 ? 
						",(select sum(SQ.QTYNONUNIQUE) from STOCKDEFINITIONPERITEM SDI\n" + 
						"    join STOCKRESERVATIONPERGRADE SRG on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\n" + 
						"\t\t join STOCKQUANTITY SQ on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n" + 
						"  where SDI.STOCKROOM_ID = ?\n" + 
						"\t\tand SDI.PRODUCT_ID = WORKORDERLINEINFO.PRODUCT_LINK_ID\n" + 
						"\t\tand SDI.SIZEDEFINITION_ID = WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID\n" + 
						"\t\tand nvl(SDI.CUSTOMER_ID, -1) = WORKORDERLINEINFO.CUSTRELID\n" + 
						"\t\tand SDI.CUSTOMEROWNED = WORKORDERLINEINFO.COG\n" + 
						"\t\tand SRG.QUALITYGRADE_ID = WORKORDERLINEINFO.REQUESTEDGRADE_ID)\n"
					: ""
					) +
					"from WORKORDERLINEINFO\n" + 
					"group by WORKORDERLINEINFO.PRODUCT_LINK_ID,\n" + 
					"         WORKORDERLINEINFO.PRODCODE,\n" + 
					"         WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID,\n" + 
					"         WORKORDERLINEINFO.SDCODE,\n" + 
					"         WORKORDERLINEINFO.FINISHINGMETHOD_ID,\n" + 
					"         WORKORDERLINEINFO.FMCODE,\n" + 
					"         WORKORDERLINEINFO.REQUESTEDGRADE_ID,\n" + 
					"         WORKORDERLINEINFO.QGCODE,\n" + 
					"         WORKORDERLINEINFO.PRODUCTGROUP_ID,\n" + 
					"         WORKORDERLINEINFO.PGCODE,\n" + 
					"         WORKORDERLINEINFO.COG,\n" + 
					"         WORKORDERLINEINFO.CUSTRELID";

			stmt = con.prepareStatement(sqlWith + sqlStatement);
			stmt.setFetchSize(100);
			int idx = 1;
			// Current date parameters of the inner query
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);

			if (sc != null) {
				doBindVariables(idx, stmt, sc);
				// Advances past every parameter the criteria bound, so the language ids that
				// follow land on the right placeholders.
				idx += sc.getNoOfConditionsUsedToBindVariables();
			}

			// Languages used in statement
			for (int i = 0; i < 5; i++) {
				stmt.setLong(idx++, languageID);
			}

			// The stockroom parameter exists only when the stock sub-select was added to the
			// statement, so it is bound only under the same condition.
			if (stockroomID > 0) {
				stmt.setLong(idx, stockroomID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				DTOIssueWorkOrdersInBatch product = new DTOIssueWorkOrdersInBatch();
				product.setProductId(rs.getLong(idx++));
				product.setProductCode(rs.getString(idx++));
				product.setProductDescription(rs.getString(idx++));
				product.setSizeId(rs.getLong(idx++));
				product.setSizeCode(rs.getString(idx++));
				product.setSizeDescription(rs.getString(idx++));
				product.setFinMethodId(rs.getLong(idx++));
				product.setFinMethodCode(rs.getString(idx++));
				product.setFinMethodDescription(rs.getString(idx++));
				product.setGradeId(rs.getLong(idx++));
				product.setGradeCode(rs.getString(idx++));
				product.setGradeDescription(rs.getString(idx++));
				product.setProductGroupId(rs.getLong(idx++));;
				product.setProductGroupCode(rs.getString(idx++));
				product.setProductGroupDescription(rs.getString(idx++));
				product.setTotal(rs.getInt(idx++));
				product.setFilled(rs.getInt(idx++));
				product.setTodo(product.getTotal() - product.getFilled());
				product.setCustomerOwned("Y".equals(rs.getString(idx++)));
				long customerRelatedID = rs.getLong(idx++);
				product.setCustomerRelatedID(customerRelatedID);
				// The customer number and name columns are always selected; when there is no
				// related customer they are skipped, so idx must still move by two to reach the
				// stock column.
				if (customerRelatedID > 0) {
					product.setRelatedCustomerNumber(rs.getLong(idx++));
					product.setRelatedCustomerName(rs.getString(idx++));
				} else {
					idx += 2;
				}

				if (stockroomID > 0) {
					product.setAvailableStock(rs.getInt(idx));
				}
				list.add(product);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
    /**
     * Builds the full statement for issuing work orders in batch. Product, size, finishing method,
     * grade, customer and load joins are always on, so the code columns and CUSTRELID can always
     * be resolved. The location and wearer joins are added only when the criteria carry those
     * fields. Because load is on, the caller must bind the four PLPC date placeholders before any
     * criteria values.
     */
    private String getSQLForIssueWorkOrdersInBatch(SelectionCriteria sc) throws ServerArchipelException {
        // A filter counts as set when the criteria hold a condition for that field name; with null
        // criteria every optional join is left out.
        boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
        boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint")!= null;
        boolean departmentFilter = sc != null && sc.getConditionForField("department")!= null;
        boolean wearerFilter = sc != null && sc.getConditionForField("wearer_ID")!= null;

        DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
        dtoSelectionFilter.setManageByBUFilter(manageByBUFilter)
                          .setProductGroupFilter(true)
                          .setProductFilter(true)
                          .setSizeFilter(true)
                          .setFmFilter(true)
                          .setGradeFilter(true)
                          .setCustomerFilter(true)
                          .setDeliveryPointFilter(deliveryPointFilter)
                          .setDepartmentFilter(departmentFilter)
                          .setWearerFilter(wearerFilter)
                          .setLoad(true);

        // COG is 'N' when the work order has no wearer employment or no active PLPC row matches,
        // since nvl turns the missing AUTOMATICSALES into 'N'.
        return "select WOL.PRODUCT_LINK_ID, P.CODE PRODCODE, \n" +
               "       WOL.SIZEDEFINITION_LINK_ID, SZ.CODE SDCODE,\n" +
               "       WOL.FINISHINGMETHOD_ID, FM.CODE FMCODE,\n" +
               "       WOL.REQUESTEDGRADE_ID, QG.CODE QGCODE,\n" +
               "       P.PRODUCTGROUP_ID, PG.CODE PGCODE,\n" +
               "       case when WO.WEAREREMPLOYMENT_LINK_ID is not null then nvl(PLPC.AUTOMATICSALES,'N') else 'N' end as COG," +
               "        case\n" +
               "           when (PLPC.AUTOMATICSALES = 'Y' and WO.WEAREREMPLOYMENT_LINK_ID is not null) or PLPC.CUSTOMERRELATED = 'Y' then\n" +
               "            case\n" +
               "              when CUSTOMER.CUSTOMERRELATED = 2 then\n" +
               "               (select CU.CUSTOMER_ID\n" +
               "                  from CUSTOMER CU\n" +
               "                 where CU.CUSTOMER_ID = CUSTOMER.DEBTOR_ID)\n" +
               "              when CUSTOMER.CUSTOMERRELATED = 3 then\n" +
               "               (select CU.CUSTOMER_ID\n" +
               "                  from CUSTOMER CU\n" +
               "                 where CU.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID)\n" +
               "              when CUSTOMER.CUSTOMERRELATED = 4 then\n" +
               "               (select CU.CUSTOMER_ID\n" +
               "                  from CUSTOMER CU\n" +
               "                 where CU.CUSTOMER_ID = CUSTOMER.COMMONCUSTOMER_ID)\n" +
               "              when CUSTOMER.CUSTOMERRELATED = 5 then\n" +
               "               (select CU.CUSTOMER_ID\n" +
               "                  from CUSTOMER CU\n" +
               "                 where CU.CUSTOMER_ID = CUSTOMER.OTHERCUSTOMER_ID)\n" +
               "              else CUSTOMER.CUSTOMER_ID\n" +
               "            end\n" +
               "           else -1\n" +
               "         end as CUSTRELID," +
               "        WOL.QUANTITYORDERED,\n" +
               "        WOL.QUANTITYCANCELLED,\n" +
               "        WOL.QUANTITYFILLED\n" +
                getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
    }

    /**
     * Joins are added in dependency order. PRODUCT is joined whenever the product group filter is
     * on, because the PRODUCTGROUP join reads P.PRODUCTGROUP_ID. WEAREREMPLOYMENT is joined for
     * any of the delivery point, department or wearer filters, because all three reach their
     * tables through WE. That join is an inner join, so lines whose work order has no wearer
     * employment drop out as soon as one of those filters is set. The load block adds four date
     * placeholders, two for the PLPC range and two in the not exists subquery. These come before
     * the fixed where clause, so their values must be bound ahead of any criteria values.
     */
    private String getSQLFromForIssueWorkOrdersInBatch(DTOWorkOrderLineSelectionFilter dtoSelectionFilter) throws ServerArchipelException {
        return "  from WORKORDERLINE WOL\n" +
               "  join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
               ((dtoSelectionFilter.isManageByBUFilter())? "  join STOCKROOM SR on WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n" : "") +
               ((dtoSelectionFilter.isProductFilter() || dtoSelectionFilter.isProductGroupFilter())? "  join PRODUCT P on WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" : "") +
               (dtoSelectionFilter.isProductGroupFilter()? "  join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n" : "") +
               (dtoSelectionFilter.isSizeFilter()? "  join SIZEDEFINITION SZ on WOL.SIZEDEFINITION_LINK_ID = SZ.SIZEDEFINITION_ID\n" : "") +
               (dtoSelectionFilter.isFmFilter()? "  join FINISHINGMETHOD FM on WOL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" : "") +
               (dtoSelectionFilter.isCustomerFilter()? " left outer join CUSTOMER on WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\n" : "") +
               (dtoSelectionFilter.isGradeFilter()? "  join QUALITYGRADE QG on WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID\n" : "") +
               ((dtoSelectionFilter.isDeliveryPointFilter() || dtoSelectionFilter.isDepartmentFilter() || dtoSelectionFilter.isWearerFilter())? "  join WEAREREMPLOYMENT WE  on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n" : "") +
               (dtoSelectionFilter.isDeliveryPointFilter()? "  left outer join GARMENTDISPENSER GD on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\n" +
                                                            "  left outer join LOCKER L on L.LOCKER_ID = WE.LOCKER_ID\n" +
                                                            "  join DELIVERYPOINT_LINK DP on DP.DELIVERYPOINT_LINK_ID = COALESCE(WE.DELIVERYPOINT_ID, L.DELIVERYPOINT_ID, GD.DELIVERYPOINT_ID)" 
                                                          : "") +
               (dtoSelectionFilter.isDepartmentFilter()? "  join DISTRIBUTIONPOINT_LINK DISTRP on DISTRP.DISTRIBUTIONPOINT_LINK_ID = WE.DISTRIBUTIONPOINT_ID\n" +
                                                         "  join DEPARTMENT_LINK D on D.DEPARTMENT_LINK_ID = DISTRP.DEPARTMENT_LINK_ID\n" 
                                                       : "") +
               (dtoSelectionFilter.isWearerFilter()?"  join WEARER W on W.WEARER_ID = WE.WEARER_ID\n":"")+
               (dtoSelectionFilter.isLoad()? "  join REASONCODE RC  on WOL.REASONCODE_ID = RC.REASONCODE_ID\n" +
                                             "  left outer join PRODUCTLISTPERCUSTOMER PLPC\n" +
                                             "      on PLPC.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" +
                                             "     and PLPC.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" +
                                             "     and PLPC.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" +
                                             "     and PLPC.DATEACTIVE <= ?\n" +
                                             "     and PLPC.DATEINACTIVE >= ?\n" +
                                             "     and (PLPC.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID or\n" +
                                             "         (PLPC.SIZEDEFINITION_ID = "+getSpecialSizeStarID()+" and not exists\n" +
                                             "          (select 1\n" +
                                             "              from PRODUCTLISTPERCUSTOMER PLPC1\n" +
                                             "             where PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                                             "               and PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                                             "               and PLPC1.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                                             "               and PLPC1.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
                                             "               and PLPC1.DATEACTIVE <= ?\n" +
                                             "               and PLPC1.DATEINACTIVE >= ?)))" 
                                           : "") +
                getFixedWhereClauseForIssueInBatch();
    }
    
    /**
     * Pool variant: the joins are fixed rather than filter driven. Delivery point, distribution
     * point and department come straight from the work order through outer joins, so work orders
     * without them are kept. It carries the same four date placeholders as the load block.
     */
    private String getSQLFromForIssuePoolWorkOrdersInBatch() throws ServerArchipelException {
        return " from WORKORDERLINE WOL\n" +
               " join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
               " join STOCKROOM SR on WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n" +
               " left outer join CUSTOMER on WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\n" +
               " left outer join DELIVERYPOINT_LINK DP on DP.DELIVERYPOINT_LINK_ID = WO.DELIVERYPOINT_LINK_ID\n" +
               " left outer join DISTRIBUTIONPOINT_LINK DISTRP on DISTRP.DISTRIBUTIONPOINT_LINK_ID = WO.DISTRIBUTIONPOINT_LINK_ID\n" +
               " left outer join DEPARTMENT_LINK D on D.DEPARTMENT_LINK_ID = DISTRP.DEPARTMENT_LINK_ID\n" +
               " join REASONCODE RC  on WOL.REASONCODE_ID = RC.REASONCODE_ID\n" +
               " left outer join PRODUCTLISTPERCUSTOMER PLPC\n" +
               "      on PLPC.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" +
               "     and PLPC.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" +
               "     and PLPC.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" +
               "     and PLPC.DATEACTIVE <= ?\n" +
               "     and PLPC.DATEINACTIVE >= ?\n" +
               "     and (PLPC.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID or\n" +
               "         (PLPC.SIZEDEFINITION_ID = " + getSpecialSizeStarID() + " and not exists\n" +
               "          (select 1\n" +
               "              from PRODUCTLISTPERCUSTOMER PLPC1\n" +
               "             where PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
               "               and PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
               "               and PLPC1.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
               "               and PLPC1.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
               "               and PLPC1.DATEACTIVE <= ?\n" +
               "               and PLPC1.DATEINACTIVE >= ?)))" +
               getFixedWhereClauseForIssueInBatch();
    }

    /**
     * Returns a clause that starts with "where", so callers append further criteria with " AND ".
     * The status ids are looked up for the current session locale on every call and written into
     * the text as literals, not bound.
     */
    private String getFixedWhereClauseForIssueInBatch() throws ServerArchipelException {

        long statusIdNew = appServerCache.getStatusID("WO", "10", getSession().getLocale());
        long statusIdInProgress = appServerCache.getStatusID("WO", "20", getSession().getLocale());
        long statusIdInProgressWithPrio = appServerCache.getStatusID("WO", "25", getSession().getLocale());

        // Only lines with quantity still open are kept. For example, ordered 10, cancelled 2 and
        // filled 5 leaves 3 and is included. Ordered 10, cancelled 3 and filled 7 leaves 0 and is
        // excluded.
        return " where WO.ORIGIN < 6\n" +
                "   and WO.STATUS_ID in ("+statusIdNew+","+statusIdInProgress+","+statusIdInProgressWithPrio+")\n"+
               "   and WOL.QUANTITYORDERED > WOL.QUANTITYCANCELLED + WOL.QUANTITYFILLED\n";
    }

    /**
     * Lists the distinct product groups of open work order lines matching the criteria. The
     * product group join is forced on so PG.CODE is available.
     */
    public List<ProductGroup> getProductGroupsLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductGroup> productGroupList = new ArrayList<ProductGroup>();

        long languageID = getSession().getCurrentLanguage().getID();
        try {
            boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            // The customer join is on only when the criteria filter on customer. Load stays off
            // here, so the statement has no date placeholders.
            boolean customerFilter = sc != null && sc.getConditionForField("customer_link_id") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint")!= null;
            boolean departmentFilter = sc != null && sc.getConditionForField("department")!= null;
            boolean wearerFilter = sc != null && sc.getConditionForField("wearer_ID")!= null;

            DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
            dtoSelectionFilter.setManageByBUFilter(manageByBUFilter)
                              .setProductGroupFilter(true)
                              .setCustomerFilter(customerFilter)
                              .setDeliveryPointFilter(deliveryPointFilter)
                              .setDepartmentFilter(departmentFilter)
                              .setWearerFilter(wearerFilter);

            // get Product groups based on work order lines filtered by selected issuing criteria
            String  sqlSelect = "select P.PRODUCTGROUP_ID, PG.CODE,\n" +
                                getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID","PRODUCTGROUP") + "\n" +
                                getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);

            // apply selection criteria
            String sqlWhere = getSQLWhere(sc);
            // The criteria text is appended after the fixed where clause and before group by. If
            // it came after group by, the statement would be invalid.
            if (sqlWhere != null) {
                sqlSelect += " AND " + sqlWhere;
            }

            // prepare group by clause
            String sqlGroupBy = " group by P.PRODUCTGROUP_ID, PG.CODE";

            // compose final statement
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            // Rows are fetched from the database in blocks of 100.
            stmt.setFetchSize(100);
            int idx = 1;
            // The language id fills the first placeholder, which appears in the select list ahead
            // of the criteria placeholders. The criteria values are then bound starting at index
            // 2.
            stmt.setLong(idx++, languageID);
            if (sc != null) {
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            // Columns are read by position: the id, then the code, then the description from the
            // subselect.
            while (rs.next()) {
                idx = 1;
                ProductGroup productGroup = new ProductGroup();
                productGroup.setID(rs.getLong(idx++));
                productGroup.setCode(rs.getString(idx++));
                productGroup.setDescription(rs.getString(idx));

                // add to list
                productGroupList.add(productGroup);
            }

        } catch (Exception e) {
            // If the handler returns instead of rethrowing, the method still returns the list with
            // whatever rows were read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement but not the connection, which belongs to the
            // current transaction.
            DbUtils.close(rs, stmt);
        }
        return productGroupList;
    }

    /**
     * Lists the distinct sizes of open work order lines matching the criteria. The product join is
     * added only when the criteria filter on product, since nothing else in this statement needs
     * it.
     */
    public List<SizeDefinition> getSizeDefinitionsLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SizeDefinition> sizeDefinitionList = new ArrayList<SizeDefinition>();

        // Read before the try block, so a failure getting the session language is not passed to
        // the exception handler.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            boolean productFilter = sc != null && sc.getConditionForField("product") != null;
            boolean customerFilter = sc != null && sc.getConditionForField("customer_link_id") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint")!= null;
            boolean departmentFilter = sc != null && sc.getConditionForField("department")!= null;
            boolean wearerFilter = sc != null && sc.getConditionForField("wearer_ID")!= null;

            DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
            dtoSelectionFilter.setManageByBUFilter(manageByBUFilter)
                              .setProductFilter(productFilter)
                              .setSizeFilter(true)
                              .setCustomerFilter(customerFilter)
                              .setDeliveryPointFilter(deliveryPointFilter)
                              .setDepartmentFilter(departmentFilter)
                              .setWearerFilter(wearerFilter);

            // get Product sizes based on work order lines filtered by selected issuing criteria
            String  sqlSelect = "select WOL.SIZEDEFINITION_LINK_ID, SZ.CODE,\n" +
                                getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID","SIZEDEFINITION") + "\n" +
                                getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);

            // apply selection criteria
            String sqlWhere = getSQLWhere(sc);
            // Appended after the fixed where clause so it narrows the open-line condition, and
            // before group by so the statement stays valid.
            if (sqlWhere != null) {
                sqlSelect += " AND " + sqlWhere;
            }

            // prepare group by clause
            String sqlGroupBy = " group by WOL.SIZEDEFINITION_LINK_ID, SZ.CODE";


            // compose final statement
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            int idx = 1;
            // The language id goes first because the description subselect is the first
            // placeholder in the statement text.
            stmt.setLong(idx++, languageID);
            if (sc != null) {
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                SizeDefinition size = new SizeDefinition();
                size.setID(rs.getLong(idx++));
                size.setCode(rs.getString(idx++));
                size.setDescription(rs.getString(idx));

                // add to list
                sizeDefinitionList.add(size);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sizeDefinitionList;
    }

    /**
     * Lists the distinct requested grades of open work order lines matching the criteria. Here
     * every earlier selection, such as product group, product and size, can narrow the result, so
     * the joins for those tables are added only when their criteria are present.
     */
    public List<QualityGrade> getGradesLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<QualityGrade> gradesList = new ArrayList<QualityGrade>();

        long languageID = getSession().getCurrentLanguage().getID();
        try {
            boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            // A product group condition without a product condition still adds the PRODUCT join,
            // because the PRODUCTGROUP join depends on it.
            boolean productGroupFilter = sc != null && sc.getConditionForField("productGroupID") != null;
            boolean productFilter = sc != null && sc.getConditionForField("product") != null;
            boolean sizeFilter = sc != null && sc.getConditionForField("sizeDefinition") != null;
            boolean customerFilter = sc != null && sc.getConditionForField("customer_link_id") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint")!= null;
            boolean departmentFilter = sc != null && sc.getConditionForField("department")!= null;
            boolean wearerFilter = sc != null && sc.getConditionForField("wearer_ID")!= null;

            DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
            dtoSelectionFilter.setManageByBUFilter(manageByBUFilter)
                              .setProductGroupFilter(productGroupFilter)
                              .setProductFilter(productFilter)
                              .setSizeFilter(sizeFilter)
                              .setGradeFilter(true)
                              .setCustomerFilter(customerFilter)
                              .setDeliveryPointFilter(deliveryPointFilter)
                              .setDepartmentFilter(departmentFilter)
                              .setWearerFilter(wearerFilter);

            // get Quality grades based on work order lines filtered by selected issuing criteria
            String  sqlSelect = "select WOL.REQUESTEDGRADE_ID, QG.CODE,\n" +
                                getCFsDescriptionSubSelect("WOL.REQUESTEDGRADE_ID","QUALITYGRADE") + "\n" +
                                getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);

            // apply selection criteria
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlSelect += " AND " + sqlWhere;
            }

            // prepare group by clause
            String sqlGroupBy = " group by WOL.REQUESTEDGRADE_ID, QG.CODE";


            // compose final statement
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            int idx = 1;
            // Binding order must follow placeholder order in the text: the language first, then
            // the criteria values in the order getSQLWhere wrote them.
            stmt.setLong(idx++, languageID);
            if (sc != null) {
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                // The column index is reset for each row, because the same counter was used for
                // binding.
                idx = 1;
                QualityGrade grade = new QualityGrade();
                grade.setID(rs.getLong(idx++));
                grade.setCode(rs.getString(idx++));
                grade.setDescription(rs.getString(idx));

                // add to list
                gradesList.add(grade);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return gradesList;
    }
	
	public List<WorkOrderLine> getWOLForIssueWorkOrdersInBatch(SelectionCriteria sc, boolean personalizeGarments) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		List<WorkOrderLine> wolList = new ArrayList<>();
		Date now = Date.valueOf(LocalDate.now());
		try {
			// The business unit filter in the FROM text is switched on only when the criteria
			// carry a managedByBU condition.
			boolean manageByBUFilter = (sc != null && sc.getConditionForField("managedByBU") != null ? true : false);			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();			
			// The delivery point, department and wearer joins are added only for personalized
			// garments. The personalized select columns depend on those joins.
			dtoSelectionFilter.setManageByBUFilter(manageByBUFilter).setProductFilter(true)
							  .setSizeFilter(true).setFmFilter(true).setGradeFilter(true).setCustomerFilter(true)
							  .setDeliveryPointFilter(personalizeGarments).setDepartmentFilter(personalizeGarments)
							  .setWearerFilter(personalizeGarments)
							  .setLoad(true);
						
			StringBuilder sb = new StringBuilder();
			sb.append("select WOL.WORKORDERLINE_ID,\n")
			  .append("       WOL.PRODUCT_LINK_ID, P.CODE, P.RECORDPASSIVESTOCK,\n")
			  .append("       WOL.SIZEDEFINITION_LINK_ID, SZ.CODE,\n")
			  .append("       WOL.FINISHINGMETHOD_ID, FM.CODE,\n")
			  .append("       WOL.REQUESTEDGRADE_ID,\n")
			  .append("       WOL.REASONCODE_ID,\n")
			  .append("       WOL.QUANTITYORDERED,\n")
			  .append("       WOL.QUANTITYFILLED,\n")
			  .append("       WOL.QUANTITYCANCELLED,\n")
			  .append("       (select QA.STOCKVALUATIONMETHOD\n")
			  .append("          from QUALITYGRADE QA\n")
			  .append("         where QA.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID) STOCKVALUATIONMETHOD,\n")			  
			  .append("       WO.WORKORDER_ID,\n")
			  .append("       WO.WORKORDERNUMBER,\n")
			  .append("       WO.WEAREREMPLOYMENT_LINK_ID,\n")
			  .append("       WO.CUSTOMER_LINK_ID,\n")
			  .append("       CUSTOMER.FLATRATEDTYPECHARGE,\n")
			  .append("       CUSTOMER.CUSTOMERNUMBER,\n")
			  .append("       CUSTOMER.CUSTOMERRELATED,\n")
			  .append("       CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID,\n")
			  .append("       WO.DELIVERFROM,\n")
			  .append("       WO.STARTRENTFROM,\n")
			  .append("       WO.DISTRIBUTIONPOINT_LINK_ID,\n")
			  .append("       case\n")
			  .append("         when WO.DISTRIBUTIONPOINT_LINK_ID is not null then\n")
			  .append("          (select DIP.DEPARTMENT_ID\n")
			  .append("             from DISTRIBUTIONPOINT DIP\n")
			  .append("            where DIP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)\n")
			  .append("         else\n")
			  .append("          null\n")
			  .append("       end DEPARTMENTID,\n")
			  .append("       case\n")
			  .append("         when WO.DISTRIBUTIONPOINT_LINK_ID is not null then\n")
			  .append("          (select DEP.DEPARTMENTNUMBER\n")
			  .append("             from DISTRIBUTIONPOINT DIP join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n")
			  .append("            where DIP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)\n")
			  .append("         else\n")
			  .append("          null\n")
			  .append("       end DEPARTMENTNUMBER,\n")
			  .append(" WO.NEEDEDDATE, WO.REPLACEMENT \n")
			  .append(personalizeGarments ? ", WE.WEARER_ID, W.WEARERNUMBER, " + 
							                "DISTRP.DISTRIBUTIONPOINT_ID, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, " + 
							                "WE.DELIVERYPOINT_ID, " +
							                "L.LOCKER_ID, L.DELIVERYPOINT_ID, " + 
							                "GD.DELIVERYPOINT_ID\n" : "" )
			  .append(getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter));
			
			// These two conditions are taken out of sc so that getSQLWhere and doBindVariables do
			// not turn them into ordinary column filters. Both must be present, because their
			// values are cast and unboxed directly.
			SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("customerOwned");
			boolean isCustomerOwned = (Boolean)co.getValue();
			
			co = sc.getAndRemoveCondition("relatedCustomer");
			long customerRelatedID = (Long)co.getValue();
			
			if (isCustomerOwned) {
				sb.append("and PLPC.AUTOMATICSALES = 'Y'\n");
			}
			else {
				if (customerRelatedID > 0L) {
					sb.append("and PLPC.CUSTOMERRELATED = 'Y'\n")
					  .append(personalizeGarments ? "and PLPC.AUTOMATICSALES = 'N'\n" : "" );
				}
				else {			     	
			     	// A null flag counts as 'N', so products without a flag are still included
			     	// here.
			     	sb.append("and nvl(PLPC.CUSTOMERRELATED, 'N') = 'N'\n");
			     	// This line has no trailing newline, but every later append starts with a
			     	// space, so the words do not run together.
			     	sb.append("and nvl(PLPC.AUTOMATICSALES, 'N') = 'N'");
				}				
			}
			
			if (customerRelatedID > 0L) {
				// CUSTOMERRELATED chooses which customer id column is compared with the related
				// id. 1 and 0 both use CUSTOMER_ID, and 2 to 5 use the debtor, master account,
				// common or other id. Any other value makes DECODE return null, so the row never
				// matches.
				sb.append(" and DECODE(CUSTOMER.CUSTOMERRELATED,\n")
				  .append("1,\n")
				  .append("              CUSTOMER.CUSTOMER_ID,\n")
				  .append("2,\n")
				  .append("              CUSTOMER.DEBTOR_ID,\n")
				  .append("3,\n")
				  .append("              CUSTOMER.MASTERACCOUNT_ID,\n")
				  .append("4,\n")
				  .append("              CUSTOMER.COMMONCUSTOMER_ID,\n")
				  .append("5,\n")
				  .append("              CUSTOMER.OTHERCUSTOMER_ID,\n")
				  .append("0,\n")
				  .append("              CUSTOMER.CUSTOMER_ID) = ?");
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sb.append(" and ").append(sqlWhere);
			}
			
			String sqlStatement = sb.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			// Rows are fetched from the driver 100 at a time, which cuts round trips on large
			// batches.
			stmt.setFetchSize(100);
						
			idx = 1;
			// The FROM text from getSQLFromForIssueWorkOrdersInBatch is appended before any extra
			// condition, so its four date placeholders come first in the statement. All four get
			// today's date, and they must be bound before anything appended after it.
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			
			if (customerRelatedID > 0L) {
				// This binds the DECODE placeholder. It goes after the four dates and before the
				// criteria variables because that is the order in which the text was appended to
				// sb.
				stmt.setLong(idx++, customerRelatedID);
			}	
			
			if (sc != null) {				
				doBindVariables(idx, stmt, sc);
			}
			
			rs = stmt.executeQuery();
			// Now, read the resultset:
			while (rs.next()) {
				wolList.add(readWorkOrderLineForIssueWorkOrderInBatch(personalizeGarments, rs));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wolList;
	}
	
	private WorkOrderLine readWorkOrderLineForIssueWorkOrderInBatch(boolean personalizeGarments, ResultSet rs) throws SQLException {
		int idx = 1;
		long distributionPointID;
		long departmentId;
		long departmentNumber;
		
		// Columns are read strictly by position, so this order must follow the select list built
		// in getWOLForIssueWorkOrdersInBatch. That includes the optional personalized columns at
		// the end.
		WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
		wol.setProduct(new Product(rs.getLong(idx++)));
		wol.getProduct().setCode(rs.getString(idx++));
		wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
		wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		wol.getSizeDefinition().setCode(rs.getString(idx++));
		wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		wol.getFinishingMethod().setCode(rs.getString(idx++));
		wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
		wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
		wol.setQuantityOrdered(rs.getInt(idx++));
		wol.setQuantityFilled(rs.getInt(idx++));
		wol.setQuantityCancelled(rs.getInt(idx++));		
		wol.getRequestedGrade().setStockValuationMethod(rs.getInt(idx++));
		wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
		wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
		wol.getWorkOrder().setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
		
		// Read the customer:
		long customerId = rs.getLong(idx++);
		// getLong returns 0 for a SQL null, so wasNull is what tells a missing customer apart.
		if (!rs.wasNull()) {
			wol.getWorkOrder().setCustomer(new Customer(customerId));
			wol.getWorkOrder().getCustomer().setFlatRatedTypeCharge("Y".equals(rs.getString(idx++)));
			wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));
			wol.getWorkOrder().getCustomer().setCustomerRelated(rs.getInt(idx++));
			wol.getWorkOrder().getCustomer().setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++))); 
		}
		else {
			// Skip the four customer columns
			idx += 4;
		}
		wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
		wol.getWorkOrder().setStartRentFrom(rs.getInt(idx++));
		distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			wol.getWorkOrder().setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		departmentId = rs.getLong(idx++);
		// A department is created only when the distribution point yielded one. DEPARTMENTNUMBER
		// is null in the same case, because both come from the same subselect.
		if (!rs.wasNull()) {
			wol.getWorkOrder().setDepartment(new Department(departmentId));
		}
		departmentNumber = rs.getLong(idx++);
		if (!rs.wasNull()) {
			// This is reached only when a number was read. That happens only when the department
			// was set just above.
			wol.getWorkOrder().getDepartment().setNumber(departmentNumber);
		}
		wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
		wol.getWorkOrder().setReplacement("Y".equals(rs.getString(idx++)));
		// These columns exist only when the query was built with personalizeGarments true. The
		// flag passed here must match the one used to build the query.
		if (personalizeGarments) {
			wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
			wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
			// This is the same Customer object as the work order's, and it is null when the work
			// order has no customer.
			wol.getWorkOrder().getWearerEmployment().getWearer().setCustomer(wol.getWorkOrder().getCustomer());
			wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
			wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
			wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment().setCustomer(wol.getWorkOrder().getCustomer());
			long deliveryPointId = rs.getLong(idx++);
			if (!rs.wasNull()) {
				wol.getWorkOrder().getWearerEmployment().setDeliveryPoint(new DeliveryPoint(deliveryPointId));
			}
			else {
				// Check at locker level:
				long lockerId = rs.getLong(idx++);
				deliveryPointId = rs.getLong(idx++);
				// getLong turns a null locker id into 0, so a value above 0 means the wearer
				// employment has a locker.
				if (lockerId > 0L) {
					wol.getWorkOrder().getWearerEmployment().setLocker(new Locker(lockerId));
					wol.getWorkOrder().getWearerEmployment().getLocker().setDeliveryPoint(new DeliveryPoint(deliveryPointId));
				}
				else {
					// Check at garment dispenser level:
					deliveryPointId = rs.getLong(idx);
					if (!rs.wasNull()) {
						wol.getWorkOrder().getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
						wol.getWorkOrder().getWearerEmployment().getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(deliveryPointId));
					}
				}
			}
		}
		
		return wol;
	}
	
	public void updateWorkOrderLinesQtyFilledInBatch(List<WorkOrderLine> woLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		int idx;
		
		try {			
			// One prepared statement is reused for every line, and each line is queued with
			// addBatch.
			String sqlStatement = " update WORKORDERLINE WOL set WOL.QUANTITYFILLED = ?, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ? "
								  + " where WOL.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;

			for (WorkOrderLine wol : woLines) {
				// idx is reset for each line because every line fills the same four placeholders.
				idx = 1;
				stmt.setInt(idx++, wol.getQuantityFilled());
				stmt.setLong(idx++, getSysUserID());
				// Each line gets its own timestamp, taken when it is queued rather than when the
				// batch runs.
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wol.getID());
				stmt.addBatch();
			}
			// All queued updates are sent in a single executeBatch call. With an empty list
			// nothing is queued.
			stmt.executeBatch();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public List<DTOIssueWorkOrdersInBatchDetails> getWorkOrderLineListForDetailsScreen(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		List<DTOIssueWorkOrdersInBatchDetails> wolList = new ArrayList<>();
		DTOIssueWorkOrdersInBatchDetails wol;
		Date now = Date.valueOf(LocalDate.now());
		try {
			// This marker condition is removed only so that it stays out of the generated where
			// clause. Only its presence matters.
			boolean isCustomerOwned = (sc != null && sc.getAndRemoveCondition("filterForCustomerOwned") != null ? true : false);			
			boolean isPersonalizedGarmentsWO = false;
			SelectionCriteria.ConditionObject co = null;
			co = sc.getConditionForField("wearerEmployment");
			if (co != null) {
				// Operator 14 marks work orders for personalized garments
				isPersonalizedGarmentsWO = (co.getRelOperator() == 14);
			}
			
			co = sc.getAndRemoveCondition("customerRelated");
			// -1 means no related customer, which turns off both the customer id columns and the
			// DECODE filter.
			long customerRelatedID = -1L;
			if (co != null) {
				customerRelatedID = (Long)co.getValue();
			}
			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();			
			// The wearer filter is on only for personalized work orders. For pool work orders a
			// different FROM text is used.
			dtoSelectionFilter.setManageByBUFilter(true).setCustomerFilter(true)							  
							  .setDeliveryPointFilter(true).setDepartmentFilter(true).setWearerFilter(isPersonalizedGarmentsWO)
							  .setLoad(true);
						
			String withSQLStatement = "select WOL.WORKORDERLINE_ID,\n" +
					                  "         WO.WORKORDERNUMBER,\n" +
					                  "         WO.REQUESTDATE,\n" +
					                  "         CUSTOMER.CUSTOMERNUMBER,\n" +
					                  "         SR.CODE as STOCKROOMCODE,\n" +
					                  "         SR.NAME as STOCKROOMNAME,\n" +
					                  "         CUSTOMER.NAME,\n" +
					                  (customerRelatedID > 0L ? 
					                  "         CUSTOMER.CUSTOMERRELATED,\n" +
					                  "         CUSTOMER.CUSTOMER_ID,\n" +
					                  "         CUSTOMER.DEBTOR_ID,\n" +
					                  "         CUSTOMER.MASTERACCOUNT_ID,\n" +
					                  "         CUSTOMER.COMMONCUSTOMER_ID,\n" +
					                  "         CUSTOMER.OTHERCUSTOMER_ID,\n" : "") +
					                  (isPersonalizedGarmentsWO ? 
					                  "W.WEARERNUMBER, W.FULLNAME,\n" : "") +
					                  "         WO.ENTRYDATE,\n" +
					                  "         WO.NEEDEDDATE,\n" +
					                  "         WO.EXPECTEDCOMPLETEDATE,\n" +
					                  "         WO.REFERENCENUMBER,\n" +
					                  "         WO.PROCESSINGSTOCKROOM_ID,\n" +
					                  "         WO.BUSINESSUNIT_ID,\n" +
					                  "         WO.STATUS_ID,\n" +
					                  "         WOL.WORKORDER_ID,\n" +
					                  "         WOL.QUANTITYORDERED   as QUANTITYORDERED,\n" +
					                  "         WOL.QUANTITYCANCELLED as QUANTITYCANCELLED,\n" +
					                  "         WOL.QUANTITYFILLED    as QUANTITYFILLED,\n" +
					                  "         RC.CODE               as REASONCODE,\n" +
					                  getCFsDescriptionSubSelect("WOL.REASONCODE_ID", "REASONCODE") + 
					                		                 "as RCDESC,\n" +
					        			"\t\t\t\t\tDP.CODE as DELIVERYPOINTCODE,\n" +
					        			"\t\t\t\t\tDP.DESCRIPTION as DELIVERYPOINTDESC,\n" +
					        			"\t\t\t\t\tD.DEPARTMENTNUMBER as DEPARTMENTNUMBER,\n" +
					        			"\t\t\t\t\tD.DESCRIPTION as DEPARTMENTDESC\n" +
					                  (isPersonalizedGarmentsWO ? 
					                    getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter) : getSQLFromForIssuePoolWorkOrdersInBatch());

			if (isCustomerOwned) {
				withSQLStatement = withSQLStatement + "and PLPC.AUTOMATICSALES = 'Y'\n";
			}
			else {
				if (customerRelatedID > 0L) {
					withSQLStatement = withSQLStatement + "and PLPC.CUSTOMERRELATED = 'Y'\n" +
							                               (isPersonalizedGarmentsWO ? 
							                               "and PLPC.AUTOMATICSALES = 'N'\n" : "" );
				}
				else {					
					withSQLStatement = withSQLStatement + "and nvl(PLPC.CUSTOMERRELATED, 'N') = 'N'\n";
					withSQLStatement = withSQLStatement + "and nvl(PLPC.AUTOMATICSALES, 'N') = 'N'";
				}				
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				withSQLStatement = withSQLStatement + " AND " + sqlWhere;
			}
			
			// The filtered lines are wrapped in a WITH block named WOLD. The outer query can then
			// join STATUS and BUSINESSUNIT and filter on the customer id columns by their WOLD
			// names.
			String sqlStatement = "with WOLD as (";
			sqlStatement = sqlStatement + withSQLStatement;
			sqlStatement = sqlStatement + ")\n" + 
									      "select WOLD.WORKORDERNUMBER,\n" +
			                              "       WOLD.REQUESTDATE,\n" + 
			                              "       WOLD.CUSTOMERNUMBER,\n" + 
			                              "       WOLD.NAME,\n" +
			                              (isPersonalizedGarmentsWO ? 
			                              "       WOLD.WEARERNUMBER,\n" + 
			                              "       WOLD.FULLNAME,\n" : "" ) + 			                              
			                              "       WOLD.QUANTITYORDERED,\n" +
			                              "       WOLD.QUANTITYFILLED,\n" + 
			                              "       WOLD.QUANTITYCANCELLED,\n" + 
			                              "       WOLD.ENTRYDATE,\n" + 
			                              "       WOLD.NEEDEDDATE,\n" + 
			                              "       WOLD.EXPECTEDCOMPLETEDATE,\n" + 
			                              "       WOLD.REFERENCENUMBER,\n" + 
			                              "       BU.CODE,\n" +
			                              "       BU.DESCRIPTION,\n" + 
			                              "       WOLD.STOCKROOMCODE,\n" + 
			                              "       WOLD.STOCKROOMNAME,\n" + 
			                              "       S.CODE,\n" +
			                              getCFsDescriptionSubSelect("WOLD.STATUS_ID", "STATUS") + ",\n" +
			                              "       WOLD.DEPARTMENTNUMBER,\n" + 
			                              "       WOLD.DEPARTMENTDESC,\n" +
			                              "       WOLD.DELIVERYPOINTCODE,\n" +
			                              "       WOLD.DELIVERYPOINTDESC,\n" +
			                              "       WOLD.REASONCODE,\n" + 
			                              "       WOLD.RCDESC\n" +
			                              "  from WOLD\n" +
			                              "  join STATUS S\n" + 
			                              "    on S.STATUS_ID = WOLD.STATUS_ID\n" +
			                              "  join BUSINESSUNIT BU\n" + 
			                              "    on BU.BUSINESSUNIT_ID = WOLD.BUSINESSUNIT_ID\n";			
			
			if (customerRelatedID > 0L) {
				sqlStatement = sqlStatement + " where DECODE(WOLD.CUSTOMERRELATED,\n" +
				                              "1,\n" +
				                              "              WOLD.CUSTOMER_ID,\n" +
				                              "2,\n" +
				                              "              WOLD.DEBTOR_ID,\n" +
				                              "3,\n" +
				                              "              WOLD.MASTERACCOUNT_ID,\n" +
				                              "4,\n" +
				                              "              WOLD.COMMONCUSTOMER_ID,\n" +
				                              "5,\n" +
				                              "              WOLD.OTHERCUSTOMER_ID,\n" +
				                              "0,\n" +
				                              "              WOLD.CUSTOMER_ID) = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			// The reason code description subselect sits in the inner select list, ahead of the
			// FROM text. Its language placeholder is therefore the first one in the statement.
			stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
			
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			
			if (sc != null) {				
				doBindVariables(idx, stmt, sc);
				// doBindVariables does not return the next index, so idx is moved on by the number
				// of conditions it bound. The placeholders after it then line up.
				idx = idx + sc.getNoOfConditionsUsedToBindVariables();
			}
			// This language id belongs to the status description subselect in the outer select.
			// The outer select follows the whole WITH block, so this placeholder comes after every
			// criteria variable.
			stmt.setLong(idx, this.getSession().getCurrentLanguage().getID());
			
			if (customerRelatedID > 0L) {
				// The outer DECODE filter is the last text in the statement, so its id is bound
				// last.
				idx ++;
				stmt.setLong(idx, customerRelatedID);
			}
						
			rs = stmt.executeQuery();
																												
			// Now, read the resultset:
			while (rs.next()) {				
				// Columns are read by position in the order of the outer select, not the inner
				// one.
				idx = 1;
				wol = new DTOIssueWorkOrdersInBatchDetails();
				
				wol.setWorkOrderNumber(rs.getLong(idx++));
				wol.setRequestedDate(rs.getDate(idx++));
				wol.setCustomerNumber(rs.getLong(idx++));
				wol.setCustomerName(rs.getString(idx++));
				// The wearer number and name sit between the customer name and the quantities only
				// in the personalized variant.
				if (isPersonalizedGarmentsWO) {
					wol.setWearerNumber(rs.getLong(idx++));
					wol.setWearerName(rs.getString(idx++));
				}
				wol.setQtyOrdered(rs.getInt(idx++));
				wol.setQtyFilled(rs.getInt(idx++));
				wol.setQtyCancelled(rs.getInt(idx++));
				wol.setEntryDate(rs.getDate(idx++));
				wol.setNeededDate(rs.getDate(idx++));
				wol.setExpectedCompletionDate(rs.getDate(idx++));
				wol.setReferenceNumber(rs.getString(idx++));
				wol.setBusinessUnitCode(rs.getString(idx++));
				wol.setBusinessUnitDescription(rs.getString(idx++));
				wol.setStockroomCode(rs.getString(idx++));
				wol.setStockroomDescription(rs.getString(idx++));
				wol.setStatusCode(rs.getString(idx++));
				wol.setStatusDescription(rs.getString(idx++));
				wol.setDepartmentNumber(rs.getLong(idx++));
				wol.setDepartmentDescription(rs.getString(idx++));
				wol.setDeliveryPointCode(rs.getString(idx++));
				wol.setDeliveryPointDesc(rs.getString(idx++));
				wol.setReasonCode(rs.getString(idx++));
				// This is the last column, so idx is not advanced.
				wol.setReasonCodeDesc(rs.getString(idx));

				wolList.add(wol);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wolList;
	}
	
	/**
	 * Method to get the list of customer for the work order lines.
	 * @param sc
	 * @return List<Customer>
	 * @throws ServerArchipelException
	 */
	public List<Customer> getCustomersLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Customer> customerList = new ArrayList<>();
		
		try
		{	
			// The BU flag tells the shared FROM builder to add the joins that the "managedByBU"
			// condition refers to; without them the appended WHERE text would name tables that are
			// not in the query.
			boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(true);
			
			// The FROM builder already opens a WHERE clause, which is why the criteria are
			// appended with " AND ".
			String sqlSelect = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME\n" + 
							   getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
			
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            // Grouping on every selected column turns one row per work order line into one row per
            // distinct customer.
            String sqlGroupBy = " group by CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME";
            
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            
            int idx = 1;
            // With no criteria there are no placeholders to bind; only a non-null sc adds WHERE
            // text.
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				idx = 1;
				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx));
				
				customerList.add(customer);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return customerList;
	}
	
	/**
	 * Method to get the list of delivery points for the work order lines.
	 * @param sc
	 * @return List<DeliveryPoint>
	 * @throws ServerArchipelException
	 */
	public List<DeliveryPoint> getDeliveryPointsLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DeliveryPoint> deliveryPointList = new ArrayList<>();
		
		try
		{	
			boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(true)
				.setDeliveryPointFilter(true);
			
			String sqlSelect = "select DP.DELIVERYPOINT_LINK_ID, DP.CODE, DP.DESCRIPTION\n" + 
    					       getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
            
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            String sqlGroupBy = " group by DP.DELIVERYPOINT_LINK_ID, DP.CODE, DP.DESCRIPTION";
            
            stmt = con.prepareStatement(sqlSelect+sqlGroupBy);
            
            int idx = 1;
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				idx = 1;
				DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(idx++));
				deliveryPoint.setCode(rs.getString(idx++));
				deliveryPoint.setDescription(rs.getString(idx));
				
				deliveryPointList.add(deliveryPoint);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return deliveryPointList;
	}

	/**
	 * Method to get the list of Departments for the work order lines.
	 * @param sc
	 * @return List<Department>
	 * @throws ServerArchipelException
	 */
    public List<Department> getDepartmentsLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Department> departmentList = new ArrayList<>();
        
        try
        {   
            // Each join is added only when the matching criterion exists, so the department list
            // can be narrowed by customer or delivery point without always joining those tables.
            boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint") != null;
            boolean customerFilter = sc != null && sc.getConditionForField("customer_link_id") != null;
            
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(customerFilter)
				.setDeliveryPointFilter(deliveryPointFilter)
				.setDepartmentFilter(true);
			
			String sqlSelect = "select D.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION\n" + 
    					       getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
            
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            String sqlGroupBy = " group by D.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION";
            
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            
            int idx = 1;
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            while(rs.next())
            {
            	idx = 1;
                Department department = new Department(rs.getLong(idx++));
                department.setNumber(rs.getLong(idx++));
                department.setDescription(rs.getString(idx));
                
                departmentList.add(department);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return departmentList;
    }

	/**
	 * Method to get the list of Wearers for the work order lines.
	 * @param sc
	 * @return List<Wearer>
	 * @throws ServerArchipelException
	 */
    public List<Wearer> getWearersLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Wearer> wearerList = new ArrayList<>();
        
        try
        {   
            boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint") != null;
            boolean customerFilter = sc != null && sc.getConditionForField("customer_link_id") != null;
            boolean departmentFilter = sc != null && sc.getConditionForField("department") != null;
            
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(customerFilter)
				.setDeliveryPointFilter(deliveryPointFilter)
				.setDepartmentFilter(departmentFilter)
				.setWearerFilter(true);
			
			String sqlSelect = "select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME\n" + 
    					       getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
                		
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            String sqlGroupBy = " group by W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME";
            
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            
            int idx = 1;
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            while(rs.next())
            {
            	idx = 1;
                Wearer wearer = new Wearer(rs.getLong(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx));
                
                wearerList.add(wearer);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return wearerList;
    }
    
    /**
     * Method to add the filled quantity of each work order line to its QUANTITYFILLED.
     * @param woLines
     * @throws ServerArchipelException
     */
    public void updateWorkOrderLinesQtyFilledInBatchForIssuePool(List<WorkOrderLine> woLines) throws ServerArchipelException
    {
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			// The statement adds to the stored quantity rather than overwriting it, so each line
			// must appear only once per call or it is counted twice; getQuantityFilled() here
			// carries the amount just issued, not the total.
			String sqlStatement  = " update WORKORDERLINE WOL set WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ? " 
								 + " where WOL.WORKORDERLINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			for (WorkOrderLine wol : woLines)
			{
				idx = 1;
				stmt.setInt(idx++, wol.getQuantityFilled());
				stmt.setLong(idx++, getSysUserID());
				// Each row gets its own timestamp, so rows in one batch can differ by a few
				// milliseconds.
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wol.getID());
				stmt.addBatch();
			}
			
			// An empty list runs an empty batch and changes nothing.
			stmt.executeBatch();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
    }
    
    /**
     * Method to get the label layout info for the list of work order we want to process.
     * @param sc
     * @return Map<Long, DTONumber>
     * @throws ServerArchipelException
     */
	public Map<Long, DTONumber> getLabelLayoutForIssueWorkOrdersInBatchForPersonalizedGarments(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, DTONumber> labelLayoutPerWorkOrderLine = new HashMap<>();
		Date now = Date.valueOf(LocalDate.now());

		try 
		{
			boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint") != null;
            boolean departmentFilter = sc != null && sc.getConditionForField("department") != null;
            
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(true)
				.setDeliveryPointFilter(deliveryPointFilter)
				.setDepartmentFilter(departmentFilter)
				.setWearerFilter(true)
				.setLoad(true);
						
			String withSQLStatement =  "select WE.WEAREREMPLOYMENT_ID,\n         " +
									   "WE.WEARERFUNCTION_ID,\n         " + 
									   "PLPC.CODELABELLAYOUT_ID     as PLPC_CODELABELLAYOUT_ID,\n         " +
									   "CUSTOMER.CODELABELLAYOUT_ID as CUST_COELABELLAYOUT_ID,\n         " +
									   "PLPC.NAMELABELLAYOUT_ID     as PLPC_NAMELABELLAYOUT_ID,\n         " +
									   "CUSTOMER.NAMELABELLAYOUT_ID as CUST_NAMELABELLAYOUT_ID,\n         " +
									   "WOL.PRODUCT_LINK_ID,\n         " +
									   "WOL.SIZEDEFINITION_LINK_ID,\n         " +
									   "WOL.FINISHINGMETHOD_ID\n" +
									   getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
			
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				withSQLStatement += " AND " + sqlWhere;
			
			// The CTE gathers one row per matching work order line; the outer join to
			// WEARERFUNCTION lets a missing function fall through to the product list and then the
			// customer layout, ending at 0 when none of them is set.
			String sqlSelect = "with WOLABELINFO as (" + withSQLStatement + ")\n" +
							   "select WI.WEARERINVENTORY_ID,\n" +
			                   "       COALESCE(WF.CODELABELLAYOUT_ID, WOLABELINFO.PLPC_CODELABELLAYOUT_ID, WOLABELINFO.CUST_COELABELLAYOUT_ID, 0),\n" +
			                   "       COALESCE(WF.NAMELABELLAYOUT_ID, WOLABELINFO.PLPC_NAMELABELLAYOUT_ID, WOLABELINFO.CUST_NAMELABELLAYOUT_ID, 0)\n" +
			                   "  from WOLABELINFO\n" +
			                   "  left outer join WEARERFUNCTION WF\n" +
			                   "    on WF.WEARERFUNCTION_ID = WOLABELINFO.WEARERFUNCTION_ID\n" +
			                   "  join WEARERINVENTORY WI\n" +
			                   "    on WI.WEAREREMPLOYMENT_ID = WOLABELINFO.WEAREREMPLOYMENT_ID\n" +
			                   "   and WI.PRODUCT_ID = WOLABELINFO.PRODUCT_LINK_ID\n" +
			                   "   and WI.SIZEDEFINITION_ID = WOLABELINFO.SIZEDEFINITION_LINK_ID\n" +
			                   "   and WI.FINISHINGMETHOD_ID = WOLABELINFO.FINISHINGMETHOD_ID";
			
			stmt = con.prepareStatement(sqlSelect);
			
			int idx = 1;
			// The four date parameters precede the criteria's own placeholders because
			// getSQLFromForIssueWorkOrdersInBatch with setLoad(true) contributes them ahead of the
			// WHERE text; binding the criteria first would shift every later index.
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			
			if (sc != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				// Keyed by wearer inventory; if two work order lines hit the same inventory row,
				// the later row read overwrites the earlier one.
				labelLayoutPerWorkOrderLine.put(rs.getLong(idx++), new DTONumber(rs.getLong(idx++), rs.getLong(idx)));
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
		return labelLayoutPerWorkOrderLine;
	}

	/** 
	 * Method to get the label layout info for the list of work order we want to process for the pool only.
	 * @param sc
	 * @return Map<DTOProductListPerCustomer, DTONumber>
	 * @throws ServerArchipelException
	 */
	public Map<DTOProductListPerCustomer, DTONumber> getLabelLayoutForIssueWorkOrdersInBatchForPool(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<DTOProductListPerCustomer, DTONumber> labelLayoutPerPLPC = new HashMap<>();

		try 
		{
			// The layout falls back from the product list entry to the customer, then to the pool
			// layout, then 0; the pool subquery must return at most one row or the database raises
			// an error.
			String sqlSelect =
				"select CUSTOMER.CUSTOMER_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID,\n" +
				" COALESCE(PLPC.CODELABELLAYOUT_ID,\n" +
                "                CUSTOMER.CODELABELLAYOUT_ID,\n" +
                "                (select LL.LABELLAYOUT_ID\n" +
                "                   from LABELLAYOUT LL\n" +
                "                  where LL.USEDFORPOOL = 'Y'),\n" +
                "                0)\n" +
                "  from WORKORDERLINE WOL\n" +
                "  join WORKORDER WO\n" +
                "    on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
                "  join STOCKROOM SR\n" +
                "    on WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n" +
                "  left outer join CUSTOMER\n" +
                "    on WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\n" +
                "  left outer join PRODUCTLISTPERCUSTOMER PLPC\n" +
                "    on (PLPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and\n" +
                "       PLPC.PRODUCT_ID = WOL.PRODUCT_LINK_ID and\n" +
                "       PLPC.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID and\n" +
                "       PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and\n" +
                "       (PLPC.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID or\n" + 
                "       (PLPC.SIZEDEFINITION_ID = " + getSpecialSizeStarID() + " and not exists\n" + 
                "        (select 1\n" + 
                "             from PRODUCTLISTPERCUSTOMER PLPC1\n" + 
                "            where PLPC1.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID\n" +
                "              and PLPC1.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" + 
                "              and PLPC1.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" + 
                "              and PLPC1.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" + 
                "              and PLPC1.DATEACTIVE <= ?\n" + 
                "              and PLPC1.DATEINACTIVE >= ?))))\n" +
                getFixedWhereClauseForIssueInBatch();

			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				sqlSelect += " AND " + sqlWhere;

			stmt = con.prepareStatement(sqlSelect);
			
			int idx = 1;
			// Four dates, in the order they appear: the active range of the outer join, then the
			// active range inside the NOT EXISTS subquery. They must be bound before the
			// criteria's placeholders.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			
			if (sc != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				// All keys share the same constructor ID, so map identity rests on the four fields
				// set below; duplicates of the same customer, product, size and finishing method
				// collapse into one entry.
				DTOProductListPerCustomer dtoProductListPerCustomer = new DTOProductListPerCustomer(1L);
				dtoProductListPerCustomer.setCustomerID(rs.getLong(idx++));
				dtoProductListPerCustomer.setProductID(rs.getLong(idx++));
				dtoProductListPerCustomer.setSizeDefinitionID(rs.getLong(idx++));
				dtoProductListPerCustomer.setFinishingMethodID(rs.getLong(idx++));
 				labelLayoutPerPLPC.put(dtoProductListPerCustomer, new DTONumber(rs.getLong(idx++)));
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
		return labelLayoutPerPLPC;
	}

	/**
	 * Method to get the purchase info for the work order lines
	 * @param wolIdList
	 * @return Map<Long,DTOPurchaseInfo>
	 * @throws ServerArchipelException
	 */
    public Map<Long,DTOPurchaseInfo> getPurchaseInfoForWOL(List<Long> wolIdList) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, DTOPurchaseInfo> purchaseInfoPerWOL = new HashMap<>();

		try 
		{
			
			String sqlSelect =
				"select POL.PURCHASEORDERLINE_ID,\n" +
				"       POL.PURCHASEPRICE,\n" +
				"       POH.SUPPLIER_ID,\n" +
				"       POH.CURRENCY_ID,\n" +
                "       WOL.WORKORDERLINE_ID\n" +
                "  from WORKORDERLINE WOL, PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n" +
                " where " + prepareConditionsForSqlInSplitted("WOL.WORKORDERLINE_ID", wolIdList.size()) +
                "\n   and POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" +
                "   and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID";
			
			stmt = con.prepareStatement(sqlSelect);
			
			int idx = 1;
			for(int i = 0; i < wolIdList.size(); i++)
				stmt.setLong(idx++, wolIdList.get(i));
			
			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				DTOPurchaseInfo purchaseInfo = new DTOPurchaseInfo();
				purchaseInfo.setPurchaseOrderLineId(rs.getLong(idx++));
				purchaseInfo.setPrice(rs.getDouble(idx++));
				purchaseInfo.setSupplierId(rs.getLong(idx++));
				purchaseInfo.setCurrencyId(rs.getLong(idx++));
 				// Lines without a purchase order line are dropped by the inner joins, so callers
 				// must expect IDs that are missing from the map.
 				purchaseInfoPerWOL.put(rs.getLong(idx), purchaseInfo);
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
		return purchaseInfoPerWOL;
	}
    
	/**
	 * Returns the ID of the special "star" size definition, or -1 if it cannot be determined.
	 */
	private long getSpecialSizeStarID() 
	{
		// -1 is the fallback when the lookup throws; the error is only logged, so the pool query
		// still runs without a star match.
		long specialSizeID = -1;
        try
        {
            specialSizeID = pdSizeDefinition.getSizeStarID();
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
		return specialSizeID;
	}

	/**
	 * Checks whether open replacement work order lines for the wearer inventory, with another product, size
	 * or finishing method, order more than nothing but less than the circulating inventory.
	 */
	public boolean checkIfThereIsAPartialReplacementWithAnotherWI(long wearerInventoryID, long productID, long sizeID, long finishingMethodID, long circulatingInventory) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try 
		{
			// Only open replacement lines count: ones still partly unfilled, on orders whose
			// status code is not 30 or 40, and for a different product, size or finishing method
			// than the one given.
			String sqlSelect = "select sum(WOL.QUANTITYORDERED)\r\n"+
			                    "  from WORKORDERLINE WOL, WORKORDER WO, STATUS S\r\n"+
			                    " where WOL.OLDWEARERINVENTORY_ID = ?\r\n"+
			                    "   and (WOL.PRODUCT_LINK_ID != ? or WOL.SIZEDEFINITION_LINK_ID != ? or\r\n"+
			                    "       WOL.FINISHINGMETHOD_ID != ?)\r\n"+
			                    "   and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"+
			                    "   and WO.REPLACEMENT = 'Y'\r\n"+
			                    "   and (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) < WOL.QUANTITYORDERED\r\n"+
			                    "   and WO.STATUS_ID = S.STATUS_ID\r\n"+
			                    "   and S.CODE not in (30, 40)";

			stmt = con.prepareStatement(sqlSelect);
			
			int index = 1;
			stmt.setLong(index++, wearerInventoryID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index, finishingMethodID);
			
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			
			// SUM over no rows gives one NULL row, which getInt reads as 0, so having no open
			// lines returns false.
			int totalOrderedQtyForReplace = rs.getInt(1);
			// True only for a partial replacement: at least one piece ordered but fewer than
			// circulatingInventory. For example, with 5 in circulation, 2 ordered gives true while
			// 5 gives false.
			return totalOrderedQtyForReplace > 0 && totalOrderedQtyForReplace < circulatingInventory;
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}

		return false;
	}

    /**
     * Returns an empty list when no rows match.
     */
    public List<WorkOrderLine> getWOLForAddZeroLines(long customerID, long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		try
		{
	   		String sqlStatement = getSelectForAddZeroLines();
	   		stmt = con.prepareStatement(sqlStatement);
	   		int idx = 1;
	   		long languageID = getSession().getCurrentLanguage().getID();
	   		// the query takes the language id in its first four parameters
	   		for (int i = 0; i < 4; i++)
	   			stmt.setLong(idx++, languageID);
	   		stmt.setLong(idx++, customerID);
	   		stmt.setLong(idx, workOrderID);
	   		rs = stmt.executeQuery();
	   		while (rs.next())
	   		{
	   			// Column reads restart at 1 for each row and must follow the select list order
	   			// exactly.
	   			idx = 1;
   				WorkOrderLine wol = new WorkOrderLine();
	   			wol.setProduct(new Product(rs.getLong(idx++)));
	   			wol.getProduct().setCode(rs.getString(idx++));
	   			String description = rs.getString(idx++);
	   			// Falls back to a separate lookup of the product description in the current
	   			// language when the query returns none.
	   			if (description == null)
	   				description =  DescriptionObjectPDHelper.getDescription("PRODUCT", wol.getProduct().getID(), getSession().getCurrentLanguage().getID());
	   			wol.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
	   			wol.getProduct().setABCCode(description);
				wol.getProduct().setDescription(description);

	   			wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
	   			wol.getSizeDefinition().setCode(rs.getString(idx++));
	   			// The size description column is read twice at the same index; idx only advances
	   			// on the second read.
	   			wol.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx)));
   	   			wol.getSizeDefinition().setDescription(rs.getString(idx++));
	   			
	   			wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
	   			wol.getFinishingMethod().setCode(rs.getString(idx++));
	   			wol.getFinishingMethod().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				
	   			long requestedGradeId = rs.getLong(idx++);
	   			// Read the grade id before testing wasNull; getLong yields 0 for SQL NULL, so only
	   			// wasNull tells a missing grade from id 0.
	   			if (!rs.wasNull())
	   			{
	   				wol.setRequestedGrade(new QualityGrade(requestedGradeId));
	   				wol.getRequestedGrade().setCode(rs.getString(idx++));
	   				wol.getRequestedGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
	   			}
	   			else
	   				idx += 2;
	   			
	   			// Only the exact string "Y" counts as true; null or any other value gives false.
	   			wol.setCodeUniquely("Y".equals(rs.getString(idx++)));
	   			
	   			// A NULL supplier leaves the default supplier unset rather than creating a
	   			// supplier with id 0.
	   			long defaultSupplierId = rs.getLong(idx);
	   			if (!rs.wasNull())
	   				wol.setDefaultSupplier(new Supplier(defaultSupplierId));
	   			
	   			woLines.add(wol);
	   		}
		}
		catch(SQLException e)
	    {
			ExceptionHandlerServer.handle(e);
	    }
		catch(Exception ex)
		{
			// Other exceptions are only logged, so the caller gets whatever lines were read before
			// the failure.
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return woLines;
    }
}
