package eu.evlerex.jalranex

/**
 * Receives the result of one BleDevice read, write or subscription. BleDevice sets _id to the
 * operation's id when the listener is passed in and delivers only events of that id.
 */
abstract class ReadWriteListener {
    var _id: Int = 0

    abstract fun onEvent(event: BleDevice.ReadWriteEvent?)
}
