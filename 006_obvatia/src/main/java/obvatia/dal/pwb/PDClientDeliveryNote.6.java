package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
{
	private PDPackingNote pdPackingNote;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;   


	/**
	 * Loads the client delivery notes of a batch, with their lines, for printing.
	 * 
	 * @param batchID
	 * @param hasInvoiceLabelByPresNumber -1 for no filter, otherwise the customer's print client delivery note setting
	 * @param presortNumber only used when greater than 0
	 * @param clientDelNotes optional list of note ids to restrict to
	 * @param bInscan orders by box number when true, by sequence number otherwise
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int hasInvoiceLabelByPresNumber, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	    LinkedHashSet<ClientDeliveryNote> al = new LinkedHashSet<ClientDeliveryNote>();
	  
		try
		{
			String sqlStatement = " select a.clientdeliverynote_id, a.customer_link_id, c.printstickeratpackingstation, b.clientdeliverynoteline_id, b.finishingmethod_id, f.printstickeratoutscan,b.qtyscannedout, b.qtycountedout, a.boxnumber from clientdeliverynote a, clientdeliverynoteline b, customerresidentialsettings c, finishingmethod f where a.batch_id = ? and a.clientdeliverynote_id = b.clientdeliverinote_id and a.customer_link_id = c.customer_id and b.finishingmethod_id = f.finishingmethod_id "+(presortNumber > 0 ? "and a.presortnumber = ? ":"");
			
			// Filter by the customer's print client delivery note setting.
			if(hasInvoiceLabelByPresNumber != -1)
			{
				if(hasInvoiceLabelByPresNumber == 1)
				{
					sqlStatement += " and c.printclientdeliverynote = 1 ";
				}
				else if(hasInvoiceLabelByPresNumber == 2)
				{
					sqlStatement += " and c.printclientdeliverynote = 2 ";
				}
			}
			
			if(clientDelNotes != null && !clientDelNotes.isEmpty())
			{
				sqlStatement +=" and a.clientdeliverynote_id in "+ addMarksInSQLStatement(clientDelNotes.size());
			}
			if (bInscan )
				sqlStatement +=" order by a.boxnumber";
			else
				sqlStatement +=" order by a.SEQUENCENUMBER";	
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Placeholders are bound in the order they appear in the SQL: batch id first, then the
			// presort number only when it was added to the statement, then one id per mark in the
			// IN list. Adding a condition before the IN list shifts every later index.
			stmt.setLong(idx++, batchID);
			if(presortNumber > 0)
				stmt.setInt(idx++, presortNumber);			
			
			if(clientDelNotes != null && !clientDelNotes.isEmpty())				
			     for(Object noteID : clientDelNotes)
			     {	     
			     // Each element of clientDelNotes must be a Long; any other type fails the cast
			     // and the exception goes to the handler, leaving the result empty or partial.
			     stmt.setLong(idx++,(Long)noteID);			 
			     }
				
			rs = stmt.executeQuery();
			ClientDeliveryNote cdn = null;
			boolean existsCDN = false;
			long id = 0;
			while (rs.next())
			{
				// One row per line: reuse the note already read for this id.
				id = rs.getLong(1);
				existsCDN = false;
				// The query returns one row per line, so a note id can appear many times. Looking
				// the id up in the set keeps a single note object per id, so its lines accumulate
				// on it. The scan is linear, so the cost grows with notes times lines.
				for(ClientDeliveryNote cldeln : al)
				{
					if(cldeln.getID() == id)
					{
						existsCDN = true;
						cdn = cldeln;
						break;
					}
				}
				
				if(!existsCDN)
				{
					cdn = new ClientDeliveryNote(id);
				}
				// Adding an already present note is a no-op in the LinkedHashSet, which also keeps
				// the first-seen order given by the ORDER BY.
				al.add(cdn);
				// Customer and residential settings are rebuilt from every row of the same note;
				// this is harmless only because these columns repeat identically on each line row
				// of a note.
				cdn.setCustomer(new Customer(rs.getLong(2)));
				cdn.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(rs.getLong(2)));
				cdn.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation("Y".equals(rs.getString(3)));
				cdn.setBoxNumber(rs.getInt(9));
				
				ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(4));
				cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				cdnl.getFinishingMethod().setPrintStickerAtOutscan("Y".equals(rs.getString(6)));
				cdnl.setQtyScannedOut(rs.getInt(7));
				cdnl.setQtyCountedOut(rs.getInt(8));
				cdn.addClientDeliveryNoteLine(cdnl);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		// Copied into a list keeping insertion order. If the query failed, the handler is called
		// and whatever was read so far is still returned.
		List<ClientDeliveryNote> list = new ArrayList<ClientDeliveryNote>();
		for (ClientDeliveryNote cdn : al) {
			list.add(cdn);
		}
		
		return list;
	}

	/**
	 * get client deliveries not yet invoiced
	 * 
	 * @param businessUnitID
	 * @param customerID
	 * @param clientID
	 * @param startDate
	 * @param endDate
	 * @param invoiceWeigth
	 * @param tgForecastGen
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen) throws ServerArchipelException
	{
		return getNotInvoicedClientDelNotes(businessUnitID, customerID, clientID, startDate, endDate, invoiceWeigth, tgForecastGen, false, 0);
	}
	/**
	 * get client deliveries not yet invoiced
	 * 
	 * @param businessUnitID
	 * @param customerID
	 * @param clientID
	 * @param startDate
	 * @param endDate
	 * @param invoiceWeigth
	 * @param tgForecastGen
	 * @param printQueResidentialLabel
	 * @param clientInvoicedBasedOn 1 to select on the batch date instead of the delivery date
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen, boolean printQueResidentialLabel, int clientInvoicedBasedOn) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try
		{
			try{
				String sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id  "+(clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ":"")+"from clientdeliverynote cdn ";
				
				String value = (clientInvoicedBasedOn == 1 ?", batch b ":"");
				// Parameter order here must match the binding below: optional business unit,
				// customer, status, origin, start date, end date, optional invoice weight,
				// optional client. The status is bound to 1 and the origin to 8; a note of that
				// origin passes the start date test regardless of its date.
				sqlStatement += ", clientbillinginfo cbi, clientinvoicecategory cic "+ value +"where "+(businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and ":"") + "cdn.customer_link_id = ? and " +(!tgForecastGen && !printQueResidentialLabel?"nvl(cdn.invoiceline_id, 0) = 0 and ":"") + "cdn.closingdate is not null and cdn.status <> ? and cdn.weighingcategory_link_id is not null and (cdn.origin = ? or "+(clientInvoicedBasedOn == 1 ?"b.batchdate >= ?) and ":"cdn.deliverydate >= ?) and ")+(clientInvoicedBasedOn == 1 ?"cdn.batch_id=b.batch_id and b.batchdate <= ?  ":"cdn.deliverydate <= ? ") + (printQueResidentialLabel?"":" and cic.invoiceweight = ? ")+ "and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";
				if (clientID != -1)
					sqlStatement += " and cdn.client_link_id = ? ";
				// The row lock is skipped only when both tgForecastGen and
				// printQueResidentialLabel are true, while the invoiceline filter above is dropped
				// when either is true.
				if (!tgForecastGen || !printQueResidentialLabel)			
					sqlStatement += " for update of cdn.clientdeliverynote_id ";
				if (clientID != -1)
					sqlStatement += (clientInvoicedBasedOn == 1 ? "order by 12 desc ":" order by 6 desc ");	
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;			
				
				if (businessUnitID > 0)
				   stmt.setLong(index++, businessUnitID);
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				if(!printQueResidentialLabel) {
					stmt.setInt(index++, invoiceWeigth);
					}		
				if (clientID != -1)
					stmt.setLong(index++, clientID);
				
				rs = stmt.executeQuery();
	
				ClientDeliveryNote cdn = null;
				while (rs.next())
				{
					cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));				
					cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
					// wasNull refers to the last column read, so this must directly follow reading
					// column 3; a null weighing category becomes a null object rather than a
					// category with id 0.
					if(rs.wasNull()) cdn.setWeighingCategory(null);
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
					int idx = 12;
					// A null packing note id is kept as a null packing note, not as a note with id
					// 0.
					long id = rs.getLong(idx++);
					if(rs.wasNull()) {
						cdn.setPackingNote(null);						
					}else {
						cdn.setPackingNote(new PackingNote(id));
					}
					if(clientInvoicedBasedOn == 1) {
						Batch b = new Batch();
						cdn.setBatch(b);
						cdn.getBatch().setBatchDate(rs.getDate(idx++));
						cdn.getBatch().setYear(rs.getInt(idx++));
						cdn.getBatch().setWeek(rs.getInt(idx++));
					}else {
						// The increments keep idx consistent for any column read after this block;
						// no column is currently read after it.
						idx++;
						idx++;
						idx++;
					}
					al.add(cdn);
				}
				
				// The first statement is closed here because the variables are reused; only the
				// second pair is closed in finally.
				rs.close();
				stmt.close();
				
				// Add not weighted customer delivery notes
				sqlStatement= " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id "+(clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ":"");
				sqlStatement += "from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic "+(clientInvoicedBasedOn == 1 ?", batch b ":"")+"where nvl(cdn.invoicebusinessunit_id, 0) = 0 and cdn.customer_link_id = ? and "+(tgForecastGen?"":"nvl(cdn.invoiceline_id, 0) = 0 and ")+
				 "cdn.closingdate is not null and cdn.status <> ? and nvl(cdn.weighingcategory_link_id, 0) = 0 and (cdn.origin = ? or "+(clientInvoicedBasedOn == 1 ?"b.batchdate >= ?) and ":"cdn.deliverydate >= ?) and ")+(clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ?  ":"cdn.deliverydate <= ? ") + 
				 "and cic.customer_id = cdn.customer_link_id and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";
				if (clientID != -1)
					sqlStatement += " and cdn.client_link_id = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);				
				if (clientID != -1)
					stmt.setLong(index++, clientID);
					
				rs = stmt.executeQuery();
				while (rs.next()){
					cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					// This query only returns notes whose weighing category is null or 0, so the
					// category is set to null without reading column 3.
					cdn.setWeighingCategory(null);
					
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
					int idx = 12;
					long id = rs.getLong(idx++);
					if(rs.wasNull()) {
						cdn.setPackingNote(null);						
					}else {
						cdn.setPackingNote(new PackingNote(id));
					}
					if(clientInvoicedBasedOn == 1) {
						Batch b = new Batch();
						cdn.setBatch(b);
						cdn.getBatch().setBatchDate(rs.getDate(idx++));
						cdn.getBatch().setYear(rs.getInt(idx++));
						cdn.getBatch().setWeek(rs.getInt(idx++));
					}else {
						idx++;
						idx++;
						idx++;
					}					
					al.add(cdn);
				}
				// Weighed notes come first, then notes without a weighing category. On any
				// exception the method returns null instead of a list.
				return al;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Stores the invoice line and weight price of the given notes and, with the resident delivery note module,
	 * links the packing note containers to the invoice header.
	 */
	public void setNotesToInvoiced(List cdns) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// One timestamp is shared by all note updates of the call.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		ArrayList pnListToUpdate = new ArrayList();
		long invoiceHeaderID = -1;
		try
		{
			if(cdns == null || cdns.isEmpty())
			{
				return;
			}
			
			String sqlStatement = "update clientdeliverynote set invoiceline_id = ?, weightprice = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			ClientDeliveryNote cdn;

			boolean hasResidentDelNote = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
			
			for (Iterator it = cdns.iterator(); it.hasNext();)
			{
				cdn = (ClientDeliveryNote) it.next();
				// Notes without an invoice line are left unchanged. An invoice line id of -1
				// clears the link by writing null.
				if(cdn.getInvoiceLine() != null)
				{
					if(cdn.getInvoiceLine().getID() == -1)
					{
						stmt.setNull(1, Types.NUMERIC); 
					}
					else
					{
						stmt.setLong(1, cdn.getInvoiceLine().getID());
					}
					
					stmt.setDouble(2, cdn.getWeightPrice());
					stmt.setLong(3, getSysUserID());
					stmt.setTimestamp(4, timestamp);
					stmt.setLong(5, cdn.getID());
					stmt.executeUpdate();
				
					// Packing notes are collected only for notes really linked to an invoice line
					// and only with the resident delivery note module.
					if(hasResidentDelNote && cdn.getInvoiceLine().getID() != -1 && cdn.getPackingNote() != null)
					{
						// The invoice header comes from the first qualifying note; all collected
						// packing notes are assigned to that single header.
						if(invoiceHeaderID == -1)
						invoiceHeaderID = cdn.getInvoiceLine().getInvoiceHeader().getID();
						pnListToUpdate.add(cdn.getPackingNote().getID());
					}
				}
			}
			
			if(invoiceHeaderID != -1)
			{
				stmt.close();
				// The marks produced for the IN condition must equal the number of packing note
				// ids bound from index 4 onward.
				String inClause = prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnListToUpdate.size());
				sqlStatement = "UPDATE PACKINGNOTECONTAINER SET INVOICEHEADER_ID = ?," +
						 "SYSTEMUSER_ID = ?," +
						 "TIMESTAMP = ? WHERE INVOICEHEADER_ID IS NULL AND " + inClause;
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, invoiceHeaderID);
				// The user id here comes from the session profile and the time is taken again,
				// unlike the note update, which uses getSysUserID and the shared timestamp.
				stmt.setLong(2, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
				int i = 4;
				for (Iterator itVar = pnListToUpdate.iterator(); itVar.hasNext();)
				{
					stmt.setLong(i++, (Long)itVar.next());
				}
				stmt.executeUpdate();
				// Invoice status of the packing notes is updated only after their containers have
				// been linked.
				pdPackingNote.updateInvoiceStatus(pnListToUpdate);
			}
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
	 * Tells whether a client delivery note or one of its lines refers to the given invoice line.
	 * 
	 * @param invoiceLineID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryHistory(long invoiceLineID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			try
			{
				// The union returns a row when either the note itself or one of its lines points
				// to the invoice line; one row is enough to answer true.
				String sqlStatement = "select 1\r\n" + 
										"  from CLIENTDELIVERYNOTE CDN\r\n" + 
										" where CDN.INVOICELINE_ID = ?\r\n" + 
										"union\r\n" + 
										"select 1\r\n" + 
										"  from CLIENTDELIVERYNOTE CDN\r\n" + 
										"  left outer join CLIENTDELIVERYNOTELINE CDNL\r\n" + 
										"    on CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID\r\n" + 
										" where CDNL.INVOICELINE_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,invoiceLineID);
				stmt.setLong(2,invoiceLineID);
				rs = stmt.executeQuery();
				// False is also returned after an exception has been handled.
				if(rs.next())
				{
					return true;
				}
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the unclosed client delivery notes of a customer in the date range, with their batch.
	 * 
	 * @param customerID
	 * @param startDate
	 * @param toDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getNotesInfo(long customerID, Date startDate, Date toDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			try{
				String sqlStatement = "select CDN.BATCH_ID, B.BATCHNUMBER, B.BUSINESSUNIT_ID, (SELECT " +
						" BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID)," +
						"  B.YEAR, B.WEEK, B.DAY_ID, CDN.CLIENTDELIVERYNOTE_ID, CDN.CLIENTDELIVERYNOTENUMBER," +
						" CDN.DELIVERYDATE, CDN.ORIGIN" +
						" from CLIENTDELIVERYNOTE CDN , BATCH B  " +
						" where CDN.customer_link_id = ?" +
						" and CDN.DELIVERYDATE >= ?" +
						" and CDN.DELIVERYDATE <= ?" +
						" and nvl(CDN.CLOSINGDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " +
						" AND B.BATCH_ID = CDN.BATCH_ID\n ORDER BY B.BATCHNUMBER, B.BATCH_ID";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, customerID);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, toDate);
				
				ArrayList al = new ArrayList();
				rs = stmt.executeQuery();
				// Columns are read sequentially, so the read order must match the select list
				// exactly; idx is reset for every row.
				int idx = 1;
				while(rs.next()){
					idx = 1;
					Batch batch = new Batch(rs.getLong(idx++));
					batch.setBatchNumber(rs.getLong(idx++));
					BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
					bu.setCode(rs.getString(idx++));
					batch.setBusinessUnit(bu);
					batch.setYear(rs.getInt(idx++));
					batch.setWeek(rs.getInt(idx++));
					batch.setDay(new Day(rs.getLong(idx++)));

					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(idx++));
					cdn.setNoteNumber(rs.getLong(idx++));
					cdn.setDeliveryDate(rs.getDate(idx++));
					cdn.setOrigin(rs.getInt(idx++));
					cdn.setBatch(batch);
					al.add(cdn);
				}
				return al;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
	}
	
}
