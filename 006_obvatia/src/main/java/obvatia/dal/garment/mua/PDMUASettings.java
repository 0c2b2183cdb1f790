package obvatia.dal.garment.mua;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDMUASettings implements IPersistenceDelegateBasic {
}
