package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSession;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortSession extends PersistenceDelegate<LTXSortSession> {
}
