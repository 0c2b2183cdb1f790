package obvatia.dal.scan;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>
{
	private PDUniqueItemNonPool pdUniqueItemNonPool;

	private PDSizeDefinition pdSizeDefinition;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	/**
	 * Counts the customer-owned garments in circulation for the given customer on the invoice date.
	 * When basedOnMaxInventory is set, the count per wearer inventory is capped at its maximum inventory.
	 */
	public long countCOGGarmentsInCirc(final long customer_id, final Date invoiceDate, final boolean basedOnMaxInventory) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDInCirc = getStatusInCirculationID();
		long retValue = 0;

		try
		{
			// With basedOnMaxInventory the query returns one row per wearer inventory (grouped by
			// wearerinventory_id) with its maximum inventory as a second column; otherwise it
			// returns a single count row.
			String sqlStatement = "select count(*)" + (basedOnMaxInventory ? ", (select winv.maxinventory    " +
					"from wearerinventory winv " +
					"                  where wi.wearerinventory_id = winv.wearerinventory_id) " : "") +
					"  from uniqueitem, uniqueitemnonpool, wearerinventory wi," +
					" weareremployment we, wearer w " +
					"where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id " +
					"  and uniqueitem.status_id = ? " +
					"  and uniqueitemnonpool.wearerinventory_id= wi.wearerinventory_id " +
					"  and we.wearer_id = w.wearer_id " +
					"  and wi.weareremployment_id = we.weareremployment_id " +
					"  and uniqueitem.customerowned = 'Y' " +
					"  and w.customer_id = ? " +
					"  and wi.dateactive <= ? " +
					"  and wi.dateinactive >= ? " +
					"  and wi.circinventory != 0 " +
					"  and (wi.temporaryrentstopstartdate > ? or " +
					"       wi.temporaryrentstopenddate < ? or " +
					"       nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy'))" +
					(basedOnMaxInventory ? " and wi.maxinventory != 0 group by wi.wearerinventory_id" : "");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// The bind order must match the placeholders: status, customer, then the invoice date
			// four times (dateactive, dateinactive, rent stop start, rent stop end).
			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, customer_id);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			rs = stmt.executeQuery();

			// Each inventory contributes at most its maximum, e.g. 7 items with a maximum of 5
			// adds 5, and 3 items with a maximum of 5 adds 3.
			if (basedOnMaxInventory)
			{
				long noOfUI = 0;
				long maxinv = 0;
				while (rs.next())
				{
					noOfUI = rs.getLong(1);
					maxinv = rs.getLong(2);
					retValue += Math.min(noOfUI, maxinv);
				}
				return retValue;
			}

			if (rs.next())
				return rs.getLong(1);

			return 0;
		}
		catch (Exception e)
		{
			// Any failure is passed to the handler and reported as a count of 0, so callers cannot
			// tell an error from an empty result.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks up an item by id code within the plant of the given stop's route control. The primary
	 * id with sequence number 1 is tried first, then the secondary id. Returns null when neither
	 * matches or on any error.
	 */
	public UniqueItem getUniqueItemByIDCodeRouteAssistant(final String idCode, final long stopID) throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem uniqueitem = null;
		long refId;
		boolean primary = true;
		try
		{
			conn = Transaction.getConnection();
			String selectString = "SELECT A.UNIQUEITEM_ID, A.POOLITEM, A.STATUSCHANGEDATE, A.STAYCHANGEDATE, A.LASTINSCANDATE, A.LASTOUTSCANDATE, A.LASTSCANDATE,  " +
					"A.CUSTOMEROWNED, A.STATUS_ID,  A.PREVSTATUS_ID, A.PREVSTAY_ID, A.STAY_ID, A.PRODUCT_ID,  " +
					"(SELECT P.TYPEOFMERCHANDISE FROM PRODUCT P WHERE P.PRODUCT_ID = A.PRODUCT_ID) TOM, A.SIZEDEFINITION_ID, " +
					"A.FINISHINGMETHOD_ID,  A.RELATEDCUSTOMER_ID, A.DISTRIBUTIONPOINT_ID, A.LASTDISTRIBUTIONPOINT_LINK_ID,  " +
					"A.LASTWEAREREMPLOYMENT_LINK_ID, A.BATCHNUMBER, A.BUSINESSUNIT_ID, A.SYSTEMUSER_ID, A.TIMESTAMP ";
			// This query appends SECONDARYID and BUSINESSUNIT_ID after the shared column list; the
			// read at the end depends on SECONDARYID being the first extra column.
			stmt = conn.prepareStatement(selectString +
					",(SELECT B.SECONDARYID  " +
					"FROM SECONDARYUNIQUEITEM B  " +
					"WHERE A.UNIQUEITEM_ID = B.UNIQUEITEM_ID), A.BUSINESSUNIT_ID  " +
					"FROM UNIQUEITEM A, STOP S, BUSINESSUNIT BU, ROUTECONTROL RC  " +
					"WHERE A.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID  " +
					"AND BU.PLANT_ID = RC.PLANT_ID  " +
					"AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
					"AND S.STOP_ID = ?  " +
					"AND A.PRIMARYID = ?   " +
					"AND A.IDCODESEQUENCENUMBER = ? ");
			int index = 1;
			stmt.setLong(index++, stopID);
			stmt.setString(index++, idCode);
			stmt.setInt(index++, 1);
			rs = stmt.executeQuery();

			// Only one statement is open at a time: the first one is closed before the fallback
			// query replaces it, and the finally block closes whichever remains.
			if (!rs.next())
			{
				if (stmt != null)
					stmt.close();
				// The fallback matches on the secondary id and its own business unit, and appends
				// PRIMARYID as the extra column so the same column walk can be used.
				stmt = conn.prepareStatement(selectString +
						", A.PRIMARYID FROM UNIQUEITEM A, SECONDARYUNIQUEITEM B, STOP S, BUSINESSUNIT BU, ROUTECONTROL RC  " +
						"WHERE B.UNIQUEITEM_ID = A.UNIQUEITEM_ID  " +
						"AND B.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID  " +
						"AND BU.PLANT_ID = RC.PLANT_ID  " +
						"AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID  " +
						"AND S.STOP_ID = ?  " +
						"AND B.SECONDARYID = ? ");
				index = 1;
				stmt.setLong(index++, stopID);
				stmt.setString(index++, idCode);
				rs = stmt.executeQuery();
				primary = false;
				//try to get data
				if (!rs.next())
					throw new SQLException("", "", 1403);
			}

			int col = 1;
			long id = rs.getLong(col++);
			int type = rs.getInt(col++);
			// Pool item types 1 and 3 become UniqueItemPool; every other value becomes
			// UniqueItemNonPool, which decides which columns are read further down.
			if (type == 1 || type == 3)
				uniqueitem = new UniqueItemPool(id);
			else
				uniqueitem = new UniqueItemNonPool(id);
			// Both queries only match sequence number 1 (the fallback through the primary item),
			// so the value is fixed here.
			uniqueitem.setIdCodeSequenceNumber(1);
			uniqueitem.setPoolItem(type);
			uniqueitem.setStatusChangeDate(rs.getTimestamp(col++));
			uniqueitem.setStayChangeDate(rs.getTimestamp(col++));
			uniqueitem.setLastInScanDate(rs.getTimestamp(col++));
			uniqueitem.setLastOutScanDate(rs.getTimestamp(col++));
			uniqueitem.setLastScanDate(rs.getTimestamp(col++));
			uniqueitem.setCustomerOwned("Y".equals(rs.getString(col++)));
			refId = rs.getLong(col++);
			if (rs.wasNull())
			{
				uniqueitem.setStatus(null);
			}
			else
			{
				uniqueitem.setStatus(new Status(refId));
			}
			refId = rs.getLong(col++);
			if (rs.wasNull())
			{
				uniqueitem.setPrevStatus(null);
			}
			else
			{
				uniqueitem.setPrevStatus(new Status(refId));
			}

			refId = rs.getLong(col++);
			if (rs.wasNull())
			{
				uniqueitem.setPrevStay(null);
			}
			else
			{
				uniqueitem.setPrevStay(new Stay(refId));
			}
			refId = rs.getLong(col++);
			if (rs.wasNull())
			{
				uniqueitem.setStay(null);
			}
			else
			{
				uniqueitem.setStay(new Stay(refId));
			}

			// The column index must advance on every branch: when the product is null the TOM
			// column is skipped so later columns stay aligned.
			refId = rs.getLong(col++);

			if (rs.wasNull())
			{
				uniqueitem.setProduct(null);
				col++;
			}
			else
			{
				uniqueitem.setProduct(new Product(refId));
				uniqueitem.getProduct().setTypeOfMerchandise(rs.getInt(col++));
			}
			refId = rs.getLong(col++);

			if (rs.wasNull())
			{
				uniqueitem.setSizeDefinition(null);
			}
			else
			{
				uniqueitem.setSizeDefinition(new SizeDefinition(refId));
			}
			refId = rs.getLong(col++);
			if (rs.wasNull())
			{
				uniqueitem.setFinishingMethod(null);
			}
			else
			{
				uniqueitem.setFinishingMethod(new FinishingMethod(refId));
			}
			refId = rs.getLong(col++);
			if (rs.wasNull())
			{
				uniqueitem.setRelatedCustomer(null);
			}
			else
			{
				uniqueitem.setRelatedCustomer(new Customer(refId));
			}
			// Only pool items carry a distribution point and its last link; non-pool items load
			// their own details instead and skip these two columns.
			if (type == 1 || type == 3)
			{
				refId = rs.getLong(col++);
				if (rs.wasNull())
				{
					((UniqueItemPool) uniqueitem).setDistributionPoint(null);
				}
				else
				{
					((UniqueItemPool) uniqueitem).setDistributionPoint(new DistributionPoint(refId));
				}

				refId = rs.getLong(col++);
				if (rs.wasNull())
				{
					((UniqueItemPool) uniqueitem).setLastDistributionPointLink(null);
				}
				else
				{
					((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(refId));
				}
			}
			else
			{
				pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueitem);
				col++;
				col++;
			}
			refId = rs.getLong(col++);
			if (rs.wasNull())
			{
				uniqueitem.setLastWearerEmpLink(null);
			}
			else
			{
				uniqueitem.setLastWearerEmpLink(new WearerEmploymentLink(refId));
			}
			uniqueitem.setBatchNumber(rs.getString(col++));
			uniqueitem.setBusinessUnit(new BusinessUnit(rs.getLong(col++)));

			uniqueitem.setSystemUserID(rs.getLong(col++));
			uniqueitem.setTimestamp(rs.getTimestamp(col++));

			// The last column holds the id not used for the lookup: the secondary id after a
			// primary hit, the primary id after a secondary hit.
			if (primary)
			{
				uniqueitem.setPrimaryID(idCode);
				uniqueitem.setSecondaryID(rs.getString(col++));
			}
			else
			{
				uniqueitem.setPrimaryID(rs.getString(col++));
				uniqueitem.setSecondaryID(idCode);
			}
		}
		catch (Exception ex)
		{
			// Errors are handled without rethrowing and reported as "not found".
			ExceptionHandlerServer.handle(ex, false);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uniqueitem;
	}

	/**
	 * Returns at most one entry for the stop: empty when the stop has no matching customer row,
	 * null if the query fails before the list is created.
	 */
	public ArrayList<SendReportsByEmail.POEmailEntity> getOnSiteScanToBeSendByEmail(final long stopID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SendReportsByEmail.POEmailEntity> data = null;
		try
		{
			String sqlStatement =
					"SELECT CP.EMAIL RSEMAIL, CP.NAME CPNAME, CP.CONTACTPERSONNUMBER CPNUMBER, C.EMAIL CEMAIL, C.NAME CNAME, C.CUSTOMERNUMBER CNUMBER " +
							"FROM STOP S " +
							"LEFT OUTER JOIN (ROUTESTOP RS " +
							"LEFT OUTER JOIN CONTACTPERSON CP ON RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID, " +
							"CUSTOMER C " +
							"WHERE S.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
							"AND S.STOP_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, stopID);

			data = new ArrayList<>();

			long id = 0, noteNumber = -1, custNr = 0,
					cpNumber = 0;
			String custName = "", cpName = "";
			String email = null;
			int pnOrigin = -1;
			SendReportsByEmail.POEmailEntity pn = null;
			rs = stmt.executeQuery();
			if (rs.next())
			{
				idx = 1;
				// Column layout: 1 contact e-mail, 2 contact name, 3 contact number, 4 customer
				// e-mail, 5 customer name, 6 customer number.
				email = rs.getString(idx++);

				// no contact person e-mail: fall back to the customer's e-mail
				if (email == null)
				{
					// Skips the contact name and number so the customer e-mail (column 4) is read;
					// the contact name and number stay empty and 0.
					idx++;
					idx++;
					email = rs.getString(idx++);
				}
				else
				{
					cpName = rs.getString(idx++);
					cpNumber = rs.getLong(idx++);

					// Skips the customer e-mail so the customer name (column 5) is read next in
					// both branches.
					idx++;
				}
				custName = rs.getString(idx++);
				custNr = rs.getLong(idx++);

				pn = new SendReportsByEmail.POEmailEntity(id, noteNumber,
						custNr, custName,
						cpNumber, cpName,
						email, true, pnOrigin);
				data.add(pn);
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

		return data;
	}

	/**
	 * Returns non-pool items of the given delayed even exchange setting, in circulation, for
	 * customers with a delivery day their department has no delivery on, limited to five per
	 * customer. Returns null when no row matches or the query fails.
	 */
	public ArrayList getAllUniqueItemForHolidayLogistics(int delayEvenExchange) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		int ssScanInternalBU = 0;
		try
		{
			// If the setting cannot be read it stays 0 and the internal processing business unit
			// join is left out.
			ssScanInternalBU = systemSettingsAndModulesMgr.getIntSettingValue("SCANINTERNALBU");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");

		}
		try
		{
			String sqlStatement =
					"select distinct UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, " +
							"(SELECT sui.secondaryid\n" +
							"          FROM secondaryuniqueitem sui\n" +
							"         WHERE sui.uniqueitem_id = uniqueitem.uniqueitem_id) secIdCode,\n" +
							"       UNIQUEITEM.Poolitem, \n" +
							"       UNIQUEITEM.Businessunit_Id, \n" +
              "       bu.plant_id, WEARER.wearer_id," +
              "      WEARER.CUSTOMER_ID, cu.customernumber  \n" +
              "       from UNIQUEITEM, PRODUCTLISTPERCUSTOMER plpc , customer cu, distributionpoint dp, department dep,  \n" +
              "            UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER , businessunit bu " + (ssScanInternalBU > 0 ? ", product pr, productgroup prg, customeractivities cua \n" : "") +
              "          where UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and  \n" +
							"                UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and  \n" +
              "                WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and  \n" +
							"                WEARER.CUSTOMER_ID = plpc.customer_id and\n" +
							"              plpc.customer_id = cu.customer_id and \n" +
							"                plpc.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID and \n" +
							"                plpc.dateactive <=  ? and \n" +
							"                plpc.dateinactive > ?  and \n" +
							"               (plpc.SIZEDEFINITION_ID = UNIQUEITEM.SIZEDEFINITION_ID or plpc.sizedefinition_id = ?)  and     \n" +
							"              ((UNIQUEITEM.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID and UNIQUEITEM.FINISHINGMETHOD_ID is not null) OR    \n" +
							"               (UNIQUEITEM.FINISHINGMETHOD_ID is null)) and\n" +
							"             UNIQUEITEM.Businessunit_Id = bu.businessunit_id and " +
							"             bu.plant_id in (1,3,5) and " +
							"               plpc.delayedevenexchange = ? and \n" +
							"             WEAREREMPLOYMENT.Distributionpoint_Id = dp.distributionpoint_id and \n" +
							"             dp.department_id = dep.department_id and " +
							"             uniqueitem.status_id = ? and \n" +
							"   exists (select distinct CUSTOMERDELIVERYDAY.DAY_ID, \n" +
							"     DAY.DAYNUMBER \n" +
							"     from CUSTOMERDELIVERYDAY, DAY \n" +
							"     where CUSTOMERDELIVERYDAY.CUSTOMER_ID = cu.customer_id and \n" +
							"           CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and \n" +
							"           not exists (select DELIVERYDAY.DAY_ID from DELIVERYDAY \n" +
							"                       where DEPARTMENT_ID = dep.department_id and CUSTOMERDELIVERYDAY.DAY_ID = DELIVERYDAY.DAY_ID))" +
              (ssScanInternalBU > 0 ? " and  pr.product_id = UNIQUEITEM.product_id " +
                  "              and pr.productgroup_id = prg.productgroup_id " +
                  "              and prg.activity_id = cua.activity_id " +
                  "              and cua.customer_id = plpc.customer_id and " : " and ") +
              "               (bu.businessunit_id = ?  " + (ssScanInternalBU > 0 ? "             or cua.internalprocessingbu_id = ? ) " : " ) ") +
              "            --and  UNIQUEITEM.PRIMARYID = '73456599' \n" +
							"             and cu.customernumber not in (219943, 234348, 234377, 215546, 215553, 215942 ) \n" +
							"             order by cu.customernumber";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Product list dates are compared against today: active on or before today and
			// inactive strictly after today.
			java.sql.Date sysdate = java.sql.Date.valueOf(LocalDate.now());
			long sizeStar = pdSizeDefinition.getSizeStarID();
			long statusInCirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
			// The bind order must follow the placeholders: date twice, size star, delayed even
			// exchange, status, business unit, and the business unit again only when the internal
			// business unit join is present.
			stmt.setDate(idx++, sysdate);
			stmt.setDate(idx++, sysdate);
			stmt.setLong(idx++, sizeStar);
			stmt.setInt(idx++, delayEvenExchange);
			stmt.setLong(idx++, statusInCirc);
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if(ssScanInternalBU > 0)
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();
			UniqueItem ui = null;
			// The per-customer counter relies on rows arriving grouped by customer, which the
			// ordering by customer number provides.
			long prevCust = -1;
			int noIdPErCust = 0;
			while (rs.next())
			{
				if (data == null)
				{
					data = new ArrayList();

				}

				ui = new UniqueItemNonPool(rs.getLong(1));
				ui.setPrimaryID(rs.getString(2));
				ui.setSecondaryID(rs.getString(3));
				ui.setPoolItem(rs.getInt(4));
				ui.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
        ui.getBusinessUnit().setPlant(new Plant(rs.getLong(6)));

        ( (UniqueItemNonPool)ui).setWearerEmployment(new WearerEmployment(-1));
        ( (UniqueItemNonPool)ui).getWearerEmployment().setWearer(new Wearer(rs.getLong(7)));

        ( (UniqueItemNonPool)ui).getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(8)));

        // at most five items per customer
        if(rs.getLong(8) == prevCust)
          noIdPErCust++;
        else
        {
          prevCust = rs.getLong(8);
          noIdPErCust = 1;
        }
        // The counter reaches 6 on the sixth row of a customer, so only the first five items per
        // customer are added.
        if(noIdPErCust >=6)
          continue;

        ( (UniqueItemNonPool)ui).getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(9));

				data.add(ui);


			}

		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return data;
	}


	/**
	 * Returns ids of non-pool items of a garment dispenser customer that were in-scanned after the
	 * customer's last dispenser import; an empty list on no match or on error.
	 */
	public ArrayList getNonPoolItemsForInscanTransaction(final long cust_id) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList uniqueItemIds = new ArrayList();
		try
		{
			String sqlStatement =
					"select np.uniqueitem_id " +
							"  from uniqueitem               ui, " +
							"       uniqueitemnonpool        np, " +
							"       wearer                   w, " +
							"       weareremployment         we, " +
							"       garmentdispenser         gd, " +
							"       customergarmentdispenser cgd " +
							" where ui.uniqueitem_id = np.uniqueitem_id " +
							"   and np.weareremployment_id = we.weareremployment_id " +
							"   and we.wearer_id = w.wearer_id " +
							"   and w.customer_id = ? " +
							"   and we.garmentdispenser_id is not null " +
							"   and we.garmentdispenser_id = gd.garmentdispenser_id " +
							"   and w.customer_id = cgd.customer_id " +
							"   and ui.lastinscandate > cgd.lastimport\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cust_id);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				long uinpid = rs.getLong(1);
				uniqueItemIds.add(Long.valueOf(uinpid));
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
		return uniqueItemIds;
	}

}
