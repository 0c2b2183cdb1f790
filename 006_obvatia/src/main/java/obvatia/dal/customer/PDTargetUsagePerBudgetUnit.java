package obvatia.dal.customer;

import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDTargetUsagePerBudgetUnit extends PersistenceDelegate<TargetUsagePerBudgetUnit> {
}
