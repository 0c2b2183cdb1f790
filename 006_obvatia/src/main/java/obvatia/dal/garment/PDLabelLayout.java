package obvatia.dal.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDLabelLayout extends PersistenceDelegate<LabelLayout> {
}
