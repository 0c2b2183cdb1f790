package obvatia.dal.billing;

import obvatia.bl.billing.VertexTransactionLog;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDVertexTransactionLog extends PersistenceDelegate<VertexTransactionLog> {
}
