/*
 * Supplies the reflected non-null String type each time it is invoked.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeTwo : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
