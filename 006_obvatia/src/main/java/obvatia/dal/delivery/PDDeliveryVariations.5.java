package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations>
{

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public ArrayList getCleanUpCollection(java.sql.Date fromDeliveryDate, java.sql.Date toDeliveryDate, java.sql.Date fromCreationDate, java.sql.Date toCreationDate,
			long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6,
			boolean origin7, boolean origin8, boolean origin9, boolean origin10, boolean origin14, boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = "select A.DELIVERYVARIATIONS_ID, A.DISTRIBUTIONPOINT_ID, C.DEPARTMENTNUMBER " + "\n from DELIVERYVARIATIONS A, DISTRIBUTIONPOINT B, DEPARTMENT C, CUSTOMER D " + "\n"
					+ (onlyCurrentBUForDataHistory
							? ", PRODUCT P, PRODUCTGROUP PG, BUSINESSUNITACTIVITIES BUA "
									+ "\n"
							: "") + " where A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID "
					+ "\n\t\tand B.DEPARTMENT_ID = C.DEPARTMENT_ID " + "\n\t\tand C.CUSTOMER_ID = D.CUSTOMER_ID " + "\n"
					+ (onlyCurrentBUForDataHistory
							? " \tand A.PRODUCT_ID = P.PRODUCT_ID " + "\n\tand P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " + "\n\tand PG.ACTIVITY_ID = BUA.ACTIVITY_ID "
									+ "\n\tand BUA.BUSINESSUNIT_ID = ? "
							: "")
					+ (onlyCurrentBUForCustomer
							? "\t\tand (D.DEFAULTBUSINESSUNIT_ID = ? or exists " + "\n        (select CA.CUSTOMER_ID " + "\n           from CUSTOMERACTIVITIES CA "
									+ "\n          where D.CUSTOMER_ID = CA.CUSTOMER_ID " + "\n            and CA.PROCESSBUSINESSUNIT_ID = ?)) " + "\n"
							: "")
					+ "\t\tand TRUNC(A.DELIVERYDATE) >= ? " + "\n\t\tand TRUNC(A.DELIVERYDATE) <= ? " + "\n\t\tand TO_DATE(A.TIMESTAMP) >= ? "
					+ "\n\t\tand TO_DATE(A.TIMESTAMP) <= ? " + "\n";
			StringBuilder sqlWhere = new StringBuilder("");
			// A code of 0 or any value other than 1 or 2 adds no PROCESSED condition. The quantity
			// and type codes follow the same rule.
			if (status == 1)
			{
				sqlWhere.append("\t\tand PROCESSED = 'N' ");

			}
			else if (status == 2)
			{
				sqlWhere.append(" \tand PROCESSED = 'Y' ");
			}

			if (quantity == 1)
				sqlWhere.append("\t\tand AMOUNT > 0 ");
			else if (quantity == 2)
				sqlWhere.append("\t\tand AMOUNT < 0 ");

			if (type == 1)
				sqlWhere.append("\t\tand FIXEDAMOUNT = 'Y' ");
			else if (type == 2)
				sqlWhere.append("\t\tand FIXEDAMOUNT = 'N' ");

			// A value of -1 means the bound is absent. The numbers are concatenated into the SQL
			// as literals, not bound as parameters.
			if (minDistributionPointNo != -1)
				sqlWhere.append("\t\tand B.DISTRIBUTIONPOINTNUMBER >= " + minDistributionPointNo);

			if (maxDistributionPointNo != -1)
				sqlWhere.append("\t\tand B.DISTRIBUTIONPOINTNUMBER <= " + maxDistributionPointNo);

			if (minCustomerNo != -1)
				sqlWhere.append("\t\tand D.CUSTOMERNUMBER >= " + minCustomerNo);

			if (maxCustomerNo != -1)
				sqlWhere.append("\t\tand D.CUSTOMERNUMBER <= " + maxCustomerNo);

			// Origin flags are combined with OR inside one parenthesised group, so that group is
			// ANDed with the other filters as a whole. If no flag is set, no origin restriction is
			// added at all.
			if (origin1 || origin2 || origin3 || origin4 || origin5 || origin6 || origin7 || origin8 || origin9 || origin10
					|| origin14)
			{
				sqlWhere.append(" and (");
				StringBuilder additWhere = new StringBuilder("");

				if (origin1)
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 1) ");
				if (origin2)
				{
					// Only the first selected origin is written without a leading " or ". Every
					// later one checks whether the buffer already holds a term.
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 2");
				}
				if (origin3)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 3");
				}
				if (origin4)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 4");
				}
				if (origin5)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 5");
				}
				if (origin6)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 6");
				}
				if (origin7)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 7");
				}
				if (origin8)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" ORIGIN = 8");
				}
				if (origin9)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 2)");
				}
				if (origin10)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 3)");
				}
				if (origin14)
				{
					if (!"".equals(additWhere.toString()))
						additWhere.append(" or ");
					additWhere.append(" (ORIGIN = 1 and SOILCOUNTSUBTYPE = 7)");
				}
				sqlWhere.append(additWhere + ")");
			}
			sqlStatement += sqlWhere;
			// Locks every matched row for the rest of the current transaction, so concurrent
			// cleanups on the same rows wait instead of working on the same set.
			sqlStatement += " for update of A.DELIVERYVARIATIONS_ID ";
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound in the order they appear in the SQL: the data-history
			// business unit first, then the customer business unit twice, then the four dates. The
			// range filters in sqlWhere are concatenated literals and take no parameter. Changing
			// the order of the optional blocks in the statement requires changing this binding
			// order too.
			int idx = 1;
			if (onlyCurrentBUForDataHistory)
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if (onlyCurrentBUForCustomer)
			{
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			}
			stmt.setDate(idx++, fromDeliveryDate);
			stmt.setDate(idx++, toDeliveryDate);
			stmt.setDate(idx++, fromCreationDate);
			stmt.setDate(idx++, toCreationDate);
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next())
			{
				long id = rs.getLong(1);
				long departmentNr = rs.getLong(3);
				// the department range is filtered here rather than in the query
				if (minDepartmentCode <= departmentNr && maxDepartmentCode >= departmentNr)
					al.add(Long.valueOf(id));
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
		// Returns null if the query failed and the handler did not rethrow. Otherwise it returns a
		// list of Long IDs, which may be empty.
		return al;
	}

	public int getExistenDeliveryVariationsTotalAmount(PersistentObject po) throws ServerArchipelException
	{
		DeliveryVariations dv = (DeliveryVariations) po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try
		{
			String sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP, AMOUNT  from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and "
					+ "PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and ";
			// A missing packing note matches rows whose PACKINGNOTE_ID is null or 0. The
			// placeholder is only added when a note exists, so the bind in the body must stay in
			// step with it.
			if (dv.getPackingNote() == null)
				sqlStatement += "nvl(PACKINGNOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "PACKINGNOTE_ID = ? and ";
			// Sums the AMOUNT of every matching row delivered on or before the variation's
			// delivery date. When no row matches, the result is 0.
			sqlStatement += "PROCESSED = ? and DELIVERYDATE <= ? ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if (dv.getPackingNote() != null)
				stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
			stmt.setDate(idx++, dv.getDeliveryDate());
			rs = stmt.executeQuery();

			int amount = 0;
			while (rs.next())
			{
				amount += rs.getInt(4);
			}
			return amount;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// A failure yields 0 when the handler does not throw, which is the same as "no
			// amounts".
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public long getUnique(DeliveryVariations dv) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			// The business units must be set before the statement is built, because both units are
			// dereferenced when parameters are bound.
			setBusinessUnitsOnDV(dv);

			String sqlStatement = "select DELIVERYVARIATIONS_ID\n" + "from DELIVERYVARIATIONS\n"
					+ "where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and\n";
			sqlStatement += (dv.getPackingNote() == null) ? "nvl(PACKINGNOTE_ID, 0) = 0 and\n" : "PACKINGNOTE_ID = ? and\n";
			sqlStatement += "PROCESSED = ? and DELIVERYDATE = ? and ORIGIN = ? and\n";
			sqlStatement += (dv.getCauseNote() == null) ? "nvl(CAUSENOTE_ID, 0) = 0 and\n" : "CAUSENOTE_ID = ? and\n";
			sqlStatement += (dv.getReasonCode() == null) ? "nvl(REASONCODE_ID, 0) = 0 and\n" : "REASONCODE_ID = ? and\n";
			sqlStatement += (dv.getAdjustmentReason() == null) ? "ADJUSTMENTREASON_ID is null and\n" : "ADJUSTMENTREASON_ID = ? and\n";
			sqlStatement += (dv.getWebOrderLine() == null) ? "WEBORDERLINE_ID is null and\n" : "WEBORDERLINE_ID = ? and\n";
			// A reference matches case-insensitively and ignores surrounding blanks. For example,
			// " Ab " matches "ab".
			sqlStatement += (dv.getReference() == null) ? "REFERENCE is null and\n" : "lower(trim(REFERENCE)) = lower(trim(?)) and\n";
			sqlStatement += "UPDATERENTQTY = ? and SOILCOUNTSUBTYPE = ?\n";

			// With INTERNALCALC, both business units must match exactly. Without it, rows that
			// have no unit also count as a match. Either way, exactly two placeholders follow, so
			// the last two binds are the same in both branches.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC))
				sqlStatement += "and PROCESSBUSINESSUNIT_ID = ? and INTERNALPROCESSINGBU_ID = ?\n";
			else
			{
				sqlStatement += "and (PROCESSBUSINESSUNIT_ID = ? or PROCESSBUSINESSUNIT_ID is null)\n";
				sqlStatement += "and (INTERNALPROCESSINGBU_ID = ? or INTERNALPROCESSINGBU_ID is null)\n";
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if (dv.getPackingNote() != null)
				stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
			stmt.setDate(idx++, dv.getDeliveryDate());
			stmt.setInt(idx++, dv.getOrigin());
			if (dv.getCauseNote() != null)
				stmt.setLong(idx++, dv.getCauseNote().getID());
			if (dv.getReasonCode() != null)
				stmt.setLong(idx++, dv.getReasonCode().getID());
			if (dv.getAdjustmentReason() != null)
				stmt.setLong(idx++, dv.getAdjustmentReason().getID());
			if (dv.getWebOrderLine() != null)
				stmt.setLong(idx++, dv.getWebOrderLine().getID());
			if (dv.getReference() != null)
				stmt.setString(idx++, dv.getReference());
			stmt.setString(idx++, dv.isUpdateRentQty() ? "Y" : "N");
			stmt.setInt(idx++, dv.getSoilCountSubType());
			stmt.setLong(idx++, dv.getProcessingBusinessUnit().getID());
			// This is the last placeholder, so idx is not incremented after it.
			stmt.setLong(idx, dv.getInternalBusinessUnit().getID());
			rs = stmt.executeQuery();
			// Returns -1 for no match and the first row's ID otherwise. If several rows match,
			// which one is returned is not defined.
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public long getDeliveryVariationID(PersistentObject po) throws ServerArchipelException
	{
		return getDeliveryVariationID(po, -1);
	}

	public long getDeliveryVariationID(PersistentObject po, long origin) throws ServerArchipelException
	{
		DeliveryVariations dv = (DeliveryVariations) po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns 0 both for no match and on failure. This overload is not consistent with
		// getUnique, which returns -1 for no match.
		long id = 0;
		try
		{
			setBusinessUnitsOnDV(dv);

			String sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP "
					+ " from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and "
					+ " FINISHINGMETHOD_ID = ? and nvl(PACKINGNOTE_ID, 0) = 0 and PROCESSED = 'N' and DELIVERYDATE = ?"
					+ " and ORIGIN = ? and " + ((dv.getCauseNote() != null) ? "CAUSENOTE_ID = ? and " : "nvl(CAUSENOTE_ID, 0) = 0 and ") + "UPDATERENTQTY = ? "
					+ " \n" + ((origin != -1) ? " and nvl(SOILCOUNTSUBTYPE, 0) = nvl(?, 0) " : " ") + ((dv.getProcessingBusinessUnit() == null)
							? " and nvl(PROCESSBUSINESSUNIT_ID, 0) = 0 " : " and PROCESSBUSINESSUNIT_ID = ? ")
					+ ((dv.getInternalBusinessUnit() == null) ? " and nvl(INTERNALPROCESSINGBU_ID, 0) = 0 "
							: " and INTERNALPROCESSINGBU_ID = ? ");

			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, dv.getDistributionPoint().getID());
			stmt.setLong(index++, dv.getProduct().getID());
			stmt.setLong(index++, dv.getSizeDefinition().getID());
			stmt.setLong(index++, dv.getFinishingMethod().getID());
			stmt.setDate(index++, dv.getDeliveryDate());
			// When origin is -1, origin 2 is matched and the soil-count subtype is ignored. Any
			// other value only enables the subtype check; the origin stored on dv is what gets
			// bound, not the argument.
			stmt.setInt(index++, (origin != -1) ? dv.getOrigin() : 2);
			if (dv.getCauseNote() != null)
				stmt.setLong(index++, dv.getCauseNote().getID());
			stmt.setString(index++, dv.isUpdateRentQty() ? "Y" : "N");
			if (origin != -1)
				stmt.setLong(index++, dv.getSoilCountSubType());
			if (dv.getProcessingBusinessUnit() != null)
				stmt.setLong(index++, dv.getProcessingBusinessUnit().getID());
			// This is the last optional placeholder, so index is not incremented after it.
			if (dv.getInternalBusinessUnit() != null)
				stmt.setLong(index, dv.getInternalBusinessUnit().getID());

			rs = stmt.executeQuery();
			if (rs.next())
			{
				// On a match, dv takes the row's ID, user and timestamp, so a later store updates
				// that row instead of inserting a new one.
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				id = dv.getID();
			}
			return id;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public void updateProcessedStockCountDeliveryVariation(PersistentObject po) throws ServerArchipelException
	{
		DeliveryVariations dvo = (DeliveryVariations) po;
		DeliveryVariations dv = dvo;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP "
					+ " from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and "
					+ " FINISHINGMETHOD_ID = ? and nvl(PACKINGNOTE_ID, 0) = 0 and PROCESSED = 'Y' and DELIVERYDATE = ?"
					+ " and ORIGIN = 2 and nvl(CAUSENOTE_ID, 0) = 0 and UPDATERENTQTY = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, dv.getDistributionPoint().getID());
			stmt.setLong(2, dv.getProduct().getID());
			stmt.setLong(3, dv.getSizeDefinition().getID());
			stmt.setLong(4, dv.getFinishingMethod().getID());
			stmt.setDate(5, dv.getDeliveryDate());
			stmt.setString(6, dv.isUpdateRentQty() ? "Y" : "N");

			rs = stmt.executeQuery();
			if (rs.next())
			{
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				// The row is already 'Y' by the query, so this keeps the flag on dv consistent
				// with the row before store writes the loaded ID and timestamp back.
				dv.setProcessed(true);
				store(dv);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

}
