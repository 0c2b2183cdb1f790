package obvatia.dal.garment;

import obvatia.bl.garment.SQOnSiteInventory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQOnSiteInventory extends PersistenceDelegate<SQOnSiteInventory> {
}
