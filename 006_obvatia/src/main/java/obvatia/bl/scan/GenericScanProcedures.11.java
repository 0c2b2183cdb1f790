package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockValueFifo;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;

public class GenericScanProcedures implements MethodObject {

	protected StockRoomService stockRoomService;
	protected PDUniqueItem pdUniqueItem;
	protected PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	protected PDScan pdScan;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDQualityGrade pdQualityGrade;
	protected PDCustomer pdCustomer;
	protected PDIssueHistory pdIssueHistory;
	protected PDStockDefinitionPerItem pdStockDefinitionPerItem;
	protected PDStockReservationPerGrade pdStockReservationPerGrade;
	protected PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	protected PDSupplier pdSupplier;
	protected PDWorkOrderLine pdWorkOrderLine;
	protected PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	protected PDStockQuantity pdStockQuantity;
	protected PDStockTransaction pdStockTransaction;
	protected PDReceiveInStockHistory pdReceiveInStockHistory;
	
	protected boolean bDelayInCirc;

	public long updateStockQuantityForReturnToStock(final UniqueItem uniqueitem, final long transactionTypeID, final long wolID) throws ServerArchipelException {

		long stockTransactionID = -1;
		final long time = System.currentTimeMillis();
		final boolean withModifications = !uniqueitem.isStockWithStandardSize();

		final long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID(), uniqueitem.isCustomerOwned(), true);

		final long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null ? uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID() : pdQualityGrade.getDefaultQualityGradeID(), true);

		stockRoomService.createOrStoreStockQuantity(stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 1, !withModifications);

		stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getReasonCode().getID(), 1L, true, transactionTypeID, false, new Date(time), new Timestamp(time), -1L, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 0, 0L, null, 0, 0.0, uniqueitem.getID(), -1L, "");
		if (wolID > 0l) stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wolID, 1L);

		// Update stocktransaction type if needed
		if (transactionTypeID == 15L) {
			int origin = pdWorkOrderLine.getParentOrigin(wolID);
			if (origin == 11) {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(wolID), 11);
			} else {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID);
			}
		} else if (transactionTypeID == 53L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(wolID), 7);
		} else if (transactionTypeID == 13L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID);
		} else if (transactionTypeID == 16L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID);
		}
		// FIFO-Valuation:
		if (!uniqueitem.isCustomerOwned()) {
			if (uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() && stockRoomService.hasModuleFifoValuation()) {
				// Only for the FIFO stock valuation method
				if (uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getStockValuationMethod() == 1) {
					final StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
					pdStockDefinitionPerItem.loadInfo(sdi);
					if (sdi.getDefaultSupplier().getCurrency() == null) pdSupplier.loadInfo(sdi.getDefaultSupplier());
					final StockValueFifo svf = new StockValueFifo();
					svf.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
					svf.setTransactionDate(Date.valueOf(LocalDate.now()));
					svf.setTransactionType(1);
					svf.setOrigin(3);
					svf.setPieceValue(stockRoomService.convertToPlantCurrency(uniqueitem.getUniqueItemFixedInfo().getPurchasePrice(), sdi.getDefaultSupplier().getCurrency()));
					svf.setQuantity(1l);
					svf.setQtyActualStock(1l);
					stockRoomService.createOrStoreStockValueFifo(svf);
				}
			}
		}

		return stockTransactionID;
	}

	public void updateStockQuantityForReturnToStockNonUnique(final ReturnToStockNonUIPO dto, final long transactionType, final long returnedCustomerId, final String remark, final long productListPerDistributionPointID) throws ServerArchipelException {
		updateStockQuantityForReturnToStockNonUnique(dto, -1L, transactionType, null, returnedCustomerId, remark, productListPerDistributionPointID);
	}

	public void updateStockQuantityForReturnToStockNonUnique(final ReturnToStockNonUIPO dto, final long transactionType, final long returnedCustomerId, final String remark) throws ServerArchipelException {
		updateStockQuantityForReturnToStockNonUnique(dto, -1L, transactionType, null, returnedCustomerId, remark, -1L);
	}

	public void updateStockQuantityForReturnToStockNonUnique(final ReturnToStockNonUIPO dto, final long workOrderLineID, final long transactionType, final Boolean stockTransactionDelayed, final long returnedCustomerId, final String remark, final long plpdId) throws ServerArchipelException {
		final long time = System.currentTimeMillis();
		long customerId = -1;
		if (dto.isCustomerRelated()) {
			final Customer cust = pdCustomer.getCustomerRelatedInfo(dto.getCustomerID());
			customerId = cust.getID();
		}
		final long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(dto.getStockroomID(), dto.getProductID(), dto.getSizeID(), dto.isCustomerRelated() ? customerId : -1, false, true);
		final long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, dto.getQualityGrade() != null ? dto.getQualityGrade().getID() : -1, true);
		final StockReservationPerGrade srg = new StockReservationPerGrade(stockReservationPerGradeID);
		pdStockReservationPerGrade.loadInfo(srg);
		
		// Only register a to stockroom location if exactly one location is returned to
		long toStockRoomLocation = -1;
		StockRoomLocation stockRoomLoc = dto.getStockroomLocations() != null && !dto.getStockroomLocations().isEmpty() ? dto.getStockroomLocations().get(0) : null;
		if (dto.getStockroomLocations() != null && dto.getStockroomLocations().size() == 1) toStockRoomLocation = stockRoomLoc.getID();

		long stockTransactionID = -1;
		stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), dto.getReasonCode().getID(), dto.getQuantity(), false, transactionType, false, new Date(time), new Timestamp(time), -1L, toStockRoomLocation, returnedCustomerId, remark);

		// Update stocktransaction type if needed
		if (transactionType == 15L || transactionType == 18L) {
			int origin = pdWorkOrderLine.getParentOrigin(workOrderLineID);
			if (origin == 11) {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionType, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(workOrderLineID), 11);
			} else {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionType, stockReservationPerGradeID);
			}
		} else if (transactionType == 53L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionType, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(workOrderLineID), 7);
		}
		// Update the stock transaction Delayed status, only when one is given
		if (stockTransactionDelayed != null) {
			StockTransaction stockTransaction = new StockTransaction(stockTransactionID);
			pdStockTransaction.loadInfo(stockTransaction);
			stockTransaction.setDelayed(stockTransactionDelayed);
			pdStockTransaction.storeInfo(stockTransaction);
		}
		// Only create workorder stocktransaction if we have relation to a workorderline ID
		if (workOrderLineID > -1) stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, workOrderLineID, dto.getQuantity());

		if (dto.getStockroomLocations() != null) {
			for (final StockRoomLocation srl : dto.getStockroomLocations()) {
				long stockQuantityID = -1;
				stockQuantityID = stockRoomService.createOrStoreStockQuantity(srg.getID(), srl.getID(), 0, true);

				// Allocate in quantity:
				final StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
				stockQuantity.setStockReservationPerGrade(srg);
				stockQuantity.setStockRoomLocation(srl);
				pdStockQuantity.loadInfo(stockQuantity);
				stockQuantity.setQtyNonUnique(stockQuantity.getQtyNonUnique() + dto.getQuantity());
				pdStockQuantity.store(stockQuantity);
			}
		}
		pdQualityGrade.loadInfo(srg.getQualityGrade());
		
		if (returnedCustomerId <= 0) createFifoTransaction(dto.getQuantity(), stockDefinitionPerItemID, srg);

		if (returnedCustomerId > 0) {
			createReceiveInStockHistory(dto, srg, stockRoomLoc, transactionType);
		}

		if (dto.getReasonCode().getInventoryTrigger() == 1 && plpdId > 0l) {

			// Adjust RentalQty using RQAdjustment; the correction is capped by the current balance and the total balance
			int mCorrectionQty = dto.getQuantity();
			int mCurrentBalance = pdRentalQuantityAdjustment.getBalancePerPLPDip(plpdId, true);
			if (mCorrectionQty > mCurrentBalance) mCorrectionQty = mCurrentBalance;
			int mTotalBalance = pdRentalQuantityAdjustment.getBalancePerPLPDip(plpdId);
			if (mCorrectionQty > mTotalBalance) mCorrectionQty = mTotalBalance;
			if (mCorrectionQty > 0) {
				pdRentalQuantityAdjustment.createRQARecordPerDistributionPoints(plpdId, mCorrectionQty, dto.getReasonCode(), dto.getQualityGrade() != null ? dto.getQualityGrade().getID() : -1);
			}

			// Adjust delivery point inventory using OnSiteAdjustment, capped by today's and the total on-site quantity
			mCorrectionQty = dto.getQuantity();
			Integer mCurBalance = pdOnSiteInventoryAdjustment.getTotalOSIQuantity(plpdId, Date.valueOf(LocalDate.now()));
			mCurrentBalance = mCurBalance == null ? 0 : mCurBalance.intValue();
			if (mCorrectionQty > mCurrentBalance) mCorrectionQty = mCurrentBalance;
			Integer mTotBalance = pdOnSiteInventoryAdjustment.getTotalOSIQuantity(plpdId);
			mTotalBalance = mTotBalance == null ? 0 : mTotBalance.intValue();
			if (mCorrectionQty > mTotalBalance) mCorrectionQty = mTotalBalance;
			if (mCorrectionQty > 0) {
				pdOnSiteInventoryAdjustment.createOnSiteInvAdj(plpdId, mCorrectionQty, dto.getReasonCode());
			}
		}
	}

	// Create ReceiveInStockHistory
	public void createReceiveInStockHistory(final ReturnToStockNonUIPO dto, final StockReservationPerGrade srg, final StockRoomLocation stockRoomLoc, final long transactionType) throws ServerArchipelException {

		final ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(), new StockRoom(dto.getStockroomID()), dto.getReasonCode(), null, new Product(dto.getProductID()), new SizeDefinition(dto.getSizeID()), srg.getQualityGrade(), false, 0, 0, dto.getQuantity(), -1L);
		receiveInStockHistory.setWorkstationCode(getSession().getWorkstationCode());
		receiveInStockHistory.setLotNumber(null);
		receiveInStockHistory.setSupplierDelNoteNumber(null);
		receiveInStockHistory.setTransactionType(new TransactionType(transactionType));
		receiveInStockHistory.setStockReservationPerGrade(srg);
		receiveInStockHistory.setStockRoomLocation(stockRoomLoc);
		if (stockRoomLoc != null) {
			receiveInStockHistory.setRowCode(stockRoomLoc.getRowCode());
			receiveInStockHistory.setLocationCode(stockRoomLoc.getLocationCode());
			receiveInStockHistory.setAreaCode(stockRoomLoc.getAreaCode());
		}
		pdReceiveInStockHistory.create(receiveInStockHistory);
	}

	public void createFifoTransaction(final int items, final long stockDefinitionPerItemID, final StockReservationPerGrade srg) throws ServerArchipelException {
		// FIFO-Valuation:
		if (srg.getQualityGrade().isNewGarment() && stockRoomService.hasModuleFifoValuation()) {
			// Only for the FIFO stock valuation method
			if (srg.getQualityGrade().getStockValuationMethod() == 1) {
				final StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
				pdStockDefinitionPerItem.loadInfo(sdi);
				if (sdi.getDefaultSupplier().getCurrency() == null) pdSupplier.loadInfo(sdi.getDefaultSupplier());
				final StockValueFifo svf = new StockValueFifo();
				svf.setStockReservationPerGrade(srg);
				svf.setTransactionDate(Date.valueOf(LocalDate.now()));
				svf.setTransactionType(1);
				svf.setOrigin(3);
				svf.setPieceValue(stockRoomService.convertToPlantCurrency(stockRoomService.getPieceValue(sdi), sdi.getDefaultSupplier().getCurrency()));
				svf.setQuantity(items);
				svf.setQtyActualStock(items);
				stockRoomService.createOrStoreStockValueFifo(svf);
			}
		}
	}

	public void putAssignedInCirculation(final UniqueItem uniqueItem, final Date date, final Timestamp timestamp, final long transactionTypeID, final Date inscanDate) throws ServerArchipelException {
		putAssignedInCirculation(uniqueItem, date, timestamp, transactionTypeID, inscanDate, this.bDelayInCirc);
	}

	public void putAssignedInCirculation(final UniqueItem uniqueItem, final Date date, final Timestamp timestamp, final long transactionTypeID, final Date inscanDate, final boolean bDelayInCirc) throws ServerArchipelException {
		final Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		scan.setScanTimestamp(new Timestamp(timestamp.getTime()));

		// Year, week and day number are taken from the scan timestamp
		Date importedDate = new java.sql.Date(timestamp.getTime());
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(importedDate));
		scan.setWeek(ABSDateUtils.getWeekNumber(importedDate));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(importedDate));
		
		// Business unit is always the item's original business unit
		scan.setBusinessUnit(uniqueItem.getBusinessUnit());
		// Status
		scan.setStatus(bDelayInCirc ? getStatus("30") : getStatus("20"));
		scan.setIssueDate(date);
		scan.setDaysLate(0);
		scan.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
		scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());

		pdScan.create(scan);
		if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(inscanDate);
		uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(inscanDate);
		// Increase numberofIssues
		if (!bDelayInCirc) uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);

		if (uniqueItem.getStartRentFrom() != 4 && uniqueItem.getStartRentFrom() != 5) {
			uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(pdProductListPerCustomer.getEndDateFullRent(uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()));
		}

		if (uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate() != null) uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSDateUtils.getDaysBetween(date, uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate()));

		pdUniqueItemFixedInfo.storeInfo(uniqueItem.getUniqueItemFixedInfo());
		pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", scan.getID());

		if (!bDelayInCirc) pdIssueHistory.updateInCirculationDate(uniqueItem.getID(), date);
	}

	public int treatmentCheckNeeded(final UniqueItemScanInfo uisi) throws ServerArchipelException {
		return treatmentCheckNeeded(-1, uisi);
	}

}
