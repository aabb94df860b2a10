/*
 * Declares no methods; PlayInstallReferrerProvider implements it as a type tag.
 */
package com.igaworks.adbrix.internal.device;

public interface InstallReferrerProvider {
}
