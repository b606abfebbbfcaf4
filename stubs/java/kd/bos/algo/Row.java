/* Stand-in for the Kingdee Cosmic platform (kd.bos): one row of a DataSet, read by column name or alias. */
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);
}
