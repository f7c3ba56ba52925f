// Stand-in of the host platform: a button; a user clicks it or uploads a file on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Button extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Button(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user uploads files (their urls) on this button. */
    public void upload(Object[] urls) {
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(new UploadEvent(this, urls));
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(new UploadEvent(this, urls));
        }
    }
}
