package net.mivorio.dev260045.app472728;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
