// Stand-in of the host platform: a plug-in of the balance update; adds transforms for a rule.
package kd.bos.biz.balance.model;

import java.util.List;

public interface IBalanceUpdatePlugin {

    void addTransform(List<IDataTransform> transformCollector, UpdateRule rule);
}
