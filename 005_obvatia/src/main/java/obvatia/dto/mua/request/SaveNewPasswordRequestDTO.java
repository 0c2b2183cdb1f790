/*
 * Request body carrying an email, a reset code and a new password together. Jackson fills them
 * through field access, and any value left out of the JSON reads as null.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SaveNewPasswordRequestDTO implements Serializable {
    private String email;
    private String resetCode;
    private String newPassword;

    public String getEmail() {
        return email;
    }

    public String getResetCode() {
        return resetCode;
    }

    public String getNewPassword() {
        return newPassword;
    }
}
