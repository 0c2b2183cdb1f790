package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class DeliveryScheme extends PersistentObjectDesc {

	public DeliveryScheme() {
		this(-1);
	}

	public DeliveryScheme(long id) {
		super(id);
	}

	private long frequency;
	private String code;
	private boolean default_;
	private int offsetWeek;
	private String description;
	private String descriptionUserLang;

	public long getFrequency() {
		return frequency;
	}

	public void setFrequency(long frequency) {
		this.frequency = frequency;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDefault(boolean default_) {
		this.default_ = default_;
	}

	public int getOffsetWeek() {
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek) {
		this.offsetWeek = offsetWeek;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}
}
