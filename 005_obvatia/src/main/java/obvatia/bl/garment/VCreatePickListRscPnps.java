/*
 * Holds one row of pick-list data tied to a packing note: the note number, the IDs of its lines,
 * the product with its size and quality grade, a quantity, a per-grade stock reservation and a
 * codeUniquely switch. Each field has a plain getter and setter and nothing is computed or
 * checked, so callers may fill the fields in any order and read them back unchanged.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;

public class VCreatePickListRscPnps extends PersistentObject {

    private boolean codeUniquely;
    private long noteNumber;
    /**
     * Raw ArrayList, so the element type isn't enforced and readers must cast each element. The
     * getter and setter pass the same list reference through, so changes a caller makes to the
     * list show up in this object.
     */
    private ArrayList packingNoteLineIDs;
    private Product product;
    private QualityGrade qualityGrade;
    /**
     * Plain int with no range check; zero or negative values are stored as given.
     */
    private int quantity;
    private SizeDefinition sizeDefinition;
    private StockReservationPerGrade stockReservationPerGrade;

    /**
     * Delegates to the id constructor with -1.
     */
    public VCreatePickListRscPnps() {
        this(-1);
    }

    public VCreatePickListRscPnps(long id) {
        super(id);
    }

    public boolean isCodeUniquely() {
        return codeUniquely;
    }

    public void setCodeUniquely(boolean codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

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

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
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

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }
}
