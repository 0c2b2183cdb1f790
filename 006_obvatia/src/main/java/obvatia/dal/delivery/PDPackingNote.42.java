package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dto.inwatec.DTOPackingNoteInfoForContainterStickerInAdvance;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.stereotype.Repository;

/**
 * Data access for packing notes. Every method gets its connection from the current Transaction and
 * closes only the result set and statement, never the connection.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
	protected PDProductListPerCustomer pdProductListPerCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns null both when no note matches the number and plant code and when the query fails
     * after the exception has been handled, so callers can't tell the two apart.
     */
    public DTOPackingNoteInfoForContainterStickerInAdvance getPackingNoteInfoForContainerInAdvanceReport(long packingNoteNumber, String plantCode)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select PN.DISTRIBUTIONPOINT_ID, \n" + //1
                "       PN.DELIVERYPOINT_ID, \n" + //2
                "       PN.ROUTE_ID, \n" + //3
                "       PN.STOPNUMBER, \n" + //4
                "       P.NAME, \n" + //5
                "       P.PHONENO, \n" + //6
                "       BU.DESCRIPTION \n" +//7
                "  from PACKINGNOTE PN, PLANT P, BUSINESSUNIT BU \n" +
                " where P.PLANT_ID = BU.PLANT_ID \n" +
                "   and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n" +
                "   and PN.NOTENUMBER = ? \r\n" +
                "   and P.CODE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, packingNoteNumber);
            // The last bind does not increment the index because no parameter follows.
            stmt.setString(index, plantCode);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            // The index restarts at 1, and the getters must follow the order of the select list,
            // columns 1 to 7.
            index = 1;
            DTOPackingNoteInfoForContainterStickerInAdvance dtoPackingNoteInfo = new DTOPackingNoteInfoForContainterStickerInAdvance();
            dtoPackingNoteInfo.setDistributionPointID(rs.getLong(index++));
            dtoPackingNoteInfo.setDeliveryPointID(rs.getLong(index++));
            dtoPackingNoteInfo.setRouteID(rs.getLong(index++));
            dtoPackingNoteInfo.setRouteStopNumber(rs.getInt(index++));
            dtoPackingNoteInfo.setPlantName(rs.getString(index++));
            dtoPackingNoteInfo.setPlantPhoneNo(rs.getString(index++));
            dtoPackingNoteInfo.setBusinessUnitDesc(rs.getString(index));

            return dtoPackingNoteInfo;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // Packing notes without containers return their transport article;
    // with KNT the notes' containers are added to the result
    private String getContainerDetailsSQL(boolean hasKNT, long noteNumber) {

        // A noteNumber of 0 switches the filter from a single note to every note of the customer
        // link, so 0 can't be used as a real note number. The description falls back from the
        // first language to the second language and then to the code.
        return  "select PN.NOTENUMBER,\r\n" + // # 1 packing note number
                "       null,\r\n" + // #2 container number - Null as PN has no container number
                "       COALESCE((select TAD.DESCRIPTION\r\n" +
                "                  from TRANSPORTARTICLE_DESC TAD\r\n" +
                "                 where TAD.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n" +
                "                   and TAD.LANGUAGE_ID = ?),\r\n" + // transport article description
                "                (select TAD.DESCRIPTION\r\n" +
                "                   from TRANSPORTARTICLE_DESC TAD\r\n" +
                "                  where TAD.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n" +
                "                    and TAD.LANGUAGE_ID = ?),\r\n" + // transport article description
                "                (select TAR.CODE\r\n" +
                "                   from TRANSPORTARTICLE TAR\r\n" +
                "                  where TAR.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID)) DESCR,\r\n" + // #3 description
                "       PD.CODE,\r\n" + // # 4 plant department code
                "       (case\r\n" +
                "         when PN.TRUCKLOADTIMESTAMP is not null then\r\n" +
                "          'Y'\r\n" +
                "         else\r\n" +
                "          'N'\r\n" +
                "       end) as LOADED,\r\n" + // #5 Loaded
				"\t\t\t 'N' as NOTELOADINGINCOMPLETE\r\n" + 	// constant column so both parts of the union match
                "  from PACKINGNOTE PN, STOP S, PLANTDEPARTMENT PD\r\n" +
                " where PN.STOP_ID = S.STOP_ID\r\n" +
                "   and PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\r\n" +
                "   and PN.ROUTECONTROL_ID = ?\r\n" + // IdRoute
                "   and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n" +
                "   and PN.ORIGIN not in (?, ?, ?)\r\n" +
                (noteNumber != 0 ? "and PN.NOTENUMBER = ?\r\n" : "and S.CUSTOMER_LINK_ID = ?\r\n") +
                "   and not exists\r\n" +
                " (select 1\r\n" +
                "          from PACKINGNOTECONTAINER PNC\r\n" +
                "         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)" +
			   (hasKNT ?
			  "union all\r\n" +
			  "select distinct (PN.NOTENUMBER),\r\n" +
			  "       C.PRIMARYID,\r\n" +
			  "       COALESCE((select CTD.DESCRIPTION\r\n" +
			  "                  from CONTAINERTYPE_DESC CTD\r\n" +
			  "                 where CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" +
			  "                   and CTD.LANGUAGE_ID = ?),\r\n" + // containertype description
			  "                (select CTD.DESCRIPTION\r\n" +
			  "                   from CONTAINERTYPE_DESC CTD\r\n" +
			  "                  where CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" +
			  "                    and CTD.LANGUAGE_ID = ?),\r\n" + // containertype description
			  "                (select CT.CODE\r\n" +
			  "                   from CONTAINERTYPE CT\r\n" +
			  "                  where CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID)) DESCR,\r\n" +
			  "       PD.CODE,\r\n" +
			  "       (case\r\n" +
			  "         when ST.STAY_ID = ? then\r\n" +
			  "          'Y'\r\n" +
			  "         else\r\n" +
			  "          'N'\r\n" +
			  "       end) as LOADED,\r\n" +
			  "       (case\r\n" +
			  "         when exists\r\n" +
			  "          (select 1\r\n" +
			  "                 from PACKINGNOTE PN2\r\n" +
			  "                where exists (select 1\r\n" +
			  "                         from PACKINGNOTECONTAINER PNC, CONTAINER C\r\n" +
			  "                        where C.CONTAINER_ID = PNC.CONTAINER_ID\r\n" +
			  "                          and PNC.PACKINGNOTE_ID = PN2.PACKINGNOTE_ID\r\n" +
			  "                          and C.STAY_ID = ?)\r\n" +
			  "                  and exists\r\n" +
			  "                (select 1\r\n" +
			  "                         from PACKINGNOTECONTAINER PNC2, CONTAINER C2\r\n" +
			  "                        where C2.CONTAINER_ID = PNC2.CONTAINER_ID\r\n" +
			  "                          and PNC2.PACKINGNOTE_ID = PN2.PACKINGNOTE_ID\r\n" +
			  "                          and C2.STAY_ID <> ?)\r\n" +
			  "                  and PN.PACKINGNOTE_ID = PN2.PACKINGNOTE_ID) then\r\n" +
			  "          'Y'\r\n" +
			  "         else\r\n" +
			  "          'N'\r\n" +
			  "       end) as NOTELOADINGINCOMPLETE\r\n" +

			  "\r\n" +
			  "  from PACKINGNOTE          PN,\r\n" +
			  "       PACKINGNOTECONTAINER PNC,\r\n" +
			  "       CONTAINER            C,\r\n" +
			  "       STOP                 S,\r\n" +
			  "       PLANTDEPARTMENT      PD,\r\n" +
			  "       STAY                 ST\r\n" +
			  " where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" +
			  "   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" +
			  "   and PN.STOP_ID = S.STOP_ID\r\n" +
			  "   and PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\r\n" +
			  "   and C.STAY_ID = ST.STAY_ID\r\n" +
			  "   and PN.ROUTECONTROL_ID = ?\r\n" + // ROUTECONTROL_ID
			  "   and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n" +
			  "   and PN.ORIGIN not in (?, ?, ?)\r\n" +
			  (noteNumber != 0 ? "and PN.NOTENUMBER = ?\r\n" : "and S.CUSTOMER_LINK_ID = ?\r\n") +
			  " order by LOADED asc" : "");
    }
	
    /**
     * Returns -1 when no note matches and also after a handled failure. Only the first matching
     * row is read.
     */
    public long getPackingNoteIDForSpecialOrders(long distributionPointID, Date deliveryDate, String referenceNumber, int origin)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String statement = "select PN.PACKINGNOTE_ID\n" +
                "  from PACKINGNOTE PN\n" +
                " where PN.DISTRIBUTIONPOINT_ID = ?\n" +
                "   and DELIVERYDATE = ?\n" +
                "   and REFERENCENUMBER = ?\n" +
                "   and ORIGIN = ?";

            stmt = con.prepareStatement(statement);

            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, deliveryDate);
            stmt.setString(index++, referenceNumber);
			// Origin is the fourth placeholder, and its position must follow the WHERE clause.
			stmt.setInt(index, origin);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1L;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Drops the milliseconds, so 12:00:00.987 becomes 12:00:00.000. Null input gives null.
     */
    private static Timestamp getTimestampNoMilliSeconds(Timestamp t) {
        if (t == null) {
            return null;
        }
        Calendar c = ABSCalendar.getInstance();
        c.setTimeInMillis(t.getTime());
        c.set(Calendar.MILLISECOND, 0);
        return new Timestamp(c.getTimeInMillis());
    }

   public HashMap<Long,Status> getActualStatusForPN(List<Long> pnIds) {
    	HashMap<Long,Status> hm = new HashMap<Long, Status>();
    	// An empty or null list returns an empty map without a query, since an IN list with no
    	// entries would not be valid SQL.
    	if (ABSCollectionsUtils.isEmpty(pnIds)) {
    		return hm;
    	}
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT  PN.PACKINGNOTE_ID, S.STATUS_ID, S.CODE \r\n"			// 1: PN_ID, 2: STATUS_ID, 3: STATUS_CODE 
            			+ "  from PACKINGNOTE PN \r\n"
            			+ "  join STATUS S \r\n"
            			+ "    on PN.STATUS_ID = S.STATUS_ID \r\n"
            			+ " where 1 = 1 \r\n"
						+ "   AND " +  prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", pnIds.size());
            stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for (Long id : pnIds) {
				stmt.setLong(index++, id);
			}
	        rs = stmt.executeQuery();
        	while (rs.next()) {
        		// Each note maps to a Status built from its ID and code only, with no description.
        		// A duplicate ID in the input just gives the same key again.
        		hm.put(rs.getLong(1), new Status(rs.getLong(2), null, rs.getString(3)));	// PACKINGNOTE_ID, STATUS_ID, STATUS_CODE
        	}
        } catch (SQLException e) {
			// A SQL error is not passed to the exception handler. The caller gets an empty map,
			// the same as when no note is found.
			return new HashMap<Long, Status>();
		} finally {
        	DbUtils.close(rs, stmt);
        }
        return hm;
    }
    
    public List<PackingNote> getPackingNotesForColliUpdate(long stopID, long distribPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<PackingNote> packingNoteList = new ArrayList<PackingNote>();
        
        String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NUMBEROFCOLLI \r\n"+
                         "         from PACKINGNOTE PN\r\n" +
                         "        where PN.STOP_ID = ?\r\n" +
                         "          and PN.DISTRIBUTIONPOINT_ID = ?\r\n" +
                         "          and PN.STATUS_ID <> ?\r\n" +
                         "          and PN.STATUS_ID <> ? ";

        try {
        	stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
      	  	// Notes with either of these two status codes are left out. The IDs are looked up per
      	  	// session locale.
      	  	long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      	  	long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, distribPointID);
            stmt.setLong(idx++, statusCancelled);
            stmt.setLong(idx, statusCompleted);
            

            rs = stmt.executeQuery();

            while (rs.next()) {
            	// The index restarts for each row, so the note ID is column 1 and the colli count
            	// column 2.
            	idx = 1;
            	PackingNote pn = new PackingNote(rs.getLong(idx++));
            	pn.setNumberOfColli(rs.getInt(idx));
            	// The distribution point and stop are set from the arguments rather than read
            	// back, because the WHERE clause already fixes them.
            	pn.setDistributionPoint(new DistributionPoint(distribPointID));
            	pn.setStop(new Stop(stopID));
                packingNoteList.add(pn);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteList;
    }
    
	public List<Long> listOfStopIDsThatHaveASalesNote (Date drivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		// Only notes with status code 30 count.
		Status status = new Status(appServerCache.getStatusID("PN", "30", getSession().getLocale()));
		List<Long> listOfStopIDsThatHaveASalesNote = new ArrayList<Long>();

		try {
			sqlStatement = "select PN.STOP_ID\n"+
							"  from PACKINGNOTE PN\n"+
							"  join WORKORDER WO\n"+
							"    on PN.SALESNOTE_ID = WO.WORKORDER_ID\n"+
							"  join CUSTOMER C\n"+
							"    on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n"+
							" where PN.ORIGIN = ?\n"+
							"   and PN.STATUS_ID = ?\n"+
							"   and PN.DELIVERYDATE = ?\n"+
							"   and PN.PROCESSBUSINESSUNIT_ID = ?\n"+
							"   and PN.INVOICESTATUS = ?"+
							"    and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID";
			
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			// Origin 11 and invoice status 0 are bound as fixed values. The business unit comes
			// from the current session.
			stmt.setInt(i++, 11);
			stmt.setLong(i++, status.getID());
			stmt.setDate(i++, drivingDate);
			stmt.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(i, 0);

			rs = stmt.executeQuery();

			while (rs.next()) {
				listOfStopIDsThatHaveASalesNote.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return listOfStopIDsThatHaveASalesNote;
	}    
	//*******************************BILLING DAYS FEATURE - START***************************************************************
	public List<PackingNote> getNotBilledPNForBillingDaysOnly(long customerID, List<Status> statuses, long routeControlID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
        // The special size ID is written straight into the SQL. A product list line with this size
        // matches a packing note line of any size.
        long specialSizeID = pdProductListPerCustomer.getSpecialSizeID();
		
		try {
			// Statuses are reduced to their IDs for the IN condition, and the list size sets how
			// many entries the condition gets.
			List<Long> statusIDs = statuses.stream().map(PersistentObject::getID).collect(Collectors.toList());
			String sqlStatement = "select PN.PACKINGNOTE_ID,\r\n"+
                     "       PN.DELIVERYDATE,\r\n"+
                     "       PN.DISTRIBUTIONPOINT_ID,\r\n"+
                     "       DIP.COSTCENTER_ID,\r\n"+
                     "       PN.NOTENUMBER,\r\n"+
                     "       PN.NUMBEROFGARMENTSINLOCKER,\r\n"+
                     "       PN.NUMBEROFLOCKERS,\r\n"+
                     "       PN.FREEOFCHARGEREASON_ID,\r\n"+
                     "       PN.ORIGIN,\r\n"+
                     "       PN.PROCESSBUSINESSUNIT_ID,\r\n"+
                     "       PN.INVOICEBUSINESSUNIT_ID\r\n"+
                     "   from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP\r\n"+
                     "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\r\n"+
                     "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n"+
                     "   and DEP.CUSTOMER_ID = ? \r\n"+
	                 "   and PN.ROUTECONTROL_ID != ? \r\n"+
	                 "   and "+prepareConditionsForSqlInSplitted("PN.STATUS_ID", statusIDs, statusIDs.size())+"\r\n"+
                     (hasAUSCUSTOM ? "   and PN.DELIVERYDATE >= ? \r\n" : "")+
                     "   and exists\r\n" +
                     "(select 1 \r\n" +
                     "          from PACKINGNOTELINEDELIVINV PNLDV,\r\n" +
                     "               INVOICEHEADER           IH,\r\n" +
                     "               PACKINGNOTELINE         PNL,\r\n" +
                     "               PRODUCTLISTPERCUSTOMER  PLPC,\r\n" +
                     "               PRODUCTDELIVERYDAY PLD,\r\n" +
                     "               day \r\n" +
                     "         where IH.INVOICEDATE < ? \r\n" +
                     "           and PNLDV.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\r\n"+
                     "           and PNL.PACKINGNOTELINE_ID = PNLDV.PACKINGNOTELINE_ID\r\n"+
                     "           and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"+
                     "           and PNL.INVOICEHEADER_ID is null\r\n"+
                     "           and PLPC.CUSTOMER_ID = ? \r\n" +
                     "           and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n"+
                     "           and (PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID or\r\n" +
                     "               PLPC.SIZEDEFINITION_ID = " + specialSizeID + " )\r\n" +
                     "           and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n"+
                     "           and ? between PLPC.DATEACTIVE and  PLPC.DATEINACTIVE\r\n" +
                     "           and PLD.PRODUCTLISTPERCUSTOMER_ID =  PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                     "           and PLD.DELIVERYTYPE = 'B'\r\n" +
                     "           and PLD.DAY_ID = DAY.DAY_ID\r\n" +
                     "           and DAY.DAYNUMBER = ? )\r\n" +
                     " \r\n" +
                     " order by PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID\r\n";

			 // Appended after the ORDER BY so the selected packing note rows stay locked until the
			 // transaction ends; FOR UPDATE has to be the last clause of the statement.
			 sqlStatement += " for update of PN.PACKINGNOTE_ID ";
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the placeholders: customer, excluded route, the optional
			// AUSCUSTOM lower date bound, invoice date, customer again for PLPC, the active date
			// and the day number. Status IDs are not bound here, so the condition built for them
			// takes no parameters at this point.
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, routeControlID);
            if (hasAUSCUSTOM) {
                // With AUSCUSTOM, only notes delivered from 14 days before the billing date are
                // taken. For example, a date of the 20th gives a lower bound of the 6th.
                stmt.setDate(index++, ABSDateUtils.getDatePlusDays(date, -14));
            }
            stmt.setDate(index++, date); 
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, date);
            // The day number from getABSDayOfWeek is compared with DAY.DAYNUMBER, so both must use
            // the same weekday numbering.
            stmt.setInt(index, ABSDateUtils.getABSDayOfWeek(date));
			rs = stmt.executeQuery();

			// The extra true argument is passed only by this billing-days query.
			return getNotInvoicedNotesFromRS(rs, true);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception has been handled, so a failure and a result with no
		// notes both give an empty list.
		return new ArrayList<PackingNote>();
	}
	
	
	//*******************************BILLING DAYS FEATURE - END***************************************************************
	
	/**
	 * Loads the customer's printed, not invoiced packing notes that belong to other routes whose invoices were generated,
	 * are linked to the given business unit and were delivered up to the given date.
	 * Packing notes of some origins are excluded.
	 * 
	 * @param customerID
	 * @param invoiceBU
	 * @param routeControlID
	 * @param date
	 * @return
	 * @throws ServerArchipelException
	 */
	private List<PackingNote> getNotInvoiceNotesLinkedToOlderRoutes(long customerID, long invoiceBU, long routeControlID,Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

		// The status ID is written into the SQL text rather than bound, so the six positional
		// binds below don't include it.
		long printedPNStatusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		try {
			String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID,\n"+
						 "       PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID,\n"+
						 "       PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID\n"+
						 "  from PACKINGNOTE       PN,  \n"+
						 "       DISTRIBUTIONPOINT DIP,\n"+
						 "       DEPARTMENT        DEP, \n"+
						 "       ROUTECONTROL RC\n"+
						 " where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"+
						 "   and PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
						 "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
						 "   and RC.ROUTECONTROL_ID != ? and RC.INVOICESGENERATED = 3"+
						 "   and DEP.CUSTOMER_ID = ? \n" + 
						 "   and PN.STATUS_ID = "+printedPNStatusID+" and PN.INVOICESTATUS = 0"+
						 "   and (PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ? or PN.INTERNALPROCESSINGBU_ID = ?)\n"+
						 "   and PN.DELIVERYDATE <= ? \n"+
						 "   and exists (SELECT 1\n"+
						 "          FROM PACKINGNOTELINE PNL \n"+
						 "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n"+
						 "           and nvl(PNL.INVOICEHEADER_ID, 0) = 0 \n"+
						 "        UNION ALL\n"+
						 "        SELECT 1\n"+
						 "          FROM PACKINGNOTECONTAINER PNC \n"+
						 "         WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n"+							 
						 "           and nvl(PNC.INVOICEHEADER_ID, 0) = 0) ";
			
						// These origins are excluded before ORDER BY and FOR UPDATE, which must
						// stay the last two clauses in that order.
						sqlStatement += " and PN.ORIGIN != 5 "+
						                " and PN.ORIGIN != 6 "+
		                                " and PN.ORIGIN != 11 "+
		                                " and PN.ORIGIN != 12 ";
		                sqlStatement += " order by PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID ";
	            sqlStatement += " for update of PN.PACKINGNOTE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			// The three invoiceBU binds fill the OR over the invoice, process and internal
			// processing business units.
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, invoiceBU);
			stmt.setLong(4, invoiceBU);
			stmt.setLong(5, invoiceBU);
			stmt.setDate(6, date);
			rs = stmt.executeQuery();
			
			return getNotInvoicedNotesFromRS(rs);
			
		} catch (SQLException e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<PackingNote>();
	}
}
