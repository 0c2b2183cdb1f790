package obvatia.dal.pwb;
import obvatia.bl.HelperService;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for client delivery notes.
 */
@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
{
  private PDBusinessUnit pdBusinessUnit;
  private PDBatch pdBatch;
  private PDWorkstation pdWorkstation;

  public long getClientDelNoteIDInBatchFromOutscan(long batchID, long uriID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = " select cdn.clientdeliverynote_id " +
        " from clientdeliverynote cdn, clientdeliverynoteline cdnl, clientdelnotelinescan cds " +
        " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
        " and cdnl.clientdeliverynoteline_id = cds.outscanclientdelnoteline_id " +
        " and cdn.batch_id = ? " +
        " and cds.uniqueresidentialitem_link_id = ? " +
        " and cdn.closingdate is null ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      stmt.setLong(2, uriID);
      rs = stmt.executeQuery();
      // Only the first matching row is used; if several open notes match, which one is returned
      // depends on the database order. Returns -1 when none match or when the query fails and the
      // handler does not rethrow.
      if (rs.next()) return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }

  //###################################################################################
  /**
   * Returns the first delivery note for the given batch_id with given customer, if any
   * customer is given. If a department is given as well, only notes of clients in that
   * department are considered. Returns -1 if no note is found.
   *
   * @param customerID
   * @param batchID
   * @param departmentID
   * @return long
   * @throws ServerArchipelException
   */
  public long getAnyClientDelNoteIDInBatch(long customerID, long batchID, long departmentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
        "  where CDN.Batch_Id = ? ";

      if (customerID > 0) sqlStatement += " and CDN.Customer_Link_Id = ? ";

      // The department filter applies only when a customer is also given; a department ID passed
      // without a customer is ignored.
      if (customerID > 0 && departmentID > 0) sqlStatement += " and CDN.client_link_id in\r\n" +
        "       (select cr.client_id\r\n" +
        "          from clientresident cr, departmentroom de\r\n" +
        "         where cr.departmentroom_id = de.departmentroom_id\r\n" +
        "           and de.department_id = ?\r\n" +
        "        union\r\n" +
        "        select cp.client_id\r\n" +
        "          from clientprivateperson cp, distributionpoint dp\r\n" +
        "         where cp.distributionpoint_id = dp.distributionpoint_id\r\n" +
        "           and dp.department_id = ?) ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, batchID);
      if (customerID > 0) stmt.setLong(idx++, customerID);
      // The parameter binding must follow the same conditions, in the same order, as the SQL built
      // above. The department ID is bound twice because it appears once in each half of the union.
      if (customerID > 0 && departmentID > 0)
      {
        stmt.setLong(idx++, departmentID);
        stmt.setLong(idx++, departmentID);
      }
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }


  //########################################################################

  /**
   * Returns a clientdeliverynote_id that can be used for given client_link_id
   * in the bulk master batch.
   *
   * @param clientID
   * @param masterBatchID
   * @return long
   * @throws ServerArchipelException
   */
  public long getClientDelNoteIDInBulkBatch(long clientID, long masterBatchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN, BATCH B where CDN.Client_Link_Id = ? and CDN.Batch_Id = B.BATCH_ID and B.Bulkmasterbatch_Id = ? and" +
        "       CDN.AdditionalToNote_ID is null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientID);
      stmt.setLong(2, masterBatchID);
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }

  @Override
  protected void actionsBeforeStorePO(ClientDeliveryNote obj) throws ServerArchipelException
  {
    ClientDeliveryNote clientdeliverynote = obj;
    try
    {
      if (paterNosterCheckOk(clientdeliverynote))
      {
        HashMap wbpHm = new HashMap();
        try
        {
          // A failed lookup is only logged, leaving an empty map, so a lookup error never blocks
          // the store.
          wbpHm = pdWorkstation.getWorkstationBoxPosition(getSession().getWorkstation().getID(), clientdeliverynote.getBoxNumber());
        } catch (Exception e)
        {
          ExceptionHandler.handleWithLogOnly(e, "");
        }

        // An empty or null map means either no box positions are set up for the workstation or the
        // lookup failed. Both are let through, and the note is rejected only when positions exist
        // and none of them is this box number.
        if ((wbpHm != null) && !wbpHm.isEmpty() && !wbpHm.containsKey(clientdeliverynote.getBoxNumber()))
        {
          String errM = "Box number " + clientdeliverynote.getBoxNumber() + " not set up for this workstation.";
          throw new ServerArchipelException(errM);
        }
      }
    } catch (Exception ex)
    {
      // The box number exception thrown above is caught here and passed to the server handler
      // rather than leaving the method directly.
      ExceptionHandlerServer.handle(ex);
    }
  }

  @Override
  protected void actionsBeforeCreatePO(ClientDeliveryNote obj) throws ServerArchipelException
  {
    ClientDeliveryNote cdn = obj;
    try
    {
      // A note number is only generated when none is set, so a caller that supplies its own number
      // keeps it, and the box position check below is skipped for that note.
      if (cdn.getNoteNumber() == 0)
      {
        String buCode = "";
        if (cdn.getProcessBU() != null)
        {
          // The process business unit may carry only its ID, so its code is looked up when it is
          // empty, because the sequence name cannot be built from an empty code.
          if (ABSStringUtils.isEmpty(cdn.getProcessBU().getCode()))
          {
            buCode = pdBusinessUnit.getBusinessUnitCodeAndDesc(cdn.getProcessBU().getID()).getCode();
          } else
          {
            buCode = cdn.getProcessBU().getCode();
          }
        } else
        {
          buCode = getSession().getCurrentBusinessUnit().getCode();
        }
        // Note numbers come from a separate sequence for each business unit, named
        // "SEQ_CLIENTDELNOTE_" followed by the unit code, so a unit code of "ABC" draws from
        // SEQ_CLIENTDELNOTE_ABC. Numbers are unique within one unit, not across units.
        long noteNumber = getSequenceNextVal("SEQ_CLIENTDELNOTE_" + buCode);
        cdn.setNoteNumber(noteNumber);

        if (paterNosterCheckOk(cdn))
        {
          HashMap wbpHm = new HashMap();
          try
          {
            wbpHm = pdWorkstation.getWorkstationBoxPosition(getSession().getWorkstation().getID(), cdn.getBoxNumber());
          } catch (Exception e)
          {
            ExceptionHandler.handleWithLogOnly(e, "");
          }

          if ((wbpHm != null) && !wbpHm.isEmpty() && !wbpHm.containsKey(cdn.getBoxNumber()))
          {
            String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
            throw new ServerArchipelException(errM);
          }
        }
      }

      // Notes with origin 8 skip the closed-batch check, so they can be created in a batch that is
      // already closed. Every other origin is rejected with a ServerArchipelException when its
      // batch is closed. Notes without a batch are never checked.
      if (cdn.getBatch() != null && cdn.getOrigin() != 8)
        if (pdBatch.isBatchClosed(cdn.getBatch().getID()))
          throw new ServerArchipelException("Cannot insert client delivery note nr = " + cdn.getNoteNumber() + " in an already closed batch with id = " + cdn.getBatch().getID() + " ! (ABS-39118)");
    } catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
  }


  //================================ E N D  S T O R E  ========================

  /**
   * Returns all Client Delivery Notes in the given batch. If a not -1 customer is passed
   * the CDNs are limited to this one customer. A -1 customer value with a not -1 route will
   * return all CDNs from customers in this route. If routeID is -1 all cdns will be returned.
   * If presortNumber is greater than 0, only CDNs with this presort number are returned.
   * The CDNs of each customer are sorted by the sort order in the customer's residential
   * settings: 0 = ClientDeliveryNote number, 1 = Client Number, 2 = Searchname,
   * 3 = Department number, room number, 4 = department number, sequence number of the
   * departmentroom, room number and finally client delivery note number.
   * Returns null if no customers were found.
   *
   * @param batchID
   * @param customerID
   * @param routeID
   * @param presortNumber
   * @param sortOrderArgument
   * @return ArrayList
   * @throws ServerArchipelException
   */
  public ArrayList getCollectionForSort(long batchID, long customerID, long routeID, int presortNumber, int sortOrderArgument) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
    try
    {
      String sqlStatement = "";

      //Create an arraylist with all customers that should be returned from the query.
      ArrayList customers = new ArrayList();
      // When a customer ID is given, the route filter is not used to select customers, but it is
      // still applied to the per-customer query below.
      if (customerID > 0)
      {
        customers.add(customerID);
      } else
      {
        // The outer joins keep notes whose customer has no route stop, and those sort after the
        // routed ones. Customers come out in route number, then route stop, then customer number
        // order, and the result list follows that order.
        sqlStatement = "select b.routenumber, c.routestop_id, a.customer_link_id " +
          "from clientdeliverynote a left outer join (routestop c left outer join route b on c.route_id = b.route_id)" +
          "on a.route_id = c.route_id and a.customer_link_id = c.customer_id ,customer d where a.batch_id = ? and a.customer_link_id = d.customer_id " + (routeID > 0 ? "and a.route_id = ? " : "") +
          "order by b.routenumber, c.routestop_id, d.customernumber";
        stmt = con.prepareStatement(sqlStatement);
        int i = 1;
        stmt.setLong(i++, batchID);
        if (routeID > 0) stmt.setLong(i++, routeID);
        rs = stmt.executeQuery();
        while (rs.next())
        {
          long id = rs.getLong(3);
          // Each customer appears once per note, so duplicates are dropped while the first-seen
          // order is kept.
          if (!customers.contains(id)) customers.add(id);
        }
        rs.close();
        stmt.close();
      }

      //return null if no customers were found.
      if (customers.isEmpty())
      {
        return null;
      }


      //Fetch all CDN's for each of the cutomers.
      for (Iterator it = customers.iterator(); it.hasNext(); )
      {
        customerID = (Long) it.next();
        // The sort order is read from each customer's residential settings, so notes of different
        // customers can be sorted differently within one result.
        int sortOrder = (int) HelperService.getIDByCode("CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "SORTORDER", Long.valueOf(customerID));
        sqlStatement = "select a.clientdeliverynote_id, a.client_link_id, a.sequencenumber " +
          "from clientdeliverynote a, client b " +
          "left outer join (clientresident c " +
          "left outer join      (departmentroom d " +
          "     left outer join department dt on " +
          "       d.department_id = dt.department_id) " +
          "  on c.departmentroom_id = d.departmentroom_id) on b.client_id = c.client_id " +
          "where a.batch_id = ? and a.customer_link_id = ? " + (routeID > 0 ? "and a.route_id = ? " : "") +
          "and a.client_link_id = b.client_id " + (presortNumber > 0 ? "and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber   " +
          "       else b.presortnumber end " : "");

        String orderBy = "";
        // A sort order outside 0 to 4 leaves orderBy empty, which produces "order by" with nothing
        // after it and invalid SQL.
        switch (sortOrder)
        {
          case 0:
            orderBy = "a.clientdeliverynotenumber";
            break;
          case 1:
            orderBy = "b.clientnumber";
            break;
          case 2:
            orderBy = "b.searchname";
            break;
          case 3:
            orderBy = "dt.departmentnumber, d.roomnumber, a.clientdeliverynotenumber";
            break;
          case 4:
            orderBy = "dt.departmentnumber, d.sequencenumber, d.roomnumber, a.clientdeliverynotenumber";
            break;
        }

        sqlStatement += " order by " + orderBy;
        stmt = con.prepareStatement(sqlStatement);
        // The parameter order must match the SQL: batch, customer, then route and presort only
        // when each of those filters is present.
        int i = 1;
        stmt.setLong(i++, batchID);
        stmt.setLong(i++, customerID);
        if (routeID > 0) stmt.setLong(i++, routeID);
        if (presortNumber > 0) stmt.setInt(i++, presortNumber);
        rs = stmt.executeQuery();
        while (rs.next())
        {
          ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
          cdn.setClient(new Client(rs.getLong(2)));
          cdn.setSequenceNumber(rs.getInt(3));
          al.add(cdn);
        }
        rs.close();
        stmt.close();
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
    // The result is an empty list when customers exist but no notes pass the filters, while null
    // is returned only when no customers were found at all.
    return al;
  }



  //######################################################################################

  /**
   * Returns the highest SqeuenceNumber of all client delivery notes for the given batchID.
   *
   * @param batchID
   * @return int
   * @throws ServerArchipelException
   */
  public int getHighestSequenceNumberInBatch(long batchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select max(sequencenumber) from clientdeliverynote where batch_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      rs = stmt.executeQuery();
      // max() over no rows returns NULL, which getInt reads as 0, so an empty batch gives 0 in the
      // same way as the fallback below.
      if (rs.next()) return rs.getInt(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }


  public int getHighestBoxNumberInBatch(long batchID, int presortnr) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select max(boxnumber) from clientdeliverynote where batch_id = ?";
      // With a presort number, the client join is needed so the same note-or-client presort rule
      // as in getCollectionForSort can be applied.
      if (presortnr > 0)
        sqlStatement = "select max(a.boxnumber) from clientdeliverynote a, client b where a.client_link_id = b.client_id and a.batch_id = ? and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber   " +
          "       else b.presortnumber end ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      if (presortnr > 0) stmt.setInt(2, presortnr);
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getInt(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  //#################################################################################################

  /**
   * Returns the number of label(s) for the {@link ClientDeliveryNote} with the given id.
   *
   * @return long representing the number of label(s), which were/will be printed.
   */
  public long getNumberOfLabels(long clientDeliveryNoteID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long result = 0;
    try
    {
      String sqlStatement = "select count(*) from printqueueresidentialitem pq" +
        "  where pq.clientdeliverynote_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientDeliveryNoteID);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        result = rs.getLong(1);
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

    return result;
  }

  /**
   * Returns true if given {@link obvatia.bl.pwb.ClientDeliveryNote} is present in any invoice
   *
   * @param clientDeliveryNoteId The id of the {@link obvatia.bl.pwb.ClientDeliveryNote} to verify
   * @return true if a line of the note is linked to an invoice line
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public boolean isNoteInvoiced(long clientDeliveryNoteId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean isInvoiced = false;
    try
    {
      String sqlStatement =
        "SELECT MAX(cdl.invoiceline_id) \n" +
          "FROM clientdeliverynoteline cdl \n" +
          "WHERE cdl.clientdeliverinote_id = ? \n" +
          "      AND cdl.invoiceline_id IS NOT NULL ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientDeliveryNoteId);
      rs = stmt.executeQuery();
      long invoiceLineId = -1L;
      if (rs.next())
      {
        invoiceLineId = rs.getLong(1);
        // MAX returns one row even when nothing matches, with NULL as its value; getLong would
        // turn that NULL into 0, so wasNull is checked.
        if (rs.wasNull())
          invoiceLineId = -1L;
      }
      isInvoiced = invoiceLineId > 0;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return isInvoiced;
  }

  /**
   * Returns true if given {@link obvatia.bl.pwb.ClientDeliveryNote} is corrected by another note already
   *
   * @param correctedNoteId  The id of the {@link obvatia.bl.pwb.ClientDeliveryNote} to verify
   * @param correctionNoteId The id of the {@link obvatia.bl.pwb.ClientDeliveryNote} correcting the original note
   * @return true if a note other than the correction note already corrects the original note
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean isAlreadyCorrectedByAnotherNote = false;
    try
    {
      String sqlStatement =
        "SELECT MAX(cdn.clientdeliverynote_id) \n" +
          "FROM clientdeliverynote cdn \n" +
          "WHERE cdn.clientdeliverynote_id <> ? \n" +
          "      AND cdn.correctionclientdelnote_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // Binding order is reversed compared with the parameter list: the first placeholder is the
      // correction note and the second is the corrected note.
      stmt.setLong(idx++, correctionNoteId);
      stmt.setLong(idx++, correctedNoteId);
      rs = stmt.executeQuery();
      long anotherCorrectionNoteId = -1L;
      if (rs.next())
      {
        anotherCorrectionNoteId = rs.getLong(1);
        if (rs.wasNull())
          anotherCorrectionNoteId = -1L;
      }
      isAlreadyCorrectedByAnotherNote = anotherCorrectionNoteId > 0;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return isAlreadyCorrectedByAnotherNote;
  }

  /**
   * Returns all {@link obvatia.bl.pwb.ClientDeliveryNote}s that are part of the passed in batch.
   * The returned ArrayList holds the ClientDeliveryNotes in the correct order for usage in the Paternoster software.
   *
   * @param batchID
   * @return An arraylist containing a client delivery notes in correct paternoster order.
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long batchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNote> al = new ArrayList<ClientDeliveryNote>();
    try
    {

      String sqlStatement =
        "SELECT a.clientdeliverynote_id, a.boxnumber \n" +
          "FROM clientdeliverynote a \n" +
          "WHERE a.batch_id = ? \n" +
          "ORDER BY a.boxnumber ASC \n" +
          "";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, batchID);
      ClientDeliveryNote cdn = null;
      rs = stmt.executeQuery();
      while (rs.next())
      {
        // The column index is reset for each row because idx is also used for the binding above.
        idx = 1;
        cdn = new ClientDeliveryNote(rs.getLong(idx++));
        cdn.setBoxNumber(rs.getInt(idx++));
        al.add(cdn);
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
