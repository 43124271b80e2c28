package cat.penyafeed.app

/**
 * An internal class with no members whose only constructor is private.
 */
internal class ExternalSyntheticBackport0 private constructor()
