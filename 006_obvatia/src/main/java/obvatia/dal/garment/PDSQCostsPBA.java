package obvatia.dal.garment;

import obvatia.bl.garment.SQCostsPBA;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQCostsPBA extends PersistenceDelegate<SQCostsPBA> {
}
