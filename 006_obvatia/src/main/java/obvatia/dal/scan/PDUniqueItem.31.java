package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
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

/**
 * Loads non-pool unique items (those with a wearer inventory) for dynamic selection screens.
 * Column reads follow the select list strictly by position.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Returns either a one-element list holding the row count (count select) or a list of
     * UniqueItemNonPool objects. getVisibleColumns is asked for 50 flags; reads below go up to
     * index 47.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList dynamicGetCollectionUnique(SelectionCriteria sc) throws ServerArchipelException {
        ResultSet rs = null;
        ArrayList al = null;
        PreparedStatement stmtRCCollection = null;
        Connection con = Transaction.getConnection();
        String sqlStatement;
        String sqlWhere;
        boolean[] columns = getVisibleColumns(sc, 50);

        // Product and UniqueItemFlag lookups are cached for the whole load. The finally block
        // always stops the cache again, also on SQLException.
        List<Class<?>> cache = Arrays.asList(new Class[]{Product.class, UniqueItemFlag.class});
        Transaction.startCaching(cache);

        // no duplicate columns by row number
        setDuplicateColumnsByRowNumOverride(new int[][]{});
        // id columns loaded together with the business unit, quality grade and reason code columns
        persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(
                new Object[][]{
                        new Object[]{10, 11, "A.BUSINESSUNIT_ID"},
                        new Object[]{32, 33, "UIFI.QUALITYGRADE_ID"},
                        new Object[]{44, 45, "UIFI.REASONCODE_ID"}
                }, getClass());

        // Item type 1 is passed to the shared dynamic SQL helper.
        setItemType(1);

        // Optional joins are added only when one of the matching visible columns is requested, so
        // the helper's column SQL for those indexes must only be selected when the join is
        // present. UNIQUEITEMNONPOOL and the wearer employment join are inner joins, so pool items
        // and items without an employment never appear.
        sqlStatement = " from UNIQUEITEM A  "				                                                                                      // 0
                + (!columns[22] && !columns[23] ? " " : "       left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID ") 	                                              // 1
                + (!columns[27] && !columns[28] ? " " : "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID ") 											  // 2
                + (!columns[30] && !columns[31] ? " " : "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID ") 											   // 3
                + (columns[40] ? "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " : " ") 																					   // 4
                + "     join UNIQUEITEMFIXEDINFO UIFI on A.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID "                               // 5
                + (!columns[32] && !columns[33] ? " " : "        left outer join QUALITYGRADE on UIFI.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID ") 													   // 6
                + "        left outer join REASONCODE on UIFI.REASONCODE_ID = REASONCODE.REASONCODE_ID "                         // 7
                + "     join UNIQUEITEMNONPOOL C on A.UNIQUEITEM_ID = C.UNIQUEITEM_ID "                                    // 8
                + "     join (WEAREREMPLOYMENT E "                                                // 9
                + "    join WEARER W on E.WEARER_ID = W.WEARER_ID) "                                                    // 10
                + "    on C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID "                                                // 11
                + (columns[43] ? " left outer join (WORKORDERLINE left outer join WORKORDER on WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID) "
                + " on C.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID " : " ")                      // 12
                + " join PRODUCT on A.PRODUCT_ID = PRODUCT.PRODUCT_ID " 													//13
                + " join SIZEDEFINITION on A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " //14
                + " join STATUS on A.STATUS_ID = STATUS.STATUS_ID and (STATUS.CODE = ? or STATUS.CODE = ? or STATUS.CODE = ?) " 											 //15
                + " join STAY on A.STAY_ID = STAY.STAY_ID "	//16
                + " join BUSINESSUNIT on A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID "
        ; //17

        // whereAdded decides between starting the clause with " where " and appending " AND ".
        // Every condition below must keep that flag up to date.
        String where = " where ";
        boolean whereAdded = false;

        // Each special condition is turned into literal SQL and then removed from sc, so
        // getSQLWhere does not build it a second time. A value of 0 or less adds no filter, but
        // the condition is still removed.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerID");
        if (sc != null && co != null) {
            long wiID = (Long) co.getValue();
            if (wiID > 0) {
                sqlStatement += whereAdded ? " AND E.WEARER_ID = " + wiID : where + "E.WEARER_ID = " + wiID;
                whereAdded = true;
            }
            sc.removeCondition(co);
        }

        co = sc.getConditionForField("employmentNr");
        if (sc != null && co != null) {
            // The value must be a Short; another type fails the cast. There is no value check, so
            // 0 is also filtered on.
            short valueCO = (Short) co.getValue();
            sqlStatement += whereAdded ? "AND E.SEQUENCENUMBER =  " + valueCO : where + " E.SEQUENCENUMBER =  " + valueCO;
            whereAdded = true;
            sc.removeCondition(co);
        }

        co = sc.getConditionForField("wearerInventoryID");
        if (sc != null && co != null) {
            long wiID = (Long) co.getValue();
            if (wiID > 0) {
                sqlStatement += whereAdded ? "AND C.WEARERINVENTORY_ID = " + wiID : where + " C.WEARERINVENTORY_ID = " + wiID;
                whereAdded = true;
            }
            sc.removeCondition(co);
        }

        co = sc.getConditionForField("productID");
        if (sc != null && co != null) {
            long prodID = (Long) co.getValue();
            if (prodID > 0) {
                sqlStatement += whereAdded ? "AND PRODUCT.PRODUCT_ID = " + prodID : where + " PRODUCT.PRODUCT_ID = " + prodID;
                whereAdded = true;
            }
            sc.removeCondition(co);
        }

        co = sc.getConditionForField("sizeID");
        if (sc != null && co != null) {
            long sizeID = (Long) co.getValue();
            if (sizeID > 0) {
                sqlStatement += whereAdded ? "AND SIZEDEFINITION.SIZEDEFINITION_ID = " + sizeID : where + " SIZEDEFINITION.SIZEDEFINITION_ID = " + sizeID;
                whereAdded = true;
            }
            sc.removeCondition(co);
        }

        // Whatever conditions are left in sc are appended here. With no earlier filter, the
        // returned text is appended as is.
        sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) {
            sqlStatement = whereAdded ? sqlStatement.concat(" AND " + sqlWhere) : sqlStatement.concat(sqlWhere);
        }

        /* -SQL Statement
         * columns -*/
String sqlStatement1 = "A.UNIQUEITEM_ID,A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.POOLITEM,A.FINISHINGMETHOD_ID, A.CUSTOMEROWNED, A.leaseweeks, C.WEAREREMPLOYMENT_ID, C.REPLACEMENTWORKORDERLINE_ID, A.PREVSTATUS_ID, A.PREVSTAY_ID,A.STATUS_ID, A.STAY_ID,  W.CUSTOMER_ID,A.RELATEDCUSTOMER_ID, C.WEARERINVENTORY_ID, BUSINESSUNIT.BUSINESSUNIT_ID, BUSINESSUNIT.CODE, E.WEARERFUNCTION_ID ";

		/*-   get additional columns
         *-	*/
boolean[] extraColumns = getVisibleAdditionalColumns(sc);
		/*
		 * 	execute SQL
		 */

try {
// The three status placeholders sit in the STATUS join of the from clause. They are bound first,
// as parameters 1 to 3, before the helper binds its own row-load variables. Changing their
// position shifts every later parameter.
int i = 1;
    stmtRCCollection = con.prepareStatement(persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.UNIQUEITEM_ID", this));
		/*
         * 	bind variables
         */
    stmtRCCollection.setString(i++, "20");
    stmtRCCollection.setString(i++, "30");
    stmtRCCollection.setString(i, "70");

    // Continues binding after the status codes. i is left at 3 here and is not passed on.
    this.doBindRowLoadVariables(stmtRCCollection, sc);

    rs = stmtRCCollection.executeQuery();
    al = new ArrayList();

    // For a count select only the first value is returned. An empty result set falls through and
    // returns an empty list.
    if(isCountSelect(sc) == true) { //-- if the select is on count
        if (rs.next()) {
            al.add(rs.getLong(1));
            return al;
        }
    } else {

    while (rs.next()){
    // i is reset per row, and each getter advances it. Any read added, removed or reordered must
    // match sqlStatement1 and the helper's column order.
    i = 1;
    long id = rs.getLong(i++);
	   	UniqueItemNonPool obj = new UniqueItemNonPool(id);
    obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));

    long productId = rs.getLong(i++);
    obj.setProduct(new Product(productId));
    // genericLoadInfo runs while Product caching is active.
    genericLoadInfo(obj.getProduct());
    long sizeDefinitionId = rs.getLong(i++);
    obj.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
    obj.setPoolItem(rs.getInt(i++));
    long finishingMethodId = rs.getLong(i++);
    // wasNull must be checked right after the getLong it belongs to. A null FINISHINGMETHOD_ID
    // leaves the finishing method null, and columns 30 and 31 then skip their value.
    if (rs.wasNull()) {
        obj.setFinishingMethod(null);
    } else {
        obj.setFinishingMethod(new FinishingMethod(finishingMethodId));
    }
    obj.setCustomerOwned("Y".equals(rs.getString(i++)));
    int leaseWeeks = rs.getInt(i++) ;
    if(!rs.wasNull()){
        obj.setLeaseWeeks(leaseWeeks);
    } else {
        obj.setLeaseWeeks(null);
    }

    obj.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));

    id = rs.getLong(i++);
    if (rs.wasNull()) {
        obj.setReplacementWorkOrderLine(null);
    } else {
        obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
    }

    id = rs.getLong(i++);
    if (rs.wasNull()) {
        obj.setPrevStatus(null);
    } else {
        obj.setPrevStatus(new Status(id));
    }

    id = rs.getLong(i++);
    if (rs.wasNull()) {
        obj.setPrevStay(null);
    } else {
        obj.setPrevStay(new Stay(id));
    }

    obj.setStatus(new Status(rs.getLong(i++)));
    obj.setStay(new Stay(rs.getLong(i++)));

    // CUSTOMER_ID of the wearer, i.e. position 14. It is used for the replace flag, the plpc id
    // and the label layouts.
    long custID = rs.getLong(i++); //i=15

    // Get the 'Allow to replace' function
    if(isBNL()){
        // Looked up per row against today's date. A missing finishing method is passed as -1. When
        // no list entry is found, the allow-to-replace flag is left untouched.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), custID, obj.getProduct().getID(),
               obj.getSizeDefinition().getID(), obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1L);
        if(plpc != null){
            obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
        }
    }

    long id23 = rs.getLong(i++);
    if (rs.wasNull()) {
        obj.setRelatedCustomer(null);
    } else {
        obj.setRelatedCustomer(new Customer(id23));
    }

    obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
    obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
    obj.getBusinessUnit().setCode(rs.getString(i++));

    // wearerfunctionId stays 0 when the column is null, and it is passed to the label lookups as
    // that 0.
    long wearerfunctionId = rs.getLong(i++);
    if(!rs.wasNull()) {
        obj.getWearerEmployment().setWearerFunction(new WearerFunction(wearerfunctionId));
    }


    // The raw finishingMethodId is passed here, which is 0 when the column was null, unlike the -1
    // used above.
    long plpcId = pdProductListPerCustomer.getPlpcId(custID, productId, sizeDefinitionId, finishingMethodId);

    //get codelabel
    LabelLayout codeLabelLayout = getConfiguredLabelLayout(custID, wearerfunctionId, plpcId, 1);
    obj.setCodeLabelLayout(codeLabelLayout);
    //get namelabel
    LabelLayout nameLabelLayout = getConfiguredLabelLayout(custID, wearerfunctionId, plpcId, 2);
    obj.setNameLabelLayout(nameLabelLayout);

    // Additional column 0 is the business unit id, already read from the fixed list, so only the
    // position is skipped.
    if(extraColumns[0]){ //-- sc additional column 0
        i++;
    }
    // The quality grade is set only when not null. Columns 32 and 33 rely on this to decide
    // whether to read or skip.
    if(extraColumns[1]){ //-- sc additional column 1
        id = rs.getLong(i++);
        if(!rs.wasNull()){
            obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id)); 
        }
    }
    // The reason code object is always created when this column is present. Columns 44 and 45
    // dereference it without a null check, so they assume this additional column was selected.
    if(extraColumns[2]){ //-- sc additional column 2
        obj.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(rs.getLong(i++)));
    }
				
				/*
				 *	process normal columns*/
    if(columns[0]){ //-- sc column 0
        obj.setPrimaryID(rs.getString(i++));
    }
    if(columns[1]){ //-- sc column 1
        obj.getProduct().setCode(rs.getString(i++));
    }
    if(columns[2]){ //-- sc column 2
        obj.getSizeDefinition().setCode(rs.getString(i++));
    }
    if(columns[3]){ //-- sc column 3
        // 'U' descriptions hold a single entry in the session's current language. This replaces
        // any descriptions loaded earlier.
        DescriptionObject dob = new DescriptionObject ('U', getSession().getCurrentLanguage(),rs.getString(i++));
        ArrayList descr = new ArrayList();
        descr.add(dob);
        obj.getProduct().setAllDescriptions(descr);
    }
    if(columns[4]){ //-- sc column 4
        obj.setIdCodeSequenceNumber(rs.getInt(i++));
        //Use the id code sequence number as the employment sequence number
        obj.getWearerEmployment().setSequenceNumber((short)obj.getIdCodeSequenceNumber());
    }
    if(columns[5]){ //-- sc column 5
        obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
    }
    // Columns 6, 7 and 8 take no result set position. They load extra data with separate queries
    // per row.
    if(columns[6]){ //-- sc column 6 All UniqueItemModifications
        obj.setAllUniqueItemModifications(this.loadAllModifications(obj.getID()));
    }
    if(columns[7]){ //-- sc column 7 All active and all UniqueItemFlags
        obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
        obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));
    }

    // Column 8 repeats the flag load only when column 7 has not already filled both lists.
    if(columns[8] && obj.getAllUniqueItemActiveFlags() == null && obj.getAllUniqueItemFlags() == null){ //-- sc column 8 All active and all UniqueItemFlags, if not loaded yet
        obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
        obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));
    }

    if(columns[9]){ //-- sc column 9  sizeDefinition Description
        DescriptionObject dob = new DescriptionObject ('U', getSession().getCurrentLanguage(),rs.getString(i++));
        ArrayList descr = new ArrayList();
        descr.add(dob);
        obj.getSizeDefinition().setAllDescriptions(descr);
    }

    if(columns[10]){ //-- sc column 10 BusinessUntit Code
        obj.getBusinessUnit().setCode(rs.getString(i++));
    }

    if(columns[11]){ //-- sc column 11 BusinessUntit Description
        obj.getBusinessUnit().setDescription(rs.getString(i++));
    }

    if(columns[12]){ //-- sc column 12  WashesTotal
        obj.setWashesTotal(rs.getInt(i++));
    }

    if(columns[13]){ //-- sc column 13  RepairsTotal
        obj.setRepairsTotal(rs.getInt(i++));
    }

    if(columns[14]){ //-- sc column 14  RewashTotal
        obj.setRewashTotal(rs.getInt(i++));
    }

    if(columns[15]){ //-- sc column 15  LastInScanDate
        obj.setLastInScanDate(rs.getTimestamp(i++));
    }

    if(columns[16]){ //-- sc column 16  LastOutScanDate
        obj.setLastOutScanDate(rs.getTimestamp(i++));
    }

    if(columns[17]){ //-- sc column 17  LastScanDate
        obj.setLastScanDate(rs.getTimestamp(i++));
    }

    if(columns[18]){ //-- sc column 18  ItemInfoUpdateDate
        obj.setItemInfoUpdateDate(rs.getDate(i++));
    }

    if(columns[19]){ //-- sc column 19  Current Status Code
        obj.getStatus().setCode(rs.getString(i++));
    }

    if(columns[20]){ //-- sc column 20  Current Status Description
       DescriptionObject dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
       ArrayList<DescriptionObject> descr = new ArrayList<>();
       descr.add(dob);
       obj.getStatus().setAllDescriptions(descr);
    }
    if(columns[21]){ //-- sc column 21  StatusChangeDate
        obj.setStatusChangeDate(rs.getTimestamp(i++));
    }

    // When the previous status is null, the selected value is still consumed by i++, so later
    // columns stay aligned. The same pattern is used for previous stay, finishing method, quality
    // grade and work order.
    if(columns[22]){ //-- sc column 22  Prevoius Status Code
        if(obj.getPrevStatus() != null)
            obj.getPrevStatus().setCode(rs.getString(i++));
        else
            i++;
    }
    if(columns[23]){ //-- sc column 23  Previous Status Description
        if(obj.getPrevStatus() != null) {
        	  DescriptionObject dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
	          ArrayList<DescriptionObject> descr = new ArrayList<>();
	          descr.add(dob);
	          obj.getPrevStatus().setAllDescriptions(descr);
        }
        else
            i++;
    }

    if(columns[24]){ //-- sc column 24  Stay Number
        obj.getStay().setStayNr(rs.getInt(i++));
    }

    if(columns[25]){ //-- sc column 25 Stay Description
    	  DescriptionObject dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
          ArrayList<DescriptionObject> descr = new ArrayList<>();
          descr.add(dob);
          obj.getStay().setAllDescriptions(descr);

    }
    if(columns[26]){ //-- sc column 26  StayChangeDate
        obj.setStayChangeDate(rs.getTimestamp(i++));
    }
    if(columns[27]){ //-- sc column 27  Prevoius Stay Number
        if(obj.getPrevStay() != null)
            obj.getPrevStay().setStayNr(rs.getInt(i++));
        else
            i++;
    }
    if(columns[28]){ //-- sc column 28  Prevoius Stay Description
        if(obj.getPrevStay() != null) {
          DescriptionObject dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
          ArrayList<DescriptionObject> descr = new ArrayList<>();
          descr.add(dob);
          obj.getPrevStay().setAllDescriptions(descr);
        } else {
            i++;
        }
    }

    // Column 29 is never read, so it must not add a select column.
    if(columns[30]){ //-- sc column 30  Finishing Method Code
        if(obj.getFinishingMethod() != null)
          obj.getFinishingMethod().setCode(rs.getString(i++));
        else
          i++;
    }
    if(columns[31]){ //-- sc column 31  Finishing Method Description
        if(obj.getFinishingMethod() != null) {
          	 DescriptionObject dob = new DescriptionObject ('U', getSession().getCurrentLanguage(),rs.getString(i++));
             ArrayList<DescriptionObject> descr = new ArrayList<>();
             descr.add(dob);
             obj.getFinishingMethod().setAllDescriptions(descr);
        } else
            i++;
    }

    if(columns[32]){ //-- sc column 32  Quality Grade Code
        if(obj.getUniqueItemFixedInfo().getQualityGrade() != null)
        	obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
        else
            i++;
    }
    if(columns[33]){ //-- sc column 33  Quality Grade Description
        if(obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
            DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
            ArrayList<DescriptionObject> descr = new ArrayList<>();
            descr.add(dob);
            obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
        }
        else i++;
    }
    if(columns[34]){ //-- sc column 34  Garment Sequence Number
        obj.setGarmentSequenceNumber(rs.getInt(i++));
    }

    if(columns[35]){ //-- sc column 35  Washes This Issue
        obj.setWashesThisIssue(rs.getInt(i++));
    }
    if(columns[36]){ //-- sc column 36  Repairs This Issue
        obj.setRepairsThisIssue(rs.getInt(i++));
    }
    if(columns[37]){ //-- sc column 37  Rewashed This Issue
        obj.setRewashThisIssue(rs.getInt(i++));
    }


    if(columns[38]){ //-- sc column 38 Free Extra Garment
        obj.setFreeExtraGarment("Y".equals(rs.getString(i++)));
    }

    if(columns[39]){ //-- sc column 39 End Date free extra
        obj.setEndDateFreeExtra(rs.getDate(i++));
    }

    if(columns[40]){ //-- sc column 40  Secondary ID
        obj.setSecondaryID(rs.getString(i++));
    }

    if(columns[41]){ //-- sc column 41  SystemUserID
        obj.setSystemUserID(rs.getLong(i++));
    }

    if(columns[42]){ //-- sc column 42  Timestamp
        obj.setTimestamp(rs.getTimestamp(i++));
    }

    if(columns[43]){ //-- sc column 43  Replacing work order line
        if(obj.getReplacementWorkOrderLine() != null) {
            // A new WorkOrder holding only its number is attached. A null work order line still
            // consumes the position.
            obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
            obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
        }else {
            i++;
        }
    }

    if(columns[44]){ //-- sc column 44  Reason Code Code
        obj.getUniqueItemFixedInfo().getReasonCode().setCode(rs.getString(i++));
    }

    if(columns[45]){ //-- sc column 45  Reason Code Description
        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
        ArrayList<DescriptionObject> descr = new ArrayList<>();
        descr.add(dob);
        obj.getUniqueItemFixedInfo().getReasonCode().setAllDescriptions(descr);
    }

    // Column 46 is not read here, and 47 must come directly after 45 in the select.
    if(columns[47]){ //-- sc column 47  Charged For Loss
        obj.setChargedForLoss("Y".equals(rs.getString(i++)));
    }
    al.add(obj);
    }
    }

} catch (SQLException e) {
    // SQL errors are passed to the server exception handler. If it returns, al may be null or
    // partly filled.
    ExceptionHandlerServer.handle(e);
}finally {
    Transaction.stopCaching();
    DbUtils.close(rs, stmtRCCollection);
}

return al;
}
}
