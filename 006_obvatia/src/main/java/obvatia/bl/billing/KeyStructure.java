package obvatia.bl.billing;

import java.util.Objects;

/**
 * Map key grouping cost center report lines of one budget code, price and packing note reference;
 * two keys with the same three values are equal.
 */
public class KeyStructure {
    private final String budget;
    private final double price;
    private final String pnReference;

    public KeyStructure(String budget, double price, String pnReference) {
        this.budget = budget;
        this.price = price;
        this.pnReference = pnReference;
    }

    public String getBudget() {
        return budget;
    }

    public double getPrice() {
        return price;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyStructure)) {
            return false;
        }
        KeyStructure other = (KeyStructure) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, matching the hash
        // of the boxed price in hashCode.
        return Double.compare(price, other.price) == 0 && Objects.equals(budget, other.budget)
                && Objects.equals(pnReference, other.pnReference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(budget, price, pnReference);
    }
}
