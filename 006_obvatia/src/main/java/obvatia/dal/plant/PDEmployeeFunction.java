package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunction;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDEmployeeFunction extends PersistenceDelegate<EmployeeFunction> {
}
