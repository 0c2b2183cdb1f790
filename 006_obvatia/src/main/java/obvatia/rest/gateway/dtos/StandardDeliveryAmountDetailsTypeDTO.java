/*
 * One detail entry of a standard delivery amount: an instruction text with a boxed item number and
 * quantity, each null until set; StandardDeliveryAmountTypeDTO holds a list of these.
 */
package obvatia.rest.gateway.dtos;

public class StandardDeliveryAmountDetailsTypeDTO {

    private String instructions;
    private Integer itemNumber;
    /**
     * Quantity is an Integer with no range check, so zero or negative values are stored as given.
     */
    private Integer quantity;

    public String getInstructions() {

        return instructions;
    } //method closure

    public void setInstructions(final String instructions) {

        this.instructions = instructions;
    } //method closure

    public Integer getItemNumber() {

        return itemNumber;
    } //method closure

    public void setItemNumber(final Integer itemNumber) {

        this.itemNumber = itemNumber;
    } //method closure

    public Integer getQuantity() {

        return quantity;
    } //method closure

    public void setQuantity(final Integer quantity) {

        this.quantity = quantity;
    } //method closure
}//class closure
