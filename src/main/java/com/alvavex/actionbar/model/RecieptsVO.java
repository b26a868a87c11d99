/*
 * Holds one receipt row: a boxed id, store name and date text fixed at construction, plus a
 * selection flag the setter can flip.
 */
package com.alvavex.actionbar.model;

/**
 * A receipt as My receipts lists it; expDate holds the receipt's date.
 */
public class RecieptsVO {

	private Long cpnId;
	private String storeName;
	/**
	 * Carries the receipt date, as text, despite its name.
	 */
	private String expDate;
	private boolean selected;

	public RecieptsVO(Long cpnId, String storeName, String expDate, boolean selected) {
		this.cpnId = cpnId;
		this.storeName = storeName;
		this.expDate = expDate;
		this.selected = selected;
	}

	public Long getCpnId() {
		return cpnId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getExpDate() {
		return expDate;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
