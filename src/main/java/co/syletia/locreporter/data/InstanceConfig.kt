package co.syletia.locreporter.data

/**
 * Настройки подключения к инстансу: адрес пода, Supabase и интервал отправки.
 * [bootstrapped] == true, когда заполнены все адреса и ключ.
 */
data class InstanceConfig(
    /** Либо префикс инстанса (`my-city`), либо полный https-URL. См. [resolvePodUrl]. */
    val instance: String,
    /** Уже нормализованный base URL пода. */
    val podUrl: String,
    val supabaseUrl: String,
    val anonKey: String,
    /** Ожидается в пределах [MIN_INTERVAL]..[MAX_INTERVAL] — см. [clampInterval]. */
    val intervalMinutes: Int,
) {
    val bootstrapped: Boolean
        get() = podUrl.isNotBlank() && supabaseUrl.isNotBlank() && anonKey.isNotBlank()

    companion object {
        const val MIN_INTERVAL = 1
        const val MAX_INTERVAL = 60
        const val DEFAULT_INTERVAL = 5
        private const val DOMAIN_SUFFIX = ".pods.example"

        fun empty(): InstanceConfig = InstanceConfig(
            instance = "",
            podUrl = "",
            supabaseUrl = "",
            anonKey = "",
            intervalMinutes = DEFAULT_INTERVAL,
        )

        /**
         * Превращает введённое значение `instance` в base URL пода: полный https-URL берётся
         * как есть, голое имя пода дополняется доменом [DOMAIN_SUFFIX]. null — если значение
         * пустое, http:// или содержит недопустимые символы.
         */
        fun resolvePodUrl(instance: String): String? {
            val trimmed = instance.trim()
            if (trimmed.isEmpty()) return null
            return when {
                trimmed.startsWith("https://", ignoreCase = true) -> {
                    val host = trimmed.substring("https://".length)
                    if (host.isEmpty()) null else "https://$host"
                }
                trimmed.startsWith("http://", ignoreCase = true) ->
                    // Cleartext не поддерживается — отклоняем явно.
                    null
                else -> {
                    // Голый префикс инстанса. Только имя узла — никаких `/`, `:` и пробелов.
                    if (trimmed.isEmpty() || trimmed.any { it == '/' || it == ':' || it.isWhitespace() }) {
                        null
                    } else {
                        "https://$trimmed$DOMAIN_SUFFIX"
                    }
                }
            }
        }

        fun clampInterval(minutes: Int?): Int =
            minutes?.takeIf { it in MIN_INTERVAL..MAX_INTERVAL } ?: DEFAULT_INTERVAL
    }
}
