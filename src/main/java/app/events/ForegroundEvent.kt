package app.events

/**
 * The app process came to the foreground (isVisible true) or went to the background.
 */
class ForegroundEvent(val isVisible: Boolean)
