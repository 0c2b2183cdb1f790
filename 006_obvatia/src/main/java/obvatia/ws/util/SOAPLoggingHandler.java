package obvatia.ws.util;

public class SOAPLoggingHandler {
}
