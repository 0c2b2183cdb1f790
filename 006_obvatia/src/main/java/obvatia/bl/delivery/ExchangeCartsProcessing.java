package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.product.WeighingCategory;

/**
 * Exchange carts (containers delivered full and picked up for the next cycle): their delivery
 * notes, clean returns with their weighing, and substitute containers replacing a cart.
 * A replacement has status 0 while the substitute replaces the cart and 2 once it is back.
 */
@Service
@Scope("prototype")
public class ExchangeCartsProcessing implements MethodObject {

	/** Container in-scan transaction type (see the container inscan service). */
	private static final long CONTAINER_INSCAN = 511L;

	private PDExchangeCart pdExchangeCart;
	private PDExchangeCartCycle pdExchangeCartCycle;
	private PDContainer pdContainer;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDWeighingTicket pdWeighingTicket;
	private ScanService scanService;
	private AppServerCache appServerCache;

	public long addExchangeCart(ExchangeCart exchangeCart) throws ServerArchipelException {
		// The exchange cart's ID is its container's ID (see scanExchangeCart), so this refuses a
		// second cart on one container.
		if (pdExchangeCart.alreadyExistsExchangeCartForContainer(exchangeCart.getID())) {
			throw new ServerArchipelException("The container is already an exchange cart.", "");
		}
		return pdExchangeCart.create(exchangeCart);
	}

	/** The exchange cart (its container) is scanned in at the plant. */
	public void scanExchangeCart(PersistentObject exchangeCart) throws ServerArchipelException {
		// The cart's container has the same ID. It is loaded for its tare weight, which is passed
		// as the in-scan weight.
		Container container = new Container(exchangeCart.getID());
		pdContainer.load(container);
		scanService.processContainerInScan(CONTAINER_INSCAN, container.getTareWeight(), container);
	}

	/**
	 * The open delivery note (new or in process) of today of the exchange cart, taken for this
	 * workstation unless another one processes it: its ID, with "note number,workstation code,
	 * description" of the workstation processing it before as name (none when that is this one).
	 * ID -1 when the cart has no open note.
	 */
	public DTONumber lockOrGetPNInProcessAtOtherWS(long exchangeCartID) throws ServerArchipelException {
		// Today is taken from the server's default time zone.
		Date today = Date.valueOf(LocalDate.now());
		// The note is read before the lock, so the returned workstation is the one that had the
		// note before this call took it.
		DTONumber note = pdPackingNote.getPNInProcessAtWS(exchangeCartID, today);
		pdPackingNote.lockPNInProcessAtOtherWS(exchangeCartID, today);
		// An ID of -1 stands for "no open note". processExchangeCartForPacking only reuses a note
		// with an ID above 0.
		return note == null ? new DTONumber(-1L, -1L) : note;
	}

	/**
	 * The delivery note of the exchange cart's current cycle: today's note of its point (as the
	 * exchange cart assistant counts it) gets the clean load of the cycle on its lines, the cart's
	 * code as reference and the in process status; without one a note is made with a line per
	 * product counted in. The cart is its container and the cycle gets the note's delivery date as
	 * pick up date.
	 */
	public PackingNote processExchangeCart(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// The cart is loaded first for its distribution point.
		pdExchangeCart.load(exchangeCart);
		DistributionPoint distributionPoint = exchangeCart.getDistributionPoint();
		Date today = Date.valueOf(LocalDate.now());
		PackingNote packingNote = pdPackingNote.getPackingNoteForExchangeCart(exchangeCart, today);
		if (packingNote != null) {
			for (ExchangeCartCycle cycle : pdExchangeCartCycle.getProductsLinkedToExchangeCart(exchangeCart.getID())) {
				pdPackingNoteLine.updatePackingNoteLineForExchangeCartCycle(cycle, packingNote.getID());
			}
			// The cart's container is loaded for its primary ID, which is written on the note.
			Container cart = new Container(exchangeCart.getID());
			pdContainer.load(cart);
			pdPackingNote.updatePackingNoteForExchangeCart(packingNote.getID(), cart.getPrimaryID());
		} else {
			packingNote = createPackingNote(distributionPoint, exchangeCart, today);
		}
		// The "not exists" check keeps the link unique, so processing the same cart and note again
		// adds no second row. Both IDs are passed twice because the placeholders are positional.
		BillingSql.update("insert into PACKINGNOTEEXCHANGECART (PACKINGNOTE_ID, EXCHANGECART_ID) select ?, ? from DUAL where not exists"
				+ " (select 1 from PACKINGNOTEEXCHANGECART where PACKINGNOTE_ID = ? and EXCHANGECART_ID = ?)", packingNote.getID(), exchangeCart.getID(),
				packingNote.getID(), exchangeCart.getID());
		linkContainer(packingNote, containerID);
		// Only open cycle rows (no pickup date yet) get today. Rows already picked up keep their
		// date.
		BillingSql.update("update EXCHANGECARTCYCLE set PICKUPDATE = ?, TIMESTAMP = ? where EXCHANGECART_ID = ? and PICKUPDATE is null", today,
				PDRowSupport.now(), exchangeCart.getID());
		return packingNote;
	}

	/** Packing the exchange cart: its open delivery note, or a new one for its cycle. */
	public PackingNote processExchangeCartForPacking(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		DTONumber open = lockOrGetPNInProcessAtOtherWS(exchangeCart.getID());
		if (open.getID() > 0) {
			PackingNote packingNote = new PackingNote(open.getID());
			pdPackingNote.load(packingNote);
			// An open note is reused as it is. Only the container is linked, and its lines are not
			// touched.
			linkContainer(packingNote, containerID);
			return packingNote;
		}
		return processExchangeCart(containerID, exchangeCart);
	}

	/**
	 * The exchange cart came back clean: the products scanned are recorded on its current cycle and
	 * its weight on a weighing ticket of the customer (first weighing category of the customer).
	 */
	public WeighingTicket processExchangeCartFromCleanReturn(List<MultiReadExchangeCartCleanReturn> products, long containerID, ExchangeCart exchangeCart,
			double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
		pdExchangeCart.load(exchangeCart);
		for (MultiReadExchangeCartCleanReturn product : products) {
			// Rows are matched on product and size only. Open rows that differ only in finishing
			// method all get the same scanned count.
			BillingSql.update("update EXCHANGECARTCYCLE set CALCULATEDSCANNEDIN = ?, TIMESTAMP = ? where EXCHANGECART_ID = ? and PICKUPDATE is null"
					+ " and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", product.getScanned(), PDRowSupport.now(), exchangeCart.getID(), product.getProduct().getID(),
					product.getSizeDefinition().getID());
		}
		// The customer is found through distribution point, then department, then customer.
		long departmentID = BillingSql.longValue("select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?",
				exchangeCart.getDistributionPoint().getID());
		long customerID = BillingSql.longValue("select CUSTOMER_ID from DEPARTMENT where DEPARTMENT_ID = ?", departmentID);
		// The lowest category ID is taken as the customer's first weighing category.
		long weighingCategoryID = BillingSql.longValue("select min(WEIGHINGCATEGORY_ID) from WEIGHINGCATEGORYPERCUSTOMER where CUSTOMER_ID = ?", customerID);
		// The container is scanned in before the weighing ticket is made.
		scanExchangeCart(new Container(containerID));
		return createWeighingTicketAndWTLForSoilWeighing(new Customer(customerID), new Department(departmentID), weighingCategoryID, cleanReturnWeight,
				weightDecimals, weighingSequenceNo);
	}

	/** A weighing ticket (in progress) of the customer with one line for the weight. */
	public WeighingTicket createWeighingTicketAndWTLForSoilWeighing(Customer customer, Department department, long weighingCategoryID, double weight,
			int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
		WeighingTicket ticket = new WeighingTicket();
		ticket.setCustomer(customer);
		WeighingTicketLine line = new WeighingTicketLine();
		line.setWeighingTicket(ticket);
		line.setDepartment(department);
		line.setWeighingCategory(new WeighingCategory(weighingCategoryID));
		line.setGrossWeight(weight);
		line.setWeightDecimals(weightDecimals);
		line.setWeighingSequenceNr(weighingSequenceNo);
		// The weighing time is the server clock at the moment the line is built.
		line.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
		// The ticket returned is the one on the line handed back by the DAO, not necessarily the
		// object built above.
		return pdWeighingTicket.existOrCreateWeighingTicketAndLine(line).getWeighingTicket();
	}

	/** The substitute container came back clean: its replacement of the cart ends and it is scanned in. */
	public void processExchangeCartFromCleanReturnSubstitute(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// The replacement is closed before the container is scanned in.
		processSubstituteBackContainer(containerID, exchangeCart);
		scanExchangeCart(new Container(containerID));
	}

	/** The container goes out as substitute of the exchange cart. */
	public void processSubstituteContainer(long substituteID, ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartReplacement replacement = new ExchangeCartReplacement();
		replacement.setExchangeCart(exchangeCart);
		replacement.setContainer(new Container(substituteID));
		// Status 0 marks the substitute as currently replacing the cart.
		// processSubstituteBackContainer and updateContainerForReplacement only touch rows with
		// this status.
		replacement.setStatus(0);
		getBean(obvatia.dal.delivery.PDExchangeCartReplacement.class).create(replacement);
	}

	/** The substitute is back; the exchange cart takes its place again. */
	public void processSubstituteBackContainer(long substituteID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// Only the active row for this substitute and cart moves to 2. When no row matches,
		// nothing changes and no error is raised.
		BillingSql.update("update EXCHANGECARTREPLACEMENT set STATUS = 2, TIMESTAMP = ? where CONTAINER_ID = ? and EXCHANGECART_ID = ? and STATUS = 0",
				PDRowSupport.now(), substituteID, exchangeCart.getID());
	}

	/** The new container takes over the old one on the exchange cart's notes and replacement. */
	public void updateContainerForReplacement(long oldContainerID, long newContainerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		pdPackingNoteContainer.updatePackingNoteContainerForReplacement(oldContainerID, newContainerID, exchangeCart.getID());
		// Only the active replacement row moves to the new container. Closed rows keep the old
		// one.
		BillingSql.update("update EXCHANGECARTREPLACEMENT set CONTAINER_ID = ?, TIMESTAMP = ? where CONTAINER_ID = ? and EXCHANGECART_ID = ? and STATUS = 0",
				newContainerID, PDRowSupport.now(), oldContainerID, exchangeCart.getID());
	}

	public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
		pdContainer.updatePackingStatus(exchangeCart.getID(), status);
	}

	/** A new delivery note (in process) of today for the exchange cart's point: a line per product counted in. */
	private PackingNote createPackingNote(DistributionPoint distributionPoint, ExchangeCart exchangeCart, Date today) throws ServerArchipelException {
		// The customer is reached through the point's department.
		long customerID = BillingSql.longValue("select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = ?", distributionPoint.getID());
		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		// A delivery point of -1 means none. The status is type PN, code 20, looked up in the
		// session's locale.
		po.setDipID(distributionPoint.getID()).setDelPointID(-1).setDeliveryDate(today).setCustomerID(customerID)
				.setStatus(new Status(appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale())));
		PackingNote packingNote = getBean(PackingNoteCreator.class).create(null, po);
		PackingNoteLineCreator lineCreator = getBean(PackingNoteLineCreator.class);
		for (ExchangeCartCycle cycle : pdExchangeCartCycle.getProductsLinkedToExchangeCart(exchangeCart.getID())) {
			PackingNoteLineForDeliveryNoteGeneration line = new PackingNoteLineForDeliveryNoteGeneration();
			// A cycle without a finishing method passes -1. The counter is the cycle's counted-in
			// quantity.
			line.setProdID(cycle.getProduct().getID()).setSizeID(cycle.getSizeDefinition().getID())
					.setFmID(cycle.getFinishingMethod() == null ? -1 : cycle.getFinishingMethod().getID()).setCounter(cycle.getCountedIn())
					.setFillStandardAndToDeliverAmt(true);
			PackingNoteLine created = lineCreator.createLine(packingNote, line);
			// Only lines the creator flags 'I' are added to the note's line list.
			if (created.getDbFlag() == 'I') {
				packingNote.addPackingNoteLine(created);
			}
		}
		// An ID of 0 or less means the creator did not store the note, so it is stored here.
		if (packingNote.getID() <= 0) {
			packingNote.setID(pdPackingNote.create(packingNote));
		}
		return packingNote;
	}

	private void linkContainer(PackingNote packingNote, long containerID) throws ServerArchipelException {
		// A container ID of 0 or less, or a container already on the note, adds nothing.
		if (containerID <= 0 || pdPackingNoteContainer.existsPackingNoteContainerForPN(packingNote.getID(), containerID)) {
			return;
		}
		Container container = new Container(containerID);
		pdContainer.load(container);
		PackingNoteContainer noteContainer = new PackingNoteContainer();
		noteContainer.setPackingNoteID(packingNote.getID());
		noteContainer.setContainer(container);
		noteContainer.setContainerType(container.getContainerType());
		// Each container gets the next free sequence number on its note.
		noteContainer.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(packingNote.getID()));
		pdPackingNoteContainer.onlyCreate(noteContainer);
	}
}
