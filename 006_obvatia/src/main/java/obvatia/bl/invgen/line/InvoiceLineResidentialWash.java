/*
 * Builds the wash lines of a client invoice from the client parameters, which hold the product
 * list lines, the delivery note lines and the wash price and discount lists. For each product list
 * line flagged for invoicing, it sums the quantities delivered on matching delivery note lines
 * while that product list line was active. It looks up the price and discount in force at the end
 * of the period and adds one product line. The generator comes from the client generator, and the
 * entities are passed in.
 */
package obvatia.bl.invgen.line;

import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Wash lines of a client (residential) invoice: per product of the customer that is invoiced for
 * washing, the garments delivered to the client on the client delivery notes of the period, at the
 * customer's wash price.
 */
@Service
@Scope("prototype")
public class InvoiceLineResidentialWash extends AbstractInvoiceLineGenerator {

	/** Price and discount type of wash prices. */
	private static final int WASH_PRICE = 1;

	protected InvoiceLineResidentialWash() {
		super(2, 0);
	}

	public void doGenerateDirectLines(ClientInvoiceGenerator clientInvGen, InvoiceHeader invoiceHeader, InvoiceEntities entities) throws ServerArchipelException {
		setCustInvGen(clientInvGen.getCustomerInvoiceGenerator());
		setInvoiceEntities(entities);
		if (!isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		InvoiceParametersForClientDTO parameters = clientInvGen.getInvoiceParametersForClientDTO();
		List<?> plpcLines = parameters.getPlpcLines();
		List<ClientDeliveryNoteLine> cdnLines = parameters.getCdnLines();
		// Stops without lines when no product list lines are given or there is nothing delivered
		// to count.
		if (plpcLines == null || cdnLines == null || cdnLines.isEmpty()) {
			return;
		}
		custInvGen.writeDebugMessage(1, "Create RESIDENTIAL WASH Invoice Lines");
		List<PriceListPerCustomer> priceLists = parameters.getwPriceLists();
		List<DiscountListPerCustomer> discountLists = parameters.getwDiscountLists();
		for (Object o : plpcLines) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) o;
			// Only product list lines invoiced for this line type with sub type 0 are billed.
			if (!plpc.shouldInvoice(invoiceLineType, 0)) {
				continue;
			}
			int delivered = 0;
			for (ClientDeliveryNoteLine cdnl : cdnLines) {
				// A delivery line matching several product list lines counts toward each of them.
				if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(), cdnl.getFinishingMethod())
						&& plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate())) {
					// Example: 4 items scanned out plus 2 counted out add 6 to the delivered
					// quantity.
					delivered += cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut();
				}
			}
			if (delivered == 0) {
				continue;
			}
			// The price is taken as of the end of the invoice period, not the invoice date.
			GenericPrice price = pdPrices.findPriceForPriceLists(WASH_PRICE, priceLists, plpc, invoiceHeader.getEndDate(), false);
			// A product without a wash price is logged and gets no line, even though items were
			// delivered.
			if (price == null) {
				custInvGen.writeWarningLOG("\t\tClient invoice: no wash price for " + plpc.getProduct().getCode());
				continue;
			}
			// A product without a discount is billed at no discount.
			GenericDiscount discount = pdPrices.findDiscount(WASH_PRICE, discountLists, plpc, invoiceHeader.getEndDate());
			// The delivered count is passed for both quantity arguments.
			InvoiceLineProduct line = createProductInvoiceLine(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price.getPrice(),
					discount == null ? 0 : discount.getDiscount(), delivered, delivered, 0, 0, invoiceHeader.getInvoiceBusinessUnit().getID(), 0, "", plpc,
					0, 0);
			line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		}
	}
}
