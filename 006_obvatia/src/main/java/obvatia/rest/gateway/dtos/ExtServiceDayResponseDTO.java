/*
 * Pairs one DeliveryPointTypeDTO, a code with a description, with one ProductGroupTypeDTO.
 */
package obvatia.rest.gateway.dtos;

public class ExtServiceDayResponseDTO {

    /**
     * Both references stay null until set, and the getters return the nested objects themselves.
     */
    private DeliveryPointTypeDTO deliveryPoint;
    private ProductGroupTypeDTO productGroup;

    public DeliveryPointTypeDTO getDeliveryPoint() {

        return deliveryPoint;
    } //method closure

    public void setDeliveryPoint(final DeliveryPointTypeDTO deliveryPoint) {

        this.deliveryPoint = deliveryPoint;
    } //method closure

    public ProductGroupTypeDTO getProductGroup() {

        return productGroup;
    } //method closure

    public void setProductGroup(final ProductGroupTypeDTO productGroup) {

        this.productGroup = productGroup;
    } //method closure
}//class closure
