/*
 * A Serializable class with no fields or methods, so instances carry no state.
 */
package obvatia.bl.plant;

import java.io.Serializable;

public class PlantCompany implements Serializable {

}
