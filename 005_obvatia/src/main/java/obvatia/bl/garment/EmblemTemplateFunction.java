/*
 * Persistent record whose only data beyond the inherited identity is a reference to one
 * EmblemTemplate, stored and returned as given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class EmblemTemplateFunction extends PersistentObject {

    private EmblemTemplate emblemTemplate;

    public EmblemTemplateFunction() {
        // Passes -1 to the id constructor, so both constructors share PersistentObject's id
        // handling.
        this(-1);
    }

    public EmblemTemplateFunction(long id) {
        super(id);
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }
}
