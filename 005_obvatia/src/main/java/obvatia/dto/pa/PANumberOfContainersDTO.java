package obvatia.dto.pa;

import java.io.Serializable;

public class PANumberOfContainersDTO implements Serializable {

    private int numberOfContainers;

    public void setNumberOfContainers(int numberOfContainers) {
        this.numberOfContainers = numberOfContainers;
    }
}
