/*
 * Reports password rules as a minimum length and two required-character flags. The values can only
 * be set, and Jackson serializes the fields directly. Left unset, it reports a length of 0 and no
 * requirements.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PasswordComplexityResponseDTO implements Serializable {
    private int minimumLength;
    private boolean digitRequired;
    private boolean upperCaseRequired;

    public void setMinimumLength(int minimumLength) {
        this.minimumLength = minimumLength;
    }

    public void setDigitRequired(boolean digitRequired) {
        this.digitRequired = digitRequired;
    }

    public void setUpperCaseRequired(boolean upperCaseRequired) {
        this.upperCaseRequired = upperCaseRequired;
    }
}
