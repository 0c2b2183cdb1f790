package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {
    private PDBusinessUnit pdBusinessUnit;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Yields a plant-wide business unit condition when a route control id is positive, otherwise
     * the given business unit SQL; either form leaves exactly one placeholder.
     */
    private String isInvoiceGenerationProcessing(long routeControlID, String sqlBusinessUnits) {
        return routeControlID > 0
                ? " and BU.PLANT_ID = ( select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ? ) "
                : sqlBusinessUnits;
    }

    /**
     * Counts delivery scans for one customer, distribution point and delivery point that have no
     * packing note yet. Tab 3 groups per unique item, any tab other than 1 also groups per planned
     * delivery date, and tab 1 groups per product only. Returns null if conditions is null or on
     * an SQL error.
     */
    public synchronized ArrayList<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria conditions) throws ServerArchipelException {
        if (conditions == null) return null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTODeliveryScan> ret = new ArrayList<>();
        try {
            long processingPlantID = -1;
            long processingBusinessUnitID = -1;
            long internalPlantID = -1;
            long internalBusinessUnitID = -1;
            boolean isProcessingPlantDepartment = true;
            long plantDepartmentID = -1;
            Boolean showFromCurrentPlant = null;
            boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
            SelectionCriteria.ConditionObject co = null;

            // These six conditions must always be present; a missing one fails here and is not
            // defaulted like the optional ones below.
            long customerId = (Long) conditions.getConditionForField("BDN_CUSTOMER_ID").getValue();
            long distributionPointId = (Long) conditions.getConditionForField("BDN_DISTRIBUTIONPOINT_ID").getValue();
            long deliveryPointId = (Long) conditions.getConditionForField("BDN_DELIVERYPOINT_ID").getValue();
            boolean includeNoDate = (Boolean) conditions.getConditionForField("BDN_INCLUDE_NODATE").getValue();
            boolean includeFuture = (Boolean) conditions.getConditionForField("BDN_INCLUDE_FUTURE").getValue();
            Date nextDelDate = (Date) conditions.getConditionForField("BDN_DATE").getValue();
            //Processing BusinessUnit
            co = conditions.getConditionForField("BDN_PROCESSING_BUSINESSUNIT_ID");
            if (co != null) processingBusinessUnitID = (Long) co.getValue();
            //Processing Plant
            co = conditions.getConditionForField("BDN_PROCESSING_PLANT_ID");
            if (co != null) processingPlantID = (Long) co.getValue();
            if (hasInternalCalc) {
                //Internal Plant
                co = conditions.getConditionForField("BDN_INTERNAL_PLANT_ID");
                if (co != null) internalPlantID = (Long) co.getValue();
                //Internal BusinessUnit
                co = conditions.getConditionForField("BDN_INTERNAL_BUSINESSUNIT_ID");
                if (co != null) internalBusinessUnitID = (Long) co.getValue();
            }
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING");
            if (co != null) isProcessingPlantDepartment = (Boolean) co.getValue();
            //Plant Department
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_ID");
            if (co != null) plantDepartmentID = (Long) co.getValue();
            //Show from current plant
            co = conditions.getConditionForField("BDN_SHOW_CURRENT_PLANT");
            if (co != null) showFromCurrentPlant = (Boolean) co.getValue();

            // -1 means no plant department filter at all
            int plantDepartmentSelection = 0;
            String sqlDepartments = "";
            if (plantDepartmentID > 0) {
                plantDepartmentSelection = 0;
            } else if (showFromCurrentPlant != null) {
                if (showFromCurrentPlant) {
                    plantDepartmentSelection = 6;
                } else if (isProcessingPlantDepartment) {
                    plantDepartmentSelection = 7;
                } else {
                    plantDepartmentSelection = 4;
                }
            } else {
                plantDepartmentSelection = -1;
            }
            if (plantDepartmentSelection != -1) {
                // The same department id is passed for both the internal and processing slots, so
                // either selection mode filters on it.
                sqlDepartments = PDUniqueItemHelper.getSqlForPlantDepartmentFilter("ds.plantdepartment_id", hasInternalCalc, plantDepartmentID, plantDepartmentID,
                        plantDepartmentSelection);
            }

            String sqlBusinessUnits = " and ds.businessunit_id = ? ";
            if (hasInternalCalc) {
                sqlBusinessUnits += " and ds.internalprocessingbu_id = ? ";
            }
            String sqlStatement = "";
            String whereCond = "where 1 = 1 ";
            // The planned date is taken from the route control's driving date when there is one.
            // With both flags set, the condition reads "<= ? or > ? or is null", which admits
            // every row, yet both date binds are still needed.
            String delQtyCond =
                    "and (x.planneddeliverydate <= ? "
                    + (includeFuture ? " or x.planneddeliverydate > ?" : "")
                    + (includeNoDate ? " or x.planneddeliverydate is null" : "") + ")   \n";

            sqlStatement = "select ";
            if (tabNumber == 3) {
                sqlStatement +=
                        " x.uniqueitem_id, \n"
                        + " x.primaryid, \n"
                        + " x.secondaryid, \n"
                        + " x.scode, \n"
                        + " x.fmcode, \n";
            }
            if (tabNumber != 1) {
                sqlStatement +=
                        " x.planneddeliverydate,  \n";
            }
            sqlStatement +=
                    " x.product_link_id, \n"
                    + " x.code, \n"
                    + " x.proddesc, \n"
                    + " count(1) qtyDel"
                    + "   from (select ds.product_link_id, \n"
                    + " p.code, \n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product") + " proddesc,  \n";
            if (tabNumber == 3) {
                sqlStatement +=
                        " ui.uniqueitem_id, \n"
                        + " ui.primaryid, \n"
                        + " sui.secondaryid, \n"
                        + " sd.code scode, \n"
                        + " fm.code fmcode, \n";
            }
            sqlStatement +=
                    " nvl(rc.drivingdate, ds.planneddeliverydate) planneddeliverydate \n"
                    + "         from deliveryscan ds \n"
                    + "          left outer join routecontrol rc on rc.routecontrol_id = ds.routecontrol_id \n"
                    + "          join product p on p.product_id = ds.product_link_id \n";
            if (tabNumber == 3) {
                sqlStatement +=
                        "          join uniqueitem ui on ui.uniqueitem_id = ds.uniqueitem_link_id \n"
                        + "          left outer join secondaryuniqueitem sui on sui.uniqueitem_id = ds.uniqueitem_link_id \n"
                        + "          join sizedefinition sd on sd.sizedefinition_id = ds.sizedefinition_link_id \n"
                        + "          join finishingmethod fm on fm.finishingmethod_id = ds.finishingmethod_id \n";
            }
            sqlStatement +=
                    "         where ds.customer_link_id = ? \n"
                    + "           and ds.distributionpoint_link_id = ? \n"
                    + "           and ds.deliverypoint_link_id = ? \n"
                    + "           and ds.outscannodelivery in (0, 2) \n"
                    + "           and nvl(ds.packingnote_id, 0) = 0 \n"
                    + sqlBusinessUnits + sqlDepartments
                    + ") x \n"
                    + whereCond + (nextDelDate != null ? delQtyCond : "")
                    + " group by ";
            if (tabNumber == 3) {
                sqlStatement +=
                        " x.uniqueitem_id, \n"
                        + " x.primaryid, \n"
                        + " x.secondaryid, \n"
                        + " x.scode, \n"
                        + " x.fmcode, \n";
            }
            if (tabNumber != 1) {
                sqlStatement +=
                        " x.planneddeliverydate,  \n";
            }
            sqlStatement +=
                    " x.product_link_id,  \n"
                    + " x.code,  \n"
                    + "  x.proddesc \n";

            // Positional binding must follow the SQL text: the language parameter comes first
            // because the description sub-select appears in the inner select list, before any
            // WHERE placeholder. Then come customer, distribution point, delivery point, business
            // unit, optional internal business unit, the department filter's own variables, and
            // finally the date parameters. Reordering any SQL fragment means reordering these
            // binds.
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            long languageID = getSession().getCurrentLanguage().getID();

            // set language
            stmt.setLong(idx++, languageID);
            //CUSTOMER, DISTRIBUTIONPOINT, DELIVERYPOINT
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, distributionPointId);
            stmt.setLong(idx++, deliveryPointId);
            stmt.setLong(idx++, processingBusinessUnitID);
            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBusinessUnitID);
            }
            if (plantDepartmentSelection != -1) {
                idx = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, idx, plantDepartmentSelection, hasInternalCalc, plantDepartmentID, plantDepartmentID,
                        processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            }
            if (nextDelDate != null) {
                stmt.setDate(idx++, nextDelDate);
                if (includeFuture) {
                    stmt.setDate(idx++, nextDelDate);
                }
            }
            rs = stmt.executeQuery();
            // Column positions depend on tabNumber the same way the select list does, so both must
            // change together; outside tab 3 the unique item id stays -1.
            while (rs.next()) {
                long uiId = -1;
                idx = 1;
                DTODeliveryScan dtoDs = new DTODeliveryScan();
                if (tabNumber == 3) {
                    uiId = rs.getLong(idx++);
                }
                UniqueItemNonPool ui = new UniqueItemNonPool(uiId);
                if (tabNumber == 3) {
                    ui.setPrimaryID(rs.getString(idx++));
                    ui.setSecondaryID(rs.getString(idx++));
                    ui.setSizeDefinition(new SizeDefinition(-1));
                    ui.getSizeDefinition().setCode(rs.getString(idx++));
                    ui.setFinishingMethod(new FinishingMethod(-1));
                    ui.getFinishingMethod().setCode(rs.getString(idx++));
                }
                if (tabNumber != 1) {
                    dtoDs.setPlannedDelDate(rs.getDate(idx++));
                }
                ui.setProduct(new Product(rs.getLong(idx++)));
                ui.getProduct().setCode(rs.getString(idx++));
                ui.getProduct().setDescription(rs.getString(idx++));
                dtoDs.setUniqueItem(ui);
                dtoDs.setQtyToDeliver(rs.getInt(idx++));
                ret.add(dtoDs);
            }
        } catch (SQLException e) {
            ret = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Loads the delivery scans of a customer that are not on a packing note yet and locks them for update.
     *
     * @param processingBusinessUnitID
     * @param customerID
     * @param departmentID (-1 to ignore)
     * @param distributionPointID (-1 to ignore)
     * @param processingPlantDepartmentID
     * @param referenceDate
     * @param internalBusinessUnitId
     * @param internalPlantDepartmentId
     * @param plantDepartmentSelection
     * @param deliveryDateSelectionMode
     * @param deliveryPoints
     * @param processPlantId
     */
    public List<DeliveryScan> getDeliveryScansForGarmentDN(long processingBusinessUnitID, long customerID, long departmentID, long distributionPointID,
            long processingPlantDepartmentID, Date referenceDate, long internalBusinessUnitId, long internalPlantDepartmentId, int plantDepartmentSelection,
            int deliveryDateSelectionMode, List<Long> deliveryPoints, long processPlantId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DeliveryScan> ret = new ArrayList<DeliveryScan>();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasCleanroomBatchesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
        try {
            // A positive processPlantId takes precedence; otherwise the plant is looked up from
            // the processing business unit, and that plant is used only by the department filter
            // binds.
            long processingPlantID = processPlantId > 0 ? processPlantId : pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
            long internalPlantId = (hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId) : -1);
            // With a plant id, scans from every business unit of that plant qualify; without it,
            // scans from any processing business unit listed for the customer qualify.
            String sqlBusinessUnits = processPlantId > 0 ? " and D.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)"
                    : " and D.BUSINESSUNIT_ID in (select distinct CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ?) ";
            if (hasInternalCalc) {
                sqlBusinessUnits += " and d.internalprocessingbu_id = ? ";
            }
            // Unlike the other method, this fragment is always appended, so a
            // plantDepartmentSelection of -1 must make it produce no placeholders, since its binds
            // are skipped in that case.
            String sqlDepartments = PDUniqueItemHelper.getSqlForPlantDepartmentFilter("d.plantdepartment_id", hasInternalCalc, internalPlantDepartmentId,
                    processingPlantDepartmentID, plantDepartmentSelection);
            // Modes 1 and 3 each add one date placeholder and bind referenceDate; mode 1 treats a
            // missing planned date as 01-01-1900, so undated scans are always included; mode 3
            // drops undated scans; mode 4 keeps only dated scans and binds nothing; any other mode
            // applies no date filter.
            String sqlDateSelection = "";
            switch (deliveryDateSelectionMode) {
                case 1:
                    sqlDateSelection = " nvl(ds.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? ";
                    break;
                case 3:
                    sqlDateSelection = " ds.planneddeliverydate <= ? ";
                    break;
                case 4:
                    sqlDateSelection = " ds.planneddeliverydate is not null ";
                    break;
                default:
                    break;
            }
            String sqlStatement =
                    "select c.customer_id, \n"
                    + "       c.customernumber, \n"
                    + "       c.name, \n"
                    + "       dep.department_id, \n"
                    + "       dep.departmentnumber, \n"
                    + "       dep.description, \n"
                    + "       dp.distributionpoint_id, \n"
                    + "       dp.distributionpointnumber, \n"
                    + "       dp.remarkondeliverynote, \n"
                    + "       dp.remarkonpackingnote, \n"
                    + "       delp.deliverypoint_id, \n"
                    + "       delp.code, \n"
                    + "       delp.description, \n"
                    + "       ds.planneddeliverydate, \n"
                    + "       p.product_id, \n"
                    + "       p.code, \n" + PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product") + " proddesc,  \n"
                    + "       sd.sizedefinition_id, \n"
                    + "       sd.code, \n"
                    + "       fm.finishingmethod_id, \n"
                    + "       fm.code, \n"
                    + "       case\r\n"
                    + "         when NVL(UI.UNIQUEITEM_ID, 0) = 0 then\r\n"
                    + "          RI.RAGGEDITEM_ID\r\n"
                    + "         else\r\n"
                    + "          UI.UNIQUEITEM_ID\r\n"
                    + "       end, \n"
                    + "       case\r\n"
                    + "         when UI.PRIMARYID is null then\r\n"
                    + "          RI.PRIMARYID\r\n"
                    + "         else\r\n"
                    + "          UI.PRIMARYID\r\n"
                    + "       end, \n"
                    + "       p.packingsequence, \n"
                    + "       case\r\n"
                    + "         when UI.CUSTOMEROWNED is null then\r\n"
                    + "          RI.CUSTOMEROWNED\r\n"
                    + "         else\r\n"
                    + "          UI.CUSTOMEROWNED\r\n"
                    + "       end, \n"
                    + "       ds.outscannodelivery, \n"
                    + "       ds.chargewashing, \n"
                    + "       ds.fromstock, \n"
                    + "       ds.scantimestamp, \n"
                    + "       ds.businessunit_id, \n"
                    + "       ds.packingnote_id \n"
                    + "    from (select d.distributionpoint_link_id, \n"
                    + "                       d.customer_link_id, \n"
                    + "                       d.deliverypoint_link_id, \n"
                    + "                       d.packingnote_id, \n"
                    + "                       d.product_link_id, \n"
                    + "                       d.uniqueitem_link_id, \n"
                    + "                       d.sizedefinition_link_id, \n"
                    + "                       d.finishingmethod_id, \n"
                    + "                       d.outscannodelivery, \n"
                    + "                       d.chargewashing,  \n"
                    + "                       d.fromstock, \n"
                    + "                       d.scantimestamp, \n"
                    + "                       d.businessunit_id, \n"
                    + "                       nvl(rc2.drivingdate, d.planneddeliverydate) planneddeliverydate \n"
                    + "                  from deliveryscan d left outer join routecontrol rc2 on rc2.routecontrol_id = d.routecontrol_id \n"
                    + "                  where nvl(d.packingnote_id, 0) = 0 \n"
                    + (hasCleanroomBatchesModule ? "   and nvl(D.BATCHNUMBER, 0) = 0 \n" : "")
                    + sqlBusinessUnits + sqlDepartments
                    + ") ds  \n"
                    + "  join distributionpoint dp on dp.distributionpoint_id = ds.distributionpoint_link_id \n"
                    + "  join department dep on dep.department_id = dp.department_id \n"
                    + "  join deliverypoint delp on delp.deliverypoint_id = ds.deliverypoint_link_id \n"
                    + "  join customer c on c.customer_id = ds.customer_link_id \n"
                    + "  join product p on p.product_id = ds.product_link_id \n"
                    + "  left outer join UNIQUEITEM UI\r\n"
                    + "    on UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID\r\n"
                    + "  left outer join RAGGEDITEM RI\r\n"
                    + "    on RI.RAGGEDITEM_ID = DS.UNIQUEITEM_LINK_ID \n"
                    + "  left outer join secondaryuniqueitem sui on sui.uniqueitem_id = ds.uniqueitem_link_id \n"
                    + "  join sizedefinition sd on sd.sizedefinition_id = ds.sizedefinition_link_id \n"
                    + "  join finishingmethod fm on fm.finishingmethod_id = ds.finishingmethod_id  \n"
                    + "  where c.customer_id = ? \n"
                    + ("".equals(sqlDateSelection) ? "" : "      and " + sqlDateSelection + "\n");

            if (distributionPointID > 0) {
                sqlStatement += "      and ds.distributionpoint_link_id = ? \n";
            }

            if (departmentID > 0) {
                sqlStatement += "      and dep.department_id = ? \n";
            }

            if (deliveryPoints != null && !deliveryPoints.isEmpty()) {
                sqlStatement += "      and ds.deliverypoint_link_id in (" + PersistenceDelegate.getParams(deliveryPoints.size()) + ") \n";
            }

            // Rows come out grouped by customer, department, distribution point and delivery
            // point, and the selected scans are row-locked until the surrounding transaction ends.
            // A second caller selecting the same scans blocks here instead of reading them
            // concurrently.
            sqlStatement += " order by c.customer_id, dep.department_id, dp.distributionpoint_id, delp.deliverypoint_id"
                    + " for update of ds.BUSINESSUNIT_ID, ds.UNIQUEITEM_LINK_ID";
            // Binds follow the order of the placeholders in the text: language from the
            // description sub-select, then the business-unit subquery value, the optional internal
            // business unit, the department filter, the outer customer id, the reference date, the
            // distribution point, the department, and then each delivery point. The optional
            // conditions are appended in that same order, so the binds below must keep it.
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(idx++, languageID);
            // The business-unit filter takes a plant id when processPlantId is positive and a
            // customer id otherwise, matching the two subquery forms chosen for sqlBusinessUnits.
            stmt.setLong(idx++, processPlantId > 0 ? processPlantId : customerID);
            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBusinessUnitId);
            }
            if (plantDepartmentSelection != -1) {
                idx = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, idx, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentId,
                        processingPlantDepartmentID, processingPlantID, internalPlantId, getSession().getCurrentBusinessUnit().getPlant().getID());
            }
            stmt.setLong(idx++, customerID);
            if (deliveryDateSelectionMode == 1 || deliveryDateSelectionMode == 3) {
                stmt.setDate(idx++, referenceDate);
            }

            if (distributionPointID > 0) {
                stmt.setLong(idx++, distributionPointID);
            }

            if (departmentID > 0) {
                stmt.setLong(idx++, departmentID);
            }

            if (deliveryPoints != null && !deliveryPoints.isEmpty()) {
                for (Long delPointId : deliveryPoints) {
                    stmt.setLong(idx++, delPointId);
                }
            }

            DeliveryScan ds = null;
            CustomerLink cl = null;
            DistributionPointLink dpl = null;
            DepartmentLink dl = null;
            DeliveryPointLink delp = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                ds = new DeliveryScan();
                cl = new CustomerLink(rs.getLong(idx++));
                cl.setCustomerNumber(rs.getLong(idx++));
                cl.setName(rs.getString(idx++));
                ds.setCustomerLink(cl);

                dl = new DepartmentLink(rs.getLong(idx++));
                dl.setDepartmentNumber(rs.getLong(idx++));
                dl.setDescription(rs.getString(idx++));
                dl.setCustomerLink(cl);
                ds.setDepartmentLink(dl);

                dpl = new DistributionPointLink(rs.getLong(idx++));
                dpl.setDistributionPointNumber(rs.getLong(idx++));
                dpl.setDescription(rs.getString(idx++));
                // The packing-note remark goes into the legacy distribution point number, and the
                // delivery-note remark into the description.
                dpl.setLegacyDistributionPointNumber(rs.getString(idx++));
                dpl.setDepartmentLink(dl);
                ds.setDistributionPointLink(dpl);

                delp = new DeliveryPointLink(rs.getLong(idx++));
                delp.setCode(rs.getString(idx++));
                delp.setDescription(rs.getString(idx++));
                ds.setDeliveryPointLink(delp);
                ds.setPlannedDeliveryDate(rs.getDate(idx++));
                ds.setProductLink(new ProductLink(rs.getLong(idx++)));
                ds.getProductLink().setCode(rs.getString(idx++));
                ds.getProductLink().setDescription(rs.getString(idx++));
                ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
                ds.getSizeDefinitionLink().setCode(rs.getString(idx++));
                ds.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                ds.getFinishingMethod().setCode(rs.getString(idx++));
                ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(idx++)));
                ds.getUniqueItemLink().setPrimaryID(rs.getString(idx++));
                // The packing-sequence column is read into the total number of pieces.
                ds.setTotalNumberOfPieces(rs.getInt(idx++));
                ds.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(idx++)));
                ds.setOutScanNoDelivery(rs.getInt(idx++));
                ds.setChargeWashing("Y".equals(rs.getString(idx++)));
                ds.setFromStock("Y".equals(rs.getString(idx++)));
                ds.setScanTimeStamp(rs.getTimestamp(idx++));
                ds.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));

                ret.add(ds);
            }

        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

}
