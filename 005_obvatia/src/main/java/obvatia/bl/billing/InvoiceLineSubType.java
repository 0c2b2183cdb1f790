/*
 * Describes an invoice line subtype as a long subtype code plus an optional turnover group. The
 * constructors store the id and then reset both fields, subtype to 0 and turnoverGroup to null,
 * after the superclass defaults have been applied.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class InvoiceLineSubType extends PersistentObjectDesc {
    private long subtype;
    private TurnoverGroup turnoverGroup;

    public InvoiceLineSubType() {
        this(-1);
    }

    public InvoiceLineSubType(long id) {
        super(id);
        fillDefaultValues();
    }

    public long getSubtype() {
        return subtype;
    }

    public void setSubtype(long subtype) {
        this.subtype = subtype;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        subtype = 0;
        turnoverGroup = null;
    }
}
