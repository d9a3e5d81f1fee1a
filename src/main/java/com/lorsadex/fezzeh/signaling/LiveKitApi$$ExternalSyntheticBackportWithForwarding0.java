/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.lorsadex.fezzeh.signaling;

public final class LiveKitApi$$ExternalSyntheticBackportWithForwarding0 {
}
