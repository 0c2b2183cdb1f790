package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteLineSpecial extends PersistentObject {

	private UNKNOWN qtyNewItem;
	private UNKNOWN qtyRaggingNeededCOG;
	private UNKNOWN qtyRepairNeededCOG;
	private UNKNOWN qtyRewashNeededCOG;

	public PackingNoteLineSpecial() {
		this(-1);
	}

	public PackingNoteLineSpecial(long id) {
		super(id);
	}

	public void setQtyNewItem(UNKNOWN qtyNewItem) {
		this.qtyNewItem = qtyNewItem;
	}

	public void setQtyRaggingNeededCOG(UNKNOWN qtyRaggingNeededCOG) {
		this.qtyRaggingNeededCOG = qtyRaggingNeededCOG;
	}

	public void setQtyRepairNeededCOG(UNKNOWN qtyRepairNeededCOG) {
		this.qtyRepairNeededCOG = qtyRepairNeededCOG;
	}

	public void setQtyRewashNeededCOG(UNKNOWN qtyRewashNeededCOG) {
		this.qtyRewashNeededCOG = qtyRewashNeededCOG;
	}
}
