/*
 * Orders programs by start time, earliest first, for ascending sorts.
 */
package at.minodor.castlauncher

class CatchupUrlComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram) = compareValues(a.startTime, b.startTime)
}
