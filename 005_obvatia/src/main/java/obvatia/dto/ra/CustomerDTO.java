package obvatia.dto.ra;

import java.io.Serializable;

public class CustomerDTO implements Serializable {

    private long id;
    private boolean tooManyWearers;

    public long getId() {
        return id;
    }

    public void setTooManyWearers(boolean tooManyWearers) {
        this.tooManyWearers = tooManyWearers;
    }
}
