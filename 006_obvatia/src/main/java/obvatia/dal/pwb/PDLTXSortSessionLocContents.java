package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortSessionLocContents extends PersistenceDelegate<LTXSortSessionLocContents> {
}
