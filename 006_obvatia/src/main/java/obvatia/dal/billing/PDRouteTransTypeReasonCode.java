package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransTypeReasonCode {
}
