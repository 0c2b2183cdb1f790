package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for packing notes. All statements run on the connection of the current
 * Transaction, and only the statement and result set are closed here, so the connection stays with
 * the transaction.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Get packingnotedata (documentheader, customer,address,addressdistributionpoint,route,driver
	 * for the given list of packing noteids (Long), or of note numbers when passNumbers is set
	 * @param notes
	 * @param passNumbers
	 * @return ArrayList of PackingNote, or null if no notes are given
	 */
	public ArrayList getDeliveryNotesForAsciiPrinting(ArrayList notes, boolean passNumbers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
    	try {
        	if ((notes == null) || notes.isEmpty()) {
        		return null;
        	}
        	// The ids are put into the SQL text as literals, not as bind parameters. Each element
        	// must be a Long; any other type makes the cast throw, which is handled below.
        	String inClause = "";
        	Iterator it = notes.iterator();
        	long id = 0L;
        	StringBuilder resultInClause = new StringBuilder("");
        	while (it.hasNext()) {
        		id = ((Long)it.next()).longValue();
        		if ("".equals(resultInClause.toString())) {        		
        			ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"" + id});
        		} else {
           			ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"," + id});
        		}
        	}
        	// passNumbers decides whether the numbers are matched against notenumber or against
        	// packingnote_id.
        	inClause = passNumbers ? (" and h.notenumber in (" + resultInClause.toString() + ") ") : (" and h.packingnote_id in (" + resultInClause.toString() + ") ");
        	String sqlStatement = "select h.packingnote_id, h.notenumber, h.deliverydate, " + 
				       "        dp.distributionpoint_id, dp.distributionpointnumber, dp.description dp_desc, " +
				       "        d.department_id, d.departmentnumber, d.description dep_desc, " + 
				       "        c.customer_id, c.customernumber, c.name cust_name, c.extraname1, c.extraname2, " + 
				       "        c.language_id, lang.code lang_code, " + 
				       "        c.visitaddress_id, a.street, a.street2, a.city, a.state, a.zipcode, " + 
				       "        h.routecontrol_id, rc.drivernumber, h.daynumber, " + 
				       "        r.route_id, r.routenumber, r.description route_desc, " +
				       "        e.employee_id, e.employeenumber, e.name, e.searchname, " +
				       "        h.remark, h.stopnumber " +
				       "from packingnote h " +
				       "left outer join routecontrol rc on h.routecontrol_id = rc.routecontrol_id " +
				       "               left outer join route r on h.route_id = r.route_id " +
				       "               left outer join employee e on h.employee_id = e.employee_id " +
				       "  , distributionpoint dp, department d, customer c, address a, languages lang " +
				       "where h.distributionpoint_id = dp.distributionpoint_id " +
				       "  and dp.department_id = d.department_id " +
				       "  and d.customer_id = c.customer_id " +
				       "  and c.language_id = lang.language_id " +
				       "  and c.visitaddress_id = a.address_id " +
				       inClause +
				       "order by h.notenumber ";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	
        	PackingNote pn = null;
        	rs = stmt.executeQuery();        	
        	// Column indexes follow the select list exactly. Adding or moving a column means
        	// renumbering every read below.
        	while (rs.next()) {
        		pn = new PackingNote(rs.getLong(1));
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
        		pn.getDistributionPoint().getDepartment().getCustomer().setExtraname1(rs.getString(13));
        		pn.getDistributionPoint().getDepartment().getCustomer().setExtraname2(rs.getString(14));
        		pn.getDistributionPoint().getDepartment().getCustomer().setLanguage(new Language(rs.getLong(15)));
        		pn.getDistributionPoint().getDepartment().getCustomer().getLanguage().setCode(rs.getString(16));
        		Address delivAddress = new Address(rs.getLong(17));
        		delivAddress.setStreet(rs.getString(18));
        		delivAddress.setStreet2(rs.getString(19));
        		delivAddress.setCity(rs.getString(20));
        		delivAddress.setState(rs.getString(21));
        		delivAddress.setZipCodeNotNull(rs.getString(22));
        		pn.getDistributionPoint().getDepartment().getCustomer().setVisitAddress(delivAddress);
        		id = rs.getLong(23);
        		if (!rs.wasNull()) {
	        		pn.setRouteControl(new RouteControl(id));
	        		pn.getRouteControl().setDriver(new Employee());
	        		// Only the driver number is stored. The Employee is created without an id.
	        		id = rs.getLong(24);
	        		pn.getRouteControl().getDriver().setEmployeeNumber(id);
        		}
        		pn.setDayNumber(rs.getInt(25));        		
        		id = rs.getLong(26);
        		if (!rs.wasNull()) {
	        		pn.setRoute(new Route(id));
	        		pn.getRoute().setRouteNumber(rs.getInt(27));
	        		pn.getRoute().setDescription(rs.getString(28));
        		}
        		id = rs.getLong(29);
        		if (!rs.wasNull()) {
	        		pn.setEmployee(new Employee(id));
	        		pn.getEmployee().setEmployeeNumber(rs.getLong(30));
	        		pn.getEmployee().setName(rs.getString(31));
	        		pn.getEmployee().setSearchName(rs.getString(32));
        		}
        		String remark = rs.getString(33);
        		if (rs.wasNull()) {
	        		pn.setRemark(null);
        		} else {
	        		pn.setRemark(remark);
        		}
        		// A null stop number is stored as -999 so that it can be told apart from a real
        		// stop.
        		int i = rs.getInt(34);
        		if (!rs.wasNull()) {
	        		pn.setStopNumber(i);
        		} else {
	        		pn.setStopNumber(-999);
        		}
        		result.add(pn);
        	}        	        	        	        	
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
        	DbUtils.close(rs, stmt);                        	
    	}
       	return result;
	}
	
	/**
	 * updates the field SHOWONINVOICEAPPENDIX of the packingnote <b>packingNoteID</b>;
	 * when the flag is cleared, the packingnotes correcting it (origin 3, taken from field
	 * correctednotenumber) that are still shown on the invoice appendix are updated as well
	 * @param packingNoteID
	 * @param newShowOnInvoiceAppendix
	 * @return an ArrayList with the ids of the correcting packingnotes that were updated as well,
	 * or null when newShowOnInvoiceAppendix is true or packingNoteID is not positive
	 * @throws ServerArchipelException
	 */
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean newShowOnInvoiceAppendix) throws ServerArchipelException {
		// A list of the ids that are updated together is built first. Then a single update
		// statement is run with one bind placeholder per id.
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
    	try {
        	// A non-positive id is rejected before any SQL is run. The return value is null, the
        	// same as when the flag is set to true.
        	if (packingNoteID <= 0) {
        		return null;
        	}

        	String sqlStatement = "";
        	
        	if (!newShowOnInvoiceAppendix) {
	        	/*
	        	 * only when the flag is cleared are the correcting packingnotes looked up,
	        	 * so that they are cleared together with the corrected packingnote
	        	 */
				sqlStatement = "select pn.packingnote_id " +
							"from packingnote pn " +
							" where pn.origin = 3 " +
							"      and pn.showoninvoiceappendix = ? " +
							"      and pn.correctednotenumber = (select n.notenumber from packingnote n " +
		        			"                                     where n.packingnote_id = ?) ";
	        	stmt = con.prepareStatement(sqlStatement);
	        	// Only correcting notes that are still shown ("Y") are selected, so notes already
	        	// cleared are left untouched.
	        	stmt.setString(1, "Y");
	        	stmt.setLong(2, packingNoteID);        	
	        	rs = stmt.executeQuery();
	        	long id = -1;
	        	while (rs.next()) {
	        		id = rs.getLong(1);
	        		result.add(id);
	        	}
	        	// This is closed here because stmt is reused for the update below. Otherwise the
	        	// query statement would stay open, since finally closes only the last one.
	        	DbUtils.close(rs, stmt);
        	} else {
        		result = null;
        	}
        	
        	ArrayList all = new ArrayList();
        	if ((result != null) && !result.isEmpty()) {
        		all.addAll(result);
        	}
        	// The given packing note itself is always updated, last in the list. Example: with two
        	// correcting notes the IN list has three placeholders, bound at positions 4, 5 and 6.
        	all.add(packingNoteID);
        	
        	sqlStatement = "update PACKINGNOTE " +
        				   "set SHOWONINVOICEAPPENDIX = ?, " + 
        				   "    systemuser_id = ?, " +
        	               "    timestamp = ? " +
        				   "where packingnote_id in ( ";
        	StringBuilder resultSqlStmt = new StringBuilder("");
			// This writes " ? , " for every id except the last, which gets " ? ", so the IN list
			// never ends in a comma.
			for (int k = 0; k < all.size(); k++) {
				if (k != all.size() - 1) {
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, new String[]{" ? , "});
				} else {
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, new String[]{" ? "});
				}
			}
	        sqlStatement += resultSqlStmt.toString() + " ) ";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setString(1, newShowOnInvoiceAppendix ? "Y" : "N");
        	stmt.setLong(2, getSysUserID());
        	stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			for (int k = 0; k < all.size(); k++) {
	        	stmt.setLong(4 + k, ((Long)all.get(k)).longValue());
			}
        	stmt.executeUpdate();
        	        	        	        	        	
    	} catch (Exception e) {
      		ExceptionHandlerServer.handle(e);
    	} finally {
        	DbUtils.close(rs, stmt);                        	
    	}
       	return result;		
	}
	
    /**
     * Links the open out-of-circulation history records to the packing note pn. Only records with
     * no packing note yet and with a unique item are taken, and only when pn has a line whose
     * product has merchandise type 2.
     */
    public void updateOutOfCirculationHistoryForPackingNote(PackingNote pn, int scanOnDeliveryNote) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	int settingOutOfCircHistOpn = 0;
    	boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    	try {
    		// If the setting cannot be read, it is only logged and treated as 0. A missing setting
    		// therefore leads to the -1 branch for scans below 8.
    		settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue("OUTOFCIRCHISTORYTOPN");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
    		settingOutOfCircHistOpn = 0;
    	}
       	try {
	       	// link the open out-of-circulation history to the packing note
	       	String sqlStatement = "update outofcirculationhistory " +
    		                      " set packingnote_id = ?, systemuser_id = ?, timestamp = ? " +
    		                      " where outofcirculationhistory_id in " +
    		                      " ( " +
    		                      " select distinct outofcirculationhistory.outofcirculationhistory_id " +
    		                      " from outofcirculationhistory " + (hasInternalCalc ? " " : " ,workstation, packingnote") + " " + 
    		                      " ";
			sqlStatement = sqlStatement + " where nvl(outofcirculationhistory.packingnote_id, 0) = 0 ";
			sqlStatement = sqlStatement + (hasInternalCalc ? " " : " and outofcirculationhistory.forbusinessunit_id = packingnote.processbusinessunit_id ");
			// With INTERNALCALC the distribution point id is put into the SQL text directly, so pn
			// must have a distribution point. Without it, the distribution point comes from the
			// joined packingnote row.
			sqlStatement = sqlStatement + "      and outofcirculationhistory.distributionpoint_link_id = " + (hasInternalCalc ? pn.getDistributionPoint().getID() + " " : "packingnote.distributionpoint_id ");
			sqlStatement = sqlStatement + (hasInternalCalc ? " " : " and packingnote.packingnote_id = ? ");
			sqlStatement = sqlStatement + "      and outofcirculationhistory.uniqueitem_link_id is not null ";
			sqlStatement = sqlStatement + (hasInternalCalc ? " " : "      and outofcirculationhistory.workstationcode = workstation.code ");
			sqlStatement = sqlStatement + (hasInternalCalc ? " " : "       and workstation.plantdepartment_id = packingnote.plantdepartment_id ");
    		sqlStatement = sqlStatement + " ) ";
    		// only if the packing note has a line whose product is of merchandise type 2
			sqlStatement = sqlStatement + " " + 
				   "and exists (select 1 from  packingnoteline pnl, product pr where pnl.packingnote_id=?" +
				   "  and pnl.product_id = pr.product_id" +
				   "  and pr.typeofmerchandise=? " +
	   			   "  )";
    		stmt = con.prepareStatement(sqlStatement);
    		int idx = 1;
    		// When scanOnDeliveryNote is below 8 and setting OUTOFCIRCHISTORYTOPN is not 1, the
    		// records get packing note id -1 instead of pn's id. They no longer count as open
    		// (nvl(...,0) = 0), but they are not tied to pn either.
    		if ((scanOnDeliveryNote < 8) && (settingOutOfCircHistOpn != 1)) {
    			stmt.setLong(idx++, -1L);    			
    		} else {
    			stmt.setLong(idx++, pn.getID());        			
    		}
			stmt.setLong(idx++, getSysUserID());
	    	stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	    	// The parameter order must follow the order of the placeholders in the SQL text. The
	    	// packingnote_id placeholder inside the subselect exists only without INTERNALCALC, so
	    	// it is bound only then. Its position comes before the exists clause.
	    	if (!hasInternalCalc) {
	    		stmt.setLong(idx++, pn.getID());
	    	}
	    	// This binds the packingnote_id of the exists clause, and the next line binds its
	    	// merchandise type.
	    	stmt.setLong(idx++, pn.getID());
			stmt.setLong(idx++, 2L);
	       	stmt.executeUpdate();       		       		
       	} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        } finally {
        	DbUtils.close(stmt);
       	}                   	
    }
        
    /**
     * checks for a given packingnote <b>packingNoteID</b> if it contains a wiperbox;
     * for bde a box line must match the size definition code of a wiper line on the same
     * packingnote, otherwise a line must hold a pack of one box and the wipers
     * @param packingNoteID
     * @param isBDE
     * @return true if a wiperbox is contained, false otherwise
     */
    public boolean containsWiperBox(long packingNoteID, boolean isBDE) throws ServerArchipelException {
    	Connection conn = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	boolean result = false;
    	try {
    		// BDE counts box lines with put-up type 3 whose product code equals the size
    		// definition code of any wiper line on the same note. The other case counts a single
    		// pack line made of exactly two contents: one box (amount 1) and wipers (amount above
    		// 1).
    		if (isBDE) {
	    		stmt = conn.prepareStatement("select count(box.packingnoteline_id) " +
	    				 "from packingnoteline box, product boxp, " +
	    				 "      packingnoteline wiper, sizedefinition wipersz " +
	    		         "where box.packingnote_id = ? " +
	    		         "       and wiper.packingnote_id = ? " +
	    		         "       and box.product_id = boxp.product_id " +    		         
	    		         "       and boxp.putuptype = ? " +
	    		         "       and wiper.sizedefinition_id = wipersz.sizedefinition_id " +
	    		         "       and boxp.code = wipersz.code ");
	    		stmt.setLong(1, packingNoteID);
	    		stmt.setLong(2, packingNoteID);
	    		stmt.setInt(3, 3);
    		} else {
	    		stmt = conn.prepareStatement("select count(pnl.packingnoteline_id) " +
				 " from packingnote pn, packingnoteline pnl, product p, status s " +
	    		 " where pn.packingnote_id = ? and " +
	    		 		" pn.packingnote_id = pnl.packingnote_id and " +
	    		 		" pnl.product_id = p.product_id and " +
	    		 		" pn.status_id = s.status_id and" +
						" p.putuptype = ? and " +
	    		 		" p.pack = 'Y' and " + 
	    		 		" pn.routecontrol_id is not null and " +
	    		 		" ((s.code = '30' and pnl.deliveredamount > 0) or (s.code in ('10', '20') and pnl.tobedeliveredamount > 0)) and " +
	    		 		" exists (select box.product_id from packcontents box " +
	    		 		        " where p.product_id = box.pack_id and box.amount = 1) and " +
	    		 		" exists (select wipers.product_id from packcontents wipers " +
				 		        " where p.product_id = wipers.pack_id and wipers.amount > 1) and " +
				 		" (select count(pack.packcontents_id) from packcontents pack where pack.pack_id = p.product_id) = 2");
		
	    		stmt.setLong(1, packingNoteID);    		
	    		stmt.setInt(2, 3);
    		}
        	rs = stmt.executeQuery();
        	// A count query always returns one row, so next() is not checked.
        	rs.next();
        	result = rs.getInt(1) > 0;
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(rs, stmt);
    	}
    	return result;    		
    }
    
	 /**
     * Gets the packingnotes with their wiper pack lines for the wiper stickers
     * @param packingNoteIDs list of packingnote ids (Long)
     * @return ArrayList of PackingNote, or null if nothing was found
     */
    public ArrayList getPackingNotesForWiperStickerBNL(ArrayList packingNoteIDs) throws ServerArchipelException {
    	if ((packingNoteIDs == null) || packingNoteIDs.isEmpty()) {
    		return null;    	
    	}
    	Connection conn = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	ArrayList result = null;
    	try {
	   		String sqlStatement = "select pn.packingnote_id, pn.notenumber, rc.routecontrol_id, rc.drivingdate, r.route_id, r.routenumber, " +
	   				"        pn.deliverypoint_id, dp.deliveryaddress_id, c.customer_id, c.customernumber, c.name, " + 
	   				"        a.street, a.zipcode, a.city, a.state, a.county, a.street2, a.housenumber, a.housenumberext, " + 
	   				"        st.status_id, st.code, " + 
	   				"        pnl.packingnoteline_id, pnl.product_id, p.code, " +
	   				"        (select pd.description from product_desc pd where pd.product_id = pnl.product_id and pd.language_id = ?), " +
	   				"        pnl.finishingmethod_id, " +
	   				"        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = pnl.finishingmethod_id and fd.language_id = ?), " +
	   				"        pnl.tobedeliveredamount, pnl.deliveredamount " +
	   				" from packingnote pn, status st, routecontrol rc, route r, deliverypoint dp, address a, customer c, " +
	   				"      packingnoteline pnl, product p " +
	   				" where pn.deliverypoint_id = dp.deliverypoint_id " +
	   				"       and dp.deliveryaddress_id = a.address_id " +
	   				"       and dp.customer_id = c.customer_id " + 
	   				"       and pn.status_id = st.status_id " +
	   				"       and pn.routecontrol_id = rc.routecontrol_id " + 
	   				"       and rc.route_id = r.route_id " +
	   				"       and pn.packingnote_id = pnl.packingnote_id " +
	   				"       and pnl.product_id = p.product_id " + 
	   				"       and p.pack = 'Y' and p.putuptype = ? " +
	   				"       and exists (select * from packingnotelinecontent box where box.packingnoteline_id = pnl.packingnoteline_id " +
	   				"                         and box.quantity = 1) " + 
	   				"       and exists (select * from packingnotelinecontent wiper where wiper.packingnoteline_id = pnl.packingnoteline_id " +
					"                         and wiper.quantity > 1) " +
	   				"       and ((st.code in ('20', '10') and pnl.tobedeliveredamount > 0) or " +
					"            (st.code not in ('20', '10') and pnl.deliveredamount > 0)) " + 
					"       and pn.packingnote_id in ( ";
	
	   		StringBuilder resultSqlStmt = new StringBuilder("");
			for (int i = 0; i < packingNoteIDs.size(); i++) {
				if (i < (packingNoteIDs.size() - 1)) {
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, new String[]{((Long)packingNoteIDs.get(i)).longValue() + ", "});
				} else {
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, new String[]{((Long)packingNoteIDs.get(i)).longValue() + "  "});
				}
			}
			// Ordering by route number and then by note id keeps each note's lines next to each
			// other. The grouping loop depends on this; if a note's lines were split up, the note
			// would be created twice.
			sqlStatement += resultSqlStmt.toString() + " )  " + 
							"ORDER BY r.routenumber, pn.packingnote_id ";
						
	   	  	stmt = conn.prepareStatement(sqlStatement);
	   	  	int idx = 1;
	   	  	// The first two placeholders are the language of the two description subselects, and
	   	  	// the third is put-up type 3.
	   	  	stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
	   	  	stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
	   	  	stmt.setInt(idx++, 3);
	       	rs = stmt.executeQuery();
	       	long prevPackingNoteID = -1;
	       	long id = -1;
	       	PackingNote pn = null;
	       	PackingNoteLine pnl = null;
	       	int toBeDelAmt = 0;
	       	int delAmt = 0;
	       	while (rs.next()) {
	       		idx = 1;
	       		id = rs.getLong(idx++);
	       		// A new PackingNote is made only when the note id changes, and the following lines
	       		// of that note are added to it.
	       		if (id != prevPackingNoteID) {
	       			prevPackingNoteID = id;
	       			pn = new PackingNote(id);
	       			pn.setAllPackingNoteLines(new ArrayList());
	       			idx = 2;
	       			pn.setNoteNumber(rs.getLong(idx++));
	       			pn.setRouteControl(new RouteControl(rs.getLong(idx++)));
	       			pn.getRouteControl().setDrivingDate(rs.getDate(idx++));
	       			pn.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
	       			pn.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
	       			pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
	       			pn.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
	       			pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(idx++)));
	       			pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(idx++));
	       			pn.getDeliveryPoint().getCustomer().setName(rs.getString(idx++));
	       			pn.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
	       			pn.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
	       			pn.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
	       			pn.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
	       			pn.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(idx++));
	       			pn.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
	       			// A null house number is stored as -1.
	       			id = rs.getLong(idx++);
	       			if (rs.wasNull()) {
		       			pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(-1L);
	       			} else {
		       			pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(id);
	       			}
	       			pn.getDeliveryPoint().getDeliveryAddress().setHouseNrExt(rs.getString(idx++));
	       			pn.setStatus(new Status(rs.getLong(idx++)));
	       			pn.getStatus().setCode(rs.getString(idx++));
	       			// The list is created lazily, so null is returned when no row matches.
	       			if (result == null) {
	       				result = new ArrayList();       				
	       			}
       				result.add(pn);
	       		}
       			// This jumps to the first line column. It is needed because, for a repeated note,
       			// idx still stands after column 1.
       			idx = 22;
				pnl = new PackingNoteLine(rs.getLong(idx++));
				pnl.setProduct(new Product(rs.getLong(idx++)));
				pnl.getProduct().setCode(rs.getString(idx++));
				pnl.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				pnl.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				toBeDelAmt = rs.getInt(idx++);
				delAmt = rs.getInt(idx++);			 
				if (pn.getStatus().getCode().equals("20") || pn.getStatus().getCode().equals("10")) {
					pnl.setToBeDeliveredAmount(toBeDelAmt);
				} else {					
					pnl.setToBeDeliveredAmount(delAmt);
				}			
				pnl.getProduct().setAllPackContents(getPackContentsForWiperStickers(pnl.getID()));
				pn.getAllPackingNoteLines().add(pnl);
	       	}	       	
    	} catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(rs, stmt);
    	}
       	return result;    
    }
    
	/**
	 * Returns a list of two entries, the result of the overload with true first and with false
	 * second. Callers read them by position.
	 */
	private ArrayList getPackContentsForWiperStickers(long packingNoteLineID) throws ServerArchipelException {		
		ArrayList result = new ArrayList();
		result.add(getPackContentsForWiperStickers(packingNoteLineID, true));
		result.add(getPackContentsForWiperStickers(packingNoteLineID, false));
		return result;
	}
}
