package obvatia.dto.mua.response;

import java.io.Serializable;

public class WearerCredentialsDTO implements Serializable {

    private long id;
    private String username;

    public void setId(long id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
