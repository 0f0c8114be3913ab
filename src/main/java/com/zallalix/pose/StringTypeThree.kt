/*
 * Supplies the reflected non-null String type each time it is invoked.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeThree : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
