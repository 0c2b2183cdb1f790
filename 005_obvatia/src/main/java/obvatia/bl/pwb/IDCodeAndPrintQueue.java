/*
 * Pairs an ID code string with one residential print-queue item as a persistent record. Both are
 * stored by reference as set, and either may stay null, since neither the constructors nor the
 * setters check them.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;

public class IDCodeAndPrintQueue extends PersistentObject {

    private String idCode;
    private PrintQueueResidentialItem printQueueResItem;

    public IDCodeAndPrintQueue() {
        this(-1);
    }

    public IDCodeAndPrintQueue(long id) {
        super(id);
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public PrintQueueResidentialItem getPrintQueueResItem() {
        return printQueueResItem;
    }

    public void setPrintQueueResItem(PrintQueueResidentialItem printQueueResItem) {
        this.printQueueResItem = printQueueResItem;
    }
}
