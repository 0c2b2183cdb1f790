package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.mua.request.UpdateWearerProfileRequestDTO;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer>  {

	/**
	 * Builds the loss-charge factor for a wearer inventory row. The caller's query must provide
	 * aliases W and WI, and a gl source when budget protection applies. The single ? placeholder
	 * must be bound by the caller at the matching position.
	 */
	private String getGLPercStatement(int budgetProtectionGLPPerc) {
			// The customer percentage is divided by 100 and multiplied by whatever the next part
			// appends, so the text deliberately ends with "*". The row with the highest
			// SIZEDEFINITION_ID wins, and 1 is used when none matches. For example, a percentage
			// of 50 and a garment loss of 20 give 50 / 100 * 20 = 10.
			String statement = (hasModuleLossChargePercentage()) ? "         NVL((select LPC\r\n"
				+ "             from (select PCP.LOSSCHARGEPERCENTAGE LPC\r\n"
				+ "                     from PRODUCTLISTPERCUSTOMER P\r\n"
				+ "                     join PLPCCHARGEPERCENTAGE PCP\r\n"
				+ "                       on P.PRODUCTLISTPERCUSTOMER_ID =\r\n"
				+ "                          PCP.PRODUCTLISTPERCUSTOMER_ID\r\n"
				+ "                    where P.CUSTOMER_ID = W.CUSTOMER_ID\r\n"
				+ "                      and P.PRODUCT_ID = WI.PRODUCT_ID\r\n"
				+ "                      and (P.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID or\r\n"
				+ "                          P.SIZEDEFINITION_ID = ?)\r\n"
				+ "                      and P.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\r\n"
				+ "                    order by P.SIZEDEFINITION_ID DESC)\r\n"
				+ "            where ROWNUM <= 1),\r\n"
				+ "           1) / 100 * \n" : "";
		
		// With both modules active, the GL percentage completes the multiplication. With budget
		// protection alone, it stands on its own. It falls back to 0 when no gl row exists.
		if(hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
			statement += "       NVL((select gl.GARMENTLOSSPERCENTAGE from gl where gl.WEARERINVENTORY_ID = wi.WEARERINVENTORY_ID and rownum <=1), 0), ";
		}else if(hasModuleLossChargePercentage()) {
			// Closes the dangling "*" with a neutral factor of 1, so the loss-charge module works
			// without budget protection. With neither module active, the result is an empty
			// string.
			statement += "1,";
		}
		
		return statement;		
	}
	
	/**
	 * Matches on customer, product, size and finishing method together. Returns 0 when no price
	 * matches. If several prices match, findAny on a parallel stream may return any one of them.
	 */
	private double getReplacementPrice(List<DTOCustomerProductSizeFinishingMethodPrice> prices, WearerInventoryDTO wi) {
		return prices.parallelStream()
				.filter(price -> price.getCustomerID() == wi.getCustomerID() && price.getProductID() == wi.getProductID()
						&& price.getSizeID() == wi.getSizeID() && price.getFinishingMethodID() == wi.getFinishingMethodID())
				.findAny().map(DTOCustomerProductSizeFinishingMethodPrice::getPrice).orElse((double) 0);
	}
	
	/**
	 * Returns only the identifying fields of the wearer linked to the employment. Returns null
	 * when no employment matches or when the query fails.
	 */
	public Wearer getWearerInfoFromWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;
		
		try{
			String sqlStatement = "select w.wearer_id, w.fullname, w.wearernumber, w.customeremployeenumber\n" +
									"from weareremployment we, wearer w\n" +
									"where we.wearer_id = w.wearer_id\n" +
									"and we.weareremployment_id = ?"; 
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			// Column indexes follow the select list order. Reordering the select requires
			// reordering these reads.
			int idx = 1;
			if (rs.next()) {
				wearer = new Wearer(rs.getLong(idx++));
				wearer.setFullName(rs.getString(idx++));
				wearer.setWearerNumber(rs.getLong(idx++));
				wearer.setCustomerEmployeeNumber(rs.getString(idx++));
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally { DbUtils.close(rs, stmt);
		}
		return wearer;
	}
	
	private ABSResourceBundle getServerResourceBundle() {
		return this.getResourceBundle("ServerMessages_Res");
	}
	
	/**
	 * Returns one wearer of the customer whose employee number is null or also used by another
	 * wearer of the same customer. Returns null if there is none or if the query fails.
	 */
	public Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;
		
		try{
			String sqlStatement = "select w.wearer_id, w.wearernumber\n" +
									"  from wearer w\n" + 
									" where w.customer_id = ?\n" + 
									"   and (w.customeremployeenumber is null \n" + 
									"        or exists(select 1\n" + 
									"                    from wearer w2\n" + 
									"                   where w2.customer_id = w.customer_id\n" + 
									"                     and w2.customeremployeenumber = w.customeremployeenumber\n" + 
									"                     and w2.wearer_id <> w.wearer_id))";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				wearer = new Wearer(rs.getLong(idx++));
				wearer.setWearerNumber(rs.getLong(idx++));
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally { DbUtils.close(rs, stmt);
		}
		return wearer;
	}

	/**
	 * Unlike the lighter lookup above, this returns null without an exception handler return path
	 * when nothing matches. The wearer is then simply left null.
	 */
	public Wearer getWearerByWearerEmploymentID(long wearerEmploymentID)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;

		try{
			String sqlStatement = "select w.wearer_id, w.customer_id,  w.wearernumber,  w.fullname,  w.searchname,  w.emblemname " +
								  "\t,  w.customeremployeenumber,  w.sex,  w.dummyforpool,  w.dateactive,  w.dateinactive,  w.remark " +
								  "\t,  w.flag_id,  w.flagstartdate,  w.systemuser_id,  w.timestamp,  w.firstname,  "
								+ " w. emailaddress,  w.password,  w.convertedpassword,  w.language_id, w.emailstatus,  w.emblemnameoption "
								+ "from weareremployment we, wearer w\n" +
								  "where we.wearer_id = w.wearer_id\n" +
								  "and we.weareremployment_id = ?";  

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				wearer = new Wearer(rs.getLong(idx++));
				wearer.setCustomer(new Customer(rs.getLong(idx++)));
				wearer.setWearerNumber(rs.getLong(idx++));
				wearer.setFullName(rs.getString(idx++));
				wearer.setSearchName(rs.getString(idx++));
				wearer.setEmblemName(rs.getString(idx++));
				wearer.setCustomerEmployeeNumber(rs.getString(idx++));
				// The sex column is read as its first character. A null value makes charAt throw,
				// which goes to the catch.
				wearer.setSex(rs.getString(idx++).charAt(0));
				// Only the exact value "Y" counts as true. Null or any other value gives false.
				wearer.setDummyForPool("Y".equals(rs.getString(idx++)) ? true : false);
				// The previous dummy-for-pool value starts equal to the value just loaded.
				wearer.setPrevDummyForPool(wearer.isDummyForPool());
				wearer.setDateActive(rs.getDate(idx++));
				wearer.setDateInactive(rs.getDate(idx++));
				wearer.setRemark(rs.getString(idx++));
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing flag apart
				// from id 0.
				long idFlag = rs.getLong(idx++);
				if (rs.wasNull())
					wearer.setFlag(null);
				else
					wearer.setFlag(new Flag(idFlag));
				java.sql.Date date = rs.getDate(idx++);
				if (rs.wasNull())
					wearer.setFlagStartDate(null);
				else
					wearer.setFlagStartDate(date);
				wearer.setSystemUserID(rs.getLong(idx++));
				wearer.setTimestamp(rs.getTimestamp(idx++));
				wearer.setFirstName(rs.getString(idx++));
				wearer.setEmailAddress(rs.getString(idx++));
				wearer.setPassword(rs.getString(idx++));
				wearer.setConvertedPassword(rs.getString(idx++));
				wearer.setLanguageID(rs.getLong(idx++));
				wearer.setEmailStatus(rs.getInt(idx++));
				wearer.setEmblemNameOption(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally { DbUtils.close(rs, stmt); }
		return wearer;
	}

	/**
	 * The result holds the export dispenser code and then the function code, both from the first
	 * row. It is an empty list when the wearer has no employment with a function, or on failure.
	 */
	public List<String> getWearerFunctionForGarmentDispenserExport(long customerID, long wearerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> wearerFunction = new ArrayList<>();
		
		try{
			String sqlStatement = "select WF.EXPORTGDCODE, WF.CODE\n" +
									"  from WEARER W\n" + 
									"  join WEAREREMPLOYMENT WE\n" + 
									"    on WE.WEARER_ID = W.WEARER_ID\n" + 
									"  join WEARERFUNCTION WF\n" + 
									"    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\n" + 
									" where W.CUSTOMER_ID = ?\n" + 
									"   and W.WEARERNUMBER = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, wearerNumber);
			
			rs = stmt.executeQuery();
			
		    if (rs.next()) {
		    	index = 1;
		    	wearerFunction.add(rs.getString(index++));
		    	wearerFunction.add(rs.getString(index++));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wearerFunction;
		} finally {DbUtils.close(rs, stmt); }
		return wearerFunction;
	}

	/**
	 * A null or empty customer list returns null rather than an empty list. Callers must check for
	 * that.
	 */
	public List<InactiveWearerDTO> getInactiveWearersForRA(List<Long> customerIDList, java.sql.Date minRouteDate) throws ServerArchipelException {
		if(customerIDList == null || customerIDList.isEmpty())
			return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InactiveWearerDTO inactiveWearerDTO = null;
		List<InactiveWearerDTO> inactiveWearerList = null;
		
		try{
			// Only primary employments (sequence number 1) are considered. A wearer counts as
			// inactive by the route date when their circulating inventory sums to 0, when they
			// have no inventory rows at all, or when they still hold inventory but went inactive
			// more than 90 days before the route date.
			String sqlStatement = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER\r\n" + 
					"  from WEAREREMPLOYMENT  WEMP,\r\n" + 
					"       WEARER            W,\r\n" + 
					"       DISTRIBUTIONPOINT DIP,\r\n" + 
					"       DEPARTMENT        DEP\r\n" + 
					" where WEMP.WEARER_ID = W.WEARER_ID\r\n" + 
					"   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\r\n" + 
					"   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" + 
					"   and WEMP.SEQUENCENUMBER = 1\r\n" + 
					"   and DEP.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + 
					"   and " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + "\r\n"+
					"   and W.DATEINACTIVE <= ?\r\n" + 
					"   and (((select sum(WI.CIRCINVENTORY)\r\n" + 
					"            from WEARERINVENTORY WI\r\n" + 
					"           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) = 0)\r\n" + 
					"       \r\n" + 
					"       or ((select sum(WI.CIRCINVENTORY)\r\n" + 
					"               from WEARERINVENTORY WI\r\n" + 
					"              where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0 and\r\n" + 
					"       W.DATEINACTIVE < (? -90)) or\r\n" + 
					"       (not exists\r\n" + 
					"        (select 1\r\n" + 
					"            from WEARERINVENTORY W2\r\n" + 
					"           where W2.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID)))\r\n" + 
					" order by W.WEARERNUMBER asc\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
				
			rs = stmt.executeQuery();
			
			// The fetch size is only used as an initial capacity hint. The list grows as rows are
			// read.
			inactiveWearerList = new ArrayList<>(rs.getFetchSize());
			
		    while (rs.next()) {
		    	index = 1;
		    	inactiveWearerDTO = new InactiveWearerDTO();
		    	inactiveWearerDTO.setId(rs.getLong(index++));
		    	inactiveWearerDTO.setCustomerID(rs.getLong(index++));
		    	inactiveWearerDTO.setWearerNumber(rs.getLong(index++));
		    	
		    	inactiveWearerList.add(inactiveWearerDTO);
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return inactiveWearerList;
		} finally {DbUtils.close(rs, stmt); }
		return inactiveWearerList;
	}

	/**
	 * Returns the input customers minus those whose count of active or recently inactive primary
	 * wearers exceeds maxWearersPDA. A null or empty input gives an empty list.
	 */
	public List<Long> getCustListWithMaxActivePermWearersForRA(List<Long> customerIDList, java.sql.Date minRouteDate, int maxWearersPDA) throws ServerArchipelException  {
		if(customerIDList == null || customerIDList.isEmpty())
			return new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Starts from a copy of every requested customer so that customers with no qualifying
		// wearers stay in the result. On a failure, the unfiltered copy is returned.
		List<Long> customerIDsWithoutMaxWearersReached = new ArrayList<>(customerIDList);
		
		try{
			// A wearer counts when inactive after the route date, or when inactive within the 90
			// days up to it while still holding circulating inventory.
			String sqlStatement = "select W.CUSTOMER_ID\r\n" + 
					"  from WEARER W, WEAREREMPLOYMENT WEMP\r\n" + 
					" where " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + "\r\n" +
					"   and WEMP.WEARER_ID = W.WEARER_ID\r\n" + 
					"   and WEMP.SEQUENCENUMBER = 1\r\n" + 
					"   and ((W.DATEINACTIVE > ?) or\r\n" + 
					"       (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= (? -90) and\r\n" + 
					"       (select sum(WI.CIRCINVENTORY)\r\n" + 
					"            from WEARERINVENTORY WI\r\n" + 
					"           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n" + 
					" having count(W.WEARER_ID) > ?\r\n" + 
					" group by W.CUSTOMER_ID\r\n" + 
					" order by W.CUSTOMER_ID asc\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setInt(index, maxWearersPDA);
				
			rs = stmt.executeQuery();
			
			while (rs.next())
				customerIDsWithoutMaxWearersReached.removeAll(Collections.singleton(rs.getLong(1)));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return customerIDsWithoutMaxWearersReached;
		} finally {DbUtils.close(rs, stmt); }
		return customerIDsWithoutMaxWearersReached;
	}	

	/*
	 * Get wearers from the selected customerID and the selected DeliveryLoad.
	 * These wearers must have at least one wearerinventory with the same ProductID
	 * and the same sizeID as the selected UniqueItemID.
	 * These wearers, must have at least one wearerinventory to deliver;
	 */
	public ArrayList<Wearer> getWearersForTemporaryAssignment(long customerID, long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
		// Each returned wearer carries a fresh employment list holding just the employment from
		// its matching row.
		ArrayList<Wearer> wearerList = new ArrayList<Wearer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;

		try {
			String sqlStatement = "select WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FIRSTNAME, WE.WEAREREMPLOYMENT_ID\r\n" + 
					"  from WEARER,\r\n" + 
					"       WEAREREMPLOYMENT   WE,\r\n" + 
					"       WEARERINVENTORY    WI,\r\n" + 
					"       DELIVERYLOADDETAIL DLD,\r\n" + 
					"       UNIQUEITEM         UI\r\n" + 
					" where WEARER.CUSTOMER_ID = ?\r\n" + 
					"   and WE.WEARER_ID = WEARER.WEARER_ID\r\n" + 
					"   and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" + 
					"   and WI.PRODUCT_ID = UI.PRODUCT_ID\r\n" + 
					"   and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\r\n" + 
					"   and DLD.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\r\n" + 
					"   and DLD.DELIVERYLOAD_ID = ?\r\n" + 
					"   and UI.UNIQUEITEM_ID = ?\r\n" + 
					"   and DLD.TODELIVERQUANTITY >\r\n" + 
					"       (select count(DLDS.DELIVERYLOADDETAILSCAN_ID)\r\n" + 
					"          from DELIVERYLOADDETAILSCAN DLDS\r\n" + 
					"         where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID)\r\n" + 
					" order by DLD.SORTPOSITION, WEARER.WEARERNUMBER\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, deliveryLoadID);
			stmt.setLong(index++, uniqueItemID);

			rs = stmt.executeQuery();

			if (rs.next()) {				
				index = 1; 
				wearer = new Wearer(rs.getLong(index++));
				wearer.setWearerNumber(rs.getLong(index++));
				wearer.setFirstName(rs.getString(index++));

				wearer.setWearerEmployments(new ArrayList<WearerEmployment>());

				// Adding the wearerEmployment
				wearer.getWearerEmployments().add(new WearerEmployment(rs.getLong(index++)));

				// Adding the wearer
				wearerList.add(wearer);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wearerList;
		} finally {DbUtils.close(rs, stmt); }

		return wearerList;
	}

	/**
	 * Updates the wearer row first and then the profile row, both with the same timestamp source
	 * and system user.
	 */
	public void updateMUAWearerProfileInfo(UpdateWearerProfileRequestDTO muaUpdateWearerProfileRequestDTO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// LANGUAGE_ID is written only for a positive language id, so 0 or a negative id leaves
			// the stored language unchanged. Because this shifts the placeholder positions, the
			// binding below must test the same condition.
			String sqlStatement = "update WEARER\r\n" + 
					"   set EMAILADDRESS = ? "+
					((muaUpdateWearerProfileRequestDTO.getLanguageID() > 0) ? ", LANGUAGE_ID = ?" : "") + 
					", TIMESTAMP = ?, SYSTEMUSER_ID = ?\r\n" + 
					" where WEARER_ID = ?"; 
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getEmail());
			if(muaUpdateWearerProfileRequestDTO.getLanguageID() > 0) {
				stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getLanguageID());
			}
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

			stmt.executeUpdate();
			
			// The first statement is closed before the variable is reused. Otherwise only the
			// second statement would be closed by the finally block.
			stmt.close();
			
			// update MUAWEARERPROFILE
			
			sqlStatement = "update MUAWEARERPROFILE \n"
							+ "   set PHONENUMBER             = ?,\n"
							+ "       PIN                     = ?,\n"
							+ "       REPAIRCOMPLETED         = ?,\n"
							+ "       NEWGARMENTSDELIVERED    = ?,\n"
							+ "       NEWGARMENTSDELAYED      = ?,\n"
							+ "       GARMENTSREPLACEMENT     = ?,\n"
							+ "       SENDNOTIFICATIONTOEMAIL = ?, \n"
							+ "       WELCOMESTATUS\t\t\t      = ?,\n"
							+ "       TIMESTAMP               = ?, \n"
							+ "       SYSTEMUSER_ID           = ?  \n"
							+ " where WEARER_ID = ?"; 
			
			stmt = con.prepareStatement(sqlStatement);
			
			idx = 1;
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getContactPhoneNumber());
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getPin());
			// Boolean settings are stored as "Y" or "N".
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isRepairCompleted() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelivered() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelayed() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isGarmentsReplacement() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isSendNotificationToEmail() ? "Y" : "N");
			stmt.setLong(idx++, 2L);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {DbUtils.close(stmt); }
	}
	
}
