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

}
