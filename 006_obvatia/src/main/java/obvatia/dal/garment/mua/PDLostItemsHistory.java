package obvatia.dal.garment.mua;

import obvatia.bl.garment.mua.LostItemsHistory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDLostItemsHistory extends PersistenceDelegate<LostItemsHistory> {
}
