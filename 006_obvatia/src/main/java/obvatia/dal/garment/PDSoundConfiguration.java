package obvatia.dal.garment;

import obvatia.bl.garment.SoundConfiguration;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoundConfiguration extends PersistenceDelegate<SoundConfiguration> {
}
