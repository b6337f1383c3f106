package vision.label

/**
 * Represents a particular label applied to an image
 */
class Label(val label: String, val confidence: Float)
