package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.garment.rentbm1cpwmax.SQWearerInventoryProcessing;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/*
 * Runs the status quo jobs: it walks the business units of a plant, creates or reuses
 * the status quo header for each one, dispatches to the matching calculation
 * step by job type, and writes the summary log.
 */
@Service
@Scope(value = "prototype")
public class StatusQuoScheduledProcess implements MethodObject
{

    ABSResourceBundle res;

    private Session session;

    private PDStatusQuoHeader pdStatusQuoHeader;
    private PDSizeDefinition pdSizeDefinition;
    private PDBusinessUnit pdBusinessUnit;
    private PDProcess pdProcess;

    private int debugLevel;
    private String plantCode = "";
    private long sizeStarID = -1;
    private String[] descriptionSQ = new String[18];

    private int commissionExtension;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Runs one status quo job for one plant process. Types 10 and 11 return right after their
     * compress or clean-up step. Every type except 17 walks the business unit pairs returned by a
     * query. Type 17 walks every business unit of the plant, using each one as both process and
     * invoice unit. An exception is logged, the transaction is rolled back, and the exception is
     * rethrown only when it is a ServerArchipelException.
     */
    private void runSQ(PlantProcess plantprocess,
                       ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed,
                       boolean runFromInvoiceGeneration, long customerID) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rs = null;
        Date sqDate = new Date(plantprocess.getLastRun().getTime());

        StatusQuoHeader sqHeader = null;
        // Fallback start date for types 4 and 8 when no previous run is found. Because it is kept
        // across loop iterations, a later unit without a previous run reuses the date found for an
        // earlier unit.
        Timestamp prevRunDate = new Timestamp(
                ABSDateUtils.getDateFromYearMonthDay(1900, 1, 1).getTime());
        BusinessUnit processBU = null;
        BusinessUnit invoiceBU = null;

        // To calculate totals
        int countSQResidualValueOK = 0;
        int countSQResidualValueFailed = 0;
        long countSQLeaseCirc = 0;
        long countSQLeaseStock = 0;
        long countSQLeaseChangedCO = 0;
        long countSQLeasePrice = 0;
        long countSQStockChargeCustomerOwned = 0;
        long countSQStockChargeLease = 0;
        long countSQStockChargeCustomerRelated = 0;
        long countSQStockChargeGeneral = 0;

        // Read once per run and kept in a field, so helper steps see the same size id for every
        // business unit.
        sizeStarID = pdSizeDefinition.getSizeStarID();

        fillDescriptionSQ(pdProcess.getCollection(null), descriptionSQ);
        // The job type comes from the process id through getSQType, not from the process itself.
        // An unmapped process id falls back to type 1.
        int sqType = getSQType(plantprocess);
        debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "DEBUG_LEVEL");
        boolean atLeastOneSQWasRun = false;
        try
        {
            // Compress and clean-up jobs do not run per business unit
            if (sqType == 10
                    || sqType == 11)
            {
                switch (sqType)
                {
                    case 10:

                        // Called with 1 and then 2, using the same retention setting each time.
                        compressSQItemsAndSetsInCirculation(1,
                                                            logOk, logFailed,
                                                            SQProcessSystemSettingHelper.getIntValue(
                                                                    plantprocess,
                                                                    session,
                                                                    "KEEPDETAILEDSQINFO"));

                        compressSQItemsAndSetsInCirculation(2,
                                                            logOk, logFailed,
                                                            SQProcessSystemSettingHelper.getIntValue(
                                                                    plantprocess,
                                                                    session,
                                                                    "KEEPDETAILEDSQINFO"));
                        break;
                    case 11:

                        cleanUpSQ(logOk, logFailed,
                                  SQProcessSystemSettingHelper.getIntValue(plantprocess,
                                                                           session,
                                                                           "KEEPSQINFO"));
                        break;
                    default:
                        break;
                }

                return;
            }

            // Type 17 skips the query loop and is handled after it.
            if (sqType != 17)
            {
                // Reset the circulation totals of the plant before the item circulation runs
                if (sqType == 1 || sqType == 14)
                {
                    // Prepared here but executed only once, at the first unit that gets past the
                    // header checks. It is closed right after it runs, so it must not be executed
                    // a second time.
                    stmtPLPC = conn.prepareStatement(getSqlForUpdateTotalInCirculation());
                    stmtPLPC.setLong(1, plantprocess.getPlant().getID());
                }

                // Type 4 is driven by the units that manage stockrooms. That query returns the
                // same id and code twice, so the process and invoice unit are always equal for it.
                // Every other type is driven by the distinct unit pairs in customer activities.
                stmt = conn.prepareStatement(sqType == 4 ? getSQLForManagedByBUStockrooms() : getSQLForCustomerActivities());
                stmt.setLong(1, plantprocess.getPlant().getID());
                rs = stmt.executeQuery();
                boolean first = true;
                while (rs.next())
                {
                    int idx = 1;
                    processBU = new BusinessUnit(rs.getLong(idx++));
                    invoiceBU = new BusinessUnit(rs.getLong(idx++));
                    processBU.setCode(rs.getString(idx++));
                    // idx is not incremented here, so the fourth column is the last one read.
                    // Adding a column needs idx++ here.
                    invoiceBU.setCode(rs.getString(idx));
                    logOk.addMessageLinePlusNewLine("");
                    logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_BU") + " " + processBU.getCode() + "/" + invoiceBU.getCode());
                    long sqHeaderID = -1;
                    // Types 1, 7, 14 and 15 use the overload with the two extra arguments -1 and
                    // -2. Every other type uses the shorter overload.
                    if (sqType != 1 && sqType != 7
                            && sqType != 14
                            && sqType != 15)
                    {
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(
                                plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()),
                                plantprocess.getFrequency(),
                                sqType,
                                invoiceBU.getID(),
                                processBU.getID());
                    }
                    else
                    {
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(
                                plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()),
                                plantprocess.getFrequency(),
                                sqType,
                                invoiceBU.getID(),
                                processBU.getID(),
                                -1,
                                -2);
                    }
                    if (sqType == 4)
                    {
                        // For type 4 this check always holds, because the stockroom query returns
                        // the same id for both units.
                        if (processBU.getID() == invoiceBU.getID())
                        {
                            try
                            {
                                // A failure here is logged and swallowed, so the run goes on with
                                // the previous start date.
                                Timestamp timestamp = getPreviousSQRun(processBU.getID(), invoiceBU.getID(), sqType);
                                if (timestamp != null)
                                {
                                    prevRunDate = timestamp;
                                }
                            }
                            catch (Exception e)
                            {
                                ExceptionHandlerServer.handle(e);
                            }
                        }
                    }
                    if (sqType == 8)
                    {
                        try
                        {
                            Timestamp timestamp = getPreviousSQRun(processBU.getID(), invoiceBU.getID(), sqType);
                            if (timestamp != null)
                            {
                                prevRunDate = timestamp;
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    // Do not save non-continuous types

                    boolean save = true;

                    // For these types the header is never passed to the delete-or-update step
                    // after the calculation. Type 1000 also gets no header created below.
                    if (sqType == -5
                            || sqType == 13
                            || sqType == 1
                            || sqType == 1000
                    )
                    {
                        save = false;
                    }

                    if (sqHeaderID > -1 &&
                            (sqType == 1 || sqType == 7
                                    || sqType == 14
                                    || sqType == 15))
                    {
                        sqHeader = new StatusQuoHeader(sqHeaderID);
                        pdStatusQuoHeader.loadInfo(sqHeader);
                    }

                    // A header that already exists for types 5, 1, 7, 14 and 15 is reused instead
                    // of ending the unit. For type 5 the calculation then runs again on the loaded
                    // header.
                    if (
                            (sqType == 5) && sqHeaderID > -1
                                    || ((sqType == 1 || sqType == 7
                                    || sqType == 14
                                    || sqType == 15) && sqHeaderID > -1)
                    )
                    {
                        if (sqType == 5)
                        {
                            sqHeader = new StatusQuoHeader(sqHeaderID);
                            pdStatusQuoHeader.loadInfo(sqHeader);
                        }

                        if (sqType != 5)
                        {
                            // Types 1 and 7 move a header from subtype 1 to 2, and types 14 and 15
                            // move it from subtype 0 to 2. In every case the unit is then skipped
                            // with continue, so no circulation is recalculated.
                            if ((sqType == 1 || sqType == 7) && sqHeader.getSubType() == 1)
                            {
                                sqHeader.setSubType(2);
                                pdStatusQuoHeader.store(sqHeader);
                            }

                            else if ((sqType == 14
                                    || sqType == 15) && sqHeader.getSubType() == 0)
                            {
                                sqHeader.setSubType(2);
                                pdStatusQuoHeader.store(sqHeader);
                            }

                            else
                            {
                                logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            }
                            continue;
                        }
                    }

                    else if (sqHeaderID > -1)
                    {
                        logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                        continue;
                    }
                    else
                    {
                        try
                        {
                            if (sqType != 1000)
                            {
                                if (sqType == 14)
                                {
                                    // Type 14 always creates a saved header, even though the save
                                    // flag is true for it anyway.
                                    sqHeader = createSQHeader(processBU, invoiceBU, sqType, sqDate, true, plantprocess.getAbsLogProcessJob());
                                }
                                else
                                {
                                    sqHeader = createSQHeader(processBU, invoiceBU, sqType, sqDate, save, plantprocess.getAbsLogProcessJob());
                                }
                            }
                        }
                        catch (UniqueConstrainedException uce)
                        {
                            // A duplicate key means another run created the same header in the
                            // meantime. It is reported as already run, not as a failure.
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            continue;
                        }
                    }

                    // Reset the circulation totals only once per run
                    if (first && (sqType == 1 || sqType == 14))
                    {
                        // Executed and committed before any circulation is calculated, so the
                        // reset totals are visible to the steps that follow.
                        synchronized (this)
                        {
                            stmtPLPC.executeUpdate();
                            stmtPLPC.close();
                            Transaction.commit();
                            first = false;
                        }
                    }

                    switch (sqType)
                    {

                        case -5:
                            // The residual value job stops when the history module is present.
                            // Type 1000 requires that module. plantCode is set only in
                            // writeLogForSQ for type 7, so its starting value is "".
                            if (systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.RESIDUALVALUEHISTORY))
                            {
                                logFailed.addMessageLinePlusNewLine(res.getString("msgRESIDUALVALUEHISTORYModule"));
                                break;
                            }
                            writeLogSQResidualValueBegin(logOk, sqHeader);

                            // The result is two counts: index 0 holds the units that succeeded and
                            // index 1 the ones that failed. They are added to the totals for the
                            // summary.
                            int[] result = Main.getBean(ProcessSQResidualValue.class).runSQResidualValue(sqHeader, logOk, SQProcessSystemSettingHelper.getBooleanValue(plantprocess, session, "FREEZERESVALUEQUITWEARER"), plantprocess);
                            countSQResidualValueOK += result[0];
                            countSQResidualValueFailed += result[1];
                            break;

                        case 1:
                        case 14:
                            createSQItemsInCirculation(sqHeader, logOk, logFailed,
                                                       SQProcessSystemSettingHelper.getBooleanValue(plantprocess, session, "SQONWEARERLEVEL"),
                                                       SQProcessSystemSettingHelper.getBooleanValue(plantprocess, session, "INVOICEREPLACEMENTS"),
                                                       SQProcessSystemSettingHelper.getBooleanValue(plantprocess, session, "INVOICESUBSTITUTES"),
                                                       plantprocess.getPlant());
                            updateVariationSQItemsInCirculation(sqHeader);
                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));
                            break;
                        case 2:
                            boolean updateWICW = false;
                            // Weekly change charging is updated only when both settings agree. The
                            // change count must be tied to the maximum with mode 2.
                            updateWICW = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "CHARGEWASHCOGCHG/WEEK")
                                        && systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CHANGESWEEKRELATEDTOMAX") == 2;
                            createSQSetsInCirculation(sqHeader,
                                                      SQProcessSystemSettingHelper.getBooleanValue(plantprocess, session, "SQSETONWEARERLEVEL"),
                                                      SQProcessSystemSettingHelper.getBooleanValue(plantprocess, session, "SQSETCOMPRESSSIZES"),
                                                      updateWICW,
                                                      plantprocess.getPlant());
                            updateVariationSQSetsInCirculation(sqHeader,
                                                               SQProcessSystemSettingHelper.getBooleanValue(plantprocess, session, "SQSETONWEARERLEVEL"));
                            break;
                        case 3:
                            createSQWearer(sqHeader, SQProcessSystemSettingHelper.getIntValue(plantprocess, session, "CHARGELOCKERSINUSE"));
                            updateVariationSQWearer(sqHeader);
                            break;
                        case 4:
                            createSQQuantity(sqHeader, logOk, logFailed, prevRunDate);
                            break;
                        case 5:
                            // The four entries are circulation, stock, changed customer-owned and
                            // price. They are added to the totals in that order.
                            long[] resultLease = createSQLease(sqHeader, logOk, logFailed, runFromInvoiceGeneration, customerID);
                            countSQLeaseCirc += resultLease[0];
                            countSQLeaseStock += resultLease[1];
                            countSQLeaseChangedCO += resultLease[2];
                            countSQLeasePrice += resultLease[3];
                            break;
                        case 6:
                            // The result order is customer-owned, customer-related, general,
                            // lease. It differs from the argument order later passed to
                            // writeLogSQStockCharge.
                            long[] resultStockCharge = createSQStockCharge(sqHeader);
                            countSQStockChargeCustomerOwned += resultStockCharge[0];
                            countSQStockChargeCustomerRelated += resultStockCharge[1];
                            countSQStockChargeGeneral += resultStockCharge[2];
                            countSQStockChargeLease += resultStockCharge[3];
                            break;
                        case 7:
                        case 15:
                            createSQMatsInCirculation(plantprocess.getPlant(), sqHeader);
                            updateVariationSQMatsInCirculation(sqHeader);
                            break;

                        case 9:
                            createSQCostsPBA(sqHeader, logOk, logFailed);
                            break;
                        case 8:
                            updateSQOnSiteInventory(sqHeader, new Date(prevRunDate.getTime()));
                            break;
                        case 12:
                            // commissionExtension is never set in this class, so it keeps its
                            // default of 0 unless set elsewhere.
                            if (commissionExtension == 0)
                            {
                                createSQCommission(sqHeader);
                            }
                            else
                            {
                                createSQCommissionExtension(sqHeader, logOk, logFailed);
                            }
                            break;
                        case 13:
                            createSQMaxItemsInCirculation(sqHeader, logOk, logFailed);
                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));
                            break;
                        case 16:
                            Main.getBean(SQWearerInventoryProcessing.class).createSQWearerInventory(sqHeader, logOk, logFailed);
                            break;
                        case 1000:
                            if (!systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.RESIDUALVALUEHISTORY))
                            {
                                logFailed.addMessageLinePlusNewLine(res.getString("msgNoRESIDUALVALUEHISTORYModule"));
                                break;
                            }
                            // The history runs once per job, for the first unit only. It shares
                            // the first flag with the circulation reset.
                            if (first)
                            {
                                runSQResidualValueHistory(logOk, logFailed, plantprocess.getAbsLogProcessJob().getID());
                            }
                            // This case falls through into default, which only breaks.
                            first = false;
                        default:
                            break;
                    }

                    if (save)
                    {
                        // When deleteSQHeader returns true, it is reported as no data. Otherwise
                        // the header is updated and counts toward the summary.
                        if (!deleteSQHeader(sqHeader))
                        {
                            updateSQHeader(sqHeader);
                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));
                        }

                        else
                        {
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_no_data"), 2);
                        }
                        logOk.addMessageLinePlusNewLine("");
                    }
                }

                // The summary is written only when at least one unit was processed. Types 1 and 13
                // also set the flag inside their switch cases.
                if (atLeastOneSQWasRun)
                {
                    logOk.addMessageLinePlusNewLine("");
                    logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_summary"));
                    logOk.addMessageLinePlusNewLine("");

                    writeLogForSQ(plantprocess, logOk, sqDate, sqType,
                                  countSQResidualValueOK, countSQResidualValueFailed,
                                  countSQLeaseCirc, countSQLeaseStock, countSQLeaseChangedCO, countSQLeasePrice,
                                  countSQStockChargeCustomerOwned, countSQStockChargeLease, countSQStockChargeCustomerRelated, countSQStockChargeGeneral);
                }
                return;
            }

            // Type 17 runs once for every business unit of the plant
            List<BusinessUnit> businessUnits = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantprocess.getPlant().getID());
            if (businessUnits != null && !businessUnits.isEmpty())
            {
                for (BusinessUnit bu : businessUnits)
                {
                    processBU = bu;
                    invoiceBU = bu;
                    logOk.addMessageLinePlusNewLine("");
                    logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_BU") + " " + processBU.getCode() + "/" + invoiceBU.getCode());
                    // The return value is not used. For type 17, every unit goes to
                    // createSQAndFillSQARAGING, whether or not a header already exists.
                    pdStatusQuoHeader.existsStatusQuoForDate(
                            plantprocess.getPlant(),
                            new Date(plantprocess.getLastRun().getTime()),
                            plantprocess.getFrequency(),
                            sqType,
                            invoiceBU.getID(),
                            processBU.getID(),
                            -1,
                            -2);
                    // Called through the proxy so that the bean's own proxying applies to this
                    // call, which it would not for a plain this-call. The returned header is
                    // carried over to the next unit.
                    sqHeader = runThroughProxy(this).createSQAndFillSQARAGING(plantprocess, logOk, sqDate, sqType, sqHeader,
                                                                             processBU, invoiceBU);
                }
                return;
            }
            // Reached only when the plant has no business units.
            logOk.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
            logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
        }
        catch (Exception ex)
        {

            // A failure is tied to a unit only after the first row has been read. Before that it
            // is only logged and rolled back.
            if (logFailed != null && processBU != null && invoiceBU != null)
            {
                logOk.addMessageLinePlusNewLine(
                        res.getString("msgSQ_2") + " " + processBU.getID() + "/" + invoiceBU.getID() + "/" + sqDate, 3);
                logFailed.addMessageLinePlusNewLine(
                        res.getString("msgSQ_2") + " " + processBU.getID() + "/" + invoiceBU.getID() + "/" + sqDate, 3);
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            Transaction.rollback();
            if (ex instanceof ServerArchipelException)
            {
                throw (ServerArchipelException) ex;
            }
        }
        finally
        {
            // Both statements are closed on every path, including the early returns. stmtPLPC may
            // already have been closed after the reset ran.
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtPLPC);
        }

    }

    /**
     * Maps a process id to an internal job type. The two numbering schemes differ: for example,
     * process 5 maps to -5, 6 to 7, 7 to 13 and 23 to 5. Any id not listed here runs as type 1.
     */
    private int getSQType(PlantProcess plantprocess)
    {
        long rc = plantprocess.getProcess().getID();

        switch ((int) rc)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return -5;
            case 6:
                return 7;
            case 7:
                return 13;
            case 23:
                return 5;
            case 24:
                return 6;
            case 30:
                return 8;
            case 36:
                return 9;
            case 38:
                return 11;
            case 39:
                return 10;
            case 51:
                return 12;
            case 124:
                return 1000;
            case 165:
                return 16;
            case 71:
                return 14;
            case 72:
                return 15;
            case 88:
                return 17;
            default:
                return 1;
        }
    }

    private String getSQLForCustomerActivities()
    {

        return "select distinct a.processbusinessunit_id, a.invoicebusinessunit_id, b.code, c.code " +
                " from customeractivities a, businessunit b, businessunit c " +
                " where a.processbusinessunit_id = b.businessunit_id and " +
                "       a.invoicebusinessunit_id = c.businessunit_id and " +
                "       b.plant_id = ?";
    }

    private String getSQLForManagedByBUStockrooms()
    {

        return "select distinct SR.MANAGEDBYBU_ID, SR.MANAGEDBYBU_ID, BU.CODE, BU.CODE\n" +
                "from STOCKROOM SR join BUSINESSUNIT BU on SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\n" +
                "where BU.PLANT_ID =?";
    }

    /**
     * Sets both circulation totals to zero for customer products whose merchandise type is 2 and
     * which are tied through a customer activity to a business unit of this plant.
     */
    private String getSqlForUpdateTotalInCirculation()
    {
        return "update productlistpercustomer plpc\n" +
                "set plpc.totalincirculation = 0, plpc.totalincirculationcharged = 0\n" +
                "   where 2 = (select p.typeofmerchandise\n" +
                "              from product p\n" +
                "             where plpc.product_id = p.product_id)\n" +
                "   and exists (select 1 \n" +
                "from product p, productgroup pg, customeractivities ca, businessunit bu\n" +
                "where p.product_id = plpc.product_id\n" +
                "and pg.productgroup_id = p.productgroup_id\n" +
                "and pg.activity_id = ca.activity_id\n" +
                "and ca.customer_id = plpc.customer_id\n" +
                "and ca.processbusinessunit_id = bu.businessunit_id\n" +
                "and bu.plant_id = ? )";
    }


    /**
     * Writes the closing summary for the given job type. Types 14, 15, 8, 12, 17, 10, 11 and 1000
     * write nothing here.
     */
    private void writeLogForSQ(final PlantProcess plantprocess, ScheduledProcessLogFile logOk, Date sqDate,
                               final int sqType, int countSQResidualValueOK, int countSQResidualValueFailed,
                               long countSQLeaseCirc, long countSQLeaseStock, long countSQLeaseChangedCO, long countSQLeasePrice,
                               long countSQStockChargeCustomerOwned, long countSQStockChargeLease,
                               long countSQStockChargeCustomerRelated, long countSQStockChargeGeneral
    ) throws ServerArchipelException
    {

        switch (sqType)
        {
            case -5:
                writeLogSQResidualValueEnd(logOk, countSQResidualValueOK, countSQResidualValueFailed);
                break;
            case 1:
                writeLogSQItemsInCirculation(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            case 2:
                writeLogSQSetsInCirculation(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            case 3:
                writeLogSQWearer(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            case 4:
                writeLogSQQuantity(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            case 5:
                writeLogSQLease(logOk, countSQLeaseCirc, countSQLeaseStock, countSQLeaseChangedCO, countSQLeasePrice);
                break;
            case 6:
                writeLogSQStockCharge(logOk, countSQStockChargeCustomerOwned, countSQStockChargeCustomerRelated, countSQStockChargeGeneral, countSQStockChargeLease);
                break;
            case 7:
                // Type 7 sets plantCode, which the module checks for types -5 and 1000 read later
                // in the same instance.
                plantCode = plantprocess.getPlant().getCode();
                writeLogSQMatsInCirculation(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            case 9:
                writeLogSQCostsPBA(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            case 13:
                writeLogSQMaxItemsInCirculation(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            case 16:
                Main.getBean(SQWearerInventoryProcessing.class).writeLogSQWearerInventory(plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                break;
            default:
                break;
        }
    }

}
