package obvatia.dal.customer;

import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCBudgetProtection extends PersistenceDelegate<PLPCBudgetProtection> {
}
