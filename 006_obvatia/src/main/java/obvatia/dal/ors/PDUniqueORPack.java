package obvatia.dal.ors;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueORPack implements IPersistenceDelegateBasic {
}
