/*
 * Holds four integer quantities for one packing note line, linked to that line by its stored ID
 * rather than by an object reference, plus the char flag that the IPOChild contract reads and
 * writes. The no-argument constructor passes -1 to the id constructor, and every other field is
 * filled only through its setter.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PackingNoteLineSpecial extends PersistentObject implements IPOChild {

	private int qtyNewItem;
	private int qtyRaggingNeededCOG;
	private int qtyRepairNeededCOG;
	private int qtyRewashNeededCOG;
	private long packingNoteLineID;
	/**
	 * Holds the char default until setDbFlag is called; no other method in this class changes it.
	 */
	private char dbFlag;

	public PackingNoteLineSpecial() {
		this(-1);
	}

	public PackingNoteLineSpecial(long id) {
		super(id);
	}

	public void setQtyNewItem(int qtyNewItem) {
		this.qtyNewItem = qtyNewItem;
	}

	public void setQtyRaggingNeededCOG(int qtyRaggingNeededCOG) {
		this.qtyRaggingNeededCOG = qtyRaggingNeededCOG;
	}

	public void setQtyRepairNeededCOG(int qtyRepairNeededCOG) {
		this.qtyRepairNeededCOG = qtyRepairNeededCOG;
	}

	public void setQtyRewashNeededCOG(int qtyRewashNeededCOG) {
		this.qtyRewashNeededCOG = qtyRewashNeededCOG;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public int getQtyNewItem() {
		return qtyNewItem;
	}

	public int getQtyRaggingNeededCOG() {
		return qtyRaggingNeededCOG;
	}

	public int getQtyRepairNeededCOG() {
		return qtyRepairNeededCOG;
	}

	public int getQtyRewashNeededCOG() {
		return qtyRewashNeededCOG;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
