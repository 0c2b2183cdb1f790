package obvatia.dal.garment;

import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDGarmentSalesHistory extends PersistenceDelegate<GarmentSalesHistory> {
}
