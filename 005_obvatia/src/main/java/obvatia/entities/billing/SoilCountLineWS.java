/*
 * Holds the counts recorded for a soil count line at one workstation: abused, converted, keypad
 * and light-frame counts. It also keeps the creator, the creation timestamp and a list of
 * SoilCountLineNonConf entries. The id constructor calls fillDefaultValues, and the no-arg
 * constructor calls the id constructor. Each new object therefore starts with zero counts, null
 * references, a null non-conformity list and dbFlag 'I'.
 */
package obvatia.entities.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCountLine;

import java.sql.Timestamp;
import java.util.List;

public class SoilCountLineWS extends PersistentObject implements IPOChild {
    /**
     * These are plain int counters with no check for negative values. The setters store any value
     * they are given.
     */
    private int countAbused;
    private int countConverted;
    private int countKeyPad;
    private int countLightFrame;
    private Timestamp creationTimestamp;
    private long creationUserID;
    private SoilCountLine soilCountLine;
    /**
     * Null until set, not an empty list, so code that iterates over it must check for null first.
     * The getter hands out this same list object, so adding or removing through it changes this
     * entry.
     */
    private List<SoilCountLineNonConf> soilCountLineNonConfList;
    private Workstation workstation;
    private char dbFlag;

    public SoilCountLineWS() {
        this(-1);
    }

    public SoilCountLineWS(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getCountAbused() {
        return countAbused;
    }

    public void setCountAbused(int countAbused) {
        this.countAbused = countAbused;
    }

    public int getCountConverted() {
        return countConverted;
    }

    public void setCountConverted(int countConverted) {
        this.countConverted = countConverted;
    }

    public int getCountKeyPad() {
        return countKeyPad;
    }

    public void setCountKeyPad(int countKeyPad) {
        this.countKeyPad = countKeyPad;
    }

    public int getCountLightFrame() {
        return countLightFrame;
    }

    public void setCountLightFrame(int countLightFrame) {
        this.countLightFrame = countLightFrame;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationUserID() {
        return creationUserID;
    }

    public void setCreationUserID(long creationUserID) {
        this.creationUserID = creationUserID;
    }

    public SoilCountLine getSoilCountLine() {
        return soilCountLine;
    }

    public List<SoilCountLineNonConf> getSoilCountLineNonConfList() {
        return soilCountLineNonConfList;
    }

    /**
     * Stores the given list reference as is. The soilCountLineWS field of each element is not set
     * here.
     */
    public void setSoilCountLineNonConfList(List<SoilCountLineNonConf> soilCountLineNonConfList) {
        this.soilCountLineNonConfList = soilCountLineNonConfList;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Can be called again to reset the object. It sets the non-conformity list to null rather than
     * clearing it, so a caller that still holds the old list keeps its contents.
     */
    public void fillDefaultValues() {
        countAbused = 0;
        countConverted = 0;
        countKeyPad = 0;
        countLightFrame = 0;
        creationTimestamp = null;
        creationUserID = 0;
        soilCountLine = null;
        soilCountLineNonConfList = null;
        workstation = null;
        dbFlag = 'I';
    }

    public void setSoilcountLine(SoilCountLine soilCountLine) {
        this.soilCountLine = soilCountLine;
    }
}
