/*
 * Gathers everything sent for one web user, as lists of distribution points, wearer employments,
 * unique items and their flags under the user's id, for JSON transfer.
 */
package obvatia.dto.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ItemDispenseWebUserDTO implements Serializable {

    /**
     * Has a getter but no setter, so in Java it stays 0; only Jackson, through field visibility
     * ANY, can fill it.
     */
    private long webUserID;
    /**
     * Each list is null until its setter runs and is kept by reference, not copied.
     */
    private List<ItemDispenseDistributionPointDTO> distributionPointList;
    private List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList;
    private List<ItemDispenseUniqueItemDTO> uniqueItemList;
    private List<ItemDispenseUIFlagDTO> uniqueItemFlagList;

    public long getWebUserID() {
        return webUserID;
    }

    public void setDistributionPointList(List<ItemDispenseDistributionPointDTO> distributionPointList) {
        this.distributionPointList = distributionPointList;
    }

    public void setWearerEmploymentList(List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList) {
        this.wearerEmploymentList = wearerEmploymentList;
    }

    public void setUniqueItemList(List<ItemDispenseUniqueItemDTO> uniqueItemList) {
        this.uniqueItemList = uniqueItemList;
    }

    public void setUniqueItemFlagList(List<ItemDispenseUIFlagDTO> uniqueItemFlagList) {
        this.uniqueItemFlagList = uniqueItemFlagList;
    }
}
