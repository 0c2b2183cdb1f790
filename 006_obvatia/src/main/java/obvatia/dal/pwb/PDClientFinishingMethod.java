package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientFinishingMethod;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientFinishingMethod extends PDPOChild<ClientFinishingMethod> {
}
