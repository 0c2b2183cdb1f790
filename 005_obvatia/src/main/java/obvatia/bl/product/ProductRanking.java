package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductRanking extends PersistentObject {

    private String ranking;

    public ProductRanking() {
        this(-1);
    }

    public ProductRanking(long id) {
        super(id);
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }
}
