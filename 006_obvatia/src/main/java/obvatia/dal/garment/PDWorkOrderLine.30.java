package obvatia.dal.garment;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.issueworkordersinbatch.DTOWorkOrderLineSelectionFilter;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {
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
}
