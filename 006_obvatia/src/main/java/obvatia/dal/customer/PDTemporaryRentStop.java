package obvatia.dal.customer;

import obvatia.bl.customer.TemporaryRentStop;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDTemporaryRentStop extends PersistenceDelegate<TemporaryRentStop> {
}
