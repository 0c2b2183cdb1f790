package obvatia.dal.garment;

import obvatia.bl.garment.SQMatInCirculation;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQMatInCirculation extends PersistenceDelegate<SQMatInCirculation> {
}
