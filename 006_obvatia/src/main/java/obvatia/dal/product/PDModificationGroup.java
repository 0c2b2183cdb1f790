package obvatia.dal.product;

import obvatia.bl.product.ModificationGroup;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDModificationGroup extends PersistenceDelegate<ModificationGroup> {
}
