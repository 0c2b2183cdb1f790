package obvatia.dal.billing.bm6;

import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCBM6DelDays extends PersistenceDelegate<PLPCBM6DelDays> {
}
