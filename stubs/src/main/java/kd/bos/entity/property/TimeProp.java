// Stand-in of the host platform: a time-of-day field (seconds of the day).
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
    public TimeProp(String name) {
        super(name);
    }
}
