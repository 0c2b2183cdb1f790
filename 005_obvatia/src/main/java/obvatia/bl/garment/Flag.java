/*
 * Describes a flag with its code, type, priority and a set of switches (delivery block,
 * selectability, web use, client, automatic, flagging garments), plus an optional attached
 * AutomaticFlag. Apart from plain accessors, its equals also accepts a FlagOptions whose flagID
 * matches this flag's id. A Flag can therefore be found with contains or indexOf in a list of
 * FlagOptions, since those calls invoke equals on the object searched for.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.scan.AutomaticFlag;

public class Flag extends PersistentObjectDesc {

    /**
     * The attached AutomaticFlag and the autoFlag switch are set independently.
     */
    private AutomaticFlag attachedAutoFlag;
    private boolean autoFlag;
    private boolean autoNotSelectableFlag;
    private String code;
    /**
     * A short with no constants defined in this class; any value is stored as given.
     */
    private short flagType;
    private boolean prohibitDelivery;
    /**
     * A free string with no format check.
     */
    private String sortAddress;
    private int transfer;
    private boolean clientFlag;
    private boolean selectable;
    private boolean useInWebApplication;
    private boolean flagGarments;
    /**
     * A plain int that plays no part in equals or hashCode here.
     */
    private int priority;

    public Flag() {
        // Passes -1 to the id constructor, so all three constructors reach PersistentObjectDesc
        // the same way.
        this(-1);
    }

    public Flag(long id) {
        super(id);
    }

    public Flag(long id, String code) {
        // Sets only the code: every boolean stays false, flagType and priority stay 0 and the
        // references stay null.
        this(id);
        this.code = code;
    }

    public AutomaticFlag getAttachedAutoFlag() {
        return attachedAutoFlag;
    }

    public void setAttachedAutoFlag(AutomaticFlag attachedAutoFlag) {
        this.attachedAutoFlag = attachedAutoFlag;
    }

    public boolean isAutoFlag() {
        return autoFlag;
    }

    public void setAutoFlag(boolean autoFlag) {
        this.autoFlag = autoFlag;
    }

    public boolean isAutoNotSelectableFlag() {
        return autoNotSelectableFlag;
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

    public void setProhibitDelivery(boolean prohibitDelivery) {
        this.prohibitDelivery = prohibitDelivery;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setSortAddress(String sortAddress) {
        this.sortAddress = sortAddress;
    }

    public int getTransfer() {
        return transfer;
    }

    public void setTransfer(int transfer) {
        this.transfer = transfer;
    }

    public boolean isClientFlag() {
        return clientFlag;
    }

    public void setClientFlag(boolean clientFlag) {
        this.clientFlag = clientFlag;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isUseInWebApplication() {
        return useInWebApplication;
    }

    public void setUseInWebApplication(boolean useInWebApplication) {
        this.useInWebApplication = useInWebApplication;
    }

    public boolean isFlagGarments() {
        return flagGarments;
    }

    public void setFlagGarments(boolean flagGarments) {
        this.flagGarments = flagGarments;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * A flag also equals the options that show it in a dialog, since the scan dialogs look their
     * flags up in the list of those options.
     */
    @Override
    public boolean equals(Object obj) {
        // The FlagOptions case compares only the id, so options with flagID 7 equal a flag whose
        // id is 7, whatever their own id. Every other argument goes to the inherited equals.
        return obj instanceof FlagOptions ? ((FlagOptions) obj).getFlagID() == getID() : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Returns the inherited hash unchanged; the FlagOptions case in equals adds no hash of its
        // own.
        return super.hashCode();
    }
}
