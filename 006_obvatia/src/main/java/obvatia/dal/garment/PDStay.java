package obvatia.dal.garment;

import obvatia.bl.garment.Stay;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStay extends PersistenceDelegate<Stay> {
}
