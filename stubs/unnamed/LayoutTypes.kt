// Stand-ins for the list widget's layout properties (l30) and its styleable attribute array (e30),
// which readLayoutProperties reads.
package unnamed

/** Orientation, span count, reverse layout, stack from end. */
class l30 {
    @JvmField
    var a = 0

    @JvmField
    var b = 0

    @JvmField
    var c = false

    @JvmField
    var d = false
}

object e30 {
    /** The RecyclerView styleable of res/values/attrs.xml. */
    @JvmField
    val a: IntArray = R.styleable.RecyclerView
}
