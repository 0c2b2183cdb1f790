package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentCheckSchemeDetail extends PersistenceDelegate<TreatmentCheckSchemeDetail> {
}
