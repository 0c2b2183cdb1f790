package obvatia.bl.product;

public enum PriceTypeBySSChargeSpecialSize {

    /**
     * Each bit must be a distinct power of two. For example, options 5 (1 + 4) turns the charge on
     * for rent and sales but not for replacement.
     */
    RENT(1), REPLACEMENT(2), SALES(4);

    /**
     * Bit of the plant setting SIZESPECIALCHARGEOPTIONS that turns the special size charge on for
     * this price type.
     */
    private final int bit;

    PriceTypeBySSChargeSpecialSize(int bit) {
        this.bit = bit;
    }

    /**
     * Bits of options not held by this constant are ignored, so unrelated flags in the same
     * setting do no harm.
     */
    private boolean isSetIn(int options) {
        return (options & bit) != 0;
    }

    public static boolean isForRentPrice(int options) {
        return RENT.isSetIn(options);
    }

    public static boolean isForReplacementPrice(int options) {
        return REPLACEMENT.isSetIn(options);
    }

    public static boolean isForSalesPrice(int options) {
        return SALES.isSetIn(options);
    }
}
