package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCleanroomBatchContent extends PersistenceDelegate<CleanroomBatchContent> {
}
