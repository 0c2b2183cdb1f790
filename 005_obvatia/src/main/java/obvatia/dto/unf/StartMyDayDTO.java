/*
 * Declares no fields or methods: a Serializable, Jackson-annotated type whose instances carry no
 * data.
 */
package obvatia.dto.unf;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StartMyDayDTO implements Serializable {

}
