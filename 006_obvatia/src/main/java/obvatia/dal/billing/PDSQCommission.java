package obvatia.dal.billing;

import obvatia.bl.billing.SQCommission;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSQCommission extends PersistenceDelegate<SQCommission> {
}
