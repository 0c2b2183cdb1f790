/*
 * Holds one emblem entry attached to a work order line: the product and size, its placement, the
 * emblem template line it comes from, up to three lines of embroidered lettering, requested and
 * issued quantities, a sales price and the ids of related garment sales history records. It is
 * plain state with paired getters and setters and no checks. Every reference field stays null and
 * every number zero until a caller sets it; only the id and dbFlag start with other values. Like
 * WorkOrderLineModification, it implements IPOChild and carries a dbFlag field.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;

public class WorkOrderLineEmblem extends PersistentObject implements IPOChild {

    /**
     * Starts as 'X' and changes only through setDbFlag. Nothing in this class reads or interprets
     * the character, so its meaning comes from the code that sets it.
     */
    private char dbFlag = 'X';
    private EmblemTemplateLine emblemTemplateLine;
    private String embroideryLetteringLine1;
    private String embroideryLetteringLine2;
    private String embroideryLetteringLine3;
    /**
     * Null until set. The getter hands back this same list, so adding to or clearing the returned
     * list changes what this object holds.
     */
    private ArrayList<Long> garmentSalesHistoryIDs;
    private Placement placement;
    private Product product;
    /**
     * Issued and requested counts are separate ints, and no relation between them is enforced
     * here. Issued may exceed requested, or either may be negative, if a caller sets it so.
     */
    private int qtyIssued;
    private int qtyRequested;
    /**
     * Held as a double, so a price such as 0.1 is not stored exactly and sums of prices can pick
     * up rounding error.
     */
    private double salesPrice;
    private SizeDefinition sizeDefinition;
    private WorkOrderLine workOrderLine;
    private int attachmentBy;
    /**
     * Not derived from the lettering lines. It can be false while lettering text is present, or
     * true with all three lines null.
     */
    private boolean embroideryLettering;

    /**
     * Delegates to the id constructor, passing -1 as the id.
     */
    public WorkOrderLineEmblem() {
        this(-1);
    }

    public WorkOrderLineEmblem(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public EmblemTemplateLine getEmblemTemplateLine() {
        return emblemTemplateLine;
    }

    public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
        this.emblemTemplateLine = emblemTemplateLine;
    }

    public String getEmbroideryLetteringLine1() {
        return embroideryLetteringLine1;
    }

    public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
        this.embroideryLetteringLine1 = embroideryLetteringLine1;
    }

    public String getEmbroideryLetteringLine2() {
        return embroideryLetteringLine2;
    }

    public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
        this.embroideryLetteringLine2 = embroideryLetteringLine2;
    }

    public String getEmbroideryLetteringLine3() {
        return embroideryLetteringLine3;
    }

    public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
        this.embroideryLetteringLine3 = embroideryLetteringLine3;
    }

    public ArrayList<Long> getGarmentSalesHistoryIDs() {
        return garmentSalesHistoryIDs;
    }

    /**
     * Stores the caller's list by reference rather than copying it, so later changes the caller
     * makes to that list show up here.
     */
    public void setGarmentSalesHistoryIDs(ArrayList<Long> garmentSalesHistoryIDs) {
        this.garmentSalesHistoryIDs = garmentSalesHistoryIDs;
    }

    public Placement getPlacement() {
        return placement;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQtyIssued() {
        return qtyIssued;
    }

    public void setQtyIssued(int qtyIssued) {
        this.qtyIssued = qtyIssued;
    }

    public int getQtyRequested() {
        return qtyRequested;
    }

    public void setQtyRequested(int qtyRequested) {
        this.qtyRequested = qtyRequested;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public WorkOrderLine getWorkOrderLine() {
        return workOrderLine;
    }

    public void setWorkOrderLine(WorkOrderLine workOrderLine) {
        this.workOrderLine = workOrderLine;
    }

    public int getAttachmentBy() {
        return attachmentBy;
    }

    public void setAttachmentBy(int attachmentBy) {
        this.attachmentBy = attachmentBy;
    }

    public boolean isEmbroideryLettering() {
        return embroideryLettering;
    }

    public void setEmbroideryLettering(boolean embroideryLettering) {
        this.embroideryLettering = embroideryLettering;
    }
}
