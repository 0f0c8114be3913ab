package com.zallalix.pose

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected type of Int each time it is invoked.
 */
object ZallaLixPoseModuleProp2 : Lambda<KType>(0), () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
