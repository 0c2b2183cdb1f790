package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDWearerInventory pdWearerInventory;
    private PDProductListPerCustomer pdProductListPerCustomer;

    public ArrayList dynamicGetCollectionNonUnique(SelectionCriteria sc) throws ServerArchipelException {
        ResultSet rs = null;
        ArrayList al = null;
        PreparedStatement stmtRCCollection = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        String sqlWhere = null;
        String sqlStatement1 = null;
        // Entity types whose lookups are cached only while this load runs; the finally block
        // always stops the caching again, even when the query fails.
        List<Class<?>> cache = Arrays.asList(Product.class, UniqueItemFlag.class, SizeDefinition.class, FinishingMethod.class, Modification.class,
                WearerInventoryModification.class, UniqueItemFlag.class);
        Transaction.startCaching(cache);
        setDuplicateColumnsByRowNumOverride(new int[][]{});
        // The flag id and flag start date are extra select columns tied to the visible-column
        // slots 7 and 8 (flag code and flag description). They are read as a pair at the
        // extraColumns[0] step, before any of the visible columns.
        persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][]{
                {7, 8, "A.FLAG_ID"}, {7, 8, "A.FLAGSTARTDATE"}
        }, this.getClass());
        // Item type 2 selects the non-unique item variant for the shared dynamic SQL helpers; the
        // rags loader uses 3.
        setItemType(2);
        try {
            // Fixed leading select list. The row loop reads these columns strictly by position, so
            // adding, removing or reordering a column here means changing the reads below in the
            // same order.
            sqlStatement1 =
                    "A.NONUNIQUEITEM_ID, " +
                            "A.WEARERINVENTORY_ID, " +
                            "A.REPLACEMENTWORKORDERLINE_ID, " +
                            "WORKORDERLINE.WORKORDER_ID, " +
                            "A.SUBSTITUTEFORPRODUCT_ID, " +
                            "A.SUBSTITUTEFORSIZEDEFINITION_ID, " +
                            "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, " +
                            "WEAREREMPLOYMENT.WEARERFUNCTION_ID, " +
                            "WEARERINVENTORY.PRODUCT_ID, " +
                            "WEARERINVENTORY.SIZEDEFINITION_ID, " +
                            "WEARERINVENTORY.FINISHINGMETHOD_ID, " +
                            "WEARERINVENTORY.SPECIALGRADE_ID, " +
                            "PRODUCT.SUPPLIER_ID, " +
                            "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, " +
                            "WEARER.CUSTOMER_ID," +
                            "A.REASONCODE_ID ";


            // Flag, work order, substitute product, substitute size and reason code are outer
            // joins, so an item without them is still returned. Wearer inventory, employment,
            // product, size, finishing method and wearer are inner joins, so an item missing any
            // of them is dropped.
            sqlStatement =
                    " from NONUNIQUEITEM A " +
                            "        left outer join FLAG on A.FLAG_ID = FLAG.FLAG_ID " +
                            "        left outer join (WORKORDERLINE left outer join WORKORDER ON WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID) on A.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID " +
                            "        left outer join PRODUCT P2 on A.SUBSTITUTEFORPRODUCT_ID = P2.PRODUCT_ID " +
                            "        left outer join SIZEDEFINITION S2 on A.SUBSTITUTEFORSIZEDEFINITION_ID = S2.SIZEDEFINITION_ID " +
                            "        left outer join REASONCODE ON A.REASONCODE_ID = REASONCODE.REASONCODE_ID " +
                            ", WEARERINVENTORY " +
                            "        left outer join QUALITYGRADE on WEARERINVENTORY.SPECIALGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID " +
                            ",WEAREREMPLOYMENT, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEARER " + "where " +
                            "A.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID " +
                            "AND WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
                            "and WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                            "AND WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
                            "AND WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
                            "AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";
            // Special conditions are turned into literal SQL and removed from the criteria, so
            // getSQLWhere does not render them a second time. An id of zero or less drops the
            // condition without filtering.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerID");
            if ((sc != null) && (co != null)) {
                long wiID = (Long) co.getValue();
                if (wiID > 0)
                    sqlStatement += " AND WEARER.WEARER_ID = " + wiID;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("employmentNr");
            if ((sc != null) && (co != null)) {
                // The employment number is applied even when it is zero.
                short valueCO = (Short) co.getValue();
                sqlStatement += " AND WEAREREMPLOYMENT.SEQUENCENUMBER =  " + valueCO;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("wearerInventoryID");
            if ((sc != null) && (co != null)) {
                long wiID = (Long) co.getValue();
                if (wiID > 0)
                    sqlStatement += " AND A.WEARERINVENTORY_ID = " + wiID;
                sc.removeCondition(co);
            }
            //expand SQL clause with condition for searchCriteria
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            // Each flag in this array tells whether an optional display column was appended to the
            // select list. Every optional column must be consumed in the same order below, whether
            // or not its value is used.
            boolean[] columns = getVisibleColumns(sc, 50);
            boolean[] extraColumns = getVisibleAdditionalColumns(sc);

            stmtRCCollection =
                    con.prepareStatement(
                            persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.NONUNIQUEITEM_ID", this));

            doBindRowLoadVariables(stmtRCCollection, sc);

            rs = stmtRCCollection.executeQuery();

            al = new ArrayList();
            // A count select returns a list with a single Long, the row count, instead of items.
            if (isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(1));
                return al;
            }
            while (rs.next()) {
                int i = 1;
                long id = rs.getLong(i++);
                NonUniqueItem obj = new NonUniqueItem(id);
                obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
                // If the replacement work order line is null, its work order id column is skipped
                // as well, so the index stays aligned with the select list.
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setReplacementWorkOrderLine(null);
                    i++;
                } else {
                    obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
                    id = rs.getLong(i++);
                    obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder(id));
                }
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setSubstituteProduct(null);
                } else {
                    obj.setSubstituteProduct(new Product(id));
                }
                // The substitute size is kept only when a substitute product exists. The column is
                // still consumed either way.
                id = rs.getLong(i++);
                if (rs.wasNull() || obj.getSubstituteProduct() == null) {
                    obj.setSubstituteSizeDefinition(null);
                } else {
                    obj.setSubstituteSizeDefinition(new SizeDefinition(id));
                }
                obj.getWearerInventory().setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
                // getLong returns 0 for SQL NULL, so wearerfunctionId is 0 when there is no
                // function. The label layout lookup at the end relies on this.
                long wearerfunctionId = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.getWearerInventory().getWearerEmployment().setWearerFunction(null);
                } else {
                    obj.getWearerInventory().getWearerEmployment().setWearerFunction(new WearerFunction(wearerfunctionId));
                }
                long productId = rs.getLong(i++);
                obj.getWearerInventory().setProduct(new Product(productId));
                long sizeDefinitionId = rs.getLong(i++);
                obj.getWearerInventory().setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                long finishingMethodId = rs.getLong(i++);
                obj.getWearerInventory().setFinishingMethod(new FinishingMethod(finishingMethodId));
                long gradeID = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.getWearerInventory().setSpecialGrade(null);
                } else {
                    obj.getWearerInventory().setSpecialGrade(new QualityGrade(gradeID));
                }
                obj.getWearerInventory().getProduct().setSupplier(new Supplier(rs.getLong(i++)));
                obj.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                long custID = rs.getLong(i++);
                // The customer's product list entry is looked up as of today for the inventory's
                // product, size and finishing method. It may be null, in which case neither
                // replace nor unique-coding flags are set.
                ProductListPerCustomer plpc =
                        pdProductListPerCustomer.getProductListPerCustomerLoadInfo(
                                Date.valueOf(LocalDate.now()),
                                custID,
                                obj.getWearerInventory().getProduct().getID(),
                                obj.getWearerInventory().getSizeDefinition().getID(),
                                obj.getWearerInventory().getFinishingMethod().getID()
                        );
                // A failure reading ALLOWTOREPLACE is only logged. The item is still added,
                // without the replace flag.
                if (isBNL() && plpc != null) {
                    try {
                        plpc.setAllowToReplace(
                                "Y".equals(
                                        HelperService.getObjectByCode("PRODUCTLISTPERCUSTOMER", "ALLOWTOREPLACE", 1,
                                                new String[]{"PRODUCTLISTPERCUSTOMER_ID"},
                                                new Object[]{plpc.getID()}))
                        );
                        obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                }
                if (plpc != null && plpc.isCodeUniquely()) {
                    obj.setCanBeUniquelyCoded(true);
                }
                // The reason code is the last fixed column. Everything after it is optional and
                // depends on the column flags.
                obj.setReasonCode(new ReasonCode(rs.getLong(i++)));

                // The flag id and start date come as a pair. When the flag id is null, the date
                // column is skipped so the following reads stay aligned.
                if (extraColumns[0]) {
                    id = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        obj.setFlag(new Flag(id));
                        obj.setFlagStartDate(rs.getDate(i++));
                    } else i++;
                }
                // Each optional display column is selected for both the inventory product and the
                // substitute product. When there is no substitute, its column is skipped with i++.
                if (columns[1]) {
                    obj.getWearerInventory().getProduct().setCode(rs.getString(i++));
                    if (obj.getSubstituteProduct() != null)
                        obj.getSubstituteProduct().setCode(rs.getString(i++));
                    else i++;
                }
                if ((columns[2])) {
                    if (obj.getWearerInventory().getSizeDefinition() != null)
                        obj.getWearerInventory().getSizeDefinition().setCode(rs.getString(i++));
                    else i++;
                    if (obj.getSubstituteSizeDefinition() != null)
                        obj.getSubstituteSizeDefinition().setCode(rs.getString(i++));
                    else i++;
                }
                // The description is stored as the only entry, in the session's current language.
                if ((columns[3])) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getWearerInventory().getProduct().setAllDescriptions(descr);
                    if (obj.getSubstituteProduct() != null) {
                        dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        descr = new ArrayList();
                        descr.add(dob);
                        obj.getSubstituteProduct().setAllDescriptions(descr);
                    } else i++;
                }
                if (columns[4])
                    obj.getWearerInventory().getWearerEmployment().setSequenceNumber(rs.getShort(i++));

                if (columns[5]) {
                    obj.setIssueDate(rs.getDate(i++));
                }

                // Modifications are loaded by a separate query per row, not from this result set,
                // so no column index is consumed here.
                if (columns[6]) {
                    obj.getWearerInventory().setAllModifications(pdWearerInventory.loadAllModifications(obj.getWearerInventory().getID()));
                }

                // Flag code and description are only set when the flag id was present. Otherwise
                // their columns are skipped.
                if ((columns[7])) {
                    if (obj.getFlag() != null)
                        obj.getFlag().setCode(rs.getString(i++));
                    else i++;
                }

                if ((columns[8])) {
                    if (obj.getFlag() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getFlag().setAllDescriptions(descr);
                    } else i++;
                }

                if ((columns[9])) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getWearerInventory().getSizeDefinition().setAllDescriptions(descr);
                    if (obj.getSubstituteSizeDefinition() != null) {
                        dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        descr = new ArrayList();
                        descr.add(dob);
                        obj.getSubstituteSizeDefinition().setAllDescriptions(descr);
                    } else i++;
                }

                if ((columns[30])) {
                    if (obj.getWearerInventory().getFinishingMethod() != null)
                        obj.getWearerInventory().getFinishingMethod().setCode(rs.getString(i++));
                    else i++;
                }

                if ((columns[31])) {
                    if (obj.getWearerInventory().getFinishingMethod() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getWearerInventory().getFinishingMethod().setAllDescriptions(descr);
                    } else i++;
                }

                if ((columns[32])) {
                    if (obj.getWearerInventory().getSpecialGrade() != null)
                        obj.getWearerInventory().getSpecialGrade().setCode(rs.getString(i++));
                    else i++;
                }

                if ((columns[33])) {
                    if (obj.getWearerInventory().getSpecialGrade() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getWearerInventory().getSpecialGrade().setAllDescriptions(descr);
                    } else i++;
                }

                // Column slots 10 to 29 and 35 to 40 are never read here. The flags checked must
                // match whatever slots the select list builds for this item type.
                if (columns[34])
                    obj.setSequenceNumber(rs.getInt(i++));
                if (columns[41])
                    obj.setSystemUserID(rs.getLong(i++));
                if (columns[42])
                    obj.setTimestamp(rs.getTimestamp(i++));
                // The work order number is set on a new WorkOrder for the line. When the line is
                // null, the column is skipped.
                if ((columns[43])) {
                    if (obj.getReplacementWorkOrderLine() != null) {
                        obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
                        obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                    } else i++;
                }
                if ((columns[44]))
                    obj.getReasonCode().setCode(rs.getString(i++));
                if ((columns[45])) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getReasonCode().setAllDescriptions(descr);
                }
                if (columns[46])
                    obj.setStartRentDate(rs.getDate(i++));
                if (columns[47]) {
                    obj.setChargedForLoss("Y".equals(rs.getString(i++)));
                }

                // Label layouts are resolved per row from the customer, the wearer function (-1
                // when absent) and the product list entry. Layout kind 1 is used for the code
                // label and 2 for the name label.
                long plpcId = pdProductListPerCustomer.getPlpcId(custID, productId, sizeDefinitionId, finishingMethodId);
                LabelLayout codeLabelLayout = getConfiguredLabelLayout(custID, wearerfunctionId != 0 ? wearerfunctionId : -1, plpcId, 1);
                obj.setCodeLabelLayout(codeLabelLayout);
                LabelLayout nameLabelLayout = getConfiguredLabelLayout(custID, wearerfunctionId != 0 ? wearerfunctionId : -1, plpcId, 2);
                obj.setNameLabelLayout(nameLabelLayout);
                al.add(obj);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            Transaction.stopCaching();
            DbUtils.close(rs, stmtRCCollection);
        }
        return al;
    }

    /**
     * Loads ragged items. Only the id and employment sequence number come from this query; the
     * rest is filled by genericLoad.
     */
    public ArrayList dynamicGetCollectionRags(SelectionCriteria sc) throws ServerArchipelException {
        ResultSet rs = null;
        ArrayList al = null;
        PreparedStatement stmtRCCollection = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        String sqlStatement1 = null;
        String sqlWhere = null;
        setDuplicateColumnsByRowNumOverride(new int[][]{});
        persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][]{}, this.getClass());
        setItemType(3);
        try {
            sqlStatement1 =
                    "R.RAGGEDITEM_ID, " +
                            "WE.SEQUENCENUMBER ";


            // A ragged item is matched to its current employment link. When that link is null or
            // 0, it falls back to the last employment link. All other tables are inner joins, so a
            // rag missing its product, size, business unit, previous status, previous stay, rag
            // reason or quality grade is not returned.
            sqlStatement =
                    " from RAGGEDITEM R, WEAREREMPLOYMENT WE, PRODUCT, SIZEDEFINITION, BUSINESSUNIT, RAGREASON, STATUS, STAY, QUALITYGRADE" +
                            "\t  where ((R.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID) OR  (nvl(R.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and\n" +
                            "\t           R.LASTWEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID)) and PRODUCT.PRODUCT_ID = R.PRODUCT_LINK_ID AND " +
                            "SIZEDEFINITION.SIZEDEFINITION_id = r.sizedefinition_link_id AND BUSINESSUNIT.BUSINESSUNIT_ID = R.BUSINESSUNIT_ID AND R.PREVSTATUS_ID = STATUS.STATUS_ID " +
                            "AND R.PREVSTAY_ID = STAY.STAY_ID " +
                            "AND RAGREASON.RAGREASON_ID = R.RAGREASON_ID " +
                            "AND QUALITYGRADE.QUALITYGRADE_ID = R.QUALITYGRADE_ID";
            // As in the non-unique loader, these conditions become literal SQL and are removed
            // from the criteria; ids of zero or less do not filter.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerID");
            if ((sc != null) && (co != null)) {
                long wiID = (Long) co.getValue();
                if (wiID > 0)
                    sqlStatement += " AND WE.WEARER_ID = " + wiID;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("employmentNr");
            if ((sc != null) && (co != null)) {

                sqlStatement += " AND WE.SEQUENCENUMBER =  " + ((Short) co.getValue()).shortValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("productID");
            if ((sc != null) && (co != null)) {
                long prID = (Long) co.getValue();
                if (prID > 0)
                    sqlStatement += " AND R.PRODUCT_LINK_ID = " + prID;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("sizeID");
            if ((sc != null) && (co != null)) {
                long szID = (Long) co.getValue();
                if (szID > 0)
                    sqlStatement += " AND R.SIZEDEFINITION_LINK_ID = " + szID;
                sc.removeCondition(co);
            }
            //expand SQL clause with condition for searchCriteria
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            stmtRCCollection = con.prepareStatement(
                            persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "R.RAGGEDITEM_ID", this));

            doBindRowLoadVariables(stmtRCCollection, sc);

            rs = stmtRCCollection.executeQuery();

            al = new ArrayList();
            // A count select returns a list with a single Long, the row count.
            if (isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(1));
                return al;
            }
            while (rs.next()) {
                long id = rs.getLong(1);
                RaggedItem obj = new RaggedItem(id);
                // genericLoad fills the object from its id. The sequence number is then copied
                // from the joined employment only when genericLoad produced an employment.
                genericLoad(obj);
                if (obj.getWearerEmployment() != null) {
                    obj.getWearerEmployment().setSequenceNumber(rs.getShort(2));
                }

                // The business unit is loaded separately after genericLoad.
                genericLoadInfo(obj.getBusinessUnit());
                al.add(obj);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmtRCCollection);
        }
        return al;
    }
}
