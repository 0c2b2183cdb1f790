/*
 * Drives MessageService with its persistence mocked. For the purchase order test, Main's Spring
 * context and the current session are stubbed only around the call. Message creation hands out IDs
 * from 101 upward, and every attachment create is collected in order. The second test stubs the
 * message agent lookup per plant and business unit, to show when the answer for -1, the one for
 * all units, is taken.
 */
package obvatia.bl.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import obvatia.bl.Main;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.message.PDMessage;
import obvatia.dal.message.PDMessageAttachements;
import obvatia.dal.message.PDMessageEmail;
import obvatia.util.ABSEmailUtil;
import obvatia.bl.applicationaccess.EmailSetting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Answers;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Messages: one e-mail message per supplier carrying the PDFs of its purchase orders, and the
 * fallback of the message agent setting to the one for all business units.
 */
@ExtendWith(MockitoExtension.class)
class MessageServiceTest {

	@Mock private PDMessage pdMessage;
	@Mock private PDMessageAttachements pdMessageAttachements;
	@Mock private PDMessageEmail pdMessageEmail;
	@Mock private PDApplicationServer pdApplicationServer;
	@Mock private PDEmailSetting pdEmailSetting;

	@InjectMocks
	private MessageService service;

	/**
	 * Each order gets a fresh Supplier object, so orders of one supplier share equal supplier
	 * values but not the same instance.
	 */
	private static PurchaseOrderHeader order(long id, long number, long supplierID, int supplierNumber) {
		PurchaseOrderHeader po = new PurchaseOrderHeader(id);
		po.setPurchaseOrderNumber(number);
		Supplier supplier = new Supplier(supplierID);
		supplier.setSupplierNumber(supplierNumber);
		po.setSupplier(supplier);
		return po;
	}

	@Test
	void eachSupplierGetsOneMessageWithItsOrdersNumberedInTurn(@TempDir Path export) throws Exception {
		// The PDFs lie in one folder per supplier number under the export folder, each named by
		// its purchase order number.
		for (String pdf : new String[] { "400/PurchaseOrder_11.pdf", "400/PurchaseOrder_12.pdf", "500/PurchaseOrder_13.pdf" }) {
			Files.createDirectories(export.resolve(pdf).getParent());
			Files.writeString(export.resolve(pdf), pdf);
		}
		ConfigurableApplicationContext context = mock(ConfigurableApplicationContext.class);
		ABSEmailUtil emailUtil = mock(ABSEmailUtil.class);
		when(context.getBean(ABSEmailUtil.class)).thenReturn(emailUtil);
		// Any plant asking for document type 3 gets an empty setting.
		when(emailUtil.getEmailSettingsForPlantAndDocType(anyLong(), eq(3))).thenReturn(new EmailSetting());
		// One-element array so the lambda can advance the counter: the first message created gets
		// 101, the second 102.
		long[] nextID = { 100 };
		doAnswer(call -> {
			((Message) call.getArgument(0)).setID(++nextID[0]);
			return nextID[0];
		}).when(pdMessage).create(any(Message.class));
		List<MessageAttachements> attachments = new ArrayList<>();
		// Attachments are kept in creation order, which the list assertions below rely on.
		doAnswer(call -> {
			attachments.add(call.getArgument(0));
			return 1L;
		}).when(pdMessageAttachements).create(any(MessageAttachements.class));
		// Set before the call and cleared in finally, so a failing call does not leave the mocked
		// context for other tests.
		Main.setContext(context);
		try (MockedStatic<ServerSessionMgr> sessions = Mockito.mockStatic(ServerSessionMgr.class)) {
			// Deep stubs let the service walk from the session into nested objects without further
			// setup.
			sessions.when(ServerSessionMgr::getCurrentSession).thenReturn(mock(Session.class, Answers.RETURNS_DEEP_STUBS));

			// the two orders of supplier 4 come as two equal supplier objects
			service.fillMessageDetailsForPO(List.of(order(1, 11, 4, 400), order(2, 12, 4, 400), order(3, 13, 5, 500)), export.toString(), "SendPO");
		} finally {
			Main.setContext(null);
		}

		// Orders 1 and 2 link to message 101 and order 3 to message 102, so there is one message
		// per supplier.
		verify(pdMessage).createDocumentMessageLink(1, 101, "PURCHASEORDERMESSAGE");
		verify(pdMessage).createDocumentMessageLink(2, 101, "PURCHASEORDERMESSAGE");
		verify(pdMessage).createDocumentMessageLink(3, 102, "PURCHASEORDERMESSAGE");
		assertEquals(3, attachments.size());
		assertEquals(List.of("PurchaseOrder_11.pdf", "PurchaseOrder_12.pdf", "PurchaseOrder_13.pdf"),
				attachments.stream().map(MessageAttachements::getAttachementName).toList());
		// Each attachment carries the ID of the message it belongs to.
		assertEquals(List.of(101L, 101L, 102L), attachments.stream().map(MessageAttachements::getID).toList());
		// The sequence restarts per message: 1 and 2 in message 101, then 1 in message 102.
		assertEquals(List.of(1, 2, 1), attachments.stream().map(MessageAttachements::getMessageSeq).toList());
	}

	@Test
	void aBusinessUnitWithoutItsOwnSettingFallsBackToTheGeneralOne() throws Exception {
		// Every other plant and business unit pair answers false, so only the pairs stubbed below
		// answer true.
		when(pdEmailSetting.useMessageAgent(anyInt(), anyLong())).thenReturn(false);
		when(pdEmailSetting.useMessageAgent(9, -1)).thenReturn(true);
		when(pdEmailSetting.useMessageAgent(3, 8)).thenReturn(true);

		// Unit 7 has no setting of its own, so the answer for -1 under plant 9 is taken, which is
		// true.
		assertTrue(service.useMessageAgent(9, 7));
		// Unit 8 answers true from its own setting.
		assertTrue(service.useMessageAgent(3, 8));
		// no business unit: the first answer stands
		assertFalse(service.useMessageAgent(9, 0));
	}
}
