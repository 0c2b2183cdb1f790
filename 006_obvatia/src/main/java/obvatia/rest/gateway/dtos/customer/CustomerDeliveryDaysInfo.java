package obvatia.rest.gateway.dtos.customer;

/**
 * One delivery day of a customer: the day, the delivery scheme code, the type of merchandise and the scheme frequency.
 */
public class CustomerDeliveryDaysInfo {

    private int dayID;
    private String deliverySchemeCode;
    private int typeOfMerchandise;
    private int frequency;

    /**
     * Declaring this constructor removes the implicit no-argument one. There are no setters, so
     * all four values must be known when the object is built, and no method here changes them
     * afterwards.
     */
    public CustomerDeliveryDaysInfo(final int dayID, final String deliverySchemeCode, final int typeOfMerchandise, final int frequency) {

        this.dayID = dayID;
        this.deliverySchemeCode = deliverySchemeCode;
        this.typeOfMerchandise = typeOfMerchandise;
        this.frequency = frequency;
    } //method closure

    public int getDayID() {

        return dayID;
    } //method closure

    public String getDeliverySchemeCode() {

        return deliverySchemeCode;
    } //method closure

    public int getTypeOfMerchandise() {

        return typeOfMerchandise;
    } //method closure

    public int getFrequency() {

        return frequency;
    } //method closure
}//class closure
