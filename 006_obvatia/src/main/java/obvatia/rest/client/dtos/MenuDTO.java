/*
 * Holds one menu entry (a numeric id, a description, a sequence number and a defaultMenu flag)
 * with plain accessors and no checks.
 */
package obvatia.rest.client.dtos;

public class MenuDTO {

    private long id;
    private boolean defaultMenu;
    /**
     * Nothing here makes sequence numbers unique or contiguous, and this class does not sort or
     * compare by them.
     */
    private int menuSequence;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isDefaultMenu() {
        return defaultMenu;
    }

    public void setDefaultMenu(boolean defaultMenu) {
        this.defaultMenu = defaultMenu;
    }

    public int getMenuSequence() {
        return menuSequence;
    }

    public void setMenuSequence(int menuSequence) {
        this.menuSequence = menuSequence;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
