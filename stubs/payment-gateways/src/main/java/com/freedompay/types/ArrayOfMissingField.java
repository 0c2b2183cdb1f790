/*
 * Stand-in for the FreedomPay Freeway web service binding type ArrayOfMissingField (generated
 * client code, not available here); called members only.
 */
package com.freedompay.types;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfMissingField {
    protected List<String> missingField;

    public List<String> getMissingField() {
        if (missingField == null) {
            missingField = new ArrayList<>();
        }
        return missingField;
    }
}
