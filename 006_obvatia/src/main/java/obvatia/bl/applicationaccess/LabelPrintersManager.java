/*
 * Every label builder starts with header and then appends NAME=value lines through field, fetching
 * codes, primary IDs and customer or client names with one SqlRunner query each.
 * printLabelOnServer picks the builder by the queue's class and label type and writes the text
 * under a name from LabelPrintersManagerCommon. It then always records the outcome, either in a
 * transaction of its own through markPrintedAndCommit or in the caller's through
 * actionsAfterPrintLabelDirectly. Write and marking errors are only logged, so printing never
 * throws to its caller.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Makes the data of a label for the label printer (one FIELD=VALUE line per field, the layout and
 * the number of copies first) and prints labels on the server by writing that data as a file
 * into the printer's print directory, where the label engine picks it up. A printed label is
 * marked processed (status 2), a failed one status 3.
 */
@Service
public class LabelPrintersManager extends GenericService {

	/**
	 * Every field line ends with carriage return and line feed, the last one included.
	 */
	private static final String NL = "\r\n";

	/**
	 * Lines come out in a fixed order: LAYOUT, PRINTER, COPIES, LABELTYPE, then the optional
	 * fields, with STATION last. An optional field whose reference is null is left out entirely
	 * rather than written empty.
	 */
	public StringBuilder getLineToPrintLabel(PrintQueue printQueue, LabelPrinter labelPrinter) throws ServerArchipelException {
		// A missing layout is passed as -1, which header writes as an empty LAYOUT value.
		StringBuilder line = header(labelPrinter, printQueue.getLabelLayout() == null ? -1 : printQueue.getLabelLayout().getID(),
				printQueue.getQuantity());
		field(line, "LABELTYPE", String.valueOf(printQueue.getLabelType()));
		if (printQueue.getUniqueItem() != null) {
			field(line, "PRIMARYID", SqlRunner.first("select PRIMARYID from UNIQUEITEM where UNIQUEITEM_ID = ?", rs -> rs.getString(1),
					printQueue.getUniqueItem().getID()));
		}
		if (printQueue.getProduct() != null) {
			field(line, "PRODUCT", code("PRODUCT", printQueue.getProduct().getID()));
		}
		if (printQueue.getSizeDefinition() != null) {
			field(line, "SIZE", code("SIZEDEFINITION", printQueue.getSizeDefinition().getID()));
		}
		if (printQueue.getFinishingMethod() != null) {
			field(line, "FINISHINGMETHOD", code("FINISHINGMETHOD", printQueue.getFinishingMethod().getID()));
		}
		if (printQueue.getCustomer() != null) {
			field(line, "CUSTOMER", SqlRunner.first("select CUSTOMERNUMBER || ' ' || NAME from CUSTOMER where CUSTOMER_ID = ?", rs -> rs.getString(1),
					printQueue.getCustomer().getID()));
		}
		// A sequence number of 0 or less counts as none and gives no SEQUENCE line.
		if (printQueue.getGarmentSequenceNumber() > 0) {
			field(line, "SEQUENCE", String.valueOf(printQueue.getGarmentSequenceNumber()));
		}
		field(line, "STATION", printQueue.getStationNumber());
		return line;
	}

	/**
	 * The label of an OR pack (label types 6, 7, 9 and 10): the pack's product and customer.
	 */
	public StringBuilder getLineToPrintLabelORS(PrintQueue printQueue, LabelPrinter labelPrinter) throws ServerArchipelException {
		// Here the product code goes under PACK, not PRODUCT, and there are no unique item, size
		// or finishing lines.
		StringBuilder line = header(labelPrinter, printQueue.getLabelLayout() == null ? -1 : printQueue.getLabelLayout().getID(),
				printQueue.getQuantity());
		field(line, "LABELTYPE", String.valueOf(printQueue.getLabelType()));
		if (printQueue.getProduct() != null) {
			field(line, "PACK", code("PRODUCT", printQueue.getProduct().getID()));
		}
		if (printQueue.getCustomer() != null) {
			field(line, "CUSTOMER", SqlRunner.first("select CUSTOMERNUMBER || ' ' || NAME from CUSTOMER where CUSTOMER_ID = ?", rs -> rs.getString(1),
					printQueue.getCustomer().getID()));
		}
		if (printQueue.getIssueDate() != null) {
			field(line, "ISSUEDATE", printQueue.getIssueDate().toString());
		}
		field(line, "STATION", printQueue.getStationNumber());
		return line;
	}

	/**
	 * The label of a residential item: its code and the client's name.
	 */
	public StringBuilder getLineToPrintLabel(PrintQueueResidentialItem item, LabelPrinter labelPrinter) throws ServerArchipelException {
		// Residential labels get no LABELTYPE line, while PATCHING and STATION are always present.
		StringBuilder line = header(labelPrinter, item.getLabelLayout() == null ? -1 : item.getLabelLayout().getID(), item.getQuantity());
		if (item.getUniqueResidentialItem() != null) {
			field(line, "PRIMARYID", SqlRunner.first("select PRIMARYID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?",
					rs -> rs.getString(1), item.getUniqueResidentialItem().getID()));
		}
		if (item.getClient() != null) {
			field(line, "CLIENT", SqlRunner.first("select CLIENTNUMBER || ' ' || NAME from CLIENT where CLIENT_ID = ?", rs -> rs.getString(1),
					item.getClient().getID()));
		}
		field(line, "PATCHING", String.valueOf(item.getPatching()));
		field(line, "STATION", item.getStationNumber());
		return line;
	}

	/**
	 * Writes the label into the printer's print directory and marks it printed; with
	 * commitTransaction the marking is committed at once. A label that cannot be written is
	 * marked failed.
	 */
	public void printLabelOnServer(IPrintQueue printQueue, LabelPrinter labelPrinter, boolean commitTransaction) {
		// Starts true, and only a failed build or write turns it false. When marked, false becomes
		// PROCESSED N, plus STATUS 3 for PRINTQUEUE.
		boolean printed = true;
		try {
			String data;
			String fileName;
			if (printQueue instanceof PrintQueueResidentialItem item) {
				// Residential item labels have no label type of their own.
				data = getLineToPrintLabel(item, labelPrinter).toString();
				// The file name carries label type 0 for residential items.
				fileName = LabelPrintersManagerCommon.getLabelsFileNameLPS(item.getQuantity(), 0, item.getStationNumber());
			} else {
				PrintQueue queue = (PrintQueue) printQueue;
				// For example, label type 7 goes to getLineToPrintLabelORS, while type 5 or 8 goes
				// to the general getLineToPrintLabel.
				boolean orPack = queue.getLabelType() == 6 || queue.getLabelType() == 7 || queue.getLabelType() == 9 || queue.getLabelType() == 10;
				data = (orPack ? getLineToPrintLabelORS(queue, labelPrinter) : getLineToPrintLabel(queue, labelPrinter)).toString();
				fileName = LabelPrintersManagerCommon.getLabelsFileNameLPS(queue.getQuantity(), queue.getLabelType(), queue.getStationNumber());
			}
			// The file name differs for each call, so each label becomes a new file in the print
			// directory. Files.writeString writes UTF-8 and would replace a file of the same name.
			Files.writeString(new File(labelPrinter.getPrintDirectory(), fileName).toPath(), data, StandardCharsets.UTF_8);
		} catch (IOException | ServerArchipelException e) {
			printed = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot write the label of print queue " + ((obvatia.bl.PersistentObject) printQueue).getID());
		}
		try {
			if (commitTransaction) {
				// Called through the bean from getBean rather than on this, so that the
				// AbsTransactional settings of markPrintedAndCommit can apply and the marking
				// commits on its own even if the caller later rolls back.
				getBean(LabelPrintersManager.class).markPrintedAndCommit(printQueue, printed);
			} else {
				// Without commitTransaction, the update joins whatever transaction the caller has
				// open and lasts only if the caller commits.
				actionsAfterPrintLabelDirectly(printQueue, printed);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot mark print queue " + ((obvatia.bl.PersistentObject) printQueue).getID());
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void markPrintedAndCommit(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
		actionsAfterPrintLabelDirectly(printQueue, printedOK);
	}

	/**
	 * A label a client or print server printed itself is marked printed or failed.
	 */
	public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
		String table = printQueue instanceof PrintQueueResidentialItem ? "PRINTQUEUERESIDENTIALITEM" : "PRINTQUEUE";
		// Only PRINTQUEUE gets STATUS set. For example, a printed PrintQueue runs update
		// PRINTQUEUE set PROCESSED = ?, STATUS = 2, TIMESTAMP = ? where PRINTQUEUE_ID = ? with Y
		// bound.
		String status = table.equals("PRINTQUEUE") ? ", STATUS = " + (printedOK ? 2 : 3) : "";
		SqlRunner.update("update " + table + " set PROCESSED = ?" + status + ", TIMESTAMP = ? where " + table + "_ID = ?", printedOK ? "Y" : "N",
				Timestamp.valueOf(LocalDateTime.now()), ((obvatia.bl.PersistentObject) printQueue).getID());
	}

	private StringBuilder header(LabelPrinter labelPrinter, long labelLayoutID, int quantity) throws ServerArchipelException {
		StringBuilder line = new StringBuilder();
		// A layout ID of 0 or less writes LAYOUT with an empty value.
		field(line, "LAYOUT", labelLayoutID > 0 ? code("LABELLAYOUT", labelLayoutID) : "");
		field(line, "PRINTER", labelPrinter == null ? "" : SqlRunner.first("select CODE from LABELPRINTER where LABELPRINTER_ID = ?",
				rs -> rs.getString(1), labelPrinter.getID()));
		// There is at least one copy: quantity 0 or a negative quantity gives COPIES=1, and
		// quantity 3 gives COPIES=3.
		field(line, "COPIES", String.valueOf(Math.max(quantity, 1)));
		return line;
	}

	private static String code(String table, long id) throws ServerArchipelException {
		// The table name is joined into the SQL and the ID column is that name plus _ID. For
		// example, code("PRODUCT", 5) runs select CODE from PRODUCT where PRODUCT_ID = ? with 5
		// bound.
		return SqlRunner.first("select CODE from " + table + " where " + table + "_ID = ?", rs -> rs.getString(1), id);
	}

	private static void field(StringBuilder line, String name, String value) {
		// A null value still writes the line, as NAME= with nothing after it.
		line.append(name).append('=').append(value == null ? "" : value).append(NL);
	}
}
