/*
 * Orders programs by start time, latest first; b is compared before a.
 */
package at.minodor.castlauncher

class EpgListDescendingComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram) = compareValues(b.startTime, a.startTime)
}
