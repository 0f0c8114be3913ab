// Stand-in for Expo's module runtime (expo-modules-core), which can't be had here: a module, the
// definition that it declares, and what the host needs to call that definition by name.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

abstract class Module {
  /** Set by the host before it uses the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (Array<out Any?>) -> Any?>,
  val view: ViewDefinition<*>?,
) {
  /** Calls a declared function by name, as the host's bridge does. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("No function $function in $name."))(args)
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = linkedMapOf<String, (Array<out Any?>) -> Any?>()
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  /** The body takes the function's arguments in order: none, one or five of them. */
  @Suppress("UNCHECKED_CAST")
  fun <R> AsyncFunction(name: String, body: Function<R>) {
    functions[name] = { args ->
      when (body) {
        is Function0<*> -> body()
        is Function1<*, *> -> (body as (Any?) -> R)(args[0])
        else -> (body as (Any?, Any?, Any?, Any?, Any?) -> R)(args[0], args[1], args[2], args[3], args[4])
      }
    }
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  fun build() = ModuleDefinitionData(name, functions.toMap(), view)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
