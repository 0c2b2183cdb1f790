package obvatia.bl.plant;

import java.io.Serializable;

public class PlantDepotDTO implements Serializable {

}
