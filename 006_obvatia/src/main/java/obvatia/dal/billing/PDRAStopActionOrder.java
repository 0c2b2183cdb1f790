package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

/**
 * Order of the actions at a stop in the route assistant (RASTOPACTIONORDER). The list for the mobile data is added with
 * the route assistant's DTO for it.
 */
@Repository
public class PDRAStopActionOrder {
}
