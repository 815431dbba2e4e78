/*
 * Drives the Umeng module's JS-facing functions and checks their effect in three places:
 * UMConfigure's static settings, the umeng_settings preferences, and the SDK's MobclickAgent log
 * lines. Every test begins with preInit and a consenting initSDK, run in start. The SDK records on
 * its own threads and sends at a later start or sign-in, so log-based tests call send and then
 * poll with awaitLog.
 */
package uts.sdk.modules.utsUmeng

import android.app.Activity
import android.content.Context

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

import uts.sdk.modules.ExampleApp

/** The Umeng SDK keeps its state for the whole test JVM, so each test uses names of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class UmengTest {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * The module keeps privacy_agreed, umeng_appkey and umeng_channel here, and the start hook
	 * reads them to decide whether to pre-initialise.
	 */
	private val settings = app.getSharedPreferences("umeng_settings", Context.MODE_PRIVATE)

	@Before
	fun start() {
		setDebugLogEnabled(true)
		preInit("5f8a1b2c3d4e5f6a7b8c9d0e", "test")
		initSDK("5f8a1b2c3d4e5f6a7b8c9d0e", "test", 1, null)
	}

	/** The SDK sends what it recorded at the next start or sign-in: a sign-in with a new id sends it now. */
	private fun send() = MobclickAgent.onProfileSignIn("sender-" + System.nanoTime())

	/** Waits, with a bound, for the SDK's background threads to log a MobclickAgent line holding each text. */
	private fun awaitLog(vararg texts: String, count: Int = 1): Boolean {
		// The 15-second bound makes a line that never comes fail the assertion instead of hanging
		// the run.
		val end = System.currentTimeMillis() + 15000
		while (System.currentTimeMillis() < end) {
			// All texts must be in one log line; count lets a caller wait for a second matching
			// line, as the sign-in test does.
			val lines = ShadowLog.getLogsForTag("MobclickAgent").filter { log -> texts.all { log.msg.contains(it) } }
			if (lines.size >= count) return true
			Thread.sleep(50)
		}
		return false
	}

	@Test
	fun startHookPreInitialisesOnlyWithStoredConsent() {
		// Stored consent is false, so the hook must leave start's key in place even though another
		// key is stored.
		settings.edit().putBoolean("privacy_agreed", false).putString("umeng_appkey", "no-consent-key").commit()
		AppHookProxy().onCreate(app)
		assertNotEquals("no-consent-key", UMConfigure.sAppkey)

		// With consent given and no stored channel, the hook falls back to the channel Unknown.
		settings.edit().putBoolean("privacy_agreed", true).putString("umeng_appkey", "hook-key").remove("umeng_channel").commit()
		AppHookProxyByJs().onCreateByJs(app)
		assertEquals("hook-key", UMConfigure.sAppkey)
		assertEquals("Unknown", UMConfigure.sChannel)
	}

	@Test
	fun preInitStoresConfigWithoutConsent() {
		// Cleared so the last check shows that preInit never writes a consent flag.
		settings.edit().clear().commit()
		preInitByJs("pre-init-key", "pre-init-channel")
		assertEquals("pre-init-key", UMConfigure.sAppkey)
		assertEquals("pre-init-channel", UMConfigure.sChannel)
		assertEquals("pre-init-key", settings.getString("umeng_appkey", null))
		assertEquals("pre-init-channel", settings.getString("umeng_channel", null))
		assertFalse(settings.contains("privacy_agreed"))
	}

	@Test
	fun initSDKStoresConsentAndInitialises() {
		settings.edit().clear().commit()
		// initSDK both records consent and initialises, so a later start hook can pre-initialise
		// from these stored values.
		initSDKByJs("init-key", "init-channel", 1, "secret")
		assertTrue(UMConfigure.getInitStatus())
		assertTrue(settings.getBoolean("privacy_agreed", false))
		assertEquals("init-key", settings.getString("umeng_appkey", null))
		assertEquals("init-channel", settings.getString("umeng_channel", null))
	}

	@Test
	fun privacyConsentDecidesTheNextStart() {
		// setPrivacyAgree only stores the choice, and its effect shows at the next hook run: false
		// skips the stored key and true takes it.
		settings.edit().putString("umeng_appkey", "withdrawn-key").commit()
		setPrivacyAgreeByJs(false)
		AppHookProxy().onCreate(app)
		assertNotEquals("withdrawn-key", UMConfigure.sAppkey)

		settings.edit().putString("umeng_appkey", "agreed-key").commit()
		setPrivacyAgreeByJs(true)
		AppHookProxy().onCreate(app)
		assertEquals("agreed-key", UMConfigure.sAppkey)
	}

	@Test
	fun pagesAreRecordedInTheSession() {
		val activity: Activity = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup().get()
		setPageCollectionMode(1)
		MobclickAgent.onResume(activity)
		onPageStartByJs("page-stats-page")
		onPageEndByJs("page-stats-page")
		MobclickAgent.onPause(activity)
		send()
		assertTrue(awaitLog("会话", "\"page_name\":\"page-stats-page\""))
	}

	@Test
	fun eventsCarryTheirLabelOrNone() {
		onEventByJs("labelled-event", "buy")
		onEventByJs("plain-event", null)
		send()
		assertTrue(awaitLog("事件", "\"id\":\"labelled-event\"", "\"labelled-event\":\"buy\""))
		assertTrue(awaitLog("事件", "\"id\":\"plain-event\""))
		// A null label is left out, so no log line has the event id as a key.
		assertFalse(ShadowLog.getLogsForTag("MobclickAgent").any { it.msg.contains("\"plain-event\":") })
	}

	@Test
	fun eventParamsKeepNumbersAndTurnTheRestToText() {
		onEventWithMapByJs("map-event", UTSJSONObject(mapOf("amount" to 42, "item" to "tea", "vip" to true, "note" to null)))
		send()
		// Numbers stay numbers, a Boolean becomes the text true and a null becomes an empty
		// string.
		assertTrue(awaitLog("\"id\":\"map-event\"", "\"amount\":42", "\"item\":\"tea\"", "\"vip\":\"true\"", "\"note\":\"\""))
	}

	@Test
	fun signOffEndsTheAccountSoTheSameUserSignsInAgain() {
		// Ends whatever account an earlier send left signed in, so the first sign-in below is new
		// and gets logged.
		onProfileSignOff()
		onProfileSignInByJs("account-user")
		assertTrue(awaitLog("账号", "\"puid\":\"account-user\""))
		onProfileSignInByJs("account-user")
		onProfileSignOffByJs()
		onProfileSignIn("account-user")
		assertTrue(awaitLog("账号", "\"puid\":\"account-user\"", count = 2))
		// There are exactly two lines: the repeated sign-in with the same id while still signed in
		// adds none, and the one after sign-off adds one.
		assertEquals(2, ShadowLog.getLogsForTag("MobclickAgent").count { it.msg.contains("\"puid\":\"account-user\"") })
	}

	@Test
	fun pageCollectionModeFollowsZeroToThreeAndIgnoresOthers() {
		val modes = MobclickAgent.PageMode.values()
		for (mode in listOf(3, 2, 1, 0)) {
			setPageCollectionModeByJs(mode)
			// For each i from 0 to 3, index i of PageMode.values() is the mode that i selects.
			assertEquals(modes[mode], UMConfigure.AUTO_ACTIVITY_PAGE_COLLECTION)
		}
		setPageCollectionModeByJs(4)
		setPageCollectionModeByJs(-1)
		// Neither 4 nor -1 changes anything, so the mode stays at the last valid value, 0, which
		// is AUTO.
		assertEquals(MobclickAgent.PageMode.AUTO, UMConfigure.AUTO_ACTIVITY_PAGE_COLLECTION)
	}

	@Test
	fun debugLogFollowsTheSwitch() {
		setDebugLogEnabledByJs(false)
		assertFalse(UMConfigure.isDebugLog())
		setDebugLogEnabledByJs(true)
		assertTrue(UMConfigure.isDebugLog())
	}

	@Test
	fun profilePropertiesAreStoredAsText() {
		userProfileMobileByJs("13800000000")
		userProfileEMailByJs("a@example.com")
		userProfileByJs("level", 42)
		userProfileWithMapByJs(UTSJSONObject(mapOf("score" to 3.5, "skipped" to null)))
		val properties = MobclickAgent.getPreProperties(app)
		assertEquals("13800000000", properties.getString("mobile"))
		assertEquals("a@example.com", properties.getString("email"))
		// Numbers come back as strings, 42 as "42" and 3.5 as "3.5", and a null value is not
		// stored at all.
		assertEquals("42", properties.get("level"))
		assertEquals("3.5", properties.get("score"))
		assertFalse(properties.has("skipped"))
	}
}
