package obvatia.bl.invgen;

public class InvoiceParametersForTurnoverDTO {
}
