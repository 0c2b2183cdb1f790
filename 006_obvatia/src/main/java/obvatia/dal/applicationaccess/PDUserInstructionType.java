package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserInstructionType;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDUserInstructionType extends PersistenceDelegate<UserInstructionType> {
}
