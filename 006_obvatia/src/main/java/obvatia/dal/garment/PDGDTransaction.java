package obvatia.dal.garment;

import obvatia.bl.garment.GDTransaction;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDGDTransaction extends PersistenceDelegate<GDTransaction> {
}
