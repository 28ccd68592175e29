/*
 * Checks how HPPassportResponse reads the sign-in service's replies: user fields from coreProfile
 * and its identity object, the profile id from profileIdentity, the error text from the faults
 * array, and success from the HTTP status alone. Each test uses its own mResponse, since JUnit
 * builds a new test instance for each test method.
 */
package com.hp.esupplies.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;

/** Reading the sign-in service's replies. */
public class HPPassportResponseTest {
    /**
     * Instance methods such as parseUser are called on this object, while parseError is called
     * statically on the class.
     */
    private final HPPassportResponse mResponse = new HPPassportResponse();

    @Test
    public void userIsReadFromTheCoreProfileAndMissingPartsStayEmpty() throws Exception {
        User user = mResponse.parseUser(new JSONObject("{\"coreProfile\":{\"firstName\":\"Ann\",\"lastName\":\"Lee\","
                + "\"identity\":{\"profileId\":\"p-7\",\"userId\":\"ann@example.com\",\"emailAddress\":\"ann@example.com\"}}}"));
        assertEquals("Ann", user.getFirstName());
        assertEquals("Lee", user.getLastName());
        assertEquals("p-7", user.getProfileId());
        assertEquals("ann@example.com", user.getUsername());

        // A coreProfile with only a first name shows that missing identity fields come back as
        // empty strings rather than null.
        User bare = mResponse.parseUser(new JSONObject("{\"coreProfile\":{\"firstName\":\"Bo\"}}"));
        assertEquals("Bo", bare.getFirstName());
        assertEquals("", bare.getProfileId());
    }

    @Test
    public void profileIdIsOptionalButAnIdentityWithoutItIsAnError() throws Exception {
        assertEquals("p-9", mResponse.parseProfileId(new JSONObject("{\"profileIdentity\":{\"profileId\":\"p-9\"}}")));
        // Without a profileIdentity object the result is null; an object that is present but has
        // no profileId throws with a message starting "Error: parse Profile ID".
        assertNull(mResponse.parseProfileId(new JSONObject("{\"sessionToken\":\"t\"}")));
        try {
            mResponse.parseProfileId(new JSONObject("{\"profileIdentity\":{}}"));
            // This AssertionError is an Error rather than an Exception, so the catch below does
            // not swallow it and the test fails when no exception was thrown.
            throw new AssertionError("no error");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("Error: parse Profile ID"));
        }
    }

    @Test
    public void theFirstFaultsMessageIsTheErrorShown() throws Exception {
        JSONObject exception = new JSONObject("{\"faults\":[{\"faultCode\":\"login.failed\",\"faultMessage\":\"Invalid user ID or password.\"},"
                + "{\"faultCode\":\"x\",\"faultMessage\":\"second\"}]}");
        // Only the first entry of faults is used; the second entry's message is ignored.
        assertEquals("Invalid user ID or password.", HPPassportResponse.parseError(exception));
    }

    @Test
    public void only200And201AreSuccess() {
        assertFalse(mResponse.isErrorResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK")));
        assertFalse(mResponse.isErrorResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 201, "Created")));
        // 204 is another 2xx code, yet it counts as an error, so success means exactly 200 or 201.
        assertTrue(mResponse.isErrorResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content")));
        assertTrue(mResponse.isErrorResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized")));
    }
}
