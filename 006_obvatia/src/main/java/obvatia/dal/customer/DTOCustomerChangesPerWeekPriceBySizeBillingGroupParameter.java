package obvatia.dal.customer;

/**
 * Search parameters of the customer changes-per-week rent price lookup by size billing group.
 */
public class DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter extends DTOSelectCustomerRentPriceDiscountParameter {
}
