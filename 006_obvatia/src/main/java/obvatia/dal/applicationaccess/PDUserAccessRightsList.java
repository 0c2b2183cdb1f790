package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDUserAccessRightsList extends PDPOChild<UserAccessRightsList> {
}
