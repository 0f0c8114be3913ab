/*
 * Immutable tuning values with defaults; as a data class it gets equals, hashCode and copy, so
 * variants come from copy with named arguments.
 */
package com.zallalix.pose

/**
 * The defaults keep strongThreshold above weakThreshold and minimumAreaRatio below
 * maximumAreaRatio, and both durations are Long milliseconds.
 */
data class SilhouetteMaskConfig(
    val strongThreshold: Float = 0.65f,
    val weakThreshold: Float = 0.52f,
    val minimumAreaRatio: Float = 0.025f,
    val maximumAreaRatio: Float = 0.90f,
    val simplificationToleranceRatio: Float = 0.004f,
    val resampledPointCount: Int = 128,
    val temporalSmoothingAlpha: Float = 0.38f,
    val holdDurationMs: Long = 220L,
    val fadeDurationMs: Long = 260L,
)
