package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryVariatonForSoilProcessing;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.ors.CleanRoomBatchForSoilProcessing;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilHistory;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.PDVertexBatchControl;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractPurchaseOrderLine;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcessAlternative;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRagReason;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

	private static final String TAB = "\t";
	private static final String SP = " ";
	private static final String NL = "\n";

	private ProductService productService;
	private DeliveryService deliveryService;
	protected BillingService billingService;

	private PDRouteControl pdRouteControl;
	private PDRoute pdRoute;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private PDARTransaction pdARTransaction;
	private PDARTransactionType pdARTransactionType;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;

	private PDDistributionPoint pdDistributionPoint;
	private PDSoilTicket pdSoilTicket;
	private PDSoilTicketLine pdSoilTicketLine;
	private PDSoilHistory pdSoilHistory;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDReasonCode pdReasonCode;

	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDRemitBatch pdRemitBatch;
	private PDTaxGroup pdTaxGroup;
	private PDInvoiceLineType pdInvoiceLineType;
	private PDPlant pdPlant;
	private PDProductListPerDistributionPoint pdPLPDP;

	private PDPackingNote pdPackingNote;
	private PDUnrelatedLoan pdUnrelatedLoan;
	private PDStop pdStop;
	private PDRouteStop pdRouteStop;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	private PDTransportArticle pdTransportArticle;

	private PDRagReason pdRagReason;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDCurrency pdCurrency;
	private PDBusinessUnit pdBusinessUnit;
	private PDWearerInventory pdWearerInventory;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDCustomerActivities pdCustomerActivities;
	private PDCustomerBillingInfo pdCustomerBillingInfo;
	private PDCreditCardTransaction pdCreditCardTransaction;
	private PDCashApplication pdCashApplication;
	private PDBagTag pdBagTag;
	private PDEmployee pdEmployee;

	private PDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDContract pdContract;
	private PDContractProduct pdContractProduct;

	private PDRouteTransaction pdRouteTransaction;
	private PDPlantDepartment pdPlantDepartment;
	private PDWashingProcessAlternative pdWashingProcessAlternative;
	private PDContractCustomer pdContractCustomer;
	private PDCustomerExtraInfo pdCustomerExtraInfo;
	private PDVertexBatchControl pdVertexBatchControl;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDWearer pdWearer;
	private PDContact pdContact;

	private UniqueItemProcessor uniqueItemProcessor;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private DeliveryVariatonForSoilProcessing deliveryVariatonForSoilProcessing;
	private CleanRoomBatchForSoilProcessing cleanRoomBatchForSoilProcessing;
	private PDSizeDefinition pdSizeDefinition;

	/**
	 * Completes the unprocessed soil tickets of one route control in its own
	 * transaction, marks the soil count as closed and, depending on the route
	 * control creation setting, creates the route control for the next week.
	 * 
	 * @return an empty string on success, the route control ID if the
	 *         settlement is not yet closed, otherwise an error message
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public String completeSoilTicketsForOneRouteControl(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl,
	                boolean checkSettlementStatus, boolean autoCompleteSoilPrevRoute) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		// AUTOMATICSOILPROCESSING == 1 makes the settlement status check below apply; any other
		// value skips it.
		final int automaticSoilCountProcessing = getIntSettingValue("AUTOMATICSOILPROCESSING");

		String retMessage = "";
		// errorMessage is reassigned before each major step, so a failure reports the step that
		// was running when it was thrown.
		String errorMessage = res.getString("msgCompleteSoilTicket_1") + "* ";
		try {
			final long routeControlID = routeControl.getID();
			proxyPL.setRouteControlID(routeControlID);

			// The route control and its soil tickets with their lines are locked before loadInfo,
			// so the state read and written afterwards belongs to this transaction alone.
			pdRouteControl.lockRouteControl(routeControlID);
			pdSoilTicket.lockSoilTicketsAndLines(routeControlID);
			pdRouteControl.loadInfo(routeControl);

			if (automaticSoilCountProcessing == 1 && checkSettlementStatus) {
				// With automatic processing and the check requested, only a settlement in status 3
				// may go on; otherwise the route control ID is returned as a string so the caller
				// can tell which one is still open.
				if (routeControl.getSettlementstatus() != 3) {
					return String.valueOf(routeControl.getID());
				}
			}

			pdRoute.loadInfo(routeControl.getRoute());

			// The driver is optional, so employee info is loaded only when a driver is set.
			if (routeControl.getRoute().getDriver() != null) {
				pdEmployee.loadInfo(routeControl.getRoute().getDriver());
			}

			proxyPL.setMessage(res.getString("msgCompleteSoilTicket_2") + SP + routeControl.getRoute().getRouteNumber() + "/"
			                + String.valueOf(routeControl.getDrivingDate()));

			SelectionCriteria sc = new SelectionCriteria();
			// Only soil tickets of this route control that are not yet processed ("N") are
			// selected, so a rerun does not book the same tickets twice.
			sc.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);
			sc.addCondition("processed", 1, "N", 9);
			errorMessage = res.getString("msgCompleteSoilTicket_3") + SP + String.valueOf(routeControl.getDrivingDate());
			ArrayList<SoilTicket> soilTickets = pdSoilTicket.getCollection(sc);

			errorMessage = TAB + res.getString("msgCompleteSoilTicket_5") + SP;
			completeSoilTickets(proxyPL, soilTickets, routeControl);

			// The soil count is marked closed (3) only after all tickets were handled; it is
			// persisted by the store call below.
			routeControl.setSoilcountstatus(3);

			errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_7") + SP;
			pdRouteControl.store(routeControl);

			RouteControl nextWeekRouteControl = pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
			final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
			// A next-week route control is created only when none exists yet and
			// ROUTECONTROLCREATION is 3 or 4. It is skipped when called for auto-completing a
			// previous route.
			if (nextWeekRouteControl == null) {
				if (settingRouteControl == 3 || settingRouteControl == 4) {
					if (!autoCompleteSoilPrevRoute) {
						errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_8");
						try {
							billingService.createRouteControl(routeControl, false);
						} catch (UniqueConstrainedException e) {
							proxyPL.setErrorMessage(errorMessage + SP + res.getString("msgCompleteSoilTicket_9"));
						}
					}

				}
			}

		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown so the caller can stop; every other exception is turned
			// into the returned message.
			throw pce;
		} catch (NoDataFoundException e) {
			retMessage = e.getOriginalMessage();
			if (retMessage != null) {
				// The Oracle "no data found" prefix is stripped so only the readable part of the
				// message is returned.
				retMessage = retMessage.replace("ORA-01403:", "");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, (errorMessage));
			proxyPL.setErrorMessage(errorMessage + SP + e.getMessage());
			retMessage = e.getMessage();
		}

		return retMessage;

	}

	/**
	 * Process a list of soil tickets.
	 * 
	 * @param proxyPL
	 * @param soilTickets
	 * @param routeControl
	 * @throws ServerArchipelException
	 */
	public void completeSoilTickets(ProxyCallbackProgressListener proxyPL, ArrayList<SoilTicket> soilTickets, RouteControl routeControl)
	                throws ServerArchipelException {

		// A null or empty list is a no-op.
		if (soilTickets == null || soilTickets.isEmpty()) {
			return;
		}

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		boolean recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");

		if (proxyPL != null) {
			proxyPL.setNoOfSubunitsBar(soilTickets.size());
		}

		Iterator<SoilTicket> ith = soilTickets.iterator();
		while (ith.hasNext()) {
			if (proxyPL != null) {
				proxyPL.incrementSubUnitsBar();
			}

			// The progress bar is advanced before the null check, so null entries still count
			// toward the subunits set above.
			SoilTicket soilTicket = ith.next();
			if (proxyPL != null) {
				proxyPL.setMessage(TAB + res.getString("msgCompleteSoilTicket_4") + SP + soilTicket.getSoilTicketNumber());
			}

			// Null entries are skipped; the message above already dereferenced the ticket, so a
			// null entry only gets here when proxyPL is null.
			if (soilTicket == null) {
				continue;
			}

			/* retrieve some related info in one call */
			DataForProcessSoilDTO dataProcessSoilDTO = getDataInfoForProcessSoilDTOForSoilTicket(soilTicket);

			// Lines are reloaded from storage rather than taken from the ticket as passed in.
			soilTicket.setAllSoilTicketsLines(pdSoilTicketLine.loadAll(soilTicket.getID()));
			List<SoilTicketLine> soilTicketLines = soilTicket.getAllSoilTicketsLines();
			// A ticket without lines is still marked processed, so it is not selected again.
			if (soilTicketLines == null || soilTicketLines.isEmpty()) {
				soilTicket.setProcessed(true);
				pdSoilTicket.storeInfo(soilTicket);
				continue;
			}

			Iterator<SoilTicketLine> itl = soilTicketLines.iterator();
			while (itl.hasNext()) {
				SoilTicketLine soilTicketLine = itl.next();

				// -999 in a count field means no value was entered and adds nothing; abused and
				// loss counts are always added. Example: light frame 5, keypad -999, converted 2,
				// abused 1, loss 1 gives qtySoil 9.
				int qtySoil = (soilTicketLine.getCountLightFrame() == -999 ? 0 : soilTicketLine.getCountLightFrame());
				qtySoil += (soilTicketLine.getCountKeyPad() == -999 ? 0 : soilTicketLine.getCountKeyPad());
				qtySoil += (soilTicketLine.getCountConverted() == -999 ? 0 : soilTicketLine.getCountConverted());
				qtySoil += soilTicketLine.getCountAbused();
				qtySoil += soilTicketLine.getCountLoss();

				int qtyAbused = soilTicketLine.getCountAbused();
				int qtyLoss = soilTicketLine.getCountLoss();

				try {
					writeUpdateSoilHistory(soilTicket, soilTicketLine, dataProcessSoilDTO.getCustomerID(), dataProcessSoilDTO.getDistributionPointID(), qtySoil, qtyAbused, 0, 0,
					                qtyLoss);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					if (proxyPL != null) {
						proxyPL.setErrorMessage(TAB + TAB + res.getString("msgCompleteSoilTicket_6") + SP
						                + soilTicketLine.getProduct().getCode() + "/" + soilTicketLine.getSizeDefinition().getCode()
						                + "/" + soilTicketLine.getFinishingMethod().getCode() + SP + e.getMessage());
					}
				}

				// Add the returned quantity to the most recent inactive product
				// list per customer entry if there is one, otherwise write
				// delivery variations.
				if (!soilTicketLine.isUnrelatedLoan()) {
					// A result of -1 means no inactive product list per customer entry was found
					// for the product, size and finishing method at the count date.
					long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(soilTicket.getCustomer().getID(), soilTicketLine
					                .getProduct().getID(), soilTicketLine.getSizeDefinition().getID(), soilTicketLine
					                .getFinishingMethod().getID(), soilTicket.getCountDate());

					if (plpcID > -1) {
						// Only the plain returned quantity is added; abused and loss items are
						// excluded. With the example above 9 - 1 - 1 = 7.
						pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtySoil - qtyAbused - qtyLoss);
					} else {
						// write delivery variations for Soil Count
						try {
							deliveryVariatonForSoilProcessing.writeDeliveryVariationsSoilCount(soilTicket, soilTicketLine, routeControl
							                .getRoute().getID(), qtySoil, qtyAbused, routeControl.getDrivingDate(), false, false, qtyLoss, -1L, dataProcessSoilDTO);
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
							if (proxyPL != null) {
								proxyPL.setErrorMessage(e.getMessage());
							}
						}
					}
				}

				// update unrelated loan
				if (soilTicketLine.isUnrelatedLoan()) {

					try {
						// A positive result from processUnrelatedLoan is surfaced as a warning for
						// the product/size/finishing method, not as an error.
						if (pdUnrelatedLoan.processUnrelatedLoan(soilTicket.getCustomer().getID(), soilTicketLine.getProduct().getID(),
						                soilTicketLine.getSizeDefinition().getID(), qtySoil,
						                dataProcessSoilDTO.getReferenceNumberUnrelatedLoan(), "returnedqty", true,
						                soilTicket.getCountDate()) > 0) {
							if (proxyPL != null) {
								proxyPL.setWarningMessage(res.getString("msgCompleteSoilTicket_15") + SP
								                + soilTicketLine.getProduct().getCode() + "/" + soilTicketLine.getSizeDefinition().getCode()
								                + "/" + soilTicketLine.getFinishingMethod().getCode());
							}
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
						if (proxyPL != null) {
							proxyPL.setErrorMessage(e.getMessage());
						}
					}

				}

				// update on site inventory
				// a soiled count must be decreased as changing from rental
				// item to soiled item
				if (recordOnSiteInventory && qtySoil != 0) {
					try {
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilTicket.getCountDate(), dataProcessSoilDTO
						                .getCustomerID(), dataProcessSoilDTO.getDistributionPointID(), soilTicketLine.getProduct()
						                .getID(), soilTicketLine.getSizeDefinition().getID(), soilTicketLine.getFinishingMethod()
						                .getID(), 4, dataProcessSoilDTO.getReferenceNumber(),
						                -qtySoil);

					} catch (Exception e) {
						// Inventory adjustment failures are only logged and not shown on the
						// progress listener.
						ExceptionHandlerServer.handle(e);
					}
				}

			}
			// The ticket is marked processed even if some of its lines failed above, so those
			// lines are not retried by a later run.
			soilTicket.setProcessed(true);
			pdSoilTicket.storeInfo(soilTicket);

		}
	}

	/**
	 * Invokes {@link #completeSettlement(ProxyCallbackProgressListenerWithLogger, List)}
	 * for a single route control.
	 */
	public List<InvoiceHeader> completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID)
			throws ServerArchipelException {
		// The single ID is wrapped in a one-element list so both entry points share the list-based
		// logic.
		return completeSettlement(proxyPL, Arrays.asList(new Long[] { Long.valueOf(routeControlID) }));
	}

	/**
	 * Invokes {@link #completeSettlement(ProxyCallbackProgressListenerWithLogger, List)}
	 * for a single route control through the proxy.
	 */
	public List<InvoiceHeader> completeSettlementWithCommit(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID)
			throws ServerArchipelException {
		// Going through the proxy applies the transactional handling of the proxied bean, which a
		// direct call on this would not.
		return runThroughProxy(this).completeSettlement(proxyPL, Arrays.asList(new Long[] { Long.valueOf(routeControlID) }));
	}

	/**
	 * Completes the settlement for the provided invoice header.
	 */
	public boolean completeSettlementForOneInvoice(InvoiceHeader ih, ProxyCallbackProgressListenerWithLogger proxyPL)
			throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");

		final boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		// The settings are read once here and passed down, so the worker method does not look them
		// up again.
		final boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);

		return completeSetlementForOneInvoice(ih, proxyPL, null, res, resSettlement, isUseTurnoverGroup, isTaxDefinitionUS,
				hasVariableServices);
	}

}
