package obvatia.dto.ra;

import java.io.Serializable;

public class RSContractProdComplDelFreqDTO implements Serializable {

    private long rsContractProdDtoID;
    private int deliveryFrequency;

    public void setRsContractProdDtoID(long rsContractProdDtoID) {
        this.rsContractProdDtoID = rsContractProdDtoID;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }
}
