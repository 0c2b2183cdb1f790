/*
 * Splits a customer's prepared invoice header into stored invoices: one unsplit invoice, one per
 * customer reference, one per cost center or cost center group, or one per activity group, and
 * cost center splits can also repeat per activity group. createAndSplitInvoice picks the mode from
 * the split level and activity settings, copies the header and each line per split object, and
 * keeps that object's cost center share. Linked source records move from shared processed
 * collections into per-split lists kept in fields, which initializeArrays resets, and in a
 * ProcessCustomerSplitCollection. saveInvoiceHeaderAndLines then adds special charge, minimum and
 * tax lines, stores the header, flags records invoiced and logs totals.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceFinalization;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.customer.containerbilling.ContainerCharge;
import obvatia.bl.customer.containerbilling.ContainerRentDetails;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxGenerator;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.serviceevent.SECRentalQtyAdjustmentForInvoiceDTO;
import obvatia.bl.invgen.line.wash.InvoiceLineWashUtilityBean;
import obvatia.bl.product.Activity;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDNotChargedInvoiceLine;
import obvatia.dal.billing.PDTaxDefinition;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCustomerDownPaymentInvLine;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.dal.customer.serviceevent.PDServiceEventCharge;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderStockTransaction;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemLoss;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, which matters because the cc* fields below
 * hold the lists of the split that is being built.
 */
@Service
@Scope("prototype")
public class InvoiceHeaderAndLinesCreator extends InvoiceHeaderCreator {

	protected static final String LOG_SEPARATOR = ";";
	
	/**
	 * Invoice frequency IDs below this value are treated as non-monthly: when the in-arrear period
	 * is not processed, saveInvoiceHeaderAndLines sets their start and end month to 0 instead of
	 * the month number of the start date.
	 */
	protected static final int MONTHLY_START = 100;

	/**
	 * Filled by processInvoiceLines with client delivery note lines whose invoice line matched the
	 * copied line, handed to the parameter object of the split and replaced by an empty list in
	 * initializeArrays before each split.
	 */
	private ArrayList ccCDNLines = new ArrayList(); // ClientDeliveryNoteLine
													// -
													// for
													// each
													// CC
													// one
													// ArrayList
	private ArrayList ccCDNotes = new ArrayList();
	/**
	 * The lists from here to ccRepairLines and ccMiscLines are used in activity mode:
	 * processInvoiceLines and processInvoiceLineVarious assign the whole shared list to them
	 * rather than filtering per cost center.
	 */
	private ArrayList ccOutOfCircLines = new ArrayList();
	private ArrayList ccIssueLines = new ArrayList();
	private ArrayList ccEmblemHistories = new ArrayList();
	private ArrayList ccRestockingLines = new ArrayList();
	private ArrayList ccPrintLabelLines = new ArrayList();
	private ArrayList ccRepairLines = new ArrayList();

	/**
	 * Activity mode only: receives the whole shared miscellaneous list, after which the shared
	 * reference is set to null so the next activity invoice does not receive it again.
	 */
	private ArrayList ccMiscLines = new ArrayList();
	/**
	 * Cost center mode only: buildArrays refills it with the miscellaneous charges of the current
	 * split object, and getParametersForSplitCostCenter passes it on as the misc lines.
	 */
	private ArrayList ccMiscellaneousChargeLines = new ArrayList();

	/**
	 * Down payment invoice lines matched to a copied line by temporary ID; each matched entry is
	 * removed from the shared list and re-pointed at the copied line.
	 */
	private ArrayList ccCdpInvLines = new ArrayList(); // CustomerDownPayMentInvoiceLine

	/**
	 * Residential label items of the current split; processInvoiceLines checks contains before
	 * adding, so an item matched by several lines is listed once.
	 */
	private ArrayList ccPrintResidentialLabelLines = new ArrayList(); // PrintQueueResidentialItem
																		// -
																		// for
																		// each
																		// CC
																		// one
																		// ArrayList

	private ArrayList ccClientDelNoteSpCharges = new ArrayList();

	/**
	 * Cost center copies of the processed soil tickets that contain only the lines of the split's
	 * cost centers; in activity mode a plain copy of the processed list.
	 */
	private ArrayList<WeighingTicket> ccSoilTickets = new ArrayList<>();
	private ArrayList<WeighingTicket> ccCleanTickets = new ArrayList<>();

	/**
	 * On-site inventory adjustments taken for the current split and later flagged with the saved
	 * invoice header ID.
	 */
	private ArrayList<OnSiteInventoryAdjustment> ccOnSiteInventoryForUpdate = new ArrayList<>();

	/**
	 * Stays null until processWeighingTickets finds a ticket line for a soil line; while null,
	 * getParametersForSplitPerActiv falls back to ccSoilTickets.
	 */
	private ArrayList ticketsPerInvoice;

	/**
	 * Combined soil and clean ticket list built by buildArraysInvoicePerActivity;
	 * processWeighingTickets removes matched lines from the ticket objects in it.
	 */
	private ArrayList weighingTickets;

	/**
	 * Both loss lists are null after initializeArrays and receive the whole shared list only when
	 * a loss line (type 9, subtype 37 or 38) joins the split; only the activity parameters read
	 * them.
	 */
	private ArrayList ccLOSSPOOL;
	private ArrayList ccLOSSCREDIT;

	// LOSS WEARER INVENORIES
	private ArrayList ccWinvLines;
	/**
	 * ccWinvLines, ccWinvLinesR and ccWinvLinesDecrese are rebuilt as new lists by every
	 * processWearerInventories call rather than by initializeArrays.
	 */
	private ArrayList ccWinvLinesR;
	private ArrayList ccWinvLinesDecrese;

	// Overuse History
	private ArrayList ccOveruseHistory = new ArrayList();

	/**
	 * Rental quantity adjustments attached to copied lines of the current split; the invoiced flag
	 * is later set only for entries whose line received a positive ID.
	 */
	private ArrayList<SECRentalQtyAdjustmentForInvoiceDTO> ccSECRentalQuantityAdjustment;

	/**
	 * Finds or creates the stock reservations per grade that sales note stock transactions are
	 * booked against.
	 */
	@Autowired
	private StockRoomService stockRoomService;

	/**
	 * The injected data access objects from here down are used after the save to flag source
	 * records as invoiced, to update loss flags, or to write stock transactions.
	 */
	@Autowired
	private PDWorkOrder pdWorkOrder;
	@Autowired
	private PDWorkOrderLine pdWorkOrderLine;
	@Autowired
	private PDWorkOrderStockTransaction pdWorkOrderStockTransaction;
	@Autowired
	private PDUniqueItem pdUniqueItem;
	@Autowired
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	@Autowired
	private PDPackingNoteLine pdPackingNoteLine;
	@Autowired
	private PDUniqueItemLoss pdUniqueItemLoss;
	@Autowired
	private PDNonUniqueItem pdNonUniqueItem;
	@Autowired
	private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	@Autowired
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	@Autowired
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	/**
	 * Resolves a line's tax group by code and debtor country for consolidated EU tax lines.
	 */
	@Autowired
	private PDTaxGroup pdTaxGroup;
	/**
	 * Supplies the tax groups to suppress for the customer's states when US tax lines are created
	 * per line.
	 */
	@Autowired
	private PDTaxDefinition pdTaxDefinition;
	
	@Autowired
	private PDStockRoomLocation pdStockRoomLocation;
	@Autowired
	private PDStockQuantity pdStockQuantity;
	@Autowired
	private PDStockTransaction pdStockTransaction;
	@Autowired
	private PDContainerRent pdContainerRent;
	@Autowired
	private PDContainerCharge pdContainerCharge;
	@Autowired
	private PDServiceEventCharge pdServiceEventCharge;
	@Autowired
	private PDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
	@Autowired
	private PDDistributionPoint pdDistributionPoint;
	@Autowired
	private PDFinanceCharge pdFinanceCharge;
	@Autowired
	private PDPrintQueue pdPrintQueue;
	@Autowired
	private PDPrintQueueResidentialItem pdPrintQueueResidential;
	@Autowired
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	/**
	 * Stores the not-charged periodical lines of a split in one batch after their header ID is
	 * set.
	 */
	@Autowired
	private PDNotChargedInvoiceLine pdNotChargedInvoiceLine;

	/**
	 * Splits InvoiceHeader into multiple InvoiceHeader objects if a hierarchy_level is selected
	 */
	public ArrayList<InvoiceHeader> createAndSplitInvoice(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod)
			throws ServerArchipelException {
		// Collects every header that was saved; it can come back empty when no split reached the
		// save.
		ArrayList<InvoiceHeader> generatedInvoices = new ArrayList<>();
		// Only gates line type 28 in the service event block of processInvoiceLineVarious.
		boolean hasSERVICECOSTS = customerInvoiceGenerator.getSettingOrModule().hasModule(ABSModules.SERVICECOSTS);

		// split per activity
		boolean hasInvoicePerActivity = customerInvoiceGenerator.getSettingOrModule()
				.hasModule(ABSModules.INVOICEPERACTIVITY);
		// Activity splitting needs both the customer flag and the module; either missing turns it
		// off.
		boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity() && hasInvoicePerActivity;
		// With this database code a split invoice is created even when it has no lines.
		boolean databasecodeURM = customerInvoiceGenerator.getSettingOrModule().isDatabasecodeURM();

		// All customer cost centers; group membership is resolved through this list, not through
		// the cost center objects on the records.
		ArrayList<CostCenter> costCenters = (ArrayList<CostCenter>) customerInvoiceGenerator
				.getInitialCollection(CustomerCollection.COSTCENTERS);
		// Each element is a list of CustomerActivities that forms one activity invoice; in pure
		// activity mode the iterator removes each group once it has been invoiced.
		ArrayList<CustomerActivities> custActivitiesGroups = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getCustActivitiesGroups();

		// remove cancelled rental lines before splitting
		removeInvoiceLines(invoiceHeader);

		// True only for pure activity splitting, where the split level is not 2 or 4 and activity
		// groups exist.
		boolean splitPerActiv = false;
		// create invoice without dividing to cost centers
		if (invoiceHeader.getSplitLevel() != 4 && invoiceHeader.getSplitLevel() != 2
				&& invoiceHeader.getSplitLevel() != 5 && (!isInvoicePerActivity || custActivitiesGroups == null)) {
			// Split levels other than 2, 4 and 5 without usable activity groups give a single
			// invoice; for example level 0 with activity splitting off makes one call, and a null
			// result (such as below the minimum amount) leaves the list empty.
			InvoiceHeader generatedInvoice = createInvoiceNoSplit(customerInvoiceGenerator, param, invoiceHeader,
					doNotProcessInArrearPeriod);
			if (generatedInvoice != null) {
				generatedInvoices.add(generatedInvoice);
			}
			return generatedInvoices;

		} // create invoice per customer reference
		else if (invoiceHeader.getSplitLevel() == 5) {
			// Level 5 groups lines and packing notes by customer reference and returns without
			// entering the cost center loop.
			generatedInvoices = splitInvoicesPerCustomerReference(customerInvoiceGenerator, param, invoiceHeader,
					doNotProcessInArrearPeriod, generatedInvoices);
			return generatedInvoices;
		}

		// The split objects: cost center groups, cost centers, or the header's own cost center for
		// activity mode.
		ArrayList<PersistentObject> costCenterArray = new ArrayList<>();

		// splitting shall be defined by "CostCenterGroup"
		if (invoiceHeader.getSplitLevel() == 4) {
			ArrayList<CostCenterGroup> costCenterGroups = (ArrayList<CostCenterGroup>) customerInvoiceGenerator
					.getInitialCollection(CustomerCollection.COSTCENTERGROUPS);
			costCenterArray.addAll(costCenterGroups);
		} // splitting shall be defined by "Costcenters"
		else if (invoiceHeader.getSplitLevel() == 2) {
			ArrayList<CostCenter> arrayCostCenters = ((ArrayList<CostCenter>) customerInvoiceGenerator
					.getInitialCollection(CustomerCollection.COSTCENTERS));
			costCenterArray.addAll(arrayCostCenters);
		} // split per activity
		else if (isInvoicePerActivity && custActivitiesGroups != null) {
			splitPerActiv = true;
			// One element makes the outer loop run once, so only the inner loop over activity
			// groups produces invoices.
			costCenterArray.add(invoiceHeader.getCostCenter());
		}

		// One pass per split object; with activity splitting on, the inner do-while repeats it for
		// every activity group.
		for (Iterator it = costCenterArray.iterator(); it.hasNext();) {
			// A new iterator per object lets cost center or group splits combine with activity
			// groups; a null iterator makes the do-while body run exactly once.
			Iterator activityGroupIt = null;
			if (isInvoicePerActivity) {
				activityGroupIt = (custActivitiesGroups != null) ? custActivitiesGroups.iterator() : null;
			}
			PersistentObject object = (PersistentObject) it.next();
			// Decides whether cost center lines, activities and report lines are matched by exact
			// cost center ID or by group membership.
			boolean isSplitPerCostCenterGroup = (object instanceof CostCenterGroup) ? true : false;
			do {
				// Null outside activity splitting, which the helpers read as no activity
				// restriction.
				ArrayList activityGroup = (isInvoicePerActivity)
						? ((activityGroupIt != null) ? (ArrayList) activityGroupIt.next() : null) : null;
				// Outside activity splitting every charge counts as included; in activity mode the
				// group decides.
				boolean isIncludeNotActivityRelated = (isInvoicePerActivity)
						? verifyIncludeNotActivityRelated(customerInvoiceGenerator, activityGroup) : true;

				// Clears the split fields so the lists of the previous split object or activity
				// group are not passed on.
				initializeArrays();

				// Set on the source header before copying so the copy inherits the activity group.
				invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);
				// The first activity's reference is used for a one-element group marked as a
				// separate invoice, or for any non-empty group in pure activity mode; otherwise
				// the reference is cleared.
				if ((activityGroup != null && activityGroup.size() == 1
						&& ((CustomerActivities) activityGroup.get(0)).isSeparateInvoice()) || (splitPerActiv
								&& activityGroup != null && !activityGroup.isEmpty())) {
					invoiceHeader.setActivityReference(
							((CustomerActivities) activityGroup.get(0)).getActivityReference());
				} else {
					invoiceHeader.setActivityReference(null);
				}

				// Per-split changes go to a copy, and the source header keeps all lines for the
				// next split object.
				InvoiceHeader ccIH = (InvoiceHeader) invoiceHeader.makeCopy();
				// Group splits keep the copied cost center, so later per-header cost center logic
				// sees the header's original cost center.
				if (!isSplitPerCostCenterGroup) {
					ccIH.setCostCenter((CostCenter) object);
				}

				if (splitPerActiv) {
					buildArraysInvoicePerActivity(customerInvoiceGenerator);
				}

				// Address, contact and split code come from the split object; pure activity
				// invoices keep the values of the source header.
				if (!splitPerActiv) {
					// The cost center's invoice address replaces the header address only when the
					// customer is its own debtor and the address is set.
					if (invoiceHeader.getDebtor().getID() == invoiceHeader.getCustomer().getID()) {
						if (isSplitPerCostCenterGroup ? ((CostCenterGroup) object).getInvoiceAddress() != null
								: ((CostCenter) object).getInvoiceAddress() != null) {
							ccIH.setAddress(isSplitPerCostCenterGroup ? ((CostCenterGroup) object).getInvoiceAddress()
									: ((CostCenter) object).getInvoiceAddress());
						}
					}
					if (isSplitPerCostCenterGroup ? ((CostCenterGroup) object).getContactPerson() != null
							: ((CostCenter) object).getContactPerson() != null) {
						ccIH.setContactPerson(isSplitPerCostCenterGroup ? ((CostCenterGroup) object).getContactPerson()
								: ((CostCenter) object).getContactPerson());
					}

					ccIH.setSplitUpCode(isSplitPerCostCenterGroup ? ((CostCenterGroup) object).getCode()
							: ((CostCenter) object).getCode());
					ccIH.setSplitUpDesc(isSplitPerCostCenterGroup ? ((CostCenterGroup) object).getDescription()
							: ((CostCenter) object).getDescription());
				}
				// The copy starts without lines; only lines with a share for this split are added
				// below.
				ccIH.setInvoiceLines(new ArrayList<>());

				if (invoiceHeader.getInvoiceLines() != null) { // lines not different from null

					Iterator itLines = invoiceHeader.getInvoiceLines().iterator();

					while (itLines.hasNext()) {
						InvoiceLine invoiceLine = (InvoiceLine) itLines.next();
						CostCenterInvoiceLine cci = null;
						ArrayList<CostCenterInvoiceLine> costCenterGroupInvoiceLines = null;
						ArrayList<InvoiceLineActivity> invoiceLineActivityCostCenter = null;

						// In cost center mode a null result means the line has no share for this
						// cost center and is not copied.
						if (!isSplitPerCostCenterGroup) {
							cci = getCostCenterInvoiceLine(invoiceLine.getAllCostCenterInvoiceLines(),
									(CostCenter) object);
							invoiceLineActivityCostCenter = getInvoiceLineActivityCostCenter(
									invoiceLine.getAllInvoiceLineActivities(), (CostCenter) object);
						} else {
							// Group mode takes every cost center line whose cost center belongs to
							// the group, so one copied line can carry several shares.
							costCenterGroupInvoiceLines = getCostCenterGroupInvoiceLines(
									invoiceLine.getAllCostCenterInvoiceLines(), (CostCenterGroup) object,
									costCenters);
						}

						ArrayList<InvoiceLineActivity> invoiceLineActivityCostCenterGroup = null;
						if (isSplitPerCostCenterGroup) {
							invoiceLineActivityCostCenterGroup = getInvoiceLineActivityCostCenterGroup(
									invoiceLine.getAllInvoiceLineActivities(), (CostCenterGroup) object, costCenters);
						}

						// Reset per line; processInvoiceLineProduct returns the updated flag, and
						// the later processors only read the value they are given.
						boolean isAlreadyAdded = false;
						double billedQty = 0;
						double deliveredQty = 0;
						double amount = 0;

						// add invoice line if there is at least one cc line
						if ((costCenterGroupInvoiceLines != null && !costCenterGroupInvoiceLines.isEmpty())
								|| splitPerActiv || cci != null) {
							// Each split gets its own line copy carrying only the cost center,
							// report and activity lines of the split.
							InvoiceLine ccIL = (InvoiceLine) invoiceLine.makeCopy();
							// In pure activity mode the copy keeps all cost center lines and the
							// source quantities.
							if (!splitPerActiv) {
								ArrayList array = new ArrayList<>();
								// May hold a null entry in group mode, but then the group list is
								// used instead.
								array.add(cci);
								ccIL.setAllCostCenterInvoiceLines(isSplitPerCostCenterGroup
										? costCenterGroupInvoiceLines : array);
								if (isSplitPerCostCenterGroup) {
									ccIL.setAllCostCenterReportLines(getCostCenterGroupReportLines(
											invoiceLine.getAllCostCenterReportLines(), (CostCenterGroup) object,
											costCenters));
								} else {
									ccIL.setAllCostCenterReportLines(getCostCenterReportLines(
											invoiceLine.getAllCostCenterReportLines(), (CostCenter) object));
								}
								ccIL.setInvoiceHeader(ccIH);

								ccIL.setAllInvoiceLineActivities(isSplitPerCostCenterGroup
										? invoiceLineActivityCostCenterGroup : invoiceLineActivityCostCenter);
								// Group totals add up the shares: cost centers A and B with
								// quantities 3 and 5 and amounts 12.0 and 20.0 give billedQty 8,
								// deliveredQty from both, and amount 32.0.
								if (isSplitPerCostCenterGroup) {
									for (CostCenterInvoiceLine cci2 : costCenterGroupInvoiceLines) {
										billedQty += cci2.getQuantity();
										deliveredQty += cci2.getDeliveredQuantity();
										amount += cci2.getAmount();
									}
								}
							}
							// Product lines have their quantity and amount replaced by the split
							// share; all other lines go to processInvoiceLineVarious.
							if (ccIL instanceof InvoiceLineProduct) {
								isAlreadyAdded = processInvoiceLineProduct(customerInvoiceGenerator, splitPerActiv,
										isInvoicePerActivity, isSplitPerCostCenterGroup, activityGroup,
										isIncludeNotActivityRelated, ccIH, cci, isAlreadyAdded,
										isSplitPerCostCenterGroup ? billedQty : (cci != null ? cci.getQuantity() : 0),
										isSplitPerCostCenterGroup ? deliveredQty : (cci != null ? cci.getDeliveredQuantity() : 0),
										isSplitPerCostCenterGroup ? amount : (cci != null ? cci.getAmount() : 0), ccIL, invoiceLine);
							} else {
								// Outside group mode the share comes from cci, and 0 is used when
								// cci is null, which only happens in pure activity mode.
								processInvoiceLineVarious(customerInvoiceGenerator, ccIL, ccIH, splitPerActiv,
										isIncludeNotActivityRelated, hasSERVICECOSTS, isAlreadyAdded,
										isSplitPerCostCenterGroup ? billedQty : (cci != null ? cci.getQuantity() : 0),
										isSplitPerCostCenterGroup ? amount : (cci != null ? cci.getAmount() : 0));
							}
							// Runs for every copied line, added or not; it also moves records
							// linked to the line and can add residual value, misc, loss and down
							// payment lines.
							processInvoiceLines(customerInvoiceGenerator, ccIH, isAlreadyAdded,
									isIncludeNotActivityRelated, ccIL, splitPerActiv, costCenters, object,
									isSplitPerCostCenterGroup);

							// weighing tickets
							if (!splitPerActiv) {
								// Ticket copies are built only when the line was added to the
								// split header.
								buildCleanSoilTickets(customerInvoiceGenerator, costCenters, object, ccIH, ccIL,
										isSplitPerCostCenterGroup);
							}
						}
					}
				}

				// Holder for the cost center records of this split, filled by buildArrays and read
				// by getParametersForSplitCostCenter.
				ProcessCustomerSplitCollection pc = Main
						.getBean(ProcessCustomerSplitCollection.class);

				// Pure activity splitting does not filter records per cost center; it hands whole
				// lists over in the line processors instead.
				if (!splitPerActiv) {
					buildArrays(customerInvoiceGenerator, costCenters, ccIH.getCostCenter(),
							isIncludeNotActivityRelated, object, isSplitPerCostCenterGroup, ccIH, pc);
				}

				// LOSSES
				processWearerInventories(customerInvoiceGenerator, costCenters, invoiceHeader, splitPerActiv,
						isIncludeNotActivityRelated, isSplitPerCostCenterGroup, object);

				// Stays false in pure activity mode, where the save is decided by splitPerActiv
				// instead.
				boolean createInvoice = false;
				if (!splitPerActiv) {
					// A split without lines is still invoiced for the URM database code or when
					// the customer wants a minimum invoice per split group.
					createInvoice = (!ccIH.getInvoiceLines().isEmpty() || databasecodeURM
							|| invoiceHeader.getCustomer().isMinInvoicePerSplitGroup());
				}

				HashSet activitiesNotInvoiced = customerInvoiceGenerator.getInvoiceEntities()
						.getActivitiesNotInvoiced();
				// The trailing !splitPerActiv makes this block run for every cost center split;
				// whether a cost center invoice is saved is still decided by createInvoice.
				if ((createInvoice || !isInvoicePerActivity || splitPerActiv)
						&& (!splitPerActiv || ccIH.getInvoiceLines() != null || activitiesNotInvoiced == null)
						|| !splitPerActiv) {

					InvoiceHeader generatedInvoice = null;
					// Cost center parameters carry only the records moved to this split; the
					// shared collections keep the remainder for later splits.
					if (createInvoice && !splitPerActiv) {
						// IH with arrays initialized to empty ArrayList
						ParametersCreateInvoice paramCreateInv = getParametersForSplitCostCenter(customerInvoiceGenerator,
								param, pc, object.getID(), isSplitPerCostCenterGroup);
						// Switched off for split saves; it is switched on again before the minimum
						// amount pass over all saved invoices.
						customerInvoiceGenerator.getInvoiceEntities().setUpdate(false);
						generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator, paramCreateInv, ccIH,
									doNotProcessInArrearPeriod);
						// Delivery notes without lines are cleared on the parameters and on the
						// shared collections after the first save, so no later split receives
						// them.
						paramCreateInv.setDeliveryNotesWihoutLines(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
									.setDeliveryNotesWihoutLines(null);
					}
					// IH with arrays initialized to source ArrayList
					if (splitPerActiv) {
						// Activity parameters use the lists that the line processors assigned
						// wholesale to the fields.
						ParametersCreateInvoice paramCreateInv = getParametersForSplitPerActiv(customerInvoiceGenerator,
								param);
						generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator, paramCreateInv, ccIH,
								doNotProcessInArrearPeriod);
						// to remove current activity from the list
						activityGroupIt.remove();
					}
					// These shared lists were handed whole to this activity invoice, so they are
					// cleared before the next group.
					if (splitPerActiv) {
						// clear the collections handed over to this activity invoice
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
								.setIssueHistories(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setRepairLines(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
								.setEmblemHistories(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
								.setRestockingLines(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
								.setPrintLabelLines(null);
					}

					// A null result, such as an invoice below the minimum amount, is left out of
					// the result.
					if (generatedInvoice != null) {
						generatedInvoices.add(generatedInvoice);
					}

					// finance charges are cleared after the first split
					if (!splitPerActiv) {
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
								.setFinanceCharges(null);
					}
				}
			} while (activityGroupIt != null && activityGroupIt.hasNext());
		}

		// One minimum amount pass over all saved cost center invoices, only when the minimum is
		// not per split group, the run requests minimum lines, the invoice type is 1 and line type
		// 17 is defined.
		if (!splitPerActiv && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()
				&& param.isCreateMinInvAmountLines() && param.getInvoiceType() == 1
				&& customerInvoiceGenerator.isInvoiceLineTypeDefined(17)) { // MIN
																			// INV
			customerInvoiceGenerator.writeDebugMessage(1, "Create MIN INVOICE AMOUNT Invoice Line For All CostCenters");
			InvoiceLineMinimum invMin = Main.getBean(InvoiceLineMinimum.class);
			// The minimum pass runs with the update flag that was switched off for the split
			// saves.
			customerInvoiceGenerator.getInvoiceEntities().setUpdate(true);
			invMin.createMINInvoiceLinePerOneCostCenter(customerInvoiceGenerator, generatedInvoices, param.isDirect());
		}

		return generatedInvoices;
	}

	/**
	 * Lines whose packing note reference is null or empty stay on the source header with the
	 * unreferenced packing notes; every other reference gets its own header copy. For example,
	 * lines with references null, A, A and B give a base invoice with 1 line, an A invoice with 2
	 * lines and a B invoice with 1 line. Minimum amount lines are then added per reference.
	 */
	private ArrayList<InvoiceHeader> splitInvoicesPerCustomerReference(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod,
			ArrayList<InvoiceHeader> generatedInvoices) throws ServerArchipelException {

		// Null references become empty strings first, because Collectors.groupingBy throws on a
		// null key.
		invoiceHeader.getInvoiceLines().stream()
				.filter(il -> (il).getPnReference() == null)
				.forEach(il -> (il).setPnReference(""));

		// Only referenced lines are grouped; the base header keeps the unreferenced ones once the
		// removal below runs.
		Map<String, List<InvoiceLine>> invoicesWithPNReference = (Map) invoiceHeader.getInvoiceLines().stream()
				.filter(il -> !"".equals(il.getPnReference()))
				.collect(Collectors.groupingBy(il -> (il).getPnReference()));
		// Removes the grouped lines from the base header, so each line ends up on exactly one
		// invoice.
		invoiceHeader.getInvoiceLines().removeIf(il -> !"".equals(il.getPnReference()));

		// Packing notes get the same null-to-empty change so that they can be grouped under the
		// same keys as the lines.
		param.getDeliveryNotes().stream().filter(pn -> pn.getReferenceNumber() == null)
				.forEach(pn -> pn.setReferenceNumber(""));

		Map<String, List<PackingNote>> packingNotePerReference = param.getDeliveryNotes().stream()
				.collect(Collectors.groupingBy(pn -> pn.getReferenceNumber()));

		// The base invoice is labelled with split code 0 and the customer reference text.
		invoiceHeader.setSplitUpCode("0");
		invoiceHeader.setSplitUpDesc(res.getString("splitByCustomerReference"));
		// Only unreferenced packing notes go to the base invoice; get returns null when there are
		// none.
		param.setDeliveryNotes((ArrayList<PackingNote>) packingNotePerReference.get(""));

		// The base invoice is created before the flag below is set, so it still receives every
		// restricted special charge.
		InvoiceHeader generatedInvoice = createInvoiceNoSplit(customerInvoiceGenerator, param, invoiceHeader,
				doNotProcessInArrearPeriod);
		if (generatedInvoice != null) {
			generatedInvoices.add(generatedInvoice);
		}

		// From here on, fixed-amount special charges with the frequencies listed in
		// shouldRemoveSPforSplitByReference are left off the reference invoices.
		param.setExcludeSPforSplitByReference(true);
		for (Map.Entry<String, List<InvoiceLine>> entry : invoicesWithPNReference.entrySet()) {
			String pnReference = entry.getKey();
			List<InvoiceLine> ilList = entry.getValue();

			// Each reference invoice copies the base header after it was saved and relabelled,
			// then receives its own lines and code.
			InvoiceHeader splittedIH = (InvoiceHeader) invoiceHeader.makeCopy();
			splittedIH.setInvoiceNumber(-999);
			splittedIH.setSplitUpCode(pnReference);
			splittedIH.setSplitUpDesc(res.getString("splitByCustomerReference"));

			splittedIH.setInvoiceLines((ArrayList<InvoiceLine>) ilList);
			// Packing notes of this reference only; null when none carry it.
			param.setDeliveryNotes((ArrayList<PackingNote>) packingNotePerReference.get(pnReference));

			splittedIH = createInvoiceSplitByCustRef(customerInvoiceGenerator, param, splittedIH,
					doNotProcessInArrearPeriod);
			if (splittedIH != null) {
				generatedInvoices.add(splittedIH);
			}
		}

		// Minimum amount lines are added across the reference invoices only when at least one was
		// saved and the same customer, type and line type conditions as in cost center mode hold.
		if (!generatedInvoices.isEmpty() && invoiceHeader.getSplitLevel() == 5
				&& !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup() && param.isCreateMinInvAmountLines()
				&& param.getInvoiceType() == 1
				&& customerInvoiceGenerator.isInvoiceLineTypeDefined(17)) {

			customerInvoiceGenerator.writeDebugMessage(1,
					"Create MIN INVOICE AMOUNT Invoice Line For All Customer References");
			InvoiceLineMinimum invMin = Main.getBean(InvoiceLineMinimum.class);
			customerInvoiceGenerator.getInvoiceEntities().setUpdate(true);
			invMin.createMINInvoiceLinePerCustomerReference(customerInvoiceGenerator, generatedInvoices,
					invoiceHeader.getCostCenter());
		}

		return generatedInvoices;
	}

	/**
	 * No split per cost center
	 * 
	 * @throws ServerArchipelException
	 */
	public InvoiceHeader createInvoiceNoSplit(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod)
			throws ServerArchipelException {

		// A fresh parameter bean gets the customer defaults and every packing note in the run, and
		// is then saved without any split filtering.
		ParametersCreateInvoice createInvParam = Main.getBean(ParametersCreateInvoice.class);

		createInvParam.setDefaultParameters(customerInvoiceGenerator, param);
		createInvParam.setDeliveryNote(param.getDeliveryNotes());

		InvoiceHeader generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator, createInvParam,
				invoiceHeader, doNotProcessInArrearPeriod);

		return generatedInvoice;
	}

	/**
	 * Same steps as createInvoiceNoSplit; used for each customer reference header, whose packing
	 * notes were narrowed in the run parameters beforehand.
	 */
	public InvoiceHeader createInvoiceSplitByCustRef(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod)
			throws ServerArchipelException {

		ParametersCreateInvoice createInvParam = Main.getBean(ParametersCreateInvoice.class);

		createInvParam.setDefaultParameters(customerInvoiceGenerator, param);
		createInvParam.setDeliveryNote(param.getDeliveryNotes());

		InvoiceHeader generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator, createInvParam,
				invoiceHeader, doNotProcessInArrearPeriod);

		return generatedInvoice;
	}

	/**
	 * Only rent invoices (a next period start date is set) of customers with rent period 1 are
	 * cleaned. A cancelled rental line (subtype 8, negative quantity) is always removed; the first
	 * positive subtype 8 line for the same product and size with another finishing method is also
	 * removed when its quantity cancels exactly. For example, -4 with +4 removes both, while -4
	 * with +5 removes only the -4 line.
	 */
	private void removeInvoiceLines(InvoiceHeader invoiceHeader) {
		// invoiceHeader.getNextPeriodStartDate() means is Rent Invoice
		if (invoiceHeader.getNextPeriodStartDate() == null || invoiceHeader.getCustomer().getRentPeriod() != 1) {
			return;
		}

		if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
			// mark cancelled rental lines for deletion
			Iterator lines = invoiceHeader.getInvoiceLines().iterator();
			while (lines.hasNext()) {
				// Lines are first marked with the D flag and removed in a later pass, because
				// removing during the nested iteration over the same list would break the outer
				// iterator.
				InvoiceLine o1 = (InvoiceLine) lines.next();
				// Only product lines of subtype 8 with a negative billed quantity count as
				// cancellations.
				if (o1 instanceof InvoiceLineProduct && o1.getInvoiceLineSubType() == 8 && o1.getBilledQty() < 0) {
					// cancelled rental period
					Iterator lines2 = invoiceHeader.getInvoiceLines().iterator();
					while (lines2.hasNext()) {
						InvoiceLine o2 = (InvoiceLine) lines2.next();
						if (o2 instanceof InvoiceLineProduct && o2.getInvoiceLineSubType() == 8
								&& o2.getBilledQty() > 0) {
							InvoiceLineProduct il1 = (InvoiceLineProduct) o1;
							InvoiceLineProduct il2 = (InvoiceLineProduct) o2;

							// same product and size with a different finishing method
							if (il1.getProduct() != null && il2.getProduct() != null
									&& il1.getProduct().getID() == il2.getProduct().getID()
									&& il1.getSizeDefinition().getID() == il2.getSizeDefinition().getID()
									&& il1.getFinishingMethod().getID() != il2.getFinishingMethod().getID()) {
								// the matching line is deleted only if it cancels the quantity exactly
								if (ABSNumberUtils.compareDoubles(il1.getBilledQty() * -1, il2.getBilledQty()) == 0) {
									((InvoiceLine) il2).setDbFlag('D');
								}
								// Stops after the first product and size match even when the
								// quantities do not cancel, so a later exact match is not
								// examined.
								break;
							}
						}
					}
					// the cancelled line is always marked for deletion
					o1.setDbFlag('D');
				}
			}
		}
		// delete process for invoice lines
		if (invoiceHeader.getInvoiceLines() != null) {
			// Removes every line flagged D, including lines that were flagged before this method
			// ran.
			Iterator lines = invoiceHeader.getInvoiceLines().iterator();
			while (lines.hasNext()) {
				InvoiceLine o1 = (InvoiceLine) lines.next();
				if ('D' == o1.getDbFlag()) {
					lines.remove();
				}
			}
		}

	}

	/**
	 * Replaces the product copy's quantities and amount with the split share, links the source
	 * line to the copy, and decides whether the copy joins the split header; the returned flag
	 * tells later processors whether it was added. Loss credit lines (subtype 16) with a positive
	 * share are negated: a share of 25.5 becomes -25.5, rounded to the currency's invoice
	 * decimals.
	 */
	private boolean processInvoiceLineProduct(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			boolean splitPerActiv, boolean isInvoicePerActivity, boolean isSplitPerCostCenterGroup,
			ArrayList activityGroup, boolean isIncludeNotActivityRelated, InvoiceHeader ccIH, CostCenterInvoiceLine cci,
			boolean isAlreadyAdded, double billedQty, double deliveredQty, double amount, InvoiceLine ccIL,
			InvoiceLine invoiceLine) {
		// Line types 3 and 4 are matched to activities through their weighing category, and all
		// other products through their product group.
		boolean isSoil = ((ccIL.getInvoiceLineType().getType() == 3)
				|| (ccIL.getInvoiceLineType().getType() == 4));
		// Type 10 lines are deduplicated by code, quantity and amount before they are added.
		boolean isResVal = ccIL.getInvoiceLineType().getType() == 10;
		boolean isEmblemRent = ccIL.getInvoiceLineType().getType() == 19;
		boolean isRepair = ccIL.getInvoiceLineType().getType() == 6;
		boolean isLossCreditSubtype = ccIL.getInvoiceLineSubType() == 16L;

		// Read before any change so that emblem rent or repair lines can hand the whole list to
		// the activity invoice.
		ArrayList repairLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getRepairLines();

		InvoiceLineProduct ilp = (InvoiceLineProduct) ccIL;

		// In pure activity mode the copy keeps the quantities of the source line.
		if (!splitPerActiv) {

			// cci is never null here outside group mode, because the caller copies a line only
			// when a cost center line was found.
			ilp.setBilledQty(isSplitPerCostCenterGroup ? billedQty : cci.getQuantity());
			ilp.setDeliveredQty(isSplitPerCostCenterGroup ? deliveredQty : cci.getDeliveredQuantity());
			if (isLossCreditSubtype && (isSplitPerCostCenterGroup?amount > 0:cci.getAmount() > 0)) {
				ilp.setAmount(ABSNumberUtils.round(isSplitPerCostCenterGroup ? -amount : -cci.getAmount(),
						ccIH.getCurrency().getInvoiceAmountDecimals()));
			} else {
				ilp.setAmount(ABSNumberUtils.round(isSplitPerCostCenterGroup ? amount : cci.getAmount(),
						ccIH.getCurrency().getInvoiceAmountDecimals()));
			}
		}

		((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);

		// Whenever activity splitting is on, including cost center splits repeated per group, the
		// line joins only when its activity is in the current group or has no activity.
		if (isInvoicePerActivity) {
			// wash or rent
			if (((!isSoil && ilp.getProductGroup() != null)
					&& findValueInArray(ilp.getProductGroup().getActivity(), activityGroup))
					|| ((isSoil && ilp.getWeighingCategory() != null)
							&& findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))) {
				// The copied header's line list can be replaced by other steps, so it is checked
				// before adding.
				if (ccIH.getInvoiceLines() == null) {
					ccIH.setInvoiceLines(new ArrayList<>());
				}
				ccIH.getInvoiceLines().add(ccIL);
				isAlreadyAdded = true;
				// collect the weighing tickets of soil lines
				processWeighingTickets(splitPerActiv, isSoil, ilp);
			}
			// Emblem rent (19) and repair (6) lines join activity invoices regardless of activity
			// when the header is not a rent invoice or the group includes charges that are not
			// activity related.
			if ((isEmblemRent || isRepair)
					&& (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				if (ccIH.getInvoiceLines() == null) {
					ccIH.setInvoiceLines(new ArrayList<>());
				}
				// Emblem or Repair charges line
				ccIH.getInvoiceLines().add(ccIL);
				// The whole shared repair list goes to this invoice; the caller clears the shared
				// reference after saving.
				ccRepairLines = repairLines;
			}

		} else {

			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			// Outside activity splitting, lines other than type 10 are added directly.
			if (!isResVal && !splitPerActiv) {

				ccIH.getInvoiceLines().add(ccIL);

			} else {
				// Type 10 lines are skipped when an equal line is already on the header.
				if (!residualValueLineAlreadyExists(ccIL, ccIH.getInvoiceLines()) || splitPerActiv) {
					ccIH.getInvoiceLines().add(ccIL);
				}
			}
			// Outside activity splitting the line counts as added even when a type 10 duplicate
			// was skipped.
			isAlreadyAdded = true;

		}
		return isAlreadyAdded;
	}

	/**
	 * Copies the processed soil and clean tickets into the split fields and builds weighingTickets
	 * from both. When both are null, weighingTickets stays null and processWeighingTickets does
	 * nothing. The ticket objects themselves are shared, so lines that processWeighingTickets
	 * removes also disappear from the processed tickets.
	 */
	private void buildArraysInvoicePerActivity(AbstractCustomerInvoiceGenerator customerInvoiceGenerator) {
		ArrayList<WeighingTicket> soilTickets = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getProcessedSoilTickets();
		ArrayList<WeighingTicket> cleanTickets = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getProcessedCleanTickets();

		if (!(soilTickets == null && cleanTickets == null)) {
			weighingTickets = new ArrayList<>();
			if (soilTickets != null) {
				ccSoilTickets.addAll(soilTickets);
				weighingTickets.addAll(ccSoilTickets);
			}
			if (cleanTickets != null) {
				ccCleanTickets.addAll(cleanTickets);
				weighingTickets.addAll(ccCleanTickets);
			}
		}
	}

	/**
	 * For a cost center split, the record's cost center must have the split object's ID, and a
	 * null cost center never matches; for a group split, the lookup goes through
	 * costCenterBelongsToGroup.
	 */
	public boolean checkCostCenter(ArrayList<CostCenter> costCenters, CostCenter costCenter, long objectID,
			boolean isSplitCostCenterGroup) {
		if (isSplitCostCenterGroup) {
			return costCenterBelongsToGroup(costCenters, costCenter, objectID);
		} else {
			return (costCenter != null) ? (costCenter.getID() == objectID) : false;
		}
	}

	/**
	 * Finds the cost center by ID in the full list and checks the group of that list entry, not
	 * the group of the passed object. Returns false when either argument is null, the ID is not in
	 * the list, or the entry has no group; for example cost center 7 in group 3 matches group ID 3
	 * only.
	 */
	public boolean costCenterBelongsToGroup(List<CostCenter> costCenters, CostCenter costCenter,
			long costCenterGroupID) {

		if (!(costCenter == null || costCenters == null)) {

			for (CostCenter cc : costCenters) {
				if (costCenter.getID() == cc.getID()) {

					return (cc.getCostCenterGroup() != null && cc.getCostCenterGroup().getID() == costCenterGroupID)
							? true : false;
				}
			}
		}

		return false;

	}

	/**
	 * Moves the records of the current split object from the shared processed collections into pc
	 * and ccMiscellaneousChargeLines, removing each match from the shared list so later splits see
	 * only the rest. Delivery notes and histories are moved only when the split has lines, the URM
	 * code is set, or a minimum per split group applies; credits, losses and overuse are always
	 * considered. The last four lists are filtered copies, and their shared lists are left intact.
	 */
	private void buildArrays(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, ArrayList<CostCenter> costCenters,
			CostCenter defaultCostCenter, boolean isIncludeNotActivityRelated, PersistentObject object,
			boolean isSplitPerCostCenterGroup, InvoiceHeader ccIH, ProcessCustomerSplitCollection pc)
			throws ServerArchipelException {
		// losses
		ArrayList<UniqueItemLoss> uiLossCredit = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getUiLossCredit();
		ArrayList<UniqueItemLoss> uiLossForPool = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getUiLossForPool();
		// WINV credit
		ArrayList processedWINVCredits = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getProcessedWICredits();
		ArrayList<EmblemHistory> emblemHistories = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getEmblemHistories();
		ArrayList<SQLease> sqLeaseItemsLines = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getSqLeaseItemsLines();

		ArrayList printLabelLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getPrintLabelLines();
		ArrayList deliveryNotes = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getProcessedDeliveryNotes();
		ArrayList issueLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getIssueHistories();
		ArrayList salesHistoryLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getSalesHistoryLines();
		ArrayList repairLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getRepairLines();
		ArrayList restockingLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getRestockingLines();
		ArrayList outOfCircLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getOutOfCircLines();
		ArrayList miscLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getMiscLines();
		// overuse history
		ArrayList overuseHistory = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getProcessedOveruseHistory();

		// container rent details
		List<ContainerRentDetails> containerRentDetailsList = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getContainerRentDetailsList();

		// container charges
		List<ContainerCharge> containerChargeList = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getContainerChargeList();

		List<SECRentalQtyAdjustmentForInvoiceDTO> secRQAForInvoiceList = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getSECRentalQuantityAdjustmentList();

		List<DTONotChargedPeriodicalInvoiceLine> notChargedInvoiceLines = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getProcessedNotChargedPeriodicalInvoiceLines();

		// Read again here because this setting alone can force records into a split that has no
		// lines.
		boolean databasecodeURM = customerInvoiceGenerator.getSettingOrModule().isDatabasecodeURM();

		// split lines per cost center
		if (!(ccIH.getInvoiceLines() == null || ccIH.getInvoiceLines().isEmpty()) || databasecodeURM
				|| ccIH.getCustomer().isMinInvoicePerSplitGroup()) {
			pc.setCcDN(new ArrayList<>());
			if (deliveryNotes != null) {
				Iterator it1 = deliveryNotes.iterator();
				while (it1.hasNext()) {
					PackingNote pn = (PackingNote) it1.next();
					// initialize the distribution point
					pdDistributionPoint.load(pn.getDistributionPoint());
					// The cost center comes from the delivery note's distribution point, which the
					// load call above fills first.
					if (checkCostCenter(costCenters, pn.getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcDN().add(pn);
					}
				}
			}

			// print label lines
			pc.setCcprintQueue(new ArrayList<>());
			// Labels without a wearer employment are charged to the default cost center of the
			// split.
			if (printLabelLines != null) {
				Iterator it1 = printLabelLines.iterator();
				while (it1.hasNext()) {
					PrintQueue printQueue = (PrintQueue) it1.next();
					CostCenter cc = null;
					if (printQueue.getWearerEmployment() != null) { // invoiced to the cost center of the wearer employment
						cc = printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
					} else {
						cc = defaultCostCenter;
					}
					if (checkCostCenter(costCenters, cc, object.getID(), isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcprintQueue().add(printQueue);
					}
				}
			}

			// Misc charges
			ccMiscellaneousChargeLines = new ArrayList<MiscellaneousCharge>();

			// Miscellaneous charges with no cost center fall back to the default cost center; rent
			// invoices take them only when the group includes charges that are not activity
			// related.
			if (miscLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				Iterator it1 = miscLines.iterator();
				while (it1.hasNext()) {
					MiscellaneousCharge msc = (MiscellaneousCharge) it1.next();
					CostCenter cc = null;
					if (msc.getCostCenter() != null) {
						cc = msc.getCostCenter();
					} else {
						cc = defaultCostCenter;
					}

					if (checkCostCenter(costCenters, cc, object.getID(), isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						ccMiscellaneousChargeLines.add(msc);
					}
				}
			}

			// Sales History Lines
			pc.setCcSHL(new ArrayList<>());
			// Sales, repair, out of circulation and restocking histories follow the same rule:
			// none on a rent invoice unless such charges are included.
			if (salesHistoryLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				Iterator it1 = salesHistoryLines.iterator();
				while (it1.hasNext()) {
					GarmentSalesHistory shl = (GarmentSalesHistory) it1.next();
					if (checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcSHL().add(shl);
					}
				}
			}

			// Repair lines
			pc.setCcRL(new ArrayList<>());
			if (repairLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				Iterator it1 = repairLines.iterator();
				while (it1.hasNext()) {
					RepairHistory shl = (RepairHistory) it1.next();
					if (checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcRL().add(shl);
					}
				}
			}

			// Out Of Circulation History Lines
			pc.setCcOL(new ArrayList<>());
			if (outOfCircLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				Iterator it1 = outOfCircLines.iterator();
				while (it1.hasNext()) {
					OutOfCirculationHistory shl = (OutOfCirculationHistory) it1.next();
					if (checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcOL().add(shl);
					}
				}
			}

			//Restocking History Lines
			pc.setCcRSL(new ArrayList<>());
			// Restocking entries are read as OutOfCirculationHistory objects, the same type as the
			// out of circulation list.
			if (restockingLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				Iterator it1 = restockingLines.iterator();
				while (it1.hasNext()) {
					OutOfCirculationHistory shl = (OutOfCirculationHistory) it1.next();
					if (checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcRSL().add(shl);
					}
				}
			}

			//Issue History Lines
			pc.setCcIL(new ArrayList<>());
			if (issueLines != null) {
				Iterator it1 = issueLines.iterator();
				// Here the rent condition is part of the loop test, so when it is false the loop
				// does not start, which equals the guard used for the lists above.
				while (it1.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
					IssueHistory shl = (IssueHistory) it1.next();
					if (checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcIL().add(shl);
					}
				}
			}

			pc.setCcEL(new ArrayList<>());
			if (emblemHistories != null) {
				Iterator it1 = emblemHistories.iterator();
				while (it1.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
					EmblemHistory shl = (EmblemHistory) it1.next();
					if (checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						pc.getCcEL().add(shl);
					}
				}
			}
			// SQ Lease
			pc.setCcLEASE(new ArrayList<>());
			if (sqLeaseItemsLines != null) {
				Iterator it1 = sqLeaseItemsLines.iterator();
				while (it1.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
					SQLease sql = (SQLease) it1.next();
					DistributionPoint dip = sql.getDistributionPoint();
					// A lease without its own distribution point uses the distribution point of
					// its wearer employment.
					if (dip == null) {
						dip = sql.getWearerEmployment().getDistributionPoint();
					}
					if (checkCostCenter(costCenters, dip.getCostCenter(), object.getID(), isSplitPerCostCenterGroup)) {
						it1.remove();
						// filter cc lines
						pc.getCcLEASE().add(sql);
					}
				}
			}
		}

		// wearer inventory credits
		pc.setCcWinvCredits(new ArrayList<>());
		// Wearer inventory credits are moved even when the split has no lines, as long as the rent
		// condition allows it.
		if (processedWINVCredits != null) {
			Iterator it1 = processedWINVCredits.iterator();
			while (it1.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				WearerInventoryCredit wic = (WearerInventoryCredit) it1.next();
				if (checkCostCenter(costCenters, wic.getCostCenter(), object.getID(), isSplitPerCostCenterGroup)) {
					it1.remove();
					// filter cc lines
					pc.getCcWinvCredits().add(wic);
				}
			}
		}

		// losses for pool
		pc.setCcLOSSPOOL(new ArrayList<>());
		// Pool losses and loss credits are moved only when charges that are not activity related
		// are included, which is always true outside activity splitting.
		if (uiLossForPool != null && isIncludeNotActivityRelated) {
			Iterator it1 = uiLossForPool.iterator();
			while (it1.hasNext()) {
				// Only the loss's cost center ID is known, so a new CostCenter is built around it
				// for the ID and group check.
				UniqueItemLoss uil = (UniqueItemLoss) it1.next();
				// filter cc lines
				if (checkCostCenter(costCenters, new CostCenter(uil.getCostCenterID()), object.getID(),
						isSplitPerCostCenterGroup)) {
					it1.remove();
					pc.getCcLOSSPOOL().add(uil);
				}
			}
		}

		// loss credits
		pc.setCcLOSSCREDIT(new ArrayList<>());
		if (uiLossCredit != null && isIncludeNotActivityRelated) {
			Iterator it1 = uiLossCredit.iterator();
			while (it1.hasNext()) {
				UniqueItemLoss uil = (UniqueItemLoss) it1.next();
				// filter cc lines
				if (checkCostCenter(costCenters, new CostCenter(uil.getCostCenterID()), object.getID(),
						isSplitPerCostCenterGroup)) {
					it1.remove();
					pc.getCcLOSSCREDIT().add(uil);
				}
			}
		}

		pc.setCcOveruseHistory(new ArrayList<>());
		if (overuseHistory != null) {
			Iterator it1 = overuseHistory.iterator();
			while (it1.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
				OveruseHistory ouh = (OveruseHistory) it1.next();
				// The cost center is reached through the distribution point returned by getPLPD on
				// the overuse record.
				if (checkCostCenter(costCenters, ouh.getPLPD().getDistributionPoint().getCostCenter(), object.getID(),
						isSplitPerCostCenterGroup)) {
					it1.remove();
					// filter cc lines
					pc.getCcOveruseHistory().add(ouh);
				}
			}
		}
		// Container rents, container charges, rental quantity adjustments and not-charged lines
		// are filtered copies: their shared lists keep every entry and each split takes the
		// entries of its own cost centers.
		pc.setCcContainerRentDetails(containerRentDetailsList.stream()
				.filter(crd -> checkCostCenter(costCenters, new CostCenter(crd.getCostCenterID()), object.getID(),
						isSplitPerCostCenterGroup))
				.collect(Collectors.toList()));

		pc.setCcContainerCharge(containerChargeList.stream()
				.filter(charge -> checkCostCenter(costCenters,
						new CostCenter(charge.getContainerBillPerCustomer().getCostCenter().getID()), object.getID(),
						isSplitPerCostCenterGroup))
				.collect(Collectors.toList()));

		pc.setCcSECRentalQuantityAdjustmentForInvoice(secRQAForInvoiceList.stream()
				.filter(secRQAforInvoiceDTO -> checkCostCenter(costCenters, secRQAforInvoiceDTO.getCostCenter(), object.getID(),
                        isSplitPerCostCenterGroup))
                .collect(Collectors.toList()));

		pc.setCcNotChargedInvoiceLineList(notChargedInvoiceLines.stream()
				.filter(ncl -> checkCostCenter(costCenters, ncl.getCostCenter(), object.getID(),
						isSplitPerCostCenterGroup))
				.collect(Collectors.toList()));
	}

	/**
	 * Returns the first cost center line with the split cost center's ID, or null when the invoice
	 * line has no share for it.
	 */
	private CostCenterInvoiceLine getCostCenterInvoiceLine(List costCenterInvoices, CostCenter costCenter) {

		for (Iterator it = costCenterInvoices.iterator(); it.hasNext();) {
			CostCenterInvoiceLine cci = (CostCenterInvoiceLine) it.next();
			if (cci.getCostCenter().getID() == costCenter.getID()) {
				return cci;
			}
		}

		return null;
	}

	/**
	 * In pure activity mode, for a soil line, builds per-invoice ticket copies that hold only the
	 * ticket lines of the line's weighing category, and removes those lines from the source
	 * ticket. For example, a ticket with lines of categories X, Y and X and a line of category X
	 * gives a copy with two lines, while the source keeps the Y line. Tickets without a match are
	 * not collected.
	 */
	private void processWeighingTickets(boolean splitPerActiv, boolean isSoil, InvoiceLineProduct ilp) {
		// weighing tickets lines must be moved depending of activity
		if (splitPerActiv && isSoil && weighingTickets != null) {
			Iterator itWT = weighingTickets.iterator();

			while (itWT.hasNext()) {
				WeighingTicket wt = (WeighingTicket) itWT.next();
				// set weighing ticket lines per invoice
				WeighingTicket wtPerInvoice = new WeighingTicket();
				wtPerInvoice.setID(wt.getID());

				Iterator itWTLines = wt.getWeighingTicketLines().iterator();

				while (itWTLines.hasNext()) {
					WeighingTicketLine wtLine = (WeighingTicketLine) itWTLines.next();

					if (wtLine.getWeighingCategory().getID() == ilp.getWeighingCategory().getID()) {
						if (wtPerInvoice.getWeighingTicketLines() == null) {
							wtPerInvoice.setWeighingTicketLines(new ArrayList<>());
						}
						if (wtPerInvoice.getWeighingTicketLinesIds() == null) {
							wtPerInvoice.setWeighingTicketLinesIds(new ArrayList<>());
						}
						
						// Created only when a first line matches, so that a null value still means
						// no ticket was split for this invoice.
						if(this.ticketsPerInvoice == null) {
							this.ticketsPerInvoice = new ArrayList<>();
						}
						wtPerInvoice.getWeighingTicketLines().add(wtLine);
						wtPerInvoice.getWeighingTicketLinesIds().add(Long.valueOf(wtLine.getID()));
						// the weighing ticket line handled is removed
						itWTLines.remove();
					}
				}
				wtPerInvoice.setTicketNumber(wt.getTicketNumber());
				wtPerInvoice.setWeighingDate(wt.getWeighingDate());
				wtPerInvoice.setDeliveryDate(wt.getDeliveryDate());

				// Tickets with no line of this category are left out.
				if (wtPerInvoice.getWeighingTicketLines() != null && !wtPerInvoice.getWeighingTicketLines().isEmpty()) {
					ticketsPerInvoice.add(wtPerInvoice);
				}
			}
		}
	}

	/**
	 * Keeps activities without a cost center and those of the given cost center. Returns null, not
	 * an empty list, when the input is null or nothing matches.
	 */
	private ArrayList<InvoiceLineActivity> getInvoiceLineActivityCostCenter(
			List<InvoiceLineActivity> invoiceLineActivity, CostCenter costCenter) {
		if (invoiceLineActivity == null) {
			return null;
		}
		Iterator it = invoiceLineActivity.iterator();
		ArrayList<InvoiceLineActivity> invoiceLineActivityPerCC = null;
		while (it.hasNext()) {
			InvoiceLineActivity cci = (InvoiceLineActivity) it.next();
			if (cci.getCostCenter() == null || cci.getCostCenter().getID() == costCenter.getID()) {
				if (invoiceLineActivityPerCC == null) {
					invoiceLineActivityPerCC = new ArrayList<>();
				}
				invoiceLineActivityPerCC.add(cci);
			}
		}
		return invoiceLineActivityPerCC;
	}

	/**
	 * Returns an empty list when no cost center line belongs to the group, which the caller treats
	 * as no share.
	 */
	private ArrayList<CostCenterInvoiceLine> getCostCenterGroupInvoiceLines(
			List<CostCenterInvoiceLine> costCenterInvoices, CostCenterGroup costCenterGroup,
			List<CostCenter> costCenters) {
		ArrayList result = new ArrayList();

		for (CostCenterInvoiceLine cci : costCenterInvoices) {
			if (costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID())) {
				result.add(cci);
			}
		}
		return result;
	}

	/**
	 * Unlike the single cost center version, activities without a cost center are dropped here,
	 * because costCenterBelongsToGroup returns false for null.
	 */
	private ArrayList<InvoiceLineActivity> getInvoiceLineActivityCostCenterGroup(
			List<InvoiceLineActivity> invoiceLineActivity, CostCenterGroup costCenterGroup,
			List<CostCenter> costCenters) {
		if (invoiceLineActivity == null) {
			return null;
		}
		ArrayList<InvoiceLineActivity> result = new ArrayList();

		for (InvoiceLineActivity cci : invoiceLineActivity) {
			if (costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID())) {
				result.add(cci);
			}
		}
		return result;
	}

	/**
	 * Matches on equal code and exactly equal double quantity and amount, so an amount that
	 * differs only by rounding counts as a different line.
	 */
	private boolean residualValueLineAlreadyExists(InvoiceLine ccIL, List invoiceLines) {
		if (invoiceLines == null || invoiceLines.isEmpty() || ccIL == null) {
			return false;
		}
		Iterator it = invoiceLines.iterator();

		while (it.hasNext()) {
			InvoiceLine il = (InvoiceLine) it.next();
			if (il.getCode().equals(ccIL.getCode()) && il.getBilledQty() == ccIL.getBilledQty()
					&& il.getAmount() == ccIL.getAmount()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Report lines are matched by exact cost center ID; the result is empty when none match.
	 */
	private ArrayList getCostCenterReportLines(List costCenterReportLines, CostCenter costCenter) {
		ArrayList result = new ArrayList();

		Iterator it = costCenterReportLines.iterator();

		while (it.hasNext()) {
			CostCenterReport ccr = (CostCenterReport) it.next();
			if (ccr.getCostCenter().getID() == costCenter.getID()) {
				result.add(ccr);
			}
		}

		return result;
	}

	/**
	 * Keeps the report lines whose cost center belongs to the group according to the full cost
	 * center list.
	 */
	private ArrayList<CostCenterReport> getCostCenterGroupReportLines(List<CostCenterReport> costCenterReportLines,
			CostCenterGroup costCenterGroup, List<CostCenter> costCenters) {
		ArrayList result = new ArrayList();

		for (CostCenterReport ccr : costCenterReportLines) {
			if (costCenterBelongsToGroup(costCenters, ccr.getCostCenter(), costCenterGroup.getID())) {
				result.add(ccr);
			}
		}

		return result;
	}

	/**
	 * Returns true when the activity or the group is missing or empty, so lines without an
	 * activity join every activity invoice. For example, an activity with ID 5 matches a group
	 * containing activities 2 and 5.
	 */
	private boolean findValueInArray(Activity activity, ArrayList activityGroups) {
		if (activity == null || activityGroups == null || activityGroups.isEmpty()) {
			return true;
		}

		Iterator it = activityGroups.iterator();

		while (it.hasNext()) {
			long activityID = ((CustomerActivities) it.next()).getActivity().getID();
			if (activity.getID() == activityID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs only for lines that were added to the split header. It rebuilds ccSoilTickets and
	 * ccCleanTickets from the processed tickets, keeping copies that hold only the lines whose
	 * department cost center belongs to the split, and drops tickets with no such line. The
	 * processed tickets are not changed, so repeated calls for several lines of one split give the
	 * same lists.
	 */
	private void buildCleanSoilTickets(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, ArrayList costCenters,
			PersistentObject object, InvoiceHeader ccIH, InvoiceLine ccIL, boolean isSplitPerCostCenterGroup) {

		ArrayList soilTickets = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getProcessedSoilTickets();
		ArrayList cleanTickets = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getProcessedCleanTickets();
		// divide cleaning and weighing ticket to each CCIH(InvoiceHeader for each Cost Center)
		if (soilTickets != null && ccIH.getInvoiceLines().contains(ccIL)) {
			Iterator it1 = soilTickets.iterator();
			ccSoilTickets = new ArrayList<>();
			while (it1.hasNext()) {
				WeighingTicket wt = (WeighingTicket) it1.next();
				WeighingTicket ccwt = (WeighingTicket) wt.makeCopy();
				// copy only the distribution points lines that correspond to the
				// division cost center
				List<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
				ArrayList<WeighingTicketLine> ccwtls = new ArrayList<>();
				for (WeighingTicketLine wtl : wtls) {
					if (checkCostCenter(costCenters, wtl.getDepartment().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						ccwtls.add(wtl);
					}
				}
				if (!ccwtls.isEmpty()) {
					ccwt.setWeighingTicketLines(ccwtls);
					ccSoilTickets.add(ccwt); // filter cc lines
				}
			}
		}
		if (cleanTickets != null && ccIH.getInvoiceLines().contains(ccIL)) {
			Iterator it1 = cleanTickets.iterator();
			ccCleanTickets = new ArrayList<>();
			while (it1.hasNext()) {
				WeighingTicket wt = (WeighingTicket) it1.next();
				WeighingTicket ccwt = (WeighingTicket) wt.makeCopy();
				// copy only the distribution points lines that correspond to the
				// division cost center
				List<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
				ArrayList<WeighingTicketLine> ccwtls = new ArrayList<>();
				for (WeighingTicketLine wtl : wtls) {
					if (checkCostCenter(costCenters, wtl.getDepartment().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						ccwtls.add(wtl);
					}
				}
				if (!ccwtls.isEmpty()) {
					ccwt.setWeighingTicketLines(ccwtls);
					ccCleanTickets.add(ccwt); // filter cc lines
				}
			}
		}
	}

	/**
	 * Called before every split. The fields set to null stand for nothing handed over; the wearer
	 * inventory lists are not reset here because processWearerInventories rebuilds them.
	 */
	public void initializeArrays() {
		ccCDNLines = new ArrayList();
		ccCDNotes = new ArrayList();
		ccMiscellaneousChargeLines = new ArrayList();
		ccCdpInvLines = new ArrayList();
		ccPrintResidentialLabelLines = new ArrayList();
		ccClientDelNoteSpCharges = new ArrayList();
		ccSoilTickets = new ArrayList<>();
		ccCleanTickets = new ArrayList<>();
		ticketsPerInvoice = null;
		weighingTickets = null;
		ccOutOfCircLines = new ArrayList();
		ccIssueLines = new ArrayList();
		ccEmblemHistories = new ArrayList();
		ccRestockingLines = new ArrayList();
		ccPrintLabelLines = new ArrayList();
		ccRepairLines = new ArrayList();
		ccMiscLines = new ArrayList();
		ccLOSSPOOL = null;
		ccLOSSCREDIT = null;
		ccOveruseHistory = new ArrayList<>();
		ccOnSiteInventoryForUpdate = new ArrayList<>();
		ccSECRentalQuantityAdjustment = new ArrayList<>();

	}

	/**
	 * Adds a non-product copy to the split header when its type qualifies and sets the split
	 * quantity and amount; in activity mode it also hands whole history lists to the invoice. The
	 * isAlreadyAdded change made here stays local, so the caller's later call to
	 * processInvoiceLines still gets the value returned by the product step.
	 */
	private void processInvoiceLineVarious(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceLine ccIL,
			InvoiceHeader ccIH, boolean splitPerActiv, boolean isIncludeNotActivityRelated, boolean hasSERVICECOSTS,
			boolean isAlreadyAdded, double billedQty, double amount) {

		ArrayList repairLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getRepairLines();
		ArrayList printLabelLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getPrintLabelLines();
		ArrayList restockingLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getRestockingLines();
		ArrayList emblemHistories = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getEmblemHistories();
		ArrayList<IssueHistory> issueLines = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getIssueHistories();

		// Type 15 is a miscellaneous charge, 12 an emblem and 6 a repair line, the same codes used
		// in processInvoiceLines and processInvoiceLineProduct.
		boolean isMiscellaneousCharge = ccIL.getInvoiceLineType().getType() == 15;
		boolean isEmblem = ccIL.getInvoiceLineType().getType() == 12;
		boolean isRepair = ccIL.getInvoiceLineType().getType() == 6;
		// Type 16 lines of subtype 37 are left out here; they get their quantity below and join
		// through the service event block.
		boolean isInvoiceLineTypeToBeAdded = (ccIL.getInvoiceLineType().getType() == 23
				|| ccIL.getInvoiceLineType().getType() == 11
				|| ccIL.getInvoiceLineType().getType() == 20
				|| ccIL.getInvoiceLineType().getType() == 21
				|| (ccIL.getInvoiceLineType().getType() == 16 && ccIL.getInvoiceLineSubType() != 37L));

		// The over amount holds the split quantity and the amount is rounded to the currency's
		// invoice decimals.
		if (isIncludeNotActivityRelated && isInvoiceLineTypeToBeAdded && !isAlreadyAdded) {
			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			ccIH.getInvoiceLines().add(ccIL);
			isAlreadyAdded = true;
			((InvoiceLineVarious) ccIL).setOverAmount(billedQty);
			((InvoiceLineVarious) ccIL)
					.setAmount(ABSNumberUtils.round(amount, ccIH.getCurrency().getInvoiceAmountDecimals()));

		}
		// Type 16 subtype 37 lines get their split share even though they are not added in the
		// first block.
		if (!splitPerActiv) {
			if (ccIL.getInvoiceLineType().getType() == 16
					&& ccIL.getInvoiceLineSubType() == 37L) {
				ccIL.setBilledQty(billedQty);
				ccIL.setAmount(ABSNumberUtils.round(amount, ccIH.getCurrency().getInvoiceAmountDecimals()));
			}

		}

		// Emblem, repair and miscellaneous lines also join non-rent cost center invoices when such
		// charges are not included.
		if ((isIncludeNotActivityRelated
				|| ((isEmblem || isRepair || isMiscellaneousCharge) && ccIH.getNextPeriodStartDate() == null))
				&& !splitPerActiv && !isAlreadyAdded) {

			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			ccIH.getInvoiceLines().add(ccIL);
			isAlreadyAdded = true;
			InvoiceLineVarious ilv = (InvoiceLineVarious) ccIL;

			// Only types 28 and 12 replace their billed quantity; other types keep the source
			// quantity and only change over amount and amount.
			if (ilv.getInvoiceLineType().getType() == 28
					|| ilv.getInvoiceLineType().getType() == 12) {
				ilv.setBilledQty(billedQty);
			}

			ilv.setOverAmount(billedQty);
			ilv.setAmount(ABSNumberUtils.round(amount, ccIH.getCurrency().getInvoiceAmountDecimals()));
		}

		// In activity mode an emblem line hands the matching shared history list to this invoice,
		// chosen by its subtype.
		if (splitPerActiv && isEmblem && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
			// EMBLEM
			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			ccIH.getInvoiceLines().add(ccIL);
			if (ccIL.getInvoiceLineSubType() == 9L) {
				ccIssueLines = issueLines;
			}
			if (ccIL.getInvoiceLineSubType() == 10L) {
				ccEmblemHistories = emblemHistories;
			}
			if (ccIL.getInvoiceLineSubType() == 12L) {
				ccRestockingLines = restockingLines;
			}
			// setting list of labels for 'Unique Item label print'
			if (ccIL.getInvoiceLineSubType() == 11L
					|| ccIL.getInvoiceLineSubType() == 42L
					|| ccIL.getInvoiceLineSubType() == 38L
					|| ccIL.getInvoiceLineSubType() == 41L
					|| ccIL.getInvoiceLineSubType() == 39L) {
				ccPrintLabelLines = printLabelLines;
			}
		}

		// Because && binds tighter than ||, the SERVICECOSTS module only gates type 28; types 11
		// and 16 qualify without it. In cost center mode a type 11 line already added above is not
		// added again, but in activity mode the line is added regardless of the flag.
		if ((hasSERVICECOSTS && ccIL.getInvoiceLineType().getType() == 28
				|| ccIL.getInvoiceLineType().getType() == 11
				|| ccIL.getInvoiceLineType().getType() == 16)
				&& (!isAlreadyAdded || splitPerActiv)) {
			// SERVICE EVENT CHARGES
			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			ccIH.getInvoiceLines().add(ccIL);
		}

		// A repair line in activity mode takes the whole shared repair list.
		if (splitPerActiv && isRepair && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
			// Repair charges
			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			ccIH.getInvoiceLines().add(ccIL);
			ccRepairLines = repairLines;
		}
	}

	/**
	 * A null group means no activity restriction and gives true; an empty group gives false.
	 * Otherwise the first activity that includes charges that are not activity related is logged
	 * and gives true.
	 */
	private boolean verifyIncludeNotActivityRelated(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			ArrayList activityGroups) {
		if (activityGroups == null) {
			return true;
		}
		if (activityGroups.isEmpty()) {
			return false;
		}
		Iterator it = activityGroups.iterator();

		CustomerActivities cua;
		while (it.hasNext()) {
			cua = (CustomerActivities) it.next();
			if (cua.isIncludeNotActivityRelCharges()) {
				customerInvoiceGenerator
						.writeMessageLOG("Activity code : " + cua.getActivity().getCode()
								+ " has includeNotActivityRelCharges = Y");
				return true;
			}
		}
		return false;
	}

	/**
	 * Attaches the records linked to the source line to its copy: each record's line is compared
	 * by temporary ID, and a match is removed from the shared list, re-pointed at the copy and
	 * kept in a split field. Cost center mode also requires the record's cost center to belong to
	 * the split, while activity mode skips that check. It can also add residual value, misc, loss
	 * and type 11, 23 or 36 lines that the earlier processors did not add.
	 */
	private void processInvoiceLines(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader ccIH,
			boolean isAlreadyAdded, boolean isIncludeNotActivityRelated, InvoiceLine ccIL, boolean splitPerActiv,
			ArrayList costCenters, PersistentObject object, boolean isSplitPerCostCenterGroup) {
		boolean isResVal = ccIL.getInvoiceLineType().getType() == 10;
		boolean isMiscellaneousCharge = ccIL.getInvoiceLineType().getType() == 15;
		boolean isResidentialLabel = ccIL.getInvoiceLineType().getType() == 27;
		boolean isResidentialLabelPatching = ccIL.getInvoiceLineType().getType() == 27
				&& ccIL.getInvoiceLineSubType() == 33L;
		// Parsed as (product line and type 23) or type 11 or type 36, so type 11 and 36 lines
		// qualify whether or not they are product lines.
		boolean isInvoiceLineTypeToBeAdded = ((ccIL instanceof InvoiceLineProduct)
				&& (ccIL.getInvoiceLineType().getType() == 23)
				|| ccIL.getInvoiceLineType().getType() == 11
				|| ccIL.getInvoiceLineType().getType() == 36);

		ArrayList outOfCircLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getOutOfCircLines();
		ArrayList miscLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities()
				.getMiscLines();

		ArrayList<ClientDeliveryNoteLine> processedCDNLines = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getProcessedCDNLines();

		ArrayList<CustomerDownPaymentInvLine> allCdpInvLines = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getAllCdpInvLines();

		ArrayList<ClientDeliveryNoteSpecCharge> clientDelNoteSpCharges = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getProcessedCDNSPCharges();

		ArrayList<PrintQueueResidentialItem> printResidentialLabelLines = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getProcessedLabelResidential();

		ArrayList<ClientDeliveryNote> cdNotes = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getProcessedCDN();

		ArrayList<OnSiteInventoryAdjustment> onSiteInventoryAdjustmentLines = customerInvoiceGenerator
				.getInvoiceEntities().getProcessedInvoiceEntities().getOnSiteInventoryAdjustment();

		List<SECRentalQtyAdjustmentForInvoiceDTO> secRentalQuantiAdjustmentForInvoiceDTOs = customerInvoiceGenerator
				.getInvoiceEntities().getProcessedInvoiceEntities().getSECRentalQuantityAdjustmentList();


		// Out Of Circulation
		if (isResVal && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
			// In activity mode a residual value line is added here even if it was already added,
			// and the whole shared list is handed over and then cleared.
			if (splitPerActiv && ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			if (!splitPerActiv && !isAlreadyAdded) {
				if (ccIH.getInvoiceLines() == null) {
					ccIH.setInvoiceLines(new ArrayList<>());
				}
				ccIH.getInvoiceLines().add(ccIL);
			}
			if (splitPerActiv) {
				ccIH.getInvoiceLines().add(ccIL);
				ccOutOfCircLines = outOfCircLines;
				customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setOutOfCircLines(null);
			}
		}

		// Misc charges
		if (splitPerActiv && isMiscellaneousCharge
				&& (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

			// The whole shared misc list goes to this activity invoice, and the local variable is
			// cleared as well.
			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			ccIH.getInvoiceLines().add(ccIL);
			if (miscLines != null) {
				ccMiscLines = miscLines;
			}
			// The shared misc list is cleared once handed to this activity invoice.
			customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setMiscLines(null);
			miscLines = null;
		}

		// Records are taken only by lines that were added to the split header.
		if (processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL)) {
			Iterator it1 = processedCDNLines.iterator();
			while (it1.hasNext()) {
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it1.next();
				// The temporary ID ties the record to the source line, because copies keep the
				// temporary ID of the line they were made from.
				if ((splitPerActiv || checkCostCenter(costCenters, cdnl.getCostCenter(), object.getID(),
						isSplitPerCostCenterGroup))
						&& cdnl.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()) {
					it1.remove();
					// set the reference in CDN to the current InvoiceLine
					cdnl.setInvoiceLine(ccIL);
					ccCDNLines.add(cdnl);
				}
			}
		}
		// Delivery notes without an invoice line are never taken.
		if (cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)) {
			Iterator it1 = cdNotes.iterator();
			while (it1.hasNext()) {
				ClientDeliveryNote cdn = (ClientDeliveryNote) it1.next();
				if ((splitPerActiv || checkCostCenter(costCenters, cdn.getCostCenter(), object.getID(),
						isSplitPerCostCenterGroup)) && cdn.getInvoiceLine() != null
						&& cdn.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()) {
					it1.remove();
					// set the reference in CDN to the current InvoiceLine
					cdn.setInvoiceLine(ccIL);
					ccCDNotes.add(cdn);
				}
			}
		}

		// print label lines
		if (((splitPerActiv && isResidentialLabel && isIncludeNotActivityRelated) || !splitPerActiv)
				&& printResidentialLabelLines != null) {
			// In activity mode only residential label lines reach this block, and they are added
			// here; in cost center mode the items are scanned for every line.
			if (splitPerActiv) {
				if (ccIH.getInvoiceLines() == null) {
					ccIH.setInvoiceLines(new ArrayList<>());
				}
				ccIH.getInvoiceLines().add(ccIL);
			}
			Iterator it1 = printResidentialLabelLines.iterator();
			boolean checkCC, checkPqri;
			while (it1.hasNext()) {
				PrintQueueResidentialItem pqri = (PrintQueueResidentialItem) it1.next();
				checkCC = splitPerActiv || checkCostCenter(costCenters, pqri.getCostCenter(), object.getID(),
						isSplitPerCostCenterGroup);
				if (!checkCC) {
					continue;
				}
				// Chargeable items belong to subtype 31 lines and non-chargeable ones to subtype
				// 32; patching lines (type 27, subtype 33) match through the patch line below
				// instead.
				checkPqri = !isResidentialLabelPatching && ((pqri.isChargeable()
						&& ccIL.getInvoiceLineSubType() == 31L)
						|| (!pqri.isChargeable()
								&& ccIL.getInvoiceLineSubType() == 32L));
				if (checkPqri && pqri.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()) {
					// contains and indexOf use equals, so when an equal item was already collected
					// that instance is updated instead of adding a second one.
					if (ccPrintResidentialLabelLines.contains(pqri)) {
						pqri = (PrintQueueResidentialItem) ccPrintResidentialLabelLines
								.get(ccPrintResidentialLabelLines.indexOf(pqri));
					}
					pqri.setInvoiceLine(ccIL);
					if (!ccPrintResidentialLabelLines.contains(pqri)) {
						ccPrintResidentialLabelLines.add(pqri);
					}
				}
				if (isResidentialLabelPatching) {
					if (pqri.getPatchInvoiceLine() != null
							&& pqri.getPatchInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()) {
						if (ccPrintResidentialLabelLines.contains(pqri)) {
							pqri = (PrintQueueResidentialItem) ccPrintResidentialLabelLines
									.get(ccPrintResidentialLabelLines.indexOf(pqri));
						}
						pqri.setPatchInvoiceLine(ccIL);
						if (!ccPrintResidentialLabelLines.contains(pqri)) {
							ccPrintResidentialLabelLines.add(pqri);
						}
					}
				}
			}
		}

		// Special charges from client delivery notes follow the rent rule and match by cost center
		// and temporary ID.
		if (clientDelNoteSpCharges != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
			Iterator it1 = clientDelNoteSpCharges.iterator();

			while (it1.hasNext()) {
				ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge) it1.next();

				if (splitPerActiv || checkCostCenter(costCenters, clientdeliverynotespeccharge.getCostCenter(),
						object.getID(), isSplitPerCostCenterGroup)) {
					if (clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == ccIL
							.getTemporarDummyID()) {
						it1.remove();
						// set the reference in CDN to the current InvoiceLine
						clientdeliverynotespeccharge.setInvoiceLine(ccIL);
						ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
					}
				}
			}
		}


		// on site inventory adjustment moved onSiteInventoryAdjustmentLines

		if (onSiteInventoryAdjustmentLines != null
				&& (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
			Iterator it1 = onSiteInventoryAdjustmentLines.iterator();

			while (it1.hasNext()) {
				OnSiteInventoryAdjustment osia = (OnSiteInventoryAdjustment) it1.next();
				// On-site adjustments are not tied to a line, so the first processed line of a
				// split takes every adjustment of its cost centers; in activity mode it takes all
				// of them.
				if (splitPerActiv || checkCostCenter(costCenters,
						osia.getProductListPerDistribPoint().getDistributionPoint().getCostCenter(), object.getID(),
						isSplitPerCostCenterGroup)) {
					it1.remove();
					ccOnSiteInventoryForUpdate.add(osia);
				}

			}
		}

		if (secRentalQuantiAdjustmentForInvoiceDTOs != null
				&& (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
			Iterator<SECRentalQtyAdjustmentForInvoiceDTO> it1 = secRentalQuantiAdjustmentForInvoiceDTOs.iterator();
			while (it1.hasNext()) {
				SECRentalQtyAdjustmentForInvoiceDTO secRQA = it1.next();

				// Rental adjustments are matched by temporary ID first and by cost center second.
				if (secRQA.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()){
					if (splitPerActiv || checkCostCenter(costCenters, secRQA.getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// set the reference in CDN to the current InvoiceLine
						secRQA.setInvoiceLine(ccIL);
						ccSECRentalQuantityAdjustment.add(secRQA);
					}
				}
			}
		}


		// losses for pool and loss credits
		ArrayList<UniqueItemLoss> uiLossForPool = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getUiLossForPool();
		ArrayList<UniqueItemLoss> uiLossCredit = customerInvoiceGenerator.getInvoiceEntities()
				.getProcessedInvoiceEntities().getUiLossCredit();

		// Type 9 lines of subtype 37 carry pool losses and subtype 38 loss credits, and only when
		// the matching shared list exists.
		boolean isLossForPool = uiLossForPool != null && ccIL.getInvoiceLineType().getType() == 9
				&& ccIL.getInvoiceLineSubType() == 37L;
		boolean isLossForCredit = uiLossCredit != null && ccIL.getInvoiceLineType().getType() == 9
				&& ccIL.getInvoiceLineSubType() == 38L;

		// Loss lines join unless an activity group excludes charges that are not activity related.
		if ((!splitPerActiv || isIncludeNotActivityRelated) && (isLossForPool || isLossForCredit) && !isAlreadyAdded) {

			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}
			ccIH.getInvoiceLines().add(ccIL);
			if (isLossForPool) {
				// The whole shared list is kept, but only the activity parameters read it; cost
				// center splits use the filtered lists in pc.
				ccLOSSPOOL = uiLossForPool;
			}
			if (isLossForCredit) {
				ccLOSSCREDIT = uiLossCredit;
			}
		}
		if (splitPerActiv && isInvoiceLineTypeToBeAdded
				&& (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) && !isAlreadyAdded) {

			if (ccIH.getInvoiceLines() == null) {
				ccIH.setInvoiceLines(new ArrayList<>());
			}

			ccIH.getInvoiceLines().add(ccIL);
		}
		// In cost center mode only type 32 lines take down payments; in activity mode any line
		// added to the header does.
		if (allCdpInvLines != null && (ccIL.getInvoiceLineType().getType() == 32 || splitPerActiv)
				&& ((splitPerActiv && (ccIH.getInvoiceLines().contains(ccIL))) || !splitPerActiv)) {
			Iterator it1 = allCdpInvLines.iterator();
			while (it1.hasNext()) {
				CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine) it1.next();
				// Cost center mode also requires the line's cost center to equal the down
				// payment's cost center.
				if (splitPerActiv || (checkCostCenter(costCenters, cdpil.getCustomerDownPayment().getCostCenter(),
						object.getID(), isSplitPerCostCenterGroup)
						&& ccIL.getCostCenter().equals(cdpil.getCustomerDownPayment().getCostCenter()))) {
					// A down payment can be tied to a credit line of subtype 1 or an invoice line
					// of subtype 0; the credit link is checked first.
					if (cdpil.getCreditInvoiceLine() != null
							&& (cdpil.getCreditInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()
									&& cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1L)) {
						it1.remove();
						// set the reference in CDNPil to the current InvoiceLine
						cdpil.setCreditInvoiceLine(ccIL);
						ccCdpInvLines.add(cdpil);
					} else if (cdpil.getInvoiceLine() != null
							&& (cdpil.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()
									&& cdpil.getInvoiceLine().getInvoiceLineSubType() == 0L)) {
						it1.remove();
						// set the reference in CDNPil to the current InvoiceLine
						cdpil.setInvoiceLine(ccIL);
						ccCdpInvLines.add(cdpil);
					}
				}
			}
		}
	}

	/**
	 * Handles the three loss lists of wearer inventories: normal losses, the R list, and decreased
	 * maximum inventories. Cost center mode moves the entries of the split's cost centers into the
	 * cc lists; activity mode leaves the entries in the shared lists. In both modes the loss
	 * charge line of each handled entry is replaced by the product copy that
	 * processInvoiceLineProduct linked, and rent invoices without included charges skip the loop.
	 */
	private void processWearerInventories(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			ArrayList costCenters, InvoiceHeader invoiceHeader, boolean splitPerActiv,
			boolean isIncludeNotActivityRelated, boolean isSplitPerCostCenterGroup, PersistentObject object) {
		// New lists each call, so a split that takes nothing passes empty lists instead of the
		// previous split's.
		ccWinvLines = new ArrayList();
		ProcessedCustomerCollections pe = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities();
		ArrayList processedWINVLines = pe.getProcessedLossWearerInventories();
		ArrayList processedWINVLinesR = pe.getProcessedLossWearerInventoriesR();
		ArrayList processedDecreaseWINV = pe.getProcessedLossDecreaseWearerInventories();
		if (processedWINVLines != null) {
			Iterator it1 = processedWINVLines.iterator();
			while (it1.hasNext() && (splitPerActiv || invoiceHeader.getNextPeriodStartDate() == null
					|| isIncludeNotActivityRelated)) { // no need for losses if next period
				WearerInventory wi = (WearerInventory) it1.next();
				if (!splitPerActiv) {
					if (checkCostCenter(costCenters,
							wi.getWearerEmployment().getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						// in invoice header we should refer to existing object instance, and not NewInvoiceLineProduct
						wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null
								? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
						ccWinvLines.add(wi); // filter cc lines
					}
				} else {
					// in invoice header we should refer to existing object instance, and not NewInvoiceLineProduct
					wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null
							? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
				}
			}
		}

		ccWinvLinesR = new ArrayList();
		if (processedWINVLinesR != null) {
			Iterator it1 = processedWINVLinesR.iterator();
			while (it1.hasNext() && (splitPerActiv || invoiceHeader.getNextPeriodStartDate() == null
					|| isIncludeNotActivityRelated)) { // no need for losses if next period
				WearerInventory wi = (WearerInventory) it1.next();
				if (!splitPerActiv) {
					if (checkCostCenter(costCenters,
							wi.getWearerEmployment().getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						ccWinvLinesR.add(wi); // filter cc lines
						// in invoice header we should refer to existing object instance, and not NewInvoiceLineProduct
						wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null
								? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
					}
				} else {
					// in invoice header we should refer to existing object instance, and not NewInvoiceLineProduct
					wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null
							? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
				}
			}
		}

		ccWinvLinesDecrese = new ArrayList();
		if (processedDecreaseWINV != null) {
			Iterator it1 = processedDecreaseWINV.iterator();
			while (it1.hasNext() && (splitPerActiv || invoiceHeader.getNextPeriodStartDate() == null
					|| isIncludeNotActivityRelated)) { // no need for losses if next period
				WearerInventory wi = (WearerInventory) it1.next();
				if (!splitPerActiv) {
					if (checkCostCenter(costCenters,
							wi.getWearerEmployment().getDistributionPoint().getCostCenter(), object.getID(),
							isSplitPerCostCenterGroup)) {
						it1.remove();
						ccWinvLinesDecrese.add(wi); // filter cc lines
						// in invoice header we should refer to existing object instance, and not NewInvoiceLineProduct
						wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null
								? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
					}
				} else {
					// in invoice header we should refer to existing object instance, and not NewInvoiceLineProduct
					wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null
							? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
				}
			}
		}
	}

	/**
	 * Used for split or not per cost center
	 * @throws ServerArchipelException 
	 */
	private InvoiceHeader saveInvoiceHeaderAndLines(AbstractCustomerInvoiceGenerator custInvGen,
			ParametersCreateInvoice param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod) throws ServerArchipelException {

		// Adds special charge, minimum and tax lines, stores the header when it has lines, flags
		// the split's records as invoiced, optionally finalizes the invoice, and logs the amounts.
		// Returns null when the minimum amount is not reached or nothing was stored.
		boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();
		boolean hasTrade = custInvGen.getSettingOrModule().hasModule(ABSModules.TRADE);
		boolean hasBDE = custInvGen.getSettingOrModule().hasModule(ABSModules.BDE);
		// When set, simulation jobs still flag their records as invoiced.
		boolean settingStoreTestInvoiceJob = custInvGen.getSettingOrModule().
				getBooleanSystemSetting("STORETESTINVINVOICEJOB");
		// Either module turns off the collapse of rent and wash lines in createTaxInvoiceLines.
		boolean hasTextileControlling = custInvGen.getSettingOrModule().hasModule(ABSModules.TEXTILECONTROLLING)
				|| custInvGen.getSettingOrModule().hasModule(ABSModules.BUDGETMGMTINVOICING);
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();

		ProcessedCustomerCollections pe = custInvGen.getInvoiceEntities().getProcessedInvoiceEntities();

		// Work orders invoiced in this run, filtered per cost center below for split level 2.
		ArrayList salesAndCreditNotesInvoiced = pe.getSalesAndCreditNotesInvoiced();

		String codeSP = null;

		InvoiceLineSpecialCharge invLineSpecialCharge = Main.getBean(InvoiceLineSpecialCharge.class);

		InvoiceLineMinimum invMin = Main.getBean(InvoiceLineMinimum.class);
		
		// Special charges need the run flag and line type 16, and are skipped for invoice type 7.
		if (param.isCreateSpecialChargeLines() && custInvGen.isInvoiceLineTypeDefined(16)
				&& invoiceHeader.getInvoiceType() != 7) { // SPEC CHARGE

			ArrayList restrictedCustomerSpecialCharges = null;

			// When converting from in-advance to in-arrear, nothing is attached and the restricted
			// list stays null.
			if (!custInvGen.getInvoiceEntities().isFromInAdvToInArrear()) {
				// select what items are affected by the special charge on invoice lines
				restrictedCustomerSpecialCharges = invLineSpecialCharge
						.attachSpecialChargesToInvoiceLines(custInvGen, invoiceHeader, param.isDirect());
			}

			if (param.isExcludeSPforSplitByReference() && (restrictedCustomerSpecialCharges != null)) {
				removeSpecialChargesForSplitByReference(restrictedCustomerSpecialCharges);
			}

			custInvGen.writeDebugMessage(1, "Create SPECIAL CHARGE Invoice Lines");
			// The returned code is passed on when the header and lines are stored.
			codeSP = invLineSpecialCharge.createSPECIALInvoiceLines(custInvGen, invoiceHeader.getCostCenter(),
					restrictedCustomerSpecialCharges, invoiceHeader, param.getDeliveryNote());
		}

		// skip invoices that don't reach the minimum amount to invoice
		if ((param.getIsEndOfYearInvoicing() != null) && !param.getIsEndOfYearInvoicing()
				&& invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > 0) {
			// Only lines marked extend count towards the invoice amount.
			double tia = 0;

			if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
				Iterator it = invoiceHeader.getInvoiceLines().iterator();

				while (it.hasNext()) {
					InvoiceLine invLine = (InvoiceLine) it.next();

					// only extended lines count for the invoice amount
					if (invLine.isExtend()) {
						tia += invLine.getAmount();
					}
				}
			}
			// Skipped only when 0 < total < minimum: with a minimum of 100, a total of 60 gives
			// null, while 0 or a negative total goes ahead.
			if ((invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > tia) && tia > 0) {
				String msg = res.getString("Customer_") + " " + invoiceHeader.getCustomer().getNumber() + ","
						+ res.getString("no_invoice_created") + "," + res.getString("invoice_amount") + " "
						+ ABSNumberUtils.round(tia, 3) + " " + res.getString("less_agreed") + " "
						+ res.getString("Minimum_invoice") + " " + ABSNumberUtils.round(
								invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached(),
								3);
				custInvGen.writeDebugMessage(1, msg);
				custInvGen.writeWarningLOG(msg);
				return null;
			}
		}

		// Min Invoice Amount
		if ((param.getProcessedWINVCredits() == null || param.getProcessedWINVCredits().isEmpty())
				&& (invoiceHeader.getCustomer().getSplitInvoices() == 0
						|| invoiceHeader.getCustomer().isMinInvoicePerSplitGroup())
				&& param.isCreateMinInvAmountLines() && invoiceHeader.getInvoiceType() == 1
				&& custInvGen.isInvoiceLineTypeDefined(17)) { // MIN INV

			// Per-invoice minimum lines are added when the customer does not split or wants a
			// minimum per split group, and no wearer inventory credits are in the split.
			custInvGen.writeDebugMessage(1, "Create MIN INVOICE AMOUNT Invoice Line");
			invMin.doGeneratePeriodicalLines(custInvGen, invoiceHeader, invoiceHeader.getCostCenter(), param.isDirect());
		}

		// create tax
		createTaxInvoiceLines(custInvGen, param, invoiceHeader, hasTextileControlling);
		
		
		// Turns the header into a single-day invoice ending one day before the original start
		// date.
		if (doNotProcessInArrearPeriod) {

			// Frequency IDs below 100 get month 0; others take start and end month from the
			// original start date.
			if (invoiceHeader.getCustomer().getInvoiceFrequency().getID() < MONTHLY_START) {
				invoiceHeader.setStartMonth(0);
				invoiceHeader.setEndMonth(0);
			} else {
				invoiceHeader.setStartMonth(ABSDateUtils.getMonthNumber(invoiceHeader.getStartDate()));
				invoiceHeader.setEndMonth(ABSDateUtils.getMonthNumber(invoiceHeader.getStartDate()));
			}

			// The week numbers come from the end date before it is overwritten two lines below.
			invoiceHeader.setStartWeek(ABSDateUtils.getWeekNumber(invoiceHeader.getEndDate()));
			invoiceHeader.setEndWeek(ABSDateUtils.getWeekNumber(invoiceHeader.getEndDate()));

			// The start date moves back one day and the end date is set to the same day, so the
			// 1st of a month becomes the last day of the previous month.
			invoiceHeader.setStartDate(ABSDateUtils.getDatePlusDays(invoiceHeader.getStartDate(), -1));
			invoiceHeader.setEndDate(invoiceHeader.getStartDate());
		}

		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);

		// Only a header with lines is stored here; an empty header is stored only on the
		// correction path further down.
		if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {

			// save
			invoiceHeaderCreator.createInvoiceHeaderAndLinesEU(invoiceHeader, custInvGen.getInvoiceEntities(),
					custInvGen, codeSP);
			// Revenue runs and simulation jobs without the store setting skip every invoiced flag.
			if (!param.isGenerateRevenueInvoices()
					&& (!custInvGen.getInvoiceEntities().isSimulationJob() || settingStoreTestInvoiceJob)) {
				// after the invoice is actually saved
				if (hasTrade) {
					setGarmentSalesHistoryToInvoiced(param, invoiceHeader);
				}

				// Delivery notes without lines are flagged along with the split's notes.
				if (param.getDeliveryNotesWihoutLines() != null) {
					if (param.getDeliveryNote() == null) {
						param.setDeliveryNote(new ArrayList<>());
					}
					param.getDeliveryNote().addAll(param.getDeliveryNotesWihoutLines());
				}

				// The flagged notes are also recorded in the run's lists that are kept for special
				// charges.
				if (param.getDeliveryNote() != null) {
					pdPackingNote.setDeliveryNotesToInvoiced(param.getDeliveryNote(), invoiceHeader);
					custInvGen.getInvoiceEntities().getPackingNotesAlreadyInvoicedForSC()
							.addAll(param.getDeliveryNote());
					custInvGen.getInvoiceEntities().setDeliveryDatesAlreadyInvoicedForSC(param.getDeliveryNote());
				}
				if (param.getCcCleanTickets() != null) {
					pdWeighingTicket.setWeighingTicketsToInvoiced(param.getCcCleanTickets(), invoiceHeader);
				}
				if (param.getCcSoilTickets() != null) {
					pdWeighingTicket.setWeighingTicketsToInvoiced(param.getCcSoilTickets(), invoiceHeader);
				}
				if (param.getTransferDeliveryNotes() != null) {
					pdWeighingTicket.setTransferWeighingTicketsToInvoiced(param.getTransferDeliveryNotes(),
							invoiceHeader);
				}
				if (param.getSalesHistoryLines() != null) {
					pdGarmentSalesHistory.setLinesToInvoiced(param.getSalesHistoryLines(), invoiceHeader);
				}
				if (param.getRepairLines() != null) {
					pdRepairHistory.setLinesToInvoiced(param.getRepairLines(), invoiceHeader);
				}
				if (param.getOutOfCircLines() != null) {
					pdOutOfCirculationHistory.setLinesToInvoiced(param.getOutOfCircLines(), invoiceHeader);
				}
				if (param.getRestockingLines() != null) {
					pdOutOfCirculationHistory.setLinesToInvoiced(param.getRestockingLines(), invoiceHeader);
				}
				if (param.getIssueLines() != null) {
					pdIssueHistory.setLinesToInvoiced(param.getIssueLines(), invoiceHeader);
				}
				if (param.getEmblemHistories() != null) {
					pdEmblemHistory.setLinesToInvoiced(param.getEmblemHistories(), invoiceHeader);
				}
				if (param.getMiscLines() != null) {
					pdMiscellaneousCharge.setLinesToInvoiced(param.getMiscLines(), invoiceHeader);
				}
				if (param.getOveruseHistories() != null) {
					pdOveruseHistory.setLinesToInvoiced(param.getOveruseHistories(), invoiceHeader);
				}
				// Cancelled miscellaneous charges are flagged for every stored header, with no
				// list from the split.
				pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);
				if (param.getSqLeaseItemsLines() != null) {
					pdSQLease.setLinesToInvoiced(param.getSqLeaseItemsLines(), invoiceHeader);
				}

				if (param.getPrintLabelLines() != null) {
					pdPrintQueue.setLinesToInvoiced(param.getPrintLabelLines(), invoiceHeader);
				}

				// Without split level 2 every invoiced work order is flagged and booked on this
				// header.
				ArrayList workOrdersInvoiced = salesAndCreditNotesInvoiced;
				// with split per cost center only the work orders of this cost center are set to invoiced
				if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && salesAndCreditNotesInvoiced != null) {
					// A work order counts only if its distribution point's cost center equals the
					// header's cost center.
					ArrayList salesNoteInvoicedArray = new ArrayList();
					workOrdersInvoiced = salesNoteInvoicedArray;
					for (Iterator it = salesAndCreditNotesInvoiced.iterator(); it.hasNext();) {
						WorkOrder workOrder = (WorkOrder) it.next();
						if (workOrder.getDistributionPoint() != null
								&& workOrder.getDistributionPoint().getCostCenter() != null
								&& invoiceHeader.getCostCenter() != null && workOrder.getDistributionPoint()
										.getCostCenter().getID() == invoiceHeader.getCostCenter().getID()) {
							salesNoteInvoicedArray.add(workOrder);
						}
					}
					if (!salesNoteInvoicedArray.isEmpty()) {
						pdWorkOrder.setLinesToInvoiced(salesNoteInvoicedArray, invoiceHeader);
					}
				} else if (salesAndCreditNotesInvoiced != null) {
					pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);
				}

				// Stock transactions use the same work orders that were flagged above.
				if (param.isCreateTransactions()) {
					// create stock transactions
					createStockTransactionsForSalesNotes(custInvGen, workOrdersInvoiced,
							invoiceHeader.getInvoiceDate());
				}

				// for Loss Pool ...
				if (param.getProcessedLossWINVLines() != null) {
					pdWearerInventory.updateLossInvoiceLine(param.getProcessedLossWINVLines());
				}
				
				// The CHARGELOSSUSINGSTAY setting switches the loss updates below to stay-based
				// updates when it equals 1.
				boolean updateBasedOnStay = getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1;

				// update charged for loss flag for decreased max inventory
				if (param.getProcessedDecreaseWINV() != null){
					pdUniqueItemFixedInfo.updateLossInvoiceLine(param.getProcessedDecreaseWINV(),
							invoiceHeader.getInvoiceDate(), updateBasedOnStay);
				}

				// for normal Loss
				if (param.getProcessedLossWINVLines() != null) {
					pdUniqueItemFixedInfo.updateLossInvoiceLine(param.getProcessedLossWINVLines(), updateBasedOnStay);
				}

				// for Loss Off Stock
				if (param.getProcessedWINVLinesR() != null) {
					pdUniqueItem.updateLossInvoiceLine(param.getProcessedWINVLinesR(), invoiceHeader.getInvoiceDate(), updateBasedOnStay);
				}

				// update charged for loss flag for decreased max inventory
				if (param.getProcessedDecreaseWINV() != null){
					pdUniqueItem.updateLossDecreaseInvoiceLine(param.getProcessedDecreaseWINV(), invoiceHeader.getInvoiceDate(), updateBasedOnStay);
				}
				// for normal Loss
				if (param.getProcessedLossWINVLines() != null || param.getProcessedWINVLinesR() != null) {
					// charged for Loss
					pdUniqueItemNonPool.updateChargedForLoss(param.getProcessedLossWINVLines(),
							param.getProcessedWINVLinesR(), invoiceHeader.getInvoiceDate(), updateBasedOnStay);
				}

				// update charged for loss flag for decreased max inventory
				if (param.getProcessedDecreaseWINV()!= null){
					pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(param.getProcessedDecreaseWINV(),
							invoiceHeader.getInvoiceDate(), updateBasedOnStay);
				}
				// for Loss Off Stock
				if (param.getProcessedLossWINVLines() != null || param.getProcessedWINVLinesR() != null) {
					// set INIs to chargedForLoss
					pdNonUniqueItem.updateChargedForLoss(param.getProcessedLossWINVLines(),
							param.getProcessedWINVLinesR(), invoiceHeader.getInvoiceDate());
				}

				if (param.getProcessedDecreaseWINV() != null) {
					pdNonUniqueItem.updateChargedForLossDecreaseInv(param.getProcessedDecreaseWINV(),
							invoiceHeader.getInvoiceDate());
				}

				// finance charge lines
				if (param.getFinanceCharges() != null) {
					pdFinanceCharge.setDateProcessed(param.getFinanceCharges(), invoiceHeader.getInvoiceDate());
				}

				// for credit created on WINV return
				if (param.getProcessedWINVCredits() != null) {
					// Credits are linked through the header ID, which exists only after the header
					// was stored.
					pdWearerInventory.updateOpenCredits(param.getProcessedWINVCredits(), invoiceHeader.getID());
				}

				// Stock charge lines are flagged by customer, business unit, header ID and invoice
				// period rather than by passing the list.
				if (param.getSqStockChargeLines() != null) {
					pdSQStockCharge.setLinesToInvoiced(invoiceHeader.getCustomer().getID(),
							invoiceHeader.getInvoiceBusinessUnit().getID(), invoiceHeader.getID(),
							invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
				}
				if (param.getCdNotes() != null) {
					pdClientDeliveryNote.setNotesToInvoiced(param.getCdNotes());
				}
				if (param.getProcessedCDNLines() != null) {
					pdClientDeliveryNoteLine.setLinesToInvoiced(param.getProcessedCDNLines());
				}
				if (param.getPrintResidentialLabelLines() != null) {
					pdPrintQueueResidential.setLinesToInvoiced(param.getPrintResidentialLabelLines());
				}
				if (param.getClientDelNoteSpCharges() != null) {
					pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(param.getClientDelNoteSpCharges());
				}
				// The flag passed on is true only for invoice type 8.
				if (param.getAllCdnpInvLines() != null && !param.getAllCdnpInvLines().isEmpty()) {
					pdCustomerDownPaymentInvLine.setLinesToInvoiced(param.getAllCdnpInvLines(),
							(invoiceHeader.getInvoiceType() == 8) ? true : false);
				}
				if ((!custInvGen.getInvoiceEntities().isSimulationJob() || settingStoreTestInvoiceJob) && (param.getOnSiteInventoryForUpdate() != null)) {
					pdOnSiteInventoryAdjustment.setLinesToInvoiced(param.getOnSiteInventoryForUpdate(),
							invoiceHeader.getID());
				}
				
				if (param.getUiLOSSPOOL() != null) {
					pdUniqueItemLoss.setLinesInvoiced(param.getUiLOSSPOOL(), invoiceHeader.getID(), true);
				}
				
				if (param.getUiLOSSCREDIT() != null) {
					pdUniqueItemLoss.setLinesInvoiced(param.getUiLOSSCREDIT(), invoiceHeader.getID(), false);
				}
				
				// attach container rent details to invoice
				if(param.getContainerRentDetailsList() != null) {
					pdContainerRent.createContainerRentDetails(param.getContainerRentDetailsList(), invoiceHeader.getID());
				}
				
				// attach container charges to invoice
				if(param.getContainerChargeList() != null) {
					pdContainerCharge.setContainerChargesToInvoiced(param.getContainerChargeList(), invoiceHeader.getID());
				}

				// Only adjustments whose invoice line received a positive ID on storing are
				// flagged.
				if (param.getSecRQAForInvoiceList() != null && !param.getSecRQAForInvoiceList().isEmpty()) {
					pdServiceEventCharge.setServiceEventChargeToInvoiced(
							param.getSecRQAForInvoiceList().stream().filter(secRQA -> secRQA.getInvoiceLine().getID() > 0)
							.collect(Collectors.toList()));
				}

				if (param.getProcessedNoChargedInvoiceLines() != null) {

				    // The wrapped not-charged lines receive the header ID before they are inserted
				    // in one batch.
				    List<NotChargedInvoiceLine> nclList = param.getProcessedNoChargedInvoiceLines()
                            .stream().map(DTONotChargedPeriodicalInvoiceLine::getNotChargedInvoiceLine)
                            .collect(Collectors.toList());
					nclList.forEach(ncl -> ncl.setInvoiceHeaderID(invoiceHeader.getID()));
					pdNotChargedInvoiceLine.insertAllNotChargedInvoiceLineInBatch(nclList);
				}
			}
			
			// Direct invoices are finalized at once unless the SETTLEMENTACTIVE setting is on; a
			// failed finalization throws.
			if (param.isDirect() && 
					!getBooleanSystemSetting("SETTLEMENTACTIVE")) {
				FinalizeDirectInvoiceEU finalizedDirectInvEU = Main.getBean(FinalizeDirectInvoiceEU.class);
				if (!finalizedDirectInvEU.finalizeInvoiceHeader(custInvGen, invoiceHeader, false)) {
					throw new InvoiceGenerationException("Could not finalized invoice !");
				}
			}
			
			// Any exception in this finalization is printed and turned into an
			// InvoiceGenerationException, and a null result also counts as failure.
			if(directInvoiceAllServices && invoiceHeader.getInvoiceLines() != null) {
				//invoice finalization
				//method from InvoiceFinalization
				try{
					InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
					ArrayList data2 = new ArrayList();
					data2.add(invoiceHeader.getID());

					ArrayList result = invoiceFinalization.finalizeInvoices(
							custInvGen.getParentInvoiceGenerator().getProxyPL(), data2, -1, 5, 
							invoiceHeader.getCustomer().getNumber(),
							invoiceHeader.getCustomer().getNumber(), true, 
							null, null, false, false, 0, 0, true,
							true, invoiceHeader.getInvoiceBusinessUnit(), 
							false, false, false, directInvoiceAllServices,
							custInvGen.getParentInvoiceGenerator().getLogFinalization() != null ? 
							custInvGen.getParentInvoiceGenerator().getLogFinalization().getLogProcessing() : null);
                    if (result == null) {
                        throw new InvoiceGenerationException("Could not finalized invoice !");
                    }
				}
		        catch(Exception e){
		            e.printStackTrace();
		            throw new InvoiceGenerationException("Could not finalized invoice !");
		        }
			}
			

			InvoiceHeader lastIH = null;
			String lastAmountText = "";
			
			// The previous invoice's amount is looked up only for regular (type 1) invoices that
			// are not direct.
			if (param.getInvoiceType() == 1 && !param.isDirect()) {

				// The business unit ID is passed only when the invoiced BU check is on, and -1
				// otherwise.
				lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(invoiceHeader.getCustomer().getID(),
						invoiceHeader.getID(), invoiceHeader.getSplitUpCode(), true,
						checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
								invoiceHeader.getCustomerActivitiesInvoiced());
				lastAmountText = res.getString("last_gen_invoice") + " " + res.getString("frequency")
						+ invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() + " "
						+ (lastIH == null ? 0 : lastIH.getPreBilledAmount()) + ",";

			}

			String splitText = "";
			if (invoiceHeader.getSplitUpCode() != null) {
				// Split level 5 is labelled with the customer reference text, and other splits as
				// cost centers.
				if (invoiceHeader.getSplitLevel() != 5) {
					splitText = res.getString("CostCenter") + " " + invoiceHeader.getSplitUpCode() + ",";
				} else {
					splitText = res.getString("splitByCustomerReference") + " " + invoiceHeader.getSplitUpCode() + ",";
				}
			}

			// Direct invoices log the invoice number; all others log amount, previous amount and
			// period.
			if (!param.isDirect()) {
				custInvGen.writeMessageLOG(res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber()
						+ "," + splitText + " " + res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount()
						+ "," + lastAmountText + res.getString("invoice_period")
						+ " " + ABSDateUtils.getDefaultDateFormat().format(invoiceHeader.getStartDate()) + "/"
						+ ABSDateUtils.getDefaultDateFormat().format(invoiceHeader.getEndDate()));
			} else {
				custInvGen.writeMessageLOG(res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber()
						+ ": " + splitText + " " + res.getString("Invoice1") + " " + invoiceHeader.getInvoiceNumber());
			}

			custInvGen.writeMessageLOG("\r\n");
			custInvGen.writeMessageLOG("\r\n");

			// Run totals count each stored header, so a split run adds one invoice per stored
			// split.
			custInvGen.getParentInvoiceGenerator().incrementNoOfInvoicesGenerated();

			if (lastIH != null) {
				custInvGen.getParentInvoiceGenerator().incrementLastGeneratedAmount(lastIH.getPreBilledAmount());
			}

			custInvGen.getParentInvoiceGenerator().incrementGeneratedAmount(invoiceHeader.getPreBilledAmount()); // for each CC
		
			return invoiceHeader;
		}

		// A correction invoice with the BDE module is stored even without lines, and is logged by
		// displayAmtAfterGeneratingInvoice.
		if (custInvGen.getInvoiceEntities().isCorrectionInvoice() && hasBDE) {
			// save
			invoiceHeaderCreator.createInvoiceHeaderAndLinesEU(invoiceHeader, custInvGen.getInvoiceEntities(),
					custInvGen, codeSP);

			displayAmtAfterGeneratingInvoice(custInvGen, invoiceHeader, invoiceHeader.getInvoiceType(), null);
			
			return invoiceHeader;
		}

		// Nothing was stored, so callers leave this split out.
		return null;
	}

	
	/**
	 * Attaches taxes to the lines, stops there when the VERTEXTAX module is present, may collapse
	 * rent and wash lines from models to products, and then creates tax lines. Taxes need the run
	 * flag, line type 18 and an invoice type other than 7.
	 */
	public void createTaxInvoiceLines(AbstractCustomerInvoiceGenerator custInvGen, ParametersCreateInvoice param, 
			InvoiceHeader invoiceHeader, boolean hasTextileControlling) throws ServerArchipelException {
		boolean invoiceCollapseModels = custInvGen.getSettingOrModule().isInvoiceCollapseModels();
		String taxDefinition = custInvGen.getSettingOrModule().getTaxDefinition();
		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
		InvoiceLineWashUtilityBean utility = Main.getBean(InvoiceLineWashUtilityBean.class);
		
		
		boolean createTaxLine = param.isCreateTaxInvoiceLines() &&
				invoiceHeader.getInvoiceType() != 7 && custInvGen.isInvoiceLineTypeDefined(18); 
		if(createTaxLine) {
			invLineTax.attachTaxesToInvoiceLines(custInvGen, invoiceHeader, custInvGen.getInvoiceEntities());
		}
		// The VERTEXTAX check comes after taxes were attached, so the collapse and tax line steps
		// are skipped for that module.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			return;
		}
		//Collapse invoice lines for Rent and Wash to product level - 
		// - only for normal invoices - not direct invoice or credit corrections AND NOT for other activities
		if(!param.isDirect() && invoiceCollapseModels && !hasTextileControlling 
				&& ((custInvGen.isInvoiceLineTypeDefined(1))
				|| (custInvGen.isInvoiceLineTypeDefined(2)))) {
				// The collapse runs for invoices that are not direct, with the model collapse
				// setting on, neither textile module present, and rent (1) or wash (2) line types
				// defined.
				custInvGen.writeDebugMessage(1, "Collapse RENT and WASH Invoice Lines from MODEL level to PRODUCT level");
				utility.collapseInvoiceLinesFromModelsToProducts(custInvGen, invoiceHeader);
		}
		// With the US tax definition, special charge lines get their taxes in a separate step.
		if(createTaxLine && "US".equals(taxDefinition)) {
			invLineTax.attachTaxesToInvoiceLinesUSForSpecialCharges(custInvGen, invoiceHeader);
		}

		// TAX
		if (createTaxLine) {
			custInvGen.writeDebugMessage(1, "Create TAX Invoice Lines");
			// For consolidated debtors, unless taxes must always be attached, taxes are computed
			// per line and only with the INVOICELINETAX module; without it no tax is created here.
			if(!param.isAlwaysAttachTaxes() && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
				if(custInvGen.getSettingOrModule().hasModule(ABSModules.INVOICELINETAX) 
						&& invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
					InvoiceLineTaxGenerator invoiceLineTaxesGenerator = Main
							.getBean(InvoiceLineTaxGenerator.class);

					if ("US".equals(taxDefinition)) {
						// Tax groups to suppress depend on the customer's states.
						List suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(invoiceHeader.getCustomer().getStates());
					
						if(!invoiceHeader.getInvoiceLines().isEmpty()) {
							invoiceHeader.getInvoiceLines().forEach(invoiceLine -> invoiceLineTaxesGenerator.
									createUSTaxes(invoiceHeader,suppressPerTaxGroup,invoiceLine));
						}

					} else {
						// For non-US tax definitions each line's tax group is resolved for the
						// debtor's country and charged at the rate active on the header's end
						// date.
						int invoiceAmountDecimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
						for (InvoiceLine invoiceLine: invoiceHeader.getInvoiceLines()) {
							// create tax only if invoice line has Tax group set
							if(invoiceLine.getTaxGroup() != null) {
								String taxGroupCode = invoiceLine.getTaxGroup().getCode();
								TaxGroup taxGroup = pdTaxGroup
										.getTaxGroupForCode(taxGroupCode, invoiceHeader.getDebtor().getCountry().getID());

								double factor = taxGroup.getActiveTaxRate(invoiceHeader.getEndDate());
								invoiceLineTaxesGenerator.createEUTaxes(factor, invoiceAmountDecimals, invoiceLine);
							}
						}
					}
				}
			}
			else {
				// Non-consolidated debtors, or runs that must always attach taxes, get separate
				// tax invoice lines.
				invLineTax.createTAXInvoiceLines(custInvGen, invoiceHeader);
			}
		}
	}

	/**
	 * Removes the matching charges from the caller's list in place.
	 */
	private void removeSpecialChargesForSplitByReference(ArrayList<SpecialCharge> restrictedCustomerSpecialCharges) {

		restrictedCustomerSpecialCharges.removeIf(sp -> shouldRemoveSPforSplitByReference(sp));
	}

	/**
	 * Only fixed-amount charges with frequency 1, 2, 7, 8, 9 or 10 are removed from reference
	 * invoices; every other charge stays.
	 */
	private boolean shouldRemoveSPforSplitByReference(SpecialCharge sp) {

		return (sp.isFixedAmount()
				&& (sp.getFrequency() == 1 || sp.getFrequency() == 2 || sp.getFrequency() == 7 || sp.getFrequency() == 8
						|| sp.getFrequency() == 9 || sp.getFrequency() == 10));
	}

	/**
	 * Flags garment sales histories and packing note lines of invoiced sales order lines; with
	 * split level 2 only the entries of the header's cost center are flagged. Emblem entries are
	 * flagged without cost center filtering, including their emblem histories.
	 */
	private void setGarmentSalesHistoryToInvoiced(ParametersCreateInvoice param, InvoiceHeader invoiceHeader) throws ServerArchipelException {

		if (param.getGshForSalesOrderLinesInvoiced() != null
				&& param.getGshForSalesOrderLinesInvoiced().size() > 0) {
			if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
				ArrayList<DTOGarmentSalesHistory> gshIDs = new ArrayList<>();
				for (DTOGarmentSalesHistory dto : param.getGshForSalesOrderLinesInvoiced()) {

					// In split level 2 the header must carry a cost center, because its ID is read
					// for each entry.
					if (dto.getCostCenterID() == invoiceHeader.getCostCenter().getID()) {
						gshIDs.add(dto);
					}
				}
				// only update when there are lines for this cost center
				if (!gshIDs.isEmpty()) {
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(gshIDs, invoiceHeader);
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(gshIDs, invoiceHeader);
				}
			} else {
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLinesInvoiced(),
						invoiceHeader);
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLinesInvoiced(),
						invoiceHeader);
			}
		}

		if (param.getGshForSalesOrderLineEmblemsInvoiced() != null
				&& param.getGshForSalesOrderLineEmblemsInvoiced().size() > 0) {
			pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLineEmblemsInvoiced(),
					invoiceHeader);
			pdPackingNoteLine.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLineEmblemsInvoiced(),
					invoiceHeader);
			pdEmblemHistory.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLineEmblemsInvoiced(),
					invoiceHeader);
		}
	}

	/**
	 * Books negative stock transactions for the sold quantities of driver sales and of truck sales
	 * notes loaded on a truck, decreasing truck stock when passive truck stock is recorded. Each
	 * transaction is linked to its work order line.
	 */
	protected void createStockTransactionsForSalesNotes(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			ArrayList workOrders, Date invoiceDate) throws ServerArchipelException {

		// A null list, such as when no work orders were invoiced, creates nothing.
		if (workOrders == null) {
			return;
		}

		boolean recordPassiveTruckStock = customerInvoiceGenerator.getSettingOrModule()
				.isRecordPassiveTruckStock();
		long soldFromTruckStockID = customerInvoiceGenerator.getSettingOrModule().getSoldFromTruckStockID();
		long soldFromStockID = customerInvoiceGenerator.getSettingOrModule().getSoldFromStockID();

		for (Iterator it = workOrders.iterator(); it.hasNext();) {

			WorkOrder wo = (WorkOrder) it.next();

			// driver sales, or truck sales notes without mounting order loaded on the truck
			if (!wo.isDriverSales() && (wo.getOrigin() != 6 || wo.getMountingOrder() != null
					|| !pdWorkOrder.isSalesNoteFromTruckLoad(wo.getID()))) {
				// Skips work orders that are not driver sales unless they come from origin 6, have
				// no mounting order and were loaded from a truck.
				continue;
			}

			StockRoomLocation truckLocation = null;
			// A truck location is used only when passive truck stock is recorded and the work
			// order has a route control.
			if (wo.getRouteControl() != null && recordPassiveTruckStock) {
				truckLocation = pdStockRoomLocation
						.getStockRoomLocationForRouteControl(wo.getRouteControl().getID()); // get location
			}

			Iterator itLines = wo.getAllWorkOrderLines().iterator();

			while (itLines.hasNext()) {

				WorkOrderLine wol = (WorkOrderLine) itLines.next();
				StockReservationPerGrade srpg = null;
				ArrayList srpgIDs = new ArrayList();
				// Without a processing stock room the list stays empty and the line books nothing.
				if (wo.getProcessingStockRoom() != null) {
					if (wo.isWorkOrderPicked()
							&& wol.getProduct().getDeliverFromOnPickListRSCSN() == 1) {
						// Picked serial numbers come back as a list of [reservation ID, quantity]
						// pairs, the same shape that is built below.
						srpgIDs = pdWorkOrderLine.getSRGForPickedSN(wol.getID());
					} else {

						// A missing reservation is created through a stock definition for the
						// stock room, product and size.
						srpg = stockRoomService.findStockReservationPerGrade(
								wo.getProcessingStockRoom().getID(), wol.getProduct().getID(),
								wol.getSizeDefinition().getID(), wol.getRequestedGrade().getID(), false);

						long srpgId;
						if (srpg == null) {
							long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(wo.getProcessingStockRoom().getID(),
									wol.getProduct().getID(), wol.getSizeDefinition().getID(), 0, false, true);
							srpgId = stockRoomService.createOrGetStockReservationPerGrade(sdpiID,
									wol.getRequestedGrade().getID(), true);
						} else {
							srpgId = srpg.getID();
						}
						// One pair of reservation ID and filled quantity, read back as Long and
						// Integer in the loop below.
						ArrayList srpgAR = new ArrayList(2);
						srpgAR.add(srpgId);
						srpgAR.add(wol.getQuantityFilled());
						srpgIDs.add(srpgAR); // just adding them in the same array
					}
				}
				for (int j = 0; j < srpgIDs.size(); j++) {
					ArrayList srpgAR = (ArrayList) srpgIDs.get(j);
					long srpgID = (Long) srpgAR.get(0);
					int qty = (Integer) srpgAR.get(1);

					// decreases qty from storing location (truck or RS's default location)
					if (recordPassiveTruckStock && truckLocation != null) {
						// decrease quantity for passive truck only
						pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpgID, truckLocation.getID(), qty,
								wol.isCodeUniquely());
					}
					// create a negative stock transaction for the sale
					long stockTransID = stockRoomService.createOrStoreStockTransaction(srpgID,
							wol.getReasonCode().getID(), -qty, wol.isCodeUniquely(),
							(wo.isDriverSales()
									|| (!wo.isDriverSales() && truckLocation != null)) ? soldFromTruckStockID
											: soldFromStockID,
							false, invoiceDate,
							ABSDateUtils.getTimestampForDateWithSystemTime(invoiceDate),
							(truckLocation != null) ? truckLocation.getID() : -1, -1, -1, "");

					// The transaction is stamped as sold from truck stock for driver sales or when
					// a truck location exists, and as sold from stock otherwise.
					pdStockTransaction.updateStockTransaction(stockTransID, (wo.isDriverSales()
							|| (!wo.isDriverSales() && truckLocation != null)) ? soldFromTruckStockID
									: soldFromStockID,
							srpgID, wo.getWorkOrderNumber(), 6);

					WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
					wost.setStockTransaction(new StockTransaction(stockTransID));
					wost.setWorkOrderLine(wol);
					// The link stores the line's filled quantity, not the pair quantity, even for
					// picked serial numbers.
					wost.setQuantity(wol.getQuantityFilled());

					pdWorkOrderStockTransaction.create(wost);

				}
			}
		}
	}

	/**
	 * Builds the save parameters of one cost center or group split from the lists in pc and from
	 * the fields filled during line processing. Stock charge lines and delivery dates go only to
	 * the split that contains the default cost center, for example only cost center 7 when it is
	 * the default.
	 */
	private ParametersCreateInvoice getParametersForSplitCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO invParam, ProcessCustomerSplitCollection pc, long objectID,
			boolean isSplitPerCostCenterGroup) throws ServerArchipelException {
		ParametersCreateInvoice param = Main.getBean(ParametersCreateInvoice.class);
		param.setDefaultParameters(customerInvoiceGenerator, invParam);

		ProcessedCustomerCollections processEntity = customerInvoiceGenerator.getInvoiceEntities().
				getProcessedInvoiceEntities();
		ArrayList<CostCenter> costCenters = (ArrayList<CostCenter>) customerInvoiceGenerator
				.getInitialCollection(CustomerCollection.COSTCENTERS);

		// Only the delivery notes moved to this split by buildArrays are flagged invoiced.
		param.setDeliveryNote(pc.getCcDN());
		param.setCcSoilTickets(ccSoilTickets);
		param.setCcCleanTickets(ccCleanTickets);
		param.setSalesHistoryLines(pc.getCcSHL());
		param.setRepairLines(pc.getCcRL());
		param.setOutOfCircLines(pc.getCcOL());
		param.setRestockingLines(pc.getCcRSL());
		param.setIssueLines(pc.getCcIL());
		param.setMiscLines(ccMiscellaneousChargeLines);
		param.setSqLeaseItemsLines(pc.getCcLEASE());
		param.setSqStockChargeLines(checkCostCenter(costCenters, invParam.getDefaultCostCenter(),
				objectID,
				isSplitPerCostCenterGroup) ? processEntity.getSqStockChargeLines() : null);
		param.setPrintLabelLines(pc.getCcprintQueue());
		param.setDeliveryDates(checkCostCenter(costCenters, invParam.getDefaultCostCenter(),
				objectID,
				isSplitPerCostCenterGroup) ? invParam.getDeliveryDates() : null);
		// Wearer inventory losses come from processWearerInventories, which ran for this split
		// just before the save.
		param.setProcessedLossWINVLines(ccWinvLines);
		param.setProcessedWINVCredits(pc.getCcWinvCredits());
		param.setCdNotes(ccCDNotes);
		param.setProcessedCDNLines(ccCDNLines);
		param.setPrintResidentialLabelLines(ccPrintResidentialLabelLines);
		param.setProcessedWINVLinesR(ccWinvLinesR);
		param.setProcessedDecreaseWINV(ccWinvLinesDecrese);
		param.setClientDelNoteSpCharges(ccClientDelNoteSpCharges);
		param.setEmblemHistories(pc.getCcEL());
		param.setOnSiteInventoryForUpdate(ccOnSiteInventoryForUpdate);
		param.setUiLOSSPOOL(pc.getCcLOSSPOOL());
		param.setUiLOSSCREDIT(pc.getCcLOSSCREDIT());
		param.setAllCdnpInvLines(ccCdpInvLines);
		param.setOveruseHistories(pc.getCcOveruseHistory());
		param.setContainerRentDetailsList(pc.getCcContainerRentDetails());

		param.setContainerChargeList(pc.getCcContainerCharge());

		param.setSecRQAForInvoiceList(ccSECRentalQuantityAdjustment);

		param.setProcessedNoChargedInvoiceLines(pc.getCcNotChargedInvoiceLineList());

		return param;
	}

	/**
	 * Builds the save parameters of one activity invoice from the lists that the line processors
	 * assigned wholesale to the fields. Delivery notes and delivery dates are not set here, so
	 * they come only from the defaults.
	 */
	private ParametersCreateInvoice getParametersForSplitPerActiv(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO invParam) {

		ParametersCreateInvoice param = Main.getBean(ParametersCreateInvoice.class);
		param.setDefaultParameters(customerInvoiceGenerator, invParam);

		// Split tickets are used when processWeighingTickets produced any; otherwise all copied
		// soil tickets.
		param.setCcSoilTickets(ticketsPerInvoice == null ? ccSoilTickets : ticketsPerInvoice);

		// Clean tickets are never passed to activity invoices.
		param.setCcCleanTickets(null);

		param.setRepairLines(ccRepairLines);
		param.setOutOfCircLines(ccOutOfCircLines);
		param.setRestockingLines(ccRestockingLines);
		param.setIssueLines(ccIssueLines);
		param.setMiscLines(ccMiscLines);
		param.setPrintLabelLines(ccPrintLabelLines);
		param.setCdNotes(ccCDNotes);
		param.setProcessedCDNLines(ccCDNLines);
		param.setPrintResidentialLabelLines(ccPrintResidentialLabelLines);
		param.setProcessedWINVLinesR(ccWinvLinesR);
		param.setClientDelNoteSpCharges(ccClientDelNoteSpCharges);
		param.setEmblemHistories(ccEmblemHistories);
		param.setUiLOSSPOOL(ccLOSSPOOL);
		param.setUiLOSSCREDIT(ccLOSSCREDIT);
		param.setAllCdnpInvLines(ccCdpInvLines);
		param.setOveruseHistories(ccOveruseHistory);
		param.setOnSiteInventoryForUpdate(ccOnSiteInventoryForUpdate);
		param.setSecRQAForInvoiceList(ccSECRentalQuantityAdjustment);

		return param;
	}



	/**
	 * Logs the amount and period of a stored header and updates the run totals, as the main save
	 * path does. Unlike that path, it labels every split code as a cost center and leaves the
	 * frequency out of the previous amount text.
	 */
	protected void displayAmtAfterGeneratingInvoice(AbstractCustomerInvoiceGenerator custInvGen, InvoiceHeader invoiceHeader,
			int invoiceType, ArrayList custActivities) throws ServerArchipelException {
		InvoiceHeader lastIH = null;
		String lastAmountText = "";
		
		// The previous amount is looked up only for regular (type 1) invoices, limited to the
		// business unit when that check is on.
		if (invoiceType == 1) {
			lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(invoiceHeader.getCustomer().getID(),
					invoiceHeader.getID(), invoiceHeader.getSplitUpCode(), true, custInvGen.getSettingOrModule().isCheckInvoicedBU() 
					? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, custActivities);
			lastAmountText = res.getString("last_gen_invoice") + " "
					+ (lastIH == null ? 0 : lastIH.getPreBilledAmount()) + ",";
		}

		String splitText = "";
		if (invoiceHeader.getSplitUpCode() != null) {
			splitText = res.getString("CostCenter") + " " + invoiceHeader.getSplitUpCode() + ",";
		}

		custInvGen.writeMessageLOG(res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber() + ","
				+ splitText + " " + res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + ","
				+ lastAmountText + res.getString("invoice_period") + " "
				+ ABSDateUtils.getDefaultDateFormat().format(invoiceHeader.getStartDate()) + "/"
				+ ABSDateUtils.getDefaultDateFormat().format(invoiceHeader.getEndDate()));

		custInvGen.writeMessageLOG("\r\n");
		custInvGen.writeMessageLOG("\r\n");

		// One more invoice and its amount are added to the parent generator's totals.
		custInvGen.getParentInvoiceGenerator().incrementNoOfInvoicesGenerated();

		if (lastIH != null) {
			custInvGen.getParentInvoiceGenerator().incrementLastGeneratedAmount(lastIH.getPreBilledAmount());
		}

		custInvGen.getParentInvoiceGenerator().incrementGeneratedAmount(invoiceHeader.getPreBilledAmount()); // for each CC

	}
}
