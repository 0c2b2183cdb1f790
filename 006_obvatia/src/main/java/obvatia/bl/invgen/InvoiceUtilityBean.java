package obvatia.bl.invgen;

import obvatia.bl.session.ServerSessionMgr;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.ServerArchipelException;

/**
 * Lookups the invoice generation caches per run: line types of the plant and their order, statuses, turnover groups and the
 * plant's defaults.
 */
@Service
@Scope("prototype")
public class InvoiceUtilityBean implements MethodObject {

	/** Line type of the garment insurance lines, whose sub types are the insurance methods. */
	private static final int GARMENT_INSURANCE_LINE_TYPE = 11;

	/**
	 * Prototype scope makes the container create a new bean each time one is requested, so
	 * invoiceLineTypes below is cached per instance, not shared between runs.
	 */
	private PDPlantInvoiceLineType pdPlantInvoiceLineType;
	private PDInvoiceLineType pdInvoiceLineType;
	private PDInvoiceFrequency pdInvoiceFrequency;
	private PDARTransactionType pdARTransactionType;
	private PDTurnoverGroup pdTurnoverGroup;
	private PDCountry pdCountry;
	private AppServerCache appServerCache;

	private ArrayList<InvoiceLineType> invoiceLineTypes;

	/**
	 * Reads the plant from ServerSessionMgr's current session; without a session or business unit
	 * the chain throws NullPointerException.
	 */
	private long currentPlantID() {
		return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID();
	}

	/** @return the line types used on the current plant's invoices */
	public ArrayList<PlantInvoiceLineType> getAllPlantInvoiceLineTypes() throws ServerArchipelException {
		return pdPlantInvoiceLineType.getPlantInvoiceLineTypes(currentPlantID());
	}

	/** @return per line type number its line type, for the plant's line types; null when the plant uses none */
	public Map<Integer, InvoiceLineType> retrievePlantInvoiceLineTypes(ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes) {
		// Returns null, not an empty map, for a null or empty list, so callers must check for
		// null.
		if (plantInvoiceLineTypes == null || plantInvoiceLineTypes.isEmpty()) {
			return null;
		}
		Map<Integer, InvoiceLineType> types = new HashMap<>();
		for (PlantInvoiceLineType plantType : plantInvoiceLineTypes) {
			if (plantType.getInvoiceLineType() != null) {
				// A later entry with the same type number replaces an earlier one; entries without
				// a line type are skipped.
				types.put(plantType.getInvoiceLineType().getType(), plantType.getInvoiceLineType());
			}
		}
		return types;
	}

	/** @return per line type number its sequence on the plant's invoices */
	public Map<Integer, Integer> retrieveInvoiceLineSequence(ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes) {
		// The list must not be null, since it is iterated directly. For a duplicate type number
		// the last sequence wins.
		Map<Integer, Integer> sequences = new HashMap<>();
		for (PlantInvoiceLineType plantType : plantInvoiceLineTypes) {
			if (plantType.getInvoiceLineType() != null) {
				sequences.put(plantType.getInvoiceLineType().getType(), plantType.getSequenceNumber());
			}
		}
		return sequences;
	}

	/** @return per line type number of the plant the message printed when its prices were increased */
	public Map<Integer, String> retrievePriceIncreaseMessages(ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes) throws ServerArchipelException {
		Map<Integer, String> messages = pdPlantInvoiceLineType.getPriceIncreaseMessages(currentPlantID());
		Map<Integer, Integer> used = retrieveInvoiceLineSequence(plantInvoiceLineTypes);
		// Removing through keySet drops entries from the messages map itself. For example,
		// messages for types 1, 2 and 5 with plant types 1 and 5 leave 1 and 5.
		messages.keySet().retainAll(used.keySet());
		return messages;
	}

	/** @return per sub type number the sub types of the garment insurance line type, with their descriptions */
	public Map<Integer, InvoiceLineSubType> retrieveDescriptionForInvoiceLineSubtypeBasedOnTypesOverUse() {
		try {
			return pdInvoiceLineType.getInvoiceLineSubTypesWithDescriptions(GARMENT_INSURANCE_LINE_TYPE, -1);
		} catch (ServerArchipelException e) {
			return new HashMap<>();
		}
	}

	/** @return the sub type of the line type, with its descriptions, keyed by its number */
	public Map<Integer, InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoiceLineType, int invoiceLineSubType)
			throws ServerArchipelException {
		return pdInvoiceLineType.getInvoiceLineSubTypesWithDescriptions(invoiceLineType, invoiceLineSubType);
	}

	public Country retrieveTaxableCountry() throws ServerArchipelException {
		return pdCountry.getTaxableCountry();
	}

	/** @return per status code the statuses of the type, as the application server cached them */
	private Map<String, Status> statusesOfType(String statusType) {
		Map<String, Status> statuses = new LinkedHashMap<>();
		// A status type missing from the cache gives an empty map, never null.
		ConcurrentMap<String, Long> ids = appServerCache.getStatusesHT().get(statusType);
		if (ids != null) {
			ids.forEach((code, id) -> {
				// Each call builds fresh Status objects carrying only ID, type and code; the map
				// keeps the cache map's iteration order.
				Status status = new Status(id);
				status.setStatusType(statusType);
				status.setCode(code);
				statuses.put(code, status);
			});
		}
		return statuses;
	}

	public Map<String, Status> retrieveStatusesPackingNote(Session session) {
		return statusesOfType("PN");
	}

	public Map<String, Status> retrieveStatusesWeighingTicket(Session session) {
		return statusesOfType("WN");
	}

	public Map<String, Status> retrieveStatusesInvoice(Session session) {
		return statusesOfType("IN");
	}

	public Language retrievePlantLanguage() {
		return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getLanguage();
	}

	/** @return the invoice frequency of direct invoices (ID 0, number 0), with its descriptions when the database holds it */
	public InvoiceFrequency retrieveDirectInvoiceFrequency() throws ServerArchipelException {
		InvoiceFrequency frequency = new InvoiceFrequency(0);
		// Loads only when the row exists; otherwise the frequency is returned with just ID 0 set.
		if (BillingSql.first("select 1 from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = 0", rs -> 1) != null) {
			pdInvoiceFrequency.load(frequency);
		}
		return frequency;
	}

	public CostCenter getDefaultCostCenter(long customerID) throws ServerArchipelException {
		return pdTurnoverGroup.getDefaultCostCenterForCustomer(customerID);
	}

	/** @return the AR transaction type of invoices (debit, type 1) */
	public ARTransactionType getInvARTransactionType() throws ServerArchipelException {
		return pdARTransactionType.getARTransactionType("D", 1);
	}

	/** Loads all line types with their turnover groups for getInvoiceLineTypes. */
	public void retrieveInvoiceLineTypeForTurnoverGroups() throws ServerArchipelException {
		invoiceLineTypes = pdInvoiceLineType.getAllInvoiceLineTypes();
	}

	public ArrayList<InvoiceLineType> getInvoiceLineTypes() {
		return invoiceLineTypes;
	}

	public void setInvoiceLineTypes(ArrayList<InvoiceLineType> invoiceLineTypes) {
		this.invoiceLineTypes = invoiceLineTypes;
	}

	/** @return per line type number its turnover group (loaded), for the line types set or else all line types */
	public Map<Integer, TurnoverGroup> retrieveTurnoverGroupPerInvoiceLineType() throws ServerArchipelException {
		// All line types are loaded on first use; a list given through setInvoiceLineTypes, even
		// an empty one, is used as is.
		if (invoiceLineTypes == null) {
			retrieveInvoiceLineTypeForTurnoverGroups();
		}
		Map<Integer, TurnoverGroup> turnoverGroups = new HashMap<>();
		for (InvoiceLineType type : invoiceLineTypes) {
			if (type.getTurnoverGroup() != null) {
				TurnoverGroup turnoverGroup = type.getTurnoverGroup();
				// Loads into the group object the line type holds, so the line types in
				// invoiceLineTypes carry loaded groups afterwards; each call loads again.
				pdTurnoverGroup.load(turnoverGroup);
				turnoverGroups.put(type.getType(), turnoverGroup);
			}
		}
		return turnoverGroups;
	}

	/** @return the turnover group of the session plant for credit squeeze amounts */
	public TurnoverGroup getTgCreditSqueeze(Session session) throws ServerArchipelException {
		// Uses the plant of the session passed in, not the current session that currentPlantID
		// reads.
		return pdTurnoverGroup.getCreditSqueezeTurnoverGroup(session.getCurrentBusinessUnit().getPlant().getID());
	}
}
