/** A line of points (layer 4) that monsters patrol and the camera pans along. */
public final class Path extends Actor {
    public boolean looped;
    public int pointCount;
    public Point[] points;
}
