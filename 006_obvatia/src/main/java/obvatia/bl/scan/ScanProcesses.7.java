package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ScanProcesses extends ScanProceduresHelper {

    private AppServerCache 					appServerCache;
    private	SystemSettingsAndModulesMgr		systemSettingsAndModulesMgr;

    /**
     * Process container in-scan
     * @param inScanActionTypeID
     * @param tareWeight
     * @param container
     * @throws ServerArchipelException
     */
    public void processContainerInScan(long inScanActionTypeID, double tareWeight, Container container) throws ServerArchipelException{
        // One timestamp is shared by the stay change date and the last in-scan date, so both carry
        // exactly the same value.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        Stay atPlant = new Stay(appServerCache.getStayID(2, 10, getSession().getLocale()));

        // The current business unit is kept as the last one before being replaced by the session's
        // unit, so the order of these two calls matters.
        container.setLastBusinessUnit(container.getBusinessUnit());
        container.setBusinessUnit(getSession().getCurrentBusinessUnit());

        if (container.getDistributionPoint() != null) {
            DistributionPointLink lastDistPoint = new DistributionPointLink(container.getDistributionPoint().getID());
            container.setLastDistributionPoint(lastDistPoint);

            if (container.getLastOutScanDate() != null) {
                // Adds the days between the last out-scan and today to the running total at the
                // customer. An out-scan three days ago on a container already holding 10 days
                // gives 13. This runs only while a distribution point is still set, that is before
                // it is cleared below.
                container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev() + ABSDateUtils.getDaysBetween(Date.valueOf(LocalDate.now()), new Date(container.getLastOutScanDate().getTime())));
            }
        }

        // Cleared after the days are counted and the last distribution point is saved. Clearing it
        // earlier would skip both steps.
        container.setDistributionPoint(null);

        container.setPrevStay(container.getStay());
        container.setStay(atPlant);
        container.setStayChangeDate(now);
        container.setLastInScanDate(now);

        container.setTareWeight(tareWeight);

        super.pdContainer.store(container);

        // Built after the store and after the stay, business unit and distribution point have been
        // updated, so the scan reflects the container's new state.
        ContainerScan contScan = container.makeScan(getSession().toUserSession(), inScanActionTypeID);

        // Compares the stay saved at line 61 with the at-plant stay. A container that was already
        // at the plant when scanned in gets no distribution point on its scan record, so only a
        // real return from a customer carries one.
        if(container.getPrevStay().getID() == atPlant.getID()) {
            contScan.setDistributionPoint(null);
        }
        super.pdContainerScan.create(contScan);

        // Rent and return fees for the previous delivery are updated only when the container
        // billing module is enabled. This runs after the container and its scan are stored.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            Main.getBean(ContainerBillPerCustomerProcessing.class).updatePreviousContainerRent(container.getID(), false);
            Main.getBean(ContainerBillPerCustomerProcessing.class).createReturnFeeForPreviousDelivery(container.getID(), false);
        }
    }

    /**
     * Process deposit stock scan. An accepted pool item that is still at stay (1, 20) is
     * registered as in-scan instead; other accepted items are moved to stay (1, 37).
     * A rejected item only gets a scan record.
     * @param uniqueItem
     * @param acceptItem
     * @param flags
     * @throws ServerArchipelException
     */
    private void processDepositStockScan(UniqueItem uniqueItem, ArrayList flags, boolean acceptItem) throws ServerArchipelException{
        if (acceptItem){
            // Only pool items (pool flag 1) that are still at stay (1, 20) take the in-scan path.
            // That path commits and returns, so no deposit scan is made for them.
            if (uniqueItem.getPoolItem() == 1 && (uniqueItem.getStay().getID() == appServerCache.getStayID(1, 20, getSession().getLocale()))) {
                registerInscanORPack(uniqueItem, 18);
                Transaction.commit();
                return;
            }else{
                // One timestamp is shared by the last scan date and the stay change date.
                Timestamp scanDate = Timestamp.valueOf(LocalDateTime.now());
                uniqueItem.setLastScanDate(scanDate);
                // The previous stay must be saved before the stay is overwritten below.
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItem.setStayChangeDate(scanDate);
                Stay stay = new Stay(appServerCache.getStayID(1, 37, getSession().getLocale()));
                uniqueItem.setStay(stay);
                // The scan is made before the item and its flags are stored. Its flags are set
                // from the updated list just before it is created.
                Scan depScan = uniqueItem.makeScan(getSession().toUserSession(), 62L);
                depScan.setReasonCode(null);
                depScan.setDaysLate(0);
                if (uniqueItem.getUniqueItemRoute()!=null)
                    depScan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                pdUniqueItem.storeInfo(uniqueItem);

                if(uniqueItem instanceof UniqueItemNonPool)
                    pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) uniqueItem);
                // Loads the per-dialog flag options used by the lookup on the next line. The
                // rejected branch reads the same map without this call.
                this.getFlagsForMultipleDialogs();

                updateFlagsList(uniqueItem, flags, this.flagOptionsPerDialog.get("DepositStockScan"));
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
                depScan.setAllFlags(flags);
                pdScan.create(depScan);
            }
        }else{
            // A rejected item keeps its stay and stored info. Only a scan with no quality grade
            // and no reason code is recorded.
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            updateFlagsList(uniqueItem, flags, this.flagOptionsPerDialog.get("DepositStockScan"));
            scan.setAllFlags(flags);
            pdScan.create(scan);
        }
    }


    /**
     * Process a goodsreceipt with the given incoming BU and scan timestamp.
     * @param uniqueItem
     * @param incomingBU
     * @param importScanTimeStamp
     * @throws ServerArchipelException
     */
    public void processGDInScan(UniqueItem uniqueItem,
                                BusinessUnit incomingBU,
                                Timestamp importScanTimeStamp) throws ServerArchipelException{
        // A goods receipt is always accepted, with no flags, batch, product identifier or recovery
        // weight.
        processInScan(uniqueItem, null,true,incomingBU,importScanTimeStamp, null,null, 0.0d);
    }

    /**
     * Process uniqueItem inscan without incoming BU and scan timestamp.
     * @param uniqueItem
     * @param flags
     * @param acceptItem
     * @param batch
     * @throws ServerArchipelException
     */
    public void processInScan(UniqueItem uniqueItem, ArrayList flags, boolean acceptItem, CleanroomBatch batch, String productIdentifier, double weightOfRecovery) throws ServerArchipelException{

        // No incoming business unit or import timestamp is passed.
        processInScan(uniqueItem, flags, acceptItem, null,null, batch, productIdentifier , weightOfRecovery);
    }

    /**
     *  call processInScan with importPoolInscan flag set on false
     * @param uniqueItem
     * @param flags
     * @param acceptItem
     * @param incomingBU
     * @param importScanTimeStamp
     * @param batch
     * @param productIdentifier
     * @param weightOfRecovery
     * @throws ServerArchipelException
     */
    private void processInScan(UniqueItem uniqueItem,
                               ArrayList flags, boolean acceptItem,
                               BusinessUnit incomingBU,
                               Timestamp importScanTimeStamp,
                               CleanroomBatch batch,
                               String productIdentifier,
                               double weightOfRecovery) throws ServerArchipelException {
        processInScan(uniqueItem, flags, acceptItem, incomingBU, importScanTimeStamp, false, batch, productIdentifier, weightOfRecovery);
    }

    /**
     * Process a goodsreceipt with the given incoming BU and scan timestamp.
     * Calls processInScan with the following flag set on false and both trailing ids set on -1.
     *
     * @param uniqueItem
     * @param flags
     * @param acceptItem
     * @param incomingBU
     * @param importScanTimeStamp
     * @param importPoolInscan
     * @param batch
     * @param productIdentifier
     * @param weightOfRecovery
     * @throws ServerArchipelException
     */
    public void processInScan(UniqueItem uniqueItem,
                              ArrayList flags,
                              boolean acceptItem,
                              BusinessUnit incomingBU,
                              Timestamp importScanTimeStamp,
                              boolean importPoolInscan,
                              CleanroomBatch batch,
                              String productIdentifier ,
                              double weightOfRecovery) throws ServerArchipelException {

        // Delegates with the extra boolean false and both trailing ids -1.
        processInScan(uniqueItem, flags, acceptItem, incomingBU, importScanTimeStamp, importPoolInscan, false, batch, productIdentifier, weightOfRecovery, -1L, -1L);
    }

}
