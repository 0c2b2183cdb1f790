/*
 * Stand-in for the eBizCharge SOAP service binding type ArrayOfSearchFilter (generated client code,
 * not available here); called members only.
 */
package soap.servicemodel.ebizcharge;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfSearchFilter {
    protected List<SearchFilter> searchFilter;

    public List<SearchFilter> getSearchFilter() {
        if (searchFilter == null) {
            searchFilter = new ArrayList<>();
        }
        return searchFilter;
    }
}
