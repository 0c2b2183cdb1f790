package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteTax;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
    /**
     * Used only to check whether the internal calculation module is active.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns id and note number only; other fields of each note are not filled.
     */
    public List<PackingNote> getNotesForBulkConsignment(long customerID, Date toDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Selects notes for the customer on the given delivery date that have the bound
            // status, origin 3, no consignment note yet, are not correction notes themselves, and
            // have no correction note pointing to them.
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER\n" +
                                  "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP\n" +
                                  " where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                                  "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                                  "   and DEP.CUSTOMER_ID = ?\n" +
                                  "   and PN.STATUS_ID = ?\n" +
                                  "   and PN.DELIVERYDATE = ?\n" +
                                  "   and NVL(PN.CONSIGNMENTNOTE_ID, 0) = 0\n" +
                                  "   and PN.CORRECTCONSIGNMENTNOTE = 0\n" +
                                  "   and PN.ORIGIN = 3\n" +
                                  "   and (not exists (select 1\n" +
                                  "                      from PACKINGNOTE CN\n" +
                                  "                     where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID\n" +
                                  "                       and CN.CORRECTCONSIGNMENTNOTE = 1))";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            // The status id is looked up from the cache by type and code, using the session
            // locale.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setDate(index++, toDate);

            List<PackingNote> al = new ArrayList<PackingNote>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                PackingNote pn = new PackingNote(rs.getLong(index++));
                pn.setNoteNumber(rs.getLong(index++));
                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the exception handler returns without throwing; callers then get null,
        // not an empty list.
        return null;
    }

    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean weightBySize) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = null;
            if (weightBySize) {
                // With weight by size, weights come from the product size row that matches the
                // line's size definition. Lines without such a row drop out of the inner join.
                sqlStatement = "select case\r\n" +
                               "         when A.ORIGIN <> 22 then\r\n" +
                               "          sum(B.DELIVEREDAMOUNT * PROD.THEORETICALWEIGHT)\r\n" +
                               "         else\r\n" +
                               "          sum((B.DELIVEREDAMOUNT + B.STOCKCOUNTQTY) * PROD.THEORETICALWEIGHT)\r\n" +
                               "       end QTY\r\n" +
                               "  from PACKINGNOTE A, PACKINGNOTELINE B, PRODUCTSIZE PROD\r\n" +
                               " where A.PACKINGNOTE_ID = ?\r\n" +
                               "   and A.PACKINGNOTE_ID = B.PACKINGNOTE_ID\r\n" +
                               "   and B.PRODUCT_ID = PROD.PRODUCT_ID\r\n" +
                               "   and PROD.SIZEDEFINITION_ID = B.SIZEDEFINITION_ID\r\n" +
                               " group by A.PACKINGNOTE_ID, A.ORIGIN\r\n";
            } else {
                // Without weight by size, the weight is the product-level theoretical weight times
                // the delivered amount.
                sqlStatement = "select sum(B.DELIVEREDAMOUNT * C.THEORETICALWEIGHT)\r\n" +
                               "  from PACKINGNOTE A, PACKINGNOTELINE B, PRODUCT C\r\n" +
                               " where A.PACKINGNOTE_ID = ?\r\n" +
                               "   and A.PACKINGNOTE_ID = B.PACKINGNOTE_ID\r\n" +
                               "   and B.PRODUCT_ID = C.PRODUCT_ID";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            // No matching lines means no row, which is reported as weight 0.
            if (!rs.next()) { return 0; }
            // A sum over lines that are all null reads as 0 through getDouble.
            return rs.getDouble(1);
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the exception handler returns without throwing.
        return 0;
    }
    
    /**
     * True when at least one line of the given note has a shortage.
     */
    public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts lines where less was delivered than was to be delivered.
			String sqlStatement =
					"select count(*) " +
					"from packingnoteline l , packingnote n " +
					"where n.packingnote_id = ? " +
					"      and n.packingnote_id = l.packingnote_id " +
					"      and l.deliveredamount < l.tobedeliveredamount ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bulkPackingnoteID);
			rs = stmt.executeQuery();
			// count(*) always returns one row, so this branch is only a guard.
			if (!rs.next()) return false;
			return rs.getLong(1) > 0;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
    

    /**
     * Overload that does not apply the origin filter used for scans and counts, unless the
     * internal calculation module is active.
     */
    public long getPackingNoteInProgress(long distributionpointID, long deliverypointID, long processBUID, Date deliveryDate, long plantDeptID, long internalBusinessUnitId) throws ServerArchipelException {
        return getPackingNoteInProgress(distributionpointID, deliverypointID, processBUID, deliveryDate, plantDeptID, internalBusinessUnitId, false);
    }

    /**
     * We gaan na of voor de DistributionPoint, Deliverypoint, Processbusinessunit, Datum, Afdeling (indien opgegeven)
     * en, bij interne calculatie, de interne verwerker al een verzamelbon is aangemaakt die nog op status 10 of 20 staat.
     * Bij interne calculatie of vanuit scans en counts wordt ook op origin 2 gefilterd.
     * @return packingnote_id van de gevonden bon, of 0
     * @throws ServerArchipelException
     */
    public long getPackingNoteInProgress(long distributionpointID, long deliverypointID, long processBUID, Date deliveryDate, long plantDeptID, long internalBusinessUnitId, boolean fromScansAndCounts) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The module check is read once, so the SQL text and the bindings below use the same
        // answer.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        try {
            String sqlStatement = "select a.packingnote_id \n" +
                                  "from packingnote a, status s \n" +
                                  "where a.distributionpoint_id = ? \n" +
                                  "      and a.deliverypoint_id = ? \n" +
                                  "      and a.processbusinessunit_id = ? \n" +
                                  "      and a.deliverydate = ? \n" +
                                  "      and a.status_id = s.status_id \n" +
                                  "      and (s.code = ? or s.code = ?) \n" +
                                  (plantDeptID > 0 ? "      and a.plantdepartment_id = ? \n" : "");
            if(hasInternalCalc || fromScansAndCounts){
                sqlStatement += " and a.origin = ? ";
            }
            if(hasInternalCalc){
                sqlStatement += "      and a.internalprocessingbu_id = ? \n";
            }

            // Placeholders must be bound in the same order as the clauses were appended above, or
            // values land in the wrong columns.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, processBUID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "20");
            // This condition must match the one that added the plant department clause, so the
            // placeholder count stays equal.
            if(plantDeptID > 0){
                stmt.setLong(idx++, plantDeptID);
            }
            // Mirrors the origin clause added above; the origin value bound is 2.
            if(hasInternalCalc || fromScansAndCounts){
                stmt.setInt(idx++, 2);
            }
            // Mirrors the internal business unit clause, which is present only when the internal
            // calculation module is active.
            if(hasInternalCalc){
                stmt.setLong(idx++, internalBusinessUnitId);
            }

            rs = stmt.executeQuery();
            // If more than one note matches, the first row returned is used; with no match the
            // result is 0.
            if (!rs.next()) return 0;
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /**
     * Gets the route.route_id in PackingNote where Packingnote_id = packingnoteID
     * @return long routeID
     */
    public long getRouteID(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select PN.ROUTE_ID " +
					"from PACKINGNOTE PN " +
					"where PN.PACKINGNOTE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);
			rs = stmt.executeQuery();
			if (!rs.next()) return 0;
			return rs.getLong(1);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

    /**
     * Loads the header data needed for container labels: distribution point, department, customer,
     * and the optional route with its driving day and driver.
     */
    public PackingNote getPackingNoteInfoForPrintingContainerLabels(long packingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select pn.packingnote_id, pn.notenumber, pn.deliverydate,         dp.distributionpoint_id, dp.distributionpointnumber, dp.description,        d.department_id, d.departmentnumber, d.description,        c.customer_id, c.customernumber, c.name,        r.route_id, r.routenumber, r.description,         dy.day_id, dy.daynumber,        e.employee_id, e.employeenumber, e.name,        pn.stopnumber from packingnote pn         left outer join (route r            left outer join employee e on e.employee_id = r.driver_id and e.plant_id = r.plant_id           left outer join day dy on dy.day_id = r.drivingday_id)        on r.route_id = pn.route_id,       distributionpoint dp, department d, customer c where pn.distributionpoint_id = dp.distributionpoint_id       and dp.department_id = d.department_id       and d.customer_id = c.customer_id       and pn.packingnote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            // An unknown packing note id gives null instead of an object.
            if (!rs.next()) { return null; }
              
            // The object is built from the requested id; column 1 is selected but not read.
            PackingNote pn = new PackingNote(packingnoteID);
            pn.setNoteNumber(rs.getLong(2));
            pn.setDeliveryDate(rs.getDate(3));
            pn.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
            pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
            pn.getDistributionPoint().setDescription(rs.getString(6));
            pn.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
            pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
            pn.getDistributionPoint().getDepartment().setDescription(rs.getString(9));
            pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
            pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
            pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
            long id = rs.getLong(13);
            // The route columns come from an outer join, so a null route id means the note has no
            // route and the route fields stay unset.
            if (!rs.wasNull()) { // there's a route
                pn.setRoute(new Route(id));
                pn.getRoute().setRouteNumber(rs.getInt(14));
                pn.getRoute().setDescription(rs.getString(15));
                pn.getRoute().setDrivingDay(new Day(rs.getLong(16)));
                pn.getRoute().getDrivingDay().setDayNumber(rs.getByte(17));
                id = rs.getLong(18);
                // The driver is outer joined as well, so a route can exist without a driver.
                if(!rs.wasNull()) { // there's a driver
                  pn.getRoute().setDriver(new Employee(id));
                  pn.getRoute().getDriver().setEmployeeNumber(rs.getLong(19));
                  pn.getRoute().getDriver().setName(rs.getString(20));
                }
                // The stop number is read only when a route is present.
                pn.setStopNumber(rs.getInt(21));
            }
            
            return pn;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    
	/**
	 * Returns notes with status code 30 for the current business unit within the date range, each
	 * with its lines. The notes are ordered by customer number, delivery date and note number.
	 */
	public ArrayList<PackingNote> getAllForExportToPassePartout(Date minDate, Date maxDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNote> al = null;
		try {
			String sqlStatement = "select A.PACKINGNOTE_ID,\n" +
					"       A.NOTENUMBER,\n" +
					"       E.CUSTOMERNUMBER,\n" +
					"       E.NAME,\n" +
					"       A.DELIVERYDATE,\n" +
					"       P.CODE,\n"+
					getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())) + ", \r\n" +
					"       B.DELIVEREDAMOUNT,\n" +
					"       SZ.CODE           SZ_CODE,\n" +
					"       FM.CODE           FM_CODE\n" +
					"  from PACKINGNOTE A\n" +
					"  left outer join(PACKINGNOTELINE B\n" +
					"  join PRODUCT P\n" +
					"    on B.PRODUCT_ID = P.PRODUCT_ID\n" +
					"  join SIZEDEFINITION SZ\n" +
					"    on B.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\n" +
					"  join FINISHINGMETHOD FM\n" +
					"    on B.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID) on A.PACKINGNOTE_ID = B.PACKINGNOTE_ID, DISTRIBUTIONPOINT C, DEPARTMENT D, CUSTOMER E, STATUS S\n" +
					" where A.STATUS_ID = S.STATUS_ID\n" +
					"   and S.CODE = ?\n" +
					"   and A.PROCESSBUSINESSUNIT_ID = ?\n" +
					"   and A.DELIVERYDATE >= ?\n" +
					"   and A.DELIVERYDATE <= ?\n" +
					"   and A.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID\n" +
					"   and C.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
					"   and D.CUSTOMER_ID = E.CUSTOMER_ID\n" +
					" order by E.CUSTOMERNUMBER, A.DELIVERYDATE, A.NOTENUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholders are bound in the order they appear: status code, current business unit,
			// then the inclusive date range.
			stmt.setString(index++, "30");
			stmt.setLong(  index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(  index++, minDate);
			stmt.setDate(  index,	maxDate);

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as needed.
			al = new ArrayList<PackingNote>(rs.getFetchSize());
			long prevID = -1;
			PackingNote pn = null;
			while(rs.next()) {
				index = 1;
				long id = rs.getLong(index++);
				if(id != prevID) {
					if(pn != null) {
						al.add(pn);
					}
					pn = new PackingNote(id);
					pn.setNoteNumber(rs.getLong(index++));
					pn.setDistributionPoint(new DistributionPoint());
					pn.getDistributionPoint().setDepartment(new Department());
					pn.getDistributionPoint().getDepartment().setCustomer(new Customer());
					pn.getDistributionPoint().getDepartment().getCustomer().setNumber( rs.getLong(index++));
					// Rows arrive one per line, so a new note starts whenever the id differs from
					// the previous row's id; header columns are read only on that first row.
					pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
					pn.setDeliveryDate(rs.getDate(index++));
					prevID = id;
				}
				// The lines come through a left outer join, so a note without lines still yields
				// one row whose line columns are null.
				if(!rs.wasNull()){
					PackingNoteLine pnl = new PackingNoteLine();
					pnl.setProduct(new Product());
					pnl.getProduct().setCode(rs.getString(index++));
					pnl.getProduct().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(index++)));
					pnl.setDeliveredAmount(rs.getInt(index++));
					pnl.setSizeDefinition(new SizeDefinition());
					pnl.getSizeDefinition().setCode(rs.getString(index++));
					pnl.setFinishingMethod(new FinishingMethod());
					// The last column uses index without incrementing, because nothing is read
					// after it.
					pnl.getFinishingMethod().setCode(rs.getString(index));
					pn.addPackingNoteLine(pnl);
				}
			}
			// The loop adds a note only when the next one starts, so the final note is added here;
			// with no rows the list stays empty.
			if(pn != null) {
				al.add(pn);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
    
	/**
	 * Inserts one tax row for a packing note. The statement is closed in every case.
	 */
	public void insertPackingNoteTax(PackingNoteTax pnt) throws ServerArchipelException {
		PreparedStatement stmt = null;
		// One timestamp is taken before the insert and stored with the row together with the
		// session user.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Connection conn = Transaction.getConnection();
		try {
			String sqlStatement = "insert into PACKINGNOTETAX " +
					"(PACKINGNOTE_ID, TAXGROUPCODE, TAXGROUPDESCRIPTION, TAXPERCENTAGE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values " +
					"(?, ?, ?, ?, ?, ?, ?)";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, pnt.getPackingnoteID());
			stmt.setString(2, pnt.getTaxGroupCode());
			stmt.setString(3, pnt.getTaxGroupDescription());
			stmt.setDouble(4, pnt.getTaxPercentage());
			stmt.setDouble(5, pnt.getAmount());
			stmt.setLong(6, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(7, timestamp);
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing is wrapped separately, so a failure while closing goes through the same
			// handler instead of escaping from finally.
			try {
				DbUtils.close(stmt);
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

}
