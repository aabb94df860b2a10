/*
 * Declares no methods; DeviceProfileProvider implements it as a type tag.
 */
package com.igaworks.adbrix.internal.device;

public interface DeviceProfile {
}
