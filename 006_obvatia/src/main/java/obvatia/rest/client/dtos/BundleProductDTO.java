/*
 * Plain data holder for one product of a bundle, with a getter and setter for every field. The
 * setters accept any value, including null, zero or negative numbers, without checks.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.CompressedImageResource;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ProductGroupResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;

public class BundleProductDTO {

    /**
     * The int fields default to 0 when never set, so a reader cannot tell an unset quantity from
     * zero.
     */
    private int bundleSize;
    /**
     * The resource fields default to null. Getters return the stored reference itself, so a caller
     * that changes the returned object changes the one held here.
     */
    private CompressedImageResource compressedImage;
    /**
     * A primitive boolean, so it reads false when never set.
     */
    private boolean customerOwnedGood;
    private FinishingMethodResource finishingMethod;
    private int numberOfBundles;
    /**
     * packedQty and rejectedQty are set independently; nothing here ties them to bundleSize or
     * numberOfBundles.
     */
    private int packedQty;
    private ProductResource product;
    private ProductGroupResource productGroup;
    private int rejectedQty;
    private SizeDefinitionResource sizeDefinition;

    public int getBundleSize() {
        return bundleSize;
    }

    public void setBundleSize(int bundleSize) {
        this.bundleSize = bundleSize;
    }

    public CompressedImageResource getCompressedImage() {
        return compressedImage;
    }

    public void setCompressedImage(CompressedImageResource compressedImage) {
        this.compressedImage = compressedImage;
    }

    public boolean isCustomerOwnedGood() {
        return customerOwnedGood;
    }

    public void setCustomerOwnedGood(boolean customerOwnedGood) {
        this.customerOwnedGood = customerOwnedGood;
    }

    public FinishingMethodResource getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethodResource finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getNumberOfBundles() {
        return numberOfBundles;
    }

    public void setNumberOfBundles(int numberOfBundles) {
        this.numberOfBundles = numberOfBundles;
    }

    public int getPackedQty() {
        return packedQty;
    }

    public void setPackedQty(int packedQty) {
        this.packedQty = packedQty;
    }

    public ProductResource getProduct() {
        return product;
    }

    public void setProduct(ProductResource product) {
        this.product = product;
    }

    public ProductGroupResource getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroupResource productGroup) {
        this.productGroup = productGroup;
    }

    public int getRejectedQty() {
        return rejectedQty;
    }

    public void setRejectedQty(int rejectedQty) {
        this.rejectedQty = rejectedQty;
    }

    public SizeDefinitionResource getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
