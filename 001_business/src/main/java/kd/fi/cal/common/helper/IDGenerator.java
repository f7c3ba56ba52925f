/*
 * Hands out platform-generated long ids one at a time from a local queue that is refilled in
 * batches when it runs empty. The table name is accepted but never used.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.id.ID;

/**
 * 主键生成器：在循环中逐个取新的长整型id，按批从平台取号。
 * 表名只标明这些id写入哪张表：平台的取号全局唯一，不按表区分。
 */
public class IDGenerator {

    private static final int DEFAULT_BATCH_SIZE = 1;

    private final int batchSize;
    private final Deque<Long> ids = new ArrayDeque<>();

    public IDGenerator(String tableName) {
        this(tableName, DEFAULT_BATCH_SIZE);
    }

    /**
     * @param tableName 使用这些id的表（取号不用它）
     * @param batchSize 每批预取的id个数，一般为预计要用的个数
     */
    public IDGenerator(String tableName, int batchSize) {
        // A batch size of zero or less falls back to 1, so every refill fetches at least one id.
        this.batchSize = batchSize > 0 ? batchSize : 1;
    }

    public Long getId() {
        if (ids.isEmpty()) {
            for (int i = 0; i < batchSize; i++) {
                ids.add(ID.genLongId());
            }
        }
        return ids.poll();
    }
}
