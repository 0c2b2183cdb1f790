package obvatia.dal.garment;

import obvatia.bl.garment.SQStockQuantity;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQStockQuantity extends PersistenceDelegate<SQStockQuantity> {
}
