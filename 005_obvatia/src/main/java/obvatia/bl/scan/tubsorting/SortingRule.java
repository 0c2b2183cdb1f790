/*
 * Persistent sorting rule that carries only its inherited ID; the no-argument constructor passes
 * -1.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortingRule extends PersistentObject {

	public SortingRule() {
		this(-1);
	}

	public SortingRule(long id) {
		super(id);
	}
}
