package obvatia.rest.gateway.dtos;

public class ContactCreationTypeDTO {

    private String username;
    /**
     * Null until set; unlike a primitive long it never defaults to 0.
     */
    private Long newDate;

    public String getUsername() {

        return username;
    } //method closure

    public void setUsername(final String username) {

        this.username = username;
    } //method closure

    public Long getNewDate() {

        return newDate;
    } //method closure

    public void setNewDate(final Long newDate) {

        this.newDate = newDate;
    } //method closure
}//class closure
