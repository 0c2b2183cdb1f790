/*
 * Holds a customer's web portal switches as seven independent boolean flags, each read through an
 * is-prefixed getter and written through a setter without checks.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerWEBPortalInfo {

    /**
     * Every flag starts false, so a fresh instance reports all portal functions as off until
     * setters run.
     */
    private boolean garmentsUseFunctions;
    /**
     * Not combined with the order flags below: setting it false leaves orderGarments, orderLinen
     * and orderSalesItems as they are, and the reverse holds too.
     */
    private boolean internetOrdering;
    /**
     * Separate from maintainStockLevels; each flag has its own setter and neither changes the
     * other.
     */
    private boolean maintainStdDelLevels;
    private boolean maintainStockLevels;
    /**
     * Independent of garmentsUseFunctions; setting one does not set the other.
     */
    private boolean orderGarments;
    private boolean orderLinen;
    private boolean orderSalesItems;

    public boolean isGarmentsUseFunctions() {

        return garmentsUseFunctions;
    } //method closure

    public void setGarmentsUseFunctions(final boolean garmentsUseFunctions) {

        this.garmentsUseFunctions = garmentsUseFunctions;
    } //method closure

    public boolean isInternetOrdering() {

        return internetOrdering;
    } //method closure

    public void setInternetOrdering(final boolean internetOrdering) {

        this.internetOrdering = internetOrdering;
    } //method closure

    public boolean isMaintainStdDelLevels() {

        return maintainStdDelLevels;
    } //method closure

    public void setMaintainStdDelLevels(final boolean maintainStdDelLevels) {

        this.maintainStdDelLevels = maintainStdDelLevels;
    } //method closure

    public boolean isMaintainStockLevels() {

        return maintainStockLevels;
    } //method closure

    public void setMaintainStockLevels(final boolean maintainStockLevels) {

        this.maintainStockLevels = maintainStockLevels;
    } //method closure

    public boolean isOrderGarments() {

        return orderGarments;
    } //method closure

    public void setOrderGarments(final boolean orderGarments) {

        this.orderGarments = orderGarments;
    } //method closure

    public boolean isOrderLinen() {

        return orderLinen;
    } //method closure

    public void setOrderLinen(final boolean orderLinen) {

        this.orderLinen = orderLinen;
    } //method closure

    public boolean isOrderSalesItems() {

        return orderSalesItems;
    } //method closure

    public void setOrderSalesItems(final boolean orderSalesItems) {

        this.orderSalesItems = orderSalesItems;
    } //method closure
}//class closure
