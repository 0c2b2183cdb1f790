package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> {
}
