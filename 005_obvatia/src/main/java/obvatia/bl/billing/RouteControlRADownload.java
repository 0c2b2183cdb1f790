package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class RouteControlRADownload extends PersistentObject {
    private byte attemptsDownload;
    private Timestamp endDownloadTimestamp;
    private Timestamp startDownloadTimestamp;

    public RouteControlRADownload() {
        this(-1);
    }

    public RouteControlRADownload(long id) {
        super(id);
        fillDefaultValues();
    }

    public void setAttemptsDownload(byte attemptsDownload) {
        this.attemptsDownload = attemptsDownload;
    }

    public void setEndDownloadTimestamp(Timestamp endDownloadTimestamp) {
        this.endDownloadTimestamp = endDownloadTimestamp;
    }

    public void setStartDownloadTimestamp(Timestamp startDownloadTimestamp) {
        this.startDownloadTimestamp = startDownloadTimestamp;
    }

    public void fillDefaultValues() {
        attemptsDownload = null;
        endDownloadTimestamp = null;
        startDownloadTimestamp = null;
    }
}
