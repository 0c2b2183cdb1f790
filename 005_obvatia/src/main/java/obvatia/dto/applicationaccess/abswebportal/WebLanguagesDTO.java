/*
 * Carries two language IDs with getters only.
 */
package obvatia.dto.applicationaccess.abswebportal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * With field visibility ANY, Jackson reads and writes the private fields directly, so both IDs can
 * be filled from JSON although there are no setters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WebLanguagesDTO implements Serializable {

    private long webUserLanguageID;
    private long webUserPlantLanguageID;

    public long getWebUserLanguageID() {
        return webUserLanguageID;
    }

    public long getWebUserPlantLanguageID() {
        return webUserPlantLanguageID;
    }
}
