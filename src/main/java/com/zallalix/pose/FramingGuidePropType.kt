/*
 * Invoking it produces the KType describing Boolean, with no other behavior.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FramingGuidePropType : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
