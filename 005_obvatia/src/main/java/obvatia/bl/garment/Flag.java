package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class Flag extends PersistentObjectDesc {

    private Flag attachedAutoFlag;
    private boolean autoFlag;
    private boolean autoNotSelectableFlag;
    private String code;
    private short flagType;
    private boolean prohibitDelivery;
    private String sortAddress;
    private int transfer;

    public Flag() {
        this(-1);
    }

    public Flag(long id) {
        super(id);
    }

    public Flag(long id, String code) {
        this(id);
        this.code = code;
    }

    public Flag getAttachedAutoFlag() {
        return attachedAutoFlag;
    }

    public void setAutoFlag(boolean autoFlag) {
        this.autoFlag = autoFlag;
    }

    public void setAutoNotSelectableFlag(boolean autoNotSelectableFlag) {
        this.autoNotSelectableFlag = autoNotSelectableFlag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public short getFlagType() {
        return flagType;
    }

    public void setFlagType(short flagType) {
        this.flagType = flagType;
    }

    public boolean isProhibitDelivery() {
        return prohibitDelivery;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setTransfer(int transfer) {
        this.transfer = transfer;
    }
}
