package obvatia.dal.billing;

import obvatia.bl.billing.SoilCount;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSoilCount extends PersistenceDelegate<SoilCount> {
}
