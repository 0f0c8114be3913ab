// Stand-in for Expo's AppContext (expo-modules-core), which the host app builds and which can't be
// had here: the activity and context that the host hands to its modules, and where view events go.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
) {
  /** The host's receiver for view events: the view, the event's name and its map. */
  @Volatile
  var onViewEvent: (View, String, Map<String, Any?>) -> Unit = { _, _, _ -> }
}

/** Stand-in for Expo's Promise: what a function settles with its result. */
interface Promise {
  fun resolve(value: Any?)
}
