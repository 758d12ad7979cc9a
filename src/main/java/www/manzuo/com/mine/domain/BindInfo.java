/*
 * Carries one account binding as six strings: puid, usersrc, an auth token and its secret, a
 * display name and expires_in. Each starts as an empty string, so getters return "" rather than
 * null until a setter stores something else. Setters store the value exactly as given, null
 * included, and nothing checks or converts expires_in, which stays text.
 */
package www.manzuo.com.mine.domain;

public class BindInfo {

	private String puid = "";
	private String usersrc = "";
	private String authToken = "";
	private String authTokenSecret = "";
	private String displayName = "";
	private String expires_in="";

	
	public String getPuid() {
		return puid;
	}
     
	public String getExpires_in() {
		return expires_in;
	}
	

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}


	public void setPuid(String puid) {
		this.puid = puid;
	}

	public String getUsersrc() {
		return usersrc;
	}

	public void setUsersrc(String usersrc) {
		this.usersrc = usersrc;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthTokenSecret() {
		return authTokenSecret;
	}

	public void setAuthTokenSecret(String authTokenSecret) {
		this.authTokenSecret = authTokenSecret;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Joins all six fields, in declaration order, into one bracketed line.
	 */
	@Override
	public String toString() {
		return "BindInfo [puid=" + puid + ", usersrc=" + usersrc
				+ ", authToken=" + authToken + ", authTokenSecret="
				+ authTokenSecret + ", displayName=" + displayName
				+ ", expires_in=" + expires_in + "]";
	}
    
    
    
    
	
}
