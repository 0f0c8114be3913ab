// Stand-in for Expo's view classes (expo-modules-core), which can't be had here: the view base class
// and the view definition that a module declares, with which the host creates the view and sets
// its props by name.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private val events = mutableListOf<String>()
  @PublishedApi internal val props = linkedMapOf<String, (T, Any?) -> Unit>()

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified P> Prop(name: String, noinline body: (view: T, value: P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun build() = ViewDefinition(viewClass, events.toList(), props.toMap())
}

class ViewDefinition<T : View>(
  val viewClass: KClass<T>,
  val events: List<String>,
  private val props: Map<String, (T, Any?) -> Unit>,
) {
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) {
    val prop = props[name] ?: throw IllegalArgumentException("No prop $name on ${viewClass.simpleName}.")
    prop(viewClass.java.cast(view), value)
  }
}
