package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ExportInvoicesToStralfors implements MethodObject {

	protected ABSResourceBundle res;

	private String printFileName;
	private Charset asciiCharset;

	private FileOutputStream fos;
	private OutputStreamWriter osw;

	protected String PROCESSING_FILE_NAME = "ExportInvoicesToStralfors";
	private FileWriter logProcessing = null;

	private PDInvoiceHeader pdInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private PDBankInstitution pdBankInstitution;

	private SimpleDateFormat dateFormat;

	private long numberOfRecordsPerPlant = 0L;
	private long numberOfRecordsPerPayBy = 0L;
	private long numberOfRecordsPerInvoice = 0L;

	private Date currentDate = null;
	private String expDirExtInvoice = null;
	private int plantSeqNr = 0;

	private int year1 = 0;
	private int year2 = 0;
	private int year3 = 0;
	private int year4 = 0;
	private int year5 = 0;
	private int year6 = 0;
	private int week1 = 0;
	private int week2 = 0;
	private int week3 = 0;
	private int week4 = 0;
	private int week5 = 0;
	private int week6 = 0;

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void exportInvoices(long invoiceJobSchedulerID) throws ServerArchipelException {

		File file = null;
		File file2 = null;
		boolean isFileRenamed = false;
		try {
			// The export is written under a temporary .abs name and renamed to .csv when finished
			printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";

			final String checkFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".abs";
			logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
			showMessage(logProcessing, res.getString("msgStartProcess") + " " + ABSDateUtils.getDateTime());
			final ArrayList invoices = pdInvoiceHeader.getInvoicesForStralforsExportDTO(-1, -1, invoiceJobSchedulerID);
			if (invoices != null && !invoices.isEmpty()) {
				final InvoiceHeader ihInit = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) invoices.get(0));
				final Plant pl = ihInit.getInvoiceBusinessUnit().getPlant();
				readSettings(pl, logProcessing);
				final AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
				acceptGiroReferenceProcedures.loadDefaultsOnce(pl);
				// Without an export folder nothing is written. The finally block still runs, but
				// file and file2 are null, so no rename happens.
				if (expDirExtInvoice==null || "".equals(expDirExtInvoice.trim()))
					return;
				HelperTools.makeFolder(expDirExtInvoice);
				file = new File(expDirExtInvoice, printFileName);
				file2 = new File(expDirExtInvoice, checkFileName);
				// An existing .csv for today is moved back to .abs and opened in append mode, so a
				// second run on the same day adds to the same file instead of overwriting it.
				if (file.exists()) {
					file.renameTo(file2);
					fos = new FileOutputStream(file2.getAbsolutePath(), file2.exists());
					osw = new OutputStreamWriter(fos, asciiCharset);
					isFileRenamed = true;
					showMessage(logProcessing, res.getString("msgExportFileName") + " " + file2.getPath());
				} else {
					file = new File(expDirExtInvoice, checkFileName);
					file.createNewFile();
					fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
					osw = new OutputStreamWriter(fos, asciiCharset);
					isFileRenamed = false;
					showMessage(logProcessing, res.getString("msgExportFileName") + " " + file.getPath());
				}
				showMessage(logProcessing, " ");
				InvoiceHeader ih = null;
				String sbuff = "";
				int envelopeNr = 0;
				// -999 marks "no pay-by customer seen yet". It is compared against real IDs and
				// against type 1 to decide whether a pay-by trailer must close the previous list.
				long prevPayByCustomerID = -999;
				int prevSendInvoiceTo = -999;
				long invoiceSeqNr = 0;
				long prevDebtorID = -1;
				long prevPlantID = -1;
				plantSeqNr = 0;
				int invoicePart = 0;
				int businessUnitSeqNr = 0;
				boolean loadCostReportLines = false;
				boolean changeEnvelope = true;
				boolean printPayByFooter = false;
				BankInstitution laundryBank = null;
				ArrayList lines = null;
				boolean sendPayByListToPayByCust = false;
				for (final Iterator it = invoices.iterator(); it.hasNext();) {
					ih = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) it.next());
					lines = null;
					// Headers with invoice number 0 write no records. They are still stamped as
					// exported and removed from the list below.
					if (ih.getInvoiceNumber()!=0) {
						invoiceSeqNr++;
						// A pay-by list of type 1 stays open across invoices. It is closed here
						// once the next numbered invoice has no pay-by customer or a different
						// one.
						printPayByFooter = prevPayByCustomerID != -999
							&& prevSendInvoiceTo == 1
							&& (ih.getPayByCustomer() == null
									|| (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID));
						if (printPayByFooter) {
							sbuff = getPayByTrailerRecord(envelopeNr);
							osw.write(sbuff);
							showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr));
						}

						sendPayByListToPayByCust = ih.getPayByCustomer() != null
							&& ih.getPayByCustomer().getCustomerBillingInfo() != null
							&& ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1;
						// Type-1 pay-by customers get one envelope for all their invoices. Every
						// other invoice gets a new envelope whenever the debtor changes.
						changeEnvelope = (!sendPayByListToPayByCust && prevDebtorID != ih.getDebtor().getID())
								|| (sendPayByListToPayByCust && ih.getPayByCustomer().getID() != prevPayByCustomerID);
						// The laundry bank is looked up once per debtor change. A failed lookup
						// leaves it null, and the records are written without it.
						if (prevDebtorID != ih.getDebtor().getID()) {
							prevDebtorID = ih.getDebtor().getID();
							laundryBank = null;
							try {
								laundryBank = pdBankInstitution.getLaundryBankInstitutionForDebtor(ih.getDebtor().getID());
							} catch (final Exception ex) {
								laundryBank = null;
							}
						}
						if (changeEnvelope) {
							envelopeNr++;
							showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr));
						}
						if (ih.getInvoiceBusinessUnit().getPlant().getID() != prevPlantID) {
							showMessage(logProcessing, "  " + res.getString("msgProcessingPlant") + " " + formatString(	ih.getInvoiceBusinessUnit().getPlant().getCode(), 12, false, ' ')
									+ " " + formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 40, false, ' '));
							sbuff = getInvoicePlantHeaderRecord(ih);
							osw.write(sbuff);
							prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();
						}
						
						// Type-2 pay-by lists are written complete, including the trailer, in
						// their own envelope. The printed-list check makes sure each customer's
						// list appears only once per run, even if its invoices are not adjacent.
						if (!sendPayByListToPayByCust && ih.getPayByCustomer() != null
								&& ih.getPayByCustomer().getID() != prevPayByCustomerID
								&& ih.getPayByCustomer().getCustomerBillingInfo() != null
								&& ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 2
								&& !payByWasPrintedForPayByCustomer(ih.getPayByCustomer().getID(), ih.getPayByCustomer().getNumber())) {
							addPayByCustToPrintedPayByLists(ih.getPayByCustomer().getID());
							showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " " + formatNumber(ih.getPayByCustomer().getNumber()) + " "
									+ (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()) : "-1"));
							sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
							osw.write(sbuff);
							sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
							osw.write(sbuff);
							sbuff = getPayByTrailerRecord(envelopeNr);
							osw.write(sbuff);
							showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr));
							// The next invoice goes into a fresh envelope after the standalone
							// pay-by list.
							envelopeNr++;
							showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr));
							prevPayByCustomerID = ih.getPayByCustomer().getID();
							if (ih.getPayByCustomer()!=null && ih.getPayByCustomer().getCustomerBillingInfo()!=null)
								prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
							else
								prevSendInvoiceTo = -999;
						}
						
						
						// A type-1 list is opened here without a trailer. The trailer is written
						// when the pay-by customer changes, or after the loop ends.
						if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID
								&& sendPayByListToPayByCust) {
								showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " " + formatNumber(ih.getPayByCustomer().getNumber()) + " "
										+ (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()) : "-1"));
								sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
								osw.write(sbuff);
								sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
								osw.write(sbuff);
								prevPayByCustomerID = ih.getPayByCustomer().getID();
								if (ih.getPayByCustomer()!=null && ih.getPayByCustomer().getCustomerBillingInfo()!=null)
									prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
								else
									prevSendInvoiceTo = -999;
						} else if (ih.getPayByCustomer() == null) {
							prevPayByCustomerID = -999;
							prevSendInvoiceTo = -999;
						}

						showMessage(logProcessing, "        "
								+ formatString(
										ih.getParentInvoiceHeaderID() == ih.getID()?res.getString("msgExpConsInvoice"):res.getString("msgExpInvoice"), 40, ' ')
								+ " " + formatString(formatNumber(ih.getInvoiceNumber()), 20, true, ' ') + " " + formatString(isConsolidateLayout2(ih)?res.getString("msgLayout2"):"", 10, ' ') + " "+ res.getString("msgForDebtor") + " " + formatNumber(ih.getDebtor().getNumber()) + " "+
								 formatString(ih.getDebtor().getName(), 30));
						// The six year/week fields are read from the debtor's delivery schemes
						// before the header record is built. Record builders elsewhere may read
						// these fields.
						loadCostReportLines = true;
						year1 = getCostCenterReportYear(0, ih.getDebtor().getAllDeliverySchemes());
						year2 = getCostCenterReportYear(1, ih.getDebtor().getAllDeliverySchemes());
						year3 = getCostCenterReportYear(2, ih.getDebtor().getAllDeliverySchemes());
						year4 = getCostCenterReportYear(3, ih.getDebtor().getAllDeliverySchemes());
						year5 = getCostCenterReportYear(4, ih.getDebtor().getAllDeliverySchemes());
						year6 = getCostCenterReportYear(5, ih.getDebtor().getAllDeliverySchemes());
						week1 = getCostCenterReportWeek(0, ih.getDebtor().getAllDeliverySchemes());
						week2 = getCostCenterReportWeek(1, ih.getDebtor().getAllDeliverySchemes());
						week3 = getCostCenterReportWeek(2, ih.getDebtor().getAllDeliverySchemes());
						week4 = getCostCenterReportWeek(3, ih.getDebtor().getAllDeliverySchemes());
						week5 = getCostCenterReportWeek(4, ih.getDebtor().getAllDeliverySchemes());
						week6 = getCostCenterReportWeek(5, ih.getDebtor().getAllDeliverySchemes());
						sbuff = getInvoiceHeaderRecord(ih, laundryBank, envelopeNr, invoiceSeqNr);
						osw.write(sbuff);
						ArrayList childsOfConsolidated = null;

						// A header whose parent ID is its own ID is a consolidated invoice. Its
						// lines come from the children, and each line is re-pointed to its child
						// header. Lines whose child can't be loaded are dropped.
						if (ih.getParentInvoiceHeaderID() == ih.getID()) {

							lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(-1, ih.getID(), isConsolidateLayout2(ih), -18, ih.getDebtor().getLanguage(),
									loadCostReportLines, false);

							if (lines != null && !lines.isEmpty()) {
								childsOfConsolidated = new ArrayList();
								Iterator cihIt = lines.iterator();
								InvoiceHeader child = null;
								InvoiceLine line = null;
								long prevChildID = -1;
								while (cihIt.hasNext()) {
									line = (InvoiceLine) cihIt.next();
									if (prevChildID != line.getInvoiceHeader().getID()) {
										child = pdInvoiceHeader.getInvoiceInfoForStralforsExport(line.getInvoiceHeader().getID());
										prevChildID = line.getInvoiceHeader().getID();
										if (child == null) {
											cihIt.remove();
											continue;
										}
									}
									line.setInvoiceHeader(child);
									if (!childsOfConsolidated.contains(child))
										childsOfConsolidated.add(child);
								}
							}
						} else {
							lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), -1, false, -18, ih.getDebtor().getLanguage(), loadCostReportLines);
							
							if (lines != null && !lines.isEmpty()) {
								Iterator cihIt = lines.iterator();
								InvoiceLine line = null;
								while (cihIt.hasNext()) {
									line = (InvoiceLine) cihIt.next();
									line.setInvoiceHeader(ih);
								}
							}
						}

						
						// Layout-2 consolidated invoices write front-page records first. Their
						// line records then carry part 1 instead of 0.
						if (isConsolidateLayout2(ih)) {
							invoicePart = 1;
							final ArrayList childs = pdInvoiceHeader.getChildFrontPageInfoForStralforsExport(ih.getID(), ih.getDebtor().getLanguage());
							sbuff = getFrontPageRecords(ih, childs, envelopeNr, invoiceSeqNr);
							osw.write(sbuff);
						} else
							invoicePart = 0;
						sbuff = exportAllInvoiceLines(lines, childsOfConsolidated, envelopeNr, invoiceSeqNr, invoicePart);
						osw.write(sbuff);
						sbuff = exportTaxInvoiceLines(ih, envelopeNr, invoiceSeqNr);
						osw.write(sbuff);
						// Appendixes are written for each child of a consolidated invoice, or for
						// the invoice itself. Direct invoices get none.
						if (!isDirectInvoice(ih)) {
							if (ih.getParentInvoiceHeaderID() == ih.getID()) {
								if (childsOfConsolidated != null && !childsOfConsolidated.isEmpty()) {
									InvoiceHeader childs = null;
									for (final Iterator itChild = childsOfConsolidated.iterator(); itChild.hasNext();) {
										childs = (InvoiceHeader) itChild.next();
										sbuff = exportInvoiceApendixes(childs, envelopeNr, invoiceSeqNr, businessUnitSeqNr);
										osw.write(sbuff);
									}
								}
							} else {
									sbuff = exportInvoiceApendixes(ih, envelopeNr, invoiceSeqNr, businessUnitSeqNr);
									osw.write(sbuff);
							}
						}
						sbuff = getInvoiceFooterRecord(envelopeNr, invoiceSeqNr);
						osw.write(sbuff);
					}
					// Every header read is stamped with today's date and taken out of the list,
					// including those with invoice number 0. The external print date is set only
					// if it was already set.
					pdInvoiceHeader.updateInvoiceForStralfors(ih.getID(), ih.getParentInvoiceHeaderID(), currentDate, (ih.getExternalPrintDate()!=null?currentDate:null));
					it.remove();
				}
				// A type-1 pay-by list still open after the last invoice is closed here, before
				// the file trailer.
				if (prevPayByCustomerID != -999 && prevSendInvoiceTo == 1) {
					sbuff = getPayByTrailerRecord(envelopeNr);
					osw.write(sbuff);
					showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr));
				}
				sbuff = getFileTrailerRecord();
				osw.write(sbuff);
				showMessage(logProcessing, res.getString("msgEndProcess") + " " + ABSDateUtils.getDateTime());
			} else {
				showMessage(logProcessing, res.getString("msgNoInvoices"));
			}
		} catch (final IOException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// The target name is rebuilt here because the try block may have left early,
				// before printFileName was used.
				printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";
				File fdest = new File(expDirExtInvoice, printFileName);
				if (isFileRenamed) {
					if (file2 != null && !file2.renameTo(fdest)) {
						ExceptionHandlerServer.addToLogOnly("Could not rename " + file2 + " to " + fdest);
					}
				} else {
					if (file != null && !file.renameTo(fdest)) {
						ExceptionHandlerServer.addToLogOnly("Could not rename " + file + " to " + fdest);
					}
				}
				
				// The rename happens before the streams are closed. On platforms that refuse to
				// rename open files, the rename can fail; that failure is only logged.
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (final Exception ex) {
				ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to rename the files: " + ex + " source: "
						+ (file2 != null ? file2.getAbsolutePath() : "file2=null ") + " destination: " + expDirExtInvoice + "/" + printFileName);
			}
			closeLog(logProcessing);
		}
	}

	
	/**
	 * Builds one "FP" front-page record per child invoice. Children with the same customer number
	 * are treated as one delivered-to group: the running sum is printed only on the last child of
	 * the group and then reset. Example: children for customers 5, 5, 7 print sums blank, 5+5
	 * total, then 7's amount alone. Returns an empty string for a null or empty list.
	 */
	private String getFrontPageRecords(final InvoiceHeader ih, final ArrayList childs, final int envelopeNr, final long invoiceSeqNr) {
		if (childs != null && !childs.isEmpty()) {
			InvoiceHeader child = null;
			InvoiceHeader nextChild = null;
			int invoicePart = 0;
			boolean delToCustChanged = false;
			double delToCustSumAmount = 0;
			final StringBuilder sbuffSB = new StringBuilder();
			for (int cit = 0; cit < childs.size(); cit++) {
				child = (InvoiceHeader) childs.get(cit);
				// The group ends where the next child has a different customer number or one side
				// has no customer. Two adjacent children both without a customer stay in the same
				// group.
				if (cit < childs.size() - 1) {
					nextChild = (InvoiceHeader) childs.get(cit + 1);
					if (nextChild.getCustomer() != null) {
						delToCustChanged = child.getCustomer() == null
								|| nextChild.getCustomer().getNumber() != child.getCustomer().getNumber();
					} else if (child.getCustomer() != null) {
						delToCustChanged = true;
					} else
						delToCustChanged = false;
				} else {
					// The last child always closes its group, so the final running sum is always
					// printed.
					nextChild = null;
					delToCustChanged = true;
				}
				invoicePart = extractSeqNrFromInvoiceNumber(child.getInvoiceNumber());
				// Each child amount is rounded to two decimals before it is summed, so the printed
				// group total is a sum of rounded amounts.
				delToCustSumAmount += ABSNumberUtils.round(child.getPayThisAmount(), 2);
				sbuffSB.append(getFrontPageRecord(ih, child, envelopeNr, invoiceSeqNr, invoicePart, delToCustChanged, delToCustSumAmount));
				if (delToCustChanged)
					delToCustSumAmount = 0;
			}
			return sbuffSB.toString();
		} else
			return "";
	}

	/**
	 * Returns the last three digits of the invoice number as the part number, e.g. 1234005 gives
	 * 5. Numbers up to 999 give 0.
	 */
	private int extractSeqNrFromInvoiceNumber(final long invoiceNumber) {
		int ret = 0;
		if (invoiceNumber <= 999)
			return 0;
		String hlp = formatNumber(invoiceNumber);
		if (hlp != null && hlp.length() > 3) {
			hlp = hlp.substring(hlp.length() - 3, hlp.length());
			try {
				ret = Integer.parseInt(hlp);
			} catch (final NumberFormatException nfe) {
				ExceptionHandlerServer.handleWithLogOnly(nfe, nfe.getMessage());
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Writes one pipe-separated front-page line ending in CRLF. Empty fields keep their separator
	 * so the column count stays fixed whether or not a customer or default business unit is
	 * present.
	 */
	private String getFrontPageRecord(final InvoiceHeader parent, final InvoiceHeader child, final int envelopeNr, final long invoiceSeqNr, final int invoicePart,
			boolean printDelToSumAmount, double delToSumAmount) {
		// Every record written bumps the invoice, plant and pay-by counters; trailer records
		// elsewhere depend on these totals.
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		String sbuff = "FP" + "|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		if (child.getCustomer() != null) {
			sbuff += formatNumber(child.getCustomer().getNumber()) + "|";
			sbuff += formatString(child.getCustomer().getName(), 40) + "|";
		} else {
			sbuff += "|";
			sbuff += "|";
		}
		sbuff += formatString(parent.getInvoiceBusinessUnit().getDescription(), 30) + "|";
		sbuff += formatString(parent.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
		sbuff += formatAmount(child.getPayThisAmount(), false) + "|";
		if (child.getCustomer() != null && child.getCustomer().getDefaultBU() != null) {
			sbuff += formatString(getDescription(child.getCustomer().getDefaultBU().getDivision(), parent.getDebtor().getLanguage()), 30) + "|";
		} else {
			sbuff += "|";
		}
		sbuff += formatString(child.getSplitUpCode(), 12) + "|";
		sbuff += formatString(child.getSplitUpDesc(), 30) + "|";
		// The group total is only filled on the record that closes a delivered-to group; otherwise
		// the last column is left empty.
		sbuff += (printDelToSumAmount ? formatAmount(delToSumAmount, false) : "");
		sbuff += "\r\n";
		return sbuff;
	}

	}
