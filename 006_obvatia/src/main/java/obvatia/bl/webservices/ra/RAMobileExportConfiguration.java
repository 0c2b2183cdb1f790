/*
 * Builds the flat list of name/value settings that a Route Assistant mobile device downloads.
 * Plant-wide options and module flags come from the inherited RouteAssistantMobileBasicWS state,
 * one device's own options from pdMobileDevice, ID code lengths from pdUniqueIdConfiguration and
 * two reason-code IDs from HelperService. Each value is turned into text and wrapped in a
 * ConfigurationDTO with a numeric third argument, then appended in a fixed order to a single
 * LinkedList. The public export method drives the whole sequence and calls the two private
 * reason-code helpers, which add to the same list. Any failure in the main sequence aborts the
 * export as a WebServicesException, while the helpers only log and skip their own entry.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.garment.MobileDevice;
import obvatia.dto.ra.ConfigurationDTO;
import obvatia.dto.ra.ConfigurationDetailDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container hand out a new instance on each lookup rather than
 * one shared singleton.
 */
@Service
@Scope("prototype")
public class RAMobileExportConfiguration extends RouteAssistantMobileBasicWS {

	/**
	 * Returns one ConfigurationDTO per setting, in insertion order. raVersion only decides whether
	 * the IDCodeLengths entry is sent, which happens below 601. mobileDeviceID selects the device
	 * whose own options are appended. Nothing is returned partially: on any exception the
	 * half-built list is dropped and a WebServicesException is thrown instead.
	 */
	public List<ConfigurationDTO> exportConfigurationInfoForMobileUser(double raVersion, long mobileDeviceID) throws WebServicesException {
		// Entries are only ever appended, never removed or reordered, so the returned order is
		// exactly the order of the statements below.
		List<ConfigurationDTO> configurationList = new LinkedList<>();

		writeMessage("Export Configuration information!", 2);

		// Every read of configuration sits inside this one try, so a failure in any getter, lookup
		// or chained call ends up in the single catch at the end.
		try {
			ConfigurationDTO configDTO = null;


			// Boolean flags become "true" or "false" through Boolean.toString, and counters become
			// decimal text through Integer.toString, so every value handed to the DTO is a string
			// whatever its source type.
			configDTO = new ConfigurationDTO("SETTLEMENTADJDELIVERQTY", Boolean.toString(hasSettlementAdjDelQty()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAGARMENTORDER", Boolean.toString(isGarmentOrdering()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("WEARERINVENTPRICE", Boolean.toString(hasWearerInvPrice()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("LAUNDRYCODE", getLaundryCode(), 3);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAINVOICEADJUST", Boolean.toString(isAllowInvoiceAdjust()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("DEFAULTWEARERNR", Integer.toString(getDefaultWearerNr()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAVOICERECORDING", Boolean.toString(hasVoiceRecording()), 0);
			configurationList.add(configDTO);

			// Module entries use the ABSModules constant's name() as the key, so the key text is
			// the enum identifier itself, for example ROUTEASSISTANTCONTRACT.
			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTCONTRACT.name(), Boolean.toString(hasModuleContract()), 1);
			configurationList.add(configDTO);

			// The four billing-method flags are read from positions 0 to 3 of the inherited
			// billingMethod array. An array with fewer than four elements would throw
			// ArrayIndexOutOfBoundsException and fail the whole export with code 999.
			configDTO = new ConfigurationDTO("BILL1FLATRATEDRENT", Boolean.toString(billingMethod[0]), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("BILL2RENTBASEDONMIN", Boolean.toString(billingMethod[1]), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("BILL3CIRCULATINGINV", Boolean.toString(billingMethod[2]), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("BILL4PIECERENTONLY", Boolean.toString(billingMethod[3]), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("SETTLEMENTACTIVE", Boolean.toString(isSettlementActive()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("STOPORDERCHANGE", Integer.toString(getStopOrderChange()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAAUTOSYNCSTOP", Boolean.toString(isAutoSyncStop()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAAUTOSYNCROUTE", Boolean.toString(isAutoSyncRoute()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAEDITDELIVERQTY", Boolean.toString(isEditDelQty()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.CONTACTMANAGER.name(), Boolean.toString(hasContactManagerModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.WISBASIS.name(), Boolean.toString(hasWISBasisModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.RAS.name(), Boolean.toString(hasRASModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTNAVIGATION.name(), Boolean.toString(hasModuleNav()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTCONTRACT.name(), Boolean.toString(hasModuleContract()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDADELIVERPICKUP", Boolean.toString(hasPDADelPickUp()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAALLOWQUITCONTRACT", Boolean.toString(isQuitContract()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAALLOWTEMPSTOP", Boolean.toString(isTempStop()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDAPRODUCTSELECT", Integer.toString(getProductSelect()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("SOILCOUNTLOSS", Boolean.toString(isSoilCountLoss()), 0);
			configurationList.add(configDTO);

			// Float.toString renders a value such as 5.0f as "5.0", so the client receives the
			// decimal form even for whole percentages.
			configDTO = new ConfigurationDTO("SOILDEVIATIONPERCENTAGE", Float.toString(getSoilDeviationPercentage()), 0);
			configurationList.add(configDTO);

			// Both decimal counts are reached through plant, its country and that country's
			// default currency. A null anywhere in this chain throws NullPointerException, which
			// the outer catch turns into error 999.
			configDTO = new ConfigurationDTO("PRICEDECIMALS", Integer.toString(plant.getCountry().getDefaultCurrency().getDecimals()), 3);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("AMOUNTDECIMALS", Integer.toString(plant.getCountry().getDefaultCurrency().getInvoiceAmountDecimals()), 3);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("SHOWREMEMBERMECREDENTIALS", String.valueOf(getShowRememberMeCredentials()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDASETTINGSPASSWORD", getPdaSettingsPassword(), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("UNLOAD_ACTIVE", Integer.toString(getUnloadActive()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("SCAN_CONTAINER_ACTIVE", Boolean.toString(isScanContanerActive()), 0);
			configurationList.add(configDTO);

			long sizeStarId = pdSizeDefinition.getSpecialSizeID();
			// A special size ID of -1 is sent as "0" and any other value is sent unchanged, so -1
			// gives "0" and 17 gives "17".
			configDTO = new ConfigurationDTO("SizeStar_ID", String.valueOf(sizeStarId != -1 ? sizeStarId : 0), 3);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTSOILSCAN.name(), String.valueOf(hasSoilScanModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("LOCKERNUMBERNUMERIC", Integer.toString(getLockerNumberNumeric()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("CAPTUREGPSLOCATION", Integer.toString(getCaptureGPS()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("GOOGLEMAPSNAVIGATION", Integer.toString(getGoogleMapsNagivation()), 0);
			configurationList.add(configDTO);

			// hasReliefDriver() is passed straight to the constructor without Boolean.toString,
			// unlike the other module entries, so its result is used as the value as it stands.
			configDTO = new ConfigurationDTO(ABSModules.RELIEFDRIVER.name(), hasReliefDriver(), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("PDASELECTDRIVINGDATE", Boolean.toString(isSelectDrivingDate()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.UHFREADER.name(), Boolean.toString(hasUhfReaderModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("CHANGESWEEKRELATEDTOMAX", Integer.toString(getChangesWeekRelatedToMax()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("ISCHANGESWEEKRELATEDTOMAXDEFAULT", Boolean.toString(isChangesWeekRelatedToMaxDefault()), 3);
			configurationList.add(configDTO);


			// -- MOBILE DEVICE configuration
			MobileDevice mobileDeviceConfig = pdMobileDevice.getMobileDeviceConfigurationForRA(mobileDeviceID);

			//Load Off Cycle Customers
			configDTO = new ConfigurationDTO("LOADOFFCYCLECUSTOMERS", Boolean.toString(mobileDeviceConfig.isLoadOffCycleCustomers()), 3);
			// If the device lookup above returned null, the isLoadOffCycleCustomers call would
			// throw NullPointerException and the outer catch would report error 999. So this
			// append is reached only with a real MobileDevice, and both device options come from
			// that object rather than from inherited state.
			configurationList.add(configDTO);

			//Show Preview Route
			configDTO = new ConfigurationDTO("PREVIEWROUTE", Boolean.toString(mobileDeviceConfig.isPreviewRoute()), 3);
			configurationList.add(configDTO);

			//Variation (%)
			configDTO = new ConfigurationDTO("SOILDEVIATIONPERCENTAGE", Float.toString(getSoilDeviationPercentage()), 0);
			configurationList.add(configDTO);

			//Accept Payment Cash
			configDTO = new ConfigurationDTO("PDAALLOWCASHPAYMENT", Boolean.toString(isPdaAllowCashPayment()), 0);
			configurationList.add(configDTO);

			//Show Department
			configDTO = new ConfigurationDTO("RASHOWDEPARTMENT", Boolean.toString(isRaShowDepartment()), 0);
			configurationList.add(configDTO);

			//Contract Maintenance
			configDTO = new ConfigurationDTO("ContractMaintenance", Boolean.toString(hasRouteAssitantContractModule()), 1);
			configurationList.add(configDTO);

			//Budget Protection
			configDTO = new ConfigurationDTO(ABSModules.BUDGETPROTECTIONMLP.name(), Boolean.toString(this.hasBudgetProtectionMLPModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("INSURANCEMLPREADONLY", Boolean.toString(this.isInsuranceMLPReadOnly()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("INSURANCEMMPREADONLY", Boolean.toString(this.isInsuranceMMPReadOnly()), 0);
			configurationList.add(configDTO);

			//Contact Management
			configDTO = new ConfigurationDTO("CONTACTFOLLOWUPTIME", Integer.toString(this.getContactFollowUpTime()), 0);
			configurationList.add(configDTO);

			//Employee Selection: Show Consumption Point ("Employee CPL")
			configDTO = new ConfigurationDTO("RASELECTWEARERCPL", Integer.toString(this.getRaShowConsumptionPoint()), 0);
			configurationList.add(configDTO);

			//Replace Loss Garment
			configDTO = new ConfigurationDTO("RAREPLACELOSSGARMENT", Integer.toString(this.getRaReplaceLossGarment()), 0);
			configurationList.add(configDTO);

			//AUS Custom Module
			configDTO = new ConfigurationDTO(ABSModules.AUSCUSTOM.name(), Boolean.toString(hasAUSCustomModule()), 1);
			configurationList.add(configDTO);

			// Invoice adjust
			configDTO = new ConfigurationDTO("PDAINVOICEADJUST", Boolean.toString(isPdaInvoiceAdjust()), 0);
			configurationList.add(configDTO);

			//Unique Item Service Module
			configDTO = new ConfigurationDTO(ABSModules.UNIQUEITEMSERVICE.name(), Boolean.toString(this.hasUniqueItemServiceModule()), 1);
			configurationList.add(configDTO);

			//Auto use COD open payment
			configDTO = new ConfigurationDTO("RAAUTOUSECODOPENPAYMENT", Integer.toString(getRaAutoUseCODOpenPayment()), 0);
			configurationList.add(configDTO);

			//Mobile App Access Template
			configDTO = new ConfigurationDTO(ABSModules.MOBILEAPPACCESSTEMPLATE.name(), Boolean.toString(this.hasMobileAppAccessTemplate()), 1);
			configurationList.add(configDTO);

			//Billing Method 6
			configDTO = new ConfigurationDTO(ABSModules.BILLINGMETHOD6.name(), Boolean.toString(this.hasBillingMethod6()), 1);
			configurationList.add(configDTO);
			//MAT TRANSPORT	

			configDTO = new ConfigurationDTO(ABSModules.MATTRANSPORT.name(), Boolean.toString(this.hasMatTransport()), 1);
			configurationList.add(configDTO);


			//Route Assistant One Off Order
			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTONEOFFORDER.name(), Boolean.toString(this.hasRouteAssistantOneOffOrder()), 1);
			configurationList.add(configDTO);

			////Show Delivery Point Description
			configDTO = new ConfigurationDTO("RASHOWDELPOINTDESC", Integer.toString(this.getRaShowDelPointDesc()), 0);
			configurationList.add(configDTO);

			////Select stop info
			configDTO = new ConfigurationDTO("RASHOWSELECTSTOPINFO", Integer.toString(this.getRaShowSelectStopInfo()), 0);
			configurationList.add(configDTO);

			//Show Garment Information
			configDTO = new ConfigurationDTO("RASHOWGARMENTINFO", Integer.toString(getRaShowGarmentInfo()), 0);
			configurationList.add(configDTO);

			// Delivery Scan "Pick up Check" (check with FM)
			configDTO = new ConfigurationDTO("DELIVERYPICKUPSCANCHECKFM", Boolean.toString(isDeliveryPickUpScanCheckFM()), 0);
			configurationList.add(configDTO);

			//Route Assistant Firebase Module
			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTFIREBASE.name(), Boolean.toString(this.hasModuleFirebase()), 1);
			configurationList.add(configDTO);

			//Teleservices Module
			configDTO = new ConfigurationDTO(ABSModules.TELESERVICES.name(), Boolean.toString(this.hasTeleservices()), 1);
			configurationList.add(configDTO);

			//Route assistant contact sync module
			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTCONTACTSYNC.name(), Boolean.toString(this.hasRouteAssistantContactSyncModule), 1);
			configurationList.add(configDTO);

			//Negative Manual Invoice Flow module
			configDTO = new ConfigurationDTO(ABSModules.NEGATIVEMANUALINVOICEFLOW.name(), Boolean.toString(this.hasNegativeManualInvoiceFlowModule), 1);
			// This entry and the contact-sync one above read hasRouteAssistantContactSyncModule
			// and hasNegativeManualInvoiceFlowModule as fields rather than through methods. The
			// same holds further down for raZeroPriceOrdering, raDataIntegrityChecks,
			// raAllowNoSignSettlement and hasTradeSalesWearer, so their current field values are
			// exported unchanged.
			configurationList.add(configDTO);

			//Soil Deviation Options
			configDTO = new ConfigurationDTO("SOILDEVIATIONOPTIONS", Integer.toString(this.getSoilDeviationOptions()), 0);
			configurationList.add(configDTO);

			//Auto Soil Count Options
			configDTO = new ConfigurationDTO("AUTOSOILCOUNTOPTIONS", Integer.toString(this.getAutoSoilCountOptions()), 0);
			configurationList.add(configDTO);

			//Active Trucks on RA 
			configDTO = new ConfigurationDTO("ACTIVETRUCKSONRA", Boolean.toString(this.isActiveTrucksOnRA()), 0);
			configurationList.add(configDTO);

			//Zero Price Ordering
			configDTO = new ConfigurationDTO("RAZEROPRICEORDERING", Integer.toString(this.raZeroPriceOrdering), 0);
			configurationList.add(configDTO);

			//Display Street2 
			configDTO = new ConfigurationDTO("DISPLAYSTREET2", Boolean.toString(this.isDisplayStreet2()), 0);
			configurationList.add(configDTO);

			//Display Street3 
			configDTO = new ConfigurationDTO("DISPLAYSTREET3", Boolean.toString(this.isDisplayStreet3()), 0);
			configurationList.add(configDTO);

			//* based on the distinct Unique ID lengths we create the code check entries
			ConfigurationDTO idConfigDTO = new ConfigurationDTO("IDCodeLengths", "IDCodeLengths", 0);
			// A single detail list is shared by the IDCode loop and the ContainerIDCode loop
			// through their local configDetailList aliases, so the second loop appends to whatever
			// the first produced.
			List<ConfigurationDetailDTO> idDetailList = new LinkedList<>();
			ArrayList<Integer> lengthsID = null;

			 // Lengths are fetched for the plant's ID. A null result and an empty list both mean
			 // no IDCode details, and the entry then gets no detail list from this step.
			 lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);
			 if (lengthsID != null && !lengthsID.isEmpty() ) {
				List<ConfigurationDetailDTO> configDetailList = idDetailList;
				ConfigurationDetailDTO configDetailDTO = null;

				Integer lengthID;
				Iterator<Integer> it = lengthsID.iterator();
				// Each length becomes one detail named IDCode with the length as text. For lengths
				// [8, 12] the list gets IDCode=8 then IDCode=12, in the order the lookup returned
				// them.
				while (it.hasNext()) {
					lengthID = it.next();
					configDetailDTO = new ConfigurationDetailDTO();
					configDetailDTO.setPropertyName("IDCode");
					configDetailDTO.setPropertyValue(String.valueOf(lengthID));

					configDetailList.add(configDetailDTO);
				}

				// The detail list is attached only when at least one length was found.
				idConfigDTO.setConfigurationDetailList(configDetailList);
			 }

                        // Only clients reporting a version below 601 receive the IDCodeLengths
                        // entry, with both ID and container lengths. For 600.5 the entry is added;
                        // for 601 or above it is not sent at all, even though the IDCode details
                        // were already built above.
                        if (raVersion < 601) { 
                            // Container lengths come from the same lookup with a different second
                            // argument and are fetched only on this older-client path.
                            ArrayList<Integer> lengthsContainerID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 3);

                            if (lengthsContainerID != null && !lengthsContainerID.isEmpty()) {
                                List<ConfigurationDetailDTO> configDetailList = idDetailList;
                                ConfigurationDetailDTO configDetailDTO = null;
 
                                Integer lengthID;
                                Iterator<Integer> it = lengthsContainerID.iterator();
                                while (it.hasNext()) {
                                    lengthID = it.next();
                                    configDetailDTO = new ConfigurationDetailDTO();
                                    configDetailDTO.setPropertyName("ContainerIDCode");
                                    configDetailDTO.setPropertyValue(String.valueOf(lengthID));
 
                                    configDetailList.add(configDetailDTO);
                                }
 
                                // The "ContainerIDCode" details follow any "IDCode" details
                                // built from the ID lengths above, in the same list.
                                idConfigDTO.setConfigurationDetailList(configDetailList);
                            }
 
                            // The entry is added even when neither lookup returned lengths, in
                            // which case it goes out without a detail list set here.
                            configurationList.add(idConfigDTO);
                        }

			// PDANOSIGNATUREBUTTON
			configDTO = new ConfigurationDTO("PDANOSIGNATUREBUTTON", Boolean.toString(this.hasPDANoSignatureButton()), 0);
			configurationList.add(configDTO);

			// LossChargeLineTypeDesc
			configDTO = new ConfigurationDTO("LossChargeLineTypeDesc", pdInvoiceLineType.getDescriptionByType(LOSS_CHARGE_LINE_TYPE, plant.getLanguage().getID()), 3);
			// The loss-charge description is looked up in the plant's language. The two helper
			// calls that follow each append at most one entry and catch their own exceptions, so a
			// missing reason code never reaches the outer catch.
			configurationList.add(configDTO);

			// ADJUSTLOSS
			exportAdjustLossReason(configurationList);

			// ADJUSTRETURNED
			exportAdjustReturnedReason(configurationList);

			// Warn in last number of week to charge for loss
			configDTO = new ConfigurationDTO("WEEKSWARNLOSSCHARGE", Integer.toString(getWeeksWarnLossCharge()), 0);
			configurationList.add(configDTO);

			//Show work orders on PDA
			configDTO = new ConfigurationDTO("SHOWWO", Boolean.toString(this.isShowWorkOrders()), 0);
			configurationList.add(configDTO);

			//Show work orders for last X days on PDA
			configDTO = new ConfigurationDTO("RASHOWWOFORLASTXDAYS", Integer.toString(this.getShowWoForLastXDays()), 0);
			configurationList.add(configDTO);

			// Show Accountability Enabled
			configDTO = new ConfigurationDTO("SHOWACCOUNTABILITY", Boolean.toString(this.isShowAccountability()), 3);
			configurationList.add(configDTO);

			//Max Wearers For PDA
			configDTO = new ConfigurationDTO("MAXWEARERSPDA", Integer.toString(this.getMaxWearersPDA()), 0);
			configurationList.add(configDTO);

			//Selective invoice emailing 
			configDTO = new ConfigurationDTO("EmailInvoicesYN", Boolean.toString(this.isEmailInvoices()), 3);
			configurationList.add(configDTO);

			//Send Statements
			configDTO = new ConfigurationDTO("EmailStatementYN", Boolean.toString(this.isEmailStatement()), 3);
			configurationList.add(configDTO);

			//Route sorting
			configDTO = new ConfigurationDTO(ABSModules.ROUTESORTING.name(), Boolean.toString(this.hasRouteSortingModule()), 1);
			configurationList.add(configDTO);

			//Route Code Check
			configDTO = new ConfigurationDTO("ROUTECODECHECK", Integer.toString(this.getRouteCodeCheck()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.MERCHANDISEBUYOUTCHARGE.name(), Boolean.toString(this.hasMerchandiseBuyoutChargeModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.SMARTBARCODES.name(), Boolean.toString(this.hasSmartBarcodesModule()), 1);
			configurationList.add(configDTO);
			//getDamageChargeLineTypeDescription
			configDTO = new ConfigurationDTO("DamageChargeLineTypeDesc", this.getDamageChargeLineTypeDescription(), 3);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTBILLDAMAGE.name(), Boolean.toString(this.hasRouteAssistantBillDamageModule()), 1);
			configurationList.add(configDTO);

			//Loss Charge Inventory Type
			configDTO = new ConfigurationDTO("LOSSCHARGEINVENTORYTYPE", Integer.toString(this.getLossChargeInventoryType()), 0);
			configurationList.add(configDTO);

			//Replacement Auto Return
			configDTO = new ConfigurationDTO("RAREPLACEMENTAUTORETURN", Integer.toString(this.getRaReplacementAutoreturn()), 0);
			configurationList.add(configDTO);

			//Wearer Sort Order
			configDTO = new ConfigurationDTO("RAWEARERSORTORDER", Integer.toString(this.getRaWearerSortOrder()), 0);
			configurationList.add(configDTO);

			//Wearer Invoice Summary
			configDTO = new ConfigurationDTO("RAWEARERINVOICESUMMARY", Integer.toString(this.getRaWearerInvoiceSummary()), 0);
			configurationList.add(configDTO);

			//Allow Wearer Full Credit
			configDTO = new ConfigurationDTO("RAALLOWWEARERFULLCREDIT", Boolean.toString(this.isRaAllowWearerFullCredit()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("RASHOWTOTALTOPAY", Integer.toString(this.getRaShowTotalToPay()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.UNFCUSTOM.name(), Boolean.toString(this.hasUNFCustomModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTFULLCREDIT.name(), Boolean.toString(this.hasRouteAssistantFullCreditModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("RAMANDATORYSOILCOUNT", Integer.toString(this.getRaMandatorySoilCount()), 0);
			configurationList.add(configDTO);

			//Route Assistant Delivery Scanning
			configDTO = new ConfigurationDTO(ABSModules.ROUTEASSISTANTDELIVERYSCAN.name(), Boolean.toString(this.hasRouteAssistantDeliveryScanModule()), 1);
			configurationList.add(configDTO);

			//Wearer Action Blocks
			configDTO = new ConfigurationDTO("RABLOCKWEARERACTIONS", Integer.toString(this.getRaBlockWearerActions()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO(ABSModules.VERTEXTAX.name(), Boolean.toString(this.hasVertexTaxModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("MAKECIRC=MAXONCHANGEMAX", Integer.toString(this.getMakeCircEqualToMaxOnChangeMax()), 0);
			configurationList.add(configDTO);

			//Route Assistant GPS Allow Distance
			configDTO = new ConfigurationDTO("RAGPSALLOWEDDISTANCE", Double.toString(this.getRaGPSAllowedDistance()), 0);
			// Double.toString renders a distance such as 250.0 as "250.0".
			configurationList.add(configDTO);

			//Length Unit
			configDTO = new ConfigurationDTO("LENGTHUNIT", this.getLengthUnit(), 0);
			configurationList.add(configDTO);

			// The results of getLengthUnit, getRaPovScanBypassAllowed and, further down,
			// getSrcProtectsAgainstOnRa are passed to the constructor without any toString
			// conversion, so they are used as the values they already are.
			configDTO = new ConfigurationDTO("RAPOVSCANBYPASSALLOWED", this.getRaPovScanBypassAllowed(), 0);
			configurationList.add(configDTO);

			//Facility Service
			configDTO = new ConfigurationDTO(ABSModules.FACILITYSERVICE.name(), Boolean.toString(this.hasFacilityServiceModule()), 1);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("RADATAINTEGRITYCHECKS", Integer.toString(this.raDataIntegrityChecks), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("RAINVOICELINESORTORDER", Integer.toString(this.getRaInvoiceLinesSortOrder()), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("SRCPROTECTSAGAINSTONRA", this.getSrcProtectsAgainstOnRa(), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("RAALLOWNOSIGNSETTLEMENT", Integer.toString(this.raAllowNoSignSettlement), 0);
			configurationList.add(configDTO);

			configDTO = new ConfigurationDTO("QUITWEARERINVWITHWOINPROG", Integer.toString(this.getQuitWearerInvWithWOInProgress()), 0);
			configurationList.add(configDTO);

			// This is the last entry; after it the list is complete and is returned as built.
			configDTO = new ConfigurationDTO(ABSModules.TRADESALESWEARER.name(), Boolean.toString(this.hasTradeSalesWearer), 1);
			configurationList.add(configDTO);

		} catch (Exception ex) {
			// The message and the full exception are logged before wrapping, so the cause stays in
			// the log even though the caller only sees the wrapped error.
			writeError(ex.getMessage(), ex);
			// Every failure in the main sequence maps to the same code "999", with the original
			// exception as cause; the partly filled list is discarded.
			throw new WebServicesException("999", ex);
		}

		// Reached only when every step succeeded. The list then holds each entry added above in
		// order, plus whatever the reason-code helpers managed to add.
		return configurationList;
	}

	/**
	 * Adds the AdjustReturnedItemsReasonCode_ID entry when HelperService finds an ID for the
	 * ADJUSTRETURNED code. Otherwise it adds nothing and never throws, so the main export carries
	 * on.
	 */
	private void exportAdjustReturnedReason(List<ConfigurationDTO> configurationList) {
		try {
			// Passes REASONCODE, ADJUSTRETURNED, REASONCODE_ID and "Y" to
			// HelperService.getIDByCode; the long that comes back is sent as decimal text.
			long id = HelperService.getIDByCode("REASONCODE", "ADJUSTRETURNED", "REASONCODE_ID", String.valueOf("Y"));
			ConfigurationDTO configDTO = new ConfigurationDTO("AdjustReturnedItemsReasonCode_ID", Long.toString(id), 3);
			configurationList.add(configDTO);
		} catch (ServerArchipelException ex) {
			writeMessage("There is no reason code defined for adjust returned!");
		} catch (Exception e) {
			writeError("", e);
		}
	}

	/**
	 * Follows the same pattern as exportAdjustReturnedReason, but for the ADJUSTLOSS code and the
	 * AdjustLossChargeReasonCode_ID key. It is called first, so when both codes exist the loss
	 * entry comes before the returned entry.
	 */
	private void exportAdjustLossReason(List<ConfigurationDTO> configurationList) {
		ConfigurationDTO configDTO = null;
		try {
			long id = HelperService.getIDByCode("REASONCODE", "ADJUSTLOSS", "REASONCODE_ID", String.valueOf("Y"));
			configDTO = new ConfigurationDTO("AdjustLossChargeReasonCode_ID", Long.toString(id), 3);
			configurationList.add(configDTO);
		} catch (ServerArchipelException ex) {
			writeMessage("There is no reason code defined for adjust loss charge!");
		} catch (Exception e) {
			writeError("", e);
		}
	}
}
