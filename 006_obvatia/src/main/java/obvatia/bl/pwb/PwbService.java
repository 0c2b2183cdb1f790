/*
 * Business logic for residential items, both unique and ragged, together with their clients,
 * client delivery notes, label batches and sort session locations. Public methods look items up by
 * ID code, generate ID codes, queue label reprints, take items out of circulation, and send items
 * to rewash or repair. Others create delivery notes and count lines, build batches and sort
 * locations, and move a resident client with its items, billing, contact persons, rent and product
 * filters to another customer. Every method reads and writes through the PD data access fields,
 * and module flags and system settings decide which steps run. moveClient runs a fixed order of
 * protected helpers that share one ClientResident object: it is first stored as the deactivated
 * old client, then changed and created again, so its ID is the new client's for every later step.
 */
package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.ClientPDHelper;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDLTXSortSessionLocContents;
import obvatia.dal.pwb.PDLTXSortSessionLocation;
import obvatia.dal.pwb.PDLTXSortingStationLocation;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.pwb.PDUniqueResidItemImage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDResidentialRepair;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWorkstationPrintLabelException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean. Its fields hold only data access objects, caches and
 * settings managers, and no method assigns a field, so calls share nothing but these
 * collaborators.
 */
@Service
public class PwbService extends GenericService {
	private PDClient pdClient;
	private PDDepartmentRoom pdDepartmentRoom;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDCustomer pdCustomer;
	private PDBusinessUnit pdBusinessUnit;
	private PDRaggedResidentialItem pdRaggedResidentialItem;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDProduct pdProduct;
	private PDDistributionPoint pdDistributionPoint;
	private PDLabelPrinter pdLabelPrinter;
	private PDLabelLayout pdLabelLayout;
	private PDLTXSortingStationLocation pdLTXSortingStationLocation;
	private PDLTXSortSessionLocation pdLTXSortSessionLocation;
	private PDLTXSortSessionLocContents pdLTXSortSessionLocContents;
	private PDCustomerActivities pdCustomerActivities;
	/**
	 * Transient fields are skipped when the service is serialized with Java serialization.
	 */
	private transient PDBusinessUnitActivities pdBusinessUnitActivities;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDResidentialRent pdResidentialRent;
	private PDClientProdFinishingMethod pdClientProdFinishingMethod;
	private PDClientBillingInfo pdClientBillingInfo;
	private PDClientInvoiceCategory pdClientInvoiceCategory;
	private PDClientContactPerson pdClientContactPerson;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDClientRentAdjustment pdClientRentAdjustment;
	private PDReasonCode pdReasonCode;
	private transient PDFlag pdFlag;
	private transient PDUniqueResidItemImage pdUniqueResidItemImage;
	/**
	 * A second business unit data access field, used only for loadInfoAndPlant when
	 * calculateBusinessUnitForPrintingLabels falls back to the customer's default unit.
	 */
	private PDBusinessUnit pbBusinessUnit;
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDResidentialRepair pdResidentialRepair;

	/**
	 * Resolves stay and status IDs from their codes and the session locale.
	 */
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Moves one item to destinationClient and returns the business unit it ends up in. The two
	 * maps are caches owned by the caller and filled here, so they can be reused across calls:
	 * buPerProduct maps product ID to processing unit, and uiConfsPerBu maps unit ID to its ID
	 * configurations. Moving many items of one client then queries once per product and once per
	 * unit. The method throws when the target unit has no configurations, when the item's primary
	 * ID fits none of them, or when the move breaks a unique constraint.
	 */
	public BusinessUnit moveUniqueResidentialItem(BusinessUnit plpcBu, Customer destinationCustomer,
			Client destinationClient, UniqueResidentialItem uri, HashMap<Long, BusinessUnit> buPerProduct,
			HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu, boolean fromWeb)
			throws ServerArchipelException {
		// Search for the Business Unit for the product
		BusinessUnit newBusinessUnit = plpcBu;
		// productID is -1 for a plain item or for one without a product; in that case plpcBu is
		// used unchanged.
		long productID = (uri instanceof UniqueResidentialItemProduct)
				&& ((UniqueResidentialItemProduct) uri).getProduct() != null
						? ((UniqueResidentialItemProduct) uri).getProduct().getID()
						: -1;
		if (productID > 0) {
			newBusinessUnit = buPerProduct.get(productID);
			if (newBusinessUnit == null) {
				// On a cache miss, the destination customer's activities give the product's
				// processing unit. A result of 0 or less falls back to plpcBu, and that fallback
				// is cached as well, so the lookup is not repeated for the same product.
				long newBusinessUnitID = pdCustomerActivities
						.getProcessBUForProduct(destinationCustomer.getID(), productID);
				if (newBusinessUnitID > 0) {
					newBusinessUnit = new BusinessUnit(newBusinessUnitID);
					pdBusinessUnit.loadInfo(newBusinessUnit);
				} else {
					newBusinessUnit = plpcBu;
				}
				buPerProduct.put(productID, newBusinessUnit);
			}
		}
		// Verify if it had changed
		if (uri.getBusinessunit().getID() != newBusinessUnit.getID()) {
			// If it has, try to find a matching configuration
			ArrayList<UniqueIdConfiguration> uiConfs = uiConfsPerBu.get(newBusinessUnit.getID());
			// Configurations are loaded once per unit, filtered on business unit and package type
			// 5. A null or empty result aborts the move with the ID range message naming the unit
			// code.
			if (uiConfs == null) {
				SelectionCriteria scc = new SelectionCriteria();
				scc.addEqualCondition("businessUnit", newBusinessUnit.getID());
				scc.addEqualCondition("packageType", 5);
				uiConfs = configurationService.getAllUniqueIdConfigurations(scc);
				if ((uiConfs == null) || uiConfs.isEmpty()) {
					throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgMove_ID_Range") + " "
							+ newBusinessUnit.getCode());
				}
				uiConfsPerBu.put(newBusinessUnit.getID(), uiConfs);
			}

			// Attempt to match the unique id with any of the configurations
			boolean match = false;
			// The loop stops at the first configuration whose format accepts the primary ID. With
			// three configurations where the second matches, the third is never tested.
			for (Iterator<UniqueIdConfiguration> itConf = uiConfs.iterator(); itConf.hasNext() && !match;) {
				UniqueIdConfiguration uic = itConf.next();
				match = uic.doesMatchConfiguration(uic.getFormat(), uri.getPrimaryid());
			}
			// If it does not, then raise an exception. If it does then do not modify
			// anything
			if (!match) {
				throw new ServerArchipelException(
						getResourceBundle("PWB_Res").getString("msgMove_ID") + " " + uri.getPrimaryid() + " "
								+ getResourceBundle("PWB_Res").getString("msgMove_ID_Conf") + " "
								+ newBusinessUnit.getCode());
			}
		}
		// A changed unit is reached only after the checks above pass. An item whose unit did not
		// change skips them and goes straight to the move.
		try {
			pdUniqueResidentialItem.moveToClient(destinationClient.getID(), newBusinessUnit.getID(), uri, fromWeb);
			// The commit happens inside this call, right after each item's move.
			Transaction.commit();
		} catch (UniqueConstrainedException uce) {
			// The unique constraint exception is kept as the cause, and the message names the item
			// and the target unit code.
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgMove_ID") + " "
					+ uri.getPrimaryid() + " " + getResourceBundle("PWB_Res").getString("msgMove_ID_BU") + " "
					+ newBusinessUnit.getCode(), uce);
		}
		return newBusinessUnit;
	}

	/**
	 * Builds and stores a scan for image capture of itemId. The item is first loaded as an item
	 * with product, falls back to a plain item if that info is missing, and is tried as a ragged
	 * item if the item itself is not found. A scan is made only for an item with product, or for a
	 * ragged item that has a product. Every exception is only logged, so callers get null instead
	 * of an error.
	 */
	public ResidentialItemScan createResidentialItemScanForImageCapture(long itemId, long transactionTypeId) {
		UniqueResidentialItem uri;
		ResidentialItemScan residentialItemScan = null;
		try {
			uri = new UniqueResidentialItemProduct(itemId);
			try {
				// NoDataFoundException here only switches the object type; the load below still
				// decides whether the ID exists at all.
				pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
			} catch (NoDataFoundException ndfe) {
				uri = new UniqueResidentialItem(itemId);
			}
			try {
				pdUniqueResidentialItem.load(uri);
				if (uri instanceof UniqueResidentialItemProduct) {
					residentialItemScan = ((UniqueResidentialItemProduct) uri)
							.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeId));
				}
			} catch (NoDataFoundException ndfe) {
				// The scanned id code may correspond to a ragged residential item
				RaggedResidentialItem raggedResidentialItem = new RaggedResidentialItem(itemId);
				// A failure here falls through to the outer catch, which logs it and leaves the
				// result null.
				pdRaggedResidentialItem.load(raggedResidentialItem);
				if (raggedResidentialItem.getProduct() != null) {
					residentialItemScan = raggedResidentialItem.makeScan(getSession().toUserSession(),
							new TransactionType(transactionTypeId));
				}
			}

			// Store the scan
			if (residentialItemScan != null) {
				// The ID that create returns is set on the scan, so the returned object carries
				// its database key.
				residentialItemScan.setID(pdResidentialItemScan.create(residentialItemScan));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return residentialItemScan;
	}

	/**
	 * Generates the next ID code for packageType in the session's current business unit. The
	 * sequence name joins the unit code and the type: unit code AB and type 5 give
	 * SEQ_UNIQUEITEM_AB_5. The next value is left-padded with zeros to the configuration length,
	 * so 42 with length 8 becomes 00000042.
	 */
	public String generateIdCode(int packageType) throws ServerArchipelException {
		String seqName = "SEQ_UNIQUEITEM_"
				+ getSession().getCurrentBusinessUnit().getCode()
				+ "_" + packageType;
		// search generate configuration
		UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
		// The configuration is not checked for null. A NullPointerException from getLength is
		// caught below and reported with the same missing-configuration message as a missing
		// sequence.
		try {
			return ABSStringUtils.LeftPad(pdUniqueResidentialItem.getStringSequenceNextVal(seqName),
					configuration.getLength(), '0');
		} catch (SequenceNotFound snf) {
			ExceptionHandlerServer.handle(snf,
					getResourceBundle("PWB_Res").getString("msgConfigurationNotExist"));
		} catch (NullPointerException e) {
			ExceptionHandlerServer.handle(e,
					getResourceBundle("PWB_Res").getString("msgConfigurationNotExist"));
		} catch (SeqNextValFailure snvf) {
			// A failed next value is reported as the maximum code having been reached.
			ExceptionHandlerServer.handle(snvf,
					getResourceBundle("PWB_Res").getString("msgMaxCodeReached"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Reached only if the handler returns instead of throwing.
		return "";
	}

	/**
	 * Looks up an item by ID code and returns it loaded for display. A first lookup with the false
	 * flag decides whether a unique item exists; if none does, the code is looked up as a ragged
	 * item. If one exists, the one-argument lookup decides between returning the loaded item and
	 * throwing a message naming the business unit the item belongs to. Every exception, including
	 * those thrown here, goes to ExceptionHandlerServer.handle, and null is returned if that
	 * handler does not throw.
	 */
	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
		long itemID = -1;
		// Module and setting flags are read once up front. They gate the internal processing unit
		// step and the image count step for both item kinds.
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		boolean isOverAllUniqueResidentialID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueResidentialID();
		boolean hasImageViewer = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER);
		try {
			long itemIDNoBUCheck = pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr, false);
			if (itemIDNoBUCheck != -1) {
				itemID = pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr);
				if (itemID != -1) {
					UniqueResidentialItemProduct uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
					try {
						// If either load fails, a fresh object holding only the ID replaces the
						// partly filled one before the general load below.
						pdUniqueResidentialItemProduct.loadInfo(uniqueResidentialItem, false);
						pdUniqueResidentialItemProduct.loadDetails(uniqueResidentialItem);
					} catch (Exception e) {
						uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
					}
					pdUniqueResidentialItem.load(uniqueResidentialItem);
					ArrayList<UniqueResidentialItemFlag> activeAndNonActiveFlags = pdUniqueResidentialItemFlag
							.loadAllActiveAndNonActiveForUniqueItemResidentailScan(
									uniqueResidentialItem.getID());
					if (activeAndNonActiveFlags != null) {
						for (UniqueResidentialItemFlag f : activeAndNonActiveFlags) {
							Timestamp residentialFlagTimestamp = f.getTimestamp();
							long residentialFlagSysUserID = f.getSystemUserID();
							// Each flag's timestamp and system user are saved before
							// pdFlag.loadInfo and written back after it, so the values shown are
							// the item flag's own.
							pdFlag.loadInfo(f);
							f.setTimestamp(residentialFlagTimestamp);
							f.setSystemUserID(residentialFlagSysUserID);
						}
					}
					// A null result from the flag query is passed on as null.
					uniqueResidentialItem.setAllUniqueResidentialItemFlags(activeAndNonActiveFlags);
					pdClient.loadClientExtraInfoForMaintainScreen(uniqueResidentialItem.getClient());
					// Production information is looked up by item ID and attached as the item's
					// line scan.
					ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(itemID);
					uniqueResidentialItem.setClientDeliveryNoteLineScan(ls);
					// With internal calculation and the database-wide unique ID setting, the
					// business unit is replaced by its code-and-description form. The internal
					// processing unit is resolved per product, or per customer when the item has
					// no product.
					if (hasInternalCalc && isOverAllUniqueResidentialID) {
						uniqueResidentialItem.setBusinessunit(
								pdBusinessUnit.getBusinessUnitCodeAndDesc(uniqueResidentialItem.getBusinessunit().getID()));
						if (uniqueResidentialItem.getProduct() != null) {
							uniqueResidentialItem.setInternalProcessingBusinessUnit(
									pdCustomerActivities.getInternalBUForProduct(uniqueResidentialItem.getClient().getCustomer().getID(),
											uniqueResidentialItem.getProduct().getID()));
						} else {
							uniqueResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(uniqueResidentialItem.getClient().getCustomer().getID()));
						}
					}
					if (hasImageViewer) {
						uniqueResidentialItem
								.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(uniqueResidentialItem.getID()));
					}
					return uniqueResidentialItem;
				} else {
					// The code exists, but the one-argument lookup gave -1. The item is loaded to
					// name its business unit in the error, or is reported as not found when it has
					// no unit.
					UniqueResidentialItem uniqueResidentialItemDifferentBU = new UniqueResidentialItem(itemIDNoBUCheck);
					pdUniqueResidentialItem.load(uniqueResidentialItemDifferentBU);
					if (uniqueResidentialItemDifferentBU.getBusinessunit() != null) {
						throw new ServerArchipelException(
								getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " "
										+ getResourceBundle("PWB_Res").getString("msg_belongs_to_BU") + " "
										+ uniqueResidentialItemDifferentBU.getBusinessunit().getCode() + " - "
										+ uniqueResidentialItemDifferentBU.getBusinessunit().getDescription(),
								"");
					} else {
						throw new ServerArchipelException(
								getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " "
										+ getResourceBundle("PWB_Res").getString("msghas_not_been_found_"),
								"");
					}
				}
			} else {
				// No unique item carries this code, and -1 from the ragged lookup means the code
				// is unknown.
				itemID = pdRaggedResidentialItem.getRaggedResidentialItemID(idCodeStr);
				if (itemID == -1) {
					throw new ServerArchipelException(
							getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " "
									+ getResourceBundle("PWB_Res").getString("msghas_not_been_found_"),
							"");
				}
				RaggedResidentialItem raggedResidentialItem = new RaggedResidentialItem(itemID);
				pdRaggedResidentialItem.load(raggedResidentialItem);
				// The same enrichment steps as for unique items follow, without the flag list.
				pdClient.loadClientExtraInfoForMaintainScreen(raggedResidentialItem.getClient());
				ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(itemID);
				raggedResidentialItem.setClientDeliveryNoteLineScan(ls);
				if (hasInternalCalc && isOverAllUniqueResidentialID) {
					raggedResidentialItem.setBusinessunit(
							pdBusinessUnit.getBusinessUnitCodeAndDesc(raggedResidentialItem.getBusinessunit().getID()));
					if (raggedResidentialItem.getProduct() != null) {
						raggedResidentialItem.setInternalProcessingBusinessUnit(
								pdCustomerActivities.getInternalBUForProduct(raggedResidentialItem.getClient().getCustomer().getID(),
										raggedResidentialItem.getProduct().getID()));
					} else {
						raggedResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(raggedResidentialItem.getClient().getCustomer().getID()));
					}
				}
				if (hasImageViewer) {
					raggedResidentialItem
							.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(raggedResidentialItem.getID()));
				}
				return raggedResidentialItem;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return null;
	}

	/**
	 * Queues one label per element of uris and returns the created print queue records. A positive
	 * labelLayoutID fixes the layout, and the printer configured for it on this workstation, for
	 * every item. Otherwise both are looked up per item from the residential settings. A missing
	 * printer raises InvalidWorkstationPrintLabelException, which the outer catch hands to
	 * ExceptionHandlerServer.
	 */
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID, long clientDeliveryNoteID, long labelLayoutID)
			throws ServerArchipelException {
		ArrayList posToPrint = new ArrayList();
		try {
			LabelLayout codeLabelLayout = null;
			LabelPrinter codeLabelPrinter = null;
			if (labelLayoutID > 0) {
				codeLabelLayout = new LabelLayout(labelLayoutID);
				pdLabelLayout.loadInfo(codeLabelLayout);
				codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(),
						workstation_ID);
			}
			int n = uris.size();
			for (int i = 0; i < n; i++) {
				UniqueResidentialItem uniqueItem = (UniqueResidentialItem) uris.get(i);
				UniqueResidentialItemProduct urip = null;
				// Each item is reloaded by primary ID, so its queue record is built from stored
				// data rather than from the object passed in.
				urip = (UniqueResidentialItemProduct) getUniqueResidentialItem(uniqueItem.getPrimaryid());
				if (labelLayoutID <= 0) {
					codeLabelLayout = pdCustomerResidentialSettings
							.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
					// The per-item printer comes from scanService for that item's layout and the
					// workstation.
					codeLabelPrinter = scanService.getConfiguredLabelPrinter(codeLabelLayout.getID(), workstation_ID);
				}
				if (codeLabelPrinter == null) {
					throw new InvalidWorkstationPrintLabelException();
				}
				posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(urip,
						codeLabelPrinter.getID(), codeLabelLayout.getID(), clientDeliveryNoteID, 1, true, false));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	/**
	 * Take a unique residential item out of circulation. A finished item is
	 * turned into a ragged residential item; otherwise the unique item and its
	 * print queue records are deleted.
	 *
	 * @param uniqueResidentialItem
	 * @param fromBatch
	 * @param stationCode
	 * @throws ServerArchipelException
	 */

	public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem, boolean fromBatch, String stationCode)
			throws ServerArchipelException {
		// Allow to be called from a generic UniqueResidentialItem with a simple
		// typecheck
		if (!(uniqueResidentialItem instanceof UniqueResidentialItemProduct)) {
			// Items of any other type are left untouched.
			return;
		}
		// stay90 is the ID of stay code 90 in category 5, resolved with the session locale. An
		// item in that stay is deleted rather than turned into a ragged item.
		long stay90 = appServerCache.getStayID(5, 90, getSession().getLocale());
		UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) uniqueResidentialItem;
		// There are three outcomes. Status 10 with a product and not in stay90 becomes ragged.
		// Status 20, stay90 or no product means plain deletion. Any other status with a product
		// leaves the item as it is. For example, status 10 without a product is deleted, while
		// status 30 with a product and another stay is unchanged.
		if ((uri.getStatus().getCode().equals("10")) && (uri.getStay().getID() != stay90) && (uri.getProduct() != null)) {
			// Special case if unique item is marked Finished (10) we want to
			// move it to Raggeds, else we want to delete it from system
			// altogether.
			// first delete the unique item
			pdUniqueResidentialItem.remove(uri.getID());
			// and create a ragged residential item out of it
			Status ragStatus = new Status(appServerCache.getStatusID("UR", "30", getSession().getLocale()));
			// The ragged item is derived from the unique item that is still held in memory after
			// its row was removed.
			RaggedResidentialItem rri = uri.makeRaggedResidentialItem(ragStatus);

			pdRaggedResidentialItem.create(rri);
			long transactionTypeID;
			if (fromBatch) {
				// We are in Out of Batch, let it be recorded as such
				transactionTypeID = 43;
			} else {
				// 42 = Manually marked as Ragged
				transactionTypeID = 42;
			}
			// The scan comes from the in-memory item, which still carries its batch and note
			// references; these are then cleared on the scan.
			ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
			// reset the returned scan so there are no inconsistencies
			// batchnumber shall remain present on ragged item
			scan.setBatchNumber(null);
			scan.setClientDeliveryNoteNumber(null);
			scan.setBatch(null);
			scan.setClientDeliveryNoteLine(null);
			if (stationCode != null) {
				scan.setScanStation(stationCode);
			}
			scan.setStatus(ragStatus);
			// Unlike the deletion branch, this branch leaves print queue records alone.
			pdResidentialItemScan.create(scan);
		} else if (uri.getStatus().getCode().equals("20") || (uri.getStay().getID() == stay90) || (uri.getProduct() == null)) {
			// Remove unique item
			pdUniqueResidentialItem.remove(uri.getID());
			// remove print queue for unique residential item
			pdPrintQueueResidentialItem.deletePrintQueueResidentialItemForItemID(uri.getID());
		}
	}

	/**
	 * Creates a client delivery note and returns its ID. A note number of 0 or less is replaced by
	 * the next number for the process unit's code. A sequence number of 0 or less becomes the
	 * highest in the batch plus one, so a highest value of 4 gives 5. In that case the note must
	 * have a batch, since its ID is read.
	 */
	public long addClientDeliveryNote(ClientDeliveryNote clientdeliverynote) throws ServerArchipelException {
		// check if note number is given
		long id = 0;
		if (clientdeliverynote.getNoteNumber() <= 0) {
			pdBusinessUnit.loadInfo(clientdeliverynote.getProcessBU());
			long noteNumber = pdClientDeliveryNote.getNoteNumber(clientdeliverynote.getProcessBU().getCode());
			clientdeliverynote.setNoteNumber(noteNumber);
		}
		if (clientdeliverynote.getSequenceNumber() <= 0) {
			int seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(clientdeliverynote.getBatch().getID());
			clientdeliverynote.setSequenceNumber(seqNr + 1);
		}
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		// presortNumber stays null unless the RESIDENTDELNOTE module is on and the client has a
		// presort customer. It overwrites any value the caller set.
		Integer presortNumber = null;
		if (hasRESIDENTDELNOTE
				&& pdCustomerResidentialSettings.clientHasPresortCustomer(clientdeliverynote.getClient().getID())) {
			Client client = pdClient.getClientByID(clientdeliverynote.getClient().getID());
			presortNumber = client.getPresortNumber();
		}
		clientdeliverynote.setPresortNumber(presortNumber);
		// The packing note is cleared before every create.
		clientdeliverynote.setPackingNote(null);
		id = pdClientDeliveryNote.create(clientdeliverynote);

		// if the note has a batch and presortnumber we should create PresortBatch instance
		if (clientdeliverynote.getBatch() != null && clientdeliverynote.getPresortNumber() != null) {
			// A presort batch is ensured only after the note exists, and only when both the batch
			// and the presort number are set.
			Main.getBean(PWBProcedures.class)
					.createPresortBatchIfNotExists(clientdeliverynote.getBatch().getID(),
							clientdeliverynote.getPresortNumber(), clientdeliverynote.getDeliveryDate());
		}
		return id;
	}

	/**
	 * Adds howMuchToCount, cast to int, to the note line matching the button's product, size and
	 * finishing method. When no such line exists, a manual line with origin 3 is created. Counting
	 * in adds to counted in and, with fillDefaultCountedOut, to counted out too. Counting out with
	 * fillDefaultCountedOut replaces counted out instead of adding to it: counted out 5 and amount
	 * 2 gives 2, not 7.
	 */
	public void processProductCountOnNote(boolean in, boolean fillDefaultCountedOut, ClientDeliveryNote clientDeliveryNote,
			TouchScreenButton tsb, long howMuchToCount) throws ServerArchipelException {
		// get cdnl based on cdn, product, size and FM in touchScreenButton
		ClientDeliveryNoteLine cdnl = pdClientDeliveryNoteLine.getClientDeliveryNoteLine(clientDeliveryNote.getID(),
				tsb.getProduct().getID(), tsb.getSizeDefinition().getID(), tsb.getFinishingMethod().getID());

		if (cdnl != null) {
			if (in) {
				cdnl.setQtyCountedIn(cdnl.getQtyCountedIn() + (int) howMuchToCount);
				// if fillDefaultCountedOut is true then put same value in outs
				if (fillDefaultCountedOut) {
					cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + (int) howMuchToCount);
				}
			} else {
				if (fillDefaultCountedOut) {
					cdnl.setQtyCountedOut((int) howMuchToCount);
				} else {
					cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + (int) howMuchToCount);
				}
			}
			pdClientDeliveryNoteLine.store(cdnl);
		} else {
			// if cdnl is null then cretae one that is on manual level
			cdnl = new ClientDeliveryNoteLine();
			cdnl.setClientDeliveryNote(clientDeliveryNote);
			cdnl.setOrigin(3);
			cdnl.setProduct(tsb.getProduct());
			cdnl.setSizeDefinition(tsb.getSizeDefinition());
			cdnl.setFinishingMethod(tsb.getFinishingMethod());
			if (in) {
				cdnl.setQtyCountedIn((int) howMuchToCount);
				// if fillDefaultCountedOut is true then put same value in outs
				if (fillDefaultCountedOut) {
					cdnl.setQtyCountedOut((int) howMuchToCount);
				}
			} else {
				cdnl.setQtyCountedOut((int) howMuchToCount);
			}
			// Only new lines get their invoice business unit, looked up for the note's customer
			// and the product.
			cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(clientDeliveryNote.getCustomer().getID(),
					tsb.getProduct().getID()));
			pdClientDeliveryNoteLine.create(cdnl);
		}
	}

	/**
	 * Box numbers may be updated only for a positive customer ID, a presort customer and a presort
	 * number above 0. On top of that, no note in the batch with that presort number may have a box
	 * number other than 0. The count is compared with BigDecimal.ZERO, and any other result, such
	 * as a count of 2, blocks the update.
	 */
	public boolean checkIfCanUpdateBoxNumbers(long batchID, long customerID, boolean presortCustomer, int presortNumber)
			throws ServerArchipelException {
		boolean canUpdateBoxNumbers = customerID > 0 && presortCustomer && presortNumber > 0;
		if (canUpdateBoxNumbers) {
			SelectionCriteria sc = new SelectionCriteria();
			// Batch ID and presort number are added as criteria to the generic count query below.
			sc.addCondition("BATCH_ID", 1, Long.valueOf(batchID), 9);
			sc.addCondition("PRESORTNUMBER", 1, Integer.valueOf(presortNumber), 9);
			String sqlStatement = "SELECT COUNT(1) FROM CLIENTDELIVERYNOTE WHERE BOXNUMBER != 0";
			canUpdateBoxNumbers = canUpdateBoxNumbers
					&& (BigDecimal.ZERO.equals(pdBatch.selectOneColumnGeneric(sqlStatement, sc)));
		}
		return canUpdateBoxNumbers;
	}

	/**
	 * Returns the delivery point ID for a client's delivery note, or -1 for other client types. A
	 * resident goes through its room, then the room's distribution point. A private person uses
	 * its own delivery point when set, otherwise its distribution point's. Errors go to
	 * ExceptionHandlerServer.handle.
	 */
	public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
		long result = -1;
		Client client;
		try {
			client = pdClient.getClientByID(clientID);
			if (client instanceof ClientResident) {
				DepartmentRoom dr = ((ClientResident) client).getDepartmentRoom();
				pdDepartmentRoom.loadInfo(dr);
				DistributionPoint dip = dr.getDistributionPoint();
				pdDistributionPoint.loadInfo(dip);
				result = dip.getDeliveryPoint().getID();
			}
			if (client instanceof ClientPrivatePerson) {
				DeliveryPoint dp = ((ClientPrivatePerson) client).getDeliveryPoint();
				if (dp != null) {
					result = ((ClientPrivatePerson) client).getDeliveryPoint().getID();
				} else {
					DistributionPoint dip = ((ClientPrivatePerson) client).getDistributionPoint();
					pdDistributionPoint.loadInfo(dip);
					result = dip.getDeliveryPoint().getID();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/**
	 * Returns the open label printing batch of origin 6 for this unit and the current week-year
	 * and week, creating it when needed. Returns null when the BATCHNRFORLABELS setting is 0 or
	 * cannot be read.
	 */
	public Batch getNextBatchForLabels(long businessUnitID) throws ServerArchipelException {
		int batchNrForLabelSysSetting = 0;
		try {
			batchNrForLabelSysSetting = systemSettingsAndModulesMgr.getIntSettingValue("BATCHNRFORLABELS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			batchNrForLabelSysSetting = 0;
		}
		if (batchNrForLabelSysSetting == 0) {
			return null;
		}
		Date cDate = java.sql.Date.valueOf(java.time.LocalDate.now());
		int year = ABSDateUtils.getYearNumberOfWeek(cDate);
		int week = ABSDateUtils.getWeekNumber(cDate);
		int day = ABSDateUtils.getABSDayOfWeek(cDate);
		Batch batch = null;
		long batchNr = batchNrForLabelSysSetting;
		batch = pdBatch.getBatchForLabelPrinting(businessUnitID, year, week, batchNr);
		// The search starts at the setting's number and moves up past batches that are closed or
		// of another origin. With setting 100, batch 100 closed and batch 101 open with origin 6,
		// batch 101 is returned. Going past 9999 throws.
		while (batch != null && batchNr <= 9999 && (batch.getClosingDate() != null || batch.getOrigin() != 6)) {
			batchNr++;
			batch = pdBatch.getBatchForLabelPrinting(businessUnitID, year, week, batchNr);
		}
		if (batchNr > 9999) {
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
		}
		// When no batch exists at batchNr, a new one is created. Code and color are copied from
		// getMaxBatchForLabelPrinting when that returns a batch.
		if (batch == null) {
			Batch maxBatch = pdBatch.getMaxBatchForLabelPrinting(batchNr);
			batch = new Batch();
			batch.setBusinessUnit(new BusinessUnit(businessUnitID));
			batch.setYear(year);
			batch.setWeek(week);
			batch.setBatchNumber(batchNr);
			if (maxBatch != null) {
				batch.setBatchCode(maxBatch.getBatchCode());
				batch.setBatchColor(maxBatch.getBatchColor());
			}
			batch.setDay(new Day(day));
			batch.setBatchDate(cDate);

			batch.setOrigin(6);
			batch.setStatus(1);
			batch.setExtrahandling(false);

			batch.setBulkMasterBatch(null);
			batch.setClosingDate(null);
			batch.setClosingUser(null);
			batch.setCustomer(null);
			batch.setID(pdBatch.create(batch));
		}
		// A found batch with status 0 is set to 1 and stored; newly created batches already have
		// status 1.
		if (batch != null && batch.getStatus() == 0) {
			batch.setStatus(1);
			pdBatch.store(batch);
		}
		return batch;
	}

	/**
	 * Returns the client's note of origin 7 in the batch. If there is none, one is created through
	 * PWBProcedures after loading the customer, its delivery days for type 5 and its residential
	 * settings. An existing note is returned as an object carrying only its ID.
	 */
	public ClientDeliveryNote getClientDeliveryNoteForLabels(Batch batch, Client client, BusinessUnit processBusinessUnit, Product product) throws ServerArchipelException {
		ClientDeliveryNote cdn = null;
		long id = pdClientDeliveryNote.getClientDelNoteIDInBatch(client.getID(), batch.getID(), 7);
		if (id <= 0) {
			Customer customer = client.getCustomer();
			pdCustomer.loadInfo(customer);
			customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
			customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
			pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
			PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
			cdn = pwbProcedures.createClientDeliveryNote(batch, client, null, null, null, null, 0.0, 0.0, 0, null, null,
					null, 7, false, false, false, processBusinessUnit, true, product);
		} else {
			cdn = new ClientDeliveryNote(id);
		}
		return cdn;
	}

	/**
	 * Builds an unsaved batch with the lowest active batch color ID, or -1 when the query result
	 * does not convert to a number.
	 */
	public Batch makeBatch(long customerID) throws ServerArchipelException {
		Batch batch = makeBatchWithoutColor(customerID);
		// select the first batch color active.
		long batchColorID = -1;
		String sqlString = " select min(bc.batchcolor_id) from batchcolor bc where bc.active='Y'";
		batchColorID = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(sqlString), -1);
		batch.setBatchColor(new BatchColor(batchColorID));
		return batch;
	}

	/**
	 * Unsaved batch with ID -1 for the customer in the session's unit, dated today. Week-year,
	 * week and day come from today, and the batch number is the next free one for that week.
	 */
	protected Batch makeBatchWithoutColor(long customerID) throws ServerArchipelException {
		Batch batch = new Batch(-1);
		Date crtDate = java.sql.Date.valueOf(java.time.LocalDate.now());
		int year = ABSDateUtils.getYearNumberOfWeek(crtDate);
		int week = ABSDateUtils.getWeekNumber(crtDate);
		int day = ABSDateUtils.getABSDayOfWeek(crtDate);
		batch.setBusinessUnit(getSession().getCurrentBusinessUnit());
		batch.setCustomer(new Customer(customerID));
		batch.setYear(year);
		batch.setWeek(week);
		long batchNo = pdBatch.getNextAvailableBatchNumber(true, year, week);
		batch.setBatchNumber(batchNo);
		batch.setDay(new Day(day));
		batch.setBatchDate(crtDate);
		batch.setExtrahandling(false);
		return batch;
	}

	/**
	 * create the locations and attach customers to them
	 *
	 * @param customer
	 * @param batchID
	 * @param sortingStationID
	 * @param sortSessionID
	 * @throws ServerArchipelException
	 */
	public void attachClientsToLocations(Customer customer, long batchID, long sortingStationID, long sortSessionID)
			throws ServerArchipelException {
		// get the list of clients
		ArrayList clientList = pdClient.getClientsInBatchForSortDeviceScan(batchID, customer.getID());
		// Clients are sorted by legacy code, so sorting locations are handed out in that order.
		Collections.sort(clientList, new MyClientSortStringComparator());
		// ID of the single location shared by all non-participant clients; it stays -1 until the
		// first of them is placed.
		long ltxSortSessionLocationForNonParticipantsID = -1;
		// get all the sortingstationlocation
		ArrayList dtoVSortingLocationList = pdLTXSortingStationLocation
				.getSortingstationLocationForSortDeviceScan(sortingStationID);

		LTXSortSessionLocation ltxSortSessionLocation = null;
		// A 1-based cursor into the station's sorting locations. It advances only when a new
		// session location is created. Once it passes the list size, the remaining clients get no
		// contents rows at all.
		int crtRowDTO = 1;
		for (int crtRowCllient = 0; crtRowCllient < clientList.size(); crtRowCllient++) {
			// get crtClient In List
			Client client = (Client) clientList.get(crtRowCllient);
			boolean isLaundryServicesParticipant = (client instanceof ClientResident)
					&& (((ClientResident) client).isLaundryServicesParticipant());
			// create ltxSortSessionLocation if number of locations > 1
			if ((client instanceof ClientResident) && (((ClientResident) client).getNumberOfLocations() >= 1)) {
				// A resident with one or more locations is handled once per location. A laundry
				// services participant gets a new session location and a contents row on each
				// pass, so 2 locations use 2 sorting locations. A non-participant creates the
				// shared location only if it does not exist yet, and each pass adds a contents row
				// pointing at it.
				for (int i = 1; i <= ((ClientResident) client).getNumberOfLocations(); i++) {
					// get crtDtoSortingLocations
					if (crtRowDTO <= dtoVSortingLocationList.size()) {
						if (!isLaundryServicesParticipant && ltxSortSessionLocationForNonParticipantsID == -1
								|| isLaundryServicesParticipant) {
							DTOSortingLocations dto = (DTOSortingLocations) dtoVSortingLocationList.get(crtRowDTO - 1);
							// create ltxSortSessionLocation
							ltxSortSessionLocation = makeLTXSortSessionLocation(sortSessionID, dto,
									client.getLegacyCode());
							// if this is a laundryservices participant this is irelevant
							ltxSortSessionLocation.setSortString(isLaundryServicesParticipant ? ltxSortSessionLocation.getSortString() :ABSStringUtils.LeftPad("", 80, 'Z'));
							// Before create, non-participant locations get 80 Z characters as sort
							// string in place of the legacy code.
							pdLTXSortSessionLocation.create(ltxSortSessionLocation);
							crtRowDTO++;
							if (!isLaundryServicesParticipant){
								// Only the first non-participant location ID is kept; later
								// non-participants never create another one.
								ltxSortSessionLocationForNonParticipantsID = (ltxSortSessionLocationForNonParticipantsID ==-1)?
										ltxSortSessionLocation.getID():ltxSortSessionLocationForNonParticipantsID;
							}
						}
						// create a pdLTXSortSessionLocContents
						LTXSortSessionLocContents ltxSortSessionLocContents = makeLTXSortSessionLocContents(client,
								isLaundryServicesParticipant?
									ltxSortSessionLocation.getID():ltxSortSessionLocationForNonParticipantsID,
								customer.getName());
						// Participants point at the location just created, non-participants at the
						// shared one.
						pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);
					}
				}
			} else {
				// in case this is not a laundryservices participant and the location exists then
				// this step should be skiped
				if (crtRowDTO <= dtoVSortingLocationList.size()) {
					// Other clients, such as non-residents or residents without locations, make a
					// single pass through the same steps.
					if (!isLaundryServicesParticipant && ltxSortSessionLocationForNonParticipantsID == -1
							|| isLaundryServicesParticipant) {
						DTOSortingLocations dto = (DTOSortingLocations) dtoVSortingLocationList.get(crtRowDTO - 1);
						// create ltxSortSessionLocation
						ltxSortSessionLocation = makeLTXSortSessionLocation(sortSessionID, dto, client.getLegacyCode());
						// if this is a laundryservices participant this is irelevant
						ltxSortSessionLocation.setSortString(isLaundryServicesParticipant ? ltxSortSessionLocation.getSortString() :ABSStringUtils.LeftPad("", 80, 'Z'));
						pdLTXSortSessionLocation.create(ltxSortSessionLocation);
						crtRowDTO++;
						if (!isLaundryServicesParticipant){
							ltxSortSessionLocationForNonParticipantsID = (ltxSortSessionLocationForNonParticipantsID ==-1)?
									ltxSortSessionLocation.getID():ltxSortSessionLocationForNonParticipantsID;
						}					}
					// create a pdLTXSortSessionLocContents
					LTXSortSessionLocContents ltxSortSessionLocContents = makeLTXSortSessionLocContents(client,
							isLaundryServicesParticipant? ltxSortSessionLocation.getID():ltxSortSessionLocationForNonParticipantsID,
							customer.getName());
					pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);
				}
			}
		}
	}

	/**
	 * Builds an unsaved contents row for one client at the given location. Department description
	 * and delivery point code default to a single space. Private persons take department and
	 * delivery point code from their distribution point, and residents take the department from
	 * their room. The note reference is set only for a note ID above 0, and room is the room's
	 * sort order for residents, otherwise a space.
	 */
	public LTXSortSessionLocContents makeLTXSortSessionLocContents(Client client, long ltxSortSessionLocationID,
			String customerName) {
		LTXSortSessionLocContents ltxSortSessionLocContents = new LTXSortSessionLocContents();
		ltxSortSessionLocContents.setLtxSortSessionLocation(new LTXSortSessionLocation(ltxSortSessionLocationID));
		ltxSortSessionLocContents.setClient(client);
		ltxSortSessionLocContents.setCustomerName(customerName);
		ltxSortSessionLocContents.setClientNumber(client.getClientNumber());
		ltxSortSessionLocContents.setClientSearchName(client.getSearchName());
		ltxSortSessionLocContents.setDepartmentDescription(" ");
		ltxSortSessionLocContents.setDeliveryPointCode(" ");
		if ((client instanceof ClientPrivatePerson) && (((ClientPrivatePerson) client).getDistributionPoint() != null)) {
			if (((ClientPrivatePerson) client).getDistributionPoint().getDepartment() != null) {
				ltxSortSessionLocContents.setDepartmentNumber(
						((ClientPrivatePerson) client).getDistributionPoint().getDepartment().getNumber());
				if (((ClientPrivatePerson) client).getDistributionPoint().getDepartment().getDescription() != null) {
					ltxSortSessionLocContents.setDepartmentDescription(

							((ClientPrivatePerson) client).getDistributionPoint().getDepartment().getDescription());
				}
			}
			if ((((ClientPrivatePerson) client).getDistributionPoint().getDeliveryPoint() != null) && (((ClientPrivatePerson) client)
					.getDistributionPoint().getDeliveryPoint().getCode() != null)) {
				ltxSortSessionLocContents.setDeliveryPointCode(
						((ClientPrivatePerson) client).getDistributionPoint().getDeliveryPoint().getCode());
			}
		}
		if ((client instanceof ClientResident) && (((ClientResident) client).getDepartmentRoom() != null)
				&& (((ClientResident) client).getDepartmentRoom().getDepartment() != null)) {
			ltxSortSessionLocContents.setDepartmentNumber(
					((ClientResident) client).getDepartmentRoom().getDepartment().getNumber());
			ltxSortSessionLocContents.setDepartmentDescription(
					((ClientResident) client).getDepartmentRoom().getDepartment().getDescription());
		}
		ltxSortSessionLocContents.setClientDeliveryNote(
				client.getClientDeliveryNoteID() > 0 ? new ClientDeliveryNote(client.getClientDeliveryNoteID()) : null);
		ltxSortSessionLocContents.setRoom(
				client instanceof ClientResident ? (((ClientResident) client).getDepartmentRoom().getSortOrder() != null
						? ((ClientResident) client).getDepartmentRoom().getSortOrder()
						: " ") : " ");

		return ltxSortSessionLocContents;
	}

	/**
	 * Builds an unsaved, empty session location with 0 items and status 0 for one station
	 * location. attachClientsToLocations passes the client's legacy code as sortString.
	 */
	public LTXSortSessionLocation makeLTXSortSessionLocation(long sortSessionID, DTOSortingLocations dto,
			String sortString) {
		LTXSortSessionLocation ltxSortSessionLocation = new LTXSortSessionLocation();
		ltxSortSessionLocation.setLtxSortSession(new LTXSortSession(sortSessionID));
		ltxSortSessionLocation.setLtxSortingStationLocation(new LTXSortingStationLocation(dto.getSortingStationLocationID()));
		ltxSortSessionLocation.setRowCode(dto.getRowCode());
		ltxSortSessionLocation.setPositionCode(dto.getPositionCode());
		ltxSortSessionLocation.setSortString(sortString);
		ltxSortSessionLocation.setItemsInLocation(0);
		ltxSortSessionLocation.setStatus(0);
		return ltxSortSessionLocation;
	}

	/**
	 * Raw comparator that orders clients by legacy code with ABSStringUtils.compareStrings. Both
	 * arguments must be Client objects, or the cast throws.
	 */
	private static class MyClientSortStringComparator implements Comparator {

		@Override
		public int compare(final Object obj_1, final Object obj_2) {
			Client client1 = (Client) obj_1;
			Client client2 = (Client) obj_2;
			return ABSStringUtils.compareStrings(client1.getLegacyCode(), client2.getLegacyCode());
		}
	}

	/**
	 * Get the invoice business unit for the weighing category.
	 *
	 * @param wc
	 * @return BusinessUnit
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
		// The weighing category's activity and the session's unit select the activity settings,
		// and the invoicing unit defined there is used when present.
		BusinessUnitActivities bua = pdBusinessUnitActivities
				.loadBUA(wc.getActivity().getID(), getSession().getCurrentBusinessUnit().getID());
		if ((bua != null) && (bua.getInvoicedbyBussinesUnit() != null)) {
			return bua.getInvoicedbyBussinesUnit();
		} else {
			// If none has been defined as intended then fallback by default
			return getSession().getCurrentBusinessUnit();
		}
	}

	/**
	 * Get the route an addressed batch has for today
	 *
	 * @param batch
	 * @return the route for the batch, or null if no adequate route was found
	 * @throws ServerArchipelException
	 */
	public Route getRouteForBatch(Batch batch) throws ServerArchipelException {
		// Routes are found for the batch customer and batch date. With INTERNALCALC no plant is
		// passed; otherwise the session unit's plant filters them.
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		ArrayList routes = null;
		if (hasInternalCalc) {
			routes = deliveryService.getAllActiveRoutesForTSPWB(-1, batch.getCustomer().getID(), ABSDateUtils.fromDateToLong(batch.getBatchDate()));
		} else {
			routes = deliveryService.getAllActiveRoutesForTS(getSession().getCurrentBusinessUnit().getPlant().getID(), -1,
					batch.getCustomer().getID(), ABSDateUtils.fromDateToLong(batch.getBatchDate()));
		}
		if (routes != null) {
			// Filter out routes not valid for delivery days
			Iterator it = routes.iterator();
			// Routes whose driving day is not a delivery day of the customer for type 5 are
			// removed in place.
			while (it.hasNext()) {
				Route route = (Route) it.next();
				if (!batch.getCustomer().isDelivered((int) route.getDrivingDay().getID(), 5)) {
					it.remove();
				}
			}
		}

		if ((routes == null) || routes.isEmpty()) {
			return null;
		}
		// The batch date, or today when it is null, gives the ABS day of week that driving days
		// are compared with.
		Date date = (batch.getBatchDate() == null) ? java.sql.Date.valueOf(java.time.LocalDate.now()) : batch.getBatchDate();
		int today = ABSDateUtils.getABSDayOfWeek(date);
		int index;
		// A route driving today is returned at once. Otherwise each route gets the index
		// (drivingDay + 7 - today) % 8, and the route with the largest index is kept, the earliest
		// one winning ties. With today 3, driving day 5 gives 1 and driving day 1 gives 5, so the
		// day 1 route is returned.
		Route r = (Route) routes.get(0);
		if (r.getDrivingDay().getID() == today) {
			return r;
		} else {
			// 7 shifted cause route with drivingday of same as batch date would produce
			// index 0 maximum possible
			index = ((int) r.getDrivingDay().getID() + (7 - today)) % 8;
		}
		for (Iterator it = routes.iterator(); it.hasNext();) {
			Route r1 = (Route) it.next();
			if (r1.getDrivingDay().getID() == today) {
				return r1;
			}
			int index1 = ((int) r1.getDrivingDay().getID() + (7 - today)) % 8;
			if (index1 > index) {
				r = r1;
				index = index1;
			}
		}
		return r;
	}

	/**
	 * Appends one line to sb for this product, size and finishing method. The line reports a
	 * missing product list entry for the customer or, with setting 3 or higher, a missing wash
	 * price. Lines end with CRLF and use the customer number and the three codes as format
	 * arguments.
	 */
	protected void validateProductSizeFM(int ssMissingProductsClientMove, StringBuilder sb, ABSResourceBundle res,
			Client cr, UniqueResidentialItemProduct urip) throws ServerArchipelException {
		if (!validatePLPC(cr, urip)) {
			MessageFormat mf = new MessageFormat(res.getString("msgMissingPLPC"));
			sb.append(mf.format(new String[]{String.valueOf(cr.getCustomer().getNumber()),
					urip.getProduct().getCode(), urip.getSizeDefinition().getCode(), urip.getFinishingMethod().getCode()}));
			sb.append("\r\n");
		} else {
			// if the sys setting is 3 or more then check if washprice exists for combination size,
			// prod, fm
			if (ssMissingProductsClientMove >= 3
					&& !pdProductListPerCustomer.hasWashPrice(cr.getCustomer().getID(), urip.getProduct().getID(),
					urip.getSizeDefinition().getID(), urip.getFinishingMethod().getID())) {
				MessageFormat mf = new MessageFormat(res.getString("msgMissingWashPrice"));
				sb.append(mf.format(new String[]{String.valueOf(cr.getCustomer().getNumber()),
						urip.getProduct().getCode(), urip.getSizeDefinition().getCode(), urip.getFinishingMethod().getCode()}));
				sb.append("\r\n");
			}
		}
	}

	/**
	 * True only when existsProductListPerCustomer returns 2 for the client's customer and the
	 * item's product, size and finishing method.
	 */
	protected boolean validatePLPC(Client toClient, UniqueResidentialItemProduct urip)
			throws ServerArchipelException {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomer(toClient.getCustomer());
		plpc.setProduct(urip.getProduct());
		plpc.setSizeDefinition(urip.getSizeDefinition());
		plpc.setFinishingMethod(urip.getFinishingMethod());
		return 2 == pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, true);
	}

	/**
	 * Works like validateProductSizeFM for a rent adjustment: a missing residential rent is
	 * reported first, and a missing rent price only with setting 3 or higher.
	 */
	protected void validateProductSizeFMForResidentialRent(long destinationCustomerID, int ssMissingProductsClientMove,
			StringBuilder sb, ABSResourceBundle res, Client cr, ClientRentAdjustment cra) throws ServerArchipelException {
		if (!pdResidentialRent.hasResidentialRent(destinationCustomerID, cra.getProduct().getID(),
				cra.getSizeDefinition().getID(), cra.getFinishingMethod().getID(), true)) {
			MessageFormat mf = new MessageFormat(res.getString("msgMissingResidentialRent"));
			sb.append(mf.format(
					new String[]{String.valueOf(cr.getCustomer().getNumber()), cra.getProduct().getCode(),
							cra.getSizeDefinition().getCode(), cra.getFinishingMethod().getCode()}));
			sb.append("\r\n");
		} else {
			// if the sys setting is 3 or more then check if a rent price exists for this
			// combination
			if (ssMissingProductsClientMove >= 3 && !pdResidentialRent.hasResidentialRentPrice(destinationCustomerID,
					cra.getProduct().getID(), cra.getSizeDefinition().getID(), cra.getFinishingMethod().getID())) {
				MessageFormat mf = new MessageFormat(res.getString("msgMissingResidentialRentPrice"));
				sb.append(mf.format(new String[]{String.valueOf(cr.getCustomer().getNumber()),
						cra.getProduct().getCode(), cra.getSizeDefinition().getCode(), cra.getFinishingMethod().getCode()}));
				sb.append("\r\n");
			}
		}
	}

	/**
	 * Creates each row returned for the copy onto toClient; an empty list creates nothing.
	 */
	public void copyProductsFMFromClient(long fromClient, long toClient) throws ServerArchipelException {
		List<ClientProdFinishingMethod> clientProductList = pdClientProdFinishingMethod
				.getClientProductFinishingMethodToCopy(fromClient, toClient);
		for (ClientProdFinishingMethod productFm : clientProductList) {
			pdClientProdFinishingMethod.create(productFm);
		}
	}

	/**
	 * Moves a resident client to another customer: the old client is deactivated,
	 * a new client is created for the destination customer and the unique
	 * residential items, contact persons, rent and product filters are moved.
	 *
	 * @param fromClientID
	 * @param toCustomerID
	 * @param toDepartmentRoomID
	 * @param toClientInvoiceCategoryID
	 * @param toClientNumber -1 for not specified
	 * @param toFlagID -1 for no flag to be added to the moved items
	 * @param bMoveContactPersons
	 * @param reasonCodeForRent
	 * @param presortNumber
	 * @param adminNo
	 * @param fromWeb
	 * @return the message describing the move
	 * @throws ServerArchipelException
	 */
	public String moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID,
			long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons,
			long reasonCodeForRent, int presortNumber, String adminNo, boolean fromWeb) throws ServerArchipelException {
		// Moves the client in a fixed order: load, check, deactivate the old client, create the
		// new one, copy billing and contact persons, move items, then handle rent and product
		// filters.
		ABSResourceBundle res = getResourceBundle("PWB_Res");
		java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
		String message = res.getString("msgClientMoved");
		// The source client must be a ClientResident, or the cast throws.
		ClientResident cr = (ClientResident) pdClient.getClientByID(fromClientID);
		Customer fromCustomer = cr.getCustomer();
		Customer toCustomer = new Customer(toCustomerID);
		ClientBillingInfo fromcbi = new ClientBillingInfo(fromClientID);
		// keep the current client number when no number is given
		toClientNumber = (toClientNumber != -1) ? toClientNumber : cr.getClientNumber();
		// Loads both customers with their residential settings, the destination default unit and
		// the source billing info. The check and helpers below read these.
		loadCustomerInfoForMoveClient(fromCustomer, toCustomer, fromcbi);
		// A client number already used under the destination customer stops the move before
		// anything is written.
		if (pdClient.existsClientByNumber(toCustomerID, toClientNumber)) {
			throw new ServerArchipelException(res.getString("msgMove_client") + " " + toClientNumber + " "
					+ res.getString("msgMove_already") + " " + toCustomer.getNumber());
		}
		// The same cr object is first stored as the deactivated old client, then changed and
		// created as the new client. From here on, cr.getID() is the new client's ID.
		updateMovedClientResident(today, cr, fromCustomer, fromcbi);
		createMoveToClient(toDepartmentRoomID, toClientNumber, presortNumber, today, cr, toCustomer, adminNo);
		// Billing info and contact persons are copied onto the new client ID; both helpers depend
		// on the create just above.
		updateMoveToClinetBillingInfoForFAKT(toClientInvoiceCategoryID, bMoveContactPersons, cr, fromcbi);
		moveContactPersonsMoveClient(fromClientID, bMoveContactPersons, cr);

		List<UniqueResidentialItem> items = pdUniqueResidentialItem.getAllForClient(fromClientID);
		if (items != null && !items.isEmpty()) {
			// First, try to find if we have something in PLPC
			long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(toCustomer.getID());
			// The processing unit for moved items is the customer's PWB product processing unit
			// when above 0. Otherwise it is the unit for the label printer's plant, and failing
			// that the customer's default unit. moveUniqueResidentialItem can still pick a unit
			// per product.
			BusinessUnit plpcBu = null;
			if (plpcProcesBuID <= 0) {
				if (toCustomer.getCustomerResidentialSettings().getLabelPrinter() != null) {
					plpcBu = pdCustomerActivities.getProcessingBUFOrWebLabelPrinter(
							toCustomer.getCustomerResidentialSettings().getLabelPrinter().getPlant().getID(),
							toCustomer.getID());
				}
				if (plpcBu == null) {
					plpcBu = toCustomer.getDefaultBU();
				}
			} else {
				plpcBu = new BusinessUnit(plpcProcesBuID);
				pdBusinessUnit.loadInfo(plpcBu);
			}

			// buPerProduct . This should contain BusinessUnit objects only
			HashMap<Long, BusinessUnit> buPerProduct = new HashMap<>();

			// uiConfsPerBu . This should contain ArrayList<UniqueIdConfiguration> objects
			// only
			HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<>();

			for (Iterator<UniqueResidentialItem> it = items.iterator(); it.hasNext();) {
				UniqueResidentialItem uri = it.next();
				// an exception is thrown if the business unit is not valid for the item
				moveUniqueResidentialItem(plpcBu, toCustomer, cr, uri, buPerProduct, uiConfsPerBu, fromWeb);
				// With a flag ID other than -1, that flag is added per item from today. A failure
				// there is only logged, and the move continues.
				if (toFlagID != -1) {
					UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(toFlagID);
					urif.setStartDate(today);
					urif.setFreeText(null);
					urif.setDbFlag('I');
					ArrayList<UniqueResidentialItemFlag> list = new ArrayList<>();
					list.add(urif);
					try {
						pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
					}
				}
			}
			if (buPerProduct != null) {
				buPerProduct.clear();
				buPerProduct = null;
			}
			if (uiConfsPerBu != null) {
				uiConfsPerBu.clear();
				uiConfsPerBu = null;
			}
		}

		// Rent, filter cleanup and filter copy run after the items, all using the new client ID.
		// Any filter text is appended to the returned message.
		moveClientMoveRentForCustomer(fromClientID, reasonCodeForRent, res, cr, fromCustomer, toCustomer);
		message = processFromClientProdFMFilter(fromClientID, toCustomerID, res, message, fromCustomer, toCustomer,
				fromWeb);
		// if the fromCustomer filters assigned products then copy the client product
		// finishing methods to the new client
		moveClientProdFMFilter(fromClientID, cr.getID(), fromCustomer);
		return message;
	}

	/**
	 * When asked, copies each contact person of the old client onto the new client ID; the
	 * originals remain with the old client.
	 */
	protected void moveContactPersonsMoveClient(long fromClientID, boolean bMoveContactPersons, ClientResident cr)
			throws ServerArchipelException {
		if (bMoveContactPersons) {
			List<ClientContactPerson> contactPersons = pdClientContactPerson.loadAll(fromClientID);
			for (ClientContactPerson ccp : contactPersons) {
				ClientContactPerson ccpCopy = (ClientContactPerson) ccp.makeCopy();
				pdClientContactPerson.loadInfo(ccpCopy);
				ccpCopy.setClientID(cr.getID());
				pdClientContactPerson.create(ccpCopy);
			}
		}
	}

	/**
	 * Runs only with the FAKT module. It loads the billing info already stored for the new client
	 * ID and sets the invoice category when the given ID is above -1. Payment and bank data are
	 * copied from the old client's billing info, and cr's customer is already the destination
	 * customer here. Payment type becomes 0 when the category invoices to 0. Insurance data is
	 * copied only when the destination settings have capped client invoices, and is cleared
	 * otherwise.
	 */
	protected void updateMoveToClinetBillingInfoForFAKT(long toClientInvoiceCategoryID, boolean bMoveContactPersons,
			ClientResident cr, ClientBillingInfo fromcbi) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT)) {
			// Create the new clientbillinginfo and copy relevant data from original.
			ClientBillingInfo cbi = new ClientBillingInfo(cr.getID());
			pdClientBillingInfo.loadInfo(cbi);
			ClientInvoiceCategory cic = null;
			if (toClientInvoiceCategoryID > -1) {
				cic = new ClientInvoiceCategory(toClientInvoiceCategoryID);
				pdClientInvoiceCategory.loadInfo(cic);
				cbi.setInvoiceCategory(cic);
			}
			CustomerResidentialSettings crs = new CustomerResidentialSettings(cr.getCustomer().getID());
			pdCustomerResidentialSettings.loadInfo(crs);
			setMoveToClientBillingInfo(bMoveContactPersons, fromcbi, cbi, cic, crs);
			cbi.setLabelsFreeOfCharge(crs.getFirstTimeFreeOfChargeLabels());
			if ((cic != null) && cic.getInvoiceTo() == 0) {
				cbi.setPaymentType(0);
			} else {
				cbi.setPaymentType(fromcbi.getPaymentType());
			}
			cbi.setBankInstitution(fromcbi.getBankInstitution());
			cbi.setIbanNumber(fromcbi.getIbanNumber());
			cbi.setLaundryBankInstitution(fromcbi.getLaundryBankInstitution());
			if (crs.getCappedClientInvoice() == 0) {
				cbi.setInsurancePolicyNumber(null);
				cbi.setInvoiceAppendExcessAmounts((byte) 0);
				cbi.setInsuranceCompany(null);
			} else {
				cbi.setInsurancePolicyNumber(fromcbi.getInsurancePolicyNumber());
				cbi.setInvoiceAppendExcessAmounts(fromcbi.getInvoiceAppendExcessAmounts());
				cbi.setInsuranceCompany(fromcbi.getInsuranceCompany());
			}
			pdClientBillingInfo.store(cbi);
		}
	}

	/**
	 * Precedence for send-invoice-to: destination settings with customer clients 1 give 2.
	 * Otherwise a category invoicing to 0 or 2 passes that value, then the old value is used when
	 * contact persons move, and 0 in every other case.
	 */
	protected void setMoveToClientBillingInfo(boolean bMoveContactPersons, ClientBillingInfo fromcbi,
			ClientBillingInfo cbi, ClientInvoiceCategory cic, CustomerResidentialSettings crs) {
		if ((crs != null) && (crs.getCustomerClients() == 1)) {
			cbi.setSendInvoiceTo((byte) 2);
		} else if ((cic != null) && ((cic.getInvoiceTo() == 0)
				|| (cic.getInvoiceTo() == 2))) {
			cbi.setSendInvoiceTo((byte) cic.getInvoiceTo());
		} else if (bMoveContactPersons) {
			cbi.setSendInvoiceTo(fromcbi.getSendInvoiceTo());
		} else {
			cbi.setSendInvoiceTo((byte) 0);
		}
	}

	/**
	 * Turns cr into the new client in memory and creates it, taking the new ID. The client
	 * category is cleared, the admin number is replaced only when a non-empty one is given, and
	 * the inactive date becomes the ABS maximum date.
	 */
	protected void createMoveToClient(long toDepartmentRoomID, long toClientNumber, int presortNumber,
			java.sql.Date today, ClientResident cr, Customer toCustomer, String adminNo) throws ServerArchipelException {
		cr.setClientNumber(toClientNumber);
		cr.setCustomer(toCustomer);
		cr.setDepartmentRoom(new DepartmentRoom(toDepartmentRoomID));
		cr.setClientCategory(null);
		if (adminNo != null && !adminNo.isEmpty()) {
			cr.setAdminNumber(adminNo);
		}
		// Activation date becomes today unless the old activation date is in the future
		if (ABSDateUtils.compareSQLDates(cr.getDateActive(), today) <= 0) {
			cr.setDateActive(today);
		}
		cr.setDateInactive(ABSDateUtils.getABSMaxDate());
		// keep the presort number only if the new customer is a presort customer
		if (presortNumber >= 0) {
			cr.setPresortNumber(presortNumber);
		}
		// A negative presortNumber, such as the -1 from the web move, keeps cr's current number. A
		// destination with settings that is not a presort customer then resets it to 0 whatever
		// was set.
		if (toCustomer.getCustomerResidentialSettings() != null
				&& !toCustomer.getCustomerResidentialSettings().isPresortCustomer()) {
			cr.setPresortNumber(0);
		}
		cr.setID(pdClient.create(cr));
	}

	/**
	 * Deactivates and stores the old client row. An active date two days ahead also gives an
	 * inactive date two days ahead, so the row never ends before it starts.
	 */
	protected void updateMovedClientResident(java.sql.Date today, ClientResident cr, Customer fromCustomer,
			ClientBillingInfo fromcbi) throws ServerArchipelException {
		// Deactivation date becomes today, or the activation date if that is in the future
		if (ABSDateUtils.compareSQLDates(cr.getDateActive(), today) <= 0) {
			cr.setDateInactive(today);
		} else {
			cr.setDateInactive(cr.getDateActive());
		}
		// remove presortnumber if the client is present in a presort customer
		if (fromCustomer.getCustomerResidentialSettings() != null
				&& fromCustomer.getCustomerResidentialSettings().isPresortCustomer()) {
			cr.setPresortNumber(0);
		}
		cr.setBillingInfo(fromcbi);
		pdClient.store(cr);
	}

	/**
	 * Must run before the existence check and the helpers, which read the loaded settings and
	 * default unit.
	 */
	protected void loadCustomerInfoForMoveClient(Customer fromCustomer, Customer toCustomer, ClientBillingInfo fromcbi)
			throws ServerArchipelException {
		pdCustomer.loadInfo(fromCustomer);
		pdCustomer.loadCustomerResidentialSettings(fromCustomer);
		pdCustomer.loadInfo(toCustomer);
		pdCustomer.loadCustomerResidentialSettings(toCustomer);
		pdBusinessUnit.loadInfo(toCustomer.getDefaultBU());
		pdClientBillingInfo.loadInfo(fromcbi);
	}

	/**
	 * With PWBRENT, rent is moved in a mode chosen from the two customers' rent-for-clients
	 * values: 0 to 1 gives mode 1, 1 to 0 mode 2, and 1 to 1 mode 3, while 0 to 0 moves nothing. A
	 * unique constraint failure is rethrown with a message asking for a reason code.
	 */
	protected void moveClientMoveRentForCustomer(long fromClientID, long reasonCodeForRent, ABSResourceBundle res,
			ClientResident cr, Customer fromCustomer, Customer toCustomer) throws ServerArchipelException {
		// See if we need to move rent, update if we do
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBRENT)) {
			try {
				if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 0)
						&& (toCustomer.getCustomerResidentialSettings().getRentForClients() == 1)) {
					// No Rent went, rent came
					pdResidentialRent.moveRentForCustomer(toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 1);
				} else if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 1)
						&& (toCustomer.getCustomerResidentialSettings().getRentForClients() == 0)) {
					// Rent went, no rent came
					pdResidentialRent.moveRentForCustomer(toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 2);
				} else if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 1)
						&& (toCustomer.getCustomerResidentialSettings().getRentForClients() == 1)) {
					// Rent went, rent came
					pdResidentialRent.moveRentForCustomer(toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 3);
				}
			} catch (UniqueConstrainedException e) {
				throw new ServerArchipelException(res.getString("msgChooseReasonCode"), e);
			}
		}
	}

	/**
	 * When the old customer filters assigned products (value 2) and the new one does not, or has
	 * no settings, all filter rows of the old client are removed, with a note added outside the
	 * web. When both customers filter, rows missing from the target product list and rows that are
	 * standard there are removed, each listed by product and code. The message is returned,
	 * changed or not.
	 */
	protected String processFromClientProdFMFilter(long fromClientID, long toCustomerID, ABSResourceBundle res,
			String message, Customer fromCustomer, Customer toCustomer, boolean fromWeb) throws ServerArchipelException {
		if ((fromCustomer.getCustomerResidentialSettings() != null)
				&& (fromCustomer.getCustomerResidentialSettings()
						.getClientFilterAssignProduct() == 2)
				&& ((toCustomer.getCustomerResidentialSettings() == null)
						|| (toCustomer.getCustomerResidentialSettings()
								.getClientFilterAssignProduct() != 2))) {
			pdClientProdFinishingMethod.removeAll(fromClientID, false);
			if (!fromWeb) {
				message = message + "\n" + res.getString("msgAllClientProdFMDeleted");
				return message;
			}
		} else if ((fromCustomer.getCustomerResidentialSettings() != null)
				&& (fromCustomer.getCustomerResidentialSettings()
						.getClientFilterAssignProduct() == 2)) {
			// for the elements in fromClient->ClientProdFinishingMethod that are no longer
			// in toCustomer->PLPC
			ArrayList<ClientProdFinishingMethod> missingClientProdFMList = pdClientProdFinishingMethod
					.getMovedClientFilterNotInTargetPLPC(fromClientID, toCustomerID);
			if (missingClientProdFMList != null && !missingClientProdFMList.isEmpty()) {
				message = message + "\n";
				String pattern = res.getString("msgClientProdFMNotInPLPCDeleted");
				MessageFormat messageForm = new MessageFormat("");
				messageForm.applyPattern(pattern);
				for (ClientProdFinishingMethod cpfm : missingClientProdFMList) {
					String messageFilter = messageForm
							.format(new Object[]{cpfm.getProduct().getCode(), cpfm.getCode()}) + "\n";
					message = message + messageFilter;
					pdClientProdFinishingMethod.remove(cpfm);
				}
			}
			// for the elements in fromClient->ClientProdFinishingMethod that are in
			// toCustomer->PLPC and standard
			ArrayList<ClientProdFinishingMethod> standardClientProdFMList = pdClientProdFinishingMethod
					.getMovedClientFilterStandardInTargetPLPC(fromClientID, toCustomerID);
			if (standardClientProdFMList != null && !standardClientProdFMList.isEmpty()) {
				message = message + "\n";
				String pattern = res.getString("msgClientProdFMStandardInPLPCDeleted");
				MessageFormat messageForm = new MessageFormat("");
				messageForm.applyPattern(pattern);
				for (ClientProdFinishingMethod cpfm : standardClientProdFMList) {
					String messageFilter = messageForm
							.format(new Object[]{cpfm.getProduct().getCode(), cpfm.getCode()}) + "\n";
					message = message + messageFilter;
					pdClientProdFinishingMethod.remove(cpfm);
				}
			}
		}
		return message;
	}

	/**
	 * When the old customer filters assigned products, the old client's remaining filter rows are
	 * created again for the new client by setting the client on each loaded row.
	 */
	protected void moveClientProdFMFilter(long fromClientID, long toClientID, Customer fromCustomer)
			throws ServerArchipelException {
		if ((fromCustomer.getCustomerResidentialSettings() != null)
				&& (fromCustomer.getCustomerResidentialSettings()
						.getClientFilterAssignProduct() == 2)) {
			List<ClientProdFinishingMethod> clientProdFMList = pdClientProdFinishingMethod.loadAll(fromClientID);
			Client toClient = new Client(toClientID);
			if (clientProdFMList != null && !clientProdFMList.isEmpty()) {
				for (ClientProdFinishingMethod cpfm : clientProdFMList) {
					cpfm.setClient(toClient);
					pdClientProdFinishingMethod.create(cpfm);
				}
			}
		}
	}

	/**
	 * With PWBRENT, a missing reason code for rent adjustment (an ID below 0) is returned as the
	 * validation message before any product checks run.
	 */
	public String validateClientMoveOnWeb(long clientID, long sourceCustomer, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBRENT)) {
			// we have to check if there is a reasoncode for "MoveClient/AdjustRent"
			long rcID = pdReasonCode.getReasonCodeIDForMoveClientAdjustRent();
			if (rcID < 0) {
				ABSResourceBundle res = getResourceBundle("PWB_Res");
				return res.getString("msgNoReasonCodeRent");
			}
		}
		return validateClientMove(clientID, sourceCustomer, destinationCustomerID, destinationCustomerNumber);
	}

	/**
	 * Returns null when MISSINGPRODUCTSCLIENTMOVE is 0, otherwise the collected warnings, which
	 * are empty when there are none. Other values below 3 check only product list entries and rent
	 * entries; 3 or more also check wash and rent prices.
	 */
	public String validateClientMove(long clientID, long sourceCustomer, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		int ssMissingProductsClientMove = systemSettingsAndModulesMgr
				.getIntSettingValue("MISSINGPRODUCTSCLIENTMOVE");
		if (ssMissingProductsClientMove == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		ABSResourceBundle res = getResourceBundle("PWB_Res");
		// An unsaved client that only carries the destination customer ID and number for the
		// checks and messages.
		Client cr = new Client(clientID);
		cr.setCustomer(new Customer(destinationCustomerID, destinationCustomerNumber));
		// get distinct products, sizedefinition and finishingmethods
		List<UniqueResidentialItemProduct> distinctPLPCs = pdUniqueResidentialItemProduct.getDistinctProductSizeFm(clientID);
		// Combinations without a product are skipped.
		for (UniqueResidentialItemProduct urip : distinctPLPCs) {
			if (urip.getProduct() != null) {
				// check the product list per customer and the wash price
				validateProductSizeFM(ssMissingProductsClientMove, sb, res, cr, urip);
			}
		}
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBRENT)) {
			int sourceCustomerRentForClients = pdCustomerResidentialSettings.getRentForClients(sourceCustomer);
			int destinationCustomerRentForClients = pdCustomerResidentialSettings
					.getRentForClients(destinationCustomerID);
			// Rent entries are checked only when both customers charge rent to clients.
			if (1 == sourceCustomerRentForClients && 1 == destinationCustomerRentForClients) {
				// if present only then check
				List<ClientRentAdjustment> clientRentAdjustments = pdClientRentAdjustment
						.getDistinctProductSizeFm(clientID, sourceCustomer);
				for (ClientRentAdjustment cra : clientRentAdjustments) {
					validateProductSizeFMForResidentialRent(destinationCustomerID, ssMissingProductsClientMove, sb,
							res, cr, cra);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Web move: contact persons are moved, presort number -1 keeps the current one, and fromWeb
	 * true leaves out the all-filters-deleted note.
	 */
	public String moveClientOnWeb(long fromClientID, long toCustomerID, long toDepartmentRoomID,
			long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, String adminNo) throws ServerArchipelException {
		// get the reason code id for moving the rent
		long reasonCodeForRentId = pdReasonCode.getReasonCodeIDForMoveClientAdjustRent();
		String message = moveClient(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID,
				toClientNumber, toFlagID, true, reasonCodeForRentId, -1, adminNo, true);
		return message;
	}

	/**
	 * This method will calculate the business unit used for printing a Label. First
	 * it will determine if there is a product Group assigned to the product, if
	 * not, it will get the printing BU from the customer settings If none can be
	 * determined the BU will be the default BU from the customer.
	 *
	 * @param customer
	 * @param product
	 * @return BusinessUnit to print label
	 * @throws ServerArchipelException
	 */
	public BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product)
			throws ServerArchipelException {
		BusinessUnit buforPrintingLabels = null;
		if (product != null) {
			// based on the product, check if there is a BU assigned to the product group.
			buforPrintingLabels = pdProduct.getProcessingBUByProductGroup(product.getID(), customer.getID(), -1, true);
		} else {
			if (customer.getCustomerResidentialSettings() != null
					&& customer.getCustomerResidentialSettings().getLabelPrinter() != null && customer
					.getCustomerResidentialSettings().getLabelPrinter().getPlant() != null) {
				buforPrintingLabels = pdCustomerActivities.getProcessingBUFOrWebLabelPrinter(
						customer.getCustomerResidentialSettings().getLabelPrinter().getPlant().getID(),
						customer.getID());
			}
		}
		// The fallback default unit is loaded with its plant; units found by the lookups above are
		// returned as those lookups gave them.
		if (buforPrintingLabels == null) {
			buforPrintingLabels = customer.getDefaultBU();
			pbBusinessUnit.loadInfoAndPlant(buforPrintingLabels);
		}
		return buforPrintingLabels;
	}

	/**
	 * This method will create the scan for moving a unique residential item
	 *
	 * @param uniqueResidentialItem
	 * @param toClient
	 * @throws ServerArchipelException
	 */
	public void createScanForMoveURI(UniqueResidentialItem uniqueResidentialItem, Client toClient) throws ServerArchipelException {
		// The scan records the item's current unit, customer and client as held in the passed
		// object, plus the destination room when toClient is a resident.
		ResidentialItemScan ris = new ResidentialItemScan();
		ris.setScanTimestamp(java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
		ris.setTimestamp(java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
		ris.setUniqueResidentialItem(uniqueResidentialItem);
		ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
		ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
		ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
		ris.setClient(uniqueResidentialItem.getClient());
		if (toClient instanceof ClientResident) {
			ris.setDepartmentRoom(((ClientResident) toClient).getDepartmentRoom());
		}
		ris.setStatus(uniqueResidentialItem.getStatus());
		ris.setStay(uniqueResidentialItem.getStay());
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItem.getID());
		// Product, size and finishing method come from a product load; a ServerArchipelException
		// there leaves them unset on the scan.
		try {
			pdUniqueResidentialItemProduct.load(urip);
		} catch (ServerArchipelException e) {
			urip = null;
		}
		if (urip != null) {
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
		}
		ris.setScanStation(getSession().getWorkstationCode());
		ris.setRoute(null);
		Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
		ris.setYear(ABSDateUtils.getYearNumber(today));
		ris.setWeek(ABSDateUtils.getWeekNumber(today));
		ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
		ris.setEmployeeNumber(0L);
		ris.setTransactionType(new TransactionType(83L));
		pdResidentialItemScan.create(ris);
	}

	/**
	 * Sums the scanned-in quantities over the batch's products; an empty list gives 0.
	 */
	public int getNoOfProductsInBatch(long batchID) throws ServerArchipelException {
		List<DTOProductInBatch> productsInBatch = pdBatch.getProductsInBatch(batchID);
		return productsInBatch.stream().mapToInt(p -> p.getQtyScannedIn()).sum();
	}

	/**
	 * update cdln and cdl before removing utem out of cics and
	 * update pqri table
	 * @param uniqueResidentialItem
	 * @throws ServerArchipelException
	 */
	public void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException {
		// The line scan must still exist for updateCDLAndCDLS, so that step runs first. The print
		// queue step runs last and does nothing if no record is found.
		updateCDLAndCDLS(uniqueResidentialItem.getID());
		takeUniqueResidentialItemOutOfCirculation(uniqueResidentialItem, false, null);
		processPQRI(uniqueResidentialItem.getID());
	}

	/**
	 *  if printqueue residential item exists then
	 *  set PROCESSED=1, CHARGEABLE=0, CLIENTDELIVERYNOTE_ID=null
	 * @param id
	 * @throws ServerArchipelException
	 */
	private void processPQRI(long id) throws ServerArchipelException {
		// A value of 0 or less means there is no record, so nothing changes.
		long printerQueueID = pdPrintQueueResidentialItem.getPerURI(id);
		if (printerQueueID <= 0) {
			return;
		}
		PrintQueueResidentialItem pq = genericLoad(printerQueueID, PrintQueueResidentialItem.class);
		pq.setProcessed(true);
		pq.setClientDeliveryNote(null);
		pq.setChargeable(false);
		genericStore(pq);
	}

	/**
	 * in order to get out of the cics
	 * remove the in-scan line if it is empty, otherwise reduce its scanned out
	 * quantity, and delete the line scan
	 */
	private void updateCDLAndCDLS(long uriID) throws ServerArchipelException {
		// Nothing happens when the item has no line scan.
		ClientDeliveryNoteLineScan cdlns = pdClientDeliveryNoteLineScan.getCDLNS(uriID);
		if (cdlns == null) {
			return;
		}
		ClientDeliveryNoteLine cdl = genericLoad(cdlns.getInscanClientDeliveryNoteLine().getID(),
				ClientDeliveryNoteLine.class);
		if (cdl != null) {
			if ((cdl.getQtyScannedIn() == 0)
					&& (cdl.getQtyScannedOut() == 0)
					&& (cdl.getQtyCountedIn() == 0)
					&& (cdl.getQtyCountedOut() == 0)) {
				pdClientDeliveryNoteLine.remove(cdl);
			} else {
				// Scanned out is reduced by 1 but not below 0: 3 becomes 2 and 0 stays 0. A line
				// with all four quantities at 0 is removed instead.
				cdl.setQtyScannedOut(cdl.getQtyScannedOut() > 0 ? cdl.getQtyScannedOut() - 1 : 0);
				genericStore(cdl);
			}
		}
		// The line scan is removed in both cases, even when the line itself could not be loaded.
		pdClientDeliveryNoteLineScan.remove(cdlns.getID());
	}

	/**
	 * update uniqueResidentialItem lastStay, Stay, numberOfRewashes/numberOfRepairs, lastRewashDate, lastStayDate
	 *
	 * @param uniqueResidentialItem
	 */
	private void updateURIForRewashRepair(UniqueResidentialItem uniqueResidentialItem, int stayType)
			throws ServerArchipelException {
		// The current stay is kept as the last stay before the stay for stayType in category 5
		// replaces it.
		uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
		// set the correct Rewash/Repair stay
		uniqueResidentialItem.setStay(new Stay(appServerCache.getStayID(
				5, stayType, getSession().getLocale())));
		uniqueResidentialItem.setLastRewashDate(java.sql.Date.valueOf(java.time.LocalDate.now()));
		// Repairs are counted here only without the PWBREPAIR module; rewashes are counted for
		// stay type 50.
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.PWBREPAIR) && stayType == 40) {
			uniqueResidentialItem.setNumberOfRepairs(uniqueResidentialItem.getNumberOfRepairs() + 1);
		} else if (stayType == 50) {
			uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes() + 1);
		}
		uniqueResidentialItem.setLastStayDate(java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
		pdUniqueResidentialItem.store(uniqueResidentialItem);
	}

	/**
	 * get the last scan for repair and update it if it exists
	 *
	 * @param uniqueResidentialItem
	 * @param cdnline
	 * @param flagID
	 */
	private void storeResidentialItemScanForRewashRepair(UniqueResidentialItem uniqueResidentialItem,
			ClientDeliveryNoteLine cdnline, long flagID, long transactionType) throws ServerArchipelException {
		// The item must have a last outscan note. processURIForRewashOrRepair replaces it when it
		// computes a note, and otherwise the loaded one is used.
		ClientDeliveryNote cdn = genericLoadInfo(uniqueResidentialItem.getLastOutscanDelNote().getID(),
				ClientDeliveryNote.class);
		ResidentialItemScan scan = pdResidentialItemScan
				.getLastResidentialItemScanForRepair(uniqueResidentialItem.getID());
		// Without a repair scan, nothing is stored.
		if (scan != null) {
			pdResidentialItemScan.loadInfo(scan);
			// The batch number is 0 when the note has no batch.
			scan.setBatchNumber(cdn.getBatch() != null ? cdn.getBatch().getBatchNumber() : 0L);
			scan.setClientDeliveryNoteNumber(cdn.getNoteNumber());
			scan.setBatch(cdn.getBatch());
			scan.setClientDeliveryNoteLine(cdnline);
			scan.setStay(uniqueResidentialItem.getStay());
			scan.setTransactionType(new TransactionType(transactionType));
			scan.setScanTimestamp(java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
			// A positive flag ID replaces the scan's flags with that single flag.
			if (flagID > 0) {
				ScanFlag sf = new ScanFlag(flagID);
				ArrayList<ScanFlag> list = new ArrayList<>(Arrays.asList(sf ));
				scan.setAllFlags(list);
			}
			pdResidentialItemScan.store(scan);
		}
	}
	/**
	 * get the flag linked to the 'assigned by customer' automatic flag
	 * and create a UniqueResidentialItemFlag with it
	 *
	 * @param uniqueResidentialItemID
	 * @throws ServerArchipelException
	 */
	public void createAssignedByCustomerFlag(long uniqueResidentialItemID) throws ServerArchipelException {
		// get the flag for 'assigned by customer'
		long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(41L);
		Main.getBean(ResidentialDeliveryScanningProcess.class).createUniqueResidentialFlag(uniqueResidentialItemID,
				flagID);
	}
	/**
	 * This method will delete a client
	 *
	 * @param clientID The ID of the client to be deleted
	 * @throws ServerArchipelException
	 */
	public void deleteClient(long clientID) throws ServerArchipelException {
		// Deletion is handed to ClientPDHelper together with the PWB resource bundle for its
		// messages.
		ClientPDHelper clientPDHelper = Main.getBean(ClientPDHelper.class);
		clientPDHelper.deleteClient(clientID, getResourceBundle("PWB_Res"));
	}

	/**
	 * Put a unique residential item in rewash or repair: attach it to the client
	 * delivery note of the batch, update the note line, the item stay and its last
	 * scan, and flag the item.
	 *
	 * @param uniqueResidentialItem
	 * @param batchID
	 * @param isRewash
	 * @throws ServerArchipelException
	 */
	public void processURIForRewashOrRepair(UniqueResidentialItem uniqueResidentialItem, long batchID, boolean isRewash)
			throws ServerArchipelException {
		// Rewash and repair differ only in their codes. Rewash uses line mode 1, stay type 50,
		// automatic flag 22 and transaction type 4; repair uses 3, 40, 30 and 3.
		pdUniqueResidentialItem.loadInfo(uniqueResidentialItem);
		Object[] cdnObjects = Main.getBean(PWBProcedures.class)
				.computeClientDeliveryNote(uniqueResidentialItem, batchID);
		// The computed note replaces the last outscan note only when one was found, and the scan
		// update below reads it.
		if (cdnObjects[0] != null) {
			uniqueResidentialItem.setLastOutscanDelNote((ClientDeliveryNote) cdnObjects[0]);
		}
		ClientDeliveryNoteLine cdnline = pdClientDeliveryNoteLine.updateCDNLineAndLineScan(uniqueResidentialItem,
				isRewash?1:3);
		// The stay is updated before the scan is stored, so the scan takes the new stay.
		updateURIForRewashRepair(uniqueResidentialItem, isRewash?50:40);
		long flagID = pdAutomaticFlag.getFlagIDLinkedToAutomaticFlagForResidential(isRewash?22:30);
		storeResidentialItemScanForRewashRepair(uniqueResidentialItem, cdnline,
				flagID, isRewash?4:3);
		// The item flag uses the same flag ID that was put on the scan.
		Main.getBean(ResidentialDeliveryScanningProcess.class)
				.createUniqueResidentialFlag(uniqueResidentialItem.getID(), flagID);

	}
}
