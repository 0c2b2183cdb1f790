package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentCheckScheme extends PersistenceDelegate<TreatmentCheckScheme> {
}
