/*
 * Exports invoices as XML files in the TEAPPSXML block format, one file per invoice, into the
 * directory named by the EDIFAKTDIRECTORY setting. exportToTeapps reloads the selected invoices by
 * ID, skips those that fail the customer and ILN checks, and for each remaining one builds a JAXB
 * INVOICECENTER tree through getInvoiceCenter, marshals it with getXML, writes the file and then
 * records the export through createOrUpdateEdiInfo. The tree is filled top-down: a transport
 * frame, then a content frame holding block rules and a single INVOICE whose header, payee,
 * receiver, rows and summary come from the invoice header and its lines. Amounts are formatted by
 * getFormattedPrice, and derived VAT figures go through BigDecimal helpers.
 */
package obvatia.bl.billing.teapps;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.springframework.stereotype.Service;

import teapps.ACCORDING;
import teapps.ADDRESS;
import teapps.ARTICLE;
import teapps.AmountVatOptional;
import teapps.AmountVatRequired;
import teapps.ArtCType;
import teapps.AuthorityType;
import teapps.BANKS;
import teapps.BLOCKRULES;
import teapps.CONTENTFRAME;
import teapps.CONTENTRECEIVER;
import teapps.CURRENCY;
import teapps.CUSTOMERINFORMATION;
import teapps.DATE;
import teapps.FtType;
import teapps.HEADER;
import teapps.INCType;
import teapps.INVOICE;
import teapps.INVOICECENTER;
import teapps.INVOICEDATE;
import teapps.INVOICES;
import teapps.INVOICETOTAL;
import teapps.ORDERINFORMATION;
import teapps.PAYEE;
import teapps.PRICEPERUNIT;
import teapps.PaymentType;
import teapps.QType;
import teapps.QUANTITY;
import teapps.RECEIVER;
import teapps.ROW;
import teapps.ROWS;
import teapps.ROWSTOTAL;
import teapps.ROWTOTAL;
import teapps.SUMMARY;
import teapps.TRANSPORTFRAME;
import teapps.VAT;
import teapps.VATAMOUNT;
import teapps.VATRATETOTAL;
import teapps.VATSUMMARY;
import teapps.VATTOTAL;
import teapps.VatType;

/**
 * The class extends nothing and implements only MethodObject, so getCurrentLanguage,
 * getStringSettingValue, getIntSettingValue and runThroughProxy used below must come from that
 * interface.
 */
@Service
public class TeappsExport implements MethodObject {

	/**
	 * Reloads the invoice headers by ID and writes the EDI info and EDISTATUS column for each
	 * exported invoice.
	 */
	private PDInvoiceHeader pdInvoiceHeader;

	/**
	 * Supplies the invoice lines and the per-tax-group rate rows (InvoiceLineVarious) that feed
	 * ROWS and SUMMARY.
	 */
	private PDInvoiceLine pdInvoiceLine;

	public static final String BLOCK_FORMAT = "TEAPPSXML";

	public static final String FORMAT_VERSION = "2.7";

	/**
	 * The three INVOICETYPE codes are chosen in setInvoiceHeader from the amount and parent
	 * invoice ID.
	 */
	public static final String SALES_INVOICE = "00";

	public static final String CREDIT_INVOICE = "01";

	public static final String CONSOLIDATED_INVOICE = "02";

	/**
	 * The two METHODOFCHARGE codes are chosen from the invoice frequency number in
	 * setInvoiceHeader.
	 */
	public static final String METHOD_OF_CHARGE_NORMAL = "00";

	public static final String METHOD_OF_CHARGE_DIRECT_PAYMENT = "01";
	
	private static final String UNDERSCORE = "_";
	
	/**
	 * Fixed century digits written into every invoice DATE, next to the two-digit-or-shorter year
	 * from setInvoiceHeader.
	 */
	private static final String CENTURY = "20";
	
	public void exportToTeapps(ProxyCallbackProgressListener pl, List<InvoiceHeader> invoiceList)
			throws ServerArchipelException {

		// Messages use the current user's language code, lowercased, paired with the JVM's default
		// country.
		ABSResourceBundle teappsRes = ABSResourceBundle.getBundle("TeappsExport_Res",
				new Locale(getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));

		if (invoiceList == null || invoiceList.isEmpty()) {
			pl.setWarningMessage(teappsRes.getString("No_invoice_found_to"));
			return;
		}
		// Only the IDs of the passed headers are used; the list is replaced by freshly loaded
		// headers, so any other state on the caller's objects is ignored.
		List<Long> invoiceHeaderIDList = invoiceList.stream().map(invoiceHeader -> invoiceHeader.getID())
				.collect(Collectors.toList());
		invoiceList = pdInvoiceHeader.loadInvoiceInfoForTeapps(invoiceHeaderIDList);

		String exportDirName = getStringSettingValue("EDIFAKTDIRECTORY");

		// A missing directory setting stops the whole export before any file is written.
		if (exportDirName == null) {
			pl.setErrorMessage(teappsRes.getString("sysSettingNotDefined"));
			return;
		}

		File exportDirectory = new File(exportDirName);
		if (!exportDirectory.exists()) {
			// A directory that cannot be created throws, which aborts every remaining invoice,
			// unlike per-invoice write errors, which are caught below.
			if (!exportDirectory.mkdirs()) {
				throw new ServerArchipelException("Directory " + exportDirectory.getName() + " cannot be created!");
			}
		}

		for (InvoiceHeader invoiceHeader : invoiceList) {
			// only invoices of customers that receive them by EDI through Teapps
			if (invoiceHeader.getInvoiceNumber() > 0) {
				// Invoices without a positive invoice number, and those whose customer billing and
				// EDI method do not both match, are skipped without any message.
				if (invoiceHeader.getCustomer().getCustomerBillingInfo()
						.getSendInvoiceBy() != 3
						|| invoiceHeader.getCustomer().getEdiMethod() != 6)
					continue;
			} else {
				continue;
			}

			// The business unit and bill-to customer ILN numbers are checked separately so both
			// error messages can be reported for one invoice before it is skipped.
			if (invoiceHeader.getInvoiceBusinessUnit().getILNNumber() == 0) {
				pl.setErrorMessage(MessageFormat.format(teappsRes.getString("buILNNUmber"),
						invoiceHeader.getInvoiceBusinessUnit().getDescription()));
			}

			if (invoiceHeader.getBillToCustomer().getIlnNumber() == 0) {
				pl.setErrorMessage(MessageFormat.format(teappsRes.getString("custILDNumber"),
						invoiceHeader.getBillToCustomer().getNumber()));
			}

			if (invoiceHeader.getInvoiceBusinessUnit().getILNNumber() == 0
					|| invoiceHeader.getBillToCustomer().getIlnNumber() == 0) {
				continue;
			}
			
			// The name is the current date as yyyyMMdd, an underscore and the invoice number, e.g.
			// invoice 1234 gives <yyyyMMdd>_1234.xml; Files.write truncates an existing file, so
			// re-exporting the same invoice on the same day replaces it.
			String exportFileName = ABSDateUtils.formatCurrentDate("yyyyMMdd") + UNDERSCORE + invoiceHeader.getInvoiceNumber() + ".xml";

			pl.setMessage(MessageFormat.format(teappsRes.getString("exportingInvoiceToTeapps"), exportFileName));

			// The file is written before the EDI mark, so a failure while building or writing
			// skips the mark; if only the mark fails, the file remains on disk while the invoice
			// still gets an error message. Either way the loop continues with the next invoice.
			try {
				// write xml content to file
				Files.write(Paths.get(exportDirectory.getAbsolutePath(), exportFileName),
						getXML(getInvoiceCenter(invoiceHeader)).getBytes(StandardCharsets.UTF_8));

				// mark the export in db
				runThroughProxy(this).createOrUpdateEdiInfo(invoiceHeader);

			} catch (Exception e) {
				// Only the invoice number goes to the user; the exception itself is only logged.
				pl.setErrorMessage(MessageFormat.format(teappsRes.getString("error"), invoiceHeader.getInvoiceNumber()));
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

	}

	/**
	 * Declared REQUIRES_NEW with commit and reached through runThroughProxy instead of a direct
	 * call, so each invoice's mark is handled as its own transactional unit.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createOrUpdateEdiInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// existsEDIInfo decides whether the EDI row is created or updated, so a repeated export
		// does not add a second row through this path.
		pdInvoiceHeader.createOrUpdateEDIInfo(invoiceHeader, pdInvoiceHeader.existsEDIInfo(invoiceHeader));
		pdInvoiceHeader.updateColumn("INVOICEHEADER", "EDISTATUS", invoiceHeader.getID(),
				Integer.valueOf(2));
	}

	/**
	 * The transport frame is set before the content frame; both are new objects on each call, so
	 * nothing is shared between invoices.
	 */
	public INVOICECENTER getInvoiceCenter(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		INVOICECENTER invoicecenter = new INVOICECENTER();
		setTransformFrame(invoicecenter);
		setContectFrame(invoicecenter, invoiceHeader);

		return invoicecenter;
	}

	/**
	 * The empty NETSERVICEID, BLOCKID and TIMESTAMP values are written as empty elements rather
	 * than left unset.
	 */
	private void setContectFrame(INVOICECENTER invoicecenter, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		CONTENTFRAME contentFrame = new CONTENTFRAME();
		contentFrame.setCFCODE("CF01");
		contentFrame.setNETSERVICEID("");
		contentFrame.setBLOCKID("");
		contentFrame.setTIMESTAMP("");

		setBlockRules(contentFrame);

		INVOICES invoices = new INVOICES();

		INVOICE invoice = new INVOICE();

		// Lines are loaded once and shared by setRows and setSummary; setRows must run first
		// because it sets each line's invoice header, which addRow reads for currency and ID.
		List<InvoiceLine> invoiceLines = pdInvoiceLine.getInvoiceLinesForTeapps(invoiceHeader.getID());

		setInvoiceHeader(invoice, invoiceHeader);

		setPayee(invoice, invoiceHeader);

		setReceiver(invoice, invoiceHeader);

		setRows(invoice, invoiceHeader, invoiceLines);

		setSummary(invoice, invoiceHeader, invoiceLines);

		// Each content frame carries exactly one invoice, and each INVOICECENTER one content
		// frame.
		invoices.getINVOICE().add(invoice);

		contentFrame.setINVOICES(invoices);

		invoicecenter.getCONTENTFRAME().add(contentFrame);

	}

	private void setSummary(INVOICE invoice, InvoiceHeader invoiceHeader, List<InvoiceLine> invoiceLines)
			throws ServerArchipelException {

		SUMMARY summary = new SUMMARY();

		ROWSTOTAL rowsTotal = new ROWSTOTAL();
		// Every summary total is rounded to the currency's invoice-amount decimals, while unit
		// prices in addRow use the currency's plain decimals.
		int invoiceAmountDecimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		AmountVatRequired amountVatRequired = new AmountVatRequired();
		amountVatRequired.setSIGN("+");
		amountVatRequired.setVAT(VatType.EXCLUDED);
		amountVatRequired.setContent(getFormattedPrice(invoiceHeader.getTotalAmountExclVAT(), invoiceAmountDecimals));
		rowsTotal.getAMOUNT().add(amountVatRequired);
		summary.setROWSTOTAL(rowsTotal);

		INVOICETOTAL invoiceTotal = new INVOICETOTAL();
		AmountVatRequired invoiceVatRequired = new AmountVatRequired();
		invoiceVatRequired.setSIGN("+");
		invoiceVatRequired.setVAT(VatType.INCLUDED);
		invoiceVatRequired.setContent(getFormattedPrice(invoiceHeader.getPayThisAmount(), invoiceAmountDecimals));
		invoiceTotal.getAMOUNT().add(invoiceVatRequired);
		summary.setINVOICETOTAL(invoiceTotal);

		// A null tax group code is passed here, unlike the per-row lookup in addRow; a null result
		// yields a rate of 0.0.
		InvoiceLineVarious invoiceLineVarious = pdInvoiceLine.getInvoiceLineVariousForTeapps(invoiceHeader.getID(),
				null);

		VATSUMMARY vatsummary = new VATSUMMARY();
		// String.valueOf on a double keeps a trailing ".0", so a rate of 21 is written as "21.0".
		vatsummary.setRATE(String.valueOf(invoiceLineVarious != null ? invoiceLineVarious.getPercentage() : 0.0));

		ACCORDING according = new ACCORDING();
		AmountVatOptional amountVatOptional = new AmountVatOptional();
		amountVatOptional.setSIGN("+");
		amountVatOptional.setVAT(VatType.EXCLUDED);
		amountVatOptional
				.setContent(String.valueOf(invoiceLineVarious != null ? invoiceLineVarious.getPercentage() : 0.0));
		according.setAMOUNT(amountVatOptional);
		vatsummary.setACCORDING(according);

		VATRATETOTAL vatRateTotal = new VATRATETOTAL();
		AmountVatOptional rateTotalAmount = new AmountVatOptional();
		rateTotalAmount.setSIGN("+");
		rateTotalAmount.setVAT(VatType.INCLUDED);

		// sum of the VAT lines (line type 18)
		double sumRateAmount = invoiceLines.stream()
				.filter(invoiceLine -> invoiceLine.getInvoiceLineType().getID() == 18L)
				.mapToDouble(invoiceLine -> invoiceLine.getAmount()).sum();

		// For example, two VAT lines of 10.50 and 4.20 give 14.7, formatted with two invoice
		// decimals as "14.70".
		rateTotalAmount.setContent(getFormattedPrice(sumRateAmount, invoiceAmountDecimals));
		vatRateTotal.setAMOUNT(rateTotalAmount);
		vatsummary.setVATRATETOTAL(vatRateTotal);
		vatsummary.setCURRENCYCODE(invoiceHeader.getCurrency().getCode());

		summary.getVATSUMMARY().add(vatsummary);

		VATTOTAL vatTotal = new VATTOTAL();
		AmountVatOptional amountVatRateTotal = new AmountVatOptional();
		amountVatRateTotal.setSIGN("+");
		amountVatRateTotal.setVAT(VatType.INCLUDED);
		// VAT total is derived rather than summed: pay-this amount 121.00 minus total excluding
		// VAT 100.00 gives "21.00".
		amountVatRateTotal.setContent(getFormattedPrice(
				subtractDoubles(invoiceHeader.getPayThisAmount(), invoiceHeader.getTotalAmountExclVAT()),
				invoiceAmountDecimals));
		vatTotal.setAMOUNT(amountVatRateTotal);
		summary.setVATTOTAL(vatTotal);

		invoice.setSUMMARY(summary);

	}
	
	/**
	 * BigDecimal.valueOf uses the double's shortest decimal string, so 0.3 minus 0.1 returns 0.2
	 * instead of the plain-double 0.19999999999999998.
	 */
	private static double subtractDoubles(double d1, double d2) {
		return BigDecimal.valueOf(d1).subtract(BigDecimal.valueOf(d2)).doubleValue();
	}

	private void setRows(INVOICE invoice, InvoiceHeader invoiceHeader, List<InvoiceLine> invoiceLines)
			throws ServerArchipelException {

		ROWS rows = new ROWS();

		for (InvoiceLine invoiceLine : invoiceLines) {
			// VAT lines go to the summary, not to the rows
			if (invoiceLine.getInvoiceLineType().getID() == 18L) {
				continue;
			}
			// Attaching the header here lets addRow reach the currency and invoice ID through the
			// line alone.
			invoiceLine.setInvoiceHeader(invoiceHeader);
			addRow(rows, invoiceLine);
		}

		invoice.setROWS(rows);

	}

	private void addRow(ROWS rows, InvoiceLine invoiceLine) throws ServerArchipelException {
		ROW row = new ROW();
		// Row numbers come from the stored line numbers, so skipped VAT lines can leave gaps in
		// the sequence.
		row.setROWNUMBER(String.valueOf(invoiceLine.getLineNumber()));
		ARTICLE article = new ARTICLE();
		ArtCType artCType = new ArtCType();
		artCType.setValue(invoiceLine.getCode());
		article.setARTICLEID(artCType);
		article.setARTICLENAME(invoiceLine.getDescription());
		row.setARTICLE(article);

		QUANTITY quantity = new QUANTITY();
		QType qType = new QType();
		// The billed quantity is written with String.valueOf, unrounded, e.g. 3.0 rather than 3.
		qType.setValue(String.valueOf(invoiceLine.getBilledQty()));
		quantity.getCHARGED().add(qType);
		row.setQUANTITY(quantity);

		// weight lines (types 3 and 4) use the configured weight unit
		if (invoiceLine.getInvoiceLineType().getID() == 3L
				|| invoiceLine.getInvoiceLineType().getID() == 4L) {
			// The weight unit setting wins over any product unit; lines without a product
			// registration unit fall back to "-".
			row.setUNIT(getStringSettingValue("WEIGHTUNIT"));
		} else if (invoiceLine instanceof InvoiceLineProduct
				&& ((InvoiceLineProduct) invoiceLine).getProduct() != null
				&& ((InvoiceLineProduct) invoiceLine).getProduct().getRegistrationUnit() != null) {
			row.setUNIT(((InvoiceLineProduct) invoiceLine).getProduct().getRegistrationUnit().getCode());
		} else {
			row.setUNIT("-");
		}

		PRICEPERUNIT pricePerUnit = new PRICEPERUNIT();
		pricePerUnit.setPRUNIT(invoiceLine.getInvoiceHeader().getCurrency().getCode());
		AmountVatRequired amountVatRequired = new AmountVatRequired();
		// Sign and magnitude are split: a price of -12.5 with two decimals gives SIGN "-" and
		// content "12.50", the minus being stripped from the formatted text.
		amountVatRequired.setSIGN(invoiceLine.getPrice() >= 0 ? "+"
				: "-");
		amountVatRequired.setVAT(VatType.EXCLUDED);
		amountVatRequired.setContent(
				getFormattedPrice(invoiceLine.getPrice(), invoiceLine.getInvoiceHeader().getCurrency().getDecimals())
						.replace("-",
								""));
		pricePerUnit.getAMOUNT().add(amountVatRequired);
		row.setPRICEPERUNIT(pricePerUnit);

		int invoiceAmountDecimals = invoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();

		ROWTOTAL rowtotal = new ROWTOTAL();
		AmountVatRequired amountRowTotal = new AmountVatRequired();
		// Row totals follow the same split as the price, but rounded to invoice-amount decimals
		// instead of price decimals.
		amountRowTotal.setSIGN(invoiceLine.getAmount() >= 0 ? "+"
				: "-");
		amountRowTotal.setVAT(VatType.EXCLUDED);
		amountRowTotal.setContent(getFormattedPrice(invoiceLine.getAmount(), invoiceAmountDecimals).replace(
				"-", ""));
		rowtotal.getAMOUNT().add(amountRowTotal);
		row.setROWTOTAL(rowtotal);

		VAT vat = new VAT();
		vat.setVATTYPE(invoiceLine.getTaxGroup().getCode());

		// One lookup per row by invoice ID and the row's tax group code; rows without a matching
		// entry get rate 0.0 and a VAT amount of 0.
		InvoiceLineVarious invoiceLineVarious = pdInvoiceLine.getInvoiceLineVariousForTeapps(
				invoiceLine.getInvoiceHeader().getID(), invoiceLine.getTaxGroup().getCode());
		vat.setRATE(String.valueOf(invoiceLineVarious != null ? invoiceLineVarious.getPercentage() : 0.0));

		VATAMOUNT vatAmount = new VATAMOUNT();
		AmountVatOptional amountVatOptional = new AmountVatOptional();
		amountVatOptional.setSIGN("+");
		amountVatOptional.setVAT(VatType.INCLUDED);
		// The row VAT is amount times percentage over 100, e.g. 50.00 at 21 gives 1050 / 100 =
		// 10.5, written as "10.50".
		amountVatOptional.setContent(getFormattedPrice(invoiceLineVarious != null
				? divideDoubles(multiplyDoubles(invoiceLine.getAmount(), invoiceLineVarious.getPercentage()), 100.0) : 0.0, invoiceAmountDecimals));
		vatAmount.getAMOUNT().add(amountVatOptional);
		vat.setVATAMOUNT(vatAmount);
		row.setVAT(vat);

		rows.getROW().add(row);
	}

	/**
	 * Like subtractDoubles, the product is computed on the decimal string forms and converted back
	 * to double.
	 */
	private static double multiplyDoubles(double d1, double d2) {
		return BigDecimal.valueOf(d1).multiply(BigDecimal.valueOf(d2)).doubleValue();
	}
	
	/**
	 * The divide is called without scale or rounding mode, so it returns the exact quotient;
	 * dividing by 100.0, as addRow does, always has one.
	 */
	private static double divideDoubles(double d1, double d2) {
		return BigDecimal.valueOf(d1).divide(BigDecimal.valueOf(d2)).doubleValue();
	}
	
	private void setReceiver(INVOICE invoice, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		RECEIVER receiver = new RECEIVER();
		CUSTOMERINFORMATION customerInformation = new CUSTOMERINFORMATION();
		// Name, number, language and country come from the bill-to customer, while the VAT number
		// is the delivery-to customer's one stored on the header.
		customerInformation.getCUSTOMERNAME().add(invoiceHeader.getBillToCustomer().getName());
		customerInformation.setCUSTOMERID(String.valueOf(invoiceHeader.getBillToCustomer().getNumber()));
		customerInformation.setVATNUMBER(invoiceHeader.getDeltoCustVATNumber());
		customerInformation.setLANGUAGECODE(invoiceHeader.getBillToCustomer().getLanguage().getCode());

		ADDRESS address = new ADDRESS();
		address.setSTREETADDRESS1(invoiceHeader.getStreet1());

		// Street 2 is only written when the setting is exactly "Y"; any other value, including
		// null, writes an empty element.
		String displayStreet2 = getStringSettingValue("DISPLAYSTREET2");

		if ("Y".equals(displayStreet2)) {
			address.setSTREETADDRESS2(invoiceHeader.getStreet2());
		} else {
			address.setSTREETADDRESS2("");
		}
		address.setPOSTALCODE(invoiceHeader.getZipCode());
		address.setPOSTOFFICE(invoiceHeader.getCity());
		address.setCOUNTRYCODE(invoiceHeader.getBillToCustomer().getCountry().getCode());

		customerInformation.setADDRESS(address);

		AuthorityType authorityType = new AuthorityType();
		// The requisition number is used twice: as the party identification and as the receiver's
		// NETSERVICEID.
		authorityType.setContent(invoiceHeader.getRequisitionNumber());
		customerInformation.getPARTYIDENTIFICATIONID().add(authorityType);

		receiver.setCUSTOMERINFORMATION(customerInformation);

		receiver.setNETSERVICEID(invoiceHeader.getRequisitionNumber());

		invoice.setRECEIVER(receiver);

	}

	private void setPayee(INVOICE invoice, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		PAYEE payee = new PAYEE();
		CUSTOMERINFORMATION customerInformation = new CUSTOMERINFORMATION();
		// Payee name and address come from the business unit's plant, while the VAT number comes
		// from the business unit itself.
		customerInformation.getCUSTOMERNAME().add(invoiceHeader.getInvoiceBusinessUnit().getPlant().getDescription());
		customerInformation.setVATNUMBER(invoiceHeader.getInvoiceBusinessUnit().getVatNumber());

		ADDRESS address = new ADDRESS();
		address.setSTREETADDRESS1(invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().getStreet());
		String displayStreet2 = getStringSettingValue("DISPLAYSTREET2");

		if ("Y".equals(displayStreet2))
			address.setSTREETADDRESS2(invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().getStreet2());
		else
			address.setSTREETADDRESS2("");
		address.setPOSTALCODE(invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().getZipCode());
		address.setPOSTOFFICE(invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().getCity());
		address.setCOUNTRYCODE(invoiceHeader.getInvoiceBusinessUnit().getPlant().getCountry().getCode());
		customerInformation.setADDRESS(address);
		payee.setCUSTOMERINFORMATION(customerInformation);

		// An empty BANKS element is added so the payee always carries one.
		BANKS banks = new BANKS();

		payee.getBANKS().add(banks);

		// The business unit VAT number also serves as the payee's NETSERVICEID.
		payee.setNETSERVICEID(invoiceHeader.getInvoiceBusinessUnit().getVatNumber());

		invoice.setPAYEE(payee);

	}

	private void setInvoiceHeader(INVOICE invoice, InvoiceHeader invoiceHeader) {
		HEADER header = new HEADER();
		// The OGM is preferred whenever it is non-null; otherwise the invoice number is used.
		header.setINVOICEID(String
				.valueOf(invoiceHeader.getOgm() != null ? invoiceHeader.getOgm() : invoiceHeader.getInvoiceNumber()));

		INCType incType = new INCType();
		// Credit wins whenever the total excluding VAT is zero or negative: total 100 with parent
		// ID 55 gives "02", total -20 gives "01" regardless of the parent.
		String invoiceType = invoiceHeader.getParentInvoiceHeaderID() > 0 ? CONSOLIDATED_INVOICE : SALES_INVOICE;
		incType.setValue(invoiceHeader.getTotalAmountExclVAT() > 0 ? invoiceType : CREDIT_INVOICE);
		header.setINVOICETYPE(incType);

		// An invoice frequency number of 0 selects direct payment; every other number selects
		// normal charging.
		header.setMETHODOFCHARGE(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 0
				? METHOD_OF_CHARGE_DIRECT_PAYMENT
				: METHOD_OF_CHARGE_NORMAL);

		DATE date = new DATE();
		date.setDAY(String.format("%02d", ABSDateUtils.getDayOfMonth(invoiceHeader.getInvoiceDate())));
		date.setMONTH(String.format("%02d", ABSDateUtils.getMonthNumber(invoiceHeader.getInvoiceDate())));
		date.setCENTURY(CENTURY);
		// Day and month are zero-padded to two digits, but the year is only reduced modulo 100, so
		// a year ending in 05 is written as "5".
		date.setDECADEANDYEAR(String.valueOf(ABSDateUtils.getYearNumber(invoiceHeader.getInvoiceDate()) % 100));

		INVOICEDATE invoiceDate = new INVOICEDATE();
		invoiceDate.setDATE(date);

		header.setINVOICEDATE(invoiceDate);

		PaymentType paymentType = new PaymentType();
		paymentType.setContent(invoiceHeader.getPaymentTermsDescription());
		header.setTERMSOFPAYMENT(paymentType);

		CURRENCY currency = new CURRENCY();
		currency.setCODE(invoiceHeader.getCurrency().getCode());
		header.setCURRENCY(currency);

		ORDERINFORMATION orderInformation = new ORDERINFORMATION();
		// ORDERTYPE is fixed; the order number is the header's purchase order, and one
		// ORDERINFORMATION is always added even when it is empty.
		orderInformation.setORDERTYPE("VN");
		orderInformation.setORDERNUMBER(invoiceHeader.getPurchaseOrder());

		header.getORDERINFORMATION().add(orderInformation);
		
		FtType ftType = new FtType();
		ftType.setValue(invoiceHeader.getInvoiceComments());
		header.getFREETEXT().add(ftType);

		invoice.setHEADER(header);

	}

	private void setBlockRules(CONTENTFRAME contentframe) throws ServerArchipelException {
		BLOCKRULES blockrules = new BLOCKRULES();
		blockrules.setTRANSACTIONTYPE("00");
		blockrules.setBLOCKACTION("00");
		blockrules.setBLOCKFORMAT(BLOCK_FORMAT);
		blockrules.setFORMATVERSION(FORMAT_VERSION);

		// The integer setting is mapped to a charset name by ABSStringUtils and only fills the
		// CHARACTERSET field.
		int exportCharSet = getIntSettingValue("EXPORTCHARSET");
		blockrules.setCHARACTERSET(ABSStringUtils.getCharsetForSystemSetting(exportCharSet));

		contentframe.setBLOCKRULES(blockrules);
	}

	/**
	 * Every transport frame field except TFCODE and FBREQUEST is an empty placeholder, and one
	 * content receiver with one empty reference is always added.
	 */
	private void setTransformFrame(INVOICECENTER invoiceCenter) {
		TRANSPORTFRAME transportFrame = new TRANSPORTFRAME();
		transportFrame.setTFCODE("TF01");
		transportFrame.setTIMESTAMP("");
		transportFrame.setBATCHID("");
		transportFrame.setSENDER("");
		transportFrame.setFBREQUEST("0");

		CONTENTRECEIVER contentReceiver = new CONTENTRECEIVER();
		contentReceiver.setRECEIVERREF("");
		contentReceiver.getCONTENTREF().add("");

		transportFrame.getCONTENTRECEIVER().add(contentReceiver);

		invoiceCenter.setTRANSPORTFRAME(transportFrame);
	}

	public String getXML(Object object) throws JAXBException {
		// A new JAXBContext is built for the runtime class on every call; the marshaller's default
		// encoding is UTF-8, matching the bytes written by exportToTeapps.
		JAXBContext jContext = JAXBContext.newInstance(object.getClass());

		Marshaller marshaller = jContext.createMarshaller();

		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		StringWriter stringWriter = new StringWriter();

		marshaller.marshal(object, stringWriter);
		return stringWriter.getBuffer().toString();
	}

	/**
	 * The value is rounded first and then formatted with exactly the given decimals, with grouping
	 * off: 1234.5 with two decimals gives "1234.50". Any comma decimal separator of the default
	 * locale is replaced by a dot, so the output does not depend on that setting.
	 */
	private String getFormattedPrice(double price, int decimals) {

		StringBuilder priceString = new StringBuilder();
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(decimals);
		numberFormat.setMinimumFractionDigits(decimals);
		numberFormat.setGroupingUsed(false);
		priceString.append(numberFormat.format(ABSNumberUtils.round(price, decimals)).replace(',', '.'));

		return priceString.toString();

	}

}
