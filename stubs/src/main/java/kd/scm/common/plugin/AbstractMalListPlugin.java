// Replacement for the SCM common library: the base of the mall's list plug-ins.
package kd.scm.common.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractMalListPlugin extends AbstractListPlugin {
}
