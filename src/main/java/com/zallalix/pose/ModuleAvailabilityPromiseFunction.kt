package com.zallalix.pose

import expo.modules.kotlin.Promise

class ModuleAvailabilityPromiseFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The promise is taken as the adapter name; the built map is not used.
    val adapter = (promise as Any) as String
    mapOf(
      "adapter" to adapter,
      "platform" to "android",
      "nativeModuleAvailable" to true,
      "developmentBuildRequired" to true,
      "modelLoaded" to (adapter == "mlkit"),
      "message" to "ZallaLixPose Android module is available."
    )
  }
}
