package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrintEngine;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLabelPrintEngine extends PersistenceDelegate<LabelPrintEngine> {
}
