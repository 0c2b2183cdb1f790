package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryVariations;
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

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for delivery variations. Each method takes its connection from the current
 * Transaction and closes only its own statements and result sets.
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

    private PDBusinessUnit pdBusinessUnit;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    // for WebService: get DeliveryVariations
    public DeliveryVariations getDeliveryVariationsForWS(long dipID, long productID,
                                                         long sizeID, long finishingID,
                                                         java.sql.Date deliveryDate, String transactionType)
                                                                throws ServerArchipelException {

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

            stmt.setInt(idx++, 6);

            rs = stmt.executeQuery();

            // Only the first row is used. If several variations share the key and date, the row
            // returned depends on database order because the query has no ORDER BY.
            if (rs.next()) {
                dv = new DeliveryVariations(rs.getLong(1));

                if (transactionType.equals("New")) {
                    // special case for adding new (find first DV)
                    return dv;
                }

                loadInfo(dv);
            }

            // The second query runs only for a loaded, processed row with "Update" or "Remove".
            // Every other case ends here.
            if (dv == null || dv.isProcessed() ||
                             !(transactionType.equals("Update") || transactionType.equals("Remove"))) {
                return dv;
            }

            // check if there is also an unprocessed DV for the same date
            sqlStatement = sqlStatement + " and processed = ? ";

            // The earlier result set is still open and is closed only just before the re-execute.
            // The statement is closed and replaced, and the finally block closes whichever pair is
            // current.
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
                // there is an unprocessed DV for the same date: mark the result as not processed
                dv.setProcessed(false);

                return dv;
            }
        } catch (Exception e) {
            // Errors go to the handler and the method falls through to return dv. Depending on
            // where the failure happened, dv may be null or only partly loaded.
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close(rs, stmt);
        }

        return dv;
    }

    /**
     * A fixed amount on an open, unpacked variation takes precedence. The first row's amount is
     * returned if it is non-zero. Otherwise the sum of all open variations up to the date is
     * returned, or 0 if there are none.
     */
    public int getAmountForAddToDelNote(long distributionPointID, java.sql.Date deliverydate, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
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
            // Only the first fixed row counts, in database order. A fixed amount of 0 falls
            // through to the sum.
            if (rs.next()) {
                amount = rs.getInt(1);
                if (amount != 0) {
                    return amount;
                }
            }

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
                // SUM over no rows gives SQL NULL, and getInt turns that into 0.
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
     * Sums open amounts up to the date for origins 1 to 8 except 7. Negative amounts flagged to
     * update rent quantity are excluded. The customer, department and route filters are exclusive,
     * in that order: -1 disables a filter, and a customer id wins over the others. The product
     * filter applies only when product_id is greater than 0.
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

        // The order of these appended conditions must match the bind order below: date, then
        // product, then one of customer, department or route.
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

            // These branches must stay identical to the ones that built the WHERE clause above.
            // Otherwise parameter counts and positions no longer line up.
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

        // The internal calc module decides which ids filter the variation's plant department. The
        // NOT EXISTS part always uses the processing ids.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

        long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitId);
        // The plant id is looked up only with internal calc; -1 marks it as unused.
        long internalPlantId = (hasInternalCalc) ?
                              pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId) : -1;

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

        // Every optional "?" appended from here on has a matching bind in the try block in the
        // same order. Adding or moving a condition means changing both places.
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
	        sqlStatement += " \n      and EXISTS (SELECT 1 \n" +
	                        "                  FROM customeractivities ca, productgroup pg \n" +
	                        "                  WHERE ca.customer_id = d1.customer_id \n" +
	                        "                        AND ca.activity_id = pg.activity_id \n" +
	                        "                        AND pg.productgroup_id = p1.productgroup_id \n" +
	                        "                        AND ca.processbusinessunit_id = ?";

	        if (hasInternalCalc) {
	            // The filter text appended here accounts for the two internalBusinessUnitId binds
	            // that follow processingBusinessUnitId in the try block.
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

         if (processingPlantDepartmentId > 0) { sqlStatement += "                       and ds.plantdepartment_id = ? \n"; }
         else if (calledFromScansAndCountsDialog) {
             sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
         }

	    // The scan's business unit is always bound, even when the dialog and OSB flags are both
	    // off.
	    sqlStatement += "and ds.businessunit_id = ?\n";

	    if ( (calledFromScansAndCountsDialog || fromOSB) && hasInternalCalc) {
	        sqlStatement += " and ds.internalprocessingbu_id = ? \n";
	    }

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
                // Two binds follow, one for each placeholder inside the appended internal calc
                // filter. Their count must match that filter text.
                if (hasInternalCalc) { stmt.setLong(index++, internalBusinessUnitId);
                					   stmt.setLong(index++, internalBusinessUnitId);
                }
            }

            if (customerID > 0) { stmt.setLong(index++, customerID); }
            if (departmentID > 0) { stmt.setLong(index++, departmentID); }

            // This mirrors the plant filter inside NOT EXISTS. Unlike the variation filter above,
            // it ignores internal calc.
            if (processingPlantDepartmentId > 0) { stmt.setLong(index++, processingPlantDepartmentId); }
            else if (calledFromScansAndCountsDialog) { stmt.setLong(index++, processingPlantID); }
            stmt.setLong(index++, processingBusinessUnitId);
            if ((calledFromScansAndCountsDialog || fromOSB) && hasInternalCalc) {
            	stmt.setLong(index++, internalBusinessUnitId);
            }

            rs = stmt.executeQuery();
            int size = rs.getFetchSize();
            if (size > 0){
                dsList = new ArrayList<DeliveryScan>(rs.getFetchSize());
                while (rs.next()){
                    // Reads follow the select list positionally. The column order in the query and
                    // the idx++ sequence must change together.
                    int idx = 1;
                    DeliveryScan ds = new DeliveryScan();
                    CustomerLink cl = new CustomerLink(rs.getLong(idx++));
                    ds.setUniqueItemLink(new UniqueItemLink(0));
                    ds.setCustomerLink(cl);
                    DistributionPointLink dpl = new DistributionPointLink(rs.getLong(idx++));
                    // The third column is a1.deliverydate, so the scan time stamp holds the
                    // variation's delivery date.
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
                    // The code is read even when there is no delivery point link, so that idx
                    // stays aligned with the next column.
                    final String code = rs.getString(idx++);
                    if(ds.getDeliveryPointLink() != null) {
                        ds.getDeliveryPointLink().setCode(code);
                    }
                    // The fifth column group holds p1.packingsequence, and it is stored as the
                    // total number of pieces.
                    ds.setTotalNumberOfPieces(rs.getInt(idx++));
                    dpl.setDistributionPointNumber(rs.getLong(idx++));
                    dpl.setDescription(rs.getString(idx++));
                    dpl.setLegacyDistributionPointNumber(rs.getString(idx++));
                    // -1 is used as the department id here because the query selects only the
                    // department number.
                    DepartmentLink dl =  new DepartmentLink(-1);
                    dl.setDepartmentNumber(rs.getLong(idx++));
                    cl.setCustomerNumber(rs.getLong(idx++));
                    dl.setCustomerLink(cl);
                    dpl.setDepartmentLink(dl);
                    ds.setDistributionPointLink(dpl);
                    ds.setChargeWashing(true);
                    ds.setFromStock(false);
                    ds.getUniqueItemLink().setCustomerOwned(false);
                    ds.setDelNotAdjustment(-1);
                    ds.setOutScanNoDelivery(0);
                    ds.setOrigin(1);
                    final int inventoryTrigger = rs.getInt(idx++);
                    // The variation id is attached only when the reason code exists and its
                    // inventory trigger is 3. Otherwise the id column is skipped so the position
                    // stays correct.
                    if (!rs.wasNull() && inventoryTrigger == 3) {
                        ds.setDeliveryvariationForLoan(true);
                        ds.setDeliveryVariationId(rs.getLong(idx++));
                    } else {
                        idx++;  // jump over deliveryvariations_id in select
                    }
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
}
