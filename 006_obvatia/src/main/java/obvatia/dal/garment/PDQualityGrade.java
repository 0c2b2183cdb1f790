package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDQualityGrade extends PersistenceDelegate<QualityGrade> {
}
