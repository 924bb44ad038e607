/*
 * Holds one account's values as a read-only snapshot: the constructor sets every field once and
 * only getters follow, so an account whose data changes has to be saved as a new instance.
 */
package com.alvavia.unifi.model.utility;

/**
 * A row of AccountStorage's account table, password and access token decrypted
 */
public class ModelAccount {

	private String mId;
	private String mUsername;
	private String mMail;
	private String mPassword;
	private String mPicture;
	private String mFirstName;
	private String mLastName;
	private String mAccessToken;
	private long mExpiredTime;

	/**
	 * Takes each argument as given, nulls included; nothing is checked, trimmed or converted, so
	 * mExpiredTime keeps whatever unit the caller used.
	 */
	public ModelAccount(String id, String username, String mail, String password, String picture,
	                    String firstName, String lastName, String accessToken, long expiredTime) {
		mId = id;
		mUsername = username;
		mMail = mail;
		mPassword = password;
		mPicture = picture;
		mFirstName = firstName;
		mLastName = lastName;
		mAccessToken = accessToken;
		mExpiredTime = expiredTime;
	}

	public String getId() {
		return mId;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getMail() {
		return mMail;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getPicture() {
		return mPicture;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getExpiredTime() {
		return mExpiredTime;
	}
}
