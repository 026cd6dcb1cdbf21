package io.kam.studio.authentication;

import io.kam.studio.models.User;

/**
 * Told by the sign-in and sign-up screens when the server accepted an account.
 */
public interface OnLoginListener {
	void OnLoginSucceded(User user, boolean newAccount);
}
