/*
 * Records a download for a route control: how many attempts were made, when the download started
 * and ended as java.sql.Timestamp values, and the route control's id as a plain long. Both
 * constructors reset all four fields through fillDefaultValues.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class RouteControlRADownload extends PersistentObject {
    /**
     * A byte, so it holds -128 to 127; incrementing past 127 wraps, for example (byte) (127 + 1)
     * is -128.
     */
    private byte attemptsDownload;
    private Timestamp endDownloadTimestamp;
    private Timestamp startDownloadTimestamp;
    /**
     * Holds only the id, not a RouteControl object, so reaching the route control itself takes a
     * separate lookup by this id.
     */
    private long routeControlId;

    public RouteControlRADownload() {
        this(-1);
    }

    public RouteControlRADownload(long id) {
        super(id);
        fillDefaultValues();
    }

    public byte getAttemptsDownload() {
        return attemptsDownload;
    }

    public void setAttemptsDownload(byte attemptsDownload) {
        this.attemptsDownload = attemptsDownload;
    }

    public Timestamp getEndDownloadTimestamp() {
        return endDownloadTimestamp;
    }

    public void setEndDownloadTimestamp(Timestamp endDownloadTimestamp) {
        this.endDownloadTimestamp = endDownloadTimestamp;
    }

    public Timestamp getStartDownloadTimestamp() {
        return startDownloadTimestamp;
    }

    public void setStartDownloadTimestamp(Timestamp startDownloadTimestamp) {
        this.startDownloadTimestamp = startDownloadTimestamp;
    }

    public long getRouteControlId() {
        return routeControlId;
    }

    public void setRouteControlId(long routeControlId) {
        this.routeControlId = routeControlId;
    }

    public void fillDefaultValues() {
        attemptsDownload = 0;
        endDownloadTimestamp = null;
        startDownloadTimestamp = null;
        routeControlId = 0;
    }
}
