/*
 * Persistent subcontractor with a code, a name and a reference to a Plant.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class Subcontractor extends PersistentObject {
    private String code;
    private String name;
    /**
     * Held as a reference to the Plant object, so changes made to that Plant elsewhere show
     * through getPlant.
     */
    private Plant plant;

    public Subcontractor() {
        this(-1);
    }

    public Subcontractor(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }
}
