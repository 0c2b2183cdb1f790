package obvatia.bl.invgen.comparator;

import java.util.Comparator;

public class ComparatorPLPC implements Comparator<Object> {
}
