/*
 * Immutable key of product, invoice line type and subtype IDs; equals and hashCode compare all
 * three.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public record TurnoverGroupKey(long productID, long invoiceLineTypeID, long invoiceLineSubType) implements Serializable {
}
