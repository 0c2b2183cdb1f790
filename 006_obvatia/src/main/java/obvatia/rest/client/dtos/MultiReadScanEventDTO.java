package obvatia.rest.client.dtos;

/**
 * One read of a multi-read (UHF) scan: the ID code read and whether it is the tag of a container.
 */
public class MultiReadScanEventDTO {

    /**
     * Null until set. The code is stored exactly as read, with no trimming or format check here.
     */
    private String idCode;
    /**
     * Defaults to false, so an event whose flag was never set reads as not a container tag.
     */
    private boolean containerTag;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public boolean isContainerTag() {
        return containerTag;
    }

    public void setContainerTag(boolean containerTag) {
        this.containerTag = containerTag;
    }
}//class closure
