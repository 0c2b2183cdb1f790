/*
 * Pairs a reason description with a number of tags and a priority flag. All three are set
 * independently; numberOfTags starts at 0 and priority at false.
 */
package obvatia.rest.client.dtos;

public class MultireadRejectedTagsReasonCodeDTO {

    private int numberOfTags;
    private boolean priority;
    private String reasonDescription;

    public int getNumberOfTags() {
        return numberOfTags;
    }

    public void setNumberOfTags(int numberOfTags) {
        this.numberOfTags = numberOfTags;
    }

    public boolean isPriority() {
        return priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }

    public void setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
    }
}
