package obvatia.dal.garment;

import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDReceiveInStockHistory extends PersistenceDelegate<ReceiveInStockHistory> {
}
