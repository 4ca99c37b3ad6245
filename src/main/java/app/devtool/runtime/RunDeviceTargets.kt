/*
 * Builds run targets from device serials after dropping blank ones. Exactly one serial selects
 * that device with no shard plan. Several become a serial list with a plan sized to their count.
 * None leaves the list empty and sizes the plan from the caller's deviceCount.
 */
package app.devtool.runtime

data class RunDeviceTargets(
    val deviceSerial: String?,
    val deviceSerials: List<String>,
    val shardMode: ShardPlan?,
) {
    companion object {
        fun fromSerials(serials: List<String>, sharded: Boolean, deviceCount: Int): RunDeviceTargets {
            val filtered = serials.filter { it.isNotBlank() }
            val mode = if (sharded) ShardMode.SHARDED else ShardMode.UNSHARDED
            return when {
                filtered.size == 1 -> RunDeviceTargets(deviceSerial = filtered.single(), deviceSerials = emptyList(), shardMode = null)
                filtered.isNotEmpty() -> RunDeviceTargets(
                    deviceSerial = null,
                    deviceSerials = filtered,
                    shardMode = ShardPlan(mode = mode, deviceCount = filtered.size)
                )
                else -> RunDeviceTargets(
                    deviceSerial = null,
                    deviceSerials = emptyList(),
                    shardMode = ShardPlan(mode = mode, deviceCount = deviceCount)
                )
            }
        }
    }
}
