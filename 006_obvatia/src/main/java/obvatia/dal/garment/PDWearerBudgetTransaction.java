package obvatia.dal.garment;

import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerBudgetTransaction extends PersistenceDelegate<WearerBudgetTransaction> {
}
