package obvatia.dal.billing;

import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPlantInvoiceLineType extends PersistenceDelegate<PlantInvoiceLineType> {
}
