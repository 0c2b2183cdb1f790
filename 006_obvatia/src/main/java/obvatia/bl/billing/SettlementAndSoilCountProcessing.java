/*
 * Settles route controls and turns soil tickets and soil counts into history, return and
 * delivery-variation records. completeSettlement locks each route control and its invoices, runs
 * the route transaction steps, and settles each invoice through completeSetlementForOneInvoice. It
 * then handles delivery notes, statuses and totals and, with VERTEXTAX, tax posting data. The soil
 * methods read the counted quantities per line and write soil history, returned quantities,
 * delivery variations, unrelated loan returns and on-site inventory adjustments. All methods share
 * the pd* data-access fields; per-run values such as the open remit batch travel through
 * parameters and return lists.
 */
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
import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.DeadlockException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import java.text.MessageFormat;
import java.util.HashMap;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.SettlementNeedRefreshPageException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Map;
import obvatia.dal.contract.PDEDI_O_Invoice;
import obvatia.dal.scan.RagInBatchParameter;
import obvatia.util.ABSNumberUtils;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.contract.RouteContractTransactionProcessing;
import obvatia.bl.product.RouteUniqueItemServiceTransactionProcessing;
import obvatia.bl.webservices.ra.RAMobileInvoicing;
import obvatia.dto.ra.TransactionDTO;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.EDI_O_Invoice;
import java.util.Optional;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.RecordChangedException;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;

/**
 * Holds no per-run state in fields: everything a settlement or soil run needs is kept in locals,
 * DTOs or the RouteControl, InvoiceHeader and soil objects passed in. Methods that must commit on
 * their own carry AbsTransactional with REQUIRES_NEW. Callers inside this class reach them through
 * runThroughProxy(this) rather than by a plain self-call.
 */
@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

	/**
	 * Fragments for progress and error texts. Each TAB adds one level of indentation in the
	 * listener output, so nested steps show as deeper lines. SP separates a resource text from the
	 * value appended to it.
	 */
	private static final String TAB = "\t";
	private static final String SP = " ";
	private static final String NL = "\n";

	/**
	 * Collaborators that the methods below call without null checks. Each must be set before the
	 * first call that uses it, or that call fails at the first access.
	 */
	private ProductService productService;
	private DeliveryService deliveryService;
	protected BillingService billingService;

	/**
	 * Data-access objects through which the methods lock, load, create and store the rows that
	 * settlement and soil processing touch. The methods call them directly and never through one
	 * another.
	 */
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

	/**
	 * Helpers for ragging and COG of unique items, cached status IDs and automatic flags, settings
	 * and module checks, soil-count delivery variations, and cleanroom batch processing of soil
	 * count lines.
	 */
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
		// The bundle and the AUTOMATICSOILPROCESSING setting are read once, before any lock is
		// taken. Only the value 1 of that setting changes the flow below, and only when the caller
		// asks for the settlement check.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		final int automaticSoilCountProcessing = getIntSettingValue("AUTOMATICSOILPROCESSING");

		String retMessage = "";
		// errorMessage is reassigned just before each step. The generic catch at the end therefore
		// logs and reports the text of the step that was running, for example
		// msgCompleteSoilTicket_7 while the route control is being stored.
		String errorMessage = res.getString("msgCompleteSoilTicket_1") + "* ";
		try {
			final long routeControlID = routeControl.getID();
			// Gives the listener the route control ID before any lock or load, so that every
			// message sent after this point belongs to this route control.
			proxyPL.setRouteControlID(routeControlID);

			// Locks come before any read: first the route control, then its soil tickets and their
			// lines. loadInfo then reads rows this transaction already holds, and the stores that
			// follow cannot clash with another run on the same route control.
			pdRouteControl.lockRouteControl(routeControlID);
			pdSoilTicket.lockSoilTicketsAndLines(routeControlID);
			pdRouteControl.loadInfo(routeControl);

			// With automatic soil processing on and the check requested, tickets are completed
			// only after the settlement status has reached 3. Example: a route control with ID
			// 1234 and status 4 returns "1234" at once, and no ticket or status is changed.
			if (automaticSoilCountProcessing == 1 && checkSettlementStatus) {
				if (routeControl.getSettlementstatus() != 3) {
					return String.valueOf(routeControl.getID());
				}
			}

			// The route and, when one is set, its driver are loaded for the progress message. They
			// also give createRouteControl, further down, a filled route control to copy from.
			pdRoute.loadInfo(routeControl.getRoute());

			if (routeControl.getRoute().getDriver() != null) {
				pdEmployee.loadInfo(routeControl.getRoute().getDriver());
			}

			// The progress line shows the route number and driving date, so the user can tell
			// which route control is running when several are completed in a row.
			proxyPL.setMessage(res.getString("msgCompleteSoilTicket_2") + SP + routeControl.getRoute().getRouteNumber() + "/"
			                + String.valueOf(routeControl.getDrivingDate()));

			// Selects only tickets of this route control that still have processed = N.
			// completeSoilTickets marks each ticket processed, so a second run over the same route
			// control does not count a ticket twice.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);
			sc.addCondition("processed", 1, "N", 9);
			errorMessage = res.getString("msgCompleteSoilTicket_3") + SP + String.valueOf(routeControl.getDrivingDate());
			// errorMessage was set just before this load, so a failing ticket query is reported
			// together with the driving date.
			ArrayList<SoilTicket> soilTickets = pdSoilTicket.getCollection(sc);

			errorMessage = TAB + res.getString("msgCompleteSoilTicket_5") + SP;
			// An empty selection makes completeSoilTickets return at once. A route control without
			// open tickets therefore still gets soil count status 3 below.
			completeSoilTickets(proxyPL, soilTickets, routeControl);

			// Set in memory only; the store two lines below writes it to the database together
			// with the rest of the route control.
			routeControl.setSoilcountstatus(3);

			errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_7") + SP;
			pdRouteControl.store(routeControl);

			// Looks for the route control of the following week. A new one is created only when
			// none exists, ROUTECONTROLCREATION is 3 or 4, and the caller did not pass
			// autoCompleteSoilPrevRoute.
			RouteControl nextWeekRouteControl = pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
			final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
			if (nextWeekRouteControl == null) {
				if (settingRouteControl == 3 || settingRouteControl == 4) {
					if (!autoCompleteSoilPrevRoute) {
						errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_8");
						try {
							billingService.createRouteControl(routeControl, false);
						} catch (UniqueConstrainedException e) {
							// A unique-constraint failure while creating next week's route control
							// is not fatal. It is shown through the listener, and the method still
							// returns the empty success string.
							proxyPL.setErrorMessage(errorMessage + SP + res.getString("msgCompleteSoilTicket_9"));
						}
					}

				}
			}

		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown unchanged, so the caller stops the run. It is not turned
			// into a return message the way the other exceptions are.
			throw pce;
		} catch (NoDataFoundException e) {
			// A no-data error becomes the return value with the "ORA-01403:" prefix removed. It is
			// neither logged nor sent to the listener. A null original message is returned as
			// null.
			retMessage = e.getOriginalMessage();
			if (retMessage != null) {
				retMessage = retMessage.replace("ORA-01403:", "");
			}
		} catch (Exception e) {
			// Any other failure is logged with the text of the current step, shown to the user and
			// returned. The caller therefore gets a non-empty string for it instead of an
			// exception.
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

		// Null or empty input returns before the bundle, the setting or the progress bar is
		// touched, so an empty call sends nothing to the listener.
		if (soilTickets == null || soilTickets.isEmpty()) {
			return;
		}

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		// RECORDONSITEINVENTORY is read once for the whole list. Each line with a non-zero soil
		// quantity then writes one on-site inventory adjustment.
		boolean recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");

		if (proxyPL != null) {
			// The sub-unit bar is sized to the number of tickets. The increment at the top of each
			// pass keeps the bar in step even for tickets that end early because they have no
			// lines.
			proxyPL.setNoOfSubunitsBar(soilTickets.size());
		}

		Iterator<SoilTicket> ith = soilTickets.iterator();
		while (ith.hasNext()) {
			if (proxyPL != null) {
				proxyPL.incrementSubUnitsBar();
			}

			SoilTicket soilTicket = ith.next();
			if (proxyPL != null) {
				proxyPL.setMessage(TAB + res.getString("msgCompleteSoilTicket_4") + SP + soilTicket.getSoilTicketNumber());
			}

			if (soilTicket == null) {
				continue;
			}

			/* retrieve some related info in one call */
			DataForProcessSoilDTO dataProcessSoilDTO = getDataInfoForProcessSoilDTOForSoilTicket(soilTicket);

			// The lines are reloaded from the database by ticket ID and placed on the ticket. This
			// replaces any lines the caller's object held, so the counts below are the stored
			// ones.
			soilTicket.setAllSoilTicketsLines(pdSoilTicketLine.loadAll(soilTicket.getID()));
			List<SoilTicketLine> soilTicketLines = soilTicket.getAllSoilTicketsLines();
			// A ticket without lines is still marked processed and stored. The selection in
			// completeSoilTicketsForOneRouteControl therefore does not pick it up again.
			if (soilTicketLines == null || soilTicketLines.isEmpty()) {
				soilTicket.setProcessed(true);
				pdSoilTicket.storeInfo(soilTicket);
				continue;
			}

			Iterator<SoilTicketLine> itl = soilTicketLines.iterator();
			while (itl.hasNext()) {
				SoilTicketLine soilTicketLine = itl.next();

				// A count of -999 in the light frame, keypad or converted field adds 0; abused and
				// loss are added as they are. Example: -999, 5, -999, abused 1 and loss 2 give
				// qtySoil 8.
				int qtySoil = (soilTicketLine.getCountLightFrame() == -999 ? 0 : soilTicketLine.getCountLightFrame());
				qtySoil += (soilTicketLine.getCountKeyPad() == -999 ? 0 : soilTicketLine.getCountKeyPad());
				qtySoil += (soilTicketLine.getCountConverted() == -999 ? 0 : soilTicketLine.getCountConverted());
				qtySoil += soilTicketLine.getCountAbused();
				qtySoil += soilTicketLine.getCountLoss();

				// Abused and loss are kept apart because the returned quantity credited to an
				// inactive product list entry leaves them out, while soil history and unrelated
				// loans use the full qtySoil.
				int qtyAbused = soilTicketLine.getCountAbused();
				int qtyLoss = soilTicketLine.getCountLoss();

				try {
					// A failing soil history write is handled and reported with the product, size
					// and finishing codes. The returns, loan and on-site inventory steps for the
					// same line still run afterwards.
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
					// Looks up the newest inactive customer product list entry for this product,
					// size and finishing method at the ticket's count date. A result above -1 is
					// treated as a found entry.
					long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(soilTicket.getCustomer().getID(), soilTicketLine
					                .getProduct().getID(), soilTicketLine.getSizeDefinition().getID(), soilTicketLine
					                .getFinishingMethod().getID(), soilTicket.getCountDate());

					if (plpcID > -1) {
						// Only the clean returned part is credited to that entry: abused and loss
						// are taken out again. With the example above, 8 - 1 - 2 = 5 is added to
						// its returned quantity.
						pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtySoil - qtyAbused - qtyLoss);
					} else {
						// write delivery variations for Soil Count
						try {
							// Without an inactive entry, the counts become delivery variations for
							// the route and its driving date, with qtyLoss passed along. The -1L
							// fills the slot in which processCompleteSoilHeader passes a cleanroom
							// batch ID.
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
						// For an unrelated loan the full qtySoil, abused and loss included, is
						// booked as returned quantity under the loan reference taken from the
						// ticket's invoice. A result above 0 only raises a warning with the
						// product codes.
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
					// The adjustment uses type 4 and the soil ticket number as reference. Unlike
					// the steps above, a failure here is only handled and is never reported to the
					// listener.
					try {
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilTicket.getCountDate(), dataProcessSoilDTO
						                .getCustomerID(), dataProcessSoilDTO.getDistributionPointID(), soilTicketLine.getProduct()
						                .getID(), soilTicketLine.getSizeDefinition().getID(), soilTicketLine.getFinishingMethod()
						                .getID(), 4, dataProcessSoilDTO.getReferenceNumber(),
						                -qtySoil);

					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}

			}
			// The ticket is marked processed after all of its lines, even when some line steps
			// failed. Those lines are therefore not picked up again by a later run.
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
		// Wraps the ID in a one-element list and calls the list overload directly on this.
		// completeSettlementWithCommit sends the same call through runThroughProxy(this) instead.
		return completeSettlement(proxyPL, Arrays.asList(new Long[] { Long.valueOf(routeControlID) }));
	}

	/**
	 * Invokes {@link #completeSettlement(ProxyCallbackProgressListenerWithLogger, List)}
	 * for a single route control through the proxy.
	 */
	public List<InvoiceHeader> completeSettlementWithCommit(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID)
			throws ServerArchipelException {
		// The list overload is entered on the object that runThroughProxy returns, so its
		// annotation is reached through the proxy rather than by a self-call on this.
		return runThroughProxy(this).completeSettlement(proxyPL, Arrays.asList(new Long[] { Long.valueOf(routeControlID) }));
	}

	/**
	 * Completes the settlement for the provided invoice header.
	 */
	public boolean completeSettlementForOneInvoice(InvoiceHeader ih, ProxyCallbackProgressListenerWithLogger proxyPL)
			throws Exception {
		// Reads the same three switches the list overload reads and hands them to the private
		// wrapper with no remit batch. That wrapper turns any exception into false, so this method
		// reports failure through its result.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");

		final boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		final boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);

		return completeSetlementForOneInvoice(ih, proxyPL, null, res, resSettlement, isUseTurnoverGroup, isTaxDefinitionUS,
				hasVariableServices);
	}

  /**
   * Settles every route control of the list in one REQUIRES_NEW transaction. For each: lock
   * invoices, route control and packing notes, reload, run the route transactions, settle each
   * invoice, process delivery notes, set statuses and totals, and store the remit batch. Tax
   * posting for VERTEXTAX follows for all of them. Any exception ends the whole run: the error is
   * shown and null is returned instead of the PDF list.
   */
  @SuppressWarnings("unchecked")
  @AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
  public List<InvoiceHeader> completeSettlement(final ProxyCallbackProgressListenerWithLogger proxyPL, final List<Long> routeControlList) throws ServerArchipelException {
    final ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    final ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
    List<InvoiceHeader> invoicesToBeExportedToPDF = new ArrayList<>();
    // Module and setting switches are read once for the whole run and reused for every route
    // control and every invoice in it.
    boolean hasModuleVertexTax = hasVertexTax();
    boolean hasUNFCUSTOM = hasModule(ABSModules.UNFCUSTOM);
    boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
    boolean useRouteCheckInScreen = getBooleanSettingValue("USEROUTECHECKINSCREEN");
    boolean hasContractPO = hasModule(ABSModules.CONTRACTPO);
    boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
    boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
    boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
    try {
      // the number of progress bars for a complete settlement is as follows:
      // One for each invoice loaded
      // For each routeControl
      //  One for completing the route control
      //  One more if setting SETTLEMENTACTIVE = true - process all dn
      //  One if setting USEROUTECHECKINSCREEN = true - route transactions
      int nrOfRouteControlsToSettle = routeControlList.size();
      // Example: two route controls with 10 invoices in total, SETTLEMENTACTIVE on and
      // USEROUTECHECKINSCREEN off give 10 + 2 * 2 + 2 * 0 = 14 units.
      int nrOfProgressBars = pdInvoiceHeader.getNumberOfInvoicesForRoutes(routeControlList) + nrOfRouteControlsToSettle * (settingSettlementActive ? 2 : 1) + nrOfRouteControlsToSettle * (useRouteCheckInScreen ? 1 : 0);
      proxyPL.setNoOfUnitsBar(nrOfProgressBars);
      // Invoice line types are loaded once and shared by every invoice of every route control.
      // They serve both the turnover groups and the descriptions in the purchase order messages.
      ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);
      for (Long routeControlID : routeControlList) {
        // The listener gets the ID of the route control now being settled, so that messages from
        // here on belong to it.
        proxyPL.setRouteControlID(routeControlID);

        // Null at the start of each route control. An invoice with cash on collection type 2, or
        // with surplus cash, finds or creates a batch. The same batch is then handed to the next
        // invoices and stored once after the loop.
        RemitBatch remitbatch = null;
        // This flag stays true only when every invoice of the route control was settled. It
        // decides whether the settlement status becomes 3 or 4.
        boolean completeSettlement = true;
        // process here the routeControl status, route transactions, etc.
        RouteControl routeControl = new RouteControl(routeControlID);
        //lock all the invoices from the routecontrol
        pdInvoiceHeader.lockInvoiceHeadersAndLines(routeControlID);
        // lock all updatable info associated with route control
        pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
        // Packing notes are locked only under SETTLEMENTACTIVE, the same switch under which
        // processDeliveryNotes later reads them. They are locked after the invoices and the route
        // control.
        if (settingSettlementActive) {
          pdPackingNote.lockPackingNotes(routeControlID);
        }

        // reload routecontrol
        pdRouteControl.load(routeControl);

        // The route number and driving date in this message come from the route control reloaded
        // just above, after the locks were taken.
        proxyPL.setMessage("\t" + MessageFormat.format(resSettlement.getString("msgCompleteSettlement_50"), routeControl.getRoute().getRouteNumber(), ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate())));
        // we need to check if we have a single Business Unit in the db for use further on
        BusinessUnit theOnlyBU = null;
        // When the database holds exactly one business unit, it becomes the processing unit of
        // every AR transaction and the per-invoice lookup is skipped. With zero or several units,
        // theOnlyBU stays null.
        ArrayList<BusinessUnit> allBUs = pdBusinessUnit.getCollection(null);
        if (allBUs != null && allBUs.size() == 1) {
          theOnlyBU = allBUs.get(0);
        }

        // process the invoices
        List<InvoiceHeader> invoiceHeaders = getAllInvoiceHeadersForTheRouteControl(hasContractPO, routeControlID);
        // Route transactions are handled before any invoice is settled, and also for route
        // controls that have no invoices at all.
        routeTransactionProcessingAndApproval(proxyPL, useRouteCheckInScreen, routeControl, resSettlement);
        if (ABSCollectionsUtils.isNotEmpty(invoiceHeaders)) {
          // With UNFCUSTOM every invoice is flagged for re-billing before it is settled.
          // generateContactForReBillInvoice later acts on the invoices whose hasToReBill is set.
          if (hasUNFCUSTOM) {
            pdInvoiceHeader.flagInvoicesForReBill(invoiceHeaders);
          }

          // The utility bean receives the line types and checks turnover groups for all invoices
          // of the route control at once, before the first invoice is processed.
          SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
          settlementUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
          settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasModuleVertexTax, isTaxDefinitionUS, invoiceHeaders, ServerSessionMgr.getCurrentSession());

          // Populate custom turnovergroup lists before invoice iteration
          TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
          // The repair, emblem and general turnover group data are fetched once per route control
          // and passed to each invoice, so the invoice loop does no further lookups for them.
          HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
          TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
          // create the helper instance outside the loop
          TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

          // Each invoice gets the already-loaded route control before settlement. The route and
          // driving date are then read from it instead of being loaded again for every invoice.
          for (InvoiceHeader invoiceHeader : invoiceHeaders) {
            // set the routecontrol for the invoiceHeader
            invoiceHeader.setRouteControl(routeControl);
            // The result list holds the settled flag at index 0 and the remit batch at index 1.
            // The batch comes back so that the next invoice adds to it instead of opening another
            // one.
            List<Object> result = completeSetlementForOneInvoice(invoiceHeader, proxyPL, routeControl, theOnlyBU, remitbatch, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, turnoverGroupForInvoiceLineProcessing, res, resSettlement, invoiceLineTypes);
            completeSettlement &= ((Boolean) result.get(0));
            remitbatch = (RemitBatch) result.get(1);
          }
        }
        // Without VERTEXTAX the route control's invoices for PDF export are added to the return
        // value. With it, nothing is added for this route control.
        if (!hasModuleVertexTax) {
          invoicesToBeExportedToPDF.addAll(pdInvoiceHeader.getInvoicesToExportToPDF(routeControlID, false));
        }

        // After the invoices come delivery notes, then statuses, then amounts and totals. The
        // totals are read back from the invoice headers, so they include what the invoice
        // settlement has just stored.
        processDeliveryNotes(proxyPL, settingSettlementActive, routeControl, resSettlement);

        updateRouteControlStatuses(completeSettlement, routeControl);
        refreshRouteControlValues(routeControlID, routeControl);
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_15"));
        proxyPL.incrementBar();
        // Stored once after all invoices, so the total that each cash invoice added in memory is
        // written in a single store.
        if (remitbatch != null) {
          // Store remit batch newly opened for this route control.
          pdRemitBatch.store(remitbatch);
        }
      }
      // Tax posting runs only after every route control is settled. A failure for one route
      // control is handled inside the helper and does not stop the next one.
      processingForVertexTax(proxyPL, routeControlList, hasModuleVertexTax, resSettlement);
    } catch (Exception e) {
      // A null result tells the caller the run failed. The listener gets the invoice-changed text
      // for a deadlock and the raw error text otherwise, each followed by
      // msgCompleteSettlement_16.
      invoicesToBeExportedToPDF = null;
      String allPreviousChangesDiscardedMsg = resSettlement.getString("msgCompleteSettlement_16");
      if (e instanceof DeadlockException) {
        proxyPL.setErrorMessage(res.getString("msgInvoiceChanged") + "\n" + allPreviousChangesDiscardedMsg);
      } else {
        proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage() + "\n" + allPreviousChangesDiscardedMsg);
      }
      ExceptionHandlerServer.handle(e);
    }
    return invoicesToBeExportedToPDF;
  }

  /**
   * Does nothing without VERTEXTAX. Otherwise it generates tax posting data per route control and
   * handles a ServerArchipelException from one route control without leaving the loop.
   */
  private void processingForVertexTax(final ProxyCallbackProgressListenerWithLogger proxyPL, final List<Long> routeControlList, boolean hasModuleVertexTax, final ABSResourceBundle resSettlement) throws ServerArchipelException {
    if (hasModuleVertexTax) {
      for (Long routeControlID : routeControlList) {
        try {
          generateTaxPostingData(routeControlID, proxyPL, resSettlement);
        } catch (ServerArchipelException e) {
          ExceptionHandlerServer.handle(e);
        }
      }
    }
  }

  /**
   * Runs only under SETTLEMENTACTIVE. Each delivery note found for the route control and its
   * original driving date is processed with the current plant. A failing note is logged and the
   * rest still run, and the bar advances once for the whole step.
   */
  private void processDeliveryNotes(final ProxyCallbackProgressListenerWithLogger proxyPL, boolean settingSettlementActive, RouteControl routeControl, final ABSResourceBundle resSettlement) throws ServerArchipelException {
    if (settingSettlementActive) {
      proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_14"));

      final List<Long> dnList = pdPackingNote.getDeliveryNotesOnCompleteSettlement(routeControl.getID(), routeControl.getOriginalDrivingDate());
      final PackingNoteProcessor pnProcessor = Main.getBean(PackingNoteProcessor.class);
      dnList.forEach(id -> {
        try {
          pnProcessor.process(proxyPL, id, getCurrentPlant(), false, true);
        } catch (ServerArchipelException e) {
          ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
      });

      proxyPL.incrementBar();
    }
  }

  /**
   * A route control with pocket PC status 2 and straight even return status 1 has its deliveries
   * and pick-ups processed here. Status 2 afterwards keeps a later settlement from running them a
   * second time.
   */
  private void updateRouteControlStatuses(boolean completeSettlement, RouteControl routeControl) throws ServerArchipelException {
    ArrayList aStraightEvenReturn;
    if (routeControl.getPocketPCStatus() == 2 && routeControl.getStraightEvenReturnStatus() == 1) {
      aStraightEvenReturn = deliveryService.getAllDeliveriesAndPickUps(routeControl);
      deliveryService.processDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
      routeControl.setStraightEvenReturnStatus(2);
    }

    // Settlement status 3 means complete and 4 means not complete, as decided by the flag
    // passed in.
    routeControl.setSettlementstatus(completeSettlement ? 3 : 4);

    // Packing status is forced to 4. For spare routes only, invoice generation status becomes 3;
    // the route is loaded only when that status is not yet 3.
    if (routeControl.getPackingstatus() != 4) {
      routeControl.setPackingstatus(4);
    }

    if (routeControl.getInvoicesGenStatus() != 3) {
      pdRoute.loadInfo(routeControl.getRoute());
      if (routeControl.getRoute().isSpareRoute()) {
        routeControl.setInvoicesGenStatus(3);
      }
    }
  }

  /**
   * Order matters. The prebill and pay-this amounts are written for the route control first, and
   * only then are the invoice-header sums read back. The object returned by
   * fillRouteControlTotalAmountsFromInvoiceHeader gets its totals from those sums and is the one
   * stored and returned.
   */
  private RouteControl refreshRouteControlValues(long currentRouteControlID, RouteControl routeControl) throws ServerArchipelException {
    // store here the routeControl prebill and payThis amount
    pdInvoiceHeader.updateRCPrebillAndPayThisAmount(currentRouteControlID, true);
    routeControl = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
    updateRouteControlTotals(routeControl);
    pdRouteControl.storeInfo(routeControl);
    return routeControl;
  }

  /**
   * Settles one invoice outside a route control run. It locks the invoice, checks turnover groups
   * for it alone, loads its route control if there is one, and calls the main overload without a
   * single business unit. Any exception is shown, logged and turned into false, and only the
   * settled flag of the result is returned.
   */
  private boolean completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RemitBatch remitbatch, final ABSResourceBundle res, final ABSResourceBundle resSettlement, boolean isUseTurnoverGroup, boolean isTaxDefinitionUS, boolean hasVariableServices) throws Exception {
    try {
      //lock the invoice
      pdInvoiceHeader.lockAndGetUpdateInfo(invoice);

      SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
      List<InvoiceHeader> invoiceHeaders = new ArrayList<InvoiceHeader>();
      invoiceHeaders.add(invoice);
      settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, invoiceHeaders, ServerSessionMgr.getCurrentSession());

      // Populate custom turnovergroup lists before invoice processing
      TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
      HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
      TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
      TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);
      ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);
      if (invoice.getRouteControl() != null) {
        pdRouteControl.loadInfo(invoice.getRouteControl());
      }

      List<Object> result = completeSetlementForOneInvoice(invoice, proxyPL, invoice.getRouteControl(), null, remitbatch, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, turnoverGroupForInvoiceLineProcessing, res, resSettlement, invoiceLineTypes);
      return (Boolean) result.get(0);
    } catch (Exception e) {
      proxyPL.setErrorMessage(e.getMessage());
      ExceptionHandlerServer.addToLog(e.getMessage());
      return false;
    }
  }


    /**
     * Settles one invoice and returns a two-element list: the Boolean settled flag, then the remit
     * batch (new, passed in or null). An invoice with an adjustment reason is moved, disconnected
     * or cancelled. Any other invoice has its lines processed, passes the purchase order checks
     * and gets its AR transactions, cash applications and remit batch entries. It is then stored
     * unless it was moved, and the credit card, correction note, loss item, EDI and re-bill steps
     * follow.
     */
    private List<Object> completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl, BusinessUnit theOnlyBU,
                                                        RemitBatch remitbatch, TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
                                                        TurnoverGroup[] turnoverGroups, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
                                                        ABSResourceBundle res, ABSResourceBundle resSettlement, ArrayList<InvoiceLineType> invoiceLineTypes ) throws Exception {
        // One AR transaction object is used twice. It is first the D1 debit for the invoice, then
        // createPaymentArTransaction turns it into the C5 payment, so by the end its fields
        // describe the payment when cash was collected.
        ARTransaction arTrans = new ARTransaction();
        ARTransactionShadow arTransShadow = new ARTransactionShadow();
        boolean settingARTransForZeroInvoice = getBooleanSettingValue("ARTRANSFORZEROINVOICE");
        // Stays null until a product line with an adjusted delivered quantity is found. A
        // non-empty list later becomes a correction delivery note.
        List<InvoiceLine> invoiceLinesAdj = null;
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_3") + " " + invoice.getInvoiceNumber());
        ReasonCode reasonCode = null;
        boolean generateARTransaction = true;
        // Wearer inventory IDs collected while the lines run. They are ragged or made COG only
        // after the invoice is stored; the second list is used when WEEKSLOSSGRACEPERIOD is
        // non-zero.
        List<Long> wiLinesForRagInBatchOrMakeCOG = new ArrayList<>();
        List<Long> wiLinesForMakeCOGGracePeriod = new ArrayList<>();
        boolean moveInvoice = false;
        List<TaxGroup> taxGroups = null;
        TaxAuthoritiesDTO taxAuthoritiesUS = null;
        // WEEKSWARNLOSSCHARGE dates the immediate ragging back by weeks * 7 days.
        // PROCESSLOSSINSETTLEMENT 1 rags in batch and 2 makes COG. WEEKSLOSSGRACEPERIOD decides
        // which list receives the loss items.
        int weeksWarnLossCharge = getIntSettingValue("WEEKSWARNLOSSCHARGE");
        int processLossInSettlement = getIntSettingValue("PROCESSLOSSINSETTLEMENT");
        int weeksLossGracePeriod = getIntSettingValue("WEEKSLOSSGRACEPERIOD");
        int fillARTransactionDateSysSetting = getIntSettingValue("FILLARTRANSDATESETTLEMENT");
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
        boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
        boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
        int prepAndEmbChargeOn1stInv = getIntSettingValue("PREPANDEMBCHARGEON1STINV");
        int ssSimpleInvoicePO = getIntSettingValue("SIMPLEINVOICEPO");
        boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
        InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
        invoiceUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
        Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();
        ArrayList<ContractPurchaseOrderLine> contractPOLineList = new ArrayList<>();
        // Cached status IDs for the IN codes 3 and 2 in the current locale. The settled ID stops
        // AR creation for an invoice already settled, and the cancelled ID stops loss line
        // processing.
        long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getCurrentLocale());
        long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getCurrentLocale());
        Status statusCancelledInvoice = new Status(statusCancelledInvoiceID);
        // May be null; every use below checks it first and skips the flag writes when it is null.
        Flag lossFlag = appServerCache.getAutoFlag(14);
        Status statusSettledInvoice = new Status(statusSettledInvoiceID);
        boolean hasCreditCardInterface = hasModule(ABSModules.CREDITCARDINTERFACE);
        boolean hasModuleUnfCustom = hasModule(ABSModules.UNFCUSTOM);
        DistributionPoint dip;
        boolean skip = false;
        long arTransID = 0;
        long arTransIDForInvoiceD1 = 0;
        CustomerLink billToCustomer = new CustomerLink();
        CustomerLink delToCustomer = new CustomerLink();
        dip = new DistributionPoint();
        // Each lookup returns the first entry flagged for processing lost items, or null. A null
        // value makes the loss steps that need it throw msgCompleteSettlement_29 or
        // msgCompleteSettlement_30.
        ReasonCode reasonCodeProcessLostItems = getProcessLossItemsReasonCode();
        RagReason ragReasonProcessLostItems = getRagReasonCodeForProcessLostItems();
        // All reason codes are loaded once, so getReasonCode resolves the header and line
        // adjustment reasons in memory.
        ArrayList<ReasonCode> allReasonCodes = pdReasonCode.getCollection(null);
        List<Object>result = new ArrayList<>();

        // IDs of the D1 debit and C5 credit AR types. They are used for the invoice debit, the
        // payment, and the cash-delay lookup.
        long arTypeD1ID = Main.getBean(SettlementUtilityBean.class).getArType1();
        long arTypeC5ID = Main.getBean(SettlementUtilityBean.class).getArType5();

        // Loads the status among the header fields. The zero-amount and settled check just below
        // reads that status, so this load must come first.
        pdInvoiceHeader.loadInfo(invoice);	// fill status

        pdInvoiceHeader.getInvoiceExtraInfo(invoice);

        // No AR transaction for a zero pay-this amount unless ARTRANSFORZEROINVOICE is on, and
        // none for an invoice that is already settled. Example: amount 0 with the setting off
        // gives false, yet collected cash can still create a payment later.
        if ((invoice.getPayThisAmount() == 0 && !settingARTransForZeroInvoice) ||
                (invoice.getStatus().getID() == statusSettledInvoiceID)) {
            generateARTransaction = false;
        }

        // cancelInvoice values 3 and 4 select a move to another route control, 1 and 2 suppress
        // the AR transaction, and 0 does neither. The adjustment branch below acts on the same
        // values.
        if (invoice.getAdjustmentReason() != null) {
            reasonCode = getReasonCode(allReasonCodes, invoice.getAdjustmentReason().getID());
            if (reasonCode != null) {
                if (reasonCode.getCancelInvoice()== 3 || reasonCode.getCancelInvoice()== 4)
                    moveInvoice = true;
                if (reasonCode.getCancelInvoice()== 1 || reasonCode.getCancelInvoice()== 2)
                    generateARTransaction = false;
            }
        }

        // Loads the customer, debtor and billing info that the email, loss, purchase order and
        // credit card checks below read.
        loadCustomersOnInvoice(invoice);

        // Determine if Invoice is related to Special Order & retrieve PackingNoteID
        long packingNoteIDForSpecialOrder = getPackingNoteIDForSpecialOrder(invoice);

        // Invoices with an adjustment reason skip line processing and AR creation and never get
        // the settled status, yet they still return true at the end.
        if (invoice.getAdjustmentReason() != null) {

            if (moveInvoice) {
                // With value 3, the target route control is searched by the plant of the invoice
                // business unit, the driving date and the route number. When none is found, the
                // invoice is disconnected, its route control and stop link are cleared by invoice
                // number, and a warning is shown.
                if (reasonCode.getCancelInvoice() == 3) {
                    // Move invoice (to another valid route), disconnect if no valid new route found
                    pdBusinessUnit.loadInfo(invoice.getInvoiceBusinessUnit());
                    RouteControl newRouteControl = pdRouteControl.getRouteForMoveInvoice(invoice.getInvoiceBusinessUnit().getPlant().getID(),
                            invoice.getRouteControl().getDrivingDate(), invoice.getRouteStop().getRoute().getRouteNumber());

                    if (newRouteControl == null) {
                        // No target route found --> disconnect
                        disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
                        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(List.of(invoice.getInvoiceNumber()), true);
                        proxyPL.setWarningMessage(resSettlement.getString("msgCompleteSettlement_31"));
                    } else {
                        // A target was found. The matching stop in it is looked up, and the
                        // invoice and soil ticket are pointed to it with pay-this reset to the
                        // prebilled amount. A special-order packing note, if any, follows them.
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        // Update Packing Note with new Route/Stop Linked with Special Order
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    } // end Else : new route exists
                } else if (reasonCode.getCancelInvoice() == 4) {

                    // Find route driver which carry the action
                    long routeControlFromRouteTransactionID = pdRouteTransaction.getRouteControlFromRouteTransaction(invoice.getStop().getID(), 202L);
                    // Value 4 follows the route control recorded on a route transaction for the
                    // invoice's stop. When the result is not above 0, nothing is moved, but
                    // moveInvoice stays true, so the invoice is not stored below.
                    if (routeControlFromRouteTransactionID > 0L) {
                        RouteControl newRouteControl = new RouteControl(routeControlFromRouteTransactionID);
                        pdRouteControl.loadInfo(newRouteControl);
                        // For a route control with a non-zero pocket PC status, undeliverable
                        // stops with a wrong new route are corrected in their own transaction
                        // first. The whole settlement is then stopped with a refresh request that
                        // lists their stop numbers.
                        if(newRouteControl.getPocketPCStatus() != 0) {
                            // Check for undeliverable route stops with a wrong new route
                            List<DTOUndeliverableInfo> undeliverableStopsWithWrongNewRoute = checkAndUpdateUndeliverableStopsWithWrongNewRoute(invoice.getRouteControl().getID());
                            if (ABSCollectionsUtils.isNotEmpty(undeliverableStopsWithWrongNewRoute)) {
                                String errorMsg = MessageFormat.format(res.getString("msgRoute_already_transferred"), DTOUndeliverableInfo.getUndeliverableStopNbForErrorMsg(undeliverableStopsWithWrongNewRoute));
                                throw new SettlementNeedRefreshPageException(errorMsg);
                            }
                        }
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        // Update Packing Note with New Route/Stop Linked with Special Order
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    }
                }
            } else {
                // Disconnect invoice from soil ORDER/route transaction (no move, but only disconnect)
                disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
            }

        } else {

            // Tax data for the turnover groups: US tax authorities from the invoice, or the tax
            // groups of the customer's country. An empty country result stops the invoice with
            // msgNo_tax_group_found. The step is skipped under VERTEXTAX.
            if (isUseTurnoverGroup && !hasVertexTax()) {
                if (isTaxDefinitionUS)
                    taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoice);
                else {
                    // Load the tax groups of the customer's country
                    taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoice.getCustomer().getCountry().getID());
                    if (taxGroups == null || taxGroups.isEmpty())
                        throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                }
            }

            // dip becomes the first distribution point of the customer's first department. It is
            // reused for the PLPDP lookups on each line and for the correction delivery note.
            pdCurrency.loadInfo(invoice.getCurrency());
            getFirstDistributionPointAndLoadInfo(dip, pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
            //get debtor
            boolean exportToPDF = invoice.getCustomer().getDebtor().getCustomerBillingInfo()!=null&&invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail();
            // Email status 3 marks a non-zero invoice for direct email. A customer whose
            // sendInvoiceTo is 3 then resets it to 0 and clears the address, so both conditions
            // together end at 0.
            if (exportToPDF && invoice.getPayThisAmount() != 0)
                invoice.setEmailStatus(3);
            if(invoice.getCustomer().getSendInvoiceTo() == 3){
                invoice.setEmailStatus(0);
                invoice.setEmailAddress(null);
            }

            // For customers not flagged to be charged for loss, possible loss lines are processed
            // and the returned wearer inventories are marked as charged. With
            // PROCESSLOSSINSETTLEMENT above 0, those with negative max inventory are handled at
            // once and the others are queued.
            if (!invoice.getCustomer().isChargeLossCharge()) {
                ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(invoice.getCustomer().getID(), invoice.getInvoiceDate(), invoice.getCustomer().getGarmentInsurance(), weeksWarnLossCharge, processLossInSettlement > 0);
                if (al != null && !al.isEmpty()) {
                    pdUniqueItemNonPool.updateChargedForLoss(al, null, null, false);
                    pdNonUniqueItem.updateChargedForLoss(al, null, null);

                    if (processLossInSettlement > 0) {
                        Iterator itt = al.iterator();
                        while (itt.hasNext()) {
                            WearerInventory wi = (WearerInventory) itt.next();
                            // Negative max inventory: this item is ragged (1) or made COG (2) now,
                            // dated WEEKSWARNLOSSCHARGE weeks before the invoice. Example: 2 weeks
                            // gives the invoice date minus 14 days.
                            if (wi.getMaxInventory() < 0) {
                                // process loss items in settlement
                                List<Long> wiList = new ArrayList<>();
                                // Each item is wrapped in its own one-element list, because the
                                // rag and COG calls take lists of wearer inventory IDs.
                                wiList.add(wi.getID());
                                if (processLossInSettlement == 1) {
                                    if (ragReasonProcessLostItems != null)
                                        // rag the line items, dated WEEKSWARNLOSSCHARGE weeks before the invoice date
                                        uniqueItemProcessor.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true, -1);
                                    else
                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));

                                    // Non-unique items are ragged with the same reason, rag reason
                                    // and date as the unique items above.
                                    pdNonUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true);
                                } else if (processLossInSettlement == 2) {
                                    uniqueItemProcessor.makeCOGFromCompleteSettlement(wiList, reasonCodeProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7));
                                }
                            } else {
                                // Queued for processWiLinesForRagInBatchOrMakeCOG, which removes
                                // duplicates first, since loss lines can queue the same ID again.
                                wiLinesForRagInBatchOrMakeCOG.add(wi.getID());
                            }
                        }
                    }
                }
            }

            // With MERCHANDISEBUYOUTCHARGE and a customer who uses it, the items of this invoice
            // are ragged before the lines run.
            ragInBatchForMBYO(proxyPL, invoice, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);

            // Starts true and can only be cleared by the purchase order checks. Once false, the
            // invoice is rejected after the line loop.
            boolean invoiceSettled = true ;
            // Maps each purchase order ID to its invoiced amount before this invoice touched it,
            // so that a rejected invoice can put every amount back.
            Map<Long, Double> contractPOLinkedToInvoice = new HashMap<>();

            // All lines of the invoice are loaded here, so the pay-this amount below is rebuilt
            // from stored values.
            ArrayList<InvoiceLine> invoiceLines = getInvoiceLines(invoice);
            if (invoiceLines != null && !invoiceLines.isEmpty()) {

                // Each line's header gets the invoice's US header data before turnover groups are
                // determined, because extractTurnoverGroupForInvoiceLineProcessing reads the
                // line's own header.
                if (isUseTurnoverGroup && !hasVertexTax()) {
                    Iterator<InvoiceLine> itLines = invoiceLines.iterator();
                    while (itLines.hasNext()) {
                        InvoiceLine line = itLines.next();
                        line.getInvoiceHeader().setInvoiceHeaderUS(invoice.getInvoiceHeaderUS());
                    }

                    updateTurnoverGroupForInvoiceLines(proxyPL, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS, turnoverGroupForInvoiceLineProcessing, invoiceLines, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
                }

                // The pay-this amount is rebuilt from the lines and replaces the header value
                // after the loop. Example: an extended line of 100 with an adjusted amount of 80
                // adds 100 + (80 - 100) = 80.
                double invoicePayThisAmount = 0;
                // Collects, without duplicates, the wearer inventories whose loss flags were
                // reset, so updateLossInvoiceLine runs once for the whole invoice.
                List<WearerInventory> lossChargeInvoiceLineWearerInventoryAllList = new ArrayList<>();
                for (InvoiceLine line : invoiceLines) {
                    // Reset for each line; it is set only when the PLPDP lookup fails, which also
                    // ends that line with continue.
                    skip = false;
                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_4") + " " + line.getCode() + "/" + line.getDescription());
                    if (line instanceof InvoiceLineProduct) {


                        InvoiceLineProduct invoiceline = (InvoiceLineProduct) line;
                        // start processing loss invoice lines
                        processLossInvoiceLine(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, wiLinesForMakeCOGGracePeriod, weeksWarnLossCharge, processLossInSettlement, weeksLossGracePeriod, statusCancelledInvoice, lossFlag, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoiceline, lossChargeInvoiceLineWearerInventoryAllList);

                        // A line with an adjusted delivered quantity and full product, size and
                        // finishing data is reloaded and queued for the correction delivery note.
                        // Without that data, only a message is shown.
                        if (invoiceline.getAdjustmentDeliveredQty() != 0) {
                            if (invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                if (invoiceLinesAdj == null)
                                    invoiceLinesAdj = new ArrayList<>();
                                // reload the invoice line for the correction delivery note
                                InvoiceLine il = new InvoiceLineProduct(invoiceline.getID());
                                pdInvoiceLine.loadInfo(il);
                                invoiceLinesAdj.add(il);
                            } else {
                                proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_27"));
                            }
                        }

                        // One slot for the line's own adjustment reason plus one for each extra
                        // adjustment. Example: a reason and two adjustments give 3 slots. Slot 0
                        // takes the billed adjustment quantity dated invoice date + 7 days; slots
                        // 1 and 2 take their own quantities and dates.
                        List invoiceLineAdj = invoiceline.getAllAdjustments();

                        int sizevector = invoiceline.getAdjustmentReason() != null ? 1 : 0;
                        sizevector += (invoiceLineAdj != null ? invoiceLineAdj.size() : 0);
                        long[] adjID = new long[sizevector];
                        int[] qty = new int[sizevector];
                        Date[] dtStart = new Date[sizevector];
                        Date[] dtEnd = new Date[sizevector];
                        int startIndex = 0;

                        // Only extended lines count toward the amount to pay; the adjustment
                        // difference below follows the same rule.
                        invoicePayThisAmount += (invoiceline.isExtend() ? invoiceline.getAmount() : 0);
                        if (invoiceline.getAdjustmentReason() != null) {
                            adjID[startIndex] = invoiceline.getAdjustmentReason().getID();
                            qty[startIndex] = (int) invoiceline.getAdjustmentBilledQty();
                            dtStart[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            dtEnd[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            invoicePayThisAmount += (invoiceline.isExtend() ? invoiceline.getAdjustmentAmount() - invoiceline.getAmount() : 0);
                            startIndex++;
                        }

                        for (int i = startIndex; i < sizevector; i++) {
                            adjID[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getReasonCode().getID();
                            qty[i] = (int) ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getQuantity();
                            dtStart[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getStartDate();
                            dtEnd[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getEndDate();
                        }

                        // Fresh objects for each line; only IDs are set on them, and they reach
                        // rentQty and delVar through createDelVarAndRentalQTY.
                        Product product = new Product();
                        SizeDefinition size = new SizeDefinition();
                        FinishingMethod finMethod = new FinishingMethod();
                        ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                        RentalQuantityAdjustment rentQty = new RentalQuantityAdjustment();
                        DeliveryVariations delVar = new DeliveryVariations();

                        createDelVarAndRentalQTY(dip, product, size, finMethod, plpdp, rentQty, delVar);

                        // The PLPDP ID is looked up unless the line has line type 1 with related
                        // product 1 or 2. A missing PLPDP ends the line with a message, which also
                        // skips the purchase order update and checks for that line.
                        if (sizevector > 0 && !skip && invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {

                            product.setID(invoiceline.getProduct().getID());
                            size.setID(invoiceline.getSizeDefinition().getID());
                            finMethod.setID(invoiceline.getFinishingMethod().getID());
                            if ((invoiceline.getRelatedProduct() != 1 || (invoiceline.getInvoiceLineType().getID() != 1L)) && (invoiceline.getRelatedProduct() != 2 || (invoiceline.getInvoiceLineType().getID() != 1L))) {
                                plpdp.setID(pdPLPDP.getPLPDPID(dip.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));
                                if (plpdp.getID() < 0) {
                                    skip = true;
                                    proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_5") + " " + dip.getDistributionPointNumber() + "/" + invoiceline.getProduct().getCode() + "/" + invoiceline.getSizeDefinition().getCode() + "/" + invoiceline.getFinishingMethod().getCode());
                                    continue;
                                }
                            }
                        }

                        if (!skip) {
                            // rentQty and delVar are reused for every adjustment. Each pass
                            // overwrites reason, quantity, dates and flags, so values from the
                            // previous pass are not carried over.
                            for (int i = 0; i < sizevector; i++) {
                                reasonCode = getReasonCode(allReasonCodes, adjID[i]);
                                rentQty.setReasonCode(reasonCode);
                                rentQty.setQuantity(qty[i]);
                                // Rental quantity adjustments are dated today, while delivery
                                // variations take the adjustment start date.
                                rentQty.setAdjustmentDate(Date.valueOf(LocalDate.now()));
                                delVar.setAdjustmentReason(reasonCode);
                                delVar.setAmount(qty[i]);
                                delVar.setDeliveryDate(dtStart[i]);
                                delVar.setOrigin(8);
                                delVar.setUpdateRentQty(true);

                                // For merchandise type 1, the reason's inventory trigger picks the
                                // write: 1 updates the delivered amount and the rental quantity, 2
                                // writes one variation, 3 writes a variation at the start date and
                                // its negative at the end date, 4 writes a variation and the
                                // minimum quantity, 6 writes a variation dated today without
                                // rental update.
                                if (invoiceline.getProduct() != null && invoiceline.getProduct().getTypeOfMerchandise() == 1) {

                                    if (reasonCode.getInventoryTrigger() == 1) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_6"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null)
                                            pdInvoiceHeader.updateDeliveredAmountForInvoice(invoice.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID(), invoiceline.getAdjustmentBilledQty());
                                        updateRentalQtyAdjustment(rentQty);

                                    }
                                    if (reasonCode.getInventoryTrigger() == 2) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_7"));
                                        updateDeliveryVariations(delVar);
                                    }
                                    // Trigger 3 writes +qty at the start date and -qty at the end
                                    // date. Example: qty 5 gives +5, then -5. For a special-order
                                    // invoice with line type 1 only the -5 is written, and lines
                                    // of type 1 with related product 2 write neither.
                                    if (reasonCode.getInventoryTrigger() == 3) {
                                        // don't add back to route if debit replace
                                        if (!(invoiceline.getInvoiceLineType().getID() == 1L && invoiceline.getRelatedProduct() == 2)) {
                                            if (packingNoteIDForSpecialOrder > 0 && invoiceline.getInvoiceLineType().getID() == 1L) {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8bis"));
                                            } else {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8"));
                                                updateDeliveryVariations(delVar);
                                            }
                                            delVar.setDeliveryDate(dtEnd[i]);
                                            delVar.setAmount(-delVar.getAmount());
                                            updateDeliveryVariations(delVar);
                                        }
                                    }
                                    if (reasonCode.getInventoryTrigger() == 4) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_9"));
                                        updateDeliveryVariations(delVar);
                                        //adjust also the min qty
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_10"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null)
                                            pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID(), qty[i], dtStart[i]);
                                    }
                                    if (reasonCode.getInventoryTrigger() == 6) {
                                        delVar.setUpdateRentQty(false);
                                        delVar.setOrigin(7);
                                        delVar.setDeliveryDate(Date.valueOf(LocalDate.now()));
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_11"));
                                        updateDeliveryVariations(delVar);
                                    }

                                }

                                // Delivery variation only for merchandise types 1 and 3
                                if (invoiceline.getProduct() != null && (invoiceline.getProduct().getTypeOfMerchandise() == 1 || invoiceline.getProduct().getTypeOfMerchandise() == 3)) {
                                    // Trigger 10 writes one variation without rental quantity
                                    // update, for merchandise types 1 and 3.
                                    if (reasonCode.getInventoryTrigger() == 10) {
                                        delVar.setUpdateRentQty(false);
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_28"));
                                        updateDeliveryVariations(delVar);
                                    }
                                }
                            }
                        }
                    } else {
                        // For non-product lines with an adjustment reason, the two additions net
                        // to the adjustment amount. Example: 50, then 40 - 50, gives 40. Otherwise
                        // the line amount is added; only extended lines count.
                        if (line.getAdjustmentReason() != null) {
                            invoicePayThisAmount += (line.isExtend() ? line.getAmount() : 0);
                            invoicePayThisAmount += (line.isExtend() ? line.getAdjustmentAmount() - line.getAmount() : 0);
                        } else {
                            invoicePayThisAmount += (line.isExtend() ? line.getAmount() : 0);
                        }

                    }
                    // Runs for product and non-product lines alike. It records each purchase
                    // order's starting amount once and then books the line amount against it.
                    updateInvoicedAmountOnPurchaseOrder(line, contractPOLinkedToInvoice);
                    // With CONTRACTPO, SIMPLEINVOICEPO 0 and a line type included in the PO check,
                    // the type's factory description is looked up for the messages, and the PO
                    // checks may clear invoiceSettled.
                    if (hasModule(ABSModules.CONTRACTPO) && (ssSimpleInvoicePO == 0) && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck()) {
                        String iltDescription = "";
                        if (invoiceLineTypes != null && invoiceLineTypes.indexOf(line.getInvoiceLineType()) > -1) {
                            iltDescription = invoiceLineTypes.get(invoiceLineTypes.indexOf(line.getInvoiceLineType())).getFactoryDescription();
                        }
                        invoiceSettled = contractPOChecks(invoice, proxyPL, invoiceSettled, line, iltDescription, resSettlement, contractPOLineList);
                    }
                }
                // Reached only when the invoice has lines; an invoice without lines keeps its
                // stored pay-this amount.
                invoice.setPayThisAmount(invoicePayThisAmount);

                // Writes the loss line updates for all wearer inventories collected during the
                // loop, in one call.
                pdWearerInventory.updateLossInvoiceLine(lossChargeInvoiceLineWearerInventoryAllList, true);
            }
            // check to see if all purchaseorders have enough money left.
            if (!invoiceSettled) {
                // Rejected invoice: every purchase order it touched is set back to its starting
                // invoiced amount, with errors only logged. False is returned before the invoice
                // is stored or given a status.
                if (hasModule(ABSModules.CONTRACTPO) && (ssSimpleInvoicePO == 0))
                    contractPOLinkedToInvoice.forEach((cpoID,cpoInitialInvoicedAmount) -> {
                        try {
                            pdContractPurchaseOrder.updateColumn("CONTRACTPURCHASEORDER", "INVOICEDAMOUNT", cpoID, cpoInitialInvoicedAmount);
                        } catch (ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    });
                result.add(false);
                result.add(remitbatch);
                return result;
            } else {
                // AR work runs when an AR transaction is due or cash was collected, so a settled
                // invoice with cash still gets a payment.
                if (generateARTransaction || invoice.getCashCollected() != 0) {
                    String companyName = getCompanyShortName();
                    Route route = null;
                    // The route comes from the route control when one was given; otherwise it
                    // comes from the invoice's route stop and is loaded here.
                    if (routeControl != null) {
                        route = routeControl.getRoute();
                    } else {
                        route = invoice.getRouteStop().getRoute();
                        pdRoute.loadInfo(route);
                    }
                    // From here the shared arTrans is filled as the invoice debit: business unit,
                    // bill-to and delivery customers, currency, route and invoice link.
                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_12"));
                    arTrans.setBusinessUnit(invoice.getInvoiceBusinessUnit());
                    billToCustomer.setID(invoice.getDebtor().getID());
                    delToCustomer.setID(invoice.getCustomer().getID());
                    arTrans.setBillToCustomerLinK(billToCustomer);
                    arTrans.setDelToCustomerLink(delToCustomer);
                    // With FILLARTRANSDATESETTLEMENT 1 and a route control, the AR date is the
                    // driving date; otherwise it is the invoice date.
                    arTrans.setArtransactionDate(fillARTransactionDateSysSetting == 1 && routeControl != null ? routeControl.getDrivingDate() : invoice.getInvoiceDate());
                    arTrans.setCurrency(invoice.getCurrency());
                    arTrans.setRoute(route);
                    arTrans.setInvoiceHeader(invoice);
                    arTrans.setInvoiceNumber(invoice.getInvoiceNumber());
                    arTrans.setRemitBatch(null);
                    arTrans.setExportStatus(0);
                    arTrans.setProcessBusinessUnit(getCurrentBusinessUnit());
                    // Processing business unit: the single unit when there is only one, else the
                    // unit found for the invoice and the customer's default, else the current
                    // unit.
                    BusinessUnit processingBusinessUnit = theOnlyBU != null ? theOnlyBU :
                            pdInvoiceHeader.getProcessBUForARTransaction(invoice.getID(), true, invoice.getCustomer().getDefaultBU().getID());
                    if (processingBusinessUnit == null)
                        processingBusinessUnit = getCurrentBusinessUnit();
                    ARTransactionType arType = new ARTransactionType();
                    boolean hasBlueMartiniModule = systemSettingsAndModulesMgr.hasModuleForPlant(getCurrentPlant().getCode(), ABSModules.BLUEMARTINI);
                    if (generateARTransaction) {
                        // Collection type 1 gives payment type 0 and a remit ID from the check
                        // number or "Settlement". The remark is the giro reference only for
                        // BLUEMARTINI on route 1000 with form layout BM. Other collection types
                        // get payment type 1.
                        if (invoice.getRealCollectionType() == 1) {
                            arTrans.setPaymenttype(0);
                            if (invoice.getCheckNumber() == null)
                                arTrans.setRemitIdentification("Settlement");
                            else
                                arTrans.setRemitIdentification(invoice.getCheckNumber());
                            if (hasBlueMartiniModule && route.getRouteNumber() == 1000 && invoice.getFormLayoutCode().equals("BM"))
                                arTrans.setRemark(invoice.getAcceptGiroReference());
                            else
                                arTrans.setRemark("Payment by route");
                        } else {
                            arTrans.setPaymenttype(1);
                        }
                        arTrans.setDebitCredit("D");
                        arType.setID(arTypeD1ID);
                        arTrans.setARTransactionType(arType);
                        // The debit carries the full pay-this amount and is open only when that
                        // amount is non-zero; nothing is applied to it yet.
                        arTrans.setAmount(invoice.getPayThisAmount());
                        arTrans.setTotalAppliedAmount(0);
                        arTrans.setIsOpen_YN(invoice.getPayThisAmount() != 0);
                        List<ARTransactionDetail> arDetails = null;
                        // Details are built unless VERTEXTAX is on for an invoice that credits no
                        // other. In that case the detail list stays null.
                        if (!hasVertexTax() || invoice.getCreditedInvoiceHeader() != null) {
                            arDetails = createARDetails(invoice.getID(), invoiceLines, (BusinessUnit) arTrans.getBusinessUnit(), false);
                        }
                        arTrans.setAllARTransactionDetails(arDetails);
                        arTrans.setProcessBusinessUnit(processingBusinessUnit);
                        // A result of -1 from the create becomes an exception. In the route
                        // control run this ends the whole settlement.
                        arTransID = createArTransactionWithExtraLog(arTrans, invoice);
                        if (arTransID == -1)
                            throw new ServerArchipelException("Cannot create AR transaction for invoice " + invoice.getInvoiceNumber(), "");
                        // Without VERTEXTAX, details that do not add up to the transaction amount
                        // stop the invoice with an error that names the difference.
                        if (!hasVertexTax())
                            checkARDetailsBalance(proxyPL, arTransID, invoice, resSettlement);
                        // Kept for the cash application and cash delays below, which need the
                        // debit ID after arTrans has become the payment.
                        arTransIDForInvoiceD1 = arTransID;
                        // Applies the customer's open payments against the new debit when the
                        // invoice used any.
                        processApplyOpenPaymentToInvoice(proxyPL, invoice, arTransID, resSettlement);
                    } // end IF generateARTransaction
                    // For the company short name CUS, the payment goes through the
                    // shadow-transaction bean. Otherwise, collected cash creates or reuses a
                    // payment transaction.
                    if (CustomerCode.CUS.getCode().equalsIgnoreCase(companyName)) {
                        ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow = Main.getBean(ProcessPaymentTransForArTransShadow.class);
                        processPaymentTransForArTransShadow.createPaymentTransForArTransShadow(
                                hasBlueMartiniModule, arTransIDForInvoiceD1, billToCustomer, delToCustomer,
                                arType, arTypeC5ID, routeControl, arTransShadow, invoice);
                    } else if (invoice.getCashCollected() != 0) {
                        // With UNFCUSTOM and a route control, a payment transaction found from the
                        // route transactions replaces arTrans. A new payment is created only when
                        // none is found.
                        if (hasModuleUnfCustom && routeControl != null) {
                            ARTransaction arTransPayment = pdARTransaction.getPaymentARTransactionfromRouteTransaction(752, routeControl.getID(), delToCustomer.getID(), invoice.getID());
                            if (arTransPayment == null) {
                                createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                            } else {
                                arTrans = arTransPayment;
                            }
                        } else {
                            createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                        }
                        // Collection type 2 without UNFCUSTOM: the payment goes into a remit
                        // batch, found or created once for the run, whose total grows by the
                        // payment. Example: batch 300 plus payment 50 gives 350.
                        if (invoice.getRealCollectionType() == 2 && !hasModuleUnfCustom) {
                            if (remitbatch == null) {
                                remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                                pdRemitBatch.loadInfo(remitbatch);
                            }
                            arTrans.setRemitBatch(remitbatch);
                            remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
                            arTrans.setIsOpen_YN(true);
                            pdARTransaction.storeInfo(arTrans);

                        } else {
                            // Otherwise, when the debit exists, the cash is applied against it,
                            // and any surplus is used to close cash delays or is parked in a remit
                            // batch.
                            if (arTransIDForInvoiceD1 > 0) {
                                CashApplication ca = new CashApplication();
                                if (getInvoiceTotalAmountToPay(invoice) != 0 && arTransIDForInvoiceD1 > 0) {
                                    createCashApplicationAndReloadArTransactionForPaymentAfterTriggers(arTransIDForInvoiceD1, arTrans, invoice, hasModuleUnfCustom, ca);
                                }

                                // The batch may be created inside processCashDelays, so it is
                                // taken back from its return value.
                                remitbatch = processCashDelays(invoice, remitbatch , arTrans, hasModuleUnfCustom, arTransIDForInvoiceD1, arTypeD1ID);
                            }
                        }
                    }
                }// if generateArtransaction
                // These steps run for every settled invoice, whether or not AR work happened,
                // before the settled status is set.
                updateContractCustomerInstallDateAndContractDates(settingSettlementActive, invoice, arTrans);
                updateWearerInstallDate(settingSettlementActive, prepAndEmbChargeOn1stInv, invoice);
                updateFirstServiceDate(settingSettlementActive, invoice);
                invoice.setStatus(statusSettledInvoice);
                // Replaces a reject reason set by contractPOChecks on an earlier attempt with
                // -999.
                invoice.setSettlementRejectReason(-999);
            }
        }
        // Shown for every invoice, including moved and disconnected ones.
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_13"));
        // A moved invoice is not stored here, because updateSoilTicketAndInvoice has already
        // written its new route control and stop.
        if (!moveInvoice) {
            pdInvoiceHeader.updateInvoiceForCompleteSettlement(invoice);
            // With CREATEPDFINVOICE 1 and email status 0, the invoice's PDF created status is
            // updated from 0 to 1.
            if (systemSettingsAndModulesMgr.getIntSettingValue("CREATEPDFINVOICE") == 1) {
                if (invoice.getEmailStatus() == 0) {
                    // no email --> generate PDF
                    pdInvoiceHeader.updatePdfCreatedStatus(invoice.getID() , 0, 1);
                }
            }
        }

        // create AR transaction for the authorized amount
        if (hasCreditCardInterface && invoice.getCustomer().getDebtor() != null && invoice.getCustomer().getDebtor().getPaymentType() == 2 &&
                invoice.getCustomer().getDebtor().getCustomerBillingInfo().getGeneratePayment() == 1 && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendStatement() != 1 && invoice.getPreBilledAmount() > 0 && generateARTransaction) {
            // With the credit card interface, a debtor of payment type 2 with payment generation
            // and no statement, a positive prebilled amount and a due AR transaction, a credit AR
            // transaction and an open credit card transaction are created.
            ARTransaction ar = createARTransactionForPaymentWhenPaymentIsNotClosed(invoice);
            createCreditCardTransaction(invoice, ar);
        }

        // Only for invoices that credit no other invoice. The list is cleared after use.
        if (invoice.getCreditedInvoiceHeader() == null && invoiceLinesAdj != null && !invoiceLinesAdj.isEmpty()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_25"));
            createCorrectionDeliveryNote(invoice, (ArrayList) invoiceLinesAdj, resSettlement, dip);
            invoiceLinesAdj = null;
        }

        // Queued loss items are processed after the invoice is stored, immediate ones first and
        // grace-period ones second.
        processWiLinesForRagInBatchOrMakeCOG(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, processLossInSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);
        processWiLinesForMakeCOGGracePeriod(invoice, resSettlement, wiLinesForMakeCOGGracePeriod, weeksLossGracePeriod, lossFlag, reasonCodeProcessLostItems);

        // EDI records and the re-bill contact come last, after the invoice and its loss items are
        // written.
        createEdiRecordsForUSPS(invoice);
        generateContactForReBillInvoice(invoice, proxyPL);
        // One bar unit per invoice, matching the invoice count in the run's total.
        proxyPL.incrementBar();
        // Reached by settled invoices and also by moved, disconnected or cancelled ones.
        result.add(true);
        result.add(remitbatch);
        return result;
    }

    /**
     * Corrects the new route of undeliverable stops through a separate REQUIRES_NEW call reached
     * through the proxy, so the correction has its own commit even when the caller then stops the
     * settlement.
     */
    private List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
        List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop.getUndeliverableWithWrongNewRoute(routeControlID);
        if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute))
            runThroughProxy(this).updateNewRouteForUndeliverableStop(DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));

        return undeliverableWithWrongNewRoute;
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        // Delegates the stop corrections to the billing service inside this method's own
        // transaction.
        billingService.updateNewRouteForUndeliverableStop(rtIds);
    }

    private void updateInvoicedAmountOnPurchaseOrder(InvoiceLine line, Map<Long, Double> contractPOLinkedToInvoice) throws ServerArchipelException {
		// Only with CONTRACTPO and SIMPLEINVOICEPO 0, and only for extended lines of a PO-checked
		// type that carry a purchase order.
		if(hasModule(ABSModules.CONTRACTPO) && getIntSettingValue("SIMPLEINVOICEPO")==0) {
			
			if(line.isExtend() && line.getInvoiceLineType().isIncludePOCheck() && line.getContractPO() != null) {
				// The first line for a purchase order loads it and records its invoiced amount
				// before any update. Example: a PO at 500 stays 500 in the map while this
				// invoice's lines are booked.
				if(!contractPOLinkedToInvoice.containsKey(line.getContractPO().getID())) {
					pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
					contractPOLinkedToInvoice.put(line.getContractPO().getID(), line.getContractPO().getInvoicedAmount());
				}
				// The adjusted amount counts instead of the line amount when the line has an
				// adjustment reason.
				double amount = line.getAdjustmentReason()!=null?line.getAdjustmentAmount():line.getAmount();
				pdContractPurchaseOrder.updateInvoicedAmount(line.getContractPO().getID(), amount);	
			}
		} 
	}
	
    private void ragInBatchForMBYO(ProxyCallbackProgressListenerWithLogger proxyPL,
								   InvoiceHeader invoice,
    							   ABSResourceBundle resSettlement,
    							   ReasonCode reasonCodeProcessLostItems,
    							   RagReason ragReasonProcessLostItems) throws Exception {
    			// Only with MERCHANDISEBUYOUTCHARGE and a customer using it. A missing rag reason
    			// throws msgCompleteSettlement_30 before anything is ragged; unique and non-unique
    			// items are then ragged for this invoice.
    			if(hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(invoice.getCustomer().getID())) {
					if (ragReasonProcessLostItems == null)
						throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
					uniqueItemProcessor.ragInBatchForMBYO(proxyPL, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
					pdNonUniqueItem.ragInBatchForMBYO(reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
    			}
    }	
	      
    private void processLossInvoiceLine(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForRagInBatchOrMakeCOG, 
								    	   List<Long> wiLinesForMakeCOGGracePeriod, int weeksWarnLossCharge,
								    	   int processLossInSettlement, int weeksLossGracePeriod,
								    	   Status statusCancelledInvoice, Flag lossFlag,
								    	   ReasonCode reasonCodeProcessLostItems,
								    	   RagReason ragReasonProcessLostItems, InvoiceLineProduct invoiceline, List<WearerInventory> lossChargeInvoiceLineWearerInventoryAllList) throws Exception {
		
		// Only product lines of line type 9 with a subtype other than 16, extended and on an
		// invoice that is not cancelled, are handled as loss lines here.
		if(invoiceline.getProduct() != null 
				&& invoice.getStatus().getID() != statusCancelledInvoice.getID()
				&& invoiceline.getInvoiceLineType().getID() == 9L
				&& invoiceline.getInvoiceLineSubType() != 16L
				&& invoiceline.isExtend()) {	
			
			// Flags are reset first, so that quantities already returned or credited are taken out
			// before the loss is processed.
			processLossInvoiceLineResetFlags (invoice,invoiceline,lossChargeInvoiceLineWearerInventoryAllList);
			// The wearer number becomes the reference only for lines with a wearer employment;
			// others pass null.
			String referenceNumber = null;
			if (invoiceline.getWearerEmployment() != null)
				referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
			
			// Whether the customer product list must change depends on the line, on the invoice
			// being of type 2 and on the credited invoice.
			boolean hasToUpdatePLPCForProcessLossInvoiceLine = billingService.hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(invoiceline, invoice.getInvoiceType() == 2, invoice.getCreditedInvoiceHeader());
			
			// The returned quantity is billed plus adjusted by default, changed by
			// RECHARGELOSSAFTERCREDITNG when a credit applies.
			double quantityReturned = processReChargeLossAfterCreditingNonGarment(invoiceline, hasToUpdatePLPCForProcessLossInvoiceLine);
		
			// Returns the wearer inventory IDs the loss applies to. The grace flag passed in is
			// true when WEEKSLOSSGRACEPERIOD is non-zero or when loss is not processed in
			// settlement.
			List<Long> wiIds = pdInvoiceLine.processLossInvoiceLine(
					invoice.getCustomer().getID(),
					invoiceline.getProduct().getID(),
					invoiceline.getSizeDefinition().getID(),
					invoiceline.getFinishingMethod().getID(),
					invoiceline.getWearerEmployment() != null ? invoiceline.getWearerEmployment().getID() : 0,
					invoice.getInvoiceDate(),
					quantityReturned,
					invoiceline.getInvoiceLineSubType(),
					invoiceline.getRelatedProduct(),
					referenceNumber,
					processLossInSettlement,
					weeksLossGracePeriod != 0 || (processLossInSettlement == 0),
					invoiceline.getID(), hasToUpdatePLPCForProcessLossInvoiceLine);
			
			if ((wiIds != null) && !wiIds.isEmpty()) {
			
				// Subtypes 36 and 39 are ragged or made COG at once, then flagged and dated. Other
				// subtypes are only dated and queued.
				if((invoiceline.getInvoiceLineSubType() == 36L)
						|| (invoiceline.getInvoiceLineSubType() == 39L)) {
					// A missing reason code stops the invoice only when loss is processed in
					// settlement.
					if ((processLossInSettlement > 0) && (reasonCodeProcessLostItems == null))
						throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
					
					Date flagStartDate = invoiceline.isExtend() ? invoice.getInvoiceDate() : ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), (-1) * weeksWarnLossCharge * 7);
					if (processLossInSettlement == 1) { // RAG in batch
						if (ragReasonProcessLostItems == null)
							throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
						// Unique items are ragged first. Non-unique items follow with a parameter
						// object carrying the automatic flag for this subtype and the loss line
						// ID.
						uniqueItemProcessor.ragInBatch(wiIds, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, flagStartDate, true, invoiceline.getID());
						RagInBatchParameter ragInBatchParameter = new RagInBatchParameter()
								.setAdjustmentReason(reasonCodeProcessLostItems)
								.setRagReason(ragReasonProcessLostItems)
								.setOnlyReplacedItems(true)
								.setFlagStartDate(flagStartDate)
								.setFromSettlement(true)
								.setFlag(LossChargesService.getAutomaticFlag((int) invoiceline
										.getInvoiceLineSubType()))
								.setLossChargeInvoiceLineId(invoiceline.isExtend()
										? invoiceline.getID() : -1L);
						pdNonUniqueItem.ragInBatch(wiIds, ragInBatchParameter);
					} else if (processLossInSettlement == 2) { // Mark as COG
						uniqueItemProcessor.makeCOGFromCompleteSettlement(wiIds, reasonCodeProcessLostItems, true, flagStartDate);
					}
					// The loss flag is written for the replaced items only when the cache returned
					// one.
					if (lossFlag != null)
						pdUniqueItemFlag.createUniqueItemFlagWhenForReplacedItems(invoiceline.getID(), lossFlag.getID(), invoice.getInvoiceDate());
	                pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());	
    				// For an extended line with a wearer and a billed quantity above 0, each
    				// wearer inventory's quantity to be returned is updated, with true passed for
    				// subtype 36.
    				if(invoiceline.getWearerEmployment()!=null && invoiceline.isExtend() &&  invoiceline.getBilledQty()>0){
						for (Long wiId :wiIds)
							pdWearerInventory.updateQtytoBeReturned(wiId, invoiceline.getInvoiceLineSubType()==36L,invoiceline.getBilledQty());
					}	
				}else{ 
	                // Other subtypes only get the loss charge date now; their items wait in a
	                // queue until the invoice is stored.
	                pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
					// A non-zero grace period sends the IDs to the grace-period list, zero sends
					// them to the rag or COG list.
					if (weeksLossGracePeriod != 0)
						wiLinesForMakeCOGGracePeriod.addAll(wiIds);
					else
						wiLinesForRagInBatchOrMakeCOG.addAll(wiIds);
				}
                // The wearer inventory loss charge date is set for every subtype once IDs were
                // found.
                pdWearerInventory.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
			}
		}
	}
	
    private RemitBatch processCashDelays(InvoiceHeader invoice, RemitBatch remitbatch, ARTransaction arTrans, boolean hasModuleUnfCustom, long arTransIDForInvoiceD1, long arTypeD1ID) throws ServerArchipelException {
		// Surplus cash only, and never with UNFCUSTOM. Example: cash 150, pay-this 120 and 20 of
		// open payment used give 100 to pay and a surplus of 50, rounded to the currency's
		// decimals.
		if (invoice.getCashCollected() > getInvoiceTotalAmountToPay(invoice) && (!hasModuleUnfCustom)) {
			List<ARTransaction> cashDelays = new ArrayList<ARTransaction>();
			// When open cash delays can take the surplus, each delay listed gets a cash
			// application for its unapplied amount. Otherwise the payment is parked in a remit
			// batch.
			if(pdARTransaction.canCloseCashDelaysTransactions(invoice.getCustomer().getID(), arTypeD1ID, ABSNumberUtils.round(invoice.getCashCollected() - getInvoiceTotalAmountToPay(invoice), invoice.getCurrency().getInvoiceAmountDecimals()), arTransIDForInvoiceD1, cashDelays)){
				
				if(!cashDelays.isEmpty()){
					for (ARTransaction arDelay:cashDelays){
						CashApplication ca=new CashApplication();
						ca.setCreditARTransaction(arTrans);
						ca.setDebitARTransaction(new ARTransaction(arDelay.getID()));
						ca.setAmount(arDelay.getAmount()-arDelay.getTotalAppliedAmount());
						ca.setApplyDate(Date.valueOf(LocalDate.now()));
						ca.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
						ca.setApplySystemUserID(getCurrentSystemUser().getID());
						ca.setUnapplied_YN(false);
						ca.setUnapplyDate(null);
						ca.setUnapplySystemUserID(-1);
						ca.setUnapplyTimestamp(null);
						ca.setOrigin((byte) 2);
						pdCashApplication.create(ca);
					}
				}
				
			
			}else{
				// The remit batch is found or created at most once and returned, so the caller
				// keeps using the same batch.
				if (remitbatch == null) {
					remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
					pdRemitBatch.loadInfo(remitbatch);
				}
				pdARTransaction.loadInfo(arTrans);
				arTrans.setRemitBatch(remitbatch);
				remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
				arTrans.setIsOpen_YN(true);
				pdARTransaction.storeInfo(arTrans);
			}
		}
		return remitbatch;
	}
    	
    private void processWiLinesForMakeCOGGracePeriod(InvoiceHeader invoice,
    												 ABSResourceBundle resSettlement,
    												 List<Long> wiLinesForMakeCOGGracePeriod, 
    												 int weeksLossGracePeriod, Flag lossFlag,
    												 ReasonCode reasonCodeProcessLostItems) throws Exception {
    								
		// Only with queued IDs and a positive grace period. Items are made COG, flagged when a
		// loss flag exists, and their wearer inventories are dated inactive at the invoice date.
		if ((wiLinesForMakeCOGGracePeriod != null) && !wiLinesForMakeCOGGracePeriod.isEmpty() && weeksLossGracePeriod > 0) {
			if (reasonCodeProcessLostItems == null)
				throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
			uniqueItemProcessor.makeCOGFromCompleteSettlement(wiLinesForMakeCOGGracePeriod, reasonCodeProcessLostItems);
			if (lossFlag != null) {
				pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
				pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
			}
			pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForMakeCOGGracePeriod, invoice.getInvoiceDate());
		}
	}
	
    private void processWiLinesForRagInBatchOrMakeCOG(InvoiceHeader invoice, ABSResourceBundle resSettlement,
    												  List<Long> wiLinesForRagInBatchOrMakeCOG, int processLossInSettlement,
    												  ReasonCode reasonCodeProcessLostItems,
    												  RagReason ragReasonProcessLostItems) throws Exception {
		// Duplicates are removed first. Setting 1 rags unique and non-unique items, setting 2
		// makes COG, and in both cases the wearer inventories are dated inactive at the invoice
		// date.
		if ((wiLinesForRagInBatchOrMakeCOG != null) && !wiLinesForRagInBatchOrMakeCOG.isEmpty() && (processLossInSettlement > 0)) {
			wiLinesForRagInBatchOrMakeCOG = ABSCollectionsUtils.removeDuplicates(wiLinesForRagInBatchOrMakeCOG);
			if (reasonCodeProcessLostItems == null)
				throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
			if (processLossInSettlement == 1) { // RAG in batch
				if (ragReasonProcessLostItems == null)
					throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
				uniqueItemProcessor.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
				pdNonUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
			}
			if (processLossInSettlement == 2){ // Mark as COG
				uniqueItemProcessor.makeCOGFromCompleteSettlement(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
			}
			pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForRagInBatchOrMakeCOG, invoice.getInvoiceDate());
		}
	}
   
    private void createEdiRecordsForUSPS(InvoiceHeader invoice) throws ServerArchipelException {
		// With ABSModules.USPS, one header record and then one record per invoice line are
		// written.
		if(hasModule(ABSModules.USPS)) {
			PDEDI_O_Invoice pdEDIOInvoice = Main.getBean(PDEDI_O_Invoice.class);
			createEdiRecordForInvoiceHeader(pdEDIOInvoice, invoice);
			for (InvoiceLine il : (ArrayList<InvoiceLine>) (ArrayList) invoice.getInvoiceLines()) {
				createEdiRecordForInvoiceLine(pdEDIOInvoice,invoice, il);
			}
		}
	}
   
    private void generateContactForReBillInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		
    	// Only invoices flagged for re-billing. Types 1 and 2 use one contact generator, type 4
    	// another, and other types none.
    	if(invoice.hasToReBill()) {
    		
    		if(invoice.getInvoiceType() == 2
    		  || invoice.getInvoiceType() == 1) {
    			
    			pdContact.generateContactForReBillInvoiceGeneratedOrManual(invoice, proxyPL);
    			
    		}else if(invoice.getInvoiceType() == 4) {
    			pdContact.generateContactForReBillInvoiceAdditional(invoice, proxyPL);
    		}
    	}
    }
    
    private long getPackingNoteIDForSpecialOrder(InvoiceHeader invoice) {
		// Stays -1 when the invoice has no packing note of origin 5 or when the lookup fails for
		// any reason, since the exception is swallowed.
		long packingNoteIDForSpecialOrder = -1L;
		try {
			packingNoteIDForSpecialOrder = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoice.getID(), 5);
		} catch (Exception e) {}
		return packingNoteIDForSpecialOrder;
	}

	private void loadCustomersOnInvoice(InvoiceHeader invoice) throws ServerArchipelException {
		// The invoice's customer name is kept and written back as legal name after the reload has
		// overwritten the customer data.
		String customerName = invoice.getCustomer().getName();
		pdCustomer.loadCustomerInfoForInvoice(invoice.getCustomer());
		invoice.getCustomer().setLegalName(customerName);
		
		// Pay-by customer and send-invoice-by are copied onto the invoice only when the debtor's
		// billing info names a pay-by customer.
		if(invoice.getCustomer().getDebtor().getCustomerBillingInfo()!=null) {
			pdCustomerBillingInfo.loadInfo(invoice.getCustomer().getDebtor().getCustomerBillingInfo());
			if(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer()!=null) {
				invoice.setPayByCustomer(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer());
				invoice.setSendInvoiceBy(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendInvoiceBy());
			}
		}
	}

	/**
	 * Always removes the route control and the soil ticket link. cancelInvoice 0 clears the reason
	 * and resets pay-this to prebilled. Value 2 restores put-up and then, like 1, cancels the
	 * invoice and cleans its extra info, with true passed for 1.
	 */
	private void disconnectInvoiceFromRouteControl(InvoiceHeader invoice, ReasonCode reasonCode, Status statusCancelledInvoice) throws ServerArchipelException {
		invoice.setRouteControl(null);
		pdSoilTicket.disconnectSoilTicketFromRouteControl(invoice.getInvoiceNumber(), invoice.getCustomer().getID());
		
		if (reasonCode != null && reasonCode.getCancelInvoice() == 0) {
			invoice.setAdjustmentReason(null);
			invoice.setPayThisAmount(invoice.getPreBilledAmount());
		}
			
		if (reasonCode != null && reasonCode.getCancelInvoice() == 2)
			pdInvoiceHeader.restorePutUpForInvoice(invoice.getID());
		
		if (reasonCode != null && (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2)) {
			invoice.setStatus(statusCancelledInvoice);
			pdInvoiceHeader.cleanAdditionalInfo(invoice.getID(), reasonCode.getCancelInvoice() == 1);
		}
	}

	/**
	 * This method is part of the 'RECHARGELOSSAFTERCREDITNG' system setting and will return
	 * the quantity returned (not dropped at user) from the user (quantity to be replenished)
	 */
	public double processReChargeLossAfterCreditingNonGarment(InvoiceLineProduct invoiceline, boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) throws ServerArchipelException {

		// Default: billed plus adjusted quantity. Example: billed 3 and adjustment -1 give 2.
		// Setting 0 gives 3, 1 gives 2, 2 gives 3, and a full credit under setting 0 or 1 gives 0.
		double quantityReturned = invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty();

		// if there is an adjustment for this invoice line and invoice line is also charged for loss
		// then set it based on the settings 'RECHARGELOSSAFTERCREDITNG' value
		if (hasToUpdateProductListPerCustomerForProcessLossInvoiceLine
			&& (invoiceline.getAdjustmentBilledQty() < 0 || invoiceline.isFullCreditAmount() ) ) {

			switch (getIntSettingValue ("RECHARGELOSSAFTERCREDITNG")) {
				case 0:
					quantityReturned = invoiceline.isFullCreditAmount() ? 0 : invoiceline.getBilledQty();
					break;
				case 1:
					quantityReturned = invoiceline.isFullCreditAmount() ? 0 : (invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty());
					break;
				case 2:
					quantityReturned = invoiceline.getBilledQty();
					break;
				default:
					// An unknown setting value is only logged and leaves the default quantity.
					ExceptionHandlerServer.handleWithLogOnly(new Exception(),"SystemSetting.RECHARGELOSSAFTERCREDITNG");
					break;
			}

		}

		return quantityReturned;
	}

	/**
	 * Starting from invocie and artransaction objects we will create a
	 * CreditCardTransactionObject with status = 0 and lastExportTimestamp = null
	 * and will save it into the database
	 * @param invoice
	 * @param ar
	 * @throws ServerArchipelException
	 */
	private void createCreditCardTransaction (InvoiceHeader invoice, ARTransaction ar) throws ServerArchipelException{
		// Created for the current business unit, with the debtor's profile number and that unit's
		// merchant ID.
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setCreationDate(Date.valueOf(LocalDate.now()));
		cct.setBusinessUnit(getCurrentBusinessUnit());
		cct.setOrigin(5);
		cct.setInvoiceHeader(invoice);
		cct.setArtransaction(ar);
		cct.setProfileNumber(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getProfileNumber());
		cct.setMerchantID(this.getCurrentBusinessUnit().getMerchantId());
		cct.setStatus(0);
		cct.setLastExportTimestamp(null);
		pdCreditCardTransaction.create(cct);
	}


	/**
	 * create an artransaction when payment is not near to close
	 * @param invoice
	 * @return the created artransaction
	 */
	private ARTransaction createARTransactionForPaymentWhenPaymentIsNotClosed(InvoiceHeader invoice) throws ServerArchipelException {
		ARTransaction ar = new ARTransaction();
		ar.setBusinessUnit(getCurrentBusinessUnit());
		ar.setBillToCustomerLinK(new CustomerLink(invoice.getCustomer().getDebtor().getID()));
		ar.setDelToCustomerLink(null);
		ar.setArtransactionDate(invoice.getInvoiceDate());
		ar.setDebitCredit("C");		/* Credit side */
		// A C5 credit for the debtor, with no delivery customer and no invoice link; the invoice
		// number survives only in the remit identification.
		ARTransactionType arTransactionType = new ARTransactionType(pdARTransactionType.getARTransactionTypeID("C", 5));

		ar.setARTransactionType(arTransactionType);
		ar.setCurrency(invoice.getCustomer().getDebtor().getCurrency());
		// A payment discount lowers the amount by that percentage, rounded to the currency.
		// Example: 200 at 2 percent gives 200 - 4 = 196.
		if (invoice.getPaymentDiscount() == 0) {
			ar.setAmount(invoice.getPayThisAmount());
		} else {
			ar.setAmount(invoice.getPayThisAmount() - ABSNumberUtils.round (invoice.getPayThisAmount() * (invoice.getPaymentDiscount()/100), ar.getCurrency().getInvoiceAmountDecimals()));
		}
		ar.setRoute(null);
		ar.setPaymenttype(invoice.getCustomer().getDebtor().getPaymentMethod());
		ar.setRemitIdentification(String.valueOf(invoice.getInvoiceNumber()));
		ar.setInvoiceNumber(0);
		ar.setRemark(null);
		ar.setRemitBatch(null);
		ar.setInvoiceHeader(null);
		ar.setOrigin(3);
		ar.setIsOpen_YN(true);
		// The ID returned by the create is put on the object, so the credit card transaction can
		// link to it.
		ar.setID(pdARTransaction.create(ar));
		return ar;
	}



	/**
	 *
	 * Process invoice line (with loss charge and return or adjusment) to reset the loss charge flags
	 * on the inventory of the customer
	 *
	 * @param invoice
	 * @param invoiceLine
	 * @param lossChargeInvoiceLineWearerInventoryAllList
	 * @throws ServerArchipelException
	 */
	private void processLossInvoiceLineResetFlags (InvoiceHeader invoice, InvoiceLineProduct invoiceLine, List<WearerInventory> lossChargeInvoiceLineWearerInventoryAllList)
			throws ServerArchipelException {

		// When no wearer inventories are charged for loss on this line, there is nothing to reset.
		List<WearerInventory> invoiceLineWearerInventories = pdWearerInventory.getLossChargeInvoiceLineWearerInventories(invoiceLine);

		if (ABSCollectionsUtils.isEmpty(invoiceLineWearerInventories)) {
			return;
		}

		// Setting 1 treats a negative adjustment or a full credit as a return, except for a
		// zero-price loss adjust or damage line. Setting 0 does so only when billed plus adjusted
		// is 0 with a non-zero adjustment. Example: billed 2 and adjusted -2 qualify under 0.
		int ssRECHARGELOSSAFTERCREDIT = getIntSettingValue ("RECHARGELOSSAFTERCREDIT");

		// an adjustment should behave as a return
		if ( (ssRECHARGELOSSAFTERCREDIT == 1 && (invoiceLine.getAdjustmentBilledQty() < 0 || (invoiceLine.isFullCreditAmount()
				&& !isLossAdjustOrDamageChargeInvoiceLineWithPrice0(invoiceLine))))
			|| (ssRECHARGELOSSAFTERCREDIT == 0 && invoiceLine.getBilledQty() + invoiceLine.getAdjustmentBilledQty() == 0
					&& invoiceLine.getAdjustmentBilledQty() != 0 ) ) {

			ABSCollectionsUtils.addNoDuplicates(invoiceLineWearerInventories, lossChargeInvoiceLineWearerInventoryAllList);

			double qtyToReset = getQtyToResetChargedForLoss(invoiceLine, invoiceLineWearerInventories);

			// A negative value means the returned items already covered the quantity, so nothing
			// more is reset.
			if (qtyToReset < 0)
				return;

			// Unique items are reset first; the non-unique reset receives what remains.
			boolean chargeLossBasedOnStay = getIntSettingValue ("CHARGELOSSUSINGSTAY") == 1;
			int qtyUniqueItemReseted = resetChargedForLossInvoiceLineUniqueItem(invoice, chargeLossBasedOnStay, invoiceLineWearerInventories, qtyToReset, (int)invoiceLine.getInvoiceLineSubType());
			resetChargeForLoss(invoice, chargeLossBasedOnStay, (int)invoiceLine.getInvoiceLineSubType(), invoiceLineWearerInventories, qtyToReset, qtyUniqueItemReseted);
		}
	}

	/**
	 * Check if invoice line is connected with loss product line (Adjust or Damage charge) and with 0 value
	 * @param invoiceLine
	 * @return true if the invoice line has price 0 and is a loss adjust or damage charge line
	 * @throws ServerArchipelException
	 */
	private boolean isLossAdjustOrDamageChargeInvoiceLineWithPrice0 (InvoiceLineProduct invoiceLine) throws ServerArchipelException {

		// The price is compared to 0 with the number helper, and only then are the route
		// transactions asked.
		return ABSNumberUtils.compareDoubles(invoiceLine.getPrice(), 0) == 0 && pdRouteTransaction.isLossAdjustOrDamageChargeInvoiceLine(invoiceLine.getID());
	}


	/**
	 * Get quantity to be reseted for garments charged for loss, after the returned items
	 * have been reset; -999 when the returned items already cover the quantity
	 * @param invoiceLine
	 * @param invoiceLineWearerInventories
	 * @return quantity to reset
	 * @throws ServerArchipelException
	 */
	private double getQtyToResetChargedForLoss (InvoiceLineProduct invoiceLine, List<WearerInventory> invoiceLineWearerInventories)
			throws ServerArchipelException{

		// Starts from a negative adjustment, is replaced by the billed quantity for a full credit,
		// and is reduced by what returned items already reset. Example: adjustment -3 with 1
		// returned gives 2, with 3 returned it gives -999. With neither adjustment nor credit it
		// stays 0.
		double qtyToReset = invoiceLine.getAdjustmentBilledQty() < 0 ? -invoiceLine.getAdjustmentBilledQty() : 0d;
		qtyToReset = invoiceLine.isFullCreditAmount() ? invoiceLine.getBilledQty() : qtyToReset;

		int qtyResetChargedForLossForReturnedItems = resetChargedForLossForReturnedItems(invoiceLineWearerInventories);

		if (qtyToReset > 0) {

			qtyToReset = qtyToReset > qtyResetChargedForLossForReturnedItems ? qtyToReset - qtyResetChargedForLossForReturnedItems : -999;
		}

		return qtyToReset;
	}

	/**
	 * Applies the open payments of the invoice's customer to specified invoice.
	 * (Open payment is positive value received in advance from customer and not yet applied to any invoice)
	 *
	 * @param proxyPL
	 * @param invoice
	 * @param arTransID
	 * @param resSettlement
	 * @throws ServerArchipelException
	 */
	public void processApplyOpenPaymentToInvoice (ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoice,
			long arTransID, ABSResourceBundle resSettlement) throws ServerArchipelException {

		// Nothing is applied when no open payment was used or when RAAUTOUSECODOPENPAYMENT is 0.
		if (invoice.getOpenPaymentValueUsed() <= 0
				|| getIntSettingValue ("RAAUTOUSECODOPENPAYMENT") == 0)
			return;

		proxyPL.setMessage (resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceStarted"));

		List<ARTransaction> customerOpenPaymentsList
			= pdARTransaction.getOpenPaymentsARTransactionListForCustomerID (invoice.getCustomer().getID());

		double totalAmountToBeApplied =  invoice.getOpenPaymentValueUsed();

		for (ARTransaction openPaymentARTransaction : customerOpenPaymentsList) {

			// Each open payment applies its open amount or the rest still due, whichever is
			// smaller. Example: 100 used against payments open 60 and 70 applies 60, then 40, and
			// stops.
			double toApply =
					openPaymentARTransaction.getAmountOpenDifference() <= totalAmountToBeApplied
					? openPaymentARTransaction.getAmountOpenDifference()
					: totalAmountToBeApplied;

			openPaymentARTransaction.setTotalAppliedAmount(toApply);

			createCashApplicationForOpenPayment (proxyPL, openPaymentARTransaction, arTransID, resSettlement);

			totalAmountToBeApplied = totalAmountToBeApplied - openPaymentARTransaction.getAmountOpenDifference();

			// if we reached value to be applied to the invoice
			if (totalAmountToBeApplied <= 0)
				break;
		}

		proxyPL.setMessage (resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceFinished"));
	}

	/**
	 * @param proxyPL
	 * @param openPayment
	 * @param arTransID
	 * @param resSettlement
	 * @throws ServerArchipelException
	 */
	private void createCashApplicationForOpenPayment (ProxyCallbackProgressListenerWithLogger proxyPL, ARTransaction openPayment, long arTransID,
			ABSResourceBundle resSettlement) throws ServerArchipelException {

		// Credits the open payment against the invoice debit for the amount the caller set, dated
		// now and by the current user.
		CashApplication cashApplication = new CashApplication();

		cashApplication.setCreditARTransaction(openPayment);

		// here comes artransaction basically debit 'where' the credit gets applied to
		cashApplication.setDebitARTransaction(new ARTransaction(arTransID));

		cashApplication.setApplyDate(Date.valueOf(LocalDate.now()));
		cashApplication.setAmount(openPayment.getTotalAppliedAmount());
		cashApplication.setUnapplyDate(null);
		cashApplication.setUnapplyTimestamp(null);
		cashApplication.setUnapplySystemUserID(-1);
		cashApplication.setUnapplied_YN(false);
		cashApplication.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		cashApplication.setApplySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		cashApplication.setOrigin((byte) 2);

		pdCashApplication.create(cashApplication);

		proxyPL.setMessage(MessageFormat.format(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceCashApplicationCreated"),
				cashApplication.getID()));
	}



	/**
	 * Update the turnover group attached to all the invoice lines of the given invoice.
	 *
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void updateTurnoverGroupForInvoiceLineWithLoadedTurnoverGroups(ProxyCallbackProgressListenerWithLogger proxyPL,
			TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceHeader invoiceHeader) throws ServerArchipelException {

	    // Public path for one invoice. Turnover groups are checked and fetched for it, the tax
	    // groups of the customer's country are loaded, and each line is updated directly. An
	    // exception is handled and stops the remaining lines.
	    final SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
		final boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		final boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		final boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);

		final Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = Main.getBean(InvoiceUtilityBean.class).retrieveTurnoverGroupPerInvoiceLineType();
	    final List<InvoiceHeader> invoiceHeaders = new ArrayList<>();
	    invoiceHeaders.add(invoiceHeader);

	    settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, invoiceHeaders,
	    		ServerSessionMgr.getCurrentSession());

	    final TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
	    final HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
	    final TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
	    final List<TaxGroup> taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID());

	    final TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing
                = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

        try {
			for (InvoiceLine il : (ArrayList<InvoiceLine>) (ArrayList) invoiceHeader.getInvoiceLines()) {
				updateTurnoverGroupForInvoiceLine(proxyPL, turnoverGroupsPerSubtypesRepair,
						turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS, il,
						turnoverGroupForInvoiceLineProcessing, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		}
	}



	/**
	 * Two passes. The first determines each line's turnover group with shared caches; the second
	 * collects line IDs per turnover group and writes them. A line failing in the first pass stops
	 * everything after its message is shown.
	 */
	private void updateTurnoverGroupForInvoiceLines(ProxyCallbackProgressListenerWithLogger proxyPL, TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
			HashMap turnoverGroupsPerSubtypesEmblem, TurnoverGroup[] turnoverGroups,
			List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS,
			TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
			List<InvoiceLine> invoiceLines, Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes, boolean isTaxDefinitionUS, boolean hasVariableServices)
            throws ServerArchipelException {

		// Caches shared by all lines, so each product, weighing category and turnover group key is
		// resolved only once per invoice.
		final Map<Long, Product> cachedProducts = new HashMap<>();
		final Map<Long, WeighingCategory> cachedWeighingCategories = new HashMap<>();
		final Map<TurnoverGroupKey, TurnoverGroupValue> cachedTurnoverGroups = new HashMap<>();

        final InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
        final Map<Integer, TurnoverGroup> turnoverGroupPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();

		final List<TurnoverGroupForInvoiceLineProcessingDTO> turnoverGroupForInvoiceLineProcessingList = new ArrayList<>();
		for (InvoiceLine invoiceLine : invoiceLines) {
			try {

				final TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups,
                        taxGroups, taxAuthoritiesUS, invoiceLine, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
				// Falls back to the line type map loaded here when the one passed in is missing or
				// empty.
				if(data.getTurnoverGroupsPerLineTypes() == null || data.getTurnoverGroupsPerLineTypes().isEmpty()) {
					data.setTurnoverGroupsPerLineTypes(turnoverGroupPerLineTypes);
				}

				turnoverGroupForInvoiceLineProcessing.processInvoiceLineForTurnoverGroup(
						data,
						cachedProducts,
						cachedWeighingCategories,
						cachedTurnoverGroups, new StringBuilder(""), new StringBuilder(""));
				turnoverGroupForInvoiceLineProcessingList.add(data);
			} catch (Exception ex) {
				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + ex.getMessage());
				}
				throw ex;
			}
		}

		final Map<Long, List<Long>> invoiceLinesForTurnoverGroup = new HashMap<>();
		OUTER:
		for(TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine : turnoverGroupForInvoiceLineProcessingList) {
			final Product product = extractProductFromInvoiceLine(turnoverGroupForInvoiceLineProcessing, cachedProducts, turnoverGroupForInvoiceLine);
			// Lines without a product keep their own turnover group, written directly; lines that
			// have none are skipped.
			if(product == null) {
				if(turnoverGroupForInvoiceLine.getInvoiceline() == null || turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup() == null) {
					continue OUTER;
				}
				pdInvoiceLine.updateTurnoverGroupForOneInvoiceLine(turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup().getID(), turnoverGroupForInvoiceLine.getInvoiceline().getID());
			} else {
				// Product, line type and subtype form the key into the cache filled in the first
				// pass. Example: product 10 with type 1 and subtype 0 shares one entry across all
				// such lines.
				final TurnoverGroupKey turnoverGroupKey = new TurnoverGroupKey(
						product.getID(),
						turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID(),
						turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineSubType());
				final TurnoverGroupValue turnoverGroupValue = cachedTurnoverGroups.get(turnoverGroupKey);
				if(turnoverGroupValue == null) {
					continue OUTER;
				}
				turnoverGroupForInvoiceLine.getInvoiceline().setTurnoverGroup(turnoverGroupValue.getTurnoverGroup());

				// A skip entry sets the group on the line in memory, but it is neither checked nor
				// written.
				if(!turnoverGroupValue.isSkip()) {

					// An obligated line without a group stops the invoice with the cached message
					// and the line type.
					if (turnoverGroupForInvoiceLine.isTurnoverGroupObligated() && turnoverGroupValue.getTurnoverGroup() == null) {
						final String message = turnoverGroupValue.getMessage() + " " + turnoverGroupValue.getLineType() + ".";
						if (proxyPL != null) {
							proxyPL.setMessage("\t\t" + message);
						}
						throw new ServerArchipelException(message, message);
					}

					if(turnoverGroupForInvoiceLine.isUpdateInvoiceLine()) {
						// Line IDs are grouped by turnover group ID for the batched update.
						invoiceLinesForTurnoverGroup.compute(turnoverGroupValue.getTurnoverGroup().getID(), (turnoverGroupID, invoiceLineIDs) ->
								addInvoiceLineToList(invoiceLineIDs, turnoverGroupForInvoiceLine.getInvoiceline().getID()));
					}
				}
			}
			// writes the collected turnover groups after each processed line
			invoiceLinesForTurnoverGroup.entrySet().stream().forEach(this::updateTurnoverGroupForInvoiceLines);
		}
	}

	private Product extractProductFromInvoiceLine(TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing, Map<Long, Product> cachedProducts,
			TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine) throws ServerArchipelException {
		// Only line types 1, 2, 5, 7, 8, 9, 26 and 30 load a product. Other types return null and
		// keep their own group.
		final long invoiceLineTypeID = turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID();
		// only these invoice line types have a product to load
		if(invoiceLineTypeID != 1L &&
				invoiceLineTypeID != 2L &&
				invoiceLineTypeID != 5L &&
				invoiceLineTypeID != 7L &&
				invoiceLineTypeID != 8L &&
				invoiceLineTypeID != 9L &&
				invoiceLineTypeID != 26L &&
				invoiceLineTypeID != 30L) {

			return null;
		}

		return turnoverGroupForInvoiceLineProcessing.loadProductFromInvoiceLine(turnoverGroupForInvoiceLine, cachedProducts);
	}

    private void updateTurnoverGroupForInvoiceLines(Map.Entry<Long, List<Long>> entry) {
        try {
            // A failed batch update is only logged, with the group and line IDs; it does not stop
            // the other groups.
            pdInvoiceLine.updateTurnoverGroupForInvoiceLines(entry.getKey(), entry.getValue());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Could not update turnover group " + String.valueOf(entry.getKey()) + " for lines: " + Arrays.toString(entry.getValue().toArray()));
        }
    }

    /**
     * Used with Map.compute: creates the list the first time a turnover group is seen, then
     * appends to it.
     */
    private List<Long> addInvoiceLineToList(List<Long> invoiceLineIDs, long invoiceLineID) {
        if (invoiceLineIDs == null) {
            invoiceLineIDs = new ArrayList<>();
        }
        invoiceLineIDs.add(invoiceLineID);
        return invoiceLineIDs;
    }

    private void updateTurnoverGroupForInvoiceLine(ProxyCallbackProgressListenerWithLogger proxyPL,
            TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
            obvatia.bl.billing.TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS,
            InvoiceLine line, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
            Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes,
            boolean isTaxDefinitionUS, boolean hasVariableService)
            throws Exception {
        // Single-line variant in which the processing bean updates the line itself. A failure is
        // shown and rethrown.
        try {
            TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair,
                    turnoverGroupsPerSubtypesEmblem, turnoverGroups,
                    taxGroups, taxAuthoritiesUS,
                    line, turnoverGroupsPerLineTypes,
                    isTaxDefinitionUS, hasVariableService);
            turnoverGroupForInvoiceLineProcessing.updateTurnoverGroupForInvoiceLine(data);
        } catch (Exception ex) {
            if (proxyPL != null) {
                proxyPL.setMessage("\t\t" + ex.getMessage());
            }
            throw ex;
        }

    }

    private TurnoverGroupForInvoiceLineProcessingDTO extractTurnoverGroupForInvoiceLineProcessing(TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
            HashMap turnoverGroupsPerSubtypesEmblem, obvatia.bl.billing.TurnoverGroup[] turnoverGroups,
            List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceLine line,
            Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes,
            boolean isTaxDefinitionUS, boolean hasVariableServices) {
        // Reads customer and currency from the line's own header, so that header must be filled.
        // Defaults: obligated, not on customer level, line updated. Repair groups apply only to
        // line type 6 with VARIABLESERVICES, emblem groups to type 12.
        InvoiceHeader invoice = line.getInvoiceHeader();

        TurnoverGroupForInvoiceLineProcessingDTO data = new TurnoverGroupForInvoiceLineProcessingDTO();
        data.setInvoiceline(line);
        data.setTaxes(taxGroups);
        data.setTaxDefinitionUS(isTaxDefinitionUS);
        data.setTurnoverGroups(turnoverGroups);
        data.setCustomer(invoice.getCustomer());
        data.setCurrency(invoice.getCurrency());
        data.setTurnoverGroupObligated(true);
        data.setShouldDetermineTurnoverGroupOnCustomerLevel(false);
        data.setUpdateInvoiceLine(true);
        data.setTaxAuthoritiesUS(taxAuthoritiesUS);
        data.setTurnoverGroupsPerLineTypes(turnoverGroupsPerLineTypes);

        if (hasVariableServices && (int) line.getInvoiceLineType().getID() == 6) {
            data.setTurnoverGroupsPerSubtypesRepair(turnoverGroupsPerSubtypesRepair);
        } else if ((int) line.getInvoiceLineType().getID() == 12) {
            data.setTurnoverGroupsPerSubtypesEmblem(turnoverGroupsPerSubtypesEmblem);
        }
        return data;
    }

    private boolean contractPOChecks(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL,
            boolean invoiceSettled, InvoiceLine line, String iltDescription,
            ABSResourceBundle resSettlement,
            ArrayList<ContractPurchaseOrderLine> contractPOLineList)
            throws ServerArchipelException {

        // Shared message prefix naming the invoice, customer, line type description and line code.
        String message = resSettlement.getString("msgCompleteSettlement_42") + " " + resSettlement.getString("msgCompleteSettlement_34") + " " + invoice.getInvoiceNumber() + " " + resSettlement.getString("msgCompleteSettlement_35") + " " + invoice.getCustomer().getNumber() + " " + resSettlement.getString("msgCompleteSettlement_36") + " " + iltDescription + " " + line.getCode();
        ArrayList<InvoiceHeader> invHeaders;
        // PO required but missing on a line type other than 18: reject reason 1 is stored and the
        // invoice fails.
        if (invoice.getCustomer().getPoRequired() == 1 && line.getContractPO() == null && line.getInvoiceLineType().getID() != 18L)
        {
            invoice.setSettlementRejectReason(1);
            invHeaders = new ArrayList<>();
            invHeaders.add(invoice);
            pdInvoiceHeader.updateInvoicesForSettlementRejectReason(invHeaders, 1);
            proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_38"));
        invoiceSettled = false;
        }
        else if (line.getContractPO() != null) {
            pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
            // For purchase order types other than 0 and 3, the line price must equal the PO line
            // price, or reject reason 2 is stored.
            if(line.getContractPOLine() != null && (line.getContractPO().getContract().getPurchaseOrderType() != 0 && line.getContractPO().getContract().getPurchaseOrderType() != 3)) {
            loadContractPOLineFromList(line.getContractPOLine(), contractPOLineList);
            //the price has to match the price on the PO line
            if (line.getContractPOLine().getPrice() != line.getPrice()) {
                invoice.setSettlementRejectReason(2);
                invHeaders = new ArrayList<>();
                invHeaders.add(invoice);
                pdInvoiceHeader.updateInvoicesForSettlementRejectReason(invHeaders, 2);
                proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_39"));
                invoiceSettled = false;
            }
            }
            // Over the PO value: close action 0 fails the invoice, close action 1 only warns when
            // the value is positive, and other actions pass.
            if (line.getContractPO().getInvoicedAmount() > line.getContractPO().getValue()) {
                if (line.getContractPO().getCloseAction() == 0) {
                    proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " " + line.getContractPO().getPurchaseOrderNumber() + " " + resSettlement.getString("msgCompleteSettlement_41"));
                    invoiceSettled = false;
                } else if (line.getContractPO().getCloseAction() == 1 && line.getContractPO().getValue() > 0) {
                    proxyPL.setWarningMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " " + line.getContractPO().getPurchaseOrderNumber());
                }
            }
        }

        // Never set to true here, so a false from an earlier line stays false.
        return invoiceSettled;
    }

    private void createDelVarAndRentalQTY(DistributionPoint dip, Product product, SizeDefinition size,
            FinishingMethod finMethod, ProductListPerDistributionPoint plpdp,
            RentalQuantityAdjustment rentQty, DeliveryVariations delVar) {
        //rent qty
        rentQty.setProductListPerDistributionPoint(plpdp);
        // Links the still-empty product, size, finishing and PLPDP objects. IDs set later by the
        // caller reach rentQty and delVar through these references.
        rentQty.setRemark(null);
        //delvar
        delVar.setDistributionPoint(dip);
        delVar.setProduct(product);
        delVar.setSizeDefinition(size);
        delVar.setFinishingMethod(finMethod);
        delVar.setFixedAmount(false);
        delVar.setReference(null);
        delVar.setProcessed(false);
        delVar.setPackingNote(null);
        delVar.setCauseNote(null);
    }

    private ArrayList<InvoiceLine> getInvoiceLines(InvoiceHeader invoice)
            throws ServerArchipelException {
        SelectionCriteria sc;
        sc = new SelectionCriteria();
        sc.addEqualCondition("invoiceHeader",
                invoice.getID());
        // Loads all invoice lines of the header.
        return pdInvoiceLine.getCollection(sc, false, false, false, false, true,
                false, false, false);
    }

    private void setProcessStatusForDuplicatesTransaction(long routeControlId) throws ServerArchipelException {
        //if asset has been counted more times on multiple stops, set the status of the duplicate on processed
        pdRouteTransaction.setProcessStatusForDuplicatesTransaction(routeControlId);
    }

    private void processAllInvoicesAdjustments(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl, ABSResourceBundle resSettlement) throws ServerArchipelException {
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_48"));
        // Invoice adjustment route transactions, grouped by key, are handed to the mobile
        // invoicing bean.
        Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM = pdRouteTransaction.getRouteTransactionsForInvoiceAdjust(routeControl.getID());
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_49"));
        RAMobileInvoicing raMobileInvoicing = Main.getBean(RAMobileInvoicing.class);
        raMobileInvoicing.processAllInvoicesAdjDuringSettlement(proxyPL, allInvoiceAdjTransHM);
    }
    
    private void routeTransactionProcessingAndApproval(ProxyCallbackProgressListenerWithLogger proxyPL, boolean useRouteCheckInScreen, RouteControl routeControl, ABSResourceBundle resSettlement)
             throws ServerArchipelException {
        // INVOICELINEADJAPPROVERULE 1 processes invoice adjustments first. Without the check-in
        // screen, every transaction is approved here.
        if (getIntSettingValue("INVOICELINEADJAPPROVERULE") == 1) {
            processAllInvoicesAdjustments(proxyPL, routeControl, resSettlement);
        }
        if (!useRouteCheckInScreen) {
            pdRouteTransaction.approveAllTransForRouteControl(routeControl.getID(), "");
        }
        // Duplicates are marked before the contract, order, unique item and one-off steps run. The
        // bar advances twice, plus once per enabled module.
        setProcessStatusForDuplicatesTransaction(routeControl.getID());
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_45"));
        RouteContractTransactionProcessing routeContractTransactionProcessing = Main.getBean(RouteContractTransactionProcessing.class);
        routeContractTransactionProcessing.processRouteContractTransactions(proxyPL, routeControl);
        proxyPL.incrementBar();

        // process route order transactions
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_32"));
        RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
        // Passes this, so order processing can call back into the settlement methods.
        routeOrderTransProcessing.processRouteOrderTransactions(proxyPL, routeControl, this, routeControl.getDrivingDate());
        proxyPL.incrementBar();

        // UniqueItems transactions
        if (hasUNIQUEITEMSERVICE()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_46"));
            RouteUniqueItemServiceTransactionProcessing routeUIServiceTransProcessing = Main.getBean(RouteUniqueItemServiceTransactionProcessing.class);
            routeUIServiceTransProcessing.processUIServiceTransactions(proxyPL, routeControl);
            proxyPL.incrementBar();
        }

        // One-off order transactions
        if (hasROUTEASSISTANTONEOFFORDER()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_47"));
            RouteOneOffOrderTransactionProcessing routeOneOffOrderTransProcessing = Main.getBean(RouteOneOffOrderTransactionProcessing.class);
            routeOneOffOrderTransProcessing.processOneOffOrderTransactions(proxyPL, routeControl);
            proxyPL.incrementBar();
        }
    }


    private ArrayList<InvoiceHeader> getAllInvoiceHeadersForTheRouteControl(boolean hasContractPO, long currentRouteControlID) throws ServerArchipelException {
        SelectionCriteria sc2 = new SelectionCriteria();
        // With CONTRACTPO, a condition on the settled status ID is added to the route control
        // condition.
        sc2.addCondition("routeControl", 1, Long.valueOf(currentRouteControlID), 9);
        long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getCurrentLocale());
        if (hasContractPO) {
            sc2.addCondition("status", 2, Long.valueOf(statusSettledInvoiceID), 9);
        }
        return pdInvoiceHeader.getCollection(sc2, true);
    }

    /**
     * Module checks are asked again at each call, not cached.
     */
    private boolean hasVertexTax() {
        return hasModule(ABSModules.VERTEXTAX);
    }

    private boolean hasUNIQUEITEMSERVICE() {
        return hasModule(ABSModules.UNIQUEITEMSERVICE);
    }

    private boolean hasROUTEASSISTANTONEOFFORDER() {
        return hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
    }

    public RagReason getRagReasonCodeForProcessLostItems() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
        // First entry flagged with PROCESSLOSTITEMS Y, or null when there is none.
        ArrayList list = pdRagReason.getCollection(sc);
        RagReason ragReasonProcessLostItems = null;
        if (list != null && !list.isEmpty()) {
            ragReasonProcessLostItems = (RagReason) list.get(0);
        }
        return ragReasonProcessLostItems;
    }

    public ReasonCode getProcessLossItemsReasonCode() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("processlostitems", 1, "Y", 9);
        // First reason code flagged for processing lost items, or null.
        ArrayList list = pdReasonCode.getCollection(sc);
        ReasonCode reasonCodeProcessLostItems = null;
        if (list != null && !list.isEmpty()) {
            reasonCodeProcessLostItems = (ReasonCode) list.get(0);
        }
        return reasonCodeProcessLostItems;
    }

  private void checkARDetailsBalance(ProxyCallbackProgressListenerWithLogger proxyPL, long arTransID, InvoiceHeader invoice, ABSResourceBundle resSettlement) throws Exception {
        // A non-zero difference is shown with the currency code and then thrown, which fails the
        // invoice.
        double amountNotInBalance = pdARTransaction.getNotInBalanceAmount(arTransID);
        if (amountNotInBalance != 0) {
            proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_22") + " " + invoice.getInvoiceNumber() + " " + resSettlement.getString("msgCompleteSettlement_23") + " " + amountNotInBalance + invoice.getCurrency().getCode() + ".");
            throw new Exception(resSettlement.getString("msgCompleteSettlement_43"));
        }
    }

    private void createCashApplicationAndReloadArTransactionForPaymentAfterTriggers(long arTransIDForInvoiceD1, ARTransaction arTrans, InvoiceHeader invoice, boolean hasModuleUnfCustom, CashApplication ca)
            throws ServerArchipelException {
        ca.setCreditARTransaction(arTrans);
        ca.setDebitARTransaction(new ARTransaction(arTransIDForInvoiceD1));
        // Applies the smaller of the amount to pay and the cash collected. With UNFCUSTOM, the
        // payment's unapplied part replaces the cash. Example: 80 to pay with 100 cash gives 80;
        // an amount of zero creates nothing.
        double amount = getInvoiceTotalAmountToPay(invoice) < invoice.getCashCollected() ? getInvoiceTotalAmountToPay(invoice) : invoice.getCashCollected();
        if (hasModuleUnfCustom) {
          double openPaymentAmount = arTrans.getAmount() - arTrans.getTotalAppliedAmount();
          amount = getInvoiceTotalAmountToPay(invoice) < openPaymentAmount ? getInvoiceTotalAmountToPay(invoice) : openPaymentAmount;
        }
        if (amount != 0) {
            ca.setAmount(amount);
            ca.setApplyDate(Date.valueOf(LocalDate.now()));
            ca.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            ca.setApplySystemUserID(getCurrentSystemUser().getID());
            ca.setUnapplied_YN(false);
            ca.setUnapplyDate(null);
            ca.setUnapplySystemUserID(-1L);
            ca.setUnapplyTimestamp(null);
            ca.setOrigin((byte) 2);

            pdCashApplication.create(ca);

            //get cashApplications after triggers
            pdARTransaction.loadInfo(arTrans);
        }
    }

     private double getInvoiceTotalAmountToPay(InvoiceHeader invoice) {
        // Example: pay-this 100 with 30 of open payment used gives 70.
        return invoice.getPayThisAmount() - invoice.getOpenPaymentValueUsed();
    }

    private void createPaymentArTransaction(boolean hasBlueMartiniModule, ARTransactionType arType, long arTypeC5ID, RouteControl routeControl, ARTransaction arTrans, InvoiceHeader invoice) {
        //set header for C5 Payment
        arTrans.setDebitCredit("C");
        // Turns the same object into the C5 credit for the cash collected, drops the debit details
        // and marks it open.
        arType.setID(arTypeC5ID);
        arTrans.setARTransactionType(arType);
        arTrans.setAmount(invoice.getCashCollected());
        //remove the link to ar transaction details
        arTrans.setAllARTransactionDetails(null);
        arTrans.setIsOpen_YN(true);
        if (invoice.getCheckNumber() == null) {
            arTrans.setRemitIdentification("Settlement");
        } else {
            arTrans.setRemitIdentification(invoice.getCheckNumber());
        }
        // BLUEMARTINI on route 1000 with layout BM gives payment type 2 and the giro reference.
        // Otherwise the type is 0 without a check number and 1 with one.
        if (hasBlueMartiniModule && routeControl.getRoute().getRouteNumber() == 1000 && invoice.getFormLayoutCode().equals("BM")) {
            arTrans.setPaymenttype(2);
            arTrans.setRemark(invoice.getAcceptGiroReference());
        } else {
            arTrans.setRemark("Payment by route");
            if (invoice.getCheckNumber() == null) {
                arTrans.setPaymenttype(0);
            } else {
                arTrans.setPaymenttype(1);
            }
        }
        // The new ID, or -1 on failure, is stored on arTrans.
        long arTransID = createArTransactionWithExtraLog(arTrans, invoice);
        arTrans.setID(arTransID);
    }

    private void updatePackingNoteSpecialOrder(ProxyCallbackProgressListenerWithLogger proxyPL,
            long packingNoteIDForSpecialOrder, RouteControl newRouteControl, Stop stop) {
        try {
            // Only when a special-order packing note exists. Failures only produce a message.
            if (packingNoteIDForSpecialOrder > 0) {
                stop.getRouteControl().setRoute(newRouteControl.getRoute());
                pdPackingNote.updatePackingNoteWithStop(packingNoteIDForSpecialOrder, stop);
            }
        } catch (Exception erse) {
            proxyPL.setMessage("\t\t" + erse.getMessage());
        }
    }
	
	private void updateSoilTicketAndInvoice(InvoiceHeader invoice, RouteControl newRouteControl, Stop stop ) throws ServerArchipelException{
		// Pay-this goes back to prebilled and the reason is cleared before the invoice and soil
		// ticket get the new route control and stop.
		this.pdRoute.loadInfo(newRouteControl.getRoute());
		invoice.setPayThisAmount(invoice.getPreBilledAmount());
		invoice.setAdjustmentReason(null);		
		//update the invoiceHeader
		this.pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoice, newRouteControl, stop);
		//update soilTicket	
		this.pdSoilTicket.updateRouteControl(invoice.getInvoiceNumber(), newRouteControl, stop);
	}
	
	private Stop determineStop(InvoiceHeader invoice, RouteControl newRouteControl)throws ServerArchipelException {
		// Defaults are -1 and 0 when the invoice has no stop. The stop is searched by customer,
		// delivery point, contact, fee and route stop.
		long deliveyPointID = -1;
		long contactPersonID = -1;
		int deliveryFee = 0;
		long routeStopID = -1;
		Stop newStop = null;		
		if(invoice.getStop() != null ){
			this.pdStop.loadInfo(invoice.getStop());					
			if(invoice.getStop().getDeliveryPoint() != null){
				deliveyPointID = invoice.getStop().getDeliveryPoint().getID();
			}
			if(invoice.getStop().getContactPerson() != null){
				contactPersonID = invoice.getStop().getContactPerson().getID();
			}
			if(invoice.getStop().getRouteStop() != null){
				routeStopID = invoice.getStop().getRouteStop().getID();
			}	
			deliveryFee = invoice.getStop().getDeliveryFee();
		}
		//look for the stop in the route control			
		newStop = this.pdStop.getStopForCustomerForRoute(newRouteControl.getID(), invoice.getCustomer().getID(), deliveyPointID, contactPersonID, deliveryFee,routeStopID);		
		return newStop;
	}
	
	private int resetChargedForLossInvoiceLineUniqueItem(InvoiceHeader invoice, boolean chargeLossBasedOnStay, List<WearerInventory> wearerInv, double qtyToReset, int invoiceLineSubType) throws ServerArchipelException {
		// Replacement or decrease subtypes reset unique items and return their count; others reset
		// fixed info and return 0.
		if( isSubTypeReplacementOrDecrease(invoiceLineSubType)){
			return pdUniqueItem.resetChargedForLossInvoiceLine(wearerInv, invoice.getInvoiceDate(), chargeLossBasedOnStay, qtyToReset,LossChargesService.getAutomaticFlag(invoiceLineSubType));
		}		
		pdUniqueItemFixedInfo.resetChargedForLossInvoiceLine(wearerInv, qtyToReset);
		return 0;
	}
	
	private void resetChargeForLoss(InvoiceHeader invoice, boolean chargeLossBasedOnStay,int invoiceLineSubType, List<WearerInventory> wearerInv, double qtyToReset, int qtyUniqueReseted ) throws ServerArchipelException{
		// Example: 5 to reset with 3 unique items gives 2 for non-unique items. Otherwise all
		// garments of the wearer inventories are reset.
		if(qtyToReset > 0 && isSubTypeReplacementOrDecrease(invoiceLineSubType)){
			pdUniqueItemNonPool.resetChargedForLossFlag(wearerInv, chargeLossBasedOnStay, qtyUniqueReseted, invoice.getInvoiceDate(),true, LossChargesService.getAutomaticFlag(invoiceLineSubType));
			if(qtyToReset > qtyUniqueReseted ){
				qtyToReset = qtyToReset - qtyUniqueReseted;	
				pdNonUniqueItem.resetChargedForLoss(wearerInv, qtyToReset, invoice.getInvoiceDate(), LossChargesService.getAutomaticFlag(invoiceLineSubType));
			}
		}else{
			//otherwise reset the flags for all garments of the wearer inventories
			resetFlagsForAllGarmentsPerWearerInv(chargeLossBasedOnStay,wearerInv,qtyToReset);
		}		
	}
	
	//replacement or decrease invoice line subtypes
	private boolean isSubTypeReplacementOrDecrease(int invoiceLineSubType){
		return invoiceLineSubType == 36 || invoiceLineSubType == 39;
	}
	
	private int resetChargedForLossForReturnedItems(List<WearerInventory> wearerInventories) throws ServerArchipelException {
		// Fixed info is reset for all inventories; non-pool items only for the first matching
		// wearer inventory.
		this.pdUniqueItemFixedInfo.resetChargedForLossInvoiceLineForReturnedItems(wearerInventories);
		Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
		if (wearerInventory.isPresent()) {
			return this.pdUniqueItemNonPool.resetChargedForLossFlagForReturnedItems(wearerInventory.get().getID());
		}
		return 0;
	}
	

	private void resetFlagsForAllGarmentsPerWearerInv(boolean chargeLossBasedOnStay, List<WearerInventory> wearerInventories, double qtyToReset) throws ServerArchipelException {
		// Negative quantities count as 0; the non-unique reset gets what remains after the unique
		// items.
		qtyToReset = qtyToReset > 0 ? qtyToReset : 0;
		int qtyUniqueReseted = 0;
		Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
		if (wearerInventory.isPresent()) {
			qtyUniqueReseted = this.pdUniqueItemNonPool.updateChargedForLossToNo(wearerInventory.get().getID(), chargeLossBasedOnStay, qtyToReset);
		}
		this.pdNonUniqueItem.updateChargedForLossToNo(wearerInventories, (qtyToReset - qtyUniqueReseted)) ;
	}

	private Optional<WearerInventory> getWearerInventoryIDForUpdate(List<WearerInventory> wearerInventories) {
		// First wearer inventory with a loss line, a flag date other than the max date, or a
		// decrease above 0.
		return wearerInventories.stream().filter(wi ->  wi.getLossChargeInvoiceLine() != null || (wi.getDummyFlagStartDate() != null && (ABSDateUtils.compareSQLDates(wi.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0 || wi.getDecreaseInventory() > 0) )).findFirst();		
	}
	
	/**
	 * Creates the EDI record (record type 2) for an invoice line.
	 * @param pdEDIOInvoice
	 * @param invoice
	 * @param il
	 * @throws ServerArchipelException
	 */
	private void createEdiRecordForInvoiceLine(PDEDI_O_Invoice pdEDIOInvoice, InvoiceHeader invoice, InvoiceLine il)throws ServerArchipelException {
		// Record type 2 for each line. The line must carry a contract PO and a PO line.
		EDI_O_Invoice ediOInvoice = new EDI_O_Invoice();
		ediOInvoice.setSupplierId(19723535L);
		ediOInvoice.setTransactionSetID(870);
		ediOInvoice.setRecordTypeID(2);
		ediOInvoice.setShipmentID(invoice.getInvoiceNumber());
		ediOInvoice.setInvoiceNumber(invoice.getInvoiceNumber());
		ediOInvoice.setContractNumber("3CMROP-13-B-0019");
		ediOInvoice.setContractLineNumber(0);
		ediOInvoice.setUspsOrderNumber(il.getContractPO().getPurchaseOrderNumber());
		ediOInvoice.setSupplierOrderNumber(String.valueOf(invoice.getInvoiceNumber()));
		ediOInvoice.setUspsOrderLine(il.getContractPOLine().getLineNumber());
		ediOInvoice.setUnitOfMeasure("EA");
		ediOInvoice.setInvoiceQuantity(il.getBilledQty());
		ediOInvoice.setInvoiceAmount(il.getAmount());
		if (il instanceof InvoiceLineProduct) {
			ediOInvoice.setShipmentQuantity(((InvoiceLineProduct) il).getDeliveredQty());
		}
		ediOInvoice.setShipmentTax(0.0);
		ediOInvoice.setShipmentFreight(0);
		ediOInvoice.setItemSerialNumber("");
		ediOInvoice.setPropertyControlNo("");
		pdEDIOInvoice.create(ediOInvoice);

	}

/**
* Creates the EDI record (record type 1) for an invoice header.
* @param pdEDI_O_Invoice
* @param invoice
* @throws ServerArchipelException
*/ 
private void createEdiRecordForInvoiceHeader(PDEDI_O_Invoice pdEDI_O_Invoice, InvoiceHeader invoice)throws ServerArchipelException {
	// Record type 1 for each invoice, filled from the customer's invoice address and store number.
	EDI_O_Invoice edi_O_Invoice = new EDI_O_Invoice();
	edi_O_Invoice.setSupplierId(19723535L);
	edi_O_Invoice.setTransactionSetID(870);

	edi_O_Invoice.setRecordTypeID(1);
	edi_O_Invoice.setShipmentID(invoice.getInvoiceNumber());
	edi_O_Invoice.setShipmentCity(invoice.getCustomer().getInvoiceAddress().getCity());
	edi_O_Invoice.setShipmentZipCode(invoice.getCustomer().getInvoiceAddress().getState());
	edi_O_Invoice.setTrackingNumber("");
	edi_O_Invoice.setBillofLadingNumber("");
	edi_O_Invoice.setCarrierInvoiceNumber("");
	edi_O_Invoice.setCarrierId("");
	edi_O_Invoice.setShipDate(ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
	edi_O_Invoice.setFedstripNumber(invoice.getCustomer().getCustomerExtraInfo().getStoreNumber());
	edi_O_Invoice.setTransactionStatus("P");
	pdEDI_O_Invoice.create(edi_O_Invoice);
}
	

   /**
	 * Updates the install date for contract customers of the given customer
	 * @param settingSettlementActive
	 * @param invoice 
	 * @param arTrans
	 */
	public void updateContractCustomerInstallDateAndContractDates(boolean settingSettlementActive, InvoiceHeader invoice, ARTransaction arTrans) throws ServerArchipelException{
		//Only when there are active contract customers without install date, and only if the AR transaction amount is > 0
		if (settingSettlementActive && pdContractCustomer.existsActiveContractCustomerWithoutInstallDate(invoice.getCustomer().getID())
				&& arTrans.getAmount() > 0) {

			// Both settings are read once for all contract customers.
			int ssContractStartDateControl = getIntSettingValue("CONTRACTSTARTDATECONTROL");

			int ssContractEndDateControl = getIntSettingValue("CONTRACTENDDATECONTROL");

			Map<Long, Long> contractCustomerList = pdInvoiceHeader.getContractCustomersForCustomerID(invoice.getCustomer().getID());
			// The install date is set for each contract customer. Contract dates change only when
			// no other customer of that contract has an install date. Errors are printed, and the
			// loop goes on.
			contractCustomerList.entrySet().forEach(contractCustomerInfo -> {
				try {
					pdContractCustomer.updateInstallDate(contractCustomerInfo.getKey(), ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
					if(!pdContract.hasOtherCustomersWithInstallDate(contractCustomerInfo.getKey(), contractCustomerInfo.getValue())) {
						updateContractDates(invoice, ssContractStartDateControl, ssContractEndDateControl, contractCustomerInfo);
					} 
				} catch (ServerArchipelException e) {
					e.printStackTrace();
				}					
			});
		}		
	}
	
	private void updateContractDates(InvoiceHeader invoice, int ssContractStartDateControl, int ssContractEndDateControl, Map.Entry<Long, Long> contractCustomerInfo)
			throws ServerArchipelException {
		//Get the contractDTO for the contract of the contractCustomer
		ContractDTO contract =pdContract.getContractMinimalInfo(contractCustomerInfo.getValue());
		if(contract != null) {
			// End-date control 1 updates the product end dates, either setting updates the
			// contract dates, and start-date control 1 updates the PO dates.
			if(ssContractEndDateControl == 1) {
				pdContractProduct.updateContractProductsEndDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractEndDateControl== 1);
			}
			//Update contract dates, if settings require it
			if(ssContractStartDateControl == 1 || ssContractEndDateControl == 1) {
				pdContract.updateContractDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractStartDateControl== 1, ssContractEndDateControl== 1);
			}
			if (ssContractStartDateControl == 1) {
				pdContractPurchaseOrder.updateContractPurchaseOrdersStartDateEndDate(contract,  ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
			}
		}
	}
	
	/**
	 * If prepAndEmbChargeOn1stInv is 1 or 2, the invoice is of type 1 and has an amount to pay,
	 * the wearer install date is updated.
	 * @param settlementActive
	 * @param prepAndEmbChargeOn1stInv
	 * @param invoice
	 */
	private void updateWearerInstallDate(boolean settlementActive, int prepAndEmbChargeOn1stInv, InvoiceHeader invoice) throws ServerArchipelException{
		// Only with settlement active, setting 1 or 2, an invoice of type 1 and a positive amount.
		// Errors are handled, not thrown.
		if (settlementActive && (prepAndEmbChargeOn1stInv == 1 || prepAndEmbChargeOn1stInv == 2)
				&& invoice.getInvoiceType() == 1 && invoice.getPayThisAmount() > 0.0) {			
			try {
				this.pdWearer.updateWearerInstallDate(invoice);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}		
	}
	
	private void updateFirstServiceDate(boolean settlementActive, InvoiceHeader invoice) throws ServerArchipelException {
		// Same guard without the setting; errors are handled, not thrown.
		if (settlementActive && invoice.getInvoiceType() == 1  &&  invoice.getPayThisAmount() > 0.0) {

			try {
				this.pdCustomer.updateFirstServiceDate(invoice.getCustomer().getID(), invoice.getInvoiceDate());
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * createARDetails
	 *
	 * @param invoiceHeaderID 
	 * @param invoicelines
	 * @param arTransBU
	 * @param updateArTrans if true the AR details are stored in PROCESSINGBCI
	 * @return List<ARTransactionDetail> all details that will be added for the given invoicelines
	 */
	public List<ARTransactionDetail> createARDetails(long invoiceHeaderID, ArrayList<InvoiceLine> invoicelines, BusinessUnit arTransBU, boolean updateArTrans) {
		if(ABSCollectionsUtils.isEmpty(invoicelines)){
			return new ArrayList<>();
		}
		List<ARTransactionDetail> arDetails = new ArrayList<>();
		// Only lines with a turnover group that are extended produce details.
		invoicelines.stream().filter(line -> line.getTurnoverGroup() != null && line.isExtend()).forEach(line-> buildARTRansactionDetailForInvoiceLine(line, arTransBU, arDetails));
		if (updateArTrans) {
			stareARTransactionDetails(invoiceHeaderID, arDetails);
		}
		return arDetails;
	}
	
	protected void buildARTRansactionDetailForInvoiceLine(InvoiceLine line, BusinessUnit arTransBU, List<ARTransactionDetail> arDetails) {
		// Amounts are summed per turnover group and business unit. Example: lines of 30 and 20 on
		// group A and unit 1 give one detail of 50.
		double amount = (line.getAdjustmentReason() != null) ? line.getAdjustmentAmount() : line.getAmount();
		boolean exists = false;
		if(arDetails != null && !arDetails.isEmpty()){
			for(ARTransactionDetail detail : arDetails){
				BusinessUnit bu = (line.getProcessingBusinessUnit() != null) ?line.getProcessingBusinessUnit() : arTransBU;
				if(detail.getTurnoverGroup().getID() == line.getTurnoverGroup().getID() && detail.getBusinessUnit().getID() == bu.getID()){//if there exists an artransdetail record on the same turnovergroup and business unit
					exists = true;//addition should be added to the existing artransdetail
					detail.setAmount(amount+detail.getAmount());
					break;
				}
			}
		}
		if(!exists){
			ARTransactionDetail detail = new ARTransactionDetail();
			detail.setTurnoverGroup(line.getTurnoverGroup());
			detail.setAmount(amount);
			detail.setDbFlag('I');
			detail.setBusinessUnit((line.getProcessingBusinessUnit()!=null) ?line.getProcessingBusinessUnit() : arTransBU);
			if (arDetails != null) {
				arDetails.add(detail);
			}
		}
	}
	
	protected void stareARTransactionDetails(long invoiceHeaderID, List<ARTransactionDetail> arDetails) {
		ARTransaction artrans = null;
		try {
			// Errors are only logged, with the AR transaction ID or -1.
			long artransID = pdARTransaction.getARTransactionIDByInvoiceHeaderId(invoiceHeaderID);
			artrans = new ARTransaction(artransID);
			artrans.setAllARTransactionDetails(arDetails);
			pdARTransaction.storeDetailsInProcessBCI(artrans);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLog("Error in creating ar details for artrans: " + (artrans != null ? artrans.getID() : -1L));
		}
	}

	private ReasonCode getReasonCode(ArrayList reasonCodes, long reasonCodeID){
		// Linear scan; returns null for an unknown ID.
		Iterator it = reasonCodes.iterator();
		ReasonCode r;
		while(it.hasNext()){
			r = (ReasonCode)it.next();
			if (r.getID() == reasonCodeID){
				return r;
			}
		}
		return null;
	}

	public ArrayList<RentalQuantityAdjustment> getRentalQtyAdjustmentQty(long plpdpID, Date adjDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistributionPoint", 1, plpdpID, 9);
		sc.addCondition("adjustmentDate", 1, adjDate, 9);
		return pdRentalQuantityAdjustment.getCollection(sc);
	}

	public void updateRentalQtyAdjustment(RentalQuantityAdjustment rentQty)throws ServerArchipelException{
		try {
			// A duplicate key adds to the existing row. Example: 4 + 3 gives 7.
			pdRentalQuantityAdjustment.create(rentQty, false);
		} catch (UniqueConstrainedException ex){
			// retrieve existing entity
			ArrayList<RentalQuantityAdjustment> al = getRentalQtyAdjustmentQty(rentQty.getProductListPerDistributionPoint().getID(), rentQty.getAdjustmentDate());
			if (al != null && !al.isEmpty()){
				Iterator<RentalQuantityAdjustment> it = al.iterator();
				RentalQuantityAdjustment existingRentQty = it.next();

				// update existing entity
				long id = existingRentQty.getID();
				int q = existingRentQty.getQuantity();
				rentQty.setID(id);
				rentQty.setQuantity(rentQty.getQuantity() + q);
				rentQty.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				rentQty.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
				try {
					pdRentalQuantityAdjustment.store(rentQty);
				}catch(Exception e){
					ExceptionHandlerServer.handle(e);
				}
			}
		}
		// Autosoil is updated for the PLPDP after a create or a merge.
		productService.updateAutosoilForPLPC(rentQty.getProductListPerDistributionPoint().getID());
	}

	public void updateDeliveryVariations(DeliveryVariations delVar)throws ServerArchipelException{
		// Origin 8 replaces any value the caller set.
		delVar.setOrigin(8);
		pdDeliveryVariations.createOrStoreDV(delVar, true);
	}
	
	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException {
		// Locks the route control, loads it, and processes the ticket for its route.
		pdRouteControl.lockRouteControl(routeControlID);
		RouteControl routeControl = new RouteControl(routeControlID);
		this.pdRouteControl.loadInfo(routeControl);
		processCompleteSoilHeader(routeControl.getRoute().getID(), soilTicket, false,-1,null,null);
	
	}

    public void processCompleteSoilHeaderBagTag(final SoilCount soilHeader, boolean recordOnSiteInventory, final long customerID) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        final long dipID = soilHeader.getDistributionPoint().getID();
        if (soilHeader.getBagTag() != null) {
            pdBagTag.load(soilHeader.getBagTag());
        }

        List soilLines = soilHeader.getAllSoilLines();
        if (soilLines != null && !soilLines.isEmpty()) {
            Iterator itl = soilLines.iterator();
            while (itl.hasNext()) {
                SoilCountLine soilLine = (SoilCountLine) itl.next();
                pdSoilCountLine.load(soilLine);

                // Only counts since the last processing are used. Example: keypad 10 with 6
                // processed gives 4.
                int noSoilCount = soilLine.getCountKeyPad() - soilLine.getProcessedSoilCount();
                if (noSoilCount == -999) {
                    noSoilCount = 0;
                }
                int noHeavySoil = soilLine.getCountHeavySoil() - soilLine.getProcessedHeavySoil();
                int noCleanReturn = soilLine.getCountCleanReturn() - soilLine.getProcessedCleanReturn();

                // Lines without any change are skipped.
                if (noSoilCount == 0 && noHeavySoil == 0 && noCleanReturn == 0){
                    continue;
                }

                //soil history for the soil count
                final int qtySoil = noSoilCount + noHeavySoil + noCleanReturn;
                try {
                    writeUpdateSoilHistory(soilHeader, soilLine, customerID, dipID, qtySoil, 0, noHeavySoil, noCleanReturn, 0);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
                // The whole qtySoil goes to the returned quantity.
                long plpcID = this.pdProductListPerCustomer.getMostRecentInactivePLPC(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
                if (plpcID > -1) {
                    pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtySoil);
                }

                try {
                    writeDeliveryVariationsSoilCountBagTag(soilHeader, soilLine, noSoilCount, noHeavySoil, noCleanReturn, res);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // OnSiteInventory
                if (recordOnSiteInventory && qtySoil != 0) {
                    try {
                        pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID,
                                dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(),
                                soilLine
                                .getFinishingMethod().getID(),
                                4,
                                null, -qtySoil);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
        }

        /*update the Soil Lines*/
        Iterator it = soilHeader.getAllSoilLines().iterator();
        // After all lines, the processed counts are set to the current counts, so the next call
        // starts from a difference of zero.
        while (it.hasNext()) {
            final SoilCountLine scl = (SoilCountLine) it.next();
            scl.setProcessedSoilCount(scl.getCountKeyPad());
            scl.setProcessedHeavySoil(scl.getCountHeavySoil());
            scl.setProcessedCleanReturn(scl.getCountCleanReturn());
            scl.setDbFlag('U');
        }
        try {
            // A RecordChangedException reloads the lines into the header.
            pdSoilCountLine.storeAll(soilHeader.getID(), soilHeader.getAllSoilLines());
        } catch (RecordChangedException ex) {
            List newSoilCountLines = pdSoilCountLine.loadAll(soilHeader.getID());
            BillingService.reloadSoilLines(newSoilCountLines, soilHeader.getAllSoilLines(), soilHeader, 0, true);
        }

        if (soilHeader.getBagTag() != null) {
            final BagTag bt = soilHeader.getBagTag();

            // Sets bag tag status 1. When no bags remain on the stop, the stop, the route control
            // and next week's route control are updated.
            pdBagTag.updateColumn("BAGTAG", "STATUS", bt.getID(), Integer.valueOf(1));

            if (bt.getStop() != null) {
                final int nrBags = pdBagTag.getNumberOfBagsAttachedToStop(bt.getStop().getID());

                if (nrBags == 0) {
                    //soil count has been processed
                    pdStop.updateColumn("STOP", "SORTINGSTATUS", bt.getStop().getID(), Integer.valueOf(3));
                    //mark the soil count of the route control as processed and create next week's route control if needed
                    if (bt.getStop().getRouteControl() != null) {
                        final RouteControl routeControl = bt.getStop().getRouteControl();
                        this.pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(3));
                        this.pdRouteControl.loadInfo(routeControl);
                        this.pdRoute.loadInfo(routeControl.getRoute());
                        if (routeControl.getRoute().getDriver() != null) {
                            this.pdEmployee.loadInfo(routeControl.getRoute().getDriver());
                        }
                        RouteControl nextWeekRouteControl = this.pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
                        final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
                        // Same creation rule as in completeSoilTicketsForOneRouteControl.
                        if (nextWeekRouteControl == null && (settingRouteControl == 3 || settingRouteControl == 4)) {
                            try {
                                this.billingService.createRouteControl(routeControl, false);
                            } catch (UniqueConstrainedException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    public Date processCompleteSoilHeader(final long routeID, SoilHeader soilHeader, boolean futureDeliveryDate, long cleanroomBatchID,
            String customerContainer, Date requiredSterilizationDate) throws ServerArchipelException {
        return processCompleteSoilHeader(routeID, soilHeader, futureDeliveryDate, false, cleanroomBatchID, customerContainer, requiredSterilizationDate);
    }

    public Date processCompleteSoilHeader(final long routeID, SoilHeader soilHeader, boolean futureDeliveryDate, boolean isFromRouteAssistant,
            long cleanroomBatchID, String customerContainer, Date requiredSterilizationDate) throws ServerArchipelException {
        // Returns the last delivery date written, or null when there are no lines or no
        // variations.
        Date date = null;
        final List<SoilLine> soilLines = soilHeader.getAllSoilLines();
        if (soilLines == null || soilLines.isEmpty()) {
            return date;
        }

        final DataForProcessSoilDTO dataProcessSoilDTO = getDataInfoForProcessSoilDTO(soilHeader);
        final Date drivingDate = getDrivingDateForWritingDV(soilHeader);

        for (SoilLine soilLine : soilLines) {
            // A count of -999 adds 0; lines with nothing counted are skipped.
            int qtyCounted = soilLine.getCounted() == -999 ? 0 : soilLine.getCounted();
            int qtyAbused = soilLine.getAbused() == -999 ? 0 : soilLine.getAbused();

            if (qtyCounted == 0 && qtyAbused == 0 && soilLine.getRejectedTyped() == 0 && soilLine.getShortageTyped() == 0) {
                continue;
            }

            //soil history for the soil count
            final int qtySoil = qtyCounted + qtyAbused;
            try {
                writeUpdateSoilHistory(soilHeader, soilLine, dataProcessSoilDTO.getCustomerID(), dataProcessSoilDTO.getDistributionPointID(), qtySoil, qtyAbused, 0, 0, 0);

                if (!soilLine.isUnrelatedLoan()) {
                    long plpcID = this.pdProductListPerCustomer.getMostRecentInactivePLPC(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
                    if (plpcID > -1) {
                        // When an inactive entry is found, only the counted quantity is credited,
                        // not the abused one.
                        pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtyCounted);
                    } else {
                        DeliveryVariations dvSoilCount = deliveryVariatonForSoilProcessing.writeDeliveryVariationsSoilCount(soilHeader,
                                soilLine, routeID, qtySoil, qtyAbused, drivingDate, futureDeliveryDate,
                                isFromRouteAssistant, 0, cleanroomBatchID, dataProcessSoilDTO);

                        date = dvSoilCount.getDeliveryDate();
                        Route route = null;
                        // With ROUTECONTROLCREATION 3 or 4, or a cleanroom batch, the date moves
                        // to the next delivery and a route control may be created.
                        final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
                        if (settingRouteControl == 3 ||
                                settingRouteControl == 4 || cleanroomBatchID > 0) {
                            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
                            date = deliverySchemeProcedures.getNextDeliveryDate(date, dataProcessSoilDTO.getCustomerID(), dataProcessSoilDTO.getDepartmentID(),
                                    soilLine.getProduct().getTypeOfMerchandise(), true, -1, true);
                            route = getRouteAndCreateNewRcForRelatedLoanSoil(isFromRouteAssistant, date, dataProcessSoilDTO, soilLine,
                                    settingRouteControl, deliverySchemeProcedures);
                        }

                        // Collects the batch values for the cleanroom processing.
                        CleanRoomBachCountContentDTO cleanRoomBatchDto = new CleanRoomBachCountContentDTO();
                        cleanRoomBatchDto.setCleanroomBatchID(cleanroomBatchID);
                        cleanRoomBatchDto.setCustomerContainer(customerContainer);
                        cleanRoomBatchDto.setQtySoil(qtySoil);
                        cleanRoomBatchDto.setRequiredSterilizationDate(requiredSterilizationDate);
                        cleanRoomBatchDto.setDvSoilCount(dvSoilCount);
                        cleanRoomBatchDto.setRoute(route);
                        processSoilCountCleanRoomBatch(soilHeader, soilLine, dataProcessSoilDTO.getCustomerID(), cleanRoomBatchDto);
                    }
                } else {
                    pdUnrelatedLoan.processUnrelatedLoan(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), qtySoil, dataProcessSoilDTO.getReferenceNumberUnrelatedLoan(), "returnedqty", true, soilHeader.getCountDate());
                }

                updateOnSiteInventoryWhenProcessingSoil(soilHeader, dataProcessSoilDTO, soilLine, qtyCounted, qtyAbused);
            } catch (Exception e) {
                // Errors are handled per line, and the loop continues.
                ExceptionHandlerServer.handle(e);
            }
        }
        // Only soil counts update the stops.
        if (soilHeader instanceof SoilCount) {
            this.pdStop.updateStopsForCompleteSoilCount(dataProcessSoilDTO.getDistributionPointID());
        }
        return date;
    }

    public void processRegularAndAbusedSoilCounts(SoilCount soilCount) throws ServerArchipelException {
        final List<SoilCountLine> soilLines = soilCount.getAllSoilLines();
        if (ABSCollectionsUtils.isEmpty(soilLines)) {
            return;
        }

        final DataForProcessSoilDTO dataProcessSoilDTO = getDataInfoForProcessSoilDTOForSoilCount(soilCount);

        for (SoilLine soilLine : soilLines) {

            int qtyCounted = soilLine.getCounted() == -999 ? 0 : soilLine.getCounted();
            int qtyAbused = soilLine.getAbused() == -999 ? 0 : soilLine.getAbused();

            // Lines with nothing counted or abused are skipped.
            if (qtyCounted == 0 && qtyAbused == 0) {
                continue;
            }

            //soil history for the soil count
            final int qtySoil = qtyCounted + qtyAbused;
            try {
                writeUpdateSoilHistory(soilCount, soilLine, dataProcessSoilDTO.getCustomerID(),
                        dataProcessSoilDTO.getDistributionPointID(),
                        qtySoil, qtyAbused, 0, 0, 0);

                if (!soilLine.isUnrelatedLoan()) {
                    long inactivePlpcID = this.pdProductListPerCustomer.getMostRecentInactivePLPC(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilCount.getCountDate());
                    if (inactivePlpcID > -1) {
                        pdProductListPerCustomer.increaseQuantityReturnedWith(inactivePlpcID, qtyCounted);
                    } else {
                        // Soil counts write with route -1 and today's date.
                        DeliveryVariations dvSoilCount = this.deliveryVariatonForSoilProcessing.writeDeliveryVariationsSoilCount(soilCount,
                                soilLine, -1, qtySoil, qtyAbused, Date.valueOf(LocalDate.now()), false, false, 0, -1, dataProcessSoilDTO);
                        createNewRouteControlForTheNextDelivery(dvSoilCount.getDeliveryDate(), dataProcessSoilDTO, soilLine);
                    }
                } else {
                    this.pdUnrelatedLoan.processUnrelatedLoan(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(),
                            soilLine.getSizeDefinition().getID(), qtySoil, dataProcessSoilDTO.getReferenceNumberUnrelatedLoan(),
                            "returnedQty", true, soilCount.getCountDate());
                }
                updateOnSiteInventoryWhenProcessingSoil(soilCount, dataProcessSoilDTO, soilLine, qtyCounted, qtyAbused);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private void createNewRouteControlForTheNextDelivery(Date date, DataForProcessSoilDTO dataProcessSoilDTO, SoilLine soilLine) throws ServerArchipelException {
        final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
        // A new route control is created only with setting 3 or 4.
        if (settingRouteControl == 3 ||
                  settingRouteControl == 4) {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            date = deliverySchemeProcedures.getNextDeliveryDate(date, dataProcessSoilDTO.getCustomerID(), dataProcessSoilDTO.getDepartmentID(),
                    soilLine.getProduct().getTypeOfMerchandise(), true, -1, true);
            RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(date, dataProcessSoilDTO.getCustomerID(), -1, null, 0);
            if (routeStop != null) {
                createNewRouteControlWhenProcessingSoil(date, routeStop.getRoute().getPlant(), routeStop.getRoute(), settingRouteControl);
            }
        }
    }

    private Route getRouteAndCreateNewRcForRelatedLoanSoil(boolean isFromRouteAssistant, Date date, DataForProcessSoilDTO dataProcessSoilDTO,
            SoilLine soilLine, int settingRouteControl, DeliverySchemeProcedures deliverySchemeProcedures) throws ServerArchipelException {
        // from the route assistant, use the plant of the process business unit of the product
        Route route = null;
        // From the route assistant, the processing plant is used; otherwise -1.
        long processingPlantId = isFromRouteAssistant ? pdPlant.getPlantForBusinessUnit(pdCustomerActivities.getProcessBUForProduct(dataProcessSoilDTO.getCustomerID(),
                    soilLine.getProduct().getID())) : -1;
        RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(date, dataProcessSoilDTO.getCustomerID(), -1, new Plant(processingPlantId), 0);
        if (routeStop != null) {
            route = routeStop.getRoute();
            Plant plant = isFromRouteAssistant ? new Plant(processingPlantId) : route.getPlant();
            createNewRouteControlWhenProcessingSoil(date, plant, route, settingRouteControl);
        }
        return route;
    }

    private void updateOnSiteInventoryWhenProcessingSoil(SoilHeader soilHeader, String referenceNumber, DataForProcessSoilDTO custDtDipDTO, SoilLine soilLine, int qtyCounted, int qtyAbused) throws ServerArchipelException {
        updateOnSiteInventoryWhenProcessingSoil(soilHeader, custDtDipDTO, soilLine, qtyCounted, qtyAbused);
    }

    private void updateOnSiteInventoryWhenProcessingSoil(SoilHeader soilHeader, DataForProcessSoilDTO custDtDipDTO, SoilLine soilLine,
            int qtyCounted, int qtyAbused) throws ServerArchipelException {
        // Falls back to false when the setting cannot be read.
        boolean recordOnSiteInventory = false;
        try {
            recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        if (!recordOnSiteInventory) {
            return;
        }

        // OnSiteInventory
        if (qtyCounted + qtyAbused != 0) {
            // Type 4 for counted plus abused.
            try {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                        soilHeader.getCountDate(),
                        custDtDipDTO.getCustomerID(),
                        custDtDipDTO.getDistributionPointID(),
                        soilLine.getProduct().getID(),
                        soilLine.getSizeDefinition().getID(),
                        soilLine.getFinishingMethod().getID(),
                        4,
                        custDtDipDTO.getReferenceNumber(),
                        -(qtyCounted + qtyAbused));

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // OnSiteInventory
        if (soilLine.getShortageTyped() != 0) {
            try {

                // Type 10 for the shortage.
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                        soilHeader.getCountDate(),
                        custDtDipDTO.getCustomerID(),
                        custDtDipDTO.getDistributionPointID(),
                        soilLine.getProduct().getID(),
                        soilLine.getSizeDefinition().getID(),
                        soilLine.getFinishingMethod().getID(),
                        10,
                        custDtDipDTO.getReferenceNumber(),
                        -soilLine.getShortageTyped());


            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // OnSiteInventory
        if (soilLine.getRejectedTyped() != 0) {
            try {
                // Type 11 for the rejected quantity.
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                        soilHeader.getCountDate(),
                        custDtDipDTO.getCustomerID(),
                        custDtDipDTO.getDistributionPointID(),
                        soilLine.getProduct().getID(),
                        soilLine.getSizeDefinition().getID(),
                        soilLine.getFinishingMethod().getID(),
                        11,
                        custDtDipDTO.getReferenceNumber(),
                        -soilLine.getRejectedTyped());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private void processSoilCountCleanRoomBatch(SoilHeader soilHeader, SoilLine soilLine, long customerID,
                                                CleanRoomBachCountContentDTO dto) throws ServerArchipelException {
        // Only soil counts go on.
        if (!(soilHeader instanceof SoilCount soilCount)) {
            return;
        }
        SoilCountLine scl = (SoilCountLine) soilLine;
        if (dto.getCleanroomBatchID() > 0 && scl.getPlpc() != null) {
            cleanRoomBatchForSoilProcessing.processingForCleanroomBatch(soilCount, scl, customerID, dto);
        }
    }
    private Date getDrivingDateForWritingDV(SoilHeader soilHeader) throws ServerArchipelException {
        // Today for counts; the route control's driving date for tickets.
        Date date = Date.valueOf(LocalDate.now());
        if (soilHeader instanceof SoilTicket) {
            SoilTicket st = (SoilTicket) soilHeader;
            RouteControl routeControl = st.getRouteControl();
            // Get driving date from the route control for DV
            date = pdRouteControl.getDrivingDate(routeControl.getID());
        }
        return date;
    }
    private void createNewRouteControlWhenProcessingSoil(Date date, Plant plant, Route route,
                                                         int settingRouteControl) throws ServerArchipelException {
        // A route control is created only when none exists for the route and date.
        if (settingRouteControl == 3 || settingRouteControl == 4) {
            RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), date);
            if (rc == null) {
                PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
                packingNoteGenerator.createNewRouteControl(route, date, plant, 1, true);
            }
        }
    }
    private DataForProcessSoilDTO getDataInfoForProcessSoilDTO(SoilHeader soilHeader) throws ServerArchipelException {
        if (soilHeader instanceof SoilTicket) {
            return this.getDataInfoForProcessSoilDTOForSoilTicket((SoilTicket) soilHeader);
        }
        if (soilHeader instanceof SoilCount) {
            return this.getDataInfoForProcessSoilDTOForSoilCount((SoilCount) soilHeader);
        }
        // Other header types get -1 IDs.
        return new DataForProcessSoilDTO(-1, -1, -1, -1);

    }
    protected void writeUpdateSoilHistory(SoilHeader soilHeader, SoilLine soilLine, long customerID, long dipID,
                                          int qtySoil, int qtyAbused, int qtyHeavySoil, int qtyCleanReturn, int qtyLoss) throws Exception {
        SoilHistory sh = new SoilHistory();
        Date receivingDate = null;
        // The receiving date comes from the ticket's invoice date or the count date.
        if (soilHeader instanceof SoilTicket) {
            receivingDate = ((SoilTicket) soilHeader).getInvoiceDate();
        }

        if (soilHeader instanceof SoilCount) {
            receivingDate = soilHeader.getCountDate();
        }
        int dayNumber = ABSDateUtils.getABSDayOfWeek(receivingDate);
        int weekNumber = ABSDateUtils.getWeekNumber(receivingDate);
        int yearNumber = ABSDateUtils.getYearNumberOfWeek(receivingDate);

        sh.setCustomerLink(new CustomerLink(customerID));
        sh.setDistributionPoint(new DistributionPoint(dipID));
        sh.setProductLink(new ProductLink(soilLine.getProduct().getID()));
        sh.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
        sh.setProcessBusinessUnit(new BusinessUnit(soilHeader.getProcessBusinessUnit().getID()));
        sh.setReceivingDate(receivingDate);
        sh.setYear(yearNumber);
        sh.setWeek(weekNumber);
        sh.setDayNumber(dayNumber);
        sh.setInvoiceHeader(null);
        if (soilHeader instanceof SoilCount) {
            if (((SoilCount) soilHeader).getBagTag() != null) {
                sh.setBagTag(((SoilCount) soilHeader).getBagTag());
            }
        }
        // The invoice business unit falls back to the processing unit.
        long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(sh.getCustomerLink().getID(),
                sh.getProductLink().getID(), sh.getProcessBusinessUnit().getID());
        if (invoiceBusinessUnitID > 0) {
            sh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
        } else {
            sh.setInvoiceBusinessUnit(sh.getProcessBusinessUnit());
        }
        SoilHistory soilHistoryOLD = null;
        soilHistoryOLD = pdSoilHistory.getUnique(sh, true);

        // Example: an existing soil quantity of 10 plus 4 gives 14.
        if (soilHistoryOLD.getID() == -1) {
            sh.setQuantitySoil(qtySoil);
            sh.setQuantityAbused(qtyAbused);
            sh.setQuantityHeavySoil(qtyHeavySoil);
            sh.setQuantityCleanReturn(qtyCleanReturn);
            sh.setQuantityLoss(qtyLoss);
        } else {
            sh.setID(soilHistoryOLD.getID());
            sh.setQuantityAbused(soilHistoryOLD.getQuantityAbused() + qtyAbused);
            sh.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + qtySoil);
            sh.setQuantityHeavySoil(soilHistoryOLD.getQuantityHeavySoil() + qtyHeavySoil);
            sh.setQuantityCleanReturn(soilHistoryOLD.getQuantityCleanReturn() + qtyCleanReturn);
            sh.setQuantityLoss(soilHistoryOLD.getQuantityLoss() + qtyLoss);
        }
        try {
            // New soilhistory
            if (soilHistoryOLD.getID() == -1)
                pdSoilHistory.create(sh, false);
                // Already exists; update qty
            else
                pdSoilHistory.store(sh);
        } // A new soilhistory that already exists is stored instead
        catch (UniqueConstrainedException ex) {
            // After a duplicate on create, the row is stored instead.
            if (soilHistoryOLD.getID() == -1)
                pdSoilHistory.store(sh);
        }
    }
    protected void writeDeliveryVariationsSoilCountBagTag(SoilHeader soilHeader, SoilLine soilLine, int qtySoil, int qtyHeavySoil, int qtyCleanReturn, ABSResourceBundle res) throws Exception {

        String errorMessage = res.getString("msgCompleteSoilTicket_13");
        try {
            // A delayed even exchange of 0 returns without writing.
            if (soilLine.getDelayedEvenExchange() == 0)
                return;
            DeliveryVariations dvSoilCount = new DeliveryVariations();
            dvSoilCount.setDistributionPoint(new DistributionPoint(((SoilCount) soilHeader).getDistributionPoint().getID()));
            dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
            dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            dvSoilCount.setOrigin(1);
            dvSoilCount.setFixedAmount(false);
            dvSoilCount.setProcessed(false);
            dvSoilCount.setPackingNote(null);
            dvSoilCount.setCauseNote(null);
            dvSoilCount.setUpdateRentQty(false);
            dvSoilCount.setAdjustmentReason(null);
            dvSoilCount.setReference(null);
            dvSoilCount.setSoilCountDate(soilHeader.getCountDate());
            if (((SoilCount) soilHeader).getBagTag() != null) {
                dvSoilCount.setDeliveryDate(((SoilCount) soilHeader).getBagTag().getPlannedDeliveryDate());
            }

            // Soil subtypes: 1 for soil, 4 for heavy soil, 5 for clean return.
            if (qtySoil > 0) {
                dvSoilCount.setAmount(qtySoil);
                dvSoilCount.setSoilCountSubType(1);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, false);
                dvSoilCount.setID(-1);
            } else if (qtySoil < 0 && qtySoil > -999) {
                dvSoilCount.setAmount(qtySoil);
                dvSoilCount.setSoilCountSubType(1);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
            }


            if (qtyHeavySoil > 0) {
                dvSoilCount.setAmount(qtyHeavySoil);
                dvSoilCount.setSoilCountSubType(4);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
                dvSoilCount.setID(-1);
            } else if (qtyHeavySoil < 0 && qtyHeavySoil > -999) {
                dvSoilCount.setAmount(qtyHeavySoil);
                dvSoilCount.setSoilCountSubType(4);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
            }


            if (qtyCleanReturn > 0) {
                dvSoilCount.setAmount(qtyCleanReturn);
                dvSoilCount.setSoilCountSubType(5);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
                dvSoilCount.setID(-1);
            } else if (qtyCleanReturn < 0 && qtyCleanReturn > -999) {
                dvSoilCount.setAmount(qtyCleanReturn);
                dvSoilCount.setSoilCountSubType(5);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
            throw e;
        }
    }
    public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode) throws ServerArchipelException {

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        String errorMessage = "";
        try {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CreateSoilTickets",
                    ServerSessionMgr.getCurrentSession(), true);
            // Starts the process before the loop.
            proxyPL.startProcess();

            // for each route control create SoilTickets for all stops.
            Iterator<RouteControl> itRC = routeControls.iterator();
            while (itRC.hasNext()) {
                RouteControl rc = itRC.next();
                // Each route control is locked before its stops are read.
                pdRouteControl.lockRouteControl(rc.getID());
                errorMessage = "Cannot find stops per route " + rc.getRoute().getRouteNumber() + " for day " + String.valueOf(rc.getDrivingDate());
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("routeControl", 1, Long.valueOf(rc
                        .getID()), 9);
                ArrayList<Stop> stopsPerRouteControl = pdStop.getCollection(sc);
                Iterator<Stop> itSTOPS = stopsPerRouteControl.iterator();
                while (itSTOPS.hasNext()) {
                    Stop stop = itSTOPS.next();
                    // Stops without a route stop, or without soil tickets, are skipped.
                    if (stop.getRouteStop() == null) {
                        continue;
                    }
                    pdRouteStop.loadInfo(stop.getRouteStop());
                    if (stop.getRouteStop().getSoilTickets() <= 0) {
                        continue;
                    }
                    long soilTicketID = 0;
                    try {
                        errorMessage = "Cannot find soilticket for stop " + stop.getStopNumber() + " /route " + rc.getRoute().getRouteNumber()
                                + " /day " + String.valueOf(rc.getDrivingDate()) + " /customer " + stop.getCustomer().getNumber();
                        // A missing ticket is treated as none.
                        soilTicketID = HelperService.getIDByCode("SOILTICKET", "STOP_ID", "SOILTICKET_ID", Long.valueOf(stop.getID()));
                    } catch (ExhaustedResultSetException es) {
                        // OK; no soilticket exists yet for this stop.

                    } catch (Exception e) {
                        proxyPL.setErrorMessage(errorMessage + e.getMessage());

                    }
                    // if soilTicket does not exists for this stop generate it!
                    if (soilTicketID == 0) {
                        // Created in its own transaction.
                        runThroughProxy(this).createSoilTicket(proxyPL, rc, stop);
                    } else {
                        proxyPL.setMessage("For stop " + stop.getStopNumber() + " soil ticket is already generated!");
                    }
                }
                // flag that the soil tickets of this route control are generated
                pdRouteControl.updateColumn("RouteControl", "SOILTICKETSPRINTED", rc.getID(), "Y");
            }
        } catch (ServerArchipelException | ProcessCancelledException e) {
            proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
            ExceptionHandlerServer.handle(e, errorMessage);

        } finally {
            // Let the client know the process is ended.
            proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
        }
    }


    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void createSoilTicket(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, Stop stop) {
        String errorMessage = "";

        try {
            ArrayList<ProductListPerCustomer> soilProductListPerCustomers;
            SoilTicketLine stl;
            // Ticket dates default to the max date.
            SoilTicket soilTicket = new SoilTicket();
            soilTicket.setCustomer(stop.getCustomer());
            soilTicket.setStop(stop);
            soilTicket.setRouteControl(routeControl);
            soilTicket.setRouteStopNumber(stop.getStopNumber());
            soilTicket.setInvoiceNumber(0);
            soilTicket.setInvoiceDate(routeControl.getDrivingDate());
            soilTicket.setProcessBusinessUnit(getCurrentBusinessUnit());
            soilTicket.setCountDate(ABSDateUtils.getABSMaxDate());
            soilTicket.setImportDate(ABSDateUtils.getABSMaxDate());
            soilTicket.setExportDate(ABSDateUtils.getABSMaxDate());
            soilTicket.setEmployee(null);
            soilTicket.setAllSoilTicketsLines(new ArrayList<>());

            errorMessage = "Cannot find soil lines";
            // returns all plpc with soil products
            soilProductListPerCustomers = pdProductListPerCustomer.getSoilPLPC(stop.getCustomer(),
                    routeControl.getDrivingDate());
            // Without AUJCUSTOM, uniquely coded lines of type 2 are skipped.
            boolean hasAUJCustom = hasModule(ABSModules.AUJCUSTOM);
            if (soilProductListPerCustomers != null) {
                Iterator itSoilPLPC = soilProductListPerCustomers.iterator();

                while (itSoilPLPC.hasNext()) {
                    errorMessage = "";
                    ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
                    if (!hasAUJCustom && plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isCodeUniquely())
                        continue;
                    // Skip lines with the special size definition
                    if (!(plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID())) {
                        stl = new SoilTicketLine(-1);
                        stl.setProduct(plpc.getProduct());
                        stl.setSizeDefinition(plpc.getSizeDefinition());
                        stl.setFinishingMethod(plpc.getFinishingMethod());
                        stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                        stl.setUnrelatedLoan(false);
                        stl.setDbFlag('I');
                        soilTicket.getAllSoilTicketsLines().add(stl);
                    }
                }
            }
            // Only create the soil ticket if it has soil lines
            if (!soilTicket.getAllSoilTicketsLines().isEmpty()) {
                // The ticket is created only when it has lines.
                errorMessage = "Cannot create soil ticket for stop " + stop.getStopNumber();
                pdSoilTicket.create(soilTicket);
                proxyPL.setMessage("For stop " + stop.getStopNumber() + " generated soil ticket " + soilTicket.getSoilTicketNumber());
            } else {
                proxyPL.setErrorMessage("No soil lines found. Soil ticket for stop " + stop.getStopNumber()
                        + " cannot be created.");
            }

        } catch (ServerArchipelException | ProcessCancelledException e) {      // we report the error but we don't throw it.
            // Errors are reported, not thrown.
            proxyPL.setErrorMessage(errorMessage + " Soil ticket for stop cannot be created");
        }
    }

	private PackingNote createCorrectionDeliveryNote(InvoiceHeader invoice,
			ArrayList invoiceLines, ABSResourceBundle resSettlement, DistributionPoint dip) throws Exception {
		// Builds the note from the invoice.
		PackingNote pn = new PackingNote();
		ArrayList pnl = new ArrayList(invoiceLines.size());

		Department dep = new Department(pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
		pdDepartment.loadInfo(dep);

		// Loads dip if it was not set.
		if(dip.getID() <= 0){//correction DipID
			getFirstDistributionPointAndLoadInfo(dip, dep.getID());
		}

		pn.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(invoice.getInvoiceDate());
		pn.setDeliveryDate(invoice.getInvoiceDate());
		pn.setStatus(new Status(appServerCache.getStatusID("PN",
				"10", getCurrentLocale())));
		pn.setRemark(resSettlement.getString("msgCompleteSettlement_24"));

		pn.setDistributionPoint(dip);
		pn.setDeliveryPoint(dip.getDeliveryPoint());
		pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
		pn.setProcessBU(getCurrentBusinessUnit());
		pn.setInternalProcessingBU(pn.getProcessBU());
		pn.setInvoiceBU(invoice.getInvoiceBusinessUnit());
		List<PlantDepartment> processBUPlantDept = getProcessBUPlantDept(pn);
		pn.setPlantDepartment(ServerSessionMgr.getCurrentSession()
				.getDefaultPlantDepartmentForSession(true,
						processBUPlantDept));
		// Throws when there is no plant department.
		if (pn.getPlantDepartment() == null) {
			throw new ServerArchipelException(resSettlement
					.getString("msgCompleteSettlement_26"));
		}

		pn
				.setRoute(invoice.getRouteStop() != null ? invoice
						.getRouteStop().getRoute() : null);
		if (invoice.getStop() != null) {
			pdStop.loadInfo(invoice.getStop());
		}
		pn.setStop(invoice.getStop());
		pn.setStopNumber(invoice.getStop() != null ? invoice.getStop()
				.getStopNumber() : 0);
		pn.setRouteControl(invoice.getRouteControl());
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy(dep.getOccupancy());
		pn.setInvoiceHeaderShortCut(invoice);
		pn.setOriginalDate(invoice.getInvoiceDate());
		pn.setEndDateForUse(invoice.getInvoiceDate());

		pn.setOrigin(3);
		pn.setInvoiceStatus(2);
		pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(invoice.getInvoiceDate()));
		pn.setCorrectedNoteNumber(0L);
		pn.setConsignmentNoteID(-1L);
		PackingNoteLine pnlFound;
		Iterator it = invoiceLines.iterator();
		while (it.hasNext()) {
			InvoiceLineProduct invoiceline = (InvoiceLineProduct) it.next();
			// Lines with the same product are merged.
			pnlFound = getExistingPackingNoteLine(pnl, invoiceline);

			if (pnlFound != null) {
				pnlFound.setDeliveredAmount(pnlFound.getDeliveredAmount()
						+ (int) invoiceline.getAdjustmentDeliveredQty());
				pnlFound.setInvoiceHeader(invoice);
			} else {
				PackingNoteLine line = new PackingNoteLine();
				line.setDbFlag('I');
				line.setProduct(invoiceline.getProduct());

				line.setSizeDefinition(invoiceline.getSizeDefinition());
				line.setFinishingMethod(invoiceline.getFinishingMethod());

				line.setDeliveredAmount((int) invoiceline
						.getAdjustmentDeliveredQty());
				line.setCustomCode(invoiceline.getCode());
				//the description is shortened if it is longer than 30 chars
				if (invoiceline.getDescription() != null
						&& invoiceline.getDescription().length() > 30) {

					// Descriptions longer than 30 characters are cut to the first 29.
					line.setCustomDesc(invoiceline.getDescription().substring(
							0, 29));
				} else {
					line.setCustomDesc(invoiceline.getDescription());
				}
				line.setAdjustmentReason(invoiceline.getAdjustmentReason());
				line.setOrigin(3);
				line.setInvoiceHeader(invoice);
				//set the put-up type
				line.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(invoice.getInvoiceDate(),
						invoice.getCustomer().getID(), invoiceline.getProduct().getID(),
						invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));

				line.setPackingNote(pn);
				pnl.add(line);
			}
		}
		pn.setAllPackingNoteLines(pnl);

		// The note is created.
		pdPackingNote.create(pn);
		return pn;
	}

	private List<PlantDepartment> getProcessBUPlantDept(final PackingNote pn) throws ServerArchipelException {
		// Loads the plant when it is missing.
		if (pn.getProcessBU().getPlant() == null) {
			long idPlant = HelperService.getIDByCode("BUSINESSUNIT",
					"BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(pn.getProcessBU().getID()));
			pn.getProcessBU().setPlant(new Plant(idPlant));
		}
		List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
		if(processBUPlantDept == null || processBUPlantDept.isEmpty()){
			// load plant departments
			long plantID = pn.getProcessBU().getPlant().getID();
			processBUPlantDept = pdPlantDepartment.loadAll(plantID);
		}
		return processBUPlantDept;
	}

	private void getFirstDistributionPointAndLoadInfo(DistributionPoint dip, long departmentID)
	throws ServerArchipelException {
		// Sets and loads the first distribution point.
		dip.setID(pdDistributionPoint.getFirstDistributionPointOfDepartment(departmentID, false));
		pdDistributionPoint.loadInfo(dip);
	}

	/**
	 * Returns the packing note line with the same product, size definition and finishing method
	 * as the invoice line, or null if there is none.
	 */
	private PackingNoteLine getExistingPackingNoteLine(ArrayList pnls,
			InvoiceLineProduct il) {
		// Uses equals on product, size and finishing.
		if (pnls != null && !pnls.isEmpty()) {
			PackingNoteLine pnl;
			PackingNoteLine pnlFound = null;
			Iterator it = pnls.iterator();
			while (it.hasNext()) {
				pnl = (PackingNoteLine) it.next();
				if (il.getProduct().equals(pnl.getProduct())
						&& il.getSizeDefinition().equals(pnl.getSizeDefinition())
						&& il.getFinishingMethod().equals(pnl.getFinishingMethod())) {
					pnlFound = pnl;
					break;
				}
			}
			return pnlFound;
		}
		return null;
	}

	/**
	 * Get the soil count of the distribution point for the given soil count date.
	 *
	 * @param dipID
	 * @param ldate
	 * @param loadCircInventory
	 * @return the soil count, or null if it could not be loaded
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory, boolean alsoLoanProd) throws ServerArchipelException{
		Date date = ABSDateUtils.fromLongToDate(ldate);
		SoilCount soCount = null;
		// Errors give null.
		try {
			soCount = getSoilCount(dipID, customerID, date, loadCircInventory, false, alsoLoanProd, null);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return soCount;
	}

	/**
	 * Method to load or instantiate the soil counts for a routecontrol, for all active distribution points of the route control
	 * @param routeControl
	 * @param loadCircInv
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getSoilCounts(RouteControl routeControl, boolean loadCircInv, long stopId, boolean isForRouteAssistant) throws  ServerArchipelException {
		SoilCount soilCount;
		DistributionPoint dip;
		Stop stop;

		boolean onlyExisting = false;
		// A stop ID means only existing lines are used.
		if (stopId != -1){
			onlyExisting = true;
		}

		try{
			ArrayList soilCounts = new ArrayList();
			ArrayList dipPerRouteControl = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeControl.getID(), stopId);
			// Returns empty when there are no points.
			if (dipPerRouteControl == null || dipPerRouteControl.isEmpty()){
				//No customers under this route control
				return soilCounts;
			}

			long previousCustomerID = -1;
			List<Stop> stops;
			Iterator itDip = dipPerRouteControl.iterator();
			Stop firstStopPerCustomer = null;
			// Customer stops are looked up when the customer changes.
			while(itDip.hasNext()){
				dip = (DistributionPoint) itDip.next();
				List<SoilCount> soilCountsPerDP =
					runThroughProxy(this).loadOrCreateSoilCount(dip.getID(), routeControl.getDrivingDate());
				Iterator<SoilCount> itSCL = soilCountsPerDP.iterator();
				while (itSCL.hasNext()) {
					SoilCount soilCount2 = itSCL.next();
					soilCount = getSoilCount(dip.getID(), dip.getDepartment().getCustomer().getID(), routeControl.getDrivingDate(), loadCircInv, onlyExisting, false, soilCount2, isForRouteAssistant);
					//Get stop no from the distributionPoint for this routeControl.
					stop = pdStop.getFirstStopForDeliveryPoint(dip.getDepartment().getCustomer().getID(), routeControl.getID(), dip.getDeliveryPoint().getID());
					soilCount.setDistributionPoint(dip);
					if(previousCustomerID != dip.getDepartment().getCustomer().getID()){
						stops = pdStop.getStopsForCustomerInRouteControl(dip.getDepartment().getCustomer().getID(), routeControl.getID(), true);
						//first stop of the customer in this route control
						firstStopPerCustomer = stops.get(0);
					}
					// Falls back to the customer's first stop.
					soilCount.setStop(stop == null ? firstStopPerCustomer : stop);
					previousCustomerID = dip.getDepartment().getCustomer().getID();
					soilCounts.add(soilCount);
				}
			}
			return soilCounts;
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		}
	}

	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public List<SoilCount> loadOrCreateSoilCount(long dipID, Date date) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionPointLink", 1, Long.valueOf(dipID), 9);
		sc.addCondition("countDate", 1, date, 9);
		sc.addCondition("processBusinessUnit", 1, Long.valueOf(getCurrentBusinessUnit().getID()), 9);
		List<SoilCount> soilCountList = pdSoilCount.getCollection(sc);

		// Creates one soil count when there is none.
		if (soilCountList.isEmpty()) {
			SoilCount soilCount = new SoilCount();
			soilCount.setDistributionPoint(new DistributionPoint(dipID));
			soilCount.setCountDate(date);
			soilCount.setProcessBusinessUnit(getCurrentBusinessUnit());

			soilCount.setID(pdSoilCount.create(soilCount));
			pdSoilCount.loadInfo(soilCount);

			soilCountList.add(soilCount);
		}

		return soilCountList;
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount) throws ServerArchipelException {
		return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, false);
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount,
			final boolean isForRouteAssistant) throws ServerArchipelException {
		return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount,
				isForRouteAssistant, false, false, -1,-1);
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount,
			final boolean isForRouteAssistant, final boolean fromSoilCountEntryPerCons,
			final boolean calledFromCleanroomBatch, final long washingProcessID,
			final long cleanroomBatchID) throws ServerArchipelException {

		return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, isForRouteAssistant,
				fromSoilCountEntryPerCons, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
	}

	protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv,
			boolean onlyExisting, boolean alsoLoanProd, final SoilCount soilCount,
			final boolean isForRouteAssistant, final boolean fromSoilCountEntryPerCons,
			final boolean calledFromCleanroomBatch, final long washingProcessID,
			final long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {

		DTOSoilCountProcessing soilCountDTO = new DTOSoilCountProcessing();
		soilCountDTO.setDistributionPointID(dipID);
		soilCountDTO.setCustomerID(customerID);
		soilCountDTO.setCountDate(date);
		soilCountDTO.setLoadCircInv(loadCircInv);
		soilCountDTO.setOnlyExisting(onlyExisting);
		soilCountDTO.setAlsoLoanProducts(alsoLoanProd);
		soilCountDTO.setSoilCount(soilCount);
		soilCountDTO.setForRouteAssistant(isForRouteAssistant);
		soilCountDTO.setFromSoilCountEntryPerConsPoint(fromSoilCountEntryPerCons);
		soilCountDTO.setFromCleanroomBatch(calledFromCleanroomBatch);
		soilCountDTO.setWashingProcessID(washingProcessID);
		soilCountDTO.setCleanroomBatchID(cleanroomBatchID);
		soilCountDTO.setFromInscan(fromInscan);

		// Calls through the proxy.
		return runThroughProxy(this).getSoilCount(soilCountDTO);
	}

	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public SoilCount getSoilCount(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {

		List<SoilCount> soilCountList = loadOrCreateSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());

		// Takes the first soil count.
		if(soilCountDTO.getSoilCount() == null || soilCountDTO.isForRouteAssistant()) {
			//new soil count, so take the first one for this date
			//for a route assistant, always take the first one
			soilCountDTO.setSoilCount(soilCountList.get(0));
		}

		// Initial lines are loaded first.
		List<SoilCountLine> initialLines = loadInitialSoilCountLines(soilCountDTO, soilCountList);

		soilCountDTO.getSoilCount().setAllSoilLines(initialLines);

		// store for even exchange, so that even exchange can be checked for the initial soil count lines
		storeDelayEvenExchangeForInitialSCL(soilCountDTO.getCustomerID(), initialLines);

		// Adds lines unless only existing lines are wanted.
		if(!soilCountDTO.isOnlyExisting() || soilCountDTO.isForRouteAssistant()) {
			//get the soil lines from plpc and unrelated loans
			// if only existing soil lines needed, then added lines not required
			addSoilCountLines(soilCountDTO);
		}

		//LAST get all existing soil count lines of the soil count
		List<SoilCountLine> allSoilCountLines = loadSoilCountLines(soilCountDTO);
		// All lines are reloaded last.
		soilCountDTO.getSoilCount().setAllSoilLines(allSoilCountLines);

		return soilCountDTO.getSoilCount();
	}

	private void addSoilCountLines(final DTOSoilCountProcessing soilCountDTO ) throws  ServerArchipelException {
		List<SoilCountLine> allLines = getSoilCountLinesFromPLPC(soilCountDTO);
		allLines.addAll(getSoilCountLinesFromUnrelatedLoans(soilCountDTO));
		//store the new lines
		soilCountDTO.getSoilCount().setAllSoilLines(allLines);
		// Stores and reloads the soil count.
		pdSoilCount.store(soilCountDTO.getSoilCount());
		pdSoilCount.loadInfo(soilCountDTO.getSoilCount());
	}

	private List<SoilCountLine> loadSoilCountLines(final DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
		Date countDate = null;

		boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
		boolean internalCalcAndBatchJob = hasModule(ABSModules.INTERNALCALC) && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();

		// The date is used for circulating inventory and cleanroom batches.
		if (soilCountDTO.isLoadCircInv() || soilCountDTO.isFromCleanroomBatch()) {
			//the count date is only passed for circulating inventory or a cleanroom batch
			countDate = soilCountDTO.getCountDate();
		}

		long customerID = -1;
		long distributionPointID = -1;
		// Customer and point for internal calculation.
		if (hasInternalCalc || soilCountDTO.isLoadCircInv() ) {
			customerID = soilCountDTO.getCustomerID();
			distributionPointID = soilCountDTO.getDistributionPointID();
		}

		List<SoilCountLine> allSoilCountLines = pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(),
				soilCountDTO.isLoadCircInv(), customerID, distributionPointID, countDate,
				hasInternalCalc,
				soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), soilCountDTO.getCleanroomBatchID(),
				soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob);

		return allSoilCountLines;
	}

	private boolean shouldSkipUnrelatedLoan(UnrelatedLoan unrelatedLoan, SoilCountLine scl) throws ServerArchipelException {
		// Skips loans without a finishing method.
		ArrayList<ProductFinishingMethod> prodFinMeths = pdProductFinishingMethod.loadAll(unrelatedLoan.getProduct().getID(), true, false);
		if ((prodFinMeths != null) && !prodFinMeths.isEmpty()){
			//for Unrelated loan finishing method is not always there
			scl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
			scl.setUnrelatedLoan(true);
			// Skips lines that already exist.
			if(pdSoilCountLine.getUnique(scl) > -1){
				// the soil count line already exists
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

    private List<SoilCountLine> getSoilCountLinesFromUnrelatedLoans(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<UnrelatedLoan> allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(), soilCountDTO.isFromCleanroomBatch());
        List<SoilCountLine> soilCountLines = new ArrayList<SoilCountLine>();
        for (UnrelatedLoan unrelatedLoan : allUnrelatedLoans) {
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(unrelatedLoan.getProduct());
            scl.setSizeDefinition(unrelatedLoan.getSizeDefinition());

            if (shouldSkipUnrelatedLoan(unrelatedLoan, scl)) {
                continue;
            }

            // Counts are -999 and abused is 0.
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(soilCountDTO.getCountDate(), soilCountDTO.getCustomerID(),
                    scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID());
            scl.setPlpc(plpc);
            if (soilCountDTO.isFromCleanroomBatch()) {
                if (scl.getPlpc() == null) {
                    scl.setPlpc(new ProductListPerCustomer());
                }
                // Falls back to the theoretical weight.
                scl.getPlpc().setSoilWeight(scl.getPlpc().getSoilWeight() > 0.0 ? scl.getPlpc().getSoilWeight() : scl.getProduct().getTheoreticalWeight());
            }
            scl.setDbFlag('I');

            long washingProcessToCheck = -1;

            if (soilCountDTO.isFromCleanroomBatch() && scl.getPlpc() != null) {                
                washingProcessToCheck = scl.getPlpc().getWashProcess() != null ? scl.getPlpc().getWashProcess().getID() : scl.getProduct().getWashingProcess().getID();
            }

            // Keeps matching washing processes.
            if (!(washingProcessToCheck != -1 && !pdWashingProcessAlternative.washingProcessMatchesAlternative(washingProcessToCheck, soilCountDTO.getWashingProcessID()))) {
                soilCountLines.add(scl);
            }
        }
        return soilCountLines;
    }

    private List<SoilCountLine> getSoilCountLinesFromPLPC(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<ProductListPerCustomer> allPLPC = getPLPCForSoil(soilCountDTO);
        List<SoilCountLine> soilCountLines = new ArrayList<SoilCountLine>();
        for (ProductListPerCustomer plpc : allPLPC) {
            // Builds new lines from the PLPC.
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(plpc.getProduct());
            scl.setSizeDefinition(plpc.getSizeDefinition());
            scl.setFinishingMethod(plpc.getFinishingMethod());
            scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            scl.setUnrelatedLoan(false);
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            scl.setPlpc(plpc);
            scl.setDbFlag('I');
            soilCountLines.add(scl);
        }
        return soilCountLines;
    }

    private List<ProductListPerCustomer> getPLPCForSoil(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        // Loads the internal-calculation list or the normal one.
        List<ProductListPerCustomer> allPLPC = hasInternalCalc ? pdProductListPerCustomer.getCollectionForSoilCountInternalCalc(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                soilCountDTO.getSoilCount(), soilCountDTO.isAlsoLoanProducts(),
                soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), internalCalcAndBatchJob)
                : pdProductListPerCustomer.getCollectionForSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                        soilCountDTO.getSoilCount().getID(), soilCountDTO.isAlsoLoanProducts(), soilCountDTO.getSoilCount().getProcessBusinessUnit().getID(),
                        soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID());
        //CHECK AGAINST THE DELIVERY SCHEME
        int soilCountCheckDelScheme = getIntSettingValue("SOILCOUNTCHECKDELSCHEME");
        // Filters on the delivery scheme.
        if (soilCountCheckDelScheme == 1) {
            allPLPC = pdProductListPerCustomer.getSoilCountFilteredOnDeliveryScheme(allPLPC, soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());
        }
        return allPLPC;
    }

    private void storeDelayEvenExchangeForInitialSCL(long customerID, List<SoilCountLine> initialLines) throws ServerArchipelException {
        for (SoilCountLine soilCountLine : initialLines) {
            int delayEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, soilCountLine.getProduct().getID(), soilCountLine.getSizeDefinition().getID(), soilCountLine.getFinishingMethod().getID());
            // Stores when the value changed.
            if (soilCountLine.getDelayedEvenExchange() != delayEvenExchange) {
                soilCountLine.setDelayedEvenExchange(delayEvenExchange);
                pdSoilCountLine.store(soilCountLine);
            }
        }
    }

    private List<SoilCountLine> loadInitialSoilCountLines(DTOSoilCountProcessing soilCountDTO, List<SoilCount> soilCountList) throws ServerArchipelException {
    boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
    boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
    Date countDate = soilCountDTO.isFromCleanroomBatch() ? soilCountDTO.getCountDate() : null;
    List<SoilCountLine> initialLines = new ArrayList<SoilCountLine>();
    // Loads per soil count with internal calculation.
    if (hasInternalCalc) {
        for (SoilCount soilCountTemp : soilCountList) {
            initialLines.addAll(pdSoilCountLine.loadAll(soilCountTemp.getID(), false,
                    soilCountDTO.getCustomerID(), soilCountDTO.getDistributionPointID(), countDate,
                    true, soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(),
                    soilCountDTO.getCleanroomBatchID(), soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob));
        }
    } else {
        initialLines = pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(), soilCountDTO.getDistributionPointID(), soilCountDTO.isFromSoilCountEntryPerConsPoint());
    }
    return initialLines;
}

    /**
     * Creates the AR transaction; on failure logs extra information about the
     * invoice and any other existing AR transaction.
     *
     * @param arTrans An object of ARTransaction type
     * @param invoice the invoice the transaction belongs to, used for logging
     * @return the ID of the created AR transaction, or -1 on failure
     */
    public long createArTransactionWithExtraLog(ARTransaction arTrans, InvoiceHeader invoice) {
    long otherArTransactionID = -1;
    try {
        // Origin 3.
        arTrans.setOrigin(3);
        arTrans.updateInvoiceHeader();
        return pdARTransaction.create(arTrans);
    } catch (Exception e) {
        Date date = Date.valueOf(LocalDate.now());
        Exception exe = new Exception();
        if (invoice != null) {
        ExceptionHandlerServer.handleWithLogOnly(exe, "Error in creating artransaction in complete settlement : " + date
                + " BusinessUnit_id : " + (getCurrentBusinessUnit() != null ? getCurrentBusinessUnit().getID() : -1) + " For invoice nr : "
                + invoice.getInvoiceNumber() + " invoice_id" + invoice.getID() + " invoice status" + (invoice.getStatus() != null ? invoice.getStatus().getID() : -1));
        }
        try {
            otherArTransactionID = pdARTransaction.verifyIfAnyOtherTransactionExist(arTrans.getBusinessUnit().getID(), arTrans.getARTransactionType().getID(), arTrans.getDebitCredit(), arTrans.getOriginalArtransaction());
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error in finding the other artransaction that exists !");
        }
        ExceptionHandlerServer.handleWithLogOnly(exe, "ARTransaction_id for the existing one is : " + otherArTransactionID);
        ExceptionHandlerServer.handleWithLogOnly(e, "");
        return -1;
    }
}

    /**
     * Gets the soil count for INTERNALCALC.
     */
    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate,
            boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(ldate);

        try {
            // Errors give null.
            return getSoilCount(dipID, customerID, date, true, false, false, null, false, true, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromInscan);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    public SoilCount getOrCreateSoilCountAndSoilCountLinesForInfinity(long distributionPointID, long customerID, Date date) throws ServerArchipelException {

        // The same defaults as internal calculation, without cleanroom.
        return getSoilCount(distributionPointID, customerID, date, true, false, false, null, false, true, false, -1, -1, false);
    }

    public void updateRouteControlTotals(RouteControl routeControl) {
        // Copies the sums into the totals.
        if (routeControl != null) {
            routeControl.setTotalChargeMinusAdj(routeControl.getSumInvoicesTotalChargeMinusAdj());
            routeControl.setTotalChargePlusAdj(routeControl.getSumInvoicesTotalChargePlusAdj());
            routeControl.setTotalCodMinusAdj(routeControl.getSumInvoicesTotalCODMinusAdj());
            routeControl.setTotalCodPlusAdj(routeControl.getSumInvoicesTotalCODPlusAdj());
            routeControl.setTotalChargePayThisAmnt(routeControl.getSumInvoicesChargePayThisAmnt());
            routeControl.setTotalCodPayThisAmnt(routeControl.getSumInvoicesCODPayThisAmnt());
            routeControl.setTotalChargeUndelivered(routeControl.getSumInvoicesTotalChargeUndelivered());
            routeControl.setTotalCodUndelivered(routeControl.getSumInvoicesTotalCODUndelivered());
            routeControl.setTotalCodDelayed(routeControl.getSumInvoicesTotalCODDelayed());
            routeControl.setTotalChargeCollections(routeControl.getSumInvoicesTotalChargeCollections());
        }
    }

    /**
     * Fills quantity and price of a purchase order line. This method takes them
     * from an equal CPO line in the list, or loads the line and adds it to the list.
     */
    protected void loadContractPOLineFromList(ContractPurchaseOrderLine contractPOLine,
            ArrayList<ContractPurchaseOrderLine> contractPOLineList) throws ServerArchipelException {
        ContractPurchaseOrderLine cpoLine;
        // indexOf uses equals.
        int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);

        if (contractPOLineIndex >= 0) {
            cpoLine = contractPOLineList.get(contractPOLineIndex);
            contractPOLine.setPrice(cpoLine.getPrice());
            contractPOLine.setQuantity(cpoLine.getQuantity());
        } else {
            pdContractPurchaseOrderLine.loadInfo(contractPOLine);
            contractPOLineList.add(contractPOLine);
        }
    }

    /**
     * Generates the tax posting data for the invoices of this route control
     * and updates the tax status.
     */
    public void generateTaxPostingData(long routeControlID, ProxyCallbackProgressListenerWithLogger proxyPL, ABSResourceBundle resSettlement) throws ServerArchipelException {

        RouteControl routeControl = pdRouteControl.getRouteControlMinimalInfoForVertexTax(routeControlID);

        InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);

        // Creates the batch.
        long batchID = utility.createVertexBatchAndLines(routeControl, 0, false, proxyPL);

        // A batch of -2, or no batch with route-only invoices, gives status 5.
        if (batchID != -2 && (batchID > 0 || !pdInvoiceHeader.hasRouteOnlyDeliveryInvoices(routeControlID))) {
            pdInvoiceHeader.updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(routeControlID);
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 4, Types.CHAR);
            // A batch of 0 or below warns and sets invoice status 6.
            if (batchID <= 0) {
                proxyPL.setWarningMessage(resSettlement.getString("msgWarningVertexTagGenerateTaxPostingData1") + routeControlID);
                pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 6, false);
            } else {
                pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "VERTEXPOSTINGBATCHID", batchID, Types.CHAR);
                pdVertexBatchControl.updateVertexBatchControlStatus(batchID, 1);
                proxyPL.setMessage("Created batch ID: " + batchID);
            }

        } else {
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 5, Types.CHAR);
            pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 5, true);
        }
    }

    private DataForProcessSoilDTO getDataInfoForProcessSoilDTOForSoilTicket(SoilTicket soilTicket) throws ServerArchipelException {
        long customerID = soilTicket.getCustomer().getID();
        // The last point of the last department.
        long dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
        long deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
        DataForProcessSoilDTO dataInfo = new DataForProcessSoilDTO(customerID, deptID, dipID, -1);
        InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(soilTicket.getInvoiceNumber());
        // The loan reference comes from the invoice.
        dataInfo.setReferenceNumberUnrelatedLoan(ih != null ? ih.getSplitUpDesc() : null);
        dataInfo.setReferenceNumber(String.valueOf(soilTicket.getSoilTicketNumber()));
        dataInfo.setSizeStarID(pdSizeDefinition.getSizeStarID());

        return dataInfo;
    }

    private DataForProcessSoilDTO getDataInfoForProcessSoilDTOForSoilCount(SoilCount soilCount) throws ServerArchipelException {
        long dipID = soilCount.getDistributionPoint().getID();
        // The customer comes from the point.
        long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dipID);
        long deptID = -1L;
        if (soilCount.getDistributionPoint().getDepartment() != null) {
            deptID = soilCount.getDistributionPoint().getDepartment().getID();
        } else {
            deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
        }

        // The delivery point is looked up.
        long deliveryPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DELIVERYPOINT_ID", dipID);
        DataForProcessSoilDTO dataInfo = new DataForProcessSoilDTO(customerID, deptID, dipID, deliveryPointID);
        dataInfo.setSizeStarID(pdSizeDefinition.getSizeStarID());

        return dataInfo;
    }

}
