/*
 * Gives the Boolean reflection type when called as a no-argument function.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ActivePropType : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
