package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AccessRightsViolation;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDAccessRightsViolation extends PersistenceDelegate<AccessRightsViolation> {
}
