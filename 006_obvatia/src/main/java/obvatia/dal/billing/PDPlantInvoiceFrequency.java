package obvatia.dal.billing;

import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPlantInvoiceFrequency extends PersistenceDelegate<PlantInvoiceFrequency> {
}
