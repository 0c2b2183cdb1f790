/*
 * Declares no fields or methods, so it is a Serializable type with no state of its own.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomerProdInsPDTO implements Serializable {

}
