package cat.penyafeed.app

enum class NotificationLevel(val storedValue: String) {
    NONE("none"),
    IMPORTANT("important"),
    ALL("all");

    companion object {
        /**
         * Anything that is not a stored level, null included, reads as IMPORTANT, the default.
         */
        fun fromStored(value: String?): NotificationLevel = entries.firstOrNull { it.storedValue == value } ?: IMPORTANT
    }
}
