package obvatia.dal.garment;

import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerFunctionSubtype extends PDPOChild<WearerFunctionSubtype> {
}
