/*
 * Supplies the reflected non-null Boolean type each time it is invoked.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
