// Stand-in for Expo's view event dispatcher (expo-modules-core): calling a view's event property
// hands the property's name and the map to the host through the view's AppContext.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class ViewEventDelegate {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { map -> thisRef.appContext.onViewEvent(thisRef, property.name, map) }
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun View.EventDispatcher() = ViewEventDelegate()
