package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected type of Int each time it is invoked.
 */
object ZallaLixPoseModuleProp2 : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
