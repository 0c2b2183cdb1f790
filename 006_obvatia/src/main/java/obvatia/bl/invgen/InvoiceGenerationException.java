package obvatia.bl.invgen;

import obvatia.exceptions.ServerArchipelException;

public class InvoiceGenerationException extends ServerArchipelException {
}
