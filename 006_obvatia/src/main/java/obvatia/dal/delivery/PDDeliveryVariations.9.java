package obvatia.dal.delivery;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

	private PDProductListPerCustomer pdProductListPerCustomer;

	public int getDeliveryAmountFromUnrelatedLoan(java.sql.Date date, long product_id, long size_id, long customer_id, long distribution_Id) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Sums unprocessed adjustments (no packing note, or packing note 0) of origin 1 up to the
		// given date that match an unrelated loan for this customer on product, size, start date,
		// quantity and expected return date.
		String sqlStatement = "select sum(dv.amount)" + " from deliveryvariations dv" + " where  dv.sizedefinition_id = ? and dv.product_id = ? and" + " dv.deliverydate <= ? and dv.origin = 1 and" + " nvl(dv.packingnote_id, 0) = 0 and dv.distributionpoint_id = ? and"
				+ " exists (" + "             select ul.unrelatedloan_id" + "             from UNRELATEDLOAN ul   " + "             where ul.product_id = dv.product_id" + "             and ul.sizedefinition_id = dv.sizedefinition_id" + "             and ul.startdate = dv.deliverydate" + "             and ul.deliveredqty = dv.amount"
				+ "             and ul.expectedreturndate = dv.enddate" + "             and customer_id = ?" + "             )";

		try {

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, size_id);
			stmt.setLong(2, product_id);
			stmt.setDate(3, date);
			stmt.setLong(4, distribution_Id);
			stmt.setLong(5, customer_id);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// SUM over no rows yields SQL NULL, which getInt reads as 0, so the result is 0
				// both when nothing matches and when an error was handled.
				return rs.getInt(1);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return 0;
	}

	public int getAllDeliveryVariationsPLPCSum(int subtype, long product_id, long size_id, long customer_id, long finishing_id, long packingnote_id, long costcenter_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int amount = 0;

		// A size_id or costcenter_id of -1 drops that filter from the query, so -1 means "any
		// size" or "any cost center"; packingnote_id is always bound here, so -1 matches only rows
		// stored with -1.
		String sqlStatement = "select sum(DV.Amount)" + "from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " + "where DV.Origin  = 1 and  DV.Soilcountsubtype = ? " + "\nand DV.Processed = 'Y' " + "\nand DV.PRODUCT_ID = ? " + "\n" + (size_id != -1 ? "and DV.SIZEDEFINITION_ID = ? " + "\n" : "")
				+ "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " + "\nand DEP.CUSTOMER_ID = ? " + "\nand DV.FINISHINGMETHOD_ID = ? " + "\nand DV.PackingNote_ID = ? and DV.Distributionpoint_Id = DP.distributionpoint_id " + "\n" + (costcenter_id != -1 ? "and DP.COSTCENTER_ID = ? " : "");

		int index;

		try {

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// Placeholders are bound in the order they appear in the SQL text, so the index only
			// advances for clauses that were actually added; each optional bind must test the same
			// -1 condition used when the SQL was built.
			stmt.setInt(index++, subtype);
			stmt.setLong(index++, product_id);
			if (size_id != -1) {
				stmt.setLong(index++, size_id);
			}
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, finishing_id);
			stmt.setLong(index++, packingnote_id);
			if (costcenter_id != -1) {
				stmt.setLong(index++, costcenter_id);
			}

			rs = stmt.executeQuery();

			if (rs.next()) {
				amount = rs.getInt(1);
				return amount;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return amount;

	}

	public int getShortageAndRejectedDeliveryVariationsPLPCSum(long product_id, long size_id, long customer_id, long finishing_id, long packingnote_id, long costcenter_id) throws ServerArchipelException {
		int amount = 0;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC("select sum(DV.Amount)", product_id, size_id, customer_id, finishing_id, packingnote_id, costcenter_id, con);

			int index = 1;
			stmt.setLong(index++, product_id);
			if (size_id != -1) {
				stmt.setLong(index++, size_id);
			}
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, finishing_id);
			if (packingnote_id != -1) {
				stmt.setLong(index++, packingnote_id);
			}
			if (costcenter_id != -1) {
				stmt.setLong(index++, costcenter_id);
			}

			rs = stmt.executeQuery();

			if (rs.next()) {
				amount = rs.getInt(1);
				return amount;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return amount;

	}

	public DeliveryVariations loadAdditionalInfoDeliveryVariations(long deliveryVariationsID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryVariations resultDV = null;

		// The same current date is bound to both placeholders, so only the product list entry
		// active today (active date reached, inactive date still ahead) is joined.
		String sqlStatement = "    (select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CHARGEWASHESONLYFORCOG, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.AMOUNT " + "      from DELIVERYVARIATIONS DV, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP "
				+ "      where DV.PRODUCT_ID = PLPC.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND " + "             DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? AND "
				+ "             DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID " + "             and DV.DELIVERYVARIATIONS_ID = ?) ";

		try {

			stmt = con.prepareStatement(sqlStatement);
			int bindIndex = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(bindIndex++, currentDate);
			stmt.setDate(bindIndex++, currentDate);
			stmt.setLong(bindIndex++, deliveryVariationsID);
			rs = stmt.executeQuery();

			if (rs.next()) {

				resultDV = new DeliveryVariations();
				int idx = 1;
				long plpcID = rs.getLong(idx++);
				int chargeWashes = rs.getInt(idx++);
				long productID = rs.getLong(idx++);
				long sizeID = rs.getLong(idx++);
				long finMetID = rs.getLong(idx++);

				ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, productID, sizeID, finMetID, currentDate);
				// Price slot 0 and slot 1 hold -1 when no price is set. If both are -1 the price
				// stays null.
				if (((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1) {
					resultDV.setPrice(null);
				} else if (chargeWashes == 1) {
					if (((Double) prices.get(0)).doubleValue() == -1 || ((Double) prices.get(1)).doubleValue() == -1) {
						if (((Double) prices.get(0)) != -1) {
							resultDV.setPrice((Double) prices.get(0));
						} else {
							resultDV.setPrice((Double) prices.get(1));
						}
					} else {
						resultDV.setPrice(-1.0);
					}
				} else if (chargeWashes == 3) {
					resultDV.setPrice((Double) prices.get(0));
				} else {
					resultDV.setPrice((Double) prices.get(1));
				}
				// The amount is the sixth column and is read only after the price logic, so the
				// column order of the select must be kept.
				resultDV.setAmount(rs.getInt(idx++));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		// Returns null when the delivery variation has no product list entry active today, or when
		// an error was handled.
		return resultDV;
	}

	public boolean isShortageAndRejectedDeliveryVariationsPLPC(long product_id, long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC("select count(*)", product_id, size_id, customer_id, finishing_id, -1, -1, con);

			rs = stmt.executeQuery();

			boolean exists;
			if (rs.next()) {
				// Returns true only when at least one matching shortage or rejected row exists
				// across all packing notes and cost centers.
				exists = rs.getInt(1) > 0;
				return exists;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return false;
	}

	public HashMap getShortageAndRejectedPackingNotesFromDeliveryVariationsPLPC(long product_id, long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
		// Only the keys are used: each distinct packing note id maps to an empty string, so the
		// map acts as a set.
		HashMap packingNotes = new HashMap();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC("select DISTINCT DV.PackingNote_ID", product_id, size_id, customer_id, finishing_id, -1, -1, con);

			rs = stmt.executeQuery();

			while (rs.next()) {
				packingNotes.put(rs.getLong(1), "");
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return packingNotes;
	}

	private PreparedStatement prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(String sqlPrefix, long productId, long sizeId, long customerId, long finishingId, long packingnoteId, long costcenterId, Connection con) throws SQLException {

		// Only origin 1, processed rows with soil count subtypes 2 and 3 are counted. Size,
		// packing note and cost center filters are added only when their id is not -1.
		String sqlStatement = sqlPrefix + " from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " + "where DV.Origin  = 1 and  DV.Soilcountsubtype in (2,3) " + "\nand DV.Processed = 'Y' " + "\nand DV.PRODUCT_ID = ? " + "\n"
				+ (sizeId != -1 ? "and DV.SIZEDEFINITION_ID = ? " + "\n" : "") + "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " + "\nand DEP.CUSTOMER_ID = ? " + "\nand DV.FINISHINGMETHOD_ID = ? " + "\n" + (packingnoteId != -1 ? "and DV.PackingNote_ID = ? " + "\n" : "")
				+ "and DV.Distributionpoint_Id = DP.distributionpoint_id " + "\n" + (costcenterId != -1 ? "and DP.COSTCENTER_ID = ? " : "");

		PreparedStatement stmt = con.prepareStatement(sqlStatement);

		// This method binds its own parameters, and
		// getShortageAndRejectedDeliveryVariationsPLPCSum binds them all again in the same order;
		// both sequences must follow the clause order above.
		int index = 1;
		stmt.setLong(index++, productId);
		if (sizeId != -1) {
			stmt.setLong(index++, sizeId);
		}
		stmt.setLong(index++, customerId);
		stmt.setLong(index++, finishingId);
		if (packingnoteId != -1) {
			stmt.setLong(index++, packingnoteId);
		}
		if (costcenterId != -1) {
			stmt.setLong(index++, costcenterId);
		}

		return stmt;
	}

	public HashMap<String, List<DeliveryVariations>> getAllForPackingNoteLine(ArrayList packingNoteLines) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap<String, List<DeliveryVariations>> deliveryVariations = new HashMap<String, List<DeliveryVariations>>();

		try {

			String sqlStatement = "SELECT DV.DELIVERYVARIATIONS_ID, DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DP.COSTCENTER_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, " + "      DV.AMOUNT, DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE " 
			+ "FROM DELIVERYVARIATIONS DV, PACKINGNOTELINE PNL, REASONCODE RC, DISTRIBUTIONPOINT DP "
					+ "WHERE DV.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND DV.PRODUCT_ID = PNL.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID AND " + "DV.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND " + "DV.UPDATERENTQTY = ? AND " 
					+ "DV.ENDDATE IS NOT NULL AND DV.ADJUSTMENTREASON_ID IS NOT NULL AND " 
					+ "RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND " 
					+ "DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND "
					+ "RC.SAMPLEISSUE = ? AND " + "("
					+ prepareConditionsForSqlInSplitted("PNL.PACKINGNOTELINE_ID", packingNoteLines.size());

			sqlStatement += ") order by DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);

			// Only rows that update the rent quantity ('Y') and whose reason code is not a sample
			// issue ('N') are returned.
			stmt.setString(1, "Y");
			stmt.setString(2, "N");
			int paramIndex = 3;
			for (Iterator iterator = packingNoteLines.iterator(); iterator.hasNext();) {
				// Every element of packingNoteLines must be a Long, or the cast fails and the
				// handled exception leaves the map partly filled or empty.
				stmt.setLong(paramIndex++, ((Long) iterator.next()).longValue());
			}

			rs = stmt.executeQuery();

			List<DeliveryVariations> deliveryVariationsList = new ArrayList<DeliveryVariations>();

			while (rs.next()) {

				int idx = 1;
				long id = rs.getLong(idx++);

				DeliveryVariations dv = new DeliveryVariations();
				dv.setID(id);
				dv.setPackingNote(new PackingNote(rs.getLong(idx++)));
				dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				dv.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
				long productID = rs.getLong(idx++);
				Product product = new Product(productID);
				dv.setProduct(product);
				long sizeID = rs.getLong(idx++);
				SizeDefinition size = new SizeDefinition(sizeID);
				dv.setSizeDefinition(size);
				long finID = rs.getLong(idx++);
				FinishingMethod fin = new FinishingMethod(finID);
				dv.setFinishingMethod(fin);
				dv.setAmount(rs.getInt(idx++));
				dv.setReference(rs.getString(idx++));
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setEndDate(rs.getDate(idx++));

				// Rows are grouped by product, size and finishing method, for example "12*4*1".
				// Because of the ORDER BY, each list keeps reference, delivery date and end date
				// order.
				String key = productID + "*" + sizeID + "*" + finID;
				if (deliveryVariations.containsKey(key)) {
					deliveryVariationsList = deliveryVariations.get(key);
				} else {
					deliveryVariationsList = new ArrayList<DeliveryVariations>();
				}

				deliveryVariationsList.add(dv);

				// Putting the list back is needed only when the list was just created; an existing
				// list was already changed in place.
				deliveryVariations.put(key, deliveryVariationsList);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Unlike the other methods, a failure while closing is not caught here and leaves this
			// method.
			DbUtils.close(rs, stmt);
		}
		return deliveryVariations;

	}

}
