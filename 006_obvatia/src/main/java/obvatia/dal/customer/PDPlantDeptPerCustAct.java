package obvatia.dal.customer;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantDeptPerCustAct implements IPersistenceDelegateBasic {
}
