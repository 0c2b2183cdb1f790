/*
 * Builds rent invoice lines for one customer product entry from weekly status quo records of sets
 * in circulation. The main method works in phases. First, the in-arrear phase prices each matching
 * weekly record and groups cost center lines under a price and budget key. Next, the in-advance
 * phase repeats the last status quo week's charged employments over every week of the next period,
 * and the corrections phase compares current and previous records per distribution point, wearer
 * employment and week. Finally, each collected group becomes a product invoice line, with subtype
 * 7 for advance and 8 for corrections. Processed records are removed from the SQ set collection
 * and handed back to custInvGen, so each later phase sees only what is left.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * IL type: 1  
 * IL subtype: 0
 * */

@Service
@Scope("prototype")
public class InvoiceLineRentSQSet extends AbstractInvoiceLineGenerator {
	/**
	 * Cached in postConstruct. When true, each price is turned into a net price with its discount
	 * folded in, and the discount passed on with it is set to 0.
	 */
	boolean isNETPRICEONINVOICE;
	
	/**
	 * Passes the invoice line type and subtype to the generator base class, which keeps them for
	 * the lines it creates.
	 */
	InvoiceLineRentSQSet(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}
	
	/**
	 * No-argument constructor used for the prototype bean; each bean request yields a new instance
	 * with fixed type 1 and subtype 0.
	 */
	InvoiceLineRentSQSet() {
		this(1, 0);
	}
	
	/**
	 * Runs the base class hook first and then reads the net-price setting once. Because the class
	 * is prototype scoped, a settings change is seen only by instances created afterwards.
	 */
	@PostConstruct
	@Override
	public void postConstruct() {
		super.postConstruct();
		isNETPRICEONINVOICE = settingsAndModules.isNETPRICEONINVOICE();
	}	
	
    
	/*-----------------------------------------------------------------------------------------------------------------------------
     * RENT invoice lines created from SQSetInCirculation
     *-----------------------------------------------------------------------------------------------------------------------------
     */
    public void createRENTInvoiceLinesFromSQSet
    		(InvoiceHeader invoiceHeader, int changesPerWeek, HashMap<?, ?> deliveredAmtIncludingNoChargeCC, HashMap deliveredAmtIncludingNoChargePerPrice, List<PriceListPerCustomer> priceLists, 
    		ProductListPerCustomer plpc, InvoiceLineRentInvoiceEntities ilRInvoiceEntities) throws ServerArchipelException {
        // Working list of SQ sets for this customer. Matching records are removed from it while
        // iterating, and the reduced list is handed back through reduceDataToProcess after each
        // phase.
        ArrayList<SQSetInCirculation> sqLines = (ArrayList<SQSetInCirculation>) custInvGen.getInitialCollection(CustomerCollection.SQSETS);
    	// Discount read with argument 2, the same code used for rent prices below. It applies to
    	// every line built here, unless the net-price option folds it into the price and zeroes
    	// it.
    	double discount = plpc.getCurrentDiscountValue(2);
        // The distribution points, wearer employments and the map from distribution point ID to
        // employment IDs are used only by the corrections phase. The map is looked up for every
        // distribution point in allDIPs.
        ArrayList allDIPs = invoiceLineRentUtilityBean.getAllDistributionPoints(plpc, sqLines, changesPerWeek);
        ArrayList allWearerEmployments = invoiceLineRentUtilityBean.getAllWearerEmployments(plpc, sqLines, changesPerWeek);
        HashMap<Long, ArrayList<Long>> allWempPerDp = invoiceLineRentUtilityBean.getAllWearerEmploymentsPerDistributionPoints(plpc, sqLines, changesPerWeek);
        
        // Keyed by KeyStructure, which is read back below for its price and budget. Each value is
        // a list of cost center report lines or invoice lines, filled by createCCLinesHTBudget
        // during the in-arrear phase.
        HashMap costCenterReportLinesPerPrice = new HashMap();
        HashMap costCenterInvoiceLinesPerPrice = new HashMap();
        // Cost center lines for the in-advance line, one entry per record and future week.
        ArrayList costCenterReportLinesAdvance = new ArrayList();
        ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
        // Positive corrections: report lines, invoice lines and per-employment additions that end
        // up on one subtype 8 line.
        ArrayList costCenterReportLinesCorrectionsPLUS = new ArrayList();
        ArrayList costCenterInvoiceLinesCorrectionsPLUS = new ArrayList();
        ArrayList invoiceLineAdditionsPLUS = new ArrayList();
        // Negative corrections, kept apart from the positive ones so they can be priced and
        // invoiced as a separate line.
        ArrayList costCenterReportLinesCorrectionsMINUS = new ArrayList();
        ArrayList costCenterInvoiceLinesCorrectionsMINUS = new ArrayList();
        ArrayList invoiceLineAdditionsMINUS = new ArrayList();
        
        // The in-arrear range starts the day after the cut-off date. Its week and week-based year
        // are taken from that day.
        Date startDate = ABSDateUtils.getDatePlusDays(ilRInvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader), 1);
        int startYear = ABSDateUtils.getYearNumberOfWeek(startDate);
        int startWeek = ABSDateUtils.getWeekNumber(startDate);
        // The range ends with the last complete week before the invoice end date, so a partly
        // covered final week is not charged in arrear.
        java.sql.Date lastDateFromWeekBeforeEndDate = ABSDateUtils.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
        int endYear = ABSDateUtils.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
        int endWeek = ABSDateUtils.getWeekNumber(lastDateFromWeekBeforeEndDate);
        // end week still counted in the previous year: use the start year / week as end
        if(startYear > endYear && endWeek > 50) {
        	endYear = startYear; endWeek = startWeek;
        }
        
        // correctPriceChanges switches the corrections to booking full quantities at the new
        // price. ihToCorrect is the previous in-advance invoice, if any. invoiceLineToCorrect is
        // set when that invoice has a line with a different price.
        boolean correctPriceChanges = false;
        InvoiceHeader ihToCorrect = null;
        boolean invoiceLineToCorrect = false;
        // A contract coefficient of 0 is read as 1 so that it stays neutral. coef is reassigned
        // later by the size price lookup, by frequency 112 prices and by monthly pricing, and the
        // last value reaches the line calculations.
        double coef = (invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient());
        custInvGen.writeDebugMessage(3, "process SQSetInCirculation: start date="+startDate+", start year="+startYear+", start week="+startWeek);
        // The correction window comes from the rent entities. The monthly in-advance branch may
        // collapse it to a single week.
        int startYearCorrections = ilRInvoiceEntities.getStartYearCorrections();
        int startWeekCorrections = ilRInvoiceEntities.getStartWeekCorrections();
        int endYearCorrections = ilRInvoiceEntities.getEndYearCorrections();
        int endWeekCorrections = ilRInvoiceEntities.getEndWeekCorrections();
        // The previous invoice counts as in arrear when it exists and has no next period start
        // date.
        boolean prevInvoiceInArrear = invoiceEntities.getPreviousIH() != null && invoiceEntities.getPreviousIH().getNextPeriodStartDate() == null;
        // With no next period the block always runs. Otherwise it needs a weekly-type frequency
        // (not monthly, not 112). It also needs either a previous invoice in arrear or a
        // correction window ending before the arrear end week. The same condition guards the line
        // creation further down.
        if(invoiceHeader.getNextPeriodStartDate() == null || (invoiceHeader.getNextPeriodStartDate() != null 
        		&& !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) 
        		&& invoiceHeader.getInvoiceFrequency().getID() != 112L) 
        		&& (prevInvoiceInArrear || endYearCorrections < endYear || (endYearCorrections == endYear && endWeekCorrections < endWeek) )) { // RENT in arrear
	        // After an in-advance invoice, the arrear range starts the week after the last
	        // corrected week. Example: corrections end at Y/20, so arrear starts at Y/21.
	        if(invoiceHeader.getNextPeriodStartDate() != null && !prevInvoiceInArrear) {
	        	custInvGen.writeDebugMessage(4, "Calculate rent in arrear between end year / week corrections ("+endYearCorrections+"/"+endWeekCorrections+") and end year / week in arrear period ("+endYear+"/"+endWeek+")");
	        	startYear = endYearCorrections; startWeek = endWeekCorrections + 1;
	        }
	        
	        // make sure the budget can/must be used and the general option textilecontrolling option is enabled
	        boolean useBudget = false;
	        // Either module enables budget code handling on the lines.
	        boolean hasTextileControlling = settingsAndModules.hasModule(ABSModules.TEXTILECONTROLLING) || settingsAndModules.hasModule(ABSModules.BUDGETMGMTINVOICING); 
	        if(hasTextileControlling) {
	            // A budget is used only with budget usage 2, a budget definition present, the
	            // invoice end date between the budget's start and end dates (inclusive), and the
	            // budget flagged for invoicing.
	            if(plpc.getBudgetUsage() == 2)
	                if(plpc.getCustomerBudegetDef() != null) {
	                    CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
	                    // include in invoicing ONLY if the budget set on product level is to be used for the invoice period (or is the current one)
	                    if(ABSDateUtils.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 && ABSDateUtils.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
	                        && budget.isUsedForInvoicing())
	                        useBudget = true;
	                }
	        }
	        // first phase: collect month or week quantity  and prices
	        java.sql.Date searchDate;
	        // True when the record's status quo week falls in the range that the invoice frequency
	        // accepts.
	        boolean dateOk;
	        for(Iterator it = sqLines.iterator(); it.hasNext();) {
	            SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
	            try {
	            	// Prices are looked up at the later of the invoice start and the status quo
	            	// date. Any failure is rethrown as ServerArchipelException.
	            	searchDate = ABSDateUtils.getMaxDate(invoiceHeader.getStartDate(), sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate());
	            } catch (Exception e) {
	    			throw new ServerArchipelException(e.getMessage(), e);	
	    		}
	            dateOk = true;
	            // For frequencies other than 115, 112 and monthly, every record from the start
	            // week onward qualifies. Example with start Y/10: Y/12 and Y+1/1 pass, Y/9 fails.
	            // For the other frequencies, only records of exactly the end year and week
	            // qualify.
	            if(invoiceHeader.getInvoiceFrequency().getID() != 115L
	            		&& invoiceHeader.getInvoiceFrequency().getID() != 112L
						&& !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
	            	dateOk = (startYear < sqSetInCirculation.getStatusQuoHeader().getYear()) ||
                            (startYear == sqSetInCirculation.getStatusQuoHeader().getYear() 
                            		 && startWeek <= sqSetInCirculation.getStatusQuoHeader().getWeek());
	            } else {
	            	dateOk = (endYear == sqSetInCirculation.getStatusQuoHeader().getYear() && endWeek == sqSetInCirculation.getStatusQuoHeader().getWeek());
	            }
	            // Records must match the entry's product, finishing method and changes per week.
	            // They must also match its size, unless the entry's size code is "*", which
	            // accepts any size.
	            if(dateOk &&
                   plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID() &&
                   (plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() || "*".equals(plpc.getSizeDefinition().getCode())) &&
                   plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID() &&
                   changesPerWeek == sqSetInCirculation.getChangesPerWeek()) {
                
                    custInvGen.writeDebugMessage(4, "SqSetInCircID="+sqSetInCirculation.getID()+", CHANGES="+sqSetInCirculation.getChangesPerWeek()+", NOEMPL="+sqSetInCirculation.getNumberEmploymentsCharge()
                            +", YEAR="+sqSetInCirculation.getStatusQuoHeader().getYear()+", WEEK="+sqSetInCirculation.getStatusQuoHeader().getWeek());
                    
                    // Records with zero charged employments create no lines. They are still
                    // removed from the list below.
                    if(sqSetInCirculation.getNumberEmploymentsCharge() != 0) { // only in case of wearers
                    
	                    // Get budget number from PLPC!PLPCDistribPointNoBudget
	                    String budgetCode = "";
	                    if(!hasTextileControlling)
	                        budgetCode = "";
	                    else {
	                        if(useBudget) {
	                            if(sqSetInCirculation.isNoDepartmentBudget())
	                                budgetCode = "";
	                            else
	                                budgetCode = plpc.getCustomerBudegetDef().getCode();
	                        }
	                        
	                        // A code is cleared again when the record's distribution point is
	                        // listed as a no-budget point for this entry. The first match ends the
	                        // search.
	                        if(!"".equals(budgetCode)) { // check if budget should be reset
	                            List<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
	                            if(list != null) {                                
	                                PLPCDistribPointNoBudget plpcDistribPointNoBudget;
	                                for(Iterator<PLPCDistribPointNoBudget> itPLPCDPNoBudget = list.iterator(); itPLPCDPNoBudget.hasNext(); ) {
	                                    plpcDistribPointNoBudget = itPLPCDPNoBudget.next();
	                                    if(sqSetInCirculation.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())) {
	                                        budgetCode = "";
	                                        break;
	                                    }
	                                }
	                            }
	                        }
	                    }
	                    
	                    // -999 marks "no price found". It is carried into the keys and checked
	                    // before any amount is calculated.
	                    double dPrice = -999;
	                    // Active rent prices per date for this invoice and entry, fetched again
	                    // for each matching record.
	                    HashMap<java.sql.Date, Double> allActiveRENTPricesPerDate = ilRInvoiceEntities.getAllActiveRENTPricesPerDate(invoiceHeader, plpc, custInvGen);
	                    
	                    // The sizes differ only when the entry's "*" size matched another size. A
	                    // price for the record's own size is then searched first. If found and the
	                    // frequency is 115, it is made monthly with 4.33, and coef becomes 4.33 or
	                    // 1 depending on the coefficient setting. Otherwise the weekend price from
	                    // the map is used.
	                    if(sqSetInCirculation.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) {
	                        GenericRentPrice rentPriceForCorrectSize =
	                                pdPrices.findChangesPerWeekPrice(2, changesPerWeek, 
	                                invoiceHeader.getCustomer().getID(), 
	                                plpc.getProduct().getID(), sqSetInCirculation.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
	                                searchDate, false, true, false);
	                        if(rentPriceForCorrectSize != null) {
	                            dPrice = rentPriceForCorrectSize.getPrice();
	                            if(invoiceHeader.getInvoiceFrequency().getID() == 115L) 
	                                dPrice = transformInMonthlyPrice(dPrice, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());
	                            coef = (settingsAndModules.getCoefficientCalculationSS() == 1 ? 4.33 : 1);
	                        } else
	                            dPrice = invoiceLineRentUtilityBean.getPriceAtWeekend(searchDate, allActiveRENTPricesPerDate, false);
	                    } else
	                        dPrice = invoiceLineRentUtilityBean.getPriceAtWeekend(searchDate, allActiveRENTPricesPerDate, false);
	                    // When nothing was found, the entry's current rent price is used. If that
	                    // is also missing, the value stays -999.
	                    if(dPrice == -999) {
	                        GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
	                        dPrice = (rentPriceFromPLPC != null ? rentPriceFromPLPC.getPrice() : dPrice);
	                    }
	                    // Frequency 112 turns the weekly price into a monthly one. A positive
	                    // coefficient on a customer rent price replaces coef first, and that value
	                    // stays in coef for the lines created later.
	                    if(invoiceHeader.getInvoiceFrequency().getID() == 112L) {
	                            GenericPrice priceG = plpc.getCurrentPrice(2);
	                            if(priceG instanceof CustomerRentPrice) {
	                            	if(((CustomerRentPrice)priceG).getCoefficient() > 0) {
	                            		coef = ((CustomerRentPrice)priceG).getCoefficient();
	                            	}
	                            }
	                            dPrice = transformInMonthlyPrice(dPrice, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
	                    }
	                    
	                    // Adds the charged employments of this cost center and week under the key
	                    // built from price and budget code. Records with equal price and budget
	                    // therefore end up on the same invoice line.
	                    createCCLinesHTBudget(sqSetInCirculation.getDistributionPoint().getCostCenter(), 
	                                    costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice,
	                                    sqSetInCirculation.getStatusQuoHeader().getYear(), 
	                                    sqSetInCirculation.getStatusQuoHeader().getWeek(), 
	                                    sqSetInCirculation.getNumberEmploymentsCharge(), dPrice, budgetCode);
                    }
                    // eliminate processed item, the end week items are kept
                    if(endWeek != sqSetInCirculation.getStatusQuoHeader().getWeek())
                    	it.remove();
                }
            }

	        // Hands the reduced list back so that processed records are not invoiced again.
	        custInvGen.reduceDataToProcess(CustomerCollection.SQSETS, sqLines);
        }
        
        //  RENT IN ADVANCE - calculate only if month billing or N weeks ahead invoice period selected
        if(invoiceHeader.getNextPeriodStartDate() != null) {
        	// RENT IN ADVANCE
            int nextStartYear = ABSDateUtils.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
            int nextStartWeek = ABSDateUtils.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
            java.sql.Date previousEndOfWeek = ABSDateUtils.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
            int nextEndYear = ABSDateUtils.getYearNumberOfWeek(previousEndOfWeek);
            int nextEndWeek = ABSDateUtils.getWeekNumber(previousEndOfWeek);
            // end week still counted in the previous year: use the start year / week as end
            if(nextStartYear > nextEndYear && nextEndWeek > 50) {
            	nextEndYear = nextStartYear; nextEndWeek = nextStartWeek;
            }
            // monthly prices: only the start week of the next period is used
            if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 112L) {
            	nextEndYear = nextStartYear; nextEndWeek = nextStartWeek;
            }
            
	        // Advance lines need both the last status quo year and week to be positive. Otherwise
	        // only a debug message is written.
	        if(invoiceHeader.isShouldGetInAdvanceLines()) {
	        	if(ilRInvoiceEntities.getLastYearSQSets() > 0 && ilRInvoiceEntities.getLastWeekSQSets() > 0) {
			        int maxYear = ilRInvoiceEntities.getLastYearSQSets();
			        int maxWeek = ilRInvoiceEntities.getLastWeekSQSets();
			        custInvGen.writeDebugMessage(3, "max year="+maxYear+", max week="+maxWeek);
			        // second phase: create the lines for the data collected
			        for(Iterator it = sqLines.iterator(); it.hasNext();) {
			            SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
			            if(plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID() &&
		                       (plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() || "*".equals(plpc.getSizeDefinition().getCode())) &&
		                       plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID() &&
		                       changesPerWeek == sqSetInCirculation.getChangesPerWeek()) {
			                // Only records of the last status quo week are replicated into the
			                // future, so the most recent charged employment count is invoiced in
			                // advance.
			                if(maxYear == sqSetInCirculation.getStatusQuoHeader().getYear() && maxWeek == sqSetInCirculation.getStatusQuoHeader().getWeek()) {
			                    custInvGen.writeDebugMessage(4, "CHANGES="+sqSetInCirculation.getChangesPerWeek()+", NOEMPL="+sqSetInCirculation.getNumberEmploymentsCharge()
		                                +", YEAR="+sqSetInCirculation.getStatusQuoHeader().getYear()+", WEEK="+sqSetInCirculation.getStatusQuoHeader().getWeek());
			                    
			                    if(sqSetInCirculation.getNumberEmploymentsCharge() != 0) { // only in case of wearers
		
				                    // One cost center entry is created per week. Example: weeks 10
				                    // to 13 of one year give four entries. Across a year change,
				                    // the loops cover the start week to the last week of the start
				                    // year, every week of any full years in between, then week 1
				                    // to the end week.
				                    if(nextStartYear == nextEndYear) {
				                        for(int i=nextStartWeek; i <= nextEndWeek; i++)
				                            createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), 
				                                            costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
				                                            nextStartYear, i, sqSetInCirculation.getNumberEmploymentsCharge(), 1, false);
				                    } else {
				                        int endingWeekNumberInYear = ABSDateUtils.getWeeksInYear(nextStartYear);
				                        for(int i=nextStartWeek; i <= endingWeekNumberInYear; i++)
				                            createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), 
			                                        costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
			                                        nextStartYear, i, sqSetInCirculation.getNumberEmploymentsCharge(), 1, false);
				                        for(int k=nextStartYear+1; k < nextEndYear; k++) {
				                            endingWeekNumberInYear = ABSDateUtils.getWeeksInYear(k);
				                            for(int i=1; i <= endingWeekNumberInYear; i++)
				                                createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), 
			                                        costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
			                                        k, i, sqSetInCirculation.getNumberEmploymentsCharge(), 1, false);
				                        }
				                        for(int i=1; i <= nextEndWeek; i++)
				                            createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), 
			                                        costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
			                                        nextEndYear, i, sqSetInCirculation.getNumberEmploymentsCharge(), 1, false);
				                    }
			                    }
			                }
			                // eliminate processed item
			                it.remove();
			            }
			        }
	
			        // Every matching record was removed above, whether or not it was in the last
			        // week. The remainder is handed back.
			        custInvGen.reduceDataToProcess(CustomerCollection.SQSETS, sqLines);
	        	} else
	            	custInvGen.writeDebugMessage(4, "No RENT in advance generated based SQsETSInCirculation, no Status Quo found in selected past period! ");
	        }
	        
	        //  RENT IN ADVANCE CORRECTIONS - calculate corrections only if month billing or N weeks ahead invoice period selected
	        if(invoiceHeader.getNextPeriodStartDate() != null) {
                // Only the first previous in-advance invoice returned is corrected. Its frequency
                // details are loaded because they are read later when its price is rescaled.
                ArrayList previousIHsInAdvanceToCorrect = ilRInvoiceEntities.getPreviousIHsInAdvanceToCorrect(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceBusinessUnit(), 
                		invoiceEntities.getPreviousIH());
                Iterator itm = (previousIHsInAdvanceToCorrect != null ? previousIHsInAdvanceToCorrect.iterator() : null);
                if(itm != null && itm.hasNext()) {
                    ihToCorrect = ((InvoiceHeader)itm.next());
                    pdInvoiceFrequency.loadInfo(ihToCorrect.getInvoiceFrequency());
                }
                // For monthly frequencies, with no previous invoice or a previous in-advance
                // invoice, the correction window becomes the single end week, and quantities are
                // booked as a price change.
                if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (ihToCorrect == null || ihToCorrect.getNextPeriodStartDate() != null)) {
                	startYearCorrections = endYearCorrections; startWeekCorrections = endWeekCorrections;
                	correctPriceChanges = true;
                }
                // Corrections run only when both the distribution points and the wearer
                // employments were found.
                if(allDIPs != null && allWearerEmployments != null) {
                    WearerEmployment crtWEmp = null;
                    DistributionPoint dip = null;
                    custInvGen.writeDebugMessage(3, "Calculate corrections for period " + startYearCorrections + "/" + startWeekCorrections + ", " + endYearCorrections + "/" + endWeekCorrections + " based on sqSetInCirculation");
                    // second phase: create the lines for the data collected
                    ArrayList sumsOfPreviousQtys = new ArrayList();
                    // Statements for the in-advance record lookups are prepared once before the
                    // loops. They are closed in the finally block, even when a lookup throws.
                    try {
                        // The helper bean is obtained on first use and kept in the inherited
                        // field.
                        if(sqProcessHelper == null)
                            sqProcessHelper = Main.getBean(SQProcessHelper.class);
                        boolean checkInvoicedBU = settingsAndModules.isCheckInvoicedBU();
                        // -1 is passed as the business unit when invoiced business units are not
                        // checked. The same rule is used in the record lookups.
                        sqProcessHelper.prepareStatementsForInvInAdvance((checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L), 2, null, false, false);
	                    for(Iterator<DistributionPoint> itDIP = allDIPs.iterator(); itDIP.hasNext(); ) {
	                        dip = itDIP.next();
	                        for(Iterator itWEmps = allWearerEmployments.iterator(); itWEmps.hasNext(); ) {
	                            crtWEmp = (WearerEmployment)itWEmps.next();
	                            // Skips employments that are not assigned to the current
	                            // distribution point.
	                            if(!allWempPerDp.get(dip.getID()).contains(crtWEmp.getID()))
	                                continue;
	                            
	                            // Positive and negative sequence counters start at 0 for BNL
	                            // customers and 1 otherwise. Only BNL customers increment them, so
	                            // for the others all changes sum under one key.
	                            ArrayList seqCorrections = new ArrayList(2);
	                            boolean isCustomerBNL = settingsAndModules.isCustomerBNL();
	                            seqCorrections.add(0, (isCustomerBNL ? 0 : 1));
	                            seqCorrections.add(1, (isCustomerBNL ? 0 : 1));
	                            // Sums restart for each distribution point and employment pair.
	                            // Within the pair they accumulate across all weeks of the window.
	                            sumsOfPreviousQtys = new ArrayList(2);
	                            sumsOfPreviousQtys.add(new HashMap());
	                            sumsOfPreviousQtys.add(new HashMap());
	                            sumsOfPreviousQtys.set(0, new HashMap());
	                            sumsOfPreviousQtys.set(1, new HashMap());
	                            
	                            // PLUS, CALCULATE from the current period (or from past, if it is multiple trimesters)                            
	                            if(!correctPriceChanges) startWeekCorrections = ilRInvoiceEntities.getStartWeekCorrections();
	
	                            // Sizes already invoiced for this entry, passed to the record
	                            // lookups.
	                            ArrayList sizesInvoicedPerCPFM = ilRInvoiceEntities.retriveSizesInvoicedPerCPFM(plpc);
	                            // Same-year window: each week from start to end gets a correction
	                            // check, passing the price-change flag. The multi-year branch
	                            // below walks the weeks the same way as the advance loops and
	                            // passes false.
	                            if(startYearCorrections == endYearCorrections) {
	                                for(int j=startWeekCorrections; j<=ilRInvoiceEntities.getEndWeekCorrections(); j++)
	                                    createCCLinesFromSQSetInCirculationCorrections(sqProcessHelper, startYearCorrections, j, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
	                                        costCenterReportLinesCorrectionsPLUS, costCenterInvoiceLinesCorrectionsPLUS, invoiceLineAdditionsPLUS, 
	                                    	costCenterReportLinesCorrectionsMINUS, costCenterInvoiceLinesCorrectionsMINUS, invoiceLineAdditionsMINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, correctPriceChanges);
	                            } else {
	                                int endingWeekNumberInYear = ABSDateUtils.getWeeksInYear(startYearCorrections);
	                                for(int j=startWeekCorrections; j<=endingWeekNumberInYear; j++)
	                                    createCCLinesFromSQSetInCirculationCorrections(sqProcessHelper, startYearCorrections, j, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
	                                    		costCenterReportLinesCorrectionsPLUS, costCenterInvoiceLinesCorrectionsPLUS, invoiceLineAdditionsPLUS,
	                                    		costCenterReportLinesCorrectionsMINUS, costCenterInvoiceLinesCorrectionsMINUS, invoiceLineAdditionsMINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, false);
	                                for(int k=startYearCorrections+1; k < endYearCorrections; k++) {
	                                    endingWeekNumberInYear = ABSDateUtils.getWeeksInYear(k);
	                                    for(int j=1; j<=endingWeekNumberInYear; j++)
	                                        createCCLinesFromSQSetInCirculationCorrections(sqProcessHelper, k, j, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
	                                            costCenterReportLinesCorrectionsPLUS, costCenterInvoiceLinesCorrectionsPLUS, invoiceLineAdditionsPLUS,
	                                        	costCenterReportLinesCorrectionsMINUS, costCenterInvoiceLinesCorrectionsMINUS, invoiceLineAdditionsMINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, false);
	                                }
	                                for(int j=1; j<=endWeekCorrections; j++)
	                                    createCCLinesFromSQSetInCirculationCorrections(sqProcessHelper, endYearCorrections, j, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
	                                    		costCenterReportLinesCorrectionsPLUS, costCenterInvoiceLinesCorrectionsPLUS, invoiceLineAdditionsPLUS,
	                                    		costCenterReportLinesCorrectionsMINUS, costCenterInvoiceLinesCorrectionsMINUS, invoiceLineAdditionsMINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, false);
	                            }
	                        }
	                    }
                    } finally {
                        // Closes the prepared statements from the start of the block.
                        if(sqProcessHelper != null)
                            sqProcessHelper.closeStatementsForInvInAdvance();
                    }
                }
            }
        }
        
        // With price per change, the unit factor is the price multiplied by changes per week.
        boolean setPricePerChange = settingsAndModules.isSetPricePerChange();
        // Decides whether monthly multiples go into the price itself or into coef.
        boolean coefficientAppliedOnPrice = (settingsAndModules.getCoefficientCalculationSS() == InvoiceLineRentUtilityBean.COEFFICIENT_APPLIED_ON_PRICE);
        // Same condition as the in-arrear collection, so lines are built only for what that phase
        // gathered.
        if(invoiceHeader.getNextPeriodStartDate() == null || (invoiceHeader.getNextPeriodStartDate() != null 
                && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
                && invoiceHeader.getInvoiceFrequency().getID() != 112L)
                && (prevInvoiceInArrear || endYearCorrections < endYear || (endYearCorrections == endYear && endWeekCorrections < endWeek))) {             
	        // One product invoice line is created per price and budget key.
	        if(costCenterReportLinesPerPrice != null && !costCenterReportLinesPerPrice.isEmpty()) {
	            KeyStructure key = null;
	            double price, factor, discount1;
	            ArrayList costCenterReportLines = null, costCenterInvoiceLines = null;
	            Set keySet = costCenterReportLinesPerPrice.keySet();
	            HashMap ht = null;
	            for(Iterator it = keySet.iterator(); it.hasNext(); ) {
	                key = (KeyStructure)it.next();
	                price = key.getPrice();
	                discount1 = discount;
	                costCenterReportLines =  (ArrayList)costCenterReportLinesPerPrice.get(key);
	                costCenterInvoiceLines =  (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
	                // Delivered amounts for this price, or null when no map was given.
	                ht = (deliveredAmtIncludingNoChargePerPrice != null ? (HashMap)deliveredAmtIncludingNoChargePerPrice.get(price) : null);
	                // The net price folds the discount into the price, rounded to the customer
	                // currency decimals. The discount on the line then becomes 0.
	                if(isNETPRICEONINVOICE && price != -999) {
		            	price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
		                discount1 = 0;
	                }
	                // For a -999 price, factor stays -999, and the amount below stays 0.
	                factor = price;
	                if(price != -999) {
	                    // Monthly frequencies scale by the number of months in the period.
	                    // Example: price 10 over 3 months is either a price of 30, or a price of
	                    // 10 with coef 3, depending on the setting.
	                    if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) 
	                    	if(coefficientAppliedOnPrice)
	                    		price *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
	                    	else
	                    		coef = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
	                    // Example: a price of 30 with 2 changes per week gives a factor of 60 when
	                    // the price is set per change.
	                    factor = (setPricePerChange ? price * changesPerWeek : price);
	                }
	                // The quantity comes from the report lines, at currency decimals plus 2. It
	                // uses the finishing method's price factor and the coefficient derived from
	                // coef.
	                double quantity = ccrp.processCostCenterReport(costCenterReportLines, factor, discount1,
	                                           invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 
	                                           plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
	                // The amount stays 0 when no price was found. The line is still created with
	                // its quantity.
	                double notRoundedAmount = 0;
	                if(price != -999)
	                	notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, factor, discount1,
	                                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
	
	                // Combines the delivered amounts of this price with the cost center invoice
	                // lines.
	                int deliveredAmtIncludingNoCharge = invoiceLineRentUtilityBean.processCCDelAmounts(ht, costCenterInvoiceLines);                                      
	
	                // Creates the product line with the key's budget code. Care labels and the
	                // other zero arguments are left at 0.
	                InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader, 
	                		plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
	                		plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
	                		factor, discount1, 
	                		quantity, deliveredAmtIncludingNoCharge, 
	                		0 /*carelabels*/,
	                		notRoundedAmount /*invoiceLineAmount*/, 
	                		plpc.getProcessBU_ID(), 0,
	                		key.getBudget(), plpc, 0, 0);

	                // The line records the changes per week it was priced for.
	                invLine.setInvoiceQtyColumn(changesPerWeek);
	                // Only frequency 112 lines carry the contract coefficient used.
	                if(invoiceHeader.getInvoiceFrequency().getID() == 112L)
                		invLine.setContractCoefficient(coef); 
	                // The per-change price is shown as the line price, while the factor above is
	                // the unit used for amounts.
	                if(setPricePerChange) {
	                    invLine.setPrice(price);
	                }
	                // The line keeps the cost center lists so their totals match the line.
	                invLine.setAllCostCenterReportLines(costCenterReportLines);
	                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
	            }
	        }
        }
                
        //  RENT IN ADVANCE - calculate only if month billing or N weeks ahead invoice period selected
	    if(invoiceHeader.getNextPeriodStartDate() != null) {
		    // The advance price defaults to the current rent price. With the future-price option,
		    // a future price is tried first and counts as already monthly. If none is found, the
		    // current price is used again.
		    GenericPrice priceG = plpc.getCurrentPrice(2);
		    boolean alreadyTransformedMonthlyPrice = false;
		    if(settingsAndModules.isInvoiceFuturePrice()) {
		    	priceG = getRentPriceFuture(plpc, invoiceHeader, priceLists, 0);
		    	if(priceG == null) {
		    		priceG = plpc.getCurrentPrice(2);
		    	} else
		    		alreadyTransformedMonthlyPrice = true;
		    }
		    // -999 when the entry has no price at all.
		    double price = (priceG != null ? (priceG.getPrice()) : -999);
		    // The corrections basis starts from the price before any frequency 112 conversion.
		    double priceForCorrections = price;
		    int monthsToCorrect = 0;
		    // Frequency 112 uses a monthly price. A positive coefficient on a customer rent price
		    // replaces coef first.
		    if(invoiceHeader.getInvoiceFrequency().getID() == 112L && price != -999 && !alreadyTransformedMonthlyPrice) {
		        if(priceG instanceof CustomerRentPrice && ((CustomerRentPrice)priceG).getCoefficient() > 0) {
		        	coef = ((CustomerRentPrice)priceG).getCoefficient();
		        }
		    	price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
		    }
		    // The corrections discount starts from the current discount and may be replaced by the
		    // previous invoice's discount.
		    double discountForCorrections = discount;
		    InvoiceLine previousInvoiceLine = null;
		    // in case there is a previous IH in advance
		    if(invoiceHeader.getNextPeriodStartDate() != null && ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null) {
		        previousInvoiceLine = ihToCorrect.getInvoiceLine(plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), changesPerWeek);
		        if(previousInvoiceLine != null) {
		            priceForCorrections = ABSNumberUtils.round(previousInvoiceLine.getPrice() / 
		                    (isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID()) && coefficientAppliedOnPrice ? (ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) : 1), invoiceHeader.getCustomer().getCurrency().getDecimals());
		            discountForCorrections = previousInvoiceLine.getDiscountPercentage();
		            // This overwrites any earlier value of the flag, so a monthly price change is
		            // corrected only when the price or discount actually differs.
		            correctPriceChanges = isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && 
		                        (priceForCorrections != price || discountForCorrections != discount);
		            if(correctPriceChanges) {
		                custInvGen.writeDebugMessage(3, "Calculate corrections for price: old " + priceForCorrections + "/ new " + price + ", discount old" + discountForCorrections + "/ new " + discount);
		                invoiceLineToCorrect = true;
		            }
		        }
		    }
		    // Net-price conversion of the corrections price, with the corrections discount folded
		    // in.
		    if(isNETPRICEONINVOICE && priceForCorrections != -999) {
	        	priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
	        	discountForCorrections = 0;
		    }
		    // Corrections factor, with the same per-change rule as the other lines.
		    double factor = priceForCorrections; 
		    if(priceForCorrections != -999) {
		    	factor = (setPricePerChange ? (priceForCorrections * changesPerWeek) : priceForCorrections);
		    }
	        // For weekly-type frequencies, positive corrections give their own subtype 8 line.
	        if(costCenterReportLinesCorrectionsPLUS != null && costCenterReportLinesCorrectionsPLUS.size() != 0) {
	        	// RENT Week changes will not be called
	            if(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) {
	        	    // The quantity is the sum of the correction employments booked per week for
	        	    // each cost center.
	        	    double quantity = ccrp.processCostCenterReport(costCenterReportLinesCorrectionsPLUS, factor, discountForCorrections,
	    	                                              invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true,
	    	                                              plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
	    	        double notRoundedAmount = 0;
	    	        if(price != -999)
	    	        	notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesCorrectionsPLUS, factor, discountForCorrections,
	    	                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
	
	    	        // Delivered amounts come from the per-cost-center map passed in by the caller.
	    	        int deliveredAmtIncludingNoCharge = invoiceLineRentUtilityBean.processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLinesCorrectionsPLUS);
	                InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader,
	                		plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
	                		plpc.getBillingMethod(), plpc.getSoilCountMethod(),
	                		factor, discountForCorrections,
	                		quantity, deliveredAmtIncludingNoCharge, 
	                		0 /*carelabels*/,
	                		notRoundedAmount /*invoiceLineAmount*/,
	                		plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
	    	        // Subtype 8 marks a correction line. Such lines are excluded from the minimum
	    	        // when the customer uses a weekly minimum invoice amount.
	    	        invLine.setInvoiceLineSubType(8L); 
	                if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) invLine.setSubjectToMinimum(false);
	                invLine.setInvoiceQtyColumn(changesPerWeek);
	                if(setPricePerChange) {
	                    invLine.setPrice(priceForCorrections);
	                }
	                // The cost center lists and per-employment additions stay attached to the
	                // line.
	                invLine.setAllCostCenterReportLines(costCenterReportLinesCorrectionsPLUS);
	                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrectionsPLUS);
	                invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsPLUS);
	            }
	        }
	        // Negative corrections give a separate subtype 8 line, at the same corrections price
	        // and discount.
	        if(costCenterReportLinesCorrectionsMINUS != null && !costCenterReportLinesCorrectionsMINUS.isEmpty()) {
	        	// RENT Week changes will not be called
	            if(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) {
	            	// The report quantity is calculated from negative sums, which yields the
	            	// negative side of the correction.
	            	double quantity = ccrp.processCostCenterReport(costCenterReportLinesCorrectionsMINUS, factor, discountForCorrections,
	    	                                              invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true,
	    	                                              plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
	    	        // The amount is calculated only when the corrections price exists.
	    	        double notRoundedAmount = 0;
	    	        if(priceForCorrections != -999)
	    	        	notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesCorrectionsMINUS, factor, discountForCorrections,
	    	                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
	
	    	        // Same delivered-amount handling as the positive line.
	    	        int deliveredAmtIncludingNoCharge = invoiceLineRentUtilityBean.processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLinesCorrectionsMINUS);
	                InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader,
	                		plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
	                		plpc.getBillingMethod(), plpc.getSoilCountMethod(),
	                		factor, discountForCorrections,
	                		quantity, deliveredAmtIncludingNoCharge,
	                		0 /*carelabels*/,
	                		notRoundedAmount /*invoiceLineAmount*/,
	                		plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
	    	        // Same subtype and minimum rule as the positive correction line.
	    	        invLine.setInvoiceLineSubType(8L); 
	                if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) invLine.setSubjectToMinimum(false);
	                invLine.setInvoiceQtyColumn(changesPerWeek);
	                if(setPricePerChange) {
	                    invLine.setPrice(priceForCorrections);
	                }
	                // The negative lists stay attached so their totals match the line.
	                invLine.setAllCostCenterReportLines(costCenterReportLinesCorrectionsMINUS);
	                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrectionsMINUS);
	                invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsMINUS);
	            }
	        }
	        
	        // The advance line and the monthly price-change corrections are only built when
	        // advance lines are requested.
	        if(invoiceHeader.isShouldGetInAdvanceLines()) {
		        if(costCenterReportLinesAdvance != null && !costCenterReportLinesAdvance.isEmpty()) {
		        	// With setting 1, the price valid at a date taken from the invoice replaces
		        	// the current price when one is found.
		        	if(settingsAndModules.getInAdvancePriceDate() == 1) {
		        		double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, priceLists, 0);
		        		if(priceInAdv != -999)
		        			price = priceInAdv;
		        	}
		        	// Net conversion zeroes discount here, so the price-change line below also
		        	// uses discount 0.
		        	if(isNETPRICEONINVOICE && price != -999) {
			        	price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
		                discount = 0;
		        	}
	                // Same monthly and per-change scaling as for the in-arrear lines.
	                factor = price;
	                if(price != -999) {
	                    if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
	                    	if(coefficientAppliedOnPrice) 
	                    		price *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
	                    	else
	                    		coef = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
	                    }
	                    factor = (setPricePerChange ? (price * changesPerWeek) : price);
	                }
		        	// The advance quantity sums the charged employments repeated for each future
		        	// week.
		        	double quantity = ccrp.processCostCenterReport(costCenterReportLinesAdvance, factor, discount, 
		                                          invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 
		                                          plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
		        	// The amount stays 0 when no advance price exists.
		        	double notRoundedAmount = 0;
		        	if(price != -999)
		        		notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesAdvance, factor, discount,
		                                               invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
		        	// No delivered amount is attached to the advance line.
		        	InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader, 
		        			plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
		        			plpc.getBillingMethod(), plpc.getSoilCountMethod(),
		        			factor, discount,
		        			quantity, 0, 
		        			0 /*carelabels*/, 
		        			notRoundedAmount /*invoiceLineAmount*/, 
		        			plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
		        	// Subtype 7 marks the advance line.
		        	invLine.setInvoiceLineSubType(7L);
		            invLine.setInvoiceQtyColumn(changesPerWeek);
		            if(setPricePerChange) {
		                invLine.setPrice(price);
		            }
	                // Only frequency 112 lines carry the contract coefficient.
	                if(invoiceHeader.getInvoiceFrequency().getID() == 112L)
                		invLine.setContractCoefficient(coef); 
		            invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
		            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);
		        }
		        // When the coefficient is applied on price, the price is divided by the period
		        // length. It is then multiplied by the months from the entry's activation or the
		        // price's start to the invoice end, if that start falls after the invoice start.
		        // Otherwise it is multiplied by the full period. Example: 30 over 3 months gives
		        // 10; with 2 months left it becomes 20.
		        if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price != -999) {
		        	price = coefficientAppliedOnPrice ? price / (invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) : price;
		        	// if the product price was added during the invoice period, must do the transformation as normal price
		        	if(ABSDateUtils.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate()) > 0 && ABSDateUtils.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod())
		        		price = coefficientAppliedOnPrice ? price * ABSDateUtils.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) : price;
		        	// also, if there is a customer price linked with different date, apply the same logic as above
		        	else if(priceG != null && ABSDateUtils.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate()) > 0 && 
		        			ABSDateUtils.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod())
		        		price = coefficientAppliedOnPrice ? price * ABSDateUtils.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) : price;
		        	else	
		        		price = coefficientAppliedOnPrice ? price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() : price;
		        	// Net conversion uses the corrections discount and zeroes it.
		        	if(isNETPRICEONINVOICE && priceForCorrections != -999) {
			        	price = getNETPrice(price, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
		                discountForCorrections = 0;
		        	}
		        }
		        // The same month count is applied to the corrections price. Either the price is
		        // multiplied by it, or coef is set to it. monthsToCorrect is also stored on the
		        // lines below.
		        if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && priceForCorrections != -999) {
		        	// if the product price was added during the invoice period, must do the transformation as normal price
		        	if(ABSDateUtils.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate()) > 0 && ABSDateUtils.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod())
		        		monthsToCorrect = ABSDateUtils.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
		        	else if(priceG != null && ABSDateUtils.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate()) > 0 && 
		        			ABSDateUtils.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod())
		        		monthsToCorrect = ABSDateUtils.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
		        	else
		        		monthsToCorrect = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
		        	if(coefficientAppliedOnPrice)
		        		priceForCorrections *= monthsToCorrect;
		        	else
		        		coef = monthsToCorrect;
		        }
		        // Final net conversion of the corrections price, with the corrections discount
		        // zeroed.
		        if(isNETPRICEONINVOICE && priceForCorrections != -999) {
		        	priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
		            discountForCorrections = 0;
		        }
		        // In price-change mode, the positive lists hold the full current quantity. They
		        // are invoiced with the last factor assigned, which is the advance factor when
		        // advance lines were built and otherwise the corrections factor.
		        if(correctPriceChanges && costCenterReportLinesCorrectionsPLUS.size() != 0) {
		            double quantity = ccrp.processCostCenterReport(costCenterReportLinesCorrectionsPLUS, factor, discount,
		                                          invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 
		                                          plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
		            double notRoundedAmount = 0;
		            // Only the new price decides whether an amount is calculated here.
		            if(ABSNumberUtils.compareDoubles(price, -999) != 0)
		            	notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesCorrectionsPLUS, factor, discount,
		                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
		
		            // Delivered amounts come from the per-cost-center map, as for the weekly
		            // corrections.
		            int deliveredAmtIncludingNoCharge = invoiceLineRentUtilityBean.processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLinesCorrectionsPLUS);
		            InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader,
		            		plpc.getProduct(), plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
		            		plpc.getBillingMethod(), plpc.getSoilCountMethod(),
		            		factor, discount,
		            		quantity, deliveredAmtIncludingNoCharge, 
		            		0 /*carelabels*/,
		            		notRoundedAmount /*invoiceLineAmount*/,
		            		plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
		    	    // A subtype 8 line that stores the corrected number of months.
		    	    invLine.setInvoiceLineSubType(8L); 
		            if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) invLine.setSubjectToMinimum(false);
		            invLine.setInvoiceQtyColumn(changesPerWeek); 
		            invLine.setNumberOfWeeks(monthsToCorrect);
		            if(setPricePerChange) {
		                invLine.setPrice(price);
		            }
		            invLine.setAllCostCenterReportLines(costCenterReportLinesCorrectionsPLUS);
		            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrectionsPLUS);
		            invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsPLUS);
	                if(invoiceHeader.getInvoiceFrequency().getID() == 112L)
                		invLine.setContractCoefficient(coef); 
		            // When the previous in-advance invoice had a line with a different price or
		            // discount, the negative lists are credited at that old price. This offsets
		            // what was invoiced before.
		            if(ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && invoiceLineToCorrect) {
		            	// The factor is rebuilt from the old price, with the same per-change rule.
		            	factor = priceForCorrections;
		            	if(priceForCorrections != -999) {
		            		factor = (setPricePerChange ? (priceForCorrections * changesPerWeek) : priceForCorrections);
		            	}
		            	quantity = ccrp.processCostCenterReport(costCenterReportLinesCorrectionsMINUS, factor, discountForCorrections,
		                                          invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 
		                                          plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
		            	notRoundedAmount = 0;
		            	if(ABSNumberUtils.compareDoubles(price, -999) != 0)
		            		notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesCorrectionsMINUS, factor, discountForCorrections,
		                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));
		            	// Reuses the delivered amount computed for the positive line.
		            	invLine = createProductInvoiceLine(invoiceHeader,
		            			plpc.getProduct(), plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
		    	        		plpc.getBillingMethod(), plpc.getSoilCountMethod(),
		    	        		factor, discountForCorrections, 
		    	        		quantity, deliveredAmtIncludingNoCharge, 
		    	        		0 /*carelabels*/,
		    	        		notRoundedAmount /*invoiceLineAmount*/,
		    	        		plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
		            	// Same subtype, month count and minimum rule as the positive price-change
		            	// line.
		            	invLine.setInvoiceLineSubType(8L);
		            	invLine.setNumberOfWeeks(monthsToCorrect);
		            	if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) invLine.setSubjectToMinimum(false);
		            	invLine.setInvoiceQtyColumn(changesPerWeek);
		                if(setPricePerChange) {
		                	invLine.setPrice(priceForCorrections);
		                }
		                invLine.setAllCostCenterReportLines(costCenterReportLinesCorrectionsMINUS);
		                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrectionsMINUS);
		                invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsMINUS);
		                if(invoiceHeader.getInvoiceFrequency().getID() == 112L)
		            		invLine.setContractCoefficient(coef); 
		            }
		        }
	        }
	    }
        // important for deallocation
        allDIPs = null;
        // Drops references to the collected data once all lines hold their own lists.
        allWearerEmployments = null;
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();
    }
    
    
    /**
     * Wrapper for CostCenterReporting & CostAllocation for INVOICELINES 
     */
    protected void createCCLinesFromSQSetInCirculationCorrections(SQProcessHelper sqHelperSQSets, int year, int week, InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, 
    		ProductListPerCustomer plpc, int changesPerWeek, ArrayList costCenterReportLinesPLUS, ArrayList costCenterInvoiceLinesPLUS,
    		ArrayList invoiceLineAdditionsPLUS, ArrayList costCenterReportLinesMINUS, ArrayList costCenterInvoiceLinesMINUS, ArrayList invoiceLineAdditionsMINUS, ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, boolean correctPriceChanges) throws ServerArchipelException {	        	
    	// Read once per call. It decides whether the business unit is passed to both record
    	// lookups.
    	boolean checkInvoicedBU = settingsAndModules.isCheckInvoicedBU();
        // Fetches the record for this week, employment, distribution point, entry and changes per
        // week. A "*" size is passed as -1. The lookup with true serves as the current record and
        // the lookup with false as the previous one.
        SQSetInCirculation sqSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(sqHelperSQSets, 
                year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(),
                ("*".equals(plpc.getSizeDefinition().getCode()) ? -1 : plpc.getSizeDefinition().getID()), 
                plpc.getFinishingMethod().getID(),
                changesPerWeek, true, (checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1), sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        // Weeks without a status quo record add nothing, not even the running sums.
        if(sqSetInCirculation == null) // no status quo record found
            return;
        SQSetInCirculation prevSQSetInCirculation = null;
        // in case of price change, do not take the previous record but the crt one
        if(!correctPriceChanges) {
	        prevSQSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(sqHelperSQSets, 
	            year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(),
	            ("*".equals(plpc.getSizeDefinition().getCode()) ? -1 : plpc.getSizeDefinition().getID()), 
	            plpc.getFinishingMethod().getID(),
	            changesPerWeek, false, (checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1), sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        }
        // Without a previous record there is nothing to compare, so the week is skipped.
        if(prevSQSetInCirculation == null && !correctPriceChanges) // no previous record found
            return;
        // Example: a current 5 and previous 3 gives +2 for the positive side. A current 2 and
        // previous 4 gives -2 for the negative side. In price-change mode, a current 5 gives +5.
        long noOfEmplCharges = sqSetInCirculation.getNumberEmploymentsCharge() - (correctPriceChanges ? 0 : prevSQSetInCirculation.getNumberEmploymentsCharge());
        Integer seqCorrectionPLUS = (Integer)seqCorrections.get(0);
        Integer seqCorrectionMINUS = (Integer)seqCorrections.get(1);
        boolean isCustomerBNL = settingsAndModules.isCustomerBNL();
        // BNL customers open a new sequence per change, so each change keeps its own entry in the
        // sum maps. Others add every change under their fixed sequence.
        if(noOfEmplCharges > 0 && isCustomerBNL) {
            ++seqCorrectionPLUS;
            seqCorrections.set(0, seqCorrectionPLUS);
        }
        if(noOfEmplCharges < 0 && isCustomerBNL) {
            ++seqCorrectionMINUS;
            seqCorrections.set(1, seqCorrectionMINUS);
        }
        // These maps are owned by the caller and persist across the weeks of one employment and
        // distribution point pair.
        HashMap noOfEmplChargesPerSEQPLUS = (HashMap)sums.get(0);
        HashMap noOfEmplChargesPerSEQMINUS = (HashMap)sums.get(1);
        // Running sum for the current sequence, or null if that sequence has none yet.
        Long sumPerSeqPLUS = (Long)noOfEmplChargesPerSEQPLUS.get(seqCorrectionPLUS);
        Long sumPerSeqMINUS = (Long)noOfEmplChargesPerSEQMINUS.get(seqCorrectionMINUS);
        // A positive change adds to the positive sum of its sequence.
        if(noOfEmplCharges > 0) {
            if(sumPerSeqPLUS == null)
                sumPerSeqPLUS = Long.valueOf(0);
            sumPerSeqPLUS += noOfEmplCharges;
            noOfEmplChargesPerSEQPLUS.put(seqCorrectionPLUS, sumPerSeqPLUS);
        }
        // A negative change adds to the negative sum. A change of 0 touches neither map.
        if(noOfEmplCharges < 0) {
            if(sumPerSeqMINUS == null)
                sumPerSeqMINUS = Long.valueOf(0);
            sumPerSeqMINUS += noOfEmplCharges;
            noOfEmplChargesPerSEQMINUS.put(seqCorrectionMINUS, sumPerSeqMINUS);
        }
        // in case of price change, book the current quantity also as minus
    	if(correctPriceChanges) {
    		// Example in price-change mode: +5 is added to the positive sum and -5 to the negative
    		// sum of the same week. The old price can then be credited while the new price is
    		// charged.
    		if(sumPerSeqMINUS == null)
    			sumPerSeqMINUS = Long.valueOf(0);
    		sumPerSeqMINUS += (noOfEmplCharges * -1);
            noOfEmplChargesPerSEQMINUS.put(seqCorrectionMINUS, sumPerSeqMINUS);
    	}
        // Totals over all sequences. Because the maps persist across weeks, each later week books
        // the cumulative change. Example: +2 in week 10 and +1 in week 11 book 2 and then 3.
        long noOfEmplChargesSUMPLUS = 0;
        if(noOfEmplChargesPerSEQPLUS.values() != null && !noOfEmplChargesPerSEQPLUS.values().isEmpty()) {
            for(Iterator it = noOfEmplChargesPerSEQPLUS.values().iterator(); it.hasNext();) 
                noOfEmplChargesSUMPLUS += ((Long)it.next()).longValue();
        }
        // Same total for the negative side, always 0 or below.
        long noOfEmplChargesSUMMINUS = 0;
        if(noOfEmplChargesPerSEQMINUS.values() != null && !noOfEmplChargesPerSEQMINUS.values().isEmpty()) {
            for(Iterator it = noOfEmplChargesPerSEQMINUS.values().iterator(); it.hasNext();)
                noOfEmplChargesSUMMINUS += ((Long)it.next()).longValue();
        }
        // change per sequence
        if((noOfEmplChargesPerSEQPLUS.values() != null && !noOfEmplChargesPerSEQPLUS.values().isEmpty()) ||
           (noOfEmplChargesPerSEQMINUS.values() != null && !noOfEmplChargesPerSEQMINUS.values().isEmpty())) {
            // Sequence shown in the debug message, picked by the sign of this week's change.
            Integer getSeqCorrection = (noOfEmplCharges > 0 ? seqCorrectionPLUS : seqCorrectionMINUS);
            String correctionsStr = (noOfEmplCharges < 0 ? "-" : "");
            
            custInvGen.writeDebugMessage(4, "Corrections(" + (noOfEmplCharges > 0 ? "+" : correctionsStr) + "): dip="+dip.getID()+", wEmp="+wemp.getID()+", CHANGES="+changesPerWeek
            		+ (isCustomerBNL ? ", sequence=" + getSeqCorrection : "") + ", VAREMPL="+noOfEmplCharges
                                      +", YEAR="+year+", WEEK="+week);
            // PLUS
            if(noOfEmplChargesPerSEQPLUS.values() != null && !noOfEmplChargesPerSEQPLUS.values().isEmpty()) {
	            // Books the cumulative positive total for this week's cost center. It also records
	            // the per-sequence sums as an addition for the employment and week.
	            createCCLines(dip.getCostCenter(), costCenterReportLinesPLUS, costCenterInvoiceLinesPLUS, 
	                    year, week, noOfEmplChargesSUMPLUS, 0, false);
	            insertOrUpdateInvoiceLineAddition(invoiceLineAdditionsPLUS, wemp, year, week, noOfEmplChargesPerSEQPLUS);
            }
            // MINUS
            if(noOfEmplChargesPerSEQMINUS.values() != null && !noOfEmplChargesPerSEQMINUS.values().isEmpty()) {
            	// Books the cumulative negative total and its per-sequence addition in the same
            	// way.
            	createCCLines(dip.getCostCenter(), costCenterReportLinesMINUS, costCenterInvoiceLinesMINUS, 
                    year, week, noOfEmplChargesSUMMINUS, 0, false);
            	insertOrUpdateInvoiceLineAddition(invoiceLineAdditionsMINUS, wemp, year, week, noOfEmplChargesPerSEQMINUS);
            }
        }        
    }    
}
