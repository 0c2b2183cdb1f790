package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ScanProceduresHelper extends GenericScanProcedures
{
	/**
	 * Parses a fixed-width full-load code into a pool item that has no database row yet (ID -1).
	 * Field layout by character position: 0-3 plant, 3-15 product, 15-22 size, 22-25 quantity,
	 * 25-29 route number, 29-35 date as ddMMyy. Asterisks pad each field and are stripped. A code
	 * shorter than 35 characters makes substring throw before any ScanException.
	 */
	protected UniqueItem getUniqueItemForFullLoad(String IDCode) throws ServerArchipelException, ScanException
	{
		// A new formatter per call, because SimpleDateFormat keeps mutable state and is not
		// thread-safe. Example: "050324" parses to 5 March 2024.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
		UniqueItem uniqueItem = new UniqueItemPool(-1L);
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(-1L));
		// The plant is checked first, so a code from another plant fails before any lookup is
		// made.
		String plantCode = IDCode.substring(0, 3).replaceAll("\\*",	"");

		if (!(plantCode.equalsIgnoreCase(getSession().getCurrentBusinessUnit().getPlant().getCode())))
			throw new ScanException(res.getString("errorDifferentPlant")	+ " " + plantCode + ".");

		String productCode = IDCode.substring(3, 15).replaceAll("\\*", "");
		String sizeCode = IDCode.substring(15, 22).replaceAll("\\*", "");

		// Quantity and route number are read as padded decimals. Example: "*12" becomes "12",
		// which parses to 12.
		String quantityString = IDCode.substring(22, 25).replaceAll("\\*", "");
		String routeNumberString = IDCode.substring(25, 29).replaceAll("\\*", "");
		String dateString = IDCode.substring(29, 35).replaceAll("\\*", "");

		long productID = -1, sizeID = -1, routeID = -1;
		int quantity = -1, routeNumber = -1;
		java.sql.Date drivingDate = null;
		RouteControl rc = null;

		try
		{
			productID = HelperService.getIDByCode("product",
					"code", "product_id",
					productCode);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoProduct1") + ' '
					+ productCode + ' ' + res.getString("errorNoProduct2")
					+ ".", e);
		}

		try
		{
			sizeID = HelperService.getIDByCode("sizedefinition",
					"code",
					"sizedefinition_id", sizeCode);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoSize1") + ' '
					+ sizeCode + ' ' + res.getString("errorNoSize2") + ".",
					e);
		}

		try
		{
			quantity = Integer.parseInt(quantityString);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errQuantity"), e);
		}

		try
		{
			routeNumber = Integer.parseInt(routeNumberString);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoRoute"), e);
		}

		try
		{
			Date date = dateFormat.parse(dateString);
			drivingDate = new java.sql.Date(date.getTime());
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorDateFormat"), e);
		}

		// The route ID depends on both the route number and the driving date within the current
		// plant. Both must parse before this lookup.
		try
		{
			routeID = pdRoute.getRouteIDByDateAndPlant(routeNumber, drivingDate,
					getSession().getCurrentBusinessUnit().getPlant()
							.getID());
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoRoute"), e);
		}

		try
		{
			rc = pdRouteControl.getRouteControlForRouteAndDate(routeID,
					drivingDate);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorRouteControl1")
					+ ' '
					+ routeNumber
					+ ' '
					+ res.getString("errorRouteControl2")
					+ ' '
					+ ABSStringUtils.getABSDateFormatted(getSession()
							.getLocale(), drivingDate), e);
		}

		// Check routecontrol before add to uniqueItem
		if (rc == null)
			throw new ScanException(res.getString("errorRouteControl1")
					+ ' '
					+ routeNumber
					+ ' '
					+ res.getString("errorRouteControl2")
					+ ' '
					+ ABSStringUtils.getABSDateFormatted(getSession()
							.getLocale(), drivingDate));

		String routeDescription = null;
		try
		{
			routeDescription = (String) HelperService.getObjectByCode("route", 
					"description", 1, new String[] {"route_id"}, new Object[] {Long.valueOf(routeID)});
		} catch (Exception e)
		{
			// A missing route description is not fatal. The error is handled and the description
			// stays null.
			ExceptionHandlerServer.handle(e);
		}

		uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
		uniqueItem.getUniqueItemRoute().setPlannedOutDate(drivingDate);
		// The planned route is taken from the route control, not built from routeID. Number and
		// description are then set on that object.
		uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
		uniqueItem.setProduct(new Product(productID));
		uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
		uniqueItem.setWashesTotal(quantity);
		
		String prodDescription = pdProduct.getDescription(uniqueItem.getProduct().getID(), getSession().getCurrentLanguage().getID());
		// The product description is stored in the ABC code field.
		// fromUniqueItemToScanInfoForFullLoad reads it back from there as the description.
		uniqueItem.getProduct().setABCCode(prodDescription);
		uniqueItem.getProduct().setCode(productCode);
		String sizeDescription = pdSizeDefinition.getDescription(uniqueItem.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID());
		uniqueItem.getSizeDefinition().setDescription(sizeDescription);
		uniqueItem.getSizeDefinition().setCode(sizeCode);
		uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setDescription(routeDescription);
		uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setRouteNumber(routeNumber);
		
		return uniqueItem;
	}

	/**
	 * Adds the details (no flags) about <code>UniqueItem</code> to the details
	 * about the scan for Full Load scan
	 * @param ui the unique item
	 * @param uisi the DTO about unique item's scan
	 */
	protected void fromUniqueItemToScanInfoForFullLoad(UniqueItem ui, UniqueItemScanInfo uisi)
	{
		uisi.setId(ui.getID());
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		uisi.setProductDescription(ui.getProduct().getABCCode());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		uisi.setSizeDescription(ui.getSizeDefinition().getDescription());
		uisi.setWashes(ui.getWashesTotal());
		if (ui.getUniqueItemRoute() != null)
		{
			uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
			uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());	
			uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
			// Converts the date to the ABS day number, then to the Java day-of-week value used as
			// the index into dayDesc.
			int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
			dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
			uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
		}
	}
	
	/**
	 * Out-scan for a cleanroom batch of pool items. Any item that is not a pool item, or a pool
	 * item with no related customer, is rejected before checks and flags are loaded.
	 */
	public UniqueItem getUniqueItemForCleanroomBatchPoolOutScan(
			long businessUnitID, String IDCode, java.util.Date scanDate)
			throws ServerArchipelException, ScanException
	{
		// -1L is passed as the third argument of the pool out-scan lookup.
		UniqueItem uniqueItem = this.getUniqueItemObjectForPoolOutScan(businessUnitID, IDCode, -1L);
		final int outscanAllowHourInterval = this.getOutscanAllowHourInterval();
		final char countWashesAt = this.getCountWashesAt();

		if (uniqueItem.getPoolItem() != 1)
			throw new UniquePoolItemException(res.getString("msgItem_is_not_pool"));

		if (uniqueItem.getPoolItem() == 1
				&& uniqueItem.getRelatedCustomer() == null)
			throw new ScanException(res.getString("msgItem_general_pool_items"));

		this.loadInfoAndMakeChecksForPoolOutScan(scanDate, uniqueItem,
				outscanAllowHourInterval, countWashesAt);

		// The flag options must be loaded before buildFlagsList reads the "OutScan" entry.
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
	
		// Replaces the parent product with a minimal-info copy. This throws if the product has no
		// parent product.
		Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct().getParentProduct().getID());
		uniqueItem.getProduct().setParentProduct(p);
		return uniqueItem;
	}
	
	/**
	 * Gets a unique item found by a code and loads info about it and related if needed in preparation
	 * of creating scan info for flag scan.
	 * @param idCode the code scanned
	 * @return a unique item with info about itself and about its related needed for Flag Scan
	 * @throws ServerArchipelException
	 */
	public UniqueItem getUniqueItemForFlagScan(String idCode) throws ServerArchipelException {
		// Both boolean flags are passed as false to the lookup for the current business unit.
		UniqueItem ui = getUniqueItemByIDCodeCheckForORBU(getSession().getCurrentBusinessUnit().getID(), idCode, false, false);
		loadInfoAndMakeChecksForFlagScan(ui);
		return ui;
	}

	/**
	 * Loads information (the needed parts if any) about the UniqueItem and the related objects needed
	 * for Flag Scan
	 * @param ui the unique item to perform the flag scan on
	 * @throws ServerArchipelException
	 */
	private void loadInfoAndMakeChecksForFlagScan(UniqueItem ui) throws ServerArchipelException
	{
		pdSizeDefinition.loadInfo(ui.getSizeDefinition());
		if (ui.getFinishingMethod() != null)
			pdFinishingMethod.loadInfo(ui.getFinishingMethod());
		// Size, stay and status are loaded unconditionally, so they must be non-null. Only the
		// finishing method is optional.
		pdStay.loadInfo(ui.getStay());
		pdStatus.loadInfo(ui.getStatus());
		
		Product p = pdProduct.getProductMinimalInfo(ui.getProduct().getParentProduct().getID());
		ui.getProduct().setParentProduct(p);
		
		// Active flags are reloaded in full here, replacing any already set on the item.
		ui.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));
		// Items that are neither pool nor non-pool get only the common info above.
		if (ui instanceof UniqueItemPool)
			loadInfoForFlagScanPool((UniqueItemPool)ui);
		else if (ui instanceof UniqueItemNonPool)
			loadInfoForFlagScanNonPool((UniqueItemNonPool)ui);
	}
	
	/**
	 * Loads the UniqueItemPool's related info needed for Flag Scan
	 * @param uip the pool unique item to perform flag scan on
	 * @throws ServerArchipelException
	 */
	private void loadInfoForFlagScanPool(UniqueItemPool uip) throws ServerArchipelException
	{
		// Each level is optional. Loading stops at the first null in the chain.
		if (uip.getDistributionPoint() != null)
		{
			pdDistributionPoint.loadRelatedInfo(uip.getDistributionPoint());
			if (uip.getDistributionPoint().getDeliveryPoint() != null)
				pdDeliveryPoint.loadInfo(uip.getDistributionPoint().getDeliveryPoint());
		}
	}
	
	/**
	 * Loads the UniqueItemNonPool's related info needed for Flag Scan
	 * @param uinp the non pool unique item to perform flag scan on
	 * @throws ServerArchipelException
	 */
	private void loadInfoForFlagScanNonPool(UniqueItemNonPool uinp) throws ServerArchipelException
	{
		if (uinp.getWearerEmployment() != null)
		{
			pdWearerEmployment.loadRelatedInfo(uinp.getWearerEmployment());
			if (uinp.getWearerEmployment().getDistributionPoint() != null)
				if (uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint() != null)
				{	// Replace the delivery point with the one of the wearer's employment and load it
					// The delivery point is looked up by wearer and employment sequence number,
					// replacing the one loaded with the distribution point. This only happens when
					// a delivery point was already present.
					long dpID = pdWearer.getDeliveryPointOfEmployment(uinp.getWearerEmployment().getWearer().getID(), uinp.getWearerEmployment().getSequenceNumber());
					uinp.getWearerEmployment().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(dpID));
					pdDeliveryPoint.loadInfo(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint());
				}
		}
	}
	
	public boolean existUniqueItemClientPool(long uniqueItemID) throws ServerArchipelException {
		return pdUniqueItem.existUniqueItemClientPool(uniqueItemID);
	}
}
