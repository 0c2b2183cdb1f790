/*
 * Gathers user instructions as strings in four lists, split into automatic and non-automatic, and
 * each of those into general and specific.
 */
package obvatia.dto.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ActiveCustomerAndGeneralUserInstructionsDTO implements Serializable {

    /**
     * All four lists are final and created empty, so none is ever null; each getter returns the
     * live list, and callers add instructions through it.
     */
    private final List<String> automaticGeneralInstructions = new ArrayList<>();
    private final List<String> automaticSpecificInstructions = new ArrayList<>();
    private final List<String> nonAutomaticGeneralInstructions = new ArrayList<>();
    private final List<String> nonAutomaticSpecificInstructions = new ArrayList<>();

    public List<String> getAutomaticGeneralInstructions() {
        return automaticGeneralInstructions;
    }

    public List<String> getAutomaticSpecificInstructions() {
        return automaticSpecificInstructions;
    }

    public List<String> getNonAutomaticGeneralInstructions() {
        return nonAutomaticGeneralInstructions;
    }

    public List<String> getNonAutomaticSpecificInstructions() {
        return nonAutomaticSpecificInstructions;
    }
}
