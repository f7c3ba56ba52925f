// Stand-in of the host platform: kinds of confirmation boxes.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
