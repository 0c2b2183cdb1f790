/*
 * Ships one container carrying the packing notes of both distribution points by calling the scan
 * manager's shipping method through the client's RMI proxy. The call passes a calculated weight of
 * 9 kg and a real weight of 18 kg. The notes are then reloaded and the gross weights of their
 * container lines summed per note, which must show the real weight split in proportion to each
 * note's theoretical weight.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.ContainerScanInfo;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.RemoteInvocation;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The container shipping scan over RMI as the shipping dialog sends it: one container shipped with
 * the packing notes of two points; its weighed weight is shared out over the notes in proportion
 * to their theoretical weight.
 */
class ContainerShippingScanJobTest {

	@Test
	void shippedContainerSharesItsWeightOverTheNotes() throws Throwable {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date date = Date.valueOf("2030-03-13");
		data.variations(server, date, "S" + data.number);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		deliveries.generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points), ABSDateUtils.fromDateToLong(date), 0,
				"S" + data.number, null, null, false, false, 0, false);
		List<PackingNote> notes = data.notes(server);
		Container container = new Container();
		container.setPrimaryID("S" + data.number);
		container.setTareWeight(20);
		// An active window from 2020 up to the maximum date spans the 2030 shipping date.
		container.setDateActive(Date.valueOf("2020-01-01"));
		container.setDateInactive(ABSDateUtils.getABSMaxDate());
		container.setBusinessUnit(server.businessUnit);
		container.setStay(new Stay(server.bean(AppServerCache.class).getStayID(2, 10, Locale.getDefault())));
		ContainerType type = new ContainerType();
		type.setCode("S" + data.number);
		server.inServerSession(mgr -> {
			mgr.genericCreate(type);
			container.setContainerType(type);
			return mgr.genericCreate(container);
		});

		ContainerScanInfo info = new ContainerScanInfo();
		info.setContainerIDCode(container.getPrimaryID());
		DTOContainerWeightInfo weight = new DTOContainerWeightInfo();
		// 3 + 4 pieces of 0.5 kg on the first note, 5 + 6 on the second, weighed twice as heavy
		weight.setCalculatedWeight(9);
		// The first note has 3.5 of the 9 kg theoretical weight and gets 3.5 / 9 × 18 = 7.0; the
		// second has 5.5 and gets 5.5 / 9 × 18 = 11.0.
		weight.setRealWeight(18);
		// Arguments in the order of the remote method's parameters: the scan info, the notes, the
		// date as a long, -1, null and the weight info.
		Object[] args = { info, notes, ABSDateUtils.fromDateToLong(date), -1L, null, weight };
		ProxyAppServer client = server.client();
		// The remote method is found by its name among ScanMgr's public methods, and the
		// invocation carries the client's local session UUID.
		client.invoke(new RemoteInvocation(ScanMgr.class, Arrays.stream(ScanMgr.class.getMethods())
				.filter(m -> m.getName().equals("processContainerForContainerShippingScan")).findFirst().orElseThrow(), args, client.getLocalSessionUUID(), null)).recreate();

		// Reloads each note through the client and adds up the gross weights of all its container
		// lines.
		assertThat(notes).extracting(note -> deliveries.getPackingNote(note.getID(), false, false, false).getAllPNContainers().stream()
				.mapToDouble(PackingNoteContainer::getGrossWeight).sum()).containsExactly(7.0, 11.0);
	}
}
