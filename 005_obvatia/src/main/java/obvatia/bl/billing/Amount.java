/*
 * Names the two amounts a caller can choose between: charge or total.
 */
package obvatia.bl.billing;

public enum Amount {
    CHARGE,
    TOTAL
}
