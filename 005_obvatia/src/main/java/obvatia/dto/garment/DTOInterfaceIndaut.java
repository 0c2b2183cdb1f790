/*
 * Holds the running state of a line-by-line import as a PersistentObject: the current line, counts
 * of good and failed lines, file streams and writers for good and failed output, and the fields of
 * the scan being read. fillDefaultValues clears the counters and scan fields for a new import,
 * while the streams and writers stay as they were set.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;

public class DTOInterfaceIndaut extends PersistentObject {

    private int action;
    /**
     * Plain ints reset to 0 by fillDefaultValues; nothing here increments them.
     */
    private int crtLine;
    /**
     * Stored as given; this class never opens, flushes or closes these streams, so whoever sets
     * them must close them.
     */
    private FileOutputStream fosError;
    private FileOutputStream fosOk;
    private String idCode;
    private String lastWorkstationUsed;
    private int linesError;
    private int linesOk;
    /**
     * Set separately from the streams, so nothing here ties each writer to its stream.
     */
    private OutputStreamWriter oswError;
    private OutputStreamWriter oswOk;
    private String scanDateStr;
    /**
     * Held both as a Timestamp and as date and time strings; nothing here keeps the two forms in
     * step.
     */
    private Timestamp scanTime;
    private String scanTimeStr;

    public DTOInterfaceIndaut() {
        // Passes -1 as the id to the PersistentObject constructor.
        this(-1);
    }

    public DTOInterfaceIndaut(long id) {
        super(id);
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getCrtLine() {
        return crtLine;
    }

    public void setCrtLine(int crtLine) {
        this.crtLine = crtLine;
    }

    public FileOutputStream getFosError() {
        return fosError;
    }

    public void setFosError(FileOutputStream fosError) {
        this.fosError = fosError;
    }

    public FileOutputStream getFosOk() {
        return fosOk;
    }

    public void setFosOk(FileOutputStream fosOk) {
        this.fosOk = fosOk;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getLastWorkstationUsed() {
        return lastWorkstationUsed;
    }

    public void setLastWorkstationUsed(String lastWorkstationUsed) {
        this.lastWorkstationUsed = lastWorkstationUsed;
    }

    public int getLinesError() {
        return linesError;
    }

    public void setLinesError(int linesError) {
        this.linesError = linesError;
    }

    public int getLinesOk() {
        return linesOk;
    }

    public void setLinesOk(int linesOk) {
        this.linesOk = linesOk;
    }

    public OutputStreamWriter getOswError() {
        return oswError;
    }

    public void setOswError(OutputStreamWriter oswError) {
        this.oswError = oswError;
    }

    public OutputStreamWriter getOswOk() {
        return oswOk;
    }

    public void setOswOk(OutputStreamWriter oswOk) {
        this.oswOk = oswOk;
    }

    public String getScanDateStr() {
        return scanDateStr;
    }

    public void setScanDateStr(String scanDateStr) {
        this.scanDateStr = scanDateStr;
    }

    public Timestamp getScanTime() {
        return scanTime;
    }

    public void setScanTime(Timestamp scanTime) {
        this.scanTime = scanTime;
    }

    public String getScanTimeStr() {
        return scanTimeStr;
    }

    public void setScanTimeStr(String scanTimeStr) {
        this.scanTimeStr = scanTimeStr;
    }

    /**
     * Starts a new import: no lines read or counted, no scan read yet.
     */
    @Override
    public void fillDefaultValues() {
        // The four stream and writer fields are not touched, so any outputs set before the reset
        // stay in place.
        action = 0;
        crtLine = 0;
        linesOk = 0;
        linesError = 0;
        // Strings become empty rather than null while scanTime becomes null, so right after a
        // reset the strings can be read without a null check.
        idCode = "";
        lastWorkstationUsed = "";
        scanDateStr = "";
        scanTimeStr = "";
        scanTime = null;
    }
}
