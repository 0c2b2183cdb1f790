package obvatia.bl.contract;

import obvatia.bl.GenericService;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerCostReportPrice;
import obvatia.dal.customer.PDMatOrderingInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSizeType;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOContractInfoForPLPC;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDCustomer pdCustomer;
	private PDProduct pdProduct;
	private PDSizeType pdSizeType;
	private PDRouteAssistantTransaction pdRouteAssistantTransaction;
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private PDGarmentDispenser pdGarmentDispenser;
	private PDGDTransaction pdGDTransaction;
	private PDMatOrderingInfo pdMatOrderingInfo;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductSize pdProductSize;
	private PDCustomerActivities pdCustomerActivities;
	private PDContractProduct pdContractProduct;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDCustomerCostReportPrice pdCustomerReportPrice;
	private PDSpecialCharge pdSpecialCharge;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDPLPCBM6 pdPLPCBM6;

	private AppServerCache appServerCache;

	public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List sdlLines, MatOrderingInfo matInfo, long routeAssistantTransactionID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
		// The existence check has to run before create() below, because the new row would
		// otherwise always make it true. Its result decides whether the type 30 dispenser
		// transaction is written.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID());
		pdCustomer.loadInfo(plpc.getCustomer());
		// Creates the supporting customer activity records before the PLPC row, so that the
		// process business unit lookups used for dispenser transactions can find them.
		customerService.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());
		if (updateActualCostReportPrice) {
			pdCustomerReportPrice.getActualPrice(plpc.getID(), Date.valueOf(LocalDate.now()));
		}
		if (loadContractCode) {
			DTOContractInfoForPLPC contractInfoForPLPC = pdProductListPerCustomer.getContractInfoForPLPC(plpc.getID());
			plpc.setContractCode(contractInfoForPLPC != null ? contractInfoForPLPC.getContractCode() : null);
		}
		long id = pdProductListPerCustomer.create(plpc);
		addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getCustomer().getLinenDeliveryDays());
		if (routeAssistantTransactionID > 0) pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransactionID, plpc);
		ArrayList<StandardDeliveryLine> sdlLinesNew = reorganiseSDL(sdlLines);
		if (sdlLinesNew != null && !sdlLinesNew.isEmpty()) {
			Iterator<StandardDeliveryLine> it = sdlLinesNew.iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl = it.next();
				// Only lines with ID -1 are inserted and linked to the new PLPC id. Lines that
				// already have an ID are left as they are.
				if (sdl.getID() == -1) {
					sdl.setProductListPerCustomerID(id);
					// if plpc.uniqueLocation == true and plpc.location != null then override sdl.location with plpc.location
					if (plpc.isUniqueLocation() && plpc.getLocation() != null) {
						sdl.setLocation(plpc.getLocation());
					} else if ((sdl.getLocation() == null || "".equalsIgnoreCase(sdl.getLocation().trim())) && plpc.getLocation() != null) {
						// else if sdl.location == null || sdl.location.trim() = "" && plpc.location != null then also override sdl.location with plpc.location
						sdl.setLocation(plpc.getLocation());
					}
					addStandardDeliveryLine(sdl, false);
				}
			}
		}
		if (plpc.getCustomer().isUsesGarmentDispenser()) {
			List<CustomerGarmentDispenser> cgds = pdCustomerGarmentDispenser.getAllDispensersForCustomer(plpc.getCustomer().getID(), -1);
			for (CustomerGarmentDispenser cgd : cgds) {
				pdProduct.loadInfo(plpc.getProduct());
				if (plpc.getProduct().getTypeOfMerchandise() == 2) {
					pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
					if (!bExists) {
						pdCustomerGarmentDispenser.loadInfo(cgd);
						String sizeType = null;
						if (cgd.getInterfaceI() == 6 || cgd.getInterfaceI() == 5) {
							sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
						}
						// Type 30 is written once per dispenser, and only when the product was not
						// yet on the customer's list before this call. Interface 2 gets the
						// concrete size code unless the size is "*"; interfaces 5 and 6 get the
						// product's size type code; any other interface gets null.
						createGDTransaction(30, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(), cgd.getSequenceNumber(), (cgd.getInterfaceI() == 2 && plpc.getSizeDefinition() != null && !"*".equals(plpc.getSizeDefinition().getCode()) ? plpc.getSizeDefinition().getCode() : sizeType), "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
					if (plpc.getSizeDefinition().getCode().equals("*")) {
						// size "*" stands for all sizes: one transaction per defined size of the product
						List<ProductSize> sizes = pdProductSize.loadAll(plpc.getProduct().getID());
						if (sizes != null) {
							Iterator<ProductSize> it = sizes.iterator();
							while (it.hasNext()) {
								ProductSize productSize = it.next();
								if (!productSize.getCode().equals("*")) {
									pdCustomerGarmentDispenser.loadInfo(cgd);
									// Prefers the legacy size code when one is set. The "*" entry
									// itself is skipped, so only concrete sizes get a type 33
									// transaction. For example, sizes "*", S and M give two
									// transactions.
									createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(), cgd.getSequenceNumber(), (productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode()), "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
								}
							}
						}
					} else {
						createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(), cgd.getSequenceNumber(), (plpc.getSizeDefinition().getLegacySizeCode() != null ? plpc.getSizeDefinition().getLegacySizeCode() : plpc.getSizeDefinition().getCode()), "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
				}
			}
		}
		if (matInfo != null) {
			pdMatOrderingInfo.createInfo(matInfo);
		}
		//if product selected for this PLPC is contracted, then create ContractProductPLPC instance
		if (hasModuleContractManagement() && plpc.getCustomer().getContractUsage() == 1) {
			ContractProductPLPC contractProductPLPC = new ContractProductPLPC();
			// Links the new PLPC to the contract product matching customer, product, size and
			// finishing method. Nothing is stored when no match gives a positive id.
			contractProductPLPC.setID(pdContractProduct.getContractProductForPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			if (contractProductPLPC.getID() > 0) {
				contractProductPLPC.setPlpc(new ProductListPerCustomer(id));
				pdContractProductPLPC.create(contractProductPLPC);
			}
		}
		DTONumber dtoIDandMessage = new DTONumber(id);
		if (hasModuleBillingMethod6() && plpc.getBillingMethod() == 6) {
			pdPLPCBM6.load(plpc.getPlpcBM6());
			String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation(plpc.getPlpcBM6());
			// The delivery variation recalculation is skipped only when the standard delivery
			// quantity recalculation returns that specific error. Any other message still lets it
			// run.
			if (!messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage())) {
				// recalculate the delivery variations unless the standard delivery quantity recalculation failed
				pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(), "createWeeklyUsage");
			}
			// The BM6 message travels back to the caller in the name field of the returned DTO. It
			// stays unset for other billing methods.
			dtoIDandMessage.setName(plpc.getPlpcBM6().getMessageQMG());
		}
		return dtoIDandMessage;
	}

	/**
	 * Adds the multi-delivery-day special charge at most once per customer, and only for billing
	 * method 6 with more than one delivery day. Errors are passed to the handler and not rethrown,
	 * so PLPC creation goes on.
	 */
	public void addCustomerSpecialChargePerDelDaysForBM6(ProductListPerCustomer plpc, List<DeliveryDay> deliveryDays) {
		try {
			// if module switch BillingMethod6 and if billingMethod6 and if delivery days are > 1 => search special charge PER DEL DAYS and create instance of cust specialCharge per del days
			if (hasModuleBillingMethod6() && plpc.getBillingMethod() == 6
					&& deliveryDays != null && deliveryDays.size() > 1
					&& pdCustomerSpecialCharge.existsCustomerSpecialChargeForBM6(plpc.getCustomerID()) == false) {
				// The special charge is chosen by the number of delivery days. A result of zero or
				// less means none is defined, and nothing is created.
				long specialChargeID = pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveryDays.size());
				if (specialChargeID > 0) {
					CustomerSpecialCharge newBm6DelDaysSC = new CustomerSpecialCharge(plpc.getCustomerID(), new SpecialCharge(specialChargeID));
					newBm6DelDaysSC.setBusinessUnit(getSession().getCurrentBusinessUnit());
					// 'I' marks the record for insertion by storeCustomerSpecialCharge.
					newBm6DelDaysSC.setDbFlag('I');
					pdCustomerSpecialCharge.storeCustomerSpecialCharge(plpc.getCustomerID(), List.of(newBm6DelDaysSC));
				}
			}
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Returns copies of the given lines with their related lines flattened in. Related lines that
	 * match an existing entry by equalsOnUniqueIndex are skipped, so each unique line appears
	 * once. Every copy has its related lines cleared. Returns null for a null or empty input.
	 */
	private ArrayList<StandardDeliveryLine> reorganiseSDL(List sdlLines) {
		if (sdlLines != null && !sdlLines.isEmpty()) {
			ArrayList<StandardDeliveryLine> sdlLinesNew = new ArrayList<StandardDeliveryLine>();
			Iterator<StandardDeliveryLine> it = sdlLines.iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl = it.next();
				StandardDeliveryLine sdlNew = (StandardDeliveryLine) sdl.makeCopy();
				sdlNew.setAllRelatedLines(null);
				sdlLinesNew.add(sdlNew);
			}
			// The second pass runs only after every top-level line has been copied. That way a
			// related line that is also top-level is found and not added twice, whatever the input
			// order.
			it = sdlLines.iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl = it.next();
				if (sdl.getAllRelatedLines() != null) {
					Iterator<StandardDeliveryLine> it1 = sdl.getAllRelatedLines().iterator();
					while (it1.hasNext()) {
						StandardDeliveryLine sdl1 = it1.next();
						boolean notFound = true;
						Iterator<StandardDeliveryLine> itx = sdlLinesNew.iterator();
						while (itx.hasNext()) {
							StandardDeliveryLine sdlx = itx.next();
							if (sdl1.equalsOnUniqueIndex(sdlx)) {
								notFound = false;
								break;
							}
						}
						if (notFound) {
							StandardDeliveryLine sdlNew = (StandardDeliveryLine) sdl1.makeCopy();
							sdlNew.setAllRelatedLines(null);
							sdlLinesNew.add(sdlNew);
						}
					}
				}
			}
			return sdlLinesNew;
		}
		return null;
	}

	public GDTransaction createGDTransaction(int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {
		// Passes -1 as the business unit id, so the session's current business unit is used.
		return createGDTransaction(-1L, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
	}

	public void createGDTransaction(int type, Customer customer, String productCode, int interfaceI, int seqNum, String sizeCode, String productDescription, Date productTransactionDate, long productID) throws ServerArchipelException {
		// The dispenser code is looked up first, so a customer without a matching dispenser raises
		// msgNoGarmDisenser before anything is stored.
		String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customer.getID(), interfaceI, seqNum, false);
		if (gdCode == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser"));
		}
		// The business unit comes from the customer's process activity for this product. When it
		// is not positive, the overload below falls back to the session's current business unit.
		long buID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), productID);
		GDTransaction gdTransaction = createGDTransaction(buID, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
		gdTransaction.setGarmentDispenserCode(gdCode);
		pdGDTransaction.create(gdTransaction);
	}

	public GDTransaction createGDTransaction(long buID, int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {
		GDTransaction gdTransaction = new GDTransaction();
		// A buID of zero or less selects the session's current business unit.
		gdTransaction.setBusinessUnit(buID > 0 ? new BusinessUnit(buID) : getSession().getCurrentBusinessUnit());
		gdTransaction.setCustomer(customer);
		gdTransaction.setGdTransactionType(type);
		gdTransaction.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
		gdTransaction.setExportDate(null);
		gdTransaction.setAcceptDate(null);
		// New transactions start in status "10" of the "GD" status group, looked up in the cache
		// for the session locale.
		gdTransaction.setStatus(new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		gdTransaction.setWearerNumber(0L);
		gdTransaction.setWearerName(null);
		gdTransaction.setWearerDateActive(null);
		gdTransaction.setWearerDateInactive(null);
		gdTransaction.setDepartmentNumber(0L);
		gdTransaction.setCardNumber(null);
		gdTransaction.setSex(null);
		gdTransaction.setFunctionCode(null);
		gdTransaction.setPrimaryID(null);
		gdTransaction.setLastIssueDate(null);
		gdTransaction.setProductCode(productCode);
		gdTransaction.setSizeCode(sizeCode);
		gdTransaction.setGradeCode(null);
		gdTransaction.setNumberOfWashings(0L);
		gdTransaction.setCredit(0);
		gdTransaction.setChangesPerWeek(0);
		gdTransaction.setPersonalizedItem(false);
		gdTransaction.setWearerFirstName(null);
		gdTransaction.setProductDescription(productDescription);
		gdTransaction.setProductTransactionDate(productTransactionDate);
		// The garment dispenser code is checked here, before it is returned to the caller, so a
		// transaction is never handed back without one.
		if (gdTransaction.getGarmentDispenserCode() == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser"));
		}
		return gdTransaction;
	}
}
