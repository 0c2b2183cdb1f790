package obvatia.dal.pwb;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.SortingCabinetBox;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.BusinessUnitDTO;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.rere.UniqueResidentialItemValidationDTO;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem>
{
	
	private PDReserveBoxesInBatch pdReserveBoxesInBatch;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	/**
	 * Retrieves the unique residential items visible to a web user, matched on the full
	 * primary id or, for 4 or 5 characters, on the last characters of the primary id.
	 * 
	 * @param webUserID
	 *          WebuserID
	 * @param lastChars
	 *          lastChars
	 * @return List&lt;SIUniqueResidentialItemDTO&gt;
	 * @throws ServerArchipelException
	 */
	public List<SIUniqueResidentialItemDTO> retrieveUniqueResItemsForSIApp(long webUserID, String lastChars) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SIUniqueResidentialItemDTO> uniqResItems = new ArrayList<SIUniqueResidentialItemDTO>();
		SIUniqueResidentialItemDTO unqResItem = null;
		try
		{
			// index hint depends on the length of the searched code
			String sqlIndex = "";
			// A code of 4 or 5 characters is matched against the end of the primary id, and any
			// other length is matched against the whole id. The SQL text, the hint and the
			// parameter binding below must all use the same length test, or the placeholders will
			// not line up.
			if (lastChars.length() == 4)
			{
				sqlIndex = " /*+ index(uri XIE2UNIQUERESIDENTIALITEM) */ ";
			}
			else if (lastChars.length() == 5)
			{
				sqlIndex = " /*+ index(uri XIE3UNIQUERESIDENTIALITEM) */ ";
			}
			else
			{
				sqlIndex = " /*+ index(uri XIE1UNIQUERESIDENTIALITEM) */ ";
			}
			String sqlStatement = "select " + sqlIndex + " uri.uniqueresidentialitem_id, " + "       uri.primaryid,\n" + "       c.name,\n" + "       dep.description,\n" + "       dr.roomnumber,\n" + "       cl.name,\n"
					+ "       cl.gender,\n" + "       (select pd.description\n" + "          from product_desc pd\n" + "         where pd.product_id = uip.product_id\n" + "           and pd.language_id = wu.language_id)\n"
					+ "\n" + "  from UniqueResidentialItem        uri,\n" + "       Client                       cl,\n" + "       ClientResident               cr,\n"
					+ "       DepartmentRoom               dr,\n" + "       Department                   dep,\n" + "       Customer                     c,\n"
					+ "       UniqueResidentialItemProduct uip,\n" + "       Product                      p,\n" + "       WebUser                      wu,\n"
					+ "       WebUserCustomer              wc " + " where " + (lastChars.length() != 4 && lastChars.length() != 5 ? " uri.primaryid = ? " : " substr(uri.primaryid, -?) = ? ")
					+ "   and cl.client_id = uri.client_id\n" + "   and cr.client_id = uri.client_id\n" + "   and dr.departmentroom_id = cr.departmentroom_id\n"
					+ "   and dep.department_id = dr.department_id\n" + "   and c.customer_id = dep.customer_id\n"
					+ "   and uip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id\n" + "   and p.product_id = uip.product_id\n" + "   and wu.webuser_id = ?\n"
					+ "   and wc.webuser_id = wu.webuser_id\n" + "   and wc.customer_id = dep.customer_id\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (lastChars.length() != 4 && lastChars.length() != 5)
			{
				stmt.setString(index++, lastChars);
			}
			else
			{
				// This first value is the length that substr counts back from the end, so "1234"
				// compares the last 4 characters of the primary id.
				stmt.setInt(index++, lastChars.length());
				stmt.setString(index++, lastChars);
			}
			stmt.setLong(index++, webUserID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				unqResItem = new SIUniqueResidentialItemDTO();
				unqResItem.setId(rs.getLong(1));
				unqResItem.setIdCode(rs.getString(2));
				unqResItem.setCustomerName(rs.getString(3));
				unqResItem.setDepartmentDescription(rs.getString(4));
				unqResItem.setRoomNumber(rs.getString(5));
				unqResItem.setClientName(rs.getString(6));
				// Gender is read as a number and then stored as its decimal text, so a null column
				// gives "0".
				unqResItem.setGender(String.valueOf(rs.getInt(7)));
				unqResItem.setProductDescription(rs.getString(8));
				uniqResItems.add(unqResItem);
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
		return uniqResItems;
	}
	
	/**
	 * Returns one entry per customer of the batch that has residential special scans inside the
	 * display window. Each entry lists the clients in the batch and the clients that still need a
	 * box. On any failure the list built so far is discarded and an empty list is returned.
	 */
	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCustomerSpecialScansOnBatch> list = new ArrayList<DTOCustomerSpecialScansOnBatch>();
		int showSpecialScansAfter = 0;
		int specialScansExpiration = 0;
		try
		{
			showSpecialScansAfter = systemSettingsAndModulesMgr.getIntSettingValue("SHOWSPECIALSCANSAFTER");
			specialScansExpiration = systemSettingsAndModulesMgr.getIntSettingValue("SPECIALSCANSEXPIRATION");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// If either setting cannot be read, both fall back to 0. With 0 hours and 0 days, only
			// scans from before now that fall on today's date match.
			showSpecialScansAfter = 0;
			specialScansExpiration = 0;
		}
		try
		{
			// the REGEXP_REPLACE calls remove duplicate ids from the sorted LISTAGG lists
			String sqlStatement = " select CDN.CUSTOMER_LINK_ID,\r\n" + "       C.CUSTOMERNUMBER,\r\n" + "       C.NAME,\r\n" + "       count(distinct URI.PRIMARYID),\r\n" + "       count(distinct CDN.CLIENT_LINK_ID),\r\n"
					+ "       REGEXP_REPLACE(LISTAGG(CDN.CLIENT_LINK_ID, ',') WITHIN\r\n" + "                      group(order by CDN.CLIENT_LINK_ID),\r\n"
					+ "                      '([^,]+)(,\\1)*(,|$)',\r\n" + "                      '\\1\\3'),\r\n" + "       REGEXP_REPLACE(LISTAGG(CL.CLIENT_ID, ',') WITHIN\r\n"
					+ "                      group(order by CL.CLIENT_ID),\r\n" + "                      '([^,]+)(,\\1)*(,|$)',\r\n" + "                      '\\1\\3')\r\n"
					+ "  from UNIQUERESIDENTIALITEM URI,\r\n" + "       SPECIALSCANS          SS,\r\n" + "       CLIENTDELIVERYNOTE    CDN,\r\n" + "       CUSTOMER              C,\r\n"
					+ "       CLIENT                CL\r\n" + " where URI.STAY_ID = SS.STAY_ID\r\n" + "   and URI.CLIENT_ID = CL.CLIENT_ID\r\n"
					+ "   and ss.stay_id != (select s.stay_id from stay s where s.staynr = "
					+ "25"
					+ "  and s.staytype = "
					+ "5"
					+ ")    and CL.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
					+ "   and C.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID\r\n"
					+ "   and not exists (select 1 from RESERVEBOXESINBATCH RB where RB.CLIENT_ID = CL.CLIENT_ID and RB.BATCH_ID <> CDN.BATCH_ID)\r\n" + "   and CDN.BATCH_ID = ?\r\n"
					+ "   and URI.TIMESTAMP < ? - NUMTODSINTERVAL(?, 'hour')\r\n" + "   and TRUNC(URI.TIMESTAMP) > ? - ? \r\n" + " group by CDN.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, batchID);
			// The scan must be older than now minus SHOWSPECIALSCANSAFTER hours and its day must
			// be later than today minus SPECIALSCANSEXPIRATION days. With 2 and 10, a scan from 5
			// hours ago on a day 3 days back qualifies; one from 1 hour ago does not.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setInt(index++, showSpecialScansAfter);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setInt(index++, specialScansExpiration);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				DTOCustomerSpecialScansOnBatch dto = new DTOCustomerSpecialScansOnBatch(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setTotalCustomerSpecialScans(rs.getInt(index++));
				dto.setNumberOfCDNs(rs.getInt(index++));
				List<Long> clientsInBatch = new ArrayList<Long>();
				List<Long> clientsSpecialScans = new ArrayList<Long>();
				String clientsInBatchSTR = rs.getString(index++);
				String clientsSpecialsScansStr = rs.getString(index++);
				// split with limit -1 keeps empty trailing fields, so an empty entry reaches
				// Long.parseLong and throws, and the catch below then drops the whole result list.
				// A null aggregate string throws here as well.
				String[] clientsInBatchIDs = clientsInBatchSTR.split(",", -1);
				for (String clientID : clientsInBatchIDs)
				{
					clientsInBatch.add(Long.parseLong(clientID));
				}
				String[] clientsSpecialScansIDs = clientsSpecialsScansStr.split(",", -1);
				for (String clientID : clientsSpecialScansIDs)
				{
					long id = Long.parseLong(clientID);
					// A client only needs a box when it is not already in the batch list for this
					// customer and has no reserve box for this batch and scan direction. Each such
					// client adds exactly one needed box, so duplicates in the list would count
					// twice.
					if (!clientsInBatch.contains(id) && !this.pdReserveBoxesInBatch.existsReserveBoxeForClient(id, batchID, outscan))
					{
						clientsSpecialScans.add(id);
						dto.setNeededBoxes(dto.getNeededBoxes() + 1);
					}
				}
				
				dto.setClientsInBatch(clientsInBatch);
				dto.setClientsSpecialScans(clientsSpecialScans);
				list.add(dto);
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
		return list;
	}
	
	/**
	 * Runs the same filters as getAllResidentialSpecialScansForBatch, but takes the excluded stay
	 * id from the cache rather than from a subquery, and only counts the rows. It returns false on
	 * any failure.
	 */
	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		int showSpecialScansAfter = 0;
		int specialScansExpiration = 0;
		try
		{
			showSpecialScansAfter = systemSettingsAndModulesMgr.getIntSettingValue("SHOWSPECIALSCANSAFTER");
			specialScansExpiration = systemSettingsAndModulesMgr.getIntSettingValue("SPECIALSCANSEXPIRATION");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			showSpecialScansAfter = 0;
			specialScansExpiration = 0;
		}
		try
		{
			String sqlStatement = " select count(1)\r\n" + "  from UNIQUERESIDENTIALITEM URI,\r\n" + "       SPECIALSCANS          SS,\r\n" + "       CLIENTDELIVERYNOTE    CDN,\r\n"
					+ "       CUSTOMER              C,\r\n" + "       CLIENT                CL\r\n" + " where URI.STAY_ID = SS.STAY_ID\r\n" + "   and URI.CLIENT_ID = CL.CLIENT_ID\r\n"
					+ "   and CL.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + "   and ss.stay_id != ? " + "   and C.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID\r\n"
					+ "   and not exists (select 1 from RESERVEBOXESINBATCH RB where RB.CLIENT_ID = CL.CLIENT_ID and RB.BATCH_ID <> CDN.BATCH_ID)\r\n" + "   and CDN.BATCH_ID = ?\r\n"
					+ "   and URI.TIMESTAMP < ? - NUMTODSINTERVAL(?, 'hour')\r\n" + "   and TRUNC(URI.TIMESTAMP) > ? - ? \r\n";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, appServerCache.getStayID(5, 25, getSession().getLocale()));
			stmt.setLong(index++, batchID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setInt(index++, showSpecialScansAfter);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setInt(index++, specialScansExpiration);
			rs = stmt.executeQuery();
			// count(1) always yields exactly one row, so next() is not checked.
			rs.next();
			result = rs.getInt(1) > 0;
		}
		catch (Exception sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Returns a sorting cabinet box of this customer held at some other workstation, or null when
	 * there is none or the query fails. If several rows match, only the first one read is used.
	 */
	public SortingCabinetBox checkForSortingCabinetLocation(long workstationID, long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select distinct SCB.SORTINGCABINETBOX_ID,\r\n" + "                SCB.WORKSTATION_ID,\r\n" + "                W.CODE,\r\n"
					+ "                W.DESCRIPTION\r\n" + "  from SORTINGCABINETBOX SCB, WORKSTATION W\r\n" + " where SCB.WORKSTATION_ID = W.WORKSTATION_ID\r\n"
					+ "   and SCB.WORKSTATION_ID <> ?\r\n" + "   and SCB.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			int idx = 1;
			SortingCabinetBox sortingCabinetBox = new SortingCabinetBox(rs.getLong(idx++));
			Workstation workstation = new Workstation(rs.getLong(idx++));
			workstation.setCode(rs.getString(idx++));
			workstation.setDescription(rs.getString(idx++));
			sortingCabinetBox.setWorkstation(workstation);
			return sortingCabinetBox;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True when any box at this workstation holds at least one item. Query failures return false.
	 */
	public boolean existsScannedAlready(long workstationID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			try
			{
				String sqlStatement = "select 1\r\n" + "  from SORTINGCABINETBOX         SCB,\r\n" + "       SORTINGCABINETBOXCONTENTS SCBC,\r\n"
						+ "       UNIQUERESIDENTIALITEM     URI\r\n" + " where SCBC.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID\r\n"
						+ "   and SCB.SORTINGCABINETBOX_ID = SCBC.SORTINGCABINETBOX_ID\r\n" + "   and SCB.WORKSTATION_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, workstationID);
				rs = stmt.executeQuery();
				if (!rs.next())
				{
					return false;
				}
				return true;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return false;
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * getResidentialItemValidation
	 * 
	 * @param idCode
	 *          idCode
	 * @return the validation data of the item, or null if no item matches
	 * @throws ServerArchipelException
	 */
	public UniqueResidentialItemValidationDTO getResidentialItemValidation(String idCode) throws ServerArchipelException
	{
		UniqueResidentialItemValidationDTO uniqueRes = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// The item is matched by its primary id or by any secondary id. Only the first row is
			// used when several match, for example when the item has several secondary ids.
			String sqlStatement = "select UIR.UNIQUERESIDENTIALITEM_ID,\r\n" + "       BU.BUSINESSUNIT_ID,\r\n" + "       BU.DESCRIPTION,\r\n" + "       case\r\n"
					+ "         when exists (select URP.UNIQUERESIDENTIALITEM_ID\r\n" + "                 from UNIQUERESIDENTIALITEMPRODUCT URP\r\n"
					+ "                where URP.UNIQUERESIDENTIALITEM_ID =\r\n" + "                      UIR.UNIQUERESIDENTIALITEM_ID) then\r\n" + "          'Y'\r\n"
					+ "         else\r\n" + "          'N'\r\n" + "       end as ASSIGENDLABEL,\r\n" + "       CRS.ALLOWREPAIR,\r\n" + "       CL.ALLOWREPAIR,\r\n"
					+ "       C.CUSTOMER_ID,\r\n" + "\t\t\t\tC.CUSTOMERNUMBER,\r\n" + "       C.NAME,\r\n" + "\t\t\t\tCL.CLIENTNUMBER,\r\n" + "       CL.NAME\r\n" + "  from UNIQUERESIDENTIALITEM UIR\r\n"
					+ "  join BUSINESSUNIT BU\r\n" + "    on BU.BUSINESSUNIT_ID = UIR.BUSINESSUNIT_ID\r\n" + "  join CLIENT CL\r\n"
					+ "    on CL.CLIENT_ID = UIR.CLIENT_ID\r\n" + "  join CUSTOMERRESIDENTIALSETTINGS CRS\r\n" + "    on CL.CUSTOMER_ID = CRS.CUSTOMER_ID\r\n"
					+ "\t join CUSTOMER C\r\n" + "    on C.CUSTOMER_ID = CL.CUSTOMER_ID\r\n" + "  left outer join SECONDARYIDRESIDENTIALITEM SUIR\r\n"
					+ "    on UIR.UNIQUERESIDENTIALITEM_ID = SUIR.UNIQUERESIDENTIALITEM_ID\r\n" + " where UIR.PRIMARYID = ?" + "    or SUIR.SECONDARYID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setString(index, idCode);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				index = 1;
				uniqueRes = new UniqueResidentialItemValidationDTO();
				uniqueRes.setUniqueResidentialItemID(rs.getLong(index++));
				BusinessUnitDTO bu = new BusinessUnitDTO();
				bu.setID(rs.getLong(index++));
				bu.setDescription(rs.getString(index++));
				uniqueRes.setBusinessUnit(bu);
				uniqueRes.setLabelAssigned("Y".equals(rs.getString(index++)));
				// The customer repair flag is passed on as its raw integer, while the client flag
				// becomes true only for the value 1.
				uniqueRes.setAllowCustomerRepair(rs.getInt(index++));
				uniqueRes.setAllowClientRepair(rs.getInt(index++) == 1);
				uniqueRes.setCustomerID(rs.getLong(index++));
				uniqueRes.setCustomerNumber(rs.getString(index++));
				uniqueRes.setCustomerName(rs.getString(index++));
				uniqueRes.setClientNumber(rs.getString(index++));
				uniqueRes.setClientName(rs.getString(index));
			}
			if (uniqueRes == null)
			{
				return uniqueRes;
			}
			/* Get the repair flag of the item */
			sqlStatement = "select UIRF.FREETEXTITEM, FD.DESCRIPTION, F.CODE\r\n" + "   from UNIQUERESIDENTIALITEM UIR\r\n" + "   join UNIQUERESIDENTIALITEMFLAG UIRF\r\n"
					+ "     on UIR.UNIQUERESIDENTIALITEM_ID = UIRF.UNIQUERESIDENTIALITEM_ID\r\n" + "   join AUTOMATICFLAG AF\r\n" + "     on AF.FLAG_ID = UIRF.FLAG_ID\r\n"
					+ "     and AF.AUTOMATICFLAG_ID = ?\r\n" + "     and AF.FLAGTYPE = ?\r\n" + "   join FLAG F\r\n" + "     on AF.FLAG_ID = F.FLAG_ID\r\n"
					+ "   left outer join FLAG_DESC FD\r\n" + "     on (F.FLAG_ID = FD.FLAG_ID and FD.LANGUAGE_ID = ?)\r\n" + "  where UIR.UNIQUERESIDENTIALITEM_ID = ?";
			
			/* close the prepareStatement */
			DbUtils.close(rs, stmt);
			
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, 30L);
			stmt.setInt(index++, 4);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, uniqueRes.getUniqueResidentialItemID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return uniqueRes;
			}
			
			/* first non-null of free text, flag description and flag code */
			index = 1;
			String requiredRepair = rs.getString(index++);
			// wasNull must be checked right after the getString it refers to, so this order of
			// reads is required.
			if (!rs.wasNull())
			{
				uniqueRes.setRequiredRepair(requiredRepair);
				return uniqueRes;
			}
			
			// The free text is empty at this point, so the flag description is used when present,
			// and otherwise the flag code. If both are null, the repair text is left unset.
			requiredRepair = rs.getString(index++);
			if (rs.wasNull())
			{
				requiredRepair = rs.getString(index);
				if (!rs.wasNull())
				{
					uniqueRes.setRequiredRepair(requiredRepair);
				}
				return uniqueRes;
			}
			uniqueRes.setRequiredRepair(requiredRepair);
			return uniqueRes;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uniqueRes;
	}
	
	/**
	 * Adds numberOfRepairs to the stored count, which may be negative, and stamps the current user
	 * and time. If no row matches the id, nothing is changed.
	 */
	public void increaseNumberOfRepairs(long uniqueResidentialItemID, int numberOfRepairs) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		try
		{
			String sqlStatement = "update UNIQUERESIDENTIALITEM URI\r\n" + "   set URI.NUMBEROFREPAIRS = URI.NUMBEROFREPAIRS + ?, URI.SYSTEMUSER_ID = ?, URI.TIMESTAMP = ?\r\n"
					+ " where URI.UNIQUERESIDENTIALITEM_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(index++, numberOfRepairs);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, uniqueResidentialItemID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Moves the item to the given stay. LASTSTAYDATE and TIMESTAMP each take their own now()
	 * value, so they can differ slightly.
	 */
	public void updateItemStay(long uniqueResidentialItemID, long stayID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		try
		{
			
			String sqlStatement = "update UNIQUERESIDENTIALITEM URI\r\n" + "   set URI.STAY_ID = ?, URI.LASTSTAYDATE = ?, URI.SYSTEMUSER_ID = ?, URI.TIMESTAMP = ?\r\n"
					+ " where URI.UNIQUERESIDENTIALITEM_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, stayID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, uniqueResidentialItemID);
			
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
}
