package obvatia.dal.pwb;

import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidentialItemProduct extends PersistenceDelegate<UniqueResidentialItemProduct> {
}
