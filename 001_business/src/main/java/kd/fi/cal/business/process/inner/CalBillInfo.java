/*
 * Resolves a calculation bill's entity metadata from its number once, and keeps the key of its
 * first ordinary entry.
 */
package kd.fi.cal.business.process.inner;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

/**
 * 核算单（入库核算单、出库核算单）的元数据和分录标识
 */
public class CalBillInfo {

    private final MainEntityType type;

    private final String entrykey;

    public CalBillInfo(String calBillNumber) {
        this.type = EntityMetadataCache.getDataEntityType(calBillNumber);
        this.entrykey = getEntryKey(type);
    }

    public MainEntityType getType() {
        return type;
    }

    /**
     * @return 核算单的分录标识（第一个普通分录）
     */
    public String getEntrykey() {
        return entrykey;
    }

    /**
     * 第一个既不是关联分录也不是子分录的分录
     */
    static String getEntryKey(MainEntityType entityType) {
        // Returns the first match in the iteration order of getAllEntities. Returns null when the
        // entity has only link entries, sub-entries or no entries.
        for (Map.Entry<String, EntityType> item : entityType.getAllEntities().entrySet()) {
            EntityType entity = item.getValue();
            if (entity instanceof EntryType && !(entity instanceof LinkEntryType) && !(entity instanceof SubEntryType)) {
                return entity.getName();
            }
        }
        return null;
    }
}
