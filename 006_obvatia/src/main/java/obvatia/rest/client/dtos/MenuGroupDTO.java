/*
 * Describes a menu group by ID, description and sequence, linked to a menu by menuID. It carries
 * the group's dialogs as a list of MenuItemDialogDTO.
 */
package obvatia.rest.client.dtos;

import java.util.List;

public class MenuGroupDTO {

    private List<MenuItemDialogDTO> dialogs;
    private String menuGroupDescription;
    private long menuGroupID;
    private int menuGroupSequence;
    /**
     * This menuID and the menuID inside each MenuItemDialogDTO of dialogs are separate fields, and
     * nothing keeps them equal.
     */
    private long menuID;

    public List<MenuItemDialogDTO> getDialogs() {
        return dialogs;
    }

    /**
     * The list is stored as passed, so it may be null or empty, and later changes to it show
     * through getDialogs.
     */
    public void setDialogs(List<MenuItemDialogDTO> dialogs) {
        this.dialogs = dialogs;
    }

    public String getMenuGroupDescription() {
        return menuGroupDescription;
    }

    public void setMenuGroupDescription(String menuGroupDescription) {
        this.menuGroupDescription = menuGroupDescription;
    }

    public long getMenuGroupID() {
        return menuGroupID;
    }

    public void setMenuGroupID(long menuGroupID) {
        this.menuGroupID = menuGroupID;
    }

    public int getMenuGroupSequence() {
        return menuGroupSequence;
    }

    public void setMenuGroupSequence(int menuGroupSequence) {
        this.menuGroupSequence = menuGroupSequence;
    }

    public long getMenuID() {
        return menuID;
    }

    public void setMenuID(long menuID) {
        this.menuID = menuID;
    }
}
