/*
 * Builds a deferred locale lookup for an app on a device: the returned function calls
 * queryLocaleSafely, which catches any exception, logs it and yields null. Only Android is
 * queried, and only while the current session is opted in; iOS, blank ids and blank locales all
 * give null.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths

internal object AppLanguageDetector {
    /**
     * Nothing runs until the returned function is invoked, and each invocation repeats the device
     * query with the captured values.
     */
    fun createLocaleQuery(
        appId: String?,
        platform: DevicePlatform,
        deviceId: String?,
    ): () -> String? = { queryLocaleSafely(appId, platform, deviceId) }

    private fun queryLocale(
        appId: String?,
        platform: DevicePlatform,
        deviceId: String?,
    ): String? {
        if (appId.isNullOrBlank() || deviceId.isNullOrBlank()) return null
        return when (platform) {
            DevicePlatform.ANDROID -> queryAndroidLocale(appId, deviceId)
            // iOS has no query path, so it always yields null.
            DevicePlatform.IOS -> null
        }
    }

    /**
     * Reads the app's stored locale through [LocaleQueryRunner]. Only runs when the current
     * session's locale status is opted in; otherwise returns null.
     */
    private fun queryAndroidLocale(appId: String, deviceId: String): String? {
        val session = SessionHolder.session().value
        if (session.localeStatus != LocaleQueryStatus.OPTED_IN) return null
        val result = LocaleQueryRunner.query(appId, deviceId, AppPaths.appDataDir()).result
        return result.locale?.takeIf { it.isNotBlank() }
    }

    private fun queryLocaleSafely(
        appId: String?,
        platform: DevicePlatform,
        deviceId: String?,
    ): String? = runCatching {
        queryLocale(appId, platform, deviceId)
    }.onFailure { error ->
        AppLogger.d("AppLanguageDetector", "in-app SDK locale query failed: ${error.message}")
    }.getOrNull()
}
