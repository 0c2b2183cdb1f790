package obvatia.dal.garment;

import obvatia.bl.garment.SQSetInCirculation;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQSetInCirculation extends PersistenceDelegate<SQSetInCirculation> {
}
