/*
 * Wraps a Kotlin function as a lifecycle Observer that forwards each change to it. Equality and
 * hashing follow the wrapped function, so two wrappers around one function compare equal.
 */
package com.zallalix.pose

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class ZallaLixPoseViewObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(t: Any?) {
        function(t)
    }

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
            other is FunctionAdapter &&
            functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int = functionDelegate.hashCode()
}
