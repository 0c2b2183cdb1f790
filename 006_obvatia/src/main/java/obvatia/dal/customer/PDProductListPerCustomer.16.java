package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.garment.PDStockRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDStockRoom pdStockRoom;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	private PDPLPCExtraInfo pdPLPCExtraInfo;
	private PDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;

	@Override
	protected void actionsAfterCreatePO(final ProductListPerCustomer obj) throws ServerArchipelException {
		final ProductListPerCustomer plpc = obj;

		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		// The plant process must be set on the price helper before any prices or discounts are
		// saved, since every save below goes through it.
		pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));

		storeDeliveryDays(plpc.getID(), plpc.getDeliveryDays());

		pdPrices.saveAllCustomerPrices(2, plpc, plpc.getAllPrices(2));
		pdPrices.saveAllCustomerDiscounts(2, plpc, plpc.getAllDiscounts(2));
		pdPrices.saveAllCustomerPrices(1, plpc, plpc.getAllPrices(1));
		pdPrices.saveAllCustomerDiscounts(1, plpc, plpc.getAllDiscounts(1));
		pdPrices.saveAllCustomerPrices(3, plpc, plpc.getAllPrices(3));
		pdPrices.saveAllCustomerPrices(4, plpc, plpc.getAllPrices(4));
		pdPrices.saveAllCustomerPrices(9, plpc, plpc.getAllPrices(9));

		pdPrices.saveAllCustomerPrices(108, plpc, plpc.getAllPrices(108));

		genericStoreAll(plpc.getID(), plpc.getAllPlpcServiceCostsPrices());
		genericStoreAll(plpc.getID(), plpc.getAllCustomerReissuePrices());
		genericStoreAll(plpc.getID(), plpc.getAllCustomerCostReportPrices());

		pdPrices.saveAllCustomerPrices(104, plpc, plpc.getAllPrices(104));

		pdPrices.saveAllCustomerPrices(105, plpc, plpc.getAllPrices(105));

		pdAutoSoilQuantity.storeAutoSoilQuantities(plpc.getID(), plpc.getAutoSoilQuantityLines());

		dialogFlexFieldPDHelper.storeFlexFields(obj, "ProductListPerCustomer");
		// Distribution points without budget are stored only for budget usage 2, and only when the
		// list is non-null and not empty.
		if (plpc.getBudgetUsage() == 2 && plpc.getAllPLPCDistribPointNoBudget() != null
				&& !plpc.getAllPLPCDistribPointNoBudget().isEmpty()) {
			genericStoreAll(plpc.getID(), plpc.getAllPLPCDistribPointNoBudget());
		}

		int fixedWearersChangesInv = systemSettingsAndModulesMgr
				.getIntSettingValue("FIXEDWEARERSCHANGESINV");

		// Fixed wearers are stored only when the FIXEDWEARERSCHANGESINV setting is above zero.
		if (fixedWearersChangesInv > 0) {
			genericStoreAll(plpc.getID(), plpc.getAllPlpcFixedWearers());
		}

		// A budget protection record is always handled, even when the plpc carries none: a new one
		// with the plpc id is built and flagged 'I' for insert. An existing one is rebound to the
		// plpc id first.
		PLPCBudgetProtection plpcBudgetProtection = plpc.getPlpcBudgetProtection();
		if (plpcBudgetProtection != null) {
			plpcBudgetProtection.setID(plpc.getID());
		} else {
			plpcBudgetProtection = new PLPCBudgetProtection(plpc.getID());
			plpcBudgetProtection.setDbFlag('I');
		}
		handlePLPCBudgetProtection(plpcBudgetProtection);

		// A charge percentage row is created only when the loss or SR charge percentage is
		// positive, so zero or negative values store nothing.
		if (plpc.getLossChargePercentage() > 0 || plpc.getSrChargePercentage() > 0) {
			PLPCChargePercentage plpcChargePercentage = new PLPCChargePercentage();
			plpcChargePercentage.setID(plpc.getID());
			plpcChargePercentage.set(plpc);

			genericCreate(plpcChargePercentage);
		}

		if (hasGalaxie() || hasBulkPackingAssistant()) {
			createOrStorePLPCExtraInfo(plpc);
		}

		createOrStorePLPCBM6(plpc);

		// When the dummy group asks to skip the SRC method update, both the BM6 method derivation
		// and the cleanroom pack categories are skipped.
		if (plpc.getDummyGroup() == null
				|| (plpc.getDummyGroup() != null && !plpc.getDummyGroup().isSkipUpdateSRCMethod())) {
			setSRCMethodForBM6(plpc);
			if (hasCleanroomBatches()) {
				genericStoreAll(plpc.getID(), plpc.getCleanroomPackCategoriesPerPLPC());
			}
		}
	}

	/**
	 * Only billing method 6 is touched. The method is derived from the BM6 factors: an inventory
	 * maintenance percentage above zero gives 4, a null or zero percentage gives 0; e.g. 2.5 gives
	 * 4. If the factors cannot be loaded, the error is only logged and the stored method is kept.
	 */
	private void setSRCMethodForBM6(ProductListPerCustomer plpc) {
		if (plpc.getBillingMethod() == 6) {
			int srcMethod = plpc.getSrcMethod();
			try {
				double srcPercentageInventory;
				FactorsBM6 factorsBM6PLPCLevel = this.getBM6CurrentFactors(plpc.getID());
				srcPercentageInventory = factorsBM6PLPCLevel.getLevelBM6() != null
						&& factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() != null
								? factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue()
								: 0;
				if (srcPercentageInventory > 0) {
					srcMethod = 4;
				} else {
					srcMethod = 0;
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						MessageFormat.format("BM6 factors could not be loaded for plpc id = {0}", plpc.getID()));
			}
			// The update is only issued when the derived method differs from the stored one, so
			// repeated saves cause no extra writes. A failed update is only logged, so creation of
			// the plpc still completes.
			if (plpc.getSrcMethod() != srcMethod) {
				try {
					this.updateSRCMethod(plpc.getID(), srcMethod);
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex,
							MessageFormat.format("SRC Method could not be updated for BM6 for plpc id = {0}",
									plpc.getID()));
				}
			}
		}
	}

	private boolean hasGalaxie() {
		return (systemSettingsAndModulesMgr.hasModule(ABSModules.GALAXIE));
	}

	private boolean hasBulkPackingAssistant() {
		return (systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT));
	}

	private boolean hasBillingMethod6() {
		return (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6));
	}

	private boolean hasCleanroomBatches() {
		return (systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES));
	}

	/**
	 * Extra info is updated when a row already exists for the plpc id, otherwise it is inserted,
	 * so repeated calls do not create duplicates.
	 */
	private void createOrStorePLPCExtraInfo(ProductListPerCustomer plpc) throws ServerArchipelException {
		PLPCExtraInfo plpcExtraInfo = new PLPCExtraInfo();
		plpcExtraInfo.setID(plpc.getID());
		plpcExtraInfo.setGalaxieIncInLossPoolWs(plpc.isGalaxieIncInLossPoolWs());
		plpcExtraInfo.setSpecificBulkPackingType(plpc.getActiveStockLocation());
		if (pdPLPCExtraInfo.existsPLPCExtraInfo(plpcExtraInfo.getID())) {
			genericStore(plpcExtraInfo);
		} else {
			genericCreate(plpcExtraInfo);
		}
	}

	/**
	 * Loads with a billing method of -1 and size star enabled, but without the full load, exact
	 * start date match, future active check or delivery days.
	 */
	public ProductListPerCustomer getProductListPerCustomerLoadInfo(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false,
				true, false, false, false);
	}

	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1);
	}

	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, boolean bLoadInfo) throws ServerArchipelException {
		return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1,
				bLoadInfo);
	}

	/**
	 * Both the full load and size star use are enabled here.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod) throws ServerArchipelException {
		return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID,
				billingMethod, true, true);
	}

	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar)
			throws ServerArchipelException {
		return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod,
				bLoadInfo, useSizeStar, false);
	}

	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
			boolean exactMatchOnStartDate) throws ServerArchipelException {
		return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod,
				bLoadInfo, useSizeStar, exactMatchOnStartDate, false);
	}

	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
			boolean exactMatchOnStartDate, boolean checkFutureActive) throws ServerArchipelException {
		return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod,
				bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive, false);
	}

	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
			boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays)
			throws ServerArchipelException {
		
		// The basic lookup runs first; when nothing matches, null is returned and no further
		// loading is done.
		ProductListPerCustomer plpc = getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID,
				finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive,
				loadDeliveryDays, false);
		if (plpc != null) {
			getProductListPerCustomerAdditional(plpc, bLoadInfo, loadDeliveryDays);
			if (hasBudgetProtection()) {
				plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
			}
		}
		return plpc;
	}

	public void getProductListPerCustomerAdditional(ProductListPerCustomer plpc, boolean bLoadInfo,
			boolean loadDeliveryDays) throws ServerArchipelException {
		// With bLoadInfo a full load is done. Otherwise, when loadDeliveryDays is set, only
		// delivery days are loaded; in all other cases only the info fields are loaded.
		if (bLoadInfo) {
			load(plpc);
		} else {
			if (loadDeliveryDays) {
				plpc.setDeliveryDays(loadDeliveryDays(plpc.getID(), false));
			} else {
				loadInfo(plpc);
				genericLoadInfo(plpc.getSizeDefinition());
				genericLoadInfo(plpc.getFinishingMethod());

				// Without a default stockroom on the plpc, one is looked up from customer,
				// product, size definition and finishing method. An existing one is reloaded by id
				// and marked as fixed or not, as defined at level 10, and as belonging to this
				// plpc.
				if (plpc.getDefaultStockroom() == null) {
					plpc.setDefaultStockroom(getDefaultStockroomForPLPC(plpc.getCustomerID(), plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, false));
				} else {
					plpc.setDefaultStockroom(pdStockRoom.getCodeAndName(plpc.getDefaultStockroom().getID()));
					plpc.getDefaultStockroom().setFixedStockroom(plpc.isFixedStockRoom());
					plpc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
					plpc.getDefaultStockroom().setStockroomIsNotOfPLPC(false);
				}

				genericLoadInfo(plpc.getProduct());

				if (plpc.getTreatmentPerSubcontractor() != null) {
					genericLoad(plpc.getTreatmentPerSubcontractor());
				}

				// The product sizes are loaded after the product info, because the lookup uses the
				// product id.
				plpc.getProduct().setAllProductSizes(genericLoadAll(plpc.getProduct().getID(), ProductSize.class));
			}
		}
	}

	public ProductListPerCustomer getProductListPerCustomerForResValueDetail(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
			boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays,
			ProductListPerCustomer plpcForUnqOrPackProd) throws ServerArchipelException {
		ProductListPerCustomer plpc = getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID,
				finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive,
				loadDeliveryDays, false);
		if (plpc == null) {
			return null;
		}

		if (bLoadInfo) {
			// When the given plpc has the same id, it is reused instead of being loaded again, so
			// any changes already made to it are kept.
			if (plpcForUnqOrPackProd != null && plpcForUnqOrPackProd.getID() == plpc.getID()) {
				// same plpc as the one already loaded, so reuse it instead of loading again
				plpc = plpcForUnqOrPackProd;
			} else {
				load(plpc);
			}
		} else {
			if (loadDeliveryDays) {
				plpc.setDeliveryDays(loadDeliveryDays(plpc.getID(), false));
			} else {
				loadInfoForResValue(plpc, true);
			}
		}

		if (hasBudgetProtection()) {
			plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
		}

		return plpc;
	}

	public void loadInfoForResValue(ProductListPerCustomer obj, boolean logNoDataFoundException)
			throws ServerArchipelException {
		try {
			// A cache hit copies the cached values into obj and returns without a query. Cache
			// failures are only logged, so loading falls back to the database.
			if (Transaction.isCaching()
					&& ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(obj)) {
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).copyValues(obj, obj.getID());
				return;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, "");
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			loadInfoAll(stmt, obj, false);

			try {
				// The freshly loaded object is added to the cache so later calls in the same
				// transaction can reuse it. A cache error here does not undo the load.
				if (Transaction.isCaching()) {
					ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(obj);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.writeExceptionToLog(ex, "");
			}
		} catch (SQLException ndfex) {
			// Error code 1403 is treated as no data found. With logNoDataFoundException set it is
			// only handled; otherwise it is rethrown as NoDataFoundException for the caller.
			if (ndfex.getErrorCode() == 1403) {
				if (logNoDataFoundException) {
					ExceptionHandlerServer.handle(ndfex);
				} else {
					throw new NoDataFoundException(
							"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode()
									+ ".",
							ndfex.getMessage());
				}
			} else
				ExceptionHandlerServer.handle(ndfex);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns only the basic record, without additional info or budget protection. checkInactive
	 * is passed through to the basic lookup.
	 */
	public ProductListPerCustomer getProductListPerCustomerBasicInfo(Date date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, boolean checkInactive) throws ServerArchipelException {
		return getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1,
				false, true, false, false, false, checkInactive);
	}

}
