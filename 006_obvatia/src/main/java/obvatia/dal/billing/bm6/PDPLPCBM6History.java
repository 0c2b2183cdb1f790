package obvatia.dal.billing.bm6;

import obvatia.bl.billing.PLPCBM6History;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCBM6History extends PersistenceDelegate<PLPCBM6History> {
}
