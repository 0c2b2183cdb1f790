package obvatia.dal.pwb;

import obvatia.bl.pwb.BatchPickUp;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDBatchPickUp extends PersistenceDelegate<BatchPickUp> {
}
