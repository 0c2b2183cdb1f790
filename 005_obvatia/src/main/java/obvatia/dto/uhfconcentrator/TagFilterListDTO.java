/*
 * Wraps a list of TagFilterDTO, which the static converter builds from UHFTagFilter objects.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;
import obvatia.bl.uhf.UHFTagFilter;

import java.util.ArrayList;
import java.util.List;

public class TagFilterListDTO extends PersistentObject {

	private List<TagFilterDTO> tagFilters = new ArrayList<>();

	public TagFilterListDTO() {
		this(-1);
	}

	public TagFilterListDTO(long id) {
		super(id);
	}

	public TagFilterListDTO(List<TagFilterDTO> tagFilters) {
		this(-1);
		// Stores the caller's list itself in place of the empty default; a null argument leaves
		// the field null.
		this.tagFilters = tagFilters;
	}

	public List<TagFilterDTO> getTagFilters() {
		return tagFilters;
	}

	public static List<TagFilterDTO> convertTagFilterListToTagFilterDTOList(List<UHFTagFilter> filters) {
		List<TagFilterDTO> result = new ArrayList<>();
		// A null input yields an empty list rather than null; each element becomes a TagFilterDTO
		// with its filter string and container flag copied.
		if (filters != null) {
			for (UHFTagFilter filter : filters) {
				result.add(new TagFilterDTO(filter.getTagFilter(), filter.isForContainers()));
			}
		}
		return result;
	}
}
