/*
 * Makes a customer's weight invoice lines: soil tickets first, then clean tickets. Each set is
 * summed per weighing category and priced from the customer's active price lists for this line
 * type on the invoice date. A category without a price gets a warning and no line, and only ticket
 * lines of priced categories are recorded as processed. Client invoices come in through
 * doGenerateResidentialLines, which sets the generator and the invoice entities first, because the
 * later steps read them from inherited fields.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/**
 * Weight lines (line type 26): the net weight of the customer's soil or clean weighing tickets not invoiced yet, one line per weighing
 * category at the customer's weight price of the category.
 */
@Service
@Scope("prototype")
public class InvoiceLineSoilClean_Weighing extends AbstractInvoiceLineGenerator {

	/**
	 * Line type 26 with sub type 0.
	 */
	protected InvoiceLineSoilClean_Weighing() {
		super(26, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Soil runs before clean, so soil lines take the lower numbers from the shared line
		// counter.
		doGeneratePeriodicalLines(invoiceHeader, true);
		doGeneratePeriodicalLines(invoiceHeader, false);
	}

	/** Lines of the soil (soil true) or clean weighing tickets of the invoice's customer. */
	@SuppressWarnings("unchecked")
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader, boolean soil) throws ServerArchipelException {
		// If line type 26 is not defined for the customer, no lines are made and no tickets are
		// marked, for soil and clean alike.
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		Collection<WeighingTicket> tickets = (Collection<WeighingTicket>) custInvGen
				.getInitialCollection(soil ? CustomerCollection.SOILTICKET : CustomerCollection.CLEANTICKET);
		createWeightLines(invoiceHeader, tickets, soil);
	}

	/** Client invoices: the weighing tickets of the customer, soil and clean. */
	public void doGenerateResidentialLines(AbstractCustomerInvoiceGenerator<?> cig, ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader,
			InvoiceEntities entities) throws ServerArchipelException {
		setCustInvGen(cig);
		setInvoiceEntities(entities);
		doGenerateDirectLines(invoiceHeader);
	}

	private void createWeightLines(InvoiceHeader invoiceHeader, Collection<WeighingTicket> tickets, boolean soil) throws ServerArchipelException {
		if (tickets == null || tickets.isEmpty()) {
			return;
		}
		// The LinkedHashMap keeps categories in first-seen order, and the invoice lines are
		// created in that order.
		Map<WeighingCategory, Double> weights = new LinkedHashMap<>();
		for (WeighingTicket ticket : tickets) {
			// A ticket without lines adds nothing.
			if (ticket.getWeighingTicketLines() == null) {
				continue;
			}
			for (WeighingTicketLine line : ticket.getWeighingTicketLines()) {
				if (line.getWeighingCategory() != null) {
					// Net weight is gross minus tare, summed per category. For example, lines of
					// 12.0/2.0 and 8.5/0.5 in one category give 10.0 + 8.0 = 18.0. Lines without a
					// category are left out here, so they are never marked invoiced.
					weights.merge(line.getWeighingCategory(), line.getGrossWeight() - line.getTareWeight(), Double::sum);
				}
			}
		}
		Set<WeighingCategory> invoiced = new HashSet<>();
		// The price lists are fetched once for the whole ticket set and then searched for each
		// category.
		List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), invoiceLineType, invoiceHeader.getInvoiceDate(),
				PriceListPerCustomer.class);
		for (Map.Entry<WeighingCategory, Double> entry : weights.entrySet()) {
			GenericPrice price = pdPrices.findPriceForPriceLists(invoiceLineType, priceLists, entry.getKey(), invoiceHeader.getInvoiceDate(), false);
			// A missing price means no line, and the ticket lines of that category stay unmarked.
			if (price == null) {
				custInvGen.writeWarningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": no weight price for category " + entry.getKey().getID());
				continue;
			}
			// The weight is rounded to three decimals before pricing, so the amount is rounded
			// weight times price. For example, 18.0004 becomes 18.0, which at a price of 1.5 gives
			// 27.0.
			double weight = ABSNumberUtils.round(entry.getValue(), 3);
			InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, soil ? "SOIL" : "CLEAN",
					getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage()), weight * price.getPrice(), 0, true, null,
					invoiceHeader.getInvoiceDate(), null, price.getPrice(), new ArrayList<>(), new HashMap<>(), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
			// The billed quantity is the same rounded weight that the amount was computed from.
			line.setBilledQty(weight);
			line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invoiced.add(entry.getKey());
		}
		// the ticket lines of the invoiced categories are marked invoiced with the invoice when it is saved
		List<WeighingTicket> processed = soil ? invoiceEntities.getProcessedInvoiceEntities().getProcessedSoilTickets()
				: invoiceEntities.getProcessedInvoiceEntities().getProcessedCleanTickets();
		// Only the lines of invoiced categories are collected for each ticket. A ticket joins the
		// processed list only when at least one of its lines qualifies, so a ticket whose
		// categories all lacked a price stays uninvoiced.
		for (WeighingTicket ticket : tickets) {
			ArrayList<Long> lineIDs = new ArrayList<>();
			if (ticket.getWeighingTicketLines() != null) {
				for (WeighingTicketLine line : ticket.getWeighingTicketLines()) {
					if (invoiced.contains(line.getWeighingCategory())) {
						lineIDs.add(line.getID());
					}
				}
			}
			if (!lineIDs.isEmpty()) {
				ticket.setWeighingTicketLinesIds(lineIDs);
				processed.add(ticket);
			}
		}
	}
}
