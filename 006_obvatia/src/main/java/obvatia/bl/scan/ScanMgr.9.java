package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

	// dals
	private PDUniqueItem pdUniqueItem;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNote pdPackingNote;
	private PDActiveStockDelivery pdActiveStockDelivery;
	private PDRouteControl pdRouteControl;
	private PDResidualValueScheme pdResidualValueScheme;

	// cache and utils
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public long getReportParamsForResValuePerWearerReport(CallbackObject progressBar, String natAccountCode,
			String chainCode, long masterAccountID, long debtorID, long minCustNo, long maxCustNo, long minDepartment,
			long maxDepartment, long minWearer, long maxWearer, int minEmployment, int maxEmployment,
			String minFunction, String maxFunction, String minProduct, String maxProduct, String minFinishing,
			String maxFinishing, String minFlag, String maxFlag, long lresValueDate, double minResidualValue,
			PropertiesChecked prop) throws ServerArchipelException {

		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

		ArrayList uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;
		String TRUE_BOOLEAN = "1", FALSE_BOOLEAN = "0";
		boolean allDepartments = TRUE_BOOLEAN.equals(prop.getProperty("allDepartments", FALSE_BOOLEAN));
		boolean allWearers = TRUE_BOOLEAN.equals(prop.getProperty("allWearers", FALSE_BOOLEAN));
		boolean allEmployments = TRUE_BOOLEAN.equals(prop.getProperty("allEmployments", FALSE_BOOLEAN));
		boolean allFunctions = TRUE_BOOLEAN.equals(prop.getProperty("allFunctions", FALSE_BOOLEAN));
		boolean allProducts = TRUE_BOOLEAN.equals(prop.getProperty("allProducts", FALSE_BOOLEAN));
		boolean allFinishing = TRUE_BOOLEAN.equals(prop.getProperty("allFinishing", FALSE_BOOLEAN));
		boolean allFlags = TRUE_BOOLEAN.equals(prop.getProperty("allFlags", FALSE_BOOLEAN));
		boolean onlyInactiveWearers = TRUE_BOOLEAN.equals(prop.getProperty("onlyInactiveWearers", FALSE_BOOLEAN));
		boolean isCustomerBNL = TRUE_BOOLEAN.equals(prop.getProperty("isCustomerBNLorBDE", FALSE_BOOLEAN));
		boolean useLinearDepreciation = TRUE_BOOLEAN.equals(prop.getProperty("useLinearDepreciation", FALSE_BOOLEAN));
		boolean alwaysRecalculate = TRUE_BOOLEAN.equals(prop.getProperty("alwaysRecalculate", FALSE_BOOLEAN));

		uniqueItems = pdUniqueItem.getAllForResValuePerWearerReport(natAccountCode, chainCode, masterAccountID,
				debtorID, minCustNo, maxCustNo, allDepartments, minDepartment, maxDepartment, allWearers, minWearer,
				maxWearer, allEmployments, minEmployment, maxEmployment, allFunctions, minFunction, maxFunction,
				allProducts, minProduct, maxProduct, allFinishing, minFinishing, maxFinishing, allFlags, minFlag,
				maxFlag, onlyInactiveWearers);

		// -1 means there is nothing to report and no report parameters were created.
		if (uniqueItems == null || uniqueItems.isEmpty())
			return -1;

		double price = 0.0;
		ResidualValueScheme rvs = new ResidualValueScheme();
		ProductListPerCustomer plpc = null;
		ProductListPerCustomer dummyPlpc = new ProductListPerCustomer(-1L);
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(uniqueItems.size());
		long prevProductID = -1, prevSizeDefID = -1, prevFinMethodID = -1, prevCustomerID = -1;
		List<ReportParam> reportParams = new ArrayList<ReportParam>();

		for (Iterator it = uniqueItems.iterator(); it.hasNext();) {
			UniqueItem ui = (UniqueItem) it.next();
			double percentage = 0.0;
			double amount = 0.0;

			long customerId = ((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getCustomer().getID();

			if (useLinearDepreciation) {
				Date cDate = resValueDate;
				// Items whose full rent period ended before the valuation date have no residual
				// value left.
				if (ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getEndDateFullRent(), cDate) < 0) {
					percentage = 0.0;
				} else {
					// percentage = 100 - (100 * issueWeeks / rentWeeks)
					double d1 = ABSDateUtils.getNoDaysInBetween(cDate, ui.getUniqueItemFixedInfo().getFirstIssueDate());
					// Days are turned into whole weeks rounded up. For example, 365 days issued
					// out of 730 rented gives 53 and 105 weeks, so 100 - 100 * 53 / 105 is about
					// 49.52 percent.
					d1 = d1 / 7;
					final double issueWeeks = ABSNumberUtils.roundUp(d1);
					d1 = ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getEndDateFullRent(),
							ui.getUniqueItemFixedInfo().getFirstIssueDate());
					d1 = d1 / 7;
					final double rentWeeks = ABSNumberUtils.roundUp(d1);
					// A zero rent period would divide by zero, so the percentage is set to zero
					// instead.
					if (rentWeeks != 0) {
						d1 = 100 - (100 * (issueWeeks / rentWeeks));
						percentage = ABSNumberUtils.round(d1, 6);
						// Issue weeks beyond the rent period would give a negative value, which is
						// clamped to zero.
						if (percentage < 0)
							percentage = 0.0;
					} else
						percentage = 0.0;
				}

				// determine the product price
				if (prevProductID != ui.getProduct().getID() || prevSizeDefID != ui.getSizeDefinition().getID()
						|| prevFinMethodID != ui.getFinishingMethod().getID() || prevCustomerID != customerId) {
					// Price is only looked up again when product, size, finishing method or
					// customer differs from the previous item; otherwise the last price is reused,
					// so rows sorted by these keys need fewer lookups.
					price = scanService.determinePriceForResValueWearerReport(customerId, ui.getProduct(),
							ui.getSizeDefinition(), ui.getFinishingMethod(), lresValueDate, true);
				}

				amount = price * percentage / 100;
			} else { // Determine the residual value percentage and amount here ---------------------------------------------
				// Determine the residual value scheme first
				if (prevProductID != ui.getProduct().getID() || prevSizeDefID != ui.getSizeDefinition().getID()
						|| prevFinMethodID != ui.getFinishingMethod().getID() || prevCustomerID != customerId) {
					// The product list and residual value scheme are resolved only when the
					// product, size, finishing or customer key changes; rvs and plpc keep their
					// values for the following items with the same key.
					plpc = returnToStockService.determinePLPCForResidual(ui, customerId);
					rvs = returnToStockService.determineResidualValueScheme(null, plpc);

					// Determine the product price
					if (rvs != null && rvs.getReplacementPriceType() == 1) {
						price = returnToStockService.determineReplacementPrice(ui, plpc, rvs, resValueDate);
					}
				}
				// For schemes whose replacement price type is not 1, the price is recomputed for
				// every item against the dummy product list, because it may depend on the item
				// itself and not only on the key.
				if (rvs != null && rvs.getReplacementPriceType() != 1) {
					price = returnToStockService.determineReplacementPrice(ui, dummyPlpc, rvs, resValueDate);
				}
				// A stored residual value is reused only when recalculation is not forced, the
				// residual value history module is off and the item already has a percentage above
				// zero; otherwise the percentage is derived from the scheme.
				if (!alwaysRecalculate && !hasResidualValueHistory && ui.getResidualValue() > 0) {
					percentage = ui.getResidualValue();
					amount = ui.getResidualValueAmount();
				} else {
					DTOUniqueItemReturnToStock dtoUi = new DTOUniqueItemReturnToStock();
					dtoUi.setUniqueItem(ui);
					// The shared dummy product list is given the current scheme before each
					// calculation, so it always carries the scheme of this item's key.
					dummyPlpc.setResidualValueScheme(rvs);
					dtoUi.setResidualPlpc(dummyPlpc);
					dtoUi.setReplacementPrice(price);
					percentage = returnToStockService.determineResidualValuePercentage(dtoUi, resValueDate);
					amount = price * percentage / 100;
				}
			}

			// Residual val is under Minimum residual value and is made equal to minimum.
			// Now amount has to be recalculated.
			if (isCustomerBNL && percentage < minResidualValue) {
				percentage = minResidualValue;
				amount = price * percentage / 100;
			}

			// These keys must be updated after the price logic above, because that logic compares
			// the current item with the previous one.
			prevProductID = ui.getProduct().getID();
			prevSizeDefID = ui.getSizeDefinition().getID();
			prevFinMethodID = ui.getFinishingMethod().getID();
			prevCustomerID = customerId;

			// flags
			String flagCode = "";
			if (ui.getAllUniqueItemFlags() != null && !ui.getAllUniqueItemFlags().isEmpty()) {
				if (allFlags) {
					flagCode = ((Flag) ui.getAllUniqueItemFlags().get(0)).getCode();
				} else {
					// The loop stops at the first flag whose code lies within the range from
					// minFlag to maxFlag inclusive. If no flag matches, the code stays empty.
					for (Iterator it2 = ui.getAllUniqueItemFlags().iterator(); it2.hasNext() && "".equals(flagCode);) {
						Flag flag = (Flag) it2.next();
						if (flag.getCode().compareTo(minFlag) >= 0 && flag.getCode().compareTo(maxFlag) <= 0)
							flagCode = flag.getCode();
					}
				}
			}

			// Put the values to the output object
			final ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setStringValue(flagCode);
			reportParams.add(rp);

			proxyPL.incrementBar();
		}
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

	public long getReportParamsForNotScannedProductsReport(CallbackObject progressBar, boolean allRoutes, long minRoute,
			long maxRoute, boolean allCustomers, long minCustNo, long maxCustNo, boolean allDepartments,
			long minDepartment, long maxDepartment, boolean allWearers, long minWearer, long maxWearer,
			boolean allProductGroups, String minProductGroup, String maxProductGroup, boolean allProducts,
			String minProduct, String maxProduct, boolean allSizes, String minSize, String maxSize,
			boolean allFinishing, String minFinishing, String maxFinishing, boolean allFlags, String minFlag,
			String maxFlag, boolean allStays, String minStay, String maxStay, long lresValueDate, boolean allChains,
			String minChainCode, String maxChainCode, long notScannedAfter, long businessUnitID, String statusCode)
			throws ServerArchipelException {

		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);
		Date notScannedAfterDate = ABSDateUtils.fromLongToDate(notScannedAfter);
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

		List<UniqueItemNonPoolDTO> uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;

		uniqueItems = pdUniqueItem.getReportParamsForNotScannedProductsReport(allRoutes, minRoute, maxRoute,
				allCustomers, minCustNo, maxCustNo, allDepartments, minDepartment, maxDepartment, allWearers, minWearer,
				maxWearer, allProductGroups, minProductGroup, maxProductGroup, allProducts, minProduct, maxProduct,
				allSizes, minSize, maxSize, allFinishing, minFinishing, maxFinishing, allFlags, minFlag, maxFlag,
				allStays, minStay, maxStay, allChains, minChainCode, maxChainCode, notScannedAfterDate, businessUnitID,
				statusCode);

		// An empty result still yields one placeholder row with ID -1, so the report receives the
		// route and chain range bounds.
		if (uniqueItems == null || uniqueItems.isEmpty()) {
			// We need reportParams Bean, even though the result is empty
			List<ReportParam> reportParamsForNotScannedProductsRpt = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(-1L);
			rp.setNumber5Value(0.0);
			rp.setNumber3Value(0.0);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(null);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			reportParamsForNotScannedProductsRpt.add(rp);
			return Main.getBean(ReportParamCreator.class).createReportParams(reportParamsForNotScannedProductsRpt);
		}

		double price = 0;
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(uniqueItems.size());

		long prevProductID = -1, prevSizeDefID = -1, prevFinMethodID = -1, prevCustomerID = -1, rvsID = -1;
		double prevPrice = 0;

		List<ReportParam> reportParams = new ArrayList<ReportParam>();
		Iterator<UniqueItemNonPoolDTO> itUniqueItems = uniqueItems.iterator();
		UniqueItem uniqueItem;
		boolean useGeneralPriceList;
		Product product = new Product();
		SizeDefinition sizeDefinition = new SizeDefinition();

		FinishingMethod finishingMethod = new FinishingMethod();
		Wearer wearer = new Wearer();
		WearerEmployment wearerEmployment = new WearerEmployment();
		Customer customer = new Customer();

		while (itUniqueItems.hasNext()) {
			double percentage = 0.0, amount = 0.0;
			UniqueItemNonPoolDTO ui = itUniqueItems.next();
			percentage = 0.0;
			amount = 0.0;
			amount = ui.getResidualValueAmount();

			// build a minimal unique item to look up its residual value scheme
			uniqueItem = new UniqueItemNonPool();
			product.setID(ui.getProductID());
			uniqueItem.setProduct(product);
			sizeDefinition.setID(ui.getSizeDefinitionID());
			uniqueItem.setSizeDefinition(sizeDefinition);
			finishingMethod.setID(ui.getFinishingMethodID());
			uniqueItem.setFinishingMethod(finishingMethod);
			customer.setID(ui.getCustomerID());
			wearer.setCustomer(customer);
			wearerEmployment.setWearer(wearer);
			((UniqueItemNonPool) uniqueItem).setWearerEmployment(wearerEmployment);
			rvsID = pdResidualValueScheme.getResidualValueSchemeID(uniqueItem);

			ResidualValueScheme rvs = null;
			// If no scheme is found, an empty scheme is used. Its calculation basis then leads to
			// the default case, age stays 0 and the item gets 100 percent.
			if (rvsID > 0) {
				rvs = new ResidualValueScheme(rvsID);
				pdResidualValueScheme.load(rvs);
			} else {
				rvs = new ResidualValueScheme();
			}

			int age = 0;
			switch (rvs.getCalculationBasis()) {
			case 1:
				// The age is in weeks, counted as the days in circulation before the last issue
				// plus the days since that issue, rounded up. For example, 10 + 25 days gives 35 /
				// 7 = 5 weeks.
				age = (int) Math
						.ceil((Math.abs(ui.getDaysInCircPrevIssue()) + ABSDateUtils.getDaysBetween(
								ui.getLastIssueDate(), resValueDate)) / 7.0);
				break;

			case 2:
				age = ui.getWashesTotal();
				break;

			case 3:
				age = (int) Math.ceil(ABSDateUtils.getNoDaysInBetween(ui.getLastIssueDate(), resValueDate) / 7.0);
				break;

			default:
				break;
			}

			// An age of 0 gives the full 100 percent. Ages past the scheme's maximum range give 0,
			// and ages without a matching definition give 100.
			if (age != 0) {
				// determine this info from the resValueScheme
				final ResValSchemeDefinition def = rvs.getProperDefinition(age);
				if (def != null) {
					percentage = def.getCalculatedValue(age);
				} else if (rvs.getMaxResidualValueSchemeRange() > 0 && age > rvs.getMaxResidualValueSchemeRange()) {
					percentage = 0.0;
				} else
					// No definition found
					percentage = 100.0;
			} else {
				percentage = 100.00;
			}

			// The price is only reused if the previous item had the same key. prevPrice holds the
			// price from the general price list, or the fallback price, not the contract
			// replacement price.
			if (prevProductID == ui.getProductID() && prevSizeDefID == ui.getSizeDefinitionID()
					&& prevFinMethodID == ui.getFinishingMethodID() && prevCustomerID == ui.getCustomerID()) {
				price = prevPrice;

			} else {

				// Java gives && higher precedence than ||, so this is true when the history module
				// is off, or when it is on and the replacement price type is 1.
				useGeneralPriceList = !hasResidualValueHistory || hasResidualValueHistory
						&& rvs.getReplacementPriceType() == 1;
				price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), product, sizeDefinition,
						finishingMethod, lresValueDate, false);

				prevPrice = price;

				if (useGeneralPriceList) {
					// A zero price from the first lookup is retried with the final argument set to
					// true.
					if (price == 0) {
						price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), product,
								sizeDefinition, finishingMethod, lresValueDate, true);
						prevPrice = price;
					}
				} else {
					final ProductListPerCustomer plpc = new ProductListPerCustomer();
					plpc.setCustomer(customer);
					plpc.setProduct(product);
					plpc.setSizeDefinition(sizeDefinition);
					plpc.setFinishingMethod(finishingMethod);
					plpc.setResidualValueScheme(rvs);
					price = contractService.calculateActualReplacementPrice(plpc, ui.getHistReplacementPriceFirstUse(),
							ui.getHistReplacementPriceLastUse());
				}
			}
			amount = price * percentage / 100;

			prevProductID = ui.getProductID();
			prevSizeDefID = ui.getSizeDefinitionID();
			prevFinMethodID = ui.getFinishingMethodID();
			prevCustomerID = ui.getCustomerID();

			// flags
			String flagCode = ui.getUniqueItemFlagCode();

			final ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(flagCode);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			reportParams.add(rp);

			proxyPL.incrementBar();
		}

		// A trailing row with ID -1 is always appended, so it carries the route and chain bounds
		// together with the item rows.
		final ReportParam rp = new ReportParam(-1L);
		rp.setNumber5Value(0.0);
		rp.setNumber3Value(0.0);
		rp.setNumber2Value(maxRoute);
		rp.setNumber1Value(minRoute);
		rp.setStringValue(null);
		rp.setStringValue1(minChainCode);
		rp.setStringValue2(maxChainCode);
		reportParams.add(rp);
		proxyPL.incrementBar();

		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

	public long getResidualValueWithLinearDepreciation(UniqueItem ui, long resValueDate) {

		return scanService.getResidualValueWithLinearDepreciation(ui, ABSDateUtils.fromLongToDate(resValueDate));
	}

	@AbsTransactional(doCommit = true)
	public void completeRouteControlOutscanPerRoute(RouteControl rc) throws ServerArchipelException {

		SelectionCriteria sc = new SelectionCriteria();
		// Only active stock deliveries of this route control with deliverFrom equal to 2 are
		// matched.
		sc.addCondition("routeControl", 1, rc.getID(), 9);
		sc.addCondition("deliverFrom", 1, 2, 9);
		ArrayList deliveries = pdActiveStockDelivery.getCollection(sc);

		ArrayList pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(rc.getID());
		long statusID = appServerCache.getStatusID("PN", "20", getSession().getLocale());

		// Packing note lines are only marked as delivered when at least one delivery exists and
		// the route has outscan lines.
		if (deliveries != null && pnLines != null && !pnLines.isEmpty()) {
			for (Iterator it = deliveries.iterator(); it.hasNext();) {
				ActiveStockDelivery asd = (ActiveStockDelivery) it.next();
				// Deliveries with nothing delivered or substituted do not complete any packing
				// note line.
				if (asd.getQuantityDelivered() + asd.getQuantitySubstituted() > 0) {
					for (Iterator it2 = pnLines.iterator(); it2.hasNext();) {
						PackingNoteLine pnl = (PackingNoteLine) it2.next();
						// The match requires the same product, size and finishing method.
						// Deliveries without a finishing method never match.
						if (pnl.getProduct().getID() == asd.getProduct().getID()
								&& pnl.getSizeDefinition().getID() == asd.getSizeDefinition().getID()
								&& (asd.getFinishingMethod() != null && pnl.getFinishingMethod().getID() == asd
										.getFinishingMethod().getID())) {

							// Update the status of the Packing Note
							if (pnl.getPackingNote().getStatus().getCode().equals("10"))
								pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), statusID);

							pdPackingNoteLine.loadInfo(pnl);
							// The line is reloaded before it is stored, so the delivered amount is
							// set on its current data. The delivered amount is the standard amount
							// plus the variation amount.
							pnl.setDeliveredAmount(pnl.getStandardAmount() + pnl.getVariationAmount());
							pdPackingNoteLine.store(pnl);
						}
					}
				}
			}
		}
		// The packing status is raised to 3 but never lowered. The bulk put-up completed flag is
		// set even when no lines were matched.
		if (rc.getPackingstatus() < 3) {
			rc.setPackingstatus(3);
		}
		rc.setBulkPutUpRouteCompleted(true);
		pdRouteControl.store(rc);
	}
}
