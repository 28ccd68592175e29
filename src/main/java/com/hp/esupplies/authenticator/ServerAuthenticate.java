/*
 * Declares the server operations a sign-in flow needs: creating an account, signing in, changing
 * the password, user id, email or names, checking a session token and fetching a user by token.
 * Every method may throw any Exception, so callers must handle failures themselves.
 * HPPassportServerAuthenticate performs each one as a blocking HTTP POST.
 */
package com.hp.esupplies.authenticator;

public interface ServerAuthenticate {

    public String[] userSignUp(final String firstName, final String lastName, final String emailAddress,
                     final String password, final String authType) throws Exception;

    public String resetPassword(final String user, final String emailAddress) throws Exception;

    public String changePassword(final String user, final String currentPassword, final String newPassword, final String confirmPassword) throws Exception;

    public String changeUserID(String newUserName, String sessionToken, String currentPassword) throws Exception;

    public String changeEmail(String userID, String newEmail, String currentPassword) throws Exception;

    public String modifyUser(String firstName, String lastName, String sessionToken) throws Exception;

    public String userSignIn(final String emailAddress, final String password, final String authType) throws Exception;

    public boolean isUserTokenValid(String userName, String token) throws Exception;

    public User getUser(String sessionToken) throws Exception;

}
