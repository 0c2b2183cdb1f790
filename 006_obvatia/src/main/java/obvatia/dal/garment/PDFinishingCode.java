package obvatia.dal.garment;

import obvatia.bl.garment.FinishingCode;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDFinishingCode extends PersistenceDelegate<FinishingCode> {
}
