/*
 * Exports a customer's pending garment dispenser transactions for interface 6. In file mode each
 * transaction becomes a semicolon-separated line in a CSV file, one file per dispenser. When
 * calledFromMsgBroker is set, each becomes a GarmentDispenserTransaction object added to the
 * shared transactionsForMsgBroker list. exportCustomer walks the customer's dispenser
 * configurations, fetches their transactions through the base class, filters them per dispenser,
 * opens the file and calls writeFileForGDTransactions. That method maps each internal transaction
 * type to an outgoing record number, marks the transaction exported and stores it. postConstruct
 * must run first, because it sets the interface range, the file-name timestamp and the subfolder
 * setting.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.dispenser.GarmentDispenserTransaction;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GDExporterInterfaceWnC extends GDExporter {

	/**
	 * Timestamp for export file names, made of year, month, day, hour and minute. It is built once
	 * in postConstruct, so every file this instance writes carries the same value.
	 */
	private String nameDate;
	/**
	 * Value of the GDSUBFOLDERSTRUCTURE system setting. A value of 1 adds interface and
	 * sequence-number subfolders under the customer folder and puts the sequence number in the log
	 * header. Any other value writes all files straight into the DOWNLOAD folder.
	 */
	private int ssSubfolderStructure;
	/**
	 * Exported count from the most recent writeFileForGDTransactions call. That method returns
	 * nothing, so it sets this field in its finally block and exportCustomer reads it right after
	 * each call.
	 */
	private long nrExportedLastWrite;

	/**
	 * Runs the base setup first, then narrows this exporter to one interface and captures the time
	 * and setting values used by every later export on this instance.
	 */
	@Override
	public void postConstruct() throws ServerArchipelException {
		super.postConstruct();
		// Setting typeMin and typeMax to the same value limits the range to interface 6, the
		// number also passed to every dispenser lookup in this class.
		typeMin = 6;
		typeMax = typeMin;
		Calendar cal = ABSCalendar.getInstance();
		// Calendar.MONTH counts from zero, so 1 is added: March gives 2 + 1 = 3. Each part goes
		// through fill2chars before the parts are joined in year, month, day, hour, minute order.
		nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) + ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
				+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));


		// Read only once per instance. A change to the setting after construction is not seen by
		// this object.
		ssSubfolderStructure = systemSettingsAndModulesMgr.getIntSettingValue("GDSUBFOLDERSTRUCTURE");
	}

	/**
	 * Exports transactions for every interface-6 dispenser configuration of the customer. For each
	 * configuration it splits the transactions by dispenser, writes them, and then stores counts
	 * and the export date on the configuration. A configuration with no transactions is logged and
	 * left unchanged.
	 */
	@Override
	public void exportCustomer(Customer customer, PlantProcess plantprocess, ScheduledProcessLogFile log) throws Exception {
		String pathForCustomer = null;
		File dir = null;

		// Only file mode needs a folder. In message broker mode pathForCustomer stays null and no
		// file is opened.
		if (!calledFromMsgBroker) {
			// Folder layout is base path, then customer number, then DOWNLOAD.
			pathForCustomer = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
			dir = new File(pathForCustomer);
			boolean folderCreated = false;
			if (!dir.isDirectory()) {
				folderCreated = dir.mkdirs();
				// mkdirs returns false when it cannot create the folder. The exception ends the
				// export for the whole customer, including any configurations not reached yet.
				if (!folderCreated) {
					throw new Exception("Failed to create file!");
				}
			}
			pathForCustomer = dir.getPath();
		}

		// Each configuration returned here has its own sequence number. That number selects both
		// the transactions and the dispensers handled in one pass of the loop.
		List<CustomerGarmentDispenser> cgds = pdCustomerGarmentDispenser.getAllDispensersForCustomer(customer.getID(), 6);

		for (CustomerGarmentDispenser cgd : cgds) {

			log.addMessageLine(res.getString("msgInterface") + " " + getMsgForInterfaceType(customer.getAssociationType()));
			// Only with the subfolder structure does the header line show the sequence number,
			// matching the extra folder level used for the files.
			if (ssSubfolderStructure == 1)
				log.addMessageLine(" " + cgd.getSequenceNumber());
			log.addMessageLinePlusNewLine("");

			// Transactions are fetched per plant, customer, interface and sequence number, so each
			// configuration gets its own set.
			List<GDTransaction> transactions = super.getCollectionForExport(plantprocess.getPlant().getID(), customer.getID(), cgd.getInterfaceI(), cgd.getSequenceNumber());

			if (transactions == null || transactions.isEmpty()) {
				log.addMessageLinePlusNewLine("	" + res.getString("There_are_no2"));
				// nothing to export for this configuration: continue with the next one
				continue;
			} else {

				// Sums the exported counts over all dispensers of this configuration. It is used
				// below to work out the error count.
				int nrTransExported = 0;

				// Loads the dispensers of this configuration. Each one gets its own file in file
				// mode.
				List<GarmentDispenser> garmentDispensers = pdGarmentDispenser.getGarmentDispenserForCustomer(customer.getID(), 6, cgd.getSequenceNumber());

				for (GarmentDispenser garmentDispenser : garmentDispensers) {

					// A transaction with no dispenser code passes the code test for every
					// dispenser and so lands in each dispenser's list. Communication type 0 only
					// matches file mode and type 1 only matches message broker mode; a dispenser
					// with any other type receives nothing.
					List<GDTransaction> transactionsForGD = transactions.stream()
							.filter(trans -> (trans.getGarmentDispenserCode() == null || trans.getGarmentDispenserCode().equals(garmentDispenser.getCode())) && ((garmentDispenser.getCommunicationType() == 0 && !calledFromMsgBroker)
									|| (garmentDispenser.getCommunicationType() == 1 && calledFromMsgBroker)))
							.collect(Collectors.toList());

					if (transactionsForGD == null || transactionsForGD.isEmpty()) {
						log.addMessageLinePlusNewLine("	" + res.getString("There_are_no22") + " " + garmentDispenser.getCode());
					} else {

						String fileName = null;

						if (!calledFromMsgBroker) {

							String filePath = pathForCustomer;
							// With the subfolder structure, files go to
							// DOWNLOAD/<interface>/<sequence number> below the customer folder.
							if (ssSubfolderStructure == 1)
								filePath += (File.separatorChar + cgd.getInterfaceI() + File.separatorChar + cgd.getSequenceNumber());

							dir = new File(filePath);
							boolean folderCreated = false;
							// Each dispenser may need the folder, so its existence is checked
							// again. A failure aborts the customer export as above.
							if (!dir.isDirectory()) {
								folderCreated = dir.mkdirs();
								if (!folderCreated) {
									throw new Exception("Failed to create file (" + filePath + ")");
								}
							}

							// For dispenser code A1 the name is Exp2WNC_A1_ followed by nameDate
							// and .csv. Two runs in the same minute therefore give the same name.
							fileName = filePath + File.separatorChar + "Exp2WNC_" + (garmentDispenser != null ? garmentDispenser.getCode() : "XXX") + "_" + nameDate + ".csv";

							try {
								// The writer goes into the inherited file field, which
								// writeFileForGDTransactions receives as a parameter. Output is
								// written with the ASCII charset held in asciiCharset.
								file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
							} catch (Exception ex) {
								// An open failure is logged and handed to the exception handler.
								// The loop then carries on with the write call.
								log.addMessageLinePlusNewLine("	" + res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
								ExceptionHandlerServer.handle(ex);
							}
						}

						// The read counter starts at 0 for each dispenser, so the counts logged
						// per file cover only that dispenser's transactions.
						writeFileForGDTransactions(transactionsForGD, log, customer, file, exportSecondary, 0, fileName, cgd.getSequenceNumber());
						// Reads the count published by the finally block of the write method, so
						// the value is current even when that method hit an exception.
						nrTransExported += nrExportedLastWrite;

						if (!calledFromMsgBroker) {
							// Closing per dispenser means each file is complete before the next
							// dispenser's file is opened. A close failure is logged and the loop
							// continues.
							if (file != null) {
								try {
									file.flush();
									file.close();
								} catch (Exception e) {
									log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "... " + res.getString("proxyPL_Message200") + " " + fileName + "	" + e.getMessage()
											+ "\r\n" + res.getString("msgFailedExportGD"));
									ExceptionHandlerServer.handle(e);
								}
							}
						}
					}
				}

				// Statistics are stored per configuration. For example, 10 fetched transactions
				// with 7 exported store 7 as exported and 10 - 7 = 3 as errors. That difference
				// also includes type 90 transactions, which are never counted as exported.
				cgd.setLastExport(Date.valueOf(LocalDate.now()));
				cgd.setNumberTransExported(nrTransExported);
				cgd.setNumberErrors(transactions.size() - nrTransExported);

				pdCustomerGarmentDispenser.store(cgd);
			}
		}
	}

	@Override
	public String getMsgForInterfaceType(int type) {
		return res.getString("msgInterfaceWalkNCloset");
	}

	/**
	 * Handles one dispenser's transactions in list order. Type 90 transactions are only collected;
	 * every other transaction goes through the type switch, gets an export date and is stored.
	 * Lookup failures and a missing product code skip both writing and storing, so the transaction
	 * stays as it was. Errors are logged and counted rather than thrown. IO and server exceptions
	 * end the loop early, and the caught exception is logged.
	 */
	private void writeFileForGDTransactions(List<GDTransaction> transactions, ScheduledProcessLogFile log, Customer customer, BufferedWriter file, boolean exportSecondary, long nrTransactionRead,
			String fileName, int dispenserSeqNumber) throws ServerArchipelException {

		long nrErrors = 0;
		long nrTransExported = 0;
		// Collects the IDs of type 90 transactions. They are marked exported in one call after the
		// loop.
		ArrayList<Long> gdNATransactions = new ArrayList<Long>();

		try {

			Iterator<GDTransaction> it2 = transactions.iterator();
			while (it2.hasNext()) {

				GDTransaction gdTrans = it2.next();
				// Null entries are skipped and do not count as read, exported or errors.
				if (gdTrans != null) {

					// type 90 transactions are not written, only marked as exported afterwards
					if (gdTrans.getGdTransactionType() == 90) {
						gdNATransactions.add(gdTrans.getID());
						continue;
					}

					// A dispenser ID of 0 means no lookup took place. In that case writeInFile
					// follows the export mode and the secondary ID is not used.
					long dispenserId = 0;
					// The lookup keys are customer, interface 6, the configuration's sequence
					// number and the dispenser code. That is four key columns, which matches the
					// count of 4 passed along.
					if (gdTrans.getGarmentDispenserCode() != null && !"".equals(gdTrans.getGarmentDispenserCode())) {
						try {
							String[] fieldNames = { "CUSTOMER_ID", "INTERFACE", "SEQUENCENUMBER", "CODE" };
							Object[] values = { customer.getID(), 6, dispenserSeqNumber, gdTrans.getGarmentDispenserCode() };

							dispenserId = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", 4, fieldNames, values);
						} catch (ExhaustedResultSetException e) {
							log.addMessageLinePlusNewLine("	" + res.getString("No_garment_dispenser") + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}
					}

					// This object is only filled and used in message broker mode. In file mode it
					// is discarded.
					GarmentDispenserTransaction gdt = new GarmentDispenserTransaction();
					gdt.setSenderID("ABS");
					// With customer number 123 and dispenser code A1 the receiver is 123_A1.
					// Without a code it is 123_XXX.
					gdt.setReceiverID(gdTrans.getGarmentDispenserCode() == null ? customer.getNumber() + "_XXX" : customer.getNumber() + "_" + gdTrans.getGarmentDispenserCode());
					boolean bUseSecondayID = false;

					boolean writeInFile = !calledFromMsgBroker;

					// The dispenser's communication type overrides the default: type 0 writes to
					// file, any other type does not. Each branch below needs the run mode and
					// writeInFile to agree. When they differ, no record is produced, but the
					// transaction is still marked exported and counted.
					if (dispenserId > 0) {
						GarmentDispenser gd = new GarmentDispenser(dispenserId);
						if (gd != null) {
							pdGarmentDispenser.loadInfo(gd);
							bUseSecondayID = gd.isUseSecondaryID();

							writeInFile = gd.getCommunicationType() == 0 ? true : false;

						}
					}

					// Maps internal types to outgoing record numbers. 10 and 14 become 30, 11
					// becomes 32, 12 becomes 31, 20 becomes 50, 21 becomes 51 and 22 becomes 52.
					// Further, 24 becomes 70, 30 becomes 10, 32 becomes 11, 33 becomes 12, 40
					// becomes 20, 41 becomes 22, 42 becomes 21 and 92 becomes 200.
					switch (gdTrans.getGdTransactionType()) {
					case 10:
					case 11:
					case 14:
						// Records go out only when the dummy-for-pool flag is present and false. A
						// null or true flag skips the output, but the transaction is still marked
						// exported and counted.
						if (gdTrans.isDummyForPool() != null && !(gdTrans.isDummyForPool().booleanValue())) {

							if (calledFromMsgBroker && !writeInFile) {
								gdt.setID(gdTrans.getID());
								gdt.setGdTransactionType(gdTrans.getGdTransactionType());
								gdt.setTransactionNumber((gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14 ? 30 : 32));
								gdt.setCustomerNumber(customer.getNumber());
								gdt.setWearerNumber(gdTrans.getWearerNumber());
								gdt.setWearerName(gdTrans.getWearerName());
								gdt.setGarmentDispenserCode(gdTrans.getGarmentDispenserCode());

								// Only M maps to 0. Any other value, null included, maps to 1.
								gdt.setSex("M".equals(gdTrans.getSex()) ? "0" : "1");
								// The message carries the item's personalized flag. The file
								// record below has a fixed 0 in that column instead.
								gdt.setPersonalizedItem(gdTrans.isPersonalizedItem() ? 1 : 0);

								gdt.setCardNumber(gdTrans.getCardNumber());
								gdt.setWearerFirstName(gdTrans.getWearerFirstName());
								gdt.setDepartmentNumber(gdTrans.getDepartmentNumber());
								gdt.setCostCenterCode(gdTrans.getCostCenterCode());

								// Dates on or after getABSMaxDate are left out. The same check is
								// used for the inactive date and for both date columns in the file
								// record.
								if (gdTrans.getWearerDateActive() != null && ABSDateUtils.compareSQLDates(gdTrans.getWearerDateActive(), ABSDateUtils.getABSMaxDate()) < 0)
									gdt.setWearerDateActive(gdTrans.getWearerDateActive());

								if (gdTrans.getWearerDateInactive() != null && ABSDateUtils.compareSQLDates(gdTrans.getWearerDateInactive(), ABSDateUtils.getABSMaxDate()) < 0)
									gdt.setWearerDateInactive(gdTrans.getWearerDateInactive());

								// Only a positive credit is passed on. Zero or negative credit
								// leaves the field unset.
								if (gdTrans.getCredit() > 0)
									gdt.setCredit(gdTrans.getCredit());
								gdt.setFunctionCode(gdTrans.getFunctionCode());

								transactionsForMsgBroker.add(gdt);

							} else if (!calledFromMsgBroker && writeInFile) {
								// Column order: record number, ID, customer number, wearer number,
								// wearer name, dispenser code, sex, then a fixed 0. Optional
								// columns that follow write an empty value but always their
								// separator, so every line has the same column positions.
								file.write(((gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14 ? "30;" : "32;")) + gdTrans.getID()
										+ ";" + customer.getNumber() + ";" + gdTrans.getWearerNumber() + ";" + gdTrans.getWearerName() + ";" + gdTrans.getGarmentDispenserCode() + ";");

								file.write(("M".equals(gdTrans.getSex()) ? "0;" : "1;"));
								file.write("0;");

								if (gdTrans.getCardNumber() != null)
									file.write(gdTrans.getCardNumber());
								file.write(";");

								if (gdTrans.getWearerFirstName() != null)
									file.write(gdTrans.getWearerFirstName());
								file.write(";");

								if (gdTrans.getDepartmentNumber() > 0)
									file.write("" + gdTrans.getDepartmentNumber());
								file.write(";");

								if (gdTrans.getCostCenterCode() != null)
									file.write("" + gdTrans.getCostCenterCode());
								file.write(";");

								if (gdTrans.getWearerDateActive() != null && ABSDateUtils.compareSQLDates(gdTrans.getWearerDateActive(), ABSDateUtils.getABSMaxDate()) < 0)
									file.write("" + gdTrans.getWearerDateActive().toString());
								file.write(";");

								if (gdTrans.getWearerDateInactive() != null && ABSDateUtils.compareSQLDates(gdTrans.getWearerDateInactive(), ABSDateUtils.getABSMaxDate()) < 0)
									file.write(gdTrans.getWearerDateInactive().toString());
								file.write(";");

								if (gdTrans.getCredit() > 0)
									file.write("" + gdTrans.getCredit());
								file.write(";");

								if (gdTrans.getFunctionCode() != null)
									file.write("" + gdTrans.getFunctionCode());
								file.write(";");

								file.write("\r\n");
							}
						}

						// Set whether or not a record was produced, so the transaction is not
						// picked up again.
						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 12:

						// Record 31 carries only the ID, the customer number and the wearer
						// number.
						if (calledFromMsgBroker && !writeInFile) {
							gdt.setID(gdTrans.getID());
							gdt.setGdTransactionType(gdTrans.getGdTransactionType());
							gdt.setTransactionNumber(31);
							gdt.setCustomerNumber(customer.getNumber());
							gdt.setWearerNumber(gdTrans.getWearerNumber());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {
							file.write("31;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getWearerNumber() + "\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 20:

						// The item is looked up first as a unique item. If that lookup throws, it
						// is tried as a ragged item. With an empty primary ID neither lookup runs
						// and both stay null.
						UniqueItem ui = null;
						RaggedItem rag = null;
						if (gdTrans.getPrimaryID() != null && !"".equals(gdTrans.getPrimaryID())) {
							try {
								ui = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
							} catch (Exception e) {
								rag = pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());

								// A missing item is an error only when exportSecondary is set.
								// Otherwise the transaction goes on with both items null, and the
								// secondary-ID checks below are skipped.
								if (rag == null && exportSecondary) {
									log.addMessageLinePlusNewLine("	" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
									nrErrors++;
									continue;
								}
							}
						}

						// The transaction's own secondary ID wins. The item's value is only used
						// when the transaction has none.
						String secondaryID = "";
						secondaryID = gdTrans.getSecondaryID();

						if (bUseSecondayID && ui != null) {
							// A dispenser that uses secondary IDs needs one from either the
							// transaction or the unique item. When both are empty the line is
							// counted as an error and the transaction is not stored.
							if ((secondaryID == null || "".equals(secondaryID)) && (ui.getSecondaryID() == null || "".equals(ui.getSecondaryID()))) {
								log.addMessageLinePlusNewLine("	" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}

							if (secondaryID == null || "".equals(secondaryID)) {
								secondaryID = ui.getSecondaryID();
							}
						}

						if (bUseSecondayID && rag != null) {
							// Same rule as for unique items, applied when the item was found as a
							// ragged item.
							if ((secondaryID == null || "".equals(secondaryID)) && (rag.getSecondaryID() == null || "".equals(rag.getSecondaryID()))) {
								log.addMessageLinePlusNewLine("	" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}

							if (secondaryID == null || "".equals(secondaryID)) {
								secondaryID = rag.getSecondaryID();
							}
						}

						if (calledFromMsgBroker && !writeInFile) {
							gdt.setID(gdTrans.getID());
							gdt.setGdTransactionType(gdTrans.getGdTransactionType());
							gdt.setTransactionNumber(50);

							// With secondary IDs in use, the secondary ID goes into the primary
							// field and the secondary field stays empty. Otherwise the primary ID
							// goes first and the secondary ID, if any, goes in its own field.
							if (bUseSecondayID && secondaryID != null)
								gdt.setPrimaryID(secondaryID);
							else
								gdt.setPrimaryID((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));

							if (secondaryID != null && !"".equals(secondaryID) && !bUseSecondayID)
								gdt.setSecondaryID(secondaryID);

							// The encoding is inverted: a personalized item is sent as 0 and a
							// non-personalized one as 1. The customer-owned flag below follows the
							// same pattern.
							if (gdTrans.isPersonalizedItem())
								gdt.setPersonalizedItem(0);
							else
								gdt.setPersonalizedItem(1);

							gdt.setProductCode(gdTrans.getProductCode());
							gdt.setSizeCode(gdTrans.getSizeCode());
							gdt.setCustomerNumber(customer.getNumber());

							// A wearer number is only sent for personalized items with a positive
							// wearer number.
							if (gdTrans.getWearerNumber() > 0 && gdTrans.isPersonalizedItem())
								gdt.setWearerNumber(gdTrans.getWearerNumber());

							gdt.setGarmentDispenserCode(gdTrans.getGarmentDispenserCode());

							if (gdTrans.isCustomerOwned())
								gdt.setCustomerOwned(0);
							else
								gdt.setCustomerOwned(1);

							gdt.setLastIssueDate(gdTrans.getLastIssueDate());

							// A washing count of zero is sent. Only negative counts are left out.
							if (gdTrans.getNumberOfWashings() >= 0)
								gdt.setNumberOfWashings(gdTrans.getNumberOfWashings());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {
							// Column order for record 50: ID, primary or secondary ID, secondary
							// ID, personalized flag, product, size, customer, wearer, dispenser
							// code, customer-owned flag, last issue date, washings.
							file.write("50;" + gdTrans.getID() + ";");

							if (bUseSecondayID && secondaryID != null)
								file.write(secondaryID);
							else
								file.write((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));
							file.write(";");

							if (secondaryID != null && !"".equals(secondaryID) && !bUseSecondayID)
								file.write(secondaryID);
							file.write(";");

							if (gdTrans.isPersonalizedItem())
								file.write("0;");
							else
								file.write("1;");

							file.write(gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";" + customer.getNumber() + ";");

							if (gdTrans.getWearerNumber() > 0 && gdTrans.isPersonalizedItem())
								file.write("" + gdTrans.getWearerNumber());
							file.write(";");
							file.write(gdTrans.getGarmentDispenserCode() + ";");

							if (gdTrans.isCustomerOwned())
								file.write("0;");
							else
								file.write("1;");

							file.write(gdTrans.getLastIssueDate() + ";");

							if (gdTrans.getNumberOfWashings() >= 0)
								file.write("" + gdTrans.getNumberOfWashings());
							file.write(";");

							file.write("\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 21:
					case 22:

						// Uses the same item lookup and secondary-ID rules as type 20. Only the
						// ID, the identifier and the customer number go out.
						UniqueItem ui1 = null;
						RaggedItem rag1 = null;

						if (gdTrans.getPrimaryID() != null && !"".equals(gdTrans.getPrimaryID())) {
							try {
								ui1 = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
							} catch (Exception e) {
								rag1 = pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());

								if (rag1 == null && exportSecondary) {
									log.addMessageLinePlusNewLine("	" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
									nrErrors++;
									continue;
								}
							}
						}

						String secondaryID1 = "";
						secondaryID1 = gdTrans.getSecondaryID();

						if (bUseSecondayID && ui1 != null) {
							if ((secondaryID1 == null || "".equals(secondaryID1)) && (ui1.getSecondaryID() == null || "".equals(ui1.getSecondaryID()))) {
								log.addMessageLinePlusNewLine("	" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}

							if (secondaryID1 == null || "".equals(secondaryID1))
								secondaryID1 = ui1.getSecondaryID();
						}

						if (bUseSecondayID && rag1 != null) {
							if ((secondaryID1 == null || "".equals(secondaryID1)) && (rag1.getSecondaryID() == null || "".equals(rag1.getSecondaryID()))) {
								log.addMessageLinePlusNewLine("	" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}

							if (secondaryID1 == null || "".equals(secondaryID1)) {
								secondaryID1 = rag1.getSecondaryID();
							}
						}

						if (calledFromMsgBroker && !writeInFile) {
							gdt.setGdTransactionType(gdTrans.getGdTransactionType());
							gdt.setID(gdTrans.getID());
							if (gdTrans.getGdTransactionType() == 21)
								gdt.setTransactionNumber(51);
							else
								gdt.setTransactionNumber(52);

							if (bUseSecondayID && secondaryID1 != null)
								gdt.setPrimaryID(secondaryID1);
							else
								gdt.setPrimaryID((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));
							gdt.setCustomerNumber(customer.getNumber());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {
							// Only types 21 and 22 reach this case, so exactly one of the two
							// prefixes is written.
							if (gdTrans.getGdTransactionType() == 21)
								file.write("51;");
							if (gdTrans.getGdTransactionType() == 22)
								file.write("52;");
							file.write(gdTrans.getID() + ";");

							if (bUseSecondayID && secondaryID1 != null)
								file.write(secondaryID1);
							else
								file.write((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));
							file.write(";");

							file.write(customer.getNumber() + ";");
							file.write("\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 24:

						// No item lookup happens for record 70. The secondary ID comes straight
						// from the transaction whenever the dispenser uses secondary IDs.
						if (calledFromMsgBroker && !writeInFile) {
							gdt.setID(gdTrans.getID());
							gdt.setTransactionNumber(70);

							if (bUseSecondayID && gdTrans.getSecondaryID() != null)
								gdt.setPrimaryID(gdTrans.getSecondaryID());
							else
								gdt.setPrimaryID((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));

							gdt.setCustomerNumber(customer.getNumber());
							gdt.setBatchNumber(gdTrans.getBatchNumber());
							gdt.setBatchDate(gdTrans.getBatchDate());
							gdt.setProductCode(gdTrans.getProductCode());
							gdt.setSizeCode(gdTrans.getSizeCode());
							gdt.setNumberOfWashings(gdTrans.getNumberOfWashings());

							if (gdTrans.isPersonalizedItem())
								gdt.setPersonalizedItem(0);
							else
								gdt.setPersonalizedItem(1);

							if (gdTrans.getWearerNumber() > 0)
								gdt.setWearerNumber(gdTrans.getWearerNumber());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {

							file.write("70;" + gdTrans.getID() + ";");

							if (bUseSecondayID && gdTrans.getSecondaryID() != null)
								file.write(gdTrans.getSecondaryID());
							else
								file.write((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));

							// After the identifier come customer, batch number, batch date,
							// product, size and washing count. Then the personalized flag and the
							// wearer number follow, the wearer number only when it is positive.
							file.write(";" + customer.getNumber() + ";" + gdTrans.getBatchNumber() + ";" + gdTrans.getBatchDate() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";"
									+ gdTrans.getNumberOfWashings() + ";");

							if (gdTrans.isPersonalizedItem())
								file.write("0;");
							else
								file.write("1;");

							if (gdTrans.getWearerNumber() > 0)
								file.write(String.valueOf(gdTrans.getWearerNumber()));
							file.write(";");

							file.write("\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 30:

						// Product records need a product code. Without one the line is an error,
						// and the continue skips the store, so the transaction stays pending.
						if (gdTrans.getProductCode() != null && !"".equals(gdTrans.getProductCode())) {

							// The image code is fetched before the mode check, so the lookup runs
							// even when the dispenser's mode means no record is produced.
							String imageCode = pdImage.getImageCodeForProduct(gdTrans.getProductCode());

							if (calledFromMsgBroker && !writeInFile) {

								gdt.setID(gdTrans.getID());
								gdt.setGdTransactionType(gdTrans.getGdTransactionType());
								gdt.setTransactionNumber(10);
								gdt.setCustomerNumber(customer.getNumber());
								gdt.setProductCode(gdTrans.getProductCode());
								gdt.setProductDescription(gdTrans.getProductDescription());
								gdt.setSizeCode(gdTrans.getSizeCode());
								gdt.setImageCode(imageCode);

								transactionsForMsgBroker.add(gdt);
							} else if (!calledFromMsgBroker && writeInFile) {

								file.write("10;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getProductDescription() + ";" + gdTrans.getSizeCode()
										+ ";");
								file.write(imageCode + ";");
								file.write("\r\n");
							}

							gdTrans.setStatus(statusExported);
							nrTransExported++;
						} else {
							log.addMessageLinePlusNewLine("	" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}
						break;

					case 32:

						if (gdTrans.getProductCode() != null && !"".equals(gdTrans.getProductCode())) {

							if (calledFromMsgBroker && !writeInFile) {

								gdt.setID(gdTrans.getID());
								gdt.setGdTransactionType(gdTrans.getGdTransactionType());
								gdt.setTransactionNumber(11);
								gdt.setCustomerNumber(customer.getNumber());
								gdt.setProductCode(gdTrans.getProductCode());

								transactionsForMsgBroker.add(gdt);
							} else if (!calledFromMsgBroker && writeInFile) {
								file.write("11;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + "\r\n");
							}

							gdTrans.setStatus(statusExported);
							nrTransExported++;
						} else {
							log.addMessageLinePlusNewLine("	" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}
						break;

					case 33:

						if (gdTrans.getProductCode() != null && !"".equals(gdTrans.getProductCode())) {

							// The size sequence number comes from the product and size codes. A
							// value of 0 or less is treated as unknown.
							int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(gdTrans.getProductCode(), gdTrans.getSizeCode());

							if (calledFromMsgBroker && !writeInFile) {

								gdt.setID(gdTrans.getID());
								gdt.setGdTransactionType(gdTrans.getGdTransactionType());
								gdt.setTransactionNumber(12);
								gdt.setProductCode(gdTrans.getProductCode());
								gdt.setSizeCode(gdTrans.getSizeCode());
								// Without a positive sequence number the message also omits the
								// customer number. The file line keeps both columns, leaving the
								// sequence column empty.
								if (sequenceNumber > 0) {
									gdt.setCustomerNumber(customer.getNumber());
									gdt.setSizeSequence(sequenceNumber);
								}

								transactionsForMsgBroker.add(gdt);
							} else if (!calledFromMsgBroker && writeInFile) {

								file.write("12;" + gdTrans.getID() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";");

								if (sequenceNumber > 0)
									file.write(sequenceNumber + ";" + customer.getNumber() + ";" + "\r\n");
								else
									file.write(";" + customer.getNumber() + ";" + "\r\n");

							}

							gdTrans.setStatus(statusExported);
							nrTransExported++;
						} else {
							log.addMessageLinePlusNewLine("	" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}
						break;

					case 40:

						// When the function has no description for this customer, the function
						// code itself is sent as the description.
						String functionDesc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(customer.getID(), gdTrans.getFunctionCode());

						if (calledFromMsgBroker && !writeInFile) {
							gdt.setID(gdTrans.getID());
							gdt.setGdTransactionType(gdTrans.getGdTransactionType());
							gdt.setTransactionNumber(20);
							gdt.setCustomerNumber(customer.getNumber());
							gdt.setFunctionCode(gdTrans.getFunctionCode());
							if (functionDesc != null)
								gdt.setFunctionDescription(functionDesc);
							else
								gdt.setFunctionDescription(gdTrans.getFunctionCode());
							gdt.setProductCode(gdTrans.getProductCode());
							gdt.setCredit(gdTrans.getCredit());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {
							file.write("20;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";");

							if (functionDesc != null)
								file.write(functionDesc + ";");
							else
								file.write(gdTrans.getFunctionCode() + ";");

							file.write((gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "") + ";" + gdTrans.getCredit() + ";" + "\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 41:

						// Type 41 goes out as record 22 and type 42 as record 21. The layout
						// matches record 20.
						String functionDsc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(customer.getID(), gdTrans.getFunctionCode());

						if (calledFromMsgBroker && !writeInFile) {
							gdt.setID(gdTrans.getID());
							gdt.setGdTransactionType(gdTrans.getGdTransactionType());
							gdt.setTransactionNumber(22);
							gdt.setCustomerNumber(customer.getNumber());
							gdt.setFunctionCode(gdTrans.getFunctionCode());
							if (functionDsc != null)
								gdt.setFunctionDescription(functionDsc);
							else
								gdt.setFunctionDescription(gdTrans.getFunctionCode());
							gdt.setProductCode(gdTrans.getProductCode());
							gdt.setCredit(gdTrans.getCredit());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {
							file.write("22;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";");

							if (functionDsc != null)
								file.write(functionDsc + ";");
							else
								file.write(gdTrans.getFunctionCode() + ";");

							file.write((gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "") + ";" + gdTrans.getCredit() + ";" + "\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 42:

						if (calledFromMsgBroker && !writeInFile) {
							gdt.setID(gdTrans.getID());
							gdt.setGdTransactionType(gdTrans.getGdTransactionType());
							gdt.setTransactionNumber(21);
							gdt.setCustomerNumber(customer.getNumber());
							gdt.setFunctionCode(gdTrans.getFunctionCode());
							gdt.setProductCode(gdTrans.getProductCode());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {
							file.write("21;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";" + (gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "") + ";"
									+ "\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					case 92:

						// Record 200 carries the identifier and the transaction's creation date.
						// The identifier uses the secondary-ID rule from record 70.
						if (calledFromMsgBroker && !writeInFile) {
							gdt.setID(gdTrans.getID());
							gdt.setTransactionNumber(200);

							if (bUseSecondayID && gdTrans.getSecondaryID() != null)
								gdt.setPrimaryID(gdTrans.getSecondaryID());
							else
								gdt.setPrimaryID((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));

							gdt.setCreationDate(gdTrans.getCreationDate());
							gdt.setCustomerNumber(customer.getNumber());

							transactionsForMsgBroker.add(gdt);
						} else if (!calledFromMsgBroker && writeInFile) {
							file.write("200;" + gdTrans.getID() + ";");

							if (bUseSecondayID && gdTrans.getSecondaryID() != null)
								file.write(gdTrans.getSecondaryID());
							else
								file.write((gdTrans.getPrimaryID() != null ? gdTrans.getPrimaryID() : ""));

							file.write(";" + gdTrans.getCreationDate().toString() + ";" + customer.getNumber() + ";");

							file.write("\r\n");
						}

						gdTrans.setStatus(statusExported);
						nrTransExported++;
						break;

					default:
						// Unknown types are logged at priority 5 and get the GD status with code
						// 60 instead of the exported status. They are not counted as exported or
						// as errors, so they appear in the ignored count.
						String msg = "	" + res.getString("Transaction_not") + "  - " + "transaction type : " + gdTrans.getGdTransactionType() + "." + res.getString("Line_not_exported");
						int priority = 5;
						log.addMessageLinePlusNewLine(msg, priority);
						gdTrans.setStatus(new Status(appServerCache.getStatusID("GD", "60", ServerSessionMgr.getCurrentSession().getLocale())));
						break;
					}

					try {
						// The read counter goes up before the store. A failed store therefore
						// counts both as read and as an error, even if the transaction was counted
						// as exported above.
						gdTrans.setExportDate(Date.valueOf(LocalDate.now()));
						nrTransactionRead++;
						pdGDTransaction.store(gdTrans);
					} catch (Exception e) {
						log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
						nrErrors++;
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
				}
			}

			// Transactions that were read but neither exported nor counted as errors are reported
			// as ignored. For example, 5 read, 4 exported and 0 errors give 1 ignored, such as one
			// unknown type.
			long nrTransactionsIgnored = nrTransactionRead - nrTransExported - nrErrors;

			log.addMessageLinePlusNewLine(">" + nrTransactionRead + res.getString("msgTransactionRead") + " " + nrTransExported + res.getString("transactions_exported") + " " + nrTransactionsIgnored
					+ " " + res.getString("msgTransactionsIgnored") + " " + nrErrors + " " + res.getString("errors_encountered_"));

			log.addMessageLinePlusNewLine("");
			log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
			log.addMessageLinePlusNewLine("");

			// Type 90 transactions are marked exported for this customer and interface 6 only
			// after the loop finishes. An exception during the loop skips this step.
			if (gdNATransactions != null && !gdNATransactions.isEmpty()) {
				pdGDTransaction.setNAGDTransactionsExported(customer.getID(), gdNATransactions, 6);
			}

		} catch (ServerArchipelException | IOException e) {
			// IO and server errors are logged, not rethrown. Transactions after the failing one
			// keep their old status, and the caller goes on with the next dispenser.
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSStringUtils.getPrintStackTrace(0, -1));
			log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
		} finally {
			// Runs even after an exception, so the caller always reads the count from this call
			// and never one left over from an earlier dispenser.
			nrExportedLastWrite = nrTransExported;
		}

	}
}
