/*
 * Builds a fixed Android status map that echoes the adapter name given as the first argument.
 */
package com.zallalix.pose

class ModuleAvailabilityFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val adapter = args[0] as String
    // modelLoaded is true only when the adapter is exactly "mlkit".
    return mapOf(
      "adapter" to adapter,
      "platform" to "android",
      "nativeModuleAvailable" to true,
      "developmentBuildRequired" to true,
      "modelLoaded" to (adapter == "mlkit"),
      "message" to "ZallaLixPose Android module is available."
    )
  }
}
