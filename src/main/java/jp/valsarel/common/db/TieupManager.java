/*
 * Holds Tieup records in a TreeMap keyed by tieup code, so iteration runs in ascending numeric
 * order; the annotation names getTieupCode as the source of each key, read from nyxDataSource.
 */
package jp.valsarel.common.db;

import java.util.Map;
import java.util.TreeMap;

import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel (
	datasource = "nyxDataSource"
)
public class TieupManager extends AbstractOnDemandLoad<TieupManager> {
    private Map<Long, Tieup> tieupMap = new TreeMap<Long, Tieup>();
    @ReleatedColumn (name="tieup", queryTableName="", mapKeyMethodName="getTieupCode")
    public Map<Long, Tieup> getTieupMap() {
        return tieupMap;
    }
}
