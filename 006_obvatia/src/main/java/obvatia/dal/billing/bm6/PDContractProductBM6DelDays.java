package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractProductBM6DelDays extends PersistenceDelegate<ContractProductBM6DelDays> {
}
