package obvatia.rest.gateway.dtos;

import java.sql.Timestamp;

/**
 * Paging of a gateway list request: the records after cursor (ID) and lastTimestamp, at most nrRecords of them.
 */
public class PaginationRequestParamDTO {

    /**
     * Primitive, so the cursor is never null; an unset cursor is 0.
     */
    private long cursor;
    private Timestamp lastTimestamp;
    private int nrRecords;

    /**
     * Values are stored unchecked: a null lastTimestamp, a negative cursor or an nrRecords of 0
     * passes through as given.
     */
    public PaginationRequestParamDTO(final long cursor, final Timestamp lastTimestamp, final int nrRecords) {

        this.cursor = cursor;
        this.lastTimestamp = lastTimestamp;
        this.nrRecords = nrRecords;
    } //method closure

    public long getCursor() {

        return cursor;
    } //method closure

    public Timestamp getLastTimestamp() {

        return lastTimestamp;
    } //method closure

    public int getNrRecords() {

        return nrRecords;
    } //method closure
}//class closure
