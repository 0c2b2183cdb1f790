/*
 * Records weighing transactions and keeps the containers tied to them up to date.
 * createSoilCreditWeighingTransaction branches on whether a container is attached. With one, the
 * container's content bundles are deleted and the container is reloaded, moved to a new stay with
 * its distribution point cleared, scanned and disconnected from its workstation. When the
 * container billing module is active, rent and return fees are also updated. Both branches end in
 * createWeighingTransaction, which picks a distribution point, derives the delivery date from
 * route planning, stamps today's date and the session business unit, and negates credit weights
 * before storing. Cancel, modify and remove-contents work on records that already exist.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.dal.delivery.PDWorkstationContainer;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class WeighingTransactionService extends GenericService {


    private AppServerCache appServerCache;
    private PDContainer pdContainer;
    private PDContainerScan pdContainerScan;
    private PDContainerContentBundle pdContainerContentBundle;
    private PDWorkstationContainer pdWorkstationContainer;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDDistributionPoint pdDistributionPoint;
    private ContainerBillPerCustomerProcessing containerBillPerCustomerProcessing;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDWeighingTransaction pdWeighingTransaction;

    /**
     * Returns the ID produced by pdWeighingTransaction.create. A null container goes straight to
     * createWeighingTransaction with no previous distribution point, so the department's first
     * active point is used.
     */
    public long createSoilCreditWeighingTransaction(WeighingTransaction weighingTransaction) throws ServerArchipelException {
        if (weighingTransaction.getContainer() != null) {
            return createWeighingTransactionForUniqueContainer(weighingTransaction);
        } else {
            return createWeighingTransaction(weighingTransaction, null);
        }
    }

    private long createWeighingTransactionForUniqueContainer(WeighingTransaction weighingTransaction) throws ServerArchipelException {
        // Only the container's ID is needed here, so this runs before the container is loaded.
        pdContainerContentBundle.deleteContainerContentBundleForContainer(weighingTransaction.getContainer().getID());

        Container container = weighingTransaction.getContainer();
        pdContainer.loadInfo(container);
        // The distribution point must be read here, because updateContainer sets it to null.
        // Reading it afterwards would always pass null and lose the previous point.
        DistributionPoint lastDistributionPoint = container.getDistributionPoint();
        updateContainer(container);
        // The scan is made from the container after it has been stored with its new stay and with
        // no distribution point.
        createContainerScan(container, getTransactionTypeForContainerScan(weighingTransaction));
        pdWorkstationContainer.disconnectContainerFromWorkstation(container.getID());
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            containerBillPerCustomerProcessing.updatePreviousContainerRent(container.getID(), false);
            containerBillPerCustomerProcessing.createReturnFeeForPreviousDelivery(container.getID(), false);
        }

        // create weighing transaction
        return createWeighingTransaction(weighingTransaction, lastDistributionPoint);
    }

    /**
     * Equal tare and gross give 511, and any difference gives 510. For example, tare 2.0 and gross
     * 7.5 give 510. The comparison is exact on doubles.
     */
    private static long getTransactionTypeForContainerScan(WeighingTransaction weighingTransaction) {
        // scan type depends on whether tare and gross weight are equal
        return (weighingTransaction.getTareWeight() == weighingTransaction.getGrossWeight() ? 511 : 510);
    }

    /**
     * A containerID of zero or less cancels only the transaction. Otherwise the container is
     * reloaded and a scan with transaction type 0 is stored.
     */
    public void cancelWeighingTransaction(long weighingTransactionID, long containerID) throws ServerArchipelException {
        pdWeighingTransaction.cancelWeighingTransaction(weighingTransactionID);
        if (containerID > 0) {
            // create containerScan
            Container container = new Container(containerID);
            pdContainer.loadInfo(container);
            createContainerScan(container, 0);
        }
    }

    /**
     * A missing distribution point is filled with the department's first active one and stays null
     * if the lookup returns zero or less. Unlike getFirstDistributionPoint, a lookup exception
     * propagates here.
     */
    public void modifyWeighingTransaction(WeighingTransaction weighingTransaction) throws ServerArchipelException {
        // get first active distribpoint of same department as soil selected
        if (weighingTransaction.getDistributionPoint() == null) {
            long distribPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(weighingTransaction.getDepartment().getID(), true);
            if (distribPointID > 0) {
                weighingTransaction.setDistributionPoint(new DistributionPoint(distribPointID));
            }
        }
        // A parent updates both its own parent-level fields and its children. A child only has its
        // weighing category column rewritten.
        if (isParentWeighingTransaction(weighingTransaction)) {
            pdWeighingTransaction.updateParentWeighingTransactions(weighingTransaction);
            pdWeighingTransaction.updateChildrenWeighingTransactions(weighingTransaction);
        } else {
            pdWeighingTransaction.updateColumn("WEIGHINGTRANSACTION", "WEIGHINGCATEGORY_LINK_ID", weighingTransaction.getID(), weighingTransaction.getWeighingCategory().getID());
        }
    }

    /**
     * A transaction is a parent when its parent link points to itself. The parent link must be
     * non-null.
     */
    private static boolean isParentWeighingTransaction(WeighingTransaction weighingTransaction) {
        return weighingTransaction.getID() == weighingTransaction.getParentWeighingTransaction().getID();
    }

    /**
     * Adds two extraction children to the loaded parent. The first, with -1, keeps the parent's
     * category; the second moves to newWeighingCategoryID. For a non-credit parent and grossWeight
     * 12.0 they get -12.0 and +12.0, which sum to zero. For a credit parent the signs are swapped.
     */
    public void removeContents(long parentWeighingTransactionID, double grossWeight, long newWeighingCategoryID) throws ServerArchipelException {
        WeighingTransaction parentWeighingTransaction = new WeighingTransaction(parentWeighingTransactionID);
        pdWeighingTransaction.loadInfo(parentWeighingTransaction);
        createWeighingTransactionForRemoveContents(grossWeight, parentWeighingTransaction, -1);
        createWeighingTransactionForRemoveContents(grossWeight, parentWeighingTransaction, newWeighingCategoryID);
    }

    /**
     * Tare is zeroed so that gross holds the full signed amount. The sign is +1 for a positive
     * category ID and -1 otherwise, and is negated for credit parents to match the negative
     * weights stored for credits. If newWeighingCategoryID is zero or less, the copied category is
     * kept.
     */
    private void createWeighingTransactionForRemoveContents(double grossWeight, WeighingTransaction parentWeighingTransaction, long newWeighingCategoryID) throws ServerArchipelException {
        WeighingTransaction newWeighingTransaction = (WeighingTransaction) parentWeighingTransaction.makeCopy();
        newWeighingTransaction.setTareWeight(0.0);
        int sign = (newWeighingCategoryID > 0) ? 1 : -1;
        if (parentWeighingTransaction.getWeighingTransactionType() == WeighingTransaction.WEIGHINGTRANSACTIONTYPE_CREDIT) {
            sign = -sign;
        }

        newWeighingTransaction.setGrossWeight(sign * grossWeight);
        newWeighingTransaction.setWeighingTransactionType(WeighingTransaction.WEIGHINGTRANSACTIONTYPE_EXTRACTION);
        // The parent is linked through a new object carrying only its ID, not the loaded instance.
        newWeighingTransaction.setParentWeighingTransaction(new WeighingTransaction(parentWeighingTransaction.getID()));
        if (newWeighingCategoryID > 0) {
            newWeighingTransaction.setWeighingCategory(new WeighingCategory(newWeighingCategoryID));
        }
        pdWeighingTransaction.create(newWeighingTransaction);
    }

    /**
     * The previous point is reused only when a container is present, a previous point exists and,
     * once loaded, its department equals the transaction's. For example, last point in department
     * 4 and transaction in department 4 keeps that point; department 5 falls back to the first
     * active point of 5, which may be null. Any point already set on the transaction is
     * overwritten.
     */
    private long createWeighingTransaction(WeighingTransaction weighingTransaction, DistributionPoint lastDistributionPoint) throws ServerArchipelException {
        if (weighingTransaction.getContainer() != null && lastDistributionPoint != null) {
            pdDistributionPoint.loadInfo(lastDistributionPoint);
        }
        if (weighingTransaction.getContainer() != null && lastDistributionPoint != null && lastDistributionPoint.getDepartment().getID() == weighingTransaction.getDepartment().getID()) {
            // set same distributionpoint as last
            weighingTransaction.setDistributionPoint(lastDistributionPoint);
        } else {
            // get first active distribpoint of same department as soil selected
            weighingTransaction.setDistributionPoint(getFirstDistributionPoint(weighingTransaction.getDepartment().getID()));
        }
        // -1 tells getNextDeliveryDate that no distribution point exists.
        long distributionPointID = (weighingTransaction.getDistributionPoint() != null ? weighingTransaction.getDistributionPoint().getID() : -1);

        weighingTransaction.setDeliveryDate(getNextDeliveryDate(weighingTransaction.getCustomer().getID(), weighingTransaction.getDepartment().getID(), distributionPointID));
        weighingTransaction.setWeighingDate(Date.valueOf(LocalDate.now()));
        weighingTransaction.setBusinessUnit(getSession().getCurrentBusinessUnit());

        // Credits are stored negated, so tare 2 and gross 10 become -2 and -10. removeContents
        // flips its signs for credit parents to stay consistent with this.
        if (weighingTransaction.getWeighingTransactionType() == WeighingTransaction.WEIGHINGTRANSACTIONTYPE_CREDIT) {
            weighingTransaction.setTareWeight(-1d * weighingTransaction.getTareWeight());
            weighingTransaction.setGrossWeight(-1d * weighingTransaction.getGrossWeight());
        }
        return pdWeighingTransaction.create(weighingTransaction);
    }

    /**
     * The first active distribution point of the department. A lookup failure is logged and treated
     * as having no distribution point, so weighing continues.
     */
    private DistributionPoint getFirstDistributionPoint(long departmentID) {
        try {
            long firstDistributionPointOfDepartment = pdDistributionPoint.getFirstDistributionPointOfDepartment(departmentID, true);
            // An ID of zero or less means none was found and is returned as null.
            return firstDistributionPointOfDepartment > 0 ? new DistributionPoint(firstDistributionPointOfDepartment) : null;
        } catch (ServerArchipelException e) {
            logger.debug("First active distribution point of department not found", e);
            return null;
        }
    }

    private void createContainerScan(Container container, long transactionType) throws ServerArchipelException {
        ContainerScan scan = container.makeScan(getSession().toUserSession(), transactionType);
        pdContainerScan.create(scan);
    }

    /**
     * Current stay and business unit are moved into their previous fields and replaced by the
     * cached stay for arguments 2 and 10 and the session business unit. With a distribution point
     * set, it becomes the last distribution point, and the days between today and the last
     * out-scan date are added to the previous days-at-customer count. The point is then cleared
     * and the container stored.
     */
    private void updateContainer(Container container) throws ServerArchipelException {
        container.setPrevStay(container.getStay());
        container.setStay(new Stay(appServerCache.getStayID(2, 10, Locale.getDefault())));
        container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
        container.setLastBusinessUnit(container.getBusinessUnit());
        container.setBusinessUnit(getSession().getCurrentBusinessUnit());
        if (container.getDistributionPoint() != null) {
            container.setLastDistributionPoint(container.getDistributionPoint().makeDistributionPointLink());
            container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev() +
                    ABSDateUtils.getNoDaysInBetween(Date.valueOf(LocalDate.now()), container.getLastOutScanDate()));
        }

        container.setDistributionPoint(null);
        pdContainer.store(container);
    }

    private Date getNextDeliveryDate(long customerID, long departmentID, long distributionPointID) throws ServerArchipelException {
        long plantID = getSession().getCurrentPlantID();
        // Without a distribution point the delivery point is -1.
        long deliveryPointID = distributionPointID > 0 ? pdDistributionPoint.getDeliveryPointForDistributionPoint(distributionPointID) : -1;
        // The route lookup uses the current plant, today as start date and fixed arguments 1, -1
        // and "N". The route's planned out date becomes the delivery date.
        UniqueItemRoute uir = pdUniqueItemRoute.determineDeliveryDateRouteSoil(plantID, customerID, deliveryPointID, departmentID, 1, Date.valueOf(LocalDate.now()), -1, distributionPointID, "N");
        return uir.getPlannedOutDate();
    }

}
