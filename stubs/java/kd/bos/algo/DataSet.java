/* Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of a query, read once; close releases them. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
