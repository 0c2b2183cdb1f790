package obvatia.dal.garment;

import obvatia.bl.garment.SQWearer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQWearer extends PersistenceDelegate<SQWearer> {
}
