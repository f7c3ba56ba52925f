// Stand-in of the host platform: a trace span; nothing is collected here, closing ends it.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final String type;
    private final String name;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return type + "/" + name;
    }
}
