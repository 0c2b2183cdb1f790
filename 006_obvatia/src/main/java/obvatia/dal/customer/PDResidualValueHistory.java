package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueHistory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDResidualValueHistory extends PersistenceDelegate<ResidualValueHistory> {
}
