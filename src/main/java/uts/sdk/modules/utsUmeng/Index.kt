/*
 * Wraps the Umeng analytics SDK for privacy-compliant setup, page and custom-event statistics,
 * page collection mode, debug logging and user profile properties. Setup calls store the app key,
 * the channel and a consent flag in the "umeng_settings" preferences, and AppHookProxy reads them
 * on the next application start. preInit is meant to run before consent and initSDK after it.
 * Map-based calls convert UTSJSONObject entries into the value types passed to the SDK. Functions
 * that need a context do nothing when the app context is null, and each ByJs function passes its
 * arguments straight to its counterpart.
 */
package uts.sdk.modules.utsUmeng

import android.content.Context

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable

import org.json.JSONObject

// ========== 隐私合规 & 初始化 ==========

/**
 * 预初始化友盟 SDK（无账号信息，用于隐私合规弹窗前的必要初始化）
 * @param appkey 友盟应用 AppKey
 * @param channel 渠道名称
 */
fun preInit(appkey: String, channel: String) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		// 保存配置到 SharedPreferences（供 AppHookProxy 在 Application 阶段使用）
		try {
			val prefs = context.getSharedPreferences("umeng_settings", Context.MODE_PRIVATE)
			if (prefs != null) {
				val editor = prefs.edit()
				if (editor != null) {
					// Only the key and channel are stored here and privacy_agreed is left as it
					// was, so the hook proxy does not pre-initialize at startup until consent is
					// saved.
					editor.putString("umeng_appkey", appkey)
					editor.putString("umeng_channel", channel)
					editor.apply()
				}
			}
		} catch (e: Throwable) {
			console.error("[uts-umeng] Save preInit config error:", e)
		}
		// Pre-initialization runs even when saving the preferences failed.
		UMConfigure.preInit(context, appkey, channel)
	}
}

/**
 * 完整初始化友盟 SDK（隐私合规弹窗同意后调用）
 * @param appkey 友盟应用 AppKey
 * @param channel 渠道名称
 * @param deviceType 设备类型：1=手机, 2=盒子
 * @param pushSecret 推送密钥
 */
fun initSDK(appkey: String, channel: String, deviceType: Number, pushSecret: String?) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		// 保存同意隐私 + 配置到 SharedPreferences（供 AppHookProxy 在 Application 阶段使用）
		try {
			val prefs = context.getSharedPreferences("umeng_settings", Context.MODE_PRIVATE)
			if (prefs != null) {
				val editor = prefs.edit()
				if (editor != null) {
					// Recording consent here lets AppHookProxy pre-initialize with this key and
					// channel on later starts.
					editor.putBoolean("privacy_agreed", true)
					editor.putString("umeng_appkey", appkey)
					editor.putString("umeng_channel", channel)
					// apply writes asynchronously, so the SDK init below does not wait for the
					// write to finish.
					editor.apply()
				}
			}
		} catch (e: Throwable) {
			console.error("[uts-umeng] Save init config error:", e)
		}
		// deviceType is truncated to an Int, so 1.9 becomes 1.
		UMConfigure.init(context, appkey, channel, deviceType.toInt(), pushSecret)
	}
}

/**
 * 更新隐私协议同意状态
 * @param agreed true=同意, false=撤回
 */
fun setPrivacyAgree(agreed: Boolean) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		try {
			val prefs = context.getSharedPreferences("umeng_settings", Context.MODE_PRIVATE)
			if (prefs != null) {
				val editor = prefs.edit()
				if (editor != null) {
					// Only the stored flag changes and no SDK call is made, so the new value
					// affects only what AppHookProxy does at the next start.
					editor.putBoolean("privacy_agreed", agreed)
					editor.apply()
				}
			}
		} catch (e: Throwable) {
			console.error("[uts-umeng] setPrivacyAgree error:", e)
		}
	}
}

// ========== 页面统计 ==========

/**
 * 页面打开统计（手动页面采集模式使用）
 * @param pageName 页面名称
 */
fun onPageStart(pageName: String) {
	MobclickAgent.onPageStart(pageName)
}

/**
 * 页面关闭统计（手动页面采集模式使用）
 * @param pageName 页面名称
 */
fun onPageEnd(pageName: String) {
	MobclickAgent.onPageEnd(pageName)
}

// ========== 自定义事件 ==========

/**
 * 自定义事件（无参数）
 * @param eventId 事件 ID
 * @param label 事件标签（可选）
 */
fun onEvent(eventId: String, label: String?) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		if (label != null) {
			MobclickAgent.onEvent(context, eventId, label)
		} else {
			MobclickAgent.onEvent(context, eventId)
		}
	}
}

/**
 * 自定义事件（带参数）
 * @param eventId 事件 ID
 * @param params 事件参数对象
 */
fun onEventWithMap(eventId: String, params: UTSJSONObject) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		val paramMap = HashMap<String, Any>()
		params.toMap().forEach { value, key ->
			if (UTSAndroid.`typeof`(value) == "number") {
				paramMap[key] = (value as Number).toDouble()
			} else {
				paramMap[key] = if (value != null) toString_number_nullable(value, 10) else ""
			}
		}
		MobclickAgent.onEventObject(context, eventId, paramMap)
	}
}

// ========== 用户标识 ==========

/**
 * 用户账号登录
 * @param uid 用户账号标识
 */
fun onProfileSignIn(uid: String) {
	MobclickAgent.onProfileSignIn(uid)
}

/**
 * 用户账号登出
 */
fun onProfileSignOff() {
	MobclickAgent.onProfileSignOff()
}

// ========== 页面采集模式 ==========

/**
 * 设置页面采集模式
 * @param mode 模式：0=AUTO, 1=MANUAL, 2=LEGACY_AUTO, 3=LEGACY_MANUAL
 */
fun setPageCollectionMode(mode: Number) {
	// Values other than 0 to 3 make no call, leaving the current mode unchanged.
	if (numberEquals(mode, 0)) {
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
	} else if (numberEquals(mode, 1)) {
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
	} else if (numberEquals(mode, 2)) {
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO)
	} else if (numberEquals(mode, 3)) {
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)
	}
}

// ========== 调试 ==========

/**
 * 设置是否打印 SDK 调试日志（调试版本建议开启，正式版本关闭）
 * @param enabled true=打印, false=不打印
 */
fun setDebugLogEnabled(enabled: Boolean) {
	try {
		// SDK failures are logged instead of reaching the caller.
		UMConfigure.setLogEnabled(enabled)
	} catch (e: Throwable) {
		console.error("[uts-umeng] setDebugLogEnabled error:", e)
	}
}

// ========== 用户档案属性 ==========

/**
 * 用户档案 - 手机号
 * @param mobile 手机号
 */
fun userProfileMobile(mobile: String) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		try {
			val profile = JSONObject()
			profile.put("mobile", mobile)
			// Each call registers a profile object that holds just this one property.
			MobclickAgent.registerPreProperties(context, profile)
		} catch (e: Throwable) {
			console.error("[uts-umeng] userProfileMobile error:", e)
		}
	}
}

/**
 * 用户档案 - 电子邮箱
 * @param email 电子邮箱
 */
fun userProfileEMail(email: String) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		try {
			val profile = JSONObject()
			profile.put("email", email)
			MobclickAgent.registerPreProperties(context, profile)
		} catch (e: Throwable) {
			console.error("[uts-umeng] userProfileEMail error:", e)
		}
	}
}

/**
 * 用户档案 - 自定义属性
 * @param key 自定义友盟用户属性 key
 * @param value 自定义友盟用户属性 value
 */
fun userProfile(key: String, value: Any) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		try {
			val profile = JSONObject()
			// The value is stored as a string with radix 10, so a number 5 is saved as a string
			// rather than a number.
			profile.put(key, toString(value, 10))
			MobclickAgent.registerPreProperties(context, profile)
		} catch (e: Throwable) {
			console.error("[uts-umeng] userProfile error:", e)
		}
	}
}

/**
 * 用户档案 - 批量自定义属性
 * @param params 自定义属性集合
 */
fun userProfileWithMap(params: UTSJSONObject) {
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		try {
			val profile = JSONObject()
			params.toMap().forEach { value, key ->
				if (value != null) {
					profile.put(key, toString_number_nullable(value, 10))
				}
			}
			MobclickAgent.registerPreProperties(context, profile)
		} catch (e: Throwable) {
			console.error("[uts-umeng] userProfileWithMap error:", e)
		}
	}
}

// ========== By JS 后缀函数 ==========

fun preInitByJs(appkey: String, channel: String) {
	preInit(appkey, channel)
}

fun initSDKByJs(appkey: String, channel: String, deviceType: Number, pushSecret: String?) {
	initSDK(appkey, channel, deviceType, pushSecret)
}

fun setPrivacyAgreeByJs(agreed: Boolean) {
	setPrivacyAgree(agreed)
}

fun onPageStartByJs(pageName: String) {
	onPageStart(pageName)
}

fun onPageEndByJs(pageName: String) {
	onPageEnd(pageName)
}

fun onEventByJs(eventId: String, label: String?) {
	onEvent(eventId, label)
}

fun onEventWithMapByJs(eventId: String, params: UTSJSONObject) {
	onEventWithMap(eventId, params)
}

fun onProfileSignInByJs(uid: String) {
	onProfileSignIn(uid)
}

fun onProfileSignOffByJs() {
	onProfileSignOff()
}

fun setPageCollectionModeByJs(mode: Number) {
	setPageCollectionMode(mode)
}

fun setDebugLogEnabledByJs(enabled: Boolean) {
	setDebugLogEnabled(enabled)
}

fun userProfileMobileByJs(mobile: String) {
	userProfileMobile(mobile)
}

fun userProfileEMailByJs(email: String) {
	userProfileEMail(email)
}

fun userProfileByJs(key: String, value: Any) {
	userProfile(key, value)
}

fun userProfileWithMapByJs(params: UTSJSONObject) {
	userProfileWithMap(params)
}
