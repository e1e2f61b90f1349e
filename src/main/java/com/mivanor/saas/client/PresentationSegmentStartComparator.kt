/*
 * Orders presentation segments by ascending startPositionMs, and segments with equal start
 * positions compare as equal.
 */
package com.mivanor.saas.client

import java.util.Comparator

internal class PresentationSegmentStartComparator : Comparator<VideoPlayerActivity.PresentationSegment> {
    override fun compare(
        a: VideoPlayerActivity.PresentationSegment,
        b: VideoPlayerActivity.PresentationSegment,
    ): Int = compareValues(a.startPositionMs, b.startPositionMs)
}
