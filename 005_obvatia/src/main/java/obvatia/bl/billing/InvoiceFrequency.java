package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/**
 * A frequency is known by its number. Below 100 it counts weeks in tens (10 weekly, 40
 * four-weekly); from 100 to 199 it counts months (110 monthly, 130 every three months).
 */
public class InvoiceFrequency extends PersistentObject {
    private String custLanguageDescription;
    private String description;
    private int invoiceFrequencyNumber;
    private int priceFrequencyNumber;
    private String factoryDescription;

    public InvoiceFrequency() {
        this(-1);
    }

    public InvoiceFrequency(long id) {
        super(id);
        fillDefaultValues();
    }

    public String getCustLanguageDescription() {
        return custLanguageDescription;
    }

    public void setCustLanguageDescription(String custLanguageDescription) {
        this.custLanguageDescription = custLanguageDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getInvoiceFrequencyNumber() {
        return invoiceFrequencyNumber;
    }

    public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
        this.invoiceFrequencyNumber = invoiceFrequencyNumber;
    }

    public int getPriceFrequencyNumber() {
        return priceFrequencyNumber;
    }

    public void setPriceFrequencyNumber(int priceFrequencyNumber) {
        this.priceFrequencyNumber = priceFrequencyNumber;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    /**
     * The constructor runs this. Number 0 falls on the weekly side and counts as a period of one
     * week.
     */
    public void fillDefaultValues() {
        custLanguageDescription = "";
        description = "";
        invoiceFrequencyNumber = 0;
        priceFrequencyNumber = 0;
        factoryDescription = "";
    }

    /**
     * Maps an invoice frequency number to the frequency its prices are kept for: 40 (four-weekly)
     * stays 40, the monthly family (105 to 171) gives 110, and everything else gives weekly, 10.
     */
    public static int getInvoiceFrequencyWeeklyN_Monthly4_Weekly(int invoiceFrequencyNumber) {
        if (invoiceFrequencyNumber == 40) {
            return 40;
        }
        // Any number from 100 to 199 counts here, so 130 also gives 110. Numbers such as 20 or 0
        // give 10.
        if (isMonthly(invoiceFrequencyNumber)) {
            return 110;
        }
        return 10;
    }

    private static boolean isMonthly(int invoiceFrequencyNumber) {
        return invoiceFrequencyNumber >= 100 && invoiceFrequencyNumber < 200;
    }

    /**
     * Length of one invoice period in its own unit: weeks for weekly frequencies (10 is one week,
     * 40 four weeks), months for the monthly family (110 one month, 130 three months). At least 1.
     */
    private static int getUnitsInPeriod(int invoiceFrequencyNumber) {
        // Integer division drops the units digit: 130 gives 3 months and 40 gives 4 weeks. 105 and
        // 5 both give 0 and are raised to 1. Numbers of 200 and up count as weeks, so 250 gives
        // 25.
        int units = isMonthly(invoiceFrequencyNumber) ? (invoiceFrequencyNumber - 100) / 10 : invoiceFrequencyNumber / 10;
        return Math.max(units, 1);
    }

    public boolean isMonthly() {
        return isMonthly(invoiceFrequencyNumber);
    }

    public int getNoOfWeekOrMonthInInvoicePeriod() {
        return getUnitsInPeriod(invoiceFrequencyNumber);
    }

    /**
     * A price per week or per month turned into the price for one invoice period of this
     * frequency.
     */
    public double calculatePrice(double price) {
        // Example: 12.50 per week at frequency 40 gives 50.00, and 30 per month at frequency 130
        // gives 90.
        return price * getNoOfWeekOrMonthInInvoicePeriod();
    }

    /**
     * The date the given number of invoice periods after (or, when negative, before) the given date.
     */
    public Date getNextDateForFrequency(Date date, int periods) {
        if (date == null) {
            return null;
        }
        LocalDate d = date.toLocalDate();
        int units = getNoOfWeekOrMonthInInvoicePeriod() * periods;
        // plusMonths keeps the day where it can and clamps otherwise, so 31 January plus one month
        // gives the last day of February.
        return Date.valueOf(isMonthly() ? d.plusMonths(units) : d.plusWeeks(units));
    }

    /**
     * The default cut-off date for invoicing per activity: the first day after the invoice period
     * of the given frequency that holds the given date. Monthly periods are counted from January, or
     * from the financial year's start month when the cluster keeps its own financial year; weekly
     * periods end with the week of the date.
     */
    public static Date getDefaultCutOffDateForInvoicePerActivity(Date date, int invoiceFrequencyNumber, boolean clusterFinancial, int financialYearStartMonth) {
        if (date == null) {
            return null;
        }
        LocalDate d = date.toLocalDate();
        int units = getUnitsInPeriod(invoiceFrequencyNumber);
        if (isMonthly(invoiceFrequencyNumber)) {
            // A start month outside 1 to 12 falls back to January. So does any start month when
            // the cluster has no financial year of its own.
            int startMonth = clusterFinancial && financialYearStartMonth >= 1 && financialYearStartMonth <= 12 ? financialYearStartMonth : 1;
            int monthsIntoYear = (d.getMonthValue() - startMonth + 12) % 12;
            // Example: quarterly (130), start month April, date 15 May. Then monthsIntoYear is 1
            // and monthsToNextPeriod is 3 - 1 = 2, giving 1 July. A date in April gives 3, also 1
            // July.
            int monthsToNextPeriod = units - monthsIntoYear % units;
            return Date.valueOf(d.withDayOfMonth(1).plusMonths(monthsToNextPeriod));
        }
        // next() is strictly after the date, so a Monday gives the Monday seven days on. The
        // number of weeks in the period is not used on this path.
        return Date.valueOf(d.with(TemporalAdjusters.next(DayOfWeek.MONDAY)));
    }

    /** @return the description of the frequency (in the language it was loaded in), null when there is none */
    public obvatia.bl.DescriptionObject getDescription(obvatia.bl.customer.Language language) {
        return description == null ? null : new obvatia.bl.DescriptionObject(' ', language, description);
    }
}
