/*
 * Lists the device platforms; PlatformMatcher compares their names to script keys, ignoring case.
 */
package ge.devtool.app.model

enum class DevicePlatform { ANDROID, IOS }
