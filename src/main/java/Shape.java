/** What PlayCanvas.findShape returns: the level holds no shapes, so it is always null. */
public final class Shape {
}
