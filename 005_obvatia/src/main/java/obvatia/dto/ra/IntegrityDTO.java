/*
 * Pairs an error text with a routes text, both set in the constructor and read through getters
 * with no setters. It lacks a no-argument constructor, so Jackson cannot build it from JSON
 * without extra configuration.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class IntegrityDTO implements Serializable {

    private String error;
    private String routes;

    public String getError() {
        return error;
    }

    public String getRoutes() {
        return routes;
    }

    public IntegrityDTO(String error, String routes) {
        this.error = error;
        this.routes = routes;
    }
}
