package obvatia.dto.uhfconcentrator;

import java.io.Serializable;

/**
 * One tag filter as sent to a UHF concentrator.
 */
public class TagFilterDTO implements Serializable {
	private String tagFilter;
	private boolean forContainers;

	/**
	 * There are no setters, so changing a filter means creating a new instance.
	 */
	public TagFilterDTO(String tagFilter, boolean forContainers) {
		this.tagFilter = tagFilter;
		this.forContainers = forContainers;
	}

	public String getTagFilter() {
		return tagFilter;
	}

	public boolean isForContainers() {
		return forContainers;
	}
}
