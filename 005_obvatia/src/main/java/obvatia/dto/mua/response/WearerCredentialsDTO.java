/*
 * Holds a wearer's ID, username and password. Jackson serializes all three through field access,
 * so the password is part of the JSON output. Only the password has a getter.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerCredentialsDTO implements Serializable {

    private long id;
    private String username;

    private String password;
    public void setId(long id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
