package unnamed;

/**
 * Gives MainCanvas a class of this MIDlet to load resources such as /profile.xml through.
 */
public final class ResourceAnchor {
}
