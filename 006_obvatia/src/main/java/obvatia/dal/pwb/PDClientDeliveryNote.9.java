package obvatia.dal.pwb;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> 
{
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;	
	
	/**
	 * Niet Completeren van klantenbon 
	 * 
	 * @param cdnID
	 * @throws ServerArchipelException 
	 */
	public void cancelClientDeliveryNote (long cdnID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now()); 
		String sqlStatement;
		
		try
		{
			// An id of -1 makes the method return without any update.
			if (cdnID == -1) //Voor zekerheid extra validatie
			{
				return;
			}
			
			sqlStatement = "update clientdeliverynote set status = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " 
						+ "where clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Sets the note back to status 1 and records the requesting user and the current time.
			stmt.setInt(1, 1);// Status naar -> In Behandeling Zetten
			stmt.setLong(2, getSysUserID());// User die een opdracht geeft tot cancel
			stmt.setTimestamp(3, timestamp);// Timestamp van het moment waarop de opdracht wordt gegeven tot cancel
			stmt.setLong(4, cdnID);
			stmt.executeUpdate();
			
			return;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Ophalen van klantenbonnen gebruikt bij het exporteren naar Saperion PDF Archiving
	 * 
	 * @param plantID
	 * @throws ServerArchipelException 
	 */
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		
		// Only notes of the given plant that are closed (closingdate set) and not yet archived
		// (pdfarchived = 'N') are selected. The outer join keeps notes that have no invoice
		// business unit.
		sqlStatement = "select cdn.clientdeliverynote_id, cdn.clientdeliverynotenumber,\n" + 
				"       bu.businessunit_id,\n" + 
				"       bu.code,\n" + 
				"       ibu.code,\n" + 
				"       c.customer_id,\n" + 
				"       c.customernumber,\n" + 
				"       cl.clientnumber,\n" + 
				"       cdn.deliverydate,\t\t\t\tc.name, c.legacycustomernumber\n" + 
				"  from clientdeliverynote cdn left outer join businessunit ibu on cdn.invoicebusinessunit_id = ibu.businessunit_id,\n" + 
				"       businessunit       bu,\n" + 
				"       customer           c,\n" + 
				"       client             cl\n" + 
				" where cdn.processbusinessunit_id = bu.businessunit_id\n" + 
				"   and cdn.customer_link_id = c.customer_id\n" + 
				"   and cdn.client_link_id = cl.client_id\n" + 
				"   and bu.plant_id = ?\n" + 
				"   and cdn.closingdate is not null\n" + 
				"   and cdn.pdfarchived = ?\n";
				
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			index = 1;
			stmt.setLong(index++, plantID);
			stmt.setString(index++, "N");
			
			rs = stmt.executeQuery();
			ClientDeliveryNote note = null;
			while (rs.next())
			{
				// The column index is reset for every row, and the reads must follow the select
				// list order exactly.
				index = 1;
				note = new ClientDeliveryNote(rs.getLong(index++));
				note.setNoteNumber(rs.getLong(index++));
				
				BusinessUnit businessUnit = new BusinessUnit(rs.getLong(index++));
				businessUnit.setCode(rs.getString(index++));
				note.setProcessBU(businessUnit);
				
				String code = rs.getString(index++);
				// The invoice business unit is attached only when its code is not NULL. It carries
				// a code but no id.
				if(!rs.wasNull())
				{
					BusinessUnit invoicingBusinessUnit = new BusinessUnit();
					invoicingBusinessUnit.setCode(code);
					note.setInvoiceBU(invoicingBusinessUnit);
				}
				
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				note.setCustomer(customer);
				
				Client client = new Client();
				client.setClientNumber(rs.getLong(index++));
				note.setClient(client);
				
				note.setDeliveryDate(rs.getDate(index++));
				
				customer.setName(rs.getString(index++));
				customer.setLegacyCustomerNumber(rs.getString(index++));
				
				// Each note is handed to the export process as soon as it is read, so one failing
				// note stops the rest of the loop through the catch block.
				process.exportClientDeliveryNote(sendReportsFromServer,  note);
			}

			return;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Get list of clientDeliverynote, including lines using Batch_ID
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch (long batchID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList<DTOClientDeliveryNote> list = null;
		int i;
		
		sqlStatement = 
				"select cdn.clientdeliverynote_id,\n" +
				"       cdn.customer_link_id,\n" +
				"       cdn.client_link_id,\n" +
				"       cdn.deliverydate,\n" +
				"       cdn.closingdate,\n" +
				"       cdn.weighingcategory_link_id,\n" +
				"       cdn.grossweight,\n" +
				"       cdn.tareweight,\n" +
				"       cdn.processbusinessunit_id,\n" +
				"       cdn.invoicebusinessunit_id,\n" +
				"       (select b.batchdate from batch b where b.batch_id=?),\n" +
				"       cdn.packingnote_id\n" +
				"  from clientdeliverynote cdn\n" +
				" where cdn.batch_id = ?\n";

		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			i = 1;
			// The batch id is bound twice: once for the batch date subquery and once for the where
			// clause.
			stmt.setLong(i++, batchID);
			stmt.setLong(i++, batchID);

			rs = stmt.executeQuery();
			DTOClientDeliveryNote note;
			while (rs.next())
			{
				// The list is created on the first row only, so a batch without notes returns
				// null, not an empty list.
				if (list == null)
				{
					list = new ArrayList<DTOClientDeliveryNote>();
				}
				
				note = new DTOClientDeliveryNote(rs.getLong(1));
				note.setCustomerID(rs.getLong(2));
				note.setClientID(rs.getLong(3));
				note.setDeliveryDate(rs.getDate(4));
				note.setClosingDate(rs.getDate(5));
				note.setWeighingCategoryID(rs.getLong(6));
				note.setGrossWeight(rs.getDouble(7));
				note.setTareWeight(rs.getDouble(8));
				note.setProcessBussinesUnitID(rs.getLong(9));
				note.setInvoiceBussinesUnitID(rs.getLong(10));
				note.setBatchDate(rs.getDate(11));
				note.setPackingNoteID(rs.getLong(12));
				
				// The lines are loaded with a separate query for each note.
				note.setNoteLines(pdClientDeliveryNoteLine.loadAll(note.getID(), false));
				list.add(note);
			}
			
			return list;
		}
		catch (Exception e)
		{
			// Errors are passed to the exception handler, and null is returned when control comes
			// back.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Zoekt en haalt een Lege Doos op door Client id en Batch id mee te geven
	 *
	 * @param clientID
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		
		try
		{
			sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.EMPTIED from CLIENTDELIVERYNOTE CDN "
						+ "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ?";
			
			stmt = con.prepareStatement(sqlStatement);  
			
			stmt.setLong(1, clientID); 
			stmt.setLong(2, batchID); 
			
			rs = stmt.executeQuery();
				
			// Only the first matching row is used; when no row exists, null is returned.
			if (!rs.next())
			{
				return null;
			}
			
			ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
			// The emptied column is read as an int.
			cdn.setEmptied(rs.getInt(2));
	
			return cdn; 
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
	 * Get list of lines of the ClientDeliverynotes of supplied batch, where the packingnote is not completed yet<br>
	 * including lines that do not have a packingnote yet
	 * 
	 * NOTE: return null if there are no lines
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(long batchID, int presortNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList<ResidentialDeliveryNoteLine> list = null;
		int i;
		ResidentialDeliveryNoteLine rdn;
		long id;
		// The packing-note status with code "30" is looked up per call; rows whose packing note
		// has that status are excluded by the query below.
		long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		//TODO -> Alle magic stings moeten naar constante variabelen
		
		sqlStatement = "select cdn.customer_link_id, " +
				"       nvl(d1.department_id, d2.department_id), " +
				"       nvl(d1.occupancy, d2.occupancy), " +
				"       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"       nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
				"       nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), " +
				"       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"       cdn.processbusinessunit_id, " +
				"       (select bu.code from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) processBuCode, " +
				"       (select bu.plant_id from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) plantID, " +
				"       cdn.internalprocessingbu_id, " +
				"       coalesce(max(cdn.invoicebusinessunit_id), max(cdnl.invoicebusinessunit_id), cdn.processbusinessunit_id) invoicebusinessunit_id, " +
				"       max(cdn.packingnote_id), " +
				"       min(cdn.deliverydate), " +
				"       min(cdn.route_id), " +
				"       min(cdn.stopnumber), " +
				"       min(cdn.routecontrol_id), " +
				"       min(cdn.stop_id), " +
				"       cdnl.product_link_id, " +
				"       (select p.packingsequence from product p where p.product_id = cdnl.product_link_id) packingsequence, " +
				"       (select p.typeofmerchandise from product p where p.product_id = cdnl.product_link_id) tom, " +
				"       cdnl.sizedefinition_link_id, " +
				"       cdnl.finishingmethod_id, " +
				"       sum(cdnl.qtyscannedout + cdnl.qtycountedout) " +
				"  from clientdeliverynote cdn " +
				"  left outer join packingnote pn " +
				"    on cdn.packingnote_id = pn.packingnote_id, clientdeliverynoteline cdnl, " +
				" client c " +
				"  left outer join(clientresident cr " +
				"  join(departmentroom dr " +
				"  join(distributionpoint dp1 " +
				"  join department d1 " +
				"    on dp1.department_id = d1.department_id) on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"  left outer join(clientprivateperson cpp " +
				"  join(distributionpoint dp2 " +
				"  join department d2 " +
				"    on dp2.department_id = d2.department_id) on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				" where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
				"   and cdn.client_link_id = c.client_id " +
				"   and cdn.batch_id = ? " +
				"   and (cdn.packingnote_id is null or " +
				"       (cdn.packingnote_id is not null and pn.status_id <> ?)) " +
				"   and (nvl((select pb.closed " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"        or nvl((select pb.rdncreated " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"        or cdn.presortnumber = ?) " +
				" group by cdn.customer_link_id, " +
				"          nvl(d1.department_id, d2.department_id), " +
				"          nvl(d1.occupancy, d2.occupancy), " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
				"          nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          cdnl.product_link_id, " +
				"          cdnl.sizedefinition_link_id, " +
				"          cdnl.finishingmethod_id " +
				" having sum(cdnl.qtyscannedout + cdnl.qtycountedout) <> 0 " +
				" order by cdn.customer_link_id, " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          max(cdn.packingnote_id), " +
				"          min(cdn.deliverydate) ";

		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			i = 1;
			// Bind order follows the placeholders: batch, excluded packing-note status, presort
			// number.
			stmt.setLong(i++, batchID);
			stmt.setLong(i++, statusPNProcessed);
			stmt.setInt(i++, presortNumber);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Returns null when no group qualifies, as the method comment states.
				if (list == null)
				{
					list = new ArrayList<ResidentialDeliveryNoteLine>();
				}
				
				i = 1;
				rdn = new ResidentialDeliveryNoteLine();
				rdn.setCustomer(new Customer(rs.getLong(i++)));
				rdn.setDepartment(new Department(rs.getLong(i++)));
				rdn.getDepartment().setOccupancy(rs.getShort(i++));
				rdn.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				rdn.getDistributionPoint().setRemarkOnPackingNote(rs.getString(i++));
				rdn.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(i++));
				rdn.setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				rdn.setProcessBU(new BusinessUnit(rs.getLong(i++)));
				rdn.getProcessBU().setCode(rs.getString(i++));
				rdn.getProcessBU().setPlant(new Plant(rs.getLong(i++)));
				// getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing business
				// unit from id 0.
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setInternalBU(null);
				}
				else
				{
					rdn.setInternalBU(new BusinessUnit(id));
				}
				// The invoice column falls back to the process business unit through coalesce.
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setInvoiceBU(null);
				}
				else
				{
					rdn.setInvoiceBU(new BusinessUnit(id));
				}
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setPackingNote(null);
				}
				else
				{
					rdn.setPackingNote(new PackingNote(id));
				}
				rdn.setDeliveryDate(rs.getDate(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setRoute(null);
				}
				else
				{
					rdn.setRoute(new Route(id));
				}
				// A null stop number is read as 0.
				rdn.setStopNumber(rs.getInt(i++));
				// Route control and stop are left unset, not set to null, when the column is NULL.
				id = rs.getLong(i++);
				if (!rs.wasNull())
				{
					rdn.setRouteControl(new RouteControl(id));
				}
				id = rs.getLong(i++);
				if (!rs.wasNull())
				{
					rdn.setStop(new Stop(id));
				}
				rdn.setProduct(new Product(rs.getLong(i++)));
				rdn.getProduct().setPackingSequence(rs.getInt(i++));
				rdn.getProduct().setTypeOfMerchandise(rs.getInt(i++));
				rdn.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
				rdn.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
				rdn.setQtyOut(rs.getInt(i++));
			
				list.add(rdn);
			}
			
			return list;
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
	 * Get list of weight lines of the ClientDeliverynotes of supplied batch, where the packingnote is not completed yet<br>
	 * 
	 * NOTE: return null, if nothing
	 * 
	 * @param batchID
	 * @return list or null
	 * @throws ServerArchipelException 
	 */
	public ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(long batchID, int presortNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList<ResidentialDeliveryNoteLineWeight> list = null;
		int i;
		ResidentialDeliveryNoteLineWeight rdnw;
		long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		// Same batch, packing-note and presort filters as the line query, restricted to notes that
		// have a weighing category. Gross and tare are summed per group, e.g. two notes of 12.5
		// and 7.5 gross give 20.0.
		sqlStatement = "select cdn.customer_link_id, " +
				"       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"       cdn.processbusinessunit_id, " +
				"       cdn.internalprocessingbu_id, " +
				"       max(cdn.invoicebusinessunit_id), " +
				"       cdn.weighingcategory_link_id, " +
				"       sum(cdn.grossweight), " +
				"       sum(cdn.tareweight), " +
				"       max(cdn.weightdecimals), " +
				"       max(cdn.weighingtimestamp) " +
				"  from clientdeliverynote cdn " +
				"  left outer join packingnote pn " +
				"    on cdn.packingnote_id = pn.packingnote_id, " +
				" client c " +
				"  left outer join(clientresident cr " +
				"  join(departmentroom dr " +
				"  join(distributionpoint dp1 " +
				"  join department d1 " +
				"    on dp1.department_id = d1.department_id) on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"  left outer join(clientprivateperson cpp " +
				"  join(distributionpoint dp2 " +
				"  join department d2 " +
				"    on dp2.department_id = d2.department_id) on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				" where cdn.client_link_id = c.client_id " +
				"   and cdn.batch_id = ? " +
				"   and (cdn.packingnote_id is null or " +
				"       (cdn.packingnote_id is not null and pn.status_id <> ?)) " +
				"   and cdn.weighingcategory_link_id is not null " +
				"   and (nvl((select pb.closed " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"        or nvl((select pb.rdncreated " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"        or cdn.presortnumber = ?) " +
				" group by cdn.customer_link_id, " +
				"          nvl(d1.department_id, d2.department_id), " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
				"          nvl(dp2.remarkondeliverynote, dp2.remarkondeliverynote), " +
				"          nvl(d1.occupancy, d2.occupancy), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          cdn.weighingcategory_link_id " +
				" order by cdn.customer_link_id, " +
				"          nvl(d1.department_id, d2.department_id), " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          cdn.weighingcategory_link_id";

		
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			i = 1;
			stmt.setLong(i++, batchID);
			stmt.setLong(i++, statusPNProcessed);
			stmt.setInt(i++, presortNumber);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Returns null when no weight group qualifies.
				if (list == null)
				{
					list = new ArrayList<ResidentialDeliveryNoteLineWeight>();
				}
				
				i = 1;
				rdnw = new ResidentialDeliveryNoteLineWeight();
				rdnw.setCustomer(new Customer(rs.getLong(i++)));
				rdnw.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				rdnw.setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				rdnw.setProcessBU(new BusinessUnit(rs.getLong(i++)));
				// These ids are read without a wasNull check, so a NULL column arrives as a
				// business unit with id 0.
				rdnw.setInternalBU(new BusinessUnit(rs.getLong(i++)));
				rdnw.setInvoiceBU(new BusinessUnit(rs.getLong(i++)));
				rdnw.setWeighingCategory(new WeighingCategory(rs.getLong(i++)));
				rdnw.setGrossWeight(rs.getDouble(i++));
				rdnw.setTareWeight(rs.getDouble(i++));
				rdnw.setWeightDecimals(rs.getInt(i++));
				rdnw.setWeighingtimestamp(rs.getTimestamp(i++));
				
				list.add(rdnw);
			}
			
			return list;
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
	
}
