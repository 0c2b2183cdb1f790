package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/*
 * Reads packing notes from the database together with their related
 * customer, department, distribution point, status and container data.
 */
@Repository
public class PDPackingNote
  extends PersistenceDelegate<PackingNote>
{

  public ArrayList getCollection(SelectionCriteria sc, boolean loadDetails)
      throws      ServerArchipelException
  {
     Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;
     ResultSet rs = null;
     ArrayList al = null;
     try
      {
         long languageID = getSession().getCurrentLanguage().getID();
         String sqlStatement = "SELECT A.PACKINGNOTE_ID, " +
                "A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, " +
                "A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, " +
                "A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, A.TRANSPORTARTICLE_ID, " +
                "A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, " +
                "A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP ," +
                "A.SEQUENCENUMBER ," +
                "A.OCCUPANCY ," +
                "A.ORIGIN, A.invoicestatus, D.DISTRIBUTIONPOINTNUMBER, D.DESCRIPTION, " +
                "D.DEPARTMENT_ID, C.DEPARTMENTNUMBER, C.DESCRIPTION, C.CUSTOMER_ID, " +
                "B.CUSTOMERNUMBER, B.NAME, S.CODE," +
                getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) + "," +
                " A.CONSIGNMENTNOTE_ID, A.SHOWONINVOICEAPPENDIX, A.DELIVERYREMARK , A.EXPORTED, A.FINISHEDPACKING, A.TOTALAMOUNTEXCLUDINGVAT, A.NUMBEROFCOLLI, A.SIGNED, A.PNREMARK, A.BULKPACKINGNOTE_ID, A.REFERENCENUMBER, A.TRUCKLOADTIMESTAMP, A.TRUCKLOADEDBY, A.CREATIONTIMESTAMP, A.CONTAINERSCANTIMESTAMP " +
                "FROM PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, " +
                 "CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S " +
                  "WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID " +
                    "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID ";
         String sqlWhere = getSQLWhere(sc);

         // The fixed query already ends in a WHERE clause with join conditions, so the selection
         // criteria are appended to it rather than starting a new clause.
         sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);

         stmt = con.prepareStatement(sqlStatement);
         // Variables are bound only when criteria produced a WHERE fragment; binding against a
         // statement without placeholders would fail.
         if (sqlWhere != null)
          {
             doBindVariables(stmt, sc);
          }
         rs = stmt.executeQuery();
         // The fetch size is only an initial capacity hint; the list still grows to hold every
         // row.
         al = new ArrayList(rs.getFetchSize());


         while (rs.next())
          {
             // Columns are read strictly by position, so the order of getter calls must match the
             // SELECT list exactly; adding or moving a column means moving the matching read.
             int index = 1;
             long id = rs.getLong(index++);
             PackingNote packingNote = new PackingNote(id);

             long idEmployee = rs.getLong(index++);
             // wasNull is checked right after getLong because a NULL column reads as 0, which
             // would otherwise become an employee with ID 0.
             if (rs.wasNull())
              {
                 packingNote.setEmployee(null);
              }
             else
              {
                 packingNote.setEmployee(new Employee(idEmployee));
              }
             packingNote.setNoteNumber(rs.getLong(index++));
             packingNote.setProductionDate(rs.getDate(index++));
             packingNote.setDeliveryDate(rs.getDate(index++));
             packingNote.setRemark(rs.getString(index++));
             // These foreign keys are read without a null check, so a NULL column yields an object
             // with ID 0.
             packingNote.setStatus(new Status(rs.getLong(index++)));
             packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
             packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
             packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
             packingNote.setTransportArticle(new TransportArticle(rs.getLong(index++)));
             packingNote.setProcessBU(new  BusinessUnit(rs.getLong(index++)));
             packingNote.setInvoiceBU(new  BusinessUnit(rs.getLong(index++)));

             // The route comes from a left outer join, so a note without a route keeps a null
             // route instead of a Route with ID 0.
             long idRoute = rs.getLong(index++);
             if (rs.wasNull())
              {
                 packingNote.setRoute(null);
              }
             else
              {
                 packingNote.setRoute(new Route(idRoute));
              }

             // Flag columns hold "Y" for true; any other value, including NULL, is read as false.
             packingNote.setCleanReturn("Y".equals(rs.getString(index++)));
             packingNote.setDeadline(rs.getTime(index++));
             packingNote.setSystemUserID(rs.getLong(index++));
             packingNote.setTimestamp(rs.getTimestamp(index++));
             packingNote.setSequenceNumber(rs.getByte(index++));
             packingNote.setOccupancy(rs.getShort(index++));
             packingNote.setOrigin(rs.getInt(index++));
             packingNote.setInvoiceStatus(rs.getInt(index++));
             packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
             packingNote.getDistributionPoint().setDescription(rs.getString(index++));
             packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
             packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
             packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
             packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
             packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
             packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
             // S.CODE and the description subselect come right after the customer columns,
             // matching the SELECT order.
             packingNote.getStatus().setCode(rs.getString(index++));
             packingNote.getStatus().addDescription(
                new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
             packingNote.setConsignmentNoteID(rs.getLong(index++));
             packingNote.setShowOnInvoiceAppendix("Y".equals(rs.getString(index++)));
             packingNote.setDeliveryRemark("Y".equals(rs.getString(index++)));
             // This block sits between column reads but uses no columns itself, so the index keeps
             // counting correctly across it; the extra loads run once per row and cost further
             // queries.
             if(loadDetails)
              {
                 genericLoadInfo(packingNote.getStatus());
                 genericLoad(packingNote.getDistributionPoint());
                 genericLoadInfo(packingNote.getDistributionPoint().getDepartment());
                 genericLoadInfo(packingNote.getDistributionPoint().getDepartment().getCustomer());
                 genericLoadInfo(packingNote.getPlantDepartment());
                 genericLoadInfo(packingNote.getTransportArticle());
                 genericLoadInfo(packingNote.getDeliveryPoint());

                 // Only a note that has a route gets it loaded, since the route may be null here.
                 if(packingNote.getRoute() != null)
                  {
                     genericLoad(packingNote.getRoute());
                  }
                 packingNote.setAllPNContainers(genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
              }
             packingNote.setExported("Y".equals(rs.getString(index++)));
             packingNote.setFinishedPacking(rs.getInt(index++));
             packingNote.setTotalAmountExcludingVat(rs.getInt(index++));
             packingNote.setNumberOfColli(rs.getLong(index++));
             packingNote.setSigned("Y".equals(rs.getString(index++)));
             packingNote.setPnRemark(rs.getString(index++));
             packingNote.setBulkPackingNoteID(rs.getLong(index++));
             packingNote.setReferenceNumber(rs.getString(index++));
             packingNote.setTruckLoadTimestamp(rs.getTimestamp(index++));
             // Truck-load user is left unset when the column is NULL, so a 0 is never stored as a
             // user.
             long truckLoadSystemUser = rs.getLong(index++);
             if (!rs.wasNull()) {
               packingNote.setTruckLoadedBy(truckLoadSystemUser);
             }
             packingNote.setCreationTimestamp(rs.getTimestamp(index++));
             // The last column is read without incrementing, since no column follows it.
             packingNote.setContainerScanTimestamp(rs.getTimestamp(index));
             // Batch numbers are loaded on the same connection for every row, whether or not
             // details were requested.
             loadPackingNoteBatchNumbers(con, packingNote);
             al.add(packingNote);
          }
      }
     catch (SQLException exc)
      {
         // On an SQL error the handler is called, and if it returns, the method returns whatever
         // list was built so far, or null if the failure came before the list was created.
         ExceptionHandlerServer.handle(exc);
      }
     finally
      {
         // Result set and statement are closed here; the connection belongs to the transaction and
         // stays open.
         DbUtils.close(rs, stmt);
      }
     return al;
  }

}
