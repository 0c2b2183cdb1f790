/*
 * Converts a SOAP Payment record into a PaymentDto by parsing its string fields into numbers and
 * dates. convert copies most fields straight through, delegates brand shortening to getCardBrand,
 * and splits a comma-separated invoice string into one invoice number plus a trimmed list.
 * Failures from the library parse calls propagate as unchecked exceptions.
 */
package obvatia.ws.usaepay.web.adapter;

import obvatia.exceptions.WebPaymentProcessException;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.sql.Date;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import soap.servicemodel.ebizcharge.Payment;

public class PaymentAdapter implements IUsaEPayWebAdapter<Payment, PaymentDto> {
    @Override
    public PaymentDto convert(Payment servicePayment) throws WebPaymentProcessException {

        PaymentDto paymentDto = new PaymentDto();
        // A null merchant id or currency becomes -1; any other value must parse as a decimal long.
        paymentDto.setMerchantId(servicePayment.getMerchantId()==null?-1L:Long.parseLong(servicePayment.getMerchantId()));
        paymentDto.setCurrency(servicePayment.getCurrency()==null?-1L:Long.parseLong(servicePayment.getCurrency()));


        paymentDto.setRefNum(servicePayment.getRefNum());
        paymentDto.setLast4(servicePayment.getLast4());
        paymentDto.setPaymentMethod(getCardBrand(servicePayment));
        // Only the date part is kept, so the time of day and any offset in the string are dropped.
        LocalDateTime dateTime = LocalDateTime.parse(servicePayment.getDatePaid(),
                DateTimeFormatter.ISO_DATE_TIME);
        paymentDto.setDatePaid(Date.valueOf(dateTime.toLocalDate()));
        paymentDto.setPaidAmount(Double.parseDouble(servicePayment.getPaidAmount()));

        // A comma-separated invoice list keeps the first number as the invoice number;
        // the list itself is stored with each entry cut to its last 5 characters, at most 30 characters in total
        String invoiceNumber = servicePayment.getInvoiceNumber();
        String multipleInvoices = "";
        if (invoiceNumber.indexOf(',')>-1){
            invoiceNumber = invoiceNumber.substring(0, invoiceNumber.indexOf(','));
            // For "1001,123456" the invoice number is 1001 and the stored list is "1001,23456".
            multipleInvoices = Stream.of(servicePayment.getInvoiceNumber().split(","))
                    .map(elem ->elem.length()>5?elem.substring(elem.length()-5):elem)
                    .collect(Collectors.joining(","));
            if (multipleInvoices.length()>30){
                multipleInvoices = multipleInvoices.substring(0, 30);
            }
        }

        // Without a comma the whole invoice string must parse as a long.
        paymentDto.setInvoiceNumber(Long.parseLong(invoiceNumber));
        paymentDto.setMultipleInvoices(multipleInvoices);
        paymentDto.setTransRefNumber(servicePayment.getRefNum());

        return paymentDto;
    }

    /**
     * Three known brands get fixed codes; any other name yields its first two characters, so the
     * name must be non-null and at least two characters long.
     */
    private String getCardBrand(Payment servicePayment){
        switch (servicePayment.getPaymentMethod()){
            case "Visa":
                return "VI";
            case "MasterCard":
                return "MC";
            case "American Express":
                return "AX";
            default:
                return servicePayment.getPaymentMethod().substring(0,2);
        }

    }
}
