package obvatia.rest.gateway.dtos;

/**
 * All fields are primitives, so unsent dates and type read as 0, never null. Nothing in this class
 * requires startDate to precede endDate.
 */
public class BillingCommentTypeDTO {

    private String description;
    private long endDate;
    private long startDate;
    private int type;

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    public long getEndDate() {

        return endDate;
    } //method closure

    public void setEndDate(final long endDate) {

        this.endDate = endDate;
    } //method closure

    public long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final long startDate) {

        this.startDate = startDate;
    } //method closure

    public int getType() {

        return type;
    } //method closure

    public void setType(final int type) {

        this.type = type;
    } //method closure
}//class closure
