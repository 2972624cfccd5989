/*
 * Static factory for ready-made transactions; noop returns a fresh instance on each call whose run
 * does nothing and declares only RuntimeException.
 */
package net.quaritor.mobicontrol.transaction;

public final class Transactions {

    private Transactions() {
    }

    /**
     * @return a transaction that does nothing
     */
    public static Transaction<RuntimeException> noop() {
        return new Transaction<RuntimeException>() {
            @Override
            public void run() {
            }
        };
    }
}
