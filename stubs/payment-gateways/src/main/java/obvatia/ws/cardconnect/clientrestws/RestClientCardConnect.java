/*
 * Stand-in for the CardConnect REST gateway client. The payment gateway is not rebuilt here: every
 * authorization is answered as declined, so no card is charged and nothing is paid.
 */
package obvatia.ws.cardconnect.clientrestws;

import obvatia.bl.billing.DTOCardPaymentRequest;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.exceptions.ServerArchipelException;
import obvatia.ws.cardconnect.clientrestws.dto.CustomerCardConnectInfo;
import obvatia.ws.cardconnect.clientrestws.dto.WSResponseInfo;

public class RestClientCardConnect {

    /** Approval status of a payment that is not authorized (1 would be authorized). */
    public static final int STATUS_DECLINED = 0;

    public RestClientCardConnect(PlantPaymentCredentials credentials) {
    }

    public WSResponseInfo authenticationFromWeb(DTOCardPaymentRequest request, CustomerCardConnectInfo customerInfo) throws ServerArchipelException {
        WSResponseInfo response = new WSResponseInfo();
        response.setApprovalStatus(STATUS_DECLINED);
        response.setResponseMessage("Declined");
        response.setAmount(0.0d);
        return response;
    }
}
