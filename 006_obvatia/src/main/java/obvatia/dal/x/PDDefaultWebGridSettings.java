package obvatia.dal.x;

import obvatia.bl.applicationaccess.webX.DefaultWebGridSettings;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDDefaultWebGridSettings extends PersistenceDelegate<DefaultWebGridSettings> {
}
