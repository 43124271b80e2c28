package cat.penyafeed.app

import android.app.Application
import androidx.work.Configuration

/**
 * Provides WorkManager's configuration, so WorkManager initialises on first use without the
 * library manifest's startup provider.
 */
class PenyaFeedApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
