package uts.sdk.modules

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

import uts.sdk.modules.utsSaveImage.openPhotoPickerByJs
import uts.sdk.modules.utsSaveImage.saveImageToAlbumByJs
import uts.sdk.modules.utsUmeng.*

import java.io.File

/** The host application: hands itself to the runtime stand-in and runs the registered start hook. */
class ExampleApp : Application() {
	override fun onCreate() {
		super.onCreate()
		UTSAndroid.init(this)
		AppHookProxy().onCreate(this)
	}
}

/**
 * The start: does the uni-app x runtime's part under Robolectric, then calls each JS-facing function once, as a
 * page would, and prints what came back. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class Example {
	@Test
	fun run() {
		ShadowLog.stream = System.out
		val app = RuntimeEnvironment.getApplication()

		setDebugLogEnabledByJs(true)
		println("setDebugLogEnabled: ${UMConfigure.isDebugLog()}")
		preInitByJs("5f8a1b2c3d4e5f6a7b8c9d0e", "example")
		println("preInit: appkey=${UMConfigure.sAppkey} channel=${UMConfigure.sChannel}")
		setPrivacyAgreeByJs(true)
		initSDKByJs("5f8a1b2c3d4e5f6a7b8c9d0e", "example", 1, null)
		println("initSDK: ${UMConfigure.getInitStatus()}")
		AppHookProxyByJs().onCreateByJs(app)
		println("start hook: appkey=${UMConfigure.sAppkey} channel=${UMConfigure.sChannel}")

		val host = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup().get()
		setPageCollectionModeByJs(1)
		println("setPageCollectionMode: ${UMConfigure.AUTO_ACTIVITY_PAGE_COLLECTION}")
		MobclickAgent.onResume(host)
		onPageStartByJs("home")
		onPageEndByJs("home")
		MobclickAgent.onPause(host)
		onEventByJs("click", "buy")
		onEventWithMapByJs("order", UTSJSONObject(mapOf("amount" to 42, "item" to "tea")))
		onProfileSignInByJs("user-1")
		onProfileSignOffByJs()
		userProfileMobileByJs("13800000000")
		userProfileEMailByJs("a@example.com")
		userProfileByJs("level", 3)
		userProfileWithMapByJs(UTSJSONObject(mapOf("vip" to true)))
		println("profile: ${MobclickAgent.getPreProperties(app)}")

		val file = File(app.cacheDir, "photo.png")
		file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("saveImageToAlbum: ${saveImageToAlbumByJs(file.path, "photo.jpg")}")

		val picked = runBlocking { openPhotoPickerByJs() }
		val started = shadowOf(host).nextStartedActivityForResult
		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
		println("openPhotoPicker: ${picked.getCompleted()}")
		// The SDK logs from its own threads: give them a moment before the run ends.
		Thread.sleep(3000)
	}
}
