package obvatia.dal.pwb;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDNoBudgetClient implements IPersistenceDelegateBasic {
}
