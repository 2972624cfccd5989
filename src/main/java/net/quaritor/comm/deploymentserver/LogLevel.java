/*
 * Ordinals INFO 0, WARNING 1, ERROR 2 reach the server, so order matters.
 */
package net.quaritor.comm.deploymentserver;

/**
 * The severity of an event log entry; the deployment server gets its ordinal.
 */
public enum LogLevel {
    INFO,
    WARNING,
    ERROR
}
