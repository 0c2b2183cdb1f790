package obvatia.bl.invgen.comparator;

import java.util.Comparator;

public class ComparatorSalesHistoryLines implements Comparator<Object> {
}
