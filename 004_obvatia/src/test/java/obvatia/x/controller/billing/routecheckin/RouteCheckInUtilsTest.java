/*
 * Checks static helpers of RouteCheckInUtils on plain objects, with no session or server.
 */
package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteTransaction;

import org.junit.jupiter.api.Test;

class RouteCheckInUtilsTest {

    @Test
    void billingMethodOfAProductLineIsNamed() {
        InvoiceLineProduct line = new InvoiceLineProduct(7);
        line.setBillingMethod(2);
        RouteTransaction rt = new RouteTransaction();
        rt.setInvoiceLine(line);

        // Billing method 2 on the transaction's product line is named Per weight, while 9 gives
        // null.
        assertThat(RouteCheckInUtils.getBillingMethod(rt)).isEqualTo("Per weight");

        line.setBillingMethod(9);
        assertThat(RouteCheckInUtils.getBillingMethod(rt)).isNull();
    }

    @Test
    void gridTextsAreCutAndZeroIsBlank() {
        // Text longer than the limit is cut to that many characters, shorter text is kept, and 0
        // becomes an empty string.
        assertThat(RouteCheckInUtils.getTruncatedText("Undeliverable stop", 5)).isEqualTo("Undel");
        assertThat(RouteCheckInUtils.getTruncatedText("Stop", 5)).isEqualTo("Stop");
        assertThat(RouteCheckInUtils.formatLongInScreen(0)).isEmpty();
        assertThat(RouteCheckInUtils.formatLongInScreen(12)).isEqualTo("12");
    }
}
