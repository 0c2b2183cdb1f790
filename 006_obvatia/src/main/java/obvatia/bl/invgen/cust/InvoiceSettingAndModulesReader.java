/*
 * Answers the invoice generators' questions about system settings, licensed modules and the
 * plant's company from caches that are filled on first request. Most getters read an integer
 * setting and turn it into a flag by comparing it with 1. Other getters return the raw integer or
 * string value. A setting that fails to load is logged and replaced by 0, false or an empty
 * string, and that replacement is cached for the rest of the instance's life. Two arrays for the
 * invoice quantity columns are built lazily. Company checks compare a customer code with the
 * company short name.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The system settings and licensed modules an invoice run looks at, read through the settings
 * manager of the session's plant. A value is read once per run (the reader is made per run) and
 * kept, so one run sees one state of the settings.
 */
@Service
@Scope("prototype")
public class InvoiceSettingAndModulesReader implements MethodObject {

	/** Number of quantity columns an invoice layout can have. */
	private static final int INVOICE_COLUMNS = 20;

	/**
	 * Integer settings are stored under their plain name, boolean settings under "B:" plus the
	 * name, and strings under "S:" plus the name. This way a name read as two different types
	 * never hands back the other type's cached value, which would fail the cast.
	 */
	private final Map<String, Object> settings = new HashMap<>();
	/**
	 * Module flags are cached per module, so each is looked up at most once per instance.
	 */
	private final Map<ABSModules, Boolean> modules = new HashMap<>();
	/**
	 * These arrays stay null until their getter first builds them; later calls return the same
	 * array instance.
	 */
	private String[] descColumn;
	private int[] lineNoForColumn;

	public int getIntSystemSetting(String name) {
		// The value stored under the plain name is cast to Integer, so this key must only ever be
		// filled by this method.
		return (Integer) settings.computeIfAbsent(name, n -> {
			try {
				return getIntSettingValue(n);
			} catch (ServerArchipelException e) {
				// The failure is logged and 0 is cached in place of the value, so the setting
				// counts as 0, and thus off for the "== 1" checks, without being read again.
				ExceptionHandlerServer.writeExceptionToLog(e, "Setting " + n);
				return 0;
			}
		});
	}

	public boolean getBooleanSystemSetting(String name) {
		return (Boolean) settings.computeIfAbsent("B:" + name, n -> {
			try {
				// The lambda uses name rather than n because n carries the "B:" prefix, which is
				// not part of the setting's name.
				return getBooleanSettingValue(name);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.writeExceptionToLog(e, "Setting " + name);
				// A failed read counts as false for the rest of the instance's life.
				return Boolean.FALSE;
			}
		});
	}

	private String getStringSystemSetting(String name) {
		return (String) settings.computeIfAbsent("S:" + name, n -> {
			try {
				String value = getStringSettingValue(name);
				// A null value is stored as "", because computeIfAbsent does not keep null
				// results, and callers such as getDescColumn call split on the value.
				return value == null ? "" : value;
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.writeExceptionToLog(e, "Setting " + name);
				return "";
			}
		});
	}

	@Override
	public boolean hasModule(ABSModules module) {
		// Overrides the interface's default lookup only to cache it: the first call for a module
		// asks MethodObject's own hasModule, and later calls read the map.
		return modules.computeIfAbsent(module, MethodObject.super::hasModule);
	}

	private boolean isCompany(CustomerCode code) {
		// The comparison ignores case, and the code's getCode() must not be null.
		return code.getCode().equalsIgnoreCase(getCompanyShortName());
	}

	// ---- settings

	public int getDEBUG_LEVEL() {
		// Like every integer setting here, it reads as 0 when it could not be loaded.
		return getIntSystemSetting("DEBUG_LEVEL");
	}

	/** @return the tax definition of the plant, e.g. "US" for American state, county and city taxes */
	public String getTaxDefinition() {
		return getStringSystemSetting("TAXDEFINITION");
	}

	public boolean isZeroLines() {
		// Only the value 1 turns on a flag like this one. Any other value, including the 0 used
		// after a failed read, means off.
		return getIntSystemSetting("ZEROAMOUNTINVOICELINES") == 1;
	}

	public boolean isDeliveryDaysUS() {
		return getIntSystemSetting("DELIVERYDAYS_US") == 1;
	}

	public boolean isSqOnWearerLevel() {
		return getIntSystemSetting("SQONWEARERLEVEL") == 1;
	}

	public boolean isUseLegalNameBillTo() {
		return getIntSystemSetting("USELEGALNAMEBILLTO") == 1;
	}

	public boolean isUseLegalNameDelTo() {
		return getIntSystemSetting("USELEGALNAMEDELTO") == 1;
	}

	public int getCreditSqueezeType() {
		return getIntSystemSetting("CREDITSQUEEZETYPE");
	}

	public boolean isCreditSqueezeToAR() {
		return getIntSystemSetting("CREDITSQUEEZETOAR") == 1;
	}

	public int getNoRentOnDeliveryStop() {
		return getIntSystemSetting("NORENTONDELIEVERYSTOP");
	}

	public boolean isOnlyMinAmountInvoice() {
		return getIntSystemSetting("ONLYMINAMOUNTINVOICE") == 1;
	}

	public boolean isRecOnSiteInventory() {
		return getIntSystemSetting("RECORDONSITEINVENTORY") == 1;
	}

	public boolean isUseTurnoverGroup() {
		return getIntSystemSetting("USETURNOVERGROUP") == 1;
	}

	public int getRoundTotalAmntInvoice() {
		return getIntSystemSetting("ROUNDTOTALINVOICEAMNT");
	}

	public boolean isSetPricePerChange() {
		return getIntSystemSetting("SETPRICEPERCHANGE") == 1;
	}

	public int getWeightDecimals() {
		return getIntSystemSetting("WEIGHTDECIMALSMANUALINPUT");
	}

	public boolean isInvoiceCollapseModels() {
		return getIntSystemSetting("INVCOLLAPSEMODELS") == 1;
	}

	public int getInvoiceInsuranceMethod() {
		return getIntSystemSetting("INVOICEINSURANCEMETHOD");
	}

	public int getWeeksWarnLossCharge() {
		return getIntSystemSetting("WEEKSWARNLOSSCHARGE");
	}

	public int getInvoicePriceDeterminationMethod() {
		return getIntSystemSetting("INVPRICEDETERMMETHOD");
	}

	public boolean isCheckInvoicedBU() {
		return getIntSystemSetting("CHECKINVOICEBUSINESSUNIT") == 1;
	}

	public boolean isNETPRICEONINVOICE() {
		return getIntSystemSetting("NETPRICEONINVOICE") == 1;
	}

	public boolean isSsChargeWashCOGChangesWeek() {
		return getIntSystemSetting("CHARGEWASHCOGCHGWEEK") == 1;
	}

	public boolean isSsChargeWashChangesWeek() {
		return getIntSystemSetting("CHARGEWASHCHGWEEK") == 1;
	}

	public int getChangesWeekRelatedToMax() {
		return getIntSystemSetting("CHANGESWEEKRELATEDTOMAX");
	}

	public boolean isChargeSoilOnDelDate() {
		return getIntSystemSetting("CHARGESOILWGHTONDELDATE") == 1;
	}

	public int getUnderUseMethod() {
		return getIntSystemSetting("UNDERUSEMETHOD");
	}

	public int getInAdvancePriceDate() {
		return getIntSystemSetting("INADVANCEPRICEDATE");
	}

	public int getClientInvoicedBasedOn() {
		return getIntSystemSetting("CLIENTINVOICEDBASEDON");
	}

	public int getInvoiceInactiveCPLProducts() {
		return getIntSystemSetting("INVOICEINACTIVECPLPRODUCT");
	}

	public int getLossForPoolMethod() {
		return getIntSystemSetting("LOSSFORPOOLMETHOD");
	}

	public int getAcceptGiroFormat() {
		return getIntSystemSetting("ACCEPTGIROFORMAT");
	}

	public int getGarmentInsuranceBillDay() {
		return getIntSystemSetting("GARMENTINSURANCEBILLDAY");
	}

	public boolean isRouteObligated() {
		return getIntSystemSetting("ROUTEOBLIGATED") == 1;
	}

	public int getSettingEmblemsOnSalesNote() {
		return getIntSystemSetting("EMBLEMSONSALESNOTE");
	}

	public boolean isRecordPassiveTruckStock() {
		return getIntSystemSetting("RECORDPASSIVETRUCKSTOCK") == 1;
	}

	public long getSoldFromTruckStockID() {
		// The integer setting is widened to a long ID, so it can never exceed the int range.
		return getIntSystemSetting("SOLDFROMTRUCKSTOCK");
	}

	public long getSoldFromStockID() {
		return getIntSystemSetting("SOLDFROMSTOCK");
	}

	public boolean isbFinalizeZeroAmount() {
		return getIntSystemSetting("FINALIZEZEROAMTINVOICES") == 1;
	}

	public String getWeightUnit() {
		// Returns "" rather than null when the setting is empty or could not be read.
		return getStringSystemSetting("WEIGHTUNIT");
	}

	public boolean isDeleteZeroLines() {
		return getIntSystemSetting("DELETEZEROLINES") == 1;
	}

	public int getDirectInvoiceHandlingCharges() {
		return getIntSystemSetting("DIRECTINVHANDLINGCHARGES");
	}

	public boolean isChargeReplacedProduct() {
		return getIntSystemSetting("CHARGEREPLACEDPRODUCT") == 1;
	}

	public int getBm4BillOnBDayOnly() {
		return getIntSystemSetting("BM4BILLONBDAYONLY");
	}

	/** @return true when billing method 4 is billed on billing days only and the billing method is 4 */
	public boolean isBM4AndSSBm4BillOnBDayOnly(int billingMethod) {
		// The billing method is tested first, so the setting is read and cached only for billing
		// method 4.
		return billingMethod == 4 && getBm4BillOnBDayOnly() == 1;
	}

	public boolean isFreeOfChargeInCplPerDate() {
		return getIntSystemSetting("FREEOFCHARGEINCPLPERDATE") == 1;
	}

	public boolean isSettlementActive() {
		return getIntSystemSetting("SETTLEMENTACTIVE") == 1;
	}

	public boolean isFullUseDeliveryNote() {
		return getIntSystemSetting("FULLUSEDELIVERYNOTE") == 1;
	}

	public boolean isPackingNoteObligated() {
		return getIntSystemSetting("PACKINGNOTEOBLIGATED") == 1;
	}

	public int getSizeSpecialChargeOptions() {
		return getIntSystemSetting("SIZESPECIALCHARGEOPTIONS");
	}

	public int getCoefficientCalculationSS() {
		return getIntSystemSetting("COEFFICIENTCALCULATION");
	}

	public boolean isSpecialChargeDelPerPieceRent() {
		return getIntSystemSetting("SPECCHARGEDELPERPIECERENT") == 1;
	}

	public boolean isSsCogEnabled() {
		return getIntSystemSetting("COGENABLED") == 1;
	}

	public int getBm3RentBasedOnRQA() {
		return getIntSystemSetting("BM3RENTBASEDONRQA");
	}

	public int getSettingInternalBusinessUnit() {
		return getIntSystemSetting("INTERNALBUSINESSUNIT");
	}

	public boolean isBpGarmentEmblemProtection() {
		return getIntSystemSetting("BPGARMENTEMBLEMPROTECTION") == 1;
	}

	public boolean isInvoiceFuturePrice() {
		return getIntSystemSetting("INVOICEFUTUREPRICE") == 1;
	}

	public int getChargeReplacement() {
		return getIntSystemSetting("CHARGEREPLACEMENT");
	}

	public int getBm2TemporaryStopRentSetting() {
		return getIntSystemSetting("BM2TEMPSTOPRENT");
	}

	public int getChangesPerWeekPricing() {
		return getIntSystemSetting("CHANGESPERWEEKPRICING");
	}

	public int getInsuranceLossWarningSS() {
		return getIntSystemSetting("INSURANCELOSSWARNING");
	}

	public int getlossChargeInventoryType() {
		return getIntSystemSetting("LOSSCHARGEINVENTORYTYPE");
	}

	public int getWarnLossPeriod() {
		return getIntSystemSetting("WARNLOSSPERIOD");
	}

	public int getUseLossWarnPeriodEndCust() {
		return getIntSystemSetting("USELOSSWARNPERIODENDCUST");
	}

	public boolean isWashOnWearerLevel() {
		return getIntSystemSetting("WASHONWEARERLEVEL") == 1;
	}

	public int getSsSpcChargePerDelNot() {
		return getIntSystemSetting("SPCCHARGEPERDELNOTE");
	}

	/** @return the description printed for each invoice quantity column, from INVOICECOLUMNDESC (separated by ;) */
	public String[] getDescColumn() {
		if (descColumn == null) {
			descColumn = new String[INVOICE_COLUMNS];
			// With an empty setting, split gives one empty part, so every column description ends
			// up as "".
			String[] parts = getStringSystemSetting("INVOICECOLUMNDESC").split(";");
			for (int i = 0; i < INVOICE_COLUMNS; i++) {
				// Parts beyond the 20 columns are ignored, and missing ones become "". For
				// example, "Mon; Tue" gives "Mon" and "Tue" followed by 18 empty descriptions.
				descColumn[i] = i < parts.length ? parts[i].trim() : "";
			}
		}
		return descColumn;
	}

	/** @return the invoice line sequence of each quantity column: column n is printed on line n + 1 */
	public int[] getLineNoForColumn() {
		if (lineNoForColumn == null) {
			// Built once from the column count; it does not depend on any setting.
			lineNoForColumn = new int[INVOICE_COLUMNS];
			for (int i = 0; i < INVOICE_COLUMNS; i++) {
				lineNoForColumn[i] = i + 1;
			}
		}
		return lineNoForColumn;
	}

	// ---- modules

	public boolean hasUnderUseModule() {
		// Each module getter goes through the cached hasModule, so repeated checks in a run do not
		// query the module list again.
		return hasModule(ABSModules.UNDERUSE);
	}

	public boolean isModuleWashChangesPerWeek() {
		return hasModule(ABSModules.WASHCHANGESPERWEEK);
	}

	public boolean isModuleModuleMasterAccountManagement() {
		return hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
	}

	public boolean isModuleBDE() {
		return hasModule(ABSModules.BDE);
	}

	public boolean isModuleCorrectionsInvoicesInAdvance() {
		return hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE);
	}

	public boolean isRentBasedOnMax() {
		return hasModule(ABSModules.RENTBASEDONMAX);
	}

	public boolean isInvoicePerActivity() {
		return hasModule(ABSModules.INVOICEPERACTIVITY);
	}

	public boolean isModuleBM2Excess() {
		return hasModule(ABSModules.BM2EXCESS);
	}

	public boolean isModuleRELATEDLOANBILLING() {
		return hasModule(ABSModules.RELATEDLOANBILLING);
	}

	public boolean isModuleInvoiceCurrency() {
		return hasModule(ABSModules.INVOICECURRENCY);
	}

	public boolean isModulePWBRent() {
		return hasModule(ABSModules.PWBRENT);
	}

	public boolean isModuleMERCHANDISEBUYOUTCHARGE() {
		return hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}

	public boolean isModuleBudgetProtection() {
		return hasModule(ABSModules.BUDGETPROTECTION);
	}

	public boolean isModuleBudgetProtectionMLP() {
		return hasModule(ABSModules.BUDGETPROTECTIONMLP);
	}

	public boolean isModuleDeliveredQtyPerInventory() {
		return hasModule(ABSModules.DELIVEREDQTYPERINVENTORY);
	}

	public boolean isModuleCUSTOMERAUDITREPORTS() {
		return hasModule(ABSModules.CUSTOMERAUDITREPORTS);
	}

	public boolean isModulePWBBasis() {
		return hasModule(ABSModules.PWBBASIS);
	}

	public boolean hasModuleDirectInvoiceAllServices() {
		return hasModule(ABSModules.DIRECTINVOICEALLSERVICES);
	}

	public boolean isModuleFAKT() {
		return hasModule(ABSModules.FAKT);
	}

	public boolean isModuleUNFCustom() {
		return hasModule(ABSModules.UNFCUSTOM);
	}

	public boolean isModuleChargeSpecialSize() {
		return hasModule(ABSModules.CHARGESPECIALSIZE);
	}

	public boolean isModuleInvoicePriceAudit() {
		return hasModule(ABSModules.INVOICEPRICEAUDIT);
	}

	public boolean isModuleImageCare() {
		return hasModule(ABSModules.IMAGECARE);
	}

	public boolean isModuleAUJCustom() {
		return hasModule(ABSModules.AUJCUSTOM);
	}

	public boolean isModuleSRCRENT() {
		return hasModule(ABSModules.SRCRENT);
	}

	public boolean isModuleCustomGarmentCharge() {
		return hasModule(ABSModules.CUSTOMGARMENTCHARGE);
	}

	public boolean isModuleCustomerInsurancePriceProduct() {
		return hasModule(ABSModules.CUSTOMERINSURANCEPRICEPRODUCT);
	}

	public boolean isModuleHeavySoil() {
		return hasModule(ABSModules.HEAVYSOIL);
	}

	public boolean isModuleVariableServices() {
		return hasModule(ABSModules.VARIABLESERVICES);
	}

	// ---- company

	public boolean isCustomerBNL() {
		// Each company check compares the plant's company short name, ignoring case, with the
		// given customer code.
		return isCompany(CustomerCode.BNL);
	}

	public boolean isForCompanyLLG() {
		return isCompany(CustomerCode.LLG);
	}

	public boolean isForCompanyWMU() {
		return isCompany(CustomerCode.WMU);
	}

	public boolean isForCompanyPCO() {
		return isCompany(CustomerCode.PCO);
	}

	public boolean isForCompanySMG() {
		return isCompany(CustomerCode.SMG);
	}

	public boolean isDatabasecodeURM() {
		return isCompany(CustomerCode.URM);
	}
}
