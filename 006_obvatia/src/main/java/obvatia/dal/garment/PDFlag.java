package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDFlag extends PersistenceDelegate<Flag> {
}
