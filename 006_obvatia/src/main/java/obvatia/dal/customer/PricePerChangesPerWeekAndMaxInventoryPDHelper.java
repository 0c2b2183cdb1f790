/*
 * Spring repository bean with no fields or methods, so it holds no state.
 */
package obvatia.dal.customer;

import org.springframework.stereotype.Repository;

@Repository
public class PricePerChangesPerWeekAndMaxInventoryPDHelper {
}
