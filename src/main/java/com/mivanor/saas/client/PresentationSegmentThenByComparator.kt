/*
 * Wraps another segment comparator and breaks its ties by stage, so segments that share a start
 * position still get a fixed order.
 */
package com.mivanor.saas.client

import java.util.Comparator

internal class PresentationSegmentThenByComparator(
    private val previous: Comparator<VideoPlayerActivity.PresentationSegment>,
) : Comparator<VideoPlayerActivity.PresentationSegment> {
    override fun compare(
        a: VideoPlayerActivity.PresentationSegment,
        b: VideoPlayerActivity.PresentationSegment,
    ): Int {
        val primary = previous.compare(a, b)
        // The wrapped comparator's result always wins, and stage is compared only when that result
        // is 0.
        return if (primary != 0) primary else compareValues(a.stage, b.stage)
    }
}
