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

@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> {

	private PDClient pdClient;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDReserveBoxesInBatch pdReserveBoxesInBatch;
	private PDPlantDepartmentFinMethod pdPlantDepartmentFinMethod;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDUniqueResidentialItem()
	{
		// The SQL texts are built once here and reused by the base class for create, store,
		// remove, load and lock calls.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Loads items matching the criteria as UniqueResidentialItemProduct objects. Status, client,
	 * stay and product are filled only with ids and codes. On a handled error the result can be
	 * null.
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
			
			// This pseudo-field is not a real column. It is turned into a fixed status filter
			// (codes 20 or 10) and removed from the criteria before getSQLWhere runs, so it is
			// neither rendered into the WHERE clause nor bound.
			if (sc.getConditionForField("unassigned_and_incirculation") != null) {
				sqlStatement += " AND (STATUS.CODE = '20' OR STATUS.CODE = '10')";
				
				sc.removeCondition(sc.getConditionForField("unassigned_and_incirculation"));
			}
			
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			// A stable order by customer, client, product, size, finishing method and primary id,
			// so callers get grouped rows.
			sqlStatement = sqlStatement.concat(" order by c.customernumber, b.clientnumber, p.code, s.code, g.code, a.primaryid");
			
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when getSQLWhere produced a clause. The pseudo-field above
			// adds no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList<UniqueResidentialItem>(rs.getFetchSize());

			// Columns are read by position, so every read and every index skip below must follow
			// the column order of getSQLSelectAll exactly. Adding a column to the select means
			// shifting every later read.
			while (rs.next())
			{
				long id;
				
				index = 1;
				id = rs.getLong(index++);
				uniqueresidentialitem = new UniqueResidentialItemProduct(id);
				long parentObjectId = 0;
				parentObjectId = rs.getLong(index++);
				if (rs.wasNull())
					uniqueresidentialitem.setBusinessunit(null);
				else
					uniqueresidentialitem.setBusinessunit(new BusinessUnit(parentObjectId));
				uniqueresidentialitem.setPrimaryid(rs.getString(index++));
				uniqueresidentialitem.setSequenceNumber(rs.getInt(index++));
				parentObjectId = rs.getLong(index++);
				// With no client the resident column is still in the row, so index is advanced
				// past it to keep the later reads aligned.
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

				uniqueresidentialitem.getStatus().setCode(rs.getString(index++));
				uniqueresidentialitem.getClient().setCustomer(new Customer(rs.getLong(index++)));
				uniqueresidentialitem.getClient().getCustomer().setNumber(rs.getLong(index++));
				uniqueresidentialitem.getClient().setClientNumber(rs.getLong(index++));
				uniqueresidentialitem.getStay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				parentObjectId = rs.getLong(index++);
				// With no product the three code columns for product, size and finishing method
				// are skipped so that the department room column still lands on the right index.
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
				// The department room is only set when the column is non-null, and it is stored on
				// the client as a ClientResident.
				parentObjectId = rs.getLong(index++);
				if (!rs.wasNull())
					((ClientResident) uniqueresidentialitem.getClient()).setDepartmentRoom(new DepartmentRoom(parentObjectId));
				al.add(uniqueresidentialitem);
			} // while rs.next

		}
		catch (RuntimeException re)
		{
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
	 * Lists the garments of one client for the web, with their descriptions in the web user and
	 * plant languages. When delayedProducts is true, only garments in the fixed stay looked up
	 * below are returned. On a handled error the result can be null.
	 */
	public ArrayList<DTOUniqueResidentialItemWeb> getGarmentsPerClient(long clientID, boolean delayedProducts, WebLanguagesDTO languages) throws ServerArchipelException
	  {
	    
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<DTOUniqueResidentialItemWeb> al = null;
	    
	    boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

	    int index;
	    try
	    {
	    	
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
	      // The description sub-selects each take two placeholders: the web user language and then
	      // the plant language. The loop fills parameters 1 to 16 as eight pairs (i = 1,2 ...
	      // 15,16), so the client id lands on 17. Adding or removing a description sub-select in
	      // the SQL means changing this bound.
	      while (i < 16) {
	    	  stmt.setLong(i++, languages.getWebUserLanguageID());
	    	  stmt.setLong(i++, languages.getWebUserPlantLanguageID());
	      }
	      
	      stmt.setLong(i++, clientID);
	      
	      // The stay placeholder only exists in the SQL when delayedProducts is true, and it
	      // always comes after the client id.
	      if (delayedProducts) {
	    	  // The stay to filter on is looked up by stay type 5 and stay number 60 at each call.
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
	        int flagCount = rs.getInt(index++);
	        String flagCode = rs.getString(index++);
	        
	        // FLAG holds the highest flag code, so it names the flag only when exactly one
	        // web-visible, already started flag exists. With several flags the localized
	        // "Multiple" text is shown instead, and with none the value is null.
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
	        
	        // The flag description comes from the same max-id pick, so it is kept only in the
	        // single-flag case. Otherwise the DTO keeps its default.
	        if (flagCount == 1)
	        	dto.setFlagDesc(flagDesc);
	        
	        dto.setColorDesc(rs.getString(index++));
	        dto.setWashingProcessDesc(rs.getString(index++));
	        
	        Date assignDate = rs.getDate(index++);
	        dto.setAssignDate(assignDate);
	        // Weeks in use are counted from the assign date up to today's date, each time the list
	        // is read.
	        dto.setWeeksInUse(ABSDateUtils.getNoWeeksInBetween(assignDate, Date.valueOf(LocalDate.now())));
	        dto.setClientName(rs.getString(index++));
	        // This is the last column, so index is not advanced.
	        dto.setRoomNumber(rs.getString(index));
	        
	        al.add(dto);
	        
	      } // while rs.next

	    }
	    catch (Exception e)
	    {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally
	    {
	      DbUtils.close(rs, stmt);
	    }
	    return al;
	  }
	
	
	/**
	 * Tells whether the client has invoices with status code 2 inside the configured history
	 * window.
	 */
	public boolean clientHasInvoices(long clientID) throws ServerArchipelException
	  {
	    
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    // The history window defaults to 13 weeks when the setting cannot be read.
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
	    	
	    	String sqlStatement = " select count(*) " + "\n"
					+ " from invoiceheader ih, invoiceheaderclient ihc" + "\n"
					+ " where ih.invoiceheader_id = ihc.invoiceheader_id" + "\n"
					+ " and ihc.client_link_id = ?" + "\n"
					+ " and ih.invoicedate > ? " + "\n"
					+ " and ih.status_id = (select STATUS_ID from STATUS where CODE = ? and STATUSTYPE = ?)";
	    	
	      stmt = con.prepareStatement(sqlStatement);
	      
	      index = 1;
	      
	      stmt.setLong(index++, clientID);
	      
	      // The cutoff is the first day of the current week minus the window in days. For example,
	      // with 13 weeks it lies 91 days before this week's start, and only invoices dated after
	      // it count.
	      Date invoiceDate = ABSDateUtils.getDatePlusDays(ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now())), -(clientInvoicesHistory * 7));
	      stmt.setDate(index++, invoiceDate);
	      
	      // Only invoices whose status has code "2" and status type "IN" are counted.
	      stmt.setString(index++, "2");
	      stmt.setString(index++, "IN");
	      rs = stmt.executeQuery();
	      // With no row, or on any handled error, the method answers true, so callers treat the
	      // client as having invoices.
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
	 * Returns the client's invoices with status code 2 inside the same history window as
	 * clientHasInvoices, with the highest invoice number first. On a handled error the result can
	 * be null.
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
	      
	      // This uses the same cutoff rule as clientHasInvoices, so both methods agree on which
	      // invoices are in range.
	      invoiceDate = ABSDateUtils.getDatePlusDays(ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now())), -(clientInvoicesHistory * 7));
	      stmt.setDate(2, invoiceDate);
	      
	      // The status id is resolved before execution and bound as a value, instead of being
	      // resolved through a sub-select as in clientHasInvoices.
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
	        
	        ih = new InvoiceHeader(rs.getLong(index++));
	        ihc = new InvoiceHeaderClient();
	        ih.setInvoiceNumber(rs.getLong(index++));
	        ih.setInvoiceDate(rs.getDate(index++));
	        ih.setPayThisAmount(rs.getDouble(index++));
	        ih.setTotalAmountExclVAT(rs.getDouble(index++));
	        // Client-specific invoice fields live on a linked InvoiceHeaderClient that is attached
	        // to each header.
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
	      ExceptionHandlerServer.handle(e);
	    }
	    finally
	    {
	      DbUtils.close(rs, stmt);
	    }
	    return al;
	  }
}
