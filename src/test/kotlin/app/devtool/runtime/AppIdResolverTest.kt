/*
 * Checks AppIdResolver's script helpers against one shared script. The script has a header above
 * the "---" line, holding a constant and per-platform app ids. Its body mixes plain commands with
 * brace-wrapped maps keyed by platform. The tests cover rewriting a script for one platform,
 * finding and resolving app ids, and stitching a script that replays a flow from a chosen line,
 * with stopApp and a device line put on top.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppIdResolverTest {
    /**
     * The backslash before each dollar stops Kotlin string templates, so the script holds a
     * literal ${APP} for the resolver to substitute.
     */
    private val script = "APP: com.example.shop\nandroidAppId: \${APP}.android\niOSAppId: com.example.ios\n---\n" +
        "launchApp\n{android: tapOn: OK, ios: tapOn: Done, all: wait: 10}\n# done\n{ios: back}\n  tapOn: Cart\n"

    @Test
    fun `platform filtering keeps the matching entries and drops a command left with none`() {
        // For ANDROID the ios entry leaves the first map while android and all stay. The second
        // map held only an ios entry, so its whole line goes. The comment and the indented tapOn
        // pass through unchanged.
        assertEquals(
            "APP: com.example.shop\nandroidAppId: \${APP}.android\niOSAppId: com.example.ios\n---\n" +
                "launchApp\n{android: tapOn: OK, all: wait: 10}\n# done\n  tapOn: Cart\n",
            AppIdResolver.rewriteForPlatform(script, ANDROID),
        )
    }

    @Test
    fun `appIds follow their key orders and only resolveAppId resolves constants`() {
        // findAppId and findPlatformAppId return the raw header value, with ${APP} left in place.
        assertEquals("\${APP}.android", AppIdResolver.findAppId(script))
        assertEquals("com.example.ios", AppIdResolver.findPlatformAppId(script, IOS))
        assertEquals("com.example.shop.android", AppIdResolver.resolveAppId(script, ANDROID))
        // With no androidAppId, resolveAppId still falls back to the iOS id, yet isAppIdResolvable
        // reports false for that script. A script with no app-id keys at all counts as resolvable.
        assertEquals("com.example.ios", AppIdResolver.resolveAppId("iOSAppId: com.example.ios\n---\nlaunchApp", ANDROID))
        assertFalse(AppIdResolver.isAppIdResolvable("iOSAppId: com.example.ios\n---\nlaunchApp", ANDROID))
        assertTrue(AppIdResolver.isAppIdResolvable("launchApp", ANDROID))
        // A script without a "---" line gives null here, even though it has an appId key.
        assertNull(AppIdResolver.findAppId("appId: com.example.shop\nlaunchApp"))
    }

    @Test
    fun `a staged step replays the lines before it and launches the app`() {
        val flow = "appId: com.example.shop\n---\nlaunchApp\ntapOn: Login\n\ntapOn: Pay\n"
        assertEquals("appId: com.example.shop\n---\nlaunchApp\ntapOn: Login\nlaunchApp\ntapOn: Pay\n", AppIdResolver.scriptFrom(flow, 5))
        assertEquals("appId: com.example.shop\n---\nlaunchApp\ntapOn: Login\n\ntapOn: Pay\n", AppIdResolver.scriptFrom(flow, 2))
        // Each prepend puts its line on top, so calling prependDeviceLine last puts the device
        // line above stopApp.
        assertEquals("device: emulator-5554\nstopApp\nappId: x", AppIdResolver.prependDeviceLine(AppIdResolver.prependStopApp("appId: x"), "emulator-5554"))
    }
}
