package obvatia.dal.pwb;

import obvatia.bl.pwb.BatchColor;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDBatchColor extends PersistenceDelegate<BatchColor> {
}
