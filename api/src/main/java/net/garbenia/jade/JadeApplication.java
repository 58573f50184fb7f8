package net.garbenia.jade;

/**
 * The one application class of a web application. It needs a public no-argument constructor; the
 * container finds it and the runtime asks it for the root element once, at startup.
 */
public interface JadeApplication {
    JadeElement createRootElement();
}
