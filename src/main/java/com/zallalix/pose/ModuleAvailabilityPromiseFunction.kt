/*
 * Resolves the promise with the same status map ModuleAvailabilityFunction returns, echoing the
 * adapter argument.
 */
package com.zallalix.pose

import expo.modules.kotlin.Promise

class ModuleAvailabilityPromiseFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // A missing or non-string first argument throws here, before resolve is called.
    val adapter = args[0] as String
    promise.resolve(mapOf(
      "adapter" to adapter,
      "platform" to "android",
      "nativeModuleAvailable" to true,
      "developmentBuildRequired" to true,
      "modelLoaded" to (adapter == "mlkit"),
      "message" to "ZallaLixPose Android module is available."
    ))
  }
}
