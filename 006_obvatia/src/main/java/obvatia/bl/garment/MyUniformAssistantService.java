/*
 * Serves a wearer-facing uniform assistant by turning requests that carry wearer, customer and
 * language identifiers into response objects. Most read methods resolve language codes to IDs,
 * hand the query to one of the data-access fields, then sort, filter or enrich the result with
 * Base64 product images, fallback descriptions or derived counts. Write methods create repair
 * flags, create lost-item flags together with a history row and a contact record, update wearer
 * profiles and delete lost-item history. Expected problems are reported as error codes on the
 * response, while data-access failures propagate as ServerArchipelException.
 */
package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.mua.LostItemsHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.MUAProductImage;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.webservices.mua.ErrorCodes;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.mua.PDLostItemsHistory;
import obvatia.dal.garment.mua.PDMUASettings;
import obvatia.dal.garment.mua.PDMyUniformAssistant;
import obvatia.dal.product.PDMUAProductImage;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.garment.DTOMarkedForReplacement;
import obvatia.dto.mua.request.CreateLostItemFlagAndContactRequestDTO;
import obvatia.dto.mua.request.CreateRepairFlagRequestDTO;
import obvatia.dto.mua.request.DeleteLostItemRequestDTO;
import obvatia.dto.mua.request.MUABasicRequestDTO;
import obvatia.dto.mua.request.RepairScanRequestDTO;
import obvatia.dto.mua.request.UniqueItemsPerGarmentRequestDTO;
import obvatia.dto.mua.request.UpdateWearerProfileRequestDTO;
import obvatia.dto.mua.response.DashboardResponseDTO;
import obvatia.dto.mua.response.GarmentPerWearerDTO;
import obvatia.dto.mua.response.GarmentsForLostItemsResponseDTO;
import obvatia.dto.mua.response.GarmentsPerWearerResponseDTO;
import obvatia.dto.mua.response.LanguageDTO;
import obvatia.dto.mua.response.LostItemHistoryDTO;
import obvatia.dto.mua.response.LostItemsHistoryPerWearerResponseDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.RepairScanResponseDTO;
import obvatia.dto.mua.response.RepairsPerWearerResponseDTO;
import obvatia.dto.mua.response.UniqueItemRepairDTO;
import obvatia.dto.mua.response.UniqueItemsPerGarmentResponseDTO;
import obvatia.dto.mua.response.UniqueItemsPerWearerInventoryDTO;
import obvatia.dto.mua.response.WearerContactInfoResponseDTO;
import obvatia.dto.mua.response.WearerInventoryDTO;
import obvatia.dto.mua.response.WearerNameResponseDTO;
import obvatia.dto.mua.response.WearerProfileResponseDTO;
import obvatia.dto.mua.response.WorkstationDetailsResponseDTO;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.dtos.WorkstationResponseDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MyUniformAssistantService extends GenericService {

	/**
	 * Data-access objects shared by all methods; in this class only initPDForTesting assigns any
	 * of them, and it sets just pdMuaSettings, pdWearer and pdStatus.
	 */
	private PDWearer pdWearer;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDLanguage pdLanguage;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDMUASettings pdMuaSettings;
	private PDLostItemsHistory pdLostItemsHistory;
	private PDStatus pdStatus;
	private PDMUAProductImage pdMUAProductImage;
	private PDMyUniformAssistant pdMyUniformAssistant;
	private PDContact pdContact;
	private PDCustomer pdCustomer;
	private PDWorkstation pdWorkstation;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Table name passed to HelperService when getWearerFullName reads FULLNAME.
	 */
	public static final String WEARER_TABLE = "WEARER";

	/**
	 * Both language codes are resolved to IDs before the query. Because reversed() wraps the
	 * combined comparator, the list is ordered by status descending and, within equal status, by
	 * repair date newest first; for example status 2 dated March comes before status 2 dated
	 * January, and both come before status 1. The Function cast tells the compiler which
	 * thenComparing overload to use.
	 */
	public RepairsPerWearerResponseDTO getAllGarmentRepairs(final long wearerID, final String wearerLanguageCode, final String customerLanguageCode) throws ServerArchipelException {
		RepairsPerWearerResponseDTO response =new RepairsPerWearerResponseDTO();
		long wearerLanguageID = getLanguageIDForCode(wearerLanguageCode);
		long customerLanguageID = getLanguageIDForCode(customerLanguageCode);
		final List<UniqueItemRepairDTO> allGarmentRepairs = pdMyUniformAssistant.getAllWearerRepairs(wearerID, wearerLanguageID, customerLanguageID);
		response.setMuaUniqueItemRepairsDTOs(allGarmentRepairs.stream().sorted(Comparator.comparing(UniqueItemRepairDTO::getStatus).
				                                                           thenComparing((Function<UniqueItemRepairDTO, Date>) UniqueItemRepairDTO::getRepairDate).reversed()).collect(Collectors.toList()));
		return response;
	}
	
	/**
	 * Builds the profile from the wearer record plus the list of selectable languages, putting the
	 * default language first. Name, badge, email, PIN and phone are copied after the language
	 * handling, and PIN and phone come from the wearer's MUA profile object.
	 */
	public WearerProfileResponseDTO getWearerProfileDetails (MUABasicRequestDTO requestDTO) throws ServerArchipelException {
		WearerProfileResponseDTO response = new WearerProfileResponseDTO();
		Wearer wearerDetails = pdMyUniformAssistant.getWearerDetails(requestDTO.getWearerID());
		List<Language> allLanguages = pdLanguage.getCollection(null);
		if (allLanguages != null) {
			// Only languages flagged for translated descriptions stay in the list, so the
			// more-than-one check in calculateDefaultLanguageID counts only these.
			allLanguages.removeIf(l -> !l.isTranslateDescription());
		}
		
		if (allLanguages != null ) {
			List<LanguageDTO> allLanguagesDTO = allLanguages.stream().map(l -> new LanguageDTO(l.getID(), l.getCode(), l.getDescription())).collect(Collectors.toList());
			response.setLanguagesDTO(allLanguagesDTO);

			// Yields -1 when one or fewer languages remain, and no language DTO has that ID, so
			// the order is then left as loaded.
			long defaultLanguageID = calculateDefaultLanguageID(requestDTO.getCustomerID(), wearerDetails.getLanguageID(), allLanguages);
			response.setDefaultLanguageID(defaultLanguageID);
			
			LanguageDTO defaultLanguage = response.getLanguagesDTO().stream().
					filter(l -> l.getId() == defaultLanguageID).
					findFirst().orElse(null);
			if (defaultLanguage != null) {
				// A swap, not a move: with [EN, FR, NL] and NL as default the result is [NL, FR,
				// EN], so the former first entry takes the default's old slot.
				Collections.swap(response.getLanguagesDTO(), response.getLanguagesDTO().indexOf(defaultLanguage), 0);
			}
		}
		
		response.setWearerName(wearerDetails.getFullName());
		response.setBadge(wearerDetails.getEmblemName());
		response.setEmail(wearerDetails.getEmailAddress());
		response.setPin(wearerDetails.getMuaWearerProfile().getPin());
		response.setContactPhoneNumber(wearerDetails.getMuaWearerProfile().getPhoneNumber());
		return response;
	}
	
	/**
	 * Looks up the flag linked to automatic event type 29; when none is configured (-1) the error
	 * code is returned and nothing is created. Otherwise a flag starting today is created on the
	 * unique item with free text "type ; description", and the OK code string is returned.
	 */
	public String createRepairFlag(CreateRepairFlagRequestDTO request) throws ServerArchipelException {
		long flagID = pdAutomaticFlag.getFlagIDForEventType(29);
		if (flagID == -1){
			return ErrorCodes.NO_FLAG_FOUND_FOR_AUTOMATIC_EVENT.getErrorCode();
		}
		UniqueItemFlag uif = new UniqueItemFlag(flagID);
		uif.setStartDate(Date.valueOf(LocalDate.now()));
		uif.setFreeText(request.getRepairType() + " ; " + request.getRepairDescription());
		uif.setUniqueItemID(request.getUniqueItemID());
		pdUniqueItemFlag.create(uif);
		return ErrorCodes.CODE_OK.getErrorCode();
	}
	
	/**
	 * When getWearerByEmail returns a wearer for this email and wearer ID, only the error code is
	 * set and nothing is saved. Otherwise the profile is updated and the response leaves its error
	 * code as constructed.
	 */
	public MUABasicResponseDTO updateWearerProfile(UpdateWearerProfileRequestDTO requestDTO) throws ServerArchipelException {
		MUABasicResponseDTO response = new MUABasicResponseDTO();
		if (CustomerService.getWearerByEmail(requestDTO.getEmail(), requestDTO.getWearerID()) != null) {
			response.setErrorCode(ErrorCodes.MYPROFILE_NOT_UNIQUE_EMAIL.getErrorCode());
		} else {
			pdWearer.updateMUAWearerProfileInfo(requestDTO);
		}
		return response;
	}
	
	/**
	 * A default is chosen only when more than one language is offered: the wearer's own language
	 * if its ID is positive, else the customer's language. Example: three languages and
	 * wearerLanguageID 0 give the customer's LANGUAGE_ID; a single language gives -1.
	 */
	private long calculateDefaultLanguageID(long customerID, long wearerLanguageID, List<Language> allLanguages) throws ServerArchipelException {
		if (allLanguages != null && allLanguages.size() > 1) {
			if (wearerLanguageID > 0) {
				return wearerLanguageID;
			} else {
				return getCustomerLanguageID(customerID);
			}
		}
		
		return -1;
	}
	
	/**
	 * Reads LANGUAGE_ID from the CUSTOMER row whose CUSTOMER_ID matches.
	 */
	private static long getCustomerLanguageID(long customerID) throws ServerArchipelException {
		return HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "LANGUAGE_ID", customerID);

	}
	
	/**
	 * Resolves both language codes and returns the item details for one wearer inventory exactly
	 * as the data-access call delivers them, without sorting or filtering.
	 */
	public UniqueItemsPerGarmentResponseDTO getUniqueItemsPerGarment(UniqueItemsPerGarmentRequestDTO requestDTO) throws ServerArchipelException {
		UniqueItemsPerGarmentResponseDTO response = new UniqueItemsPerGarmentResponseDTO();
		long wearerLanguageID = getLanguageIDForCode(requestDTO.getWearerLanguageCode());
		long customerLanguageID = getLanguageIDForCode(requestDTO.getCustomerLanguageCode());
		final List<UniqueItemsPerWearerInventoryDTO> allUniqueItemDetails = pdMyUniformAssistant.getAllUniqueItemDetailsForWearerInventory(requestDTO.getWearerID(), 
				requestDTO.getWearerInventoryID(), wearerLanguageID, customerLanguageID);
		response.setUniqueItemsPerGarment(allUniqueItemDetails);
		return response;
	}

	/**
	 * Reads LANGUAGE_ID from the LANGUAGES row whose CODE equals the given code; most
	 * request-based methods here call it for both the wearer and the customer language.
	 */
	public long getLanguageIDForCode(final String languageCode) throws ServerArchipelException {
		return HelperService.getObjectByCode("LANGUAGES", "LANGUAGE_ID", 1, 
				new String[] {"CODE"}, 
				new Object[]{languageCode},
				Long.class);
	}
	
	/**
	 * Each garment gets its product image as a Base64 string, or null when the product has no
	 * stored image data.
	 */
	public GarmentsForLostItemsResponseDTO getGarmentsForLostItems(MUABasicRequestDTO requestDTO) throws ServerArchipelException {
		GarmentsForLostItemsResponseDTO response = new GarmentsForLostItemsResponseDTO();
		long wearerLanguageID = getLanguageIDForCode(requestDTO.getWearerLanguageCode());
		long customerLanguageID = getLanguageIDForCode(requestDTO.getCustomerLanguageCode());
		final List<GarmentPerWearerDTO> products = pdMyUniformAssistant.getProductsAndImagesForWearerInventory(requestDTO.getWearerID(), wearerLanguageID, customerLanguageID);
		for (GarmentPerWearerDTO garment : products) {
			garment.setProductImage(retrieveMUAProductImage(garment.getProductID()));
		}
		response.setGarmentsPerWearer(products);
		return response;
	}
	
	/**
	 * Wraps the FULLNAME read from the wearer table for the requested wearer.
	 */
	public WearerNameResponseDTO getWearerName(final MUABasicRequestDTO requestDTO) throws ServerArchipelException {
		WearerNameResponseDTO response = new WearerNameResponseDTO();
		response.setWearerFullName(getWearerFullName(requestDTO.getWearerID()));
		return response;
	}
	
	/**
	 * Each of the three tiles is driven by its own customer setting; a count is queried only when
	 * its tile is enabled, so disabled tiles keep the DTO's default visibility and count.
	 */
	public DashboardResponseDTO getDashboard(final MUABasicRequestDTO requestDTO) throws ServerArchipelException {
		DashboardResponseDTO response = new DashboardResponseDTO();
		long customerID = requestDTO.getCustomerID();
		long wearerID = requestDTO.getWearerID();
		
		if (pdMuaSettings.isMUASettingEnabledForCustomer(customerID, "GARMENTTILE")) {
			response.setGarmentsBtnVisible(true);
			response.setNrOfGarments(pdMyUniformAssistant.getNrOfActiveGarments(wearerID));
		}
		
		if (pdMuaSettings.isMUASettingEnabledForCustomer(customerID, "REPAIRSTILE")) {
			response.setRepairsBtnVisible(true);
			response.setNrOfRepairs(pdMyUniformAssistant.getNrOfRepairs(wearerID));
		}
		
		if (pdMuaSettings.isMUASettingEnabledForCustomer(customerID, "LOSTANDFOUNDTILE")) {
			response.setLostAndFoundBtnVisible(true);
			response.setNrOfLostAndFound(pdMyUniformAssistant.getNrOfLostAndFound(wearerID));
		}
		
		return response;
	}

	/**
	 * Checks run in a fixed order and the first failure returns a response carrying only its error
	 * code: no match, more than one match, status not in circulation, then an existing flag.
	 * Unlike the other methods, the customer language comes from the customer record rather than
	 * from a code in the request.
	 */
	public RepairScanResponseDTO validateRepairScan(final RepairScanRequestDTO request) throws ServerArchipelException {
		RepairScanResponseDTO response = new RepairScanResponseDTO();
		
		long wearerLanguageID = getLanguageIDForCode(request.getWearerLanguageCode());
		long customerLanguageID = getCustomerLanguageID(request.getCustomerID());
		
		// The customer's SECONDARYUNIQUEIDUSED setting is passed to the lookup together with the
		// scanned request.
		boolean useSecondaryId = pdMuaSettings.isMUASettingEnabledForCustomer(request.getCustomerID(), "SECONDARYUNIQUEIDUSED");
		List<UniqueItemNonPool> uiForRepairs = pdWearer.getUniqueItemForRepairScan(useSecondaryId, request, wearerLanguageID, customerLanguageID);

		if (uiForRepairs.isEmpty()) {
			response.setErrorCode(ErrorCodes.REPAIR_SCAN_INVALID_GARMENT.getErrorCode());
			return response;
		}
		
		if (uiForRepairs.size() > 1) {
			response.setErrorCode(ErrorCodes.REPAIR_SCAN_NOT_VALID_COMBINATION.getErrorCode());
			return response;
		}
		// The list holds exactly one item at this point, so get(0) is the scanned garment.
		if (!isGarmentInCirculation(uiForRepairs.get(0).getStatus().getID())) {
			response.setErrorCode(ErrorCodes.REPAIR_SCAN_GARMENT_NOT_IN_CIRCULATION.getErrorCode());
			return response;
		}

		if (hasUniqueItemFlagAttached(uiForRepairs.get(0).getID())) {
			response.setErrorCode(ErrorCodes.REPAIR_SCAN_GARMENT_ALREADY_FLAGGED.getErrorCode());
			return response;
		}
		
		UniqueItemNonPool ui = uiForRepairs.get(0);
		response.setUniqueItemID(ui.getID());
		response.setIdCode(ui.getPrimaryID());
		response.setProductDescription(ui.getProduct().getDescription());
		response.setSizeDescription(ui.getSizeDefinition().getDescription());
		
		// Null when the product has no image data.
		response.setProductImage(retrieveMUAProductImage(ui.getProduct().getID()));

		// Repair types are fetched only after every check has passed.
		response.setRepairTypes(pdMyUniformAssistant.getRepairTypes(request.getCustomerID(), request.getWearerID(), wearerLanguageID, customerLanguageID));

		return response;
	}

	/**
	 * Loads the stored image for the product ID; a size above zero yields the bytes as a Base64
	 * string, anything else yields null.
	 */
	private String retrieveMUAProductImage(final long productID) throws ServerArchipelException {
		MUAProductImage muaImage = new MUAProductImage(productID);
		pdMUAProductImage.loadDetails(muaImage);
		if (muaImage.getSize()>0) {
			return Base64.getEncoder().encodeToString(muaImage.getData());
		}
		return null;
	}
	
	/**
	 * Each call loads the status with type "UI" and code "20" through its unique index and
	 * compares IDs, so a status with any other ID counts as not in circulation.
	 */
	private boolean isGarmentInCirculation(final long statusID) throws ServerArchipelException {
		Status statusInCirc = new Status();
		statusInCirc.setStatusType("UI");
		statusInCirc.setCode("20");
		pdStatus.loadByUniqueIndex(statusInCirc);
		return statusID == statusInCirc.getID();
	}
	
	private boolean hasUniqueItemFlagAttached(final long uniqueItemID) throws ServerArchipelException {
		return pdUniqueItem.hasUniqueItemFlagAttached(uniqueItemID);
	}
	
	/**
	 * Reads the lost-item flag IDs and all history rows matching the wearer_ID condition, then
	 * maps every row to a DTO.
	 */
	public LostItemsHistoryPerWearerResponseDTO getLostAndFoundItemsForWearer(MUABasicRequestDTO requestDTO) throws ServerArchipelException {
		LostItemsHistoryPerWearerResponseDTO response = new LostItemsHistoryPerWearerResponseDTO();
		final long[] flagID = pdAutomaticFlag.getLostItemFlags();
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("wearer_ID", 1, requestDTO.getWearerID(), 9);
		List<LostItemsHistory> lostItemsHistory = pdLostItemsHistory.getCollection(sc);
		
		response.setLostAndFoundItems(createLostAndFoundListForWearer(flagID, lostItemsHistory));
		return response;

	}
	
	/**
	 * Produces one DTO per history row, in the order the rows were loaded, with the item name
	 * taken from which slot of flagID holds the row's flag ID.
	 */
	private List<LostItemHistoryDTO> createLostAndFoundListForWearer(final long[] flagID, List<LostItemsHistory> lostItemsHistory){
		final List<LostItemHistoryDTO> lostAndFoundItemsForWearer = new ArrayList<>();
		lostItemsHistory.forEach(currentItem -> {
		LostItemHistoryDTO item = new LostItemHistoryDTO();
		item.setLostItemsHistoryID(currentItem.getID());
		long currentItemID = currentItem.getLostItemFlag().getID();
		item.setLostDate(currentItem.getStartDate());
		item.setLeftInInformation(currentItem.getFreeText());
		
		String lostItem = getLostItemName(flagID, currentItemID);
		
		item.setLostItem(lostItem);
		item.setLeftIn(currentItem.getLeftIn());
		item.setStatus(currentItem.getStatus());
		lostAndFoundItemsForWearer.add(item);
		});
		
		return lostAndFoundItemsForWearer;
	}
	
	/**
	 * Maps the flag ID to a name by its position in flagID: slot 0 gives "Phone" through slot 7
	 * giving "Other", and no match gives "Unknown". For example an ID equal to flagID[2] gives
	 * "Keys". Comparisons stop at the first match; when none of the earlier slots matches, the
	 * array must have at least eight entries or ArrayIndexOutOfBoundsException is thrown.
	 */
	private String getLostItemName(final long[] flagID, long currentItemID){
		String lostItem;
		if (currentItemID == flagID[0]){
			lostItem = "Phone";
		} else if (currentItemID == flagID[1]){
			lostItem = "Earphones";
		} else if (currentItemID == flagID[2]){
			lostItem = "Keys";
		} else if (currentItemID == flagID[3]){
			lostItem = "Pen";
		} else if (currentItemID == flagID[4]){
			lostItem = "USBStick";
		} else if (currentItemID == flagID[5]){
			lostItem = "IDCard";
		} else if (currentItemID == flagID[6]){
			lostItem = "Wallet";
		} else if (currentItemID == flagID[7]){
			lostItem = "Other";
		} else {
			lostItem = "Unknown";
		}
		return lostItem;
	}

	/**
	 * Resolves the flag linked to the requested automatic flag, flags the wearer's garments,
	 * records a history row and then creates a contact, stopping with an error code at the first
	 * two failures. The history row is stored before the contact is attempted, so a contact
	 * failure leaves flags and history in place.
	 */
	public MUABasicResponseDTO createLostItemFlagAndContact(CreateLostItemFlagAndContactRequestDTO request) throws ServerArchipelException {
		MUABasicResponseDTO response = new MUABasicResponseDTO();
		
		long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(request.getAutomaticFlagID());
		String flagDescription = AutomaticFlag.getEvent(request.getAutomaticFlagID());
		if (flagID == -1){
			response.setErrorCode(ErrorCodes.NO_FLAG_FOUND_FOR_AUTOMATIC_EVENT.getErrorCode());
			return response;
		}
		
		// Example: description "D" and remarks "in locker" give "D-in locker"; null remarks give
		// just "D".
		String uiFreeText = flagDescription + (request.getRemarks() !=null ? "-" + request.getRemarks() : "");
		String wearerName = pdUniqueItemFlag.createLostItemFlagForWearerGarments(request.getWearerID(), request.getProductID(), flagID, uiFreeText);
		// A null wearer name is treated as failure of the flag creation and stops before any
		// history row is written.
		if(wearerName == null) {
			response.setErrorCode(ErrorCodes.GENERIC_ERROR.getErrorCode());
			return response;
		}

		LostItemsHistory lostItem = new LostItemsHistory(); 
		lostItem.setWearer(new Wearer(request.getWearerID()));
		lostItem.setStartDate(Date.valueOf(LocalDate.now()));
		// New history rows always start with status 0, and the "left in" text is filled only when
		// a product ID above zero was given.
		lostItem.setStatus(0);
		if(request.getProductID() > 0) {
			lostItem.setLeftIn(request.getProductDesc());
		}

		lostItem.setLostItemFlag(new Flag(flagID));
		lostItem.setFreeText(request.getRemarks());
		pdLostItemsHistory.create(lostItem);
		
		createNewContactForReportedLostItem(request, response, flagDescription, wearerName);

		return response;
	}

	/**
	 * Creates a contact for the lost-item report and sets DATABASE_ERROR on the caller's response
	 * when the insert returns zero or less. It needs a session, which supplies the current
	 * business unit and the creating user.
	 */
	public void createNewContactForReportedLostItem(CreateLostItemFlagAndContactRequestDTO request, MUABasicResponseDTO response, String flagDescription, String wearerName) throws ServerArchipelException {
		String contactCategoryCode = systemSettingsAndModulesMgr.getStringSettingValue("CONTACTCATFORLOSSANDFOUND");
		long contactCategoryID = -1;

		// without a matching contact category no contact is created and the service continues
		try {
			contactCategoryID = HelperService.getObjectByCode("CONTACTCATEGORY", "CONTACTCATEGORY_ID", 1, 
					new String[] {"CODE"}, 
					new Object[]{contactCategoryCode},
					Long.class);
		} catch (ExhaustedResultSetException e) {
			// Returns without a contact and without setting an error code, so the caller still
			// reports success.
			return;
		}
		
		Contact contact = new Contact();
		contact.setCustomerLink(new CustomerLink(request.getCustomerID()));
		contact.setBusinessUnit(new BusinessUnit(getSession().getCurrentBusinessUnit().getID()));
		contact.setContactCategory(new ContactCategory(contactCategoryID));
		contact.setNewDate(Timestamp.valueOf(LocalDateTime.now()));
		// The sequence name ends with the customer's default business unit code; for a unit coded
		// "B1" the number comes from SEQ_CONTACTMGR_B1.
		long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + pdCustomer.getCustomerDefaultBU(request.getCustomerID()).getCode());
		contact.setCallNumber(callNumber);
    	// Follow-up, in-progress and close dates all get the same maximum timestamp from
    	// ABSDateUtils.
    	contact.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
    	contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
    	contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
    	contact.setContactPersonName(wearerName);
    	contact.setCreatedByUserName(wearerName);
		// Only an exactly empty phone string omits the suffix; any other value is appended after "
		// contact phone: ".
		String contactPhone = "".equals(request.getPhoneNumber()) ? "" : " contact phone: " + request.getPhoneNumber();
    	// Notes join the flag description, today's date, product description and remarks with
    	// single spaces, followed by the phone suffix.
    	contact.setContactNotes(flagDescription  + " " + Date.valueOf(LocalDate.now()) + " " +  request.getProductDesc() + " " + request.getRemarks() + contactPhone );
    	contact.setCreatedByUser(getSession().getSysUserProfile());
    	if (pdContact.create(contact) <= 0L) {
    		response.setErrorCode(ErrorCodes.DATABASE_ERROR.getErrorCode());
    	}
	}
	
	/**
	 * Enriches every inventory line with image, derived counts and descriptions, then sets
	 * quantities on order for the whole list once the loop ends.
	 */
	public GarmentsPerWearerResponseDTO getWearerGarments(final MUABasicRequestDTO requestDTO) throws ServerArchipelException {
		GarmentsPerWearerResponseDTO response = new GarmentsPerWearerResponseDTO();
		long wearerLanguageID = getLanguageIDForCode(requestDTO.getWearerLanguageCode());
		long customerLanguageID = getLanguageIDForCode(requestDTO.getCustomerLanguageCode());
		List<WearerInventoryDTO> wearerInventories = pdMyUniformAssistant.getGarmentsPerWearer(requestDTO.getWearerID());
		for (WearerInventoryDTO wi : wearerInventories) {
			wi.setProductImage(retrieveMUAProductImage(wi.getProductID()));
			
			// items neither available nor waiting for repair are counted as being in the laundry
			int countOnLaundry = wi.getActiveGarmentsPerWearerInv() - wi.getNrOfAvailableItems() -  wi.getItemsWaitingForRepair();
			wi.setItemsInLaundry(countOnLaundry);
			DTOMarkedForReplacement counts = pdUniqueItem.countGarmentsMarkedForReplacement(wi.getWearerInventoryID());
			// Only the marked count from the replacement totals is used.
			wi.setItemsWaitingForReplacement(counts.getMarked());

			// Description falls back from the wearer language to the customer language and then to
			// the session's current language whenever the previous lookup returns null or an empty
			// string.
			String productDesc = DescriptionObjectPDHelper.getDescription("PRODUCT", wi.getProductID(), wearerLanguageID);
			if (productDesc == null || productDesc.isEmpty()) {
				productDesc = DescriptionObjectPDHelper.getDescription("PRODUCT", wi.getProductID(), customerLanguageID);
			}
			if (productDesc == null || productDesc.isEmpty()) {
				productDesc = DescriptionObjectPDHelper.getDescription("PRODUCT", wi.getProductID(), getSession().getCurrentLanguage().getID());
			}
			wi.setProductDescription(productDesc);

			// Size descriptions use the same three-step language fallback as product descriptions.
			String sizeDesc = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", wi.getSizeID(), wearerLanguageID);
			if (sizeDesc == null || sizeDesc.isEmpty()) {
				sizeDesc = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", wi.getSizeID(), customerLanguageID);
			}
			if (sizeDesc == null || sizeDesc.isEmpty()) {
				sizeDesc = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", wi.getSizeID(), getSession().getCurrentLanguage().getID());
			}
			wi.setSizeDescription(sizeDesc);
		}
		
		pdMyUniformAssistant.setWearerInventoriesQtyOnOrder(wearerInventories);
		response.setGarmentsPerWearer(wearerInventories);
		return response;
	}

	public MUABasicResponseDTO deleteLostItemFlags(DeleteLostItemRequestDTO request) throws ServerArchipelException {
		MUABasicResponseDTO response = new MUABasicResponseDTO();
		// The row is loaded before removal because its flag, wearer and start date are needed
		// afterwards to find the flags to delete.
		LostItemsHistory lostItem = new LostItemsHistory(request.getLostItemsHistoryID());
		pdLostItemsHistory.loadInfo(lostItem);
		pdLostItemsHistory.remove(request.getLostItemsHistoryID());
		
		// Runs after the history row is already removed, so a false result leaves that row gone
		// and only sets DATABASE_ERROR.
		boolean areWearerFlagsRemoved = pdMyUniformAssistant.deleteWearerLostItemFlags(lostItem.getLostItemFlag().getID(), lostItem.getWearer().getID(), lostItem.getStartDate());
		
		if (!areWearerFlagsRemoved) {
			response.setErrorCode(ErrorCodes.DATABASE_ERROR.getErrorCode());
		}
		
		return response;
	}
	
	public WearerContactInfoResponseDTO getWearerContactInfo(final MUABasicRequestDTO requestDTO) throws ServerArchipelException {
		WearerContactInfoResponseDTO response = new WearerContactInfoResponseDTO();
		response.setContactPhoneNumber(getMUAWearerPhoneNumber(requestDTO.getWearerID()));
		// Mandatory only when the PHONECONTACT setting is exactly "Y"; any other value, including
		// null, gives false.
		boolean isContactPhoneNumberMandatory = "Y".equals(pdMyUniformAssistant.getMUASettingValue(requestDTO.getCustomerID(),"PHONECONTACT"));
		response.setContactPhoneNumberMandatory(isContactPhoneNumberMandatory);
		return response;
	}

	
	/**
	 * Reads PHONENUMBER from MUAWEARERPROFILE by wearer_ID.
	 */
	private String getMUAWearerPhoneNumber(final long wearerID) throws ServerArchipelException {
		return HelperService.getObjectByCode("MUAWEARERPROFILE", "PHONENUMBER", 1, 
				new String[] {"wearer_ID"}, 
				new Object[]{wearerID},
				String.class);
	}

	/**
	 * Reads FULLNAME from the table named by WEARER_TABLE by wearer_ID.
	 */
	private String getWearerFullName(final long wearerID) throws ServerArchipelException {
		return HelperService.getObjectByCode(WEARER_TABLE, "FULLNAME", 1, 
				new String[] {"wearer_ID"}, 
				new Object[]{wearerID},
				String.class);
	}
	
	/**
	 * Sets only these three data-access fields; methods that use the others still need them
	 * assigned separately.
	 */
	public void initPDForTesting(PDMUASettings pdMUASettings, PDWearer pdWearer, PDStatus pdStatus) {
		this.pdMuaSettings = pdMUASettings;
		this.pdWearer = pdWearer;
		this.pdStatus = pdStatus;
	}

	/**
	 * Copies code, workstation ID, business unit, plant and plant department from the workstation
	 * details into the MUA response type.
	 */
	public WorkstationDetailsResponseDTO getWorkstationDetailsForRest(String workstationCode) throws ServerArchipelException {
		WorkstationDetailsResponseDTO result = new WorkstationDetailsResponseDTO();
		WorkstationResponseDTO workstationDetails = pdWorkstation.getWorkstationDetailsForRest(workstationCode);
		result.setWsCode(workstationDetails.getWsCode());
		result.setWsID(workstationDetails.getWsID());
		result.setBuID(workstationDetails.getBuID());
		result.setPlantID(workstationDetails.getPlantID());
		result.setPlantDepID(workstationDetails.getPlantDepID());
		
		return result;
	}
}
