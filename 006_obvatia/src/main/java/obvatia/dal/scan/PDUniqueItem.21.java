package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UniqueItem
 *
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>
{

	private PDSizeDefinition pdSizeDefinition;
	private PDUniqueItemFlag pdUniqueItemFlag;

	/**
	 * Change the finishing method of all matching wearerinventory records.
	 * Also, update the finishing method of all the related unique items.
	 *
	 * @param dipID
	 *            the distribution point id to search for
	 * @param productID
	 *            the product id
	 * @param sizeID
	 *            the size definition id
	 * @param sourceFinMethID
	 *            the finishing method that needs to be changed
	 * @param destinationFinMethID
	 *            the finishing method to put on all matching wearerinventory
	 *            records
	 * @param sizeStarID
	 *            the star size definition id
	 * @param minFunctionID
	 *            the minimum function id
	 * @param maxFunctionID
	 *            the maximum function id
	 * @param minFunctionCode
	 *            the minimum function code
	 * @param maxFunctionCode
	 *            the maximum function code
	 * @param wearerInventoryNewDateActive
	 *            the new activation date of the updated wearerinventory rows
	 * @return an arrayList with three integers: first is the number of updated
	 *         wearerinventory rows, second is the number of un-updated
	 *         wearerinventory rows, third is the number of updated unique item
	 *         rows
	 * @throws ServerArchipelException
	 */
	public ArrayList changeFinishingMethod(long dipID, long productID, long sizeID,
		long sourceFinMethID, long destinationFinMethID, long sizeStarID, long minFunctionID,
		long maxFunctionID, String minFunctionCode, String maxFunctionCode,
		Date wearerInventoryNewDateActive) throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;
		int countNotUpdated = 0;
		int countUpdatedUI = 0;
		int c;

		ArrayList result = null;

		try
		{
			String sqlStatement = "select wi.wearerinventory_id, we.weareremployment_id " +
				"\tfrom wearerinventory wi, weareremployment we " +
				"\twhere wi.weareremployment_id = we.weareremployment_id and " +
				"\t\t\t\twe.distributionpoint_id = ? and \t\t\t\twi.product_id = ? and " +
				((sizeID != sizeStarID) ? "\t\t\t\twi.sizedefinition_id = ? and " : "") +
				"\t\t\t\twi.finishingmethod_id = ? " +
				((minFunctionID > -1 && maxFunctionID > -1)
					?
					"\t\t\t\tand exists (select wf.wearerfunction_id " +
						"from wearerfunction wf " +
						"where we.wearerfunction_id = wf.wearerfunction_id" +
						" and wf.code between ? and ?" +
						")"
					: " order by we.weareremployment_id, wi.wearerinventory_id ");

			stmt = conn.prepareStatement(sqlStatement);

			sqlStatement = "update wearerinventory " +
				"\tset finishingmethod_id = ?, systemuser_id = ?, " +
				"timestamp = ?, dateactive = ? " +
				"\twhere wearerinventory_id = ?";
			stmtUpd = conn.prepareStatement(sqlStatement);

			int i = 1;
			long prevWearerEmploymentID = -1;

			stmt.setLong(i++, dipID);
			stmt.setLong(i++, productID);

			if (sizeID != sizeStarID)
			{
				stmt.setLong(i++, sizeID);
			}

			stmt.setLong(i++, sourceFinMethID);

			// The two code parameters are bound only under the same condition that added the
			// between clause, keeping the count of values equal to the count of placeholders.
			if (minFunctionID > -1 && maxFunctionID > -1)
			{
				stmt.setString(i++, minFunctionCode);
				stmt.setString(i++, maxFunctionCode);
			}

			rs = stmt.executeQuery();

			while (rs.next())
			{
				try
				{
					// All five update parameters are set again for every row; the timestamp is
					// taken per row, so rows updated in one call can carry slightly different
					// times.
					stmtUpd.setLong(1, destinationFinMethID);
					stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
					stmtUpd.setTimestamp(3, Timestamp.valueOf( LocalDateTime.now() ));
					stmtUpd.setDate(4, wearerInventoryNewDateActive);
					stmtUpd.setLong(5, rs.getLong(1));

					stmtUpd.executeUpdate();

					countUpdated++;

					long wearerEmploymentID = rs.getLong(2);

					// The query returns one row per wearerinventory record, so one employment can
					// appear many times; unique items are updated once per employment, when its id
					// first differs from the previous row. This relies on rows of the same
					// employment arriving together.
					if (wearerEmploymentID != prevWearerEmploymentID)
					{
						// The -1 passed last is handed to the unique item update unchanged; its
						// returned count is added to the third result slot.
						c = updateFinishingMethodForWearerEmployment(wearerEmploymentID, productID,
							sizeID, sizeStarID, destinationFinMethID, -1);
						countUpdatedUI += c;
					}

					prevWearerEmploymentID = wearerEmploymentID;
				}
				catch (Exception ex)
				{
					// A row whose update fails with SQL error code 1 is skipped and counted in the
					// second result slot; any other failure aborts the whole loop and reaches the
					// outer handler.
					if ((ex instanceof SQLException) && (((SQLException) ex).getErrorCode() == 1))
					{
						// a row rejected with error code 1 is counted as not updated
						countNotUpdated++;
					}
					else
					{
						throw ex;
					}
				}
			}

			// The list always holds exactly three Integers in this order: updated, not updated,
			// unique items updated. If an exception reaches the outer handler the list is never
			// built and the method returns null.
			result = new ArrayList(3);
			result.add(Integer.valueOf(countUpdated));
			result.add(Integer.valueOf(countNotUpdated));
			result.add(Integer.valueOf(countUpdatedUI));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The update statement is closed on its own, since the shared close call takes only
			// one result set and statement pair.
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUpd);
		}

		return result;
	}

	/**
	 * Return the list of pool unique items of the customer per product, size
	 * and finishing method
	 *
	 * @param customerID
	 *            the customer id
	 * @param productID
	 *            the product id
	 * @param sizeID
	 *            the size definition id
	 * @param finMethID
	 *            the finishing method id
	 * @return ArrayList
	 * @throws ServerArchipelException
	 *               if a complete garment with all properties could not be
	 *               loaded
	 */
	public ArrayList getUniqueGarmentsPerPLPC(long customerID, long productID, long sizeID,
		long finMethID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		UniqueItemPool obj;
		ArrayList descr = null;
		DescriptionObject dob = null;
		int i;
		long id, relatedCustomerID, dipID, aslID;
		Timestamp time6,
			time7,
			time8,
			time4,
			time5;
		long languageID = getSession().getCurrentLanguage().getID();
		long id17, id18, id_qg;

		try
		{
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			// The column order of this select fixes the read order in the loop below; adding,
			// removing or moving a column means changing the matching getters and any skip
			// increments.
			String sqlStatement = "select A.UNIQUEITEM_ID, D.SECONDARYID, A.PRIMARYID, \n" + 
				"       A.RELATEDCUSTOMER_ID, E.DISTRIBUTIONPOINTNUMBER, E.DESCRIPTION, A.DISTRIBUTIONPOINT_ID, \n" + 
				"       B.LASTISSUEDATE, A.WASHESTOTAL, A.REPAIRSTOTAL, A.REWASHTOTAL, \n" + 
				"       A.BUSINESSUNIT_ID, BUSINESSUNIT.CODE, BUSINESSUNIT.DESCRIPTION, \n" + 
				"       A.CUSTOMEROWNED, A.ITEMINFOUPDATEDATE, A.LASTINSCANDATE, A.LASTOUTSCANDATE, A.LASTSCANDATE, \n" + 
				"       STATUS2.STATUS_ID, STATUS2.CODE, " + 
				" \n" + getCFsDescriptionSubSelect( "STATUS2.STATUS_ID", "STATUS", String.valueOf( languageID ) ) + ", \n" + 
				"       STAY2.STAY_ID, STAY2.STAYNR, " + 
				" \n" + getCFsDescriptionSubSelect( "STAY2.STAY_ID", "STAY", String.valueOf( languageID ) ) + ", \n" + 
				"       QUALITYGRADE.QUALITYGRADE_ID, QUALITYGRADE.CODE, " + 
				" \n" + getCFsDescriptionSubSelect( "QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf( languageID ) ) + ", \n" + 
				"       STATUS.STATUS_ID, A.STATUSCHANGEDATE, STATUS.CODE, " + 
				" \n" + getCFsDescriptionSubSelect( "STATUS.STATUS_ID", "STATUS", String.valueOf( languageID ) ) + ", \n" + 
				"       STAY.STAY_ID, A.STAYCHANGEDATE, STAY.STAYNR, " + 
				" \n" + getCFsDescriptionSubSelect( "STAY.STAY_ID", "STAY", String.valueOf( languageID ) ) + ", \n" + 
				"       A.SYSTEMUSER_ID,A.TIMESTAMP, " + 
				" \n" + "       ASL.ACTIVESTOCKLOCATION_ID, ASL.UNIQUEID, ASL.SECTION, ASL.LOCATION " + 
				" \n" + " " + " " + "       , E.ACTIVE \n" + "       , B.REMARK \n" + " from UNIQUEITEM A " + 
				" \n" + "        left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID " + 
				" \n" + "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID " + 
				" \n" +
				"        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
				" \n" +
				"        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " +
				" \n" + "\t\t\t   left outer join DISTRIBUTIONPOINT E on A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID " + 
				" \n" + "\t\t\t   left outer join ACTIVESTOCKLOCATION ASL ON A.ACTIVESTOCKLOCATION_ID = ASL.ACTIVESTOCKLOCATION_ID " + 
				" \n" +
				"     , UNIQUEITEMFIXEDINFO B " + " \n" +
				"        left outer join QUALITYGRADE on B.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID " + " \n" +
				"     , STATUS , STAY, BUSINESSUNIT " + " \n" +
				" where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID and  \n" + "       A.STATUS_ID = STATUS.STATUS_ID and  \n" + "       A.STATUS_ID IN (?, ?) and  \n" +
				"       A.STAY_ID = STAY.STAY_ID and  \n" + "       A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID and \n" + "       (A.RELATEDCUSTOMER_ID = ? or  " + " \n" + "        (" + " \n" + "         exists (select DIP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " + " \n" + "       \t\t\t\t\twhere A.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " + " \n" + "       \t\t\t\t\t\t\t\tDIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and  " + " \n" + "       \t\t\t\t\t\t\t\tDEP.CUSTOMER_ID = ?))) and " +
				" \n" + "       A.PRODUCT_ID = ? and " + " \n" +
				((sizeID != sizeStarID)
					? "       A.SIZEDEFINITION_ID = ? and "
					:
					""
				) + " \n" + "       A.FINISHINGMETHOD_ID = ? and " + " \n" +
				"       not exists (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP where UINP.UNIQUEITEM_ID = A.UNIQUEITEM_ID) " + " \n" + "       order by A.PRIMARYID";

			stmt = con.prepareStatement(sqlStatement);

			i = 1;

			// The two status ids fill the IN list, and the customer id is bound twice, once for
			// the related customer test and once for the department subquery.
			stmt.setLong(i++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(i++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);

			if (sizeID != sizeStarID)
			{
				stmt.setLong(i++, sizeID);
			}

			stmt.setLong(i++, finMethID);

			rs = stmt.executeQuery();

			// The fetch size is only used as the initial capacity; the list still grows as rows
			// are added.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				i = 1;

				// attributes of UniqueItem
				id = rs.getLong(i++);
				obj = new UniqueItemPool(id);

				// attributes of UniqueItemFixedInfo
				obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));

				obj.setSecondaryID(rs.getString(i++));
				obj.setPrimaryID(rs.getString(i++));

				// wasNull refers to the column read last, so each check must come straight after
				// its getter and before the next read.
				relatedCustomerID = rs.getLong(i++);
				if (!rs.wasNull())
				{
					obj.setRelatedCustomer(new Customer(relatedCustomerID));
				}

				long dipNumber = rs.getLong(i++);
				String dipDesc = rs.getString(i++);
				dipID = rs.getLong(i++);
				if (!rs.wasNull())
				{
					obj.setDistributionPoint(new DistributionPoint(dipID));
					obj.getDistributionPoint().setDistributionPointNumber(dipNumber);
					obj.getDistributionPoint().setDescription(dipDesc);
				}

				obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
				obj.setWashesTotal(rs.getInt(i++));
				obj.setRepairsTotal(rs.getInt(i++));
				obj.setRewashTotal(rs.getInt(i++));

				obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
				obj.getBusinessUnit().setCode(rs.getString(i++));
				obj.getBusinessUnit().setDescription(rs.getString(i++));

				obj.setCustomerOwned("Y".equals(rs.getString(i++)));
				obj.setItemInfoUpdateDate(rs.getDate(i++));
				// lastInScanDate
				time6 = rs.getTimestamp(i++);
				if (rs.wasNull())
				{
					obj.setLastInScanDate(null);
				}
				else
				{
					obj.setLastInScanDate(time6);
				}
				// lastOutScanDate
				time7 = rs.getTimestamp(i++);
				if (rs.wasNull())
				{
					obj.setLastOutScanDate(null);
				}
				else
				{
					obj.setLastOutScanDate(time7);
				}
				// lastScanDate
				time8 = rs.getTimestamp(i++);
				if (rs.wasNull())
				{
					obj.setLastScanDate(null);
				}
				else
				{
					obj.setLastScanDate(time8);
				}

				// When the previous status id is null, its code and description columns are
				// skipped by two increments so the next read lands on the previous stay id. The
				// same pattern is used for previous stay, quality grade and active stock location.
				id17 = rs.getLong(i++);
				if (rs.wasNull())
				{
					obj.setPrevStatus(null);
					i++;
					i++;
				}
				else
				{
					obj.setPrevStatus(new obvatia.bl.delivery.Status(id17));
					obj.getPrevStatus().setCode(rs.getString(i++));

					dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
						rs.getString(i++));
					descr = new ArrayList();
					descr.add(dob);

					obj.getPrevStatus().setAllDescriptions(descr);
				}

				id18 = rs.getLong(i++);
				if (rs.wasNull())
				{
					obj.setPrevStay(null);
					i++;
					i++;
				}
				else
				{
					obj.setPrevStay(new obvatia.bl.garment.Stay(id18));
					obj.getPrevStay().setCode(rs.getString(i++));

					dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
						rs.getString(i++));
					descr = new ArrayList();
					descr.add(dob);

					obj.getPrevStay().setAllDescriptions(descr);
				}

				// qualityGrade
				id_qg = rs.getLong(i++);
				if (rs.wasNull())
				{
					obj.getUniqueItemFixedInfo().setQualityGrade(null);
					i++;
					i++;
				}
				else
				{
					obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id_qg));
					obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));

					dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
						rs.getString(i++));
					descr = new ArrayList();
					descr.add(dob);

					obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
				}
				obj.setStatus(new obvatia.bl.delivery.Status(rs.getLong(i++)));
				time4 = rs.getTimestamp(i++);
				if (rs.wasNull())
				{
					obj.setStatusChangeDate(null);
				}
				else
				{
					obj.setStatusChangeDate(time4);
				}
				obj.getStatus().setCode(rs.getString(i++));

				dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
					rs.getString(i++));
				descr = new ArrayList();
				descr.add(dob);

				obj.getStatus().setAllDescriptions(descr);

				obj.setStay(new obvatia.bl.garment.Stay(rs.getLong(i++)));
				time5 = rs.getTimestamp(i++);
				if (rs.wasNull())
				{
					obj.setStayChangeDate(null);
				}
				else
				{
					obj.setStayChangeDate(time5);
				}
				obj.getStay().setStayNr(rs.getInt(i++));

				dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
					rs.getString(i++));
				descr = new ArrayList();
				descr.add(dob);

				obj.getStay().setAllDescriptions(descr);

				obj.setSystemUserID(rs.getLong(i++));
				obj.setTimestamp(rs.getTimestamp(i++));

				// activeStockLocation
				aslID = rs.getLong(i++);
				if (!rs.wasNull())
				{
					obj.setActiveStockLocation(new ActiveStockLocation(aslID));
					obj.getActiveStockLocation().setUniqueID(rs.getString(i++));
					obj.getActiveStockLocation().setSection(rs.getString(i++));
					obj.getActiveStockLocation().setLocation(rs.getString(i++));
				}
				else
				{
					i++;
					i++;
					i++;
				}

				// The active flag of the distribution point is read only when a distribution point
				// was set earlier; otherwise its column is skipped so the remark is still read
				// from the right position.
				if (obj.getDistributionPoint() != null)
				{
					obj.getDistributionPoint().setActive("Y".equals(rs.getString(i++)));
				}
				else
				{
					i++;
				}

				obj.getUniqueItemFixedInfo().setRemark(rs.getString(i++));

				// Modifications and both flag lists are loaded with separate queries for every
				// row, so a result of n items runs about 3n extra lookups.
				obj.setAllUniqueItemModifications(loadAllModifications(obj.getID()));
				obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
				obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));

				al.add(obj);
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

		return al;
	}

	/**
	 * Return the list of unique items of the customer's wearers per product,
	 * size and finishing method
	 *
	 * @param customerID
	 *            the customer id
	 * @param productID
	 *            the product id
	 * @param sizeID
	 *            the size definition id
	 * @param finMethID
	 *            the finishing method id
	 * @return ArrayList
	 * @throws ServerArchipelException
	 *               if a complete garment with all properties could not be
	 *               loaded
	 */
	public ArrayList getUniqueGarmentsPerWePLPC(long customerID, long productID, long sizeID,
		long finMethID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		UniqueItemNonPool obj;
		ArrayList descr = null;
		DescriptionObject dob = null;
		int i;
		long id;

		try
		{
			long sizeStarId = pdSizeDefinition.getSizeStarID();
			String sqlStatement = 
				"select u.uniqueitem_id " +
				"  from uniqueitem u, uniqueitemnonpool un, weareremployment we, wearer w" +
				"  where we.wearer_id = w.wearer_id " +
				"   and un.weareremployment_id = we.weareremployment_id " +
				"   and u.uniqueitem_id = un.uniqueitem_id " +
				"   and w.customer_id = ? " +
				"   and u.product_id = ? " +
				"   and u.finishingmethod_id = ? " +
				((sizeID != sizeStarId)
					? " and u.sizedefinition_id = ? "
					:
					"");
			stmt = con.prepareStatement(sqlStatement);
			i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			stmt.setLong(i++, finMethID);

			if (sizeID != sizeStarId)
			{
				stmt.setLong(i++, sizeID);
			}
			rs = stmt.executeQuery();
			// Only the unique item id is filled in; no other attributes of the non-pool items are
			// loaded here.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				i = 1;
				id = rs.getLong(i++);
				obj = new UniqueItemNonPool(id);
				al.add(obj);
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

		return al;
	}

	/**
	 * Check whether wearers of given customer have uniqueitems/wearerpieces for
	 * ProductId -sizeDefinitionId -finishingMethodId
	 *
	 * @param customerID
	 *            the customer id
	 * @param productID
	 *            the product id
	 * @param sizeDefinitionID
	 *            the size definition id
	 * @param finishingMethodID
	 *            the finishing method id
	 * @return boolean true, if at least one uniqueitem/wearerpiece found
	 * @throws ServerArchipelException
	 *               if a complete garment with all properties could not be
	 *               loaded
	 */
	public boolean existPLPCWearerGarments(long customerID, long productID, long sizeDefinitionID,
		long finishingMethodID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isFound;

		isFound = false;
		try
		{
			long sizeStarId = pdSizeDefinition.getSizeStarID();
			// Wearer unique items are searched first; the non-unique wearer inventory query runs
			// only when none was found, so one match is enough to return true.
			String sqlStatement = 
				"  select UI.UNIQUEITEM_ID " +
				"              from WEARER W " +
				"              join WEAREREMPLOYMENT WE on WE.WEARER_ID = W.WEARER_ID " +
				"              join UNIQUEITEMNONPOOL UINP on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
				"              join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
				"             where W.CUSTOMER_ID = ? " +
				"               and UI.PRODUCT_ID = ?" +
				(
					(sizeDefinitionID != sizeStarId)
						?
						" and UI.SIZEDEFINITION_ID = ?"
						:
						"") +
				"               and UI.FINISHINGMETHOD_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);

			// Binding follows the same star-size test as the query text, keeping the finishing
			// method id on the last placeholder.
			if (sizeDefinitionID != sizeStarId)
			{
				stmt.setLong(idx++, sizeDefinitionID);
			}

			stmt.setLong(idx++, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				isFound = true;
			}
			else
			{
				// The first result set and statement are closed before the variables are reused,
				// since the finally block only closes the second pair.
				DbUtils.close(rs, stmt);

				sqlStatement = 
					"        select NUI.NONUNIQUEITEM_ID " +
					"               from NONUNIQUEITEM NUI " +
					"               join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID " +
					"               join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
					"               join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
					"              where W.CUSTOMER_ID = ? " +
					"                and WI.PRODUCT_ID = ?" +
					(
						(sizeDefinitionID != sizeStarId)
							?
							" and WI.SIZEDEFINITION_ID = ?"
							:
							"") +
					"                 and WI.FINISHINGMETHOD_ID = ?";

				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, productID);

				if (sizeDefinitionID != sizeStarId)
				{
					stmt.setLong(idx++, sizeDefinitionID);
				}

				stmt.setLong(idx++, finishingMethodID);
				rs = stmt.executeQuery();

				if (rs.next())
				{
					isFound = true;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// A failure while closing goes to the exception handler, so the found flag is still
			// returned when that handler does not throw.
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception e1)
			{
				ExceptionHandlerServer.handle(e1);
			}
		}

		return isFound;
	}

	/**
	 * Put flag for quit MAT to customer its wearers pieces
	 *
	 * @param customerID
	 *            the customer id
	 * @param date
	 *            the date
	 */
	public void putFlagForQuitMat(long customerID, Date date) throws ServerArchipelException
	{
		// Passing -1 for the three extra arguments applies the flag to the customer's pieces with
		// no further restriction from those values.
		putFlagForQuitMat(customerID, date, -1, -1, -1);
	}


}
