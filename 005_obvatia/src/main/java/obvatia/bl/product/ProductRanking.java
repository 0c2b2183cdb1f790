package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductRanking extends PersistentObject {

    private String ranking;
    private String code;
    private short priority;

    public ProductRanking() {
        this(-1);
    }

    public ProductRanking(long id) {
        super(id);
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public short getPriority() {
        return priority;
    }

    /**
     * Values outside -32768 to 32767 cannot be stored; a caller casting a larger int to short gets
     * a wrapped value.
     */
    public void setPriority(short priority) {
        this.priority = priority;
    }
}
