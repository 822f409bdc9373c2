/*
 * Disconnects the room and returns whatever the SDK's disconnect returns.
 */
package com.cyvelix.app

import io.livekit.android.room.Room

fun Room.disconnectRoom() = disconnect()
