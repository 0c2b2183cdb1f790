/*
 * Describes one label printer as a persistent record: the plant and print engine it belongs to,
 * its code and description, and where output goes, as a printer name, an IP address and port, or a
 * print directory, plus a generatePrintFile setting. Accessors store and return values unchanged
 * with no checks, so an empty name, a null address or a zero port is kept as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class LabelPrinter extends PersistentObject {

	private Plant plant;
	private LabelPrintEngine labelPrintEngine;

	/**
	 * Kept as an int rather than a boolean, so any integer is stored; this class gives none of the
	 * values a meaning.
	 */
	private int generatePrintFile;
	private String code;
	private String description;
	private String printerName;
	private String ipAddress;
	private int portNumber;
	private String printDirectory;
	public LabelPrinter() {
		this(-1);
	}

	public LabelPrinter(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public LabelPrintEngine getLabelPrintEngine() {
		return labelPrintEngine;
	}

	public int getGeneratePrintFile() {
		return generatePrintFile;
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

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setLabelPrintEngine(LabelPrintEngine labelPrintEngine) {
		this.labelPrintEngine = labelPrintEngine;
	}

	public void setGeneratePrintFile(int generatePrintFile) {
		this.generatePrintFile = generatePrintFile;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public String getPrintDirectory() {
		return printDirectory;
	}

	public void setPrintDirectory(String printDirectory) {
		this.printDirectory = printDirectory;
	}
}
