/*
 * Exercises the user-profile web client and its JSON converter against an in-process service that
 * the Web rule registers for host api.example. Each test uses its own profile id, p-1 to p-4, and
 * inserts a profile before reading or updating it. params builds a request for a given profile id
 * with a fixed key, platform and en_US locale. The last test replaces the host handler with
 * crafted replies, showing how the status and the body together decide between an exception and a
 * null profile.
 */
package com.hp.esupplies.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.util.http.WebClientException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import stubs.UserProfileStandInService;
import stubs.WebServices;

/** The user-profile client and its JSON against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileWebClientTest {
    /**
     * Holds the profiles the client writes. Tests also read it directly to check field names in
     * the stored JSON.
     */
    private final UserProfileStandInService mProfiles = new UserProfileStandInService();
    /**
     * As a rule it sets the host mapping up before each test, and the mapping can still be
     * replaced inside a test.
     */
    @Rule
    public final TestSupport.Web mServices = new TestSupport.Web().host("api.example", mProfiles);
    private UserProfileWebClientImpl mClient;

    @Before
    public void start() throws Exception {
        // A new client for each test; the converter turns the service's JSON into the profile
        // types.
        mClient = new UserProfileWebClientImpl(new UserProfileJSONConvertorImpl());
    }

    /**
     * profileId may be null, as for the options call, which is tied to no profile.
     */
    private static RequestParams params(String profileId) {
        RequestParams params = new RequestParams();
        params.profileId = profileId;
        params.apiKey = "key-1";
        params.platform = "app";
        params.locale = new Locale("en", "US");
        return params;
    }

    @Test
    public void unknownProfileReadsAsNullSoTheLoaderCreatesIt() throws Exception {
        // A missing profile reads as null rather than throwing, so a caller can create it next.
        assertNull(mClient.getUserProfileInfo(params("p-1")));
        // The insert returns the UUID the service assigned, and the read must echo it.
        UUID uuid = mClient.postInsertNewUserProfileInfo(params("p-1"), new ArrayList<UserProfilePrinter>());
        UserProfileInfo info = mClient.getUserProfileInfo(params("p-1"));
        assertEquals(uuid, info.userUUID);
        assertEquals("p-1", info.profileId);
        assertTrue(info.printerList.isEmpty());
    }

    @Test
    public void updatedConsentResellerAndEnrollmentAreStoredAndReadBack() throws Exception {
        mClient.postInsertNewUserProfileInfo(params("p-2"), new ArrayList<UserProfilePrinter>());
        // The update starts from the stored profile without its printers; printers change only
        // through postInsertUserProfilePrinter below.
        UserProfileInfo change = mClient.getUserProfileInfo(params("p-2")).copyWithoutPrinters();
        change.emailNotifications = true;
        change.preferredResellerId = "DLR-2002";
        change.expressLiteUser = true;
        change.expressLiteResellerId = "DLR-1001";
        assertNotNull(mClient.postUpdateUserProfileInfo(change, params("p-2")));

        UserProfileInfo read = mClient.getUserProfileInfo(params("p-2"));
        assertEquals(Boolean.TRUE, read.emailNotifications);
        assertEquals("DLR-2002", read.preferredResellerId);
        assertEquals(Boolean.TRUE, read.expressLiteUser);
        assertEquals("DLR-1001", read.expressLiteResellerId);
        // Reads the stored JSON directly: the emailNotifications field is sent under the name
        // emailCommunication.
        assertTrue(mProfiles.profile("p-2").getBoolean("emailCommunication"));
    }

    @Test
    public void printersAreAddedAndRemovedBySerialNumber() throws Exception {
        mClient.postInsertNewUserProfileInfo(params("p-3"), new ArrayList<UserProfilePrinter>());
        UserProfilePrinter printer = new UserProfilePrinter();
        printer.serialNumber = "SN123";
        printer.sku = "B9S58A";
        printer.alias = "Office";
        // The insert returns the printerId the service assigned, and the profile read must show
        // it.
        Long id = mClient.postInsertUserProfilePrinter(params("p-3"), Collections.singletonList(printer));
        UserProfileInfo info = mClient.getUserProfileInfo(params("p-3"));
        assertEquals(1, info.printerList.size());
        assertEquals(id, info.printerList.get(0).printerId);
        assertEquals("Office", info.printerList.get(0).alias);

        // Removal goes through the same insert call, with deletePrinter set on the same serial
        // number.
        printer.deletePrinter = true;
        mClient.postInsertUserProfilePrinter(params("p-3"), Collections.singletonList(printer));
        assertTrue(mClient.getUserProfileInfo(params("p-3")).printerList.isEmpty());
    }

    @Test
    public void optionsListTheResellers() throws Exception {
        // Options need no profile, so the id is null.
        UserProfileOptions options = mClient.getUserProfileOptions(params(null));
        assertEquals("Inkwell Supply", options.availableResellerList.get(0).resellerName);
        assertEquals("R100", options.availableResellerList.get(0).toCIDealer().getDealerID());
        assertEquals(ReminderInterval.Format.WEEK, options.reminderIntervalList.get(0).reminderPeriodFormat);
    }

    @Test
    public void unreadableSuccessReplyIsAWebClientException() throws Exception {
        // A 200 reply whose body holds only profileId; the client must reject it.
        mServices.host("api.example", exchange -> WebServices.send(exchange, 200, "application/json", "{\"profileId\":\"p\"}"));
        try {
            mClient.getUserProfileInfo(params("p-4"));
            // Reached only if no exception was thrown. AssertionError is not a WebClientException,
            // so the catch below lets it through.
            throw new AssertionError("no error");
        } catch (WebClientException expected) {
            assertEquals("Bad output data", expected.getMessage());
        }
        // The same body with a failure status reads as "no profile".
        mServices.host("api.example", exchange -> WebServices.send(exchange, 500, "application/json", "{\"profileId\":\"p\"}"));
        // With status 500 the client gives null instead of the exception it raised for the same
        // body at status 200.
        assertNull(mClient.getUserProfileInfo(params("p-4")));
    }
}
