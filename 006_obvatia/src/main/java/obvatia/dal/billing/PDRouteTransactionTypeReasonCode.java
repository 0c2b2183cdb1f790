package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

/**
 * Reason codes per route transaction type for the route assistant. The list for the mobile data is added with the route
 * assistant's DTO for it; the server side lookups are in PDRouteTransTypeReasonCode.
 */
@Repository
public class PDRouteTransactionTypeReasonCode {
}
