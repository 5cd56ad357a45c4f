/**
 * Marks the parts that the canvas drives each frame.
 */
public interface Renderable
{
}
