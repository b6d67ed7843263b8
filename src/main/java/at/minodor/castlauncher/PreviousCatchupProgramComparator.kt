/*
 * Orders programs by start time ascending; equal start times compare as zero.
 */
package at.minodor.castlauncher

class PreviousCatchupProgramComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram) = compareValues(a.startTime, b.startTime)
}
