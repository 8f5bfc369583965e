package app.routedb

/**
 * The app's layers; [EventType] describes one of them.
 */
class LayerManager {

    /**
     * A layer as the layer lists show it.
     */
    class EventType
}
