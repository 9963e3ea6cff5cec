/**
 * Only constructed by GameCanvas; it holds nothing.
 */
public final class Stage {
}
