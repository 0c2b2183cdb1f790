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

@Repository
public class PDWearer extends PersistenceDelegate<Wearer>
{
  private PDCustomer pdCustomer;
  private PDWearerEmployment pdWearerEmployment;
  private PDWearerInvPrice pdWearerInvPrice;
  private PDFlag pdFlag;
  private PDUniqueItemLink pdUniqueItemLink;
  private PDUniqueItemFlag pdUniqueItemFlag;
  private PDWearerInventory pdWearerInventory;
  private PDTaxGroup pdTaxGroup;
  private PDSizeDefinition pdSizeDefinition;
  private PDDialogFlexFieldHelper<Wearer> dialogFlexFieldPDHelper;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  public PDWearer()
  {
    // The column list and getParams(29) must stay the same length, 29 here; adding a column means
    // raising the count too.
    CREATE = "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, EMBLEMNAME, " +
            "CUSTOMEREMPLOYEENUMBER, SEX, DUMMYFORPOOL, DATEACTIVE, DATEINACTIVE, REMARK, FLAG_ID, FLAGSTARTDATE, " +
            "SYSTEMUSER_ID, TIMESTAMP, FIRSTNAME, GARMENTSBUDGETCHANGEDATE, WEBWEARER, EMAILADDRESS, PASSWORD, " +
            "CONVERTEDPASSWORD, LANGUAGE_ID, EMAILSTATUS, EMBLEMNAMEOPTION, EMBLEMNAMELINE2, MYGENDER, INSTALLDATE, " +
            "CREATIONDATE) values (" + getParams(29) + ")";
    STORE = "update WEARER set CUSTOMER_ID = ?, WEARERNUMBER = ?, FULLNAME = ?, SEARCHNAME = ?, EMBLEMNAME = ?, " +
            "CUSTOMEREMPLOYEENUMBER = ?, SEX = ?, DUMMYFORPOOL = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, " +
            "FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FIRSTNAME = ?, " +
            "GARMENTSBUDGETCHANGEDATE = ?, WEBWEARER = ?, EMAILADDRESS = ?, PASSWORD = ?, CONVERTEDPASSWORD = ?, " +
            "LANGUAGE_ID = ?, EMAILSTATUS = ?, EMBLEMNAMEOPTION = ?, EMBLEMNAMELINE2 = ?, MYGENDER = ?, " +
            "INSTALLDATE = ? , CREATIONDATE = ? where WEARER_ID = ?";
    // LOAD leaves out GARMENTSBUDGETCHANGEDATE although CREATE and STORE write it.
    LOAD =
            "select WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, EMBLEMNAME, CUSTOMEREMPLOYEENUMBER, SEX, " +
                    "DUMMYFORPOOL, DATEACTIVE, DATEINACTIVE, REMARK, FLAG_ID, FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP, FIRSTNAME, " +
                    "WEBWEARER, EMAILADDRESS, PASSWORD, CONVERTEDPASSWORD, LANGUAGE_ID, EMAILSTATUS, EMBLEMNAMEOPTION, " +
                    "EMBLEMNAMELINE2, MYGENDER, INSTALLDATE, CREATIONDATE from WEARER where WEARER_ID = ? ";
    REMOVE = "delete from WEARER where WEARER_ID = ?";
  }

  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    // The no-argument-flag form always loads the customer and employments for each wearer.
    return getCollection(sc, true);
  }

  public ArrayList getCollection(SelectionCriteria sc, boolean bGetAdditionalInfo) throws ServerArchipelException
  {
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
      if (sc != null && sc.getConditionForField("hasGarmentDispencer") != null)
      {
        sqlwhereAdditional = "exists (select * from  weareremployment we where we.wearer_id = w.wearer_id and " +
                "we.garmentdispenser_id is not null) ";
        // The condition is removed from sc so getSQLWhere and doBindVariables do not treat it as a
        // column; this changes the caller's criteria object, so reusing sc afterwards no longer
        // filters on dispensers.
        sc.removeCondition(sc.getConditionForField("hasGarmentDispencer"));
      }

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

      // Bind only when getSQLWhere produced a clause: the exists subquery carries no placeholders,
      // so a criteria set holding only hasGarmentDispencer leaves nothing to bind.
      if (sqlWhere != null)
      {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();

      // The fetch size is a driver hint and may be 0; it only sizes the list initially and does
      // not limit the rows read.
      al = new ArrayList(rs.getFetchSize());

      Date date = null;
      while (rs.next())
      {
        // Column order must match the select list above exactly; adding or moving a column in the
        // query means shifting every read below it.
        int index = 1;
        long id = rs.getLong(index++);
        Wearer wearer = new Wearer(id);
        wearer.setCustomer(new Customer(rs.getLong(index++)));
        wearer.setWearerNumber(rs.getLong(index++));
        wearer.setFullName(rs.getString(index++));
        wearer.setSearchName(rs.getString(index++));
        wearer.setEmblemName(rs.getString(index++));
        wearer.setCustomerEmployeeNumber(rs.getString(index++));
        // SEX is read as its first character, so a null or empty value throws here and the
        // exception goes to the catch block.
        wearer.setSex(rs.getString(index++).charAt(0));
        wearer.setDummyForPool("Y".equals(rs.getString(index++)));
        wearer.setDateActive(rs.getDate(index++));
        wearer.setDateInactive(rs.getDate(index++));
        wearer.setRemark(rs.getString(index++));
        long flagID = rs.getLong(index++);
        // getLong returns 0 for SQL null, so wasNull is the only way to tell a missing flag from
        // flag id 0.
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

        // Additional info runs one customer load and one employment load per row, so a result of n
        // wearers costs 2n extra lookups.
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
      // Exceptions are passed to the handler instead of being rethrown here; if it returns, al may
      // be null or hold only the rows read before the failure.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      // Result set and statement are closed here; the connection belongs to the Transaction and
      // stays open.
      DbUtils.close(rs, stmt);
    }
    return al;
  }
}
