/*
 * At application start, pre-initializes the Umeng SDK from values that the module's setup
 * functions saved in "umeng_settings", but only when privacy consent has been recorded.
 */
package uts.sdk.modules.utsUmeng

import android.app.Application
import android.content.Context

import com.umeng.commonsdk.UMConfigure

import io.dcloud.uts.UTSAndroidHookProxy
import io.dcloud.uts.console

/**
 * Android 原生隐私合规 Hook Proxy
 * 在 Application.onCreate 阶段预初始化友盟 SDK
 */
open class AppHookProxy : UTSAndroidHookProxy {

	override fun onCreate(application: Application) {
		try {
			// 检查 SharedPreferences 中是否已记录隐私同意成功状态
			val prefs = application.getSharedPreferences("umeng_settings", Context.MODE_PRIVATE)
			if (prefs != null) {
				val agreed = prefs.getBoolean("privacy_agreed", false)
				if (agreed) {
					// 已同意隐私协议，在 Application 阶段预初始化友盟 SDK
					val appkey = prefs.getString("umeng_appkey", "") ?: ""
					val channel = prefs.getString("umeng_channel", "")
					// An empty or missing app key skips pre-initialization.
					if (appkey.length > 0) {
						UMConfigure.preInit(application, appkey, channel)
					}
				}
			}
		} catch (e: Throwable) {
			// Errors are logged so application startup continues.
			console.error("[uts-umeng] HookProxy onCreate error:", e)
		}
	}
}
