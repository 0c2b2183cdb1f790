package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDWorkflowStep extends PersistenceDelegate<WorkflowStep> {
}
