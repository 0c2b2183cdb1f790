/*
 * Builds one tax-service LineType from an invoice line DTO. It sets the line number, description,
 * quantity and unit of measure, and adds a modification reference when the line points at an
 * original line. The unit price is rounded to priceDecimals. The VAT rate is stored as a fraction,
 * and the net amount is the quantity times the rounded unit price, rounded to invoiceDecimals.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.ws.taxhu.types.LineAmountsNormalType;
import obvatia.ws.taxhu.types.LineModificationReferenceType;
import obvatia.ws.taxhu.types.LineOperationType;
import obvatia.ws.taxhu.types.LineType;
import obvatia.ws.taxhu.types.VatRateType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class InvoiceLineTypeRequestAdapter<T extends DTOInvoiceLineRequest> implements ITaxHuAdapter{

	 /**
	  * Created once per adapter and reused, so repeated convert calls return the same object.
	  */
	 LineType lineType = new LineType();
	 private T request;
	 private int priceDecimals;
	 private int invoiceDecimals;
	 
	public InvoiceLineTypeRequestAdapter( T request, int priceDecimals, int invoiceDecimals) {
		this.request = request;
		this.priceDecimals = priceDecimals;
		this.invoiceDecimals = invoiceDecimals;
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public <T> T convert() throws Exception {
		if (request==null) return null;
		lineType.setLineNumber(BigInteger.valueOf(request.getLineNumber()));
		// Only lines whose original line number is above zero get a MODIFY reference.
		if (request.getOriginalLineNumber()>0) lineType.setLineModificationReference(createLineReferenceType(request));
		lineType.setLineDescription(request.getDescription());
		lineType.setQuantity(BigDecimal.valueOf((request.getBilledQty())));
		// Rounding is HALF_UP, so a price of 12.345 with priceDecimals 2 becomes 12.35.
		lineType.setUnitPrice(BigDecimal.valueOf(getUnitPrice(request)).setScale(priceDecimals,RoundingMode.HALF_UP));
		lineType.setLineAmountsNormal(new LineAmountsNormalType());
		// Falls back to a fixed default unit text when the DTO gives none.
		lineType.setUnitOfMeasure((request.getRegistrationUnit() != null)
				? request.getRegistrationUnit()
				: "Mennyis\u00E9g");
		VatRateType vatRate = new VatRateType();

		// The percentage becomes a fraction, so a tax rate of 27 is stored as 0.27.
		vatRate.setVatPercentage(BigDecimal.valueOf(request.getTaxRate()/100d));
		lineType.getLineAmountsNormal().setLineVatRate(vatRate);
		// Uses the already rounded unit price, so quantity 3 times 12.35 gives 37.05, which is
		// then rounded to invoiceDecimals.
		lineType.getLineAmountsNormal().setLineNetAmount(lineType.getQuantity().multiply(lineType.getUnitPrice()).setScale(invoiceDecimals,RoundingMode.HALF_UP));
		
		
		return (T) lineType;
	}
	
	/**
	 * The reference carries the original line number and always the MODIFY operation.
	 */
	public LineModificationReferenceType createLineReferenceType(DTOInvoiceLineRequest invoiceLine) {
        LineModificationReferenceType lineModificationReferenceType = new LineModificationReferenceType();
        lineModificationReferenceType.setLineNumberReference(BigInteger.valueOf(invoiceLine.getOriginalLineNumber()));
        lineModificationReferenceType.setLineOperation(LineOperationType.MODIFY);
        return lineModificationReferenceType;
    }
	
	public double getUnitPrice(DTOInvoiceLineRequest invoiceLine) {
		// Zero quantity returns 0 even when an explicit price is set, which also keeps the
		// amount/quantity fallback from dividing by zero.
		if (invoiceLine.getBilledQty() == 0) {
            return 0.0;
        }
        // A nonzero explicit price wins. Otherwise the price is derived, so an amount of 100 over
        // quantity 4 gives 25.0.
        return invoiceLine.getPrice()!=0? invoiceLine.getPrice():invoiceLine.getAmount() / invoiceLine.getBilledQty();
    }

	
}
