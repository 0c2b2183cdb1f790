/*
 * Copies the PLPC entries whose IDs are passed to initialize into the given contract. For each
 * entry it creates a contract product and then its billing, additional billing, order-delivery and
 * miscellaneous records. Budget-protection, image-care and billing-method-6 records are added only
 * when those modules are enabled. doProcess walks the IDs, reports progress through a callback
 * listener and hands each ID to processEachPLPC, which is marked to run in a new transaction that
 * commits. When the copy-price-lists flag is set, each entry's current prices also become general
 * price lines attached to the contract through contract price lists.
 */
package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.bl.customer.BudgetProtection;
import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.bm6.PDContractProductBM6;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductAddBilling;
import obvatia.dal.contract.PDContractProductBgProtection;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.contract.PDContractProductImageCare;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractProductOrderDelivery;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.customer.PDGeneralBgProtectionPrice;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.customer.PDGeneralReplacementPrice;
import obvatia.dal.customer.PDGeneralSalesPrice;
import obvatia.dal.customer.PDPLPCBudgetProtection;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean request its own instance. The contract, listener and flags
 * stored by initialize therefore belong to a single run.
 */
@Service
@Scope("prototype")
public class ProcessAddPLPCToContract implements MethodObject {
	/**
	 * Data-access objects used to load and persist each kind of record. This class reads these
	 * fields but never assigns them.
	 */
	private PDContractProduct pdContractProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDContractProductBilling pdContractProductBilling;
	private PDContractProductAddBilling pdContractProductAddBilling;
	private PDContractProductBgProtection pdContractProductBgProtection;
	private PDContractProductOrderDelivery pdContractProductOrderDelivery;
	private PDContractProductMiscellaneous pdContractProductMiscellaneous;
	private PDContractProductImageCare pdContractProductImageCare;
	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	private PDContractCustomer pdContractCustomer;
	private PDContractProductBM6 pdContractProductBM6;
	/**
	 * Answers the module checks that decide whether the budget-protection, image-care and
	 * billing-method-6 steps run.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDContractPriceList pdContractPriceList;
	private PDGeneralReplacementPrice pdGeneralReplacementPrice;
	private PDGeneralSalesPrice pdGeneralSalesPrice;
	private PDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;

	/**
	 * Target of every record created here. Its code, description, start and end dates and currency
	 * are also copied into new price lists.
	 */
	private Contract contract;
	/**
	 * Raw progress callback. doProcess wraps it in a ProxyCallbackProgressListener before
	 * reporting anything.
	 */
	private CallbackObject pl;

	/**
	 * When true, a price-list step runs for each PLPC and adds a sixth progress unit per entry.
	 */
	private boolean cbCopyPriceLists;
	/**
	 * Only chooses the opening progress message. 0 and 1 each have a message; any other value,
	 * including the default -1, shows none.
	 */
	private int rbCopyProductSelected = -1;
	/**
	 * IDs of the PLPC entries to copy. A null list makes doProcess return at once.
	 */
	private ArrayList<Long> plpcIDs;

	/**
	 * Must be called before doProcess, since every field it sets is read there and in the helper
	 * methods. The ID list is stored by reference.
	 */
	public void initialize(CallbackObject pl, Contract contract, boolean cbCopyPriceLists,
			int rbCopyProductSelected, ArrayList<Long> selectedPLPCProductIDs) {
		this.pl = pl;
		this.contract = contract;
		this.rbCopyProductSelected = rbCopyProductSelected;
		this.plpcIDs = selectedPLPCProductIDs;
		this.cbCopyPriceLists = cbCopyPriceLists;
	}

	/**
	 * Current server session. Its user profile ID stamps the new general price lists and contract
	 * price lists.
	 */
	public Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * Checked once per PLPC in processEachPLPC and again during price copying, so both steps
	 * follow the same module setting.
	 */
	public boolean hasBudgetProtectionModule() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	}

	/**
	 * Gates the image-care record in processEachPLPC.
	 */
	public boolean hasImageCareModule() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
	}

	/**
	 * Top-level driver. It opens the progress display, sizes the bar, hands each PLPC ID to
	 * processEachPLPC, and always closes the progress display in the finally block.
	 */
	@Override
	public void doProcess() throws ServerArchipelException {
		// With no ID list there is nothing to copy, so the progress display is never started.
		if(plpcIDs == null)
			return;

		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();

			// Each PLPC always calls incrementBar five times, plus once more for the price-list
			// step. For example, 3 IDs with price copying give 3 × 6 = 18 units; without it, 15.
			int unitsBar = cbCopyPriceLists ? (plpcIDs.size() * 6) : (plpcIDs.size() * 5);
			proxyPL.setNoOfUnitsBar(unitsBar);

			if (rbCopyProductSelected == 0) {
				proxyPL.setMessage(res.getString("determineAndCreateContractProductsFromPLPC"));
			} else if (rbCopyProductSelected == 1) {
				proxyPL.setMessage(res.getString("saveSelectedContractProductsFromPLPC"));
			}

			// An empty list still starts and ends the progress display, with a zero-unit bar.
			if (!plpcIDs.isEmpty()) {
				for (Long plpcId : plpcIDs) {
					// Each ID is handled in its own try. Any exception from one PLPC is shown on
					// the progress display and logged, and the loop moves on to the next ID.
					try {
						// The call goes through runThroughProxy instead of directly on this. The
						// REQUIRES_NEW commit settings on processEachPLPC apply per PLPC, so
						// entries already processed keep their records when a later one fails.
						runThroughProxy(this).processEachPLPC(proxyPL, res, plpcId);
					} catch (Exception e) {
						proxyPL.setErrorMessage(e.getMessage());
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
				}
			}
		} catch (ProcessCancelledException e) {
			if(proxyPL != null)
				proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on success, on cancellation and on any other exception, so the listener is
			// always told the process ended.
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Builds every contract-side record for one PLPC. The contract product is created first
	 * because each later record is keyed by its generated ID. Module-dependent records follow,
	 * then the contract-customer link, then the optional price lists.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void processEachPLPC(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, Long plpcId)
			throws ServerArchipelException {
		ProductListPerCustomer plpc = new ProductListPerCustomer(plpcId);
		// Fills the PLPC from storage. Its product, size definition and finishing code feed both
		// the progress message and the new contract product.
		pdProductListPerCustomer.load(plpc);

		String message = res.getString("plpcInformation");
		MessageFormat mf = new MessageFormat(message);
		// The three arguments fill placeholders {0}, {1} and {2} of the plpcInformation resource
		// text.
		proxyPL.setMessage(mf.format(new Object[] { plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode(),
				plpc.getFinishingCode() }));

		proxyPL.setMessage(res.getString("createContractProduct"));
		// Later steps use contractProduct.getID(), which is only set once pdContractProduct.create
		// has returned.
		ContractProduct contractProduct = createAndInsertToDBContractProduct(plpc);
		proxyPL.setMessage(res.getString("contractProductCreated"));
		proxyPL.incrementBar();

		proxyPL.setMessage(res.getString("createContractProductBilling"));
		createAndInsertToDBContractProductBilling(plpc, contractProduct.getID());
		proxyPL.setMessage(res.getString("contractProductBillingCreated"));
		proxyPL.incrementBar();

		proxyPL.setMessage(res.getString("createContractProductAddBilling"));
		createAndInsertToDBContractProductAddBilling(plpc, contractProduct.getID());
		proxyPL.setMessage(res.getString("contractProductAddBillingCreated"));
		proxyPL.incrementBar();

		proxyPL.setMessage(res.getString("createContractProductOrderDelivery"));
		creatAndInsertToDBContractProductOrderDelivery(plpc, contractProduct.getID());
		proxyPL.setMessage(res.getString("contractProductOrderDeliveryCreated"));
		proxyPL.incrementBar();

		proxyPL.setMessage(res.getString("createContractProductMiscellaneous"));
		createAndInsertToDBContractProductMiscellaneous(plpc, contractProduct.getID());
		proxyPL.setMessage(res.getString("contractProductMiscellaneousCreated"));
		proxyPL.incrementBar();

		// The budget-protection, image-care and BM6 steps do not call incrementBar. That keeps the
		// count at the five or six units per PLPC reserved in doProcess.
		if (hasBudgetProtectionModule()) {
			proxyPL.setMessage(res.getString("createContractProductBgProtection"));

			if (createAndInsertToDBContractProductBgProtection(plpc, contractProduct.getID()) != null) {
			}

			proxyPL.setMessage(res.getString("contractProductBgProtectionCreated"));
		}

		if (hasImageCareModule()) {
			proxyPL.setMessage(res.getString("createContractProductImageCare"));
			createAndInsertToDBContractProductImageCare(plpc, contractProduct.getID());
			proxyPL.setMessage(res.getString("contractProductImageCareCreated"));
		}

		// All three conditions are needed. The module must be enabled, the PLPC must use billing
		// method 6, and it must carry BM6 data, because createAndInsertToDBContractProductBM6
		// reads getPlpcBM6() without a null check.
		if (hasBillingMethod6() && plpc.getBillingMethod() == 6 && plpc.getPlpcBM6() != null) {
			proxyPL.setMessage(res.getString("createContractProductBM6"));
			createAndInsertToDBContractProductBM6(plpc, contractProduct.getID());
			proxyPL.setMessage(res.getString("contractProductBM6Created"));
		}

		// Runs whether or not the optional module records above were created.
		createContractProductPLPCIfContractCustomerExists(plpc, contractProduct);

		// The price lists are built before pdContractProduct.updateRelease runs for the new
		// contract product. This step accounts for the sixth bar unit.
		if (cbCopyPriceLists) {
			proxyPL.setMessage(res.getString("determineAndCreateCPLFromPLPC"));
			createContractPriceListFromPLPC(proxyPL, res, plpc);
			pdContractProduct.updateRelease(contractProduct.getID());
			proxyPL.incrementBar();
		}
	}

	/**
	 * Copies the PLPC's billing-method-6 settings onto the new contract product. These are the
	 * one-off price multiplier, the inventory maintenance percentage and one row per delivery-days
	 * entry, saved together through createOrStoreContractProductBM6. An empty delivery-days list
	 * produces a BM6 record with no day rows.
	 */
	public void createAndInsertToDBContractProductBM6(ProductListPerCustomer plpc, long contractProductID)
			throws ServerArchipelException {

		List<PLPCBM6DelDays> plpcbm6DelDays = plpc.getPlpcBM6().getPlpcBM6DelDays();
		ContractProductBM6 cpBM6 = new ContractProductBM6(contractProductID);

		List<ContractProductBM6DelDays> cpBM6DelDays = new ArrayList<>();

		cpBM6.setOneOffPriceMultiplier(plpc.getPlpcBM6().getOneOffPriceMultiplier());
		cpBM6.setInventoryMaintPerc(plpc.getPlpcBM6().getInventoryMaintPerc());

		for (PLPCBM6DelDays day : plpcbm6DelDays) {
			ContractProductBM6DelDays cpbm6DelDay = new ContractProductBM6DelDays();
			cpbm6DelDay.setDeliveriesPerWeek(day.getDeliveriesPerWeek());
			cpbm6DelDay.setCircInventoryMultiplier(day.getCircInventoryMultiplier());
			cpbm6DelDay.setLoadPercentPerDay(day.getLoadPercentPerDay());
			// Each day row references the contract product by a new ContractProduct carrying only
			// the ID, not the fully built object.
			cpbm6DelDay.setContractProduct(new ContractProduct(contractProductID));
			// The 'I' flag is set on every day row, the same flag this class sets on each new
			// price line before handing it to the data layer.
			cpbm6DelDay.setDbFlag('I');
			cpBM6DelDays.add(cpbm6DelDay);
		}
		cpBM6.setDelDaysPerWeek(cpBM6DelDays);
		pdContractProductBM6.createOrStoreContractProductBM6(cpBM6);
	}

	private boolean hasBillingMethod6() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
	}

	/**
	 * The link record between contract product and PLPC is created only when the PLPC's customer
	 * is a customer on this contract. A contract-customer ID of 0 or less means no such customer,
	 * and the link is skipped.
	 */
	private void createContractProductPLPCIfContractCustomerExists(ProductListPerCustomer plpc,
			ContractProduct contractProduct) throws ServerArchipelException {
		long contratcCustomerID = pdContractCustomer.getContractCustomerID(plpc.getCustomerID(), contract.getID());
		if (contratcCustomerID > 0) {
			ContractProductPLPC contractProductPLPC = new ContractProductPLPC(contractProduct.getID());
			contractProductPLPC.setPlpc(plpc);
			pdContractProductPLPC.create(contractProductPLPC);
		}
	}

	/**
	 * Uses the same load-modify-store pattern as the other per-product records. It builds the
	 * record for the contract product ID, loads whatever the data layer holds for it, overwrites
	 * the image-care value from the PLPC and stores it.
	 */
	public void createAndInsertToDBContractProductImageCare(ProductListPerCustomer plpc, long contractProductId)
			throws ServerArchipelException {
		ContractProductImageCare contractProductImageCare = new ContractProductImageCare(contractProductId);
		pdContractProductImageCare.load(contractProductImageCare);
		contractProductImageCare.setImageCare(plpc.getImageCare());
		pdContractProductImageCare.store(contractProductImageCare);
	}

	/**
	 * Returns null without writing anything when the PLPC has no budget-protection settings.
	 * Otherwise it loads the record for the contract product, copies the percentages and garment
	 * flags, and stores it.
	 */
	public ContractProductBgProtection createAndInsertToDBContractProductBgProtection(ProductListPerCustomer plpc,
			long contractProductId) throws ServerArchipelException {
		PLPCBudgetProtection plpcBudgetProtection = pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID());
		if (plpcBudgetProtection == null)
			return null;

		ContractProductBgProtection contractProductBgProtection = new ContractProductBgProtection(contractProductId);
		pdContractProductBgProtection.load(contractProductBgProtection);

		contractProductBgProtection.setMmpSpecificPercentage(plpcBudgetProtection.getMmpSpecificPercentage());
		// The PLPC's material-loss percentage is stored in the contract record's MLP-specific
		// percentage.
		contractProductBgProtection.setMLPSpecificPercentage(plpcBudgetProtection.getMaterialLossPercentage());
		contractProductBgProtection.setGarmentSetup(plpcBudgetProtection.isGarmentSetup());
		contractProductBgProtection.setGarmentMaintenance(plpcBudgetProtection.isGarmentMaintenance());
		contractProductBgProtection.setGarmentLoss(plpcBudgetProtection.isGarmentLoss());
		contractProductBgProtection.setGarmentLossPercentage(plpcBudgetProtection.getGarmentLossPercentage());
		contractProductBgProtection.setGarmentRepair(plpcBudgetProtection.isGarmentRepair());
		contractProductBgProtection.setMBYOPercentage(plpcBudgetProtection.getMBYOPercentage());
		contractProductBgProtection.setGarmentEmblem(plpcBudgetProtection.isGarmentEmblem());
		pdContractProductBgProtection.store(contractProductBgProtection);

		return contractProductBgProtection;
	}

	/**
	 * Loads the miscellaneous record for the contract product and copies the PLPC's custom code
	 * and description, article numbers, sales people, commission flag, purchase order data, gain
	 * and loss reasons, competitors and remark before storing it.
	 */
	public ContractProductMiscellaneous createAndInsertToDBContractProductMiscellaneous(ProductListPerCustomer plpc,
			long contractProductId) throws ServerArchipelException {
		ContractProductMiscellaneous contractProductMiscellaneous = new ContractProductMiscellaneous(contractProductId);
		pdContractProductMiscellaneous.load(contractProductMiscellaneous);

		contractProductMiscellaneous.setCustomCode(plpc.getCustomCode());
		contractProductMiscellaneous.setCustomDescription(plpc.getCustomDescription());
		contractProductMiscellaneous.setEanNumber(plpc.getEANNumber());
		contractProductMiscellaneous.setNanNumber(plpc.getNANNumber());
		contractProductMiscellaneous.setSalesEmployee(plpc.getSalesPerson());
		contractProductMiscellaneous.setSalesEmployee2(plpc.getSalesEmployee2());
		contractProductMiscellaneous.setCommissionPayable(plpc.isCommissionPayable());
		contractProductMiscellaneous.setContractPurchaseOrder(plpc.getContractPurchaseOrder());
		contractProductMiscellaneous.setContractPurchaseOrderLine(plpc.getContractPurchaseOrderLine());

		contractProductMiscellaneous.setGainReason(plpc.getGainReason());
		// The PLPC's gainedFrom and lostTo values become the gain and lost competitor fields.
		contractProductMiscellaneous.setGainCompetitor(plpc.getGainedFrom());

		contractProductMiscellaneous.setLostReason(plpc.getLostReason());
		contractProductMiscellaneous.setLostCompetitor(plpc.getLostTo());

		contractProductMiscellaneous.setRemark(plpc.getRemark());

		pdContractProductMiscellaneous.store(contractProductMiscellaneous);

		return contractProductMiscellaneous;
	}

	/**
	 * Loads the order-delivery record for the contract product and overwrites the exchange,
	 * soil-count, counting, sales, replacement, return-to-stock and ragged-item settings from the
	 * PLPC before storing it.
	 */
	public ContractProductOrderDelivery creatAndInsertToDBContractProductOrderDelivery(ProductListPerCustomer plpc,
			long contractProductId) throws ServerArchipelException {
		ContractProductOrderDelivery contractProductOrderDelivery = new ContractProductOrderDelivery(contractProductId);
		pdContractProductOrderDelivery.load(contractProductOrderDelivery);

		contractProductOrderDelivery.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		contractProductOrderDelivery.setDeeDeliveryFrequency(plpc.getDeeDeliveryFrequency());
		contractProductOrderDelivery.setStraightEvenExchange(plpc.isStraightEvenExchange());
		contractProductOrderDelivery.setOrderViaWeb(plpc.isOrderViaWeb());

		contractProductOrderDelivery.setSoilCountMethod(plpc.getSoilCountMethod());

		contractProductOrderDelivery.setCleanCount(plpc.isCleanCount());
		contractProductOrderDelivery.setCodeUniquely(plpc.isCodeUniquely());

		contractProductOrderDelivery.setOnsiteInventoryCount(plpc.isOnSiteInventoryCount());
		contractProductOrderDelivery.setAutomaticSales(plpc.isAutomaticSales());
		contractProductOrderDelivery.setCustomerRelated(plpc.isCustomerRelated());
		contractProductOrderDelivery.setAutoReplAfterLifeTime(plpc.isAutoReplAfterLifeTime());
		contractProductOrderDelivery.setAllowReturnToStock(plpc.getAllowReturnToStock());
		contractProductOrderDelivery.setRaggedItemAction(plpc.getRaggedItemAction());
		pdContractProductOrderDelivery.store(contractProductOrderDelivery);

		return contractProductOrderDelivery;
	}

	/**
	 * Loads the additional-billing record for the contract product and copies the seasonal
	 * settings, the residual-value and SRC settings, and the invoice display flags from the PLPC
	 * before storing it.
	 */
	public ContractProductAddBilling createAndInsertToDBContractProductAddBilling(ProductListPerCustomer plpc,
			long contractProductId) throws ServerArchipelException {
		ContractProductAddBilling contractProductAddBilling = new ContractProductAddBilling(contractProductId);
		pdContractProductAddBilling.load(contractProductAddBilling);

		contractProductAddBilling.setSeasonType(plpc.getSeasonType());
		contractProductAddBilling.setSeasonalRent(plpc.getSeasonalRent());
		// The value written to setChargeWashInactiveSeason comes from the PLPC's
		// isChargeRentInactiveSeason.
		contractProductAddBilling.setChargeWashInactiveSeason(plpc.isChargeRentInactiveSeason());

		contractProductAddBilling.setResidualValueScheme(plpc.getResidualValueScheme());
		contractProductAddBilling.setSrcMethod(plpc.getSrcMethod());
		contractProductAddBilling.setSrcPercentageSoilCount(plpc.getSrcPercentageSoilCount());
		contractProductAddBilling.setSrcPercentageInventory(plpc.getSrcPercentageInventory());
		contractProductAddBilling.setSrcPercentageBilledQty(plpc.getSrcPercentageBilledQty());
		contractProductAddBilling.setDeliverReplacementQty(plpc.isDeliverReplaceQty());
		contractProductAddBilling.setSrcFrequency(plpc.getSrcFrequency());
		contractProductAddBilling.setSrcChargeRent(plpc.getSrcChargeRent());
		contractProductAddBilling.setShowFOCRentOnInvoice(plpc.isShowFOCRentOnInvoice());
		contractProductAddBilling.setResetRVUponReissue(plpc.getResetRvUponReissue());

		pdContractProductAddBilling.store(contractProductAddBilling);
		return contractProductAddBilling;
	}

	/**
	 * Loads the billing record for the contract product and copies the billing method and the
	 * pricing, minimum, loss and rent-after-non-return settings from the PLPC before storing it.
	 * processEachPLPC later reads the same billing method to decide on the BM6 step.
	 */
	public ContractProductBilling createAndInsertToDBContractProductBilling(ProductListPerCustomer plpc,
			long contractProductId) throws ServerArchipelException {

		ContractProductBilling contractProductBilling = new ContractProductBilling(contractProductId);
		pdContractProductBilling.load(contractProductBilling);

		contractProductBilling.setBillingMethod(plpc.getBillingMethod());
		contractProductBilling.setChangesPerWeek(plpc.isChangesPerWeek());
		contractProductBilling.setChargeOverUse(plpc.isChargeOverUse());
		contractProductBilling.setRentPricePerFrequency(plpc.isRentPriceFrequency());
		contractProductBilling.setChargeWashesOnlyForCOG(plpc.getChargeWashesOnlyForCOG());

		contractProductBilling.setInventoryBillingType(plpc.getInventoryBillingType());
		contractProductBilling.setMinimumTurnAround(plpc.getMinimumTurnAround());
		contractProductBilling.setMinimumQuantity(plpc.getMinimumQuantity());
		contractProductBilling.setMinimumFrequency(plpc.getMinFrequency());
		contractProductBilling.setChargeLossForPool(plpc.isChargeLossForPool());
		contractProductBilling.setChargeLossUniquePoolDays(plpc.getChargeLossUniquePoolDays());
		contractProductBilling.setPriceUsage(plpc.getPriceUsage());

		contractProductBilling.setChargeRentNoReturnPoolAfterWks(plpc.getChargeRentNoReturnPoolAfterWeeks());
		contractProductBilling.setChargeRentNotReturned(plpc.getChargeRentNotReturned());
		contractProductBilling.setPercentageAfterDepreciation(plpc.getPercentageAfterDepreciation());
		contractProductBilling.setInvoiceFreqRelatedRentPrice(plpc.isInvoiceFreqRelatedRentPrice());
		contractProductBilling.setInvWashBasedOnSoilCount(plpc.isInvWashBasedOnSoil());
		contractProductBilling.setChargeWashesPack(plpc.getChargeWashesPack());
		contractProductBilling.setReturnStockAllowed(plpc.isReturnStockAllowed());

		pdContractProductBilling.store(contractProductBilling);
		return contractProductBilling;
	}

	/**
	 * The contract product takes product, size and finishing method from the PLPC. Its start date
	 * is the PLPC's active date and its end date is the contract's end date. create returns the
	 * generated ID, which is stored on the object so later steps can key their records by it.
	 */
	public ContractProduct createAndInsertToDBContractProduct(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		ContractProduct contractProduct = new ContractProduct();
		contractProduct.setContract(contract);
		contractProduct.setProduct(plpc.getProduct());
		contractProduct.setSizeDefinition(plpc.getSizeDefinition());
		contractProduct.setFinishingMethod(plpc.getFinishingMethod());
		contractProduct.setStartDate(plpc.getDateActive());
		contractProduct.setEndDate(contract.getEndDate());
		contractProduct.setID(pdContractProduct.create(contractProduct));
		return contractProduct;
	}

	/**
	 * Turns the PLPC's current prices into contract price lists, one price type at a time. Each
	 * type that yields a price reports the returned status, such as Created or Activated, through
	 * the priceAlreadyAdded resource text.
	 */
	public void createContractPriceListFromPLPC(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res,
			ProductListPerCustomer plpc) throws ServerArchipelException {

		Hashtable<Integer, GenericPrice> allPrices = plpc.getCurrPrices();
		List<GenericPrice> changesPerWeekPrices = plpc.getAllChangePerWeekCurrentPrices();
		// Only when both sources are null is there nothing to copy. A null table with
		// change-per-week prices still reaches the rent fallback below.
		if (allPrices == null && changesPerWeekPrices == null)
			return;

		// The price table is keyed by price type: 1 wash, 2 rent, 3 replacement, 4 sales, 9 image
		// care. These are the same type numbers passed to the per-type methods below.
		GenericPrice gpWash = allPrices != null ? allPrices.get(1) : null;
		if (gpWash != null) {
			String status = createGeneralPriceListAndContractPriceListForWash(plpc, gpWash);
			proxyPL.setMessage(MessageFormat.format(res.getString("priceListAdded"), "Wash", status));
		}

		GenericPrice gpRent = allPrices != null ? allPrices.get(2) : null;
		if (gpRent != null) {
			String status = createGeneralPriceListAndContractPriceListForRent(plpc, gpRent);
			proxyPL.setMessage(MessageFormat.format(res.getString("priceListAdded"), "Rent", status));
		} else if (changesPerWeekPrices != null) {
			for (GenericPrice price : changesPerWeekPrices) {
				createGeneralPriceListAndContractPriceListForRent(plpc, price);
			}
		}

		GenericPrice gpSales = allPrices != null ? allPrices.get(4) : null;
		if (gpSales != null) {
			String status = createGeneralPriceListAndContractPriceListForSales(plpc, gpSales);
			proxyPL.setMessage(MessageFormat.format(res.getString("priceListAdded"), "Sales", status));
		}

		GenericPrice gpReplacement = allPrices != null ? allPrices.get(3) : null;
		if (gpReplacement != null) {
			String status = createGeneralPriceListAndContractPriceListForReplacement(plpc, gpReplacement);
			proxyPL.setMessage(MessageFormat.format(res.getString("priceListAdded"), "Replacement", status));
		}

		GenericPrice gpImageCare = allPrices != null ? allPrices.get(9) : null;
		if (gpImageCare != null) {
			String status = createGeneralPriceListAndContractPriceListForImageCare(plpc, gpImageCare);
			proxyPL.setMessage(MessageFormat.format(res.getString("priceListAdded"), "ImageCare", status));
		}

		// For each budget-protection price component, today's price is looked up for this
		// customer, product and size. Each price found is copied, and only the status of the last
		// one is reported. For example, with three components and prices found for two, two lines
		// are processed and one message is shown.
		if (hasBudgetProtectionModule()) {
			int bgPriceCreated = 0;
			String status = "";
			// The component list is used through an unchecked double cast, so its elements are
			// unboxed as Integer in the loop.
			for (Integer component : (List<Integer>) (List) BudgetProtection.getPriceComponentList()) {
				int priceComponent = component;
				GenericPrice gp = Main.getBean(PricesPDHelper.class).findBudgetProtectionPrice(plpc.getCustomerID(),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), priceComponent,
						Date.valueOf(LocalDate.now()));
				if (gp != null) {
					status = createGeneralPriceListAndContractPriceListForBudgetProtection(plpc, gp, priceComponent);
					bgPriceCreated++;
				}
			}

			if (bgPriceCreated > 0)
				proxyPL.setMessage(MessageFormat.format(res.getString("priceListAdded"), "BudgetProtection", status));
		}

	}

	/**
	 * Handles wash prices (type 1). An existing contract price list is reused only when its
	 * general price list code equals the contract code. Otherwise a new general price list and
	 * contract price list are created. The result is Created unless a reused list is reactivated,
	 * and it is also Created when gp is neither a customer nor a general wash price, in which case
	 * nothing is written.
	 */
	public String createGeneralPriceListAndContractPriceListForWash(ProductListPerCustomer plpc, GenericPrice gp)
			throws ServerArchipelException {
		ContractPriceList contractPriceList = pdContractPriceList.getGeneralPriceListForContract(1,
				contract, false);
		String status = "Created";
		// A customer-specific wash price is first turned into a general wash price, because only
		// general price lines are added to the list.
		if (gp instanceof CustomerWashPrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				GeneralWashPrice gwp = transformFromCustomerToGeneralWashPrice(plpc, gp);
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gwp);

				// When compareSQLDates returns zero or less for the list's end date against today,
				// the contract price list is reactivated and the status becomes Activated. An end
				// date still in the future leaves the list as it is.
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp, 1);
			}
		}

		// A general wash price is added to the reused list as it is. With no matching list, it
		// founds a new one through createGeneralPriceListForContractFromPLPCGeneralPrice.
		if (gp instanceof GeneralWashPrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
			}
		}
		return status;
	}

	/**
	 * Requires gp to be a CustomerWashPrice, since the ratification fields are read through a
	 * cast. The new line keeps the customer price's ID and general price list and takes product,
	 * size and finishing method from the PLPC.
	 */
	public GeneralWashPrice transformFromCustomerToGeneralWashPrice(ProductListPerCustomer plpc, GenericPrice gp) {
		GeneralWashPrice gwp = new GeneralWashPrice(gp.getID());
		gwp.setGeneralPriceList(gp.getGeneralPriceList());
		gwp.setProduct(plpc.getProduct());
		gwp.setSizeDefinition(plpc.getSizeDefinition());
		gwp.setFinishingMethod(plpc.getFinishingMethod());
		gwp.setPrice(gp.getPrice());
		gwp.setStartDate(gp.getStartDate());
		gwp.setRatificationStartDate(((CustomerWashPrice) gp).getRatificationStartDate());
		gwp.setRatificationUserID(((CustomerWashPrice) gp).getRatificationUserID());
		gwp.setRatificationTimestamp(((CustomerWashPrice) gp).getRatificationTimestamp());
		gwp.setDbFlag('I');
		return gwp;
	}

	/**
	 * Same flow as the wash method, applied to rent prices (type 2). The change-per-week fallback
	 * also comes through here, once for each price.
	 */
	public String createGeneralPriceListAndContractPriceListForRent(ProductListPerCustomer plpc, GenericPrice gp)
			throws ServerArchipelException {
		ContractPriceList contractPriceList = pdContractPriceList.getGeneralPriceListForContract(2,
				contract, false);
		String status = "Created";
		if (gp instanceof CustomerRentPrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				GeneralRentPrice grp = transformFromCustomerToGeneralRentPrice(plpc, gp);
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, grp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp, 2);
			}
		}

		if (gp instanceof GeneralRentPrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
			}
		}
		return status;
	}

	/**
	 * Reuses gp's own general price list object. It is made active, renamed to the contract's code
	 * and description, given gp as its only line and persisted. The generated ID is then written
	 * back so the new contract price list can point to it under the list's own price type.
	 */
	public void createGeneralPriceListForContractFromPLPCGeneralPrice(GenericPrice gp) throws ServerArchipelException {
		GeneralPriceList generalPriceList = gp.getGeneralPriceList();
		generalPriceList.setActive(true);
		generalPriceList.setCode(contract.getCode());
		generalPriceList.setDescription(contract.getDescription());
		ArrayList priceLines = new ArrayList();
		gp.setDbFlag('I');
		priceLines.add(gp);
		generalPriceList.setPriceLines(priceLines);
		long id = pdGeneralPriceList.create(generalPriceList);
		generalPriceList.setID(id);
		createContractPriceList(contract, generalPriceList, generalPriceList.getPriceType());
	}

	/**
	 * Requires a CustomerRentPrice. Besides the fields shared with wash, it carries over changes
	 * per week, type of rent, invoice frequency number and size billing group.
	 */
	public GeneralRentPrice transformFromCustomerToGeneralRentPrice(ProductListPerCustomer plpc, GenericPrice gp) {
		GeneralRentPrice grp = new GeneralRentPrice(gp.getID());
		grp.setGeneralPriceList(gp.getGeneralPriceList());
		grp.setProduct(plpc.getProduct());
		grp.setSizeDefinition(plpc.getSizeDefinition());
		grp.setFinishingMethod(plpc.getFinishingMethod());
		grp.setPrice(gp.getPrice());
		grp.setStartDate(gp.getStartDate());
		grp.setChangesPerWeek(((CustomerRentPrice) gp).getChangesPerWeek());
		grp.setTypeOfRent(((CustomerRentPrice) gp).getTypeOfRent());
		grp.setInvoiceFrequencyNumber(((CustomerRentPrice) gp).getInvoiceFrequencyNumber());
		grp.setRatificationStartDate(((CustomerRentPrice) gp).getRatificationStartDate());
		grp.setRatificationUserID(((CustomerRentPrice) gp).getRatificationUserID());
		grp.setRatificationTimestamp(((CustomerRentPrice) gp).getRatificationTimestamp());
		grp.setSizeBillingGroup(((CustomerRentPrice) gp).getSizeBillingGroup());
		grp.setDbFlag('I');
		return grp;
	}

	/**
	 * Sales prices (type 4) follow the wash flow for customer prices. For general prices, all
	 * type-4 contract price lists are searched instead of the single one fetched at the top.
	 */
	public String createGeneralPriceListAndContractPriceListForSales(ProductListPerCustomer plpc, GenericPrice gp)
			throws ServerArchipelException {
		ContractPriceList contractPriceList = pdContractPriceList
				.getGeneralPriceListForContract(4, contract, false);
		String status = "Created";
		if (gp instanceof CustomerSalesPrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				GeneralSalesPrice gsp = transformFromCustomerToGeneralSalesPrice(plpc, gp);
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gsp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp, 4);
			}
		}

		// The first list whose code equals the contract code is reused. When none matches but some
		// list already uses gp's own general price list code, the status is Already exists and
		// nothing is written. For example, with contract code C1, lists coded STD and a price from
		// list STD, the result is Already exists.
		if (gp instanceof GeneralSalesPrice) {
			List<ContractPriceList> allContractPriceList = pdContractPriceList
					.getAllGeneralPriceListForContract(4, contract);
			Optional<ContractPriceList> qgOptional = allContractPriceList.stream()
					.filter(cpl -> cpl.getGeneralPriceList().getCode().equals(contract.getCode())).findFirst();

			if (qgOptional.isPresent())
				contractPriceList = qgOptional.get();
			else
				contractPriceList = null;

			if (contractPriceList != null) {
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				if (allContractPriceList.stream()
						.filter(cpl -> cpl.getGeneralPriceList().getCode().equals(gp.getGeneralPriceList().getCode()))
						.count() > 0)
					status = "Already exists";
				else
					createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
			}
		}
		return status;
	}

	/**
	 * Requires a CustomerSalesPrice. Unlike wash and rent, no finishing method is copied, and the
	 * size billing group is carried over.
	 */
	public GeneralSalesPrice transformFromCustomerToGeneralSalesPrice(ProductListPerCustomer plpc, GenericPrice gp) {
		GeneralSalesPrice gsp = new GeneralSalesPrice(gp.getID());
		gsp.setGeneralPriceList(gp.getGeneralPriceList());
		gsp.setProduct(plpc.getProduct());
		gsp.setSizeDefinition(plpc.getSizeDefinition());
		gsp.setPrice(gp.getPrice());
		gsp.setStartDate(gp.getStartDate());
		gsp.setRatificationStartDate(((CustomerSalesPrice) gp).getRatificationStartDate());
		gsp.setRatificationUserID(((CustomerSalesPrice) gp).getRatificationUserID());
		gsp.setRatificationTimestamp(((CustomerSalesPrice) gp).getRatificationTimestamp());
		gsp.setSizeBillingGroup(((CustomerSalesPrice) gp).getSizeBillingGroup());
		gsp.setDbFlag('I');
		return gsp;
	}

	/**
	 * Replacement prices (type 3) follow the same two-path flow as sales. Customer prices use the
	 * single list fetched at the top; general prices use a search over all type-3 contract price
	 * lists, which can end with the status Already exists.
	 */
	public String createGeneralPriceListAndContractPriceListForReplacement(ProductListPerCustomer plpc, GenericPrice gp)
			throws ServerArchipelException {
		ContractPriceList contractPriceList = pdContractPriceList
				.getGeneralPriceListForContract(3, contract, false);
		String status = "Created";

		if (gp instanceof CustomerReplacementPrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				GeneralReplacementPrice grp = transformFromCustomerToGeneralReplacementPrice(plpc, gp);
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, grp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp, 3);
			}
		}

		if (gp instanceof GeneralReplacementPrice) {
			List<ContractPriceList> allContractPriceList = pdContractPriceList
					.getAllGeneralPriceListForContract(3, contract);
			Optional<ContractPriceList> qgOptional = allContractPriceList.stream()
					.filter(cpl -> cpl.getGeneralPriceList().getCode().equals(contract.getCode())).findFirst();
			if (qgOptional.isPresent())
				contractPriceList = qgOptional.get();
			else
				contractPriceList = null;

			if (contractPriceList != null) {
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				if (allContractPriceList.stream()
						.filter(cpl -> cpl.getGeneralPriceList().getCode().equals(gp.getGeneralPriceList().getCode()))
						.count() > 0)
					status = "Already exists";
				else
					createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
			}
		}
		return status;
	}

	/**
	 * Requires a CustomerReplacementPrice. It keeps the customer price's ID, copies no finishing
	 * method and carries over the size billing group.
	 */
	public GeneralReplacementPrice transformFromCustomerToGeneralReplacementPrice(ProductListPerCustomer plpc,
			GenericPrice gp) {
		GeneralReplacementPrice grp = new GeneralReplacementPrice(gp.getID());
		grp.setGeneralPriceList(gp.getGeneralPriceList());
		grp.setProduct(plpc.getProduct());
		grp.setSizeDefinition(plpc.getSizeDefinition());
		grp.setPrice(gp.getPrice());
		grp.setStartDate(gp.getStartDate());
		grp.setRatificationStartDate(((CustomerReplacementPrice) gp).getRatificationStartDate());
		grp.setRatificationUserID(((CustomerReplacementPrice) gp).getRatificationUserID());
		grp.setRatificationTimestamp(((CustomerReplacementPrice) gp).getRatificationTimestamp());
		grp.setSizeBillingGroup(((CustomerReplacementPrice) gp).getSizeBillingGroup());
		grp.setDbFlag('I');
		return grp;
	}

	/**
	 * Image-care prices (type 9) follow the wash flow. A customer price becomes a
	 * GeneralInsurancePrice line before it is added or before a new list is built around it.
	 */
	public String createGeneralPriceListAndContractPriceListForImageCare(ProductListPerCustomer plpc, GenericPrice gp)
			throws ServerArchipelException {
		ContractPriceList contractPriceList = pdContractPriceList.getGeneralPriceListForContract(9,
				contract, false);
		String status = "Created";
		if (gp instanceof CustomerImageCarePrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				GeneralInsurancePrice gicp = transformFromCustomerToGeneralImageCarePrice(plpc, gp);
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gicp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp, 9);
			}
		}

		if (gp instanceof GeneralInsurancePrice) {
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
			}
		}
		return status;
	}

	public GeneralInsurancePrice transformFromCustomerToGeneralImageCarePrice(ProductListPerCustomer plpc,
			GenericPrice gp) {
		// This line is created without the source price's ID, unlike the wash, rent, sales and
		// replacement transforms.
		GeneralInsurancePrice gicp = new GeneralInsurancePrice();
		gicp.setGeneralPriceList(gp.getGeneralPriceList());
		gicp.setProduct(plpc.getProduct());
		gicp.setSizeDefinition(plpc.getSizeDefinition());
		gicp.setFinishingMethod(plpc.getFinishingMethod());
		gicp.setPrice(gp.getPrice());
		gicp.setStartDate(gp.getStartDate());
		gicp.setRatificationStartDate(((CustomerImageCarePrice) gp).getRatificationStartDate());
		gicp.setRatificationUserID(((CustomerImageCarePrice) gp).getRatificationUserID());
		gicp.setRatificationTimestamp(((CustomerImageCarePrice) gp).getRatificationTimestamp());
		gicp.setDbFlag('I');
		return gicp;
	}

	/**
	 * Budget-protection prices are looked up and stored under price type 9, with each price tagged
	 * by the component it was found for. The general-price path searches all type-9 contract price
	 * lists like the sales path, including the Already exists outcome.
	 */
	public String createGeneralPriceListAndContractPriceListForBudgetProtection(ProductListPerCustomer plpc,
			GenericPrice gp, int priceComponent) throws ServerArchipelException {
		ContractPriceList contractPriceList = pdContractPriceList.getGeneralPriceListForContract(9,
				contract, false);
		String status = "Created";
		if (gp instanceof CustomerBgProtectionPrice) {
			((CustomerBgProtectionPrice) gp).setPriceComponent(priceComponent);
			if (contractPriceList != null
					&& contractPriceList.getGeneralPriceList().getCode().equals(contract.getCode())) {
				GeneralBgProtectionPrice gbgp = createGeneralBgProtectionPrice(plpc,
						contractPriceList.getGeneralPriceList().getID(), gp);

				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gbgp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				// With no matching list, a new type-9 general price list is built. The single
				// budget-protection line is attached, then the list and a contract price list are
				// created.
				GeneralPriceList generalPriceListFromCustomer = createNewGeneralPriceList(contract, 9);
				GeneralBgProtectionPrice gbgp = createGeneralBgProtectionPrice(plpc,
						generalPriceListFromCustomer.getID(), gp);
				generalPriceListFromCustomer.setPriceLines(new ArrayList<>(
						Arrays.asList(new GeneralBgProtectionPrice[] { gbgp })));
				pdGeneralPriceList.create(generalPriceListFromCustomer);
				contractPriceList = createContractPriceList(contract, generalPriceListFromCustomer, 9);
			}
		}

		if (gp instanceof GeneralBgProtectionPrice) {
			((GeneralBgProtectionPrice) gp).setPriceComponent(priceComponent);
			List<ContractPriceList> allContractPriceList = pdContractPriceList
					.getAllGeneralPriceListForContract(9, contract);
			Optional<ContractPriceList> qgOptional = allContractPriceList.stream()
					.filter(cpl -> cpl.getGeneralPriceList().getCode().equals(contract.getCode())).findFirst();
			if (qgOptional.isPresent())
				contractPriceList = qgOptional.get();
			else
				contractPriceList = null;

			if (contractPriceList != null) {
				addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);
				if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(), Date.valueOf(LocalDate.now())) <= 0) {
					pdContractPriceList.reactivateContractPriceListForContract(contractPriceList.getID());
					status = "Activated";
				}
			} else {
				if (allContractPriceList.stream()
						.filter(cpl -> cpl.getGeneralPriceList().getCode().equals(gp.getGeneralPriceList().getCode()))
						.count() > 0)
					status = "Already exists";
				else
					createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
			}
		}
		return status;
	}

	/**
	 * Converts a list of customer budget-protection prices into general ones, all pointing at the
	 * same general price list ID. Output order follows input order.
	 */
	public List<GeneralBgProtectionPrice> transformFromCustomerToGeneralBudgetProtectionPrice(
			ProductListPerCustomer plpc, ArrayList<CustomerBgProtectionPrice> customerBGProtectionPrice,
			long generalPriceListID) {
		List<GeneralBgProtectionPrice> generalBgProtectionPrices = new ArrayList<>();

		for (CustomerBgProtectionPrice cbgProtectPrice : customerBGProtectionPrice) {
			generalBgProtectionPrices.add(createGeneralBgProtectionPrice(plpc, generalPriceListID, cbgProtectPrice));
		}

		return generalBgProtectionPrices;
	}

	/**
	 * The general price list is referenced by a new GeneralPriceList carrying only the given ID.
	 * The component is read through a cast, so the argument must be a CustomerBgProtectionPrice.
	 */
	private GeneralBgProtectionPrice createGeneralBgProtectionPrice(ProductListPerCustomer plpc,
			long generalPriceListID, GenericPrice cbgProtectPrice) {
		GeneralBgProtectionPrice gbgp = new GeneralBgProtectionPrice();
		gbgp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
		gbgp.setProduct(plpc.getProduct());
		gbgp.setSizeDefinition(plpc.getSizeDefinition());
		gbgp.setPriceComponent(((CustomerBgProtectionPrice) cbgProtectPrice).getPriceComponent());
		gbgp.setPrice(cbgProtectPrice.getPrice());
		gbgp.setStartDate(cbgProtectPrice.getStartDate());
		gbgp.setDbFlag('I');
		return gbgp;
	}

	/**
	 * Builds and persists a general price list from one customer price, then attaches it to the
	 * contract with a new contract price list of the same price type.
	 */
	public ContractPriceList createGeneralPriceListForContractFromPLPCCustomerPrice(ProductListPerCustomer plpc,
			GenericPrice gp, int priceType) throws ServerArchipelException {
		GeneralPriceList generalPriceListFromCustomer = createGeneralPriceListFromCustomerSpecificPrice(plpc, contract,
				gp, priceType);
		return this.createContractPriceList(contract, generalPriceListFromCustomer, priceType);
	}

	/**
	 * Adds one price line to the general price list behind a contract price list, unless
	 * priceAlreadyExists reports a match, in which case nothing is written.
	 */
	public void addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(ContractPriceList contractPriceList,
			GenericPrice gp) throws ServerArchipelException {
		if (priceAlreadyExists(gp))
			return;

		// The list's lines are replaced by a single-entry list holding only gp, flagged 'I'.
		// actionsAfterStorePO is therefore handed just the new line.
		ArrayList existingLines = new ArrayList();
		gp.setDbFlag('I');
		existingLines.add(gp);
		contractPriceList.getGeneralPriceList().setPriceLines(existingLines);
		pdGeneralPriceList.actionsAfterStorePO(contractPriceList.getGeneralPriceList());
	}

	/**
	 * Links the general price list to the contract. The contract price list takes the contract's
	 * start and end dates, is marked agreed, is stamped with the session user and the current
	 * time, and stores the price type as a short.
	 */
	public ContractPriceList createContractPriceList(Contract contract, GeneralPriceList generalPriceListFromCustomer,
			int priceType) throws ServerArchipelException {
		ContractPriceList contractPriceList = new ContractPriceList();
		contractPriceList.setContract(contract);
		contractPriceList.setGeneralPriceList(generalPriceListFromCustomer);
		contractPriceList.setStartDate(contract.getStartDate());
		contractPriceList.setEndDate(contract.getEndDate());
		contractPriceList.setAgreed(true);
		contractPriceList.setSystemUserID(getSession().getSysUserProfile().getID());
		contractPriceList.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		contractPriceList.setPriceType((short) priceType);

		pdContractPriceList.create(contractPriceList);
		return contractPriceList;
	}

	/**
	 * Builds a new general price list for the contract, fills it with the transformed form of the
	 * customer price and persists it. An unknown price type leaves it with no lines.
	 */
	public GeneralPriceList createGeneralPriceListFromCustomerSpecificPrice(ProductListPerCustomer plpc,
			Contract contract, GenericPrice gp, int priceType) throws ServerArchipelException {
		GeneralPriceList generalPriceListFromCustomer = createNewGeneralPriceList(contract, priceType);
		ArrayList<GenericPrice> customerPriceList = new ArrayList<>();
		transformFromCustomerToGeneralPrice(plpc, gp, priceType, customerPriceList);
		generalPriceListFromCustomer.setPriceLines(customerPriceList);
		pdGeneralPriceList.create(generalPriceListFromCustomer);
		return generalPriceListFromCustomer;
	}

	/**
	 * Only builds the object; nothing is persisted here. Code, description and currency come from
	 * the contract. The list is active with automatic price updates, has usage 1, no price index
	 * code and no user group, is not the default list, and is stamped with the session user and
	 * the current time.
	 */
	private GeneralPriceList createNewGeneralPriceList(Contract contract, int priceType) {
		GeneralPriceList generalPriceListFromCustomer = new GeneralPriceList();
		generalPriceListFromCustomer.setPriceType(priceType);
		generalPriceListFromCustomer.setCode(contract.getCode());
		generalPriceListFromCustomer.setDescription(contract.getDescription());
		generalPriceListFromCustomer.setActive(true);
		generalPriceListFromCustomer.setAutoPriceUpdate(true);
		generalPriceListFromCustomer.setPriceIndexCode(null);
		generalPriceListFromCustomer.setCurrency(contract.getCurrency());
		generalPriceListFromCustomer.setSystemUserID(getSession().getSysUserProfile().getID());
		generalPriceListFromCustomer.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		generalPriceListFromCustomer.setUsage(1);
		generalPriceListFromCustomer.setUserGroup(null);
		generalPriceListFromCustomer.setDefaultPriceList(false);
		return generalPriceListFromCustomer;
	}

	/**
	 * Selects the transform by price type and appends its result to the given list. Each case
	 * casts gp to the matching customer price class, so the type must agree with gp's class.
	 */
	public void transformFromCustomerToGeneralPrice(ProductListPerCustomer plpc, GenericPrice gp, int priceType,
			ArrayList<GenericPrice> customerPriceList) {
		// price types: 1 wash, 2 rent, 3 replacement, 4 sales, 9 image care
		switch (priceType) {
		case 1:
			customerPriceList.add(transformFromCustomerToGeneralWashPrice(plpc, gp));
			break;
		case 2:
			customerPriceList.add(transformFromCustomerToGeneralRentPrice(plpc, gp));
			break;
		case 3:
			customerPriceList.add(transformFromCustomerToGeneralReplacementPrice(plpc, gp));
			break;
		case 4:
			customerPriceList.add(transformFromCustomerToGeneralSalesPrice(plpc, gp));
			break;
		case 9:
			customerPriceList.add(transformFromCustomerToGeneralImageCarePrice(plpc, gp));
			break;
		// Any other price type adds nothing, so the caller's list stays as it was.
		default:
			break;
		}
	}

	/**
	 * Only general replacement, sales and budget-protection prices are checked against stored
	 * prices, each by its own data-access object.
	 */
	public boolean priceAlreadyExists(GenericPrice genericPrice) throws ServerArchipelException {
		if (genericPrice instanceof GeneralReplacementPrice)
			return pdGeneralReplacementPrice.priceAlreadyExists((GeneralReplacementPrice) genericPrice);
		if (genericPrice instanceof GeneralSalesPrice)
			return pdGeneralSalesPrice.priceAlreadyExists((GeneralSalesPrice) genericPrice);
		if (genericPrice instanceof GeneralBgProtectionPrice)
			return pdGeneralBgProtectionPrice.priceAlreadyExists((GeneralBgProtectionPrice) genericPrice);

		// Every other price kind, such as wash, rent or image care, is reported as new and so is
		// always added.
		return false;
	}
}
