/*
 * Returns the KType of Int whenever this function object is invoked.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ResetTokenPropType : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
