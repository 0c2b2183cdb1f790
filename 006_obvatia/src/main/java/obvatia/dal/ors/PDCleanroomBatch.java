package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> {
}
