// Stand-in for the list widget's layout properties (RecyclerView.LayoutManager.Properties, in an
// AAR that Maven leaves off the class path), which readLayoutProperties fills.
package unnamed

class LayoutProperties {
    @JvmField
    var orientation = 0

    @JvmField
    var spanCount = 0

    @JvmField
    var reverseLayout = false

    @JvmField
    var stackFromEnd = false
}
