package obvatia.dal.garment;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.LockerTrackingIdLink;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.dto.scan.DTOUniqueItemConvertItemsOwnedProp;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {
	public WearerEmployment getWearerDetailsForTemporaryAssignPoolGarments(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wearerEmployment = null;

		try {
			// The CASE order sets the priority for the delivery point. The employment's own
			// delivery point wins, then the locker's, then the garment dispenser's. The first
			// non-null join supplies both the code and the description.
			String sqlStatement =
			"select (case\r\n" + 
			"         when DP1.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP1.CODE\r\n" + 
			"         when DP2.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP2.CODE\r\n" + 
			"         when DP3.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP3.CODE\r\n" + 
			"       end) as DELIVERYPOINT_CODE,\r\n" + 
			"       (case\r\n" + 
			"         when DP1.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP1.DESCRIPTION\r\n" + 
			"         when DP2.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP2.DESCRIPTION\r\n" + 
			"         when DP3.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP3.DESCRIPTION\r\n" + 
			"       end) as DELIVERYPOINT_DESCRIPTION,\r\n" + 
			"       WF.WEARERFUNCTION_ID,\r\n" + 
			"       WF.CODE,\r\n" + 
			"       WF.DESCRIPTION,\r\n" + 
			"       L.LOCKER_ID,\r\n" + 
			"       L.BANK,\r\n" + 
			"       L.LOCKER,\r\n" + 
			"       LTL.LOCKERTRACKINGIDLINK_ID,\r\n" + 
			"       LTL.LOCKERTRACKINGID\r\n" + 
			"  from WEAREREMPLOYMENT WE\r\n" + 
			"  left outer join DELIVERYPOINT DP1\r\n" + 
			"    on DP1.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID\r\n" + 
			"  left outer join(LOCKER L\r\n" + 
			"  join DELIVERYPOINT DP2\r\n" + 
			"    on L.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on L.LOCKER_ID = WE.LOCKER_ID\r\n" + 
			"  left outer join(GARMENTDISPENSER GD\r\n" + 
			"  join DELIVERYPOINT DP3\r\n" + 
			"    on GD.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\r\n" + 
			"  left join WEARERFUNCTION WF\r\n" + 
			"    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\r\n" + 
			"  left join LOCKER L\r\n" + 
			"    on L.LOCKER_ID = WE.LOCKER_ID\r\n" + 
			"  left join LOCKERTRACKINGIDLINK LTL\r\n" + 
			"    on L.LOCKERTRACKINGIDLINK_ID = LTL.LOCKERTRACKINGIDLINK_ID\r\n" + 
			" where WE.WEAREREMPLOYMENT_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				// Every nested object is created even when its outer join found nothing. getLong
				// returns 0 for SQL NULL, so a missing function, locker or tracking link shows up
				// as an object with id 0 and null strings, not as a null reference.
				wearerEmployment = new WearerEmployment(wearerEmploymentID);
				wearerEmployment.setDeliveryPoint(new DeliveryPoint());
				wearerEmployment.getDeliveryPoint().setCode(rs.getString(index++));
				wearerEmployment.getDeliveryPoint().setDescription(rs.getString(index++));
				wearerEmployment.setWearerFunction(new WearerFunction(rs.getLong(index++)));
				wearerEmployment.getWearerFunction().setCode(rs.getString(index++));
				wearerEmployment.getWearerFunction().setDescription(rs.getString(index++));
				wearerEmployment.setLocker(new Locker(rs.getLong(index++)));
				wearerEmployment.getLocker().setBank(rs.getString(index++));
				wearerEmployment.getLocker().setLocker(rs.getString(index++));
				wearerEmployment.getLocker().setLockerTrackingIdLink(new LockerTrackingIdLink(rs.getLong(index++)));
				wearerEmployment.getLocker().getLockerTrackingIdLink().setLockerTrackingId(rs.getString(index++));
			}
		} 
		catch (Exception e) { 
			// If the handler returns instead of throwing, the method still returns. The result is
			// null when no row was read, or partly filled when the failure came mid-row.
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return wearerEmployment;
	}
	
	public long getCustomerIdForWearerEmployment(long wearerEmploymentId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no employment with this id exists or the join to WEARER finds no wearer.
		long customerId = -1;
		
		try {
			String sqlStatement = 
			"select W.CUSTOMER_ID " +
			"  from WEAREREMPLOYMENT WE " +
			"  join WEARER W " +
			"    on W.WEARER_ID = WE.WEARER_ID " +
			" where WE.WEAREREMPLOYMENT_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				customerId = rs.getLong(1);
			}
		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		}
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return customerId;
	}
	
	// get the wearer employments for the customer ID and product Ids passed as parameter (distinct when only customer wearer data is wanted)
	public List<DTOWearerEmployment> getWearerEmpsForCustomerAndProducts(long customerId, List<Long> prodIds,
			boolean isWearerDataForCustomerOnly) throws ServerArchipelException {
		List<DTOWearerEmployment> dtoWearerEmployments = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select  WE.WEAREREMPLOYMENT_ID, \r\n" + 
			"       WE.SEQUENCENUMBER, \r\n" + 
			"       W.WEARER_ID, \r\n" + 
			"       W.REMARK,\r\n" + 
			"       W.DATEINACTIVE,\r\n" + 
			"       W.WEARERNUMBER,\r\n" + 
			"       W.FULLNAME,\r\n" + 
			"       W.SEARCHNAME,\r\n" + 
			"       W.DATEACTIVE,\r\n" + 
			"       WI.WEARERINVENTORY_ID,\r\n" + 
			"       WI.PRODUCT_ID,\r\n" + 
			"       WI.SIZEDEFINITION_ID,\r\n" + 
			"       WI.FINISHINGMETHOD_ID,\r\n" + 
			"       DISTPOINT.COSTCENTER_ID, \r\n" + 
			"       LL.LOCKER_ID,\r\n" + 
			"       LL.BANK,\r\n" + 
			"       LL.LOCKER,\r\n" + 
			"       LL.LOCKERSTATUS\r\n" + 
			"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI, DISTRIBUTIONPOINT DISTPOINT, LOCKER LL \r\n" + 
					" where W.CUSTOMER_ID = ? \r\n" + 
					"   and W.WEARER_ID = WE.WEARER_ID \r\n" + 
					"   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID \r\n" + 
					"   and WE.DISTRIBUTIONPOINT_ID = DISTPOINT.DISTRIBUTIONPOINT_ID \r\n" + 
					"   and WE.LOCKER_ID = LL.LOCKER_ID(+) \r\n";
			
			if (prodIds != null && !prodIds.isEmpty()) {
				// The product filter is appended after the customer condition. Only parameter 1 is
				// bound below, so this appended text carries no bind placeholder of its own. It is
				// skipped for a null or empty list, which means all products are returned.
				sqlStatement += "   and " + prepareConditionsForSqlInSplitted("WI.PRODUCT_ID", prodIds, prodIds.size()) + "\n";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;

				// The query returns one row per wearer inventory line, so the same employment can
				// appear several times with different inventory data.
				DTOWearerEmployment dtoWearerEmp = new DTOWearerEmployment(rs.getLong(index++));
				dtoWearerEmp.setSequenceNumber(rs.getShort(index++));
				dtoWearerEmp.setDTOWearer(new DTOWearer(rs.getLong(index++), rs.getString(index++), rs.getDate(index++),
						rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getDate(index++)));
				// add product,sd and fm in wearer in inventory
				DTOWearerInventorySmall dtoWearerInventorySmall = new DTOWearerInventorySmall(rs.getLong(index++));
				dtoWearerInventorySmall.setProduct(new DTOCode(rs.getLong(index++), null));
				dtoWearerInventorySmall.setSizeDefinition(new DTOCode(rs.getLong(index++), null));
				dtoWearerInventorySmall.setFinishingMethod(new DTOCode(rs.getLong(index++), null));
				// create the employment holding the distribution point cost center and set it in the wearer inventory
				// this way we can get the center id from the wearer inventory
				DTOWearerEmploymentSmall dtoWearerEmploymentSmall =  new DTOWearerEmploymentSmall(rs.getLong(1));
				long idCenter = rs.getLong(index++);
				// The cost center id is also used as its code in text form, so id 42 gets code
				// "42".
				dtoWearerEmploymentSmall.setDistributionPointCostCenter(new DTOCode(idCenter, ""+idCenter));
				dtoWearerInventorySmall.setWearerEmployment(dtoWearerEmploymentSmall);
				dtoWearerEmp.setDtoWearerInventorySmall(dtoWearerInventorySmall);
				// create the locker & set it to DTOWearerEmplyoyment
				Locker locker = new Locker(rs.getLong(index++));
				locker.setBank(rs.getString(index++));
				locker.setLocker(rs.getString(index++));
				// This is the last column, so index is not incremented.
				locker.setLockerStatus(rs.getShort(index));
				dtoWearerEmp.setLockerObj(locker);
				// When only wearer data for the customer is wanted, repeated employments are
				// collapsed. Only the first row's inventory and locker data is kept. The check
				// depends on DTOWearerEmployment equality and scans the list on every row.
				if (isWearerDataForCustomerOnly && !dtoWearerEmployments.contains(dtoWearerEmp)) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
				// Otherwise every row is kept, including duplicates of the same employment.
				if (!isWearerDataForCustomerOnly) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}

		return dtoWearerEmployments;
	}

	public WearerEmployment getWearerEmploymentForWearerTempAssignment(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			// Only the employment with sequence number 1 that has a garment dispenser qualifies.
			// If several rows match, only the first one read is used.
			String sqlStatement = "select WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, GARMENTDISPENSER_ID\r\n"
					+ "  from WEAREREMPLOYMENT \r\n" 
					+ " where WEARER_ID = ?\r\n" 
					+ "   and GARMENTDISPENSER_ID is not null"
					+ "   and SEQUENCENUMBER = 1 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				we = new WearerEmployment(rs.getLong(index++));
				we.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				// This is the last column, so index is not incremented.
				we.setGarmentDispenser(new GarmentDispenser(rs.getLong(index)));
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}
	
	public WearerEmployment getWearerEmploymentForWorkOrder(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			String sqlStatement = 
				"select WE.WEAREREMPLOYMENT_ID, WE.GARMENTDISPENSER_ID\n" +
				"  from WORKORDER W join WEAREREMPLOYMENT WE on W.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
				" where W.WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			// i is reused: it binds parameter 1, then reads column 1, then column 2.
			int i = 1;
			stmt.setLong(i, workOrderID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				we = new WearerEmployment(rs.getLong(i++));
				long garmentdispenserID = rs.getLong(i);
				// When GARMENTDISPENSER_ID is SQL NULL, getLong gives 0. The dispenser is then
				// left unset instead of getting an object with id 0.
				if(!rs.wasNull()) {
					we.setGarmentDispenser(new GarmentDispenser(garmentdispenserID));
				}
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}
	
	
	public DTOUniqueItemConvertItemsOwnedProp getInfoForUniqueItemConvertOwnedProp(long uniqueItemId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Created before the query, so a DTO holding only the unique item id is returned when no
		// row matches.
		DTOUniqueItemConvertItemsOwnedProp dtoUniqueItem = new DTOUniqueItemConvertItemsOwnedProp(uniqueItemId);
		
		try {
			String sqlStatement = 
			"select W.WEARERNUMBER, \n" +
			"       W.FULLNAME, \n" +
			"       W.DATEACTIVE, \n" +
			"       W.DATEINACTIVE, \n" +
			"       UINP.WEARERINVENTORY_ID, \n" +
			"       WE.WEAREREMPLOYMENT_ID, \n" +
			"       WI.PRODUCT_ID, \n" +
			"       WI.SIZEDEFINITION_ID, \n" +
			"     WE.DISTRIBUTIONPOINT_ID, \n" +
			"     P.CODE, \n" +
			"       SD.CODE \n" +
			"  from WEAREREMPLOYMENT WE \n" +
			"  join WEARER W \n" +
			"    on W.WEARER_ID = WE.WEARER_ID \n" +
			"  join UNIQUEITEMNONPOOL UINP \n" +
			"    on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
			"  join WEARERINVENTORY WI \n" +
			"    on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID \n" +
			"  join PRODUCT P \n" +
			"    on P.PRODUCT_ID = WI.PRODUCT_ID \n" +
			"  join SIZEDEFINITION SD \n" +
			"    on SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID \n" +
			" where UINP.UNIQUEITEM_ID = ?";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				// Columns are read strictly in select order. Adding or reordering a selected
				// column means shifting every read that follows it.
				dtoUniqueItem.setWearerNumber(rs.getLong(idx++));
				dtoUniqueItem.setWearerName(rs.getString(idx++));
				dtoUniqueItem.setDateActive(rs.getDate(idx++));
				dtoUniqueItem.setDateInactive(rs.getDate(idx++));
				dtoUniqueItem.setWearerInventoryId(rs.getLong(idx++));
				dtoUniqueItem.setWearerEmploymentId(rs.getLong(idx++));
				dtoUniqueItem.setProductId(rs.getLong(idx++));
				dtoUniqueItem.setSizeDefinitionId(rs.getLong(idx++));
				dtoUniqueItem.setDistributionPointId(rs.getLong(idx++));
				dtoUniqueItem.setProductCode(rs.getString(idx++));
				// This is the last column, so idx is not incremented.
				dtoUniqueItem.setSizeDefinitionCode(rs.getString(idx));
			}
		}	
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return dtoUniqueItem;
	}
	
	public boolean existsUniqueOrNonUniqueItemForWearerEmployment(long wearerEmploymentId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsItemsForEmployment =  false;
		
		try {
			// Both counts come back in one row. A missing employment id gives no row, and the
			// result stays false.
			String sqlStatement = 
			"select WEMP.WEAREREMPLOYMENT_ID, \n" + 
			"       (select count(1) \n" + 
			"          from UNIQUEITEMNONPOOL UIN \n" + 
			"         where UIN.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID), \n" + 
			"       (select count(1) \n" + 
			"          from NONUNIQUEITEM NUI, WEARERINVENTORY WI \n" + 
			"         where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n" + 
			"           and WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) \n" + 
			"  from WEAREREMPLOYMENT WEMP \n" + 
			" where WEMP.WEAREREMPLOYMENT_ID = ?";
					
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, wearerEmploymentId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the employment id and is not needed, so reading starts at the first
				// count.
				idx = 2;
				int noOfUniqueItemNonPool = rs.getInt(idx++);
				int noOfNonUniqueItem = rs.getInt(idx);
				// True when the employment has at least one non-pool unique item or at least one
				// non-unique item through its inventory.
				existsItemsForEmployment = noOfNonUniqueItem > 0 || noOfUniqueItemNonPool > 0;
			}
		}	
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return existsItemsForEmployment;
	}
	
	public boolean existsEmploymentsWithFunction(long wearerFunctionId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
			"select 1 from WEAREREMPLOYMENT WE where WE.WEARERFUNCTION_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionId);

			rs = stmt.executeQuery();
			// Only the existence of one matching row matters, so the first row answers the
			// question.
			return rs.next();
		}	
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		// Reached only when the handler returns after an error, and then it reports false.
		return false;
	}
	
	public long getWearerEmploymentForWearerAndSequence(long wearerID, long sequence) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no employment has this wearer and sequence number.
		long wearerEmploymentID = -1;

		try {
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID\r\n" + 
					"  from WEAREREMPLOYMENT WE, WEARER W\r\n" + 
					" where WE.WEARER_ID = ?\r\n" + 
					"   and WE.SEQUENCENUMBER = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, sequence);
			

			rs = stmt.executeQuery();
			if (rs.next()) {
				wearerEmploymentID = rs.getLong(1);
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return wearerEmploymentID;
	}
	
	public boolean existsWearerEmploymentSequence(long wearerID , int sequenceNumber) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID\r\n" + 
					"  from WEAREREMPLOYMENT WE\r\n" + 
					" where WE.WEARER_ID = ?\r\n" + 
					"   and WE.SEQUENCENUMBER = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setInt(2, sequenceNumber);

			rs = stmt.executeQuery();
			// Any matching row means the sequence number is already taken for this wearer.
			if(rs.next()) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an error.
		return false;
	}
	
	public boolean existsWearerEmploymentAlreadyDefinedWithGarmentDispenser(long wearerID, long wearerEmploymentIDToUpdate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The employment being updated is excluded, so this only checks the wearer's other
			// employments for a garment dispenser.
			String sqlStatement = "select(1)\r\n" + 
					"  from WEAREREMPLOYMENT WEMP\r\n" + 
					" where WEMP.WEARER_ID = ?\r\n" 
					+ "and WEMP.WEAREREMPLOYMENT_ID <> ?\r\n"
					+ "   and WEMP.GARMENTDISPENSER_ID is not null\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, wearerEmploymentIDToUpdate);

			rs = stmt.executeQuery();
			// One matching row is enough to answer.
			return rs.next();
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public List<Long> getWearerEmploymentsForWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> wearerEmploymentIDList = new ArrayList<Long>();

		try {
			// No ordering is applied, so the ids come back in whatever order the database returns.
			// The list is empty when the wearer has no employments.
			String sqlStatement = "\tselect WE.WEAREREMPLOYMENT_ID\n" + 
					"\tfrom WEAREREMPLOYMENT WE\n" + 
					"\twhere WE.WEARER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				wearerEmploymentIDList.add(rs.getLong(1));
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return wearerEmploymentIDList;
	}
}
