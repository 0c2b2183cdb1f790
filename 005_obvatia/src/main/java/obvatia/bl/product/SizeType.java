/*
 * Groups size definitions under a size type code, with descriptions from PersistentObjectDesc; its
 * sizes can be read with or without the "*" entry.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;
import java.util.List;

public class SizeType extends PersistentObjectDesc {

    private String code;
    private List<SizeTypeSizeDefinition> sizeDefinitions;

    public SizeType() {
        this(-1);
    }

    public SizeType(long id) {
        super(id);
    }

    /**
     * Sets the code after this(id) and adds the single description; the size list stays null until
     * setSizeDefinitions.
     */
    public SizeType(long id, String code, DescriptionObject description) {
        this(id);
        this.code = code;
        addDescription(description);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<SizeTypeSizeDefinition> getSizeDefinitions() {
        return sizeDefinitions;
    }

    public void setSizeDefinitions(List<SizeTypeSizeDefinition> sizeDefinitions) {
        this.sizeDefinitions = sizeDefinitions;
    }

    /**
     * The sizes of this size type; without the "*" size (which stands for any size) when
     * withoutStar is true.
     */
    public List<SizeTypeSizeDefinition> getSizeDefinitions(boolean withoutStar) {
        // A null list is returned as null, and with withoutStar false the caller gets the stored
        // list itself, not a copy.
        if (sizeDefinitions == null || !withoutStar) {
            return sizeDefinitions;
        }
        // For example, codes S, *, M give a new list holding S and M; entries with a null code are
        // kept.
        List<SizeTypeSizeDefinition> result = new ArrayList<>();
        for (SizeTypeSizeDefinition sd : sizeDefinitions) {
            if (!"*".equals(sd.getCode())) {
                result.add(sd);
            }
        }
        return result;
    }
}
