package obvatia.dal.customer;

import obvatia.bl.customer.MatColor;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDMatColor extends PersistenceDelegate<MatColor> {
}
