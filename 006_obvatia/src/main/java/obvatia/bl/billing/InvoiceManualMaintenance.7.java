package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.line.InvoiceLineTaxGenerator;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {

	private PDTaxGroup pdTaxGroup;
	private PDInvoiceLine pdInvoiceLine;
	private PDCountry pdCountry;
	private PDStates pdStates;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
	private PDInvoiceLineTax pdInvoiceLineTax;
	private Session session = ServerSessionMgr.getCurrentSession();
	private Country taxableCountry;

	protected boolean hasContractPO;
	private List suppressPerTaxGroup;
	protected boolean zeroLines;
	private int roundTotalAmntInvoice;

	private boolean hasInvoiceLineTax = false;
	private boolean hasVertexTax = false;

	public void createOrUpdateTaxGroupLines(InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate,
			CostCenter oldCostCenter, ArrayList<Currency> currencies) throws ServerArchipelException {
		if (!isTaxInvoiceLineTypeDefinedForPlant()) {
			return;
		}
		refreshTaxableCountry(invoiceLine.getInvoiceHeader().getCustomer().getID());
		// Tax lines are only maintained for taxable customers with a tax group and a known taxable
		// country, on extended lines; under US definitions the line type must also carry a
		// non-zero tax type.
		if ((invoiceLine.getInvoiceHeader().getCustomer().isTaxable()) && (invoiceLine.getTaxGroup() != null)
				&& taxableCountry != null && (invoiceLine.isExtend())
				&& (!isTaxDefinitionUS() || invoiceLine.getInvoiceLineType().getTaxType() != 0)) {
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			Customer customer = invoiceHeader.getCustomer();
			int lineNumber = 0;

			String taxGroupCode = null;
			if (invoiceLine.getTaxGroup() != null) {
				taxGroupCode = invoiceLine.getTaxGroup().getCode();
			}
			TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(taxGroupCode, customer.getCountry().getID());
			int taxType = invoiceLine.getTaxType();
			boolean justCreated = false;

			if (isTaxDefinitionUS()) {
				States states = invoiceHeader.getInvoiceHeaderUS().getTaxStates();
				// Without tax states on the US header no state, city or county tax lines can be
				// built, so nothing is done.
				if (states == null) {
					return;
				}
				createOrUpdateTaxesPerInvoiceLine(invoiceLine, invoiceHeader, taxGroup);
				pdStates.loadInfo(states);

				double overAmountForStates = taxGroup == null ? 0.0
						: pdInvoiceLine.getAmountForStatesForTaxUS(invoiceHeader.getID(), taxType, taxGroup.getID(),
								states.getID());

				boolean splitOnInvoice = states.isSplitTaxOnInvoice();
				boolean isSuppressStateTax = false;
				if (taxGroup != null && suppressPerTaxGroup != null && !suppressPerTaxGroup.isEmpty()) {
					isSuppressStateTax = suppressPerTaxGroup.contains(taxGroup);
				}

				InvoiceLineVarious taxGroupInvoiceLineStates = getTaxInvoiceLine(states.getCode(), taxType,
						invoiceHeader.getID());

				// A fresh line number is reserved for type 18; an existing state tax line keeps
				// its own number, which is also what the city and county lines receive.
				lineNumber = getNextLineNumber(invoiceHeader.getID(), 18);
				if (taxGroupInvoiceLineStates != null) {
					taxGroupInvoiceLineStates.setInvoiceHeader(invoiceHeader);
					lineNumber = taxGroupInvoiceLineStates.getLineNumber();
					if (alsoUpdate) {
						long updatedTaxInvLineID = -1;
						if (hasInvoiceLineTax) {
							double taxAmountForState = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForUS(
									invoiceHeader.getID(), taxType, 0);
							updatedTaxInvLineID = pdInvoiceLine.updateAmountForStatesTaxInvoiceLine(
									taxGroupInvoiceLineStates, overAmountForStates, taxAmountForState);
						} else {
							updatedTaxInvLineID = pdInvoiceLine.updateAmountForStatesTaxInvoiceLine(
									taxGroupInvoiceLineStates, overAmountForStates);
						}
						// A returned id of -1 means the state tax line was not kept, so it is
						// cleared to stop cost center and later processing from using it.
						if (updatedTaxInvLineID == -1L) {
							taxGroupInvoiceLineStates = null;
						}
					} else {
						// Without an update, an existing state tax line is only touched when tax
						// is suppressed for this tax group, in which case it is deleted.
						if (isSuppressStateTax) { // if the flag is set, we delete the tax line
							pdInvoiceLine.remove(taxGroupInvoiceLineStates.getID());
							taxGroupInvoiceLineStates = null;
						}
					}
				} else if (alsoCreate) {
					double percentage = states.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());

					// The state line is created when there is a taxable base, or as a zero line
					// when zeroLines is set.
					if (overAmountForStates != 0.0 || zeroLines) {
						taxGroupInvoiceLineStates = new InvoiceLineVarious();
						taxGroupInvoiceLineStates.fillDefaultValuesTaxGroup();

						taxGroupInvoiceLineStates.setInvoiceHeader(invoiceHeader);
						taxGroupInvoiceLineStates.setInvoiceLineType(getInvoiceLineTypeTAX());
						taxGroupInvoiceLineStates.setCode(states.getCode());
						taxGroupInvoiceLineStates.setDescription(states.getCode() + " " + getUSTaxLineDescription());
						// A suppressed tax group keeps the line but with percentage 0, so the
						// computed amount is also 0 unless per-line tax records supply it.
						taxGroupInvoiceLineStates.setPercentage(isSuppressStateTax ? 0.0 : percentage);
						taxGroupInvoiceLineStates.setTaxAuthorityType(1);

						double notRoundedAmt = 0.0;
						// With per-line tax records the state line amount is the sum of those
						// records rather than base times rate, so rounding happens per line first.
						if (hasInvoiceLineTax) {
							notRoundedAmt = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForUS(
									invoiceHeader.getID(), taxType, 0);
						} else {
							notRoundedAmt = overAmountForStates * (isSuppressStateTax ? 0.0 : (percentage / 100));
						}
						// Rounding mode 3 rounds the tax amount to whole units; otherwise the
						// invoice currency's decimals are used. Example: 12.345 becomes 12 under
						// mode 3 and 12.35 with two decimals, assuming half-up rounding.
						taxGroupInvoiceLineStates
								.setAmount(roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(notRoundedAmt, 0)
										: ABSNumberUtils.round(notRoundedAmt,
												invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

						taxGroupInvoiceLineStates.setTurnoverGroup(null);
						taxGroupInvoiceLineStates.setLineNumber(lineNumber);
						taxGroupInvoiceLineStates.setTaxType(taxType);
						taxGroupInvoiceLineStates.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
						taxGroupInvoiceLineStates.setOverAmount(overAmountForStates);
						taxGroupInvoiceLineStates.setGenerated(true); // autogenerated
						pdInvoiceLine.createInfo(taxGroupInvoiceLineStates);
						justCreated = true;
					}
				}
				CostCenter costCenter = null;
				// Cost center data is copied to tax lines only when settlement is inactive; an old
				// cost center alone is still passed on so its data can be moved.
				if (!isSettlementActive() && invoiceLine instanceof InvoiceLineVarious && ((InvoiceLineVarious) invoiceLine).getCostCenter() != null) {
					costCenter = ((InvoiceLineVarious) invoiceLine).getCostCenter();
				}
				if ((taxGroupInvoiceLineStates != null) && (costCenter != null || oldCostCenter != null)) {
					createOrUpdateCostCenterInfoForTaxLines(costCenter, taxGroupInvoiceLineStates, justCreated, oldCostCenter);
				}
				if ((invoiceHeader.getInvoiceHeaderUS() != null)
						&& ((invoiceHeader.getInvoiceHeaderUS().getTaxCity() != null)
								|| (invoiceHeader.getInvoiceHeaderUS().getTaxCounty() != null))) {
					createOrUpdateCityCountyInvoiceLine(invoiceLine, alsoUpdate, alsoCreate, splitOnInvoice, lineNumber,
							oldCostCenter, costCenter);
				}
			} else {
				createOrUpdateTaxesPerInvoiceLine(invoiceLine, invoiceHeader, taxGroup);
				double overAmountForStates = taxGroup == null ? 0.0
						: pdInvoiceLine.getAmountForStatesForTaxEU(invoiceHeader.getID(), taxGroup.getCode());
				// For a Belgian debtor with a non-zero credit limit percentage, the taxable base
				// is reduced by that percentage before tax is computed, and the reduced base is
				// added to the header's total excluding VAT. Example: base 1000.00 with 2 percent
				// gives 980.00, and 980.00 is added to the total.
				if (invoiceHeader.getDebtor() != null && invoiceHeader.getDebtor().getCountry() != null
						&& "BE".equals(invoiceHeader.getDebtor().getCountry().getCode())
						&& invoiceHeader.getCreditLimitPerc() != 0.0) {
					overAmountForStates = overAmountForStates
							- overAmountForStates * invoiceHeader.getCreditLimitPerc() / 100;
					invoiceHeader
							.setTotalAmountExclVAT(invoiceHeader.getTotalAmountExclVAT() + overAmountForStates);
				}
				InvoiceLineVarious taxGroupInvoiceLine = taxGroup != null
						? getTaxInvoiceLine(taxGroup.getCode(), 0, invoiceHeader.getID())
						: null;
				if (taxGroupInvoiceLine != null) {
					taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
					if (alsoUpdate) {
						long updatedTaxInvLineID = -1;
						if (hasInvoiceLineTax) {
							double taxAmountFromInvLineTax = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForEU(
									invoiceHeader.getID(), taxGroup.getCode());
							updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLine, taxGroup.getCode(), taxType,
									taxAmountFromInvLineTax);
						} else { 
							updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLine, taxGroup.getCode(), taxType);
						}
						if (updatedTaxInvLineID == -1L) {
							taxGroupInvoiceLine = null;
						} else {
							createOrUpdateForCurrencies(currencies, invoiceHeader, taxGroupInvoiceLine, false);
						}
					}
				} else if (alsoCreate) {
					if (invoiceHeader.getCreditedInvoiceHeader() != null
							&& invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate() == null) {
						pdInvoiceHeader.loadMinInfo(invoiceHeader.getCreditedInvoiceHeader());
					}
					// For a credit note the tax rate is taken at the date of the credited invoice,
					// so the credit reverses tax at the rate originally charged; that date is
					// loaded first when the credited header arrives without one.
					double percentage = taxGroup == null ? 0.0
							: taxGroup.getActiveTaxRate(
									invoiceHeader.getCreditedInvoiceHeader() != null
											? invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate()
											: invoiceHeader.getInvoiceDate());

					// A new EU tax line is only created when both the rate and the taxable base
					// are non-zero; unlike the US branch, the zeroLines flag does not force a zero
					// line here.
					if (percentage != 0 && overAmountForStates != 0.0) {
						taxGroupInvoiceLine = new InvoiceLineVarious();
						taxGroupInvoiceLine.fillDefaultValuesTaxGroup();

						taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
						taxGroupInvoiceLine.setInvoiceLineType(getInvoiceLineTypeTAX());
						taxGroupInvoiceLine.setCode(taxGroup.getCode());
						taxGroupInvoiceLine.setDescription(taxGroup.getDescription());
						double notRoundedAmt = 0.0;
						if (hasInvoiceLineTax) {
							notRoundedAmt = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForEU(
									invoiceHeader.getID(), taxGroup.getCode());
						} else {
							notRoundedAmt = overAmountForStates * percentage / 100;
						}
						taxGroupInvoiceLine
								.setAmount(roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(notRoundedAmt, 0)
										: ABSNumberUtils.round(notRoundedAmt,
												invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						taxGroupInvoiceLine.setOverAmount(overAmountForStates);
						taxGroupInvoiceLine.setTurnoverGroup(null);
						taxGroupInvoiceLine.setPercentage(percentage);
						lineNumber = getNextLineNumber(invoiceHeader.getID(), 18);
						taxGroupInvoiceLine.setLineNumber(lineNumber);
						taxGroupInvoiceLine.setTaxType(taxType);
						taxGroupInvoiceLine.setGenerated(true);
						taxGroupInvoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
						pdInvoiceLine.createInfo(taxGroupInvoiceLine);

						if (currencies != null) {
							// Index 0, 1 and 2 are the currency type passed on, so the list must
							// hold at least three entries in that order; null entries are skipped
							// but a shorter list fails.
							for (int i = 0; i <= 2; i++) {
								Currency currency = currencies.get(i);
								if (currency != null) {
									boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
									createOrUpdateInvoiceLineVariousCurrency(taxGroupInvoiceLine, true, currency, i,
											sameCurrency);
								}
							}
						}

						justCreated = true;
					}
				}
				// In the EU branch cost center info is only applied for line types 15 and 16,
				// which are cast to InvoiceLineVarious.
				if (taxGroupInvoiceLine != null && !isSettlementActive()
						&& (invoiceLine.getInvoiceLineType().getType() == 15
						|| invoiceLine.getInvoiceLineType().getType() == 16)
						&& ((InvoiceLineVarious) invoiceLine).getCostCenter() != null) {
					createOrUpdateCostCenterInfoForTaxLines(((InvoiceLineVarious) invoiceLine).getCostCenter(),
							taxGroupInvoiceLine, justCreated, oldCostCenter);
				}
			}
		}
	}

	/**
	 * Does nothing unless per-line tax records are in use. The EU rate is taken at the header end
	 * date; taxGroup must be non-null when a line qualifies.
	 */
	private void createOrUpdateTaxesPerInvoiceLine(InvoiceLine invoiceLine, InvoiceHeader invoiceHeader,
			TaxGroup taxGroup) throws ServerArchipelException {
		if (!hasInvoiceLineTax) {
			return;
		}

		// Per-line taxes are skipped for lines flagged 'X'; for 'I' lines they are created only if
		// none exist yet, and 'U' lines are deleted and rebuilt.
		if (invoiceLine.isExtend() && invoiceLine.getTaxGroup() != null && invoiceLine.getDbFlag() != 'X'
				&& (invoiceLine.getDbFlag() != 'I'
						|| !pdInvoiceLineTax.existTaxesForInvoiceLine(invoiceLine.getID()))) {
			if (invoiceLine.getDbFlag() == 'I' && !pdInvoiceLineTax.existTaxesForInvoiceLine(invoiceLine.getID())) {
				createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
			} else if (invoiceLine.getDbFlag() == 'U') {
				pdInvoiceLineTax.deleteTaxesForInvoiceLine(invoiceLine.getID());
				createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
			}
			// Line types 16 and 17 always have their per-line taxes rebuilt, replacing any
			// existing records.
			if (invoiceLine.getInvoiceLineType().getType() == 17
					|| invoiceLine.getInvoiceLineType().getType() == 16) {
				if (!pdInvoiceLineTax.existTaxesForInvoiceLine(invoiceLine.getID())) {
					createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
				} else {
					pdInvoiceLineTax.deleteTaxesForInvoiceLine(invoiceLine.getID());
					createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
				}
			}
		}
	}

	private void createTaxesPerInvoiceLine(InvoiceLine invoiceLine, double percentage)
			throws ServerArchipelException {
		InvoiceLineTaxGenerator iltGenerator = Main.getBean(InvoiceLineTaxGenerator.class);
		List<InvoiceLineTax> invoicelineTaxLines = null;

		if (isTaxDefinitionUS()) {
			invoicelineTaxLines = iltGenerator.createUSTaxes(invoiceLine.getInvoiceHeader(), suppressPerTaxGroup,
					invoiceLine);
		} else {
			invoicelineTaxLines = iltGenerator.createEUTaxes(percentage,
					invoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals(), invoiceLine);
		}
		// Each generated per-line tax record is stored separately; the generator must return a
		// list, not null.
		for (InvoiceLineTax ilt : invoicelineTaxLines) {
			pdInvoiceLineTax.create(ilt);
		}
	}

	public InvoiceLineProduct addManualInvoiceLineProduct(InvoiceLineProduct invoiceLineProduct,
			boolean updateTaxLines, boolean updateCurrency) throws ServerArchipelException {
		int type = invoiceLineProduct.getInvoiceLineType().getType();

		// The line number is reserved before the type-specific fill so every branch sees it.
		int invoiceLineNumber = getNextLineNumber(invoiceLineProduct.getInvoiceHeader().getID(), type);

		invoiceLineProduct.setLineNumber(invoiceLineNumber);

		if (type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11 || type == 26
				|| type == 30 || type == 6 || type == 8 || type == 10 || type == 35) {
			fillManualPSFMInvoiceLineInfo(invoiceLineProduct);
		} else if (type == 3 || type == 4) {
			fillManualWEIGHTInvoiceLineInfo(invoiceLineProduct);
		} else if (type == 19 || type == 12) {
			fillRelatedTaxGroup(invoiceLineProduct, -1);
		}

		// Purchase order lookup is skipped for line type ids 18 and 14.
		if (hasContractPO && invoiceLineProduct.getInvoiceLineType().getID() != 18L
				&& invoiceLineProduct.getInvoiceLineType().getID() != 14L) {
			getPurchaseOrder(invoiceLineProduct);
		}

		long id = pdInvoiceLine.create(invoiceLineProduct);
		invoiceLineProduct.setID(id);

		if (updateCurrency) {
			InvoiceHeader invoiceHeader = invoiceLineProduct.getInvoiceHeader();
			// Currencies are built in fixed order: invoice header currency, customer invoice
			// currency, plant currency; the index is the currency type.
			ArrayList<Currency> currencies = new ArrayList<Currency>();
			currencies.add(invoiceHeader.getCurrency());
			currencies.add(invoiceHeader.getCustomer().getInvoiceCurrency());
			currencies.add(invoiceHeader.getCustomer().getPlantCurrency());
			for (int i = 0; i <= 2; i++) {
				Currency currency = currencies.get(i);
				if (currency != null) {
					boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
					InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
					ihc.setCurrency(currency);
					ihc.setInvoiceCurrencyType(i);
					// The exchange rate stored for the header in this currency is copied onto the
					// currency before line amounts are converted.
					pdInvoiceHeaderCurrency.load(ihc);
					currency.setExchangeRate(ihc.getExchangeRate());
					createOrUpdateInvoiceLineCurrency(invoiceLineProduct, true, currency, i, sameCurrency);
				}
			}
		}
		if (!isSettlementActive() && invoiceLineProduct.getCostCenter() != null) {
			createCostCenterRecords(invoiceLineProduct);
		}
		if (hasInvoiceLineTax && invoiceLineProduct.getInvoiceHeader().getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
			createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineProduct);
		}
		if (updateTaxLines) {
			createOrUpdateTaxGroupLines(invoiceLineProduct, true, updateTaxLines);
		}

		// Runs after tax group lines so that, when Vertex tax is active, the tax group and type it
		// attaches are stored on the line last.
		calculateTaxGroupForVertex(invoiceLineProduct);

		return invoiceLineProduct;
	}

	private void calculateTaxGroupForVertex(InvoiceLine invoiceLine) throws ServerArchipelException {
		if (hasVertexTax) {
			InvoiceLineTaxes ilt = Main.getBean(InvoiceLineTaxes.class);
			// Refreshes the taxable country field, which later calls in this object also read.
			taxableCountry = pdCountry.getTaxableCountry();
			ilt.attachTaxesToASingleInvoiceLineUS(invoiceLine, hasVertexTax, taxableCountry,
					invoiceLine.getInvoiceHeader().getCustomer().getCountry().getID());
			pdInvoiceLine.storeTaxGroupAndType(invoiceLine);
		}
	}

	private boolean isTaxOnStatement(InvoiceHeader invoiceHeader) {
		// Tax on statement requires both period statement modules, a taxable customer, payment
		// method 2 and a send statement setting other than 3.
		return (hasModule(ABSModules.PERIODSTATEMENT) && hasModule(ABSModules.TAXONSTATEMENT))
				&& invoiceHeader.getCustomer().isTaxable()
				&& invoiceHeader.getCustomer().getPaymentMethod() == 2
				&& invoiceHeader.getDebtor().getCustomerBillingInfo()
						.getSendStatement() != 3;
	}
}
