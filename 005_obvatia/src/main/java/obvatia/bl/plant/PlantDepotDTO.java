/*
 * A serializable pair of a Plant and a Depot, fixed at construction because it has no setters;
 * serializing it succeeds only if both held objects are serializable too.
 */
package obvatia.bl.plant;

import java.io.Serializable;

public class PlantDepotDTO implements Serializable {

    private Plant plant;
    private Depot depot;

    public Plant getPlant() {
        return plant;
    }

    public Depot getDepot() {
        return depot;
    }

    public PlantDepotDTO(Plant plant, Depot depot) {
    	this.plant = plant;
    	this.depot = depot;
    }
}
