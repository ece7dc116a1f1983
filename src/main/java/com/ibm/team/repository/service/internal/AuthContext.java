package com.ibm.team.repository.service.internal;

/**
 * How the request the current thread serves was authenticated: the kind of authentication, the
 * user's token and secret, and the application's (consumer's) key and secret.
 */
public class AuthContext {

	private static final ThreadLocal<AuthContext> CURRENT = new ThreadLocal<AuthContext>();

	private String authType;
	private String token;
	private String secret;
	private String appToken;
	private String appSecret;

	/**
	 * The context of the current thread, made empty when it has none.
	 */
	public static AuthContext getCurrent() {
		// Creates and binds an empty context on first use, so this never returns null and later
		// setters change the context bound to the thread.
		AuthContext context = CURRENT.get();
		if (context == null) {
			context = new AuthContext();
			CURRENT.set(context);
		}
		return context;
	}

	/**
	 * Makes the context current; null clears it.
	 */
	public static void setCurrent(AuthContext context) {
		if (context == null) {
			// remove drops the thread's entry, so the next getCurrent starts with an empty
			// context.
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getAppToken() {
		return appToken;
	}

	public void setAppToken(String appToken) {
		this.appToken = appToken;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
}
