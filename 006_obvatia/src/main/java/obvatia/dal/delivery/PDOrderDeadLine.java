package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDOrderDeadLine implements IPersistenceDelegateBasic {
}
