package app.export

/**
 * Listener handed to the file readers of an import.
 */
interface ImportListener
