/*
 * Declares only the type, with no fields or methods.
 */
package com.ellevio.lib.dev.rfid.param;

public class SelectionMask6bList {
}
