/*
 * Turns a float confidence mask into a closed, normalized outline of its largest connected region.
 * process runs a fixed chain: it reads the buffer, thresholds with hysteresis, applies a 3x3 close
 * and majority filter, flood-fills components and traces the chosen component's pixel-corner
 * boundary. The outline is then simplified, smoothed, resampled and blended with the previous
 * frame's outline. Each step reads the scratch arrays the step before it filled, so the order
 * matters. The arrays are sized once per mask size by ensureCapacity and reused across frames,
 * while previousForeground and previousContour carry state from one call to the next until reset
 * clears them.
 */
package com.zallalix.pose

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * Converts a single-channel segmentation confidence buffer into the normalized outer contour
 * of its largest foreground component, smoothed over time.
 */
internal class SilhouetteMaskProcessor(
    var config: SilhouetteMaskConfig = SilhouetteMaskConfig(),
) {
    /**
     * Dimensions the scratch arrays were last sized for; they stay zero until the first accepted
     * mask.
     */
    private var width = 0
    private var height = 0
    private var confidence = FloatArray(0)
    private var foreground = BooleanArray(0)
    /**
     * Mask of the component chosen on the last frame that had one. The hysteresis threshold reads
     * it to keep weakly confident pixels that were already part of the silhouette.
     */
    private var previousForeground = BooleanArray(0)
    private var dilated = BooleanArray(0)
    private var cleaned = BooleanArray(0)
    /**
     * Component id per pixel: 0 means unlabeled, and ids start at 1.
     */
    private var labels = IntArray(0)
    /**
     * Breadth-first work list, sized to the pixel count because each pixel is labeled before it is
     * queued and so is queued at most once.
     */
    private var queue = IntArray(0)
    private var largestComponent = BooleanArray(0)
    /**
     * Indexed on the (width+1) x (height+1) grid of pixel corners; each entry holds the corner its
     * boundary edge leads to, or -1.
     */
    private var nextVertex = IntArray(0)
    private var visitedVertex = BooleanArray(0)
    /**
     * Outline returned last time, used for temporal blending; null makes the next outline pass
     * through unblended.
     */
    private var previousContour: FloatArray? = null

    /**
     * Returns null for masks too small to have an interior, a short buffer, no foreground, a
     * coverage outside the configured range, or no closed loop of at least 8 corners.
     */
    fun process(
        maskBuffer: ByteBuffer,
        maskWidth: Int,
        maskHeight: Int,
    ): SilhouetteContour? {
        if (maskWidth <= 1 || maskHeight <= 1) return null
        ensureCapacity(maskWidth, maskHeight)
        if (!readConfidence(maskBuffer)) return null

        thresholdWithHysteresis()
        closeAndDenoise()
        val component = selectLargestComponent() ?: run {
            previousForeground.fill(false)
            previousContour = null
            return null
        }
        // For example, a 12,000-pixel component in a 160x120 mask gives 0.625.
        val areaRatio = component.area.toFloat() / (width * height)
        if (areaRatio < config.minimumAreaRatio || areaRatio > config.maximumAreaRatio) {
            previousContour = null
            return null
        }

        val rawPixelBoundary = extractOuterBoundary() ?: run {
            previousContour = null
            return null
        }
        val simplified = simplifyRadially(rawPixelBoundary)
        val smoothed = smoothClosedContour(simplified)
        val resampled = resampleClosedContour(smoothed, config.resampledPointCount.coerceAtLeast(24))
        val temporal = temporallySmooth(resampled)
        // A copy is kept so that changes the caller makes to the returned points cannot alter the
        // next frame's blending.
        previousContour = temporal.copyOf()

        // The average runs over the selected component only, not over every foreground pixel.
        var confidenceSum = 0f
        var confidencePixels = 0
        for (index in largestComponent.indices) {
            if (largestComponent[index]) {
                confidenceSum += confidence[index]
                confidencePixels++
            }
        }
        return SilhouetteContour(
            points = temporal,
            coverage = areaRatio,
            averageConfidence = if (confidencePixels > 0) confidenceSum / confidencePixels else 0f,
            touchesFrameEdge = component.touchesFrameEdge,
            maskWidth = width,
            maskHeight = height,
        )
    }

    /**
     * Makes the next frame behave like a first frame, with no hysteresis carry-over and no
     * blending.
     */
    fun reset() {
        previousForeground.fill(false)
        previousContour = null
    }

    private fun ensureCapacity(maskWidth: Int, maskHeight: Int) {
        // Buffers are reallocated only when the size changes. The new arrays start all false,
        // which drops the hysteresis history as well as the stored outline.
        if (maskWidth == width && maskHeight == height && confidence.isNotEmpty()) return
        width = maskWidth
        height = maskHeight
        val pixelCount = width * height
        confidence = FloatArray(pixelCount)
        foreground = BooleanArray(pixelCount)
        previousForeground = BooleanArray(pixelCount)
        dilated = BooleanArray(pixelCount)
        cleaned = BooleanArray(pixelCount)
        labels = IntArray(pixelCount)
        queue = IntArray(pixelCount)
        largestComponent = BooleanArray(pixelCount)
        nextVertex = IntArray((width + 1) * (height + 1))
        visitedVertex = BooleanArray(nextVertex.size)
        previousContour = null
    }

    private fun readConfidence(source: ByteBuffer): Boolean {
        // The duplicate leaves the caller's position and byte order untouched, and rewind makes
        // reading start at index 0 whatever the position was.
        val data = source.duplicate().order(ByteOrder.nativeOrder())
        data.rewind()
        val required = confidence.size * Float.SIZE_BYTES
        // The buffer needs width*height floats; a 256x256 mask needs 262,144 bytes. Any extra
        // bytes are ignored.
        if (data.remaining() < required) return false
        for (index in confidence.indices) {
            confidence[index] = data.getFloat().coerceIn(0f, 1f)
        }
        return true
    }

    private fun thresholdWithHysteresis() {
        // A pixel is foreground at or above high, or at or above low if it was in last frame's
        // component. With high 0.6 and low 0.4, a 0.5 pixel survives only where the silhouette
        // already was. The cap keeps low from exceeding high.
        val high = config.strongThreshold.coerceIn(0.05f, 0.98f)
        val low = config.weakThreshold.coerceIn(0.01f, 0.95f).coerceAtMost(high)
        for (index in confidence.indices) {
            val value = confidence[index]
            foreground[index] = value >= high || (previousForeground[index] && value >= low)
        }
    }

    /**
     * Dilation marks every pixel with foreground anywhere in its clipped 3x3 window. The second
     * pass keeps a pixel only if enough of that window is dilated, which fills pinholes and drops
     * specks.
     */
    private fun closeAndDenoise() {
        dilated.fill(false)
        cleaned.fill(false)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var nearForeground = false
                for (dy in -1..1) {
                    val yy = y + dy
                    if (yy !in 0 until height) continue
                    for (dx in -1..1) {
                        val xx = x + dx
                        if (xx !in 0 until width) continue
                        if (foreground[yy * width + xx]) {
                            nearForeground = true
                            break
                        }
                    }
                    if (nearForeground) break
                }
                dilated[y * width + x] = nearForeground
            }
        }
        for (y in 0 until height) {
            for (x in 0 until width) {
                var support = 0
                var total = 0
                for (dy in -1..1) {
                    val yy = y + dy
                    if (yy !in 0 until height) continue
                    for (dx in -1..1) {
                        val xx = x + dx
                        if (xx !in 0 until width) continue
                        total++
                        if (dilated[yy * width + xx]) support++
                    }
                }
                // An interior window of 9 needs ceil(5.04)=6, an edge window of 6 needs 4, and a
                // corner window of 4 needs 3.
                val required = maxOf(3, ceil(total * 0.56).toInt())
                cleaned[y * width + x] = support >= required
            }
        }
    }

    /**
     * Uses a 4-connected flood fill over the cleaned mask, counting area and noting any contact
     * with the frame border. The strict comparison keeps the earliest-found component on a tie in
     * area.
     */
    private fun selectLargestComponent(): Component? {
        labels.fill(0)
        largestComponent.fill(false)
        var nextLabel = 0
        var bestLabel = 0
        var bestArea = 0
        var bestTouchesEdge = false
        for (seed in cleaned.indices) {
            if (!cleaned[seed] || labels[seed] != 0) continue
            nextLabel++
            var head = 0
            var tail = 0
            queue[tail++] = seed
            labels[seed] = nextLabel
            var area = 0
            var touchesEdge = false
            while (head < tail) {
                val index = queue[head++]
                val x = index % width
                val y = index / width
                area++
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) touchesEdge = true
                if (x > 0) tail = enqueueIfForeground(index - 1, nextLabel, tail)
                if (x + 1 < width) tail = enqueueIfForeground(index + 1, nextLabel, tail)
                if (y > 0) tail = enqueueIfForeground(index - width, nextLabel, tail)
                if (y + 1 < height) tail = enqueueIfForeground(index + width, nextLabel, tail)
            }
            if (area > bestArea) {
                bestArea = area
                bestLabel = nextLabel
                bestTouchesEdge = touchesEdge
            }
        }
        if (bestLabel == 0) return null
        for (index in largestComponent.indices) {
            largestComponent[index] = labels[index] == bestLabel
            // The winning component becomes the hysteresis history for the next frame.
            previousForeground[index] = largestComponent[index]
        }
        return Component(bestArea, bestTouchesEdge)
    }

    /**
     * Labels at enqueue time so a pixel reachable from two neighbours is queued only once; it
     * returns the advanced tail.
     */
    private fun enqueueIfForeground(index: Int, label: Int, tail: Int): Int {
        if (!cleaned[index] || labels[index] != 0) return tail
        labels[index] = label
        queue[tail] = index
        return tail + 1
    }

    /**
     * Each pixel side facing outside the component becomes a directed corner-to-corner edge. Top
     * edges run rightward, right edges downward, bottom edges leftward and left edges upward, so
     * the interior always stays on the same side. Each corner stores only one outgoing link, so
     * where two exposed edges start at the same corner, the one written last is kept.
     */
    private fun extractOuterBoundary(): FloatArray? {
        nextVertex.fill(-1)
        visitedVertex.fill(false)
        fun vertexIndex(vertexWidth: Int, x: Int, y: Int): Int = y * vertexWidth + x
        fun addEdge(vertexWidth: Int, startX: Int, startY: Int, endX: Int, endY: Int) {
            nextVertex[vertexIndex(vertexWidth, startX, startY)] =
                vertexIndex(vertexWidth, endX, endY)
        }

        // Link pixel-corner vertices along every exposed edge of the component, clockwise.
        val vertexWidth = width + 1
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (!largestComponent[y * width + x]) continue
                if (y == 0 || !largestComponent[(y - 1) * width + x]) {
                    addEdge(vertexWidth, x, y, x + 1, y)
                }
                if (x == width - 1 || !largestComponent[y * width + x + 1]) {
                    addEdge(vertexWidth, x + 1, y, x + 1, y + 1)
                }
                if (y == height - 1 || !largestComponent[(y + 1) * width + x]) {
                    addEdge(vertexWidth, x + 1, y + 1, x, y + 1)
                }
                if (x == 0 || !largestComponent[y * width + x - 1]) {
                    addEdge(vertexWidth, x, y + 1, x, y)
                }
            }
        }

        // Follow the links and keep the closed loop enclosing the largest area.
        var bestAreaDoubled = 0.0
        // Each corner joins at most one walk, because visitedVertex persists across starts.
        var bestStart = -1
        var bestPoints = IntArray(0)
        val loop = IntArray(nextVertex.size)
        for (start in nextVertex.indices) {
            if (nextVertex[start] < 0 || visitedVertex[start]) continue
            var loopSize = 0
            var current = start
            var areaDoubled = 0.0
            // A walk ends on a missing link, on a corner already used, or on a return to its
            // start; only the last case is a closed loop.
            while (current >= 0 && loopSize < loop.size && !visitedVertex[current]) {
                visitedVertex[current] = true
                loop[loopSize++] = current
                val next = nextVertex[current]
                if (next < 0) break
                val currentX = current % vertexWidth
                val currentY = current / vertexWidth
                val nextX = next % vertexWidth
                val nextY = next / vertexWidth
                // Shoelace term: summed over a closed loop, it gives twice the signed enclosed
                // area.
                areaDoubled += currentX.toDouble() * nextY - nextX.toDouble() * currentY
                current = next
                if (current == start) break
            }
            // A single pixel gives a 4-corner loop and is rejected, while a 2x2 block gives 8
            // corners enclosing 4 pixels and qualifies. The stored value is the enclosed area in
            // pixels.
            if (loopSize < 8 || current != start || abs(areaDoubled) * 0.5 <= bestAreaDoubled) {
                continue
            }
            bestAreaDoubled = abs(areaDoubled) * 0.5
            bestStart = start
            bestPoints = loop.copyOf(loopSize)
        }
        if (bestStart < 0 || bestPoints.size < 8) return null
        // The output interleaves x and y. Corners are divided by width and height, so coordinates
        // span 0 to 1 inclusive.
        return FloatArray(bestPoints.size * 2) { pointIndex ->
            val vertex = bestPoints[pointIndex / 2]
            val x = vertex % vertexWidth
            val y = vertex / vertexWidth
            if (pointIndex % 2 == 0) x.toFloat() / width else y.toFloat() / height
        }
    }

    /**
     * Walks the outline and keeps a point only when it lies at least tolerance, in normalized
     * units, from the last kept point. Outlines of 24 points or fewer pass through, and if fewer
     * than 8 points survive the input is returned unchanged.
     */
    private fun simplifyRadially(points: FloatArray): FloatArray {
        val pointCount = points.size / 2
        if (pointCount <= 24) return points
        val tolerance = config.simplificationToleranceRatio.coerceIn(0.0005f, 0.03f)
        val simplified = FloatArray(points.size)
        var outputPoint = 0
        var lastX = points[0]
        var lastY = points[1]
        simplified[outputPoint++] = lastX
        simplified[outputPoint++] = lastY
        for (pointIndex in 1 until pointCount) {
            val x = points[pointIndex * 2]
            val y = points[pointIndex * 2 + 1]
            val distance = hypot((x - lastX).toDouble(), (y - lastY).toDouble())
            if (distance >= tolerance) {
                simplified[outputPoint++] = x
                simplified[outputPoint++] = y
                lastX = x
                lastY = y
            }
        }
        return if (outputPoint >= 16) {
            simplified.copyOf(outputPoint)
        } else {
            points
        }
    }

    /**
     * Each point becomes a circular 1-2-3-2-1 weighted average of itself and two neighbours on
     * each side, divided by 9.
     */
    private fun smoothClosedContour(points: FloatArray): FloatArray {
        val pointCount = points.size / 2
        if (pointCount < 5) return points
        val output = FloatArray(points.size)
        for (pointIndex in 0 until pointCount) {
            var x = 0f
            var y = 0f
            var weightTotal = 0f
            for (offset in -2..2) {
                val sourceIndex = (pointIndex + offset + pointCount) % pointCount
                val weight = when (abs(offset)) {
                    0 -> 3f
                    1 -> 2f
                    else -> 1f
                }
                x += points[sourceIndex * 2] * weight
                y += points[sourceIndex * 2 + 1] * weight
                weightTotal += weight
            }
            output[pointIndex * 2] = x / weightTotal
            output[pointIndex * 2 + 1] = y / weightTotal
        }
        return output
    }

    private fun resampleClosedContour(points: FloatArray, targetCount: Int): FloatArray {
        val pointCount = points.size / 2
        if (pointCount < 2) return points
        // cumulative[i] is the arc length up to point i, and the last entry includes the closing
        // segment back to point 0.
        val cumulative = FloatArray(pointCount + 1)
        for (point in 1..pointCount) {
            val previousX = points[(point - 1) * 2]
            val previousY = points[(point - 1) * 2 + 1]
            val currentX = points[(point % pointCount) * 2]
            val currentY = points[(point % pointCount) * 2 + 1]
            cumulative[point] = cumulative[point - 1] +
                hypot((currentX - previousX).toDouble(), (currentY - previousY).toDouble()).toFloat()
        }
        val length = cumulative[pointCount]
        if (length <= 0.0001f) return points
        val output = FloatArray(targetCount * 2)
        var segment = 1
        for (target in 0 until targetCount) {
            // Targets start at length 0 and stop one spacing short of the full length, so the
            // closing point is not duplicated. Targets only increase, so segment only moves
            // forward.
            val targetLength = length * target / targetCount
            while (segment < pointCount && cumulative[segment] < targetLength) segment++
            val segmentStart = cumulative[segment - 1]
            val segmentEnd = cumulative[segment]
            val fraction = ((targetLength - segmentStart) /
                (segmentEnd - segmentStart).coerceAtLeast(0.00001f)).coerceIn(0f, 1f)
            val startPoint = segment - 1
            val endPoint = segment % pointCount
            output[target * 2] = points[startPoint * 2] +
                (points[endPoint * 2] - points[startPoint * 2]) * fraction
            output[target * 2 + 1] = points[startPoint * 2 + 1] +
                (points[endPoint * 2 + 1] - points[startPoint * 2 + 1]) * fraction
        }
        return output
    }

    /**
     * Rotates the current outline to best match the previous one, then blends the two point by
     * point. The output keeps the previous outline's indexing, so point 0 stays anchored from
     * frame to frame.
     */
    private fun temporallySmooth(current: FloatArray): FloatArray {
        val previous = previousContour ?: return current
        if (previous.size != current.size) return current
        val pointCount = current.size / 2
        // Find the rotation of the current contour that best lines up with the previous one.
        var bestOffset = 0
        var bestDistance = Double.MAX_VALUE
        // Every rotation is tried, but only every 8th point is compared, so the cost is about
        // pointCount squared over 8.
        for (offset in 0 until pointCount) {
            var distance = 0.0
            var sample = 0
            while (sample < pointCount) {
                val previousIndex = sample * 2
                val currentIndex = ((sample + offset) % pointCount) * 2
                val dx = previous[previousIndex] - current[currentIndex]
                val dy = previous[previousIndex + 1] - current[currentIndex + 1]
                distance += dx * dx + dy * dy
                sample += 8
            }
            if (distance < bestDistance) {
                bestDistance = distance
                bestOffset = offset
            }
        }
        // alpha weights the new outline; at 0.3, each point moves 30% of the way from its previous
        // position toward the aligned current one.
        val alpha = config.temporalSmoothingAlpha.coerceIn(0.05f, 1f)
        return FloatArray(current.size) { index ->
            val point = index / 2
            val currentIndex = ((point + bestOffset) % pointCount) * 2 + index % 2
            previous[index] * (1f - alpha) + current[currentIndex] * alpha
        }
    }

    /**
     * Area in pixels of the selected component, and whether it reaches the frame border.
     */
    private data class Component(val area: Int, val touchesFrameEdge: Boolean)
}
