package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroupDialogAccess;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDUserGroupDialogAccess extends PDPOChild<UserGroupDialogAccess> {
}
