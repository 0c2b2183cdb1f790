package obvatia.dto.garment;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.sql.Timestamp;

public class DTOInterfaceIndaut implements Serializable {

    private int action;
    private int crtLine;
    private FileOutputStream fosError;
    private FileOutputStream fosOk;
    private String idCode;
    private String lastWorkstationUsed;
    private int linesError;
    private int linesOk;
    private OutputStreamWriter oswError;
    private OutputStreamWriter oswOk;
    private String scanDateStr;
    private Timestamp scanTime;
    private String scanTimeStr;
    private Timestamp timestamp;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getCrtLine() {
        return crtLine;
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

    public int getLinesOk() {
        return linesOk;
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

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
