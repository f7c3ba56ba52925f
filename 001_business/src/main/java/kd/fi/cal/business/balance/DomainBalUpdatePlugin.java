/*
 * Adds, for each update rule, a filter transform bound to the rule's entity number, so cost-record
 * balance data is filtered before updating.
 */
package kd.fi.cal.business.balance;

import java.util.List;

import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;

/**
 * description: 余额更新插件，为更新规则的实体添加过滤转换
 **/
public class DomainBalUpdatePlugin implements IBalanceUpdatePlugin {

    @Override
    public void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {
        String entity = rule.getEntityNumber();
        transformCollector.add(new DomainBalFilterTransForm(entity));
    }
}
