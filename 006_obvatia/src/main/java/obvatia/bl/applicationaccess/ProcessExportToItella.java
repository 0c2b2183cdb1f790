/*
 * Runs the shared PDF export over the invoices selected by getInvoicesForItella, using
 * writeInvoiceData as the extra step. For each invoice whose PDF was made, writeInvoiceData builds
 * a small XML document by string building with element, which escapes values and omits null ones.
 * It then writes the XML next to the PDF. Because the XML is written before the invoice is
 * stamped, a failure there leaves the invoice unstamped.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Debtor;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: hands the plant's final invoices to be printed and mailed by the invoice
 * service (print option 2) to it: per invoice the PDF and an XML file with the buyer's address
 * and the payment data, in the external invoice folder (EXPDIREXTINVOICE).
 */
@Service
@Scope("prototype")
public class ProcessExportToItella implements MethodObject {

	private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private ProcessExportInvoicesToPDF processExportInvoicesToPDF;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessExportToItella");
		try {
			List<InvoiceHeader> invoices = pdGenericInvoiceHeaderForExport.getInvoicesForItella(plantProcess.getPlant().getID());
			// The folder comes from EXPDIREXTINVOICE; a missing folder ends the run with status 3
			// inside exportInvoices.
			processExportInvoicesToPDF.exportInvoices(plantProcess, invoices, getStringSettingValue(plantProcess.getPlant(), "EXPDIREXTINVOICE"),
					"EXPDIREXTINVOICE", log, ProcessExportToItella::writeInvoiceData);
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}

	/**
	 * Writes the invoice-level fields first, then a Buyer block built from the debtor and its
	 * invoice address.
	 */
	static void writeInvoiceData(InvoiceHeader invoice, String folder, String pdfFileName) throws Exception {
		Debtor buyer = invoice.getDebtor();
		Address address = buyer.getInvoiceAddress();
		// Debtor, address, currency, business unit, contact person, country and billing info are
		// dereferenced directly. A null among them throws, and exportInvoices then counts the
		// invoice as not exported.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Invoice>\n");
		element(xml, "InvoiceNumber", invoice.getInvoiceNumber());
		element(xml, "InvoiceDate", invoice.getInvoiceDate());
		element(xml, "DueDate", invoice.getPaymentTermsDueDate());
		element(xml, "Amount", invoice.getPayThisAmount());
		element(xml, "Currency", invoice.getCurrency().getCode());
		element(xml, "Reference", invoice.getRequisitionNumber());
		element(xml, "SellerVatNumber", invoice.getInvoiceBusinessUnit().getVatNumber());
		element(xml, "ContactPerson", invoice.getContactPerson().getName());
		// Only the file name is written, without the folder, because the XML and the PDF sit in
		// the same folder.
		element(xml, "PdfFile", new File(pdfFileName).getName());
		xml.append("  <Buyer>\n");
		element(xml, "CustomerNumber", buyer.getNumber());
		element(xml, "Name", buyer.getName());
		element(xml, "ExtraName1", buyer.getExtraname1());
		element(xml, "ExtraName2", buyer.getExtraname2());
		element(xml, "Street", address.getStreet());
		element(xml, "ZipCode", address.getZipCode());
		element(xml, "City", address.getCity());
		element(xml, "Country", buyer.getCountry().getCode());
		element(xml, "VatNumber", buyer.getVatNumber());
		element(xml, "Email", buyer.getEMail());
		element(xml, "Phone", buyer.getPhoneNo());
		element(xml, "Iban", buyer.getCustomerBillingInfo().getIbanno());
		element(xml, "BankAccount", buyer.getCustomerBillingInfo().getBankAccount());
		xml.append("  </Buyer>\n</Invoice>\n");
		// The file is named Invoice_ plus the invoice number plus .xml. Files.write with no
		// options overwrites an existing file of that name.
		Files.write(new File(folder, "Invoice_" + invoice.getInvoiceNumber() + ".xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Null values produce no element at all, so an absent field is omitted rather than written as
	 * an empty element.
	 */
	private static void element(StringBuilder xml, String name, Object value) {
		if (value == null) {
			return;
		}
		// The ampersand is replaced first, so the entities added for <, > and quotes are not
		// escaped again. For example, A&B<1 becomes A&amp;B&lt;1. Values are converted with
		// String.valueOf, so dates and numbers appear in their toString form.
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		xml.append("  <").append(name).append('>').append(text).append("</").append(name).append(">\n");
	}
}
