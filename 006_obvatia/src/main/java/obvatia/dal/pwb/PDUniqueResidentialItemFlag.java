package obvatia.dal.pwb;

import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidentialItemFlag extends PDPOChild<UniqueResidentialItemFlag> {
}
