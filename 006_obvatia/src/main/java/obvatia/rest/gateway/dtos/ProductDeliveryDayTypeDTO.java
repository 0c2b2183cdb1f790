/*
 * Pairs a day number with a delivery type string; both are references and are null until set, with
 * no range or value checks.
 */
package obvatia.rest.gateway.dtos;

public class ProductDeliveryDayTypeDTO {

    private Integer dayNumber;
    private String deliveryType;

    public Integer getDayNumber() {

        return dayNumber;
    } //method closure

    public void setDayNumber(final Integer dayNumber) {

        this.dayNumber = dayNumber;
    } //method closure

    public String getDeliveryType() {

        return deliveryType;
    } //method closure

    public void setDeliveryType(final String deliveryType) {

        this.deliveryType = deliveryType;
    } //method closure
}//class closure
