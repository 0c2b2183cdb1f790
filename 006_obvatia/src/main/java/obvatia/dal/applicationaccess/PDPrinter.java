/*
 * Lists the printer names set up for a workstation, reading every row of that workstation and then
 * narrowing the list in memory by a printerName condition from the criteria.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The printers a workstation may print its documents on (PRINTERPERWORKSTATION).
 */
@Repository
public class PDPrinter implements IPersistenceDelegateBasic {

	/**
	 * The printers of the workstation (within the criteria, which name columns of
	 * PRINTERPERWORKSTATION), by name.
	 */
	public ArrayList<PrinterPerWorkstation> getPrintersAndPrinterPerWorkstation(SelectionCriteria sc, long workstationID) throws ServerArchipelException {
		// The SQL filters by workstation only, and the criteria are applied afterwards.
		ArrayList<PrinterPerWorkstation> printers = new ArrayList<>(SqlRunner.list("select PRINTERPERWORKSTATION_ID, PRINTERNAME from PRINTERPERWORKSTATION "
				+ "where WORKSTATION_ID = ? order by PRINTERNAME", rs -> {
					PrinterPerWorkstation printer = new PrinterPerWorkstation(rs.getLong(1));
					printer.setWorkstationID(workstationID);
					printer.setPrinterName(rs.getString(2));
					// Empty marks a row without a printer name, and every row read gets the flag '
					// '.
					printer.setEmpty(rs.getString(2) == null);
					printer.setDbFlag(' ');
					return printer;
				}, workstationID));
		if (sc != null && sc.getConditionForField("printerName") != null) {
			Object name = sc.getConditionForField("printerName").getValue();
			// Keeps only rows whose name equals the condition's value; a condition with a null
			// value keeps all rows.
			printers.removeIf(p -> name != null && !name.equals(p.getPrinterName()));
		}
		return printers;
	}
}
