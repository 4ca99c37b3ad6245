/*
 * Checks that SecretRedaction.redact masks the values of secret keys in key=value, "key: value"
 * and JSON string forms. This includes a JSON value with an escaped quote and a two-word
 * Authorization value. Plain keys such as user, name and retry keep their values.
 */
package ge.devtool.app.storage

import kotlin.test.Test
import kotlin.test.assertEquals

class SecretRedactionTest {
    @Test
    fun `secret values are masked in key=value, key - value and JSON forms, and nothing else`() {
        assertEquals(
            """user=ann password=*** {"apiKey": "***", "name": "x"} Authorization: *** retry: 3""",
            SecretRedaction.redact("""user=ann password=hunter2 {"apiKey": "k-1\"2", "name": "x"} Authorization: Bearer abc.def retry: 3"""),
        )
    }
}
