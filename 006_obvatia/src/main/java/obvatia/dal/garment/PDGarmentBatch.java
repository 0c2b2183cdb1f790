package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatch;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDGarmentBatch extends PersistenceDelegate<GarmentBatch> {
}
