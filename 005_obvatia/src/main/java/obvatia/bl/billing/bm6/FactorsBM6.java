package obvatia.bl.billing.bm6;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable holder for billing method 6 factors: weekly usage, one level record and its list of
 * BM6DelDays entries.
 */
public class FactorsBM6 implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An Integer, so it stays null until weekly usage is set.
     */
    private Integer weeklyUsage;
    private BasicPersistentObjectBM6 levelBM6;
    private List<BasicPersistentObjectBM6DelDays> listBM6DelDays;

    public Integer getWeeklyUsage() {
        return weeklyUsage;
    }

    public void setWeeklyUsage(Integer weeklyUsage) {
        this.weeklyUsage = weeklyUsage;
    }

    public BasicPersistentObjectBM6 getLevelBM6() {
        return levelBM6;
    }

    public List<BasicPersistentObjectBM6DelDays> getListBM6DelDays() {
        return listBM6DelDays;
    }

    /**
     * The level and the list have no setters, so they are never null. Callers fill them through
     * the getters.
     */
    public FactorsBM6() {
        levelBM6 = new BasicPersistentObjectBM6();
        listBM6DelDays = new ArrayList<BasicPersistentObjectBM6DelDays>();
    }

    /**
     * The levels billing method 6 factors are kept on: per product of a customer, or per product in
     * the plant's product settings.
     */
    public enum BM6Levels {
        PLPCBM6,
        PLANTPRODSETTINGSBM6
    }
}
