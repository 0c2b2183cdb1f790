package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> {
}
