package obvatia.bl.webservices.ra;

import obvatia.bl.billing.ARTransaction;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.bl.billing.BillingService;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The statement, invoice adjustment and settlement transactions of a Route Assistant upload.
 */
@Service
@Scope("prototype")
public class RAMobileInvoicing extends RouteAssistantMobileBasicWS {

	/** The wearer inventories of the garments replaced in the same upload, by ID. */
	private Map<Long, WearerInventory> wearerInventoriesAndIDs = new HashMap<>();

	/**
	 * Null becomes an empty map, so the lookups during the upload need no null check. The map
	 * given is kept as it is, not copied.
	 */
	public void setWearerInventoriesAndIDs(Map<Long, WearerInventory> wearerInventoriesAndIDs) {
		this.wearerInventoriesAndIDs = wearerInventoriesAndIDs == null ? new HashMap<>() : wearerInventoriesAndIDs;
	}

	/**
	 * Stores the statement transactions and collects the invoices they name, which are emailed
	 * to the customer when the plant emails invoices.
	 *
	 * @return the invoices to email, never null
	 */
	public List<InvoiceHeader> processAllStatementsTransactions(List<TransactionDTO> statementTransactions,
			Map<Long, List<TransactionDTO>> invoiceAdjAndSettleTransactions) throws ServerArchipelException {
		List<InvoiceHeader> invoicesToBeEmailed = new ArrayList<>();
		if (statementTransactions == null || statementTransactions.isEmpty()) {
			return invoicesToBeEmailed;
		}
		storeRouteTransactions(statementTransactions);
		// Transactions are stored in every case. Invoices are collected only when invoices or
		// statements are emailed, otherwise the list stays empty.
		if (isEmailInvoices() || isEmailStatement()) {
			for (TransactionDTO transaction : statementTransactions) {
				Long invoiceID = transaction.getInvoiceID();
				// Invoice IDs of 0 or less name no invoice. Each invoice is loaded and added once:
				// three transactions of the same invoice load it once.
				if (invoiceID != null && invoiceID > 0 && invoicesToBeEmailed.stream().noneMatch(ih -> ih.getID() == invoiceID)) {
					InvoiceHeader invoice = new InvoiceHeader(invoiceID);
					pdInvoiceHeader.load(invoice);
					invoicesToBeEmailed.add(invoice);
				}
			}
		}
		writeMessage(statementTransactions.size() + " Statement Transactions imported, " + invoicesToBeEmailed.size() + " invoices to email");
		return invoicesToBeEmailed;
	}

	/**
	 * With RAAUTOUSECODOPENPAYMENT, the open payments of an invoice's customer pay the invoice as
	 * far as they reach.
	 */
	public void processApplyOpenPaymentToInvoice(Map<Long, List<TransactionDTO>> invoiceAdjAndSettleTransactions) throws ServerArchipelException {
		// 0 turns the setting off, and any other value turns it on. A null map does nothing either
		// way.
		if (getRaAutoUseCODOpenPayment() == 0 || invoiceAdjAndSettleTransactions == null) {
			return;
		}
		for (Long invoiceID : invoiceAdjAndSettleTransactions.keySet()) {
			InvoiceHeader invoice = new InvoiceHeader(invoiceID);
			pdInvoiceHeader.load(invoice);
			// An invoice without a customer has no open payments to use and is skipped.
			if (invoice.getCustomer() == null) {
				continue;
			}
			double open = 0;
			for (ARTransaction payment : pdARTransaction.getOpenPaymentsARTransactionListForCustomerID(invoice.getCustomer().getID())) {
				// Each payment counts with its absolute open amount, so an open difference of -50
				// adds 50.
				open += Math.abs(payment.getAmountOpenDifference());
			}
			// The amount used is capped at what the invoice still asks. Open 80 against 120 to pay
			// uses 80, and open 200 uses 120. A result of 0 or less records nothing.
			double used = Math.min(open, invoice.getPayThisAmount());
			if (used > 0) {
				pdInvoiceHeader.updateOpenPaymentValueUsed(invoiceID, used);
				writeMessage("Open payments of " + used + " used for invoice id " + invoiceID, 2);
			}
		}
	}

	/**
	 * Stores the adjustment and settlement transactions of each invoice as route transactions of
	 * the invoice; approved at once when the plant needs no approval of adjustments.
	 */
	public void processAllInvoicesAdjAndSettleTransactionsDuringUpload(Map<Long, List<TransactionDTO>> invoiceAdjAndSettleTransactions,
			boolean approveAtOnce, String versionPDA) throws ServerArchipelException {
		if (invoiceAdjAndSettleTransactions == null || invoiceAdjAndSettleTransactions.isEmpty()) {
			writeMessage("No Invoice Adjust and Settle Transactions found to import!");
			return;
		}
		int count = 0;
		// Each transaction is tied to the invoice of its map key.
		for (Map.Entry<Long, List<TransactionDTO>> entry : invoiceAdjAndSettleTransactions.entrySet()) {
			for (TransactionDTO transaction : entry.getValue()) {
				RouteTransaction rt = toRouteTransaction(transaction);
				rt.setInvoiceHeaderID(entry.getKey());
				// A wearer inventory loaded by the replacement service of the same upload takes
				// the place of the bare ID-only object. Others stay bare.
				if (rt.getWearerInventory() != null && wearerInventoriesAndIDs.containsKey(rt.getWearerInventory().getID())) {
					rt.setWearerInventory(wearerInventoriesAndIDs.get(rt.getWearerInventory().getID()));
				}
				// This approves even types that ask for manual approval. The approving user is not
				// set here, unlike in toRouteTransaction.
				if (approveAtOnce) {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(LocalDateTime.now());
				}
				pdRouteTransaction.create(rt);
				count++;
			}
		}
		writeMessage(count + " Invoice Adjust and Settle Transactions imported (app version " + versionPDA + ")");
	}

	/**
	 * Settlement of the approved invoice adjustments (types 701 to 706) per invoice: the invoice
	 * amounts are recalculated with them and the adjustments are marked processed.
	 */
	public void processAllInvoicesAdjDuringSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, Map<Long, List<TransactionDTO>> invoiceAdjustments)
			throws ServerArchipelException {
		if (invoiceAdjustments == null || invoiceAdjustments.isEmpty()) {
			return;
		}
		BillingService billingService = Main.getBean(BillingService.class);
		for (Map.Entry<Long, List<TransactionDTO>> entry : invoiceAdjustments.entrySet()) {
			// A null key names no invoice and is skipped.
			if (entry.getKey() == null) {
				continue;
			}
			// A route transaction holding only the invoice is enough to name the invoice whose
			// amounts are recalculated.
			RouteTransaction adjustment = new RouteTransaction();
			adjustment.setInvoiceHeader(new InvoiceHeader(entry.getKey()));
			billingService.updateInvoiceHeaderAmounts(List.of(adjustment), false);
			// Runs after the amounts are updated. If the update throws, the loop stops before this
			// line and the adjustments stay unprocessed.
			pdRouteTransaction.updateRouteTransactionStatusAsProcessedByInvoiceHeaderId(entry.getKey());
			proxyPL.setMessage("\t\t" + entry.getValue().size() + " adjustments processed for invoice id " + entry.getKey());
		}
	}
}
