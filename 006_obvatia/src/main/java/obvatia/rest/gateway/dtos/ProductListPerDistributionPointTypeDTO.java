/*
 * Holds the settings of one product list per distribution point type as a mutable bean with five
 * fields, each read and written only through a plain getter and setter pair that neither checks
 * nor derives any value.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class ProductListPerDistributionPointTypeDTO {

    /**
     * The three numeric fields are boxed Integer, so each is null until its setter runs, and
     * unboxing an unset one into an int throws NullPointerException.
     */
    private Integer countSequence;
    private Integer holydayUsageFactor;
    private List<NormStockAmountDTO> normStockAmount;
    private Integer orderingMethod;
    private UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint;

    public Integer getCountSequence() {

        return countSequence;
    } //method closure

    public void setCountSequence(final Integer countSequence) {

        this.countSequence = countSequence;
    } //method closure

    public Integer getHolydayUsageFactor() {

        return holydayUsageFactor;
    } //method closure

    public void setHolydayUsageFactor(final Integer holydayUsageFactor) {

        this.holydayUsageFactor = holydayUsageFactor;
    } //method closure

    /**
     * Returns the same list reference that was stored, not a copy, so a caller that changes the
     * returned list changes this object; the result is null if the setter was never called.
     */
    public List<NormStockAmountDTO> getNormStockAmount() {

        return normStockAmount;
    } //method closure

    /**
     * Stores the caller's list itself, so later edits the caller makes to that list show up here,
     * and a null or empty list is kept as given.
     */
    public void setNormStockAmount(final List<NormStockAmountDTO> normStockAmount) {

        this.normStockAmount = normStockAmount;
    } //method closure

    public Integer getOrderingMethod() {

        return orderingMethod;
    } //method closure

    public void setOrderingMethod(final Integer orderingMethod) {

        this.orderingMethod = orderingMethod;
    } //method closure

    public UniqueProductListPerDistributionPointTypeDTO getUniqueProductListPerDistributionPoint() {

        return uniqueProductListPerDistributionPoint;
    } //method closure

    public void setUniqueProductListPerDistributionPoint(final UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint) {

        this.uniqueProductListPerDistributionPoint = uniqueProductListPerDistributionPoint;
    } //method closure
}//class closure
