/* Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of a query, read once, then closed by the caller. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    /** Releases the query's cursor; the stand-in's rows are in memory, so there is nothing to release. */
    @Override
    default void close() {
    }
}
