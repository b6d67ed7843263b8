/*
 * Orders programs by start time ascending, so the earliest comes first.
 */
package at.minodor.castlauncher

class NextCatchupProgramComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram) = compareValues(a.startTime, b.startTime)
}
