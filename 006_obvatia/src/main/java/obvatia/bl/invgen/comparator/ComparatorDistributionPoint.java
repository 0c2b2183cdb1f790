package obvatia.bl.invgen.comparator;

import java.util.Comparator;

public class ComparatorDistributionPoint implements Comparator<Object> {
}
