// Stand-in for the business platform: a transaction scope; statements commit as they run (a rollback mark does nothing).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
