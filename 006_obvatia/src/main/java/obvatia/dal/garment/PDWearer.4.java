package obvatia.dal.garment;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

	private PDWearerInvPrice pdWearerInvPrice;

	/**
	 * Exports wearer data in a csv file for use in LineCards.
	 */
	public void exportForLineCards(PlantProcess plantprocess) throws Exception {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(getServerResourceBundle().getString("exportForLineCards"),
				ABSStringUtils.getTimestampToString(new Timestamp(System.currentTimeMillis())),
				"",
				3,
				ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		// create export directory if it does not exist yet
		String path = ABSFolders.getInstance().getLogFolder()
				+ File.separatorChar + "processes" + File.separatorChar + "linecards";
		File dir = new File(path);
		// The export folder under the log folder is created on first use. Each run overwrites the
		// same file name.
		if (!dir.isDirectory())
			dir.mkdirs();
		path = dir.getPath();
		String fileName = path + File.separatorChar + "Duluth_Wearers.csv";
		File f = new File(fileName);
		BufferedWriter file = null;
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
		try {
			file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));

			// The order of the select columns fixes the 17 fields of each CSV line written below.
			// The order is: driving day, route, stop, customer number, customer name, street,
			// street2, city, state, zip, wearer number, name, date active, date inactive, product
			// code, product description, finishing method code.
			sqlStatement = "select distinct R.DRIVINGDAY_ID, R.ROUTENUMBER, RS.STOPNUMBER, "
					+ "    C.CUSTOMERNUMBER, C.NAME, "
					+ "    A.STREET, A.STREET2, A.CITY, A.STATE, A.ZIPCODE, "
					+ "    W.WEARERNUMBER, W.FULLNAME, W.DATEACTIVE, W.DATEINACTIVE, "
					+ "    P.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID","PRODUCT") + ", FM.CODE"
					+ " from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W, CUSTOMER C, ADDRESS A, "
					+ "    ROUTE R, ROUTESTOP RS, "
					+ "    PRODUCT P, FINISHINGMETHOD FM "

					+ " where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND WE.WEARER_ID = W.WEARER_ID AND "
					+ "        W.CUSTOMER_ID = C.CUSTOMER_ID AND C.VISITADDRESS_ID = A.ADDRESS_ID "
					+ "     AND C.CUSTOMER_ID = RS.CUSTOMER_ID AND RS.ROUTE_ID = R.ROUTE_ID "
					+ "      AND WI.PRODUCT_ID = P.PRODUCT_ID AND WI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
					+ "      ORDER BY P.CODE\t ";
			stmt = con.prepareStatement(sqlStatement);
			// The only bound parameter is the session language. It is consumed by the description
			// sub-select.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			String expLine = "";
			while (rs.next()) {
				expLine = "";
				expLine += rs.getLong(1) + ",";
				expLine += rs.getLong(2) + ",";
				expLine += rs.getLong(3) + ",";
				expLine += rs.getLong(4) + ",";
				// Fields are written without quoting, so every comma inside a value is replaced by
				// a space to keep the column count at 17.
				String str = rs.getString(5).replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(6);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(7);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(8);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(9);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(10);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				expLine += rs.getLong(11) + ",";
				str = rs.getString(12);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				// Dates use the US medium format, which contains a comma. For example, "Jan 5,
				// 2024" is written as "Jan 5  2024". A NULL date gives an empty field.
				java.sql.Date date = rs.getDate(13);
				str = "";
				if (!rs.wasNull()) {
					try {
						str = df.format(date);
						str = str.replace(',', ' ');
					} catch (Exception ex) {
						log.addMessageLine(getServerResourceBundle().getString("msgWrongDate") + " " + date);
						str = "";
					}
				}
				expLine += str + ",";

				// Same handling as the active date. A date that cannot be formatted is logged and
				// written as an empty field.
				date = rs.getDate(14);
				str = "";
				if (!rs.wasNull()) {
					try {
						str = df.format(date);
						str = str.replace(',', ' ');
					} catch (Exception ex) {
						log.addMessageLine(getServerResourceBundle().getString("msgWrongDate") + " " + date);
						str = "";
					;
					}
				}
				expLine += str + "," ;

				str = rs.getString(15);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(16);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(17);
				if (str == null)
					str = "";
				str = str.replace(',', ' ');
				// The last field has no trailing comma.
				expLine += str;

				file.write(expLine);
				file.newLine();
			}
			log.addMessageLine(getServerResourceBundle().getString("msgSuccessLC") + " " + fileName);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			log.addMessageLine(getServerResourceBundle().getString("msgSuccessLCNot") + " " + fileName);
		} finally {
			// Closing the writer flushes the buffered lines. Closing is done even after an error,
			// and a close failure is only logged.
			if (file != null)
				try {
					file.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			DbUtils.close(rs, stmt);

		}
	}

	/**
	 * This check will be necessary before changing a bank number and locker number during wearer data maintenance
	 * @param wearer_id
	 * @return true if any employment of the wearer has a locker
	 */
	public boolean isAnyWearerEmployemtUsingLocker (long wearer_id) throws  ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"select we.weareremployment_id, we.locker_id from weareremployment we where we.wearer_id = ? and we.locker_id is not null ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearer_id);
			rs = stmt.executeQuery();
			// Only the existence of one row matters. A database error also answers false.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * returns the highest sequencenumber of the wearer's employments
	 * @param wearerID
	 * @return 0 nothing found or nothing
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	public short getMaxWearerEmploymentSeq (long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"select max(sequencenumber) "
							+ " from weareremployment "
							+ "  where wearer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			// MAX over no rows still returns one row, holding NULL. getShort reads that NULL as 0,
			// so a wearer without employments gets 0.
			if (rs.next()) {
				return rs.getShort(1);
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * returns the active wearers whose inventory of this product equals
	 * the standard for this wearer function
	 * @param wearerFunctionID
	 * @param productID
	 * @return list of wearers (id only)
	 */
	public ArrayList getWearersOfStandardInventory (long wearerFunctionID, long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList al = null;
		try {
			sqlStatement =
					"select distinct a.wearer_id "
							+ "from wearer a,weareremployment b, wearerinventory c, standardinventory d "
							+ "where a.wearer_id = b.wearer_id and b.wearerfunction_id = ? and b.weareremployment_id = c.weareremployment_id "
							+ "and c.product_id = ? and a.dateinactive > ? "
							+ "and d.wearerfunction_id = b.wearerfunction_id and d.product_id = c.product_id "
							+ "and d.putinuse = c.maxinventory "
							+ " "
							+ " ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, productID);
			stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			// getFetchSize only sets the initial capacity. It does not bound the number of rows.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				Wearer wearer = new Wearer(id);
				al.add(wearer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * returns whether there is a circinventory for this wearer in this (or any) employment
	 * @param wearerID
	 * @param employmentID  (0 or less for any employment)
	 */
	public boolean hasWearerInvetoriesInCirc (long wearerID, long employmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"select count(*) "
							+ "from wearerinventory wi, weareremployment we "
							+ "where wi.weareremployment_id = we.weareremployment_id "
							+ "      and we.wearer_id = ? and wi.circinventory > 0 ";
			// The employment filter and its second parameter are added together. An employmentID
			// of 0 or less checks all of the wearer's employments.
			if (employmentID > 0)
				sqlStatement += " and we.weareremployment_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			if (employmentID > 0)
				stmt.setLong(2, employmentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1) > 0;
			}  else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * checks for multiple wearers on the same bank locker number
	 * @param customerID
	 * @return true if found
	 */
	public boolean areMultipleWearersOnSameBankLocker (long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"select count(distinct a.wearernumber) "
							+ "from wearer a, weareremployment b "
							+ "where a.customer_id = ? and a.wearer_id = b.wearer_id "
							+ "and b.locker_id is not null "
							+ "group by b.locker_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// Starting at 1 means one wearer per locker, or no locker rows at all, gives false.
			// Any locker counted with two or more distinct wearer numbers gives true.
			int curVal = 1;
			while (rs.next()) {
				if (curVal < rs.getInt(1)) {
					curVal =  rs.getInt(1);
				}
			}
			return curVal>1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Looks for filled delivery point (booked) of a specific employment
	 * @param wearer_id
	 * @param seqNr
	 * @return id of delivery point from locker, delivery point or garment dispenser, or zero
	 */
	public long getDeliveryPointOfEmployment  (long wearer_id, int seqNr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"select b.deliverypoint_id, c.deliverypoint_id, d.deliverypoint_id "
							+ "from weareremployment a "
							+ "left outer join locker b on a.locker_id = b.locker_id "
							+ "left outer join deliverypoint c on a.deliverypoint_id = c.deliverypoint_id "
							+ "left outer join garmentdispenser d on a.garmentdispenser_id = d.garmentdispenser_id "
							+ "where a.wearer_id = ? and a.sequencenumber = ? ";


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearer_id);
			stmt.setInt(2, seqNr);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The first non-NULL id wins, in this order: locker, then delivery point, then
				// garment dispenser. If none is set, 0 is returned, the same as when no employment
				// with that sequence number exists.
				long id = rs.getLong(1);
				if (!rs.wasNull()) {
					return id;
				};
				id = rs.getLong(2);
				if (!rs.wasNull()) {
					return id;
				};
				id = rs.getLong(3);
				if (rs.wasNull()) {
					return 0;
				};
				return id;
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

/**
	 * returns the wearers, wearer functions and wearerinventories with their actual price of today
	 * @return ArrayList containing a WearerEmployment with its inventories for each wearer
	 */
	public ArrayList getWearersForLindstromPoC (long custID, long wearerID) throws ServerArchipelException {
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		return getCollectionForPDA(today, custID, wearerID);
	}

	/**
	 * returns all the wearers and wearerinventories for the customers demanded drivingday for collection
	 * @param dateRoute Date
	 * @param custID long
	 * @return ArrayList containing a WearerEmployment with its inventories for each wearer
	 */
	public ArrayList getCollectionForPDA (Date dateRoute, long custID) throws ServerArchipelException {
		return getCollectionForPDA(dateRoute, custID, -1);
	}
	/**
	 * returns all the wearers and wearerinventories for the customers demanded drivingday for collection
	 * @param dateRoute Date
	 * @param custID long
	 * @param wearerID long (-1 for all wearers)
	 * @return ArrayList containing a WearerEmployment with its inventories for each wearer
	 */
	public ArrayList getCollectionForPDA (Date dateRoute, long custID, long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList al = null;
		ArrayList aWI = null;
		try {
			// Only the employment with sequence number 1 is read. The distribution point's
			// department must belong to the wearer's own customer.
			sqlStatement =
					"SELECT WEMP.WEAREREMPLOYMENT_ID,\n"
							+ "       W.WEARER_ID,\n"
							+ "       W.WEARERNUMBER,\n"
							+ "       W.FULLNAME,\n"
							+ "       W.FIRSTNAME,\n"
							+ "       W.EMBLEMNAME,\n"
							+ "       W.CUSTOMEREMPLOYEENUMBER,\n"
							+ "       W.DATEACTIVE,\n"
							+ "       W.DATEINACTIVE,\n"
							+ "       WEMP.DISTRIBUTIONPOINT_ID,\n"
							+ "       DIP.DEPARTMENT_ID,\n"
							+ "       WEMP.WEARERFUNCTION_ID,\n"
							+ "       WEMP.LOCKER_ID,\n"
							+ "       L.BANK,\n"
							+ "       L.LOCKER,\n"
							+ "       WI.WEARERINVENTORY_ID,\n"
							+ "       WI.PRODUCT_ID,\n"
							+ "       WI.SIZEDEFINITION_ID,\n"
							+ "       WI.MAXINVENTORY,\n"
							+ "       WI.CHANGESPERWEEK,\n"
							+ "       WI.EMBLEMTEMPLATE_ID,\n"
							+ "       WI.CIRCINVENTORY,\n"
							+ "       WI.FREEOFCHARGEQTY,\n"
							+ "       WI.FINISHINGMETHOD_ID,\n"
							+ "       WI.DATEINACTIVE\n"
							+ "  FROM WEAREREMPLOYMENT WEMP\n"
							+ "  LEFT OUTER JOIN WEARERFUNCTION WF\n"
							+ "    ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n"
							+ "  LEFT OUTER JOIN LOCKER L\n"
							+ "    ON WEMP.LOCKER_ID = L.LOCKER_ID\n"
							+ "  LEFT OUTER JOIN WEARERINVENTORY WI\n"
							+ "    ON WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID, WEARER W,\n"
							+ " DISTRIBUTIONPOINT DIP, DEPARTMENT DEP\n"
							+ " WHERE WEMP.WEARER_ID = W.WEARER_ID\n"
							+ "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
							+ "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"
							+ "   AND WEMP.SEQUENCENUMBER = 1\n"
							+ "   AND DEP.CUSTOMER_ID = W.CUSTOMER_ID\n"
							+ "      \n"
							+ "   AND ((W.DATEINACTIVE > ?) OR\n"
							+ "       (W.DATEINACTIVE <= ? AND (W.DATEINACTIVE > ? - 90) AND WI.CIRCINVENTORY > 0 AND EXISTS\n"
							+ "        (SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
							+ "            FROM PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD\n"
							+ "           WHERE PLPC.PRODUCT_ID = WI.PRODUCT_ID\n"
							+ "             AND PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\n"
							+ "             AND PLPC.CUSTOMER_ID = W.CUSTOMER_ID\n"
							+ "             AND PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
							+ "             AND SD.CODE = '*'\n"
							+ "             AND PLPC.DATEINACTIVE > ?)))\n"
							+ "   AND W.CUSTOMER_ID = ?\n";
			// The extra wearer filter takes placeholder 6, after the customer id at 5. The ORDER
			// BY is added only when all wearers are read.
			if (wearerID != -1) {
				sqlStatement +=  " and W.WEARER_ID = ? ";
			} else {
				sqlStatement += "order by W.WEARERNUMBER ";
			}
			stmt = con.prepareStatement(sqlStatement);
			// The four dates fill, in order, the active check, the upper and lower bounds of the
			// 90-day window, and the product list's inactive date. A wearer who went inactive up
			// to 90 days before dateRoute is still returned while circulating stock of a product
			// remains. That product must be listed for the customer under the size definition with
			// code '*'.
			stmt.setDate(1, dateRoute);
			stmt.setDate(2, dateRoute);
			stmt.setDate(3, dateRoute);
			stmt.setDate(4, dateRoute);
			stmt.setLong(5, custID);
			if (wearerID != -1) {
				stmt.setLong(6, wearerID);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			long lastWearerNumber = -1;
			WearerEmployment wemp = null;
			aWI = new ArrayList();
			Wearer wearer = null;
			// Rows are grouped by wearer number: a new WearerEmployment starts whenever the number
			// differs from the previous row's, so rows of one wearer must arrive together. With
			// wearerID -1 the ORDER BY guarantees this; with a single wearer every row shares one
			// number anyway.
			while (rs.next()) { // wearer number is the grouping key
				// Closes the previous wearer's group before the current row is read into a new
				// one. lastWearerNumber is -1 only before the first row.
				if (lastWearerNumber  != -1 && wemp != null && lastWearerNumber != rs.getLong(3) ) {
					wemp.setWearerInventories(aWI);
					al.add(wemp);
					lastWearerNumber = rs.getLong(3);
					wemp = null;
					aWI = null;
					aWI = new ArrayList();
				}
				if (wemp == null) {  // first record for new wearer
					lastWearerNumber = rs.getLong(3);
					wemp = new WearerEmployment(rs.getLong(1));
					wearer = new Wearer(rs.getLong(2));
					wearer.setWearerNumber(rs.getLong(3));
					wearer.setFullName(rs.getString(4));
					wearer.setFirstName(rs.getString(5));
					wearer.setEmblemName(rs.getString(6));
					wearer.setCustomerEmployeeNumber(rs.getString(7));
					wearer.setDateActive(rs.getDate(8));
					wearer.setDateInactive(rs.getDate(9));
					wemp.setWearer(wearer);;
					wemp.setDistributionPoint(new DistributionPoint(rs.getLong(10)));
					wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(11)));
					// Function and locker are optional on an employment. wasNull keeps a NULL id
					// from becoming an object with id 0.
					long id12 = rs.getLong(12);
					if (!rs.wasNull()) {
						wemp.setWearerFunction(new WearerFunction(id12));
					}
					long id = rs.getLong(13);
					if (!rs.wasNull()) {
						wemp.setLocker(new Locker(id));
						wemp.getLocker().setBank(rs.getString(14));
						wemp.getLocker().setLocker(rs.getString(15));
					}
				}
				// The inventory join is a left outer join, so an employment without inventories
				// still yields one row. Its NULL ids read as 0, and a WearerInventory with id 0 is
				// then added to the list.
				long wiID = rs.getLong(16);
				WearerInventory wi = new WearerInventory(wiID);
				wi.setCircInventory(rs.getInt(22));
				wi.setDateInActive(rs.getDate(25));
				wi.setProduct(new Product(rs.getLong(17)));
				wi.setSizeDefinition(new SizeDefinition(rs.getLong(18)));
				wi.setMaxInventory(rs.getInt(19));
				wi.setChangesPerWeek(rs.getInt(20));
				wi.setFinishingMethod(new FinishingMethod(rs.getLong(24)));
				long embID = rs.getLong(21);
				if (!rs.wasNull()) {
					wi.setEmblemTemplate(new EmblemTemplate(embID));
				}
				// find price for this wearerinventory
				IPOPrice prepPrice = null;
				// One price lookup per inventory row, all at the route date. A large customer
				// therefore means one extra query per row.
				prepPrice = pdWearerInvPrice.getActualPrice(wiID, dateRoute);
				wi.setActualPrice(prepPrice);
				aWI.add(wi);
			} // while
			// The last group is never closed inside the loop and has to be added here. If there
			// were no rows, wemp is null and the list stays empty.
			if (wemp != null) {
				wemp.setWearerInventories(aWI);
				al.add(wemp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


}
