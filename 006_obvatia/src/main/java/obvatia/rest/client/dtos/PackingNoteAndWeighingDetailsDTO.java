/*
 * Carries a PackingNoteResource together with three yes/no values: whether the note has no lines,
 * whether a theoretical weight is defined for all products, and whether a weighing category is
 * defined for all products.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.PackingNoteResource;

public class PackingNoteAndWeighingDetailsDTO {

    private PackingNoteResource packingNote;
    /**
     * This flag is stored separately from packingNote, and nothing here checks it against the
     * note's actual lines.
     */
    private boolean packingNoteWithoutLines;
    /**
     * Both all-products flags default to false, so an instance whose setters were never called
     * reports the definitions as not present.
     */
    private boolean theoreticalWeightDefinedForAllProducts;
    private boolean weighingCategoryDefinedForAllProducts;

    public PackingNoteResource getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNoteResource packingNote) {
        this.packingNote = packingNote;
    }

    public boolean isPackingNoteWithoutLines() {
        return packingNoteWithoutLines;
    }

    public void setPackingNoteWithoutLines(boolean packingNoteWithoutLines) {
        this.packingNoteWithoutLines = packingNoteWithoutLines;
    }

    public boolean isTheoreticalWeightDefinedForAllProducts() {
        return theoreticalWeightDefinedForAllProducts;
    }

    public void setTheoreticalWeightDefinedForAllProducts(boolean theoreticalWeightDefinedForAllProducts) {
        this.theoreticalWeightDefinedForAllProducts = theoreticalWeightDefinedForAllProducts;
    }

    public boolean isWeighingCategoryDefinedForAllProducts() {
        return weighingCategoryDefinedForAllProducts;
    }

    public void setWeighingCategoryDefinedForAllProducts(boolean weighingCategoryDefinedForAllProducts) {
        this.weighingCategoryDefinedForAllProducts = weighingCategoryDefinedForAllProducts;
    }
}
