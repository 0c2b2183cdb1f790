/*
 * The three final fields are set once in the constructor and are the only inputs to both equals
 * and hashCode.
 */
package obvatia.bl.delivery;

import java.io.Serializable;
import java.util.Objects;

/**
 * Product, size and finishing method of a line, compared by value so that it can key a map of
 * lines.
 */
public class ProductSizeFinishingMethodDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long productID;
	private final long sizeDefinitionID;
	private final long finishingMethodID;

	public ProductSizeFinishingMethodDTO(long productID, long sizeDefinitionID, long finishingMethodID) {
		this.productID = productID;
		this.sizeDefinitionID = sizeDefinitionID;
		this.finishingMethodID = finishingMethodID;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProductSizeFinishingMethodDTO)) {
			return false;
		}
		ProductSizeFinishingMethodDTO other = (ProductSizeFinishingMethodDTO) obj;
		// Compares the IDs field by field, so (5, 2, 7) equals another (5, 2, 7) but not (5, 7,
		// 2).
		return productID == other.productID && sizeDefinitionID == other.sizeDefinitionID
				&& finishingMethodID == other.finishingMethodID;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields in the same order, so equal instances always give the same
		// hash.
		return Objects.hash(productID, sizeDefinitionID, finishingMethodID);
	}
}
