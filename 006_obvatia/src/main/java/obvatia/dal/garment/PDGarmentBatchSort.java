package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatchSort;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDGarmentBatchSort extends PersistenceDelegate<GarmentBatchSort> {
}
