/*
 * Supplies the reflected non-null Double type each time it is invoked.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleTypeOne : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
