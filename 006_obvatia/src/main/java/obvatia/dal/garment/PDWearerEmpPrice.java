package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmpPrice;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmpPrice extends PDPOChild<WearerEmpPrice> {
}
