package com.alvavex.actionbar.model;

/**
 * A user of the app: the stored login, a search result, a friend or a friend request.
 */
public class UserVO {

	private String userName;
	private Long userId;
	private boolean userdAdded;
	private String freindReqStatus;

	public UserVO(String userName, Long userId) {
		this.userName = userName;
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public Long getUserId() {
		return userId;
	}

	public boolean isUserdAdded() {
		return userdAdded;
	}

	public void setUserdAdded(boolean userdAdded) {
		this.userdAdded = userdAdded;
	}

	public String getFreindReqStatus() {
		return freindReqStatus;
	}

	public void setFreindReqStatus(String freindReqStatus) {
		this.freindReqStatus = freindReqStatus;
	}
}
