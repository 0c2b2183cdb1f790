package obvatia.dal.ors;

import org.springframework.stereotype.Repository;

@Repository
public class CleanroomBatchPDHelper {
}
