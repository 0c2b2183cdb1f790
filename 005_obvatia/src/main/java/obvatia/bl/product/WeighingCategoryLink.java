/*
 * A persistent object carrying only an id; the no-argument form passes -1.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class WeighingCategoryLink extends PersistentObject {

    public WeighingCategoryLink() {
        this(-1);
    }

    public WeighingCategoryLink(long id) {
        super(id);
    }
}
