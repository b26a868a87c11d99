/*
 * Holds one coupon as the lists display it. The id, description, store, expiry text and owner are
 * fixed at construction, while the selected and public flags can change afterwards through their
 * setters.
 */
package com.alvavex.actionbar.model;

/**
 * A coupon or promotion as the lists show it.
 */
public class CouponsVO {

	private long cpnId;
	private String cpnDesc;
	private String storeName;
	private String expDate;
	/**
	 * Boxed, unlike cpnId, so a coupon may carry no owner.
	 */
	private Long ownerId;
	private boolean selected;
	private boolean cpnpublic;
	/**
	 * Set only through the constructor; no setter changes it later.
	 */
	private boolean imageCpn;

	public CouponsVO(long cpnId, String cpnDesc, String storeName, String expDate, Long ownerId,
			boolean selected, boolean cpnpublic, boolean imageCpn) {
		this.cpnId = cpnId;
		this.cpnDesc = cpnDesc;
		this.storeName = storeName;
		this.expDate = expDate;
		this.ownerId = ownerId;
		this.selected = selected;
		this.cpnpublic = cpnpublic;
		this.imageCpn = imageCpn;
	}

	public long getCpnId() {
		return cpnId;
	}

	public String getCpnDesc() {
		return cpnDesc;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getExpDate() {
		return expDate;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isCpnpublic() {
		return cpnpublic;
	}

	public void setCpnpublic(boolean cpnpublic) {
		this.cpnpublic = cpnpublic;
	}

	public boolean isImageCpn() {
		return imageCpn;
	}
}
