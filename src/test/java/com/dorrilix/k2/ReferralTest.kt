/*
 * Checks referral links end to end through a launched Host. The main engine is asked by method
 * name to make a link, and the link then arrives on the referral channel. Opening a link goes
 * through AppsFlyer's deep-link handling, and its effect is read back with getReferrerCode and
 * getDeepLinkScreen and with the next started activity. Replies are compared as text, either
 * "reply …" or "error code: message". Results that arrive later on a stream are read only after
 * host.pump().
 */
package com.dorrilix.k2

import android.content.Intent
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    /**
     * Launched once per test, since JUnit builds a new test instance for each test method, so
     * links kept by one test never reach another.
     */
    private val host = Host().launch()

    /** AppsFlyer resolves the link the app was opened with. */
    private fun open(link: String) =
        AppsFlyerLib.getInstance().performOnDeepLinking(Intent(Intent.ACTION_VIEW, Uri.parse(link)), host.app)

    /**
     * Only values posted on the referral channel, in arrival order: a link string on success, an
     * error string on failure.
     */
    private fun referralStream() = host.received.filter { it.channel == Host.REFERRAL_CHANNEL }.map { it.value }

    @Test
    fun aReferralLinkArrivesOnTheStreamAndOpeningItKeepsTheReferrerCode() {
        // A non-string argument and an empty code are refused at once as error replies and post
        // nothing, so the stream later holds exactly the one link that single() expects.
        assertEquals(
            "error invalid_argument: Invalid argument sent for generating user referral link. Needs to be a string.",
            host.main.call("generateUserReferralLink", 42)
        )
        assertEquals("error referral_code_empty: Referral code is empty.", host.main.call("generateUserReferralLink", ""))
        // "reply true" only acknowledges the request; the link itself is posted later, which is
        // why the host is pumped before reading the stream.
        assertEquals("reply true", host.main.call("generateUserReferralLink", "FRIEND42"))
        host.pump()
        val link = Uri.parse(referralStream().single() as String)
        assertEquals("imbr.onelink.me", link.host)
        assertEquals("FRIEND42", link.getQueryParameter("referrer_code"))

        // The generated link is fed back in as the link the app was opened with.
        open(link.toString())
        assertEquals("reply \"FRIEND42\"", host.main.call("getReferrerCode", null))
        // A referrer code ends the handling: the link's deep link value is neither opened nor kept.
        assertEquals("reply \"\"", host.main.call("getDeepLinkScreen", null))
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun aLinkOpeningTheRunningAppIsResolvedWhenTheAppResumes() {
        // Links opened while the app runs are resolved one after another; a referrer code kept
        // from the first link does not stop the second link's screen value from being read.
        host.openLink("https://imbr.onelink.me/imbr?referrer_code=FRIEND42")
        assertEquals("reply \"FRIEND42\"", host.main.call("getReferrerCode", null))
        host.openLink("https://imbr.onelink.me/imbr?deep_link_value=shards")
        assertEquals("reply \"shards\"", host.main.call("getDeepLinkScreen", null))
    }

    @Test
    fun aLinkThatCannotBeMadeGivesItsErrorOnTheStream() {
        // With an empty invite template the call is still accepted, and the failure arrives on the
        // stream with its reason.
        AppsFlyerLib.getInstance().setAppInviteOneLink("")
        assertEquals("reply true", host.main.call("generateUserReferralLink", "FRIEND42"))
        host.pump()
        assertEquals(
            listOf("error could_not_create_referral_link: Could not create referral link (reason: No OneLink template id set (setAppInviteOneLink))"),
            referralStream()
        )
    }

    @Test
    fun aDeepLinkWithoutReferrerCodeIsOpenedAndItsScreenReadOnce() {
        open("https://imbr.onelink.me/imbr?deep_link_value=shards&referrer_code=")
        assertEquals(Uri.parse("imbr://open/shards"), shadowOf(host.app).nextStartedActivity.data)
        assertEquals("reply \"\"", host.main.call("getReferrerCode", null))
        assertEquals("reply \"shards\"", host.main.call("getDeepLinkScreen", null))
        assertEquals("reply \"\"", host.main.call("getDeepLinkScreen", null))
    }
}
