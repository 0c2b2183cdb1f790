/*
 * Persistent record pairing a station code string with a Workstation; both are plain fields with
 * no checks, so either may be null until set. The no-argument constructor delegates to the id
 * constructor with -1.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class LTXSortingStation extends PersistentObject {
    private String code;
    private Workstation workstation;

    public LTXSortingStation() {
        this(-1);
    }

    public LTXSortingStation(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }
}
