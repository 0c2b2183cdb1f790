package obvatia.dal.garment;

import obvatia.bl.garment.SQStockCharge;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQStockCharge extends PersistenceDelegate<SQStockCharge> {
}
