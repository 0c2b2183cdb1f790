/*
 * Holds one UHF channel entry: its channel index, the hop table ID it belongs to and whether it is
 * active. Fields read 0 or false until set.
 */
package obvatia.rest.client.dtos.peripheralagent;

public class UHFFrequencyDTO {

    private boolean active;
    private int channelIndex;
    private int hopTableID;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public int getHopTableID() {
        return hopTableID;
    }

    public void setHopTableID(int hopTableID) {
        this.hopTableID = hopTableID;
    }
}
