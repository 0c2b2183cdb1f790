/*
 * Holds one wearer function as a persistent object: its code and description, a default dispense
 * credit, optional minimum and maximum quality grades, the owning customer, budget amounts, lists
 * of prices and default inventories, label layouts, contract link fields and subtypes. Both
 * constructors go through fillDefaultValues, which resets most fields to empty strings, zeros or
 * nulls. makeCopy starts from the superclass copy. It then gives the copy new lists holding copies
 * of the default inventories and subtypes, each flagged 'I' for insert. All other state is read
 * and written through plain getters and setters that do no checking.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.util.ArrayList;
import java.util.List;

public class WearerFunction extends PersistentObject {

    /**
     * String keys whose values equal the matching field names, except EXPORTGDCODE, which is all
     * lowercase while the field is exportGDCode.
     */
    public final static String CODE = "code";
    public final static String DESCRIPTION = "description";
    public final static String DEFAULTDISPENSECREDIT = "defaultDispenseCredit";
    public final static String SPECIALMINIMUMGRADE = "specialMinimumGrade";
    public final static String SPECIALMAXIMUMGRADE = "specialMaximumGrade";
    public final static String CUSTOMER = "customer";
    public static final String EXPORTGDCODE = "exportgdcode";
    public static final String INITIALWEARERBUDGET = "initialWearerBudget";
    public static final String ANNUALWEARERBUDGET = "annualWearerBudget";
    public static final String ADDANNUALBUDGET = "addAnnualBudget";
    public static final String KEEPWEARERBUDGET = "keepWearerBudget";
    
    public static final int PRICEUPDATE_NONE = 0;
    public static final int PRICEUPDATE_ALL  = 1;

    public static final int WEARERFUNCTION_WEBPORTAL_ONLY_WFPRODUCTS_OBLIGATED = 0;
    public static final int WEARERFUNCTION_WEBPORTAL_ONLY_WFPRODUCTS_NOTOBLIGATED = 1;
    public static final int WEARERFUNCTION_WEBPORTAL_ALL_PRODUCTS = 2;

    private String code;
    private String description;
    private int defaultDispenseCredit;
    private QualityGrade specialMinimumGrade;
    private QualityGrade specialMaximumGrade;
    private Customer customer;
    /**
     * With a wildcard list type, callers can pass a list of any subclass of DefaultWearerPrice or
     * StandardInventory; elements can be read through this reference, but nothing except null can
     * be added.
     */
    private List<? extends DefaultWearerPrice> wearerPrices;
    private List <? extends StandardInventory> defaultInventory;
    private IPOPrice actualPrice;
    private LabelLayout codeLabelLayout;
    private LabelLayout nameLabelLayout;
    private String exportGDCode;
    private long EANNumber;

    private String prevDescription;
    private Wearer dummyForPoolWearer;
    private int initialWearerBudget;
    private int annualWearerBudget;
    private int addAnnualBudget;
    private boolean keepWearerBudget;
    
     private String contractConnectedDescription;
    private String contractConnectedCode;
    private long contractConnectedID;
    private int contractCompliancyRule;

	private List<WearerFunctionSubtype> wearerFunctionSubtypes;

    /**
     * Constructor for new object
     */
    public WearerFunction() {
        // Delegates to the id constructor with -1, so a new object gets the same defaults as an
        // existing one.
        this(-1);
    }

    /**
     * Constructor for existing object
     */
    public WearerFunction(long id) {
        super(id);
        // Runs after super(id), so the fields of this class start from the values
        // fillDefaultValues assigns.
        fillDefaultValues();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDefaultDispenseCredit() {
        return defaultDispenseCredit;
    }

    public void setDefaultDispenseCredit(int defaultDispenseCredit) {
        this.defaultDispenseCredit = defaultDispenseCredit;
    }

    public QualityGrade getSpecialMinimumGrade() {
        return specialMinimumGrade;
    }

    public void setSpecialMinimumGrade(QualityGrade specialMinimumGrade) {
        this.specialMinimumGrade = specialMinimumGrade;
    }

    public QualityGrade getSpecialMaximumGrade() {
        return specialMaximumGrade;
    }

    public void setSpecialMaximumGrade(QualityGrade specialMaximumGrade) {
        this.specialMaximumGrade = specialMaximumGrade;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
    
    /**
     * Stores the given list reference as is; makeCopy later replaces it on the copy with a list of
     * copied elements.
     */
    public void setDefaultInventories(List <? extends StandardInventory> defaultInv) {
    	this.defaultInventory = defaultInv; 
    }
    
    public List <? extends StandardInventory> getDefaultInventories() {
    	return this.defaultInventory;
    }

    public List<? extends DefaultWearerPrice> getWearerPrices() {
        return wearerPrices;
    }

    public void setWearerPrices(List<? extends DefaultWearerPrice> prices) {
        wearerPrices = prices;
    }

    public IPOPrice getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(IPOPrice actualPrice) {
        this.actualPrice = actualPrice;
    }

    public void setCodeLabelLayout(LabelLayout layout) {
        this.codeLabelLayout = layout;
    }
    public LabelLayout getCodeLabelLayout() {
        return this.codeLabelLayout;
    }
    public void setNameLabelLayout(LabelLayout layout) {
        this.nameLabelLayout = layout;
    }
    public LabelLayout getNameLabelLayout() {
        return this.nameLabelLayout;
    }

    public void setExportGDCode(String exportGDCode) {
        this.exportGDCode = exportGDCode;
    }
    public String getExportGDCode() {
        return this.exportGDCode;
    }

     public long getEANNumber() {
		return EANNumber;
	}

    public void setEANNumber(long eANNumber) {
	EANNumber = eANNumber;
	}

	public String getPrevDescription() {
		return this.prevDescription;
	}
	
	public void setPrevDescription(String descr) {
		this.prevDescription = descr;
	}

	public void setDummyForPoolWearer(Wearer dummyForPoolWearer) {
		this.dummyForPoolWearer = dummyForPoolWearer;
	}

	public Wearer getDummyForPoolWearer() {
		return dummyForPoolWearer;
	}

	public void setInitialWearerBudget(int initialWearerBudget) {
		this.initialWearerBudget = initialWearerBudget;
	}

	public int getInitialWearerBudget() {
		return initialWearerBudget;
	}

	public void setAnnualWearerBudget(int annualWearerBudget) {
		this.annualWearerBudget = annualWearerBudget;
	}

	public int getAnnualWearerBudget() {
		return annualWearerBudget;
	}

	public void setAddAnnualBudget(int addAnnualBudget) {
		this.addAnnualBudget = addAnnualBudget;
	}

	public int getAddAnnualBudget() {
		return addAnnualBudget;
	}

	public void setKeepWearerBudget(boolean keepWearerBudget) {
		this.keepWearerBudget = keepWearerBudget;
	}

	public boolean isKeepWearerBudget() {
		return keepWearerBudget;
	}

	/* (non-Javadoc)
     * @see obvatia.bl.PersistentObject#fillDefaultValues()
     */
    public void fillDefaultValues() {
        // Text fields become empty strings rather than null, and references become null. Numbers
        // become 0, except EANNumber (-999) and contractConnectedID (-1). keepWearerBudget starts
        // true. wearerPrices, defaultInventory, actualPrice and contractCompliancyRule are not
        // assigned here.
        code = "";
        description = "";
        defaultDispenseCredit = 0;
        specialMinimumGrade = null;
        specialMaximumGrade = null;
        customer = null;
        codeLabelLayout = null;
        nameLabelLayout = null;
        exportGDCode = "";
        EANNumber = -999;
		prevDescription = "";
		dummyForPoolWearer = null;
		initialWearerBudget = 0;
		annualWearerBudget = 0;
		addAnnualBudget = 0;
		keepWearerBudget = true;
		
		contractConnectedDescription = null;
        contractConnectedCode = null;
        contractConnectedID = -1;
		
		// Subtypes start as null, which makeCopy reads as nothing to copy.
		setWearerFunctionSubtypes(null);
    }

    public PersistentObject makeCopy() {
        // The superclass copy supplies the new object. The two blocks below then swap its
        // default-inventory and subtype lists for new ArrayLists of element copies. A list that is
        // null on the copy stays null.
        WearerFunction wearerfunction = (WearerFunction) super.makeCopy();
        if (wearerfunction.getDefaultInventories() != null) {
        	ArrayList<StandardInventory> defaultInventoriesCloned = new ArrayList<StandardInventory>();
        	StandardInventory siCloned = null;
        	for (StandardInventory si : wearerfunction.getDefaultInventories()) {
        		siCloned = (StandardInventory) si.makeCopy();
        		// Each copied inventory is flagged 'I' so that it is treated as a new record
        		// belonging to the copy, not as the source's existing one.
        		siCloned.setDbFlag('I');
        		defaultInventoriesCloned.add(siCloned);
        	}
        	wearerfunction.setDefaultInventories(defaultInventoriesCloned);
        }
        
        if (wearerfunction.getWearerFunctionSubtypes() != null) {
        	List<WearerFunctionSubtype> wearerFunctionSubtypeCloned = new ArrayList<WearerFunctionSubtype>();
        	WearerFunctionSubtype wfsCloned = null;
			// Subtypes are copied and flagged the same way, keeping their order.
			for (final WearerFunctionSubtype wfs : wearerfunction.getWearerFunctionSubtypes()) {
	    		wfsCloned = (WearerFunctionSubtype) wfs.makeCopy();
	    		wfsCloned.setDbFlag('I');
	    		wearerFunctionSubtypeCloned.add(wfsCloned);
			}
			wearerfunction.setWearerFunctionSubtypes(wearerFunctionSubtypeCloned);
        }
        
        return wearerfunction;
    }

    public String toString() {
        // Related objects appear only as their ID or the text null. Code, label layouts, export
        // code, EAN number, keepWearerBudget, contract fields and the lists are left out.
        return "WearerFunction: " +
               "ID=" + getID() +
               ",code=" + code +
               ",description=" + description +
               ",defaultDispenseCredit=" + defaultDispenseCredit +
               ",specialMinimumGrade=" + (specialMinimumGrade == null ? "null" : String.valueOf(specialMinimumGrade.getID())) +
               ",specialMaximumGrade=" + (specialMaximumGrade == null ? "null" : String.valueOf(specialMaximumGrade.getID())) +
               ",customer=" + (customer == null ? "null" : String.valueOf( customer.getID() )) +
               ",wearer dummy=" + (dummyForPoolWearer == null ? "null" : String.valueOf(dummyForPoolWearer.getID()) ) +
               ",initialWearerBudget=" + initialWearerBudget +
               ",annualWearerBudget=" + annualWearerBudget +
               ",addAnnualBudget=" + addAnnualBudget;
    }
	
	public String getContractDescription() {
        // The contract accessors use shorter names than their fields (contractConnectedDescription
        // and contractConnectedCode). fillDefaultValues sets both to null.
        return contractConnectedDescription;
    }
    public void setContractDescription(String contractDescription) {
        this.contractConnectedDescription = contractDescription;
    }
    public String getContractCode() {
        return contractConnectedCode;
    }
    public void setContractCode(String contractCode) {
        this.contractConnectedCode = contractCode;
    }
    public long getContractConnectedID() {
        return contractConnectedID;
    }
    public void setContractConnectedID(long contractID) {
        this.contractConnectedID = contractID;
    }
    
    public int getContractCompliancyRule() {
       return contractCompliancyRule;
   }
    
    public void setContractCompliancyRule(int contractCompliancyRule) {
       this.contractCompliancyRule = contractCompliancyRule; 
   }

	public List<WearerFunctionSubtype> getWearerFunctionSubtypes() {
		return wearerFunctionSubtypes;
	}

	public void setWearerFunctionSubtypes(List<WearerFunctionSubtype> wearerFunctionSubtypes) {
		this.wearerFunctionSubtypes = wearerFunctionSubtypes;
	}

}
