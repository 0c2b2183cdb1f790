package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * A filter on the tag codes the UHF readers report; a filter for containers selects container tags.
 */
public class UHFTagFilter extends PersistentObject {
	/**
	 * Null until set; forContainers defaults to false, so a new filter is not for containers.
	 */
	private String tagFilter;
	private boolean forContainers;

	public UHFTagFilter() {
		this(-1);
	}

	public UHFTagFilter(long id) {
		super(id);
	}

	public String getTagFilter() {
		return tagFilter;
	}

	public void setTagFilter(String tagFilter) {
		this.tagFilter = tagFilter;
	}

	public boolean isForContainers() {
		return forContainers;
	}

	public void setForContainers(boolean forContainers) {
		this.forContainers = forContainers;
	}
}
