/*
 * A soil header for a ticket. It adds a customer, an employee, a route control, a stop and route
 * stop number, a ticket number, import, export and invoice dates, an invoice number and a
 * processed flag. Its lines live in the inherited allSoilLines list, which the typed accessors at
 * the end expose as SoilTicketLine.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;

import java.sql.Date;
import java.util.List;

public class SoilTicket extends SoilHeader {
    private Customer customer;
    private Employee employee;
    private Date exportDate;
    private Date importDate;
    private Date invoiceDate;
    /**
     * Starts at 0, and invoiceDate starts null. Nothing here keeps the two in step or sets them
     * when processed changes.
     */
    private long invoiceNumber;
    /**
     * A plain flag; setting it does not touch the dates or the invoice fields.
     */
    private boolean processed;
    private RouteControl routeControl;
    private int routeStopNumber;
    private long soilTicketNumber;
    private Stop stop;

    public SoilTicket() {
        this(-1);
    }

    public SoilTicket(long id) {
        super(id);
        fillDefaultValues();
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public Date getImportDate() {
        return importDate;
    }

    public void setImportDate(Date importDate) {
        this.importDate = importDate;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public boolean getProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public int getRouteStopNumber() {
        return routeStopNumber;
    }

    public void setRouteStopNumber(int routeStopNumber) {
        this.routeStopNumber = routeStopNumber;
    }

    public long getSoilTicketNumber() {
        return soilTicketNumber;
    }

    public void setSoilTicketNumber(long soilTicketNumber) {
        this.soilTicketNumber = soilTicketNumber;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * Chains to SoilHeader first so the header dates, units and line list are cleared too, since
     * SoilHeader's constructor never does this.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        customer = null;
        employee = null;
        exportDate = null;
        importDate = null;
        invoiceDate = null;
        invoiceNumber = 0;
        processed = false;
        routeControl = null;
        routeStopNumber = 0;
        soilTicketNumber = 0;
        stop = null;
    }

    /**
     * The ticket lines; they are the soil lines of this header.
     */
    @SuppressWarnings("unchecked")
    public List<SoilTicketLine> getAllSoilTicketsLines() {
        // Returns the same raw list with no element check. If a non-SoilTicketLine element was
        // stored through setAllSoilLines, the ClassCastException appears only where a caller reads
        // that element. Returns null when no list was set.
        return getAllSoilLines();
    }

    public void setAllSoilTicketsLines(List<SoilTicketLine> allSoilTicketsLines) {
        // Stores the given list itself, so this typed getter and getAllSoilLines then return that
        // very object.
        setAllSoilLines(allSoilTicketsLines);
    }
}
