package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class LabelPrinter extends PersistentObject {

	private Plant plant;
	private LabelPrintEngine labelPrintEngine;

	private int generatePrintFile;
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
}
