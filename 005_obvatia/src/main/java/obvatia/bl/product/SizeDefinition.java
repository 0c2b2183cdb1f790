/*
 * Describes one size: its code, text description, legacy size code, length and width, sort
 * address, billing group and flags, and it can point to another SizeDefinition through
 * unfinishedSizeDefinition.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class SizeDefinition extends PersistentObjectDesc {

    private String code;
    /**
     * Own String field; getDescription and setDescription read and write only this field, apart
     * from the descriptions PersistentObjectDesc keeps.
     */
    private String description;
    private String legacySizeCode;
    private boolean productSizeDefined;
    /**
     * Shared reference: several sizes can point to the same SizeBillingGroup, and a change made to
     * that group is seen through each of them.
     */
    private SizeBillingGroup sizeBillingGroup;
    private boolean usedForEmblem;
    /**
     * Length and width are kept as text, so callers that compare or compute with them must parse
     * the strings first.
     */
    private String length;
    private String sortAddress;
    private boolean standardLength;
    /**
     * Points to another SizeDefinition; the link is not checked, so it may be null or even refer
     * back to this instance.
     */
    private SizeDefinition unfinishedSizeDefinition;
    private String width;

    /**
     * Delegates with id -1; all booleans start false and all references null.
     */
    public SizeDefinition() {
        this(-1);
    }

    public SizeDefinition(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLegacySizeCode() {
        return legacySizeCode;
    }

    public void setLegacySizeCode(String legacySizeCode) {
        this.legacySizeCode = legacySizeCode;
    }

    public boolean isProductSizeDefined() {
        return productSizeDefined;
    }

    public void setProductSizeDefined(boolean productSizeDefined) {
        this.productSizeDefined = productSizeDefined;
    }

    public SizeBillingGroup getSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public boolean isUsedForEmblem() {
        return usedForEmblem;
    }

    public void setUsedForEmblem(boolean usedForEmblem) {
        this.usedForEmblem = usedForEmblem;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setSortAddress(String sortAddress) {
        this.sortAddress = sortAddress;
    }

    public boolean isStandardLength() {
        return standardLength;
    }

    public void setStandardLength(boolean standardLength) {
        this.standardLength = standardLength;
    }

    public SizeDefinition getUnfinishedSizeDefinition() {
        return unfinishedSizeDefinition;
    }

    public void setUnfinishedSizeDefinition(SizeDefinition unfinishedSizeDefinition) {
        this.unfinishedSizeDefinition = unfinishedSizeDefinition;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
