package obvatia.rest.gateway.dtos;

import java.util.List;

/**
 * One page of a gateway list: the records, and the cursor (ID) and timestamp of the last record. A cursor above 0 means more records follow; the next call sends both back.
 */
public class PaginableList<T> {

    private List<T> resourceList;
    private long lastCursor;
    private String lastTimestamp;

    /**
     * The list reference is kept as passed, not copied, so later changes the caller makes to it
     * show in this page and through getResourceList.
     */
    public PaginableList(final List<T> resourceList, final long lastCursor, final String lastTimestamp) {

        this.resourceList = resourceList;
        this.lastCursor = lastCursor;
        this.lastTimestamp = lastTimestamp;
    } //method closure

    public List<T> getResourceList() {

        return resourceList;
    } //method closure

    public long getLastCursor() {

        return lastCursor;
    } //method closure

    public String getLastTimestamp() {

        return lastTimestamp;
    } //method closure
}//class closure
