/*
 * Creates a customer product line (PLPC) from a contract product and its parts list, then attaches
 * what the parts ask for. The main create method copies product data and a date range onto the
 * PLPC, inserts it to get its ID, links it to the contract product and lets the data layer update
 * it from the parts. Only then are the billing method 6 settings, budget protection and delivery
 * scheme written, since each keys on the new PLPC ID. Parts are fetched by position and type
 * through one helper, so a missing or mistyped part is skipped. Problems that do not stop the
 * creation become warnings on the progress listener when one is given.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.billing.bm6.PDPLPCBM6DelDays;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDPLPCBudgetProtection;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/**
 * Adds a contract product to a customer: the customer product line (PLPC) is created from the
 * contract product and its parts, linked to the contract product, and gets the billing method 6
 * settings, budget protection and delayed-even-exchange delivery scheme the contract asks for.
 * <p>
 * The parts list is read by position like everywhere else: 0 billing, 1 additional billing, 2 order
 * delivery, 3 miscellaneous, 4 budget protection, 5 image care, 6 pricing.
 */
@Service
public class AddContractProductToCustomerProcess implements MethodObject {

	/**
	 * Value of the order delivery part's delayed even exchange setting that asks for the
	 * customer's most frequent delivery scheme.
	 */
	private static final int DEE_MOST_FREQUENT_SCHEME = 7;

	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDCustomerBudgetProtection pdCustomerBudgetProtection;
	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDPLPCBM6 pdPlpcBm6;
	private PDPLPCBM6DelDays pdPLPCBM6DelDays;
	private PDProduct pdProduct;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Same as the full overload with no reference date, so the start is today or the later
	 * contract customer start, and with a new PLPC instead of a copy.
	 */
	public ProductListPerCustomer createAndInsertToDBProductListPerCustomer(ContractProduct cp, List<ContractProduct> productParts, ContractCustomer cc,
			ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		return createAndInsertToDBProductListPerCustomer(cp, productParts, cc, null, null, res, proxyPL);
	}

	/**
	 * Creates the PLPC, starting from a copy of the source PLPC when one is given. It starts on the
	 * reference date (today without one, but not before the contract customer's start) and ends with
	 * the contract product or the contract customer, whichever ends first.
	 */
	public ProductListPerCustomer createAndInsertToDBProductListPerCustomer(ContractProduct cp, List<ContractProduct> productParts, ContractCustomer cc,
			Date referenceDate, ProductListPerCustomer sourcePlpc, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		ProductListPerCustomer plpc = sourcePlpc != null ? (ProductListPerCustomer) sourcePlpc.makeCopy() : new ProductListPerCustomer();
		// The ID is reset so the copy carries none of the source's ID; the create call below
		// returns the new one.
		plpc.setID(-1);
		plpc.setCustomer(cc.getCustomer());
		Product product = cp.getProduct();
		// loadInfo fills the product in place, and the product fields copied below come from that
		// loaded product, so it must run first.
		pdProduct.loadInfo(product);
		plpc.setProduct(product);
		plpc.setSizeDefinition(cp.getSizeDefinition());
		plpc.setFinishingMethod(cp.getFinishingMethod());
		plpc.setSoilCountMethod(product.getSoilCountMethod());
		plpc.setWashProcess(product.getWashingProcess());
		plpc.setEANNumber(product.getEANNumber());
		plpc.setFinishingCode(product.getFinishingCode());
		plpc.setMaxWashes(product.getMaxWashes());
		// Returned quantity, soil weight and remark are reset so a copied source PLPC does not
		// carry them over.
		plpc.setQuantityReturned(0);
		plpc.setSoilWeight(0.0);
		plpc.setRemark(null);

		Date startDate = referenceDate != null ? referenceDate : Date.valueOf(LocalDate.now());
		// Example: with no reference date the start is today; a contract customer starting after
		// today moves the start to that later date, while an earlier contract start leaves today.
		if (cc.getStartDate() != null && cc.getStartDate().after(startDate)) {
			// A new java.sql.Date is built from the milliseconds so the PLPC does not share the
			// contract customer's mutable Date object.
			startDate = new Date(cc.getStartDate().getTime());
		}
		// The end starts at the system maximum date and is lowered by each earlier end date, so it
		// becomes the earliest of the contract product end, the contract customer end and the
		// maximum; a null end changes nothing.
		Date endDate = ABSDateUtils.getABSMaxDate();
		if (cp.getEndDate() != null && cp.getEndDate().before(endDate)) {
			endDate = new Date(cp.getEndDate().getTime());
		}
		if (cc.getEndDate() != null && cc.getEndDate().before(endDate)) {
			endDate = new Date(cc.getEndDate().getTime());
		}
		plpc.setDateActive(startDate);
		plpc.setDateInactive(endDate);
		plpc.setContractCustomerStartDate(cc.getStartDate());
		plpc.setContractCustomerEndDate(cc.getEndDate());
		// Budget protection is written later as its own PLPC record, so any value copied from the
		// source is cleared here.
		plpc.setPlpcBudgetProtection(null);

		// Without a ContractProductBilling at position 0 the PLPC keeps the billing method it
		// already had, the copied source's or the new object's.
		ContractProductBilling cpb = part(productParts, 0, ContractProductBilling.class);
		if (cpb != null) {
			plpc.setBillingMethod(cpb.getBillingMethod());
		}
		// The insert returns the new ID, which the link, the parts update, the billing method 6
		// settings, budget protection and delivery scheme all use as key.
		plpc.setID(pdProductListPerCustomer.create(plpc));

		ContractProductPLPC link = new ContractProductPLPC(cp.getID());
		link.setPlpc(plpc);
		pdContractProductPLPC.create(link);

		pdProductListPerCustomer.updatePLPCForContractProduct(plpc.getID(), productParts, cc);

		// Billing method 6 settings come from the billing part and the additional billing part,
		// with delivery days.
		createPLPCBM6IfNeeded(cpb, part(productParts, 1, ContractProductAddBilling.class), plpc, true);

		ContractProductBgProtection cpbgp = part(productParts, 4, ContractProductBgProtection.class);
		// Budget protection is added only when the part is present and the BUDGETPROTECTION module
		// is on.
		if (cpbgp != null && systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION)) {
			createPLPCBudgetProtection(cp, cpbgp, plpc, cc, res, proxyPL);
		}

		ContractProductOrderDelivery cpod = part(productParts, 2, ContractProductOrderDelivery.class);
		// Only a delayed even exchange value of 7 on the order delivery part triggers the scheme
		// lookup.
		if (cpod != null && cpod.getDelayedEvenExchange() == DEE_MOST_FREQUENT_SCHEME) {
			updatePLPCWithMostFrequentScheme(cc.getCustomer().getNumber(), cc.getCustomer().getID(), plpc.getID(), res, proxyPL);
		}
		return plpc;
	}

	private void createPLPCBudgetProtection(ContractProduct cp, ContractProductBgProtection cpbgp, ProductListPerCustomer plpc, ContractCustomer cc,
			ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection(cc.getCustomer().getID());
		// A customer without budget protection makes loadInfo throw NoDataFoundException; then no
		// record is created, and the warning, with an empty field list, is given only when the
		// contract asks for some component.
		try {
			pdCustomerBudgetProtection.loadInfo(customerBudgetProtection, false);
		} catch (NoDataFoundException e) {
			if (areAnyBPFieldsSetOnContractProduct(cpbgp)) {
				warn(proxyPL, MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"), cp.getProduct().getCode(), "",
						String.valueOf(cc.getCustomer().getNumber())));
			}
			return;
		}
		PLPCBudgetProtection plpcBGP = new PLPCBudgetProtection(plpc.getID());
		// The record is created even when some components are refused; those refused names go into
		// the warning.
		String notSet = setPLPCBudgetProtectionAndReturnNotSettedFields(cpbgp, plpcBGP, customerBudgetProtection);
		pdPLPCBudgetProtection.create(plpcBGP);
		if (!notSet.isEmpty()) {
			warn(proxyPL, MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"), cp.getProduct().getCode(), notSet,
					String.valueOf(cc.getCustomer().getNumber())));
		}
	}

	/**
	 * True when the contract product asks for any budget protection component.
	 */
	public boolean areAnyBPFieldsSetOnContractProduct(ContractProductBgProtection cpbgp) {
		// A percentage counts as requested whenever it is not exactly zero.
		return cpbgp != null && (cpbgp.isGarmentSetup() || cpbgp.isGarmentMaintenance() || cpbgp.isGarmentLoss() || cpbgp.isGarmentRepair()
				|| cpbgp.isGarmentEmblem() || cpbgp.getMmpSpecificPercentage() != 0 || cpbgp.getMLPSpecificPercentage() != 0
				|| cpbgp.getGarmentLossPercentage() != 0 || cpbgp.getMbyoPercentage() != 0);
	}

	/**
	 * Copies the contract product's budget protection to the PLPC as far as the customer's budget
	 * protection allows it; returns the components the contract asks for but the customer does not
	 * have, comma separated (empty when all were set).
	 */
	public String setPLPCBudgetProtectionAndReturnNotSettedFields(ContractProductBgProtection cpbgp, PLPCBudgetProtection plpcBGP,
			CustomerBudgetProtection customerBudgetProtection) {
		List<String> notSet = new ArrayList<>();
		// Example: the contract asks for garment loss but the customer lacks it, so the PLPC gets
		// false and "Garment loss" is listed; a request the customer allows, or no request, copies
		// the contract value.
		plpcBGP.setGarmentSetup(allowed(cpbgp.isGarmentSetup(), customerBudgetProtection.isGarmentSetup(), "Garment setup", notSet));
		plpcBGP.setGarmentMaintenance(allowed(cpbgp.isGarmentMaintenance(), customerBudgetProtection.isGarmentMaintenance(), "Garment maintenance", notSet));
		plpcBGP.setGarmentLoss(allowed(cpbgp.isGarmentLoss(), customerBudgetProtection.isGarmentLoss(), "Garment loss", notSet));
		plpcBGP.setGarmentRepair(allowed(cpbgp.isGarmentRepair(), customerBudgetProtection.isGarmentRepair(), "Garment repair", notSet));
		plpcBGP.setGarmentEmblem(allowed(cpbgp.isGarmentEmblem(), customerBudgetProtection.isGarmentEmblem(), "Garment emblem", notSet));
		plpcBGP.setMmpSpecificPercentage(percentage(cpbgp.getMmpSpecificPercentage(), customerBudgetProtection.getMaterialMaintenancePercentage() != 0,
				"Material maintenance percentage", notSet));
		plpcBGP.setMlpSpecificPercentage(percentage(cpbgp.getMLPSpecificPercentage(), customerBudgetProtection.getMaterialLossPercentage() != 0,
				"Material loss percentage", notSet));
		// This percentage is allowed by the customer's garment loss flag, not by a customer
		// percentage.
		plpcBGP.setGarmentLossPercentage(percentage(cpbgp.getGarmentLossPercentage(), customerBudgetProtection.isGarmentLoss(), "Garment loss percentage",
				notSet));
		plpcBGP.setMBYOPercentage(percentage(cpbgp.getMbyoPercentage(), customerBudgetProtection.getMBYOPercentage() != 0, "MBYO percentage", notSet));
		// Example: two refused components give "Garment setup, Garment repair"; none give an empty
		// string.
		return String.join(", ", notSet);
	}

	/**
	 * Returns the requested flag unless the customer lacks the component, in which case the name
	 * is recorded and false is returned.
	 */
	private static boolean allowed(boolean requested, boolean customerHas, String name, List<String> notSet) {
		if (requested && !customerHas) {
			notSet.add(name);
			return false;
		}
		return requested;
	}

	/**
	 * Same rule for percentages: a non-zero request the customer cannot take is recorded and
	 * becomes 0.
	 */
	private static double percentage(double requested, boolean customerHas, String name, List<String> notSet) {
		if (requested != 0 && !customerHas) {
			notSet.add(name);
			return 0;
		}
		return requested;
	}

	/**
	 * Creates the billing method 6 settings of the PLPC from the contract product's, when the
	 * contract bills with method 6 and the PLPC has none yet; with delivery days also their
	 * per-deliveries-per-week factors.
	 */
	public void createPLPCBM6IfNeeded(ContractProductBilling cpb, ContractProductAddBilling cpab, ProductListPerCustomer plpc, boolean withDeliveryDays)
			throws ServerArchipelException {
		// Nothing happens without a billing part, with a method other than 6, or when the PLPC
		// already has settings, so repeated calls do not add a second set.
		if (cpb == null || cpb.getBillingMethod() != 6 || pdPlpcBm6.existsPlpcBM6(plpc.getID())) {
			return;
		}
		ContractProductBM6 cpbm6 = cpb.getContractProductBM6();
		PLPCBM6 bm6 = new PLPCBM6(plpc.getID());
		// With no billing method 6 data on the billing part copyFactors leaves the new object as
		// constructed, and that row is still created.
		copyFactors(cpbm6, bm6);
		pdPlpcBm6.create(bm6);
		// One delivery day row is created per contract row, each tied to the PLPC both by ID and
		// by object.
		if (withDeliveryDays && cpbm6 != null && cpbm6.getDelDaysPerWeek() != null) {
			for (ContractProductBM6DelDays contractDays : cpbm6.getDelDaysPerWeek()) {
				PLPCBM6DelDays days = new PLPCBM6DelDays(plpc.getID());
				days.setProductListPerCustomer(plpc);
				days.setDeliveriesPerWeek(contractDays.getDeliveriesPerWeek());
				days.setCircInventoryMultiplier(contractDays.getCircInventoryMultiplier());
				days.setLoadPercentPerDay(contractDays.getLoadPercentPerDay());
				pdPLPCBM6DelDays.create(days);
			}
		}
	}

	/**
	 * The PLPC keeps billing method 6: its factors are taken over from the contract product's.
	 */
	public void updateForSameBM6(DTONumber2 oldPlpcInfo, ProductListPerCustomer plpc, ContractProductBM6 cpbm6) throws ServerArchipelException {
		// Without contract factors nothing changes; otherwise the existing settings are
		// overwritten, or created when loadInfo finds none.
		if (cpbm6 == null) {
			return;
		}
		PLPCBM6 bm6 = new PLPCBM6(plpc.getID());
		try {
			pdPlpcBm6.loadInfo(bm6, false);
		} catch (NoDataFoundException e) {
			copyFactors(cpbm6, bm6);
			pdPlpcBm6.create(bm6);
			return;
		}
		copyFactors(cpbm6, bm6);
		pdPlpcBm6.store(bm6);
	}

	/**
	 * Only these three factors are copied; a null source leaves the target as it is.
	 */
	private static void copyFactors(ContractProductBM6 from, PLPCBM6 to) {
		if (from == null) {
			return;
		}
		to.setInventoryMaintPerc(from.getInventoryMaintPerc());
		to.setOneOffPriceMultiplier(from.getOneOffPriceMultiplier());
		to.setDummyBillingMultiplier(from.getDummyBillingMultiplier());
	}

	/**
	 * Gives the PLPC the delivery scheme the customer uses most as delayed-even-exchange scheme; a
	 * customer without delivery schemes gets a warning.
	 */
	public void updatePLPCWithMostFrequentScheme(long customerNumber, long customerID, long plpcID, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		long deliverySchemeID = pdCustomerDeliveryScheme.getMostFrequentDeliverySchemeID(customerID);
		// A non-positive ID means the customer has no scheme; the PLPC then keeps its current
		// value and only a warning is given.
		if (deliverySchemeID <= 0) {
			warn(proxyPL, MessageFormat.format(res.getString("msgNoDeliverySchemeForDEE"), String.valueOf(customerNumber)));
			return;
		}
		// The scheme ID is written straight into the PLPC's DEEDELIVERYSCHEME_ID column as a
		// numeric SQL value.
		pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "DEEDELIVERYSCHEME_ID", plpcID, Long.valueOf(deliverySchemeID), java.sql.Types.NUMERIC);
	}

	private static void warn(ProxyCallbackProgressListener proxyPL, String message) {
		// Warnings are dropped when no listener is passed.
		if (proxyPL != null) {
			proxyPL.setWarningMessage(message);
		}
	}

	private static <T> T part(List<ContractProduct> parts, int index, Class<T> type) {
		// Returns null for a null list, an index past the end or a part of another type, so
		// callers need only a null check; a list of size 3 gives null for index 4.
		if (parts == null || parts.size() <= index) {
			return null;
		}
		Object part = parts.get(index);
		return type.isInstance(part) ? type.cast(part) : null;
	}
}
