/*
 * Turns raw error text from the engine or OS into a short Russian message by keyword matching on a
 * lowercased copy. Branches are tried top to bottom and the first hit wins. For example, text
 * containing both "timed out" and "handshake" gets the timeout message.
 */
package com.jaldanex.umbra.ui

/**
 * Map raw engine / OS errors to short RU messages.
 */
object FriendlyError {
    fun of(raw: String?): String {
        // Null or blank input gives an empty string, meaning there is nothing to show.
        if (raw.isNullOrBlank()) return ""
        val s = raw.lowercase()
        // Order matters. A TLS failure or a dropped connection (a reset "by peer", an SSL
        // handshake exception) is matched before the rejected-key branch, which takes "eof"
        // together with "handshake". "отключено" maps to an empty string, and unmatched text is
        // returned unchanged.
        return when {
            "permission" in s || "establish()" in s || ("vpn" in s && "grant" in s) ->
                "Нужно разрешение VPN. Подтвердите системный диалог Android."
            "нет кредов" in s || "empty credentials" in s ->
                "Сначала добавьте профиль (umbra://, JSON или файл)."
            "timeout" in s || "timed out" in s ->
                "Сервер не ответил вовремя. Проверьте интернет и адрес."
            "refused" in s || "unreachable" in s || "unknown host" in s ||
                "unable to resolve" in s ->
                "Сервер недоступен. Проверьте сеть или адрес в профиле."
            "tls_insecure is not allowed" in s ->
                "Нужен конфиг с tls_cert_pin (клиент 0.2.31+). Перевыпустите устройство в кабинете и импортируйте новый URI."
            "spki pin mismatch" in s || "pin mismatch" in s ->
                "Не совпал tls_cert_pin. Перевыпустите конфиг в кабинете и импортируйте заново."
            // Reconnect and pin messages are already readable: show them as they are.
            "переподключ" in s || "tls_cert_pin" in s ->
                raw
            "certificate" in s || "ssl" in s || "tls" in s || "trust" in s ->
                "Ошибка TLS. Нужен актуальный конфиг из кабинета (с pin) и клиент 0.2.31+."
            "eofexception" in s || "eof" == s.trim() || "connection reset" in s ||
                "broken pipe" in s || "forcibly closed" in s || "connection abort" in s ->
                "Связь оборвалась. Клиент переподключится сам, либо нажмите Connect снова."
            "eof" in s && ("handshake" in s || "hs2" in s || "unauthorized" in s) ||
                "handshake" in s || "unauthorized" in s || "acl" in s || "peer" in s ->
                "Сервер отклонил ключ. Обновите конфиг в кабинете."
            "scheme" in s || "invalid" in s || "parse" in s || "required" in s ||
                "toml" in s ->
                "Некорректный конфиг. Вставьте umbra://, JSON или TOML из кабинета."
            "closed" in s || "сессия" in s ->
                "Сессия закрыта. Подключитесь снова."
            "отключено" in s ->
                ""
            else -> raw
        }
    }

    /**
     * Joins the class simple name, the message and toString, so the exception type also takes part
     * in matching. A SocketTimeoutException with a null message still contains "timeout" and gets
     * the timeout text.
     */
    fun of(t: Throwable): String = of("${t.javaClass.simpleName} ${t.message ?: ""} $t")
}
