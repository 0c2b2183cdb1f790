package obvatia.dal.garment;

import obvatia.bl.garment.Characteristic;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCharacteristic extends PersistenceDelegate<Characteristic> {
}
