package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientProdFinishingMethod;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientProdFinishingMethod extends PDPOChild<ClientProdFinishingMethod> {
}
