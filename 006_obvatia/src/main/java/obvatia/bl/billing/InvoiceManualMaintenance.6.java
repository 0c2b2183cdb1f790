package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance, because fields such as hasInvoiceLineTax and
 * roundTotalAmntInvoice hold per-call state.
 */
@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {
	
	private PDInvoiceLine pdInvoiceLine;
	protected PDCityCounty pdCityCounty;
	private PDInvoiceLineTax pdInvoiceLineTax;
	private int roundTotalAmntInvoice;
	private boolean hasInvoiceLineTax = false;
	
	/**
	 * Create or update city or county tax group invoice lines + adapt cost center tables
	 * @param invoiceLine - transaction 
	 * @param alsoUpdate 
	 * @param alsoCreate
	 * @param splitOnInvoice used to generate a new line number for the created invoice line
	 * @param lineNumber if the invoice does not need to be split, it will be used for the created invoice line
	 * @param oldCostCenter
	 * @param costCenter
	 * @throws ServerArchipelException
	 */
	protected void createOrUpdateCityCountyInvoiceLine(InvoiceLine invoiceLine, boolean alsoUpdate, 
			boolean alsoCreate, boolean splitOnInvoice, int lineNumber, CostCenter oldCostCenter, 
			CostCenter costCenter) throws ServerArchipelException {
		InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
		// Slot 0 holds the tax city and slot 1 the tax county. Either may stay null and is then
		// skipped by the loop below.
		CityCounty[] cityCounty = new CityCounty[2];
		int taxType = invoiceLine.getTaxType();
		String taxGroupCode = null;
		if (invoiceLine.getTaxGroup() != null) {
			taxGroupCode = invoiceLine.getTaxGroup().getCode();
		}
		// The jurisdiction layer is 1 for the city and 2 for the county, and 0 when that side is
		// missing. It selects which line-tax totals are summed.
		int[] jurisdictionLayer = new int[2];

		if (invoiceHeader.getInvoiceHeaderUS().getTaxCity() != null) {
			cityCounty[0] = invoiceHeader.getInvoiceHeaderUS().getTaxCity();
			jurisdictionLayer[0] = 1;
		}
		if (invoiceHeader.getInvoiceHeaderUS().getTaxCounty() != null) {
			cityCounty[1] = invoiceHeader.getInvoiceHeaderUS().getTaxCounty();
			jurisdictionLayer[1] = 2;
		}

		for (int i=0; i<2; i++) {
			if (cityCounty[i] != null) {
				double taxAmountFromInvLineTax = computeTaxAmountFromInvoiceLineTax(invoiceHeader, taxType, jurisdictionLayer[i]);

				pdCityCounty.loadInfo(cityCounty[i]);
				InvoiceLineVarious taxGroupInvoiceLineLocal = getTaxInvoiceLine(cityCounty[i].getTaxAuthorityCodeOrName(), taxType, invoiceHeader.getID());

				@SuppressWarnings("unchecked")
				double invoiceLineAmount = (Double) pdInvoiceLine.getAmountForTax(invoiceHeader.getID(), taxType, taxGroupCode).get(0);
				if (taxGroupInvoiceLineLocal != null) {
					processCostCenterInfoForTaxLines(alsoUpdate, oldCostCenter, costCenter, invoiceHeader, taxType, taxAmountFromInvLineTax,
							taxGroupCode, taxGroupInvoiceLineLocal);
					if (i == 0) {
						// A city line gets tax authority type 3 and a county line gets 2. The
						// create path passes the same values through `i==0 ? 3 : 2`.
						taxGroupInvoiceLineLocal.setTaxAuthorityType(3);
					} else if (i == 1) {
						taxGroupInvoiceLineLocal.setTaxAuthorityType(2);
					}
				} else if (alsoCreate) {
					createInvoiceLineAndProcessCostCenterInfoForTaxLines(splitOnInvoice, lineNumber, oldCostCenter, costCenter,
							invoiceHeader, cityCounty[i], taxType, taxAmountFromInvLineTax, invoiceLineAmount, i==0 ? 3 : 2);
				}
			}
		}

	}

	private double computeTaxAmountFromInvoiceLineTax(InvoiceHeader invoiceHeader, int taxType, int jurisdictionLayer)
			throws ServerArchipelException {
		double taxAmountFromInvLineTax = 0;
		// Without line-level tax the result is always 0.
		if (hasInvoiceLineTax) {
			taxAmountFromInvLineTax = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForUS(invoiceHeader.getID(), taxType,
					jurisdictionLayer);
		}
		return taxAmountFromInvLineTax;
	}

	private void createInvoiceLineAndProcessCostCenterInfoForTaxLines(boolean splitOnInvoice, int lineNumber,
			CostCenter oldCostCenter, CostCenter costCenter, InvoiceHeader invoiceHeader, CityCounty cityCounty, int taxType,
			double taxAmountFromInvLineTax, double invoiceLineAmount, int taxAuthorityType) throws ServerArchipelException {
		double localPercentage = cityCounty.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
		// No tax line is created when the active rate or the taxable base is zero, so nothing is
		// written for a jurisdiction without tax.
		if (localPercentage == 0 || invoiceLineAmount == 0) {
			return;
		}
		InvoiceLineVarious invoiceLineCityCountyTaxGroup = new InvoiceLineVarious();
		invoiceLineCityCountyTaxGroup.fillDefaultValuesTaxGroup();
		invoiceLineCityCountyTaxGroup.setInvoiceHeader(invoiceHeader);
		invoiceLineCityCountyTaxGroup.setInvoiceLineType(getInvoiceLineTypeTAX());
		invoiceLineCityCountyTaxGroup.setCode(cityCounty.getTaxAuthorityCodeOrName());
		invoiceLineCityCountyTaxGroup.setDescription(cityCounty.getName() + " " + getUSTaxLineDescription());
		double notRoundedAmt = 0;
		if (hasInvoiceLineTax) {
			notRoundedAmt = taxAmountFromInvLineTax;
		} else {
			// Without line-level tax the amount is derived from the base. For example, 200 at 2.5
			// gives 200 * 2.5 / 100 = 5.
			notRoundedAmt = invoiceLineAmount * localPercentage / 100;
		}
		// When roundTotalAmntInvoice is 3, the amount is rounded to whole units, so 12.4 becomes
		// 12. Otherwise it is rounded to the currency's invoice decimals.
		invoiceLineCityCountyTaxGroup.setAmount(roundTotalAmntInvoice == 3 ?
				ABSNumberUtils.round(notRoundedAmt, 0) : // round to unit
					ABSNumberUtils.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals())); // round to decimals
		invoiceLineCityCountyTaxGroup.setTurnoverGroup(null);
		invoiceLineCityCountyTaxGroup.setPercentage(localPercentage);
		if (splitOnInvoice) {
			// When the invoice is split, the caller's lineNumber is ignored and a fresh number is
			// fetched.
			lineNumber = getNextLineNumber(invoiceHeader.getID(), 18);
		}

		invoiceLineCityCountyTaxGroup.setLineNumber(lineNumber);
		invoiceLineCityCountyTaxGroup.setTaxType(taxType);
		invoiceLineCityCountyTaxGroup.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		invoiceLineCityCountyTaxGroup.setOverAmount(invoiceLineAmount);
		invoiceLineCityCountyTaxGroup.setGenerated(true);
		invoiceLineCityCountyTaxGroup.setTaxAuthorityType(taxAuthorityType);
		pdInvoiceLine.createInfo(invoiceLineCityCountyTaxGroup);
		// Settlement invoices carry no cost center records.
		if (!isSettlementActive()) { // no cost centers on settlement invoices
			if (costCenter != null) {
				createOrUpdateCostCenterInfoForTaxLines(costCenter, invoiceLineCityCountyTaxGroup, true, oldCostCenter);
			}
		}
	}

	private void processCostCenterInfoForTaxLines(boolean alsoUpdate, CostCenter oldCostCenter, CostCenter costCenter,
			InvoiceHeader invoiceHeader, int taxType, double taxAmountFromInvLineTax, String taxGroupCode,
			InvoiceLineVarious taxGroupInvoiceLineLocal) throws ServerArchipelException {
		taxGroupInvoiceLineLocal.setInvoiceHeader(invoiceHeader);
		// -1 means no line was updated. Cost center records are rebuilt only when the update
		// returned an ID.
		long updatedTaxInvLineID = -1;
		if (alsoUpdate) {
			if (hasInvoiceLineTax) {
				updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLineLocal, taxGroupCode, taxType, taxAmountFromInvLineTax);
			} else {
				// Without line-level tax, 0 is passed instead of a precomputed amount.
				updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLineLocal, taxGroupCode, taxType, 0d);
			}

			if (!isSettlementActive()) {
				if (costCenter != null && updatedTaxInvLineID != -1) {
					createOrUpdateCostCenterInfoForTaxLines(costCenter, taxGroupInvoiceLineLocal, false, oldCostCenter);
				}
			}
		}
	}
	
	/**
	 * Create cost center records + cost center reporting record on invoice line level
	 * @param costCenter
	 * @param taxInvoiceLine
	 * @throws ServerArchipelException
	 */
	protected void createCostCenterRecordsForTaxLines(CostCenter costCenter, InvoiceLineVarious taxInvoiceLine) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		ArrayList<Object> sumAmtAndQty = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(taxInvoiceLine.getInvoiceHeader().getID(),
				taxInvoiceLine.getCode(), costCenter.getID());
		if (sumAmtAndQty != null) {
			CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
			// The amount is the cost center's base sum times the line percentage. For example, 400
			// at 2.5 gives 10. The unrounded base sum itself is stored as the quantity.
			double amount = ABSNumberUtils.round((Double) sumAmtAndQty.get(0)*taxInvoiceLine.getPercentage()/100,taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
			ccil.setAmount(amount);
			ccil.setQuantity((Double) sumAmtAndQty.get(0));
			ccil.setCostCenter(costCenter);
			ArrayList<CostCenterInvoiceLine> allCCILines = new ArrayList<>();
			allCCILines.add(ccil);
			pdInvoiceLine.createCostCenterInvoiceLines(taxInvoiceLine.getID(), allCCILines);
		}

		// The report week comes from the end date, or from the invoice date when there is no end
		// date.
		Date endDate = taxInvoiceLine.getInvoiceHeader().getEndDate();
		if (endDate == null) {
			endDate = taxInvoiceLine.getInvoiceHeader().getInvoiceDate();
		}
		@SuppressWarnings("unchecked")
		ArrayList<Object> sumAmtAndQtyPerWeek = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(taxInvoiceLine.getInvoiceHeader().getID(),
				taxInvoiceLine.getCode(), costCenter.getID(), ABSDateUtils.getYearNumberOfWeek(endDate), ABSDateUtils.getWeekNumber(endDate));
		// A report record is written only when both the overall sum and the weekly sum exist. Its
		// quantity comes from the weekly sum, while its amount is computed from the overall sum.
		if (sumAmtAndQtyPerWeek != null && sumAmtAndQty != null) {
			CostCenterReport ccr = new CostCenterReport();
			double amount = ABSNumberUtils.round((Double) sumAmtAndQty.get(0)*taxInvoiceLine.getPercentage()/100,taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
			ccr.setAmount(amount);
			ccr.setQuantity((Double) sumAmtAndQtyPerWeek.get(0));
			ccr.setCostCenter(costCenter);
			ccr.setYear(ABSDateUtils.getYearNumberOfWeek(endDate));
			ccr.setWeek(ABSDateUtils.getWeekNumber(endDate));
			ArrayList<CostCenterReport> allCCRLines = new ArrayList<>();
			allCCRLines.add(ccr);
			pdInvoiceLine.createCostCenterReport(taxInvoiceLine.getID(), allCCRLines);
		}
	}

	/**
	 * Create or update cost center records and reporting record on invoice line level
	 * @param newCostCenter the new costcenter that will be saved
	 * @param taxInvoiceLine tax invoice line
	 * @param justCreated boolean (true if a tax line has just been created)
	 * @param oldCostCenter the previous costcenter whose records are deleted and rebuilt
	 * @throws ServerArchipelException
	 */
	protected void createOrUpdateCostCenterInfoForTaxLines(CostCenter newCostCenter, InvoiceLineVarious taxInvoiceLine,
			boolean justCreated, CostCenter oldCostCenter) throws ServerArchipelException {
		if (justCreated) {
			// A line that was just created has no prior records, so they are built directly from
			// its own amount and billed quantity.
			createCostCenterRecords(taxInvoiceLine, true, newCostCenter, taxInvoiceLine.getAmount(), taxInvoiceLine.getBilledQty());
		} else {
			// The old cost center's records are deleted first and then rebuilt from the current
			// sums, so they reflect the remaining lines.
			if (oldCostCenter != null) {
				// remove old cost center info linked to a tax line
				pdInvoiceLine.deleteCostCenterInfo(taxInvoiceLine.getID(), oldCostCenter.getID());
				createCostCenterRecordsForTaxLines(oldCostCenter, taxInvoiceLine);
			}
			CostCenterInvoiceLine costCenterInvoiceLine = pdInvoiceLine.getCostCenterInvoiceLine(taxInvoiceLine.getID(), newCostCenter.getID());
			// Existing records for the new cost center are removed before recreating them, so the
			// same line and cost center never get duplicate records.
			if (costCenterInvoiceLine != null) {
				pdInvoiceLine.deleteCostCenterInfo(taxInvoiceLine.getID(), newCostCenter.getID());
			}
			createCostCenterRecordsForTaxLines(newCostCenter, taxInvoiceLine);
		}
	}

	/**
	 * Create or update invoice lines for taxgroups.
	 * @param invoiceLine
	 * @param alsoCreate (true if you also want to create)
	 * @param alsoUpdate (true if you also want to update)
	 * @throws ServerArchipelException
	 */
	public void createOrUpdateTaxGroupLines(InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate) throws ServerArchipelException {
		// Both trailing arguments are passed as null.
		createOrUpdateTaxGroupLines(invoiceLine, alsoCreate, alsoUpdate, null, null);
	}

}
