package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import org.springframework.stereotype.Service;

/**
 * Scheduled process (178): the open debits of the plant whose open rest (amount minus applied amount) is at most one unit
 * of the last invoice decimal of their currency (one cent with two decimals) are closed with a write-off, made as
 * BillingService.applyCash makes one: a credit copy of the debit (origin 6) applied to it. The credit transaction type
 * of these write-offs is the one whose code the plant's setting SMALLVALUEWRITEOFFTYPE holds; without it nothing is
 * written off.
 */
@Service
public class ProcessSmallValueWriteOff implements MethodObject {

	/**
	 * Package-visible so other classes in the package can name the setting.
	 */
	static final String SETTING_WRITE_OFF_TYPE = "SMALLVALUEWRITEOFFTYPE";
	private static final byte ORIGIN_WRITE_OFF = 6;

	private PDARTransaction pdARTransaction;
	private PDCashApplication pdCashApplication;

	public void execute(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "SmallValueWriteOff");
		try {
			String typeCode = getStringSettingValue(plantProcess.getPlant(), SETTING_WRITE_OFF_TYPE);
			// The type must be a credit ("C"), so a debit type with the same code is not taken. A
			// blank setting gives -1.
			long typeID = typeCode == null || typeCode.isBlank() ? -1
					: HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", 2, new String[] { "CODE", "DEBITCREDIT" },
							new Object[] { typeCode.trim(), "C" }, false);
			// A missing or unknown type fails the whole run before any debit is read.
			if (typeID <= 0) {
				log.addMessageLinePlusNewLine("The setting " + SETTING_WRITE_OFF_TYPE + " names no credit transaction type: " + typeCode, 3);
				plantProcess.setStatus(3);
				return;
			}
			// candidates only; the exact limit depends on the currency of each debit
			List<Long> debitIDs = BillingSql.list("select A.ARTRANSACTION_ID from ARTRANSACTION A join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID"
					+ " where BU.PLANT_ID = ? and A.DEBITCREDIT = ? and A.ISOPEN_YN = ? and A.AMOUNT <> A.TOTALAPPLIEDAMOUNT"
					+ " and abs(A.AMOUNT - A.TOTALAPPLIEDAMOUNT) < ? order by A.ARTRANSACTION_ID", rs -> rs.getLong(1),
					plantProcess.getPlant().getID(), "D", "Y", 1.0);
			int writtenOff = 0;
			for (Long debitID : debitIDs) {
				try {
					// Called through the proxy so each debit gets its own committed transaction. A
					// failing debit is rolled back and logged, and the loop goes on.
					if (runThroughProxy(this).writeOffSmallRest(debitID, new ARTransactionType(typeID))) {
						writtenOff++;
					}
				} catch (ServerArchipelException e) {
					log.addMessageLinePlusNewLine("Debit " + debitID + " not written off: " + e.getMessage(), 3);
					ExceptionHandlerServer.handleWithLogOnly(e, "SmallValueWriteOff");
				}
			}
			// The candidate count includes debits skipped by the exact check, so the two numbers
			// can differ.
			log.addMessageLinePlusNewLine(writtenOff + " of " + debitIDs.size() + " open debits written off", 1);
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}

	/** @return whether the debit's open rest was small and is now written off */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public boolean writeOffSmallRest(long debitID, ARTransactionType writeOffType) throws ServerArchipelException {
		ARTransaction debit = new ARTransaction(debitID);
		pdARTransaction.load(debit);
		int decimals = debit.getCurrency().getInvoiceAmountDecimals();
		// as in applyCash: a rest within a tenth of the last decimal is no rest; a negative rest only on a negative debit
		double openDiff = ABSNumberUtils.round(debit.getAmount(), decimals) - (debit.getTotalAppliedAmount() + debit.getDiscount());
		// Skipped when the rest is at most 0.001 (no rest), rounds above 0.01 (e.g. 0.02), or is
		// negative on a positive debit (with 2 decimals).
		if (Math.abs(openDiff) <= Math.pow(10, -(decimals + 1)) || ABSNumberUtils.round(Math.abs(openDiff), decimals) > Math.pow(10, -decimals)
				|| !(openDiff > 0 || debit.getAmount() < 0)) {
			return false;
		}
		Date today = Date.valueOf(java.time.LocalDate.now());
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// -1 stands for no current system user.
		long systemUserID = getCurrentSystemUser() != null ? getCurrentSystemUser().getID() : -1;

		// The write-off starts as a copy of the debit. Balance, parent, remit batch and applied
		// amount are reset below so they do not carry over.
		ARTransaction writeOff = (ARTransaction) debit.makeCopy();
		writeOff.setDebitCredit("C");
		writeOff.setARTransactionType(writeOffType);
		// The amount is the open rest itself, negative for a negative debit.
		writeOff.setAmount(openDiff);
		writeOff.setOrigin(ORIGIN_WRITE_OFF);
		writeOff.setOriginalArtransaction(debit.getOriginalArtransaction());
		writeOff.setARBalance(null);
		writeOff.setParentARTransaction(null);
		writeOff.setTotalAppliedAmount(0);
		writeOff.setRemitBatch(null);
		writeOff.setArtransactionDate(today);
		pdARTransaction.create(writeOff);

		// The application pairs the new credit with the debit for the same amount, with every
		// unapply field empty.
		CashApplication ca = new CashApplication();
		ca.setCreditARTransaction(writeOff);
		ca.setDebitARTransaction(debit);
		ca.setApplyDate(today);
		ca.setApplyTimestamp(now);
		ca.setApplySystemUserID(systemUserID);
		ca.setAmount(openDiff);
		ca.setUnapplyDate(null);
		ca.setUnapplyTimestamp(null);
		ca.setUnapplySystemUserID(-1);
		ca.setUnapplied_YN(false);
		ca.setOrigin(ORIGIN_WRITE_OFF);
		// Both records are created in the one new transaction and are committed together.
		pdCashApplication.create(ca);
		return true;
	}
}
