/*
 * Holds the limits of one UHF region: its name, a maximum power, a maximum total power and a flag
 * that turns off fixed-frequency mode.
 */
package obvatia.rest.client.dtos.peripheralagent;

public class UHFRegionDTO {

    private boolean disableFixedFreqMode;
    /**
     * A double, so fractional power values are kept; nothing here keeps it at or below
     * maxTotalPower.
     */
    private double maxPower;
    private double maxTotalPower;
    private String name;

    public boolean isDisableFixedFreqMode() {
        return disableFixedFreqMode;
    }

    public void setDisableFixedFreqMode(boolean disableFixedFreqMode) {
        this.disableFixedFreqMode = disableFixedFreqMode;
    }

    public double getMaxPower() {
        return maxPower;
    }

    public void setMaxPower(double maxPower) {
        this.maxPower = maxPower;
    }

    public double getMaxTotalPower() {
        return maxTotalPower;
    }

    public void setMaxTotalPower(double maxTotalPower) {
        this.maxTotalPower = maxTotalPower;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
