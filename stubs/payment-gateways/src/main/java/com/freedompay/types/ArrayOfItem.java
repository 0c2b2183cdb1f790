/*
 * Stand-in for the FreedomPay Freeway web service binding type ArrayOfItem (generated client code,
 * not available here); called members only.
 */
package com.freedompay.types;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfItem {
    protected List<Item> item;

    public List<Item> getItem() {
        if (item == null) {
            item = new ArrayList<>();
        }
        return item;
    }
}
