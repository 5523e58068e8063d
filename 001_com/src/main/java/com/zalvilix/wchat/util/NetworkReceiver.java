/*
 * Empty class with no fields or methods; it adds no behaviour.
 */
package com.zalvilix.wchat.util;

public class NetworkReceiver {
}
