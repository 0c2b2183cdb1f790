package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.DTONumber;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * An exchange cart of a distribution point over RMI as the exchange cart packing dialog uses it: the
 * cart (a container) with the two products of its current cycle, today's delivery note of its point
 * generated from the delivery variations; packing the cart gives that note the clean load of the
 * cycle on its lines, the cart's code as reference and the in process status, then the note is
 * taken for the client's workstation (no workstation had it before) and packing the cart again
 * finds it.
 */
class ExchangeCartPackingJobTest {

	@Test
	void theCartsNoteGetsItsCleanLoadAndIsTakenForTheWorkstation() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date today = Date.valueOf(LocalDate.now());
		data.variations(server, today, "X" + data.number);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		deliveries.generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points), ABSDateUtils.fromDateToLong(today), 0,
				"X" + data.number, null, null, false, false, 0, false);
		PackingNote note = data.notes(server).get(0);
		Container container = new Container();
		container.setPrimaryID("X" + data.number);
		container.setTareWeight(20);
		container.setBusinessUnit(server.businessUnit);
		container.setStay(new Stay(server.bean(AppServerCache.class).getStayID(2, 10, Locale.getDefault())));
		ContainerType type = new ContainerType();
		type.setCode("X" + data.number);
		long cartID = server.inServerSession(mgr -> {
			mgr.genericCreate(type);
			container.setContainerType(type);
			return mgr.genericCreate(container);
		});
		ExchangeCart cart = new ExchangeCart(cartID);
		cart.setDistributionPoint(data.points.get(0));
		deliveries.addExchangeCart(cart);
		int counted = 4;
		for (Product product : data.products) {
			ExchangeCartCycle cycle = new ExchangeCartCycle();
			cycle.setExchangeCart(cart);
			cycle.setProduct(product);
			cycle.setSizeDefinition(data.size);
			cycle.setFinishingMethod(data.finishing);
			cycle.setCountedIn(counted++);
			cycle.setCalculatedScannedIn(1);
			server.inServerSession(mgr -> mgr.genericCreate(cycle));
		}

		PackingNote packed = deliveries.processExchangeCartAndGeneratePackingNote(cartID, new ExchangeCart(cartID));
		DTONumber taken = deliveries.checkOrLockPnOnWorkstation(cartID);
		PackingNote again = deliveries.processExchangeCartForPacking(cartID, new ExchangeCart(cartID));

		assertThat(packed.getID()).isEqualTo(note.getID());
		assertThat(deliveries.getLinesForExchangeCartPacking(note.getID())).extracting(PackingNoteLine::getCleanLoadQty).containsExactlyInAnyOrder(5, 6);
		PackingNote stored = deliveries.getPackingNote(note.getID(), false, false, false);
		assertThat(stored.getStatus().getCode()).isEqualTo("20");
		assertThat(stored.getReferenceNumber()).isEqualTo("X" + data.number);
		assertThat(stored.getInProcessAtWorkStation().getID()).isEqualTo(server.workstation.getID());
		assertThat(taken.getID()).isEqualTo(note.getID());
		assertThat(taken.getName()).isEqualTo(note.getNoteNumber() + ",");
		assertThat(again.getID()).isEqualTo(note.getID());
	}

	/** Of a point's two carts, one scheduled for delivery (action 1) and one for pick up (2), only the one picked up comes back clean. */
	@Test
	void onlyTheCartPickedUpComesBackClean() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		List<Long> carts = new ArrayList<>();
		for (long action = 1; action <= 2; action++) {
			ExchangeCart cart = new ExchangeCart(900_000_000_000L + data.number * 10 + action);
			cart.setDistributionPoint(data.points.get(0));
			deliveries.addExchangeCart(cart);
			ExchangeCartSchedule schedule = new ExchangeCartSchedule();
			schedule.setExchangeCart(cart);
			long scheduled = action;
			server.inServerTransaction(mgr -> BillingSql.update("update EXCHANGECARTSCHEDULE set ACTION = ? where EXCHANGECARTSCHEDULE_ID = ?", scheduled, mgr.genericCreate(schedule)));
			carts.add(cart.getID());
		}

		assertThat(deliveries.getExchangeCartsForCustomerAndDayCleanReturn(null)).extracting(ExchangeCart::getID).filteredOn(carts::contains).containsExactly(carts.get(1));
	}
}
