/*
 * Adds nothing to the inherited user, plant, device, version and password fields.
 */
package obvatia.dto.ra.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DownloadRequestDTO extends RAGeneralRequestDTO implements Serializable {

}
