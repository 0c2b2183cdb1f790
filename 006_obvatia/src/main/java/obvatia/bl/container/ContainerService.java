/*
 * Moves laundry containers through their stays and turns a container's bundle contents into a
 * stored packing note when it is sent to a customer. sendToCustomer loads the container and builds
 * an unsaved note with one container, one line per distinct bundle combination, and a route-based
 * delivery date. It then stores the note and adds per-container quantities from the stored line
 * and container IDs. Finally it links the bundles, changes the stay, records a scan and deletes
 * the container's content rows. Other methods record container scans, update stay, business unit
 * and distribution point, preview a check scan, and fill soil-weighing validation flags, all
 * through the data-access objects held as fields.
 */
package obvatia.bl.container;

import obvatia.bl.GenericService;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteContainerQty;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineSpecial;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainerQty;
import obvatia.dal.delivery.PDWorkstationContainer;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerBundleDTO;
import obvatia.rest.client.dtos.ContainerCheckScanDTO;
import obvatia.rest.client.dtos.SoilWeighingContainerValidationInfoDTO;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ContainerService extends GenericService {

	/**
	 * Data-access objects and the cache that the methods below call; none of them is assigned
	 * anywhere in this class.
	 */
	private PDContainer pdContainer;
	private PDContainerScan pdContainerScan;
	private PDUniqueBundle pdUniqueBundle;
	private PDContainerContentBundle pdContainerContentBundle;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteContainerQty pdPackingNoteContainerQty;
	private AppServerCache appServerCache;
	private PDCustomer pdCustomer;
	private PDTransportArticle pdTransportArticle;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDWorkstationContainer pdWorkstationContainer;

	/**
	 * Moves the container and its linked bundles to the buffer stay.
	 * 
	 * @param containerID
	 * @throws ServerArchipelException
	 */
	public void sendToBuffer(long containerID) throws ServerArchipelException {
		Container container = new Container(containerID);
		// The container is loaded first because createContainerScan builds the scan from the
		// container object, while the stay update only needs the ID.
		pdContainer.loadInfo(container);
		// Unlike sendToCustomer, which passes null, this stay change is stamped with the current
		// time.
		pdContainer.updateContainerStay(containerID, 55, Timestamp.valueOf(LocalDateTime.now()));
		createContainerScan(container, 555L); // Send To Buffer
		// The bundles linked to the container get their own stay number (30), separate from the
		// container's stay.
		pdUniqueBundle.updateStayForUniqueBundlesLinkedToContainer(containerID, 30);
	}

	/**
	 * Creates a packing note for the bundles in the container and sends the
	 * container to the customer.
	 */
	public PackingNote sendToCustomer(Container container) throws ServerArchipelException {
		PackingNote packingNote;

		// A full load is needed because the note reads the distribution point's department,
		// customer and delivery point, plus the container type and tare weight.
		pdContainer.load(container);

		packingNote = createPackingNoteForSendingContainerToCustomer(container);

		// Runs after the note has been stored inside
		// createPackingNoteForSendingContainerToCustomer, because it reads the IDs of the note's
		// lines and container.
		createPackingNoteContainerQty(packingNote);

		pdUniqueBundle.connectBundlesToPN(container.getID(), packingNote.getNoteNumber());

		// Here the stay is changed with a null timestamp, unlike sendToBuffer.
		pdContainer.updateContainerStay(container.getID(), 70, null);
		createContainerScan(container, 556L);

		// After the PackingNote has been created, delete all bundles that were
		// connected to the container
		pdContainerContentBundle.deleteContainerContentBundleForContainer(container.getID());

		return packingNote;
	}

	/**
	 * Builds the header, attaches the single container and adds the lines before one
	 * pdPackingNote.create call stores the whole note.
	 */
	private PackingNote createPackingNoteForSendingContainerToCustomer(Container container)
			throws ServerArchipelException {
		PackingNote packingNote;

		packingNote = buildManualDeliveryNoteForContainerCheckScan(container);
		linkPNContainerToPN(container, packingNote);
		createPackingNoteLinesForDisctinctBundles(container.getID(), packingNote);
		pdPackingNote.create(packingNote);

		return packingNote;
	}

	/**
	 * Returns an unsaved note; IDs such as distribution point, delivery point and plant department
	 * are set as bare ID objects.
	 */
	private PackingNote buildManualDeliveryNoteForContainerCheckScan(Container container) throws ServerArchipelException {
		PackingNote packingNote;
		long statusID;
		TransportArticle defaultTransportArticle;
		UniqueItemRoute uiRoute;
		BusinessUnit invoiceBU;

		packingNote = new PackingNote();
		packingNote.setOrigin(1);

		// The status ID is resolved from the cache by type and code, using the session locale.
		statusID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		packingNote.setStatus(new Status(statusID));

		packingNote.setDistributionPoint(new DistributionPoint(container.getDistributionPoint().getID()));
		packingNote.setDeliveryPoint(
				new DeliveryPoint(container.getDistributionPoint().getDeliveryPoint().getID()));
		packingNote.setPlantDepartment(new PlantDepartment(getSession().getCurrentPlantDepartmentID()));

		// The invoice business unit is the customer's default unit, while the process business
		// unit on the next step is the one of the current session.
		invoiceBU = pdCustomer
				.getCustomerDefaultBU(container.getDistributionPoint().getDepartment().getCustomer().getID());
		packingNote.setInvoiceBU(invoiceBU);

		packingNote.setProcessBU(getSession().getCurrentBusinessUnit());
		packingNote.setProductionDate(Date.valueOf(LocalDate.now()));

		defaultTransportArticle = pdTransportArticle.getDefaultTransportArticle();
		packingNote.setTransportArticle(defaultTransportArticle);

		packingNote.setSequenceNumber((byte) 1);
		packingNote.setOccupancy((short) 100);
		packingNote.setEmployee(getSession().getSysUserProfile().getEmployee());

		uiRoute = getUniqueItemRoute(container);
		// With no route found, route, stop and route control stay unset, and setPNDeliveryDate
		// falls back to today.
		if (uiRoute != null) {
			packingNote.setRoute(uiRoute.getPlannedOutRoute());
			// A planned route without a planned stop gets stop number -1.
			packingNote.setStopNumber(
					uiRoute.getPlannedOutStop() != null ? uiRoute.getPlannedOutStop().getStopNumber() : -1);
			packingNote.setStop(uiRoute.getPlannedOutStop());
			packingNote.setRouteControl(uiRoute.getPlannedOutRouteControl());
		}

		setPNDeliveryDate(packingNote, uiRoute);

		return packingNote;
	}

	/**
	 * Uses the same rule as setPNDeliveryDate, so the check-scan preview shows the date a note
	 * would get: a route with planned out date D gives D, while no route or no planned date gives
	 * today.
	 */
	private static Date getExpectedDeliveryDate(UniqueItemRoute uiRoute) {
		return uiRoute != null && uiRoute.getPlannedOutDate() != null ? uiRoute.getPlannedOutDate()
				: Date.valueOf(LocalDate.now());
	}

	/**
	 * The delivery date, end date for use and original date all receive the same value.
	 */
	private static void setPNDeliveryDate(PackingNote packingNote, UniqueItemRoute uiRoute) {
		Date deliveryDate;

		deliveryDate = (uiRoute != null && uiRoute.getPlannedOutDate() != null) ? uiRoute.getPlannedOutDate()
				: Date.valueOf(LocalDate.now());
		packingNote.setDeliveryDate(deliveryDate);

		packingNote.setEndDateForUse(deliveryDate);
		packingNote.setOriginalDate(deliveryDate);
	}

	/**
	 * Needs the distribution point with its department, customer and delivery point loaded,
	 * because each is dereferenced without a null check.
	 */
	private UniqueItemRoute getUniqueItemRoute(Container container) throws ServerArchipelException {
		UniqueItemRoute uiRoute;
		long plantID;
		long deliveryPointID;
		long plantDepartmentID;
		Date dateOfLastBundleScanned;
		int categoryID;
		long customerID, distributionPointID;

		plantID = getSession().getCurrentPlantID();
		customerID = container.getDistributionPoint().getDepartment().getCustomer().getID();
		deliveryPointID = container.getDistributionPoint().getDeliveryPoint().getID();
		// The value passed as plantDepartmentID is the ID of the distribution point's department.
		plantDepartmentID = container.getDistributionPoint().getDepartment().getID();
		categoryID = 1;

		// The date of the last bundle added to the container is the reference date for the route
		// lookup.
		dateOfLastBundleScanned = pdUniqueBundle.getDateOfLastBundleAddedOnContainer(container.getID());

		distributionPointID = container.getDistributionPoint().getID();
		// Category 1, -1L and "N" are fixed arguments; the result may be null, and both callers
		// handle that.
		uiRoute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(plantID, customerID, deliveryPointID,
				plantDepartmentID, categoryID, dateOfLastBundleScanned, -1L, distributionPointID, "N");

		return uiRoute;
	}

	/**
	 * Replaces any existing container list, so the note always holds exactly this one container.
	 */
	private static void linkPNContainerToPN(Container container, PackingNote packingNote) {
		PackingNoteContainer packingNoteContainer;
		double tareWeight;

		packingNote.setAllPNContainers(new ArrayList<PackingNoteContainer>());

		packingNoteContainer = new PackingNoteContainer();
		packingNoteContainer.setContainer(container);
		packingNoteContainer.setContainerType(container.getContainerType());

		// A positive tare on the container wins; for example, a tare of 0 falls back to the
		// container type's default tare weight, while 12.5 is kept.
		tareWeight = container.getTareWeight() > 0 ? container.getTareWeight()
				: container.getContainerType().getDefaultTareWeight();

		packingNoteContainer.setTareWeight(tareWeight);
		// Gross is set equal to tare, so gross minus tare is 0 for this note.
		packingNoteContainer.setGrossWeight(tareWeight);
		// sendToCustomer records its own container scan after the note is stored.
		packingNoteContainer.setCreateContainerScanAfterStore(false);
		packingNoteContainer.setDbFlag('I');
		packingNote.getAllPNContainers().add(packingNoteContainer);
	}

	/**
	 * An empty container yields no distinct combinations and therefore a note with no lines, and
	 * then createPackingNoteContainerQty creates no rows.
	 */
	private void createPackingNoteLinesForDisctinctBundles(long containerID, PackingNote packingNote)
			throws ServerArchipelException {
		List<ContainerBundleDTO> distinctCombinationOfContainerBundleDTO;
		PackingNoteLine pnl;

		distinctCombinationOfContainerBundleDTO = pdContainerContentBundle.getDistinctBundleCombinations(containerID);
		packingNote.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
		for (ContainerBundleDTO containerBundle : distinctCombinationOfContainerBundleDTO) {
			pnl = createPackingNoteLine(packingNote, containerBundle);
			createPackingNoteLineSpecial(containerBundle, pnl);
		}
	}

	/**
	 * The combination's quantity is copied into delivered, to-be-delivered and actual delivery
	 * alike, while the COG quantity is kept separately.
	 */
	private static PackingNoteLine createPackingNoteLine(PackingNote packingNote, ContainerBundleDTO containerBundle) {
		PackingNoteLine pnl;

		pnl = new PackingNoteLine();
		pnl.setPackingNote(packingNote);
		pnl.setProduct(new Product(containerBundle.getProductLinkID()));
		pnl.setSizeDefinition(new SizeDefinition(containerBundle.getSizeDefinitionLinkID()));
		pnl.setFinishingMethod(new FinishingMethod(containerBundle.getFinishingMethodID()));

		pnl.setDeliveredAmount(containerBundle.getQuantity());
		pnl.setScannedBundles(containerBundle.getScannedBundles());
		pnl.setToBeDeliveredAmount(containerBundle.getQuantity());
		pnl.setActualDelivery(containerBundle.getQuantity());
		pnl.setDeliveredCogQty(containerBundle.getQtyCOG());
		pnl.setDbFlag('I');
		pnl.setOrigin(1);
		packingNote.getAllPackingNoteLines().add(pnl);
		return pnl;
	}

	/**
	 * Creates the PackingNoteLineSpecial for a new packing note line with the
	 * quantities of the bundle combination.
	 */
	private static void createPackingNoteLineSpecial(ContainerBundleDTO distinctBundle, PackingNoteLine pnl) {
		// The special record is attached only to its line, not to a list on the note, and takes
		// its four quantities from the same combination row.
		PackingNoteLineSpecial pnlSpecial = new PackingNoteLineSpecial();
		pnlSpecial.setQtyNewItem(distinctBundle.getQtyNewItem());
		pnlSpecial.setQtyRepairNeededCOG(distinctBundle.getQtyRepair());
		pnlSpecial.setQtyRewashNeededCOG(distinctBundle.getQtyRewash());
		pnlSpecial.setQtyRaggingNeededCOG(distinctBundle.getQtyRagged());
		pnlSpecial.setDbFlag('I');
		pnl.setPackingNoteLineSpecial(pnlSpecial);
	}

	/**
	 * Creates one quantity row per line, each pointing at the first container, which
	 * linkPNContainerToPN made the only one.
	 */
	private void createPackingNoteContainerQty(PackingNote packingNote) throws ServerArchipelException {
		PackingNoteContainerQty packingNoteContainerQty;

		for (PackingNoteLine pnl : packingNote.getAllPackingNoteLines()) {
			packingNoteContainerQty = new PackingNoteContainerQty();
			packingNoteContainerQty.setPackingNoteContainerID(packingNote.getAllPNContainers().get(0).getID());
			packingNoteContainerQty.setPackingNoteLineID(pnl.getID());
			// The delivered quantity per container is taken from the line's delivered amount,
			// since the note holds exactly one container.
			packingNoteContainerQty.setDeliveredQty(pnl.getDeliveredAmount());
			packingNoteContainerQty.setDbFlag('I');
			pdPackingNoteContainerQty.create(packingNoteContainerQty);
		}
	}

	/**
	 * Builds the check scan preview for the container.
	 * 
	 * @throws ServerArchipelException
	 * 
	 */
	public ContainerCheckScanDTO buildContainerCheckScan(Container container) throws ServerArchipelException {
		ContainerCheckScanDTO containerCheckScan;

		containerCheckScan = new ContainerCheckScanDTO();

		// With no distribution point, only the empty-container flag is filled.
		if (container.getDistributionPoint() != null) {
			// has to join the department information in order to have the expected
			// delivery date
			pdDistributionPoint.loadRelatedInfo(container.getDistributionPoint());

			// Uses the same route lookup as sendToCustomer, and the date is converted to a long
			// for the DTO.
			containerCheckScan.setExpectedDeliveryDate(
					ABSDateUtils.fromDateToLong(getExpectedDeliveryDate(getUniqueItemRoute(container))));
			containerCheckScan.setDepartmentDescription(container.getDistributionPoint().getDepartment().getDescription());
			containerCheckScan.setDistributionPointDescription(container.getDistributionPoint().getDescription());
		}

		// The container counts as empty when no bundle content rows exist for it.
		containerCheckScan
				.setEmptyContainer(!pdContainerContentBundle.existsBundleContentForContainer(container.getID()));

		return containerCheckScan;
	}

	/**
	 * Shared by sendToBuffer and sendToCustomer; the scan carries the session user and the given
	 * transaction type.
	 */
	public void createContainerScan(Container container, long transactionType) throws ServerArchipelException {
		ContainerScan containerScan;

		containerScan = container.makeScan(getSession().toUserSession(), transactionType);
		pdContainerScan.create(containerScan);
	}

	/**
	 * The order of steps matters: previous stay, last business unit and last distribution point
	 * are each copied before their current value is overwritten.
	 */
	public void updateContainer(Container container, long distributionPointID, int stayNumber)
			throws ServerArchipelException {
		pdContainer.loadInfo(container);
		container.setPrevStay(container.getStay());
		// The stay is resolved from the cache with group 2 and the JVM default locale, unlike the
		// packing note status, which uses the session locale.
		container.setStay(new Stay(appServerCache.getStayID(2, stayNumber, Locale.getDefault())));
		container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		container.setLastBusinessUnit(container.getBusinessUnit());
		container.setBusinessUnit(getSession().getCurrentBusinessUnit());
		container.setLastDistributionPoint(
				container.getDistributionPoint() != null ? container.getDistributionPoint().makeDistributionPointLink() : null);
		// Any ID of 0 or below clears the distribution point; for example, 0 stores a null
		// distribution point.
		container.setDistributionPoint(distributionPointID > 0 ? new DistributionPoint(distributionPointID) : null);
		pdContainer.store(container);
	}

	/**
	 * Fills the validation info of a container for soil weighing, depending on the
	 * stay of the container.
	 * 
	 */
	public void fillContainerValidationInfoForSoilWeighing(SoilWeighingContainerValidationInfoDTO containerValidationInfo)
			throws ServerArchipelException {
		long containerStayID;
		long expeditionZoneStayID, outscanStayID;
		long packingProductionZoneStayID, packedProductionZoneStayID, bufferZoneStayID;
		long containerID;
		CustomerResource linkedCustomer;

		containerStayID = containerValidationInfo.getContainer().getStay().getId();
		expeditionZoneStayID = appServerCache.getStayID(2, 70, Locale.getDefault());
		outscanStayID = appServerCache.getStayID(2, 20, Locale.getDefault());
		packingProductionZoneStayID = appServerCache.getStayID(2, 51, Locale.getDefault());
		packedProductionZoneStayID = appServerCache.getStayID(2, 53, Locale.getDefault());
		bufferZoneStayID = appServerCache.getStayID(2, 55, Locale.getDefault());

		containerID = containerValidationInfo.getContainer().getId();

		// Check if the container, which is in expedition or outscan stay, is linked to
		// a PN or not
		if (containerStayID == expeditionZoneStayID || containerStayID == outscanStayID) {
			// The second argument is true only when the container is in the expedition stay and
			// false when it is in outscan.
			containerValidationInfo.setLinkedPackingNote(pdContainer
					.isContainerLinkedToDeliveryNote(containerID, containerStayID == expeditionZoneStayID));
		}

		linkedCustomer = containerValidationInfo.getContainer().getCustomer();
		// With no customer the flag is left untouched; otherwise the customer needs both
		// soil-weighing departments and active soil-weighing categories.
		if (linkedCustomer != null) {
			containerValidationInfo
					.setLinkedCustomerValidForSoilWeighing(pdDepartment.hasCustomerSoilWeighingDepartments(linkedCustomer.getId())
							&& pdWeighingCategoryPerCustomer.hasCustomerActiveSoilWeighingCategories(linkedCustomer.getId()));
		}

		// This flag should only be set when the container is in one of the correct
		// stay zone
		if (containerStayID == packingProductionZoneStayID || containerStayID == packedProductionZoneStayID
				|| containerStayID == bufferZoneStayID) {
			// Verify connected Bundles
			containerValidationInfo
					.setConnectedBundles(pdContainerContentBundle.existsBundleContentForContainer(containerID));
		}

		// Verify connected workstation
		if (containerStayID == packingProductionZoneStayID) {
			// The workstation link is checked only in the packing production stay, which is a
			// narrower check than the bundle check above.
			containerValidationInfo
					.setConnectedToWorkstation(pdWorkstationContainer.isContainerLinkedToWorkstationContainer(containerID));
		}
	}

	public void loadDepartmentDescriptionOnContainer(Container container) throws ServerArchipelException {
		// Does nothing when the distribution point or its department is missing.
		if (container.getDistributionPoint() != null && container.getDistributionPoint().getDepartment() != null) {
			pdDepartment.loadInfoForSoilWeighing(container.getDistributionPoint().getDepartment());
		}
	}
}
