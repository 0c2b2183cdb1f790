package obvatia.ws.usaepay.web.adapter;

import obvatia.exceptions.WebPaymentProcessException;

/**
 * Converts between the application's objects and the eBiz web service's types.
 */
public interface IUsaEPayWebAdapter<S, T> {
    /**
     * A conversion may fail only with WebPaymentProcessException; other checked exceptions must be
     * wrapped.
     */
    T convert(S source) throws WebPaymentProcessException;
}
