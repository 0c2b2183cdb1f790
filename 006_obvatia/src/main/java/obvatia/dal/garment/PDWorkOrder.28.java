package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder>
{
  @Override
  public String getDBColumnNameByIndex(int i)
  {
    String sReturn = "";
    String sPickListNumber = " ( select " +
      (isOracle112Compatible() ? "listagg(X.PICKLISTNUMBER, ', ') within group (order by PICKLISTNUMBER desc)" : "stragg(X.PICKLISTNUMBER") +
      " PICKLISTNUMBER " +
      "  from " +
      "  (select distinct PL.PICKLISTNUMBER, B.ORIGIN, B.WORKORDER_ID " +
      " from PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
      " where PL.PICKLIST_ID=PLL.PICKLIST_ID and PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID " +
      "and upper(PLO.BASELINETABLE)='WORKORDERLINE' and PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = 'PL' " +
      "and S.CODE <> '40' and S.CODE <> '60' and PLO.BASELINETYPE=B.ORIGIN and PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID=B.WORKORDER_ID " +
      (isOracle112Compatible() ? "" : "order by PICKLISTNUMBER desc") +
      ") x " +
      "  where X.ORIGIN = A.ORIGIN and X.WORKORDER_ID = A.WORKORDER_ID " +
      "group by A.WORKORDER_ID) ";

    String sHistPickListNumber = " ( select " +
      (isOracle112Compatible() ? "listagg(X.PICKLISTNUMBER, ', ') within group (order by PICKLISTNUMBER desc)" : "stragg(X.PICKLISTNUMBER") +
      " PICKLISTNUMBER " +
      "  from " +
      "  (select distinct PL.PICKLISTNUMBER, B.ORIGIN, B.WORKORDER_ID " +
      " from PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
      " where PL.PICKLIST_ID = PLL.PICKLIST_ID and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
      "and upper(PLO.BASELINETABLE) ='WORKORDERLINE' and PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' " +
      "and S.CODE = '60' and PLO.BASELINETYPE = B.ORIGIN and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = B.WORKORDER_ID " +
      (isOracle112Compatible() ? "" : "order by PICKLISTNUMBER desc") +
      ") X " +
      "  where X.ORIGIN = A.ORIGIN and X.WORKORDER_ID = A.WORKORDER_ID" +
      " group by A.WORKORDER_ID) ";

    String sCustomerRanking = "(select CR.RANKING\n" +
      "          from CUSTOMERRANKING CR\n" +
      "         where CR.CUSTOMERRANKING_ID = CUSTOMER.CUSTOMERRANKING_ID)";

    String sLineNumber = "case\n" +
      "         when A.WEAREREMPLOYMENT_LINK_ID is not null then\n" +
      "          coalesce((select PD.CODE\n" +
      "                     from WEAREREMPLOYMENT  WE,\n" +
      "                          DISTRIBUTIONPOINT DIP,\n" +
      "                          DEPARTMENT        D\n" +
      "                     left outer join PLANTDEPARTMENT PD\n" +
      "                       on D.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                    where A.WEAREREMPLOYMENT_LINK_ID =\n" +
      "                          WE.WEAREREMPLOYMENT_ID\n" +
      "                      and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
      "                      and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID),\n" +
      "                   (select PD.CODE\n" +
      "                      from WEAREREMPLOYMENT  WE,\n" +
      "                           DISTRIBUTIONPOINT DIP,\n" +
      "                           DEPARTMENT        D,\n" +
      "                           CUSTOMER          C\n" +
      "                      left outer join PLANTDEPARTMENT PD\n" +
      "                        on C.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                     where A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
      "                       and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
      "                       and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
      "                       and D.CUSTOMER_ID = C.CUSTOMER_ID))\n" +
      "         when A.DISTRIBUTIONPOINT_LINK_ID is not null then\n" +
      "          coalesce((select PD.CODE\n" +
      "                     from DISTRIBUTIONPOINT DIP, DEPARTMENT D\n" +
      "                     left outer join PLANTDEPARTMENT PD\n" +
      "                       on D.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                    where A.DISTRIBUTIONPOINT_LINK_ID =\n" +
      "                          DIP.DISTRIBUTIONPOINT_ID\n" +
      "                      and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID),\n" +
      "                   (select PD.CODE\n" +
      "                      from DISTRIBUTIONPOINT DIP, DEPARTMENT D, CUSTOMER C\n" +
      "                      left outer join PLANTDEPARTMENT PD\n" +
      "                        on C.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                     where A.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
      "                       and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
      "                       and D.CUSTOMER_ID = C.CUSTOMER_ID))\n" +
      "         when A.CUSTOMER_LINK_ID is not null then\n" +
      "          (select PD.CODE\n" +
      "             from CUSTOMER C\n" +
      "             left outer join PLANTDEPARTMENT PD\n" +
      "               on C.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "            where A.CUSTOMER_LINK_ID = C.CUSTOMER_ID)\n" +
      "         else\n" +
      "          ''\n" +
      "       end";

    String sDepartmentNumber = "coalesce(DEPT2.DEPARTMENTNUMBER, DEPT1.DEPARTMENTNUMBER, null)";
    String sDepartmentName = "coalesce(DEPT2.DESCRIPTION, DEPT1.DESCRIPTION, null)";

    String sSubstitutes =
      "(select sum(WOL.QUANTITYSUBSTITUTE)\n" +
      "          from WORKORDERLINE WOL\n" +
      "         where WOL.WORKORDER_ID = A.WORKORDER_ID)";

    switch (i)
    {
      case 0: { break; }
      case 1: { sReturn = "S.CODE"; break; }
      case 2: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.NEEDEDDATE"); break; }
      case 3: { sReturn = "A.EXPECTEDCOMPLETEDATE"; break; }
      case 4: { sReturn = "R.ROUTENUMBER"; break; }
      case 5: { sReturn = "R.DESCRIPTION"; break; }
      case 6: { sReturn = getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", "" + getSession().getCurrentLanguage().getID()); break; }
      case 7: { sReturn = "(select C.CUSTOMERNUMBER\n" +
          "                          from CUSTOMER C\n" +
          "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)"; break; }
      case 8: { sReturn = "(select C.NAME\n" +
          "                          from CUSTOMER C\n" +
          "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)"; break; }
      case 9: { sReturn = sDepartmentNumber; break; }
      case 10: { sReturn = sDepartmentName; break; }
      case 11: { sReturn = "A.SYSTEMUSER_ID"; break; }
      case 12: { sReturn = "A.TIMESTAMP"; break; }
      case 13: {
          sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? "A.DELIVERFROM" : null);
           break;
        }
      case 14: { sReturn = "A.ORDERED"; break; }
      case 15: { sReturn = "A.REFERENCENUMBER"; break; }
      case 17: { sReturn = "A.ENTRYDATE"; break; }
      case 18: { sReturn = "A.REQUESTDATE"; break; }
      case 19: { sReturn = "A.COMPLETIONDATE"; break; }
      case 20: { sReturn = "A.CUSTOMEROWNED"; break; }
      case 21: { sReturn = "A.BILLTOCUSTOMERRELATED"; break; }
      case 22: { sReturn = "A.ALLOWPHASEDELIVERY"; break; }
      case 23: { sReturn = "A.LABELSPRINTED"; break; }
      case 24: { sReturn = "A.EMBLEMPICKLISTPRINTED"; break; }
      case 26: { sReturn = "(select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID)"; break; }
      case 27: { sReturn = "A.REMARK"; break; }
      case 28: { sReturn = "A.AVAILABILITY"; break; }
      case 29: { sReturn = sSubstitutes; break; }
      case 30: { sReturn = "A.DIRECTINVOICE"; break; }
      case 31: { sReturn = "(select BU2.CODE from BUSINESSUNIT BU2 where BU2.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID)"; break; }
      case 32: { sReturn = "DPOINT.DESCRIPTION"; break; }
      case 33: { sReturn = "STM.CODE"; break; }
      case 34: { sReturn = "STM.DESCRIPTION"; break; }
      case 35: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : "(select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID)"); break; }
      case 36: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID() + "")); break; }
      case 37: { sReturn = "A.STARTRENTFROM"; break; }
      case 38: { sReturn = "A.STARTRENTDATE"; break; }
      case 39: { sReturn = " (select PLD.CODE from PLANTDEPARTMENT PLD where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) "; break; }
      case 40: { sReturn = " (select PLD.DESCRIPTION from PLANTDEPARTMENT PLD where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) "; break; }
      case 41: { sReturn = "A.CREATIONUSER_ID"; break; }
      case 42: { sReturn = "A.WEBUSER"; break; }
      case 43: { sReturn = "A.REPLACEMENT"; break; }
      case 44: { sReturn = "A.WORKORDERPRINTED"; break; }
      case 45: { sReturn = sPickListNumber; break; }
      case 46: { sReturn = "A.LASTPRINTED_DATE"; break; }
      case 47: { sReturn = "A.LASTPRINTEDSYSTEMUSER_ID"; break; }
      case 48: { sReturn = "SR.CODE"; break; }
      case 49: { sReturn = "SR.NAME"; break; }
      case 50: { sReturn = "BU3.CODE"; break; }
      case 51: { sReturn = "PL.CODE"; break; }
      case 52: { sReturn = "A.FIXEDSTOCKROOM"; break; }
      case 53: { sReturn = "A.EXPRESSORDER"; break; }
      case 54: { sReturn = "A.AVAILABILITYTIMESTAMP"; break; }
      case 55: { sReturn = "MOVEDWE.WEARERNUMBER"; break; }
      case 56: { sReturn = "MOVEDWE.WEARERNAME"; break; }
      case 57: { sReturn = "MOVEDCUST.CUSTOMERNUMBER"; break; }
      case 58: { sReturn = "OPR.SEQUENCENUMBER"; break; }
      case 59: { sReturn = "OPR.PRIORITYCODE"; break; }
      case 60: { sReturn = getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID","ORDERPRIORITY",getSession().getCurrentLanguage().getID() +""); break; }
      case 61: { sReturn = "OPR.ACTIVE"; break; }
      case 62: { sReturn = "OPR.PRIORITYCOLOR"; break; }
      case 63: { sReturn = sCustomerRanking; break; }
      case 64: { sReturn = "WEL.WEARERNUMBER"; break; }
      case 65: { sReturn = "WEL.WEARERNAME"; break; }
      case 66: { sReturn = "C.REMARK"; break; }
      case 67: { sReturn = "A.AXAPTAVKONR"; break; }
      case 68: { sReturn = "A.EXPORTED"; break; }
      case 69: { sReturn = "A.EXPORTDATE"; break; }
      case 70: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.DRIVERSALES"); break; }
      case 71: { sReturn = "E.EMPLOYEENUMBER"; break; }
      case 72: { sReturn = "E.NAME"; break; }
      case 73: { sReturn = "(select T.CODE from TRUCK T where T.TRUCK_ID = A.TRUCK_ID )"; break; }
      case 74: { sReturn = "(select T.DESCRIPTION from TRUCK T where T.TRUCK_ID = A.TRUCK_ID )"; break; }
      case 75: { sReturn = "A.SLADELIVERYDATE"; break; }
      case 76: { sReturn = sLineNumber; break; }
      case 77: { sReturn = "A.RESERVATIONTIMESTAMP"; break; }
      case 78: { sReturn = "(select WORN.REFERENCENUMBER from WOREFERENCENUMBER WORN where WORN.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID)"; break; }
      case 79: { sReturn = "(select WORN.DESCRIPTION from WOREFERENCENUMBER WORN where WORN.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID)"; break; }
      case 80: { sReturn = "(select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID)"; break; }
      case 82: { sReturn = "(select DEBTOR.NAME from CUSTOMER DEBTOR where DEBTOR.CUSTOMER_ID = A.DEBTOR_ID)"; break; }
      case 83: { sReturn = "(select DEBTOR.CUSTOMERNUMBER from CUSTOMER DEBTOR where DEBTOR.CUSTOMER_ID = A.DEBTOR_ID)"; break; }
      case 84: { sReturn = "(select DT.CODE from DELIVERYTERM DT where DT.DELIVERYTERM_ID = A.DELIVERYTERM_ID)"; break; }
      case 85: { sReturn = this.getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", getSession().getCurrentLanguage().getID() +""); break; }
      case 86: { sReturn = "(select ST.CODE from SHIPMENTTYPE ST where ST.SHIPMENTTYPE_ID = A.SHIPMENTTYPE_ID)"; break; }
      case 87: { sReturn = this.getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", getSession().getCurrentLanguage().getID() +""); break; }
      case 88: { sReturn = "(select CP.NAME from CONTACTPERSON CP where A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)"; break;}
      case 89: { sReturn = "(select CP.CONTACTPERSONNUMBER from CONTACTPERSON CP where A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)"; break;}
      case 92: { sReturn = "(select CM.CODE from COMMUNICATIONMETHOD CM where CM.COMMUNICATIONMETHOD_ID = A.COMMUNICATIONMETHOD_ID)"; break;}
      case 93: { sReturn = this.getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", getSession().getCurrentLanguage().getID() +"");  break;}
      case 94: { sReturn = "A.OPPORTUNITY"; break; }
      case 95: { sReturn = "A.ADDEDTOITEMPICKINGPOOL"; break; }
      case 106: { sReturn = sHistPickListNumber; break; }
      case 107: { sReturn = "A.APPROVEDBYCUSTOMER"; break; }
      case 109: { sReturn = "POHOP.SEQUENCENUMBER"; break; }
      case 110: { sReturn = "POHOP.PRIORITYCODE"; break; }
      case 111: { sReturn = getCFsDescriptionSubSelect("POH.ORDERPRIORITY_ID","ORDERPRIORITY",getSession().getCurrentLanguage().getID() +""); break; }
      case 112: { sReturn = "POHOP.PRIORITYCOLOR"; break; }
      case 113: { sReturn = "POHOP.PURCHASECATEGORY"; break; }
      case 114: { sReturn = "A.INTERNALSHIPPINGDATE"; break; }
      case 115: { sReturn = "(select distinct 1\n" +
          "  from WORKORDERLINE WOL, WORKORDERLINEMODIFICATION WOLM\n" +
          " where WOL.WORKORDERLINE_ID = WOLM.WORKORDERLINE_ID\n" +
          "   and WOL.WORKORDER_ID = A.WORKORDER_ID)"; break; }
      case 120: { sReturn = "C.FIRSTNAME"; break; }
      case 123: { sReturn = "A.DELIVERFROM"; break; }
      case 124: { sReturn = getSqlForCreatedBy(); break; }
      case 126: { sReturn = "CH.CODE"; break; }
      case 127: { sReturn = "CH.NAME"; break; }
      default:
      {
        sReturn = "";
        break;
      }
    }
    return sReturn;
  }


  public ArrayList getWorkOrdersForSRG(long stokReservationPerGradeID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try
    {
      String sqlString =
        " select distinct wol.workorder_id from stockreservationpergrade srg, workorderlinereservation wolr, workorderline wol, workorder wo, status s " +
          " where   srg.stockreservationpergrade_id=wolr.stockreservationpergrade_id " +
          " and wolr.workorderline_id=wol.workorderline_id " +
          " and wol.workorder_id=wo.workorder_id " +
          " and wo.status_id=s.status_id " +
          " and srg.stockreservationpergrade_id = ? " +
          " and wo.deliverfrom= 2 and s.statustype='WO' " +
          " and s.code in ('10', '20', '25' ) " +
          " order by wol.workorder_id desc";

      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, stokReservationPerGradeID);

      rs = stmt.executeQuery();

      al = new ArrayList();
      while (rs.next())
      {
        WorkOrder wo = new WorkOrder();
        wo.setID(rs.getLong(1));
        al.add(wo);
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

}
