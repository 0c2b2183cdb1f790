/*
 * Response for a dashboard holding three button-visibility flags and three counts, one flag and
 * one count each for garments, repairs and lost-and-found. The flags can only be set, while the
 * counts also have getters, so code can read a count back after filling it. Jackson writes all six
 * fields either way.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DashboardResponseDTO implements Serializable {

    private boolean garmentsBtnVisible;
    private boolean repairsBtnVisible;
    private boolean lostAndFoundBtnVisible;
    /**
     * Counts are int and start at 0, so a count that is never set is sent as zero.
     */
    private int nrOfGarments;
    private int nrOfRepairs;
    private int nrOfLostAndFound;

    public void setGarmentsBtnVisible(boolean garmentsBtnVisible) {
        this.garmentsBtnVisible = garmentsBtnVisible;
    }

    public void setRepairsBtnVisible(boolean repairsBtnVisible) {
        this.repairsBtnVisible = repairsBtnVisible;
    }

    public void setLostAndFoundBtnVisible(boolean lostAndFoundBtnVisible) {
        this.lostAndFoundBtnVisible = lostAndFoundBtnVisible;
    }

    public int getNrOfGarments() {
        return nrOfGarments;
    }

    public void setNrOfGarments(int nrOfGarments) {
        this.nrOfGarments = nrOfGarments;
    }

    public int getNrOfRepairs() {
        return nrOfRepairs;
    }

    public void setNrOfRepairs(int nrOfRepairs) {
        this.nrOfRepairs = nrOfRepairs;
    }

    public int getNrOfLostAndFound() {
        return nrOfLostAndFound;
    }

    public void setNrOfLostAndFound(int nrOfLostAndFound) {
        this.nrOfLostAndFound = nrOfLostAndFound;
    }
}
