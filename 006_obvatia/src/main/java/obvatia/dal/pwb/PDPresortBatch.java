package obvatia.dal.pwb;

import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPresortBatch extends PersistenceDelegate<PresortBatch> {
}
