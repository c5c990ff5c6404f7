/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.prinolix.iptv

public final class MainActivityExternalSyntheticApiModelOutline0 {
}
