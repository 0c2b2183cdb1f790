package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.plant.PDBusinessUnit;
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
   * Gets the deliveryscans pending to be sent to a delivery note.
   *
   * @return the pending deliveryscans
   * @throws ServerArchipelException
   */
  public List<DeliveryScan> getDeliveryScansForDeliveryNote(long processingBusinessUnitID, 
                                                            long customerID, 
                                                            long departmentID, 
                                                            long distributionPointID,
                                                            long routeControlID,
                                                            long processingPlantDepartmentID,
                                                            boolean calledFromScansAndCountsDialog,
                                                            boolean calledFromBatchDNDialog,
                                                            boolean calledFromOutscanDialog,
                                                            long deliveryPointID,
                                                            boolean soilAndClean,
                                                            Date deliveryDate,
                                                            long internalBusinessUnitId, 
                                                            long internalPlantDepartmentId, 
                                                            int plantDepartmentSelection, 
                                                            int    deliveryDateSelectionMode, 
                                                            ArrayList<Long> deliveryPoints, 
                                                            boolean useRouteDateOnly,
                                                            long garmentBatchID,
                                                            SelectionCriteria sc,
                                                            boolean fromOSB,
                                                            long cleanroomBatchID 
    ) throws ServerArchipelException
  {

    // The connection comes from the current transaction and is never closed here; only the result
    // set and statement are released in the finally block.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.lang.String sqlStatement = null;
    // Holds the delivery scan part of the query without the OSB date filter, the UNION parts or
    // the ordering, so it can be rerun with a row lock.
    java.lang.String lockStatement = ""; 
    java.util.ArrayList deliveryScanList = new java.util.ArrayList();
    boolean calledFromTSPacking = false;
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    boolean hasCleanroomBatchesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
    
    try {
      // Filter for planned delivery date only when called from one of the dialogs
      // and scanning by route is set.
      boolean applyRouteDateFilter = (calledFromScansAndCountsDialog ||
                                      calledFromBatchDNDialog ||
                                      calledFromOutscanDialog) && 
                                      systemSettingsAndModulesMgr.getBooleanSettingValue("SCANBYROUTE") &&
                                      deliveryDateSelectionMode == 1;
      
      // The plant of the processing business unit is bound where the plant department filters
      // compare against a plant instead of a department.
      long processingPlantID     = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
      // -1 means there is no internal plant. It is compared against -1 further down to choose the
      // plant department selection mode.
      long internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId) : -1;
      ArrayList<Long> shipmentListLineIDsClause = null;
      
      if (sc != null) {
        // Look for TSPacking condition. This indicates that we are coming from TSPacking.
        // We remove it from the collection as it is not a real filter.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("TSPacking");
        if (co != null) {
          calledFromTSPacking = true;
          sc.removeCondition(co);
        }
        
        // If the selection criteria contains a shipmentlistline_id condition, the deliveryscans
        // are restricted to the uniqueitems issued on those shipmentlistlines.
        co = sc.getConditionForField("shipmentlistline_id");
        if (co != null) {
          // The shipment line ids are taken off the criteria so they are applied only through the
          // exists subquery below, not as a plain column filter.
          shipmentListLineIDsClause = (ArrayList)co.getValue();
          sc.removeCondition(co);
        }
      }
      
      
      // Every branch of the query returns the same 23 columns in the same order. The reading loop
      // depends on these positions, so any UNION part that is added must match them. Column 22 is
      // 0 for real scans and -1 for the soil and clean rows, and it is stored as the delivery note
      // adjustment.
      sqlStatement = 
          "select d.customer_link_id, d.distributionpoint_link_id, d.routecontrol_id, d.scantimestamp, d.uniqueitem_link_id \n" +
          "       , d.deliverypoint_link_id, ddpy.code, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id \n" +
          "       , s.deliverypoint_id, sdpy.code, p.packingsequence, s.distributionpointnumber ,s.remarkondeliverynote, s.remarkonpackingnote \n" +
          "       , e.departmentnumber, c.customernumber, d.chargewashing, d.fromstock, u.customerowned, 0, d.outscannodelivery \n" +
          " from deliveryscan d left outer join uniqueitem u  on d.uniqueitem_link_id = u.uniqueitem_id \n" +
          "     , distributionpoint s, product p, department e, customer c,  deliverypoint_link ddpy, deliverypoint sdpy \n" +
          " where nvl(d.packingnote_id, 0) = 0 \n" +
          "      and s.department_id = e.department_id \n" +
          "      and e.customer_id = c.customer_id \n" +
          "      and d.deliverypoint_link_id = ddpy.deliverypoint_link_id \n" +
          "      and s.deliverypoint_id = sdpy.deliverypoint_id \n" +
          ((applyRouteDateFilter)?
          " and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n":
          "") +
          "      and d.businessunit_id = ? " + 
          (hasInternalCalc ? " and d.internalprocessingbu_id = ? ": "") + "\n";
      
      // Placeholders are added in a fixed order: route date, business unit, internal business
      // unit, customer, route, distribution point, department, cleanroom batch, plant department,
      // delivery points. The binding code further down repeats this order exactly.
      if (customerID > 0) {
        sqlStatement += "      and d.customer_link_id = ? \n";
      }
      
      // When useRouteDateOnly is set, a positive routeControlID is ignored and only the presence
      // of a route is required.
      if (routeControlID > 0 && !useRouteDateOnly) {
        sqlStatement += "      and d.routecontrol_id = ? \n";
      }
      if (useRouteDateOnly) {
        sqlStatement += "      and d.routecontrol_id is not null \n";
      }
      // -2 selects the scans without a route.
      if (routeControlID == -2L) {
        sqlStatement += "      and nvl(d.routecontrol_id, 0) = 0 \n";
      }
      if (distributionPointID > 0) {
        sqlStatement += "      and d.distributionpoint_link_id = ? \n";
      }
      if (departmentID > 0) {
        sqlStatement += "      and s.department_id = ? \n";
      }
      if (hasCleanroomBatchesModule) {
        // With nvl on both sides, a batch id that binds as null matches scans that have no batch
        // number.
        sqlStatement += "      and nvl(d.batchnumber,-1) = nvl(?,-1) \n" ;
      }
      
      // When we are called from one of the dialogs on the tstree we need to consider all
      // possible cases with plantdepartment and party settings like we have on the
      // scansandcounttree.
      if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {
        if (processingPlantDepartmentID > 0) {
          sqlStatement += "      and d.plantdepartment_id = ? \n";
        }
      } else {
        // If we come from an allowed party and we choose all parties, it is because we
        // have no parties and we only select our own plant.
        plantDepartmentSelection = ((calledFromScansAndCountsDialog && 
                                     internalPlantId != -1 && 
                                     internalPlantDepartmentId == -1) ? 
                                     4 : 
                                     plantDepartmentSelection);
        
        sqlStatement += PDUniqueItemHelper.getSqlForPlantDepartmentFilter("d.plantdepartment_id", 
                                                                          hasInternalCalc, 
                                                                          internalPlantDepartmentId, 
                                                                          processingPlantDepartmentID, 
                                                                          plantDepartmentSelection);
      }

      if (deliveryPointID > 0) {
        sqlStatement += "      and d.deliverypoint_link_id = ? \n";
      }
      
      if(deliveryPoints != null && !deliveryPoints.isEmpty()){
        // One placeholder is added for each delivery point. An empty or null list adds no filter
        // at all.
        sqlStatement += "      and d.deliverypoint_link_id in (" + getParams(deliveryPoints.size() ) + ") \n";
      }

      sqlStatement += 
          "      and d.distributionpoint_link_id = s.distributionpoint_id \n" +
          "      and d.product_link_id = p.product_id \n";
          
      if (garmentBatchID > 0) {
        sqlStatement += 
            "and exists (select 1 from garmentbatchscan gbsc where\n" +
            "gbsc.uniqueitem_id = d.uniqueitem_link_id\n" +
            "and gbsc.scantype=1\n" +
            "and gbsc.garmentbatch_id = " + garmentBatchID + ")\n";
      }

      if (calledFromTSPacking) {
        // When from TSPacking define also the workstation filter.
        sqlStatement += " and d.scanstation = ?";
      }
      
      if (shipmentListLineIDsClause != null) {
        // This subquery refers to u, the outer joined unique item. Scans with no unique item
        // therefore never match once shipment lines are given.
        sqlStatement += " and exists (select 1 \n" + 
                        "          from issuehistory ih \n" +
                        "          join shipmentlistline shl \n" + 
                        "            on shl.shipmentlistline_id = ih.shipmentlistline_id \n" + 
                        "         where ih.uniqueitem_link_id = u.uniqueitem_id \n" + 
                        "           and " + prepareConditionsForOptimizedSqlIn("shl.shipmentlistline_id", shipmentListLineIDsClause) + ")";
      }

      // backup statement for lock
      lockStatement = sqlStatement.substring(0);
      
      if(fromOSB){
        // This filter comes after the lockStatement copy, so its date is bound only for the main
        // query and not for the lock query.
        sqlStatement +=
          "      and (u.planneddeliverydate <= ? or u.planneddeliverydate is null)\n";      
      }
      
      if (soilAndClean) {
        
        // The second part adds delivery variations with origin 1 or 5 that have no packing note
        // yet. The third part adds clean count deliveries. Route, scan time and unique item are
        // null in both, and charge washing is always 'Y'.
        sqlStatement += 
            " UNION \n" +
            "select d1.customer_id, a1.distributionpoint_id, null,a1.deliverydate,null,b1.deliverypoint_id, dpy.code,a1.product_id, a1.sizedefinition_id, \n" +
            "       a1.finishingmethod_id, b1.deliverypoint_id, dpy.code,p1.packingsequence, b1.distributionpointnumber, b1.remarkondeliverynote, b1.remarkonpackingnote, \n" +
            "       c1.departmentnumber, d1.customernumber, 'Y', 'N', 'N', -1, 0 \n" +
            "from deliveryvariations a1, distributionpoint b1, department c1, customer d1, product p1, deliverypoint dpy \n" +
            "where a1.origin in ( 1, 5) and nvl(a1.packingnote_id, 0) = 0 \n" +
            "      and a1.distributionpoint_id = b1.distributionpoint_id \n" +
            "      and b1.department_id = c1.department_id \n" +
            "      and dpy.deliverypoint_id = b1.deliverypoint_id \n" +
            "      and c1.customer_id = d1.customer_id \n" +
            "      and a1.product_id = p1.product_id \n";
        if (customerID > 0) {
          sqlStatement += "      and d1.customer_id = ? ";
        }
        if (departmentID > 0) {
          sqlStatement += "      and c1.department_id = ? ";
        }
        sqlStatement += " AND a1.deliverydate <= ? ";
        if (hasInternalCalc) {
          if (internalPlantDepartmentId > 0) {
            sqlStatement += "                            and a1.plantdepartment_id = ? \n";
          } else if (calledFromScansAndCountsDialog) {
            // Without a chosen internal plant department, the variation must belong to a
            // department of the internal plant. The value bound here is internalPlantId.
            sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
          }
        } else {
          if (processingPlantDepartmentID > 0) {
            // Variations without a plant department are kept here, unlike the internal calculation
            // branch above.
            sqlStatement += "                            and (NVL(a1.plantdepartment_id, 0) = 0 OR a1.plantdepartment_id = ?) \n" ;
          } else if (calledFromScansAndCountsDialog) {
            sqlStatement += "      AND (NVL(a1.plantdepartment_id, 0) = 0 OR (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id)) ) \n";
          }
        }
         
        // Customeractivities check is only performed when we are called from the scansandcounts dialog
        // or from OSB. The processing business unit must exist in the customeractivities table.
        if (calledFromScansAndCountsDialog || fromOSB) {
          sqlStatement += " \n" +
          "      and EXISTS (SELECT 1 \n" +
          "                  FROM customeractivities ca, productgroup pg \n" +
          "                  WHERE ca.customer_id = d1.customer_id \n" +
          "                        AND ca.activity_id = pg.activity_id \n" +
          "                        AND pg.productgroup_id = p1.productgroup_id \n" +
          "                        AND ca.processbusinessunit_id = ?" + 
          (hasInternalCalc ? " AND " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() : "") + 
          "                 ) \n";
          } 
        // A variation is dropped when an unpacked delivery scan already exists for the same
        // distribution point, product, size and finishing method, so the same demand is not listed
        // twice.
        sqlStatement +=
            "      and not exists (select 1 from deliveryscan ds, uniqueitem ui \n" +
            "                      where ds.distributionpoint_link_id = a1.distributionpoint_id \n" +
            "                            and nvl(ds.packingnote_id, 0) = 0 \n";
        if (processingPlantDepartmentID > 0) {
          sqlStatement += "                            and ds.plantdepartment_id = ? \n" ;
        } else if (calledFromScansAndCountsDialog) {
          sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
        }
        sqlStatement +=
            "and ds.businessunit_id = ?\n" + 
            (hasInternalCalc ? " and ds.internalprocessingbu_id = ? \n" : "") + 
            "                            and ds.uniqueitem_link_id = ui.uniqueitem_id \n" +
            "                            and ui.product_id = a1.product_id \n" +
            "                            and ui.sizedefinition_id = a1.sizedefinition_id \n" +
            "                            and ui.finishingmethod_id = a1.finishingmethod_id) \n";
        if (distributionPointID > 0) {
          sqlStatement += "      and a1.distributionpoint_id = ? ";
        }
        
        
        // In this third part the customer activities check comes after the distribution point
        // filter, which is the reverse of the second part. The bind order follows the same layout.
        sqlStatement +=
          " UNION \n" + 
          "select d2.customer_id, a2.distributionpoint_id, null,a2.deliverydate,null,b2.deliverypoint_id, dpy.code,a2.product_id, a2.sizedefinition_id, \n" +
          "       a2.finishingmethod_id, b2.deliverypoint_id, dpy.code,p2.packingsequence, b2.distributionpointnumber, b2.remarkondeliverynote, b2.remarkonpackingnote, \n" +
          "       c2.departmentnumber, d2.customernumber, 'Y', 'N', 'N', -1, 0 \n" +
          "from cleancountdelivery a2, distributionpoint b2, department c2, customer d2, product p2, deliverypoint dpy \n" +
          "where nvl(a2.packingnote_id, 0) = 0 \n" +
          "      and a2.distributionpoint_id = b2.distributionpoint_id \n" +
          "      and b2.department_id = c2.department_id \n" +
          "      and dpy.deliverypoint_id = b2.deliverypoint_id \n" +
          "      and c2.customer_id = d2.customer_id \n" +
          "      and a2.product_id = p2.product_id \n" ;
        if (customerID > 0) {
          sqlStatement += "      and d2.customer_id = ? \n";
        }
        if (departmentID > 0) {
          sqlStatement += "      and c2.department_id = ? \n";
        }
        sqlStatement += "      and a2.deliverydate <= ? \n";
        sqlStatement +=
            "      and not exists (select 1 from deliveryscan ds2, uniqueitem ui2 \n" +
            "                      where ds2.distributionpoint_link_id = a2.distributionpoint_id \n" +
            "                            and nvl(ds2.packingnote_id, 0) = 0 \n";
        if (processingPlantDepartmentID > 0) {
          sqlStatement += "                            and ds2.plantdepartment_id = ? \n" ;
        } else if (calledFromScansAndCountsDialog) {
          sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds2.plantdepartment_id) \n";
        }
        sqlStatement +=
            " and ds2.businessunit_id = ? \n" + 
            (hasInternalCalc ? " and ds2.internalprocessingbu_id = ? " : "") + 
            "                            and ds2.uniqueitem_link_id = ui2.uniqueitem_id \n" +
            "                            and ui2.product_id = a2.product_id \n" +
            "                            and ui2.sizedefinition_id = a2.sizedefinition_id \n" +
            "                            and ui2.finishingmethod_id = a2.finishingmethod_id) \n";
        if (distributionPointID > 0) {
          sqlStatement += "      and a2.distributionpoint_id = ? \n";
        }
        // Customeractivities check is only performed when we are called from the scansandcounts dialog
        // or from OSB. The processing business unit must exist in the customeractivities table.
          
        if (calledFromScansAndCountsDialog || fromOSB) {
            sqlStatement += " \n" +
            "      and EXISTS (SELECT 1 \n" +
            "                  FROM customeractivities ca, productgroup pg, product p \n" +
            "                  WHERE ca.customer_id = d2.customer_id \n" +
            "                        AND ca.activity_id = pg.activity_id \n" +
            "                        AND pg.productgroup_id = p.productgroup_id \n" +
            "                        AND p.product_id = a2.product_id \n" +
            "                       AND ca.processbusinessunit_id = ? \n" + 
            (hasInternalCalc ? " AND " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() : "") + 
            "                 ) \n";
        }      
        // Positional ordering is needed because the UNION branches use different column names. It
        // sorts by distribution point, delivery point, finishing method, code, product, size and
        // unique item.
        sqlStatement += " order by 2, 6, 10, 7, 8, 9, 5 ";
        
      } else { // Not a soilandclean search
        sqlStatement += "order by  d.distributionpoint_link_id, d.deliverypoint_link_id, s.deliverypoint_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";

      }

      // From here on every setX call must follow the placeholder order of the SQL text built
      // above. Any new condition needs its bind added at the same relative place.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      if (applyRouteDateFilter) {
        stmt.setDate(index++, deliveryDate);
      }
      stmt.setLong(index++, processingBusinessUnitID);

      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitId);
      }
      
      if (customerID > 0) {
        stmt.setLong(index++, customerID);
      }
      if (routeControlID > 0 && !useRouteDateOnly) {
        stmt.setLong(index++, routeControlID);
      }
      if (distributionPointID > 0) {
        stmt.setLong(index++, distributionPointID);
      }
      if (departmentID > 0) {
        stmt.setLong(index++, departmentID);
      }
      if(hasCleanroomBatchesModule) {
        stmt.setLong(index++, cleanroomBatchID);
      }
      // When we are called from one of the dialogs on the tstree we need to consider all
      // possible cases with plantdepartment and party settings like we have on the
      // scansandcounttree.
      if ((!calledFromScansAndCountsDialog && !calledFromBatchDNDialog)) {
        if (processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        }
      } else {
        // The helper returns the next free index, because the number of values it binds depends on
        // the selection mode.
        index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                         index, 
                                                                         plantDepartmentSelection, 
                                                                         hasInternalCalc, 
                                                                         internalPlantDepartmentId, 
                                                                         processingPlantDepartmentID, 
                                                                         processingPlantID, 
                                                                         internalPlantId, 
                                                                         getSession().getCurrentBusinessUnit().getPlant().getID());
      }
      if (deliveryPointID > 0) {
        stmt.setLong(index++, deliveryPointID);
      }
      
      if(deliveryPoints != null && !deliveryPoints.isEmpty()) {
        for(Long delPointId : deliveryPoints) {
          stmt.setLong(index++, delPointId);
        }
      }

      if (calledFromTSPacking) {
        // The workstation code of the current session limits the list to scans made at this
        // station.
        stmt.setString(index++, getSession().getWorkstationCode());
      }
      
      if(fromOSB){
        // The OSB date is bound after the TSPacking and shipment line clauses because its SQL was
        // appended after them.
        stmt.setDate(index++, deliveryDate);
      }

      if (soilAndClean) {
        // Second part.
        if (customerID > 0) {
          stmt.setLong(index++, customerID);
        }
        if (departmentID > 0) {
          stmt.setLong(index++, departmentID);
        }
        // This date is used as the upper limit for the variation delivery date.
        stmt.setDate(index++, deliveryDate);
        
        if (hasInternalCalc) {
          if (internalPlantDepartmentId > 0) {
            stmt.setLong(index++, internalPlantDepartmentId);
          } else if (calledFromScansAndCountsDialog) {
            stmt.setLong(index++, internalPlantId);
          }
        } else {
          if (processingPlantDepartmentID > 0) {
            stmt.setLong(index++, processingPlantDepartmentID);
          } else if (calledFromScansAndCountsDialog) {
            stmt.setLong(index++, processingPlantID);
          }
        }

        if (calledFromScansAndCountsDialog || fromOSB){
          stmt.setLong(index++, processingBusinessUnitID);
          if (hasInternalCalc) {
            stmt.setLong(index++, internalBusinessUnitId);
            stmt.setLong(index++, internalBusinessUnitId);
          }
        }
        if (processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else if (calledFromScansAndCountsDialog) {
          stmt.setLong(index++, processingPlantID);
        }
        stmt.setLong(index++, processingBusinessUnitID);
        if (hasInternalCalc) {
          stmt.setLong(index++, internalBusinessUnitId);
        }
        if (distributionPointID > 0) {
          stmt.setLong(index++, distributionPointID);
        }
        // Third part.
        if (customerID > 0) {
          stmt.setLong(index++, customerID);
        }
        if (departmentID > 0) {
          stmt.setLong(index++, departmentID);
        }
        stmt.setDate(index++, deliveryDate);
        if (processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else if (calledFromScansAndCountsDialog) {
          stmt.setLong(index++, processingPlantID);
        }
        stmt.setLong(index++, processingBusinessUnitID);
        if (hasInternalCalc) {
          stmt.setLong(index++, internalBusinessUnitId);
        }
        if (distributionPointID > 0) {
          stmt.setLong(index++, distributionPointID);
        }
        
        if (calledFromScansAndCountsDialog || fromOSB){
          stmt.setLong(index++, processingBusinessUnitID);
          if (hasInternalCalc) {
            stmt.setLong(index++, internalBusinessUnitId);
            // This is the last placeholder of the statement, so the index is not advanced.
            stmt.setLong(index, internalBusinessUnitId);
          }
        }
      }

      // Set for each row when the scan has no delivery point of its own. It makes the distribution
      // point's delivery point and code, columns 11 and 12, be used instead.
      boolean isNull = false;
      DeliveryScan ds = null;
      CustomerLink cl = null;
      DistributionPointLink dpl = null;
      DepartmentLink dl = null;
      rs = stmt.executeQuery();
      while (rs.next()) {
        index = 1;
        ds = new DeliveryScan();
        cl = new CustomerLink(rs.getLong(index++));
        ds.setCustomerLink(cl);
        dpl = new DistributionPointLink(rs.getLong(index++));
        // The route may be null for scans created without a route.
        long id = rs.getLong(index++);
        // wasNull must be checked right after getLong, because getLong returns 0 for SQL null.
        if (rs.wasNull()) {
          ds.setRouteControl(null);
        } else {
          ds.setRouteControl(new RouteControl(id));
        }
        ds.setScanTimeStamp(rs.getTimestamp(index++));
        // A null unique item id reads as 0, so soil and clean rows still carry a UniqueItemLink
        // with id 0.
        ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));
        id = rs.getLong(index++);
        // Without a delivery point on the row, the one of the distribution point is used below.
        if (rs.wasNull()) {
          ds.setDeliveryPointLink(null);
          isNull = true;
        } else {
          ds.setDeliveryPointLink(new DeliveryPointLink(id));
          isNull = false;
        }
        String code = rs.getString(index++);
        if(ds.getDeliveryPointLink() != null){
          ds.getDeliveryPointLink().setCode(code);
        }
        ds.setProductLink(new ProductLink(rs.getLong(index++)));
        ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
        ds.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        id = rs.getLong(index++);
        if (isNull) {
          ds.setDeliveryPointLink( new DeliveryPointLink(id));
          ds.getDeliveryPointLink().setCode(rs.getString(index++));
        } else {
          // The fallback code column is skipped so that the index stays aligned with the select
          // list.
          index++;
        }
        ds.setTotalNumberOfPieces(rs.getInt(index++));
        dpl.setDistributionPointNumber(rs.getLong(index++));
        dpl.setDescription(rs.getString(index++));
        dpl.setLegacyDistributionPointNumber(rs.getString(index++));
        // The department link is built with id -1, because only its number is selected.
        dl = new DepartmentLink(-1L);
        dl.setDepartmentNumber(rs.getLong(index++));
        cl.setCustomerNumber(rs.getLong(index++));
        dl.setCustomerLink(cl);
        dpl.setDepartmentLink(dl);
        ds.setDistributionPointLink(dpl);
        // Only the exact string 'Y' sets these flags. Null or any other value counts as false.
        ds.setChargeWashing("Y".equals(rs.getString(index++)));
        ds.setFromStock("Y".equals(rs.getString(index++))); 
        ds.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(index++)));
        ds.setDelNotAdjustment(rs.getInt(index++));
        ds.setOutScanNoDelivery(rs.getInt(index++));
        // Every row, including the soil and clean rows, is marked with the processing business
        // unit that was passed in.
        ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
        deliveryScanList.add(ds);
      }
      
      // Reference for lock.
      if(soilAndClean){
        stmt.close();
        // Execute the same SQL, but doing the necessary stuff to create the lock.
        stmt = con.prepareStatement(lockStatement + " for update of d.packingnote_id nowait ");
        
        index = 1;
        if (applyRouteDateFilter) {
          stmt.setDate(index++, deliveryDate);
        }
        stmt.setLong(index++, processingBusinessUnitID);

        // This bind condition differs from the one used for the main query. It must match the
        // placeholders that lockStatement actually contains.
        if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog || fromOSB) && hasInternalCalc) {
          stmt.setLong(index++, internalBusinessUnitId);
        }
        
        if (customerID > 0) {
          stmt.setLong(index++, customerID);
        }
        if (routeControlID > 0 && !useRouteDateOnly) {
          stmt.setLong(index++, routeControlID);
        }
        if (distributionPointID > 0) {
          stmt.setLong(index++, distributionPointID);
        }
        if (departmentID > 0) {
          stmt.setLong(index++, departmentID);
        }
        if(hasCleanroomBatchesModule) {
          stmt.setLong(index++, cleanroomBatchID);
        }
        
        if ((!calledFromScansAndCountsDialog && !calledFromBatchDNDialog )) {
          if (processingPlantDepartmentID > 0) {
            stmt.setLong(index++, processingPlantDepartmentID);
          }
        } else {
          index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                           index, 
                                                                           plantDepartmentSelection, 
                                                                           hasInternalCalc, 
                                                                           internalPlantDepartmentId, 
                                                                           processingPlantDepartmentID, 
                                                                           processingPlantID, 
                                                                           internalPlantId, 
                                                                           getSession().getCurrentBusinessUnit().getPlant().getID());
        }
        
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }
        
        if(deliveryPoints != null && !deliveryPoints.isEmpty()) {
          for(Long delPointId : deliveryPoints) {
            stmt.setLong(index++, delPointId);
          }
        }

        // The result is not read. The query runs only so the selected delivery scan rows are
        // locked for the rest of the transaction.
        stmt.executeQuery();
      }
    } catch (SQLException | ServerArchipelException e) {
      // Errors are passed to the handler and not rethrown here, so the rows read so far are
      // returned unless the handler throws.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return deliveryScanList;
  }
   
 
}
