package se.rx.imageine.jigsaw2;

/**
 * Marker interface that declares no members.
 */
public interface Markable {
}
