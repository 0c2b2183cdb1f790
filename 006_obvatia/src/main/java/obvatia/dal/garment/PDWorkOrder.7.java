package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  private ArrayList addValueToArray(ArrayList dest, Object value, ArrayList notIn) {
      if (dest != null) {
        if (dest.contains(value))
          return dest;
        if (notIn != null && ! notIn.isEmpty() && notIn.contains(value))
            return dest;
        dest.add(value);
      }
      return dest;
  }
 
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
      return getCollection(sc, getSession().getCurrentLanguage());
  }
  
  public ArrayList getCollection(SelectionCriteria sc, Language language) throws ServerArchipelException {
	  return getCollection(sc, language, false);
  }

  public ArrayList getCollection(SelectionCriteria sc, Language language,boolean countOnly) throws ServerArchipelException {
	  Connection con = Transaction.getConnection();

	  if (language == null)
		  language = getSession().getCurrentLanguage();

	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList al = null;
	  PreparedStatement stmtCentral = null;
	  ResultSet rsCentral = null;
	  ArrayList alCentral = null;
	  boolean fromsalesnote = false;
	  boolean justSalesOrCreditNotes = false;
	  boolean BUOrInvoiceBU = false;
	  int settingEmblemsOnSalesNote = 0;
	  boolean hasSalesForce = false;
	  boolean forPickListNumber = false;
	  
	  String cols = "";
	  
	  try {
	    settingEmblemsOnSalesNote = systemSettingsAndModulesMgr.getIntSettingValue("EMBLEMSONSALESNOTE");
	  } catch (Exception e) {
	    ExceptionHandlerServer.handleWithLogOnly(e, "");
	  }
	  hasSalesForce = systemSettingsAndModulesMgr.hasModule(ABSModules.SALESFORCE);
	  if (sc != null) {
	    if (sc.getConditionForField("justSalesOrCreditNotes") != null) {
	      justSalesOrCreditNotes = true;
	      sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
	    }
	  }
	  if (sc != null) {
	    if (sc.getConditionForField("pl.picklistnumber") != null) {
	      forPickListNumber = true;
	    }
	  }
    long wearerID = -1;
    if (sc != null) {
      if (sc.getConditionForField("wearer") != null) {
        wearerID = ((Long)sc.getConditionForField("wearer").getValue()).longValue();
      }
    }
    boolean filterOnPriorityCode = (sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null);
    
    fromsalesnote = (sc != null && sc.getConditionForField("fromsalesnote") != null);  
      
	  try {
	    String sqlStatement = "";

      if (countOnly)
        sqlStatement = "SELECT COUNT(1) ";
      else {
        sqlStatement = "SELECT A.WORKORDER_ID," +
                            "A.WORKORDERNUMBER," +

                            "A.WEAREREMPLOYMENT_LINK_ID," +
                            "A.STATUS_ID," +
                            "A.BUSINESSUNIT_ID," +
                            "A.ROUTE_ID," +
                            "A.REQUESTDATE," +
                            "A.ENTRYDATE," +
                            "A.NEEDEDDATE," +

                            "A.EXPECTEDCOMPLETEDATE," +
                            "A.COMPLETIONDATE," +
                            "A.REFERENCENUMBER," +
                            "A.REMARK," +
                            "A.CUSTOMEROWNED," +

                            "A.BILLTOCUSTOMERRELATED," +
                            "A.DELIVERFROM," +
                            "A.ALLOWPHASEDELIVERY," +
                            "A.LABELSPRINTED," +
                            "A.EMBLEMPICKLISTPRINTED," +
                            
                            "A.PICKLISTPRINTED," +
                            
                            "A.CUSTOMER_LINK_ID," +
                            "A.SYSTEMUSER_ID," +
                            "A.TIMESTAMP, " + 
                            
                            "S.CODE," +
                            PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS STATUSDESC , " +
                            (!fromsalesnote ? "B.SEQUENCENUMBER, " : "0, ") +
                            "R.ROUTENUMBER,R.DESCRIPTION, A.ORDERED, A.ORIGIN, A.PICKDATE, A.PICKUSER_ID, ";
        
        cols = "C.WEARER_ID, C.WEARERNUMBER, "
                            + "C.FULLNAME, ";
		    if (fromsalesnote)
		      cols = " null, null, null, ";
		    
		    sqlStatement += cols;
	      sqlStatement += " R.drivingday_id, "
	                            + PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") + ", customer.name," +
	                            "A.INVOICEHEADER_ID ,invoiceheader.invoicenumber, A.distributionpoint_link_id, " +
	                            "dpoint.description, dpoint.distributionpointnumber, " + 
	                              "p.department_id, dept.departmentnumber, dept.description, " +                                
	                            " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, " 
	                            + (justSalesOrCreditNotes ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, " : "0 as creditnn, ")
	                            + " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, " +
	                            " A.REASONCODE_ID, RC.CODE, " + 
	                            getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", "" + language.getID()) + ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, " +
	                            " A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , (SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID), " +
	                            " A.STOPNUMBER , A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 , " +
	                            " A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 , A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID , " +
	                            " A.AVAILABILITY, A.DRIVERSALES ";
        cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
        if (fromsalesnote)
          cols = ", null, null ";
        sqlStatement += cols;

	      sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER , S.STATUSTYPE, S.FACTORYDESCRIPTION , A.AVAILABILITYTIMESTAMP, " +
	                      "RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID, " +
	                      " (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE "
	                      + " || ';' || P.CODE\n" +
	                      "         FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n" +
	                      "        WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n" +
	                      "          AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) , " +
	                      "A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION ";

        if (sc != null) {
          if (sc.getConditionForField("fromsalesnote") != null) {
            sqlStatement += ", (SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) " +
                            " * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)) " +
                         "   FROM WORKORDERLINE WOL" +
                         "  WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ";

            if (settingEmblemsOnSalesNote == 1) {
              sqlStatement += ", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n" +
                "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
                "          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n" +
                "          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n" +
                "          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n" +
                "          AND WOLE.PRODUCT_ID IS NOT NULL\n" +
                "          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ";
            }
            sqlStatement += ", CR.CODE, CR.DECIMALS ," +
                            " opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , " +
                            getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + language.getID()) + " " ;
            if (hasSalesForce) {
              sqlStatement += ", A.OPPORTUNITY ";
            }
            fromsalesnote = true;
            sc.removeCondition(sc.getConditionForField("fromsalesnote"));
          }
        }
      }
        sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID "
                        + (hasTrade() ? ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor where debtor.customer_id=a.debtor_id),\n" +
                          "   A.CONTACTPERSON_ID,\n" +
                          "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id),A.COMMUNICATIONMETHOD_ID, " +
                          "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), "
                        + getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", "" + language.getID())
                        + " ,A.SHIPMENTTYPE_ID, "
                        + "(SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), "
                        + getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", "" + language.getID())
                        + " , A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), "
                        + getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", "" + language.getID()) + " , A.THEORETICALWEIGHT, A.TRANSPORTCOSTS" : ""
                        ) + ", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID , "
                            + getSqlForCreatedBy();

        if (hasTrade()) {
          if (fromsalesnote) {
            sqlStatement += ", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL "
                       + "WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), "
                       + "(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL "
                       + "WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ";
          }
        }
        
        if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(58)) {
          sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                      + "  FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                      + "  FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO, "
                      + "       WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S "
                      + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
                      + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                      + "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'"
                      + "  AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE <> '40' AND S.CODE <> '60' "
                      + "  AND PLO.BASELINETYPE = B.ORIGIN "
                      + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                      + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
                      + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
                      + ") x "
                      + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
        } else {
          sqlStatement += " ,null ";
        }
        
        if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(61)) {
          sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                      + "  FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                      + "  FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO, "
                      + "       WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S "
                      + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
                      + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                      + "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'"
                      + "  AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE = '60' "
                      + "  AND PLO.BASELINETYPE = B.ORIGIN "
                      + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                      + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
                      + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
                      + ") x "
                      + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
        } else {
          sqlStatement += " ,null ";
        }    
        
        sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";
        
	      sqlStatement += " FROM WORKORDER A " +
	                        "     left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";

	      sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";

	      
	      if (fromsalesnote) {
	        sqlStatement += "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )on A.customer_link_id = customer.customer_id ";
	      } else {
	        sqlStatement += "    left outer join customer on A.customer_link_id = customer.customer_id ";
	      }

        if (fromsalesnote || filterOnPriorityCode) {
          sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
        }

	      sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id ";

	      if (! fromsalesnote) {
	        sqlStatement += "    left outer join weareremployment_link B "
	                        + "on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID " +
	                        "    left outer join " +
	                        "           ( weareremployment BB left outer join wearer C " +
	                        "                            on BB.wearer_id = C.wearer_id " +
	                        "          ) " +
	                        "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ";
	      }

	      sqlStatement += "    left outer join (  " +
	                                            "distributionpoint_link dpoint left outer join " +
	                                            "              ( distributionpoint p left outer join department dept " +
	                                            "                    on dept.department_id = p.department_id " +
	                                            "              )" +
	                                            "                  on dpoint.distributionpoint_id = p.distributionpoint_id " +
	                                            ")" +
	                                            "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ";
  
	      if (forPickListNumber) {
	        sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";	        
	      }
	      
	      sqlStatement += ", STATUS S, REASONCODE RC WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";
	      
	      if (sc != null) {
	        if (sc.getConditionForField("BUOrInvoiceBU") != null) {
	          BUOrInvoiceBU = true;
	          sqlStatement += " and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
	          sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));
	        }
	      }
        if (sc != null) {
          if (sc.getConditionForField("all_notes") != null) {
            sqlStatement += " and (A.ORIGIN = 6 OR A.ORIGIN = 7 ) ";
            sc.removeCondition(sc.getConditionForField("all_notes"));
          }
        }      
	      Date tmpDate = null;
	      StringBuilder conditionSQL = new StringBuilder();
	      tmpDate = buildConditionsForStatusCode(sc, conditionSQL);
	      if (conditionSQL.length() > 0) {
          sqlStatement += " and (  " + conditionSQL.toString() + "  ) ";
	      }

        SelectionCriteria.ConditionObject co = null;
        if (sc != null) {
          if (sc.getConditionForField("salEmp1.number") != null) {
           co = sc.getConditionForField("salEmp1.number");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.getRelOperator(), "'" + co.getValue().toString().replace("'", "''") + "'") + " ) ";
            sc.removeCondition(sc.getConditionForField("salEmp1.number"));
           }
          }
        }
        if (sc != null) {
         if (sc.getConditionForField("salEmp1.name") != null) {
           co = sc.getConditionForField("salEmp1.name");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
            sc.removeCondition(sc.getConditionForField("salEmp1.name"));
           }
         }
        }
        
        if (sc != null) {
          if (sc.getConditionForField("salEmp2.number") != null) {
           co = sc.getConditionForField("salEmp2.number");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.getRelOperator(), "'" + co.getValue().toString().replace("'", "''") + "'") + " ) ";
            sc.removeCondition(sc.getConditionForField("salEmp2.number"));
           }
          }
        }
        if (sc != null) {
         if (sc.getConditionForField("salEmp2.name") != null) {
           co = sc.getConditionForField("salEmp2.name");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE  E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
            sc.removeCondition(sc.getConditionForField("salEmp2.name"));
           }
         }
        }
        Object webSearchProductValue = null;
        if (sc != null) {
          if (sc.getConditionForField("webSearchProduct") != null) {
            co = sc.getConditionForField("webSearchProduct");
            if (co != null) {
              sqlStatement += 
                "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" +
                "          FROM WORKORDERLINE WOL\n" +
                "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" +
                "          AND WOL.PRODUCT_LINK_ID = ?)";
              webSearchProductValue = co.getValue();
              sc.removeCondition(sc.getConditionForField("webSearchProduct"));
            }
          }
        }
        setRetrieveDataOption((byte) 0);
        if (sc != null) {
          co = sc.getConditionForField("retrieveDataOption");
          if (co != null) {
            setRetrieveDataOption(((Byte)co.getValue()).byteValue());
            sc.removeCondition(co);
          }
        }
        boolean skipRetrieveDataOption = false;
        if (sc != null) {
          co = sc.getConditionForField("skipRetrieveDataOption");
          if (co != null) {
            skipRetrieveDataOption = ((Boolean)co.getValue()).booleanValue();
            sc.removeCondition(co);
          }
        }
        if (!skipRetrieveDataOption)
            sqlStatement += ((getRetrieveDataOption() == 0) || (getRetrieveDataOption() == 2) ? " AND A.businessunit_id = ? " : " AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) "
            + " AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)");

	      int notesInvoiceStatus = -1;
        if (sc != null) {
         co = sc.getConditionForField("notesInvoiceStatus");
         if (co != null) {
          notesInvoiceStatus = (Integer) co.getValue();
          sc.removeCondition(co);
         }
        }
	      
        if (forPickListNumber) {
         sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID "
         + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
         + "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
         + "   AND PLO.BASELINETYPE = A.ORIGIN "
         + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
         + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
     }
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere) ;

        stmt = con.prepareStatement(sqlStatement);

        int paramIndex = 1;

        // set the parameters for the 2 subdescriptions
        if (!countOnly) {
          for (int i = 0; i < 2; i++) {
            stmt.setLong(paramIndex++, language.getID());
          }
        }

        if (BUOrInvoiceBU) {
          stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
          stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
        }
        if (tmpDate != null)
          stmt.setDate(paramIndex++, tmpDate);
        if (webSearchProductValue != null)
          stmt.setObject(paramIndex++, webSearchProductValue);
        if (!skipRetrieveDataOption) {
          stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
          if (getRetrieveDataOption() == 1)
            stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
        }
        if (sqlWhere != null) {
          doBindVariables(paramIndex++, stmt, sc);
        }
	    rs = stmt.executeQuery();
	    al = new ArrayList(rs.getFetchSize());
      
	    if (wearerID > 0)
	      if (hasCentralStock()) {
	        String sqlStatementCentral = "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE "
	        + " FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE "
          + " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
	        + " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
	        + " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
	        + " AND P.PLANT_ID = BU.PLANT_ID "
          + " AND WE.WEARER_ID = ?";
	        stmtCentral = con.prepareStatement(sqlStatementCentral);
	        stmtCentral.setLong(1, wearerID);
	        rsCentral = stmtCentral.executeQuery();
	        alCentral = new ArrayList();
	        while (rsCentral.next()) {
	          int colIndex = 1;
            WorkOrder wo = new WorkOrder(rsCentral.getLong(colIndex++));
            wo.setProcessingStockRoom(new StockRoom(rsCentral.getLong(colIndex++))); 
            wo.getProcessingStockRoom().setCode(rsCentral.getString(colIndex++));
            wo.getProcessingStockRoom().setName(rsCentral.getString(colIndex++));
            wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rsCentral.getLong(colIndex++))); 
            wo.getProcessingStockRoom().getManagedByBU().setCode(rsCentral.getString(colIndex++));
            wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rsCentral.getLong(colIndex++))); 
            wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rsCentral.getString(colIndex++));
	          alCentral.add(wo);	          
	        }
	        rsCentral.close();
	        stmtCentral.close();
	      }      

      while (rs.next()) {
      	if (countOnly) {
      	  int cnt = rs.getInt(1);
      	  al.add(cnt);
      	  break;
      	}
          long id = rs.getLong(1);
		  WorkOrder workorder = new WorkOrder(id);
		  workorder.setWorkOrderNumber(rs.getLong(2));
          long employmentId = rs.getLong(3);
          if (rs.wasNull())
              workorder.setWearerEmployment(null);
          else
              workorder.setWearerEmployment(new WearerEmployment(employmentId));
          
          long statusId = rs.getLong(4);
          if (rs.wasNull())
              workorder.setStatus(null);
          else
              workorder.setStatus(new Status(statusId));

          long businessUnitId = rs.getLong(5);
          if (rs.wasNull())
              workorder.setBusinessUnit(null);
          else
              workorder.setBusinessUnit(new BusinessUnit(businessUnitId));

          long routeId = rs.getLong(6);
          if (rs.wasNull())
              workorder.setRoute(null);
          else
              workorder.setRoute(new Route(routeId));
          
		  workorder.setRequestDate(rs.getDate(7));
		  workorder.setEntryDate(rs.getDate(8));
		  workorder.setNeededDate(rs.getDate(9));
		  workorder.setExpectedCompleteDate(rs.getDate(10));
		  workorder.setCompletionDate(rs.getDate(11));          
		  workorder.setReferenceNumber(rs.getString(12));
		  workorder.setRemark(rs.getString(13));
	      workorder.setCustomerOwned("Y".equals(rs.getString(14)));
	      workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
	      workorder.setDeliverFrom(rs.getLong(16));
	      workorder.setAllowPhasedDelivery("Y".equals(rs.getString(17)));
	      workorder.setLabelsPrinted("Y".equals(rs.getString(18)));
	      workorder.setEmblemPickListPrinted("Y".equals(rs.getString(19)));
	      
	      workorder.setPickListPrinted("Y".equals(rs.getString(20)));
	      
          long customerId = rs.getLong(21);
          if (!rs.wasNull()) {
              Customer c = new Customer(customerId);
		      c.setName(rs.getString(38));
		      workorder.setCustomer(c);
          }
		  workorder.setSystemUserID(rs.getLong(22));
          workorder.setTimestamp(rs.getTimestamp(23));

          workorder.getStatus().setCode(rs.getString(24));
          workorder.getStatus().setAllDescriptions(language, rs.getString(25));  
	      if (workorder.getWearerEmployment() != null) {
	        workorder.getWearerEmployment().setSequenceNumber(rs.getShort(26));
	      }
          if (workorder.getRoute() != null) {
              workorder.getRoute().setRouteNumber(rs.getInt(27));
              workorder.getRoute().setDescription(rs.getString(28));
              Day d = new Day(rs.getLong(36));
              d.setAllDescriptions(language, rs.getString(37));
              workorder.getRoute().setDrivingDay(d);
          }
          
  		  workorder.setOrdered("Y".equals(rs.getString(29)));
	      workorder.setOrigin(rs.getInt(30));
	      workorder.setPickDate(rs.getDate(31));
	      workorder.setPickUserID(rs.getLong(32));

          if (workorder.getWearerEmployment() != null) {
            if (!rs.wasNull()) {
              workorder.getWearerEmployment().setWearer(new Wearer(rs.getLong(33)));
              workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(34));              
              workorder.getWearerEmployment().getWearer().setFullName(rs.getString(35));
              workorder.getWearerEmployment().getWearer().setSearchName(rs.getString(70));
              workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(71));
            } else {
              workorder.getWearerEmployment().setWearer(null);
            }
          }
          long ihID = rs.getLong(39);
          if (!rs.wasNull()) {
        	  InvoiceHeader ih = new InvoiceHeader(ihID);
        	  ih.setInvoiceNumber(rs.getLong(40));
        	  workorder.setInvoiceHeader(ih);
          }          
          long distributionPointId = rs.getLong(41);
          if (!rs.wasNull()) {
              workorder.setDistributionPoint(new DistributionPoint(distributionPointId));
              workorder.getDistributionPoint().setDescription(rs.getString(42));
              workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(43));
              long departmentId = rs.getLong(44);
              if (!rs.wasNull()) {
                Department d = new Department(departmentId);
                d.setNumber(rs.getLong(45));
                d.setDescription(rs.getString(46));
                workorder.getDistributionPoint().setDepartment(d);
              }
          } else {
              workorder.setDistributionPoint(null);
          }
          workorder.setDirectInvoice("Y".equals(rs.getString(47)));
          long creditedWOID = rs.getLong(48);
          if (justSalesOrCreditNotes) {
            if (!rs.wasNull()) {
              workorder.setCreditWorkOrder(new WorkOrder(creditedWOID));
              workorder.getCreditWorkOrder().setWorkOrderNumber(rs.getLong(49));
            }
          }
          long invoiceBusinessUnit = rs.getLong(50);
          if (!rs.wasNull())
            workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
          
          if (workorder.getCustomer() != null)
              workorder.getCustomer().setNumber(rs.getLong(51));

          workorder.setReasonCode(new ReasonCode(rs.getLong(52)));
          workorder.getReasonCode().setCode(rs.getString(53));
          workorder.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(54)));
          workorder.setStartRentFrom(rs.getInt(55));
          workorder.setStartRentDate(rs.getDate(56));
          workorder.setWorkOrderPicked("Y".equals(rs.getString(57)));
          
          long mountingOrder = rs.getLong(58);
          if (!rs.wasNull()) {
        	  WorkOrder wo = new WorkOrder(mountingOrder);
        	  wo.setWorkOrderNumber(rs.getLong(60));
              workorder.setMountingOrder(wo);
          }
          
          workorder.setMountingOrderSales("Y".equals(rs.getString(59)));
          
          int stopNr = rs.getInt(61);
          if (!rs.wasNull()) {
            workorder.setStopNumber(stopNr);
          } else {
        	  workorder.setStopNumber(null);
          }
          
          long salEmployee1ID = rs.getLong(62);
          if (!rs.wasNull()) {
        	  // value is "<employee number>*<name>"
        	  String salEmployee = rs.getString(63);
        	  int pos = salEmployee.lastIndexOf("*");
        	  long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
        	  String salName = salEmployee.substring(pos+1);
        	  workorder.setSalesEmployee1(new Employee(salEmployee1ID));
        	  workorder.getSalesEmployee1().setEmployeeNumber(salNumber);
        	  workorder.getSalesEmployee1().setName(salName);
          }
          
          long salEmployee2ID = rs.getLong(64);
          if (!rs.wasNull()) {
        	  String salEmployee = rs.getString(65);
        	  int pos = salEmployee.lastIndexOf("*");
        	  long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
        	  String salName = salEmployee.substring(pos+1);
        	  workorder.setSalesEmployee2(new Employee(salEmployee2ID));
        	  workorder.getSalesEmployee2().setEmployeeNumber(salNumber);
        	  workorder.getSalesEmployee2().setName(salName);
          }
          
          workorder.setLastPrintedDate(rs.getDate(66));
          workorder.setLastPrintedSystemUserID(rs.getLong(67));
          workorder.setAvailability(rs.getInt(68));
          workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(69)));
	      workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(72)));
	      workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(73)));
	      
	      if (alCentral != null && ! alCentral.isEmpty()) {
	        int index = -1;
	        if ((index = alCentral.indexOf(workorder)) >= 0) {
	          WorkOrder wo = (WorkOrder)alCentral.get(index);
	          workorder.setProcessingStockRoom(wo.getProcessingStockRoom());
	          alCentral.remove(index);
	        }
	      }
	      workorder.getStatus().setStatusType(rs.getString(74));
	      workorder.getStatus().setFactoryDescription(rs.getString(75));
	      workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
	      int columnIndex = 77;
          workorder.getReasonCode().setInventoryTrigger(rs.getInt(columnIndex++));
          long idProcessingStockroom = rs.getLong(columnIndex++);
          if (! rs.wasNull()) {
            // details are "code;name;managedByBU id;BU code;plant code"
            workorder.setProcessingStockRoom(new StockRoom(idProcessingStockroom));
            String stockroomDetails = rs.getString(columnIndex++);
            int pos1 = stockroomDetails.indexOf(';');
            workorder.getProcessingStockRoom().setCode(stockroomDetails.substring(0, pos1));
            int pos2 = stockroomDetails.indexOf(';', pos1+1);
            workorder.getProcessingStockRoom().setName(stockroomDetails.substring(pos1+1, pos2));
            int pos3 = stockroomDetails.indexOf(';', pos2+1);
            workorder.getProcessingStockRoom().setManagedByBU(new BusinessUnit(Long.parseLong(stockroomDetails.substring(pos2+1, pos3))));
            int pos4 = stockroomDetails.indexOf(';', pos3+1);
            workorder.getProcessingStockRoom().getManagedByBU().setCode(stockroomDetails.substring(pos3+1, pos4));
            workorder.getProcessingStockRoom().getManagedByBU().setPlant(new Plant());
            workorder.getProcessingStockRoom().getManagedByBU().getPlant().setCode(stockroomDetails.substring(pos4+1));
          } else {
            columnIndex++;
          }
          workorder.setReplacement("Y".equals(rs.getString(columnIndex++)));
          long orderPriorityId = rs.getLong(columnIndex++);
          if (rs.wasNull()) {
            workorder.setOrderPriority(null);
          } else {
            workorder.setOrderPriority(new OrderPriority(orderPriorityId));
          }
          long woRefId = rs.getLong(columnIndex++);
          if (rs.wasNull()) {
            workorder.setWorkOrderReferenceNumber(null);
          } else {
            workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(woRefId));
          }
          if (workorder.getWorkOrderReferenceNumber() != null) {
            workorder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(columnIndex++));
            workorder.getWorkOrderReferenceNumber().setDescription(rs.getString(columnIndex++));
          } else {
            columnIndex++;
            columnIndex++;
          }
          if (fromsalesnote) {
            double totalAmount = rs.getDouble(columnIndex++);
            double totalEmblemAmount = 0;
            if (settingEmblemsOnSalesNote == 1) {
              totalEmblemAmount = rs.getDouble(columnIndex++);
            }
            double totalNetAmount = totalAmount + totalEmblemAmount;
            workorder.setTotalNetAmount(totalNetAmount);
            if (workorder.getCustomer() != null) {
              workorder.getCustomer().setCurrency(new Currency());
              workorder.getCustomer().getCurrency().setCode(rs.getString(columnIndex++));
              workorder.getCustomer().getCurrency().setDecimals(rs.getInt(columnIndex++));
            } else {
              columnIndex++;
              columnIndex++;
            }
            if (workorder.getOrderPriority() != null) {
              workorder.getOrderPriority().setCode(rs.getString(columnIndex++));
              workorder.getOrderPriority().setSequenceNumber(rs.getShort(columnIndex++));
              workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
              workorder.getOrderPriority().setPriorityColor(rs.getString(columnIndex++));
              workorder.getOrderPriority().addDescription(new DescriptionObject('X', language, rs.getString(columnIndex++)));
            } else {
              columnIndex++;
              columnIndex++;
              columnIndex++;
              columnIndex++;
              columnIndex++;
            }
            
            if (hasSalesForce) {
              workorder.setOpportunity(rs.getString(columnIndex++));
            }
          }
        workorder.setOffer("Y".equals(rs.getString(columnIndex++)));
        workorder.setBlocked("Y".equals(rs.getString(columnIndex++)));
        id = rs.getLong(columnIndex++);
        if (!rs.wasNull())
          workorder.setDebtor(new Customer(id));
        if (hasTrade()) {
          if (workorder.getDebtor() != null) {
            String debtorDetails = rs.getString(columnIndex++);
            if (!rs.wasNull()) {
              int pos1 = debtorDetails.indexOf('*');
              workorder.getDebtor().setName(debtorDetails.substring(0, pos1));
              long debtorNumber = ABSNumberUtils.toLong(debtorDetails.substring(pos1+1), 0);
              workorder.getDebtor().setNumber(debtorNumber);
            }
          } else {
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setContactPerson(new ContactPerson(id));
          if (workorder.getContactPerson() != null) {
            String ccDetails = rs.getString(columnIndex++);
            int pos1 = ccDetails.indexOf('*');
            workorder.getContactPerson().setName(ccDetails.substring(0, pos1));
            int ccNumber = ABSNumberUtils.toInt(ccDetails.substring(pos1+1), 0);
            workorder.getContactPerson().setContactPersonNumber(ccNumber);
          } else {
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setCommunicationMethod(new CommunicationMethod(id));
          if (workorder.getCommunicationMethod() != null) {
            workorder.getCommunicationMethod().setCode(rs.getString(columnIndex++));
            DescriptionObject descObj = new DescriptionObject();
            descObj.setLanguage(getSession().getCurrentLanguage());
            descObj.setDescription(rs.getString(columnIndex++));            
            workorder.getCommunicationMethod().addDescription(descObj);
          } else {
            columnIndex++;
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setShipmentType(new ShipmentType(id));
          if (workorder.getShipmentType() != null) {
            workorder.getShipmentType().setCode(rs.getString(columnIndex++));
            workorder.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(columnIndex++));
          } else {
            columnIndex++;
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setDeliveryTerms(new DeliveryTerm(id));
          if (workorder.getDeliveryTerms() != null) {
            workorder.getDeliveryTerms().setCode(rs.getString(columnIndex++));
            workorder.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(columnIndex++));
          } else {
            columnIndex++;
            columnIndex++;
          }
          double weight = rs.getDouble(columnIndex++);
          if (!rs.wasNull())
            workorder.setTheoreticalWeight(weight);
          else 
            workorder.setTheoreticalWeight(-999);
          double transportCost = rs.getDouble(columnIndex++);
          if (!rs.wasNull())
            workorder.setTransportCosts(transportCost);
          else
            workorder.setTransportCosts(-999);
        }
        workorder.setBlockedForInvoicing("Y".equals(rs.getString(columnIndex++)));
        workorder.setAllowPartialInvoicing("Y".equals(rs.getString(columnIndex++)));
        workorder.setExternalRemark(rs.getString(columnIndex++));
        workorder.setDiscountPercentage(rs.getDouble(columnIndex++));
        id = rs.getLong(columnIndex++);
        if (!rs.wasNull())
          workorder.setRespLaundryEmployee(new Employee(id));
        workorder.setCreatedBy(rs.getString(columnIndex++));
        if (hasTrade()) {
          if (fromsalesnote) {
            boolean noInvoices = rs.getInt(columnIndex++) > 0;
            boolean invoices = rs.getInt(columnIndex++) > 0;
            int invoiceStatus = -1;
            if (! invoices) {
              invoiceStatus = 0;
            } else if (noInvoices) {
              invoiceStatus = Integer.parseInt("1");
            } else {
              if (workorder.getStatus().getCode().equals("30")) {
                invoiceStatus = Integer.parseInt("2");
              } else {
                invoiceStatus = Integer.parseInt("1");
              }
            }
            workorder.setInvoiceStatus(invoiceStatus);
            if (notesInvoiceStatus == -1 || notesInvoiceStatus == invoiceStatus) {
              workorder.setActivePickListNumbers(rs.getString(columnIndex++));
              workorder.setHistoryPickListNumbers(rs.getString(columnIndex++));
              workorder.setCreationUserID(rs.getLong(columnIndex++));
              workorder.setCreationTimestamp(rs.getTimestamp(columnIndex++));
              al.add(workorder);
            }
          } else {
            workorder.setActivePickListNumbers(rs.getString(columnIndex++));
            workorder.setHistoryPickListNumbers(rs.getString(columnIndex++));
            workorder.setCreationUserID(rs.getLong(columnIndex++));
            workorder.setCreationTimestamp(rs.getTimestamp(columnIndex++));
            al.add(workorder);
          }
        } else {
          workorder.setActivePickListNumbers(rs.getString(columnIndex++));
          workorder.setHistoryPickListNumbers(rs.getString(columnIndex++));
          workorder.setCreationUserID(rs.getLong(columnIndex++));
          workorder.setCreationTimestamp(rs.getTimestamp(columnIndex++));
          al.add(workorder);
        }
      }   
	  } catch (SQLException e) {
	    ExceptionHandlerServer.handle(e);
	  } finally {
	    try {
	    	DbUtils.close(rs, stmt);
	    	if (rsCentral!=null) rsCentral.close();
	    	if (stmtCentral!=null) stmtCentral.close();
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
    }
	  return al;
  }

}
