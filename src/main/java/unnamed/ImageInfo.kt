package unnamed

/** A HEIF image's raw size from the caller, and the size and rotation that readHeifMetadata sets. */
class ImageInfo(val rawWidth: Int, val rawHeight: Int) {
    var width = 0
    var height = 0
    var rotation = 0
}
