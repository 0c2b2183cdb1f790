/*
 * Holds a color code with a numeric mat color and a sequence number. Both numbers are boxed
 * Integers, so either may be null when not set.
 */
package obvatia.rest.gateway.dtos;

public class MatColorTypeDTO {

    private String colorCode;
    private Integer matColor;
    private Integer sequenceNumber;

    public String getColorCode() {

        return colorCode;
    } //method closure

    public void setColorCode(final String colorCode) {

        this.colorCode = colorCode;
    } //method closure

    public Integer getMatColor() {

        return matColor;
    } //method closure

    public void setMatColor(final Integer matColor) {

        this.matColor = matColor;
    } //method closure

    public Integer getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    /**
     * No ordering or uniqueness among sequence numbers is enforced here.
     */
    public void setSequenceNumber(final Integer sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure
}//class closure
