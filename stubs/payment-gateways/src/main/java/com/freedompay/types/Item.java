/*
 * Stand-in for the FreedomPay Freeway web service binding type Item (generated client code, not
 * available here); called members only.
 */
package com.freedompay.types;

public class Item {
}
