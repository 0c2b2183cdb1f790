package obvatia.dal.product;

import obvatia.bl.product.WashingProcess;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDWashingProcess extends PersistenceDelegate<WashingProcess> {
}
