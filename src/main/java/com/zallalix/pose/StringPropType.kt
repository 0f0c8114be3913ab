/*
 * Supplies the reflected nullable String type, unlike the non-null StringType objects.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringPropType : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
