package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnitPerUserGroup extends PDPOChild<BusinessUnitPerUserGroup> {
}
