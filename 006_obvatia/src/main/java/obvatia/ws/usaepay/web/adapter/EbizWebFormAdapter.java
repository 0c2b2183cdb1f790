/*
 * Builds a new EbizWebForm from an EbizWebFormDto by copying each field across, and leaves the DTO
 * unchanged. Only the customer id and the lookup key change type, from long to text.
 */
package obvatia.ws.usaepay.web.adapter;

import obvatia.exceptions.WebPaymentProcessException;
import obvatia.ws.usaepay.web.domain.EbizWebFormDto;

import soap.servicemodel.ebizcharge.EbizWebForm;

public class EbizWebFormAdapter implements IUsaEPayWebAdapter<EbizWebFormDto, EbizWebForm> {
    @Override
    public EbizWebForm convert(EbizWebFormDto dto) throws WebPaymentProcessException {
        EbizWebForm form = new EbizWebForm();
        // The long id becomes its decimal text, e.g. 1042 gives "1042"; an id never set is sent as
        // "0".
        form.setCustomerId(String.valueOf(dto.getCustomerId()));
        form.setCustFullName(dto.getCustFullName());
        form.setCountryCode(dto.getCountryCode());
        form.setClerk(dto.getClerk());
        form.setDescription(dto.getDescription());
        form.setCurrencyCode(dto.getCurrencyCode());
        form.setInvoiceNumber(dto.getInvoiceNumber());
        form.setEmailAddress(dto.getEmailAddress());
        form.setPoNum(dto.getPoNum());
        // The amounts pass through as doubles, with no rounding here; an amount never set is sent
        // as 0.0.
        form.setTotalAmount(dto.getTotalAmount());
        form.setAmountDue(dto.getAmountDue());
        form.setTaxAmount(dto.getTaxAmount());
        form.setPayByType(dto.getPayByType());
        // The lookup key travels with the form so received payments can be searched by it.
        form.setTransactionLookupKey(String.valueOf(dto.getTransactionLookupKey()));
        form.setApprovedURL(dto.getApprovedURL());
        form.setDeclinedURL(dto.getDeclinedURL());
        form.setErrorURL(dto.getErrorURL());
        // Each call returns a fresh form, so one DTO can be converted more than once.
        return form;
    }
}
