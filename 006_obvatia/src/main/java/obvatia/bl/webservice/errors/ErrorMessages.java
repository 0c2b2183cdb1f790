/*
 * Builds a fixed table that maps string error codes to English message texts and hands out one
 * shared copy of it. The private constructor fills a HashMap once, from top to bottom. getInstance
 * creates that object on its first call and returns the same object on later calls. getMessage
 * then looks up a code and turns an absent code, or any failure during the lookup, into an empty
 * string. Some keys are put twice; for those the later text replaces the earlier one, so the text
 * kept is the one nearer the end of the constructor.
 */
package obvatia.bl.webservice.errors;

import java.util.HashMap;

/**
 * Holds the whole code-to-text table in one object. The constructor is private and getInstance is
 * the only shown way to obtain an object, so all callers that go through getInstance share the
 * same map. The class only reads the map after construction, so the texts stay as the constructor
 * left them.
 */
public class ErrorMessages {
    /**
     * Maps an error code such as "CPL010" to its message text. Keys are compared with
     * String.equals, so a lookup must match the exact case and digits: "cpl010" or "CPL10" finds
     * nothing and getMessage returns "". Every value stored here is a non-null string literal, so
     * a null from get can only mean the key is absent.
     */
    private HashMap<String, String> messages;

    /**
     * Holds the single shared object. It starts as null and is set by the first getInstance call.
     * It is static, so every getInstance call in the same class loader sees the same object once
     * it exists.
     */
    private static ErrorMessages errorMessages = null;

    /**
     * Private so other classes cannot build their own copy and must use getInstance. All entries
     * are loaded here in one pass, so the cost of building more than a thousand entries is paid
     * once, on the first getInstance call.
     */
    private ErrorMessages() {
        // Creates the map before any put runs. Every put below relies on it being non-null. The
        // default HashMap grows its table as entries are added, so the large number of puts needs
        // no preset capacity.
        messages = new HashMap<String, String>();

        // The CPC entries refer to a system setting lookup and a date order check. Like every
        // entry here, the text is stored as written and getMessage returns it unchanged,
        // punctuation included.
        messages.put("CPC001", "Error getting system setting ANNIVERSARYPRICEADJ!");
        messages.put("CPC002", "Anniversary Date is lower than Active Date.");

        // The CPL block runs without gaps from CPL001 to CPL070. Each key is a three-letter prefix
        // plus a three-digit number, so a caller that builds a code as prefix + number must
        // zero-pad it: CPL + 5 must become "CPL005". "CPL5" finds no entry.
        messages.put("CPL001", "Transportarticle does not exist.");
        messages.put("CPL002", "Plantdepartment does not exist.");
        messages.put("CPL003", "There are multiple plants with the same Plantdepartment code. Could not determine the right plantdepartment.");
        messages.put("CPL004", "Product list per customer is not active anymore.");
        messages.put("CPL005", "Daynumber does not exist.");
        // CPL006 and CPL007 differ only in naming the customer or the department. A caller that
        // checks both levels can report which one failed by code alone, without parsing the text.
        messages.put("CPL006", "Day is not a delivery day for this type of merchandize for the customer.");
        messages.put("CPL007", "Day is not a delivery day for this type of merchandize for the department.");
        messages.put("CPL008", "Delivery scheme is not defined for this customer.");
        // CPL009, CPL011, CPL012 and CPL013 each describe an ordering rule between two dates. The
        // texts only state the rule; the comparison itself is done wherever these codes are
        // raised, not in this class.
        messages.put("CPL009", "Date inactive must be greater or equal than date active.");
        messages.put("CPL010", "There is overlap on the delivery periods for this product.");
        messages.put("CPL011", "Date of change must be greater or equal than Date active");
        messages.put("CPL012", "Date of change must be smaller Date inactive");
        messages.put("CPL013", "Renewal end date must be greater or equal than renewal start date");
        messages.put("CPL014", "Renewal period must be less than 1 year");
        messages.put("CPL015", "Reason code does not exist.");
        // The texts of CPL015 ("does not exist") and CPL016 ("is not valid") both concern a reason
        // code. The map keeps them as two separate keys, so a caller can tell the two conditions
        // apart.
        messages.put("CPL016", "Reason code is not valid.");
        messages.put("CPL017", "Adjustment date is not valid.");
        messages.put("CPL018", "Negative circulating inventory.");
        messages.put("CPL019", "Negative on site inventory.");
        messages.put("CPL020", "Seasoncode does not exist."); 
        messages.put("CPL021", "Seasontype not defined for this customer / product.");
        messages.put("CPL022", "When adding a new standard delivery line there must at least be one day / amount specified.");
        messages.put("CPL023", "Product/Size/Fin. Method/DeliveryScheme Code/Date active does not match the StandardDeliveryLine_ID");
        messages.put("CPL024", "No valid standard delivery line ID specified.");
        // CPL025, CPL028, CPL031 and other "(out of range)" texts name no bounds. Only a few
        // entries, such as CPL045 and CPL047, state their limits in the text.
        messages.put("CPL025", "Number Of Transport Articles is not valid (out of range).");
        messages.put("CPL026", "Weighing Category should be filled.");
        messages.put("CPL027", "Weighing Category does not exist.");
        messages.put("CPL028", "Count Sequence is not valid (out of range).");
        messages.put("CPL029", "Ordering Method is not valid.");
        messages.put("CPL030", "Holiday Usage Factor is not valid.");
        messages.put("CPL031", "Norm Stock Amount is not valid (out of range).");
        // CPL032 and CPL039 state a 6-character limit in the text, and CPL060 and CPL062 state 80
        // and 60. The map only stores these numbers as prose; nothing here enforces a length.
        messages.put("CPL032", "Truck Load Position has over 6 characters.");
        messages.put("CPL033", "Quantity is not valid.");
        messages.put("CPL034", "CountSequence is not valid.");
        messages.put("CPL035", "HoliDayUsageFactor is not valid.");
        messages.put("CPL036", "OrderingMethod is not valid.");
        messages.put("CPL037", "Amount is not valid.");
        // CPL038, CPL054 and CPL068 have different texts or the same text: CPL054 and CPL068 are
        // both "Day number is mandatory!". A caller that compares messages instead of codes cannot
        // tell CPL054 from CPL068.
        messages.put("CPL038", "Active date is mandatory!");
        messages.put("CPL039", "Location has over 6 characters.");
        messages.put("CPL040", "Fixed rent quantity is not valid (out of range).");
        messages.put("CPL041", "Quantity Free Of Charge is not valid (out of range).");
        messages.put("CPL042", "Free Quantity Frequency is not valid (out of range).");
        messages.put("CPL043", "Standard Delivery Amount Day Number is not valid (out of range).");
        messages.put("CPL044", "Standard Delivery Amount Amount is not valid (out of range).");
        // CPL045 and CPL047 give a range whose upper bound is another field's value. With an
        // Amount of 4, for example, the text says ItemNumber or Quantity must lie in 1..4. The
        // check itself happens elsewhere.
        messages.put("CPL045", "StandardDeliveryAmnt-Details.ItemNumber must be between 1 and StandardDeliveryAmount.Amount.");
        messages.put("CPL046", "When adding a new row in StandardDeliveryAmntDetail, the Instructions field is mandatory.");
        messages.put("CPL047", "StandardDeliveryAmnt-Details.Quantity must be between 1 and StandardDeliveryAmount.Amount.");
        messages.put("CPL048", "StandardDeliveryAmnt-Details.Instructions is mandatory.");
        messages.put("CPL049", "There should be at least one standard delivery line amount created.");
        // CPL050 names a type in one word, ProductListPerDistributionPoint, while most other
        // entries use spaced words. The text is returned exactly as written.
        messages.put("CPL050", "ProductListPerDistributionPoint does not exist, cannot be updated or removed");
        messages.put("CPL051", "There is no instruction to modify.");
        messages.put("CPL052", "The instruction already exists.");
        messages.put("CPL053", "The instruction cannot be modified because it does not exist.");
        messages.put("CPL054", "Day number is mandatory!");
        messages.put("CPL055", "Day number is not valid.");
        messages.put("CPL056", "Standard Delivery Line Amount is unchecked for this day");
        messages.put("CPL057", "Delivery scheme code is mandatory");
        messages.put("CPL058", "Season code is mandatory");
        messages.put("CPL059", "Product list per customer is not active for this start date");
        messages.put("CPL060", "Remark for packing instructions has over 80 characters.");
        messages.put("CPL061", "No standard delivery amount specified.");
        messages.put("CPL062", "Remark has over 60 characters.");
        messages.put("CPL063", "Quantity is mandatory");
        messages.put("CPL064", "Reason Code is mandatory");
        messages.put("CPL065", "Reference has over 20 characters.");
        messages.put("CPL066", "Week number must be between 1 and 53");
        messages.put("CPL067", "End date must be greater or equal than start date");
        messages.put("CPL068", "Day number is mandatory!");
        // CPL069 and CPL070 form a pair for one attribute: one text is about its allowed values
        // and one is about its presence. A caller can report either case by code.
        messages.put("CPL069", "ShowPlannedForPast allows only Y/N value.");
        messages.put("CPL070", "ShowPlannedForPast is mandatory!");

        // The first CUS block covers CUS001 to CUS009, then a key written with four digits, then
        // CUS082 to CUS092 and CUS104 to CUS106. Several of these keys are put again further down.
        // Because HashMap.put replaces the stored value, the later texts are the ones getMessage
        // returns for those keys.
        messages.put("CUS001", "Customer does not exist");
        messages.put("CUS002", "Customer is not active");
        messages.put("CUS003", "Department does not exist");
        messages.put("CUS004", "Distribution point does not exist");
        messages.put("CUS005", "Delivery point does not exist");
        messages.put("CUS006", "Department is not active");
        messages.put("CUS007", "Distribution point is not active");
        messages.put("CUS008", "Delivery point is not active");
        messages.put("CUS009", "Customer is not active on delivery date");
        // The key here is the seven-character string "CUS0010", not "CUS010". A lookup of "CUS010"
        // finds no entry anywhere in this table and returns "". Only the exact string "CUS0010"
        // returns this text.
        messages.put("CUS0010", "Customer is not processed in this business unit");
        // CUS082 and CUS083 are put again near the end of the constructor with empty texts. After
        // construction, getMessage("CUS082") therefore returns "", and the texts on these two
        // lines cannot be reached through the map.
        messages.put("CUS082", "Must be an existing GainLostReason");
        messages.put("CUS083", "Must be an existing Competitor");
        // CUS084 is put only here and not in the later CUS block, so this text stays in the map
        // after construction.
        messages.put("CUS084", "Department Number already exists");
        // CUS085 to CUS091 are all put a second time later with reworded texts, many of which end
        // in a space. For example, getMessage("CUS086") returns the later text that ends in "email
        // address. ", not this one.
        messages.put("CUS085", "Contact person number does not exists");
        messages.put("CUS086", "Send delivery note by email option only possible if there is a contact person defined with email address");
        messages.put("CUS087", "Bulk delivery department is only allowed if the customer is set tu use Bulk deliveries or if allocation method is via web or PDA");
        messages.put("CUS088", "There can only be one department defined as bulk delivery department");
        messages.put("CUS089", "There is at least one delivery note with status packingnote or in progress for the customer and bulk department");
        messages.put("CUS090", "Customer is not set to use bulkpacking, or department is defined as bulk delivery department");
        messages.put("CUS091", "Plant department does not exists");
        // CUS092 is put again later as "...for the customer:" with no trailing space, and that
        // later text replaces this one. A caller that appends a value, such as a day, gets no
        // separating space unless it adds one.
        messages.put("CUS092", "Delivery day is not a delivery day for the customer : ");
        // CUS104 to CUS106 exist only here; the later CUS block skips from CUS103 to CUS107, so
        // these texts stay as written.
        messages.put("CUS104", "You should choose another customer!");
        messages.put("CUS105", "The following products/sizes/finishing methods are not defined for the new customer.");
        // CUS106 holds a %s placeholder. getMessage returns the text with "%s" still in it. A
        // caller would need something like String.format(text, "3") to get "...for the customer :
        // 3". Passing the raw text to String.format with no argument throws
        // MissingFormatArgumentException.
        messages.put("CUS106", "Delivery day is not a delivery day for the customer : %s");

        // The EMP block runs from EMP001 to EMP010. EMP006 and EMP007 state their length limits,
        // 40 and 10, inside the text; nothing here enforces them.
        messages.put("EMP001", "Employee does not exist");
        messages.put("EMP002", "Employee is not active");
        messages.put("EMP003", "Employee belongs to different plant.");
        messages.put("EMP004", "Employee is not authorized. Dialog must be defined in employee function.");
        messages.put("EMP005", "Employee is already in use by another system user.");
        messages.put("EMP006", "Name maximum length of 40 characters exceeded!");
        messages.put("EMP007", "Search name maximum length of 10 characters exceeded!");
        messages.put("EMP008", "EmployeeNumber is mandatory!");
        messages.put("EMP009", "Employee function is mandatory!");
        messages.put("EMP010", "Employee name is mandatory!");

        // The INV entries run from INV001 to INV005. The two blank lines after them have no effect
        // on the map.
        messages.put("INV001", "Invoice number does not exist.");
        messages.put("INV002", "Open ARtransaction for the sent Payment does not exist.");
        messages.put("INV003", "Invoice number is mandatory");
        messages.put("INV004", "No open credit AR transaction found for given data.");
        messages.put("INV005", "No open debit AR transaction found.");
        
        
        // The PLC block runs from PLC001 to PLC043, resumes at PLC045 and ends at PLC120, with one
        // more entry at PLC997. No entry is stored for PLC044, so getMessage("PLC044") returns "".
        messages.put("PLC001", "Product not defined/ not active in product list per customer.");
        messages.put("PLC002", "Size not defined/ not active in product list per customer");
        messages.put("PLC003", "Finishing method not defined/ not active in product list per customer ");
        messages.put("PLC004", "Activity is not defined in the default business unit of the customer");
        messages.put("PLC005", "Activity and processing business unit are already defined for this customer.");
        messages.put("PLC006", "Customer can only be invoiced in one business unit.");
        messages.put("PLC007", "Invoice frequency does not exist.");
        messages.put("PLC008", "Invoice frequency 'direct' or 'manual' are not allowed.");
        messages.put("PLC009", "Invoice frequency is not defined in the plant.");
        messages.put("PLC010", "There are unsettled invoices, changing of invoicebusiness unit not allowed.");
        messages.put("PLC011", "Activities with the same frequency must have the same cut off date.");
        messages.put("PLC012", "Not possible to change separate invoicing per activity - there are unsettled invoices.");
        messages.put("PLC013", "There must be one activity defined for assigning not-activity related charges. This can only be changed by defining another activity for it.");
        messages.put("PLC014", "Customer inherits contracts from the master account. Combination of product, size and finishing method must be defined for the master accounts.");
        messages.put("PLC015", "Date active must be smaller or equal with date inactive.");
        messages.put("PLC016", "Date inactive must be future date.");
        messages.put("PLC017", "It is not allowed to change the billing method.");
        messages.put("PLC018", "Billing method is not allowed for this plant.");
        messages.put("PLC019", "Either minimum turnaround or minimum quantity must be specified.");
        messages.put("PLC020", "Invoice based on soil count not possible - there are two active PLPC rows with different finishing methods.");
        messages.put("PLC021", "Not allowed to define a customer specific rent price for this customer.");
        messages.put("PLC022", "Not allowed to define a customer specific wash price for this customer.");
        messages.put("PLC023", "Not allowed to define a customer specific replacement price for this customer.");
        messages.put("PLC024", "Not allowed to define a customer specific sales price for this customer.");
        messages.put("PLC025", "Not allowed to define a customer specific rent discount for this customer.");
        messages.put("PLC026", "Not allowed to define a customer specific wash discount for this customer.");
        // The text of PLC027 contains two spaces after "Option 0". Strings are stored and returned
        // byte for byte, so any caller that compares message texts must match that spacing.
        messages.put("PLC027", "Option 0  (no delayed even exchange) is not allowed.");
        messages.put("PLC028", "Seasontype does not exist.");
        messages.put("PLC029", "Residual value scheme code does not exist.");
        messages.put("PLC030", "Delivery scheme code does not exist.");
        messages.put("PLC031", "Delivery scheme code is not defined for this customer.");
        messages.put("PLC032", "Delivery day must be defined as delivery day for the customer.");
        messages.put("PLC033", "Delivery type 'P' (pick up) cannot be changed."); 
        messages.put("PLC034", "Emblem template does not exist.");
        messages.put("PLC035", "Invalid sales employee number.");
        messages.put("PLC036", "Quality grade code does not exist.");
        messages.put("PLC037", "Sequence number must be unique.");
        messages.put("PLC038", "Gain reason code does not exist."); 
        messages.put("PLC039", "Gain competitor code does not exist.");
        messages.put("PLC040", "Loss reason code does not exist.");
        messages.put("PLC041", "Loss competitor code does not exist.");
        messages.put("PLC042", "There are unique items in deposit stock. It is not allowed to switch deposit stock off."); 
        messages.put("PLC043", "Overlap on active period of product list per customer not allowed.");
        messages.put("PLC045", "There are Rent/Wash prices defined outside the lifespan of the customer product.");
        // In Java source, "\\n" is a backslash followed by the letter n, two characters and not a
        // line break. getMessage returns the text with that literal backslash pair; only a
        // consumer that interprets it would show a new line.
        messages.put("PLC046", "Invalid Seasonal Rent option for linen. \\nSeasonal Rent must be 1 (only charge for inactive season) for seasonal linen products.");
        messages.put("PLC047", "Invalid Seasonal Rent option for garments.\\nSeasonal Rent must be either 1 (only charge for inactive season) or 2 (always charge rent) for seasonal garments.");
        // PLC048 and PLC049 hold a real tab, from "\t", followed by the two characters backslash
        // and n from "\\n". The returned string therefore contains a tab character and a literal
        // backslash-n, not a newline.
        messages.put("PLC048", "Product not correctly set up for Billing Method 6\t\\nProduct needs to have at least ProductGroup level set up for Billing Method 6.");
        messages.put("PLC049", "Seasons are not allowed for Billing Method 6\t\\nSeason related products are not allowed for Billing Method 6 ");
        messages.put("PLC050", "Product must be a non-garment for Billing Method 6");
        messages.put("PLC051", "Cannot set Billing Method 6 product for Customer with multiple consumption points");
        messages.put("PLC052", "Cannot set Billing Method 6 product for Customer with multiple Billing Days per week");
        messages.put("PLC053", "Cannot set ImageCare for this plant");
        messages.put("PLC054", "Size code does not exist");
        messages.put("PLC055", "DelayedEvenExchange is not valid.");
        messages.put("PLC056", "MinTurnAround is not valid.");
        messages.put("PLC057", "MinimumFrequency is not allowed.");
        messages.put("PLC058", "MinimumFrequency and DelayedEvenExchange are not valid.");
        messages.put("PLC059", "InventoryBillingType is not allowed.");
        messages.put("PLC060", "InventoryBillingType is not allowed for size '*'.");
        messages.put("PLC061", "InventoryBillingType allowed only for garments.");
        messages.put("PLC062", "InventoryBillingType is not allowed when system setting RECORDONSITEINVENTORY <> 'Y'.");
        messages.put("PLC063", "PercAfterDepreciation is not valid.");
        messages.put("PLC064", "ChargeWashesPack is not valid.");
        messages.put("PLC065", "CustomBundleQuantity is not valid.");
        messages.put("PLC066", "MaxWashes is not valid.");
        messages.put("PLC067", "NumberWashesSpecialTreatment is not valid.");
        messages.put("PLC068", "SoilCountMethod is not allowed.");
        messages.put("PLC069", "SoilCountMethod and StraightEvenExchange are not valid.");
        messages.put("PLC070", "ProductDeliveryDayType.DayNumber is not valid.");
        messages.put("PLC071", "ProductDeliveryDayType.DeliveryType is not valid.");
        messages.put("PLC072", "SpecificPutUpType is not allowed.");
        messages.put("PLC073", "SpecificPutUpType is allowed only for module MATSTORAGE and for products with StoreActiveStockLocation <> 'Y'.");
        messages.put("PLC074", "SpecificPutUpType is allowed only for module PACKERS.");
        messages.put("PLC075", "QtyFreeOfCharge is not valid.");
        messages.put("PLC076", "FreeQtyFrequency is not valid.");
        messages.put("PLC077", "WearerGarmentBudgetValue is not valid.");
        messages.put("PLC078", "SRCMethod is not valid.");
        messages.put("PLC079", "SRCMethod and SoilCountMethod are not valid.");
        messages.put("PLC080", "SRCPercSoilCount is not valid.");
        messages.put("PLC081", "SRCPercInventory is not valid.");
        messages.put("PLC082", "SRCQuantity is not valid.");
        messages.put("PLC083", "SRCFrequency is not valid.");
        messages.put("PLC084", "SRCChargeRent is not valid.");
        messages.put("PLC085", "MatOrderingInfoType is not allowed.");
        messages.put("PLC086", "MatCustomizationReason is not allowed.");
        messages.put("PLC087", "Default New QualityGrade not found!");
        messages.put("PLC088", "MatBacking is not allowed.");
        messages.put("PLC089", "MatBorderWidth is not allowed.");
        messages.put("PLC090", "MatShape is not allowed.");
        messages.put("PLC091", "MatDirection is not allowed.");
        messages.put("PLC092", "MatColorType.SequenceNumber is not allowed.");
        messages.put("PLC093", "MatColorType.MatColorType is not allowed.");
        // PLC094 to PLC096 name the expected wash type as a literal number in the text. If a rule
        // changes, the text here does not change with it.
        messages.put("PLC094", "Wash type should be 4.");
        messages.put("PLC095", "Wash type should be 1.");
        messages.put("PLC096", "Wash type should be 2.");
        messages.put("PLC097", "Discount Rent is not valid.");
        messages.put("PLC098", "MatThickness is not valid.");
        messages.put("PLC099", "ImageCare is not valid.");
        messages.put("PLC100", "SeasonalRental is not allowed.");
        messages.put("PLC101", "DepositStockChargePercentage is not allowed.");
        messages.put("PLC102", "Billing Method is not allowed.");
        messages.put("PLC103", "Delivery scheme is mandatory");
        messages.put("PLC104", "MatBorderMaterial has over 30 characters.");
        messages.put("PLC105", "Combination of Billing Method 4, charge only for sales cog and not automatic sales is not allowed!");
        messages.put("PLC106", "Custom code has over 12 characters.");
        messages.put("PLC107", "Custom description has over 30 characters.");
        messages.put("PLC108", "Location has over 6 characters.");
        messages.put("PLC109", "Deposit stock location has over 6 characters.");
        messages.put("PLC110", "Cannot set ImageCare Price for this plant");
        messages.put("PLC111", "Rent price is mandatory!");
        messages.put("PLC112", "Wash price is mandatory!");
        messages.put("PLC113", "Replacement price is mandatory!");
        messages.put("PLC114", "Sales price is mandatory!");
        messages.put("PLC115", "Rent discount is mandatory!");
        messages.put("PLC116", "Wash discount is mandatory!");
        messages.put("PLC117", "Discount Wash is not valid.");
        // PLC118 lists 10, 40 and 110 as the allowed frequency numbers; GPL033 further down lists
        // the same three values under another code.
        messages.put("PLC118", "Invoice Frequency Number for rent price should be 10, 40 or 110.");
        messages.put("PLC119", "Maximum length for washing process code is 6.");
        messages.put("PLC120", "Billing Method is mandatory!");
        
        // PLC997 stands apart from the PLC001 to PLC120 run. Its text contains the two characters
        // backslash and n, and it ends after "change the separate ", with a trailing space.
        // getMessage returns it exactly as stored.
        messages.put("PLC997", "There are invoices not finalized for this customer and this invoice frequency. \\nPlease finalize them first and then change the separate ");

        // The PNT block runs from PNT001 to PNT021. PNT001 has the same wording as CPL001 but
        // without the final period, so callers that compare texts rather than codes will see them
        // as different.
        messages.put("PNT001", "Transportarticle does not exist");
        messages.put("PNT002", "Product is not processed in this business unit for this customer");
        messages.put("PNT003", "Product has different invoicing business unit for this customer");
        // PNT004 and PNT015/PNT016 put numeric limits (1..9999, greater than 3, 10 and 20) into
        // the text. They are prose only; no check in this class enforces them.
        messages.put("PNT004", "Quantity must be between 1 and 9999");
        messages.put("PNT005", "Packingnote does not exist");
        messages.put("PNT006", "Packingnote cannot be cancelled(status not equal to: packing note or inprogress)");
        messages.put("PNT007", "Packingnote cannot be created");
        messages.put("PNT008", "Packingnoteline cannot be created");
        messages.put("PNT009", "Transaction was already processed");
        messages.put("PNT010", "Invoice BU for customer and first product does not exists");
        messages.put("PNT011", "Error getting system setting EXTENDEDREMARK!");
        messages.put("PNT012", "system setting WS_DELIVERYVARIATION_PACKINGNOTE not found!");
        messages.put("PNT013", "Invalid note number provided");
        messages.put("PNT014", "Error retrieving packing note by note number");
        messages.put("PNT015", "PackingNote origin greater than 3 not allowed!");
        messages.put("PNT016", "PackingNote status id other than 10 and 20 cannot be modified!");
        messages.put("PNT017", "Business Unit cannot be modified!");
        messages.put("PNT018", "Plant Department cannot be modified!");
        messages.put("PNT019", "The PNL combination of NoteNumber, ProductCode, SizeCode and FinishingMethodCode already Exist!");
        messages.put("PNT020", "QuantityDelivered must be >= QuantityDeliveredCOG");
        messages.put("PNT021", "No PackingNoteLine found with the provided combination of NoteNumber, ProductCode, SizeCode, and FinishingMethodCode.");

        // The SAL block runs from SAL001 to SAL007, then from SAL009 to SAL023. No entry is stored
        // for SAL008, so a lookup of it yields "".
        messages.put("SAL001", "Sales Note could not be created");
        messages.put("SAL002", "Route does not exist");
        messages.put("SAL003", "Reason code does not exist or cannot be used");
        messages.put("SAL004", "Employee does not exist");
        messages.put("SAL005", "Employee is not active");
        messages.put("SAL006", "Order priority does not exist");
        messages.put("SAL007", "Order priority is not active");
        messages.put("SAL009", "Quality grade does not exists");
        messages.put("SAL010", "Quality grade Defect is not allowed");
        // SAL011 and SAL017 give different quantity ranges, 1..999999 and 1..99, under different
        // codes. The caller picks the code, and with it the range shown, that fits its own check.
        messages.put("SAL011", "Quantity must be between 1 and 999999.");
        messages.put("SAL012", "Sales price must be greater than or equal to 0");
        messages.put("SAL013", "Percentage must be between 0.00 and 100.00");
        messages.put("SAL014", "Sales note line product is an emblem product, so no emblem template may be attached to it");
        messages.put("SAL015", "Product is not an emblem product");
        messages.put("SAL016", "Sales note line product is an emblem product, so no emblem may be attached to it");
        messages.put("SAL017", "Quantity must be between 1 and 99.");
        messages.put("SAL018", "Emblem placement does not exist");
        messages.put("SAL019", "Embroidery Lettering not supported");
        messages.put("SAL020", "Embroidery Lettering Line 1 must be filled");
        messages.put("SAL021", "No invoice business unit could be determined for sales note");
        messages.put("SAL022", "Separate sales price for emblem not allowed. Its price is included in the sales price of the product");
        messages.put("SAL023", "Stockroom does not service the business unit");

        // The ABS block holds generic texts, such as record existence, ranges and mandatory
        // attributes, that carry no domain prefix. It runs from ABS001 to ABS015, plus ABS999.
        messages.put("ABS001", "Record already exists");
        messages.put("ABS002", "Record does not exist, cannot be updated or removed");
        messages.put("ABS003", "Modify/ delete not allowed");
        messages.put("ABS004", "Invalid date parameter");
        messages.put("ABS005", "Invalid value (out of range)");
        messages.put("ABS006", "Action not implemented");
        // ABS007 ends with ": " and has no placeholder, so a caller can append an attribute name
        // directly. ABS010 has the same wording but uses "%s": String.format(text, "Name") gives
        // "Attribute is mandatory : Name". ABS008 follows the ABS007 pattern.
        messages.put("ABS007", "Attribute is mandatory : ");
        messages.put("ABS008", "WebService is not active for plant : ");
        // ABS009 is a success text stored in the same table as the errors. getMessage treats it
        // like any other key, so the map alone does not mark which codes are errors.
        messages.put("ABS009", "Operation executed successfully!");
        messages.put("ABS010", "Attribute is mandatory : %s");
        messages.put("ABS011", "ABS Session Configuration is missing!");
        messages.put("ABS012", "Workstation defined in web application has inconsistent plant / business unit definition. Try to update it using normal client application");
        messages.put("ABS013", "DeliverFrom must be direct (1) or from stock (2)");
        messages.put("ABS014", "DeliverFrom must be: to be determined(0), direct (1) or from stock (2)");
        messages.put("ABS015", "Combination of customer and dateactive must be unique. No two contracts can start on the same date!");


        // ABS999 stands apart from ABS001 to ABS015. Its text points to the server log, which
        // suggests it is meant for errors without a more specific code.
        messages.put("ABS999", "Error no code error assigned, check server log for details.");

        // The BUN block runs from BUN001 to BUN005.
        messages.put("BUN001", "Business unit does not exist");
        messages.put("BUN002", "Plant department does not exist for the plant of this business unit");
        messages.put("BUN003", "No access rights for this business unit.");
        messages.put("BUN004", "Business unit code is mandatory.");
        messages.put("BUN005", "Business unit already exists for this user group.");

        // The CTC block runs without gaps from CTC001 to CTC058. Many entries come in sets of
        // four, one for each of the creation, follow-up, in-progress and closing usernames or
        // dates, so each of the four fields has its own code.
        messages.put("CTC001", "Contact person already exists.");
        messages.put("CTC002", "Contact person does not exist.");
        messages.put("CTC003", "Contact person function does not exist.");
        messages.put("CTC004", "Username does not exist.");
        messages.put("CTC005", "User is not active.");
        messages.put("CTC006", "Business unit is not available for the usergroup of this user.");
        messages.put("CTC007", "Date must be later than the new date.");
        messages.put("CTC008", "Contact category does not exist.");
        messages.put("CTC009", "Systemuser does not have access to the contact manager.");
        messages.put("CTC010", "Systemuser is only allowed to change his own contacts.");
        messages.put("CTC011", "Call does not exist.");
        messages.put("CTC012", "Contact Person Name is mandatory!");
        messages.put("CTC013", "Contact Person Function is mandatory!");
        messages.put("CTC014", "Invalid email!");
        messages.put("CTC015", "Invalid phone/ mobile phone/ fax!");
        messages.put("CTC016", "Contact Person Number is mandatory!");
        messages.put("CTC017", "Username is mandatory!");
        messages.put("CTC018", "Creation username does not exist.");
        messages.put("CTC019", "Follow Up username does not exist.");
        messages.put("CTC020", "In Progress username does not exist.");
        messages.put("CTC021", "Closing username does not exist.");
        messages.put("CTC022", "Creation username is not active.");
        messages.put("CTC023", "Follow up username is not active.");
        messages.put("CTC024", "In progress username is not active.");
        messages.put("CTC025", "Closing username is not active.");
        messages.put("CTC026", "Business unit is not available for the usergroup of this creation username.");
        messages.put("CTC027", "Business unit is not available for the usergroup of this follow up username.");
        messages.put("CTC028", "Business unit is not available for the usergroup of this in progress username.");
        messages.put("CTC029", "Business unit is not available for the usergroup of this closing username.");
        messages.put("CTC030", "Creation Username does not have access to the contact manager.");
        messages.put("CTC031", "Follow Up Username does not have access to the contact manager.");
        // CTC032 leaves out the word "Username" that its sibling texts CTC030, CTC031 and CTC033
        // include. It is returned as written.
        messages.put("CTC032", "In Progress does not have access to the contact manager.");
        messages.put("CTC033", "Closing Username does not have access to the contact manager.");
        messages.put("CTC034", "Creation username is mandatory!");
        messages.put("CTC035", "Follow up username is mandatory!");
        messages.put("CTC036", "In progress username is mandatory!");
        messages.put("CTC037", "Closing username is mandatory!");
        messages.put("CTC038", "Invalid creation date!");
        messages.put("CTC039", "Invalid follow up date!");
        messages.put("CTC040", "Invalid in progress date!");
        messages.put("CTC041", "Invalid closing date!");
        messages.put("CTC042", "Follow up date must be later than the new date.");
        messages.put("CTC043", "In progress date must be later than the new date.");
        messages.put("CTC044", "Closing date must be later than the new date.");
        messages.put("CTC045", "Creation date is mandatory!");
        messages.put("CTC046", "Follow up date is mandatory!");
        messages.put("CTC047", "In progress date is mandatory!");
        messages.put("CTC048", "Closing date is mandatory!");
        messages.put("CTC049", "Date is mandatory!");
        messages.put("CTC050", "Business unit code is mandatory!");
        messages.put("CTC051", "Contact category code is mandatory!");
        messages.put("CTC052", "Contact note is mandatory!");
        messages.put("CTC053", "Call number is mandatory!");
        messages.put("CTC054", "Call number does not exist.");
        messages.put("CTC055", "Contact does not exist.");
        messages.put("CTC056", "Contact follow up id is mandatory");
        messages.put("CTC057", "Contact follow up id does not exist");
        messages.put("CTC058", "Contact creation is mandatory.");


        // The SRV block runs from SRV001 to SRV012.
        messages.put("SRV001", "Survey type does not exist.");
        messages.put("SRV002", "Survey type question category does not exist.");
        messages.put("SRV003", "Survey type question does not exist.");
        messages.put("SRV004", "Invalid score, score does not match with question option.");
        messages.put("SRV005", "Survey score does not exist.");
        messages.put("SRV006", "Survey Type Code is mandatory!");
        messages.put("SRV007", "Question number is mandatory!");
        messages.put("SRV008", "There should be at least one of the following: Contact Person Number, Random Survey Contact Person, or both.");
        messages.put("SRV009", "Must be existing survey type for the Customer.");
        messages.put("SRV010", "Date active must be smaller or equal to survey date.");
        messages.put("SRV011", "Date inactive must be greater or equal to survey date.");
        messages.put("SRV012", "Score is mandatory!");

        // The DVL block runs from DVL001 to DVL011. DVL005 to DVL011 all share the same wording
        // pattern, with the spelling "requiered" kept as written. Callers that match on text must
        // use that spelling.
        messages.put("DVL001", "Invalid adjustment reason code");
        messages.put("DVL002", "Invalid end date");
        messages.put("DVL003", "Delivery variation does not exist");
        messages.put("DVL004", "Error retrieving delivery variations");
        messages.put("DVL005", "Customer Number is requiered");
        messages.put("DVL006", "Department Number is requiered");
        messages.put("DVL007", "Consumption Point Number is requiered");
        messages.put("DVL008", "Product Code is requiered");
        messages.put("DVL009", "Size Code is requiered");
        messages.put("DVL010", "Finishing Method Code is requiered");
        messages.put("DVL011", "Delivery Date is requiered");


        // The PRC entries cover only existence, with PRC001 for already exists and PRC002 for does
        // not exist.
        messages.put("PRC001", "Price list per customer already exists!");
        messages.put("PRC002", "Price list per customer does not exist!");

        // The PRD block is the largest. It runs from PRD001 to PRD144 and from PRD200 to PRD274,
        // with no PRD256, plus several seven-character keys and two PRDW keys. Lookups need the
        // exact key, so "PRD116" and "PRD0116" return different texts.
        messages.put("PRD001", "Invalid product code");
        messages.put("PRD002", "Invalid size code");
        messages.put("PRD003", "Invalid finishing method code");
        messages.put("PRD004", "Modification group does not exist, or is not defined for the product.");
        messages.put("PRD005", "Modification does not exist or is not defined for the product");
        messages.put("PRD006", "Modification is not defined in group.");
        messages.put("PRD007", "Turnovergroup code exists already.");
        messages.put("PRD008", "Turnovergroup code does not exist.");
        messages.put("PRD009", "Sales Journal Code is mandatory.");
        messages.put("PRD010", "Sales Journal Code is not an existing code.");
        messages.put("PRD011", "Sales Journal Code is not active.");
        messages.put("PRD012", "Tax Group Code is mandatory.");
        messages.put("PRD013", "Tax Group Code does not exist.");
        messages.put("PRD014", "Tax Group Code is not active.");
        messages.put("PRD015", "Productgroup does not exist.");
        messages.put("PRD016", "Productgroup already exists.");
        messages.put("PRD017", "Activity code is mandatory.");
        messages.put("PRD018", "Activity code is not an existing code.");
        messages.put("PRD019", "Activity code is not active.");
        messages.put("PRD020", "Tax group does not match with (at least one) turnovergroup.");
        messages.put("PRD021", "TurnoverGroup Code is mandatory.");
        messages.put("PRD022", "TurnoverGroup Code is not active.");
        // PRD0116 sits between PRD022 and PRD023 but is its own key with four digits. It is
        // unrelated to PRD116 further down, which holds a finishing-method text. The same applies
        // to PRD0251, PRD0271, PRD0301 and PRD0691.
        messages.put("PRD0116", "Error when create/update productgroup record, check server log for details.");
        messages.put("PRD023", "Sizedefinition exists already.");
        messages.put("PRD024", "Size code does not exist.");
        messages.put("PRD025", "Size type code does not exist.");
        messages.put("PRD0251", "Sizedefinition type in add mode is not specified!");
        messages.put("PRD026", "Size cannot be changed to finished size- there are sizes connected to this unfinished size.");
        messages.put("PRD027", "Size is not an unfinished size.");
        messages.put("PRD0271", "Error when create/ update sizedefinition type , check server log for details.");
        messages.put("PRD028", "Finishing method exists already.");
        messages.put("PRD029", "Finishing method does not exist.");
        // PRD030 states its range, 1 and 99999, only in the text. The same holds for the other
        // "between" texts in this block, such as PRD051, PRD052, PRD054 and PRD055.
        messages.put("PRD030", "Price factor is not between 1 and 99999.");
        messages.put("PRD0301", "Error when create/ update finishingMethod, check server log for details.");
        messages.put("PRD031", "Product code already exists.");
        messages.put("PRD032", "Product code does not exist.");
        messages.put("PRD033", "EAN Number already defined.");
        messages.put("PRD034", "Registration unit code is mandatory.");
        messages.put("PRD035", "Registration unit code does not exist.");
        messages.put("PRD036", "Product group code is mandatory.");
        messages.put("PRD037", "Product group is not active.");
        messages.put("PRD038", "Weighing Category code is mandatory.");
        messages.put("PRD039", "Weighing Category code does not exist.");
        messages.put("PRD040", "Weighing Category code is not active.");
        messages.put("PRD041", "Type of merchandize is mandatory.");
        messages.put("PRD042", "Type of merchandize invalid value: should be between 1 and 5.");
        messages.put("PRD043", "Color code is mandatory.");
        messages.put("PRD044", "Color code does not exist.");
        messages.put("PRD045", "Fabric code is mandatory.");
        messages.put("PRD046", "Fabric code does not exist.");
        messages.put("PRD047", "Washing process code is mandatory.");
        messages.put("PRD048", "Washing code does not exist.");
        messages.put("PRD049", "Supplier is mandatory.");
        messages.put("PRD050", "Supplier does not exist.");
        messages.put("PRD051", "Auto Replacement is not between 0.01 and 99.99");
        messages.put("PRD052", "Minimum TurnAround invalid value : is not between 0.00 and 99.99");
        messages.put("PRD053", "Invoice column invalid value.");
        messages.put("PRD054", "Packing sequence invalid value: is not between 0 and 999999");
        messages.put("PRD055", "Volume units is not between 1 and 999.");
        messages.put("PRD056", "Exchange method is not valid.");
        messages.put("PRD057", "Finishing code is mandatory.");
        messages.put("PRD058", "Finishing code does not exist.");
        messages.put("PRD059", "Finishing code is not active.");
        messages.put("PRD060", "SoilCount method is not valid.");
        messages.put("PRD061", "Put up type is not valid.");
        messages.put("PRD062", "Max Washes is not a valid value.");
        messages.put("PRD063", "Record passive stock cannot be changed.");
        messages.put("PRD064", "Modification group code does not exist.");
        messages.put("PRD065", "Pack cannot be changed : there is a contents defined for this pack.");
        messages.put("PRD066", "Emblem specification is mandatory.");
        messages.put("PRD067", "Emblem type invalid value.");
        messages.put("PRD068", "Emblem type is mandatory.");
        messages.put("PRD069", "Color is not an emblem color.");
        messages.put("PRD0691", "Fabric is not used for emblems.");
        messages.put("PRD070", "Emblem font does not exist.");
        messages.put("PRD071", "Emblem font is not active.");
        messages.put("PRD072", "Emblem font is mandatory.");
        messages.put("PRD073", "Finishing method code is not active.");
        messages.put("PRD074", "Finishing code cannot be removed, is only one defined.");
        messages.put("PRD075", "Finishing method is already defined for this product.");
        messages.put("PRD076", "At least one size must be defined on the product.");
        messages.put("PRD077", "Size is not an emblem size.");
        messages.put("PRD078", "Product size already exists.");
        messages.put("PRD079", "Product size does not exist.");
        messages.put("PRD080", "Special size is not allowed for this product.");
        messages.put("PRD081", "Packing amount is not valid, it is not between 1 and 999.");
        messages.put("PRD082", "Pack contents can only be defined for a pack product.");
        messages.put("PRD083", "Product is a pack.");
        messages.put("PRD084", "Product is not active.");
        messages.put("PRD085", "Pack is sales product - all pack contents must be sales product as well.");
        messages.put("PRD086", "Size is not defined for the product.");
        messages.put("PRD087", "Finishing method is not defined for the product.");
        messages.put("PRD088", "Pack contents is already defined.");
        messages.put("PRD089", "Pack contents does not exist.");
        messages.put("PRD090", "Pack quantity: invalid value.");
        messages.put("PRD091", "Image code already exists for product type.");
        messages.put("PRD092", "Image URL is mandatory.");
        messages.put("PRD093", "Invalid image URL: no image found.");
        messages.put("PRD094", "Image code does not exist.");
        messages.put("PRD095", "Return Grade code does not exist.");
        messages.put("PRD096", "Product Ranking code does not exist.");
        messages.put("PRD097", "Fulfillment Group should be 1, 3 or 4!");
        messages.put("PRD098", "Tax group for selected tax group code and country code does not exist.");
        messages.put("PRD099", "Confirm Product on PDA must be empty, or 1 or 2.");
        messages.put("PRD100", "Error from product action update/ create, check server error log.");
        messages.put("PRD101", "Error from image action update/ create, check server error log.");
        messages.put("PRD102", "Invalid Type of Merchandise (only linen/garments/sales-disposables are accepted).");
        messages.put("PRD103", "Destination product code does not exist.");
        messages.put("PRD104", "Destination size code does not exist.");
        messages.put("PRD105", "Destination finishing method code does not exist.");
        messages.put("PRD106", "Destination product list per customer not found or not active.");
        // PRD107 and PRD108 repeat the meaning of PRD004 and PRD006 but carry a %s placeholder.
        // String.format(text, "G1") on PRD107 gives "Modification group G1 does not exist, or is
        // not defined for the product." getMessage itself returns the text with "%s" unchanged.
        messages.put("PRD107", "Modification group %s does not exist, or is not defined for the product.");
        messages.put("PRD108", "Modification %s is not defined in group.");
        messages.put("PRD109", "Product is a residential product.");
        messages.put("PRD110", "Size Definition does not exists in ProductSize table for this product.");
        messages.put("PRD111", "Size code * is not allowed.");
        messages.put("PRD112", "Finishing method is not active.");
        messages.put("PRD113", "Finishing method does not exists in ProductFinishingMethod table for this product.");
        messages.put("PRD114", "Product code is mandatory.");
        messages.put("PRD115", "Size code is mandatory.");
        messages.put("PRD116", "Finishing method code is mandatory.");
        messages.put("PRD117", "Code uniquely is mandatory.");
        // PRD118 and PRD130 name Y and N as the only accepted values. Only the text says so; no
        // check in this class limits any value.
        messages.put("PRD118", "Code uniquely accepted values are Y and N.");
        messages.put("PRD119", "Quantity is mandatory.");
        messages.put("PRD120", "Maximum number of characters allowed for instructions is 300.");
        messages.put("PRD121", "Modification group code is mandatory.");
        messages.put("PRD122", "Modification code is mandatory.");
        messages.put("PRD123", "Work order should contain at least one work order line.");
        messages.put("PRD124", "Maximum number of modifications per work order line is 3.");
        messages.put("PRD125", "Emblem product code is mandatory.");
        messages.put("PRD126", "Quantity per item is mandatory.");
        messages.put("PRD127", "Placement code is mandatory.");
        messages.put("PRD128", "Embroidery lettering is mandatory.");
        messages.put("PRD129", "Attachment by should be 0, 1, 2, 3 or 4!");
        messages.put("PRD130", "Embroidery lettering accepted values are Y and N.");
        messages.put("PRD131", "Size definition is mandatory");
        messages.put("PRD132", "Maximum number of characters allowed for size definition code is 12.");
        messages.put("PRD133", "Maximum number of characters allowed for size definition description is 30.");
        messages.put("PRD134", "Maximum number of characters allowed for legacy code is 6.");
        messages.put("PRD135", "Maximum number of characters allowed for size definition length is 6.");
        messages.put("PRD136", "Maximum number of characters allowed for size definition width is 6.");
        messages.put("PRD137", "Maximum number of characters allowed for product description is 30.");
        messages.put("PRD138", "Maximum number of characters allowed for product long description is 60.");
        messages.put("PRD139", "Maximum number of characters allowed for product code is 12.");
        messages.put("PRD140", "Maximum number of characters allowed for product group description is 30.");
        messages.put("PRD141", "Maximum number of characters allowed for legacy code is 12.");
        messages.put("PRD142", "Size type code is mandatory.");
        messages.put("PRD143", "Size code is mandatory.");
        messages.put("PRD144", "Size not defined for this size type.");
        // PRD200 has the same text as PRD040. Both keys are stored, so either code returns
        // "Weighing Category code is not active.".
        messages.put("PRD200", "Weighing Category code is not active.");
        messages.put("PRD201", "At least one finishing method must be defined on the product.");
        messages.put("PRD202", "Contents product code does not exist.");
        messages.put("PRD203", "Contents size code does not exist.");
        messages.put("PRD204", "Contents finishing method code does not exist.");
        messages.put("PRD205", "Content Product does not exists!");
        messages.put("PRD206", "Size cannot be deleted! Related records exists in other tables!");
        messages.put("PRD207", "Rent Turnovergroup code does not exist.");
        messages.put("PRD208", "Wash Turnovergroup code does not exist.");
        messages.put("PRD209", "Replacement Turnovergroup code does not exist.");
        messages.put("PRD210", "Sales Turnovergroup code does not exist.");
        messages.put("PRD211", "Loss Turnovergroup code does not exist.");
        messages.put("PRD212", "Advance Turnovergroup code does not exist.");
        messages.put("PRD213", "Corrections Turnovergroup code does not exist.");
        messages.put("PRD214", "WashCOG Turnovergroup code does not exist.");
        messages.put("PRD215", "WebService process cannot be started because tax is defined for multiple countries ");
        messages.put("PRD216", "Rent Turnovergroup code is mandatory!");
        messages.put("PRD217", "Wash Turnovergroup code is mandatory!");
        messages.put("PRD218", "Replacement Turnovergroup is mandatory!");
        messages.put("PRD219", "Sales Turnovergroup is mandatory!");
        messages.put("PRD220", "Loss Turnovergroup is mandatory!");
        messages.put("PRD221", "Description is mandatory!");
        messages.put("PRD222", "Usage type must be 1 or 2!");
        messages.put("PRD223", "Size Type already exists!");
        messages.put("PRD224", "Size Description is mandatory!");
        messages.put("PRD225", "Size is already defined for this type!");
        messages.put("PRD226", "Product code is mandatory!");
        messages.put("PRD227", "EAN Number must have maximum length of 5 digits!");
        messages.put("PRD228", "Rent Turnovergroup Code is not active");
        messages.put("PRD229", "Wash Turnovergroup Code is not active");
        messages.put("PRD230", "Replacement Turnovergroup Code is not active");
        messages.put("PRD231", "Sales Turnovergroup Code is not active");
        messages.put("PRD232", "Loss Turnovergroup Code is not active");
        messages.put("PRD233", "Advance Turnovergroup Code is not active");
        messages.put("PRD234", "Corrections Turnovergroup Code is not active");
        messages.put("PRD235", "Wash COG Turnovergroup Code is not active");
        messages.put("PRD236", "Tax group is mandatory on product group."); 
        messages.put("PRD237", "Rent not returned Turnovergroup Code is not active");
        messages.put("PRD238", "Rent not returned Turnovergroup Code does not exist.");
        messages.put("PRD239", "Rent not returned Turnovergroup is mandatory!");
        messages.put("PRD240", "Activity not defined for business unit!");
        messages.put("PRD241", "Code is mandatory!");
        messages.put("PRD242", "Maximum number of characters allowed for finishing method code is 6.");
        messages.put("PRD243", "PackType must be between 0 and 3");
        messages.put("PRD244", "AssemblyLableLayoutCode is mandatory!");
        messages.put("PRD245", "SterilizationProcessCode is mandatory!");
        messages.put("PRD246", "ExpirationCode is mandatory!");
        messages.put("PRD247", "OR Pack Label Layout code not found!");
        messages.put("PRD248", "OR Pack Label Layout code  is not of OR Assembly Label Type!");
        messages.put("PRD249", "OR Pack Label Layout code  is not of OR Cleanroom Label Type!");
        messages.put("PRD250", "OR Pack Label Layout code is set for sterilization!");
        messages.put("PRD251", "OR Pack Label Layout code  is not set for sterilization!");
        messages.put("PRD252", "Sterilization process code not found!");
        messages.put("PRD253", "Sterilization process code is not active!");
        messages.put("PRD254", "Expiration code not found!");
        // After PRD255 the keys skip to PRD257; no entry is stored for PRD256, so a lookup of it
        // returns "".
        messages.put("PRD255", "OrPackContentAllowed must be between 0 and 3");
        messages.put("PRD257", "Product is not allowed as Pack content!");
        messages.put("PRD258", "This product may only be defined as contents for a non-sterile pack!");
        messages.put("PRD259", "This product may only be defined as contents for a sterile pack!");
        messages.put("PRD260", "Non-sterile packs are not allowed as contents for a sterile pack!");
        messages.put("PRD261", "Product size packing amount must be between 0  and 999999");
        messages.put("PRD262", "Short description can have a maximum length of 6 characters");
        messages.put("PRD263", "Color is not a residential products color");
        messages.put("PRD264", "PackType must be between 0 and 1");
        messages.put("PRD265", "This type of OR product must have unique pool allowed!");
        messages.put("PRD266", "Minimum active stock level must be between 0 and 9999");
        messages.put("PRD267", "Packing Product Type must be between 1 or 2!");
        messages.put("PRD268", "Modification group is not allowed to be added multiple times!");
        messages.put("PRD269", "Product is a DISPOSABLE product!");
        messages.put("PRD270", "Product is not a EMBLEM product!");
        messages.put("PRD271", "Product is not a GARMENT product!");
        messages.put("PRD272", "Maximum number of characters allowed for weighing category code is 6.");
        
        // The PRDW keys add a W after the prefix, and their texts begin with "Warning:". They are
        // plain entries like the rest: the map stores nothing that marks them as warnings apart
        // from the key and the text.
        messages.put("PRDW001", "Warning: Taxgroup cannot be updated, tax group code is ignored.");
        messages.put("PRDW002", "Warning: activity is changed. The new activity is added to customers with this product group that did not have this activity yet.");
        // PRD0115 is put here, after the PRDW entries, and PRD273 and PRD274 follow it. Insertion
        // order has no effect on a HashMap lookup, so placement here changes nothing about how
        // these keys are found.
        messages.put("PRD0115", "Error when create/update turnovergroup record, check server log for details.");
        messages.put("PRD273", "Maximum number of characters allowed for product group code is 6.");
        messages.put("PRD274", "Error when determining product code!");

        // GPL001 to GPL012 are put here and then again, with identical texts, later in the
        // constructor. The second put replaces the value with an equal string, so getMessage
        // returns the same text either way.
        messages.put("GPL001", "Currency code does not exist");
        messages.put("GPL002", "It is not allowed to change the currency. There are already rows with prices defined");
        messages.put("GPL003", "General price list does not exist");
        messages.put("GPL004", "General price list is not active");
        messages.put("GPL005", "Repair type code does not exist");
        messages.put("GPL006", "Repair Type is not active");
        messages.put("GPL007", "Priority 1 is reserved for customer specific prices"); 
        messages.put("GPL008", "Priority is already defined for this customer");
        messages.put("GPL009", "Priority cannot be modified, it is inherited from the master account");
        messages.put("GPL010", "Date active cannot be modified, it is inherited from the master account");
        messages.put("GPL011", "Date inactive must be greater of equal to date active");
        messages.put("GPL012", "Lifespan overlap on customer pricelist");
        // The GPL keys skip GPL015 and GPL023. Lookups of those two return "".
        messages.put("GPL013", "PriceType must be between 1 and 9.");
        messages.put("GPL014", "PriceType should not be 8.");
        messages.put("GPL016", "General price list already exists!");
        messages.put("GPL017", "Description is mandatory!");
        messages.put("GPL018", "CurrencyCode is mandatory!");
        messages.put("GPL019", "PriceListCode is mandatory!");
        messages.put("GPL020", "PriceListCode maximum length of 15 characters exceeded!");
        messages.put("GPL021", "PriceType is mandatory!");
        messages.put("GPL022", "Description maximum length of 50 characters exceeded!");
        messages.put("GPL024", "PriceIndexCode maximum length of 6 characters exceeded!");
        messages.put("GPL025", "Invalid start date!");
        messages.put("GPL026", "Price is mandatory!");
        messages.put("GPL027", "Wash price type must be 1, 2 or 4.");
        messages.put("GPL028", "Type of rent split invoice is only available if systemsetting BILL3PRICETYPE is different than 0 .");
        messages.put("GPL029", "Type of rent invoice frequency is only available with module INVOICEPERACTIVITY .");
        messages.put("GPL030", "TypeOfRent must be between 1 and 8.");
        // GPL031 and GPL032 give two different ranges, 1..99 and 1..53, for the same field name.
        // The text returned depends only on which code the caller passes.
        messages.put("GPL031", "ChangesPerWeek must be between 1 and 99.");
        messages.put("GPL032", "ChangesPerWeek must be between 1 and 53.");
        messages.put("GPL033", "Frequency must be 10, 40 or 110");
        messages.put("GPL034", "RepairType is mandatory!");
        messages.put("GPL035", "PricePerMinute is mandatory!");
        messages.put("GPL036", "Invalid change start date!");
        messages.put("GPL037", "ProductCode maximum length of 12 characters exceeded!");
        messages.put("GPL038", "RepairTypeCode maximum length of 6 characters exceeded!");
        messages.put("GPL039", "General price list line already exists");
        messages.put("GPL040", "General price list line does not exist");
        messages.put("GPL041", "Rent price type is mandatory!");
        messages.put("GPL042", "Changesperweek is mandatory!");
        messages.put("GPL043", "Priority must be between 1 and 99.");
        messages.put("GPL044", "Price must be positive!");
        
        // GPL100 is put again later with the same text. Like GPL001 to GPL012, the repeat leaves
        // the returned value unchanged.
        messages.put("GPL100", "Error when create/update GeneralPriceList record, check server log for details.");

        // The "\t" in the text is a real tab character between "because" and "module". WAR001 is
        // put again later with the identical string.
        messages.put("WAR001", "Fields: InvoiceFrequency, SeparateInvoice, IncludeNotActivityRelCharges cannot be changed because\tmodule INVOICEPERACTIVITY is not included or customer split invoices per activity is false");

        // SC001 to SC003 are put again later with the same texts. SC004 appears only here.
        messages.put("SC001", "Error when determine user.");
        messages.put("SC002", "Error when determine products for soil count.");
        messages.put("SC003", "Error when transfer soil counts.");
        messages.put("SC004", "Soil ticket number is not valid (out of range).");
        
        // PAS001 is put again later with the same text. PAS002 appears only here.
        messages.put("PAS001", "Plant code not found.");
        messages.put("PAS002", "Plant code is mandatory!");

        // The SYS block runs from SYS001 to SYS026, plus SYS999. Several texts state length
        // limits, such as 20, 40, 80 and 5, or ranges, such as 0 or 1 and 0 to 999, but only as
        // prose.
        messages.put("SYS001", "Username does not exists");
        messages.put("SYS002", "Invalid password (could not be decrypted or contains invalid characters).");
        messages.put("SYS003", "Usergroup does not exist.");
        messages.put("SYS004", "Usergroup is not active.");
        messages.put("SYS005", "Language is not used for system users.");
        messages.put("SYS006", "Plant does not exist.");
        messages.put("SYS007", "Plant is not defined for this Usergroup.");
        messages.put("SYS008", "Employee Function does not exist.");
        messages.put("SYS009", "Groupname is mandatory!");
        messages.put("SYS010", "Usergroup already exists!");
        messages.put("SYS011", "GroupName maximum length of 20 characters exceeded!");
        messages.put("SYS012", "Description maximum length of 40 characters exceeded!");
        messages.put("SYS013", "Remark maximum length of 80 characters exceeded!");
        messages.put("SYS014", "Password required value must be  0 or 1!");
        messages.put("SYS015", "Password required is mandatory!");
        messages.put("SYS016", "Description is mandatory!");
        messages.put("SYS017", "Language code is mandatory!");
        messages.put("SYS018", "Username is mandatory!");
        messages.put("SYS019", "Username maximum length of 20 characters exceeded!");
        messages.put("SYS020", "LanguageCode maximum length of 5 characters exceeded!");
        messages.put("SYS021", "FullName maximum length of 40 characters exceeded!");
        messages.put("SYS022", "PasswordExpires must be between 0 and 999");
        messages.put("SYS023", "Plantcode  maximum length of 6 characters exceeded!");
        messages.put("SYS024", "Systemuser already exists!");
        messages.put("SYS025", "Business unit code is mandatory!");
        messages.put("SYS026", "Password is mandatory!");
        
        // SYS999 stands apart from the SYS001 to SYS026 run, like ABS999 and PLC997 do in their
        // groups.
        messages.put("SYS999", "Error when decrypting password.");
 
        // The WRR block runs from WRR001 to WRR083, plus WRR000 and four WRRW keys. "WRR050" and
        // "WRRW050" are distinct keys with unrelated texts. A caller that builds a code from a
        // number must include the W to reach the WRRW texts.
        messages.put("WRR001", "Wearer already exists");
        messages.put("WRR002", "Date inactive must be later than date active");
        messages.put("WRR003", "Wearer function does not exist");
        messages.put("WRR004", "Wearer employment must be assigned to either delivery point, bank/locker or garment dispenser.");
        messages.put("WRR005", "Locker must be specified in combination with bank.");
        messages.put("WRR006", "Bank / locker does not exist");
        messages.put("WRR007", "Bank / locker is not available.");
        messages.put("WRR008", "Bank / locker must be provided.");
        messages.put("WRR009", "Garment dispenser does not exist"); 
        messages.put("WRR010", "Customer does not use garment dispenser");
        messages.put("WRR011", "There is already one employment of this wearer connected to a garment dispenser.");
        messages.put("WRR012", "Combination of bank / locker and garment dispenser is not allowed.");
        messages.put("WRR013", "Inventory cannot be active before wearer.");
        messages.put("WRR014", "Emblem template does not exist");
        messages.put("WRR015", "Grade does not exist");
        messages.put("WRR016", "Season code does not exist or is not allowed.");
        messages.put("WRR017", "Reason code does not exist or cannot be used.");
        messages.put("WRR018", "Wearer does not exist");
        messages.put("WRR019", "Wearer is not active");
        messages.put("WRR020", "Invalid date active.");
        messages.put("WRR021", "Wearer has maximum number of employments");
        messages.put("WRR022", "Employment already exists");
        messages.put("WRR023", "Invalid employment number");
        messages.put("WRR024", "Wearer employment does not exist");
        messages.put("WRR025", "It is not allowed to delete this wearer inventory.");
        messages.put("WRR026", "Wearer inventory already exists.");
        messages.put("WRR027", "Change of product / size not possible, there are items in circulation or work order(s) for this inventory.");
        messages.put("WRR028", "Wearer inventory does not exist");
        messages.put("WRR029", "Modification already exists");
        messages.put("WRR030", "Modification does not exist");
        messages.put("WRR031", "Invalid max. inventory"); 
        messages.put("WRR032", "Wearer inventory is inactive");
        messages.put("WRR033", "New product / size code must be different from original");
        messages.put("WRR034", "Locker already exists");
        messages.put("WRR035", "Locker does not exist");
        messages.put("WRR036", "Locker is occupied");
        messages.put("WRR037", "Flagcode does not exist, or cannot be used.");
        messages.put("WRR038", "ID code does not exist");
        messages.put("WRR039", "Flag already defined for this ID Code");
        messages.put("WRR040", "There are still work orders (in progress) for this wearer employment.");
        messages.put("WRR041", "Wearer employment has customer owned or related items that cannot be moved to the new customer.");
        messages.put("WRR042", "Card number is obligated for garment dispenser.");
        messages.put("WRR043", "Not enough budget for the wearer");
        messages.put("WRR044", "Autoflag for quit wearer not defined.");
        messages.put("WRR045", "Garment dispenser code is obligated.");
        messages.put("WRR046", "Business unit does not exist.");
        messages.put("WRR047", "Work order info obligated.");
        messages.put("WRR048", "Item is not in circulation or assigned.");
        messages.put("WRR049", "Wearer administration number must be provided.");
        messages.put("WRR050", "Modification is not active.");
        messages.put("WRR051", "Invalid date inactive."); 
        messages.put("WRR052", "Invalid changes per week (out of range)");
        // WRR053 holds three %s placeholders, filled in order by String.format. For example,
        // String.format(text, "100", "7", "2") gives "...customer: 100, wearer: 7, sequence: 2".
        // Passing fewer than three arguments throws MissingFormatArgumentException.
        messages.put("WRR053", "Wearer employment does not exist for customer: %s, wearer: %s, sequence: %s");
        messages.put("WRR054", "At least 1 wearer employment is required for adding a wearer");
        messages.put("WRR055", "Gender format is not valid");
        messages.put("WRR056", "It is not allowed to move this wearer!");
        messages.put("WRR057", "It is not allowed to move employment to a pool wearer.");
        messages.put("WRR058", "Budget for wearer is moved. Please check.");
        messages.put("WRR059", "Employment does not have budget. Please add manually.");
        messages.put("WRR060", "Wearer full name is missing or is not valid");
        messages.put("WRR061", "Release locker field is mandatory!");
        messages.put("WRR062", "Sequence number is mandatory.");
        messages.put("WRR063", "Wearer number is mandatory.");
        messages.put("WRR064", "Customer number is mandatory.");
        messages.put("WRR065", "Sequence number is out of range.");
        messages.put("WRR066", "Wearer must have at least 2 wearer employments for allowing deletion!");
        messages.put("WRR067", "Max. inventory is mandatory");
        // WRR068 and WRR072 both concern the A/U action value, one for presence and one for
        // validity, so a caller can report each case under its own code.
        messages.put("WRR068", "action (A/U) is a mandatory field");
        messages.put("WRR069", "There is no flag to be removed");
        messages.put("WRR070", "endDateChange is missing!");
        messages.put("WRR071", "endDateChange is empty!");
        messages.put("WRR072", "Invalid action value. A/U must be provided!");
        messages.put("WRR073", "Destination wearer does not exist.");
        messages.put("WRR074", "Customer employee number maximum length of 10 characters exceeded!");
        messages.put("WRR075", "Gender maximum length of 40 characters exceeded!");       
        messages.put("WRR076", "Wearer is already active!");
        messages.put("WRR077", "Active wearer inventory(s) have circInv greater then or equal to maxInv. Work order will not be created");
        messages.put("WRR078", "Requested delivery date cannot be in the past!");
        messages.put("WRR079", "Requested delivery date is mandatory!");
        messages.put("WRR080", "All products related to the wearer inventories are not active in PLPC ! Work order will not be created");
        messages.put("WRR081", "Quantity to be returned is not valid");
        messages.put("WRR082", "There should be at least one active Wearer Inventory with its product active in PLPC");
        messages.put("WRR083", "Wearer inventory is already active");
        
        // Unlike PRDW, only WRRW001 starts with "Warning:". WRRW050 to WRRW052 are stored as plain
        // sentences, so the text alone does not say these are warnings.
        messages.put("WRRW050", "No work order is created after replacement, check logs file to find the reason.");
        messages.put("WRRW051", "There are still work orders in production for this wearer employment, these must be completed or cancelled first!");
        messages.put("WRRW052", "Cancel work orders field is mandatory!");
        messages.put("WRRW001", "Warning: wearer does not have (active) inventory");
        
        
        // WRR000 is stored after the WRRW entries. Insertion order does not matter for a HashMap,
        // so "WRR000" is found the same way as any other key.
        messages.put("WRR000", "Process error please check server error log.");

        // The PDA block runs from PDA001 to PDA007. PDA007 spells "posible" and is returned as
        // written.
        messages.put("PDA001", "Unknown Plant");
        messages.put("PDA002", "Unknown PDA Device");
        messages.put("PDA003", "PDA Device not assigned to employee");
        messages.put("PDA004", "No new route information available");
        messages.put("PDA005", "Check server error log");
        messages.put("PDA006", "Settlement already in progress, upload not possible");
        messages.put("PDA007", "Settlement already completed, upload not posible");

        // PUR001 to PUR003 end with a trailing space, which getMessage keeps. A caller that
        // appends text gets a space between the two, while a caller that compares texts must
        // include it.
        messages.put("PUR001", "Purchase order does not exist in this business unit ");
        messages.put("PUR002", "Purchase order has not status new or send. ");
        messages.put("PUR003", "Purchase order number is mandatory ");
        
        // The COS entries cover two attributes, Code and Description, each with one text for
        // "invalid or missing".
        messages.put("COS001", "Code attribute is invalid or missing!");
        messages.put("COS002", "Description attribute is invalid or missing!");
        
        // The second CUS block runs from CUS011 to CUS081 without gaps, then replaces CUS082,
        // CUS083 and CUS085 to CUS092. It goes on to CUS093 to CUS103 and CUS107 to CUS118. Most
        // texts here end with a trailing space, and getMessage returns that space.
        messages.put("CUS011", "Customer already exists ");
        messages.put("CUS012", "Debtor does not exist ");
        messages.put("CUS013", "Debtor is not active ");
        messages.put("CUS014", "Customer is not a debtor ");
        messages.put("CUS015", "Debtor belongs to a different business unit, cannot be assigned to this customer. ");
        messages.put("CUS016", "There are still transactions that are not exported, changing of debtor is not allowed. ");
        messages.put("CUS017", "Invalid postal code ");
        messages.put("CUS018", "Country code does not exist ");
        messages.put("CUS019", "Language code does not exist ");
        messages.put("CUS020", "Invalid service employee number ");
        messages.put("CUS021", "Market segment does not exist ");
        messages.put("CUS022", "National account does not exist ");
        messages.put("CUS023", "Sales area code does not exist ");
        messages.put("CUS024", "Chain does not exist ");
        messages.put("CUS025", "There are still customers linked to this master account. ");
        messages.put("CUS026", "Customer is not a master account ");
        messages.put("CUS027", "Currency code does not exist ");
        messages.put("CUS028", "Customer ranking code does not exist ");
        messages.put("CUS029", "Customer has a common customer - cannot be common customer ");
        messages.put("CUS030", "Customer is defined as common customer for other customers, therefore the customer cannot have a common customer defined himself. ");
        messages.put("CUS031", "Acquisition code does not exist ");
        messages.put("CUS032", "Communication method code does not exist. ");
        messages.put("CUS033", "Customer doesn't have a debtor - option 2 not allowed. ");
        messages.put("CUS034", "Customer doesn't have a master account - option 3 not allowed. ");
        messages.put("CUS035", "Stockroom code does not exist. ");
        messages.put("CUS036", "Stockroom is not servicing the default business unit from this customer. ");            
        messages.put("CUS037", "Stockroom is not managed by the default business unit of this customer. ");
        messages.put("CUS038", "Owned container: Customer doesn't have a debtor - option 2 not allowed. "); 
        messages.put("CUS039", "Owned container: Customer doesn't have a master account - option 3 not allowed. "); 
        messages.put("CUS040", "There are still delivery notes with status packing note or status in progress for the customer and bulk department ");
        messages.put("CUS041", "Customer must have at least one delivery day ");
        messages.put("CUS042", "There are standard deliveries defined for this day. ");
        messages.put("CUS043", "Deliveryscheme code does not exist ");
        messages.put("CUS044", "Deliverynote-layoutcode does not exist ");
        messages.put("CUS045", "Consignment note layoutcode does not exist ");
        messages.put("CUS046", "Invoice frequency does not exist ");
        messages.put("CUS047", "Invoice frequency is not defined for the plant of the default business unit of this customer. ");
        messages.put("CUS048", "Combination of invoice frequency and in advance invoicing is not allowed. ");
        messages.put("CUS049", "Cluster code does not exist ");
        messages.put("CUS050", "Invoice frequency from cluster is different from the customer invoice frequency. ");
        messages.put("CUS051", "Invoice layout code does not exist ");
        messages.put("CUS052", "Customer has no debtor, option 1 not allowed. ");
        messages.put("CUS053", "Consolidated invoice not allowed - there are customers invoiced by another business unit linked to this customer. ");            
        messages.put("CUS054", "Consolidated invoice layout code does not exist ");
        messages.put("CUS055", "Option regular mail is not allowed because no invoice is printed. ");
        messages.put("CUS056", "ILN Number is not valid. ");
        messages.put("CUS057", "EDI Contact person does not exist ");
        messages.put("CUS058", "Payment terms code does not exist ");
        messages.put("CUS059", "Payment terms are inactive ");
        messages.put("CUS060", "Pay by customer does not exist ");
        messages.put("CUS061", "Customer is not a pay-by customer ");
        messages.put("CUS062", "Bankinstitution code does not exist ");
        messages.put("CUS063", "Laundrybankinstitution code does not exist. "); 
        messages.put("CUS064", "Invalid collection responsible employee  "); 
        messages.put("CUS065", "Statement layout code does not exist ");
        messages.put("CUS066", "State code does not exist ");            
        messages.put("CUS067", "County tax authority name does not exist ");
        messages.put("CUS068", "City tax authority name does not exist ");
        // "<daynr>" is plain text inside the message. It is not a format specifier, so
        // String.format leaves it as is, and getMessage returns it unchanged.
        messages.put("CUS069", "Delivery day must be defined for day: <daynr> ");
        messages.put("CUS070", "Service team code does not exist ");
        messages.put("CUS071", "Number of licenses for garment dispenser are claimed. ");
        messages.put("CUS072", "Combination of garment dispenser and use locker management is not allowed. ");
        messages.put("CUS073", "There are still records in product list per customer with automatic sales allowed. ");
        messages.put("CUS074", "There are still records in product list per customer with deposit stock allowed. ");
        messages.put("CUS075", "Code label layout code does not exist ");
        messages.put("CUS076", "Name label layout code does not exist ");
        messages.put("CUS077", "First day grade code does not exist ");
        messages.put("CUS078", "First issue grade code does not exist ");
        messages.put("CUS079", "Quality grade code does not exist ");
        // "<group (1-6)>" is likewise literal text, not a placeholder that String.format would
        // fill.
        messages.put("CUS080", "Rent specification not defined for group <group (1-6)> ");
        messages.put("CUS081", "PrepChargeReasonCode does not exist");
        // Because these puts store "" and run after the earlier CUS082 and CUS083 entries,
        // getMessage returns "" for both codes. That is the same result an unknown code gives, so
        // the return value alone cannot tell them apart.
        messages.put("CUS082", "");
        messages.put("CUS083", "");
        // These puts replace the earlier texts for CUS085 to CUS091. For example,
        // getMessage("CUS087") returns the wording "set to use Bulk deliveries ... the allocation
        // method", with a trailing space.
        messages.put("CUS085", "Contact person number does not exist. ");
        messages.put("CUS086", "Send delivery note by email option only possible if there is a contact person defined with an email address. ");
        messages.put("CUS087", "Bulk delivery department is only allowed if the customer is set to use Bulk deliveries or if the allocation method is via web or PDA. ");
        messages.put("CUS088", "There can only be one department defined as bulk delivery department. ");
        messages.put("CUS089", "There is at least one delivery note with status packing note or in progress for the customer and bulk department ");
        messages.put("CUS090", "Customer is not set to use bulkpacking, or department is defined as bulk delivery department. ");
        messages.put("CUS091", "Plant department does not exist ");
        // This is the value kept for CUS092, with no space after the colon. CUS106, put earlier,
        // holds the same sentence with a %s placeholder.
        messages.put("CUS092", "Delivery day is not a delivery day for the customer:");
        messages.put("CUS093", "Distribution point number already exists ");
        messages.put("CUS094", "Field exceeds maximum length: ");
        messages.put("CUS095", "Delivery point code already exists ");
        messages.put("CUS096", "For address, combination of street, zipcode and city is obligated. ");
        messages.put("CUS097", "Start time must be less than end time ");
        messages.put("CUS098", "There are invoices not finalized for this customer and this invoice frequency. These should be finalized first");
        // CUS099 holds an empty text, so getMessage("CUS099") returns the same "" as an unknown
        // code.
        messages.put("CUS099", "");
        messages.put("CUS100", "Error when create/update customer record, check server log for details.");
        messages.put("CUS101", "Cost Center does not exist! Please add it before trying to update.");
        messages.put("CUS102", "Cost Center code already exists ");
        messages.put("CUS103", "Format of date is not correct. Please change it to match yyyyMMdd");
        // CUS107 is the %s form of CUS094, "Field exceeds maximum length: ". String.format(text,
        // "Name") gives "Field exceeds maximum length: Name".
        messages.put("CUS107", "Field exceeds maximum length: %s");
        messages.put("CUS108", "Cost Center provided does not exist! Please add a cost center and then add a department linked to this one.");
        messages.put("CUS109", "Lost Reason Code does not exist.");
        messages.put("CUS110", "Competitor Code does not exist.");
        messages.put("CUS111", "Invalid date inactive.");
        messages.put("CUS112", "Department number is mandatory.");
        messages.put("CUS113", "Distribution point number is mandatory.");
        messages.put("CUS114", "Department must be specified in combination with customer.");
        messages.put("CUS115", "Distribution Point must be specified in combination with customer and department.");
        messages.put("CUS116", "Distribution Point does not exist in standard delivery.");
        messages.put("CUS117", "StandardDeliveryLine must exist for the ProductListPerDistributionPoint/ DeliveryScheme/ Season/ DateActive.");
        // CUS118 states the range 2000 to 2099 in prose only.
        messages.put("CUS118", "Year number should be between 2000 and 2099");

        // These repeat GPL001 to GPL012 with identical strings. The map still holds one entry per
        // key, and the returned texts are the same as before.
        messages.put("GPL001", "Currency code does not exist");
        messages.put("GPL002", "It is not allowed to change the currency. There are already rows with prices defined");
        messages.put("GPL003", "General price list does not exist");
        messages.put("GPL004", "General price list is not active");
        messages.put("GPL005", "Repair type code does not exist");
        messages.put("GPL006", "Repair Type is not active");
        messages.put("GPL007", "Priority 1 is reserved for customer specific prices"); 
        messages.put("GPL008", "Priority is already defined for this customer");
        messages.put("GPL009", "Priority cannot be modified, it is inherited from the master account");
        messages.put("GPL010", "Date active cannot be modified, it is inherited from the master account");
        messages.put("GPL011", "Date inactive must be greater of equal to date active");
        messages.put("GPL012", "Lifespan overlap on customer pricelist");
        
        // GPL100 is repeated with the same text. WAR001, SC001 to SC003 and PAS001 below are
        // repeated in the same way, so their values do not change.
        messages.put("GPL100", "Error when create/update GeneralPriceList record, check server log for details.");

        messages.put("WAR001", "Fields: InvoiceFrequency, SeparateInvoice, IncludeNotActivityRelCharges cannot be changed because\tmodule INVOICEPERACTIVITY is not included or customer split invoices per activity is false");

        messages.put("SC001", "Error when determine user.");
        messages.put("SC002", "Error when determine products for soil count.");
        messages.put("SC003", "Error when transfer soil counts.");
        
        messages.put("PAS001", "Plant code not found.");
        
         // The ACP block starts at ACP010; no keys from ACP001 to ACP009 are stored, so lookups of
         // those return "". ACP013 ends with ": ", ready for a value to be appended.
         messages.put("ACP010", "Consumption Point number provided not valid. Could not determine the customer for this Consumption Point.");
         messages.put("ACP011", "Order is being packed, changing is not possible anymore.");
         messages.put("ACP012", "Deadline for order is passed already.");
         messages.put("ACP013", "Could not determine Business Unit for customer and activity: ");
         messages.put("ACP014", "Nothing is ordered");
         // ACP015 to ACP019 each map to the three-character text "...", so getMessage returns
         // exactly "..." for them.
         messages.put("ACP015", "...");
         messages.put("ACP016", "...");
         messages.put("ACP017", "...");
         messages.put("ACP018", "...");
         messages.put("ACP019", "...");
         // ACP999 is the last ACP key and stands apart from the ACP010 to ACP019 run.
         messages.put("ACP999", "Error in processing");
        
         //picking assistant
         messages.put("PIAS001", "Plant code not found.");
         // The PIAS block runs from PIAS001 to PIAS005 and PIAS008 to PIAS080. No PIAS006 or
         // PIAS007 entry is stored, so lookups of those return "". Keys have four letters here, so
         // "PIA001" finds nothing.
         messages.put("PIAS002", "Mobile device code not found.");
         messages.put("PIAS003", "Mobile device does not belong to the specified plant.");
         messages.put("PIAS004", "Mobile device is not configured for running the picking assistant.");
         messages.put("PIAS005", "No ID code range defined for garments.");
         messages.put("PIAS008", "Stockroom is not found");
         messages.put("PIAS009", "Area code is not found for stockroom");
         messages.put("PIAS010", "Pick List not found");
         messages.put("PIAS011", "Pick List status is invalid");
         messages.put("PIAS012", "Stockroom Location from Pick list not found");
         messages.put("PIAS013", "Stockroom Location not found");
         messages.put("PIAS014", "No Pick List to process");
         messages.put("PIAS015", "Status of pick list is not Proposal or Packing in Progress");
         // PIAS016 and PIAS022 have the same text, as do PIAS008 and PIAS064 in meaning and
         // PIAS071, PIAS074 and PIAS077 in wording. Callers must pass the exact code, because the
         // text does not show which step failed.
         messages.put("PIAS016", "Picking line does not exist");
         messages.put("PIAS017", "Picking line belongs to another pick list");
         messages.put("PIAS018", "PickListLine does not exist");
         messages.put("PIAS019", "PickListLine belongs to another pick list");
         messages.put("PIAS020", "PickListLineOrigin does not exist");
         messages.put("PIAS021", "PickListLineLocation does not exist");
         messages.put("PIAS022", "Picking line does not exist");
         messages.put("PIAS023", "Work Order Line does not exist");
         messages.put("PIAS024", "No stockroom found");
         messages.put("PIAS025", "No area code found");
         messages.put("PIAS026", "No items to be picked in pool, therefore no optimized pick list created.");
         messages.put("PIAS027", "Stockroom Location does not belong to the specified stockroom or area");
         messages.put("PIAS028", "No product/size combination to be counted for location");
         messages.put("PIAS029", "Product/size/grade combination not connected to stockroom location");
         messages.put("PIAS030", "ID code does not exist");
         messages.put("PIAS031", "Unique item is registered as rag");
         messages.put("PIAS032", "Unique item belongs to other business unit");
         messages.put("PIAS033", "Unique item is in circulation");
         messages.put("PIAS034", "Unique item has already been assigned");
         messages.put("PIAS035", "Unique item has been ragged");
         messages.put("PIAS036", "Unique item has been sold");
         messages.put("PIAS037", "Unique item has been returned to supplier");
         messages.put("PIAS038", "Unique item has already been picked");
         messages.put("PIAS039", "Unique item has been shipped to other stockroom");
         messages.put("PIAS040", "Product/size/grade does not match");
         messages.put("PIAS041", "Stock type does not match");
         messages.put("PIAS042", "Item was stored on different location");
         messages.put("PIAS043", "Product/size/grade combination may not be stored on location");
         // PIAS044 to PIAS052 and PIAS079 to PIAS080 name system settings in upper case inside the
         // text. They are stored as written, and nothing in this class reads those settings.
         messages.put("PIAS044", "System setting PDACORRECTIONREASONCODE not found");
         messages.put("PIAS045", "System setting PDAMOVESTOCKREASONCODE not found");
         messages.put("PIAS046", "System setting PDARAGFROMSTOCKREASONCODE not found");
         messages.put("PIAS047", "System setting PDARAGREASONCODE not found");
         messages.put("PIAS048", "System setting RECORDPASSIVETRUCKSTOCK not found");
         messages.put("PIAS049", "System setting PDACORRECTIONREASONCODE does not contain a valid reason code");
         messages.put("PIAS050", "System setting PDAMOVESTOCKREASONCODE does not contain a valid reason code");
         messages.put("PIAS051", "System setting PDARAGFROMSTOCKREASONCODE does not contain a valid reason code");
         messages.put("PIAS052", "System setting PDARAGREASONCODE does not contain a valid rag reason code");
         messages.put("PIAS053", "No stock corrections were made");
         messages.put("PIAS054", "No items were moved");
         messages.put("PIAS055", "Stockresevationpergrade does not exist");
         messages.put("PIAS056", "Stock count not registered");
         messages.put("PIAS057", "No items found to be moved at this location");
         messages.put("PIAS058", "No work orders found in picking pool for stockroom");
         messages.put("PIAS059", "Mobile device not found");
         messages.put("PIAS060", "Mobile device does not belong to plant of stockroom");
         messages.put("PIAS061", "Mobile device is not configured for running the picking assistant");
         messages.put("PIAS062", "System user not found");
         messages.put("PIAS063", "No system user could be determined");
         messages.put("PIAS064", "Stockroom not found");
         messages.put("PIAS065", "Area code not defined for stockroom");
         messages.put("PIAS066", "Stockroom not found to be locked for pick list generation");
         messages.put("PIAS067", "Stockroom is locked by another process");
         messages.put("PIAS068", "Oracle error. Others. Stockroom cannot be locked for pick list generation");
         messages.put("PIAS069", "No work order found. Please check the log for details");
         messages.put("PIAS070", "Error reading work orders. Please check the log for details");
         messages.put("PIAS071", "Oracle error: No data found. Please check the log for details");
         messages.put("PIAS072", "Oracle error: Duplicate value on index. Please check the log for details");
         messages.put("PIAS073", "Oracle error: Others. Please check the log for details");
         messages.put("PIAS074", "Oracle error: No data found. Please check the log for details");
         messages.put("PIAS075", "Oracle error: Creation or update of record failed. Please check the log for details");
         messages.put("PIAS076", "Oracle error: Creation of record failed. Please check the log for details");
         messages.put("PIAS077", "Oracle error: No data found. Please check the log for details");
         messages.put("PIAS078", "Other error");
         messages.put("PIAS079", "System setting PDAPICKWITHDIFFERENCES not found");
         messages.put("PIAS080", "System setting SPLITSOILTICKET not found.");
         
         //route control
         messages.put("RSC001", "Route does not exist");
         // The RSC block runs from RSC001 to RSC027, followed by two RSCW keys. RSC010 to RSC013
         // use angle brackets as literal text, not as format placeholders.
         messages.put("RSC002", "Route is not active");
         messages.put("RSC003", "Stop does not exist");
         messages.put("RSC004", "Stop is not active");
         messages.put("RSC005", "Customer does not match with RouteStop");
         messages.put("RSC006", "DeliveryPoint does not match with RouteStop");
         messages.put("RSC007", "Route number is mandatory!");
         messages.put("RSC008", "Stop number is mandatory!");
         messages.put("RSC009", "Closing hours should have a bigger value than opening hours.");
         messages.put("RSC010", "Attribute  <Plant Code> is mandatory!");
         messages.put("RSC011", "Attribute  <Route Number> is mandatory!");
         messages.put("RSC012", "Attribute  <Driving Date> is mandatory!");
         messages.put("RSC013", "System setting <SETTLEMENTACTIVE> or <FULLUSEDELIVERYNOTE> or <PACKINGNOTEOBLIGATED> should be set on N!");
         messages.put("RSC014", "This route has customers from multiple business units");
         messages.put("RSC015", "No business units found for put up or invoice generation");
         messages.put("RSC016", "Invoices are already generated for the route");
         messages.put("RSC017", "Could not find a Route Control matching the plant, route and driving date");
         messages.put("RSC018", "This route is already settled");
         messages.put("RSC019", "No packing notes have been generated");
         messages.put("RSC020", "Day number is mandatory!");
         // RSC021 to RSC024 give hour and minute ranges, 0..23 and 0..59, and RSC025 and RSC026
         // give the HH:mm pattern. All of these are text only.
         messages.put("RSC021", "Opening hours must be between 0 and 23.");
         messages.put("RSC022", "Opening minutes must be between 0 and 59.");
         messages.put("RSC023", "Closing hours must be between 0 and 23.");
         messages.put("RSC024", "Closing minutes must be between 0 and 59.");
         messages.put("RSC025", "Opening hours is not correct (should be HH:mm).");
         messages.put("RSC026", "Closing hours is not correct (should be HH:mm).");
         messages.put("RSC027", "Bulk packing not complete yet, invoices cannot be generated!");
         // The RSCW keys add a W like PRDW and WRRW do, but these texts do not start with
         // "Warning:".
         messages.put("RSCW001", "Opening hours and closing hours are ignored since there is no delivery point specified");
         messages.put("RSCW002", "At least one of the parameters: Opening hours or Closing hours or Travel minutes or Service minutes must be filled");
         
         //Non business days
         messages.put("NBD001", "Start Date must be valid date bigger than or equal to the current date.");
         // The NBD block runs from NBD001 to NBD005.
         messages.put("NBD002", "End Date must be equal to or greater than the Start Date.");
         messages.put("NBD003", "Open can only be used for a department.");
         messages.put("NBD004", "Close status is invalid.");
         messages.put("NBD005", "Non business days already defined.");
         
         // The SYSW keys are distinct from the SYS keys. "SYSW001" and "SYS001" return different
         // texts. SYSW002 ends with a trailing space.
         messages.put("SYSW001", "Warning: value is overwritten because the requested value is not allowed.");
         messages.put("SYSW002", "Warning: not all invoices were processed successfully. ");
         messages.put("SYSW003", "The requested enableLeaseBuyBack is not according to the SystemSetting <BILL5LEASE>.");
         messages.put("SYSW004", "The requested multipleLoginAllowedCheck is not according to the SystemSetting <MULTIPLELOGINALLOWED>.");

         //flag
         messages.put("FLG001", "Invalid flag start date!");

         //flex fields
         messages.put("FLX001", "Dialog does not exist.");
         // The FLX block runs without gaps from FLX001 to FLX036. FLX003 and FLX004 give the
         // numeric ranges for each data type in prose, such as a length from 1 to 10 or from 1 to
         // 255, and decimals from 0 to 9.
         messages.put("FLX002", "Data Type for flex fields not in range. Must be 1,2,3 or 5.");
         messages.put("FLX003", "Length must be filled for DataType = 1 (must be between 1 and 10) or DataType = 2 (must be between 1 and 255).");
         messages.put("FLX004", "Decimals field must be filled for DataType = 1 (must be be between 0 and 9)");
         messages.put("FLX005", "DefaultNumberValue must match Length, Decimals, MinValue and MaxValue.");
         messages.put("FLX006", "DefaultStringValue does not match the length set or has over 99 characters.");
         messages.put("FLX007", "Dialog specified is not among those defined for FlexField.");
         messages.put("FLX008", "Description for flex field group must be specified.");
         messages.put("FLX009", "Flex field code already defined for this dialog.");
         messages.put("FLX010", "Flex field code does not exist.");
         messages.put("FLX011", "Flex field group code does not exist.");
         messages.put("FLX012", "Data type must be specified. Field is mandatory for transaction type New.");
         messages.put("FLX013", "Maximum number of characters allowed for flex field group code is 12.");
         messages.put("FLX014", "Description must be specified. Field is mandatory for transaction type New.");
         messages.put("FLX015", "MinValue and MaxValue must match Length and Decimals.");
         messages.put("FLX016", "Dialog is mandatory");
         messages.put("FLX017", "Flex field group code is mandatory");
         messages.put("FLX018", "Maximum number of characters allowed for flex field group description is 40.");
         messages.put("FLX019", "Flex Field Code is mandatory.");
         messages.put("FLX020", "Value for predefined values is mandatory.");
         messages.put("FLX021", "Maximum number of characters allowed for flex field code is 12.");
         messages.put("FLX022", "Maximum number of characters allowed for flex field description is 40.");
         messages.put("FLX023", "Min value must be filled for DataType = 1.");
         messages.put("FLX024", "Max value must be filled for DataType = 1.");
         messages.put("FLX025", "Max value must be greater or equal to min value.");
         messages.put("FLX026", "Maximum number of characters allowed for flex field tooltip is 300.");
         messages.put("FLX027", "Can be maximum 1 predefined value set as default.");
         messages.put("FLX028", "Predefined values cannot be set for this flex field code and dialog code.");
         messages.put("FLX029", "Predefined value not found for this flex field code and dialog code.");
         messages.put("FLX030", "Flex field code already exists for this dialog code.");
         messages.put("FLX031", "Data type cannot be changed for an existing flex field.");
         messages.put("FLX032", "Flex field group code is not defined for this dialog code.");
         messages.put("FLX033", "Number of characters exceeded for new code: max length is 12.");
         messages.put("FLX034", "Number of decimals cannot be greater than length - 1.");
         messages.put("FLX035", "Predefined value is mandatory.");
         messages.put("FLX036", "New flex field code already defined for this dialog.");
         
         //flex fields data
         messages.put("FFD001", "Flex field does not exist in this dialog.");
         // The FFD block runs from FFD001 to FFD010. FFD005 has no final period and is returned as
         // written.
         messages.put("FFD002", "Flex field exists in this dialog but it is inactive.");
         messages.put("FFD003", "The entity value is meaningless for this dialog.");
         messages.put("FFD004", "Value is of the wrong type for this field.");        
         messages.put("FFD005", "Value does not meet the criteria for the value");
         messages.put("FFD006", "Flex field data already defined for this attributes.");
         messages.put("FFD007", "Flex field data not defined for this attributes.");
         messages.put("FFD008", "Dialog code is mandatory!");
         messages.put("FFD009", "Entity code is mandatory!");
         messages.put("FFD010", "Flex field code is mandatory!");

         //report run
         messages.put("PRR001", "Report run ID is mandatory!");
         // The PRR block runs from PRR001 to PRR011. PRR008 lists four accepted report names
         // inside the text; the map does not enforce that list.
         messages.put("PRR002", "Report name is mandatory!");
         messages.put("PRR003", "Operation is mandatory!");
         messages.put("PRR004", "Language code is mandatory!");
         messages.put("PRR005", "Operation not in range. It should be 1, 2, 3 or 4.");
         messages.put("PRR006", "Printer name must be specified for options 1 and 3.");
         messages.put("PRR007", "PDF export path must be specified for options 2 and 3.");
         messages.put("PRR008", "Report name is not correct. It should be DeliveryNote.Rpt, CorrectionTicket.Rpt, ImportDelNoteErrorList.Rpt or OrderForm.Rpt.");
         messages.put("PRR009", "Report run ID does not exists.");
         messages.put("PRR010", "The sending printer is not installed on the printing host.");
         messages.put("PRR011", "Packing note not found while trying to print order form report.");         
         
         //special charge
         messages.put("CSC001", "Special charge does not exist");
         // The CSC block runs from CSC001 to CSC015. CSC007 and CSC012 pair with CSC014 and CSC013
         // as "already exists" and "does not exist" texts for two different records.
         messages.put("CSC002", "There can only be 1 special charge defined per customer that is charged over other special charges.");
         messages.put("CSC003", "Customer must be active on Start Date");
         messages.put("CSC004", "Special charge is not configured as Fixed amount charge");
         messages.put("CSC005", "Special charge is not configured as Percentage charge");
         messages.put("CSC006", "Special charge code is mandatory!");
         messages.put("CSC007", "Customer Special charge already exists!");
         messages.put("CSC008", "Start date is mandatory!");
         messages.put("CSC009", "Percentage is mandatory!");
         messages.put("CSC010", "Minimum amount cannot be bigger than maximum amount!");
         messages.put("CSC011", "There is no special charge defined for this customer with this special charge code!");
         messages.put("CSC012", "Customer Special charge price already exists!");
         messages.put("CSC013", "Customer Special charge price does not exist!");
         messages.put("CSC014", "Customer Special charge does not exist!");
         messages.put("CSC015", "Percentage must be between 0 and 100!");
         
         //districts
         messages.put("DST001", "District already exists!");
         // The DST block runs from DST001 to DST006, with length limits of 6, 30 and 6 stated in
         // the text.
         messages.put("DST002", "District code is mandatory!");
         messages.put("DST003", "District does not exists!");
         messages.put("DST004", "Maximum number of characters allowed for function code is 6.");
         messages.put("DST005", "Maximum number of characters allowed for function description is 30.");
         messages.put("DST006", "Maximum number of characters allowed for plant code is 6.");
         
         //CCP
         messages.put("CCP001", "Business unit code is mandatory!");
         // The CCP block runs from CCP001 to CCP008. CCP008 has a space before the "!" and is
         // returned with it.
         messages.put("CCP002", "Invoice number is mandatory!");
         messages.put("CCP003", "Paid amount is mandatory!");
         messages.put("CCP004", "PaymentDateTime is mandatory!");
         messages.put("CCP005", "Remit identification is mandatory!");
         messages.put("CCP006", "AR transactionDateTime is mandatory!");
         messages.put("CCP007", "Invalid paymentDate!");
         messages.put("CCP008", "Invalid AR transactionDateTime !");
         
         //Full payment on delivery debtors
         messages.put("FPD001", "Debtor number is mandatory!");
         // The FPD block holds only FPD001 and FPD002.
         messages.put("FPD002", "Full payment on delivery is mandatory!");
         
         
         // The WOR block runs from WOR001 to WOR021. WOR009, WOR010 and WOR021 give three
         // different remark limits, 80, 1000 and 300, so the caller chooses the code that matches
         // the field it checked.
         messages.put("WOR001", "Deliver from value should be 0, 1 or 2.");
         messages.put("WOR002", "Stockroom code is mandatory.");
         messages.put("WOR003", "Department number is mandatory.");
         messages.put("WOR004", "Consumption point number is mandatory.");
         messages.put("WOR005", "Creation business code is mandatory.");
         messages.put("WOR006", "Reason code is mandatory.");
         messages.put("WOR007", "Order date is mandatory.");
         messages.put("WOR008", "Requested delivery date is mandatory.");
         messages.put("WOR009", "Maximum number of characters allowed for remark is 80.");
         messages.put("WOR010", "Maximum number of characters allowed for remark is 1000.");
         messages.put("WOR011", "Maximum number of characters allowed for reference number is 30.");         
         messages.put("WOR012", "Order date should be less or equal to current date. ");
         messages.put("WOR013", "Requested delivery date should be greater or equal to current date. ");
         messages.put("WOR014", "Order priority should be of type 1 (work order).");
         messages.put("WOR015", "Route is not defined for combination of route number, delivery day and plant of creation business unit.");
         messages.put("WOR016", "Modification group code is not defined for this product.");
         messages.put("WOR017", "Modification does not exist.");
         messages.put("WOR018", "Maximum number of characters allowed for embroidery lettering line 1 is 35.");  
         messages.put("WOR019", "Maximum number of characters allowed for embroidery lettering line 2 is 35.");
         messages.put("WOR020", "Maximum number of characters allowed for embroidery lettering line 3 is 35.");
         messages.put("WOR021", "Maximum number of characters allowed for remark is 300.");
         
         // GE001 is a general text that names no domain and points to the log files.
         messages.put("GE001", "Unexpected error! Please check the log files!");
         
         // DPT001 names both its range, 0 to 999, and the field in the text.
         messages.put("DPT001", "Invalid value (out of range)! Occupancy number should be between 0 and 999 !");
         
         // The CBC entries end the constructor. CBC003 and CBC004 name system settings whose
         // values the text refers to but this class never reads.
         messages.put("CBC001", "Type value is not valid!");
         messages.put("CBC002", "CustomerBillingInfo SendStatement should be 1 or 2.");
         messages.put("CBC003", "The number of characters per line should not exceed the value from systemsetting INVNOCHARPERLINE");
         messages.put("CBC004", "The number of lines should not exceed the value of systemsetting INVNOOFLINESPERCOMMENT");
    }

    /**
     * Returns the single shared table and builds it on the first call. The first call pays for
     * filling every entry; each later call only reads the static field and returns the same
     * object.
     */
    public static ErrorMessages getInstance() {
        // The null check is what makes construction happen only once per class loader. After the
        // first assignment the field is never set back to null in this class, so the branch runs
        // only while it is still null.
        if (errorMessages == null)
            errorMessages = new ErrorMessages();

        // Returns the same object on every call after the first, so callers share one map and need
        // not keep their own reference.
        return errorMessages;
    }

    /**
     * Looks up one code and returns its text, or "" when there is none. For example, "PRD001"
     * gives "Invalid product code", while "PRD999", "prd001" and null all give "". The result is
     * never null, so callers can concatenate or format it without a null check.
     */
    public String getMessage(String errorCode) {
        // The starting value is never what gets returned: the try block either returns or throws
        // into the catch, which returns its own "".
        String message = "";
        try {
            // HashMap.get returns null for a key it does not hold. HashMap accepts a null key, and
            // since none is stored, a null errorCode also yields null here rather than an
            // exception.
            message = messages.get(errorCode);
            // Turns the null from an absent key into "". Because every stored value is a non-null
            // literal, a null here means the code has no entry. Codes whose stored text is "",
            // such as CUS099, give the same empty result.
            return ( message != null ? message : "");
        } catch (Exception e) {
            // Any exception from the lookup is reported as "", the same as an unknown code, so
            // callers cannot tell the two cases apart from the return value.
            return "";
        }
    }

}
