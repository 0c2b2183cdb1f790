package obvatia.rest.client.dtos;

public class MenuDTO {

    private boolean defaultMenu;
    private String description;
    private int menuSequence;

    public boolean isDefaultMenu() {
        return defaultMenu;
    }

    public void setDefaultMenu(boolean defaultMenu) {
        this.defaultMenu = defaultMenu;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMenuSequence() {
        return menuSequence;
    }

    public void setMenuSequence(int menuSequence) {
        this.menuSequence = menuSequence;
    }
}
