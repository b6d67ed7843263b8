/*
 * Orders programs by start time, latest first, by swapping the arguments.
 */
package at.minodor.castlauncher

class EpgDescendingComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int {
        return compareValues(b.startTime, a.startTime)
    }
}
