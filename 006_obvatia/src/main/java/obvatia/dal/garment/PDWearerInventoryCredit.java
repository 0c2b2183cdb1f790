package obvatia.dal.garment;

import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerInventoryCredit extends PersistenceDelegate<WearerInventoryCredit> {
}
