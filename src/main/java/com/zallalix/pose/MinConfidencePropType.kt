/*
 * Returns the Kotlin reflection type for Double when invoked without arguments.
 */
package com.zallalix.pose

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MinConfidencePropType : () -> KType {
    override fun invoke(): KType = typeOf<Double>()
}
