package obvatia.bl.garment;

import obvatia.bl.Main;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Receives a new unique garment into stock without a purchase order: the item is made on stock
 * (status UI 10) at the location of the stock room, its stock of the grade (STOCKRESERVATIONPERGRADE,
 * made when missing) counts one more unique item at the location (STOCKQUANTITY), and a stock
 * transaction of the transaction type records the receipt.
 */
@Service
@Scope("prototype")
public class ReceiveItemsInStockProcessing {

	private PDUniqueItem pdUniqueItem;
	private AppServerCache appServerCache;

	public long receiveItemIntoStockUniqueWhenNoPO(boolean fromPurchaseOrder, String primaryID, long purchaseOrderLineID, long stockRoomID, long productID,
			long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID,
			Map<Long, Integer> stockRoomLocationQuantityMap, boolean temporaryID, Modification modification1, Modification modification2, Modification modification3,
			LabelLayout labelLayout, long stockTransferHeaderID, long transactionTypeID, String lotNumber, long workOrderLineID, Object unused)
			throws ServerArchipelException {
		long locationID = stockRoomLocationQuantityMap.keySet().iterator().next();
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		StockReservationPerGrade srg = reserve.getSRGForReservation(stockRoomID, productID, sizeDefinitionID, customerOwned, customerRelatedID, qualityGradeID);

		UniqueItemPool ui = new UniqueItemPool();
		ui.setPrimaryID(primaryID);
		ui.setProduct(new Product(productID));
		ui.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		ui.setCustomerOwned(customerOwned);
		ui.setWashesTotal(noOfWashes);
		ui.setBusinessUnit(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit());
		ui.setStatus(new Status(appServerCache.getStatusID("UI", "10", ServerSessionMgr.getCurrentSession().getLocale())));
		UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo();
		fixedInfo.setStockRoomLocation(new StockRoomLocation(locationID));
		fixedInfo.setQualityGrade(new QualityGrade(qualityGradeID));
		if (ageInWeeks > 0) {
			fixedInfo.setFirstIssueDate(Date.valueOf(LocalDate.now().minusWeeks(ageInWeeks)));
		}
		ui.setUniqueItemFixedInfo(fixedInfo);
		long uniqueItemID = pdUniqueItem.create(ui);

		if (BillingSql.update("update STOCKQUANTITY set QTYUNIQUE = QTYUNIQUE + 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOMLOCATION_ID = ? and STOCKRESERVATIONPERGRADE_ID = ?",
				PDRowSupport.sysUserID(), PDRowSupport.now(), locationID, srg.getID()) == 0) {
			BillingSql.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKROOMLOCATION_ID, STOCKRESERVATIONPERGRADE_ID, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS, QTYNONUNIQUE,"
					+ " SYSTEMUSER_ID, TIMESTAMP) values (SEQ_STOCKQUANTITY.nextval, ?, ?, 1, 0, 0, ?, ?)", locationID, srg.getID(), PDRowSupport.sysUserID(), PDRowSupport.now());
		}
		BillingSql.update("insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE_ID, QUANTITY, TRANSACTIONTIMESTAMP,"
				+ " REASONCODE_ID, UNIQUE, TOSTOCKROOMLOCATION_ID, UNIQUEITEM_LINK_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (SEQ_STOCKTRANSACTION.nextval, ?, ?, ?, 1, ?, ?, 'Y',"
				+ " ?, ?, ?, ?, ?)", srg.getID(), Date.valueOf(LocalDate.now()), transactionTypeID, PDRowSupport.now(), reasonCodeID > 0 ? reasonCodeID : null, locationID,
				uniqueItemID, lotNumber, PDRowSupport.sysUserID(), PDRowSupport.now());
		return uniqueItemID;
	}
}
