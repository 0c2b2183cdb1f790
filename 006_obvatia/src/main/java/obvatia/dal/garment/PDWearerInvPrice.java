package obvatia.dal.garment;

import obvatia.bl.garment.WearerInvPrice;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerInvPrice extends PersistenceDelegate<WearerInvPrice> {
}
