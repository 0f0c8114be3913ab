/*
 * Supplies the reflected String type each time it is called.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SilhouetteColorPropType : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
