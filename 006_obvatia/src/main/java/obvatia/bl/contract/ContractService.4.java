package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerGainLoss;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDCustomer pdCustomer;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDRouteAssistantTransaction pdRouteAssistantTransaction;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
	private PDContractsPerCustomer pdContractsPerCustomer;
	private PDWearer pdWearer;
	private PDUniqueItem pdUniqueItem;
	private PDWearerInventory pdWearerInventory;
	private PDStop pdStop;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDContractCustomer pdContractCustomer;
	private PDContractCustomerGainLoss pdContractCustomerGainLoss;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDNonUniqueItem pdNonUniqueItem;

	/**
	 * Stores a rental quantity adjustment and returns its new ID. A transaction ID of zero or less
	 * means no route assistant transaction is involved.
	 */
	public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID)
			throws ServerArchipelException {
		RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
		// Only a route assistant transaction can carry an unsaved distribution point line
		// (negative ID); it is matched to an existing line by point, product, size and finishing
		// method before the adjustment is stored.
		if (routeAssistantTransaction_ID > 0 && rqa.getProductListPerDistributionPoint() != null
				&& rqa.getProductListPerDistributionPoint().getID() < 0) {

			long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(
					rqa.getProductListPerDistributionPoint().getDistributionPoint().getID(),
					rqa.getProductListPerDistributionPoint().getProduct().getID(),
					rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
					rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
			// Existing line found: reuse its ID and keep its stored count sequence so the store
			// below does not overwrite the sequence with the incoming value.
			if (plpdpID > 0) {
				rqa.getProductListPerDistributionPoint().setID(plpdpID);
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
				pdProductListPerDistributionPoint.loadInfo(plpdp);
				rqa.getProductListPerDistributionPoint().setCountSequence(plpdp.getCountSequence());
				pdProductListPerDistributionPoint.store(rqa.getProductListPerDistributionPoint());
			} else {
				// New line goes after the highest count sequence of the distribution point, e.g.
				// max 7 gives 8. The value is narrowed to short.
				int seq = 1 + pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
						rqa.getProductListPerDistributionPoint().getDistributionPoint().getID());
				rqa.getProductListPerDistributionPoint().setCountSequence((short) seq);

				plpdpID = pdProductListPerDistributionPoint.create(rqa.getProductListPerDistributionPoint());
				rqa.getProductListPerDistributionPoint().setID(plpdpID);
				// A new distribution point line also gets its standard delivery line, created only
				// if one does not exist yet.
				pdStandardDeliveryLine.createNotExistingSDL(plpdpID,
						rqa.getProductListPerDistributionPoint().getProduct().getID(),
						rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
						rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
			}
		}
		// The adjustment is created after its distribution point line has a real ID, so it never
		// refers to a negative ID.
		pdRentalQuantityAdjustment.create(rqa);
		// The route assistant transaction is linked only once the adjustment exists and has its
		// ID.
		if (routeAssistantTransaction_ID > 0) {
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, rqa);
		}
		return rqa.getID();
	}

	/**
	 * Records lost business for a customer: product lines, product groups, wearers, delivery lines
	 * and, when the whole customer is lost, the customer, flags, weighing categories, contracts
	 * and stops. Errors go to the server exception handler and are not rethrown.
	 */
	public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness)
			throws ServerArchipelException {

		Date inactiveDate = ABSDateUtils.fromLongToDate(lostBusiness.getLineActiveDate());
		// A flag start date equal to the ABS max date means no flag date, so it becomes null and
		// item flagging below is skipped.
		Date flagStartDate = (lostBusiness.getLflagStartDate() == ABSDateUtils
				.fromDateToLong(ABSDateUtils.getABSMaxDate())) ? null
						: ABSDateUtils.fromLongToDate(lostBusiness.getLflagStartDate());
		try {
			ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			// An activity of -1 means no activity was given.
			setProductListPerCustomerInactive(proxyPL, customer.getID(),
					lostBusiness.getActivity() != null ? lostBusiness.getActivity().getID() : -1, inactiveDate,
					lostBusiness.getLostReason(), lostBusiness.getCompetitor());

			// Product groups are made inactive only for a real inactive date, not the ABS max
			// date.
			if (ABSDateUtils.compareSQLDates(inactiveDate,
					ABSDateUtils.getABSMaxDate()) != 0) {
				pdProductGroupPerCustomer.setProductGroupPerCustomerInactive(proxyPL, customer,
						lostBusiness.getActivity());
			}

			if (lostBusiness.isMarkAllWearersAsInactive()) {
				pdWearer.setWearerInactive(customer, inactiveDate);
				List<Long> inactiveWearerInventories = pdWearerInventory
						.updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(customer.getID());
				// Work orders are cancelled only for the wearer inventories that the update above
				// returned.
				if (lostBusiness.isCancelWorkOrders()) {
					for (Long inactiveWearerInventoryID : inactiveWearerInventories) {
						garmentService.cancelOpenWorkOrders(inactiveWearerInventoryID);
					}
				}
			}
			pdStandardDeliveryLine.updateStandardDeliveryLineEndDate(customer.getID(), inactiveDate,
					lostBusiness.getActivity());
			pdStandardDeliveryLine.deleteFutureSDLofCustomer(customer.getID(), inactiveDate, lostBusiness.getActivity());

			if (lostBusiness.isLostCompleteCustomer()) {
				pdCustomer.setCustomerInactive(customer, inactiveDate);
				if (flagStartDate != null) {
					pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customer.getID(), flagStartDate);
					pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customer.getID(), flagStartDate);
				}
				pdWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive(proxyPL, customer, inactiveDate);
				// A contract usage of 0 updates contracts per customer; any other value goes
				// through customer contracts and writes a log of the contracts made inactive.
				if (customer.getContractUsage() == 0) {
					if (lostBusiness.isDontUpdInactiveDate()) {
						pdContractsPerCustomer.setContractsPerCustomerLost(proxyPL, customer,
								lostBusiness.getLostReason(), lostBusiness.getCompetitor());
					} else {
						pdContractsPerCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate,
								lostBusiness.getLostReason(), lostBusiness.getCompetitor());
					}
				} else {
					ArrayList updateContractsPerCustomerInactiveList = this.setContractsPerCustomerInactive(proxyPL,
							customer, inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());
					if (!ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
						Iterator updateContractIter = updateContractsPerCustomerInactiveList.iterator();
						ScheduledProcessLogFile logOk = null;
						logOk = new ScheduledProcessLogFile("RecordLostBusiness",
								ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), "_Ok",
								3);

						// Header columns are padded to 30, 15 and 15 characters so the contract
						// lines below line up under them.
						logOk.addMessageLine(
								ABSStringUtils.rightPad(getResourceBundle().getString("msgContract"), 30, ' ')
										+ ABSStringUtils.rightPad(getResourceBundle().getString("msgSignDate"), 15,
												' ')
										+ (ABSStringUtils
												.rightPad(getResourceBundle().getString("msgStartDate"), 15, ' ')));
						logOk.addMessageLine(ABSStringUtils.rightPad("-", 70, '-'));
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

						while (updateContractIter.hasNext()) {
							Contract contract = (Contract) updateContractIter.next();
							logOk.addMessageLine(ABSStringUtils.rightPad(
									contract.getCode() + " " + contract.getDescription(), 30, ' ')
									+ (ABSStringUtils.rightPad(dateFormat.format(contract.getSignDate()), 15, ' '))
									+ (ABSStringUtils.rightPad(dateFormat.format(contract.getStartDate()), 15, ' ')));
							ABSStringUtils.rightPad(getResourceBundle().getString("msgStartDate"), 12, ' ');
						}

						if (logOk != null) {
							logOk.end();
						}
					}
				}

				// Quit mats are flagged only with the MATSTORAGE module and auto flag 13 set.
				if (systemSettingsAndModulesMgr.hasModule(
						ABSModules.MATSTORAGE) && appServerCache.getAutoFlag(13) != null) {
					pdUniqueItem.putFlagForQuitMat(customer.getID(), inactiveDate);
				}

				pdStop.setStopsInactive(proxyPL, customer, inactiveDate);
			}
			proxyPL.endProcess(getSession());
		} catch (ServerArchipelException | SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Makes the customer's contracts inactive and stores the lost reason and competitor on each
	 * one. If none were made inactive, the reason goes on the customer's last inactive contracts
	 * instead, while an empty list is still returned.
	 */
	private ArrayList<Contract> setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL,
			Customer customer, Date inactiveDate, GainLostReason lostReason, Competitor competitor)
			throws ServerArchipelException {
		ArrayList<Contract> updateContractsPerCustomerInactiveList = pdContractCustomer
				.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate);
		for (Contract contract : updateContractsPerCustomerInactiveList) {
			updateGainLossOnCustContract(contract.getCustomerContractCache().getID(), lostReason, competitor);
		}
		if (ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
			List<Long> lastInactiveContractCustomerList = pdContractCustomer
					.getLastInactiveContractCustomer(customer.getID());
			for (Long l : lastInactiveContractCustomerList) {
				long lastInactiveContractCustomer = l;
				updateGainLossOnCustContract(lastInactiveContractCustomer, lostReason, competitor);
			}

		}
		return updateContractsPerCustomerInactiveList;
	}

	/**
	 * Creates or updates the gain/loss record of one customer contract. A failure is only logged,
	 * so one bad record does not stop the rest.
	 */
	private void updateGainLossOnCustContract(long contractCustomerID, GainLostReason lostReason,
			Competitor lostCompetitor) {
		try {
			ContractCustomerGainLoss ccGainLoss = new ContractCustomerGainLoss(contractCustomerID);
			ccGainLoss.setLostCompetitor(lostCompetitor);
			ccGainLoss.setLostReason(lostReason);
			pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(ccGainLoss);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"An exception has occurred while updating GainLoss info for contractcustomer with id "
							+ contractCustomerID);
		}
	}

	/**
	 * Makes the customer's product lines inactive. With the merchandise buyout module, lines with
	 * a buyout charge are first reprocessed using their old and new inactive dates.
	 */
	private void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID,
			long activityID, Date inactiveDate, GainLostReason lostReason, Competitor competitor)
			throws java.sql.SQLException, ServerArchipelException {
		if (hasModuleMerchandiseBuyoutCharge()) {
			List<ProductListPerCustomer> plpcsWithMBYO = pdProductListPerCustomer
					.getPLPCsForInactivateCustomerWithMBYO(customerID, activityID, inactiveDate);
			if (!ABSCollectionsUtils.isEmpty(plpcsWithMBYO)) {
				MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
				for (ProductListPerCustomer plpc : plpcsWithMBYO) {
					// The old inactive date is kept before it is overwritten, because the buyout
					// processing receives both dates.
					Date oldDateInactive = plpc.getDateInactive();
					plpc.setDateInactive(inactiveDate);
					mbyoProcessing.processingForPLPC(plpc, oldDateInactive);
				}
			}
		}
		pdProductListPerCustomer.setProductListPerCustomerInactive(proxyPL, customerID, activityID, inactiveDate,
				lostReason, competitor);
	}

}
