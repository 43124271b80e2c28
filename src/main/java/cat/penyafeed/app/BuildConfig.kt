package cat.penyafeed.app

/**
 * The app's build-time constants: the Supabase project and its public (anon) key. On this machine
 * the project's name is mapped to the stand-in in stubs/ (see README).
 */
object BuildConfig {
    const val SUPABASE_URL = "https://penyafeed.supabase.co"
    const val SUPABASE_ANON_KEY = "sb_publishable_penyafeed"

    // The legacy feed endpoint; empty in this build.
    const val FEED_API_URL = ""
}
