// Stand-in for Expo's UseCSSProps decorator (expo-modules-core): the host lays views out itself,
// so the stand-in declares no style props.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
