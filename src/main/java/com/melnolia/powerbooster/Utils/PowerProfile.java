package com.melnolia.powerbooster.Utils;

/**
 * Placeholder for the platform power profile; BatteryTimeBroadcast keeps a field of this type and
 * reads the real profile by reflection instead.
 */
public class PowerProfile {
}
