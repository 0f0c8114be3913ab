package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ZallaLixPoseViewClass : () -> KType {
  /**
   * This yields a KType for the view, not a Class object.
   */
  override fun invoke(): KType = typeOf<ZallaLixPoseView>()
}
