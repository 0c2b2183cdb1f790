/*
 * Holds a sound file reference and a volume, stored exactly as set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SoundConfiguration extends PersistentObject {
    private String soundFile;
    private int volume;

    public SoundConfiguration() {
        this(-1);
    }

    public SoundConfiguration(long id) {
        super(id);
    }

    public String getSoundFile() {
        return soundFile;
    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Any int is accepted, including negative values, because no range is enforced here.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }
}
