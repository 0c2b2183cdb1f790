package obvatia.dal.billing;

import obvatia.bl.billing.VertexBatchControl;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDVertexBatchControl extends PersistenceDelegate<VertexBatchControl> {
}
