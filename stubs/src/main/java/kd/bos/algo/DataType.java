// Stand-in of the host platform: the data type of a DataSet field.
package kd.bos.algo;

/**
 * Type of a field. A value read from a row is converted to its field's type, so changing a
 * field's type with {@link Field#setDataType} changes what later reads give.
 */
public abstract class DataType {

    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    /** Type of a field that only holds nulls (addNullField, a null literal). */
    public static final DataType NullType = new kd.bos.algo.datatype.NullType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    /** The value as this type; a value that does not convert is given back as it is. */
    public abstract Object convert(Object value);

    /** The type whose name is given (as in {@code cast(x as String)}), or null. */
    public static DataType of(String name) {
        for (DataType t : new DataType[]{LongType, IntegerType, BigDecimalType, StringType, BooleanType, DateType}) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
