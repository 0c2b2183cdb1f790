package obvatia.dal.pwb;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {

	public String getInvoiceNumber(long clientDeliveryNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String invoiceNumbers = "";

		try {
			// The UNION merges invoice numbers reached through the note's lines, through the note
			// itself and through its residential print queue items, and drops duplicates across
			// the three paths. All three placeholders take the same note id.
			stmt = con.prepareStatement("select distinct ih.invoicenumber from clientdeliverynoteline cdnl, invoiceline il, invoiceheader ih where cdnl.clientdeliverinote_id = ? and cdnl.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id " + "union " + "select ih.invoicenumber from clientdeliverynote cdn, invoiceline il, invoiceheader ih where cdn.clientdeliverynote_id = ? and cdn.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id " + "union        \n" + "select ih.invoicenumber  \n" + "from clientdeliverynote cdn, printqueueresidentialitem pri, invoiceheader ih, invoiceline il \n" + "where cdn.clientdeliverynote_id = ? and  \n" + "pri.clientdeliverynote_id = cdn.clientdeliverynote_id and\n" + "il.invoiceline_id = pri.invoiceline_id and  \n" + "il.invoiceheader_id = ih.invoiceheader_id");

			stmt.setLong(1, clientDeliveryNoteID);
			stmt.setLong(2, clientDeliveryNoteID);
			stmt.setLong(3, clientDeliveryNoteID);
			rs = stmt.executeQuery();
			StringBuilder builder = new StringBuilder(invoiceNumbers);
			while (rs.next()) {
				// Every number gets a ", " in front, so the first two characters are cut off
				// afterwards. For example, rows 101 and 205 build ", 101, 205", which becomes
				// "101, 205".
				ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { ", ", "" + rs.getLong(1) });
			}
			invoiceNumbers = builder.toString();
			rs.close();

			// With no rows the builder stays empty, so the result is "" and nothing is cut.
			if (invoiceNumbers.length() > 2) {
				invoiceNumbers = invoiceNumbers.substring(2);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// An error before the builder result is assigned leaves the initial empty string, so
			// callers get "" rather than an exception here.
			return invoiceNumbers;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceNumbers;
	}

	/**
	 * Returns the delivery notes of a customer in the date window that match the flags. When the
	 * residential label flag is off, notes without a weighing category are appended from a second
	 * query. Returns null on any error.
	 */
	public ArrayList getNotInvoicedClientDelNotesForCappedClient(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, boolean tgForecastGen, boolean printQueResidentialLabel) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();

		try {
			// The optional clauses decide which placeholders exist. The binding below must add or
			// skip a value in the same order the text adds or skips a "?".
			String sqlStatement = " select " + "cdn.clientdeliverynote_id," + "       cdn.client_link_id," + "       cdn.weighingcategory_link_id," + "       cdn.grossweight," + "       cdn.tareweight," + "       cdn.deliverydate," + "       cdn.clientdeliverynotenumber, " + "       cic.clientinvoicecategory_id, " + "cdn.processbusinessunit_id, " + "cdn.packingnote_id " + " from clientdeliverynote cdn, " + "       clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic " + " where " + (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "") +
					"   cdn.customer_link_id = ? and " +
					"   cdn.client_link_id = cbi.client_id and " +
					"   cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id " +
					(tgForecastGen || printQueResidentialLabel ? "" : " and nvl(cdn.invoiceline_id, 0) = 0 ") +
					"   and cdn.closingdate is not null and cdn.status <> ?" + (printQueResidentialLabel ? "" : " and cdn.weighingcategory_link_id is not null") +
					"   and (cdn.origin = ? or cdn.deliverydate >= ?)" +
					"   and cdn.deliverydate <= ?" +
					"   and cr.client_id = cdn.client_link_id" +
					(clientID == -1 ? " and ((cic.invoiceto = 0) or " +
							"    (cic.invoiceto = 2 and " +
							"         (cr.clientcategory_id = (select cci.clientcategory_id " +
							"                   from clientcategoryinventory cci, inventorycategory ic " +
							"                   where cci.clientcategory_id = cr.clientcategory_id " +
							"                  and (cci.invoiceto = 1 ) " +
							"                  and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
							"                  and cci.inventorycategory_id = ic.inventorycategory_id)        " +
							(printQueResidentialLabel ? "" : " or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID)") +
							"  ) ) )"
							: " and ((cic.invoiceto = 1) or " +
									"    (cic.invoiceto = 2 " +
									"     and (cr.clientcategory_id = (select cci.clientcategory_id " +
									"                   from clientcategoryinventory cci, inventorycategory ic " +
									"                   where cci.clientcategory_id = cr.clientcategory_id " +
									"                  and (cci.invoiceto = 0 or  cci.invoiceto = 2) " +
									"                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
									"                  and cci.inventorycategory_id = ic.inventorycategory_id) or cr.clientcategory_id is null " +
									" )))");
			// Column 6 is the delivery date, so a single client's notes come newest first; the
			// all-clients list has no order.
			if (clientID != -1) {
				sqlStatement += " and cdn.client_link_id = ? ";
				sqlStatement += " order by 6 desc ";
			}

			// Rows are locked unless both flags are set.
			if (!(tgForecastGen && printQueResidentialLabel)) {
				sqlStatement += " for update of cdn.clientdeliverynote_id ";
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (businessUnitID > 0) {
				stmt.setLong(index++, businessUnitID);
			}
			stmt.setLong(index++, customerID);
			// Placeholder order is status, origin, start date, end date, then the useforinvoicing
			// value used inside the client category subquery.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 8);
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate);
			// This binds the useforinvoicing placeholder present in both client branches.
			stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);
			if (clientID != -1) {
				stmt.setLong(index++, clientID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
				cdn.setClient(new Client(rs.getLong(2)));
				cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
				// wasNull refers to the getLong(3) just read. A null category is stored as null,
				// not as a category with id 0.
				if (rs.wasNull()) {
					cdn.setWeighingCategory(null);
				}
				cdn.setGrossWeight(rs.getDouble(4));
				cdn.setTareWeight(rs.getDouble(5));
				cdn.setDeliveryDate(rs.getDate(6));
				cdn.setNoteNumber(rs.getLong(7));
				cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
				cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
				cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
				long id = rs.getLong(10);
				// A null packing note column becomes a null reference rather than PackingNote(0).
				if (rs.wasNull()) {
					cdn.setPackingNote(null);
				} else {
					cdn.setPackingNote(new PackingNote(id));
				}
				al.add(cdn);
			}
			rs.close();
			stmt.close();

			// This query adds notes with no invoice business unit and no weighing category. It
			// uses no business unit placeholder, so binding starts at the customer.
			if (!printQueResidentialLabel) {
				sqlStatement = " select " +
						"cdn.clientdeliverynote_id, " +
						"cdn.client_link_id, " +
						"cdn.weighingcategory_link_id, " +
						"cdn.grossweight, " +
						"cdn.tareweight, " +
						"cdn.deliverydate, " +
						"cdn.clientdeliverynotenumber, " +
						"cic.clientinvoicecategory_id, " +
						"cdn.processbusinessunit_id, " +
						"cdn.packingnote_id " +
						"from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic, clientresident cr " +
						"where nvl(cdn.invoicebusinessunit_id, 0) = 0 and " +
						"cdn.client_link_id = cbi.client_id and " +
						"cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
						"cdn.customer_link_id = ? and " +
						(tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
						"cdn.closingdate is not null and cdn.status <> ? and nvl(cdn.weighingcategory_link_id, 0) = 0 and " +
						"(cdn.origin = ? or cdn.deliverydate >= ?) and " +
						"cdn.deliverydate <= ? " +
						"   and cr.client_id = cdn.client_link_id" +
						(clientID == -1 ? " and ((cic.invoiceto = 0) or " +
								"    (cic.invoiceto = 2 and " +
								"         (cr.clientcategory_id = (select cci.clientcategory_id " +
								"                   from clientcategoryinventory cci, inventorycategory ic " +
								"                   where cci.clientcategory_id = cr.clientcategory_id " +
								"                  and cci.invoiceto = 1 " +
								"                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
								"                  and cci.inventorycategory_id = ic.inventorycategory_id) or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID))" +
								"   ) )"
								: " and ((cic.invoiceto = 1) or " +
										"    (cic.invoiceto = 2 " +
										"     and (cr.clientcategory_id = (select cci.clientcategory_id " +
										"                   from clientcategoryinventory cci, inventorycategory ic " +
										"                   where cci.clientcategory_id = cr.clientcategory_id " +
										"                  and cci.invoiceto = 0 " +
										"                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
										"                  and cci.inventorycategory_id = ic.inventorycategory_id) or  cr.clientcategory_id is null )))");
				if (clientID != -1) {
					sqlStatement += " and cdn.client_link_id = ? ";
				}

				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				// This query always binds 4 here, because it only runs when the residential label
				// flag is off.
				stmt.setInt(index++, 4);
				if (clientID != -1) {
					stmt.setLong(index++, clientID);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					// Rows here have no weighing category by the WHERE clause, so column 3 is not
					// read.
					cdn.setWeighingCategory(null);
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
					long id = rs.getLong(10);
					if (rs.wasNull()) {
						cdn.setPackingNote(null);
					} else {
						cdn.setPackingNote(new PackingNote(id));
					}
					al.add(cdn);
				}
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns true when the scanned plus counted quantity of the note's lines for the finishing
	 * method is at least maxSort. With no matching lines the sum is null, the comparison returns
	 * no row, and the result is false. Errors also give false.
	 */
	public boolean exceedsMaxSort(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			// The row from dual comes back only when the condition holds, so the presence of a row
			// is the answer.
			sqlStatement = "select 1\n" +
					"  from dual\n" +
					" where ? <= (select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
					"               from clientdeliverynoteline cdnl\n" +
					"              where cdnl.clientdeliverinote_id = ?\n" +
					"                and cdnl.finishingmethod_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, maxSort);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks through the notes that are additional to the given note, with their quantity for the
	 * finishing method. It stops at the first one below maxSort. When none is below, the last row
	 * read is returned. Returns null when there are no rows or on error.
	 */
	public ClientDeliveryNote determineAdditionalClientDeliveryNote(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			sqlStatement = "select sum(cdnl.qtyscannedin + cdnl.qtycountedin),\n" +
					"       cdnl.clientdeliverinote_id\n" +
					"  from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" +
					" where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
					"   and cdn.additionaltonote_id = ?\n" +
					"   and cdnl.finishingmethod_id = ?\n" +
					" group by cdnl.clientdeliverinote_id\n";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();
			long sum = -1;
			long cdnID = -1;
			// The query has no ORDER BY, so which note counts as "first" depends on the database
			// row order.
			while (rs.next()) {
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);

				if (sum < maxSort) {
					break;
				}
			}

			if (cdnID > 0) {
				return new ClientDeliveryNote(cdnID);
			}
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns a one-entry map of the note to use and its current quantity. The given note itself
	 * is preferred when its quantity is below maxSort; otherwise an additional note below maxSort
	 * is used. Returns null when none qualifies or on error.
	 */
	public HashMap<ClientDeliveryNote, Long> getNotFullCDN(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		HashMap<ClientDeliveryNote, Long> deliveryNotes = null;
		try {
			// nvl turns "no lines" into 0, so a note without lines for the method still counts as
			// not full. Priority 1 marks the main note and priority 2 its additional notes, and
			// ordering by it puts the main note first.
			sqlStatement = "select note_and_count.sumcount, note_and_count.note_id\n" +
					"  from (select nvl((select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
					"                     from clientdeliverynoteline cdnl\n" +
					"                    where cdnl.clientdeliverinote_id = ?\n" +
					"                      and cdnl.finishingmethod_id = ?\n" +
					"                    group by cdnl.clientdeliverinote_id),\n" +
					"                   0) sumcount,\n" +
					"               ? note_id,\n" +
					"               1 prio\n" +
					"          from dual\n" +
					"        union\n" +
					"        select sum(cdnl.qtyscannedin + cdnl.qtycountedin) sumcount,\n" +
					"               cdnl.clientdeliverinote_id note_id,\n" +
					"               2 prio\n" +
					"          from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" +
					"         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
					"           and cdn.additionaltonote_id = ?\n" +
					"           and cdnl.finishingmethod_id = ?\n" +
					"         group by cdnl.clientdeliverinote_id) note_and_count\n" +
					" where note_and_count.sumcount < ?\n" +
					" order by prio";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// Placeholders in order: main note id and method for the sum, main note id as note_id,
			// main note id as parent and method for the additional notes, then maxSort.
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, maxSort);

			rs = stmt.executeQuery();
			long sum = -1;
			long cdnID = -1;
			// Only the first row is used. For example, with maxSort 50, a main note at 50 and an
			// additional note at 12, the map holds the additional note with 12.
			if (rs.next()) {
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);

			} else {
				return null;

			}
			deliveryNotes = new HashMap<ClientDeliveryNote, Long>();
			deliveryNotes.put(new ClientDeliveryNote(cdnID), sum);
			return deliveryNotes;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Duplicates all data of the specified client delivery note to a new client delivery note.
	 * 
	 * @param clientDeliveryNoteID
	 *            the id of the client delivery note to be duplicated.
	 * @param batchID
	 *            the batch the new client delivery note should be added to.
	 * @return the id of the new client delivery note.
	 * @throws ServerArchipelException
	 */
	public long duplicateClientDeliveryNote(long clientDeliveryNoteID, long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long newCDNID = -1;

		try {
			String sqlStatement = "insert into clientdeliverynote\n" +
					"  (CLIENTDELIVERYNOTE_ID,\n" +
					"   CLIENTDELIVERYNOTENUMBER,\n" +
					"   SEQUENCENUMBER,\n" +
					"   ADDITIONALTONOTE_ID,\n" +
					"   PROCESSBUSINESSUNIT_ID,\n" +
					"   INVOICEBUSINESSUNIT_ID,\n" +
					"   BATCH_ID,\n" +
					"   CUSTOMER_LINK_ID,\n" +
					"   CLIENT_LINK_ID,\n" +
					"   NAME,\n" +
					"   STREET,\n" +
					"   ZIPCODE,\n" +
					"   CITY,\n" +
					"   STATE,\n" +
					"   ROOMNUMBER,\n" +
					"   ROUTE_ID,\n" +
					"   STOPNUMBER,\n" +
					"   ORIGIN,\n" +
					"   WEIGHINGCATEGORY_LINK_ID,\n" +
					"   TAREWEIGHT,\n" +
					"   GROSSWEIGHT,\n" +
					"   WEIGHTDECIMALS,\n" +
					"   WEIGHINGSEQUENCENUMBER,\n" +
					"   WEIGHINGTIMESTAMP,\n" +
					"   STARTINSCAN,\n" +
					"   STARTOUTSCAN,\n" +
					"   DELIVERYDATE,\n" +
					"   CREATIONDATE,\n" +
					"   CREATIONUSER_ID,\n" +
					"   CLOSINGDATE,\n" +
					"   CLOSINGUSER_ID,\n" +
					"   BOXNUMBER,\n" +
					"   SYSTEMUSER_ID,\n" +
					"   TIMESTAMP,\n" +
					"   REMARK,\n" +
					"   INVOICELINE_ID,\n" +
					"   WEIGHTPRICE,\n" +
					"   INVOICEWEIGHT)\n" +
					"  select ?,\n" +
					"         ?,\n" +
					"         ?,\n" +
					"         ?,\n" +
					"         cdn.PROCESSBUSINESSUNIT_ID,\n" +
					"         cdn.INVOICEBUSINESSUNIT_ID,\n" +
					"         cdn.BATCH_ID,\n" +
					"         cdn.CUSTOMER_LINK_ID,\n" +
					"         cdn.CLIENT_LINK_ID,\n" +
					"         cdn.NAME,\n" +
					"         cdn.STREET,\n" +
					"         cdn.ZIPCODE,\n" +
					"         cdn.CITY,\n" +
					"         cdn.STATE,\n" +
					"         cdn.ROOMNUMBER,\n" +
					"         cdn.ROUTE_ID,\n" +
					"         cdn.STOPNUMBER,\n" +
					"         cdn.ORIGIN,\n" +
					"         cdn.WEIGHINGCATEGORY_LINK_ID,\n" +
					"         cdn.TAREWEIGHT,\n" +
					"         cdn.GROSSWEIGHT,\n" +
					"         cdn.WEIGHTDECIMALS,\n" +
					"         cdn.WEIGHINGSEQUENCENUMBER,\n" +
					"         cdn.WEIGHINGTIMESTAMP,\n" +
					"         cdn.STARTINSCAN,\n" +
					"         cdn.STARTOUTSCAN,\n" +
					"         cdn.DELIVERYDATE,\n" +
					"         cdn.CREATIONDATE,\n" +
					"         cdn.CREATIONUSER_ID,\n" +
					"         cdn.CLOSINGDATE,\n" +
					"         cdn.CLOSINGUSER_ID,\n" +
					"         cdn.BOXNUMBER,\n" +
					"         cdn.SYSTEMUSER_ID,\n" +
					"         cdn.TIMESTAMP,\n" +
					"         cdn.REMARK,\n" +
					"         cdn.INVOICELINE_ID,\n" +
					"         cdn.WEIGHTPRICE,\n" +
					"         cdn.INVOICEWEIGHT\n" +
					"    from clientdeliverynote cdn\n" +
					"   where cdn.clientdeliverynote_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			// The id is fetched before the insert so it can both be bound and returned.
			newCDNID = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");
			stmt.setLong(1, newCDNID);
			stmt.setLong(2, getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
			// One above the highest sequence in the batch. For example, a highest sequence of 7
			// gives 8.
			stmt.setLong(3, getHighestSequenceNumberInBatch(batchID) + 1);
			stmt.setLong(4, clientDeliveryNoteID);
			// Placeholder 4 is the parent link; placeholder 5 selects the source row. When no row
			// has that id, nothing is inserted and the new id is still returned.
			stmt.setLong(5, clientDeliveryNoteID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

		// Stays -1 if an error occurs before an id is fetched.
		return newCDNID;
	}

}
