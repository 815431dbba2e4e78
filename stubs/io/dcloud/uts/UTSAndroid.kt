// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: the host's application
// context, its activity and the results that reach that activity.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

object UTSAndroid {
	private var appContext: Context? = null
	private var uniActivity: Activity? = null
	private val activityResultCallbacks = mutableListOf<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

	/** Called by the host application at its start, before any hook runs: the runtime begins anew. */
	fun init(application: Application) {
		appContext = application
		uniActivity = null
		activityResultCallbacks.clear()
	}

	fun getAppContext(): Context? = appContext

	fun getUniActivity(): Activity? = uniActivity

	fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		activityResultCallbacks.add(callback)
	}

	fun `typeof`(value: Any?): String = when (value) {
		is Number -> "number"
		is String -> "string"
		is Boolean -> "boolean"
		else -> "object"
	}

	/** The host's activity: it becomes the uni activity and hands each result to every registered callback. */
	open class HostActivity : Activity() {
		override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)
			uniActivity = this
		}

		override fun onDestroy() {
			if (uniActivity === this) uniActivity = null
			super.onDestroy()
		}

		override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
			super.onActivityResult(requestCode, resultCode, data)
			activityResultCallbacks.toList().forEach { it(requestCode, resultCode, data) }
		}
	}
}
