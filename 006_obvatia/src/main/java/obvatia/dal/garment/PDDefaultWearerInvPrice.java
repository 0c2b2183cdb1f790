package obvatia.dal.garment;

import obvatia.bl.garment.DefaultWearerInvPrice;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDDefaultWearerInvPrice extends PDPOChild<DefaultWearerInvPrice> {
}
