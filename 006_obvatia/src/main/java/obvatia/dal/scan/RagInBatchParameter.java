/*
 * Holds the options for one batch ragging run in plain mutable fields, with no checks and no logic
 * of its own. Each setter returns the same instance, so a caller can build the object in one
 * chained expression, and a skipped setter leaves the default shown on the field.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;

import java.sql.Date;

/**
 * What PDNonUniqueItem.ragInBatch does for a set of wearer inventories: the adjustment reason
 * and rag reason, the automatic flag type (0: none) and, when only replaced items are ragged,
 * the flag start date; the automatic flags themselves are filled in by ragInBatch.
 */
public class RagInBatchParameter {

	private ReasonCode adjustmentReason;
	private RagReason ragReason;
	private boolean onlyReplacedItems;
	private Date flagStartDate;
	private boolean fromSettlement;
	private int flag;
	/**
	 * Starts at -1 until a caller sets an invoice line.
	 */
	private long lossChargeInvoiceLineId = -1L;
	/**
	 * The three Flag fields start null, and nothing in this class fills them.
	 */
	private Flag autoFlag;
	private Flag autoReplacementFlag;
	private Flag autoDecreaseFlag;

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	/**
	 * Setters overwrite the value without validation and return this, so
	 * setAdjustmentReason(r).setRagReason(g) sets both in one expression.
	 */
	public RagInBatchParameter setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
		return this;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public RagInBatchParameter setRagReason(RagReason ragReason) {
		this.ragReason = ragReason;
		return this;
	}

	public boolean isOnlyReplacedItems() {
		return onlyReplacedItems;
	}

	public RagInBatchParameter setOnlyReplacedItems(boolean onlyReplacedItems) {
		this.onlyReplacedItems = onlyReplacedItems;
		return this;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	/**
	 * This is a java.sql.Date, which holds a day without a time of day.
	 */
	public RagInBatchParameter setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
		return this;
	}

	public boolean isFromSettlement() {
		return fromSettlement;
	}

	public RagInBatchParameter setFromSettlement(boolean fromSettlement) {
		this.fromSettlement = fromSettlement;
		return this;
	}

	public int getFlag() {
		return flag;
	}

	/**
	 * Stores any int; the value is 0 when this setter is never called.
	 */
	public RagInBatchParameter setFlag(int flag) {
		this.flag = flag;
		return this;
	}

	public long getLossChargeInvoiceLineId() {
		return lossChargeInvoiceLineId;
	}

	/**
	 * Passing -1 restores the unset default.
	 */
	public RagInBatchParameter setLossChargeInvoiceLineId(long lossChargeInvoiceLineId) {
		this.lossChargeInvoiceLineId = lossChargeInvoiceLineId;
		return this;
	}

	public Flag getAutoFlag() {
		return autoFlag;
	}

	public RagInBatchParameter setAutoFlag(Flag autoFlag) {
		this.autoFlag = autoFlag;
		return this;
	}

	public Flag getAutoReplacementFlag() {
		return autoReplacementFlag;
	}

	public RagInBatchParameter setAutoReplacementFlag(Flag autoReplacementFlag) {
		this.autoReplacementFlag = autoReplacementFlag;
		return this;
	}

	public Flag getAutoDecreaseFlag() {
		return autoDecreaseFlag;
	}

	public RagInBatchParameter setAutoDecreaseFlag(Flag autoDecreaseFlag) {
		this.autoDecreaseFlag = autoDecreaseFlag;
		return this;
	}
}
