/* Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of a query, read once. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
}
