package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

  private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

  private PDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;

  private final NumberFormat nf0;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /*
   * Renews the standard delivery lines that match the given customer, product and cluster
   * ranges and date window: each line is copied into a new one with its renewal dates shifted
   * by one year, and the outcome of every line is reported to the progress listener and the log.
   */
  public long processRenewal(long custMin, long custMax, Date fromDate, Date toDate,
                             String prodMin, String prodMax, String clusterMin, String clusterMax,
                             long freqID, boolean testRun, FileWriter fw,
                             String statusOK, String statusAlreadyExists, ProxyCallbackProgressListener proxy) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(

        "insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values ("
            + getParams(6) + ")",
        "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
        "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY " +
            "where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
            "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  order by DAY.DAYNUMBER ", getSession()
    );

    PreparedStatement stmtSDL = null;
    ResultSet rsSDL = null;

    long record = 0;
    try {

      String sqlStatementCount = "select count(standarddeliveryline_id) ";

      String sqlStatement = " select sdl.renewalstartdate, sdl.standarddeliveryline_id, sdl.dateactive, c.customernumber, dp.distributionpointnumber, "
          + " p.code,  sd.code, fm.code, "
          + " sdl.standarddelivery_id, sdl.productlistperdistribpoint_id, sdl.location, \n"
          + " sdl.remarkforpackinginstructions, sdl.season_id, sdl.fixedrentquantity,    \n"
          + " sdl.deliveryscheme_id, \n"
          + " sdl.productlistpercustomer_id,  \n"
          + " sdl.qtyfreeofcharge, sdl.freeqtyfrequency, sdl.averagebasedstandard ,\n" +
          " sdl.renewalenddate, sdl.renewal, sdl.systemuser_id, min(cpc.cluster_id), " +
          " c.dateinactive";

      String sqlFrom = " from customer c  left outer join(customerspercluster cpc\n" +
          "                  left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id ,\n" +
          "  standarddeliveryline sdl, productlistperdistribpoint plpd , department d, \n" +
          "  distributionpoint dp , product p, productgroup pg , sizedefinition sd, finishingmethod fm, " +
          "  productlistpercustomer plpc  \n" +
          " where \n" +
          "  sdl.renewal = ? and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
          "  plpd.distributionpoint_id = dp.distributionpoint_id and \n" +
          "  dp.department_id = d.department_id and d.customer_id = c.customer_id and \n" +
          "  p.productgroup_id = pg.productgroup_id and \n" +
          " ( c.defaultbusinessunit_id = ? or\n" +
          "   exists (select ca.processbusinessunit_id from customeractivities ca where \n" +
          "     ca.customer_id = c.customer_id and ca.processbusinessunit_id = ? and pg.activity_id = ca.activity_id)) \n" +
          "   and sdl.dateinactive >= ? and sdl.dateinactive <= ?  " +
          "  and sdl.renewalstartdate < c.dateinactive  " +
          "  and c.customernumber >= ? and c.customernumber <= ? and \n" +
          "   p.code >= ? and p.code <= ? and \n" +
          "   sd.sizedefinition_id = plpd.sizedefinition_id and \n" +
          "   plpd.finishingmethod_id = fm.finishingmethod_id and " +
          "   sdl.productlistpercustomer_id  = plpc.productlistpercustomer_id and \n" +
          "   plpc.product_id = p.product_id and plpc.customer_id = c.customer_id and " +
          "  ((cpc.cluster_id is not null and cc.code >= ? and cc.code <= ? " + ((freqID != -1) ? " and cc.invoicefrequency_id = ? and c.invoicefrequency_id = ? ) " : " )");

      // The open cluster range " " to "ZZZZZZ" is treated as "no cluster filter": customers
      // without any cluster (null or 0 cluster id) are then included too, otherwise only customers
      // in a cluster within the range match.
      if (" ".equals(clusterMin) && "ZZZZZZ".equals(clusterMax)) {
        sqlFrom += "  or (nvl(cpc.cluster_id, 0) = 0)) ";
      } else {
        sqlFrom += " ) ";
      }

      String sqlGroupBy = " group by sdl.renewalstartdate, sdl.standarddeliveryline_id, sdl.dateactive,\n" +
          "       c.customernumber, dp.distributionpointnumber,\n" +
          "       p.code, sd.code, fm.code,\n" +
          "       sdl.standarddelivery_id, sdl.productlistperdistribpoint_id, sdl.location,\n" +
          "       sdl.remarkforpackinginstructions, sdl.season_id, sdl.fixedrentquantity, sdl.deliveryscheme_id,\n" +
          "       sdl.productlistpercustomer_id, sdl.qtyfreeofcharge, sdl.freeqtyfrequency,\n" +
          "       sdl.averagebasedstandard, sdl.renewalenddate, sdl.renewal,\n" +
          "       sdl.systemuser_id, c.dateinactive ";

      // The count query shares the same from/where clause and parameter order as the main query,
      // so both must bind identical values in identical positions; it only sizes the progress bar.
      stmt = con.prepareStatement(sqlStatementCount + sqlFrom);


      stmt.setString(1, "Y");
      stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
      stmt.setDate(4, fromDate);
      stmt.setDate(5, toDate);
      stmt.setLong(6, custMin);
      stmt.setLong(7, custMax);
      stmt.setString(8, prodMin);
      stmt.setString(9, prodMax);
      stmt.setString(10, clusterMin);
      stmt.setString(11, clusterMax);
      // Parameters 12 and 13 exist only when a frequency filter was added to the where clause, so
      // freqID -1 means "no frequency filter" and must not bind them.
      if (freqID != -1L) {
        stmt.setLong(12, freqID);
        stmt.setLong(13, freqID);
      }

      rs = stmt.executeQuery();
      if (rs.next()) {
        // With no matching lines the bar is given one unit and completed at once, so the listener
        // still reaches its end.
        if (rs.getInt(1) == 0) {
          proxy.setNoOfUnitsBar(1);
          proxy.incrementBar();
          proxy.setMessage(getResourceBundle().getString("lblNoProductLine"));

        } else {
          proxy.setNoOfUnitsBar(rs.getInt(1));
        }
      }
      DbUtils.close(stmt);

      stmt = con.prepareStatement(sqlStatement + sqlFrom + sqlGroupBy);

      stmt.setString(1, "Y");
      stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
      stmt.setDate(4, fromDate);
      stmt.setDate(5, toDate);
      stmt.setLong(6, custMin);
      stmt.setLong(7, custMax);
      stmt.setString(8, prodMin);
      stmt.setString(9, prodMax);
      stmt.setString(10, clusterMin);
      stmt.setString(11, clusterMax);

      if (freqID != -1L) {
        stmt.setLong(12, freqID);
        stmt.setLong(13, freqID);
      }

      String statusStr = "";
      record = 0;
      int idx = 1;


      rs = stmt.executeQuery();
      stmtSDL = con.prepareStatement(" select standarddeliveryline_id from standarddeliveryline where  renewalstddeliveryline_id = ? ");
      Date newStartDate, newEndDate;
      while (rs.next()) {
        idx = 1;
        int year = ABSDateUtils.getYearNumber(rs.getDate(1));

        // A renewal moves the start by whole weeks so the weekday is kept: 53 weeks (371 days)
        // when the start year has 53 weeks, else 52 weeks (364 days), e.g. a start in a 52-week
        // year moves 364 days later.
        if (ABSDateUtils.getWeeksInYear(year) == 53) {
          newStartDate = ABSDateUtils.getDatePlusDays(rs.getDate(1), 371);
        } else {
          newStartDate = ABSDateUtils.getDatePlusDays(rs.getDate(1), 364);
        }

        int yearEnd = ABSDateUtils.getYearNumber(rs.getDate(20));
        // The end date is shifted the same way, but by the week count of its own year, so start
        // and end may move by different amounts.
        if (ABSDateUtils.getWeeksInYear(yearEnd) == 53) {
          newEndDate = ABSDateUtils.getDatePlusDays(rs.getDate(20), 371);
        } else {
          newEndDate = ABSDateUtils.getDatePlusDays(rs.getDate(20), 364);
        }

        Date renewalenddate = rs.getDate(20);
        Date customerDateInactive = rs.getDate(24);


        // A line that already has a renewal pointing to it is reported as already existing and not
        // renewed again, which makes repeated runs skip lines done before.
        long id = rs.getLong(2);
        stmtSDL.setLong(1, id);
        statusStr = statusOK;

        // The previous per-line result set is closed before the shared statement is run again.
        if (rsSDL != null) {
          rsSDL.close();
        }

        rsSDL = stmtSDL.executeQuery();
        if (rsSDL.next()) {
          statusStr = statusAlreadyExists;
        }


        // In a test run nothing is written; every line is still checked for an existing renewal
        // and reported with its status.
        if (statusStr.equals(statusOK) && !testRun) {
          StandardDeliveryLine sdl = new StandardDeliveryLine();
          sdl.setStandardDelivery(new StandardDelivery(rs.getLong(9)));
          sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(10)));
          sdl.setLocation(rs.getString(11));
          sdl.setRemarkForPackingInstructions(rs.getString(12));

          long seasonID = rs.getLong(13);

          // wasNull must be read right after getLong, since getLong returns 0 for a null column
          // and 0 would otherwise look like a real id.
          if (rs.wasNull()) {
            sdl.setSeason(null);
          } else {
            sdl.setSeason(new Season(seasonID));
          }
          sdl.setFixedRentQuantity(rs.getInt(14));
          long dsID = rs.getLong(15);

          if (rs.wasNull()) {
            sdl.setDeliveryScheme(null);
          } else {
            sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
          }
          long plpcID = rs.getLong(16);
          sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);

          sdl.setQtyFreeOfCharge(rs.getInt(17));
          sdl.setFreeQtyFrequency(rs.getInt(18));
          sdl.setAverageBasedStandard("Y".equals(rs.getString(19)));


          // set amounts
          sdl.setAllAmounts(pdDeliverAmount.loadAll(con, id));

          // get the amounts details

          sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAllStandardDeliveryAmntDetails(id));

          // load associated objects
          genericLoad(sdl.getProductListPerDistrPoint());

          // The customer id stays -1 when the line has no delivery scheme, and that value is what
          // the season-related load then receives.
          long customerID = -1;
          if (sdl.getDeliveryScheme() != null) {
            customerID = findCustomerID(sdl.getStandardDelivery().getID(), false);
            genericLoadInfo(sdl.getDeliveryScheme(), DeliveryScheme.class);

            sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()));
          }
          if (sdl.getSeason() != null) {

            genericLoadInfo(sdl.getSeason());
            genericLoadInfo(sdl.getSeason().getSeasonType());

            loadRelatedLines(sdl, customerID);
          }

          // load the temporary delivery stops of the old line and mark them for insertion
          List tdsList = genericLoadAll(id, TemporaryDeliveryStop.class);

          if (tdsList != null && !tdsList.isEmpty()) {
            Iterator it = tdsList.iterator();
            while (it.hasNext()) {
              TemporaryDeliveryStop ts = (TemporaryDeliveryStop) it.next();
              // Marking the copied stops with 'I' makes them be inserted as new rows under the new
              // line instead of being treated as the old line's rows.
              ts.setDbFlag('I');
            }
            sdl.setTemporaryDeliveryStops(tdsList);
          }

          // set activity

          sdl.setDateActive(rs.getDate(1));
          if (ABSDateUtils.compareSQLDates(renewalenddate, customerDateInactive) > 0) {
            sdl.setDateInactive(customerDateInactive);
          } else {
            sdl.setDateInactive(renewalenddate);
          }


          sdl.setRenewalStartDate(newStartDate);
          sdl.setRenewalEndDate(newEndDate);
          sdl.setRenewalStandardDeliveryLineID(id);
          sdl.setRenewal("Y".equals(rs.getString(21)));

          sdl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
          sdl.setSystemUserID(rs.getLong(22));
          // create standard delivery line
          long newID = -1;
          // A failure creating one line does not stop the run: its message becomes that line's
          // status and the count is not raised.
          try {
            newID = create(sdl);

            record++;
          } catch (Exception e) {
            statusStr = e.getMessage();
          }


          // With the module active a transition from the old line to the new one is recorded; if
          // creation failed, newID is still -1 here.
          if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEOPTTCS)) {
            CPLTransition cplt = new CPLTransition();
            cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(id));
            cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
            cplt.setSystemUserID(getSysUserID());
            cplt.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            genericCreate(cplt);
          }
        }

        // Progress and log use the same fixed-width columns (15, 7, 15, 15, 15, 12, 12 characters)
        // followed by the status, so the two outputs line up.
        proxy.incrementBar();
        proxy.setMessage(
            ABSStringUtils.rightPad(nf0.format(rs.getLong(4)), 15, ' ') +
                ABSStringUtils.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
                ABSStringUtils.rightPad(rs.getString(6), 15, ' ') +
                ABSStringUtils.rightPad(rs.getString(7), 15, ' ') +
                ABSStringUtils.rightPad(rs.getString(8), 15, ' ') +
                ABSStringUtils.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
                ABSStringUtils.rightPad(dateFormatLog.format(newStartDate), 12, ' ') +
                statusStr);


        fw.write(ABSStringUtils.rightPad(nf0.format(rs.getLong(4)), 15, ' ') +
            ABSStringUtils.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
            ABSStringUtils.rightPad(rs.getString(6), 15, ' ') +
            ABSStringUtils.rightPad(rs.getString(7), 15, ' ') +
            ABSStringUtils.rightPad(rs.getString(8), 15, ' ') +
            ABSStringUtils.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
            ABSStringUtils.rightPad(dateFormatLog.format(newStartDate), 12, ' ') +
            statusStr + "\r\n");
      }

      // The returned value counts only lines actually created, never lines skipped, tested or
      // failed.
      return record;
    } catch (SQLException | IOException e) {
      // After a database or log-file error is handled, the number of lines created so far is
      // returned.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rsSDL, stmtSDL);
      DbUtils.close(rs, stmt);
    }

    return record;
  }

  /**
   * Formats both the old active date and the new start date in the log as day-month-year.
   */
  private final SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");
}
