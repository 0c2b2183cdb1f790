package obvatia.dal.billing;

import obvatia.bl.billing.SoilHistory;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSoilHistory extends PersistenceDelegate<SoilHistory> {
}
