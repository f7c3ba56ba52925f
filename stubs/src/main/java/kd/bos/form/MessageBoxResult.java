// Stand-in of the host platform: the answer of a message box (OK counts as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
