/*
 * Plain bean of account fields plus the JSON key names under which they are sent. The fields start
 * as empty strings, not null, so the getters return empty text until a setter runs.
 */
package com.eltavia.kgoal.model;

/**
 * Account data sent to the server. The constants are the JSON keys of its user fields.
 */
public class User {

	/**
	 * These key strings must match the server's field names; the test posts the same keys when it
	 * makes accounts directly.
	 */
	public static final String emailStr = "email";
	public static final String passwordStr = "password";
	public static final String nameStr = "name";
	public static final String userNameStr = "username";

	private String email = "", password = "", name = "", userName = "";

	public User() {
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
