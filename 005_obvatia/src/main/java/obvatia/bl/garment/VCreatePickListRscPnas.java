/*
 * Holds one row of pick list data for a packing note: the product and size, a quantity, a flag for
 * unique coding, and a list of packing note line ids. Apart from construction with an id, every
 * member only stores or returns a field.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;

public class VCreatePickListRscPnas extends PersistentObject {

    private boolean codeUniquely;
    private PackingNote packingNote;
    /**
     * A raw ArrayList, so the element type is not checked at compile time and readers must cast
     * each element; null until set.
     */
    private ArrayList packingNoteLineIDs;
    private Product product;
    private int quantity;
    private SizeDefinition sizeDefinition;

    public VCreatePickListRscPnas() {
        this(-1);
    }

    public VCreatePickListRscPnas(long id) {
        super(id);
    }

    public boolean isCodeUniquely() {
        return codeUniquely;
    }

    public void setCodeUniquely(boolean codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public PackingNote getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNote packingNote) {
        this.packingNote = packingNote;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this object's list.
     */
    public ArrayList getPackingNoteLineIDs() {
        return packingNoteLineIDs;
    }

    public void setPackingNoteLineIDs(ArrayList packingNoteLineIDs) {
        this.packingNoteLineIDs = packingNoteLineIDs;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
