package obvatia.dal.garment;

import obvatia.bl.garment.SQItemInCirculation;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQItemInCirculation extends PersistenceDelegate<SQItemInCirculation> {
}
