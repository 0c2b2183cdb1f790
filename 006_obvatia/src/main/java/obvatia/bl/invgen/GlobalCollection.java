/*
 * Names the collections an invoice generator's collect method can be asked for; ROUTESTOP is the
 * only one.
 */
package obvatia.bl.invgen;

public enum GlobalCollection {
	ROUTESTOP
}
