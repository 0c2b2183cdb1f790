/*
 * Attaches one or more customers to a contract and copies the contract's purchase orders, price
 * lists, products, emblem templates, wearer functions and special charges onto each customer,
 * following the copy mode chosen for each kind. initialize stores the request and reads module
 * flags, and it must run before doProcess. doProcess loops over the customers and hands each one
 * to doProcessOneContractCustomer in its own transaction, reporting progress and errors through a
 * ProxyCallbackProgressListener. The instance is prototype-scoped and keeps per-run state in
 * fields such as brandRestriction, res, proxyPL and contractStandardInventories, so one instance
 * serves one run. Further public methods refresh an existing customer's product list entry, price
 * lists and billing-method-6 data for a single contract product, taking the listener from
 * setProxyCallbackProgressListener or as a parameter.
 */
package obvatia.bl.contract;

import static java.util.stream.Collectors.toList;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.PriceUpdates;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractComponentQtyCtrl;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerBrand;
import obvatia.dal.contract.PDContractCustomerGainLoss;
import obvatia.dal.contract.PDContractEmbTemp;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractSpecialCharge;
import obvatia.dal.contract.PDContractStdInventory;
import obvatia.dal.contract.PDContractWearerFunction;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDPLPCBudgetProtection;
import obvatia.dal.customer.PDPLPCChargePercentage;
import obvatia.dal.customer.PDPriceListPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.GeneralPriceListException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Types;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection its own instance, which matters because each run's
 * options, dates and listener live in fields.
 */
@Service
@Scope(SCOPE_PROTOTYPE)
public class ProcessAddCustomerToContract implements MethodObject {

	/**
	 * Copy modes compared against every rb* option and specialChargesCopySelection; any other
	 * value, such as the -1 defaults, makes the matching step copy nothing.
	 */
	public static final int COPY_ALL = 0, COPY_NONE = 1, COPY_SELECTION = 2;

	/**
	 * Persistence objects for the contract, customer, emblem and special-charge tables this
	 * process reads and writes.
	 */
	private PDContractCustomer pdContractCustomer;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDContractPOCustomer pdContractPOCustomer;
	private PDContractProduct pdContractProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDCustomer pdCustomer;
	private PDContract pdContract;
	private PDContractEmbTemp pdContractEmbTemp;
	private PDEmblemTemplate pdEmblemTemplate;
	private PDWearerFunction pdWearerFunction;
	private PDContractWearerFunction pdContractWearerFunction;
	private PDContractStdInventory pdContractStdInventory;
	private PDContractCustomerBrand pdContractCustomerBrand;
	private PDContractComponentQtyCtrl pdContractComponentQtyCtrl;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDContractSpecialCharge pdContractSpecialCharge;
	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	private PDPLPCChargePercentage pdPLPCChargePercentage;
	private PDCustomerBudgetProtection pdCustomerBudgetProtection;

	private Contract contract;
	private CallbackObject pl;
	private List<ContractCustomer> contractCustomers;
	private ContractBrand contractBrand;
	private Date startDate;
	private Date endDate;
	private int rbCopyPOSelected = -1;
	private ArrayList<ContractPurchaseOrder> selectedContractPurchaseOrders;
	private int rbCopyPriceListSelected = -1;
	private ArrayList<ContractPriceList> selectedContractPriceLists;
	private int rbCopyProductSelected = -1;
	private ArrayList<Long> selectedContractProductIDs;
	/**
	 * No initializer, so it is 0, equal to COPY_ALL, until initialize sets it;
	 * specialChargesCopySelection below behaves the same way.
	 */
	private int rbCopyEmblemTemplatesSelected;
	private List<Long> selectedContractEmblemTemplatesIDs;
	/**
	 * Module flags filled by readSystemSettingsAndModules; brandRestriction is derived per run in
	 * doProcess from hasContractManagementBrand and the contract's branded flag.
	 */
	private boolean hasContractManagementBrand;
	private boolean brandRestriction;
	private ABSResourceBundle res;
	/**
	 * Wraps pl during doProcess; the message helpers check it for null, while several steps call
	 * it directly and so need it set.
	 */
	private ProxyCallbackProgressListener proxyPL;
	private int rbContractWearerFunctions = -1;
	private ArrayList<ContractWearerFunction> selectedContractWearerFunctions;
	/**
	 * Shared scratch list: prepareContractStdInventoryForInsert fills it and
	 * createAndInsertToDBContractWearerFunction reads it right after, so the two calls must stay
	 * paired.
	 */
	private List<ContractStdInventory> contractStandardInventories;
	private int specialChargesCopySelection;
	private List<Long> specialChargesToCopy;
	private boolean updateForCompliancy;
	private boolean hasMerchandiseBuyOutCharge;
	private PDCustomerExtraInfo pdCustomerExtraInfo;
	private CustomerService customerService;
	private boolean hasBillingMethod6;
	private boolean hasImageCare;
	private PDPLPCBM6 pdPlpcBm6;
	private PDContractCustomerGainLoss pdContractCustomerGainLoss;
	private HelperService helperService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private ContractService contractService;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDContractPriceList pdContractPriceList;
	/**
	 * Read from the SIMPLEINVOICEPO setting; only 0 lets the purchase-order stage run.
	 */
	private int ssSimpleInvoicePO;

	/**
	 * Stores the whole request for a later doProcess, converting the two long dates to SQL dates
	 * through ABSDateUtils, and then reads the module flags. The lists are kept by reference.
	 */
	public void initialize(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers, ContractBrand contractBrand, long startDateLong, long endDateLong, int rbCopyPOSelected,
			ArrayList<ContractPurchaseOrder> selectedContractPurchaseOrders, int rbCopyPriceListSelected, ArrayList<ContractPriceList> selectedContractPriceLists, int rbCopyProductSelected,
			ArrayList<Long> selectedContractProductIDs, int rbCopyEmblemTemplatesSelected, List<Long> selectedContractEmblemTemplatesIDs, int rbContractWearerFunctions,
			ArrayList<ContractWearerFunction> selectedContractWearerFunctions, int rbCopySpecialChargesSelected, List<Long> contractSpecialChargesIDs, boolean updateForCompliancy) {
		this.pl = pl;
		this.contract = contract;
		this.contractCustomers = contractCustomers;
		this.contractBrand = contractBrand;
		startDate = ABSDateUtils.fromLongToDate(startDateLong);
		endDate = ABSDateUtils.fromLongToDate(endDateLong);
		this.rbCopyPOSelected = rbCopyPOSelected;
		this.selectedContractPurchaseOrders = selectedContractPurchaseOrders;
		this.rbCopyPriceListSelected = rbCopyPriceListSelected;
		this.selectedContractPriceLists = selectedContractPriceLists;
		this.rbCopyProductSelected = rbCopyProductSelected;
		this.selectedContractProductIDs = selectedContractProductIDs;
		this.rbCopyEmblemTemplatesSelected = rbCopyEmblemTemplatesSelected;
		this.selectedContractEmblemTemplatesIDs = selectedContractEmblemTemplatesIDs;
		this.rbContractWearerFunctions = rbContractWearerFunctions;
		this.selectedContractWearerFunctions = selectedContractWearerFunctions;
		this.specialChargesCopySelection = rbCopySpecialChargesSelected;
		this.specialChargesToCopy = contractSpecialChargesIDs;
		this.updateForCompliancy = updateForCompliancy;
		readSystemSettingsAndModules();
	}

	/**
	 * Caches the four module flags used by later steps. When reading SIMPLEINVOICEPO fails, the
	 * error is only logged and ssSimpleInvoicePO keeps its current value, which is 0 on a fresh
	 * instance, so purchase orders are then processed.
	 */
	public void readSystemSettingsAndModules() {
		hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
		hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
		hasMerchandiseBuyOutCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		try {
			ssSimpleInvoicePO = systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO");
		} catch (ServerArchipelException ex) {
			// res may still be null here because initialize runs before doProcess loads the
			// bundle.
			if (res == null) {
				res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
			}
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError"));
		}
	}

	/**
	 * Current session from ServerSessionMgr, used to end the listener's process and for the locale
	 * of price-type codes in messages.
	 */
	protected Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * Processes customers one at a time; an error for one customer is logged and shown without
	 * stopping the rest. The finally block ends the listener's process in every case, including
	 * the early return for an empty customer list.
	 */
	@Override
	public void doProcess() throws ServerArchipelException {
		res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			if (contractCustomers == null || contractCustomers.isEmpty()) {
				proxyPL.setMessage(res.getString("msgNoCustomers"));
				return;
			}
			// Computed here rather than in initialize; the product, emblem-template and
			// wearer-function steps read it to filter by the contract customer's brand.
			brandRestriction = hasContractManagementBrand && contract.isBranded();
			proxyPL.setNoOfUnitsBar(contractCustomers.size());
			// The bar has one unit per list entry; null entries, or entries without a customer,
			// are skipped but still advance the bar.
			for (ContractCustomer contractCustomer : contractCustomers) {
				if (contractCustomer != null && contractCustomer.getCustomer() != null) {
					try {
						// Reloads the customer's data via loadInfo before the buyout flag and the
						// per-customer work use it.
						pdCustomer.loadInfo(contractCustomer.getCustomer());
						// load the merchandise buyout charge flag into the customer extra info
						if (hasMerchandiseBuyOutCharge) {
							// Creates the extra-info holder on demand so the buyout flag always
							// has an object to be written into.
							if (contractCustomer.getCustomer().getCustomerExtraInfo() == null) {
								contractCustomer.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(contractCustomer.getCustomer().getID()));
							}
							contractCustomer.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge(pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(contractCustomer.getCustomer().getID()));
						}
						// Goes through runThroughProxy so that doProcessOneContractCustomer runs
						// in its own REQUIRES_NEW transaction, as its annotation asks; any
						// exception is caught right below, so later customers still run.
						this.runThroughProxy(this).doProcessOneContractCustomer(contractCustomer);
					} catch (Exception e) {
						proxyPL.setErrorMessage(e.getMessage());
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
				}
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
			// A cancellation reaching this level stops the loop for all remaining customers before
			// the listener is closed in finally.
			if (proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}

	/**
	 * @param contractCustomer customer to be processed with own transaction
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void doProcessOneContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
		// Seven sub-units are declared for the bar; one increment follows the customer record, one
		// the brand link and one each copy stage, and the purchase-order increment happens only
		// when ssSimpleInvoicePO is 0.
		proxyPL.setNoOfSubunitsBar(7);
		// An ID above 0 means the contract customer already exists: only its in-memory fields are
		// rebuilt from this run's contract and dates, and the end date is written only when
		// isCustomerEnded was true before the rebuild. Otherwise the record is created or looked
		// up, and the returned object, now carrying an ID, is used by every later step.
		if (contractCustomer.getID() > 0) {
			boolean custEnded = contractCustomer.isCustomerEnded();
			proxyPL.setMessage(res.getString("existingCC") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
			buildContractCustomer(contractCustomer);
			if (custEnded) {
				pdContractCustomer.updateEndDateOnCustContract(contractCustomer);
			}
		} else {
			proxyPL.setMessage(res.getString("createCC") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
			contractCustomer = createAndInsertToDBContractCustomer(contractCustomer);
		}
		proxyPL.incrementSubUnitsBar();
		// A brand link is only made when a brand with a positive ID was chosen; an existing link
		// is left alone.
		if (contractBrand != null && contractBrand.getID() > 0) {
			proxyPL.setMessage(res.getString("createCCB") + " " + contractBrand.getCode() + " " + contractBrand.getDescription());
			createAndInsertToDBContractCustomerBrand(contractCustomer, contractBrand);
		}
		proxyPL.incrementSubUnitsBar();
		// With the SIMPLEINVOICEPO setting non-zero, the purchase-order stage is skipped entirely.
		if (ssSimpleInvoicePO == 0) {
			doProcessPurchaseOrders(contractCustomer);
			proxyPL.incrementSubUnitsBar();
		}
		// Price lists are copied before products, and emblem templates before wearer functions,
		// whose standard inventories first look up the customer's emblem template by code and
		// create one only when none exists.
		doProcessPriceLists(contractCustomer);
		proxyPL.incrementSubUnitsBar();
		doProcessProducts(contractCustomer);
		proxyPL.incrementSubUnitsBar();
		doProcessEmblemTemplates(contractCustomer);
		proxyPL.incrementSubUnitsBar();
		doProcessWearerFunctions(contractCustomer);
		proxyPL.incrementSubUnitsBar();
		doProcessSpecialCharges(contractCustomer);
		proxyPL.incrementSubUnitsBar();
	}

	/**
	 * Copies contract products onto the customer's product list. It then links the customer's
	 * unlinked product-list entries to this contract, and it does so in every mode, even
	 * COPY_NONE.
	 */
	private void doProcessProducts(ContractCustomer contractCustomer) throws ServerArchipelException {
		if (rbCopyProductSelected == COPY_ALL || rbCopyProductSelected == COPY_SELECTION) {
			Map<ContractProduct, List<ContractProduct>> contractProducts = null;
			// COPY_ALL asks for every contract product, filtered by brand when brandRestriction is
			// set; a selection passes the chosen IDs with no brand filter and -1 as the contract
			// customer ID.
			if (rbCopyProductSelected == COPY_ALL) {
				proxyPL.setMessage(res.getString("savingContractProducts"));
				contractProducts = pdContractProduct.getContractProductsForCopyPLPC(contract.getID(), null, brandRestriction, contractCustomer.getID());
			} else if (rbCopyProductSelected == COPY_SELECTION) {
				proxyPL.setMessage(res.getString("saveSelectedContractProducts"));
				if (selectedContractProductIDs != null && !selectedContractProductIDs.isEmpty()) {
					contractProducts = pdContractProduct.getContractProductsForCopyPLPC(contract.getID(), selectedContractProductIDs, false, -1);
				}
			}
			if (contractProducts != null && !contractProducts.isEmpty()) {
				int counter = 0;
				// Each key is a contract product and its value the list of parts passed on with
				// it. Each entry runs in its own try, so one failing product is reported and the
				// rest continue; counter counts only successes.
				for (Entry<ContractProduct, List<ContractProduct>> entry : contractProducts.entrySet()) {
					try {
						this.getBean(AddContractProductToCustomerProcess.class).createAndInsertToDBProductListPerCustomer(entry.getKey(), entry.getValue(), contractCustomer, res, proxyPL);
						counter++;
					} catch (Exception e) {
						proxyPL.setErrorMessage(e.getMessage());
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
				}
				String message = MessageFormat.format(res.getString("savedContractProduct"), counter);
				proxyPL.setMessage(message);
			} else {
				proxyPL.setMessage(res.getString("noContractProductToProcess"));
			}
		}
		// Called through runThroughProxy so the NESTED annotation on revisePLPCNotLinkedToContract
		// applies; a failure there is only reported.
		try {
			this.runThroughProxy(this).revisePLPCNotLinkedToContract(contractCustomer.getCustomer().getID(), contractCustomer.getContractID());
		} catch (Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
	}

	/**
	 * Adds the contract's price lists to the customer, then end-dates older customer price lists
	 * through updateInactiveDateOldPriceListPerCustomer whatever the copy mode.
	 */
	private void doProcessPriceLists(ContractCustomer contractCustomer) throws ServerArchipelException {
		int counter = 0;
		if (rbCopyPriceListSelected == COPY_ALL) {
			proxyPL.setMessage(res.getString("savingCPL"));
			// The trailing 0 is the price-type argument of the query;
			// copyPriceListForEmblemIfNecessary passes 7 and 4 to the same method.
			List<ContractPriceList> cplList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(contractCustomer.getCustomer().getID(), contract.getID(), 0);
			counter = processContractPriceLists(contractCustomer, cplList);
		} else if (rbCopyPriceListSelected == COPY_SELECTION) {
			proxyPL.setMessage(res.getString("saveSelectedCPL"));
			if (selectedContractPriceLists != null && !selectedContractPriceLists.isEmpty()) {
				counter = processContractPriceLists(contractCustomer, selectedContractPriceLists);
			}
		}
		if (pdPriceListPerCustomer.updateInactiveDateOldPriceListPerCustomer(contractCustomer.getCustomerID()) > 0) {
			proxyPL.setMessage(res.getString("endDatedCPL"));
		}
		// counter includes both inserted and reactivated price lists, so the no-work message
		// appears only when neither happened.
		if (counter == 0) {
			proxyPL.setMessage(res.getString("noCPLToProcess"));
		}
	}

	/**
	 * Returns inserted plus reactivated rows; for example, 3 new customer price lists and 1
	 * reactivated one give 4. Reactivation runs even when cplList is empty.
	 */
	private int processContractPriceLists(ContractCustomer contractCustomer, List<ContractPriceList> cplList) throws ServerArchipelException {
		int counter = insertPriceListPerCustomerReturnNoOfInsertedRows(contractCustomer, cplList, true);
		int counterReactivateCPL = pdContractPriceList.reactivateContractPriceListsForGeneralPriceListPerCustomer(contract.getID(), contractCustomer.getCustomer().getID());
		String message = MessageFormat.format(res.getString("savedContractPLforCustomerGPL"), counterReactivateCPL);
		proxyPL.setMessage(message);
		return counter + counterReactivateCPL;
	}

	/**
	 * Inserts one customer price list for each contract price list that ends after the customer's
	 * contract start, using the priority getAvailablePriorityForCustomerAndPriceType returns for
	 * the customer, price type, list priority and getMinValue. A list ending on or before that
	 * start, where compareTo gives 0 or less, is skipped and not counted. showMsg false keeps
	 * per-list messages out on the product update path.
	 */
	private int insertPriceListPerCustomerReturnNoOfInsertedRows(ContractCustomer contractCustomer, List<ContractPriceList> cplList, boolean showMsg) throws ServerArchipelException {
		int minValue = 1;
		String message;
		int counter = 0;
		for (ContractPriceList cpl : cplList) {
			if ((cpl.getEndDate().compareTo(contractCustomer.getStartDateCustomerContract()) > 0)) {
				// Recomputed for each list because it depends on that list's agreed flag and on
				// its general price list's usage.
				minValue = getMinValue(cpl, contractCustomer);
				short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
				createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
				if (showMsg) {
					message = MessageFormat.format(res.getString("savedContractPL"), PriceUpdates.getPriceListTypeCode(cpl.getPriceType(), getSession().getLocale()));
					proxyPL.setMessage(message);
				}
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Picks the lower bound for the priority search from three facts: whether the contract price
	 * list is agreed, whether the customer is its own master account, and whether the general
	 * price list usage is 1 or 0. Results are 10 or 20 for agreed with own master, 30 or 40 for
	 * agreed otherwise, 50 or 70 for not agreed with own master, and 60 or 80 otherwise. A missing
	 * general price list or any other usage leaves 1. For example, an agreed usage-0 list for a
	 * non-master customer gives 1 + 39 = 40.
	 */
	protected int getMinValue(ContractPriceList cpl, ContractCustomer contractCustomer){
		int minValue;
		minValue = 1;
		if (cpl.isAgreed()) {
			if (contractCustomer.getCustomer().isOwnMasterAccount()) {
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
					minValue += 9;
				} else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
					minValue += 19;
				}
			} else {
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
					minValue += 29;
				} else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
					minValue += 39;
				}
			}
		} else {
			if (contractCustomer.getCustomer().isOwnMasterAccount()) {
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
					minValue += 49;
				} else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
					minValue += 69;
				}
			} else {
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
					minValue += 59;
				} else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
					minValue += 79;
				}
			}
		}
		return minValue;
	}

	/**
	 * Links the contract's purchase orders to the contract customer, each clipped to the
	 * customer's contract dates by createAndInsertToDBContractPOCustomer. Only COPY_ALL also
	 * writes the contract's purchase order number onto the contract customer.
	 */
	@SuppressWarnings("unchecked")
	private void doProcessPurchaseOrders(ContractCustomer contractCustomer) throws ServerArchipelException {
		int counter = 0;
		if (rbCopyPOSelected == COPY_ALL) {
			proxyPL.setMessage(res.getString("savingCPO"));
			// Available orders are limited to this run's start and end dates and to the customer's
			// default business unit, so getDefaultBU must be set.
			ArrayList<ContractPurchaseOrder> contractPurchaseOrdersList = pdContractPurchaseOrder.getAvailableContractPurchaseOrders(contract.getID(), startDate, endDate,
					Arrays.asList(contractCustomer.getCustomer().getDefaultBU().getID()));
			for (ContractPurchaseOrder contractPurchaseOrder : contractPurchaseOrdersList) {
				createAndInsertToDBContractPOCustomer(contractPurchaseOrder, contractCustomer);
				String message = MessageFormat.format(res.getString("savedContractPO"), contractPurchaseOrder.getPurchaseOrderNumber());
				proxyPL.setMessage(message);
				counter++;
			}
			updatePurchaseOrderNumber(contractCustomer);
		} else if (rbCopyPOSelected == COPY_SELECTION) {
			proxyPL.setMessage(res.getString("saveSelectedCPO"));
			if (selectedContractPurchaseOrders != null && !selectedContractPurchaseOrders.isEmpty()) {
				for (ContractPurchaseOrder contractPurchaseOrder : selectedContractPurchaseOrders) {
					createAndInsertToDBContractPOCustomer(contractPurchaseOrder, contractCustomer);
					String message = MessageFormat.format(res.getString("savedContractPO"), contractPurchaseOrder.getPurchaseOrderNumber());
					proxyPL.setMessage(message);
					counter++;
				}
			}
		}
		if (counter == 0) {
			proxyPL.setMessage(res.getString("noCPOToProcess"));
		}
	}

	/**
	 * Copies the contract's purchase order text onto the contract customer row when the text is
	 * non-blank and either the CONTRACTPO module is off or the contract's purchase order type is
	 * 5. Only the PURCHASEORDERNUMBER and TIMESTAMP columns of that row are updated, the latter to
	 * today's date.
	 */
	private void updatePurchaseOrderNumber(ContractCustomer contractCustomer) throws ServerArchipelException {
		boolean hasContractPO = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
		if (contract != null && (!hasContractPO || contract.getPurchaseOrderType() == 5) && contract.getPurchaseOrder() != null && !contract.getPurchaseOrder().isBlank()) {
			contractCustomer.setPurchaseOrderNumber(contract.getPurchaseOrder());
			HashMap<String, Object> updatableFields = new HashMap<>();
			updatableFields.put("PURCHASEORDERNUMBER", contractCustomer.getPurchaseOrderNumber());
			updatableFields.put("TIMESTAMP", Date.valueOf(LocalDate.now()));
			helperService.updateColumns("CONTRACTCUSTOMER", "CONTRACTCUSTOMER_ID", contractCustomer.getID(), updatableFields);
		}
	}

	/**
	 * Copies contract wearer functions to the customer. COPY_ALL reads them with the brand filter;
	 * a selection reloads each chosen one with loadInfo first. In both cases details and prices
	 * are loaded and the prices flagged for insert before the copy. counter counts attempts,
	 * including those that createAndInsertToDBContractWearerFunction skips for a missing product.
	 */
	public void doProcessWearerFunctions(ContractCustomer contractCustomer) throws ServerArchipelException {
		int counter = 0;
		if (rbContractWearerFunctions == COPY_ALL) {
			proxyPL.setMessage(res.getString("savingWearerFunctions"));
			List<ContractWearerFunction> contractWearerFunctions = getCollectionContractWearerFunctions(contractCustomer.getID());
			for (ContractWearerFunction contractWearerFunction : contractWearerFunctions) {
				prepareContractWearerFunctionForInsert(contractWearerFunction);
				createAndInsertToDBContractWearerFunction(contractWearerFunction, contractCustomer);
				String message = MessageFormat.format(res.getString("savedWearerFunctions"), contractWearerFunction.getCode());
				proxyPL.setMessage(message);
				counter++;
			}
		} else if (rbContractWearerFunctions == COPY_SELECTION) {
			proxyPL.setMessage(res.getString("saveSelectedWearerFunctions"));
			if (selectedContractWearerFunctions != null && !selectedContractWearerFunctions.isEmpty()) {
				for (ContractWearerFunction contractWearerFunction : selectedContractWearerFunctions) {
					pdContractWearerFunction.loadInfo(contractWearerFunction);
					prepareContractWearerFunctionForInsert(contractWearerFunction);
					createAndInsertToDBContractWearerFunction(contractWearerFunction, contractCustomer);
					String message = MessageFormat.format(res.getString("savedWearerFunctions"), contractWearerFunction.getCode());
					proxyPL.setMessage(message);
					counter++;
				}
			}
		}
		if (counter == 0) {
			proxyPL.setMessage(res.getString("noWearerFunctionsToProcess"));
		}
	}

	/**
	 * Copies contract emblem templates into customer emblem templates. COPY_ALL selects the
	 * contract's active templates, filtered by brand when brandRestriction is set. A failing copy
	 * is reported and the loop continues. In the selection branch the three loads run outside the
	 * try, so a load failure leaves the method with that exception.
	 */
	public void doProcessEmblemTemplates(ContractCustomer contractCustomer) throws ServerArchipelException {
		int counter = 0;
		if (rbCopyEmblemTemplatesSelected == COPY_ALL) {
			if (proxyPL != null) {
				proxyPL.setMessage(res.getString("savingEmbTemp"));
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CONTRACT", 1, contract.getID(), 9);
			sc.addCondition("active", 1, true, 9);
			if (brandRestriction) {
				sc.addCondition("FILTERFORCONTRACTCUSTOMERBRAND", 1, contractCustomer.getID(), 9);
			}
			List<ContractEmbTemp> cetList = pdContractEmbTemp.getCollection(sc, true, true, false);
			for (ContractEmbTemp cet : cetList) {
				try {
					createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
					addMessage(MessageFormat.format(res.getString("savedEmbTemp"), cet.getCode()));
					counter++;
				} catch (ServerArchipelException e) {
					addErrorMessage(e.getMessage());
				}
			}
		} else if (rbCopyEmblemTemplatesSelected == COPY_SELECTION) {
			addMessage(res.getString("saveSelectedEmbTemp"));
			if (!ABSCollectionsUtils.isEmpty(selectedContractEmblemTemplatesIDs)) {
				// Only the IDs are known here; loadInfo, loadLines and loadPrices fill in the
				// header, lines and prices that the copy needs.
				List<ContractEmbTemp> cetList = selectedContractEmblemTemplatesIDs.stream().map(id -> new ContractEmbTemp(id)).collect(toList());
				for (ContractEmbTemp cet : cetList) {
					pdContractEmbTemp.loadInfo(cet);
					pdContractEmbTemp.loadLines(cet);
					pdContractEmbTemp.loadPrices(cet);
					try {
						createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
						addMessage(MessageFormat.format(res.getString("savedEmbTemp"), cet.getCode()));
						counter++;
					} catch (ServerArchipelException e) {
						addErrorMessage(e.getMessage());
					}

				}
			}
		}
		if (counter == 0) {
			addMessage(res.getString("noEmbTempToProcess"));
		}
	}

	/**
	 * Copies contract special charges to the customer and counts those that doProcessSpecialCharge
	 * reports as added. A GeneralPriceListException from any charge leaves this method and stops
	 * the remaining charges.
	 */
	public void doProcessSpecialCharges(ContractCustomer contractCustomer) throws ServerArchipelException {
		int counter = 0;
		boolean cscAddedOk;
		if (specialChargesCopySelection == COPY_ALL) {
			if (proxyPL != null) {
				proxyPL.setMessage(res.getString("savingSpecialCharges"));
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CONTRACT", 1, contract.getID(), 9);
			List<ContractSpecialCharge> cscList = pdContractSpecialCharge.getCollection(sc);
			for (ContractSpecialCharge csc : cscList) {
				cscAddedOk = doProcessSpecialCharge(csc, contractCustomer);
				if (cscAddedOk) {
					counter++;
				}
			}
		} else if (specialChargesCopySelection == COPY_SELECTION) {
			addMessage(res.getString("saveSelectedSpecialCharges"));
			if (!ABSCollectionsUtils.isEmpty(specialChargesToCopy)) {
				List<ContractSpecialCharge> cscList = specialChargesToCopy.stream().map(id -> new ContractSpecialCharge(id.longValue())).collect(toList());
				for (ContractSpecialCharge csc : cscList) {
					// The contract ID is set before loadInfo and is later used by
					// createAndInsertToDBContractSpecialCharge to look up the contract code and
					// the contract price list.
					csc.setContractID(contractCustomer.getContractID());
					pdContractSpecialCharge.loadInfo(csc);
					cscAddedOk = doProcessSpecialCharge(csc, contractCustomer);
					if (cscAddedOk) {
						counter++;
					}
				}
			}
		}
		if (counter == 0) {
			addMessage(res.getString("noSpecialChargeToProcess"));
		}
	}

	/**
	 * Returns true only when the charge and its price list were stored and the success message was
	 * sent. GeneralPriceListException, raised when no special-charge price list exists, is
	 * rethrown; any other ServerArchipelException is reported and gives false.
	 */
	public boolean doProcessSpecialCharge(ContractSpecialCharge csc, ContractCustomer contractCustomer) throws ServerArchipelException {
		boolean success = false;
		try {
			createAndInsertToDBContractSpecialCharge(csc, contractCustomer);
			// Fetches the charge's code for the message by looking up SPECIALCHARGE with the
			// contract special charge's ID.
			String specialChargeCode = (String) HelperService.getObjectByCode("SPECIALCHARGE", "CODE", 1, new String[] { "SPECIALCHARGE_ID" }, new Object[] { csc.getID() });
			addMessage(MessageFormat.format(res.getString("savedSpecialCharge"), specialChargeCode));
			success = true;
		} catch (GeneralPriceListException e) {
			throw e;
		} catch (ServerArchipelException e) {
			addErrorMessage(e.getMessage());
		}
		return success;
	}

	/**
	 * Tolerates a null listener, for callers that use the step methods without doProcess.
	 */
	private void addMessage(String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
	}

	private void addErrorMessage(String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
	}

	/**
	 * Creates the customer's wearer function from a contract wearer function and links the two.
	 * The contract wearer function ID is saved first because a unique clash overwrites the
	 * object's ID with the existing wearer function's ID. When a standard-inventory product has no
	 * customer product list entry, nothing is created. An existing link is left as it is.
	 */
	public void createAndInsertToDBContractWearerFunction(ContractWearerFunction contractWearerFunction, ContractCustomer contractCustomer) throws ServerArchipelException {
		long contractWearerFunctionID = contractWearerFunction.getID();
		long wearerFunctionID = -1;
		if (prepareContractStdInventoryForInsert(contractWearerFunction, contractCustomer.getCustomer())) {
			// contractStandardInventories was just filled by prepareContractStdInventoryForInsert
			// for this same wearer function.
			contractWearerFunction.setDefaultInventories(contractStandardInventories);

			try {
				contractWearerFunction.setCustomer(contractCustomer.getCustomer());
				// The copy is what gets inserted; on a unique-constraint clash the existing wearer
				// function's ID is used instead.
				WearerFunction wearerFunction = (WearerFunction) contractWearerFunction.makeCopy();
				wearerFunctionID = pdWearerFunction.create(wearerFunction);
			} catch (UniqueConstrainedException e) {
				contractWearerFunction.setID(pdWearerFunction.getUnique(contractWearerFunction));
				wearerFunctionID = contractWearerFunction.getID();
			}
			try {
				pdContractWearerFunction.createContractWearerFunctionCust(contractWearerFunctionID, wearerFunctionID);
			} catch (UniqueConstrainedException e) {
			}
		}
	}

	/**
	 * Creates the customer's emblem template from a contract template and links the two. The
	 * contract template's ID is saved before the preparing step resets it to -1 for the insert. On
	 * a unique clash the existing template's ID is used, and with updateForCompliancy its contents
	 * are overwritten through storeInfo. A duplicate link is ignored.
	 */
	public void createAndInsertToDBContractEmblemTemplate(ContractEmbTemp cet, ContractCustomer cc) throws ServerArchipelException {
		long contractEmbTempID = cet.getID();
		long emblemTemplateID = -1;
		prepareContractEmbTempObjectForInsertIntoEmblemTemplateTable(cet, cc);
		try {
			emblemTemplateID = pdEmblemTemplate.create(cet);
		} catch (UniqueConstrainedException e) {
			cet.setID(pdEmblemTemplate.getUnique(cet));
			emblemTemplateID = cet.getID();
			if (updateForCompliancy) {
				pdEmblemTemplate.storeInfo(cet);
			}
		}
		try {
			pdContractEmbTemp.createContractEmbTempCust(contractEmbTempID, emblemTemplateID);
		} catch (UniqueConstrainedException e) {
		}

	}

	/**
	 * Loads the details and prices of the contract wearer function; flagging each wearer price
	 * with 'I' marks it as a row to insert when the copy is created.
	 */
	public void prepareContractWearerFunctionForInsert(ContractWearerFunction contractWearerFunction) throws ServerArchipelException {
		pdContractWearerFunction.loadDetails(contractWearerFunction);
		pdContractWearerFunction.loadPrices(contractWearerFunction);
		if (contractWearerFunction.getWearerPrices() != null) {
			contractWearerFunction.getWearerPrices().stream().forEach(p -> p.setDbFlag('I'));
		}
	}

	/**
	 * Loads the wearer function's standard inventories into contractStandardInventories and
	 * readies them for insert. Each contract emblem template is mapped to the customer's matching
	 * emblem template, and each row and its default prices get the 'I' flag. A product without a
	 * customer product list entry shows a message and returns false at once, leaving later rows
	 * untouched. A null list returns true.
	 */
	private boolean prepareContractStdInventoryForInsert(ContractWearerFunction cwf, Customer customer) throws ServerArchipelException {
		if (res == null) {
			res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		}
		contractStandardInventories = pdContractStdInventory.loadAll(cwf.getID());
		if (contractStandardInventories != null) {
			for (ContractStdInventory contractStandardInventory : contractStandardInventories) {
				if (contractStandardInventory.getContractEmbTemp() != null) {
					long emblemTemplateID = getEmblemTemplateCorespondingForContract(contractStandardInventory.getContractEmbTemp().getCode(), customer,
							contractStandardInventory.getContractEmbTemp());
					contractStandardInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
				}
				if (contractStandardInventory.getProduct() != null) {
					boolean existsPLPC = pdContractStdInventory.existsPLPC(customer.getID(), contractStandardInventory);
					if (!existsPLPC) {
						proxyPL.setMessage(MessageFormat.format(res.getString("msgWearerFunctionProductNotExists"), cwf.getCode()));
						return false;
					}
				}
				contractStandardInventory.setDbFlag('I');
				contractStandardInventory.setWearerFunction(cwf);
				pdContractStdInventory.loadPrices(contractStandardInventory);
				if (contractStandardInventory.getDefaultPrices() != null) {
					contractStandardInventory.getDefaultPrices().stream().forEach(p -> p.setDbFlag('I'));
				}

			}
		}
		return true;
	}

	/**
	 * Finds the customer's emblem template with the given code and, when the lookup gives 0 or
	 * less, creates one from the contract emblem template. The passed contractEmbTemp gets the
	 * customer set on it as a side effect. Being static, it fetches the persistence object through
	 * Main.getBean instead of a field.
	 */
	public static long getEmblemTemplateCorespondingForContract(String code, Customer customer, ContractEmbTemp contractEmbTemp) throws ServerArchipelException {
		EmblemTemplate emblemTemplate = new EmblemTemplate();
		emblemTemplate.setCustomer(customer);
		emblemTemplate.setCode(code);
		PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
		long emblemTemplateID = pdEmblemTemplate.getUnique(emblemTemplate);
		if (emblemTemplateID <= 0) {
			EmblemTemplate et = contractEmbTemp;
			et.setCustomer(customer);
			return pdEmblemTemplate.create(et);
		}
		return emblemTemplateID;
	}

	/**
	 * Turns a loaded contract template into an insertable customer template in place: the ID
	 * becomes -1, the customer is set, every line and embroidery color is flagged 'I', line prices
	 * of type 7 are converted, and template prices of type 8 are rebuilt as new
	 * EmblemTemplatePrice rows with ID -1 and flag 'I'.
	 */
	private void prepareContractEmbTempObjectForInsertIntoEmblemTemplateTable(ContractEmbTemp cet, ContractCustomer cc) {
		cet.setID(-1);
		cet.setCustomer(cc.getCustomer());
		if (cet.getAllEmblems() != null) {
			for (EmblemTemplateLine etl : cet.getAllEmblems()) {
				etl.setDbFlag('I');
				if (etl.getEmbroideryColors() != null) {
					etl.getEmbroideryColors().stream().forEach(ec -> ec.setDbFlag('I'));
				}
				copyEmblemTemplateLinePrices(etl, 7);
			}
		}
		if (cet.getAllPrices(8) != null) {
			List<GenericPrice> pricesForEmblemTemplate = cet.getAllPrices(8).stream()
					.map(cetp -> new EmblemTemplatePrice(-1, cetp.getPrice(), cetp.getStartDate(), ((ContractEmbTempPrice) cetp).getContractEmbTemp(), 'I')).collect(toList());
			cet.setAllPrices(8, new ArrayList<>(pricesForEmblemTemplate));
		}
	}

	/**
	 * Replaces the line's prices of the given type with new EmblemTemplateLinePrice rows with ID
	 * -1 and flag 'I'. Only ContractEmbTempLinePrice entries pass the filter; any other price of
	 * that type is dropped from the list.
	 */
	public static void copyEmblemTemplateLinePrices(EmblemTemplateLine etl, int priceType) {
		if (etl.getAllPrices(priceType) != null) {
			List<GenericPrice> pricesForEmblemTemplateLine = etl.getAllPrices(priceType).stream().filter(t -> t instanceof ContractEmbTempLinePrice)
					.map(cetlp -> new EmblemTemplateLinePrice(-1, cetlp.getPrice(), cetlp.getStartDate(), ((ContractEmbTempLinePrice) cetlp).getContractEmbTempLine(), 'I')).collect(toList());
			etl.setAllPrices(priceType, new ArrayList<>(pricesForEmblemTemplateLine));
		}
	}

	/**
	 * Returns the contract customer with its ID set. When the customer is already on the contract,
	 * the existing ID is taken and nothing else changes. Otherwise the record is built from this
	 * run's contract and dates, given the contract's quantity-control flags, created, and then
	 * given the contract's gain/loss settings.
	 */
	public ContractCustomer createAndInsertToDBContractCustomer(ContractCustomer cc) throws ServerArchipelException {
		long contratcCustomerID = pdContractCustomer.getContractCustomerID(cc.getCustomerID(), cc.getContractID());
		if (contratcCustomerID < 0) {
			buildContractCustomer(cc);
			setProcessContractQuantityControl(cc);
			pdContractCustomer.create(cc);
			setGainLossInformation(cc);
		} else {
			cc.setID(contratcCustomerID);
		}
		return cc;
	}

	/**
	 * Errors are handled and turn into null, which setGainLossInformation treats as nothing to
	 * store.
	 */
	private ContractCustomerGainLoss loadGainLossInfoFromContract(long contractID) {
		try {
			return pdContract.createContractCustomerGainLossFromContractInfo(contractID);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		return null;
	}

	/**
	 * Runs after the create and keys the gain/loss record by the contract customer's ID; a failing
	 * store is handled and does not stop the caller.
	 */
	private void setGainLossInformation(ContractCustomer contractCustomer) {
		ContractCustomerGainLoss contractCustomerGainLoss = loadGainLossInfoFromContract(contractCustomer.getContractID());
		if (contractCustomerGainLoss != null) {
			contractCustomerGainLoss.setID(contractCustomer.getID());
			try {
				pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomerGainLoss);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handle(e);
			}
		}
	}

	/**
	 * Overwrites the contract link and both dates with this run's values, so an existing contract
	 * customer takes the dates chosen for this run.
	 */
	private void buildContractCustomer(ContractCustomer cc) {
		cc.setContract(new Contract(contract.getID()));
		cc.setContractID(contract.getID());
		cc.setCustomerID(cc.getCustomer().getID());
		cc.setStartDateCustomerContract(startDate);
		cc.setEndDateCustomerContract(endDate);
	}

	/**
	 * Links a purchase order to the contract customer, using the purchase order's ID as the link's
	 * ID. The link's period is the overlap of the two periods: an order from day 10 to day 200 and
	 * a customer contract from day 50 to day 120 give a link from day 50 to day 120. An existing
	 * link is kept and the clash ignored.
	 */
	public void createAndInsertToDBContractPOCustomer(ContractPurchaseOrder cpo, ContractCustomer cc) throws ServerArchipelException {
		ContractPOCustomer cpoc = new ContractPOCustomer();
		cpoc.setID(cpo.getID());
		cpoc.setContractCustomer(new ContractCustomer(cc.getID()));
		cpoc.setStartDateContractPOCustomer(((cpo.getStartDate().compareTo(cc.getStartDateCustomerContract()) > 0) ? cpo.getStartDate() : cc.getStartDateCustomerContract()));
		cpoc.setEndDateContractPOCustomer(((cpo.getExpirationDate().compareTo(cc.getEndDateCustomerContract()) < 0) ? cpo.getExpirationDate() : cc.getEndDateCustomerContract()));
		try {
			pdContractPOCustomer.create(cpoc);
		} catch (UniqueConstrainedException e) {
		}
	}

	/**
	 * Links the contract customer to the brand, reusing the contract customer ID as the link ID,
	 * and only when that pair does not exist yet.
	 */
	public void createAndInsertToDBContractCustomerBrand(ContractCustomer cc, ContractBrand cb) throws ServerArchipelException {
		if (!pdContractCustomerBrand.existsContractCustomerBrand(cc.getID(), cb.getID())) {
			ContractCustomerBrand ccb = new ContractCustomerBrand();
			ccb.setID(cc.getID());
			ccb.setContractBrandID(cb.getID());
			pdContractCustomerBrand.create(ccb);
		}
	}

	/**
	 * Adds the general price list to the customer at the given priority. It is active from the
	 * later of the list's start and the customer's contract start, and inactive at
	 * ABSDateUtils.getABSMaxDate. If the row already exists, only its ID is fetched into the new
	 * object and the stored row is not changed.
	 */
	public void createAndInsertToDBPriceListPerCustomer(ContractPriceList cpl, ContractCustomer contractCustomer, short priority) throws ServerArchipelException {
		PriceListPerCustomer prlpc = new PriceListPerCustomer();
		prlpc.setCustomer(contractCustomer.getCustomer());
		prlpc.setPriceType(cpl.getPriceType());
		prlpc.setPriority(priority);
		prlpc.setGeneralPriceList(cpl.getGeneralPriceList());
		prlpc.setDateActive((cpl.getStartDate().compareTo(contractCustomer.getStartDateCustomerContract()) > 0) ? cpl.getStartDate() : contractCustomer.getStartDateCustomerContract());
		prlpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		try {
			pdPriceListPerCustomer.create(prlpc);
		} catch (UniqueConstrainedException e) {
			prlpc.setID(pdPriceListPerCustomer.getUnique(prlpc));
		}
	}

	/**
	 * Refreshes an existing customer product list entry from a changed contract product.
	 * productParts is read by position: 0 billing, 1 additional billing, 2 order and delivery, 4
	 * budget protection and 6 pricing, and the casts fail if that order differs. Without an active
	 * entry, only an error is shown. Otherwise the entry, auto-soil quantities, billing-method-6
	 * data, missing price lists, delivery scheme, charge percentages and budget protection are
	 * updated in that order.
	 */
	public void updatePLPCForContractProduct(ContractProduct cp, List<ContractProduct> productParts, ContractCustomer cc, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		AddContractProductToCustomerProcess addContractProductToCustomerProcess = this.getBean(AddContractProductToCustomerProcess.class);
		pdCustomer.loadInfo(cc.getCustomer());
		DTONumber2 plpcInfo = pdProductListPerCustomer.getActivePlpcInfoForContractProductAndCustomer(cp.getID(), cc.getCustomer().getID());
		ContractProductBilling cpb = (ContractProductBilling) productParts.get(0);
		ContractProductAddBilling cpab = (ContractProductAddBilling) productParts.get(1);
		ContractProductOrderDelivery cpod = (ContractProductOrderDelivery) productParts.get(2);
		ContractProductBgProtection cpbgp = (ContractProductBgProtection) productParts.get(4);
		ContractProductPricing cpp = (ContractProductPricing) productParts.get(6);
		long customerID = cc.getCustomer().getID();
		long customerNumber = cc.getCustomer().getNumber();
		if (plpcInfo != null) {
			long plpcID = plpcInfo.getID();
			pdProductListPerCustomer.updatePLPCForContractProduct(plpcID, productParts, cc);
			storeAutoSoilPercentageQuantity(customerID, plpcID, cpod);

			doBM6Processing(cpb, cpab, plpcInfo);
			createPriceListsPerCustomerForContractPriceLists(cp, cc);
			if (cpod != null) {
				// With delayed even exchange 7 and getNumber 0, a delivery scheme is set through
				// updatePLPCWithMostFrequentScheme; with any other value and getNumber above 0,
				// the DEEDELIVERYSCHEME_ID column is cleared.
				if (cpod.getDelayedEvenExchange() == 7 && plpcInfo.getNumber() == 0) {
					addContractProductToCustomerProcess.updatePLPCWithMostFrequentScheme(customerNumber, customerID, plpcID, res, proxyPL);
				} else if (cpod.getDelayedEvenExchange() != 7 && plpcInfo.getNumber() > 0) {
					pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "DEEDELIVERYSCHEME_ID", plpcID, null, Types.NUMERIC);
				}
			}
			if (cpp != null) {
				createOrStorePLPCChargePercentage(cpp, plpcInfo);
			}
			if (cpbgp != null) {
				PLPCBudgetProtection plpcBGP = new PLPCBudgetProtection(plpcID);
				CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection(customerID);
				// Budget protection on the entry needs the customer's own budget protection. If
				// that is missing, a warning is shown only when the contract product sets any
				// budget protection field, and the method ends there.
				try {
					pdCustomerBudgetProtection.loadInfo(customerBudgetProtection, false);
				} catch (NoDataFoundException e) {
					if (addContractProductToCustomerProcess.areAnyBPFieldsSetOnContractProduct(cpbgp)) {
						proxyPL.setWarningMessage(
								MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"), cp.getProduct().getCode(), "", String.valueOf(customerNumber)));
					}
					return;
				}
				String budgetProtectionFieldsNotUpdated = createOrStorePLPCBudgetProtection(cpbgp, plpcBGP, customerBudgetProtection);
				// A non-empty result names the fields that could not be set and is shown as a
				// warning.
				if (!"".equals(budgetProtectionFieldsNotUpdated)) {
					proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"), cp.getProduct().getCode(), budgetProtectionFieldsNotUpdated,
							String.valueOf(customerNumber)));
				}
			}
		} else {
			proxyPL.setErrorMessage(res.getString("msgErrorPLPCInactivatedOrRemoved") + customerNumber);
		}
	}

	/**
	 * Does nothing when the percentage is 0. Otherwise one quantity is computed for the entry and
	 * that percentage, then stored for each customer delivery day returned by loadDeliveryDays
	 * with 1; for example, 3 delivery days give 3 rows that all carry the same quantity.
	 */
	private void storeAutoSoilPercentageQuantity(long customerID, long plpcID, ContractProductOrderDelivery cpod) throws ServerArchipelException {
		if (cpod != null && cpod.getAutoSoilPercentage() != 0) {
			int storeAutoSoilPercentageQuantity = pdAutoSoilQuantity.getAutoSoilQuantity(plpcID, cpod.getAutoSoilPercentage());
			List<AutoSoilQuantity> autoSoilPerDayQuantityList = new ArrayList<>();
			List<DeliveryDay> customerDeliveryDays = pdCustomer.loadDeliveryDays(customerID, 1);
			for (DeliveryDay day : customerDeliveryDays) {
				AutoSoilQuantity autoSoilPerDayQuantity = new AutoSoilQuantity();
				autoSoilPerDayQuantity.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
				autoSoilPerDayQuantity.setDay(day);
				autoSoilPerDayQuantity.setQuantity(storeAutoSoilPercentageQuantity);
				autoSoilPerDayQuantityList.add(autoSoilPerDayQuantity);
			}
			pdAutoSoilQuantity.storeAutoSoilQuantities(plpcID, autoSoilPerDayQuantityList);
		}
	}

	/**
	 * Loads the entry's budget protection and stores it updated. Any ServerArchipelException in
	 * the load, the field copy or the store falls through to setting the fields again and creating
	 * the record. Returns the names of the fields that were not set.
	 */
	private String createOrStorePLPCBudgetProtection(ContractProductBgProtection cpbgp, PLPCBudgetProtection plpcBGP, CustomerBudgetProtection customerBudgetProtection)
			throws ServerArchipelException {
		
		AddContractProductToCustomerProcess addContractProductToCustomerProcess = this.getBean(AddContractProductToCustomerProcess.class);
		
		String budgetProtectionFieldsNotUpdated;
		try {
			pdPLPCBudgetProtection.loadInfo(plpcBGP);
			budgetProtectionFieldsNotUpdated = addContractProductToCustomerProcess.setPLPCBudgetProtectionAndReturnNotSettedFields(cpbgp, plpcBGP, customerBudgetProtection);
			pdPLPCBudgetProtection.store(plpcBGP);

		} catch (ServerArchipelException e) {
			budgetProtectionFieldsNotUpdated = addContractProductToCustomerProcess.setPLPCBudgetProtectionAndReturnNotSettedFields(cpbgp, plpcBGP, customerBudgetProtection);
			pdPLPCBudgetProtection.create(plpcBGP);
		}
		return budgetProtectionFieldsNotUpdated;
	}

	/**
	 * Same as the price-list insert of a full run but without messages, using the contract
	 * product's own contract and price type 0.
	 */
	private void createPriceListsPerCustomerForContractPriceLists(ContractProduct cp, ContractCustomer cc) throws ServerArchipelException {
		List<ContractPriceList> cplList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(cc.getCustomer().getID(), cp.getContract().getID(), 0);
		insertPriceListPerCustomerReturnNoOfInsertedRows(cc, cplList, false);
	}

	/**
	 * Store-or-create for charge percentages keyed by the entry ID: the loss and SR percentages
	 * are copied either way, and any ServerArchipelException leads to create.
	 */
	private void createOrStorePLPCChargePercentage(ContractProductPricing cpp, DTONumber plpcAndDeliverySchemeIDsDTO) throws ServerArchipelException {
		PLPCChargePercentage plpcCP = new PLPCChargePercentage(plpcAndDeliverySchemeIDsDTO.getID());
		try {
			pdPLPCChargePercentage.loadInfo(plpcCP, false);
			setPLPCChargePercentageFields(cpp, plpcCP);
			pdPLPCChargePercentage.store(plpcCP);
		} catch (ServerArchipelException e) {
			setPLPCChargePercentageFields(cpp, plpcCP);
			pdPLPCChargePercentage.create(plpcCP);
		}
	}

	/**
	 * Finds the customer's product list entries not linked to this contract and links each to the
	 * contract product with the same product, size definition and finishing method, when
	 * getContractProductForContractAndPLPC returns an ID above 0. removeExpiredContractProduct
	 * then runs for every entry, linked or not. Runs as a NESTED transaction when called through
	 * the proxy.
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED, doCommit = true)
	public void revisePLPCNotLinkedToContract(long customerID, long contractID) throws ServerArchipelException {
		ArrayList<DTOProductListPerCustomer> plpcList = pdContractProductPLPC.getPLPCNotLinkedToContract(customerID, contractID);
		for (DTOProductListPerCustomer plpc : plpcList) {
			long contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contractID, plpc.getProductID(), plpc.getSizeDefinitionID(),
					plpc.getFinishingMethodID());
			if (contractProductID > 0) {
				ContractProductPLPC cpPLPC = new ContractProductPLPC(contractProductID);
				cpPLPC.setPlpc(new ProductListPerCustomer(plpc.getID()));
				pdContractProductPLPC.create(cpPLPC);
			}
			pdContractProductPLPC.removeExpiredContractProduct(plpc.getID());
		}
	}

	/**
	 * Adds to the customer those contract price lists from the type 0 query that actually price
	 * the given product. A dummy entry built from the product and its billing part stands in for
	 * the customer's product. Each list is checked with the price lookup for its group, and
	 * insurance lists are added without a check. Inserts go through the passed
	 * processAddCustomerToContract, while priorities are computed on this instance.
	 */
	public void copyListIfNecessary(ContractProduct contractProduct, ProcessAddCustomerToContract processAddCustomerToContract, ContractCustomer contractCustomer,
			List<ContractProduct> productParts, ContractService contractService) throws ServerArchipelException {
		ProductListPerCustomer plpc = contractService.createDummyPLPC(contractProduct, (ContractProductBilling) productParts.get(0));
		pdContract.loadInfo(contractProduct.getContract());
		List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(contractCustomer.getCustomer().getID(),
				contractProduct.getContract().getID(), 0);
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		Date.valueOf(LocalDate.now());
		// Lists are grouped by price type, 2, 1, 4, 3 and 9, as the variable names show; a list of
		// any other type is not added.
		List<ContractPriceList> rentList = contractList.stream().filter(el -> el.getPriceType() == 2).collect(toList());
		List<ContractPriceList> washList = contractList.stream().filter(el -> el.getPriceType() == 1).collect(toList());
		List<ContractPriceList> salesList = contractList.stream().filter(el -> el.getPriceType() == 4).collect(toList());
		List<ContractPriceList> replaceList = contractList.stream().filter(el -> el.getPriceType() == 3).collect(toList());
		List<ContractPriceList> insuranceList = contractList.stream().filter(el -> el.getPriceType() == 9).collect(toList());

		if (rentList != null && !rentList.isEmpty()) {
			for (ContractPriceList cpl : rentList) {
				// The rent lookup signals a missing price by returning -999.0, so any other value
				// counts as a price.
				boolean rentPrice = pricesPDHelper.getGeneralRentPriceForReleaseProduct(cpl.getGeneralPriceList(), plpc, null, true, false) != -999.0;
				if (rentPrice) {
					int minValue = getMinValue(cpl, contractCustomer);
					short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(),
							minValue);
					processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
				}
			}
		}
		if (washList != null && !washList.isEmpty()) {
			for (ContractPriceList cpl : washList) {
				boolean washPrice = pricesPDHelper.existsGeneralWashPriceForReleaseContractProduct(cpl.getGeneralPriceList(), plpc);
				if (washPrice) {
					int minValue = getMinValue(cpl, contractCustomer);
					short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(),
							minValue);
					processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
				}
			}
		}
		if (salesList != null && !salesList.isEmpty()) {
			for (ContractPriceList cpl : salesList) {
				boolean salePrice = pricesPDHelper.existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(cpl.getGeneralPriceList(), plpc);
				if (salePrice) {
					int minValue = 1;
					minValue = getMinValue(cpl, contractCustomer);
					short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(),
							minValue);
					processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
				}
			}
		}
		if (replaceList != null && (!replaceList.isEmpty())) {
			for (ContractPriceList cpl : replaceList) {
				boolean replacePrice = pricesPDHelper.existsGeneralReplacePriceForReleaseProduct(cpl.getGeneralPriceList(), plpc);
				if (replacePrice) {
					int minValue = getMinValue(cpl, contractCustomer);
					short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(),
							minValue);
					processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
				}
			}
		}
		if (insuranceList != null && (!insuranceList.isEmpty())) {
			for (ContractPriceList cpl : insuranceList) {
				int minValue = getMinValue(cpl, contractCustomer);
				short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
				processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
			}
		}
	}

	/**
	 * Contract wearer functions of this contract, restricted to the contract customer's brand when
	 * brandRestriction is set.
	 */
	public List<ContractWearerFunction> getCollectionContractWearerFunctions(long contractCustomerID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CONTRACT", 1, contract.getID(), 9);
		if (brandRestriction) {
			sc.addCondition("FILTERFORCONTRACTCUSTOMERBRAND", 1, contractCustomerID, 9);
		}
		return pdContractWearerFunction.getCollection(sc);
	}

	/**
	 * On error the failure is handled and a ContractComponentQtyCtrl built from the contract ID
	 * and true is returned, so callers always receive an object.
	 */
	private ContractComponentQtyCtrl loadContractQuantityControl(long contractID) {
		try {
			return pdContractComponentQtyCtrl.getContractComponentQtyControl(contractID);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		return new ContractComponentQtyCtrl(contractID, true);
	}

	/**
	 * Copies the contract's wearer and CPL quantity-control flags onto a new contract customer
	 * before it is created.
	 */
	private void setProcessContractQuantityControl(ContractCustomer contractCustomer) {
		ContractComponentQtyCtrl contractComponentQtyCtrl = loadContractQuantityControl(contractCustomer.getContractID());
		contractCustomer.setWearerQtyControl(contractComponentQtyCtrl.isWearerQtyControl());
		contractCustomer.setCplQtyControl(contractComponentQtyCtrl.isCplQtyControl());
	}

	/**
	 * Lets callers outside doProcess supply the listener that the message helpers and step methods
	 * write to.
	 */
	public void setProxyCallbackProgressListener(ProxyCallbackProgressListener proxyPL) {
		this.proxyPL = proxyPL;
	}

	/**
	 * For an emblem template, adds the contract's emblem price lists (query type 7) and sales
	 * price lists (query type 4) that are not yet on the customer. A list is added once, at the
	 * first line that has a product and for which the list holds a general emblem price; a line
	 * without a product never qualifies. The contract customer is loaded first so its customer and
	 * contract ID are current.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void copyPriceListForEmblemIfNecessary(ContractEmbTemp emblemTemplate, ContractCustomer contractCustomer) throws ServerArchipelException {
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		pdContractCustomer.loadInfo(contractCustomer);
		List<ContractEmbTempLine> emblemWithPriceList = (List) emblemTemplate.getAllEmblems().stream().filter(em -> em.getPrice() != null).collect(toList());
		if (!emblemWithPriceList.isEmpty()) {
			List<ContractPriceList> contractEmblemPriceList = pdContractPriceList
					.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(contractCustomer.getCustomer().getID(), contractCustomer.getContractID(), 7);
			for (ContractPriceList cpl : contractEmblemPriceList) {
				boolean toAdd = true;
				for (int i = 0; i < emblemWithPriceList.size() && toAdd; i++) {
					ContractEmbTempLine emblemWithEmblemPrice = emblemWithPriceList.get(i);
					if (emblemWithEmblemPrice.getProduct() != null
							&& pricesPDHelper.existsGeneralEmblemPriceForEmblemTemplateLine(cpl.getGeneralPriceList(), emblemWithEmblemPrice, null)) {
						int minValue = getMinValue(cpl, contractCustomer);
						short minPriority = pdPriceListPerCustomer
								.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
						createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
						toAdd = false;
					}
				}
			}
		}
		List<ContractEmbTempLine> emblemWithSalesPriceList = (List) emblemTemplate.getAllEmblems().stream().filter(em -> em.getSalesPrice() != null).collect(toList());
		if (!emblemWithSalesPriceList.isEmpty()) {
			List<ContractPriceList> contractSalesPriceList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(contractCustomer.getCustomer().getID(),
					contractCustomer.getContractID(), 4);
			for (ContractPriceList cpl : contractSalesPriceList) {
				boolean toAdd = true;
				for (int i = 0; i < emblemWithSalesPriceList.size() && toAdd; i++) {
					ContractEmbTempLine emblemWithSalesPrice = emblemWithSalesPriceList.get(i);
					if (emblemWithSalesPrice.getProduct() != null && pricesPDHelper.existsGeneralEmblemSalesPrice(cpl.getGeneralPriceList(), emblemWithSalesPrice, null)) {
						int minValue = getMinValue(cpl, contractCustomer);
						short minPriority = pdPriceListPerCustomer
								.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
						createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
						toAdd = false;
					}
				}
			}
		}
	}

	/**
	 * Copies one contract special charge to the customer in this order: the customer special
	 * charge with the customer's default business unit, the BillAssure update when that module is
	 * on and the charge enables it, a type 10 customer price list for the contract's general
	 * special-charge price, and finally the contract-to-customer link. A missing general price
	 * throws GeneralPriceListException after the customer special charge was already written.
	 */
	public void createAndInsertToDBContractSpecialCharge(ContractSpecialCharge contractSpecialCharge, ContractCustomer contractCustomer) throws ServerArchipelException {
		pdContractCustomer.loadInfo(contractCustomer);
		long customerID = contractCustomer.getCustomer().getID();
		CustomerSpecialCharge newCustomerSpecialCharge = new CustomerSpecialCharge(customerID, contractSpecialCharge);
		long defaultBusinessUnitID = getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", customerID);
		newCustomerSpecialCharge.setBusinessUnit(new BusinessUnit(defaultBusinessUnitID));
		try {
			pdCustomerSpecialCharge.create(newCustomerSpecialCharge, false);
		} catch (UniqueConstrainedException e) {
			// An existing customer special charge is reused by its ID.
			newCustomerSpecialCharge.setID(pdCustomerSpecialCharge.getUnique(newCustomerSpecialCharge));
		}
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE) && contractSpecialCharge.isEnableBillAssure()) {
			customerService.updateChargeLossChargeAndResidualValueForBillAssure(true, customerID);
		}
		String contractCode = (String) getObjectByCode("CONTRACT", "CODE", 1, new String[] { "CONTRACT_ID" }, new Object[] { contractSpecialCharge.getContractID() });
		PricesPDHelper pricesPDHelper = getBean(PricesPDHelper.class);
		GenericSpecialChargePrice gp = pricesPDHelper.getContractGeneralSpecialChargelPrice(contractCode, contractSpecialCharge, true);
		if (gp == null) {
			if (res == null) {
				res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
			}
			throw new GeneralPriceListException(res.getString("msgErrorSpecialChargePriceListMissing"));
		}
		PriceListPerCustomer plpc = new PriceListPerCustomer();
		plpc.setCustomer(contractCustomer.getCustomer());
		plpc.setPriceType((short) 10);
		plpc.setPriority(getPriority(contractSpecialCharge.getContractID(), contractCustomer, gp.getGeneralPriceList().getID()));
		plpc.setGeneralPriceList(gp.getGeneralPriceList());

		plpc.setDateActive(Date.valueOf(LocalDate.now()));
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		try {
			pdPriceListPerCustomer.create(plpc, false);
		} catch (UniqueConstrainedException e) {
			// An existing price list row is reused, and its end date is set through
			// updatePriceListsPerCustomersEndDate to the maximum date held in plpc.
			plpc.setID(pdPriceListPerCustomer.getUnique(plpc));
			pdPriceListPerCustomer.updatePriceListsPerCustomersEndDate(plpc.getID(), ABSDateUtils.fromDateToLong(plpc.getDateInactive()));
		}
		try {
			pdContractSpecialCharge.createContractSpecialChargeCust(contractSpecialCharge, customerID, false);
		} catch (UniqueConstrainedException e) {
			// An existing link is only logged.
			ExceptionHandlerServer.addToLogOnly("ContractSpecialCharge already created for:" + contractSpecialCharge.getID());
		}
	}

	/**
	 * Looks up the type 10 contract price list for this contract and general price list, then
	 * computes the priority the same way as for other price lists, through getMinValue and the
	 * available-priority query.
	 */
	private short getPriority(long contractID, ContractCustomer contractCustomer, long generalPriceListID) throws ServerArchipelException {
		long contractPriceListID = getIDByCode("CONTRACTPRICELIST", "CONTRACTPRICELIST_ID", 3, new String[] { "CONTRACT_ID", "GENERALPRICELIST_ID", "PRICETYPE" },
				new Object[] { contractID, generalPriceListID, 10 });
		ContractPriceList cpl = customerService.genericLoadInfo(contractPriceListID, ContractPriceList.class);
		int minValue = getMinValue(cpl, contractCustomer);
		return pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
	}

	/**
	 * Copies the two percentages used by both the store branch and the create branch.
	 */
	private void setPLPCChargePercentageFields(ContractProductPricing cpp, PLPCChargePercentage plpcCP) {
		plpcCP.setLossChargePercentage(cpp.getLossChargePercentage());
		plpcCP.setSrChargePercentage(cpp.getSrChargePercentage());
	}

	public boolean hasBillingMethod6() {
		return hasBillingMethod6;
	}

	public boolean hasImageCare() {
		return hasImageCare;
	}

	/**
	 * Runs only with the BILLINGMETHOD6 module and an existing entry. getNumber2 of oldPlpcInfo
	 * holds the entry's billing method before the change. The entry is loaded and its BM6 row
	 * created, updated or removed; when the method changes to 6, special charges per delivery day
	 * are added from the loaded entry's delivery days.
	 */
	public void doBM6Processing(ContractProductBilling contractProductBilling, ContractProductAddBilling contractProductAddBilling, DTONumber2 oldPlpcInfo) throws ServerArchipelException {
		if (hasBillingMethod6() && oldPlpcInfo != null) {
			ProductListPerCustomer plpc = new ProductListPerCustomer(oldPlpcInfo.getID());
			pdProductListPerCustomer.load(plpc);
			createStoreRemoveBM6(contractProductBilling, contractProductAddBilling, oldPlpcInfo, plpc);
			if (contractProductBilling.getBillingMethod() == 6 && (int) oldPlpcInfo.getNumber2() != contractProductBilling.getBillingMethod()) {
				plpc.setBillingMethod(contractProductBilling.getBillingMethod());
				contractService.addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getDeliveryDays());
			}
		}
	}

	/**
	 * Handles three transitions: 6 to 6 updates the BM6 data, any other method to 6 creates it
	 * when needed, and 6 to any other method removes it. Any other pair changes nothing.
	 */
	private void createStoreRemoveBM6(ContractProductBilling contractProductBilling, ContractProductAddBilling contractProductAddBilling, DTONumber2 oldPlpcInfo,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		int oldBillingMethod = (int) oldPlpcInfo.getNumber2();
		ContractProductBM6 cpbm6 = contractProductBilling.getContractProductBM6();
		AddContractProductToCustomerProcess addContractProductToCustomerProcess = this.getBean(AddContractProductToCustomerProcess.class);
		int newBillingMethod = contractProductBilling.getBillingMethod();
		if (newBillingMethod == oldBillingMethod && newBillingMethod == 6) {
			addContractProductToCustomerProcess.updateForSameBM6(oldPlpcInfo, plpc, cpbm6);
		}
		if (oldBillingMethod != 6 && newBillingMethod == 6) {
			addContractProductToCustomerProcess.createPLPCBM6IfNeeded(contractProductBilling, contractProductAddBilling, plpc, true);
		}
		if (oldBillingMethod == 6 && newBillingMethod != 6) {
			pdPlpcBm6.remove(plpc.getID());
		}
	}
}
