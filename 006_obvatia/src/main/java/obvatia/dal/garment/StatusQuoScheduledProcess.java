package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionCommission;
import obvatia.dal.billing.PDARTransactionDetail;
import obvatia.dal.billing.PDCommissionDetail;
import obvatia.dal.billing.PDEmployeeTurnoverGroup;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDPlantTurnoverGroup;
import obvatia.dal.billing.PDSQCommission;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSupplierProductPrice;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import jakarta.annotation.PostConstruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.garment.rentbm1cpwmax.SQWearerInventoryProcessing;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import obvatia.bl.garment.SQWearer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.SQLException;
import java.util.Comparator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerFunction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQStockQuantity;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.util.SelectionCriteria;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.util.ABSNumberUtils;
import java.time.LocalDate;
import obvatia.util.ABSCalendar;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQLeaseDetail;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.SQOnSiteInventory;
import java.util.Collection;
import java.util.HashMap;
import obvatia.bl.garment.SQCostsPBA;
import java.util.Locale;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.SQCommission;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.CustomerLink;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {

    ABSResourceBundle res;

	private Session session;
	private StockRoomService stockRoomService;

	private PDStatusQuoHeader pdStatusQuoHeader;
	private PDSQItemInCirculation pdSQItemInCirculation;
	private PDSQSetInCirculation pdSQSetsInCirculation;
	private PDSQMatInCirculation pdSQMatsInCirculation;
	private PDSupplierProductPrice pdSupplierProductPrice;
	private PDSQWearer pdSQWearer;
	private PDSQCostsPBA pdSQCostsPBA;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDStockRoom pdStockRoom;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private PDStockReservationPerGrade pdStockReservationPerGrade;

	private PDSQStockQuantity pdSQStockQuantity;
	private PDCommissionDetail pdCommissionDetail;

	/**
	 * Fixed code used for the residual value entries of the status quo.
	 */
	private static final int SQ_RESIDUAL_VALUE = -5;

	private PDSQLease pdSQLease;
	private PDSQStockCharge pdSQStockCharge;
	private PDUniqueItem pdUniqueItem;
	private PDCustomer pdCustomer;
	private PDSQOnSiteInventory pdSQOnSiteInventory;
	private PDBusinessUnit pdBusinessUnit;
	private PDPlant pdPlant;
	private PDCountry pdCountry;
	private PDCurrency pdCurrency;
	private PDProcess pdProcess;
	private PDARTransaction pdARTransaction;
	private PDSQCommission pdSQCommission;
	private PDARTransactionCommission pdARTransactionCommission;
	private PDARTransactionDetail pdARTransactionDetail;
	private PDPlantTurnoverGroup pdPlantTurnoverGroup;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDTurnoverGroup pdTurnoverGroup;
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private PDContractsPerCustomer pdContractsPerCustomer;
	private PDInvoiceLineType pdInvoiceLineType;
	private PDEmployee pdEmployee;
	private PDContract pdContract;
    
	private int debugLevel;

	private String plantCode = "";
	private long sizeStarID = -1;
	/**
	 * Holds the 18 description texts used by the status quo run.
	 */
	private String[] descriptionSQ = new String[18];
	private String absBEGIN = "abs(";
	private String absEND = ")";
	private boolean checkInvoicedBU = true;
	private int commissionExtension;
	private PDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
	private AppServerCache appServerCache;
	
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * The session and resource bundle are bound at construction, so each instance must be created
	 * on the thread whose session it serves; prototype scope gives every caller its own instance
	 * and its own per-run fields such as plantCode and commissionExtension.
	 */
	public StatusQuoScheduledProcess() {
		this.session = ServerSessionMgr.getCurrentSession();	
        res = ABSResourceBundle.getBundle("SQMessages_Res", session.getLocale());
	}

	@PostConstruct
	private void postConstruct() throws ServerArchipelException {
		// Without a current business unit, checkInvoicedBU keeps its default of true until runSQ
		// resets it for a specific plant.
		if (session.getCurrentBusinessUnit() != null) {
			checkInvoiceBu(session.getCurrentBusinessUnit().getPlant());
		}
	}
	private long getSysUserID() {
		return this.session.getSysUserProfile().getID();
	}

	/*
	 * run status quo process for a scheduled plant process
	 */

	public void runSQ(PersistentObject obj) throws ServerArchipelException {

		// Refreshes checkInvoicedBU for the plant of the scheduled process, because the value set
		// in postConstruct came from the session's business unit and may belong to another plant.
		this.checkInvoiceBu(((PlantProcess) obj).getPlant());
			

		PlantProcess plantprocess = (PlantProcess) obj;
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		plantCode = plantprocess.getPlant().getCode();
		long absLogProcessJobID = -1L;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		// A job ID is attached only when the destination setting is non-negative and not 1, so
		// with any other value the OK log is written without an AbsLogProcessJob link.
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}
		logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
				ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, settingLogDestination);
		// Only this log carries the process job ID and the configured log destination; the failure
		// log below always gets -1 and destination 1.
		logOk.addMessageLinePlusNewLine("");
		logOk.addMessageLinePlusNewLine("SystemSetting : CheckInvoiceBu = " + this.checkInvoicedBU,
				5);
		logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
				ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, -1L, 1);

		// A missing or unreadable COMMISSIONEXTENSION setting does not stop the run: it is
		// recorded in both logs and commissionExtension falls back to 0.
		try {
				commissionExtension = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "COMMISSIONEXTENSION");
			
		} catch (Exception e) {
			logFailed.addMessageLinePlusNewLine("System Setting COMMISSIONEXTENSION not found for plant "
					+ plantprocess.getPlant().getCode(), 3);
			logOk.addMessageLinePlusNewLine("System Setting COMMISSIONEXTENSION not found for plant "
					+ plantprocess.getPlant().getCode(), 3);
			commissionExtension = 0;
		}
		
		// The false flag and -1 customer ID select the scheduled run over all data, unlike the
		// invoicing entry point, which passes true and a single customer.
		runSQ(plantprocess, logOk, logFailed, false, -1L);
		// Both log files are ended only when the run returns normally; an exception from runSQ
		// skips these calls.
		logOk.end();
		logFailed.end();

	}
	
	/**
	 * Builds a transient PlantProcess for process 23 on the current business unit's plant, stamped
	 * with the current time, and runs the lease part for one customer only; a session without a
	 * current business unit fails here.
	 */
	public void runSQLeaseFromInvoicing(long customerID) throws ServerArchipelException {
		PlantProcess pp = new PlantProcess(23L);
		pp.setLastRun(Timestamp.valueOf(LocalDateTime.now()));
		pp.setProcess( new obvatia.bl.applicationaccess.Process(23L));
		pp.setPlant(session.getCurrentBusinessUnit().getPlant());
		
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		plantCode = pp.getPlant().getCode();
		// Unlike runSQ, both logs use the plant's log destination setting, the OK log gets the
		// "_Ok" suffix, and no process job ID is passed.
		logOk = new ScheduledProcessLogFile(pp.getProcess().getLogFileName(),
				ABSStringUtils.getTimestampToString(pp.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(pp.getPlant()));
		logOk.addMessageLinePlusNewLine("");
		logFailed = new ScheduledProcessLogFile(pp.getProcess().getLogFileName(),
				ABSStringUtils.getTimestampToString(pp.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(pp.getPlant()));

		runSQ(pp, logOk, logFailed, true, customerID);
		logOk.end();
		logFailed.end();

	}
	
	/**
	 * The function's return value is read but discarded; only its side effects matter. The
	 * connection is not closed here, only the statement.
	 */
	public void runExportInvoicesToEtra(PlantProcess plantprocess) throws Exception {
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall("{? = call Pack_EtraExport_Rus.Export( ? )}");
            stmt.registerOutParameter(1, Types.DOUBLE);
            stmt.setLong(2, plantprocess.getID());
            stmt.execute();
            stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }
	}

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
                    if (sqType == SQ_RESIDUAL_VALUE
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

                        case SQ_RESIDUAL_VALUE:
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
                return SQ_RESIDUAL_VALUE;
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
            case SQ_RESIDUAL_VALUE:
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

	/**
	 * Creates all necessary Status Quo Header.
	 * 
	 * @param plantprocess The Plant Process that is running this process.
	 * @param logOk The Scheduled Process log file.
	 * @param sqDate The Date to use for the Status Quo.
	 * @param sqType The Status Quo Type to use.
	 * @param sqHeader The Status Quo Header to use.
	 * @param processBU The Process Business Unit.
	 * @param invoiceBU The Invoice Business Unit.
	 * @throws ServerArchipelException General exception.
	 * @throws SQLException Thrown by sql jobs.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public StatusQuoHeader createSQAndFillSQARAGING(PlantProcess plantprocess, 
			ScheduledProcessLogFile logOk, Date sqDate, int sqType, 
			StatusQuoHeader sqHeader, BusinessUnit processBU, BusinessUnit invoiceBU)
			throws ServerArchipelException, SQLException {
		
		long sqHeaderID;
		
		// A header that already exists for this key surfaces as a unique-constraint violation. The
		// run is then logged as already done, and the caller's sqHeader is returned unchanged.
		try{
			sqHeader = createSQHeader(processBU, invoiceBU, sqType, sqDate, true,
					plantprocess.getAbsLogProcessJob());
		}catch (UniqueConstrainedException uce){
			logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
			return sqHeader;
		}
		// Read after creation because createInfo is expected to replace the -1 placeholder ID with
		// the stored key.
		sqHeaderID = sqHeader.getID();
		
		// An ID still at the -1 placeholder, or any non-positive ID, means no stored header, so no
		// aging lines are filled.
		if (sqHeaderID > 0){
			// nog te boek stellen StatusQuoARAging
			pdStatusQuoHeader.fillSQARAging(sqHeaderID, plantprocess.getAbsLogProcessJob().getID());
		}
		return sqHeader;
	}

	/**
	 * Handles the creation of Status Quo Header.
	 * 
	 * @param processBU The Process Business Unit.
	 * @param invoiceBU The Invoice Business Unit.
	 * @param sqType The Status Quo Type to use.
	 * @param sqDate The Date to use for the Status Quo.
	 * @param save Whether to save the new Status Quo header.
	 * @param absLogProcessJob The log process job.
	 * @return A Status Quo header.
	 * @throws ServerArchipelException General exception.
	 */
	private StatusQuoHeader createSQHeader(BusinessUnit processBU, BusinessUnit invoiceBU, 
			int sqType, Date sqDate, boolean save, AbsLogProcessJob absLogProcessJob)
			throws ServerArchipelException {
		
		// -1 marks a header that has not been stored yet.
		StatusQuoHeader sqHeader = new StatusQuoHeader(-1);
		
		sqHeader.setSubType(0);
		// The incoming type code is remapped before it is stored, and the order of these checks
		// matters. 14 becomes type 1 with sub type 1. 15 becomes type 7 with sub type 1. 17
		// becomes 14. Because the 17 check runs last, a 17 ends as 14 and is not turned into 1.
		// Moving it above the 14 check would store 17 as type 1, sub type 1.
		if (sqType == 14){
			sqHeader.setSubType(1);
			sqType = 1;
		}
		if (sqType == 15){
			sqHeader.setSubType(1);
			sqType = 7;
		}
		if( sqType == 17){
			sqType = 14;
		}
		sqHeader.setProcessBusinessUnit(processBU);
		if (checkInvoicedBU){
			sqHeader.setInvoiceBusinessUnit(invoiceBU);
		} else {
			sqHeader.setInvoiceBusinessUnit(processBU);
		}
		sqHeader.setStatusQuoDate(sqDate);
		sqHeader.setStatusQuoType(sqType);
		// The total starts at 0; updateSQHeader adds line sums onto it.
		sqHeader.setTotalQuantity(0);
		// The year comes from the week numbering, not the calendar date. This keeps it in step
		// with the week number around the turn of the year.
		sqHeader.setYear(ABSDateUtils.getYearNumberOfWeek(sqDate));
		sqHeader.setMonth(ABSDateUtils.getMonthNumber(sqDate));
		sqHeader.setWeek(ABSDateUtils.getWeekNumber(sqDate));
		sqHeader.setAbsLogProcessJob(absLogProcessJob);
		// When save is false, the header is built only in memory and keeps the -1 ID.
		if (save) {
			pdStatusQuoHeader.createInfo(sqHeader);
		}

		return sqHeader;
	}

	/**
	 * Handles the deletion of Status Quo Header.
	 * 
	 * @param sqHeader The Status Quo Header to use.
	 * @return True or false, depending on success.
	 * @throws ServerArchipelException General exception.
	 */
	private boolean deleteSQHeader(StatusQuoHeader sqHeader)
			throws ServerArchipelException {

		Connection conn;
		PreparedStatement stmt = null;
		String table = null;
		boolean result = false;

		conn = Transaction.getConnection();

		try {
			// Only these types have a line table. Any other type, including the remapped 14,
			// leaves table null, so nothing is deleted and false is returned.
			switch (sqHeader.getStatusQuoType()) {
			case 1:
				table = "sqitemincirculation";
				break;
			case 2:
				table = "SQSETINCIRCULATION";
				break;
			case 3:
				table = "sqwearer";
				break;
			case 4:
				table = "sqstockquantity";
				break;
			case 5:
				table = "sqlease";
				break;
			case 6:
				table = "SQSTOCKCHARGE";
				break;
			case 7:
				table = "SQMATINCIRCULATION";
				break;
			case 8:
				table = "SQONSITEINVENTORY";
				break;
			case 9:
				table = "SQCOSTSPBA";
				break;
			case 12:
				table = "SQCOMMISSION";
				break;
			case 16:
				table = "SQWEARERINVENTORY";
				break;
			}

			if (table != null) {
				// The header is removed only when it has no lines left in its type's table, so a
				// header with data is never deleted here. The table name comes only from the fixed
				// switch values above; the header ID is bound as a parameter.
				stmt = conn.prepareStatement("delete from statusquoheader "
						+ "where statusquoheader_id = ? and "
						+ "\t\t\tnot exists "
						+ "(select line.statusquoheader_id"
						+ "                  from " + table
						+ " line "
						+ "\t\t\t\t\t\t\t\t\twhere line.statusquoheader_id = "
						+ "statusquoheader.statusquoheader_id"
						+ ")");
				
				stmt.setLong(1, sqHeader.getID());
				result = stmt.executeUpdate() > 0;
			}

		} catch (Exception ex) {
			// Errors are passed to the handler, and result stays false unless the delete already
			// ran.
			ExceptionHandlerServer.handle(ex);

		} finally {
			// Close PreparedStatement
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
			} // Don't care about DbUtils.close failure!
		}

		return result;

	}

	/**
	 * Updates the Status Quo Header Quantity.
	 * 
	 * @param sqHeader The Status Quo Header to use.
	 * @throws ServerArchipelException General exception.
	 */
	private void updateSQHeader(StatusQuoHeader sqHeader)
			throws ServerArchipelException {

		Connection conn;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		conn = Transaction.getConnection();

		try {
			// Each type sums its own quantity columns. Types without a case return before any
			// query, leaving the header unchanged.
			switch (sqHeader.getStatusQuoType()) {
			case 3:
				stmt = conn
						.prepareStatement("select sum(activewearers) from sqwearer where statusquoheader_id = ?");
				break;
			case 4:
				stmt = conn.prepareStatement("select sum(qtyonstock) from sqstockquantity where statusquoheader_id = ?");
				break;
			case 2:
				stmt = conn.prepareStatement("select sum(TOTALCIRCINV)+ sum(FREECIRCINV) from SQSETINCIRCULATION where statusquoheader_id = ?");
				break;
			case 5:
				stmt = conn.prepareStatement("select sum(quantity) from SQLEASE where statusquoheader_id = ?");
				break;
			case 6:
				stmt = conn.prepareStatement("select sum(quantity) from SQSTOCKCHARGE where statusquoheader_id = ?");
				break;
			case 7:
				stmt = conn.prepareStatement("select sum(qtyRented)+sum(qtyFreeSeason)+sum(qtyRentStop) from SQMATINCIRCULATION where statusquoheader_id = ?");
				break;
			case 8:
				stmt = conn.prepareStatement("select sum(averageinventoryqty) from SQONSITEINVENTORY where statusquoheader_id = ?");
				break;
			case 9:
				stmt = conn.prepareStatement("select sum(processedqty) + sum(circulatinginventory) + sum(soldqty) from SQCOSTSPBA where statusquoheader_id = ?");
				break;
			case 16:
				stmt = conn.prepareStatement("select sum(SQWI.maxinventory) from "
						+ "SQWEARERINVENTORY SQWI where SQWI.STATUSQUOHEADER_ID = ?");
				break;
			default:
				return;
			}

			stmt.setLong(1, sqHeader.getID());
			rs = stmt.executeQuery();
			// An aggregate query always yields one row. This check therefore guards only against a
			// driver returning none.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(res.getString("No_data_found"));
			}

			// The sum is added to the current total, so a second call on the same header counts
			// the lines twice. With no lines, SUM is SQL NULL and getInt reads it as 0. For a sum
			// of sums such as type 7, one all-NULL column makes the whole expression NULL, so 0 is
			// added.
			sqHeader.setTotalQuantity(sqHeader.getTotalQuantity()
					+ rs.getInt(1));
			pdStatusQuoHeader.storeInfo(sqHeader);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Close PreparedStatement and ResultSet
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
			} // Don't care about DbUtils.close failure!
		}
	}
	
	/**
	 * Orders wearers by distribution point ID, then by wearer function ID. A missing distribution
	 * point or function sorts before any present one.
	 */
	private static class SQWearerComparator implements Comparator{

		public int compare(Object obj1, Object obj2) {
			SQWearer sq1 = (SQWearer)obj1;
			SQWearer sq2 = (SQWearer)obj2;
			
			if (sq1.getDistributionPoint() == null && sq2.getDistributionPoint() == null){return 0;}
			if (sq1.getDistributionPoint() == null){return -1;}
			if (sq2.getDistributionPoint() == null){return 1;}
			
			if (sq1.getDistributionPoint().getID()>sq2.getDistributionPoint().getID()){return 1;}
			if (sq1.getDistributionPoint().getID()<sq2.getDistributionPoint().getID()){return -1;}
			//Equal so far
			if (sq1.getDistributionPoint().getID() == sq2.getDistributionPoint().getID()){
				// Wearer function
				if (sq1.getWearerFunction() == null && sq2.getWearerFunction() == null){return 0;}
				if (sq1.getWearerFunction() == null && sq2.getWearerFunction() != null){return -1;}
				if (sq1.getWearerFunction() != null && sq2.getWearerFunction() == null){return 1;}
				if (sq1.getWearerFunction().getID() == sq2.getWearerFunction().getID()){return 0;}
				if (sq1.getWearerFunction().getID()>sq2.getWearerFunction().getID()){return 1;}
				if (sq1.getWearerFunction().getID()<sq2.getWearerFunction().getID()){return -1;}
			}
			return 1;
		}
	}    
    
    private void createSQWearer(StatusQuoHeader sqHeader, int chargeLockersInUse) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();

        PreparedStatement stmtCustomer = null, stmtDip = null, stmtWearer = null, stmtLockerManagement = null;
        ResultSet rsCustomer = null, rsDip = null, rsWearer = null, rsLockerMagement = null;

        long customerID = 0;
        long dipID = 0;
        long wearerFunctionID = 0;
        ArrayList sqWearerList = new ArrayList();
               
        SQWearer auxSQWearer = new SQWearer();
        DistributionPoint auxDip = new DistributionPoint();
        WearerFunction auxWearerFunction = new WearerFunction();
        auxSQWearer.setDistributionPoint(auxDip);
        
        boolean firstWearerOfCustomer = true;
        long wearerID = 0, prevWearerID = -1;
        
        long lockerID = 0;

        Date dateActive = null;
        Date dateInactive = null;        
             
        boolean weHasGarments = true;
        
        long[] lockersPerWearer = new long[5];
        // The in-circulation status ID is looked up once and reused for every customer.
        long statusInCirculationID  = appServerCache.getStatusID("UI", "20", session.getLocale());
        
        int countItemsInCirc = 0 ;
        int custLockerMgChargeRent = 0;
        try {
            // Picks one row per customer: its lowest activity, and the lowest process business
            // unit within that activity. The invoice business unit filter is added only when
            // checkInvoicedBU is set; the second parameter on line 112 must stay in step with it.
            stmtCustomer = conn.prepareStatement("select ca.customer_id, min(ca.processbusinessunit_id), min(ca.invoicebusinessunit_id) " +
                                                 "\tfrom wearer w, customeractivities ca " +
                                                 "\twhere w.customer_id = ca.customer_id and " +
                                                 "\t\t\t\tca.processbusinessunit_id = ? " + (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
                                                 "\tgroup by ca.customer_id, ca.activity_id, ca.processbusinessunit_id " +
                                                 "\thaving ca.activity_id = (select min(cx.activity_id) " +
                                                 "                           from customeractivities cx " +
                                                 "\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere cx.customer_id = ca.customer_id) and " +
                                                 "\t\t\t\t\tca.processbusinessunit_id = (select min(cy.processbusinessunit_id) " +
                                                 "                                       from customeractivities cy " +
                                                 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t            where cy.customer_id = ca.customer_id and " +
                                                 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t            cy.activity_id = ca.activity_id)");                                                                                                      
            // One bucket per distinct pair of distribution point and wearer function used by the
            // customer's employments. Its counters are filled from the wearer rows.
            stmtDip = conn.prepareStatement("select distinct we.distributionpoint_id, dip.department_id, we.wearerfunction_id " +
                                            "\tfrom wearer w, weareremployment we, distributionpoint dip " +
                                            "\twhere w.wearer_id = we.wearer_id and " + 
                                            "       we.distributionpoint_id = dip.distributionpoint_id and " + 
                                            "       w.customer_id = ?"); 
                                                                        
           stmtWearer = conn.prepareStatement("select we.distributionpoint_id, we.weareremployment_id, w.wearer_id, " +
                                        "\t\t\t\tw.dateactive, w.dateinactive, l.locker_id, " +
                                        "\t\t\t\tcoalesce((select sum( case wi.circinventory+wi.freeofchargeqty when 0 then 0 else 1 end ) " +
                                        "\t\t\t\t\tfrom wearerinventory wi where wi.weareremployment_id = we.weareremployment_id), 0), " +                                  
                                        "\t\t\t\twe.wearerfunction_id " +
                                        "\t\t\t\t, (select count(nui.nonuniqueitem_id) from nonuniqueitem nui, wearerinventory wi " +
                                        "\t\t\t\t\t  where we.locker_id is not null and  " +
                                        "\t\t\t\t\t\t  \t\tnui.wearerinventory_id = wi.wearerinventory_id and  " +
                                        "\t\t\t\t\t\t\t  \twi.weareremployment_id = we.weareremployment_id) countNUI, " +
                                        "\t\t\t\t  (select count(ui.uniqueitem_id) from uniqueitem ui, uniqueitemnonpool uinp " +
                                        "\t\t\t\t\t  where we.locker_id is not null and " +
                                        "\t\t\t\t\t\t  \t\tui.uniqueitem_id = uinp.uniqueitem_id and " +
                                        "\t\t\t\t\t\t\t  \tuinp.weareremployment_id = we.weareremployment_id and " +
                                        "\t\t\t\t\t\t\t\t  ui.status_id = ?) countUI " +                                            
                                        "\tfrom weareremployment we left outer join locker l on we.locker_id = l.locker_id " + 
                                        "       , wearer w " +                                        
                                        "\twhere we.wearer_id = w.wearer_id and  " +
                                        "\t\t\t\tw.customer_id = ? " +
                                        "\torder by w.wearer_id, we.sequencenumber");
                                                    
             // The first row is used. A customer with no row keeps chargerent 0.
             stmtLockerManagement = conn.prepareStatement("select clm.chargerent from customerlockermanagement clm where clm.customer_id = ?");
                                        
            stmtCustomer.setLong(1, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU)
                stmtCustomer.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
            
            rsCustomer = stmtCustomer.executeQuery();
            while (rsCustomer.next()) { //customer
                firstWearerOfCustomer = true;
                // The list is cleared per customer, so buckets saved for one customer never carry
                // into the next.
                sqWearerList.clear();
                customerID = rsCustomer.getLong(1);                
                custLockerMgChargeRent = 0;
                stmtLockerManagement.setLong(1,customerID);
                rsLockerMagement = stmtLockerManagement.executeQuery();
                if (rsLockerMagement.next()) 
                     custLockerMgChargeRent = rsLockerMagement.getInt(1);//if custLockerMgChargeRent == 3  chargeLockersInUse= number of items
                                
                stmtDip.setLong(1, customerID);
                rsDip = stmtDip.executeQuery();                                
                                
                while (rsDip.next()) { //distribution point
                    SQWearer sqWearer = new SQWearer();
                    sqWearer.setCustomer(new Customer(customerID));
                    sqWearer.setDistributionPoint(new DistributionPoint(rsDip.getLong(1)));
                    sqWearer.setDepartment(new Department(rsDip.getLong(2)));
                    wearerFunctionID = rsDip.getLong(3);
                    // wasNull refers to the getLong just before it, so a null function leaves the
                    // wearer function unset rather than ID 0.
                    if (!rsDip.wasNull())
                        sqWearer.setWearerFunction(new WearerFunction(rsDip.getLong(3)));                        
                    sqWearer.setStatusQuoHeader(sqHeader);
                    sqWearerList.add(sqWearer);
                }                

                Collections.sort(sqWearerList, new SQWearerComparator());
 
                // The parameter order follows the query text: the status in the subquery comes
                // before the customer ID.
                int idx = 1;               
                stmtWearer.setLong(idx++,statusInCirculationID);
                stmtWearer.setLong(idx++, customerID);
                
                rsWearer = stmtWearer.executeQuery();                
                while (rsWearer.next()) { //wearer
                    dipID = rsWearer.getLong(1);
                    rsWearer.getLong(2);
                    wearerID = rsWearer.getLong(3);
                    dateActive = rsWearer.getDate(4);
                    dateInactive = rsWearer.getDate(5);
                    lockerID = rsWearer.getLong(6);
                    // Column 7 counts inventory lines with non-zero circulating or free-of-charge
                    // quantity; above 0 means the employment has garments.
                    weHasGarments = (rsWearer.getLong(7) > 0);
                    wearerFunctionID = rsWearer.getLong(8);
                    // Columns 9 and 10 are the counts of non-unique and unique items on the
                    // employment; both subqueries give 0 when the employment has no locker.
                    // Otherwise the count is forced to 1 so every locker counts once.
                    if(chargeLockersInUse == 1 || custLockerMgChargeRent ==3 )//number of lockers in use
                        countItemsInCirc = (rsWearer.getInt(9) + rsWearer.getInt(10));
                    else countItemsInCirc=1;  
                    // The query orders rows by wearer_id, then sequencenumber, so all employments
                    // of one wearer arrive together; the locker list is reset only when a new
                    // wearer starts, so a locker shared by several employments of one wearer is
                    // counted once.
                    if (prevWearerID != wearerID){
                        for( int i = 0;i < lockersPerWearer.length; i++)
                             lockersPerWearer[i] = -1;
                    }
                    // Active means dateactive <= status quo date <= dateinactive, both ends
                    // included.
                    boolean activeWearer = ((ABSDateUtils.compareSQLDates(dateActive, sqHeader.getStatusQuoDate()) <= 0) && (ABSDateUtils.compareSQLDates(sqHeader.getStatusQuoDate(), dateInactive) <= 0));
                    
                    auxDip.setID(dipID);                 
                    // A null wearerfunction_id reads as 0, so values below 1 search for the bucket
                    // with no function, matching line 135 which leaves the function unset on null.
                    if (wearerFunctionID < 1) 
                        auxSQWearer.setWearerFunction(null);
                    else {
                      auxWearerFunction.setID(wearerFunctionID);
                      auxSQWearer.setWearerFunction(auxWearerFunction);                      
                    }
                    // The list was sorted with the same comparator on line 141; binarySearch needs
                    // that order, and auxSQWearer shares auxDip and auxWearerFunction, so only
                    // their IDs change per row. A row whose distribution point and function pair
                    // has no bucket is skipped.
                    int index = Collections.binarySearch(sqWearerList, auxSQWearer, new SQWearerComparator());
                    if (index < 0) continue;
                    SQWearer sq = (SQWearer) sqWearerList.get(index);                    
                                        
                    // Wearer counters rise once per wearer (first row of the customer or a new
                    // wearer_id), while the employment counters below rise once per row. Example:
                    // a wearer with three active employments adds 1 to active wearers and 3 to
                    // active employments.
                    if (firstWearerOfCustomer || wearerID != prevWearerID) {                        
                        if (activeWearer) sq.setActiveWearers(1 + sq.getActiveWearers());
                        if (!activeWearer) sq.setInactiveWearers(1 + sq.getInactiveWearers());
                        if (activeWearer && weHasGarments) sq.setActiveWearersWithGarments(1 + sq.getActiveWearersWithGarments());                        
                    }
                    if (activeWearer) sq.setActiveEmployments(1 + sq.getActiveEmployments());                    
                    if (activeWearer && weHasGarments) sq.setActiveEmploymentsWithGarments(1 + sq.getActiveEmploymentsWithGarments());
                    if (!activeWearer) sq.setInactiveEmployments(1 + sq.getInactiveEmployments());
                    // Counted only when the row's function equals the bucket's. Because the search
                    // already matches on function, this holds for every active row that has a
                    // function.
                    if (activeWearer && sq.getWearerFunction() != null &&
                        sq.getWearerFunction().getID() == wearerFunctionID) sq.setActiveWearersWithFunction(1 + sq.getActiveWearersWithFunction());

                   // getLong returns 0 when the left outer join finds no locker, so 0 means no
                   // locker.
                   if (lockerID > 0) { //means it has a locker
                        if(countItemsInCirc > 0){//only check if lockersinUse if the countItems has value...
                        int ind = -1;
                        for( int i = 0;i < lockersPerWearer.length; i++)
                                    if(lockersPerWearer[i] == lockerID){
                                        ind = i;                                      
                                        break;
                                    }
                            // The slot array holds five lockers per wearer; a sixth distinct
                            // locker finds no free slot and is not stored, but it is still added
                            // to lockers in use below.
                            if(ind ==-1){    
                                for( int i = 0;i < lockersPerWearer.length; i++)
                                    if(lockersPerWearer[i] == -1){
                                        lockersPerWearer[i] = lockerID;
                                        break;
                                    }                    
                             // With chargerent 3 the increment is the item count from columns 9
                             // and 10, not one locker. Example: 4 non-unique plus 2 unique items
                             // in circulation adds 6.
                             if(custLockerMgChargeRent ==3)  
                                sq.setLockersInUse(sq.getLockersInUse() + countItemsInCirc); 
                            else   
                             sq.setLockersInUse(sq.getLockersInUse() + 1);
                            }                                                        
                        }                    
                    }
                    firstWearerOfCustomer = false;
                    prevWearerID = wearerID;                   
                }
                // Every bucket is saved, even one that got no wearer rows and kept zero counters.
                if (sqWearerList != null && !sqWearerList.isEmpty()) { //null safety
                  for(Iterator it = sqWearerList.iterator(); it.hasNext();) {
                    SQWearer currentSQWearer = (SQWearer) it.next();
                    // A failed save logs the bucket, closes the statements and rethrows. The outer
                    // catch hands the error to the handler, which ends processing of all later
                    // customers.
                    try {
                        pdSQWearer.createInfo(currentSQWearer);
                    } 
                    catch (Exception e) {
                       ExceptionHandlerServer.addToLog("Fail to create sqWearer " + currentSQWearer);
                       if (stmtCustomer != null)
                            stmtCustomer.close();          
                       if (stmtDip != null)
                            stmtDip.close();  
                       if (stmtWearer != null)
                            stmtWearer.close();    
                       if (stmtLockerManagement != null)
                            stmtLockerManagement.close();                                             
                      throw e;
                    }                   
                  }
                }
            }                    
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Close errors are swallowed so that one failing close does not hide the original
            // error.
            try {
                if (rsCustomer != null)
                     rsCustomer.close();
                if (rsDip != null)
                     rsDip.close();        
                if (rsWearer != null)
                     rsWearer.close();
                if(rsLockerMagement != null)
                   rsLockerMagement.close();
                if (stmtCustomer != null)
                    stmtCustomer.close();
                if (stmtLockerManagement != null)
                    stmtLockerManagement.close();
                if (stmtDip != null)
                    stmtDip.close();
                if (stmtWearer != null)
                    stmtWearer.close();
            
            } catch (Exception e) { }
        }
    }

   
    private void writeLogSQItemsInCirculation(long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) 
                                                                                            throws ServerArchipelException {        
        Connection conn = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        PreparedStatement stmtAux = null;
        ResultSet rs = null, rsAux = null;
        long auxQtyBeyondLifeTime = 0, auxVariationQtyBeyondLifeTime = 0;        
        try {
            // Sums the beyond-lifetime quantities only for lines charged after depreciation. They
            // are added to the rented-per-piece row on line 305.
            stmtAux = conn.prepareStatement("select coalesce(sum(beyondlifetimecirc), 0), coalesce(sum(variationbeyondlifetimecirc), 0) " +
                                             "\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
                                             "\twhere a.statusquoheader_id = b.statusquoheader_id and " +
                                             "\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
                                             "\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? and " +
                                             "       b.beyondlifetimecirc > 0 and b.chargeafterdepreciation = 'Y' ");
            stmtAux.setLong(1, plantID);
            stmtAux.setInt(2, sqType);
            stmtAux.setDate(3, sqDate);
            rsAux = stmtAux.executeQuery();
            // An aggregate query without group by always returns exactly one row, and coalesce
            // turns empty sums into 0.
            rsAux.next();
            auxQtyBeyondLifeTime = rsAux.getLong(1);
            auxVariationQtyBeyondLifeTime = rsAux.getLong(2);

            // With no matching rows the sums are SQL null, and getLong reads them as 0.
            stmt = conn.prepareStatement("select sum(maxinv), sum(totalcircinv), sum(qtyrentedperpiece), sum(qtyrentedother), " +
                                         "\t\t\t\tsum(freeissuedcircinv), sum(cogcircinv), sum(freeseasoncircinv), sum(beyondlifetimecirc), " +
                                         "\t\t\t\tsum(variationmaxinv), sum(variationtotalcircinv), sum(variationrentedperpiece), sum(variationrentedother), " +
                                         "\t\t\t\tsum(variationfreeissuedcircinv), sum(variationcogcircinv), sum(variationfreeseasoncircinv), " +
                                         "       sum(variationbeyondlifetimecirc), " +
                                         "       sum(qtycustomerrentstop), sum(qtyrentstop), " +
                                         "       sum(variationqtycustomerrentstop), sum(variationqtyrentstop), " +
                                         "       sum(qtyrentemblem), sum(variationqtyrentemblem), " +
                                         "       sum(qtyreplacement), sum(variationqtyreplacement), " +
                                         "       sum(qtyassigned), sum(variationqtyassigned), " +
                                         "       sum(qtyrenteddepositstock), sum(variationrenteddepositstock), " +
                                         "       sum(qtysubstitute), sum(variationqtysubstitute) " + 
                                         "\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
                                         "\twhere a.statusquoheader_id = b.statusquoheader_id and " +
                                         "\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
                                         "\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
            stmt.setLong(1, plantID);
            stmt.setInt(2, sqType);
            stmt.setDate(3, sqDate);
            rs = stmt.executeQuery();
            rs.next();
            // Each log line pairs a current column with its variation column. The index pairs are
            // not always n and n+8; for example, lines 315 and 316 print columns 27/28 before
            // 25/26.
            logOk.addLineSQ("", res.getString("msgColCurrent"), res.getString("msgColVariation"));
            logOk.addLineSQ(res.getString("msgSQ_3"), String.valueOf(rs.getLong(1)), String.valueOf(rs.getLong(9))); 
            logOk.addLineSQ(res.getString("msgSQ_4"), String.valueOf(rs.getLong(2)), String.valueOf(rs.getLong(10))); 
            // Rented per piece includes the beyond-lifetime quantity charged after depreciation,
            // taken from the query on line 267.
            logOk.addLineSQ(res.getString("msgSQ_5"), String.valueOf(rs.getLong(3) + auxQtyBeyondLifeTime), String.valueOf(rs.getLong(11) + auxVariationQtyBeyondLifeTime));
            logOk.addLineSQ(res.getString("msgSQ_6"), String.valueOf(rs.getLong(4)), String.valueOf(rs.getLong(12))); 
            logOk.addLineSQ(res.getString("msgSQ_7"), String.valueOf(rs.getLong(5)), String.valueOf(rs.getLong(13))); 
            logOk.addLineSQ(res.getString("msgSQ_8"), String.valueOf(rs.getLong(6)), String.valueOf(rs.getLong(14))); 
            logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(7)), String.valueOf(rs.getLong(15))); 
            logOk.addLineSQ(res.getString("msgSQ_10"), String.valueOf(rs.getLong(8)), String.valueOf(rs.getLong(16))); 
            logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(17)), String.valueOf(rs.getLong(19))); 
            logOk.addLineSQ(res.getString("msgSQ_102"), String.valueOf(rs.getLong(18)), String.valueOf(rs.getLong(20))); 
            logOk.addLineSQ(res.getString("msgSQ_103"), String.valueOf(rs.getLong(21)), String.valueOf(rs.getLong(22))); 
            logOk.addLineSQ(res.getString("msgSQ_104"), String.valueOf(rs.getLong(23)), String.valueOf(rs.getLong(24))); 
            logOk.addLineSQ(res.getString("msgSQ_115"), String.valueOf(rs.getLong(27)), String.valueOf(rs.getLong(28))); 
            logOk.addLineSQ(res.getString("msgSQ_114"), String.valueOf(rs.getLong(25)), String.valueOf(rs.getLong(26))); 
            logOk.addLineSQ(res.getString("msgSQ_116"), String.valueOf(rs.getLong(29)), String.valueOf(rs.getLong(30))); 
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the first close failure is handled; any close after it in the block is skipped.
            try {
               DbUtils.close(rs);
               if (rsAux != null) rsAux.close();
               DbUtils.close(stmt);
               if (stmtAux != null) stmtAux.close();
                 
            } catch (Exception e) {
                 ExceptionHandlerServer.handle(e);
            }
        }
    }
 
    /**
     * Write the Log for the Status Quo Circulation Set 
     */    
    private void writeLogSQSetsInCirculation(long plantID,int sqType, Date sqDate,ScheduledProcessLogFile logOk)
    throws ServerArchipelException {
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					"select " +
						"sum(numberemploymentscharge), sum(variationemploymentscharge), " +
						"sum(numberemploymentsfree) , sum(variationemploymentsfree), "+
						"  sum(maxinv), sum(variationmaxinv), "+
						" sum(totalcircinv) , sum(variationtotalcircinv), "+
						" sum(freemaxinv),  sum(variationfreemaxinv),"+        
						"   sum(freecircinv),  sum(variationfreecircinv), "+
						"sum(numberemploymentsrentstop), sum(variationemploymentsrentstop), "+
						"sum(numberemplcustrentstop), sum(variationemplcustrentstop) "+
						"from statusquoheader a, SQSETINCIRCULATION b, businessunit c "+
						" where a.statusquoheader_id = b.statusquoheader_id and " +
						" a.processbusinessunit_id = c.businessunit_id and " +
						" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? "
			);	
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);			
			stmt.setDate(3,sqDate);			
		
			rs = stmt.executeQuery();
			// An aggregate query without GROUP BY always returns exactly one row, so next() never
			// finds an empty result. When no rows match, the sums are SQL NULL, and getLong
			// reports them as 0.
			rs.next();
			logOk.addLineSQ("",res.getString("msgColCurrent"),res.getString("msgColVariation"));
			// Result columns come in current/variation pairs in the select order, so pair N is
			// read from columns 2N-1 and 2N. A change to the select list must be mirrored in these
			// reads.
			logOk.addLineSQ(res.getString("msgSQ_11"),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(res.getString("msgSQ_12"),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(res.getString("msgSQ_13"),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));
			logOk.addLineSQ(res.getString("msgSQ_14"),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));
			logOk.addLineSQ(res.getString("msgSQ_15"),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));
			logOk.addLineSQ(res.getString("msgSQ_16"),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(res.getString("msgSQ_161"),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(res.getString("msgSQ_162"),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {}
		}			
    }

    /**
     * Write the Log for the Status Quo Stock Quantity 
     */    
    private void writeLogSQQuantity(long plantID, int sqType, Date sqDate,ScheduledProcessLogFile logOk)
    throws ServerArchipelException {


		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					"select sum(qtynew), sum(qtyused), sum(qtynewreserved), sum(qtyusedreserved), "+
					"  sum(qtyordered),sum(qtyassignednew),sum(qtyassignedused),sum(qtysalenew),sum(qtysaleused),"+
					"sum(qtyreceivednew),sum(qtyreceivedused),sum(qtyreturnedfromcircnew),sum(qtyreturnedfromcircused),sum(qtyragfromstocknew),sum(qtyragfromstockused),sum(qtyreturntosuppliernew),sum(qtyreturntosupplierused)"+
					"from statusquoheader a, sqstockquantity b, businessunit c "+
					" where a.statusquoheader_id = b.statusquoheader_id and " +
					" a.processbusinessunit_id = c.businessunit_id and " +
					" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? "
			);	
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);			
			stmt.setDate(3,sqDate);			

			rs = stmt.executeQuery();
			// The single aggregate row exists even with no matching stock rows, and its sums read
			// as 0.
			rs.next();

			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_25"));
			// The rule is 77 characters wide because it matches the column widths below: 43 + 13 +
			// 21.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 77, '-'));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_26"), 43, ' ') +
								ABSStringUtils.rightPad(res.getString("msgSQ_27"), 13, ' ') +
								ABSStringUtils.rightPad(res.getString("msgSQ_28"), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 77, '-'));
			// Each row shows the new value in column 2N-1 and the used value in column 2N. The
			// ordered quantity on the next row breaks this pattern and takes only column 5.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_29"), 43, ' ') + ":"+
							ABSStringUtils.rightPad(String.valueOf(rs.getLong(1)), 13, ' ') +
							ABSStringUtils.rightPad(String.valueOf(rs.getLong(2)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_30"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(3)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(4)), 21, ' '));
			// There is a single value here, so the rows after it are shifted by one column: column
			// 6 and 7, then 8 and 9, and so on up to 17.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_31"), 43, ' ') + ":"+
               					ABSStringUtils.rightPad(String.valueOf(rs.getLong(5)), 13, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_32"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(6)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(7)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_33"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(8)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(9)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_34"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(10)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(11)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_35"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(12)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(13)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_36"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(14)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(15)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_37"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(16)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(17)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 77, '-'));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {}
		}	
    }


    /**
     * Write the Log for the Status Quo Wearer 
     */    
    private void writeLogSQWearer(long plantID, int sqType, Date sqDate,ScheduledProcessLogFile logOk) 
    	throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					"select sum(activewearers), sum(variationactivewearers), "+
					"sum(activewearerswithgarm), sum(variationactivewearerswithgarm), "+ 
					"  sum(inactivewearers), sum(variationinactivewearers), "+ 
					" sum(activeemployments), sum(variationactiveemployments), "+   
					"sum(activeemploymentswithgarm), sum(variationactiveemploywithgarm), "+
					"sum(inactiveemployments), sum(variationinactiveemployments), "+ 
					"sum(lockersinuse),  sum(variationlockersinuse), "+  
					"sum(activewearerswithfunction), sum(variationactivewearerswithfunc) "+
					"from statusquoheader a, sqwearer b, businessunit c "+ 
					" where a.statusquoheader_id = b.statusquoheader_id and " +
					" a.processbusinessunit_id = c.businessunit_id and " +
					" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? "
			);	
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);			
			stmt.setDate(3,sqDate);			

			rs = stmt.executeQuery();
			// The single aggregate row is always present, and NULL sums read as 0.
			rs.next();

			logOk.addLineSQ(ABSStringUtils.rightPad("", 45, ' '),res.getString("msgColCurrent"),res.getString("msgColVariation"));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_17"), 45, ' '),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_18"), 45, ' '),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_19"), 45, ' '),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_20"), 45, ' '),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_21"), 45, ' '),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_22"), 45, ' '),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_23"), 45, ' '),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_38"), 45, ' '),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {}
		}	
    } 
    
    /**
     * Update the changes per week of the WearerInventories
     * @param sqHeader
     * @throws ServerArchipelException
     */
    private void updateWearerInventories(StatusQuoHeader sqHeader) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
                	// Sets changesperweek to maxinventory minus the number of customer-owned items
                	// in the given status on that inventory. For example, a maximum of 5 with 2
                	// such items gives 3. Rows without any such item are left untouched by the
                	// final EXISTS.
                	String sqlStatement =
				"update wearerinventory set changesperweek = maxinventory - " +
				"(select count(*) from uniqueitemnonpool uinp, uniqueitem ui where " +
                                "uinp.wearerinventory_id = wearerinventory.wearerinventory_id and " +
                                "uinp.uniqueitem_id = ui.uniqueitem_id and " +
                                "ui.customerowned = 'Y' and ui.status_id = ?) " +
				"where exists (select we.weareremployment_id from weareremployment we, wearer w, productlistpercustomer plpc " +
				"where we.weareremployment_id = wearerinventory.weareremployment_id and we.wearer_id = w.wearer_id and " +
				"plpc.productlistpercustomer_id = " +
				PDProductListPerCustomer.getSelectPLPCStatement("w.customer_id","wearerinventory.product_id","wearerinventory.sizedefinition_id", "?", "wearerinventory.finishingmethod_id", "?") + 
				" and plpc.billingmethod = 1 and " + 
				"plpc.changesperweek = 'Y' and " +
				"plpc.chargewashesonlyforcog = ? and " + 
				getSQLExistsActivitiesProcessOrInvoiced("wearerinventory.product_id", "w.customer_id", "?", "?") + " ) " +
				"and exists (select uinp.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  " +
                                "where uinp.wearerinventory_id = wearerinventory.wearerinventory_id and " +
                                "uinp.uniqueitem_id = ui.uniqueitem_id and " +
                                "ui.customerowned = 'Y' and ui.status_id = ?)"; 
				// Status code "20" for "UI" is looked up through the cache. The same ID fills both
				// the first and the last placeholder.
				long statusInCircID = appServerCache.getStatusID("UI", "20", session.getLocale());
				stmt = conn.prepareStatement(sqlStatement);
                             
				// Binds must follow the placeholder order of sqlStatement exactly. Moving any call
				// shifts every later parameter.
				int row=1;
			
				stmt.setLong(row++,statusInCircID);
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				stmt.setLong(row++,sizeStarID);
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				// Bound as a fixed integer in this position of the statement.
				stmt.setInt(row++,3);
				stmt.setLong(row++,sqHeader.getProcessBusinessUnit().getID());
				// The number of placeholders depends on checkInvoicedBU, so this bind is skipped
				// when the flag is off. Skipping it keeps the final status binding on the last
				// placeholder.
				if (checkInvoicedBU) {
					stmt.setLong(row++,sqHeader.getInvoiceBusinessUnit().getID());
				}
				stmt.setLong(row++,statusInCircID);
			
				stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {}
		}	
    }
    
    /**
     * Create the SQ data
     */        
    private void createSQSetsInCirculation(StatusQuoHeader sqHeader, boolean sqSetOnWearerLevel, boolean sqCompressedOnSize, boolean updateWICW,Plant plant)
    throws ServerArchipelException {

    // This must run before the circulation query because the query reads changesperweek from the
    // inventories that this step rewrites.
    if (updateWICW) {	
            updateWearerInventories(sqHeader);
    }

	SQSetInCirculation sq = new SQSetInCirculation();
	Connection conn = Transaction.getConnection();
	PreparedStatement stmtA = null;
	ResultSet rsA = null;
	long countWearerInv = 0;
	long countCharge = 0;
	long customerRentalStop = 0; 
	long emplRentStop = 0;
    int inactivePLPC = 0;

    ArrayList customers = null;
    Customer currentCustomer = null;
    
    try {
        // If the setting cannot be read, the error is only logged and inactivePLPC stays 0. That
        // value selects which optional date bind is used below.
        inactivePLPC = systemSettingsAndModulesMgr.getIntSettingValue(plant, "SQINACTIVEPLPC");
    } catch(Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
    }
    
    try {
        // Passes -1 for the invoicing business unit when checkInvoicedBU is off. A failed lookup
        // is only logged.
        customers = pdCustomer.getAllCustomersProcessedAndInvoicedByBU(sqHeader.getProcessBusinessUnit().getID(),(this.checkInvoicedBU?sqHeader.getInvoiceBusinessUnit().getID():-1));
    } catch(Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
    }
    
    // With no customers the loop does not run, so no circulation sets are created.
    if(customers==null) customers = new ArrayList();
    
    try {

        // The statement is prepared once with the flags that decide its shape, then rebound and
        // executed once per customer.
        stmtA = prepareSQSetsInCirculation(conn,sqSetOnWearerLevel,sqCompressedOnSize,inactivePLPC);

        for(Iterator it = customers.iterator();it.hasNext();){
                
                // Every parameter is rebound on each pass in statement order, starting at 1. Each
                // optional bind below must match the condition that was used to build the
                // statement in prepareSQSetsInCirculation.
                int param=1;

                param = getBindSQSetsInCirculationOracle(stmtA,param,sqHeader);
                
                stmtA.setInt(param++,sqHeader.getYear());
                stmtA.setInt(param++,sqHeader.getWeek());
                stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                stmtA.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmtA.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
                }
                
                if (sqCompressedOnSize){
                    stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                    stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                }
                stmtA.setLong(param++,sizeStarID);
                stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                // This reduces to sqCompressedOnSize || inactivePLPC == 2. It must match the
                // placeholders produced for the same flags.
                if ((!sqCompressedOnSize && inactivePLPC == 2) || sqCompressedOnSize){
                    stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                }
                stmtA.setLong(param++,appServerCache.getStatusID("UI", "20", session.getLocale()));
                stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                // The customer is taken from the iterator only after the other parameters are set.
                // It is always the last bind.
                currentCustomer = (Customer) it.next();
                stmtA.setLong(param++,currentCustomer.getID());
		rsA = stmtA.executeQuery();

                try {
                while (rsA.next()) {

	               	// One SQSetInCirculation object is reused for every row. Resetting it to
	               	// defaults here stops values from the previous row carrying over.
	               	sq.fillDefaultValues(); // to pick up defaults

					sq.setStatusQuoHeader(sqHeader);
					sq.setCustomer(new Customer(rsA.getLong(1)));
					sq.setDepartment(new Department(rsA.getLong(2)));
					sq.setDistributionPoint(new DistributionPoint(rsA.getLong(3)));
					sq.setProduct(new Product(rsA.getLong(4)));
					sq.setSizeDefinition(new SizeDefinition(rsA.getLong(5)));
					sq.setFinishingMethod(new FinishingMethod(rsA.getLong(6)));
					sq.setChangesPerWeek(rsA.getInt(7));
					sq.setMaxInv(rsA.getLong(8));
					sq.setTotalCircInv(rsA.getLong(9));
					// An entry with no circulating inventory has its changes per week forced to 0.
					if (sq.getTotalCircInv() == 0) {
						sq.setChangesPerWeek(0);
					}
					sq.setFreeMaxInv(rsA.getLong(10));
					sq.setFreeCircInv(rsA.getLong(11));
		
					// distribution of employments counter
					countWearerInv = rsA.getLong(12);
					countCharge = rsA.getLong(13);
					emplRentStop = rsA.getLong(14); 
					customerRentalStop = rsA.getLong(15);
		
					sq.setNumberEmplCustRentStop(customerRentalStop);
					sq.setNumberEmploymentsCharge(countCharge);
					sq.setNumberEmploymentsRentStop(emplRentStop);
        	    
					// Free employments are the remainder after charged and rental-stop
					// employments. For example, 10 inventories minus 6 charged, 1 customer rental
					// stop and 1 employment rental stop gives 2.
					sq.setNumberEmploymentsFree(countWearerInv - countCharge - customerRentalStop - emplRentStop);

					// Column 16 is read only at wearer level, because only that form of the query
					// links a set to an employment.
					if (sqSetOnWearerLevel) {
     					sq.setWearerEmployment(new WearerEmployment(rsA.getLong(16)));
        	   		} else {
		        		sq.setWearerEmployment(null);
        		   	}
					pdSQSetsInCirculation.create(sq);
                }
                } catch(ExhaustedResultSetException e3) {
                                
                } catch(Exception ex1){
                    // Other row errors are passed to the handler inside the customer loop rather
                    // than the outer one.
                    ExceptionHandlerServer.handle(ex1);
                }
        }
    } catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
    } finally {
	    // Closing is attempted quietly so that a close failure does not hide an earlier error.
	    try {
		    if (rsA != null) rsA.close();
		    if (stmtA != null) stmtA.close();
        } catch (Exception ex1) {}
    }
    }	

	/**
	 * Builds an EXISTS clause that keeps a row only if the customer has an activity for the
	 * product's group at the given process business unit. When checkInvoicedBU is set, the
	 * activity must also be at the given invoice business unit. The arguments are pasted in as SQL
	 * text, so passing "?" adds one placeholder per business unit.
	 */
	private String getSQLExistsActivitiesProcessOrInvoiced(String product, String customer, String processedBU, String invoicedBU)
	{
		if(checkInvoicedBU)
		{
			return
				 // Limit the SQset to the owner and location
				 "exists (\tselect g.customer_id \n" +
				 "         from product e, productgroup f, customeractivities g \n" +
				 "         where "+product+" = e.product_id and  \n" +
				 "               e.productgroup_id = f.productgroup_id and  \n" +
				 "               "+absBEGIN+"f.activity_id"+absEND+" = "+absBEGIN+"g.activity_id"+absEND+" and   \n" +
				 "               "+customer+" = g.customer_id and  \n" +
				 "               g.processbusinessunit_id = "+processedBU+" and   \n" +
				 "               g.invoicebusinessunit_id = "+invoicedBU+" ) ";
		}
		else
		{
			return
				 // Limit the SQset to the owner and location
				 "exists (  select g.customer_id \n" +
				 "         from product e, productgroup f, customeractivities g \n" +
				 "         where "+product+" = e.product_id and  \n" +
				 "               e.productgroup_id = f.productgroup_id and  \n" +
				 "               "+absBEGIN+"f.activity_id"+absEND+" = "+absBEGIN+"g.activity_id"+absEND+" and   \n" +
	  			 "               "+customer+" = g.customer_id and  \n" +
	  			"               g.processbusinessunit_id = "+processedBU+" ) ";
		}		
	}

	/**
	 * Builds the status quo query that groups circulating wearer inventory per customer,
	 * department, distribution point, product, size and finishing method. When sqSetOnWearerLevel
	 * is set, it also groups per employment, and that id becomes the last select column.
	 * Placeholders must be bound in text order. First come the five from
	 * getSQSetsInCirculationOracle, then year and week for the rent stop count, then the status
	 * quo date, then one or two business units.
	 */
	private PreparedStatement prepareSQSetsInCirculation(Connection conn, boolean sqSetOnWearerLevel,
			boolean sqCompressedOnSize, int inactivatePLPC) throws Exception
	{
		PreparedStatement result;
		String sqlStatement = "";
		// Uncompressed form: keeps the inventory's own size. When inactivatePLPC is not 2, the
		// product list entry only has to be active from the date. When it is 2, the entry must
		// also not have ended, which adds one more placeholder. After that come the item status,
		// the rent start date and the customer.
		if(!sqCompressedOnSize)
		{
				sqlStatement = 			
		        "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, \n" +
		        " wi.changesperweek, sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n" +
		        "count(wi.wearerinventory_id), \n"+
		        // Count employees in rent stop
		        getSQSetsInCirculationOracle()+        
		        "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" +
		        "           where t.customer_id = d.customer_id and \n" +
		        "                 f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n" +
		        (sqSetOnWearerLevel?", wi.weareremployment_id ":"")+
		        "\nfrom wearerinventory wi, weareremployment we, distributionpoint dp, department d \n" +
		        "where ? between wi.dateactive and wi.dateinactive and  \n"+ 
		        "wi.weareremployment_id = we.weareremployment_id and \n" +
		        "we.distributionpoint_id = dp.distributionpoint_id and \n" +
		        "dp.department_id = d.department_id and  \n" +
		        // Limit the SQset to the owner and location
		        // This is checked on the productlistPerCustomer also
		        getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?", "?")+" and "+ 
		        "wi.circinventory > 0 and  \n" +
		        // Only count items that have an active PLPC for 
		        // the day the statusquo is calculated
		        // and then create the statusquo 
		        // based on the rulesequence
		        ((inactivatePLPC != 2)?
		        		" exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
		        		"where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
		        		"(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n" +
		        		"FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +
		        		"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
		        		"billingmethod = 1 \n":
		        		" exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
		            	"where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
		            	"(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n" +
		            	"FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +
		            	"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
		            	"(PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? )" +
		            	"and billingmethod = 1 \n"		            		
		        )+
		        // Count only items in assigned employments   
		        // for the process and invoiced owner       
		        ") and " +
				"exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n" +
				"             where uinp.wearerinventory_id = wi.wearerinventory_id and \n" +
				"                   uinp.uniqueitem_id = ui.uniqueitem_id and \n" +
				"                   ui.status_id = ? \n" +
				"        union all \n" +
				"        select nui.nonuniqueitem_id from nonuniqueitem nui \n" +
				"              where nui.wearerinventory_id = wi.wearerinventory_id and \n" +
				"                    nui.startrentdate <= ? ) \n"+
				"       and d.customer_id = ? \n"+
		        "group by d.customer_id, d.department_id, we.distributionpoint_id, \n" +
		        "      " +(sqSetOnWearerLevel?"wi.weareremployment_id, ":"")+"\n"+
		        "      wi.product_id , wi.sizedefinition_id, wi.finishingmethod_id , wi.changesperweek";
	    }
		else
		{
			// Take SQ on Product ID's - Sizedefintion ID coming from PLPC ID - Finishingmethod ID's
			// Group by Customer - distributionpoint - Finishingmethod ID - Changesperweek
			sqlStatement = 			
		        "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, plpc.sizedefinition_id, wi.finishingmethod_id, \n" +
		        "sum(wi.changesperweek), sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n" +
		        "count(wi.wearerinventory_id), \n" +
		        // Count employees in rent stop
		        getSQSetsInCirculationOracle()+			
				"(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" +
				"  \t\t\t\t\twhere t.customer_id = d.customer_id and \n" +
				"\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n" +
		        (sqSetOnWearerLevel?", wi.weareremployment_id ":"")+
		        "\nfrom wearerinventory wi, weareremployment we, distributionpoint dp, department d, productlistpercustomer plpc \n" +
		        "where ? between wi.dateactive and wi.dateinactive and  \n"+ 
		        "wi.weareremployment_id = we.weareremployment_id and \n" +
		        "we.distributionpoint_id = dp.distributionpoint_id and \n" +
		        "dp.department_id = d.department_id and  \n"+
				// Limit the SQset to the owner and location
		        getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?", "?")+" and "+
		        "wi.circinventory > 0 and  \n"+				         
				// Create the statusquo based on the rulesequence
				"plpc.productlistpercustomer_id = coalesce(\n" +
				"(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
				"where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
				"SIZEDEFINITION_ID = wi.sizedefinition_id and \n" +
				"FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +                      
				"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
				"PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), \n" +
				"(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
				"where CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
				"SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +                      
				"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
				"PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?)) and \n" +    
				"plpc.billingmethod = 1 and " +																   
		         // Count only items in assigned employments
		         // for the process and invoiced owner
		        "exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n" +
		        "             where uinp.wearerinventory_id = wi.wearerinventory_id and \n" +
		        "                   uinp.uniqueitem_id = ui.uniqueitem_id and \n" +
		        "                   ui.status_id = ? \n" +
		        "        union all \n" +
		        "        select nui.nonuniqueitem_id from nonuniqueitem nui \n" +
		        "              where nui.wearerinventory_id = wi.wearerinventory_id and \n" +
		        "                    nui.startrentdate <= ? ) \n"+		         
				"\t\t\t\tand d.customer_id = ? \n"+
		        "group by d.customer_id, d.department_id, we.distributionpoint_id, \n" +
		        "      " +(sqSetOnWearerLevel?"wi.weareremployment_id, ":"")+"\n"+
		        "      wi.product_id , plpc.sizedefinition_id, wi.finishingmethod_id, wi.changesperweek";			
		}		
		result = conn.prepareStatement(sqlStatement);
		
		return result;
	}
	
	/**
	 * Returns two summed columns and a trailing comma, so it must sit directly before the next
	 * select column. The first sum counts inventory that is not in a personal rent stop on the
	 * date and has no customer rent stop for the year and week. The inventory must also be out of
	 * season, in a season containing the week, or covered by an active product list entry with
	 * seasonalrent 0 or 2. That entry may be for the exact size or the size coded '*'. The second
	 * sum counts inventory whose personal rent stop spans the date. The fragment holds five
	 * placeholders, bound by getBindSQSetsInCirculationOracle.
	 */
	private String getSQSetsInCirculationOracle()
	{
		
        return " sum((select count(w.wearerinventory_id) \n   \t" +
        		"from wearerinventory w \n\t" +
        		    "    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
        			"\t\t\t\t\t(not (? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate) or \n" +
        			"\t\t\t\t\t      (nvl(w.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(w.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" +
        		    "\t\t\t\t\tnot exists (select t.temporarygarmentrentstop_id from temporarygarmentrentstop t \n\t\t\t  " +
        		         "\t\t\t\t\t\t\twhere t.customer_id = d.customer_id and \n" +  
        		         "\t\t\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) and "+
						 "   (w.season_id is null or exists "+
						 "   (select s.season_id "+
						 "    from season s, seasonweek sw where sw.season_id = s.season_id\r\n"+
						 "            and s.season_id = w.season_id\r\n"+
						 "            and sw.weeknumber = ?"+
						 ") or exists\r\n"+
						 "        (select 1\r\n"+
						 "           from productlistpercustomer plpc,\r\n"+
						 "                wearer                 wr,\r\n"+
						 "                weareremployment       we\r\n"+
						 "          where we.weareremployment_id = w.weareremployment_id\r\n"+
						 "            and we.wearer_id = wr.wearer_id\r\n"+
						 "            and plpc.customer_id = wr.customer_id\r\n"+
						 "            and plpc.product_id = w.product_id\r\n"+
						 "            and (plpc.sizedefinition_id = w.sizedefinition_id or\r\n"+
						 "                plpc.sizedefinition_id =\r\n"+
						 "                (select s.sizedefinition_id\r\n"+
						 "                    from sizedefinition s\r\n"+
						 "                   where s.code = '*'))\r\n"+
						 "            and plpc.finishingmethod_id = w.finishingmethod_id\r\n"+
						 "            and plpc.dateactive < sysdate\r\n"+
						 "            and plpc.dateinactive > sysdate\r\n"+
						 "            and plpc.seasonalrent in (0, 2))) )), " +
				  "  sum((select count(w.wearerinventory_id) \n   \t"+
				  "from wearerinventory w \n\t" +
				  "    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
				  	"\t\t\t\t\t\t? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate)), \n" ;
	}
	
	/**
	 * Binds the five placeholders of getSQSetsInCirculationOracle starting at paramAux and returns
	 * the next free index. The order must follow the text: date, year, week, season week, date.
	 * For example, starting at 1 it fills 1 to 5 and returns 6.
	 */
	private int getBindSQSetsInCirculationOracle(PreparedStatement stmtA, int paramAux, StatusQuoHeader sqHeader) throws SQLException
	{
		int param = paramAux;
		stmtA.setDate(param++, sqHeader.getStatusQuoDate());
		stmtA.setInt(param++, sqHeader.getYear());
		stmtA.setInt(param++, sqHeader.getWeek());

		stmtA.setInt(param++, sqHeader.getWeek());
		stmtA.setDate(param++, sqHeader.getStatusQuoDate());
		return param;
	}
	
	/**
	 * Fills the variation columns of the current header's sets against the previous header of the
	 * same business units and type. If there is no previous header, each variation equals its
	 * quantity. Failures go to ExceptionHandlerServer and are not rethrown. A failing loop stops
	 * at that row, but the later steps still run.
	 */
	private void updateVariationSQSetsInCirculation(StatusQuoHeader sqHeader, 
			boolean sqSetOnWearerLevel) throws ServerArchipelException
	{	
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCurrAndPrev = null;
		PreparedStatement stmtPrev = null;
		PreparedStatement stmtCurr = null;		
		PreparedStatement stmtUpd = null;		
		ResultSet rs, rsCurrAndPrev, rsPrev, rsCurr;
		rs = rsCurrAndPrev = rsPrev = rsCurr = null;
		long oldSQHeaderID = 0L;
		// One instance is reused for every loaded set. loadInfo refills it by id before each use.
		SQSetInCirculation sq = new SQSetInCirculation();
		boolean oldSQHeaderFound = false;
		int idx;

		try
		{
			// Parameters 1 to 8 are the variations in the order of the result columns 2 to 9 of
			// the variation queries. Parameter 11 is the set id from column 1.
			stmtUpd = conn.prepareStatement(
					"update SQSETINCIRCULATION \t" +
					"set  VARIATIONEMPLOYMENTSCHARGE\t = ?,  " +
					"\t\t\t VARIATIONEMPLOYMENTSFREE\t  = ?,   " + 
					"\t\t\t VARIATIONMAXINV\t  = ? , " +
					"\t\t\t VARIATIONTOTALCIRCINV\t  = ?,   " +
					"\t\t\t VARIATIONFREEMAXINV\t  = ?,  " +
					"\t\t\t VARIATIONFREECIRCINV\t  = ?,  "+
					"       variationemplcustrentstop = ?,  "+
					"     variationemploymentsrentstop = ?,  "+
					"     systemuser_id = ?, timestamp = ? \t" +
					"where SQSETINCIRCULATION_ID = ?");

			// Search for OLD Statusquoheader
			stmt = conn.prepareStatement(
					"select x.statusquoheader_id from statusquoheader x \t"+
					"where x.statusquoheader_id != ? and " +
					"\t\t\t\tx.processbusinessunit_id = ? and  "+
					(checkInvoicedBU?" x.invoicebusinessunit_id = ? and  ":"")+
					"\t\t\t\tx.statusquotype = ? \t"+
			// Latest statusquo before this
					"order by x.statusquodate desc");
			// The bind order follows the optional invoice clause. The type's index therefore
			// shifts from 4 to 3 when checkInvoicedBU is false.
			idx=1;
			stmt.setLong(idx++, sqHeader.getID());
			stmt.setLong(idx++, sqHeader.getProcessBusinessUnit().getID());
			if(checkInvoicedBU)
			{
				stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setInt(idx, sqHeader.getStatusQuoType());

			// Only the first row is used, which is the header with the latest status quo date
			// other than the current one.
			rs=stmt.executeQuery();
	        oldSQHeaderFound = false;
	        try
	        {
	        	// An empty result is signalled with ExhaustedResultSetException, which the catch
	        	// below swallows. oldSQHeaderFound then stays false and the no-previous branch
	        	// runs.
	        	if(!rs.next())
	                throw new ExhaustedResultSetException(
	                	"No Old SQHeader Found");
	        	else
	        	{
	        		oldSQHeaderID = rs.getLong(1);
	        		oldSQHeaderFound = true;
	        	}
	        }
	        catch(ExhaustedResultSetException ers){} 
	        catch(Exception erse)
	        {
	            obvatia.exceptions.ExceptionHandlerServer.handle(
	            erse); 
	        }

	        if(oldSQHeaderFound)
	        {
	    		stmtCurrAndPrev = prepareVariationSQSetsCurrentAndPrevious(conn, sqSetOnWearerLevel);
	    		stmtPrev = prepareVariationSQSetsPrevious(conn, sqSetOnWearerLevel);
	    		stmtCurr = prepareVariationSQSetsCurrent(conn, sqSetOnWearerLevel);

	        	// Intersection of previous and current statusquo
				// Update in SQSETINCIRCULATION the elements of the current statusquo
				// Set the variations with the delta between .
				stmtCurrAndPrev.setLong(1,sqHeader.getID());
				stmtCurrAndPrev.setLong(2,oldSQHeaderID);

				rsCurrAndPrev=stmtCurrAndPrev.executeQuery();

		        try
		        {
					while(rsCurrAndPrev.next())
						{
							// VariationEmploymentsCharge of the current statusquo.CustomerNoOEmpCharge - previous.CustomerNoOEmpCharge
							stmtUpd.setLong(1,rsCurrAndPrev.getLong(2));
							// VariationEmploymentsFree of the current statusquo.CustomerNoOEmpFree - previous.CustomerNoOEmpFree
							stmtUpd.setLong(2,rsCurrAndPrev.getLong(3));
							// VariationMaxInv of the current statusquo.MaxOccInv - previous.MaxOccInv - previous.MaxOccInv
							stmtUpd.setLong(3,rsCurrAndPrev.getLong(4));
							// VariationTotalCircInv of the current statusquo.TotalOccInv - previous.TotalOccInv
							stmtUpd.setLong(4,rsCurrAndPrev.getLong(5));
							// VariationFreeMaxInv of the current statusquo.FreeOccMax - previous.FreeOccMax
							stmtUpd.setLong(5,rsCurrAndPrev.getLong(6));
							// VariationFreeCircInv of the current statusquo.FreeOccInv - previous.FreeOccInv
							stmtUpd.setLong(6,rsCurrAndPrev.getLong(7));
							// VariaitonEmplCustRentStop
							stmtUpd.setLong(7,rsCurrAndPrev.getLong(8));							
							// VariationEmploymentsRentStop
							stmtUpd.setLong(8,rsCurrAndPrev.getLong(9));							

							stmtUpd.setLong(9,getSysUserID());
							stmtUpd.setTimestamp(10, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
							// SQSETINCIRCULATION_ID
							stmtUpd.setLong(11,rsCurrAndPrev.getLong(1));

							stmtUpd.executeUpdate();
						}
		        } 
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }

				// Take all elements of the previous statusquo that are leaving circulation and
				// Calc their variations, they should turn to zero, and create them in SQSetInCirc
				stmtPrev.setLong(1,oldSQHeaderID);
				stmtPrev.setLong(2,sqHeader.getID());

				rsPrev=stmtPrev.executeQuery();

		        try
		        {
					while(rsPrev.next())
					{
			    		// Add elements of previous statusquo that are leaving circulation;
			    		// take all info and make the corresponding variation, in order to erase completely this sqset
						sq.setID(rsPrev.getLong(1));
						pdSQSetsInCirculation.loadInfo(sq);
						sq.setStatusQuoHeader(sqHeader);
						sq.setVariationEmploymentsCharge(-sq.getNumberEmploymentsCharge());
						sq.setNumberEmploymentsCharge(0);
						sq.setVariationEmploymentsFree(-sq.getNumberEmploymentsFree());
						sq.setNumberEmploymentsFree(0);
						sq.setVariationMaxInv(-sq.getMaxInv());
						sq.setMaxInv(0);
						sq.setVariationFreeMaxInv(-sq.getFreeMaxInv());
						sq.setFreeMaxInv(0);
						sq.setVariationFreeCircInv(-sq.getFreeCircInv());
						sq.setFreeCircInv(0);
						sq.setVariationTotalCircInv(-sq.getTotalCircInv());
						sq.setTotalCircInv(0);
						sq.setVariationEmplCustRentStop(-sq.getNumberEmplCustRentStop());
						sq.setNumberEmplCustRentStop(0);
						sq.setVariationEmploymentsRentStop(-sq.getNumberEmploymentsRentStop());
						sq.setNumberEmploymentsRentStop(0);
						pdSQSetsInCirculation.createInfo(sq);
					}					
		        }
		        catch(ExhaustedResultSetException ers){}
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }
				// Update the rest: variations = elements current.Quantity - previous.Quantity
				stmtCurr.setLong(1,sqHeader.getID());
				stmtCurr.setLong(2,oldSQHeaderID);
	
				rsCurr=stmtCurr.executeQuery();
				
		        try
		        {
					while(rsCurr.next())
						{
							// VariationEmploymentsCharge of the current statusquo.CustomerNoOEmpCharge - previous.CustomerNoOEmpCharge
							stmtUpd.setLong(1,rsCurr.getLong(2));
							// VariationEmploymentsFree of the current statusquo.CustomerNoOEmpFree - previous.CustomerNoOEmpFree
							stmtUpd.setLong(2,rsCurr.getLong(3));
							// VariationMaxInv of the current statusquo.MaxOccInv - previous.MaxOccInv - previous.MaxOccInv
							stmtUpd.setLong(3,rsCurr.getLong(4));
							// VariationTotalCircInv of the current statusquo.TotalOccInv - previous.TotalOccInv
							stmtUpd.setLong(4,rsCurr.getLong(5));
							// VariationFreeMaxInv of the current statusquo.FreeOccMax - previous.FreeOccMax
							stmtUpd.setLong(5,rsCurr.getLong(6));
							// VariationFreeCircInv of the current statusquo.FreeOccInv - previous.FreeOccInv
							stmtUpd.setLong(6,rsCurr.getLong(7));
							// VariaitonEmplCustRentStop
							stmtUpd.setLong(7,rsCurr.getLong(8));							
							// VariationEmploymentsRentStop
							stmtUpd.setLong(8,rsCurr.getLong(9));							
							
							stmtUpd.setLong(9,getSysUserID());
							stmtUpd.setTimestamp(10, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
							// SQSETINCIRCULATION_ID
							stmtUpd.setLong(11,rsCurr.getLong(1));
	
							stmtUpd.executeUpdate();
						}
		        } 
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }
	        }
			else
	        {
	        	// Update the rest: variations = Quantity - previous.Quantity
	        	// Previous quantities are 0, since there are no previous sqsets in circ
	        	// no OldSQHeader - store sqsets with variations as quantities
				stmtCurr = conn.prepareStatement(
						"select sqsetincirculation_id from sqsetincirculation " +
						" where statusquoheader_id = ?");

				stmtCurr.setLong(1,sqHeader.getID());

				rsCurr=stmtCurr.executeQuery();
				
		        try
		        {
					while(rsCurr.next())
						{
							// Store SQSETSINCIRCULATION with variations
							sq.setID(rsCurr.getLong(1));
							pdSQSetsInCirculation.loadInfo(sq);
							sq.setVariationEmploymentsCharge(sq.getNumberEmploymentsCharge());
							sq.setVariationEmploymentsFree(sq.getNumberEmploymentsFree());
							sq.setVariationMaxInv(sq.getMaxInv());
							sq.setVariationFreeMaxInv(sq.getFreeMaxInv());
							sq.setVariationFreeCircInv(sq.getFreeCircInv());
							sq.setVariationTotalCircInv(sq.getTotalCircInv());
							sq.setVariationEmplCustRentStop(sq.getNumberEmplCustRentStop());
							sq.setVariationEmploymentsRentStop(sq.getNumberEmploymentsRentStop());
			    			pdSQSetsInCirculation.storeInfo(sq);
						}
		        } catch(ExhaustedResultSetException ers){}
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }
	        }

		}
		catch(Exception ex)
		{
			obvatia.exceptions.ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// Closing errors are swallowed so that the first failure is the one reported to
			// ExceptionHandlerServer.
			try
	      	{
				DbUtils.close(rs);

				if(rsCurrAndPrev != null)
	          		rsCurrAndPrev.close();

				if(rsPrev != null)
		          	rsPrev.close();

				if(rsCurr != null)
		          	rsCurr.close();
				
		      	DbUtils.close(stmt);

				if(stmtUpd != null)
		          	stmtUpd.close();
		      	
		      	if(stmtCurrAndPrev != null)
		          	stmtCurrAndPrev.close();
		      	
		      	if(stmtPrev != null)
		          	stmtPrev.close();

		      	if(stmtCurr != null)
		          	stmtCurr.close();

	      	}catch(Exception e){}
		}
	}
	
	/**
	 * Runs the stored procedure that builds the status quo items in circulation and stores the new
	 * header ID on sqHeader. Returns false if the call fails; in that case the error text goes to
	 * both logs.
	 */
	private boolean createSQItemsInCirculation(StatusQuoHeader sqHeader,
						ScheduledProcessLogFile logOk,
						ScheduledProcessLogFile logFailed,
						boolean sqOnWearerLevel,
						boolean invoiceReplacements,
						boolean invoiceSubstitutes,
						Plant plant) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		CallableStatement statement = null;
		// Each plant setting below is read on its own. A failed read is only logged and leaves its
		// default (0 or false), so one missing setting never stops the run.
		int inactivePLPC = 0;
		try {
			inactivePLPC = systemSettingsAndModulesMgr.getIntSettingValue(plant, "SQINACTIVEPLPC");
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		boolean useRentBasedOnReturnWeeks = false;
		try {
			useRentBasedOnReturnWeeks = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.RENTBASEDONRETURNWEEKS);
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		boolean settlementActive = false;
		try {
			settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		
		boolean chargeReplacedProduct = false;
		try {
			chargeReplacedProduct = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEREPLACEDPRODUCT");
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGEREPLACEDPRODUCT");
		}
		
		boolean returnValue = true;
		try {
			// The procedure takes 20 parameters in a fixed order, and the set calls below must
			// follow it. Parameter 1 is the OUT parameter that returns the new header ID.
			statement = con.prepareCall("{call PACK_SQItemsInCirculation.createSQItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
		    statement.registerOutParameter(1, Types.INTEGER);
		    statement.setLong(2, sqHeader.getProcessBusinessUnit().getID());
		    if(!checkInvoicedBU)
		    	statement.setLong(3, sqHeader.getProcessBusinessUnit().getID());
		    else
		    	statement.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
		    statement.setDate(4, sqHeader.getStatusQuoDate());
		    statement.setInt(5, sqHeader.getYear());
		    statement.setInt(6, sqHeader.getWeek());
		    statement.setInt(7, sqHeader.getMonth());
		    statement.setInt(8, sqHeader.getSubType());
		    statement.setLong(9, getSysUserID());
		    statement.setInt(10, checkInvoicedBU ? 1 : 0);
		    // Parameter 11 is always sent as 0 from here.
		    statement.setInt(11, 0);
		    statement.setInt(12, inactivePLPC);
		    statement.setLong(13, plant.getID());
		    // The booleans are passed as numeric 1/0 flags, not as SQL booleans.
		    statement.setLong(14, (invoiceReplacements ? 1 : 0));
		    statement.setLong(15, (invoiceSubstitutes ? 1 : 0));
		    statement.setLong(16, (sqOnWearerLevel ? 1 : 0));
		    statement.setLong(17, (useRentBasedOnReturnWeeks ? 1 : 0));
		    statement.setLong(18, (settlementActive ? 1 : 0));
		    statement.setLong(19, (chargeReplacedProduct ? 1 : 0));
		    // With no log process job, 0 is sent instead of an ID.
		    statement.setLong(20, (sqHeader.getAbsLogProcessJob() != null ? sqHeader.getAbsLogProcessJob().getID() : 0));
		    statement.execute();
		    // The header ID is written only after execute succeeds, so on failure sqHeader keeps
		    // its previous ID.
		    sqHeader.setID(statement.getLong(1));
		} catch(Exception e) {
			returnValue = false;
			// Logged to both the ok and the failed log, at the same level 3.
			logOk.addMessageLinePlusNewLine(e.getMessage(), 3);
			logFailed.addMessageLinePlusNewLine(e.getMessage(), 3);
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed here, but the connection is not. It belongs to the
			// surrounding Transaction.
			DbUtils.close(statement);
		}
		return returnValue;
	}
	
	// Without wearer level the quantities are summed per group.
	private PreparedStatement prepareSQItemInCircOnWearerInventory(Connection con,
					boolean sqOnWearerLevel) throws Exception {
		// Without wearer level, every quantity column is wrapped in sum(...) and the query gets a
		// group by. With wearer level, each wearerinventory row stays separate and the wearer and
		// emblem columns are filled.
		String sumOpen = sqOnWearerLevel ? "" : "sum(";
		String sumClose = sqOnWearerLevel ? "" : ")";
		String sqlStatement =
			"select d.department_id, c.distributionpoint_id, " + (sqOnWearerLevel ? "b.weareremployment_id, " : "null, ") + "\n" + 
			"\t\ta.product_id, a.sizedefinition_id, a.finishingmethod_id, \n" +
			"\t\td.customer_id, i.customernumber, e.code, j.code, k.code, \n" +
			(sqOnWearerLevel ? "a.emblemtemplate_id, " : "null, ") + "\n" + 
			getSQItemInCircOnWearerInventoryOracleMaxInventory(sumOpen, sumClose) + 
			"\t\t" + sumOpen + "a.changesperweek" + sumClose + ", " + sumOpen + "a.maxfreeofcharge" + sumClose + ", \n" +
			getSQItemInCircOnWearerInventoryOracle(sumOpen, sumClose) + " from wearerinventory a, weareremployment b, distributionpoint c, department d, \n" +
			"\t\tproduct e, productgroup f, customeractivities g, customer i, sizedefinition j, finishingmethod k \n" +
			" where a.weareremployment_id = b.weareremployment_id and \n    " +
			"\t\tb.distributionpoint_id = c.distributionpoint_id and \n" +
			"\t\t\t\tc.department_id = d.department_id and \n" +
			"\t\t\t\ta.product_id = e.product_id and \n" +
			"\t\t\t\te.productgroup_id = f.productgroup_id and \n" +
			"\t\t\t\t" + absBEGIN + "f.activity_id" + absEND + " = " + absBEGIN + "g.activity_id" + absEND + " and \n" +
			"\t\t\t\td.customer_id = g.customer_id and \n" +
			"\t\t\t\td.customer_id = i.customer_id and \n" +
			"\t\t\t\ta.sizedefinition_id = j.sizedefinition_id and \n" +
			"\t\t\t\ta.finishingmethod_id = k.finishingmethod_id and \n" +
			"\t\t\t\tg.processbusinessunit_id = ? " + (checkInvoicedBU ? "\tand\tg.invoicebusinessunit_id = ? " : "") + 
			"\n" + 
			(sqOnWearerLevel ? "" : 
			"group by d.customer_id, c.distributionpoint_id, \n" +
			"a.product_id, a.sizedefinition_id, a.finishingmethod_id, \n" +
			"d.department_id, i.customernumber, e.code, j.code, k.code");

		// Placeholder order in the finished SQL: the 24 date/week/flag binds from the select list
		// come first. They are followed by processbusinessunit_id and, only when checkInvoicedBU,
		// invoicebusinessunit_id. The caller owns and must close the statement.
		return con.prepareStatement(sqlStatement);
	}
	
	/**
	 * Gives the max inventory, or 0 when no matching row is found. A row counts only if
	 * circinventory > 0 and both the inventory row and its wearer are active on the status quo
	 * date. Adds two date placeholders, which come first in the bind order.
	 */
	private String getSQItemInCircOnWearerInventoryOracleMaxInventory(String sumOpen, String sumClose) {
		String where = "\t\t" + sumOpen +
		"coalesce((select wi.maxinventory " +
        "        from wearerinventory wi, weareremployment we, wearer w " +
		"\t\t\t\twhere a.wearerinventory_id = wi.wearerinventory_id and " +
		"\t\t\t\t\t\t\twi.weareremployment_id = we.weareremployment_id and " +
		"\t\t\t\t\t\t\twe.wearer_id = w.wearer_id and " +
        "              wi.circinventory > 0 and " +
		"\t\t\t\t\t\t\t? between wi.dateactive and wi.dateinactive and " +
		"\t\t\t\t\t\t\t? between w.dateactive and w.dateinactive), 0)" + sumClose + " maxInv, \n";
        
		return where;
	}
	/**
	 * Builds the quantity columns, from qtyTotal to qtySubstitute. They add 22 placeholders in
	 * this order: qtyAssigned 1, qtyFree 1, qtyCustRentStop 2 (year, week), qtyRentStop 2,
	 * qtyFreeSeason 4, qtyReplacement 6, qtySubstitute 6.
	 */
	private String getSQItemInCircOnWearerInventoryOracle(String sumOpen, String sumClose) {
		String where =
		
			"\t\t" + sumOpen + "(select count(x.wearerinventory_id) from nonuniqueitem x where x.wearerinventory_id = a.wearerinventory_id)" + sumClose + " qtyTotal, \n" +
		
		"\t\t" + sumOpen + "(select count(x.wearerinventory_id) from nonuniqueitem x \n" + 
        "  \t\t\t\t\t\twhere x.wearerinventory_id = a.wearerinventory_id and x.startrentdate > ?)" + sumClose + " qtyAssigned, \n" +
                    
  		"  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n" + 
  		"  \t\t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n" +
  		"                    x.startrentdate <= ? and \n" +
		"\t\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and x.freeitem = 'Y')" + sumClose + " qtyFree, \n" +
  		 
        "  \t" + sumOpen + "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" + 
        "  \t\t\t\t\twhere t.customer_id = i.customer_id and \n" +
		"\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)" + sumClose + " qtyCustRentStop, \n" +
  		 
        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n" +
        "                  x.startrentdate <= ? and \n" + 
		"\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n" +
		"\t\t\t\t\t\t\t\t\t? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)" + sumClose + " qtyRentStop, \n" +
                    
        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n" +
        "                  x.startrentdate <= ? and \n" + 
        "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n" +
        "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or \n" +
        "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" +
        "\t\t\t\t\t\t\t\t\twi.season_id is not null and \n" +
        "\t\t\t\t\t\t\t\t\tnot exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?))" + sumClose + " qtyFreeSeason, \n" + 
                    
        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n"+
        "                  x.startrentdate <= ? and \n" + 
        "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n" +
        "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n" +
        "\t\t\t\t\t\t\t\t\t(nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n" +
        "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n" +
        "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + sumClose + " qtyReplacement, \n" + 

        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n" +
        "                  x.startrentdate <= ? and \n" + 
        "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n" +
        "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n" +
        "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n" +
        "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n" +
        "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + sumClose + " qtySubstitute \n";
		
		return where;
	}

	/**
	 * Binds the select-list placeholders of both column builders and returns the next free index.
	 * Example: with startIndex 1, binds 1 to 24 are set and 25 is returned for
	 * processbusinessunit_id. Any change to the SQL fragments must be mirrored here in the same
	 * order.
	 */
	private int getBindSQItemInCircOnWearerInventoryOracle(
			PreparedStatement statement, int startIndex, StatusQuoHeader sqHeader, 
			long flagReplacementID, long flagSubstituteID) throws SQLException {

		int param = startIndex;
		// The first two dates belong to maxInv; the next two belong to qtyAssigned and qtyFree.
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		// Year and week for f_isinyearweeklifespan in qtyCustRentStop.
		statement.setInt(param++, sqHeader.getYear());
		statement.setInt(param++, sqHeader.getWeek());
		// Two dates for qtyRentStop, then three dates and a week for qtyFreeSeason (start rent
		// date, the two rent-stop bounds, season week).
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setInt(param++, sqHeader.getWeek());
		// qtyReplacement takes start rent date, the two rent-stop bounds, season week, replacement
		// flag, and flag start date.
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setInt(param++, sqHeader.getWeek());
		statement.setLong(param++, flagReplacementID);
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		// qtySubstitute takes the same six binds as qtyReplacement, but with the substitute flag.
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setInt(param++, sqHeader.getWeek());
		statement.setLong(param++, flagSubstituteID);
		statement.setDate(param++, sqHeader.getStatusQuoDate());

		return param;
	}




    /**
     * Writes the variation columns of every sqitemincirculation row for the given header, measured
     * against the most recent earlier status quo of the same process business unit and type. With
     * no earlier status quo, every current quantity counts as a variation from zero. Rows in the
     * earlier status quo that have no match in the current one are carried over as new rows that
     * show their drop to zero.
     */
    private void updateVariationSQItemsInCirculation(StatusQuoHeader sqHeader) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null, stmtCurrAndPrev = null, stmtPrev = null, stmtCurr = null,
            stmtUpd = null;
        ResultSet rs = null, rsCurrAndPrev = null, rsPrev = null, rsCurr = null;
        SQItemInCirculation sqItem=new SQItemInCirculation();
        boolean oldSQHeaderFound = false;
        long oldSQHeaderID=0;
        try {
        	stmtUpd= conn.prepareStatement("update sqitemincirculation "+
                    "\tset variationmaxinv = ?,  "+
                    "\t\t\tvariationtotalcircinv  = ?,   "+
                    "\t\t\tvariationchangesperweek  = ?,   "+
                    "\t\t\tvariationmaxfreeinv  = ?,  "+
                    "\t\t\tvariationrentedperpiece  = ?,   "+
                    "\t\t\tvariationrentedother  = ?,   "+
                    "\t\t\tvariationfreeissuedcircinv  = ?,  "+
                    "\t\t\tvariationcogcircinv  = ?, "+
                    "\t\t\tvariationfreeseasoncircinv  = ?, "+
                    "\t\t\tvariationbeyondlifetimecirc  = ?, "+
                    "\t\t\tvariationqtycustomerrentstop  = ?,   "+
                    "\t\t\tvariationqtyrentstop  = ?, "+
                    "\t\t\tvariationqtyrentemblem  = ?, "+
                    "\t\t\tvariationqtyreplacement  = ?, "+
                    "\t\t\tvariationqtyassigned  = ?, "+
                    "\t\t\tvariationrenteddepositstock  = ?, "+
                    "\t\t\tvariationqtysubstitute  = ?, "+
                    "     variationrentedperpiecepool  = ?, "+
                    "     variationqtyrentedreturnrent  = ?, "+
                    "     variationqtyrentedminrent  = ?, "+
                    "     systemuser_id = ?, timestamp = ?"+
                    " \twhere sqitemincirculation_id = ?");
        		
        	// Picks the candidate previous headers newest first by statusquodate. Only the first
        	// row is used, so the latest header is the baseline. The current header is excluded so
        	// it is never compared with itself.
        	stmt= conn.prepareStatement("select x.statusquoheader_id from statusquoheader x"+
                   " \twhere x.statusquoheader_id != ? and "+
                   "\t\t\t\tx.processbusinessunit_id = ? and  "+
                   (checkInvoicedBU ? "\tx.invoicebusinessunit_id = ? and  " : "")+
                   "\t\t\t\tx.statusquotype = ? "+
                   "\torder by x.statusquodate desc");
            stmt.setLong(1,sqHeader.getID());
            stmt.setLong(2,sqHeader.getProcessBusinessUnit().getID());
            // The invoice business unit placeholder exists only when checkInvoicedBU is set, so
            // the parameter index is counted rather than fixed. The setters must stay in the same
            // order as the placeholders in the SQL above.
            int idx=3;
            if(checkInvoicedBU)
                stmt.setLong(idx++,sqHeader.getInvoiceBusinessUnit().getID());
            stmt.setInt(idx++,sqHeader.getStatusQuoType());
            rs = stmt.executeQuery();
            oldSQHeaderFound=false;
            try {
                // With no rows, the thrown ExhaustedResultSetException is swallowed by the empty
                // catch below. oldSQHeaderFound then stays false and control goes to the "no
                // previous status quo" branch.
                if(rs.next()){
                    oldSQHeaderID=rs.getLong(1);
                    oldSQHeaderFound=true;
                } else
                	throw new ExhaustedResultSetException("No Old SQHeader Found");
            	
            }catch (ExhaustedResultSetException e) {
            }catch (Exception erse) {
                // Any other error here is passed to the handler. It also leaves oldSQHeaderFound
                // false unless the ID was already read.
                ExceptionHandlerServer.handle(erse);            
            }
            // Three passes run against the previous header. First, items present in both status
            // quos get their differences. Second, items present only in the previous one are
            // inserted as negative variations. Third, the rows from the current-items query are
            // written with the same column mapping.
            if(oldSQHeaderFound) {
                stmtCurrAndPrev= prepareVariationSQCurrentAndPrevious(conn);
                stmtPrev = prepareVariationSQPrevious(conn);
                stmtCurr = prepareVariationSQCurrent(conn);
                stmtCurrAndPrev.setLong(1,sqHeader.getID());
                stmtCurrAndPrev.setLong(2,oldSQHeaderID);
                rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
                try {
                    while(rsCurrAndPrev.next()){
                        // Result column 1 is the item ID, which binds to placeholder 23. Columns 2
                        // to 21 are the twenty differences, in the same order as the SET list, so
                        // column n binds to placeholder n-1. For example, a current maxinv of 12
                        // against a previous 10 stores variationmaxinv = 2.
                        stmtUpd.setLong(1,rsCurrAndPrev.getLong(2));
                        stmtUpd.setLong(2,rsCurrAndPrev.getLong(3));
                        stmtUpd.setLong(3,rsCurrAndPrev.getLong(4));
                        stmtUpd.setLong(4,rsCurrAndPrev.getLong(5));
                        stmtUpd.setLong(5,rsCurrAndPrev.getLong(6));
                        stmtUpd.setLong(6,rsCurrAndPrev.getLong(7));
                        stmtUpd.setLong(7,rsCurrAndPrev.getLong(8));
                        stmtUpd.setLong(8,rsCurrAndPrev.getLong(9));
                        stmtUpd.setLong(9,rsCurrAndPrev.getLong(10));
                        stmtUpd.setLong(10,rsCurrAndPrev.getLong(11));
                        stmtUpd.setLong(11,rsCurrAndPrev.getLong(12));
                        stmtUpd.setLong(12,rsCurrAndPrev.getLong(13));
                        stmtUpd.setLong(13,rsCurrAndPrev.getLong(14));
                        stmtUpd.setLong(14,rsCurrAndPrev.getLong(15));
                        stmtUpd.setLong(15,rsCurrAndPrev.getLong(16));
                        stmtUpd.setLong(16,rsCurrAndPrev.getLong(17));
                        stmtUpd.setLong(17,rsCurrAndPrev.getLong(18));
                        stmtUpd.setLong(18,rsCurrAndPrev.getLong(19));
                        stmtUpd.setLong(19,rsCurrAndPrev.getLong(20));
                        stmtUpd.setLong(20,rsCurrAndPrev.getLong(21));
                        // Placeholders 21 and 22 record who changed the row and when. Each row
                        // gets its own timestamp.
                        stmtUpd.setLong(21,getSysUserID());
                        stmtUpd.setTimestamp(22,Timestamp.valueOf(LocalDateTime.now()));                        
                        stmtUpd.setLong(23,rsCurrAndPrev.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }
                
                stmtPrev.setLong(1,oldSQHeaderID);
                stmtPrev.setLong(2,sqHeader.getID());
                rsPrev = stmtPrev.executeQuery();
                try {
                    while(rsPrev.next()){
                        // The single sqItem object is reloaded by ID on every iteration. Each row
                        // therefore starts from the stored values of the previous status quo item.
                        sqItem.setID(rsPrev.getLong(1));
                        pdSQItemInCirculation.loadInfo(sqItem);
                        // Attaching the current header makes createInfo insert the copy into the
                        // current status quo rather than the previous one.
                        sqItem.setStatusQuoHeader(sqHeader);                    
                        // Encodes year and week as year*100+week, so week 7 occupies the last two
                        // digits as "07". This assumes the week is below 100.
                        sqItem.setYearWeek(sqHeader.getYear()*100+sqHeader.getWeek());
                        // A vanished item reports minus its old quantity as the variation, and its
                        // quantity becomes zero. For example, a previous maxinv of 5 gives
                        // variationmaxinv = -5 and maxinv = 0. The same pattern repeats for every
                        // quantity below.
                        sqItem.setVariationMaxInv(-sqItem.getMaxInv());
                        sqItem.setMaxInv(0);
                        sqItem.setVariationTotalCircInv(-sqItem.getTotalCircInv());
                        sqItem.setTotalCircInv(0);
                        sqItem.setVariationChangesPerWeek(-sqItem.getChangesPerWeek());
                        sqItem.setChangesPerWeek(0);
                        sqItem.setVariationMaxFreeInv(-sqItem.getMaxFreeInv());
                        sqItem.setMaxFreeInv(0);
                        sqItem.setVariationRentedPerPiece(-sqItem.getQtyRentedPerPiece());
                        sqItem.setQtyRentedPerPiece(0);
                        sqItem.setVariationRentedOther(-sqItem.getQtyRentedOther());
                        sqItem.setQtyRentedOther(0);
                        sqItem.setVariationFreeIssuedCircInv(-sqItem.getFreeIssuedCircInv());
                        sqItem.setFreeIssuedCircInv(0);
                        sqItem.setVariationCogCircInv(-sqItem.getCogCircInv());
                        sqItem.setCogCircInv(0);
                        sqItem.setVariationFreeSeasonCircInv(-sqItem.getFreeSeasonCircInv());
                        sqItem.setFreeSeasonCircInv(0);
                        sqItem.setVariationBeyondLifeTimeCirc(-sqItem.getBeyondLifeTimeCirc());
                        sqItem.setBeyondLifeTimeCirc(0);
                        sqItem.setVariationQtyCustomerRentStop(-sqItem.getQtyCustomerRentStop());
                        sqItem.setQtyCustomerRentStop(0);
                        sqItem.setVariationQtyRentStop(-sqItem.getQtyRentStop());
                        sqItem.setQtyRentStop(0);
                        sqItem.setVariationQtyRentEmblem(-sqItem.getQtyRentEmblem());
                        sqItem.setQtyRentEmblem(0);
                        sqItem.setVariationQtyReplacement(-sqItem.getQtyReplacement());
                        sqItem.setQtyReplacement(0);
                        sqItem.setVariationQtyAssigned(-sqItem.getQtyAssigned());
                        sqItem.setQtyAssigned(0);
                        sqItem.setVariationRentedDepositStock(-sqItem.getQtyRentedDepositStock());
                        sqItem.setQtyRentedDepositStock(0);
                        sqItem.setVariationQtySubstitute(-sqItem.getQtySubstitute());
                        sqItem.setQtySubstitute(0);
                        sqItem.setVariationRentedPerPiecePool(-sqItem.getQtyRentedPerPiecePool());
                        sqItem.setQtyRentedPerPiecePool(0);                        
                        sqItem.setVariationQtyRentedReturnRent(-sqItem.getQtyRentedReturnRent());
                        sqItem.setQtyRentedReturnRent(0);
                        sqItem.setVariationQtyRentedMinRent(-sqItem.getQtyRentedMinRent());
                        sqItem.setQtyRentedMinRent(0);                        
                        pdSQItemInCirculation.createInfo(sqItem);
                    }
                }catch (ExhaustedResultSetException e) {
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }

                stmtCurr.setLong(1,sqHeader.getID());
                stmtCurr.setLong(2,oldSQHeaderID);
                rsCurr = stmtCurr.executeQuery();
                try {
                    while(rsCurr.next()){
                        stmtUpd.setLong(1,rsCurr.getLong(2));
                        stmtUpd.setLong(2,rsCurr.getLong(3));
                        stmtUpd.setLong(3,rsCurr.getLong(4));
                        stmtUpd.setLong(4,rsCurr.getLong(5));
                        stmtUpd.setLong(5,rsCurr.getLong(6));
                        stmtUpd.setLong(6,rsCurr.getLong(7));
                        stmtUpd.setLong(7,rsCurr.getLong(8));
                        stmtUpd.setLong(8,rsCurr.getLong(9));
                        stmtUpd.setLong(9,rsCurr.getLong(10));
                        stmtUpd.setLong(10,rsCurr.getLong(11));
                        stmtUpd.setLong(11,rsCurr.getLong(12));
                        stmtUpd.setLong(12,rsCurr.getLong(13));
                        stmtUpd.setLong(13,rsCurr.getLong(14));
                        stmtUpd.setLong(14,rsCurr.getLong(15));
                        stmtUpd.setLong(15,rsCurr.getLong(16));
                        stmtUpd.setLong(16,rsCurr.getLong(17));
                        stmtUpd.setLong(17,rsCurr.getLong(18));
                        stmtUpd.setLong(18,rsCurr.getLong(19));
                        stmtUpd.setLong(19,rsCurr.getLong(20));
                        stmtUpd.setLong(20,rsCurr.getLong(21));
                        stmtUpd.setLong(21,getSysUserID());
                        stmtUpd.setTimestamp(22,Timestamp.valueOf(LocalDateTime.now()));                        
                        stmtUpd.setLong(23,rsCurr.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }
            }else {
                stmtCurr = conn.prepareStatement("select sqitemincirculation_id from sqitemincirculation where statusquoheader_id = ?");
                stmtCurr.setLong(1,sqHeader.getID());
                rsCurr = stmtCurr.executeQuery();
                try {
                    while(rsCurr.next()){
                        sqItem.setID(rsCurr.getLong(1));
                        pdSQItemInCirculation.loadInfo(sqItem);
                        // Without a baseline, each variation equals the full current quantity, as
                        // if every previous value were zero. storeInfo updates the existing row
                        // instead of inserting a new one.
                        sqItem.setVariationMaxInv(sqItem.getMaxInv());
                        sqItem.setVariationTotalCircInv(sqItem.getTotalCircInv());
                        sqItem.setVariationChangesPerWeek(sqItem.getChangesPerWeek());
                        sqItem.setVariationMaxFreeInv(sqItem.getMaxFreeInv());
                        sqItem.setVariationRentedPerPiece(sqItem.getQtyRentedPerPiece());
                        sqItem.setVariationRentedOther(sqItem.getQtyRentedOther());
                        sqItem.setVariationFreeIssuedCircInv(sqItem.getFreeIssuedCircInv());
                        sqItem.setVariationCogCircInv(sqItem.getCogCircInv());
                        sqItem.setVariationFreeSeasonCircInv(sqItem.getFreeSeasonCircInv());
                        sqItem.setVariationBeyondLifeTimeCirc(sqItem.getBeyondLifeTimeCirc());
                        sqItem.setVariationQtyCustomerRentStop(sqItem.getQtyCustomerRentStop());
                        sqItem.setVariationQtyRentStop(sqItem.getQtyRentStop());
                        sqItem.setVariationQtyRentEmblem(sqItem.getQtyRentEmblem());
                        sqItem.setVariationQtyReplacement(sqItem.getQtyReplacement());
                        sqItem.setVariationQtyAssigned(sqItem.getQtyAssigned());
                        sqItem.setVariationRentedDepositStock(sqItem.getQtyRentedDepositStock());
                        sqItem.setVariationQtySubstitute(sqItem.getQtySubstitute());
                        sqItem.setVariationRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool());
                        sqItem.setVariationQtyRentedReturnRent(sqItem.getQtyRentedReturnRent());
                        sqItem.setVariationQtyRentedMinRent(sqItem.getQtyRentedMinRent());
                        pdSQItemInCirculation.storeInfo(sqItem);
                    }
                }catch (ExhaustedResultSetException e) {
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }

            }
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);            
        } finally {
        	// Result sets and statements are released here on every path. Any error raised while
        	// closing is ignored.
        	try {
                DbUtils.close(rs);
                if(rsCurrAndPrev != null) rsCurrAndPrev.close();
                if(rsPrev != null) rsPrev.close();
                if(rsCurr != null) rsCurr.close();
        		DbUtils.close(stmt);
                if(stmtUpd != null) stmtUpd.close();
                if(stmtCurrAndPrev != null) stmtCurrAndPrev.close();
                if(stmtPrev != null) stmtPrev.close();
                if(stmtCurr != null) stmtCurr.close();
    		} catch (Exception e2) { ; }	
        }
    }

    /**Prepares Statement to get changes from the previous status quo
     * 
     * @param conn
     */
    private PreparedStatement prepareVariationSQCurrentAndPrevious(Connection conn) throws Exception {
        PreparedStatement stmt = null;
        // Pairs each current item (a) with the previous item (b) that has the same distribution
        // point, wearer employment, product, size and finishing method. Each selected value is
        // current minus previous, in the order used by the update statement. nvl maps a null
        // wearer employment to 0, so two nulls match each other. Items that exist on only one side
        // are not returned here.
        stmt = conn.prepareStatement("select a.sqitemincirculation_id, "+
                    "\t\t\t\ta.maxinv - b.maxinv, a.totalcircinv - b.totalcircinv, "+
                    "\t\t\t\ta.changesperweek - b.changesperweek, a.maxfreeinv - b.maxfreeinv, "+
                    "\t\t\t\ta.qtyrentedperpiece - b.qtyrentedperpiece, a.qtyrentedother - b.qtyrentedother, "+
                    "\t\t\t\ta.freeissuedcircinv - b.freeissuedcircinv, a.cogcircinv - b.cogcircinv, "+
                    "\t\t\t\ta.freeseasoncircinv - b.freeseasoncircinv, a.beyondlifetimecirc - b.beyondlifetimecirc, "+
                    "       a.qtycustomerrentstop - b.qtycustomerrentstop, a.qtyrentstop - b.qtyrentstop, "+
                    "       a.qtyrentemblem - b.qtyrentemblem, a.qtyreplacement - b.qtyreplacement, "+
                    "       a.qtyassigned - b.qtyassigned, a.qtyrenteddepositstock - b.qtyrenteddepositstock, "+
                    "       a.qtysubstitute - b.qtysubstitute, a.qtyrentedperpiecepool - b.qtyrentedperpiecepool, a.qtyrentedreturnrent - b.qtyrentedreturnrent, "+
                    "       a.qtyrentedminrent - b.qtyrentedminrent "+
                    " \tfrom sqitemincirculation a, sqitemincirculation b "+
                    "\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and "+
                    "\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and "+
                    "\t\t\t\tnvl(a.weareremployment_link_id, 0) = nvl(b.weareremployment_link_id, 0) and "+
                    "\t\t\t\ta.product_link_id = b.product_link_id and "+
                    "\t\t\t\ta.sizedefinition_link_id = b.sizedefinition_link_id and "+
                    "\t\t\t\ta.finishingmethod_id = b.finishingmethod_id");
        return stmt;
    }

    /**Prepares Statement to get entries from the previous status quo that does
     * not exist in the current status quo
     * 
     * @param conn
     */
    private PreparedStatement prepareVariationSQPrevious(Connection conn) throws Exception {
        PreparedStatement stmt = null;
        // Parameter 1 is the previous header and parameter 2 is the current one. Only previous
        // items with at least one non-zero quantity are returned, because an all-zero item would
        // produce an all-zero negative row. The correlated count keeps only items that have no
        // current row with the same five-column key, using the same nvl rule as the join query.
        // The index hint affects only the execution plan, not the result.
        stmt = conn.prepareStatement("select /*+ index(oldsq, XAK1SQITEMINCIRCULATION) */ oldsq.sqitemincirculation_id "+
                "\tfrom sqitemincirculation oldsq "+
                "\twhere oldsq.statusquoheader_id = ? and  "+
                "\t\t\t\t( oldsq.maxinv != 0 or oldsq.totalcircinv != 0 or oldsq.changesperweek != 0 or "+
                "\t\t\t\t  oldsq.maxfreeinv != 0 or oldsq.qtyrentedperpiece != 0 or oldsq.qtyrentedother != 0 or "+
                "\t\t\t\t  oldsq.freeissuedcircinv != 0 or oldsq.cogcircinv != 0 or  "+
                "\t\t\t\t  oldsq.freeseasoncircinv != 0 or oldsq.beyondlifetimecirc != 0 or "+
                "         oldsq.qtycustomerrentstop != 0 or oldsq.qtyrentstop != 0 or oldsq.qtyrentemblem != 0 or "+
                "         oldsq.qtyreplacement != 0 or oldsq.qtyassigned != 0 or qtyrenteddepositstock != 0 or "+
                "         oldsq.qtysubstitute != 0 or oldsq.qtyrentedperpiecepool != 0 or oldsq.qtyrentedreturnrent != 0 or oldsq.qtyrentedminrent != 0) and "+
                "\t\t\t\t0 = (select count(newsq.sqitemincirculation_id) from sqitemincirculation newsq  "+
                "\t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.product_link_id = oldsq.product_link_id and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.finishingmethod_id = oldsq.finishingmethod_id)");
        return stmt;
    }

	/****************************************************************************/
	//Private Methods
	

	private PreparedStatement prepareVariationSQCurrent(Connection conn) throws Exception {
		return conn.prepareStatement("select newsq.sqitemincirculation_id, " +
				"				newsq.maxinv, newsq.totalcircinv, " +
				"				newsq.changesperweek, newsq.maxfreeinv, " +
				"				newsq.qtyrentedperpiece, newsq.qtyrentedother, " +
				"				newsq.freeissuedcircinv, newsq.cogcircinv, " +
				"				newsq.freeseasoncircinv, newsq.beyondlifetimecirc," +
				"        newsq.qtycustomerrentstop, newsq.qtyrentstop, newsq.qtyrentemblem," +
				"        newsq.qtyreplacement, newsq.qtyassigned, newsq.qtyrenteddepositstock," +
				"        newsq.qtysubstitute, newsq.qtyrentedperpiecepool, newsq.qtyrentedreturnrent, newsq.qtyrentedminrent " +
				"	from sqitemincirculation newsq " +
				"	where newsq.statusquoheader_id = ? and  " +
				"				0 = (select count(oldsq.sqitemincirculation_id) from sqitemincirculation oldsq  " +
				"						where	oldsq.statusquoheader_id = ? and " +
				"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " +
				"									nvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and  " +
				"									newsq.product_link_id = oldsq.product_link_id and  " +
				"									newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and  " +
				"									newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}
	

	/**
	 * Writes variation columns on sqwearer rows of sqHeader against the most recent other header
	 * with the same process BU, invoice BU and status quo type. Rows matched on distribution point
	 * and wearer function get the difference, rows only in the old header get a new row with
	 * negated quantities, and rows only in the new header get their full quantities. Without an
	 * older header, every row's variation equals its own quantities. Errors go to
	 * ExceptionHandlerServer and are not rethrown from here.
	 */
	private void updateVariationSQWearer(StatusQuoHeader sqHeader) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCurrAndPrev = null;
		PreparedStatement stmtPrev = null;
		PreparedStatement stmtCurr = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		ResultSet rsCurrAndPrev = null;
		ResultSet rsPrev = null;
		ResultSet rsCurr = null;
		SQWearer sq = new SQWearer();
		boolean oldSQHeaderFound;
		long oldSQHeaderID = 0;
		
		
		
		try{
			//Variation update
			stmtUpd = conn.prepareStatement("update sqwearer " +
					"	set variationactivewearers = ?,  " +
					"			variationactivewearerswithgarm  = ?,   " +
					"			variationinactivewearers  = ?,   " +
					"			variationactiveemployments  = ?,  " +
					"			variationactiveemploywithgarm  = ?,   " +
					"			variationinactiveemployments  = ?,   " +
					"			variationlockersinuse  = ?,      variationactivewearerswithfunc = ?,      systemuser_id = ?, timestamp = ? " +
					"	where sqwearer_id = ?");

			// Ordered by statusquodate descending, so the first row is the latest earlier header.
			// The current header is excluded by ID, so it is never compared with itself.
			stmt = conn.prepareStatement("select x.statusquoheader_id from statusquoheader x " +
					"	where x.statusquoheader_id != ? and " +
					"				x.processbusinessunit_id = ? and  " +
					"                x.invoicebusinessunit_id = ? and  " +
					"				x.statusquotype = ? " +
					"	order by x.statusquodate desc");
			stmt.setLong(1, sqHeader.getID());
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setInt(4, sqHeader.getStatusQuoType());
			rs = stmt.executeQuery();
			//Try to Find Previous SQHeader (First Record)
			oldSQHeaderFound = false;
			// An empty result raises ExhaustedResultSetException, which is caught right away and
			// means "no previous header". Any other error goes to the handler and oldSQHeaderFound
			// stays false, so the first-header branch runs.
			try {
				if(rs.next()){
					oldSQHeaderID = rs.getLong(1);
					oldSQHeaderFound = true;
				}
				else throw new ExhaustedResultSetException("No Old SQHeader Found");
			}
			catch (ExhaustedResultSetException e) {
				oldSQHeaderFound = false;
			}
			catch(Exception erse) { ExceptionHandlerServer.handle(erse); }

			if(oldSQHeaderFound) {
				stmtCurrAndPrev = prepareVariationSQWearerCurrentAndPrevious(conn);
				stmtPrev = prepareVariationSQWearerPrevious(conn);
				stmtCurr = prepareVariationSQWearerCurrent(conn);
				//	Add Difference as Variation (Current & Previous)
				stmtCurrAndPrev.setLong(1, sqHeader.getID());
				// Parameter order matters: the first is the new header (alias a), the second the
				// old one (b). The selected columns are a minus b, so swapping them flips the sign
				// of every variation.
				stmtCurrAndPrev.setLong(2, oldSQHeaderID);
				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
				try {
					while(rsCurrAndPrev.next()){
						// Result columns 2 to 9 map in order onto the eight variation
						// placeholders. Column 1 is the sqwearer_id for the where clause in
						// placeholder 11.
						stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
						stmtUpd.setLong(5, rsCurrAndPrev.getLong(6));
						stmtUpd.setLong(6, rsCurrAndPrev.getLong(7));
						stmtUpd.setLong(7, rsCurrAndPrev.getLong(8));
						stmtUpd.setLong(8, rsCurrAndPrev.getLong(9));
	                	stmtUpd.setLong(9, getSysUserID());
	                	stmtUpd.setTimestamp(10, Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(11, rsCurrAndPrev.getLong(1));
						stmtUpd.executeUpdate();
					}
				}
				catch(Exception erse) { ExceptionHandlerServer.handle(erse); }
				//	Add Negative Variation for Previous SQHeader Records(not Used Anymore)
				stmtPrev.setLong(1, oldSQHeaderID);
				// Reversed order from the other two queries: the old header is the outer set and
				// the new header is the one checked for absence.
				stmtPrev.setLong(2, sqHeader.getID());
				rsPrev = stmtPrev.executeQuery();
				try {				
					while(rsPrev.next()){
						// One SQWearer instance is reused for every row. loadInfo refills it from
						// the stored row before each use, so no values carry over from the
						// previous row.
						sq.setID(rsPrev.getLong(1));
						pdSQWearer.loadInfo(sq);
						// The copy is reassigned to the new header, so createInfo stores it as a
						// row of sqHeader. The old header's row is left unchanged.
						sq.setStatusQuoHeader(sqHeader);
						// Example: an old row with 5 active wearers and no match in the new header
						// gets a variation of -5 and a quantity of 0. This way the sum of the
						// variations reflects the drop.
						sq.setVariationActiveWearers(-1 * sq.getActiveWearers());
						sq.setVariationActiveWearersWithGarments(-1 * sq.getActiveWearersWithGarments());
						sq.setVariationInactiveWearers(-1 * sq.getInactiveWearers());
						sq.setVariationActiveEmployments(-1 * sq.getActiveEmployments());
						sq.setVariationActiveEmploymentsWithGarments(-1 * sq.getActiveEmploymentsWithGarments());
						sq.setVariationInactiveEmployments(-1 * sq.getInactiveEmployments());
						sq.setVariationLockersInUse(-1 * sq.getLockersInUse());
						sq.setVariationActiveWearersWithFunction(-1 * sq.getActiveWearersWithFunction());
						//Nullify original Quantities
						sq.setActiveWearers(0);
						sq.setActiveWearersWithGarments(0);
						sq.setInactiveWearers(0);
						sq.setActiveEmployments(0);
						sq.setActiveEmploymentsWithGarments(0);
						sq.setInactiveEmployments(0);
						sq.setLockersInUse(0);
						sq.setActiveWearersWithFunction(0);
						// Runs after stmtCurr's select is prepared but before it executes. These
						// inserted rows now exist under sqHeader with an old match, so the
						// "current only" query below excludes them.
						pdSQWearer.createInfo(sq);
					}
				}
				catch (ExhaustedResultSetException e) {	}
				catch(Exception erse) { ExceptionHandlerServer.handle(erse); }
				//Set Current Quantities as Variation
				stmtCurr.setLong(1, sqHeader.getID());
				// Same order as the difference query: new header first, then old. It selects new
				// rows with no old row on distribution point plus wearer function.
				stmtCurr.setLong(2, oldSQHeaderID);
				rsCurr = stmtCurr.executeQuery();
				try {
					while(rsCurr.next()){
						stmtUpd.setLong(1, rsCurr.getLong(2));
						stmtUpd.setLong(2, rsCurr.getLong(3));
						stmtUpd.setLong(3, rsCurr.getLong(4));
						stmtUpd.setLong(4, rsCurr.getLong(5));
						stmtUpd.setLong(5, rsCurr.getLong(6));
						stmtUpd.setLong(6, rsCurr.getLong(7));
						stmtUpd.setLong(7, rsCurr.getLong(8));
						stmtUpd.setLong(8, rsCurr.getLong(9));
	                	stmtUpd.setLong(9, getSysUserID());
	                	stmtUpd.setTimestamp(10, Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(11, rsCurr.getLong(1));
						stmtUpd.executeUpdate();
					}
				}
				catch(Exception erse) { ExceptionHandlerServer.handle(erse); }
			}
			else {
				//First SQHeader - Current Quantities are the Variation
				stmtCurr = conn.prepareStatement("update sqwearer set " +
						"     variationactivewearers = activewearers, " +
						"     variationactivewearerswithgarm = activewearerswithgarm, " +
						"     variationinactivewearers = inactivewearers, " +
						"     variationactiveemployments = activeemployments, " +
						"     variationactiveemploywithgarm = activeemploymentswithgarm, " +
						"     variationinactiveemployments = inactiveemployments, " +
						"     variationlockersinuse = lockersinuse, " +
						"     variationactivewearerswithfunc = activewearerswithfunction, " +
						"     systemuser_id = ?, timestamp = ?  where statusquoheader_id = ?");
            	stmtCurr.setLong(1, getSysUserID());
            	stmtCurr.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmtCurr.setLong(3, sqHeader.getID());
				stmtCurr.executeUpdate();
			}
		}
		catch (Exception ex) { ExceptionHandlerServer.handle(ex); }
		finally {
			// Every handle is closed even if a step failed partway. Close errors are ignored so
			// one failed close does not skip the rest.
			try {
				DbUtils.close(rs);
				if (rsCurrAndPrev != null)   rsCurrAndPrev.close();
				if (rsPrev != null)   rsPrev.close();
				if (rsCurr != null)   rsCurr.close();
				DbUtils.close(stmt);
				if (stmtUpd != null)   stmtUpd.close();
				if (stmtCurrAndPrev != null)   stmtCurrAndPrev.close();
				if (stmtPrev != null)   stmtPrev.close();
				if (stmtCurr != null)   stmtCurr.close();
			} catch (Exception e1) {}}
	}
	
	/**
	 * The pairing key is the distribution point plus the wearer function, with a null function
	 * treated as 0, so two null functions match each other. If the key gives more than one pair
	 * for a row, that row is updated once per pair and the last one wins.
	 */
	private PreparedStatement prepareVariationSQWearerCurrentAndPrevious(Connection conn) throws Exception {
		return conn.prepareStatement("select a.sqwearer_id, " +
				"				a.activewearers - b.activewearers, " +
				"				a.activewearerswithgarm - b.activewearerswithgarm, " +
				"				a.inactivewearers - b.inactivewearers, " +
				"				a.activeemployments - b.activeemployments, " +
				"				a.activeemploymentswithgarm - b.activeemploymentswithgarm, " +
				"				a.inactiveemployments - b.inactiveemployments, " +
				"				a.lockersinuse - b.lockersinuse," +
				"        a.activewearerswithfunction - b.activewearerswithfunction " +
				"	from sqwearer a, sqwearer b " +
				"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " +
				"				a.distributionpoint_link_id = b.distributionpoint_link_id and" +
				"        nvl(a.wearerfunction_id, 0) = nvl(b.wearerfunction_id, 0)");
	}
	
	/**
	 * Only old rows with at least one nonzero quantity are chosen. A row that is already all zero
	 * would only produce an all-zero negative variation.
	 */
	private PreparedStatement prepareVariationSQWearerPrevious(Connection conn) throws Exception {
		return conn.prepareStatement("select oldsq.sqwearer_id " +
				"	from sqwearer oldsq " +
				"	where oldsq.statusquoheader_id = ? and  " +
				"				( oldsq.activewearers != 0 or oldsq.activewearerswithgarm != 0 or oldsq.inactivewearers != 0 or " +
				"				  oldsq.activeemployments != 0 or oldsq.activeemploymentswithgarm != 0 or " +
                "          oldsq.inactiveemployments != 0 or oldsq.lockersinuse != 0 or " +
                "          oldsq.activewearerswithfunction != 0) and " +
				"				0 = (select count(newsq.sqwearer_id) from sqwearer newsq  " +
				"						where newsq.statusquoheader_id = ? and " +
				"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and " +
                "                          nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))");
	}
	
	/**
	 * The inverse of the previous query: new rows with no old row on the same key. Their variation
	 * is the full quantity, meaning growth from zero.
	 */
	private PreparedStatement prepareVariationSQWearerCurrent(Connection conn) throws Exception {
		return conn.prepareStatement("select newsq.sqwearer_id, " +
				"				newsq.activewearers, newsq.activewearerswithgarm, newsq.inactivewearers, " +
				"				newsq.activeemployments, newsq.activeemploymentswithgarm, newsq.inactiveemployments, " +
				"				newsq.lockersinuse, newsq.activewearerswithfunction " +
				"	from sqwearer newsq " +
				"	where newsq.statusquoheader_id = ? and  " +
				"				0 = (select count(oldsq.sqwearer_id) from sqwearer oldsq  " +
				"						where	oldsq.statusquoheader_id = ? and " +
				"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and " +
                "                         nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))");
	}
	
	/**
	 * The key for set rows is customer, department, distribution point, product, size, finishing
	 * method and changes per week. When sqSetOnWearerLevel is true the wearer employment must also
	 * match exactly. When it is false both sides must have a null or 0 employment, so wearer-level
	 * rows are left out entirely.
	 */
	private PreparedStatement prepareVariationSQSetsCurrentAndPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement("select a.sqsetincirculation_id, " +
				"				a.NUMBEREMPLOYMENTSCHARGE - b.NUMBEREMPLOYMENTSCHARGE, a.NUMBEREMPLOYMENTSFREE - b.NUMBEREMPLOYMENTSFREE, " +
				"				a.MAXINV - b.MAXINV, a.TOTALCIRCINV - b.TOTALCIRCINV, " +
				"				a.FREEMAXINV - b.FREEMAXINV , a.FREECIRCINV - b.FREECIRCINV," +
				"        a.numberemplcustrentstop - b.numberemplcustrentstop," +
				"        a.numberemploymentsrentstop - b.numberemploymentsrentstop " +
				"	from sqsetincirculation a, sqsetincirculation b " +
				"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " +
				"				a.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and " +
				"				a.department_link_id = b.department_link_id and " +
				"				a.distributionpoint_link_id = b.distributionpoint_link_id and  " + 
				(sqSetOnWearerLevel ? " a.weareremployment_link_id = b.weareremployment_link_id and " : " nvl(a.weareremployment_link_id, 0) = 0 and nvl(b.weareremployment_link_id, 0) = 0 and ") +
				"				a.product_link_id = b.product_link_id and " +
				"				a.sizedefinition_link_id = b.sizedefinition_link_id and " +
				"				a.finishingmethod_id = b.finishingmethod_id and " +
				"				a.changesperweek = b.changesperweek");
	}
	
	/**
	 * Same key and nonzero filter as the wearer version, applied to sqsetincirculation. Parameter
	 * 1 is the old header and parameter 2 is the new one.
	 */
	private PreparedStatement prepareVariationSQSetsPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement("select oldsq.sqsetincirculation_id " +
				"	from sqsetincirculation oldsq " +
				"	where oldsq.statusquoheader_id = ? and  " +
				"				( oldsq.NUMBEREMPLOYMENTSCHARGE != 0 or oldsq.NUMBEREMPLOYMENTSFREE != 0 or oldsq.MAXINV != 0 or " +
				"				  oldsq.TOTALCIRCINV != 0 or oldsq.FREEMAXINV != 0 or oldsq.FREECIRCINV != 0 or " +
				"          oldsq.numberemplcustrentstop != 0 or oldsq.numberemploymentsrentstop != 0) and " +
				"				0 = (select count(newsq.sqsetincirculation_id) from sqsetincirculation newsq  " +
				"						where newsq.statusquoheader_id = ? and " +
				"					          newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " +
				"					          newsq.department_link_id = oldsq.department_link_id and " +
				"					          newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " +
				(sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " : " nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"					          newsq.product_link_id = oldsq.product_link_id and " +
				"					          newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " +
				"					          newsq.finishingmethod_id = oldsq.finishingmethod_id and " +
				"					          newsq.changesperweek = oldsq.changesperweek)");
	}

	/**
	 * Parameter 1 is the new header and parameter 2 is the old one. It returns set rows with no
	 * counterpart in the old header.
	 */
	private PreparedStatement prepareVariationSQSetsCurrent(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement("select newsq.SQSETINCIRCULATION_ID, " +
				"				newsq.NUMBEREMPLOYMENTSCHARGE, newsq.NUMBEREMPLOYMENTSFREE, " +
				"				newsq.MAXINV, newsq.TOTALCIRCINV, " +
				"				newsq.FREEMAXINV, newsq.FREECIRCINV," +
				"        newsq.numberemplcustrentstop, newsq.numberemploymentsrentstop " +
				"	from SQSETINCIRCULATION newsq " +
				"	where newsq.statusquoheader_id = ? and  " +
				"				0 = (select count(oldsq.SQSETINCIRCULATION_ID) from SQSETINCIRCULATION oldsq  " +
				"						where	oldsq.statusquoheader_id = ? and " +
				"					          newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " +
				"					          newsq.department_link_id = oldsq.department_link_id and " +
				"					          newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " +
				(sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " : " nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"					          newsq.product_link_id = oldsq.product_link_id and " +
				"					          newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " +
				"					          newsq.finishingmethod_id = oldsq.finishingmethod_id and " +
				"					          newsq.changesperweek = oldsq.changesperweek)");
	}
	

	/**
	 * Returns the timestamp of the latest header for the given BUs and type, or null when there is
	 * none or on a handled error. When checkInvoicedBU is false, the invoice BU is left out of
	 * both the SQL and the binding.
	 */
	private Timestamp getPreviousSQRun(long processBU_id, long invoiceBU_id, int sqType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT timestamp FROM statusquoheader WHERE processbusinessunit_id = ? and " + (
					(this.checkInvoicedBU)? " invoicebusinessunit_id = ? and ":"" ) +
					" statusquotype = ? order by timestamp desc ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, processBU_id);

			// Placeholder indexes move with the optional invoice clause. Without it, sqType binds
			// at index 2, not 3.
			int idx = 2;
			if (this.checkInvoicedBU)
				stmt.setLong(idx++, invoiceBU_id);
			stmt.setInt(idx++, sqType);

			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getTimestamp(1);
			else
				return null;
		}
		catch(Exception e) { ExceptionHandlerServer.handle(e); }
		finally {DbUtils.close(rs, stmt);}
		return null;
	}

	private long getQuantityIssueHistory(long stockDefinitionID, boolean used, boolean unique,
										 Timestamp prevRun) throws ServerArchipelException {
		// Passes null as the last argument to the five-argument overload.
		return getQuantityIssueHistory(stockDefinitionID, used, unique, prevRun, null);
	}
	/**
	 * Sums the quantity issued for one stock definition after prevRun, limited to its stockroom
	 * and the business unit that manages it. Returns 0 when nothing matches. A null defectItem
	 * leaves the defect grade unfiltered.
	 */
	private long getQuantityIssueHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		// The connection belongs to the current transaction and is not closed here; only the
		// result set and statement are released in finally.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{	
			String sqlStatement = "select sum(a.quantity) "+
								  "from issuehistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.assigndate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and a.customerowned = b.customerowned "+
								  "and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) " +
								  "and a.issuegrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			// A unique item is one with a unique-item link. A link of zero is treated the same as
			// null, so zero never counts as unique.
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			// The defect filter is appended after the fixed text, so its placeholder is always
			// index 4; the bind below must test the same null condition or the parameter count
			// goes out of step with the SQL.
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			// The comparison is strict, so a record stamped exactly at prevRun is not counted
			// again on the next run.
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			// Parameter 3 is matched against qualitygrade.newgarment, so a used item asks for
			// grades whose newgarment is 'N' and a new item asks for 'Y'.
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			// sum() over no matching rows still yields one row whose value is SQL NULL, and
			// getLong turns that into 0, so an empty history reads as zero.
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}
		catch(Exception e)
		{
			// Errors are passed to the handler and not rethrown from here. If the handler returns,
			// the method falls through and reports 0 rather than failing.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}
	
	/**
	 * Emblem history has no quality grade, so this total has no used, unique or defect split. It
	 * matches on business unit, stockroom, product, size and customer only.
	 */
	private long getQuantityEmblemHistory(final long stockDefinitionID, final Timestamp prevRun) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = "select sum(a.quantity) "+
								  "from emblemhistory a,stockdefinitionperitem b, stockroom c "+
								  "where a.issuedate > ? "+
								  "and a.businessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and ((a.customer_link_id = b.customer_id) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) "+ 
								  "and b.stockdefinitionperitem_id = ? ";
			
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return 0L;
	}
	
	/**
	 * Convenience overload that counts sales of every defect grade.
	 */
	private long getQuantitySalesHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun) throws ServerArchipelException
	{ 
		return getQuantitySalesHistory(stockDefinitionID, used, unique, prevRun, null);
	}
	
	private long getQuantitySalesHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = "select sum(a.quantity) "+
								  "from garmentsaleshistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.salesdate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or  (a.customerrelated = 'Y' and b.customer_id is not null)) " +
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return 0L;
	}
	
	
	/**
	 * Convenience overload that counts receipts of every defect grade.
	 */
	private long getQuantityReceivedHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun) throws ServerArchipelException
	{ 
		return getQuantityReceivedHistory(stockDefinitionID, used, unique, prevRun, null);
	}
	
	private long getQuantityReceivedHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = "select sum(a.quantity) "+
								  "from receiveinstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.receivedate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and ((a.customer_link_id = b.customer_id ) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) "+
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}	
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}
	
	/**
	 * Convenience overload that counts every defect grade.
	 */
	private long getQuantityOutOfCircHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun) throws ServerArchipelException
	{ 
		return getQuantityOutOfCircHistory(stockDefinitionID, used, unique, prevRun, null);
	}
	
	private long getQuantityOutOfCircHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{	
			String sqlStatement = "select sum(a.quantity) "+
								  "from outofcirculationhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.outofcircdate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and a.customerowned = b.customerowned " +
								  "and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) " +
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? "+
								  "and nvl(a.ragreason_id, 0) = 0 ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}	
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}
	
	/**
	 * Convenience overload that counts every defect grade. rag selects rag-reason rows when true
	 * and supplier rows when false.
	 */
	private long getQuantityOutOfStockHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final boolean rag) throws ServerArchipelException
	{ 
		return getQuantityOutOfStockHistory(stockDefinitionID, used, unique, prevRun, rag, null); 
	}
	
	private long getQuantityOutOfStockHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final boolean rag, 
			final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{	
			String sqlStatement = "select sum(a.quantity) "+
								  "from outofstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.outofstockdate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and a.customerowned = b.customerowned " +
								  "and ((a.relatedcustomer_link_id = b.customer_id) or  (nvl(a.relatedcustomer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) "+
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			// Either rag-reason rows or supplier rows are counted, never both in one call; a row
			// with neither set is counted by neither choice.
			if (rag)
				sqlStatement += " and a.ragreason_id is not null ";
			else
				sqlStatement += " and a.supplier_id is not null ";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}	
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}

    
    /**
     * Writes two status quo rows for each stock definition in each stock room managed by the
     * invoicing business unit: first a unique row, then a non-unique row. The history counts cover
     * the period since the previous run date.
     */
    private void createSQQuantity(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, Timestamp prevRunDate) throws ServerArchipelException {
    	try{
    		//lees alle stockrooms beheerd door de facturatie-BU
    		SelectionCriteria sc = new SelectionCriteria();
    		sc.addCondition("managedByBU", 1, sqHeader.getInvoiceBusinessUnit().getID(), 9);
    		ArrayList<StockRoom> stockrooms = pdStockRoom.getCollection(sc);
    		// With no stock rooms, the same message goes to both the OK log and the failed log,
    		// and nothing is written.
    		if(stockrooms == null || stockrooms.isEmpty()){
    			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_24"),3);
    			logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_24"),3);
    			return;
    		}
    		//voor elk stockroom, lees alle StockDefinitionPerItem's
    		Iterator it = stockrooms.iterator();
    		while (it.hasNext()) {
    			StockRoom sr = (StockRoom) it.next();
    			//lees StockDefinitionPerItem's
        		SelectionCriteria sc2 = new SelectionCriteria();
        		sc2.addCondition("stockRoom", 1, sr.getID(), 9);
        		ArrayList<StockDefinitionPerItem> definitions = pdStockDefinitionPerItem.getCollection(sc2);
        		// A stock room without definitions produces no rows.
        		if(definitions == null || definitions.isEmpty())continue; //volgende stockroom nemen
//voor elke StockDefinitionPerItem
        		Iterator it2 = definitions.iterator();
        		while (it2.hasNext()) {
        			StockDefinitionPerItem sdi = (StockDefinitionPerItem) it2.next();
        			//lees stockreservations
            		SelectionCriteria sc3 = new SelectionCriteria();
            		sc3.addCondition("stockDefinitionPerItem", 1, sdi.getID(), 9);
            		ArrayList<StockReservationPerGrade> reservations = pdStockReservationPerGrade.getCollection(sc3);
//    voor elke stockreservation uit die StockDefinition
            		long qtyOnStockU = 0;
            		long qtyOnStockNU = 0;
            		long qtyUniqueModif = 0;
            		long qtyNewU = 0;
            		long qtyNewNU = 0;
            		long qtyUsedU = 0;
            		long qtyUsedNU = 0;
            		long qtyNewReservedU = 0;
            		long qtyNewReservedNU = 0;
            		long qtyUsedReservedU = 0;
            		long  qtyUsedReservedNU = 0;
            		long qtyOrderedU = 0;
            		long qtyOrderedNU = 0;
            		long qtyAssignedNewU = 0;
            		long qtyAssignedNewNU = 0;
            		long qtyAssignedUsedU = 0;
            		long qtyAssignedUsedNU = 0;
            		long qtySaleNewU = 0;
            		long qtySaleNewNU = 0;
            		long qtySaleUsedU = 0;
            		long qtySaleUsedNU = 0;
            		long qtyReceivedNewU = 0;
            		long qtyReceivedNewNU = 0;
            		long qtyReceivedUsedU = 0;
            		long qtyReceivedUsedNU = 0;
            		long qtyReturnedNewU = 0;
            		long qtyReturnedNewNU = 0;
            		long qtyReturnedUsedU = 0;
            		long qtyReturnedUsedNU = 0;
            		long qtyRagNewU = 0;
            		long qtyRagNewNU = 0;
            		long qtyRagUsedU = 0;
            		long qtyRagUsedNU = 0;
            		long qtyToSupplierNewU = 0;
            		long qtyToSupplierNewNU = 0;
            		long qtyToSupplierUsedU = 0;
            		long qtyToSupplierUsedNU = 0;
            		
            		// A missing reservation list is treated like an empty one. All stock and
            		// reservation counts stay zero, but the history counts and both rows are still
            		// written.
            		if (reservations != null) {
						Iterator it3 = reservations.iterator();
						while (it3.hasNext()) {
							StockReservationPerGrade srg = (StockReservationPerGrade) it3.next();
							// haal calculated velden op
							if(srg.getQualityGrade().isNewGarment()){
								qtyNewReservedNU += srg.getQtyNonUniqueReserved();
								qtyNewReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
							}else if (!srg.getQualityGrade().isDefectItem()){
								qtyUsedReservedNU += srg.getQtyNonUniqueReserved();
								qtyUsedReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
							}
							qtyOrderedNU += srg.getQtyNonUniqueOrdered();
							qtyOrderedU += srg.getQtyUniqueOrdered(); 
							// for the quantities on stock, we need to check the stock quantities who apply to this srg
							ArrayList stockquantities = srg.getAllStockQuantities();
							if (stockquantities != null) {
								Iterator it4 = stockquantities.iterator();
								while (it4.hasNext()) {
									StockQuantity sq = (StockQuantity) it4.next();
									// The total on stock counts every unit of the reservation,
									// whatever its grade, including defect grades. The new/used
									// split below leaves defect grades out, so new plus used can
									// be less than this total.
									qtyOnStockU = qtyOnStockU + sq.getQtyUnique() + sq.getQtyUniqueWithModifications() + sq.getQtyNonUnique() ;
									qtyOnStockNU += sq.getQtyNonUnique();
									// The grade is taken from the reservation, not from the stock
									// quantity, so every stock quantity under one reservation is
									// counted with that reservation's grade.
									if(srg.getQualityGrade().isNewGarment()) 
										qtyNewNU += sq.getQtyNonUnique();
									else if (!srg.getQualityGrade().isDefectItem())
										qtyUsedNU += sq.getQtyNonUnique();
									if(srg.getQualityGrade().isNewGarment()) {
										qtyNewU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications() ;
									}else if (!srg.getQualityGrade().isDefectItem())
										qtyUsedU += (sq.getQtyUnique() + sq.getQtyUniqueWithModifications());	
								}
							}
						}
					}
            		
            		// Each history count takes the definition, a used flag, a unique flag and the
            		// previous run date. The variants with a trailing "N" are the ones used for
            		// every used-garment count in this method.
            		qtyAssignedNewU = getQuantityIssueHistory(sdi.getID(), false, true, prevRunDate); // unused, unique
            		qtyAssignedUsedU = getQuantityIssueHistory(sdi.getID(), true, true, prevRunDate,"N"); // used, unique
            		// The new non-unique assigned count also adds the emblem history for the same
            		// period.
            		qtyAssignedNewNU = getQuantityIssueHistory(sdi.getID(), false, false,prevRunDate)+ getQuantityEmblemHistory(sdi.getID(),prevRunDate); // unused, non unique
            		qtyAssignedUsedNU = getQuantityIssueHistory(sdi.getID(), true, false,prevRunDate,"N"); // used, non unique
            		
            		
            		// Customer-owned definitions are never counted as sales, so all four sale
            		// counts stay zero for them.
            		if(!sdi.isCustomerOwned()){
	            		qtySaleNewU = getQuantitySalesHistory(sdi.getID(), false, true, prevRunDate);
		            	qtySaleUsedU = getQuantitySalesHistory(sdi.getID(), true, true, prevRunDate,"N");
		            	qtySaleNewNU = getQuantitySalesHistory(sdi.getID(), false, false, prevRunDate);
		            	qtySaleUsedNU = getQuantitySalesHistory(sdi.getID(), true, false, prevRunDate,"N");
            		}
            		
            		qtyReceivedNewU = getQuantityReceivedHistory(sdi.getID(), false, true, prevRunDate);
            		qtyReceivedUsedU = getQuantityReceivedHistory(sdi.getID(), true, true, prevRunDate,"N");
            		qtyReceivedNewNU = getQuantityReceivedHistory(sdi.getID(), false, false,prevRunDate);
            		qtyReceivedUsedNU = getQuantityReceivedHistory(sdi.getID(), true, false, prevRunDate,"N");
            		
            		qtyReturnedNewU = getQuantityOutOfCircHistory(sdi.getID(), false, true, prevRunDate);
            		qtyReturnedUsedU = getQuantityOutOfCircHistory(sdi.getID(), true, true, prevRunDate,"N");
            		qtyReturnedNewNU = getQuantityOutOfCircHistory(sdi.getID(), false, false, prevRunDate);
            		qtyReturnedUsedNU = getQuantityOutOfCircHistory(sdi.getID(), true, false, prevRunDate,"N");
            		
            		// The trailing boolean separates rags, which pass true, from returns to the
            		// supplier, which pass false. The same history method is used for both.
            		qtyRagNewU = getQuantityOutOfStockHistory(sdi.getID(), false, true, prevRunDate,true);
            		qtyRagUsedU = getQuantityOutOfStockHistory(sdi.getID(), true, true,prevRunDate, true,"N");
            		qtyRagNewNU = getQuantityOutOfStockHistory(sdi.getID(), false, false,prevRunDate,true);
            		qtyRagUsedNU = getQuantityOutOfStockHistory(sdi.getID(), true, false,prevRunDate, true,"N");
            		
            		qtyToSupplierNewU = getQuantityOutOfStockHistory(sdi.getID(), false, true, prevRunDate,false);
            		qtyToSupplierUsedU = getQuantityOutOfStockHistory(sdi.getID(), true, true,prevRunDate,false,"N");
            		qtyToSupplierNewNU = getQuantityOutOfStockHistory(sdi.getID(), false, false,prevRunDate,false);
            		qtyToSupplierUsedNU = getQuantityOutOfStockHistory(sdi.getID(), true, false,prevRunDate,false,"N");
            			
            		SQStockQuantity sq = new SQStockQuantity();
            		sq.setStatusQuoHeader(sqHeader);
            		sq.setStockRoom(sr);
            		sq.setCustomerOwned(sdi.isCustomerOwned());
            		sq.setCustomer(sdi.getCustomer());
            		sq.setProduct(sdi.getProduct());
            		sq.setSizeDefinition(sdi.getSizeDefinition());
            		sq.setStockUnique(true);
            		sq.setQtyOnStock(qtyOnStockU);
            		sq.setQtyUniqueWithModif(qtyUniqueModif);
            		sq.setQtyNew(qtyNewU);
            		sq.setQtyUsed(qtyUsedU);
            		sq.setQtyNewReserved(qtyNewReservedU);
            		sq.setQtyUsedReserved(qtyUsedReservedU);
            		sq.setQtyOrdered(qtyOrderedU);
            		sq.setQtyAssignedNew(qtyAssignedNewU);
            		sq.setQtyAssignedUsed(qtyAssignedUsedU);
            		sq.setQtySaleNew(qtySaleNewU);
            		sq.setQtySaleUsed(qtySaleUsedU);
            		sq.setQtyReceivedNew(qtyReceivedNewU);
            		sq.setQtyReceivedUsed(qtyReceivedUsedU);
            		sq.setQtyReturnedFromCircNew(qtyReturnedNewU);
            		sq.setQtyReturnedFromCircUsed(qtyReturnedUsedU);
            		sq.setQtyRagFromStockNew(qtyRagNewU);
            		sq.setQtyRagFromStockUsed(qtyRagUsedU);
            		sq.setQtyReturnToSupplierNew(qtyToSupplierNewU);
            		sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedU);
            		// create and initialise the SQ stock quantity object
            		pdSQStockQuantity.createInfo(sq);
            		
            		// The same object is reused for the non-unique row, so the unique row must be
            		// stored by the createInfo call above before any field is overwritten here.
            		// Fields not reset here (stock room, customer, product, size) carry over,
            		// which gives both rows the same key apart from the unique flag.
            		sq.setStockUnique(false);
            		sq.setQtyOnStock(qtyOnStockNU);
            		// Only the unique row carries a count with modifications, so the non-unique
            		// row always stores zero here.
            		sq.setQtyUniqueWithModif(0L);
            		sq.setQtyNew(qtyNewNU);
            		sq.setQtyUsed(qtyUsedNU);
            		sq.setQtyNewReserved(qtyNewReservedNU);
            		sq.setQtyUsedReserved(qtyUsedReservedNU);
            		sq.setQtyOrdered(qtyOrderedNU);
            		sq.setQtyAssignedNew(qtyAssignedNewNU);
            		sq.setQtyAssignedUsed(qtyAssignedUsedNU);
            		sq.setQtySaleNew(qtySaleNewNU);
            		sq.setQtySaleUsed(qtySaleUsedNU);
            		sq.setQtyReceivedNew(qtyReceivedNewNU);
            		sq.setQtyReceivedUsed(qtyReceivedUsedNU);
            		sq.setQtyReturnedFromCircNew(qtyReturnedNewNU);
            		sq.setQtyReturnedFromCircUsed(qtyReturnedUsedNU);
            		sq.setQtyRagFromStockNew(qtyRagNewNU);
            		sq.setQtyRagFromStockUsed(qtyRagUsedNU);
            		sq.setQtyReturnToSupplierNew(qtyToSupplierNewNU);
            		sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedNU);
            		pdSQStockQuantity.createInfo(sq);   		
        		}//einde loop next stockdefinitionperItem       		
    		}//einde loop next stockroom
    	
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Writes the header of the residual value log: a blank line, then a line with the process and
	 * invoice business unit codes, then a rule of dashes.
	 */
	private void writeLogSQResidualValueBegin(ScheduledProcessLogFile logOk,
			StatusQuoHeader sqHeader) throws ServerArchipelException {
		logOk.addMessageLinePlusNewLine("");
		logOk.addMessageLinePlusNewLine(
				res.getString("msgSQResVal_10") + ": " 
				+ res.getString("msgSQResVal_11") +  ABSStringUtils.rightPad(" ", 30, ' ')
				+ res.getString("msgSQResVal_12") + ": " 
				+ sqHeader.getProcessBusinessUnit().getCode() 
				+ " " + res.getString("msgSQResVal_13")
				+ ": " + sqHeader.getInvoiceBusinessUnit().getCode());
		// This rule is 100 characters wide and matches the closing rule written by
		// writeLogSQResidualValueEnd.
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 100, '-'));
	}
	
	/**
	 * Closes the residual value log with a rule, followed by the number of OK results and the
	 * number of failed results, each on its own line.
	 */
	private void writeLogSQResidualValueEnd(ScheduledProcessLogFile logOk, int resultOK, int resultFailed) throws ServerArchipelException {
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 100, '-'));
		logOk.addMessageLinePlusNewLine(res
				.getString("msgSQResVal_8")
				+ " " + resultOK);
		logOk.addMessageLinePlusNewLine(res
				.getString("msgSQResVal_9")
				+ " " + resultFailed);
	}
	
	private void createSQMatsInCirculation(Plant plant,
			StatusQuoHeader sqHeader) throws ServerArchipelException{
		
		// Stays 0 when the setting cannot be read, which leaves out the extra
		// productlistpercustomer date filter instead of aborting the run.
		int inactivePLPC = 0;
		try {
			inactivePLPC = systemSettingsAndModulesMgr.getIntSettingValue(plant,
		    			"SQINACTIVEPLPC");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
		
		// One SQMatInCirculation and one set of key objects are reused for every row of all three
		// queries; only their IDs and quantities are overwritten per row, so each row must set
		// every field it relies on.
		SQMatInCirculation sq = new SQMatInCirculation();
		Customer customer = new Customer();
		Department dep = new Department();
		DistributionPoint dip = new DistributionPoint();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		
		sq.setStatusQuoHeader(sqHeader);
	    sq.setCustomer(customer);
	    sq.setDepartment(dep);
	    sq.setDistributionPoint(dip);
	    sq.setProduct(product);
	    sq.setSizeDefinition(size);
	    sq.setFinishingMethod(finMeth);
	    

	    Connection conn = Transaction.getConnection();
		PreparedStatement stmtBillMeth1 = null;
		PreparedStatement stmtBillMeth3 = null;
		ResultSet rsBillMeth1 = null;
		ResultSet rsBillMeth3 = null;
		ResultSet rsBillMeth2 = null;
		try{
			
			//Rented
			stmtBillMeth1 = prepareSQMatsInCirculationBillingMethod1(conn,inactivePLPC);
			int param = 1;
			// The helper binds the placeholders of the shared select fragment first and returns
			// the next free index, so the billing method, changes per week and merchandise type
			// values that follow land on the right markers.
			param = getBindSQMatsInCirculationOracle(stmtBillMeth1,param,sqHeader);
			stmtBillMeth1.setInt(param++, 1);
			stmtBillMeth1.setString(param++, "N");
			stmtBillMeth1.setInt(param++, 1);
			stmtBillMeth1.setLong(param++, sqHeader.getProcessBusinessUnit().getID());  
			// The invoice business unit is bound only when checkInvoicedBU is set, since the
			// matching "ca.invoicebusinessunit_id = ?" clause is added to the SQL under the same
			// flag; binding it unconditionally would shift every later parameter.
			if (checkInvoicedBU)
			stmtBillMeth1.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			stmtBillMeth1.setDate(param++, sqHeader.getStatusQuoDate());
	    	Date now = Date.valueOf(LocalDate.now());
	    	// The two extra dates are bound only when SQINACTIVEPLPC is 2, because the plpc
	    	// dateactive/dateinactive filter is appended to the SQL only in that case; the bind
	    	// order must match the placeholder order in the statement builder.
	    	if (inactivePLPC==2) {
	    		stmtBillMeth1.setDate(param++, now);
	    		stmtBillMeth1.setDate(param++, now);
	    	}
			rsBillMeth1 = stmtBillMeth1.executeQuery();
			try{
				while(rsBillMeth1.next()){
									
					customer.setID(rsBillMeth1.getLong(1));
					dep.setID(rsBillMeth1.getLong(2));
					dip.setID(rsBillMeth1.getLong(3));
					product.setID(rsBillMeth1.getLong(4));
					size.setID(rsBillMeth1.getLong(5));
					finMeth.setID(rsBillMeth1.getLong(6));
					
				    sq.setCustomer(customer);
				    sq.setDepartment(dep);
				    sq.setDistributionPoint(dip);
				    sq.setProduct(product);
				    sq.setSizeDefinition(size);
				    sq.setFinishingMethod(finMeth);
				    
					long qty = rsBillMeth1.getLong(7);
					
					double qtyRentStopDouble = rsBillMeth1.getDouble(8);
					long qtyRentStop = ABSNumberUtils.roundUp(qtyRentStopDouble);
					long qtyFreeSeason = rsBillMeth1.getLong(9);
					  
			    	sq.setQtyRentStop(qtyRentStop);
			    	sq.setQtyFreeSeason(qtyFreeSeason);
			    	// Rented is the fixed rent quantity less the rent-stop and free-season parts,
			    	// e.g. 10 fixed, 2.3 rent stop rounded up to 3, 1 free season gives 6 rented.
			    	sq.setQtyRented(qty-qtyRentStop-qtyFreeSeason);
					long qtySample = 0;
					sq.setQtySample(qtySample);
					sq.setQtyNominalStock(0);
					sq.setQtyLoan(0);
					sq.setQtyChargeableStock(0);
					sq.setQtyFreeOfCharge(0);
					
					pdSQMatsInCirculation.createInfo(sq);
									
				}
			}
			catch(ExhaustedResultSetException ersx){}
	        catch (Exception ex2) {
	        	ExceptionHandlerServer.handle(ex2);
	        }
			if (rsBillMeth1 != null) rsBillMeth1.close();
			if (stmtBillMeth1 != null) stmtBillMeth1.close();
			// The first pass is committed before the next queries run, so their rows can find the
			// records created here through column 9 and update them instead of inserting
			// duplicates.
			Transaction.commit();
			
			stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn,inactivePLPC);
			param = 1;
			stmtBillMeth3.setLong(param++, sqHeader.getID());
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 3);
			stmtBillMeth3.setInt(param++, 1);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
			stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID()); 
	    	if (inactivePLPC==2) {
	    		stmtBillMeth3.setDate(param++, now);
	    		stmtBillMeth3.setDate(param++, now);
	    	}
			rsBillMeth3 = stmtBillMeth3.executeQuery();
			try{
				while(rsBillMeth3.next()){
					
					// Resets the ID so a row without an existing record is created as new rather
					// than overwriting the previous row's record.
					sq.setID(-1);
					
					customer.setID(rsBillMeth3.getLong(1));
					dep.setID(rsBillMeth3.getLong(2));
					dip.setID(rsBillMeth3.getLong(3));
					product.setID(rsBillMeth3.getLong(4));
					size.setID(rsBillMeth3.getLong(5));
					finMeth.setID(rsBillMeth3.getLong(6));
					
				    sq.setCustomer(customer);
				    sq.setDepartment(dep);
				    sq.setDistributionPoint(dip);
				    sq.setProduct(product);
				    sq.setSizeDefinition(size);
				    sq.setFinishingMethod(finMeth);
				    
				    // With a temporary delivery stop for rent today, the quantity
				    // is counted as rent stop instead of rented
					boolean rentStopDefined = false;
					rentStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(
							customer.getID(), product.getID(), size.getID(), 
							finMeth.getID(), dip.getID(), now);
					
					sq.setQtyFreeSeason(0);
					
					//Check if this record alredy exists (because it was already taken as rented), 
					//and if it does just modify it, otherwise, create one.
					long sqItemID = rsBillMeth3.getLong(9);
					// A NULL in column 9 means no record exists yet for this key; -999 marks that
					// case for the create-or-update branches below.
					if(rsBillMeth3.wasNull()){
						sqItemID = -999;
					}
					
					if(sqItemID!=-999){
						sq.setID(sqItemID);
					    pdSQMatsInCirculation.loadInfo(sq, true);
					    // With a temporary delivery stop the row quantity is added to rent stop
					    // and rented is left unchanged; otherwise it is added to rented and rent
					    // stop is reset to 0.
					    if (rentStopDefined) {
					    	sq.setQtyRented(sq.getQtyRented()+0);
					    	sq.setQtyRentStop(sq.getQtyRentStop()+rsBillMeth3.getLong(7));	
				    	} else {
				    		sq.setQtyRented(sq.getQtyRented()+rsBillMeth3.getLong(7));
				    		sq.setQtyRentStop(0);
				    	}
					    long qtySample = rsBillMeth3.getLong(8);
					    // Negative sample quantities are ignored when adding to an existing
					    // record, but on a new record the value is stored as read.
					    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));   
					}
					else{
				    	sq.setQtyRented(rsBillMeth3.getLong(7));
				    	if (rentStopDefined) {
				    		sq.setQtyRented(0);
				    		sq.setQtyRentStop(rsBillMeth3.getLong(7));
				    	} else {
				    		sq.setQtyRented(rsBillMeth3.getLong(7));
				    		sq.setQtyRentStop(0);
				    	}
				    	sq.setQtySample(rsBillMeth3.getLong(8));
					}
					
					sq.setQtyChargeableStock(rsBillMeth3.getLong(10));	
					sq.setQtyFreeOfCharge(rsBillMeth3.getLong(11));
					sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
					// Loan is what is in circulation beyond nominal stock, e.g. 8 rented plus 2
					// sample against 6 chargeable and 1 free of charge gives a loan of 3.
					sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
					
					if(sqItemID!=-999){
						pdSQMatsInCirculation.storeInfo(sq);
					}
					else{
						try{
							pdSQMatsInCirculation.createInfo(sq);
						}
						catch(UniqueConstrainedException dx){
							// Another row of this same run can already have inserted this key; the
							// existing record is then loaded and this row's quantities are added
							// to it instead of replacing them.
							sq = pdSQMatsInCirculation.getDuplicateRecord(sq);
							sq.setQtyRented(sq.getQtyRented()+rsBillMeth3.getLong(7));
							long qtySample = rsBillMeth3.getLong(8);
						    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));  
						    sq.setQtyChargeableStock(sq.getQtyChargeableStock()+rsBillMeth3.getLong(10));	
							sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge()+rsBillMeth3.getLong(11));
							sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
							sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
							pdSQMatsInCirculation.storeInfo(sq);					
						}
					}
					

				}
			}
			catch(ExhaustedResultSetException ersx){}
	        catch (Exception ex2) {
	        	ExceptionHandlerServer.handle(ex2);
	        }
	        if (rsBillMeth3 != null) rsBillMeth3.close();
			if (stmtBillMeth3 != null) stmtBillMeth3.close();
			// Commits the second pass so that the third query sees its records in column 9.
			Transaction.commit();

			
			// Same statement run again with a different value in the fourth parameter; here no
			// rent-stop check is made, so all of the quantity counts as rented.
			stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn,inactivePLPC);
			param = 1;
			stmtBillMeth3.setLong(param++, sqHeader.getID());
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 1);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
			stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID()); 
	    	if (inactivePLPC==2) {
	    		stmtBillMeth3.setDate(param++, now);
	    		stmtBillMeth3.setDate(param++, now);
	    	}
			rsBillMeth2 = stmtBillMeth3.executeQuery();
			try{
				while(rsBillMeth2.next()){
					
					sq.setID(-1);
					
					customer.setID(rsBillMeth2.getLong(1));
					dep.setID(rsBillMeth2.getLong(2));
					dip.setID(rsBillMeth2.getLong(3));
					product.setID(rsBillMeth2.getLong(4));
					size.setID(rsBillMeth2.getLong(5));
					finMeth.setID(rsBillMeth2.getLong(6));
					
				    sq.setCustomer(customer);
				    sq.setDepartment(dep);
				    sq.setDistributionPoint(dip);
				    sq.setProduct(product);
				    sq.setSizeDefinition(size);
				    sq.setFinishingMethod(finMeth);
				    
					// Rent stop is reset here even for an existing record, so a rent-stop quantity
					// stored earlier for the same key is cleared.
					sq.setQtyRentStop(0);
					sq.setQtyFreeSeason(0);
					
					//Check if this record alredy exists (because it was already taken as rented), 
					//and if it does just modify it, otherwise, create one.
					long sqItemID = rsBillMeth2.getLong(9);
					if(rsBillMeth2.wasNull()){
						sqItemID = -999;
					}
					if(sqItemID!=-999){
						sq.setID(sqItemID);
					    pdSQMatsInCirculation.loadInfo(sq, true);
					    sq.setQtyRented(sq.getQtyRented()+rsBillMeth2.getLong(7));
					    long qtySample = rsBillMeth2.getLong(8);
					    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));    
					}
					else{
				    	sq.setQtyRented(rsBillMeth2.getLong(7));
				    	sq.setQtySample(rsBillMeth2.getLong(8));
					}
					
					sq.setQtyChargeableStock(rsBillMeth2.getLong(10));	
					sq.setQtyFreeOfCharge(rsBillMeth2.getLong(11));
					sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
					sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
					
					if(sqItemID!=-999){
						pdSQMatsInCirculation.storeInfo(sq);
					}
					else{
						try{
							pdSQMatsInCirculation.createInfo(sq);
						}
						catch(UniqueConstrainedException dx){
							sq = pdSQMatsInCirculation.getDuplicateRecord(sq);
							sq.setQtyRented(sq.getQtyRented()+rsBillMeth2.getLong(7));
							long qtySample = rsBillMeth2.getLong(8);
						    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));  
						    sq.setQtyChargeableStock(sq.getQtyChargeableStock()+rsBillMeth2.getLong(10));	
							sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge()+rsBillMeth2.getLong(11));
							sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
							sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
							pdSQMatsInCirculation.storeInfo(sq);					
						}
					}
					

				}
			}
			catch(ExhaustedResultSetException ersx){}
	        catch (Exception ex2) {
	        	ExceptionHandlerServer.handle(ex2);
	        }
		}
		catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        }
		finally {
			// The first two result sets and statements may already have been closed in the try
			// block; this closes them again so that nothing stays open after an exception.
			try{
				if (rsBillMeth1 != null) rsBillMeth1.close();
				if (stmtBillMeth1 != null) stmtBillMeth1.close();
				if (rsBillMeth3 != null) rsBillMeth3.close();
				if (rsBillMeth2 != null) rsBillMeth2.close();
				if (stmtBillMeth3 != null) stmtBillMeth3.close();
			}
			catch(Exception ex3){
				ExceptionHandlerServer.handle(ex3);
			}
		}
	}

	
	
	
	/**
	 * Builds the query for fixed rent quantities from standard delivery lines, summed per
	 * customer, department, distribution point, product, size and finishing method. Parameters in
	 * order: the shared fragment's, billing method, changes per week, merchandise type, process
	 * business unit, the optional invoice business unit, status quo date, and the two optional
	 * dates.
	 */
	private PreparedStatement prepareSQMatsInCirculationBillingMethod1(Connection conn
	        ,int inactivePLPC) throws Exception {
		
		String sqlStatement = 
			  "select c.customer_id, dep.department_id, dip.distributionpoint_id, \n" +
			  "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n" +
		      "\t\t\t\tsum(sdl.fixedrentquantity), \n" +
			  getSQMatsInCirculationOracle() +
			  "\tfrom standarddeliveryline sdl, productlistperdistribpoint plpdp, distributionpoint dip, department dep, \n" +
			  "\t\t\t\tproductlistpercustomer plpc, product p, productgroup pg, customeractivities ca, customer c \n" +
			  "\twhere sdl.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and \n" +
			  "\t\t\t\tplpdp.distributionpoint_id = dip.distributionpoint_id and \n" +
			  "\t\t\t\tdip.department_id = dep.department_id and \n" +
			  "\t\t\t\tdep.customer_id = c.customer_id and \n" +
			  "\t\t\t\tc.customer_id = ca.customer_id and \n" +
			  "\t\t\t\tsdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
			  "\t\t\t\tplpdp.product_id = p.product_id and \n" +
			  "\t\t\t\tp.productgroup_id = pg.productgroup_id and \n" +
			  "\t\t\t\t" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and \n" +
			  "\t\t\t\tplpc.billingmethod = ? and plpc.changesperweek = ? and \n" +
			  "\t\t\t\tp.typeofmerchandise = ? and \n" +
			  "\t\t\t\tsdl.fixedrentquantity != 0 and \n" +
			  "\t\t\t\tca.processbusinessunit_id = ? and \n" +          
			  ((checkInvoicedBU)?" ca.invoicebusinessunit_id = ? and ":"") +
			  "\n\t\t\t\t? between sdl.dateactive and sdl.dateinactive \n" +
			  ((inactivePLPC==2)?" and plpc.dateactive <= ? and plpc.dateinactive >= ? ":"") +
			  "\n"+
			  "and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n" +
			  "                   where plpc1.customer_id = plpc.customer_id\n" +
			  "                   and plpc1.product_id = plpc.product_id\n" +
			  "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
			  "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
			  "                   and plpc1.billingmethod = plpc.billingmethod)\n" +
			  "                   and not exists (select 1 from productlistpercustomer plpc1 \n" +
			  "                   where plpc1.customer_id = plpc.customer_id\n" +
			  "                   and plpc1.product_id = plpc.product_id\n" +
			  "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
			  "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
			  "                   and plpc1.dateinactive > plpc.dateinactive)\n" +
			  "\tgroup by c.customer_id, dep.department_id, dip.distributionpoint_id, \n" +
			  "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id ";
		
		return conn.prepareStatement(sqlStatement);
	}
	
	private String getSQMatsInCirculationOracle() {
		return
		"       sum(coalesce( \n" +
		"             (select y.fixedrentquantity from standarddeliveryline y \n" + 
		"             where y.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" + 
		"                   exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" + 
		"                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" + 
		"                                     ((tds.tempstoprentforweek = 'Y' and  \n" + 
		"                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or \n" + 
		"                                       (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" + 
		"                                      (tds.tempstoprentforyearweek = 'Y' and  \n" + 
		"                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" + 
		"                                                               ?, ?,  \n" + 
		"                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" + 
		"              ) \n" + 
		"       , 0)) + " +
		"       sum(coalesce( \n" + 
		"            (select y.fixedrentquantity * F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) / 7 " +
		"             from standarddeliveryline y, temporarydeliverystop tds \n" + 
		"             where rownum = 1 and  y.standarddeliveryline_id = sdl.standarddeliveryline_id and  tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" + 
		" tds.tempstoprentfordate = 'Y' and   F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 \n" +
		"              and \n" + 
		"                   not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" + 
		"                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" + 
		"                                     ((tds.tempstoprentforweek = 'Y' and  \n" + 
		"                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or "+
		"               (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" + 
		"                                      (tds.tempstoprentforyearweek = 'Y' and  \n" + 
		"                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" + 
		"                                                               ?, ?,  \n" + 
		"                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" + 
		"              ) \n" + 
		"       , 0)) rentStop, \n" + 
		"       sum(coalesce( \n" + 
		"             (select  x.fixedrentquantity\n" + 
		"  from standarddeliveryline x, seasontype a, season s\n" + 
		" where x.standarddeliveryline_id =  sdl.standarddeliveryline_id\n" + 
		"  and x.season_id = s.season_id\n" + 
		"  and s.seasontype_id = a.seasontype_id \n" + 
		"  and a.seasontype_id =  plpc.seasontype_id\n" + 
		"  and a.active = 'Y'\n" + 
		"  and not exists\n" + 
		"  (select * from seasonweek sw\n" + 
		"           where sw.season_id = s.season_id\n" + 
		"           and sw.weeknumber = ? ) "+
		"                 and  not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" + 
		"                               where tds.standarddeliveryline_id = x.standarddeliveryline_id and \n" + 
		"                                     ((tds.tempstoprentforweek = 'Y' and  \n" + 
		"                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or "+
		"              (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53))) ) or \n" + 
		"                                      (tds.tempstoprentforyearweek = 'Y' and  \n" + 
		"                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" + 
		"                                                               ?, ?,  \n" + 
		"                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1) or" +
		"                                        (tds.tempstoprentfordate = 'Y' and \n" +
		"                                        F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 )) \n" + 
		"             )) \n" + 
		"       , 0)) freeSeason ";
	}

	// Binds the placeholders of getSQMatsInCirculationOracle() in order, starting at paramAux
	private int getBindSQMatsInCirculationOracle(PreparedStatement stmt,int paramAux, StatusQuoHeader sqHeader) throws SQLException {
		// The order of binds must match the placeholder order in getSQMatsInCirculationOracle()
		// exactly; there are 28 placeholders, so the returned index is paramAux + 28.
		int param=paramAux;
		// The first day of the week comes from the calendar settings, so the date overlap follows
		// the same week start as the rest of the application.
		java.sql.Date firstDayOfSQWeek = ABSDateUtils.getDateFromYearWeekDayClear(sqHeader.getYear(), 
				sqHeader.getWeek(), 
				ABSCalendar.getInstance().getFirstDayOfWeek());
		// The week spans seven days, so it ends six days after the first day; for example, a
		// Monday start gives a Sunday end.
		java.sql.Date lastDayOfSQWeek = ABSDateUtils.getDatePlusDays(firstDayOfSQWeek, 6);
		// First rent-stop block: four week binds for the plain and wrapping week range, one more
		// for the "? <= 53" check, then year and week for f_isinyearweeklifespan.
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getYear());
		stmt.setInt(param++, sqHeader.getWeek());
		// Date-based rent stop: the same week span is bound twice because F_GetNoDaysOverlap
		// appears both in the select list and in the filter.
		stmt.setDate(param++, firstDayOfSQWeek);
		stmt.setDate(param++, lastDayOfSQWeek);
		stmt.setDate(param++, firstDayOfSQWeek);
		stmt.setDate(param++, lastDayOfSQWeek);
		// Same seven week/year binds as above, for the not-exists subquery of the date-based rent
		// stop.
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getYear());
		stmt.setInt(param++, sqHeader.getWeek());
		// freeSeason block: one week for the seasonweek check, then seven week/year binds for the
		// rent-stop exclusion, and finally the date span for its F_GetNoDaysOverlap.
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getYear());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setDate(param++, firstDayOfSQWeek);
		stmt.setDate(param++, lastDayOfSQWeek);
		return param;
	}


	/**
	 * Binds in order: status quo header id, origin twice, billing method, merchandise type twice,
	 * adjustment date, process business unit, invoice business unit when checkInvoicedBU is true,
	 * then active and inactive dates when inactivePLPC is 2. Only the latest
	 * productlistpercustomer row per customer/product/size/finishing is kept.
	 */
	private PreparedStatement prepareSQMatsInCirculationBillingMethod3(Connection conn,int inactivePLPC) throws Exception {
		String sqlStatement = 
				"select dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  \n" + 
				"       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n" + 
				"       sum( (case when rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrented,  \n" +
				"				sum( (case when rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtysample,  \n" +
				"        (select x.sqmatincirculation_id   \n" + 
				"                 from sqmatincirculation x \n" + 
				"                 where x.statusquoheader_id = ? and   \n" + 
				"                       x.distributionpoint_link_id = plpdp.distributionpoint_id and   \n" + 
				"                       x.product_link_id = plpdp.product_id and   \n" + 
				"                       x.sizedefinition_link_id = plpdp.sizedefinition_id and   \n" + 
				"                       x.finishingmethod_id = plpdp.finishingmethod_id), \n" + 
				"       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrchargeablestock,  \n" + 
				"       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtyfreeofcharge  \n" + 
				"  from productlistpercustomer plpc, department dep, distributionpoint dip,  \n" + 
				"       productlistperdistribpoint plpdp, rentalqtyadjustment rqa, \n" + 
				"       product p, productgroup pg, customeractivities ca \n" +
				" where plpc.customer_id = dep.customer_id and \n" + 
				"       dep.department_id = dip.department_id and \n" + 
				"       dip.distributionpoint_id = plpdp.distributionpoint_id and \n" + 
				"       plpc.product_id = plpdp.product_id and \n" + 
				"       plpc.sizedefinition_id = plpdp.sizedefinition_id and \n" + 
				"       plpc.finishingmethod_id = plpdp.finishingmethod_id and \n" + 
				"       plpdp.productlistperdistribpoint_id = rqa.productlistperdistribpoint_id and \n" + 
				"       plpdp.product_id = p.product_id and  \n" + 
				"       p.productgroup_id = pg.productgroup_id and  \n" + 
				"       plpc.customer_id = ca.customer_id and \n" + 
				"       " + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN +  "ca.activity_id" + absEND + " and  \n" + 
				"       plpc.billingmethod = ? and  \n" + 
				"       plpc.inventorybillingtype = 0 and  \n" + 
				"       (p.typeofmerchandise = ? or p.typeofmerchandise = ?) and  \n" + 
				"       rqa.adjustmentdate <= ? and \n" +
				"       ca.processbusinessunit_id = ?  \n" +
				(checkInvoicedBU ? "  and ca.invoicebusinessunit_id = ?   " : "") +
				"\n" + 
				((inactivePLPC == 2) ? " and plpc.dateactive <= ? and plpc.dateinactive >= ? " : "") +
				"\n" +
				"and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n" + 
				"                   where plpc1.customer_id = plpc.customer_id\n" + 
				"                   and plpc1.product_id = plpc.product_id\n" + 
				"                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" + 
				"                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" + 
				"                   and plpc1.billingmethod = plpc.billingmethod)\n" + 
				"                   and not exists (select 1 from productlistpercustomer plpc1 \n" + 
				"                   where plpc1.customer_id = plpc.customer_id\n" + 
				"                   and plpc1.product_id = plpc.product_id\n" + 
				"                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" + 
				"                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" + 
				"                   and plpc1.dateinactive > plpc.dateinactive)\n"  +
				" group by dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  \n" + 
				"       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id  "
						;
		return conn.prepareStatement(sqlStatement);
	}

	
	
	/**
	 * Fills the variation quantities of this status quo from the most recent other header of the
	 * same type and business units. Rows present in both get the difference, rows only in the old
	 * one are added here with negated quantities and zeroed current quantities, and rows only in
	 * the new one are updated from the current query. With no earlier header, each variation
	 * equals its own quantity.
	 */
	private void updateVariationSQMatsInCirculation(
			StatusQuoHeader sqHeader)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCurrAndPrev = null;
		PreparedStatement stmtPrev = null;
		PreparedStatement stmtCurr = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		ResultSet rsCurrAndPrev = null;
		ResultSet rsPrev = null;
		ResultSet rsCurr = null;
		SQMatInCirculation sq = new SQMatInCirculation();
		boolean oldSQHeaderFound = false;
		long oldSQHeaderID = 0;
		try {
			stmtUpd = conn.prepareStatement(
					"update SQMATINCIRCULATION " +
					"	set  VARIATIONQTYRENTED = ?,  " + 
					"			 VARIATIONQTYFREESEASON = ?,   " + 
					"			 VARIATIONQTYRENTSTOP = ? ,       " + 
							"VARIATIONQTYSAMPLE = ? ,       systemuser_id = ?, timestamp = ? " + 
					"	where SQMATINCIRCULATION_ID = ?");
			stmt = conn
					.prepareStatement(
							"select x.statusquoheader_id from statusquoheader x " +
							"	where x.statusquoheader_id != ? and " +
							"				x.processbusinessunit_id = ? and  "+
							(checkInvoicedBU ? " x.invoicebusinessunit_id = ? and  " :"")+
							"				x.statusquotype = ? " +
							"	order by x.statusquodate desc");
			stmt.setLong(1, sqHeader.getID());
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			int idx=3;
			if (checkInvoicedBU) {
				stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// idx is 4 or 3 here depending on checkInvoicedBU, so the type always lands on the
			// last placeholder.
			stmt.setInt(idx++, sqHeader.getStatusQuoType());
			
			
			rs = stmt.executeQuery();
			oldSQHeaderFound = false;
			try {
				if (rs.next()) {
					oldSQHeaderID = rs.getLong(1);
					oldSQHeaderFound = true;
				} else {
					// Running out of rows only marks that no earlier header exists, so the catch
					// below ignores it on purpose.
					throw new ExhaustedResultSetException("No Old SQHeader Found");
				}
			} catch (ExhaustedResultSetException erse) {
			} catch (Exception erse) {
				ExceptionHandlerServer.handle(erse);
			}

			if (oldSQHeaderFound) {
				
				/*
				 * updating existing
				 */
				stmtCurrAndPrev = prepareVariationSQMatsCurrentAndPrevious(
						conn);
				stmtPrev = prepareVariationSQMatsPrevious(
						conn);
				stmtCurr = prepareVariationSQMatsCurrent(
						conn);

				// Current header first and old header second, so each difference reads as current
				// minus previous.
				stmtCurrAndPrev.setLong(1, sqHeader.getID());
				stmtCurrAndPrev.setLong(2, oldSQHeaderID);
				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
				try {
					while (rsCurrAndPrev.next()) {
						stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
						// Every update records the system user and the current time.
						stmtUpd.setLong(5, getSysUserID());
						stmtUpd.setTimestamp(6, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(7, rsCurrAndPrev.getLong(1));
						stmtUpd.executeUpdate();
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
				
				// Here the binds are reversed: the old header is the source and the current one is
				// used for exclusion.
				stmtPrev.setLong(1, oldSQHeaderID);
				stmtPrev.setLong(2, sqHeader.getID());
				rsPrev = stmtPrev.executeQuery();
				try {
					while (rsPrev.next()) {
						sq.setID(rsPrev.getLong(1));
						// The same sq object is reused on each pass, so loadInfo must overwrite
						// every field before the header is switched to the current one.
						pdSQMatsInCirculation.loadInfo(sq);
						sq.setStatusQuoHeader(sqHeader);
						// The variation is read before the quantity is zeroed; swapping these two
						// lines would always give a variation of 0.
						sq.setVariationQtyRented(-sq.getQtyRented());								
						sq.setQtyRented(0);
						sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());								
						sq.setQtyFreeSeason(0);
						sq.setVariationQtyRentStop(-sq.getQtyRentStop());								
						sq.setQtyRentStop(0);
						sq.setVariationQtySample(-sq.getQtySample());								
						sq.setQtySample(0);
						try {
							pdSQMatsInCirculation.createInfo(sq);
						} catch (UniqueConstrainedException e) {
							// If a row for this key already exists under the current header, that
							// row is loaded and given the same negated values, then updated in
							// place.
							sq = pdSQMatsInCirculation.getDuplicateRecord(sq);
							sq.setStatusQuoHeader(sqHeader);
							sq.setVariationQtyRented(-sq.getQtyRented());								
							sq.setQtyRented(0);
							sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());								
							sq.setQtyFreeSeason(0);
							sq.setVariationQtyRentStop(-sq.getQtyRentStop());								
							sq.setQtyRentStop(0);
							sq.setVariationQtySample(-sq.getQtySample());								
							sq.setQtySample(0);
							pdSQMatsInCirculation.storeInfo(sq);
						}
					}
				} catch (ExhaustedResultSetException erse) {
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}

	
				// Current header first, old header second, matching prepareVariationSQMatsCurrent.
				stmtCurr.setLong(1, sqHeader.getID());
				stmtCurr.setLong(2, oldSQHeaderID);
				rsCurr = stmtCurr.executeQuery();
				try {
					while (rsCurr.next()) {
						stmtUpd.setLong(1, rsCurr.getLong(2));
						stmtUpd.setLong(2, rsCurr.getLong(3));
						stmtUpd.setLong(3, rsCurr.getLong(4));
						stmtUpd.setLong(4, rsCurr.getLong(5));
						stmtUpd.setLong(5, getSysUserID());
						stmtUpd.setTimestamp(6, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(7, rsCurr.getLong(1));
						stmtUpd.executeUpdate();
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
			} else {
				stmtCurr = conn.prepareStatement("select sqmatincirculation_id from sqmatincirculation " +
						" where statusquoheader_id = ?");
				stmtCurr.setLong(1, sqHeader.getID());
				rsCurr = stmtCurr.executeQuery();
				try {
					while (rsCurr.next()) {
						sq.setID(rsCurr.getLong(1));
						pdSQMatsInCirculation.loadInfo(sq);
						// Without an earlier header, the whole quantity counts as the variation.
						sq.setVariationQtyRented(sq.getQtyRented());								
						sq.setVariationQtyFreeSeason(sq.getQtyFreeSeason());								
						sq.setVariationQtyRentStop(sq.getQtyRentStop());								
						sq.setVariationQtySample(sq.getQtySample());								
							pdSQMatsInCirculation.storeInfo(sq);
					}
				} catch (ExhaustedResultSetException erse) {
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}

			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Close errors are ignored so that one failing close does not stop the remaining
			// resources from being closed.
			try {
				DbUtils.close(rs);
				if (rsCurrAndPrev!=null) {
					rsCurrAndPrev.close();
				}
				if (rsPrev!=null) {
					rsPrev.close();
				}
				if (rsCurr!=null) {
					rsCurr.close();
				}
				DbUtils.close(stmt);
				if (stmtUpd!=null) {
					stmtUpd.close();
				}
				if (stmtCurrAndPrev!=null) {
					stmtCurrAndPrev.close();
				}
				if (stmtPrev!=null) {
					stmtPrev.close();
				}
				if (stmtCurr!=null) {
					stmtCurr.close();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * An inner join on the full customer/department/distribution point/product/size/finishing key;
	 * rows present in only one header are left out.
	 */
	private PreparedStatement prepareVariationSQMatsCurrentAndPrevious(
			Connection conn) throws Exception {
		return conn.prepareStatement(
				"select a.sqmatincirculation_id, " + 
				"				a.qtyrented - b.qtyrented, " + 
				"				a.qtyfreeseason - b.qtyfreeseason, " + 
				"				a.qtyrentstop - b.qtyrentstop, " + 
				"				a.qtySample - b.qtySample " + 
				"	from sqmatincirculation a, sqmatincirculation b " + 
				"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " + 
				"				a.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and " + 
				"				a.department_link_id = b.department_link_id and " + 
				"				a.distributionpoint_link_id = b.distributionpoint_link_id and  " + 
				"				a.product_link_id = b.product_link_id and " + 
				"				a.sizedefinition_link_id = b.sizedefinition_link_id and " + 
				"				a.finishingmethod_id = b.finishingmethod_id"
				);
	}


    // Lines of the previous status quo with quantities that have no matching line in the current status quo
    private PreparedStatement prepareVariationSQMatsPrevious(Connection conn) throws Exception {
        // Only old lines with a non-zero quantity are returned, so a line that drops out of the
        // status quo with all quantities already zero yields no variation.
        return conn.prepareStatement("select oldsq.sqmatincirculation_id \tfrom sqmatincirculation oldsq \twhere oldsq.statusquoheader_id = ? and  \t\t\t\t(oldsq.qtyrented != 0 or oldsq.qtyfreeseason != 0 or oldsq.qtyrentstop != 0 or oldsq.qtysample != 0) and \t\t\t\tnot exists (select newsq.sqmatincirculation_id from sqmatincirculation newsq  \t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and \t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and \t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and \t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  \t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and \t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and \t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
    }

    // Lines of the current status quo that have no matching line in the previous status quo
    private PreparedStatement prepareVariationSQMatsCurrent(Connection conn) throws Exception {
        // The match uses the same six link columns as the previous-lines query; both must be kept
        // identical or a line could count as both vanished and new.
        return conn.prepareStatement("select newsq.SQMATINCIRCULATION_ID, \t\t\t\tnewsq.qtyrented, newsq.qtyfreeseason, newsq.qtyrentstop, newsq.qtysample  \tfrom SQMATINCIRCULATION newsq \twhere newsq.statusquoheader_id = ? and  \t\t\t\tnot exists (select oldsq.SQMATINCIRCULATION_ID from SQMATINCIRCULATION oldsq  \t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and \t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and \t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and \t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  \t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and \t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and \t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
    }

    private void writeLogSQMatsInCirculation(long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) throws ServerArchipelException {
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasSampleModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.SAMPLE);
        try {
            // The sample columns are only selected when the plant has the SAMPLE module, so
            // columns 7 and 8 exist only in that case and must only be read under the same check.
            stmt = conn.prepareStatement("select sum(qtyrented), sum(variationqtyrented), sum(qtyfreeseason) , sum(variationqtyfreeseason), " +
                    "  sum(qtyrentstop), sum(variationqtyrentstop) " + (hasSampleModule ? ", sum(qtysample), sum(variationqtysample) " : " ") + 
                    "from statusquoheader a, SQMATINCIRCULATION b, businessunit c " +
                    " where a.statusquoheader_id = b.statusquoheader_id and  a.processbusinessunit_id = c.businessunit_id and " +
                    " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
            stmt.setLong(1, plantID);
            stmt.setInt(2, sqType);
            stmt.setDate(3, sqDate);
            rs = stmt.executeQuery();
            // The aggregate query always yields exactly one row, so next() is not checked; the
            // sums read as 0 when no line matches because getLong returns 0 for SQL NULL.
            rs.next();
            logOk.addLineSQ("", res.getString("msgColCurrent"), res.getString("msgColVariation"));
            logOk.addLineSQ(res.getString("msgSQ_105"), String.valueOf(rs.getLong(1)), String.valueOf(rs.getLong(2)));
            logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(3)), String.valueOf(rs.getLong(4)));
            logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(5)), String.valueOf(rs.getLong(6)));
            if (hasSampleModule) {
                logOk.addLineSQ(res.getString("msgSQ_117"), String.valueOf(rs.getLong(7)), String.valueOf(rs.getLong(8)));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Creation of the SQLease records for a status quo header
     *
     * @param sqHeader             The Status Quo header record
     * @param logOk                  the log
     * @param logFailed            the log
     * @param runFromInvoiceGeneration  only items with zero lease weeks, without stock items, and merged into an existing SQLease
     * @param customerID           the customer to restrict to, or -1 for all customers
     * @return    [0] leased items in circulation
     *            [1] leased items in stock
     *            [2] items that became customer owned
     *            [3] errorPriceNotFound
     * @throws ServerArchipelException
     */
    private long[] createSQLease(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
                                 ScheduledProcessLogFile logFailed, boolean runFromInvoiceGeneration, long customerID) throws ServerArchipelException {
        final long[] result = {0L, 0L, 0L, 0L};
        SQLease sq = new SQLease();
        SQLease sqCopy = null;
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        ArrayList sqDetails = new ArrayList();
        sq.setStatusQuoHeader(sqHeader);
        double price = 0.0;
        Product product;
        SizeDefinition size;
        Customer customer;
        SizeDefinition sizeSQ;
        UniqueItem ui;
        long statusUICirc = appServerCache.getStatusID("UI", "20", session.getLocale());
        long statusUIStock = appServerCache.getStatusID("UI", "10", session.getLocale());
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean noLines = true;
        try {
            // Stock items are included only when not run from invoice generation, which is why the
            // stock binding block below is skipped under the same condition.
            stmt = prepareSQLease(conn, runFromInvoiceGeneration, !runFromInvoiceGeneration, customerID);
            // Parameters are bound positionally across three circulation blocks and, when not run
            // from invoice generation, two stock blocks; the optional invoice business unit and
            // customer parameters shift every later index, so this order must mirror
            // prepareSQLease exactly.
            int i = 1;
            stmt.setLong(i++, pdSizeDefinition.getSizeStarID());
            stmt.setLong(i++, statusUICirc);
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
            stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
            if (customerID > -1) {
                stmt.setLong(i++, customerID);
            }
            stmt.setLong(i++, statusUICirc);
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
            stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
            if (customerID > -1) {
                stmt.setLong(i++, customerID);
            }
            stmt.setLong(i++, statusUICirc);
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
            stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
            if (customerID > -1) {
                stmt.setLong(i++, customerID);
            }
            if (!runFromInvoiceGeneration) {
                stmt.setLong(i++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(i++, statusUIStock);
                stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
                }
                stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
                stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
                if (customerID > -1) {
                    stmt.setLong(i++, customerID);
                }
                stmt.setLong(i++, statusUIStock);
                stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
                }
                stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
                stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
                if (customerID > -1) {
                    stmt.setLong(i++, customerID);
                }
            }
            try {
                noLines = true;
                rs = stmt.executeQuery();
                while (rs.next()) {
                    noLines = false;
                    customer = new Customer(rs.getLong(1));
                    sq.setCustomer(customer);
                    long id = rs.getLong(2);
                    if (rs.wasNull()) {
                        sq.setDistributionPoint(null);
                    } else {
                        DistributionPoint dip = new DistributionPoint(id);
                        sq.setDistributionPoint(dip);
                    }
                    id = rs.getLong(3);
                    if (rs.wasNull()) {
                        sq.setWearerEmployment(null);
                    } else {
                        WearerEmployment dip = new WearerEmployment(id);
                        sq.setWearerEmployment(dip);
                    }
                    product = new Product(rs.getLong(4));
                    sq.setProduct(product);
                    sizeSQ = new SizeDefinition(rs.getLong(5));
                    sq.setSizeDefinition(sizeSQ);
                    // pool type 2 is a non-pool item
                    if (rs.getInt(6) == 2) {
                        ui = new UniqueItemNonPool(rs.getLong(7));
                    } else {
                        ui = new UniqueItemPool(rs.getLong(7));
                    }
                    double residualValueAmount = rs.getDouble(9);
                    double replacementPrice = rs.getDouble(10);
                    int leaseWeeks = rs.getInt(11);
                    ui.setCustomerOwned("Y".equals(rs.getString(12)));
                    long statusID = rs.getLong(13);
                    ui.setPrimaryID(rs.getString(14));
                    product.setCode(rs.getString(15));
                    size = new SizeDefinition(rs.getLong(16));
                    ui.setProduct(product);
                    ui.setSizeDefinition(size);
                    // Any status other than the circulation status is counted as stock, so
                    // result[1] also covers rows whose status is neither.
                    if (statusID == statusUICirc) {
                        result[0] += 1;
                    } else {
                        result[1] += 1;
                    }

                    // Once customer/distr point/product/size changes, save a SQLease that has been gathered in previous loops
                    if (sqCopy != null) {
                        if (!sqCopy.isEqual(sq)) {
                            // sqCopy holds the key and price of the previous group while sq
                            // already carries the new row's key, so the finished group must be
                            // saved from the copy, not from sq.
                            sqCopy.setQuantity(sqDetails.size());
                            sqCopy.setAllSQLeaseDetails(sqDetails);
                            pdSQLease.create(sqCopy);
                            sqDetails.clear();
                        }
                    }
                    // The price is looked up once per group, on its first detail, and reused for
                    // every following item of the same group.
                    if (sqDetails.isEmpty()) {
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(sqHeader.getStatusQuoDate(), sq.getCustomer().getID(),
                                sq.getProduct().getID(), sq.getSizeDefinition().getID(), -1);
                        if (plpc != null) {
                            plpc.setCurrentPrice(2, pdPrices.findPrice(2, plpc, sqHeader.getStatusQuoDate(), false));
                            price = plpc.getCurrentPriceValue(2);
                            // -999.0 means no price was found
                            if (price == -999.0) {
                                price = 0.0;
                                writeMsgPriceNotFound(logFailed, customer, product.getCode(), size);
                                result[3] += 1;
                            }
                        } else {
                            price = 0.0;
                            writeMsgPriceNotFound(logFailed, customer, product.getCode(), size);
                            result[3] += 1;
                        }
                        sq.setPrice(price);
                    }
                    SQLeaseDetail sqDetail = new SQLeaseDetail();
                    sqDetail.setDbFlag('I');
                    sqDetail.setSQLease(sq);
                    sqDetail.setUniqueItem(ui);
                    // The detail's residual value is capped at the weekly price; with residual
                    // 12.50 and price 20.00 the detail records 12.50.
                    sqDetail.setResidualValue(Math.min(residualValueAmount, price));
                    sqDetails.add(sqDetail);
                    final boolean moved = updateUniqueItem(ui, leaseWeeks, residualValueAmount,
                            price, replacementPrice, sqHeader.getStatusQuoDate());
                    if (moved) {
                        result[2] += 1;
                        if (debugLevel == 6) {
                            logOk.addMessageLinePlusNewLine(res.getString("msgSQ_111") + " " + ui.getPrimaryID());
                        }
                    }
                    // A stock item that became customer owned is moved from the customer related stock
                    // to the customer owned stock when the plant has the MAG module
                    if (statusID == statusUIStock && ui.getLeaseWeeks() == null
                            && systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.MAG)) {
                        stockRoomService.moveUIFromCustomerRelatedStockToCustomerOwnedStock(ui, customer.getID());
                    }


                    // The copy is taken after pricing so the next row's comparison and a later
                    // flush use this group's price.
                    sqCopy = (SQLease) sq.makeCopy();
                }
                // The last group is never flushed inside the loop and is saved here; with no rows
                // nothing is written.
                if (!noLines) {
                    if (runFromInvoiceGeneration) {
                        // From invoice generation the last group is merged into an existing
                        // SQLease when one matches; its details are replaced by the new ones and
                        // the quantity is recounted from them. Only the final group takes this
                        // path; earlier groups are always created new.
                        final long sqLeaseID = pdSQLease.getUnique(sq);
                        if (sqLeaseID <= 0) {
                            sq.setQuantity(sqDetails.size());
                            sq.setAllSQLeaseDetails(sqDetails);
                            pdSQLease.create(sq);
                        } else {
                            sq.setID(sqLeaseID);
                            pdSQLease.load(sq);
                            sq.setAllSQLeaseDetails(new ArrayList());
                            sq.getAllSQLeaseDetails().addAll(sqDetails);
                            sq.setQuantity(sq.getAllSQLeaseDetails().size());
                            pdSQLease.store(sq);
                        }
                    } else {
                        sq.setQuantity(sqDetails.size());
                        sq.setAllSQLeaseDetails(sqDetails);
                        pdSQLease.create(sq);
                    }

                }
            } catch (ExhaustedResultSetException e) {
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
        return result;
    }

    // decrement residual value
    // if value = 0 or less, customerowned = true
    // increment lease weeks
    private boolean updateUniqueItem(UniqueItem ui, int leaseWeeks, double residualValueAmount, double price,
                                     double replacementPrice, Date sqDate) throws Exception {
        boolean moved = false;

        ui.setResidualValueAmount(residualValueAmount - price);
        ui.setLastSQLeaseDate(sqDate);
        // The check runs on the value just stored, so an item whose residual amount equals the
        // price exactly becomes customer owned this week.
        if (ui.getResidualValueAmount() <= 0) {
            ui.setLeaseWeeks(null);
            ui.setResidualValueAmount(0.0);
            ui.setResidualValue(0);
            ui.setCustomerOwned(true);
            moved = true;
        } else {
            ui.setLeaseWeeks(leaseWeeks + 1);
            // A replacement price of 0 makes the division infinite or NaN before rounding, so the
            // stored percentage depends on that price being positive.
            ui.setResidualValue(Math.round(100 * (ui.getResidualValueAmount() / replacementPrice)));
        }
        pdUniqueItem.updateResidualValueForLease(ui);
        return moved;
    }


	
	/**
	 * Builds the lease selection as three unions (wearer items, pool items whose last distribution
	 * point is set but current one is empty, pool items with a current distribution point) plus
	 * two link-table branches when stock items are included. Every branch repeats the same
	 * placeholders: the status, the process business unit, the invoice business unit only if
	 * checkInvoicedBU, the two period dates, and the customer only when customerID is above -1.
	 * The first and fourth branches also take a leading placeholder for the selected value in
	 * column 16, so callers must bind in exactly this order.
	 */
	private PreparedStatement prepareSQLease(Connection conn, boolean justZeroLeaseWeeks, boolean selectStockItems, long customerID) throws Exception {
		
        String sqlStatement = "select dep.customer_id, null, we.weareremployment_id, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ? "
			+ "	from uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, distributionpoint dip, department dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ")
			+ " and "
			+ "				ui.uniqueitem_id = uinp.uniqueitem_id and   "
			+ "             uinp.weareremployment_id is not null and "
			+ "				uinp.weareremployment_id = we.weareremployment_id and "
			+ "				we.distributionpoint_id = dip.distributionpoint_id and "
			+ "				dip.department_id = dep.department_id and "
			+ "				dep.customer_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? " ca.invoicebusinessunit_id = ? and " : "")
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "")
			+ "union all select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "
			+ "	from uniqueitem ui, distributionpoint dip, department dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.poolitem = 1 and "
			+ "				nvl(ui.distributionpoint_id, 0) = 0 and   "
			+ "             ui.lastdistributionpoint_link_id is not null and "
			+ "             ui.lastdistributionpoint_link_id = dip.distributionpoint_id and "
			+ "				dip.department_id = dep.department_id and "
			+ "				dep.customer_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? "	ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "")
			+ "union all select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "
			+ "	from uniqueitem ui, distributionpoint dip, department dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.poolitem = 1 and "
			+ "				ui.distributionpoint_id is not null and   "
			+ "             ui.distributionpoint_id = dip.distributionpoint_id and "
			+ "				dip.department_id = dep.department_id and "
			+ "				dep.customer_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? " ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "");

		if (selectStockItems) {
			sqlStatement += "union all select dep.customer_link_id, null, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id,  "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,    "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ?  "
			+ "	from uniqueitem ui, weareremployment_link we, distributionpoint_link dip, department_link dep,  "
			+ "				customeractivities ca, productgroup pg, product p  "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.lastweareremployment_link_id is not null and   "
			+ "             ui.lastweareremployment_link_id = we.weareremployment_link_id and "
			+ "				we.distributionpoint_link_id = dip.distributionpoint_link_id and "
			+ "				dip.department_link_id = dep.department_link_id and  "
			+ "				dep.customer_link_id = ca.customer_id and  "
			+ "				ui.product_id = p.product_id and  "
			+ "				p.productgroup_id = pg.productgroup_id and  "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? " ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "")
			+ "union all select dep.customer_link_id, dip.distributionpoint_link_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "
			+ "	from uniqueitem ui, distributionpoint_link dip, department_link dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.lastdistributionpoint_link_id is not null and   "
			+ "             ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and "
			+ "				dip.department_link_id = dep.department_link_id and "
			+ "				dep.customer_link_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? "	ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "");
		}
		// Ordering by the leading key columns keeps the rows of one customer, location and product
		// together for callers that group consecutive rows.
		sqlStatement += "order by 1, 2, 3, 4, 5, 6";
        return conn.prepareStatement(sqlStatement);
	}

	private void writeLogSQLease(ScheduledProcessLogFile logOk, long countSQLeaseCirc, long countSQLeaseStock, long countSQLeaseChangedCO, long countSQLeasePrice)
		throws ServerArchipelException {
		logOk.addLineSQ(res.getString("msgSQ_106"), String.valueOf(countSQLeaseCirc), "");
		logOk.addLineSQ(res.getString("msgSQ_107"), String.valueOf(countSQLeaseStock), "");
		logOk.addLineSQ(res.getString("msgSQ_108"), String.valueOf(countSQLeaseChangedCO), "");
		logOk.addLineSQ(res.getString("msgSQ_109"), String.valueOf(countSQLeasePrice), "");
	}
	
	/**
	 * Loads the customer and size so that their number and code can appear in the log line.
	 */
	private void writeMsgPriceNotFound(ScheduledProcessLogFile log, Customer customer, String productCode, SizeDefinition size) throws Exception {
		pdCustomer.loadInfo(customer);
		pdSizeDefinition.loadInfo(size);
		log.addMessageLine(res.getString("msgSQ_110") + " " + customer.getNumber() + "/" + productCode + "/" + size.getCode() );		
	}

	/**
	 * Aggregates stock items per customer, product and size into SQStockCharge records under the
	 * given header. The returned array holds four quantity totals by stock category; without rent
	 * on stock only the first two are filled, split by the fifth column being 1 or not. Errors are
	 * passed to the server exception handler rather than thrown, so a failure returns the totals
	 * gathered up to that point.
	 */
	private long[] createSQStockCharge(StatusQuoHeader sqHeader) throws ServerArchipelException {

		long[] totResult   = {0,0,0,0};
		long[] result = {0,0,0,0,0,0,0,0};
		SQStockCharge sq = new SQStockCharge();
		SQStockCharge sqCopy   = null;
		sq.setStatusQuoHeader(sqHeader);

		long statusUIStock = appServerCache.getStatusID("UI", "10", session.getLocale()); //on stock
		boolean noLines = true;
		int stockChargeType = -1; 

		Connection conn = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean hasRentOnStock = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.RENTONSTOCK);
	
		try {
			stmt = hasRentOnStock?
					prepareSQStockCharge(conn) : prepareSQStockChargeWithoutRentOnStock(conn);
			// Parameter order must match the placeholder order of the SQL built by
			// prepareSQStockCharge or prepareSQStockChargeWithoutRentOnStock: each union branch
			// takes the stock status, the process business unit and, only when checkInvoicedBU is
			// set, the invoice business unit. Adding or removing a branch or a condition there
			// means changing this sequence too.
			int i=1;
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			// The extra branch is bound only with the rent-on-stock module, so the rent-on-stock
			// statement has one more status/business-unit group than the other statement.
			if (hasRentOnStock) {
				stmt.setLong(i++, statusUIStock);
				stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
				if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// The trailing parameters are all the invoice business unit; with checkInvoicedBU set
			// there are four of them, otherwise two.
			stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

				try {

					noLines = true;
					rs = stmt.executeQuery();
					while(rs.next()) {
						noLines = false;

						if (!hasRentOnStock) {
							Customer customer = new Customer(rs.getLong(1));
							sq.setCustomer(customer);

							Product product = new Product(rs.getLong(2));
							sq.setProduct(product);

							SizeDefinition size = new SizeDefinition(rs.getLong(3));
							sq.setSizeDefinition(size);

							long qty = rs.getLong(4);
							if (rs.getInt(5) == 1) {
								totResult[0] = totResult[0] + qty;
							}
							else {
								totResult[1] = totResult[1] + qty;
							}

							// Rows arrive grouped by customer, product and size, so a key change
							// means the previous group is complete: it is written from the copy,
							// and the running quantity restarts at zero before this row is added.
							if (sqCopy != null && !sqCopy.isEqual(sq)) {
								pdSQStockCharge.create(sqCopy);
								sq.setQuantity(0);
							}

							sq.setQuantity(sq.getQuantity() + qty);
							// The copy holds the key and quantity of the group so far; sq itself
							// is reused and overwritten by the next row.
							sqCopy   = (SQStockCharge) sq.makeCopy();
						}
						else {
							Customer customer = new Customer(rs.getLong(1));
							sq.setCustomer(customer);

							stockChargeType = rs.getInt(2);

							Product product = new Product(rs.getLong(3));
							sq.setProduct(product);

							SizeDefinition size = new SizeDefinition(rs.getLong(4));
							sq.setSizeDefinition(size);

							long qty= rs.getLong(5);
							int stockType = rs.getInt(6);
							String newGarment = rs.getString(7);

							// The total counters are kept per stock type for the return value:
							// types 1 and 5 go to slot 0, 2 and 6 to slot 1, 3 to slot 2, 4 to
							// slot 3. Other types count toward the group quantity but toward no
							// total.
							switch (stockType) {
								case 1:
								case 5:
									totResult[0] = totResult[0] + qty;
									break;
								case 2:
								case 6:
									totResult[1] = totResult[1] + qty;
									break;
								case 3:
									totResult[2] = totResult[2] + qty;
									break;
								case 4:
									totResult[3] = totResult[3] + qty;
									break;
								default:
									break;
							}

							// In the rent-on-stock path the per-category counters in result belong
							// to the finished group, so they are copied onto sqCopy before it is
							// written and then reset for the new group.
							if (sqCopy != null && !sqCopy.isEqual(sq)) {
								sqCopy.setQtyCustomerOwnedNew(result[0]);
								sqCopy.setQtyCustomerOwnedUsed(result[1]);
								sqCopy.setQtyCustomerRelatedNew(result[2]);
								sqCopy.setQtyCustomerRelatedUsed(result[3]);
								sqCopy.setQtyGeneralStockNew(result[4]);
								sqCopy.setQtyGeneralStockUsed(result[5]);
								sqCopy.setQtyLeasedStockNew(result[6]);
								sqCopy.setQtyLeasedStockUsed(result[7]);

								// A stock charge type of 0 writes the group unconditionally; any
								// other type writes it only when the customer's product list
								// allows a stock charge for that product and size.
								if (stockChargeType == 0 ||
								pdProductListPerCustomer.checkProductListPerCustomerForStockCharge(sqCopy.getCustomer().getID(), sqCopy.getProduct().getID(), sqCopy.getSizeDefinition().getID())) {
									pdSQStockCharge.create(sqCopy);
								}

								sq.setQuantity(0);
								result = new long[] {0, 0, 0, 0, 0, 0, 0, 0};
							}

							sq.setQuantity(sq.getQuantity() + qty);

							// The per-group counters split each stock-type bucket by new ("Y")
							// versus used garments, in pairs: 0/1, 2/3, 4/5, 6/7. Any value other
							// than "Y", null included, counts as used.
							switch (stockType) {
								case 1:
								case 5:
									if ("Y".equals(newGarment))
										result[0] = result[0] + qty;
									else
										result[1] = result[1] + qty;
									break;
								case 2:
								case 6:
									if ("Y".equals(newGarment))
										result[2] = result[2] + qty;
									else
										result[3] = result[3] + qty;
									break;
								case 3:
									if ("Y".equals(newGarment))
										result[4] = result[4] + qty;
									else
										result[5] = result[5] + qty;
									break;
								case 4:
									if ("Y".equals(newGarment))
										result[6] = result[6] + qty;
									else
										result[7] = result[7] + qty;
									break;
							}
							sqCopy   = (SQStockCharge) sq.makeCopy();

						}
					}
					// The last group is never followed by a key change, so it is written here
					// after the loop; noLines prevents writing an empty charge when the query
					// returned nothing.
					if (!noLines) {
						// Without rent on stock, stockChargeType stays -1, so the short-circuit on
						// hasRentOnStock keeps the product-list check from running in that path.
						// With rent on stock the check uses the stock charge type of the last row
						// read.
						if (!hasRentOnStock || stockChargeType == 0 ||
								pdProductListPerCustomer.checkProductListPerCustomerForStockCharge(sq.getCustomer().getID(), sq.getProduct().getID(), sq.getSizeDefinition().getID())) {
							sq.setQtyCustomerOwnedNew(result[0]);
							sq.setQtyCustomerOwnedUsed(result[1]);
							sq.setQtyCustomerRelatedNew(result[2]);
							sq.setQtyCustomerRelatedUsed(result[3]);
							sq.setQtyGeneralStockNew(result[4]);
							sq.setQtyGeneralStockUsed(result[5]);
							sq.setQtyLeasedStockNew(result[6]);
							sq.setQtyLeasedStockUsed(result[7]);
							pdSQStockCharge.create(sq);
						}
					}
				}
				catch (ExhaustedResultSetException e) {
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// Closing errors are ignored so that they cannot hide the totals or an earlier handled
			// error.
			try {DbUtils.close(rs, stmt); } catch (Exception e) {}
		}

		return totResult;
	}
	
	// Stock charge query over customer owned and leased unique items; the invoicing
	// business unit is only filtered when checkInvoicedBU is set.
	private PreparedStatement prepareSQStockChargeWithoutRentOnStock( Connection conn ) throws Exception {
		// Built in one of two forms below, then passed through appendNonUniqueSQNoRentOnStock.
		// Only that returned text is prepared.
		String sqlStatement;
		
		// Both forms are six UNION ALL branches in the same order with the same result columns.
		// Each row is customer, product, size definition, item count and a kind marker. The marker
		// is 1 for customer owned items and 2 for items with lease weeks. An item that is customer
		// owned and also has lease weeks meets a branch of each kind, so it is counted under both
		// markers.
		if ( checkInvoicedBU ) {
			// Placeholders, per branch in order: status, process business unit, then invoice
			// business unit. That makes 18 parameters over the six branches, bound as 1 to 18 in
			// the sequence status, process unit, invoice unit, repeated six times. Branches 1 and
			// 4 reach the customer through the last distribution point's department. Branches 3
			// and 6 reach it through the wearer employment, then its distribution point and
			// department. Branches 2 and 5 take items with neither link, using
			// ui.relatedcustomer_id. nvl(..., 0) = 0 treats a null link and a zero link alike. In
			// every branch only the customer stock charge row with the latest start date strictly
			// before sysdate is joined. A customer with no such row, or with chargestockcharge
			// other than 'Y', yields no rows. The first customer owned branch does not tie
			// ca.processbusinessunit_id to ui.businessunit_id, while the other five do. That
			// difference is kept identical in the else form.
			sqlStatement = "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					" ca.invoicebusinessunit_id = ? and " +
					"        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"       CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 2  " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c  " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and   " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"        nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and  " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and  " +
					"				p.productgroup_id = pg.productgroup_id and  " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id ";
		} else {
			// Same six branches and column order as above, but without the invoice business unit
			// condition. Each branch then has two placeholders, status and process business unit,
			// for 12 parameters in all. A caller binding for the other form would be off by one
			// parameter from the first branch onward.
			sqlStatement = "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					"        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"       CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 2  " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c  " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and   " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"        nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and  " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and  " +
					"				p.productgroup_id = pg.productgroup_id and  " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id ";
		}
		
		// Applied to whichever form was chosen, so anything it appends follows the last UNION ALL
		// branch. Any parameters it adds are numbered after the 18 or 12 above.
		sqlStatement = appendNonUniqueSQNoRentOnStock( sqlStatement );

		// The statement is returned unexecuted and unbound. Closing it falls to the caller, and so
		// does closing any result set opened from it.
		return conn.prepareStatement( sqlStatement );
	}

    /**
     * Builds the SQL used to select stock charge figures, composing the query text
     * from several fragments and appending the non-unique stock section.
     */
    private PreparedStatement prepareSQStockCharge(Connection conn) throws Exception
    {
        // Each of the seven unique-item branches binds its parameters in this order: status_id,
        // process business unit, then the invoice business unit only when checkInvoicedBU is true.
        // That is 2 or 3 markers per branch, so 14 or 21 markers before the non-unique section.
        // Callers must bind in exactly that sequence.
        String sqlStatement = "select ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 1, qg.newgarment " +
				"	from uniqueitem ui,  " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'Y' and ui.leaseweeks is null and " +
				"				ui.relatedcustomer_id = ca.customer_id and " +
				"				ui.relatedcustomer_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargecogstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargecogstockused = 'Y')) " +
				"	group by ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 2, qg.newgarment " +
				"	from uniqueitem ui,  " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'N' and ui.leaseweeks is null and " +
				"				ui.relatedcustomer_id = ca.customer_id and " +
				"				ui.relatedcustomer_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargecrstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargecrstockused = 'Y')) " +
				"	group by ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 3, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'N' and ui.leaseweeks is null and " +
				"				ui.lastweareremployment_link_id is null and " +
				"				ui.lastdistributionpoint_link_id is not null and " +
				"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargegeneralstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargegeneralstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 3, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'N' and ui.leaseweeks is null and  " +
				"				ui.lastweareremployment_link_id is not null and " +
				"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
				"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargegeneralstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargegeneralstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 4, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
				"				ui.lastdistributionpoint_link_id is not null and " +
				"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and         ((qg.newgarment = 'Y' and csci.chargeleasedstocknew = 'Y') or          (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargeleasedstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 4, qg.newgarment  " +
				"	from uniqueitem ui,  " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,         customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.leaseweeks is not null and   " +
				"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and         nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
				"				ui.relatedcustomer_id = ca.customer_id and  " +
				"				ui.relatedcustomer_id = csc.customer_id and  csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and  " +
				"				p.productgroup_id = pg.productgroup_id and  " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and         ((qg.newgarment = 'Y' and csci.chargeleasedstocknew = 'Y') or          (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargeleasedstockused = 'Y')) " +
				"	group by ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 4, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
				"				ui.lastweareremployment_link_id is not null and " +
				"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
				"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and         ((qg.newgarment = 'Y' and csci.chargeleasedstocknew = 'Y') or          (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargeleasedstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment ";
    
    	// The non-unique section adds 1 or 2 markers per branch: the process business unit, then
    	// the invoice business unit when checkInvoicedBU is true. With the flag on, the full
    	// statement has 21 + 4 = 25 markers. With it off, it has 14 + 2 = 16.
    	sqlStatement = appendNonUniqueSQToSqlStatement(sqlStatement);
        
        // The caller owns the returned statement and must bind the parameters and close it. The
        // connection is only used to prepare the statement and is not closed here.
        return conn.prepareStatement(sqlStatement);
    }

    /**
     * Appends the two non-unique stock branches (tags 5 and 6) and the final ORDER BY to the
     * unique-item query. It returns the extended text and leaves the caller's string unchanged.
     */
    private String appendNonUniqueSQToSqlStatement(String sqlStatement)
    {
        // The ORDER BY at the end of this text sorts the whole UNION ALL result, not just the last
        // branch, by customer, product and size. Any branch added after this one must go before
        // it, or the statement would end up with an ORDER BY in the middle.
        sqlStatement += 
	        "union all select C.CUSTOMER_ID," +
	        "        CSCI.STOCKCHARGETYPE," +
	        "        P.PRODUCT_ID," +
	        "        SDI.SIZEDEFINITION_ID," +
	        "        sum(SQ.QTYNONUNIQUE)," +
	        "        5," +
	        "        QG.NEWGARMENT" +
	        "   from STOCKQUANTITY            SQ," +
	        "        STOCKRESERVATIONPERGRADE SRG," +
	        "        STOCKDEFINITIONPERITEM   SDI," +
	        "        CUSTOMER                 C," +
	        "        PRODUCT                  P," +
	        "        SIZEDEFINITION           SD," +
	        "        CUSTOMERSTOCKCHARGE      CSC," +
	        "        CUSTOMERSTOCKCHARGEINFO  CSCI," +
	        "        QUALITYGRADE             QG" +
	        "  where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID" +
	        "    and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID" +
	        "    and SDI.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    and C.CHARGESTOCKCHARGE = 'Y' " +
	        "		and SDI.CUSTOMEROWNED = 'Y' " + 
	        "  and SDI.PRODUCT_ID = P.PRODUCT_ID" +
	        "    and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" +
	        "    and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID" +
	        "    and CSCI.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "    and CSC.STARTDATE =" +
	        "        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)" +
	        "           from CUSTOMERSTOCKCHARGE" +
	        "          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate)" +
	        "    and ? = (select min(CA.PROCESSBUSINESSUNIT_ID)" +
	        "           from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
	        "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID" +
	        "            and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
	        "						and CA.CUSTOMER_ID = C.CUSTOMER_ID "+(checkInvoicedBU?"and CA.INVOICEBUSINESSUNIT_ID = ?":"")+")" +   
	        "    and CSC.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    having sum(SQ.QTYNONUNIQUE) > 0" +
	        " "+
	        " group by C.CUSTOMER_ID,"+
	        "           CSCI.STOCKCHARGETYPE,"+
	        "           P.PRODUCT_ID,"+
	        "           SDI.SIZEDEFINITION_ID,"+
	        "           QG.NEWGARMENT "+
	        
	        "union all select C.CUSTOMER_ID," +
	        "        CSCI.STOCKCHARGETYPE," +
	        "        P.PRODUCT_ID," +
	        "        SDI.SIZEDEFINITION_ID," +
	        "        sum(SQ.QTYNONUNIQUE)," +
	        "        6," +
	        "        QG.NEWGARMENT" +
	        "   from STOCKQUANTITY            SQ," +
	        "        STOCKRESERVATIONPERGRADE SRG," +
	        "        STOCKDEFINITIONPERITEM   SDI," +
	        "        CUSTOMER                 C," +
	        "        PRODUCT                  P," +
	        "        SIZEDEFINITION           SD," +
	        "        CUSTOMERSTOCKCHARGE      CSC," +
	        "        CUSTOMERSTOCKCHARGEINFO  CSCI," +
	        "        QUALITYGRADE             QG" +
	        "  where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID" +
	        "    and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID" +
	        "    and SDI.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    and C.CHARGESTOCKCHARGE = 'Y' " +
	        "		and SDI.CUSTOMEROWNED = 'N' " + 
	        "  and SDI.PRODUCT_ID = P.PRODUCT_ID" +
	        "    and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" +
	        "    and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID" +
	        "    and CSCI.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "    and CSC.STARTDATE =" +
	        "        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)" +
	        "           from CUSTOMERSTOCKCHARGE" +
	        "          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate)" +
	        "    and ? = (select min(CA.PROCESSBUSINESSUNIT_ID)" +
	        "           from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
	        "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID" +
	        "            and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
	        "						and CA.CUSTOMER_ID = C.CUSTOMER_ID "+(checkInvoicedBU?"and CA.INVOICEBUSINESSUNIT_ID = ?":"")+")" +  
	        "    and CSC.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    having sum(SQ.QTYNONUNIQUE) > 0" +
	        "  group by C.CUSTOMER_ID,"+
	        "           CSCI.STOCKCHARGETYPE,"+
	        "           P.PRODUCT_ID,"+
	        "           SDI.SIZEDEFINITION_ID,"+
	        "           QG.NEWGARMENT "+
	        
	        " order by 1, 3, 4 ";
        
        return sqlStatement;
    }
    /**
     * Appends two "union all" branches for non-unique stock, one for customer-owned items
     * (CUSTOMEROWNED = 'Y') and one for the rest ('N'). Both sum QTYNONUNIQUE per customer,
     * product and size and keep only groups whose total is above zero. Each branch adds one
     * placeholder for the process business unit and, when checkInvoicedBU is set, a second one for
     * the invoice business unit, so the caller binds two or four more values in that order. The
     * trailing "order by 1, 2, 3" sorts the whole union, so nothing may be appended after this
     * text.
     */
    private String appendNonUniqueSQNoRentOnStock(String sqlStatement) {
//----------------------- Non Unique items.
        sqlStatement += "union all select C.CUSTOMER_ID, " +
                "       P.PRODUCT_ID, " +
                "       SDI.SIZEDEFINITION_ID, " +
                "       sum(SQ.QTYNONUNIQUE), " +
                "       1 " +
                "  from STOCKQUANTITY            SQ, " +
                "       STOCKRESERVATIONPERGRADE SRG, " +
                "       STOCKDEFINITIONPERITEM   SDI, " +
                "       CUSTOMER                 C, " +
                "       PRODUCT                  P, " +
                "       SIZEDEFINITION           SD, " +
                "       CUSTOMERSTOCKCHARGE      CSC " +
                " where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " +
                "   and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                "   and SDI.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   and C.CHARGESTOCKCHARGE = 'Y' " +
                "		and SDI.CUSTOMEROWNED = 'Y'" +
                "   and SDI.PRODUCT_ID = P.PRODUCT_ID " +
                "   and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                "   and CSC.STARTDATE = " +
                "       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
                "          from CUSTOMERSTOCKCHARGE " +
                "         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
                "           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) " +
                "   and ? = (select min(CA.PROCESSBUSINESSUNIT_ID) " +
                "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
                "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                "           and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
                "						and CA.CUSTOMER_ID = C.CUSTOMER_ID " +
                (checkInvoicedBU ? "and CA.INVOICEBUSINESSUNIT_ID = ?" : "") + ") " +
                "   and CSC.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   having sum(SQ.QTYNONUNIQUE) > 0 " +
                " group by C.CUSTOMER_ID, " +
                "          P.PRODUCT_ID, " +
                "          SDI.SIZEDEFINITION_ID " +
                "union all select C.CUSTOMER_ID, " +
                "       P.PRODUCT_ID, " +
                "       SDI.SIZEDEFINITION_ID, " +
                "       sum(SQ.QTYNONUNIQUE), " +
                "       1 " +
                "  from STOCKQUANTITY            SQ, " +
                "       STOCKRESERVATIONPERGRADE SRG, " +
                "       STOCKDEFINITIONPERITEM   SDI, " +
                "       CUSTOMER                 C, " +
                "       PRODUCT                  P, " +
                "       SIZEDEFINITION           SD, " +
                "       CUSTOMERSTOCKCHARGE      CSC " +
                " where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " +
                "   and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                "   and SDI.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   and C.CHARGESTOCKCHARGE = 'Y' " +
                "		and SDI.CUSTOMEROWNED = 'N'" +
                "   and SDI.PRODUCT_ID = P.PRODUCT_ID " +
                "   and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                "   and CSC.STARTDATE = " +
                "       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
                "          from CUSTOMERSTOCKCHARGE " +
                "         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
                "           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) " +
                "   and ? = (select min(CA.PROCESSBUSINESSUNIT_ID) " +
                "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
                "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                "           and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
                "						and CA.CUSTOMER_ID = C.CUSTOMER_ID " +
                (checkInvoicedBU ? "and CA.INVOICEBUSINESSUNIT_ID = ?" : "") + ") " +
                "   and CSC.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   having sum(SQ.QTYNONUNIQUE) > 0 " +
                " group by C.CUSTOMER_ID, " +
                "          P.PRODUCT_ID, " +
                "          SDI.SIZEDEFINITION_ID " +
                " order by 1, 2, 3 ";
        return sqlStatement;
    }

    /**
     * The counts logged depend on whether the plant has the rent-on-stock module. Without it, only
     * customer-owned and customer-related counts are shown, and the related count appears under
     * the msgSQ_113 label. With it, general stock and lease get their own lines.
     */
    private void writeLogSQStockCharge(ScheduledProcessLogFile logOk,
                                       long countCustomerOwned, long countCustomerRelated,
                                       long countGeneralStock, long countLease) throws ServerArchipelException {
        boolean hasRentOnStock = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.RENTONSTOCK);
        logOk.addLineSQ(res.getString("msgSQ_112"),
                String.valueOf(countCustomerOwned),
                "");
        if (hasRentOnStock) {
            logOk.addLineSQ(res.getString("CustRelatedForStockCharge"),
                    String.valueOf(countCustomerRelated),
                    "");
            logOk.addLineSQ(res.getString("GeneralStockForStockCharge"),
                    String.valueOf(countGeneralStock),
                    "");
            logOk.addLineSQ(res.getString("msgSQ_113"),
                    String.valueOf(countLease),
                    "");
        } else {
            logOk.addLineSQ(res.getString("msgSQ_113"),
                    String.valueOf(countCustomerRelated),
                    "");
        }
    }

    private void updateSQOnSiteInventory(StatusQuoHeader sqHeader, Date sqDate) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        Date yesterday = Date.valueOf(LocalDate.now().minusDays(1));
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        String sqlStatement, sqlStatement1;
        boolean firstRun = false;

        // A status quo date of 1 January 1900 marks the first run. Then no earlier cut-off date
        // exists, and each product list entry starts from its own earliest adjustment date.
        if (ABSDateUtils.compareSQLDates(sqDate, ABSDateUtils.getDateFromYearMonthDay(1900, 1, 1)) == 0) {
            firstRun = true;
        }
        try {
            sqlStatement = "select distinct oa.productlistperdistribpoint_id, " +
                    "dip.distributionpoint_id, " +
                    "dept.department_id, " +
                    "dept.customer_id, " +
                    "pldp.product_id, " +
                    "pldp.sizedefinition_id, " +
                    "pldp.finishingmethod_id, " +
                    "(select sum(o.quantity) " +
                    "from onsiteinventoryadjustment o " +
                    "where o.inventorydate <= ";

            // On the first run the opening quantity is the sum at the entry's earliest inventory
            // date, and that date is also selected as a ninth column. Otherwise the opening
            // quantity is the sum up to the bound status quo date, which adds a leading
            // placeholder.
            if (firstRun) {
                sqlStatement += "(select min(ow.inventorydate) " +
                        "from onsiteinventoryadjustment ow " +
                        "where ow.productlistperdistribpoint_id = o.productlistperdistribpoint_id) " +
                        "and o.productlistperdistribpoint_id = oa.productlistperdistribpoint_id " +
                        "group by o.productlistperdistribpoint_id), " +
                        "(select min(ob.inventorydate) " +
                        "from onsiteinventoryadjustment ob " +
                        "where ob.productlistperdistribpoint_id = oa.productlistperdistribpoint_id) ";
            } else {
                sqlStatement += "? and o.productlistperdistribpoint_id = oa.productlistperdistribpoint_id) ";
            }
            sqlStatement += "from onsiteinventoryadjustment  oa, " +
                    "productlistperdistribpoint pldp, " +
                    "distributionpoint          dip, " +
                    "department                 dept " +
                    "where oa.productlistperdistribpoint_id = pldp.productlistperdistribpoint_id " +
                    "and pldp.distributionpoint_id = dip.distributionpoint_id " +
                    "and dip.department_id = dept.department_id " +
                    "and exists (select ca.customer_id " +
                    "from productgroup pg, " +
                    "customeractivities ca, " +
                    "product p " +
                    "where pldp.product_id = p.product_id " +
                    "and p.productgroup_id = pg.productgroup_id " +
                    "and pg.activity_id = ca.activity_id " +
                    "and dept.customer_id = ca.customer_id " +
                    "and ca.processbusinessunit_id = ?  " +
                    (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?)  " : ")") +
                    "order by oa.productlistperdistribpoint_id ";

            // Each adjustment is weighted by the number of days it has been in effect up to and
            // including the bound end date. For example, 10 pieces with an inventory date three
            // days before that date count as 10 * 4 = 40 piece-days.
            sqlStatement1 = "select o.inventorydate, " +
                    "o.productlistperdistribpoint_id, " +
                    "sum(o.quantity) * (getdatediff(trunc(?), o.inventorydate) + 1) " +
                    "from onsiteinventoryadjustment o, " +
                    "productlistperdistribpoint pldp, " +
                    "distributionpoint          dip, " +
                    "department                 dept " +
                    " where ";
            // The lower date bound exists only on later runs, so all parameter positions after it
            // move by one.
            if (!firstRun) {
                sqlStatement1 += "o.inventorydate >= ? and ";
            }
            sqlStatement1 += "o.productlistperdistribpoint_id = pldp.productlistperdistribpoint_id " +
                    "and pldp.distributionpoint_id = dip.distributionpoint_id " +
                    "and dip.department_id = dept.department_id " +
                    "and exists (select ca.customer_id " +
                    "from productgroup pg, " +
                    "customeractivities ca, " +
                    "product p " +
                    "where pldp.product_id = p.product_id " +
                    "and p.productgroup_id = pg.productgroup_id " +
                    "and pg.activity_id = ca.activity_id " +
                    "and dept.customer_id = ca.customer_id " +
                    "and ca.processbusinessunit_id = ? " +
                    (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?) " : ")") +
                    "group by o.inventorydate, " +
                    "o.productlistperdistribpoint_id " +
                    "order by o.productlistperdistribpoint_id ";
            // Parameter positions depend on firstRun and checkInvoicedBU and must follow the
            // placeholder order built above. First run: BU, then the optional invoice BU. Later
            // runs: date, BU, then the optional invoice BU.
            stmt = conn.prepareStatement(sqlStatement);
            if (!firstRun) {
                stmt.setDate(1, sqDate);
                stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
                }
            } else {
                stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
                }
            }
            rs = stmt.executeQuery();
            HashMap hm = null;
            while (rs.next()) {
                SQOnSiteInventory sqOnSiteInventory = new SQOnSiteInventory();
                sqOnSiteInventory.setStatusQuoHeader(sqHeader);
                sqOnSiteInventory.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
                sqOnSiteInventory.setDepartment(new Department(rs.getLong(3)));
                sqOnSiteInventory.setCustomer(new Customer(rs.getLong(4)));
                sqOnSiteInventory.setProduct(new Product(rs.getLong(5)));
                sqOnSiteInventory.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                sqOnSiteInventory.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
                sqOnSiteInventory.setAverageQty(rs.getDouble(8));
                // The customer's date active is used here as the start date of the averaging
                // period, not as a customer attribute. It is the earliest adjustment date on the
                // first run and the status quo date otherwise.
                if (firstRun) {
                    sqOnSiteInventory.getCustomer().setDateActive(rs.getDate(9));
                } else {
                    sqOnSiteInventory.getCustomer().setDateActive(sqDate);
                }
                if (hm == null) {
                    hm = new HashMap();
                }
                // Entries are keyed by product list id. If a later row has the same id, it
                // replaces the earlier one.
                hm.put(rs.getLong(1), sqOnSiteInventory);
            }
            // The weighted query runs only if at least one entry was found.
            if (hm != null) {
                stmt1 = conn.prepareStatement(sqlStatement1);
                // Position 1 is always yesterday, the end date for the day weighting. The
                // remaining positions shift as in the first query.
                stmt1.setDate(1, yesterday);
                if (!firstRun) {
                    stmt1.setDate(2, sqDate);
                    stmt1.setLong(3, sqHeader.getProcessBusinessUnit().getID());
                    if (checkInvoicedBU) {
                        stmt1.setLong(4, sqHeader.getInvoiceBusinessUnit().getID());
                    }
                } else {
                    stmt1.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                    if (checkInvoicedBU) {
                        stmt1.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
                    }
                }
                rs1 = stmt1.executeQuery();

                long pldpid = -1, temp = -1;
                double sum = 0;
                SQOnSiteInventory sqOnSiteInventory = null;
                int diff = 0;
                // Rows arrive ordered by product list id. Weights are summed while the id stays
                // the same. When the id changes, the finished group is added to its entry's
                // opening quantity.
                while (rs1.next()) {
                    temp = rs1.getLong(2);
                    if (pldpid == -1) {
                        pldpid = temp;
                    }
                    if (pldpid == temp) {
                        sum = sum + rs1.getDouble(3);
                    } else {
                        sqOnSiteInventory = (SQOnSiteInventory) hm.get(pldpid);
                        if (sqOnSiteInventory != null) {
                            sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() + sum);
                            // The average is the total piece-days divided by the days from the
                            // period start to yesterday. For example, 300 piece-days over 30 days
                            // gives 10.00. When the day count is zero or less, the entry is
                            // neither divided nor stored here, and it stays in the map.
                            diff = ABSDateUtils.getNoDaysInBetween(yesterday, sqOnSiteInventory.getCustomer().getDateActive());
                            if (diff > 0) {
                                sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() / (diff));
                                sqOnSiteInventory.setAverageQty(ABSNumberUtils.round(sqOnSiteInventory.getAverageQty(), 2));
                                pdSQOnSiteInventory.create(sqOnSiteInventory);
                                // Removing the stored entry keeps the later pass from writing it a
                                // second time.
                                hm.remove(Long.valueOf(pldpid));
                            }
                        }
                        // The current row starts the next group's sum.
                        sum = rs1.getDouble(3);
                        pldpid = temp;
                    }
                }
                // On later runs every entry still in the map is stored, rounded but not divided.
                // On the first run, entries that were not handled in the loop are not written.
                if (!firstRun) {
                    // do this for the rest in hashmap
                    Collection rest = hm.values();
                    if (rest != null && !rest.isEmpty()) {
                        Iterator it = rest.iterator();
                        while (it.hasNext()) {
                            sqOnSiteInventory = (SQOnSiteInventory) it.next();
                            if (sqOnSiteInventory != null) {
                                sqOnSiteInventory.setAverageQty(
                                        ABSNumberUtils.round(sqOnSiteInventory.getAverageQty(), 2));
                                pdSQOnSiteInventory.create(sqOnSiteInventory);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including SQL errors, goes to the server exception handler instead of
            // propagating as is.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Errors while closing are swallowed, so a close failure cannot hide the outcome of
            // the try block.
            try {
                DbUtils.close(rs, stmt);
                if (rs1 != null) {
                    rs1.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads the business unit, its plant, the plant's country and that country's default currency
     * in this order. Each load reads from the object filled by the one before. The four cost kinds
     * are then created with the same size id.
     */
    private void createSQCostsPBA(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
        pdBusinessUnit.loadInfo(sqHeader.getProcessBusinessUnit());
        pdPlant.loadInfo(sqHeader.getProcessBusinessUnit().getPlant());
        pdCountry.loadInfo(sqHeader.getProcessBusinessUnit().getPlant().getCountry());
        pdCurrency.loadInfo(sqHeader.getProcessBusinessUnit().getPlant().getCountry().getDefaultCurrency());

        createSQCostsPBAMerchandise(sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAProcessing(sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAPurchase(sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAResidualValue(sqHeader, sizeStarID, logOk, logFailed);
    }
	
	
	/**
	 * Creates SQCostsPBA rows with the circulating inventory (minus the beyond lifetime quantity)
	 *   of the StatusQuoHeader and the rental quantity adjustments up to the StatusQuoHeader date.
	 * @throws ServerArchipelException 
	 */
	private void createSQCostsPBAMerchandise (StatusQuoHeader sqHeader, long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant = false;
		int i 				= 0;
		int updateType = 0;
		
		try { 
			// Check that the status quo has items in circulation
			stmt = conn.prepareStatement(
					"select count(sq.sqitemincirculation_id) " +
					"from statusquoheader s, sqitemincirculation sq " +
					"where s.statusquoheader_id = sq.statusquoheader_id and " +
					"			s.statusquotype = ? and s.year = ? and s.week = ? and " +
					"			s.processbusinessunit_id = ?  " +
					(checkInvoicedBU ?
					"	and	s.invoicebusinessunit_id = ?" : "")
					);
			stmt.setInt(1, 1);
			stmt.setInt(2, sqHeader.getYear());
			stmt.setInt(3, sqHeader.getWeek());
			stmt.setLong(4, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(5, sqHeader.getInvoiceBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			// An aggregate count with no GROUP BY returns one row even when nothing matches, so
			// next() is not checked.
			rs.next(); // Always return at least 1 row.
			boolean sqExists = (rs.getInt(1) > 0);
			rs.close();
			stmt.close();
			// With no items in circulation for this header's type 1, year, week and units, nothing
			// is written and the process stops after logging to both logs.
			if (!sqExists) {
				logOk.addMessageLinePlusNewLine(res.getString ("msgSQPBA_1")
						+ " "  + sqHeader.getProcessBusinessUnit().getCode() + "/" 
						+ sqHeader.getInvoiceBusinessUnit().getCode(), 3);
				logFailed.addMessageLinePlusNewLine(res.getString ("msgSQPBA_1")
						+ " "  + sqHeader.getProcessBusinessUnit().getCode() + "/" 
						+ sqHeader.getInvoiceBusinessUnit().getCode(), 3);
				return;
			}
			
			// A missing cost price list per plant is only logged; rows are still created, and the
			// per-row negative-price warning below is then turned off.
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(sqHeader, 1);
			if (!existsCostPriceListsPerPlant) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". "
						+ res.getString("msgSQPBA_3"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". "
						+ res.getString("msgSQPBA_3"), 3);
			}

			// Update type 0 is passed both to the prepare and to every update call, so the
			// statement and the values bound to it stay matched; the processing step uses type 1.
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			// Two row sources joined by UNION ALL must return the same eleven columns in the same
			// order, because the read loop takes them by position. Circulating inventory less the
			// beyond-lifetime quantity, plus the sum of rental adjustments, can both give a row
			// for the same customer, product, size and finishing method; the second such row
			// reaches createInfo as a duplicate and goes to the update path.
			String sqlStatement = 
				"select sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, \n" + 
				"		sum(sq.totalcircinv - sq.beyondlifetimecirc),  \n" + 
				"		f_costprice(s.processbusinessunit_id, ?, sq.product_link_id,  \n" + 
				"										sq.sizedefinition_link_id, ?, sq.finishingmethod_id, ?), \n" +
				" c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	from statusquoheader s, sqitemincirculation sq, product_link p, sizedefinition_link sz, finishingmethod f, customer_link c \n" + 
				"	where s.statusquoheader_id = sq.statusquoheader_id and \n" + 
				"		sq.product_link_id = p.product_link_id and \n" + 
				"		sq.sizedefinition_link_id = sz.sizedefinition_link_id and \n" + 
				"		sq.finishingmethod_id = f.finishingmethod_id and \n" + 
				"		sq.customer_link_id = c.customer_link_id and \n" + 
				"		s.statusquotype = ? and s.year = ? and s.week = ? and \n" + 
				"		s.processbusinessunit_id = ?   \n" +
				(checkInvoicedBU ?
				"	and s.invoicebusinessunit_id = ?  " : "") +
				"\n" +
				"	group by sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, \n" +
				"            s.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" + 
				"union all \n" +
				"select dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, \n" + 
				"		sum(r.quantity),  \n" + 
				"		f_costprice(ca.processbusinessunit_id, ?, pldip.product_id, \n" + 
				"										pldip.sizedefinition_id, ?, pldip.finishingmethod_id, ?), \n" +
				"        c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	from rentalqtyadjustment r, productlistperdistribpoint pldip, distributionpoint dip, department dep, \n" + 
				"		product p, productgroup pg, customeractivities ca, sizedefinition sz, finishingmethod f, customer c \n" + 
				"	where r.productlistperdistribpoint_id = pldip.productlistperdistribpoint_id and \n" + 
				"		pldip.distributionpoint_id = dip.distributionpoint_id and \n" + 
				"		dip.department_id = dep.department_id and \n" + 
				"		pldip.product_id = p.product_id and \n" +
				"		pldip.sizedefinition_id = sz.sizedefinition_id and \n" +
				"		pldip.finishingmethod_id = f.finishingmethod_id and \n" +
				"		dep.customer_id = c.customer_id and \n" +
				"		p.productgroup_id = pg.productgroup_id and \n" +
				"		" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and \n" + 
				"		ca.customer_id = dep.customer_id and \n" +
				"		r.adjustmentdate <= ? and \n" +
				"		ca.processbusinessunit_id = ? \n" +
				(checkInvoicedBU ?
				" and	ca.invoicebusinessunit_id = ? " : "") +
				"\n" +
				"	group by dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, \n" +
				"					ca.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"order by 7, 8, 9, 10";
				
			// Placeholders are bound in text order: eight for the first select (seven without the
			// invoice unit) and six for the second (five without). Changing checkInvoicedBU or the
			// SQL text shifts every later index.
			stmt = conn.prepareStatement(sqlStatement);
			// Example with checkInvoicedBU true: indexes 1 to 8 belong to the circulation select
			// and 9 to 14 to the adjustment select.
			i = 1;
			// for Status Quo items in circulation
			stmt.setInt(i++, 1); // Price Type
			stmt.setLong(i++, sizeStarID); // StarID of Item Code
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); //Price Date: Status Quo Date
			stmt.setInt(i++, 1);
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// for Rental Quantities Adjustments
			stmt.setInt(i++, 1); // Price Type
			stmt.setLong(i++, sizeStarID); // StarID of Item Code
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); //Price Date: Status Quo Date
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); // Last adjustment date
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			
			rs = stmt.executeQuery();
			try {
			    while (rs.next()) {
				// The same SQCostsPBA and entity objects are reused for every row, so defaults are
				// reset first to keep values from the previous row from leaking in.
				sq.fillDefaultValues(); // Set default values.
				i = 1; // Initialize index
				sq.setStatusQuoHeader(sqHeader);
				customer.setID(rs.getLong(i++));
				sq.setCustomer (customer);
				product.setID(rs.getLong(i++));
				sq.setProduct (product);
				size.setID(rs.getLong(i++));
				sq.setSizeDefinition(size);
				finMeth.setID(rs.getLong(i++));
				sq.setFinishingMethod (finMeth);
				sq.setCirculatingInventory(rs.getLong(i++));
				// A negative price is stored as 0. The raw value is kept so the warning below can
				// still see that it was negative.
				double price = rs.getDouble(i++);
				sq.setMerchandiseCostPrice(
						(price < 0 ? 0 : price));
				customer.setNumber(rs.getLong(i++));
				product.setCode(rs.getString(i++));
				size.setCode(rs.getString(i++));
				finMeth.setCode(rs.getString(i++));
				sq.setPriceFactor(rs.getInt(i++));
				try {
					pdSQCostsPBA.createInfo(sq);
				} catch (UniqueConstrainedException uce) {
					// A unique-constraint hit means a row for this key already exists, so the same
					// values are written through the prepared update instead. The row's key and
					// data must therefore be fully set before createInfo is tried.
					updateSQCostsPBA(stmtUpd, sq, updateType);
				}
				// Log information
				if (existsCostPriceListsPerPlant && price < 0) { 
					logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_7"), 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_7"), 3);
				} // if 
			    } // while
			} catch (SQLException sqle) {
			    // Only SQLException error code 17011 raised while reading rows is swallowed: the
			    // loop stops early and the rows already written stay, with no log line. Any other
			    // code is rethrown to the outer handler.
			    if (sqle.getErrorCode() == 17011) { 
			        // Error 17011 ends the loop without failing.
			    } else {
			        throw sqle;
			    }
			}
		} catch (Exception ex) {
			// Any failure, including one from the count query, is passed to the server exception
			// handler and not rethrown, so the caller continues.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Both statements are closed even when the method returned early or failed; stmtUpd
			// may still be null here.
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ");
			}
		}
		
	}
	
	/**
	 * Creates SQCostsPBA rows with Processed Quantities (PackingNotes) from the first day
	 *   of the Week of the StatusQuoHeader date to the StatusQuoHeader date.
	 * @throws ServerArchipelException 
	 */
	private void createSQCostsPBAProcessing (StatusQuoHeader sqHeader, long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant = false;
		// The processing window runs from the first day of the status quo week up to the status
		// quo date, both ends included through BETWEEN.
		Date startDayOfWeek = ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 1;
		int i 				= 0;
		
		try { 
			
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(sqHeader, 1);
			if (!existsCostPriceListsPerPlant) {
				// Plant and its code may not be loaded on the header's business unit, so they are
				// loaded before the code goes into the log text.
				if (sqHeader.getProcessBusinessUnit().getPlant() == null) {
					pdBusinessUnit.loadInfo(sqHeader.getProcessBusinessUnit());
				}
				if (sqHeader.getProcessBusinessUnit().getPlant().getCode() == null) {
					pdPlant.loadInfo (sqHeader.getProcessBusinessUnit().getPlant());
				}
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " 
						+ res.getString("msgSQPBA_9"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " 
						+ res.getString("msgSQPBA_9"), 3);
			}
			
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			// Only packing notes that have an invoice header on the line and whose product type of
			// merchandise is not 3 are counted. When checkInvoicedBU is false the invoice unit
			// clause drops out together with its trailing "and", leaving the query valid.
			String sqlStatement = 
				"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, \n" + 
				"		sum(pnl.deliveredamount), \n" + 
				"		f_costprice(pn.processbusinessunit_id, ?, pnl.product_id, \n" + 
				"										pnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), \n" + 
				"		c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	from packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f, \n" + 
				"		distributionpoint dip, department dep, customer c \n" + 
				"	where pn.packingnote_id = pnl.packingnote_id and \n" + 
				"		pnl.product_id = p.product_id and \n" + 
				"		pnl.sizedefinition_id = sz.sizedefinition_id and \n" +
				"		pnl.finishingmethod_id = f.finishingmethod_id and \n" + 
				"		pn.distributionpoint_id = dip.distributionpoint_id and \n" + 
				"		dip.department_id = dep.department_id and \n" + 
				"		dep.customer_id = c.customer_id and \n" +
				"		pn.status_id = ? and \n" + 
				"		pn.deliverydate between ? and ? and \n" +
				"		pn.processbusinessunit_id = ? and \n" + 
				(checkInvoicedBU ?
				"	pn.invoicebusinessunit_id = ? and " : "") +
				"\n" + 
				"		pnl.invoiceheader_id is not null and \n" + 
				"		p.typeofmerchandise != ? \n" + 
				"	group by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, \n" +
				"					pn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	order by 7, 8, 9, 10";
			// Bind order with the invoice unit: price type, size star ID, price date, status,
			// window start, window end, process unit, invoice unit, excluded merchandise type;
			// nine placeholders, eight without the invoice unit.
			stmt = conn.prepareStatement(sqlStatement);
			i = 1;
			stmt.setInt(i++, 2); // Price Type
			stmt.setLong(i++, sizeStarID); // StarID of Item Code
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); //Price Date: Status Quo Date
			// The packing note status is read from the application cache for code "PN"/"30" in the
			// default locale.
			stmt.setLong(i++, appServerCache.getStatusID ("PN", "30", Locale.getDefault())); // Status of the Package Note
			stmt.setDate(i++, startDayOfWeek); 
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setInt(i++, 3); // Type of merchandise to exclude
			rs = stmt.executeQuery();
			try {
			    while (rs.next()) {
				sq.fillDefaultValues(); // Set default values.
				i = 1; // Initialize index
				sq.setStatusQuoHeader(sqHeader);
				customer.setID(rs.getLong(i++));
				sq.setCustomer (customer);
				product.setID(rs.getLong(i++));
				sq.setProduct (product);
				size.setID(rs.getLong(i++));
				sq.setSizeDefinition(size);
				finMeth.setID(rs.getLong(i++));
				sq.setFinishingMethod (finMeth);
				sq.setProcessedQty(rs.getLong(i++));
				double price = rs.getDouble(i++);
				sq.setProcessingCostPrice(
						(price < 0 ? 0 : price));
				customer.setNumber(rs.getLong(i++));
				product.setCode(rs.getString(i++));
				size.setCode(rs.getString(i++));
				finMeth.setCode(rs.getString(i++));
				sq.setPriceFactor(rs.getInt(i++));
				try {
					// Here the order is the reverse of the merchandise step: update first, and
					// only SQL error 1403 from the update leads to a create. Any other
					// SQLException closes the select and is rethrown.
					updateSQCostsPBA(stmtUpd, sq, updateType);
				} catch (SQLException sqle) {
					if (sqle.getErrorCode() == 1403) {
						// No line exists, so create it.
						pdSQCostsPBA.createInfo(sq);
					} else { // raise any other error
						// The select is closed before the rethrow; the finally block closes it
						// again through DbUtils.
						DbUtils.close(stmt);
						throw sqle;
					}
				}
				// Log information
				if (existsCostPriceListsPerPlant && price < 0) { 
					logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_10"), 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_10"), 3);
				} // if 
			    } // while
			} catch (SQLException sqle) {
			    if (sqle.getErrorCode() == 17011) { 
			        // Error 17011 ends the loop without failing.
			    } else {
			        throw sqle;
			    }
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);			
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ");
			}
		}
		
	}

	/**
	 * Writes purchase cost and sold quantity per customer, product, size and finishing method for
	 * the header's business units and week, taken from sales history and delivered, invoiced
	 * packing notes.
	 */
	private void createSQCostsPBAPurchase (StatusQuoHeader sqHeader, long sizeStarID,
			ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		String sqlStatement;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant = false;
		// Start of the week containing the status quo date; sales from then up to the status quo
		// date are counted.
		Date startDayOfWeek = ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 2;// purchase
		
		try {			
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			// qty from sales begin in the week this record is generated is not possible to 
			// synchronize with garments understood, so get the qty from the beginning of that week
			// however for purchase costs, in all cases uses the dialog date (statusquodate), not the
			// first day of the week
			sqlStatement = 
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id, " +
				"		sum(g.quantity), f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"		c.customernumber, p.code, s.code, f.code, f.pricefactor " +
				"from garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui, finishingmethod f " +
				"where g.customer_link_id = c.customer_link_id and " +
				"		g.product_link_id = p.product_id and " +
				"		g.sizedefinition_link_id = s.sizedefinition_id and " +
				"		g.uniqueitem_link_id = ui.uniqueitem_id and " +
				"		ui.finishingmethod_id = f.finishingmethod_id and " +
				"		g.processbusinessunit_id = ? and " + (checkInvoicedBU ? " g.invoicebusinessunit_id = ? and " : "") +
				"		g.salesdate between ? and ? " +
				"group by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id,  " +
				"				p.supplier_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " +
				"union all " +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1,  " +
				"		sum(g.quantity), f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"		c.customernumber, p.code, s.code, getminfinishingmethod(g.product_link_id), 1 " +
				"from garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui " +
				"where g.customer_link_id = c.customer_link_id and " +
				"		g.product_link_id = p.product_id and " +
				"		g.sizedefinition_link_id = s.sizedefinition_id and " +
				"		g.uniqueitem_link_id = ui.uniqueitem_id and " +
				"		nvl(ui.finishingmethod_id, 0) = 0 and " +
				"		g.processbusinessunit_id = ? and " + (checkInvoicedBU ? "  g.invoicebusinessunit_id = ? and " : "") +
				"		g.salesdate between ? and ? " +
				"group by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " +
				"				p.supplier_id, c.customernumber, p.code, s.code " +
				"union all " +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1, " +
				"		sum(g.quantity), f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"		c.customernumber, p.code, s.code, getminfinishingmethod(g.product_link_id), 1 " +
				"from garmentsaleshistory g, customer_link c, product p, sizedefinition s " +
				"where g.customer_link_id = c.customer_link_id and " +
				"		g.product_link_id = p.product_id and " +
				"		g.sizedefinition_link_id = s.sizedefinition_id and " +
				"		nvl(g.uniqueitem_link_id, 0) = 0 and " +
				"		g.processbusinessunit_id = ? and " + (checkInvoicedBU ? "	g.invoicebusinessunit_id = ? and " : "") +
				"		g.salesdate between ? and ? " +
				"group by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " +
				"				p.supplier_id, c.customernumber, p.code, s.code " +
				"union all " +
				"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + 
				"		sum(pnl.deliveredamount),  " + 
				"		f_costprice(pn.processbusinessunit_id, ?, pnl.product_id,  " + 
				"										pnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), " +
				"		c.customernumber, p.code, sz.code, f.code, f.pricefactor " +
				"from packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f,  " + 
				"		distributionpoint dip, department dep, customer c " + 
				"where pn.packingnote_id = pnl.packingnote_id and " + 
				"		pnl.product_id = p.product_id and " + 
				"		pnl.sizedefinition_id = sz.sizedefinition_id and " + 
				"		pnl.finishingmethod_id = f.finishingmethod_id and " + 
				"		pn.distributionpoint_id = dip.distributionpoint_id and " + 
				"		dip.department_id = dep.department_id and " + 
				"		dep.customer_id = c.customer_id and " + 
				"		pn.status_id = ? and " + 
				"		pn.deliverydate between ? and ? and " + 
				"		pn.processbusinessunit_id = ? and " + (checkInvoicedBU ? "  pn.invoicebusinessunit_id = ? and " : "") +
				"		pn.invoiceStatus =  2 and " + 
				"		p.typeofmerchandise = ? " +
				"group by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + 
				"				pn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " +
				"order by 7, 8, 9, 10";

			stmt = conn.prepareStatement(sqlStatement);
			// Parameters are bound by position across four union branches; each optional invoiced
			// business unit parameter shifts every later index, so add or remove binds in the same
			// order as the placeholders.
			int i = 1;
			// Purchase price uses the status quo date itself, while the sales date range starts at
			// the first day of that week, as the comment on the query explains.
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// First three parameters of f_costprice for the packing note branch: the type 2
			// (purchase), the size star id and the status quo date.
			stmt.setInt(i++, 2);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// Packing notes are only counted with status "30" of the PN status set.
			stmt.setLong(i++, appServerCache.getStatusID("PN", "30", Locale.getDefault()));
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			// Only merchandise of type 3 is counted from delivered packing notes.
			stmt.setInt(i++, 3);

			rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					// The same customer, product, size and finishing method objects are reused for
					// every row, so every field must be reset and set again on each pass.
					sq.fillDefaultValues();
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					//customer
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					// product
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					// size
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					// finishing method
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					// sales qty
					sq.setSoldQty(rs.getLong(i++));
					// purchase cost price
					double price = rs.getDouble(i++);
					// A negative price from the database function is stored as 0; the negative
					// value is kept in price so the log below can still report it.
					sq.setPurchaseCostPrice(price < 0 ? 0 :  price);
					// extra information for error logging
					customer.setNumber(rs.getLong(i++));
					product.setCode(rs.getString(i++));
					size.setCode(rs.getString(i++));
					String fmCode = rs.getString(i++);
					int priceFactor = rs.getInt(i++);
					// some logic for the harcoded -1, explained on the function code 
					if (finMeth.getID() == -1) {
						// The -1 rows carry getminfinishingmethod(product) in the finishing-method
						// code column, read here as fixed slices: chars 0-6 code, 6-12 price
						// factor, 12 onward the finishing method id. A shorter string throws and
						// ends the whole run through the outer catch.
						finMeth.setCode(fmCode.substring(0, 6).trim());
						priceFactor = Integer.parseInt(fmCode.substring(6, 12).trim());
						finMeth.setID(Long.parseLong(fmCode.substring(12)));
						sq.setPriceFactor(priceFactor);
					} else {
						finMeth.setCode(fmCode);
						sq.setPriceFactor(priceFactor);						
					}
					
					// Tries an update first; Oracle error 1403 means no row matched, and then the
					// record is inserted instead.
					try {
						updateSQCostsPBA(stmtUpd, sq, updateType);						
					} catch (SQLException sqle) {
						// 1403: no data found
						if (sqle.getErrorCode() == 1403) {
							pdSQCostsPBA.createInfo(sq);
						}
						else {
							// Closing here and again in finally relies on close being harmless on
							// an already closed statement.
							DbUtils.close(stmt);
							if (stmtUpd != null) stmtUpd.close();
							throw sqle;
						}
					}
					
					// existsCostPriceListsPerPlant is never set true in this method, so this
					// logging branch does not run as written.
					if (existsCostPriceListsPerPlant && price < 0) {
						logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +
								res.getString("msgSQPBA_5") + " " + size.getCode() + ", " + 
								res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
								res.getString("msgSQPBA_11"), 3);
						logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +
								res.getString("msgSQPBA_5") + " " + size.getCode() + ", " + 
								res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
								res.getString("msgSQPBA_11"), 3);
					}
				}
			} catch (SQLException sqle) {
				// 17011: exhausted result set
				if (sqle.getErrorCode() != 17011)
					throw sqle;
			}
		} catch (Exception e) {
			// Every failure is passed to the handler instead of propagating, so the caller can't
			// tell a failed run from an empty one.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on success and failure; the update statement is closed separately since
			// DbUtils.close only receives the result set and select statement.
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e," ");
			}
		}
	}
	
	/**
	 * Writes residual value per customer, product, size and finishing method from the internal
	 * value history of the header's year and week.
	 */
	private void createSQCostsPBAResidualValue (StatusQuoHeader sqHeader, long sizeStarID,
			ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		String sqlStatement;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		long qty;
		double price;
		Date startDayOfWeek = ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 3;// residual value
		int roundingDecimals;
		boolean ivhExists;
		
		// Residual values are rounded to the invoice decimals of the plant country's default
		// currency, e.g. 2 decimals.
		roundingDecimals = sqHeader.getProcessBusinessUnit()
				.getPlant()
				.getCountry()
				.getDefaultCurrency()
				.getInvoiceAmountDecimals();
		try {			
			
			// internal value history record of year, week must exist
			sqlStatement = 
				"select count(ivh.internalvaluehistory_id) " +
				"	from internalvaluehistory ivh " +
				"	where ivh.year = ? and ivh.week = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setInt(1, sqHeader.getYear());
			stmt.setInt(2, sqHeader.getWeek());
			rs = stmt.executeQuery();
			// A count query always returns exactly one row, so next() is not checked.
			rs.next();
			ivhExists = rs.getInt(1) > 0;
			rs.close();
			stmt.close();
			// A missing history week is only logged; processing continues and the query below then
			// simply finds no rows.
			if (!ivhExists) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_12"), 2);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_12"), 2);
			}
			
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			sqlStatement = 
			"select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"		sum(ivh.percentage), " +
			"		f_costprice(ca.processbusinessunit_id, ?, p.product_id, " +
			"										s.sizedefinition_id, ?, f.finishingmethod_id, ?), " +
			"		c.customernumber, p.code, s.code, f.code, f.pricefactor " +
			"from internalvaluehistory ivh, uniqueitem ui, uniqueitemnonpool uinp, " +
			"		customer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " +
			"		productgroup pg, customeractivities ca " +
			"where ivh.uniqueitem_id = ui.uniqueitem_id and " +
			"		ui.uniqueitem_id = uinp.uniqueitem_id and " +
			"		uinp.weareremployment_id = we.weareremployment_id and " +
			"		we.wearer_id = w.wearer_id and " +
			"		w.customer_id = c.customer_id and " +
			"		ui.product_id = p.product_id and " +
			"		ui.sizedefinition_id = s.sizedefinition_id and " +
			"		ui.finishingmethod_id = f.finishingmethod_id and " +
			"		p.productgroup_id = pg.productgroup_id and " +
			"		pg.activity_id = ca.activity_id and " +
			"		c.customer_id = ca.customer_id and " +
			"		ivh.year = ? and " +
			"		ivh.week = ? and " +
			"		ca.processbusinessunit_id = ? " +
			(checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
			"	group by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"					ca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " +
			"union all " +
			"select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"		sum(ivh.percentage), " +
			"		f_costprice(ca.processbusinessunit_id, ?, p.product_id, " +
			"										s.sizedefinition_id, ?, f.finishingmethod_id, ?), " +
			"		c.customernumber, p.code, s.code, f.code, f.pricefactor " +
			"from internalvaluehistory ivh, nonuniqueitem nui, wearerinventory wi, " +
			"		customer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " +
			"		productgroup pg, customeractivities ca " +
			"where ivh.nonuniqueitem_id = nui.nonuniqueitem_id and " +
			"		nui.wearerinventory_id = wi.wearerinventory_id and " +
			"		wi.weareremployment_id = we.weareremployment_id and " +
			"		we.wearer_id = w.wearer_id and " +
			"		w.customer_id = c.customer_id and " +
			"		wi.product_id = p.product_id and " +
			"		wi.sizedefinition_id = s.sizedefinition_id and " +
			"		wi.finishingmethod_id = f.finishingmethod_id and " +
			"		p.productgroup_id = pg.productgroup_id and " +
			"		pg.activity_id = ca.activity_id and " +
			"		c.customer_id = ca.customer_id and " +
			"		ivh.year = ? and " +
			"		ivh.week = ? and " +
			"		ca.processbusinessunit_id = ? " +
			(checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
			"	group by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"					ca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor";
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			// Type 1 selects the residual value price in f_costprice; both union branches bind the
			// same seven or six parameters in the same order.
			stmt.setInt(i++, 1);// residual value
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setInt(i++, 1);// residual value
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					sq.fillDefaultValues();
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					//customer
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					// product
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					// size
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					// finishing method
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					// residual value
					qty = rs.getLong(i++);
					price = rs.getDouble(i++);
					price = price < 0 ? 0 : price;
					// Residual value is percentage times price divided by 100, e.g. 250 * 12.40 /
					// 100 = 31.00.
					sq.setResidualValue(ABSNumberUtils.round((qty * price) / 100, roundingDecimals));
					// extra information for error logging
					customer.setNumber(rs.getLong(i++));
					product.setCode(rs.getString(i++));
					size.setCode(rs.getString(i++));
					// The finishing method code column is read only to keep the column index in
					// step.
					rs.getString(i++);
					sq.setPriceFactor(rs.getInt(i++));
					
					try {
						updateSQCostsPBA(stmtUpd, sq, updateType);						
					} catch (SQLException sqle) {
						// 1403: no data found
						if (sqle.getErrorCode() == 1403)
							pdSQCostsPBA.createInfo(sq);
						else throw sqle;
					}
				}
			} catch (SQLException sqle) {
				// 17011: exhausted result set
				if (sqle.getErrorCode() != 17011)
					throw sqle;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e," ");
			}
		}
	}
	
	/**
	 * Returns true if at least one cost price list exists for the plant of the header's process
	 * business unit, for the given price type, with the status quo date inside its start/end
	 * range. A query error is passed to ExceptionHandlerServer and the method returns false.
	 */
	private boolean existsCostPriceListsPerPlant(StatusQuoHeader sqHeader, int priceType) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsList = false;
		
		try {
			stmt = conn.prepareStatement(
					"select cpp.costpricelist_id " +
					"\tfrom costpricelistperplant cpp, businessunit b " +
					"\twhere cpp.plant_id = b.plant_id and " +
					"\t\t\t\tb.businessunit_id = ? and " +
					"\t\t\t\tcpp.pricetype = ? and " +
					"\t\t\t\t? between cpp.startdate and cpp.enddate");
			
			stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
			stmt.setInt(2, priceType);
			stmt.setDate(3, sqHeader.getStatusQuoDate());
			
			rs = stmt.executeQuery();
			if(!rs.next()) {
				// Es existiert kein Preis-Verzeichniss fuer diese Eigenfertigungsstelle
				// und den Preistyp
				existsList = false;
			}else{
				existsList = true;
			}
			
		}catch(Exception ex) {
			// StackTrace anzeigen
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {DbUtils.close(rs, stmt);} catch(Exception nex) {}
		}
		
		return existsList;
	}
	
	/**
	 * The type selects which column pair gets accumulated. For a type other than 0 to 3, sqlSet
	 * stays empty, and only systemuser_id and timestamp are updated.
	 */
	private PreparedStatement prepareUpdateSQCostsPBA(Connection conn, int type) throws Exception {
		String sqlSet = "";
		if(type == 0) sqlSet = "circulatinginventory = circulatinginventory + ?, merchandisecostprice = ?,";
		if(type == 1) sqlSet = "processedqty = processedqty + ?, processingcostprice = ?,";
		if(type == 2) sqlSet = "soldqty = soldqty + ?, purchasecostprice = ?,";
		if(type == 3) sqlSet = "residualvalue = residualvalue + ?,";
		
		String sql =
				"update sqcostspba set " + sqlSet +
				" systemuser_id = ?, timestamp = ? where statusquoheader_id = ? and " +
				"\t\t\tcustomer_link_id = ? and " +
				"\t\t\tproduct_link_id = ? and " +
				"\t\t\tsizedefinition_link_id = ? and " +
				"\t\t\tfinishingmethod_id = ?";
		
		return conn.prepareStatement(sql);
	}
	
	/**
	 * Parameters are bound with a running index, so the order must match the SET clause built by
	 * prepareUpdateSQCostsPBA for the same type. Types 0 to 2 bind two values and type 3 binds
	 * one. Any other type binds only the user, timestamp and key columns.
	 */
	private void updateSQCostsPBA(PreparedStatement stmt, SQCostsPBA sq, int type) throws SQLException {
		int i = 1;
		// The quantities are added onto the stored values (column = column + ?), while the cost
		// prices overwrite the stored ones.
		if(type == 0) {
			stmt.setLong(i++, sq.getCirculatingInventory());
			stmt.setDouble(i++, sq.getMerchandiseCostPrice());
		}
		if(type == 1) {
			stmt.setLong(i++, sq.getProcessedQty());
			stmt.setDouble(i++, sq.getProcessingCostPrice());
		}
		if(type == 2) {
			stmt.setLong(i++, sq.getSoldQty());
			stmt.setDouble(i++, sq.getPurchaseCostPrice());
		}
		if(type == 3) {
			stmt.setDouble(i++, sq.getResidualValue());
		}
		
		stmt.setLong(i++, session.getSysUserProfile().getID());
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(i++, sq.getStatusQuoHeader().getID());
		stmt.setLong(i++, sq.getCustomer().getID());
		stmt.setLong(i++, sq.getProduct().getID());
		stmt.setLong(i++, sq.getSizeDefinition().getID());
		stmt.setLong(i++, sq.getFinishingMethod().getID());
		int rows = stmt.executeUpdate();
		
		// If no row matches the key, executeUpdate returns 0 and an SQLException with vendor code
		// 1403 is thrown. The caller can then insert the row instead of updating it.
		if(rows == 0) throw new SQLException("", "", 1403);
	}
	
	/**
	 * Writes four plant-wide totals for one status quo type and date to the OK log. The index i
	 * has to follow the column order of the select: processed, circulating, sold, residual.
	 */
	private void writeLogSQCostsPBA(long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) 
		throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.prepareStatement(
					"select sum(b.processedqty), sum(b.circulatinginventory), sum(b.soldqty), sum(b.residualvalue) " +
					"from statusquoheader a, sqcostspba b, businessunit c  " +
					"where a.statusquoheader_id = b.statusquoheader_id and  " +
					"a.processbusinessunit_id = c.businessunit_id and  " +
					"c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			
			stmt.setLong(1, plantID);
			stmt.setInt(2, sqType);
			stmt.setDate(3, sqDate);
			
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row. When nothing matches,
			// the sums are SQL NULL, and getLong/getDouble then return 0.
			rs.next();
			int i = 1;
			logOk.addLineSQ(res.getString("msgSQPBA_13"), String.valueOf(rs.getLong(i++)), "");	
			logOk.addLineSQ(res.getString("msgSQPBA_14"), String.valueOf(rs.getLong(i++)), "");
			logOk.addLineSQ(res.getString("msgSQPBA_15"), String.valueOf(rs.getLong(i++)), "");
			logOk.addLineSQ(res.getString("msgSQPBA_16"), String.valueOf(rs.getDouble(i++)), "");
			
		}catch(Exception ex) {
			// StackTrace anzeigen
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {DbUtils.close(rs, stmt);} catch(Exception nex) {}
		}
	}
	
	/**
	 * Compacts the per-wearer status quo rows (item rows for sqType 1, set rows otherwise) into
	 * one row per key and week, with a null weareremployment_link_id, for every week up to the
	 * cutoff. sqType also indexes descriptionSQ, so it must be below 18.
	 */
	private void compressSQItemsAndSetsInCirculation(int sqType, ScheduledProcessLogFile logOk,
				ScheduledProcessLogFile logFailed, int keepDetailedSQInfo) 
		throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null,
				stmtDel = null, stmtIns = null, stmtUpd = null, stmtAfterCompress = null, stmtBeforeCompress = null;
		ResultSet rs = null, rsAfterCompress = null, rsBeforeCompress = null;
		long sysUserID = -1;
		long countAfterCompress = 0;
		long countBeforeCompress = 0;
		// The cutoff is the first day of the week keepDetailedSQInfo weeks ago. With 0, the
		// current week is compacted too. Detailed rows are only kept for weeks after the cutoff
		// week.
		Date compactFromDate =
				ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now().minusWeeks(keepDetailedSQInfo)));
		
		try {
			
			// Audit-Info: Bis zu welchem Datum wurden die Daten kompakt gemacht
			logOk.addMessageLinePlusNewLine(
					res.getString("msgSQ_41") + " " + compactFromDate);
			
			sysUserID = getSysUserID();
			
			stmtIns = prepareStmtInsert(conn, sqType);
			stmtAfterCompress = prepareStmtCountInsert(conn, sqType);
			stmtDel = prepareStmtDelete(conn, sqType);
			stmtBeforeCompress = prepareStmtCountDelete(conn, sqType);
			stmtUpd = prepareStmtUpdate(conn, sqType);
			
			// alle Wochen lesen und aufbereiten
			stmt = prepareStmtCompress(conn, sqType);
			// The year number is bound twice, once as "year = ? and week <= ?" and once as "year <
			// ?". So every week up to and including the cutoff week of the cutoff's week-year is
			// selected, plus all earlier years.
			stmt.setInt(1, ABSDateUtils.getYearNumberOfWeek(compactFromDate));
			stmt.setInt(2, ABSDateUtils.getWeekNumber(compactFromDate));
			stmt.setInt(3, ABSDateUtils.getYearNumberOfWeek(compactFromDate));
			rs = stmt.executeQuery();
			
			// fuer die einzelnen Wochen SQ_itemincirculation/sqsetincirculation kompakt machen
			// Compression wird mit neuem Record der Woche bei wearableemployment = null geleistet
			// Alle Records der Woche mit wearableemployment ungleich null werden geloescht.
			// Update statusquoheader nur, wenn Record geloescht wurde = neuer compacted record            
			int year, week, month;
			int i;
			logOk.addMessageLinePlusNewLine("");
			logOk.addMessageLinePlusNewLine(descriptionSQ[sqType]);
			
			// Rows arrive newest week first, because the compress query orders by year*100 + week
			// descending. Each week is handled on its own: a failure is logged to both logs, and
			// the loop moves on to the next week.
			while(rs.next()) {
				year = rs.getInt(1);
				week = rs.getInt(2);
				month = rs.getInt(3);
				
				String line = "    " + res.getString("msgSQ_43") + " = " + year + " "
						  + res.getString("msgSQ_44") + " " + (week < 10 ? "0" + week : "" + week) + " "
						  + res.getString("msgSQ_45") + " " + (month < 10 ? "0" + month : "" + month);
				// The steps run in this order: insert, header update, count, delete. The insert
				// has to come before the delete, because it reads the view while the per-wearer
				// rows still exist. The header update also needs those rows present, since it only
				// touches headers whose rows have a non-null weareremployment_link_id.
				try {
					i = 1;
					// Only the item insert (sqType 1) has the extra chargeafterdepreciation
					// parameter in front. This shifts the user, timestamp, year and week
					// parameters one place to the right compared with the set insert.
					if(sqType == 1) stmtIns.setString(i++, "N");
					stmtIns.setLong(i++, sysUserID);
					stmtIns.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
					stmtIns.setInt(i++, year);
					stmtIns.setInt(i++, week);
					stmtIns.executeUpdate();
					
					stmtUpd.setLong(1, sysUserID);
					stmtUpd.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
					stmtUpd.setInt(3, year);
					stmtUpd.setInt(4, week);
					stmtUpd.executeUpdate();
					
					// Anzahl der Positionen fuer das Audit der Verarbeitung
					stmtAfterCompress.setInt(1, year);
					stmtAfterCompress.setInt(2, week);
					rsAfterCompress = stmtAfterCompress.executeQuery();
					rsAfterCompress.next();
					countAfterCompress = countAfterCompress + rsAfterCompress.getLong(1);
					
					// Anzahl der Positionen fuer das Audit der Verarbeitung
					stmtBeforeCompress.setInt(1, year);
					stmtBeforeCompress.setInt(2, week);
					rsBeforeCompress = stmtBeforeCompress.executeQuery();
					rsBeforeCompress.next();
					countBeforeCompress = countBeforeCompress + rsBeforeCompress.getLong(1);
					
					stmtDel.setInt(1, year);
					stmtDel.setInt(2, week);
					stmtDel.executeUpdate();
					// Audit-Information schreiben
					logOk.addMessageLinePlusNewLine(line + " " + res.getString("msgSQ_42"));
				}
				catch(Exception ex) {
					// Wir schreiben nur den Cause in den Server-Log, akzeptieren
					// die gesamte Exception aber nur als zusaetzliche Information im Job-Ready-Log
					// Auf diese Art bekommen wir alles so knapp wie moeglich
					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgSQ_46") + " " + descriptionSQ[sqType]);
					logOk.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
				}
			}
			
			logOk.addMessageLinePlusNewLine(
					res.getString("msgSQ_48") + " " + countBeforeCompress + " " + res.getString("msgSQ_49") + " " +
						res.getString("msgSQ_50") + " " + countAfterCompress + " " + res.getString("msgSQ_49") + ".");
			logOk.addMessageLinePlusNewLine(
					String.valueOf((countBeforeCompress - countAfterCompress)) + " " + res.getString("msgSQ_51") + ".");
			logOk.addMessageLinePlusNewLine("");
			
		}catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {
				// The result sets and statements reused inside the loop are closed here once. Any
				// exception while closing is handled and not rethrown.
				DbUtils.close(rs, stmt);
				if(stmtDel != null) stmtDel.close();
				if(stmtIns != null) stmtIns.close();
				if(stmtUpd != null) stmtUpd.close();
				if(rsBeforeCompress != null) rsBeforeCompress.close();
				if(rsAfterCompress != null) rsAfterCompress.close();
				if(stmtBeforeCompress != null) stmtBeforeCompress.close();
				if(stmtAfterCompress != null) stmtAfterCompress.close();
			} catch(Exception nex) {
				ExceptionHandlerServer.handle(nex, " ");
			}
		}
	}
	
	/**
	 * The inserted rows take their values from the compression view. Their
	 * weareremployment_link_id is set to null, and for items the emblemtemplate_id is null as
	 * well, which marks them as compacted. Because the delete only removes non-null rows, these
	 * compacted rows are kept.
	 */
	private PreparedStatement prepareStmtInsert(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"insert into sqitemincirculation( " +
					"\t\t\tsqitemincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					" \t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, emblemtemplate_id, " +
					"\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv, " +
					" \t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned, " +
					" \t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece, " +
					" \t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv, " +
					" \t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv, " +
					" \t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned, " +
					" \t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop, " +
					" \t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock, " +
					" \t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv, " +
					" \t\t\tchargeafterdepreciation, systemuser_id, timestamp) " +
					" select seq_sqitemincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, null, " +
					"\t\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv, " +
					" \t\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned, " +
					" \t\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece, " +
					" \t\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv, " +
					" \t\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv, " +
					" \t\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned, " +
					" \t\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop, " +
					" \t\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock, " +
					" \t\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv, " +
					"\t\t\t\t?, ?, ? " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?");
		}
		
		return conn.prepareStatement(
				"insert into sqsetincirculation( " +
				"\t\t\tsqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
				" \t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, " +
				"\t\t\tchangesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
				"\t\t\tnumberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
				"\t\t\tvariationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
				"\t\t\tvariationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
				"\t\t\tvariationmaxinv, variationtotalcircinv, systemuser_id, timestamp) " +
				" select seq_sqsetincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
				"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, " +
				"\t\t\t  changesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
				"\t\t\t  numberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
				"\t\t\t  variationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
				"\t\t\t  variationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
				"\t\t\t  variationmaxinv, variationtotalcircinv, ?, ? " +
				"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
				"\twhere year = ? and week = ?");
	}
	
	private PreparedStatement prepareStmtCountInsert(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"select count(statusquoheader_id) " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?");
		}
		
		return conn.prepareStatement(
				"select count(statusquoheader_id) " +
				"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
				"\twhere year = ? and week = ?");
	}
	
	private PreparedStatement prepareStmtDelete(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"delete from sqitemincirculation " + 
					" where weareremployment_link_id is not null and " +
					"       exists (select s.statusquoheader_id from statusquoheader s \t " +
					" \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
					"                      s.year = ? and s.week = ?)");
		}
		
		return conn.prepareStatement(
				"delete from sqsetincirculation " + 
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s \t " +
				" \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                      s.year = ? and s.week = ?)");
	}
	
	private PreparedStatement prepareStmtCountDelete(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"select count(sqitemincirculation_id) from sqitemincirculation " + 
					" where weareremployment_link_id is not null and " +
					"       exists (select s.statusquoheader_id from statusquoheader s \t " +
					" \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
					"                      s.year = ? and s.week = ?)");
		}
		
		return conn.prepareStatement(
				"select count(sqsetincirculation_id) from sqsetincirculation " + 
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s \t " +
				" \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                      s.year = ? and s.week = ?)");
	}
	
	/**
	 * The update only stamps the user and time on headers of the week that still have per-wearer
	 * rows. It runs before the delete, so exactly the headers being compacted get stamped.
	 */
	private PreparedStatement prepareStmtUpdate(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"update statusquoheader set systemuser_id = ?, timestamp = ? " + 
					" where year = ? and week = ? and " +
					"       exists (select sqi.statusquoheader_id from sqitemincirculation sqi " +
					"       \t\t\t\twhere sqi.statusquoheader_id = statusquoheader.statusquoheader_id and " + 
					"                      sqi.weareremployment_link_id is not null)");
		}
		
		return conn.prepareStatement(
				"update statusquoheader set systemuser_id = ?, timestamp = ? " + 
				" where year = ? and week = ? and " +
				"       exists (select sqs.statusquoheader_id from sqsetincirculation sqs " +
				"       \t\t\t\twhere sqs.statusquoheader_id = statusquoheader.statusquoheader_id and " + 
				"                      sqs.weareremployment_link_id is not null)");
	}
	
	/**
	 * The fourth column, year*100 + week, is only selected so that the DISTINCT query can order by
	 * it; for example 2023 week 7 gives 202307. Only weeks that still hold per-wearer rows are
	 * returned, so weeks that are already compacted are not processed again.
	 */
	private PreparedStatement prepareStmtCompress(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"select distinct s.year, s.week, s.month, s.year*100 + s.week " +
					"\tfrom statusquoheader s " +
					"\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and " +
					"\t\t\t\texists (select sqi.statusquoheader_id from sqitemincirculation sqi " +
					"\t\t\t\t\t\t\t\t\twhere sqi.statusquoheader_id = s.statusquoheader_id and  " +
					"\t\t\t\t\t\t\t\t\t\t\t\tsqi.weareremployment_link_id is not null) " +
					"\torder by s.year*100 + s.week desc");
		}
		
		return conn.prepareStatement(
				"select distinct s.year, s.week, s.month, s.year*100 + s.week " +
				"\tfrom statusquoheader s " +
				"\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and " +
				"\t\t\t\texists (select sqs.statusquoheader_id from sqsetincirculation sqs " +
				"\t\t\t\t\t\t\t\t\twhere sqs.statusquoheader_id = s.statusquoheader_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\tsqs.weareremployment_link_id is not null) " +
				"\torder by s.year*100 + s.week desc");
	}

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
	
    /**
     * Computes sales-person and driver commissions for every AR transaction of the current plant
     * that still has commissioncalculated = 'N', then marks each one through
     * updateARTransaction_SQCommission. Any exception is passed to ExceptionHandlerServer and not
     * rethrown, so a failure part-way leaves the rows already created in place and the rest of the
     * transactions unprocessed.
     */
    private void createSQCommissionExtension(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        pdStatusQuoHeader.load(sqHeader);

        // Defaults to 2 decimals when the plant has no country; otherwise the country's default
        // currency decides how commission amounts are rounded.
        int roundingDecimals = 2;
        if(session.getCurrentBusinessUnit().getPlant().getCountry() != null)
        {
            pdCountry.load(session.getCurrentBusinessUnit().getPlant().getCountry());
            roundingDecimals = session.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency().getInvoiceAmountDecimals();
        }

        try
        {
            // Only transactions not yet flagged as calculated are picked up, so a run that stops
            // before updateARTransaction_SQCommission will see the same transaction again on the
            // next run; the exists checks below keep that from doubling the rows.
            String sqlStatement = "select art.artransaction_id\n" +
                    "  from artransaction art, businessunit bu\n" +
                    " where art.businessunit_id = bu.businessunit_id\n" +
                    "   and art.commissioncalculated = 'N'\n" +
                    "   and bu.plant_id = ?\n";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, session.getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();
            while(rs.next())
            {
                long artID = rs.getLong(1);
                // An id of 0 is skipped; a NULL artransaction_id reads as 0 from getLong.
                if(artID == 0)
                    continue;
                ARTransaction arTransaction = new ARTransaction(artID);
                pdARTransaction.load(arTransaction);
                // Kept for the log lines further down, which are also written for driver
                // commissions; the driver log reads invoiceHeader and billToCustomerLink even when
                // the sales block below was skipped.
                InvoiceHeader invoiceHeader = (InvoiceHeader) arTransaction.getInvoiceHeader();
                CustomerLink billToCustomerLink = (CustomerLink) arTransaction.getBillToCustomerLinK();

                // Sales-person commission needs both an invoice and a delivery customer; without
                // them only the driver part below runs.
                if(arTransaction.getInvoiceHeader() != null && arTransaction.getInvoiceHeader().getID() > 0
                        && arTransaction.getDelToCustomerLink() != null)
                {
                    pdInvoiceHeader.load((InvoiceHeader )arTransaction.getInvoiceHeader());

                    // A contract type of 0 means a single active contract per customer at the
                    // transaction date; any other value means a list of contracts, each of which
                    // can give its own sales-person commission on the same line.
                    int contratUsage = pdCustomer.getCustomerContractType(arTransaction.getDelToCustomerLink().getID());
                    ContractsPerCustomer cpc = null;
                    ArrayList contractsList = new ArrayList();

                    if(contratUsage == 0)
                    {
                        cpc = pdContractsPerCustomer.getActiveContract(arTransaction.getDelToCustomerLink().getID() , arTransaction.getArtransactionDate());
                    }
                    else
                    {
                        contractsList = pdContract.getContractsForCommissionExtension(arTransaction.getDelToCustomerLink().getID() , arTransaction.getArtransactionDate());
                    }

                    // When cpc is null this includes the case where contratUsage was 0 but no
                    // active contract was found; the else branch then runs with an empty
                    // contractsList, so only price-list commissions can be made.
                    if(cpc != null)
                    {
                        // The outer join keeps lines with no invoicelineproduct row; for them the
                        // product, size and finishing ids read as 0, which sends the line to the
                        // contract branch below.
                        String sqlInvoiceLines = "select il.invoiceline_id,\n" +
                                "       il.invoicelinetype_id,\n" +
                                "       il.turnovergroup_id,\n" +
                                "       il.amount,\n" +
                                "       il.billedqty,\n" +
                                "       ilp.product_link_id,\n" +
                                "       ilp.sizedefinition_link_id,\n" +
                                "       ilp.finishingmethod_id,\n" +
                                "       il.price\n" +
                                "  from invoiceline il\n" +
                                "  left outer join invoicelineproduct ilp\n" +
                                "    on ilp.invoiceline_id = il.invoiceline_id\n" +
                                " where il.invoiceheader_id = ?";

                        PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
                        stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
                        ResultSet rsIL = stmtIL.executeQuery();

                        //VARIABILA PT. RETINEREA COMISIONULUI PER FACTURA
                        ArrayList commissionsDetails = new ArrayList();
                        while(rsIL.next())
                        {
                            boolean isCommission = false;

                            //VALORILE CARACTERISTICE UNEI LINII
                            long ilTurnoverGroupID = -1;
                            long ilProductID = -1;
                            long ilSizeDefinitionID = -1;
                            long ilFinishingMethodID = -1;
                            double ilPrice = 0;

                            //DATELE PER LINIA DE FACTURA
                            int index = 1;
                            long ilID = rsIL.getLong(index++);
                            long ilInvoiceLineTypeID = rsIL.getLong(index++);
                            InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                            pdInvoiceLineType.load(ilt);
                            ilTurnoverGroupID = rsIL.getLong(index++);
                            double ilAmount = rsIL.getDouble(index++);
                            double ilBilledQty = rsIL.getDouble(index++);
                            ilProductID = rsIL.getLong(index++);
                            ilSizeDefinitionID = rsIL.getLong(index++);
                            ilFinishingMethodID = rsIL.getLong(index++);
                            ilPrice = rsIL.getDouble(index++);

                            //INCARC SALES PERSON-UL CU PROCENTRUL DE COMISION
                            EmployeeTurnoverGroup empTG = null;

                            //DACA EXISTA COMISIONUL PER LISTA DE PRETURI SE VA CALCULA PE BAZA ACEstuIA SINRO DACA EXISTA  COMISIONUL PE CONTRACT
                            if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0)
                            {
                                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(arTransaction.getArtransactionDate(),
                                        arTransaction.getDelToCustomerLink().getID(), ilProductID, ilSizeDefinitionID, ilFinishingMethodID);

                                if(plpc != null && plpc.isCommissionPayable())
                                {
                                    //DACA EXISTA LA DATA DE LUCRU PERIOADA DE VALABILITATE A COMISIONULUI
                                    if(ABSDateUtils.compareSQLDates(plpc.getCommissionEndDate(), arTransaction.getArtransactionDate()) > 0)
                                    {
                                        empTG = getEmployeeTurnoverGrup(plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                                        if(empTG != null && empTG.getCommissionPercentage() > 0)
                                            isCommission = true;
                                    }
                                }
                            }
                            else
                            {
                                //DACA LINIA NU ARE PRODUS, SE VA APLICA COMISIONUL DIN CONTRACT

                                if(cpc.getSalesPerson() != null && ilTurnoverGroupID > 0)
                                    empTG = getEmployeeTurnoverGrup(cpc.getSalesPerson().getID(), ilTurnoverGroupID);

                                if(empTG != null && empTG.getCommissionPercentage() > 0)
                                    isCommission = true;
                            }

                            if(isCommission)
                            {
                                //CALCULAREA COMISIONULUI
                                //pretul liniei se va compara cu cel al furnizorului
                                if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0)
                                {
                                    double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(ilProductID, ilSizeDefinitionID);
                                    //daca s-a gasit un pret valid
                                    if(supplierPrice > 0 && supplierPrice < ilPrice)
                                    {
                                        CommissionDetail cd = new CommissionDetail();
                                        cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                        cd.setEmployee(empTG.getEmployee());
                                        cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                        cd.setArtransaction(arTransaction);
                                        // Over-amount and amount are stored as float, so large
                                        // values lose precision beyond about 7 significant digits.
                                        cd.setOverAmount((float) (ilAmount - (ilBilledQty * supplierPrice)));

                                        //calcul procent comision pe artr comm
                                        cd.setPercentage(empTG.getCommissionPercentage());

                                        cd.setAmount((float) ABSNumberUtils.round(cd.getOverAmount() * empTG.getCommissionPercentage() / 100 , roundingDecimals));

                                        cd.setCommissionRole((byte) 0);

                                        // The detail row is written to the database before
                                        // summing, so each invoice line keeps its own
                                        // CommissionDetail even when its amount is folded into
                                        // another entry for the summary.
                                        if(!existsCommissionDetail(cd))
                                        {
                                            cd.setID(pdCommissionDetail.create(cd));
                                            //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                            boolean valueToAdd = true;
                                            //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                            if(!commissionsDetails.isEmpty())
                                            {
                                                for(int i = 0; i < commissionsDetails.size(); i++)
                                                {
                                                    CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                    // Employee and turnover group together identify the
                                                    // summary entry; a match adds this line's amount to
                                                    // it in place.
                                                    if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                    {
                                                        ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                        valueToAdd = false;
                                                    }
                                                }
                                            }
                                            //adaugam doar valoarea noua daca nu a mai existat
                                            if(valueToAdd)
                                                commissionsDetails.add(cd);
                                        }
                                    }
                                }
                                else  //daca nu este o linie de produs regulara
                                {
                                    CommissionDetail cd = new CommissionDetail();
                                    cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                    // empTG is never null here because isCommission is only set
                                    // when empTG was found with a positive percentage.
                                    cd.setEmployee(empTG.getEmployee());
                                    cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                    cd.setArtransaction(arTransaction);
                                    cd.setOverAmount((float) ilAmount);
                                    cd.setPercentage(empTG.getCommissionPercentage());
                                    cd.setAmount((float) ABSNumberUtils.round(ilAmount * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                    cd.setCommissionRole((byte) 0);

                                    if(!existsCommissionDetail(cd))
                                    {
                                        cd.setID(pdCommissionDetail.create(cd));
                                        //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                        boolean valueToAdd = true;
                                        //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                        if(!commissionsDetails.isEmpty())
                                        {
                                            for(int i = 0; i < commissionsDetails.size(); i++)
                                            {
                                                CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                {
                                                    ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                    valueToAdd = false;
                                                }
                                            }
                                        }
                                        //adaugam doar valoarea noua daca nu a mai existat
                                        if(valueToAdd)
                                            commissionsDetails.add(cd);
                                    }
                                }
                            }
                        }

                        // These statements are closed only on normal flow; an exception while
                        // reading the lines leaves them open until the connection is released.
                        rsIL.close();
                        stmtIL.close();

                        if(!commissionsDetails.isEmpty())
                        {
                            Iterator it = commissionsDetails.iterator();
                            while(it.hasNext())
                            {
                                CommissionDetail cd = (CommissionDetail) it.next();
                                ARTransactionCommission artc = new ARTransactionCommission();

                                artc.setArtransaction(arTransaction);
                                artc.setTurnoverGroup(cd.getTurnoverGroup());
                                artc.setEmployee(cd.getEmployee());
                                // The summed amount is stored with percentage 0, because lines
                                // with different percentages may have been added together; the log
                                // line likewise shows 0.0.
                                artc.setCommissionPercentage(0);
                                artc.setSalesPerson(true);
                                artc.setAccountManager(false);
                                artc.setDriver(false);
                                artc.setAmount(cd.getAmount());

                                // Skips a pair that already has a row for this transaction, so
                                // rerunning on a transaction left unflagged does not double the
                                // sales-person commission.
                                if(!pdARTransactionCommission.existsARTC(arTransaction.getID(), cd.getTurnoverGroup().getID(), cd.getEmployee().getID()))
                                {
                                    pdARTransactionCommission.create(artc);

                                    //add log messages
                                    pdEmployee.load(cd.getEmployee());
                                    pdTurnoverGroup.load(cd.getTurnoverGroup());


                                    // The same message goes to both the OK and the failed log.
                                    logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") + " " + res.getString("msgSQCommExt3") + " 0.0");

                                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") +  " " + res.getString("msgSQCommExt3") + " 0.0");



                                }
                            }
                        }
                    }
                    else
                    {
                        //Select pentru liniile de factura
                        String sqlInvoiceLines = "select il.invoiceline_id,\n" +
                                "       il.invoicelinetype_id,\n" +
                                "       il.turnovergroup_id,\n" +
                                "       il.amount,\n" +
                                "       il.billedqty,\n" +
                                "       ilp.product_link_id,\n" +
                                "       ilp.sizedefinition_link_id,\n" +
                                "       ilp.finishingmethod_id,\n" +
                                "       il.price\n" +
                                "  from invoiceline il\n" +
                                "  left outer join invoicelineproduct ilp\n" +
                                "    on ilp.invoiceline_id = il.invoiceline_id\n" +
                                " where il.invoiceheader_id = ?";

                        PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
                        stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
                        ResultSet rsIL = stmtIL.executeQuery();

                        //VARIABILA PT. RETINEREA COMISIONULUI PER FACTURA
                        ArrayList commissionsDetails = new ArrayList();
                        while(rsIL.next())
                        {

                            //VALORILE CARACTERISTICE UNEI LINII
                            long ilTurnoverGroupID = -1;
                            long ilProductID = -1;
                            long ilSizeDefinitionID = -1;
                            long ilFinishingMethodID = -1;
                            double ilPrice = 0;

                            //DATELE PER LINIA DE FACTURA
                            int index = 1;
                            long ilID = rsIL.getLong(index++);
                            long ilInvoiceLineTypeID = rsIL.getLong(index++);
                            InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                            pdInvoiceLineType.load(ilt);
                            ilTurnoverGroupID = rsIL.getLong(index++);
                            double ilAmount = rsIL.getDouble(index++);
                            double ilBilledQty = rsIL.getDouble(index++);
                            ilProductID = rsIL.getLong(index++);
                            ilSizeDefinitionID = rsIL.getLong(index++);
                            ilFinishingMethodID = rsIL.getLong(index++);
                            ilPrice = rsIL.getDouble(index++);

                            //INCARC SALES PERSON-UL CU PROCENTRUL DE COMISION
                            EmployeeTurnoverGroup empTG = null;

                            //DACA EXISTA COMISIONUL PER LISTA DE PRETURI SE VA CALCULA PE BAZA ACEstuIA SINRO DACA EXISTA  COMISIONUL PE CONTRACT
                            if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0)
                            {
                                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(arTransaction.getArtransactionDate(),
                                        arTransaction.getDelToCustomerLink().getID(), ilProductID, ilSizeDefinitionID, ilFinishingMethodID);

                                if(plpc != null && plpc.isCommissionPayable())
                                {
                                    //DACA EXISTA LA DATA DE LUCRU PERIOADA DE VALABILITATE A COMISIONULUI
                                    if(ABSDateUtils.compareSQLDates(plpc.getCommissionEndDate(), arTransaction.getArtransactionDate()) > 0)
                                    {
                                        empTG = getEmployeeTurnoverGrup(plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                                        if(empTG != null && empTG.getCommissionPercentage() > 0)
                                        {
                                            //CALCULAREA COMISIONULUI

                                            if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0)
                                            {
                                                double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(ilProductID, ilSizeDefinitionID);
                                                //daca s-a gasit un pret valid
                                                if(supplierPrice > 0 && supplierPrice < ilPrice)
                                                {
                                                    CommissionDetail cd = new CommissionDetail();
                                                    cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                                    cd.setEmployee(empTG.getEmployee());
                                                    cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                                    cd.setArtransaction(arTransaction);
                                                    cd.setOverAmount((float) (ilAmount - (ilBilledQty * supplierPrice)));
                                                    cd.setPercentage(empTG.getCommissionPercentage());
                                                    cd.setAmount((float) ABSNumberUtils.round(cd.getOverAmount() * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                                    cd.setCommissionRole((byte) 0);

                                                    if(!existsCommissionDetail(cd))
                                                    {
                                                        cd.setID(pdCommissionDetail.create(cd));
                                                        //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                                        boolean valueToAdd = true;
                                                        //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                                        if(!commissionsDetails.isEmpty())
                                                        {
                                                            for(int i = 0; i < commissionsDetails.size(); i++)
                                                            {
                                                                CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                                if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                                {
                                                                    ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                                    valueToAdd = false;
                                                                }
                                                            }
                                                        }
                                                        //adaugam doar valoarea noua daca nu a mai existat
                                                        if(valueToAdd)
                                                            commissionsDetails.add(cd);
                                                    }
                                                }
                                            }
                                            else  //daca nu este o linie de produs regulara
                                            {
                                                CommissionDetail cd = new CommissionDetail();
                                                cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                                cd.setEmployee(empTG.getEmployee());
                                                cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                                cd.setArtransaction(arTransaction);
                                                cd.setOverAmount((float) ilAmount);
                                                cd.setPercentage(empTG.getCommissionPercentage());
                                                cd.setAmount((float) ABSNumberUtils.round(ilAmount * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                                cd.setCommissionRole((byte) 0);

                                                if(!existsCommissionDetail(cd))
                                                {
                                                    cd.setID(pdCommissionDetail.create(cd));
                                                    //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                                    boolean valueToAdd = true;
                                                    //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                                    if(!commissionsDetails.isEmpty())
                                                    {
                                                        for(int i = 0; i < commissionsDetails.size(); i++)
                                                        {
                                                            CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                            if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                            {
                                                                ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                                valueToAdd = false;
                                                            }
                                                        }
                                                    }
                                                    //adaugam doar valoarea noua daca nu a mai existat
                                                    if(valueToAdd)
                                                        commissionsDetails.add(cd);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //pentru fiecare contract se va calcula cate un coms. si se va adauga in colectie
                                if(contractsList != null && !contractsList.isEmpty())
                                {
                                    Iterator contractIter = contractsList.iterator();
                                    while(contractIter.hasNext())
                                    {
                                        Contract contract = (Contract)contractIter.next();
                                        // Lines with no turnover group (id 0 or less) get no
                                        // contract commission.
                                        if(contract != null && contract.getSalesEmployee() != null && ilTurnoverGroupID > 0)
                                        {
                                            empTG = getEmployeeTurnoverGrup(contract.getSalesEmployee().getID(), ilTurnoverGroupID);
                                            if(empTG != null && empTG.getCommissionPercentage() > 0)
                                            {
                                                CommissionDetail cd = new CommissionDetail();
                                                cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                                cd.setEmployee(empTG.getEmployee());
                                                cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                                cd.setArtransaction(arTransaction);
                                                cd.setOverAmount((float) ilAmount);
                                                cd.setPercentage(empTG.getCommissionPercentage());
                                                cd.setAmount((float) ABSNumberUtils.round(ilAmount * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                                cd.setCommissionRole((byte) 0);

                                                if(!existsCommissionDetail(cd))
                                                {
                                                    cd.setID(pdCommissionDetail.create(cd));
                                                    //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                                    boolean valueToAdd = true;
                                                    //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                                    if(!commissionsDetails.isEmpty())
                                                    {
                                                        for(int i = 0; i < commissionsDetails.size(); i++)
                                                        {
                                                            CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                            // Two contracts with the same sales employee sum
                                                            // into one entry for the turnover group.
                                                            if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                            {
                                                                ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                                valueToAdd = false;
                                                            }
                                                        }
                                                    }
                                                    //adaugam doar valoarea noua daca nu a mai existat
                                                    if(valueToAdd)
                                                        commissionsDetails.add(cd);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        rsIL.close();
                        stmtIL.close();

                        if(!commissionsDetails.isEmpty())
                        {
                            Iterator it = commissionsDetails.iterator();
                            while(it.hasNext())
                            {
                                CommissionDetail cd = (CommissionDetail) it.next();
                                ARTransactionCommission artc = new ARTransactionCommission();

                                artc.setArtransaction(arTransaction);
                                artc.setTurnoverGroup(cd.getTurnoverGroup());
                                artc.setEmployee(cd.getEmployee());
                                artc.setCommissionPercentage(0);
                                artc.setSalesPerson(true);
                                artc.setAccountManager(false);
                                artc.setDriver(false);
                                artc.setAmount(cd.getAmount());

                                if(!pdARTransactionCommission.existsARTC(arTransaction.getID(), cd.getTurnoverGroup().getID(), cd.getEmployee().getID()))
                                {
                                    pdARTransactionCommission.create(artc);

                                    //add log messages
                                    pdEmployee.load(cd.getEmployee());
                                    pdTurnoverGroup.load(cd.getTurnoverGroup());


                                    logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") + " " + res.getString("msgSQCommExt3") + " 0.0");

                                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") +  " " + res.getString("msgSQCommExt3") + " 0.0");



                                }
                            }
                        }
                    }

                }

                //commision para drivere
                List arTransactionDetailsList = pdARTransactionDetail.loadAll(artID);
                if(arTransactionDetailsList != null && !arTransactionDetailsList.isEmpty())
                {
                    Iterator iter = arTransactionDetailsList.iterator();
                    while(iter.hasNext())
                    {
                        ARTransactionDetail arTransactionDetail = (ARTransactionDetail)iter.next();
                        // The business unit is loaded to reach its plant; the following line reads
                        // the plant even when the business unit is null.
                        if(arTransaction.getBusinessUnit() != null)
                        {
                            pdBusinessUnit.load((BusinessUnit) arTransaction.getBusinessUnit());
                        }
                        // This is the plant's base percentage for the turnover group; the driver's
                        // own percentage is added on top of it.
                        double percentage = pdPlantTurnoverGroup.getPergentageForTurnoverPlant(arTransactionDetail.getTurnoverGroup().getID(), ((BusinessUnit) arTransaction.getBusinessUnit()).getPlant().getID());

                        //cautam driverul
                        long driverID = -1;

                        // Reloads the invoice header on every detail to reach its route control.
                        InvoiceHeader ih = new InvoiceHeader(arTransaction.getInvoiceHeader().getID());

                        pdInvoiceHeader.load(ih);
                        // A driver is taken from the invoice route when the invoice has one,
                        // otherwise from the customer's route at the transaction date.
                        if(arTransaction.getInvoiceHeader() != null && ih.getRouteControl() != null && ih.getRouteControl().getRoute() != null)
                            driverID = pdARTransaction.getDriverForInvoiceHeaderRoute(ih.getRouteControl().getRoute().getID());
                        else
                            driverID = pdARTransaction.getDriverForRoute(ih.getCustomer().getID(), arTransaction.getArtransactionDate());

                        //daca exista driver
                        if(driverID > 0)
                        {
                            //se va face insertarea commissionului
                            ARTransactionCommission artc = new ARTransactionCommission();
                            artc.setArtransaction(arTransaction);
                            artc.setTurnoverGroup(arTransactionDetail.getTurnoverGroup());

                            //se incarca Employee de tip driver
                            Employee empl = new Employee(driverID);
                            pdEmployee.load(empl);
                            artc.setEmployee(empl);
                            //se considera procenul initial si se compleaza cu cel daca este unul de employedturnovergroup
                            double artCommPercentage = percentage;
                            //se verifica sa vedem daca exista comision pt employeedriver
                            EmployeeTurnoverGroup etg = getEmployeeTurnoverGrup(driverID, arTransactionDetail.getTurnoverGroup().getID());
                            if(etg != null && etg.getCommissionPercentage() > 0)
                                artCommPercentage +=  etg.getCommissionPercentage();


                            artc.setCommissionPercentage(artCommPercentage);
                            artc.setSalesPerson(false);
                            artc.setAccountManager(false);
                            artc.setDriver(true);
                            // Rerunning on the same transaction does not add a second driver row
                            // for a turnover group.
                            if(!pdARTransactionCommission.existsARTC(artID, arTransactionDetail.getTurnoverGroup().getID(), driverID))
                            {
                                pdARTransactionCommission.create(artc);
                                Employee employee = new Employee(driverID);
                                pdEmployee.load(employee);

                                pdTurnoverGroup.load(arTransactionDetail.getTurnoverGroup());
                                logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                        " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                        " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + arTransactionDetail.getTurnoverGroup().getCode() +
                                        " " + res.getString("msgSQCommExt4") + " " + arTransactionDetail.getAmount() + " " + res.getString("msgSQCommExt13") + " " +  arTransactionDetail.getAmount() * artCommPercentage +
                                        " " + res.getString("msgSQCommExt2") + " " + employee.getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                        " " + res.getString("msgSQCommExt9") + " " + res.getString("msgSQCommExt3") + " " + artCommPercentage);

                                logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                        " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                        " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + arTransactionDetail.getTurnoverGroup().getCode() +
                                        " " + res.getString("msgSQCommExt4") + " " + arTransactionDetail.getAmount() + " " + res.getString("msgSQCommExt13") + " " +  arTransactionDetail.getAmount() * artCommPercentage +
                                        " " + res.getString("msgSQCommExt2") + " " + employee.getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                        " " + res.getString("msgSQCommExt9") +  " " + res.getString("msgSQCommExt3") + " " + artCommPercentage);
                            }

                        }
                    }
                }
                //update artransaction
                updateARTransaction_SQCommission(sqHeader , arTransaction);
            }

        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // Only the outer statement and result set are closed here; the connection comes from
            // Transaction and is left open.
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Returns the first match for the employee and turnover group, or null when none is found.
	 */
	private EmployeeTurnoverGroup getEmployeeTurnoverGrup(long employeeID,	long turnoverGroupID) throws ServerArchipelException {

		ArrayList emplTG = pdEmployeeTurnoverGroup.getEmployeeForTurnoverGroup(employeeID,turnoverGroupID); 
		EmployeeTurnoverGroup empTG = null;
		if(emplTG!=null&&!emplTG.isEmpty()){
			empTG = (EmployeeTurnoverGroup)emplTG.get(0);
		}
		return empTG;
	}
	
	/**
	 * A detail is identified by invoice line, employee and commission role.
	 */
	private boolean existsCommissionDetail(CommissionDetail cd)throws ServerArchipelException{
		boolean exists = false;
		exists = pdCommissionDetail.existsCommissionDetail(
				cd.getInvoiceLine().getID(),
				cd.getEmployee().getID(),
				cd.getCommissionRole());
		return exists;
		
	}

	private boolean createARCommissions(ARTransaction arTrans,TurnoverGroup tgr,Employee driver,Employee sales,Employee manager,double plantCommission,double driverCommission, double salesCommission,double managerCommission) throws ServerArchipelException {
		
		ARTransactionCommission arCommDrv = null;
		ARTransactionCommission arCommSls = null;
		ARTransactionCommission arCommMng = null;
		if (driver !=null ){
			arCommDrv = new ARTransactionCommission();
			arCommDrv.setArtransaction(arTrans);
			arCommDrv.setTurnoverGroup(tgr);
			arCommDrv.setEmployee(driver);
			// Each role's percentage is the plant share plus that role's own share, e.g. 2.0 plant
			// + 1.5 driver gives 3.5.
			arCommDrv.setCommissionPercentage(plantCommission+driverCommission);
			arCommDrv.setDriver(true);
		}
		if (sales!=null ){
			arCommSls = new ARTransactionCommission();
			arCommSls.setArtransaction(arTrans);
			arCommSls.setTurnoverGroup(tgr);
			arCommSls.setEmployee(sales);
			arCommSls.setCommissionPercentage(plantCommission+salesCommission);
			arCommSls.setSalesPerson(true);
		}
		if (manager!=null ){
			arCommMng = new ARTransactionCommission();
			arCommMng.setArtransaction(arTrans);
			arCommMng.setTurnoverGroup(tgr);
			arCommMng.setEmployee(manager);
			arCommMng.setCommissionPercentage(plantCommission+managerCommission);
			arCommMng.setAccountManager(true);
		}
		// When the same employee is both driver and sales person, one commission row carries both
		// flags at the driver's percentage (plant plus driver share), and the sales share is
		// dropped.
		if (arCommDrv!=null && arCommSls!=null && arCommDrv.getEmployee().getID()== arCommSls.getEmployee().getID()){
			arCommDrv.setSalesPerson(true);
			arCommSls = null;
		}
		// A driver who is also account manager keeps one row at the driver percentage; the manager
		// share is not added.
		if (arCommDrv!=null && arCommMng!=null && arCommDrv.getEmployee().getID()== arCommMng.getEmployee().getID()){
			arCommDrv.setAccountManager(true);
			arCommMng = null;
		}
		// Checked after the driver merges, so a sales row still present here belongs to a
		// different employee than the driver; the manager role folds into it at the sales
		// percentage.
		if (arCommSls!=null && arCommMng!=null && arCommSls.getEmployee().getID()== arCommMng.getEmployee().getID()){
			arCommSls.setAccountManager(true);
			arCommMng = null;
		}
		
		try {
			if(arCommDrv!=null){
				pdARTransactionCommission.create(arCommDrv);
			}
			if(arCommSls!=null){
				pdARTransactionCommission.create(arCommSls);
			}
			if(arCommMng!=null){
				pdARTransactionCommission.create(arCommMng);
			}
			
			return true; //no Error
			
		} catch (Exception ex1) {
			ExceptionHandlerServer.handleWithLogOnly(ex1,"Error when create record ARTransactionCommission  : TransGrpID = "+tgr.getID()+" ARTransactionID = "+arTrans.getID());
			try {
				if(arCommDrv!=null){
					pdARTransactionCommission.remove(arCommDrv);
				}
				if(arCommSls!=null){
					pdARTransactionCommission.remove(arCommSls);
				}
				if(arCommMng!=null){
					pdARTransactionCommission.remove(arCommMng);
				}
				return false;
			} catch (Exception e) {	
				return true;
			}
		}
		
	}

	/**
	 * Calls the stored procedure that builds the max-items-in-circulation rows for one status quo
	 * header and stores the new header ID from out parameter 1. Returns false after logging to
	 * both logs when the call fails.
	 */
	private boolean createSQMaxItemsInCirculation(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn  = Transaction.getConnection();
		Date now = Date.valueOf(LocalDate.now());
		CallableStatement stmt = null;
		boolean returnValue = true;//no error

		try {
			stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createSQMaxItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?)}");
			stmt.registerOutParameter(1, Types.INTEGER);
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			// With the invoice business unit check off, the process unit is passed in both unit
			// slots; flag 8 tells the procedure which mode was used.
			if (!checkInvoicedBU)
				stmt.setLong(3, sqHeader.getProcessBusinessUnit().getID());
			else 
				stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(4, sqHeader.getStatusQuoDate());
			stmt.setInt(5, sqHeader.getYear());
			stmt.setInt(6, sqHeader.getWeek());
			// getSysUserID is called but not defined in this class.
			stmt.setLong(7, getSysUserID());
			stmt.setInt(8, (checkInvoicedBU) ? 1 : 0);
			stmt.execute();
			sqHeader.setID(stmt.getLong(1));			
						
		} catch (Exception ex) {
			returnValue = false; //error
			logOk.addMessageLinePlusNewLine(ex.getMessage(),3);
			logFailed.addMessageLinePlusNewLine(ex.getMessage(),3);
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
			
		return returnValue;
		
	}

	
	/**
	 * Writes the rented and adjusted totals for a plant, status quo type and date to the success
	 * log.
	 */
	private void writeLogSQMaxItemsInCirculation(long plantID, int sqType,Date sqDate, ScheduledProcessLogFile logOk) throws ServerArchipelException {
			Connection conn  = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs  = null;
			
			try {

				stmt = conn.prepareStatement(
						"select sum(qtyrentedperpiece), sum(qtyplusadjust)" +
						" from statusquoheader a, sqmaxitemincirculation b, businessunit c " +
						" where a.statusquoheader_id = b.statusquoheader_id and " +
						" a.processbusinessunit_id = c.businessunit_id and " +
						" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
				stmt.setLong(1, plantID);				
				stmt.setInt(2, sqType);				
				stmt.setDate(3, sqDate);		
				rs = stmt.executeQuery();
				// An aggregate query without GROUP BY always returns one row; with no matching
				// rows the sums are SQL null and getLong reads them as 0.
				rs.next();

				logOk.addLineSQ(res.getString("msgSQ_5"), String.valueOf(rs.getLong(1)), "");
				logOk.addLineSQ(res.getString("msgSQ_52"), String.valueOf(rs.getLong(2)), "");
				
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
			finally {
				try {
					DbUtils.close(rs, stmt);
				} catch (Exception e) {
				}
			}
	}
	
	/**
	 * Reads the plant setting into checkInvoicedBU, which later calls to
	 * createSQMaxItemsInCirculation use. If it cannot be read, the error is reported and the check
	 * defaults to on.
	 */
	private boolean checkInvoiceBu(Plant pl) throws ServerArchipelException {
		try {
			checkInvoicedBU = systemSettingsAndModulesMgr.getBooleanSettingValue(pl, "CHECKINVOICEBUSINESSUNIT");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "", res.getString("Error_getting")+ " CHECKINVOICEBUSINESSUNIT "+res.getString("systemsetting_"), false, true);
			checkInvoicedBU = true;
		}
		return checkInvoicedBU;
	}

	
	/**
	 * Runs the residual value history procedure for the plant of the session's current business
	 * unit under the given processed job ID. Returns false after logging to both logs when it
	 * fails.
	 */
	private boolean runSQResidualValueHistory(ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, long absLogProcessedJobID) throws ServerArchipelException {
		Connection conn  = Transaction.getConnection();
		Date now = Date.valueOf(LocalDate.now());
		CallableStatement stmt = null;
		boolean returnValue = true;//no error

		try {
			stmt = conn.prepareCall("{call PACK_RESIDUALVALUEHISTORY.createsqresidualvaluehistory(?, ?, ?)}");
			stmt.setLong(1, session.getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, absLogProcessedJobID);
			stmt.setLong(3, getSysUserID());
			stmt.execute();
						
		} catch (Exception ex) {
			returnValue = false; //error
			logOk.addMessageLinePlusNewLine(ex.getMessage(),3);
			logFailed.addMessageLinePlusNewLine(ex.getMessage(),3);
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
		return returnValue;
	}

}
