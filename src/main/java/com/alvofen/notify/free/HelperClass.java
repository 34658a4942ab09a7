package com.alvofen.notify.free;

/**
 * Declared as a field type in vehicleservice; nothing uses it yet.
 */
public class HelperClass {
}
