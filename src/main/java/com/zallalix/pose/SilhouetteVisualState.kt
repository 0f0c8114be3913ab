package com.zallalix.pose

/**
 * The silhouette's state as the view reports it; bridgeValue is the name that events send.
 */
internal enum class SilhouetteVisualState(val bridgeValue: String) {
    NONE("none"),
    PARTIAL("partial"),
    READY("ready"),
    LOST("lost"),
    TRACKING("tracking"),
}
