package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductConversionSize;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.PDBackOrderWOL;
import obvatia.dal.garment.PDBackOrderWOLE;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDPhaseOutWearerInventory;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDBusinessUnit pdBusinessUnit;
    private PDWorkOrder pdWorkOrder;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductConversionLine pdProductConversionLine;
    private PDProductConversionSize pdProductConversionSize;
    private PDPhaseOutWearerInventory pdPhaseOutWearerInventory;
    private PDStockReservationPerGrade pdStockReservationPerGrade;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private PDFlag pdFlag;
    private PDBackOrderWOL pdBackOrderWOL;
    private PDBackOrderWOLE pdBackOrderWOLE;

    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
        boolean hasFinInterfacePos = systemSettingsAndModulesMgr.hasModule(ABSModules.FININTERFACEPOS);
        long statusID;
        try {
            QualityGrade qualityGradeNew = new QualityGrade();
            PlantCompany plantCompany = purchaseOrderHeader.getPlantCompany();
            pdPurchaseOrderHeader.load(purchaseOrderHeader);
            // The purchase order is reloaded before this check; an approval date other than the
            // system maximum date together with an approval user means someone else already
            // approved it, so approval stops with RecordChangedException carrying who and when.
            if (ABSDateUtils.compareSQLDates(new java.util.Date(purchaseOrderHeader.getApprovalDate().getTime()), new java.util.Date(ABSDateUtils.getABSMaxDate().getTime())) != 0
                        && purchaseOrderHeader.getApprovalUser_id() > 0) {
                POUpdateInfo poUpdateInfo = new POUpdateInfo(purchaseOrderHeader.getApprovalUser_id(), new Timestamp(purchaseOrderHeader.getApprovalDate().getTime()));
                throw new RecordChangedException(poUpdateInfo);
            }
            // Supplier type 0 forces every passive-stock line into the quality grade for new
            // garments instead of the grade on the line; the same test is repeated per line below.
            if (purchaseOrderHeader.getSupplier().getSupplierType() == 0) {
                qualityGradeNew = getQualityGradeForNewGarment();
            }
            // A failure reading AUTOMPROCINTPO is passed to the exception handler and the value
            // stays 0, which selects the ordinary "10" status path.
            int useAutomProcIntPO = 0;
            try {
                useAutomProcIntPO = systemSettingsAndModulesMgr.getIntSettingValue("AUTOMPROCINTPO");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            BusinessUnit poBu = new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID());
            pdBusinessUnit.load(poBu);
            String buCode = poBu.getCode();
            // The order number comes from a sequence named per business unit code, so each
            // business unit numbers its purchase orders independently; the business unit must be
            // loaded first to know that code.
            try {
                purchaseOrderHeader.setPurchaseOrderNumber(pdPurchaseOrderHeader.getSequenceNextVal("SEQ_PURCHASEORDER_" + buCode));
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            // With AUTOMPROCINTPO equal to 2 and order type 1 the order gets status "20" and
            // export date and user are filled in at approval; any other combination gets status
            // "10" and leaves the export fields untouched.
            statusID = -1;
            //con procesamiento totalmente automatico y PO de tipo 1 se marca ademas como exportada
            if (useAutomProcIntPO == 2 && purchaseOrderHeader.getPurchaseorderType() == 1) {
                statusID = appServerCache.getStatusID("PO", "20", getSession().getLocale());
                purchaseOrderHeader.setExportDate(Date.valueOf(LocalDate.now()));
                purchaseOrderHeader.setExportUser_id(getSession().getSysUserProfile().getID());
            } else {
                statusID = appServerCache.getStatusID("PO", "10", getSession().getLocale());
            }
            purchaseOrderHeader.setStatus(new Status(statusID));
            purchaseOrderHeader.setApprovalDate(Date.valueOf(LocalDate.now()));
            purchaseOrderHeader.setApprovalUser_id(getSession().getSysUserProfile().getID());
            purchaseOrderHeader.setPlantCompany(plantCompany);
            // When no creation business unit is set, or its ID is zero or negative, the order's
            // own business unit is used.
            if (purchaseOrderHeader.getCreationBusinessUnit() == null || (purchaseOrderHeader.getCreationBusinessUnit() != null && purchaseOrderHeader.getCreationBusinessUnit().getID() <= 0)) {
                purchaseOrderHeader.setCreationBusinessUnit(new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID()));
            }
            // The header is stored before the lines are processed, so the number, status and
            // approval data are saved even when a line later fails.
            pdPurchaseOrderHeader.store(purchaseOrderHeader);
            if (purchaseOrderHeader.getAllPurchaseOrderLines() != null) {
                //los ordeno por id aumentando para que siempre se procesen por orden de alta
                purchaseOrderHeader.getAllPurchaseOrderLines().sort(Comparator.comparing(PersistentObject::getID));
                // Lines are sorted by ascending ID so they are always handled in creation order,
                // which fixes the order of the line numbers handed out below.
                Iterator it = purchaseOrderHeader.getAllPurchaseOrderLines().iterator();
                // Line numbers continue from the current highest; for example lines numbered 3 and
                // 7 plus one unnumbered line become 8, 9 and 10 in ID order. With no numbered
                // lines the count starts at 1.
                long lineNumberMax = purchaseOrderHeader.getAllPurchaseOrderLines()
                        .stream()
                        .mapToLong(p -> p.getLineNumber())
                        .max()
                        .orElse(0);
                while (it.hasNext()) {
                    PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine) (it.next());
                    // Only products that record passive stock touch the per-grade stock
                    // reservation; every line still updates work orders below.
                    if (purchaseOrderLine.getProduct().isRecordPassiveStock()) {
                        // Without a customer on the order the stock definition is looked up with
                        // customer ID -1 and not customer-owned.
                        long customerID = -1;
                        boolean customerOwned = false;
                        if (purchaseOrderHeader.getCustomer() != null) {
                            customerID = purchaseOrderHeader.getCustomer().getID();
                            customerOwned = true;
                        }
                        long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(purchaseOrderHeader.getStockRoom().getID(),
                                purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), customerID, customerOwned, true, purchaseOrderHeader.getSupplier().getID());
                        long stockReservationPerGradeID = 0;
                        // No existing reservation row for this stock definition and grade leaves
                        // the ID at 0, which later means create instead of store.
                        try {
                            long qualityGradeID = purchaseOrderLine.getQualityGrade().getID();
                            if (purchaseOrderHeader.getSupplier().getSupplierType() == 0) {
                                qualityGradeID = qualityGradeNew.getID();
                            }
                            stockReservationPerGradeID = HelperService.getIDByCode("STOCKRESERVATIONPERGRADE",
                                    "STOCKRESERVATIONPERGRADE_ID", "STOCKDEFINITIONPERITEM_ID",
                                    Long.valueOf(stockDefinitionPerItemID), "QUALITYGRADE_ID",
                                    Long.valueOf(qualityGradeID));
                        } catch (ExhaustedResultSetException e) {
                            stockReservationPerGradeID = 0;
                        }
                        StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);
                        stockReservationPerGrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
                        if (purchaseOrderHeader.getSupplier().getSupplierType() == 0) {
                            stockReservationPerGrade.setQualityGrade(new QualityGrade(qualityGradeNew.getID()));
                        } else {
                            stockReservationPerGrade.setQualityGrade(new QualityGrade(purchaseOrderLine.getQualityGrade().getID()));
                        }
                        // An existing row keeps its loaded quantities; a new row starts its
                        // reserved and non-unique counts at zero before the ordered quantities are
                        // added.
                        if (stockReservationPerGradeID > 0) {
                            //si ya existia me traigo datos
                            pdStockReservationPerGrade.loadInfo(stockReservationPerGrade);
                        } else {
                            //si no existia valores a cero
                            stockReservationPerGrade.setQtyUniqueReserved(0L);
                            stockReservationPerGrade.setQtyNonUniqueReserved(0L);
                            stockReservationPerGrade.setQtyUniqueWithModifReserved(0L);
                            stockReservationPerGrade.setQtyNonUnique(0L);
                        }
                        // Ordered and direct-issue quantities are added to the unique or the
                        // non-unique counters depending on the line, never both.
                        if (purchaseOrderLine.isUniqueitem()) {
                            stockReservationPerGrade.setQtyUniqueOrdered(stockReservationPerGrade.getQtyUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
                            stockReservationPerGrade.setQtyUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
                        } else {
                            stockReservationPerGrade.setQtyNonUniqueOrdered(stockReservationPerGrade.getQtyNonUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
                            stockReservationPerGrade.setQtyNonUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyNonUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
                        }
                        if (stockReservationPerGradeID > 0) {
                            pdStockReservationPerGrade.store(stockReservationPerGrade);
                        } else {
                            pdStockReservationPerGrade.create(stockReservationPerGrade);
                        }
                    }
                    // Work orders linked to this line are updated for every line, whether or not
                    // the product records passive stock.
                    pdWorkOrder.updateForPurchaseOrderApproval(purchaseOrderLine.getID());
                    //si hay modulo financial interface de pedidos, asigno el num linea ordenado
                    if(hasFinInterfacePos){
                        purchaseOrderLine.setLineNumber(++lineNumberMax);
                        genericStore(purchaseOrderLine);
                    }
                }
                //si tiene compras avanzadas
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
                    processReplenishmentWO(purchaseOrderHeader);    
                }
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
     /**
      * Puts the quantity generated for the order on its replenishment work order lines and, when
      * the order ships to a stockroom, moves those replenishments to that stockroom.
      */
     private void processReplenishmentWO(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException{
        //si tiene modulo de compras avanzadas, pongo cantidad en recepcion de las lineas de WO de tipo replenishment de la PO
        PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
        purchaseOrderProcessing.putGeneratedDiffPurchaseOrderQuantityOnReplenishment(purchaseOrderHeader.getID());
        
        // Si la PO se envia a un almacen, se mueve el replenishment a ese almacen
        if (purchaseOrderHeader.getShipTo() == 1
                && purchaseOrderHeader.getShipToStockroom() != null) {
            //busco replenishments de los prodruct del pdo con necesidad de enviar al designado
            List<WorkOrderLine> replWOLines = pdWorkOrderLine.getReplenishmentForPOHOrderingStockroom(purchaseOrderHeader.getID());
            WorkOrderReplenismentProcessing workorderReplenismentProcessing = Main.getBean(WorkOrderReplenismentProcessing.class);
            workorderReplenismentProcessing.moveReplenishmentToPOShipToStockroom(purchaseOrderHeader.getShipToStockroom().getID(), replWOLines);
        }
    }
    /**
     * Método que aprueba la purchaseOrder, la envía por fichero y la confirma.
     * @param purchaseOrderHeader PO a aprobar
     * @throws ServerArchipelException 
     */
    public void approveInternalPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
        try {
            //guardamos la fecha de confirmacion recibida antes de aprobar y enviar
            Date confirmationDate = purchaseOrderHeader.getConfirmDate();
            approvePurchaseOrder(purchaseOrderHeader);
            ArrayList poList = new ArrayList();
            poList.add(purchaseOrderHeader);
            sendPurchaseOrdersByFile(null, poList, false, null);
            //ponemos la fecha de confirmacion a la recibida
            purchaseOrderHeader.setConfirmDate(confirmationDate);
            // A Kardex Shuttle export failure is only logged and does not stop confirmation.
            try {
                if (hasModuleKARDEXSHUTTLE()) {
                    exportKardexShuttle(purchaseOrderHeader);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }

            confirmPurchaseOrder(purchaseOrderHeader);
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    public boolean hasModuleKARDEXSHUTTLE() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.KARDEXSHUTTLE);
    }

    private boolean hasModuleAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }
    
    
    /**
     * Se encarga de hacer los create de la conversions
     *
     * @param wi la wearerInventory a convertir
     * @param destSize el tamaño al que se convierte
     * @param destEmblemTemplate la posible plantilla de emblema del SO de destino
     * @param newCustomerID el cliente destino de la conversion
     * @param pc_to la productConversion de la conversion
     * @param newWE la wearerEmployment del cliente destino al que se convierte
     * @param newWearerInventories la lista creada a la que se le AGREGARÁ la nueva wearerinventory de destino
     * @throws ServerArchipelException
     * @see PDPhaseOutWearerInventory
     */
    public void createWIConversion(WearerInventory wi, SizeDefinition destSize, EmblemTemplate destEmblemTemplate, long newCustomerID, ProductConversion pc_to, WearerEmployment newWE, ArrayList newWearerInventories) throws ServerArchipelException {
        try {
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), newCustomerID,
                    wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());

            ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(plpc.getID(), pc_to.getID());
            //creo la product de destino

            WearerInventory wiConv = (WearerInventory) wi.makeCopy();
            wiConv.setProduct(pc_to.getDestinationProduct());
            wiConv.setWearerEmployment(newWE);
            wiConv.setSizeDefinition(destSize);
            wiConv.setFinishingMethod(pcl.getDestinationPLPC().getFinishingMethod());
            wiConv.setMaxInventory(0);
            wiConv.setMaxFreeOfCharge(0);
            wiConv.setCircInventory(0);
            wiConv.setFreeOfChargeQty(0);
            wiConv.setChangesPerWeek(0);
            wiConv.setReturnedQty(0);
            wiConv.setDateActive(Date.valueOf(LocalDate.now()));
            // An emblem template passed in wins over the one defined by the product conversion.
            wiConv.setEmblemTemplate(destEmblemTemplate != null ? destEmblemTemplate : pc_to.getDestinationEmblemTemplate());

            long idWICOnv = -1;
            // On a unique-constraint clash the existing ID is looked up into idWICOnv, but wiConv
            // itself keeps no new ID and is still added to the list.
            try {
                wiConv.setID(pdWearerInventory.create(wiConv));
            } catch (Exception e) {
                if (e instanceof UniqueConstrainedException) {
                    idWICOnv = pdWearerInventory.getWearerInventoryID(newWE.getID(), (pc_to.getDestinationProduct()).getID(), destSize.getID());
                }
            }

            newWearerInventories.add(wiConv);

            //Creation of the trace between originWI and destWI
            ProductConversionSize newPcs = null;
            // The source size conversion is kept only when its destination size equals the source
            // size; otherwise the trace carries no size conversion.
            if (pc_to != null) {
                //busco la conversion del tamaño de origen
                ProductConversionSize pcs = pdProductConversionSize.getProductConversionSize(pc_to.getID(), wi.getSizeDefinition().getID());
                if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID()) {
                    newPcs = pcs; //solo si la DestinationSizeDefinition sea igual a la misma
                }
            }

            // The trace row uses the source inventory's ID; if it already exists it is reloaded
            // and repointed to the new inventory.
            PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
            phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
            phaseOutWearerInventory.setProductConversionSize(newPcs);
            try {
                pdPhaseOutWearerInventory.create(phaseOutWearerInventory);
            } catch (Exception e) {
                if (e instanceof UniqueConstrainedException) {
                    //en caso de que exista lo acualizo
                    pdPhaseOutWearerInventory.load(phaseOutWearerInventory);
                    phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
                    phaseOutWearerInventory.setProductConversionSize(newPcs);
                    pdPhaseOutWearerInventory.store(phaseOutWearerInventory);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    public Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException {
        return pdFlag.getFlagForAutomaticFlagID(autoFlagID);
    }

   
    public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesWeight(woID);
    }

   
    public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderTransportCosts(woID, plantID);
    }

  
    public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date date) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderDeliveryTermUnitPrice(woID, weight, date);
    }

 
    public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesTotalAmount(woID);
    }

   
    public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesTotalDiscount(woID);
    }

    public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesEmblemTotalAmount(woID);
    }

 
    public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesEmblemTotalDiscount(woID, plantID);
    }

  
    /**
     * Rebuilds the back order for one work order line: its reservations and back order entries are
     * removed first so the generator adds them fresh rather than twice.
     */
    public void putWOLReservationsInBackOrder(WorkOrderLine wol) throws ServerArchipelException {
        //reinicializo atributos
        ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
        //cargar wo                
        WorkOrder wo = wol.getWorkOrder();
        //de paso la cargo para que la tenga disponible
        pdWorkOrder.loadInfo(wo);
        //primero borro reservas que tenga wol
        pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(wol.getID());
        //borro del backorder wol
        pdBackOrderWOL.deleteBackOrderWOLForWOL(wol.getID());
        //añado a backorder wol
        workOrderGenerator.processBackOrderWOlForDirectPO(wo, wol, reserve);
    }

    //pone las reservas del emblema de la WOLE en el back order
    public void putWOLEmblemReservationsInBackOrder(WorkOrderLineEmblem wole) throws ServerArchipelException {
        ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
        // Same rebuild for an emblem line; old reservations and back order rows are removed before
        // the new entry.
        BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
        //primero borro reservas que tenga wole
        reserve.deleteWorkOrderLineEmblemReservation(wole.getID());
        //borro del backorder wole
        pdBackOrderWOLE.deleteBackOrderWOLEmblemForWOLE(wole.getID());
        //añado a backorder wole
        WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(wole.getID());
        ArrayList stockrooms = reserve.getStockroomsForEmblemProcessing(workorder);
        StockRoom purchaseStockroom = reserve.getPurchaseStockroomForEmblemProcessing(stockrooms);
        Product product = reserve.getProductForEmblemProcessing(wole);
        // Without a product or size for the emblem the method stops after the deletions, leaving
        // the emblem line with no reservation and no back order.
        if (product == null) {
            return;
        }
        SizeDefinition size = reserve.getSizeForEmblemProcessing(wole);
        if (size == null) {
            return;
        }
        QualityGrade qg = reserve.getQualityGradeForEmblemProcessing();
        // The reservation is taken in the purchase stockroom, non-unique, with customer ID 0.
        StockReservationPerGrade srpg = reserve.getSRGForReservation(purchaseStockroom.getID(), product.getID(),
                size.getID(), false, 0L, qg.getID());

        backOrderProcessing.synchronizeBackOrderWOLE(false, wole.getID(), srpg, wole.getQtyRequested(), qg);
    }

    public void processWearerBudget(WorkOrderLine prevWol, WorkOrderLine wol) throws ServerArchipelException {
        boolean hasWearerGarmentBudgetModule = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        //si el customer es null paso de largo
        if (hasWearerGarmentBudgetModule && wol.getWorkOrder().getCustomer() != null
                && wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()) {
            //cargo wo
            pdWorkOrder.load(wol.getWorkOrder());
            //si el cliente es a presupuesto
            if (wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()
                    && wol.getWorkOrder().getWearerEmployment() != null
                    && prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
                Date currentDate = Date.valueOf(LocalDate.now());
                long wearerActBudget[] = new long[4];
                //obtengo el presupuesto actual del ca
                wearerActBudget = pdWearerEmployment.getWearerActualBudget(wol.getWorkOrder().getWearerEmployment().getID(),
                        currentDate, currentDate);
                WearerBudgetTransaction wbt = new WearerBudgetTransaction();
                wbt.setWearerEmployment(wol.getWorkOrder().getWearerEmployment());
                wbt.setTransactionDate(currentDate);
                //el budget es el valor que tenga el presupuesto total
                wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
                // ajuste de la reserva por la diferencia de cantidad cancelada
                wbt.setReservedAdjustment(-1 * (wol.getQuantityCancelled() - prevWol.getQuantityCancelled()) * wol.getWearerGarmentBudgetValue());
                //lo reservado será lo redeuccion y lo aactual
                wbt.setActualReserved(wearerActBudget != null ? (int) wearerActBudget[2] + wbt.getReservedAdjustment() : wbt.getReservedAdjustment());
                //si es negativo que sea 0
                if (wbt.getActualReserved() < 0) {
                    wbt.setActualReserved(0);
                }
                wbt.setOrigin((byte) 7);
                //numero de la WO
                wbt.setWorkWorderNumber(wol.getWorkOrder().getWorkOrderNumber());
                wbt.setProduct(wol.getProduct());
                // A zero adjustment, such as a budget value of 0, creates no transaction.
                if (wbt.getReservedAdjustment() != 0) {
                    pdWearerBudgetTransaction.create(wbt);
                }
            }
        }
    }
}
