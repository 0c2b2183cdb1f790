package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.exceptions.LifeSpanException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineRequestDTO;
import obvatia.rest.gateway.dtos.NormStockAmountDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryAmountDetailsTypeDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryAmountTypeDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionTypeAllDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionTypeDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineTypeDTO;
import obvatia.rest.gateway.dtos.UniqueProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ConsumptionPointLogisticsRestService extends GenericService {

    /**
     * Loads distribution points inside validateDistributionPoint; the other data-access fields
     * below are likewise each used by the validation step that needs their record type.
     */
    private PDDistributionPoint pdDistributionPoint;
    private PDPlantDepartment pdPlantDepartment;
    private PDStandardDelivery pdStandardDelivery;
    private PDCustomerActivities pdCustomerActivities;
    private PDWeighingCategory pdWeighingCategory;
    private PDCustomer pdCustomer;
    private PDDepartment pdDepartment;
    /**
     * Used for loading an existing product list entry, reading the highest count sequence and
     * shifting count sequences when an entry moves.
     */
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    /**
     * Answers whether the customer's product list covers a product, size definition and finishing
     * method, optionally at a given date.
     */
    private PDProductListPerCustomer pdProductListPerCustomer;
    /**
     * Tells validateOrderingMethod whether the distribution point has a stock count schedule,
     * which picks the default ordering method.
     */
    private PDStockCountScheduleDist pdStockCountScheduleDist;
    /**
     * Loads existing lines, checks lifespan overlap and stores a line with a date of change.
     */
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDProduct pdProduct;
    /**
     * Source of the module flag and the three system settings read by the helpers below.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Shared helpers for turning request longs into SQL dates and for resolving a season type ID.
     */
    private RestServicesCommonMethods servicesUtils;

    /**
     * True only when the average-based-standards module is installed; without it
     * validateAverageBasedStandard always forces the flag to true.
     */
    private boolean hasAverageBasedStandards() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.AVERAGEBASEDSTANDARDS);
    }

    /**
     * When this setting is true, checkOverlap skips the lifespan check and validateRenewal may
     * keep a requested renewal.
     */
    private boolean ssAllowDuplicateCPL() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDUPLICATECPL");
    }
    /**
     * A value of 2 makes the full line builder run validateDateOfChange; any other value skips it.
     */
    private int ssDeliverySTDHistory() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYSTDHISTORY");
    }
    /**
     * When true, validateQtyFreeOfCharge forces the free quantity to 0 whatever the request sends.
     */
    private boolean ssFreeOfChargeInCPLPerDate() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE");
    }
    /**
     * Builds the standard delivery of a distribution point from the request, treating it as an
     * edit. The customer, department and distribution point must be active, and the record with
     * sequence number 1 must exist. Every optional request field is applied only when non-null, so
     * omitted fields keep the values pdStandardDelivery.loadInfo filled in.
     */
    public StandardDelivery getStandardDeliveryFromRequest(CPLStandardDeliveryTypeDTO request) throws Exception {

        StandardDelivery standardDelivery = new StandardDelivery();
        // validateMandatoryFields fills this empty distribution point, and
        // validateStandardDelivery then keys its lookup on the distribution point's ID, so it must
        // be in place first.
        standardDelivery.setDistributionPoint(new DistributionPoint());

        // The request carries only the three numbers, so they are copied into this DTO so the same
        // mandatory-field validation used by the other builders can run on them.
        UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint = new UniqueProductListPerDistributionPointTypeDTO();
        uniqueProductListPerDistributionPoint.setCustomerNumber(request.getConsumptionPointDelivery().getCustomerNumber());
        uniqueProductListPerDistributionPoint.setDepartmentNumber(request.getConsumptionPointDelivery().getDepartmentNumber());
        uniqueProductListPerDistributionPoint.setDistributionPointNumber(request.getConsumptionPointDelivery().getDistributionPointNumber());

        // Passing false means any inactive customer, department or distribution point is rejected.
        validateMandatoryFields(standardDelivery.getDistributionPoint(), uniqueProductListPerDistributionPoint, false);
        validateStandardDelivery(standardDelivery);

        if (request.getLastPackingDate() != null) {
            // Applied only when sent, so an omitted date keeps the stored last packing date.
            standardDelivery.setLastPackingDate(servicesUtils.validateDate(request.getLastPackingDate()));
        }
        validateTransportArticle(standardDelivery, request);
        validatePlantDepartment(standardDelivery, request);
        if (request.getDeliverSterile() != null) {
            standardDelivery.setDeliverSterile(request.getDeliverSterile());
        }
        // Runs after the lookups so the range check and the assignment act on the already loaded
        // delivery.
        validateNumberOfTransportArticles(standardDelivery, request);
        validateTruckLoadPosition(standardDelivery, request.getTruckLoadPosition());
        if (request.getCleanReturn() != null) {
            standardDelivery.setCleanReturn(request.getCleanReturn());
        }
        if (request.getGenerateZeroLines() != null) {
            standardDelivery.setGeneratingZeroLines(request.getGenerateZeroLines());
        }
        if (request.getCorrectShortages() != null) {
            standardDelivery.setCorrectShortages(request.getCorrectShortages());
        }
        if (request.getCorrectOverDeliveries() != null) {
            standardDelivery.setCorrectOverDeliveries(request.getCorrectOverDeliveries());
        }
        // Three cases: null leaves the loaded weighing category alone, true requires and resolves
        // a category code, and false clears the category.
        if (request.getSpecificWeighingCategory() != null) {
            if (request.getSpecificWeighingCategory()) {
                validateSpecificWeighingCategory(standardDelivery, request);
            } else {
                standardDelivery.setWeighingCategory(null);
            }
        }
        return standardDelivery;
    }

    /**
     * Fills the given distribution point with its department and customer, checking that each of
     * the three numbers is present and positive before any database lookup. The lookups run in a
     * fixed order, customer then department then distribution point, because the department lookup
     * keys on the customer ID and the distribution point lookup keys on the department ID. With
     * isAddMode false, an inactive record at any level is rejected.
     */
    private void validateMandatoryFields(DistributionPoint distributionPoint, UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPointTypeDTO, boolean isAddMode) throws RestBadRequestException, RestPreconditionFailedException {

        // A null or zero customer number is rejected here as a bad request rather than reaching
        // the ID lookup.
        if (uniqueProductListPerDistributionPointTypeDTO.getCustomerNumber() == null || uniqueProductListPerDistributionPointTypeDTO.getCustomerNumber() <= 0) {
            throw new RestBadRequestException("WRR064");
        }
        if (uniqueProductListPerDistributionPointTypeDTO.getDepartmentNumber() == null || uniqueProductListPerDistributionPointTypeDTO.getDepartmentNumber() <= 0) {
            throw new RestBadRequestException("CUS112");
        }
        if (uniqueProductListPerDistributionPointTypeDTO.getDistributionPointNumber() == null || uniqueProductListPerDistributionPointTypeDTO.getDistributionPointNumber() <= 0) {
            throw new RestBadRequestException("CUS113");
        }

        long customerNumber = uniqueProductListPerDistributionPointTypeDTO.getCustomerNumber();
        long departmentNumber = uniqueProductListPerDistributionPointTypeDTO.getDepartmentNumber();
        long distributionPointNumber = uniqueProductListPerDistributionPointTypeDTO.getDistributionPointNumber();

        // Fresh department and customer objects give the validators below something to set IDs on.
        distributionPoint.setDepartment(new Department());
        distributionPoint.getDepartment().setCustomer(new Customer());

        validateCustomer(distributionPoint, customerNumber, isAddMode);
        validateDepartment(distributionPoint, departmentNumber, isAddMode);
        validateDistributionPoint(distributionPoint, distributionPointNumber, isAddMode);
    }

    /**
     * Resolves the customer number to an ID, stores it on the distribution point's customer and
     * loads the customer. Any ServerArchipelException from the lookup or the load becomes CUS001.
     */
    private long validateCustomer(DistributionPoint distributionPoint, long customerNumber, boolean isAddMode) throws RestPreconditionFailedException {
        try {
            long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);
            distributionPoint.getDepartment().getCustomer().setID(customerID);
            pdCustomer.loadInfo(distributionPoint.getDepartment().getCustomer());
            // A customer counts as inactive when its inactive date is today or earlier and is not
            // the system maximum date. For example, an inactive date of yesterday is rejected,
            // while the maximum date means no end and always passes. In add mode the check is
            // skipped.
            if (!isAddMode && ABSDateUtils.compareSQLDates(distributionPoint.getDepartment().getCustomer().getDateInactive(), new java.sql.Date(System.currentTimeMillis())) <= 0 && ABSDateUtils.compareSQLDates(distributionPoint.getDepartment().getCustomer().getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0) {
                throw new RestPreconditionFailedException("CUS002");
            }
            return customerID;
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("CUS001");
        }
    }

    /**
     * Finds the department by customer ID and department number together, so the same department
     * number under another customer does not match. Lookup or load failures become CUS114.
     */
    private long validateDepartment(DistributionPoint distributionPoint, long departmentNumber, boolean isAddMode) throws RestPreconditionFailedException {
        try {
            long customerID = distributionPoint.getDepartment().getCustomer().getID();
            long departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, new String[]{"CUSTOMER_ID", "DEPARTMENTNUMBER"}, new Object[]{customerID, departmentNumber});
            distributionPoint.getDepartment().setID(departmentID);
            // The customer is saved before loadInfo and put back afterwards, so the already loaded
            // customer stays attached to the department.
            Customer customer = distributionPoint.getDepartment().getCustomer();
            pdDepartment.loadInfo(distributionPoint.getDepartment());
            distributionPoint.getDepartment().setCustomer(customer);
            if (!isAddMode && !distributionPoint.getDepartment().isActive()) {
                throw new RestPreconditionFailedException("CUS006");
            }
            return departmentID;
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("CUS114");
        }
    }

    /**
     * Finds the distribution point by department ID and distribution point number. Lookup or load
     * failures become CUS115, and an inactive point is rejected only outside add mode.
     */
    private void validateDistributionPoint(DistributionPoint distributionPoint, long distributionPointNumber, boolean isAddMode) throws RestPreconditionFailedException {
        try {
            long distributionPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2, new String[]{"DEPARTMENT_ID", "DISTRIBUTIONPOINTNUMBER"}, new Object[]{distributionPoint.getDepartment().getID(), distributionPointNumber});
            distributionPoint.setID(distributionPointID);
            // The department, with its customer, is kept across loadInfo so the chain built by the
            // earlier steps survives the load.
            Department department = distributionPoint.getDepartment();
            pdDistributionPoint.loadInfo(distributionPoint);
            distributionPoint.setDepartment(department);
            if (!isAddMode && !distributionPoint.isActive()) {
                throw new RestPreconditionFailedException("CUS007");
            }
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("CUS115");
        }
    }

    /**
     * Finds the standard delivery whose sequence number is 1 for the distribution point already on
     * the object and loads it. This needs a resolved distribution point ID, and a missing record
     * becomes CUS116.
     */
    private void validateStandardDelivery(StandardDelivery standardDelivery) throws RestPreconditionFailedException {
        try {
            long standardDeliveryID = HelperService.getIDByCode("STANDARDDELIVERY", "STANDARDDELIVERY_ID", 2, new String[]{"DISTRIBUTIONPOINT_ID", "SEQUENCENUMBER"}, new Object[]{standardDelivery.getDistributionPoint().getID(), 1});
            standardDelivery.setID(standardDeliveryID);
            // The distribution point is saved around loadInfo so the fully loaded one, with
            // department and customer, stays attached.
            DistributionPoint distributionPoint = standardDelivery.getDistributionPoint();
            pdStandardDelivery.loadInfo(standardDelivery);
            standardDelivery.setDistributionPoint(distributionPoint);
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("CUS116");
        }
    }

    /**
     * A null code leaves the loaded transport article in place; an unknown code becomes CPL001.
     */
    private void validateTransportArticle(StandardDelivery standardDelivery, CPLStandardDeliveryTypeDTO request) throws RestPreconditionFailedException {
        if (request.getTransportArticleCode() != null) {
            try {
                long transportArticleID = HelperService.getIDByCode("TRANSPORTARTICLE", "CODE", "TRANSPORTARTICLE_ID", request.getTransportArticleCode());
                standardDelivery.setTransportArticle(new TransportArticle(transportArticleID));
            } catch (ServerArchipelException ex) {
                throw new RestPreconditionFailedException("CPL001");
            }
        }
    }

    /**
     * Resolves and loads the plant department, then requires the customer to have an activity
     * defined for that department's plant. It reads the customer ID from the distribution point
     * chain, so validateMandatoryFields must have run first.
     */
    private void validatePlantDepartment(StandardDelivery standardDelivery, CPLStandardDeliveryTypeDTO request) throws RestPreconditionFailedException {
        if (request.getPlantDepartmentCode() != null) {
            try {
                long plantdepartmentID = HelperService.getIDByCode("PLANTDEPARTMENT", "CODE", "PLANTDEPARTMENT_ID", request.getPlantDepartmentCode());
                standardDelivery.setPlantDepartment(new PlantDepartment(plantdepartmentID));
                pdPlantDepartment.loadInfo(standardDelivery.getPlantDepartment());
                // The two -1 arguments leave the activity check keyed only on customer and plant.
                if (!pdCustomerActivities.isDefinedCustomerActivityPerPlant(standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), -1, -1, standardDelivery.getPlantDepartment().getPlant().getID())) {
                    throw new RestPreconditionFailedException("CPL003");
                }
            } catch (ServerArchipelException ex) {
                throw new RestPreconditionFailedException("CPL002");
            }
        }
    }

    /**
     * Accepts 1 to 99 inclusive; for example 0 and 100 both raise CPL025.
     */
    private void validateNumberOfTransportArticles(StandardDelivery standardDelivery, CPLStandardDeliveryTypeDTO request) throws RestBadRequestException {
        if (request.getNumberOfTransportArticles() != null) {
            if (request.getNumberOfTransportArticles().byteValue() < 1 || request.getNumberOfTransportArticles().byteValue() > 99) {
                throw new RestBadRequestException("CPL025");
            }
            standardDelivery.setNumberOfTransportArticles(request.getNumberOfTransportArticles().byteValue());
        }
    }

    /**
     * Accepts at most six characters; an empty string passes and is stored.
     */
    private void validateTruckLoadPosition(StandardDelivery standardDelivery, String truckLoadPosition) throws RestBadRequestException {
        if (truckLoadPosition != null) {
            if (truckLoadPosition.length() > 6) {
                throw new RestBadRequestException("CPL032");
            }
            standardDelivery.setTruckLoadPosition(truckLoadPosition);
        }
    }

    /**
     * Only called when the request asks for a specific category, so a missing or empty code is a
     * bad request, while an unknown code becomes CPL027.
     */
    private void validateSpecificWeighingCategory(StandardDelivery standardDelivery, CPLStandardDeliveryTypeDTO request) throws RestBadRequestException, RestPreconditionFailedException {
        if (request.getSpecificWeighingCategoryCode() == null || request.getSpecificWeighingCategoryCode().isEmpty()) {
            throw new RestBadRequestException("CPL026");
        }
        try {
            long weighingCategoryID = HelperService.getIDByCode("WEIGHINGCATEGORY", "CODE", "WEIGHINGCATEGORY_ID", request.getSpecificWeighingCategoryCode());
            standardDelivery.setWeighingCategory(new WeighingCategory(weighingCategoryID));
            pdWeighingCategory.loadInfo(standardDelivery.getWeighingCategory());
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("CPL027");
        }
    }

    /**
     * Builds a product list entry for a distribution point. In add mode, the product, size and
     * finishing method combination must not exist yet for the point, and omitted fields get
     * defaults. In edit mode the entry must exist and omitted fields keep their loaded values.
     * Norm stock amounts are read only when the resulting ordering method is 1.
     */
    public ProductListPerDistributionPoint getProductListPerDistributionPointFromRequest(ProductListPerDistributionPointTypeDTO request, boolean isAddMode) throws Exception {
        ProductListPerDistributionPoint productListPerDistributionPoint = new ProductListPerDistributionPoint();
        productListPerDistributionPoint.setDistributionPoint(new DistributionPoint());

        validateMandatoryFields(productListPerDistributionPoint.getDistributionPoint(), request.getUniqueProductListPerDistributionPoint(), isAddMode);
        validateUniqueProductListPerDistributionPoint(productListPerDistributionPoint, request.getUniqueProductListPerDistributionPoint(), isAddMode);
        // Runs after the unique-key validation because in edit mode it reads the entry's loaded
        // count sequence as the old position.
        validateCountSequence(productListPerDistributionPoint, request.getCountSequence(), isAddMode);
        validateOrderingMethod(productListPerDistributionPoint, request.getOrderingMethod(), isAddMode);
        validateHolidayUsageFactor(productListPerDistributionPoint, request.getHolydayUsageFactor(), isAddMode);
        // Reads the value set by validateOrderingMethod or loaded from the entry, so an edit that
        // omits the ordering method still uses the stored one.
        if (productListPerDistributionPoint.getOrderingMethod() == 1) {
            validateNormStockAmount(productListPerDistributionPoint, request.getNormStockAmount());
        }
        return productListPerDistributionPoint;
    }

    /**
     * Resolves product, size definition and finishing method in that order, since each step checks
     * the customer's product list using the IDs set by the previous one. It returns the ID of the
     * matching customer product list entry.
     */
    private long validateUniqueProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint, UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint,boolean isAddMode) throws RestBadRequestException, RestPreconditionFailedException {

        validateProduct(productListPerDistributionPoint, uniqueProductListPerDistributionPoint.getProductCode());
        validateSizeDefinition(productListPerDistributionPoint, uniqueProductListPerDistributionPoint.getSizeDefinitionCode());

        return validateFinishingMethod(productListPerDistributionPoint, uniqueProductListPerDistributionPoint.getFinishingMethodCode(),isAddMode);
    }

    /**
     * Requires a non-empty code, a product that is on the customer's product list and an active
     * product. Lookup failures map to PRD001, which is also the code for a missing product code.
     */
    private void validateProduct(ProductListPerDistributionPoint productListPerDistributionPoint, String productCode) throws RestBadRequestException, RestPreconditionFailedException {
        if (productCode == null || productCode.isEmpty()) {
            throw new RestBadRequestException("PRD001");
        }
        try {
            long productID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
            long customerID = productListPerDistributionPoint.getDistributionPoint().getDepartment().getCustomer().getID();
            Product product = new Product(productID);
            pdProduct.load(product);
            productListPerDistributionPoint.setProduct(product);
            // The request code is put on the loaded product so later steps can restore it after
            // other loads.
            productListPerDistributionPoint.getProduct().setCode(productCode);
            // Passing null as the date checks the customer's product list without regard to when
            // the entry is active.
            ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID);
            if (productListPerCustomer == null) {
                throw new RestPreconditionFailedException("PLC001");
            }
            if (!product.isActive()){
                throw new RestPreconditionFailedException("PRD084");
            }
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("PRD001");
        }
    }

    /**
     * Requires the size definition to be on the customer's product list for the product already
     * resolved, so validateProduct must run first.
     */
    private void validateSizeDefinition(ProductListPerDistributionPoint productListPerDistributionPoint, String sizeDefinitionCode) throws RestBadRequestException, RestPreconditionFailedException {
        if (sizeDefinitionCode == null || sizeDefinitionCode.isEmpty()) {
            throw new RestBadRequestException("PRD002");
        }
        try {
            long sizeDefinitionID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeDefinitionCode);
            productListPerDistributionPoint.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            productListPerDistributionPoint.getSizeDefinition().setCode(sizeDefinitionCode);
            long customerID = productListPerDistributionPoint.getDistributionPoint().getDepartment().getCustomer().getID();
            long productID = productListPerDistributionPoint.getProduct().getID();
            ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, -1, -1, false, true);
            if (productListPerCustomer == null) {
                throw new RestPreconditionFailedException("PLC002");
            }
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("PRD002");
        }
    }

    /**
     * Checks the finishing method against the customer's product list twice: first for any date
     * (PLC003), then for today's date (CPL004). It then looks for an existing product list entry
     * for the point with all four IDs. In add mode, a found entry raises ABS001 and a missing one
     * is expected. In edit mode, a found entry is loaded and a missing one raises CPL050. The
     * result is the ID of the customer product list entry that matched without a date.
     */
    private long validateFinishingMethod(ProductListPerDistributionPoint productListPerDistributionPoint, String finishingMethodCode,boolean isAddMode) throws RestBadRequestException, RestPreconditionFailedException {
        if (finishingMethodCode == null || finishingMethodCode.isEmpty()) {
            throw new RestBadRequestException("PRD003");
        }

        long finishingMethodID, customerID = productListPerDistributionPoint.getDistributionPoint().getDepartment().getCustomer().getID(), productID = productListPerDistributionPoint.getProduct().getID(), sizeDefinitionID = productListPerDistributionPoint.getSizeDefinition().getID();
        ProductListPerCustomer productListPerCustomer;
        try {
            finishingMethodID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finishingMethodCode);
            productListPerDistributionPoint.setFinishingMethod(new FinishingMethod(finishingMethodID));
            productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
            if (productListPerCustomer == null) {
                throw new RestPreconditionFailedException("PLC003");
            }
            ProductListPerCustomer productListPerCustomerDateActive = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true, false, true);
            if (productListPerCustomerDateActive == null) {
                throw new RestPreconditionFailedException("CPL004");
            }
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("PRD003");
        }
        // This lookup's ServerArchipelException is swallowed in add mode, because not finding the
        // entry is what add mode requires.
        try {
            long productListPerDistributioPointID = HelperService.getIDByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 4, new String[]{"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID"}, new Object[]{productListPerDistributionPoint.getDistributionPoint().getID(), productID, sizeDefinitionID, finishingMethodID});
            if (isAddMode){
                throw new RestPreconditionFailedException("ABS001");
            }
            productListPerDistributionPoint.setID(productListPerDistributioPointID);
            // The request codes and the distribution point are saved before loadInfo and restored
            // after it, so the caller keeps the codes sent in the request and the loaded customer
            // chain.
            String productCode = productListPerDistributionPoint.getProduct().getCode();
            String sizeDefinitionCode = productListPerDistributionPoint.getSizeDefinition().getCode();
            DistributionPoint distributionPoint = productListPerDistributionPoint.getDistributionPoint();
            pdProductListPerDistributionPoint.loadInfo(productListPerDistributionPoint);
            productListPerDistributionPoint.setDistributionPoint(distributionPoint);
            productListPerDistributionPoint.getProduct().setCode(productCode);
            productListPerDistributionPoint.getSizeDefinition().setCode(sizeDefinitionCode);
            productListPerDistributionPoint.getFinishingMethod().setCode(finishingMethodCode);
        } catch (ServerArchipelException ex) {
            if (!isAddMode) {
                throw new RestPreconditionFailedException("CPL050");
            }
        }
        return productListPerCustomer.getID();
    }

    /**
     * Places the entry in the distribution point's count order. With no requested sequence, add
     * mode appends at max plus one and edit mode leaves the sequence alone. Requests above the
     * current maximum are clamped; for example, with a maximum of 8, a request of 20 becomes 9 in
     * add mode and 8 in edit mode. The stored entries between the old and new positions are
     * shifted so the sequence stays contiguous.
     */
    private void validateCountSequence(ProductListPerDistributionPoint productListPerDistributionPoint, Integer countSequence, boolean isAddMode) throws Exception {
        int maxSeq = pdProductListPerDistributionPoint.getMaxCountSequence(productListPerDistributionPoint.getDistributionPoint().getID());
        if (countSequence == null) {
            if (isAddMode)
                productListPerDistributionPoint.setCountSequence((short) (maxSeq + 1));
            return;
        }
        // In add mode the new entry has no stored position, so it is treated as sitting just past
        // the end; a smaller requested value then only shifts entries up to make room.
        int newSeq = countSequence.shortValue(), oldSeq = isAddMode ? maxSeq + 1 : productListPerDistributionPoint.getCountSequence();
        if (newSeq < 1 || newSeq > 999999) {
            throw new RestBadRequestException("CPL028");
        }
        if (newSeq > maxSeq)
            newSeq = maxSeq + (isAddMode ? 1 : 0);

        long distributionPointID = productListPerDistributionPoint.getDistributionPoint().getID();

        // Park the moved entry at -1, then shift the entries between the old and new position
        if (newSeq > oldSeq) {
            // Moving down the list, for example from 3 to 5, parks entry 3 at -1 and shifts
            // entries 4 to 5 down by one into 3 and 4, leaving 5 free for this entry.
            pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(distributionPointID, oldSeq, oldSeq, -oldSeq - 1);
            pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(distributionPointID, oldSeq + 1, newSeq, -1);
        } else if (newSeq < oldSeq) {
            // Moving up the list, for example from 5 to 2, parks entry 5 and shifts entries 2 to 4
            // up by one into 3 to 5, leaving 2 free.
            pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(distributionPointID, oldSeq, oldSeq, -oldSeq - 1);
            pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(distributionPointID, newSeq, oldSeq - 1, 1);
        }
        // Only the in-memory entry gets the new value; the parked row is not touched again here.
        productListPerDistributionPoint.setCountSequence((short) newSeq);
    }

    /**
     * Accepts only 1 or 2. With no value in add mode, a distribution point that is stock-counted
     * defaults to 1, and any other point defaults to 2. In edit mode, no value keeps the loaded
     * method.
     */
    private void validateOrderingMethod(ProductListPerDistributionPoint productListPerDistributionPoint, Integer orderingMethod, boolean isAddMode) throws RestBadRequestException, ServerArchipelException {
        if (orderingMethod != null) {
            if (orderingMethod < 1 || orderingMethod > 2) {
                throw new RestBadRequestException("CPL029");
            }
            productListPerDistributionPoint.setOrderingMethod(orderingMethod.byteValue());
        } else if (isAddMode) {
            boolean isCounted = pdStockCountScheduleDist.isDistribuionPointCounted(productListPerDistributionPoint.getDistributionPoint().getID());
            productListPerDistributionPoint.setOrderingMethod((byte) (isCounted ? 1 : 2));
        }
    }

    /**
     * Accepts 0 to 999 inclusive and defaults to 100 in add mode; in edit mode an omitted value
     * keeps the loaded factor.
     */
    private void validateHolidayUsageFactor(ProductListPerDistributionPoint productListPerDistributionPoint, Integer holidayUsageFactor, boolean isAddMode) throws RestBadRequestException {
        if (holidayUsageFactor != null) {
            if (holidayUsageFactor < 0 || holidayUsageFactor > 999) {
                throw new RestBadRequestException("CPL030");
            }
            productListPerDistributionPoint.setHolydayUsageFactor(holidayUsageFactor);
        } else if (isAddMode) {
            productListPerDistributionPoint.setHolydayUsageFactor(100);
        }
    }

    /**
     * Merges requested per-day norm stock amounts into the entry's list. Each day must be 1 to 7,
     * a delivery day for the customer and the product's type of merchandise, and not already a
     * delivery day for the department. Each amount must be 0 to 9999. For example, with Monday
     * stored at 5, a request of day 1 with amount 0 removes it, and day 3 with amount 4 appends a
     * new entry.
     */
    private void validateNormStockAmount(ProductListPerDistributionPoint productListPerDistributionPoint, List<NormStockAmountDTO> normStockAmount) throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
        if (productListPerDistributionPoint.getAllAmounts() == null) {
            productListPerDistributionPoint.setAllAmounts(new ArrayList<>());
        }
        List<AmountPerDay> allNormStockAmounts = productListPerDistributionPoint.getAllAmounts();
        for (NormStockAmountDTO nsa : normStockAmount) {
            int day = nsa.getDayNumber();
            if (day < 1 || day > 7) {
                throw new RestBadRequestException("CPL005");
            }
            if (pdCustomer.isDeliveryDay(productListPerDistributionPoint.getDistributionPoint().getDepartment().getCustomer().getID(), day, productListPerDistributionPoint.getProduct().getTypeOfMerchandise()) <= 0) {
                throw new RestPreconditionFailedException("CPL006");
            }
            if (pdDepartment.existsDeliveryDayForDepartment(day, productListPerDistributionPoint.getDistributionPoint().getDepartment().getID())) {
                throw new RestPreconditionFailedException("CPL007");
            }
            int amount = nsa.getAmount();
            if (amount < 0 || amount > 9999) {
                throw new RestBadRequestException("CPL031");
            }
            // Finds an existing entry by comparing list elements with a Day, so the match depends
            // on how AmountPerDay equality treats a Day.
            int idx = allNormStockAmounts.indexOf(new Day(day));
            if (idx >= 0) {
                if (nsa.getAmount() == 0) {
                    allNormStockAmounts.remove(idx);
                } else {
                    AmountPerDay normStockAmnt = allNormStockAmounts.get(idx);
                    normStockAmnt.setAmount(amount);
                }
            } else {
                if (nsa.getAmount() != 0) {
                    AmountPerDay normStockAmnt = new AmountPerDay(new Day(day), amount);
                    allNormStockAmounts.add(normStockAmnt);
                }
            }
        }
    }

    /**
     * Resolves an existing standard delivery line from its full key for a read: product list
     * entry, delivery scheme, season and active date, and the standard delivery with sequence
     * number 1. Every step runs in edit mode, so each record must exist and be active.
     */
    public StandardDeliveryLine getStandardDeliveryLineFromRequest(GetStandardDeliveryLineRequestDTO request) throws Exception {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint());

        validateMandatoryFields(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint(), request.getUniqueProductListPerDistributionPoint(), false);
        // The product list per customer ID returned by the unique-key validation is kept on the
        // line.
        standardDeliveryLine.setProductListPerCustomerID(validateUniqueProductListPerDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint(), request.getUniqueProductListPerDistributionPoint(), false));
        validateDeliveryScheme(standardDeliveryLine, request.getDeliverySchemeCode());
        // The season check needs the product, size definition and finishing method IDs set by the
        // unique-key validation, so it cannot move earlier.
        validateSeasonCode(standardDeliveryLine, request.getDateActive(), request.getSeasonCode(), false);
        standardDeliveryLine.setStandardDelivery(new StandardDelivery());
        standardDeliveryLine.getStandardDelivery().setDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint());
        validateStandardDelivery(standardDeliveryLine.getStandardDelivery());
        // Needs the standard delivery ID, product list entry ID, active date, season and delivery
        // scheme already set, which is why it runs last.
        validateStandardDeliveryLine(standardDeliveryLine, false);

        return standardDeliveryLine;
    }

    /**
     * Builds a full standard delivery line for add or edit. The product list entry must already
     * exist even in add mode, since the unique-key validation is always called with false. In add
     * mode the line itself must be new; in edit mode it must exist. Omitted fields either get
     * add-mode defaults or keep the loaded values.
     */
    public StandardDeliveryLine getStandardDeliveryLineFromRequest(StandardDeliveryLineTypeDTO request, boolean isAddMode) throws Exception {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint());

        validateMandatoryFields(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint(), request.getUniqueProductListPerDistributionPoint(), isAddMode);
        standardDeliveryLine.setProductListPerCustomerID(validateUniqueProductListPerDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint(), request.getUniqueProductListPerDistributionPoint(), false));
        validateDeliveryScheme(standardDeliveryLine, request.getDeliverySchemeCode());
        validateSeasonCode(standardDeliveryLine, request.getDateActive(), request.getSeasonCode(), isAddMode);
        standardDeliveryLine.setStandardDelivery(new StandardDelivery());
        standardDeliveryLine.getStandardDelivery().setDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint());
        validateStandardDelivery(standardDeliveryLine.getStandardDelivery());
        validateStandardDeliveryLine(standardDeliveryLine, isAddMode);
        // Runs before checkOverlap because the lifespan check uses the line's active and inactive
        // dates.
        validateDateInactive(standardDeliveryLine, request.getDateInactive(), isAddMode);
        checkOverlap(standardDeliveryLine);
        if (ssDeliverySTDHistory() == 2) {
            // Skipped unless DELIVERYSTDHISTORY is 2. When it runs it can store the line at once,
            // so everything it depends on must be validated before this point.
            validateDateOfChange(standardDeliveryLine, request.getDateOfChange(), isAddMode);
        }
        validateLocation(standardDeliveryLine, request.getLocation(), isAddMode);
        validateRemarkForPackingInstructions(request, standardDeliveryLine);
        validateFixedRentQty(standardDeliveryLine, request.getFixedRentQuantity(), isAddMode);
        // Must run before validateFreeQtyFrequency, which reads the free quantity set here.
        validateQtyFreeOfCharge(standardDeliveryLine, request.getQtyFreeOfCharge(), isAddMode);
        validateFreeQtyFrequency(standardDeliveryLine, request.getFreeQtyFrequency(), isAddMode);
        validateAverageBasedStandard(standardDeliveryLine, request.getAverageBasedStandard(), isAddMode);
        validateRenewal(standardDeliveryLine, request.getRenewal(), request.getRenewalStartDate(), request.getRenewalEndDate(), isAddMode);
        // Amounts come last so that per-day details are checked against a line whose lookups have
        // all succeeded.
        processAmounts(standardDeliveryLine, request.getStandardDeliveryAmount(), isAddMode);

        return standardDeliveryLine;
    }

    /**
     * Allows up to 80 characters. Unlike the other length checks, an overlong remark is reported
     * as a precondition failure. An omitted remark keeps the loaded one.
     */
    private void validateRemarkForPackingInstructions(StandardDeliveryLineTypeDTO request, StandardDeliveryLine standardDeliveryLine) throws RestPreconditionFailedException {
        if (request.getRemarkForPackingInstructions() != null ) {
            if (request.getRemarkForPackingInstructions().length() > 80) {
                throw new RestPreconditionFailedException("CPL060");
            }
            standardDeliveryLine.setRemarkForPackingInstructions(request.getRemarkForPackingInstructions());
        }
    }

    /**
     * Requires a delivery scheme code that resolves and is defined for the line's customer, then
     * loads the scheme onto the line. Lookup or load failures become CUS043.
     */
    private void validateDeliveryScheme(StandardDeliveryLine standardDeliveryLine, String deliverySchemeCode) throws RestBadRequestException, RestPreconditionFailedException {
        if (deliverySchemeCode == null || deliverySchemeCode.isEmpty()) {
            throw new RestBadRequestException("CPL057");
        }
        try {
            long deliverySchemeID = HelperService.getIDByCode("DELIVERYSCHEME", "CODE", "DELIVERYSCHEME_ID", deliverySchemeCode);
            if (!pdCustomerDeliveryScheme.isCustomerDeliverySchemeDefined(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), deliverySchemeID)) {
                throw new RestPreconditionFailedException("CPL008");
            }
            CustomerDeliverySchemePerWeek deliveryScheme = new CustomerDeliverySchemePerWeek(deliverySchemeID);
            pdDeliveryScheme.loadInfo(deliveryScheme);
            standardDeliveryLine.setDeliveryScheme(deliveryScheme);
        } catch (ServerArchipelException ex) {
            throw new RestPreconditionFailedException("CUS043");
        }
    }

    /**
     * Sets the line's active date from the required request value. It requires a customer product
     * list entry for the product, size and finishing method that covers that date, then loads its
     * customer and attaches the entry. A season is looked up only when a positive season type ID
     * comes back; otherwise the line keeps no season.
     */
    private void validateSeasonCode(StandardDeliveryLine standardDeliveryLine, Long dateActive, String seasonCode, boolean isAddMode) throws RestPreconditionFailedException, RestBadRequestException, ServerArchipelException {
        if (dateActive == null) {
            throw new RestBadRequestException("CPL038");
        }
        standardDeliveryLine.setDateActive(servicesUtils.validateDate(dateActive));

        ProductListPerCustomer productListPerCustomer;
        try {
            productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(standardDeliveryLine.getDateActive(), standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), standardDeliveryLine.getProductListPerDistrPoint().getProduct().getID(), standardDeliveryLine.getProductListPerDistrPoint().getSizeDefinition().getID(), standardDeliveryLine.getProductListPerDistrPoint().getFinishingMethod().getID(), -1, false, true, false, true);
            // The date must fall inside the entry's range, both ends inclusive. For example, an
            // entry active 1 to 31 March accepts 31 March but rejects 1 April.
            if (productListPerCustomer == null || ABSDateUtils.compareSQLDates(productListPerCustomer.getDateActive(), standardDeliveryLine.getDateActive()) > 0 || ABSDateUtils.compareSQLDates(productListPerCustomer.getDateInactive(), standardDeliveryLine.getDateActive()) < 0) {
                throw new RestPreconditionFailedException("CPL059");
            }
            // The loaded customer supplies the split-invoice and standards-based-on values read
            // later by the free-quantity and average-standard checks.
            pdCustomer.loadInfo(productListPerCustomer.getCustomer());
            standardDeliveryLine.setProductListPerCustomer(productListPerCustomer);
        } catch (ServerArchipelException exp) {
            throw new RestPreconditionFailedException("CPL004");
        }

        long seasonTypeID = servicesUtils.retrieveSeasonTypeID(seasonCode,isAddMode,productListPerCustomer.getID());

        if (seasonTypeID <= 0)
            return;

        try {
            // Seasons are keyed by code together with season type, so the same code under another
            // type is a different season.
            long seasonID = HelperService.getIDByCode("SEASON", "SEASON_ID", 2, new String[]{"CODE", "SEASONTYPE_ID"}, new Object[]{seasonCode, seasonTypeID});
            Season season = new Season(seasonID);
            standardDeliveryLine.setSeason(season);
        } catch (ServerArchipelException exp) {
            throw new RestPreconditionFailedException("CPL020");
        }
    }

    /**
     * Looks the line up by five columns: standard delivery, product list entry, active date,
     * season (null when the line has none) and delivery scheme. In add mode a match raises ABS001
     * and no match is the expected case. In edit mode a match is loaded and no match raises
     * CUS117.
     */
    private void validateStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine, boolean isSDLAddMode) throws RestPreconditionFailedException {
        try {
            long standardDeliveryLineID = HelperService.getIDByCode("STANDARDDELIVERYLINE", "STANDARDDELIVERYLINE_ID", 5, new String[]{"STANDARDDELIVERY_ID", "PRODUCTLISTPERDISTRIBPOINT_ID", "DATEACTIVE", "SEASON_ID", "DELIVERYSCHEME_ID"}, new Object[]{standardDeliveryLine.getStandardDelivery().getID(), standardDeliveryLine.getProductListPerDistrPoint().getID(), standardDeliveryLine.getDateActive(), standardDeliveryLine.getSeason() != null ? standardDeliveryLine.getSeason().getID() : null, standardDeliveryLine.getDeliveryScheme().getID()});
            if (isSDLAddMode) throw new RestPreconditionFailedException("ABS001");
            standardDeliveryLine.setID(standardDeliveryLineID);

            // These references were resolved by earlier steps. They are saved before loadInfo and
            // restored after it so the loaded line keeps the validated objects.
            ProductListPerDistributionPoint productListPerDistributionPoint = standardDeliveryLine.getProductListPerDistrPoint();
            CustomerDeliverySchemePerWeek deliveryScheme = standardDeliveryLine.getDeliveryScheme();
            Season season = standardDeliveryLine.getSeason();
            StandardDelivery standardDelivery = standardDeliveryLine.getStandardDelivery();
            ProductListPerCustomer productListPerCustomer = standardDeliveryLine.getProductListPerCustomer();

            pdStandardDeliveryLine.loadInfo(standardDeliveryLine);

            standardDeliveryLine.setProductListPerDistrPoint(productListPerDistributionPoint);
            standardDeliveryLine.setDeliveryScheme(deliveryScheme);
            standardDeliveryLine.setSeason(season);
            standardDeliveryLine.setStandardDelivery(standardDelivery);
            standardDeliveryLine.setProductListPerCustomer(productListPerCustomer);
        } catch (ServerArchipelException ex) {
            if (!isSDLAddMode) {
                throw new RestPreconditionFailedException("CUS117");
            }
        }
    }

    /**
     * The inactive date may equal the active date but not precede it. In add mode with no value it
     * defaults to the system maximum date, and in edit mode an omitted value keeps the loaded one.
     */
    private void validateDateInactive(StandardDeliveryLine standardDeliveryLine, Long dateInactive, boolean isAddMode) throws RestPreconditionFailedException, RestBadRequestException {
        if (dateInactive != null) {
            java.sql.Date date = servicesUtils.validateDate(dateInactive);
            if (ABSDateUtils.compareSQLDates(date, standardDeliveryLine.getDateActive()) < 0) {
                throw new RestPreconditionFailedException("CPL009");
            }
            standardDeliveryLine.setDateInactive(date);
        } else if (isAddMode) {
            standardDeliveryLine.setDateInactive(ABSDateUtils.getABSMaxDate());
        }
    }

    /**
     * Unless duplicate lines are allowed by setting, the data layer's lifespan check must pass. A
     * LifeSpanException from it becomes CPL010.
     */
    private void checkOverlap(StandardDeliveryLine standardDeliveryLine) throws RestPreconditionFailedException, ServerArchipelException {
        if (!ssAllowDuplicateCPL()) {
            try {
                pdStandardDeliveryLine.checkLifespan(standardDeliveryLine);
            } catch (LifeSpanException ex) {
                throw new RestPreconditionFailedException("CPL010");
            }
        }
    }

    /**
     * A sent date of change must be on or after the active date and strictly before the inactive
     * date, and the line is then stored with it. For example, a line active 1 to 31 March accepts
     * 1 March but rejects 31 March. In add mode with no date, the line is stored with its active
     * date only when that date lies in the future. Otherwise nothing is stored here.
     */
    private void validateDateOfChange(StandardDeliveryLine standardDeliveryLine, Long dateOfChange, boolean isAddMode) throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
        java.sql.Date date = null;
        if (dateOfChange != null) {
            date = servicesUtils.validateDate(dateOfChange);
            if (ABSDateUtils.compareSQLDates(date, standardDeliveryLine.getDateActive()) < 0) {
                throw new RestPreconditionFailedException("CPL011");
            }
            if (ABSDateUtils.compareSQLDates(date, standardDeliveryLine.getDateInactive()) >= 0) {
                throw new RestPreconditionFailedException("CPL012");
            }
            pdStandardDeliveryLine.storeStandardDeliveryLine(standardDeliveryLine, date, true);
        } else if (isAddMode) {
            date = new java.sql.Date(System.currentTimeMillis());
            if (ABSDateUtils.compareSQLDates(date, standardDeliveryLine.getDateActive()) < 0) {
                try {
                    pdStandardDeliveryLine.storeStandardDeliveryLine(standardDeliveryLine, standardDeliveryLine.getDateActive(), true);
                } catch (Exception ex) {
                    throw new RestPreconditionFailedException("CPL010");
                }
            }
        }
    }

    /**
     * A sent location is limited to six characters. When the customer product list entry has a
     * unique location, that location replaces the sent one; the length check still applies to the
     * sent value first. Add mode without a value takes the entry's location.
     */
    private void validateLocation(StandardDeliveryLine standardDeliveryLine, String location, boolean isAddMode) throws RestBadRequestException {
        if (location != null) {
            if (location.length() > 6) {
                throw new RestBadRequestException("CPL039");
            }
            if (standardDeliveryLine.getProductListPerCustomer().isUniqueLocation()) {
                standardDeliveryLine.setLocation(standardDeliveryLine.getProductListPerCustomer().getLocation());
            } else {
                standardDeliveryLine.setLocation(location);
            }
        } else if (isAddMode) {
            standardDeliveryLine.setLocation(standardDeliveryLine.getProductListPerCustomer().getLocation());
        }
    }

    /**
     * A fixed rent quantity is kept only when the customer entry's billing method is 1, and then
     * must be 0 to 99999. With any other billing method a sent value is replaced by 0.
     */
    private void validateFixedRentQty(StandardDeliveryLine standardDeliveryLine, Integer fixedRentQty, boolean isAddMode) throws RestBadRequestException {
        if (fixedRentQty != null) {
            if (standardDeliveryLine.getProductListPerCustomer().getBillingMethod() != 1) {
                standardDeliveryLine.setFixedRentQuantity(0);
            } else {
                if (fixedRentQty < 0 || fixedRentQty > 99999) {
                    throw new RestBadRequestException("CPL040");
                }
                standardDeliveryLine.setFixedRentQuantity(fixedRentQty);
            }
        } else if (isAddMode) {
            standardDeliveryLine.setFixedRentQuantity(0);
        }
    }

    /**
     * A free quantity is kept only when the per-date free-of-charge setting is off and the
     * customer's split-invoices value is 2, and then must be 0 to 999. Otherwise a sent value
     * becomes 0. Add mode without a value defaults to 0.
     */
    private void validateQtyFreeOfCharge(StandardDeliveryLine standardDeliveryLine, Integer qtyFreeOfCharge, boolean isAddMode) throws RestBadRequestException, ServerArchipelException {
        if (qtyFreeOfCharge != null) {
            if (ssFreeOfChargeInCPLPerDate() || (standardDeliveryLine.getProductListPerCustomer().getCustomer().getSplitInvoices() != 2)) {
                standardDeliveryLine.setQtyFreeOfCharge(0);
            } else {
                if (qtyFreeOfCharge < 0 || qtyFreeOfCharge > 999) {
                    throw new RestBadRequestException("CPL041");
                }
                standardDeliveryLine.setQtyFreeOfCharge(qtyFreeOfCharge);
            }
        } else if (isAddMode) {
            standardDeliveryLine.setQtyFreeOfCharge(0);
        }
    }

    /**
     * The frequency is meaningful only when the free quantity set or loaded before is positive;
     * otherwise a sent value becomes 0. With a positive free quantity only 0 or 1 is accepted.
     */
    private void validateFreeQtyFrequency(StandardDeliveryLine standardDeliveryLine, Integer freeQtyFrequency, boolean isAddMode) throws RestBadRequestException {
        if (freeQtyFrequency != null) {
            if (standardDeliveryLine.getQtyFreeOfCharge() <= 0) {
                standardDeliveryLine.setFreeQtyFrequency(0);
            } else {
                if (freeQtyFrequency < 0 || freeQtyFrequency > 1) {
                    throw new RestBadRequestException("CPL042");
                }
                standardDeliveryLine.setFreeQtyFrequency(freeQtyFrequency);
            }
        } else if (isAddMode) {
            standardDeliveryLine.setFreeQtyFrequency(0);
        }
    }

    /**
     * A sent flag is honoured only when the average-based-standards module exists and the
     * customer's standards-based-on value is 1 or 2. Because && binds tighter than ||, the
     * condition reads as missing module, or a value other than 1 and 2. Every other case, and add
     * mode without a value, sets true.
     */
    private void validateAverageBasedStandard(StandardDeliveryLine standardDeliveryLine, Boolean averageBasedStandard, boolean isAddMode) {
        if (averageBasedStandard != null) {
            if (!hasAverageBasedStandards() || (standardDeliveryLine.getProductListPerCustomer().getCustomer().getStandardsBasedOn() != 1) && (standardDeliveryLine.getProductListPerCustomer().getCustomer().getStandardsBasedOn() != 2)) {
                standardDeliveryLine.setAverageBasedStandard(true);
            } else {
                standardDeliveryLine.setAverageBasedStandard(averageBasedStandard);
            }
        } else if (isAddMode) {
            standardDeliveryLine.setAverageBasedStandard(true);
        }
    }

    /**
     * A sent renewal flag is turned off with both dates cleared when duplicates are not allowed,
     * or the line has no real end date, or it has a season, or it spans 365 days or more.
     * Otherwise the flag is taken from the request only when the line has no linked renewal line,
     * which also enables date defaults. Dates are then taken from the request or defaulted, and an
     * explicit end date is range-checked.
     */
    private void validateRenewal(StandardDeliveryLine standardDeliveryLine, Boolean renewal, Long renewalStartDate, Long renewalEndDate, boolean isAddMode) throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
        boolean renewalDefaults = false;
        if (renewal != null) {
            if (!ssAllowDuplicateCPL() || (ABSDateUtils.compareSQLDates(standardDeliveryLine.getDateInactive(),ABSDateUtils.getABSMaxDate()) == 0) || (standardDeliveryLine.getSeason() != null) || (ABSDateUtils.getNoDaysInBetween(standardDeliveryLine.getDateActive(), standardDeliveryLine.getDateInactive()) >= 365)) {
                standardDeliveryLine.setRenewal(false);
                standardDeliveryLine.setRenewalStartDate(null);
                standardDeliveryLine.setRenewalEndDate(null);
            } else {
                if (standardDeliveryLine.getRenewalStandardDeliveryLineID() <= 0) {
                    standardDeliveryLine.setRenewal(renewal);
                    renewalDefaults = true;
                } else {
                    standardDeliveryLine.setRenewal(false);
                }
            }
            if (renewal) {
                if (renewalStartDate != null) {
                    standardDeliveryLine.setRenewalStartDate(servicesUtils.validateDate(renewalStartDate));
                } else if (isAddMode || renewalDefaults) {
                    // The default renewal start is the active date plus 364 days, one year ahead
                    // on the same weekday.
                    standardDeliveryLine.setRenewalStartDate(dateOfNextYear(standardDeliveryLine.getDateActive()));
                }
                boolean checkRenewalPeriod = false;
                if (renewalEndDate != null) {
                    standardDeliveryLine.setRenewalEndDate(servicesUtils.validateDate(renewalEndDate));
                    checkRenewalPeriod = true;
                } else if (isAddMode || renewalDefaults) {
                    standardDeliveryLine.setRenewalEndDate(dateOfNextYear(standardDeliveryLine.getDateInactive()));
                }
                // Both period checks run only when the end date came from the request, so
                // defaulted dates are never rejected here.
                if (checkRenewalPeriod &&(ABSDateUtils.compareSQLDates(standardDeliveryLine.getRenewalStartDate(), standardDeliveryLine.getRenewalEndDate()) > 0)){
                    throw new  RestPreconditionFailedException("CPL013");
                }
                // The renewal period may not exceed the weeks in the start date's year times
                // seven. For example, 52 weeks allow at most 364 days between start and end, and
                // 53 weeks allow 371.
                if (checkRenewalPeriod && (ABSDateUtils.getNoDaysInBetween(standardDeliveryLine.getRenewalStartDate(), standardDeliveryLine.getRenewalEndDate()) > ABSDateUtils.getWeeksInYear(standardDeliveryLine.getRenewalStartDate()) * 7)) {
                     throw new RestPreconditionFailedException("CPL014");
                }
            } else if (isAddMode) {
                standardDeliveryLine.setRenewalStartDate(null);
                standardDeliveryLine.setRenewalEndDate(null);
            }
        } else if (isAddMode) {
            standardDeliveryLine.setRenewal(false);
            standardDeliveryLine.setRenewalStartDate(null);
            standardDeliveryLine.setRenewalEndDate(null);
        }
    }

    /**
     * Adds 364 days, which is exactly 52 weeks, so the result falls on the same weekday as the
     * source.
     */
    private java.sql.Date dateOfNextYear(java.sql.Date source) {
        return ABSDateUtils.getDatePlusDays(source, 364);
    }

    /**
     * Merges requested per-day amounts into the line and then applies each day's item
     * instructions. Add mode needs at least one amount entry. Entries with no day are skipped, and
     * entries with no amount are skipped after their day checks. Each amount must be at least 1
     * and at most 9999, and not below the quantities already given to that day's details.
     */
    private void processAmounts(StandardDeliveryLine standardDeliveryLine, List<StandardDeliveryAmountTypeDTO> standardDeliveryAmountList, boolean isAddMode) throws RestBadRequestException, RestPreconditionFailedException, ServerArchipelException {
        if (standardDeliveryLine.getAllAmounts() == null) {
            standardDeliveryLine.setAllAmounts(new ArrayList<>());
        }
        List<AmountPerDay> allAmounts = standardDeliveryLine.getAllAmounts();
        if (standardDeliveryLine.getAllAmountsDetails() == null) {
            standardDeliveryLine.setAllAmountsDetails(new ArrayList<>());
        }
        List<StandardDeliveryAmntDetails> allDetails = standardDeliveryLine.getAllAmountsDetails();

        if (isAddMode && standardDeliveryAmountList.isEmpty()) {
            throw new RestBadRequestException("CPL022");
        }
        for (StandardDeliveryAmountTypeDTO standardDeliveryAmount : standardDeliveryAmountList) {

            if (standardDeliveryAmount.getDayNumber() == null) continue;
            int day = standardDeliveryAmount.getDayNumber();

            if (day < 1 || day > 7) {
                throw new RestBadRequestException("CPL043");
            }
            if (pdCustomer.isDeliveryDay(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), day, standardDeliveryLine.getProductListPerDistrPoint().getProduct().getTypeOfMerchandise()) <= 0) {
                throw new RestPreconditionFailedException("CPL006");
            }
            if (pdDepartment.existsDeliveryDayForDepartment(day, standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID())) {
                throw new RestPreconditionFailedException("CPL007");
            }

            if (standardDeliveryAmount.getAmount() == null) {
                continue;
            }

            int amount = standardDeliveryAmount.getAmount();

            if (amount < 1){
                throw new RestPreconditionFailedException("CPL061");
            }
            // Adds up the quantities already assigned to the day's details. For example, an amount
            // of 10 with details of 3 and 4 leaves 3 unassigned, while an amount of 6 would give
            // -1 and raise CPL044.
            int previousSdadQty = 0;
            for (StandardDeliveryAmntDetails previousSDAD: allDetails) {
                if (day == previousSDAD.getDayID()){
                    previousSdadQty += previousSDAD.getQuantity();
                }
            }

            int totalQty = amount -previousSdadQty;

            if (amount < 0 || amount > 9999 || totalQty < 0) {
                throw new RestBadRequestException("CPL044");
            }

            // An existing entry for the day has its amount replaced; otherwise a new day entry is
            // appended.
            int idx = allAmounts.indexOf(new Day(day));
            if (idx >= 0) {
                AmountPerDay normStockAmnt = allAmounts.get(idx);
                normStockAmnt.setAmount(amount);
            } else {
                AmountPerDay normStockAmnt = new AmountPerDay(new Day(day), amount);
                allAmounts.add(normStockAmnt);
            }

            // totalQty, the part of the day's amount not yet given to any detail, is passed down
            // as the budget for new or changed instructions.
            processStandardDeliveryAmountDetails(standardDeliveryAmount, amount, day, totalQty, allDetails);
        }
    }

    /**
     * Applies item instructions for one day against a budget of unassigned quantity. Each item
     * number must be 1 to the day's amount, and each must carry instruction text. A detail already
     * present has its own quantity added back to the budget before reassignment, and a new detail
     * is appended with quantity 1. A sent quantity must fit the remaining budget and reduces it
     * for later items in the same list.
     */
    private void processStandardDeliveryAmountDetails(StandardDeliveryAmountTypeDTO standardDeliveryAmount, int amount, int day, int totalQty, List<StandardDeliveryAmntDetails> allDetails) throws RestBadRequestException {

        for (StandardDeliveryAmountDetailsTypeDTO standardDeliveryAmountDetails : standardDeliveryAmount.getInstructions()) {

            if (standardDeliveryAmountDetails.getItemNumber() == null) continue;

            int itemNumber = standardDeliveryAmountDetails.getItemNumber();

            if (itemNumber < 1 || itemNumber > amount) {
                throw new RestBadRequestException("CPL045");
            }

            // Equal when day and item number match, so indexOf finds an existing detail
            StandardDeliveryAmntDetails sdld = new StandardDeliveryAmntDetails(day, itemNumber) {
                @Override
                public boolean equals(Object obj) {
                    if (!(obj instanceof StandardDeliveryAmntDetails)) {
                        return false;
                    }
                    StandardDeliveryAmntDetails amountDetails = (StandardDeliveryAmntDetails) obj;
                    return amountDetails.getDayID() == getDayID() && amountDetails.getItemNumber() == getItemNumber();
                }
            };

            if (standardDeliveryAmountDetails.getInstructions() == null || "".equals(standardDeliveryAmountDetails.getInstructions())) {
                throw new RestBadRequestException("CPL048");
            }

            // ArrayList.indexOf calls the probe's equals, so the day-and-item override above is
            // what makes this find a stored detail.
            int idx = allDetails.indexOf(sdld);
            // Returning the stored detail's quantity to the budget lets it be replaced. For
            // example, with 3 unassigned and this item holding 3, the item may now take up to 6.
            if (idx >= 0 && sdld.getItemNumber() == standardDeliveryAmountDetails.getItemNumber()) {
                totalQty += allDetails.get(idx).getQuantity();
            }

            if (idx >= 0) {
                sdld = allDetails.get(idx);
            } else {
                if (standardDeliveryAmountDetails.getInstructions() == null) {
                    throw new RestBadRequestException("CPL046");
                }

                sdld.setQuantity(1);
                allDetails.add(sdld);
            }

            if (standardDeliveryAmountDetails.getQuantity() != null) {
                int qty = standardDeliveryAmountDetails.getQuantity();
                if (qty < 1 || qty > totalQty) {
                    throw new RestBadRequestException("CPL047");
                }
                totalQty -= qty;
                sdld.setQuantity(qty);
                sdld.setInstructions(standardDeliveryAmountDetails.getInstructions());
            }
            // Every detail processed here is stamped with the current session user, even when no
            // quantity was sent.
            sdld.setSystemUserID(getSession().getSysUserProfile().getID());
        }
    }

    /**
     * Resolves an existing line from its full key, exactly as the plain lookup builder does, then
     * requires a valid day number for which the line has an amount. No instruction data is read
     * from this request.
     */
    public StandardDeliveryLine getStandardDeliveryLineInstructionFromRequest(StandardDeliveryLineInstructionTypeDTO request) throws RestBadRequestException, RestPreconditionFailedException, ServerArchipelException {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint());

        validateMandatoryFields(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint(), request.getUniqueProductListPerDistributionPoint(), false);
        standardDeliveryLine.setProductListPerCustomerID(validateUniqueProductListPerDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint(), request.getUniqueProductListPerDistributionPoint(), false));
        validateDeliveryScheme(standardDeliveryLine, request.getDeliverySchemeCode());
        validateSeasonCode(standardDeliveryLine, request.getDateActive(), request.getSeasonCode(), false);
        standardDeliveryLine.setStandardDelivery(new StandardDelivery());
        standardDeliveryLine.getStandardDelivery().setDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint());
        validateStandardDelivery(standardDeliveryLine.getStandardDelivery());
        validateStandardDeliveryLine(standardDeliveryLine, false);
        validateDayNumber(request.getDayNumber());
        // Relies on the line loaded by validateStandardDeliveryLine having an amounts list.
        validateAllAmounts(standardDeliveryLine, request.getDayNumber());

        return standardDeliveryLine;
    }
    /**
     * Adds or edits the per-item instructions of one day on an existing line. The line lookup
     * always runs in edit mode, so the line must exist even when isAddMode is true; here the flag
     * refers to the instructions only.
     */
    public StandardDeliveryLine getStandardDeliveryLineInstructionFromRequest(StandardDeliveryLineInstructionTypeAllDTO request, boolean isAddMode) throws Exception {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint());

        validateMandatoryFields(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint(), request.getUniqueProductListPerDistributionPoint(), isAddMode);
        standardDeliveryLine.setProductListPerCustomerID(validateUniqueProductListPerDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint(), request.getUniqueProductListPerDistributionPoint(), false));
        validateDeliveryScheme(standardDeliveryLine, request.getDeliverySchemeCode());
        validateSeasonCode(standardDeliveryLine, request.getDateActive(), request.getSeasonCode(), isAddMode);
        standardDeliveryLine.setStandardDelivery(new StandardDelivery());
        standardDeliveryLine.getStandardDelivery().setDistributionPoint(standardDeliveryLine.getProductListPerDistrPoint().getDistributionPoint());
        validateStandardDelivery(standardDeliveryLine.getStandardDelivery());
        validateStandardDeliveryLine(standardDeliveryLine, false);
        processInstructions(standardDeliveryLine, request.getDayNumber(),request.getInstructions(), isAddMode);

        return standardDeliveryLine;
    }
    /**
     * Requires a non-empty instruction list, a valid day, and a line that has an amount for that
     * day, which is the budget for all items. If the day has no details yet, only add mode is
     * allowed. Otherwise add mode appends new items, and edit mode updates existing items'
     * quantities and texts within the budget.
     */
    private void processInstructions(StandardDeliveryLine standardDeliveryLine, Integer dayNumber, List<StandardDeliveryAmountDetailsTypeDTO> instructions, boolean isAddMode) throws RestBadRequestException, RestPreconditionFailedException {
        if (instructions == null || instructions.isEmpty()) {
                throw new RestBadRequestException("CPL048");
        }
        validateDayNumber(dayNumber);
        if (standardDeliveryLine.getAllAmounts() == null || standardDeliveryLine.getAllAmounts().isEmpty()) {
            throw new RestPreconditionFailedException("CPL049");
        }
        List<AmountPerDay> allAmounts = validateAllAmounts(standardDeliveryLine, dayNumber);
        // Picks the amount of the requested day, which becomes totalQty, the total that all item
        // quantities for the day must fit into.
        Optional<Integer> totalQtyTemp = allAmounts.stream().filter(amntPerDay -> amntPerDay.getDayNumber() == dayNumber).map(AmountPerDay::getAmount).findFirst();

        if (totalQtyTemp.isPresent()){
            int totalQty = totalQtyTemp.get();
            List<StandardDeliveryAmntDetails> allDetails = standardDeliveryLine.getAllAmountsDetails();
            // The filtered list is a snapshot taken before this request adds anything.
            // Instructions added in the same call are counted from allDetails for previousTotalQty
            // and for the duplicate-item check.
            List<StandardDeliveryAmntDetails> allDetailsPerDay = allDetails.stream().filter(day -> day.getDayID() == dayNumber).toList();
            if (allDetailsPerDay == null || allDetailsPerDay.isEmpty()) {
                if (!isAddMode) {
                    throw new RestPreconditionFailedException("CPL051");
                }
                // The line's list is replaced and then set back to allDetails, so the line ends up
                // holding the same list the new instructions were added to.
                standardDeliveryLine.setAllAmountsDetails(new ArrayList<>());
                for (StandardDeliveryAmountDetailsTypeDTO instruction : instructions) {
                    // The sum is recomputed for each instruction, so items added earlier in this
                    // loop count against the budget of later ones.
                    processInstruction(allDetails,instruction, dayNumber, totalQty, sumQuantityPerDay(allDetails, dayNumber));
                }
                standardDeliveryLine.setAllAmountsDetails(allDetails);
            } else {
                for (StandardDeliveryAmountDetailsTypeDTO instruction : instructions) {
                    // This sum covers every detail for the day, including those added or changed
                    // earlier in this loop, so it is recomputed for each instruction.
                    int previousTotalQty = sumQuantityPerDay(allDetails, dayNumber);
                    if (isAddMode) {
                        processInstruction(allDetails, instruction, dayNumber, totalQty, previousTotalQty);
                    } else {
                        // Item numbers must be 1 to the day's amount, and in edit mode the item
                        // must already exist for the day.
                        int itemNumber = validateItem(instruction, totalQty);
                        if (!allDetailsPerDay.stream().anyMatch(item -> item.getItemNumber() == itemNumber)) {
                            throw new RestPreconditionFailedException("CPL053");
                        }
                        for (StandardDeliveryAmntDetails standardDeliveryAmountDetails : allDetails) {
                            if (standardDeliveryAmountDetails.getDayID() == dayNumber && standardDeliveryAmountDetails.getItemNumber() == itemNumber && instruction.getQuantity() != null) {
                                int qty = instruction.getQuantity();
                                // The upper bound is the day amount less the other items'
                                // quantities. Example: day amount 10 with stored totals of 4 and
                                // this item at 2 allows 1 to 8.
                                if (qty < 1 || qty > (totalQty - previousTotalQty + standardDeliveryAmountDetails.getQuantity())) {
                                    throw new RestBadRequestException("CPL047");
                                }
                                // The quantity is written only when non-empty text comes with it;
                                // a blank text leaves the detail unchanged even when the quantity
                                // passed the bound check.
                                if (instruction.getInstructions() != null && !"".equals(instruction.getInstructions())) {
                                    standardDeliveryAmountDetails.setQuantity(qty);
                                    standardDeliveryAmountDetails.setInstructions(instruction.getInstructions());
                                    standardDeliveryAmountDetails.setSystemUserID(getSession().getSysUserProfile().getID());
                                }
                            }
                        }
                    }

                }
            }
        }else {
            throw new RestPreconditionFailedException("CPL044");
        }
    }

    /**
     * Sums detail quantities for one day. An empty list or a day with no details gives 0.
     */
    private int sumQuantityPerDay(List<StandardDeliveryAmntDetails> allDetails, int dayNumber) {
        int sum = 0;
        for (StandardDeliveryAmntDetails detail : allDetails) {
            if (detail.getDayID() == dayNumber) {
                sum += detail.getQuantity();
            }
        }
        return sum;
    }

    /**
     * A missing day is reported as CPL054 and a day outside 1 to 7 as CPL055, so callers can tell
     * the two apart.
     */
    private void validateDayNumber(Integer dayNumber) throws RestBadRequestException {
        if (dayNumber == null) {
            throw new RestBadRequestException("CPL054");
        }
        if (dayNumber < 1 || dayNumber > 7) {
            throw new RestBadRequestException("CPL055");
        }
    }
    /**
     * Returns the line's amounts list unchanged when it has an entry for the day, and raises
     * CPL056 otherwise.
     */
    private List<AmountPerDay> validateAllAmounts(StandardDeliveryLine standardDeliveryLine, Integer dayNumber) throws RestPreconditionFailedException {
        List<AmountPerDay> allAmounts = standardDeliveryLine.getAllAmounts();
        if (!allAmounts.stream().anyMatch(amountPerDay -> amountPerDay.getDayNumber() == dayNumber)) {
            throw new RestPreconditionFailedException("CPL056");
        }
        return allAmounts;
    }
    /**
     * Item numbers run from 1 to the day's amount. For example, an amount of 4 allows items 1 to
     * 4, and an item of 5 or a missing item raises CPL045.
     */
    private int validateItem (StandardDeliveryAmountDetailsTypeDTO instruction, int totalQty) throws RestBadRequestException {
        if (instruction.getItemNumber() == null || instruction.getItemNumber() < 1 || instruction.getItemNumber() > totalQty) {
            throw new RestBadRequestException("CPL045");
        }
        return instruction.getItemNumber();
    }
    /**
     * Adds one new detail for a day. It needs an unused item number, a quantity that fits what the
     * day has left, and non-null instruction text; an empty text is accepted here. The detail is
     * stamped with the session user and appended to the shared list, so later calls see it in
     * their sums.
     */
    private void processInstruction(List<StandardDeliveryAmntDetails> allDetails,StandardDeliveryAmountDetailsTypeDTO instruction, int dayNumber, int totalQty, int previousTotalQty  ) throws RestBadRequestException, RestPreconditionFailedException {
        int itemNumber = validateItem(instruction, totalQty);
        // An item number is added once a day, also when one call sends it twice.
        if (allDetails.stream().anyMatch(item -> item.getDayID() == dayNumber && item.getItemNumber() == itemNumber)) {
            throw new RestPreconditionFailedException("CPL052");
        }
        // The equals override matches by day and item number, the same rule the duplicate check
        // above uses.
        StandardDeliveryAmntDetails sdld = new StandardDeliveryAmntDetails(dayNumber, itemNumber) {
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof StandardDeliveryAmntDetails)) {
                    return false;
                }
                StandardDeliveryAmntDetails amountDetails = (StandardDeliveryAmntDetails) obj;
                return amountDetails.getDayID() == getDayID() && amountDetails.getItemNumber() == getItemNumber();
            }
        };

        if (instruction.getQuantity() == null) {
            throw new RestBadRequestException("CPL047");
        }
        int qty = instruction.getQuantity();
        // The quantity must fit the unassigned rest of the day. For example, a day amount of 10
        // with 7 already assigned allows 1 to 3.
        if (qty < 1 || qty > (totalQty - previousTotalQty)) {
            throw new RestBadRequestException("CPL047");
        }
        if (instruction.getInstructions() == null) {
            throw new RestBadRequestException("CPL046");
        }
        sdld.setQuantity(qty);
        sdld.setInstructions(instruction.getInstructions());
        sdld.setSystemUserID(getSession().getSysUserProfile().getID());
        allDetails.add(sdld);
    }

}
