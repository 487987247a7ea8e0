package eu.evlerex.jalranex

import android.app.Application

/**
 * The app's Application. It keeps itself in [INSTANCE] when created, so code without a Context
 * (the DataStore file, the device id) can reach the application context.
 */
class StartApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
    }

    companion object {
        /** Set in onCreate; reading it before the application is created throws. */
        lateinit var INSTANCE: StartApplication
    }
}
