package obvatia.bl.invgen.comparator;

import java.util.Comparator;

public class ComparatorInvoiceLineSpecialCode implements Comparator<Object> {
}
