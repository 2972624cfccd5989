/*
 * A unit of work run through run(), declaring T as its failure type.
 */
package net.quaritor.mobicontrol.transaction;

/**
 * Work that may fail with the given exception type.
 */
public interface Transaction<T extends Throwable> {

    void run() throws T;
}
