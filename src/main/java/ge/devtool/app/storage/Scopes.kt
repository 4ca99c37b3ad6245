package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A scope whose children fail independently of each other. */
fun supervisedScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
