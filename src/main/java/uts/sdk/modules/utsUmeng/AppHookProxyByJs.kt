/*
 * Exposes the hook proxy's onCreate to the JS side under a ByJs name.
 */
package uts.sdk.modules.utsUmeng

import android.app.Application

open class AppHookProxyByJs : AppHookProxy() {
	open fun onCreateByJs(application: Application) {
		onCreate(application)
	}
}
