package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDMatOrderingInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDPlantProductSizeSettings;
import obvatia.dal.product.PDProductSize;
import obvatia.exceptions.ConfirmMountingOrderException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService
{

	private PDPurchaseOrderLine pdPurchaseOrderLine;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDProductSize pdProductSize;

	private PDStandardDeliveryLine pdStandardDeliveryLine;

	private PDPlantProductSettings pdPlantProductSettings;

	private PDPlantProductSizeSettings pdPlantProductSizeSettings;

	private PDPackingNote pdPackingNote;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	private PDPackContents pdPackContents;

	private PDStraightEvenReturn pdStraightEvenReturn;

	private PDMatOrderingInfo pdMatOrderingInfo;

	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns the ID of another purchase order line on the same header with the same product,
	 * size, grade and unique-item flag, or -1 when there is none or the query fails. The line
	 * itself is excluded by its own ID.
	 */
	public long existsPOL(PurchaseOrderLine pol) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purchaseOrderHeader", 1, Long.valueOf(pol.getPurchaseOrderHeader().getID()), 9);
		sc.addCondition("product", 1, Long.valueOf(pol.getProduct().getID()), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(pol.getSizeDefinition().getID()), 9);
		sc.addCondition("requestedgrade_id", 1, Long.valueOf(pol.getQualityGrade().getID()), 9);
		sc.addCondition("uniqueitem", 1, pol.isUniqueitem() ? "Y" : "N", 9);
		sc.addCondition("purchaseorderline_id", 2, Long.valueOf(pol.getID()), 9);
		boolean hasAdvancedPurchasing = systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
		// With advanced purchasing, prewash and any set modifications are added as conditions with
		// operator 2; modifications that are null add no condition.
		if (hasAdvancedPurchasing)
		{
			sc.addCondition("prewashbysupplier", 2, Integer.valueOf(pol.getPrewashBySupplier()), 9);
			if (pol.getModification1() != null)
				sc.addCondition("modification1", 2, Long.valueOf(pol.getModification1().getID()), 9);
			if (pol.getModification2() != null)
				sc.addCondition("modification2", 2, Long.valueOf(pol.getModification2().getID()), 9);
			if (pol.getModification3() != null)
				sc.addCondition("modification3", 2, Long.valueOf(pol.getModification3().getID()), 9);
		}
		try
		{
			ArrayList polList = pdPurchaseOrderLine.getCollection(sc);
			if (polList == null || polList.isEmpty())
				return -1;
			PurchaseOrderLine returnedPOL = (PurchaseOrderLine) polList.get(0);
			return returnedPOL.getID();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return -1;
	}

	/**
	 * This method creates packing note and delivery histories for the confirm mounting
	 * order. The DIPs are retrieved from the work order
	 * @param mountingDate
	 * @param wo
	 * @param invoiceBusinessUnitID
	 * @param stdDeliv
	 * @throws ServerArchipelException 
	 */
	public void createPackingNoteAndDeliveryHistoriesForConfirmMountingOrder(Date mountingDate, WorkOrder wo, long invoiceBusinessUnitID, StandardDelivery stdDeliv) throws ServerArchipelException
	{
		boolean createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		int pickupStrEvenAtTempStop = systemSettingsAndModulesMgr.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");

		// create packing note 
		PackingNote pn = new PackingNote();
		// The note number is drawn for the current business unit, the same unit that is set as
		// process unit below.
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(mountingDate);
		pn.setDeliveryDate(mountingDate);
		pn.setOriginalDate(mountingDate);
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "30", getSession().getLocale())));
		pn.setDistributionPoint(wo.getDistributionPoint());
		pn.setDeliveryPoint(wo.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(stdDeliv.getPlantDepartment());
		pn.setTransportArticle(stdDeliv.getTransportArticle());
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy(wo.getDepartment().getOccupancy());
		pn.setEmployee(null);
		pn.setProcessBU(getSession().getCurrentBusinessUnit());
		pn.setInvoiceBU(new BusinessUnit(invoiceBusinessUnitID));
		pn.setRoute(wo.getRoute());
		// The deadline is taken from the mounting date value, so it carries the time part of that
		// date.
		pn.setDeadline(new Time(mountingDate.getTime()));
		pn.setRemark(wo.getDistributionPoint().getRemarkOnDeliveryNote(mountingDate));

		pn.setDeliveryRemark(false);
		pn.setOrigin(10);
		pn.setRouteControl(wo.getRouteControl());
		pn.setConsignmentNoteID(-1);
		pn.setStraightEvenReturn(false);
		pn.setShowOnInvoiceAppendix(false);

		pn.setStop(wo.getStop());
		
		logger.info("create packing note with number {}", pn.getNoteNumber());
		pdPackingNote.create(pn);

		// Tracks whether the note was already stored again with the straight-even return flag, so
		// that happens at most once per note.
		boolean pnUpdatedForStraightEvenReturn = false;
		// Without work order lines only the packing note header is created.
		if (wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty())
		{
			boolean recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
			PackingNoteLine pnl = null;
			PackingNoteLinePerDelScheme pnlds = null;
			PnLinePerDelSchemeNonSee pnldsNonSee = null;
			WorkOrderLine wol = null;
			PlantProductSettings pps = null;
			PlantProductSizeSettings ppss = null;
			int productSizeBundleSize = 0;
			ProductListPerCustomer plpc = null;
			long prevProductID = -1, prevSizeID = -1, prevFinMethID = -1;
			boolean isActivePLPC = false;
			DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
			ArrayList deliveryschemes = null;

			// Lines are collected on the note as they are created so the note holds every line
			// made in this run.
			pn.setAllPackingNoteLines(new ArrayList());

			Iterator it = wo.getAllWorkOrderLines().iterator();
			while (it.hasNext())
			{
				wol = (WorkOrderLine) it.next();
				isActivePLPC = true;
				plpc = pdProductListPerCustomer.getProductListPerCustomer(mountingDate, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(),
						wol.getFinishingMethod().getID());
				// When no list entry is active on the mounting date, an inactive one is used and
				// the delivery history is told so through isActivePLPC; with neither, confirming
				// the order fails for this line.
				if (plpc == null)
				{
					logger.info("active plpc not found, loog for inactive plpc");
					isActivePLPC = false;
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol
							.getFinishingMethod().getID());
				}
				if (plpc == null)
					throw new ConfirmMountingOrderException("", "", 2, wo.getWorkOrderNumber(), wol.getProduct().getCode(), wol.getSizeDefinition()
							.getCode(), wol.getFinishingMethod().getCode());

				// Sales items are skipped unless they are straight-even-exchange logo mats; only
				// lines passing this test get a packing note line, delivery history or on-site
				// inventory update.
				if (!wol.isSalesItem() || (plpc.isStraightEvenExchange() && pdMatOrderingInfo.isLogoMat(plpc.getID())))
				{
					logger.info("processing wol.id " + wol.getID() + ", wol.getQtyFirstDelivery()=" + wol.getQtyFirstDelivery());
					// The settings lookups below are cached across lines and redone only when
					// product, size or finishing method differs from the previous line, so lines
					// with equal keys that follow each other share one lookup.
					if (prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID() || prevFinMethID != wol.getFinishingMethod().getID())
					{
						// look for plpc settings and plant product settings
						logger.info("prod/size/finMeth changed look for plpc ");
						logger.info("found PLPC with ID " + plpc.getID() + ", billingMethod:" + plpc.getBillingMethod() + ", ChargeWashesOnlyForCOG:" + plpc.getChargeWashesOnlyForCOG()
								+ ", ChargeRentInactiveSeason:" + plpc.isChargeRentInactiveSeason() + ", seasonType ID:" + (plpc.getSeasonType() == null ? -1 : plpc.getSeasonType().getID()));
						if (plpc.isStraightEvenExchange() || createPnlLinePerDelScheme)
							deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
						if (prevProductID != wol.getProduct().getID())
						{
							logger.info("look for PlantProductSettings for product ID " + wol.getProduct().getID());
							pps = pdPlantProductSettings.getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(), wol.getProduct().getID());
						}
						// When the customer list carries its own bundle size, the plant size
						// settings are not reloaded, so ppss may still hold the value of an
						// earlier product or size; the bundle size order below uses the custom
						// size first, which keeps that stale value unused.
						if ((prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID()) && plpc.getCustomBundleSize() <= 0)
						{
							logger.info("look for PlantProductSizeSettings for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
							ppss = pdPlantProductSizeSettings.getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID());
							// The product size bundle size is only refreshed when plant size
							// settings give no packing amount; otherwise it keeps its previous
							// value, which the bundle size order below never reaches in that case.
							if (ppss == null || ppss.getPackingAmount() == null)
							{
								logger.info("look for ProductSize for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
								productSizeBundleSize = pdProductSize.getBundleSize(wol.getProduct().getID(), wol.getSizeDefinition().getID());
							}
						}
						prevProductID = wol.getProduct().getID();
						prevSizeID = wol.getSizeDefinition().getID();
						prevFinMethID = wol.getFinishingMethod().getID();
					}

					pnl = new PackingNoteLine();
					pnl.setDbFlag('I');
					pnl.setPackingNote(pn);
					pnl.setMountingOrderLine(wol);
					pnl.setProduct(wol.getProduct());
					if (pps != null && pps.getPackingSequence() != null)
						pnl.setPackingSequence(pps.getPackingSequence());
					else
						pnl.setPackingSequence(wol.getProduct().getPackingSequence());
					pnl.setStandardAmount(0);
					pnl.setVariationAmount(0);
					pnl.setFinishingMethod(wol.getFinishingMethod());
					pnl.setDeliveredAmount(wol.getQtyMounted());
					pnl.setNoChargeFirstIssue(0);
					pnl.setNoChargeFirstIssueCog(0);
					pnl.setNoChargeActiveSeason(0);
					// Customer-owned work orders record the mounted quantity as delivered
					// customer-owned goods only for charge-washes values 1 or 3 and billing
					// methods 1, 3, 5, or 4 with merchandise type 1 or 2; every other case records
					// zero.
					if (wo.isCustomerOwned() && (plpc.getChargeWashesOnlyForCOG() == 1
							|| plpc.getChargeWashesOnlyForCOG() == 3)
							&& (plpc.getBillingMethod() == 1
							|| plpc.getBillingMethod() == 3
							|| plpc.getBillingMethod() == 5 || (plpc.getBillingMethod() == 4
									&& (wol.getProduct().getTypeOfMerchandise() == 1 || wol.getProduct().getTypeOfMerchandise() == 2))))
						pnl.setDeliveredCogQty(wol.getQtyMounted());
					else
						pnl.setDeliveredCogQty(0);

					pnl.setPrice(null); // no extra charge
					pnl.setPriceCOG(null);
					pnl.setDiscount((byte) 0);
					pnl.setSizeDefinition(wol.getSizeDefinition());

					pnl.setLocation(null);
					pnl.setRemarkForPackingInstructions(null);
					pnl.setToBeDeliveredAmount(0);
					pnl.setCustomDesc(plpc.getCustomDescription());
					pnl.setCustomCode(plpc.getCustomCode());
					pnl.setAutoReplacementQty(0);
					pnl.setReplacementQty(0);
					pnl.setUpdateRentQty(0);
					pnl.setAdjustmentReason(null);
					pnl.setOrigin(10);

					// Bundle size order: customer custom size, then plant size packing amount,
					// then product size bundle size, then the product packing amount.
					if (plpc.getCustomBundleSize() > 0)
						pnl.setBundleQty(plpc.getCustomBundleSize());
					else if (ppss != null && ppss.getPackingAmount() != null)
						pnl.setBundleQty(ppss.getPackingAmount().intValue());
					else if (productSizeBundleSize > 0)
						pnl.setBundleQty(productSizeBundleSize);
					else
						pnl.setBundleQty(wol.getProduct().getPackingAmount());
					pnl.setScannedBundles(0L);

					logger.info("create PackingNoteLine for prod/size/finmeth id: " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID() + "/" + wol.getFinishingMethod().getID());
					deliveryService.createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn);
					deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelScheme, deliveryschemes, plpc, pnl, pn);
					// The packing note is flagged as straight-even return once, on the first line
					// that got delivery schemes, and stored again so the flag is persisted; later
					// lines do not store it again.
					if (pnl.getAllDeliverySchemes() != null && !pnl.getAllDeliverySchemes().isEmpty() && !pnUpdatedForStraightEvenReturn)
					{
						pn.setStraightEvenReturn(true);
						pdPackingNote.storeInfo(pn);
						pnUpdatedForStraightEvenReturn = true;
					}
					// The line is created only after its delivery schemes are attached, and its
					// database ID is set before the straight-even return and delivery history
					// refer to it.
					pnl.setID(pdPackingNoteLine.create(pnl));
					pn.getAllPackingNoteLines().add(pnl);

					if (plpc.isStraightEvenExchange())
					{
						// Only the first delivery scheme of the line is read; for
						// straight-even-exchange lines the code assumes
						// createPackingNoteLinePerDeliveryScheme has added at least one, since
						// get(0) on an empty or null list throws.
						int qty = ((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes().get(0)).getDeliveredQty();
						if (qty > 0)
						{
							StraightEvenReturn straightevenreturn = new StraightEvenReturn();
							straightevenreturn.setProcessBusinessUnit(pn.getProcessBU());
							straightevenreturn.setDistributionPoint(pn.getDistributionPoint());
							straightevenreturn.setProduct(pnl.getProduct());
							straightevenreturn.setSizeDefinition(pnl.getSizeDefinition());
							straightevenreturn.setFinishingMethod(pnl.getFinishingMethod());
							straightevenreturn.setDeliveryScheme(((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes().get(0)).getDeliveryScheme());
							straightevenreturn.setPickUpDate(mountingDate);
							straightevenreturn.setQtyExpected(qty);
							straightevenreturn.setEndContract(false);
							// With soil count method 2 the mounted amount is counted as already
							// returned; otherwise the return starts at zero.
							straightevenreturn.setQtyReturned(plpc.getSoilCountMethod() == 2 ? pnl.getDeliveredAmount() : 0);
							straightevenreturn.setPackingNoteLine(pnl);
							straightevenreturn.setStop(pn.getStop());

							straightevenreturn.setStatus(new Status(appServerCache.getStatusID("SR", "10", getSession().getLocale())));

							// check whether one of the delivery schemes has a year-week stop on the mounting date
							Iterator itDel = deliveryschemes.iterator();
							StandardDeliveryLine sdl = null;
							boolean hasYearlyStop = false;
							while (itDel.hasNext())
							{
								sdl = (StandardDeliveryLine) itDel.next();
								sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
								// if there is a yearly stop raise the flag
								if (sdl.getYearWeekStop(mountingDate) != null)
								{
									hasYearlyStop = true;
									break;
								}

							}
							// The return is only marked as in a yearly stop when the
							// PICKUPSTREVENATTEMPSTOP setting is 2 or 3 and a scheme has a
							// year-week stop on the mounting date.
							straightevenreturn.setInYearlyStop((pickupStrEvenAtTempStop == 2 || pickupStrEvenAtTempStop == 3) && hasYearlyStop);
							pdStraightEvenReturn.create(straightevenreturn);
						}
					}
					createOrUpdateDeliveryHistory(mountingDate, wo.getCustomer(), wo.getDepartment(), wo.getDistributionPoint(), pnl, plpc, isActivePLPC, -1);
					// Lines with a delivered amount of zero leave on-site inventory unchanged.
					if (recordOnSiteInventory && pnl.getDeliveredAmount() != 0)
					{
						logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate() + "/" + wo.getCustomer().getID() + "/"
								+ wo.getDistributionPoint().getID() + "/" + pnl.getProduct().getID() + "/" + pnl.getSizeDefinition().getID() + "/" + pnl.getFinishingMethod().getID() + "/"
								+ pn.getNoteNumber() + "/" + pnl.getDeliveredAmount());
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(), wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pnl.getProduct().getID(),
								pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), 2, String.valueOf(pn.getNoteNumber()),
								pnl.getDeliveredAmount(), false, null);

						// For pack products each content article is adjusted too, scaled by its
						// amount per pack; for example 4 packs of a content with amount 3 adjust
						// that article by 12.
						ArrayList pnlc = pdPackContents.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
						if (pnlc != null && !pnlc.isEmpty())
						{
							Iterator itc = pnlc.iterator();
							PackContents pc = null;
							while (itc.hasNext())
							{
								pc = (PackContents) itc.next();
								logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate() + "/"
										+ wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" + pc.getProduct().getID() + "/" + pc.getSizeDefinition().getID() + "/"
										+ pc.getFinishingMethod().getID() + "/" + pn.getNoteNumber() + "/" + pnl.getDeliveredAmount() * pc.getAmount());
								pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(), wo.getCustomer().getID(), wo.getDistributionPoint().getID(),
										pc.getProduct().getID(), pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(), 2,
										String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount() * pc.getAmount(), false, null);
							}
						}
					}
				}
			}
		}

	}



}
