package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DashboardResponseDTO implements Serializable {

    private boolean garmentsBtnVisible;
    private boolean repairsBtnVisible;
    private boolean lostAndFoundBtnVisible;

    public void setGarmentsBtnVisible(boolean garmentsBtnVisible) {
        this.garmentsBtnVisible = garmentsBtnVisible;
    }

    public void setRepairsBtnVisible(boolean repairsBtnVisible) {
        this.repairsBtnVisible = repairsBtnVisible;
    }

    public void setLostAndFoundBtnVisible(boolean lostAndFoundBtnVisible) {
        this.lostAndFoundBtnVisible = lostAndFoundBtnVisible;
    }
}
