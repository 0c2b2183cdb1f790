/*
 * Holds a client category as a categoryCode and description pair over PersistentObject's id, both
 * stored and returned as given. The no-argument constructor uses id -1.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientCategory extends PersistentObject {

    private String categoryCode;
    private String description;

    public ClientCategory() {
        this(-1);
    }

    public ClientCategory(long id) {
        super(id);
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
