package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
	private PDCustomer pdCustomer;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDUniqueItem pdUniqueItem;
	private PDWearerInventory pdWearerInventory;
	private PDPackingNoteLine pdPackingNoteLine;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Berekening van de gemiddelde gebaseerde standaardleveringen.
	 * 
	 * We bepalen de periode voor de berekening met WEEKSAVGCALCDELSTD (weken):
	 * van=vandaag-WEEKSAVGCALCDELSTD het moet minimum 2 zijn!
	 * 
	 * tot=vandaag
	 * 
	 * bij systeemparameter AVERAGEBASEDCALC gebaseerd op geleverd of op te leveren
	 * 
	 * per klant per product, afwerkmethode en maat per leveradres
	 */
	public void averageCalculationStandardDeliveries(PlantProcess process) throws Exception {
		ScheduledProcessLogFile plf = null;
		ScheduledProcessLogFile plfError = null;

		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		try {
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(process.getPlant());
			// The job ID is attached to the log only when the destination is not 1 and is known,
			// meaning greater than -1.
			if (settingLogDestination > -1 && settingLogDestination != 1) {
				if (process.getAbsLogProcessJob() != null) {
					absLogProcessJobID = process.getAbsLogProcessJob().getID();
				}
			}
			plf = new ScheduledProcessLogFile(process.getProcess().getLogFileName(),
					ABSStringUtils.getTimestampToString(process.getLastRun()), null, 0, absLogProcessJobID,
					settingLogDestination);
			plf.addMessageLinePlusNewLine("");

			// The failed log always uses destination 1 and no job ID.
			plfError = new ScheduledProcessLogFile(process.getProcess().getLogFileName(),
					ABSStringUtils.getTimestampToString(process.getLastRun()), "_Failed", 0, -1,
					1);

			boolean hasModule = systemSettingsAndModulesMgr.hasModuleForPlant(process.getPlant().getCode(),
					ABSModules.AVERAGEBASEDSTANDARDS);
			// Without the AVERAGEBASEDSTANDARDS module the run stops after logging to both the
			// normal and the failed log.
			if (!hasModule) {
				plf.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " AVERAGEBASEDSTANDARDS "
						+ getResourceBundle().getString("msgNot_in_license"), 3);
				plfError.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " AVERAGEBASEDSTANDARDS "
						+ getResourceBundle().getString("msgNot_in_license"), 3);
				return;
			}

			int noWeeks = systemSettingsAndModulesMgr.getIntSettingValue(process.getPlant(), "WEEKSAVGCALCDELSTD");
			int settingAvgBasedCalc = systemSettingsAndModulesMgr.getIntSettingValue(process.getPlant(),
					"AVERAGEBASEDCALC");
			// At least 2 weeks are required. With 0 or 1 the run logs to both files and stops
			// without changing anything.
			if (noWeeks <= 1) {
				plf.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6")
						+ " WEEKSAVGCALCDELSTD = " + noWeeks + " . " + getResourceBundle().getString("msgNo_Average_can"), 3);
				plfError.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6")
								+ " WEEKSAVGCALCDELSTD = " + noWeeks + " . " + getResourceBundle().getString("msgNo_Average_can"),
						3);
				return;
			}


			// 1. customers
			List<Customer> customers = pdCustomer.getAllCustomersForAverageCalcDelStd(process.getPlant().getID());
			if (customers == null || customers.isEmpty()) {
				plf.addMessageLinePlusNewLine(getResourceBundle().getString("msgNo_customers_found"));
				return;
			}
			Iterator<Customer> it = customers.iterator();
			Customer cust = null;
			int noRec = 0;
			while (it.hasNext()) {
				cust = it.next();
				noRec = 0;
				plf.addMessageLinePlusNewLine(getResourceBundle().getString("Customer") + " " + cust.getNumber() + " "
						+ cust.getName());

				// The window ends today and starts noWeeks weeks earlier, e.g. 4 weeks back. It is
				// recomputed for each customer, so a run that passes midnight can give customers
				// different windows.
				Date toDate = Date.valueOf(LocalDate.now());
				Date fromDate = ABSDateUtils.getDatePlusWeeks(toDate, -noWeeks);


				// 2. products
				List<PackingNoteLine> products = pdPackingNoteLine.getAllLinesForAverageCalcDelStd(cust.getID(),
						fromDate, toDate, cust.getStandardsBasedOn(), settingAvgBasedCalc);
				if (products == null || products.isEmpty()) {
					plf.addMessageLinePlusNewLine("\t" + getResourceBundle().getString("msgNo_products_found"));
				} else {
					long prevDipID = -1, prevProdID = -1, prevSizeID = -1, prevFmID = -1;
					int prevWeek = 0, prevYear = 0, prevDaynr = 0;

					int noDelDays = 0;
					int delAmnt = 0;
					int nrWeeks = 1;
					int avg = 0;
					int weekAvg = 0;
					int totAvg = 0;
					Iterator<PackingNoteLine> itprod = products.iterator();
					PackingNoteLine pnl = null;
					while (itprod.hasNext()) { // per product, leveradres (dit is dpID), maat en afwerkmethode
						pnl = itprod.next();
						// A change in any of the four keys closes the previous group and writes
						// its average. The pass keeps totals in running counters, so rows that
						// share a key must arrive next to each other.
						if (prevDipID != pnl.getPackingNote().getDistributionPoint().getID() // nieuwe dp
								|| prevProdID != pnl.getProduct().getID() || // of nieuwe prod
								prevSizeID != pnl.getSizeDefinition().getID() || // of nieuwe maat
								prevFmID != pnl.getFinishingMethod().getID() // of nieuwe afwerkmethode
						) {
							// The prev IDs start at -1, so the first row opens a group without
							// writing anything.
							if (prevDipID != -1) { // niet bij de eerste record
								// The current week is still open at this point, so it is added to
								// totAvg before dividing. With weeks averaging 4 and 5 and nrWeeks
								// 2, the result is roundUp(9/2) = 5.
								if (isStandardBasedOnAvgPerWeek(cust)) { // bij berekening per week is meerdere weken nodig
									if (noDelDays != 0) {
										weekAvg = (int) ((double) delAmnt / noDelDays);
									}
									totAvg = totAvg + weekAvg;
									if (nrWeeks != 0) {
										avg = (int) ABSNumberUtils.roundUp((double) totAvg / nrWeeks);
									}
									plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays
											 + " WeekAvg: " + weekAvg);
									plf.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks
											+ " AVG: " + avg);

									// nrWeeks is set to 0 and not 1. The first row of the next
									// group does not trigger the week-change branch, but the next
									// week change raises it to 1, so that group's divisor counts
									// one week fewer than it has. noDelDays is not reset here, so
									// it carries into the next group.
									nrWeeks = 0;
									weekAvg = 0;
									delAmnt = 0;
									totAvg = 0;
								} else {
									if (noDelDays != 0) {
										avg = (int) ABSNumberUtils.roundUp((double) delAmnt / noDelDays);
									}
									plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
								}
								// The day number is passed only for per-day-of-week customers. The
								// other modes pass -1.
								noRec = noRec
										+ pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID,
												prevProdID, prevSizeID, prevFmID,
												isStandardBasedOnAvgPerDayOfWeek(cust) ? prevDaynr : -1, avg, toDate);
							}
							plf.addMessageLinePlusNewLine("  " + getResourceBundle().getString("Product") + " "
									+ pnl.getProduct().getCode() + " (dpID: " + pnl.getPackingNote().getDistributionPoint().getID() +")");
						}
						// Per-day-of-week standards flush one average each time the day number
						// changes, so the query is expected to return lines grouped by delivery
						// point, product, size and finishing method, then sorted by day number; an
						// unsorted day would be written more than once and the last write wins.
						if (isStandardBasedOnAvgPerDayOfWeek(cust) && prevDipID != -1 && prevDaynr != pnl.getPackingNote().getDayNumber() ){
							if (noDelDays != 0) {
								avg = (int) ABSNumberUtils.roundUp((double) delAmnt / noDelDays);
							}
							plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
							noRec = noRec
									+ pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID,
									prevSizeID, prevFmID, prevDaynr, avg, toDate);

							delAmnt = 0;
							noDelDays = 0;
						} else if (isStandardBasedOnAvgPerWeek(cust) && prevDipID != -1 // niet bij de eerste record
								&& (prevYear != pnl.getPackingNote().getYear() || prevWeek != pnl.getPackingNote().getWeek())) { // maar andere week
							if (noDelDays != 0) {
								weekAvg = (int) (delAmnt / noDelDays);
							}
							if (nrWeeks > 0) {
								plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							}
							totAvg = totAvg + weekAvg;
							nrWeeks = nrWeeks + 1;
							noDelDays = 0;
							delAmnt = 0;
						}
						// A setting of 1 averages the delivered amounts. Any other value averages
						// the amounts still to be delivered.
						delAmnt = delAmnt
								+ ((settingAvgBasedCalc == 1) ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount()); // totaal van (te) leveren artikelen

						// Each packing note line counts as one delivery day for its group.
						noDelDays = noDelDays + 1; // aantal leverdagen
						prevDipID = pnl.getPackingNote().getDistributionPoint().getID();
						prevProdID = pnl.getProduct().getID();
						prevSizeID = pnl.getSizeDefinition().getID();
						prevFmID = pnl.getFinishingMethod().getID();
						prevYear = pnl.getPackingNote().getYear();
						prevWeek = pnl.getPackingNote().getWeek();
						prevDaynr = pnl.getPackingNote().getDayNumber();
					} // per product

					// last record
					if (pnl != null) {
						if (isStandardBasedOnAvgPerWeek(cust)) {
							weekAvg = (int) (delAmnt / noDelDays);
							totAvg = totAvg + weekAvg;
							avg = (int) ABSNumberUtils.roundUp((double) totAvg / nrWeeks);
							plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							plf.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);
						} else {
							avg = (int) ABSNumberUtils.roundUp((double) delAmnt / noDelDays);
							plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
						}
						noRec = noRec
								+ pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(pnl.getPackingNote()
										.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition()
										.getID(), pnl.getFinishingMethod().getID(), isStandardBasedOnAvgPerDayOfWeek(cust) ? prevDaynr : -1,
										avg, toDate);
					}
				}
				plf.addMessageLinePlusNewLine("================== + ");
				plf.addMessageLinePlusNewLine("\t" + noRec + " " + getResourceBundle().getString("msgStandard_delivery_lines"));
			}// per customer
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (plf != null) {
					plf.end();
				}
				if (plfError != null) {
					plfError.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}


	}

	/**
	 * A standardsBasedOn value of 2 means per day of week, and 1 means per week. Any other value
	 * uses one plain average per group.
	 */
	private boolean isStandardBasedOnAvgPerDayOfWeek(Customer cust) {
		return cust.getStandardsBasedOn() == 2;
	}

	private boolean isStandardBasedOnAvgPerWeek(Customer cust) {
		return cust.getStandardsBasedOn() == 1;
	}


	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif)
			throws ServerArchipelException {
		// A null fixed-info object gives 0 for both historical prices.
		return calculateActualReplacementPrice(plpc, uif!=null?uif.getHistReplacementPriceFirstUse():0, uif!=null?uif.getHistReplacementPriceLastUse():0);
	}

	/**
	 * The replacement price type selects the source: 1 is the current price found for today, 2 is
	 * the historical price at first use, and 3 is the historical price at last use. Any other
	 * type, a missing scheme, a missing list entry or no current price all return 0.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc,
			double histReplacementPriceFirstUse, double histReplacementPriceLastUse)
			throws ServerArchipelException {
		double replacementPrice = 0;
		if (plpc != null) {
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			if (rvs != null) {
				if (rvs.getReplacementPriceType() == 1) { // gebruik actuele prijs
					GenericPrice price = null;
					price = this.getPricesPDHelper().findPrice(3, plpc, Date.valueOf(LocalDate.now()), false);
					if (price != null) {
						replacementPrice = price.getPrice();
					}
				} else if (rvs.getReplacementPriceType() == 2) {
					replacementPrice = histReplacementPriceFirstUse;
				} else if (rvs.getReplacementPriceType() == 3) {
					replacementPrice = histReplacementPriceLastUse;
				}
			}
		}
		return replacementPrice;
	}

	public void setTemporaryRentStopEndDate(UniqueItem uniqueItem, Date currentDate)
			throws ServerArchipelException {
		// A missing setting leaves the grace period at 0, which turns off the rent stop ending
		// below.
		int tempRentStopGracePeriod = 0;
		try {
			tempRentStopGracePeriod = systemSettingsAndModulesMgr.getIntSettingValue("TEMPRENTSTOPGRACEPERIOD");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting TEMPRENTSTOPGRACEPERIOD not found !");
		}

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_ID", 1, uniqueItem.getID(), 9);
		ArrayList<UniqueItem> list = pdUniqueItem.getCollection(sc);
		if (!list.isEmpty()) {
			UniqueItem uiTemp = (UniqueItem) list.get(0);

			// alleen non-pool items zonder leaseweken, als er een wachttijd is ingesteld
			if (tempRentStopGracePeriod > 0 && uniqueItem.getLeaseWeeks() == null
					&& uiTemp.getPoolItem() == 2) {
				WearerInventory wi = uniqueItem instanceof UniqueItemNonPool
						? ((UniqueItemNonPool) uniqueItem).getWearerInventory() : null;
				if (uniqueItem instanceof UniqueItemNonPool && wi != null) {
					pdWearerInventory.loadInfo(wi);
					// The end date is set only when the stop has started by currentDate, has no
					// end yet (it is still the max date), and the grace period has passed. For
					// example, a start of day 1 with 14 grace days ends the stop from day 16
					// onward.
					if (ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopStartDate(), currentDate) != 1 //  startDate niet in de toekomst
							&& ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopEndDate(), ABSDateUtils.getABSMaxDate()) == 0 // nog geen einddatum
							&& ABSDateUtils.compareSQLDates(currentDate, ABSDateUtils.getDatePlusDays(wi.getTemporaryRentStopStartDate(),
									tempRentStopGracePeriod)) == 1) { // currentDate later dan startDate + gracePeriode
						wi.setTemporaryRentStopEndDate(currentDate);
						wi.setRentStopDeactivatedByItemID(uniqueItem.getID());
						pdWearerInventory.storeInfo(wi);
					}
				}
			}
		}
	}
}
