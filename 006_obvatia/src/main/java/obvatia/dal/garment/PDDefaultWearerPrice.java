package obvatia.dal.garment;

import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDDefaultWearerPrice extends PDPOChild<DefaultWearerPrice> {
}
