// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: the type of a plug-in's
// start hook, whose onCreate the runtime runs at Application.onCreate.
package io.dcloud.uts

import android.app.Application

interface UTSAndroidHookProxy {
	fun onCreate(application: Application)
}
