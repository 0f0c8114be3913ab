/*
 * Picks letterboxed fit or cropping fill when scaling the source into the view.
 */
package com.zallalix.pose

enum class CameraOverlayScaleType {
    FIT_CENTER,
    FILL_CENTER,
}
