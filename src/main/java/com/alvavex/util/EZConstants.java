/*
 * Holds shared constant values: fixed texts, an email-matching pattern, and a service address and
 * basic-auth credentials read from JVM system properties when the class is initialized.
 */
package com.alvavex.util;

public class  EZConstants {
	
	public static final String GUEST_USER = "ECTGUEST";
	/**
	 * A fixed long value kept apart from the rest as a shared marker.
	 */
	public static final long DB_EMPTY = -9999;
	
	public static final String MY_FRIENDS = "My Friends";
	public static final String PENDING_FRIENDS = "Pending Friend Request";
	
	public static final String MY_CPNS = "My coupons";
	public static final String PUBLIC_CPNS = "Public coupons";
	public static final String PROMOTIONS="Promotions";
	
	public static final String ADD_FRIENDS = "Add Friend";
	public static final String ADD_CPNS = "Add coupon";
	public static final String ADD_RECEIPTS = "Add receipt";
	
	public static final String MY_RECEIPTS = "My receipts";
	public static final String CRT_CPN_REQUESTS = "Create coupon request";
	public static final String MY_CPN_REQUESTS = "My coupon request";
	public static final String PUBLIC_CPN_REQUESTS = "Public coupon request";
	
	public static final String MG_FRIENDS_HEADER = "Manage Friends";
	public static final String MG_CPNS_HEADER = "Manage Coupons";
	public static final String MG_RECEIPTS = "Manage Receipts";
	public static final String MG_SHOUT_OUTS = "Manage Coupon Requests";
	
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * Read once at class initialization, so setting ez.url later has no effect.
	 */
	public static final String URL = System.getProperty("ez.url", "https://app-home.example");
	/** The backend's account for basic authentication, from settings: none is built in. */
	public static final String AUTH_USER = System.getProperty("ez.auth.user", "");
	/**
	 * Falls back to an empty string when ez.auth.password is unset.
	 */
	public static final String AUTH_PASSWORD = System.getProperty("ez.auth.password", "");
	public EZConstants (){

	}

}
