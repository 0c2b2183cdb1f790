/*
 * Runs the periodical invoice generation once per ISO week in forecast mode and gathers every
 * invoice it returns. For each week it builds a new periodical parameter object spanning Monday to
 * Sunday and copies the run's callback, dialog, file and log settings into it. It then fetches a
 * periodical generator bean from the application context and passes it the same customers.
 * Afterwards that week's line amounts are summed per turnover group code into one line on the
 * generator's logger, and all weeks' invoices are returned together in week order.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Turnover forecast: for each week of the range the periodical invoices of the customers are calculated without being
 * saved (forecast generation), and the forecast turnover per turnover group is written to the server log.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorTurnoverForecast implements MethodObject {

    /**
     * @return the forecast invoices of all weeks (not saved)
     */
    public ArrayList<InvoiceHeader> doGenerate(ArrayList<?> customers, InvoiceParametersForTurnoverDTO param) throws ServerArchipelException {
        // A null or empty customer list returns this empty list before any week is processed or
        // any generator is fetched.
        ArrayList<InvoiceHeader> forecast = new ArrayList<>();
        if (customers == null || customers.isEmpty()) {
            return forecast;
        }
        // With no forecast date set, today is used; the date only matters when skip is on.
        LocalDate forecastDate = param.getForecastDate() != null ? param.getForecastDate().toLocalDate() : LocalDate.now();
        // Both week bounds are inclusive; when fromWeekNo is above toWeekNo the loop never runs
        // and the empty list is returned.
        for (int week = param.getFromWeekNo(); week <= param.getToWeekNo(); week++) {
            // January 4 always falls in ISO week 1, so moving it to the requested week and then to
            // Monday gives that week's start. For 2024, week 10 gives Monday 4 March and Sunday 10
            // March. Week numbers outside 1 to 53 throw here.
            LocalDate monday = LocalDate.of(param.getYear(), 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(DayOfWeek.MONDAY);
            LocalDate sunday = monday.plusDays(6);
            // with skip, weeks already over at the forecast date are not forecast
            if (param.isSkip() && sunday.isBefore(forecastDate)) {
                continue;
            }
            InvoiceParametersForPeriodicalInvoiceDTO weekParam = new InvoiceParametersForPeriodicalInvoiceDTO();
            weekParam.setTgForecastGen(true);
            weekParam.setInvoiceBU(param.getBusinessUnit());
            weekParam.setAllCustomers(true);
            weekParam.setPwbCustomers(true);
            weekParam.setFromDate(Date.valueOf(monday));
            weekParam.setToDate(Date.valueOf(sunday));
            // Cut-off and invoice date both sit on the week's Sunday, the last day of the range.
            weekParam.setCutOffDate(Date.valueOf(sunday));
            weekParam.setInvoiceDate(Date.valueOf(sunday));
            weekParam.setCallbackobject(param.getCallbackobject());
            weekParam.setDialogcode(param.getDialogcode());
            weekParam.setProcessingFileName(param.getProcessingFileName());
            weekParam.setRunFromInvoiceJob(param.isRunFromInvoiceJob());
            weekParam.setWebServiceLogID(param.getWebServiceLogID());

            // Every element is cast to Customer, so one element of another type fails the whole
            // run.
            List<Customer> weekCustomers = new ArrayList<>();
            for (Object customer : customers) {
                weekCustomers.add((Customer) customer);
            }
            InvoiceGeneratorPeriodical generator = Main.getBean(InvoiceGeneratorPeriodical.class);
            ArrayList<InvoiceHeader> weekInvoices = generator.doGenerate(weekCustomers, weekParam);
            // A week that yields null adds nothing to the result and writes no log line.
            if (weekInvoices == null) {
                continue;
            }
            forecast.addAll(weekInvoices);
            // The TreeMap orders groups by code as text, so 10 comes before 9, and lines without a
            // turnover group are summed under a dash. Two lines of 12.5 and 7.5 in group 3 log as
            // 3=20.00, with the decimal separator taken from the default locale.
            Map<String, Double> perTurnoverGroup = new TreeMap<>();
            for (InvoiceHeader invoice : weekInvoices) {
                for (InvoiceLine line : invoice.getInvoiceLines()) {
                    String group = line.getTurnoverGroup() == null ? "-" : String.valueOf(line.getTurnoverGroup().getCode());
                    perTurnoverGroup.merge(group, line.getAmount(), Double::sum);
                }
            }
            StringBuilder text = new StringBuilder("Turnover forecast ").append(param.getYear()).append(" week ").append(week).append(':');
            perTurnoverGroup.forEach((group, amount) -> text.append(' ').append(group).append('=').append(String.format("%.2f", amount)));
            generator.getLogger().info(text.toString());
        }
        return forecast;
    }
}
