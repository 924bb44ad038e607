/*
 * Holds one controller's connection values as a read-only snapshot; the constructor sets all eight
 * fields once and only getters follow.
 */
package com.alvavia.unifi.model.utility;

/**
 * A row of ControllerStorage's controller table, password and access token decrypted
 */
public class ModelController {

	private String mId;
	private String mIp;
	private String mName;
	/**
	 * The port is kept as text, exactly as stored, and is never parsed here, so a non-numeric
	 * value passes through unchanged.
	 */
	private String mPort;
	private String mUsername;
	private String mPassword;
	private String mAccessToken;
	private long mExpiredTime;

	/**
	 * Every argument, nulls included, is stored without any check.
	 */
	public ModelController(String id, String ip, String name, String port, String username, String password,
	                       String accessToken, long expiredTime) {
		mId = id;
		mIp = ip;
		mName = name;
		mPort = port;
		mUsername = username;
		mPassword = password;
		mAccessToken = accessToken;
		mExpiredTime = expiredTime;
	}

	public String getId() {
		return mId;
	}

	public String getIp() {
		return mIp;
	}

	public String getName() {
		return mName;
	}

	public String getPort() {
		return mPort;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getExpiredTime() {
		return mExpiredTime;
	}
}
