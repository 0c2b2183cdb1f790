/*
 * Flag that also carries the date on which it started.
 */
package obvatia.bl.garment;

import java.sql.Date;

public class WearerFlag extends Flag {

    private Date flagStartDate;

    public WearerFlag(Flag flag, Date flagStartDate) {
        // Only the id of the given flag is passed to Flag; a null flag throws a
        // NullPointerException here.
        super(flag.getID());
        this.flagStartDate = flagStartDate;
    }

    public Date getFlagStartDate() {
        return flagStartDate;
    }

    public void setFlagStartDate(Date flagStartDate) {
        this.flagStartDate = flagStartDate;
    }
}
