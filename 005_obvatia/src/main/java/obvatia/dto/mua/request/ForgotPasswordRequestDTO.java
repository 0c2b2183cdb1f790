/*
 * Request body holding only an email address for a password reset. Jackson sets it through field
 * access, and it stays null if absent.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ForgotPasswordRequestDTO implements Serializable {
    private String email;

    public String getEmail() {
        return email;
    }
}
