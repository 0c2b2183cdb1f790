/*
 * Holds two filter values for a gateway request, a nullable Integer typeOfMerchandise and an
 * activeOnly flag, each with a plain getter and setter and no checks.
 */
package obvatia.rest.gateway.dtos;

public class ProductListPerCustomerRequestParamDTO extends GatewayRequestDTO {

    private Integer typeOfMerchandise;
    /**
     * A primitive boolean, so it stays false until setActiveOnly(true) is called.
     */
    private boolean activeOnly;

    public Integer getTypeOfMerchandise() {

        return typeOfMerchandise;
    } //method closure

    public void setTypeOfMerchandise(final Integer typeOfMerchandise) {

        this.typeOfMerchandise = typeOfMerchandise;
    } //method closure

    public boolean isActiveOnly() {

        return activeOnly;
    } //method closure

    public void setActiveOnly(final boolean activeOnly) {

        this.activeOnly = activeOnly;
    } //method closure
}//class closure
