/*
 * Asks for modification changes on one inventory line of a wearer, named by wearerNumber and
 * sequenceNumber. It carries a flag code and action, free text and a list of
 * ModificationChangeDTO, and extends GatewayRequestDTO. Setters only assign and getters only
 * return.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class WearerInventoryModificationRequestDTO extends GatewayRequestDTO {

    /**
     * flagAction and flagCode are free strings; this class does not limit them to any set of
     * values or require both to be set together.
     */
    private String flagAction;
    private String flagCode;
    private String freeText;
    private List<ModificationChangeDTO> modificationChange;
    /**
     * Primitive long keys read as 0 when never set.
     */
    private long sequenceNumber;
    private long wearerNumber;

    public String getFlagAction() {

        return flagAction;
    } //method closure

    public void setFlagAction(final String flagAction) {

        this.flagAction = flagAction;
    } //method closure

    public String getFlagCode() {

        return flagCode;
    } //method closure

    public void setFlagCode(final String flagCode) {

        this.flagCode = flagCode;
    } //method closure

    public String getFreeText() {

        return freeText;
    } //method closure

    public void setFreeText(final String freeText) {

        this.freeText = freeText;
    } //method closure

    public List<ModificationChangeDTO> getModificationChange() {

        return modificationChange;
    } //method closure

    public void setModificationChange(final List<ModificationChangeDTO> modificationChange) {

        this.modificationChange = modificationChange;
    } //method closure

    public long getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final long sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
