package net.mivorio.dev260045.app472728;

/**
 * The type of a screen field that is only ever set to null; nothing is done with it.
 */
final class PlaybackHelper {
}
