// Stand-in for the Adjust SDK (plain): log levels.
package com.adjust.sdk;

public enum LogLevel {
    INFO
}
