package obvatia.bl.invgen.line.wash;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;

/**
 * Quantities delivered per product list line and the reshaping of wash lines (per delivered size, collapsed per product).
 */
@Service
@Scope("prototype")
public class InvoiceLineWashUtilityBean implements MethodObject {

	/**
	 * Used only by getDummyPLPCLinesFromPN and must be set before that is called.
	 */
	private PricesPDHelper pdPrices;

	/**
	 * Both sides need a product with the same ID. Size and finishing method match when either side
	 * has none or the IDs are equal. anySize drops the size test, so every size of the product
	 * matches.
	 */
	private static boolean matches(ProductListPerCustomer plpc, PackingNoteLine line, boolean anySize) {
		return line.getProduct() != null && plpc.getProduct() != null && line.getProduct().getID() == plpc.getProduct().getID()
				&& (anySize || line.getSizeDefinition() == null || plpc.getSizeDefinition() == null
						|| line.getSizeDefinition().getID() == plpc.getSizeDefinition().getID())
				&& (line.getFinishingMethod() == null || plpc.getFinishingMethod() == null || line.getFinishingMethod().getID() == plpc.getFinishingMethod().getID());
	}

	/** @return the quantity of the product list line delivered on the notes and the customer owned part of it */
	static int[] deliveredQuantities(ProductListPerCustomer plpc, List<PackingNote> deliveryNotes) {
		// Stays {0, 0} for null or empty notes and for notes without lines.
		int[] quantities = new int[2];
		if (deliveryNotes != null) {
			for (PackingNote note : deliveryNotes) {
				if (note.getAllPackingNoteLines() != null) {
					for (PackingNoteLine line : note.getAllPackingNoteLines()) {
						// A note line without a size also counts for a product list line that has
						// one.
						if (matches(plpc, line, false)) {
							quantities[0] += line.getDeliveredAmount();
							quantities[1] += line.getDeliveredCogQty();
						}
					}
				}
			}
		}
		return quantities;
	}

	/** @return a copy of the product list line for each size of its product delivered on the notes */
	static List<ProductListPerCustomer> plpcPerDeliveredSize(ProductListPerCustomer plpc, List<PackingNote> deliveryNotes) {
		// Keyed by size ID, so a size gives one copy however often it is delivered. The map keeps
		// the order in which sizes first appear.
		Map<Long, ProductListPerCustomer> perSize = new LinkedHashMap<>();
		if (deliveryNotes != null) {
			for (PackingNote note : deliveryNotes) {
				if (note.getAllPackingNoteLines() != null) {
					for (PackingNoteLine line : note.getAllPackingNoteLines()) {
						// Note lines without a size give no copy.
						if (matches(plpc, line, true) && line.getSizeDefinition() != null && !perSize.containsKey(line.getSizeDefinition().getID())) {
							// The copy keeps the original's other fields and takes the delivered
							// size.
							ProductListPerCustomer copy = (ProductListPerCustomer) plpc.makeCopy();
							copy.setSizeDefinition(line.getSizeDefinition());
							perSize.put(line.getSizeDefinition().getID(), copy);
						}
					}
				}
			}
		}
		return new ArrayList<>(perSize.values());
	}

	/**
	 * @return for a product list line of any size, one line per size delivered on the notes, priced from the price lists (price type
	 *         of the line) on the invoice date
	 */
	public ArrayList<ProductListPerCustomer> getDummyPLPCLinesFromPN(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList<PackingNote> deliveryNotes, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists,
			int priceType) throws ServerArchipelException {
		ArrayList<ProductListPerCustomer> dummies = new ArrayList<>();
		for (ProductListPerCustomer perSize : plpcPerDeliveredSize(plpc, deliveryNotes)) {
			// Prices are looked up on the invoice date. A size without a found price keeps the
			// price copied from the original line.
			GenericPrice price = pdPrices.findPriceForPriceLists(priceType, priceLists, perSize, invoiceHeader.getInvoiceDate(), false);
			if (price != null) {
				perSize.setCurrentPrice(priceType, price);
			}
			// Added whether or not a price was found.
			dummies.add(perSize);
		}
		return dummies;
	}

	/**
	 * Rent and wash lines of the same product, line type, price and discount (models of one product in different sizes) become one line
	 * with their quantities and amounts added.
	 */
	public void collapseInvoiceLinesFromModelsToProducts(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader) {
		Map<String, InvoiceLineProduct> collapsed = new LinkedHashMap<>();
		for (Iterator<InvoiceLine> it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
			InvoiceLine line = it.next();
			// Only product lines of type 2 or lower are merged. Other lines, and lines without a
			// type, stay as they are.
			if (!(line instanceof InvoiceLineProduct) || line.getInvoiceLineType() == null || line.getInvoiceLineType().getType() > 2) {
				continue;
			}
			InvoiceLineProduct product = (InvoiceLineProduct) line;
			if (product.getProduct() == null) {
				continue;
			}
			// Size is not in the key, so the sizes of one product merge. For example, wash lines
			// of one product at the same price and discount, billing 10 in M and 6 in L, become
			// one line of 16 with no size.
			String key = product.getInvoiceLineType().getType() + "/" + product.getProduct().getID() + "/" + product.getPrice() + "/"
					+ product.getDiscountPercentage();
			InvoiceLineProduct first = collapsed.get(key);
			if (first == null) {
				collapsed.put(key, product);
			} else {
				// The first line of a key keeps its other fields and takes in the quantities and
				// amounts of the rest.
				first.setBilledQty(first.getBilledQty() + product.getBilledQty());
				first.setDeliveredQty(first.getDeliveredQty() + product.getDeliveredQty());
				first.setAmount(first.getAmount() + product.getAmount());
				first.setSizeDefinition(null);
				// Removing through the iterator keeps the loop valid while the merged line leaves
				// the invoice.
				it.remove();
			}
		}
		// This counts distinct keys, not removed lines.
		cig.writeDebugMessage(2, "Collapsed rent and wash lines: " + collapsed.size() + " product lines");
	}
}
