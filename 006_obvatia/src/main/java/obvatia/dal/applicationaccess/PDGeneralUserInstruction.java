package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralUserInstruction extends PersistenceDelegate<GeneralUserInstruction> {
}
