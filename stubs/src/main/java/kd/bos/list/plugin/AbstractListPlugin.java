// Stand-in of the host platform: base class of a list's plug-in (toolbar item clicks come to it).
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
