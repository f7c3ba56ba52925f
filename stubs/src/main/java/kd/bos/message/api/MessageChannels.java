// Stand-in of the host platform: the channels a message can be sent through.
package kd.bos.message.api;

public enum MessageChannels {
    /** The message centre. */
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
