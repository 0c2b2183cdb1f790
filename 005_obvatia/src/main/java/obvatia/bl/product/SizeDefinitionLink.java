/*
 * Maps a code of its own to one SizeDefinition, with descriptions inherited from
 * PersistentObjectDesc.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class SizeDefinitionLink extends PersistentObjectDesc {

    /**
     * Separate from the code of the linked SizeDefinition; the two are not kept in step.
     */
    private String code;
    private SizeDefinition sizeDefinition;

    public SizeDefinitionLink() {
        this(-1);
    }

    public SizeDefinitionLink(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
