/*
 * Groups an amount and a day number with a list of detail entries; the list is held by reference,
 * so the getter returns the same list that was set.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class StandardDeliveryAmountTypeDTO {

    private Integer amount;
    private Integer dayNumber;
    /**
     * Named instructions though it holds detail objects, each of which carries its own
     * instructions string.
     */
    private List<StandardDeliveryAmountDetailsTypeDTO> instructions;

    public Integer getAmount() {

        return amount;
    } //method closure

    public void setAmount(final Integer amount) {

        this.amount = amount;
    } //method closure

    public Integer getDayNumber() {

        return dayNumber;
    } //method closure

    public void setDayNumber(final Integer dayNumber) {

        this.dayNumber = dayNumber;
    } //method closure

    public List<StandardDeliveryAmountDetailsTypeDTO> getInstructions() {

        return instructions;
    } //method closure

    public void setInstructions(final List<StandardDeliveryAmountDetailsTypeDTO> instructions) {

        this.instructions = instructions;
    } //method closure
}//class closure
