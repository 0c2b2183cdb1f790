package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements obvatia.bl.scan.IScanMgr {
    private PDUniqueItem pdUniqueItem;
    private PDWearerEmployment pdWearerEmployment;
    private PDWashingProcess pdWashingProcess;
    private PDProduct pdProduct;
    private PDStockRoomLocation pdStockRoomLocation;
    private PDStockRoom pdStockRoom;
    private PDReasonCode pdReasonCode;
    private PDColor pdColor;
    private PDFabric pdFabric;
    private PDQualityGrade pdQualityGrade;
    private PDUniqueBundle pdUniqueBundle;
    private PDUniqueBundleItemLink pdUniqueBundleItemLink;
    private PDUniqueItemEmblem pdUniqueItemEmblem;
    private PDEmblemTemplateLine pdEmblemTemplateLine;
    private PDStockQuantity pdStockQuantity;
    private UniqueItemLoadService uniqueItemLoadService;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public long getReportParamsForLeaseBuyOutReport(long wearerGroupID,
            boolean all, long minDepartment, long maxDepartment, boolean all2,
            long minWearer, long maxWearer, boolean all3, int minEmp,
            int maxEmp, boolean bAllFunctions, String minFunction, String maxFunction,
            boolean bAllProducts, String minProductShort, String maxProductShort,
            boolean bAllFinishingMethods, String minFinishingMethod, String maxFinishingMethod,
            boolean allFlags, String minFlag, String maxFlag) throws ServerArchipelException {
        boolean sqFreezeResidualValue = false;
        try {
            // If the setting cannot be read, the error is reported and the default false stays, so
            // residual values are recomputed.
            sqFreezeResidualValue = systemSettingsAndModulesMgr.getBooleanSettingValue("FREEZERESVALUEQUITWEARER");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Error",
                    this.getResourceBundle().getString("msgSQError_getting") + " FREEZERESVALUEQUITWEARER "
                            + this.getResourceBundle().getString("systemsetting_"), false, true);
        }
        ArrayList uniqueItems = this.pdUniqueItem.getAllForLeaseBuyOutReport(wearerGroupID,
                all, minDepartment, maxDepartment, all2, minWearer, maxWearer,
                all3, minEmp, maxEmp, bAllFunctions, minFunction, maxFunction,
                bAllProducts, minProductShort, maxProductShort,
                bAllFinishingMethods, minFinishingMethod, maxFinishingMethod,
                allFlags, minFlag, maxFlag);
        // -1 tells the caller that no items matched and no report parameters were created.
        if (uniqueItems == null || uniqueItems.isEmpty()) {
            return -1;
        }
        List<ReportParam> reportParams = new ArrayList<>();
        Iterator it = uniqueItems.iterator();
        while (it.hasNext()) {
            UniqueItem ui = (UniqueItem) it.next();
            double percentage = 0;
            double amount = 0;
            // When the setting is on, the residual value stored on the item is used as is;
            // otherwise it is recomputed as of today. The amount is the replacement price times
            // the percentage. Example: price 80 and 25 percent give 20.
            if (sqFreezeResidualValue) {
                percentage = ui.getResidualValue();
                amount = ui.getResidualValueAmount();
            } else {

                ScanProcedures sp = getScanProcedures();
                ArrayList resValues = sp.determineResidualValue(ui,
                        new java.sql.Date(System.currentTimeMillis()));
                // The percentage is taken from index 1 of the list returned by
                // determineResidualValue.
                percentage = (Double) resValues.get(1);
                double price = sp.getReplacementPriceForUI(ui,
                        new java.sql.Date(System.currentTimeMillis()));
                amount = (price * percentage) / 100;
            }
            String flagCode = "";
            if ((ui.getAllUniqueItemFlags()!=null) && (!ui.getAllUniqueItemFlags().isEmpty())) {
                // With all flags selected, the description of the first flag of the item is shown.
                // Otherwise it is the first flag whose code lies in the inclusive range
                // minFlag..maxFlag. A missing description leaves the text empty.
                if (allFlags) {
                    try{flagCode = ((Flag) ui.getAllUniqueItemFlags().get(0)).getDescription(getSession().getCurrentLanguage()).getDescription();}
                    catch(NullPointerException e){flagCode = "";}
                } else {
                    Iterator flagIt = ui.getAllUniqueItemFlags().iterator();
                    // The loop stops once a description is found. A flag in range whose
                    // description is missing or empty leaves flagCode empty, so later flags are
                    // still tried.
                    while (flagIt.hasNext() && "".equals(flagCode)) {
                        Flag flag = (Flag) flagIt.next();
                        if ((flag.getCode().compareTo(minFlag) >= 0)
                                && (flag.getCode().compareTo(maxFlag) <= 0)) {
                            try{flagCode = flag.getDescription(getSession().getCurrentLanguage()).getDescription();}
                            catch(NullPointerException e){flagCode = "";}
                        }
                    }
               }
            }
            // One report row per item: number5 holds the percentage, number3 the amount and the
            // string holds the flag text, which may be empty.
            ReportParam rp = new ReportParam(ui.getID());
            rp.setNumber5Value(percentage);
            rp.setNumber3Value(amount);
            rp.setStringValue(flagCode);
            reportParams.add(rp);
        }
        return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void buyOut(CallbackObject pl, ProductListPerCustomer plpc, ArrayList wearerinventories) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

            try {
                proxyPL.startProcess();
                // A product list for a customer takes priority; the wearer inventories are used
                // only when plpc is null and must then be non-null. The progress bar counts one
                // unit per inventory.
                if (plpc != null) {
                    proxyPL.setNoOfUnitsBar(1);
                    scanService.buyOut(proxyPL, plpc, null);
                } else {
                    proxyPL.setNoOfUnitsBar(wearerinventories.size());
                    Iterator it = wearerinventories.iterator();
                    while (it.hasNext()) {
                        WearerInventory wi = (WearerInventory) it.next();
                        scanService.buyOut(proxyPL, null, wi);
                        proxyPL.incrementBar();
                    }
                }
            } finally {
                proxyPL.endProcess(getSession());
            }
    }

    @Override
    public CheckUniqueItemValue checkIDCodeForCorrectionUnique(
            String IDCode, long currentProductID, long currentSizeID, long currentQualityGradeID, int displKind, long currentLocationID) throws ServerArchipelException {
        try {
            return getScanProcedures().checkIDCodeForCorrectionUnique(IDCode, currentProductID, currentSizeID, currentQualityGradeID, displKind, currentLocationID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any failure the error is reported and a result with value 1 is returned instead
            // of an exception.
            CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();
            checkUniqueItemValue.setValue(1);
            return checkUniqueItemValue;

        }

    }

    @Override
    public StockRoomLocation getCurrentStockRoomLocation() {
        return getScanProcedures().getCurrentStockRoomLocation();
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void processStockCorrectionUnique(long id, boolean stock, ReasonCode reason, StockQuantity sq, int qty) throws ServerArchipelException {

        try {
            getScanProcedures().processStockCorrectionUnique(id, stock, reason);
            // The stock quantity is only adjusted when one is given and the difference is
            // non-zero.
            if (sq != null && qty != 0) {
                pdStockQuantity.updateStockDifference(sq, qty);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public void ragUniqueItemFromStockCorrection(String idCode, RagReason ragReason, ReasonCode reason) throws ServerArchipelException {

        long itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCode);
        UniqueItem ui = null;
        // -1 means the code is not found on the current business unit, which is reported as an
        // exception naming the code and unit code.
        if (itemID != -1) {
            // The item is loaded as non-pool when a non-pool record exists for the id, and as pool
            // otherwise.
            if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) {
                ui = new UniqueItemNonPool(itemID);
            } else {
                ui = new UniqueItemPool(itemID);
            }
            pdUniqueItem.load(ui);
            // The location and its stock room are loaded only when the item has a location. Color,
            // fabric, washing process and quality grade are loaded always.
            if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                pdStockRoomLocation.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
                pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            }
            pdColor.loadInfo(ui.getProduct().getColor());
            pdFabric.loadInfo(ui.getProduct().getFabric());
            pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
            pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
            boolean isStockWithStandardSize = true;
            if (ui.getAllUniqueItemModifications() != null) {
                Iterator it = ui.getAllUniqueItemModifications().iterator();
                while (it.hasNext()) {
                    UniqueItemModification uim = (UniqueItemModification) it.next();
                    // One modification that is not stock with standard size is enough to pass true
                    // as the non-standard-size argument.
                    if (!uim.isStockWithStandardSize()) {
                        isStockWithStandardSize = false;
                    }
                }
            }
            getScanProcedures().ragUniqueItemFromStockCorrection(ui, ragReason, !isStockWithStandardSize, reason);
        } else {
            String msg = (this.getResourceBundle().getString("ID_Code") + " " + idCode + " " + this.getResourceBundle().getString("msgNotFoundOnBU")
                    + " " + this.getSession().getCurrentBusinessUnit().getCode());
            throw new ServerArchipelException(msg, msg);
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public void processUniqueBundle(long uniqueItemID, ArrayList scanFlagIDs, boolean setout, int amountUniqueBundleItemLinks, long stockRoomLocationID) throws ServerArchipelException {
        try {
            getScanProcedures().processUniqueBundle(uniqueItemID, scanFlagIDs, setout, amountUniqueBundleItemLinks, stockRoomLocationID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public String createBundle(String bundleCode, boolean generateBundleCode, int bundleLenght) throws ServerArchipelException {
        // When a code is generated, the passed bundleCode is ignored and the generated code is
        // returned.
        if (generateBundleCode) {
            bundleCode = this.scanService.generateIdCode(4);
        }
        getScanProcedures().createBundle(bundleCode, bundleLenght);
        return bundleCode;
    }

    @Override
    public PersistentObject getUnfinishedBundle() throws ServerArchipelException {
        try {
            // The unfinished bundle is looked up by the primary id "Dummy" plus the workstation
            // code within the current business unit. A lookup failure yields null, not an
            // exception.
            long id = HelperService.getIDByCode("UNIQUEBUNDLE", "UNIQUEBUNDLE_ID",
                    "PRIMARYID", ("Dummy" + this.getSession().getWorkstationCode()),
                    "BUSINESSUNIT_ID", this.getSession().getCurrentBusinessUnit().getID());
            UniqueBundle ub = new UniqueBundle(id);
            this.pdUniqueBundle.load(ub);
            return ub;
        } catch (ServerArchipelException e) {
            return null;
        }
    }

    @Override
    public void setCurrentUniqueBundle(UniqueBundle ub) throws ServerArchipelException {
        getScanProcedures().setCurrentUniqueBundle(ub);
    }

    @Override
    public ArrayList<BundleProduct> getAllBundleProducts(long customerID, long prodSizeID, boolean onlyAvailableForScan, String culture)
            throws ServerArchipelException {
        try {
             return this.pdProduct.getAllBundleProducts(customerID, prodSizeID, culture, onlyAvailableForScan);
        } catch (Exception e) {
            // On failure the error is only logged and an empty list is returned.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return new ArrayList<>();
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public ArrayList createBundles(String bundleCode, boolean generateBundleCode, int numberOfBundles
            , long customerID, long productShortID, long sizeID, long finishingMethodID, int barcodesPerPage, int docNoPerPage, ArrayList<BundleSortBoxContents> bsbcList)
            throws ServerArchipelException {
        return getScanProcedures().createBundles(bundleCode, generateBundleCode, numberOfBundles, customerID, productShortID
                , sizeID, finishingMethodID, barcodesPerPage, docNoPerPage, bsbcList);
    }

    @Override
    public ArrayList getAllUniqueBundleItemLinks(SelectionCriteria sc) throws ServerArchipelException {
        // Object caching is started on the transaction before the collection is read.
        Transaction.startCaching(CacheManager.OBJECTS);
        return this.pdUniqueBundleItemLink.getCollection(sc);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundleItemLink(long ID) throws ServerArchipelException {
        this.pdUniqueBundleItemLink.remove(ID);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundles(ArrayList uniqueBundles) throws ServerArchipelException {
        // The bundles are removed one by one by id; the list must not be null.
        Iterator it = uniqueBundles.iterator();
        while (it.hasNext()) {
            UniqueBundle ub = (UniqueBundle) it.next();
            this.pdUniqueBundle.remove(ub.getID());
        }
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public boolean attachMaxXXWashesFlag(long uniqueItemID, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().attachMaxXXWashesFlag(uniqueItemID, scanType);
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
     public List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialog(long uniqueItemID, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uniqueItemID, scanType);
     }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public void updateUniqueItemDepositStockLocation(long uiID, String depositStickerCode) throws ServerArchipelException, ScanException {
        getScanProcedures().updateUniqueItemDepositStockLocation(uiID, depositStickerCode);
    }

    @Override
    @AbsTransactional(throwToCaller=ScanException.class)
    public UniqueBundle getUniqueBundleForPoolOutScan(String IDCode, long customerID) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueBundleForPoolOutScan(getSession().getCurrentBusinessUnit().getID(), IDCode, customerID);
    }

    @Override
    @AbsTransactional(throwToCaller=ScanException.class)
    public UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(String idCode, long customerID) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueBundleForPoolOutScanCheckingBufferZone(getSession().getCurrentBusinessUnit().getID(), idCode, customerID);
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean waitForCommit) throws ServerArchipelException, ScanException {
        return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID, pnl, waitForCommit);
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean waitForCommit, long uniqueBundleID) throws ServerArchipelException, ScanException {
        return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID, pnl, waitForCommit, uniqueBundleID);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void updateMaxQuantityUniqueBundle(int quantity) throws ServerArchipelException {
        getScanProcedures().updateMaxQuantityUniqueBundle(quantity);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void createUniqueItemFromRag() throws ServerArchipelException {
        getScanProcedures().createUniqueItemFromRag();
    }

    @Override
    public ArrayList getUniqueItemEmblems(SelectionCriteria sc)throws ServerArchipelException {
        return this.pdUniqueItemEmblem.getCollectionForUI(sc);
    }

    @Override
    public ArrayList getAllUniqueItemEmblems(SelectionCriteria sc)throws ServerArchipelException {
        return this.pdUniqueItemEmblem.getCollection(sc);
    }


    @Override
    public ArrayList getUniqueIemEmblemsToAttachET(long ETID, long uItemID
            , boolean onlyNotAttached) throws ServerArchipelException {
        List etLines = this.pdEmblemTemplateLine.loadAllActive(ETID);
        ArrayList result;

        // No active lines on the template means nothing to attach; an empty list is returned
        // instead of null.
        if (etLines == null || etLines.isEmpty()) {
            return new ArrayList();
        }


        SelectionCriteria sc = new SelectionCriteria();
        // Both the template line and its emblem lines are loaded by active lines for the template
        // and by the item id.
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uItemID, 9);
        //always get all UiEmblemLines
        ArrayList uieLines = this.pdUniqueItemEmblem.getCollection(sc);
        // A null collection is treated as no emblems attached yet, so every template line counts 0
        // attached.
        if (uieLines == null) {
            uieLines = new ArrayList();
        }
        result = new ArrayList(etLines.size());
        Iterator it = etLines.iterator();
        while (it.hasNext()) {
            EmblemTemplateLine etl = (EmblemTemplateLine) it.next();
            Iterator itUIELines = uieLines.iterator();
            long attachedBeforeQty = 0;
            long uieID = -1L;

            while (itUIELines.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) itUIELines.next();
                if (uie.belongsTo(etl.getProduct(), etl.getSizeDefinition()
                        , etl.getDescription(), etl.getEmblemType())) {
                   // Of the matched lines, the id kept is that of the last one without a product;
                   // -1 if none had one, so the returned emblem is then a new record.
                   if (uie.getProduct() == null) {
                       uieID = uie.getID();
                   }
                   // Quantities of all matching lines add up. Example: two lines of 1 and 2 give 3
                   // already attached against the template line's per-garment quantity.
                   attachedBeforeQty += uie.getQuantity();
                   itUIELines.remove();
                }
            }
            // With onlyNotAttached, a template line that already has its requested quantity or
            // more is left out of the result entirely; without it, every active template line
            // yields one entry.
            if (onlyNotAttached && (attachedBeforeQty >= etl.getQtyPerGarment())){
                continue;
            }
            UniqueItemEmblem uie = new UniqueItemEmblem(uieID);
            uie.setEmblemTemplateLineID(etl.getID());
            uie.setWOEmblemLineID(-999);
            uie.setRequestedQty(etl.getQtyPerGarment());
            uie.setAttachedBeforeQty(attachedBeforeQty);
            // Quantity starts at 0 so nothing counts as attached until the caller fills in what is
            // actually attached now; the earlier total travels separately in attachedBeforeQty.
            uie.setQuantity(0);
            // Without a product there is no stock flag to read, so fromStock is false.
            uie.setFromStock(etl.getProduct() != null ? etl.getProduct().isRecordPassiveStock() : false);
            uie.setEmblemType(etl.getEmblemType());
            uie.setProduct(etl.getProduct());
            uie.setSizeDefinition(etl.getSizeDefinition());
            uie.setDescription(etl.getDescription());
            uie.setAttachDate( new java.sql.Date(System.currentTimeMillis()));
            uie.setEmblemTemplateLine(etl);
            result.add(uie);
        }
        return result;


    }

    @Override
    public ArrayList getUniqueIemEmblemsToAttachWOL(long woLineID, long uItemID) throws ServerArchipelException {
        return this.scanService.getUniqueIemEmblemsToAttachWOL(woLineID, uItemID);
    }

    /**
     * Attaches the list of UniqueItemEmblem objects to the UniqueItem having UIID uiID.
     * @param uiID UniqueItem ID.
     * @param reason ReasonCode.
     * @param uniqueItemEmblems List of UniqueItemEmblems whose quantities must be attached to the UniqueItem.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void processUniqueItemEmblems(long uiID, ReasonCode reason, ArrayList uniqueItemEmblems) throws ServerArchipelException {
        UniqueItem uniqueItem = this.uniqueItemLoadService.getUniqueItem(uiID);
        DistributionPoint dip = null;
        WearerEmployment wEmp = null;
        int status = 0;
        // For a non-pool item, the distribution point comes from the wearer employment, which is
        // loaded first. For a pool item it comes from the item itself with no employment. Status 1
        // is set for a free extra garment.
        if (uniqueItem instanceof UniqueItemNonPool) {
            wEmp = ((UniqueItemNonPool) uniqueItem).getWearerEmployment();
            this.pdWearerEmployment.loadRelatedInfo(wEmp);
            dip = wEmp.getDistributionPoint();
            if (((UniqueItemNonPool) uniqueItem).isFreeExtraGarment()) {
                status = 1;
            }
        } else if (uniqueItem instanceof UniqueItemPool) {
            dip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
        }
        if (reason != null) {
            this.pdReasonCode.loadInfo(reason);
            // A reason whose inventory trigger is 5 also sets status 1, whatever the item type.
            if (reason.getInventoryTrigger() == 5) {
                status = 1;
            }
        }
        getScanProcedures().updateUIEmblems(uniqueItemEmblems, uniqueItem,
                uniqueItem.getProduct(), null, uniqueItem.getCustomer(), dip,
                wEmp, reason, status, 1, 0L);
    }

    @Override
    public boolean hasAutoFlagDefined(long uItemID, int autoFlag) throws ServerArchipelException {
        List<UniqueItemFlag> flags = getAllUniqueItemFlags(uItemID, false);
        // No flags on the item, or no flag configured for this auto flag, means false.
        if (flags == null || flags.isEmpty()) {
            return false;
        }
        Flag f = appServerCache.getAutoFlag(autoFlag);
        if (f == null) {
            return false;
        }
        Iterator it = flags.iterator();
        while (it.hasNext()) {
            UniqueItemFlag uif = (UniqueItemFlag) it.next();
            // The item's flags are matched to the configured auto flag by id.
            if (uif.getID() == f.getID()) {
                return true;
            }
        }
        return false;
    }

}
