/*
 * Returns fixed module metadata for Android and ignores its arguments.
 */
package com.zallalix.pose

class ModuleInfoFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    // Each call builds a new map whose values never depend on args.
    return mapOf(
      "moduleName" to "ZallaLixPose",
      "platform" to "android",
      "nativeModuleAvailable" to true,
      "mlKitAvailable" to true,
      "cameraXAvailable" to true,
      "version" to "0.1.0"
    )
  }
}
