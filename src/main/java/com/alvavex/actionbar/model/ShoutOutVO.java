package com.alvavex.actionbar.model;

/**
 * A coupon request ("shout out") with the number of coupons shared with it.
 */
public class ShoutOutVO {

	private Long shoutOutid;
	private String storeName;
	private String answerCnt;
	private String comments;

	public ShoutOutVO(Long shoutOutid, String storeName, String answerCnt, String comments) {
		this.shoutOutid = shoutOutid;
		this.storeName = storeName;
		this.answerCnt = answerCnt;
		this.comments = comments;
	}

	public Long getShoutOutid() {
		return shoutOutid;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getAnswerCnt() {
		return answerCnt;
	}

	public String getComments() {
		return comments;
	}
}
