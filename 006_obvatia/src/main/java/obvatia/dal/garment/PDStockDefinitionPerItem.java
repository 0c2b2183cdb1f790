package obvatia.dal.garment;

import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockDefinitionPerItem extends PersistenceDelegate<StockDefinitionPerItem> {
}
