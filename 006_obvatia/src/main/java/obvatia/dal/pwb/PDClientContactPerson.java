package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientContactPerson;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientContactPerson extends PDPOChild<ClientContactPerson> {
}
