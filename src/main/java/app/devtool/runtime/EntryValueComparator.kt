/*
 * Orders map entries by value in descending order, so larger values sort first.
 */
package app.devtool.runtime

internal class EntryValueComparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int =
        compareValues(b.value, a.value)
}
