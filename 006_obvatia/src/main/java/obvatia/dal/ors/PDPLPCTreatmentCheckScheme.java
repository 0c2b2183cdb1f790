package obvatia.dal.ors;

import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCTreatmentCheckScheme extends PersistenceDelegate<PLPCTreatmentCheckScheme> {
}
