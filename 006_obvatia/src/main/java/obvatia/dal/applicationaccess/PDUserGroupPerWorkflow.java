package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import org.springframework.stereotype.Repository;

@Repository
public class PDUserGroupPerWorkflow implements IPersistenceDelegateBasic {
}
