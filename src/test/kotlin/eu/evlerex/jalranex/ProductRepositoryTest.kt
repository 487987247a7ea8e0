/*
 * Calls ProductRepository against the server of the AppHost rule and reads the parsed shareejson
 * of each answer. The repository keeps one stored cookie across calls. An empty cookie argument
 * sends the stored one, a non-empty one replaces it, and userFeedback, which takes no cookie,
 * sends the stored one. The user_id each call returns therefore depends on the calls made before
 * it in the same test.
 */
package eu.evlerex.jalranex

import eu.evlerex.jalranex.AppDriver.Companion.OPERATOR
import eu.evlerex.jalranex.AppDriver.Companion.PASSWORD
import eu.evlerex.jalranex.AppDriver.Companion.STATION
import eu.evlerex.jalranex.AppDriver.Companion.USER
import eu.evlerex.jalranex.data.ProductRepository
import eu.evlerex.jalranex.stubs.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProductRepository's cookie rule and request URLs, against the sharing-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProductRepositoryTest {
    @get:Rule
    val host = AppHost()

    private val repository = ProductRepository()
    private val primary = "https://primary.sharing.example"

    @Test
    fun anEmptyCookieKeepsTheStoredOneAndAGivenOneReplacesItForLaterCalls() = runBlocking {
        // The default is the anonymous (merchant) cookie: stations and bikes, no user.
        assertEquals("", repository.getStationsAvailable(primary, "").shareejson.user_id)
        val login = repository.login(USER, PASSWORD).shareejson
        assertEquals("OK", login.response_state)
        // Logging in does not store the returned cookie: the next call with an empty cookie still
        // answers as anonymous.
        assertEquals("", repository.getBikesAvailable(OPERATOR, STATION, "").shareejson.user_id)
        // Passing login.authcookie answers as USER and makes it the stored cookie.
        assertEquals(USER, repository.getBikesAvailable(OPERATOR, STATION, login.authcookie).shareejson.user_id)
        // A later call with an empty cookie, even to another endpoint, now sends USER's cookie.
        assertEquals(USER, repository.getStationsAvailable(primary, "").shareejson.user_id)
        // userFeedback takes no cookie: it sends the stored one.
        assertEquals("OK", repository.userFeedback(OPERATOR, "LN1001", "3", "0", "gut").shareejson.response_state)
        // The server recorded USER as the sender of the feedback.
        assertEquals(USER, host.server.feedback().single().userId)
    }

    @Test
    fun theBookingRequestsCarryTheirParameters() = runBlocking {
        val cookie = host.server.cookieOf(USER)
        // Booked with USER's cookie, which also becomes the stored one, so the calls below with
        // empty cookies act as USER.
        val requested = repository.bookingRequest(OPERATOR, "LN1001", STATION, cookie).shareejson
        assertEquals("requested" to "OK", requested.state to requested.response_state)
        // The occupied bikes now include LN1001 with its k_u set.
        assertNotNull(repository.userBikesOccupied(OPERATOR, STATION, "").shareejson.bikes_occupied?.get("LN1001")?.k_u)
        // Canceling returns the bike to available.
        val canceled = repository.bookingUpdateAvailable(OPERATOR, "LN1001", STATION, "canceled", null, null, null, "").shareejson
        assertEquals("available" to "OK", canceled.state to canceled.response_state)
        // A bike at another station is refused with the server's text.
        val refused = repository.bookingRequest(OPERATOR, "LN1003", STATION, "").shareejson
        assertEquals("Rad LN1003 steht nicht an Station LN101.", refused.response_text)
    }
}
