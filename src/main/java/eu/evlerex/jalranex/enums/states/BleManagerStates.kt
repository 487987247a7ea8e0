package eu.evlerex.jalranex.enums.states

/**
 * States carried by BleManager.StateEvent. No code creates such an event yet, so no state is
 * named.
 */
enum class BleManagerStates
