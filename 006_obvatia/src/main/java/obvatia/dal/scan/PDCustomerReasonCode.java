package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerReasonCode implements IPersistenceDelegateBasic {
}
