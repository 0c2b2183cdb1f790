package obvatia.dto.mua.response;

import java.io.Serializable;

public class WearerNameResponseDTO implements Serializable {

    private String wearerFullName;

    public void setWearerFullName(String wearerFullName) {
        this.wearerFullName = wearerFullName;
    }
}
