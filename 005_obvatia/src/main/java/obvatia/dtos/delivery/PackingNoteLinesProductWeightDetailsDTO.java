/*
 * Bundles three yes/no checks about a packing note: whether it has no lines, whether every product
 * has a theoretical weight, and whether every product has a weighing category. The values are only
 * stored. Each one starts false, the Java default for a boolean field.
 */
package obvatia.dtos.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteLinesProductWeightDetailsDTO extends PersistentObject {

	/**
	 * Nothing in this class links this flag to the two all-products flags below. When a note has
	 * no lines, whatever values are set for those two are kept as given.
	 */
	private boolean packingNoteWithoutLines;
	private boolean theoreticalWeightDefinedForAllProducts;
	private boolean weighingCategoryDefinedForAllProducts;

	public PackingNoteLinesProductWeightDetailsDTO() {
		this(-1);
	}

	public PackingNoteLinesProductWeightDetailsDTO(long id) {
		super(id);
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
