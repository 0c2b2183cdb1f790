/*
 * Result holder pairing a turnover group with a line type, a message and a skip switch. All four
 * fields start null or false, and the class has no logic.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Serializing an instance needs a non-null turnoverGroup to be serializable too.
 */
public class TurnoverGroupValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String lineType;
    private String message;
    private boolean skip;
    private TurnoverGroup turnoverGroup;

    public TurnoverGroupValue() {
    }

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
