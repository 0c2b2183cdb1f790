package obvatia.dal.product;

import obvatia.bl.product.MRPCode;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDMRPCode extends PersistenceDelegate<MRPCode> {
}
