package obvatia.dto.applicationaccess.abswebportal;

import java.io.Serializable;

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
