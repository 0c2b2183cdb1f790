/*
 * Holds the hostname, port and protocol that ECALoginResponseDTO carries as its LPS settings; they
 * can only be set here.
 */
package obvatia.dto.eca;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSSettingsDTO implements Serializable {
    private String hostname;
    /**
     * Stored as given, with no range check on the port number.
     */
    private int port;
    private String protocol;

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
