// Stand-in of the host platform: rows of an SQL query as an Algo input.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput extends Input {

    private final String algoKey;
    private final String routeKey;
    private final String sql;
    private final Object[] params;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        return DB.queryDataSet(algoKey, DBRoute.of(routeKey), sql, params);
    }
}
