package obvatia.dal.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDOrderPriority extends PersistenceDelegate<OrderPriority> {
}
