/*
 * Builds the request bodies for the passport account calls as indented JSON strings: sign-up,
 * sign-in, session check, profile fetch and edit, password reset and change, email and user-id
 * change, and an API access key. Each public method assembles nested JSONObjects and serializes
 * them with INDENT, and no state is kept between calls. Every body except the access-key one has a
 * requestContext holding the language code from getPreferredLanguage, a version and the
 * application id. Those methods therefore need SettingsManager.defaultManager ready before they
 * are called. JSON and URL-encoding errors surface as the declared Exception.
 */
package com.hp.esupplies.authenticator;

import android.content.Context;

import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

class HPPassportRequest {

	private final static int INDENT = 4;// indent of the serialized JSON

	/**
	 * Version placed in every requestContext except the sign-up one, which uses
	 * HP_PASSPORT_VERSION_CREATE_USER instead.
	 */
	private static final int HP_PASSPORT_VERSION = 1;
	private static final int HP_PASSPORT_VERSION_CREATE_USER = 4;
	private static final String HP_PASSPORT_APPLICATIONID = "SuSuApp";
	private static final String HP_PASSPORT_EMAIL_ENCODING = "utf8";
	private static final String HP_PASSPORT_FROM_EMAIL_ADDRESS = "noreply@account.example";
	/**
	 * Template type for the change-email message, while the next constant is the one used for
	 * password-reset emails.
	 */
	private static final String HP_PASSPORT_CHANGE_EMAIL_TEMPLATE_TYPE = "EMAIL_VERIFY";
	private static final String HP_PASSPORT_EMAIL_TEMPLATE_TYPE = "RESET_PWD_NO_QA";
	private static final String HP_PASSPORT_EMAIL_SUBJECT = "Reset your SureSupply Password";
	private static final String HP_PASSPORT_EMAIL_RESET_LINK = "https://account.example/resetpwdpublic.do?guid=%s&email=%s";

    /**
     * Sent literally as transactionId, so every request that includes the field carries the same
     * fixed string. The sign-up body omits it.
     */
    private static final String HP_PASSPORT_TRANSACTIONID = "transaction_id";

	public HPPassportRequest() {
	}

	/**
	 * Flat object with no requestContext and no language lookup. The session token goes in TOKEN,
	 * beside a fixed referrer, service name, token type and the string version "2.0".
	 */
	public String getGetAPIAccessKeyRequest(final String sessionToken) throws Exception
	{
		JSONObject getAPIAccessKeyRequest;
		getAPIAccessKeyRequest = new JSONObject();
            getAPIAccessKeyRequest.put("REFERRER", "SuSuApp");
            getAPIAccessKeyRequest.put("SERVICE_NAME", "SuSuServices");
            getAPIAccessKeyRequest.put("TOKEN", sessionToken);
            getAPIAccessKeyRequest.put("TOKEN_TYPE", "HPPassport");
            getAPIAccessKeyRequest.put("VERSION", "2.0");
    return getAPIAccessKeyRequest.toString(INDENT);
	}

	/**
	 * The email fills both identity.userId and identity.emailAddress, and the password fills both
	 * newPassword and confirmPassword, so the caller supplies each only once. getPreferredLanguage
	 * runs twice, once for requestContext and once for coreProfile.preferredLanguage.
	 */
	public String getUserSignUpRequest(final String firstName, final String lastName, final String email,
	                                 final String password, final String authType) throws Exception {

            JSONObject requestContext = new JSONObject()
                    .put("systemLanguageCode", getPreferredLanguage())
                    .put("version", HP_PASSPORT_VERSION_CREATE_USER)
                    .put("applicationId", HP_PASSPORT_APPLICATIONID);

            JSONObject profileCredentials = new JSONObject()
                    .put("newPassword", password)
                    .put("confirmPassword",password);
        JSONObject identity = new JSONObject()
                .put("userId", email)
                .put("emailAddress",email);
            JSONObject coreProfile = new JSONObject()
                    .put("identity", identity)
                    .put("firstName", firstName)
                    .put("lastName", lastName)
                    .put("preferredLanguage", getPreferredLanguage());

            JSONObject createUserRequest = new JSONObject()
                    .put("profileCredentials", profileCredentials)
                    .put("coreProfile", coreProfile)
                    .put("requestContext", requestContext);

            return createUserRequest.toString(INDENT);
        }

	/**
	 * Turns the locale from SettingsManager into the code the passport service expects. For
	 * example, "hk_zh" gives "12", "cn_zh" gives "13", and any other locale gives
	 * getLocaleLanguage instead. A null locale throws NullPointerException at the first
	 * comparison.
	 */
	private String getPreferredLanguage(){
		String preferredLanguage=SettingsManager.defaultManager.getLocale();
		L.D(this, "preferredLanguage "+preferredLanguage);
		// tw/hk Chinese locales use code 12, other Chinese locales code 13
		if(preferredLanguage.equalsIgnoreCase("tw_zh") || preferredLanguage.equalsIgnoreCase("hk_zh") ){
			preferredLanguage="12";

		}else if(preferredLanguage.endsWith("zh")){
			preferredLanguage="13";
		}else{
		 	preferredLanguage=SettingsManager.defaultManager.getLocaleLanguage();
		}
		L.D(this, "preferredLanguage for HPP  "+preferredLanguage);
		return preferredLanguage;
	}

	/**
	 * The user is identified only by the session token inside requestContext. There is no
	 * profileIdentity block.
	 */
	public String getUserCoreRequest(final String sessionToken) throws Exception {
		JSONObject getUserCoreRequest;
		getUserCoreRequest = new JSONObject().put(
				"requestContext",
				new JSONObject()
						.put("systemLanguageCode", getPreferredLanguage())
						.put("sessionToken", sessionToken)
						.put("version", HP_PASSPORT_VERSION)
						.put("transactionId",HP_PASSPORT_TRANSACTIONID)
						.put("applicationId", HP_PASSPORT_APPLICATIONID));
		return getUserCoreRequest.toString(INDENT);
	}

	/**
	 * Sign-in carries no session token. The user goes to profileIdentity.userId and the password
	 * to profileCredentials.currentPassword.
	 */
	public String getUserSignRequest(final String user, final String password) throws Exception {
		JSONObject UserSignRequest;
		UserSignRequest = new JSONObject()
				.put("profileCredentials",
						new JSONObject().put("currentPassword", password))
				.put("profileIdentity", new JSONObject().put("userId", user))
				.put("requestContext",
						new JSONObject()
								.put("systemLanguageCode", getPreferredLanguage())
								.put("version", HP_PASSPORT_VERSION)
								.put("transactionId",HP_PASSPORT_TRANSACTIONID)
								.put("applicationId", HP_PASSPORT_APPLICATIONID));

		return UserSignRequest.toString(INDENT);
	}

	/**
	 * Needs a Context only to load the localized email body resource. The profileIdentity gets
	 * user as userId and the userId argument as emailAddress. The request embeds one reset
	 * template and sets checkIsprEligibilityFlag to false.
	 */
	public String getResetPasswordRequest(Context context, final String user, final String userId)
			throws Exception {
		JSONObject resetPasswordRequest;
        String resetLink = String.format(HP_PASSPORT_EMAIL_RESET_LINK, URLEncoder.encode(user, "UTF-8"), URLEncoder.encode(userId, "UTF-8"));
		// The resource string is formatted with the raw user and the finished reset link as its
		// two arguments.
		String body = context.getString(R.string.reset_password_email_body, user, resetLink);
		L.D(this, "body text is " + body);
		JSONObject emailTemplates = new JSONObject()
				.put("templateType", HP_PASSPORT_EMAIL_TEMPLATE_TYPE)
				.put("body", body)
				.put("subject",HP_PASSPORT_EMAIL_SUBJECT)
				.put("fromAddress",HP_PASSPORT_FROM_EMAIL_ADDRESS)
				.put("encoding", HP_PASSPORT_EMAIL_ENCODING);

		// put(0, …) makes the template the array's single element, which is the list shape the
		// emailTemplates field takes.
		JSONArray jsonArray = new JSONArray().put(0, emailTemplates);

		resetPasswordRequest = new JSONObject()
				.put("profileIdentity",
						new JSONObject().put("emailAddress", userId).put(
								"userId", user))
				.put("requestContext",
						new JSONObject()
								.put("systemLanguageCode", getPreferredLanguage())
								.put("version", HP_PASSPORT_VERSION)
								.put("transactionId", HP_PASSPORT_TRANSACTIONID)
								.put("applicationId", HP_PASSPORT_APPLICATIONID))
				.put("emailTemplates", jsonArray)
				.put("checkIsprEligibilityFlag", false);
		return resetPasswordRequest.toString(INDENT);
	}

	/**
	 * The body holds only a requestContext whose sessionToken is the given token. Nothing else
	 * from the arguments is sent.
	 */
	public String getUserTokenValidRequest(String user, String token)
			throws Exception {
		JSONObject userTokenValidRequest;
		userTokenValidRequest = new JSONObject().put(
				"requestContext",
				new JSONObject().put("sessionToken", token)
						.put("systemLanguageCode",  getPreferredLanguage())
						.put("version", HP_PASSPORT_VERSION)
						.put("transactionId",
									HP_PASSPORT_TRANSACTIONID)
						.put("applicationId", HP_PASSPORT_APPLICATIONID));
        return userTokenValidRequest.toString(INDENT);
    }

	/**
	 * All three passwords are passed through as given. Nothing here checks that newPassword and
	 * confirmPassword match, so that is left to the caller or the server.
	 */
	public String getChangePasswordRequest(final String user,
			final String currentPassword, final String newPassword,
			               final String confirmPassword) throws Exception {
		JSONObject changePasswordRequest;
		changePasswordRequest = new JSONObject()
				.put("profileIdentity", new JSONObject().put("userId", user))
				.put("requestContext",
						new JSONObject()
								.put("systemLanguageCode",  getPreferredLanguage())
								.put("version", HP_PASSPORT_VERSION)
								.put("transactionId",
										HP_PASSPORT_TRANSACTIONID)
								.put("applicationId", HP_PASSPORT_APPLICATIONID))
				.put("profileCredentials",
						new JSONObject()
								.put("currentPassword", currentPassword)
								.put("newPassword", newPassword)
								.put("confirmPassword", confirmPassword));
        return changePasswordRequest.toString(INDENT);
    }

	/**
	 * Uses the EMAIL_VERIFY template with a fixed literal body and subject. The request carries
	 * the current password but no session token.
	 */
	public String getChangeEmailRequest(final String user, final String newEmailAddress,
			final String currentPassword) throws Exception {
		JSONObject changeEmailRequest = null;
		JSONObject emailTemplates = new JSONObject()
				.put("templateType", HP_PASSPORT_CHANGE_EMAIL_TEMPLATE_TYPE)
				.put("body", "Email Changed").put("subject",
						"HP Passport Email Changed !")
				.put("fromAddress",HP_PASSPORT_FROM_EMAIL_ADDRESS)
				.put("encoding", HP_PASSPORT_EMAIL_ENCODING);

		JSONArray jsonArray = new JSONArray().put(0, emailTemplates);

		changeEmailRequest = new JSONObject()
				.put("profileIdentity", new JSONObject().put("userId", user))
				.put("requestContext",
						new JSONObject()
								.put("systemLanguageCode", getPreferredLanguage())
								.put("version", HP_PASSPORT_VERSION)
								.put("transactionId",
										HP_PASSPORT_TRANSACTIONID)
								.put("applicationId", HP_PASSPORT_APPLICATIONID))
				.put("emailTemplates", jsonArray)
				.put("profileCredentials",
						new JSONObject().put("currentPassword", currentPassword))
				.put("newEmailAddress", newEmailAddress);

		return changeEmailRequest.toString(INDENT);
	}

	/**
	 * The new user id goes into profileIdentity.userId. This is the only builder whose request
	 * sends both a session token and the current password.
	 */
	public String getChangeUserIDRequest(String newUser, String sessionToken,
											String password) throws Exception {
		JSONObject changeUserIDRequest;
		changeUserIDRequest = new JSONObject()
				.put("profileIdentity", new JSONObject().put("userId", newUser))
				.put("requestContext",
						new JSONObject()
								.put("systemLanguageCode",  getPreferredLanguage())
								.put("sessionToken", sessionToken)
								.put("version", HP_PASSPORT_VERSION)
								.put("transactionId",
										HP_PASSPORT_TRANSACTIONID)
								.put("applicationId", HP_PASSPORT_APPLICATIONID))
				.put("profileCredentials",
						new JSONObject().put("currentPassword", password));

		return changeUserIDRequest.toString(INDENT);
	}

	/**
	 * Only the first and last name are placed in coreProfile, and the session token goes in
	 * requestContext. Identity fields are not sent.
	 */
	public String getModifyUserRequest(String firstName, String lastName,
			String token) throws Exception {

		JSONObject modifyUserRequest;
		JSONObject coreProfile = new JSONObject().put("firstName", firstName)
				.put("lastName", lastName);
		modifyUserRequest = new JSONObject()
				.put("coreProfile", coreProfile)
				.put("requestContext",
						new JSONObject()
								.put("sessionToken", token)
								.put("systemLanguageCode", getPreferredLanguage())
								.put("version", HP_PASSPORT_VERSION)
								.put("transactionId",
										HP_PASSPORT_TRANSACTIONID)
								.put("applicationId", HP_PASSPORT_APPLICATIONID));
		return modifyUserRequest.toString(INDENT);

	}


}
