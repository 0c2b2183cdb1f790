/*
 * Gives customer special charges value equality over their ID and main settings, so they can serve
 * as map or set keys.
 */
package obvatia.bl.billing;

import java.util.Objects;

public class CustomerSpecialChargeComparable extends CustomerSpecialCharge {
    public CustomerSpecialChargeComparable() {
        this(-1);
    }

    public CustomerSpecialChargeComparable(long id) {
        super(id);
        fillDefaultValues();
    }

    /**
     * Equal when the same special charge has the same settings, so that amounts can be gathered per
     * special charge and setting in a map.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomerSpecialChargeComparable)) {
            return false;
        }
        CustomerSpecialChargeComparable other = (CustomerSpecialChargeComparable) obj;
        // Compares the ID, code, flags, limits, amounts, percentages and start date. Customer,
        // frequency, tax group, turnover group and descriptions are not compared, so charge 7 for
        // two different customers with the same settings is equal.
        return getID() == other.getID() && Objects.equals(getCode(), other.getCode()) && isFixedAmount() == other.isFixedAmount()
                && isHasMinim() == other.isHasMinim() && isHasMaxim() == other.isHasMaxim()
                && getMinimumAmount() == other.getMinimumAmount() && getMaximumAmount() == other.getMaximumAmount()
                && getNewAmount() == other.getNewAmount() && getNewPercentage() == other.getNewPercentage()
                && getOldAmount() == other.getOldAmount() && getOldPercentage() == other.getOldPercentage()
                && Objects.equals(getStartDate(), other.getStartDate());
    }

    @Override
    public int hashCode() {
        // Every hashed field is also compared by equals, so charges that differ only in limits,
        // minim/maxim flags or old values share a hash.
        return Objects.hash(getID(), getCode(), isFixedAmount(), getNewAmount(), getNewPercentage(), getStartDate());
    }
}
