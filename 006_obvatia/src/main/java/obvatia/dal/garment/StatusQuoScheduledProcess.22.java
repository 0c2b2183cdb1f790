package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.SQCommission;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Employee;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDSQCommission;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {

    ABSResourceBundle res;

    private PDARTransaction pdARTransaction;
    private PDSQCommission pdSQCommission;
    private String[] descriptionSQ = new String [18];

    /**
     * Each call commits on its own, independent of the caller's transaction.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void batchDeleteSQs(ArrayList<StatusQuoHeader> listSQ) throws ServerArchipelException {
        // An empty list returns early, which also keeps the log line from reading an element that
        // does not exist.
        if (listSQ.isEmpty())
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmtDel = null;
        try {
            // Deletes all headers matching type, year and week, so rows that differ only in month
            // are removed by one statement.
            String sqlStatement = "delete from statusquoheader where statusquotype = ? and year = ? and week = ?";
            stmtDel = con.prepareStatement(sqlStatement);
            for (StatusQuoHeader sq: listSQ) {
                int idx = 1;
                stmtDel.setInt(idx++, sq.getStatusQuoType());
                stmtDel.setInt(idx++, sq.getYear());
                stmtDel.setInt(idx++, sq.getWeek());
                stmtDel.executeUpdate();
            }
            // Logs only the last entry of the batch as the point reached in the run.
            StatusQuoHeader lastSQ = listSQ.get(listSQ.size() - 1);
            ExceptionHandlerServer.addToLog(" cleanUpSQ, intermediary commit year/week/month    " + lastSQ.getYear()
                + " " + (lastSQ.getWeek() < 10 ? "0"+lastSQ.getWeek() : ""+lastSQ.getWeek() )
                + " " + (lastSQ.getMonth() < 10 ? "0"+lastSQ.getMonth() : ""+lastSQ.getMonth()) );
        }catch (Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally {
            DbUtils.close(stmtDel);
        }
    }

    private void cleanUpSQ(ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, int keepSQInfo) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int sqType = -1;
        // Cut-off is the first day of the week lying keepSQInfo weeks back; with keepSQInfo = 4
        // and a Wednesday today, it is the first day of the week four weeks earlier.
        Date deleteFromDate = ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now().minusWeeks(keepSQInfo)));
        try {
            logOk.addMessageLinePlusNewLine( res.getString("msgSQ_39") + " " + deleteFromDate );
            // Selects every status quo up to and including the cut-off week; year*100 + week makes
            // an orderable key, e.g. year 2 week 7 gives 207, newest first within each type.
            stmt = conn.prepareStatement("select distinct s.statusquotype, s.year, s.week, s.month, s.year*100 + s.week "
                    + "\tfrom statusquoheader s "
                    + "\twhere ((s.year = ? and s.week <= ?) or s.year < ?) "
                    + "\torder by s.statusquotype, s.year*100 + s.week desc");
            // Year of the week rather than the calendar year, so a week spanning the year boundary
            // is compared against the right year.
            stmt.setInt(1, ABSDateUtils.getYearNumberOfWeek(deleteFromDate));
            stmt.setInt(2, ABSDateUtils.getWeekNumber(deleteFromDate));
            stmt.setInt(3, ABSDateUtils.getYearNumberOfWeek(deleteFromDate));

            rs = stmt.executeQuery();
            int index = 0;
            ArrayList<StatusQuoHeader> listSQ = new ArrayList<>(5);
            while (rs.next()) {
                StatusQuoHeader sq = new StatusQuoHeader();
                sq.setStatusQuoType(rs.getInt(1)); // sqType
                sq.setYear(rs.getInt(2)); // year
                sq.setWeek(rs.getInt(3)); // week
                sq.setMonth(rs.getInt(4)); // month
                listSQ.add(sq);
                String line = "    " + res.getString("msgSQ_43") + " = "
                    + sq.getYear() + " " + res.getString("msgSQ_44") + " "
                    + (sq.getWeek() < 10 ? "0"+sq.getWeek() : ""+sq.getWeek() ) + " "
                    + res.getString("msgSQ_45") + " " + (sq.getMonth() < 10 ? "0"+sq.getMonth() : ""+sq.getMonth());

                // A new header line with the type description is written only when the type
                // changes, which relies on the query ordering by type first.
                if (sqType != sq.getStatusQuoType()) {
                    logOk.addMessageLinePlusNewLine( "" );
                    // descriptionSQ holds 18 entries, so a status quo type of 18 or above throws
                    // here and ends the whole loop in the outer catch.
                    logOk.addMessageLinePlusNewLine( descriptionSQ[sq.getStatusQuoType()] );
                }
                sqType = sq.getStatusQuoType();
                try {
                    logOk.addMessageLinePlusNewLine( line + " " + res.getString("msgSQ_40") );
                    // Deletes in batches of five through the proxy so each batch commits in its
                    // own transaction; a failure only loses that batch, not rows already deleted.
                    if (++index == 5) { // delete after 5 status quo records
                        // Calling through the proxy rather than directly is what applies the
                        // REQUIRES_NEW transaction on batchDeleteSQs.
                        runThroughProxy( this ).batchDeleteSQs(listSQ);
                        index = 0;
                        listSQ.clear();
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgSQ_47") + " "
                            + descriptionSQ[sq.getStatusQuoType()]);
                    logOk.addMessageLinePlusNewLine( res.getString("msgSQ_47") + " "
                            + descriptionSQ[sq.getStatusQuoType()] + line, 3);
                    logFailed.addMessageLinePlusNewLine( res.getString("msgSQ_47") + " "
                            + descriptionSQ[sq.getStatusQuoType()] + line, 3);
                }
            }
            // Deletes the last, smaller batch left after the loop.
            if ( ! listSQ.isEmpty() )
                runThroughProxy( this ).batchDeleteSQs(listSQ);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ");
            }
        }
    }

    /**
     * Maps process ids to status quo type indexes; the mapping is not the identity, e.g. process 6
     * goes to index 7 and 23 to index 5. Ids not listed leave their slot null.
     */
    private void fillDescriptionSQ(ArrayList processes, String[] desc) {
        // A null or empty list leaves the array unchanged.
        if ((processes == null) || (processes.size() < 1))
            return;
        // Fill the array with the description for the statusquotype
        // thereby providing an easy accessmechanism
        Iterator it = processes.iterator();
        while (it.hasNext()) {
            obvatia.bl.applicationaccess.Process process = (obvatia.bl.applicationaccess.Process) it.next();
            switch ((int)process.getID()) {
            case 1:
                desc[1] = process.getDescription();
                break;
            case 2:
                desc[2] = process.getDescription();
                break;
            case 3:
                desc[3] = process.getDescription();
                break;
            case 4:
                desc[4] = process.getDescription();
                break;
            case 6:
                desc[7] = process.getDescription();
                break;
            case 23:
                desc[5] = process.getDescription();
                break;
            case 24:
                desc[6] = process.getDescription();
                break;
            case 30:
                desc[8] = process.getDescription();
                break;
            case 36:
                desc[9] = process.getDescription();
                break;
            case 38:
                desc[11] = process.getDescription();
                break;
            case 39:
                desc[10] = process.getDescription();
                break;
            case 71:
                desc[14] = process.getDescription();
                break;
            case 72:
                desc[15] = process.getDescription();
                break;
            case 88:
                desc[17] = process.getDescription();
                break;
            case 165:
                desc[16] = process.getDescription();
                break;
            }
        }
    }

    /**
     * Parameter order here must match the setter order in storeInfoSQItemInCirculation exactly.
     */
    private PreparedStatement prepareStoreInfoSQItemInCirculation(Connection conn) throws Exception{
        return conn.prepareStatement("update SQITEMINCIRCULATION set "
         +" maxinv = ?, totalcircinv = ?, changesperweek = ?, maxfreeinv = ?, "
         +" \tqtyrentedperpiece = ?, qtyrentedother = ?, freeissuedcircinv = ?, cogcircinv = ?, "
         +" \tfreeseasoncircinv = ?, beyondlifetimecirc = ?, "
         +" \tsystemuser_id = ?, timestamp = ?, qtycustomerrentstop = ?, qtyrentstop = ?,"
         +" \temblemtemplate_id = ?, qtyrentemblem = ?, qtyreplacement = ?, "
         +" qtyassigned = ?, qtyRentedDepositStock = ?, "
         +" qtySubstitute = ?, chargeAfterDepreciation = ? "
         +"  where sqitemincirculation_id = ?");
    }

    public void storeInfoSQItemInCirculation(PreparedStatement stmt, PersistentObject po, long sysUserID) throws Exception {
        SQItemInCirculation sqitemincirculation = (SQItemInCirculation) po;
        int i = 1;
        stmt.setLong(i++, sqitemincirculation.getMaxInv());
        stmt.setLong(i++, sqitemincirculation.getTotalCircInv());
        stmt.setLong(i++, sqitemincirculation.getChangesPerWeek());
        stmt.setLong(i++, sqitemincirculation.getMaxFreeInv());
        stmt.setLong(i++, sqitemincirculation.getQtyRentedPerPiece());
        stmt.setLong(i++, sqitemincirculation.getQtyRentedOther());
        stmt.setLong(i++, sqitemincirculation.getFreeIssuedCircInv());
        stmt.setLong(i++, sqitemincirculation.getCogCircInv());
        stmt.setLong(i++, sqitemincirculation.getFreeSeasonCircInv());
        stmt.setLong(i++, sqitemincirculation.getBeyondLifeTimeCirc());
        stmt.setLong(i++, sysUserID);
        stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()) );
        stmt.setLong(i++, sqitemincirculation.getQtyCustomerRentStop());
        stmt.setLong(i++, sqitemincirculation.getQtyRentStop());
        // No emblem template is stored as a null id rather than 0.
        if (sqitemincirculation.getEmblemTemplate()==null){
            stmt.setNull(i++, Types.NUMERIC);
        }else {
            stmt.setLong(i++, sqitemincirculation.getEmblemTemplate().getID());
        }
        stmt.setLong(i++, sqitemincirculation.getQtyRentEmblem());
        stmt.setLong(i++, sqitemincirculation.getQtyReplacement());
        stmt.setLong(i++, sqitemincirculation.getQtyAssigned());
        stmt.setLong(i++, sqitemincirculation.getQtyRentedDepositStock());
        stmt.setLong(i++, sqitemincirculation.getQtySubstitute());
        // The boolean is stored as 'Y' or 'N'.
        stmt.setString(i++, sqitemincirculation.isChargeAfterDepreciation()?"Y":"N");
        // The last parameter is the row id used in the where clause.
        stmt.setLong( i++, po.getID());
        stmt.execute();
    }

    private void updateARTransaction_SQCommission(StatusQuoHeader sqHeader, ARTransaction arTrans) throws ServerArchipelException {
        SQCommission sqComm = new SQCommission();
        boolean updateAR = false;
        try {
            sqComm.setStatusQuoHeader( sqHeader );
            sqComm.setARTransaction( arTrans );
            pdSQCommission.create(sqComm);
            updateAR = true;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly( ex, "Error when create SQCommission - record ARTrans will not skiped");
            try {
                // After a failed create, the partly created link is removed only if the
                // transaction is not already flagged; any error from the removal is ignored.
                if ( ! arTrans.isCommissionCalculated() )
                    pdSQCommission.remove(sqComm);
            } catch (Exception e) {}
        }
        // The transaction is flagged and stored only when the link record was created; on failure
        // it stays unflagged and is picked up again by the next run's query on
        // commissioncalculated = 'N'.
        if ( updateAR ) {
            arTrans.setCommissionCalculated(true);
            pdARTransaction.store(arTrans);
        }
    }

    private void createSQCommission(StatusQuoHeader sqHeader) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlSelect =
                    "select ar.artransaction_id, ar.businessunit_id, ar.deltocustomer_link_id, ard.turnovergroup_id, "
                    + "       coalesce ((select pt.commissionpercentage from plantturnovergroup pt, businessunit bu "
                    + "                  where pt.plant_id = bu.plant_id and bu.businessunit_id = ar.businessunit_id "
                    + "                        and pt.turnovergroup_id = ard.turnovergroup_id), 0) plant_commission, "
                    + "       ar.invoiceheader_id, nvl(ih.route_id, r.route_id) "
                    + "       , drv.employee_id, "
                    + "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "
                    + "                   where et.employee_id = drv.employee_id and et.turnovergroup_id = ard.turnovergroup_id) "
                    + "                         , 0) drv_employee_commission "
                    + "       , cc.contractspercustomer_id "
                    + "       , (case when cc.commissionpayablesales = 'Y' then cc.salesemployee_id else null end) salesemployee_id, "
                    + "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "
                    + "                   where et.employee_id = cc.salesemployee_id and et.turnovergroup_id = ard.turnovergroup_id) "
                    + "                         , 0) sls_employee_commission "
                    + "       , (case when cc.commissionpayableaccmngr = 'Y' then cc.accountmanager_id else null end) accountmanager_id, "
                    + "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "
                    + "                   where et.employee_id = cc.accountmanager_id and et.turnovergroup_id = ard.turnovergroup_id) "
                    + "                         , 0) acc_employee_commission ";
            String sqlFromUSInvoice =
                    "from artransactiontype art, artransaction ar left outer join artransactiondetail ard on ar.artransaction_id = ard.artransaction_id "
                    + "                     left outer join contractspercustomer cc on cc.customer_id = ar.deltocustomer_link_id "
                    + "                                     and cc.dateactive <= ar.artransactiondate and cc.dateinactive >= ar.artransactiondate "
                    + "                                     and ((cc.commissionpayablesales = 'Y' and cc.salesemployee_id is not null) or "
                    + "                                          (cc.commissionpayableaccmngr = 'Y' and cc.accountmanager_id is not null)),"
                    + "      invoiceheader ih left outer join (route r join employee drv on drv.employee_id = r.driver_id) "
                    + "                                 on ih.route_id = r.route_id and r.commissionpayabledriver = 'Y' ";
            String sqlFromPeriodicalInvoice =
                    "from artransactiontype art, artransaction ar left outer join artransactiondetail ard on ar.artransaction_id = ard.artransaction_id "
                    + "                     left outer join contractspercustomer cc on cc.customer_id = ar.deltocustomer_link_id "
                    + "                                     and cc.dateactive <= ar.artransactiondate and cc.dateinactive >= ar.artransactiondate "
                    + "                                     and ((cc.commissionpayablesales = 'Y' and cc.salesemployee_id is not null) or "
                    + "                                          (cc.commissionpayableaccmngr = 'Y' and cc.accountmanager_id is not null)),"
                    + "   invoiceheader ih left outer join (routestop rs join (route r join employee drv "
                    + "                                                     on drv.employee_id = r.driver_id and r.commissionpayabledriver = 'Y') "
                    + "                                    on r.route_id = rs.route_id ) "
                    + "                  on ih.deltocustomer_link_id = rs.customer_id ";
            String sqlWhere =
                        "where ar.commissioncalculated = 'N' "
                        + "      and ar.debitcredit = 'D' "
                        + "      and ar.artransactiontype_id = art.artransactiontype_id and art.typenumber = 1"
                        + "      and ar.invoiceheader_id = ih.invoiceheader_id "
                        + "      and ar.businessunit_id = ? ";
            // Ordering by column positions: 1 is the AR transaction id, 4 the turnover group, 10
            // the contract id; the loop depends on this grouping.
            String orderBy = "order by 1 asc, 4 asc, 10 desc ";
            // The first branch takes the route straight from the invoice header; the second only
            // applies when the invoice has no route and finds the driver through a route stop
            // active on the transaction date.
            String sqlStatement =
                    sqlSelect + sqlFromUSInvoice + sqlWhere
                    + " union "
                    + sqlSelect + sqlFromPeriodicalInvoice + sqlWhere
                    + " and ih.route_id is null and rs.dateactive <= ar.artransactiondate and rs.dateinactive > ar.artransactiondate "
                    + orderBy;
            stmt = conn.prepareStatement(sqlStatement);
            // Both halves of the union carry the same business unit parameter, one per copy of
            // sqlWhere.
            stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
            stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
            rs = stmt.executeQuery();
            long lastARTrans = -1;
            long lastTG = -1;
            ARTransaction arTrans = null;
            TurnoverGroup tgr = null;
            long id = -1;

            Employee driver = null;
            double driverCommission = 0;
            Employee sales = null;
            double salesCommission = 0;
            Employee manager = null;
            double managerCommission = 0;
            boolean newAR = false;
            boolean newTG = false;
            double plantCommission = 0;
            while (rs.next() ) {
                id = rs.getLong(1);
                // Rows arrive ordered by transaction id, then turnover group, then contract id
                // descending, so all rows of one AR transaction are adjacent; a change of id marks
                // the first row of a new transaction and triggers one load of it.
                newAR = lastARTrans != id;
                if (newAR) {
                    lastARTrans = id;
                    arTrans = new ARTransaction(id);
                    pdARTransaction.loadInfo(arTrans);
                }
                id = rs.getLong(4);
                // A null turnover group comes from the outer join to artransactiondetail finding
                // no detail; the group state is reset so the next row with a group is treated as
                // new, and only the first row of the transaction records the commission link.
                if ( rs.wasNull() ) { // no detail info available
                    newTG = false;
                    lastTG = -1;
                    tgr = null;
                    if (newAR)
                        updateARTransaction_SQCommission(sqHeader, arTrans);
                    continue;
                } else
                    newTG = (lastTG != id) && (id >= 0);
                if (newTG) {
                    lastTG = id;
                    tgr = new TurnoverGroup(id);
                }
                plantCommission = rs.getDouble(5);

                // Employee ids and percentages are refreshed only when the transaction or turnover
                // group changes; on other rows the values from the earlier row of the same pair
                // stay in use.
                if ( newTG || newAR) {
                    id = rs.getLong(8);
                    if (rs.wasNull()) {
                        driver = null;
                        driverCommission = 0;
                    } else {
                        driver = new Employee(id);
                        driverCommission = rs.getDouble(9);
                    }
                    id = rs.getLong(11);
                    if (rs.wasNull()) {
                        sales = null;
                        salesCommission = 0;
                    } else {
                        sales = new Employee(id);
                        salesCommission = rs.getDouble(12);
                    }
                    id = rs.getLong(13);
                    if (rs.wasNull()) {
                        manager = null;
                        managerCommission = 0;
                    } else {
                        manager = new Employee(id);
                        managerCommission = rs.getDouble(14);
                    }
                    // When createARCommissions returns false, the rest of the row is skipped, so
                    // updateARTransaction_SQCommission is not called for that row even when it
                    // starts a new transaction.
                    if (driver != null || sales != null || manager != null) {
                        if ( ! createARCommissions( arTrans, tgr, driver, sales, manager, plantCommission
                                , driverCommission, salesCommission, managerCommission) )
                            continue;
                    }
                }

                // The link record and the commission flag are written once per transaction, on its
                // first row, after its first turnover group has been handled.
                if (newAR)
                    updateARTransaction_SQCommission(sqHeader, arTrans);

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {}
        }
    }

}
