package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)

public class ScanProceduresHelper extends GenericScanProcedures {

    private DatabaseSettingsCache databaseSettingsCache;

    private void checkProcessingPlantDepartment(UniqueItem uniqueItem, Department dept) throws ServerArchipelException, ScanException {
        // The per-activity plant department rules apply only when internal calculation is on and
        // garment IDs are unique over all databases; otherwise the department's fixed plant
        // department is compared with the session's.
        if (hasInternalCalc && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
            // batch job, internal calculation with unique garment IDs over all databases
            validatePlantDeptForBatchJobAndInternalCalc(getPlantDepartmentValidationIDs(uniqueItem, dept));

        } else
            // batch job, default case
            validatePlantDepartmentForBatchJob(dept);
    }


    /**
     * Validate plant department + customer + activity + process bu + internal bu
     *
     * @param validationIDs IDs to validate
     * @throws ServerArchipelException
     */
    public void validatePlantDeptForBatchJobAndInternalCalc(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException {
        // 1. check if an activity is defined for customer + scanned process bu
        boolean isDefinedCustActivity = pdCustomerActivities.isDefinedCustomerActivity(validationIDs.getCustomerID(), validationIDs.getActivityID(),
                validationIDs.getProcessingBuID(), -1L, false);

        // The customer activity must exist for the scanned processing business unit before any
        // plant department list is checked; the -1 and false arguments are passed unchanged.
        if (isDefinedCustActivity == false) {
            throw new InvalidBUScanException(getPlantDeptCheckErrorMessage(Arrays.asList(validationIDs.getPlantDepartmentID()),
                    res.getString("msgNoCustActivityDefined")));
        }

        // 2. check plant dept lists for defined exceptions, then for non exceptions
        List<Long> plantDepartmentIDs = pdPlantDeptPerCustActDept.getInternalPlantDepartmentExceptionsIDs(validationIDs);

        // The exception list for customer, activity and department takes precedence; the general
        // list for customer and activity is read only when no exceptions are defined.
        if (plantDepartmentIDs.isEmpty())
            plantDepartmentIDs = pdPlantDeptPerCustAct.getInternalPlantDepartmentIDs(validationIDs);

        // An empty list after both lookups means no plant department may process this item, so the
        // scan fails rather than passing by default.
        if (plantDepartmentIDs.isEmpty()) {
            throw new InvalidBUScanException(getPlantDeptCheckErrorMessage(Arrays.asList(validationIDs.getPlantDepartmentID()),
                    res.getString("msgNoPlantDepartments")));
        }

        // Even when the plant department list is non-empty, the scan fails unless the session's
        // current plant department is in it; the message lists every allowed department.
        if (!plantDepartmentIDs.contains(validationIDs.getPlantDepartmentID())) {
            throw new InvalidBUScanException(getPlantDeptCheckErrorMessage(plantDepartmentIDs,
                    res.getString("msgItemPlantDepartmentsProcess")));
        }
    }

    private void validatePlantDepartmentForBatchJob(Department dept) throws ScanException, ServerArchipelException {
        long currentPlantDeptID = getSession().getCurrentPlantDepartmentID();
        // The department's own plant department overrides the customer's; the customer's is
        // checked only when the department has none.
        if (dept.getPlantDepartment() != null && dept.getPlantDepartment().getID() != currentPlantDeptID) {
            throw new ScanException(getPlantDeptCheckErrorMessage(Arrays.asList(dept.getPlantDepartment().getID()),
                    res.getString("msgItemPlantDepartmentProcessed")));

        } else if (dept.getPlantDepartment() == null && dept.getCustomer().getPlantDepartment() != null
                && dept.getCustomer().getPlantDepartment().getID() != currentPlantDeptID) {
            throw new ScanException(getPlantDeptCheckErrorMessage(Arrays.asList(dept.getCustomer().getPlantDepartment().getID()),
                    res.getString("msgItemPlantDepartmentProcessed")));

        } else if (dept.getPlantDepartment() == null && dept.getCustomer().getPlantDepartment() == null) {
            throw new ScanException(res.getString("msgPlantDepartmentNotSet"));
        }
    }

    /**
     * Formats the given message with the plant departments (code - description)
     * @param plantDeptIDs List with Plant Department IDs
     * @param messagePattern message pattern for the scan exception
     * @return message with plant department code and description
     * @throws ServerArchipelException
     */
    public String getPlantDeptCheckErrorMessage(List<Long> plantDeptIDs, String messagePattern) throws ServerArchipelException {
        //Get the plant dept codes + description
        String plantDeptCodeAndDesc = pdPlantDepartment.getPlantDepartmentsCodeAndDesc(plantDeptIDs).stream()
                .map(codeAndDesc -> codeAndDesc.getCode() + " - " + codeAndDesc.getDescription())
                .collect(Collectors.joining(", "));

        //Format the message
        messagePattern = MessageFormat.format(messagePattern, plantDeptCodeAndDesc);

        return messagePattern;
    }

    private CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(UniqueItem uniqueItem, Department dept) throws ServerArchipelException {
        // get IDs for getInternalPlantDepartmentIDs method
        CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();

        // The plant department and internal business unit come from the session, while the
        // processing business unit comes from the scanned item, so the check compares where the
        // item is scanned against where it belongs.
        validationIDs.setPlantDepartmentID(getSession().getCurrentPlantDepartmentID());
        validationIDs.setCustomerID(dept.getCustomer().getID());
        validationIDs.setDepartmentID(dept.getID());
        // The activity is looked up from the product group of the item's product; a product
        // without a product group fails here.
        validationIDs.setActivityID(HelperService.getIDByCode("PRODUCTGROUP", "PRODUCTGROUP_ID", "ACTIVITY_ID", Long.valueOf(uniqueItem.getProduct().getProductGroup().getID())));
        validationIDs.setProcessingBuID(uniqueItem.getBusinessUnit().getID());
        validationIDs.setInternalBuID(getSession().getCurrentBusinessUnit().getID());

        return validationIDs;
    }

    public ProductListPerCustomer getPLPCForPoolInscanInCleanroombatch(UniqueItem uniqueItem, java.sql.Date today, Customer customer) throws ServerArchipelException {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
        // With no entry for the item's finishing method, the customer's product list is searched
        // again with -1 in place of the finishing method ID; null is returned when both lookups
        // miss.
        if (plpc == null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), -1L);
        }
        return plpc;
    }

    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        return getUniqueItemForOutScan(businessUnitID, IDCode, null, null);
    }

    public UniqueItem getUniqueItemForOutScan(UniqueItem ui, ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        return getUniqueItemForOutScan(ui.getBusinessUnit().getID(), ui.getPrimaryID(), ui, log);
    }

    public UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, long deliveryLoadID) throws ServerArchipelException, ScanException {
        // Base information is always loaded here; only the delivery load ID is passed through.
        return getUniqueItemForOutScan(businessUnitID, IDCode, null, null, true, deliveryLoadID);
    }

    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log)
            throws ServerArchipelException, ScanException {
        // by default load the base information
        return getUniqueItemForOutScan(businessUnitID, IDCode, ui, log, true, -1L);
    }
    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log,
                                                 boolean bLoadInfo, long deliveryLoadID) throws ServerArchipelException, ScanException {
        // Every overload ends here, passing null as the last argument.
        return getUniqueItemForOutScan(businessUnitID, IDCode, ui, log, bLoadInfo, deliveryLoadID, null);
    }
}
