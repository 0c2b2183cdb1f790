/*
 * Pairs a modification code with a modification group code, both plain nullable strings;
 * ModificationChangeDTO holds a list of these.
 */
package obvatia.rest.gateway.dtos;

public class ModificationDTO {

    /**
     * Neither setter checks that the code fits the group, so any combination is stored.
     */
    private String modificationCode;
    private String modificationGroupCode;

    public String getModificationCode() {

        return modificationCode;
    } //method closure

    public void setModificationCode(final String modificationCode) {

        this.modificationCode = modificationCode;
    } //method closure

    public String getModificationGroupCode() {

        return modificationGroupCode;
    } //method closure

    public void setModificationGroupCode(final String modificationGroupCode) {

        this.modificationGroupCode = modificationGroupCode;
    } //method closure
}//class closure
