/*
 * Holds the date and amount values of one invoice header: four dates, two customer-related ids and
 * two double amounts, each with a plain getter and setter. Construction passes the id to
 * PersistentObject and then calls fillDefaultValues, which sets all four dates to null and both
 * numbers and amounts to 0.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOInvoiceHeaderForExportStralfors extends PersistentObject {
    /**
     * All four Date fields are stored and returned by reference, with no copy made, and the
     * setters accept null.
     */
    private Date endDate;
    private Date invoiceDate;
    private long payBycbicustomer_id;
    private long paybycustomer_link_id;
    private Date paymenttermsduedate;
    /**
     * Kept as a double next to totalamountexclvat; the class never computes one from the other, so
     * each must be set on its own.
     */
    private double paythisamount;
    private Date startDate;
    private double totalamountexclvat;

    /**
     * Passes id -1 to the id constructor, so defaults are filled the same way.
     */
    public DTOInvoiceHeaderForExportStralfors() {
        this(-1);
    }

    public DTOInvoiceHeaderForExportStralfors(long id) {
        super(id);
        fillDefaultValues();
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getPayBycbicustomer_id() {
        return payBycbicustomer_id;
    }

    public void setPayBycbicustomer_id(long payBycbicustomer_id) {
        this.payBycbicustomer_id = payBycbicustomer_id;
    }

    public long getPaybycustomer_link_id() {
        return paybycustomer_link_id;
    }

    public void setPaybycustomer_link_id(long paybycustomer_link_id) {
        this.paybycustomer_link_id = paybycustomer_link_id;
    }

    public Date getPaymenttermsduedate() {
        return paymenttermsduedate;
    }

    public void setPaymenttermsduedate(Date paymenttermsduedate) {
        this.paymenttermsduedate = paymenttermsduedate;
    }

    public double getPaythisamount() {
        return paythisamount;
    }

    public void setPaythisamount(double paythisamount) {
        this.paythisamount = paythisamount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public double getTotalamountexclvat() {
        return totalamountexclvat;
    }

    public void setTotalamountexclvat(double totalamountexclvat) {
        this.totalamountexclvat = totalamountexclvat;
    }

    /**
     * No field here is a String, so a reset leaves only nulls and zeros, and callers must
     * null-check all four dates.
     */
    public void fillDefaultValues() {
        endDate = null;
        invoiceDate = null;
        payBycbicustomer_id = 0;
        paybycustomer_link_id = 0;
        paymenttermsduedate = null;
        paythisamount = 0;
        startDate = null;
        totalamountexclvat = 0;
    }
}
