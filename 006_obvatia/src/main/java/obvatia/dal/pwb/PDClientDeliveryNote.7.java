package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Check if none of the delivery notes in batch has an invoiced line or special charge
	 * 
	 * @param long batchID: the batch ID
	 * @return true if delivery date can be modified (nothing is invoiced yet)
	 */
	public boolean getChangeDelDateInBatch(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;

		try {
			sqlStatement = ""
					+ " select CDN.CLIENTDELIVERYNOTE_ID "
					+ "from CLIENTDELIVERYNOTE CDN   "
					+ "where CDN.Batch_Id = ?   "
					+ "and (exists (select CDNSC.ClientDeliveriNote_Id "
					+ "from CLIENTDELIVERYNOTESPECCHARGE CDNSC "
					+ "where     \tCDNSC.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id "
					+ "and CDNSC.InvoiceLine_Id is not null )  "
					+ "\t\t or exists (select CDNL.ClientDeliveriNote_Id "
					+ "from CLIENTDELIVERYNOTELINE CDNL "
					+ "where \t\t\t\tCDNL.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id "
					+ "and CDNL.InvoiceLine_Id is not null ))";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after the exception handler returns, so a failed query reports the date as
		// not changeable.
		return false;
	}

	/**
	 * Modify delivery date for each delivery note in a batch
	 * 
	 * @param long batchID: the batch ID
	 * @param Date newDate: delivery date
	 */
	public void updateDelDateInBatch(long batchID, Date newDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;

		try {
			sqlStatement = ""
					+ " update CLIENTDELIVERYNOTE "
					+ "    set DELIVERYDATE  = ?, "
					+ "        SYSTEMUSER_ID = ?, "
					+ "        TIMESTAMP     = ? "
					+ "  where BATCH_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setDate(1, newDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, batchID);

			stmt.executeUpdate();
			
			// If the module lookup fails, the error is handled and the packing notes are left
			// unchanged, as if the module were absent.
			boolean hasRESIDENTDELNOTE = false;
			try {
				hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			
			if(hasRESIDENTDELNOTE) {
				// The statement is reused, so the first one is closed before the packing note
				// update is prepared.
				stmt.close();
				
				// Packing notes are found through the batch's delivery notes, so they get the same
				// date, user and timestamp as those notes.
				sqlStatement = ""
						+ " update PACKINGNOTE PN"
						+ "    set PN.DELIVERYDATE = ?,"
						+ "        PN.SYSTEMUSER_ID = ?,"
						+ "        PN.TIMESTAMP = ?"
						+ "  where PN.PACKINGNOTE_ID in " 
						+ "       (SELECT CDN.PACKINGNOTE_ID "
						+ "          FROM CLIENTDELIVERYNOTE CDN "
						+ "         WHERE CDN.BATCH_ID = ?) ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setDate(1, newDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(4, batchID);

				stmt.executeUpdate();
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	public Date getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;

		try {
			sqlStatement = ""
					+ " select min(DELIVERYDATE) "
					+ "from CLIENTDELIVERYNOTE   "
					+ "where Batch_Id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			// min() always returns exactly one row, so with no notes in the batch the date comes
			// back as SQL NULL and getDate yields null.
			if (!rs.next()) {
				return null;
			} else {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOClientDeliveryNoteForWeb> al = null;
		String sqlStatement;
		
		// The default of 13 weeks is used when the setting cannot be read.
		int clientDelNoteHistory = 13;
		try {
			clientDelNoteHistory = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTDELNOTEHISTORY");
		} catch (Exception ex) {
			clientDelNoteHistory = 13;
		}

		try {
			sqlStatement = "select cdl.clientdeliverynote_id," + "\n"
					+ "       cdl.clientdeliverynotenumber," + "\n"
					+ "       cdl.deliverydate," + "\n"
					+ "       cdl.remark," + "\n"
					+ getCFsDescriptionSubSelectForWeb("cdl.weighingcategory_link_id", "weighingcategory") + "," + "\n"
					+ "       cdl.grossweight," + "\n"
					+ "       cdl.tareweight," + "\n"
					+ "\t\t\t\t(select sum(cdnl.qtyscannedout + cdnl.qtycountedout) from clientdeliverynoteline cdnl where cdnl.clientdeliverinote_id = cdl.clientdeliverynote_id)" + "\n"
					+ "  from clientdeliverynote cdl" + "\n"
					+ " where cdl.client_link_id = ?" + "\n"
					+ "  and cdl.deliverydate > ? " + " order by cdl.clientdeliverynotenumber desc";

			// Parameters 1 and 2 are the language ids and parameter 3 is the client. The
			// sub-select inserted before the where clause must therefore hold exactly two
			// placeholders, or the bindings shift.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webLanguages.getWebUserLanguageID());
			stmt.setLong(2, webLanguages.getWebUserPlantLanguageID());
			stmt.setLong(3, clientID);

			// only notes delivered within the configured number of weeks
			Date deliveryDate = ABSDateUtils.getDatePlusDays(ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now())), (clientDelNoteHistory * -7));
			stmt.setDate(4, deliveryDate);

			rs = stmt.executeQuery();

			int index;

			DTOClientDeliveryNoteForWeb cdl = null;
			al = new ArrayList<DTOClientDeliveryNoteForWeb>(rs.getFetchSize());

			index = -1;

			while (rs.next()) {
				index = 1;

				cdl = new DTOClientDeliveryNoteForWeb(rs.getLong(index++));

				cdl.setNoteNumber(rs.getLong(index++));
				cdl.setDeliveryDate(rs.getDate(index++));
				cdl.setRemark(rs.getString(index++));
				cdl.setWeightSequenceNumber(rs.getString(index++));
				cdl.setGrossWeight(rs.getDouble(index++));
				cdl.setTareWeight(rs.getDouble(index++));
				// The quantity column is a sum over the note lines. A note without lines gives
				// NULL, which getInt reads as 0.
				cdl.setQuantityOut(rs.getInt(index++));

				al.add(cdl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@SuppressWarnings({ "unchecked", "null" })
	public ArrayList getClientDelNotesForDirectInvoice(long businessUnitID, ArrayList batches) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		String sqlStatement = null;

		try {
			if (batches != null && !batches.isEmpty()) {
				int nrBatches = batches.size();
				int j = 0;

				// the batch ids are bound in chunks of at most 1000 per query
				Iterator itVar = batches.iterator();
				Iterator itValue;

				itValue = batches.iterator();

				while (itVar.hasNext() && nrBatches > 0) {
					if (j % 1000 == 0) {
						// A new chunk starts here, so the result set and statement of the previous
						// chunk are closed first.
						DbUtils.close(rs, stmt);

						sqlStatement = "select distinct cdn.clientdeliverynote_id, b.batch_id, cdn.customer_link_id, cdn.client_link_id, cdn.processbusinessunit_id, cdn.packingnote_id "
								+ " from batch b, clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic, clientdeliverynoteline cdnl "
								+ "where (cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and"
								+ "         cic.clientinvoicetype = 1 and"
								+ "        cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and"
								+ "        cdn.client_link_id = cbi.client_id and"
								+ "         b.batch_id = cdn.batch_id and"
								+ "        cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id and"
								+ "        nvl(cdnl.invoiceline_id, 0) = 0 and"
								+ "         b.batch_id in (? ";
						j++;
					}

					itVar.next();

					if (nrBatches != 1) {
						sqlStatement = sqlStatement + ", ? ";
						j++;
					}

					if (j == 0) {
						continue;
					}

					// A statement runs when all remaining batches are in it, or when it holds 1000
					// ids.
					if ((nrBatches < 1000 && j == nrBatches) || (j % 1000 == 0)) {
						sqlStatement = sqlStatement + ") "
								+ " order by 3";
						logger.debug("sqlStatement = " + sqlStatement);

						stmt = con.prepareStatement(sqlStatement);
						int index = 1;
						// The business unit is always parameter 1. The batch ids follow, in list
						// order.
						stmt.setLong(index++, businessUnitID);
						long batchID;

						// itValue advances in step with itVar, so exactly j batches are taken for
						// the j placeholders.
						for (int i = 0; i < j; i++) {
							// Elements of the list must be Batch objects.
							batchID = ((Batch) itValue.next()).getID();
							stmt.setLong(index++, batchID);
						}

						rs = stmt.executeQuery();

						while (rs.next()) {
							ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
							cdn.setBatch(new Batch(rs.getLong(2)));
							cdn.setCustomer(new Customer(rs.getLong(3)));
							cdn.setClient(new Client(rs.getLong(4)));
							cdn.setProcessBU(new BusinessUnit(rs.getLong(5)));

							al.add(cdn);
						}

						// The batches just queried are subtracted, and j restarts at 0 so the next
						// pass opens a new statement.
						nrBatches -= j;
						j = 0;
					}
				}
			}
			DbUtils.close(rs, stmt);
			// A null or empty batch list returns an empty list. Null is returned only after an
			// exception has been handled.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@SuppressWarnings({ "unchecked", "null" })
	public ArrayList getNotInvoicedClientDelNotesDirect(ArrayList cdnIDs, boolean tgForecastGen) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		String sqlStatement = null;

		try {
			if (cdnIDs != null && !cdnIDs.isEmpty()) {
				int nrCdn = cdnIDs.size();
				int j = 0;

				// the delivery note ids are bound in chunks of at most 1000 per query
				Iterator itVar = cdnIDs.iterator();
				Iterator itValue;

				itValue = cdnIDs.iterator();

				while (itVar.hasNext() && nrCdn > 0) {
					if (j % 1000 == 0) {
						// The same chunking as the batch query applies: j counts the placeholders
						// and a statement runs once all ids are in it or 1000 are reached.
						DbUtils.close(rs, stmt);

						sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, "
								+ " cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, "
								+ "cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id "
								+ "from clientdeliverynote cdn ";

						sqlStatement = sqlStatement
								+ ", clientbillinginfo cbi, clientinvoicecategory cic "
								+ "where cdn.closingdate is not null and cdn.weighingcategory_link_id is not null and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "
								+ "cdn.clientdeliverynote_id in (? ";
						j++;
					}

					itVar.next();

					if (nrCdn != 1) {
						sqlStatement = sqlStatement + ", ? ";
						j++;
					}

					if (j == 0) {
						continue;
					}

					if ((nrCdn < 1000 && j == nrCdn) || (j % 1000 == 0)) {

						sqlStatement = sqlStatement + ")";
						// Results are ordered by column 6, the delivery date, newest first.
						sqlStatement = sqlStatement + " order by 6 desc ";
						// When not generating a forecast, the selected delivery notes are locked
						// for the rest of the transaction.
						if (!tgForecastGen) {
							sqlStatement = sqlStatement + " for update of cdn.clientdeliverynote_id ";
						}

						logger.debug("sqlStatement = " + sqlStatement);

						stmt = con.prepareStatement(sqlStatement);
						int index = 1;
						long cdnID;

						for (int i = 0; i < j; i++) {
							// Elements of the list must be ClientDeliveryNote objects. Only their
							// ids are bound, and there is no leading extra parameter here.
							cdnID = ((ClientDeliveryNote) itValue.next()).getID();
							stmt.setLong(index++, cdnID);
						}

						rs = stmt.executeQuery();

						ClientDeliveryNote cdn = null;
						while (rs.next()) {
							cdn = new ClientDeliveryNote(rs.getLong(1));

							cdn.setClient(new Client(rs.getLong(2)));
							cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
							// wasNull refers to column 3, so a NULL weighing category leaves the
							// note without one instead of an object with id 0.
							if (rs.wasNull()) {
								cdn.setWeighingCategory(null);
							}

							cdn.setGrossWeight(rs.getDouble(4));
							cdn.setTareWeight(rs.getDouble(5));
							cdn.setDeliveryDate(rs.getDate(6));
							cdn.setNoteNumber(rs.getLong(7));

							// The billing info is created with the client id from column 2.
							cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
							cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
							cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
							cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));

							cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));

							al.add(cdn);
						}

						nrCdn -= j;
						j = 0;
					}
				}
			}
			DbUtils.close(rs, stmt);
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "null" })
	public ArrayList updateCDNForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String sqlStatement = null;

		try {
			sqlStatement = " SELECT DISTINCT LSS.LTXSORTSESSION_ID, "
					+ "CDN.CLIENTDELIVERYNOTE_ID, "
					+ "MIN( LSSL.ROWCODE ), "
					+ "MIN (LSSL.POSITIONCODE) "
					+ " FROM CLIENTDELIVERYNOTE CDN, LTXSORTSESSIONLOCATION LSSL, LTXSORTSESSIONLOCCONTENTS LSSLC , LTXSORTSESSION LSS "
					+ " WHERE LSSL.LTXSORTSESSION_ID = LSS.LTXSORTSESSION_ID  "
					+ " AND LSSLC.LTXSORTSESSIONLOCATION_ID = LSSL.LTXSORTSESSIONLOCATION_ID  "
					+ " AND CDN.CLIENTDELIVERYNOTE_ID = LSSLC.CLIENTDELIVERYNOTE_ID "
					+ " and lss.ltxsortsession_id = ? "
					+ " GROUP BY LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID "
					+ "ORDER BY MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, ltxSortSessionID);

			rs = stmt.executeQuery();

			int index;
			ClientDeliveryNote cdn = null;
			al = new ArrayList(rs.getFetchSize());
			index = -1;

			while (rs.next()) {
				// Column 1, the sort session id, is skipped; reading starts at the delivery note
				// id.
				index = 1;
				index++;
				cdn = new ClientDeliveryNote(rs.getLong(index++));

				int row = rs.getInt(index++);
				int pos = rs.getInt(index++);
				// Box number = row * 10 + position. Row 3 at position 4 gives 34. A position of 10
				// or more spills into the next row's range.
				int boxnumber = row * 10 + pos;
				// Each note is updated as its row is read, in the order of the lowest row code and
				// then the lowest position code.
				updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn.getID(),
						"BOXNUMBER", boxnumber, 2);

				al.add(cdn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public int getSpecialChargeQty(long specialChargeID, long deliveryNoteID, int clientInvoicedBasedOn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int count = 0;
		
		try {
			// An invoice basis of 0 counts the outgoing scanned and counted quantities. Any other
			// value counts the incoming ones.
			sqlStatement = "" +
				 "select " + (clientInvoicedBasedOn == 0 ? "cdnl.qtyscannedout + cdnl.qtycountedout\n" : "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
				 "from clientdeliverynoteline cdnl, clientdeliverynote dn, productgroupcharge pgc, \n" +
				 "product p\n" +
				 "where cdnl.product_link_id = p.product_id\n" +
				 "and p.productgroup_id = pgc.productgroup_id  \n" +
				 "and dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
				 "and dn.clientdeliverynote_id = ? \n" +
				 "and pgc.specialcharge_id = ? \n" +
				 "union \n" +
				 "select " + (clientInvoicedBasedOn == 0 ? "cdnl.qtyscannedout + cdnl.qtycountedout\n" : "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
				 "from clientdeliverynoteline cdnl, clientdeliverynote dn,productfinishingmethodcharge pfc\n" +
				 "where dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
				 "and  pfc.product_id = cdnl.product_link_id\n" +
				 "and pfc.finishingmethod_id = cdnl.finishingmethod_id\n" +
				 "and dn.clientdeliverynote_id = ? \n" +
				 "and pfc.specialcharge_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// The note and charge ids are bound twice, once for each branch of the union, in the
			// same order.
			stmt.setLong(idx++, deliveryNoteID);
			stmt.setLong(idx++, specialChargeID);
			stmt.setLong(idx++, deliveryNoteID);
			stmt.setLong(idx++, specialChargeID);
					
			rs = stmt.executeQuery();
						
			while (rs.next()) {
				count += rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns 0 when no line matches or the query fails.
		return count;
	}
}
