/*
 * Adds four values to an inherited SoilLine record: a loss count, an inventory count, an invoice
 * line number and a link back to its SoilTicket. Both constructors end in fillDefaultValues, so a
 * fresh line starts with zeros and no ticket.
 */
package obvatia.bl.billing;

public class SoilTicketLine extends SoilLine {
    private int countLoss;
    private int inventory;
    private int invoiceLineNumber;
    private SoilTicket soilTicket;

    /**
     * Passes -1 as the id, so the no-argument form takes the same default-filling path as the
     * other constructor.
     */
    public SoilTicketLine() {
        this(-1);
    }

    public SoilTicketLine(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getCountLoss() {
        return countLoss;
    }

    public void setCountLoss(int countLoss) {
        this.countLoss = countLoss;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public int getInvoiceLineNumber() {
        return invoiceLineNumber;
    }

    public void setInvoiceLineNumber(int invoiceLineNumber) {
        this.invoiceLineNumber = invoiceLineNumber;
    }

    public SoilTicket getSoilTicket() {
        return soilTicket;
    }

    public void setSoilTicket(SoilTicket soilTicket) {
        this.soilTicket = soilTicket;
    }

    /**
     * Resets the inherited fields first, then this class's own; calling it again on a used object
     * also clears the ticket link.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        countLoss = 0;
        inventory = 0;
        invoiceLineNumber = 0;
        soilTicket = null;
    }
}
