/*
 * Wraps a single container count, so it is sent as a JSON object with one numberOfContainers field
 * rather than as a bare number.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PANumberOfContainersDTO implements Serializable {

    private int numberOfContainers;

    public void setNumberOfContainers(int numberOfContainers) {
        this.numberOfContainers = numberOfContainers;
    }
}
