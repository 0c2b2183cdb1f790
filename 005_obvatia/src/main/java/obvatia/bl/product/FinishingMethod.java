/*
 * A finishing method record that gathers display, pricing, sorting and default settings: booleans
 * for active, chipped, emblem and stock-replenishment defaults and sticker printing, strings for
 * code, colour, a credit code and sort address, numbers for max sort, price factor and wash type,
 * and a list of special charges. Each field has a plain getter and setter, and no setter checks or
 * adjusts any other field.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

public class FinishingMethod extends PersistentObjectDesc {

    private boolean active;
    private boolean chipped;
    private String code;
    private String color;
    private String creditFoapalCode;
    /**
     * A String field of this class; getDescription and setDescription read and write only this
     * field, not anything added through addDescription.
     */
    private String description;
    private boolean emblemDefault;
    /**
     * A long, unlike priceFactor and washType, which are ints; it defaults to 0.
     */
    private long maxSort;
    /**
     * An int, so it holds whole numbers only; it is 0 until set.
     */
    private int priceFactor;
    private boolean printStickerAtOutscan;
    /**
     * Stored as given; this class does not compute it from any other field.
     */
    private boolean productFinishingMethodDefined;
    private String sortAddress;
    /**
     * A raw ArrayList with no element type, so the compiler checks nothing about what is added and
     * readers must cast each element; the getter hands out this same list, not a copy.
     */
    private ArrayList specialCharges;
    private boolean stockReplenishmentDefault;
    private int washType;

    public FinishingMethod() {
        this(-1);
    }

    public FinishingMethod(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isChipped() {
        return chipped;
    }

    public void setChipped(boolean chipped) {
        this.chipped = chipped;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCreditFoapalCode() {
        return creditFoapalCode;
    }

    public void setCreditFoapalCode(String creditFoapalCode) {
        this.creditFoapalCode = creditFoapalCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEmblemDefault() {
        return emblemDefault;
    }

    public void setEmblemDefault(boolean emblemDefault) {
        this.emblemDefault = emblemDefault;
    }

    public long getMaxSort() {
        return maxSort;
    }

    public void setMaxSort(long maxSort) {
        this.maxSort = maxSort;
    }

    public int getPriceFactor() {
        return priceFactor;
    }

    public void setPriceFactor(int priceFactor) {
        this.priceFactor = priceFactor;
    }

    public boolean isPrintStickerAtOutscan() {
        return printStickerAtOutscan;
    }

    public void setPrintStickerAtOutscan(boolean printStickerAtOutscan) {
        this.printStickerAtOutscan = printStickerAtOutscan;
    }

    public boolean isProductFinishingMethodDefined() {
        return productFinishingMethodDefined;
    }

    public void setProductFinishingMethodDefined(boolean productFinishingMethodDefined) {
        this.productFinishingMethodDefined = productFinishingMethodDefined;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setSortAddress(String sortAddress) {
        this.sortAddress = sortAddress;
    }

    public ArrayList getSpecialCharges() {
        return specialCharges;
    }

    public void setSpecialCharges(ArrayList specialCharges) {
        this.specialCharges = specialCharges;
    }

    public boolean isStockReplenishmentDefault() {
        return stockReplenishmentDefault;
    }

    public void setStockReplenishmentDefault(boolean stockReplenishmentDefault) {
        this.stockReplenishmentDefault = stockReplenishmentDefault;
    }

    public int getWashType() {
        return washType;
    }

    public void setWashType(int washType) {
        this.washType = washType;
    }
}
