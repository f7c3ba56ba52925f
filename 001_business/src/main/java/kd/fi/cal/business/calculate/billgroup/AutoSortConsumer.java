/*
 * Consumes a message carrying cost-domain group ids, turns each element into a Long and, when any
 * remain, hands the set to a new AutoSortServic to re-sort those groups.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;

/**
 * 排序队列（AutoSortServic.SORT_QUEUE）的消费者：消息为 AutoSortServic.sortByAsync 发布的成本域维度组id，
 * 收到后按这些维度组重新排序。
 */
public class AutoSortConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(AutoSortConsumer.class);

    @Override
    public void onMessage(Object message) {
        Set<Long> costDomainGroupIds = new HashSet<>(16);
        // The message must be iterable; ids are parsed from their string form and duplicates
        // collapse in the set.
        for (Object id : (Iterable<?>) message) {
            costDomainGroupIds.add(Long.valueOf(id.toString()));
        }
        logger.info("AutoSortConsumer-收到排序请求:" + costDomainGroupIds.size());
        if (!costDomainGroupIds.isEmpty()) {
            new AutoSortServic().sort(costDomainGroupIds);
        }
    }
}
