package obvatia.dal.product;

import obvatia.bl.product.Modification;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDModification extends PersistenceDelegate<Modification> {
}
