/*
 * Carries a client delivery note: client and customer ids, invoice and process business unit ids,
 * a packing note id, a weighing category id, three dates, gross and tare weights, and the note
 * lines. The id sits in the PersistentObject base and is set by the constructors. No value here is
 * derived or checked; each comes straight from its setter.
 */
package obvatia.dto.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.List;

public class DTOClientDeliveryNote extends PersistentObject {

    /**
     * All three dates are java.sql.Date values and may be null until set.
     */
    private Date batchDate;
    private long clientID;
    private Date closingDate;
    private long customerID;
    private Date deliveryDate;
    /**
     * Gross and tare weights are doubles stored separately; no net weight is computed here.
     */
    private double grossWeight;
    /**
     * Invoice and process business unit ids are separate fields, so one note can name two
     * different units.
     */
    private long invoiceBussinesUnitID;
    /**
     * Raw List with no element type fixed here, and the getter hands back the stored list, not a
     * copy, so callers share and can change it.
     */
    private List noteLines;
    private long packingNoteID;
    private long processBussinesUnitID;
    private double tareWeight;
    private long weighingCategoryID;

    /**
     * Uses -1 as the id when none is given.
     */
    public DTOClientDeliveryNote() {
        this(-1);
    }

    /**
     * Only the id is set; the weights start at 0.0 and the ids at 0.
     */
    public DTOClientDeliveryNote(long id) {
        super(id);
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date closingDate) {
        this.closingDate = closingDate;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public long getInvoiceBussinesUnitID() {
        return invoiceBussinesUnitID;
    }

    public void setInvoiceBussinesUnitID(long invoiceBussinesUnitID) {
        this.invoiceBussinesUnitID = invoiceBussinesUnitID;
    }

    public List getNoteLines() {
        return noteLines;
    }

    public void setNoteLines(List noteLines) {
        this.noteLines = noteLines;
    }

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public long getProcessBussinesUnitID() {
        return processBussinesUnitID;
    }

    public void setProcessBussinesUnitID(long processBussinesUnitID) {
        this.processBussinesUnitID = processBussinesUnitID;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public long getWeighingCategoryID() {
        return weighingCategoryID;
    }

    public void setWeighingCategoryID(long weighingCategoryID) {
        this.weighingCategoryID = weighingCategoryID;
    }
}
