package obvatia.bl.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Receives a new unique garment into stock without a purchase order: the stock room service makes
 * the item on stock (status UI 10, stay in stock) at the location of the stock room with its
 * modifications, label and receive history, in the currency of the plant, and books it on the
 * stock of its grade at that location (stock quantity and stock transaction), as an item that was
 * in no stock before.
 */
@Service
@Scope("prototype")
public class ReceiveItemsInStockProcessing {

	private StockRoomService stockRoomService;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDCurrency pdCurrency;
	private AppServerCache appServerCache;

	public long receiveItemIntoStockUniqueWhenNoPO(boolean fromPurchaseOrder, String primaryID, long purchaseOrderLineID, long stockRoomID, long productID,
			long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID,
			Map<Long, Integer> stockRoomLocationQuantityMap, boolean temporaryID, Modification modification1, Modification modification2, Modification modification3,
			LabelLayout labelLayout, long stockTransferHeaderID, long transactionTypeID, String lotNumber, long workOrderLineID, Object unused)
			throws ServerArchipelException {
		// Only the first key of the map is used as the location; its quantity and any other
		// entries are ignored. An empty map throws NoSuchElementException.
		StockRoomLocation location = new StockRoomLocation(stockRoomLocationQuantityMap.keySet().iterator().next());
		pdStockRoomLocation.load(location);
		// The currency is the plant's for the session's current business unit, not one derived
		// from the stock room.
		long currencyID = pdCurrency.getPlantCurrencyByBU(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID()).getID();
		UniqueItem item = stockRoomService.createOrStoreUniqueItem(primaryID, -1, productID, sizeDefinitionID, qualityGradeID, ageInWeeks, noOfWashes,
				reasonCodeID, customerOwned, customerRelatedID, location,
				new Status(appServerCache.getStatusID("UI", "10", ServerSessionMgr.getCurrentSession().getLocale())),
				new Stay(appServerCache.getStayID(1, 10, ServerSessionMgr.getCurrentSession().getLocale())), null, currencyID, temporaryID, modification1,
				modification2, modification3, stockRoomID, labelLayout, -1, 0, transactionTypeID, true, purchaseOrderLineID, null, null).getUniqueItem();
		// The state before is an empty item with empty fixed info. The stock update therefore
		// finds no earlier stock to take the garment out of and books only its receipt.
		UniqueItem before = new UniqueItemPool();
		before.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
		stockRoomService.updateStockInfoForUniqueItem(before, item, transactionTypeID, null, false);
		return item.getID();
	}
}
