package analytics

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.dorrilix.k2.Application
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferralLinkManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val referrals = Application.appsFlyerUtil
    private val sent = mutableListOf<String>()

    init {
        referrals.referrerDeeplinkListener.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { sent.add("link $event") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { sent.add("error $errorCode") }
            override fun endOfStream() {}
        })
    }

    private fun open(link: String) =
        AppsFlyerLib.getInstance().performOnDeepLinking(Intent(Intent.ACTION_VIEW, Uri.parse(link)), app)

    @Test
    fun aGeneratedLinkArrivesOnTheStreamAndOpeningItStoresTheReferrerCode() {
        referrals.generateDeepLink("FRIEND42")
        shadowOf(Looper.getMainLooper()).idle()
        val link = Uri.parse(sent.single().removePrefix("link "))
        assertEquals("imbr.onelink.me", link.host)
        assertEquals("FRIEND42", link.getQueryParameter("referrer_code"))
        assertEquals("user_referral", link.getQueryParameter("c"))

        open(link.toString())
        assertEquals("FRIEND42", referrals.referralCode)
        // A referrer code ends the handling: the link's deep link value is not kept.
        assertEquals("", referrals.deepLinkScreen)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aLinkThatCannotBeMadeSendsItsErrorCode() {
        AppsFlyerLib.getInstance().setAppInviteOneLink("")
        referrals.generateDeepLink("FRIEND42")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error could_not_create_referral_link"), sent)
    }

    @Test
    fun aLinkWithoutReferrerCodeOpensAndKeepsItsDeepLinkValue() {
        open("https://imbr.onelink.me/imbr?deep_link_value=shards&referrer_code=")
        assertEquals("", referrals.referralCode)
        assertEquals("shards", referrals.deepLinkScreen)
        assertEquals(Uri.parse("imbr://open/shards"), shadowOf(app).nextStartedActivity.data)
    }
}
