package unnamed;

/**
 * The account the app is signed in with: its name and the token the server gave it.
 */
public final class AccountInfo {
	public final String name;
	public final String token;

	public AccountInfo(String name, String token) {
		this.name = name;
		this.token = token;
	}

	/** The stored account of the name, or null when it is not signed in. */
	public static AccountInfo stored(String name) {
		String token = EmptyTile.storedToken(name);
		return (token == null) ? null : new AccountInfo(name, token);
	}

	public boolean isSignedIn() {
		return token != null && token.length() > 0;
	}
}
