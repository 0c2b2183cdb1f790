/*
 * Stand-in for the FreedomPay Freeway web service client. The payment gateway is not rebuilt here:
 * every request is answered as declined, so no card is verified, tokenized or charged.
 */
package obvatia.ws.freedompay.wsclient;

import java.math.BigInteger;
import java.net.MalformedURLException;

import com.freedompay.types.ReplyMessage;
import com.freedompay.types.RequestMessage;

import obvatia.dto.ws.freedompay.LoggingDataDTO;

public class FreedomPayWSClient {

    /** Decision the gateway gives to a request it refuses. */
    public static final String DECISION_REJECT = "REJECT";

    /** Reason code sent with the refusal (anything but 100, which means accepted). */
    public static final int REASON_CODE_DECLINED = 203;

    public ReplyMessage callFreewayService(RequestMessage requestMessage, LoggingDataDTO loggingDataDTO) throws MalformedURLException {
        ReplyMessage reply = new ReplyMessage();
        reply.setDecision(DECISION_REJECT);
        reply.setReasonCode(BigInteger.valueOf(REASON_CODE_DECLINED));
        return reply;
    }
}
