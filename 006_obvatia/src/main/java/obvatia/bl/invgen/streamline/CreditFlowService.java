/*
 * Runs the follow-up work after a credit invoice or a negative manual invoice has been built. That
 * work covers optional lock and credit reason records, attaching the invoice to a route control,
 * optional immediate settlement with Vertex tax logging, and optional application of the credit
 * against the original invoice. The two public entry points read their choices from a
 * CreditFlowDTO, report each step through the progress listener and return early with a warning
 * when required data is missing. In the credit flow, the AUSCUSTOM module enables the lock and
 * reason steps and disables house route creation, settlement and credit application; the route
 * assignment runs either way. Settlement and AR helpers are fetched as beans per call, while the
 * DAL objects and managers are held in fields.
 */
package obvatia.bl.invgen.streamline;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderReason;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.VertexBatchControl;
import obvatia.bl.billing.VertexCalculateTaxService;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderReason;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDVertexBatchControl;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Stateless between calls apart from its collaborator fields, so each flow carries all of its data
 * in the DTO and the headers passed along.
 */
@Service
public class CreditFlowService implements MethodObject, IABSInjectable {

	// *********************************************************************************************
	// ************************** All services from DAL Layer only *********************************
	// *********************************************************************************************
	private PDInvoiceHeader pdInvoiceHeader;
	private PDRouteControl pdRouteControl;
	private PDPackingNote pdPackingNote;
	private PDSoilTicket pdSoilTicket;
	private PDARTransaction pdARTransaction;
	private PDRemitBatch pdRemitBatch;
	private PDCashApplication pdCashApplication;
	private PDVertexBatchControl pdVertexBatchControl;
	private PDBusinessUnit pdBusinessUnit;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDInvoiceHeaderReason pdInvoiceHeaderReason;

	// *********************************************************************************************
	// ***********************  All services from Business Layer only ******************************
	// *********************************************************************************************
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Used only to resolve the status ID given to new zero-value remit batches.
	 */
	private AppServerCache appServerCache;


	/**
	 * Steps run in a fixed order: cancel and missing-credit checks, then lock and credit reason,
	 * then the route control check, then house route, assignment, settlement and credit
	 * application. Lock and reason come before the route control check, so they are stored even
	 * when the credit is never put on a route.
	 */
	public void startCreditFlowProcess(ProxyCallbackProgressListenerWithLogger proxyPL, CreditFlowDTO dto) throws ServerArchipelException {

		boolean hasVERTEXTAX = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
		boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);

		InvoiceHeader creditIH = dto.getCreditInvoiceHeader();
		InvoiceHeader originalIH = dto.getOriginalInvoiceHeader();
		RouteControl rc = dto.getRouteControl();

		// Checked before the null-credit test, so a cancel always ends the flow with the cancel
		// warning, whether or not a credit header exists.
		if(dto.isCancelAction()) {
			proxyPL.setWarningMessage("Credit flow process was cancelled by the user." + (hasAUSCUSTOM ? " Credit invoice was cancelled!" : ""));
			return;
		}

		if(creditIH == null) {
			proxyPL.setWarningMessage("Credit flow process was not started. Credit invoice failed to be created!");
			return;
		}

		if(hasAUSCUSTOM && dto.isLockAndAutoSettleOnRA()) {
			setInvoiceHeaderLockAndAutoSettleOnRA(proxyPL, creditIH);
		}

		if(hasAUSCUSTOM && dto.getCreditReasonCode() != null){
			createInvoiceHeaderCreditReason(proxyPL,dto, creditIH);
		}

		if(rc == null) {
			// The number is read from the database by the credit header's ID rather than taken
			// from the DTO's header object.
			proxyPL.setWarningMessage("Credit flow process was not started. Credit invoice was created, number " + pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(creditIH.getID()));
			if(hasAUSCUSTOM && dto.isLockAndAutoSettleOnRA()) {
				proxyPL.setWarningMessage("Credit invoice is set as Locked and AutoSettled on RA");
			}
			return;
		}

		proxyPL.setMessage("Credit flow process started");

		// A negative ID is treated as a route control not yet stored; createHouseRoute creates it
		// so the assignment below has a real record to point at.
		if(! hasAUSCUSTOM && rc.getID() < 0) {
			createHouseRoute(proxyPL, rc);
		}

		// Runs before settlement and credit application because both depend on the invoice already
		// carrying this route control and stop.
		assignToRouteControlProcess(proxyPL, creditIH, rc);

		if(! hasAUSCUSTOM && dto.isSettleNow()) {
			settleNowProcess(proxyPL, hasVERTEXTAX, creditIH, originalIH, rc);
		}

		// Applies only when the apply-or-open choice was made and "open" was not picked; for
		// example, selected = true and open = false applies the credit, while selected = true and
		// open = true leaves it unapplied.
		if(! hasAUSCUSTOM && dto.isApplyOrOpenCashApplicationSelected() && ! dto.isOpenCashApplication()) {
			applyCredit(proxyPL, creditIH, originalIH, rc);
		}

		proxyPL.setMessage("Credit flow process ended successfully");
	}

	/**
	 * Copies turnover groups onto the credit's tax lines before settling, so settlement sees them,
	 * then marks the tax status and, with Vertex, writes transaction log data under a fresh batch
	 * control. Any exception is reported and rethrown as ServerArchipelException, so a settlement
	 * failure stops the calling flow, unlike the other steps here that only pass errors to the
	 * handler.
	 */
	private void settleNowProcess(ProxyCallbackProgressListenerWithLogger proxyPL, boolean hasVERTEXTAX, InvoiceHeader creditIH, InvoiceHeader originalIH, RouteControl rc) throws ServerArchipelException {
		try {
			proxyPL.setMessage("Settlement process is starting...");

			fillTurnoverForTaxes(creditIH, originalIH);

			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSettlementForOneInvoice(creditIH, proxyPL);

			if(creditIH != null) {
				pdInvoiceHeader.updateTaxStatusAndError(creditIH.getID(), 5, "");
			}

			if(hasVERTEXTAX && rc != null) { // No point in continuing vertex if rc = null
				// The returned ID links the Vertex log data written next to a new batch record.
				long batchControlID = createVertexBatchControlRecord();

				VertexCalculateTaxService vertexService = getBean(VertexCalculateTaxService.class);
				PlantDepotDTO plantDepotDTO = vertexService.loadPlantAndDepotInfo(creditIH);
				vertexService.createVertexTransactionLogDataForCreditFlow(creditIH, originalIH, batchControlID, rc.getRoute().getID(), plantDepotDTO);
			}

			proxyPL.setMessage("Settlement was successful!");
		} catch(Exception e) {
			proxyPL.setErrorMessage("Invoice Settlement failed!");
			throw new ServerArchipelException("Invoice Settlement failed \n" + e.getMessage(), e);
		}
	}

	/**
	 * Reuses the header's existing reason object or creates one keyed by the credit header's ID,
	 * then stores it with the chosen reason code; errors go to ExceptionHandlerServer.handle
	 * instead of being rethrown here.
	 */
	private void createInvoiceHeaderCreditReason(ProxyCallbackProgressListenerWithLogger proxyPL, CreditFlowDTO dto, InvoiceHeader creditIH) throws ServerArchipelException {
		try {
			if (creditIH.getInvoiceHeaderReason() == null) {
				creditIH.setInvoiceHeaderReason(new InvoiceHeaderReason(creditIH.getID()));
			}
			creditIH.getInvoiceHeaderReason().setCreditReasonCode(dto.getCreditReasonCode());
			proxyPL.setMessage("Created Invoice Header Credit Reason");
			pdInvoiceHeaderReason.create(creditIH.getInvoiceHeaderReason());
		} catch(ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Matches each tax line on the credit with the first tax line on the original that has the
	 * same code and tax type, and copies its turnover group both onto the in-memory line and into
	 * the invoiceline table. For example, a credit tax line with code "GST" and type 2 takes the
	 * group of the original's "GST"/type 2 line; lines without a match, or whose match has no
	 * group, keep what they had.
	 */
	private void fillTurnoverForTaxes(InvoiceHeader creditIH, InvoiceHeader originalIH) throws ServerArchipelException {
		if(creditIH == null) {
			return;
		}
		// Tax lines have invoice line type 18
		List<InvoiceLineVarious> taxList = (List) creditIH.getInvoiceLines().stream()
			.filter(il -> (il).getInvoiceLineType().getID() == 18L)
			.collect(Collectors.toList());

		// The raw cast above relies on every type-18 line being an InvoiceLineVarious, since the
		// loop uses the narrowed type.
		for(InvoiceLineVarious ilv : taxList) {
			String code = ilv.getCode();
			int type = ilv.getTaxType();

			InvoiceLine ilTaxOnOriginal = originalIH.getInvoiceLines().stream()
				.filter(il -> (il).getInvoiceLineType().getID() == 18L &&
					code.equals(il.getCode()) && il.getTaxType() == type)
				.findFirst().orElse(null);
			TurnoverGroup turnoverGroup = null;

			if(ilTaxOnOriginal != null && ilTaxOnOriginal.getTurnoverGroup() != null) {
				turnoverGroup = ilTaxOnOriginal.getTurnoverGroup();
				ilv.setTurnoverGroup(turnoverGroup);
				pdInvoiceHeader.updateColumn("invoiceline", "turnovergroup_id", ilv.getID(), turnoverGroup.getID());
			}
		}
	}

	
	/**
	 * Creates a batch control with status 1 for the current session's plant and returns the ID
	 * produced by the DAL create call.
	 */
	private long createVertexBatchControlRecord() throws ServerArchipelException {
		VertexBatchControl vbc = new VertexBatchControl();
		vbc.setBatchStatus(1);
		vbc.setPlantID(ServerSessionMgr.getCurrentSession().getCurrentPlantID());
		return pdVertexBatchControl.create(vbc);
	}
	
	/**
	 * Books the credit against the original through a zero-value AR payment. The original's paid
	 * amount is lowered by the credit's pay-this amount, two cash application records are written,
	 * and the credit's AR transaction is closed. The original's AR transaction is closed only when
	 * its amount equals its total applied amount. Errors are shown on the listener and passed to
	 * the handler, not rethrown.
	 */
	private void applyCredit(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader creditIH, InvoiceHeader originalIH, RouteControl rc) throws ServerArchipelException {
		try {

			long arTransID = createZeroValueARTransPayment(creditIH, rc);
			double creditedAmount = creditIH.getPayThisAmount();
			
			// Reloads the original first so the subtraction below starts from the stored paid
			// amount; a null paid amount counts as 0, so paid 100.0 and a pay-this of 30.0 store
			// 70.0.
			pdInvoiceHeader.load(originalIH);
			if(originalIH.getPaidAmount() == null){
				originalIH.setPaidAmount(0d);
			}
			originalIH.setPaidAmount(originalIH.getPaidAmount() - creditedAmount);
			List<InvoiceHeader> invoices = new ArrayList<InvoiceHeader>();
			invoices.add(originalIH);
			pdInvoiceHeader.updateInvoicesForPaidAmount((ArrayList<InvoiceHeader>) invoices);
			
			// Both links use the zero-value transaction as the credit side and carry opposite
			// amounts, e.g. +30.0 against the credit invoice and -30.0 against the original, so
			// together they sum to zero.
			createCashApplicationLinkWithARTrans(arTransID, creditIH.getID(), creditedAmount);
			createCashApplicationLinkWithARTrans(arTransID, originalIH.getID(), -creditedAmount);

			ARTransaction arTransCredit = new ARTransaction(pdARTransaction.getARTransactionIDByInvoiceHeaderId(creditIH.getID()));
			pdARTransaction.load(arTransCredit);
			arTransCredit.setIsOpen_YN(false);
			pdARTransaction.store(arTransCredit);
			
			ARTransaction arTransOriginal = new ARTransaction(pdARTransaction.getARTransactionIDByInvoiceHeaderId(originalIH.getID()));
			pdARTransaction.load(arTransOriginal);

			if(arTransOriginal.getAmount() == arTransOriginal.getTotalAppliedAmount()) {
				arTransOriginal.setIsOpen_YN(false);
				pdARTransaction.store(arTransOriginal);
				proxyPL.setMessage("Credit was applied to the invoice");

			}
			proxyPL.setMessage("Invoice is now closed");
		} 
		catch (ServerArchipelException ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Declared to run in a new transaction that commits on return, keeping each link's commit
	 * apart from the surrounding flow. The given AR transaction becomes the credit side, and the
	 * invoice's own AR transaction, looked up by invoice header ID, becomes the debit side, dated
	 * now and marked as applied.
	 */
	@AbsTransactional(propagation = {AbsPropagation.REQUIRES_NEW}, doCommit = true)
	public void createCashApplicationLinkWithARTrans(long arTransID, long invoiceID, Double creditAmount) throws ServerArchipelException {
		CashApplication caRecord = new CashApplication();
		caRecord.setCreditARTransaction(new ARTransaction(arTransID));

		long invoiceARID = pdARTransaction.getARTransactionIDByInvoiceHeaderId(invoiceID);
		caRecord.setDebitARTransaction(new ARTransaction(invoiceARID));

		// Falls back to -1 when the session has no user profile, and uses the same ID for both the
		// creating and applying user.
		long systemUserID = (ServerSessionMgr.getCurrentSession().getSysUserProfile() != null ? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID() : -1);
		caRecord.setSystemUserID(systemUserID);
		caRecord.setApplySystemUserID(systemUserID);

		caRecord.setApplyDate(Date.valueOf(LocalDate.now()));
		caRecord.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		caRecord.setAmount(creditAmount);
		caRecord.setUnapplied_YN(false);
		caRecord.setOrigin((byte) 0);
		pdCashApplication.create(caRecord);

	}
	
	/**
	 * Marks the route as spare before the route control is stored, and adds an extra info record
	 * only when none exists for the new ID. Errors are passed to the handler rather than rethrown.
	 */
	private void createHouseRoute(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc) throws ServerArchipelException {
		rc.getRoute().setSpareRoute(true);
		try {

			pdRouteControl.create(rc);

			// Create route control extra information record
			if (!pdRouteControlExtraInfo.existsRouteControlExtraInfo(rc.getID())) {
				pdRouteControlExtraInfo.create(new RouteControlExtraInfo(rc.getID()));
				proxyPL.setMessage("Created route control extra info entry for route control ID = " + rc.getID());
			}

			proxyPL.setMessage("Created house route control entry");
		}

		catch(ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Reloads the header and its details, treats the invoice as a special order when a packing
	 * note with origin 5 exists, and gets or creates a stop for the customer on the route control.
	 * It then writes the route control and stop to the header and soil tickets, and finally links
	 * the packing note to the stop.
	 */
	public void assignToRouteControlProcess(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoiceHeader, RouteControl rc) throws ServerArchipelException {
		Stop stop = null;
		if(rc==null) {
			return;
		}

		long packingNoteID = 0;
		boolean isSpecialOrder = false;

		pdInvoiceHeader.load(invoiceHeader);
		pdInvoiceHeader.loadDetails(invoiceHeader);

		proxyPL.setMessage("Credit created, number " + invoiceHeader.getInvoiceNumber());

		// An existing packing note for this invoice marks it as a special order
		packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
		isSpecialOrder = (packingNoteID != 0);

		try {
			stop = getBean(ManualInvoiceService.class).getOrCreateStopForRouteControlAndCustomerTransactionless(
					invoiceHeader.getCustomer(), rc, null, null, isSpecialOrder, false, true);
		}
		catch(ServerArchipelException ex) {

			// A failed stop lookup is only logged, so the header and soil tickets below still get
			// the route control, with a null stop.
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			// Even if it fails, we have to save the route control number
		}

		updateInvoiceHeaderAndSoilTicket(proxyPL, invoiceHeader, rc, stop);

		proxyPL.setMessage("Credit assigned to route " + rc.getRoute().getRouteNumber() + ", " + pdRouteControl.getDrivingDate(rc.getID()));

		updatePackingNote(rc, stop, packingNoteID);
	}

	/**
	 * Writes the route control and stop to the invoice header and to soil tickets with the
	 * invoice's number. When the route control's soil count status is 3, the invoice's unprocessed
	 * soil tickets ("processed" = "N") are completed against that route control in the same call.
	 * Write errors are reported and handled, and the soil ticket step still runs afterwards.
	 */
	private void updateInvoiceHeaderAndSoilTicket(ProxyCallbackProgressListener proxyPL, InvoiceHeader invoiceHeader, RouteControl rc, Stop stop) throws ServerArchipelException {
		try {
			pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
			pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);
		}
		catch (ServerArchipelException ex){
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, ex.getMessage());
		}

		if (rc!=null && rc.getSoilcountstatus()== 3) {

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceNumber",  1, Long.valueOf(invoiceHeader.getInvoiceNumber()), 9);
			sc.addCondition("processed",  1, "N", 9);
			ArrayList<SoilTicket> soilTickets = pdSoilTicket.getCollection(sc);
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc);
			proxyPL.setMessage("Soil tickets completed");
		}
	}
	
	/**
	 * Does nothing for a null header. The message wording depends on whether an invoice number is
	 * assigned yet (0 means none) and is sent before the update, so it appears even when the
	 * update then fails and an error message follows.
	 */
	private void setInvoiceHeaderLockAndAutoSettleOnRA(ProxyCallbackProgressListener proxyPL, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if(invoiceHeader == null) {
			return;
		}

		if(invoiceHeader.getInvoiceNumber() == 0) {
			proxyPL.setMessage("Credit is set as Locked and AutoSettled on RA");
		} else {
			proxyPL.setMessage("Invoice " + invoiceHeader.getInvoiceNumber() + " is set as Locked and AutoSettled on RA");
		}

		try {
			pdInvoiceHeader.setInvoiceHeaderLockAndAutoSettleOnRA(invoiceHeader);
		}
		catch (ServerArchipelException ex){
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, ex.getMessage());
		}
	}
	
	/**
	 * Acts only when a packing note was found (ID > 0) and a stop was obtained; the stop's route
	 * control takes the chosen route before the note is updated with it. Any exception is only
	 * logged.
	 */
	private void updatePackingNote(RouteControl rc, Stop stop, long packingNoteID) {
		try {
			if(packingNoteID > 0 && stop != null) {
				stop.getRouteControl().setRoute(rc.getRoute());
				pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);
			}
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
	
	/**
	 * Builds a credit-side AR transaction of amount 0 for the invoice's business unit, debtor and
	 * customer, places it in a new zero-value remit batch and returns the ID produced by the
	 * create call.
	 */
	private long createZeroValueARTransPayment(InvoiceHeader ih, RouteControl rc) throws ServerArchipelException {
		/*
			The zero value transaction is created with InvoiceNumber = 0 and
			IsOpen_YN set to false.
		 */
		int fillArTransSS = systemSettingsAndModulesMgr.getIntSettingValue("FILLARTRANSDATESETTLEMENT");

		ARTransaction arTrans = new ARTransaction();
		arTrans.setBusinessUnit(new BusinessUnit(ih.getInvoiceBusinessUnit().getID()));
		arTrans.setBillToCustomerLinK(new CustomerLink(ih.getDebtor().getID()));
		arTrans.setDelToCustomerLink(new CustomerLink(ih.getCustomer().getID()));
		// With setting FILLARTRANSDATESETTLEMENT = 1 the route control's driving date is used; any
		// other value, such as 0, uses the invoice date.
		arTrans.setArtransactionDate((fillArTransSS == 1 ? rc.getDrivingDate() : ih.getInvoiceDate()));
		arTrans.setDebitCredit("C");
		arTrans.setARTransactionType(new ARTransactionType(9L));
		arTrans.setCurrency(ih.getCurrency() != null ? new Currency(ih.getCurrency().getID()) : ih.getCustomer().getCurrency()); // When currency is null, get currency from the customer
		arTrans.setAmount(0d);
		arTrans.setPaymenttype(9);
		arTrans.setInvoiceNumber(0);
		arTrans.setOrigin(6);
		arTrans.setTotalAppliedAmount(0d);
		arTrans.setIsOpen_YN(false);

		RemitBatch remitbatch = createZeroValueRemitBatch(ih.getInvoiceBusinessUnit().getID());
		arTrans.setRemitBatch(remitbatch); // All Zero value AR transactions will be related to a zero value remit batch

		// ZERO value transaction and assign itself to a remit batch
		return pdARTransaction.create(arTrans);
	}
	
	/**
	 * Loads the business unit's code and description so the batch number can come from that unit's
	 * own sequence, e.g. code "B1" reads "SEQ_REMITBATCH_B1". The batch is dated today with a
	 * status resolved from the cache for ("RB", "2") in the session locale, and the object passed
	 * to create is returned.
	 */
	private RemitBatch createZeroValueRemitBatch(long businessUnitID) throws ServerArchipelException {
		RemitBatch rb = new RemitBatch();
		BusinessUnit businessUnit = pdBusinessUnit.getBusinessUnitCodeAndDesc(businessUnitID);
		rb.setBusinessUnit(businessUnit); // Same Business Unit Number as invoice
		rb.setBatchNumber(pdRemitBatch.getSequenceNextVal("SEQ_REMITBATCH_" + businessUnit.getCode())); // Next value of the business unit's remit batch sequence
		rb.setBatchDate(Date.valueOf(LocalDate.now()));
		rb.setStatus(new Status(appServerCache.getStatusID("RB", "2", ServerSessionMgr.getCurrentSession().getLocale())));
		rb.setTotalAmount(0d);
		rb.setPaymentType(9);
		pdRemitBatch.create(rb);
		return rb;
	}
	
	/**
	 * Runs the route and settlement part of the flow on the original header itself, with no
	 * AUSCUSTOM gating on house route creation or settlement and without turnover copying, Vertex
	 * logging or credit application. The lock step runs before the null check; the lock method
	 * itself returns on a null header.
	 */
	public void startNegativeManualInvoiceFlowProcess(ProxyCallbackProgressListenerWithLogger proxyPL, CreditFlowDTO dto) throws ServerArchipelException {
		InvoiceHeader originalIH = dto.getOriginalInvoiceHeader();
		RouteControl rc = dto.getRouteControl();
		boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);

		if(hasAUSCUSTOM && dto.isLockAndAutoSettleOnRA()) {
			setInvoiceHeaderLockAndAutoSettleOnRA(proxyPL, originalIH);
		}

		if(originalIH == null) {
			proxyPL.setWarningMessage("Credit flow process was not started. originalIH is null ");
			return;
		}

		if(rc == null) {
			proxyPL.setWarningMessage("Credit flow process was not started. Credit invoice was created, number " + originalIH.getInvoiceNumber());
			return;
		}

		proxyPL.setMessage("Credit flow process started");
		if(rc.getID() < 0) {
			createHouseRoute(proxyPL, rc);
		}
		assignToRouteControlProcess(proxyPL, originalIH, rc);

		// Set after the assignment and before settlement, so settlement of the original sees the
		// chosen route.
		if(dto.isRouteBasedManualInvoice()) { // The chosen route becomes the route of the original invoice
			originalIH.getRouteControl().setRoute(rc.getRoute());
		}

		// Failures are wrapped the same way as in the credit flow, so a settlement error ends this
		// flow with an exception.
		if(dto.isSettleNow()) {
			try {
				proxyPL.setMessage("Settlement process is starting...");
				SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = getBean(SettlementAndSoilCountProcessing.class);
				settlementAndSoilCountProcessing.completeSettlementForOneInvoice(originalIH, proxyPL);
				proxyPL.setMessage("Settlement was successful!");
			} catch(Exception e) {
				proxyPL.setErrorMessage("Invoice Settlement failed!");
				throw new ServerArchipelException("Invoice Settlement failed \n" + e.getMessage(), e);
			}
		}
		proxyPL.setMessage("Credit flow process ended successfully");
	}

}
