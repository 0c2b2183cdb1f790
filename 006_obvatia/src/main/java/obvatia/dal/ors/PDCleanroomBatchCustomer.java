package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCleanroomBatchCustomer extends PersistenceDelegate<CleanroomBatchCustomer> {
}
