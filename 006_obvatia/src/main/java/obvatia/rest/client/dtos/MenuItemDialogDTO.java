/*
 * Describes one menu item by dialog code and description, its menu and menu item IDs, its sequence
 * position and a readOnly flag. All of these are stored as given.
 */
package obvatia.rest.client.dtos;

public class MenuItemDialogDTO {

    private String dialogCode;
    private String dialogDescription;
    private long menuID;
    /**
     * The menuItemID and menuID are separate longs, and both read 0 until set.
     */
    private long menuItemID;
    private int menuItemSequence;
    /**
     * Defaults to false, so an item built without calling setReadOnly reads as not read-only.
     */
    private boolean readOnly;

    public String getDialogCode() {
        return dialogCode;
    }

    /**
     * The dialog code is a String kept as given, and null and empty values are accepted.
     */
    public void setDialogCode(String dialogCode) {
        this.dialogCode = dialogCode;
    }

    public String getDialogDescription() {
        return dialogDescription;
    }

    public void setDialogDescription(String dialogDescription) {
        this.dialogDescription = dialogDescription;
    }

    public long getMenuID() {
        return menuID;
    }

    public void setMenuID(long menuID) {
        this.menuID = menuID;
    }

    public long getMenuItemID() {
        return menuItemID;
    }

    public void setMenuItemID(long menuItemID) {
        this.menuItemID = menuItemID;
    }

    public int getMenuItemSequence() {
        return menuItemSequence;
    }

    public void setMenuItemSequence(int menuItemSequence) {
        this.menuItemSequence = menuItemSequence;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
