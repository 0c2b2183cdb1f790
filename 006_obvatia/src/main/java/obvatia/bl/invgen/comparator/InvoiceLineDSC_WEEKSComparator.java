package obvatia.bl.invgen.comparator;

import java.util.Comparator;

public class InvoiceLineDSC_WEEKSComparator implements Comparator<Object> {
}
