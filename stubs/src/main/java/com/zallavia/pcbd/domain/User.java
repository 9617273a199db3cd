/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

public class User {

	@Id
	private ObjectId userId;
	private String userName;
	private String emailId;
	private String odbLoginId;

	public ObjectId getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

}
