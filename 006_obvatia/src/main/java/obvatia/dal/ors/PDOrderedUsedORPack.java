package obvatia.dal.ors;

import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDOrderedUsedORPack extends PersistenceDelegate<OrderedUsedORPack> {
}
