package obvatia.dal.customer;

import obvatia.bl.customer.OveruseHistory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDOveruseHistory extends PersistenceDelegate<OveruseHistory> {
}
