package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ZallaLixPoseViewType : () -> KType {
  /**
   * This yields the view's reflected type.
   */
  override fun invoke(): KType = typeOf<ZallaLixPoseView>()
}
