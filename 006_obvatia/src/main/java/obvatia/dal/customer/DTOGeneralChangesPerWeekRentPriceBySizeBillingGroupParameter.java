package obvatia.dal.customer;

/**
 * Search parameters of the general price list changes-per-week rent price lookup by size billing group.
 */
public class DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter extends DTOSelectCustomerRentPriceDiscountParameter {
}
