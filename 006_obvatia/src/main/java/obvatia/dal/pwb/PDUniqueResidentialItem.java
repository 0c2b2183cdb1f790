/*
 * Reads and writes UNIQUERESIDENTIALITEM rows and their related tables (link, product assignment,
 * secondary ids, flags, scans) with hand-built JDBC statements on the connection returned by
 * Transaction.getConnection(). The inherited persistence flow runs the SQL texts set in the
 * constructor. createOrStore binds the insert or update; actionsAfterCreatePO then writes the link
 * row and the product row; actionsAfterStorePO refreshes the link; actionsBeforeRemovePO detaches
 * the link before the delete. The other public methods are standalone queries for id-code lookups,
 * web and scanning screens, invoices, batches and special scans, each opening its own statements
 * and closing them in finally. Many catch blocks pass the exception to
 * ExceptionHandlerServer.handle and then return a fallback such as null, -1, 0, false or a partly
 * filled list.
 */
package obvatia.dal.pwb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDPlantDepartmentFinMethod;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.PersistentObject;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;
import obvatia.bl.ABSModules;
import java.util.Iterator;
import obvatia.bl.customer.Address;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.util.ABSStringUtils;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.SortingCabinetBox;
import obvatia.dto.BusinessUnitDTO;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.rere.UniqueResidentialItemValidationDTO;
import obvatia.dto.si.SIUniqueResidentialItemDTO;

/**
 * Registered as a Spring repository. The fields below are the collaborating delegates and the
 * settings manager that individual queries consult while they run.
 */
@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> {

	/**
	 * Used by loadDetails to replace the id-only Client set by loadInfo with a fully loaded
	 * client.
	 */
	private PDClient pdClient;
	/**
	 * Used by loadDetails to attach the item's flags, requested through loadAll with the item id
	 * and true.
	 */
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	/**
	 * Used by loadDetails to get the timestamp of the item's latest scan, which becomes the item's
	 * last change timestamp.
	 */
	private PDResidentialItemScan pdResidentialItemScan;
	/**
	 * Asked for each candidate client in getAllResidentialSpecialScansForBatch whether a reserve
	 * box already exists for that batch and scan direction.
	 */
	private PDReserveBoxesInBatch pdReserveBoxesInBatch;
	/**
	 * Supplies the finishing method ids of the workstation's plant department to
	 * countItemsScannedInForBatch when USEFMPERBATCH is positive.
	 */
	private PDPlantDepartmentFinMethod pdPlantDepartmentFinMethod;
	/**
	 * Source of the SHOWLONGPRODUCTDESC, CLIENTINVOICESHISTORY, USEFMPERBATCH,
	 * SHOWSPECIALSCANSAFTER and SPECIALSCANSEXPIRATION settings and of the INTERNALCALC module
	 * check.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Stores the SQL texts that the inherited create, store, remove, load and lock steps execute.
	 * createOrStore and loadInfo bind and read columns strictly by position in the order these
	 * texts list them, so a column added to one text also needs the matching bind or read in those
	 * methods.
	 */
	public PDUniqueResidentialItem()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Builds the filtered list query from getSQLSelectAll plus the caller's SelectionCriteria.
	 * Each row becomes a UniqueResidentialItemProduct that holds id-only references plus the codes
	 * needed for display. Results are sorted by customer number, client number, product, size and
	 * finishing codes, then primary id.
	 */
	@Override
	public ArrayList<UniqueResidentialItem> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueResidentialItem> al = null;
		UniqueResidentialItemProduct uniqueresidentialitem;
	
		int index;
		try
		{

			String sqlStatement = getSQLSelectAll();
			
			// unassigned_and_incirculation is a pseudo-field, not a column. It becomes a literal
			// filter on status codes '20' or '10' and is then removed from the criteria, so
			// getSQLWhere no longer sees it. getDBColumnByProperty has no mapping for that name.
			if (sc.getConditionForField("unassigned_and_incirculation") != null) {
				sqlStatement += " AND (STATUS.CODE = '20' OR STATUS.CODE = '10')";
				
				sc.removeCondition(sc.getConditionForField("unassigned_and_incirculation"));
			}
			
			// A null where part means nothing is appended and nothing is bound. Keeping the bind
			// call under the same test keeps placeholders and bound values in step.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			sqlStatement = sqlStatement.concat(" order by c.customernumber, b.clientnumber, p.code, s.code, g.code, a.primaryid");
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity of the list. It does not limit how
			// many rows are read.
			al = new ArrayList<UniqueResidentialItem>(rs.getFetchSize());

			while (rs.next())
			{
				long id;
				
				// Columns are read strictly by position in getSQLSelectAll's select list. Column 1
				// is the item id, and each later read advances index by one, including the reads
				// that are skipped.
				index = 1;
				id = rs.getLong(index++);
				uniqueresidentialitem = new UniqueResidentialItemProduct(id);
				long parentObjectId = 0;
				parentObjectId = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull decides between no business unit and
				// an id-only BusinessUnit. The same pattern is used for every nullable reference
				// below.
				if (rs.wasNull())
					uniqueresidentialitem.setBusinessunit(null);
				else
					uniqueresidentialitem.setBusinessunit(new BusinessUnit(parentObjectId));
				uniqueresidentialitem.setPrimaryid(rs.getString(index++));
				uniqueresidentialitem.setSequenceNumber(rs.getInt(index++));
				// Column 5 is A.CLIENT_ID and column 6 is CR.CLIENT_ID from the left-joined
				// CLIENTRESIDENT. When the item has no client, index is bumped past column 6 so
				// that every later position stays aligned.
				parentObjectId = rs.getLong(index++);
				if (rs.wasNull())
				{
					uniqueresidentialitem.setClient(null);
					index++;
				}
				else
				{
					// a non-null resident column marks the client as a resident
					rs.getLong(index++);
					if (rs.wasNull())
						uniqueresidentialitem.setClient(new Client(parentObjectId));
					else
						uniqueresidentialitem.setClient(new ClientResident(parentObjectId));
				}

				uniqueresidentialitem.setPrintDate(rs.getDate(index++));

				parentObjectId = rs.getLong(index++);
				if (rs.wasNull())
					uniqueresidentialitem.setStatus(null);
				else
					uniqueresidentialitem.setStatus(new Status(parentObjectId));

				uniqueresidentialitem.setStatusChangeDate(rs.getTimestamp(index++));

				parentObjectId = rs.getLong(index++);
				if (rs.wasNull())
					uniqueresidentialitem.setLastStatus(null);
				else
					uniqueresidentialitem.setLastStatus(new Status(parentObjectId));

				parentObjectId = rs.getLong(index++);
				if (rs.wasNull())
					uniqueresidentialitem.setStay(null);
				else
					uniqueresidentialitem.setStay(new Stay(parentObjectId));

				uniqueresidentialitem.setLastStayDate(rs.getTimestamp(index++));

				parentObjectId = rs.getLong(index++);
				if (rs.wasNull())
					uniqueresidentialitem.setLastStay(null);
				else
					uniqueresidentialitem.setLastStay(new Stay(parentObjectId));

				uniqueresidentialitem.setLastInScanDate(rs.getTimestamp(index++));
				uniqueresidentialitem.setLastOutScanDate(rs.getTimestamp(index++));
				uniqueresidentialitem.setLastRewashDate(rs.getDate(index++));
				uniqueresidentialitem.setLastRepairDate(rs.getDate(index++));
				uniqueresidentialitem.setNumberOfWashes(rs.getInt(index++));
				uniqueresidentialitem.setNumberOfRepairs(rs.getInt(index++));
				uniqueresidentialitem.setNumberOfRewashes(rs.getInt(index++));
				uniqueresidentialitem.setLastChangeDate(rs.getDate(index++));
				uniqueresidentialitem.setRemark(rs.getString(index++));
				uniqueresidentialitem.setPrice(rs.getDouble(index++));

				uniqueresidentialitem.setSystemUserID(rs.getLong(index++));
				uniqueresidentialitem.setTimestamp(rs.getTimestamp(index++));

				// Columns 26 to 29 come from STATUS, CUSTOMER and CLIENT. The status code is
				// attached to the Status built from column 8. Customer id, customer number and
				// client number are written onto the client object.
				String statusCode = rs.getString(index++);
				if (uniqueresidentialitem.getStatus() != null)
					uniqueresidentialitem.getStatus().setCode(statusCode);
				uniqueresidentialitem.getClient().setCustomer(new Customer(rs.getLong(index++)));
				uniqueresidentialitem.getClient().getCustomer().setNumber(rs.getLong(index++));
				uniqueresidentialitem.getClient().setClientNumber(rs.getLong(index++));
				// Column 30 is the stay description in the session's current language. It is
				// attached as a DescriptionObject tagged 'X', and only when column 11 held a stay
				// id.
				String stayDescription = rs.getString(index++);
				if (uniqueresidentialitem.getStay() != null)
					uniqueresidentialitem.getStay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), stayDescription));
				// Column 31 is E.UNIQUERESIDENTIALITEM_ID from the product outer join. NULL means
				// the item has no product row, so the three code columns 32 to 34 are skipped to
				// keep index aligned. Otherwise product, size and finishing method are built
				// carrying only their codes.
				parentObjectId = rs.getLong(index++);
				if (rs.wasNull())
				{
					uniqueresidentialitem.setProduct(null);
					uniqueresidentialitem.setSizeDefinition(null);
					uniqueresidentialitem.setFinishingMethod(null);
					index++;
					index++;
					index++;
				}
				else
				{
					uniqueresidentialitem.setProduct(new Product());
					uniqueresidentialitem.getProduct().setCode(rs.getString(index++));
					uniqueresidentialitem.setSizeDefinition(new SizeDefinition());
					uniqueresidentialitem.getSizeDefinition().setCode(rs.getString(index++));
					uniqueresidentialitem.setFinishingMethod(new FinishingMethod());
					uniqueresidentialitem.getFinishingMethod().setCode(rs.getString(index++));
				}
				// Column 35 is CR.DEPARTMENTROOM_ID. A value there comes from the same
				// CLIENTRESIDENT row that made column 6 non-null, so the client was built as a
				// ClientResident and the cast holds.
				parentObjectId = rs.getLong(index++);
				if (!rs.wasNull())
					((ClientResident) uniqueresidentialitem.getClient()).setDepartmentRoom(new DepartmentRoom(parentObjectId));
				al.add(uniqueresidentialitem);
			} // while rs.next

		}
		catch (RuntimeException re)
		{
			// Runtime exceptions are rethrown unchanged. Checked ones go to
			// ExceptionHandlerServer, after which the method returns the list built so far, or
			// null if the failure came before the list was created.
			throw re;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
	
	
	/**
	 * Lists one web DTO per item of a client, with descriptions resolved through language-aware
	 * sub-selects, a flag summary, the assign date and the weeks in use. With delayedProducts set,
	 * the query is further limited to items in the one stay found through
	 * HelperService.getIDByCode, which is bound as the last parameter.
	 */
	public ArrayList<DTOUniqueResidentialItemWeb> getGarmentsPerClient(long clientID, boolean delayedProducts, WebLanguagesDTO languages) throws ServerArchipelException
	  {
	    
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<DTOUniqueResidentialItemWeb> al = null;
	    
	    // Read once per call. getProductDescription uses it to choose between the long and the
	    // short product description sub-select.
	    boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

	    int index;
	    try
	    {
	    	
	    	// The select list holds eight ForWeb description sub-selects: product, finishing
	    	// method, stay, status, size, flag, colour and washing process. The bind loop below
	    	// supplies 16 language values for them, two per sub-select. COALESCE prefers the
	    	// customer-specific description from PRODUCTLISTPERCUSTOMER over the product
	    	// description. FLAGCOUNT and FLAG count, and take the highest code of, flags whose
	    	// start date has passed and that are marked for web use.
	    	String sqlStatement = "select A.UNIQUERESIDENTIALITEM_ID," + "\r\n"
					+ "       A.PRIMARYID," + "\r\n"
					+ "       COALESCE(plpc.customdescription," + "\n" + getProductDescription(showLongProductDescription) + ") product, " + "\n"
					+ getCFsDescriptionSubSelectForWeb("G.FINISHINGMETHOD_ID", "finishingmethod") + " , " + "\n"
					+ "       (select count(FG.CODE)" + "\r\n"
					+ "          from FLAG FG" + "\r\n"
					+ "         where FG.FLAG_ID in (select FG1.FLAG_ID" + "\r\n"
					+ "                                from UNIQUERESIDENTIALITEMFLAG FG1" + "\r\n"
					+ "                               where A.UNIQUERESIDENTIALITEM_ID =" + "\r\n"
					+ "                                     FG1.UNIQUERESIDENTIALITEM_ID" + "\r\n"
					+ "                                 and FG1.STARTDATE <= sysdate)" + "\r\n"
					+ "           and FG.USEINWEBAPPLICATION = 'Y') FLAGCOUNT," + "\r\n"
					+ "       (select max(FG.CODE)" + "\r\n"
					+ "          from FLAG FG" + "\r\n"
					+ "         where FG.FLAG_ID in (select FG1.FLAG_ID" + "\r\n"
					+ "                                from UNIQUERESIDENTIALITEMFLAG FG1" + "\r\n"
					+ "                               where A.UNIQUERESIDENTIALITEM_ID =" + "\r\n"
					+ "                                     FG1.UNIQUERESIDENTIALITEM_ID" + "\r\n"
					+ "                                 and FG1.STARTDATE <= sysdate)" + "\r\n"
					+ "           and FG.USEINWEBAPPLICATION = 'Y') FLAG," + "\r\n"
					+ getCFsDescriptionSubSelectForWeb("A.STAY_ID", "STAY") + " STAYDESC, " + "\n"
					+ "       A.LASTINSCANDATE," + "\r\n"
					+ "       A.LASTOUTSCANDATE," + "\r\n"
					+ getCFsDescriptionSubSelectForWeb("A.STATUS_ID", "STATUS") + " STATUSDESC, " + "\n"
					+ "       P.CODE," + "\r\n"
					+ getCFsDescriptionSubSelectForWeb("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + " SIZEDEFDESC, " + "\n"
					+ "       A.NUMBEROFWASHES," + "\r\n"
					+ "       A.PRICE," + "\r\n"
					+ "       A.REMARK," + "\r\n"
					+ getCFsDescriptionSubSelectForWeb("(select max(FG.FLAG_ID) from FLAG FG where FG.FLAG_ID in "
							+ "    (select FG1.FLAG_ID from UNIQUERESIDENTIALITEMFLAG FG1 "
							+ "             where A.UNIQUERESIDENTIALITEM_ID = FG1.UNIQUERESIDENTIALITEM_ID "
							+ "            and FG1.STARTDATE <= sysdate) "
							+ "            and FG.USEINWEBAPPLICATION = 'Y')", "FLAG") + " FLAGDESC, " + "\n"
					+ getCFsDescriptionSubSelectForWeb("COALESCE(E.SPECIFICCOLOR_ID, P.COLOR_ID)", "COLOR") + " COLORDESC, "+ "\n"
					+ getCFsDescriptionSubSelectForWeb("COALESCE(E.SPECIFICWASHINGPROCESS_ID, P.WASHINGPROCESS_ID)", " WASHINGPROCESS") + "WASHINGPROCESSDESC, "+ "\n"
					+ "       (select URIP.ASSIGNDATE" + "\r\n"
					+ "          from UNIQUERESIDENTIALITEMPRODUCT URIP" + "\r\n"
					+ "         where URIP.UNIQUERESIDENTIALITEM_ID = A.UNIQUERESIDENTIALITEM_ID) ASSIGNDATE," + "\r\n"
					+ "       C.NAME," + "\r\n"
					+ "       DPR.ROOMNUMBER" + "\r\n"
					+ "  from UNIQUERESIDENTIALITEM A" + "\r\n"
					+ " inner join(UNIQUERESIDENTIALITEMPRODUCT E" + "\r\n"
					+ "  left outer join PRODUCT P" + "\r\n"
					+ "    on E.PRODUCT_ID = P.PRODUCT_ID" + "\r\n"
					+ "  left outer join SIZEDEFINITION S" + "\r\n"
					+ "    on E.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID" + "\r\n"
					+ "  left outer join FINISHINGMETHOD G" + "\r\n"
					+ "    on E.FINISHINGMETHOD_ID = G.FINISHINGMETHOD_ID) on A.UNIQUERESIDENTIALITEM_ID = E.UNIQUERESIDENTIALITEM_ID" + "\r\n"
					+ "  left outer join STATUS" + "\r\n"
					+ "    on A.STATUS_ID = STATUS.STATUS_ID" + "\r\n"
					+ "  join CLIENT C" + "\r\n"
					+ "    on A.CLIENT_ID = C.CLIENT_ID" + "\r\n"
					+ "  left outer join CLIENTRESIDENT CLR" + "\r\n"
					+ "    on CLR.CLIENT_ID = C.CLIENT_ID" + "\r\n"
					+ "  left outer join DEPARTMENTROOM DPR" + "\r\n"
					+ "    on DPR.DEPARTMENTROOM_ID = CLR.DEPARTMENTROOM_ID" + "\r\n" +
					"  left outer join PRODUCTLISTPERCUSTOMER PLPC\n" +
		              "    on PLPC.PRODUCT_ID = E.PRODUCT_ID\n" +
		              "   and PLPC.SIZEDEFINITION_ID = E.SIZEDEFINITION_ID\n" +
		              "   and PLPC.FINISHINGMETHOD_ID = E.FINISHINGMETHOD_ID\n" +
		              "   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +

					" where A.CLIENT_ID = ?" + "\r\n"
					+ (delayedProducts ? " and A.UNIQUERESIDENTIALITEM_ID = E.UNIQUERESIDENTIALITEM_ID" + "\r\n"
					+ " and A.STAY_ID = ?" : ""); 

	    	
	    	
	      stmt = con.prepareStatement(sqlStatement);
	      
	      // each description sub-select takes the web user language and the plant language
	      int i = 1;
	      // i runs 1, 3, 5, …, 15 and binds the pairs (1,2) through (15,16). It leaves the loop at
	      // 17, which is the position of the client id placeholder.
	      while (i < 16) {
	    	  stmt.setLong(i++, languages.getWebUserLanguageID());
	    	  stmt.setLong(i++, languages.getWebUserPlantLanguageID());
	      }
	      
	      stmt.setLong(i++, clientID);
	      
	      // The stay is looked up by STAYTYPE 5 and STAYNR 60 and fills the extra A.STAY_ID
	      // placeholder, which exists only in this mode.
	      if (delayedProducts) {
	    	  long stay_id = HelperService.getIDByCode("STAY", "STAY_ID", "STAYTYPE", Integer.valueOf(5), "STAYNR", Integer.valueOf(60));
	    	  stmt.setLong(i++, stay_id);
	      }

	      rs = stmt.executeQuery();

	      DTOUniqueResidentialItemWeb dto = null;
	      al = new ArrayList<>(rs.getFetchSize());
	      index = -1;
	      
	      while (rs.next())
	      {
	        index = 1;
	        
	        dto = new DTOUniqueResidentialItemWeb(rs.getLong(index++));
	        dto.setPrimaryID(rs.getString(index++));
	        dto.setProductDesc(rs.getString(index++));
	        dto.setFinishingMethodDesc(rs.getString(index++));
	        // FLAGCOUNT decides what is shown. Exactly one flag shows its code; more than one
	        // shows the localized 'Multiple' text; none leaves the code null. The flag description
	        // read further down is copied only in the single-flag case, because with several flags
	        // it would describe only the one with the highest id.
	        int flagCount = rs.getInt(index++);
	        String flagCode = rs.getString(index++);
	        
	        if (flagCount == 1)
	        	dto.setFlagCode(flagCode);
	        else if (flagCount > 1)
	        	dto.setFlagCode(getResourceBundle().getString("Multiple"));
	        else
	        	dto.setFlagCode(null);

	        dto.setStayDesc(rs.getString(index++));
	        dto.setLastInScanDate(rs.getTimestamp(index++));
	        dto.setLastOutScanDate(rs.getTimestamp(index++));
	        dto.setStatusDesc(rs.getString(index++));
	        dto.setProductCode(rs.getString(index++));
	        dto.setSizeDefinitionDesc(rs.getString(index++));
	        dto.setNumberOfWashes(rs.getInt(index++));
	        dto.setPrice(rs.getInt(index++));
	        dto.setRemark(rs.getString(index++));
	        String flagDesc = rs.getString(index++);
	        
	        if (flagCount == 1)
	        	dto.setFlagDesc(flagDesc);
	        
	        dto.setColorDesc(rs.getString(index++));
	        dto.setWashingProcessDesc(rs.getString(index++));
	        
	        Date assignDate = rs.getDate(index++);
	        dto.setAssignDate(assignDate);
	        dto.setWeeksInUse(ABSDateUtils.getNoWeeksInBetween(assignDate, Date.valueOf(LocalDate.now())));
	        dto.setClientName(rs.getString(index++));
	        dto.setRoomNumber(rs.getString(index));
	        
	        al.add(dto);
	        
	      } // while rs.next

	    }
	    catch (Exception e)
	    {
	      // After the error is handled, the method returns the partly filled list, or null if the
	      // query never produced a result set.
	      ExceptionHandlerServer.handle(e);
	    }
	    finally
	    {
	      DbUtils.close(rs, stmt);
	    }
	    return al;
	  }
	
	
	/**
	 * Reports whether the client has at least one invoice with status code '2' and status type
	 * 'IN' dated after the start of the history window. It answers true when no row comes back or
	 * when the query fails.
	 */
	public boolean clientHasInvoices(long clientID) throws ServerArchipelException
	  {
	    
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    int clientInvoicesHistory = 13;
	    
		try {
			// CLIENTINVOICESHISTORY is a number of weeks. When the setting cannot be read, the
			// default of 13 stays in force.
			clientInvoicesHistory = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTINVOICESHISTORY");
		}
		catch (Exception ex) {
			clientInvoicesHistory = 13;
		}
	    
	    int index;
	    try
	    {
	    	
	    	String sqlStatement = " select count(*) " + "\n"
					+ " from invoiceheader ih, invoiceheaderclient ihc" + "\n"
					+ " where ih.invoiceheader_id = ihc.invoiceheader_id" + "\n"
					+ " and ihc.client_link_id = ?" + "\n"
					+ " and ih.invoicedate > ? " + "\n"
					+ " and ih.status_id = (select STATUS_ID from STATUS where CODE = ? and STATUSTYPE = ?)";
	    	
	      stmt = con.prepareStatement(sqlStatement);
	      
	      index = 1;
	      
	      stmt.setLong(index++, clientID);
	      
	      // The window starts on the first day of the current week minus history × 7 days. With 13
	      // weeks, that is 91 days before the start of this week, and only invoices dated strictly
	      // after that day are counted.
	      Date invoiceDate = ABSDateUtils.getDatePlusDays(ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now())), -(clientInvoicesHistory * 7));
	      stmt.setDate(index++, invoiceDate);
	      
	      // The status code and status type are bound as strings for the STATUS sub-select, which
	      // turns them into a STATUS_ID.
	      stmt.setString(index++, "2");
	      stmt.setString(index++, "IN");
	      rs = stmt.executeQuery();
	      // count(*) always returns one row, so the answer normally comes from the count. The
	      // no-row branch and the catch block both fall back to true.
	      if (!rs.next())
	          return true;
	        else
	    		  return rs.getLong(1) > 0;
	      

	    }
	    catch (Exception e)
	    {
	      ExceptionHandlerServer.handle(e);
	      return true;
	    }
	    finally
	    {
	      DbUtils.close(rs, stmt);
	    }
	  }
	
	
	/**
	 * Returns the invoices that clientHasInvoices counts, using the same window and status, with
	 * the highest invoice number first. Each entry is an InvoiceHeader with an attached
	 * InvoiceHeaderClient and a ContactPerson that holds only a name.
	 */
	public ArrayList getClientInvoices(long clientID) throws ServerArchipelException
	  {
	    
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<InvoiceHeader> al = null;
	    Date invoiceDate;
	    long status_id;
	    int clientInvoicesHistory = 13;
	    
		try {
			clientInvoicesHistory = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTINVOICESHISTORY");
		}
		catch (Exception ex) {
			clientInvoicesHistory = 13;
		}

	    int index;
	    try
	    {
	    	
	    	String sqlStatement = "select ih.invoiceheader_id," + "\n"
					+ "       ih.invoicenumber," + "\n"
					+ "       ih.invoicedate," + "\n"
					+ "       ih.paythisamount," + "\n"
					+ "       ih.totalamountexclvat," + "\n"
					+ "       ihc.paiddate," + "\n"
					+ "       ihc.clientinvoicetype," + "\n"
					+ "       ihc.sendinvoiceto," + "\n"
					+ "       ih.startdate," + "\n"
					+ "       ih.enddate," + "\n"
					+ "       ih.contactpersonname" + "\n"
					+ "  from invoiceheader ih, invoiceheaderclient ihc" + "\n"
					+ " where ih.invoiceheader_id = ihc.invoiceheader_id" + "\n"
					+ " and ihc.client_link_id = ?" + "\n"
					+ " and ih.invoicedate > ? " + "\n"
					+ " and ih.status_id = ? " + "\n"
					+ " order by ih.invoicenumber desc";
	    	
	      stmt = con.prepareStatement(sqlStatement);
	      
	      stmt.setLong(1, clientID);
	      
	      invoiceDate = ABSDateUtils.getDatePlusDays(ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now())), -(clientInvoicesHistory * 7));
	      stmt.setDate(2, invoiceDate);
	      
	      // Here the status id is resolved before the query through HelperService, not inside the
	      // SQL. Code 2 is passed as an Integer together with the status type 'IN'.
	      status_id = HelperService.getIDByCode("STATUS", "STATUS_ID", "CODE", Integer.valueOf("2"), "STATUSTYPE", "IN");
	      stmt.setLong(3, status_id);

	      rs = stmt.executeQuery();

	      InvoiceHeader ih = null;
	      InvoiceHeaderClient ihc = null;
	      al = new ArrayList<>(rs.getFetchSize());
	      index = -1;
	      
	      while (rs.next())
	      {
	        index = 1;
	        
	        // Columns 1 to 5 and 9 to 11 fill the header. Columns 6 to 8 fill the client part:
	        // paid date, client invoice type and send-to setting.
	        ih = new InvoiceHeader(rs.getLong(index++));
	        ihc = new InvoiceHeaderClient();
	        ih.setInvoiceNumber(rs.getLong(index++));
	        ih.setInvoiceDate(rs.getDate(index++));
	        ih.setPayThisAmount(rs.getDouble(index++));
	        ih.setTotalAmountExclVAT(rs.getDouble(index++));
	        ih.setInvoiceHeaderClient(ihc);
	        ihc.setPaidDate(rs.getDate(index++));
	        ihc.setClientInvoiceType(rs.getInt(index++));
	        ihc.setSendInvoiceTo(rs.getInt(index++));
	        ih.setStartDate(rs.getDate(index++));
	        ih.setEndDate(rs.getDate(index++));
	        ih.setContactPerson(new ContactPerson());
	        ih.getContactPerson().setName(rs.getString(index++));
	        
	        al.add(ih);
	        
	      } // while rs.next

	    }
	    catch (Exception e)
	    {
	      // On failure the method returns the list built so far, or null if the query never ran.
	      ExceptionHandlerServer.handle(e);
	    }
	    finally
	    {
	      DbUtils.close(rs, stmt);
	    }
	    return al;
	  }
	
	/**
	 * Runs the LOAD statement for po's id and overwrites po's fields from the returned row.
	 * Business unit, client, status and stays become id-only references. The secondary id is then
	 * fetched separately. The column order follows getSQLSelectOneRecord.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItem po) throws Exception {
		int index = 1;
		UniqueResidentialItem uniqueItem = po;
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, uniqueItem.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the id that po already holds.
				index = 2;
				long businessUnitID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setBusinessunit(null);
				else uniqueItem.setBusinessunit( new BusinessUnit(businessUnitID) );
				uniqueItem.setPrimaryid(rs.getString(index++));
				uniqueItem.setSequenceNumber(rs.getInt(index++));
				long clientID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setClient(null);
				else uniqueItem.setClient( new Client(clientID) );
				uniqueItem.setPrintDate(rs.getDate(index++));
				long statusID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setStatus(null);
				else uniqueItem.setStatus( new Status(statusID) );
				uniqueItem.setStatusChangeDate(rs.getTimestamp(index++));
				long lastStatusID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setLastStatus(null);
				else uniqueItem.setLastStatus( new Status(lastStatusID) );
				long stayID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setStay(null);
				else uniqueItem.setStay( new Stay(stayID) );
				uniqueItem.setLastStayDate(rs.getTimestamp(index++));
				long lastStayID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setLastStay(null);
				else uniqueItem.setLastStay( new Stay(lastStayID) );
				uniqueItem.setLastInScanDate(rs.getTimestamp(index++));
				uniqueItem.setLastOutScanDate(rs.getTimestamp(index++));
				uniqueItem.setLastRewashDate(rs.getDate(index++));
				uniqueItem.setLastRepairDate(rs.getDate(index++));
				uniqueItem.setNumberOfWashes(rs.getInt(index++));
				uniqueItem.setNumberOfRepairs(rs.getInt(index++));
				uniqueItem.setNumberOfRewashes(rs.getInt(index++));
				uniqueItem.setLastChangeDate(rs.getDate(index++));
				uniqueItem.setRemark(rs.getString(index++));
				uniqueItem.setPrice(rs.getDouble(index++));
				uniqueItem.setSystemUserID(rs.getLong(index++));
				uniqueItem.setTimestamp(rs.getTimestamp(index++));
				loadSecondaryIDInfo(uniqueItem);
			} else {
				// A missing row is reported as an SQLException with vendor code 1403, the same
				// signal createOrStore raises when an update changes no row.
				throw new SQLException("", "", 1403);
			} 
		}
		finally
		{
			// Only the result set is closed here. The statement is passed in by the caller, which
			// owns it and closes it.
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Fills in the references that loadInfo left as bare ids. Status and stay are loaded
	 * unconditionally; last status, last stay and business unit only when they are set. The client
	 * is replaced by a fully loaded one from pdClient, and flags and the last scan date come from
	 * their own delegates. The client id is read from the item, so loadInfo must have run first.
	 */
	@Override
	public void loadDetails(UniqueResidentialItem po) throws ServerArchipelException {
		UniqueResidentialItem uniqueItem = po;
		genericLoadInfo(uniqueItem.getStatus());
		genericLoadInfo(uniqueItem.getStay());
		if (uniqueItem.getLastStatus() != null)
			genericLoadInfo(uniqueItem.getLastStatus());
		if (uniqueItem.getLastStay() != null)
			genericLoadInfo(uniqueItem.getLastStay());
		uniqueItem.setClient(pdClient.getClientByID(uniqueItem.getClient().getID()));
		//Load unique residential flags
		uniqueItem.setAllUniqueResidentialItemFlags(pdUniqueResidentialItemFlag.loadAll(uniqueItem.getID(), true));
		//Load lastChangeTimestamp
		uniqueItem.setLastChangeTimestamp(pdResidentialItemScan.getLastResidentialItemScanDate(uniqueItem.getID()));
		loadSecondaryIDInfo(uniqueItem);
		if(uniqueItem.getBusinessunit() != null){
			genericLoadInfo(uniqueItem.getBusinessunit());
		}
	}
	
	/**
	 * Shared binder for insert and update. On create, a new id from getTableNextID is stored on
	 * the item and bound at position 1, so the 23 field values occupy positions 2 to 24 as in
	 * getSQLInsert. On store, the fields take positions 1 to 23 and the id is bound at 24 for the
	 * where clause of getSQLUpdate. Returns the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		UniqueResidentialItem uniqueItem = (UniqueResidentialItem)po;
		if( createOperation ){
			try {
				// Any failure to get the next id is rethrown as an SQLException carrying the
				// localized msgFail_to_get_nextID text and the original cause.
				id = getTableNextID("UNIQUERESIDENTIALITEM");
			} catch (Exception ex) {
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			uniqueItem.setID(id);
			stmt.setLong(1, uniqueItem.getID());
			index++;
		}
		// Null references are bound as NUMERIC nulls. index advances once after each if/else, so
		// either branch consumes exactly one position.
		if( uniqueItem.getBusinessunit() == null ){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getBusinessunit().getID());
		}
		index++;
		stmt.setString(index++, uniqueItem.getPrimaryid());
		stmt.setInt(index++, uniqueItem.getSequenceNumber());
		if(uniqueItem.getClient() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getClient().getID());
		}
		index++;
		stmt.setDate(index++, uniqueItem.getPrintDate());
		if(uniqueItem.getStatus() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getStatus().getID());
		}
		index++;
		stmt.setTimestamp(index++, uniqueItem.getStatusChangeDate());
		if(uniqueItem.getLastStatus() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getLastStatus().getID());
		}
		index++;
		if(uniqueItem.getStay() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getStay().getID());
		}
		index++;
		stmt.setTimestamp(index++, uniqueItem.getLastStayDate());
		if(uniqueItem.getLastStay() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getLastStay().getID());
		}
		index++;
		stmt.setTimestamp(index++, uniqueItem.getLastInScanDate());
		stmt.setTimestamp(index++, uniqueItem.getLastOutScanDate());
		stmt.setDate(index++, uniqueItem.getLastRewashDate());
		stmt.setDate(index++, uniqueItem.getLastRepairDate());
		stmt.setInt(index++, uniqueItem.getNumberOfWashes());
		stmt.setInt(index++, uniqueItem.getNumberOfRepairs());
		stmt.setInt(index++, uniqueItem.getNumberOfRewashes());
		stmt.setDate(index++, uniqueItem.getLastChangeDate());
		stmt.setString(index++, uniqueItem.getRemark());
		stmt.setDouble(index++, uniqueItem.getPrice());
		// The audit columns take the sysUserID argument and the current time, not values held on
		// the item.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if( ! createOperation ) stmt.setLong(index++, po.getID()); 
    	
    	int rows = stmt.executeUpdate();
    	// Only the update checks the row count. Zero rows means no row with that id exists any
    	// more, and vendor code 1403 is raised, as in loadInfo.
    	if( ! createOperation)
	    	if (rows == 0) {
	    		throw new SQLException("","", 1403);
	    	}
    	
    	return id;
	}
	
	/**
	 * Insert path of createOrStore. The returned id is the same one that createOrStore has already
	 * written onto po.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItem po,long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Update path of createOrStore. The 0 that createOrStore returns for updates is discarded.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Runs after the item row has been inserted. It first writes the link row keyed by the new id.
	 * Then, when the item carries a product, it creates the product row through genericCreate. The
	 * cast requires the created object to be a UniqueResidentialItemProduct.
	 */
	@Override
	protected void actionsAfterCreatePO(UniqueResidentialItem obj) throws ServerArchipelException {
		UniqueResidentialItem uniqueItem = obj;
		createLink(uniqueItem);
    	UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct)obj;
    	if(urip.getProduct() == null)
    		return;
		genericCreate(urip);
	}

	/**
	 * After an update, the link row is re-stamped with the current user and time.
	 */
	@Override
	protected void actionsAfterStorePO(UniqueResidentialItem obj) throws ServerArchipelException {
		UniqueResidentialItem uniqueItem = obj;
		storeLink(uniqueItem);
	}

	/**
	 * Inserts the link row using the item id as both the link id and the item reference, with
	 * RAGGEDRESIDENTIALITEM_ID left null. The scan queries in this class join
	 * uniqueresidentialitem_link_id to the item id, and storeLink and actionsBeforeRemovePO find
	 * the link by the item id, so all of them depend on this equality.
	 */
	public void createLink(UniqueResidentialItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "insert into UNIQUERESIDENTIALITEM_LINK( "
							+ "        UNIQUERESIDENTIALITEM_LINK_ID, "
							+ "        UNIQUERESIDENTIALITEM_ID, "
							+ "        RAGGEDRESIDENTIALITEM_ID, "
							+ "        SYSTEMUSER_ID, "
							+ "        TIMESTAMP ) "
							+ "    values ( ?, ?, null, ?, ? ) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItem.getID());
			stmt.setLong(2, uniqueItem.getID());
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(stmt);
		}
    }

	/**
	 * Rewrites the link row whose id equals the item id, pointing it at the same item and stamping
	 * user and time. It finds the row only because createLink used the item id as the link id.
	 */
	public void storeLink(UniqueResidentialItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE uniqueresidentialitem_link "
							+ "SET uniqueresidentialitem_id = ?, "
							+ "systemuser_id = ?, "
							+ "timestamp = ? "
							+ "WHERE uniqueresidentialitem_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItem.getID());
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, uniqueItem.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Runs before the item row is deleted. It clears the link's item reference instead of deleting
	 * the link row, so the link row and its id remain after the item is removed. The row is
	 * addressed by the item id, which createLink gave it as link id.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update uniqueresidentialitem_link "
								+ "set uniqueresidentialitem_id = null, "
								+ "SYSTEMUSER_ID = ? , "
								+ "TIMESTAMP = ? "
								+ "where UNIQUERESIDENTIALITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id );
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Reassigns an item to another client. Plant-side calls also set the business unit and system
	 * user. Web calls (isFromWeb) change only the client and the timestamp, so the two statements
	 * have different parameter counts: five and three.
	 */
	public void moveToClient(long clientID, long businessUnitID, UniqueResidentialItem uri, boolean isFromWeb) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = null;
			if(!isFromWeb) {
				sqlStatement = "update UNIQUERESIDENTIALITEM "
									+ "set CLIENT_ID = ?, "
									+ "BUSINESSUNIT_ID = ?, "
									+ "SYSTEMUSER_ID = ?, "
									+ "TIMESTAMP = ? "
									+ "where UNIQUERESIDENTIALITEM_ID = ?";
			} else {
				// We shouldn't change the businessunit and systemuserId from the web application
				sqlStatement = "update UNIQUERESIDENTIALITEM  "
									+ "set CLIENT_ID = ? , "
									+ "TIMESTAMP = ? "
									+ "where UNIQUERESIDENTIALITEM_ID = ?";
			}
			stmt =	con.prepareStatement(sqlStatement);
			// idx follows the shifting positions. Non-web calls bind client 1, business unit 2,
			// user 3, time 4, id 5; web calls bind client 1, time 2, id 3.
			int idx = 1;
			stmt.setLong(idx++, clientID);
			if(!isFromWeb) {
				stmt.setLong(idx++, businessUnitID);
				stmt.setLong(idx++, getSysUserID());
			}
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, uri.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns each item of the client that joins to a BUSINESSUNIT row, typed by whether a product
	 * row exists. Items with a product row become UniqueResidentialItemProduct with id-only
	 * product, size and finishing method; the others become a plain UniqueResidentialItem. On
	 * failure the method returns null instead of a list.
	 */
	public List<UniqueResidentialItem> getAllForClient(long clientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueResidentialItem> al = new ArrayList<UniqueResidentialItem>();
		try {
			String sqlStatement = " SELECT URIP.UNIQUERESIDENTIALITEM_ID, URI.UNIQUERESIDENTIALITEM_ID, \n"
								+ "       URI.PRIMARYID, BU.BUSINESSUNIT_ID, BU.CODE, \n"
								+ "       URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID \n"
								+ "FROM UNIQUERESIDENTIALITEM URI LEFT OUTER JOIN UNIQUERESIDENTIALITEMPRODUCT URIP ON URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID \n"
								+ "     , BUSINESSUNIT BU \n"
								+ "WHERE URI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n"
								+ "      AND URI.CLIENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			rs = stmt.executeQuery();
			UniqueResidentialItem uri = null;
			while (rs.next()) {
				int index = 1;
				// Column 1 is the product row's id from the outer join. NULL is turned into -1, so
				// the ternary below picks the plain item type.
				long uripid = rs.getLong(index++);
				if (rs.wasNull())
					uripid = -1;
				long id = rs.getLong(index++);
				uri = (uripid > 0) ? new UniqueResidentialItemProduct(id) : new UniqueResidentialItem(id);
				uri.setPrimaryid(rs.getString(index++));
				uri.setBusinessunit(new BusinessUnit(rs.getLong(index++)));
				uri.getBusinessunit().setCode(rs.getString(index++));
				// Each id column is wrapped in an object first, and the wrapper is dropped again
				// when wasNull shows the column was NULL.
				if (uri instanceof UniqueResidentialItemProduct){
					((UniqueResidentialItemProduct)uri).setProduct(new Product(rs.getLong(index++)));
					if (rs.wasNull())
						((UniqueResidentialItemProduct)uri).setProduct(null);
					((UniqueResidentialItemProduct)uri).setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
					if (rs.wasNull())
						((UniqueResidentialItemProduct)uri).setSizeDefinition(null);
					((UniqueResidentialItemProduct)uri).setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
					if (rs.wasNull())
						((UniqueResidentialItemProduct)uri).setFinishingMethod(null);
				} else {
					index++;index++;index++;
				}
				al.add(uri);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			al = null;
		} finally	{
			DbUtils.close(rs, stmt);
		}
		return al;
	
	}
	
	/**
	 * Base query of getCollection. It selects 35 columns in the order getCollection reads them and
	 * already ends in a where clause, so callers add further conditions with AND. The stay
	 * description sub-select inlines the session language id, so it adds no bind. The DEPARTMENT
	 * condition keeps rows whose customer has a department containing either the item's resident
	 * room or its private person's distribution point. DISTINCT collapses the duplicate rows
	 * produced by the flag and department joins, whose columns are not selected.
	 */
	private String getSQLSelectAll(){
		StringBuffer sqlStatement = new StringBuffer( "select distinct A.UNIQUERESIDENTIALITEM_ID,A.BUSINESSUNIT_ID,A.PRIMARYID,A.SEQUENCENUMBER,A.CLIENT_ID,"
												+ "CR.CLIENT_ID,A.PRINTDATE,A.STATUS_ID,A.STATUSCHANGEDATE,A.LASTSTATUS_ID,A.STAY_ID,A.LASTSTAYDATE,A.LASTSTAY_ID," 
												+ "A.LASTINSCANDATE,A.LASTOUTSCANDATE,A.LASTREWASHDATE,A.LASTREPAIRDATE,A.NUMBEROFWASHES,A.NUMBEROFREPAIRS,"
												+ "A.NUMBEROFREWASHES,A.LASTCHANGEDATE,A.REMARK,A.PRICE,A.SYSTEMUSER_ID,A.TIMESTAMP, STATUS.CODE, C.CUSTOMER_ID ,"
												+ "C.CUSTOMERNUMBER, B.CLIENTNUMBER," 
												+ getCFsDescriptionSubSelect("A.STAY_ID", "STAY", getSession().getCurrentLanguage().getID() + "")
												+ ",E.UNIQUERESIDENTIALITEM_ID, P.CODE, S.CODE, G.CODE")
												.append(", CR.DEPARTMENTROOM_ID");
		sqlStatement.append(" from UNIQUERESIDENTIALITEM A ")	
					.append(" left outer join CLIENTRESIDENT CR on A.CLIENT_ID = CR.CLIENT_ID ")
					.append(" left outer join (UNIQUERESIDENTIALITEMPRODUCT E left outer join PRODUCT P on E.PRODUCT_ID = P.PRODUCT_ID ")
					.append(" left outer join SIZEDEFINITION S on E.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID ")
					.append(" left outer join FINISHINGMETHOD G on E.FINISHINGMETHOD_ID = G.FINISHINGMETHOD_ID) " )
					.append(" on A.UNIQUERESIDENTIALITEM_ID = E.UNIQUERESIDENTIALITEM_ID ")
					.append(" left outer join STATUS on A.STATUS_ID = STATUS.STATUS_ID ")
					.append(" left outer join UNIQUERESIDENTIALITEMFLAG F on A.UNIQUERESIDENTIALITEM_ID = F.UNIQUERESIDENTIALITEM_ID, ")
					.append(" CLIENT B, CUSTOMER C, DEPARTMENT D")
					.append(" where A.CLIENT_ID = B.CLIENT_ID AND B.CUSTOMER_ID = C.CUSTOMER_ID AND C.CUSTOMER_ID = D.CUSTOMER_ID ")
					.append("AND (D.DEPARTMENT_ID in (SELECT DR.DEPARTMENT_ID FROM CLIENTRESIDENT CR , DEPARTMENTROOM DR WHERE CR.CLIENT_ID = A.CLIENT_ID AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) ")
					.append("OR D.DEPARTMENT_ID in (SELECT DP.DEPARTMENT_ID FROM CLIENTPRIVATEPERSON CPP, DISTRIBUTIONPOINT DP WHERE CPP.CLIENT_ID = A.CLIENT_ID AND CPP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)) ");
		return sqlStatement.toString();
	}

	/**
	 * Lists columns in the order loadInfo reads them. Reading starts at column 2, after the id.
	 */
	private static String getSQLSelectOneRecord(){			
		return "select UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, " 
					+ " SEQUENCENUMBER, CLIENT_ID, PRINTDATE, STATUS_ID, STATUSCHANGEDATE, "
					+ " LASTSTATUS_ID, STAY_ID, LASTSTAYDATE, LASTSTAY_ID, LASTINSCANDATE, "
					+ " LASTOUTSCANDATE, LASTREWASHDATE, LASTREPAIRDATE, NUMBEROFWASHES, " 
					+ " NUMBEROFREPAIRS, NUMBEROFREWASHES, LASTCHANGEDATE, REMARK, PRICE, " 
					+ " SYSTEMUSER_ID, TIMESTAMP"
					+ " from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
	}
	
	/**
	 * Has 24 placeholders, in the column order createOrStore binds on create.
	 */
	private static String getSQLInsert(){
		return "insert into UNIQUERESIDENTIALITEM ( UNIQUERESIDENTIALITEM_ID, " 
                    	+ " BUSINESSUNIT_ID, PRIMARYID, SEQUENCENUMBER, CLIENT_ID, PRINTDATE, " 
                    	+ " STATUS_ID, STATUSCHANGEDATE, LASTSTATUS_ID, STAY_ID, LASTSTAYDATE, " 
                    	+ " LASTSTAY_ID, LASTINSCANDATE, LASTOUTSCANDATE, LASTREWASHDATE, LASTREPAIRDATE, " 
                    	+ " NUMBEROFWASHES, NUMBEROFREPAIRS, NUMBEROFREWASHES, LASTCHANGEDATE, " 
                    	+ " REMARK, PRICE, SYSTEMUSER_ID, TIMESTAMP ) " 
                    	+ "values ( " + getParams( 24 ) + " )";
	}

	/**
	 * Has 23 assignments followed by the id in the where clause, matching createOrStore's store
	 * order.
	 */
	private static String getSQLUpdate() {
		return "update UNIQUERESIDENTIALITEM set " +
		"BUSINESSUNIT_ID = ?, PRIMARYID = ?, SEQUENCENUMBER = ?," +
		" CLIENT_ID = ?, PRINTDATE = ?, STATUS_ID = ?," +
		" STATUSCHANGEDATE = ?, LASTSTATUS_ID = ?, STAY_ID = ?," +
		" LASTSTAYDATE = ?, LASTSTAY_ID = ?, LASTINSCANDATE = ?," +
		" LASTOUTSCANDATE = ?, LASTREWASHDATE = ?, LASTREPAIRDATE = ?," +
		" NUMBEROFWASHES = ?, NUMBEROFREPAIRS = ?, " +
		" NUMBEROFREWASHES = ?, LASTCHANGEDATE = ?, REMARK = ?, PRICE = ?, " +
		" SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		" where UNIQUERESIDENTIALITEM_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? ";
	}

	/**
	 * Locks the item row with FOR UPDATE while returning its audit columns. It is assigned to
	 * LOCK_AND_GET_UPD_INFO in the constructor.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? for update ";
	}

	/**
	 * Searches both primary and secondary ids, limited to the session's business unit.
	 */
	public long getUniqueResidentialItemID(String barcodeStr)
	throws ServerArchipelException {
		return getUniqueResidentialItemID(barcodeStr, true);
		}

	/**
	 * Searches both primary and secondary ids, with the business-unit check as requested.
	 */
	public long getUniqueResidentialItemID(
		String barcodeStr, boolean checkBusinessUnit) 
		throws ServerArchipelException {
		return getUniqueResidentialItemID(
			barcodeStr, checkBusinessUnit, true, true);
		}


	/**
	 * Resolves a scanned code to an item id. It first tries PRIMARYID; if that finds nothing and
	 * checkForSecondaryID is set, it tries SECONDARYIDRESIDENTIALITEM. It returns the first
	 * matching id, or -1 when nothing matches, when only the primary check was wanted, or after an
	 * error.
	 */
	public long getUniqueResidentialItemID(
		String barcodeStr, 
		boolean checkBusinessUnit,
		boolean checkForPrimaryID,
		boolean checkForSecondaryID)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		boolean hasINTERNALCALC =
			systemSettingsAndModulesMgr
				.hasModule(ABSModules.INTERNALCALC);

		try {
			if (checkForPrimaryID) {
				// With the INTERNALCALC module and a business-unit check, ownership is tested
				// through an EXISTS over the customer's activities, their product groups and
				// products. Either the process business unit or the internal processing business
				// unit of the activity must be the session's unit. In every other case the item's
				// own BUSINESSUNIT_ID is compared directly, or not at all.
				if (hasINTERNALCALC && checkBusinessUnit) {
					sqlStatement =
						"SELECT URI.UNIQUERESIDENTIALITEM_ID" +
						"   FROM UNIQUERESIDENTIALITEM URI, CLIENT C" +
						"  WHERE URI.PRIMARYID = ?" +
						"    AND URI.CLIENT_ID = C.CLIENT_ID" +
						"    AND EXISTS (SELECT CA.PROCESSBUSINESSUNIT_ID" +
						"           FROM CUSTOMERACTIVITIES           CA," +
						"                PRODUCTGROUP                 PG," +
						"                PRODUCT                      P," +
						"                UNIQUERESIDENTIALITEMPRODUCT URIP" +
						"          WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID" +
						"            AND CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
						"            AND PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" +
						"            AND P.PRODUCT_ID = URIP.PRODUCT_ID" +
						"            AND (CA.PROCESSBUSINESSUNIT_ID = ? OR" +
						"                CA.INTERNALPROCESSINGBU_ID = ?)) ";

				} else {
					sqlStatement =
						"SELECT URI.UNIQUERESIDENTIALITEM_ID" +
						" FROM UNIQUERESIDENTIALITEM URI" +
						" WHERE URI.PRIMARYID = ? ";
					if (checkBusinessUnit) {
						sqlStatement += " AND URI.BUSINESSUNIT_ID = ? ";
					}
				}
				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, barcodeStr);
				// The number of binds follows the query variant. There is 1 bind without a
				// business-unit check, 2 for the plain check, and 3 for the INTERNALCALC form,
				// whose OR compares the same session business unit twice.
				if (checkBusinessUnit) {
					stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
					if (hasINTERNALCALC) {
						stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
					}
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					return rs.getLong(1);
					}
				// The primary-id statement is closed before the secondary query reuses the same
				// variables. The finally block then closes whichever pair is current.
				DbUtils.close(rs, stmt);
			}

			// -1 also means 'not found' when the caller turned off the secondary lookup.
			if (!checkForSecondaryID) {
				return -1;
				}
			if (hasINTERNALCALC && checkBusinessUnit) {
				sqlStatement = 
					"SELECT SRI.UNIQUERESIDENTIALITEM_ID" +
					"   FROM SECONDARYIDRESIDENTIALITEM SRI," +
					" UNIQUERESIDENTIALITEM URI," +
					" CLIENT C" +
					"  WHERE SRI.SECONDARYID = ?" +
					"    AND SRI.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID" +
					"    AND URI.CLIENT_ID = C.CLIENT_ID" +
					"    AND EXISTS (SELECT CA.PROCESSBUSINESSUNIT_ID" +
					"           FROM CUSTOMERACTIVITIES           CA," +
					"                PRODUCTGROUP                 PG," +
					"                PRODUCT                      P," +
					"                UNIQUERESIDENTIALITEMPRODUCT URIP" +
					"          WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID" +
					"            AND CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
					"            AND PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" +
					"            AND P.PRODUCT_ID = URIP.PRODUCT_ID" +
					"            AND (CA.PROCESSBUSINESSUNIT_ID = ? OR" +
					"                CA.INTERNALPROCESSINGBU_ID = ?))";
			} else {
				sqlStatement =
					"SELECT SRI.UNIQUERESIDENTIALITEM_ID" +
					" FROM SECONDARYIDRESIDENTIALITEM SRI" +
					" WHERE SRI.SECONDARYID = ? ";
				if (checkBusinessUnit) {
					sqlStatement += " AND SRI.BUSINESSUNIT_ID = ? ";
					}
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcodeStr);
			if (checkBusinessUnit) {
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
				if (hasINTERNALCALC) {
					stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
					}
				}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
				}
			else {
				return -1;
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after ExceptionHandlerServer has handled an error without rethrowing it.
		return -1;
	}

	/**
	 * Checks an import barcode against a customer. It returns "ERROR" when the code is neither a
	 * primary nor a secondary id of any item of the customer's clients, or on failure. Otherwise
	 * it returns the product code assigned to an item whose primary id equals the code, or the
	 * empty string when no product row matches that primary id.
	 */
	public String checksForImportProdAssign(
		String barcodeStr, long custID)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		String sqlStatement = "";
		String msgResult = "";

		try {
			//checks if the barcode exists on db for this customer
			sqlStatement = " SELECT UNIQUERESIDENTIALITEM_ID " +
				"FROM UNIQUERESIDENTIALITEM U, " + 
				" CLIENT CL " +
				"  WHERE U.PRIMARYID = ? AND " +
				"  U.CLIENT_ID  = CL.CLIENT_ID " +
				" AND  CL.CUSTOMER_ID  = ? " +
 				"  UNION " +
 				"   SELECT S.UNIQUERESIDENTIALITEM_ID FROM" + 
				" SECONDARYIDRESIDENTIALITEM S, " +
				"  UNIQUERESIDENTIALITEM UR, " +
				" CLIENT CL " +
				"  WHERE S.SECONDARYID = ? AND " + 
				"  S.UNIQUERESIDENTIALITEM_ID = UR.UNIQUERESIDENTIALITEM_ID AND " +
				"  UR.CLIENT_ID = CL.CLIENT_ID " +
				"  AND CL.CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcodeStr);
			stmt.setLong(2, custID);
			stmt.setString(3, barcodeStr);
			stmt.setLong(4, custID);
			rs = stmt.executeQuery();

			// The product lookup matches on PRIMARYID alone, without the customer restriction, and
			// uses the product code of the first row returned.
			if (rs.next()) {
				sqlStatement =  " SELECT UI.UNIQUERESIDENTIALITEM_ID, P.CODE FROM UNIQUERESIDENTIALITEM UI, " +
					" UNIQUERESIDENTIALITEMPRODUCT UIP " +
					" , PRODUCT P " +
					" WHERE UI.UNIQUERESIDENTIALITEM_ID = UIP.UNIQUERESIDENTIALITEM_ID AND " +
					" UI.PRIMARYID = ? AND P.PRODUCT_ID = UIP.PRODUCT_ID ";

				stmt2 = con.prepareStatement(sqlStatement);
				stmt2.setString(1, barcodeStr);
				rs2 = stmt2.executeQuery();
				if (rs2.next()) {
					msgResult =  rs2.getString(2);
					return msgResult;
					}	
				return msgResult;
				}
			return "ERROR";
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return "ERROR";
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (rs2 != null) rs2.close();
				if (stmt2 != null) stmt2.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Lists the distinct products assigned to any item of the client, ordered by code, each with
	 * its description in the session language. The description sub-select takes the language id as
	 * the first bind, ahead of the client id. On failure the method returns null.
	 */
	public ArrayList getAllProductsPerClientForResidentialItems(
		long clientID)

		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		ArrayList all = new ArrayList();

		try {
			sqlStatement =
				"  select p.product_id, " +
				"         p.code, " +
				getCFsDescriptionSubSelect("p.product_id", "product") + 
				"    from product p " +
				"   where p.product_id in " +
				"         (select distinct urip.product_id " +
				"            from uniqueresidentialitem        uri, " +
				"                 uniqueresidentialitemproduct urip " +
				"           where uri.client_id = ? " +
				"             and urip.uniqueresidentialitem_id = " +
				"                 uri.uniqueresidentialitem_id) " +
				"   order by p.code ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, clientID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				p.addDescription(
					new DescriptionObject(
						'X',
						getSession().getCurrentLanguage(),
						rs.getString(3)));
				all.add(p);
			}
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Maps SelectionCriteria property names to SQL expressions for the where clause; an unknown
	 * name throws IllegalArgumentException. The expressions use fixed aliases (A, B, C, D, F, P,
	 * S, STATUS, plpc, DPR), so a property works only in a query that defines the alias it needs.
	 * For example, departmentRoomNo needs DPR and customcode needs plpc; getUniqueGarmentsForWeb
	 * defines both, getSQLSelectAll neither. Names under C, such as C.NAME, refer to whatever
	 * table C is in the calling query.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("client")) {
			return "A.CLIENT_ID";
		} else if (property.equals("businessunit")) {
			return "A.BUSINESSUNIT_ID";
		} else if (property.equals("primaryid")) {
			return "A.PRIMARYID";
		} else if (property.equals("status")) {
			return "A.STATUS_ID";
		} else if (property.equals("ID")) {
			return "a.uniqueresidentialitem_id";
		} else if (property.equals("customernumber")) {
			return "C.CUSTOMERNUMBER";
		} else if (property.equals("customer")) {
			return "C.CUSTOMER_ID";
		} else if ("departmentnumber".equals(property)) {
			return "D.DEPARTMENTNUMBER";
		} else if (property.equals("clientNumber")) {
			return "B.CLIENTNUMBER";
		} else if ("product_code".equals(property) || property.equals("code")) {
			return "P.CODE";
		} else if (property.equals("customcode")) {
			return "coalesce (plpc.customcode, P.CODE)";
		} else if ("size_code".equals(property)) {
			return "S.CODE";
		} else if (property.equals("flag_id")) {
			return "F.FLAG_ID";
		} else if (property.equals("startDate")) {
			return "F.STARTDATE";
		} else if (property.equals("lastInScanDate")) {
			// trunc drops the time of day, so a date condition matches every scan made on that
			// day.
			return "trunc(A.lastinscandate)";
		} else if (property.equals("lastOutScanDate")) {
			return "trunc(A.lastoutscandate)";
		} else if (property.equals("name")) {
			return "C.NAME";
		} else if (property.equals("clientResidentNumber")) {
			return "C.CLIENTNUMBER";
		} else if (property.equals("adminNumber")) {
			return "C.ADMINNUMBER";
		} else if (property.equals("searchName")) {
			return "C.SEARCHNAME";
		} else if (property.equals("departmentRoomNo")) {
			return "DPR.ROOMNUMBER";
		} else if (property.equals("description")) {
			// The description is matched against a product description sub-select that inlines the
			// session language id, so it adds no bind.
			return getCFsDescriptionSubSelect(
				"P.PRODUCT_ID",
				"PRODUCT",
				String.valueOf(getSession().getCurrentLanguage().getID()));
		} else if ("status_code".equals(property)) {
			return "STATUS.CODE";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Collects the finishing methods allowed for a product and size in the client's customer
	 * product list. If the client lists its own finishing methods in CLIENTFINISHINGMETHOD, only
	 * methods present in both lists are kept. Each result is then fully loaded with genericLoad.
	 * On failure the method returns null.
	 */
	public ArrayList getAllFinishingMethods(
		long product_ID, long sizeDefinition_ID, long client_ID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		ArrayList allFromPLPC = new ArrayList();
		ArrayList allFromCFM = new ArrayList();

		try {
			// A customer list entry counts only when it is active today (dateactive on or before
			// today, dateinactive after today) and is marked codeuniquely = 'Y'.
			Date today = Date.valueOf(LocalDate.now());
			sqlStatement = 
				"SELECT DISTINCT plpc.finishingmethod_id" +
				" FROM productlistpercustomer plpc, client cl" +
				" WHERE cl.client_id = ?" +
				" AND plpc.customer_id = cl.customer_id" +
				" AND plpc.product_id = ?" +
				" AND plpc.sizedefinition_id = ?" +
				" AND plpc.dateactive <= ? " +
				" AND plpc.dateinactive > ? " +
				" AND plpc.codeuniquely = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client_ID);
			stmt.setLong(2, product_ID);
			stmt.setLong(3, sizeDefinition_ID);
			stmt.setDate(4, today);
			stmt.setDate(5, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromPLPC.add(fm);
			}
			// When there is no entry for the exact size, the method falls back to entries whose
			// size definition has the code '*'.
			if (allFromPLPC.isEmpty()) {
				sqlStatement = 
					"SELECT DISTINCT plpc.finishingmethod_id" +
					" FROM productlistpercustomer plpc, sizedefinition sd, client cl" +
					" WHERE cl.client_id = ?" +
					" AND plpc.customer_id = cl.customer_id" +
					" AND plpc.product_id = ?" +
					" AND plpc.sizedefinition_id = sd.sizedefinition_id" +
					" AND sd.code = '*'" +
					" AND plpc.dateactive <= ? " +
					" AND plpc.dateinactive > ? " +
					" AND plpc.codeuniquely = 'Y'";
				stmt.close();
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, client_ID);
				stmt.setLong(2, product_ID);
				stmt.setDate(3, today);
				stmt.setDate(4, today);
				rs = stmt.executeQuery();
			}
			// If the fallback did not run, rs is already exhausted and this loop adds nothing.
			// Otherwise it collects the fallback rows.
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromPLPC.add(fm);
			}

			sqlStatement = 
				"SELECT DISTINCT cfm.finishingmethod_id" +
				" FROM clientfinishingmethod cfm" +
				" WHERE cfm.client_id = ?";
			stmt.close();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client_ID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromCFM.add(fm);
			}
			ArrayList resultList = null;
			// An empty client list means no restriction. Otherwise the result keeps the
			// customer-list methods that List.contains finds in the client list, which depends on
			// FinishingMethod.equals. For example, [4,7,9] against [7,9,12] yields [7,9] if
			// equality compares ids.
			if (allFromCFM.isEmpty()) {
				resultList = allFromPLPC;
			} else {
				resultList = new ArrayList();
				for (Iterator i = allFromPLPC.iterator(); i.hasNext();) {
					Object o = i.next();
					if (allFromCFM.contains(o)) {
						resultList.add(o);
					}
				}
			}
			for (Iterator i = resultList.iterator(); i.hasNext();) {
				FinishingMethod fm = (FinishingMethod)i.next();
				genericLoad(fm);
			}
			return resultList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Copies the first SECONDARYID found for the item onto it. When there is no row, the item's
	 * secondary id is left as it was.
	 */
	public void loadSecondaryIDInfo(UniqueResidentialItem uniqueItem)
		throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();
			stmt = 
				con.prepareStatement("SELECT SECONDARYID" +
					" FROM SECONDARYIDRESIDENTIALITEM" +
					" WHERE UNIQUERESIDENTIALITEM_ID = ?");
			stmt.setLong(1, uniqueItem.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				String secondaryID = rs.getString(1);
				uniqueItem.setSecondaryid(secondaryID);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Replaces the primary id on the item row, or the secondary id in SECONDARYIDRESIDENTIALITEM,
	 * and stamps user and time. Both statements use the same four positions. An UPDATE creates no
	 * secondary row when none exists; addSecondaryID inserts one.
	 */
	public void changeUniqueItemIDCode(
			long id, String newIDCode, boolean isPrimary)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "";
			if (isPrimary) {
				sqlStatement =
					"UPDATE UNIQUERESIDENTIALITEM SET PRIMARYID = ?, " 
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			} else {
				sqlStatement =
					"UPDATE SECONDARYIDRESIDENTIALITEM SET SECONDARYID = ?, " 
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, newIDCode);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, id);
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Inserts a secondary id for the item under the session's current business unit, stamped with
	 * the current user and time.
	 */
	public void addSecondaryID(long id, String newIDCode)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = 
				" insert into SECONDARYIDRESIDENTIALITEM " + 
				"(UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, SECONDARYID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) " +
				"values ( ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(3, newIDCode);
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the item's primary id, or the first secondary id found, or null when nothing is
	 * found or the query fails.
	 */
	public String getPrimaryOrSecondaryID(long id, boolean primary)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "";
			if (primary) {
				sqlStatement =
					"SELECT PRIMARYID FROM UNIQUERESIDENTIALITEM " +
						"WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			} else {
				sqlStatement =
					"SELECT SECONDARYID FROM SECONDARYIDRESIDENTIALITEM " +
						"WHERE UNIQUERESIDENTIALITEM_ID = ? ";					
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Delegates to the overload that takes a connection. On failure the error is handled and an
	 * empty string is returned.
	 */
	public String getStringSequenceNextVal(String seqName) throws Exception {
		Connection conn = null;
		try {
			conn = Transaction.getConnection();
			return getStringSequenceNextVal(conn, seqName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return "";
	}

	/**
	 * The numeric sequence value is turned into a String by concatenation.
	 */
	public String getStringSequenceNextVal(Connection conn, String seqName) throws SQLException {
		return ""+super.getSequenceNextVal(conn, seqName);
	}

	/**
	 * -1 as scan id means the item's most recent scan record is used.
	 */
	public ClientDeliveryNoteLineScan getProductionInformation(long uid) throws ServerArchipelException {
		return getProductionInformation(uid, -1);
	}

	/**
	 * Loads one CLIENTDELNOTELINESCAN record: the one with the highest scan id for item uid when
	 * uid is positive, otherwise the one with the given scan id. Returns null when neither id is
	 * positive, when nothing matches, or on failure. The in-scan and out-scan delivery note lines
	 * each get their delivery note's number, batch and closing date from a second query.
	 */
	public ClientDeliveryNoteLineScan getProductionInformation(long uid, long clientDeliveryNoteLineScan_ID) throws ServerArchipelException {
		if (clientDeliveryNoteLineScan_ID <= 0 && uid <= 0)
			return null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement =
			 	"select s.clientdelnotelinescan_id,\n" +
                "       s.uniqueresidentialitem_link_id,\n" +
                "       s.inscanclientdelnoteline_id,\n" +
                "       s.outscanclientdelnoteline_id,\n" +
                "       s.inscantimestamp,\n" +
                "       s.outscantimestamp,\n" +
                "       s.delayed,\n" +
                "       icl.clientdeliverinote_id,\n" +
                "       ocl.clientdeliverinote_id,\n" +
                "       u.primaryid\n" +
                "  from uniqueresidentialitem u, clientdelnotelinescan s\n" +
                "  left outer join (clientdeliverynoteline icl \n" +
                "                        join (clientdeliverynote cdni join batch bi on cdni.batch_id = bi.batch_id) \n" +
                "                        on icl.clientdeliverinote_id = cdni.clientdeliverynote_id) \n" +
                "                   on icl.clientdeliverynoteline_id = s.inscanclientdelnoteline_id \n" +
                "  left outer join (clientdeliverynoteline ocl \n" +
                "                        join (clientdeliverynote cdno join batch bo on cdno.batch_id = bo.batch_id) \n" +
                "                        on ocl.clientdeliverinote_id = cdno.clientdeliverynote_id) \n" +
                "                   on ocl.clientdeliverynoteline_id = s.outscanclientdelnoteline_id \n" +
                " where s.uniqueresidentialitem_link_id = u.uniqueresidentialitem_id\n" +
                "   and s.clientdelnotelinescan_id = ";
			// The text ends in 'clientdelnotelinescan_id =' and is completed either with a max()
			// sub-select over the item's scans or with a plain placeholder. Either form adds
			// exactly one bind, and uid takes precedence when both ids are positive.
			if (uid>0)
				sqlStatement += "(select max(c.clientdelnotelinescan_id) from clientdelnotelinescan c where c.uniqueresidentialitem_link_id = "+"?)";
			else
				sqlStatement += " ? ";
			stmt = con.prepareStatement(sqlStatement);
			if (uid>0)
				stmt.setLong(1, uid);
			else
				stmt.setLong(1, clientDeliveryNoteLineScan_ID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column map: 1 scan id, 2 item id, 3 and 4 in-scan and out-scan line ids, 5 and 6
				// their timestamps, 7 delayed flag, 8 and 9 in-scan and out-scan delivery note
				// ids, 10 primary id.
				long id = rs.getLong(1);
				ClientDeliveryNoteLineScan ls = new ClientDeliveryNoteLineScan(id);
				UniqueResidentialItem ui = new UniqueResidentialItem(rs.getLong(2));
				ui.setPrimaryid(rs.getString(10));
				ls.setUniqueResidentialItem(ui);
				id = rs.getLong(3);
				if (rs.wasNull())
					ls.setInscanClientDeliveryNoteLine(null);
				else {
					ls.setInscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(id));
					ls.getInscanClientDeliveryNoteLine().setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(8)));
				}
				id = rs.getLong(4);
				if (rs.wasNull())
					ls.setOutscanClientDeliveryNoteLine(null);
				else {
					ls.setOutscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(id));
					ls.getOutscanClientDeliveryNoteLine().setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(9)));
				}
				Timestamp inTimestamp = rs.getTimestamp(5);
				if (rs.wasNull())
					ls.setInscanTimestamp(null);
				else
					ls.setInscanTimestamp(inTimestamp);
				Timestamp outTimestamp = rs.getTimestamp(6);
				if (rs.wasNull())
					ls.setOutscanTimestamp(null);
				else
					ls.setOutscanTimestamp(outTimestamp);
				// Only the value 'Y' counts as delayed; NULL or any other value gives false.
				ls.setDelayed("Y".equals(rs.getString(7)));
				sqlStatement = 
					"select d.clientdeliverynotenumber, b.batch_id, b.year, b.week, b.batchnumber, d.closingdate, b.batchcode "+
					"from clientdeliverynote d, batch b "+
					"where d.clientdeliverynote_id = ? "+
					"      and d.batch_id = b.batch_id ";
				// The first statement and result set are closed before the note query reuses the
				// variables. If the note is not found, the line reference is dropped, so callers
				// see no in-scan line; the out-scan block below does the same.
				if (ls.getInscanClientDeliveryNoteLine() != null) {
					DbUtils.close(stmt);
					DbUtils.close(rs);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getID());
					rs = stmt.executeQuery();
					if (rs.next()) {
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(1));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(2)));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(3));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(4));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(5));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(6));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchCode(rs.getString(7));
					} else {
						ls.setInscanClientDeliveryNoteLine(null);
					}
				}
				if (ls.getOutscanClientDeliveryNoteLine() != null) {
					DbUtils.close(stmt);
					DbUtils.close(rs);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID());
					rs = stmt.executeQuery();
					if (rs.next()) {
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(1));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(2)));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(3));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(4));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(5));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(6));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchCode(rs.getString(7));
					} else {
						ls.setOutscanClientDeliveryNoteLine(null);
					}
				}
				return ls;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public ClientDeliveryNote getLastInScanDeliveryNote(long uid) throws ServerArchipelException {
		return getLastScanDelNote(uid, true);
	}

	public ClientDeliveryNote getLastOutScanDeliveryNote(long uid) throws ServerArchipelException {
		return getLastScanDelNote(uid, false);
	}

	/**
	 * Returns the delivery note, with batch year, week and number, of the item's newest scan
	 * record that has an in-scan line (or an out-scan line when in is false). Returns null when
	 * there is none or on failure. The column name is formed from the literal 'in' or 'out'
	 * followed by 'scanclientdelnoteline_id', and the descending order makes the first row the
	 * newest by scan id.
	 */
	private ClientDeliveryNote getLastScanDelNote(long uid, boolean in) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = 
				"select cdl.clientdeliverinote_id, cdn.deliverydate, cdn.clientdeliverynotenumber, "+
				"cdn.closingdate, cdn.batch_id, b.year, b.week, b.batchnumber "+
				"from clientdelnotelinescan cdns, clientdeliverynoteline cdl, clientdeliverynote cdn, batch b "+
				"where cdns.uniqueresidentialitem_link_id = ? "+
				"and cdns."+(in ? "in" : "out")+"scanclientdelnoteline_id = cdl.clientdeliverynoteline_id "+
				"and cdl.clientdeliverinote_id = cdn.clientdeliverynote_id "+
				"and cdn.batch_id = b.batch_id "+
				"order by cdns.clientdelnotelinescan_id desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
				cdn.setDeliveryDate(rs.getDate(index++));
				cdn.setNoteNumber(rs.getLong(index++));
				cdn.setClosingDate(rs.getTimestamp(index++));
				cdn.setBatch(new Batch(rs.getLong(index++)));
				cdn.getBatch().setYear(rs.getInt(index++));
				cdn.getBatch().setWeek(rs.getInt(index++));
				cdn.getBatch().setBatchNumber(rs.getLong(index++));
				return cdn;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the description of the item's business unit, or an empty string when the item or
	 * unit is not found, or on failure.
	 */
	public String getBusinessUnit(long uriID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement("select b.description from uniqueresidentialitem a , businessunit b where a.uniqueresidentialitem_id = ? and a.businessunit_id = b.businessunit_id");
			stmt.setLong(1, uriID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
			return "";
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * A presort number of -1 means no presort filter is applied.
	 */
	public int countItemsScannedInForBatch(long batchID) throws ServerArchipelException {
		return countItemsScannedInForBatch(batchID, -1);
	}
	
   	/**
   	 * Counts the items of the batch that were in-scanned on one of its delivery notes, are
   	 * currently in the stay cached for type 5 and number 10, and belong to a customer whose
   	 * OUTREGISTRATION is 0. A positive presort number narrows the count to that presort group.
   	 * With USEFMPERBATCH above 0, only items whose finishing method belongs to the workstation
   	 * plant department are counted. On failure the method returns 0.
   	 */
   	public int countItemsScannedInForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> plantDepartmentFinishingMethods = new ArrayList<Long>();
		try {
			con = Transaction.getConnection();
			
			int ssUseFMPerBatch = systemSettingsAndModulesMgr.getIntSettingValue("USEFMPERBATCH");
	
	 		// The workstation's plant department is consulted only when the setting is on.
	 		// Otherwise the list stays empty.
	 		if(ssUseFMPerBatch >0)
				plantDepartmentFinishingMethods = pdPlantDepartmentFinMethod.getAllFinishingMethodIDsForPlantDepartment(
						this.getSession().getWorkstation().getPlantDepartment().getID());
  
			stmt = con.prepareStatement(
					"select count(UIR.UNIQUERESIDENTIALITEM_ID) " +
					"  from UNIQUERESIDENTIALITEM        UIR,\r\n" +
					"       CLIENTDELNOTELINESCAN        CDNLS,\r\n" +
					"       CLIENTDELIVERYNOTELINE       CDNL,\r\n" +
					"       CLIENTDELIVERYNOTE           CDN,\r\n"+
					"       CUSTOMERRESIDENTIALSETTINGS  CRS " + 
					((ssUseFMPerBatch > 0)? ", UNIQUERESIDENTIALITEMPRODUCT URIP " : "") +
					" where UIR.STAY_ID = ? "+ 
                    "   and UIR.UNIQUERESIDENTIALITEM_ID = CDNLS.UNIQUERESIDENTIALITEM_LINK_ID\r\n"+
					"   and CDNLS.INSCANCLIENTDELNOTELINE_ID = CDNL.CLIENTDELIVERYNOTELINE_ID\r\n"+
					"   and CDNL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID\r\n"+
					"   and CDN.BATCH_ID = ?"+
					((presortNumber >0)? "  and CDN.PRESORTNUMBER = ?" : "")+
					((ssUseFMPerBatch > 0)? 
						"  and URIP.UNIQUERESIDENTIALITEM_ID = UIR.UNIQUERESIDENTIALITEM_ID\r\n" +
						getSqlStatementForPlantDepartmentFinishingMethod(plantDepartmentFinishingMethods):
					"") + 					
					"  and CDN.CUSTOMER_LINK_ID = CRS.CUSTOMER_ID\r\n"+
					"  and CRS.OUTREGISTRATION = ?"); 

			// Binds follow the text order: stay, batch, presort number when positive, then the
			// OUTREGISTRATION value 0. Nothing is bound for the finishing-method condition.
			int idx = 1;
			stmt.setLong(idx++, this.appServerCache.getStayID(5, 10, this.getSession().getLocale()));
			stmt.setLong(idx++, batchID);
			
			if(presortNumber > 0)
				stmt.setInt(idx++, presortNumber);			
			
			stmt.setInt(idx++, 0);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
   	
/**
 * An empty list yields a blank string, so no finishing-method restriction is added. Otherwise the
 * ids go through prepareConditionsForSqlInSplitted on URIP.FINISHINGMETHOD_ID.
 */
private String getSqlStatementForPlantDepartmentFinishingMethod(List<Long> plantDepartmentFinishingMethods) {
		
		return plantDepartmentFinishingMethods.isEmpty()?
				" ":
				"  and " + prepareConditionsForSqlInSplitted("URIP.FINISHINGMETHOD_ID", plantDepartmentFinishingMethods, plantDepartmentFinishingMethods.size());		
	}	

	/**
	 * Adds out-scan address and department data to an item whose client and customer are already
	 * loaded: the customer's visit address, and the room number, department number and department
	 * description on the item. The query depends on the customer's residential setting
	 * getCustomerClients(). A value of 0 with a ClientResident goes through the client link's
	 * department room. A value of 1 with a ClientPrivatePerson goes through delivery and
	 * distribution points and reports a blank room number.
	 */
	public void loadInfoForOUTSCAN(UniqueResidentialItem uri) throws Exception {
		
		Customer customer = uri.getClient().getCustomer();;
		Client client = uri.getClient();
		String strSQL = "";
		if ((customer.getCustomerResidentialSettings().getCustomerClients() == 0) 
			&&	(client instanceof ClientResident) ) {
			
		strSQL =
					"SELECT uri.uniqueresidentialitem_id, cl.client_Id, \n"+
					"       a.street, a.zipcode, a.city,\n"+ 
					"       droom.roomnumber,\n"+
					"       dep.departmentnumber, dep.description,\n"+
					"       uriprod.product_id, pg.productgroup_id, pg.code, pgdesc.description\n"+
					"FROM uniqueresidentialitem uri\n"+
					"LEFT JOIN CLIENT cl ON uri.client_id = cl.client_id\n" +
					"LEFT JOIN client_link clink ON cl.client_id = clink.client_link_id\n"+
					"LEFT JOIN customer_link custlink ON clink.customer_link_id = custlink.customer_link_id\n"+
					"LEFT JOIN customer cust ON custlink.customer_id = cust.customer_id\n"+
					"LEFT JOIN address a ON cust.visitaddress_id = a.address_id\n"+
					"LEFT JOIN departmentroom droom ON clink.departmentroom_id = droom.departmentroom_id\n"+
					"LEFT JOIN department dep ON droom.department_id = dep.department_id\n"+
					"LEFT JOIN uniqueresidentialitemproduct uriprod ON uri.uniqueresidentialitem_id = uriprod.uniqueresidentialitem_id\n"+
					"LEFT JOIN product p ON uriprod.product_id = p.product_id\n"+
					"LEFT JOIN productgroup pg ON p.productgroup_id = pg.productgroup_id\n"+
					"LEFT JOIN productgroup_desc pgdesc ON pg.productgroup_id = pgdesc.productgroup_id AND pgdesc.language_id = ?\n"+
					"WHERE uri.uniqueresidentialitem_id = ?";
		}
		if ((customer.getCustomerResidentialSettings().getCustomerClients() == 1) 
				&&	(client instanceof ClientPrivatePerson) ) {
			
			strSQL =			
				"SELECT uri.uniqueresidentialitem_id,\n"+
				"       cl.client_Id,\n"+
				"       a.street,\n"+
				"       a.zipcode,\n"+
				"       a.city,\n"+
				"       ' ' as roomnumber,\n"+
				"       dep.departmentnumber,\n"+
				"       dep.description,\n"+
				"       uriprod.product_id,\n"+
				"       pg.productgroup_id,\n"+
				"       pg.code,\n"+
				"       pgdesc.description\n"+
				"  FROM uniqueresidentialitem uri\n"+
				"  LEFT JOIN CLIENT cl ON uri.client_id = cl.client_id\n"+
				"  LEFT JOIN clientprivateperson cpp ON cl.client_id = cpp.client_id\n"+
				"  LEFT JOIN deliverypoint delp on delp.deliverypoint_id=cpp.deliverypoint_id\n"+
				"  LEFT JOIN  distributionpoint dip on dip.distributionpoint_id=cpp.distributionpoint_id\n"+
				"  LEFT JOIN customer cus ON cus.customer_id=delp.customer_id\n"+
				"  LEFT JOIN  department dep on dep.customer_id=cus.customer_id and dip.department_id=dep.department_id\n"+
				"  LEFT JOIN address a ON cus.visitaddress_id = a.address_id\n"+
				"  LEFT JOIN uniqueresidentialitemproduct uriprod ON uri.uniqueresidentialitem_id = uriprod.uniqueresidentialitem_id\n"+
				"  LEFT JOIN product p ON uriprod.product_id = p.product_id\n"+
				"  LEFT JOIN productgroup pg ON p.productgroup_id = pg.productgroup_id\n"+
				"  LEFT JOIN productgroup_desc pgdesc ON pg.productgroup_id = pgdesc.productgroup_id AND pgdesc.language_id = ?\n"+
				"  WHERE uri.uniqueresidentialitem_id = ?";
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(strSQL);
			// Both query variants take the session language for the product group description
			// first, then the item id.
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(2, uri.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// columns 3 to 5 hold street, zipcode and city of the visit address
				byte index = 3;
				if (uri.getClient().getCustomer()!= null) {
					uri.getClient().getCustomer().setVisitAddress(new Address());
					uri.getClient().getCustomer().getVisitAddress().setStreet(rs.getString(index++));
					uri.getClient().getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
					uri.getClient().getCustomer().getVisitAddress().setCity(rs.getString(index++));
				} else {
					index=6;
				}
				// Columns 6 to 8 hold room number, department number and department description,
				// read in that order into the item.
				uri.setDepRoomNumber(rs.getString(index++));
				uri.setDepNumber(rs.getInt(index++));
				uri.setDepDescription(rs.getString(index++));	
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts the customer's items, optionally limited to certain stays. Mode 2 keeps items in the
	 * cached stays with type 5 and numbers 70 or 60; mode 1 keeps only type 5, number 70. Returns
	 * 0 when no row comes back or on failure.
	 */
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT count(uri.uniqueresidentialitem_id) FROM uniqueresidentialitem uri, CLIENT client where uri.client_id = client.client_id and client.customer_id = ? ";
		try {
			// mode 1 and 2 restrict the count to items in particular stays; any other mode counts all
			long[] stays = null;
			if(mode == 2) {
				stays =new long[2];
				stays[0]= this.appServerCache.getStayID(5, 70, this.getSession().getLocale());
				stays[1]= this.appServerCache.getStayID(5, 60, this.getSession().getLocale());
			}else if(mode == 1) {
				stays =new long[1];
				stays[0]= this.appServerCache.getStayID(5, 70, this.getSession().getLocale());
			}
			if(null != stays) {
				// The stay ids are numbers taken from the cache and are written into the in-list
				// directly. The loop adds each id except the last with a trailing comma, so stays
				// [812, 815] give 'and uri.stay_id in (812,815) '.
				sql += "and uri.stay_id in (";
				StringBuilder sbStays = new StringBuilder();
				for(int i =0; i<stays.length-1; i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(sbStays, new String[]{String.valueOf(stays[i]),","});
				}
				sql += sbStays.toString() +stays[stays.length-1]+") ";
			}
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customer_id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return 0;
	}

    /**
     * Fill the object with Batch info
     *
     * @param uisi URIScanInfo
     * @throws ServerArchipelException -
     */
    public void loadBatchInfo(URIScanInfo uisi) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The delivery note line is taken from the item's newest open scan: in-scanned, not yet
        // out-scanned, ordered by in-scan time descending inside the inline view. rownum = 1 is
        // applied outside the view, after the ordering, so it picks the newest row. The batch
        // colour and the optional bulk master batch come from the joins.
        String sql = "SELECT cdn.clientDeliveryNoteNumber,\n"
                + "       cdn.sequenceNumber,\n"
                + "       c.screenColor,\n"
                + "       b.batch_id,\n"
                + "       b.batchcode,\n"
                + "       b.batchNumber,\n"
                + "       b.batchDate,\n"
                + "       mb.batch_id,\n"
                + "       mb.batchNumber\n"
                + "  FROM ClientDeliveryNoteLine cdnl, ClientDeliveryNote cdn, Batch b\n"
                + "  left outer join Batch mb\n"
                + "    on b.bulkMasterbatch_id = mb.batch_id, BatchColor c\n"
                + " WHERE cdn.batch_id = b.batch_id\n"
                + "   AND b.batchcolor_id = c.batchColor_id\n"
                + "   AND cdn.clientdeliverynote_id = cdnl.clientDeliveriNote_id\n"
                + "   AND cdnl.clientDeliveryNoteLine_id =\n"
                + "       (SELECT lines.id FROM \n"
                + "       (SELECT cdnls.inscanclientdelnoteline_id id\n"
                + "          FROM ClientDelNoteLineScan cdnls\n"
                + "         WHERE cdnls.inscanTimestamp is not null\n"
                + "           AND cdnls.outscanTimestamp is null\n"
                + "           AND cdnls.uniqueresidentialitem_link_id = ?\n"
                + "         ORDER BY cdnls.inscanTimestamp DESC) lines\n"
                + "         where rownum = 1)";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, uisi.getId());

            rs = stmt.executeQuery();

            // When the item has no open scan, the URIScanInfo is left unchanged.
            if (rs.next()) {
                int idx = 1;
                uisi.setClientDelNoteNumber(rs.getLong(idx++));
                uisi.setClientDelNoteSeqNumber(rs.getInt(idx++));
                uisi.setBatchColorHexa(rs.getString(idx++));
                uisi.setBatchID(rs.getLong(idx++));
                uisi.setBatchCode(rs.getString(idx++));
                uisi.setBatchNumber(rs.getLong(idx++));
                uisi.setBatchDate(rs.getDate(idx++));

                // A batch without a bulk master batch gets -1 for both the master batch id and the
                // master batch number.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    uisi.setMasterBatchID(id);

                } else {
                    uisi.setMasterBatchID(-1);
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    uisi.setMasterBatchNumber(id);
                } else {
                    uisi.setMasterBatchNumber(-1);
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        }
    }

    /**
     * Get the client of the unique residential item
     *
     * @param uniqueResidentialItemId id of the unique residential item
     * @return the client
     * @throws ServerArchipelException -
     */
    public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Client client = null;

        try {
              String sqlStatement = "SELECT c.client_id, c.clientnumber, c.name \n" +
                                    "FROM uniqueresidentialitem uri, client c \n"+
                                    "WHERE uri.uniqueresidentialitem_id = ? \n" +
                                    "      AND uri.client_id = c.client_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueResidentialItemId);
            rs = stmt.executeQuery();
            // The client holds only id, number and name. It stays null when the item or client is
            // not found, or on failure.
            if (rs.next()) {
                client = new Client(rs.getLong(1));
                client.setClientNumber(rs.getLong(2));
                client.setName(rs.getString(3));

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return client;

    }
    
    /**
     * get the uniqueResidentialItem ID for the IDCODE
     *
     * @param IDCODE primary ID of the product
     * @param webUserPlantID active plantID of the web user
     * @param clientID client to which you want to attach
     * @return the uniqueResidentialItem ID for the IDCODE if found, otherwise a negative code
     * @throws ServerArchipelException -
     */

    public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, boolean seqOne,
                                                    long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Result codes: -1 no item, -2 two or more items, -5 item of another customer, -3 item of
        // another client (skipped when clientID is -1), -4 item already has a product row,
        // otherwise the item id. The checks run in that order, so a customer mismatch is reported
        // even when the client also differs.
        long result = -1;
        int noOfItems = 0;
        // When the found configuration carries a business unit, the plant is taken from that unit
        // instead of the web user's plant, and the unit id is bound in place of the plant id.
        boolean foundBUFromConfig = foundConfiguration.getBusinessUnit() != null && foundConfiguration.getBusinessUnit().getID() > 0;

        try {
            // seqOne restricts the match to items with sequence number 1. The two scalar
            // sub-selects return the product row id and the client's customer id for each item.
            String sqlStatement = "select uri.uniqueresidentialitem_id,uri.client_id,\n" 
            					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n" 
            					+ " where urip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id)\n"
            					+ ",(select c.customer_id from client c where c.client_id = uri.client_id)\n"
            					+ "from uniqueresidentialitem uri,businessunit bu\n" 
            					+ "where uri.primaryid = ?\n"
            					+ ((seqOne) ? ("and uri.sequencenumber = 1\n") : (""))
            					+ "and uri.businessunit_id = bu.businessunit_id\n";
            

            if (foundBUFromConfig) {
            	sqlStatement += "and bu.plant_id = (select plant_id from businessunit where businessunit_id = ?)";
            } else {
            	sqlStatement += "and bu.plant_id = ?";
            }
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            
            if (foundBUFromConfig) {
            	stmt.setLong(2, foundConfiguration.getBusinessUnit().getID());
            } else {
            	stmt.setLong(2, webUserPlantID);
            }

            rs = stmt.executeQuery();
            long item_clientID = -1;
            long uniqueProdID = -1;
            long item_customerID = -1;

            while (rs.next()) {
                if (++noOfItems == 2) // it still makes no sense to give information to the client if we found 2 or more unique items for this IDCODE
                {
                    return -2;
                }

                item_clientID = rs.getLong(2);
                // getLong returns 0 for a NULL sub-select, so 0 means no product row; any other
                // value means the item is already assigned.
                uniqueProdID = rs.getLong(3);
                item_customerID = rs.getLong(4);
                
                if (item_customerID != customerID) {
                	result = -5;
                } else if (item_clientID != clientID && clientID != -1) {
                    result = -3;
                } else if (uniqueProdID != 0) {
                    result = -4;
                } else {
                    result = rs.getLong(1); // found unique item for this ID code, with the same client as the clientID
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public long existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Uses the same result codes as the primary-id variant, but matches on SECONDARYID within
        // the web user's plant, reached through the business unit stored on the secondary id row.
        // The product check uses wasNull on column 3 instead of comparing with 0.
        long result = -1;
        int noOfItems = 0;

        try {
            String sqlStatement = "select sri.uniqueresidentialitem_id,uri.client_id,\n" 
            					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
            					+ "where urip.uniqueresidentialitem_id = sri.uniqueresidentialitem_id)\n," 
            					+ "(select c.customer_id from client c where c.client_id = uri.client_id)\n"
            					+ "from secondaryidresidentialitem sri ,businessunit bu,uniqueresidentialitem uri \n"
            					+ "where sri.secondaryid = ?\n" 
            					+ "and bu.businessunit_id = sri.businessunit_id\n" 
            					+ "and bu.plant_id = ?\n"
            					+ "and sri.uniqueresidentialitem_id = uri.uniqueresidentialitem_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, webUserPlantID);

            rs = stmt.executeQuery();

            long item_clientID = -1;
            long item_customerID = -1;

            while (rs.next()) {
                if (++noOfItems == 2) // it still makes no sense to give information to the client if we found 2 or more unique items for this IDCODE
                {
                    return -2;
                }

                item_clientID = rs.getLong(2);
                item_customerID = rs.getLong(4);
                
                if (item_customerID != customerID) {
                	result = -5;
                } else if (item_clientID != clientID && clientID != -1) {
                    result = -3;
                } else {
                	rs.getLong(3);

                    if (!rs.wasNull()) {
                        result = -4;
                    } else {
                        result = rs.getLong(1); // found unique item for this ID code, with the same client as the clientID
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
    
    /**
     * Gets the unique garments for the web based on filter criteria
     * @param sc
     * @param filters 
     * 				[0] = filter type <br/>
     * 				[1] = comma separated values <br> <br> filter type:<br>
     * 				1 = stay ids
     * @param countOnly
     * @param webLanguagesDTO object which contains the initial configured language and the chosen language
     * @return List
     * @throws ServerArchipelException -
     */
    public List getUniqueGarmentsForWeb(SelectionCriteria sc,List filters, boolean countOnly, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {

        // Builds one query that serves both counting and listing. countOnly replaces the select
        // list with count(1), drops the ORDER BY and the 14 language binds, and returns a
        // one-element list holding the count.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List al = null;       	      
        boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
               
        try {
        	
        	// A condition on ID switches the product join to a left outer join, so an item without
        	// a product row can still be found by id. Otherwise only items with a product row are
        	// listed.
        	boolean leftOuterJoin = false;
        	if (sc.getConditionForField("ID") != null) {
        		leftOuterJoin = true;
        	}
        		
            // The listing reads 26 columns in the order below, and its seven ForWeb description
            // sub-selects receive the 14 language binds set further down. The last client delivery
            // note number and the scan time both come from the residential scan with the highest
            // id for the item.
            String sqlStatement = ((countOnly) ? ("select count(1)\n ")
                    : "select a.uniqueresidentialitem_id,\n"
                    + "       a.primaryid,\n"
                    + "       COALESCE(plpc.customdescription,\n"
                    + getProductDescription(showLongProductDescription) + ") product, \n"
                    + getCFsDescriptionSubSelectForWeb("g.finishingmethod_id", "finishingmethod") + ", \n"
                    + "       (select count(fg.code)\n"
			        + "          from flag fg \n"
			        + "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n"                   
			        + "                             and fg1.startdate <= sysdate)\n"
			        + "           and fg.useinwebapplication = 'Y'),\n"			       
			        + "       (select max(fg.code)\n"
			        + "          from flag fg \n"
			        + "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n"
			        + "                             and fg1.startdate <= sysdate)\n"
			        + "           and fg.useinwebapplication = 'Y'),\n"			  
                    + getCFsDescriptionSubSelectForWeb("a.stay_id", "stay") + ", \n"
                    + "       a.lastinscandate,\n"
                    + "       a.lastoutscandate,\n"
                    + "       p.code,\n"
                    + getCFsDescriptionSubSelectForWeb("s.sizedefinition_id", "sizedefinition") + ", \n"
                    + "       a.numberofwashes,\n"
                    + "       a.price,\n"
                    + getCFsDescriptionSubSelectForWeb("(select max(fg.flag_id) from flag fg where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n   \t\tand fg1.startdate <= sysdate)\n\t\t\t\tand fg.useinwebapplication = 'Y')", "flag") + ", \n"
                    + getCFsDescriptionSubSelectForWeb("coalesce(e.specificcolor_id, p.color_id)", "color") + ", \n"
                    + getCFsDescriptionSubSelectForWeb("coalesce(e.specificwashingprocess_id, p.washingprocess_id)", "washingprocess") + ", \n"
                    + "       c.name,\n"
                    + "       (select dp.roomnumber\n"
                    + "          from departmentroom dp\n"
                    + "         where dp.departmentroom_id = (select cr.departmentroom_id from clientresident cr where cr.client_id = a.client_id)),\n"
                    + "       a.numberofrewashes,\n"
                    + "       e.assigndate,\n"
                    + "       (select ris.clientdeliverynotenumber\n"
                    + "          from residentialitemscan ris\n"
                    + "         where ris.uniqueresidentialitem_link_id =\n"
                    + "               a.uniqueresidentialitem_id\n"
                    + "           and ris.residentialitemscan_id =\n"
                    + "               (select max(ris2.residentialitemscan_id)\n"
                    + "                  from residentialitemscan ris2\n"
                    + "                 where ris2.uniqueresidentialitem_link_id =\n"
                    + "                       a.uniqueresidentialitem_id)),\n"
                    + "       (select ris3.scantimestamp\n"
                    + "          from residentialitemscan ris3\n"
                    + "         where ris3.uniqueresidentialitem_link_id =\n"
                    + "               a.uniqueresidentialitem_id\n"
                    + "           and ris3.residentialitemscan_id =\n"
                    + "               (select max(ris4.residentialitemscan_id)\n"
                    + "                  from residentialitemscan ris4\n"
                    + "                 where ris4.uniqueresidentialitem_link_id =\n"
                    + "                       a.uniqueresidentialitem_id)),\n"                    
                    + "         a.stay_id,\n"
                    + "         C.CLIENTNUMBER,\n"
                    + "\t\t\t\t\tC.client_id,\n"
                    + "         a.remark\n");
                     
    
            // The client side is a left outer join over client joined inner to resident and room.
            // Items whose client has no resident room therefore get NULL client columns, and no
            // PLPC entry matches for them.
            sqlStatement = sqlStatement +
            		"  from uniqueresidentialitem a\n" +
    	              ((leftOuterJoin) ? ("left outer join") : ("inner join"))+ "(uniqueresidentialitemproduct e\n" +
    	            "  left outer join product p on e.product_id = p.product_id\n"+
    	            "  left outer join sizedefinition s on e.sizedefinition_id =\n" + 
    	            "                                      s.sizedefinition_id\n" + 
    	            "  left outer join finishingmethod g on e.finishingmethod_id =\n" + 
    	            "                                       g.finishingmethod_id) on a.uniqueresidentialitem_id = e.uniqueresidentialitem_id\n" +
    	            "  left outer join ( client c  \n"+
    	            "                     inner join  (clientresident clr inner join departmentroom dpr on dpr.departmentroom_id = clr.departmentroom_id )\n" +
    	            "                             on clr.client_id= c.client_id\n" +         
    	            "                     )on a.client_id = c.client_id\n" +
    	            "  left outer join productlistpercustomer plpc\n" +
    	            "    on plpc.product_id = e.product_id\n" +
    	            "   and plpc.sizedefinition_id = e.sizedefinition_id\n" +
    	            "   and plpc.finishingmethod_id = e.finishingmethod_id\n" +
    	            "   and plpc.customer_id = c.customer_id\n" +
    	            "  where 1=1 \n";

            //filter for stay ids
	       
            if(filters != null && filters.size() == 2){
	        	// filters holds [type, values], and only type 1 (comma-separated stay ids) is
	        	// handled. Each piece is trimmed and parsed as a long before it goes into the
	        	// in-list, so '12, 15' becomes 'in (12,15)', and a non-numeric piece throws
	        	// NumberFormatException that ends in the catch block. A null values string appends
	        	// 'null', giving 'in (null)', which matches no rows.
	        	int type = (Integer)filters.get(0);
	        	String values = (String)filters.get(1);
	        	if(type == 1){
	        		// only numeric ids go into the in-list
	        		StringBuilder stayIds = new StringBuilder();
	        		if (values == null) {
	        			stayIds.append(values);
	        		} else {
	        			for (String stayId : values.split(",")) {
	        				if (stayIds.length() > 0) {
	        					stayIds.append(',');
	        				}
	        				stayIds.append(Long.parseLong(stayId.trim()));
	        			}
	        		}
	        		sqlStatement = sqlStatement.concat(" AND a.stay_id in (" + stayIds + ")\n");
	        	}
	        }
            
           SelectionCriteria.ConditionObject co = sc.getConditionForField("customdescription");
           
           // The custom description condition is applied by hand with OR to both the product
           // description and PLPC.CUSTOMDESCRIPTION. It is then removed so getSQLWhere does not
           // add it again. It needs two extra language binds, placed after the select-list binds.
           if (co != null) {
        	   String propertyName = " COALESCE( " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ")"; 
        	   String sqlDescriptionPLPC = getOneWhereClause("", "plpc.customdescription", co.getRelOperator(), (String)co.getValue(), true);
        	   String sqlDescription = getOneWhereClause("", propertyName, co.getRelOperator(), (String)co.getValue(), true);
        	   sqlStatement = sqlStatement.concat(" AND ( " + sqlDescription + " OR   " + sqlDescriptionPLPC + " ) ");
        	   sc.removeCondition(co);
           }
           
           SelectionCriteria.ConditionObject coCode = sc.getConditionForField("customcode");
           
           // Codes are compared upper-cased and may match either the customer's custom code or the
           // product code. The condition is removed from the criteria for the same reason as
           // above.
           if (coCode != null) {
        	   String sqlCode = getOneWhereClause("", "UPPER(plpc.customcode)", coCode.getRelOperator(), (String)coCode.getValue(), true);
        	   String sqlCodePLPC = getOneWhereClause("", "UPPER(UPPER(P.CODE) )", coCode.getRelOperator(), (String)coCode.getValue(), true);
        	   sqlStatement = sqlStatement.concat(" AND ( " + sqlCode + " OR   " + sqlCodePLPC + " ) ");
        	   sc.removeCondition(coCode);
           }
            
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // The listing is sorted on the product alias from the select list, then on primary id.
            sqlStatement = sqlStatement + ((countOnly) ? ("") : (" order by product, a.primaryid") );

            stmt = con.prepareStatement(sqlStatement);
            int startIndex = 1;
            
            if (!countOnly) {
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
            }      
            
            if (co != null) {
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
            }
            
            // doBindVariables starts at startIndex, so the criteria values follow the language
            // binds without overlap.
            if (sqlWhere != null) {
                doBindVariables(startIndex, stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            int index = 1;

            while (rs.next()) {
                // In count mode, the count from the first row is returned at once.
                if (countOnly) {
                    int count = rs.getInt(1);
                    al.add(count);
                    return al;
                }
                
                index = 1;
                

                DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(rs.getLong(index++));

                dto.setPrimaryID(rs.getString(index++));
                dto.setProductDesc(rs.getString(index++));
                dto.setFinishingMethodDesc(rs.getString(index++));
                int flagCount = rs.getInt(index++);
                String flagCode = rs.getString(index++);
                if (flagCount == 1) {
                	dto.setFlagCode(flagCode);
                } else if (flagCount > 1) {
                	dto.setFlagCode(getResourceBundle().getString("Multiple"));
                } else {
                	dto.setFlagCode(null);
                }
                dto.setStayDesc(rs.getString(index++));
                dto.setLastInScanDate(rs.getTimestamp(index++));
                dto.setLastOutScanDate(rs.getTimestamp(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setSizeDefinitionDesc(rs.getString(index++));
                dto.setNumberOfWashes(rs.getInt(index++));
                dto.setPrice(rs.getInt(index++));
                String flagDesc = rs.getString(index++);
                if (flagCount == 1) {
                	dto.setFlagDesc(flagDesc);
                }
                dto.setColorDesc(rs.getString(index++));
                dto.setWashingProcessDesc(rs.getString(index++));
                dto.setClientName(rs.getString(index++));
                dto.setRoomNumber(rs.getString(index++));
                dto.setNumberOfRewashes(rs.getInt(index++));
                dto.setAssignDate(rs.getDate(index++));
                dto.setLastClientDelNoteNumber(rs.getLong(index++));
                dto.setScanDate(rs.getTimestamp(index++));
                dto.setStayID(rs.getLong(index++));
                dto.setClientNumber(rs.getLong(index++));
                dto.setClientID(rs.getLong(index++));
                dto.setRemark(rs.getString(index++));
                // Weeks in use are whole weeks: the day difference is divided using integer
                // division, so 20 days gives 2.
                dto.setWeeksInUse(ABSDateUtils.getDaysBetween(Date.valueOf(LocalDate.now()), dto.getAssignDate())/7);

                al.add(dto);
            }

            return al;

        } catch (Exception e) {
            // After the error is handled, the method returns the list built so far, or null if the
            // query never ran.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    /**
     * SHOWLONGPRODUCTDESC selects the long-description ForWeb sub-select instead of the short one.
     */
    private String getProductDescription(boolean showLongProductDescription) {
		return showLongProductDescription ? getCFsLongDescriptionSubSelectForWeb("P.PRODUCT_ID", "PRODUCT") 
										  : getCFsDescriptionSubSelectForWeb("P.PRODUCT_ID", "PRODUCT");
	}

    /**
     * Looks up an item by primary id for one customer within the web user's plant. Returns null
     * when nothing matches, and a DTO with id Long.MIN_VALUE when two or more match. Otherwise the
     * DTO carries the client id, the customer link id as customer, the stay id and the product row
     * id, which is -1 when there is no product row.
     */
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String IDCODE, long customerID, boolean seqOne, long webUserPlantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;
        try {

            String sqlStatement =
                    "select URI.UNIQUERESIDENTIALITEM_ID, " +
                            "URI.CLIENT_ID, " +
                            "\t\t(select URIP.UNIQUERESIDENTIALITEM_ID " +
                            "from UNIQUERESIDENTIALITEMPRODUCT URIP " +
                            "where URIP.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID), " +
                            "\t\tCL.CUSTOMER_LINK_ID, " +
                            "URI.STAY_ID " +
                            "from UNIQUERESIDENTIALITEM URI, " +
                            "CLIENT_LINK CL, " +
                            "CUSTOMER_LINK C, " +
                            "BUSINESSUNIT BU " +
                            "where URI.PRIMARYID = ? " + (seqOne ? "and URI.SEQUENCENUMBER = 1 " : "") +
                            "\tand URI.CLIENT_ID = CL.CLIENT_ID " +
                            "\tand CL.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID " +
                            " and URI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                            "\tand C.CUSTOMER_ID = ? " +
                            " and BU.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, customerID);
            stmt.setLong(3, webUserPlantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (item != null) {
                    // more than one item found
                    item.setID(Long.MIN_VALUE);
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb(rs.getLong(1)); // uniqueresidentialitem_id
                long clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if (rs.wasNull()) {
                    uniqueProdID = -1;
                }
                item.setClientID(clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return item;
    }


    /**
     * Same lookup as the customer variant but without the customer filter. The customer link comes
     * from a scalar sub-select, and Long.MIN_VALUE again marks more than one match.
     */
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(String IDCODE, long webUserPlantID, boolean seqOne) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;

        try
        {
            String sqlStatement =	"select uri.uniqueresidentialitem_id," +
                    "uri.client_id," +
                    "\n(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n" +
                    " where urip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id),\n" +
                    "(select cl.customer_link_id from client_link cl where cl.client_link_id= uri.client_id),\n" +
                    "uri.stay_id\n" +
                    "from uniqueresidentialitem uri,businessunit bu\n" +
                    "where uri.primaryid = ?\n" + (seqOne ? "and uri.sequencenumber = 1\n" : "") +
                    "and uri.businessunit_id = bu.businessunit_id\n" +
                    "and bu.plant_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, webUserPlantID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                if (item != null)
                {
                    // more than one item found
                    item.setID( Long.MIN_VALUE );
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb( rs.getLong(1) ); // uniqueresidentialitem_id
                long item_clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if(rs.wasNull()){
                    uniqueProdID = -1;
                }
                item.setClientID(item_clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                if( rs != null )
                    rs.close();
                if( stmt != null )
                    stmt.close();
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return item;
    }

    /**
     * Looks up an item by secondary id for one customer within the web user's plant. The DTO
     * conventions match the primary-id variant, and the method also returns null after a failure.
     */
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long customerID, long webUserPlantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;
        try {

            String sqlStatement =
                    "select SRI.UNIQUERESIDENTIALITEM_ID, " +
                            "URI.CLIENT_ID, " +
                            "(select URIP.UNIQUERESIDENTIALITEM_ID " +
                            "FROM UNIQUERESIDENTIALITEMPRODUCT URIP " +
                            "where URIP.UNIQUERESIDENTIALITEM_ID = SRI.UNIQUERESIDENTIALITEM_ID), " +
                            "CL.CUSTOMER_LINK_ID, URI.STAY_ID " +
                            "from SECONDARYIDRESIDENTIALITEM SRI, " +
                            "UNIQUERESIDENTIALITEM URI, " +
                            "CLIENT_LINK CL, " +
                            "CUSTOMER_LINK C, " +
                            "BUSINESSUNIT BU " +
                            "where SRI.SECONDARYID = ? " +
                            "and URI.CLIENT_ID = CL.CLIENT_ID " +
                            "and CL.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID " +
                            "and URI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                            "and C.CUSTOMER_ID = ? " +
                            "and BU.PLANT_ID = ? " +
                            "and SRI.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, customerID);
            stmt.setLong(3, webUserPlantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (item != null) {
                    // more than one item found
                    item.setID(Long.MIN_VALUE);
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb(rs.getLong(1)); // uniqueresidentialitem_id
                long clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if (rs.wasNull()) {
                    uniqueProdID = -1;
                }
                item.setClientID(clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return item;
    }



    /**
     * Looks up an item by secondary id within the plant of the secondary id row's business unit,
     * with no customer filter. It uses the same Long.MIN_VALUE and -1 conventions and returns null
     * on failure.
     */
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(String idCode, long webUserPlantID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;
        try
        {

            String sqlStatement =	"select sri.uniqueresidentialitem_id,uri.client_id,\n" +
                    "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n" +
                    "where urip.uniqueresidentialitem_id = sri.uniqueresidentialitem_id),\n" +
                    "(select cl.customer_link_id from client_link cl where cl.client_link_id= uri.client_id),\n" +
                    "uri.stay_id\n" +
                    "from secondaryidresidentialitem sri ,businessunit bu,uniqueresidentialitem uri \n" +
                    "where sri.secondaryid = ?\n" +
                    "and bu.businessunit_id = sri.businessunit_id\n" +
                    "and bu.plant_id = ?\n" +
                    "and sri.uniqueresidentialitem_id = uri.uniqueresidentialitem_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, idCode);
            stmt.setLong(2, webUserPlantID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                if (item != null)
                {
                    // more than one item found
                    item.setID(Long.MIN_VALUE);
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb( rs.getLong(1) ); // uniqueresidentialitem_id
                long item_clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if(rs.wasNull()){
                    uniqueProdID = -1;
                }

                item.setClientID(item_clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            try
            {
                if( rs != null )
                    rs.close();
                if( stmt != null )
                    stmt.close();
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }

        return item;
    }


    /**
     * Loads one item for the web detail view, or returns null when the id is not found or on
     * failure. The NVL conditions let a row pass when no PRODUCTLISTPERCUSTOMER entry joined,
     * because NULL dates compare as today.
     */
    public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, WebLanguagesDTO webLanguages) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;

        boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

        try {
            String sqlStatement =
                    "select (select CL.NAME\n" +
                            "          from CLIENT_LINK CL\n" +
                            "         where URI.CLIENT_ID = CL.CLIENT_LINK_ID) CLIENTNAME,\n" +
                            "       (select CL.CLIENTNUMBER\n" +
                            "          from CLIENT_LINK CL\n" +
                            "         where URI.CLIENT_ID = CL.CLIENT_LINK_ID) CLIENTNUMBER,\n" +
                            "       COALESCE(PLPC.CUSTOMDESCRIPTION,\n" +
                            getProductDescription( showLongProductDescription ) + "), \n" +
                            "       P.CODE,\n" +
                            getCFsDescriptionSubSelectForWeb("URIP.FINISHINGMETHOD_ID","FINISHINGMETHOD") + ", \n" +
                            "       (select count(FG.CODE)\n" +
                            "          from FLAG FG  \n" +
                            "         where FG.FLAG_ID in (select FG1.FLAG_ID\n" +
                            "                                from UNIQUERESIDENTIALITEMFLAG FG1\n" +
                            "                               where URI.UNIQUERESIDENTIALITEM_ID =\n" +
                            "                                     FG1.UNIQUERESIDENTIALITEM_ID\n" +
                            "                                 and FG1.STARTDATE <= sysdate)\n" +
                            "           and FG.USEINWEBAPPLICATION = 'Y'),\n" +
                            "       (select max(FG.CODE)\n" +
                            "          from FLAG FG  \n" +
                            "         where FG.FLAG_ID in (select FG1.FLAG_ID\n" +
                            "                                from UNIQUERESIDENTIALITEMFLAG FG1\n" +
                            "                               where URI.UNIQUERESIDENTIALITEM_ID =\n" +
                            "                                     FG1.UNIQUERESIDENTIALITEM_ID\n" +
                            "                                 and FG1.STARTDATE <= sysdate)\n" +
                            "           and FG.USEINWEBAPPLICATION = 'Y'),\n" +
                            getCFsDescriptionSubSelectForWeb("URI.STAY_ID", "STAY") + ", \n" +
                            "       URI.LASTINSCANDATE,\n" +
                            "       URI.LASTOUTSCANDATE,\n" +
                            "       URI.NUMBEROFWASHES,\n" +
                            "       URI.PRICE,\n" +
                            getCFsDescriptionSubSelectForWeb("(select max(FG.FLAG_ID)" +
                                    " from FLAG FG  " +
                                    "\twhere FG.FLAG_ID in" +
                                    "\t\t (select FG1.FLAG_ID" +
                                    "\t\t\t\t from UNIQUERESIDENTIALITEMFLAG FG1" +
                                    "\t\t\t where URI.UNIQUERESIDENTIALITEM_ID =" +
                                    "\t\t\t   FG1.UNIQUERESIDENTIALITEM_ID" +
                                    "\t\t\t\t\t  and FG1.STARTDATE <= sysdate)" +
                                    "\t\tand FG.USEINWEBAPPLICATION = 'Y')", "FLAG") + ", \n" +
                            getCFsDescriptionSubSelectForWeb("COALESCE(URIP.SPECIFICCOLOR_ID, P.COLOR_ID)", "COLOR") + ", \n" +
                            getCFsDescriptionSubSelectForWeb("COALESCE(URIP.SPECIFICWASHINGPROCESS_ID, P.WASHINGPROCESS_ID)", "WASHINGPROCESS") + ", \n" +
                            "       URI.NUMBEROFREWASHES,\n" +
                            "       URIP.ASSIGNDATE,\n" +
                            "       (select RIS.CLIENTDELIVERYNOTENUMBER\n" +
                            "          from RESIDENTIALITEMSCAN RIS\n" +
                            "         where RIS.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "               URI.UNIQUERESIDENTIALITEM_ID\n" +
                            "           and RIS.RESIDENTIALITEMSCAN_ID =\n" +
                            "               (select max(RIS2.RESIDENTIALITEMSCAN_ID)\n" +
                            "                  from RESIDENTIALITEMSCAN RIS2\n" +
                            "                 where RIS2.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "                       URI.UNIQUERESIDENTIALITEM_ID)),\n" +
                            "       (select RIS3.SCANTIMESTAMP\n" +
                            "          from RESIDENTIALITEMSCAN RIS3\n" +
                            "         where RIS3.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "               URI.UNIQUERESIDENTIALITEM_ID\n" +
                            "           and RIS3.RESIDENTIALITEMSCAN_ID =\n" +
                            "               (select max(RIS4.RESIDENTIALITEMSCAN_ID)\n" +
                            "                  from RESIDENTIALITEMSCAN RIS4\n" +
                            "                 where RIS4.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "                       URI.UNIQUERESIDENTIALITEM_ID)),\n" +
                            "       URI.STAY_ID,\n" +
                            "       URI.REMARK,\n" +
                            "       URI.CLIENT_ID,\n" +
                            "       URI.PRIMARYID\n" +
                            "  from UNIQUERESIDENTIALITEM URI\n" +
                            "  left outer join UNIQUERESIDENTIALITEMPRODUCT URIP\n" +
                            "    on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID\n" +
                            "  left outer join PRODUCT P\n" +
                            "    on URIP.PRODUCT_ID = P.PRODUCT_ID\n" +
                            "  left outer join CLIENT CLT\n" +
                            "    on URI.CLIENT_ID = CLT.CLIENT_ID\n" +
                            "  left outer join PRODUCTLISTPERCUSTOMER PLPC\n" +
                            "    on PLPC.PRODUCT_ID = URIP.PRODUCT_ID\n" +
                            "   and PLPC.SIZEDEFINITION_ID = URIP.SIZEDEFINITION_ID\n" +
                            "   and PLPC.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID\n" +
                            "   and PLPC.CUSTOMER_ID = CLT.CUSTOMER_ID\n" +
                            " where URI.UNIQUERESIDENTIALITEM_ID = ?\n" +
                            "   and NVL(PLPC.DATEACTIVE, sysdate) <= sysdate\n" +
                            "   and NVL(PLPC.DATEINACTIVE, sysdate) >= sysdate";
            // The six ForWeb sub-selects (product, finishing method, stay, flag, colour, washing
            // process) take 12 language binds, and the item id is bound 13th.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index, itemID );


            rs = stmt.executeQuery();

            if (rs.next()) {
                // item found
                item = new DTOUniqueResidentialItemWeb(itemID);

                index = 1;
                item.setClientName(rs.getString(index++));
                item.setClientNumber( rs.getLong(index++));

                item.setProductDesc(rs.getString(index++));
                item.setProductCode(rs.getString(index++));
                item.setFinishingMethodDesc(rs.getString(index++));

                int flagCount = rs.getInt(index++);
                String flagCode = rs.getString(index++);
                if (flagCount == 1) {
                    item.setFlagCode( flagCode );
                } else if (flagCount > 1) {
                    item.setFlagCode(getResourceBundle().getString("Multiple") );
                } else {
                    item.setFlagCode( null );
                }
                item.setStayDesc(rs.getString(index++));


                item.setLastInScanDate(rs.getTimestamp(index++));
                item.setLastOutScanDate(rs.getTimestamp(index++));

                item.setNumberOfWashes(rs.getInt(index++));
                item.setPrice(rs.getInt(index++));

                String flagDesc = rs.getString(index++);
                if(flagCount == 1) {
                    item.setFlagDesc(flagDesc);
                }

                item.setColorDesc(rs.getString(index++));
                item.setWashingProcessDesc(rs.getString(index++));

                item.setNumberOfRewashes(rs.getInt(index++));
                item.setAssignDate(rs.getDate(index++));

                item.setLastClientDelNoteNumber( rs.getLong(index++));
                item.setScanDate(rs.getTimestamp(index++));
                item.setStayID(rs.getLong(index++));
                item.setRemark(rs.getString(index++));

                // Weeks in use are derived from the assign date just read, as whole weeks: the day
                // difference is divided using integer division.
                item.setWeeksInUse( ABSDateUtils.getDaysBetween( Date.valueOf( LocalDate.now()), item.getAssignDate()) / 7);

                // Client id and primary id are the last two columns and are read after the derived
                // field, which does not consume a column.
                item.setClientID(rs.getLong(index++));
                item.setPrimaryID(rs.getString(index++));

            } else {
                // no item with this id
                return null;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return item;
    }
	
	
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
			// A 4- or 5-character code is matched as a suffix of the primary id; any other length
			// must equal the whole primary id. Only items with a resident room, a product row and
			// a customer linked to the web user through WEBUSERCUSTOMER are returned, and the
			// product description is in the web user's language.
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
			// The suffix form binds the length and then the code, so '12345' binds 5 and '12345'
			// to give substr(primaryid, -5) = '12345'. The exact form binds only the code, and the
			// web user id follows in either case.
			if (lastChars.length() != 4 && lastChars.length() != 5)
			{
				stmt.setString(index++, lastChars);
			}
			else
			{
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
				// Gender is read as a number and stored as its decimal text, so NULL becomes "0".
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
	 * For one batch, groups special-scan items by customer. An item counts when its stay is listed
	 * in SPECIALSCANS (except the stay with staynr 25 and staytype 5), its client has no reserve
	 * box in another batch, and its customer has delivery notes in this batch. Each DTO carries
	 * the batch's client links and the clients that still need a box, together with the number of
	 * boxes needed.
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
			// Both settings fall back to 0 when they cannot be read, which leaves the time window
			// as wide as the data allows.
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
			// The window keeps items whose TIMESTAMP is older than now minus SHOWSPECIALSCANSAFTER
			// hours and whose day is later than today minus SPECIALSCANSEXPIRATION days. With 2
			// and 7 at noon, an item stamped at 9:00 today passes, one stamped at 11:00 does not,
			// and one dated exactly 7 days ago does not.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, batchID);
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
				// Column 6 lists the batch's client links and column 7 lists the clients with
				// special-scan items, each as sorted, comma-separated ids with duplicates removed,
				// so '4,4,9' arrives as '4,9'. Every piece is parsed as a long.
				String[] clientsInBatchIDs = clientsInBatchSTR.split(",", -1);
				for (String clientID : clientsInBatchIDs)
				{
					clientsInBatch.add(Long.parseLong(clientID));
				}
				String[] clientsSpecialScansIDs = clientsSpecialsScansStr.split(",", -1);
				for (String clientID : clientsSpecialScansIDs)
				{
					long id = Long.parseLong(clientID);
					// A client needs a box only when it has no delivery note in the batch and no
					// reserve box for this batch and scan direction. Each such client is listed
					// and adds one to neededBoxes.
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
	 * Boolean counterpart of getAllResidentialSpecialScansForBatch with the same filters and time
	 * window. The excluded stay id here comes from the application cache for type 5 and number 25
	 * and is bound first. Returns false when nothing is found or on failure.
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
			// Binds follow the placeholders: excluded stay, batch, now, the hours value, today,
			// then the days value.
			stmt.setLong(index++, appServerCache.getStayID(5, 25, getSession().getLocale()));
			stmt.setLong(index++, batchID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setInt(index++, showSpecialScansAfter);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setInt(index++, specialScansExpiration);
			rs = stmt.executeQuery();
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
	 * Finds a sorting cabinet box of the customer that is held by a workstation other than the
	 * given one, and returns it with that workstation's code and description. Returns null when
	 * there is none or on failure. With several matches, only the first row is used.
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
	 * True when any box of the workstation holds at least one item, false otherwise or on failure.
	 * The inner catch returns before the outer finally closes the statement.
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
			// The item is matched on its primary id or on any of its secondary ids, and only the
			// first row is used. Inner joins require a business unit, client, customer and
			// customer residential settings, so an item missing any of these is not found.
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
				// The customer repair setting is kept as the raw integer. The client's setting is
				// turned into a boolean that is true only for the value 1.
				uniqueRes.setLabelAssigned("Y".equals(rs.getString(index++)));
				uniqueRes.setAllowCustomerRepair(rs.getInt(index++));
				uniqueRes.setAllowClientRepair(rs.getInt(index++) == 1);
				uniqueRes.setCustomerID(rs.getLong(index++));
				uniqueRes.setCustomerNumber(rs.getString(index++));
				uniqueRes.setCustomerName(rs.getString(index++));
				uniqueRes.setClientNumber(rs.getString(index++));
				uniqueRes.setClientName(rs.getString(index));
			}
			// Without a matching item, null is returned before the flag query runs.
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
			
			// The repair flag is the automatic flag with id 30 and flag type 4. Its description is
			// requested in the session language.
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
			// The first non-null value wins. For example, free text NULL, description NULL and
			// code 'R1' give 'R1'; when all three are NULL, no required repair is set.
			String requiredRepair = rs.getString(index++);
			if (!rs.wasNull())
			{
				uniqueRes.setRequiredRepair(requiredRepair);
				return uniqueRes;
			}
			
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
	 * Adds numberOfRepairs to the stored count inside the UPDATE, so a stored 3 plus 2 becomes 5
	 * without the row being read first. User and time are stamped from the session.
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
	 * Sets the current stay and writes the same moment into both LASTSTAYDATE and the audit
	 * timestamp, taking the user from the session profile.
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
