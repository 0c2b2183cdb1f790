package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Automatic renewal of free of charge (FOCA) contract quantities: a distribution point's article
 * that was overused during its contract period (the weeks of CONTRACTPERIOD, overuse history)
 * gets, with OVERUSECONTRACTRENEWAL 1, its rental quantity raised by the average weekly overuse;
 * with another value the overuse is only reported in the run's log.
 */
@Service
@Scope("prototype")
public class ProcessAutomaticRenewalFOCA implements MethodObject {

	public void renewContract(PlantProcess plantProcess, int overuseContractRenewal) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "AutomaticRenewalFOCA");
		try {
			// greatest(CONTRACTPERIOD, 1) makes the period at least one week, so neither the
			// window nor the division uses 0. The window is the last 7 × weeks days before now,
			// and only positive overuse totals are kept.
			List<long[]> overused = BillingSql.list("select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, greatest(PLPD.CONTRACTPERIOD, 1), sum(OH.OVERUSEQTY)"
					+ " from PRODUCTLISTPERDISTRIBPOINT PLPD join OVERUSEHISTORY OH on OH.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ " where OH.CREATIONTIMESTAMP >= ? - 7 * greatest(PLPD.CONTRACTPERIOD, 1) group by PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, PLPD.CONTRACTPERIOD"
					+ " having sum(OH.OVERUSEQTY) > 0", rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, Timestamp.valueOf(LocalDateTime.now()));
			for (long[] line : overused) {
				// Average weekly overuse, rounded: 10 over 4 weeks gives 2.5, so 3; 1 over 4 weeks
				// gives 0, which is only logged.
				long weeklyOveruse = Math.round((double) line[2] / line[1]);
				if (overuseContractRenewal == 1 && weeklyOveruse > 0) {
					// Added to the current quantity. The history rows are left as they are, so a
					// run within the same window adds again.
					BillingSql.update("update PRODUCTLISTPERDISTRIBPOINT set RENTALQUANTITY = RENTALQUANTITY + ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
							weeklyOveruse, PDRowSupport.now(), line[0]);
					log.addMessageLinePlusNewLine("Article " + line[0] + ": contract quantity raised by " + weeklyOveruse);
				} else {
					log.addMessageLinePlusNewLine("Article " + line[0] + ": overuse " + line[2] + " in " + line[1] + " weeks");
				}
			}
		} finally {
			// The log is closed even when a query or update throws.
			ScheduledProcessLogFile.close(log);
		}
	}
}
