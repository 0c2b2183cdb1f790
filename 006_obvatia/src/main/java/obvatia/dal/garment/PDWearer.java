/*
 * Reads and writes WEARER rows over JDBC, using the connection held by Transaction, and builds
 * Wearer, WearerEmployment and DTO objects for several callers: the generic persistence life
 * cycle, web screens, route application loads, exports and invoicing. The base PersistenceDelegate
 * drives create, store and load with the SQL templates set in the constructor. It calls
 * createOrStore and loadInfo to bind and read columns by position, and calls the
 * actionsBefore/After hooks to cascade to employments, budget transactions, item flags, the mobile
 * profile and flex fields. Most queries bind parameters with a running index that must follow the
 * order of the placeholders in the SQL text, and read columns with a running index that must
 * follow the select list. Errors go to ExceptionHandlerServer.handle, after which most methods
 * return what they had built so far, or a default such as 0, -1, false or null.
 */
package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerFunction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Locale;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.plant.BusinessUnit;
import java.io.IOException;
import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.InvTransXML;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import obvatia.dto.mua.request.UpdateWearerProfileRequestDTO;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.garment.DTONewWearerForMUA;
import obvatia.dto.mua.request.RepairScanRequestDTO;
import java.time.LocalDateTime;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.util.ABSCollectionsUtils;

/**
 * Registered as a Spring repository bean and typed to Wearer, so the base class's generic load,
 * create and store calls hand Wearer objects to the overrides below.
 */
@Repository
public class PDWearer extends PersistenceDelegate<Wearer>
{
  /**
   * Supplies customer data: minimal info for the web list and the route application load, and web
   * details in loadDetails.
   */
  private PDCustomer pdCustomer;
  /**
   * Employment delegate used for loading, storing and budget work. actionsAfterCreatePO and
   * actionsAfterStorePO call its setWearer before genericStoreAll, so it holds the wearer whose
   * employments are being stored.
   */
  private PDWearerEmployment pdWearerEmployment;
  /**
   * Gives the actual price of an inventory on a route date in getCollectionForPDA, with one call
   * per inventory row.
   */
  private PDWearerInvPrice pdWearerInvPrice;
  /**
   * Loads flag details for each web row that has a flag, and finds the flag attached when unique
   * item flags are set on store.
   */
  private PDFlag pdFlag;
  /**
   * Used only by the LCT clean-up, to update unique item links and get back the inventories they
   * belonged to.
   */
  private PDUniqueItemLink pdUniqueItemLink;
  /**
   * Used only in actionsAfterStorePO, to create or update the unique item flag of the wearer.
   */
  private PDUniqueItemFlag pdUniqueItemFlag;
  /**
   * Supplies the modification list of each inventory sent in the route application load.
   */
  private PDWearerInventory pdWearerInventory;
  /**
   * Decides per product whether state tax on loss is suppressed for the customer's country and
   * state.
   */
  private PDTaxGroup pdTaxGroup;
  /**
   * Gives the ID of the size-star definition, which the route application query binds in several
   * places.
   */
  private PDSizeDefinition pdSizeDefinition;
  /**
   * Loads flex fields in loadDetails and stores them after create and store, always under the key
   * "Wearer".
   */
  private PDDialogFlexFieldHelper<Wearer> dialogFlexFieldPDHelper;
  /**
   * Answers the module checks and supplies the BUDGETPROTECTIONGLPPERC setting.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Sets the four SQL templates that the base class prepares before it calls createOrStore and
   * loadInfo. The column lists fix the positions those methods bind and read, so a new column has
   * to be added to the template and to the matching index sequence together.
   */
  public PDWearer()
  {
    // 29 placeholders for 29 columns, with WEARER_ID first; createOrStore binds the new ID at
    // position 1 and the data columns at positions 2 to 29.
    CREATE = "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, EMBLEMNAME, " +
            "CUSTOMEREMPLOYEENUMBER, SEX, DUMMYFORPOOL, DATEACTIVE, DATEINACTIVE, REMARK, FLAG_ID, FLAGSTARTDATE, " +
            "SYSTEMUSER_ID, TIMESTAMP, FIRSTNAME, GARMENTSBUDGETCHANGEDATE, WEBWEARER, EMAILADDRESS, PASSWORD, " +
            "CONVERTEDPASSWORD, LANGUAGE_ID, EMAILSTATUS, EMBLEMNAMEOPTION, EMBLEMNAMELINE2, MYGENDER, INSTALLDATE, " +
            "CREATIONDATE) values (" + getParams(29) + ")";
    // WEARER_ID is left out of the set list and moved to the where clause, so the 28 data columns
    // take positions 1 to 28 and the ID takes position 29.
    STORE = "update WEARER set CUSTOMER_ID = ?, WEARERNUMBER = ?, FULLNAME = ?, SEARCHNAME = ?, EMBLEMNAME = ?, " +
            "CUSTOMEREMPLOYEENUMBER = ?, SEX = ?, DUMMYFORPOOL = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, " +
            "FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FIRSTNAME = ?, " +
            "GARMENTSBUDGETCHANGEDATE = ?, WEBWEARER = ?, EMAILADDRESS = ?, PASSWORD = ?, CONVERTEDPASSWORD = ?, " +
            "LANGUAGE_ID = ?, EMAILSTATUS = ?, EMBLEMNAMEOPTION = ?, EMBLEMNAMELINE2 = ?, MYGENDER = ?, " +
            "INSTALLDATE = ? , CREATIONDATE = ? where WEARER_ID = ?";
    // Returns 28 columns starting with WEARER_ID. GARMENTSBUDGETCHANGEDATE is not among them, so
    // loadInfo leaves that property as it was.
    LOAD =
            "select WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, EMBLEMNAME, CUSTOMEREMPLOYEENUMBER, SEX, " +
                    "DUMMYFORPOOL, DATEACTIVE, DATEINACTIVE, REMARK, FLAG_ID, FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP, FIRSTNAME, " +
                    "WEBWEARER, EMAILADDRESS, PASSWORD, CONVERTEDPASSWORD, LANGUAGE_ID, EMAILSTATUS, EMBLEMNAMEOPTION, " +
                    "EMBLEMNAMELINE2, MYGENDER, INSTALLDATE, CREATIONDATE from WEARER where WEARER_ID = ? ";
    REMOVE = "delete from WEARER where WEARER_ID = ?";
  }

  /**
   * The generic collection always loads the customer info and all employments for every wearer;
   * getInfoCollection is the light variant.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    return getCollection(sc, true);
  }

  /**
   * Builds a select over WEARER alone from the criteria and maps each row to a Wearer. With
   * bGetAdditionalInfo it also loads the customer and all employments for each wearer, which costs
   * extra lookups per row. The result is null if the query fails before the list is created.
   */
  public ArrayList getCollection(SelectionCriteria sc, boolean bGetAdditionalInfo) throws ServerArchipelException
  {
    // The connection belongs to the current transaction and is not closed here; only the result
    // set and statement are closed in finally.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try
    {
      String sqlStatement = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,  W.EMBLEMNAME, " +
              "W.CUSTOMEREMPLOYEENUMBER, W.SEX, W.DUMMYFORPOOL, W.DATEACTIVE,  W.DATEINACTIVE, W.REMARK, W.FLAG_ID, " +
              "W.FLAGSTARTDATE, W.SYSTEMUSER_ID, W.TIMESTAMP,  W.GARMENTSBUDGETCHANGEDATE, W.EMBLEMNAMEOPTION, " +
              "W.EMBLEMNAMELINE2, W.MYGENDER  from WEARER W";

      // the "hasGarmentDispencer" condition is no column; it is turned into an exists subquery
      String sqlwhereAdditional = null;
      // Only the presence of this condition counts; its value is never read. It is removed from
      // the caller's criteria object so that getSQLWhere does not try to map it to a column, which
      // means the caller sees the criteria changed afterwards.
      if (sc != null && sc.getConditionForField("hasGarmentDispencer") != null)
      {
        sqlwhereAdditional = "exists (select * from  weareremployment we where we.wearer_id = w.wearer_id and " +
                "we.garmentdispenser_id is not null) ";
        sc.removeCondition(sc.getConditionForField("hasGarmentDispencer"));
      }

      // The criteria clause comes first and the exists clause adds no placeholder, so whether to
      // bind depends only on sqlWhere.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
        if (sqlwhereAdditional != null)
        {
          sqlStatement = sqlStatement + " and " + sqlwhereAdditional;
        }
      }
      else if (sqlwhereAdditional != null)
      {
        sqlStatement = sqlStatement + " where " + sqlwhereAdditional;
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null)
      {
        // The criteria placeholders are the only ones in the statement, so binding starts at
        // position 1.
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();

      // The fetch size only sets the list's initial capacity; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());

      Date date = null;
      while (rs.next())
      {
        int index = 1;
        long id = rs.getLong(index++);
        Wearer wearer = new Wearer(id);
        wearer.setCustomer(new Customer(rs.getLong(index++)));
        wearer.setWearerNumber(rs.getLong(index++));
        wearer.setFullName(rs.getString(index++));
        wearer.setSearchName(rs.getString(index++));
        wearer.setEmblemName(rs.getString(index++));
        wearer.setCustomerEmployeeNumber(rs.getString(index++));
        // SEX is read with charAt(0); a NULL or empty value throws, which ends the whole load
        // through the exception handler.
        wearer.setSex(rs.getString(index++).charAt(0));
        // DUMMYFORPOOL holds 'Y' or 'N'; any other value, NULL included, maps to false.
        wearer.setDummyForPool("Y".equals(rs.getString(index++)));
        wearer.setDateActive(rs.getDate(index++));
        wearer.setDateInactive(rs.getDate(index++));
        wearer.setRemark(rs.getString(index++));
        // getLong returns 0 for NULL, so wasNull decides whether the wearer gets a flag reference
        // or null.
        long flagID = rs.getLong(index++);
        if (rs.wasNull())
        {
          wearer.setFlag(null);
        }
        else
        {
          wearer.setFlag(new Flag(flagID));
        }
        date = rs.getDate(index++);
        if (rs.wasNull())
        {
          wearer.setFlagStartDate(null);
        }
        else
        {
          wearer.setFlagStartDate(date);
        }
        wearer.setSystemUserID(rs.getLong(index++));
        wearer.setTimestamp(rs.getTimestamp(index++));
        wearer.setGarmentsBudgetChangeDate(rs.getDate(index++));
        wearer.setEmblemNameOption(rs.getInt(index++));
        wearer.setEmblemNameLine2(rs.getString(index++));
        wearer.setMyGender(rs.getString(index++));

        // Loads the customer info and all employments for each wearer, so the number of queries
        // grows with the number of rows.
        if (bGetAdditionalInfo)
        {
          genericLoadInfo(wearer.getCustomer());
          wearer.setWearerEmployments(genericLoadAll(wearer.getID(), WearerEmployment.class));
        }

        al.add(wearer);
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
	 * Returns one WearerEmployment per employment row the web user may see. Each is linked to a
	 * Wearer that is shared by the employments of the same wearer and has its distribution point,
	 * department, function, lockers, delivery point, cost center, dispenser and flag filled in.
	 * Filters come from four sources appended in a fixed order (web user access, the optional
	 * ID-list filter, the active, inactive and open-work-order switches, and the remaining
	 * SelectionCriteria), and the parameters are bound in that same order.
	 */
	public List<WearerEmployment> getCollectionForWEB(boolean allCustomers, long webUserID, SelectionCriteria sc, List<Object> filters,  WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WearerEmployment> al = null;
		try {
			boolean isModuleWearerGarmentBudget = isModuleWearerGarmentBudget();
			// The flag description subselect from getCFsDescriptionSubSelectForWeb sits in the
			// select list, ahead of every where clause, so its placeholders come first and take
			// the two language IDs bound first below. The reads in the row loop count on the
			// column positions in this select list.
			String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, "
					+"       W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,W.FIRSTNAME, "
					+"       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, W.SEX, W.MYGENDER, W.DUMMYFORPOOL, "
					+"       W.DATEACTIVE, W.DATEINACTIVE, W.garmentsbudgetchangedate, w.customer_id, "
					+"       WEMP.DISTRIBUTIONPOINT_ID, WEMP.FLAG_ID, WEMP.FLAGSTARTDATE, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, "
					+"       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, "
					+"       WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, "
					+"       WEMP.LOCKER_ID, L.BANK, L.LOCKER, WEMP.EXTERNALLOCKER_ID, "
					+"      (select ll.bank from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID),\n"
					+"       (select ll.locker from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID),"
					+"       WEMP.DELIVERYPOINT_ID, L.DELIVERYPOINT_ID, GD.DELIVERYPOINT_ID, "
					+"       DIP.COSTCENTER_ID , CC.CODE, CC.DESCRIPTION ,"
					+"       GD.GARMENTDISPENSER_ID, GD.CODE, GD.DESCRIPTION,F.CODE, "+getCFsDescriptionSubSelectForWeb("WEMP.FLAG_ID", "FLAG")
					+",       WEMP.dispensecredit,WEMP.cardnumber, w.remark"
					+"      , (SELECT count(1) FROM uniqueitemnonpool uin \n"
					+"        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n"
					+"     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n"
					+"        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n"
					+"              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n"
					+" from WEAREREMPLOYMENT WEMP "
					+"      LEFT OUTER JOIN WEARERFUNCTION WF ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
					+"      LEFT OUTER JOIN LOCKER L ON WEMP.LOCKER_ID = L.LOCKER_ID "
					+"      LEFT OUTER JOIN GARMENTDISPENSER GD ON WEMP.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID "
					+"      LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID, "
					+" WEARER W, "
					+" DISTRIBUTIONPOINT DIP, "
					+" DEPARTMENT DEP"
					+", DELIVERYPOINT DP, "
					+" COSTCENTER CC "
					+" where WEMP.WEARER_ID = W.WEARER_ID and "
					+"       WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
					+"       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
					+"        AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND CC.COSTCENTER_ID = DIP.COSTCENTER_ID \n";


			// A wearer passes when the web user has no department links at all for the wearer's
			// customer, or when the wearer's department is one of the linked ones. Each subquery
			// binds the web user ID.
			sqlStatement = sqlStatement + " AND (\n"
					+"       NOT EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n"
					+"                   WHERE WCUST.WEBUSER_ID = ? \n"
					+"                         AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID \n"
					+"                         AND WCUST.CUSTOMER_ID = W.CUSTOMER_ID) \n"
					+"       OR \n"
					+"       EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n"
					+"               WHERE WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n"
					+"                     AND WCUST.WEBUSER_ID = ? \n"
					+"                     AND WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID \n"
					+"                     AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) \n"
					+"    ) \n";

			// allCustomers adds a third web user placeholder and limits wearers to customers
			// linked to the web user; without it, the department check above is the only
			// restriction by customer.
			if (allCustomers) {
				sqlStatement = sqlStatement + " AND W.CUSTOMER_ID IN (SELECT WCUST.Customer_Id FROM WEBUSERCUSTOMER WCUST WHERE WCUST.WEBUSER_ID = ?) \n";
			}

			String sqlFilters = null;
			List<Object> filterParams = new ArrayList<>();
			// filters must have exactly two elements: an Integer type and a comma-separated string
			// of values. Types 1 to 4 parse the values as longs, so a non-numeric token throws
			// NumberFormatException and the method ends in the handler. Type 5 keeps the values as
			// strings for the sex column. Any other type, or a list of another size, adds no
			// filter and binds nothing.
			if (filters != null && filters.size() == 2) {

				int type = ((Integer) filters.get(0)).intValue();
				String idLIst = (String) filters.get(1);

				List<String> tokens = splitFilterList(idLIst);
				List<Object> values = new ArrayList<>();
				if (type >= 1 && type <= 4) {
					for (String token : tokens) {
						values.add(Long.valueOf(Long.parseLong(token)));
					}
				} else if (type == 5) {
					values.addAll(tokens);
				}
				// One placeholder per value; the values themselves go into filterParams and are
				// bound later, not written into the SQL text.
				String inList = placeholders(values.size());

				sqlFilters = "";
				if (type == 1) {
					sqlFilters += " and wf.wearerfunction_id in ( " + inList + ") ";
					filterParams.addAll(values);
				} else if (type == 2) {
					sqlFilters += " and CC.COSTCENTER_ID in ( " + inList + ") ";
					filterParams.addAll(values);
				} else if (type == 3) {
					sqlFilters += " and DEP.DEPARTMENT_ID in ( " + inList + ") ";
					filterParams.addAll(values);
				} else if (type == 4) {
					// The delivery point filter matches any of three columns, so the same in-list
					// appears three times and the values are added three times in matching order.
					// Example: type 4 with "3,7" gives three "?,?" lists, bound as 3,7,3,7,3,7.
					sqlFilters += " and ( WEMP.DELIVERYPOINT_ID in ( " + inList + ") or \n"
							+"       L.DELIVERYPOINT_ID in (" + inList + ") or \n"
							+"       GD.DELIVERYPOINT_ID in (" + inList + ") )";
					filterParams.addAll(values);
					filterParams.addAll(values);
					filterParams.addAll(values);
				} else if (type == 5) {
					sqlFilters += " and W.SEX in ( " + inList + ") ";
					filterParams.addAll(values);
				}
			}

			String extraWhereConditions = null;
			boolean inactiveOnly = false;
			boolean activeOnly = false;
			// wearerInactive = Y keeps wearers that are not active today: either not yet started,
			// or with an inactive date on or before today. The condition is taken out of the
			// criteria so that getSQLWhere does not see it.
			if (sc != null && sc.getConditionForField("wearerInactive") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInactive");
				if (co != null && "Y".equals(co.getValue())) {
					if (extraWhereConditions == null) {
						extraWhereConditions = "";
					}
					extraWhereConditions += " AND ( W.DATEACTIVE > ? OR ? >= W.DATEINACTIVE) ";
					inactiveOnly = true;
				}
				if (co != null) {
					sc.removeCondition(co);
				}
			}
			// wearerActive = Y keeps wearers whose DATEACTIVE is on or before today and whose
			// DATEINACTIVE is after today. If both switches are Y, no row can meet both
			// conditions.
			if (sc != null && sc.getConditionForField("wearerActive") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerActive");
				sc.removeCondition(co);
				if (co != null && "Y".equals(co.getValue())) {
					if (extraWhereConditions == null) {
						extraWhereConditions = "";
					}
					extraWhereConditions += " AND ( W.DATEACTIVE <= ? AND ? < W.DATEINACTIVE) ";
					activeOnly = true;
				}
				if (co != null) {
					sc.removeCondition(co);

				}
			}

			// isWearerWithOSWorkorder = Y keeps employments linked to a work order whose WO status
			// code is neither 30 nor 40. This clause has no placeholder, so nothing is bound for
			// it.
			if (sc != null && sc.getConditionForField("isWearerWithOSWorkorder") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("isWearerWithOSWorkorder");
				sc.removeCondition(co);
				if (co != null && "Y".equals(co.getValue())) {
					if (extraWhereConditions == null) {
						extraWhereConditions = "";
					}
					extraWhereConditions += " and exists ( select 1 "
							+"              from workorder wo , status s "
							+"              where wo.weareremployment_link_id =  WEMP.WEAREREMPLOYMENT_ID and "
							+"                    s.status_id = wo.status_id and "
							+"                    s.statustype = 'WO' AND "
							+"                    s.CODE != '40' AND "
							+"                    s.CODE != '30' )";

				}
			}
			// The appends follow the bind order below: the ID-list filter, then the inactive
			// clause before the active clause, then the criteria clause. Changing this order would
			// misalign the bound values.
			if (sqlFilters != null) {
				sqlStatement = sqlStatement.concat(sqlFilters);
			}
			if (extraWhereConditions != null) {
				sqlStatement = sqlStatement.concat(extraWhereConditions);
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			// start tracks the next free placeholder across all groups, and doBindVariables
			// continues from it for the criteria values.
			int start = 1;

			// These two values fill the placeholders of the flag description subselect in the
			// select list.
			stmt.setLong(start++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(start++, webLanguagesDTO.getWebUserPlantLanguageID());
			stmt.setLong(start++, webUserID);
			stmt.setLong(start++, webUserID);
			if (allCustomers) {
				stmt.setLong(start++, webUserID);
			}
			// Long values come from types 1 to 4 and String values from type 5, so the setter is
			// chosen by the element's runtime type.
			for (Object value : filterParams) {
				if (value instanceof Long) {
					stmt.setLong(start++, ((Long) value).longValue());
				} else {
					stmt.setString(start++, (String) value);
				}
			}

			// One date value is used for the inactive and the active checks, so both compare
			// against the same moment.
			Date today = new Date(System.currentTimeMillis());
			if (inactiveOnly) {
				stmt.setDate(start++, today);
				stmt.setDate(start++, today);
			}
			if (activeOnly) {
				stmt.setDate(start++, today);
				stmt.setDate(start++, today);
			}

			if (sqlWhere != null) {
				doBindVariables(start,stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList<>();
			// Each row is one employment. The wearer columns are read only for a wearer's first
			// employment; later rows find the wearer already built and skip its 13 columns,
			// WEARERNUMBER through CUSTOMER_ID.
			while (rs.next()) {
				int idx = 1;
				WearerEmployment wemp = new WearerEmployment(rs.getLong(idx++));
				wemp.setSequenceNumber(rs.getShort(idx++));
				long idWearer = rs.getLong(idx++);
				Wearer wearer = null;
				// The search walks the employments collected so far, so its cost grows with the
				// number of rows. Finding the shared Wearer keeps one employment list per wearer.
				Iterator it = al.iterator();
				while(it.hasNext() && wearer == null){
					WearerEmployment wemp1 = (WearerEmployment)it.next();
					if (wemp1.getWearer().getID() == idWearer) {
						wearer = wemp1.getWearer();
					}
				}
				if (wearer == null) {
					wearer = new Wearer(idWearer);
					wearer.setWearerEmployments(new ArrayList<>());
					wearer.setWearerNumber(rs.getLong(idx++));
					wearer.setFullName(rs.getString(idx++));
					wearer.setSearchName(rs.getString(idx++));
					wearer.setFirstName(rs.getString(idx++));
					wearer.setEmblemName(rs.getString(idx++));
					wearer.setCustomerEmployeeNumber(rs.getString(idx++));
					wearer.setSex(rs.getString(idx++).charAt(0));
					wearer.setMyGender(rs.getString(idx++));
					wearer.setDummyForPool("Y".equals(rs.getString(idx++)));
					wearer.setDateActive(rs.getDate(idx++));
					wearer.setDateInactive(rs.getDate(idx++));
					wearer.setGarmentsBudgetChangeDate(rs.getDate(idx++));
					wearer.setCustomer(new Customer(rs.getLong(idx++)));
					// The bare customer ID is replaced with the minimal customer info, which the
					// budget check and the sort customer check below read. This costs one customer
					// lookup per distinct wearer.
					wearer.setCustomer(pdCustomer.getCustomerMinimalInfo(wearer.getCustomer().getID()));
				} else {
					idx += 13;
				}
				// Budget values are read for each employment, but only when the budget module is
				// active and the wearer's customer uses wearer garment budgets.
				if (isModuleWearerGarmentBudget && wearer.getCustomer() != null && wearer.getCustomer().isWearerGarmentsBudget()) {
					WearerEmployment we = pdWearerEmployment.loadWEBudgetInfo(wemp.getID());
					if (we != null) {
						wemp.setActualBudget(we.getActualBudget());
						wemp.setReservedBudget(we.getReservedBudget());
						wemp.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
						wemp.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
					}
				}

				wemp.setWearer(wearer);
				wearer.getWearerEmployments().add(wemp);

				wemp.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				// A flag found here is fully loaded through pdFlag, which is one extra lookup per
				// flagged row.
				long idFlag = rs.getLong(idx++);
				if (!rs.wasNull()) {
					Flag flag = new Flag(idFlag);
					wemp.setFlag(flag);
					pdFlag.loadInfo(flag);
				}
                // The flag start date is read whether or not a flag exists, so the column position
                // stays fixed.
                Date date = rs.getDate(idx++);
                if (rs.wasNull()) {
					wemp.setFlagStartDate(null);
                } else {
					wemp.setFlagStartDate(date);
                }
				wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				wemp.getDistributionPoint().setDescription(rs.getString(idx++));
				wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
				wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

				wemp.setWearerFunction(new WearerFunction(rs.getLong(idx++)));
				wemp.getWearerFunction().setCode(rs.getString(idx++));
				wemp.getWearerFunction().setDescription(rs.getString(idx++));

				// The locker ID and its bank and number always take three positions. When the ID
				// is NULL, the two name columns are skipped so that idx stays aligned.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wemp.setLocker(new Locker(id));
					wemp.getLocker().setBank(rs.getString(idx++));
					wemp.getLocker().setLocker(rs.getString(idx++));
				} else {
					idx += 2;
				}

				// The external locker uses the two scalar subselects on the same locker table, and
				// it skips them the same way when the ID is NULL.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wemp.setExternalLocker(new Locker(id));
					wemp.getExternalLocker().setBank(rs.getString(idx++));
					wemp.getExternalLocker().setLocker(rs.getString(idx++));
				} else {
					idx += 2;
				}

				// delivery point: employment first, then locker, then garment dispenser
				long delPointID = rs.getLong(idx++);
				// Example: with the employment's value NULL and the locker's value 12, the code
				// reads 12 and skips the dispenser column; with the employment's value 5, it skips
				// both other columns. When all three are NULL the value stays 0, because getLong
				// returns 0 for NULL.
				if (rs.wasNull()) {
					delPointID = rs.getLong(idx++);
					if (rs.wasNull()) {
						delPointID = rs.getLong(idx++);
					} else {
						idx++;
					}
				} else {
					idx += 2;
				}
				wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
				// A failure to load the delivery point details is only logged, so one bad delivery
				// point does not end the whole list.
				try {
					genericLoadInfo(wemp.getDeliveryPoint());
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}

				// The cost center, like the dispenser below, uses three positions: ID, code and
				// description. The two text columns are skipped when the ID is NULL.
				long ccID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					CostCenter cc = new CostCenter(ccID);
					cc.setCode(rs.getString(idx++));
					cc.setDescription(rs.getString(idx++));
					wemp.getDistributionPoint().setCostCenter(cc);
				} else {
					idx += 2;
				}

				long gdID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					GarmentDispenser gd = new GarmentDispenser(gdID);
					gd.setCode(rs.getString(idx++));
					gd.setDescription(rs.getString(idx++));
					wemp.setGarmentDispenser(gd);
				} else {
					idx += 2;
				}

				// The flag code and description come from the joined FLAG row and the description
				// subselect. The description is stored under the web user's language, and both
				// columns are skipped when there is no flag.
				if (wemp.getFlag() != null) {
					wemp.getFlag().setCode(rs.getString(idx++));
					DescriptionObject descObj = new DescriptionObject();
					descObj.setLanguage(new Language(webLanguagesDTO.getWebUserLanguageID()));
					descObj.setDescription(rs.getString(idx++));
					wemp.getFlag().addDescription(descObj);
				} else {
					idx += 2;
				}
				wemp.setDispenseCredit(rs.getInt(idx++));
				wemp.setCardNumber(rs.getString(idx++));
				wearer.setRemark(rs.getString(idx++));
				// The two counts show whether any unique or non-unique items belong to this
				// employment; a NULL count is taken as 0.
				long noOfUniqueItems =  rs.getLong(idx++);
				if (rs.wasNull()) noOfUniqueItems = 0;
				long noOfNonUniqueItems = rs.getLong(idx++);
				if (rs.wasNull()) noOfNonUniqueItems = 0;
				wemp.setExistUniqueItemNonPool(noOfUniqueItems > 0 || noOfNonUniqueItems > 0);

				// Employments of wearers whose customer has a sort customer also get the main
				// customer's delivery point; a result of 0 or less clears it.
				if (wemp != null && wearer.getCustomer().getSortCustomer() != null) {
					long mainCustDelPoint = pdWearerEmployment.getMainCustomerDeliveryPointID(wemp.getID());
					if (mainCustDelPoint > 0) {
						wemp.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
					} else {
						wemp.setMainCustDeliveryPoint(null);
					}
				}
				if (al.add(wemp) == false) {
					break;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Returns light Wearer objects (ID, number and names) for one customer, ordered by wearer
	 * number. With webUserID -1 all wearers of the customer are returned. Otherwise a wearer needs
	 * an employment in a department linked to that web user for this customer, so a web user
	 * without department links gets an empty list, unlike in getCollectionForWEB.
	 */
	public ArrayList getCollectionForWEBCombo(long customerID, long webUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try {
			String sqlStatement = "select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME from WEARER W where W.CUSTOMER_ID = ? ";
			if (webUserID != -1) {
				sqlStatement = sqlStatement + " and exists (select * "
						+"from WEAREREMPLOYMENT WEMP, "
						+"DISTRIBUTIONPOINT DIP, "
						+"WEBUSERDEPARTMENT WDEP, "
						+"WEBUSERCUSTOMER WCUST, "
						+"wearer ww "
						+"where WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
						+"DIP.DEPARTMENT_ID = WDEP.DEPARTMENT_ID and "
						+"ww.wearer_id = wemp.wearer_id and "
						+"ww.wearer_id = w.wearer_id and "
						+"WCUST.WEBUSER_ID = ? and "
						+"WCUST.CUSTOMER_ID = W.CUSTOMER_ID and "
						+"WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
			}
			sqlStatement = sqlStatement + "order by W.WEARERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			// The customer ID is always placeholder 1, and the web user is placeholder 2 only when
			// the exists clause was added.
			stmt.setLong(1, customerID);
			if (webUserID != -1) {
				stmt.setLong(2, webUserID);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<Wearer>(rs.getFetchSize());

			while (rs.next()) {
				Wearer wearer = new Wearer(rs.getLong(1));
				wearer.setWearerNumber(rs.getLong(2));
				wearer.setFullName(rs.getString(3));
				wearer.setSearchName(rs.getString(4));
				al.add(wearer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
 		}
		return al;
	}

	/**
	 * Splits on commas, trims each token and strips one pair of surrounding single quotes, so
	 * "'M', 'F'" gives M and F. Empty tokens are kept as empty strings, and a lone quote is kept
	 * as it is because it is shorter than two characters.
	 */
	private static List<String> splitFilterList(String idList) {
		List<String> values = new ArrayList<>();
		for (String token : idList.split(",")) {
			String value = token.trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Builds the placeholder list for an in clause; for example, placeholders(3) gives "?,?,?".
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

  /**
   * Reads the LOAD row into the given wearer. The single parameter is bound at index 1, and the
   * same counter then starts the reads at column 2, which is CUSTOMER_ID because column 1 is
   * WEARER_ID. When no row is found, an SQLException with vendor code 1403 is thrown, the same
   * code createOrStore uses for a store that changed no row.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, Wearer po) throws Exception {
    Wearer wearer = po;
    int index = 1;
    stmt.setLong(index++, wearer.getID());

    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", 1403);
      }
      wearer.setCustomer(new Customer(rs.getLong(index++)));
      wearer.setWearerNumber(rs.getLong(index++));
      wearer.setFullName(rs.getString(index++));
      wearer.setSearchName(rs.getString(index++));
      wearer.setEmblemName(rs.getString(index++));
      wearer.setCustomerEmployeeNumber(rs.getString(index++));
      wearer.setSex(rs.getString(index++).charAt(0));
      // both flags are read from the same column
      wearer.setDummyForPool("Y".equals(rs.getString(index)));
      wearer.setPrevDummyForPool("Y".equals(rs.getString(index++)));
      wearer.setDateActive(rs.getDate(index++));
      wearer.setDateInactive(rs.getDate(index++));
      wearer.setRemark(rs.getString(index++));

      // Unlike getCollection, a NULL flag or start date leaves the object's existing values
      // untouched instead of clearing them.
      long flagID = rs.getLong(index++);
      if (!rs.wasNull()) {
        wearer.setFlag(new Flag(flagID));
      }

      java.sql.Date date = rs.getDate(index++);
      if (!rs.wasNull()) {
        wearer.setFlagStartDate(date);
      }

      wearer.setSystemUserID(rs.getLong(index++));
      wearer.setTimestamp(rs.getTimestamp(index++));
      wearer.setFirstName(rs.getString(index++));
      wearer.setWebWearer("Y".equals(rs.getString(index++)));
      wearer.setEmailAddress(rs.getString(index++));
      wearer.setPassword(rs.getString(index++));
      wearer.setConvertedPassword(rs.getString(index++));
      wearer.setLanguageID(rs.getLong(index++));
      wearer.setEmailStatus(rs.getInt(index++));
      wearer.setEmblemNameOption(rs.getInt(index++));
      wearer.setEmblemNameLine2(rs.getString(index++));
      wearer.setMyGender(rs.getString(index++));
      wearer.setInstallDate(rs.getDate(index++));
      // The last read does not advance index because CREATIONDATE is the final column of LOAD.
      wearer.setCreationDate(rs.getDate(index));

    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Same query as getCollection, but it skips loading the customer and employments for each
   * wearer.
   */
  public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
    return getCollection(sc, false);
  }

  @Override
  public void loadDetails(Wearer po) throws ServerArchipelException {
    Wearer wearer = po;
    genericLoadInfo(wearer.getCustomer());
    pdCustomer.loadDetailForWeb(wearer.getCustomer());
    wearer.setWearerEmployments(pdWearerEmployment
        .getInfoCollection(wearer, wearer.getCustomer().getSortCustomer() != null,
            wearer.getCustomer()));
    dialogFlexFieldPDHelper.loadFlexFields(wearer, "Wearer");
  }

  /**
   * Loads the base row with loadInfo, then the customer, then the flag when one is set, and then
   * every employment through loadEveryting. The flag check avoids loading a null reference.
   */
  public void loadAllWearerInfo(Wearer po) throws ServerArchipelException {
    loadInfo(po);
    Wearer wearer = po;
    genericLoadInfo(wearer.getCustomer());
    if (wearer.getFlag() != null) {
      genericLoadInfo(wearer.getFlag());
    }
    wearer.setWearerEmployments(pdWearerEmployment.loadEveryting(wearer.getID()));
  }

  @Override
  protected void actionsBeforeStorePO(Wearer obj) throws ServerArchipelException {
    Wearer wearer = obj;
    if (wearer.isChangeDateInactive()) {
      if (isModuleWearerGarmentBudget() && wearer.getCustomer().isWearerGarmentsBudget()) {
        Iterator it = wearer.getWearerEmployments().iterator();
        while (it.hasNext()) {
          WearerEmployment we = (WearerEmployment) it.next();

          if (ABSDateUtils
              .compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0) {
            // quit
            pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, -1);
          } else {
            // re join
            pdWearerEmployment.storeGarmentBudgetTransaction(we);
          }
        }
      }
    }
  }

  /**
   * Has the same preconditions as actionsBeforeStorePO but always records quit transactions,
   * attributed to the given web user, whatever the new inactive date is.
   */
  public void checkGarmentBudgetTransaction(PersistentObject obj, long webUserID)
      throws ServerArchipelException {
    Wearer wearer = (Wearer) obj;
    if (wearer.isChangeDateInactive() && isModuleWearerGarmentBudget() && wearer.getCustomer()
        .isWearerGarmentsBudget()) {
      Iterator it = wearer.getWearerEmployments().iterator();
      while (it.hasNext()) {
        WearerEmployment we = (WearerEmployment) it.next();
        pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, webUserID);
      }
    }
  }

  /**
   * Binds all data columns in the order of CREATE and STORE and then executes. On create, a new ID
   * from getTableNextID is bound first, set on the object before the statement runs, and returned.
   * On store, the ID is bound last for the where clause and 0 is returned. A store that changes no
   * row throws an SQLException with code 1403.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
      boolean createOperation) throws Exception {

    long id = 0;

    int i = 1;
    Wearer wearer = (Wearer) po;
    if (createOperation) {
      // The ID is taken from getTableNextID on the transaction's connection and set on the object
      // before the insert, so the after-create hooks can already use it.
      id = getTableNextID(Transaction.getConnection(), "WEARER");
      stmt.setLong(i++, id);
      po.setID(id);
    }
    stmt.setLong(i++, wearer.getCustomer().getID());

    stmt.setLong(i++, wearer.getWearerNumber());
    stmt.setString(i++, wearer.getFullName());
    // The search name is stored in upper case, so searches on SEARCHNAME compare against
    // upper-case text. A null search name throws here.
    stmt.setString(i++, wearer.getSearchName().toUpperCase());
    stmt.setString(i++, wearer.getEmblemName());
    stmt.setString(i++, wearer.getCustomerEmployeeNumber());
    stmt.setString(i++, String.valueOf(wearer.getSex()));
    // Booleans are stored as 'Y' or 'N', the same form the readers test with "Y".equals.
    stmt.setString(i++, wearer.isDummyForPool() ? "Y" : "N");
    stmt.setDate(i++, wearer.getDateActive());
    stmt.setDate(i++, wearer.getDateInactive());
    stmt.setString(i++, wearer.getRemark());
    // Without a flag, both the flag and its start date can be written as NULL through the typed
    // setNull calls.
    if (wearer.getFlag() == null) {
      stmt.setNull(i++, Types.NUMERIC);
    } else {
      stmt.setLong(i++, wearer.getFlag().getID());
    }

    if (wearer.getFlagStartDate() == null) {
      stmt.setNull(i++, Types.DATE);
    } else {
      stmt.setDate(i++, wearer.getFlagStartDate());
    }

    // The acting user and the current time are written on every create and store, whatever values
    // the object holds.
    stmt.setLong(i++, sysUserID);
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

    stmt.setString(i++, wearer.getFirstName());
    stmt.setDate(i++, wearer.getGarmentsBudgetChangeDate());
    stmt.setString(i++, wearer.isWebWearer() ? "Y" : "N");
    stmt.setString(i++, wearer.getEmailAddress());
    stmt.setString(i++, wearer.getPassword());
    stmt.setString(i++, wearer.getConvertedPassword());

    // A language ID of 0 or less is written as NULL instead of as a reference.
    if (wearer.getLanguageID() <= 0) {
      stmt.setNull(i++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(i++, wearer.getLanguageID());
    }
    
    stmt.setLong(i++, wearer.getEmailStatus());
    stmt.setLong(i++, wearer.getEmblemNameOption());
    stmt.setString(i++, wearer.getEmblemNameLine2());
    stmt.setString(i++, wearer.getMyGender());
    stmt.setDate(i++, wearer.getInstallDate());
    
    // A missing creation date is filled with today's date, on store as well as on create.
    if (wearer.getCreationDate() == null) {
      stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
    } else {
      stmt.setDate(i++, wearer.getCreationDate());
    }

    // For store, the final parameter is the where-clause ID. i already points past CREATIONDATE,
    // at position 29.
    if (!createOperation) {
      stmt.setLong(i, po.getID());
    }

    int rows = stmt.executeUpdate();
    // A create that inserts nothing is not checked here; only a store that changes no row throws.
    if ((!createOperation) && (rows == 0)) {
      throw new SQLException("", "", 1403);
    }

    return id;
  }

  @Override
  public long create(PreparedStatement stmt, Wearer po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  protected void actionsAfterCreatePO(Wearer obj) throws ServerArchipelException {
    Wearer wearer = obj;
    pdWearerEmployment.setWearer(wearer);
    genericStoreAll(obj.getID(), wearer.getWearerEmployments());

    if (wearer.getMuaWearerProfile() != null && wearer.getMuaWearerProfile().getID() == -1) {
      wearer.getMuaWearerProfile().setID(wearer.getID());
    }
    if (wearer.getMuaWearerProfile() != null) {
      genericCreate(wearer.getMuaWearerProfile());
    }

    dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
  }

  @Override
  public void store(PreparedStatement stmt, Wearer po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  @Override
  protected void actionsAfterStorePO(Wearer obj) throws ServerArchipelException {
    Wearer wearer = obj;
    pdWearerEmployment.setWearer(wearer);
    genericStoreAll(obj.getID(), wearer.getWearerEmployments());

    if (wearer.isChangedWearerGD()) {
      // only the first employment with a garment dispenser is handled
      Iterator it = wearer.getWearerEmployments().iterator();
      while (it.hasNext()) {
        WearerEmployment we = (WearerEmployment) it.next();
        if (we.getGarmentDispenser() != null) {
          pdWearerEmployment.createGDTransactionsForChangeWearer(we);
          break;
        }
      }
    }

    // Collects the IDs of employments marked for flags, and passes null when none is marked. The
    // flag found for automatic flag ID 21 is attached with the wearer's attach start date and
    // remark; when the lookup yields no flag, -1 is passed as the flag ID.
    if (wearer.isAttachUniqueItemFlags()) {
      ArrayList changedEmployments = new ArrayList();
      Iterator it = wearer.getWearerEmployments().iterator();
      while (it.hasNext()) {
        WearerEmployment we = (WearerEmployment) it.next();
        if (we.isAttachUniqueItemFlags()) {
          changedEmployments.add(Long.valueOf(we.getID()));
        }
      }

      Flag flag = null;
      try {
        flag = pdFlag.getFlagForAutomaticFlagID(21L);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
      pdUniqueItemFlag
          .createOrUpdateUniqueItemFlag(
              wearer.getCustomer().getID(),
              wearer.getID(),
              (flag != null ? flag.getID() : -1),
              wearer.getAttachFlagStartDate(),
              wearer.getAttachFlagRemark(),
              (!changedEmployments.isEmpty() ? changedEmployments : null));
    }

    // Create is tried first, and a unique constraint violation falls back to store, so the profile
    // is written whether or not it exists yet.
    if (wearer.getMuaWearerProfile() != null) {
      try {
        genericCreate(wearer.getMuaWearerProfile());
      } catch (UniqueConstrainedException ex) {
        genericStore(wearer.getMuaWearerProfile());
      }
    }
    dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
  }

  /**
   * Returns the highest wearer number of the customer plus one.
   */
  public long getMaxWearerNumber(long customerID) throws ServerArchipelException {
    return getMinMaxWearerNumber(customerID, true);
  }

  /**
   * Returns the lowest wearer number of the customer plus one.
   */
  public long getMinWearerNumber(long customerID) throws ServerArchipelException {
    return getMinMaxWearerNumber(customerID, false);
  }

  /**
   * Returns the minimum or maximum wearer number of the customer, plus one. The aggregate always
   * yields a row; with no wearers it is NULL, which is read as 0, so the result is 1. Example:
   * numbers 3, 8 and 57 give 58 for max and 4 for min.
   */
  public long getMinMaxWearerNumber(long customerID, boolean bMax) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sMinMax;
    if (bMax) {
      sMinMax = "max";
    } else {
      sMinMax = "min";
    }
    long number = 0;
    try {
      String sqlStatement;

      sqlStatement = "select " + sMinMax + "(WEARER.WEARERNUMBER) "
          + "  from WEARER "
          + "  where WEARER.CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        number = rs.getLong(1);
      }

      number += 1;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return number;
  }

  /**
   * An empty exclusion string means every number is allowed.
   */
  public long getFirstFreeWearerNumber(long customerID) throws ServerArchipelException {
    return getFirstFreeWearerNumber(customerID, "");
  }

  /**
   * Walks the customer's distinct wearer numbers in ascending order. It returns the lowest number
   * in the first gap that is not in the exclusion string, or otherwise the next allowed number
   * after the highest one. Exclusions are written as ",n," for each number. Example: with numbers
   * 1, 2 and 5 and exclusions ",3,", the gap before 5 starts at 3; 3 is excluded and 4 is allowed
   * and below 5, so the result is 4. With no wearers the result is 1.
   */
  public long getFirstFreeWearerNumber(long customerID, String wearerNrStr)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;
    try {
      String sqlStatement;

      sqlStatement = "select distinct WEARER.WEARERNUMBER "
          + "  from WEARER "
          + "  where WEARER.CUSTOMER_ID = ? ";

      sqlStatement += " order by wearer.wearernumber";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      long id = -1;
      long firstFree = -1;
      while (rs.next()) {
        number = rs.getLong(1);

        // A gap means two consecutive numbers more than one apart. If every number in the gap is
        // excluded, the loop moves on to the next gap.
        if ((id != -1) && (number - id > 1)) {
          firstFree = id + 1;
          while ((!isValidNumber(firstFree, wearerNrStr)) && (firstFree < number)) {
            firstFree++;
          }
          if (firstFree < number) {
            id = firstFree - 1;
            break;
          }
        } else if ((id == -1) && (number > 1)) {
          // the lowest existing wearer number may be above 1, so look for a gap before it
          id = 0;
          firstFree = id + 1;
          while ((!isValidNumber(firstFree, wearerNrStr)) && (firstFree < number)) {
            firstFree++;
          }
          if (firstFree < number) {
            id = firstFree - 1;
            break;
          }
        }
        // id holds the last number examined, or firstFree - 1 once a usable gap is found, so id +
        // 1 below is the answer.
        id = number;
      }

      // No rows leaves id at -1, which becomes 0, so the search starts at 1.
      if (id == -1) {
        id = 0;
      }

      number = id + 1;

      // Excluded values after the highest number are stepped over too. Example: with ",9,10,"
      // excluded and 8 as the highest number, the result is 11.
      while ((!isValidNumber(number, wearerNrStr)) && (number < Long.MAX_VALUE)) {
        number++;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // A negative result restarts the search at 1, again skipping excluded numbers.
    if (number < 0) {
      number = 1;
      while ((!isValidNumber(number, wearerNrStr)) && (number < Long.MAX_VALUE)) {
        number++;
      }
    }

    return number;
  }

  /**
   * True when the exclusion string is empty or does not contain the number wrapped in commas.
   * Example: with ",5,,7,", the numbers 5 and 7 are invalid and 6 is valid. Because of the commas,
   * 5 does not match inside 15.
   */
  private boolean isValidNumber(long freeNumber, String wearerNrStr) {
    return (("".equals(wearerNrStr))
        || ((!"".equals(wearerNrStr)) && (wearerNrStr.indexOf("," + freeNumber + ",") < 0)));
  }

  /**
   * Ends every wearer of the customer on the given date with two updates, both stamped with the
   * session user and one shared timestamp. Wearers active on the date get it as their inactive
   * date. Wearers that start after it get DATEINACTIVE = DATEACTIVE, so their active period is
   * empty. Wearers already inactive on or before the date are left as they are. Unlike most
   * methods here, SQL errors are thrown to the caller.
   */
  public void setWearerInactive(Customer customer, java.sql.Date inactiveDate) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // The session must have a system user profile; its ID is read before any statement runs.
    long sysUserID = getSession().getSysUserProfile().getID();
    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlStatement;
      // set the given date as date inactive in all wearers of this customer active on that date
      sqlStatement =
          "UPDATE WEARER "
              + " SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
              + " WHERE CUSTOMER_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE > ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, inactiveDate);
      stmt.setLong(2, sysUserID);
      stmt.setTimestamp(3, timeStamp);
      stmt.setLong(4, customer.getID());
      stmt.setDate(5, inactiveDate);
      stmt.setDate(6, inactiveDate);
      stmt.execute();

      // now set the date inactive to the value of date active when dateactive
      // is after the given date
      sqlStatement =
          "UPDATE WEARER "
              + " SET DATEINACTIVE = DATEACTIVE , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
              + " WHERE CUSTOMER_ID = ? AND DATEACTIVE > ? ";

      // The first statement is closed before the variable is reused, because finally closes only
      // the last one.
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sysUserID);
      stmt.setTimestamp(2, timeStamp);
      stmt.setLong(3, customer.getID());
      stmt.setDate(4, inactiveDate);
      stmt.execute();

    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public String getDBColumnByProperty(String property) {
    if (property.equals("customer")) {
      return "W.CUSTOMER_ID";
    } else if (property.equals("searchName")) {
      return "W.SEARCHNAME";
    } else if (property.equals("fullName")) {
      return "W.FULLNAME";
    } else if (property.equals("wearerNumber")) {
      return "W.WEARERNUMBER";
    } else if (property.equals("customerEmployeeNumber")) {
      return "W.CUSTOMEREMPLOYEENUMBER";
    } else if (property.equals("locker")) {
      return "L.LOCKER";
    } else if (property.equals("dummyForPool")) {
      return "W.DUMMYFORPOOL";
    } else if (property.equals("dateActive")) {
      return "W.DATEACTIVE";
    } else if (property.equals("dateInactive")) {
      return "W.DATEINACTIVE";
    } else if (property.equals("WGarmentsBudgetChangeDate")) {
      return "W.GARMENTSBUDGETCHANGEDATE";
    } else if (property.equals("deliveryPoint")) {
      return "WEMP.DELIVERYPOINT_ID";
    } else if (property.equals("flag")) {
      return "W.FLAG_ID";
    } else if (property.equals("bank")) {
      return "L.BANK";
    } else if (property.equals("code")) {
      return "WF.CODE";
    } else if (property.equals("description")) {
      return "WF.DESCRIPTION";
    } else if (property.equals("sex")) {
      return "W.SEX";
    } else if (property.equals("distributionpointnumber")) {
      return "DIP.DISTRIBUTIONPOINTNUMBER";
    } else if (property.equals("description")) {
      return " DIP.DESCRIPTION";
    } else if (property.equals("code")) {
      return "CC.CODE";
    } else if (property.equals("description")) {
      return "CC.DESCRIPTION";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  /**
   * Returns the first employment of the wearer that has an inventory for the given product and
   * size, or 0 when there is none. When there are several matches, the query does not fix which
   * one comes first.
   */
  public long getWearerEmploymentForConversionScan(long wearer_id, long product_id, long size_id)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "select we.weareremployment_id from weareremployment we,wearerinventory wi "
              + "where we.wearer_id = ? and we.weareremployment_id = wi.weareremployment_id "
              + "and wi.product_id = ? and wi.sizedefinition_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearer_id);
      stmt.setLong(2, product_id);
      stmt.setLong(3, size_id);

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return 0;
      }

      return rs.getLong(1);

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

	/**
	 * Exports wearer data in a csv file for use in LineCards.
	 */
	public void exportForLineCards(PlantProcess plantprocess) throws Exception {
		// The log is created before the export starts, so both the success and the failure
		// messages can be added to it.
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
		// mkdirs also creates missing parent folders. Its result is not checked, so a failure only
		// shows up when the file is opened.
		if (!dir.isDirectory())
			dir.mkdirs();
		path = dir.getPath();
		String fileName = path + File.separatorChar + "Duluth_Wearers.csv";
		File f = new File(fileName);
		BufferedWriter file = null;
		// MEDIUM dates in the US locale contain a comma, which is replaced by a space below to
		// keep the column count fixed.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
		try {
			file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));

			// The only placeholder comes from the product description subselect, because the rest
			// of the statement has none; it receives the session language ID. DISTINCT removes
			// repeated rows with the same values, for example from a customer that has several
			// route stops on identical data.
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
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			String expLine = "";
			// Each row becomes one line with 17 fields. Text columns have their commas replaced by
			// spaces, and from column 6 on, NULL is turned into an empty string first. Numeric
			// columns are written as they are read, with NULL as 0.
			while (rs.next()) {
				expLine = "";
				expLine += rs.getLong(1) + ",";
				expLine += rs.getLong(2) + ",";
				expLine += rs.getLong(3) + ",";
				expLine += rs.getLong(4) + ",";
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
				java.sql.Date date = rs.getDate(13);
				str = "";
				// A date that cannot be formatted is logged and written as an empty field, so the
				// export does not stop.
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
				expLine += str;

				file.write(expLine);
				file.newLine();
			}
			log.addMessageLine(getServerResourceBundle().getString("msgSuccessLC") + " " + fileName);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			log.addMessageLine(getServerResourceBundle().getString("msgSuccessLCNot") + " " + fileName);
		} finally {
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
			// Matches employments with the given function whose inventory of the product has
			// MAXINVENTORY equal to the standard inventory's PUTINUSE for that function and
			// product, for wearers whose inactive date is after today. DISTINCT returns each
			// wearer only once.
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
			// count(*) always returns a row, so the else branch is reached only if the result set
			// behaves otherwise. Any inventory with CIRCINVENTORY above 0 makes the result true.
			sqlStatement =
					"select count(*) "
							+ "from wearerinventory wi, weareremployment we "
							+ "where wi.weareremployment_id = we.weareremployment_id "
							+ "      and we.wearer_id = ? and wi.circinventory > 0 ";
			// An employment ID of 0 or less leaves out both the condition and its placeholder, so
			// only position 1 is bound.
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
			// Counts the distinct wearer numbers per locker, and the loop keeps the largest count,
			// starting from 1. Example: lockers with 1, 2 and 1 wearers give 2, so the result is
			// true. A customer with no lockers in use stays at 1 and gets false.
			sqlStatement =
					"select count(distinct a.wearernumber) "
							+ "from wearer a, weareremployment b "
							+ "where a.customer_id = ? and a.wearer_id = b.wearer_id "
							+ "and b.locker_id is not null "
							+ "group by b.locker_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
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
			// Returns the locker's delivery point first, then the employment's own, then the
			// dispenser's, or 0 when all are NULL or no employment has that sequence number.
			// getCollectionForWEB checks the employment's own delivery point before the locker's.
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
		// Delegates to getCollectionForPDA with today's date as the route date, for one wearer or,
		// with -1, for all wearers of the customer.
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
		// -1 selects every wearer of the customer.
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
		// Returns one WearerEmployment per wearer, built from the employment with sequence number
		// 1 and carrying its inventories with their actual price on the route date. The query
		// yields one row per inventory, and consecutive rows with the same wearer number are
		// folded into one employment. That is why the query is ordered by wearer number when all
		// wearers are loaded; a single wearer needs no order. Each inventory costs one extra price
		// lookup.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList al = null;
		ArrayList aWI = null;
		try {
			// Wearers still active after the route date are kept. Wearers that went inactive
			// within the 90 days before it are kept only for inventories with circulating pieces
			// whose product and finishing method are in the customer's product list under the '*'
			// size code, still active on the route date.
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
			if (wearerID != -1) {
				sqlStatement +=  " and W.WEARER_ID = ? ";
			} else {
				sqlStatement += "order by W.WEARERNUMBER ";
			}
			stmt = con.prepareStatement(sqlStatement);
			// All four date placeholders take the route date; the customer ID follows at 5 and the
			// optional wearer ID at 6.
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
			// lastWearerNumber is the grouping key of the employment currently being filled; -1
			// means none has started yet.
			long lastWearerNumber = -1;
			WearerEmployment wemp = null;
			aWI = new ArrayList();
			Wearer wearer = null;
			while (rs.next()) { // wearer number is the grouping key
				// When the wearer number changes, the employment built so far receives its
				// inventory list and is added, and a new list is started for the next wearer.
				if (lastWearerNumber  != -1 && wemp != null && lastWearerNumber != rs.getLong(3) ) {
					wemp.setWearerInventories(aWI);
					al.add(wemp);
					lastWearerNumber = rs.getLong(3);
					wemp = null;
					aWI = null;
					aWI = new ArrayList();
				}
				// The wearer and employment columns are read only from the first row of each
				// wearer; later rows contribute only the inventory columns.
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
					// The function is set only when its ID is not NULL. The locker, with its bank
					// and number, follows the same rule.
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
				long wiID = rs.getLong(16);
				WearerInventory wi = new WearerInventory(wiID);
				wi.setCircInventory(rs.getInt(22));
				wi.setDateInActive(rs.getDate(25));
				wi.setProduct(new Product(rs.getLong(17)));
				wi.setSizeDefinition(new SizeDefinition(rs.getLong(18)));
				wi.setMaxInventory(rs.getInt(19));
				wi.setChangesPerWeek(rs.getInt(20));
				wi.setFinishingMethod(new FinishingMethod(rs.getLong(24)));
				// The emblem template is optional and is attached only when the column is not
				// NULL.
				long embID = rs.getLong(21);
				if (!rs.wasNull()) {
					wi.setEmblemTemplate(new EmblemTemplate(embID));
				}
				// find price for this wearerinventory
				IPOPrice prepPrice = null;
				prepPrice = pdWearerInvPrice.getActualPrice(wiID, dateRoute);
				wi.setActualPrice(prepPrice);
				aWI.add(wi);
			} // while
			// The last wearer is not followed by a change of number, so it is added after the
			// loop.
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
  public long getSumDispensCredit(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long sum = 0;
    try {
      // sum() yields NULL when the wearer has no employments, and getLong reads that as 0.
      String sqlStatement = "select sum(dispensecredit) from weareremployment we where we.wearer_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        sum = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return sum;
  }

  public ArrayList getGarmentDispensersConnectedToWearer(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dispensers = null;
    try {
      // DISTINCT returns each dispenser once even when several employments use it; only the IDs
      // are set.
      String sqlStatement =
        "select distinct garmentdispenser_id from weareremployment where wearer_id = ? and garmentdispenser_id is not null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();
      dispensers = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        GarmentDispenser gd = new GarmentDispenser(id);
        dispensers.add(gd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return dispensers;
  }

  public long getMaxWearerActive(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Returns the highest number among wearers active today, counting the inactive date itself
      // as active (>=). It returns 0 when no wearer is active, because max() then gives NULL.
      String sqlStatement =
          "select max(WEARER.WEARERNUMBER) "
          + "  from WEARER "
          + "  where WEARER.CUSTOMER_ID = ? " + 
          "and WEARER.DATEACTIVE <= ? " + 
          "and WEARER.DATEINACTIVE >= ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
      stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return 0;
      }
      else
        return rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Counts wearers with dt between DATEACTIVE and DATEINACTIVE, both ends included. With a cost
   * center above 0, the inner query lists the distinct combinations of wearer, cost center and
   * department for departments of that cost center, so a wearer with employments in two
   * departments of the same cost center is counted twice.
   */
  public long getCountActiveWearersPerCustomer(long customerID, java.sql.Date dt,
                                               long costCenterID) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long returnValue = 0;
    try {
      if (costCenterID > 0) {
        stmt = con.prepareStatement("select count(wr2.wearer_id)\n" +
                                    "from" +
                                    "(select distinct w.wearer_id, dep.costcenter_id, dep.department_id\n" +
                                    "  from wearer w, weareremployment e, distributionpoint dp, department dep\n" +
                                    " where w.customer_id = ? \n" +
                                    "   and ? between w.dateactive and w.dateinactive\n" +
                                    "   and e.wearer_id = w.wearer_id\n" +
                                    "   and e.distributionpoint_id = dp.distributionpoint_id\n" +
                                    "   and dp.department_id = dep.department_id\n" +
                                    "   and dep.costcenter_id = ? ) wr2");
      }
      else {
        stmt = con.prepareStatement("select count(wearer_id) from wearer where customer_id = ? and ? between dateactive and dateinactive");
      }

      stmt.setLong(1, customerID);
      stmt.setDate(2, dt);
      if (costCenterID > 0) {
        stmt.setLong(3, costCenterID);
      }
      rs = stmt.executeQuery();
      if (rs.next()) {
        returnValue = rs.getLong(1);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return returnValue;
  }

  /**
   * Builds and prepares the overview query for the group the customer number belongs to, and
   * leaves execution and closing to the caller. custType 2 takes all customers with the same
   * debtor as the given customer, and 3 all customers with the same master account. Type 1 takes
   * the given customer's common customer itself plus all customers sharing that common customer,
   * joined with union all. With selectOnly the rows carry wearer and business unit columns ordered
   * by full name and customer number; without it the query is wrapped as select 1 from dual where
   * exists (...).
   */
  public PreparedStatement prepWearerOverviewStmt(long customerNumber, int custType,
                                            boolean selectOnly
      ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = " ";
      if (!selectOnly) {
        // The opening of the exists wrapper; the matching closing parenthesis is appended with the
        // order by when selectOnly is false.
        sqlStatement = "select 1 from dual where exists ( ";
      }
      if (custType == 2) {
        sqlStatement += "select " + (selectOnly ? " w.wearernumber, w.fullname, b.code, "+
 "w.wearer_id, c1.customer_id, b.businessunit_id, "+
 "w.dateactive, w.dateinactive, c1.customernumber, b.description " : " 1 ")+
 "  from wearer w, customer c, customer debt, customer c1"+(selectOnly ? ", businessunit b ":"")+
 " where c.debtor_id = debt.customer_id "+
 "   and debt.customer_id = c1.debtor_id "+
 "   and c1.customer_id = w.customer_id "+
 "   and c.customernumber = ? "+(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
      }
      if (custType == 3) {
        sqlStatement += "select " + (selectOnly ? " w.wearernumber, w.fullname, b.code, "+
 "w.wearer_id, c1.customer_id, b.businessunit_id, "+
 "w.dateactive, w.dateinactive, c1.customernumber, b.description " : " 1 ") +
            "  from wearer w, customer c, customer ma, customer c1" + (selectOnly ? ", businessunit b " : "") +
            " where c.masteraccount_id = ma.customer_id " +
            "   and c1.masteraccount_id = ma.customer_id " +
            "   and c1.customer_id = w.customer_id " +
            "   and c.customernumber = ? " + (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
      }
      if (custType == 1) {
        // The nvl condition in the first branch skips the common customer when it points to
        // itself, because the second branch already returns it in that case.
        sqlStatement +=    " select " + (selectOnly ? " w.wearernumber, w.fullname, b.code, "+
 "w.wearer_id, cc.customer_id, b.businessunit_id, "+
 "w.dateactive, w.dateinactive, cc.customernumber, b.description " : " 1 ") +
 "  from wearer w, customer c, customer cc"+ (selectOnly ? ", businessunit b ":"") +
 " where c.commoncustomer_id = cc.customer_id "+
 " and cc.customer_id = w.customer_id "+
 "   and c.customernumber = ? "+
 " and (nvl(cc.commoncustomer_id, 0) = 0 or cc.commoncustomer_id <> cc.customer_id) "+
 (selectOnly ? "   and cc.defaultbusinessunit_id = b.businessunit_id " : "")+
 "union all select " + (selectOnly 
	 ? " w.wearernumber, w.fullname, b.code, "+
	 "w.wearer_id, c1.customer_id, b.businessunit_id, "+
	 "w.dateactive, w.dateinactive, c1.customernumber, b.description " 
	 : " 1 ") +
 "  from wearer w, customer c, customer cc, customer c1" 
 + (selectOnly ? ", businessunit b " : "") +
 " where c.commoncustomer_id = cc.customer_id " +
 "   and c1.commoncustomer_id = cc.customer_id " +
 "   and c1.customer_id = w.customer_id " +
 "   and c.customernumber = ? " 
     + (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
      }
      // Order by columns 2 and 9, which are the full name and the customer number of the
      // selectOnly list.
      sqlStatement += (selectOnly ? " order by 2, 9  " : " ) ");
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // Types 2 and 3 have one placeholder; type 1 has one in each union branch, so the number is
      // bound twice.
      if (custType == 2) {
        stmt.setLong(index++, customerNumber);
      }
      if (custType == 3) {
        stmt.setLong(index++, customerNumber);
      }
      if (custType == 1) {
        stmt.setLong(index++, customerNumber);
        stmt.setLong(index++, customerNumber);
      }
      return stmt;
    }
    catch(Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }

  /**
   * Returns null rather than an empty list when the query finds no rows or cannot be prepared,
   * because the list is created with the first row. Columns: 1 wearer number, 2 full name, 3
   * business unit code, 4 wearer ID, 5 customer ID, 6 business unit ID, 7 and 8 the dates, 9
   * customer number, 10 business unit description.
   */
  public ArrayList getWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList wearers = null;
    try {
      stmt = prepWearerOverviewStmt(customerNumber, custType, true
          );
      if (stmt == null)
        return null;
      rs = stmt.executeQuery();
      while (rs.next()) {
        Wearer w = new Wearer(rs.getLong(4));
        w.setWearerNumber(rs.getLong(1));
        w.setFullName(rs.getString(2));
        w.setCustomer(new Customer(rs.getLong(5)));
        w.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
        w.getCustomer().getDefaultBU().setCode(rs.getString(3));
        w.getCustomer().getDefaultBU().setDescription(rs.getString(10));
        w.setDateActive(rs.getDate(7));
        w.setDateInactive(rs.getDate(8));
        w.getCustomer().setNumber(rs.getLong(9));
        if (wearers == null)
          wearers = new ArrayList();
        wearers.add(w);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wearers;
  }

  /**
   * Runs the selecting form of the overview query and reports whether it returns any row. It
   * returns false as well when no statement could be prepared.
   */
  public boolean existsWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.sql.Date dt = new java.sql.Date(System.currentTimeMillis());
    try {
      stmt = prepWearerOverviewStmt(customerNumber, custType, true);
      if (stmt == null)
        return false;
      rs = stmt.executeQuery();
      if (rs.next()) {
        return true;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Returns a Wearer holding only the ID and the active and inactive dates, or null when the ID is
   * unknown. The first selected column is not read.
   */
  public Wearer getWearerInfoForActive(long wearerID) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    Wearer wearer = null;
	    try {
	        stmt =
	            con.prepareStatement("SELECT C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE " +
	                                 "FROM WEARER C " +
	                                 "WHERE C.WEARER_ID = ? ");
	        stmt.setLong(1, wearerID);
	        rs = stmt.executeQuery();
	        if (rs.next()) {
	          wearer = new Wearer(wearerID);
	          wearer.setDateActive(rs.getDate(2));
	          wearer.setDateInactive(rs.getDate(3));
	        }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return wearer;
	  }

  /**
   * Writes one line per wearer to the given writer through getLineFromWearer, ends each with CRLF
   * and flushes it at once, and returns the number written. Only customers whose default, process
   * or invoice business unit belongs to the plant are included. Errors are only logged, so the
   * count written so far is returned and earlier lines remain in the stream.
   */
  public long getWearersForExportToIndaut(long plantId,OutputStreamWriter osw) throws ServerArchipelException, IOException{
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    long count = 0;
	    Wearer wr=null;
	    WearerEmployment wre = null;
	    DistributionPoint dp=null;
	    ArrayList wearersEmp = null;
	    WearerFunction wf = null;
	    Customer cu = null;
	    Locker l = null;
	    Department dep =null;
	    GarmentDispenser gd =null;
	    Flag flag = null;
	    try {
	      Connection con = Transaction.getConnection();
	      // Each wearer is exported with the employment that has the highest sequence number. The
	      // flag code is the wearer's own flag when set, otherwise the employment's. The
	      // department number comes from a scalar subquery over the employment's distribution
	      // point.
	      String sqlStatement =
	      "select w.wearer_id, cu.customernumber, w.wearernumber, w.searchname, w.fullname, w.sex, \n" +
	      "       (select dep.departmentnumber\n" +
	      "        from department dep, distributionpoint dis\n" +
	      "        where we.distributionpoint_id= dis.distributionpoint_id\n" +
	      "        and dis.department_id =dep.department_id),\n" +
	      "        w.customeremployeenumber, \n" +
	      "         l.bank, l.locker,\n" +
	      "        wf.code , gd.code, w.dateactive, w.dateinactive, coalesce(fl1.code,fl2.code) " +
		  "                                               \n" +
	      "from   customer cu , wearer w " +
		  "inner join ( weareremployment we left outer join wearerfunction wf \n" +
	      "                                                                          on we.wearerfunction_id=wf.wearerfunction_id\n" +
	      "                                                                     left outer join garmentdispenser gd \n" +
	      "                                                                          on we.garmentdispenser_id=gd.garmentdispenser_id\n" +
	      "                                                                     left outer join flag fl2\n" +
	      "                                                                          on we.flag_id =fl2.flag_id\n" +
	      "                                                                     left outer join locker l\n" +
	      "                                                                          on l.locker_id=we.locker_id)\n" +
	      "                                                 on w.wearer_id=we.wearer_id\n" +
	      "                              left outer join flag fl1 on fl1.flag_id= w.flag_id,      businessunit dbu \n" +
	      "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n" +
	      "( dbu.plant_id = ? \n" +
	      "or exists (select 1\n" +
	      "          from customeractivities cua , businessunit buproc\n" +
	      "          where cua.processbusinessunit_id = buproc.businessunit_id\n" +
	      "          and cua.customer_id=cu.customer_id\n" +
	      "          and buproc.plant_id = ? )\n" +
	      "or exists (select 1\n" +
	      "          from customeractivities cua , businessunit buinv\n" +
	      "          where cua.invoicebusinessunit_id = buinv.businessunit_id\n" +
	      "          and cua.customer_id=cu.customer_id\n" +
	      "          and buinv.plant_id = ? ))\n" +
	      "and w.customer_id = cu.customer_id\n" +
	      "and we.sequencenumber = (select max(wempl.sequencenumber) \n" +
	      "                         from weareremployment wempl \n" +
	      "                         where wempl.wearer_id=w.wearer_id)";

	      stmt = con.prepareStatement(sqlStatement);
	      // The same plant ID fills the default, process and invoice business unit checks.
	      stmt.setLong(1, plantId);
	      stmt.setLong(2, plantId);
	      stmt.setLong(3, plantId);

	      rs = stmt.executeQuery();
	      while (rs.next()) {
		        int idx = 1;
		        
		        // Objects are filled only with the fields the line builder needs. Locker,
		        // function, dispenser and flag are always created, holding NULL codes when the
		        // joins find nothing.
		        wr = new Wearer(rs.getLong(idx++));
		        
		        cu = new Customer();
		        cu.setNumber(rs.getLong(idx++));
		        wr.setCustomer(cu);
		        
		        wr.setWearerNumber(rs.getLong(idx++));
		        wr.setSearchName(rs.getString(idx++));
		        wr.setFullName(rs.getString(idx++));
		       
		        wr.setSex(rs.getString(idx++).charAt(0));
		        
		        wre = new WearerEmployment();
		        dp = new DistributionPoint();
		        dep = new Department();
		        dep.setNumber(rs.getLong(idx++));
		        dp.setDepartment(dep);
		        wre.setDistributionPoint(dp);
		        wearersEmp = new ArrayList();
		
		        wr.setCustomerEmployeeNumber(rs.getString(idx++));
		
		        l = new Locker();
		        l.setBank(rs.getString(idx++));
		        l.setLocker(rs.getString(idx++));
		        wre.setLocker(l);
		       
		        wf = new WearerFunction();
		        wf.setCode(rs.getString(idx++));
		        wre.setWearerFunction(wf);
		        
		        gd = new GarmentDispenser();
		        gd.setCode(rs.getString(idx++));
		        wre.setGarmentDispenser(gd);
		        
		        wr.setDateActive(rs.getDate(idx++));
		        wr.setDateInactive(rs.getDate(idx++));

		        flag  = new Flag();
		        flag.setCode(rs.getString(idx++));
		        wr.setFlag(flag); 
		        wearersEmp.add(wre);
		        wr.setWearerEmployments(wearersEmp);
		        
		        osw.write(InterfaceIndaut.getLineFromWearer(wr) + "\r\n");
	            osw.flush();
		        count += 1;
	      }

	    } catch (Exception e) {
	      ExceptionHandlerServer.handleWithLogOnly(e, "");
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return count;
	  }
  
  /**
   * Returns the IDs of wearers of customers whose default business unit belongs to the plant. For
   * delete, these are wearers inactive on or before refDate. Otherwise they are wearers still
   * open-ended (the inactive date equals the maximum date) that were not changed after refDate and
   * have no employment inventory with circulating or free-of-charge pieces, and no inventory or
   * employment change after refDate. A wearer without any inventory passes the not-exists test.
   */
  public ArrayList getAllWearersByDateAndPlantForInactivateOrDelete(java.sql.Date refDate, long plantID,
                                              boolean forDelete) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList res = new ArrayList();
    try {
      String sqlStatement =
      "  select wearer_id "+
     "    from wearer w, customer c, businessunit bu "+
         "   where w.customer_id = c.customer_id "+
           "     and bu.businessunit_id = c.defaultbusinessunit_id "+
           "     and bu.plant_id = ? "+(forDelete ?
     "     and w.dateinactive <= ? ":
     "     and w.dateinactive = ? "+
     "     and w.timestamp <= ? "+  // wearer not changed after the reference date
     "     and not exists("+ // no inventory left and no inventory or employment changes after the reference date
     "                     select 1 "+
       "                       from weareremployment we, wearerinventory wi "+
      "                      where we.wearer_id = w.wearer_id "+
        "                        and wi.weareremployment_id = we.weareremployment_id "+
        "                        and (    wi.circinventory > 0 "+
        "                              or wi.freeofchargeqty > 0 "+
        "                              or wi.timestamp > ? "+
        "                              or we.timestamp > ? "+
        "                            ) "+
        "                    ) ");
        // The last placeholder differs by mode: for delete it is the inactive date limit,
        // otherwise the employment timestamp limit. Both take refDate, so one final bind serves
        // both. In the other mode the three binds before it are the maximum date, the wearer
        // timestamp limit and the inventory timestamp limit.
        int idx = 1;
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(idx++, plantID);

        if (!forDelete) {
          stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
          stmt.setDate(idx++, refDate);
          stmt.setDate(idx++, refDate);
        }
        stmt.setDate(idx++, refDate);
        rs = stmt.executeQuery();
        while (rs.next()) {
          res.add(rs.getLong(1));
        }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return res;
  }

  public void deleteWearersWithoutEmployments(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    try {
      // Deletes the wearer only when no employment refers to it. If it has employments the
      // statement matches no row and nothing happens.
      String sqlStatement =
          " DELETE FROM WEARER W_DEL " +
          " WHERE W_DEL.WEARER_ID = ? AND " +
          " NOT EXISTS " + 
          "(SELECT 1 " +
          "FROM WEARER W, WEAREREMPLOYMENT WE " + 
          "WHERE W_DEL.WEARER_ID = W.WEARER_ID " + 
          "AND WE.WEARER_ID = W.WEARER_ID) ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      stmt.executeUpdate();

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

  // Copies the wearer's current full name into the employment links of that wearer
  public void updateWearerEmploymentNames(long custID, long wearerNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    long sysUserID = getSession().getSysUserProfile().getID();
    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    try {
      // The customer and wearer number select the wearer twice: in the value subquery, and in the
      // exists filter that picks the link rows of that wearer's employments. If no wearer matches,
      // no link row is updated.
      String sqlStatement =
          " UPDATE WEAREREMPLOYMENT_LINK WL " +
"SET WL.WEARERNAME = (SELECT W.FULLNAME FROM WEARER W WHERE W.CUSTOMER_ID = ? AND W.WEARERNUMBER = ?), " +
"WL.TIMESTAMP = ?, WL.SYSTEMUSER_ID = ? " +
			"WHERE EXISTS (SELECT 1 FROM WEAREREMPLOYMENT WE, WEARER W " +
			"WHERE W.CUSTOMER_ID = ? AND W.WEARERNUMBER = ? AND WE.WEARER_ID = W.WEARER_ID AND " +
			"WE.WEAREREMPLOYMENT_ID = WL.WEAREREMPLOYMENT_ID)";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, custID);
      stmt.setLong(2, wearerNumber);
      stmt.setTimestamp(3, timeStamp);
      stmt.setLong(4, sysUserID);
      stmt.setLong(5, custID);
      stmt.setLong(6, wearerNumber);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }


    /**
     * Returns wearerNumber when no wearer of the customer has it yet. Otherwise it picks a
     * replacement: with defWearer 1, the first free gap that avoids the wearer numbers in
     * wearersList; else one more than the larger of the customer's highest number and the highest
     * number in the list. Example: a highest existing number of 40 and list numbers up to 45 give
     * 46. The list elements must be InvTransXML.
     */
    public long getFirstFreeWearerPerCustomerNumber(long custID, long wearerNumber, int defWearer, ArrayList wearersList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long wearerNr = wearerNumber;

        try {
            String sqlStatement = "select WEARER_ID, WEARERNUMBER, FULLNAME  from WEARER W \n" +
                    "     where  W.CUSTOMER_ID = ?" +
                    "     AND W.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, custID);
            stmt.setLong(2, wearerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                // The first result is closed here because the calls below prepare their own
                // statements; finally closes the same objects again.
                DbUtils.close(rs, stmt);
                long wearerNrMax = -1;
                StringBuilder notInWearers = new StringBuilder("");
                if (wearersList != null && !wearersList.isEmpty()) {
                    wearerNr = -1;
                    for (int i = 0; i < wearersList.size(); i++) {
                        InvTransXML invTrans = (InvTransXML) wearersList.get(i);
                        // Each list number is added as the pieces ",n" and ",", which gives the
                        // ",n," form that isValidNumber searches for, such as ",5,,7,".
                        ABSStringUtils.concatenateStringsToStringBuilder(notInWearers, new String[]{"," + invTrans.getWearerNr(), ","});
                        if (wearerNrMax < invTrans.getWearerNr())
                            wearerNrMax = invTrans.getWearerNr();
                    }
                }
                if (defWearer == 1) {
                    wearerNr = getFirstFreeWearerNumber(custID, notInWearers.toString());
                } else {
                    wearerNr = getMinMaxWearerNumber(custID, true);
                    if (wearerNr <= wearerNrMax)
                        wearerNr = wearerNrMax + 1;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerNr;
    }


    /**
     * Makes sure a wearer with the given number exists and is active for the customer, and records
     * the transaction number in its search name. A missing wearer is created as a placeholder with
     * the number as full name, sex 'M' and first name "BAG", which is the marker that
     * getCollectionExportLCTTransaction and validateItemForIssueBagContentsScan look for. Returns
     * what the employment delegate reports about finding a product list entry.
     */
    public boolean createOrStoreWearerForLtcTransaction(long customerID, long wearerNumber, String productCode, String transactionNumber, Date deliveryDate) throws ServerArchipelException {
        long wearerID = 0;
        String languageCode = getSession().getCurrentLanguage().getCode();
        languageCode = languageCode.toLowerCase();
        boolean plpcFound = false;
        try {
            wearerID = HelperService.getIDByCode("WEARER",
                    "WEARER_ID", "CUSTOMER_ID",
                    customerID, "WEARERNUMBER",
                    wearerNumber);
        } catch (Exception ex) {
            // Any failure of the lookup is treated as a missing wearer, so a new one is created
            // below.
            wearerID = 0;
        }
        Wearer wearer = new Wearer(wearerID);
        // Get product info.
        long productID = -1;
        try {
            productID = HelperService.getIDByCode("Product",
                    "CODE",
                    "PRODUCT_ID",
                    productCode);
        } catch (ServerArchipelException sae) {
            // An unknown product code is rethrown with the "Not_imported_Reason3" message before
            // any wearer is written.
            throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("Not_imported_Reason3"), sae);
        }
        if (wearerID > 0) {
            // An existing wearer is reloaded and reopened by setting its inactive date to the
            // maximum date before store. createOrStore upper-cases the transaction number written
            // to SEARCHNAME.
            this.load(wearer);
            wearer.setSearchName(transactionNumber); // set last transaction number.
            wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
            store(wearer);
            plpcFound = pdWearerEmployment.updateWearerEmploymentForLctTransaction(customerID, wearerID, productID, deliveryDate, transactionNumber);
        } else {
// Create NEW Wearer and WearerEmployment.
            wearer.setCustomer(new Customer(customerID));
            wearer.setWearerNumber(wearerNumber);
            wearer.setFullName(String.valueOf(wearerNumber));
            wearer.setSearchName(transactionNumber); // last transaction number
            wearer.setDateActive(deliveryDate);
            wearer.setSex('M');
            wearer.setFirstName("BAG");
            create(wearer);
            plpcFound = pdWearerEmployment.createWearerEmploymentForLctTransaction(customerID, wearer, productID, deliveryDate, transactionNumber);
        }
        return plpcFound;
    }


    /**
     * Returns one list per delivery scan on the packing note for placeholder wearers (first name
     * BAG, in any case): note number, delivery date, the link's wearer search name, the item's
     * primary ID and the product code. When there is at least one row, a final extra element holds
     * all unique item link IDs, so callers must treat the last element differently. The result is
     * never null.
     */
    public ArrayList getCollectionExportLCTTransaction(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList(); // important return a empty list not null !!
        ArrayList dto = null;
        ArrayList uniqueIDs = new ArrayList(); // List with Unique Item link ID's.
        try {
            String sqlString = "select pn.notenumber, pn.deliverydate, wel.wearersearchname, ui.primaryid, p.code, ds.uniqueitem_link_id\n" +
                    "  from packingnote      pn,\n" +
                    "       deliveryscan     ds,\n" +
                    "       weareremployment we,\n" +
                    "       weareremployment_link wel,\n" +
                    "       wearer           w,\n" +
                    "       uniqueitem       ui,\n" +
                    "       product          p\n" +
                    " where pn.packingnote_id = ?\n" +
                    "   and pn.packingnote_id = ds.packingnote_id\n" +
                    "   and ds.weareremployment_link_id = we.weareremployment_id\n" +
                    "   and ds.weareremployment_link_id = wel.weareremployment_link_id\n" +
                    "   and we.wearer_id = w.wearer_id\n" +
                    "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
                    "   and ds.product_link_id = p.product_id\n" +
                    "   and upper(w.firstname) = 'BAG'";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, packingNoteID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                dto = new ArrayList();
                dto.add(rs.getLong(index++));
                dto.add(rs.getDate(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                uniqueIDs.add(rs.getLong(index++));
                result.add(dto);
            }
            if (!uniqueIDs.isEmpty())
                result.add(uniqueIDs); // Add all unique link id's at the end of collection
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


    /**
     * Reverses the LCT deliveries of the given unique items in four steps on the same connection.
     * It lowers each affected inventory's circulating count by the number of given items it holds,
     * lets pdUniqueItemLink update the links and return the affected inventory IDs, deletes those
     * inventories that reach zero, and sets today as the inactive date for wearers whose
     * employment among them has no inventory left.
     */
    public void updateDeleteWearerAndInventoriesLCTTransaction(ArrayList uniqueLinkIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The in clause appears twice in the statement, so each ID is bound twice: with 3 IDs,
        // positions 1 to 3 serve the count subquery and positions 4 to 6 the outer filter.
        String inClause = prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueLinkIDs.size());
        String sqlStatement = "update wearerinventory wi set wi.circinventory = wi.circinventory - " +
                "(select count(*) from uniqueitemnonpool uinp " +
                "where uinp.wearerinventory_id = wi.wearerinventory_id and " +
                inClause + ") " +

                "where wi.wearerinventory_id in " +
                "(select distinct wearerinventory_id from uniqueitemnonpool uinp " +
                "where " + inClause + ") ";

        try {
            stmt = con.prepareStatement(sqlStatement);

            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
                stmt.setLong(i + 1 + uniqueLinkIDs.size(), (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();
            ArrayList inventoryIDs = pdUniqueItemLink.updateForLCTTransaction(uniqueLinkIDs);

            // The employment IDs are read before the delete below, because the inventories that
            // reach zero are removed there.
            String inClauseWI = prepareConditionsForSqlInSplitted("wi.wearerinventory_id", inventoryIDs.size());
            sqlStatement = "select distinct wi.weareremployment_id from wearerinventory wi " +
                    "where " + inClauseWI;
            stmt = con.prepareStatement(sqlStatement);

            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }

            rs = stmt.executeQuery();

            ArrayList employmentIDs = new ArrayList();
            while (rs.next()) {
                employmentIDs.add(Long.valueOf(rs.getLong(1)));
            }

            rs.close();
            stmt.close();

            String inClauseWE = prepareConditionsForSqlInSplitted("we.weareremployment_id", employmentIDs.size());
            // Only inventories from the returned set whose circulating count is 0 are deleted.
            sqlStatement = "delete from wearerinventory wi where wi.circinventory = 0 and " + inClauseWI;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();

            // The date takes position 1, so the employment IDs start at position 2. A wearer is
            // ended only through an employment of this set whose inventory count is now zero.
            sqlStatement = "update wearer w set w.dateinactive = ? where w.wearer_id in (select distinct we.wearer_id\n" +
                    "  from weareremployment we\n" +
                    " where 0 = (select count(wi.wearerinventory_id)\n" +
                    "              from wearerinventory wi\n" +
                    "             where wi.weareremployment_id = we.weareremployment_id\n" +
                    "             ) and " + inClauseWE + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, new Date(System.currentTimeMillis()));
            for (int i = 0; i < employmentIDs.size(); i++) {
                stmt.setLong(i + 2, (Long) employmentIDs.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Finds the wearer by number under a fixed customer search name and checks that it is a bag
     * that can still be issued. The wearer must be active after today, have the first name "BAG",
     * and have at least one inventory whose maximum exceeds its circulating count. Each failed
     * check raises a ServerArchipelException with its own message, which passes through
     * ExceptionHandlerServer.handle like any other error. The returned wearer has only its ID and
     * search name set.
     */
    public Wearer validateItemForIssueBagContentsScan(ABSResourceBundle res, String IDCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;
        Date today = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "  select wearer_id, w.dateinactive, w.firstname, w.searchname, " +
                    " ( select count('A') " +
                    " from wearerinventory wi, weareremployment we " +
                    " where we.wearer_id=w.wearer_id " +
                    " and wi.weareremployment_id=we.weareremployment_id " +
                    " and wi.maxinventory > wi.circinventory ) " +
                    "    from wearer w, customer c " +
                    "    where w.customer_id = c.customer_id " +
                    "\t\tand w.wearernumber = ? " +
                    "\t\tand c.searchname= ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The ID code is bound as a string against the numeric WEARERNUMBER column; the
            // customer search name follows as a fixed string.
            stmt.setString(idx++, IDCode);
            // Hardcoded customer search name.
            stmt.setString(idx++, "KLM");

            rs = stmt.executeQuery();

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                Date dateInactive = rs.getDate(2);
                wearer.setSearchName(rs.getString(4));
                // The checks run in order: active first, then the BAG marker, then remaining
                // inventory. The count subquery gives 0 when every inventory is already at its
                // maximum.
                if (ABSDateUtils.compareSQLDates(dateInactive, today) > 0) {
                    if ("BAG".equals(rs.getString(3))) {
                        int inv = rs.getInt(5);
                        if (rs.wasNull() || inv == 0) {
                            throw new ServerArchipelException(getResourceBundle().getString("msgBagAlreadyIssued"));
                        }
                        // else OK.
                    } else {
                        throw new ServerArchipelException(getResourceBundle().getString("msgWererNotRecognised"));
                    }
                } else {
                    throw new ServerArchipelException(getResourceBundle().getString("msgNoBagContentsFound"));
                }
            } else {
                throw new ServerArchipelException(getResourceBundle().getString("msgBagNotFoundForCustomer"));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearer;
    }

    /**
     * Method returns the ID of a wearer by wearer number. If wearer not found then it returns -1
     *
     * @param customerID   - long
     * @param wearerNumber - long
     * @return long
     */
    public long getWearerByNumber(long customerID, long wearerNumber) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select WEARER.WEARER_ID\n" +
                    "  from WEARER\n" +
                    "  where WEARER.CUSTOMER_ID = ?\n" +
                    "  and   WEARER.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, wearerNumber);

            rs = stmt.executeQuery();

            // A missing wearer gives -1, never 0, so callers can tell it apart from a real ID.
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }


    /**
     * Finds a wearer by customer number rather than customer ID. It matches the wearer number when
     * useWearerIDField is 0, and the customer employee number for any other value. A Long is bound
     * as a number and anything else is cast to String. Returns null for a null number or when
     * there is no match.
     */
    public Wearer getWearerByNumberGD(long customerNumber, Object personalNumber, int useWearerIDField) throws ServerArchipelException {

        if (personalNumber == null) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "SELECT W.WEARER_ID, W.DATEINACTIVE, W.WEARERNUMBER \n" +
                    "  FROM WEARER W, CUSTOMER C\n" +
                    " WHERE W.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    ((useWearerIDField == 0) ?
                            "   AND W.WEARERNUMBER = ?\n" :
                            "   AND W.CUSTOMEREMPLOYEENUMBER = ?\n"
                    ) +
                    "   AND C.CUSTOMERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            if (personalNumber instanceof Long) {
                stmt.setLong(1, ((Long) personalNumber).longValue());
            } else {
                stmt.setString(1, (String) personalNumber);
            }
            stmt.setLong(2, customerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                wearer.setDateInactive(rs.getDate(2));
                wearer.setWearerNumber(rs.getLong(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    protected boolean isModuleWearerGarmentBudget() {
        // Read from the settings manager on each call; nothing is stored in this class.
        return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
    }

    private boolean hasModuleBudgetProtection() {
        return  systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    }


    //
// Method to change the password of a Wearer
//
    public void changeWearerPassword(long wearerId, String newPassword) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The password is stored in the form produced by ABSCripto.encryptPassword;
            // loadNewWearers and getWearerCredentialsForMUA read it back with decryptPassword.
            String sqlStatement = "update WEARER set PASSWORD = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? where WEARER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            Timestamp now = new Timestamp(System.currentTimeMillis());
            stmt.setString(idx++, ABSCripto.encryptPassword(newPassword));
            stmt.setTimestamp(idx++, now);
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, wearerId);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }//change Wearer password


    public void changeWearerEmail(long wearerId, String newEmail) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The address is stored exactly as given, with no format check here; the user and
            // timestamp are updated as in every write.
            String sqlStatement = "update wearer set emailaddress = ?, timestamp = ?, systemuser_id = ? where wearer_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            Timestamp now = new Timestamp(System.currentTimeMillis());
            stmt.setString(idx++, newEmail);
            stmt.setTimestamp(idx++, now);
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, wearerId);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }//change Wearer emailAddress

    private boolean hasModuleLossChargePercentage() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
    }

    /**
     * Loads the wearers of the given customers, together with their inventories and work orders, for the RA application.
     */
    public List<WearerDTO> getAllWearersAndWearerInventoriesForRA(List<Long> customerIDList, Date minRouteDate,
                                                                  long routeControlID, int showWoForLastXDays, double raVersion)
            throws ServerArchipelException {


        // A null or empty customer list returns an empty list without running a query.
        if (customerIDList == null || customerIDList.isEmpty()) {
            return new ArrayList<>();
        }

        Connection con = Transaction.getConnection();
        ArrayList<WearerDTO> wearersDTO = new ArrayList<>();

        // prevWearer and prevWO start with ID -1, so the first row always starts a new wearer and
        // a new work order. Rows are ordered by wearer ID, and these two references carry the
        // current wearer and work order across rows.
        WearerDTO prevWearer = new WearerDTO();
        prevWearer.setWearerID(-1);
        WorkOrderDTO prevWO = new WorkOrderDTO();
        prevWO.setId(-1);

        // prevCustomer holds the customer of the current wearer for the tax check. It is fetched
        // again only when consecutive wearers differ in customer.
        long prevCustomerID = -1;
        Customer prevCustomer = new Customer();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int budgetProtectionGLPPerc = 0;
        try {
            // A failure to read the setting is logged and leaves the percentage at 0, which turns
            // off the budget protection parts of the query.
            budgetProtectionGLPPerc = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting BUDGETPROTECTIONGLPPERC");
        }
        // All replacement prices are fetched once up front and matched in memory for each
        // inventory by getReplacementPrice.
        List<DTOCustomerProductSizeFinishingMethodPrice> prices = getReplacementPricesForDistinctCustomerProductSizeFm(customerIDList, minRouteDate);

        try {
            // WORKORDERS holds the lines of work orders in the five statuses bound first, plus
            // completed ones whose completion lies within the last showWoForLastXDays days. The
            // optional GL block lists the budget protection loss percentages for each inventory of
            // the customers; its third column marks rows found through the size-star entry.
            String sqlStatement = "with WORKORDERS as\r\n" +
                    " (select WE.WEAREREMPLOYMENT_ID,\r\n" +
                    "         WO.WORKORDER_ID,\r\n" +
                    "         WO.WORKORDERNUMBER,\r\n" +
                    "         WO.CUSTOMER_LINK_ID,\r\n" +
                    "         WO.STATUS_ID,\r\n" +
                    "         WO.REASONCODE_ID           WO_REASONCODE_ID,\r\n" +
                    "         WOL.WORKORDERLINE_ID,\r\n" +
                    "         WOL.PRODUCT_LINK_ID,\r\n" +
                    "         WOL.SIZEDEFINITION_LINK_ID,\r\n" +
                    "         WOL.FINISHINGMETHOD_ID,\r\n" +
                    "         WOL.REASONCODE_ID          WOL_REASONCODE_ID,\r\n" +
                    "         WOL.QUANTITYORDERED,\r\n" +
                    "         WOL.QUANTITYCANCELLED,\r\n" +
                    "         WOL.QUANTITYFILLED\r\n" +
                    "    from WORKORDER WO, WORKORDERLINE WOL, WEAREREMPLOYMENT WE\r\n" +
                    "   where WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
                    "     and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" +
                    "     and ((WO.STATUS_ID in (?, ?, ?, ?, ?)) or\r\n" +
                    "         ((WO.STATUS_ID in (?) and (WO.COMPLETIONDATE >= sysdate - ?)))))" +

                    (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0 ?
                    ", GL as \t\t(select PLPCBP.GARMENTLOSSPERCENTAGE,          WITEMP.WEARERINVENTORY_ID,         case            when PLPC.SIZEDEFINITION_ID = ? then             1            else             0          end     from PRODUCTLISTPERCUSTOMER PLPC     join PLPCBUDGETPROTECTION PLPCBP       on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCBP.PRODUCTLISTPERCUSTOMER_ID,    WEARERINVENTORY WITEMP, WEAREREMPLOYMENT WE, WEARER W    where WITEMP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID      and WE.WEARER_ID = W.WEARER_ID      and W.CUSTOMER_ID = PLPC.CUSTOMER_ID      and " +
                    prepareConditionsForSqlInSplitted("PLPC.CUSTOMER_ID", customerIDList.size()) +
                    "     and PLPC.PRODUCT_ID = WITEMP.PRODUCT_ID      and (PLPC.SIZEDEFINITION_ID = WITEMP.SIZEDEFINITION_ID or          PLPC.SIZEDEFINITION_ID = ?)      and PLPC.FINISHINGMETHOD_ID = WITEMP.FINISHINGMETHOD_ID      and PLPCBP.GARMENTLOSS = ?      and PLPCBP.GARMENTLOSSPERCENTAGE > 0      and (PLPC.DATEINACTIVE >  ?)      and (PLPC.DATEACTIVE <=  ?)    order by WITEMP.WEARERINVENTORY_ID, 3) "
                    : "") +
                    " select W.WEARER_ID,        WEMP.WEAREREMPLOYMENT_ID,        W.CUSTOMER_ID,        W.WEARERNUMBER,        W.FULLNAME,        W.FIRSTNAME,        W.EMBLEMNAME,        W.REMARK,        W.CUSTOMEREMPLOYEENUMBER,        W.DATEACTIVE,        W.DATEINACTIVE,        DIP.DEPARTMENT_ID,        WEMP.WEARERFUNCTION_ID,        WEMP.LOCKER_ID,        L.BANK,        L.LOCKER," +


                    //Wearer Inventories
                    "        WI.WEARERINVENTORY_ID,        WI.WEAREREMPLOYMENT_ID,        WI.PRODUCT_ID,        WI.SIZEDEFINITION_ID,        WI.FINISHINGMETHOD_ID,        WI.EMBLEMTEMPLATE_ID,        WI.REMARK,        WI.MAXINVENTORY,        WI.CIRCINVENTORY,        WI.CHANGESPERWEEK,        WI.DATEACTIVE,        WI.DATEINACTIVE,        WI.FREEOFCHARGEQTY," +
                    getGLPercStatement(budgetProtectionGLPPerc) +
                    "       WI.SPECIALGRADE_ID,\r\n" +
                    "       WO.WORKORDER_ID,\r\n" +
                    "       WO.WORKORDERNUMBER,\r\n" +
                    "       WO.CUSTOMER_LINK_ID,\r\n" +
                    "       WO.STATUS_ID,\r\n" +
                    "       WO.WO_REASONCODE_ID WO_REASONCODE_ID,\r\n" +
                    "       WO.WORKORDERLINE_ID,\r\n" +
                    "       WO.PRODUCT_LINK_ID,\r\n" +
                    "       WO.SIZEDEFINITION_LINK_ID,\r\n" +
                    "       WO.FINISHINGMETHOD_ID,\r\n" +
                    "       WO.WOL_REASONCODE_ID WOL_REASONCODE_ID,\r\n" +
                    "       WO.QUANTITYORDERED,\r\n" +
                    "       WO.QUANTITYCANCELLED,\r\n" +
                    "       WO.QUANTITYFILLED,\r\n" +
                    "       WI.FREEOFCHARGEQTY\r\n"
                            //Joins
                            + "  from WEAREREMPLOYMENT WEMP   left outer join WEARERFUNCTION WF     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID   left outer join LOCKER L     on WEMP.LOCKER_ID = L.LOCKER_ID   left outer join WEARERINVENTORY WI     on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID    and (WI.DATEINACTIVE > ? or\r\n"
                            + "       (WI.DATEINACTIVE <= ? and\r\n"
                            + "       WI.DATEINACTIVE >= ? - 90 and\r\n"
                            + "       (select sum(WI.CIRCINVENTORY)\r\n"
                            + "            from WEARERINVENTORY WI\r\n"
                            + "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
                            + "  left outer join WORKORDERS WO\r\n"
                            + "    on WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_ID, \r\n"
                            + "  WEARER W,  DISTRIBUTIONPOINT DIP, DEPARTMENT DEP  WHERE WEMP.WEARER_ID = W.WEARER_ID    AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID    AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID    AND WEMP.SEQUENCENUMBER = 1     AND DEP.CUSTOMER_ID = W.CUSTOMER_ID    AND (W.DATEINACTIVE >  ? or\r\n"
                            + "       (W.DATEINACTIVE <=  ? and\r\n"
                            + "\t\t\t\tW.DATEINACTIVE >= ( ? - 90) and\r\n"
                            + "       (select sum(WI.CIRCINVENTORY)\r\n"
                            + "            from WEARERINVENTORY WI\r\n"
                            + "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
                            + "   AND " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList.size())
                            + " group by W.WEARER_ID,           WEMP.WEAREREMPLOYMENT_ID,           W.CUSTOMER_ID,           W.WEARERNUMBER,           W.FULLNAME,           W.FIRSTNAME,           W.EMBLEMNAME,           W.REMARK,           W.CUSTOMEREMPLOYEENUMBER,           W.DATEACTIVE,           W.DATEINACTIVE,           DIP.DEPARTMENT_ID,           WEMP.WEARERFUNCTION_ID,           WEMP.LOCKER_ID,           L.BANK,           L.LOCKER,           WI.WEARERINVENTORY_ID,           WI.WEAREREMPLOYMENT_ID,           WI.PRODUCT_ID,           WI.SIZEDEFINITION_ID,           WI.FINISHINGMETHOD_ID,           WI.EMBLEMTEMPLATE_ID,           WI.REMARK,           WI.MAXINVENTORY,           WI.CIRCINVENTORY,           WI.CHANGESPERWEEK,           WI.DATEACTIVE,           WI.DATEINACTIVE,           WI.FREEOFCHARGEQTY,\r\n"
                            + "          WI.SPECIALGRADE_ID,\r\n"
                            + "          WO.WORKORDER_ID,\r\n"
                            + "          WO.WORKORDERNUMBER,\r\n"
                            + "          WO.CUSTOMER_LINK_ID,\r\n"
                            + "          WO.STATUS_ID,\r\n"
                            + "          WO.WO_REASONCODE_ID,\r\n"
                            + "          WO.WORKORDERLINE_ID,\r\n"
                            + "          WO.PRODUCT_LINK_ID,\r\n"
                            + "          WO.SIZEDEFINITION_LINK_ID,\r\n"
                            + "          WO.FINISHINGMETHOD_ID,\r\n"
                            + "          WO.WOL_REASONCODE_ID,\r\n"
                            + "          WO.QUANTITYORDERED,\r\n"
                            + "          WO.QUANTITYCANCELLED,\r\n"
                            + "          WO.QUANTITYFILLED\r\n"
                            + " ORDER BY W.WEARER_ID ASC ";

            stmt = con.prepareStatement(sqlStatement);
            long sizeStartID = pdSizeDefinition.getSizeStarID();
            long workOrderWaitForApproveStatusID = appServerCache.getStatusID("WO", "05", getSession().getLocale());
            long workOrderNewStatusID = appServerCache.getStatusID("WO", "10", getSession().getLocale());
            long workOrderPickedStatusID = appServerCache.getStatusID("WO", "15", getSession().getLocale());
            long workOrderInProgressStatusID = appServerCache.getStatusID("WO", "20", getSession().getLocale());
            long workOrderInProgressWithPriorityStatusID = appServerCache.getStatusID("WO", "25", getSession().getLocale());
            long workOrderCompletedStatusID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
            int index = 1;

            // The binds follow the text: five open statuses, the completed status and the days;
            // then the GL block when budget protection is on; then the loss charge size-star
            // placeholder in the select list when that module is on; then six route dates and the
            // customer IDs.
            stmt.setLong(index++, workOrderWaitForApproveStatusID);
            stmt.setLong(index++, workOrderNewStatusID);
            stmt.setLong(index++, workOrderPickedStatusID);
            stmt.setLong(index++, workOrderInProgressStatusID);
            stmt.setLong(index++, workOrderInProgressWithPriorityStatusID);
            stmt.setLong(index++, workOrderCompletedStatusID);
            stmt.setInt(index++,showWoForLastXDays);
            if(hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
                stmt.setLong(index++, sizeStartID);
                for (int i = 0; i < customerIDList.size(); i++) {
                    stmt.setLong(index++, customerIDList.get(i));
                }
                stmt.setLong(index++, sizeStartID);
                stmt.setString(index++, "Y");
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
            }

            if (hasModuleLossChargePercentage()) {
                stmt.setLong(index++, sizeStartID);
            }
            // Three dates go to the inventory join condition and three to the wearer filter.
            for(int i = 1; i <= 6; i++) {
                stmt.setDate(index++, minRouteDate);
            }

            for (int i = 0; i < customerIDList.size(); i++) {
                stmt.setLong(index++, customerIDList.get(i));
            }

            rs = stmt.executeQuery();

            // Each row joins one wearer with an optional inventory and an optional work order
            // line. The layout is 16 wearer columns, 13 inventory columns, an optional percentage
            // column, the special grade, 13 work order columns, and a repeated free-of-charge
            // quantity that is not read.
            while (rs.next()) {
                int idx= 1;
                long wearerID = rs.getLong(idx++);
                if (wearerID != prevWearer.getWearerID()) {
                    WearerDTO wearer = new WearerDTO();
                    wearer.setWearerID(wearerID);
                    wearer.setWearerEmploymentID(rs.getLong(idx++));
                    wearer.setCustomerID(rs.getLong(idx++));
                    wearer.setWearerNumber(rs.getLong(idx++));
                    wearer.setFullName(rs.getString(idx++));
                    wearer.setFirstName(rs.getString(idx++));
                    wearer.setEmblemName(rs.getString(idx++));
                    wearer.setRemark(rs.getString(idx++));
                    // The customer employee number is sent as the admin number.
                    wearer.setAdminNumber(rs.getString(idx++));
                    // Dates are read as LocalDate and converted to the mobile long format for the
                    // RA version in use.
                    wearer.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wearer.setDateInactive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wearer.setDepartmentID(rs.getLong(idx++));
                    wearer.setFunctionID(rs.getLong(idx++));
                    wearer.setLockerID(rs.getLong(idx++));
                    wearer.setBankCode(rs.getString(idx++));
                    wearer.setLockerCode(rs.getString(idx++));


                    wearersDTO.add(wearer);
                    prevWearer = wearer;

                    //Get Customer when it changes
                    if (prevCustomerID != wearer.getCustomerID()) {
                        prevCustomer = pdCustomer.getCustomerMinimalInfoForPDA(wearer.getCustomerID());
                        prevCustomerID = prevCustomer.getID();
                    }

                } else {
                    // Later rows of the same wearer skip the 15 wearer columns that follow
                    // WEARER_ID.
                    idx += 15;

                }


                //Get Wearer Inventory
                long wearerInventoryID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    WearerInventoryDTO wi = new WearerInventoryDTO();
                    wi.setWearerInventoryID(wearerInventoryID);
                    // Customer and wearer come from the current wearer, because the inventory
                    // columns do not repeat them.
                    wi.setCustomerID(prevWearer.getCustomerID());
                    wi.setWearerID(prevWearer.getWearerID());
                    wi.setWearerEmploymentID(rs.getLong(idx++));
                    wi.setProductID(rs.getLong(idx++));
                    wi.setSizeID(rs.getLong(idx++));
                    wi.setFinishingMethodID(rs.getLong(idx++));
                    wi.setEmblemTemplateID(rs.getLong(idx++));
                    wi.setRemark(rs.getString(idx++));
                    wi.setMaxInv(rs.getInt(idx++));
                    wi.setCircInv(rs.getInt(idx++));
                    wi.setChangesPerWeek(rs.getInt(idx++));
                    wi.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wi.setDateInactive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wi.setFreeOfChargeQty(rs.getInt(idx++));

                   // With budget protection, the percentage column lowers the price: a price of 50
                   // with a percentage of 20 gives 50 × 0.8 = 40. With the loss charge module as
                   // well, the column is loss charge / 100 × GL percentage, so a loss charge of 50
                   // and GL of 20 give 10 and a price of 45.
                   double replacementPrice = getReplacementPrice(prices, wi);
                   if(hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
                       double percentage = rs.getDouble(idx++);
                       if(percentage > 0) {
                           wi.setReplacementPrice(replacementPrice * ((100 - percentage) / 100));
                       }
                       else {
                           wi.setReplacementPrice(replacementPrice);
                       }
                   }
                   else {
                       // The loss charge column is still in the select list without budget
                       // protection, so it is skipped here.
                       if (hasModuleLossChargePercentage()) {
                           idx++;
                       }
                       wi.setReplacementPrice(replacementPrice);
                   }



                    wi.setSpecialGradeId(rs.getLong(idx++));
                    wi.setWearerInvModifications(pdWearerInventory.getAllModificationsPerWearerInvForRA(wearerInventoryID));

                    //Fill suppress state tax flag from the customer's country and state
                    if (prevCustomer.getCountry() != null && prevCustomer.getStates() != null) {
                        // The suppress flag is set only when the customer has both a country and a
                        // state; otherwise it keeps the DTO's default.
                        wi.setSuppressStateTaxLoss("Y".equals(pdTaxGroup.getSuppressStateTaxForProductTaxGroup(prevCustomer.getCountry().getID(), wi.getProductID(), prevCustomer.getStates().getID())));
                    }


                    // Inventories with no maximum, no circulating pieces and no free quantity are
                    // not sent.
                    if (wi.getMaxInv() > 0 || wi.getCircInv() > 0 || wi.getFreeOfChargeQty() > 0) {
                        prevWearer.getWearerInventoriesList().add(wi);
                    }


                }
                else {
                    // When the left-joined inventory is absent, the rest of the inventory columns
                    // are skipped so the next read lands on WO.WORKORDER_ID. The extra column
                    // counted with budget protection or loss charge is the GL percentage column. This
                    // width must change along with the select list and getGLPercStatement.
                    idx +=  ((hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) || hasModuleLossChargePercentage() ? 14 : 13);
                }

                //Get Work Order + Lines
                long workOrderID = rs.getLong(idx++);
                if (!rs.wasNull()) {

                    // Consecutive rows of the same work order reuse prevWO and skip its four
                    // header columns.
                    if(workOrderID != prevWO.getId()) {
                        WorkOrderDTO workOrder = new WorkOrderDTO();
                        workOrder.setId(workOrderID);
                        workOrder.setWorkOrderNumber(rs.getLong(idx++));
                        workOrder.setCustomerID(rs.getLong(idx++));
                        workOrder.setStatusID(rs.getLong(idx++));
                        workOrder.setReasonCodeID(rs.getLong(idx++));
                        workOrder.setWearerID(prevWearer.getWearerID());
                        prevWearer.getWorkOrderList().add(workOrder);
                        prevWO = workOrder;
                    }
                    else {
                        idx +=  4;
                    }
                    // Checks the null flag of the work order line ID before deciding whether a work
                    // order line follows.
                    long workOrderLineID = rs.getLong(idx++);
                    // A work order without lines still has its header added; only rows with a line
                    // ID add a line.
                    if(!rs.wasNull()) {
                        WorkOrderLineDTO workOrderLine = new WorkOrderLineDTO();
                        workOrderLine.setId(workOrderLineID);
                        workOrderLine.setWorkOrderID(prevWO.getId());
                        workOrderLine.setProductID(rs.getLong(idx++));
                        workOrderLine.setSizeID(rs.getLong(idx++));
                        workOrderLine.setFinishingMethodID(rs.getLong(idx++));
                        workOrderLine.setReasonCodeID(rs.getLong(idx++));
                        workOrderLine.setQtyOrdered(rs.getInt(idx++));
                        workOrderLine.setQtyCancelled(rs.getInt(idx++));
                        workOrderLine.setQtyFilled(rs.getInt(idx++));

                        prevWO.getWorkOrderLineList().add(workOrderLine);
                    }

                }


            }

        } catch (Exception se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearersDTO;
    }

	/**
	 * Builds the percentage column for the select list, ending with a comma so that
	 * WI.SPECIALGRADE_ID follows. With loss charge, the result is NVL(loss charge, 1) / 100
	 * multiplied by the next part; with budget protection that part is the inventory's first GL
	 * percentage or 0, otherwise the literal 1. With neither module the text is empty and no
	 * column is added.
	 */
	private String getGLPercStatement(int budgetProtectionGLPPerc) {
			// The loss charge subselect takes the matching product list entry with the highest
			// size definition ID, either the exact size or the size-star one, and contains the
			// size-star placeholder bound in the RA load.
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
		
		if(hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
			statement += "       NVL((select gl.GARMENTLOSSPERCENTAGE from gl where gl.WEARERINVENTORY_ID = wi.WEARERINVENTORY_ID and rownum <=1), 0), ";
		}else if(hasModuleLossChargePercentage()) {
			statement += "1,";
		}
		
		return statement;		
	}
	
	/**
	 * Finds the price for the inventory's customer, product, size and finishing method. The price
	 * query groups by exactly these keys, so at most one entry matches. Returns 0 when none does.
	 */
	private double getReplacementPrice(List<DTOCustomerProductSizeFinishingMethodPrice> prices, WearerInventoryDTO wi) {
		return prices.parallelStream()
				.filter(price -> price.getCustomerID() == wi.getCustomerID() && price.getProductID() == wi.getProductID()
						&& price.getSizeID() == wi.getSizeID() && price.getFinishingMethodID() == wi.getFinishingMethodID())
				.findAny().map(DTOCustomerProductSizeFinishingMethodPrice::getPrice).orElse((double) 0);
	}
	
	public Wearer getWearerInfoFromWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;
		
		try{
			// Returns a Wearer with ID, full name, number and employee number for the employment's
			// wearer, or null when the employment is unknown or the query fails.
			String sqlStatement = "select w.wearer_id, w.fullname, w.wearernumber, w.customeremployeenumber\n" +
									"from weareremployment we, wearer w\n" +
									"where we.wearer_id = w.wearer_id\n" +
									"and we.weareremployment_id = ?"; 
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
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
		// Messages for exports and logs come from the "ServerMessages_Res" bundle, not from the
		// default bundle used by validateItemForIssueBagContentsScan.
		return this.getResourceBundle("ServerMessages_Res");
	}
	
	public Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;
		
		try{
			// Returns the first wearer of the customer whose customer employee number is missing
			// or shared with another wearer of the same customer, with only its ID and number set,
			// or null when every wearer has a unique number. The query does not fix which offender
			// comes first.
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
				wearer.setSex(rs.getString(idx++).charAt(0));
				wearer.setDummyForPool("Y".equals(rs.getString(idx++)) ? true : false);
				// The previous pool value starts equal to the loaded one, as in loadInfo.
				wearer.setPrevDummyForPool(wearer.isDummyForPool());
				wearer.setDateActive(rs.getDate(idx++));
				wearer.setDateInactive(rs.getDate(idx++));
				wearer.setRemark(rs.getString(idx++));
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

	public List<String> getWearerFunctionForGarmentDispenserExport(long customerID, long wearerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> wearerFunction = new ArrayList<>();
		
		try{
			// Returns the function's export code and code for the first employment found for the
			// wearer, as a two-element list, or an empty list when the wearer or its function is
			// not found. With several employments, the query does not fix which one is used.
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

	public List<InactiveWearerDTO> getInactiveWearersForRA(List<Long> customerIDList, java.sql.Date minRouteDate) throws ServerArchipelException {
		// Returns null, not an empty list, for a null or empty customer list.
		if(customerIDList == null || customerIDList.isEmpty())
			return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InactiveWearerDTO inactiveWearerDTO = null;
		List<InactiveWearerDTO> inactiveWearerList = null;
		
		try{
			// For the same route date, this complements the wearer filter of the RA load. It keeps
			// wearers inactive on or before the date whose sequence-1 employment has no
			// circulating pieces, has no inventory at all, or has pieces but went inactive more
			// than 90 days before. No customer ID is bound in this method; only the two dates are.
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

	public List<Long> getCustListWithMaxActivePermWearersForRA(List<Long> customerIDList, java.sql.Date minRouteDate, int maxWearersPDA) throws ServerArchipelException  {
		// An empty or null list gives an empty result without a query.
		if(customerIDList == null || customerIDList.isEmpty())
			return new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> customerIDsWithoutMaxWearersReached = new ArrayList<>(customerIDList);
		
		try{
			// Finds the customers with more than maxWearersPDA wearers passing the same
			// active-or-recently-inactive filter as the RA load. Three dates and the limit are
			// bound; the customer IDs are not bound here.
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
			
			// Customers over the limit are removed from a copy of the input, and removeAll with a
			// singleton drops every copy of such a customer, so the result holds only customers
			// within the limit.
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
		ArrayList<Wearer> wearerList = new ArrayList<Wearer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;

		try {
			// Returns one Wearer per matching delivery load detail, each with a single employment,
			// ordered by the detail's sort position and then by wearer number. A wearer can appear
			// more than once.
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

			while (rs.next()) {				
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

	public void updateMUAWearerProfileInfo(UpdateWearerProfileRequestDTO muaUpdateWearerProfileRequestDTO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Updates the wearer's e-mail, and also the language when the request gives an ID
			// above 0. It then rewrites the mobile profile row of the same wearer with the
			// request's settings and welcome status 2. Both updates only change existing rows, so
			// a wearer without a profile row does not get one.
			String sqlStatement = "update WEARER\r\n" + 
					"   set EMAILADDRESS = ? "+
					((muaUpdateWearerProfileRequestDTO.getLanguageID() > 0) ? ", LANGUAGE_ID = ?" : "") + 
					", TIMESTAMP = ?, SYSTEMUSER_ID = ?\r\n" + 
					" where WEARER_ID = ?"; 
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getEmail());
			// The same check decides whether the placeholder exists in the text, so the positions
			// stay aligned.
			if(muaUpdateWearerProfileRequestDTO.getLanguageID() > 0) {
				stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getLanguageID());
			}
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

			stmt.executeUpdate();
			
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
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isRepairCompleted() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelivered() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelayed() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isGarmentsReplacement() ? "Y" : "N");
			stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isSendNotificationToEmail() ? "Y" : "N");
			// Welcome status is always written as 2, whatever the profile held before.
			stmt.setLong(idx++, 2L);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {DbUtils.close(stmt); }
	}

    public List<UniqueItemNonPool> getUniqueItemForRepairScan(boolean useSecondaryId, RepairScanRequestDTO request, long wearerLanguageID, long customerLanguageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItemNonPool> uniqueItemsForRepair = new ArrayList<UniqueItemNonPool>();
        try {
            // With a full ID code the whole ID must match. Otherwise only its last five characters
            // are compared: SUBSTR from LENGTH - 4 over 5 characters turns "ABC1234567" into
            // "34567".
            String sqlStmtForSecondaryID = "union " +
                    "select UI.UNIQUEITEM_ID as UNIQUEITEM_ID," +
                    "\t\tSUI.SECONDARYID      as IDCODE, " +
                    "\tUI.STATUS_ID         as STATUS_ID, " +
                    "\tUI.PRODUCT_ID        as PRODUCT_ID, " +
                    "\tUI.SIZEDEFINITION_ID as SIZEDEFINITION_ID  " +
                    "  from SECONDARYUNIQUEITEM SUI, UNIQUEITEM UI " +
                    "  where UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID and " +
                    (request.isFullIDCode() ? " SUI.SECONDARYID = ?" : " SUBSTR(SUI.SECONDARYID, LENGTH(SUI.SECONDARYID) - 4, 5) = ?");

            // Finds the unique items held by the wearer's active inventories whose ID code matches
            // the request, with product and size descriptions in the wearer's language, falling
            // back to the customer's. With useSecondaryId, secondary IDs are searched the same
            // way, and the union removes duplicate rows.
            String sqlStatement = "with UNIQUEITEMSFORIDCODE as (" +
                    "select UI.UNIQUEITEM_ID as UNIQUEITEM_ID, " +
                    "        UI.PRIMARYID     as IDCODE, " +
                    "        UI.STATUS_ID     as STATUS_ID, " +
                    "        UI.PRODUCT_ID    as PRODUCT_ID, " +
                    "        UI.SIZEDEFINITION_ID as SIZEDEFINITION_ID  " +
                    "  from UNIQUEITEM UI where " +
                    (request.isFullIDCode() ? " UI.PRIMARYID = ? " : " SUBSTR(UI.PRIMARYID, LENGTH(UI.PRIMARYID) - 4, 5) = ?") +
                    (useSecondaryId ? sqlStmtForSecondaryID : "") + ")" +
                    "select UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID, UNIQUEITEMSFORIDCODE.STATUS_ID, UNIQUEITEMSFORIDCODE.IDCODE, UNIQUEITEMSFORIDCODE.PRODUCT_ID, " +
                    "coalesce (" +
                    "(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = " + wearerLanguageID + ")," +
                    " (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = " + customerLanguageID + ")" +
                    ")," +
                    " coalesce (" +
                    "(select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID =" + wearerLanguageID + ")," +
                    " \r\n       " +
                    " (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID =" + customerLanguageID + "))" +
                    "   from UNIQUEITEMSFORIDCODE, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARERINVENTORY WI " +
                    " where UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
                    "  and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                    "\t\tand WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
                    "\t\tand (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate) " +
                    "   and WE.WEARER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, request.getIdCode());
            // The ID code fills the primary branch and, when present, the secondary branch; the
            // wearer ID is always the last placeholder.
            if (useSecondaryId) {
                stmt.setString(index++, request.getIdCode());
            }
            stmt.setLong(index, request.getWearerID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(index++));
                ui.setStatus(new Status(rs.getLong(index++)));
                // IDCODE is the code that matched, which is a secondary ID when the match came
                // from the second branch.
                ui.setPrimaryID(rs.getString(index++));
                Product product = new Product(rs.getLong(index++));
                product.setDescription(rs.getString(index++));
                ui.setProduct(product);
                SizeDefinition sd = new SizeDefinition();
                sd.setDescription(rs.getString(index));
                ui.setSizeDefinition(sd);
                uniqueItemsForRepair.add(ui);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemsForRepair;
    }

    public List<DTONewWearerForMUA> loadNewWearers(List<Long> wearerIDs) throws ServerArchipelException {
        List<DTONewWearerForMUA> listDTO = new ArrayList<DTONewWearerForMUA>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Returns one DTO per employment of the given wearers, so a wearer with several
            // employments appears once for each, with that employment's department description.
            // The stored password is decrypted into the DTO.
            String sqlStatement = "select  W.WEARER_ID, W.WEARERNUMBER, W.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.CRMCUSTOMERNUMBER, C.LANGUAGE_ID, "
                    + " D.DESCRIPTION, W.FULLNAME, W.EMAILADDRESS, W.EMAILSTATUS, W.PASSWORD"
                    + " from WEARER W join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID JOIN WEAREREMPLOYMENT WE ON WE.WEARER_ID = W.WEARER_ID "
                    + "JOIN DISTRIBUTIONPOINT DP ON DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID\r\n"
                    + " JOIN DEPARTMENT D ON D.DEPARTMENT_ID = DP.DEPARTMENT_ID where "
                    + prepareConditionsForSqlInSplitted("W.WEARER_ID", wearerIDs, wearerIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                DTONewWearerForMUA dto = new DTONewWearerForMUA();
                dto.setWearerID(rs.getLong(index++));
                dto.setWearerNumber(rs.getLong(index++));
                dto.setCustomerID(rs.getLong(index++));
                dto.setCustomerNumber(rs.getLong(index++));
                dto.setCustomerName(rs.getString(index++));
                dto.setCustomerCRMNumber(rs.getString(index++));
                dto.setCustomerLanguageID(rs.getLong(index++));
                dto.setDepartmentDescription(rs.getString(index++));
                dto.setWearerFullName(rs.getString(index++));
                dto.setEmailAddress(rs.getString(index++));
                dto.setEmailStatus(rs.getInt(index++));
                dto.setPassword(ABSCripto.decryptPassword(rs.getString(index)));
                listDTO.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return listDTO;
    }

    public List<DTOCustomerProductSizeFinishingMethodPrice> getReplacementPricesForDistinctCustomerProductSizeFm(List<Long> customerIDList, java.sql.Date minRouteDate)
            throws ServerArchipelException {
        List<DTOCustomerProductSizeFinishingMethodPrice> prices = new ArrayList<DTOCustomerProductSizeFinishingMethodPrice>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Computes the replacement price for each distinct customer, product, size and
            // finishing method among the sequence-1 employments of the customers' qualifying
            // wearers, using the database function PACK_PRICE.REPLACEMENT_PRICE as of the
            // database's current date, not minRouteDate. An employment without a qualifying
            // inventory still adds a row, with NULL keys read as 0.
            String sqlStatement =
                    "select X.CUSTOMER_ID,\r\n" +
                    "       X.PRODUCT_ID,\r\n" +
                    "       X.SIZEDEFINITION_ID,\r\n" +
                    "       X.FINISHINGMETHOD_ID,\r\n" +
                    "       PACK_PRICE.REPLACEMENT_PRICE(X.CUSTOMER_ID,\r\n" +
                    "                                    X.PRODUCT_ID,\r\n" +
                    "                                    X.SIZEDEFINITION_ID,\r\n" +
                    "                                    X.FINISHINGMETHOD_ID,\r\n" +
                    "                                    sysdate) REPLACEPRICE\r\n" +
                    "  from (select W.CUSTOMER_ID,\r\n" +
                    "               WI.PRODUCT_ID,\r\n" +
                    "               WI.SIZEDEFINITION_ID,\r\n" +
                    "               WI.FINISHINGMETHOD_ID\r\n" +
                    "          from WEAREREMPLOYMENT WEMP\r\n" +
                    "          left outer join WEARERINVENTORY WI\r\n" +
                    "            on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" +
                    "           and ((WI.DATEINACTIVE > ?) or\r\n" +
                    "               (WI.DATEINACTIVE <= ? and WI.DATEINACTIVE >= ? - 90 and\r\n" +
                    "               (select sum(WI.CIRCINVENTORY)\r\n" +
                    "                    from WEARERINVENTORY WI\r\n" +
                    "                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0)),\r\n" +
                    "         WEARER W\r\n" +
                    "         where WEMP.WEARER_ID = W.WEARER_ID\r\n" +
                    "           and WEMP.SEQUENCENUMBER = 1\r\n" +
                    "           and " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) +
                    "           and ((W.DATEINACTIVE > ?) or\r\n" +
                    "               (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= ? - 90 and\r\n" +
                    "               (select sum(WI.CIRCINVENTORY)\r\n" +
                    "                    from WEARERINVENTORY WI\r\n" +
                    "                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n" +
                    "         group by W.CUSTOMER_ID,\r\n" +
                    "                  WI.PRODUCT_ID,\r\n" +
                    "                  WI.SIZEDEFINITION_ID,\r\n" +
                    "                  WI.FINISHINGMETHOD_ID) X\r\n";
            // The six placeholders all take minRouteDate: three in the inventory join condition
            // and three in the wearer filter. Each filter keeps rows that are inactive after that
            // date, or that went inactive within 90 days before it with circulating inventory still
            // above zero.
            stmt = con.prepareStatement(sqlStatement);
            // we need to pass 6 times the route date
            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOCustomerProductSizeFinishingMethodPrice price = new DTOCustomerProductSizeFinishingMethodPrice();
                price.setCustomerID(rs.getLong(index++));
                price.setProductID(rs.getLong(index++));
                price.setSizeID(rs.getLong(index++));
                price.setFinishingMethodID(rs.getLong(index++));
                price.setPrice(rs.getDouble(index));
                prices.add(price);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return prices;
    }

    /**
     * Check if the wearer is a dummy for pool or not by querying the WEARER table.
     * 
     * @param wearerId
     * @return true if the wearer is a dummy or false in other cases.
     * @throws ServerArchipelException
     */
    public boolean isDummyForPoolByWearerId(long wearerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Compares ignoring case, so 'y' also counts. An unknown wearer returns false. index
            // serves both as parameter position and column position 1.
            final String sqlStatement = "select W.DUMMYFORPOOL \n" +
                    "  from WEARER W \n" +
                    "  where W.WEARER_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, wearerId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return "Y".equalsIgnoreCase(rs.getString(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Check if there is at least one dummy for pool wearer of the customer while
     * the customer has a garment dispenser with interface 5 or 6.
     * 
     * @param customerId
     * @return true if exist dummy wearer.
     * @throws ServerArchipelException
     */
    public boolean existDummyForPoolWearerGD(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only whether a row exists matters; the wearer ID itself is not read.
            final String sqlStatement = "select W.WEARER_ID\r\n" +
                    "  from WEARER W\r\n" +
                    " where W.DUMMYFORPOOL = 'Y'\r\n" +
                    "   and W.CUSTOMER_ID = ?\r\n" +
                    "   and exists (select 1\r\n" +
                    "          from CUSTOMERGARMENTDISPENSER CGD\r\n" +
                    "         where CGD.CUSTOMER_ID = W.CUSTOMER_ID\r\n" +
                    "           and CGD.INTERFACE in (5, 6))\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, customerId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Retrieve the first active dummy for pool wearer of the customer that is
     * linked to a garment dispenser.
     * 
     * @param customerId
     * @return long WearerID, or -1 if there is none
     * @throws ServerArchipelException
     */
    public long getFirstPoolWearerID(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // FETCH FIRST 1 ROWS ONLY without an order by returns any one qualifying wearer when
            // there are several.
            final String sqlStatement = "select W.WEARER_ID \n" +
                    "  from WEARER W \n" +
                    "  join WEAREREMPLOYMENT WE \n" +
                    "    on WE.WEARER_ID = W.WEARER_ID \n" +
                    " where W.DUMMYFORPOOL = 'Y' \n" +
                    "   and W.DATEINACTIVE > SYSDATE \n" +
                    "   and WE.GARMENTDISPENSER_ID is not null \n" +
                    "   and W.CUSTOMER_ID = ? FETCH FIRST 1 ROWS ONLY";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, customerId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(index);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Tells whether the first invoice for this employment should skip the prep charge
     * (prepOrEmblemCharge false) or the emblem charge (true). The answer is true when the wearer
     * is active today, has no install date yet, and the customer's charge settings have the
     * matching no-charge flag set to Y. With checkFirstServiceDate, the wearer's creation date
     * must also be on or before the customer's first service date, an empty one counting as the
     * maximum date.
     */
    public boolean hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(long wearerEmploymentID, boolean prepOrEmblemCharge, boolean checkFirstServiceDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;
        boolean result = false;
        try {
            String sqlWhereClauseFirstServiceDate = "";
            if (checkFirstServiceDate) {
                sqlWhereClauseFirstServiceDate = " and W.CREATIONDATE <= nvl(C.FIRSTSERVICEDATE, ?)";
            }
            // A customer without a charge settings row gets 'N' through nvl, so nothing is
            // discarded for it.
            String sqlStatement =
                    "select nvl(" +
                            (prepOrEmblemCharge ? "CGC.NOEMBLEMCHARGE1STINVOICE" : "CGC.NOPREPCHARGE1STINVOICE") + ", 'N') as NO_CHARGE_ON_1STINVOICE, " +
                            "                  nvl2(W.INSTALLDATE, 'N', 'Y') as NO_WEARER_INSTALLED " +
                            "             from WEAREREMPLOYMENT WE " +
                            "             join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
                            "             join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID " +
                            "        left join CUSTOMERGARMENTCHARGES CGC on CGC.CUSTOMER_ID = C.CUSTOMER_ID " +
                            "            where W.DATEACTIVE <= ? and ? <= W.DATEINACTIVE " +
                            "          " + sqlWhereClauseFirstServiceDate + " " +
                            "              and WE.WEAREREMPLOYMENT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // Today's date is bound for both the active-from and active-until checks.
            java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());

            stmt.setDate(idx++, currentDate);
            stmt.setDate(idx++, currentDate);
            if (checkFirstServiceDate) {
                stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
            }
            stmt.setLong(idx++, wearerEmploymentID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                // The 'Y'/'N' columns are compared as strings; only "Y" counts as true.
                boolean noChargeOn1stInvoice = "Y".equals(rs.getString(idx++));
                boolean notWearerInstalled = "Y".equals(rs.getString(idx++));

                if (noChargeOn1stInvoice && notWearerInstalled) {
                    result = true;
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public void updateWearerInstallDate(InvoiceHeader invoice) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // Sets the invoice date as install date on wearers that have none yet and that have,
            // on this invoice, an extended line of type 1 or 2 with a positive amount; the
            // adjusted amount is used when the line has an adjustment reason. Wearers that already
            // have an install date keep it, so the first qualifying invoice wins.
            sqlStatement = "update WEARER W_INSTALLDATE " +
                    "             set INSTALLDATE = ?, " +
                    "                 SYSTEMUSER_ID = ?, " +
                    "                 TIMESTAMP = ? " +
                    "           where INSTALLDATE is null " +
                    "             and exists (select 1 " +
                    "                           from INVOICELINE IL " +
                    "                           join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID " +
                    "                           join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
                    "                           join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID " +
                    "                            and WE.WEARER_ID = W_INSTALLDATE.WEARER_ID " +
                    "                          where IL.INVOICEHEADER_ID = ? " +
                    "                            and ILT.TYPE in (?,?) " +
                    "                            and IL.EXTEND = 'Y' " +
                    "                            and (case when IL.ADJUSTMENTREASON_ID is not null " +
                    "                                      then IL.ADJUSTEDAMOUNT " +
                    "                                      else IL.AMOUNT " +
                    "                                  end) > 0)";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, invoice.getInvoiceDate());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, invoice.getID());
            // invoice line types taken into account
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	// Wearers whose install date equals the original invoice date get the date of their
	// first later settled invoice with a positive extended line as new install date.
	public void updateWearerInstallDateForCreditedWearerEmployments(InvoiceHeader originalInvoiceHeader, List<Long> wearerEmploymentIDs) throws ServerArchipelException {
		// An empty list changes nothing and skips the query.
		if (ABSCollectionsUtils.isEmpty(wearerEmploymentIDs)) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// The status ID for code "2" of type "IN" restricts the search for a new install date
			// to invoices in that status.
			long settledStatusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
			// When no later invoice qualifies, the subquery yields NULL and INSTALLDATE is
			// cleared, which lets updateWearerInstallDate set it again from a future invoice. Only
			// wearers whose install date equals the original invoice date are touched, so other
			// install dates stay.
			sqlStatement = "update WEARER W " +
            "             set INSTALLDATE = (" +
            "                     select min(IH.INVOICEDATE) " +
            "                       from INVOICELINE IL " +
            "                       join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID " +
            "                       join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
            "                       join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID " +
            "                       join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
            "                      where ILT.TYPE in (1,2) " +
            "                       and IL.EXTEND = 'Y' " +
            "                       and (case when IL.ADJUSTMENTREASON_ID is not null " +
            "                                 then IL.ADJUSTEDAMOUNT " +
            "                                 else IL.AMOUNT" +
            "                             end) > 0  " +
            "                       and WE.WEARER_ID = W.WEARER_ID " +
            "                       and IH.STATUS_ID = ? " +
            "                       and IH.INVOICEDATE > ?), " +
            "                 SYSTEMUSER_ID = ?, " + 
            "                 TIMESTAMP = ? " +
            "           where W.WEARER_ID in  " +
            "                  (select WE.WEARER_ID " +
            "                     from WEAREREMPLOYMENT WE " + 
            "                    where " + prepareConditionsForSqlInSplitted("WE.WEAREREMPLOYMENT_ID", wearerEmploymentIDs, wearerEmploymentIDs.size()) + " " +
            "                 ) " +
            "             and W.INSTALLDATE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The original invoice date is bound twice: as the lower limit for later invoices and
			// as the install date to match.
			stmt.setLong(idx++, settledStatusID);
			stmt.setDate(idx++, originalInvoiceHeader.getInvoiceDate());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(idx++, originalInvoiceHeader.getInvoiceDate());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsWearerForCustomer(long customerID, long wearerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// Only whether a row exists matters, so the result is rs.next() itself; the catch
			// returns false.
			sqlStatement = "select 1" +
			"\r\n  from WEARER W" +
			"\r\n where W.CUSTOMER_ID = ?" +
			"\r\n   and W.WEARERNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, wearerNumber);
			rs = stmt.executeQuery();

			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmailAddress) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		// Always returns a DTO, whose fields stay unset when no wearer has the address. With
		// several wearers on the same address, the first row returned is used. The stored password
		// is decrypted.
		WearerCredentialsDTO wearerCredentials = new WearerCredentialsDTO();
		try {
			sqlStatement = "select W.WEARER_ID, W.EMAILADDRESS, W.PASSWORD \n " + 
			" from WEARER W \n where W.EMAILADDRESS = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, wearerEmailAddress);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				wearerCredentials.setId(rs.getLong(idx++));
				wearerCredentials.setUsername(rs.getString(idx++));
				wearerCredentials.setPassword(ABSCripto.decryptPassword(rs.getString(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wearerCredentials;
	}

	public boolean allWearersInactivated(long customerID ) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
        boolean result = false;
	    
	    try {
	        // True when no wearer of the customer has an inactive date after today, which includes
	        // a customer with no wearers. Returns false if the query fails.
	        String sqlStatement =   "select count(1) " +  
	                                " from WEARER " +  
	                                " where WEARER.CUSTOMER_ID = ? and WEARER.DATEINACTIVE > ?";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, customerID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));
	        rs = stmt.executeQuery();
	        rs.next();
	        int nbActiveWearers = rs.getInt(1);
	        result = (nbActiveWearers == 0);
	    } 
	    catch (Exception e) {
            ExceptionHandlerServer.handle(e);	        
	    } 
	    finally {
	        DbUtils.close(rs, stmt);
	    }
	    
	    return result;
	}
}
